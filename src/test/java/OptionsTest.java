import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options screen toggles sound and vibration, sets the difficulty and starts a new career on confirm;
 * "no" on a confirm dialog runs nothing. */
public class OptionsTest extends GameHarness {
    @Test
    public void optionsToggleAndNewCareerNeedsConfirm() {
        startToMainMenu();
        selectEntry(4);
        press(SOFT_LEFT);
        waitForMenu(5, 5000);
        assertEquals(46, currentEntry()); // the sound prompt was answered "no"
        // The entry ID follows the setting: 46 with sound off, 45 with it on.
        press(SOFT_LEFT);
        assertTrue(ByteCodec.soundEnabled);
        assertEquals(45, currentEntry());
        press(SOFT_LEFT);
        assertFalse(ByteCodec.soundEnabled);

        press(DOWN);
        assertEquals(48, currentEntry());
        // Vibration works the same way: 48 off, 47 on.
        press(SOFT_LEFT);
        assertTrue(ByteCodec.vibrationEnabled);
        assertEquals(47, currentEntry());

        press(DOWN);
        press(SOFT_LEFT);
        waitForMenu(4, 5000);
        assertEquals(22, currentEntry()); // the cursor starts on the current difficulty
        // Entry 22 is difficulty 1, so one step down and confirm sets difficulty 2.
        press(DOWN);
        press(SOFT_LEFT);
        waitForMenu(5, 5000);
        assertEquals(2, GameEngine.difficulty);

        GameDataLoader.saveRecord(1, new byte[] {1, 2, 3});
        selectEntry(40);
        // The first press only asks; record 1 is unchanged until the second press confirms.
        press(SOFT_LEFT);
        assertEquals(3, GameDataLoader.readRecord(1).length);
        press(SOFT_LEFT);
        // A new career leaves record 1 holding the single byte 0.
        assertArrayEquals(new byte[] {0}, GameDataLoader.readRecord(1));
        press(SOFT_LEFT);

        GameDataLoader.saveRecord(2, new byte[] {1, 2, 3});
        selectEntry(39);
        press(SOFT_LEFT);
        press(SOFT_RIGHT); // "no" on the reset-all question
        assertEquals(3, GameDataLoader.readRecord(2).length);
        // Refusing the reset leaves record 2 intact and stays on the options screen 5.
        assertEquals(5, MenuNav.currentScreen);
        press(SOFT_RIGHT);
        waitForMenu(1, 5000);
    }
}
