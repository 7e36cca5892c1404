import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Starts WWF as the host does (MicroEmulator headless, the MIDlet's classes in this JVM so that a
 * test reads its statics) and drives it through its own keys and commands.
 */
final class Host {
    /** Not the README's 8720, so that the tests run beside a server started by hand. */
    static final int PORT = 18720;
    static HttpServer server;

    static void start(boolean withServer) throws Exception {
        if (withServer) {
            server = GameServer.start(PORT);
        }
        File jad = File.createTempFile("WWF", ".jad");
        jad.deleteOnExit();
        String properties = new String(Files.readAllBytes(Paths.get("src/main/jad/WWF.jad")), "UTF-8");
        Files.write(jad.toPath(), properties.replace("localhost:8720", "localhost:" + PORT).getBytes("UTF-8"));
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "WWF", "--propertiesjad", jad.getPath()});
        await("the MIDlet started", () -> WWF.instance != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return WWF.display.getCurrent();
    }

    /** Presses and releases a key on the current screen, as a short press on the keypad does. */
    static void key(int keyCode) {
        display().keyPressed(keyCode);
        pause(100);
        display().keyReleased(keyCode);
        pause(250);
    }

    /** Presses a keypad digit. */
    static void digit(int digit) {
        key('0' + digit);
    }

    static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        pause(ms);
        display().keyReleased(keyCode);
        pause(100);
    }

    static int gameKey(int gameAction) {
        return WWF.gameCanvas.getKeyCode(gameAction);
    }

    /** Fires the command of that label that the current screen shows, as its soft key does. */
    static void command(String label) {
        Vector<?> commands = display().getCurrentUI().getCommandsUI();
        for (Object ui : commands) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                display().commandAction(((CommandUI) ui).getCommand(), current());
                pause(400);
                return;
            }
        }
        fail("no command " + label + " on " + current());
    }

    static boolean shows(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void awaitScreen(int screenState) {
        await("screen " + screenState + " (now " + WWF.screenState + ")", () -> WWF.screenState == screenState && WWF.pendingAction == -1);
        pause(150);
    }

    /** Enters a name on the name form and confirms it. */
    static void enterName(String name) {
        await("the name form", () -> WWF.nameField != null && current() != null && current().getClass().getSimpleName().equals("Form"));
        WWF.nameField.setString(name);
        command("OK");
    }

    /** From a fresh start: the name form, then the main menu. */
    static void toMainMenu(String name) throws Exception {
        enterName(name);
        awaitScreen(1);
        assertTrue(current() == WWF.gameCanvas);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int arrowDown() {
        return gameKey(Canvas.DOWN);
    }
}
