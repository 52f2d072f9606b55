import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** GameDataLoader: the resource container's chunk rules, and record 2 restoring what saveAll wrote. */
public class DataLoaderTest extends GameHarness {
    @Test
    public void chunksAreReadForwardOnlyAndEmptyOnesAreNull() throws Exception {
        // u8 N, N int32 LE offsets, then N-1 chunks: "abc", an empty one, "de".
        byte[] container = {4, 0, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 5, 0, 0, 0, 'a', 'b', 'c', 'd', 'e'};
        File dir = new File(DataLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(dir, "chunks.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(container);
        out.close();
        try {
            GameDataLoader.openResource("/chunks.bin");
            assertArrayEquals("de".getBytes(), GameDataLoader.readChunk(2)); // skips chunk 0
            assertNull(GameDataLoader.readChunk(0)); // behind the stream
            GameDataLoader.openResource("/chunks.bin");
            assertNull(GameDataLoader.readChunk(1));
            assertArrayEquals("abc".getBytes(), GameDataLoader.readChunk(0));
            assertArrayEquals("de".getBytes(), GameDataLoader.readChunk(2));
            assertNull(GameDataLoader.readChunk(3));
            GameDataLoader.closeStream();
        } finally {
            file.delete();
        }
    }

    @Test
    public void recordTwoRestoresWhatSaveAllWrote() {
        startToMainMenu();
        GameState.savedCounter = 123456;
        BattleState.timeLimitB = -5L;
        DialogBox.unlocked[2][1] = true;
        GameState.difficultyFlags[3] = 1;
        GameEngine.savedSetting = -7;
        GameDataLoader.saveAll();
        assertTrue(GameDataLoader.readRecord(2).length > 1);

        GameState.savedCounter = 0;
        BattleState.timeLimitB = 0;
        DialogBox.unlocked[2][1] = false;
        GameState.difficultyFlags[3] = 0;
        GameEngine.savedSetting = 0;
        GameDataLoader.loaded = false;
        GameDataLoader.loadLevelTables();
        assertEquals(123456, GameState.savedCounter);
        assertEquals(-5L, BattleState.timeLimitB);
        assertTrue(DialogBox.unlocked[2][1]);
        assertEquals(1, GameState.difficultyFlags[3]);
        assertEquals(-7, GameEngine.savedSetting);
    }
}
