import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick fight from the main menu through "press 5", the fight and its result, back to the main menu. */
public class QuickFightTest extends FightHarness {
    @Test
    public void quickFightRunsToItsResultAndBack() {
        startQuickFight();
        assertEquals(0, BattleState.gameMode);
        assertTrue(BattleState.stageId >= 1 && BattleState.stageId <= 3);
        // The drawn opponent always differs from the player in stats[9].
        assertTrue(BattleState.opponentBoxer.stats[9] != BattleState.playerBoxer.stats[9]);

        // The cheat menu's instant win ends the fight at once.
        GameEngine.instantWin = true;
        waitForFight(70, 5000);
        // The flag is static and would end later fights in the same JVM, so it is cleared at once.
        GameEngine.instantWin = false;
        assertEquals(0, BattleState.opponentBoxer.stats[14]);
        // Row 0 is the player; its total at index 4 is 40.
        assertEquals(40, scores()[0][4]);
        assertTrue(playerLeading());

        continueToMainMenu();
        // Back on the main menu the cursor is on the first entry, 3.
        assertEquals(3, currentEntry());
    }
}
