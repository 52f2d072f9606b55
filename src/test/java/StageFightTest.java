import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Stage fight: difficulty, stage select refusing a locked stage, an unlocked stage's fight and back to the menu. */
public class StageFightTest extends FightHarness {
    @Test
    public void lockedStageIsRefusedAndAnUnlockedOneIsFought() {
        startToMainMenu();
        selectEntry(43);
        press(FIRE);
        waitForMenu(4, 5000);
        // The difficulty screen opens on entry 22, and fire keeps difficulty 1.
        assertEquals(22, currentEntry());
        press(FIRE);
        waitForMenu(2, 5000);
        assertEquals(1, GameEngine.difficulty);

        // A fresh install unlocks the first two stages only.
        assertEquals(0, GameState.difficultyFlags[2]);
        selectEntry(11);
        press(FIRE);
        // After 1.5 s the game is still on stage select (state 4, screen 2), so no fight started.
        sleep(1500);
        assertEquals(4, GameEngine.screenState);
        assertEquals(2, MenuNav.currentScreen);

        selectEntry(10);
        press(FIRE);
        pressFiveAndFight();
        // Entry 10 starts stage 2.
        assertEquals(2, BattleState.stageId);

        // The cheat menu's instant lose ends the fight at once.
        GameEngine.instantLose = true;
        waitForFight(70, 5000);
        // Cleared at once because the static flag would carry into later fights.
        GameEngine.instantLose = false;
        assertEquals(0, BattleState.playerBoxer.stats[14]);
        // Row 1 is the opponent; its total at index 4 is 40.
        assertEquals(40, scores()[1][4]);
        assertFalse(playerLeading());

        continueToMainMenu();
    }
}
