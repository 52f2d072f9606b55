import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared static helpers: resource names, text tables and bitmap-font text drawing, numbers,
 * sound and vibration, and the big-endian byte helpers of the save records.
 * Text chunk: u16 LE entry count, the entries' u16 LE start offsets, then UTF-8 text; in table text
 * %0..%9 shows counter 0..9 (setCounter) and %% a '%'. Glyphs come from the font Sprite
 * (drawChar/charWidth). Sound chunks are MIDI files.
 */
final class ByteCodec {
    /** Resource file per group, read as "/" + name from the jar root. */
    static String[] nameTable = {
        "t0", "t1", "t2", "g3", "f4", "g5", "g6", "g7", "b8", "u9",
        "u10", "u11", "u12", "g13", "g14", "u15", "g16", "s17", "s18"
    };
    /** Text tables: text bytes and entry start offsets per slot. */
    static byte[][] chunks = new byte[16][];
    static short[][] textOffsets = new short[16][];
    /** Palette of the font for the byte-string calls (drawTextBytes, drawBytesBlock). */
    static byte colorIndex;
    /** Sound slots: a Player, or the chunk bytes when no player could be made. */
    static Object[] sounds;
    private static byte[][] soundData;
    /** Sound on. */
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean settingEnabled;
    /** Time of the last frame pass. */
    static long lastTimestamp;

    private static final Random random = new Random();
    private static final int[] counters = new int[10];
    // Expanded text of a table entry, and the (start, end) pairs of its laid-out lines.
    private static byte[] text = new byte[256];
    private static int[] lines = new int[64];
    private static int lineCount;
    // Bounds of the last text drawn (flashText).
    private static Graphics lastGraphics;
    private static int lastX, lastY, lastW, lastH;
    private static Player playing;
    private static int pendingSound = -1;
    private static int pendingLoops;

    static int chunkOffset(int table, int entry) {
        // The mask reads offsets up to 65535 even though they are stored as shorts.
        return textOffsets[table][entry] & 0xFFFF;
    }

    static int chunkLength(int table, int entry, int offset) {
        short[] offs = textOffsets[table];
        // Offsets count from the start of the text bytes, since storeChunk drops the header. The
        // last entry runs to the end of the text.
        int end = entry + 1 < offs.length ? offs[entry + 1] & 0xFFFF : chunks[table].length;
        return end - offset;
    }

    static void storeChunk(int slot, byte[] data) {
        // The count and the offsets are little-endian. 03 00 means three entries, and the text
        // starts at byte 2 + 2 * 3 = 8.
        int n = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        short[] offs = new short[n];
        for (int i = 0; i < n; i++) {
            offs[i] = (short) ((data[2 + 2 * i] & 0xFF) | (data[3 + 2 * i] & 0xFF) << 8);
        }
        int base = 2 + 2 * n;
        byte[] bytes = new byte[data.length - base];
        System.arraycopy(data, base, bytes, 0, bytes.length);
        chunks[slot] = bytes;
        textOffsets[slot] = offs;
    }

    static void releaseChunk(int slot) {
        chunks[slot] = null;
        textOffsets[slot] = null;
    }

    /** Value shown for the placeholder %slot in table text. */
    static void setCounter(int slot, int value) {
        counters[slot] = value;
    }

    /** Copies entry id of a table into text[], replacing %0..%9 with the counters and %% with %. */
    private static int expand(int table, int id) {
        byte[] src = chunks[table];
        int off = chunkOffset(table, id);
        int end = off + chunkLength(table, id, off);
        int n = 0;
        for (int i = off; i < end; i++) {
            byte b = src[i];
            // The buffer grows while fewer than 12 bytes are free, because one step can write up
            // to 11 bytes: a counter of -2147483648 expands to 11 characters.
            if (text.length < n + 12) {
                byte[] t = new byte[text.length * 2];
                System.arraycopy(text, 0, t, 0, n);
                text = t;
            }
            if (b == '%' && i + 1 < end) {
                // For "%%" the second '%' is skipped and one '%' is written below. A '%' followed
                // by any other byte, or as the last byte, is copied as it is.
                int d = src[i + 1];
                if (d == '%') {
                    i++;
                } else if (d >= '0' && d <= '9') {
                    i++;
                    String s = Integer.toString(counters[d - '0']);
                    for (int k = 0; k < s.length(); k++) {
                        text[n++] = (byte) s.charAt(k);
                    }
                    continue;
                }
            }
            text[n++] = b;
        }
        return n;
    }

    static void drawText(Graphics g, Sprite[] fonts, Object unused, int table, int id, int fontIdx, int x, int y, int anchor) {
        int n = expand(table, id);
        draw(g, fonts[fontIdx], 0, text, 0, n, x, y, 0, 0, 0, anchor, false);
    }

    static void drawTextBox(Graphics g, Sprite[] fonts, int lineGap, Object unused, int table, int id, int fontIdx, int x, int y, int w, int h, int firstLine, int anchor) {
        int n = expand(table, id);
        draw(g, fonts[fontIdx], lineGap, text, 0, n, x, y, w, h, firstLine, anchor, true);
    }

    static void drawBytesBlock(Graphics g, Sprite[] fonts, int lineGap, Object unused, byte[] s, int off, int len, int x, int y, int w, int h, int firstLine, int anchor) {
        // Only the byte-string calls set a palette, and only on font 0. The table-text calls draw
        // with whatever palette each font already has.
        fonts[0].setPalette(colorIndex);
        draw(g, fonts[0], lineGap, s, off, off + len, x, y, w, h, firstLine, anchor, true);
    }

    /** Returns true when the text was shown down to its last line. */
    static boolean drawTextPage(Graphics g, Sprite[] fonts, Object unused, int table, int id, int fontIdx, int x, int y, int w, int h, int line, int anchor) {
        int n = expand(table, id);
        return draw(g, fonts[fontIdx], 0, text, 0, n, x, y, w, h, line, anchor, true);
    }

    static void drawTextBytes(Graphics g, Sprite[] fonts, Object unused, byte[] s, int off, int len, int x, int y, int anchor) {
        fonts[0].setPalette(colorIndex);
        draw(g, fonts[0], 0, s, off, off + len, x, y, 0, 0, 0, anchor, false);
    }

    static int textWidth(Sprite font, int table, int id) {
        int n = expand(table, id);
        layout(font, text, 0, n, 0);
        // A width of 0 splits only at '\n', so this is the widest hard line.
        return widest(font, text, 0, lineCount);
    }

    /** Width of the widest line of the entry wrapped to w, from firstLine, as far as fits in maxH. */
    static int measureText(Sprite[] fonts, Object u, int table, int id, int fontIdx, int w, int maxH, int firstLine) {
        Sprite f = fonts[fontIdx];
        int n = expand(table, id);
        layout(f, text, 0, n, w);
        // A negative firstLine counts as 0.
        int first = firstLine < 0 ? 0 : firstLine;
        return widest(f, text, first, fitting(f, 0, first, maxH));
    }

    /** Height of the lines of the entry wrapped to w, from firstLine, as far as fits in maxH. */
    static int wrappedTextHeight(Sprite[] fonts, Object u, int table, int id, int fontIdx, int w, int maxH, int firstLine) {
        Sprite f = fonts[fontIdx];
        int n = expand(table, id);
        layout(f, text, 0, n, w);
        int first = firstLine < 0 ? 0 : firstLine;
        return (fitting(f, 0, first, maxH) - first) * lineHeight(f);
    }

    /** {x, y, width, height} of a frame drawn at 0,0. */
    static int[] frameRect(Sprite s, int frame) {
        int[] r = new int[4];
        s.getBounds(r, frame, 0, 0, 0);
        // getBounds fills left, top, right and bottom, and these lines turn them into width and
        // height. Bounds 3, 5, 23, 15 give 3, 5, 20, 10.
        r[2] -= r[0];
        r[3] -= r[1];
        return r;
    }

    /** Fills a rectangle with a vertical gradient from argbTop to argbBottom (alpha blended). */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int argbTop, int argbBottom) {
        int[] row = new int[w];
        for (int j = 0; j < h; j++) {
            int c = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = argbTop >>> shift & 0xFF;
                int b = argbBottom >>> shift & 0xFF;
                // Each of the four bytes is blended on its own. With top 0xFF000000, bottom
                // 0xFF0000FF and h 4, row 2 gets blue 255 * 2 / 4 = 127. Row h - 1 stops one step
                // short of argbBottom, and an h of 0 draws nothing.
                c |= (a + (b - a) * j / h) << shift;
            }
            for (int i = 0; i < w; i++) {
                row[i] = c;
            }
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /** Flashes the text just drawn: covers its bounds in white. */
    static void flashText(Sprite font, int table, int id) {
        if (lastGraphics != null) {
            lastGraphics.setColor(0xFFFFFF);
            lastGraphics.fillRect(lastX, lastY, lastW, lastH);
        }
    }

    /** Position of part `part` of frame `frame` of GameEngine.sprites[spriteSlot]. */
    static int anchorX(int spriteSlot, int frame, int part) {
        return GameEngine.sprites[spriteSlot].offsetX(frame, part);
    }

    static int anchorY(int spriteSlot, int frame, int part) {
        return GameEngine.sprites[spriteSlot].offsetY(frame, part);
    }

    /** Layout x/y (176x220) to screen pixels; the screen is the layout size. */
    static int offsetX(int x) {
        return x;
    }

    static int offsetY(int y) {
        return y;
    }

    private static int lineHeight(Sprite f) {
        return f.metrics[0] & 0xFF;
    }

    /** Decodes the UTF-8 character at b[i]; returns code << 3 | byte count. */
    private static int decode(byte[] b, int i) {
        // Lead bytes 0x80 to 0xDF are all read as two-byte sequences, and 0xF0 and above give
        // U+FFFD and skip four bytes. A lead byte needs its following bytes inside b. C3 A9
        // returns 0xE9 << 3 | 2, and the byte count fits in the low three bits.
        int c = b[i] & 0xFF;
        if (c < 0x80) {
            return c << 3 | 1;
        }
        if (c < 0xE0) {
            return ((c & 0x1F) << 6 | (b[i + 1] & 0x3F)) << 3 | 2;
        }
        if (c < 0xF0) {
            return ((c & 0x0F) << 12 | (b[i + 1] & 0x3F) << 6 | (b[i + 2] & 0x3F)) << 3 | 3;
        }
        return 0xFFFD << 3 | 4;
    }

    private static int lineWidth(Sprite f, byte[] b, int i, int end) {
        int w = 0;
        while (i < end) {
            int d = decode(b, i);
            w += f.charWidth(d >> 3);
            i += d & 7;
        }
        return w;
    }

    private static void addLine(int start, int end) {
        if (lines.length < 2 * lineCount + 2) {
            int[] t = new int[lines.length * 2];
            System.arraycopy(lines, 0, t, 0, lines.length);
            lines = t;
        }
        lines[2 * lineCount] = start;
        lines[2 * lineCount + 1] = end;
        lineCount++;
    }

    /** Splits b[off, end) into lines at '\n' and, when w > 0, at spaces so each line fits in w. */
    private static void layout(Sprite f, byte[] b, int off, int end, int w) {
        lineCount = 0;
        int start = off;
        int space = -1;
        int width = 0;
        int spaceWidth = 0;
        int i = off;
        while (i < end) {
            int d = decode(b, i);
            int c = d >> 3;
            int advance = f.charWidth(c);
            // A newline, or a space that would overflow, ends the line and is itself dropped.
            if (c == '\n' || c == ' ' && w > 0 && width + advance > w) {
                addLine(start, i);
                i++;
                start = i;
                space = -1;
                width = 0;
                continue;
            }
            // The i > start test keeps at least one character on each line, so a character wider
            // than w still moves on. With a space after the line start, the break goes at that
            // space, which is dropped. Otherwise it goes just before this character.
            if (w > 0 && width + advance > w && i > start) {
                if (space > start) {
                    addLine(start, space);
                    // What remains is the width of the characters after the space, which move to
                    // the new line. Width 50, space reached at width 30, space width 4: 50 - 34 =
                    // 16.
                    width -= spaceWidth + f.charWidth(' ');
                    start = space + 1;
                } else {
                    addLine(start, i);
                    width = 0;
                    start = i;
                }
                space = -1;
            }
            if (c == ' ') {
                space = i;
                spaceWidth = width;
            }
            width += advance;
            i += d & 7;
        }
        // The last line is always added, so empty text still gives one empty line and lineCount is
        // at least 1.
        addLine(start, end);
    }

    private static int widest(Sprite f, byte[] b, int first, int last) {
        int w = 0;
        for (int k = first; k < last; k++) {
            int lw = lineWidth(f, b, lines[2 * k], lines[2 * k + 1]);
            if (lw > w) {
                w = lw;
            }
        }
        return w;
    }

    /** End index of the lines from `first` that fit in height h (the first one always does). */
    private static int fitting(Sprite f, int gap, int first, int h) {
        int step = lineHeight(f) + gap;
        int k = first + 1;
        // Line k fits while its bottom, (k - first) * step + lineHeight, stays within h. With line
        // height 10, gap 2 and h 34, the bottoms are 10, 22 and 34, so three lines fit.
        while (k < lineCount && (k - first) * step + lineHeight(f) <= h) {
            k++;
        }
        // When first is at or past lineCount the result is lineCount, and callers then draw no
        // lines.
        return k < lineCount ? k : lineCount;
    }

    /**
     * Draws b[off, end). Point mode (box false): anchored at x,y, no wrapping. Box mode: wrapped to
     * w and placed in the box x,y,w,h by the anchor, lines from firstLine as far as they fit.
     * Returns true when the last line was drawn.
     */
    private static boolean draw(Graphics g, Sprite f, int gap, byte[] b, int off, int end,
            int x, int y, int w, int h, int firstLine, int anchor, boolean box) {
        layout(f, b, off, end, box ? w : 0);
        int first = firstLine < 0 ? 0 : firstLine;
        int last = box ? fitting(f, gap, first, h) : lineCount;
        int step = lineHeight(f) + gap;
        // The gap is counted only between lines, not after the last one.
        int textHeight = (last - first) * step - gap;
        int boxW = box ? w : 0;
        int boxH = box ? h : 0;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // In point mode boxH is 0, so VCENTER centres the text on y and BOTTOM places it above
            // y.
            top = y + (boxH - textHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + boxH - textHeight;
        }
        lastGraphics = g;
        // The flash bounds start empty at the box's right edge and widen to cover every line
        // drawn. flashText fills these bounds.
        lastX = x + boxW;
        lastW = 0;
        lastY = top;
        lastH = textHeight;
        for (int k = first; k < last; k++) {
            int s = lines[2 * k];
            int e = lines[2 * k + 1];
            int lw = lineWidth(f, b, s, e);
            int px = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // In point mode boxW is 0, so HCENTER centres each line on x and RIGHT ends it at
                // x.
                px = x + (boxW - lw) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                px = x + boxW - lw;
            }
            if (px < lastX) {
                lastW += lastX - px;
                lastX = px;
            }
            if (px + lw > lastX + lastW) {
                lastW = px + lw - lastX;
            }
            while (s < e) {
                int d = decode(b, s);
                f.drawChar(g, d >> 3, px, top);
                px += f.charWidth(d >> 3);
                s += d & 7;
            }
            top += step;
        }
        // Page callers advance firstLine until this returns true.
        return last == lineCount;
    }

    /** Random int >= 0. */
    static int randomInt() {
        // The unsigned shift clears the sign bit, so the result is 0 to 2^31 - 1 and randomInt() %
        // 100 gives 0 to 99.
        return random.nextInt() >>> 1;
    }

    /** 8.8 fixed point product. */
    static int fixedMul(int a, int b) {
        // There are 8 fractional bits, so 256 is 1.0. 0x180 times 0x200 gives 0x300, which is 1.5
        // * 2 = 3. The long product keeps the high bits until the shift.
        return (int) (((long) a * b) >> 8);
    }

    /** 8.8 fixed point quotient. */
    static int fixedDiv(int a, int b) {
        // A b of 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    static int magnitude(int v) {
        // -Integer.MIN_VALUE wraps to itself, so that one input comes back negative.
        return v < 0 ? -v : v;
    }

    // A sound asked for is started at the end of the frame (updateAll) or of the script step
    // (startPendingSound); the last request of a pass wins. Every media call may fail (no audio device):
    // failures are ignored.

    /** Sets up the sound slots (called once at boot with their count). */
    static void initSounds(int slots) {
        sounds = new Object[slots];
        soundData = new byte[slots][];
    }

    static void loadSound(byte[] data, int slot) {
        freeSound(slot);
        // The bytes are kept so startPendingSound can build a new player after this one is closed.
        // If creating the player fails, the slot keeps the bytes, and since only Player slots are
        // started, that slot stays silent.
        soundData[slot] = data;
        sounds[slot] = data;
        try {
            sounds[slot] = player(data);
        } catch (Throwable t) {
        }
    }

    private static Player player(byte[] data) throws Exception {
        Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        p.realize();
        p.prefetch();
        return p;
    }

    static void playSound(int slot) {
        playTrack(slot, 1);
    }

    /** Plays a sound slot `loops` times (-1 = until stopped), if sound is on. */
    static void playTrack(int slot, int loops) {
        if (soundEnabled) {
            // With sound off the request is dropped, not kept for later.
            pendingSound = slot;
            pendingLoops = loops;
        }
    }

    static void stopSounds() {
        pauseAll();
        // Forgetting the player stops resumeSound from starting it again.
        playing = null;
    }

    /** Pauses the playing sound (the app is hidden); resumeSound resumes it. */
    static void pauseAll() {
        pendingSound = -1;
        if (playing != null) {
            try {
                playing.stop();
            } catch (Throwable t) {
            }
        }
    }

    /** Resumes the sound paused by pauseAll, if sound is on. */
    static void resumeSound() {
        if (soundEnabled && playing != null) {
            try {
                if (playing.getState() != Player.STARTED) {
                    playing.start();
                }
            } catch (Throwable t) {
            }
        }
    }

    /** Frees a sound slot. */
    static void freeSound(int slot) {
        Object o = sounds[slot];
        // References to this slot are cleared before the close, so neither startPendingSound nor
        // resumeSound touches a closed player.
        if (pendingSound == slot) {
            pendingSound = -1;
        }
        if (o == playing) {
            playing = null;
        }
        if (o instanceof Player) {
            try {
                ((Player) o).close();
            } catch (Throwable t) {
            }
        }
        sounds[slot] = null;
        soundData[slot] = null;
    }

    static boolean isSoundPlaying() {
        try {
            // A request that has not started yet counts as playing.
            return pendingSound >= 0 || playing != null && playing.getState() == Player.STARTED;
        } catch (Throwable t) {
            return false;
        }
    }

    static void startVibration(int ms) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(GloftKOFI.instance).vibrate(ms);
            } catch (Throwable t) {
            }
        }
    }

    /** Drops a sound asked for but not started yet (the screen changes). */
    static void dropPendingSound() {
        pendingSound = -1;
    }

    /** Starts the sound asked for, replacing the one playing (a player closed at its end is made again). */
    static void startPendingSound() {
        int slot = pendingSound;
        if (slot < 0) {
            return;
        }
        // stopSounds goes through pauseAll, which resets pendingSound to -1, so the slot is read
        // into a local first. The old player is stopped before the new one starts, so only one
        // plays at a time.
        stopSounds();
        if (sounds[slot] instanceof Player) {
            try {
                Player p = (Player) sounds[slot];
                if (p.getState() == Player.CLOSED) {
                    p = player(soundData[slot]);
                    sounds[slot] = p;
                }
                p.setLoopCount(pendingLoops);
                // Rewinds, so a reused player starts from the beginning.
                p.setMediaTime(0);
                p.start();
                playing = p;
            } catch (Throwable t) {
            }
        }
    }

    /** End of a frame pass. */
    static void updateAll() {
        lastTimestamp = System.currentTimeMillis();
        startPendingSound();
    }

    static int readInt(byte[] b, int o) {
        // These fields are big-endian, unlike the little-endian text chunks. 00 00 02 01 reads as
        // 513.
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    static void writeInt(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 24);
        b[o + 1] = (byte) (v >> 16);
        b[o + 2] = (byte) (v >> 8);
        b[o + 3] = (byte) v;
    }

    static short readShort(byte[] b, int o) {
        // The cast keeps the sign, so FF FE reads as -2.
        return (short) ((b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF));
    }

    static void writeShort(byte[] b, int o, short v) {
        b[o] = (byte) (v >> 8);
        b[o + 1] = (byte) v;
    }

    static long readLong(byte[] b, int o) {
        // The low half is masked so its sign bit does not fill the high 32 bits with ones.
        return (long) readInt(b, o) << 32 | (readInt(b, o + 4) & 0xFFFFFFFFL);
    }

    static void writeLong(byte[] b, int o, long v) {
        writeInt(b, o, (int) (v >> 32));
        writeInt(b, o + 4, (int) v);
    }
}
