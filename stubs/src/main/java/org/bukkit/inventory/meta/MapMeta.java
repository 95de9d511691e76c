// Stand-in for the Minecraft server's Bukkit API: a map item's view.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView mapView;

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView view) {
        mapView = view;
    }
}
