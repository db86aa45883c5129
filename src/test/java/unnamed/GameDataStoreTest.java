package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The high score a world keeps in the saved progress (RMS "simpsons_dat"), as unlockNextWorld and the ending set it. */
public class GameDataStoreTest {
    @Test
    public void onlyABetterScoreReplacesTheHighScore() {
        // With null resources the scores are still kept, since no data file is read.
        GameDataStore store = new GameDataStore(null);
        store.updateScore(2, 1500);
        store.updateScore(2, 900);
        assertEquals(1500, store.getScore(2));
    }
}
