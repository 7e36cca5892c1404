/*
 * Checks Fighter's combat, movement and computer-choice rules by calling its static methods on
 * fighters built by the fighter helper, outside the game loop. The class setup starts the MIDlet
 * without the server, waits for its error form, and fixes slots 0 and 3 as the left and right
 * fighters. Each test sets action, step and position fields by hand, calls one rule, then reads
 * energy, action and position back. Tests that write shared statics such as pendingKey,
 * screenState, the players or difficulty set them back at the end, so that later tests start from
 * the same state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fighter's rules, called directly. The MIDlet runs without the server, so it stops at its error
 * form and its game loop never moves a fighter.
 */
public class FighterRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start(false);
        // Screen state 15 is the error form, so no test runs until the MIDlet has stopped there.
        Host.await("the error form", () -> WWF.screenState == 15);
        // The fighter helper compares a slot with leftIndex to tell reset which side the fighter
        // is on, so slot 0 is the left fighter here.
        WrestlingCanvas.leftIndex = 0;
        WrestlingCanvas.rightIndex = 3;
        // Host's startFight waits for introStage to reach 3 before fighting, so the rules are
        // called as in a fight under way.
        WWF.introStage = 3;
    }

    /** A fighter of that slot with its frames loaded, standing at x on y 135. */
    static Fighter fighter(int slot, int x) {
        Fighter fighter = new Fighter();
        // Fills the sprite bank and frame tables from that slot's file; the tests take step limits
        // such as dashFrames[0] and chopFrames[0] from it.
        fighter.sprites.loadFile(fighter, slot);
        fighter.reset(slot == WrestlingCanvas.leftIndex, slot);
        fighter.posX = x;
        // A fighter left of 200 faces 0 and one from 200 up faces 1, so a pair at 190 and 200 face
        // each other.
        fighter.facing = x < 200 ? 0 : 1;
        // Never blocks unless it is blocking already.
        fighter.defenseChance = -1;
        return fighter;
    }

    @Test
    public void aStrikeHitsOnlyOnItsLastFrameAndTheReactionFollowsEnergyAndRopes() {
        // The two fighters stand 10 apart.
        Fighter self = fighter(0, 190);
        Fighter other = fighter(3, 200);
        self.action = 6;
        self.step = 0;
        // The loop never moves step itself, so strikeAttack has to advance it: the first
        // dashFrames[0] - 1 calls leave energy at 200, and the next call lands.
        for (int frame = 1; frame < self.dashFrames[0]; frame++) {
            Fighter.strikeAttack(self, other);
            assertEquals(200, other.energy);
        }
        Fighter.strikeAttack(self, other);
        // A landed strike takes 15 (200 to 185) and sets the opponent's action to 16.
        assertEquals(185, other.energy);
        assertEquals(16, other.action);
        // At an inner rope edge the opponent plays the rope reaction; weak, it is knocked back.
        int[][] cases = {{157, 200, 27}, {200, 65, 17}};
        for (int[] c : cases) {
            other.posX = c[0];
            other.energy = c[1];
            other.action = 0;
            self.posX = c[0] - 10;
            self.action = 6;
            // Putting step on the last dash frame makes a single call land.
            self.step = self.dashFrames[0] - 1;
            Fighter.strikeAttack(self, other);
            // The cases end at 185 and 50.
            assertEquals(c[1] - 15, other.energy);
            assertEquals(c[2], other.action);
        }
        // A blocking opponent takes nothing and is pushed 8 back.
        other.posX = 200;
        other.action = 14;
        self.posX = 190;
        self.action = 6;
        self.step = self.dashFrames[0] - 1;
        Fighter.strikeAttack(self, other);
        assertEquals(50, other.energy);
        assertEquals(208, other.posX);
    }

    @Test
    public void outOfReachNineChopsAndSevenJumpsBack() {
        // The two fighters stand 40 apart.
        Fighter player = fighter(0, 190);
        Fighter computer = fighter(3, 230);
        // Each pair is a key character and the action think should start: '9' gives 8, '7' gives
        // 7.
        int[][] keys = {{'9', 8}, {'7', 7}};
        for (int[] key : keys) {
            player.action = 0;
            WWF.pendingKey = -1;
            WWF.gameCanvas.keyPressed(key[0]);
            Fighter.think(player, computer);
            // The key is released only after think, so it is held for exactly that one call.
            WWF.gameCanvas.keyReleased(key[0]);
            assertEquals(key[1], player.action);
        }
        // Clears pendingKey so no key is left over for later tests.
        WWF.pendingKey = -1;
    }

    @Test
    public void aRepaintWithNothingMovedKeepsTheShakenCameraWhereItWas() {
        // The real players are kept here and put back at the end. The two helper fighters are
        // drawn in between.
        Fighter player1 = WWF.player1;
        Fighter player2 = WWF.player2;
        WWF.player1 = fighter(0, 190);
        WWF.player2 = fighter(3, 230);
        // The match on screen, where the error form stands here.
        WWF.screenState = 12;
        WWF.paused = false;
        // An off-screen 128 by 96 image gives paint a Graphics to draw on.
        Graphics screen = Image.createImage(128, 96).getGraphics();
        // A slam shakes the screen by 8.
        WrestlingCanvas.shakeAmount = 8;
        WrestlingCanvas.shakeUp = true;
        // The first paint applies the 8-pixel upward shake and settles cameraY. The second paint,
        // with nothing moved, must leave cameraY where the first one put it.
        WrestlingCanvas.needsRedraw = true;
        WWF.gameCanvas.paint(screen);
        int y = WWF.gameCanvas.cameraY;
        WWF.gameCanvas.paint(screen);
        assertEquals(y, WWF.gameCanvas.cameraY);
        // Puts the shake, the error form, the pause and the players back for later tests.
        WrestlingCanvas.shakeAmount = 0;
        WWF.screenState = 15;
        WWF.paused = true;
        WWF.player1 = player1;
        WWF.player2 = player2;
    }

    @Test
    public void aHookReachesTwentyFiveWithinOneSectionAndAChargeIntoTheRopesKnocksTheChargerBack() {
        // 22 apart, within 25, yet the hook on its last chop frame leaves energy at 200. The test
        // name puts that down to the pair not sharing a section.
        Fighter self = fighter(0, 134);
        Fighter other = fighter(3, 156);
        self.action = 8;
        self.step = self.chopFrames[0] - 1;
        Fighter.hookAttack(self, other);
        assertEquals(200, other.energy);
        // 24 apart, the hook lands: 200 to 180, and the opponent takes action 15.
        self.posX = 160;
        other.posX = 184;
        self.action = 8;
        self.step = self.chopFrames[0] - 1;
        Fighter.hookAttack(self, other);
        assertEquals(180, other.energy);
        assertEquals(15, other.action);

        self.posX = 130;
        self.facing = 0;
        // A charge (action 5) from 130, facing 0, after one clinch call ends at 131 with action
        // 17, the reaction the weak opponent got in the strike test. dashStep is back at 0.
        self.action = 5;
        self.step = 0;
        self.dashStep = 0;
        Fighter.clinch(self, other);
        assertEquals(131, self.posX);
        assertEquals(17, self.action);
        assertEquals(0, self.dashStep);
    }

    @Test
    public void theRopesStopThePlayerUntilFiveCrossesThemWhileTheComputerCrossesByWalking() {
        Fighter player = fighter(0, 158);
        Fighter computer = fighter(3, 240);
        // Walking left from 158 stops at 156, the inner rope, with the player still at action 0.
        Fighter.moveWithInput(4, player, computer);
        assertEquals(156, player.posX);
        assertEquals(0, player.action);
        // 5 at the inner rope: over the ropes to the left section's edge.
        WWF.pendingKey = -1;
        // Key action 5, with pendingKey cleared, makes think start the crossing (action 19).
        WrestlingCanvas.keyAction = 5;
        Fighter.think(player, computer);
        assertEquals(19, player.action);
        // Steps until the crossing ends; the player lands at 134.
        while (player.action == 19) {
            Fighter.advanceStep(player, computer);
        }
        assertEquals(134, player.posX);

        computer.posX = 158;
        computer.facing = 1;
        // The computer, walking left from the same spot, starts crossing at once and has already
        // moved 14, from 158 to 144.
        Fighter.moveWithInput(4, computer, player);
        assertEquals(19, computer.action);
        assertEquals(144, computer.posX);
        while (computer.action == 19) {
            Fighter.advanceStep(computer, player);
        }
        // Two fighters never share a spot: the one standing there is pushed aside.
        assertEquals(134, computer.posX);
        // The computer lands on 134, so the player standing there is pushed 10 aside, from 134 to
        // 124.
        assertEquals(124, player.posX);
    }

    @Test
    public void aPinHeldThreeSecondsOnALyingOpponentWinsAndEndsIfItGetsUp() {
        Fighter self = fighter(0, 190);
        Fighter other = fighter(3, 200);
        // The opponent lies (action 21) while this fighter holds a pin (action 25) from the end of
        // its approach frames.
        other.action = 21;
        self.action = 25;
        self.step = self.approachFrames[0];
        // 2900 ms into the pin it still holds. At 3000 ms the pinner takes 38 and the pinned one
        // 40, the same pair the round tests treat as winner and loser.
        self.grabTime = System.currentTimeMillis() - 2900;
        Fighter.closeIn(self, other);
        assertEquals(25, self.action);
        self.grabTime = System.currentTimeMillis() - 3000;
        Fighter.closeIn(self, other);
        assertEquals(38, self.action);
        assertEquals(40, other.action);

        self.action = 25;
        self.grabTime = System.currentTimeMillis();
        // The opponent getting up (action 18) ends the pin: the pinner also takes 18, grabTime
        // goes back to 0, and the pinner stands 10 left of the opponent.
        other.action = 18;
        Fighter.closeIn(self, other);
        assertEquals(18, self.action);
        assertEquals(0, self.grabTime);
        assertEquals(other.posX - 10, self.posX);
    }

    @Test
    public void theComputerPicksItsMoveByEdgeControllerAndDistanceAndPinsAWeakLyingOpponent() {
        Fighter self = fighter(3, 170);
        Fighter other = fighter(0, 158);
        // An opponent near an inner rope is snapped onto it, and this fighter 10 from it.
        assertEquals(1, self.resolveEdges(self, other));
        assertEquals(156, other.posX);
        assertEquals(166, self.posX);
        assertEquals(1, self.facing);
        // Expected action for superstars 0 to 3 in three placements: opponent at 158 and self at
        // 170, opponent at 190 and self at 240, then 190 and 200.
        int[] onOpponentsEdge = {34, 32, 32, 30};
        int[] onOwnEdge = {12, 10, 10, 36};
        int[] near = {6, 11, 11, 10};
        for (int superstar = 0; superstar < 4; superstar++) {
            self.superstar = superstar;
            // pendingKey is cleared before each superstar so no key is left over from an earlier
            // one.
            WWF.pendingKey = -1;
            other.posX = 158;
            self.posX = 170;
            Fighter.chooseAttack(self, other);
            assertEquals(onOpponentsEdge[superstar], self.action);
            other.posX = 190;
            self.posX = 240;
            Fighter.chooseAttack(self, other);
            assertEquals(onOwnEdge[superstar], self.action);
            other.posX = 190;
            self.posX = 200;
            Fighter.chooseAttack(self, other);
            assertEquals(near[superstar], self.action);
        }
        // The loop ends with superstar 3; 20 apart, chooseAttack gives 5 and chooseHeadRange gives
        // 8.
        other.posX = 180;
        self.posX = 200;
        Fighter.chooseAttack(self, other);
        assertEquals(5, self.action);
        Fighter.chooseHeadRange(self, other);
        assertEquals(8, self.action);

        self.action = 0;
        // At aggression 100, a lying opponent with only 10 energy makes chooseAction start a pin
        // (25) and stamp grabTime.
        self.aggression = 100;
        other.action = 21;
        other.energy = 10;
        Fighter.chooseAction(self, other);
        assertEquals(25, self.action);
        assertTrue(self.grabTime > 0);
    }

    @Test
    public void theOpponentRegainsEnergyEveryEightHundredMillisecondsAndHarderLevelsRaiseItsAggression() {
        Fighter player = fighter(0, 150);
        Fighter computer = fighter(3, 250);
        computer.energy = 100;
        computer.aggression = -1;
        computer.cautionChance = -1;
        // 700 ms after regenTime brings no energy, 900 ms brings one point: 100 becomes 101.
        computer.regenTime = System.currentTimeMillis() - 700;
        Fighter.update(computer, player);
        assertEquals(100, computer.energy);
        computer.regenTime = System.currentTimeMillis() - 900;
        Fighter.update(computer, player);
        assertEquals(101, computer.energy);

        // difficulty, titleState and the option for Outrageous against the aggression that results
        int[][] levels = {{0, 0, 0, 5}, {4, 0, 0, 45}, {5, 0, 0, 55}, {9, 0, 0, 75}, {10, 0, 0, 80}, {29, 0, 0, 99},
            {30, 0, 0, 99}, {5, 1, 0, 45}, {5, 3, 0, 60}, {0, 0, 1, 15}, {30, 0, 1, 99}};
        for (int[] level : levels) {
            Fighter.difficulty = level[0];
            WWF.titleState = (byte) level[1];
            WrestlingCanvas.optionIndex[0] = (byte) level[2];
            computer.reset(false, 3);
            assertEquals(level[3], computer.aggression);
            // defenseChance is three quarters of aggression with integer division, so 55 gives 165
            // / 4 = 41.
            assertEquals(level[3] * 3 / 4, computer.defenseChance);
        }
        // Sets the globals back to zero for the other tests.
        Fighter.difficulty = 0;
        WWF.titleState = 0;
        WrestlingCanvas.optionIndex[0] = 0;
    }
}
