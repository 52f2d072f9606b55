import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight's scoring rules: BattleState.recordRound (a round's 10-point score) and playerLeading (the decision). */
public class FightScoringTest extends FightHarness {

    /**
     * Writes a private static int of BattleState.
     */
    static void setInt(String name, int value) {
        try {
            field(BattleState.class, name).setInt(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets up the end of a round (HP in %, points, fouls, knockdowns of each side) and scores it as round 0. */
    static int[] score(int playerHp, int opponentHp, int playerPoints, int opponentPoints, int playerFouls, int opponentFouls,
            int playerDowns, int opponentDowns) {
        Boxer p = BattleState.playerBoxer;
        Boxer o = BattleState.opponentBoxer;
        // HP from a percentage with integer truncation: full 120 at 50 gives 60.
        p.stats[14] = p.stats[10] * playerHp / 100;
        o.stats[14] = o.stats[10] * opponentHp / 100;
        p.stats[18] = playerPoints;
        o.stats[18] = opponentPoints;
        p.stats[35] = playerFouls;
        o.stats[35] = opponentFouls;
        setInt("playerRoundKnockdowns", playerDowns);
        setInt("opponentRoundKnockdowns", opponentDowns);
        // Always round 0, overwriting the last case, so each case scores alone; returns {player,
        // opponent}.
        battle("recordRound", 0);
        return new int[] {scores()[0][0], scores()[1][0]};
    }

    @Test
    public void roundsAreScoredAndTheFightDecidedByTheRules() {
        startQuickFight();
        // A critical (armed as leaving a dodge arms it) that lands clean scores four points.
        final Boxer player = BattleState.playerBoxer;
        final Boxer opponent = BattleState.opponentBoxer;
        final int points = player.stats[18];
        final int hp = opponent.stats[14];
        onGameThread(new Runnable() {
            public void run() {
                inReach();
                // A move without guard or input rows: the opponent stands open.
                CombatEngine.queueEntry(opponent, 15);
                player.stats[26] = 1;
                player.stats[27] = 1000;
                CombatEngine.queueEntry(player, 3);
            }
        });
        // The opponent's HP dropping marks the jab as landed.
        waitFor("the critical jab", new Condition() {
            public boolean holds() {
                return opponent.stats[14] < hp;
            }
        }, 3000);
        // Exactly four points, not a regular punch's count.
        assertEquals(points + 4, player.stats[18]);

        // The pause menu holds the fight while its rules are worked through.
        press(SOFT_RIGHT);
        waitForMenu(3, 3000);

        // Assertion failures here come back through onGameThread wrapped in a RuntimeException.
        onGameThread(new Runnable() {
            public void run() {
                // Not ahead on HP: the side with fewer punch points loses one.
                assertArrayEquals(new int[] {9, 10}, score(50, 80, 10, 30, 0, 0, 0, 0));
                // Each knockdown and each foul costs a point.
                assertArrayEquals(new int[] {8, 8}, score(60, 40, 0, 0, 1, 0, 1, 1));
                // Three fouls: that side scores 0 (and is disqualified).
                assertArrayEquals(new int[] {10, 0}, score(90, 50, 0, 0, 0, 3, 0, 0));

                int[][] table = scores();
                // [side][4] is the total: 30 for the player, 36 for the opponent.
                table[0][4] = 30;
                table[1][4] = 36;
                BattleState.opponentBoxer.stats[35] = 3;
                BattleState.playerBoxer.stats[35] = 0;
                assertTrue("the opponent's third foul loses whatever the totals", playerLeading());
                table[0][4] = 36;
                table[1][4] = 30;
                BattleState.opponentBoxer.stats[35] = 0;
                BattleState.playerBoxer.stats[35] = 3;
                assertFalse("the player's third foul loses whatever the totals", playerLeading());
                BattleState.playerBoxer.stats[35] = 0;
                // No fouls on either side: totals 36 to 30 decide for the player.
                assertTrue(playerLeading());
                // 29 to 30: the player loses the decision.
                table[0][4] = 29;
                assertFalse(playerLeading());
            }
        });
    }
}
