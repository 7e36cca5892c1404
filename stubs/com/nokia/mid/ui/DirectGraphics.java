// Stand-in for the handset's com.nokia.mid.ui.DirectGraphics, which no package registry serves.
// Only the members the game calls. It runs inside the MIDlet, so it uses javax.microedition.* and
// java.* only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Manipulation flag: draw the image mirrored left to right. */
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** MIDP's Graphics has no alpha, so only the RGB part of the colour is set. */
    void setARGBColor(int argbColor);
}
