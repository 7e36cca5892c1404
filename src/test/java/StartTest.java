/*
 * Runs a first start with the server: loading reaches the name form (screen 30) at full progress
 * with /Test stored, a blank name is refused and a real one opens the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingReachesTheNameFormWhichRefusesAnEmptyNameAndOpensTheMainMenu() throws Exception {
        Host.start(true);
        Host.await("the name form", () -> WWF.screenState == 30);
        assertEquals(100, WWF.loadProgress);
        // The superstar file downloaded from the server is kept as record store /Test.
        assertTrue(WWF.recordStoreExists("/Test"));
        // Three spaces count as empty: the screen stays 30 and the Form is still shown.
        Host.enterName("   ");
        assertEquals(30, WWF.screenState);
        assertTrue(Host.current() instanceof javax.microedition.lcdui.Form);
        Host.enterName("Ann");
        Host.awaitScreen(1);
        assertSame(WWF.gameCanvas, Host.current());
        assertEquals("Ann", ScoreCanvas.playerName);
        assertTrue(Host.shows("Exit") && Host.shows("Select"));
        // The five rows move with 8 and 2, wrapping.
        Host.digit(8);
        assertEquals(1, WWF.cursor);
        Host.digit(2);
        Host.digit(2);
        assertEquals(4, WWF.cursor);
    }
}
