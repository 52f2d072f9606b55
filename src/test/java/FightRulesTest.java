import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the fight's rules: punches take HP, a knockdown and the get-up mash, a knockout and its result. */
public class FightRulesTest extends FightHarness {

    /** A quick tap: down for one game tick, then up for one. */
    static void tap(int keyCode) {
        canvas().keyPressed(keyCode);
        sleep(100);
        canvas().keyReleased(keyCode);
        sleep(100);
    }

    /** Leaves the player one hit point (and no room to recover) until the opponent's next punch floors it. */
    static void floorPlayerOnNextHit() {
        Boxer player = BattleState.playerCar;
        long end = System.currentTimeMillis() + 60000;
        while (BattleState.activeState != 60 && System.currentTimeMillis() < end) {
            // Again after each new round's refill.
            if (BattleState.activeState == 40 && player.stats[14] > 1) {
                player.stats[12] = 1;
                player.stats[14] = 1;
            }
            sleep(50);
        }
        waitForFight(60, 1000);
        assertEquals(0, BattleState.playerCar.stats[14]);
        waitForFight(61, 10000);
    }

    @Test
    public void punchesKnockdownGetUpAndKnockout() {
        startQuickFight();

        Boxer opponent = BattleState.opponentCar;
        int full = opponent.stats[10];
        assertEquals(full, opponent.stats[14]);
        // Punch ('5') and watch the opponent's HP between frames (it regenerates soon after a blocked punch).
        int lowest = full;
        for (int i = 0; i < 40 && lowest == full; i++) {
            canvas().keyPressed(KEY_5);
            for (int t = 0; t < 45; t++) {
                if (t == 20) {
                    canvas().keyReleased(KEY_5);
                }
                lowest = Math.min(lowest, opponent.stats[14]);
                sleep(10);
            }
        }
        assertTrue("the player's punches take the opponent's HP", lowest < full);

        // Floored: the get-up mash ('5' as fast as the player can) puts the player back in the fight with half the HP.
        floorPlayerOnNextHit();
        for (int i = 0; i < 60 && BattleState.activeState == 61; i++) {
            tap(KEY_5);
        }
        waitForFight(40, 5000);
        assertEquals(BattleState.playerCar.stats[10] / 2, BattleState.playerCar.stats[14]);

        // Floored again and no mash: counted out, knockout, and the results go to the opponent.
        floorPlayerOnNextHit();
        waitForFight(64, 40000);
        waitForFight(70, 10000);
        assertEquals("a knocked-out round shows as KO", -1, scores()[0][BattleState.raceRound]);
        assertFalse(playerLeading());
        continueToMainMenu();
    }
}
