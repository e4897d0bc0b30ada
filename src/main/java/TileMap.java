/**
 * Tile map loaded from a resource stream, with its tile-type table, clickable objects, rectangles,
 * path nodes, actors, overlay images, fill rectangles and scripts.
 */
public final class TileMap {
    public static final int TILE_SCALE_DEFAULT = 5;
    public static final int TILE_OFFSET_DEFAULT = 37;
    /**
     * Flag bits sit above the low 14 bits of each tile-table entry, and those low bits
     * (TILE_INDEX_MASK) pick the source tile. FLAG_SOLID and FLAG_BLOCK_UP fall inside
     * FLAG_MASK_HIGH, outside FLAG_COLOR_MASK, so getFlagsAt, tileFlagsAt and findFlaggedInRect
     * never report them.
     */
    public static final int FLAG_SOLID = 0x4000;
    public static final int FLAG_BLOCK_UP = 0x8000;
    public static final int FLAG_BLOCK_DOWN = 0x10000;
    public static final int FLAG_BLOCK_LEFT = 0x20000;
    public static final int FLAG_BLOCK_RIGHT = 0x40000;
    public static final int FLAG_HAZARD = 0x80000;
    /**
     * Equals FLAG_BLOCK_DOWN | FLAG_BLOCK_LEFT | FLAG_BLOCK_RIGHT | FLAG_HAZARD.
     */
    public static final int FLAG_MASK_MOVEMENT = 0xF0000;
    public static final int FLAG_TRIGGER = 0x100000;
    public static final int FLAG_WATER = 0x200000;
    public static final int FLAG_CLIMB = 0x400000;
    public static final int FLAG_SPECIAL = 0x800000;
    public static final int TILE_INDEX_MASK = 0x3FFF;
    public static final int FLAG_MASK_HIGH = 0xC000;
    /**
     * Selects bits 16 to 23, the flag bits the lookup methods return. They OR the flat cell index
     * into the low bits, so an index must stay below 0x10000 to keep the two apart.
     */
    public static final int FLAG_COLOR_MASK = 0xFF0000;
    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_SOLID = 1;
    public static final int TYPE_ONEWAY = 2;
    public static final int TYPE_SLOPE = 3;
    /**
     * Pixel size of one copy of the map, set by readHeader as tileSize times the column or row
     * count.
     */
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Lookup bounds, set by setViewport as the one-copy pixel size times a count argument. Lookups
     * past one copy wrap back through modulo mapCols and mapRows.
     */
    public int width;
    public int height;
    public int mapCols;
    public int mapRows;
    /**
     * One unsigned byte per cell in row-major order, holding a tile type that indexes tileTable,
     * with type 0 meaning empty. It stays null when the map was loaded without cell data.
     */
    public byte[] tileIndices;
    /**
     * Indexed by tile type. Entry 0 is never read from the stream and stays 0, so empty cells
     * carry no flags and no source tile.
     */
    private int[] tileTable;
    public int tileSize;
    /**
     * Slot in the shared image cache that setViewport binds to image.
     */
    public int imageIndex;
    public ImageWrapper image;
    /**
     * Number of tiles in one row of the tileset image, used to turn a source tile number into a
     * pixel position.
     */
    public int tilesPerRow;
    /**
     * When this is non-null, render blits this ring-buffered back buffer instead of drawing tiles
     * one by one, and tile edits only mark the map dirty.
     */
    private static ImageWrapper cachedImage;
    private static GraphicsWrapper cachedGraphics;
    private int viewWidth;
    private int viewHeight;
    /**
     * Tiles needed to cover the viewport: one extra for sub-tile scrolling, and one more when the
     * view size is not a whole number of tiles.
     */
    private int visibleCols;
    private int visibleRows;
    /**
     * Top-left visible tile, recomputed only by the direct-draw path of render. The cached path
     * and the dirty checks reuse the last value.
     */
    private int cameraTileX;
    private int cameraTileY;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Ring position of the camera's first tile inside the back buffer; renderTile wraps screen
     * cells around it.
     */
    private int wrapOffsetX;
    private int wrapOffsetY;
    /**
     * It is only ever set, never cleared, in this class, and |= keeps an earlier true.
     */
    boolean dirty;
    /**
     * First value of the object block; it stays -1 if the resource could not be opened.
     */
    public int mapId = -1;
    /**
     * Shared by every map and indexed by slot, with 42 slots. refCounts[i] counts addRef calls
     * minus releaseRef calls for slot i.
     */
    private static ImageWrapper[] imageCache;
    private static int[] refCounts;
    // Five ints per object: x, y, width, height, flags (bit 0 set = disabled)
    int[] objects;
    private static final int KIND_0 = 6;
    private static final int KIND_1 = 0;
    private static final int KIND_2 = 1;
    private static final int KIND_3 = 2;
    private static final int KIND_4 = 3;
    public static final int OBJECT_FLAG_MASK = 0x3F;
    /**
     * Four shorts per rectangle: x, y, width and height. They are read unsigned but stored as
     * short, so values above 32767 read back as negative.
     */
    short[] rects;
    /**
     * Path graph: node i sits at (nodeX[i], nodeY[i]), and its links are links[linkStart[i]]
     * through links[linkStart[i] + linkCount[i] - 1]. All of these stay null when the map has no
     * nodes.
     */
    short[] nodeX;
    short[] nodeY;
    short[] nodeFlags;
    short[] linkStart;
    short[] linkCount;
    short[] links;
    /**
     * The loaded actors plus one trailing placeholder actor.
     */
    Actor[] mapActors;
    /**
     * One row per overlay: background number (counted from slot LAYER_KIND_5), then x and y in map
     * pixels.
     */
    short[][] overlays;
    public static final int LAYER_KIND_0 = 0;
    public static final int LAYER_KIND_1 = 1;
    public static final int LAYER_KIND_2 = 2;
    public static final int LAYER_KIND_3 = 3;
    public static final int LAYER_KIND_4 = 4;
    public static final int LAYER_KIND_5 = 5;
    /**
     * One row per rectangle: x, y, width, height and color. They are drawn as solid fills before
     * the tiles.
     */
    private int[][] fillRects;
    public short[][] scripts;

    /**
     * Must run before any map is loaded or bound, because addRef, evictUnused and setViewport
     * index these arrays. Slot numbers outside 0 to 41 throw.
     */
    public static void initCache() {
        imageCache = new ImageWrapper[42];
        refCounts = new int[42];
    }

    public static void addRef(int idx) {
        refCounts[idx] = refCounts[idx] + 1;
    }

    /**
     * Nothing stops a count from going below zero. evictUnused treats only an exact 0 as free, so
     * a negative slot is neither evicted nor loaded.
     */
    public static void releaseRef(int idx) {
        refCounts[idx] = refCounts[idx] - 1;
    }

    /**
     * Drops every image and every claim at once, whatever the counts. A map that already bound an
     * image still holds it through its own image field.
     */
    public static void clearCache() {
        int len = refCounts.length;
        for (int i = 0; i < len; i++) {
            refCounts[i] = 0;
            imageCache[i] = null;
        }
    }

    /**
     * Releases only this map's reference. The cache slot and its count are untouched, so
     * releaseRef is needed as well before evictUnused can free the slot.
     */
    public void unbindImage() {
        image = null;
    }

    /**
     * Run this after counts change: the first pass frees slots nobody claims, and the second loads
     * claimed slots that are empty. For example, slot 3 loads "/ts3" and slot 7 loads "/bg2".
     */
    public static void evictUnused() {
        int len = refCounts.length;
        for (int i = 0; i < len; i++) {
            if (refCounts[i] == 0 && imageCache[i] != null) {
                imageCache[i] = null;
            }
        }
        // Slots below 5 are tilesets, the rest are backgrounds
        for (int i = 0; i < len; i++) {
            if (refCounts[i] > 0 && imageCache[i] == null) {
                imageCache[i] = MidpUtil.loadImage(0,
                        i >= LAYER_KIND_5 ? new StringBuffer().append("/bg").append(i - LAYER_KIND_5).toString()
                                : new StringBuffer().append("/ts").append(i).toString());
            }
        }
    }

    /**
     * Must follow evictUnused so that the image slot is filled; if the slot is still empty, image
     * is null and tilesPerRow keeps its old value. Example: viewWidth 176 with tileSize 16 gives
     * 11 + 1 + 0 = 12 columns, while 180 gives 13.
     */
    public void setViewport(int viewWidth, int viewHeight, int tilesPerRowHint, int rows) {
        this.image = imageCache[this.imageIndex];
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.width = tilesPerRowHint * this.pixelWidth;
        this.height = rows * this.pixelHeight;
        // A far-off placeholder until render works out the real camera column.
        this.cameraTileX = -1073741824;
        this.scaledWidth = tilesPerRowHint * this.mapCols;
        this.scaledHeight = rows * this.mapRows;
        this.visibleCols = (viewWidth / this.tileSize) + 1 + ((viewWidth % this.tileSize) != 0 ? 1 : 0);
        this.visibleRows = (viewHeight / this.tileSize) + 1 + ((viewHeight % this.tileSize) != 0 ? 1 : 0);
        if (this.image != null) {
            this.tilesPerRow = this.image.getWidth() / this.tileSize;
        }
    }

    /**
     * Fill rectangles and background overlays are drawn first, so tiles cover them. A map without
     * cell data draws only those.
     */
    public void render(int cameraX, int cameraY) {
        GraphicsWrapper g = MidpUtil.getGraphics();
        renderOverlays(g, cameraX, cameraY);
        if (this.tileIndices == null) {
            return;
        }
        if (cachedImage != null) {
            // Draw the wrapped back buffer in up to four pieces
            int subX = cameraX - (this.cameraTileX * this.tileSize);
            int subY = cameraY - (this.cameraTileY * this.tileSize);
            int clipLeftRight = Math.min(this.viewWidth,
                    ((this.visibleCols - this.wrapOffsetX) * this.tileSize) - subX);
            int clipTopBottom = Math.min(this.viewHeight,
                    ((this.visibleRows - this.wrapOffsetY) * this.tileSize) - subY);
            int clipRightWidth = this.viewWidth - clipLeftRight;
            int clipBottomHeight = this.viewHeight - clipTopBottom;
            if (clipLeftRight > 0 && clipTopBottom > 0) {
                g.setClip(0, 0, clipLeftRight, clipTopBottom);
                // 20 is the value of Graphics.TOP | Graphics.LEFT in MIDP.
                g.drawImage(cachedImage, -(subX + (this.wrapOffsetX * this.tileSize)),
                        -(subY + (this.wrapOffsetY * this.tileSize)), 20);
            }
            if (clipRightWidth > 0 && clipTopBottom > 0) {
                g.setClip(clipLeftRight, 0, clipRightWidth, clipTopBottom);
                g.drawImage(cachedImage, clipLeftRight, -(subY + (this.wrapOffsetY * this.tileSize)), 20);
            }
            if (clipLeftRight > 0 && clipBottomHeight > 0) {
                g.setClip(0, clipTopBottom, clipLeftRight, clipBottomHeight);
                g.drawImage(cachedImage, -(subX + (this.wrapOffsetX * this.tileSize)), clipTopBottom, 20);
            }
            if (clipRightWidth > 0 && clipBottomHeight > 0) {
                g.setClip(clipLeftRight, clipTopBottom, clipRightWidth, clipBottomHeight);
                g.drawImage(cachedImage, clipLeftRight, clipTopBottom, 20);
                return;
            }
            return;
        }
        // Integer division rounds toward zero, so a camera left of or above the origin clamps to
        // tile 0 and the negative remainder becomes a positive translate. Example: cameraX 40 with
        // tileSize 16 gives column 2 and a translate of -8.
        this.cameraTileX = cameraX / this.tileSize;
        this.cameraTileY = cameraY / this.tileSize;
        if (this.cameraTileY < 0) {
            this.cameraTileY = 0;
        }
        if (this.cameraTileX < 0) {
            this.cameraTileX = 0;
        }
        int visEndX = this.cameraTileX + this.visibleCols;
        int visEndY = this.cameraTileY + this.visibleRows;
        // Direct drawing uses no ring, so renderTile's modulo places each tile at its plain offset
        // from the camera.
        this.wrapOffsetX = 0;
        this.wrapOffsetY = 0;
        int offsetX = cameraX - (this.cameraTileX * this.tileSize);
        int offsetY = cameraY - (this.cameraTileY * this.tileSize);
        // Shifting by the sub-tile offset lets renderTile work on a whole-tile grid. The shift is
        // undone after the loops so that later drawing is not moved.
        g.translate(-offsetX, -offsetY);
        g.setClip(0, 0, this.width, this.height);
        for (int col = this.cameraTileX; col < visEndX; col++) {
            for (int row = this.cameraTileY; row < visEndY; row++) {
                renderTile(g, col, row);
            }
        }
        g.translate(offsetX, offsetY);
    }

    /**
     * col and row must not be negative, because Java's % keeps the sign and a negative result
     * would index before the start of the array. Larger values wrap, so the map repeats. Example:
     * source tile 13 with tilesPerRow 8 and tileSize 16 is taken from pixel (80, 16).
     */
    public void renderTile(GraphicsWrapper g, int col, int row) {
        int tileMapIndex = col % this.mapCols;
        int row2 = row % this.mapRows;
        int tileIdx = (row2 * this.mapCols) + tileMapIndex;
        int tileType = this.tileIndices[tileIdx] & 255;
        if (tileType == 0) {
            return;
        }
        int subCol = col - this.cameraTileX;
        int subRow = row - this.cameraTileY;
        // Adding visibleCols before % keeps the cell non-negative for any subCol down to
        // -visibleCols.
        int screenX = ((this.wrapOffsetX + subCol) + this.visibleCols) % this.visibleCols;
        int screenY = ((this.wrapOffsetY + subRow) + this.visibleRows) % this.visibleRows;
        int screenX2 = screenX * this.tileSize;
        int screenY2 = screenY * this.tileSize;
        int flags = this.tileTable[tileType];
        int srcTile = flags & 16383;
        int srcX = (this.tileSize * (srcTile % this.tilesPerRow));
        int srcY = (this.tileSize * (srcTile / this.tilesPerRow));
        // Clipping to one cell and drawing the whole tileset, shifted by the source offset, shows
        // only the chosen tile.
        g.setClip(screenX2, screenY2, this.tileSize, this.tileSize);
        g.drawImage(this.image, screenX2 - srcX, screenY2 - srcY, 20);
    }

    /**
     * Each fill rectangle gets its own clip, and the clip is then reset to the full screen.
     * Overlays whose background slot is not loaded are skipped.
     */
    private void renderOverlays(GraphicsWrapper g, int cameraX, int cameraY) {
        if (this.fillRects != null) {
            for (int i = 0; i < this.fillRects.length; i++) {
                g.setColor(this.fillRects[i][4]);
                g.setClip(this.fillRects[i][0] - cameraX, this.fillRects[i][1] - cameraY, this.fillRects[i][2],
                        this.fillRects[i][3]);
                g.fillRect(this.fillRects[i][0] - cameraX, this.fillRects[i][1] - cameraY, this.fillRects[i][2],
                        this.fillRects[i][3]);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (this.overlays != null) {
            for (int i = 0; i < this.overlays.length; i++) {
                int tok = LAYER_KIND_5 + this.overlays[i][0];
                if (imageCache[tok] != null) {
                    g.drawImage(imageCache[tok], this.overlays[i][1] - cameraX, this.overlays[i][2] - cameraY,
                            20);
                }
            }
        }
    }

    /**
     * Fields are read in stream order. tileSize is read as a signed byte. Example: a count byte of
     * 3 makes a four-entry table and reads 24-bit entries 1 to 3.
     */
    public void readHeader(DataReader reader, boolean compressed) {
        this.imageIndex = reader.readByte();
        this.tileSize = reader.readByte();
        this.mapCols = reader.readShort();
        this.mapRows = reader.readShort();
        if (!compressed) {
            // Cell data is present here only when the map is not compressed; otherwise tileIndices
            // stays null.
            this.tileIndices = new byte[this.mapCols * this.mapRows];
            reader.readFully(this.tileIndices);
        }
        int flagCount = (reader.readByte() & 255) + 1;
        this.tileTable = new int[flagCount];
        for (int i = 1; i < flagCount; i++) {
            this.tileTable[i] = MathUtil.readUInt24(reader);
        }
        this.pixelWidth = this.tileSize * this.mapCols;
        this.pixelHeight = this.tileSize * this.mapRows;
    }

    /**
     * Returns 0 outside width and height and -1 for an empty cell. Otherwise it returns the
     * entry's bits 16 to 23, ORed with the flat cell index when any of those bits is set. Example:
     * entry 0x214005 at cell 37 gives 0x210025. Requires tileIndices to be non-null.
     */
    public int getFlagsAt(int x, int y) {
        if (x < 0 || x >= this.width || y < 0 || y >= this.height) {
            return 0;
        }
        int col = Math.max(0, Math.min(x, this.width - 1)) / this.tileSize;
        int row = Math.max(0, Math.min(y, this.height - 1)) / this.tileSize;
        int tileIdx = (col % this.mapCols) + (row % this.mapRows * this.mapCols);
        int tileType = this.tileIndices[tileIdx] & 255;
        if (tileType == 0) {
            return -1;
        }
        int flags = this.tileTable[tileType] & FLAG_COLOR_MASK;
        if (flags != 0) {
            flags |= tileIdx;
        }
        return flags;
    }

    /**
     * Turns width and height into inclusive corners, then scans from the top-left for any bit in
     * FLAG_COLOR_MASK.
     */
    public int findFlaggedInRect(int x, int y, int rectWidth, int rectHeight) {
        return findTileInRect(x, y, (x + rectWidth) - 1, (y + rectHeight) - 1, true, FLAG_COLOR_MASK);
    }

    // Returns the matching flags combined with the tile index, or 0 if none
    public int findTileInRect(int left, int top, int right, int bottom, boolean forward, int requiredFlags) {
        // Rectangles lying wholly off the map, and maps without cell data, report no hit.
        if (right < 0 || left >= this.width || bottom < 0 || top >= this.height || this.tileIndices == null) {
            return 0;
        }
        // The rectangle is clipped to the map and converted to a range of tiles. The scan runs row
        // by row from the top-left when forward is true, otherwise from the bottom-right, and the
        // first cell whose entry shares a bit with requiredFlags wins. Empty cells never match,
        // because entry 0 is 0.
        int startCol = Math.max(left, 0) / this.tileSize;
        int endCol = Math.min(right, this.width - 1) / this.tileSize;
        int startRow = Math.max(top, 0) / this.tileSize;
        int endRow = Math.min(bottom, this.height - 1) / this.tileSize;
        int index = 0;
        if (forward) {
            for (int row = startRow; row <= endRow; row++) {
                int col = startCol;
                while (col <= endCol) {
                    int tileIdx = (col % this.mapCols) + ((row % this.mapRows) * this.mapCols);
                    int tileType = this.tileIndices[tileIdx] & 255;
                    if ((this.tileTable[tileType] & requiredFlags) != 0) {
                        index = tileIdx;
                        return this.tileTable[tileType] & requiredFlags | index;
                    }
                    col++;
                }
            }
        } else {
            for (int row2 = endRow; row2 >= startRow; row2--) {
                int col2 = endCol;
                while (col2 >= startCol) {
                    int tileIdx2 = (col2 % this.mapCols) + ((row2 % this.mapRows) * this.mapCols);
                    int tileType2 = this.tileIndices[tileIdx2] & 255;
                    if ((this.tileTable[tileType2] & requiredFlags) != 0) {
                        index = tileIdx2;
                        return this.tileTable[tileType2] & requiredFlags | index;
                    }
                    col2--;
                }
            }
        }
        return 0;
    }

    // Walks the tiles between two points (Bresenham) and returns the first flagged hit
    public int traceLine(int x0, int y0, int x1, int y1) {
        // Pixel coordinates are truncated toward zero, so with tileSize 16 any value from -15 to
        // 15 lands in tile 0.
        int tileX0 = x0 / this.tileSize;
        int tileY0 = y0 / this.tileSize;
        int tileX1 = x1 / this.tileSize;
        int tileY1 = y1 / this.tileSize;
        int dx = tileX1 - tileX0;
        int dy = tileY1 - tileY0;
        int sx = dx > 0 ? 1 : -1;
        int sy = dy > 0 ? 1 : -1;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        int err;
        // Steps along the longer axis. Example from tile (0,0) to (4,2): err starts at 0, cells
        // (0,0), (1,1), (2,1) and (3,2) are tested inside the loop, and (4,2) after it.
        if (adx >= ady) {
            int two_ady = ady * 2;
            err = two_ady - adx;
            int two_adx = adx * 2;
            while (tileX0 != tileX1) {
                // The bounds compare tile coordinates with the map's size in tiles.
                if (tileX0 < 0 || tileX0 >= this.mapCols || tileY0 < 0 || tileY0 >= this.mapRows) {
                    return 0;
                }
                int hit = tileFlagsAt(tileX0, tileY0);
                if (hit != 0) {
                    return hit;
                }
                if (err >= 0) {
                    tileY0 += sy;
                    err -= two_adx;
                }
                err += two_ady;
                tileX0 += sx;
            }
        } else {
            int two_adx2 = adx * 2;
            err = two_adx2 - ady;
            int two_ady2 = ady * 2;
            while (tileY0 != tileY1) {
                if (tileX0 < 0 || tileX0 >= this.mapCols || tileY0 < 0 || tileY0 >= this.mapRows) {
                    return 0;
                }
                int hit2 = tileFlagsAt(tileX0, tileY0);
                if (hit2 != 0) {
                    return hit2;
                }
                if (err >= 0) {
                    tileX0 += sx;
                    err -= two_ady2;
                }
                err += two_adx2;
                tileY0 += sy;
            }
        }
        // The end tile is tested only here, so a trace that starts and ends in the same tile
        // checks just that tile.
        if (tileX0 < 0 || tileX0 >= this.mapCols || tileY0 < 0 || tileY0 >= this.mapRows) {
            return 0;
        }
        return tileFlagsAt(tileX0, tileY0);
    }

    /**
     * Unlike getFlagsAt, it does no bounds check and reports an empty cell as 0 rather than -1.
     */
    private int tileFlagsAt(int tx, int ty) {
        int tileIdx = tx % this.mapCols;
        int tileIdx2 = ty % this.mapRows;
        int tileIdx3 = (tileIdx2 * this.mapCols) + tileIdx;
        int tileType = this.tileIndices[tileIdx3] & 255;
        int flags = this.tileTable[tileType] & FLAG_COLOR_MASK;
        if (flags != 0) {
            flags |= tileIdx3;
        }
        return flags;
    }

    /**
     * No wrapping and no bounds check: col and row must lie inside one copy of the map.
     */
    public int getTileIndex(int col, int row) {
        int idx = (row * this.mapCols) + col;
        return this.tileIndices[idx] & 255;
    }

    /**
     * Takes a flat row-major index. When the back buffer is active, only edits inside the last
     * camera window mark the map dirty.
     */
    public void setTileIndex(int tileIndex, int value) {
        this.tileIndices[tileIndex] = (byte) value;
        if (cachedImage != null) {
            int col = tileIndex % this.mapCols;
            int row = tileIndex / this.mapCols;
            this.dirty |= MathUtil.inRect(col, row, this.cameraTileX, this.cameraTileY, this.visibleCols,
                    this.visibleRows);
        }
    }

    /**
     * Sets a block color0 tiles wide and color1 tiles tall, starting at column x, row y, to tile
     * color2. Rows do not wrap, so a block past the right edge continues at the start of the next
     * row.
     */
    public void fillTiles(int x, int y, int color0, int color1, int color2) {
        int row = x + (y * this.mapCols);
        for (int r = 0; r < color1; r++) {
            for (int c = 0; c < color0; c++) {
                this.tileIndices[row + c] = (byte) color2;
            }
            row += this.mapCols;
        }
        markDirty(x, y, color0, color1);
    }

    /**
     * Compares raw bytes, so from and to are given as signed byte values.
     */
    public void replaceTiles(int x, int y, int w, int h, byte from, byte to) {
        int row = x + (y * this.mapCols);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                if (this.tileIndices[row + c] == from) {
                    this.tileIndices[row + c] = to;
                }
            }
            row += this.mapCols;
        }
        markDirty(x, y, w, h);
    }

    /**
     * src is read in row-major order, w by h. Zero bytes leave the existing cell as it is.
     */
    public void pasteTiles(int x, int y, int w, int h, byte[] src) {
        int srcIdx = 0;
        int row = x + (y * this.mapCols);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                byte tile = src[srcIdx];
                srcIdx++;
                if (tile != 0) {
                    this.tileIndices[row + c] = tile;
                }
            }
            row += this.mapCols;
        }
        markDirty(x, y, w, h);
    }

    /**
     * The inverse of pasteTiles, except that zeros are copied too. dst must hold at least w * h
     * bytes. Nothing changes on the map, so nothing is marked dirty.
     */
    public void copyTiles(int x, int y, int w, int h, byte[] dst) {
        int dstIdx = 0;
        int row = x + (y * this.mapCols);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                dst[dstIdx] = this.tileIndices[row + c];
                dstIdx++;
            }
            row += this.mapCols;
        }
    }

    /**
     * The block's column is measured against the camera through MathUtil.wrappedDifference with
     * the map width, while rows are compared directly.
     */
    public void markDirty(int x, int y, int w, int h) {
        if (cachedImage != null) {
            int dx = MathUtil.wrappedDifference(this.mapCols, x, this.cameraTileX);
            this.dirty |= MathUtil.rectsOverlapSized(dx, y, w, h, 0, this.cameraTileY, this.visibleCols,
                    this.visibleRows);
        }
    }

    /**
     * Reads the resource named by path followed by index. A first byte of -1 means the map has no
     * cell data; a non-negative first byte is claimed in the cache with addRef, while imageIndex
     * comes from the header. If no reader is returned, the result is an empty map with mapId -1.
     */
    public static TileMap load(String path, int index) {
        TileMap map = new TileMap();
        DataReader reader = MidpUtil.openResource(new StringBuffer().append(path).append(index).toString());
        byte imgTok = -1;
        if (reader != null) {
            imgTok = reader.readByte();
            map.readHeader(reader, imgTok == -1);
            map.readObjects(reader);
            map.readRects(reader);
            map.readActors(reader);
            map.readOverlays(reader);
            map.readFillRects(reader);
            map.readScripts(reader);
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }
        if (imgTok >= 0) {
            addRef(imgTok);
        }
        return map;
    }

    /**
     * Each record is 10 bytes: unsigned shorts for x and y, unsigned bytes for width and height
     * (so at most 255), and an int of flags.
     */
    private void readObjects(DataReader reader) {
        this.mapId = reader.readShort();
        int objCount = reader.readUnsignedShort();
        this.objects = new int[5 * objCount];
        int index = 0;
        for (int i = 0; i < objCount; i++) {
            int x = reader.readUnsignedShort();
            int y = reader.readUnsignedShort();
            int w = reader.readUnsignedByte();
            int h = reader.readUnsignedByte();
            int flags = reader.readInt();
            this.objects[index++] = x;
            this.objects[index++] = y;
            this.objects[index++] = w;
            this.objects[index++] = h;
            this.objects[index++] = flags;
        }
    }

    /**
     * Bounds are half-open, so a point on the right or bottom edge misses. The first enabled match
     * is returned, so earlier objects win where objects overlap.
     */
    public int findObjectAt(int x, int y) {
        if (this.objects == null) {
            return -1;
        }
        int n = this.objects.length / 5;
        for (int i = 0; i < n; i++) {
            int j = 5 * i;
            int ox = this.objects[j++];
            int oy = this.objects[j++];
            int ow = this.objects[j++];
            int oh = this.objects[j++];
            int flags = this.objects[j++];
            if (x >= ox && x < ox + ow && y >= oy && y < oy + oh && isObjectEnabled(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches whatever the enabled state, disables the first object hit and returns its index, or
     * -1 if none. Requires objects to be non-null.
     */
    public int activateObjectAt(int cameraX, int cameraY) {
        int n = this.objects.length / 5;
        for (int i = 0; i < n; i++) {
            int j = 5 * i;
            int ox = this.objects[j++];
            int oy = this.objects[j++];
            int ow = this.objects[j++];
            int oh = this.objects[j++];
            int flags = this.objects[j++];
            if (cameraX >= ox && cameraX < ox + ow && cameraY >= oy && cameraY < oy + oh) {
                setObjectEnabled(i, false);
                return i;
            }
        }
        return -1;
    }

    /**
     * Indices past the end count as disabled. i must be 0 or more.
     */
    public boolean isObjectEnabled(int i) {
        if (this.objects == null || (5 * i) + 4 >= this.objects.length) {
            return false;
        }
        return (this.objects[(5 * i) + 4] & 1) == 0;
    }

    /**
     * Accepts -1 as a no-op, so results from findObjectAt and activateObjectAt can be passed
     * straight in. The mask -2 clears only bit 0.
     */
    public void setObjectEnabled(int i, boolean enabled) {
        if (this.objects == null || i == -1 || (5 * i) + 4 >= this.objects.length) {
            return;
        }
        int slot = (5 * i) + 4;
        if (enabled) {
            this.objects[slot] = this.objects[slot] & -2;
        } else {
            this.objects[slot] = this.objects[slot] | 1;
        }
    }

    /**
     * Rectangles come first, then the node graph, in stream order. A node count of 0 ends the
     * block without reading totalLinks and leaves the node arrays null.
     */
    private void readRects(DataReader reader) {
        int rectCount = reader.readUnsignedShort();
        this.rects = new short[4 * rectCount];
        int index = 0;
        for (int i = 0; i < rectCount; i++) {
            int x = reader.readUnsignedShort();
            int y = reader.readUnsignedShort();
            int w = reader.readUnsignedShort();
            int h = reader.readUnsignedShort();
            this.rects[index++] = (short) x;
            this.rects[index++] = (short) y;
            this.rects[index++] = (short) w;
            this.rects[index++] = (short) h;
        }
        int nodeCount = reader.readUnsignedShort();
        if (nodeCount == 0) {
            return;
        }
        int totalLinks = reader.readUnsignedShort();
        this.links = new short[totalLinks];
        int linkIndex = 0;
        this.nodeX = new short[nodeCount];
        this.nodeY = new short[nodeCount];
        this.nodeFlags = new short[nodeCount];
        this.linkStart = new short[nodeCount];
        this.linkCount = new short[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            // Packed entry: 12 bits x/2, 12 bits y/2, 8 bits flags (top two bits give the link count)
            int entry = reader.readInt();
            int packedXY = entry & 4095;
            int x2 = 2 * packedXY;
            int packedYFlags = (entry >>> 12) & 4095;
            int y2 = 2 * packedYFlags;
            int flags = (entry >>> 24) & 255;
            // Example: flags 0xC1 give link type 3, so one more byte supplies the count; an x
            // field of 5 becomes x 10.
            int linkType = (flags >>> 6) & 3;
            int count = 0;
            // Link type 0 has no links. Type 3 reads its link count from the stream before the
            // links.
            switch (linkType) {
                case 1:
                    count = 1;
                    break;
                case 2:
                    count = 2;
                    break;
                case 3:
                    count = reader.readUnsignedByte();
                    break;
            }
            this.nodeX[i] = (short) x2;
            this.nodeY[i] = (short) y2;
            this.nodeFlags[i] = (short) flags;
            // Links are stored back to back, so each node's start is the running total of the
            // counts before it.
            this.linkStart[i] = (short) linkIndex;
            this.linkCount[i] = (short) count;
            for (int j = 0; j < count; j++) {
                int slot = linkIndex;
                linkIndex++;
                // totalLinks from the header must cover every frame read, or this store overflows
                // links.
                this.links[slot] = reader.readShort();
            }
        }
    }

    /**
     * The stream count leaves out the placeholder. With a count of 2, three actors are built and
     * only the first two are read from the stream.
     */
    private void readActors(DataReader reader) {
        int count = reader.readUnsignedShort() + 1;
        this.mapActors = new Actor[count];
        for (int i = 0; i < count; i++) {
            Actor actor = new Actor();
            if (i == count - 1) {
                actor.category = 4;
            } else {
                actor.load(reader);
            }
            this.mapActors[i] = actor;
        }
    }

    /**
     * Background numbers are unsigned bytes and positions are signed shorts, so an overlay may
     * start left of or above the map.
     */
    private void readOverlays(DataReader reader) {
        int n = reader.readUnsignedShort();
        this.overlays = new short[n][3];
        for (int i = 0; i < n; i++) {
            this.overlays[i][0] = (short) reader.readUnsignedByte();
            this.overlays[i][1] = reader.readShort();
            this.overlays[i][2] = reader.readShort();
        }
    }

    /**
     * Four signed shorts and then an int color per rectangle.
     */
    private void readFillRects(DataReader reader) {
        int n = reader.readUnsignedShort();
        this.fillRects = new int[n][5];
        for (int i = 0; i < n; i++) {
            this.fillRects[i][0] = reader.readShort();
            this.fillRects[i][1] = reader.readShort();
            this.fillRects[i][2] = reader.readShort();
            this.fillRects[i][3] = reader.readShort();
            this.fillRects[i][4] = reader.readInt();
        }
    }

    /**
     * A negative script count means no scripts. Example: a size of 10 makes an array of 8, and
     * five shorts fill indices 3 to 7.
     */
    private void readScripts(DataReader reader) {
        int scriptCount = reader.readShort();
        if (scriptCount < 0) {
            scriptCount = 0;
        }
        scripts = new short[scriptCount][];
        for (int i = 0; i < scripts.length; i++) {
            // The first three entries are left free
            short[] script = new short[(reader.readShort() / 2) + 3];
            for (int j = 3; j < script.length; j++) {
                script[j] = reader.readShort();
            }
            scripts[i] = script;
        }
        // Each screen owns a block of 15 entries in GameScreen's shared arrays, so a screen with
        // more than 15 slots writes into the next screen's block. The leading byte of each screen
        // is read and discarded.
        int screenCount = reader.readShort();
        if (screenCount <= 0) {
            return;
        }
        for (int i = 0; i < screenCount; i++) {
            reader.readByte();
            int slotCount = reader.readShort();
            for (int j = 0; j < slotCount; j++) {
                GameScreen.slotX[(15 * i) + j] = reader.readByte();
                GameScreen.slotFlags[(15 * i) + j] = reader.readByte();
                GameScreen.slotMessage[(15 * i) + j] = reader.readShort();
            }
        }
    }

}
