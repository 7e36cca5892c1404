/*
 * Plays one tournament: leaving the first match hands the title to that opponent, then three wins
 * against two drawn opponents and that champion crown the player, checked through the score popup
 * and the personal-best screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TournamentTest {
    @Test
    public void twoDrawnOpponentsThenTheChampionMakeThePlayerChampionWithTheScorePopup() throws Exception {
        Host.start(true);
        Host.toMainMenu("Ann");
        Host.newMatch(1);
        Host.awaitScreen(9);
        Host.pick(0);
        Host.awaitScreen(12);
        assertEquals(1, WWF.titleState);
        // Leaving a tournament match hands the title to that opponent.
        int champion = WrestlingCanvas.rightIndex;
        assertNotEquals(0, champion);
        Host.command("Pause");
        Host.awaitScreen(4);
        Host.digit(2);
        Host.command("Select");
        Host.awaitScreen(1);
        assertEquals(champion, WWF.champion);

        Host.newMatch(1);
        int first = Host.winMatch();
        assertEquals(2, WWF.titleState);
        int second = Host.winMatch();
        assertEquals(3, WWF.titleState);
        // Dropping one from the distinct count of the player's 0, the champion and both opponents
        // leaves 3 only when all four differ.
        assertEquals(3, Arrays.asList(0, champion, first, second).stream().distinct().count() - 1);
        assertEquals(champion, WrestlingCanvas.rightIndex);
        Host.winMatch();
        Host.awaitScreen(16);
        MessagePopup popup = (MessagePopup) Host.current();
        assertTrue(popup.title.endsWith(" CHAMPION!"));
        int timeBonus = WWF.timeBonus;
        assertTrue(timeBonus > 0);
        // Total and reign are both the victory bonus of 10 plus the time bonus; a time bonus of 25
        // would give 35.
        assertEquals(Arrays.asList("Victory Bonus: 10", "Time Bonus: " + timeBonus, "Total Score: " + (timeBonus + 10),
                "Title Defenses: 0", "Title Reign: " + (timeBonus + 10)), Arrays.asList(popup.lines));
        assertEquals(0, WWF.champion);
        assertEquals(1, Fighter.difficulty);
        Host.command("OK");
        Host.awaitScreen(1);

        // TITLE HOLDERS, PERSONAL BEST: the best score and the name that made it.
        Host.digit(8);
        Host.digit(8);
        Host.command("Select");
        Host.awaitScreen(7);
        Host.command("Select");
        Host.awaitScreen(28);
        assertEquals(Arrays.asList("Your best score:", "" + (timeBonus + 10), "with name:", "Ann"),
                Arrays.asList(((MessagePopup) Host.current()).lines));
        Host.command("Back");
        Host.awaitScreen(7);
    }
}
