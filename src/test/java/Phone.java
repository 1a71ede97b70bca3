import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts FeFish in MicroEmulator without a window, in the test's JVM, with the project's JAD and
 * an in-memory record store, and plays it by sending keys through the canvas.
 */
final class Phone {
    static final int SELECT = '5', BACK = -7, RIGHT_SOFT = -6, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', STAR = '*';

    static GameState canvas;
    static GameCanvas game;

    static void start() throws Exception {
        start("src/main/jad/FeFish.jad");
    }

    static void start(String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "FeFish", "--propertiesjad", jad});
        until("the game screen", () -> GameUtil.canvas != null && GameCanvas.instance != null);
        canvas = GameUtil.canvas;
        game = GameCanvas.instance;
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void key(int code) {
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(2);
    }

    static void frames(int n) {
        try {
            Thread.sleep(n * 120L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void until(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; frames(1)) {
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Presses a key until the condition holds (one press a few frames apart). */
    static void pressUntil(int code, String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 40 && !condition.call(); i++) {
            key(code);
        }
        until(what, condition);
    }
}
