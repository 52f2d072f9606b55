import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite: modules (images), frames (lists of parts: images, body/strike boxes, anchors) and
// animations (frame + ticks per step) read from a sprite chunk. Images are blank placeholders;
// sizes, positions, frames and animations are real. Chunk format (little-endian):
//   u8 palettes; u8 K, K metrics bytes (fonts: line height, advance of a missing glyph, spacing);
//   u16 modules, each u8 w, u8 h;
//   u16 frames, each u8 flags (bit 0 = drawn mirrored), u8 parts, each 10 bytes:
//     u8 kind (0 image, 1 body box / anchor, 2 strike box), u16 module, u8 flags (bit 0 = flip),
//     s16 x, s16 y, u8 w, u8 h;
//   u16 animations, each u8 steps, each u16 frame, u8 ticks (1 tick = 41 ms).
// Per palette p, paletteImages[p] holds the module images of that palette (null = not built).
final class Sprite {
    // Shared char map of the fonts: glyph frame of char c (0xFF = none).
    static byte[] charMap;

    // Target of the draws without a Graphics argument, and the clock of drawAnim; set by beginFrame().
    private static Graphics screen;
    private static long now;

    boolean locked;
    // Number of palettes (image cache slots).
    int paletteCount;
    Object[] paletteImages;
    // modulePalette/moduleBuilt per module: palette it was last built in, 1 when built.
    // paletteBuilt/paletteSource per palette: 1 when built, palette its images were copied from (-1 none).
    byte[] modulePalette, moduleBuilt, paletteBuilt, paletteSource;
    // Per part (flat, frame by frame): module id low 8 bits; flags, with module bits 8-9 in bits 6-7.
    byte[] moduleIds, moduleFlags;
    // First part of each frame; one more entry holds the part total.
    short[] frameOffsets;
    // -1 draws every module in its own palette (modulePalette), otherwise this palette.
    int paletteIndex = -1;
    byte[] metrics;
    byte[] mirroredFrames;
    int[] partKinds;

    private byte[] moduleW, moduleH;
    private short[] partX, partY;
    private byte[] partW, partH;
    private short[] animOffsets, stepFrames;
    private byte[] stepTicks;
    private Image[] blanks;

    Sprite() {
    }

    private static int u16(byte[] d, int p) {
        // This reads 16 bits unsigned and little-endian, 0..65535. Callers cast to short for the
        // s16 fields.
        return (d[p] & 0xFF) | ((d[p + 1] & 0xFF) << 8);
    }

    void load(byte[] data, int off) {
        int p = off;
        paletteCount = data[p++] & 0xFF;
        metrics = new byte[data[p++] & 0xFF];
        for (int i = 0; i < metrics.length; i++) {
            metrics[i] = data[p++];
        }
        int modules = u16(data, p);
        p += 2;
        moduleW = new byte[modules];
        moduleH = new byte[modules];
        for (int i = 0; i < modules; i++) {
            moduleW[i] = data[p++];
            moduleH[i] = data[p++];
        }
        int frames = u16(data, p);
        p += 2;
        int parts = 0;
        // This first pass sizes the part arrays exactly. q walks on its own because each frame is
        // 2 header bytes plus 10 per part. Worked: frames of 3 and 2 parts give 5 parts, and q
        // moves 32 and then 22 bytes.
        for (int f = 0, q = p; f < frames; f++) {
            int n = data[q + 1] & 0xFF;
            parts += n;
            q += 2 + n * 10;
        }
        mirroredFrames = new byte[frames];
        frameOffsets = new short[frames + 1];
        moduleIds = new byte[parts];
        moduleFlags = new byte[parts];
        partKinds = new int[parts];
        partX = new short[parts];
        partY = new short[parts];
        partW = new byte[parts];
        partH = new byte[parts];
        int k = 0;
        for (int f = 0; f < frames; f++) {
            mirroredFrames[f] = (byte) (data[p++] & 1);
            int n = data[p++] & 0xFF;
            frameOffsets[f] = (short) k;
            for (int i = 0; i < n; i++, k++) {
                partKinds[k] = data[p] & 0xFF;
                int module = u16(data, p + 1);
                moduleIds[k] = (byte) module;
                // Only bits 0-5 of the part flags are kept, because bits 6-7 carry module bits
                // 8-9. Worked: module 700 (0x2BC) stores 0xBC in moduleIds and 2 in bits 6-7. Only
                // ids 0..1023 fit.
                moduleFlags[k] = (byte) ((data[p + 3] & 0x3F) | ((module >> 8) << 6));
                // The short cast restores the sign: 0xFFF6 reads as -10.
                partX[k] = (short) u16(data, p + 4);
                partY[k] = (short) u16(data, p + 6);
                partW[k] = data[p + 8];
                partH[k] = data[p + 9];
                p += 10;
            }
        }
        // This sentinel lets partCount, draw and getBounds use frame + 1 for the last frame as
        // well.
        frameOffsets[frames] = (short) k;
        int anims = u16(data, p);
        p += 2;
        int steps = 0;
        // The same two-pass sizing is used for animations: 1 header byte plus 3 bytes per step.
        for (int a = 0, q = p; a < anims; a++) {
            int n = data[q] & 0xFF;
            steps += n;
            q += 1 + n * 3;
        }
        animOffsets = new short[anims + 1];
        stepFrames = new short[steps];
        stepTicks = new byte[steps];
        k = 0;
        for (int a = 0; a < anims; a++) {
            int n = data[p++] & 0xFF;
            animOffsets[a] = (short) k;
            for (int i = 0; i < n; i++, k++) {
                stepFrames[k] = (short) u16(data, p);
                stepTicks[k] = data[p + 2];
                p += 3;
            }
        }
        animOffsets[anims] = (short) k;
        paletteImages = new Object[paletteCount];
        blanks = new Image[modules];
        modulePalette = new byte[modules];
        moduleBuilt = new byte[modules];
        paletteBuilt = new byte[paletteCount];
        paletteSource = new byte[paletteCount];
        // -1 marks a palette that was not copied from another, since 0 would name palette 0.
        for (int i = 0; i < paletteCount; i++) {
            paletteSource[i] = -1;
        }
    }

    // buildImages: also builds palette 0 of every module.
    void loadWithFlag(byte[] data, int off, boolean buildImages) {
        load(data, off);
        if (buildImages) {
            buildModules(0, 0, -1, -1, null, false);
        }
    }

    // The chunk would hold the colours of palette paletteId; blank images have none, so the palette is
    // rebuilt.
    void loadPalette(int paletteId, byte[] data) {
        buildModules(paletteId, 0, -1, -1, null, false);
    }

    // Starts a frame: g becomes the target of drawAnim(anim,x,y,flags)/drawFrameDeferred, and the
    // animation clock of drawAnim(g,anim,x,y,flags) is read once.
    static void beginFrame(Graphics g) {
        screen = g;
        now = System.currentTimeMillis();
    }

    // Frees the images (the structure stays, so hit tests keep working); a locked sprite keeps them.
    void release() {
        if (!locked) {
            paletteImages = null;
            blanks = null;
        }
    }

    // Builds modules firstModule..lastModule (-1 = to the last) of palette pal; with palCopy >= 0 it
    // takes palette palCopy's images. The last argument is not used by blank images.
    void buildModules(int pal, int firstModule, int lastModule, int palCopy, Object unused, boolean f) {
        int modules = moduleW.length;
        if (lastModule < 0 || lastModule >= modules) {
            lastModule = modules - 1;
        }
        // The arrays freed by release() are recreated here, so a released sprite can be built
        // again.
        if (paletteImages == null) {
            paletteImages = new Object[paletteCount];
            blanks = new Image[modules];
        }
        // pal must be below paletteCount, because it indexes the array directly.
        Image[] images = (Image[]) paletteImages[pal];
        if (images == null) {
            images = new Image[modules];
            paletteImages[pal] = images;
        }
        for (int m = firstModule; m <= lastModule; m++) {
            // A copy shares the source palette's Image objects. A source that is not built yet
            // falls back to blanks.
            if (palCopy >= 0 && paletteImages[palCopy] != null) {
                images[m] = ((Image[]) paletteImages[palCopy])[m];
            } else {
                images[m] = blank(m);
            }
            modulePalette[m] = (byte) pal;
            moduleBuilt[m] = 1;
        }
        paletteBuilt[pal] = 1;
        paletteSource[pal] = (byte) palCopy;
    }

    // buildModules builds the images at once, so nothing is left to finish.
    void rebuild() {
    }

    // Makes palettes 0..n-1 ready for setPalette (builds the ones not built yet).
    void buildPalettes(int n) {
        for (int p = 0; p < n && p < paletteCount; p++) {
            if (paletteImages == null || paletteImages[p] == null) {
                buildModules(p, 0, -1, -1, null, false);
            }
        }
    }

    private Image blank(int m) {
        int w = moduleW[m] & 0xFF;
        int h = moduleH[m] & 0xFF;
        // Each module has one blank, shared by every palette. A module with zero width or height
        // stays null, and draw skips it.
        if (blanks[m] == null && w > 0 && h > 0) {
            // All-zero ARGB pixels with alpha processing make a fully transparent image.
            blanks[m] = Image.createRGBImage(new int[w * h], w, h, true);
        }
        return blanks[m];
    }

    // Image of module m in the palette to draw (null: not built, or a palette the sprite has not).
    private Image image(int m) {
        // A palette at or beyond the sprite's palette count yields null, so nothing is drawn.
        int p = paletteIndex >= 0 ? paletteIndex : modulePalette[m] & 0xFF;
        if (paletteImages == null || p >= paletteImages.length || paletteImages[p] == null) {
            return null;
        }
        return ((Image[]) paletteImages[p])[m];
    }

    // flags bit 0 = horizontal mirror (about the frame origin).
    void draw(Graphics g, int frame, int x, int y, int flags) {
        // The frame's own mirror bit and the caller's flag cancel out: a mirrored frame drawn with
        // flag 1 comes out unmirrored.
        int mirror = (flags ^ mirroredFrames[frame]) & 1;
        for (int p = frameOffsets[frame]; p < frameOffsets[frame + 1]; p++) {
            // Body and strike boxes (kinds 1 and 2) are never drawn.
            if (partKinds[p] != 0) {
                continue;
            }
            // This rebuilds the 10-bit module id from the low byte and flag bits 6-7.
            Image img = image((moduleIds[p] & 0xFF) | ((moduleFlags[p] & 0xC0) << 2));
            if (img == null) {
                continue;
            }
            int px = partX[p];
            if (mirror != 0) {
                // Worked: a part at x 5 with width 10 moves to x -15 and still covers 10 pixels,
                // ending at the mirrored edge -5.
                px = -px - (partW[p] & 0xFF);
            }
            // The frame mirror toggles each part's own flip bit.
            int transform = ((moduleFlags[p] ^ mirror) & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + px, y + partY[p], Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawAnim(Graphics g, int anim, int stepIndex, int x, int y, int flags) {
        draw(g, stepFrame(anim, stepIndex), x, y, flags);
    }

    // Draws the step the animation (looped) is at by the clock of the current frame.
    void drawAnim(Graphics g, int anim, int x, int y, int flags) {
        int n = stepCount(anim);
        int total = 0;
        for (int k = 0; k < n; k++) {
            total += stepDuration(anim, k);
        }
        // With no steps, or only zero ticks, nothing is drawn, and the modulo by zero below is
        // avoided.
        if (total == 0) {
            return;
        }
        // 1 tick = 41 ms.
        int t = (int) ((now / 41) % total);
        int k = 0;
        while (t >= stepDuration(anim, k)) {
            t -= stepDuration(anim, k);
            k++;
        }
        drawAnim(g, anim, k, x, y, flags);
    }

    void drawAnim(int anim, int x, int y, int flags) {
        drawAnim(screen, anim, x, y, flags);
    }

    void drawTile(Graphics g, int module, int x, int y, int flags) {
        Image img = image(module);
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), (flags & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawFrameDeferred(int frame, int x, int y, int flags) {
        draw(screen, frame, x, y, flags);
    }

    // Font: glyph frame of char c, or -1 when the font has none (see Sprite.charMap).
    private int charFrame(int c) {
        int f;
        // Without a char map, or past its end, glyph frames follow the char code from 32, so a
        // space is frame 0.
        if (charMap != null && c < charMap.length) {
            f = charMap[c] & 0xFF;
            if (f == 0xFF) {
                return -1;
            }
        } else {
            f = c - 32;
        }
        // A frame without parts counts as a missing glyph.
        if (f < 0 || f >= mirroredFrames.length || partCount(f) == 0) {
            return -1;
        }
        return f;
    }

    int charWidth(int c) {
        int f = charFrame(c);
        // A glyph's width is the width of its frame's first part, and a missing glyph uses
        // metrics[1]. Worked: width 6 and spacing 1 advance 7 pixels.
        int w = f < 0 ? metrics[1] & 0xFF : partW[frameOffsets[f]] & 0xFF;
        return w + (metrics[2] & 0xFF);
    }

    void drawChar(Graphics g, int c, int x, int y) {
        int f = charFrame(c);
        if (f >= 0) {
            draw(g, f, x, y, 0);
        }
    }

    int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    // One line of text; anchor as in Graphics (HCENTER, VCENTER, RIGHT, BOTTOM).
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER is tested first, so it wins when RIGHT is set as well.
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Vertical anchors use the line height metrics[0], not the heights of the glyphs.
            y -= (metrics[0] & 0xFF) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= metrics[0] & 0xFF;
        }
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            drawChar(g, c, x, y);
            x += charWidth(c);
        }
    }

    void setPalette(int p) {
        paletteIndex = p;
    }

    // out4 = {left, top, right, bottom} of all parts of the frame drawn at (x,y); {x,y,x,y} if none.
    void getBounds(int[] out4, int frame, int x, int y, int flags) {
        // The bounds cover every part kind, boxes and anchors included, not only images.
        int mirror = (flags ^ mirroredFrames[frame]) & 1;
        out4[0] = out4[1] = Integer.MAX_VALUE;
        out4[2] = out4[3] = Integer.MIN_VALUE;
        for (int p = frameOffsets[frame]; p < frameOffsets[frame + 1]; p++) {
            int w = partW[p] & 0xFF;
            int l = x + (mirror != 0 ? -partX[p] - w : partX[p]);
            int t = y + partY[p];
            out4[0] = Math.min(out4[0], l);
            out4[1] = Math.min(out4[1], t);
            out4[2] = Math.max(out4[2], l + w);
            out4[3] = Math.max(out4[3], t + (partH[p] & 0xFF));
        }
        // A frame without parts would leave MAX_VALUE/MIN_VALUE in out4, so it collapses to the
        // point (x, y).
        if (partCount(frame) == 0) {
            out4[0] = out4[2] = x;
            out4[1] = out4[3] = y;
        }
    }

    int stepCount(int anim) {
        return animOffsets[anim + 1] - animOffsets[anim];
    }

    int stepFrame(int anim, int k) {
        return stepFrames[animOffsets[anim] + k];
    }

    // Ticks of 41 ms.
    int stepDuration(int anim, int k) {
        return stepTicks[animOffsets[anim] + k] & 0xFF;
    }

    int partCount(int frame) {
        return frameOffsets[frame + 1] - frameOffsets[frame];
    }

    int partKind(int frame, int i) {
        return partKinds[frameOffsets[frame] + i];
    }

    int offsetX(int frame, int i) {
        return partX[frameOffsets[frame] + i];
    }

    int offsetY(int frame, int i) {
        return partY[frameOffsets[frame] + i];
    }

    int width(int frame, int i) {
        return partW[frameOffsets[frame] + i] & 0xFF;
    }

    int height(int frame, int i) {
        return partH[frameOffsets[frame] + i] & 0xFF;
    }

    int getPartFlag(int frame, int i) {
        // Bits 6-7 are masked off because they hold module id bits 8-9.
        return moduleFlags[frameOffsets[frame] + i] & 0x3F;
    }
}
