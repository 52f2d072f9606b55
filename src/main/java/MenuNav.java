/*
 * Drives the front-end menus and the fight HUD from the frame loop. updateMenu reads keys, moves
 * the highlight and fires entry actions. drawMenu paints the current screen only when needRepaint
 * is set. handleAction turns an action id into state changes, screen pushes or a confirm dialog.
 * The rows of screenTable are both the layout source and mutable state: toggle actions rewrite
 * entry ids, so each label shows the action that entry will run next. switchScreen is the one
 * place that changes currentScreen, while pushScreen and popScreen wrap it with the back-stack.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static menu controller. It runs the screen rows in screenTable, the push/pop screen stack, the
 * confirm dialog, the credits scroll and the in-fight HUD. All state is static, so there is one
 * menu per process.
 */
final class MenuNav {

    /**
     * Full pixel width of the HP fill at its maximum value; drawHpBar scales it by current/max.
     */
    private static int hpBarWidth = 54;
    /**
     * Full pixel width of the SP fill at its maximum value; drawSpBar scales it the same way.
     */
    private static int spBarWidth = 54;
    /**
     * Asks the next paintScreen to redraw both fighters' bars; paintScreen clears it after drawing
     * them.
     */
    static boolean dirtyHud = true;
    /**
     * Asks for the HUD backdrop, names and round frame to be repainted. paintScreen clears it and
     * then sets dirtyHud, so the bars are redrawn over the new backdrop.
     */
    static boolean dirtyStatic = true;
    /**
     * Credits scroll offset in px, added to each line's i*20 position. It starts at 145 and
     * changes by scrollSpeed on each update.
     */
    private static int listScroll;
    /**
     * Number of credits lines, taken from the length of text table 3's offsets when the credits
     * open.
     */
    private static int itemCount;
    /**
     * Pixels added to listScroll per update: -5 normally and -10 while the 2304 keys are held.
     */
    private static int scrollSpeed;
    /**
     * Appended to text 1 of table 3 when the credits version label is first built, so it must be
     * set before the credits first open.
     */
    static String appVersion;
    /**
     * Screen left by the last switchScreen, and -1 only before the first switch. Screen 0 uses the
     * -1 to choose between setStateSimple(3) and popScreen.
     */
    private static int previousScreen = -1;
    /**
     * Back-stack of screen ids saved by pushScreen. It holds at most 100 entries; a deeper push
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int[] screenStack = new int[100];
    /**
     * Number of live entries in screenStack; reset to 0 whenever screen 1 is shown.
     */
    private static int stackDepth;
    /**
     * Where the difficulty screen (4) goes after a choice: 0 resumes the career and enters state
     * 5, 1 pops back to options, 2 pushes opponent screen 2. Actions 43 and 20 set it to 2 and 1.
     */
    static int transitionKind = 0;
    /**
     * Confirm-dialog page: -1 means no dialog, 0 shows the first text and 1 the second. Reaching 2
     * closes the dialog. While it is 0 or more, updateMenu handles only dialog keys.
     */
    private static int dialogPage = -1;
    /**
     * Text id shown on page 0.
     */
    private static int dialogTextA;
    /**
     * Text id shown on page 1; -1 makes the dialog close right after its confirm action runs.
     */
    private static int dialogTextB;
    /**
     * Chooses the work done on reaching page 1. Type 0 clears saved progress and then does type
     * 1's work too. Type 1 reloads the level tables and resets the career. Type 2 calls
     * destroyApp(true). Type 3 closes the in-fight menu and ends a running fight.
     */
    private static int dialogType;
    /**
     * Highlight slot remembered for screen 1 and updated on every move there, so a return to the
     * main menu restores it.
     */
    static int lastSelectedIndex = 3;
    // Per screen: text table, title, sound, menu entries (-1 = gap), back action, select action
    private static short[][] screenTable = {
            { 1, 35, -1, 37, 36, -1, 32 },
            { 1, 2, 0, 3, 43, 15, -1, 4, 5, 6, 7, -1, 32 },
            { 1, 8, 0, 9, 10, 11, 1, 32 },
            { 1, -1, -1, 17, 4, 5, 19, 18, 1, 32 },
            { 1, 20, 0, 21, 22, 23, 1, 32 },
            { 1, 4, -1, 45, 47, 20, 40, 39, 1, 32 },
            { 1, 4, -1, 45, 47, 1, 32 },
            { 1, 57, -1, 59, 61, 63, 65, 84, 86, 1, 32 },

    };
    /**
     * Per layoutRow: [0] is the uiSprites index for entry text, [2] the palette for unselected
     * entries, [3] the y the list is centred on and [4] the gap between entries. switchScreen sets
     * layoutRow to 0, so row 1 applies only before the first switch.
     */
    private static short[][] listLayouts = { { 0, 2, 0, 102, 10 }, { 0, 1, 0, 110, 10 } };
    /**
     * Row index into screenTable; it is assigned only in switchScreen.
     */
    static int currentScreen;
    /**
     * Slot index into the current row, kept between 3 and length-3 by the move logic. A move skips
     * a single -1 gap.
     */
    static int selectedIndex = 3;
    private static int layoutRow = 1;
    /**
     * True while the select animation in effects[73] plays. Input is ignored until it finishes,
     * and then the highlighted entry's action runs.
     */
    static boolean selectAnimating = false;
    /**
     * Set to 50 on a select press, grows by frameDelta>>2 on each update and is capped at 110.
     */
    private static int selectAnimTimer;

    /**
     * Draws the empty bar frame 9 with the full clip, then clips to a strip hpBarWidth*current/max
     * px wide and draws fill frame 7, so only that strip of the fill shows. Both fills stay
     * anchored to the outer screen edges, 9 px in. max must be non-zero, or the division throws
     * ArithmeticException.
     */
    private static void drawHpBar(Graphics g, int x, int y, int current,
            int max, boolean mirrored) {
        g.setClip(0, 0, 176, 220);
        GameEngine.sprites[89].draw(g, 9, mirrored ? 176 : 0, 0,
                mirrored ? 1 : 0);
        // Multiplying before dividing keeps precision. Example: 40 of 100 gives 54*40/100 = 21 px.
        int width = hpBarWidth * current / max;
        int offset = 9;
        // Example: a width of 27 gives a mirrored strip from x 140 to 167, ending 9 px from the
        // right edge.
        if (mirrored) {
            offset = 176 - width - 9;
        }
        // The clip limits frame 7 to the filled strip; frame 9 was drawn earlier under the full
        // clip, so it is shown whole.
        g.setClip(offset, 0, width, 220);
        GameEngine.sprites[89].draw(g, 7, mirrored ? 176 : 0, 0,
                mirrored ? 1 : 0);
    }

    /**
     * Same clip-and-draw scheme as drawHpBar, using spBarWidth, empty frame 13 and fill frame 11.
     */
    private static void drawSpBar(Graphics g, int x, int y, int current,
            int max, boolean mirrored) {
        g.setClip(0, 0, 176, 220);
        GameEngine.sprites[89].draw(g, 13, mirrored ? 176 : 0, 0,
                mirrored ? 1 : 0);
        // Example: 30 of 60 SP gives 54*30/60 = 27 px.
        int width = spBarWidth * current / max;
        int offset = 9;
        if (mirrored) {
            offset = 176 - width - 9;
        }
        g.setClip(offset, 0, width, 220);
        GameEngine.sprites[89].draw(g, 11, mirrored ? 176 : 0, 0,
                mirrored ? 1 : 0);
    }

    /**
     * Paints the fight HUD in layers. The backdrop and round frame are drawn only while
     * dirtyStatic is set, the bars only while dirtyHud is set, and the timer on every call.
     * Callers set the flags after changing HP, SP or the round.
     */
    static void paintScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
        GameEngine.uiSprites[0].setPalette(0);

        if (dirtyStatic) {
            dirtyStatic = false;
            // Frames 0 and 1 of sprites[89] form the backdrop, which covers the old bars, names
            // and round frame.
            GameEngine.sprites[89].draw(g, 0, 0, 0, 0);
            GameEngine.sprites[89].draw(g, 1, 0, 0, 0);
            // The player's name goes on the left at x 12 and the opponent's on the right at x 164.
            BattleState.drawFighterName(g, BattleState.playerBoxer.stats[9], 1, 0, 12, 10, 20);
            BattleState.drawFighterName(g, BattleState.opponentBoxer.stats[9], 1, 0, 164, 10, 24);
            // fightRound 1 selects frame 4. Every round from 3 up shares frame 6.
            GameEngine.sprites[89].draw(g,
                    BattleState.fightRound < 4 ? 3 + BattleState.fightRound : 6,
                    0, 0, 0);
            // The backdrop has just covered the bars, so they must be redrawn in this same call.
            dirtyHud = true;
        }
        Graphics graphics = g;
        if (dirtyHud) {
            dirtyHud = false;
            // Each side is skipped while its boxer is null. stats[14] is measured against column
            // 26 of boxerGrid row stats[9], and stats[15] against column 27.
            if (BattleState.playerBoxer != null) {
                drawHpBar(graphics, 0, 0, BattleState.playerBoxer.stats[14], GameDataLoader.boxerGrid[BattleState.playerBoxer.stats[9]][26],
                        false);
                drawSpBar(graphics, 0, 0, BattleState.playerBoxer.stats[15], GameDataLoader.boxerGrid[BattleState.playerBoxer.stats[9]][27],
                        false);
            }
            if (BattleState.opponentBoxer != null) {
                drawHpBar(graphics, 0, 0, BattleState.opponentBoxer.stats[14], GameDataLoader.boxerGrid[BattleState.opponentBoxer.stats[9]][26],
                        true);
                drawSpBar(graphics, 0, 0, BattleState.opponentBoxer.stats[15], GameDataLoader.boxerGrid[BattleState.opponentBoxer.stats[9]][27],
                        true);
            }
            // Restores the full clip, because the last bar call left it on a fill strip.
            graphics.setClip(0, 0, 176, 220);
        }
        // Blacks out the timer box on every call, because the new text is drawn over it without a
        // full repaint.
        graphics.setColor(0);
        graphics.fillRect(70, 6, 37, 12);
        GameEngine.uiSprites[0].setPalette(0);
        Sprite hudSprite = GameEngine.uiSprites[0];
        // Remaining time in milliseconds, shown as "mm : ss"
        long timeLeft = (int) BattleState.roundTimeLeft;
        // A negative time clamps to 0, so the display stops at 00 : 00.
        timeLeft = timeLeft < 0 ? 0 : timeLeft;
        // Example: 83500 ms gives 83 s, then 23 seconds and 1 minute, drawn as "01 : 23". Minutes
        // are padded to two digits only below 10, so 100 or more prints three digits.
        int total = (int) (timeLeft /= 1000);
        timeLeft = total % 60;
        total /= 60;
        String formatted = total < 10 ? new StringBuffer().append("0").append(total).toString() : new StringBuffer().append("").append(total).toString();
        formatted = timeLeft < 10 ? new StringBuffer().append(formatted).append(" : 0").append(timeLeft).toString() : new StringBuffer().append(formatted).append(" : ").append(timeLeft).toString();
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the text on x 88.
        hudSprite.drawString(graphics, formatted, 88, 10, 17);
    }

    /**
     * Per-frame credits step; the scroll is not scaled by frameDelta. The 65536 key leaves to
     * engine state 4 and the main menu.
     */
    static void updateCredits() {
        if (GameEngine.isKeyDown(65536)) {
            GameEngine.setStateSimple(4);
            // Returns to screen 1 without a push; switchScreen then empties the back-stack.
            switchScreen(1, 0);
        }
        // Holding the 2304 keys doubles the speed to -10 px per update. Holding 1028 keeps
        // whatever speed was set last. Otherwise the speed goes back to -5.
        if (GameEngine.isKeyLatched(2304)) {
            scrollSpeed = -10;
        } else {
            if (!GameEngine.isKeyLatched(1028)) {
                scrollSpeed = -5;
            }
        }
        listScroll += scrollSpeed;
        // Once the last line has passed above the window, the list restarts below it. Example:
        // with 30 lines it wraps when listScroll drops below -600 and jumps back to 145.
        if (listScroll < -itemCount * 20) {
            listScroll = 145;
        }
    }

    static void drawCredits(Graphics g) {
        GameEngine.sprites[97].draw(g, 30, 0, 0, 0);

        ByteCodec.drawText(g, GameEngine.uiSprites, null, 1, 6, 0, 88, 12, 17);
        g.setClip(0, 60, 176, 145);
        for (int i = 0; i < itemCount; ++i) {
            // Line i sits i*20 px down the list; adding 60 converts that to screen y.
            int y = i * 20 + listScroll;
            // Lines more than 10 px above the window or below its bottom are skipped; the clip
            // trims lines that are only partly visible.
            if (y < -10 || y > 145) continue;
            if (i != 1 && i != 0) {
                ByteCodec.drawText(g, GameEngine.uiSprites, null, 3, i + 0, 0, 88, y + 60, 17);
                continue;
            }
            ByteCodec.colorIndex = 0;
            ByteCodec.drawTextBytes(g, GameEngine.uiSprites, null, i == 1 ? versionLabelBytes : titleLabelBytes,
                    0, i == 1 ? versionLabelBytes.length : titleLabelBytes.length, 88, y + 60, 17);
        }
        // Restores the full clip so the soft-key labels are not cut off at the credits window.
        g.setClip(0, 0, 176, 220);
        GameEngine.drawLabels(1, 1, -1, -1);
    }

    private static byte[] versionLabelBytes;
    private static byte[] titleLabelBytes;

    /**
     * Every screen change runs through here. It records previousScreen, resets the highlight to
     * the first slot, restarts effects[72], plays the screen's sound when drawing is enabled and
     * its sound cell is not -1, then enters engine state 4 with the screen id. It leaves the stack
     * alone except on screen 1.
     */
    static void switchScreen(int screen, int direction) {
        previousScreen = currentScreen;
        currentScreen = screen;
        layoutRow = 0;
        if (GameEngine.drawEnabled && screenTable[currentScreen][2] != -1) {
            ByteCodec.playSound(screenTable[currentScreen][2]);
        }
        // Slot 3 is the first entry cell of every row; screen 1 replaces it with its remembered
        // slot just below.
        selectedIndex = 3;
        GameEngine.effects[72].setAnim(4);
        if (currentScreen == 1) {
            selectedIndex = lastSelectedIndex;
            // The main menu is the bottom of the back-stack, so every screen pushed on the way
            // to a match is dropped when it shows again.
            stackDepth = 0;
        }
        GameEngine.setState(4, screen);
    }

    /**
     * Saves currentScreen before switching so that popScreen returns to it. Each push must be
     * matched by a pop or by a return to screen 1, which empties the stack.
     */
    static void pushScreen(int screen) {
        screenStack[stackDepth] = currentScreen;
        stackDepth++;

        switchScreen(screen, 0);
    }

    /**
     * Returns to the screen saved by the last pushScreen. Popping with stackDepth 0 reads index -1
     * and throws ArrayIndexOutOfBoundsException, so every back action relies on an earlier push.
     */
    private static void popScreen() {
        --stackDepth;
        int screen = screenStack[stackDepth];
        switchScreen(screen, 0);
    }

    /**
     * Per-frame menu logic. While a dialog is open it handles only dialog keys and returns early.
     * Otherwise it moves the highlight, runs back, select or entry actions, advances the menu
     * effects and the exit timer, and calls markRedraw.
     */
    static void updateMenu() {
        // Loads menu music when screen 1 runs without sound slot 0 loaded. The sprites are
        // released first. Resource group 17 is opened unless loadedGroup is already 17 and
        // loadedIndex is negative. Chunks 0 and 1 then become sound slots 0 and 9; slot 9 is what
        // action 46 plays as a preview.
        if (ByteCodec.sounds[0] == null && currentScreen == 1) {
            GameEngine.releaseMainSprites();
            if (GameEngine.loadedGroup != 17 || 0 <= GameEngine.loadedIndex) {
                GameDataLoader.openResource(new StringBuffer().append("/").append(ByteCodec.nameTable[17]).toString());
                GameEngine.loadedGroup = 17;
            }
            ByteCodec.loadSound(GameDataLoader.readChunk(0), 0);
            ByteCodec.loadSound(GameDataLoader.readChunk(1), 9);
            GameEngine.loadedIndex = 0;
            ByteCodec.playSound(0);
        }
        // On screen 0 a pending repaint resets the highlight to the first slot.
        if (GameEngine.needRepaint && currentScreen == 0) {
            selectedIndex = 3;
        }

        menuUpdate: {
            // Dialog keys: 32768 advances the page, and 65536 cancels, but only from page 0.
            if (dialogPage >= 0) {
                if (GameEngine.isKeyDown(32768)) {
                    // The type's work runs once, on the step from page 0 to page 1. Example:
                    // startDialog(116, 49, 0) runs type 0 here and stays on page 1 to show text
                    // 49; the next press reaches page 2 and closes the dialog.
                    if (++dialogPage == 1) {
                        switch (dialogType) {
                            // Type 0 has no break, so it also does type 1's work: the level tables
                            // are reloaded, record 1 is cleared and the career is reset.
                            case 0: {
                                GameDataLoader.clearRecord(2);
                                GameDataLoader.resetProgress();
                            }
                            case 1: {
                                GameDataLoader.loaded = false;
                                GameDataLoader.loadLevelTables();
                                GameDataLoader.clearRecord(1);
                                GameState.resetCareer();
                                break;
                            }
                            case 2: {
                                GloftKOFI.instance.destroyApp(true);
                                break;
                            }
                            case 3: {
                                GameEngine.setMenuOpen(false);
                                GameEngine.forcedState = -1;
                                // Only savedState 6 ends the fight: the battle is sent to state
                                // 999 and fightQuit is set.
                                switch (GameEngine.savedState) {
                                    case 6: {
                                        BattleState.requestState(999);
                                        BattleState.fightQuit = true;
                                    }
                                }
                                // Closing the in-fight menu restores the main-menu highlight for
                                // the next time screen 1 is used.
                                selectedIndex = lastSelectedIndex;
                                break;
                            }
                            case 4: {
                                dialogPage = -1;
                            }
                        }
                    }
                    // A one-page dialog (dialogTextB -1) skips page 1, so after its action it goes
                    // straight to page 2 and closes in the same call.
                    if (dialogTextB == -1) {
                        ++dialogPage;
                    }
                    if (dialogPage >= 2) {
                        if (dialogType == 4) {
                            handleAction(GameEngine.forcedState);
                            GameEngine.forcedState = -1;
                        }
                        dialogPage = -1;
                    }
                    GameEngine.needRepaint = true;
                }
                // Cancel works only on page 0, so a confirmed dialog cannot be backed out of.
                // Cancelling replays sound 0 and clears fightQuit.
                if (GameEngine.isKeyDown(65536) && dialogPage < 1) {
                    dialogPage = -1;
                    if (dialogType == 4) {
                        dialogPage = 1;
                    } else {
                        ByteCodec.playSound(0);
                    }
                    BattleState.fightQuit = false;
                    GameEngine.needRepaint = true;
                }
                // While a dialog is shown, none of the list logic below runs, so keys never reach
                // the entries.
                return;
            }
            short[] screenRow = screenTable[currentScreen];
            // effects[72] is advanced only on screens 1, 2, 4 and 5; drawMenu draws it only on
            // screens 1 and 2.
            if (currentScreen == 1 || currentScreen == 2 || currentScreen == 4 || currentScreen == 5) {
                GameEngine.effects[72].update(GameEngine.frameDelta);
            }
            // Each update while cheatActivated is set runs action 56. Only screens 1 and 3 handle
            // it, and both push cheat screen 7.
            if (GameEngine.cheatActivated) {
                handleAction(56);
            }
            if (!selectAnimating) {
                // A move takes either an edge press in keysPressed or a latched held key. Moving
                // up skips a single -1 gap, and going below slot 3 wraps to the last slot,
                // length-3. Example on row 1: from slot 7 up to 6, which is -1, so 5; from 3, up
                // wraps to 10.
                if ((GameEngine.keysPressed & 1028) != 0 || GameEngine.isKeyLatched(1028)) {
                    selectedIndex--;
                    if (screenRow[selectedIndex] == -1) {
                        selectedIndex--;
                    }
                    if (selectedIndex < 3) {
                        selectedIndex = screenRow.length - 3;
                    }
                    if (currentScreen == 1) {
                        // Only main-menu moves are remembered.
                        lastSelectedIndex = selectedIndex;
                    }
                } else if ((GameEngine.keysPressed & 2304) != 0 || GameEngine.isKeyLatched(2304)) {
                    // Example on row 1: from slot 5 down to 6, which is -1, so 7. From 10 down to
                    // 11, whose back cell is -1, so 12, which wraps to 3.
                    selectedIndex++;
                    if (screenRow[selectedIndex] == -1) {
                        selectedIndex++;
                    }
                    if (selectedIndex > screenRow.length - 3) {
                        selectedIndex = 3;
                    }
                    if (currentScreen == 1) {
                        lastSelectedIndex = selectedIndex;
                    }
                } else if (GameEngine.isKeyDown(65536)) {
                    // The back cell (length-2) runs only when it is not -1; rows 0 and 1 have no
                    // back action.
                    if (screenRow[screenRow.length - 2] != -1) {
                        handleAction(screenRow[screenRow.length - 2]);
                    }
                } else if (GameEngine.isKeyDown(32768)) {
                    // The select cell (length-1) is 32 in every row, and handleAction turns 32
                    // into the highlighted entry's own id.
                    if (screenRow[screenRow.length - 1] != -1) {
                        handleAction(screenRow[screenRow.length - 1]);
                    }
                } else if ((GameEngine.keysPressed & 16416) != 0) {
                    // The 16416 keys select with an animation: input stays locked while
                    // effects[73] plays.
                    selectAnimating = true;
                    selectAnimTimer = 50;
                    GameEngine.effects[73].setAnim(5, 0);
                }
            }
            if (selectAnimating) {
                if (GameEngine.effects[73].isDone()) {
                    selectAnimating = false;
                    // When the animation ends, the entry's id runs directly rather than through
                    // action 32.
                    handleAction(screenRow[selectedIndex]);
                } else {
                    GameEngine.effects[73].update(GameEngine.frameDelta);
                }
            }
            // During a fight, exitTimer moves toward 110 by a fraction of the remaining distance
            // on each update, and a repaint is asked for only while it still moves. Example: with
            // frameDelta 40, starting from 0 the step is 110*20/110 = 20, then 90*20/110 = 16. The
            // integer step reaches 0 once 110 - exitTimer is 5 or less.
            if (BattleState.activeState != -1 && BattleState.activeState != 999) {
                int remaining = 110 - GameEngine.exitTimer;
                int step = remaining * ((int)GameEngine.frameDelta >> 1);
                GameEngine.exitTimer += step /= 110;
                GameEngine.needRepaint = step > 0;
            }
            if (selectAnimating && (selectAnimTimer = (int) (selectAnimTimer + (GameEngine.frameDelta >> 2))) > 110) {
                selectAnimTimer = 110;
            }
            // Screen 0 keeps effects[74] on looping animation 6, which drawMenu checks before
            // drawing it.
            if (currentScreen == 0) {
                if (GameEngine.effects[74].anim != 6) {
                    GameEngine.effects[74].setAnim(6, -1);
                }
                GameEngine.effects[74].update(GameEngine.frameDelta);
            }
            // Requests a redraw on every update, whatever happened above.
            GameEngine.markRedraw();
        }
    }

    /**
     * Paints only when needRepaint is set, then clears it. During a fight (activeState neither -1
     * nor 999) the fight scene is drawn behind and the list sits 10 px higher.
     */
    static void drawMenu(Graphics graphics) {
        // Added to the list's top y: 10 outside a fight and 0 during one.
        int yPad = 10;
        if (GameEngine.needRepaint) {
            // Outside a fight, or while nextState is -1, backdrop frame 30 goes to screenGraphics;
            // screen 0 gets no backdrop. During a fight the fight scene is drawn, then blacked out
            // below y 42, or entirely in state 20, to make room for the list.
            if (BattleState.activeState == -1 || BattleState.nextState == -1 || BattleState.activeState == 999) {
                if (currentScreen != 0) {
                    GameEngine.sprites[97].draw(GameEngine.screenGraphics, 30, 0, 0, 0);
                }
            } else {
                yPad = 0;
                BattleState.updateLayerScroll(BattleState.scrollX, 0, BattleState.cameraAngleSmooth);
                BattleState.drawStateScreen(graphics);
                graphics.setColor(0);
                if (BattleState.activeState == 20) {
                    graphics.fillRect(0, 0, 176, 220);
                } else {
                    graphics.fillRect(0, 42, 176, 178);
                }
            }
            // Outside a fight, the whole screen is cleared and the backdrop is drawn on graphics
            // itself.
            if (BattleState.activeState == -1 || BattleState.activeState == 999) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                GameEngine.sprites[97].draw(graphics, 30, 0, 0, 0);
            }
            Sprite entryFont = GameEngine.uiSprites[listLayouts[layoutRow][0]];
            // The same layout font index goes to drawText and textWidth, so measured widths match
            // the drawn text.
            int fontIndex = listLayouts[layoutRow][0];
            short[] screenRow = screenTable[currentScreen];
            int lineHeight = entryFont.metrics[0] & 0xFF;
            int entryGap = listLayouts[layoutRow][4];
            // The block height counts every slot from index 3 to length-3, gaps included.
            // metrics[0] is read as an unsigned byte. Example: 12 px text with a 10 px gap gives
            // row 1's eight slots 12*8+10*7 = 166 px, so minY is 102-83 = 19 on layoutRow 0.
            int height = lineHeight * (screenRow.length - 4 - 1) + entryGap * (screenRow.length - 4 - 2);
            int baseX = 88;
            // minY centres the block on the layout's y [3]; stepY moves from one entry's top to
            // the next.
            int minY = listLayouts[layoutRow][3] - (height >> 1);
            int stepY = lineHeight + entryGap;
            int textAnchor = 17;
            // Screens 1 and 2 are left-aligned at x 3 with anchor 20 (Graphics.TOP |
            // Graphics.LEFT); the rest are centred on x 88 with anchor 17.
            switch (currentScreen) {
                case 1: 
                case 2: {
                    baseX = 3;
                    textAnchor = 20;
                }
            }
            int y = minY + yPad;
            // While GameEngine.running is set, the background is painted again: frame 30 on
            // screens other than 0, plain black on screen 0.
            if (GameEngine.running) {
                if (currentScreen != 0) {
                    GameEngine.sprites[97].draw(GameEngine.screenGraphics, 30, 0, 0, 0);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                }
            }
            // The title (cell 1) is drawn only outside a fight: 30 px above the list on screen 0
            // and at y 13 elsewhere.
            if (screenRow[1] != -1 && (BattleState.activeState == -1 || BattleState.activeState == 999)) {
                entryFont.setPalette(0);
                if (currentScreen == 0) {
                    ByteCodec.drawText(graphics, GameEngine.uiSprites, null, screenRow[0], screenRow[1], 0, 88, y - 30, 17);
                } else {
                    ByteCodec.drawText(graphics, GameEngine.uiSprites, null, screenRow[0], screenRow[1], 0, 88, 13, 17);
                }
            }
            // Only slots 3 to length-3 are entries; the last two cells are the back and select
            // actions.
            for (int i = 3; i < screenRow.length - 2; ++i) {
                // y advances only for real entries, so a -1 slot takes no space on screen even
                // though the height above counts it.
                if (screenTable[currentScreen][i] != -1) {
                    if (i == selectedIndex) {
                        // The selected entry uses palette 0; the other entries use layout palette
                        // [2].
                        entryFont.setPalette(0);
                        ByteCodec.drawText(graphics, GameEngine.uiSprites, null, screenRow[0], screenRow[i], fontIndex, baseX, y, textAnchor);
                        if (currentScreen != 0) {
                            // The highlight bar is frame 49 of sprites[97]. On centred screens it
                            // is centred on x 88 from its rect width, and its top sits gap/2 + 1
                            // px above the text. Example: a 10 px gap puts it 6 px above y.
                            int highlightX = baseX;
                            int[] highlightRect = ByteCodec.frameRect(GameEngine.sprites[97], 49);
                            if (textAnchor == 17) {
                                highlightX = 88 - (highlightRect[2] >> 1);
                            }
                            int highlightY = y - entryGap / 2 - 1;
                            // While a selection is animating, the animated effects[73] replaces
                            // the static highlight.
                            if (selectAnimating) {
                                GameEngine.effects[73].setPosition(highlightX, highlightY);
                                GameEngine.effects[73].draw(graphics);
                            } else {
                                GameEngine.sprites[97].drawFrameDeferred(49, highlightX, highlightY, 0);
                            }
                        } else if (GameEngine.effects[74].anim == 6) {
                            // Screen 0 marks its selection with effects[74], 6 px left of x 88,
                            // once updateMenu has set its animation to 6.
                            GameEngine.effects[74].setPosition(baseX - 6, y);
                            GameEngine.effects[74].draw(graphics);
                        }
                        if (currentScreen == 1 || currentScreen == 2) {
                            // On screens 1 and 2, effects[72] sits 4 px right of the end of the
                            // entry text and 2 px up, using textWidth of that same text.
                            GameEngine.effects[72].setPosition(baseX + 4 + ByteCodec.textWidth(GameEngine.uiSprites[fontIndex], screenRow[0], screenRow[i]), y - 2);
                            GameEngine.effects[72].draw(graphics);
                        }
                    } else {
                        entryFont.setPalette(listLayouts[layoutRow][2]);
                        ByteCodec.drawText(graphics, GameEngine.uiSprites, null, screenRow[0], screenRow[i], fontIndex, baseX, y, textAnchor);
                        ByteCodec.frameRect(GameEngine.sprites[97], 49);
                    }
                    y += stepY;
                    continue;
                }
            }
            // A screen-2 entry whose skillFlags value is not 1 is locked. Its note text is drawn
            // unless unlockOpponents is set.
            if (currentScreen == 2 && GameState.difficultyFlags[selectedIndex - 3] != 1 && !GameEngine.unlockOpponents) {
                // The locked note is text 82 of table 1, drawn in a box at x 90, y 96.
                ByteCodec.drawTextBox(graphics, GameEngine.uiSprites, 2, null, 1, 82, 0, 90, 96, 120, 85, 0, 3);
            }
            // The screen is blacked out down to y 205. Page 0 gets back label 37 and select label
            // 36 from table 1. Page 1 gets only select label 68, which matches cancel working only
            // on page 0.
            if (dialogPage >= 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 205);
                int textId = 0;
                if (dialogPage == 0) {
                    textId = dialogTextA;
                    GameEngine.drawHudButtons(1, 37, 1, 36, true);
                } else if (dialogPage == 1) {
                    textId = dialogTextB;
                    GameEngine.drawHudButtons(-1, -1, 1, 68, true);
                }
                // Height of textId when wrapped to 156 px, the same width drawTextBox uses at x
                // 10.
                int textHeight = ByteCodec.wrappedTextHeight(GameEngine.uiSprites, null, 1, textId, 0, 156, 999999, 0);
                Graphics g = graphics;
                textHeight += 20;
                // Centres the text plus 20 px on y 110, with 20 px gradient bands above and below.
                // Example: a 60 px text becomes 80 px, textY is 70, and the bands start at 50 and 150.
                int textY = 110 - textHeight / 2;
                int blockHeight = textHeight;
                int blockY = textY;
                ByteCodec.fillGradient(g, 0, blockY - 20, 176, 20, 16777216, -587202560);
                ByteCodec.fillGradient(g, 0, blockY + blockHeight, 176, 20, -587202560, 16777216);
                ByteCodec.drawTextBox(g, GameEngine.uiSprites, 2, null, 1, textId, 0, 10, textY, 156, textHeight, 0, 3);
            } else {
                // While a locked screen-2 entry is highlighted, only the back button is drawn.
                if (currentScreen == 2 && GameState.difficultyFlags[selectedIndex - 3] != 1) {
                    int backTable = screenRow[0];
                    int backAction = screenRow[screenRow.length - 2] == -1 ? -1 : screenRow[screenRow.length - 2];
                    GameEngine.drawHudButtons(backTable, backAction, -1, -1, true);
                } else {
                    int backTable = screenRow[0];
                    int backAction = screenRow[screenRow.length - 2] == -1 ? -1 : screenRow[screenRow.length - 2];
                    int selectTable = screenRow[0];
                    int selectAction = screenRow[screenRow.length - 1] == -1 ? -1 : screenRow[screenRow.length - 1];
                    GameEngine.drawHudButtons(backTable, backAction, selectTable, selectAction, true);
                }
            }
            // Cleared last, so later frames skip painting until something asks for a repaint
            // again.
            GameEngine.needRepaint = false;
        }
    }

    /**
     * Runs action actionId for the current screen. Ids a screen does not list are ignored. Action 32
     * is the select cell; it re-dispatches the highlighted entry's id.
     */
    private static void handleAction(int actionId) {
        // Case 32 on each screen recurses once with the highlighted id. No row holds 32 as an
        // entry, so the recursion stops there.
        dispatch: {
            switch (currentScreen) {
                case 0: {
                    switch (actionId) {
                        // 36 turns sound on and 37 turns it off. Both then leave screen 0: to
                        // engine state 3 while previousScreen is -1, or back through the stack
                        // otherwise.
                        case 36: {
                            ByteCodec.soundEnabled = true;
                            if (previousScreen == -1) {
                                GameEngine.setStateSimple(3);
                            } else {
                                popScreen();
                            }
                            // Menu music restarts only when no fight is running.
                            if (BattleState.activeState != -1 && BattleState.activeState != 999) break;
                            ByteCodec.playSound(0);
                            break;
                        }
                        case 37: {
                            ByteCodec.soundEnabled = false;
                            ByteCodec.stopSounds();
                            if (previousScreen == -1) {
                                GameEngine.setStateSimple(3);
                                break;
                            }
                            popScreen();
                            break;
                        }
                        case 32: {
                            handleAction(screenTable[currentScreen][selectedIndex]);
                            break;
                        }
                    }
                    break dispatch;
                }
                case 1: {
                    switch (actionId) {
                        case 1: {
                            GameEngine.markRedraw();
                            break dispatch;
                        }
                        // Confirm exit: type 2 calls destroyApp(true) once confirmed, and the
                        // music stops while the question is shown.
                        case 7: {
                            startDialog(117, -1, 2);
                            ByteCodec.stopSounds();
                            break dispatch;
                        }
                        case 44: {
                            GameEngine.dataVersion = 0;
                            GameEngine.setDifficulty(1);
                            BattleState.gameMode = 3;
                            BattleState.stageId = 1;
                            GameEngine.loadScript(GameEngine.buildFightScript((short) 0, (short) 1, (short) 3, (short) 0, (short) 1, false), true);
                            break dispatch;
                        }
                        // Quick start at difficulty 0 in mode 0 on stage 1 + randomInt() % 3,
                        // which is 1 to 3 for a non-negative random value. DialogBox 9 then takes
                        // over.
                        case 3: {
                            GameEngine.dataVersion = 0;
                            GameEngine.setDifficulty(0);
                            BattleState.gameMode = 0;
                            BattleState.stageId = 1 + ByteCodec.randomInt() % 3;
                            DialogBox.open(9, 0, 0, 1);
                            break dispatch;
                        }
                        case 5: {
                            StartupConfig.openHelp();
                            break dispatch;
                        }
                        // Hands off to script 4, with engine state 4 queued after it; the sprites
                        // are released first.
                        case 15: {
                            GameEngine.nextState = 4;
                            GameEngine.releaseMainSprites();
                            GameEngine.runScriptById((short) 4, true);
                            break dispatch;
                        }
                        case 6: {
                            // Opens the credits: table 3 text is loaded and engine state 18
                            // entered. The scroll starts at 145, so the first line enters at the
                            // bottom of the window.
                            GameEngine.loadTextResource(3, 0, 2);
                            GameEngine.setStateSimple(18);
                            itemCount = ByteCodec.textOffsets[3].length;
                            scrollSpeed = -5;
                            listScroll = 145;
                            // The first credits label is text 1 of table 3 with appVersion
                            // appended. It is built once, so appVersion must be non-null by then.
                            // The second label is rebuilt each time.
                            if (versionLabelBytes == null) {
                                int start = ByteCodec.chunkOffset(3, 1);
                                int length = ByteCodec.chunkLength(3, 1, start);
                                byte[] bytes = ByteCodec.chunks[3];
                                String label = new String(bytes, start, length);
                                String labelText = label.concat(appVersion);
                                versionLabelBytes = GameState.encodeUtf8(labelText);
                            }
                            titleLabelBytes = GameState.encodeUtf8("KO FIGHTERS");
                            break dispatch;
                        }
                        case 32: {
                            handleAction(screenTable[currentScreen][selectedIndex]);
                            break dispatch;
                        }
                        case 4: {
                            // Before options are pushed, the sound and vibration entries of rows 5
                            // and 6 are set to match the current flags: 45 while sound is on,
                            // since 45 turns it off, and 46 while it is off. Vibration works the
                            // same way with 47 and 48.
                            ByteCodec.stopSounds();
                            screenTable[5][3] = (short) (ByteCodec.soundEnabled ? 45 : 46);
                            screenTable[6][3] = (short) (ByteCodec.soundEnabled ? 45 : 46);
                            screenTable[5][4] = (short) (ByteCodec.vibrationEnabled ? 47 : 48);
                            screenTable[6][4] = (short) (ByteCodec.vibrationEnabled ? 47 : 48);
                            pushScreen(5);
                            break dispatch;
                        }
                        case 43: {
                            GameEngine.dataVersion = 0;
                            // Order matters: pushScreen resets opponentIndex to 3, so the offset
                            // is added afterwards to preselect the current difficulty (difficulty
                            // 1 selects index 4).
                            pushScreen(4);
                            // transitionKind 2 sends the difficulty choice on to opponent select.
                            transitionKind = 2;
                            selectedIndex += GameEngine.difficulty;
                            break dispatch;
                        }
                        case 56: {
                            pushScreen(7);
                            break dispatch;
                        }
                    }
                    break dispatch;
                }
                case 2: {
                    // Locked entries ignore every action except back (1), unless unlockOpponents is set.
                    if (GameState.difficultyFlags[selectedIndex - 3] != 1 && !GameEngine.unlockOpponents && actionId != 1) break dispatch;
                    switch (actionId) {
                        case 1: {
                            popScreen();
                            break dispatch;
                        }
                        // Each entry picks stage actionId - 8 in mode 0, then DialogBox 3 takes
                        // over.
                        case 9: {
                            BattleState.gameMode = 0;
                            BattleState.stageId = 1;
                            DialogBox.open(3, 0, 0, 0);
                            break dispatch;
                        }
                        case 10: {
                            BattleState.gameMode = 0;
                            BattleState.stageId = 2;
                            DialogBox.open(3, 0, 0, 0);
                            break dispatch;
                        }
                        case 11: {
                            BattleState.gameMode = 0;
                            BattleState.stageId = 3;
                            DialogBox.open(3, 0, 0, 0);
                            break dispatch;
                        }
                        case 12: {
                            BattleState.gameMode = 0;
                            BattleState.stageId = 4;
                            DialogBox.open(3, 0, 0, 0);
                            break dispatch;
                        }
                        case 13: {
                            BattleState.gameMode = 0;
                            BattleState.stageId = 5;
                            DialogBox.open(3, 0, 0, 0);
                            break dispatch;
                        }
                        case 14: {
                            BattleState.gameMode = 0;
                            BattleState.stageId = 6;
                            DialogBox.open(3, 0, 0, 0);
                            break dispatch;
                        }
                        case 32: {
                            handleAction(screenTable[currentScreen][selectedIndex]);
                            break dispatch;
                        }
                    }
                    break dispatch;
                }
                case 3: {
                    switch (actionId) {
                        // Screen 3 is the in-fight menu: 1 and 17 close it, and 17 also resumes
                        // sound.
                        case 1: {
                            GameEngine.setMenuOpen(false);
                            break dispatch;
                        }
                        case 17: {
                            GameEngine.setMenuOpen(false);
                            ByteCodec.resumeSound();
                            break dispatch;
                        }
                        case 18: {
                            startDialog(117, -1, 2);
                            break dispatch;
                        }
                        case 19: {
                            // A type 3 confirm quits a running fight when savedState is 6.
                            startDialog(118, -1, 3);
                            break dispatch;
                        }
                        case 4: {
                            // Like action 4 on screen 1, but it pushes row 6, the shorter options
                            // list, and does not stop sounds.
                            screenTable[5][3] = (short) (ByteCodec.soundEnabled ? 45 : 46);
                            screenTable[6][3] = (short) (ByteCodec.soundEnabled ? 45 : 46);
                            screenTable[5][4] = (short) (ByteCodec.vibrationEnabled ? 47 : 48);
                            screenTable[6][4] = (short) (ByteCodec.vibrationEnabled ? 47 : 48);
                            pushScreen(6);
                            break dispatch;
                        }
                        case 5: {
                            StartupConfig.openHelp();
                            break dispatch;
                        }
                        case 56: {
                            pushScreen(7);
                            break dispatch;
                        }
                        case 32: {
                            handleAction(screenTable[currentScreen][selectedIndex]);
                            break dispatch;
                        }
                    }
                    break dispatch;
                }
                case 4: {
                    switch (actionId) {
                        case 1: {
                            popScreen();
                            break dispatch;
                        }
                        // The three difficulty entries follow one pattern with values 0, 1 and 2.
                        // Only paths 0 and 1 store difficultyIndex; path 2 leaves it and pushes
                        // screen 2. Path 0 resumes the career with argument 20 and enters state 5.
                        case 21: {
                            if (transitionKind == 0) {
                                GameEngine.setDifficulty(0);
                                GameState.difficultyIndex = 0;
                                GameState.resumeCareer(20);
                                GameEngine.setStateSimple(5);
                                break dispatch;
                            }
                            if (transitionKind == 1) {
                                GameEngine.setDifficulty(0);
                                GameState.difficultyIndex = 0;
                                popScreen();
                                break dispatch;
                            }
                            GameEngine.setDifficulty(0);
                            pushScreen(2);
                            break dispatch;
                        }
                        case 22: {
                            if (transitionKind == 0) {
                                GameEngine.setDifficulty(1);
                                GameState.difficultyIndex = 1;
                                GameState.resumeCareer(20);
                                GameEngine.setStateSimple(5);
                                break dispatch;
                            }
                            if (transitionKind == 1) {
                                GameEngine.setDifficulty(1);
                                GameState.difficultyIndex = 1;
                                popScreen();
                                break dispatch;
                            }
                            GameEngine.setDifficulty(1);
                            pushScreen(2);
                            break dispatch;
                        }
                        case 23: {
                            if (transitionKind == 0) {
                                GameEngine.setDifficulty(2);
                                GameState.difficultyIndex = 2;
                                GameState.resumeCareer(20);
                                GameEngine.setStateSimple(5);
                                break dispatch;
                            }
                            if (transitionKind == 1) {
                                GameEngine.setDifficulty(2);
                                GameState.difficultyIndex = 2;
                                popScreen();
                                break dispatch;
                            }
                            GameEngine.setDifficulty(2);
                            pushScreen(2);
                            break dispatch;
                        }
                        case 32: {
                            handleAction(screenTable[currentScreen][selectedIndex]);
                            break dispatch;
                        }
                    }
                    break dispatch;
                }
                case 5: 
                case 6: {
                    switch (actionId) {
                        case 1: {
                            popScreen();
                            break dispatch;
                        }
                        case 5: {
                            StartupConfig.openHelp();
                            break dispatch;
                        }
                        // 39 asks to clear saved progress (type 0, second page text 49). 40 asks
                        // with type 1, which resets the career without clearing record 2.
                        case 39: {
                            startDialog(116, 49, 0);
                            break dispatch;
                        }
                        case 40: {
                            startDialog(114, 115, 1);
                            break dispatch;
                        }
                        // The sound and vibration toggles write both rows 5 and 6, so either
                        // options screen shows the same state, and flip the entry to the opposite
                        // action id. Turning sound on plays slot 9 as a sample; turning vibration
                        // on calls startVibration(200).
                        case 45: {
                            ByteCodec.soundEnabled = false;
                            ByteCodec.stopSounds();
                            screenTable[5][3] = 46;
                            screenTable[6][3] = 46;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 46: {
                            ByteCodec.soundEnabled = true;
                            screenTable[5][3] = 45;
                            screenTable[6][3] = 45;
                            ByteCodec.playSound(9);
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 47: {
                            ByteCodec.vibrationEnabled = false;
                            screenTable[5][4] = 48;
                            screenTable[6][4] = 48;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 48: {
                            ByteCodec.vibrationEnabled = true;
                            ByteCodec.startVibration(200);
                            screenTable[5][4] = 47;
                            screenTable[6][4] = 47;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 32: {
                            handleAction(screenTable[currentScreen][selectedIndex]);
                            break dispatch;
                        }
                        case 20: {
                            // Changing difficulty from options: transitionKind 1 makes the choice
                            // pop back to this screen, and the offset preselects the current
                            // difficulty as action 43 does.
                            pushScreen(4);
                            transitionKind = 1;
                            selectedIndex += GameEngine.difficulty;
                            break dispatch;
                        }
                    }
                    break dispatch;
                }
                case 7: {
                    switch (actionId) {
                        case 32: {
                            handleAction(screenTable[currentScreen][selectedIndex]);
                            break dispatch;
                        }
                        case 1: {
                            popScreen();
                            break dispatch;
                        }
                        case 58: {
                            // Each cheat entry holds the id of the action it will run next: the on
                            // id (59, 61, 63, 65, 84 or 86) while off, and the off id once turned
                            // on. Example: 59 sets godMode and rewrites slot 3 to 58, which clears
                            // it.
                            GameEngine.godMode = false;
                            screenTable[7][3] = 59;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 59: {
                            GameEngine.godMode = true;
                            screenTable[7][3] = 58;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 60: {
                            GameEngine.instantWin = false;
                            screenTable[7][4] = 61;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        // Instant win and instant lose exclude each other. Turning one on turns
                        // the other off and resets its label.
                        case 61: {
                            GameEngine.instantWin = true;
                            GameEngine.instantLose = false;
                            screenTable[7][4] = 60;
                            screenTable[7][5] = 63;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 62: {
                            GameEngine.instantLose = false;
                            screenTable[7][5] = 63;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 63: {
                            GameEngine.instantLose = true;
                            GameEngine.instantWin = false;
                            screenTable[7][5] = 62;
                            screenTable[7][4] = 61;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 64: {
                            GameEngine.showFps = false;
                            screenTable[7][6] = 65;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 65: {
                            GameEngine.showFps = true;
                            screenTable[7][6] = 64;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 83: {
                            GameEngine.unlockOpponents = false;
                            screenTable[7][7] = 84;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 84: {
                            GameEngine.unlockOpponents = true;
                            screenTable[7][7] = 83;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 85: {
                            GameEngine.soundOff = false;
                            screenTable[7][8] = 86;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                        case 86: {
                            GameEngine.soundOff = true;
                            screenTable[7][8] = 85;
                            GameEngine.needRepaint = true;
                            break dispatch;
                        }
                    }
                    break dispatch;
                }
            }
        }
    }

    /**
     * Opens the confirm dialog at page 0; updateMenu and drawMenu run it from there. The stack is
     * not changed, so the dialog appears over the current screen.
     */
    private static void startDialog(int textA, int textB, int type) {
        dialogPage = 0;
        dialogTextA = textA;
        dialogTextB = textB;
        dialogType = type;
    }
}
