import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A restart loads the MIDlet's classes anew from target/classes (MicroEmulator's own class loader,
 * file record stores in a fresh home), so its statics are read by name.
 */
public class RestartTest {
    static Object running(String className, String field) throws Exception {
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return Class.forName(className, true, loader).getField(field).get(null);
    }

    static int number(String className, String field) throws Exception {
        return ((Number) running(className, field)).intValue();
    }

    static void restart() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Host.launch("--rms", "file", "--appclasspath", "target/classes");
        Host.await("the restart", () -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet().getClass() != WWF.class);
    }

    @Test
    public void aRestartSkipsTheNameFormAndGoesOnWithTheSavedRunOptionsAndScores() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        Host.server = GameServer.start(Host.PORT);
        Host.launch("--appclassloader", "system", "--rms", "file");
        Host.toMainMenu("Eve");
        Host.noClock();
        // Win the title with superstar 2, then defend it in the first match of a new tournament.
        Host.winTitle(2);
        Host.command("OK");
        Host.awaitScreen(1);
        Host.newMatch(1);
        Host.winMatch();
        Host.awaitScreen(16);
        assertEquals(2, WWF.titleState);

        // The phone ends the game while the defence's popup is up: the run goes straight on.
        restart();
        Host.await("the next match", () -> number("WWF", "screenState") == 12);
        assertEquals(2, number("WrestlingCanvas", "leftIndex"));
        assertEquals(2, number("WWF", "champion"));
        assertEquals(20, number("WWF", "reignScore"));
        assertEquals(1, number("Fighter", "difficulty"));
        assertEquals(1, number("Fighter", "titleDefenses"));
        assertArrayEquals(new byte[] {0, 1}, (byte[]) running("WrestlingCanvas", "optionIndex"));
        assertEquals(-1, number("WWF", "countdown"));
        assertEquals("Eve", running("ScoreCanvas", "playerName"));
        assertEquals(20, number("ScoreCanvas", "bestScore"));

        // Leaving that match hands the title to the opponent; Exit saves and ends the MIDlet.
        int opponent = number("WrestlingCanvas", "rightIndex");
        Host.command("Pause");
        Host.await("the pause menu", () -> number("WWF", "screenState") == 4);
        Host.digit(2);
        Host.command("Select");
        Host.await("the main menu", () -> number("WWF", "screenState") == 1);
        Host.command("Exit");
        Host.await("the end", () -> running("WWF", "instance") == null);

        restart();
        Host.await("the main menu", () -> number("WWF", "screenState") == 1);
        assertEquals(running("WWF", "gameCanvas"), Host.current());
        assertEquals(2, number("WrestlingCanvas", "leftIndex"));
        assertEquals(opponent, number("WWF", "champion"));
        assertEquals(0, number("WWF", "titleState"));
        assertEquals("Eve", running("ScoreCanvas", "playerName"));
        assertNull(running("WWF", "nameField"));
    }
}
