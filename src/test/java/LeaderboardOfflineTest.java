import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class LeaderboardOfflineTest {
    @Test
    public void withTheServerDownSyncInsertsTheScoreLocallyBelowEqualScores() throws Exception {
        // The server serves the superstar file, then stops.
        Host.start(true);
        Host.toMainMenu("Bo");
        Host.server.stop(0);
        // 0 ties with the twenty entries already there, so it finds no room below them.
        LeaderboardTest.sync();
        assertFalse(Arrays.asList(ScoreCanvas.names).contains("Bo"));
        LeaderboardTest.back();
        Host.noClock();
        Host.winTitle(0);
        Host.command("OK");
        Host.awaitScreen(1);
        LeaderboardTest.sync();
        assertEquals(21, WWF.screenState);
        assertEquals("Bo", ScoreCanvas.names[0]);
        assertEquals(10, ScoreCanvas.scores[0]);
        assertEquals("Unknown", ScoreCanvas.names[19]);
        // Synced again, the same score is not listed twice.
        LeaderboardTest.back();
        LeaderboardTest.sync();
        assertEquals("Unknown", ScoreCanvas.names[1]);
        LeaderboardTest.back();
    }
}
