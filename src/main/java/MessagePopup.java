/*
 * Wraps a text into width-limited lines in the constructor and paints them between a fixed header
 * and the screen bottom, shifted upward by scrollY. In auto mode showNotify starts a thread whose
 * run loop calls updateScroll every 100 ms; in manual mode only keyPressed calls it. Both paths
 * read the static lastKey, which keyPressed sets and keyReleased and showNotify clear, so a held
 * key steers the automatic scroll. The static drawHeader and drawBackground are also used by
 * ScoreCanvas to draw the same frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/// Scrollable text screen. With autoScroll it scrolls by itself and fires the
/// OK command once the text has scrolled off; otherwise the keys scroll it.
public final class MessagePopup extends Canvas
    implements Runnable
{

    /**
     * wrapText must run first, because contentHeight comes from the line count: 6 lines in a 14 px
     * font give 84. Commands on this screen go to the shared WWF.instance listener.
     */
    public MessagePopup(String title, String bodyText, boolean autoScroll)
    {
        wrapText(bodyText);
        contentHeight = lines.length * WWF.fontMedium.getHeight();
        this.autoScroll = autoScroll;
        this.title = title;
        setCommandListener(WWF.instance);
    }

    public void updateScroll()
    {
        // A key press moves 12 px in manual mode; in auto mode each 100 ms tick moves 4 px while a
        // key is held.
        int scrollStep = autoScroll ? 4 : 12;
        // With no key held the text creeps up one pixel per call.
        if(lastKey == 0)
        {
            scrollY++;
        } else
        // '8' or DOWN
        if(lastKey == KEY_NUM8 || WrestlingCanvas.mapKey(lastKey) == DOWN)
        {
            // Only manual mode stops at contentHeight; auto mode may run past it so the end test
            // below can trigger.
            if(autoScroll || scrollY < contentHeight)
                scrollY += scrollStep;
            if(!autoScroll && scrollY > contentHeight)
                scrollY = contentHeight;
        } else
        // '2' or UP
        if(lastKey == KEY_NUM2 || WrestlingCanvas.mapKey(lastKey) == UP)
        {
            // Scrolling back is floored at 73 in manual mode, where the first line sits just under
            // the header (90 - 73 = 17), and at 36 in auto mode. Example: manual scrollY 80 minus
            // 12 is 68, raised to 73.
            scrollY -= scrollStep;
            if(autoScroll)
            {
                if(scrollY < 36)
                    scrollY = 36;
            } else
            if(scrollY < 73)
                scrollY = 73;
        } else
        if(autoScroll)
            scrollY++;
        // Auto mode ends once scrollY passes contentHeight + 73: with contentHeight 84 the OK
        // command fires at 158, called from the scroller thread; otherwise the screen just
        // repaints.
        if(autoScroll && scrollY > contentHeight + 73)
            WWF.instance.commandAction(WWF.okCommand, this);
        else
            repaint();
    }

    /**
     * 17 px band with three lines at y 14 to 16.
     */
    public static void drawHeader(Graphics g, String title)
    {
        int textY = 0;
        g.setColor(9301);
        g.fillRect(0, 0, 128, 17);
        g.setColor(6592185);
        g.drawLine(0, 16, 128, 16);
        g.setColor(11256530);
        g.drawLine(0, 15, 128, 15);
        g.setColor(6257798);
        g.drawLine(0, 14, 128, 14);
        // Titles narrower than the 128 px width use the medium font at the top; wider ones use the
        // small font, dropped 2 px, still centred at x 63.
        if(WWF.fontMedium.stringWidth(title) < 128)
        {
            g.setFont(WWF.fontMedium);
        } else
        {
            g.setFont(WWF.fontSmall);
            textY = 2;
        }
        g.setColor(0xffffff);
        g.drawString(title, 63, textY, Graphics.HCENTER | Graphics.TOP);
    }

    public static void drawBackground(Graphics g)
    {
        // Nine rows of 11 px cover y 0 to 98, each a solid 10 px strip at the left plus sprite 7
        // from x 10.
        g.setColor(5, 77, 185);
        for(int y = 0; y < 9; y++)
        {
            g.fillRect(0, y * 11, 10, 11);
            g.drawImage(WrestlingCanvas.spriteCache.getImage((byte)7), 10, y * 11, Graphics.TOP | Graphics.LEFT);
        }

    }

    public synchronized void paint(Graphics g)
    {
        // These two titles get sprite 11 above the text, which pushes the text down 22 px.
        boolean hasBadge = title.equals("PERSONAL BEST") || title.equals("CONGRATULATIONS");
        drawBackground(g);
        drawHeader(g, title);
        g.setFont(WWF.fontMedium);
        // The clip keeps text out of the header and ends it at y 90 in auto mode or y 96 in manual
        // mode.
        if(autoScroll)
            g.setClip(0, 17, 128, 73);
        else
            g.setClip(0, 17, 128, 79);
        // Text starts at y 90 at scrollY 0 and rises one pixel per unit of scrollY.
        int drawY = 90 - scrollY;
        int firstLine = 0;
        if(hasBadge)
        {
            g.drawImage(WrestlingCanvas.spriteCache.getImage((byte)11), 64, drawY + 2, Graphics.HCENTER | Graphics.TOP);
            drawY += 22;
        }
        // Skips lines that would end above y 17, advancing drawY one font height each; firstLine
        // may pass the line count, which the check below handles.
        do
        {
            if(drawY + WWF.fontMedium.getHeight() >= 17)
                break;
            drawY += WWF.fontMedium.getHeight();
            firstLine++;
        } while(true);
        if(firstLine < lines.length)
        {
            // Rows are 14 px apart and drawing stops once a row would start at y 90 or lower.
            for(int i = firstLine; i < lines.length && drawY < 90; drawY += 14)
            {
                g.drawString(lines[i], 64, drawY, Graphics.HCENTER | Graphics.TOP);
                i++;
            }

        }
        // Manual popups over five lines get a 25 px indicator: the clip shows one frame of sprite
        // 4, shifted left to pick frame 2 at the top (scrollY 73), frame 1 at the bottom (scrollY
        // equal to contentHeight), frame 0 between.
        if(!autoScroll && lines.length > 5)
        {
            g.setClip(103, 71, 25, 25);
            g.drawImage(WrestlingCanvas.spriteCache.getImage((byte)4), 103 - 25 * (scrollY != contentHeight ? scrollY != 73 ? 0 : 2 : 1), 71, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each show starts a new scroll thread, and an older one still running stops; hideNotify
     * stops it.
     */
    public void showNotify()
    {
        // Clears a key left from an earlier screen so auto scroll starts at one pixel per tick.
        lastKey = 0;
        if(autoScroll)
        {
            stopped = false;
            (scroller = new Thread(this)).start();
        }
    }

    public void hideNotify()
    {
        // The run loop sees this at its next check, so at most the tick already under way still
        // runs.
        stopped = true;
    }

    public void run()
    {
        // The identity check ends this loop when a later show has started another thread, even
        // though stopped was reset to false.
        while(!stopped && scroller == Thread.currentThread())
        {
            updateScroll();
            WWF.sleep(100L);
        }
    }

    public void keyPressed(int keyCode)
    {
        lastKey = keyCode;
        // Texts of five lines or fewer ignore keys; in auto mode a press adds a step on top of the
        // thread's ticks.
        if(lines.length > 5)
            updateScroll();
    }

    public void keyReleased(int keyCode)
    {
        // Back to no key, which resumes the one-pixel creep in auto mode.
        lastKey = 0;
    }

    // Splits the text into lines at spaces or '*', limited by the line width
    public void wrapText(String text)
    {
        Vector lines = new Vector();
        int lineEnd = 0;
        int charWidth = 0;
        int len = text.length();
        // i is the line start and the next line starts after lineEnd, dropping the space or '*'
        // there. Example: "AB*CD" stops at the '*' (j 2) giving "AB", then i 3 runs to the end
        // giving "CD".
        for(int i = 0; i < len; i = lineEnd + 1)
        {
            charWidth = 0;
            // The character at i always joins the line and its width is not counted.
            int j = i + 1;
            while(true)
            {
                if(j == len)
                {
                    lineEnd = j;
                    break;
                }
                char c = text.charAt(j);
                charWidth += WWF.fontMedium.charWidth(c);
                if(c == ' ')
                {
                    // A space only marks a possible break; scanning goes on.
                    lineEnd = j;
                } else
                {
                    if(c == '*')
                    {
                        lineEnd = j;
                        break;
                    }
                    // Past 122 px the line breaks at the last space seen. A line with no space
                    // is cut there, with a space put in for the next line to drop.
                    if(charWidth > 122)
                    {
                        if(lineEnd <= i)
                        {
                            text = text.substring(0, j) + ' ' + text.substring(j);
                            len++;
                            lineEnd = j;
                        }
                        break;
                    }
                }
                j++;
            }

            lines.addElement(text.substring(i, lineEnd));
        }

        int lineCount = lines.size();
        // The new array replaces lines entirely.
        this.lines = new String[lineCount];
        for(int j = 0; j < lineCount; j++)
            this.lines[j] = (String)lines.elementAt(j);

    }

    public boolean autoScroll;
    public String lines[];
    public int contentHeight;
    /**
     * Starts at 0 unless the caller sets it; ScoreCanvas sets 73 before showing its popup.
     */
    public int scrollY;
    public String title;
    /**
     * Static, so one key state is shared by every popup.
     */
    public static int lastKey;
    public boolean stopped;
    private Thread scroller;

}
