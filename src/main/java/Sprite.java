/**
 * Animated sprites built from frames of image pieces, backed by static tables of prototypes, piece
 * descriptors and images that are loaded on demand. Loading runs allocateImages, then readImages
 * to fill the per-piece descriptor table, then readFrom for each sprite, because readFrom computes
 * frame bounds from that table. Instances take a prototype's arrays by reference through copyFrom
 * (via the constructors, setFromTable or the obtain pool) and keep their own playback and position
 * state; update steps the current sequence and moves the offsets, and paint draws the current
 * frame's pieces through clipped image draws. acquire and release count which images the frames
 * refer to, and unloadUnused drops unreferenced images and loads referenced ones. Static helpers
 * test overlap between header boxes, anchor boxes, hit boxes, rectangles and points.
 */
public final class Sprite {
    public static final long FLAG_BIT_1 = 1L;
    public static final long FLAG_BIT_2 = 2L;
    public static final long FLAG_BIT_4 = 4L;
    public static final long FLAG_BIT_8 = 8L;
    public static final long FLAG_BIT_16 = 16L;
    public static final byte TRANS_NONE = 0;
    public static final byte TRANS_MIRROR = 1;
    private static final boolean DEBUG_A = false;
    private static final boolean DEBUG_B = false;
    private static final byte CMD_STOP = 0;
    private static final byte CMD_FRAME = 1;
    private static final byte CMD_JUMP = 2;
    private static final byte CMD_LOOP = 3;
    private static final byte ACT_NONE = 0;
    private static final byte ACT_MOVE = 1;
    private static final byte ACT_SET = 2;
    private static final byte ACT_END = 3;
    private static final byte PALETTE_SIZE_MAX = 16;
    private static final byte PALETTE_SLOTS = 16;
    private static final byte BOX_STRIDE = 4;
    private static final int FRAG_X0 = 0;
    private static final int FRAG_Y0 = 1;
    private static final int FRAG_X1 = 2;
    private static final int FRAG_Y1 = 3;
    private static final int FRAG_STRIDE = 4;
    private static final int FRAG_HEADER = 5;
    private static final int SEQ_FLAG_MIRROR = 1;
    private static final int SEQ_FLAG_LOOP = 2;
    private static final int STATE_0 = 0;
    private static final int STATE_1 = 1;
    private static final int STATE_2 = 2;
    private static final int STATE_3 = 3;
    private static final int STATE_4 = 4;
    /**
     * One byte array per frame. Byte 0 holds a mirror mode in its low two bits (value 2 lets
     * transform mirror the frame in paint) and a hit-box presence mask above them; bytes 1 to 4
     * hold minX, minY, maxX, maxY; each following 4-byte record places one piece as signed x,
     * signed y and a big-endian 16-bit piece id whose top bit flips that piece.
     */
    private byte[][] fragments;
    public static final byte FLAG_FIXED = 2;
    public static final byte FLAG_LOOP = 4;
    public static final byte FLAG_EXTRA = 8;
    public int tableIndex;
    /**
     * Four shorts per frame (minX, minY, maxX, maxY) computed by buildBounds from the pieces'
     * sizes, unlike header bytes 1 to 4, which come straight from the file.
     */
    private short[] fragmentBounds;
    /**
     * One array per animation: [0] mode, [1] repeat count, [2] end flags, then per frame four
     * shorts (delay, dx, dy, frame index) or, when mode is 4, two shorts (delay, frame index).
     */
    private short[][] sequences;
    public int xOffset;
    public int yOffset;
    public boolean visible = true;
    /**
     * Selects which image of a multi-image art paint uses; paint falls back to image 0 when this
     * is not below that art's image count.
     */
    public byte frameIndex;
    /**
     * Value 1 mirrors horizontally: x bounds and boxes are negated and swapped, dx is reversed in
     * update, and paint mirrors frames whose mode is 2; getMinX, getMaxX and collidesWithRect
     * react to any nonzero value.
     */
    public byte transform = 0;
    /**
     * Index into fragments of the frame shown; -1 makes paint and collidesWithRect do nothing.
     */
    private short fragmentIndex = (short)0;
    public short sequenceIndex = (short)-1;
    /**
     * Read position in the current sequence array: 3 is the first frame, and -1 means stopped or
     * finished.
     */
    public short sequencePos = (short)-1;
    /**
     * Updates left before the next frame; update decrements it first, so reaching -1 advances.
     */
    private short frameDelay;
    /**
     * Completed passes through the current sequence, compared against seq[1] at the end of each
     * pass.
     */
    private short repeatCount;
    public boolean paused = false;
    public static final int FORMAT_VERSION = 17;
    /**
     * Optional extra boxes per frame, four bytes each (minX, minY, maxX, maxY); getOffset box i
     * reads entry i-1 here, while box 0 is the frame header.
     */
    public byte[][] fragmentAnchors;
    /**
     * Optional hit boxes per frame, packed four bytes each in slot order and present only for
     * slots whose bit is set in the header mask; getBoxValue maps a slot to its packed position.
     */
    private byte[][] fragmentBoxes;
    /**
     * Returned by getBoxValue for a missing box; 32768 lies outside the byte range, so no stored
     * coordinate equals it.
     */
    public static final int NO_VALUE = 32768;
    public static final int END_STOP = 0;
    public static final int END_LOOP = 1;
    public static final int END_NEXT = 2;
    public static final int END_HOLD = 3;
    static Sprite[] sprites;
    /**
     * Stays 0 or 1 per prototype: acquire and acquireAt only count up from 0, so repeated acquires
     * add image usage once.
     */
    private static int[] spriteUsers;
    /**
     * Images by art index; an art with n images fills n consecutive slots from its index, or 2n
     * when its count byte has the top bit set, each frame then followed by its mirrored copy.
     */
    static ImageWrapper[] images;
    /**
     * Per art index: the low 7 bits are the image count, and the top bit is set when mirrored
     * copies are interleaved.
     */
    private static byte[] fragmentCounts;
    /**
     * Set by readImages for each art index that some piece refers to; unloadUnused only loads or
     * drops these.
     */
    private static boolean[] imageLoaded;
    /**
     * Per art, how many piece records in acquired frames refer to it.
     */
    private static int[] imageUsers;
    /**
     * Five bytes per piece id: source x, y, width and height within the art image, then the art
     * index.
     */
    private static byte[] frameData;
    /**
     * Stack of recycled instances; poolSize counts the filled slots from the front.
     */
    private static Sprite[] pool;
    private static int poolSize;
    public static final byte KIND_0 = 0x0;
    public static final byte KIND_1 = 0x1;
    public static final byte KIND_2 = 0x2;
    public static final byte KIND_3 = 0x3;
    public static final byte ORDER_0 = 0x0;
    public static final byte ORDER_1 = 0x1;
    public static final byte ORDER_2 = 0x2;
    public static final byte ORDER_3 = 0x3;
    public static final byte ALIGN_0 = 0x0;
    public static final byte ALIGN_1 = 0x1;
    public static final byte ALIGN_2 = 0x2;
    public static final byte ALIGN_3 = 0x3;
    public static final byte PLACE_0 = 0x0;
    public static final byte PLACE_1 = 0x1;
    public static final byte PLACE_2 = 0x2;
    public static final byte PLACE_3 = 0x3;

    public Sprite() {
    }

    /**
     * Copies prototype index, so sprites must already be allocated and filled.
     */
    public Sprite(int index) {
        this.copyFrom(sprites[index]);
    }

    public Sprite(Sprite source) {
        this.copyFrom(source);
    }

    public void setFromTable(int index) {
        this.copyFrom(sprites[index]);
    }

    /**
     * Array fields are shared with src, not cloned, so every copy reads the same frame and
     * sequence data; only the scalar playback and position fields are independent.
     */
    public void copyFrom(Sprite src) {
        this.tableIndex = src.tableIndex;
        this.sequences = src.sequences;
        this.fragments = src.fragments;
        this.fragmentBounds = src.fragmentBounds;
        this.xOffset = src.xOffset;
        this.yOffset = src.yOffset;
        this.visible = src.visible;
        this.frameIndex = src.frameIndex;
        this.transform = src.transform;
        this.fragmentIndex = src.fragmentIndex;
        this.sequenceIndex = src.sequenceIndex;
        this.sequencePos = src.sequencePos;
        this.frameDelay = src.frameDelay;
        this.repeatCount = src.repeatCount;
        this.paused = src.paused;
        this.fragmentAnchors = src.fragmentAnchors;
        this.fragmentBoxes = src.fragmentBoxes;
    }

    /**
     * Draws each piece of the current frame relative to (x + xOffset, y + yOffset) by clipping to
     * the piece's width and height and drawing the whole art image shifted so that its source
     * rectangle lands inside the clip.
     */
    public void paint(int x, int y) {
        if (!this.visible || this.fragmentIndex == -1) {
            return;
        }
        GraphicsWrapper gfx = null;
        int ox = x + this.xOffset;
        int oy = y + this.yOffset;
        byte[] frags = this.fragments[this.fragmentIndex];
        int alignFlag = frags[0] & 0x3;
        long bits = -1L;
        gfx = MidpUtil.getGraphics();
        int idx = FRAG_HEADER;
        while (idx < frags.length) {
            if ((bits & 0x1L) == 0) {
                idx += 4;
            } else {
                int fx = frags[idx++];
                int fy = frags[idx++];
                int fragId = ((frags[idx++] & 0xff) << 8) | (frags[idx++] & 0xff);
                int mirrorFlag = TRANS_NONE;
                if (alignFlag == 2 && this.transform == 1) {
                    mirrorFlag = 2;
                }
                // the high bit of the fragment id flips the fragment horizontally
                boolean dynamicFlip = (fragId & 0x8000) != 0;
                if (dynamicFlip) {
                    fragId &= 32767;
                    // The piece's own flip toggles the mirror state, so a flipped piece inside a
                    // mirrored frame uses the unmirrored image.
                    mirrorFlag = (mirrorFlag == 2) ? 0 : 2;
                }
                // Piece ids index frameData in steps of five bytes: four for the source rectangle
                // and one for the art index.
                int fragOff = fragId * (FRAG_STRIDE + 1);
                int mx = frameData[fragOff++] & 0xff;
                int my = frameData[fragOff++] & 0xff;
                int mw = frameData[fragOff++] & 0xff;
                int mh = frameData[fragOff++] & 0xff;
                int tableBase = frameData[fragOff] & 0xff;
                byte frameCount = fragmentCounts[tableBase];
                byte fIdx = (frameIndex < (frameCount & 127)) ? frameIndex : TRANS_NONE;
                int imgIdx = tableBase + fIdx;
                // with the high bit set each frame is followed by its mirrored image
                if ((frameCount & 128) != 0) {
                    // Mirrored copies double the stride, so frame f of the art sits at base + 2f
                    // and its mirror at base + 2f + 1.
                    imgIdx += fIdx;
                }
                ImageWrapper img;
                // The mirrored image is the next slot, so the source x is reflected within it;
                // e.g. image width 64, mx 8 and mw 16 give mx 40.
                if (mirrorFlag == 2 && (frameCount & 128) != 0) {
                    img = images[++imgIdx];
                    mx = img.getWidth() - mx - mw;
                } else {
                    img = images[imgIdx];
                }
                // Both branches reduce to "the frame-level mirror applies", whatever the piece
                // flip is, so only the sprite mirror moves pieces; e.g. fx 10 and mw 16 give -26,
                // so the piece spans -26..-10, the reflection of 10..26.
                if ((mirrorFlag == 2 && !dynamicFlip) || (mirrorFlag == TRANS_NONE && dynamicFlip)) {
                    fx = -fx - mw;
                }
                int drawX = fx + ox;
                int drawY = fy + oy;
                gfx.setClip(drawX, drawY, mw, mh);
                gfx.drawImage(img, drawX - mx, drawY - my, 20);
            }
            bits >>= 1;
        }
    }

    /**
     * Advances playback by one tick. The loop consumes each frame whose delay has run out, so a
     * frame with delay d stays for d updates, and a delay of 0 is passed over within the same
     * call. Afterwards, the current frame's dx and dy are added to the offsets on every call that
     * does not return early, with dx negated under transform 1, so movement is per tick rather
     * than per frame.
     */
    public void update() {
        if (this.sequenceIndex == -1 || this.sequencePos == -1 || (this.paused)) {
            return;
        }
        short[] seq = this.sequences[this.sequenceIndex];
        if (seq == null) {
            return;
        }
        // Example after startSequence (pos 3, delay 0): the decrement reaches -1, frame 0 is read
        // with delay 2, and the next check leaves 1; the following call leaves 0, and the call
        // after that reads frame 1.
        while (--this.frameDelay == -1) {
            if (this.sequencePos == seq.length) {
                // When seq[1] > 0, playback stops after seq[1] passes; when seq[1] <= 0, it loops
                // forever. Stopping sets sequencePos to -1, flag 2 hides the sprite and flag 8
                // notifies ActorController.
                if (++this.repeatCount >= seq[1] && seq[1] > 0) {
                    this.sequencePos = -1;
                    if ((seq[2] & 2) > 0) {
                        this.visible = false;
                    }
                    if ((seq[2] & 4) > 0) {
                        // no-op
                    }
                    if ((seq[2] & 8) > 0) {
                        ActorController wf = ActorController.instance;
                        ActorController.touchSprite(this, this.sequenceIndex);
                    }
                    return;
                }
                // Restarts at the first frame with delay 0, so the loop's next decrement reads
                // that frame within this same call.
                this.sequencePos = CMD_LOOP;
                this.frameDelay = TRANS_NONE;
            } else {
                this.frameDelay = seq[this.sequencePos++];
                // dx and dy are only skipped here; they are applied after the loop from whichever
                // frame ends up current.
                if (seq[0] != 4) {
                    short dx = seq[this.sequencePos++];
                    short dy = seq[this.sequencePos++];
                }
                this.fragmentIndex = seq[this.sequencePos++];
            }
        }
        if (seq[0] != 4) {
            // sequencePos sits just past the current 4-short frame, so -3 and -2 land on that
            // frame's dx and dy.
            int dx = seq[this.sequencePos - 3];
            int dy = seq[this.sequencePos - 2];
            if (this.transform == 1) {
                dx *= -1;
            }
            this.xOffset += dx;
            this.yOffset += dy;
        }
    }

    /**
     * Leaves fragmentIndex and the offsets as they are, so the last frame stays shown.
     */
    public void stop() {
        this.sequenceIndex = (short)-1;
        this.sequencePos = (short)-1;
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * sequencePos is 3 or more while running and -1 once stopped or finished.
     */
    public boolean isPlaying() {
        return this.sequenceIndex >= 0 && this.sequencePos > 0;
    }

    public int getSequence() {
        return this.sequenceIndex;
    }

    /**
     * Restarts only when the id changes or the current sequence has ended, so calling this every
     * tick with the same id does not reset playback.
     */
    public void setSequence(int seqId) {
        if (this.sequenceIndex != seqId || this.sequencePos == -1) {
            this.startSequence(seqId);
        }
    }

    /**
     * Out-of-range ids are ignored and leave current playback untouched; the first frame is read
     * by the next update, not here.
     */
    public void startSequence(int seqId) {
        if (seqId < 0 || seqId >= this.sequences.length) {
            return;
        }
        this.sequenceIndex = (short)seqId;
        this.sequencePos = CMD_LOOP;
        this.frameDelay = TRANS_NONE;
        this.repeatCount = 0;
    }

    // restarts the current sequence from its first frame
    public void rewind() {
        this.startSequence(this.sequenceIndex);
    }

    // half the larger side of the current frame, in pixels
    public int getRadius() {
        return Math.max(this.getWidth(), this.getHeight()) / 2;
    }

    /**
     * Shows one frame without touching playback state, so the next frame change in update replaces
     * it. frameOff points at the frame-index short; e.g. frame 2 of a 4-short sequence reads
     * seq[14].
     */
    public void setFrame(int seqId, int frameId) {
        short[] seq = this.sequences[seqId];
        int frameOff;
        if (seq[0] != 4) {
            frameOff = (frameId * 4 + 3);
        } else {
            frameOff = (frameId * 2 + 1);
        }
        this.fragmentIndex = seq[3 + frameOff];
    }

    /**
     * sequencePos sits just past the last frame read; e.g. after frame 0 of a 4-short sequence it
     * is 7, and (7 - 3) / 4 - 1 gives 0.
     */
    public int getFrame() {
        if (!this.isPlaying()) {
            return -1;
        }
        int frameCount;
        if (this.sequences[this.sequenceIndex][0] != 4) {
            frameCount = (this.sequencePos - 3) / 4;
        } else {
            frameCount = (this.sequencePos - 3) / 2;
        }
        return frameCount - 1;
    }

    public int getFlags() {
        return 0;
    }

    public int getSequenceCount() {
        return this.sequences.length;
    }

    public int getCurrentFrameCount() {
        return (this.sequenceIndex >= 0) ? this.getFrameCount(this.sequenceIndex) : 0;
    }

    public int getFrameCount(int seqId) {
        short[] seq = this.sequences[seqId];
        int len = seq.length;
        if (seq[0] != 4) {
            return (len - 3) / 4;
        }
        return (len - 3) / 2;
    }

    /**
     * Sums the delay shorts: the inner idx++ together with the loop's ++idx skips the frame index,
     * and the +2 skips dx and dy. With update's timing, this is the number of ticks one pass
     * takes.
     */
    public int getTotalDuration(int seqId) {
        short[] seq = this.sequences[seqId];
        int total = 0;
        for (int idx = 3; idx < seq.length; ++idx) {
            total += seq[idx++];
            if (seq[0] != 4) {
                idx += 2;
            }
        }
        return total;
    }

    /**
     * The largest image count among the arts that the current frame's pieces use; masking the id's
     * high byte with 0x7f drops the flip bit.
     */
    public int getMaxFragmentCount() {
        int maxCount = 0;
        byte[] frags = this.fragments[this.fragmentIndex];
        int idx = FRAG_HEADER;
        while (idx < frags.length) {
            byte fragX = frags[idx++];
            byte fragY = frags[idx++];
            int fragId = ((frags[idx++] & 0x7f) << 8) | (frags[idx++] & 0xff);
            int fragOff = fragId * (FRAG_STRIDE + 1);
            int art = frameData[fragOff + 4] & 0xff;
            maxCount = Math.max(maxCount, fragmentCounts[art] & 127);
        }
        return maxCount;
    }

    /**
     * fragmentId is the position of a piece record in the current frame. Unlike paint, frameIndex
     * gets no fallback to image 0 (the condition goes to MidpUtil.check instead), and the mirrored
     * copy is never returned.
     */
    public ImageWrapper getFragmentImage(int fragmentId) {
        byte[] frags = this.fragments[this.fragmentIndex];
        int idx = FRAG_HEADER + fragmentId * FRAG_STRIDE;
        MidpUtil.check(idx > 0 && idx < frags.length, "illegal fragmentId " + frags.length);
        idx += 2;
        int fragId = (short)((short)(frags[idx++] & 0x7f) << 8) | (short)(frags[idx++] & 0xff);
        int fragOff = fragId * (FRAG_STRIDE + 1);
        int art = frameData[fragOff + 4] & 0xff;
        int numFrames = fragmentCounts[art] & 127;
        MidpUtil.check(numFrames > 0 && this.frameIndex < numFrames, "Sprite.getFragmentImage");
        // With mirrored copies stored, frame f sits at art + 2f, as in paint.
        return images[art + ((fragmentCounts[art] & 128) != 0 ? 2 * this.frameIndex : this.frameIndex)];
    }

    /**
     * Writes the piece's source x, y, width and height from frameData into out[0..3], so out needs
     * at least four slots.
     */
    public void getFragmentRect(int fragmentId, int[] out) {
        byte[] frags = this.fragments[this.fragmentIndex];
        int idx = FRAG_HEADER + fragmentId * FRAG_STRIDE;
        MidpUtil.check(idx > 0 && idx < frags.length, "illegal fragmentId " + frags.length);
        idx += 2;
        int fragId = (short)((short)(frags[idx++] & 0x7f) << 8) | (short)(frags[idx++] & 0xff);
        int fragOff = fragId * (FRAG_STRIDE + 1);
        out[0] = frameData[fragOff + FRAG_X0] & 0xff;
        out[1] = frameData[fragOff + FRAG_Y0] & 0xff;
        out[2] = frameData[fragOff + FRAG_X1] & 0xff;
        out[3] = frameData[fragOff + FRAG_Y1] & 0xff;
    }

    public int getWidth() {
        return this.getMaxX() - this.getMinX();
    }

    public int getHeight() {
        return this.getMaxY() - this.getMinY();
    }

    /**
     * i from 0 to 3 gives the header's minX, minY, maxX, maxY, never mirrored.
     */
    public int getFrameOffset(int i) {
        return this.fragments[this.fragmentIndex][1 + i];
    }

    /**
     * Under a nonzero transform the x range flips: min becomes -maxX and max becomes -minX, e.g.
     * header -4..12 reads as -12..4. An out-of-range frame index yields 0.
     */
    public int getMinX() {
        if (this.fragmentIndex < 0 || this.fragmentIndex >= this.fragments.length) {
            return 0;
        }
        if (this.transform != 0) {
            return -this.fragments[this.fragmentIndex][3];
        }
        return this.fragments[this.fragmentIndex][FRAG_Y0];
    }

    public int getMinY() {
        if (this.fragmentIndex < 0 || this.fragmentIndex >= this.fragments.length) {
            return 0;
        }
        return this.fragments[this.fragmentIndex][FRAG_X1];
    }

    public int getMaxX() {
        if (this.fragmentIndex < 0 || this.fragmentIndex >= this.fragments.length) {
            return 0;
        }
        if (this.transform != 0) {
            return -this.fragments[this.fragmentIndex][1];
        }
        return this.fragments[this.fragmentIndex][FRAG_Y1];
    }

    public int getMaxY() {
        if (this.fragmentIndex < 0 || this.fragmentIndex >= this.fragments.length) {
            return 0;
        }
        return this.fragments[this.fragmentIndex][4];
    }

    /**
     * Edges are inclusive, so boxes that only touch count as intersecting. Uses the header bounds,
     * not the piece-derived fragmentBounds.
     */
    public static boolean intersects(Sprite a, int ax, int ay, Sprite b, int bx, int by) {
        int a0 = ax + a.xOffset + a.getMinX();
        int a1 = ax + a.xOffset + a.getMaxX();
        int a2 = ay + a.yOffset + a.getMinY();
        int a3 = ay + a.yOffset + a.getMaxY();
        int b0 = bx + b.xOffset + b.getMinX();
        int b1 = bx + b.xOffset + b.getMaxX();
        int b2 = by + b.yOffset + b.getMinY();
        int b3 = by + b.yOffset + b.getMaxY();
        return a1 >= b0 && a0 <= b1 && a3 >= b2 && a2 <= b3;
    }

    /**
     * The rectangle spans rx..rx + rw and ry..ry + rh, both ends inclusive.
     */
    public static boolean intersectsRect(Sprite s, int ox, int oy, int rx, int ry, int rw, int rh) {
        int x0 = ox + s.xOffset + s.getMinX();
        int x1 = ox + s.xOffset + s.getMaxX();
        int y0 = oy + s.yOffset + s.getMinY();
        int y1 = oy + s.yOffset + s.getMaxY();
        return x1 >= rx && x0 <= rx + rw && y1 >= ry && y0 <= ry + rh;
    }

    /**
     * Must run before readImages, which marks entries in imageLoaded; it replaces all image state,
     * which drops every image loaded earlier.
     */
    public static void allocateImages(int count) {
        images = new ImageWrapper[count];
        imageLoaded = new boolean[count];
        imageUsers = new int[count];
        fragmentCounts = new byte[count];
    }

    public static void allocateSprites(int count) {
        sprites = new Sprite[count];
        spriteUsers = new int[count];
    }

    /**
     * Parses one sprite: two skipped shorts, a flag word, the frames and the sequences, then, when
     * flag bit 8 is set, anchor boxes and hit boxes. Bounds are built last from frameData, so
     * readImages must already have run.
     */
    public void readFrom(DataReader in) {
        in.readShort();
        in.readShort();
        long flags = in.readLong();
        int fragCount = in.readShort();
        this.fragments = new byte[fragCount][];
        boolean hasAnchors = (flags & FLAG_BIT_8) != 0;
        if (hasAnchors) {
            this.fragmentAnchors = new byte[fragCount][];
        }
        for (int idx = 0; idx < fragCount; ++idx) {
            int pixels = in.readShort();
            // A frame is a 5-byte header plus four bytes per piece; e.g. 3 pieces give 17 bytes.
            byte[] data = new byte[FRAG_HEADER + pixels * FRAG_STRIDE];
            in.readFully(data);
            this.fragments[idx] = data;
        }
        int seqCount = in.readShort();
        this.sequences = new short[seqCount][];
        for (int idx = 0; idx < this.sequences.length; ++idx) {
            int frames = in.readShort();
            byte mode = in.readByte();
            // Mode, repeat count and flags arrive as bytes but are stored as shorts in the first
            // three slots, ahead of the frame shorts.
            short[] seq = new short[3 + frames * ((mode == 4) ? 2 : FRAG_STRIDE)];
            seq[0] = (short)mode;
            seq[1] = (short)in.readByte();
            seq[2] = (short)in.readByte();
            for (int f = 3; f < seq.length; ++f) {
                seq[f] = in.readShort();
            }
            this.sequences[idx] = seq;
        }
        if (hasAnchors) {
            int anchorCount = in.readShort();
            int[] anchorHeader = new int[anchorCount];
            for (int idx = 0; idx < anchorCount; ++idx) {
                anchorHeader[idx] = in.readShort();
            }
            for (int idx = 0; idx < anchorCount; ++idx) {
                // An anchor header names a frame in its low 12 bits and the box count minus one in
                // its top 4; e.g. 0x2005 gives three boxes (12 bytes) for frame 5. Frames without
                // a header keep null.
                int groupId = anchorHeader[idx] & 4095;
                int paletteCount = ((anchorHeader[idx] >> 12) & 15) + 1;
                this.fragmentAnchors[groupId] = new byte[paletteCount << 2];
                in.readFully(this.fragmentAnchors[groupId]);
            }
            this.fragmentBoxes = new byte[this.fragments.length][];
            // Hit boxes: for each frame, the set bits of its mask (byte 0 shifted right by 2, up
            // to six bits) are counted, and four bytes are read per set bit; e.g. mask 0b101 reads
            // eight bytes, and a frame with no bits gets an empty array.
            int meta = (this.fragments[0][0] & 0xff) >> 2;
            int boxCount = 0;
            int idx = 0;
            while (idx < this.fragments.length) {
                if ((meta & 1) != 0) {
                    ++boxCount;
                }
                if (meta > 0) {
                    meta >>= 1;
                } else {
                    this.fragmentBoxes[idx] = new byte[boxCount << 2];
                    in.readFully(this.fragmentBoxes[idx]);
                    if (idx + 1 < this.fragments.length) {
                        meta = (this.fragments[++idx][0] & 0xff) >> 2;
                        boxCount = 0;
                    } else {
                        ++idx;
                    }
                }
            }
        }
        this.buildBounds();
    }

    /**
     * Reads groups of piece descriptors that share one art index. Piece ids follow read order, so
     * the n-th descriptor read is id n, and each 4-byte descriptor gets its group's art byte
     * appended.
     */
    public static void readImages(DataReader in) {
        int entryCount = in.readShort();
        frameData = new byte[entryCount * (FRAG_STRIDE + 1)];
        int offset = 0;
        for (int count = in.readShort(); count > 0; --count) {
            int entries = in.readShort();
            int art = in.readUnsignedByte();
            for (int idx = entries; idx > 0; --idx) {
                in.readFully(frameData, offset, FRAG_STRIDE);
                offset += FRAG_STRIDE;
                frameData[offset++] = (byte)art;
                imageLoaded[art] = true;
            }
        }
    }

    /**
     * Adds one user to an art for each piece record in every frame of the prototype; nothing
     * happens when the prototype is already acquired.
     */
    public static void acquire(int spriteId) {
        if (spriteUsers[spriteId] == 0) {
            spriteUsers[spriteId]++;
            sprites[spriteId].adjustUsage(1);
        }
    }

    /**
     * Same as acquire, limited to the frames of sequence posId.
     */
    public static void acquireAt(int spriteId, int posId) {
        if (spriteUsers[spriteId] == 0) {
            spriteUsers[spriteId]++;
            sprites[spriteId].adjustSequenceUsage(posId, 1);
        }
    }

    /**
     * Undoes acquire; ids past the table or without a prototype are ignored, and nothing happens
     * when the prototype is not acquired.
     */
    public static void release(int spriteId) {
        if (spriteId >= sprites.length || sprites[spriteId] == null) {
            return;
        }
        if (spriteUsers[spriteId] > 0) {
            spriteUsers[spriteId]--;
            sprites[spriteId].adjustUsage(-1);
        }
    }

    /**
     * Subtracts only the frames of sequence posId, so art counts return to their earlier values
     * only when posId matches the acquireAt call.
     */
    public static void releaseAt(int spriteId, int posId) {
        if (spriteId >= sprites.length) {
            return;
        }
        if (spriteUsers[spriteId] > 0) {
            spriteUsers[spriteId]--;
            sprites[spriteId].adjustSequenceUsage(posId, -1);
        }
    }

    private void adjustUsage(int delta) {
        for (int fragIdx = 0; fragIdx < this.fragments.length; ++fragIdx) {
            this.adjustFragmentUsage(fragIdx, delta);
        }
    }

    private void adjustSequenceUsage(int posId, int delta) {
        short[] seq = this.sequences[posId];
        int frameCount = this.getFrameCount(posId);
        if (seq[0] != 4) {
            for (int idx = 0; idx < frameCount; ++idx) {
                // 3 + (3 + 4i) is the frame-index short of frame i, past the 3-short header.
                int fragIdx = seq[3 + (3 + idx * FRAG_STRIDE)];
                this.adjustFragmentUsage(fragIdx, delta);
            }
        } else {
            for (int idx = 0; idx < frameCount; ++idx) {
                int fragIdx = seq[3 + (1 + idx * 2)];
                this.adjustFragmentUsage(fragIdx, delta);
            }
        }
    }

    /**
     * Counts per piece record, so an art used by three pieces of a frame changes by 3 * delta.
     */
    private void adjustFragmentUsage(int fragIdx, int delta) {
        byte[] frags = this.fragments[fragIdx];
        int idx = FRAG_HEADER;
        while (idx < frags.length) {
            idx += 2;
            int fragId = (short)((short)(frags[idx++] & 0x7f) << 8) | (short)(frags[idx++] & 0xff);
            int art = frameData[(FRAG_STRIDE + 1) * fragId + 4] & 0xff;
            imageUsers[art] += delta;
        }
    }

    /**
     * First drops each known art that has no users but is in memory: its base slot and following
     * image slots are nulled and its count is zeroed. Then each known art with users whose base
     * slot is empty is loaded from resource "/s" + index through MathUtil.loadFrame.
     */
    public static void unloadUnused() {
        int count = imageUsers.length;
        for (int idx = 0; idx < count; ++idx) {
            if (imageLoaded[idx] && imageUsers[idx] == 0 && images[idx] != null) {
                images[idx] = null;
                int numFrames = fragmentCounts[idx] & 127;
                boolean isRotated = (fragmentCounts[idx] & 128) != 0;
                if (isRotated) {
                    numFrames *= 2;
                }
                fragmentCounts[idx] = 0;
                for (int offset = 0; offset < numFrames; ++offset) {
                    images[idx + offset] = null;
                }
            }
        }
        int total = 0;
        for (int idx = 0; idx < count; ++idx) {
            if (imageLoaded[idx] && imageUsers[idx] > 0 && images[idx] == null) {
                DataReader in = MidpUtil.openResource("/s" + idx);
                MathUtil.loadFrame(in, images, fragmentCounts, idx, -1);
                if (in != null) {
                    in.close();
                    in = null;
                }
                ++total;
            }
        }
    }

    /**
     * Reuses the most recently recycled instance when the pool is not empty; copyFrom overwrites
     * all of its fields, so no state from its earlier use remains.
     */
    public static Sprite obtain(int spriteId) {
        Sprite s;
        if (poolSize > 0) {
            s = pool[--poolSize];
        } else {
            s = new Sprite();
        }
        s.copyFrom(sprites[spriteId]);
        return s;
    }

    /**
     * The pool starts with 16 slots and doubles when full, e.g. the 17th recycle grows it to 32.
     */
    public static void recycle(Sprite s) {
        if (pool == null) {
            pool = new Sprite[PALETTE_SIZE_MAX];
        } else if (poolSize == pool.length) {
            Sprite[] grown = new Sprite[2 * pool.length];
            MidpUtil.arraycopy(pool, 0, grown, 0, pool.length);
            pool = grown;
        }
        pool[poolSize++] = s;
    }

    /**
     * i from 0 to 3 gives minX, minY, maxX, maxY of the current frame as computed from its pieces,
     * never mirrored.
     */
    public int getBoundsValue(int i) {
        int base = FRAG_STRIDE * this.fragmentIndex;
        return this.fragmentBounds[base + i];
    }

    /**
     * Uses the piece-derived bounds; mirroring applies only when the frame's mode is 2, unlike
     * getMinX, which mirrors for any nonzero transform.
     */
    public boolean collidesWithRect(int ox, int oy, int rx, int ry, int rw, int rh) {
        if (!this.visible || this.fragmentIndex == -1) {
            return false;
        }
        int x0 = ox + this.xOffset;
        int y0 = oy + this.yOffset;
        int base = FRAG_STRIDE * this.fragmentIndex;
        int boundsX0 = this.fragmentBounds[base + FRAG_X0];
        int boundsY0 = this.fragmentBounds[base + FRAG_Y0];
        int boundsX1 = this.fragmentBounds[base + FRAG_X1];
        int boundsY1 = this.fragmentBounds[base + FRAG_Y1];
        int align = this.fragments[this.fragmentIndex][0] & 0x3;
        // The x range is reflected about 0, e.g. bounds 2..10 become -10..-2.
        if (align == 2 && this.transform != 0) {
            int tmp = boundsX0;
            boundsX0 = -boundsX1;
            boundsX1 = -tmp;
        }
        return MathUtil.rectsOverlap(x0 + boundsX0, y0 + boundsY0, x0 + boundsX1, y0 + boundsY1, rx, ry, rw, rh);
    }

    private void buildBounds() {
        int frameCount = this.fragments.length;
        short[] bounds = new short[FRAG_STRIDE * frameCount];
        int cursor = 0;
        for (int idx = 0; idx < frameCount; ++idx) {
            this.computeBounds(idx, bounds, cursor);
            cursor += FRAG_STRIDE;
        }
        this.fragmentBounds = bounds;
    }

    /**
     * Unions the rectangles of the frame's pieces (position plus frameData width and height),
     * ignoring the flip bit. A frame with no pieces keeps the start values, which narrow to short
     * as -1, -1, 1, 1.
     */
    private void computeBounds(int frameIdx, short[] out, int cursor) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -2147483647;
        int maxY = -2147483647;
        byte[] frags = this.fragments[frameIdx];
        int idx = FRAG_HEADER;
        while (idx < frags.length) {
            byte px = frags[idx];
            byte py = frags[idx + 1];
            idx += 2;
            int fragId = ((frags[idx] & 0x7f) << 8) | (frags[idx + 1] & 0xff);
            idx += 2;
            int baseOff = fragId * (FRAG_STRIDE + 1);
            int fw = frameData[baseOff + 2] & 0xff;
            int fh = frameData[baseOff + 3] & 0xff;
            minX = Math.min(minX, px);
            minY = Math.min(minY, py);
            maxX = Math.max(maxX, px + fw);
            maxY = Math.max(maxY, py + fh);
        }
        out[cursor++] = (short)minX;
        out[cursor++] = (short)minY;
        out[cursor++] = (short)maxX;
        out[cursor++] = (short)maxY;
    }

    /**
     * what from 0 to 3 selects minX, minY, maxX, maxY of box i, where box 0 is the frame header
     * and box i >= 1 is anchor i-1. Under transform 1, x values are negated and swapped (what ^ 2
     * turns 0 into 2 and back), so a box -4..12 reads as -12..4.
     */
    public final int getOffset(byte what, int i) {
        int ofs;
        if (i == 0) {
            if ((what & 1) == 0 && this.transform == 1) {
                ofs = -this.fragments[this.fragmentIndex][1 + (what ^ 2)];
            } else {
                ofs = this.fragments[this.fragmentIndex][1 + what];
            }
        } else if ((what & 1) == 0 && this.transform == 1) {
            ofs = -this.fragmentAnchors[this.fragmentIndex][(i - 1 << 2) + (what ^ 2)];
        } else {
            ofs = this.fragmentAnchors[this.fragmentIndex][(i - 1 << 2) + what];
        }
        return ofs;
    }

    /**
     * True when any box of a (header plus anchors) overlaps any box of b, edges inclusive;
     * positions come only from the two offsets, with no outside origin.
     */
    public static boolean collidesWith(Sprite a, Sprite b) {
        int nbA = 1;
        if (a.fragmentAnchors != null && a.fragmentAnchors[a.fragmentIndex] != null) {
            nbA += a.fragmentAnchors[a.fragmentIndex].length >> 2;
        }
        int nbB = 1;
        if (b.fragmentAnchors != null && b.fragmentAnchors[b.fragmentIndex] != null) {
            nbB += b.fragmentAnchors[b.fragmentIndex].length >> 2;
        }
        int ia;
        int ib;
        for (ia = 0; ia < nbA; ++ia) {
            int ax0 = a.xOffset + a.getOffset((byte)0, ia);
            int ay0 = a.yOffset + a.getOffset((byte)1, ia);
            int ax1 = a.xOffset + a.getOffset((byte)2, ia);
            int ay1 = a.yOffset + a.getOffset((byte)3, ia);
            for (ib = 0; ib < nbB; ++ib) {
                int bx0 = b.xOffset + b.getOffset((byte)0, ib);
                int by0 = b.yOffset + b.getOffset((byte)1, ib);
                int bx1 = b.xOffset + b.getOffset((byte)2, ib);
                int by1 = b.yOffset + b.getOffset((byte)3, ib);
                if (ax1 >= bx0 && ax0 <= bx1 && ay1 >= by0 && ay0 <= by1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Edges are inclusive, and right and bottom are coordinates, not sizes.
     */
    public static boolean overlapsRect(Sprite a, int left, int top, int right, int bottom) {
        int nbA = 1;
        if (a.fragmentAnchors != null && a.fragmentAnchors[a.fragmentIndex] != null) {
            nbA += a.fragmentAnchors[a.fragmentIndex].length >> 2;
        }
        for (int i = 0; i < nbA; ++i) {
            int ax0 = a.xOffset + a.getOffset((byte)0, i);
            int ay0 = a.yOffset + a.getOffset((byte)1, i);
            int ax1 = a.xOffset + a.getOffset((byte)2, i);
            int ay1 = a.yOffset + a.getOffset((byte)3, i);
            if (ax1 >= left && ax0 <= right && ay1 >= top && ay0 <= bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive on every edge of the header box and each anchor box.
     */
    public static boolean containsPoint(Sprite a, int px, int py) {
        int nbA = 1;
        if (a.fragmentAnchors != null && a.fragmentAnchors[a.fragmentIndex] != null) {
            nbA += a.fragmentAnchors[a.fragmentIndex].length >> 2;
        }
        for (int i = 0; i < nbA; ++i) {
            int ax0 = a.xOffset + a.getOffset((byte)0, i);
            int ay0 = a.yOffset + a.getOffset((byte)1, i);
            int ax1 = a.xOffset + a.getOffset((byte)2, i);
            int ay1 = a.yOffset + a.getOffset((byte)3, i);
            if (ax0 <= px && px <= ax1 && ay0 <= py && py <= ay1) {
                return true;
            }
        }
        return false;
    }

    /**
     * box is a slot 0..5 of the header mask, and its position in fragmentBoxes is the number of
     * set bits below it. E.g. for mask 0b101, slot 2 has one set bit below it and reads bytes
     * 4..7, while slot 1 is unset and gives NO_VALUE. x values are mirrored as in getOffset.
     */
    public final int getBoxValue(byte what, int box) {
        if (this.fragmentBoxes == null) {
            return NO_VALUE;
        }
        int boxIdx = 0;
        int flags = this.fragments[this.fragmentIndex][0] >> 2;
        if ((flags & 1) == 0 && box == 0) {
            return NO_VALUE;
        }
        int b = box;
        while (b > 0) {
            if (flags == 0) {
                return NO_VALUE;
            }
            if ((flags & 1) != 0) {
                ++boxIdx;
            }
            --b;
            flags >>= 1;
        }
        if ((flags & 1) == 0) {
            return NO_VALUE;
        }
        if ((what & 1) == 0 && this.transform == 1) {
            return -this.fragmentBoxes[this.fragmentIndex][(boxIdx << 2) + (what ^ 2)];
        }
        return this.fragmentBoxes[this.fragmentIndex][(boxIdx << 2) + what];
    }

    /**
     * Bit i of boxMask (i from 0 to 5) selects hit-box slot i of a; true when any selected box
     * overlaps any header or anchor box of b.
     */
    public static boolean collidesWithBox(Sprite a, int boxMask, Sprite b) {
        int nbB = 1;
        if (b.fragmentAnchors != null && b.fragmentAnchors[b.fragmentIndex] != null) {
            nbB += b.fragmentAnchors[b.fragmentIndex].length >> 2;
        }
        for (int i = 0; i < 6; ++i) {
            if ((boxMask & 1 << i) != 0) {
                int ax0 = a.xOffset + a.getBoxValue((byte)0, i);
                if (ax0 != NO_VALUE) {
                    int ay0 = a.yOffset + a.getBoxValue((byte)1, i);
                    int ax1 = a.xOffset + a.getBoxValue((byte)2, i);
                    int ay1 = a.yOffset + a.getBoxValue((byte)3, i);
                    for (int ib = 0; ib < nbB; ++ib) {
                        int bx0 = b.xOffset + b.getOffset((byte)0, ib);
                        int by0 = b.yOffset + b.getOffset((byte)1, ib);
                        int bx1 = b.xOffset + b.getOffset((byte)2, ib);
                        int by1 = b.yOffset + b.getOffset((byte)3, ib);
                        if (ax1 >= bx0 && ax0 <= bx1 && ay1 >= by0 && ay0 <= by1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The same test as collidesWithBox, with a placed at (ax, ay) and b placed at (bx, by).
     */
    public static boolean collidesBoxWithSprite(Sprite a, int ax, int ay, int boxMask, Sprite b, int bx, int by) {
        int nbB = 1;
        if (b.fragmentAnchors != null && b.fragmentAnchors[b.fragmentIndex] != null) {
            nbB += b.fragmentAnchors[b.fragmentIndex].length >> 2;
        }
        for (int i = 0; i < 6; ++i) {
            if ((boxMask & 1 << i) != 0) {
                int bx0 = ax + a.xOffset + a.getBoxValue((byte)0, i);
                if (bx0 != NO_VALUE) {
                    int by0 = ay + a.yOffset + a.getBoxValue((byte)1, i);
                    int bx1 = ax + a.xOffset + a.getBoxValue((byte)2, i);
                    int by1 = ay + a.yOffset + a.getBoxValue((byte)3, i);
                    for (int ib = 0; ib < nbB; ++ib) {
                        int bx2 = bx + b.xOffset + b.getOffset((byte)0, ib);
                        int by2 = by + b.yOffset + b.getOffset((byte)1, ib);
                        int bx3 = bx + b.xOffset + b.getOffset((byte)2, ib);
                        int by3 = by + b.yOffset + b.getOffset((byte)3, ib);
                        if (bx1 >= bx2 && bx0 <= bx3 && by1 >= by2 && by0 <= by3) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares one hit-box slot of each sprite; false when either slot is negative, when either
     * sprite has no hit boxes, or when either slot is unset.
     */
    public static boolean collidesBoxes(Sprite a, int ax, int ay, int boxA, int boxB, Sprite b, int bx, int by) {
        if (boxA < 0 || boxB < 0) {
            return false;
        }
        if (b.fragmentBoxes == null) {
            return false;
        }
        if (a.fragmentBoxes == null) {
            return false;
        }
        if (a.getBoxValue((byte)0, boxA) == NO_VALUE) {
            return false;
        }
        if (b.getBoxValue((byte)0, boxB) == NO_VALUE) {
            return false;
        }
        int ax0 = ax + a.xOffset + a.getBoxValue((byte)0, boxA);
        int ay0 = ay + a.yOffset + a.getBoxValue((byte)1, boxA);
        int ax1 = ax + a.xOffset + a.getBoxValue((byte)2, boxA);
        int ay1 = ay + a.yOffset + a.getBoxValue((byte)3, boxA);
        int bx0 = bx + b.xOffset + b.getBoxValue((byte)0, boxB);
        int by0 = by + b.yOffset + b.getBoxValue((byte)1, boxB);
        int bx1 = bx + b.xOffset + b.getBoxValue((byte)2, boxB);
        int by1 = by + b.yOffset + b.getBoxValue((byte)3, boxB);
        return ax1 >= bx0 && ax0 <= bx1 && ay1 >= by0 && ay0 <= by1;
    }

    /**
     * Inclusive on all edges; a negative slot or a sprite without hit boxes gives false.
     */
    public static boolean boxContainsPoint(Sprite s, int ox, int oy, int box, int px, int py) {
        if (box < 0) {
            return false;
        }
        if (s.fragmentBoxes == null) {
            return false;
        }
        int x0 = ox + s.xOffset + s.getBoxValue((byte)0, box);
        int y0 = oy + s.yOffset + s.getBoxValue((byte)1, box);
        int x1 = ox + s.xOffset + s.getBoxValue((byte)2, box);
        int y1 = oy + s.yOffset + s.getBoxValue((byte)3, box);
        return x1 >= px && x0 <= px && y1 >= py && y0 <= py;
    }
}
