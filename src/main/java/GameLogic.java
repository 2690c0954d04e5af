import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Round state lives in static fields, so GameCanvas and the tests read it without an instance, and
 * every GameLogic shares it.
 */
public class GameLogic {
    GameCanvas canvas;
    static TileMapRenderer renderer;
    /** The kind of round picked on the main menu: 0 Practice, 1 Target, 2 Levels. */
    public static int mode;
    /** The screen: 0 main menu, 8 round, 9 round over. */
    public static int state;
    /** 5 while the pause menu is open over a round, else 0. */
    public static int menuState;
    /** True while the Levels round shows its "level cleared" menu. */
    public static boolean inMenu;
    public static int score;
    public static int lives;
    /** An interruption happened: the round opens its pause menu on the next frame. */
    public static boolean pauseRequested;
    /** True while the saved record is read or written. */
    public static boolean busy;
    // The soft-key labels that GameCanvas.paint draws in the bottom corners.
    public static String leftSoftKeyText = "";
    public static String rightSoftKeyText = "";
    public static int fontSize;
    public static int textColor;
    public int nextState;
    public boolean gameOver;
    public int level = 1;
    /** The theme of images 22-24, the suffix of their file names. */
    public int suffixIndex;
    public String[][] suffixes = {{"red"}, {"green"}, {"blue"}, {"gold"}};
    String[] menuItems;
    int cursor;
    // The bar rides at y 280. The ball's position and speed are in world pixels.
    int barX, ballX, ballY, ballDX, ballDY;
    boolean serving;
    /**
     * Indexed by the key numbers of canvas.keyStates: the Canvas game actions, with 13 and 14 as
     * the left and right soft keys.
     */
    private boolean[] held = new boolean[15];
    private boolean[] pressed = new boolean[15];

    public GameLogic(GameCanvas canvas, TileMapRenderer renderer) {
        this.canvas = canvas;
        // The renderer is static, so the last GameLogic built decides which renderer every
        // instance and drawText use.
        GameLogic.renderer = renderer;
    }

    public void prepare() {
        // Sprite 0 is the 8 x 8 ball and sprite 1 the 40 x 8 bar. Each row is width, height, 0,
        // then the anchor (the centre) that paint reads from [3] and [4].
        renderer.spriteInfo = new byte[][] {{8, 8, 0, 4, 4}, {40, 8, 0, 20, 4}};
        renderer.spriteBlockStarts = new short[] {0, 1};
        TileMapRenderer.imageCount = 25;
        renderer.fontBase = 6;
        renderer.fontWidth = 8;
        renderer.fontHeight = 12;
        renderer.altFontBase = 8;
        renderer.altFontWidth = 6;
        renderer.altFontHeight = 8;
        // The field is 60 x 40 tiles, two screens wide: walls (tile 1) on the top, left and
        // right, floor (tile 0) elsewhere.
        renderer.mapStride = 60;
        // 60 tiles of 8 pixels make 480 and 40 make 320; the wall limits in updateRound, with
        // walls 8 pixels thick, rest on these sizes.
        renderer.worldWidth = 480;
        renderer.worldHeight = 320;
        renderer.tiles = new short[60 * 40];
        for (int i = 0; i < renderer.tiles.length; i++) {
            if (i < 60 || i % 60 == 0 || i % 60 == 59) {
                renderer.tiles[i] = 1;
            }
        }
        renderer.allocateBuffers();
        renderer.createBuffer(30, 40);
        // Read through this class: the emulator knows no current MIDlet while the MIDlet is built.
        try {
            renderer.tileSheets[0] = Image.createImage(getClass().getResourceAsStream("/tiles.png"));
        } catch (Exception e) {
            System.out.println("createpng excep tiles " + e);
        }
        // The end is exclusive: 0 to 2 loads the ball and the bar.
        renderer.loadSpriteRange(0, 2);
        renderer.centerOn(0, 0);
    }

    // A saved live round comes back with its pause menu open; anything else starts at the menu.
    public void begin() {
        busy = true;
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() > 0) {
                // Record 1 is the one saveGame adds first, since record IDs start at 1.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int savedMode = in.readInt();
                int savedState = in.readInt();
                int savedScore = in.readInt();
                int savedLives = in.readInt();
                int savedLevel = in.readInt();
                int savedTheme = in.readInt();
                // Only a live round comes back; a round-over record, or one with no lives left,
                // leaves the main menu.
                if (savedState == 8 && savedLives > 0) {
                    // startRound resets score, lives, level and theme, so the saved values must be
                    // set after it, not before.
                    startRound(savedMode);
                    score = savedScore;
                    lives = savedLives;
                    level = savedLevel;
                    setTheme(savedTheme);
                    menuState = 5;
                    // This comes after startRound's resumeGame, so the round stays paused.
                    pauseGame();
                } else {
                    state = 0;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("load excep " + e);
        }
        // Reached after a failed read too, since every exception is caught above.
        busy = false;
    }

    public void initMenus() {
        menuItems = new String[] {"PRACTICE", "TARGET", "LEVELS", "EXIT"};
        setLabels();
    }

    // One frame. A menu key acts once per press, so only keys that were up last frame count.
    public void update() {
        for (int i = 0; i < 15; i++) {
            pressed[i] = canvas.keyStates[i] && !held[i];
            held[i] = canvas.keyStates[i];
        }
        // Outside a round the request is dropped, not kept for later.
        if (pauseRequested) {
            pauseRequested = false;
            if (state == 8) {
                menuState = 5;
                pauseGame();
            }
        }
        if (state == 0) {
            updateMenu();
        } else if (state == 8) {
            updateRound();
        } else if (pressed[Canvas.FIRE] || pressed[13] || pressed[14]) {
            state = 0;
        }
        draw();
        canvas.refresh();
        // With 40 ms between frames there are at most 25 frames a second, so a speed of 3 is at
        // most 75 pixels a second.
        try {
            Thread.sleep(40L);
        } catch (Exception e) { }
    }

    private void updateMenu() {
        if (pressed[Canvas.UP]) {
            // Adding 3 instead of subtracting 1 keeps the remainder non-negative: 0 goes to 3.
            cursor = (cursor + 3) % 4;
        }
        if (pressed[Canvas.DOWN]) {
            cursor = (cursor + 1) % 4;
        }
        boolean pick = pressed[Canvas.FIRE] || pressed[13];
        // nextState 1 ends the MIDlet; StartTest sees the game loop stop.
        if (pressed[14] || pick && cursor == 3) {
            nextState = 1;
        } else if (pick) {
            startRound(cursor);
        }
    }

    private void startRound(int newMode) {
        mode = newMode;
        state = 8;
        menuState = 0;
        inMenu = false;
        gameOver = false;
        lives = 3;
        level = 1;
        // Target counts returns down from 10; the other modes count up from 0.
        score = (mode == 1) ? 10 : 0;
        setTheme(0);
        barX = 240;
        serving = true;
        // A camera at barX - 120 puts the bar in the middle of the 240-pixel view.
        renderer.centerOn(barX - 120, 0);
        resumeGame();
    }

    // A change of theme unloads images 22-24, so that they load again in the new theme.
    private void setTheme(int theme) {
        // Asking for the same theme keeps the loaded images.
        if (theme != suffixIndex) {
            suffixIndex = theme;
            for (int i = 22; i < 25; i++) {
                renderer.unloadImage(i);
            }
        }
    }

    private void updateRound() {
        if (menuState == 5) {
            // The pause menu: the left soft key resumes, the right one quits to the main menu.
            if (pressed[13]) {
                menuState = 0;
                resumeGame();
            } else if (pressed[14]) {
                menuState = 0;
                state = 0;
            }
            return;
        }
        if (pressed[14]) {
            menuState = 5;
            pauseGame();
            return;
        }
        if (inMenu) {
            // Level cleared: the left soft key goes on to the next level, its theme and speed.
            if (pressed[13]) {
                inMenu = false;
                level++;
                // Themes cycle: level 5 gives (5 - 1) % 4 = 0 again.
                setTheme((level - 1) % 4);
                serving = true;
            }
            return;
        }
        // Paused with no menu open, the round holds still.
        if (GameCanvas.paused) {
            return;
        }
        if (canvas.keyStates[Canvas.LEFT]) {
            barX -= 6;
        }
        if (canvas.keyStates[Canvas.RIGHT]) {
            barX += 6;
        }
        // 28 is the 8-pixel wall plus half the 40-pixel bar; 452 is 480 - 28.
        barX = Math.max(28, Math.min(452, barX));
        renderer.scrollTo(barX - 120, 0);
        if (serving) {
            // A ball centre of 272 puts its bottom at 276, the bar's top (centre 280, half height
            // 4).
            ballX = barX;
            ballY = 272;
            if (pressed[Canvas.FIRE]) {
                serving = false;
                // Levels serves faster each level: level 1 at 3, level 2 at 4. With ballDY =
                // -ballDX the serve leaves at 45 degrees.
                ballDX = (mode == 2) ? 2 + level : 3;
                ballDY = -ballDX;
            }
            return;
        }
        // The bottom is taken before the move, so the ball is seen crossing y 276 even when one
        // step skips past it.
        int bottom = ballY + 4;
        ballX += ballDX;
        ballY += ballDY;
        // The ball (8 x 8) bounces off the side walls and the top wall, 8 pixels thick.
        if (ballX < 12) {
            // abs, not negation, so a ball still inside the wall next frame keeps heading out
            // instead of flipping back.
            ballDX = Math.abs(ballDX);
        }
        if (ballX > 468) {
            ballDX = -Math.abs(ballDX);
        }
        if (ballY < 12) {
            ballDY = Math.abs(ballDY);
        }
        // The ball returns when its bottom crosses the bar's top edge (y 276) above the bar.
        if (ballDY > 0 && bottom <= 276 && ballY + 4 > 276 && Math.abs(ballX - barX) < 24) {
            // The 24 is half the bar plus half the ball, 20 + 4.
            ballDY = -ballDY;
            if (mode == 1) {
                // Target counts down from 10, and 0 wins the round.
                if (--score == 0) {
                    state = 9;
                }
            } else {
                score++;
                // Levels: every 10 returns clear the level.
                if (mode == 2 && score % 10 == 0) {
                    inMenu = true;
                }
            }
        } else if (ballY > 324) {
            // A miss: served again, and in Target and Levels a life is lost.
            serving = true;
            // In Practice the && stops at mode != 0, so its lives stay 3.
            if (mode != 0 && --lives == 0) {
                // gameOver tells a lost round from Target's win on the round-over screen.
                gameOver = true;
                state = 9;
            }
        }
    }

    private void setLabels() {
        if (state == 0) {
            leftSoftKeyText = "SELECT";
            rightSoftKeyText = "EXIT";
        } else if (state == 9) {
            leftSoftKeyText = "OK";
            rightSoftKeyText = "OK";
        } else if (menuState == 5) {
            leftSoftKeyText = "RESUME";
            rightSoftKeyText = "QUIT";
        } else {
            leftSoftKeyText = inMenu ? "NEXT" : "";
            rightSoftKeyText = "PAUSE";
        }
    }

    // Queues the frame: sprites in world coordinates, the HUD and the menus in screen coordinates.
    private void draw() {
        renderer.clearCommands();
        // Labels are set every frame, so they follow state changes made anywhere.
        setLabels();
        if (state == 0) {
            // These are screen coordinates; image adds the camera.
            image(0, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
            image(3, 50, 104 + cursor * 26, Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < 4; i++) {
                drawText(menuItems[i], 120, 98 + i * 26, 0, Graphics.HCENTER | Graphics.TOP, (i == cursor) ? 1 : 0);
            }
            return;
        }
        // World coordinates: the bar and ball scroll with the camera, the HUD does not.
        renderer.addSprite(barX, 280, 1, 0, 0);
        renderer.addSprite(ballX, ballY, 0, 0, 0);
        image(2, 0, 0, Graphics.LEFT | Graphics.TOP);
        image(22, 4, 4, Graphics.LEFT | Graphics.TOP);
        drawText("" + score, 20, 6, 1, Graphics.LEFT | Graphics.TOP, 0);
        image(23, 84, 4, Graphics.LEFT | Graphics.TOP);
        drawText("" + lives, 100, 6, 1, Graphics.LEFT | Graphics.TOP, 0);
        if (mode == 2) {
            image(24, 164, 4, Graphics.LEFT | Graphics.TOP);
            drawText("" + level, 180, 6, 1, Graphics.LEFT | Graphics.TOP, 0);
        }
        if (state == 9) {
            dialog(gameOver ? "GAME OVER" : "YOU WIN", "SCORE " + score);
        } else if (menuState == 5) {
            dialog("PAUSED", "");
        } else if (inMenu) {
            dialog("LEVEL " + level + " CLEARED", "");
        }
    }

    private void dialog(String title, String line) {
        image(1, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        drawText(title, 120, 128, 0, Graphics.HCENTER | Graphics.TOP, 1);
        drawText(line, 120, 156, 0, Graphics.HCENTER | Graphics.TOP, 0);
    }

    private static void image(int index, int x, int y, int anchor) {
        // paint subtracts the camera, so adding it here keeps the image fixed on screen.
        renderer.addImage(x + renderer.cameraX, y + renderer.cameraY, index, 0, anchor);
    }

    /**
     * Queues one glyph per character. x and y are screen coordinates with a Graphics anchor (LEFT,
     * RIGHT or HCENTER with TOP or BOTTOM); paint subtracts the camera, so it is added here.
     */
    public static void drawText(String text, int x, int y, int font, int anchor, int color) {
        int width = (font == 0) ? renderer.fontWidth : renderer.altFontWidth;
        int height = (font == 0) ? renderer.fontHeight : renderer.altFontHeight;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= text.length() * width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            // "AB" in font 0 centred at 120 starts at 120 - 2 * 8 / 2 = 112; right-anchored in
            // font 1 at 239 it starts at 239 - 12 = 227.
            x -= text.length() * width / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            // Bottom-anchored in font 1 at y 300, the glyphs start at 292.
            y -= height;
        }
        for (int i = 0; i < text.length(); i++) {
            renderer.addGlyph(x + i * width + renderer.cameraX, y + renderer.cameraY, text.charAt(i), color, font);
        }
    }

    public void pauseGame() {
        GameCanvas.paused = true;
    }

    public void resumeGame() {
        GameCanvas.paused = false;
    }

    // Writes mode, state, score, lives, level and theme to the one record.
    public void saveGame() {
        busy = true;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mode);
            out.writeInt(state);
            out.writeInt(score);
            out.writeInt(lives);
            out.writeInt(level);
            out.writeInt(suffixIndex);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("game", true);
            // The first save adds record 1 and later saves overwrite it, so the store keeps one
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save excep " + e);
        }
        busy = false;
    }

    // Saves, so that the record says what was on screen at exit, and releases the buffer.
    public void dispose() {
        saveGame();
        renderer.releaseBuffer();
    }
}
