import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The MIDlet boots through the logo, loading, sound prompt and title to the main menu; the host's pauseApp and a
 * hidden canvas freeze the game, startApp and showing the canvas resume it.
 */
public class StartTest extends GameHarness {
    @Test
    public void bootsToTheMenuAndHostPauseAndHideFreezeUntilResumed() throws Exception {
        startToMainMenu();
        assertEquals(4, GameEngine.screenState);
        assertEquals(1, MenuNav.currentScreen);
        assertEquals(3, currentEntry());
        GameEngine canvas = canvas();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GloftKOFI.instance);
        // Calls the MIDlet's pauseApp the way the emulator host does.
        host.pauseApp();
        assertFrozen(canvas);
        host.startApp();
        // Give the loop time to restart before pressing, so DOWN moving 3 to 43 proves the game
        // resumed.
        sleep(500);
        press(DOWN);
        assertEquals(43, currentEntry());

        Display display = Display.getDisplay(GloftKOFI.instance);
        // Showing an empty form hides the canvas without pausing the MIDlet.
        display.setCurrent(new Form(""));
        assertFrozen(canvas);
        display.setCurrent(canvas);
        sleep(500);
        press(DOWN);
        assertEquals(15, currentEntry());
    }

    /** No frame runs and a key press is dropped. */
    private static void assertFrozen(GameEngine canvas) {
        // Let a frame already running finish before taking the frame count.
        sleep(300);
        int frame = GameEngine.frameCounter;
        int entry = currentEntry();
        // The key is pressed and released while frozen; neither the frame count nor the cursor may
        // change.
        sleep(1000);
        canvas.keyPressed(DOWN);
        sleep(200);
        canvas.keyReleased(DOWN);
        sleep(300);
        assertEquals(frame, GameEngine.frameCounter);
        assertEquals(entry, currentEntry());
    }
}
