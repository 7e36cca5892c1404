/*
 * Tests how a finished round moves the title, champion, bonuses and score, as well as the clock,
 * the sprite bank cache, the save and score records, and the offline leaderboard insert, all by
 * calling WWF's and its screens' methods directly. The class setup starts the MIDlet without the
 * server and keeps WWF.instance. Before each test, superstar 0 is set to have just beaten
 * superstar 1 (actions 38 and 40), with no beaten opponents, zero scores and difficulty, and no
 * dialog. Tests then set the champion and titleState to pick which branch of finishRound or
 * updateCountdown runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The round's title and score rules, the clock, the sprite banks and the record layouts, called
 * directly. Without the server the MIDlet stops at its error form and its game loop never runs.
 */
public class GameRulesTest {
    static WWF game;

    @BeforeClass
    public static void start() throws Exception {
        Host.start(false);
        Host.await("the error form", () -> WWF.screenState == 15);
        // Read only after the error form is up, so the instance is set by then.
        game = WWF.instance;
    }

    @Before
    public void aRunWithSuperstarZeroAgainstOne() {
        WrestlingCanvas.leftIndex = 0;
        WrestlingCanvas.rightIndex = 1;
        WWF.player1.superstar = 0;
        WWF.player2.superstar = 1;
        // Action 38 for player1 and 40 for player2 is the winner and loser pair that ends the pin
        // test.
        WWF.player1.action = 38;
        WWF.player2.action = 40;
        WWF.defeatedIds[0] = -1;
        WWF.defeatedIds[1] = -1;
        WWF.reignScore = 0;
        WWF.timeBonus = 0;
        Fighter.difficulty = 0;
        Fighter.titleDefenses = 0;
        game.dialog = null;
    }

    @Test
    public void tournamentWinsRecordTheBeatenOpponentsAndTheTitleMatchMakesTheWinnerChampion() {
        // Superstar 3 holds the title, and titleState 1 is a tournament match.
        WWF.champion = 3;
        WWF.titleState = 1;
        game.finishRound();
        // The win moves titleState from 1 to 2, records the beaten superstar 1 in defeatedIds[0],
        // and opens no dialog.
        assertEquals(2, WWF.titleState);
        assertEquals(1, WWF.defeatedIds[0]);
        assertEquals(null, game.dialog);
        // The next opponent is drawn from the one slot that is neither the player's, the
        // champion's nor a beaten one.
        assertEquals(2, WrestlingCanvas.rightIndex);

        // In titleState 3, beating champion 3 crowns the player: victory bonus 10 plus time bonus
        // 50 makes 60, which becomes both the reign and the score.
        WWF.titleState = 3;
        WWF.player1.action = 38;
        WWF.player2.superstar = 3;
        WWF.timeBonus = 50;
        game.finishRound();
        assertTrue(game.dialog.title.endsWith(" CHAMPION!"));
        assertEquals(Arrays.asList("Victory Bonus: 10", "Time Bonus: 50", "Total Score: 60", "Title Defenses: 0",
                "Title Reign: 60"), Arrays.asList(game.dialog.lines));
        assertEquals(0, WWF.champion);
        assertEquals(0, WWF.titleState);
        // Difficulty goes up by one with the title, from 0 to 1.
        assertEquals(1, Fighter.difficulty);
        assertEquals(60, ScoreCanvas.score);
    }

    @Test
    public void aChampionsWinCountsAsADefenseAndBeatingTheChampionInAMainEventEarnsATitleMatch() {
        // The player as champion in titleState 4: one more defense, difficulty 0 to 1, the
        // 10-point victory bonus added to the reign, and titleState back to 0.
        WWF.champion = 0;
        WWF.titleState = 4;
        game.finishRound();
        assertEquals(1, Fighter.titleDefenses);
        assertEquals(1, Fighter.difficulty);
        assertEquals(10, WWF.reignScore);
        assertEquals(0, WWF.titleState);

        // Beating champion 1 in titleState 4 opens no dialog, sets titleState 5 and keeps
        // rightIndex on the champion for the title match.
        WWF.champion = 1;
        WWF.titleState = 4;
        game.dialog = null;
        game.finishRound();
        assertEquals(null, game.dialog);
        assertEquals(5, WWF.titleState);
        assertEquals(1, WrestlingCanvas.rightIndex);
    }

    @Test
    public void aChallengersLossPassesTheTitleOnlyInATournamentAndAChampionsLossEndsTheReign() {
        // The player loses (action 40). In titleState 4 the champion stays 3, while in titleState
        // 2 the title passes to the opponent, superstar 1.
        WWF.player1.action = 40;
        WWF.champion = 3;
        WWF.titleState = 4;
        game.finishRound();
        assertEquals(3, WWF.champion);
        WWF.player1.action = 40;
        WWF.titleState = 2;
        game.finishRound();
        assertEquals(1, WWF.champion);
        assertEquals(null, game.dialog);
        assertEquals(0, WrestlingCanvas.leftIndex);

        WWF.player1.action = 40;
        // The champion losing ends the run: a "Game over." dialog with the reign score of 70, the
        // title passed to superstar 1, and titleState back to 0.
        WWF.champion = 0;
        WWF.reignScore = 70;
        game.finishRound();
        assertEquals("Game over.", game.dialog.title);
        assertTrue(String.join(" ", game.dialog.lines).endsWith("score of: 70"));
        assertEquals(1, WWF.champion);
        assertEquals(0, WWF.titleState);
    }

    @Test
    public void theTimeBonusIsTenASecondLeftOnlyForATitleMatchOrAChampion() {
        // 45 seconds left gives no bonus for a tournament match against champion 3. A title match
        // (state 5), or the player as champion, gives 45 times 10 = 450. No clock (-1) gives 0.
        WWF.countdown = 45;
        WWF.champion = 3;
        WWF.titleState = 1;
        game.computeTimeBonus();
        assertEquals(0, WWF.timeBonus);
        WWF.titleState = 5;
        game.computeTimeBonus();
        assertEquals(450, WWF.timeBonus);
        WWF.titleState = 4;
        WWF.champion = 0;
        game.computeTimeBonus();
        assertEquals(450, WWF.timeBonus);
        WWF.countdown = -1;
        game.computeTimeBonus();
        assertEquals(0, WWF.timeBonus);
    }

    @Test
    public void theClockWaitsForWrestleThenTicksEachSecondAndAtZeroTheChallengerLoses() {
        // A new round sets the clock and puts all four props back at rest.
        for (int[] prop : WrestlingCanvas.propStates) {
            prop[0] = 2;
        }
        game.resetRound();
        assertEquals(180, WWF.countdown);
        for (int[] prop : WrestlingCanvas.propStates) {
            assertEquals(-1, prop[0]);
        }
        WWF.introStage = 1;
        WWF.champion = 1;
        WWF.player1.action = 0;
        WWF.player2.action = 0;
        WWF.player1.dirty = false;
        // Each call comes a second after lastInputTime: introStage goes 1 to 2 to 3, and the clock
        // ticks only once stage 3 is reached, so it reads 180, 180, 179.
        int[] blinks = {2, 3, 3};
        int[] seconds = {180, 180, 179};
        for (int i = 0; i < 3; i++) {
            game.lastInputTime = System.currentTimeMillis() - 1000;
            assertFalse(game.updateCountdown());
            assertEquals(blinks[i], WWF.introStage);
            assertEquals(seconds[i], WWF.countdown);
        }
        // It holds within the second, and while a fighter celebrates.
        game.lastInputTime = System.currentTimeMillis();
        game.updateCountdown();
        assertEquals(179, WWF.countdown);
        // With player2 at action 40 the clock holds even though a second has passed.
        WWF.player2.action = 40;
        game.lastInputTime = System.currentTimeMillis() - 1000;
        game.updateCountdown();
        assertEquals(179, WWF.countdown);
        // At zero the call returns true and the challenger loses. With champion 1 that is player1,
        // who takes action 40 and is marked dirty.
        WWF.countdown = 0;
        assertTrue(game.updateCountdown());
        assertEquals(40, WWF.player1.action);
        assertTrue(WWF.player1.dirty);
        // With the player as champion, player2 is the challenger: it goes from lying (21) to 40,
        // and its dirty flag stays false.
        WWF.champion = 0;
        WWF.player2.action = 21;
        WWF.player2.dirty = false;
        assertTrue(game.updateCountdown());
        assertEquals(40, WWF.player2.action);
        assertFalse(WWF.player2.dirty);
        // No clock: nothing ends the round.
        WWF.countdown = -1;
        assertFalse(game.updateCountdown());
    }

    @Test
    public void spriteBanksBuildImagesOfTheirFrameSizesAndKeepSixInTheCache() {
        SpriteCache bank = new SpriteCache();
        bank.loadTable();
        // Image 7 is built 118 by 11 and image 4 is 75 wide, from the table's frame sizes.
        assertEquals(118, bank.getImage((byte) 7).getWidth());
        assertEquals(11, bank.getImage((byte) 7).getHeight());
        assertEquals(75, bank.getImage((byte) 4).getWidth());
        // Keys 0 to 5 fill the six cache entries. Loading 13 then drops one of them, yet image 0
        // comes back as the same object, and 13 sits in entry 5.
        for (byte i = 0; i < 6; i++) {
            bank.getImage(i);
        }
        javax.microedition.lcdui.Image first = bank.getImage((byte) 0);
        assertEquals(32, bank.getImage((byte) 13).getWidth());
        assertSame(first, bank.getImage((byte) 0));
        assertEquals(13, bank.imageKeys[5]);

        // A superstar's file: frame to image, then the bank, then the tables in their order.
        Fighter fighter = new Fighter();
        fighter.sprites.loadFile(fighter, 0);
        // Superstar 0's file gives these walk frames, and frame 25 drawn from image 2 at offset
        // -15, an image 30 wide that lands in cache entry 1.
        assertArrayEquals(new byte[] {4, 11, 12, 13, 14}, fighter.walkFrames);
        assertEquals(12, fighter.finisherFrames[0]);
        assertEquals(2, fighter.frameImages[25]);
        assertEquals(-15, fighter.frameOffsets[25]);
        assertEquals(30, fighter.sprites.getImage(fighter.frameImages[25]).getWidth());
        assertEquals(1, fighter.sprites.imageKeys[1]);
        // Test's file is only served; without it nothing is read.
        Fighter missing = new Fighter();
        // Slot 2's file is not read here, so walkFrames stays five zeros.
        missing.sprites.loadFile(missing, 2);
        assertArrayEquals(new byte[5], missing.walkFrames);
    }

    @Test
    public void theSaveRecordKeepsTheRunOrAFreshOneAndTheScoreRecordKeepsTheTable() {
        WrestlingCanvas.leftIndex = 2;
        WWF.titleState = 3;
        WWF.defeatedIds[0] = 1;
        WWF.defeatedIds[1] = 0;
        WWF.champion = 1;
        WWF.reignScore = 1234;
        Fighter.difficulty = 2;
        Fighter.titleDefenses = 5;
        WrestlingCanvas.optionIndex[0] = 1;
        // Saves a run, clears every field it covers, then loads it back and expects each value
        // restored.
        game.saveGame(false);
        WrestlingCanvas.leftIndex = -1;
        WWF.titleState = 0;
        WWF.defeatedIds[0] = -1;
        WWF.champion = -1;
        WWF.reignScore = 0;
        Fighter.difficulty = 0;
        Fighter.titleDefenses = 0;
        WrestlingCanvas.optionIndex[0] = 0;
        game.loadGame();
        assertEquals(2, WrestlingCanvas.leftIndex);
        assertEquals(3, WWF.titleState);
        assertArrayEquals(new byte[] {1, 0}, WWF.defeatedIds);
        assertEquals(1, WWF.champion);
        assertEquals(1234, WWF.reignScore);
        assertEquals(2, Fighter.difficulty);
        assertEquals(5, Fighter.titleDefenses);
        assertEquals(1, WrestlingCanvas.optionIndex[0]);
        // A fresh record drops the run; its champion is the opponent, or the champion when there
        // is none.
        WrestlingCanvas.rightIndex = -1;
        game.saveGame(true);
        game.loadGame();
        assertEquals(0, WWF.titleState);
        assertArrayEquals(new byte[] {-1, -1}, WWF.defeatedIds);
        assertEquals(1, WWF.champion);
        assertEquals(0, WWF.reignScore);
        assertEquals(0, Fighter.difficulty);
        assertEquals(5, Fighter.titleDefenses);
        assertEquals(2, WrestlingCanvas.leftIndex);
        // With an opponent in slot 3, the fresh record makes it champion.
        WrestlingCanvas.rightIndex = 3;
        game.saveGame(true);
        game.loadGame();
        assertEquals(3, WWF.champion);
        WrestlingCanvas.optionIndex[0] = 0;

        ScoreCanvas table = game.leaderboardScreen;
        ScoreCanvas.names[4] = "Dee";
        ScoreCanvas.scores[4] = 77;
        ScoreCanvas.playerName = "Eve";
        ScoreCanvas.bestName = "Eve";
        ScoreCanvas.bestScore = 90;
        ScoreCanvas.score = 12;
        // The score record round-trips the table, the player's name, the best score and the last
        // score.
        table.saveScores();
        ScoreCanvas.names[4] = "Unknown";
        ScoreCanvas.scores[4] = 0;
        ScoreCanvas.playerName = "Player";
        ScoreCanvas.bestScore = 0;
        ScoreCanvas.score = 0;
        table.loadScores();
        assertEquals("Dee", ScoreCanvas.names[4]);
        assertEquals(77, ScoreCanvas.scores[4]);
        assertEquals("Eve", ScoreCanvas.playerName);
        assertEquals(90, ScoreCanvas.bestScore);
        assertEquals(12, ScoreCanvas.score);
    }

    @Test
    public void offlineTheScoreGoesBelowEqualScoresTheLastDropsOffAndLongNamesAreCut() {
        // The table is 50, 40, 30 and then zeros, named N0 to N19.
        int[] scores = {50, 40, 30};
        for (int i = 0; i < 20; i++) {
            ScoreCanvas.scores[i] = i < 3 ? scores[i] : 0;
            ScoreCanvas.names[i] = "N" + i;
        }
        ScoreCanvas.names[5] = "Abcdefghijkl";
        ScoreCanvas.playerName = "Cy";
        ScoreCanvas.score = 40;
        // No server listens in this class, so run falls back to the offline insert.
        ScoreCanvas.requestUrl = "http://localhost:" + Host.PORT + "/leaderboard";
        game.leaderboardScreen.run();
        // The 40 goes in below the 40 already there, at index 2. Later rows shift down one, so N18
        // ends last and N19 drops off, and the shifted 12-letter name is cut to 10.
        assertArrayEquals(new int[] {50, 40, 40, 30, 0}, Arrays.copyOf(ScoreCanvas.scores, 5));
        assertEquals(Arrays.asList("N0", "N1", "Cy", "N2", "N3"), Arrays.asList(ScoreCanvas.names).subList(0, 5));
        assertEquals("Abcdefghij", ScoreCanvas.names[6]);
        assertEquals("N18", ScoreCanvas.names[19]);
        assertFalse(ScoreCanvas.syncing);
    }
}
