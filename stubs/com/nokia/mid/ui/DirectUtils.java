// Stand-in for the handset's com.nokia.mid.ui.DirectUtils, which no package registry serves.
// getDirectGraphics wraps a MIDP Graphics; FLIP_HORIZONTAL is drawn with MIDP 2.0's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (manipulation == FLIP_HORIZONTAL) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }

            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
