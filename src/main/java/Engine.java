/**
 * Runs a week-by-week career board screen, and holds the text-drawing and rating helpers it needs,
 * all working on static state in GameState. updateGame runs once per frame. On first entry it sets
 * up the screen, then scrolls the message line and hands input to updatePopup while a popup is
 * open. Otherwise keys advance the message queue, open menus, cycle the current week's action
 * through cycleAction, or start rest, training or a battle. drawWeekCard renders cards from the
 * week board read through getBoardValue, and slot rectangles set by resetSlotPositions and
 * updateSlotPositions ease toward their targets at the end of updates that pass all input
 * branches. storeHeroRatings and resetData convert between hero fields and boxerGrid stat values.
 */
final class Engine {
    /**
     * Draws resource text textId inside screen object e's box; passing -1 as the gap makes
     * drawClipped use the gap stored in the object.
     */
    static void drawObjectText(int e, int textId) {
        drawClipped(e, null, textId, 0, 0, -1);
    }

    /**
     * Same as drawObjectText but with ready bytes; drawClipped prefers non-null bytes, so the -1
     * id is not read.
     */
    static void drawObjectBytes(int e, byte[] textBytes) {
        drawClipped(e, textBytes, -1, 0, 0, -1);
    }

    /**
     * Resource text in object e's box with an explicit line gap instead of the object's stored
     * one.
     */
    static void drawObjectTextWithGap(int e, int textId, int lineGap) {
        drawClipped(e, null, textId, 0, 0, lineGap);
    }

    static void drawObjectBytesWithGap(int e, byte[] textBytes, int lineGap) {
        drawClipped(e, textBytes, -1, 0, 0, lineGap);
    }

    /**
     * Draws bytes in object e's box shifted by dx, dy; both the box and the clip test move with
     * the offset.
     */
    static void drawTextOffset(int e, byte[] textBytes, int lineGap, int dx, int dy) {
        drawClipped(e, textBytes, -1, dx, dy, lineGap);
    }

    /**
     * Draws text inside screen object e's box, clipped to the intersection of that box and the
     * current clip. The caller's clip is restored afterwards, and if the box misses the clip
     * nothing is drawn and the clip is left untouched.
     */
    static void drawClipped(int e, byte[] textBytes, int textId, int dx, int dy, int lineGap) {
        int x = GameState.getObjectX(e) + dx;
        // The text origin and the box both start 2 pixels below the object's y.
        int y = GameState.getObjectY(e) + dy + 2;

        // Masking with 0xFF reads each field as an unsigned byte, so a stored -1 becomes 255. The
        // gap on the next line is read without the mask.
        int textColor = GameState.screenObjects[e][8] & 0xFF;
        // A lineGap of -1 means the gap stored in the entity is used.
        int gap = lineGap == -1 ? GameState.screenObjects[e][10] : lineGap;

        int w = GameState.screenObjects[e][3] & 0xFF;
        int h = GameState.screenObjects[e][4] & 0xFF;
        // Column 6 holds horizontal alignment and column 5 vertical, the same order drawWeekCard
        // uses for its number and label objects.
        int alignH = GameState.screenObjects[e][6] & 0xFF;
        int alignV = GameState.screenObjects[e][5] & 0xFF;

        // The clip is saved as edges so that the exact rectangle can be rebuilt after drawing.
        int cx0 = GameState.graphics.getClipX();
        int cy0 = GameState.graphics.getClipY();
        int cx1 = cx0 + GameState.graphics.getClipWidth();
        int cy1 = cy0 + GameState.graphics.getClipHeight();

        int ex0 = x;
        int ey0 = y;
        int ex1 = ex0 + w;
        int ey1 = ey0 + h;

        // Boxes that only touch the clip edge, such as ex0 == cx1, pass this test and get a
        // zero-width or zero-height clip below.
        if (ex0 > cx1 || ex1 < cx0 || ey0 > cy1 || ey1 < cy0) {
            return;
        }

        // Intersection of the two rectangles. For a clip spanning x 0..176 and a box at x 150 with
        // width 40, the result is 150..176.
        int ax0 = ex0 > cx0 ? ex0 : cx0;
        int ay0 = ey0 > cy0 ? ey0 : cy0;
        int ax1 = ex1 < cx1 ? ex1 : cx1;
        int ay1 = ey1 < cy1 ? ey1 : cy1;

        // The clip starts 4 pixels above the intersection and is 3 taller, so it ends 1 pixel
        // above ay1. For ay0 = 100 and ay1 = 120 the clip is y 96 with height 23, covering rows
        // 96..118.
        GameState.graphics.setClip(ax0, ay0 - 4, ax1 - ax0, ay1 - ay0 + 3);

        // Non-null bytes take priority; textId is used only when textBytes is null.
        if (textBytes != null) {
            drawBytes(textColor, gap, textBytes, x, y, w, h, alignH, alignV);
        } else {
            drawBytesById(textColor, gap, textId, x, y, w, h, alignH, alignV);
        }

        // Rebuilds the saved clip from its edges. This is only reached after the clip was changed
        // above.
        GameState.graphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
    }

    /**
     * Opens a popup. Slot 0 is the open flag that makes updateGame route frames to updatePopup,
     * slot 1 the timed flag, slot 2 the frame count (-1 when untimed) and slot 5 the text id.
     * Slots 3 and 4, the event and sprite indices that drawPopup reads, are cleared, so a popup
     * opened here shows only the slot 5 text. The third argument is ignored.
     */
    static void setPopup(boolean isTimed, int frames, int unused, int textId) {
        GameState.popupState[3] = -1;
        GameState.popupState[4] = -1;
        GameState.popupState[1] = isTimed ? 1 : 0;
        GameState.popupState[2] = isTimed ? frames : -1;
        GameState.popupState[5] = textId;
        GameState.popupState[0] = 1;
    }

    /**
     * An untimed popup waits for either key mask, then releases the input lock with
     * setInputLock(0) and closes. A timed popup ignores keys and only counts down.
     */
    static void updatePopup() {
        if (GameState.popupState[1] == 0) {
            if (isKeyPressed(16416) || isKeyPressed(32768)) {
                GameEngine.setInputLock(0);
                GameState.popupState[0] = 0;
                return;
            }
        } else {
            // A timed popup reuses slot 2 as a frame countdown and closes when it reaches 0 or
            // below. A frames value of -1 therefore closes it after one update.
            GameState.popupState[2] -= 1;
            if (GameState.popupState[2] <= 0) {
                GameState.popupState[0] = 0;
            }
        }
    }

    /**
     * Draws frame 40 of GameEngine sprite set 97 as the background, then an optional sprite from
     * slot 4. Slot 3, when set, shows text 150 with the event's text id from eventTable column 1
     * plus 1; otherwise the slot 5 text is shown. Untimed popups add text 147 near the bottom at y
     * 200.
     */
    static void drawPopup() {
        GameEngine.sprites[97].draw(GameState.graphics, 40, 0, 0, 0);

        if (GameState.popupState[4] >= 0) {
            GameState.sprites[GameState.popupState[4]].draw(GameState.graphics, 1, 0, 0, 0);
        }

        if (GameState.popupState[3] != -1) {
            drawBytesById(1, 0, 150, 33, 65, 110, 50, 1, 0);
            drawBytesById(0, 0, GameState.eventTable[GameState.popupState[3]][1] + 1, 33, 85, 110, 65, 1, 0);
        } else if (GameState.popupState[5] != -1) {
            drawBytesById(1, 0, GameState.popupState[5], 33, 85, 110, 50, 1, 0);
        }

        if (GameState.popupState[1] == 0) {
            drawBytesById(0, 0, 147, 33, 200, 110, 50, 1, 0);
        }
    }

    static int sumFirstCounts(int n) {
        // The step is clamped to 0..10 and the sum is inclusive, so SCORE_LEVEL_THRESHOLDS must hold
        // at least 11 entries. Step 0 still returns SCORE_LEVEL_THRESHOLDS[0], not zero.
        if (n < 0) n = 0;
        if (n > 10) n = 10;

        // Inclusive running sum. For n = 2 the result is SCORE_LEVEL_THRESHOLDS[0] + [1] + [2].
        int sum = 0;
        for (int i = 0; i <= n; i++) {
            sum += GameState.SCORE_LEVEL_THRESHOLDS[i];
        }
        return sum;
    }

    /**
     * Scans the frame's parts in order and counts only those that are kind 1 and flag 1, so n is
     * the index among matching parts, not among all parts.
     */
    private static int anchorPartX(int set, int frame, int n) {
        int found = 0;
        for (int i = 0; i < GameState.sprites[set].partCount(frame); i++) {
            if (GameState.sprites[set].partKind(frame, i) != 1 || GameState.sprites[set].getPartFlag(frame, i) != 1) continue;
            // Returns the x of the n-th part that has both type 1 and flag 1, or -1 when the frame
            // has fewer such parts.
            if (found == n) return GameState.sprites[set].offsetX(frame, i);
            found++;
        }
        return -1;
    }

    /**
     * Turns the animation step into a frame with stepFrame and then looks up the n-th anchor part.
     * The lookup goes through sprite set 0, and every caller shown passes 0 as set.
     */
    static int animAnchorPartX(int set, int anim, int animStep, int n) {
        return anchorPartX(0, GameState.sprites[0].stepFrame(anim, animStep), n);
    }

    /**
     * Same scan as anchorPartX but returns the y offset, so the same n gives the matching y for
     * the same part.
     */
    private static int anchorPartY(int set, int frame, int n) {
        int found = 0;
        for (int i = 0; i < GameState.sprites[set].partCount(frame); i++) {
            if (GameState.sprites[set].partKind(frame, i) != 1 || GameState.sprites[set].getPartFlag(frame, i) != 1) continue;
            if (found == n) return GameState.sprites[set].offsetY(frame, i);
            found++;
        }
        return -1;
    }

    static int animAnchorPartY(int set, int anim, int animStep, int n) {
        return anchorPartY(0, GameState.sprites[0].stepFrame(anim, animStep), n);
    }

    /**
     * Starts a career battle against the opponent at rankCounter in opponentList, which
     * buildOpponentList must fill first. The stage comes from column 11 of the event in the
     * player's field 15, folded by % 3 + 1. For a stored value of 7, 7 % 3 + 1 gives stage 2.
     */
    private static void startBattle() {
        GameEngine.setDifficulty(GameState.difficultyIndex);
        BattleState.gameMode = 1;
        BattleState.stageId = GameState.eventTable[GameState.heroes[1][15]][11];
        BattleState.stageId = (BattleState.stageId % 3) + 1;
        DialogBox.open(1, GameState.opponentList[GameState.rankCounter], 1, 3);
    }

    /**
     * Writes hero stats back into boxerGrid, one row per grid row, so heroes must have at least as
     * many rows as boxerGrid. Columns 26 to 29 store derived values, not raw fields. For a
     * field-10 level of 3, column 26 becomes 800 + 3*220 = 1460 and column 27 becomes 800 + 3*80 =
     * 1040. Each value is cast to short.
     */
    public static void storeHeroRatings(boolean newGame) {
        // A new game keeps the loaded defaults and does not write the ratings back.
        if (newGame) return;

        for (int i = 0; i < GameDataLoader.boxerGrid.length; i++) {
            GameDataLoader.boxerGrid[i][0] = (short) GameState.heroes[i][0];
            GameDataLoader.boxerGrid[i][1] = (short) GameState.heroes[i][1];
            GameDataLoader.boxerGrid[i][26] = (short) (800 + GameState.levelOf(GameState.heroes[i][10]) * 220);
            GameDataLoader.boxerGrid[i][27] = (short) (800 + GameState.levelOf(GameState.heroes[i][10]) * 80);
            GameDataLoader.boxerGrid[i][28] = (short) (100 + GameState.levelOf(GameState.heroes[i][4]) * 5);
            GameDataLoader.boxerGrid[i][29] = (short) (80 + GameState.levelOf(GameState.heroes[i][5]) * 12);
            GameDataLoader.boxerGrid[i][32] = (short) GameState.heroes[i][6];
            GameDataLoader.boxerGrid[i][33] = (short) GameState.heroes[i][7];
            GameDataLoader.boxerGrid[i][34] = (short) GameState.heroes[i][8];
            GameDataLoader.boxerGrid[i][35] = (short) GameState.heroes[i][9];
        }
    }

    /**
     * Row 1 is the player and uses the entered name. Any other row decodes the string whose index
     * is that hero's field 0 plus 2, from chunk set 5.
     */
    static String getNameString(int index) {
        return index == 1 ? GameState.playerName : decodeString((GameState.heroes[index][0]) + 2, 5);
    }

    /**
     * The arguments are (index, set) while ByteCodec takes (set, index). The chunk's bytes are
     * copied into a new array of its exact length and decoded as UTF-8. If decoding throws, the
     * exception is swallowed and null is returned.
     */
    static String decodeString(int index, int set) {
        int offset = ByteCodec.chunkOffset(set, index);
        byte[] data = new byte[ByteCodec.chunkLength(set, index, offset)];

        for (int i = 0; i < data.length; i++) {
            data[i] = ByteCodec.chunks[set][offset + i];
        }

        String s = null;
        try {
            s = new String(data, "UTF-8");
        } catch (Exception ignored) {
        }

        return s;
    }

    /**
     * Fetches the resource bytes for textId and draws them through drawBytes with the same layout
     * arguments.
     */
    static void drawBytesById(int color, int lineGap, int textId, int x, int y, int width, int height, int hAlign, int vAlign) {
        drawBytes(color, lineGap, GameState.readResource(textId), x, y, width, height, hAlign, vAlign);
    }

    /**
     * Converts alignment codes into anchor bits. hAlign 0, 1, 2 give 4, 1, 8 and vAlign 0, 1, 2
     * add 16, 2, 32; any other code adds no bit. For hAlign 1 and vAlign 0 the anchor is 17.
     */
    static void drawBytes(int color, int lineGap, byte[] str, int x, int y, int width, int height, int hAlign, int vAlign) {
        int anchorBits = 0;

        if (hAlign == 0) {
            anchorBits = 4;
        } else if (hAlign == 1) {
            anchorBits = 1;
        } else if (hAlign == 2) {
            anchorBits = 8;
        }

        if (vAlign == 0) {
            anchorBits |= 16;
        } else if (vAlign == 1) {
            anchorBits |= 2;
        } else if (vAlign == 2) {
            anchorBits |= 32;
        }

        // The colour is passed through a static field of ByteCodec, so it stays set for later
        // draws that do not set it again.
        ByteCodec.colorIndex = (byte) color;
        // Draws the whole array from index 0 to its length. A null str fails here on str.length.
        ByteCodec.drawBytesBlock(GameState.graphics, GameState.uiSprites, lineGap, null, str, 0, str.length, x, y, width, height, 0, anchorBits);
    }

    /**
     * Draws one page of resource text textId, starting at firstLine, with the same
     * alignment-to-anchor mapping as drawBytes. It returns ByteCodec's flag for whether the text's
     * end was reached. The first two arguments are ignored.
     */
    static boolean drawTextBox(int unusedA, int unusedB, int textId, int boxX, int boxY, int boxWidth, int boxHeight, int firstLine, int hAlign, int vAlign) {
        int anchorBits = 0;

        if (hAlign == 0) {
            anchorBits = 4;
        } else if (hAlign == 1) {
            anchorBits = 1;
        } else if (hAlign == 2) {
            anchorBits = 8;
        }

        if (vAlign == 0) {
            anchorBits |= 16;
        } else if (vAlign == 1) {
            anchorBits |= 2;
        } else if (vAlign == 2) {
            anchorBits |= 32;
        }

        // The palette of UI sprite 0 is set to 0 both before and after the page is drawn.
        GameEngine.uiSprites[0].setPalette(0);
        boolean reachedEnd = ByteCodec.drawTextPage(GameState.graphics, GameState.uiSprites, null, 4, textId, 0, boxX, boxY, boxWidth, boxHeight, firstLine, anchorBits);

        GameEngine.uiSprites[0].setPalette(0);
        return reachedEnd;
    }

    static boolean isKeyPressed(int mask) {
        // True if any key of the mask went down this tick.
        if ((GameEngine.keysPressed & mask) != 0) return true;
        return false;
    }

    /**
     * Tests keysPrevious rather than keysPressed, so this reports a key that was down on the
     * previous tick, not a new press.
     */
    static boolean isKeyHeld(int mask) {
        if ((GameEngine.keysPrevious & mask) != 0) return true;
        return false;
    }

    /**
     * Loads career record 1 through Career.loadState. On failure it rebuilds heroes, difficulty
     * flags and unlocks from defaults; on success it writes the loaded ratings into boxerGrid.
     */
    public static void resetData() {
        // A negative length means no stored record was loaded. In that case every boxer is rebuilt
        // from the boxerGrid defaults.
        int len = Career.loadState(GameDataLoader.readRecord(1), 0);

        if (len < 0) {
            int i;
            // When heroes is still null, only the difficulty flags and unlocks are reset.
            if (GameState.heroes != null) {
                for (i = 0; i < GameDataLoader.boxerGrid.length; i++) {
                    // Only fields 0..15 are cleared, so any later fields of a hero row keep their
                    // values.
                    for (int j = 0; j < 16; j++) {
                        GameState.heroes[i][j] = 0;
                    }

                    GameState.heroes[i][0] = GameDataLoader.boxerGrid[i][0];
                    GameState.heroes[i][1] = GameDataLoader.boxerGrid[i][1];
                    // Converts stored stat values back into the levels and costs that storeHeroRatings
                    // derived them from.
                    GameState.heroes[i][10] = GameState.levelForRating(GameDataLoader.boxerGrid[i][26]);
                    GameState.heroes[i][4] = scoreForRating28(GameDataLoader.boxerGrid[i][28]);
                    GameState.heroes[i][5] = scoreForRating29(GameDataLoader.boxerGrid[i][29]);
                    GameState.heroes[i][6] = GameDataLoader.boxerGrid[i][32];
                    GameState.heroes[i][7] = GameDataLoader.boxerGrid[i][33];
                    GameState.heroes[i][8] = GameDataLoader.boxerGrid[i][34];
                    GameState.heroes[i][9] = GameDataLoader.boxerGrid[i][35];
                    // Fields 11 and 15 are reset to -1 and field 13 to 5000.
                    GameState.heroes[i][11] = -1;
                    GameState.heroes[i][13] = 5000;
                    GameState.heroes[i][15] = -1;
                }
            }

            GameState.difficultyFlags[0] = 1;
            GameState.difficultyFlags[1] = 1;

            // Inclusive bound, so 14 entries, 0 to 13, are unlocked.
            for (i = 0; i <= 13; i++) GameState.unlockStatus[i] = 1;
        } else {
            // After a successful load, the ratings stored in boxerGrid are rebuilt from the loaded
            // heroes.
            storeHeroRatings(false);
        }
    }

    public static void showMainMenu() {
        MenuNav.switchScreen(1, 0);
    }

    /**
     * Turns a stored column-29 value, which storeHeroRatings writes as 80 plus 12 per level, into
     * a cumulative threshold sum for that step.
     */
    public static int scoreForRating29(int n) {
        int sum = 0;
        n -= 80;
        // One step per 12 above a base of 80. For n = 104: 24/12 = 2, so the result is
        // SCORE_LEVEL_THRESHOLDS[0] + [1] + [2]. Java division truncates toward zero, so any n from 69
        // to 91 gives step 0, and lower values are clamped to 0 by sumFirstCounts.
        return sumFirstCounts(n / 12);
    }

    /**
     * Computes three stat gains for the selected training program and adds them to the player's
     * hero row 1, then Career.clampStats limits the results. statGain[0] comes from the power row
     * and goes to field 5, [1] from the speed row to field 10, and [2] from the team row to field
     * 4.
     */
    public static void applyTraining(int breakpointSet, int amount, boolean useRow2) {
        // Rows shopSelection*4+1..3 of trainingPrograms select the speed, power and team rows of
        // trainingGains. Columns 0..2 are the values at breakpoints bp1, bp2 and bp3.
        int powerStat1 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 2]][0];
        int speedStat1 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 1]][0];
        int teamStat1 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 3]][0];
        int powerStat2 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 2]][1];
        int speedStat2 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 1]][1];
        int teamStat2 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 3]][1];
        int powerStat3 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 2]][2];
        int speedStat3 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 1]][2];
        int teamStat3 = GameState.trainingGains[GameState.trainingPrograms[GameState.shopSelection * 4 + 3]][2];
        int bp1 = 0, bp2 = 0, bp3 = 0;

        // Chooses the three breakpoints for amount. Any other breakpointSet leaves all three at 0, so
        // the interpolation branches are skipped and any amount of 0 or more gets the full
        // third-column values.
        switch (breakpointSet) {
            case 0:
                bp1 = 20;
                bp2 = 40;
                bp3 = 60;
                break;
            case 1:
                bp1 = 260;
                bp2 = 425;
                bp3 = 575;
                break;
            case 2:
                bp1 = 50;
                bp2 = 75;
                bp3 = 100;
                break;
        }

        // Gains are reset first so that every branch below starts from zero.
        for (int i = 0; i < 3; i++) {
            GameState.statGain[i] = 0;
        }

        // useRow2 ignores amount entirely and takes trainingGains row 2 directly.
        if (useRow2) {
            GameState.statGain[0] = GameState.trainingGains[2][0];
            GameState.statGain[1] = GameState.trainingGains[2][1];
            GameState.statGain[2] = GameState.trainingGains[2][2];
        } else if (amount < bp1) {
            GameState.statGain[0] = 0;
            GameState.statGain[1] = 0;
            GameState.statGain[2] = 0;
        } else if (amount >= bp1 && amount < bp2) {
            // Linear interpolation between the first two breakpoints, truncated. With bp1 = 20, bp2
            // = 40, amount = 30, powerStat1 = 10 and powerStat2 = 20, the result is 10 +
            // 10*10/20 = 15.
            int interpolatedPowerStat = powerStat1 + ((amount - bp1) * (powerStat2 - powerStat1)) / (bp2 - bp1);
            int interpolatedSpeedStat = speedStat1 + ((amount - bp1) * (speedStat2 - speedStat1)) / (bp2 - bp1);
            int interpolatedTeamStat = teamStat1 + ((amount - bp1) * (teamStat2 - teamStat1)) / (bp2 - bp1);
            GameState.statGain[0] = interpolatedPowerStat;
            GameState.statGain[1] = interpolatedSpeedStat;
            GameState.statGain[2] = interpolatedTeamStat;
        } else if (amount >= bp2 && amount < bp3) {
            int interpolatedPowerStat = powerStat2 + ((amount - bp2) * (powerStat3 - powerStat2)) / (bp3 - bp2);
            int interpolatedSpeedStat = speedStat2 + ((amount - bp2) * (speedStat3 - speedStat2)) / (bp3 - bp2);
            int interpolatedTeamStat = teamStat2 + ((amount - bp2) * (teamStat3 - teamStat2)) / (bp3 - bp2);
            GameState.statGain[0] = interpolatedPowerStat;
            GameState.statGain[1] = interpolatedSpeedStat;
            GameState.statGain[2] = interpolatedTeamStat;
        } else {
            GameState.statGain[0] = powerStat3;
            GameState.statGain[1] = speedStat3;
            GameState.statGain[2] = teamStat3;
        }

        // Each scaling multiplies and then divides, truncating at every step. A gain of 7 at
        // payout 50 becomes 3. A gain of 12 with a trainer bonus of 25 then becomes 12 * 125 / 100
        // = 15.
        GameState.statGain[0] = (GameState.statGain[0] * GameState.payoutPercent[GameState.difficultyIndex]) / 100;
        GameState.statGain[1] = (GameState.statGain[1] * GameState.payoutPercent[GameState.difficultyIndex]) / 100;
        GameState.statGain[2] = (GameState.statGain[2] * GameState.payoutPercent[GameState.difficultyIndex]) / 100;
        // Trainer bonus columns 5, 7 and 6 feed statGain 0, 1 and 2 in that order.
        GameState.statGain[0] = (GameState.statGain[0] * (100 + GameState.trainerTable[GameState.currentTrainer][5])) / 100;
        GameState.statGain[1] = (GameState.statGain[1] * (100 + GameState.trainerTable[GameState.currentTrainer][7])) / 100;
        GameState.statGain[2] = (GameState.statGain[2] * (100 + GameState.trainerTable[GameState.currentTrainer][6])) / 100;
        GameState.heroes[1][5] += GameState.statGain[0];
        GameState.heroes[1][10] += GameState.statGain[1];
        GameState.heroes[1][4] += GameState.statGain[2];
        Career.clampStats();
    }

    /**
     * Turns a stored column-28 value, written as 100 plus 5 per level, into a threshold sum plus a
     * remainder part. For n = 112: n becomes 12, the step is 2 and the remainder is 2, so the
     * result is S*2/5 + S, where S = sumFirstCounts(2). For n below 100 the remainder is negative,
     * which makes the first term zero or negative.
     */
    public static int scoreForRating28(int n) {
        int sum = 0;
        n -= 100;
        return sumFirstCounts(n / 5) * (n % 5) / 5 + sumFirstCounts(n / 5);
    }

    /**
     * Modes 0 to 3 mark menuShown rows 5 to 8 as shown and open untimed popups with texts 249 to
     * 252. Mode 4 shares row 8 with mode 3, so it shows text 253 only if row 8 has not been marked
     * yet. Any other mode does nothing.
     */
    public static void setMenuFlag(int m) {
        switch (m) {
            case 0:
                DialogBox.menuShown[5][1] = true;
                setPopup(false, -1, -1, 249);
                break;
            case 1:
                DialogBox.menuShown[6][1] = true;
                setPopup(false, -1, -1, 250);
                break;
            case 2:
                DialogBox.menuShown[7][1] = true;
                setPopup(false, -1, -1, 251);
                break;
            case 3:
                DialogBox.menuShown[8][1] = true;
                setPopup(false, -1, -1, 252);
                break;
            case 4:
                if (!DialogBox.menuShown[8][1]) {
                    DialogBox.menuShown[8][1] = true;
                    setPopup(false, -1, -1, 253);
                }
                break;
        }
    }

    /**
     * Trims the player name in place and reports whether anything is left. For "  Bob  " the name
     * becomes "Bob  " without trimTrailing and "Bob" with it. A null or all-space name gives
     * false. The first argument is ignored.
     */
    static boolean validateName(boolean unusedFlag, boolean trimTrailing) {
        if (GameState.playerName == null) {
            return false;
        }

        int pos = 0;
        // Leading spaces are always stripped. Trailing spaces are stripped only when trimTrailing is
        // set.
        int nameLength = GameState.playerName.length();

        for (int i = 0; i < nameLength; i++) {
            if (GameState.playerName.charAt(i) != ' ') break;
            pos++;
        }

        if (pos > 0) {
            GameState.playerName = GameState.playerName.substring(pos, nameLength);
        }

        if (trimTrailing) {
            nameLength = GameState.playerName.length();

            // Leaves pos at the last non-space index. A string with no characters left after
            // leading trimming skips the loop with pos = -1, which equals nameLength - 1, so no
            // substring is taken.
            for (pos = nameLength - 1; pos >= 0 && GameState.playerName.charAt(pos) == ' '; pos--) {
            }

            if (pos < nameLength - 1) {
                GameState.playerName = GameState.playerName.substring(0, pos + 1);
            }
        }

        if (GameState.playerName.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Advances the career board by one frame. It sets up on first entry, then runs the message
     * scroll, and lets an open popup take the frame. Otherwise it dispatches input in priority
     * order: queued message, slide in progress, menu, stats, action cycling, confirm. Frames that
     * fall through every branch end by easing the slot rectangles.
     */
    public static void updateGame() {
        // A screenStep of -1 marks first entry. Slots are placed without easing, and a trainer's
        // intro message is queued only once per trainer.
        if (GameState.screenStep == -1) {
            GameState.loadScreenObjects(1);
            GameState.slideDirection = 0;
            GameState.boardSlideY = GameState.slideSpeed = GameState.slideFrame = GameState.slideTotalY = 0;
            GameState.shownWeek = GameState.currentWeek;
            GameState.playerRowTargetDy = GameState.opponentRowTargetDy = GameState.playerRowDy = GameState.opponentRowDy = GameState.rankSwapFrame = 0;
            GameState.msgScrollDelay = 20;
            GameState.msgScrollY = 0;
            resetSlotPositions();
            GameState.screenStep++;

            if (GameState.trainerIntroPending[GameState.currentTrainer] == 1) {
                queueMessageSimple(GameState.trainerTable[GameState.currentTrainer][11], -1, 1);
                GameState.trainerIntroPending[GameState.currentTrainer] = 0;
            }
        }

        // A pending slide starts with direction -1 and the slots are snapped again for the new
        // week.
        if (GameState.boardSlidePending) {
            GameState.boardSlidePending = false;
            resetSlotPositions();
            GameState.msgScrollY = 0;
            GameState.slideDirection = -1;
            GameState.slideFrame = GameState.slideSpeed = 0;
            GameState.shownWeek = GameState.currentWeek;
        }

        // Once msgScrollDelay has run out, msgScrollY keeps going negative every frame. When it passes
        // -2 * screenObjects[2][4], both timers are reloaded, which restarts the cycle.
        if (GameState.msgScrollY != 0) {
            GameState.msgScrollY--;
        } else {
            GameState.msgScrollDelay--;

            if (GameState.msgScrollDelay <= 0) {
                GameState.msgScrollY--;
            }
        }

        int keyHeld = 0;
        int keyTapped = 0;
        int limit = GameState.screenObjects[2][4] << 1;

        // For an object height of 12 the limit is 24. Once msgScrollY reaches -25 it jumps to 12,
        // counts down to 0 frame by frame, waits 20 frames and then scrolls again.
        if (GameState.msgScrollY < -limit) {
            GameState.msgScrollDelay = 20;
            GameState.msgScrollY = GameState.screenObjects[2][4];
        }

        // While a popup is open it takes all input, and the slots do not ease.
        if (GameState.popupState[0] == 1) {
            updatePopup();
            return;
        }

        // The owner record and action are read from the board each frame for the week on screen.
        // boardItem is -1 when that week is off the board.
        int boardItem = getBoardValue(GameState.shownWeek, 0);
        GameState.action = getBoardValue(GameState.shownWeek, 1);
        updateSlotPositions();

        // The trainer is reset to 0 for lack of money once no queued message is active.
        if (GameState.outOfMoney && (GameState.msgId <= 0 || GameState.msgActive != 1)) {
            GameState.currentTrainer = 0;
            GameState.outOfMoney = false;
        }

        // An active queued message takes the confirm keys first. If it was shown to the end, row 1
        // becomes the current message and the queue shifts up one row; otherwise the next line is
        // shown.
        if ((isKeyPressed(16416) || isKeyPressed(32768)) && GameState.msgId > 0 && GameState.msgActive == 1) {
            if (GameState.msgShownToEnd) {
                GameState.msgFirstLine = 0;
                GameState.msgId = GameState.msgQueue[1][0];
                GameState.msgTitleId = GameState.msgQueue[1][1];
                GameState.msgIconFrame = GameState.msgQueue[1][2];
                GameState.msgCaptionId = GameState.msgQueue[1][3];
                GameState.msgOpponent = GameState.msgQueue[1][4];

                // Rows shift up by one, and the last row is then filled with -1 so that a drained
                // queue yields id -1.
                for (int i = 0; i < GameState.msgQueue.length - 1; i++) {
                    for (int j = 0; j < GameState.msgQueue[0].length; j++) {
                        GameState.msgQueue[i][j] = GameState.msgQueue[i + 1][j];
                    }
                }

                GameState.msgCount -= 1;

                for (int i = 0; i < GameState.msgQueue[0].length; i++) {
                    GameState.msgQueue[GameState.msgQueue.length - 1][i] = -1;
                }

                // An id of -1 means the queue is empty, so message input is released.
                if (GameState.msgId == -1) {
                    GameState.msgActive = 0;
                    return;
                }
            } else {
                GameState.msgFirstLine++;
            }

            return;
        } else if (GameState.slideDirection != 0) {
            return;
        } else if (isKeyPressed(65536) && (GameState.msgId <= 0 || GameState.msgActive != 1)) {
            showMainMenu();
        } else if (isKeyHeld(1)) {
            DialogBox.dialogState = 1;
            DialogBox.dialogSub = 1;
            GameEngine.markRedraw();
            GameState.statsHeroRow = 1;
            GameState.setScreen(100);
            return;
        } else if (isKeyPressed(4112) || isKeyPressed(8256)) {
            boolean canCycle = false;

            if (GameState.shownWeek == GameState.currentWeek && GameState.action != 2) {
                canCycle = true;
            }

            if (canCycle) {
                GameState.msgScrollDelay = 20;
                GameState.msgScrollY = 0;

                // cycleAction starts from the board's stored action, not from GameState.action. If
                // both masks fire in one tick, the second call wins and the result is the next
                // action.
                if (isKeyPressed(4112)) {
                    GameState.action = cycleAction(-1);
                }

                if (isKeyPressed(8256)) {
                    GameState.action = cycleAction(1);
                }

                setBoardValue(GameState.shownWeek, 1, GameState.action);
            }

            setBoardValue(GameState.shownWeek, 1, GameState.action);
        } else if ((isKeyPressed(16416) || isKeyPressed(32768)) && GameState.shownWeek == GameState.currentWeek) {
            if (GameState.action == 0) {
                if (GameState.restAllowed == 1) {
                    GameState.advanceWeek();
                    GameState.msgScrollDelay = 20;
                    return;
                }

                return;
            }

            if (GameState.action == 1) {
                if (GameState.trainingAllowed == 1) {
                    GameState.setScreen(60);
                }

                return;
            }

            if (GameState.action == 2) {
                buildOpponentList();
                startBattle();
                return;
            }

            if (GameState.action == 3) {
                if (boardItem <= 0) {
                    buildOpponentList();
                    GameEngine.setDifficulty(GameState.difficultyIndex);
                    BattleState.gameMode = 1;
                    BattleState.stageId = 2;
                    // Falls back to the last opponent of the list when the loop finds no match.
                    // Otherwise it takes the first opponent whose field 6 is below the player's, or
                    // the first opponent outright if the player's field 6 is 1.
                    int opponentId = GameState.opponentList[GameState.opponentList.length - 1];

                    for (int i = 0; i < GameState.opponentList.length; i++) {
                        if (GameState.heroes[1][6] > GameState.heroes[GameState.opponentList[i]][6] || GameState.heroes[1][6] == 1) {
                            opponentId = GameState.opponentList[i];
                            DialogBox.opponentIndex = i;
                            break;

                        }

                        DialogBox.opponentIndex = GameState.opponentList.length - 1;
                    }

                    DialogBox.open(1, opponentId, 1, 2);
                }

                return;
            }

            if (GameState.action == 4) {
                buildOpponentList();
                startBattle();
                return;
            }

            if (GameState.action == 6) {
                GameState.advanceWeek();
                GameState.msgScrollDelay = 20;
                return;
            }

            return;
        }

        // Each rectangle field moves half the remaining distance toward its target, truncated.
        // From 0 toward 10 it goes 5, 7, 8, 9, and a remaining gap of 1 or -1 divides to 0, so it
        // settles there.
        for (int i = 0; i < GameState.slotRects.length; i++) {
            GameState.slotRects[i][0] += (GameState.slotRects[i][4] - GameState.slotRects[i][0]) / 2;
            GameState.slotRects[i][1] += (GameState.slotRects[i][5] - GameState.slotRects[i][1]) / 2;
            GameState.slotRects[i][2] += (GameState.slotRects[i][6] - GameState.slotRects[i][2]) / 2;
            GameState.slotRects[i][3] += (GameState.slotRects[i][7] - GameState.slotRects[i][3]) / 2;
        }
    }

    /**
     * Returns the nearest allowed action from the current week's stored action in direction dir,
     * wrapping within 0..6. Actions 2 and 5 never pass the test, so they are skipped. Outside home
     * action 6, with an owner type other than 4 and dir = 1: from 3 it steps 4, 5, 6, 7, wraps to
     * 0 and returns 0.
     */
    private static int cycleAction(int dir) {
        // Both the owner record and the start action come from currentWeek, not shownWeek, so the
        // slots always reflect the current week.
        int ownerRecord = getBoardValue(GameState.currentWeek, 0);
        int startAction = getBoardValue(GameState.currentWeek, 1);
        int homeAction = getBoardValue(GameState.currentWeek, 1);
        boolean valid = false;

        // A negative owner record is clamped to 0 so that it can index GameState.eventTable.
        if (ownerRecord < 0) ownerRecord = 0;

        // Actions wrap within 0..6. Action 6 is allowed only in home action 6. Actions 0 and 1 are
        // allowed only outside home action 6. Action 3 is allowed only outside home action 6 when the
        // owner record's type is not 4. Action 4 is allowed only when the type is 4.
        int action = startAction + dir;
        // When an action fails the test or wraps, valid is false, so the loop tests the new action
        // again. With home action 6 the loop ends on 6, or on 4 if the owner type is 4.
        while (!valid) {
            valid = true;

            // Step past actions that are not available for the current home action, wrapping around 0..6
            if ((action != 0 || homeAction == 6) && (action != 1 || homeAction == 6) && (action != 3 || GameState.eventTable[ownerRecord][0] == 4 || homeAction == 6) && (action != 6 || homeAction != 6) && (action != 4 || GameState.eventTable[ownerRecord][0] != 4)) {
                valid = false;
                action += dir;
            }

            if (action < 0) {
                action = 6;
                valid = false;
            } else if (action >= 7) {
                action = 0;
                valid = false;
            }
        }

        return action;
    }

    /**
     * Draws one week card for screen object e at a week offset from the shown week, adjusted by
     * slideDirection. Objects e+1 and e+2 hold the style and box of the week number and the label.
     * For the centre card at rest (e == 17) it also draws the three action slots, queues the
     * action's description, and leaves the clip set to object 27's box.
     */
    public static void drawWeekCard(int e, int offset) {
        int posX = GameState.getObjectX(e);
        int posY = GameState.getObjectY(e) + GameState.boardSlideY;
        int numberX = 0;
        int numberY = 0;
        int labelX = 0;
        int labelY = 0;
        int slotX1 = 0;
        int slotY1 = 0;
        int slotX2 = 0;
        int slotY2 = 0;
        int week = GameState.shownWeek + offset + GameState.slideDirection;
        // A week before the start of the board is not drawn.
        if (week < 0) return;
        int weekOwner = getBoardValue(week, 0);
        int weekAction = getBoardValue(week, 1);
        // A week counts as empty when it has no owner record, except that action 6 is never shown as
        // empty.
        boolean weekEmpty = weekOwner < 0 && weekAction != 6;
        int cardFrame = 0;

        // The incoming card while sliding (object 5 going forward, object 8 going back) plays an
        // animation. The step is slideFrame >> 2, one step per 4 frames, so slideFrame 9 gives
        // step 2.
        if (GameState.slideDirection > 0 && e == 5) {
            cardFrame = weekEmpty ? 0 : 2;
            GameState.sprites[0].drawAnim(GameState.graphics, cardFrame, GameState.slideFrame >> 2, posX, posY, 0);
            numberX = animAnchorPartX(0, cardFrame, GameState.slideFrame >> 2, 0);
            numberY = animAnchorPartY(0, cardFrame, GameState.slideFrame >> 2, 0);
            labelX = animAnchorPartX(0, cardFrame, GameState.slideFrame >> 2, 1);
            labelY = animAnchorPartY(0, cardFrame, GameState.slideFrame >> 2, 1);
        } else if (GameState.slideDirection < 0 && e == 8) {
            cardFrame = weekEmpty ? 0 : 2;
            GameState.sprites[0].drawAnim(GameState.graphics, cardFrame, GameState.slideFrame >> 2, posX, posY, 0);
            numberX = animAnchorPartX(0, cardFrame, GameState.slideFrame >> 2, 0);
            numberY = animAnchorPartY(0, cardFrame, GameState.slideFrame >> 2, 0);
            labelX = animAnchorPartX(0, cardFrame, GameState.slideFrame >> 2, 1);
            labelY = animAnchorPartY(0, cardFrame, GameState.slideFrame >> 2, 1);
        } else if (GameState.slideDirection == 0 || e != 17) {
            if (e == 17) {
                cardFrame = weekEmpty ? 3 : 2;
            } else {
                cardFrame = weekEmpty ? 5 : 4;
            }

            GameState.sprites[0].draw(GameState.graphics, cardFrame, posX, posY, 0);
            numberX = anchorPartX(0, cardFrame, 0);
            numberY = anchorPartY(0, cardFrame, 0);
            labelX = anchorPartX(0, cardFrame, 1);
            labelY = anchorPartY(0, cardFrame, 1);
        } else {
            cardFrame = weekEmpty ? 1 : 3;
            GameState.sprites[0].drawAnim(GameState.graphics, cardFrame, GameState.slideFrame >> 2, posX, posY, 0);
            numberX = animAnchorPartX(0, cardFrame, GameState.slideFrame >> 2, 0);
            numberY = animAnchorPartY(0, cardFrame, GameState.slideFrame >> 2, 0);
            labelX = animAnchorPartX(0, cardFrame, GameState.slideFrame >> 2, 1);
            labelY = animAnchorPartY(0, cardFrame, GameState.slideFrame >> 2, 1);
        }

        // Label ids are 77 for action 0 and any unmatched action, then odd ids up to 89. An
        // action-2 week whose event column 10 is at most 1 uses 85, the same as action 4. The
        // description queued below uses label id + 1.
        int labelTextId = 77;

        if (weekAction != 0) {
            if (weekAction == 1) {
                labelTextId = 79;
            } else if (weekAction == 2) {
                if (GameState.eventTable[getBoardValue(week, 0)][10] > 1) {
                    labelTextId = 81;
                } else {
                    labelTextId = 85;
                }
            } else if (weekAction == 3) {
                labelTextId = 83;
            } else if (weekAction == 4) {
                labelTextId = 85;
            } else if (weekAction == 5) {
                labelTextId = 87;
            } else if (weekAction == 6) {
                labelTextId = 89;
            }
        }

        int numberColor = GameState.screenObjects[e + 1][8] & 255;
        int numberW = GameState.screenObjects[e + 1][3] & 255;
        int numberH = GameState.screenObjects[e + 1][4] & 255;
        int numberAlignH = GameState.screenObjects[e + 1][6] & 255;
        int numberAlignV = GameState.screenObjects[e + 1][5] & 255;
        int weekNumber = week + 1;
        // The week number is capped at 99.
        if (weekNumber > 99) weekNumber = 99;
        // The number text is decoded string 94 of chunk set 4 followed by the 1-based week in
        // decimal. Week index 4, for example, appends "5".
        byte[] numberText = GameState.encodeUtf8(decodeString(94, 4) + weekNumber);
        drawBytes(numberColor, -1, numberText, numberX + posX, numberY + posY, numberW, numberH, numberAlignH, numberAlignV);
        drawBytesById(GameState.screenObjects[e + 2][8] & 255, -1, labelTextId, labelX + posX, labelY + posY, GameState.screenObjects[e + 2][3] & 255, GameState.screenObjects[e + 2][4] & 255, GameState.screenObjects[e + 2][6] & 255, GameState.screenObjects[e + 2][5] & 255);

        // Neighbouring actions get overlay frame 39, and a current action that cannot be chosen
        // gets overlay 40. Each icon is clipped to its eased slot rectangle.
        if (e == 17 && GameState.slideDirection == 0) {
            int prevAction = cycleAction(-1);
            int nextAction = cycleAction(1);

            if (weekAction != 2 && weekAction != 6) {
                GameState.graphics.setClip(GameState.slotRects[prevAction][0], GameState.slotRects[prevAction][1], GameState.slotRects[prevAction][2], GameState.slotRects[prevAction][3]);
                GameState.sprites[2].draw(GameState.graphics, prevAction, GameState.slotRects[prevAction][0], GameState.slotRects[prevAction][1], 0);
                GameState.sprites[2].draw(GameState.graphics, 39, GameState.slotRects[prevAction][0], GameState.slotRects[prevAction][1], 0);
            }

            GameState.graphics.setClip(GameState.slotRects[weekAction][0], GameState.slotRects[weekAction][1], GameState.slotRects[weekAction][2], GameState.slotRects[weekAction][3]);
            GameState.sprites[2].draw(GameState.graphics, weekAction, GameState.slotRects[weekAction][0], GameState.slotRects[weekAction][1], 0);

            if ((weekAction == 0 && GameState.restAllowed == 0) || (weekAction == 1 && GameState.trainingAllowed == 0) || (weekAction == 3 && weekOwner > 0)) {
                GameState.sprites[2].draw(GameState.graphics, 40, GameState.slotRects[weekAction][0], GameState.slotRects[weekAction][1], 0);
            }

            if (weekAction != 2 && weekAction != 6) {
                GameState.graphics.setClip(GameState.slotRects[nextAction][0], GameState.slotRects[nextAction][1], GameState.slotRects[nextAction][2], GameState.slotRects[nextAction][3]);
                GameState.sprites[2].draw(GameState.graphics, nextAction, GameState.slotRects[nextAction][0], GameState.slotRects[nextAction][1], 0);
                GameState.sprites[2].draw(GameState.graphics, 39, GameState.slotRects[nextAction][0], GameState.slotRects[nextAction][1], 0);
            }

            // The full-screen clip is restored before queuing the message. The message is queued
            // with toQueue 0, so it shows only when no messages are queued.
            GameState.graphics.setClip(0, 0, 176, 220);

            if (weekAction == 0 && GameState.restAllowed == 0) {
                queueMessageSimple(185, -1, 0);
            } else if (weekAction == 1 && GameState.trainingAllowed == 0) {
                queueMessageSimple(186, -1, 0);
            } else if (weekAction == 3 && weekOwner > 0) {
                queueMessageSimple(187, -1, 0);
            } else {
                queueMessageSimple(labelTextId + 1, -1, 0);
            }

            // The clip is left at object 27's box when the method returns.
            int mx = GameState.getObjectX(27);
            int my = GameState.getObjectY(27);
            int mw = GameState.screenObjects[27][3] & 255;
            int mh = GameState.screenObjects[27][4] & 255;
            GameState.graphics.setClip(mx, my, mw, mh);
        }

        // Objects 47 and 46 show only on the centred home-row slot at rest, and only when it shows a
        // cyclable action.
        if (GameState.shownWeek == GameState.currentWeek && offset == 0 && weekAction != 2 && weekAction != 6 && GameState.slideDirection == 0) {
            GameState.showObject(47);
            GameState.showObject(46);
        }
    }

    /**
     * Action 2 and 4 weeks assign the event's opponent row itself as the list. Otherwise the list
     * is built in two passes, a count and then a fill, from boxers whose field 6 is within 2 of
     * the player's. With the player at 5, boxers at 3 to 7 are kept.
     */
    public static void buildOpponentList() {
        if (getBoardValue(GameState.currentWeek, 1) == 2) {
            GameState.opponentList = GameState.eventOpponents[getBoardValue(GameState.currentWeek, 0)];
            return;
        }

        if (getBoardValue(GameState.currentWeek, 1) == 4) {
            GameState.opponentList = GameState.eventOpponents[getBoardValue(GameState.currentWeek, 0)];
            return;
        }

        int count = 0;

        for (int i = 0; i < GameDataLoader.boxerGrid.length - 1; i++) {
            // Takes the absolute difference in field 6 from the player, row 1. Only boxers within
            // 2 are kept. The player and the last boxerGrid row are never included.
            int d = GameState.heroes[1][6] - GameState.heroes[i][6] < 0 ? -(GameState.heroes[1][6] - GameState.heroes[i][6]) : GameState.heroes[1][6] - GameState.heroes[i][6];

            if (d <= 2 && i != 1) {
                count++;
            }
        }

        GameState.opponentList = new int[count];
        int fill = 0;

        for (int i = 0; i < GameDataLoader.boxerGrid.length - 1; i++) {
            int d = GameState.heroes[1][6] - GameState.heroes[i][6] < 0 ? -(GameState.heroes[1][6] - GameState.heroes[i][6]) : GameState.heroes[1][6] - GameState.heroes[i][6];

            if (d <= 2 && i != 1) {
                GameState.opponentList[fill++] = i;
            }
        }
    }

    /**
     * Always queues the message (toQueue 1) with only an opponent attached; the third argument is
     * ignored.
     */
    public static void queueMessageWithOpponent(int id, int titleId, int unused, int opponent) {
        enqueueMessage(id, titleId, 1, -1, -1, opponent);
    }

    /**
     * Queues or shows a message with an icon frame and caption, depending on toQueue.
     */
    public static void queueMessageWithIcon(int id, int titleId, int toQueue, int iconFrame, int captionId) {
        enqueueMessage(id, titleId, toQueue, iconFrame, captionId, -1);
    }

    public static void queueMessageSimple(int id, int titleId, int toQueue) {
        enqueueMessage(id, titleId, toQueue, -1, -1, -1);
    }

    /**
     * Appends at msgCount and always shows row 0. The count is capped at length - 1, so once the
     * queue is full each new entry overwrites the last row. With 5 rows, a fifth message writes
     * row 4 and the count drops back to 4, and a sixth then overwrites row 4.
     */
    private static void enqueueMessage(int id, int titleId, int toQueue, int iconFrame, int captionId, int opponent) {
        // A toQueue of 0 shows a one-off message without queuing it, and only when the queue is
        // empty, so it never displaces queued messages. msgActive stays 0, so the confirm keys do
        // not advance it.
        if (toQueue == 0) {
            if (GameState.msgCount == 0) {
                GameState.msgId = id;
                GameState.msgTitleId = -1;
                GameState.msgIconFrame = -1;
                GameState.msgCaptionId = -1;
                GameState.msgOpponent = -1;
                GameState.msgActive = 0;
            }
        } else {
            GameState.msgQueue[GameState.msgCount][0] = id;
            GameState.msgQueue[GameState.msgCount][1] = titleId;
            GameState.msgQueue[GameState.msgCount][2] = iconFrame;
            GameState.msgQueue[GameState.msgCount][3] = captionId;
            GameState.msgQueue[GameState.msgCount][4] = opponent;
            GameState.msgCount++;

            if (GameState.msgCount > GameState.msgQueue.length - 1) {
                GameState.msgCount = GameState.msgQueue.length - 1;
            }

            GameState.msgId = GameState.msgQueue[0][0];
            GameState.msgTitleId = GameState.msgQueue[0][1];
            GameState.msgIconFrame = GameState.msgQueue[0][2];
            GameState.msgCaptionId = GameState.msgQueue[0][3];
            GameState.msgOpponent = GameState.msgQueue[0][4];
            GameState.msgActive = 1;
        }
    }

    /**
     * Sets only the target columns 4..7 for the previous, next and current action slots, from the
     * positions of objects 20, 22 and 21 and the sizes of objects 23, 25 and 24. If two slots
     * resolve to the same action, the later write wins, and the current slot is written last. The
     * current slot's target is 1 larger in each size.
     */
    public static void updateSlotPositions() {
        int prevX = GameState.getObjectX(20);
        int prevY = GameState.getObjectY(20);
        int prevW = GameState.screenObjects[23][3];
        int prevH = GameState.screenObjects[23][4];
        int prevAction = cycleAction(-1);
        GameState.slotRects[prevAction][4] = prevX;
        GameState.slotRects[prevAction][5] = prevY;
        GameState.slotRects[prevAction][6] = prevW;
        GameState.slotRects[prevAction][7] = prevH;
        int nextX = GameState.getObjectX(22);
        int nextY = GameState.getObjectY(22);
        int nextW = GameState.screenObjects[25][3];
        int nextH = GameState.screenObjects[25][4];
        int nextAction = cycleAction(1);
        GameState.slotRects[nextAction][4] = nextX;
        GameState.slotRects[nextAction][5] = nextY;
        GameState.slotRects[nextAction][6] = nextW;
        GameState.slotRects[nextAction][7] = nextH;
        int curX = GameState.getObjectX(21);
        int curY = GameState.getObjectY(21);
        int curW = GameState.screenObjects[24][3] + 1;
        int curH = GameState.screenObjects[24][4] + 1;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][4] = curX;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][5] = curY;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][6] = curW;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][7] = curH;
    }

    /**
     * Sets both the current and target columns so that the slots jump without easing. The current
     * slot gets the size without the +1, so the next updateSlotPositions target is 1 larger and
     * eases toward it.
     */
    private static void resetSlotPositions() {
        int prevX = GameState.getObjectX(20);
        int prevY = GameState.getObjectY(20);
        int prevW = GameState.screenObjects[23][3];
        int prevH = GameState.screenObjects[23][4];
        int prevAction = cycleAction(-1);
        GameState.slotRects[prevAction][4] = prevX;
        GameState.slotRects[prevAction][5] = prevY;
        GameState.slotRects[prevAction][6] = prevW;
        GameState.slotRects[prevAction][7] = prevH;
        GameState.slotRects[prevAction][0] = prevX;
        GameState.slotRects[prevAction][1] = prevY;
        GameState.slotRects[prevAction][2] = prevW;
        GameState.slotRects[prevAction][3] = prevH;
        int nextX = GameState.getObjectX(22);
        int nextY = GameState.getObjectY(22);
        int nextW = GameState.screenObjects[25][3];
        int nextH = GameState.screenObjects[25][4];
        int nextAction = cycleAction(1);
        GameState.slotRects[nextAction][4] = nextX;
        GameState.slotRects[nextAction][5] = nextY;
        GameState.slotRects[nextAction][6] = nextW;
        GameState.slotRects[nextAction][7] = nextH;
        GameState.slotRects[nextAction][0] = nextX;
        GameState.slotRects[nextAction][1] = nextY;
        GameState.slotRects[nextAction][2] = nextW;
        GameState.slotRects[nextAction][3] = nextH;
        int curX = GameState.getObjectX(21);
        int curY = GameState.getObjectY(21);
        int curW = GameState.screenObjects[24][3];
        int curH = GameState.screenObjects[24][4];
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][4] = curX;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][5] = curY;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][6] = curW;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][7] = curH;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][0] = curX;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][1] = curY;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][2] = curW;
        GameState.slotRects[getBoardValue(GameState.shownWeek, 1)][3] = curH;
    }

    public static int getBoardValue(int cursor, int offset) {
        // Maps a screen cursor to a row of boardGrid, with currentWeek landing on row 3. For example,
        // cursor = currentWeek - 2 gives row 1. Row 0 and anything past the end are treated as off the
        // board and return -1, so row 0 is never read through this method.
        int cur = cursor - GameState.currentWeek + 3;
        if (cur <= 0 || cur >= GameState.weekBoard.length) return -1;
        return GameState.weekBoard[cur][offset];
    }

    /**
     * Uses the same row mapping as getBoardValue. Writes to row 0 or past the end are ignored.
     */
    public static void setBoardValue(int cursor, int offset, int value) {
        int cur = cursor - GameState.currentWeek + 3;
        if (cur <= 0 || cur >= GameState.weekBoard.length) return;
        GameState.weekBoard[cur][offset] = value;
    }
}
