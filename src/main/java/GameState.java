import javax.microedition.lcdui.Graphics;

public final class GameState {

  /** Sprite set used by most screens in this class. */
  public static Sprite[] sprites = new Sprite[20];

  /** Sprite set used by UI drawing helpers. */
  public static Sprite[] uiSprites = new Sprite[3];

  /** Shared graphics context used while rendering the current screen. */
  public static Graphics graphics;

  /** Score thresholds that define level progression. */
  static final int[] SCORE_LEVEL_THRESHOLDS = {0, 1000, 1200, 1500, 1900, 2400, 3000, 3700, 4500, 5400, 6400, 10000};

  /** Active career screen identifier. */
  public static int screenId = 20;

  /** Object data for the active screen. */
  static byte[][] screenObjects;

  /** Set when a career session has been started. */
  public static boolean careerStarted = false;

  /** Current step index within the active screen state machine; -1 before setup. */
  public static int screenStep;

  /** Popup state flags shared with the game logic. */
  static int[] popupState = new int[6];

  /** Money value shown in the header, eased toward the real amount. */
  private static int shownMoney;

  /** Blink counter for the header money value. */
  private static int moneyBlinkCounter;

  /** Counter lowered after each fight; low values show a warning. */
  static int condition = 6;

  static int fatigueLoss10;
  static int fatigueLoss4;
  static int fatigueLoss5;

  static short[] difficultyFlags = new short[6];

  static short[] unlockStatus = new short[100];

  /** Frame counter advanced once per update. */
  static int animCounter;
  static int winCount;
  static int savedCounter;
  static int difficultyIndex;
  /**
   * Payout percentages, indexed by difficultyIndex.
   */
  static int[] payoutPercent = {110, 100, 90};

  /** Set when every tournament (type-2 event) has been completed. */
  static boolean careerComplete = false;
  static int extraEventOpponent;
  static byte[][][] screenLayouts;
  private static int headerLabel1X = -100;
  private static int headerLabel1Y;
  private static int moneyX;
  private static int moneyY;
  private static int headerLabel2X;
  private static int headerLabel2Y;
  private static int rankX;
  private static int rankY;
  private static int headerLabel3X;
  private static int headerLabel3Y;
  private static int counterIconX;
  private static int counterIconY;

  /** Characters offered by the name-entry grid. */
  static String nameCharset;

  /** Number of characters in each row of the name-entry grid. */
  static int[] charsetRowLengths;

  /** Current column in the name-entry grid. */
  static int nameGridCol;

  /** Current row in the name-entry grid. */
  static int nameGridRow;

  /** Saved X coordinate of the name-entry cursor. */
  static int savedCaretX = -1;

  /** Saved Y coordinate of the name-entry cursor. */
  static int savedCaretY = -1;

  /** Index of the selected character in the name-entry grid. */
  static int pickedCharIndex;

  /** Blink countdown for the name-entry caret. */
  static int caretBlinkTimer;
  static String playerName = "";
  static int[][] slotRects = new int[8][8];

  static int restAllowed = 1;

  static int trainingAllowed = 1;

  static int[][] weekBoard = new int[12][4];

  static int shownWeek;
  static int action;

  static int currentWeek;

  /** Slide direction of the week board: -1, 0 or 1. */
  static int slideDirection;
  static int boardSlideY;
  static int slideSpeed;
  static int slideFrame;
  static int slideTotalY;
  static int msgScrollY;

  static int msgScrollDelay = 20;
  static int msgFirstLine;
  static int msgId;
  static int msgTitleId;
  static int msgActive;
  static int msgIconFrame;
  static int msgCaptionId;
  static int msgOpponent;
  static boolean msgShownToEnd;
  static int[][] msgQueue = new int[5][5];
  static int spareValue;
  static int msgCount;

  /** Set when the player could not pay the current rival's fee. */
  static boolean outOfMoney = false;
  static int spareSaveByte = 1;
  static int[] trainerIntroPending = {0, 1, 1, 1, 1, 1, 1};
  static int playerRowTargetDy;
  static int opponentRowTargetDy;
  static int playerRowDy;
  static int opponentRowDy;
  static int rankSwapFrame;
  static int pendingDialog = -1;
  static int pendingNotice = -1;
  static boolean boardSlidePending = false;
  static int spareIndex;
  static int selectedOpponent;
  static int[] opponentList;
  /**
   * Rows 0–24 are regular events and row 25 is the extra one. Columns 29–33 are saved progress.
   */
  static int[][] eventTable = new int[26][34];
  static int[][] eventOpponents = new int[26][];
  static int rankCounter;
  static int[][] heroes;
  static int shopSelection;
  /**
   * Only column 1 of each row is read, as a shop stat bonus.
   */
  static int[][] trainingGains = {{60, 100, 120}, {900, 1100, 1300}, {200, 200, 200}};
  /**
   * Groups of four: a text id followed by three row indices into trainingGains.
   */
  static int[] trainingPrograms = {115, 0, 0, 1, 116, 0, 1, 0, 117, 1, 0, 0, 300, 2, 2, 2};
  static boolean shopAskFirst;
  static boolean shopPromptOpen;
  static int prizePool;
  static int[] statGain = new int[3];
  static int spareAmount;
  static int resultStatCursor;
  static boolean rankUp = false;
  static boolean rankDown = false;
  static int maxPayout;
  static int previewSlot = -1;
  static int menuPos;
  static boolean resultPromptOpen;
  public static boolean playerWon;
  public static boolean byKnockout;
  public static int[][] fightScores;
  static int moneyChange = -1;
  static int blinkTimer;
  static int panelSlideX;
  static int panelTargetX;
  static int labelX;
  static int labelTargetX;
  static int savedPanelX;
  static int savedLabelX;
  static int savedNameLength;
  static int statsHeroRow;
  static int statsListBottom;

  /** Hero indices of the ranking list, sorted by rank. */
  static int[] rankOrder;

  /** First visible entry of the ranking list. */
  static int rankTopRow;

  /** Scroll direction of the ranking list. */
  static int rankScrollDir;

  /** Scroll speed of the ranking list. */
  static int rankScrollSpeed;

  /** Pixel offset of the ranking list while scrolling. */
  static int rankScrollOffset;
  static boolean rankAtBottom;
  static boolean rankAtTop;

  /** Position of the player inside rankOrder. */
  static int playerRankSlot;
  static int spareMarker;
  /**
   * Four rivals, indexed by trainerCursor 0–3.
   */
  static int[][] trainerTable;
  static int currentTrainer;
  static int trainerCursor;
  static boolean trainerConfirmPending;
  static int trainerNotice;

  static {
    int[] unusedPair = {80, 60};
    savedPanelX = -1;
    savedLabelX = -1;
    statsHeroRow = 1;
    rankAtBottom = false;
    rankAtTop = false;
    spareMarker = -1;
    trainerConfirmPending = false;
    trainerNotice = -1;
  }

  public static void loadLevelData() {

    // Reset tutorial overviews
    for (int i = 0; i < weekBoard.length; i++) weekBoard[i][0] = -1;

    // Unpack the screen layouts of the named resource
    GameDataLoader.openResource("/m11");
    {
      screenLayouts = new byte[12][][];
      for (int i = 0; i < screenLayouts.length; i++) {
        byte entry[] = GameDataLoader.readChunk(i);
        int pos = 0;
        int count = 0;
        // Each record holds 8 header bytes plus two bytes per word: a record with 3 words takes 8
        // + 6 = 14 bytes. This counting pass steps 7 bytes to the word-count byte, then jumps over
        // that byte and its words.
        for (screenLayouts[i] = (byte[][]) null; pos < entry.length - 1;  pos += 2 * (entry[pos] & 0xFF) + 1) {
          count++;
          pos += 7;
        }
        screenLayouts[i] = new byte[count][];
        pos = 0;
        for (int index = 0; pos < entry.length; index++) {
          // The unpacked object is laid out as [0] type, [1] x, [2] y, [3..] words. Other code
          // reads fields 3–10 by these positions.
          screenLayouts[i][index] = new byte[3 + (entry[pos + 7] & 0xff) + 1];
          screenLayouts[i][index][0] = entry[pos++];
          // The two bytes after the type byte are skipped and not kept.
          pos += 2;
          // Values are little-endian 16-bit, low byte first. The byte cast keeps only the low
          // byte, and getObjectX masks it back to 0–255.
          screenLayouts[i][index][1] = (byte) ((entry[pos++] & 0xff) | (entry[pos++] & 0xff) << 8);
          screenLayouts[i][index][2] = (byte) ((entry[pos++] & 0xff) | (entry[pos++] & 0xff) << 8);
          byte wordCount = entry[pos++];
          for (int w = 0; w < wordCount; w++) {
            screenLayouts[i][index][w + 3] = (byte) ((entry[pos++] & 0xff) | (entry[pos++] & 0xff) << 8);
          }
        }
      }
    }
    GameDataLoader.closeStream();

    // Load level library resource
    GameDataLoader.openResource("/m111");
    {
      shownWeek = 0;

      int rowsLoaded = Career.loadRecords(8, 0);
      Career.loadRecords(9, rowsLoaded);

      // Set up the extra event row
      eventTable[25][0] = 4;
      eventTable[25][29] = 1;
      eventTable[25][1] = 136;
      eventTable[25][2] = 1;
      eventTable[25][3] = 1;
      eventTable[25][7] = extraEventOpponent;
      eventOpponents[25] = new int[1];
      eventOpponents[25][0] = eventTable[25][7];
      eventTable[25][8] = 1;
      eventTable[25][9] = 1;
      eventTable[25][10] = 1;
      eventTable[25][11] = 2;
      eventTable[25][26] = -1;
      eventTable[25][27] = -1;

      GameDataLoader.closeStream();
    }

    GameDataLoader.closeStream();
    // A saved career is loaded over the board owners and progress columns reset above.
    Engine.resetData();
  }

  /** Opens career mode, going to the requested screen when a career is running. */
  public static void resumeCareer(int screen) {
    // Sprites and graphics are cached before any screen is opened. A negative screen keeps the
    // current one when a career is running, and no career always goes to name entry.
    cacheSpritesOrSave(true);
    if (careerStarted) {
      if (screen >= 0) {
        setScreen(screen);
      }
    } else {
      setScreen(0);
    }
    GameEngine.markRedraw();
  }

  /** Allocates the hero table and resets the shared career helpers. */
  public static void initCareer() {
    // The player is always row 1 of heroes, with 16 fields per row.
    heroes = new int[GameDataLoader.boxerGrid.length + 1][16];
    for (int i = 0; i < msgQueue.length; i++) {
      msgQueue[i][0] = -1;
      msgQueue[i][1] = -1;
    }
    Career.initTrainerTable();
    Engine.resetData();
  }

  /** Resets all career progress to a new game. */
  public static void resetCareer() {
    // heroes must already exist from initCareer.
    winCount = 0;
    careerStarted = false;
    currentWeek = 0;
    for (int i = 0; i < heroes.length; i++) {
      for (int j = 0; j < heroes[i].length; j++) {
        heroes[i][j] = 0;
      }
    }
    spareSaveByte = 0;
    condition = 6;
    shownWeek = 0;
    currentWeek = 0;
    boardSlideY = 0;
    slideSpeed = 0;
    slideFrame = 0;
    slideTotalY = 0;
    restAllowed = 1;
    trainingAllowed = 1;
    for (int i = 1; i < trainerIntroPending.length; i++) {
      trainerIntroPending[i] = 1;
    }
    trainerIntroPending[0] = 0;
    for (int i = 0; i < weekBoard.length; i++) {
      for (int j = 0; j < weekBoard[i].length; j++) {
        weekBoard[i][j] = 0;
      }
      weekBoard[i][0] = -1;
    }
    weekBoard[3][1] = 1;
    for (int i = 0; i < 25; i++) {
      eventTable[i][29] = -1;
      eventTable[i][30] = 0;
      eventTable[i][31] = 0;
      eventTable[i][32] = 0;
      // Column 33 starts at column 28 − 1 and is counted down per type-2 fight. Only rows 0–24 are
      // reset here; row 25 is set in loadLevelData.
      eventTable[i][33] = eventTable[i][28] - 1;
    }
    rankCounter = 0;
    playerName = "";
    currentTrainer = 0;
    Career.initTrainerTable();
    for (int i = 1; i < trainerIntroPending.length; i++) {
      trainerIntroPending[i] = 1;
    }
    trainerIntroPending[0] = 0;
    condition = 6;
    fatigueLoss10 = 0;
    fatigueLoss4 = 0;
    fatigueLoss5 = 0;
    shownMoney = 0;
    careerComplete = false;
    extraEventOpponent = 0;
    Engine.resetData();
  }

  /** Clears the difficulty and status flags, unlocking the first entries. */
  public static void resetFlags() {
    for (int i = 0; i < 6; i++) {
      difficultyFlags[i] = 0;
    }
    for (int i = 0; i < 100; i++) {
      unlockStatus[i] = 0;
    }
    // The first two difficulty flags and status entries 0–13 start unlocked.
    difficultyFlags[0] = 1;
    difficultyFlags[1] = 1;
    for (int i = 0; i <= 13; i++) {
      unlockStatus[i] = 1;
    }
  }

  /** Resumes or begins career mode and optionally opens the requested screen. */
  public static void startCareer(boolean enterCareer) {
    GameEngine.setStateSimple(5);

    if (!enterCareer) {
      if (careerStarted) {
        Engine.showMainMenu();
      } else {
        setScreen(0);
      }
    } else {
      // Entering marks the career started, opens the overview and saves right away through
      // cacheSpritesOrSave(false).
      careerStarted = true;
      setScreen(20);
      cacheSpritesOrSave(false);
    }
  }

  /**
   * Starts career mode and optionally chooses which management screen to open.
   */
  public static void enterScreen(boolean openOverview) {
    GameEngine.setStateSimple(5);
    if (openOverview) {
      setScreen(20);
    } else {
      setScreen(130);
    }
  }

  /** Captures all persistent career state into a single record. */
  public static void saveGame() {
    // The bytes written here form save record 1, and any reader must take the same fields in the
    // same order and widths. Multi-byte values are big-endian. The hero table takes 24 bytes for
    // hero 1 (one 4-byte, five 2-byte and ten 1-byte fields) plus 4 bytes for every other row.
    byte[] out = new byte[1200];
    int off = 0;

    out[off++] = (byte) (careerStarted ? 1 : 0);

    // currentWeek is stored in two bytes, so it must stay within the short range.
    out[off++] = (byte) ((short) currentWeek >>> 8);
    out[off++] = (byte) ((short) currentWeek);

    // Only row 1, the player, is stored in full. Every other row keeps just fields 6, 7, 8 and 11,
    // each cut to one byte, so those fields must stay within -128–127 to survive a save.
    for (int i = 0; i < heroes.length; i++) {
      for (int j = 0; j < heroes[i].length; j++) {
        if (i == 1) {
          if (j == 13) {
            out[off] = (byte) (heroes[i][j] >> 24);
            out[off + 1] = (byte) (heroes[i][j] >>> 16);
            out[off + 2] = (byte) (heroes[i][j] >>> 8);
            out[off + 3] = (byte) heroes[i][j];
            off += 4;
          } else if (j == 2 || j == 3 || j == 4 || j == 5 || j == 10) {
            out[off] = (byte) (heroes[i][j] >>> 8);
            out[off + 1] = (byte) heroes[i][j];
            off += 2;
          } else {
            out[off] = (byte) heroes[i][j];
            off++;
          }
        } else if (j == 6 || j == 7 || j == 8 || j == 11) {
          out[off] = (byte) heroes[i][j];
          off++;
        }
      }
    }

    // This block is 12 × 4 = 48 bytes, each entry cut to one byte, so the -1 marker in column 0 is
    // written as 0xFF.
    for (int i = 0; i < weekBoard.length; i++) {
      for (int j = 0; j < weekBoard[i].length; j++) {
        out[off] = (byte) weekBoard[i][j];
        off++;
      }
    }
    // Only the progress columns 29–33 of all 26 event rows are saved, 26 × 5 = 130 bytes. The other
    // columns come from the level resource.
    for (int i = 0; i < eventTable.length; i++) {
      for (int j = 29; j < 34; j++) {
        out[off] = (byte) eventTable[i][j];
        off++;
      }
    }

    // The name length is written as a 4-byte prefix ahead of its UTF-8 bytes. The name entry
    // screen caps it at 5 characters.
    byte[] nameBytes = encodeUtf8(playerName);
    savedNameLength = nameBytes.length;
    out[off] = (byte) (savedNameLength >> 24);
    out[off + 1] = (byte) (savedNameLength >>> 16);
    out[off + 2] = (byte) (savedNameLength >>> 8);
    out[off + 3] = (byte) savedNameLength;
    off += 4;
    System.arraycopy(nameBytes, 0, out, off, savedNameLength);
    off += nameBytes.length;

    out[off++] = (byte) currentTrainer;
    out[off++] = (byte) rankCounter;

    for (int i = 0; i < trainerIntroPending.length; i++) out[off++] = (byte) trainerIntroPending[i];

    out[off++] = (byte) spareSaveByte;
    out[off++] = (byte) restAllowed;
    out[off++] = (byte) trainingAllowed;
    out[off++] = (byte) condition;

    out[off] = (byte) (fatigueLoss10 >> 24);
    out[off + 1] = (byte) (fatigueLoss10 >>> 16);
    out[off + 2] = (byte) (fatigueLoss10 >>> 8);
    out[off + 3] = (byte) fatigueLoss10;
    off += 4;

    out[off] = (byte) (fatigueLoss4 >> 24);
    out[off + 1] = (byte) (fatigueLoss4 >>> 16);
    out[off + 2] = (byte) (fatigueLoss4 >>> 8);
    out[off + 3] = (byte) fatigueLoss4;
    off += 4;

    out[off] = (byte) (fatigueLoss5 >> 24);
    out[off + 1] = (byte) (fatigueLoss5 >>> 16);
    out[off + 2] = (byte) (fatigueLoss5 >>> 8);
    out[off + 3] = (byte) fatigueLoss5;
    off += 4;

    for (int i = 0; i < difficultyFlags.length; i++) {
      out[off++] = (byte) difficultyFlags[i];
    }

    for (int i = 0; i < unlockStatus.length; i++) {
      out[off++] = (byte) unlockStatus[i];
    }

    // Every rival field is written as two bytes, so it must stay within 16 bits.
    for (int i = 0; i < trainerTable.length; i++) {
      for (int j = 0; j < trainerTable[0].length; j++) {
        out[off] = (byte) (trainerTable[i][j] >>> 8);
        out[off + 1] = (byte) trainerTable[i][j];
        off += 2;
      }
    }

    out[off] = (byte) (winCount >> 24);
    out[off + 1] = (byte) (winCount >>> 16);
    out[off + 2] = (byte) (winCount >>> 8);
    out[off + 3] = (byte) winCount;
    off += 4;

    out[off++] = (byte) (careerComplete ? 1 : 0);
    out[off] = (byte) (extraEventOpponent >> 24);
    out[off + 1] = (byte) (extraEventOpponent >>> 16);
    out[off + 2] = (byte) (extraEventOpponent >>> 8);
    out[off + 3] = (byte) extraEventOpponent;

    GameDataLoader.saveRecord(1, out);
  }

  /**
   * Switches the active screen, locks input briefly and runs the first update
   * of the new screen.
   */
  public static void setScreen(int screenId) {
    GameState.screenId = screenId;
    // Step -1 makes updateScreen run the screen's setup branch. The immediate call below does this
    // so the new layout is loaded before the next paint.
    screenStep = -1;
    GameEngine.setInputLock(5);
    updateScreen(0L);
  }

  /** Selects the object table associated with the requested screen. */
  public static void loadScreenObjects(int layoutIndex) {
    screenObjects = screenLayouts[layoutIndex];
  }

  /** Runs one update of the active screen: input handling and state changes. */
  public static void updateScreen(long elapsed) {
    animCounter++;

    if (screenId == 0) {

      // Name entry
      if (screenStep == -1) {
        loadScreenObjects(0);
        pickedCharIndex = 0;
        nameGridCol = 0;
        nameGridRow = 0;
        caretBlinkTimer = 10;
        // The caret is moved in place inside the shared layout. Its first position is saved on the
        // first visit and restored on later ones, matching pickedCharIndex 0.
        if (savedCaretX == -1) {
          savedCaretX = screenObjects[33][1];
          savedCaretY = screenObjects[33][2];
        } else {
          screenObjects[33][1] = (byte) savedCaretX;
          screenObjects[33][2] = (byte) savedCaretY;
        }

        // Split the character set into rows of seven
        nameCharset = Engine.decodeString(301, 4);
        // The characters are split into rows of seven, the last one holding the rest. 26
        // characters give rows 7, 7, 7, 5.
        int rowCount = nameCharset.length() / 7;
        if (nameCharset.length() % 7 != 0) rowCount++;
        charsetRowLengths = new int[rowCount];
        int remaining = nameCharset.length();
        int row = 0;
        while (remaining > 0) {
          remaining -= 7;
          charsetRowLengths[row++] = remaining >= 0 ? 7 : remaining + 7;
        }
        screenStep++;
      }
      int previousIndex = pickedCharIndex;
      if (Engine.isKeyPressed(8256)) {
        if (++nameGridCol >= charsetRowLengths[nameGridRow]) nameGridCol = 0;
      } else if (Engine.isKeyPressed(4112)) {
        if (--nameGridCol < 0) nameGridCol = charsetRowLengths[nameGridRow] - 1;
      } else if (Engine.isKeyPressed(1028)) {
        if (--nameGridRow < 0) nameGridRow = charsetRowLengths.length - 1;
        // Moving between rows clamps the column to the new row's length, since the last row may be
        // shorter. Column 6 moved into a row of 5 becomes column 4.
        nameGridCol = nameGridCol < charsetRowLengths[nameGridRow] - 1 ? nameGridCol : charsetRowLengths[nameGridRow] - 1;
        nameGridCol = nameGridCol > 0 ? nameGridCol : 0;
      } else if (Engine.isKeyPressed(2304)) {
        if (++nameGridRow > charsetRowLengths.length - 1) nameGridRow = 0;
        nameGridCol = nameGridCol < charsetRowLengths[nameGridRow] - 1 ? nameGridCol : charsetRowLengths[nameGridRow] - 1;
        nameGridCol = nameGridCol > 0 ? nameGridCol : 0;
      } else if (Engine.isKeyPressed(16416)) {
        ByteCodec.playSound(6);
        char picked = nameCharset.charAt(pickedCharIndex);
        // A character is appended only while the name is shorter than 5.
        if (playerName == null || playerName.length() < 5 || playerName == "") {
          String letter = String.valueOf(picked);
          if (playerName == null) playerName = "";
          playerName = new StringBuffer().append(playerName).append(letter).toString();
        }
        Engine.validateName(true, false);
      } else if (Engine.isKeyPressed(32768) && playerName != null) {
        GameEngine.sprites[2].release();
        try {
          System.gc();
          Thread.sleep(100L);
        } catch (Exception e) {
        }
        if (Engine.validateName(true, true)) {
          ByteCodec.playSound(6);
          startCareer(true);
          return;
        }
      } else if (Engine.isKeyPressed(65536)) {
        ByteCodec.playSound(6);
        // Back on an empty name resets the grid and leaves to the main menu. Otherwise it deletes
        // the last character.
        if (playerName.length() == 0) {
          pickedCharIndex = 0;
          nameGridCol = 0;
          nameGridRow = 0;
          caretBlinkTimer = 10;
          playerName = "";
          Engine.showMainMenu();
        } else if (playerName != null) {
          playerName = playerName.substring(0, playerName.length() - 1);
        }
      }
      // The index is the sum of the earlier row lengths plus the column: row 2, column 3 gives 7 +
      // 7 + 3 = 17.
      pickedCharIndex = 0;
      for (int i = 0; i < nameGridRow; i++) {
        pickedCharIndex += charsetRowLengths[i];
      }
      pickedCharIndex += nameGridCol;

      // Keep the cursor at the same offset from the selected character
      int dx = getObjectX(33) - getObjectX(previousIndex + 39);
      int dy = getObjectY(33) - getObjectY(previousIndex + 39);
      screenObjects[33][1] = (byte) (getObjectX(39 + pickedCharIndex) + dx);
      screenObjects[33][2] = (byte) (getObjectY(39 + pickedCharIndex) + dy);
      // The timer cycles 10 down to 1. Paint shows the caret while it is above 5, giving 5 frames
      // on and 5 off.
      if (--caretBlinkTimer == 0) caretBlinkTimer = 10;
    } else if (screenId == 80) Career.handleInput();
    else if (screenId == 20) Engine.updateGame();
    else if (screenId == 30) {

      // Opponent selection
      long frameTime = elapsed;

      int previousOpponent = selectedOpponent;
      if (screenStep == -1) {loadScreenObjects(2);
        screenStep++;
        selectedOpponent = 0;
        // previousOpponent -1 forces the widget to be created on the first frame.
        previousOpponent = -1;
      }

      if (Engine.isKeyPressed(8256)) selectedOpponent++;
      else if (Engine.isKeyPressed(4112)) selectedOpponent--;
      else if (Engine.isKeyPressed(16416) || Engine.isKeyPressed(32768)) {
        ByteCodec.playSound(6);
        setScreen(40);
        return;
      } else if (Engine.isKeyPressed(65536)) {
        ByteCodec.playSound(6);
        setScreen(20);
        return;
      }

      // Wrap the selection around the opponent list
      if (selectedOpponent < 0) selectedOpponent = opponentList.length - 1;

      if (selectedOpponent > opponentList.length - 1) selectedOpponent = 0;

      if (previousOpponent != selectedOpponent) {
        System.out.println((new StringBuffer()).append("CareerMode.s_selectedOpponent: ").append(selectedOpponent).append(" index: ").append(opponentList[selectedOpponent]).toString());
        createWidget(1, opponentList[selectedOpponent]);
      }

      updateWidget(1, frameTime);
    } else if (screenId == 40) {

      // Fight confirmation
      long frameTime = elapsed;

      if (screenStep == -1) {
        loadScreenObjects(8);
        createWidget(0, 1);
        createWidget(1, opponentList[selectedOpponent]);
        screenStep++;
      }

      if (Engine.isKeyPressed(65536)) {
        ByteCodec.playSound(6);
        setScreen(30);
        return;
      } else if (Engine.isKeyPressed(16416) || Engine.isKeyPressed(32768)) {
        ByteCodec.playSound(6);
        GameEngine.setDifficulty(difficultyIndex);
        BattleState.gameMode = 1;
        GameEngine.loadScript(GameEngine.buildFightScript((short) 0, (short) 2, (short) 1, (short) opponentList[selectedOpponent], (short) 1, false), true);
        return;
      }

      updateWidget(0, frameTime);
      updateWidget(1, frameTime);
    } else if (screenId == 60) {

      // Shop
      long frameTime = elapsed;

      if (screenStep == -1) {ByteCodec.playTrack(0, -1);
        loadScreenObjects(3);
        createWidget(0, 1);
        shopSelection = 0;
        shopPromptOpen = false;
        screenStep++;
      }

      // Entry 3 needs a second confirmation. The first confirm opens the prompt (shopPromptOpen),
      // and while it is open the selection cannot move.
      shopAskFirst = !shopPromptOpen && shopSelection == 3;

      if (popupState[0] == 0) {

        if (Engine.isKeyPressed(8256) && !shopPromptOpen) {

          shopSelection++;
          // trainingPrograms holds groups of four, so there are 16 / 4 = 4 entries.
          if (shopSelection >= trainingPrograms.length / 4) shopSelection = 0;

        } else if (Engine.isKeyPressed(4112) && !shopPromptOpen) {

          shopSelection--;
          if (shopSelection < 0) shopSelection = trainingPrograms.length / 4 - 1;
        } else if (Engine.isKeyPressed(32768) || Engine.isKeyPressed(16416)) {

          ByteCodec.playSound(6);
          // Entries 0, 1 and 2 call applyTraining with codes 1, 0 and 2, then open a popup. The
          // result screen opens once the popup closes.
          if (shopSelection != 3) {
            switch (shopSelection) {
              case 0:
                  Engine.applyTraining(1, 1000, false);
                  Engine.setPopup(true, 20, -1, 149);
                  return;

              case 1:
                  Engine.applyTraining(0, 1000, false);
                  Engine.setPopup(true, 20, -1, 149);
                  return;

              case 2:
                  Engine.applyTraining(2, 1000, false);
                  Engine.setPopup(true, 20, -1, 149);
                  return;

              default:
                  return;
            }
          } else if (!shopAskFirst && Engine.isKeyPressed(32768)) {
            Engine.applyTraining(shopSelection, 0, true);
            advanceWeek();
            setScreen(20);
            return;
          } else {
            shopAskFirst = false;
            shopPromptOpen = true;
            return;
          }
        } else if (Engine.isKeyPressed(65536)) {

          if (!shopPromptOpen) {
            ByteCodec.playSound(6);
            setScreen(20);
            return;
          } else {
            // Back inside the prompt closes it instead of leaving the shop.
            shopAskFirst = true;
            shopPromptOpen = false;
          }
        }
      } else {
        Engine.updatePopup();

        // When the popup has closed, the result screen opens.
        if (popupState[0] == 0) setScreen(120);
      }

      updateWidget(0, frameTime);
    } else if (screenId == 100) {

      long frameTime = elapsed;

      if (screenStep == -1) {loadScreenObjects(6);
        createWidget(0, 1);
        screenStep++;
      } else {

        if (Engine.isKeyPressed(65536)) {
          setScreen(20);
          return;

        } else if (Engine.isKeyPressed(8256)) {

          setScreen(140);
          return;
        }
      }

      updateWidget(0, frameTime);
    } else if (screenId == 110) {

      // Ranking list
      if (screenStep == -1) {loadScreenObjects(5);
        // Slot 0 holds the player (hero 1) and slots 1–35 hold heroes 4 to 38, so the hero table
        // needs at least 39 rows.
        if (rankOrder == null) rankOrder = new int[36];
        for (int i = 0; i < 35; i++) {
          rankOrder[i + 1] = i + 4;
        }

        // Sort the hero indices by rank
        rankOrder[0] = 1;
        // A bubble sort by rank number puts the lowest number, the best rank, first.
        for (int i = 35; i > 0; i--) {
          for (int j = 0; j < i; j++) {
            if (heroes[rankOrder[j]][6] > heroes[rankOrder[j + 1]][6]) {
              int swap = rankOrder[j];
              rankOrder[j] = rankOrder[j + 1];
              rankOrder[j + 1] = swap;
            }
          }
        }
        for (int i = 0; i < 36; i++) {
          if (rankOrder[i] == 1) playerRankSlot = i; // player's index in ranking
        }

        rankScrollOffset = 0;
        rankScrollSpeed = 0;
        rankScrollDir = 0;
        rankAtBottom = false;
        screenStep++;
        // The view opens with the player four rows below the top. Paint clamps it when that would
        // scroll past either end.
        rankTopRow = playerRankSlot - 4;
        // The setup frame returns early, so no input is read on it.
        return;
      }

      if (Engine.isKeyPressed(65536)) {
        ByteCodec.playSound(6);
        setScreen(20);
        return;
      }

      else if (Engine.isKeyHeld(1028)) {

        if (!rankAtTop) rankScrollDir = 1;
        if (rankAtBottom && rankScrollOffset != 0) {rankAtBottom = false;}
      } else if (Engine.isKeyHeld(2304)) {

        if (!rankAtBottom) rankScrollDir = -1;
        if (rankAtTop && rankScrollOffset != 0) {rankAtTop = false;}
      } else if (Engine.isKeyPressed(4112)) {setScreen(140);
        return;
      } else if (Engine.isKeyPressed(8256)) {setScreen(130);
        return;
      }
    } else if (screenId == 120) {

      // Shop result with sliding panels
      long frameTime = elapsed;

      // Entering this screen uses up one from the counter, never going below 0, and advances the
      // turn.
      if (screenStep == -1) {if (--condition < 0) condition = 0;
        Career.applyFatigue();
        loadScreenObjects(4);
        createWidget(1, 1);
        blinkTimer = 30;

        // The panels are moved in place inside the shared layout. Their original X positions are
        // saved on the first visit and restored on later ones.
        if (savedPanelX == -1) {
          savedPanelX = screenObjects[1][1];
          savedLabelX = screenObjects[2][1];
        } else {
          screenObjects[1][1] = (byte) savedPanelX;
          screenObjects[2][1] = (byte) savedLabelX;
        }
        panelSlideX = 176;

        // Start both objects off the right edge, keeping their distance
        panelTargetX = getObjectX(1);
        // The label starts at the same distance behind the panel, so both share one distance and
        // move in lockstep.
        labelX = 176 + (getObjectX(2) - getObjectX(1));
        labelTargetX = getObjectX(2);
        screenStep++;
      } else if (Engine.isKeyPressed(32768) || Engine.isKeyPressed(16416)) {

        ByteCodec.playSound(6);
        advanceWeek();
        setScreen(20);
        panelSlideX = panelTargetX;
        labelX = labelTargetX;
        return;
      }

      // Ease both objects toward their targets
      panelSlideX -= panelSlideX - panelTargetX >> 2;

      labelX -= labelX - labelTargetX >> 2;

      if (panelSlideX - panelTargetX < 5) {
        panelSlideX = panelTargetX;
        labelX = labelTargetX;
      }

      setObjectX(1, (short) panelSlideX);
      setObjectX(2, (short) labelX);

      // blinkTimer counts from 30 down to 0 and stays there. At 0 the meters stop blinking.
      if (--blinkTimer < 0) blinkTimer = 0;

      updateWidget(0, frameTime);
    } else if (screenId == 130) {

      if (screenStep == -1) {loadScreenObjects(9);
        screenStep++;
      }

      if (Engine.isKeyPressed(65536)) {
        setScreen(20);
        return;
      } else if (Engine.isKeyPressed(16416) || Engine.isKeyPressed(32768)) {
        return;
      } else if (Engine.isKeyPressed(4112)) {
        setScreen(110);
        return;
      } else if (Engine.isKeyPressed(8256)) MenuNav.switchScreen(1, 1);
    } else if (screenId == 140) {

      // Trainer selection
      if (screenStep == -1) {loadScreenObjects(10);
        trainerCursor = 0;
        trainerConfirmPending = false;
        screenStep++;
      }
      if (Engine.isKeyPressed(16416) || Engine.isKeyPressed(32768)) {

        ByteCodec.playSound(6);
        // Only a rival whose column 2 is 0 and who is not already current can be picked. The first
        // confirm asks and the second commits.
        if (trainerTable[trainerCursor][2] == 0 && currentTrainer != trainerCursor) {
          if (trainerConfirmPending) {
            currentTrainer = trainerCursor;
            trainerConfirmPending = false;
          } else {
            trainerConfirmPending = true;
          }
        }
      }
      if (Engine.isKeyPressed(65536)) {

        ByteCodec.playSound(6);
        // Back cancels a pending confirmation before it leaves the screen.
        if (trainerConfirmPending) {
          trainerConfirmPending = false;
          return;
        }

        setScreen(20);
        return;
      }

      // Moving the cursor and changing screens is blocked while a confirmation is pending. The
      // cursor stays within the four rivals 0–3.
      if (!trainerConfirmPending) {
        if (Engine.isKeyPressed(1028)) {

          if (trainerCursor > 0) {
            trainerCursor--;
            return;
          }
        } else if (Engine.isKeyPressed(2304)) {

          if (trainerCursor < 3) {
            trainerCursor++;
            return;
          }
        } else if (Engine.isKeyPressed(4112)) {
          setScreen(100);
          return;
        } else if (Engine.isKeyPressed(8256)) {
          setScreen(110);
          return;
        }
      }
    }
  }

  /** Draws the active career screen and its transient popups. */
  public static void paint() {
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, 176, 220);
    GameEngine.sprites[97].draw(graphics, 39, 0, 0, 0);

    // Draw every visible plain object except the two ranking markers
    for (int index = 0; index < screenObjects.length; index++) {
      // Only type-0 objects with a non-zero field 6 are drawn here. Objects 37 and 38 are drawn by
      // the fight result screen at its own positions.
      switch (screenObjects[index][0]) {
        case 0: // '\0'
          if (screenObjects[index][6] != 0 && index != 37 && index != 38) showObject(index);
          break;
        default:
          break;
      }
    }

    switch (screenId) {

      // Name entry
      case 0: {
        Engine.drawObjectText(34, 62);
        int length = nameCharset.length();
        for (int i = 0; i < length; i++) {
          drawObject(i, 0, 0);
        }
        drawObject(33, 0, 0);
        for (int i = 0; i < length; i++) {
          Engine.drawObjectBytes(i + 39, encodeUtf8(String.valueOf(nameCharset.charAt(i))));
        }
        if (playerName != null && playerName.length() > 0) {
          if (caretBlinkTimer > 5 && playerName.length() < 5) {
            Engine.drawTextOffset(35, encodeUtf8(new StringBuffer().append(playerName).append("_").toString()), -1, 0, 0);
          } else {
            Engine.drawTextOffset(35, encodeUtf8(new StringBuffer().append(playerName).append(" ").toString()), -1, 0, 0);
          }
          GameEngine.drawLabels(4, 60, 4, 59);
        } else {
          if (caretBlinkTimer > 5) {
            Engine.drawTextOffset(35, encodeUtf8("_"), -1, 0, 0);
          }
          GameEngine.drawLabels(4, 57, 4, -1);
        }
        Engine.drawObjectText(37, 114);
        if (playerName.length() < 5) {
          Engine.drawObjectText(36, 148);
        }
        break;
      }

      // Career overview
      case 20: { // '\024'
        GameEngine.uiSprites[0].setPalette(0);
        drawHeader();

        Engine.drawObjectText(26, 63);
        int clipX = getObjectX(27);
        int clipY = getObjectY(27);
        int clipWidth = screenObjects[27][3] & 0xff;
        int clipHeight = screenObjects[27][4] & 0xff;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // Slide the week board until the next entry reaches its place
        if (slideDirection != 0 && (msgId <= 0 || msgActive != 1) && popupState[0] == 0) {
          Engine.updateSlotPositions();
          slideFrame += 2;
          // slideFrame grows by 2 and is read as a frame with >> 2, so the animation advances
          // one frame every two updates and stops on the last frame.
          int horizontalSlideFrames = sprites[0].stepCount(0);
          if (slideFrame >> 2 >= horizontalSlideFrames) slideFrame = horizontalSlideFrames - 1 << 2;
          // Each step moves slideSpeed / 2 pixels while the speed rises 10 per frame up to 50,
          // giving steps of 0, 5, 10, 15, 20, 25, 25…
          boardSlideY += slideDirection * (slideSpeed / 2);
          slideTotalY += slideDirection * (slideSpeed / 2);
          slideSpeed += 10;
          if (slideSpeed >= 50) slideSpeed = 50;
          int leadY = 0;
          int stopY = getObjectY(28); // clip Y position

          if (slideDirection < 0) leadY = getObjectY(8) + boardSlideY;
          else if (slideDirection > 0) leadY = getObjectY(5) + boardSlideY;
          // The slide ends when the leading entry (object 8 going up, object 5 going down) reaches
          // or passes object 28. The overshoot moves into slideTotalY so no pixels are lost.
          if (slideDirection > 0 && leadY >= stopY || slideDirection < 0 && leadY <= stopY) {
            int overshoot = stopY - leadY < 0 ? -(stopY - leadY) : stopY - leadY;
            System.out.println((new StringBuffer()).append(overshoot).append(" my=").append(boardSlideY).append(" yy=").append(slideTotalY).toString());
            if (slideDirection > 0) {
              shownWeek--;
              slideTotalY -= overshoot;
            } else if (slideDirection < 0) {
              shownWeek = currentWeek;
              slideTotalY += overshoot;
            }
            boardSlideY = 0;
            slideDirection = 0;
          }
        }
        Engine.drawWeekCard(5, -1);
        Engine.drawWeekCard(17, 0);
        graphics.setClip(0, 0, 176, 220);
        if (pendingDialog < 0 && pendingNotice < 0) {

          showObject(0);
          if (msgId >= 0) {

            int boxX = getObjectX(2);
            int boxY = getObjectY(2);

            byte boxWidth = screenObjects[2][3];
            byte boxHeight = screenObjects[2][4];
            byte boxHAlign = screenObjects[2][6];
            byte boxVAlign = screenObjects[2][5];
            if (msgActive == 0) {
              graphics.setClip(boxX, boxY, boxWidth, boxHeight);
              Engine.drawTextBox(0, 0, msgId, boxX, boxY + msgScrollY + 3, boxWidth,
                  boxHeight << 1, -1, boxHAlign, boxVAlign);
              graphics.setClip(0, 0, 176, 220);
            } else {
              sprites[0].draw(graphics, 74, 0, 0, 0);
              msgShownToEnd = Engine.drawTextBox(0, 0, msgId, boxX, boxY, boxWidth,
                  boxHeight, msgFirstLine, boxHAlign, boxVAlign);
              if (msgTitleId >= 0) {
                showObject(29);
                byte textColor = screenObjects[44][8];
                int textX = getObjectX(44);
                int textY = getObjectY(44);
                int textWidth = screenObjects[44][3] & 0xff;
                byte textHeight = screenObjects[44][4];
                byte textHAlign = screenObjects[44][6];
                byte textVAlign = screenObjects[44][5];
                Engine.drawBytesById(textColor, screenObjects[44][10], msgTitleId, textX, textY, textWidth, textHeight, textHAlign, textVAlign);
              }
              if (msgIconFrame >= 0) {
                showObject(41);
                int iconX = getObjectX(42);
                int iconY = getObjectY(42);
                sprites[2].draw(graphics, msgIconFrame, iconX, iconY, 0);
                if (msgCaptionId >= 0) Engine.drawObjectText(43, msgCaptionId);
              }
              if (msgOpponent >= 0) {
                // Animated rank comparison between the player and an opponent
                int playerRank = heroes[1][6];
                int opponentRank = heroes[msgOpponent][6];
                showObject(30);
                // On the first frame the start offsets are chosen so the better rank, the lower
                // number, ends on top. If the player leads, the rows swap from rest; otherwise
                // they start swapped and settle back to 0.
                if (rankSwapFrame == 0) {
                  int rowGap = getObjectY(31) - getObjectY(35);
                  if (playerRank < opponentRank) {
                    playerRowTargetDy = -rowGap;
                    opponentRowTargetDy = rowGap;
                    playerRowDy = 0;
                    opponentRowDy = 0;
                  } else {
                    playerRowTargetDy = 0;
                    opponentRowTargetDy = 0;
                    playerRowDy = -rowGap;
                    opponentRowDy = rowGap;
                  }
                  screenObjects[37][4] = (byte) heroes[msgOpponent][1];
                  screenObjects[40][4] = (byte) heroes[1][1];
                }
                // For the first 25 frames the rows stay still and the player row blinks 3 frames
                // on and 3 off. Afterwards they ease a quarter of the distance per frame.
                if (rankSwapFrame > 24) {
                  playerRowDy += (playerRowTargetDy - playerRowDy) / 4;
                  opponentRowDy += (opponentRowTargetDy - opponentRowDy) / 4;
                  // The extra one-pixel step makes the rows land exactly, because the quarter step
                  // rounds to 0 once the gap is under 4.
                  if (playerRowDy < playerRowTargetDy) playerRowDy++;
                  else if (playerRowDy > playerRowTargetDy) playerRowDy--;
                  if (opponentRowDy < opponentRowTargetDy) opponentRowDy++;
                  else if (opponentRowDy > opponentRowTargetDy) opponentRowDy--;
                }
                Engine.drawTextOffset(38, encodeUtf8((new StringBuffer()).append("").append(opponentRank).toString()), -1, 0, opponentRowDy);
                drawObject(37, 0, opponentRowDy);
                Engine.drawTextOffset(39, encodeUtf8(Engine.getNameString(msgOpponent)), -1, 0, opponentRowDy);
                if (rankSwapFrame > 24 || rankSwapFrame % 6 < 3) {
                  int arrowX = getObjectX(35);
                  int arrowY = getObjectY(31);
                  if (playerRank < opponentRank) {
                    sprites[0].draw(graphics, 85, arrowX, arrowY + playerRowDy, 0);
                    drawObject(32, 0, playerRowDy);
                  } else {
                    sprites[0].draw(graphics, 86, arrowX, arrowY + playerRowDy, 0);
                    drawObject(36, 0, playerRowDy);
                  }
                  Engine.drawTextOffset(33, encodeUtf8((new StringBuffer()).append("").append(playerRank).toString()), -1, 0, playerRowDy);
                  drawObject(40, 0, playerRowDy);
                  Engine.drawTextOffset(34, encodeUtf8(Engine.getNameString(1)), -1, 0, playerRowDy);
                }
                rankSwapFrame++;
              }
              showObject(3);
            }
          }
          int portraitX = getObjectX(1);
          int portraitY = getObjectY(1);
          sprites[trainerTable[currentTrainer][10]].draw(graphics, 0, portraitX, portraitY, 0);
        }
        if ((msgId <= 0 || msgActive != 1) && pendingDialog == -1 && pendingNotice == -1 && animCounter % 12 < 6) Engine.drawClipped(45, null, 184, 0, 0, -1);
        if (pendingDialog < 0 && pendingNotice < 0) {
          if (msgId <= 0 || msgActive != 1) GameEngine.drawLabels(4, 57, 4, -1);
          if (pendingDialog < 0 && pendingNotice < 0) {
            if (msgActive == 0) {
              // The confirm label is hidden for a type-0 week (rest) while restAllowed is 0 and for
              // a type-1 week (training) while trainingAllowed is 0.
              if ((Engine.getBoardValue(currentWeek, 1) != 0 || restAllowed == 1)
                  && (Engine.getBoardValue(currentWeek, 1) != 1 || trainingAllowed == 1)) {
                GameEngine.drawLabels(4, -1, 4, 58);
              }
            } else {
              GameEngine.drawLabels(4, -1, 4, 29);
            }
          }
        } else {
          GameEngine.drawLabels(4, 55, 4, 29);
        }
        if (popupState[0] == 1) Engine.drawPopup();
        break;
      }

      // Opponent selection
      case 30: { // '\036'
        Engine.drawObjectText(1, 64);

        int opponentBoxX = getObjectX(0);
        int opponentBoxY = getObjectY(0);
        int opponentBoxW = screenObjects[0][3] & 0xff;
        int opponentBoxH = screenObjects[0][4] & 0xff;
        drawWidget(graphics, 1, opponentBoxX, opponentBoxY, opponentBoxW, opponentBoxH);
        showObject(2);
        screenObjects[9][4] = (byte) heroes[opponentList[selectedOpponent]][1];
        showObject(9);
        Engine.drawObjectBytes(7, encodeUtf8((new StringBuffer()).append(Engine.decodeString(95, 4)).append(heroes[opponentList[selectedOpponent]][6]).toString()));
        Engine.drawObjectBytes(8, encodeUtf8((new StringBuffer()).append(Engine.decodeString(96, 4)).append(heroes[opponentList[selectedOpponent]][13]).toString()));
        Engine.drawObjectBytes(5, encodeUtf8((new StringBuffer()).append(Engine.decodeString(91, 4)).append(heroes[opponentList[selectedOpponent]][7]).append(" / ").append(Engine.decodeString(92, 4)).append(heroes[opponentList[selectedOpponent]][8]).append(" / ").append(Engine.decodeString(93, 4)).append(heroes[opponentList[selectedOpponent]][9]).toString()));
        GameEngine.drawLabels(4, 57, 4, 58);
        break;
      }

      // Fight confirmation
      case 40: { // '('
        Engine.drawObjectText(2, 65);

        int playerBoxX = getObjectX(0);
        int playerBoxY = getObjectY(0);
        int playerBoxW = screenObjects[0][3] & 0xff;
        int playerBoxH = screenObjects[0][4] & 0xff;
        drawWidget(graphics, 0, playerBoxX, playerBoxY, playerBoxW, playerBoxH);

        int opponentBoxX = getObjectX(1);
        int opponentBoxY = getObjectY(1);
        int opponentBoxW = screenObjects[1][3] & 0xff;
        int opponentBoxH = screenObjects[1][4] & 0xff;
        drawWidget(graphics, 1, opponentBoxX, opponentBoxY, opponentBoxW, opponentBoxH);

        screenObjects[10][4] = (byte) heroes[opponentList[selectedOpponent]][1];
        showObject(10);
        screenObjects[6][4] = (byte) heroes[opponentList[selectedOpponent]][1];
        showObject(6);
        Engine.drawObjectBytes(5, encodeUtf8((new StringBuffer()).append(Engine.decodeString(95, 4)).append(heroes[opponentList[selectedOpponent]][6]).toString()));
        Engine.drawObjectBytes(9, encodeUtf8((new StringBuffer()).append(Engine.decodeString(95, 4)).append(heroes[opponentList[selectedOpponent]][6]).toString()));
        GameEngine.drawLabels(4, 57, 4, 58);
        break;
      }

      // Shop
      case 60: { // '<'
        Engine.drawObjectText(0, 67);
        Engine.drawObjectText(3, trainingPrograms[shopSelection << 2]);
        Engine.drawObjectText(9, 98);
        Engine.drawObjectText(18, 99);
        Engine.drawObjectText(27, 100);

        // Stat bonuses offered by the selected shop entry
        int firstBonus = trainingGains[trainingPrograms[(shopSelection << 2) + 2]][1];
        int secondBonus = trainingGains[trainingPrograms[(shopSelection << 2) + 1]][1];
        int thirdBonus = trainingGains[trainingPrograms[(shopSelection << 2) + 3]][1];

        // While a popup is open the previewed bonuses are shown as zero.
        if (popupState[0] != 0) {
          thirdBonus = 0;
          secondBonus = 0;
          firstBonus = 0;
        }

        Career.drawMeterSegment(heroes[1][5], firstBonus, 8, 6, 7, 10);
        Career.drawMeterSegment(heroes[1][10], secondBonus, 17, 15, 16, 19);
        Career.drawMeterSegment(heroes[1][4], thirdBonus, 26, 24, 25, 28);
        String sign = "";
        sign = firstBonus >= 0 ? "+" : "-";

        Engine.drawObjectBytes(12, encodeUtf8((new StringBuffer()).append(sign).append(firstBonus >= 0 ? firstBonus : -firstBonus).toString()));

        sign = "";
        sign = secondBonus >= 0 ? "+" : "-";
        Engine.drawObjectBytes(21, encodeUtf8((new StringBuffer()).append(sign).append(secondBonus >= 0 ? secondBonus : -secondBonus).toString()));

        sign = "";
        sign = thirdBonus >= 0 ? "+" : "-";
        Engine.drawObjectBytes(30, encodeUtf8((new StringBuffer()).append(sign).append(thirdBonus >= 0 ? thirdBonus : -thirdBonus).toString()));

        graphics.setClip(getObjectX(32), getObjectY(32), getObjectWidth(32), getObjectHeight(32));
        drawWidget(graphics, 0, getObjectX(31), getObjectY(31), getObjectWidth(31), getObjectHeight(31));

        graphics.setClip(0, 0, 176, 220);
        Engine.drawObjectBytes(33, encodeUtf8(playerName));

        if (condition <= 2) showObject(34);

        if (popupState[0] == 1) Engine.drawPopup();
        if (shopPromptOpen) {

          showObject(35);

          Engine.drawObjectText(36, 297);
        }
        if (shopPromptOpen) GameEngine.drawLabels(4, 294, 4, 293);
        else if (popupState[0] != 1) GameEngine.drawLabels(4, 57, 4, 58);
        else {
          if (popupState[0] == 0) GameEngine.drawLabels(4, 57, 4, 58);
        }

        break;
      }

      // Fight result
      case 80: { // 'P'
        GameEngine.uiSprites[0].setPalette(0);
        Engine.drawObjectText(4, 68);
        switch (resultStatCursor) {
          case 0: // '\0'
            screenObjects[6][2] = screenObjects[5][2];
            break;

          case 1: // '\001'
            screenObjects[6][2] = screenObjects[13][2];
            break;

          case 2: // '\002'
            screenObjects[6][2] = screenObjects[20][2];
            break;
        }
        showObject(6);
        Engine.drawObjectBytes(40, encodeUtf8((new StringBuffer()).append("").append(prizePool).toString()));

        // Centre the signed money change under its label
        int labelWidth = ByteCodec.textWidth(uiSprites[0], 4, moneyChange >= 0 ? 295 : 296);
        int amountWidth = drawNumber(graphics, moneyChange >= 0 ? moneyChange : -moneyChange, 0, 1, 0, 0, -1);
        ByteCodec.drawText(graphics, uiSprites, null, 4, moneyChange >= 0 ? 295 : 296, 0, getObjectX(33) + (getObjectWidth(33) >> 1) - (labelWidth + amountWidth >> 1) - 5, getObjectY(33), 0);

        drawNumber(graphics, moneyChange >= 0 ? moneyChange : -moneyChange, 0, 1, getObjectX(33) + (getObjectWidth(33) >> 1) - (labelWidth + amountWidth >> 1) + labelWidth - 5, getObjectY(33), 0);
        showObject(7);

        showObject(14);
        showObject(21);
        Engine.drawObjectText(11, 98);
        Engine.drawObjectText(18, 99);
        Engine.drawObjectText(25, 100);
        Career.drawMeterSegment(heroes[statsHeroRow][5], statGain[0], 10, 8, 9, 12);
        Career.drawMeterSegment(heroes[statsHeroRow][10], statGain[1], 17, 15, 16, 19);
        Career.drawMeterSegment(heroes[statsHeroRow][4], statGain[2], 24, 22, 23, 26);
        graphics.setClip(getObjectX(28), getObjectY(28), getObjectWidth(28), getObjectHeight(28));

        if (previewSlot < 0) {
          drawWidget(graphics, 0, getObjectX(27), getObjectY(27), getObjectWidth(27), getObjectHeight(27));
        }
        graphics.setClip(0, 0, 176, 220);
        Engine.drawObjectBytes(29, encodeUtf8(playerName));
        Engine.drawObjectText(32, 109);

        // Payout bar, clipped to the share of the maximum payout
        int currentPoints = prizePool;
        int displayMax = maxPayout;
        int barPoints = currentPoints;
        int barObject = 36;
        int bounds[] = new int[4];
        byte barSprite = screenObjects[barObject][3];
        byte barFrame = screenObjects[barObject][4];
        int barX = getObjectX(barObject);
        int barY = getObjectY(barObject);
        GameState.sprites[barSprite].getBounds(bounds, barFrame, barX, barY, 0);
        int barWidthMax = bounds[2] - bounds[0];
        int barHeight = bounds[3] - bounds[1];
        // maxPayout must not be 0. A pool of 450 out of 900 on an 80-pixel bar shows 40 pixels.
        int visibleW = (barPoints * barWidthMax) / displayMax;

        GameState.graphics.setClip(barX, barY, visibleW, barHeight);
        GameState.sprites[barSprite].draw(GameState.graphics, barFrame, barX, barY, 0);
        GameState.graphics.setClip(0, 0, 176, 220);
        // Markers 37 and 38 sit one pixel above the row of the selected stat: object 5, 13 or 20.
        switch (resultStatCursor) {
          case 0: // '\0'
            screenObjects[37][2] = (byte) (screenObjects[5][2] - 1);
            screenObjects[38][2] = (byte) (screenObjects[5][2] - 1);
            break;

          case 1: // '\001'
            screenObjects[37][2] = (byte) (screenObjects[13][2] - 1);
            screenObjects[38][2] = (byte) (screenObjects[13][2] - 1);
            break;

          case 2: // '\002'
            screenObjects[37][2] = (byte) (screenObjects[20][2] - 1);
            screenObjects[38][2] = (byte) (screenObjects[20][2] - 1);
            break;
        }
        if (statGain[resultStatCursor] > 0) drawObject(37, 0, 0);
        if (Career.isLowStat(resultStatCursor)) drawObject(38, 0, 0);
        if (condition <= 2) drawObject(39, 0, 0);
        if (resultPromptOpen) {
          drawObject(41, 0, 0);
          Engine.drawObjectText(42, 292);
        }
        if (resultPromptOpen) GameEngine.drawLabels(4, 294, 4, 293);
        else if (previewSlot < 0) GameEngine.drawLabels(4, -1, 4, 29);
        else GameEngine.drawLabels(4, 55, 4, 29);
        break;
      }

      // Player statistics
      case 100: { // 'd'
        drawHeader();
        Engine.drawObjectText(1, 69);
        Engine.drawObjectText(2, 69);
        Engine.drawObjectText(8, 98);
        Engine.drawObjectText(15, 99);
        Engine.drawObjectText(22, 100);
        Career.drawMeter(heroes[statsHeroRow][5], 0, 7, 9);
        Career.drawMeter(heroes[statsHeroRow][10], 0, 14, 16);
        Career.drawMeter(heroes[statsHeroRow][4], 0, 21, 23);

        graphics.setClip(getObjectX(25), getObjectY(25), getObjectWidth(25), getObjectHeight(25));
        drawWidget(graphics, 0, getObjectX(24), getObjectY(24), getObjectWidth(24), getObjectHeight(24));
        graphics.setClip(0, 0, 176, 220);
        statsListBottom = getObjectY(24) + getObjectHeight(24);
        Engine.drawObjectText(26, 94);
        Engine.drawObjectBytes(27, encodeUtf8((new StringBuffer()).append("").append(currentWeek + 1).toString()));
        Engine.drawObjectText(28, 51);
        Engine.drawObjectBytes(29, encodeUtf8((new StringBuffer()).append("").append(heroes[1][7]).toString()));
        Engine.drawObjectText(30, 52);
        Engine.drawObjectBytes(31, encodeUtf8((new StringBuffer()).append("").append(heroes[1][8]).toString()));
        Engine.drawObjectText(32, 53);
        Engine.drawObjectBytes(33, encodeUtf8((new StringBuffer()).append("").append(heroes[1][9]).toString()));
        if (condition <= 2) drawObject(36, 0, 0);
        GameEngine.drawLabels(4, 57, 4, -1);
        break;
      }

      // Ranking list
      case 110: {
        drawHeader();
        Engine.drawObjectText(1, 70);
        Engine.drawObjectText(87, 70);
        int listX = getObjectX(2);
        int listY = getObjectY(2);
        int listWidth = screenObjects[2][3] & 0xff;
        int listHeight = screenObjects[2][4] & 0xff;
        int rankRowHeight = getObjectY(9) - getObjectY(3);
        // visibleRows is the number of whole rows that fit in the list box.
        int visibleRows = listHeight / rankRowHeight;
        // The clamps apply only while no row step is in progress (rankScrollOffset == 0), so a scroll
        // finishes before the view is pinned to the top or bottom.
        if (rankTopRow < 1 && rankScrollOffset == 0) {
          rankTopRow = 0;
          rankAtTop = true;
        }
        if (rankTopRow + visibleRows + 1 > rankOrder.length && rankScrollOffset == 0) {
          rankTopRow = rankOrder.length - visibleRows;
          rankAtBottom = true;
        }
        if (rankScrollDir != 0) {
          // Scroll faster the longer the key is held
          rankScrollOffset += rankScrollDir * rankScrollSpeed;
          rankScrollSpeed++;
          if (rankTopRow + visibleRows + 1 > rankOrder.length && rankScrollOffset < 0 || rankTopRow < 1 && rankScrollOffset > 0) {
            rankScrollDir = 0;
            rankScrollOffset = 0;
            rankScrollSpeed = 0;
          }
          // Once the offset reaches a full row, the list moves exactly one row and stops, so each
          // tap scrolls one row.
          if ((rankScrollOffset >= 0 ? rankScrollOffset : -rankScrollOffset) >= rankRowHeight) {
            int rowOvershoot = (rankScrollOffset - rankRowHeight) >= 0 ? (rankScrollOffset - rankRowHeight) : -(rankScrollOffset - rankRowHeight);
            System.out.println((new StringBuffer()).append(rowOvershoot).append(" my=").append(rankScrollOffset).append(" yy=").append(rankRowHeight).toString());
            if (rankScrollDir > 0) {
              rankTopRow--;
            } else if (rankScrollDir < 0) {
              rankTopRow++;
            }
            rankScrollOffset = 0;
            rankScrollDir = 0;
          }
          if (rankTopRow + visibleRows + 1 > rankOrder.length && rankScrollOffset == 0) {
            rankAtBottom = true;
          } else {
            rankAtBottom = false;
          }
          if (rankTopRow < 1 && rankScrollOffset == 0) rankAtTop = true;
          else rankAtTop = false;
        }
        // Speed resets whenever neither scroll key is tapped.
        if (!Engine.isKeyHeld(1028) && !Engine.isKeyHeld(2304)) rankScrollSpeed = 0;
        graphics.setClip(listX, listY, listWidth, listHeight);
        // Rows are drawn from 3 above to 10 below the first visible entry. Row objects are 6
        // indices apart, and the clip hides the partly visible ones.
        Career.drawRankingRow(3, -3);
        Career.drawRankingRow(9, -2);
        Career.drawRankingRow(15, -1);
        Career.drawRankingRow(21, 0);
        Career.drawRankingRow(27, 1);
        Career.drawRankingRow(33, 2);
        Career.drawRankingRow(39, 3);
        Career.drawRankingRow(45, 4);
        Career.drawRankingRow(51, 5);
        Career.drawRankingRow(57, 6);
        Career.drawRankingRow(63, 7);
        Career.drawRankingRow(69, 8);
        Career.drawRankingRow(75, 9);
        Career.drawRankingRow(81, 10);
        graphics.setClip(0, 0, 176, 220);
        if (!rankAtTop) {
          drawObject(88, 0, 0);
        }
        if (!rankAtBottom) {
          drawObject(89, 0, 0);
        }
        GameEngine.drawLabels(4, 57, 4, -1);
        break;
      }

      // Shop result
      case 120: {
        Engine.drawObjectBytes(0, encodeUtf8(Engine.decodeString(trainingPrograms[shopSelection << 2], 4)));
        drawObject(1, 0, 0);

        Engine.drawObjectTextWithGap(2, 183, 2);

        Engine.drawObjectTextWithGap(8, 98, statGain[0] >= 0 ? 1 : 0);
        Engine.drawObjectTextWithGap(17, 99, statGain[1] >= 0 ? 1 : 0);
        Engine.drawObjectTextWithGap(26, 100, statGain[2] >= 0 ? 1 : 0);

        // Blink the upgraded part of each stat meter
        Career.drawMeterSegment(heroes[1][5] - statGain[0], statGain[0], 7, (blinkTimer % 6) >= 3 ? 5 : 7, (blinkTimer % 6) >= 3 ? 6 : -1, 9);
        Career.drawMeterSegment(heroes[1][10] - statGain[1], statGain[1], 16, (blinkTimer % 6) >= 3 ? 14 : 16, (blinkTimer % 6) >= 3 ? 15 : -1, 18);
        Career.drawMeterSegment(heroes[1][4] - statGain[2], statGain[2], 25, (blinkTimer % 6) >= 3 ? 23 : 25, (blinkTimer % 6) >= 3 ? 24 : -1, 27);

        String sign = "";
        sign = statGain[0] >= 0 ? "+" : "-";
        Engine.drawObjectBytes(11, encodeUtf8((new StringBuffer()).append(sign).append(statGain[0] >= 0 ? statGain[0] : -statGain[0]).toString()));
        sign = "";
        sign = statGain[1] >= 0 ? "+" : "-";
        Engine.drawObjectBytes(20, encodeUtf8((new StringBuffer()).append(sign).append(statGain[1] >= 0 ? statGain[1] : -statGain[1]).toString()));
        sign = "";
        sign = statGain[2] >= 0 ? "+" : "-";
        Engine.drawObjectBytes(29, encodeUtf8((new StringBuffer()).append(sign).append(statGain[2] >= 0 ? statGain[2] : -statGain[2]).toString()));
        graphics.setClip(getObjectX(31), getObjectY(31), getObjectWidth(31), getObjectHeight(31));

        drawWidget(graphics, 0, getObjectX(30), getObjectY(30), getObjectWidth(30), getObjectHeight(30));
        graphics.setClip(0, 0, 176, 220);
        Engine.drawObjectBytesWithGap(32, encodeUtf8(playerName), 2);
        if (condition <= 2) {
          drawObject(33, 0, 0);
        }
        GameEngine.drawLabels(4, -1, 4, 61);
        break;
      }
      case 130:
        Career.drawTournamentList();
        break;

      // Trainer selection
      case 140: {
        drawHeader();
        Engine.drawObjectText(5, 180);
        Engine.drawObjectText(28, 180);

        int stateIconX = getObjectX(6);
        int stateIconY = getObjectY(6);
        if (trainerTable[trainerCursor][2] == 0) {
          if (trainerCursor == currentTrainer) {
            sprites[0].draw(graphics, 62, stateIconX, stateIconY, 0);
          } else {
            sprites[0].draw(graphics, 60, stateIconX, stateIconY, 0);
          }
        } else {
          if (trainerCursor == currentTrainer) {
            sprites[0].draw(graphics, 63, stateIconX, stateIconY, 0);
          } else {
            sprites[0].draw(graphics, 61, stateIconX, stateIconY, 0);
          }
        }
        Engine.drawObjectText(7, trainerTable[trainerCursor][0]);
        int feeX = getObjectX(10);
        int feeY = getObjectY(10);
        feeY += 5;
        int feePalette = screenObjects[10][10];
        drawNumber(graphics, trainerTable[trainerCursor][1], 0, feePalette, feeX, feeY, 1);

        String pageText = (new StringBuffer()).append("").append(trainerCursor + 1).append("/").append(4).toString();
        int lineGap = 0;
        Engine.drawTextOffset(9, encodeUtf8(pageText), -1, 0, 0);

        int markX = getObjectX(11);
        int markY = getObjectY(11);
        int iconFrame = -1;

        if (currentTrainer == trainerCursor) {
          lineGap = 1;
          iconFrame = 38;
        }

        if (trainerTable[trainerCursor][2] == 1) {
          iconFrame = 37;
        }
        if (iconFrame >= 0) {
          sprites[2].draw(graphics, iconFrame, markX, markY, 0);
        }

        Engine.drawObjectTextWithGap(12, 254, lineGap);
        Engine.drawObjectTextWithGap(17, 257, lineGap);

        // Bonus rows: a percentage when positive, otherwise a placeholder text
        if (trainerTable[trainerCursor][7] > 0) {
          String bonusText = (new StringBuffer()).append("+").append(trainerTable[trainerCursor][7]).append("%%").toString();
          Engine.drawClipped(18, encodeUtf8(bonusText), -1, 0, 0, lineGap);
        } else {
          Engine.drawObjectTextWithGap(18, 260, lineGap);
        }
        Engine.drawObjectTextWithGap(19, 258, lineGap);
        if (trainerTable[trainerCursor][6] > 0) {
          String bonusText = (new StringBuffer()).append("+").append(trainerTable[trainerCursor][6]).append("%%").toString();
          Engine.drawClipped(20, encodeUtf8(bonusText), -1, 0, 0, lineGap);
        } else {
          Engine.drawObjectTextWithGap(20, 260, lineGap);
        }
        Engine.drawObjectTextWithGap(21, 259, lineGap);

        if (trainerTable[trainerCursor][5] > 0) {
          String bonusText = (new StringBuffer()).append("+").append(trainerTable[trainerCursor][5]).append("%%").toString();
          Engine.drawClipped(22, encodeUtf8(bonusText), -1, 0, 0, lineGap);
        } else {
          Engine.drawObjectTextWithGap(22, 260, lineGap);
        }
        Engine.drawObjectTextWithGap(13, 255, lineGap);
        if (trainerTable[trainerCursor][8] > 0) {
          String bonusText = (new StringBuffer()).append("+").append(trainerTable[trainerCursor][8]).append("%%").toString();
          Engine.drawClipped(14, encodeUtf8(bonusText), -1, 0, 0, lineGap);
        } else {
          Engine.drawObjectTextWithGap(14, 260, lineGap);
        }
        Engine.drawObjectTextWithGap(15, 256, lineGap);
        Engine.drawObjectTextWithGap(16, trainerTable[trainerCursor][9], lineGap);
        int objX = getObjectX(23);
        int objY = getObjectY(23);
        iconFrame = 64;
        if (trainerCursor == currentTrainer) {
          iconFrame = 80;
        }
        sprites[0].draw(graphics, iconFrame, objX, objY, 0);

        objX = getObjectX(24);
        objY = getObjectY(24);
        sprites[trainerTable[trainerCursor][10]].draw(graphics, 0, objX, objY, 0);

        objX = getObjectX(25);
        objY = getObjectY(25);
        int boxW = screenObjects[25][3] & 0xff;
        byte boxH = screenObjects[25][4];
        byte hAlign = screenObjects[25][6];
        byte vAlign = screenObjects[25][5];
        Engine.drawTextBox(0, 0, trainerTable[trainerCursor][4], objX, objY, boxW, boxH, 0, hAlign, vAlign);
        if (trainerCursor > 0) {
          drawObject(26, 0, 0);
        }
        if (trainerCursor < 3) {
          drawObject(27, 0, 0);
        }
        // While confirming, paint draws the prompt and returns early, skipping the normal labels.
        if (trainerNotice < 0) {
          if (trainerConfirmPending) {
            int confirmTextId = trainerTable[trainerCursor][15];

            sprites[0].draw(graphics, 82, 0, 0, 0);

            showObject(31);

            Engine.drawObjectText(32, confirmTextId);

            GameEngine.drawLabels(4, 57, 4, -1);
            GameEngine.drawLabels(4, -1, 4, 61);
            return;
          }
          GameEngine.drawLabels(4, 57, 4, -1);
          if (trainerCursor != currentTrainer
              && trainerTable[trainerCursor][2] == 0) {
            GameEngine.drawLabels(4, -1, 4, 263);
          }
          break;
        }
        GameEngine.drawLabels(4, 55, 4, 29);
        break;
      }
      default:
        break;
    }
  }

  /** Returns the current screen-space X coordinate of an object. */
  static int getObjectX(int id) {
    return screenObjects[id][1] & 0xff;
  }

  /** Returns the current screen-space Y coordinate of an object. */
  static int getObjectY(int id) {
    return screenObjects[id][2] & 0xff;
  }

  /** Updates the current screen-space X coordinate of an object. */
  static void setObjectX(int id, short x) {
    screenObjects[id][1] = (byte) x;
  }

  /** Returns the configured width of an object. */
  static int getObjectWidth(int id) {
    return screenObjects[id][3] & 0xff;
  }

  /** Returns the configured height of an object. */
  static int getObjectHeight(int id) {
    return screenObjects[id][4] & 0xff;
  }

  /** Draws an object at its own position. */
  static void showObject(int i) {
    drawObject(i, 0, 0);
  }

  /** Draws one screen object, advancing its animation when it has one. */
  static void drawObject(int i, int framebase, int offsetY) {
    byte spriteId = screenObjects[i][3];
    int frame = screenObjects[i][4];
    byte anim = screenObjects[i][5];
    int x = getObjectX(i);
    int y = getObjectY(i) + offsetY;
    // An anim of 0 or less draws the stored frame as is. A positive anim names an animation whose
    // next frame is written back into the layout, so the animation carries on across visits.
    if (anim <= 0) {
      sprites[spriteId].draw(graphics, frame, x, y, 0);
      return;
    }
    if (anim > 0) {
      if (frame < 0) frame = 0;
      int framecount = sprites[spriteId].stepCount(anim);
      sprites[spriteId].drawAnim(graphics, anim, frame, x, y, 0);
      screenObjects[i][4] = (byte) ((++frame) % framecount);
      return;
    }
  }

  /** Returns the level for a score, or 10 when no threshold is above it. */
  static int levelOf(int score) {
    for (int i = 0; i < SCORE_LEVEL_THRESHOLDS.length; i++) {
      // SCORE_LEVEL_THRESHOLDS sets only the loop length of 12. A score below the first sum
      // returns -1.
      if (score < Engine.sumFirstCounts(i)) return (i - 1);
    }
    return 10;
  }

  /** Draws the career header: background, money, rank and the counter icon. */
  static void drawHeader() {
    // Positions are looked up once, using -100 as the not-yet-loaded marker.
    if (headerLabel1X == -100) {
      headerLabel1X = Engine.animAnchorPartX(0, 12, 0, 0);
      headerLabel1Y = Engine.animAnchorPartY(0, 12, 0, 0);
      moneyX = Engine.animAnchorPartX(0, 12, 0, 1);
      moneyY = Engine.animAnchorPartY(0, 12, 0, 1);
      headerLabel2X = Engine.animAnchorPartX(0, 12, 0, 2);
      headerLabel2Y = Engine.animAnchorPartY(0, 12, 0, 2);
      rankX = Engine.animAnchorPartX(0, 12, 0, 3);
      rankY = Engine.animAnchorPartY(0, 12, 0, 3);
      headerLabel3X = Engine.animAnchorPartX(0, 12, 0, 4);
      headerLabel3Y = Engine.animAnchorPartY(0, 12, 0, 4);
      counterIconX = Engine.animAnchorPartX(0, 12, 0, 5);
      counterIconY = Engine.animAnchorPartY(0, 12, 0, 5);
      headerLabel1Y += 1;
      moneyY += 1;
      headerLabel2Y += 1;
      rankY += 1;
      headerLabel3Y += 1;
      counterIconY += 1;
    }
    sprites[0].draw(graphics, 72, 0, 0, 0);
    uiSprites[0].setPalette(1);

    drawHeaderLabel(0, 1, 157, headerLabel1X, headerLabel1Y, 1);
    drawHeaderLabel(0, 1, 145, headerLabel2X, headerLabel2Y, 1);
    drawHeaderLabel(0, 1, 156, headerLabel3X, headerLabel3Y, 1);

    // Ease the shown money toward the real amount, blinking while it changes
    moneyBlinkCounter++;
    int moneyPalette = 0;
    // Shown money moves one unit toward the real amount, then a quarter of the rest: from 0 toward
    // 1000 it reads 1, then 250. Palette 1 is used while rising, 2 while falling, 0 when steady.
    if (shownMoney < heroes[1][13]) {
      moneyPalette = 1;
      shownMoney++;
    } else if (shownMoney > heroes[1][13]) {
      moneyPalette = 2;
      shownMoney--;
    } else {
      moneyBlinkCounter = 0;
    }
    shownMoney += (heroes[1][13] - shownMoney) / 4;

    // While the value changes it is hidden on 2 of every 4 frames. moneyBlinkCounter resets to 0
    // once the value is steady, so the value is shown constantly.
    if (moneyBlinkCounter % 4 < 2) drawNumber(graphics, shownMoney, 0, moneyPalette, moneyX, moneyY, 1);
    uiSprites[0].setPalette(0);
    uiSprites[0].drawString(graphics, (new StringBuffer()).append("").append(heroes[1][6]).toString(), rankX, rankY, 1);
    // The counter icon uses animation 3 + condition, which is 3–9 for counts 0–6.
    int counterAnim = 3 + condition;
    sprites[2].drawAnim(graphics, counterAnim, GameEngine.frameCounter % sprites[2].stepCount(counterAnim), counterIconX, counterIconY, 0);

  }

  /** Creates and starts a sprite-backed widget in one of the two slots. */
  public static void createWidget(int which, int variant) {
    // Slot 1 uses sprite 2 in mode 0. which == 1 uses slot 2, sprite 3 and mode 1.
    int spriteIndex = 2;
    int slot = 1;
    int mode = 0;
    if (which == 1) {
      spriteIndex = 3;
      slot = 2;
      mode = 1;
    }
    GameEngine.effects[slot] = new Effect(GameEngine.sprites[spriteIndex], 0, 0, null);
    GameEngine.effects[slot].setAnim(0);
    GameEngine.effects[slot].side = mode;
  }

  /**
   * which == 1 updates slot 2 and anything else updates slot 1. The slot must already hold an
   * effect from createWidget.
   */
  public static void updateWidget(int which, long time) {
    int slot = 1;
    if (which == 1) slot = 2;
    GameEngine.effects[slot].update(time);
  }

  /** Draws a widget centred horizontally on the bottom edge of the given box. */
  static void drawWidget(Graphics g, int which, int x, int y, int boxW, int boxH) {
    // A box at x 10, width 60, y 20, height 40 anchors the widget at (40, 60).
    int centerX = x + boxW / 2;
    int bottomY = y + boxH;
    int slot = 1;
    if (which == 1) {
      slot = 2;
    }
    // The mode is forced to 0 for drawing, whatever createWidget chose.
    GameEngine.effects[slot].side = 0;
    GameEngine.effects[slot].setPosition(centerX, bottomY);
    GameEngine.effects[slot].draw(g);
    GameEngine.effects[slot].side = 0;

  }

  /** Caches the shared sprites when loading, otherwise saves the career. */
  static void cacheSpritesOrSave(boolean cacheSprites) {
    // true caches the sprites and graphics. false saves the career instead. Engine.storeHeroRatings runs
    // in both cases.
    if (cacheSprites) {
      sprites[0] = GameEngine.sprites[120];
      sprites[1] = GameEngine.sprites[96];
      sprites[2] = GameEngine.sprites[122];
      sprites[3] = GameEngine.sprites[123];
      sprites[4] = GameEngine.sprites[124];
      sprites[5] = GameEngine.sprites[125];
      sprites[6] = GameEngine.sprites[126];
      sprites[7] = GameEngine.sprites[127];
      uiSprites[0] = GameEngine.uiSprites[0];
      uiSprites[1] = GameEngine.uiSprites[0];
      graphics = GameEngine.screenGraphics;
    } else {
      saveGame();
    }
    Engine.storeHeroRatings(cacheSprites);
  }

  /** Copies one entry of resource table 4. */
  static byte[] readResource(int id) {
    int offset = ByteCodec.chunkOffset(4, id);
    int length = ByteCodec.chunkLength(4, id, offset);
    byte[] result = new byte[length];
    for (int i = 0; i < length; i++) {
      result[i] = ByteCodec.chunks[4][offset + i];
    }
    return result;
  }

  /** Draws one text string using the header text sprite set. */
  private static void drawHeaderLabel(int cur, int id, int textId, int x, int y, int baseline) {
    GameEngine.uiSprites[0].setPalette(1);
    ByteCodec.drawText(graphics, GameEngine.uiSprites, null, 4, textId, 0, x, y, 1);
  }

  /**
   * Draws a number with digit grouping, or only measures it when align is -1,
   * and returns its width.
   */
  static int drawNumber(Graphics g, int num, int unused, int palette, int x, int y, int align) {
    int number = num;
    int numFormatId = 285;
    boolean negative = false;
    if (number < 0) {
      negative = true;
      number = -number;
    }
    // 12345 is split into 12 and 345 and drawn with digits 12, 3, 4, 5. Below 1000 only one digit
    // thousands is set. Negative numbers use formats 288–290.
    int lowPart = number % 1000;
    int thousands = number / 1000;
    if (number < 1000) {
      ByteCodec.setCounter(0, lowPart);
      if (negative) {
        numFormatId = 288;
      } else {
        numFormatId = 285;
      }
    } else if (number < 10000) {
      ByteCodec.setCounter(0, thousands);
      ByteCodec.setCounter(1, lowPart / 100);
      ByteCodec.setCounter(2, (lowPart % 100) / 10);
      ByteCodec.setCounter(3, lowPart % 10);
      if (negative) {
        numFormatId = 289;
      } else {
        numFormatId = 286;
      }
    } else if (number >= 10000) {
      ByteCodec.setCounter(0, thousands);
      ByteCodec.setCounter(1, lowPart / 100);
      ByteCodec.setCounter(2, (lowPart % 100) / 10);
      ByteCodec.setCounter(3, lowPart % 10);
      if (negative) {
        numFormatId = 290;
      } else {
        numFormatId = 287;
      }
    }
    if (align != -1) {
      uiSprites[0].setPalette(palette);
      ByteCodec.drawText(g, GameEngine.uiSprites, null, 4, numFormatId, 0, x, y, align);
      uiSprites[0].setPalette(0);
    }
    // The width is measured after the palette has been reset to 0, and it is returned even when
    // nothing was drawn.
    return ByteCodec.measureText(uiSprites, null, 4, numFormatId, 0, 176, 220, 0);
  }

  /** Maps a rating onto the level table, starting at 800 in steps of 220. */
  public static int levelForRating(int rating) {
    // Every full 220 above 800 is one step: 1240 gives (440) / 220 = 2. Division truncates toward
    // zero, so 581–800 also give 0.
    return Engine.sumFirstCounts((rating - 800) / 220);
  }

  public static void playConfirmSound() {
    ByteCodec.playSound(6);
  }

  /** Encodes a string as UTF-8, or returns null if that fails. */
  public static byte[] encodeUtf8(String s) {
    byte[] bytes = null;
    try {
      // A null string also ends in the catch block and returns null.
      bytes = s.getBytes("UTF-8");
    } catch (Exception exception) {
    }
    return bytes;
  }

  // Returns field 6 of the first open tournament whose last opponent matches.
  static int tournamentIconOf(int opponentId) {
    for (int j = 0; j < 25; j++) {
      // The slot array is read only when the earlier conditions hold, so it must be non-empty for
      // open type-2 rows. Row 25 is never checked.
      if (eventTable[j][32] == 0 && eventTable[j][0] == 2 && opponentId ==
      eventOpponents[j][eventOpponents[j].length - 1]) {
        return eventTable[j][6];
      }
    }
    return -1;
  } // end tournamentIconOf

  // Sets careerComplete unless a tournament (type 2) is still unfinished
  // (field 31 == 0).
  static void refreshCompletion() {
    careerComplete = true;
    for (int i = 0; i < 25; i++) {
      if (eventTable[i][0] == 2 && eventTable[i][31] == 0) {
        careerComplete = false;
      }
    }
  } // end refreshCompletion

  // Called at the end of a fight: computes the payout, rank changes, tournament
  // completion and rival messages, then advances and saves the career.
  public static void finishFight(int scores[][], boolean knockout)
  {
    // The player wins only with a strictly higher score, so a tie counts as a loss.
    playerWon = scores[0][4] > scores[1][4];
    fightScores = scores;
    byKnockout = knockout;
    int moneyAmount;
    int weekType;
    int prevRank = heroes[1][6];
    // A ranked fight (week type 3) was against the boxer DialogBox picked; other fights follow rankCounter.
    int opponent = opponentList[Engine.getBoardValue(shownWeek, 1) == 3 ? DialogBox.opponentIndex : rankCounter];
    // A knockout win pays a flat 1000. Otherwise a win pays 900 × score / 40, so a score
    // of 20 pays 450. A loss pays 600.
    if (playerWon)
        prizePool = byKnockout ? 1000 : 900 * fightScores[0][4] / 40;
    else  prizePool = 600;
    // The difficulty multiplier is a percentage: 450 × 110 / 100 = 495 on difficulty 0.
    prizePool = prizePool * payoutPercent[difficultyIndex] / 100;
    // maxPayout keeps the full pool. The fight result screen draws its payout bar as prizePool /
    // maxPayout of the full width.
    maxPayout = prizePool;
    weekType = Engine.getBoardValue(shownWeek, 1);
    // heroes[1][15] is set back to the fought week's own record, where it has one.
    if (Engine.getBoardValue(shownWeek, 0) >= 0) heroes[1][15] = Engine.getBoardValue(shownWeek, 0);
    if (playerWon) {
      switch (weekType) {
        case 3:
          {
            // The money is half the sum of 100000 / rank for both fighters. Ranks 20 and 10 give
            // (5000 + 10000) >> 1 = 7500. A rank of zero would divide by zero.
            moneyAmount = 100000 / heroes[1][6];
            moneyAmount += 100000 / heroes[opponent][6];
            moneyAmount >>= 1;
            // When the player's rank number is larger than the opponent's, the amount is halved:
            // 7500 becomes 3750.
            if (heroes[1][6] > heroes[opponent][6]) {
              moneyChange = moneyAmount >> 1;
              heroes[1][13] += moneyChange;
            } else {
              moneyChange = moneyAmount;
              heroes[1][13] += moneyChange;
            }
          }
          break;
        case 2:
          // Column 33 counts down the fights left in a type-2 tournament. A win pays only on the fight
          // where it has reached 0.
          if (eventTable[heroes[1][15]][33] == 0) {
            moneyChange = eventTable[heroes[1][15]][8];
            heroes[1][13] += moneyChange;
          }
          break;
        case 4:
        case 5:
          moneyChange = eventTable[heroes[1][15]][8];
          heroes[1][13] += moneyChange;
          break;

        default:
          break;
      }
      // Money is capped at 999999 after a win.
      if (heroes[1][13] > 999999) heroes[1][13] = 999999;
    } else {

      // A type-3 loss against a lower-ranked opponent, or any type-4 loss, costs nothing. Every
      // other loss removes the same averaged amount that a win would pay.
      if ((weekType == 3 && heroes[1][6] < heroes[opponent][6]) || weekType == 4) {
        moneyChange = 0;
      } else
      {
        moneyAmount = 100000 / heroes[1][6];
        moneyAmount += 100000 / heroes[opponent][6];
        moneyAmount >>= 1;
        moneyChange = -moneyAmount;
        heroes[1][13] += moneyChange;
      }
    }

    // Rank change; opponents ranked above 50 also skip the first-place notice
    rankCheck: {
      switch (weekType = Engine.getBoardValue(shownWeek, 1)) {
        case 2:
        case 3:
          // Rank numbers are only ever swapped between the two fighters, so no two heroes end up
          // sharing a rank.
          if (heroes[opponent][6] <= 50) {
            if (playerWon) {
              if (heroes[1][6] > heroes[opponent][6]) {
                rankUp = true;
                rankDown = false;
                int swap = heroes[1][6];
                heroes[1][6] = heroes[opponent][6];
                heroes[opponent][6] = swap;
              } else {
                rankUp = rankDown = false;
              }
            } else {
              if (heroes[1][6] < heroes[opponent][6]) {
                rankUp = false;
                rankDown = true;
                int swap = heroes[opponent][6];
                heroes[opponent][6] = heroes[1][6];
                heroes[1][6] = swap;
              } else {
                rankUp = rankDown = false;
              }
            }
          } else {
            break rankCheck;
          }
          break;
        case 4:
            // A type-4 event with a positive column 26 unlocks the status entry named by its column
            // 7.
            if (eventTable[heroes[1][15]][26] > 0)
                unlockStatus[eventTable[heroes[1][15]][7]] = 1;
          break;
        default:
          break;
      }
      // The first-place notice is shown once, guarded by Game.unlockedFlags[1].
      if (heroes[1][6] == 1 && !GameEngine.unlockedFlags[1]) {
        Engine.setPopup(false, -1, -1, 291);
        GameEngine.unlockedFlags[1] = true;
      }
    }
    // A knockout loss costs two from the counter. Everything else costs one, never going
    // below 0.
    if (byKnockout && !playerWon) condition -= 2;
    else condition--;
    if (condition < 0) condition = 0;
    Career.applyFatigue();
    // Every type-2 fight lowers column 33, win or lose. A win on the last fight marks the tournament
    // finished in columns 31 and 32 and resets rankCounter.
    if (Engine.getBoardValue(shownWeek, 1) == 2) {
      if (playerWon) {
        if (eventTable[heroes[1][15]][33] == 0
          && eventTable[heroes[1][15]][31] != 1) {
          eventTable[heroes[1][15]][31] = 1;
          eventTable[heroes[1][15]][32] = 1;
          rankCounter = 0;
          Engine.queueMessageWithIcon(
          eventTable[heroes[1][15]][4], 155, 1,
          eventTable[heroes[1][15]][6] + 20,
          eventTable[heroes[1][15]][2]);
        }
      }
      else {
        Engine.queueMessageSimple(241, 242, 1);
        Career.forfeitTournament();
      }
      eventTable[heroes[1][15]][33]--;
    }
    else if (Engine.getBoardValue(shownWeek, 1) == 4 && playerWon)
    {
        ++winCount;
        Engine.setMenuFlag(eventTable[heroes[1][15]][27]);
        // Once the career is complete, a type-4 win also closes every open tournament whose last
        // opponent matches the extra row, queuing the same message a normal completion would.
        if (careerComplete)
        {
            // Finish every open tournament that ends with the extra row's opponent
            int extraOpponent = eventOpponents[25][0];
            for (int i = 0; i < 25; i++)
            {
                if (eventTable[i][32] == 0 &&
                        eventTable[i][0] == 2
                        &&
                        extraOpponent == eventOpponents[i][eventOpponents[i].length - 1])
                {
                    eventTable[i][29] = 1;
                    eventTable[i][31] = 1;
                    eventTable[i][32] = 1;
                    Engine.queueMessageWithIcon(
                            eventTable[i][4], 155, 1,
                            eventTable[i][6] + 20,
                            eventTable[i][2]);
                }
            }
        }
    }

    int messageId = -1;
    // A lower rank number counts as improvement (message 153). A higher one counts as a drop
    // (154). No change sends a plain message.
    if (prevRank > heroes[1][6]) messageId = 153;
    else if (prevRank < heroes[1][6])
            messageId = 154;
    if (playerWon)
        {
      heroes[1][7]++;
      heroes[opponent][8]++;
      if (byKnockout) heroes[1][9]++;
      // Win lines come from five consecutive ids starting at the rival's column 12. Loss lines
      // come from two ids starting at column 13.
      if (messageId >= 0) Engine.queueMessageWithOpponent(
              trainerTable[currentTrainer][12] + ByteCodec.randomInt() % 5, messageId, 1,
              opponent);
      else Engine.queueMessageSimple(trainerTable[currentTrainer][12] + ByteCodec.randomInt() % 5, -1, 1);
          // rankCounter advances only on type-2 wins, so the next opponent is the next entry of
          // opponentList.
          if (Engine.getBoardValue(shownWeek, 1) == 2) ++rankCounter; }
    else
    {
      heroes[opponent][7]++;
      heroes[1][8]++;
      if (byKnockout) heroes[opponent][9]++;
        if (messageId >= 0) Engine.queueMessageWithOpponent(
                trainerTable[currentTrainer][13] + ByteCodec.randomInt() % 2, messageId, 1,
                opponent);
        else Engine.queueMessageSimple(trainerTable[currentTrainer][13] + ByteCodec.randomInt() % 2, -1, 1);
    }
    // A finished tournament starts its opponent count over.
    if (weekType == 2 && eventTable[heroes[1][15]][31] == 1) rankCounter = 0;
    Career.unlockEvent();
    if (heroes[1][13] >= 50000) {
      Engine.setMenuFlag(4);
    }
    // advanceWeek runs before the save so the stored state already holds the next week and the
    // deducted fee.
    advanceWeek();
    cacheSpritesOrSave(false);
    GameDataLoader.saveAll();
  }        // end finishFight


  /** Moves the career to the next week and charges the current rival's fee. */
  static void advanceWeek() {
    // After a type-0 week restAllowed drops to 0, and after a type-1 week trainingAllowed
    // drops to 0. Any other type sets both back to 1. The career screen hides its confirm label
    // for those week types while the flag is 0.
    if (Engine.getBoardValue(currentWeek, 1) == 0) {
      restAllowed = 0;
      condition = 6;
      Career.unlockEvent();
    } else if (Engine.getBoardValue(currentWeek, 1) == 1) {
      trainingAllowed = 0;
      Career.unlockEvent();
    } else if (Engine.getBoardValue(currentWeek, 1) == 6) {
      // A type-6 week refills the counter to 3 when it was empty, and otherwise to 6.
      if (condition == 0) condition = 3;
      else condition = 6;
    } else {
      if (Engine.getBoardValue(currentWeek, 1) == 2) {
        // Column 30 marks a tournament as started. It is set once and never cleared here.
        if (eventTable[heroes[1][15]][30] == 0) {
          eventTable[heroes[1][15]][30] = 1;
        }
      }
      trainingAllowed = 1;
      restAllowed = 1;
    }

    currentWeek++;

    // Shift the overview rows up by one and clear the last row
    for (int i = 0; i < weekBoard.length - 1; i++) {
      for (int j = 0; j < weekBoard[i].length; j++) {
        weekBoard[i][j] = weekBoard[i + 1][j];
      }
    }
    for (int j = 0; j < weekBoard[0].length; j++) {
      weekBoard[weekBoard.length - 1][j] = 0;
    }
    // The cleared last row gets -1 in column 0, the same empty marker that loadLevelData and
    // resetCareer use.
    weekBoard[weekBoard.length - 1][0] = -1;
    // The current rival's fee is charged on every week. If the player cannot pay, money is set to
    // 0, a notice is queued and outOfMoney is raised instead.
    if (trainerTable[currentTrainer][1] <= heroes[1][13]) {
      heroes[1][13] -= trainerTable[currentTrainer][1];
    } else {
      heroes[1][13] = 0;
      Engine.queueMessageSimple(trainerTable[currentTrainer][14], 182, 1);
      outOfMoney = true;
    }
    cacheSpritesOrSave(false);
    boardSlidePending = true;
  }

}
