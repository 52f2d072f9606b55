import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import org.junit.Test;

/** Job 13: record 2 (progress) and record 1 (career) of store "a" outlive a restart until "reset all" clears them. */
public class SaveTest extends GameHarness {
    @Test
    public void progressIsKeptAcrossARestartUntilResetAll() {
        File home = newHome();
        // GameState.finishRace saves through saveAll, which writes the career (record 1) and the progress (record 2).
        String first = runGame(home, "menu", "set GameState.savedCounter 77", "call GameDataLoader.saveAll", "record 1");
        String career = valueOf(first, "record1");
        assertNotEquals("00", career);

        String second = runGame(home, "menu", "print GameState.savedCounter", "record 1",
                "entry 4", "key -6", "screen 5", "entry 39", "key -6", "key -6", "key -6", "record 2");
        assertEquals("77", valueOf(second, "GameState.savedCounter"));
        assertEquals(career, valueOf(second, "record1"));
        assertEquals("00", valueOf(second, "record2"));

        String third = runGame(home, "menu", "print GameState.savedCounter", "record 1");
        assertEquals("0", valueOf(third, "GameState.savedCounter"));
        assertEquals("00", valueOf(third, "record1"));
    }
}
