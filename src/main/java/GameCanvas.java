/*
 * Shows a two-stage loading screen, then hands the display and keys to the game. The constructor
 * loads the loader images and starts a thread on run(). In phase 1 that thread builds
 * TileMapRenderer and GameLogic step by step, raising tick and repainting so drawLoader can
 * animate a bar and ball. In phase 2, paint shows a background and, on its fourth frame, loads
 * menus and renderer images and sets ready, after which run calls logic.update and paint draws
 * through the renderer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Runnable {
    public GameLogic logic;
    public TileMapRenderer renderer;
    private Image backImage;
    private Image ballImage;
    private Image barImage;
    /**
     * Loader animation state: drawLoader moves barX and the ball as animStep changes, and a
     * barWidth-wide clip window near clipX shows one frame of the bar image.
     */
    private static int ballX, ballY, barX, barOffset, clipX, barY, barWidth, barHeight;
    /**
     * Ball waypoints (x, y), stepped through 100 ms apart at the end of phase 1.
     */
    private static int[][] ballPath; 
    public boolean[] keyStates;
    /**
     * Set once, from drawGame, after all loading; it switches both run and paint to their game
     * branches.
     */
    public boolean ready;
    public int pendingKey; 
    public static GameMidlet midlet;
    public Runtime runtime;
    public static Thread loaderThread;
    /**
     * Any non-zero value ends the run loop and makes paint draw nothing.
     */
    public static int exitFlag = 0;
    public static byte status = 0;
    /**
     * 1 while the loader thread builds the game objects, 2 while the background shows and
     * resources load inside paint.
     */
    private static int phase = 1;
    public static boolean paused = false;
    static boolean wasHidden;

    public GameCanvas(GameMidlet midlet) {
        runtime = Runtime.getRuntime();
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        this.keyStates = new boolean[15];
        this.pendingKey = 0;
        try {
            backImage = Image.createImage("/4.png");
            barImage = Image.createImage("/loaderbar.png");
            // A failed load is ignored and leaves the image null.
            ballImage = Image.createImage("/loader_ball.png");
        }
        catch (Exception e) {
        }
        // run repaints through serviceRepaints, so each loader step is drawn before the next one
        // starts.
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    @Override
	public void run() {
        while (exitFlag == 0) {
            if (ready) {
                // The thread returns only here, once GameLogic reports nextState 1.
                logic.update();
                if (logic.nextState == 1) {
                    logic.dispose();
                    midlet.exit();
					return;
                }
            } else if (phase == 1) {
                // drawLoader paints only black until tick exceeds 3, so the bar and ball first
                // appear at the refresh after the renderer is created, with tick at 4.
                refresh();
                ballX = 120;
                ballY = 207;
                tick++;
                refresh();
                barX = 120;
                clipX = 120;
                barOffset = 120;
                barY = 220;
                barWidth = 34;
                barHeight = 32;
                tick++;
                refresh();
                ballPath = new int[][]{
                    {120, 207},
                    {135, 205},
                    {133, 176},
                    {122, 122},
                    {102, 88},
                    {94, 120}
                };
                tick++;
                refresh();
                renderer = new TileMapRenderer(this);
                tick++;
                refresh();
                logic = new GameLogic(this, this.renderer);
                tick++;
                refresh();
                this.logic.prepare();
                tick++;
                refresh();
                this.logic.begin();
                tick++;
                refresh();
                // tick stays at 7 here, so animStep no longer changes and drawLoader does not
                // overwrite these ball positions.
                for (int i = 0; i < ballPath.length; i++) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) { }
                    ballX = ballPath[i][0];
                    ballY = ballPath[i][1];
                    refresh();
                }
                // tick restarts at 0 so drawGame can count its own frames.
                tick = 0;
                phase = 2;
                try {
                    // The old background is released and collected before the next one is created.
                    backImage = null;
                    System.gc();
                    backImage = Image.createImage("/ig.png");
                } catch (Exception e) { }
            }
			else if (phase == 2) {
                try {
                    // In phase 2 this loop only repaints, about every millisecond, until drawGame
                    // sets ready.
                    Thread.sleep(1L);
                } catch (Exception e) { }
                refresh();
            }
        }
    }

    protected void hideNotify() {
        System.out.println("inside hidenotify");
        // Only a hide during phase 1 is remembered, so showNotify forces one repaint.
        if (phase == 1) {
            wasHidden = true;
        }
        if (this.logic != null) {
            if (GameLogic.menuState == 5) {
                this.logic.pauseGame();
            }
        }
    }

    protected void showNotify() {
        System.out.println("inside shownotify");
        // Nothing below runs before GameLogic has been constructed or while GameLogic.busy is set.
        if (this.logic == null) {
            return;
        }
        if (GameLogic.busy) {
            return;
        }
        if (wasHidden) {
            refresh();
            wasHidden = false;
        }
        // pauseRequested is cleared when menuState is 5, or otherwise when state is 9; the resume
        // test below may set it again.
        if (GameLogic.menuState != 5) {
            if (GameLogic.state == 9) {
                GameLogic.pauseRequested = false;
            }
        } else {
            GameLogic.pauseRequested = false;
        }
        
        // The game resumes only in these state combinations. The checks below clear pauseRequested
        // for the others.
        if (((GameLogic.mode == 0) && (GameLogic.menuState != 5)) 
            || ((GameLogic.mode == 2) && (!GameLogic.inMenu) && (GameLogic.lives > 0)) 
            || ((GameLogic.mode == 1) && (GameLogic.score != 0) && (GameLogic.lives > 0))) {
            this.logic.resumeGame();
            GameLogic.pauseRequested = true;
        }
        // These cases can never pass the resume test above, so they only clear a flag left true by
        // an earlier call. Example: mode 1, score 0, lives 3 skips resumeGame and is cleared at
        // the mode 1 check.
        if ((GameLogic.mode == 2) && (GameLogic.inMenu)) {
            GameLogic.pauseRequested = false;
            return;
        }
        if ((GameLogic.mode == 2) && (GameLogic.lives == 0)) {
            GameLogic.pauseRequested = false;
            return;
        }
        if ((GameLogic.mode == 1) && ((GameLogic.score == 0) || (GameLogic.lives == 0))) {
            GameLogic.pauseRequested = false;
            return;
        }
        
    }

    protected void paint(Graphics g) {
        if (exitFlag == 1) {
            return;
        }
        // canPaint is false for the length of a paint, so a paint that starts while another is
        // running draws nothing.
        if (!this.canPaint) {
            return;
        }
		this.canPaint = false;
        
        if (this.ready) {
            // Soft-key labels go through GameLogic.drawText, which takes no Graphics, at the
            // bottom corners x 1 and x 239; the clip is reset before the renderer paints.
            GameLogic.drawText(GameLogic.leftSoftKeyText, 1, 300, GameLogic.fontSize, Graphics.LEFT | Graphics.BOTTOM, GameLogic.textColor);
            GameLogic.drawText(GameLogic.rightSoftKeyText, 239, 300, GameLogic.fontSize, Graphics.RIGHT | Graphics.BOTTOM, GameLogic.textColor);
            g.setClip(0, 0, 240, 300);
            this.renderer.paint(g, 0, 0);
        } else if (phase == 2) {
            drawGame(g);
        } else if (phase == 1) { 
            drawLoader(g);
        }
        this.canPaint = true;
    }

    boolean canPaint = true;
    public static int tick;
    int animStep;
    int percent;
    static boolean zeroShown;
    public int keyCode;
    public int lastKeyPressed;

    /**
     * serviceRepaints blocks until the paint has run, which is how run paces the loader frames.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    private void drawLoader(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 300);
        if (tick <= 3) {
            return;
        }
        g.drawImage(backImage, 120, 120, Graphics.HCENTER | Graphics.VCENTER);
        // Integer division: tick 7 gives 700 / 170 = 4.
        percent = tick * 100 / 170;
        // barX slides the image under the fixed window. Example: barX 120 draws it at x 125,
        // showing its first 34-pixel frame; after animStep 1 subtracts 34, barX 86 draws it at 91
        // and the window shows the second frame.
        g.setClip(clipX + 5, barY, barWidth, barHeight);
        g.drawImage(barImage, barX + 5, barY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 300);
        int col = 0;
        if (animStep == 4) {
            col = barWidth;
        } else if (animStep == 5) {
            col = barWidth * 2;
        }
        // A mirrored frame chosen by animStep (first, second at step 4, third at step 5) is drawn
        // left of centre, at 120 - 34 - 5 = 81.
        g.drawRegion(barImage, col, 0, barWidth, barHeight, Sprite.TRANS_MIRROR, clipX - barWidth - 5, barY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ballImage, ballX - 5, ballY, Graphics.TOP | Graphics.LEFT);
        // zeroShown is static, so only the first frame that draws images shows 0% regardless of
        // tick.
        if (!zeroShown) {
            g.setColor(0x00FFFFFF);
            g.drawString("0%", 120, barY + 40, Graphics.TOP | Graphics.HCENTER);
            zeroShown = true;
        } else {
            g.setColor(0x00FFFFFF);
            g.drawString(percent + "%", 120, barY + 40, Graphics.TOP | Graphics.HCENTER);
        }
        
        int prev = animStep;
        int div = 5;
        // Example: tick 12 with div 5 gives (12 / 5) % 6 = 2; between ticks 130 and 158 the steps
        // are shorter.
        if (tick > 129 && tick < 159) {
            div = 2;
        }
        animStep = (tick / div) % 6;
        // Positions move only when the step changes, so repeated paints at the same tick do not
        // shift the bar or ball twice.
        if (prev != animStep) {
            if (animStep == 1) {
                barX -= barWidth;
                ballY += 20;
                ballX = 135;
            } else if (animStep == 2) {
                barX -= barWidth;
                ballY -= 20;
                ballX = 125;
            } else if (animStep == 3) {
                barX = 120;
                barOffset = 120;
                ballX = 115;
            } else if (animStep == 4) {
                barX = 120;
                barOffset += barWidth;
                ballY += 20;
                ballX = 105;
            } else if (animStep == 5) {
                barX = 120;
                barOffset += barWidth;
                ballY -= 20;
                ballX = 115;
            } else {
                 animStep = 0;
                 barX = 120;
                 barOffset = 120;
                 ballX = 125;
            }
        }
    }

    private void drawGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 300);
        g.drawImage(backImage, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
        // Frames at tick 0, 1 and 2 only show the background; the frame at tick 3 does the loading
        // inside paint, on the thread that calls paint.
        if (tick++ > 2) {
            this.logic.initMenus();
            for (int i = 0; i < 4; i++) {
                // Renderer images 4 and 5 are not loaded here.
                this.renderer.loadImage(i);
            }
            for (int i = 6; i < 13; i++) {
                this.renderer.loadImage(i);
            }
            backImage = null;
            System.gc();
            barImage = null;
            ballImage = null;
            System.gc();
            // ready is set last, after everything it enables has been loaded.
            this.ready = true;
        }
    }


    protected void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        if (this.ready) {
            // Digit keys '0' to '9' are ignored unless state is 8 and menuState is not 5.
            if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
                // Returning here also skips the lastKeyPressed update, though keyCode is already
                // stored.
                if ((GameLogic.state != 8) || (GameLogic.menuState == 5)) return;
            }
            setKeyState(keyCode, true);
        }
        this.lastKeyPressed = keyCode;
    }

    protected void keyRepeated(int keyCode) {
        if (this.ready) {
            if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
                if ((GameLogic.state != 8) || (GameLogic.menuState == 5)) return;
            }
            setKeyState(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        // Release skips the ready and digit checks, so a flag set under one game state is still
        // cleared under another.
        setKeyState(keyCode, false);
    }

    // Soft keys use slots 13 and 14; number keys 2/4/6/8/5 map to game actions.
    private void setKeyState(int keyCode, boolean pressed) {
        int newKey;
        // -21 and -22 are matched as raw codes and never go through getGameAction.
        if (keyCode == -21) {
            this.keyStates[13] = pressed;
            return;
        }
        if (keyCode == -22) {
            this.keyStates[14] = pressed;
            return;
        }
        // Digits 2, 4, 6, 8 and 5 map to directions and fire directly, whatever game actions the
        // device assigns them.
        if (keyCode == KEY_NUM2) {
            newKey = UP;
        } else if (keyCode == KEY_NUM4) {
            newKey = LEFT;
        } else if (keyCode == KEY_NUM6) {
            newKey = RIGHT;
        } else if (keyCode == KEY_NUM8) {
            newKey = DOWN;
        } else if (keyCode == KEY_NUM5) {
            newKey = FIRE;
        } else {
            // Canvas returns 0 for a key with no game action, which sets slot 0.
            newKey = getGameAction(keyCode);
        }
        // Keeps writes inside the 15-slot array.
        if (newKey < 14) {
            this.keyStates[newKey] = pressed;
        }
    }
}
