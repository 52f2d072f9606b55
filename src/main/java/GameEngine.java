/*
 * Runs the game from a full-screen canvas. A thread started by the constructor times each frame,
 * caps the step at 100 ms and asks for a repaint. paint then turns queued key events into
 * per-frame key masks, runs the update for the current screen state and draws that state through
 * renderState. Screen changes go through setState, which records the outgoing state and stage in a
 * ten-entry ring and requests a full redraw. Resources load through small opcode scripts, taken
 * from the built-in tables or made by buildFightScript, and executeScriptStep runs them one row at
 * a time while a progress bar is drawn. Timed overlays such as fades, the slow-motion letterbox,
 * speech bubbles, damage numbers and popups share static fields that updateTimers advances and the
 * draw helpers read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static and shared with the game's other classes. The instance serves as the
 * Canvas that receives key and paint callbacks and as the Runnable for the frame thread.
 */
public final class GameEngine extends Canvas implements Runnable {
    /**
     * Set at the start of each paint. Helpers that take no Graphics argument, such as drawHud,
     * draw to the Graphics of the most recent paint.
     */
    static Graphics screenGraphics;

    /**
     * Selects both the update branch in paint and the drawing branch in renderState. For example,
     * 4 goes to MenuNav, 5 to GameState, 6 to BattleState, and 99 destroys the MIDlet.
     */
    static int screenState;
    /**
     * Read only by script opcode 7. When the target state is 5 and this is 4, that opcode opens
     * the menu or resumes a career instead of doing a plain state change.
     */
    static int nextState;
    private static boolean careerDataLoaded = false;
    /**
     * Sub-step within screenState, set by setState. Boot state 1 moves through stages 1, 2 and 3.
     */
    private static int stage;

    /**
     * Asks the render code to redraw the static parts of a screen. renderState clears it at the
     * end of every call, so one request lasts one frame.
     */
    static boolean needRepaint;
    static boolean running = true;
    /**
     * Counts paint calls since the last setState. Blinking elements test frameCounter % 8 < 4,
     * which shows them for four frames and hides them for four.
     */
    static int frameCounter;
    /**
     * Serial handed to each new Boxer. It grows by one for each new player or opponent built by
     * opcode 18.
     */
    private static int boxerSerial;
    /**
     * These three arrays are allocated at boot, in state 1 stage 1, with 230 sprites, 3 UI sprites
     * and 100 effects. Script opcodes index them directly.
     */
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static Effect[] effects;
    /**
     * Ring of earlier states, each packed as state | stage << 8. historyIndex points at the newest
     * entry.
     */
    private static short[] stateHistory = new short[10];
    private static int historyIndex;

    static boolean menuOpen = false;
    /**
     * Counts down during the fight state by a quarter of frameDelta per frame. Opening the pause
     * menu resets it to 0.
     */
    static int exitTimer;
    /**
     * State to return to when the pause menu closes. setMenuOpen saves it when the menu opens.
     */
    static int savedState = -1;
    /**
     * Cleared only while the title screen hands over to MenuNav.switchScreen, then set again at
     * once.
     */
    static boolean drawEnabled = true;
    /**
     * Set while boot state 1 is drawn and cleared on the title screen. While it is set, the
     * loading screen skips its background and draws effects[0] on top.
     */
    private static boolean logoShown = false;

    /**
     * slowDownTime counts milliseconds left. Until it reaches 0, updateTimers shifts frameDelta
     * right by slowDownShift. slowMotion, which only drives the letterbox, is set separately by
     * setSlowMotion and cleared when the time runs out.
     */
    private static int slowDownTime;
    private static int slowDownShift;
    static boolean slowMotion = false;
    /**
     * Height in pixels of each black letterbox bar. It eases toward 30 during slow motion and
     * shrinks by halves otherwise.
     */
    private static int letterboxHeight;

    /**
     * Hit message drawn from effects[messageSlot]. drawOverlays draws it with palette index
     * messageStyle until the effect reports done.
     */
    private static boolean messageShowing = false;
    private static int messageStyle = 0;
    private static int messageSlot = 68;
    private static int messagePalette;

    /**
     * Remaining short-vibration time. longVibrateElapsed counts up instead and ends the long
     * vibration after 1500 ms.
     */
    private static int vibrateTimer;
    private static boolean longVibrating = false;
    private static int longVibrateElapsed;

    /**
     * fadeColor is ARGB. updateTimers moves its top byte, the alpha, toward 0xFF for a fade to
     * black or toward 0 for a fade in, over fadeDuration ms, inside the rectangle fadeX, fadeY,
     * fadeWidth, fadeHeight.
     */
    static boolean fading = false;
    private static boolean fadeIn = false;
    private static int fadeColor;
    private static int fadeRemaining;
    private static int fadeDuration;
    private static int fadeX;
    private static int fadeY;
    private static int fadeWidth;
    private static int fadeHeight;

    private static boolean bannerShown = false;
    /**
     * Text index of the left or right speech bubble, or -1 for none. The age fields count
     * milliseconds since the bubble was shown, up to 2000.
     */
    private static int leftBubble = -1;
    private static int rightBubble = -1;
    private static int leftBubbleAge;
    private static int rightBubbleAge;

    /**
     * Floating damage number: it is drawn at damageX, damageY for damageTimer ms, and updateTimers
     * moves it up over that time.
     */
    private static boolean damageShowing = false;
    private static int damageTimer;
    private static int damageX;
    private static int damageY;
    private static int damageValue;

    private static boolean popupShown = false;
    /**
     * Popup text index in table 9, or -1 for none, shown for popupTimer ms.
     */
    private static int popupId = -1;
    private static int popupTimer;
    /**
     * Set to -1 for every key when the startup state runs.
     */
    private static long[] keyHoldTimes = new long[10];

    /**
     * Reset to -1 by loadScript and set to 0 when the loading screen uses the hint layout.
     */
    private static int selectionIndex = -1;
    static int dataVersion;
    /**
     * Copies of the shared sprite's tile tables, taken the first time buildTileLayout runs. Later
     * layouts restore from these copies before remapping, so earlier remaps do not build up.
     */
    static byte[] originalModulePalette;
    static byte[] originalModuleBuilt;
    static byte[] originalPaletteBuilt;
    static byte[] originalPaletteSource;
    /**
     * Marks tile indices already remapped during one layer pass of buildTileLayout. It is cleared
     * at the start of each pass.
     */
    private static boolean[] visitedTiles = new boolean[600];

    // Load scripts; each row is an opcode followed by its arguments (see executeScriptStep)
    private static short[][][] scripts = {
        {
            {3, 3, 0, 0, -1, 0},
            {5, 0, 0, 88, 110, -1},
            {0, 0, 0},
            {2, 4, 1, 0, -1},
            {7, 1, 3}
        },
        {
            {29},
            {14},
            {29},
            {0, 1, 1},
            {0, 5, 4},
            {0, 7, 6},
            {0, 8, 2},
            {0, 6, 3},
            {0, 9, 5},
            {1, 4, 0},
            {6, 17, 0, 0, 2, 0},
            {6, 17, 1, 9, 2, 0},
            {3, 16, 2, 96, -1, 0},
            {3, 3, 1, 97, -1, 0},
            {3, 3, 2, 116, -1, 0},
            {5, 58, 97, 88, 110, -1},
            {5, 72, 97, 88, 110, -1},
            {5, 73, 97, 88, 110, -1},
            {5, 74, 97, 88, 110, -1},
            {21},
            {3, 5, 0, 1, -1, 0},
            {7, 4, -1}
        },
        {
            {0, 0, 0},
            {0, 1, 1}
        },
        new short[0][],
        {
            {30, 3},
            {30, 4},
            {30, 2},
            {24, 113},
            {24, 0},
            {26, 0},
            {29},
            {20, 2, 0, 1, 0, 0},
            {29},
            {3, 16, 0, 120, -1, 0},
            {3, 16, 1, 122, -1, 0},
            {3, 16, 3, 123, -1, 0},
            {3, 16, 4, 124, -1, 0},
            {3, 16, 5, 125, -1, 0},
            {3, 16, 6, 126, -1, 0},
            {3, 16, 7, 127, -1, 0},
            {300, 4, 0},
            {29},
            {7, 5, -1}
        },
        {
            {30, 3},
            {30, 4},
            {24, 113},
            {24, 0},
            {26, 0},
            {24, 122},
            {24, 123},
            {24, 124},
            {24, 125},
            {24, 126},
            {27},
            {29},
            {20, 2, 0, 1, 0, 0},
            {5, 1, 100, 88, 110, -1},
            {5, 2, 100, 88, 110, -1},
            {13, 3},
            {29},
            {7, 7, -1}
        },
        new short[0][],
        {
            {22},
            {27},
            {29},
            {5, 1, 2, 88, 110, -1},
            {3, 16, 0, 120, -1, 0},
            {3, 16, 1, 122, -1, 0},
            {3, 16, 3, 123, -1, 0},
            {3, 16, 4, 124, -1, 0},
            {3, 16, 5, 125, -1, 0},
            {3, 16, 6, 126, -1, 0},
            {6, 17, 0, 0, 2, 0},
            {6, 17, 1, 9, 2, 0},
            {0, 8, 2},
            {0, 7, 6},
            {300, 4, 0},
            {7, 4, -1}
        },
        {
            {22},
            {27},
            {20, 2, 1, 0, 0, 0},
            {29},
            {5, 1, 2, 88, 110, -1},
            {3, 16, 0, 120, -1, 0},
            {3, 16, 1, 122, -1, 0},
            {3, 16, 3, 123, -1, 0},
            {3, 16, 4, 124, -1, 0},
            {3, 16, 5, 125, -1, 0},
            {3, 16, 6, 126, -1, 0},
            {3, 16, 7, 127, -1, 0},
            {0, 8, 2},
            {0, 7, 6},
            {300, 4, 0},
            {13, 2},
            {7, 5, -1}
        }
    };

    /**
     * Resource group open in GameDataLoader (-1 for none) and the last chunk read from it. A load
     * opcode reopens the file when the group differs or the wanted chunk id is not past
     * loadedIndex.
     */
    static int loadedGroup;
    static int loadedIndex;
    /**
     * Index of the next script row. The loading screen also uses it as the progress bar's value.
     */
    private static int scriptPos;
    private static short[][] currentScript;
    /**
     * The last script that finished or handed off through opcode 7 or 13. Opcode 22 releases what
     * it loaded.
     */
    private static short[][] resumeScript;
    /**
     * Whether the loading screen uses the hint layout. It is decided when state 2 redraws its
     * background, and state 19 keeps the earlier choice.
     */
    private static boolean hintLayout = false;

    /**
     * Record chosen in text table 8 for the current loading screen. shownHints lists the records
     * used since the last reset, with -1 marking free slots.
     */
    private static int hintIndex;
    private static int[] shownHints = null;
    /**
     * barSpriteLoaded tells whether sprite 97 existed on the last drawn loading frame. loadScript
     * copies it into drawSpriteBar, which picks the sprite bar over the plain rectangles.
     */
    private static boolean barSpriteLoaded = false;
    private static boolean drawSpriteBar = false;
    /**
     * Set by script 7. When that script's opcode 7 runs, it also switches MenuNav to screen 1 and
     * clears this flag.
     */
    static boolean returnToMainMenu = false;

    /**
     * Copies of the two strings of the chosen hint record, so the text can still be drawn after
     * chunk 8 is released.
     */
    private static byte[] hintText;
    private static byte[] hintSecondText;

    /**
     * One-based column of tileSources written by the next boxer load. Opcode 18 sets it to 2 for
     * the opponent and 3 for the player, and opcode 20 can force it to 1.
     */
    static int columnIndex = 1;
    /**
     * Row of GameDataLoader.boxerGrid used by the current tile and stats setup.
     */
    private static int boxerRow;

    /**
     * Variant index for each of the eight tile groups. setupMatrix sets groups 2 to 4 from
     * boxerGrid and zeroes the others.
     */
    private static short[] cellOffsets = new short[8];
    /**
     * Palette used to build each tile group, with one column per boxer slot. Rows are groups 0 to
     * 7.
     */
    static short[][] tileSources = new short[8][3];
    private static int levelTime;
    /**
     * Per group: the first tile index, the first tile of the chosen variant, and the width in
     * tiles. buildTileLayout fills it from tileSizes and cellOffsets.
     */
    static short[][] tileRanges = new short[8][3];
    /**
     * Pairs for groups 0 to 7: tiles per variant, then number of variants. Group 3 is 8 tiles in 4
     * variants, so it spans 32 tiles.
     */
    private static short[] tileSizes = {
        22, 1, 12, 1, 9, 4, 8, 4,
        4, 3, 10, 1, 16, 1, 11, 11
    };
    private static int boxerSide;
    private static int boxerFacing;

    private static int boxerX;
    /**
     * Column of tileSources that buildTileLayout reads. Opcode 18 sets it to 2.
     */
    private static int matrixPosition;
    /**
     * Stats array handed to a new Boxer by opcode 18. Indices not written here stay 0.
     */
    private static int[] boxerStats = null;

    private static Thread gameThread;
    /**
     * Guards paint against re-entry. volatile keeps the flag visible across the event and loop
     * threads.
     */
    private static volatile boolean painting;
    /**
     * Set by requestCanvasReset. flushRepaint then makes this canvas current again before
     * repainting.
     */
    private static boolean pendingCanvasSet;
    /**
     * Set by pause and cleared by showNotify. While it is set, paint returns at once and run skips
     * repaints.
     */
    private static boolean hidden;
    private static long lastFrameTime;
    /**
     * Number of loop ticks during which key events are ignored. run and paint both decrement it.
     */
    private static int inputLock;
    /**
     * keysPressed holds bits that went down this frame and keysPrevious holds bits held this
     * frame. keysCurrent is the merged held set.
     */
    static int keysPressed;
    static int keysPrevious;
    private static int keysCurrent;
    /**
     * Key bits queued by the event callbacks between frames. paint merges them into keysCurrent.
     */
    private static int keysPendingDown;
    private static int keysPendingUp;
    /**
     * Per-bit timestamps for the hold and double-press detection in paint, one slot for each of
     * the 20 mask bits.
     */
    private static long[] keyPressTimes = new long[20];
    private static long[] keyReleaseTimes = new long[20];
    /**
     * Per-key flags from paint's state machine: active is a fresh press, repeat is a second press
     * within 300 ms, and latched is held for 300 ms or more.
     */
    private static int keyActiveFlags;
    private static int keyRepeatFlags;
    private static int keyLatchedFlags;
    /**
     * Bits released between the previous frame and this one.
     */
    private static int keysReleased;
    private static boolean anyKeyReleased = false;

    /**
     * Milliseconds since the previous loop pass, capped at 100 (and reduced further during a
     * slow-down). rawFrameDelta is the same value before the cap.
     */
    static long frameDelta;
    static long rawFrameDelta;
    /**
     * Toggles each paint while showFps is set, forcing a full redraw every other frame.
     */
    private static boolean fpsRedrawPhase = false;
    static boolean cheatActivated = false;
    /**
     * Key masks from keyCodeToMask that must be pressed in this order: the star key, then digits
     * 1, 3, 7 and 9. cheatProgress is the index of the next expected key.
     */
    private static int[] cheatCodeSequence = {262144, 2, 8, 128, 512};
    private static int cheatProgress;
    static boolean godMode = false;
    static boolean instantWin = false;
    static boolean instantLose = false;
    static boolean showFps = false;
    static boolean unlockOpponents = false;
    static boolean soundOff = false;
    static boolean noEnemies = false;

    /**
     * Time of the previous loop pass. A gap of more than 2000 ms makes run call hideNotify and
     * then showNotify.
     */
    private static long lastRunTime = -1L;
    private static boolean runTimerValid = true;
    static boolean[] unlockedFlags = new boolean[10];
    static int forcedState = -1;
    /**
     * Paint calls left that still force a full redraw. showNotify sets it to 5.
     */
    private static int repaintTicks;
    /**
     * One counter per soft key, set to 1 by keyPressed. run counts it down and queues a release
     * once it is 0.
     */
    private static int[] softKeyHeld = new int[2];
    /**
     * Loop passes since the last System.gc. It resets at 10.
     */
    private static int gcCounter;

    private static boolean sceneDirty = false;
    /**
     * Stored by setDifficulty, which also adjusts the loader's difficulty data on changes to or
     * from 2.
     */
    static int difficulty = 1;
    /**
     * Kept in the progress record (record 2) by GameDataLoader.
     */
    static int savedSetting;

    /**
     * Draws screenState. Most cases hand off to another class. The loading states 2 and 19 draw
     * the hint page and progress bar here, and the title, text and help screens are drawn inline.
     */
    private static void renderState() {
        Graphics graphics;
        switch (screenState) {
            case 0:
                clearScreen(screenGraphics);
                break;
            case 1:
                logoShown = true;
                graphics = screenGraphics;
                if (needRepaint) {
                    // Stage 3 is the boot stage where the first effect plays. Other boot stages
                    // only show a black screen.
                    if (stage == 3) {
                        effects[0].draw(graphics);
                    } else {
                        clearScreen(graphics);
                    }
                    needRepaint = false;
                }
                if (stage == 3) {
                    effects[0].draw(graphics);
                }
                break;
            case 2:
            case 19:
                graphics = screenGraphics;
                // Full value of the progress bar. The 22-row script 1 gives 20.
                int loadSteps = currentScript.length > 1 ? currentScript.length - 2 : 1;
                // The background is drawn once per redraw request, and not at all while the boot
                // logo is showing.
                if (!logoShown && needRepaint) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    if (screenState != 19) {
                        // The hint layout needs sprite 97 and sprite table 8 loaded. State 19 keeps
                        // the previous decision.
                        if (sprites[97] == null || ByteCodec.textOffsets == null || ByteCodec.textOffsets[8] == null) {
                            hintLayout = false;
                        } else {
                            hintLayout = true;
                            int textX = ByteCodec.anchorX(97, 4, 2);
                            int textY = ByteCodec.anchorY(97, 4, 2);
                            BattleState.clearScreen();
                            sprites[97].draw(graphics, 4, 0, 0, 0);
                            ByteCodec.drawText(graphics, uiSprites, null, 1, 30, 0, textX, textY, 20);
                        }
                    }
                    if (sprites[97] != null) {
                        // The hint layout is used only for scripts of at least 52 rows.
                        if (hintLayout && loadSteps >= 50) {
                            sprites[97].draw(graphics, 5, 0, 0, 0);
                        } else {
                            sprites[97].draw(graphics, 4, 0, 0, 0);
                        }
                    }
                    if (sprites[97] != null) {
                        if (hintLayout && loadSteps >= 50) {
                            sprites[97].draw(graphics, 5, 0, 0, 0);
                        } else {
                            sprites[97].draw(graphics, 4, 0, 0, 0);
                        }
                    }
                    needRepaint = false;
                }
                // Recorded every frame so that the next loadScript can choose between the sprite
                // bar and the plain bar.
                barSpriteLoaded = sprites[97] != null;
                int layoutFrame = 4;
                int headingText = 91;
                // The hint layout uses frame 6 and heading 92 instead of frame 4 and heading 91.
                // The record's two strings are entries 2 * hintIndex and 2 * hintIndex + 1 of
                // chunk 8, so record 3 uses entries 6 and 7.
                if (hintLayout && loadSteps >= 50) {
                    if (selectionIndex < 0) {
                        selectionIndex = 0;
                    }
                    layoutFrame = 6;
                    headingText = 92;
                    if (ByteCodec.chunks[8] != null) {
                        int offA = ByteCodec.chunkOffset(8, 2 * hintIndex);
                        int lenA = ByteCodec.chunkLength(8, 2 * hintIndex, offA);
                        int offB = ByteCodec.chunkOffset(8, 2 * hintIndex + 1);
                        int lenB = ByteCodec.chunkLength(8, 2 * hintIndex + 1, offB);
                        hintText = new byte[lenA];
                        hintSecondText = new byte[lenB];
                        System.arraycopy(ByteCodec.chunks[8], offA, hintText, 0, lenA);
                        System.arraycopy(ByteCodec.chunks[8], offB, hintSecondText, 0, lenB);
                        // In state 19 the chunk is released once copied. Later frames keep drawing
                        // from hintText.
                        if (screenState == 19) {
                            ByteCodec.releaseChunk(8);
                        }
                    }
                }
                if (drawSpriteBar) {
                    // State 19 blinks its prompt with the frameCounter % 8 test, while state 2
                    // shows steady text above the bar.
                    if (screenState == 19) {
                        if (frameCounter % 8 < 4) {
                            ByteCodec.drawText(graphics, uiSprites, null, 1, 113, 0, 88, ByteCodec.anchorY(97, layoutFrame, 2), 17);
                        }
                    } else {
                        ByteCodec.drawText(graphics, uiSprites, null, 0, 0, 0, 88, ByteCodec.anchorY(97, layoutFrame, 2), 17);
                    }
                    barSpriteLoaded = true;
                    Sprite barSprite = sprites[97];
                    int barValue = scriptPos;
                    int barX = ByteCodec.anchorX(97, layoutFrame, 3);
                    int barY = ByteCodec.anchorY(97, layoutFrame, 3);
                    // At most 47 steps are shown, and later rows leave the bar full.
                    int barMax = loadSteps > 47 ? 47 : loadSteps;
                    if (barValue > barMax) {
                        barValue = barMax;
                    }
                    barSprite.draw(graphics, 25, barX, barY, 0);
                    // The filled width is taken as a whole percent of 176 pixels. With barX 0,
                    // value 10 and maximum 20: 10 * 100 / 20 = 50, then 50 * 176 / 100 = 88.
                    int fillWidth = barX + barValue * 100 / barMax * 176 / 100;
                    // The clip cuts the full-bar frame 26 down to the filled width. The clip is
                    // then reset to the whole screen, and frame 27 is drawn at the fill edge.
                    graphics.setClip(barX, barY, fillWidth - barX, 11);
                    barSprite.draw(graphics, 26, barX, barY, 0);
                    graphics.setClip(0, 0, 176, 220);
                    barSprite.draw(graphics, 27, fillWidth, barY, 0);
                } else {
                    // Plain bar without sprites: a white strip 176 by 11 at y 193 with a red part.
                    // Row 5 of 20 fills 5 * 176 / 20 = 44 pixels.
                    int fillValue = scriptPos;
                    int fillMax = loadSteps;
                    if (fillValue > fillMax) {
                        fillValue = fillMax;
                    }
                    int fillPixels = fillValue * 176 / fillMax;
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 193, 176, 11);
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(0, 193, fillPixels, 11);
                }
                // The heading and the hint body are drawn over the bar each frame. The body wraps
                // inside a box 140 pixels wide.
                if (hintLayout && loadSteps >= 50) {
                    uiSprites[0].setPalette(0);
                    ByteCodec.drawText(graphics, uiSprites, null, 1, headingText, 0, ByteCodec.anchorX(97, layoutFrame, 4), ByteCodec.anchorY(97, layoutFrame, 4), 17);
                    ByteCodec.colorIndex = 0;
                    Sprite[] spriteList = uiSprites;
                    byte[] hintBytes = hintText;
                    int hintLength = hintText.length;
                    int textX = ByteCodec.anchorX(97, layoutFrame, 0);
                    int textY = ByteCodec.anchorY(97, layoutFrame, 0);
                    int boxHeight = headingText == 93 ? 75 : 80;
                    ByteCodec.drawBytesBlock(graphics, spriteList, -1, null, hintBytes, 0, hintLength, textX, textY, 140, boxHeight, 0, 3);
                }
                // During boot, the logo effect stays on top of the loading screen.
                if (logoShown) {
                    effects[0].draw(screenGraphics);
                }
                break;
            case 3:
                logoShown = false;
                graphics = screenGraphics;
                // The title sprite redraws on a redraw request and during the off half of each
                // eight-frame blink. The prompt text is drawn during the on half.
                if (needRepaint || frameCounter % 8 >= 4) {
                    sprites[1].drawAnim(graphics, 0, 88, 110, 0);
                    needRepaint = false;
                }
                if (frameCounter % 8 < 4) {
                    uiSprites[0].setPalette(0);
                    ByteCodec.drawText(graphics, uiSprites, null, 0, 7, 0, 88, 193, 1);
                }
                break;
            case 4:
                MenuNav.drawMenu(screenGraphics);
                break;
            case 5:
                GameState.paint();
                break;
            case 6:
                BattleState.drawStateScreen(screenGraphics);
                break;
            case 7:
                DialogBox.drawDialog(screenGraphics);
                break;
            case 8:
                BattleState.drawGetUp(screenGraphics);
                break;
            case 12:
                DialogBox.drawDialogBack(screenGraphics);
                break;
            case 13:
                graphics = screenGraphics;
                // Both text pages are drawn only on a redraw request, once per entry into the
                // state.
                if (needRepaint) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    ByteCodec.drawTextPage(graphics, uiSprites, null, 1, 0, 0, 0, 95, 176, 30, 0, 33);
                    ByteCodec.drawTextPage(graphics, uiSprites, null, 1, 42, 0, 0, 125, 176, 30, 0, 33);
                }
                break;
            case 14:
                graphics = screenGraphics;
                // Help page. It shows entry helpPage of table 2 as the title and entry 6 +
                // helpPage as the body. The counter reads helpPage + 1 of helpPageCount, so page 0
                // of 3 shows 1 and 3. Arrows are drawn at x 15 and 161.
                if (needRepaint) {
                    sprites[97].draw(graphics, 30, 0, 0, 0);
                    uiSprites[0].setPalette(0);
                    ByteCodec.drawText(graphics, uiSprites, null, 1, 5, 0, 88, 5, 17);

                    Graphics graphicsCopy = graphics;
                    uiSprites[0].setPalette(0);
                    ByteCodec.drawText(graphicsCopy, uiSprites, null, 2, 0 + StartupConfig.helpPage, 0, 88, 55, 3);
                    ByteCodec.setCounter(0, (StartupConfig.helpPage + 1));
                    ByteCodec.setCounter(1, (StartupConfig.helpPageCount));
                    ByteCodec.drawText(graphicsCopy, uiSprites, null, 1, 72, 0, 88, 193, 17);
                    ByteCodec.drawTextBox(graphicsCopy, uiSprites, 0, null, 2, 6 + StartupConfig.helpPage, 0, 22, 55, 132, 110, 0, 3);
                    sprites[97].drawAnim(graphics, 11, 0, 15, 110, 0);
                    sprites[97].drawAnim(graphics, 12, 0, 161, 110, 0);

                    drawLabels(1, 1, 1, 70);
                }
                break;
            case 18:
                MenuNav.drawCredits(screenGraphics);
                break;
            default:
                break;
        }
        needRepaint = false;
    }

    /**
     * Stores the outgoing state before switching: the index moves first and wraps from 9 to 0.
     * Packing state 6 at stage 2 gives 6 | 2 << 8 = 518. frameCounter restarts so that the new
     * state's animations begin at 0.
     */
    static void setState(int newState, int newStage) {
        if (historyIndex >= 9) {
            historyIndex = 0;
        } else {
            historyIndex++;
        }
        stateHistory[historyIndex] = (short) (screenState | (stage << 8));
        screenState = newState;
        stage = newStage;
        markRedraw();
        frameCounter = 0;
    }

    static void setStateSimple(int newState) {
        setState(newState, 0);
    }

    /**
     * The MenuNav flag is raised as well, so the menu's static layer is also redrawn.
     */
    static void markRedraw() {
        needRepaint = true;
        MenuNav.dirtyStatic = true;
    }

    /**
     * The screen is 176 by 220 pixels. All full-screen fills here use those sizes.
     */
    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
    }

    static void closeDialog() {
        DialogBox.hideDialog();
    }

    /**
     * Opening saves screenState and shows MenuNav screen 3 over it. Closing returns to savedState
     * at stage 0 through setState, so the stage is not kept. running is always the opposite of the
     * new flag, and repeating the same value changes nothing else.
     */
    static void setMenuOpen(boolean open) {
        if (!menuOpen && open) {
            savedState = screenState;
            MenuNav.switchScreen(3, 0);
            exitTimer = 0;
            ByteCodec.dropPendingSound();
            markRedraw();
        }
        if (menuOpen && !open) {
            int restored = savedState;
            setState(restored, 0);
        }
        menuOpen = open;
        running = !open;
    }

    /**
     * Four two-tone strips across the screen at y 99, 115, 131 and 147.
     */
    static void drawDividers(Graphics graphics, boolean divide) {
        if (divide) {
            drawBar(graphics, 3035248, 1450301, 99, 2);
            drawBar(graphics, 6367265, 4332570, 115, 2);
            drawBar(graphics, 7499876, 3682607, 131, 2);
            drawBar(graphics, 6367265, 4332570, 147, 2);
        }
    }

    /**
     * A strip 4 pixels high: two rows of topColor, then two rows of bottomColor. A color of -1
     * skips the strip.
     */
    private static void drawBar(Graphics graphics, int topColor, int bottomColor, int y, int height) {
        if (topColor == -1 || bottomColor == -1) {
            return;
        }
        graphics.setColor(topColor);
        graphics.fillRect(0, y, 176, 2);
        graphics.setColor(bottomColor);
        graphics.fillRect(0, y + 2, 176, 2);
    }

    /**
     * Fills a 45-pixel band from y 160 in a single color.
     */
    static void drawFooter(Graphics graphics) {
        graphics.setColor(4680835);
        graphics.fillRect(0, 160, 176, 45);
    }

    /**
     * The slow-down block must stay first: once it shifts frameDelta, every timer after it in
     * this call advances by the reduced amount.
     */
    static void updateTimers() {
        if (slowDownTime > 0) {
            // slowDownTime counts down by the full delta before the shift below is applied.
            slowDownTime = (int) (slowDownTime - frameDelta);
            frameDelta >>= slowDownShift;
        } else {
            slowMotion = false;
        }

        if (messageShowing) {
            // The message effect uses rawFrameDelta, so the slow-down does not slow it.
            effects[messageSlot].update(rawFrameDelta);
            if (effects[messageSlot].isDone()) {
                messageShowing = false;
            }
        }

        // Counts down toward 0 and may end slightly below 0. Nothing else here reads it.
        if (vibrateTimer > 0) {
            vibrateTimer = (int) (vibrateTimer - frameDelta);
        }

        if (longVibrating) {
            // The long vibration flag clears once more than 1500 ms have passed.
            longVibrateElapsed = (int) (longVibrateElapsed + frameDelta);
            if (longVibrateElapsed > 1500) {
                longVibrating = false;
            }
        }

        if (slowMotion) {
            // Closes half of the gap to 30 each tick: 0, 15, 22, 26, 28, 29. It then stays at 29
            // because (30 - 29) >> 1 is 0.
            letterboxHeight += (30 - letterboxHeight) >> 1;
        } else {
            // Halves each tick: 30, 15, 8, 4, 2, 1. It then stays at 1 because 1 >> 1 is 0.
            // Drawing also requires slowMotion, so the leftover 1 is not drawn.
            letterboxHeight -= letterboxHeight >> 1;
        }

        if (fading) {
            // The alpha step per tick is frameDelta * 256 / fadeDuration, moved into the top byte.
            // At the 100 ms cap with a 300 ms fade, that is 85 per tick. When time runs out, the
            // alpha snaps to its end value.
            fadeRemaining = (int) (fadeRemaining - frameDelta);
            if (fadeRemaining > 0) {
                if (fadeIn) {
                    fadeColor = (int) (fadeColor - ((((frameDelta << 8)) / fadeDuration) << 24));
                } else {
                    fadeColor = (int) (fadeColor + ((((frameDelta << 8)) / fadeDuration) << 24));
                }
            } else if (fadeIn) {
                fadeColor = 0;
            } else {
                fadeColor = -16777216;
            }
        }

        // A bubble's age grows with frameDelta until it reaches 2000 ms. On the next tick the
        // bubble clears, and its age stays put until showBubble resets it.
        if (leftBubbleAge < 2000) {
            leftBubbleAge = (int) (leftBubbleAge + frameDelta);
        } else {
            leftBubble = -1;
        }

        if (rightBubbleAge < 2000) {
            rightBubbleAge = (int) (rightBubbleAge + frameDelta);
        } else {
            rightBubble = -1;
        }

        if (damageShowing) {
            // The rise each tick is computed from frameDelta in fixed point through ByteCodec. The
            // number disappears when damageTimer reaches 0.
            int deltaFixed = (int) (frameDelta << 8);
            damageY -= ByteCodec.fixedDiv(ByteCodec.fixedMul(deltaFixed, 5), 25600);
            damageTimer = (int) (damageTimer - frameDelta);
            if (damageTimer <= 0) {
                damageShowing = false;
            }
        }

        if (popupId > -1) {
            // The popup clears once its timer reaches 0 or less.
            popupTimer = (int) (popupTimer - frameDelta);
            if (popupTimer <= 0) {
                popupId = -1;
            }
        }
    }

    /**
     * Only controls the letterbox. The time scaling comes from startSlowDown.
     */
    static void setSlowMotion(boolean value) {
        slowMotion = value;
    }

    /**
     * The bars sit at the top of the area from y 42 and at the bottom of the area ending at y 205,
     * letterboxHeight pixels each.
     */
    static void drawLetterbox(Graphics graphics) {
        if (letterboxHeight > 0 && slowMotion) {
            graphics.setColor(0);
            graphics.fillRect(0, 42, 176, letterboxHeight);
            graphics.fillRect(0, 205 - letterboxHeight, 176, letterboxHeight);
        }
    }

    static void drawOverlays(Graphics graphics) {
        // The effect's palette index is set to messageStyle just before each draw, so a new
        // showHitEffect takes effect on the next frame.
        if (messageShowing) {
            effects[messageSlot].sprite.paletteIndex = messageStyle;
            effects[messageSlot].draw(graphics);
        }

        if (fading) {
            Graphics fadeGraphics = graphics;
            if (fading) {
                // The alpha byte in the top eight bits decides when the overlay ends. Only a fully
                // opaque fade is filled here; drawTransitions blends the others.
                if ((fadeColor & ~0xFFFFFF) != 0) {
                    if ((fadeColor & ~0xFFFFFF) == ~0xFFFFFF) {
                        fadeGraphics.setColor(fadeColor);
                        fadeGraphics.fillRect(fadeX, fadeY, fadeWidth, fadeHeight);
                    }
                } else {
                    // A fully transparent color ends the fade, which clears fading.
                    fading = false;
                }
            }
        }

        if (damageShowing) {
            // Values 0 and up use frame 2. Negative values use frame 3.
            int frame = damageValue >= 0 ? 2 : 3;
            ByteCodec.setCounter(0, damageValue);
            ByteCodec.drawTextPage(graphics, uiSprites, null, 6, frame, 0, damageX, damageY, 100, 20, 0, 20);
        }
    }

    /**
     * Draws the running fade: fadeColor, blended by its alpha byte, over the fade rectangle. An
     * alpha of 0 ends the fade.
     */
    static void drawTransitions(Graphics graphics) {
        if (fading) {
            if ((fadeColor >>> 24) != 0) {
                // One row of ARGB pixels is filled once and drawn with alpha processing for every
                // line of the rectangle.
                int[] row = new int[fadeWidth];
                for (int k = 0; k < fadeWidth; k++) {
                    row[k] = fadeColor;
                }
                for (int y = fadeY; y < fadeY + fadeHeight; y++) {
                    graphics.drawRGB(row, 0, fadeWidth, fadeX, y, fadeWidth, 1, true);
                }
            } else {
                fading = false;
            }
        }
    }

    static void drawBubbles(Graphics graphics) {
        // Same bars as drawLetterbox, but placed through ByteCodec's offsets, with the bottom bar
        // ending 163 pixels below the top one.
        if (letterboxHeight > 0 && slowMotion) {
            graphics.setColor(0);
            graphics.fillRect(ByteCodec.offsetX(0), ByteCodec.offsetY(42), 176, letterboxHeight);
            graphics.fillRect(ByteCodec.offsetX(0), ByteCodec.offsetY(42) + 163 - letterboxHeight, 176, letterboxHeight);
        }

        // A bubble is drawn only while the other side is empty. Each bubble uses the entry pair 3
        // + 2b and 4 + 2b of table 9, so bubble 2 uses entries 7 and 8.
        if (leftBubble != -1 && rightBubble == -1) {
            int bubbleX = ByteCodec.offsetX(10);
            // In its last 127 ms the bubble slides out. At age 1950 the left one moves 127 - 50 =
            // 77 pixels to the left, and the right one moves the same amount to the right.
            if (leftBubbleAge > 1873) {
                bubbleX -= 127 - (2000 - leftBubbleAge);
            }
            uiSprites[0].setPalette(0);
            ByteCodec.drawText(graphics, uiSprites, null, 9, 3 + (leftBubble << 1), 0, bubbleX, ByteCodec.offsetY(50), 20);
            ByteCodec.drawText(graphics, uiSprites, null, 9, 4 + (leftBubble << 1), 0, bubbleX, ByteCodec.offsetY(50) + ByteCodec.offsetY(22), 20);
        }

        if (rightBubble != -1 && leftBubble == -1) {
            int bubbleX = 176 - ByteCodec.offsetX(10);
            if (rightBubbleAge > 1873) {
                bubbleX += 127 - (2000 - rightBubbleAge);
            }
            uiSprites[0].setPalette(0);
            ByteCodec.drawText(graphics, uiSprites, null, 9, 3 + (rightBubble << 1), 0, bubbleX, ByteCodec.offsetY(50), 24);
            ByteCodec.drawText(graphics, uiSprites, null, 9, 4 + (rightBubble << 1), 0, bubbleX, ByteCodec.offsetY(50) + ByteCodec.offsetY(22), 24);
        }

        if (popupId > -1) {
            int popupY = ByteCodec.offsetY(100);
            ByteCodec.drawText(graphics, uiSprites, null, 9, popupId, 0, 88, popupY, 17);
            // The text flashes in the first 127 ms (timer above 873 of 1000) and in the last 127
            // ms.
            if (popupTimer < 127) {
                ByteCodec.flashText(uiSprites[0], 9, popupId);
            }
            if (popupTimer > 873) {
                ByteCodec.flashText(uiSprites[0], 9, popupId);
            }
        }
    }

    /**
     * The damage number appears at (x, y) for 1000 ms. A negative damage value picks the other
     * text frame.
     */
    static void showDamage(int damage, int x, int y) {
        damageShowing = true;
        damageTimer = 1000;
        damageX = x;
        damageY = y;
        damageValue = damage;
    }

    /**
     * Starts the popup for 1000 ms. drawBubbles draws entry popupId of table 9.
     */
    static void showPopup(int id) {
        popupId = 71;
        popupTimer = 1000;
    }

    /**
     * Side 0 is the left bubble and any other value is the right one. Resetting the age restarts
     * its 2000 ms display.
     */
    static void showBubble(int bubble, int side) {
        if (side == 0) {
            leftBubble = bubble;
            leftBubbleAge = 0;
        } else {
            rightBubble = bubble;
            rightBubbleAge = 0;
        }
    }

    /**
     * Type 0 does nothing. Types 1 and 2 restart the animation of slot 68. Every nonzero type ends
     * with style 5 at the hit position, using palette 0 when clean and 1 otherwise.
     */
    static void showHitEffect(int type, boolean clean, int hitX, int hitY) {
        messagePalette = clean ? 0 : 1;
        if (type != 0) {
            switch (type) {
                case 1:
                case 2:
                    messageSlot = 68;
                    messageStyle = 0;
                    effects[messageSlot].setAnim(1, 0);
                    break;
                default:
                    break;
            }
            messageStyle = 5;
            messageShowing = true;
            effects[messageSlot].sprite.setPalette(messagePalette);
            effects[messageSlot].setPosition(hitX, hitY);
        }
    }

    /**
     * For time ms, each frameDelta is shifted right by shift. Shift 1 turns an 80 ms frame into 40
     * ms for every timer after that point in updateTimers.
     */
    static void startSlowDown(int time, int shift) {
        slowDownTime = time;
        slowDownShift = shift;
    }

    static void stopSlowDown() {
        slowDownTime = 0;
        slowDownShift = 0;
    }

    /**
     * Starts a 500 ms vibration through ByteCodec and the matching countdown.
     */
    static void vibrateShort() {
        ByteCodec.startVibration(500);
        vibrateTimer = 500;
    }

    /**
     * Starts a 1000 ms vibration. The long flag then lasts until 1500 ms have passed in
     * updateTimers.
     */
    static void vibrateLong(boolean flag) {
        ByteCodec.startVibration(1000);
        longVibrating = true;
        longVibrateElapsed = 0;
    }

    /**
     * Full-screen fade to black over 300 ms.
     */
    static void fadeToBlack(int unused) {
        startFadeToBlack(300, 0, 0, 176, 220);
    }

    static void startFadeToBlack(int duration, int x, int y, int width, int height) {
        if (!fading) {
            fading = true;
            fadeIn = false;
            // startFadeToBlack starts the alpha at 1 and raises it toward 0xFF. It does nothing while
            // another fade is running.
            fadeColor = 16777216;
            fadeRemaining = duration;
            fadeDuration = duration;
            fadeX = 0;
            fadeY = y;
            fadeWidth = 176;
            fadeHeight = height;
        }
    }

    /**
     * Full-screen fade from black over a fixed 300 ms.
     */
    static void startFadeFromBlack(int unused) {
        int duration = 300;
        int fadeXv = 0;
        int fadeYv = 0;
        int fadeW = 176;
        int fadeH = 220;
        if (!fading) {
            fading = true;
            fadeIn = true;
            // startFadeFromBlack starts the alpha at 0xFF and lowers it to 0, after which the overlay
            // switches off. It does nothing while another fade is running.
            fadeColor = -16777216;
            fadeRemaining = duration;
            fadeDuration = duration;
            fadeX = fadeXv;
            fadeY = fadeYv;
            fadeWidth = fadeW;
            fadeHeight = fadeH;
        }
    }

    static void stopFade() {
        fading = false;
    }

    /**
     * Builds the load script for one fight. It loads the stage tables for tableId, then adds rows
     * that optionally release menu data, load the player and the opponent, stage sprites and
     * backdrop layers, sounds and fight sprites. The last row is opcode 13 case 1, which enters
     * the fight state. The array holds 60 rows plus two per stage entry present. Rows after the
     * final one stay null: releaseScriptLoads skips them, and the final row's state change stops
     * the loader before it reaches them.
     */
    static short[][] buildFightScript(short mode, short tableId, short playerId, short opponentId, short option, boolean releaseFirst) {
        int idx = 0;
        int k = 0;
        int count = 60;
        GameDataLoader.loadStageTables(tableId);
        // Stage entries 0 to 5 name sprite chunks, with -1 for absent ones. Entries 6 to 11 name
        // the matching backdrop chunks.
        for (k = 0; k < 6; k++) {
            if (GameDataLoader.stageRow[k + 0] > -1) {
                count += 2;
            }
        }
        short[][] script = new short[count][];
        if (releaseFirst) {
            script[idx++] = new short[] { 22 };
            script[idx++] = new short[] { 30, 7 };
            script[idx++] = new short[] { 30, 3 };
            script[idx++] = new short[] { 30, 4 };
            script[idx++] = new short[] { 30, 12 };
        }
        if (BattleState.gameMode != 5) {
            script[idx++] = new short[] { 24, 122 };
        }
        script[idx++] = new short[] { 24, 120 };
        script[idx++] = new short[] { 27 };
        script[idx++] = new short[] { 18, 0, 0, playerId, 1, 300 };
        // Opcode -1 falls to the default case, so this row only adds a progress step.
        short[] fillerRow = new short[] { -1, -1 };
        short opponentRow = opponentId;
        // Opcode 31 reads the opponent Boxer that the row before creates, so these two rows must
        // stay in this order.
        script[idx++] = new short[] { 18, 1, 0, opponentRow, -1, 600 };
        script[idx++] = new short[] { 31, 1, 0, opponentRow, -1, 600 };
        // Sprite rows begin at entry 1 and go to sprites 59 to 63. Entry 0 only adds a backdrop
        // row in the next loop.
        for (k = 1; k < 6; k++) {
            if (GameDataLoader.stageRow[k + 0] > -1) {
                script[idx++] = new short[] { 3, 7, GameDataLoader.stageRow[k + 0], (short) (k + 58), -1, 0 };
            }
        }
        for (k = 0; k < 6; k++) {
            if (GameDataLoader.stageRow[k + 0] > -1) {
                // Each backdrop row reads its chunk and the one after it.
                script[idx++] = new short[] { 10, GameDataLoader.stageRow[k + 6] };
            }
        }
        script[idx++] = new short[] { 6, 17, 1, 9, 1, 0 };
        script[idx++] = new short[] { 6, 18, 0, 10, 1, 0 };
        script[idx++] = new short[] { 6, 18, 2, 3, 2, 0 };
        script[idx++] = new short[] { 6, 18, 3, 4, 2, 0 };
        script[idx++] = new short[] { 6, 18, 4, 5, 2, 0 };
        script[idx++] = new short[] { 6, 18, 5, 8, 1, 0 };
        script[idx++] = new short[] { 6, 18, 7, 16, 1, 0 };
        script[idx++] = new short[] { 6, 18, 8, 17, 1, 0 };
        script[idx++] = new short[] { 6, 18, 9, 18, 1, 0 };
        script[idx++] = new short[] { 3, 13, 2, 93, -1, 0 };
        script[idx++] = new short[] { 5, 54, 93, 88, 110, -1 };
        // Modes 4, 5 and 6 skip the two rows that load sprite 99 and its effect.
        if (BattleState.gameMode != 5 && BattleState.gameMode != 4 && BattleState.gameMode != 6) {
            script[idx++] = new short[] { 3, 13, 4, 99, -1, 0 };
            script[idx++] = new short[] { 5, 57, 99, 88, 110, -1 };
        }
        script[idx++] = new short[] { 19, 13, 3, 94, -1 };
        script[idx++] = new short[] { 3, 13, 6, 102, -1, 0 };
        script[idx++] = new short[] { 5, 60, 102, 88, 110, -1 };
        script[idx++] = new short[] { 5, 66, 102, 88, 110, -1 };
        script[idx++] = new short[] { 5, 76, 102, 0, 0, -1 };
        script[idx++] = new short[] { 3, 13, 8, 105, -1, 0 };
        script[idx++] = new short[] { 5, 62, 105, 88, 110, -1 };
        script[idx++] = fillerRow;
        script[idx++] = new short[] { 3, 14, 0, 110, -1, 0 };
        script[idx++] = new short[] { 5, 68, 110, 88, 110, -1 };
        script[idx++] = fillerRow;
        script[idx++] = new short[] { 3, 13, 9, 109, -1, 0 };
        int[] detailSlots = new int[GameDataLoader.detailGrid.length];
        for (k = 0; k < detailSlots.length; ++k) {
            detailSlots[k] = -1;
        }

        script[idx++] = new short[] { 16, 12 };
        script[idx++] = new short[] { 17, 12 };
        script[idx++] = new short[] { 3, 13, 1, 89, -1, 0 };
        script[idx++] = new short[] { 25 };
        script[idx++] = new short[] { 28, 0 };
        // The index is not advanced here, so this row is the last one filled.
        script[idx] = new short[] { 13, 1 };
        return script;
    }

    /**
     * Stops any pending sound and frees sound slot 0 before switching scripts.
     */
    static void runScriptById(short scriptId, boolean showLoading) {
        ByteCodec.dropPendingSound();
        ByteCodec.freeSound(0);
        // Script 4 sets up career and level data the first time, or again while no career is
        // started.
        if ((!GameState.careerStarted || !careerDataLoaded) && 4 == scriptId) {
            careerDataLoaded = true;
            GameState.initCareer();
            GameState.loadLevelData();
        }
        if (scriptId == 7) {
            returnToMainMenu = true;
        }
        loadScript(scripts[scriptId], showLoading);
    }

    /**
     * Resets progress and picks a hint record from table 8 not shown since the last reset.
     * showLoading also moves to the loading state.
     */
    static void loadScript(short[][] script, boolean showLoading) {
        // Loading restarts here: no resource group counts as open, and the bar starts empty.
        selectionIndex = -1;
        ByteCodec.dropPendingSound();
        currentScript = script;
        scriptPos = 0;

        loadedGroup = -1;
        loadedIndex = -1;

        // This keeps whether the previous loading screen had its bar sprite.
        drawSpriteBar = barSpriteLoaded;
        if (ByteCodec.textOffsets[8] != null) {
            if (shownHints == null) {
                // Two table entries per record. For example, a table of length 10 holds 5 records.
                // The table needs at least one record, or shownHints has no last element.
                shownHints = new int[ByteCodec.textOffsets[8].length >> 1];
                for (int k = 0; k < shownHints.length; k++) {
                    shownHints[k] = -1;
                }
            }

            // Pick a random record not shown yet; start over once all have been used
            if (shownHints[shownHints.length - 1] != -1) {
                hintIndex = ByteCodec.randomInt() % (ByteCodec.textOffsets[8].length >> 1);
                shownHints[0] = hintIndex;
                for (int k = 1; k < shownHints.length; k++) {
                    shownHints[k] = -1;
                }
            } else {
                int repeated = 1;
                // While the last slot is free, at least one record has not been shown yet, so the
                // redraws end once the random index lands on one of them.
                while (repeated != 0) {
                    hintIndex = ByteCodec.randomInt() % (ByteCodec.textOffsets[8].length >> 1);
                    repeated = 0;
                    int slot = 0;
                    // Scans the filled prefix of shownHints. A repeat draws again, and a new record
                    // goes into the first free slot.
                    while (repeated == 0 && shownHints[slot] != -1) {
                        repeated = (shownHints[slot] == hintIndex ? 1 : 0);
                        slot++;
                    }
                    if (repeated == 0) {
                        shownHints[slot] = hintIndex;
                    }
                }
            }
        }
        // Without showLoading, the caller runs the rows itself, as boot stage 2 does in one frame.
        if (showLoading) {
            setState(2, 0);
        }
    }

    // Runs one command of the current load script; returns true once the script is done
    private static boolean executeScriptStep() {
        boolean finished = false;
        int length = 0;
        if (currentScript != null) {
            length = currentScript.length;
        }

        // Each call runs one row and advances scriptPos. When no rows are left, it reports done,
        // keeps the script as resumeScript and closes the stream.
        if (scriptPos < length) {
            short[] cmd = currentScript[scriptPos];
            new StringBuffer().append("").append(scriptPos).append(":").append(cmd[0]).toString();
            switch (cmd[0]) {
                // Loads a text chunk into a text slot from group 0, 1 or 2 depending on the
                // opcode. loadTextResource does nothing if the slot is already filled.
                case 0:
                case 300:
                case 301: {
                    short textSlot = cmd[1];
                    short chunkId = cmd[2];
                    int fileGroup;
                    if (cmd[0] == 300) {
                        fileGroup = 1;
                    } else if (cmd[0] == 301) {
                        fileGroup = 2;
                    } else {
                        fileGroup = 0;
                    }
                    loadTextResource(textSlot, chunkId, fileGroup);
                    break;
                }
                // Reads the chunk into Sprite.charMap, which all sprites share.
                case 1: {
                    short fileGroup = cmd[1];
                    short chunkId = cmd[2];
                    if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[fileGroup]);
                        loadedGroup = fileGroup;
                    }
                    Sprite.charMap = GameDataLoader.readChunk(chunkId);
                    loadedIndex = chunkId;
                    break;
                }
                // Loads a UI sprite into uiSprites[cmd[3]] and builds 4 palettes for it.
                case 2: {
                    short fileGroup = cmd[1];
                    short uiSlot = cmd[3];
                    short chunkId = cmd[2];
                    short palette = cmd[4];
                    if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[fileGroup]);
                        loadedGroup = fileGroup;
                    }
                    uiSprites[uiSlot] = loadSprite(uiSprites[uiSlot], fileGroup, chunkId, -1, palette, 0, -1, false, false);
                    uiSprites[uiSlot].buildPalettes(4);
                    loadedIndex = chunkId;
                    break;
                }
                case 3: {
                    short fileGroup = cmd[1];
                    short spriteId = cmd[3];
                    short chunkId = cmd[2];
                    short palette = cmd[4];
                    if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[fileGroup]);
                        loadedGroup = fileGroup;
                    }
                    // These sprite ids are created if needed and marked locked before loading.
                    if (spriteId == 97 || spriteId == 89 || spriteId == 109 || spriteId == 102 || spriteId == 128 || spriteId == 112 || spriteId == 127 || spriteId == 120) {
                        if (sprites[spriteId] == null) {
                            sprites[spriteId] = new Sprite();
                        }
                        sprites[spriteId].locked = true;
                    }
                    // cmd[5] of 1 sets loadSprite's final flag.
                    sprites[spriteId] = loadSprite(sprites[spriteId], fileGroup, chunkId, -1, palette, 0, -1, false, cmd[5] == 1);
                    loadedIndex = chunkId;
                    break;
                }
                // Like opcode 3, but only modules cmd[5] through cmd[6] are built, and the flag
                // comes from cmd[7].
                case 4: {
                    short fileGroup = cmd[1];
                    short spriteId = cmd[3];
                    short chunkId = cmd[2];
                    short palette = cmd[4];
                    short moduleStart = cmd[5];
                    short moduleEnd = cmd[6];
                    if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[fileGroup]);
                        loadedGroup = fileGroup;
                    }
                    sprites[spriteId] = loadSprite(sprites[spriteId], fileGroup, chunkId, -1, palette, moduleStart, moduleEnd, false, cmd[7] == 1);
                    loadedIndex = chunkId;
                    break;
                }
                case 5: {
                    // Creates effects[cmd[1]] at (cmd[3], cmd[4]) from sprites[cmd[2]]. A parent
                    // id of -1 means no parent effect.
                    short effectId = cmd[1];
                    short spriteId = cmd[2];
                    short posX = cmd[3];
                    short posY = cmd[4];
                    short parentId = cmd[5];
                    if (parentId == -1) {
                        effects[effectId] = new Effect(sprites[spriteId], posX, posY, null);
                    } else {
                        effects[effectId] = new Effect(sprites[spriteId], posX, posY, effects[parentId]);
                    }
                    break;
                }
                case 6: {
                    // Loads a sound chunk into sound slot cmd[3].
                    short fileGroup = cmd[1];
                    short chunkId = cmd[2];
                    short soundSlot = cmd[3];
                    if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[fileGroup]);
                        loadedGroup = fileGroup;
                    }
                    ByteCodec.loadSound(GameDataLoader.readChunk(chunkId), soundSlot);
                    loadedIndex = chunkId;
                    break;
                }
                case 7: {
                    short targetState = cmd[1];
                    short targetStage = cmd[2];
                    // A target of state 5 with nextState 4 takes these paths. Without a career it
                    // pushes menu screen 4 with the selection moved by difficulty; otherwise it
                    // resumes the career with 20 and enters state 5. Both paths skip the cleanup
                    // below and leave the stream open.
                    if (targetState == 5 && nextState == 4) {
                        if (!GameState.careerStarted) {
                            MenuNav.pushScreen(4);
                            MenuNav.selectedIndex += difficulty;
                            MenuNav.transitionKind = 0;
                            break;
                        }
                        GameState.resumeCareer(20);
                        setState(5, 0);
                        break;
                    }
                    if (targetStage != -1) {
                        setState(targetState, targetStage);
                    } else {
                        setState(targetState, 0);
                    }
                    if (returnToMainMenu) {
                        MenuNav.switchScreen(1, 0);
                        returnToMainMenu = false;
                    }
                    // Setting currentScript to null makes the next call report the script done.
                    loadedGroup = -1;
                    resumeScript = currentScript;
                    currentScript = null;

                    GameDataLoader.closeStream();
                    break;
                }
                case 8: {
                    // Releases everything the named script loaded, using releaseScriptLoads.
                    releaseScriptLoads(scripts[cmd[1]]);
                    break;
                }
                case 9: {
                    // Loads a palette into an existing sprite. A missing sprite is skipped, but
                    // loadedIndex still moves.
                    short fileGroup = cmd[1];
                    short chunkId = cmd[2];
                    short spriteId = cmd[3];
                    short palette = cmd[4];
                    if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[fileGroup]);
                        loadedGroup = fileGroup;
                    }
                    if (sprites[spriteId] != null) {
                        sprites[spriteId].loadPalette(palette, GameDataLoader.readChunk(chunkId));
                    }
                    loadedIndex = chunkId;
                    break;
                }
                case 10: {
                    short chunkId = cmd[1];
                    GameDataLoader.openResource("/" + ByteCodec.nameTable[8]);
                    loadedGroup = 8;
                    // Reads chunks chunkId and chunkId+1 from group 8 and always reopens the file
                    // first. Each call fills the next tileMaps slot, one backdrop layer of the
                    // arena.
                    BattleState.tileMaps[BattleState.tileMapCount++] = BattleState.unpackTiles(
                        GameDataLoader.readChunk(chunkId), GameDataLoader.readChunk(chunkId + 1)
                    );
                    break;
                }
                case 13: {
                    // 1 enters the fight: it loads layers, frees the title sprites and effect,
                    // resets the round and moves to state 6. 2 resumes the career, and 3 and 4
                    // show or hide the dialog.
                    switch (cmd[1]) {
                        case 1:
                            ByteCodec.dropPendingSound();
                            BattleState.loadLayers();
                            BattleState.clearScreen();
                            leftBubble = -1;
                            rightBubble = -1;
                            effects[0] = null;
                            sprites[1] = null;
                            sprites[0] = null;
                            System.gc();
                            BattleState.resetRound();
                            setState(6, 0);
                            break;
                        case 2:
                            GameState.resumeCareer(-1);
                            break;
                        case 3:
                            DialogBox.showDialog();
                            break;
                        case 4:
                            DialogBox.hideDialog();
                            break;
                        default:
                            break;
                    }
                    if (currentScript != null) {
                        resumeScript = currentScript;
                    }
                    loadedGroup = -1;
                    GameDataLoader.closeStream();
                    break;
                }
                case 14: {
                    GameDataLoader.loadLevelTables();
                    break;
                }
                case 15: {
                    // Like opcode 3, but the palette comes from cmd[5] and a second chunk id,
                    // cmd[4], is passed to loadSprite.
                    short fileGroup = cmd[1];
                    short spriteId = cmd[3];
                    short chunkId = cmd[2];
                    short palette = cmd[5];
                    short extraChunk = cmd[4];
                    if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[fileGroup]);
                        loadedGroup = fileGroup;
                    }
                    sprites[spriteId] = loadSprite(sprites[spriteId], fileGroup, chunkId, extraChunk, palette, 0, -1, false, false);
                    loadedIndex = chunkId;
                    break;
                }
                case 18: {
                    short[] cmdCopy = cmd;
                    boxerRow = cmd[3];
                    boxerSide = cmdCopy[1];
                    matrixPosition = 2;
                    // Side 1 (the opponent) writes tile column 1, side 0 writes column 2. The
                    // sprite is then always built at matrixPosition 2.
                    if (boxerSide != 1) {
                        columnIndex = 3;
                    } else {
                        columnIndex = 2;
                    }
                    // Group palettes come from boxerGrid columns: groups 0 and 2 from 14, group 1
                    // from 15, groups 3 and 4 from 12, group 5 from 17, group 6 from 16 and group
                    // 7 from 18.
                    tileSources[2][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][14];
                    tileSources[1][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][15];
                    tileSources[0][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][14];
                    tileSources[3][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][12];
                    tileSources[4][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][12];
                    tileSources[6][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][16];
                    tileSources[7][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][18];
                    tileSources[5][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][17];
                    boxerFacing = cmdCopy[4];
                    boxerX = cmdCopy[5];
                    // levelTime is column 20 minus 5, and stats[29] takes 43 percent of it. A
                    // column value of 105 gives levelTime 100 and stats[29] 43.
                    levelTime = GameDataLoader.boxerGrid[boxerRow][20] - 5;
                    // Only the player side builds the shared sprite. Chunk 0 of group 6 is read
                    // only when sprite 2 does not exist yet; otherwise bytes stays null and the
                    // existing sprite is remapped.
                    if (boxerSide != 1) {
                        int spriteSlot = matrixPosition;
                        byte[] bytes = null;
                        if (sprites[2] == null) {
                            GameDataLoader.openResource("/" + ByteCodec.nameTable[6]);
                            bytes = GameDataLoader.readChunk(0);
                            GameDataLoader.closeStream();
                        }
                        loadSpriteFromBytes(bytes, spriteSlot, -1);
                    }
                    // Both boxers start at (88, 110) and draw sprites[matrixPosition]. The
                    // opponent uses effect slot 2 and the player slot 1.
                    if (boxerSide == 1) {
                        effects[2] = new Effect(sprites[matrixPosition], 88, 110, null);
                        effects[2].side = 1;
                    } else {
                        effects[1] = new Effect(sprites[matrixPosition], 88, 110, null);
                    }
                    // Columns 26 and 27 of the boxer's row are each copied into three stats, 10,
                    // 12 and 14 and 11, 13 and 15.
                    boxerStats = new int[37];
                    boxerStats[0] = boxerSide;
                    boxerStats[1] = -1;
                    boxerStats[2] = 0;
                    boxerStats[3] = boxerX;
                    boxerStats[5] = 175;
                    boxerStats[7] = 0;
                    boxerStats[8] = 300;
                    boxerStats[19] = boxerFacing;
                    boxerStats[9] = boxerRow;
                    boxerStats[10] = GameDataLoader.boxerGrid[boxerStats[9]][26];
                    boxerStats[12] = GameDataLoader.boxerGrid[boxerStats[9]][26];
                    boxerStats[14] = GameDataLoader.boxerGrid[boxerStats[9]][26];
                    boxerStats[11] = GameDataLoader.boxerGrid[boxerStats[9]][27];
                    boxerStats[13] = GameDataLoader.boxerGrid[boxerStats[9]][27];
                    boxerStats[15] = GameDataLoader.boxerGrid[boxerStats[9]][27];
                    boxerStats[16] = 0;
                    boxerStats[17] = 0;
                    boxerStats[18] = 0;
                    boxerStats[29] = 43 * levelTime / 100;
                    boxerStats[30] = 0;
                    if (boxerSide == 1) {
                        // An existing opponent boxer is reused and its stats are overwritten in
                        // place. Only a new boxer takes a serial number.
                        if (BattleState.opponentBoxer != null) {
                            BattleState.opponentBoxer.effect = effects[2];
                            BattleState.opponentBoxer.stats[0] = boxerSide;
                            BattleState.opponentBoxer.stats[1] = -1;
                            BattleState.opponentBoxer.stats[2] = 0;
                            BattleState.opponentBoxer.stats[3] = boxerX;
                            BattleState.opponentBoxer.stats[5] = 175;
                            BattleState.opponentBoxer.stats[7] = 0;
                            BattleState.opponentBoxer.stats[8] = 300;
                            BattleState.opponentBoxer.stats[19] = boxerFacing;
                            BattleState.opponentBoxer.stats[9] = boxerRow;
                            BattleState.opponentBoxer.stats[10] = GameDataLoader.boxerGrid[boxerRow][26];
                            BattleState.opponentBoxer.stats[12] = GameDataLoader.boxerGrid[boxerRow][26];
                            BattleState.opponentBoxer.stats[14] = GameDataLoader.boxerGrid[boxerRow][26];
                            BattleState.opponentBoxer.stats[11] = GameDataLoader.boxerGrid[boxerRow][27];
                            BattleState.opponentBoxer.stats[13] = GameDataLoader.boxerGrid[boxerRow][27];
                            BattleState.opponentBoxer.stats[15] = GameDataLoader.boxerGrid[boxerRow][27];
                            BattleState.opponentBoxer.stats[16] = 0;
                            BattleState.opponentBoxer.stats[17] = 0;
                            BattleState.opponentBoxer.stats[18] = 0;
                            BattleState.opponentBoxer.stats[29] = 43 * levelTime / 100;
                            BattleState.opponentBoxer.stats[30] = 0;
                            break;
                        }
                        BattleState.opponentBoxer = new Boxer(effects[2], boxerSerial++, 0, boxerStats);
                        break;
                    }
                    // Any other side is the player's boxer, made new at every load.
                    BattleState.playerBoxer = new Boxer(effects[1], boxerSerial++, 0, boxerStats);
                    break;
                }
                case 19: {
                    // Unlike opcode 3, this always makes a fresh Sprite and builds no palettes.
                    short fileGroup = cmd[1];
                    short spriteId = cmd[3];
                    short chunkId = cmd[2];
                    if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[fileGroup]);
                        loadedGroup = fileGroup;
                    }
                    sprites[spriteId] = new Sprite();
                    sprites[spriteId].load(GameDataLoader.readChunk(chunkId), 0);
                    loadedIndex = chunkId;
                    break;
                }
                case 20: {
                    // Sets up the tile palettes and layout for sprite slot cmd[1] from boxerGrid
                    // row cmd[2] without creating a Boxer. cmd[5] is the layer passed to
                    // buildTileLayout, and -1 remaps every group.
                    short cellRow = cmd[2];
                    short firstColumnArg = cmd[3];
                    short targetSlot = cmd[1];
                    short cmdArg4 = cmd[4];
                    short tileLayer = cmd[5];
                    boolean arg4Set = (cmdArg4 == 1);
                    boolean forceFirstColumn = (firstColumnArg == 1);
                    byte[] spriteBytes = null;
                    if (sprites[2] == null) {
                        GameDataLoader.closeStream();
                        GameDataLoader.openResource("/" + ByteCodec.nameTable[6]);
                        spriteBytes = GameDataLoader.readChunk(0);
                        GameDataLoader.closeStream();
                    }

                    System.out.println(new StringBuffer().append("========").append(targetSlot).append("---").append(cellRow).append("--").append(forceFirstColumn).append("--").append(arg4Set).append("--").append(tileLayer).toString());
                    boxerRow = cellRow;
                    // forceFirstColumn forces tile column 0. Otherwise the column left by an
                    // earlier opcode 18 is kept.
                    if (forceFirstColumn) {
                        columnIndex = 1;
                    }
                    tileSources[2][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][14];
                    tileSources[1][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][15];
                    tileSources[0][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][14];
                    tileSources[3][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][12];
                    tileSources[4][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][12];
                    tileSources[6][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][16];
                    tileSources[7][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][18];
                    tileSources[5][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][17];
                    // The same levelTime rule as opcode 18: column 20 minus 5.
                    levelTime = GameDataLoader.boxerGrid[boxerRow][20] - 5;
                    loadSpriteFromBytes(spriteBytes, targetSlot, tileLayer);
                    break;
                }
                // After closing the stream, execution continues into opcode 21's screen clear.
                case 28: {
                    GameDataLoader.closeStream();
                    BattleState.doNothing(176, 163);
                }
                // falls through
                case 21: {
                    BattleState.clearScreen();
                    break;
                }
                case 22: {
                    // Frees the fight sprites and sound slot 0, then everything that the previous
                    // script loaded.
                    releaseMainSprites();
                    ByteCodec.freeSound(0);
                    releaseScriptLoads(resumeScript);
                    break;
                }
                case 23: {
                    short uiSlot = cmd[1];
                    if (uiSprites[uiSlot] != null) {
                        uiSprites[uiSlot].release();
                    }
                    uiSprites[uiSlot] = null;
                    break;
                }
                case 24: {
                    short spriteId = cmd[1];
                    // Id 122 also drops GameState's references in its sprite slots 2 to 6 before
                    // the sprite is released.
                    if (spriteId == 122) {
                        GameState.sprites[2] = null;
                        GameState.sprites[3] = null;
                        GameState.sprites[4] = null;
                        GameState.sprites[5] = null;
                        GameState.sprites[6] = null;
                    }
                    if (sprites[spriteId] != null) {
                        sprites[spriteId].release();
                        sprites[spriteId] = null;
                    }
                    break;
                }
                case 25: {
                    // Closes the stream and moves to state 19. scriptPos has already passed this
                    // row, so a key press there continues with the next row.
                    GameDataLoader.closeStream();
                    setState(19, 0);
                    break;
                }
                case 26: {
                    short effectId = cmd[1];
                    if (effects[effectId] != null) {
                        if (effects[effectId].sprite != null) {
                            effects[effectId].sprite.release();
                            effects[effectId].sprite = null;
                        }
                        effects[effectId] = null;
                    }
                    break;
                }
                case 29: {
                    // Collects garbage, then waits 300 ms, ignoring interruption.
                    try {
                        System.gc();
                        Thread.sleep(300L);
                    } catch (Exception e1) {
                    }
                    break;
                }
                case 30: {
                    short textSlot = cmd[1];
                    ByteCodec.releaseChunk(textSlot);
                    break;
                }
                case 31: {
                    // Needs the opponent Boxer from an earlier opcode 18 and clears FightState's
                    // pressed input.
                    short opponentRow = cmd[3];
                    GameDataLoader.loadFrameTables(GameDataLoader.boxerGrid[BattleState.opponentBoxer.stats[9]][25], opponentRow);
                    FightState.pressedInput = -1;
                    break;
                }
                default:
                    break;
            }
            // Runs after every opcode, including the ones that change state.
            scriptPos++;
        } else {
            finished = true;
            if (currentScript != null) {
                resumeScript = currentScript;
            }
            loadedGroup = -1;
            GameDataLoader.closeStream();
        }
        // Called on every step, whether or not rows are left.
        ByteCodec.startPendingSound();

        return finished;
    }

    /**
     * Frees sprites 1, 2, 3 and 113 and clears their slots.
     */
    static void releaseMainSprites() {
        if (sprites[2] != null) {
            sprites[2].release();
            sprites[2] = null;
        }
        if (sprites[3] != null) {
            sprites[3].release();
            sprites[3] = null;
        }
        if (sprites[113] != null) {
            sprites[113].release();
            sprites[113] = null;
        }
        if (sprites[1] != null) {
            sprites[1].release();
            sprites[1] = null;
        }
    }

    /**
     * Undoes a script's loads by opcode: text slots for 0, UI sprites for 2, sprites for 3 and 20,
     * effects and their sprites for 5, and sound slots for 6. Rows with other opcodes, such as 4,
     * 15, 18 and 300, are left loaded.
     */
    private static void releaseScriptLoads(short[][] script) {
        int length = script.length;
        for (int i = 0; i < length; i++) {
            short[] entry = script[i];
            if (script[i] == null) {
                continue;
            }
            switch (entry[0]) {
                case 0: {
                    short textSlot = entry[1];
                    ByteCodec.releaseChunk(textSlot);
                    break;
                }
                case 2: {
                    short uiSlot = entry[3];
                    if (uiSprites[uiSlot] != null) {
                        uiSprites[uiSlot].release();
                        uiSprites[uiSlot] = null;
                    }
                    break;
                }
                case 3: {
                    short spriteId = entry[3];
                    if (sprites[spriteId] != null) {
                        sprites[spriteId].release();
                        sprites[spriteId] = null;
                    }
                    break;
                }
                case 5: {
                    short effectId = entry[1];
                    if (effects[effectId] != null) {
                        if (effects[effectId].sprite != null) {
                            effects[effectId].sprite.release();
                            effects[effectId].sprite = null;
                        }
                        effects[effectId] = null;
                    }
                    break;
                }
                case 6: {
                    short soundSlot = entry[3];
                    ByteCodec.freeSound(soundSlot);
                    break;
                }
                case 20: {
                    short spriteId = entry[1];
                    if (sprites[spriteId] != null) {
                        sprites[spriteId].release();
                        sprites[spriteId] = null;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A palette at or beyond paletteCount counts as not loaded.
     */
    private static boolean isPaletteBuilt(Sprite sprite, int palette) {
        if (palette < sprite.paletteCount && sprite.paletteImages != null && sprite.paletteImages[palette] != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates the sprite when it is null, so callers must store the returned sprite. The chunk is
     * read and module images are built for one palette, or for every palette when palette is -1.
     * The sprite is then rebuilt.
     */
    private static Sprite loadSprite(Sprite sprite, int group, int chunkId, int extraChunk, int palette, int rangeStart, int rangeEnd, boolean option, boolean applyFlag) {
        if (sprite == null) {
            sprite = new Sprite();
        }
        // With palette -1 the chunk is loaded if any palette is missing, or if the sprite has no
        // palettes yet. Otherwise it is loaded only if the given palette is missing.
        if (palette == -1 || !isPaletteBuilt(sprite, palette)) {
            int needed = 0;
            int check;
            if (palette == -1) {
                if (sprite.paletteCount > 0) {
                    // needed becomes 1 at the first palette not built and stays 1. Built states
                    // yes, no, yes give 0, 1, 1.
                    for (int k = 0; k < sprite.paletteCount; k++) {
                        needed = (needed == 0 && isPaletteBuilt(sprite, k)) ? 0 : 1;
                    }
                } else {
                    check = 1;
                    needed = check;
                }
            } else {
                check = !isPaletteBuilt(sprite, palette) ? 1 : 0;
                needed = check;
            }
            if (needed != 0) {
                if (extraChunk == -1) {
                    sprite.load(GameDataLoader.readChunk(chunkId), 0);
                } else {
                    GameDataLoader.readChunk(chunkId);
                    GameDataLoader.readChunk(extraChunk);
                }

                if (palette == -1) {
                    for (int k = 0; k < sprite.paletteCount; k++) {
                        sprite.buildModules(k, rangeStart, rangeEnd, -1, null, applyFlag);
                    }
                } else {
                    sprite.buildModules(palette, rangeStart, rangeEnd, -1, null, applyFlag);
                }
                sprite.rebuild();
            }
        }
        return sprite;
    }

    /**
     * Column 3 of the row chooses the variant for group 2 modulo 4, column 4 the variant for group
     * 3 modulo 4, and column 5 the variant for group 4 modulo 3. A value of 6 in column 3 gives
     * variant 2. Unlike opcode 18, levelTime here keeps column 20 without subtracting 5, and only
     * layer 0 is remapped.
     */
    static void setupMatrix(Sprite sprite, int cellRow, int index) {
        boxerRow = cellRow;
        cellOffsets[2] = (short) (GameDataLoader.boxerGrid[boxerRow][3] % 4);
        cellOffsets[3] = (short) (GameDataLoader.boxerGrid[boxerRow][4] % 4);
        cellOffsets[4] = (short) (GameDataLoader.boxerGrid[boxerRow][5] % 3);
        cellOffsets[0] = 0;
        cellOffsets[1] = 0;
        cellOffsets[5] = 0;
        cellOffsets[6] = 0;
        cellOffsets[7] = 0;
        System.out.println(new StringBuffer().append("matrixPosition").append(matrixPosition).toString());
        tileSources[2][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][14];
        tileSources[1][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][15];
        tileSources[0][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][14];
        tileSources[3][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][12];
        tileSources[4][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][12];
        tileSources[6][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][16];
        tileSources[7][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][18];
        tileSources[5][columnIndex - 1] = GameDataLoader.boxerGrid[boxerRow][17];
        levelTime = GameDataLoader.boxerGrid[boxerRow][20];
        buildTileLayout(sprite, 0);
    }

    /**
     * Sprite slots 2 and 3, and any target slot, end up as one shared Sprite object, so a remap
     * changes all of them. The first call loads it from bytes, with the flag off only for target
     * slot 3, then collects garbage and pauses 300 ms.
     */
    private static void loadSpriteFromBytes(byte[] bytes, int targetSlot, int tileLayer) {
        Sprite sprite;
        if (sprites[2] == null) {
            sprite = new Sprite();
            sprite.loadWithFlag(bytes, 0, targetSlot != 3);
            sprites[2] = sprite;
            sprites[3] = sprite;
            try {
                System.gc();
                Thread.sleep(300L);
            } catch (Exception e1) {
            }
            GameDataLoader.closeStream();
        } else {
            sprite = sprites[2];
        }
        buildTileLayout(sprite, tileLayer);
        if (targetSlot != 2) {
            // Slot 2 is skipped because it already holds the shared sprite.
            sprites[targetSlot] = sprites[2];
        }
    }

    /**
     * Remaps tile modules of the sprite to per-boxer variants, either for one layer or, with -1,
     * for all eight groups.
     */
    private static void buildTileLayout(Sprite sprite, int layer) {
        // First call keeps a copy of the original tile data; later calls restore it before remapping
        if (originalModulePalette == null) {
            // Array sizes come from the first sprite passed here, so later sprites must have
            // tables of the same lengths.
            originalModulePalette = new byte[sprite.modulePalette.length];
            originalModuleBuilt = new byte[sprite.modulePalette.length];
            originalPaletteBuilt = new byte[sprite.paletteBuilt.length];
            originalPaletteSource = new byte[sprite.paletteBuilt.length];
            for (int k = 0; k < sprite.modulePalette.length; k++) {
                originalModulePalette[k] = sprite.modulePalette[k];
                originalModuleBuilt[k] = sprite.moduleBuilt[k];
            }
            for (int k = 0; k < sprite.paletteBuilt.length; k++) {
                originalPaletteBuilt[k] = sprite.paletteBuilt[k];
                originalPaletteSource[k] = sprite.paletteSource[k];
            }
        } else {
            for (int k = 0; k < sprite.modulePalette.length; k++) {
                sprite.modulePalette[k] = originalModulePalette[k];
                sprite.moduleBuilt[k] = originalModuleBuilt[k];
            }
            for (int k = 0; k < sprite.paletteBuilt.length; k++) {
                sprite.paletteBuilt[k] = originalPaletteBuilt[k];
                sprite.paletteSource[k] = originalPaletteSource[k];
            }
        }
        // Groups lie back to back from tile 8, each spanning width times variant count. Group
        // starts are 8, 30, 42, 78, 110, 122, 132 and 148. With cellOffsets[3] of 2, group 3's
        // variant starts at 78 + 2 * 8 = 94.
        tileRanges[0][0] = 8;
        tileRanges[0][1] = (short) (tileRanges[0][0] + (cellOffsets[0] * tileSizes[0]));
        tileRanges[0][2] = 22;
        for (int k = 1; k < 8; k++) {
            tileRanges[k][0] = (short) (tileRanges[k - 1][0] + tileSizes[(k - 1) << 1] * tileSizes[((k - 1) << 1) + 1]);
            tileRanges[k][1] = (short) (tileRanges[k][0] + (cellOffsets[k] * tileSizes[k << 1]));
            tileRanges[k][2] = tileSizes[k << 1];
        }

        int layerIndex = layer;
        Sprite spriteLocal = sprite;
        if (layerIndex != -1) {
            for (int k = 0; k < 600; k++) {
                visitedTiles[k] = false;
            }
            for (int k = 0; k < spriteLocal.stepCount(layerIndex); k++) {
                int frame = spriteLocal.stepFrame(layerIndex, k);
                int count = spriteLocal.partCount(frame);
                for (int m = 0; m < count; m++) {
                    // The tile index is the 8-bit module id plus flag bits 0xC0 moved into bits 8
                    // and 9. Id 16 with flags 0x40 gives 16 + 256 = 272.
                    int tile = (spriteLocal.moduleIds[spriteLocal.frameOffsets[frame] + m] & 0xFF) | (((spriteLocal.moduleFlags[spriteLocal.frameOffsets[frame] + m] & 0xFF) & 0xC0) << 2);
                    if (!visitedTiles[tile]) {
                        for (int r = 0; r < 8; r++) {
                            // A used tile inside a group is rebuilt from its variant at the same
                            // offset with that group's palette. In group 3 at variant 2, tile 80
                            // builds module 96.
                            if (tile >= tileRanges[r][0] && tile < tileRanges[r][0] + tileRanges[r][2]) {
                                spriteLocal.buildModules(
                                    tileSources[r][matrixPosition],
                                    tile + (cellOffsets[r] * tileSizes[r * 2]),
                                    tile + (cellOffsets[r] * tileSizes[r * 2]),
                                    -1,
                                    null,
                                    false
                                );
                                visitedTiles[tile] = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Layer -1 rebuilds the whole chosen variant range of all eight groups.
            for (int k = 0; k < 8; k++) {
                spriteLocal.buildModules(
                    tileSources[k][matrixPosition],
                    tileRanges[k][1],
                    tileRanges[k][1] + tileRanges[k][2] - 1,
                    -1,
                    null,
                    false
                );
            }
        }
    }

    /**
     * Skipped when the slot already holds a chunk. Unlike the other load paths, this one closes
     * the stream before reopening it.
     */
    static void loadTextResource(int textSlot, int chunkId, int fileGroup) {
        if (ByteCodec.chunks[textSlot] == null) {
            String name = ByteCodec.nameTable[fileGroup];
            if (loadedGroup != fileGroup || chunkId <= loadedIndex) {
                GameDataLoader.closeStream();
                GameDataLoader.openResource("/" + name);
                loadedGroup = fileGroup;
            }
            ByteCodec.storeChunk(textSlot, GameDataLoader.readChunk(chunkId));
            loadedIndex = chunkId;
        }
    }

    /**
     * Makes this canvas current in full-screen mode and starts the frame thread that runs until
     * the application is destroyed.
     */
    GameEngine() {
        lastFrameTime = 0L;
        Display.getDisplay(GloftKOFI.instance).setCurrent(this);
        setFullScreenMode(true);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called by startApp on every start and resume. The loop thread and the current canvas are
     * kept from the constructor; a paused engine is shown again.
     */
    void start() {
        if (hidden) {
            showNotify();
        }
    }

    /**
     * The next flushRepaint makes this canvas current again before repainting.
     */
    static void requestCanvasReset() {
        pendingCanvasSet = true;
    }

    final void flushRepaint() {
        if (pendingCanvasSet) {
            pendingCanvasSet = false;
            Display.getDisplay(GloftKOFI.instance).setCurrent(this);
        }
        repaint();
    }

    protected final void hideNotify() {
        pause();
    }

    /**
     * Marks the engine hidden, so paint does nothing. During a fight it opens the pause menu,
     * unless the rematch prompt is up or the battle is in state 122. It also pauses all sounds and
     * ignores keys for 20 ticks.
     */
    static void pause() {
        hidden = true;
        MenuNav.selectAnimating = false;
        switch (screenState) {
            case 6:
                if (!BattleState.rematchPrompt && BattleState.activeState != 122) {
                    setMenuOpen(true);
                }
                break;
            default:
                break;
        }
        ByteCodec.pauseAll();
        setInputLock(20);
    }

    /**
     * Locks keys for 5 ticks, resets ByteCodec's timestamp, and forces full redraws for the next 5
     * paints. The screen is drawn at once if a Graphics is already known.
     */
    protected final void showNotify() {
        setInputLock(5);
        if (hidden) {
            clearScreen(screenGraphics);
        }
        hidden = false;
        ByteCodec.lastTimestamp = System.currentTimeMillis();
        markRedraw();
        repaintTicks = 5;
        if (screenGraphics != null) {
            renderState();
        }
    }

    protected final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        int mask;
        // A soft key counts as held for one loop pass. run then queues its release, whether or not
        // the key is still physically down.
        if ((mask = keyCodeToMask(keyCode)) == 32768) {
            softKeyHeld[0] = 1;
        } else if (mask == 65536) {
            softKeyHeld[1] = 1;
        }
        keysPendingDown |= keyCodeToMask(keyCode);
        // Track progress through the secret key sequence
        if (keyCodeToMask(keyCode) == cheatCodeSequence[cheatProgress]) {
            cheatProgress++;
        } else {
            cheatProgress = 0;
            cheatActivated = false;
        }
        // Any key that does not match resets progress to 0, even if it is the sequence's first
        // key. A run like star, star, 1, 3, 7, 9 therefore fails, and the sequence has to start
        // again.
        if (cheatProgress == 5) {
            cheatActivated = true;
            cheatProgress = 0;
        }
    }

    protected final void keyReleased(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        keysPendingUp |= keyCodeToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        // A repeat replaces the queued presses with this one key instead of adding to them.
        keysPendingDown = keyCodeToMask(keyCode);
    }

    /**
     * Clears every key mask and flag, so no press carries across the lock.
     */
    static void setInputLock(int value) {
        inputLock = value;
        keysCurrent = 0;
        keysPressed = 0;
        keysPrevious = 0;
        keysPendingDown = 0;
        keysPendingUp = 0;
        keyActiveFlags = 0;
        keyRepeatFlags = 0;
        keyLatchedFlags = 0;
        keysReleased = 0;
    }

    /**
     * Digit codes 48 to 57 map to bits 0 to 9, the star (42) and pound (35) keys to bits 18 and
     * 19, and negative device codes -1 to -7 to bits 10 to 16. Any other code gives 0 and sets no
     * bit.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1024;
            case -2:
                return 2048;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 16384;
            case -6:
                return 32768;
            case -7:
                return 65536;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * True while the key is in a fresh press, before a 300 ms hold latches it.
     */
    static boolean isKeyActive(int mask) {
        if ((keyActiveFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True after a second press that came less than 300 ms after the previous release.
     */
    static boolean isKeyRepeating(int mask) {
        if ((keyRepeatFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True once the key has been held for 300 ms, until it is released.
     */
    static boolean isKeyLatched(int mask) {
        if ((keyLatchedFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean isAnyKeyReleased() {
        return anyKeyReleased;
    }

    /**
     * True for keys released between the previous frame and this one.
     */
    static boolean isReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    /**
     * True only in the frame when the key went down, not while it stays held.
     */
    static boolean isKeyDown(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        // The flag is reset on every return path. A new paint that starts before the old one ends
        // returns at once.
        if (painting) {
            return;
        }
        painting = true;
        if (hidden) {
            painting = false;
            return;
        }
        keysReleased = 0;
        if (inputLock > 0) {
            inputLock--;
        }
        if (keysPendingUp != 0) {
            anyKeyReleased = true;
        } else {
            anyKeyReleased = false;
        }
        // Released bits are removed before pressed bits are added. Held 01 with up 01 and down 10
        // gives (01 & ~01) | 10 = 10.
        keysCurrent = (keysCurrent &= ~keysPendingUp) | keysPendingDown;
        // A key pressed and released within one frame keeps its release queued, so it still counts
        // as down for one frame.
        keysPendingUp &= keysPendingDown;
        keysPendingDown = 0;
        int prevKeys = keysPrevious;
        // Edges against the previous frame: pressed is newly set bits, and released is newly
        // cleared bits.
        keysPressed = keysCurrent & ~keysPrevious;
        keysPrevious = keysCurrent;
        keysReleased = prevKeys & ~keysPrevious;

        // Per-key state: short press, double press within 300 ms, or held for 300 ms
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            int bit = 1 << i;
            int down = (keysPrevious & bit) != 0 ? 1 : 0;
            int bitCopy = bit;
            // An idle key that goes down becomes active. If it was released less than 300 ms
            // before, it is also flagged as repeating. Each later frame moves it on: a hold
            // reaching 300 ms latches it, and a release returns it toward idle.
            if (((keyActiveFlags & bitCopy) == 0 && (keyRepeatFlags & bitCopy) == 0 && (keyLatchedFlags & bitCopy) == 0)) {
                if (down != 0) {
                    if (keyReleaseTimes[i] > 0L && now - keyReleaseTimes[i] < 300L) {
                        keyPressTimes[i] = now;
                        keyRepeatFlags |= bit;
                    }
                    keyActiveFlags |= bit;
                    keyPressTimes[i] = now;
                    keyReleaseTimes[i] = 0L;
                }
            } else if (isKeyActive(bit)) {
                if (down != 0) {
                    if (keyPressTimes[i] > 0L && now - keyPressTimes[i] >= 300L) {
                        keyActiveFlags &= ~bit;
                        keyLatchedFlags |= bit;
                    }
                } else {
                    keyPressTimes[i] = 0L;
                    keyReleaseTimes[i] = now;
                    keyActiveFlags &= ~bit;
                }
            } else if (isKeyRepeating(bit)) {
                keyReleaseTimes[i] = 0L;
                if (down != 0) {
                    if (keyPressTimes[i] > 0L && now - keyPressTimes[i] >= 300L) {
                        keyRepeatFlags &= ~bit;
                        keyLatchedFlags |= bit;
                    }
                } else {
                    keyRepeatFlags &= ~bit;
                }
            } else if (isKeyLatched(bit)) {
                if (down == 0) {
                    keyLatchedFlags &= ~bit;
                    keyPressTimes[i] = 0L;
                    keyReleaseTimes[i] = 0L;
                }
            }
        }

        // With the FPS counter on, the counter's area is redrawn every other frame.
        if (showFps) {
            if (fpsRedrawPhase) {
                fpsRedrawPhase = false;
                needRepaint = true;
            } else {
                fpsRedrawPhase = true;
            }
        }

        screenGraphics = graphics;
        Sprite.beginFrame(graphics);
        if (repaintTicks > 0) {
            repaintTicks--;
            markRedraw();
        }

        // Per-state update, which runs before this frame's render.
        switch (screenState) {
            case 0: {
                for (int i = 0; i < keyHoldTimes.length; i++) {
                    keyHoldTimes[i] = -1L;
                }
                ByteCodec.initSounds(21);
                GameDataLoader.ensureRecords(3);
                String bloodProperty;
                // The blood property is parsed but its value is not kept.
                if ((bloodProperty = ((MIDlet) GloftKOFI.instance).getAppProperty("DISABLE_BLOOD")) != null) {
                    Integer.parseInt(bloodProperty);
                }
                String versionProperty;
                if ((versionProperty = ((MIDlet) GloftKOFI.instance).getAppProperty("MIDlet-Version")) != null) {
                    MenuNav.appVersion = versionProperty;
                } else {
                    MenuNav.appVersion = "x.x.x";
                }
                setState(1, 1);
                break;
            }
            case 1:
                // Stage 1 allocates the sprite tables and starts script 0, then moves to stage 2.
                // Stage 2 runs the whole script in one frame, and its last row moves to stage 3.
                // Stage 3 plays effects[0] to its end, then starts script 1 with the loading
                // screen. Script 1 ends in state 4.
                switch (stage) {
                    case 1:
                        sprites = new Sprite[230];
                        uiSprites = new Sprite[3];
                        effects = new Effect[100];
                        BattleState.clearScreen();
                        runScriptById((short) 0, false);
                        setState(screenState, 2);
                        break;
                    case 2:
                        boolean done = false;
                        while (!done) {
                            done = executeScriptStep();
                        }
                        break;
                    case 3:
                        if (effects[0].isDone()) {
                            runScriptById((short) 1, true);
                        } else {
                            effects[0].update(frameDelta);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // One row per frame, so the bar grows by one step each frame.
                executeScriptStep();
                break;
            case 3:
                // Any newly pressed key leaves the title. It starts the career data, frees the
                // title sprites and effect, and opens menu screen 1 with drawing disabled during
                // the switch.
                if (keysPressed != 0) {
                    GameState.initCareer();
                    if (sprites[1] != null) {
                        sprites[1].release();
                        sprites[1] = null;
                    }
                    if (sprites[0] != null) {
                        sprites[0].release();
                        sprites[0] = null;
                    }
                    if (effects[0] != null) {
                        if (effects[0].sprite != null) {
                            effects[0].sprite.release();
                            effects[0].sprite = null;
                        }
                        effects[0] = null;
                    }
                    drawEnabled = false;
                    MenuNav.switchScreen(1, 0);
                    drawEnabled = true;
                }
                break;
            case 4:
                MenuNav.updateMenu();
                break;
            case 5:
                GameState.updateScreen(frameDelta);
                break;
            case 6:
                // The right soft key (mask 65536) opens the pause menu, except in battle states
                // 70, 81, 91 and 101.
                if (isKeyDown(65536) && !menuOpen && BattleState.activeState != 70 && BattleState.activeState != 81 && BattleState.activeState != 91 && BattleState.activeState != 101) {
                    setMenuOpen(true);
                }
                if (!menuOpen) {
                    BattleState.runStateMachine();
                    if (exitTimer > 0) {
                        exitTimer = (int) (exitTimer - (frameDelta >> 2));
                    }
                }
                break;
            case 7:
                DialogBox.updateDialog();
                break;
            case 8:
                BattleState.updateGetUp();
                break;
            case 12:
                DialogBox.updateEffects();
                break;
            case 13:
                // Mask 16416 is the fire key (-5) or digit 5.
                if ((keysPressed & 16416) != 0) {
                    setState(4, 0);
                }
                break;
            case 14:
                if (isKeyDown(65536)) {
                    setState(4, 0);
                }
                // The left soft key, 8256 (code -4 or digit 6), or fire or 5 goes to the next
                // page, wrapping from the last page to 0. Mask 4112 (code -3 or digit 4) goes
                // back, wrapping from 0 to the last page. With 3 pages, next from page 2 gives 0.
                if (isKeyDown(32768) || (keysPressed & 8256) != 0 || (keysPressed & 16416) != 0) {
                    if (++StartupConfig.helpPage >= StartupConfig.helpPageCount) {
                        StartupConfig.helpPage = 0;
                    }
                    needRepaint = true;
                } else if ((keysPressed & 4112) != 0) {
                    if (--StartupConfig.helpPage < 0) {
                        StartupConfig.helpPage = (StartupConfig.helpPageCount - 1);
                    }
                    needRepaint = true;
                }
                break;
            case 18:
                MenuNav.updateCredits();
                break;
            case 19:
                // Fire or 5 returns to state 2, which continues the script after the row that
                // entered this state.
                if (isKeyDown(16416)) {
                    setState(2, 0);
                }
                break;
            case 99:
                GloftKOFI.instance.destroyApp(true);
                break;
            default:
                break;
        }
        // Incremented before drawing, so the first render after a setState sees 1.
        frameCounter++;
        renderState();
        ByteCodec.updateAll();
        // Shows 10000 divided by the raw frame time, so an 80 ms frame prints 125. frameDelta is 0
        // only when rawFrameDelta is 0, so this test also keeps the divisor nonzero.
        if (frameDelta > 0L && showFps) {
            graphics.setColor(16777215);
            graphics.drawString("FPS: " + 10000L / rawFrameDelta, 2, 185, 0);
        }
        painting = false;
    }

    public final void run() {
        while (true) {
            gcCounter++;
            // A long gap between frames is treated like the canvas being hidden and shown again
            if (lastRunTime != -1L && System.currentTimeMillis() - lastRunTime > 2000L && runTimerValid) {
                hideNotify();
                showNotify();
            }
            lastRunTime = System.currentTimeMillis();
            runTimerValid = true;

            // lastFrameTime starts at 0, so the first pass gets a huge raw delta. Timers see the
            // 100 ms cap, and a clock that goes backward also gives 100.
            frameDelta = System.currentTimeMillis() - lastFrameTime;
            if (frameDelta < 0L) {
                lastFrameTime = System.currentTimeMillis();
                frameDelta = 100L;
            }
            rawFrameDelta = frameDelta;
            // A 250 ms stall advances timers by only 100 ms, so game time slows rather than
            // jumping.
            if (frameDelta > 100L) {
                frameDelta = 100L;
            }
            lastFrameTime = System.currentTimeMillis();

            if (softKeyHeld[0] > 0) {
                softKeyHeld[0]--;
            } else {
                // Queues a release whenever a soft key's counter is 0. For a key that is already
                // up this changes nothing.
                keysReleased |= 32768;
                keyLatchedFlags &= ~32768;
                keysPendingUp |= 32768;
            }
            if (softKeyHeld[1] > 0) {
                softKeyHeld[1]--;
            } else {
                keysReleased |= 65536;
                keyLatchedFlags &= ~65536;
                keysPendingUp |= 65536;
            }

            if (!hidden) {
                // The lock is decremented here and again in paint, so a lock of 20 ends after
                // about 10 passes when each pass paints.
                if (inputLock > 0) {
                    inputLock--;
                }
                // serviceRepaints waits for the pending paint to finish, so each update and render
                // runs at this loop's pace.
                repaint();
                serviceRepaints();
            }

            try {
                long sleepMs;
                // Sleeps for the rest of an 80 ms period measured from lastFrameTime. A pass that
                // took longer does not sleep.
                if ((sleepMs = 80L - (System.currentTimeMillis() - lastFrameTime)) > 0L) {
                    Thread.sleep(sleepMs);
                }
            } catch (Exception e1) {
            }
            // Collects garbage on every tenth pass.
            if (gcCounter == 10) {
                System.gc();
                gcCounter = 0;
            }
        }
    }

    static void setDifficulty(int newDifficulty) {
        // With data loaded, the loader's difficulty is lowered when the current difficulty is 2 and
        // raised when the new difficulty is 2, before the new difficulty is stored.
        if (difficulty == 2 && GameDataLoader.loaded) {
            GameDataLoader.decreaseDifficulty();
        }
        if (newDifficulty == 2 && GameDataLoader.loaded) {
            GameDataLoader.increaseDifficulty();
        }
        difficulty = newDifficulty;
    }

    static void drawHudButtons(int rightTable, int rightText, int leftTable, int leftText, boolean clear) {
        drawHud(rightTable, rightText, leftTable, leftText, -1, -1, clear);
    }

    /**
     * Draws the soft-key labels in the bottom 15-pixel strip: the right label at x 173 and the
     * left label at x 2, both at y 212, and the center label at x 88, y 192. A label with table or
     * text -1 is skipped, and clear blacks out the strip first.
     */
    static void drawHud(int rightTable, int rightText, int leftTable, int leftText, int centerTable, int centerText, boolean clear) {
        if (clear) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 205, 176, 15);
            screenGraphics.setColor(16777215);
        }
        uiSprites[0].setPalette(0);
        if (rightTable != -1 && rightText != -1) {
            ByteCodec.drawText(screenGraphics, uiSprites, null, rightTable, rightText, 0, 173, 212, 24);
        }
        if (leftTable != -1 && leftText != -1) {
            ByteCodec.drawText(screenGraphics, uiSprites, null, leftTable, leftText, 0, 2, 212, 20);
        }
        if (centerTable != -1 && centerText != -1) {
            ByteCodec.drawText(screenGraphics, uiSprites, null, centerTable, centerText, 0, 88, 192, 17);
        }
    }

    /**
     * Draws both soft-key labels without clearing the strip.
     */
    static void drawLabels(int rightTable, int rightText, int leftTable, int leftText) {
        drawHudButtons(rightTable, rightText, leftTable, leftText, false);
    }
}
