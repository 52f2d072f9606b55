import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A career: difficulty, name entry refusing an empty name, the week board, a week played and saved in
 * record 1 of store "a", kept across a restart and resumed; then the options' "reset all" clears records 1 and 2.
 */
public class CareerTest extends GameHarness {
    /** Every value printed under a name, in order. */
    static List<String> all(String output, String name) {
        // Lines are split on "\n" only; the trim drops a trailing "\r" as well as spaces, so CRLF
        // output still matches.
        List<String> values = new ArrayList<String>();
        for (String line : output.split("\\n")) {
            if (line.startsWith(name + "=")) {
                values.add(line.substring(name.length() + 1).trim());
            }
        }
        return values;
    }

    @Test
    public void careerIsStartedPlayedSavedResumedAndReset() {
        File home = newHome();
        String first = runGame(home, "menu", "entry 15", "key -5", "screen 4", "entry 23", "key -5", "state 5",
                "print GameState.screenId", "print GameState.difficultyIndex",
                // An empty name is refused; a typed one starts the career on the week board.
                "sleep 600", "key -6", "sleep 300", "print GameState.careerStarted", "key -5", "key -5", "key -6", "sleep 500",
                "print GameState.screenId", "record 1",
                // This week's action is rest: confirming it plays the week.
                "print GameState.shownWeek", "key -5", "sleep 500", "print GameState.currentWeek", "record 1");
        // screenId is printed twice: 0 after the difficulty is chosen, then 20 once the name is
        // confirmed and the week board shows.
        assertEquals(Arrays.asList("0", "20"), all(first, "GameState.screenId"));
        assertEquals("2", valueOf(first, "GameState.difficultyIndex"));
        // Printed after soft-left on the still empty name, so the refusal left the career
        // unstarted.
        assertEquals("false", valueOf(first, "GameState.careerStarted"));
        assertEquals("1", valueOf(first, "GameState.currentWeek"));
        // Starting the career saved it, and the week played saved it again.
        List<String> saves = all(first, "record1");
        // "00" is what a cleared record prints (see the reset below), so the first save must
        // differ from it.
        assertNotEquals("00", saves.get(0));
        // The week played must change the saved record, not just leave the first save in place.
        assertNotEquals(saves.get(0), saves.get(1));

        // Same home as the first run, so this fresh JVM reads the record store files that run
        // wrote.
        String second = runGame(home, "menu", "record 1", "print GameState.careerStarted", "print GameState.currentWeek",
                "print GameState.playerName", "entry 15", "key -5", "state 5", "sleep 500", "print GameState.screenId");
        // The record read back after the restart is exactly the last save of the first run.
        assertEquals(saves.get(1), valueOf(second, "record1"));
        assertEquals("true", valueOf(second, "GameState.careerStarted"));
        assertEquals("1", valueOf(second, "GameState.currentWeek"));
        assertEquals("AA", valueOf(second, "GameState.playerName"));
        assertEquals("20", valueOf(second, "GameState.screenId"));

        // Options, "reset all", confirmed.
        String third = runGame(home, "menu", "entry 4", "key -6", "screen 5", "entry 39", "key -6", "key -6", "key -6",
                "record 1", "record 2", "print GameState.careerStarted");
        // After "reset all", both records print as cleared.
        assertEquals("00", valueOf(third, "record1"));
        assertEquals("00", valueOf(third, "record2"));
        assertEquals("false", valueOf(third, "GameState.careerStarted"));
    }
}
