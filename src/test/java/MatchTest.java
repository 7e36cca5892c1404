import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main events; each test starts and ends on the main menu. */
public class MatchTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start(true);
        Host.toMainMenu("Ann");
    }

    /** NEW MATCH, MAIN EVENT: the player's superstar (once), then an opponent. */
    static void mainEvent() {
        Host.newMatch(0);
        if (WrestlingCanvas.leftIndex == -1) {
            Host.awaitScreen(9);
            Host.pick(1);
        }
        Host.awaitScreen(10);
    }

    /** Pause, EXIT: back to the main menu. */
    static void quit() {
        Host.command("Pause");
        Host.awaitScreen(4);
        Host.digit(2);
        Host.command("Select");
        Host.awaitScreen(1);
    }

    @Test
    public void mainEventPicksTheSuperstarThenAnOpponentAndStartsWithTheIntro() {
        mainEvent();
        assertEquals(1, WrestlingCanvas.leftIndex);
        assertEquals(4, WWF.titleState);
        // The own superstar is skipped on the grid.
        assertEquals(0, WWF.cursor);
        Host.digit(6);
        assertEquals(0, WWF.cursor);
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(12);
        assertEquals(2, WrestlingCanvas.rightIndex);
        assertEquals(2, WWF.player2.superstar);
        assertTrue(Host.shows("Pause"));
        Host.pause(1500);
        assertEquals(0, WWF.introStage);
        Host.digit(5);
        assertEquals(1, WWF.introStage);
        Host.await("Wrestle!", () -> WWF.introStage == 2);
        Host.await("the fight", () -> WWF.introStage == 3);
        quit();
    }

    @Test
    public void theSuperstarWalksCrossesTheRopesSwingsAPropAndPinsTheOpponent() throws Exception {
        mainEvent();
        Host.command("Select");
        Host.startFight();
        Fighter p = WWF.player1;
        Fighter o = WWF.player2;
        // Out of the opponent's reach to the left; 5 blocks while it is held.
        Host.hold('4', 400);
        Host.display().keyPressed('5');
        Host.await("a block", () -> p.action == 14);
        Host.display().keyReleased('5');
        Host.await("the block's end", () -> p.action == 0);
        // The player stops at the inner rope; 5 there crosses it into the left section.
        Host.await("the rope", () -> {
            if (p.posX > 156) {
                Host.hold('4', 300);
            }
            return p.posX <= 156 && p.action == 0;
        });
        assertEquals(156, p.posX);
        Host.digit(5);
        Host.await("the crossing", () -> p.action == 0 && p.posX == 134);
        // Prop 1 lies at x 70..91, y 120..128: 1 picks it up, any key swings it.
        Host.await("the prop", () -> {
            if (p.posY > 124) {
                Host.hold('2', 150);
            } else if (p.posX > 85) {
                Host.hold('4', 300);
            }
            return p.posY <= 124 && p.posX <= 85 && p.action == 0;
        });
        Host.digit(1);
        Host.await("the pick-up", () -> p.action == 13 && p.targetSlot == 1 && WrestlingCanvas.propStates[1][0] == 0);
        Host.digit(6);
        Host.await("the swing", () -> p.action == 0 && p.targetSlot == -1);
        assertTrue(WrestlingCanvas.propStates[1][0] > 0);
        // Back to the opponent: hits, stomps and the pin.
        Host.fightToTheEnd();
        assertEquals(38, p.action);
        assertEquals(40, o.action);
        assertTrue(o.energy < 200);
        Host.await("the banner", () -> WrestlingCanvas.bannerY > -100 && WrestlingCanvas.bannerY < 96);
        // A main event with no champion ends with no popup, and the progress is saved.
        Host.awaitScreen(1);
        WrestlingCanvas.leftIndex = -1;
        WWF.instance.loadGame();
        assertEquals(1, WrestlingCanvas.leftIndex);
    }

    @Test
    public void theClockCountsDownOnceTheFightStartsAndTheChallengerLosesAtZero() {
        mainEvent();
        Host.command("Select");
        Host.awaitScreen(12);
        Host.pause(1500);
        assertEquals(180, WWF.countdown);
        Host.startFight();
        Host.await("the clock", () -> WWF.countdown < 180);
        // Three minutes pass.
        WWF.countdown = 2;
        Host.await("the end of time", () -> WWF.countdown == 0 && WWF.player1.action == 40);
        assertNotEquals(WWF.champion, WWF.player1.superstar);
        Host.await("the out-of-time banner", () -> WrestlingCanvas.bannerY < 96 && WrestlingCanvas.bannerY > -100);
        Host.awaitScreen(1);
        assertEquals(0, WWF.titleState);
    }

    @Test
    public void pauseStopsTheMatchUntilContinueAndExitLeavesItForTheMainMenu() {
        byte champion = WWF.champion;
        mainEvent();
        Host.command("Select");
        Host.startFight();
        Host.command("Pause");
        Host.awaitScreen(4);
        assertTrue(Host.shows("Select") && Host.shows("Back") && !Host.shows("Pause"));
        int x = WWF.player1.posX;
        int clock = WWF.countdown;
        int opponent = WrestlingCanvas.rightIndex;
        // TITLE HOLDERS, PERSONAL BEST and back; HELP and OK.
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(8);
        Host.command("Select");
        Host.awaitScreen(27);
        Host.command("Back");
        Host.awaitScreen(8);
        Host.command("Back");
        Host.awaitScreen(4);
        Host.digit(8);
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(14);
        assertSame(WWF.instance.helpScreen, Host.current());
        assertEquals(73, WWF.instance.helpScreen.scrollY);
        Host.command("OK");
        Host.awaitScreen(4);
        // The match stood still meanwhile, and CONTINUE goes on with it.
        assertEquals(x, WWF.player1.posX);
        assertEquals(clock, WWF.countdown);
        assertEquals(0, WWF.cursor);
        Host.command("Select");
        Host.awaitScreen(12);
        assertEquals(opponent, WrestlingCanvas.rightIndex);
        assertEquals(3, WWF.introStage);
        Host.await("the clock", () -> WWF.countdown < clock);
        // The phone hiding the game and showing it again pauses it too.
        WWF.gameCanvas.hideNotify();
        WWF.gameCanvas.showNotify();
        Host.awaitScreen(4);
        // Leaving a main event keeps the title where it was.
        Host.digit(2);
        Host.command("Select");
        Host.awaitScreen(1);
        assertEquals(champion, WWF.champion);
        assertEquals(0, WWF.titleState);
    }
}
