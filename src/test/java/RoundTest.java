/*
 * Each test starts from the main menu, plays one mode through GameHarness and checks the score,
 * lives, round-over and level-cleared states that updateRound sets.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// Each round as the main menu starts it, played through the keys with the ball driven onto or past the bar.
public class RoundTest extends GameHarness {
    /**
     * Clears whatever the previous test left: in a live round, -22 pauses and then quits, and FIRE
     * dismisses the round-over screen.
     */
    @Before
    public void backToTheMainMenu() throws Exception {
        if (GameLogic.state == 8) {
            press(-22);
            press(-22);
        } else if (GameLogic.state == 9) {
            press(canvas.getKeyCode(Canvas.FIRE));
        }
        assertEquals(0, GameLogic.state);
    }

    @Test
    public void practiceReturnsScoreAndMissesCostNothing() throws Exception {
        startRound(0);
        assertEquals(8, GameLogic.state);
        assertFalse(logic.serving);
        returnOrMiss(true);
        assertEquals(1, GameLogic.score);
        returnOrMiss(false);
        assertEquals(1, GameLogic.score);
        // Practice skips the life count, so a miss leaves all 3.
        assertEquals(3, GameLogic.lives);
    }

    @Test
    public void targetCountsDownAndItsLastLifeEndsTheRoundInGameOver() throws Exception {
        startRound(1);
        assertEquals(10, GameLogic.score);
        returnOrMiss(true);
        assertEquals(9, GameLogic.score);
        returnOrMiss(false);
        returnOrMiss(false);
        assertEquals(1, GameLogic.lives);
        assertFalse(logic.gameOver);
        returnOrMiss(false);
        assertEquals(9, GameLogic.state);
        assertTrue(logic.gameOver);
        press(canvas.getKeyCode(Canvas.FIRE));
        // A new round resets lives and gameOver; the cursor is still on Target, so no DOWN is
        // pressed.
        startRound(1);
        assertEquals(3, GameLogic.lives);
        assertFalse(logic.gameOver);
    }

    @Test
    public void levelsClearsLevelOneAfterTenReturnsAndMovesToTheNextTheme() throws Exception {
        startRound(2);
        for (int i = 0; i < 10; i++) {
            assertFalse(GameLogic.inMenu);
            returnOrMiss(true);
        }
        // The frame sets the score before inMenu, and returnOrMiss waits only for the score, so
        // inMenu is awaited separately.
        waitFor(() -> GameLogic.inMenu);
        press(-21);
        assertEquals(2, logic.level);
        // Level 2 takes theme (2 - 1) % 4 = 1, which unloads images 22 to 24.
        assertEquals(1, logic.suffixIndex);
        waitFor(() -> canvas.renderer.images[22] != null);
        // suffixes[1][0] is "green", so the reloaded image 22 should match that file's top-left
        // pixel.
        Image expected = Image.createImage("/22_" + logic.suffixes[1][0] + ".png");
        int[] shown = new int[1];
        int[] file = new int[1];
        canvas.renderer.images[22].getRGB(shown, 0, 1, 0, 0, 1, 1);
        expected.getRGB(file, 0, 1, 0, 0, 1, 1);
        assertEquals(file[0], shown[0]);
        press('5');
        // Levels serves at 2 + level = 4, where the other modes serve at 3.
        assertTrue(logic.ballDX > 3);
    }
}
