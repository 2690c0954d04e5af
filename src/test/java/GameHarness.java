import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless host once per JVM, before the tests of each class
 * that extends this, and presses its keys.
 */
public class GameHarness {
    static GameCanvas canvas;
    static GameLogic logic;

    /**
     * The system class loader lets the tests and the game share one GameLogic class and its
     * statics. The memory record store starts empty in each JVM.
     */
    static void start(String... midlet) throws Exception {
        String[] args = {"--usesystemclassloader", "--rms", "memory", "--device", "device/device.xml"};
        String[] all = new String[args.length + midlet.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(midlet, 0, all, args.length, midlet.length);
        Headless.main(all);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        start("GameMidlet");
        waitFor(() -> GameCanvas.midlet != null && GameCanvas.midlet.display.getCurrent() instanceof GameCanvas
                && ((GameCanvas) GameCanvas.midlet.display.getCurrent()).ready);
        canvas = (GameCanvas) GameCanvas.midlet.display.getCurrent();
        logic = canvas.logic;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 waits of 50 ms, 10 seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        // 120 ms spans three 40 ms frames, so update sees the key down on one frame and up on a
        // later one, as pressed needs.
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    // From the main menu, picks the round of that mode and serves with the '5' key.
    static void startRound(int mode) throws InterruptedException {
        while (logic.cursor != mode) {
            press(canvas.getKeyCode(Canvas.DOWN));
        }
        press(canvas.getKeyCode(Canvas.FIRE));
        press('5');
    }

    // Drives the ball down onto the bar (a return) or past it (a miss), and serves again.
    static void returnOrMiss(boolean hit) throws InterruptedException {
        int score = GameLogic.score;
        // The ball goes straight down at 4 per frame from 262, so its bottom crosses 276 within
        // three frames.
        logic.ballDX = 0;
        logic.ballDY = 4;
        // 60 pixels off is past the 24 that still counts as a hit.
        logic.ballX = hit ? logic.barX : logic.barX + 60;
        logic.ballY = 262;
        if (hit) {
            waitFor(() -> GameLogic.score != score);
        } else {
            waitFor(() -> logic.serving);
            press('5');
        }
    }
}
