import java.lang.reflect.Method;

/** Fight helpers on top of GameHarness: into the fight from "press 5", out of the results, and the fight's private state. */
abstract class FightHarness extends GameHarness {

    static void waitForFight(final int fightState, long ms) {
        waitFor("fight state " + fightState, new Condition() {
            public boolean holds() {
                // Screen state 6 is the fight; the fight state is only read there.
                return GameEngine.screenState == 6 && BattleState.activeState == fightState;
            }
        }, ms);
    }

    /** From the boot to the bell of a quick fight (main menu entry 3). */
    static void startQuickFight() {
        startToMainMenu();
        selectEntry(3);
        press(FIRE);
        pressFiveAndFight();
    }

    /**
     * After DialogBox.open: confirms the match's dialog screen (state 7) if it shows, waits for "press 5" (state 19),
     * presses it, skips the round intro and waits for the bell.
     */
    static void pressFiveAndFight() {
        long end = System.currentTimeMillis() + 30000;
        // The match dialog (state 7) may or may not show, so FIRE is pressed only while it does.
        while (GameEngine.screenState != 19 && System.currentTimeMillis() < end) {
            if (GameEngine.screenState == 7) {
                press(FIRE);
            } else {
                sleep(100);
            }
        }
        // Fails with the timeout message if the loop ended without reaching "press 5".
        waitForState(19, 1000);
        press(KEY_5);
        waitForFight(20, 10000);
        // Soft-left skips the round intro (fight state 20); 40 is the bell.
        press(SOFT_LEFT);
        waitForFight(40, 15000);
    }

    /** On the results screen (fight state 70): continues as the player does until the main menu shows. */
    static void continueToMainMenu() {
        long end = System.currentTimeMillis() + 20000;
        while (!(GameEngine.screenState == 4 && MenuNav.currentScreen == 1) && System.currentTimeMillis() < end) {
            // FIRE only on the results state; screens shown in between are waited out.
            if (GameEngine.screenState == 6 && BattleState.activeState == 70) {
                press(FIRE);
            } else {
                sleep(100);
            }
        }
        waitForMenu(1, 1000);
    }

    static Object battle(String method, Object... args) {
        try {
            for (Method m : BattleState.class.getDeclaredMethods()) {
                // Matched by name and argument count only, so the first overload of that arity
                // wins; invoked with null, so it must be static.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no BattleState." + method);
        } catch (Exception e) {
            // Reflection failures are wrapped; the AssertionError above is an Error, not an
            // Exception, so it passes through as is.
            throw new RuntimeException(e);
        }
    }

    /** BattleState.scoreTable: [side][round 0..3], [side][4] = total. */
    static int[][] scores() {
        return (int[][]) staticField(BattleState.class, "scoreTable");
    }

    static boolean playerLeading() {
        return (Boolean) battle("playerLeading");
    }

    static void waitForCareerScreen(final int id, long ms) {
        waitFor("career screen " + id, new Condition() {
            public boolean holds() {
                return GameEngine.screenState == 5 && GameState.screenId == id;
            }
        }, ms);
    }

    /** Main menu -> career -> normal difficulty -> the name "A" -> the week board. */
    static void startCareer() {
        startToMainMenu();
        selectEntry(15);
        press(FIRE);
        waitForMenu(4, 30000);
        press(FIRE);
        waitForCareerScreen(0, 5000);
        // Same pause as the career script takes before the first key on the name screen.
        sleep(500);
        press(FIRE);
        press(SOFT_LEFT);
        waitForCareerScreen(20, 5000);
    }

    /** Between two frames: the opponent stands in reach of the player (its body against the player's). */
    static void inReach() {
        Boxer player = BattleState.playerBoxer;
        Boxer opponent = BattleState.opponentBoxer;
        // Both stats[3] and stats[4] get the same value; e.g. player stats[4] 100 and opponent
        // stats[29] 30 put the opponent at 130.
        opponent.stats[3] = opponent.stats[4] = player.stats[4] + opponent.stats[29];
    }

    /** Runs r in the game's own thread, between two frames, and waits for it. */
    static void onGameThread(final Runnable r) {
        // One-element array and latch let the game-thread Runnable hand back a failure and
        // completion.
        final Throwable[] failure = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(GloftKOFI.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                // Counted down after the catch, so a throwing r never leaves the test thread
                // waiting.
                done.countDown();
            }
        });
        try {
            // A stuck game thread fails the test after 10 s instead of hanging it.
            if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("the game thread did not run the call");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failure[0] != null) {
            // Rethrown on the test thread, so assertions inside r fail the test, wrapped in a
            // RuntimeException.
            throw new RuntimeException(failure[0]);
        }
    }
}
