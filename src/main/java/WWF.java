/*
 * Runs a wrestling game as a MIDlet. startApp builds the display and game canvas and starts one
 * worker thread. That thread's run method loads resources and saved progress, then loops forever.
 * Softkey commands never change state directly: commandAction only stores a code in pendingAction,
 * and the worker thread dispatches it through handlePendingAction to the select, back and OK
 * handlers, which move the screenState byte between menus, superstar grids, the match and popups.
 * During a match the loop steps both fighters, the props, the countdown and the round-end banner.
 * finishRound then scores the result, advances titleState along the title run and saves progress
 * in the WWE_Hard record store, which loadGame reads back at start-up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in public static fields, so it is shared by the worker thread, the UI callbacks
 * and the other classes instead of being per instance. The first startApp sets instance, and
 * destroyApp clears it.
 */
public final class WWF extends MIDlet implements Runnable, CommandListener {
    public static WWF instance = null;
    public static Display display;
    public static WrestlingCanvas gameCanvas;
    public static Fighter player1;
    public static Fighter player2;
    /**
     * Key code waiting to be applied by the menu code in the loop, or -1 when none. It is filled
     * from WrestlingCanvas.keyAction and cleared after one cursor step.
     */
    public static int pendingKey = -1;
    /**
     * Code of the next command for the worker thread, or -1 when none. commandAction sets 1, 2, 4,
     * 5, 9 or 10 and drops new commands until handlePendingAction has reset it to -1, so at most
     * one command waits at a time.
     */
    public static int pendingAction = -1;
    /**
     * Shared time mark. The menu code uses it for the 800 ms key repeat and updateCountdown uses
     * it for one-second ticks, so each of them resets it.
     */
    public long lastInputTime;
    /**
     * Set by pauseApp. While it is true the loop zeroes both grab timers and idles in 100 ms
     * sleeps instead of running any screen.
     */
    public static boolean paused;
    /**
     * True when the name form was shown because no save existed. Once the name is accepted, it
     * sends the player to the main menu instead of screen 6.
     */
    public static boolean nameEntryOnStart;
    public static byte cursor;
    /**
     * Code of the current screen, read by the three action handlers and the loop. For example, 12
     * is a running match, 30 the name form and 15 the connection error.
     */
    public static byte screenState;
    /**
     * Grows by 25 after each finished load stage in initialize and reaches 100 only when all four
     * stages succeed.
     */
    public static int loadProgress;
    /**
     * Seconds left in the round: 180 when the timer option is on, -1 when it is off. Reaching 0
     * ends the round.
     */
    public static int countdown = 180;
    public static boolean blinkPhase = false;
    public static int introStage;
    /**
     * Progress of a title run: 0 means no run. Wins at 1 and 2 record the beaten opponent and
     * count up. At 3 and 5 the champion is put in the opposing corner. 4 is set when the first
     * item on screen 3 is chosen, and it lets the player pick the opponent.
     */
    public static byte titleState;
    /**
     * Superstar index of the current champion, or -1 when none. The superstar grids never move the
     * cursor onto this slot.
     */
    public static byte champion = -1;
    /**
     * Opponents beaten at titleState 1 and 2, stored at index titleState - 1. They are excluded
     * from the random opponent draw. -1 marks an empty entry.
     */
    public static byte[] defeatedIds = new byte[2];
    /**
     * Sum of round scores in the current reign, each round adding 10 plus timeBonus.
     */
    public static int reignScore;
    public static int timeBonus;
    /**
     * True after the player has just chosen a superstar in titleState 4. Back on the opponent grid
     * then returns to the superstar grid, clearing leftIndex, instead of going to the main menu.
     */
    public static boolean awaitingChoice;
    /**
     * commandAction compares commands by identity, so screens must be given these shared objects
     * and not new Commands with the same labels.
     */
    public static final Command selectCommand = new Command("Select", Command.OK, 1);
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 2);
    public static final Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    public static final Command backCommand = new Command("Back", Command.BACK, 2);
    public static final Command syncCommand = new Command("Sync", Command.SCREEN, 1);
    public static final Command changeCommand = new Command("Change", Command.OK, 1);
    /**
     * Read from the URL-Resources application property in the constructor.
     */
    public static String resourcesUrl = "";
    /**
     * Shown when the /Test record store is missing after loading. Its OK arrives while screenState
     * is 15, which exits the MIDlet.
     */
    public static Form errorForm;
    public MessagePopup creditsScreen;
    public MessagePopup aboutScreen;
    public MessagePopup helpScreen;
    public ScoreCanvas leaderboardScreen;
    /**
     * The most recent popup; each personal-best, change or round-result popup replaces it.
     */
    public MessagePopup dialog;
    /**
     * Set only while the name form is up. Accepting a name sets it back to null.
     */
    public static TextField nameField;
    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * getAppProperty returns null for a property the descriptor lacks, and that null is stored as
     * it is.
     */
    public WWF() {
        resourcesUrl = this.getAppProperty("URL-Resources");
        ScoreCanvas.baseUrl = this.getAppProperty("URL-Leaderboard");
    }

    /**
     * Called on the UI thread, so apart from Exit and Sync it only records a code for the worker
     * thread. A command that arrives while another is still pending is dropped, even Exit. Exit
     * calls destroyApp at once, and Sync starts the leaderboard sync directly.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (pendingAction != -1) {
            return;
        }
        if (cmd == exitCommand) {
            this.destroyApp(false);
        } else if (cmd == okCommand) {
            pendingAction = 5;
        } else if (cmd == cancelCommand) {
            pendingAction = 9;
        } else if (cmd == changeCommand) {
            pendingAction = 10;
        } else if (cmd == syncCommand) {
            leaderboardScreen.startSync();
        } else if (cmd == selectCommand) {
            pendingAction = 1;
        } else if (cmd == backCommand) {
            pendingAction = 2;
        } else if (cmd == pauseCommand) {
            pendingAction = 4;
        }
    }

    /**
     * An interrupt is swallowed, so the sleep can end early without any sign to the caller.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ignored) {
        }
    }

    /**
     * Folds a fresh random int by a sign flip and a remainder. For example, -1234 becomes 1234 and
     * then 34.
     */
    public static int randomPercent() {
        int i = new Random().nextInt();
        if (i < 0) {
            i = -i;
        }
        return i % 100;
    }

    /**
     * The instance guard keeps a resume after pauseApp from building a second canvas or starting a
     * second worker thread. The sprite table is loaded before the canvas is first shown.
     */
    public final void startApp() {
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            gameCanvas = new WrestlingCanvas();
            WrestlingCanvas.spriteCache.loadTable();
            WrestlingCanvas.setScreen(gameCanvas);
            new Thread(this).start();
        }
    }

    public final void pauseApp() {
        paused = true;
    }

    /**
     * Scores are saved before instance is cleared. A second call does nothing because instance is
     * then null.
     */
    public final void destroyApp(boolean flag) {
        if (instance != null) {
            if (this.leaderboardScreen != null) {
                this.leaderboardScreen.saveScores();
            }
            instance = null;
            this.notifyDestroyed();
        }
    }

    /**
     * When initialize fails, the thread never enters the game loop. It only dispatches commands
     * every 50 ms, which is enough for OK on the error form to reach destroyApp through
     * screenState 15.
     */
    public final void run() {
        if (this.initialize()) {
            this.runGameLoop();
            return;
        }
        while (true) {
            if (pendingAction != -1) {
                this.handlePendingAction();
                continue;
            }
            sleep(50L);
        }
    }

    /**
     * Maps a command code to its handler. Whatever branch ran, it ends by clearing pendingAction
     * and raising needsRedraw, so the next command can be accepted and the screen is drawn again.
     */
    public final void handlePendingAction() {
        if (pendingAction == 0) {
            this.destroyApp(false);
        } else if (pendingAction == 1) {
            this.handleSelectAction();
        } else if (pendingAction == 2) {
            this.handleBackAction();
        } else if (pendingAction == 3) {
            // Both fighters' grabTime are zeroed whenever the match is left for the help or pause
            // screen, as the loop also does while paused.
            player1.grabTime = 0L;
            player2.grabTime = 0L;
            screenState = 14;
            this.helpScreen.scrollY = 73;
            WrestlingCanvas.setScreen(this.helpScreen);
        } else if (pendingAction == 4) {
            player1.grabTime = 0L;
            player2.grabTime = 0L;
            screenState = 4;
            cursor = 0;
            this.setPauseCommands(false);
        } else if (pendingAction == 5) {
            this.handleOkAction();
        } else if (pendingAction == 9) {
            // Cancel on a change popup goes back to the profile screen 6 on the game canvas.
            cursor = 0;
            screenState = 6;
            WrestlingCanvas.setScreen(gameCanvas);
        } else if (pendingAction == 10) {
            cursor = 0;
            // Confirming a change: screen 24 means a name change and opens the name form.
            // Otherwise it opens the superstar grid, screen 11, with OK in place of Back and
            // Select.
            if (screenState == 24) {
                this.showNameEntry();
            } else {
                // cursor was just set to 0, so this moves the highlight to slot 1 when the
                // champion holds slot 0, keeping the grid's rule that the cursor never rests on
                // the champion.
                if (cursor == champion) {
                    cursor = 1;
                }
                screenState = 11;
                gameCanvas.removeCommand(backCommand);
                gameCanvas.removeCommand(selectCommand);
                gameCanvas.addCommand(okCommand);
                WrestlingCanvas.setScreen(gameCanvas);
                WrestlingCanvas.leftIndex = -1;
            }
        }
        pendingAction = -1;
        WrestlingCanvas.needsRedraw = true;
    }

    /**
     * Clears the sprite cache before choosing where to go. titleState 2, 3 and 5 mean a run is
     * under way with the next opponent fixed by the rules, so it runs the screen 9 select path and
     * starts that match at once. titleState 0 shows the main menu with Exit and Select. For 1 and
     * 4 only the canvas is shown again.
     */
    public final void enterMenuState() {
        cursor = 0;
        WrestlingCanvas.spriteCache.clear();
        if (titleState != 2 && titleState != 3 && titleState != 5) {
            if (titleState == 0) {
                this.showMainMenu();
                gameCanvas.addCommand(exitCommand);
                gameCanvas.addCommand(selectCommand);
            }
        } else {
            screenState = 9;
            this.handleSelectAction();
        }
        WrestlingCanvas.setScreen(gameCanvas);
    }

    public final void showMainMenu() {
        screenState = 1;
        cursor = 0;
        // A hint to the VM to collect memory freed by earlier screens and sprites.
        System.gc();
        WrestlingCanvas.needsRedraw = true;
    }

    /**
     * true sets up a running match with Pause as its only command. false sets up a menu with
     * Select and Back.
     */
    public final void setPauseCommands(boolean unpaused) {
        if (unpaused) {
            gameCanvas.removeCommand(selectCommand);
            gameCanvas.removeCommand(backCommand);
            gameCanvas.addCommand(pauseCommand);
        } else {
            gameCanvas.removeCommand(pauseCommand);
            gameCanvas.addCommand(selectCommand);
            gameCanvas.addCommand(backCommand);
        }
    }

    /**
     * Handles OK according to the screen it was pressed on, then clears pendingAction itself so
     * the caller's clearing finds nothing left.
     */
    public final void handleOkAction() {
        switch (screenState) {
            case 11: {
                // A new superstar was confirmed on grid 11. The run is reset, the chosen slot
                // becomes leftIndex, and a fresh record and the scores are saved before returning
                // to screen 6.
                Fighter.titleDefenses = 0;
                this.resetMatchState();
                WrestlingCanvas.leftIndex = cursor;
                screenState = 6;
                cursor = 0;
                this.saveGame(true);
                leaderboardScreen.saveScores();
                gameCanvas.removeCommand(okCommand);
                gameCanvas.addCommand(backCommand);
                gameCanvas.addCommand(selectCommand);
                break;
            }
            case 16: {
                // Screen 16 follows a won round. enterMenuState either starts the next match of
                // the run at once or returns to the menu.
                this.enterMenuState();
                break;
            }
            case 19:
            case 18: {
                screenState = 2;
                cursor = 0;
                WrestlingCanvas.needsRedraw = true;
                WrestlingCanvas.setScreen(gameCanvas);
                break;
            }
            case 15: {
                this.destroyApp(false);
                break;
            }
            case 23: {
                // Screen 23 follows a lost round. resetMatchState would clear the player's
                // superstar, so it is saved first and put back afterwards.
                byte savedIndex = WrestlingCanvas.leftIndex;
                this.enterMenuState();
                this.resetMatchState();
                WrestlingCanvas.leftIndex = savedIndex;
                break;
            }
            case 14: {
                // Help opened from the pause menu returns to the pause menu, screen 4.
                screenState = 4;
                WrestlingCanvas.needsRedraw = true;
                WrestlingCanvas.setScreen(gameCanvas);
                break;
            }
            case 31:
            case 32: {
                if (screenState == 31) {
                    screenState = 20;
                } else {
                    screenState = 21;
                }
                WrestlingCanvas.setScreen(leaderboardScreen);
                break;
            }
            case 30: {
                // Asterisks become spaces and the name is trimmed, so "**Bob " gives "Bob". A name
                // that is empty after this leaves the form open and does nothing.
                if (nameField.getString().replace('*', ' ').trim().length() > 0) {
                    ScoreCanvas.playerName = nameField.getString().replace('*', ' ').trim();
                    leaderboardScreen.setScore(0);
                    // A changed name resets the scores, so a title held by the player's superstar
                    // is dropped.
                    if (WrestlingCanvas.leftIndex == champion || player1.superstar == champion) {
                        champion = -1;
                    }
                    this.resetMatchState();
                    nameField = null;
                    if (nameEntryOnStart) {
                        this.showMainMenu();
                    } else {
                        screenState = 6;
                        cursor = 0;
                    }
                    nameEntryOnStart = false;
                    Fighter.titleDefenses = 0;
                    saveGame(true);
                    leaderboardScreen.saveScores();
                    WrestlingCanvas.setScreen(gameCanvas);
                }
                break;
            }
            case 13: {
                // Help opened from the main menu returns to the main menu.
                this.showMainMenu();
                WrestlingCanvas.setScreen(gameCanvas);
            }
        }
        pendingAction = -1;
        WrestlingCanvas.needsRedraw = true;
    }

    /**
     * Steps one screen back and always leaves cursor at 0. Leaderboard screens 20 and 21 and
     * personal-best screens 27 and 28 return to their score menus, 8 (reached from pause) and 7
     * (reached from the main menu). Back on the pause menu resumes the match.
     */
    public final void handleBackAction() {
        switch (screenState) {
            case 21:
            case 20: {
                if (screenState == 20) {
                    screenState = 8;
                } else {
                    screenState = 7;
                }
                WrestlingCanvas.setScreen(gameCanvas);
                break;
            }
            case 9: {
                screenState = 3;
                break;
            }
            case 27:
            case 28: {
                if (screenState == 27) {
                    screenState = 8;
                } else {
                    screenState = 7;
                }
                WrestlingCanvas.setScreen(gameCanvas);
                break;
            }
            case 8: {
                screenState = 4;
                break;
            }
            case 4: {
                screenState = 12;
                this.setPauseCommands(true);
                WrestlingCanvas.setScreen(gameCanvas);
                break;
            }
            case 10: {
                if (!awaitingChoice) {
                    this.showMainMenu();
                    gameCanvas.removeCommand(backCommand);
                    gameCanvas.addCommand(exitCommand);
                } else {
                    screenState = 9;
                    WrestlingCanvas.leftIndex = -1;
                    awaitingChoice = false;
                }
                break;
            }
            case 5: {
                // Leaving options screen 5 restores the Select command that entering it removed.
                screenState = 2;
                gameCanvas.addCommand(selectCommand);
                break;
            }
            case 7:
            case 6:
            case 3:
            case 2: {
                this.showMainMenu();
                gameCanvas.removeCommand(backCommand);
                gameCanvas.addCommand(exitCommand);
            }
        }
        cursor = 0;
    }

    /**
     * Handles Select for the current screen. Cases 3, 9 and 10 fall through on purpose, so one
     * Select can take the player from screen 3 through superstar choice to the start of a match
     * whenever no further choice is needed.
     */
    public final void handleSelectAction() {
        switch (screenState) {
            case 4: {
                // Pause menu: 0 resumes the match, 1 opens scores, 2 opens help and 3 quits the
                // match.
                if (cursor == 0) {
                    screenState = 12;
                    WrestlingCanvas.needsRedraw = true;
                    this.setPauseCommands(true);
                    WrestlingCanvas.setScreen(gameCanvas);
                } else if (cursor == 1) {
                    screenState = 8;
                } else if (cursor == 2) {
                    screenState = 14;
                    this.helpScreen.scrollY = 73;
                    WrestlingCanvas.setScreen(this.helpScreen);
                } else if (cursor == 3) {
                    gameCanvas.removeCommand(backCommand);
                    gameCanvas.removeCommand(selectCommand);
                    WrestlingCanvas.spriteCache.clear();
                    byte savedIndex = WrestlingCanvas.leftIndex;
                    // Quitting counts as a loss: the title passes to the opponent, except in
                    // titleState 4 when the player does not hold it. Then the run is reset,
                    // keeping the player's superstar, and the fresh record is saved.
                    if (titleState != 4 || champion == savedIndex) {
                        champion = WrestlingCanvas.rightIndex;
                    }
                    this.resetMatchState();
                    WrestlingCanvas.leftIndex = savedIndex;
                    this.saveGame(true);
                    this.showMainMenu();
                    gameCanvas.addCommand(exitCommand);
                    gameCanvas.addCommand(selectCommand);
                }
                cursor = 0;
                break;
            }
            case 7:
            case 8: {
                // Score menu: item 0 shows the personal best in a popup, and any other item opens
                // the leaderboard with the current reign score, or 0 when no superstar has been
                // chosen.
                if (cursor == 0) {
                    screenState = screenState == 7 ? (byte) 28 : (byte) 27;
                    this.dialog = new MessagePopup("PERSONAL BEST", "Your best score:*" + ScoreCanvas.bestScore + "*with name:*" + ScoreCanvas.bestName, false);
                    this.dialog.addCommand(backCommand);
                    this.dialog.scrollY = 73;
                    WrestlingCanvas.setScreen(this.dialog);
                } else {
                    if (WrestlingCanvas.leftIndex == -1) {
                        reignScore = 0;
                    }
                    this.leaderboardScreen.setScore(reignScore);
                    screenState = screenState == 7 ? (byte) 21 : (byte) 20;
                    WrestlingCanvas.setScreen(leaderboardScreen);
                }
                break;
            }
            case 6: {
                String title;
                String prompt = "Changing your ";
                // Builds the confirm popup. For example, cursor 0 gives the title CHANGE NAME, the
                // text "Changing your name*will reset*your scores." and screen 24. Any other
                // cursor gives the superstar version and screen 25.
                if (cursor == 0) {
                    screenState = 24;
                    title = "CHANGE NAME";
                    prompt = prompt + "name";
                } else {
                    screenState = 25;
                    title = "CHANGE SUPERSTAR";
                    prompt = prompt + "Superstar";
                }
                this.dialog = new MessagePopup(title, prompt += "*will reset*your scores.", false);
                this.dialog.addCommand(changeCommand);
                this.dialog.addCommand(cancelCommand);
                this.dialog.scrollY = 73;
                WrestlingCanvas.setScreen(this.dialog);
                break;
            }
            case 3: {
                // Item 0 starts titleState 4, where the player picks each opponent. Any other item
                // starts titleState 1, a run of random opponents.
                titleState = cursor == 0 ? (byte)4 : 1;
                screenState = 9;
                cursor = 0;
                // without a saved superstar the player picks one first
                if (WrestlingCanvas.leftIndex == -1) break;
            }
            case 9: {
                // On first entry the grid cursor becomes the player's superstar. A value restored
                // from a save is kept.
                if (WrestlingCanvas.leftIndex == -1) {
                    WrestlingCanvas.leftIndex = cursor;
                    if (titleState == 4) {
                        awaitingChoice = true;
                    }
                }
                // The opponent grid starts on slot 1 when the player is slot 0, and on slot 0
                // otherwise. In titleState 4 it then waits on screen 10. In any other state it
                // falls into case 10 with screenState still 9, which draws the opponent.
                cursor = WrestlingCanvas.leftIndex == 0 ? (byte) 1 : (byte) 0;
                if (titleState == 4) {
                    screenState = 10;
                    break;
                }
            }
            case 10: {
                if (screenState == 9) {
                    // The champion is the opponent in titleState 5, or in titleState 3 when the
                    // champion is someone other than the player. Any other case draws a random
                    // slot.
                    if ((champion != -1 && champion != WrestlingCanvas.leftIndex && titleState == 3 || titleState == 5)) {
                        WrestlingCanvas.rightIndex = champion;
                    } else {
                        do {
                            // randomPercent() / 25 turns the draw into a slot. For example, 57
                            // gives slot 2. The loop draws again while the slot is the champion's,
                            // the player's or either defeated opponent's.
                            WrestlingCanvas.rightIndex = (byte)(WWF.randomPercent() / 25);
                            if (WrestlingCanvas.rightIndex != 4) continue;
                            WrestlingCanvas.rightIndex = 3;
                        } while (WrestlingCanvas.rightIndex == champion || WrestlingCanvas.rightIndex == WrestlingCanvas.leftIndex || WrestlingCanvas.rightIndex == defeatedIds[0] || WrestlingCanvas.rightIndex == defeatedIds[1]);
                    }
                } else {
                    // Reached only from the opponent grid, screen 10, where the highlighted slot
                    // is the chosen opponent.
                    WrestlingCanvas.rightIndex = cursor;
                }
                awaitingChoice = false;
                cursor = 0;
                WrestlingCanvas.spriteCache.clear();
                // The player's sprites are loaded, a fresh record is saved before the match starts
                // (saveGame explains which champion it stores), then the opponent's sprites are
                // loaded. After that each fighter is reset into its corner with its superstar.
                WWF.player1.sprites.loadFile(player1, WrestlingCanvas.leftIndex);
                this.saveGame(true);
                WWF.player2.sprites.loadFile(player2, WrestlingCanvas.rightIndex);
                WWF.player1.reset(true, WrestlingCanvas.leftIndex);
                WWF.player2.reset(false, WrestlingCanvas.rightIndex);
                screenState = 12;
                // Resetting the time mark makes the first clock second count from the start of the
                // match, not from the last menu key.
                this.lastInputTime = System.currentTimeMillis();
                gameCanvas.removeCommand(backCommand);
                gameCanvas.removeCommand(selectCommand);
                gameCanvas.addCommand(pauseCommand);
                this.resetRound();
                break;
            }
            case 2: {
                // Options menu: 0 opens the settings screen 5, 1 the credits and 2 the about
                // popup, each popup scrolled to 36.
                if (cursor == 0) {
                    screenState = 5;
                    gameCanvas.removeCommand(selectCommand);
                } else if (cursor == 1) {
                    screenState = 18;
                    this.creditsScreen.scrollY = 36;
                    WrestlingCanvas.setScreen(this.creditsScreen);
                } else if (cursor == 2) {
                    screenState = 19;
                    this.aboutScreen.scrollY = 36;
                    WrestlingCanvas.setScreen(this.aboutScreen);
                }
                break;
            }
            case 1: {
                // Items 0 to 3 open screens that go back with Back, so Exit is swapped for Back.
                // Item 4 opens help, whose OK returns on its own via screen 13.
                if (cursor < 4) {
                    gameCanvas.removeCommand(exitCommand);
                    gameCanvas.addCommand(backCommand);
                }
                if (cursor == 0) {
                    screenState = 3;
                } else if (cursor == 1) {
                    screenState = 6;
                } else if (cursor == 2) {
                    screenState = 7;
                } else if (cursor == 3) {
                    screenState = 2;
                } else if (cursor == 4) {
                    screenState = 13;
                    this.helpScreen.scrollY = 73;
                    WrestlingCanvas.setScreen(this.helpScreen);
                }
                // Screen 3 opens with its second item highlighted, and every other screen opens
                // with its first.
                if (screenState == 3) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
            }
        }
        pendingAction = -1;
        WrestlingCanvas.needsRedraw = true;
    }

    /**
     * Each pass dispatches any pending command, idles while paused, runs the current screen's step
     * only while the game canvas is showing, and repaints and sleeps 50 ms when something changed.
     */
    public final void runGameLoop() {
        this.lastInputTime = System.currentTimeMillis();
        while (true) {
            if (pendingAction != -1) {
                this.handlePendingAction();
                // Key state is cleared after a command, so a key still held from before does not
                // also move the new screen's cursor.
                WWF.pendingKey = -1;
                WrestlingCanvas.keyAction = -1;
            }
            if (paused) {
                player1.grabTime = 0L;
                player2.grabTime = 0L;
                WWF.sleep(100L);
                continue;
            }
            if (display.getCurrent() == gameCanvas) {
                switch (screenState) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8: {
                        // maxIndex is the last item of this menu's row in mainMenuItems, except
                        // that screen 6 offers only two items. Key 8 advances the cursor and wraps
                        // to 0 after maxIndex. Key 2 steps back and wraps to maxIndex, so with
                        // maxIndex 3, key 2 on item 0 gives 3. On settings screen 5, key 4 or 6
                        // flips the highlighted option between 0 and 1.
                        int maxIndex = WrestlingCanvas.mainMenuItems[screenState - 1].length - 1;
                        if (screenState == 6) {
                            maxIndex = 1;
                        }
                        // a held key is only taken again after 800 ms
                        if (pendingKey == -1 && (System.currentTimeMillis() - this.lastInputTime <= 800L || WrestlingCanvas.keyAction == -1)) {
                            break;
                        }
                        if (pendingKey == -1) {
                            pendingKey = WrestlingCanvas.keyAction;
                        }
                        if (pendingKey == 8) {
                            if (cursor < maxIndex) {
                                ++cursor;
                            } else {
                                cursor = 0;
                            }
                        } else if (pendingKey == 2) {
                            if (cursor < 1) {
                                cursor = (byte)maxIndex;
                            } else {
                                --cursor;
                            }
                        } else if (screenState == 5 && (pendingKey == 6 || pendingKey == 4)) {
                            WrestlingCanvas.optionIndex[cursor] = WrestlingCanvas.optionIndex[cursor] == 0 ? (byte)1 : 0;
                        }
                        WrestlingCanvas.needsRedraw = true;
                        pendingKey = -1;
                        this.lastInputTime = System.currentTimeMillis();
                        break;
                    }
                    case 9:
                    case 11: {
                        // Key 2 and key 8 both jump between the rows of the grid. For example,
                        // with the champion in slot 3, key 8 on slot 1 leaves the cursor where it
                        // is, because 1 + 2 is 3.
                        if (pendingKey == -1 && (System.currentTimeMillis() - this.lastInputTime <= 800L || WrestlingCanvas.keyAction == -1)) {
                            break;
                        }
                        if (pendingKey == -1) {
                            pendingKey = WrestlingCanvas.keyAction;
                        }
                        // superstars sit in a 2x2 grid; the champion's slot is skipped
                        if (pendingKey != 4 && pendingKey != 6) {
                            if (pendingKey == 2 || pendingKey == 8) {
                                if (cursor < 2) {
                                    if (cursor + 2 != champion) {
                                        cursor += 2;
                                    }
                                } else if (cursor - 2 != champion) {
                                    cursor -= 2;
                                }
                            }
                        } else if (cursor % 2 == 0) {
                            if (cursor + 1 != champion) {
                                ++cursor;
                            }
                        } else if (cursor - 1 != champion) {
                            --cursor;
                        }
                        WrestlingCanvas.needsRedraw = true;
                        pendingKey = -1;
                        this.lastInputTime = System.currentTimeMillis();
                        break;
                    }
                    case 10: {
                        // Opponent grid: it moves like the superstar grid, but the blocked slot is
                        // the player's own leftIndex. For example, with the player in slot 0, key
                        // 4 on slot 1 stays put.
                        if (pendingKey == -1 && (System.currentTimeMillis() - this.lastInputTime <= 800L || WrestlingCanvas.keyAction == -1)) {
                            break;
                        }
                        if (pendingKey == -1) {
                            pendingKey = WrestlingCanvas.keyAction;
                        }
                        if (pendingKey != 4 && pendingKey != 6) {
                            if (pendingKey == 2 || pendingKey == 8) {
                                if (cursor < 2 && cursor + 2 != WrestlingCanvas.leftIndex) {
                                    cursor += 2;
                                } else if (cursor > 1 && cursor - 2 != WrestlingCanvas.leftIndex) {
                                    cursor -= 2;
                                }
                            }
                        } else if (cursor % 2 == 0 && cursor + 1 != WrestlingCanvas.leftIndex) {
                            ++cursor;
                        } else if (cursor % 2 != 0 && cursor - 1 != WrestlingCanvas.leftIndex) {
                            --cursor;
                        }
                        WrestlingCanvas.needsRedraw = true;
                        pendingKey = -1;
                        this.lastInputTime = System.currentTimeMillis();
                        break;
                    }
                    case 12: {
                        // Each fighter is updated against the other, player1 first.
                        Fighter.update(WWF.player1, WWF.player2);
                        Fighter.update(WWF.player2, WWF.player1);
                        for (int i = 0; i < 4; ++i) {
                            // A value of -1 in propStates[i][0] marks a resting prop.
                            if (WrestlingCanvas.propStates[i][0] == -1) continue;
                            WrestlingCanvas.updateProp(i);
                        }
                        // updateCountdown is called first, so the clock advances on every match
                        // tick. The banner and finishRound follow only when it reports time up or
                        // either fighter is in action 38; otherwise the tick ends here.
                        if (!this.updateCountdown() && WWF.player1.action != 38 && WWF.player2.action != 38) break;
                        // Round-end banner. A bannerY of -100 means not started: it jumps to 96,
                        // then slides up 3 per tick and is clamped at -40, e.g. 136 pixels in 46
                        // ticks. Then finishRound runs once and bannerY goes back to -100.
                        if (WrestlingCanvas.bannerY > -40) {
                            WrestlingCanvas.bannerY -= 3;
                            if (WrestlingCanvas.bannerY < -40) {
                                WrestlingCanvas.bannerY = -40;
                            }
                            WrestlingCanvas.needsRedraw = true;
                            break;
                        }
                        if (WrestlingCanvas.bannerY == -100) {
                            WrestlingCanvas.bannerY = 96;
                            break;
                        }
                        this.finishRound();
                        WrestlingCanvas.bannerY = -100;
                        break;
                    }
                    default:
                        break;
                }
                // Repaints only when a step asked for it. A repaint is skipped if the game was
                // paused or another screen took over during the step.
                if (WrestlingCanvas.needsRedraw) {
                    if (!paused && display.getCurrent() == gameCanvas) {
                        gameCanvas.repaintNow();
                        // shakeAmount drops by 4 on every second repaint, e.g. 12 reaches 0 after
                        // six repaints.
                        if (WrestlingCanvas.shakeAmount > 0) {
                            if (WrestlingCanvas.shakeUp) {
                                WrestlingCanvas.shakeAmount -= 4;
                            }
                            WrestlingCanvas.shakeUp = !WrestlingCanvas.shakeUp;
                        }
                    }
                    WWF.sleep(50L);
                }
            }
        }
    }

    /**
     * Advances the round clock by at most one step per second, using lastInputTime. Once countdown
     * is 0 it acts on every call. It returns true only when it finds the countdown at 0. Starting
     * from 180 with introStage at 3, time runs out after 180 seconds, but the clock holds while
     * either fighter is in action 40.
     */
    public final boolean updateCountdown() {
        boolean finished = false;
        if (countdown != -1) {
            if (System.currentTimeMillis() - this.lastInputTime >= 1000L || countdown == 0) {
                WrestlingCanvas.needsRedraw = true;
                // While introStage is below 3 the clock holds. A value of 1 or 2 counts up once
                // per step and 0 stays put, so the countdown only runs once introStage has reached
                // 3.
                if (introStage < 3) {
                    if (introStage != 0) {
                        ++introStage;
                    }
                } else if (countdown == 0) {
                    finished = true;
                    // time is up: the fighter who is not the champion loses
                    Fighter fighter = champion != player1.superstar ? player1 : player2;
                    // dirty is raised unless the fighter is already in action 21, 5, 40, 17
                    // or 26. Either way the fighter is put into action 40.
                    if (fighter.action != 21 && fighter.action != 5 && fighter.action != 40 && fighter.action != 17 && fighter.action != 26) {
                        fighter.dirty = true;
                    }
                    fighter.action = 40;
                } else if (player1.action != 40 && player2.action != 40) {
                    --countdown;
                }
                // blinkPhase flips once per step in the last ten seconds, for example from 10
                // down, or while the round-end banner is still sliding.
                if (countdown < 11 || WrestlingCanvas.bannerY > -40) {
                    blinkPhase = !blinkPhase;
                }
                this.lastInputTime = System.currentTimeMillis();
            }
        } else if (introStage < 3 && introStage > 0 && System.currentTimeMillis() - this.lastInputTime > 1000L) {
            ++introStage;
            this.lastInputTime = System.currentTimeMillis();
        }
        return finished;
    }

    public static int abs(int i) {
        return i < 0 ? -i : i;
    }

    /**
     * The form uses the same commandAction, so its OK arrives as pendingAction 5 and is handled as
     * screen 30.
     */
    public final void showNameEntry() {
        // Drawn at 128x72, centred, with lines 14 pixels apart from y 18. An
        // immutable copy made by Image.createImage goes into the form.
        Image image = Image.createImage(128, 72);
        Graphics graphics = image.getGraphics();
        MessagePopup.drawBackground(graphics);
        MessagePopup.drawHeader(graphics, "ENTER YOUR NAME");
        graphics.setFont(fontMedium);
        for (int i = 0; i < WrestlingCanvas.nameHints.length; ++i) {
            graphics.drawString(WrestlingCanvas.nameHints[i], 64, 18 + 14 * i, Graphics.HCENTER | Graphics.TOP);
        }
        Form form = new Form(null);
        form.setCommandListener(instance);
        form.append(new ImageItem(null, Image.createImage(image), ImageItem.LAYOUT_LEFT, null));
        // Prefilled with the current name, at most 10 characters.
        nameField = new TextField(null, ScoreCanvas.playerName, 10, TextField.ANY);
        form.append(nameField);
        screenState = 30;
        form.addCommand(okCommand);
        display.setCurrent(form);
    }

    /**
     * For example, a win with 42 seconds left gives 420. The bonus is paid only when player1 is in
     * action 38 with time left, in a title match or while defending the title.
     */
    public final void computeTimeBonus() {
        timeBonus = 0;
        if (player1.action == 38 && countdown > 0 && (titleState == 3 || titleState == 5 || player1.superstar == champion)) {
            timeBonus = countdown * 10;
        }
    }

    /**
     * Scores the finished round. Unless player1 is in action 40, which updateCountdown forces on
     * the non-champion when time runs out, the round counts as a player win. A win on the way to
     * the title shows no popup. It records the opponent and advances titleState, so at titleState
     * 1 beating slot 2 stores defeatedIds[0] = 2 and titleState becomes 2. The handler for screen
     * 16 then starts the next match.
     */
    public final void finishRound() {
        String body = "";
        String title = "WWE(TM) CHAMPION!";
        boolean showDialog = true;
        if (player1.action != 40) {
            if (player1.superstar != champion && titleState != 3 && titleState != 5) {
                showDialog = false;
                if (titleState != 1 && titleState != 2) {
                    if (player2.superstar == champion) {
                        ++titleState;
                    } else {
                        titleState = 0;
                    }
                } else {
                    defeatedIds[titleState - 1] = WrestlingCanvas.rightIndex;
                    ++titleState;
                }
            }
            // A win by the holder of the title counts as one more defence.
            if (player1.superstar == champion) {
                ++Fighter.titleDefenses;
            }
            if (titleState != 0 && showDialog) {
                // A popup win adds 10 plus timeBonus to the reign. For example, timeBonus 420
                // gives a round total of 430. A title-match win makes the player champion and
                // raises difficulty.
                body = body + "Victory Bonus: 10*";
                body = body + "Time Bonus: " + timeBonus + "*";
                body = body + "Total Score: " + (timeBonus + 10) + "*";
                body = body + "Title Defenses: " + Fighter.titleDefenses + "*";
                reignScore += timeBonus + 10;
                body = body + "Title Reign: " + reignScore;
                if (titleState != 1 && titleState != 2) {
                    if (titleState != 3 && titleState != 5) {
                        if (player1.superstar == champion) {
                            ++Fighter.difficulty;
                        }
                        titleState = 0;
                    } else {
                        ++Fighter.difficulty;
                        champion = (byte)player1.superstar;
                        titleState = 0;
                    }
                } else {
                    defeatedIds[titleState - 1] = WrestlingCanvas.rightIndex;
                    ++titleState;
                }
            }
            screenState = 16;
        } else {
            // A loss by a challenger passes the title to the opponent only at titleState 1 to 3,
            // and shows no popup. A loss by the champion ends the reign with a game-over popup,
            // and the opponent takes the title.
            if (player1.superstar != champion) {
                if (titleState == 1 || titleState == 2 || titleState == 3) {
                    champion = (byte)player2.superstar;
                }
                showDialog = false;
            } else {
                title = "Game over.";
                body = body + "Your title reign*ends with a final*score of: " + reignScore;
                champion = (byte)player2.superstar;
            }
            titleState = 0;
            screenState = 23;
        }
        // Every round reports the reign score and saves the current progress. Pause is removed, so
        // the finished match cannot be paused.
        this.leaderboardScreen.setScore(reignScore);
        this.saveGame(false);
        gameCanvas.removeCommand(pauseCommand);
        WrestlingCanvas.needsRedraw = true;
        if (showDialog) {
            this.dialog = new MessagePopup(title, body, false);
            this.dialog.addCommand(okCommand);
            this.dialog.scrollY = 73;
            WrestlingCanvas.setScreen(this.dialog);
        } else {
            // Without a popup, the OK handler runs directly, so screens 16 and 23 are handled at
            // once.
            this.handleOkAction();
        }
    }

    /**
     * Runs four load stages: the error form, the text popups, the leaderboard, then the fighters
     * and the /Test record. After each stage it raises loadProgress by 25 and repaints. It returns
     * false when /Test cannot be found. Otherwise it loads the save and opens the menu, or asks
     * for a name when no save exists.
     */
    public final boolean initialize() {
        for (int loadStage = 1; loadStage < 5; ++loadStage) {
            switch (loadStage) {
                case 1: {
                    errorForm = new Form("ERROR");
                    errorForm.append("Unable to connect. Please try later.");
                    errorForm.addCommand(okCommand);
                    errorForm.setCommandListener(this);
                    break;
                }
                case 2: {
                    // Popup texts are joined from application properties. The about text puts the
                    // MIDlet-Version property after a fixed heading.
                    this.creditsScreen = new MessagePopup("CREDITS", this.getAppProperty("CreditsText1") + this.getAppProperty("CreditsText2"), true);
                    this.creditsScreen.addCommand(okCommand);
                    this.aboutScreen = new MessagePopup("ABOUT", "WWE(TM) Hardcore*Version " + this.getAppProperty("MIDlet-Version") + this.getAppProperty("AboutText1") + this.getAppProperty("AboutText2") + this.getAppProperty("AboutText3"), true);
                    this.aboutScreen.addCommand(okCommand);
                    this.helpScreen = new MessagePopup("HELP", this.getAppProperty("HelpText1") + this.getAppProperty("HelpText2") + this.getAppProperty("HelpText3") + this.getAppProperty("HelpText4"), false);
                    this.helpScreen.addCommand(okCommand);
                    break;
                }
                case 3: {
                    this.leaderboardScreen = new ScoreCanvas();
                    this.leaderboardScreen.addCommand(backCommand);
                    this.leaderboardScreen.addCommand(syncCommand);
                    this.leaderboardScreen.setCommandListener(this);
                    break;
                }
                case 4: {
                    player1 = new Fighter();
                    player2 = new Fighter();
                    player1.sprites.downloadRecord("/Test");
                    if (!WWF.recordStoreExists("/Test")) {
                        screenState = 15;
                        display.setCurrent(errorForm);
                    }
                    // Returns as soon as /Test is missing, so loadProgress stays at 75 and run
                    // falls back to its command-only loop.
                    if (screenState != 15) break;
                    return false;
                }
            }
            loadProgress = loadStage * 25;
            gameCanvas.repaintNow();
        }
        if (WWF.recordStoreExists("WWE_Hard")) {
            this.loadGame();
            WrestlingCanvas.needsRedraw = true;
            gameCanvas.removeCommand(exitCommand);
            this.enterMenuState();
        } else {
            // Without a save, the name form comes first. Its OK then leads to the main menu
            // because nameEntryOnStart is set.
            this.showNameEntry();
            nameEntryOnStart = true;
            gameCanvas.addCommand(selectCommand);
        }
        return true;
    }

    /**
     * Clears the whole run, including the player's superstar. Callers that keep the superstar save
     * leftIndex and restore it. The champion and titleDefenses are left as they are.
     */
    public final void resetMatchState() {
        WrestlingCanvas.leftIndex = -1;
        WrestlingCanvas.rightIndex = -1;
        defeatedIds[0] = -1;
        defeatedIds[1] = -1;
        reignScore = 0;
        Fighter.difficulty = 0;
        titleState = 0;
        blinkPhase = false;
        introStage = 0;
    }

    /**
     * Sets up a new round. The clock gets 180 seconds when optionIndex[1] is 0 and is switched off
     * (-1) otherwise. All four props are set to rest with 25 in their third slot.
     */
    public final void resetRound() {
        blinkPhase = false;
        introStage = 0;
        if (WrestlingCanvas.optionIndex[1] == 0) {
            countdown = 180;
        } else {
            countdown = -1;
        }
        WrestlingCanvas.crowdVariant = 0;
        WrestlingCanvas.bannerY = -100;
        timeBonus = 0;
        for (int i = 0; i < 4; ++i) {
            WrestlingCanvas.propStates[i][0] = -1;
            WrestlingCanvas.propStates[i][1] = 0;
            WrestlingCanvas.propStates[i][2] = 25;
            WrestlingCanvas.propStates[i][3] = 0;
        }
    }

    /**
     * listRecordStores returns null when this MIDlet owns no stores. Any exception is treated as
     * not found.
     */
    public static boolean recordStoreExists(String storeName) {
        boolean found = false;
        try {
            if (RecordStore.listRecordStores() != null) {
                String[] storeNames = RecordStore.listRecordStores();
                for (int i = 0; i < storeNames.length; ++i) {
                    if (!storeNames[i].equals(storeName)) continue;
                    found = true;
                }
            }
        }
        catch (Exception exception) {
        }
        return found;
    }

    public final void loadGame() {
        try {
            // The 13-byte layout must match saveGame: leftIndex, titleState, defeatedIds[0],
            // defeatedIds[1], champion, reignScore as int, difficulty, titleDefenses, optionIndex[0],
            // optionIndex[1]. Failures are ignored, and fields read before one keep their new
            // values.
            RecordStore store = RecordStore.openRecordStore("WWE_Hard", true);
            // Reads record 1, the only record that saveGame writes. The restored reign score is
            // passed to the leaderboard.
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            WrestlingCanvas.leftIndex = dis.readByte();
            titleState = dis.readByte();
            defeatedIds[0] = dis.readByte();
            defeatedIds[1] = dis.readByte();
            champion = dis.readByte();
            reignScore = dis.readInt();
            Fighter.difficulty = dis.readByte();
            Fighter.titleDefenses = dis.readByte();
            WrestlingCanvas.optionIndex[0] = dis.readByte();
            WrestlingCanvas.optionIndex[1] = dis.readByte();
            this.leaderboardScreen.setScore(reignScore);
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    /**
     * true writes a fresh run (titleState 0, no defeated opponents, score and difficulty 0) but
     * keeps leftIndex, titleDefenses and options. false writes the current progress.
     */
    public final void saveGame(boolean resetDifficulty) {
        // Writes the fields in the order loadGame reads them. The first save adds the record,
        // which gets id 1 in an empty store, and later saves overwrite record 1. An exception
        // leaves the earlier record as it was.
        try {
            RecordStore store = RecordStore.openRecordStore("WWE_Hard", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(WrestlingCanvas.leftIndex);
            if (resetDifficulty) {
                dos.writeByte(0);
                dos.writeByte(-1);
                dos.writeByte(-1);
                // The champion byte of a fresh record is the current champion in titleState 4 when
                // the player is not champion, or when there is no opponent (resetMatchState
                // cleared it), otherwise the opponent.
                if (titleState == 4 && champion != WrestlingCanvas.leftIndex || WrestlingCanvas.rightIndex == -1) {
                    dos.writeByte(champion);
                } else {
                    dos.writeByte(WrestlingCanvas.rightIndex);
                }
                dos.writeInt(0);
                dos.writeByte(0);
            } else {
                dos.writeByte(titleState);
                dos.writeByte(defeatedIds[0]);
                dos.writeByte(defeatedIds[1]);
                dos.writeByte(champion);
                dos.writeInt(reignScore);
                dos.writeByte(Fighter.difficulty);
            }
            // These three bytes are written the same way in both modes, so titleDefenses and both
            // options survive a fresh record.
            dos.writeByte(Fighter.titleDefenses);
            dos.writeByte(WrestlingCanvas.optionIndex[0]);
            dos.writeByte(WrestlingCanvas.optionIndex[1]);
            byte[] data = baos.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }
}
