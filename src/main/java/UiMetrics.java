/**
 * Holds shared integer layout, size and count constants. As interface fields they are implicitly
 * public, static and final, and as compile-time constants they are copied into every class that
 * uses them, so changing one means rebuilding those classes.
 */
public interface UiMetrics {
    int PANEL_WIDTH = 360;
    int PANEL_HEIGHT = 360;
    int PANEL_TOP = 71;
    int ROW_HEIGHT = 24;
    int HEADER_HEIGHT = 52;
    int BORDER_SIZE = 1;
    int BUTTON_WIDTH = 96;
    int BUTTON_HEIGHT = 18;
    int ICON_SIZE = 20;
    int MAX_CLIP = 32768;
    int FOCUS_BORDER = 1;
    int TEXT_INSET = 20;
    int LINE_GAP = 4;
    int SELECT_BORDER = 1;
    int CURSOR_SIZE = 24;
    int NO_OFFSET = 0;
    int SCROLL_STEP = 10;
    int LIST_HEIGHT = 40;
    int LIST_GAP = 10;
    int MARGIN_SMALL = 2;
    int PADDING_SMALL = 2;
    int FONT_ASCENT = 7;
    int FONT_DESCENT = 7;
    int FONT_LEADING = 4;
    int ICON_GAP = 7;
    int SHADOW_OFFSET = 4;
    int ZERO_PAD = 0;
    int ZERO_INSET = 0;
    int DIALOG_WIDTH = 20;
    int DIALOG_HEIGHT = 26;
    int DIALOG_GAP = 20;
    int DIALOG_BORDER = 3;
    int SCREEN_WIDTH_HINT = 89;
    int SCREEN_HEIGHT_HINT = 77;
    /**
     * The only negative value here, so adding it lowers a coordinate by 12.
     */
    int SCREEN_Y_OFFSET = -12;
    int STATUS_HEIGHT = 24;
    int TILE_PAD = 8;
    int SLOT_GAP = 2;
    int SLOT_COUNT = 5;
    int GRID_COLS = 4;
    int GRID_ROWS = 1;
    int GRID_GAP = 2;
    int CELL_BORDER = 1;
    int CELL_INSET = 1;
    int ANIM_STEPS_A = 4;
    int ANIM_STEPS_B = 4;
    int ANIM_STEPS_C = 4;
    int ANIM_STEPS_D = 3;
    int SPEED_A = 30;
    int SPEED_B = 30;
    int SPEED_C = 1;
    int SPEED_D = 1;
    int HP_BAR_W = 13;
    int HP_BAR_H = 12;
    int HP_BAR_MAX = 94;
    int MP_BAR_W = 8;
    int MP_BAR_H = 8;
    int TOOLTIP_GAP = 2;
    int TOOLTIP_BORDER = 2;
    int MENU_INDENT = 7;
    int MENU_ROWS = 6;
    int MENU_GAP = 2;
    int MAP_PANEL_W = 40;
    int MAP_PANEL_H = 40;
    int MAP_MARGIN = 3;
    int MAP_BORDER = 4;
    int MAP_ZOOM_MAX = 9;
    int MAP_ZOOM_STEP = 10;
    /**
     * Choice codes run from 0 to 10 without gaps, with CHOICE_NONE at 0, so an int left at its
     * default 0 reads as no choice.
     */
    int CHOICE_NONE = 0;
    int CHOICE_FIRST = 1;
    int CHOICE_SECOND = 2;
    int CHOICE_THIRD = 3;
    int CHOICE_FOURTH = 4;
    int CHOICE_FIFTH = 5;
    int CHOICE_SIXTH = 6;
    int CHOICE_SEVENTH = 7;
    int CHOICE_EIGHTH = 8;
    int CHOICE_NINTH = 9;
    int CHOICE_TENTH = 10;
}
