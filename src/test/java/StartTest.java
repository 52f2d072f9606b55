import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the MIDlet boots through the logo, loading, sound prompt and title to the main menu. */
public class StartTest extends GameHarness {
    @Test
    public void bootsToTheMainMenu() {
        startToMainMenu();
        assertEquals(4, GameEngine.screenState);
        assertEquals(1, MenuNav.currentScreen);
        assertEquals(3, currentEntry());
    }
}
