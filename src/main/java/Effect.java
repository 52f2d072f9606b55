import javax.microedition.lcdui.Graphics;

// Effect: one running animation of a Sprite at a position (8.8 fixed point), drawn relative to an
// optional parent Effect. Steps last Sprite.stepCost ticks of 41 ms.
final class Effect {
    Sprite track;
    int posX, posY;
    // Current animation, step within it, and time (ms) spent in that step.
    int tileX;
    int tileY;
    int subTile;
    // 1 = drawn mirrored.
    int direction;

    private Effect parent;
    // 0 = play once, anything else = loop.
    private int loops;
    // Set by setValue(pct, true): update does not move the step until the next setAnim.
    private boolean held;

    // A new Effect plays animation 0 once.
    Effect(Sprite s, int x, int y, Effect parent) {
        track = s;
        this.parent = parent;
        setPosition(x, y);
    }

    // Loops forever.
    void setAnim(int anim) {
        setAnim(anim, -1);
    }

    // loops: 0 = once, anything else (-1) = loop. Restarts at step 0 even for the same anim.
    void setAnim(int anim, int loops) {
        tileX = anim;
        tileY = 0;
        subTile = 0;
        this.loops = loops;
        held = false;
    }

    void update(long ms) {
        int n = track.frameLength(tileX);
        if (held || n == 0) {
            return;
        }
        subTile += (int) ms;
        while (true) {
            int d = cost(n);
            if (subTile < d) {
                return;
            }
            if (tileY + 1 < n) {
                tileY++;
                subTile -= d;
            } else if (loops != 0) {
                tileY = 0;
                subTile -= d;
            } else {
                subTile = d;
                return;
            }
        }
    }

    // Duration (ms) of the current step; a tileY past the last step is the end (0 ms, drawn as the
    // last step).
    private int cost(int n) {
        return tileY < n ? track.stepCost(tileX, tileY) * 41 : 0;
    }

    // True once the last step of a once-animation has run out (or the animation has no steps).
    boolean isDone() {
        int n = track.frameLength(tileX);
        return n == 0 || loops == 0 && tileY >= n - 1 && subTile >= cost(n);
    }

    void draw(Graphics g) {
        int n = track.frameLength(tileX);
        if (n > 0) {
            track.draw(g, track.tileAt(tileX, Math.min(tileY, n - 1)), x() >> 8, y() >> 8, direction == 1 ? 1 : 0);
        }
    }

    // Absolute position, 8.8 fixed.
    private int x() {
        return parent == null ? posX : posX + parent.x();
    }

    private int y() {
        return parent == null ? posY : posY + parent.y();
    }

    // Pixels.
    void setPosition(int px, int py) {
        posX = px << 8;
        posY = py << 8;
    }

    // Shows the step at pct % (0..100) of the animation; b = true holds it there.
    void setValue(int pct, boolean b) {
        tileY = pct * (track.frameLength(tileX) - 1) / 100;
        subTile = 0;
        held = b;
    }

    // One step on (a loop wraps); on the last step of a once-animation it ends it.
    void step() {
        int n = track.frameLength(tileX);
        if (n == 0) {
            return;
        }
        subTile = 0;
        if (tileY + 1 < n) {
            tileY++;
        } else if (loops != 0) {
            tileY = 0;
        } else {
            subTile = cost(n);
        }
    }
}
