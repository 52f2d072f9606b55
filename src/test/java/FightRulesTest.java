import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fight's rules: a punch on the guard is blocked and the fight goes on, punches take HP, a knockdown and
 * the get-up mash, a knockout and its result. The opponent's punches are its own move (a jab) queued between two
 * frames with the boxers in reach, so no step waits on its AI's random play.
 */
public class FightRulesTest extends FightHarness {

    /** A quick tap: down for one game tick, then up for one. */
    static void tap(int keyCode) {
        canvas().keyPressed(keyCode);
        // 100 ms down and 100 ms up, one game tick each as the comment says.
        sleep(100);
        canvas().keyReleased(keyCode);
        sleep(100);
    }

    /**
     * Between two frames, once no slow motion runs (it refuses a queued move and any hit): the opponent, in reach, throws
     * a jab (move 3) at the player, who is left on one hit point (and no room to recover) if lastHp.
     */
    static void opponentJabs(final boolean lastHp) {
        final boolean[] thrown = {false};
        waitFor("the opponent's jab", new Condition() {
            public boolean holds() {
                // Each poll tries again on the game thread; during slow motion nothing is set and
                // waitFor polls again 50 ms later. Once the jab is queued, polling stops, so only
                // one is thrown.
                onGameThread(new Runnable() {
                    public void run() {
                        if (GameEngine.slowMotion) {
                            return;
                        }
                        if (lastHp) {
                            // stats[14] is the HP, checked as 0 after the knockdown; stats[12] is
                            // set to 1 with it.
                            BattleState.playerBoxer.stats[12] = 1;
                            BattleState.playerBoxer.stats[14] = 1;
                        }
                        inReach();
                        CombatEngine.queueEntry(BattleState.opponentBoxer, 3);
                        thrown[0] = true;
                    }
                });
                return thrown[0];
            }
        }, 3000);
    }

    /** Waits up to 5 s for the player's current move (stats[1]). */
    static void waitForPlayerMove(String what, final int move) {
        waitFor(what, new Condition() {
            public boolean holds() {
                return BattleState.playerBoxer.stats[1] == move;
            }
        }, 5000);
    }

    /** Floored by a jab on one hit point: the knockdown, then the count with the get-up mash (fight state 61). */
    static void flooredByAJab() {
        opponentJabs(true);
        waitForFight(60, 5000);
        assertEquals(0, BattleState.playerBoxer.stats[14]);
        waitForFight(61, 10000);
    }

    @Test
    public void punchesBlocksKnockdownGetUpAndKnockout() {
        startQuickFight();

        // The first punch of the fight lands on the guard (8 held): the block reaction (move 12), and the fight goes on.
        Boxer player = BattleState.playerBoxer;
        // Held, not pressed: the guard must stay up until the jab lands.
        canvas().keyPressed('8');
        waitForPlayerMove("the guard", 5);
        opponentJabs(false);
        waitForPlayerMove("the block reaction", 12);
        // After a block the frames and the clock keep running, so the fight did not stop.
        int frame = GameEngine.frameCounter;
        long clock = BattleState.roundTimeLeft;
        sleep(500);
        assertTrue("frames run", GameEngine.frameCounter > frame);
        assertTrue("the clock counts down", BattleState.roundTimeLeft < clock);
        canvas().keyReleased('8');
        sleep(300);

        // Punch ('5') in reach and watch the opponent's HP between frames (it regenerates soon after a blocked punch).
        Boxer opponent = BattleState.opponentBoxer;
        // stats[10] is full HP, stats[14] the current HP.
        int full = opponent.stats[10];
        int lowest = full;
        // Up to 20 punches, stopping at the first drop; each one first puts the opponent back in
        // reach.
        for (int i = 0; i < 20 && lowest == full; i++) {
            onGameThread(new Runnable() {
                public void run() {
                    inReach();
                }
            });
            canvas().keyPressed(KEY_5);
            // About 450 ms per punch, sampled every 10 ms: '5' is released after about 200 ms, and
            // the lowest HP is kept because it regenerates soon after.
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
        flooredByAJab();
        // At most 60 taps of about 200 ms each (12 s), stopping once the count's state 61 ends.
        for (int i = 0; i < 60 && BattleState.activeState == 61; i++) {
            tap(KEY_5);
        }
        waitForFight(40, 5000);
        // Integer half of full HP: e.g. full 101 gives 50.
        assertEquals(player.stats[10] / 2, player.stats[14]);

        // Floored again and no mash: counted out, knockout, and the results go to the opponent.
        waitForPlayerMove("the player back on its feet", 0);
        flooredByAJab();
        // 40 s covers the whole count.
        waitForFight(64, 40000);
        waitForFight(70, 10000);
        // A KO round is stored as -1 in the score table.
        assertEquals("a knocked-out round shows as KO", -1, scores()[0][BattleState.fightRound]);
        assertFalse(playerLeading());
        continueToMainMenu();
    }
}
