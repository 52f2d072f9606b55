import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The dialog screen (state 7) before a match: back returns to the main menu, confirm loads the match. */
public class DialogTest extends GameHarness {
    @Test
    public void dialogBeforeTheMatchGoesBackOrOn() {
        startToMainMenu();
        press(SOFT_LEFT); // quick fight
        waitForState(7, 10000);
        // dialogState is 1 while the dialog shows and 0 after back.
        assertEquals(1, DialogBox.dialogState);
        press(SOFT_RIGHT);
        waitForMenu(1, 5000);
        assertEquals(0, DialogBox.dialogState);
        assertEquals(3, currentEntry());

        press(SOFT_LEFT);
        waitForState(7, 10000);
        press(SOFT_LEFT);
        // Loading the match can take long, hence 30 s.
        waitForState(19, 30000);
    }
}
