import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's windowless host inside the test's JVM (the system class loader
 * loads the game, so its static state can be read) and drives it with the key codes a phone sends.
 * Each test class gets a JVM of its own (see the pom), so each starts the MIDlet from the boot.
 */
abstract class GameHarness {
    /**
     * The negative codes are the navigation and soft keys the host sends; digit and star keys are
     * their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_0 = '0', KEY_5 = '5', STAR = '*';

    /**
     * Guarded by the synchronized startGame: the MIDlet starts only once per JVM.
     */
    private static boolean started;
    /** The host's record stores: "memory" (the default) or "file" (GameRun, under user.home). */
    static String rms = "memory";

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet the way the host does and waits until its canvas runs. */
    static synchronized void startGame() {
        // A second caller blocks on the lock, so it returns only after the first caller has seen
        // the canvas.
        if (started) {
            return;
        }
        started = true;
        Thread host = new Thread(new Runnable() {
            public void run() {
                // rms is read when this thread runs, so it must be set before startGame; 176 by
                // 220 is the screen size.
                Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "220", "--rms", rms, "GloftKOFI"});
            }
        });
        // Daemon, so the test JVM can exit while the host's loop is still running.
        host.setDaemon(true);
        host.start();
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                // Display.getDisplay would make a second Display if it ran before the MIDlet's own first
                // call (MicroEmulator's check-then-create has no lock), so only the MIDlet's display is read.
                org.microemu.MIDletContext context = GloftKOFI.instance == null ? null
                        : org.microemu.MIDletBridge.getMIDletContext(GloftKOFI.instance);
                org.microemu.DisplayAccess display = context == null || context.getMIDletAccess() == null ? null
                        : context.getMIDletAccess().getDisplayAccess();
                // Ready only when the current displayable is the game canvas, not an earlier
                // screen.
                return display != null && display.getDisplay().getCurrent() instanceof GameEngine;
            }
        }, 20000);
    }

    static GameEngine canvas() {
        // Only after startGame: by then the MIDlet has made its own Display, which the warning
        // above requires. A cast error if another displayable is current.
        return (GameEngine) Display.getDisplay(GloftKOFI.instance).getCurrent();
    }

    /** Presses and releases a key as the host does, leaving the game a few frames to act on it. */
    static void press(int keyCode) {
        // Each press takes about 450 ms: held 200, then 250 after the release.
        hold(keyCode, 200);
    }

    static void hold(int keyCode, long ms) {
        GameEngine canvas = canvas();
        canvas.keyPressed(keyCode);
        sleep(ms);
        canvas.keyReleased(keyCode);
        // The gap after the release keeps the next press from reaching the game as part of this
        // one.
        sleep(250);
    }

    static void waitFor(String what, Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that already holds passes even with
        // ms 0.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // Run with -Ddump to print every thread's stack when a wait times out.
                if (System.getProperty("dump") != null) {
                    for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                        System.err.println("THREAD " + t.getKey());
                        for (StackTraceElement e : t.getValue()) {
                            System.err.println("    " + e);
                        }
                    }
                }
                throw new AssertionError("timed out waiting for " + what + " (screenState " + GameEngine.screenState
                        + ", menu screen " + MenuNav.currentScreen + ", fight state " + BattleState.activeState + ")");
            }
            sleep(50);
        }
    }

    static void waitForState(final int screenState, long ms) {
        waitFor("screen state " + screenState, new Condition() {
            public boolean holds() {
                return GameEngine.screenState == screenState;
            }
        }, ms);
    }

    static void waitForMenu(final int screen, long ms) {
        waitFor("menu screen " + screen, new Condition() {
            public boolean holds() {
                return GameEngine.screenState == 4 && MenuNav.currentScreen == screen;
            }
        }, ms);
    }

    /** The entry (a text id of table 1) under the menu cursor. */
    static int currentEntry() {
        // screenTable is indexed by screen, then cursor index.
        return ((short[][]) staticField(MenuNav.class, "screenTable"))[MenuNav.currentScreen][MenuNav.selectedIndex];
    }

    /** A private static int field of a game class (for state the game keeps private). */
    static int intField(Class<?> c, String name) {
        // Read as a Number, so byte, short and int fields all work.
        return ((Number) staticField(c, name)).intValue();
    }

    /** A private static field of a game class. */
    static Object staticField(Class<?> c, String name) {
        try {
            return field(c, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of a game class, made accessible. */
    static java.lang.reflect.Field field(Class<?> c, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Moves the menu cursor down onto an entry of the current screen. */
    static void selectEntry(int entry) {
        // Moves only down, at most 12 presses; an entry above the cursor is reached only if the
        // list wraps within them.
        for (int i = 0; i < 12 && currentEntry() != entry; i++) {
            press(DOWN);
        }
        if (currentEntry() != entry) {
            throw new AssertionError("menu entry " + entry + " not found on screen " + MenuNav.currentScreen);
        }
    }

    /** Boot, logo, loading, the sound prompt (answered no), the title, then the main menu. */
    static void startToMainMenu() {
        startGame();
        waitForMenu(0, 30000);
        selectEntry(37);
        press(SOFT_LEFT);
        waitForState(3, 5000);
        press(FIRE);
        waitForMenu(1, 5000);
    }

    /** A new, empty user home for runGame: its record stores start empty. */
    static java.io.File newHome() {
        try {
            // The temp file gives a unique name; deleting it and making a directory there reuses
            // that name.
            java.io.File home = java.io.File.createTempFile("kofi-home", "");
            home.delete();
            home.mkdirs();
            return home;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the MIDlet in a child JVM (a fresh start: all static state new) whose record stores live in
     * files under home, runs the GameRun script and returns what it printed ("name=value" lines).
     */
    static String runGame(java.io.File home, String... script) {
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "GameRun"));
        cmd.addAll(java.util.Arrays.asList(script));
        try {
            Process p = new ProcessBuilder(cmd)
                    .redirectError(ProcessBuilder.Redirect.appendTo(new java.io.File(home, "stderr.txt"))).start();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            java.io.InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            // Drains stdout until end of stream; read blocks until at least one byte or the end.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            // Waits only after stdout is drained; waiting first could leave the child blocked on a
            // full pipe.
            p.waitFor();
            String text = out.toString("UTF-8");
            // A non-zero exit fails the test with whatever the child printed.
            if (p.exitValue() != 0) {
                throw new AssertionError("the game run failed: " + text);
            }
            return text;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The value a runGame script printed under name (the last one), or null. */
    static String valueOf(String output, String name) {
        String found = null;
        // Accepts CRLF as well as LF, but does not trim; the last matching line wins.
        for (String line : output.split("\r?\n")) {
            if (line.startsWith(name + "=")) {
                found = line.substring(name.length() + 1);
            }
        }
        return found;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
