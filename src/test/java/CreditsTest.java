/*
 * Opens the credits (state 18) from main menu entry 6 and reads MenuNav's private listScroll and
 * scrollSpeed fields while the list moves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The credits scroll, faster while down is held; back returns to the main menu on the credits entry. */
public class CreditsTest extends GameHarness {
    @Test
    public void creditsScrollFasterWithDownAndGoBack() {
        startToMainMenu();
        selectEntry(6);
        press(SOFT_LEFT);
        waitForState(18, 5000);
        // Wait until listScroll has dropped below 120, so scrolling is under way before the speed
        // is read.
        waitFor("the list scrolling up", new Condition() {
            public boolean holds() {
                return intField(MenuNav.class, "listScroll") < 120;
            }
        }, 3000);
        assertEquals(-5, intField(MenuNav.class, "scrollSpeed"));
        GameEngine canvas = canvas();
        // keyPressed and keyReleased are sent apart, so down stays held while the speed is polled.
        canvas.keyPressed(DOWN);
        waitFor("the fast scroll", new Condition() {
            public boolean holds() {
                return intField(MenuNav.class, "scrollSpeed") == -10;
            }
        }, 3000);
        canvas.keyReleased(DOWN);
        waitFor("the normal scroll", new Condition() {
            public boolean holds() {
                return intField(MenuNav.class, "scrollSpeed") == -5;
            }
        }, 3000);
        press(SOFT_RIGHT);
        waitForMenu(1, 5000);
        // Back leaves the cursor on entry 6, the entry that opened the credits.
        assertEquals(6, currentEntry());
    }
}
