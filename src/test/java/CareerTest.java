import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import org.junit.Test;

/** Job 7: a career: difficulty, name entry refusing an empty name, the week board, a week played and saved, and resumed after a restart. */
public class CareerTest extends GameHarness {
    /** Every value printed under a name, in order. */
    static String all(String output, String name) {
        java.util.List<String> values = new java.util.ArrayList<String>();
        for (String line : output.split("\\n")) {
            if (line.startsWith(name + "=")) {
                values.add(line.substring(name.length() + 1).trim());
            }
        }
        return values.toString();
    }

    @Test
    public void careerIsStartedPlayedSavedAndResumed() {
        File home = newHome();
        String first = runGame(home, "menu", "entry 15", "key -5", "screen 4", "entry 23", "key -5", "state 5",
                "print GameState.screenId", "print GameState.difficultyIndex",
                // An empty name is refused; a typed one starts the career on the week board.
                "sleep 600", "key -6", "sleep 300", "print GameState.careerStarted", "key -5", "key -5", "key -6", "sleep 500",
                "print GameState.screenId", "record 1",
                // This week's action is rest: confirming it plays the week.
                "print GameState.cursor", "key -5", "sleep 500", "print GameState.homeRow", "record 1");
        assertEquals("[0, 20]", all(first, "GameState.screenId"));
        assertEquals("2", valueOf(first, "GameState.difficultyIndex"));
        assertEquals("false", valueOf(first, "GameState.careerStarted"));
        assertEquals("1", valueOf(first, "GameState.homeRow"));
        // Starting the career saved it, and the week played saved it again.
        java.util.List<String> saves = java.util.Arrays.asList(all(first, "record1").split(", "));
        assertNotEquals("[00", saves.get(0));
        assertNotEquals(saves.get(0), saves.get(1));

        String second = runGame(home, "menu", "print GameState.careerStarted", "print GameState.homeRow",
                "print GameState.s_profileNameString", "entry 15", "key -5", "state 5", "sleep 500", "print GameState.screenId");
        assertEquals("true", valueOf(second, "GameState.careerStarted"));
        assertEquals("1", valueOf(second, "GameState.homeRow"));
        assertEquals("AA", valueOf(second, "GameState.s_profileNameString"));
        assertEquals("20", valueOf(second, "GameState.screenId"));
    }
}
