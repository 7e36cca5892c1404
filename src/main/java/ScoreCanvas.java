/*
 * Keeps a 20-entry high-score table in static arrays, stored with the best score and the player's
 * name and last score as one record in the "Cage720" record store. setScore records a result and
 * saves it; startSync builds a request URL and runs run on a new thread, which fetches a ranking
 * over HTTP, replaces the table with it and congratulates the player if listed, or on any failure
 * inserts the score into the local table instead. Both paths trim names to 10 characters and save.
 * paint shows three entries from scrollIndex, which the keys move, above a footer with the
 * player's own name and score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ScoreCanvas extends Canvas implements Runnable
{

    public ScoreCanvas()
    {
        // The arrays are static, so each new instance resets the table to defaults before
        // reloading; a missing or short record still leaves all 20 slots filled.
        scores = new int[20];
        names = new String[20];
        for(int i = 0; i < 20; i++)
        {
            names[i] = "Unknown";
            scores[i] = 0;
        }

        addCommand(WWF.backCommand);
        addCommand(WWF.syncCommand);
        loadScores();
    }

    public void saveScores()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("Cage720", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Layout: 20 pairs of UTF name and int score, then best name and score, then player
            // name and score; loadScores reads the same order.
            int j = 0;
            do
            {
                if(j >= 20)
                    break;
                dataoutputstream.writeUTF(names[j]);
                dataoutputstream.writeInt(scores[j]);
                j++;
            } while(true);
            dataoutputstream.writeUTF(bestName);
            dataoutputstream.writeInt(bestScore);
            dataoutputstream.writeUTF(playerName);
            dataoutputstream.writeInt(score);
            byte data[] = bytearrayoutputstream.toByteArray();
            // The whole table is one record: the first save adds it, later saves overwrite record
            // 1.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(data, 0, data.length);
            else
                recordstore.setRecord(1, data, 0, data.length);
            dataoutputstream.close();
            bytearrayoutputstream.close();
            recordstore.closeRecordStore();
        }
        catch(Exception e)
        {
            // A failed save is dropped after closing the store if it was opened.
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception e2) { }
        }
    }

    public void loadScores()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Cage720", true);
            // An empty store keeps the constructor's defaults.
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.closeRecordStore();
                return;
            }
            byte data[] = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            int j = 0;
            do
            {
                if(j >= 20)
                    break;
                // A truncated record throws part way, leaving the fields read so far updated and
                // the rest unchanged.
                names[j] = datainputstream.readUTF();
                scores[j] = datainputstream.readInt();
                j++;
            } while(true);
            bestName = datainputstream.readUTF();
            bestScore = datainputstream.readInt();
            playerName = datainputstream.readUTF();
            score = datainputstream.readInt();
            datainputstream.close();
            bytearrayinputstream.close();
            recordstore.closeRecordStore();
        }
        catch(Exception e) { }
    }

    public void keyPressed(int key)
    {
        // Keys are ignored while a sync runs.
        if(syncing)
            return;
        if(key == KEY_NUM8 || WrestlingCanvas.mapKey(key) == DOWN)
        {
            // scrollIndex stays within 0 to 18.
            if(scrollIndex < 18)
            {
                scrollIndex++;
                repaint();
            }
        } else
        if((key == KEY_NUM2 || WrestlingCanvas.mapKey(key) == UP) && scrollIndex > 0)
        {
            scrollIndex--;
            repaint();
        }
    }

    public void setScore(int newScore)
    {
        score = newScore;
        // Only a strictly higher score replaces the best, credited to the current playerName.
        if(score > bestScore)
        {
            bestScore = newScore;
            bestName = playerName;
        }
        saveScores();
    }

    public void startSync()
    {
        if(!syncing)
        {
            // Example: name "Al" and score 150 give baseUrl followed by
            // ?name=%0041;%006c;&value=150.
            requestUrl = baseUrl + "?name=" + encodeName(playerName) + "&value=" + score;
            // Set here, so that a second Sync before the thread runs starts none.
            syncing = true;
            new Thread(this).start();
        }
    }

    public void showNotify()
    {
        scrollIndex = 0;
        repaint();
    }

    public void run()
    {
        // The commands are removed and the wait box forced onto the screen before the network call
        // blocks.
        syncing = true;
        removeCommand(WWF.syncCommand);
        removeCommand(WWF.backCommand);
        repaint();
        serviceRepaints();
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        try
        {
            httpconnection = (HttpConnection)Connector.open(requestUrl);
            httpconnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            inputstream = httpconnection.openInputStream();
            String s = "";
            boolean newLine = true;
            int i;
            int scoreIdx;
            // Each line: "<score> <encoded name>"
            for(scoreIdx = 0; (i = inputstream.read()) != -1 && scoreIdx < 20;)
                if(i == 32 && newLine)
                {
                    // Only the first space of a line ends the score; later spaces stay in the
                    // name.
                    newLine = false;
                    // Non-numeric text throws here and sends control to the offline path below.
                    scores[scoreIdx] = Integer.parseInt(s);
                    s = "";
                } else
                if(i == 10)
                {
                    // A line feed (10) ends an entry; blank lines use no slot, and a last line
                    // without a line feed is not stored.
                    newLine = true;
                    if(s.trim().length() != 0)
                    {
                        names[scoreIdx] = decodeName(s);
                        scoreIdx++;
                    }
                    s = "";
                } else
                {
                    s = s + (char)i;
                }

            // Slots the server did not fill are reset to defaults.
            int l = scoreIdx;
            do
            {
                if(l >= 20)
                    break;
                names[l] = "Unknown";
                scores[l] = 0;
                l++;
            } while(true);
            inputstream.close();
            httpconnection.close();
            // The first row matching both the player's name and score gives the rank k + 1; only
            // such a match shows the popup.
            for(int k = 0; k < 20; k++)
                if(names[k].equals(playerName) && scores[k] == score)
                {
                    String s1 = "You are the ";
                    if(k == 0)
                        s1 = s1 + "WWE(TM) #1 champion!";
                    else
                        s1 = s1 + "#" + (k + 1) + Messages.championSuffix;
                    MessagePopup messagepopup = new MessagePopup("CONGRATULATIONS", s1, false);
                    messagepopup.addCommand(WWF.okCommand);
                    // The next screen state depends on whether the current one is 20.
                    if(WWF.screenState == 20)
                        WWF.screenState = 31;
                    else
                        WWF.screenState = 32;
                    // 73 puts the first line right under the header (90 - 73 = 17), the popup's
                    // top scroll limit.
                    messagepopup.scrollY = 73;
                    WrestlingCanvas.setScreen(messagepopup);
                    break;
                }

        }
        catch(Exception e)
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
                if(httpconnection != null)
                    httpconnection.close();
            }
            catch(Exception e2) { }
            // Offline: insert the player's score into the local table, unless it is there already
            int scoreIdx;
            boolean listed = false;
            // Walks past every entry at or above the player's score, noting an exact
            // name-and-score match among them, so ties keep older entries first. Example: scores
            // 500, 300, 300, 100 and score 300 for a new name stop at index 3.
            for(scoreIdx = 0; scoreIdx < 20 && scores[scoreIdx] >= score; scoreIdx++)
                listed |= scores[scoreIdx] == score && names[scoreIdx].equals(playerName);
            if(scoreIdx < 20 && !listed)
            {
                // Shifts entries from the insertion point down one, dropping the last; a score no
                // higher than all 20 is not inserted.
                for(int j = 19; j > scoreIdx; j--)
                {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }

                scores[scoreIdx] = score;
                names[scoreIdx] = playerName;
            }
        }
        // Trims every table name to 10 characters on both paths.
        for(int i1 = 0; i1 < 20; i1++)
            if(names[i1].length() > 10)
                names[i1] = names[i1].substring(0, 10);

        // Restores the commands and clears syncing before saving, so keys and Sync work again.
        addCommand(WWF.backCommand);
        addCommand(WWF.syncCommand);
        syncing = false;
        if(isShown())
        {
            repaint();
            serviceRepaints();
        }
        saveScores();
    }

    public synchronized void paint(Graphics g)
    {
        int y = 18;
        MessagePopup.drawBackground(g);
        MessagePopup.drawHeader(g, "BEST OF ALL TIME");
        g.setFont(WWF.fontSmall);
        // Three entries per view, 22 px apart, each a rank-and-name line with its score 11 px
        // below.
        for(int i = scrollIndex; i < scrollIndex + 3 && i < 20; i++)
        {
            // The player's row is highlighted when name and score match and the score is positive.
            if(names[i].equals(playerName) && score > 0 && scores[i] == score)
                g.setColor(8406000);
            else
                g.setColor(0xffffff);
            g.drawString("Score: " + scores[i], 1, y + 11, Graphics.TOP | Graphics.LEFT);
            g.drawString((i + 1) + ". " + names[i], 1, y, Graphics.TOP | Graphics.LEFT);
            y += 22;
        }

        g.setColor(9301);
        g.fillRect(0, 71, 128, 25);
        g.setColor(0xffffff);
        // The footer drops the "Name: " prefix when the whole text would exceed 123 px.
        if(WWF.fontSmall.stringWidth("Name: " + playerName) > 123)
            g.drawString(playerName, 1, 72, Graphics.TOP | Graphics.LEFT);
        else
            g.drawString("Name: " + playerName, 1, 72, Graphics.TOP | Graphics.LEFT);
        g.drawString("Score: " + score, 1, 84, Graphics.TOP | Graphics.LEFT);
        g.setClip(103, 71, 25, 25);
        // Same indicator strip as the popup, anchored at y 96: frame 2 at scrollIndex 0, frame 1
        // at 18, frame 0 between.
        g.drawImage(WrestlingCanvas.spriteCache.getImage((byte)4), 103 - 25 * (scrollIndex != 18 ? scrollIndex != 0 ? 0 : 2 : 1), 96, Graphics.BOTTOM | Graphics.LEFT);
        if(syncing)
        {
            // Widens the clip left by the indicator so the wait box can cover the screen.
            g.setClip(0, 0, 128, 96);
            WrestlingCanvas.drawMessageBox(g, "Synchronizing*scores.*Please wait...");
        }
    }

    // Encodes each character as "%XXXX;" with four hex digits
    private String encodeName(String in)
    {
        int l = in.length();
        String out = "";
        for(int i = 0; i < l; i++)
        {
            // Example: 'A' is hex 41, padded to 0041 and written %0041;; a 16-bit char never needs
            // more than four digits.
            String s = Integer.toHexString(in.charAt(i));
            do
                if(s.length() >= 4)
                    break;
            while((s = "0" + s).length() < 4);
            out = out + "%" + s + ";";
        }

        return out;
    }

    private String decodeName(String in)
    {
        int l = in.length();
        String out = "";
        // Takes the four hex digits at offsets 3 to 6 of each 8-character group, a different
        // layout from encodeName's 6-character one; a group needs at least one character after its
        // digits. A 16-character input yields two characters, from i 3 and 11.
        for(int i = 3; i + 4 < l; i += 8)
            out = out + (char)Integer.parseInt(in.substring(i, i + 4), 16);

        return out;
    }

    /**
     * Static, so the table and the sync flag are shared by every instance and the sync thread.
     */
    public static boolean syncing;
    public static int bestScore;
    public static int score;
    public static int scrollIndex;
    public static String playerName = "Player";
    public static String bestName = "Unknown";
    public static int scores[];
    public static String names[];
    public static String baseUrl;
    /**
     * Built by startSync and read by run on the sync thread.
     */
    public static String requestUrl;

}
