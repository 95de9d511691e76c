// Stand-in for the Minecraft server's Bukkit API: a map with its renderers and canvas.
package org.bukkit.map;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class MapView {
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final MapCanvas canvas = new MapCanvas();

    public List<MapRenderer> getRenderers() {
        return renderers;
    }

    public void addRenderer(MapRenderer renderer) {
        // Unlike Bukkit, this adds duplicates and never calls initialize.
        renderers.add(renderer);
    }

    /** What the player sees: the canvas after every renderer has drawn. */
    public BufferedImage render(Player player) {
        renderers.forEach(renderer -> renderer.render(this, canvas, player));
        return canvas.image;
    }
}
