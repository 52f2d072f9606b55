import javax.microedition.lcdui.Graphics;

// Boxer: one fighter of a match. stats holds its 37 values (see CombatEngine for their use) and
// effect is the Effect that animates and places it.
final class Boxer
{

    int[] stats;
    Effect effect;

    Boxer(Effect effect, int serial, int unused, int[] stats)
    {
        this.effect = effect;
        // The array is kept as passed, not copied, so later writes to it reach this fighter.
        this.stats = stats;
    }

    // Runs this fighter's frame: input or AI, movement, animation, hits.
    void update()
    {
        CombatEngine.advance(this);
    }

    void draw(Graphics g)
    {
        effect.draw(g);
    }
}
