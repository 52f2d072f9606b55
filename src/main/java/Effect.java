import javax.microedition.lcdui.Graphics;

// Effect: one running animation of a Sprite at a position (8.8 fixed point), drawn relative to an
// optional parent Effect. Steps last Sprite.stepDuration ticks of 41 ms.
final class Effect {
    Sprite sprite;
    int x, y;
    // Current animation, step within it, and time (ms) spent in that step.
    int anim;
    int frame;
    int frameMs;
    // 1 = drawn mirrored.
    int side;

    private Effect parent;
    // 0 = play once, anything else = loop.
    private int loops;
    // Set by showAtPercent(pct, true): update does not move the step until the next setAnim.
    private boolean held;

    // A new Effect plays animation 0 once.
    Effect(Sprite s, int x, int y, Effect parent) {
        sprite = s;
        this.parent = parent;
        setPosition(x, y);
    }

    // Loops forever.
    void setAnim(int anim) {
        setAnim(anim, -1);
    }

    // loops: 0 = once, anything else (-1) = loop. Restarts at step 0 even for the same anim.
    void setAnim(int anim, int loops) {
        this.anim = anim;
        frame = 0;
        frameMs = 0;
        this.loops = loops;
        held = false;
    }

    void update(long ms) {
        int n = sprite.stepCount(anim);
        if (held || n == 0) {
            return;
        }
        // frameMs carries over leftover time, so steps keep their length under uneven deltas. One
        // call can pass several steps. With 82 ms steps, 70 + 100 = 170 advances twice and leaves
        // 6.
        frameMs += (int) ms;
        while (true) {
            int d = frameDuration(n);
            if (frameMs < d) {
                return;
            }
            if (frame + 1 < n) {
                frame++;
                frameMs -= d;
            } else if (loops != 0) {
                frame = 0;
                frameMs -= d;
            } else {
                // Pinning frameMs at d keeps frame on the last step and makes isDone true.
                frameMs = d;
                return;
            }
        }
    }

    // Duration (ms) of the current step; a frame past the last step is the end (0 ms, drawn as the
    // last step).
    private int frameDuration(int n) {
        // stepDuration is in 41 ms ticks, so 3 ticks last 123 ms.
        return frame < n ? sprite.stepDuration(anim, frame) * 41 : 0;
    }

    // True once the last step of a once-animation has run out (or the animation has no steps).
    boolean isDone() {
        int n = sprite.stepCount(anim);
        return n == 0 || loops == 0 && frame >= n - 1 && frameMs >= frameDuration(n);
    }

    void draw(Graphics g) {
        int n = sprite.stepCount(anim);
        if (n > 0) {
            // The 8.8 position is shifted to pixels after the parent offsets are added, so 0x1280
            // draws at 18.
            sprite.draw(g, sprite.stepFrame(anim, Math.min(frame, n - 1)), absX() >> 8, absY() >> 8, side == 1 ? 1 : 0);
        }
    }

    // Absolute position, 8.8 fixed.
    private int absX() {
        // Offsets add up through the whole parent chain. A child at 2 under a parent at 10 draws
        // at 12.
        return parent == null ? x : x + parent.absX();
    }

    private int absY() {
        return parent == null ? y : y + parent.absY();
    }

    // Pixels.
    void setPosition(int px, int py) {
        x = px << 8;
        y = py << 8;
    }

    // Shows the step at pct % (0..100) of the animation; hold = true holds it there.
    void showAtPercent(int pct, boolean hold) {
        // Picks the step proportionally. With 5 steps, 50 % gives 50*4/100 = 2, and 100 % gives
        // the last step.
        frame = pct * (sprite.stepCount(anim) - 1) / 100;
        frameMs = 0;
        held = hold;
    }

    // One step on (a loop wraps); on the last step of a once-animation it ends it.
    void step() {
        int n = sprite.stepCount(anim);
        if (n == 0) {
            return;
        }
        frameMs = 0;
        if (frame + 1 < n) {
            frame++;
        } else if (loops != 0) {
            frame = 0;
        } else {
            // Leaves the same end state that update reaches, so isDone turns true.
            frameMs = frameDuration(n);
        }
    }
}
