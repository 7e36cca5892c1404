/*
 * Starts the MIDlet with no game server; the error form (screen 15) appears, its OK ends the
 * MIDlet, and no /Test record store remains.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartOfflineTest {
    @Test
    public void withoutTheServerTheErrorFormShowsAndItsOkEndsTheMidlet() throws Exception {
        Host.start(false);
        Host.await("the error form", () -> WWF.screenState == 15 && Host.current() == WWF.errorForm);
        Host.command("OK");
        Host.await("the MIDlet's end", () -> WWF.instance == null);
        assertFalse(WWF.recordStoreExists("/Test"));
    }
}
