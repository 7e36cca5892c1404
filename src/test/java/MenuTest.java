/*
 * Drives the running MIDlet from the main menu through its five rows and the screens they open,
 * pressing digits and soft commands through Host and reading WWF's static fields for cursor,
 * screen and settings. @BeforeClass starts the MIDlet once with the server and enters a name, so
 * all tests share one running game. Each test counts its key presses from the main menu's first
 * row and must end back on screen 1, or the next test's counts land on the wrong rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends on the main menu. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start(true);
        Host.toMainMenu("Ann");
    }

    @Test
    public void mainMenuMovesWrappingAndSelectOpensEachRowThatBackLeaves() {
        // UP on row 0 wraps to the last row, 4, and DOWN from there wraps back to 0.
        Host.key(Host.gameKey(Canvas.UP));
        assertEquals(4, WWF.cursor);
        Host.key(Host.gameKey(Canvas.DOWN));
        assertEquals(0, WWF.cursor);
        // Screens opened by rows 0 to 3; row 4, help, has its own test.
        int[] screens = {3, 6, 7, 2};
        for (int row = 0; row < screens.length; row++) {
            Host.command("Select");
            Host.awaitScreen(screens[row]);
            assertTrue(Host.shows("Back") && !Host.shows("Exit"));
            Host.command("Back");
            Host.awaitScreen(1);
            assertTrue(Host.shows("Exit") && !Host.shows("Back"));
            // Back leaves the cursor on row 0, so row + 1 presses of 8 reach the next row; after
            // row 3 they land on row 4, and the single 8 below wraps to 0.
            for (int i = 0; i <= row; i++) {
                Host.digit(8);
            }
        }
        Host.digit(8);
        assertEquals(0, WWF.cursor);
    }

    @Test
    public void changeProfileAsksFirstThenChangesNameOrSuperstarAndResetsTheRun() {
        // Each change on screen 6 first asks in a popup; Cancel returns with nothing changed.
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(6);
        Host.command("Select");
        Host.awaitScreen(24);
        assertEquals("CHANGE NAME", ((MessagePopup) Host.current()).title);
        Host.command("Cancel");
        Host.awaitScreen(6);
        Host.command("Select");
        Host.awaitScreen(24);
        Host.command("Change");
        Host.enterName("Cy");
        Host.awaitScreen(6);
        assertEquals("Cy", ScoreCanvas.playerName);
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(25);
        assertEquals("CHANGE SUPERSTAR", ((MessagePopup) Host.current()).title);
        Host.command("Change");
        // The picker opened from the profile confirms with OK, and 6 moves it from superstar 0 to
        // 1; the change also zeroes the reign score.
        Host.awaitScreen(11);
        assertTrue(Host.shows("OK") && !Host.shows("Select"));
        Host.digit(6);
        Host.command("OK");
        Host.awaitScreen(6);
        assertEquals(1, WrestlingCanvas.leftIndex);
        assertEquals(0, WWF.reignScore);
        Host.command("Back");
        Host.awaitScreen(1);
    }

    @Test
    public void settingsToggleAndTheNextMatchFollowsThemWhileCreditsAndAboutReturnByThemselves() {
        // Two presses of 2 from row 0 go 0, 4, 3: the settings row, screen 2.
        Host.digit(2);
        Host.digit(2);
        Host.command("Select");
        Host.awaitScreen(2);
        Host.command("Select");
        Host.awaitScreen(5);
        assertFalse(Host.shows("Select"));
        Host.digit(6);
        Host.digit(8);
        Host.digit(4);
        // 6 sets the first option to index 1, 8 moves to the second and 4 sets it to index 1 as
        // well.
        assertEquals(1, WrestlingCanvas.optionIndex[0]);
        assertEquals(1, WrestlingCanvas.optionIndex[1]);
        Host.command("Back");
        Host.awaitScreen(2);
        // Credits (18) and about (19) go back to screen 2 without a key.
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(18);
        assertSame(WWF.instance.creditsScreen, Host.current());
        Host.awaitScreen(2);
        assertSame(WWF.gameCanvas, Host.current());
        Host.digit(2);
        Host.command("Select");
        Host.awaitScreen(19);
        Host.awaitScreen(2);
        Host.command("Back");
        Host.awaitScreen(1);
        // Outrageous adds 10 to the opponent's aggression; None (practice) leaves no clock.
        Host.newMatch(0);
        // Screen 9 comes up only when no superstar is chosen yet, so this works whichever test ran
        // before.
        if (WWF.screenState == 9) {
            Host.pick(0);
        }
        Host.awaitScreen(10);
        Host.command("Select");
        Host.startFight();
        assertEquals(15, WWF.player2.aggression);
        Host.pause(1500);
        assertEquals(-1, WWF.countdown);
        Host.command("Pause");
        Host.awaitScreen(4);
        // Three presses of 8 reach the pause menu's EXIT row, the same row one press of 2 reaches
        // by wrapping.
        for (int i = 0; i < 3; i++) {
            Host.digit(8);
        }
        Host.command("Select");
        Host.awaitScreen(1);
    }

    @Test
    public void helpScrollsWithTwoAndEightAndOkReturnsToTheMainMenu() {
        Host.digit(2);
        Host.command("Select");
        Host.awaitScreen(13);
        MessagePopup help = (MessagePopup) Host.current();
        assertTrue(help.lines.length > 5);
        // One press of 8 scrolls the help down 12, from 73 to 85, and 2 scrolls it back.
        assertEquals(73, help.scrollY);
        Host.digit(8);
        assertEquals(85, help.scrollY);
        Host.digit(2);
        assertEquals(73, help.scrollY);
        // A run wider than a line, such as an address, is cut at the width and loses nothing.
        String address = "www.example.com/wrestling/superstars/help";
        MessagePopup popup = new MessagePopup("HELP", address, false);
        assertTrue(popup.lines.length > 1);
        // Joining the lines gives the whole string back, so the cut drops no character.
        assertEquals(address, String.join("", popup.lines));
        Host.command("OK");
        Host.awaitScreen(1);
        assertSame(WWF.gameCanvas, Host.current());
    }
}
