/*
 * Checks sprite loading, camera clamping, painting at a scrolled camera and the glyph positions
 * drawText queues, on one renderer that GameLogic.prepare fills with no game running. The tests
 * share that renderer and have no fixed order, so each one sets the camera it relies on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The engine rules the start rests on, on a renderer that GameLogic.prepare fills.
public class RendererTest {
    static TileMapRenderer renderer;

    @BeforeClass
    public static void prepareARenderer() throws Exception {
        // Starts the emulator host with no MIDlet named, so the lcdui calls in prepare have a host
        // without the game starting.
        GameHarness.start();
        renderer = new TileMapRenderer(null);
        // prepare touches only the renderer, so the canvas can be null.
        new GameLogic(null, renderer).prepare();
    }

    @Test
    public void loadSpriteRangeFindsItsBlockAndGoesOnIntoTheNextFile() {
        // prepare loaded 0 to 2: the ball from sprPng0, then the bar from sprPng1.
        assertEquals(8, renderer.sprites[0].getWidth());
        assertEquals(40, renderer.sprites[1].getWidth());
        renderer.unloadSprite(0);
        renderer.unloadSprite(1);
        // Only sprite 1 is asked for, so sprite 0 stays unloaded.
        renderer.loadSpriteRange(1, 2);
        assertNull(renderer.sprites[0]);
        assertEquals(40, renderer.sprites[1].getWidth());
    }

    @Test
    public void theCameraStaysInsideTheMap() {
        renderer.centerOn(1000, 0);
        // Past the right edge the camera stops at the map width less the 240-pixel screen.
        assertEquals(480 - 240, renderer.cameraX);
        renderer.scrollTo(-50, 0);
        assertEquals(0, renderer.cameraX);
        renderer.scrollTo(100, 0);
        assertEquals(100, renderer.cameraX);
    }

    @Test
    public void paintDrawsAtTheCameraTheMapWasScrolledDownTo() {
        // A map taller than the buffer, scrolled 40 pixels down: a red square at world y 50 shows
        // at screen y 10.
        renderer.worldHeight = 640;
        renderer.centerOn(0, 40);
        renderer.clearCommands();
        renderer.addShape(0, 255, 0, 0, 0);
        renderer.addShape(0, 50, 4, 4, 5);
        Image screen = Image.createImage(240, 320);
        renderer.paint(screen.getGraphics(), 0, 0);
        // Reset before the asserts, so even a failure leaves the 320-pixel map for the other
        // tests.
        renderer.worldHeight = 320;
        int[] pixel = new int[1];
        // Reads the single pixel at screen x 1, y 11, inside the square that should start at
        // screen y 10.
        screen.getRGB(pixel, 0, 1, 1, 11, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void drawTextAnchorsGiveTheGlyphPositionsPaintDraws() throws Exception {
        renderer.centerOn(100, 0);
        renderer.clearCommands();
        GameLogic.drawText("AB", 10, 20, 0, Graphics.LEFT | Graphics.TOP, 0);
        GameLogic.drawText("AB", 239, 300, 1, Graphics.RIGHT | Graphics.BOTTOM, 1);
        GameLogic.drawText("AB", 120, 50, 0, Graphics.HCENTER | Graphics.TOP, 0);
        // drawCommands is private, so it is read by reflection.
        Field field = TileMapRenderer.class.getDeclaredField("drawCommands");
        field.setAccessible(true);
        short[] commands = (short[]) field.get(renderer);
        // Each glyph is x, y, char, colour, font, type 4; paint draws it at x - cameraX.
        int[][] expected = {{10, 20, 'A', 0, 0}, {18, 20, 'B', 0, 0}, {227, 292, 'A', 1, 1}, {233, 292, 'B', 1, 1},
            {112, 50, 'A', 0, 0}, {120, 50, 'B', 0, 0}};
        // RIGHT with font 1 (6 wide, 8 high) puts AB at 239 - 12 = 227 and BOTTOM puts it at 300 -
        // 8 = 292; HCENTER with font 0 gives 120 - 16 / 2 = 112. Six glyphs at six shorts each
        // make 36.
        assertEquals(expected.length * 6, TileMapRenderer.commandCount);
        for (int i = 0; i < expected.length; i++) {
            // y is compared as stored, so this rests on centerOn(100, 0) leaving cameraY at 0.
            assertEquals(expected[i][0], commands[i * 6] - renderer.cameraX);
            for (int j = 1; j < 5; j++) {
                assertEquals(expected[i][j], commands[i * 6 + j]);
            }
            assertEquals(4, commands[i * 6 + 5]);
        }
    }
}
