/*
 * Runs in name order on one shared game, so each test starts where the last one left off. Test a
 * saves a Target round, b quits it and reloads it with begin(), and c plays that restored round to
 * a win and then loses a new one.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Interruptions as the host sends them (pauseApp, showNotify) and the saved record that begin() reads.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameHarness {
    // The saved record: mode, state, score, lives, level, theme.
    static int[] record() throws Exception {
        // The false flag opens the store without creating it, so this throws if nothing has been
        // saved yet.
        RecordStore store = RecordStore.openRecordStore("game", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            values[i] = in.readInt();
        }
        store.closeRecordStore();
        return values;
    }

    @Test
    public void a_pauseAppInATargetRoundSavesItAndShowNotifyBringsUpThePauseMenu() throws Exception {
        startRound(1);
        returnOrMiss(true);
        returnOrMiss(false);
        GameCanvas.midlet.pauseApp();
        assertTrue(GameCanvas.paused);
        // One return took Target's 10 to 9 and one miss took 3 lives to 2; level 1 and theme 0 are
        // as startRound set them.
        assertArrayEquals(new int[] {1, 8, 9, 2, 1, 0}, record());
        canvas.showNotify();
        waitFor(() -> GameLogic.menuState == 5 && GameCanvas.paused);
        int y = logic.ballY;
        Thread.sleep(200);
        assertEquals(y, logic.ballY);
        // Resume: the round moves again.
        press(-21);
        assertEquals(0, GameLogic.menuState);
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void b_theSavedRoundComesBackPausedWithItsScoreAndLives() throws Exception {
        // The first -22 opens the pause menu, and the second takes its quit branch back to state
        // 0, which writes no record.
        press(-22);
        press(-22);
        assertEquals(0, GameLogic.state);
        // The record from test a holds state 8 and 2 lives, so begin() restarts Target and puts
        // score 9 and lives 2 over startRound's 10 and 3.
        logic.begin();
        assertEquals(8, GameLogic.state);
        assertEquals(5, GameLogic.menuState);
        assertEquals(1, GameLogic.mode);
        assertEquals(9, GameLogic.score);
        assertEquals(2, GameLogic.lives);
        assertTrue(GameCanvas.paused);
    }

    @Test
    public void c_pauseAppOnTheRoundOverScreenSavesWithoutPausing() throws Exception {
        press(-21);
        press('5');
        // Starting from score 9, nine returns bring Target to 0 and state 9, a win.
        while (GameLogic.state == 8) {
            returnOrMiss(true);
        }
        assertEquals(9, GameLogic.state);
        assertFalse(logic.gameOver);
        GameCanvas.midlet.pauseApp();
        assertFalse(GameCanvas.paused);
        assertEquals(9, record()[1]);
        // A lost round is neither saved nor paused.
        press(canvas.getKeyCode(Canvas.FIRE));
        startRound(1);
        for (int i = 0; i < 3; i++) {
            returnOrMiss(false);
        }
        assertTrue(logic.gameOver);
        GameCanvas.midlet.pauseApp();
        assertFalse(GameCanvas.paused);
        assertEquals(9, record()[1]);
        // The score 0 belongs to the won round, while the lost round ended at 10, so the record
        // was not rewritten.
        assertEquals(0, record()[2]);
    }
}
