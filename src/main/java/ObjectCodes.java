/**
 * Groups integer codes into families by name prefix: sprite states 0 to 6, item kinds 0 to 25,
 * play modes 0 to 2, layer kinds 0 to 4 and phases 0 to 13. Each is a compile-time constant, so
 * Java copies its value into every class that uses it, and changing a value means rebuilding those
 * classes.
 */
public final class ObjectCodes {
    /**
     * Sprite states run from 0 to 6 without gaps, so a table indexed by state needs seven entries.
     */
    public static final int SPRITE_STATE_IDLE = 0;
    public static final int SPRITE_STATE_WALK = 1;
    public static final int SPRITE_STATE_RUN = 2;
    public static final int SPRITE_STATE_JUMP = 3;
    public static final int SPRITE_STATE_FALL = 4;
    public static final int SPRITE_STATE_HURT = 5;
    public static final int SPRITE_STATE_DEAD = 6;
    /**
     * Item kinds run from 0 to 25 without gaps, so a table indexed by kind needs 26 entries.
     */
    public static final int ITEM_KIND_0 = 0;
    public static final int ITEM_KIND_1 = 1;
    public static final int ITEM_KIND_2 = 2;
    public static final int ITEM_KIND_3 = 3;
    public static final int ITEM_KIND_4 = 4;
    public static final int ITEM_KIND_5 = 5;
    public static final int ITEM_KIND_6 = 6;
    public static final int ITEM_KIND_7 = 7;
    public static final int ITEM_KIND_8 = 8;
    public static final int ITEM_KIND_9 = 9;
    public static final int ITEM_KIND_10 = 10;
    public static final int ITEM_KIND_11 = 11;
    public static final int ITEM_KIND_12 = 12;
    public static final int ITEM_KIND_13 = 13;
    public static final int ITEM_KIND_14 = 14;
    public static final int ITEM_KIND_15 = 15;
    public static final int ITEM_KIND_16 = 16;
    public static final int ITEM_KIND_17 = 17;
    public static final int ITEM_KIND_18 = 18;
    public static final int ITEM_KIND_19 = 19;
    public static final int ITEM_KIND_20 = 20;
    public static final int ITEM_KIND_21 = 21;
    public static final int ITEM_KIND_22 = 22;
    public static final int ITEM_KIND_23 = 23;
    public static final int ITEM_KIND_24 = 24;
    public static final int ITEM_KIND_25 = 25;
    /**
     * The three play modes are 0, 1 and 2.
     */
    public static final int PLAY_MODE_0 = 0;
    public static final int PLAY_MODE_1 = 1;
    public static final int PLAY_MODE_2 = 2;
    /**
     * These five values equal TileMap's LAYER_KIND_0 to LAYER_KIND_4, but they are separate
     * constants, so changing one set leaves the other as it is.
     */
    public static final int LAYER_KIND_0 = 0;
    public static final int LAYER_KIND_1 = 1;
    public static final int LAYER_KIND_2 = 2;
    public static final int LAYER_KIND_3 = 3;
    public static final int LAYER_KIND_4 = 4;
    public static final int PHASE_0 = 0;
    public static final int PHASE_1 = 1;
    /**
     * Shares the value 1 with PHASE_1, so one switch cannot use both as case labels, and a test
     * against either one matches both.
     */
    public static final int PHASE_1_ALT = 1;
    public static final int PHASE_2 = 2;
    public static final int PHASE_3 = 3;
    public static final int PHASE_4 = 4;
    public static final int PHASE_5 = 5;
    public static final int PHASE_6 = 6;
    public static final int PHASE_7 = 7;
    public static final int PHASE_8 = 8;
    public static final int PHASE_9 = 9;
    public static final int PHASE_10 = 10;
    public static final int PHASE_11 = 11;
    public static final int PHASE_12 = 12;
    public static final int PHASE_13 = 13;
}
