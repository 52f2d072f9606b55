import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fight that goes the distance: four rounds scored by the round rules, then the points decision on the results screen. */
public class PointsDecisionTest extends FightHarness {
    @Test
    public void fourRoundsAreScoredAndDecidedOnPoints() {
        startQuickFight();

        for (int round = 0; round < 4; round++) {
            waitForFight(40, 15000);
            // The opponent ends each round with the lower share of its HP; the round's clock is nearly run out.
            Boxer opponent = BattleState.opponentBoxer;
            while (BattleState.activeState == 40) {
                // Reapplied every 40 ms while the round lasts, so the opponent still holds half of
                // stats[10] when the round ends.
                opponent.stats[14] = opponent.stats[10] / 2;
                BattleState.roundTimeLeft = Math.min(BattleState.roundTimeLeft, 150);
                sleep(40);
            }
            // Only rounds one to three pass through state 20; after the fourth the fight goes on
            // to the result.
            if (round < 3) {
                waitForFight(20, 10000);
                press(SOFT_LEFT);
            }
        }
        waitForFight(70, 15000);
        // Index 4 is the total: four rounds of 10 give 40 for the player, four of 9 give 36 for
        // the opponent.
        assertArrayEquals(new int[] {10, 10, 10, 10, 40}, scores()[0]);
        assertArrayEquals(new int[] {9, 9, 9, 9, 36}, scores()[1]);
        assertTrue(playerLeading());
        continueToMainMenu();
    }
}
