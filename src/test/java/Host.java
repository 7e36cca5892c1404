import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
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
        launch("--appclassloader", "system");
        await("the MIDlet started", () -> WWF.instance != null);
    }

    /** Starts WWF headless with these options before its class name. */
    static void launch(String... options) throws Exception {
        File jad = File.createTempFile("WWF", ".jad");
        jad.deleteOnExit();
        String properties = new String(Files.readAllBytes(Paths.get("src/main/jad/WWF.jad")), "UTF-8");
        Files.write(jad.toPath(), properties.replace("localhost:8720", "localhost:" + PORT).getBytes("UTF-8"));
        String[] args = Arrays.copyOf(options, options.length + 3);
        args[options.length] = "WWF";
        args[options.length + 1] = "--propertiesjad";
        args[options.length + 2] = jad.getPath();
        org.microemu.app.Headless.main(args);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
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

    /** The command of that label that the current screen shows, or null. */
    static Command find(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                return ((CommandUI) ui).getCommand();
            }
        }
        return null;
    }

    /** Fires the command of that label that the current screen shows, as its soft key does. */
    static void command(String label) {
        Command command = find(label);
        if (command == null) {
            fail("no command " + label + " on " + current());
        }
        display().commandAction(command, current());
        pause(400);
    }

    static boolean shows(String label) {
        return find(label) != null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void awaitScreen(int screenState) {
        // The menus, the grid and the match are drawn on the game canvas.
        await("screen " + screenState + " (now " + WWF.screenState + ")", () -> WWF.screenState == screenState && WWF.pendingAction == -1
                && (screenState > 12 || current() == WWF.gameCanvas));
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

    /** From the main menu: NEW MATCH, then row 0 (MAIN EVENT) or 1 (TOURNAMENT, preselected). */
    static void newMatch(int row) {
        command("Select");
        awaitScreen(3);
        assertTrue(WWF.cursor == 1);
        if (row == 0) {
            digit(2);
        }
        command("Select");
    }

    /** On the 2x2 grid: moves from the cursor to a slot with 6 and 8, then Select. */
    static void pick(int slot) {
        if (WWF.cursor % 2 != slot % 2) {
            digit(6);
        }
        if (WWF.cursor / 2 != slot / 2) {
            digit(8);
        }
        command("Select");
    }

    /** Past the intro, Ready... and Wrestle!. */
    static void startFight() {
        awaitScreen(12);
        digit(5);
        await("the fight", () -> WWF.introStage >= 3);
    }

    /**
     * Fights the match out with the keypad: walks up to the opponent, attacks it, stomps it while
     * it lies, and pins it once it is weak enough to stay down.
     */
    static void fightToTheEnd() {
        long end = System.currentTimeMillis() + 120000;
        while (WWF.screenState == 12 && WWF.player1.action != 38 && WWF.player2.action != 38) {
            assertTrue("the match took too long", System.currentTimeMillis() < end);
            Fighter p = WWF.player1;
            Fighter o = WWF.player2;
            if (o.action == 21) {
                digit(o.energy <= 50 ? 0 : 1);
            } else if (Math.abs(p.posY - o.posY) >= 5) {
                hold(p.posY < o.posY ? '8' : '2', 150);
            } else if (Math.abs(p.posX - o.posX) >= 20) {
                hold(p.posX < o.posX ? '6' : '4', 150);
            } else {
                digit(1);
            }
        }
    }

    /** Wins the match that is starting and waits for what follows it; gives the opponent. */
    static int winMatch() {
        startFight();
        int opponent = WrestlingCanvas.rightIndex;
        fightToTheEnd();
        assertTrue(WWF.player1.action == 38);
        await("the round's end", () -> WWF.screenState != 12 || WWF.introStage == 0);
        return opponent;
    }

    /** From the main menu: a tournament won with the superstar in that slot, up to its popup. */
    static void winTitle(int slot) {
        newMatch(1);
        if (WrestlingCanvas.leftIndex == -1) {
            awaitScreen(9);
            pick(slot);
        }
        for (int match = 0; match < 3; match++) {
            winMatch();
        }
        awaitScreen(16);
    }

    /** From the main menu: OPTIONS, SETTINGS, TIME None (practice), back to the main menu. */
    static void noClock() {
        digit(2);
        digit(2);
        command("Select");
        command("Select");
        awaitScreen(5);
        digit(8);
        digit(6);
        command("Back");
        awaitScreen(2);
        command("Back");
        awaitScreen(1);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
