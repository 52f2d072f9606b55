import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The help pages turn forward and back with wrap; back returns to the menu. */
public class HelpTest extends GameHarness {
    @Test
    public void pagesTurnBothWaysAndBackLeaves() {
        startToMainMenu();
        selectEntry(5);
        press(SOFT_LEFT);
        waitForState(14, 5000);
        assertEquals(0, StartupConfig.helpPage);
        press(RIGHT);
        assertEquals(1, StartupConfig.helpPage);
        press(LEFT);
        // From page 1 the first LEFT reaches page 0 and the second wraps to the last page.
        press(LEFT);
        assertEquals(StartupConfig.helpPageCount - 1, StartupConfig.helpPage);
        // On the last page fire turns forward and wraps to page 0.
        press(FIRE);
        assertEquals(0, StartupConfig.helpPage);
        press(SOFT_RIGHT);
        waitForMenu(1, 5000);
    }
}
