/*
 * Runs the game as a MIDlet: startApp creates the Display and GameEngine once and calls
 * engine.start on each start, pauseApp forwards to GameEngine.pause, and destroyApp drops both
 * references before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftKOFI extends MIDlet {

    private static GameEngine engine;
    private static Display display;
    
    static GloftKOFI instance;

    public GloftKOFI() {
        instance = this;
    }

    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (engine == null) {
            engine = new GameEngine();
        }
        engine.start();
    }

    public void pauseApp() {
        GameEngine.pause();
    }

    public void destroyApp(boolean unconditional) {
        display = null;
        engine = null;
        notifyDestroyed();
    }
}
