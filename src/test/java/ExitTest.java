import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's exit entry asks for confirmation, then the MIDlet is destroyed (the host lives on). */
public class ExitTest extends GameHarness {
    @Test
    public void exitEntryDestroysTheMidletAfterConfirm() {
        startToMainMenu();
        selectEntry(7);
        press(SOFT_LEFT);
        // The first confirm only opens the dialog; the MIDlet context must still exist.
        assertNotNull("destroyed before the confirm", MIDletBridge.getMIDletContext(GloftKOFI.instance));
        press(SOFT_LEFT);
        // Destruction is not immediate, so it is polled; a null context means destroyed while the
        // host thread keeps running.
        waitFor("the MIDlet destroyed", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GloftKOFI.instance) == null;
            }
        }, 5000);
    }
}
