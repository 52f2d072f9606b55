import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick fight from the main menu through "press 5", the fight and its result, back to the main menu. */
public class QuickFightTest extends FightHarness {
    @Test
    public void quickFightRunsToItsResultAndBack() {
        startQuickFight();
        assertEquals(0, BattleState.gameMode);
        assertTrue(BattleState.spareCounter >= 1 && BattleState.spareCounter <= 3);
        assertTrue(BattleState.opponentCar.stats[9] != BattleState.playerCar.stats[9]);

        // The cheat menu's instant win ends the fight at once.
        GameEngine.restartRequested = true;
        waitForFight(70, 5000);
        GameEngine.restartRequested = false;
        assertEquals(0, BattleState.opponentCar.stats[14]);
        assertEquals(40, scores()[0][4]);
        assertTrue(playerLeading());

        continueToMainMenu();
        assertEquals(3, currentEntry());
    }
}
