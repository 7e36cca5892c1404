import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartOfflineTest {
    @Test
    public void withoutTheServerTheErrorFormShowsAndItsOkEndsTheMidlet() throws Exception {
        Host.start(false);
        Host.await("the error form", () -> WWF.screenState == 15 && Host.current() == WWF.errorForm);
        Host.command("OK");
        Host.await("the MIDlet's end", () -> WWF.instance == null);
        assertEquals(false, WWF.recordStoreExists("/Test"));
    }
}
