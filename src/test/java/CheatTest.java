/*
 * Goes from the main menu through the cheat key sequence into menu 7, then checks the cheat flags,
 * which are static fields on GameEngine, after each soft-left press, and checks that soft-right
 * closes the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** '*','1','3','7','9' opens the cheat menu; each entry toggles its flag, two of them exclude each other. */
public class CheatTest extends GameHarness {
    @Test
    public void keySequenceOpensCheatsThatToggle() {
        startToMainMenu();
        for (int key : new int[] {STAR, '1', '3', '7', '9'}) {
            press(key);
        }
        waitForMenu(7, 5000);
        assertEquals(59, currentEntry());
        press(SOFT_LEFT);
        assertTrue(GameEngine.godMode);
        // Once god mode is on, the current entry reads 58 instead of the 59 the menu opened on.
        assertEquals(58, currentEntry());
        press(SOFT_LEFT);
        assertFalse(GameEngine.godMode);

        press(DOWN);
        press(SOFT_LEFT);
        assertTrue(GameEngine.instantWin);
        press(DOWN);
        press(SOFT_LEFT);
        assertTrue(GameEngine.instantLose);
        // Switching instant lose on turns instant win off.
        assertFalse(GameEngine.instantWin);
        press(SOFT_RIGHT);
        waitForMenu(1, 5000);
    }
}
