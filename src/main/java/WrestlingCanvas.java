/*
 * Draws a 128x96 wrestling game (loading screen, menus and the match) and turns key presses into
 * keypad numbers stored in static fields that the WWF class reads. paint branches on
 * WWF.screenState. In a match, updateCamera places the camera and both fighters, then paintGame
 * draws the layers back to front, ending with the fighters, message boxes and result text.
 * updateProp moves the four arena props through their states in propStates and propStepTimes, and
 * paintGame reads the same arrays to draw them. setScreen raises switching around setCurrent so
 * that showNotify does not pause the match.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrestlingCanvas extends Canvas {
    public static final String[]     nameHints      = { "Enter a name up", "to 10 characters.", "Try to be unique." };
    public static final String[]     beltHintLines  = { "You need to play", "a tournament to", "win the belt." };
    public static final String[]     fileNames      = { "Ray", "Jer", "Test", "RVD" };
    public static final String[]     fighterNames   = { "Bubba", "Jericho", "Test", "RVD" };
    /**
     * Indexed by whole seconds into a pin (0 to 2) in paintGame.
     */
    public static final String[]     pinCounts      = { "1...", "1...2...", "1...2...3!" };
    /**
     * Menus are picked by screenState - 1, so screen 3 shows row 2 and screen 6 shows row 5. The
     * options screen (5) reads row 4.
     */
    public static final String[][]   mainMenuItems  = { {"NEW MATCH", "CHANGE PROFILE", "TITLE HOLDERS", "OPTIONS", "HELP"}, {"SETTINGS", "CREDITS", "ABOUT"}, {"MAIN EVENT", "TOURNAMENT"}, {"CONTINUE", "TITLE HOLDERS", "HELP", "EXIT"}, {"DIFFICULTY", "TIME"}, {"CHANGE NAME", "CHANGE", "SUPERSTAR"}, {"PERSONAL BEST", "WORLD RECORDS"}, {"PERSONAL BEST", "WORLD RECORDS"} };
    /**
     * Row i gives the choices for option i, and optionIndex[i] selects the one shown.
     */
    public static final String[][]   optionLabels   = { {"Standard", "Outrageous"}, {"3:00 (official)", "None (practice)"} };
    public static boolean     switching     = false;
    /**
     * Keypad number of the key currently held, or -1. keyPressed sets it and keyReleased clears
     * it.
     */
    public static int         keyAction     = -1;
    /**
     * Subtracted from cameraY while shakeUp is true, which moves the whole arena up by that many
     * pixels.
     */
    public static int         shakeAmount   = 0;
    public static boolean     shakeUp       = true;
    public static SpriteCache spriteCache;
    /**
     * One entry per option row on the options screen, each an index into the matching optionLabels
     * row.
     */
    public static byte[]      optionIndex;
    /**
     * Added to 13 to choose the sprite drawn at the right edge of the arena.
     */
    public static int         crowdVariant;

    // per arena prop: state, x offset, y offset, direction
    public static int[][]     propStates;
    /**
     * Time in ms of each prop's last step. The 50 ms step rate and the 10 s reset both measure
     * from it.
     */
    public static long[]      propStepTimes;
    // per arena prop: sprite variant, x, y, width, height, sprite y shift
    public static int[][]     propLayout;
    /**
     * Screen y of the first result line. Each further line sits 15 px lower.
     */
    public static int         bannerY;
    /**
     * paintGame indexes fighterNames with leftIndex and rightIndex, so both must hold 0..3 before
     * a match is painted.
     */
    public static byte        leftIndex;
    public static byte        rightIndex;

    static {
        spriteCache = new SpriteCache();
        optionIndex = new byte[2];
        crowdVariant = 0;
        // Every prop starts at rest (-1) with no x shift and a lift of 25.
        propStates       = new int[][] { { -1, 0, 25, 0 }, { -1, 0, 25, 0 }, { -1, 0, 25, 0 }, { -1, 0, 25, 0 } };
        propStepTimes    = new long[4];
        // Props 0 and 3 use variant 1 and props 1 and 2 use variant 0. Width and height set the
        // flight and hit limits in updateProp.
        propLayout       = new int[][] { { 1, 40, 136, 13, 11, 10 }, { 0, 70, 120, 21, 8, 10 }, { 0, 300, 115, 21, 8, 10 }, { 1, 310, 136, 13, 11, 10 } };
        bannerY          = -100;
        leftIndex        = -1;
        rightIndex       = -1;
    }
    
    /**
     * World x of the screen's left edge, kept within 0..272 (400 - 128) by updateCamera.
     */
    public int cameraX;
    /**
     * World y of the screen's top edge, kept within 0..64 (160 - 96) by updateCamera, before any
     * shake is applied.
     */
    public int cameraY;
    /**
     * Set when a flying prop moves. While it is false, paintGame reuses the last camera position
     * instead of recomputing it.
     */
    public static boolean needsRedraw = true;

    /**
     * The exit command and the WWF instance as command listener are attached to each canvas that
     * is built.
     */
    public WrestlingCanvas() {
        addCommand(WWF.exitCommand);
        setCommandListener(WWF.instance);
    }
    
    /**
     * serviceRepaints blocks until the queued paint has run, so the frame is on screen when this
     * returns.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }
    
    /**
     * A match (screen 12) that comes back into view is paused through the pause command, unless
     * the canvas is being shown by setScreen.
     */
    public final void showNotify() {
        WWF.paused = false;
        if (!switching && WWF.screenState == 12) {
            WWF.instance.commandAction(WWF.pauseCommand, this);
        }
    }
    
    /**
     * While paused is true, paint draws nothing.
     */
    public final void hideNotify() {
        WWF.paused = true;
    }
    
    /**
     * switching is raised around setCurrent so that a showNotify arriving during the call does not
     * auto-pause the match. Setting the canvas that is already current is skipped, as it changes
     * nothing on a handset.
     */
    public static void setScreen(final Canvas canvas) {
        switching = true;
        if (WWF.display.getCurrent() != canvas) {
            WWF.display.setCurrent(canvas);
        }
        switching = false;
    }
    
    /**
     * Computes the camera position and each fighter's screen position. Afterwards screenX and
     * screenY hold the fighter's screen x and foot y; drawWrestler relies on this. A fighter's
     * depth (posY + heightOffset) scales its distance from world x 200. For example, a depth of
     * 116 gives a scale of 160, so x is pulled in by 160/164. Each depth step of 35 adds 4 to the
     * scale.
     */
    public final void updateCamera() {
        final int scale1 = (WWF.player1.posY + WWF.player1.heightOffset - 116) * 4 / 35 + 160;
        final int scale2 = (WWF.player2.posY + WWF.player2.heightOffset - 116) * 4 / 35 + 160;
        final int depthGap = WWF.player2.posY + WWF.player2.heightOffset - (WWF.player1.posY + WWF.player1.heightOffset);
        // cameraX starts as player1's scaled x, pulled toward world x 200 by scale1/164.
        this.cameraX = 200 + (WWF.player1.posX + WWF.player1.velX - 200) * scale1 / 164;
        final int player2X = 200 + (WWF.player2.posX + WWF.player2.velX - 200) * scale2 / 164;
        final int player1X = this.cameraX;
        // Subtracting 54 leaves player1 54 px from the left edge whenever no clamp applies.
        this.cameraX -= 54;
        // Likewise, player1's feet sit at screen y 76 unless the camera is clamped.
        this.cameraY = WWF.player1.posY + WWF.player1.heightOffset - 76;
        // At the left clamp the fighter moves left on screen instead. For example, cameraX -20
        // gives screenX 34.
        if (this.cameraX < 0) {
            WWF.player1.screenX = 54 + this.cameraX;
            this.cameraX = 0;
        }
        else if (this.cameraX > 272) {
            WWF.player1.screenX = 54 + (this.cameraX + 128 - 400);
            this.cameraX = 272;
        }
        else {
            WWF.player1.screenX = 54;
        }
        if (this.cameraY < 0) {
            WWF.player1.screenY = 76 + this.cameraY;
            this.cameraY = 0;
        }
        else if (this.cameraY > 64) {
            WWF.player1.screenY = 76 + (this.cameraY + 96 - 160);
            this.cameraY = 64;
        }
        else {
            WWF.player1.screenY = 76;
        }
        // player2 is placed relative to player1, so both fighters share the same clamped camera.
        WWF.player2.screenX = WWF.player1.screenX + (player2X - player1X);
        WWF.player2.screenY = WWF.player1.screenY + depthGap;
    }

    @Override
    public synchronized final void paint(final Graphics graphics) {
        // Nothing is drawn while hidden. needsRedraw is cleared only after a frame has actually
        // been drawn.
        if (!WWF.paused) {
            // Sets the clip to the full 128x96 screen. drawWrestler and paintGame set it again on
            // their own.
            graphics.setClip(0, 0, 128, 96);
            if (WWF.screenState == 0) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 128, 96);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(0, 82, 128, 14);
                // The fill covers 126 px at 100 %. For example, progress 50 gives 63 px.
                final int n = 126 * WWF.loadProgress / 100;
                graphics.setColor(0, 255, 0);
                graphics.fillRect(1, 83, n, 12);
                graphics.setFont(WWF.fontSmall);
                final String string = "Loading: " + WWF.loadProgress + " %";
                graphics.setColor(0, 0, 0);
                // Centres the text vertically inside the 12 px bar that starts at y 83.
                graphics.drawString(string, 64, 83 + (12 - graphics.getFont().getHeight()) / 2 + 1, Graphics.HCENTER | Graphics.TOP);
                graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)12), 64, 5, Graphics.HCENTER | Graphics.TOP);
                graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)19), 58, 57, Graphics.TOP | Graphics.LEFT);
            }
            else if (WWF.screenState == 16 || WWF.screenState == 12) {
                this.paintGame(graphics);
            }
            else if (WWF.screenState < 12) {
                this.paintMenu(graphics);
            }
            needsRedraw = false;
        }
    }
    
    /**
     * State -1 is at rest, 0 is held, 1 is flying and 2 is falling back down. Only states 1 and 2
     * step in time, at most once every 50 ms.
     */
    public static void updateProp(final int prop) {
        if (propStates[prop][0] == 0) {
            // A held prop returns to rest when it is player1's targetSlot and player1's action is
            // neither 13 nor 40. Its offsets are then reset.
            if (WWF.player1.targetSlot == prop && WWF.player1.action != 13 && WWF.player1.action != 40) {
                propStates[prop][0] = -1;
            }
            if (propStates[prop][0] == -1) {
                propStates[prop][1] = 0;
                propStates[prop][2] = 25;
                propStates[prop][3] = 0;
            }
        }
        else if (propStates[prop][0] == 1) {
            if (System.currentTimeMillis() - propStepTimes[prop] > 50L) {
                propStepTimes[prop] = System.currentTimeMillis();
                needsRedraw = true;
                // Each step moves the prop 5 px: left when direction [3] is -1, right otherwise.
                if (propStates[prop][3] == -1) {
                    propStates[prop][1] -= 5;
                }
                else {
                    propStates[prop][1] += 5;
                }
                // Reaching any of these limits pins the prop there and falls through to state 2,
                // which ends the flight. For example, x 40 with shift -5 gives 35, so the shift
                // becomes -4 and the prop lands at 36.
                if (propLayout[prop][1] + propStates[prop][1] <= 36) {
                    propStates[prop][1] = -(propLayout[prop][1] - 36);
                }
                else if (propLayout[prop][1] + propStates[prop][1] >= 136 && propLayout[prop][1] + propStates[prop][1] < 200) {
                    propStates[prop][1] = 136 - propLayout[prop][1];
                }
                else if (propLayout[prop][1] + propStates[prop][1] > 200 && propLayout[prop][1] + propLayout[prop][3] + propStates[prop][1] <= 264) {
                    propStates[prop][1] = -(propLayout[prop][1] + 10 - 264);
                }
                else if (propLayout[prop][1] + propLayout[prop][3] + propStates[prop][1] >= 364) {
                    propStates[prop][1] = 364 - propLayout[prop][1] - 10;
                }
                else {
                    // The prop keeps flying unless player2.posX lies between its left and right
                    // edge and its y span overlaps posY ± 5. The span uses the width and height
                    // stored in propLayout[0].
                    if (propLayout[prop][1] + propLayout[0][3] + propStates[prop][1] < WWF.player2.posX || propLayout[prop][1] + propStates[prop][1] > WWF.player2.posX || propLayout[prop][2] + propLayout[0][4] <= WWF.player2.posY - 5 || propLayout[prop][2] >= WWF.player2.posY + 5) {
                        return;
                    }
                    // The random roll against defenseChance, or already being in action 14, leaves
                    // player2 in action 14. The prop keeps flying in that case, because this
                    // returns before state 2 is set.
                    if (WWF.randomPercent() <= WWF.player2.defenseChance || WWF.player2.action == 14) {
                        WWF.player2.action = 14;
                        WWF.player2.step = 2;
                        WWF.player2.frame = WWF.player2.standFrames[WWF.player2.step];
                        return;
                    }
                    // A hit only knocks player2 back (action 17) when its action is below 14. It
                    // also costs 30 energy, floored at 0, so energy 20 becomes 0. Higher actions
                    // take no damage, but the prop still falls.
                    if (WWF.player2.action < 14) {
                        WWF.player2.action = 17;
                        WWF.player2.step = 1;
                        WWF.player2.frame = WWF.player2.knockbackFrames[WWF.player2.step];
                        WWF.player2.energy -= 30;
                        if (WWF.player2.energy < 0) {
                            WWF.player2.energy = 0;
                        }
                    }
                }
                propStates[prop][0] = 2;
            }
        }
        else if (propStates[prop][0] == 2 && System.currentTimeMillis() - propStepTimes[prop] > 50L) {
            // The lift falls 25, 20, 15 and so on to 0, one step per 50 ms.
            if (propStates[prop][2] - 5 >= 0) {
                propStates[prop][2] -= 5;
                propStepTimes[prop] = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - propStepTimes[prop] > 10000L) {
                propStates[prop][0] = -1;
                propStates[prop][1] = 0;
                propStates[prop][2] = 25;
                propStates[prop][3] = 0;
                propStepTimes[prop] = System.currentTimeMillis();
            }
        }
    }
    
    public final void paintMenu(final Graphics graphics) {
        // Screens 9 to 11 (the fighter grids) leave the logo out.
        MessagePopup.drawBackground(graphics);
        if (WWF.screenState != 9 && WWF.screenState != 10 && WWF.screenState != 11) {
            graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)12), 64, 5, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setFont(WWF.fontMedium);
        switch (WWF.screenState) {
            // Options screen. Each option takes two 15 px rows, its name and then its current
            // value picked by optionIndex.
            case 5: {
                for (int i = 0; i < WrestlingCanvas.mainMenuItems[4].length; ++i) {
                    if (i != WWF.cursor) {
                        graphics.setColor(0, 0, 0);
                    }
                    else {
                        graphics.setColor(255, 0, 0);
                    }
                    // The name row is at y 35 + 30i and its value row 15 px lower.
                    graphics.drawString(WrestlingCanvas.mainMenuItems[4][i] + ":", 64, 26 + 15 * i * 2 + 9, Graphics.HCENTER | Graphics.TOP);
                    if (i != WWF.cursor) {
                        graphics.setColor(255, 255, 255);
                    }
                    else {
                        graphics.setColor(255, 255, 0);
                    }
                    graphics.drawString(WrestlingCanvas.optionLabels[i][WrestlingCanvas.optionIndex[i]], 64, 26 + 15 * (i * 2 + 1) + 9, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case 9:
            case 10:
            // 2x2 grid of fighter portraits in 52x36 cells at x 9/67 and y 19/59. A slot's column is
            // slot % 2 and its row slot / 2.
            case 11: {
                for (byte slot = 0; slot < 4; ++slot) {
                    final int cellX = (slot % 2 == 0) ? 9 : 67;
                    final int cellY = (slot / 2 == 0) ? 19 : 59;
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(cellX + 1, cellY + 1, 52, 36);
                    // Cells that are neither under the cursor nor the chosen leftIndex get an
                    // overlay, filled with an ARGB colour set through DirectGraphics. The
                    // highlighted cells are drawn 2 px up and left with no overlay.
                    if (slot != WWF.cursor && slot != WrestlingCanvas.leftIndex) {
                        graphics.drawImage(WrestlingCanvas.spriteCache.getImage(slot), cellX, cellY, Graphics.TOP | Graphics.LEFT);
                        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1996488705);
                        graphics.fillRect(cellX, cellY, 52, 36);
                    }
                    else {
                        graphics.drawImage(WrestlingCanvas.spriteCache.getImage(slot), cellX - 2, cellY - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    // The belt image marks the champion's cell.
                    if (WWF.champion == slot) {
                        graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)10), cellX - 1 + 27, cellY - 1 + 16, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.setColor(255, 255, 255);
                String title;
                if (WWF.screenState == 10) {
                    title = "SELECT OPPONENT";
                }
                else {
                    title = "SELECT PLAYER";
                }
                graphics.drawString(title, 64, 2, Graphics.HCENTER | Graphics.TOP);
                // On screen 10 the cell of the already chosen leftIndex is labelled "Player".
                final int playerX = (WrestlingCanvas.leftIndex % 2 == 0) ? 9 : 67;
                final int playerY = (WrestlingCanvas.leftIndex / 2 == 0) ? 19 : 59;
                if (WWF.screenState == 10) {
                    graphics.drawString("Player", playerX + 26, playerY + 18, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                break;
            }
            // Screen 3 lists two items on fixed 15 px rows from y 26, with room below for the belt
            // hint.
            case 3: {
                for (int j = 0; j < WrestlingCanvas.mainMenuItems[WWF.screenState - 1].length; ++j) {
                    // The selected item is drawn twice, 1 px apart in two colours, which gives a
                    // shadowed look.
                    if (j == WWF.cursor) {
                        graphics.setColor(16725504);
                        graphics.drawString(WrestlingCanvas.mainMenuItems[WWF.screenState - 1][j], 65, 26 + j * 15, Graphics.HCENTER | Graphics.TOP);
                        graphics.setColor(16759296);
                    }
                    else {
                        graphics.setColor(16777215);
                    }
                    graphics.drawString(WrestlingCanvas.mainMenuItems[WWF.screenState - 1][j], 64, 26 + j * 15, Graphics.HCENTER | Graphics.TOP);
                }
                // With no champion (-1), the hint is drawn from the bottom up: its last line at y
                // 82, then 72, then 62.
                if (WWF.champion == -1) {
                    graphics.setColor(16777215);
                    graphics.setFont(WWF.fontSmall);
                    for (int k = 0; k < 3; ++k) {
                        graphics.drawString(WrestlingCanvas.beltHintLines[WrestlingCanvas.beltHintLines.length - 1 - k], 64, 96 - 10 * (k + 1) - 4, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                }
                break;
            }
            default: {
                final int menu = WWF.screenState - 1;
                // Shorter menus start lower and are spaced wider. Five items start at y 26, 14 px
                // apart. Three items start at 38, 18 px apart.
                int y = 26 + 6 * (5 - WrestlingCanvas.mainMenuItems[menu].length);
                for (int l = 0; l < WrestlingCanvas.mainMenuItems[menu].length; ++l) {
                    // On screen 6, "CHANGE" and "SUPERSTAR" form one entry, so cursor 1 lights
                    // both rows.
                    if (l == WWF.cursor || (WWF.screenState == 6 && WWF.cursor == 1 && l == 2)) {
                        graphics.setColor(16725504);
                        graphics.drawString(WrestlingCanvas.mainMenuItems[menu][l], 65, y + 1, Graphics.HCENTER | Graphics.TOP);
                        graphics.setColor(16759296);
                    }
                    else {
                        graphics.setColor(16777215);
                    }
                    graphics.drawString(WrestlingCanvas.mainMenuItems[menu][l], 64, y, Graphics.HCENTER | Graphics.TOP);
                    y += 14 + 2 * (5 - WrestlingCanvas.mainMenuItems[menu].length);
                }
                break;
            }
        }
    }
    
    /**
     * Draws energy on a 0..200 scale as up to 43 px from x. For example, 200 gives
     * 43 and 100 gives 21. The first 13 px are red and the rest yellow, and the blue tick marks
     * that boundary.
     */
    public final void drawHealthBar(final Graphics graphics, final int energy, final int x) {
        // Integer steps: energy 150 gives 75 %, and 43 * 75 / 100 = 32 px.
        int width = 43 * (100 * energy / 200) / 100;
        // Energy 1 rounds to 0 px and is raised to 1. The energy > 0 check still leaves an empty
        // bar at 0.
        if (width == 0) {
            width = 1;
        }
        if (energy > 0) {
            if (width > 13) {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(x + 1, 18, 13, 4);
                graphics.setColor(255, 255, 0);
                graphics.fillRect(x + 14, 18, width - 13, 4);
            }
            else {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(x + 1, 18, width, 4);
            }
        }
        graphics.setColor(0, 255, 0);
        // The 44x5 frame at y 17 encloses the fill rows 18 to 21.
        graphics.drawRect(x, 17, 44, 5);
        graphics.setColor(0, 5, 255);
        graphics.drawLine(14 + x, 16, 14 + x, 24);
    }
    
    public final void paintGame(final Graphics graphics) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (needsRedraw) {
            this.updateCamera();
            // The vertical shift by shakeAmount is applied after the camera update, so it offsets
            // every layer drawn below. A repaint with nothing moved keeps the shift already applied.
            if (WrestlingCanvas.shakeUp) {
                this.cameraY -= WrestlingCanvas.shakeAmount;
            }
        }
        graphics.setColor(0x64, 0x72, 0xA6);
        graphics.fillRect(0, 0, 128, 96);
        // Tiles are 25 px wide, starting at the tile edge at or left of cameraX. For example,
        // cameraX 60 gives a first tile at 50 and 8 tiles.
        final int firstTileX = this.cameraX / 25 * 25;
        final int tileCount = (this.cameraX + 128) / 25 + 1;
        for (int i = 0; i < tileCount; ++i) {
            graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)6), -this.cameraX + firstTileX + i * 25, -this.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0xB3, 0xB2, 0xB3);
        // The floor band spans world y 100 to 123, with light edge lines and a darker fill.
        graphics.drawLine(0, -this.cameraY + 100, 128, -this.cameraY + 100);
        graphics.drawLine(0, -this.cameraY + 100 + 23, 128, -this.cameraY + 100 + 23);
        graphics.setColor(0x8E, 0x8C, 0x8D);
        graphics.fillRect(0, -this.cameraY + 101, 128, 22);
        // Near the left end (cameraX below 35), image 15 is drawn at world y 81. Any part of the
        // view left of world x 11 and above y 79 is then blacked out.
        if (this.cameraX < 35) {
            graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)15), -this.cameraX, -this.cameraY + 160 - 79, Graphics.TOP | Graphics.LEFT);
            if (this.cameraX < 11 && this.cameraY < 79) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 11 - this.cameraX, 79 - this.cameraY);
            }
        }
        else if (this.cameraX + 128 > 368 && this.cameraY + 96 > 103) {
            graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)(13 + WrestlingCanvas.crowdVariant)), -this.cameraX + 400 - 32, -this.cameraY + 160 - 57, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)5), -this.cameraX + 140, -this.cameraY + 88, Graphics.TOP | Graphics.LEFT);
        // The mirrored copy forms the right half of the ring at world x 200.
        directGraphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)5), -this.cameraX + 140 + 60, -this.cameraY + 88, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        // Only props whose x span overlaps the view are drawn. Flying and falling props are raised
        // by their lift [2].
        for (int j = 0; j < 4; ++j) {
            if (this.cameraX <= propLayout[j][1] + propStates[j][1] + propLayout[j][3] && this.cameraX + 128 >= propLayout[j][1] + propStates[j][1]) {
                if (propStates[j][0] == -1) {
                    graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)(16 + propLayout[j][0])), -this.cameraX + propLayout[j][1] + propStates[j][1], -this.cameraY + propLayout[j][2] + propLayout[j][5], Graphics.TOP | Graphics.LEFT);
                }
                else if (propStates[j][0] == 1) {
                    graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)16), -this.cameraX + propLayout[j][1] + propStates[j][1], -this.cameraY + propLayout[j][2] + propLayout[j][5] - propStates[j][2], Graphics.TOP | Graphics.LEFT);
                }
                else if (propStates[j][0] == 2) {
                    graphics.drawImage(WrestlingCanvas.spriteCache.getImage((byte)18), -this.cameraX + propLayout[j][1] + propStates[j][1], -this.cameraY + propLayout[j][2] + propLayout[j][5] - propStates[j][2], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (WWF.blinkPhase) {
            graphics.setColor(0, 0, 0);
        }
        else {
            graphics.setColor(255, 255, 255);
        }
        if (WWF.countdown != -1) {
            // Formats seconds as m:ss. For example, 125 gives "2:05".
            final String string = "" + WWF.countdown / 60 + ":" + WWF.countdown % 60 / 10 + WWF.countdown % 60 % 10;
            graphics.setFont(WWF.fontMedium);
            graphics.drawString(string, 64, 0, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(WWF.fontSmall);
        graphics.drawString(WrestlingCanvas.fighterNames[WrestlingCanvas.leftIndex], 24, 3, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(WrestlingCanvas.fighterNames[WrestlingCanvas.rightIndex], 104, 3, Graphics.HCENTER | Graphics.TOP);
        this.drawHealthBar(graphics, WWF.player1.energy, 3);
        this.drawHealthBar(graphics, WWF.player2.energy, 80);
        // The fighter with the smaller posY is drawn first, so the one lower on screen overlaps
        // it.
        if (WWF.player1.posY < WWF.player2.posY) {
            this.drawWrestler(graphics, WWF.player1);
            this.drawWrestler(graphics, WWF.player2);
        }
        else {
            this.drawWrestler(graphics, WWF.player2);
            this.drawWrestler(graphics, WWF.player1);
        }
        graphics.setClip(0, 0, 128, 96);
        String s;
        // introStage 0 shows the intro until a key is pressed (see keyPressed). 1 shows
        // "Ready..." and 2 shows "Wrestle!".
        if (WWF.introStage < 3) {
            if (WWF.introStage == 0) {
                s = "Pins count anywhere*in the arena.*Press any key.";
            }
            else if (WWF.introStage == 1) {
                s = "Ready...";
            }
            else {
                s = "Wrestle!";
            }
            drawMessageBox(graphics, s);
        }
        graphics.setColor(255, 0, 0);
        graphics.setFont(WWF.fontSmall);
        // The result text is drawn every frame at bannerY, with the clip ending at y 94.
        // At its initial -100 the text lies above the screen.
        graphics.setClip(0, 0, 128, 94);
        // At a time-out the text depends on difficulty: a draw at 0 and a title retained
        // otherwise.
        if (WWF.countdown == 0) {
            if (Fighter.difficulty == 0) {
                graphics.drawString("Out of Time." , 64, bannerY     , Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("The match ends" , 64, bannerY + 15, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("in a DRAW."     , 64, bannerY + 30, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                graphics.drawString("You are still"            , 64, bannerY     , Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("the WWE(TM) Hardcore"     , 64, bannerY + 15, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("champion!"                , 64, bannerY + 30, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else if (WWF.player2.action == 40) {
            if (WWF.titleState == 3 || WWF.titleState == 5) {
                if (WWF.player1.superstar != WWF.champion) {
                    graphics.drawString("You are"           , 64, bannerY     , Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("the new"           , 64, bannerY + 15, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("Hardcore champion!", 64, bannerY + 30, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    graphics.drawString("You are still"           , 64, bannerY     , Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("the WWE(TM) Hardcore"    , 64, bannerY + 15, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("champion!"               , 64, bannerY + 30, Graphics.HCENTER | Graphics.TOP);
                }
            }
            else if (WWF.player1.superstar != WWF.champion) {
                graphics.drawString(WrestlingCanvas.fighterNames[WWF.player1.superstar] , 64 , bannerY , Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("wins the match!"                                    , 63 , bannerY + 15 , Graphics.HCENTER | Graphics.TOP);
            }
            else {
                graphics.drawString("You are still"           , 64, bannerY     , Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("the WWE(TM) Hardcore"    , 64, bannerY + 15, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("champion!"               , 64, bannerY + 30, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else {
            graphics.drawString("Game over."                                     , 64, bannerY     , Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(WrestlingCanvas.fighterNames[WWF.player2.superstar] + " wins.", 64, bannerY + 15, Graphics.HCENTER | Graphics.TOP);
        }
        // Whole seconds since the grab, minus one. For example, 1.5 s gives 0 ("1...") and 3.2 s
        // gives 2. From 4 s no count is shown. player1's grab is checked first.
        int n3 = -1;
        if (WWF.player1.grabTime != 0L) {
            n3 = (int)((System.currentTimeMillis() - WWF.player1.grabTime) / 1000L - 1L);
        }
        else if (WWF.player2.grabTime != 0L) {
            n3 = (int)((System.currentTimeMillis() - WWF.player2.grabTime) / 1000L - 1L);
        }
        if (n3 > -1 && n3 < 3) {
            drawMessageBox(graphics, WrestlingCanvas.pinCounts[n3]);
        }
    }
    
    // lines of the message are separated by '*'
    public static void drawMessageBox(final Graphics graphics, final String s) {
        final int n = 2;
        final int n2 = 128;
        final int n3 = 96;
        int n4 = 0;
        int n5 = 0;
        int max = 0;
        // Messages longer than 30 characters use the small font.
        if (s.length() > 30) {
            graphics.setFont(WWF.fontSmall);
        }
        else {
            graphics.setFont(WWF.fontLarge);
        }
        final int height = graphics.getFont().getHeight();
        // The first pass counts the lines and finds the widest. A string with no '*' gives one
        // line, and a trailing '*' adds an empty one.
        while (n5 <= s.length()) {
            int indexOf = s.indexOf('*', n5);
            if (indexOf == -1) {
                indexOf = s.length();
            }
            final String substring = s.substring(n5, indexOf);
            final int stringWidth = graphics.getFont().stringWidth(substring);
            if (max < stringWidth) {
                max = stringWidth;
            }
            n5 = indexOf + 1;
            ++n4;
        }
        // The box is the widest line plus 8 wide and the line count times the font height plus 4
        // tall, centred on 128x96.
        final int n6 = max + 8;
        final int n7 = height * n4 + 4;
        final int n8 = (n2 - n6) / 2;
        final int n9 = (n3 - n7) / 2;
        graphics.setColor(5263440);
        // The shadow is offset 2 px down and right and is 3 px larger than the box.
        graphics.fillRect(n8 + 2, n9 + 2, n6 + 3, n7 + 3);
        graphics.setColor(9301);
        graphics.fillRect(n8, n9, n6, n7);
        int n10 = 16776960;
        // Three outlines, each 1 px further out, each in a colour computed from the previous one.
        for (int n11 = 0; n11 < 3; ++n11) {
            graphics.setColor(n10);
            graphics.drawRect(n8 - n11, n9 - n11, n6 + 2 * n11, n7 + 2 * n11);
            n10 = 256 * n10 % -16777216;
        }
        final int n12 = 64;
        // The text block is centred on y 48. The second pass splits the string the same way as the
        // first.
        int n13 = n3 / 2 - n4 * height / 2;
        int n14 = 0;
        graphics.setColor(16777215);
        while (n14 <= s.length()) {
            int indexOf2 = s.indexOf('*', n14);
            if (indexOf2 == -1) {
                indexOf2 = s.length();
            }
            final String substring2 = s.substring(n14, indexOf2);
            graphics.drawString(substring2, n12, n13, Graphics.HCENTER | Graphics.TOP);
            n14 = indexOf2 + 1;
            n13 += height;
        }
    }
    
    /**
     * Draws a fighter at the screen position from updateCamera. left is its unflipped left edge.
     * flippedLeft mirrors the frame offset about screenX for the flipped image.
     */
    public final void drawWrestler(final Graphics graphics, final Fighter fighter) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // frameImages maps the current frame to a sprite index in the fighter's own cache.
        final Image image = fighter.sprites.getImage(fighter.frameImages[fighter.frame]);
        int top = fighter.screenY - image.getHeight();
        int left = fighter.screenX + fighter.frameOffsets[fighter.frame] + fighter.velX;
        int flippedLeft = fighter.screenX - (image.getWidth() + fighter.frameOffsets[fighter.frame]) + fighter.velX;
        // The 10 px shift changes only the unflipped position.
        if (fighter.action == 27 && fighter.facing == 1) {
            left += 10;
        }
        // Knockback lifts the image by 5 px, then 15, then 5, over steps 1 to 3.
        if (fighter.action == 17) {
            if (fighter.step == 1 || fighter.step == 3) {
                top -= 5;
            }
            else if (fighter.step == 2) {
                top -= 15;
            }
        }
        else if (fighter.action == 5) {
            // In action 5 past step 1, the image rises 16 px, except for superstars 0 and 2. Every
            // other case rises 5.
            if (fighter.step > 1 && fighter.superstar != 0 && fighter.superstar != 2) {
                top -= 16;
            }
            else {
                top -= 5;
            }
        }
        graphics.setClip(0, 0, 128, 96);
        byte shadow = 8;
        // Shadow image 9 is used by default. Actions 21, 5 and 17, and action 40 when dirty is
        // false, use image 8.
        if (fighter.action != 21 && fighter.action != 5 && (fighter.action != 40 || fighter.dirty) && fighter.action != 17) {
            ++shadow;
        }
        int shadowY = fighter.screenY;
        // screenY includes heightOffset. Removing a negative offset puts the shadow back at posY
        // while the fighter is raised.
        if (fighter.heightOffset < 0) {
            shadowY -= fighter.heightOffset;
        }
        // The shadow is centred on screenX + velX and on shadowY.
        graphics.drawImage(WrestlingCanvas.spriteCache.getImage(shadow), fighter.screenX - WrestlingCanvas.spriteCache.getImage(shadow).getWidth() / 2 + fighter.velX, shadowY - WrestlingCanvas.spriteCache.getImage(shadow).getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        // For these actions the pose sets the direction: poses 2 and 3 draw unflipped, and the
        // rest draw flipped.
        if (fighter.action == 21 || fighter.action == 26 || fighter.action == 18 || (fighter.action == 33 && fighter.pose != 0) || (fighter.action == 31 && fighter.pose != 0)) {
            if (fighter.pose == 2 || fighter.pose == 3) {
                graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
            else {
                directGraphics.drawImage(image, flippedLeft, top, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        else if (fighter.posX < 200 && (fighter.action == 20 || fighter.action == 19)) {
            graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        }
        else if (fighter.posX > 200 && (fighter.action == 20 || fighter.action == 19)) {
            directGraphics.drawImage(image, flippedLeft, top, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        else if (fighter.action == 5 && fighter.dashStep == 8) {
            graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        }
        else if (fighter.action == 5 && fighter.dashStep == -8) {
            directGraphics.drawImage(image, flippedLeft, top, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        else if (fighter.facing == 0 || fighter.action == 38) {
            graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        }
        else {
            directGraphics.drawImage(image, flippedLeft, top, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
    }
    
    public final void keyPressed(final int code) {
        int keyCode = -1;
        int key = -1;
        WrestlingCanvas.keyAction = -1;
        // During the intro prompt, any key with a non-negative code or any game action moves to
        // stage 1 and is used up there.
        if (WWF.introStage == 0 && WWF.screenState == 12 && (code > -1 || this.getGameAction(code) > 0)) {
            WWF.introStage = 1;
            WWF.instance.lastInputTime = System.currentTimeMillis();
            return;
        }
        // getGameAction rejects invalid key codes with IllegalArgumentException. keyCode then
        // stays -1, and the key maps to -1.
        try {
            keyCode = mapKey(code);
        }
        catch (IllegalArgumentException ex) {}
        // Digit keys map to the keypad layout: '1' to '9' give 1 to 9 and '0' gives 10. UP, LEFT,
        // RIGHT and DOWN give 2, 4, 6 and 8, like the keypad arrows. '#', FIRE and the game keys
        // fall through as -1.
        switch (keyCode) {
            case 56: {
                key = 8;
                break;
            }
            case 57: {
                key = 9;
                break;
            }
            case 55: {
                key = 7;
                break;
            }
            case 54: {
                key = 6;
                break;
            }
            case 52: {
                key = 4;
                break;
            }
            case 51: {
                key = 3;
                break;
            }
            case 50: {
                key = 2;
                break;
            }
            case 49: {
                key = 1;
                break;
            }
            case 53: {
                key = 5;
                break;
            }
            case 48: {
                key = 10;
                break;
            }
            case 6: {
                key = 8;
                break;
            }
            case 1: {
                key = 2;
                break;
            }
            case 5: {
                key = 6;
                break;
            }
            case 2: {
                key = 4;
                break;
            }
        }
        // The key is latched in pendingKey before keyAction shows it held, so the game thread
        // cannot take one press twice.
        WWF.pendingKey = key;
        WrestlingCanvas.keyAction = key;
    }
    
    public final void keyReleased(final int code) {
        // A held key ends here. In action 14 the latched pendingKey is also dropped.
        WrestlingCanvas.keyAction = -1;
        if (WWF.player1 != null && WWF.player1.action == 14) {
            WWF.pendingKey = -1;
        }
    }

    // digit keys and '#' keep their key code, anything else is mapped to a game action
    public static int mapKey(final int code) {
        if (code != KEY_NUM1 && code != KEY_NUM2 && code != KEY_NUM3 && code != KEY_NUM4 && code != KEY_NUM5
                && code != KEY_NUM6 && code != KEY_NUM7 && code != KEY_NUM8 && code != KEY_NUM9 && code != KEY_NUM0
                && code != KEY_POUND) {
            // Game actions come from WWF.gameCanvas, not from this canvas.
            return WWF.gameCanvas.getGameAction(code);
        }
        return code;
    }
}
