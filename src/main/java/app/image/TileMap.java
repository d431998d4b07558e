/*
 * Loads a layered tile map and its tileset from resources under /mp/, with tile images under /da/,
 * and draws the part the view covers. Drawing goes either straight to the target Graphics every
 * frame or through an off-screen image that wraps in both directions. All state is static: the
 * constructor sets view and tile sizes and may allocate the buffer, loadMap reads the map, and
 * scroll moves the view by the set deltas. paint then draws the view, and in buffered mode it
 * redraws only the strip entering the buffer when the view crosses a tile edge. loadSprites and
 * loadSpriteProperties read sprite records and an id table into other classes, and unload drops
 * everything.
 */
package app.image;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    /**
     * Top-left of the view in map pixels; scroll keeps it between 0 and the map size minus the
     * view size.
     */
    private static int viewX;
    private static int viewY;
    /**
     * Pixels added to the view on each scroll call; they persist until set again, so the view
     * keeps moving while they are non-zero.
     */
    private static int scrollDx;
    private static int scrollDy;
    /**
     * Tile row and column the buffer contents were last drawn for; paintBuffered compares the
     * current tile against them to decide whether scrollBuffer must run.
     */
    private static int prevRow;
    private static int prevCol;
    /**
     * Map size in tiles, copied from layers by loadMap and used for bounds checks in every draw
     * path.
     */
    private static int rowCount;
    private static int colCount;
    /**
     * Scratch values for paintBuffered, kept static rather than local.
     */
    private static int mapCol;
    private static int mapRow;
    private static int offsetX;
    private static int offsetY;
    private static int layerCount;
    /**
     * Shared scratch for the tile id being drawn; renderRegion also prints it in its error
     * message.
     */
    private static short tileValue;
    /**
     * Ring buffer: map cell (r, c) is always drawn at buffer slot (r % bufferRows, c %
     * bufferCols), so a scroll only needs one new strip.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;

    /**
     * Indexed [layer][row][col]; each byte is an unsigned tile id where 0 means empty and ids
     * above animBase go through animMap.
     */
    protected static byte[][][] layers;
    protected static byte[][] attributes;
    /**
     * Start tile read from the map header; loadMap clamps it before placing the view.
     */
    protected static int startRow;
    protected static int startCol;

    private static short viewWidth;
    private static short viewHeight;
    private static short bufferWidth;
    private static short bufferHeight;
    /**
     * One more tile than the view needs when it divides evenly, two otherwise, so a view scrolled
     * part way into a tile is still fully covered.
     */
    private static byte bufferRows;
    private static byte bufferCols;
    protected static int tileSize;
    protected static int tilesetRows;
    /**
     * Number of plain tiles (tilesetCols * tilesetRows); any id above it is resolved through
     * animMap.
     */
    protected static int animBase;
    protected static int tilesetCols;
    protected static int animCount;

    /**
     * Indexed from 1 by (id - animBase) and holding a plain tile id; slot 0 is never read because
     * only ids strictly above animBase use it.
     */
    protected static short[] animMap;
    protected static byte[] animFlags;
    protected static Image[] tileImages;
    /**
     * One flag per tile image, set by loadMapData for each tile the map uses; null outside a
     * reload.
     */
    protected static byte[] usedTiles;

    private static boolean directMode = false;
    private static boolean newTileset = true;
    private static String tileImageName = null;
    private static String tilesetName = null;
    private static String spriteFile = null;
    /**
     * When true, loadMap reloads the tile images on every call and drops the ones the new map does
     * not use.
     */
    private static boolean keepImages = false;

    public TileMap(int width, int height, int tileDim, boolean direct) {
        scrollDy = scrollDx = viewY = viewX = 0;
        viewWidth = (short) width;
        viewHeight = (short) height;
        tileSize = tileDim;
        // Example: height 160 and tileDim 16 divide evenly, giving 11 rows; height 170 gives 170 /
        // 16 + 2 = 12 rows.
        bufferRows = (height % tileDim == 0) ? (byte) (height / tileDim + 1) : (byte) (height / tileDim + 2);
        bufferCols = (width % tileDim == 0) ? (byte) (width / tileDim + 1) : (byte) (width / tileDim + 2);
        bufferWidth = (short) (bufferCols * tileDim);
        bufferHeight = (short) (bufferRows * tileDim);
        directMode = direct;
        // direct true means tiles are drawn straight to the target each frame; only the false case
        // allocates the off-screen ring buffer and bufferGraphics.
        if (!directMode) {
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * Places the view at a pixel position and, in buffered mode, redraws the whole buffer starting
     * at the tile under the top-left corner, because no strip of the old contents is known to
     * match.
     */
    public static final void setViewPosition(int x, int y) {
        viewX = x;
        viewY = y;
        prevRow = viewY / tileSize;
        prevCol = viewX / tileSize;
        if (!directMode) {
            renderRegion(prevRow, prevCol, 0, bufferRows, 0, bufferCols);
        }
    }

    /**
     * Same as setViewPosition but takes a tile; the view lands exactly on a tile edge, so both
     * pixel offsets start at 0.
     */
    public static final void setViewTile(short row, short col) {
        prevRow = row;
        prevCol = col;
        viewX = colToPixel(col);
        viewY = rowToPixel(row);
        if (!directMode) {
            renderRegion(prevRow, prevCol, 0, bufferRows, 0, bufferCols);
        }
    }

    /**
     * Reads the map named by fileName and returns whether its tileset differs from the one loaded
     * before. The constructor must have run first, because the view clamp below uses bufferRows
     * and bufferCols.
     */
    public static final boolean loadMap(String fileName) {
        startCol = startRow = 0;
        readTilesetName(fileName);
        if (keepImages) {
            releaseTiles();
            // tileImageName here is tilesetName minus its last four characters and feeds loadTileImages;
            // loadTileset then overwrites it, so these two calls keep this order, and both precede
            // loadMapData, which needs usedTiles and animMap. Names shorter than four characters
            // throw.
            tileImageName = tilesetName.substring(0, tilesetName.length() - 4);
            loadTileImages();
            loadTileset();
        } else if (newTileset) {
            releaseTiles();
            tileImageName = tilesetName.substring(0, tilesetName.length() - 4);
            loadTileImages();
            loadTileset();
        }
        loadMapData(fileName);
        System.gc();
        // Sizes are cached from the first layer; every layer has the same row and column count
        // because loadMapData allocates them together.
        layerCount = layers.length;
        rowCount = layers[0].length;
        colCount = layers[0][0].length;
        // clamp the start tile so the initial view stays inside the map
        int col = (startCol - 2) < 0 ? 2 : startCol;
        col = (startCol + bufferCols - 2) > layers[0][0].length ? layers[0][0].length - bufferCols + 3 : col;
        // Example with bufferRows 12 and 30 rows: startRow 5 gives 5 - 10 < 0, so row = 10 and
        // view row 0; startRow 25 gives 25 + 10 > 30, so row = 29 and view row 29 - 10 = 19.
        int row = (startRow - bufferRows + 2) < 0 ? bufferRows - 2 : startRow;
        row = (startRow + bufferRows - 2) > layers[0].length ? layers[0].length - 1 : row;
        setViewTile((short)(row - (bufferRows - 2)), (short)(col - 2));
        return newTileset;
    }

    /**
     * Reads a sprite file. After two skipped bytes come a type count and that many type entries
     * (2-byte id plus 20-byte name), then three 2-byte counts and the sprite records. Each record
     * is handed to one of the three layers according to its layer byte.
     */
    public static final void loadSprites(String fileName, BaseEntity npcLayer, BaseEntity monsterLayer, BaseEntity objectLayer) {
        byte[] rawRecord = new byte[62];
        byte[] header = new byte[6];
        byte[] nameBytes = new byte[20];
        byte[] pairBytes = new byte[2];
        try {
            // new Object().getClass() is Object.class, so the lookup relies only on the absolute
            // "/mp/" path.
            Object loader = new Object();
            if (fileName != null) {
                spriteFile = fileName;
            }
            // A null fileName reuses spriteFile, the sprite file named in the map header last read by
            // loadMapData.
            InputStream stream = loader.getClass().getResourceAsStream(new StringBuffer().append("/mp/").append(spriteFile).toString());
            stream.skip(2L);
            pairBytes[0] = (byte) stream.read();
            pairBytes[1] = (byte) stream.read();
            // 16-bit values are little-endian: the high byte is shifted and the low byte masked.
            // Bytes 0x03, 0x00 give 3, so type indexes run from getTypeCount() up to three past
            // it.
            int typeEnd = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF) + SpriteManager.getTypeCount();
            for (int typeIndex = SpriteManager.getTypeCount(); typeIndex < typeEnd; typeIndex++) {
                pairBytes[0] = (byte) stream.read();
                pairBytes[1] = (byte) stream.read();
                short typeId = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF);
                new DataInputStream(stream).readFully(nameBytes, 0, 20);
                SpriteManager.loadCharacterData(typeId, bytesToString(nameBytes, 0, 20), typeIndex);
            }
            new DataInputStream(stream).readFully(header, 0, 6);
            // The three counts only add up to the number of records; which layer a record joins
            // comes from its own layer byte, not from these counts.
            short countA = (short) (header[1] << 8 | header[0] & 0xFF);
            short countB = (short) (header[3] << 8 | header[2] & 0xFF);
            short countC = (short) (header[5] << 8 | header[4] & 0xFF);
            // Layers are cleared only after the header is read, so a file that fails earlier leaves
            // the previous sprites in place.
            npcLayer.reset();
            monsterLayer.reset();
            objectLayer.reset();
            for (int i = 0; i < countA + countB + countC; i++) {
                // Each record uses 44 bytes of the 62-byte array: 0-1 x, 2-3 y, 4-5 id, 6 layer,
                // 7-10 group and subgroup, 11-30 label, 31-32 sprite id, 39-42 tile column, tile
                // row, action and mirror.
                new DataInputStream(stream).readFully(rawRecord, 0, 44);
                short posX = (short) (rawRecord[1] << 8 | rawRecord[0] & 0xFF);
                short posY = (short) (rawRecord[3] << 8 | rawRecord[2] & 0xFF);
                short id = (short) (rawRecord[5] << 8 | rawRecord[4] & 0xFF);
                byte layer = rawRecord[6];
                short group = (short) (rawRecord[8] << 8 | rawRecord[7] & 0xFF);
                short subgroup = (short) (rawRecord[10] << 8 | rawRecord[9] & 0xFF);
                String label = bytesToString(rawRecord, 11, 20);
                short spriteId = (short) (rawRecord[32] << 8 | rawRecord[31] & 0xFF);
                byte tileCol = rawRecord[39];
                byte tileRow = rawRecord[40];
                byte action = rawRecord[41];
                boolean mirrored = rawRecord[42] != 0;
                short[] params = SpriteManager.getTableRow(spriteId);
                // Records of any other layer are still consumed, keeping later records aligned, but
                // are dropped.
                switch (layer) {
                    case 0:
                        npcLayer.addSprite(SpriteManager.findTypeById(spriteId), posX, posY, id, spriteId, (byte) group, subgroup, label, tileCol, params, tileRow, action, mirrored);
                        break;
                    case 1:
                        monsterLayer.addSprite(SpriteManager.findTypeById(spriteId), posX, posY, id, spriteId, (byte) group, subgroup, label, tileCol, params, tileRow, action, mirrored);
                        break;
                    case 2:
                        objectLayer.addSprite(SpriteManager.findTypeById(spriteId), posX, posY, id, spriteId, (byte) group, subgroup, label, tileCol, params, tileRow, action, mirrored);
                        break;
                }
            }
            stream.close();
        } catch (Exception ex) {
            // Any failure, including the null stream returned for a missing resource, is logged
            // and swallowed; sprites added before the failure stay in their layers.
            System.out.println(new StringBuffer().append("LoadLevelSprite error:").append(ex.toString()).toString());
        }
    }

    /**
     * Moves the view by the deltas, clamping to the map. Example: 20 columns of 16 pixels make the
     * map 320 wide, so a 176-wide view stops at 144; viewX 140 plus dx 8 gives 148, which becomes
     * 144.
     */
    public static final void scroll() {
        if (scrollDx != 0) {
            viewX = (viewX + scrollDx) <= 0 ? 0 : viewX + scrollDx;
            viewX = (viewX + viewWidth) > (colCount * tileSize) ? (colCount * tileSize) - viewWidth : viewX;
        }
        if (scrollDy != 0) {
            viewY = (viewY + scrollDy) <= 0 ? 0 : viewY + scrollDy;
            viewY = (viewY + viewHeight) > (rowCount * tileSize) ? (rowCount * tileSize) - viewHeight : viewY;
        }
    }

    /**
     * Tile images are indexed by tile id minus 1; usedTiles gets one flag per image for
     * loadMapData to fill.
     */
    private static final void loadTileImages() {
        tileImages = SpriteLoader.loadImages(new StringBuffer().append("/da/").append(tileImageName).append(".data").toString(), null);
        usedTiles = new byte[tileImages.length];
        for (int i = 0; i < usedTiles.length; i++) {
            usedTiles[i] = 0;
        }
    }

    /**
     * Dispatches on the mode fixed by the constructor; in buffered mode the buffer must already
     * have been drawn by loadMap or setViewPosition.
     */
    public static final void paint(Graphics graphics) {
        if (directMode) {
            paintDirect(graphics);
        } else {
            paintBuffered(graphics);
        }
    }

    private static final void paintDirect(Graphics graphics) {
        // Same row and column counts as the constructor's buffer, recomputed from the current
        // tileSize each frame.
        int rowsVisible = (viewHeight % tileSize == 0) ? (viewHeight / tileSize + 1) : (viewHeight / tileSize + 2);
        int colsVisible = (viewWidth % tileSize == 0) ? (viewWidth / tileSize + 1) : (viewWidth / tileSize + 2);
        int col = pixelToCol(viewX);
        int row = pixelToRow(viewY);
        int rowStart = row < 0 ? 0 : row;
        int colStart = col < 0 ? 0 : col;
        // Subtraction binds tighter than &, so this is viewX & (tileSize - 1), the offset within a
        // tile when tileSize is a power of two: 37 & 15 = 5.
        int offX = viewX & tileSize - 1;
        int offY = viewY & tileSize - 1;
        // Layers are drawn in index order, so higher layers cover lower ones; cells past the map's
        // right or bottom edge are skipped.
        for (int layer = 0; layer < layerCount; layer++) {
            for (int tr = 0; tr < rowsVisible; tr++) {
                for (int tc = 0; tc < colsVisible; tc++) {
                    if (rowStart + tr < rowCount && colStart + tc < colCount) {
                        tileValue = layers[layer][rowStart + tr][colStart + tc];
                        if (tileValue != 0) {
                            // Stored bytes are signed; adding 0x100 restores ids 128 to 255, so
                            // -56 becomes 200.
                            tileValue = tileValue < 0 ? (short) (tileValue + 0x100) : tileValue;
                            // ids above the tileset range are mirrored copies of a mapped tile
                            if (tileValue > animBase) {
                                tileValue = animMap[tileValue - animBase];
                                graphics.drawRegion(tileImages[tileValue - 1], 0, 0, tileSize, tileSize, 2, (tc * tileSize) - offX, (tr * tileSize) - offY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(tileImages[tileValue - 1], (tc * tileSize) - offX, (tr * tileSize) - offY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
        }
    }

    private static final void paintBuffered(Graphics graphics) {
        try {
            // Negative tile indexes are clamped to 0, so any view coordinate above -tileSize maps
            // to the first row or column.
            mapCol = pixelToCol(viewX);
            mapRow = pixelToRow(viewY);
            mapRow = mapRow < 0 ? 0 : mapRow;
            mapCol = mapCol < 0 ? 0 : mapCol;
            offsetX = viewX % tileSize;
            offsetY = viewY % tileSize;
            if ((mapRow != prevRow) || (mapCol != prevCol)) {
                scrollBuffer(mapRow, mapCol, offsetX, offsetY);
            }
            // the buffer wraps around, so it is drawn in up to four pieces
            graphics.drawImage(buffer, -offsetX - (mapCol % bufferCols) * tileSize, -offsetY - (mapRow % bufferRows) * tileSize, Graphics.TOP | Graphics.LEFT);
            if ((mapCol % bufferCols) != 0) {
                graphics.drawImage(buffer, -offsetX + (bufferWidth - (mapCol % bufferCols) * tileSize), -offsetY - (mapRow % bufferRows) * tileSize, Graphics.TOP | Graphics.LEFT);
            }
            if ((mapRow % bufferRows) != 0) {
                graphics.drawImage(buffer, -offsetX - (mapCol % bufferCols) * tileSize, -offsetY + (bufferHeight - (mapRow % bufferRows) * tileSize), Graphics.TOP | Graphics.LEFT);
            }
            if (((mapRow % bufferRows) != 0) && ((mapCol % bufferCols) != 0)) {
                graphics.drawImage(buffer, -offsetX + (bufferWidth - (mapCol % bufferCols) * tileSize), -offsetY + (bufferHeight - (mapRow % bufferRows) * tileSize), Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("PaintMap Error: ").append(ex.toString()).toString());
        }
    }

    /**
     * Only a move of exactly one tile redraws a strip; any other change just records the new row
     * or column. Rows are handled first and prevRow is updated before the column strip is drawn,
     * so a diagonal step redraws both strips with the column strip anchored at the new row.
     */
    private static final void scrollBuffer(int row, int col, int offX, int offY) {
        switch (-(row - prevRow)) {
            // -1 means the view moved one row down, so the new bottom row (offset bufferRows - 1)
            // enters the buffer; 1 means it moved up, so the top row (offset 0) is drawn.
            case -1:
                renderRegion(row, col, bufferRows - 1, bufferRows, 0, bufferCols);
                break;
            case 1:
                renderRegion(row, col, 0, 1, 0, bufferCols);
                break;
            default:
                break;
        }
        prevRow = row;
        switch (-(col - prevCol)) {
            case -1:
                renderRegion(row, col, 0, bufferRows, bufferCols - 1, bufferCols);
                break;
            case 1:
                renderRegion(row, col, 0, bufferRows, 0, 1);
                break;
            default:
                break;
        }
        prevCol = col;
    }

    /**
     * Draws cells at offsets [rowFrom, rowTo) × [colFrom, colTo) from the anchor (row, col) into
     * their wrapped buffer slots, layer by layer. Cells past the map edge are skipped.
     */
    private static final void renderRegion(int row, int col, int rowFrom, int rowTo, int colFrom, int colTo) {
        // Loop counters are declared outside the try so the error message can report the cell that
        // failed.
        int layer = 0;
        int tr = 0;
        int tc = 0;
        try {
            for (layer = 0; layer < layerCount; layer++) {
                for (tr = rowFrom; tr < rowTo; tr++) {
                    for (tc = colFrom; tc < colTo; tc++) {
                        if (row + tr < rowCount && col + tc < colCount) {
                            tileValue = layers[layer][row + tr][col + tc];
                            if (tileValue != 0) {
                                tileValue = tileValue < 0 ? (short) (tileValue + 0x100) : tileValue;
                                if (tileValue > animBase) {
                                    tileValue = animMap[tileValue - animBase];
                                    bufferGraphics.drawRegion(tileImages[tileValue - 1], 0, 0, tileSize, tileSize, 2, ((col + tc) % bufferCols) * tileSize, ((row + tr) % bufferRows) * tileSize, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    bufferGraphics.drawImage(tileImages[tileValue - 1], ((col + tc) % bufferCols) * tileSize, ((row + tr) % bufferRows) * tileSize, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("BufferMap Error: Layer[").append(layer).append("][").append(row + tr).append("][").append(col + tc).append("]=").append(tileValue).append("").append(ex.toString()).toString());
        }
    }

    /**
     * Redraws one cell after setTile changes it; only cells inside the map's right and bottom
     * edges are drawn.
     */
    private static final void drawTile(int layer, int row, int col) {
        if (row < rowCount && col < colCount) {
            if (directMode) {
                tileValue = layers[layer][row][col];
                tileValue = tileValue < 0 ? (short) (tileValue + 0x100) : tileValue;
                int offX = viewX & tileSize - 1;
                int offY = viewY & tileSize - 1;
                int px = col * tileSize;
                int py = row * tileSize;
                if (tileValue > animBase) {
                    tileValue = animMap[tileValue - animBase];
                    bufferGraphics.drawRegion(tileImages[tileValue - 1], 0, 0, tileSize, tileSize, 2, px - offX, py - offY, Graphics.TOP | Graphics.LEFT);
                } else {
                    bufferGraphics.drawImage(tileImages[tileValue - 1], px - offX, py - offY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                tileValue = layers[layer][row][col];
                tileValue = tileValue < 0 ? (short) (tileValue + 0x100) : tileValue;
                // In this branch offX and offY are buffer slot indexes, not pixel offsets: column
                // 14 with bufferCols 12 uses slot 2, which is pixel 32.
                int offX = col % bufferCols;
                int offY = row % bufferRows;
                int px = offX * tileSize;
                int py = offY * tileSize;
                if (tileValue == 0) {
                    // An emptied cell is drawn again from all layers, as a scroll would draw it.
                    renderRegion(row, col, 0, 1, 0, 1);
                } else if (tileValue > animBase) {
                    tileValue = animMap[tileValue - animBase];
                    bufferGraphics.drawRegion(tileImages[tileValue - 1], 0, 0, tileSize, tileSize, 2, px, py, Graphics.TOP | Graphics.LEFT);
                } else {
                    bufferGraphics.drawImage(tileImages[tileValue - 1], px, py, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static final void setKeepImages(boolean keep) {
        keepImages = keep;
    }

    public static final void setScrollDx(int dx) {
        scrollDx = dx;
    }

    public static final void setScrollDy(int dy) {
        scrollDy = dy;
    }

    public static final int getViewWidth() {
        return viewWidth;
    }

    public static final int getViewHeight() {
        return viewHeight;
    }

    public static final int getViewX() {
        return viewX;
    }

    public static final int getViewY() {
        return viewY;
    }

    /**
     * Tile to map-pixel conversions use the tileSize last set by the constructor or loadTileset.
     */
    public static final int rowToPixel(short row) {
        return (row * tileSize);
    }

    public static final int colToPixel(short col) {
        return (col * tileSize);
    }

    /**
     * Integer division truncates toward zero, so pixels -1 to -(tileSize - 1) give tile 0.
     */
    public static final int pixelToRow(long pixel) {
        return (int) (pixel / tileSize);
    }

    public static final int pixelToCol(long pixel) {
        return (int) (pixel / tileSize);
    }

    /**
     * Converts a map pixel to a screen pixel by subtracting the view origin.
     */
    public static final short toScreenX(long pixel) {
        return (short) (pixel - viewX);
    }

    public static final short toScreenY(long pixel) {
        return (short) (pixel - viewY);
    }

    /**
     * Returns -1 for points beyond the right or bottom edge. Example with tileSize 16: (40, 20)
     * reads attributes[1][2].
     */
    public static final byte getAttribute(int x, int y) {
        byte value = -1;
        int row = y / tileSize;
        int col = x / tileSize;
        if (row < attributes.length && col < attributes[0].length) {
            value = attributes[row][col];
        }
        return value;
    }

    /**
     * Returns the raw signed byte, so ids above 127 come back negative; there is no bounds check.
     */
    public static final byte getTileAt(int layer, int x, int y) {
        return layers[layer][y / tileSize][x / tileSize];
    }

    public static final int getPixelWidth() {
        return colCount * tileSize;
    }

    public static final int getPixelHeight() {
        return rowCount * tileSize;
    }

    /**
     * Without the redraw, buffered mode would keep showing the old tile until that strip scrolled
     * off and back. Direct mode draws every cell each frame, has no buffer and needs no redraw.
     */
    public static final void setTile(int layer, int row, int col, byte value) {
        layers[layer][row][col] = value;
        if (!directMode) {
            drawTile(layer, row, col);
        }
    }

    public static final void setAttribute(int row, int col, byte value) {
        attributes[row][col] = value;
    }

    /**
     * Reads a table of 2-byte little-endian values: after 20 skipped bytes come the row and column
     * counts, then the values row by row into SpriteManager.idTable.
     */
    public static final void loadSpriteProperties(String fileName) {
        byte[] pairBytes = new byte[2];
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(new StringBuffer().append("/mp/").append(fileName).toString());
            stream.skip(20L);
            pairBytes[0] = (byte) stream.read();
            pairBytes[1] = (byte) stream.read();
            short rowsTotal = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF);
            pairBytes[0] = (byte) stream.read();
            pairBytes[1] = (byte) stream.read();
            short colsTotal = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF);
            // The old table is replaced before any value is read, so a read that fails part way
            // leaves a partly filled table.
            SpriteManager.idTable = null;
            SpriteManager.idTable = new short[rowsTotal][colsTotal];
            for (int i = 0; i < rowsTotal; i++) {
                for (int j = 0; j < colsTotal; j++) {
                    pairBytes[0] = (byte) stream.read();
                    pairBytes[1] = (byte) stream.read();
                    SpriteManager.idTable[i][j] = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF);
                }
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("LoadSpriteExtentionProperties: ").append(ex.toString()).toString());
        }
    }

    /**
     * newTileset becomes true when no name is held yet or the header names a different one; on a
     * read error newTileset and tilesetName keep their previous values.
     */
    private static void readTilesetName(String fileName) {
        byte[] nameBytes = new byte[20];
        try {
            Object loader = new Object();
            InputStream stream = loader.getClass().getResourceAsStream(new StringBuffer().append("/mp/").append(fileName).toString());
            // The map header starts with 3 skipped bytes and the 20-byte tileset name, the same
            // layout loadMapData steps through.
            stream.skip(3L);
            new DataInputStream(stream).readFully(nameBytes, 0, 20);
            String name = bytesToString(nameBytes, 0, 20);
            newTileset = false;
            if (tilesetName == null || !tilesetName.equals(name)) {
                newTileset = true;
            }
            tilesetName = null;
            tilesetName = name;
            loader = null;
            stream.close();
            stream = null;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("CheckUseNewTile err: ").append(ex.toString()).append(" MapName:").append(fileName).toString());
        }
    }

    /**
     * Map layout: 3 skipped bytes, 20-byte tileset name, 20-byte sprite file name, a layer-count
     * byte, 2-byte rows, 2-byte columns, start row and start column bytes, then each layer row by
     * row and finally one attribute byte per cell.
     */
    private static void loadMapData(String fileName) {
        byte[] nameBytes = new byte[20];
        byte[] pairBytes = new byte[2];
        try {
            // The previous map is released before the new one is read, so a failed read leaves no
            // map loaded.
            releaseMapData();
            Object loader = new Object();
            InputStream stream = loader.getClass().getResourceAsStream(new StringBuffer().append("/mp/").append(fileName).toString());
            stream.skip(3L);
            // The first name is the one readTilesetName already compared and is read only to step past
            // it; the second is kept as spriteFile for loadSprites.
            new DataInputStream(stream).readFully(nameBytes, 0, 20);
            new DataInputStream(stream).readFully(nameBytes, 0, 20);
            spriteFile = null;
            spriteFile = bytesToString(nameBytes, 0, 20);
            // The layer count and start position are read as signed bytes, so values above 127
            // become negative.
            short layersTotal = (byte) stream.read();
            pairBytes[0] = (byte) stream.read();
            pairBytes[1] = (byte) stream.read();
            short rowsTotal = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF);
            pairBytes[0] = (byte) stream.read();
            pairBytes[1] = (byte) stream.read();
            short colsTotal = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF);
            startRow = (byte) stream.read();
            startCol = (byte) stream.read();
            layers = new byte[layersTotal][rowsTotal][colsTotal];
            attributes = new byte[rowsTotal][colsTotal];
            for (int lay = 0; lay < layers.length; lay++) {
                for (int rr = 0; rr < layers[0].length; rr++) {
                    for (int cc = 0; cc < layers[0][0].length; cc++) {
                        layers[lay][rr][cc] = (byte) stream.read();
                        short tileId = (short) (layers[lay][rr][cc] < 0 ? layers[lay][rr][cc] + 0x100 : layers[lay][rr][cc]);
                        // usedTiles is non-null only when loadTileImages ran during this loadMap,
                        // so marking happens only on a reload. Mirrored ids mark the plain tile
                        // they map to.
                        if (usedTiles != null && tileId > 0) {
                            if (tileId > animBase) {
                                usedTiles[animMap[tileId - animBase] - 1] = 1;
                            } else {
                                usedTiles[tileId - 1] = 1;
                            }
                        }
                    }
                }
            }
            for (int rr = 0; rr < layers[0].length; rr++) {
                for (int cc = 0; cc < layers[0][0].length; cc++) {
                    attributes[rr][cc] = (byte) stream.read();
                }
            }
            // With keepImages, every image this map does not reference is dropped; for example, if
            // only tiles 1 and 3 are used, image slot 1 (tile 2) becomes null.
            if (usedTiles != null && keepImages) {
                for (int i = 0; i < usedTiles.length; i++) {
                    if (usedTiles[i] == 0) {
                        tileImages[i] = null;
                    }
                }
            }
            // Cleared so a later loadMap that reuses the tileset does not mark against stale
            // flags.
            usedTiles = null;
            loader = null;
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Load map err: ").append(ex.toString()).append(" MapName:").append(fileName).toString());
        }
    }

    /**
     * Tileset layout: 1 skipped byte, 20-byte image name, tile size, columns and rows as signed
     * bytes, a 2-byte count, that many 2-byte entries for animMap[1..count], then one flag byte
     * per entry.
     */
    private static void loadTileset() {
        byte[] nameBytes = new byte[20];
        byte[] pairBytes = new byte[2];
        try {
            Object loader = new Object();
            InputStream stream = loader.getClass().getResourceAsStream(new StringBuffer().append("/mp/").append(tilesetName).toString());
            stream.skip(1L);
            new DataInputStream(stream).readFully(nameBytes, 0, 20);
            tileImageName = null;
            tileImageName = bytesToString(nameBytes, 0, 20);
            tileImageName = tileImageName.substring(0, tileImageName.length());
            // Overwrites the tile size passed to the constructor; every later pixel-to-tile
            // conversion uses this value.
            tileSize = (byte) stream.read();
            tilesetCols = (byte) stream.read();
            tilesetRows = (byte) stream.read();
            pairBytes[0] = (byte) stream.read();
            pairBytes[1] = (byte) stream.read();
            animCount = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF);
            // Example: 8 columns by 4 rows gives animBase 32, so map id 35 draws tile animMap[3]
            // mirrored.
            animBase = tilesetCols * tilesetRows;
            animMap = new short[animCount + 1];
            animFlags = new byte[animCount + 1];
            for (int i = 1; i < animCount + 1; i++) {
                pairBytes[0] = (byte) stream.read();
                pairBytes[1] = (byte) stream.read();
                animMap[i] = (short) (pairBytes[1] << 8 | pairBytes[0] & 0xFF);
            }
            for (int i = 1; i < animCount + 1; i++) {
                animFlags[i] = (byte) stream.read();
            }
            stream.close();
            stream = null;
            loader = null;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Load Tile Err:").append(ex.toString()).toString());
        }
    }

    /**
     * Each byte becomes one char without decoding, and trim drops every char at or below space,
     * which strips the zero or space padding of fixed 20-byte fields.
     */
    private static String bytesToString(byte[] bytes, int start, int count) {
        StringBuffer sb = new StringBuffer();
        for (int idx = start; idx < count + start; idx++) {
            sb.append((char) bytes[idx]);
        }
        return sb.toString().trim();
    }

    /**
     * Drops the tile images and animation tables, then requests collection and pauses the caller
     * for half a second; an interrupt during the pause is ignored.
     */
    private static final void releaseTiles() {
        if (tileImages != null) {
            tileImages = null;
            animFlags = null;
            animMap = null;
        }
        try {
            System.gc();
            Thread.yield();
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
    }

    /**
     * Nulls each row and layer before the arrays themselves, then pauses like releaseTiles.
     */
    private static final void releaseMapData() {
        if (attributes != null && layers != null) {
            for (int i = 0; i < attributes.length; i++) {
                attributes[i] = null;
            }
            attributes = null;
            for (int i = 0; i < layers.length; i++) {
                for (int j = 0; j < layers[i].length; j++) {
                    layers[i][j] = null;
                }
                layers[i] = null;
            }
            layers = null;
        }
        try {
            System.gc();
            Thread.yield();
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
    }

    /**
     * freeBuffer only matters in buffered mode; once the buffer is freed, buffered drawing needs a
     * new TileMap. With its three pauses, a call blocks for at least 1.5 seconds.
     */
    public static final void unload(boolean freeBuffer) {
        if (freeBuffer && !directMode && buffer != null) {
            buffer = null;
            bufferGraphics = null;
        }
        releaseTiles();
        releaseMapData();
        tileImageName = null;
        tilesetName = null;
        spriteFile = null;
        try {
            System.gc();
            Thread.yield();
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
    }
}
