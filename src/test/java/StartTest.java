/*
 * Runs in name order because the second test ends the MIDlet, and the first leaves the cursor on
 * Exit for it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

// The game as GameMidlet starts it: loading, the main menu and its Exit item (last: it ends the game).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
    @Test
    public void loadingEndsAtTheMainMenuWithEveryResource() throws Exception {
        assertEquals(0, GameLogic.state);
        assertEquals("SELECT", GameLogic.leftSoftKeyText);
        assertEquals("EXIT", GameLogic.rightSoftKeyText);
        int[] loaded = {0, 1, 2, 3, 6, 7, 8, 9, 10, 11, 12};
        for (int i : loaded) {
            assertNotNull("image " + i, canvas.renderer.images[i]);
        }
        assertNotNull(canvas.renderer.tileSheets[0]);
        assertNotNull(canvas.renderer.sprites[0]);
        assertNotNull(canvas.renderer.sprites[1]);
        press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, logic.cursor);
        press(canvas.getKeyCode(Canvas.UP));
        press(canvas.getKeyCode(Canvas.UP));
        // UP from 1 gives (1 + 3) % 4 = 0, and a second UP wraps to 3, Exit.
        assertEquals(3, logic.cursor);
    }

    @Test
    public void theExitItemEndsTheMidlet() throws Exception {
        waitFor(() -> logic.cursor == 3);
        // Kept before the press so the thread can still be joined after the game ends.
        Thread loop = GameCanvas.loaderThread;
        press(canvas.getKeyCode(Canvas.FIRE));
        // FIRE on item 3 sets nextState to 1 rather than starting a round.
        assertEquals(1, logic.nextState);
        // The loop thread must stop within 2 seconds and leave exitFlag at 1.
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertEquals(1, GameCanvas.exitFlag);
        // notifyDestroyed hands the emulator back to its launcher.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
