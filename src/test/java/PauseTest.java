import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 1: the host's pauseApp and a hidden canvas freeze the game; startApp and showing the canvas resume it. */
public class PauseTest extends GameHarness {
    @Test
    public void hostPauseAndHideFreezeUntilResumed() throws Exception {
        startToMainMenu();
        GameEngine canvas = canvas();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GloftKOFI.instance);
        host.pauseApp();
        assertFrozen(canvas);
        host.startApp();
        sleep(500);
        press(DOWN);
        assertEquals(43, currentEntry());

        Display display = Display.getDisplay(GloftKOFI.instance);
        display.setCurrent(new Form(""));
        assertFrozen(canvas);
        display.setCurrent(canvas);
        sleep(500);
        press(DOWN);
        assertEquals(15, currentEntry());
    }

    /** No frame runs and a key press is dropped. */
    private static void assertFrozen(GameEngine canvas) {
        sleep(300);
        int frame = GameEngine.frameCounter;
        int entry = currentEntry();
        sleep(1000);
        canvas.keyPressed(DOWN);
        sleep(200);
        canvas.keyReleased(DOWN);
        sleep(300);
        assertEquals(frame, GameEngine.frameCounter);
        assertEquals(entry, currentEntry());
    }
}
