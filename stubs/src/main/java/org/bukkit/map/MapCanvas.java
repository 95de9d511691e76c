// Stand-in for the Minecraft server's Bukkit API: a map's 128x128 image.
package org.bukkit.map;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class MapCanvas {
    final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);

    public void drawImage(int x, int y, Image drawn) {
        Graphics graphics = image.getGraphics();
        graphics.drawImage(drawn, x, y, null);
        graphics.dispose();
    }
}
