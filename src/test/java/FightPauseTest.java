import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-fight pause menu: resume, the host hiding the canvas, and quitting to the main menu after the confirm dialog. */
public class FightPauseTest extends FightHarness {
    @Test
    public void pauseResumesAndQuitsTheFight() {
        startQuickFight();

        press(SOFT_RIGHT);
        waitForMenu(3, 3000);
        // Read after the pause menu shows, so the clock is already stopped.
        long clock = BattleState.roundTimeLeft;
        sleep(1000);
        assertEquals("the clock stops while paused", clock, BattleState.roundTimeLeft);
        assertEquals(17, currentEntry());
        press(FIRE);
        waitForFight(40, 3000);
        sleep(1000);
        assertTrue("the clock runs again", BattleState.roundTimeLeft < clock);

        // The host hides the canvas (a call comes in): the fight pauses itself.
        canvas().hideNotify();
        waitForMenu(3, 3000);
        canvas().showNotify();
        sleep(500);
        // showNotify does not resume: the pause menu is still up half a second later.
        assertEquals(3, MenuNav.currentScreen);

        selectEntry(19);
        press(FIRE);
        sleep(500);
        assertEquals("the quit confirm dialog shows", 3, intField(MenuNav.class, "dialogType"));
        assertEquals(0, intField(MenuNav.class, "dialogPage"));
        // The confirm dialog does not end the fight; it stays in state 40 until confirmed.
        assertEquals(40, BattleState.activeState);
        press(SOFT_LEFT);
        waitForMenu(1, 15000);
        // Quitting drops the fight's boxers.
        assertEquals(null, BattleState.playerBoxer);
    }
}
