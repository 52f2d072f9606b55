import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * A ranked career fight from the week board; its win is paid and ranked by GameState.finishFight and the career
 * goes on. Its end saves the career (record 1) and the progress (record 2), and a restart finds both.
 */
public class CareerFightTest extends FightHarness {

    @Test
    public void rankedWinPaysTakesTheRankEndsTheWeekAndIsSaved() {
        // The host's record stores in files under a new user home, as runGame's restart reads them.
        File home = newHome();
        // This is set before the career starts, so both records go to the new home and not to
        // files an earlier run left.
        System.setProperty("user.home", home.getAbsolutePath());
        rms = "file";
        startCareer();

        // This week's action, cycled back from rest, is a ranked fight.
        press(LEFT);
        // Board value 3 is the ranked fight action.
        assertEquals(3, Engine.getBoardValue(GameState.shownWeek, 1));
        press(FIRE);
        pressFiveAndFight();
        assertEquals(1, BattleState.gameMode);

        int[] player = GameState.heroes[1];
        int opponent = GameState.opponentList[DialogBox.opponentIndex];
        int money = player[13];
        int rank = player[6];
        int opponentRank = GameState.heroes[opponent][6];
        int wins = player[7];
        // The trainer's fee is read before the fight because the win is paid net of it.
        int fee = GameState.trainerTable[GameState.currentTrainer][1];

        // instantWin is cleared right after the fight, so later fights in the same run are played
        // out.
        GameEngine.instantWin = true;
        waitForFight(70, 5000);
        GameEngine.instantWin = false;
        continueToCareer();

        // A ranked win pays half the sum of 100000 / rank of both fighters, halved again when the player ranks lower.
        int prize = (100000 / rank + 100000 / opponentRank) >> 1;
        if (rank > opponentRank) {
            prize >>= 1;
        }
        assertEquals(money + prize - fee, player[13]);
        assertEquals(wins + 1, player[7]);
        // The winner takes the better (lower) of the two ranks, and the loser takes the other.
        assertEquals(Math.min(rank, opponentRank), player[6]);
        assertEquals(Math.max(rank, opponentRank), GameState.heroes[opponent][6]);
        // The prize points: a win by knockout gives a flat 1000, times the normal difficulty's 100 %.
        assertEquals(1000, GameState.prizePool);
        assertEquals(1, GameState.currentWeek);

        // Saved by the fight's end: the whole progress record, and a restart finds both records as they are.
        byte[] progress = GameDataLoader.readRecord(2);
        assertEquals(1200, progress.length);
        String restart = runGame(home, "menu", "record 1", "record 2");
        assertEquals(GameRun.hex(GameDataLoader.readRecord(1)), valueOf(restart, "record1"));
        assertEquals(GameRun.hex(progress), valueOf(restart, "record2"));
    }

    /** Continues from the results as the player does until the career's fight result screen (80) shows. */
    static void continueToCareer() {
        long end = System.currentTimeMillis() + 20000;
        // This loop is bounded by 20 s and presses FIRE only while results state 70 shows.
        while (GameEngine.screenState == 6 && System.currentTimeMillis() < end) {
            if (BattleState.activeState == 70) {
                press(FIRE);
            } else {
                sleep(100);
            }
        }
        waitForCareerScreen(80, 20000);
    }
}
