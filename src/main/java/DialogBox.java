import javax.microedition.lcdui.Graphics;

/**
 * Sets up a match from the menus and the career, runs the dialog screens (GameEngine states 7
 * and 12) and keeps the eight flag tables that GameDataLoader saves in record 2.
 */
final class DialogBox {

    /**
     * The eight saved flag tables, all of one shape (GameDataLoader writes them interleaved, one
     * byte per cell). menuShown marks the career notices already shown, unlocked what a won
     * match unlocks.
     */
    static boolean[][] firstFlags = new boolean[9][2];
    static boolean[][] menuShown = new boolean[9][2];
    static boolean[][] unlocked = new boolean[9][2];
    static boolean[][] fourthFlags = new boolean[9][2];
    static boolean[][] fifthFlags = new boolean[9][2];
    static boolean[][] sixthFlags = new boolean[9][2];
    static boolean[][] seventhFlags = new boolean[9][2];
    static boolean[][] eighthFlags = new boolean[9][2];

    /**
     * 1 while the dialog is shown (showDialog), 0 once hidden.
     */
    static int dialogState;
    static int dialogSub;
    /**
     * The opponent's place in the career's opponent list (GameState.opponentList).
     */
    static int opponentIndex;

    /**
     * Clears all eight flag tables, as on a fresh install or a progress reset.
     */
    static void resetFlags() {
        // The array holds the static tables themselves, so clearing through it clears the saved
        // state. A new flag table has to be listed here to be reset.
        boolean[][][] tables = {firstFlags, menuShown, unlocked, fourthFlags, fifthFlags, sixthFlags, seventhFlags, eighthFlags};
        for (int t = 0; t < tables.length; t++) {
            for (int i = 0; i < tables[t].length; i++) {
                for (int j = 0; j < tables[t][i].length; j++) {
                    tables[t][i][j] = false;
                }
            }
        }
    }

    private static int matchOpponent;
    private static int matchPlayer;

    /**
     * Sets up the match and shows the dialog screen before it (load script 5, which ends in
     * state 7); confirming there starts the match's load script, which ends in the fight
     * (GameEngine state 6). The caller has set BattleState.gameMode, the stage
     * (BattleState.stageId, the /m6 chunk) and the difficulty. Kind 9 is the quick fight
     * against a random opponent (any row but the player's row 0), kind 3 the stage fight and kind 1
     * the career fight, which runs in gameMode 1 so that the end of the match goes back to the
     * career.
     */
    static void open(int kind, int opponent, int player, int unused) {
        if (kind == 9) {
            // The opponent is picked from rows 1 to length - 1, never the player's row 0. With 10
            // rows, a remainder of 0..8 gives rows 1..9.
            opponent = 1 + ByteCodec.randomInt() % (GameDataLoader.boxerGrid.length - 1);
        }
        if (kind == 1) {
            BattleState.gameMode = 1;
        }
        // Kept until the player confirms, because the fight script is built only in updateDialog.
        matchOpponent = opponent;
        matchPlayer = player;
        GameEngine.runScriptById((short) 5, true);
    }

    static void showDialog() {
        dialogState = 1;
        GameEngine.markRedraw();
    }

    static void hideDialog() {
        dialogState = 0;
    }

    /**
     * State 7: the dialog screen. Confirm (left soft key, fire or 5) starts the match; the back key
     * closes it and returns to the main menu.
     */
    static void updateDialog() {
        updateEffects();
        if (GameEngine.isKeyDown(32768) || GameEngine.isKeyDown(16416)) {
            hideDialog();
            // The stage, player and opponent come from what open stored. The gameMode that open
            // set is already in place when the script loads.
            GameEngine.loadScript(GameEngine.buildFightScript((short) 0, (short) BattleState.stageId, (short) matchPlayer, (short) matchOpponent, (short) 1, false), true);
        } else if (GameEngine.isKeyDown(65536)) {
            hideDialog();
            MenuNav.switchScreen(1, 0);
        }
    }

    /**
     * State 12: runs the two fighter effects the dialog script puts on screen.
     */
    static void updateEffects() {
        for (int i = 1; i <= 2; i++) {
            // Only slots 1 and 2 are run. A slot without a sprite is skipped, since update reads
            // the sprite's step count.
            if (GameEngine.effects[i] != null && GameEngine.effects[i].sprite != null) {
                GameEngine.effects[i].update(GameEngine.frameDelta);
            }
        }
        // Repaints every frame so the effects keep animating without any input.
        GameEngine.needRepaint = true;
    }

    /**
     * The dialog screen: its back, then the back and confirm key labels while the dialog is shown.
     */
    static void drawDialog(Graphics graphics) {
        drawDialogBack(graphics);
        if (dialogState != 0) {
            GameEngine.drawLabels(1, 1, 1, 32);
        }
    }

    /**
     * Black, with the two fighter effects on top.
     */
    static void drawDialogBack(Graphics graphics) {
        graphics.setColor(0);
        // Clears the full 176x220 screen before the effects are drawn over it.
        graphics.fillRect(0, 0, 176, 220);
        for (int i = 1; i <= 2; i++) {
            if (GameEngine.effects[i] != null && GameEngine.effects[i].sprite != null) {
                GameEngine.effects[i].draw(graphics);
            }
        }
    }
}
