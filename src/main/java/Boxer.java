import javax.microedition.lcdui.Graphics;

// Boxer: one fighter of a match. stats holds its 37 values (see CombatEngine for their use) and
// effect is the Effect that animates and places it. BattleState reaches the same array as attrs.
final class Boxer
{

    int[] stats;
    int[] attrs;
    Effect effect;

    Boxer(Effect effect, int serial, int unused, int[] stats)
    {
        this.effect = effect;
        this.stats = attrs = stats;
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
