import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The career's rules: the save record round trip, and what GameState.finishFight pays and ranks. */
public class CareerRulesTest extends FightHarness {

    @BeforeClass
    public static void career() {
        startCareer();
    }

    /**
     * Rows are cloned one by one, because cloning only the outer array would share rows with the
     * live tables.
     */
    static int[][] copy(int[][] a) {
        int[][] c = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i].clone();
        }
        return c;
    }

    @Test
    public void saveRecordKeepsNegativeAndWideValues() {
        final int[][][] saved = new int[3][][];
        final int[] scalars = new int[6];
        onGameThread(new Runnable() {
            public void run() {
                int[] player = GameState.heroes[1];
                player[13] = 123456;     // money: 4 bytes
                player[4] = 1500;        // a trainable stat: 2 bytes
                player[10] = -2;
                player[15] = -1;         // no placed record
                player[11] = -1;
                GameState.heroes[5][6] = -1;
                GameState.eventTable[7][29] = -1;
                GameState.eventTable[7][33] = 3;
                GameState.weekBoard[4][0] = -1;
                GameState.weekBoard[4][1] = 6;
                // 300 needs more than one byte, 70000 more than two, and -700 is negative, so each
                // width and sign gets checked.
                GameState.currentWeek = 300;
                GameState.fatigueLoss10 = -700;
                GameState.winCount = 70000;
                GameState.playerName = "Ab";
                saved[0] = copy(GameState.heroes);
                saved[1] = copy(GameState.eventTable);
                saved[2] = copy(GameState.weekBoard);
                GameState.saveGame();

                // Every field is overwritten with 99, so any value the load fails to restore shows
                // up as a mismatch.
                for (int[] row : GameState.heroes) {
                    java.util.Arrays.fill(row, 99);
                }
                for (int[] row : GameState.eventTable) {
                    // Only slots 29..33 are saved (toIndex 34 is exclusive), so only those slots
                    // are spoiled and checked.
                    java.util.Arrays.fill(row, 29, 34, 99);
                }
                for (int[] row : GameState.weekBoard) {
                    java.util.Arrays.fill(row, 99);
                }
                GameState.currentWeek = GameState.fatigueLoss10 = GameState.winCount = 0;
                GameState.playerName = "";
                // As Engine.resetData reads the career back at the next start.
                Career.loadState(GameDataLoader.readRecord(1), 0);
                scalars[0] = GameState.currentWeek;
                scalars[1] = GameState.fatigueLoss10;
                scalars[2] = GameState.winCount;
            }
        });
        // The player's row must come back whole. Other heroes come back only in fields 6, 7, 8 and
        // 11.
        assertArrayEquals(saved[0][1], GameState.heroes[1]);
        for (int i = 0; i < GameState.heroes.length; i++) {
            for (int k : new int[] {6, 7, 8, 11}) {
                assertEquals("hero " + i + " field " + k, saved[0][i][k], GameState.heroes[i][k]);
            }
        }
        for (int i = 0; i < GameState.eventTable.length; i++) {
            for (int k = 29; k < 34; k++) {
                assertEquals("record " + i + " slot " + k, saved[1][i][k], GameState.eventTable[i][k]);
            }
        }
        assertArrayEquals(saved[2], GameState.weekBoard);
        assertArrayEquals(new int[] {300, -700, 70000}, new int[] {scalars[0], scalars[1], scalars[2]});
        assertEquals("Ab", GameState.playerName);
    }

    /** Reports a ranked fight (this week's action 3) to the career as the results screen does. */
    static void reportRankedFight(final int[] playerScores, final int[] opponentScores, final boolean knockout) {
        onGameThread(new Runnable() {
            public void run() {
                // The board confirms only the current week (cursor on currentWeek).
                GameState.shownWeek = GameState.currentWeek;
                Engine.setBoardValue(GameState.shownWeek, 1, 3);
                GameState.finishFight(new int[][] {playerScores, opponentScores}, knockout);
            }
        });
    }

    @Test
    public void finishRacePaysPointsAndMoneyByTheResult() {
        // As the week board does before a ranked fight.
        onGameThread(new Runnable() {
            public void run() {
                Engine.buildOpponentList();
            }
        });
        int[] player = GameState.heroes[1];
        DialogBox.opponentIndex = 0;
        int opponent = GameState.opponentList[0];
        player[6] = 20;
        // The player ranks 20 and the opponent 10, so the player is the lower-ranked fighter.
        GameState.heroes[opponent][6] = 10;
        player[13] = 50000;
        GameState.currentTrainer = 0;
        int week = GameState.currentWeek;

        // A win on points against a better-ranked boxer: 900 x total / 40 prize points (normal difficulty
        // 100 %), half of (100000/20 + 100000/10) / 2 in money, and the ranks swap.
        reportRankedFight(new int[] {10, 10, 9, 9, 38}, new int[] {9, 9, 10, 10, 36}, false);
        // 900 x 38 / 40 = 855 in integer division.
        assertEquals(900 * 38 / 40, GameState.prizePool);
        // Worked: (5000 + 10000) >> 1 = 7500, halved to 3750 because the player ranks lower.
        assertEquals(50000 + 7500 / 2, player[13]);
        assertEquals(10, player[6]);
        assertEquals(20, GameState.heroes[opponent][6]);
        assertEquals(week + 1, GameState.currentWeek);

        // Equal totals are a loss: 600 prize points; against the now lower-ranked boxer it costs nothing,
        // but the ranks swap back.
        reportRankedFight(new int[] {10, 9, 9, 9, 37}, new int[] {9, 10, 9, 9, 37}, false);
        assertEquals(600, GameState.prizePool);
        assertEquals(53750, player[13]);
        assertEquals(20, player[6]);

        // A loss against the better-ranked boxer costs the averaged amount.
        reportRankedFight(new int[] {9, 9, 9, 9, 36}, new int[] {10, 10, 10, 10, 40}, false);
        assertEquals(53750 - 7500, player[13]);
    }

    @Test
    public void wornOutAtConditionZeroLosesThreeLevels() {
        final int[] player = GameState.heroes[1];
        onGameThread(new Runnable() {
            public void run() {
                Engine.buildOpponentList();
                GameState.fatigueLoss10 = GameState.fatigueLoss4 = GameState.fatigueLoss5 = 0;
                player[4] = player[5] = player[10] = Engine.sumFirstCounts(6);
                // Condition starts at 1, so the fight takes it to exactly 0.
                GameState.condition = 1;
            }
        });
        DialogBox.opponentIndex = 0;
        // The fight takes the last point of condition: each trained stat falls from level 6 to level 3.
        reportRankedFight(new int[] {10, 10, 10, 10, 40}, new int[] {9, 9, 9, 9, 36}, false);
        assertEquals(0, GameState.condition);
        assertArrayEquals(new int[] {Engine.sumFirstCounts(3), Engine.sumFirstCounts(3), Engine.sumFirstCounts(3)},
                new int[] {player[4], player[5], player[10]});
    }
}
