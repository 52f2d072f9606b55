import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The key state machine of GameEngine.paint as the menu reads it: a tap inside one tick counts once, a held key
 * latches and repeats until released, and soft keys are released by the loop itself.
 */
public class KeysTest extends GameHarness {
    @Test
    public void tapsHoldsAndSoftKeysFollowTheKeyRules() {
        startToMainMenu();
        final GameEngine canvas = canvas();
        // Press and release inside one tick still move the cursor exactly one entry, and the 600
        // ms wait shows nothing repeats.
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        sleep(600);
        assertEquals(43, currentEntry());

        canvas.keyPressed(DOWN);
        // After 150 ms held, the cursor has moved once only (43 to 15); repeating starts later.
        sleep(150);
        assertEquals(15, currentEntry());
        waitFor("the held key repeating", new Condition() {
            public boolean holds() {
                return currentEntry() != 15;
            }
        }, 2000);
        canvas.keyReleased(DOWN);
        // Wait out the last tick before sampling, then check that the cursor no longer moves.
        sleep(300);
        int stopped = currentEntry();
        sleep(500);
        assertEquals(stopped, currentEntry());

        selectEntry(4);
        press(SOFT_LEFT);
        waitForMenu(5, 5000);
        canvas.keyPressed(SOFT_LEFT); // the host never sends the release
        sleep(500);
        // This second press counts even with no release between, since the loop releases soft keys
        // itself.
        canvas.keyPressed(SOFT_LEFT);
        sleep(500);
        assertFalse(ByteCodec.soundEnabled); // toggled on, then off again
        assertEquals(46, currentEntry());
    }
}
