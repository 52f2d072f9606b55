/*
 * Checks the main menu cursor order from the first entry, 3, wrapping back to 7 on UP, then holds
 * fire on entry 6 and checks the charge animation runs in screen state 4 before state 18 opens.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu cursor wraps and skips the gap; fire runs the entry only after the charge animation. */
public class MenuTest extends GameHarness {
    @Test
    public void cursorWrapsAndFireRunsTheEntryAfterTheCharge() {
        startToMainMenu();
        press(UP);
        assertEquals(7, currentEntry());
        press(DOWN);
        assertEquals(3, currentEntry());
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // Each DOWN from 3 passes 43 and 15, so three presses land on 4.
        assertEquals(4, currentEntry());
        press(UP);
        assertEquals(15, currentEntry());

        selectEntry(6);
        final GameEngine canvas = canvas();
        canvas.keyPressed(FIRE);
        waitFor("the charge animation", new Condition() {
            public boolean holds() {
                return MenuNav.selectAnimating;
            }
        }, 2000);
        // While the charge animates, the menu screen stays up.
        assertEquals(4, GameEngine.screenState);
        canvas.keyReleased(FIRE);
        waitForState(18, 5000);
    }
}
