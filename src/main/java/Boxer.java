import javax.microedition.lcdui.Graphics;

// Boxer: one fighter of a match. stats holds its 37 values (see CombatEngine for their use) and
// walker is the Effect that animates and places it. BattleState reaches the same array as attrs
// and the same Effect as effect.
final class Boxer
{

    int[] stats;
    int[] attrs;
    Effect walker;
    Effect effect;

    Boxer(Effect walker, int serial, int unused, int[] stats)
    {
        this.walker = effect = walker;
        this.stats = attrs = stats;
    }

    // Runs this fighter's frame: input or AI, movement, animation, hits.
    void update()
    {
        CombatEngine.advance(this);
    }

    void draw(Graphics g)
    {
        walker.draw(g);
    }
}
