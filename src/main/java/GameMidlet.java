/*
 * Entry point that creates the game canvas and makes it the current display from the constructor.
 * exit signals the canvas through exitFlag, drops the canvas, waits briefly and notifies the
 * platform that the MIDlet has ended. pauseApp reads the canvas's logic object to decide whether
 * to save only, or to save and also pause a running round.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    /**
     * Built in the field initializer, so the canvas exists before the constructor shows it.
     */
    private GameCanvas gameCanvas = new GameCanvas(this);
    public Display display = Display.getDisplay(this);
    /**
     * Set by pauseApp when it pauses an active round; nothing in this class clears it.
     */
    public boolean wasPaused;

    public GameMidlet() {
        display.setCurrent(gameCanvas);
    }

    protected void startApp() {
        System.out.println("inside startapp");
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Exceptions, including an interrupted sleep, are swallowed, so exit returns silently.
     */
    public void exit() {
        try {
            System.gc();
            // The flag is set before the reference is dropped, and the 100 ms sleep gives a thread
            // polling exitFlag time to see it before notifyDestroyed.
            gameCanvas.exitFlag = 1;
            gameCanvas = null;
            Thread.sleep(100L);
            destroyApp(true);
            notifyDestroyed();
        } catch (Exception exception) {
        }
    }

    // Saves the game when interrupted; a round in progress is also paused.
    protected void pauseApp() {
        // exit sets gameCanvas to null, so a pause arriving after exit does nothing.
        if (gameCanvas != null && gameCanvas.logic != null) {
            if (gameCanvas.logic.gameOver)
                return;
            if (gameCanvas.logic.state == 9) {
                gameCanvas.logic.saveGame();
                gameCanvas.logic.pauseRequested = true;
            } else if (gameCanvas.logic.menuState == 5) {
                gameCanvas.logic.saveGame();
                gameCanvas.logic.pauseRequested = true;
            } else {
                // In this branch menuState is never 5, so mode 0 always pauses here; for modes 1
                // and 2 the blocks below cover the opposite lives and score cases with a save
                // only.
                if (gameCanvas.logic.mode == 0 && gameCanvas.logic.menuState != 5 || gameCanvas.logic.mode == 2 && (!gameCanvas.logic.inMenu && gameCanvas.logic.lives > 0) || gameCanvas.logic.mode == 1 && (gameCanvas.logic.score != 0 && gameCanvas.logic.lives > 0)) {
                    wasPaused = true;
                    gameCanvas.logic.saveGame();
                    gameCanvas.logic.pauseRequested = true;
                    gameCanvas.logic.pauseGame();
                }
                if (gameCanvas.logic.mode == 2) {
                    if (gameCanvas.logic.inMenu) {
                        gameCanvas.logic.saveGame();
                        gameCanvas.logic.pauseRequested = true;
                    } else if (gameCanvas.logic.lives == 0) {
                        gameCanvas.logic.saveGame();
                        gameCanvas.logic.pauseRequested = true;
                    }
                }
                if (gameCanvas.logic.mode == 1 && (gameCanvas.logic.score == 0 || gameCanvas.logic.lives == 0)) {
                    gameCanvas.logic.saveGame();
                    gameCanvas.logic.pauseRequested = true;
                }
            }
        }
    }
}
