/*
 * Draws a scrolling map of 8×8-pixel tiles plus a queue of shapes, sprites, images, clips and text
 * glyphs. The map lives in an off-screen image used as a ring buffer two tiles larger than the
 * view per axis: centerOn fills it whole, and scrollTo moves the camera and redraws only cells
 * that scroll in, spreading a new column or row over the eight pixels of one tile's movement.
 * Callers queue commands with the add methods between clearCommands calls, and paint blits the
 * wrapped buffer and then replays the queue relative to the camera. Images and sprites load lazily
 * from resources and can be dropped with the unload methods.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMapRenderer {
    private int bufferCols;
    private int bufferRows;
    private int bufferPixelWidth;
    private int bufferPixelHeight;
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * Map pixel that the buffer's origin stands for; kept at camera minus 8 except where clamping
     * at a world edge separates them.
     */
    private int mapPixelX;
    private int mapPixelY;
    /**
     * Top-left map pixel shown; queued positions subtract it to get screen coordinates.
     */
    public int cameraX;
    public int cameraY;
    public int flags = 0;
    public Image[] tileSheets;
    public static int screenWidth;
    /**
     * One byte record per sprite; its length sizes the sprites table and bytes 3 and 4 give the
     * offsets paint applies per transform.
     */
    public byte[][] spriteInfo;
    public Image[] images;
    public static int imageCount;
    /**
     * Map cells read as tileCol + tileRow * mapStride; each short packs sheet column in bits 0-3,
     * sheet choice in bit 4, sheet row in bits 5-8 and horizontal mirroring in bit 15.
     */
    public short[] tiles;
    public int mapStride;
    public int layerCount;
    public int worldWidth;
    public int worldHeight;
    public int spriteOffsetX = 0;
    public int spriteOffsetY = 0;
    /**
     * First sprite index held in each sprPng resource; loadSpriteRange's search expects them
     * ascending.
     */
    public short[] spriteBlockStarts;
    public int fontBase;
    public int altFontBase;
    public int charWidth;
    public int charHeight;
    public int charBase;
    char charCode;
    public int fontWidth;
    public int fontHeight;
    public int altFontWidth;
    public int altFontHeight;
    public Sprite[] sprites;
    /**
     * 5000 shorts hold at most 833 six-short commands.
     */
    private short[] drawCommands;
    /**
     * Static, so shared by every renderer instance; it counts shorts, not commands.
     */
    public static int commandCount;
    GameCanvas canvas;
    /**
     * Holds the real suffix index while loadImage substitutes another; -1 means nothing to
     * restore.
     */
    public static int savedSuffixIndex = -1;

    public TileMapRenderer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * spriteInfo and imageCount must be set first, since they size the sprite and image tables.
     */
    public void allocateBuffers() {
        sprites = new Sprite[spriteInfo.length];
        drawCommands = new short[5000];
        images = new Image[imageCount];
        tileSheets = new Image[2];
    }

    /**
     * Two extra tiles per axis give an 8-pixel margin on each side; cols 30 and rows 40 make a
     * 256×336-pixel buffer.
     */
    public void createBuffer(int cols, int rows) {
        bufferCols = cols + 2;
        bufferRows = rows + 2;
        bufferPixelWidth = cols + 2 << 3;
        bufferPixelHeight = rows + 2 << 3;
        // Drops the old image before allocating the new one, so both need not be held at once.
        releaseBuffer();
        bufferImage = Image.createImage(bufferPixelWidth, bufferPixelHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    public void releaseBuffer() {
        bufferImage = null;
        bufferGraphics = null;
    }

    // A non-zero compareOffset skips tiles equal to the tile at that offset in the map.
    private void drawTileRegion(int destX, int destY, int width, int height,
            int compareOffset) {
        // Buffer pixels are map pixels modulo the buffer size: wrapCol is the buffer column
        // holding the left-most loaded tile, baseCol the map column that buffer column 0 stands
        // for, and columns left of wrapCol hold tiles one buffer width further right.
        int wrapCol = (mapPixelX >> 3) % bufferCols;
        int wrapRow = (mapPixelY >> 3) % bufferRows;
        // Partial refresh progress: after mapPixelX & 7 pixels of movement, that many eighths of
        // column wrapCol already hold the next tile; bufferRows 16 with mapPixelX & 7 = 3 gives 6,
        // so rows 0-5 of that column map one buffer width further.
        int wrapColRow = ((mapPixelX & 7) * bufferRows) >> 3;
        int wrapRowCol = ((mapPixelY & 7) * bufferCols) >> 3;
        int baseCol = (mapPixelX >> 3) - wrapCol;
        int baseRow = (mapPixelY >> 3) - wrapRow;
        int stripHeight;
        // Splits the region into pieces that never cross an 8-pixel cell, so each piece comes from
        // one tile, wrapping y and x at the buffer edges.
        for (int y = destY; height > 0; height -= stripHeight) {
            // y = 13 gives a 3-pixel strip reaching the boundary at 16.
            stripHeight = 8 - (y & 7);
            if (stripHeight > height)
                stripHeight = height;
            int x = destX;
            int stripWidth;
            for (int remainingWidth = width; remainingWidth > 0; remainingWidth -= stripWidth) {
                stripWidth = 8 - (x & 7);
                if (stripWidth > remainingWidth)
                    stripWidth = remainingWidth;
                int tileCol = baseCol + (x >> 3);
                int tileRow = baseRow + (y >> 3);
                if ((x >> 3 < wrapCol)
                        || ((x >> 3 == wrapCol) && (y >> 3 < wrapColRow)))
                    tileCol += bufferCols;
                if ((y >> 3 < wrapRow)
                        || (((y >> 3 == wrapRow)) && (x >> 3 < wrapRowCol)))
                    tileRow += bufferRows;
                // A cell outside the tiles array throws and the empty catch skips it.
                int tileIndex = tileCol + tileRow * mapStride;
                try {
                    short tile = tiles[tileIndex];
                    // compareOffset points at the map cell that last filled this buffer cell, so
                    // an identical tile is left as drawn. Source x is (tile & 15) * 8 and source y
                    // (tile & 480) >> 2, the sheet row times 8; tile 0x8025 means sheet 0, column
                    // 5, row 1, mirrored, with the source x reflected inside the tile.
                    if (compareOffset == 0 || tile != tiles[tileIndex + compareOffset])
                        if ((tile & 1 << 15) == 0)
                            bufferGraphics.drawRegion(
                                    tileSheets[(tile & 16) >> 4],
                                    ((tile & 15) << 3) + (x & 7),
                                    ((tile & 480) >> 2) + (y & 7), stripWidth,
                                    stripHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                        else
                            bufferGraphics.drawRegion(
                                    tileSheets[(tile & 16) >> 4],
                                    ((tile & 15) << 3) + 8 - (x & 7)
                                            - stripWidth,
                                    ((tile & 480) >> 2) + (y & 7), stripWidth,
                                    stripHeight, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                } catch (Exception exception) {
                }
                // Wraps so a region may straddle the buffer's right edge.
                x += stripWidth;
                if (x >= bufferPixelWidth)
                    x -= bufferPixelWidth;
            }
            y += stripHeight;
            if (y >= bufferPixelHeight)
                y -= bufferPixelHeight;
        }
    }

    private int clamp(int value, int min, int max) {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }

    /**
     * Loads "/i.png" only into an empty slot; images 22-24 use "/i_" plus the first string of the
     * current suffixes entry. A failure prints and leaves the slot null, so the next paint needing
     * it tries again.
     */
    public void loadImage(int i) {
        try {
            if (images[i] == null) {
                if (i != 22 && i != 23 && i != 24) {
                    images[i] = Image.createImage("/" + i + ".png");
                } else {
                    // For image 23, suffix indexes 0 and 3 are replaced by 1 for this load, with
                    // the real index parked in savedSuffixIndex and restored right after.
                    if ((i == 23 && (canvas.logic.suffixIndex == 0 || canvas.logic.suffixIndex == 3))) {
                        savedSuffixIndex = canvas.logic.suffixIndex;
                        canvas.logic.suffixIndex = 1;
                    }
                    images[i] = Image.createImage("/" + i + "_" + canvas.logic.suffixes[canvas.logic.suffixIndex][0] + ".png");
                    if (savedSuffixIndex != -1) {
                        canvas.logic.suffixIndex = savedSuffixIndex;
                        savedSuffixIndex = -1;
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("createpng excep " + i);
        }
    }

    /**
     * Only clears the slot, so paint reloads the image on demand; an out-of-range index is
     * ignored.
     */
    public void unloadImage(int i) {
        try {
            images[i] = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Camera ranges over 0 to world size - buffer size + 16 and the buffer origin sits 8 pixels
     * before it; worldWidth 800, buffer 256 and x = 100 give cameraX 100 and mapPixelX 92, then
     * the whole buffer is redrawn.
     */
    public void centerOn(int x, int y) {
        cameraX = (short) clamp(x, 0, worldWidth - bufferPixelWidth + 16);
        cameraY = (short) clamp(y, 0,
                worldHeight - bufferPixelHeight + 16);
        mapPixelX = (short) clamp(x - 8, 0, worldWidth - bufferPixelWidth);
        mapPixelY = (short) clamp(y - 8, 0,
                worldHeight - bufferPixelHeight);
        drawTileRegion(0, 0, bufferPixelWidth, bufferPixelHeight, 0);
    }

    /**
     * Moves horizontally first, then vertically, in steps that never cross an 8-pixel boundary, so
     * each step refreshes part of only one buffer column or row.
     */
    public void scrollTo(int targetX, int targetY) {
        targetX = clamp(targetX, 0, worldWidth - bufferPixelWidth + 16);
        while (cameraX > targetX) {
            // Distance back to the previous multiple of 8: cameraX 21 gives 5, cameraX 16 gives 8.
            int step = cameraX - ((cameraX - 1) & -8);
            if (step > cameraX - targetX)
                step = cameraX - targetX;
            cameraX -= step;
            // The buffer shifts only in the band where mapPixelX equals cameraX - 8; near world
            // edges the camera moves inside the 8-pixel margin without redrawing.
            if (cameraX >= 8 && cameraX < worldWidth - bufferPixelWidth + 8) {
                mapPixelX -= step;
                // Pixel rows of the incoming column refreshed before and after this step, aligned
                // to whole tiles; bufferRows 16, mapPixelX & 7 = 3 and step 2 give rows 48 to 80.
                int from = ((mapPixelX & 7) * bufferRows) & -8;
                int to = (((mapPixelX & 7) + step) * bufferRows) & -8;
                drawTileRegion((mapPixelX & -8) % bufferPixelWidth, from,
                        8, to - from, bufferCols);
            }
        }
        while (cameraX < targetX) {
            // Distance to the next multiple of 8: cameraX 21 gives 3, cameraX 16 gives 8.
            int step = ((cameraX + 8) & -8) - cameraX;
            if (step > targetX - cameraX)
                step = targetX - cameraX;
            cameraX += step;
            if (cameraX > 8 && cameraX <= worldWidth - bufferPixelWidth + 8) {
                // Uses the old position and redraws the old left-most tile's buffer column, which
                // now takes the tile one buffer width right; -bufferCols compares against the tile
                // it replaces.
                int from = ((mapPixelX & 7) * bufferRows) & -8;
                int to = (((mapPixelX & 7) + step) * bufferRows) & -8;
                int previous = mapPixelX;
                mapPixelX += step;
                drawTileRegion((previous & -8) % bufferPixelWidth, from,
                        8, to - from, -bufferCols);
            }
        }
        targetY = clamp(targetY, 0, worldHeight - bufferPixelHeight + 16);
        while (cameraY > targetY) {
            int step = cameraY - ((cameraY - 1) & -8);
            if (step > cameraY - targetY)
                step = cameraY - targetY;
            cameraY -= step;
            if (cameraY >= 8 && cameraY < worldHeight - bufferPixelHeight + 8) {
                mapPixelY -= step;
                // Same scheme on the other axis; mapStride * bufferRows is one buffer height in
                // map cells.
                int from = ((mapPixelY & 7) * bufferCols) & -8;
                int to = (((mapPixelY & 7) + step) * bufferCols) & -8;
                drawTileRegion(from, (mapPixelY & -8) % bufferPixelHeight,
                        to - from, 8, mapStride * bufferRows);
            }
        }
        while (cameraY < targetY) {
            int step = ((cameraY + 8) & -8) - cameraY;
            if (step > targetY - cameraY)
                step = targetY - cameraY;
            cameraY += step;
            if (cameraY > 8 && cameraY <= worldHeight - bufferPixelHeight + 8) {
                int from = ((mapPixelY & 7) * bufferCols) & -8;
                int to = (((mapPixelY & 7) + step) * bufferCols) & -8;
                int previous = mapPixelY;
                mapPixelY += step;
                drawTileRegion(from, (previous & -8) % bufferPixelHeight,
                        to - from, 8, -mapStride * bufferRows);
            }
        }
    }

    /**
     * palette is not used; exactly one sprite is loaded.
     */
    public void loadSprite(int index, int palette) {
        loadSpriteRange(index, index + 1);
    }

    /**
     * Each sprPng file starts with one 4-byte int per sprite, skipped over as a byte count to
     * reach that sprite's record; records are a 4-byte length and that many PNG bytes, read in
     * sequence.
     */
    public void loadSpriteRange(int start, int end) {
        System.out.println("Sprite Created from " + start + " to " + end);
        int index = 0;
        byte[] data = null;
        try {
            int block;
            // With starts {0, 40, 90}, start 50 stops at block 2 and steps back to 1; start 40
            // stops at 1.
            for (block = 0; (start > spriteBlockStarts[block] && block + 1 < spriteBlockStarts.length); block++) {
            }
            if (start < spriteBlockStarts[block])
                block--;
            int file = block;
            DataInputStream datainputstream = new DataInputStream(getClass()
                    .getResourceAsStream("sprPng" + file));
            datainputstream
                    .skipBytes(4 * (start - spriteBlockStarts[block]));
            datainputstream.skipBytes(datainputstream.readInt());
            for (index = start; index < end; index++) {
                try {
                    data = new byte[datainputstream.readInt()];
                    datainputstream.readFully(data);
                    sprites[index] = new Sprite(Image.createImage(data, 0,
                            data.length));
                } catch (Exception exception) {
                    // Continue with the next sprite file
                    file++;
                    datainputstream.close();
                    datainputstream = new DataInputStream(getClass()
                            .getResourceAsStream("sprPng" + file));
                    datainputstream.skipBytes(datainputstream.readInt());
                    // Retries the same index from the next file's first record; an exception
                    // outside this catch, such as a missing resource, ends the whole load at the
                    // outer catch.
                    index--;
                }
            }
            datainputstream.close();
            datainputstream = null;
            data = null;
            System.gc();
        } catch (Exception exception) {
            System.out.println("Error in createImages " + index + " "
                    + exception);
        }
    }

    /**
     * Type 0: op 0 sets the colour, 1 draws a line to arg1, arg2, 2 and 3 an ellipse outline or
     * fill centred on x, y, 4 and 5 a rectangle, 6 and 7 a rounded rectangle, 9 the stroke style
     * from x.
     */
    public synchronized void addShape(int x, int y, int arg1,
            int arg2, int op) {
        // Each command takes 6 shorts: x, y, arg1, arg2, op and then the type. paint decodes them
        // in the same order and switches on the type.
        drawCommands[commandCount++] = (short) x;
        drawCommands[commandCount++] = (short) y;
        drawCommands[commandCount++] = (short) arg1;
        drawCommands[commandCount++] = (short) arg2;
        drawCommands[commandCount++] = (short) op;
        drawCommands[commandCount++] = 0;
    }

    /**
     * Type 1: arg1 is the sprite index, arg2 goes to loadSprite, op is a transform 0-7.
     */
    public synchronized void addSprite(int x, int y, int arg1, int arg2,
            int op) {
        drawCommands[commandCount++] = (short) x;
        drawCommands[commandCount++] = (short) y;
        drawCommands[commandCount++] = (short) arg1;
        drawCommands[commandCount++] = (short) arg2;
        drawCommands[commandCount++] = (short) op;
        drawCommands[commandCount++] = 1;
    }

    /**
     * Type 2: arg1 is the image index; arg2 0 draws plainly with op as anchor, 4 mirrored from the
     * top-left.
     */
    public synchronized void addImage(int x, int y, int arg1, int arg2,
            int op) {
        drawCommands[commandCount++] = (short) x;
        drawCommands[commandCount++] = (short) y;
        drawCommands[commandCount++] = (short) arg1;
        drawCommands[commandCount++] = (short) arg2;
        drawCommands[commandCount++] = (short) op;
        drawCommands[commandCount++] = 2;
    }

    /**
     * Type 3: op 0 clips only the next command, op 1 keeps the clip until an op 2 command restores
     * the saved one.
     */
    public synchronized void addClip(int x, int y,
            int arg1, int arg2, int op) {
        drawCommands[commandCount++] = (short) x;
        drawCommands[commandCount++] = (short) y;
        drawCommands[commandCount++] = (short) arg1;
        drawCommands[commandCount++] = (short) arg2;
        drawCommands[commandCount++] = (short) op;
        drawCommands[commandCount++] = 3;
    }

    /**
     * Type 4: arg1 is the character code, arg2 picks the font's first or second image, op 0 the
     * main font and any other the alternate one.
     */
    public synchronized void addGlyph(int x, int y, int arg1, int arg2,
            int op) {
        drawCommands[commandCount++] = (short) x;
        drawCommands[commandCount++] = (short) y;
        drawCommands[commandCount++] = (short) arg1;
        drawCommands[commandCount++] = (short) arg2;
        drawCommands[commandCount++] = (short) op;
        drawCommands[commandCount++] = 4;
    }

    /**
     * Only clears the slot; paint reloads a missing sprite on demand.
     */
    public void unloadSprite(int i) {
        try {
            sprites[i] = null;
        } catch (Exception exception) {
        }
    }

    /**
     * Old data stays in the array but is not replayed.
     */
    public synchronized void clearCommands() {
        commandCount = 0;
    }

    public synchronized void paint(Graphics graphics, int offsetX,
            int offsetY) {
        // Nothing is drawn, queued commands included, until createBuffer has run.
        if (bufferImage == null)
            return;
        // Tiles the ring buffer so map pixel p, stored at buffer x p % width, lands on screen at p
        // - cameraX; width 256 and cameraX 300 draw copies at -44 and 212.
        for (int row = (-cameraY % bufferPixelHeight);
                row < bufferPixelHeight - 16; row += bufferPixelHeight) {
            for (int col = (-cameraX % bufferPixelWidth);
                    col < bufferPixelWidth - 16; col += bufferPixelWidth)
                graphics.drawImage(bufferImage, offsetX + col, offsetY + row, Graphics.TOP | Graphics.LEFT);
        }
        int savedClipWidth = 0;
        int savedClipHeight = 0;
        int savedClipX = 0;
        int savedClipY = 0;
        // 0 no pending restore, 1 clip set for the next command, 2 restore the saved clip after
        // this command.
        int clipState = 0;
        for (int pos = 0; pos < commandCount;) {
            int cmdX = drawCommands[pos++];
            int cmdY = drawCommands[pos++];
            int arg1 = drawCommands[pos++];
            int arg2 = drawCommands[pos++];
            int op = drawCommands[pos++];
            int type = drawCommands[pos++];
            if (type == 0) {
                switch (op) {
                case 0:
                    // x, y, arg1 and arg2 form the colour's bytes from highest to lowest.
                    graphics.setColor((cmdX << 24) + (cmdY << 16)
                            + (arg1 << 8) + arg2);
                    break;
                case 1:
                    graphics
                            .drawLine(cmdX - cameraX,
                                    cmdY - cameraY,
                                    arg1 - cameraX,
                                    arg2 - cameraY);
                    break;
                case 2:
                    graphics.drawArc(cmdX - cameraX - (arg1 >> 1),
                            cmdY - cameraY - (arg2 >> 1), arg1,
                            arg2, 0, 360);
                    break;
                case 3:
                    graphics.fillArc(cmdX - cameraX - (arg1 >> 1),
                            cmdY - cameraY - (arg2 >> 1), arg1,
                            arg2, 0, 360);
                    break;
                case 4:
                    graphics.drawRect(cmdX - cameraX, cmdY
                            - cameraY, arg1, arg2);
                    break;
                case 5:
                    graphics.fillRect(cmdX - cameraX, cmdY
                            - cameraY, arg1, arg2);
                    break;
                case 6:
                    graphics.drawRoundRect(cmdX - cameraX,
                            cmdY - cameraY, arg1, arg2, 5, 5);
                    break;
                case 7:
                    graphics.fillRoundRect(cmdX - cameraX,
                            cmdY - cameraY, arg1, arg2, 5, 5);
                    break;
                case 9:
                    graphics.setStrokeStyle(cmdX);
                    break;
                default:
                    break;
                }
            } else if (type == 1) {
                // Unknown transforms fall back to none.
                if (op > 7)
                    op = 0;
                // Loads a missing sprite on the spot.
                if (sprites[arg1] == null) {
                    System.out.println("Engine (Should not call) ============= sprite " + arg1 + " pal " + arg2);
                    loadSprite(arg1, arg2);
                }
                byte[] info = spriteInfo[arg1];
                // Shifts by spriteInfo bytes 3 and 4, swapped for quarter turns and with one taken
                // off on flipped axes.
                switch (op) {
                case 0:
                    cmdX -= info[3];
                    cmdY -= info[4];
                    sprites[arg1].setTransform(Sprite.TRANS_NONE);
                    break;
                case 1:
                    cmdX += info[4] - 1;
                    cmdY -= info[3];
                    sprites[arg1].setTransform(Sprite.TRANS_ROT90);
                    break;
                case 2:
                    cmdX += info[3] - 1;
                    cmdY += info[4] - 1;
                    sprites[arg1].setTransform(Sprite.TRANS_ROT180);
                    break;
                case 3:
                    cmdX -= info[4];
                    cmdY += info[3] - 1;
                    sprites[arg1].setTransform(Sprite.TRANS_ROT270);
                    break;
                case 4:
                    cmdX += info[3] - 1;
                    cmdY -= info[4];
                    sprites[arg1].setTransform(Sprite.TRANS_MIRROR);
                    break;
                case 5:
                    cmdX -= info[3];
                    cmdY += info[4] - 1;
                    sprites[arg1].setTransform(Sprite.TRANS_MIRROR_ROT180);
                    break;
                case 6:
                    cmdX -= info[4];
                    cmdY -= info[3];
                    sprites[arg1].setTransform(Sprite.TRANS_MIRROR_ROT270);
                    break;
                case 7:
                    cmdX += info[4] - 1;
                    cmdY += info[3] - 1;
                    sprites[arg1].setTransform(Sprite.TRANS_MIRROR_ROT90);
                    break;
                default:
                    break;
                }
                // Only the buffer and sprites add offsetX and offsetY; other commands use
                // camera-relative coordinates alone.
                sprites[arg1].setRefPixelPosition(offsetX + cmdX
                        - cameraX, offsetY + cmdY - cameraY);
                sprites[arg1].paint(graphics);
            } else if (type == 2) {
                // Loads a missing image on the spot.
                if (images[arg1] == null)
                    loadImage(arg1);
                switch (arg2) {
                case 0:
                    graphics.drawImage(images[arg1], cmdX - cameraX,
                            cmdY - cameraY, op);
                    break;
                case 4:
                    graphics.drawRegion(images[arg1], 0, 0, images[arg1]
                            .getWidth(), images[arg1].getHeight(), Sprite.TRANS_MIRROR, cmdX
                            - cameraX, cmdY - cameraY, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
                }
            } else if (type == 3) {
                // Clip op 0 sets state 1, which turns to 2 at the end of this command and restores
                // the saved clip after the next; op 2 restores at the end of itself.
                if (op == 0 || op == 1) {
                    if (op == 0)
                        clipState = 1;
                    savedClipX = graphics.getClipX();
                    savedClipY = graphics.getClipY();
                    savedClipWidth = graphics.getClipWidth();
                    savedClipHeight = graphics.getClipHeight();
                    graphics.setClip(cmdX - cameraX,
                            cmdY - cameraY, arg1, arg2);
                } else if (op == 2)
                    clipState = 2;
            } else if (type == 4) {
                // Only fontBase's slot is checked before loading all four font images.
                if (images[fontBase] == null) {
                    loadImage(fontBase);
                    loadImage(fontBase + 1);
                    loadImage(fontBase + 2);
                    loadImage(fontBase + 3);
                }
                if (op == 0) {
                    charCode = (char) arg1;
                    charWidth = fontWidth;
                    charHeight = fontHeight;
                    charBase = fontBase;
                } else {
                    charCode = (char) arg1;
                    charWidth = altFontWidth;
                    charHeight = altFontHeight;
                    charBase = altFontBase;
                }
                // 'A' (65) is glyph 33, column 6 and row 2, so the sheet is drawn 6 widths left
                // and 2 heights up under a one-cell clip; it is drawn only when the screen x lies
                // strictly between 0 and 240.
                graphics.setClip(cmdX - cameraX, cmdY - cameraY,
                        charWidth, charHeight);
                // Glyphs are laid out 13 per row starting at the space character
                if (cmdX - cameraX > 0 && cmdX - cameraX < 240)
                    graphics.drawImage((arg2 == 0 ? images[charBase]
                            : images[charBase + 1]),
                            ((cmdX - cameraX)
                                    - ((charCode - 32) % 13) * charWidth),
                            (cmdY - cameraY)
                                    - ((charCode - 32) / 13) * charHeight,
                            Graphics.TOP | Graphics.LEFT);
                // Replaces the clip with the buffer's size; a pending restore below still runs.
                graphics.setClip(0, 0, bufferPixelWidth, bufferPixelHeight);
            }
            if (clipState == 1)
                clipState = 2;
            else if (clipState == 2) {
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                clipState = 0;
            }
        }
        // Leaves a fixed 240×320 clip for whatever draws after paint.
        graphics.setClip(0, 0, 240, 320);
    }
}
