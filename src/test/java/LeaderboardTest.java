/*
 * Drives the leaderboard through the emulator's keys and commands against a started server. sync
 * walks from the main menu to the score table, presses Sync and waits for the answer. back returns
 * from the table, or from the popup through the table, to the main menu. The test syncs Bo's
 * score, renames the player to Ann, wins the title with no clock for 10 points, and expects Ann
 * first, Bo second and a #1 congratulation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LeaderboardTest {
    /** From the main menu: TITLE HOLDERS, WORLD RECORDS, Sync, and the answer. */
    static void sync() {
        Host.digit(8);
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(7);
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(21);
        assertSame(WWF.instance.leaderboardScreen, Host.current());
        Host.command("Sync");
        // The answer is in once syncing is over and Sync shows again, or once screen 32, the
        // popup, is up.
        Host.await("the answer", () -> !ScoreCanvas.syncing && Host.shows("Sync") || WWF.screenState == 32);
    }

    /** Back from the table, or OK from the popup and then Back, to the main menu. */
    static void back() {
        // A sync can leave the popup up; its OK returns to the table first.
        if (WWF.screenState == 32) {
            Host.command("OK");
            Host.awaitScreen(21);
        }
        Host.command("Back");
        Host.awaitScreen(7);
        Host.command("Back");
        Host.awaitScreen(1);
    }

    @Test
    public void scoresSyncedInTurnComeBackBestFirstAndTheSecondPlayerIsCongratulated() throws Exception {
        Host.start(true);
        Host.toMainMenu("Bo");
        sync();
        back();
        // Ann wins the title with no clock: 10 points.
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(6);
        Host.command("Select");
        Host.awaitScreen(24);
        Host.command("Change");
        Host.enterName("Ann");
        Host.awaitScreen(6);
        Host.command("Back");
        Host.awaitScreen(1);
        Host.noClock();
        Host.winTitle(0);
        Host.command("OK");
        Host.awaitScreen(1);
        sync();
        Host.awaitScreen(32);
        MessagePopup popup = (MessagePopup) Host.current();
        assertEquals("CONGRATULATIONS", popup.title);
        assertTrue(String.join(" ", popup.lines).contains("#1"));
        assertEquals(Arrays.asList("Ann", "Bo", "Unknown"), Arrays.asList(ScoreCanvas.names).subList(0, 3));
        assertEquals(10, ScoreCanvas.scores[0]);
        assertEquals(0, ScoreCanvas.scores[1]);
        back();
    }
}
