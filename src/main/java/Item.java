/**
 * A form element; its type selects how it is painted and measured
 * (text, image, sprite, group of items, spacer or checkbox).
 */
public final class Item {

    /**
     * A label type item
     */
    public static final int TYPE_LABEL = 0;
    /**
     * A text type item
     */
    public static final int TYPE_TEXT = 1;
    /**
     * A field type item
     */
    public static final int TYPE_FIELD = 3;
    /**
     * A gauge type item
     */
    public static final int TYPE_GAUGE = 4; // image
    /**
     * A custom type item
     */
    public static final int TYPE_CUSTOM = 6;
    /**
     * A group type item
     */
    public static final int TYPE_GROUP = 9;
    /**
     * A spacer type item
     */
    public static final int TYPE_SPACER = 10; // blank
    /**
     * A checkbox type item
     */
    public static final int TYPE_CHECKBOX = 11;
    public static final int LAYOUT_NONE = 0;
    public static final int LAYOUT_LEFT = 1;
    public static final int LAYOUT_CENTER = 2;
    public static final int LAYOUT_RIGHT = 3;
    public static final int LAYOUT_TOP = 4;
    public static final int LAYOUT_BOTTOM = 5;
    public static final int LAYOUT_BASELINE = 6;
    public static final int ORIENT_HORIZONTAL = 1;
    public static final int ORIENT_VERTICAL = 2;
    /**
     * This is the text table that value, the entries of an int[] content, and selectedIndex index
     * into, and it starts as the same array as GameCanvas.messages. paint and getWidth map a
     * selectedIndex at or past texts.length into GameCanvas.messages after subtracting
     * texts.length.
     */
    String[] texts = GameCanvas.messages;
    /**
     * Fixed at construction, this picks the branch taken in paint, getHeight and getWidth.
     */
    final byte type;
    boolean active = true;
    boolean focused;
    byte style;
    /**
     * This picks which element of an Item[] (contentType 5) or int[] (contentType 6) content is
     * shown.
     */
    short index;
    public short y = 0;
    short x = 0;
    /**
     * -1 means no caption. Any other value is a text index drawn as a caption above the content in
     * fontIndex, which adds height and can add width.
     */
    short selectedIndex;
    /**
     * Read according to contentType: 1 is a nested Item, 2 an ImageWrapper or Sprite, 4 a String,
     * 5 an Item[], and 6 an int[] of text indices. With 3, the text index lives in value instead.
     * TYPE_GROUP always casts it to Item[].
     */
    Object content;
    /**
     * Holds a text index for contentType 3, a packed image cell for gauges, and the height for
     * spacers.
     */
    int value;
    /**
     * Font for the content text, set by setType. The caption uses fontIndex instead.
     */
    byte fontId;
    byte flags2;
    byte flags;
    byte fontIndex = 3;
    /**
     * For a checkbox, 1 draws "1" and anything else draws "0". Inside a group, bit 0 pushes the
     * item against the form's right edge.
     */
    byte align;
    byte contentType;

    public Item(int type, int i) {
        this.type = (byte) type;
        this.value = i;
        // contentType 3 means the int is an index into texts.
        this.contentType = 3;
        this.selectedIndex = -1;
        setType(type);
    }

    public Item(int type, String alttext) {
        this.type = (byte) type;
        this.content = alttext;
        this.contentType = 4;
        this.selectedIndex = -1;
        setType(type);
    }

    public Item(int type, ImageWrapper image) {
        this.type = (byte) type;
        this.content = image;
        this.contentType = 2;
        this.value = 0;
        this.selectedIndex = -1;
        setType(type);
    }

    public Item(int type, Sprite sprite) {
        this.type = (byte) type;
        this.content = sprite;
        this.contentType = 2;
        this.value = 0;
        this.selectedIndex = -1;
        setType(type);
    }

    /**
     * Packs the four cell parameters into value, three bits each.
     */
    public Item(int type, ImageWrapper image, int defaultID, int animID, int frameID, int subFrameID) {
        this.type = (byte) type;
        this.content = image;
        this.contentType = 2;
        // Each ID must fit in 0-7 or it spills into the next field. For example, 4, 1, 2, 3 gives
        // 2048 + 64 + 16 + 3 = 2131. All zeros give 0, which paint treats as a plain whole-image
        // draw.
        this.value = (defaultID << 9) | (animID << 6) | (frameID << 3) | subFrameID;
        this.selectedIndex = -1;
        setType(type);
    }

    public Item(int type, int[] strings) {
        this.type = (byte) type;
        this.content = strings;
        this.contentType = 6;
        this.selectedIndex = -1;
        setType(type);
    }

    private void setType(int type) {
        switch (type) {

            // TYPE_LABEL falls through into TYPE_FIELD, so both get fontId 0, and a label also
            // resets y. Every other type, TYPE_CUSTOM included, gets fontId 3.
            case TYPE_LABEL:
                this.y = 0;
            case TYPE_FIELD:
                this.fontId = 0;
                break;
            case TYPE_CUSTOM:
            default:
                this.fontId = 3;
                break;
        }
    }

    public void paint(GraphicsWrapper g, int anchor) {
        int cursor = 0;
        // The caption is drawn at the item position, then the graphics are shifted down one line
        // height so the content lands below it. The shift is undone at the end.
        if (this.selectedIndex != -1) {
            cursor = BitmapFont.getLineHeight(this.fontIndex);
            BitmapFont.drawString(this.fontIndex, (this.selectedIndex >= this.texts.length ? GameCanvas.messages[this.selectedIndex - this.texts.length] : this.texts[this.selectedIndex]), this.x, this.y, anchor);
            g.translate(0, cursor);
        }
        switch (this.type) {
            case TYPE_LABEL:
            case TYPE_FIELD:
            case TYPE_CHECKBOX: {
                if (this.contentType == 4) {
                    BitmapFont.drawString(this.fontId, (String) this.content, this.x, this.y, anchor);
                } else if (this.contentType == 3) {
                    BitmapFont.drawString(this.fontId, this.texts[this.value], this.x, this.y, anchor);
                } else if (this.contentType == 1) {
                    ((Item) this.content).paint(g, anchor);
                } else if (this.contentType == 2) {
                    g.drawImage((ImageWrapper) this.content, this.x, this.y, anchor);
                } else if (this.contentType == 5) {
                    ((Item[]) this.content)[this.index].paint(g, anchor);
                } else if (this.contentType == 6) {
                    int[] itemContent = (int[]) this.content;
                    BitmapFont.drawString(this.fontId, this.texts[itemContent[this.index]], this.x, this.y, anchor);
                }
                if (this.type == TYPE_CHECKBOX) {
                    // The checkbox state is drawn at a fixed x of 300 with anchor 0, regardless of
                    // this.x, and getWidth does not measure it.
                    BitmapFont.drawString(this.fontId, this.align == 1 ? "1" : "0", 300, this.y, 0);
                }
                break;
            }
            case TYPE_TEXT: {
                String val = (this.contentType == 4 ? (String) this.content : this.texts[this.value]);
                BitmapFont.drawString(this.fontId, val, this.x, this.y, anchor);
                break;
            }
            case TYPE_GAUGE: {
                if (this.contentType == 2) {
                    ImageWrapper image = (ImageWrapper) this.content;
                    // value 0 draws the whole image unsliced.
                    if (this.value == 0) {
                        g.drawImage(image, this.x, this.y, anchor);
                        break;
                    } else {
                        byte defaultID = (byte) ((this.value >> 9) & 0x7);
                        byte animID = (byte) ((this.value >> 6) & 0x7);
                        byte frameID = (byte) ((this.value >> 3) & 0x7);
                        byte subFrameID = (byte) (this.value & 0x7);
                        // This centres one cell on x, where cell width is image width divided by
                        // defaultID. For example, width 120 with defaultID 4 shifts left by 15.
                        // defaultID must be non-zero whenever value is non-zero.
                        MathUtil.drawImageCell(image, this.x - ((image.getWidth() / defaultID) >> 1), this.y, defaultID, animID, frameID, subFrameID);
                    }
                }
            }
            break;

            case TYPE_CUSTOM: {
                Sprite sprite = (Sprite) this.content;
                int translateX = g.getTranslateX();
                int translateY = g.getTranslateY();
                // The translation is cleared and its offsets are added to the coordinates by hand,
                // then restored. y is raised by getBoundsValue(1) so that bound sits on this.y.
                g.translate(-translateX, -translateY);
                sprite.paint(translateX + this.x, translateY + this.y - sprite.getBoundsValue(1));
                g.translate(translateX, translateY);
            }
            break;
            case TYPE_GROUP: {
                Item[] items = (Item[]) this.content;
                int dx = g.getTranslateX();
                // Children are laid out left to right, advancing the translation by each child's
                // width.
                for (int i = 0; i < items.length; i++) {
                    Item item = items[i];
                    if ((item.align & 1) != 0) {
                        // For a right-aligned child, the new translation is form width + offsetX
                        // minus the child's width. For example, width 240, offsetX 0, current
                        // translation 50 and child width 30 give a shift of 160, so the child
                        // spans 210 to 240.
                        g.translate((GameCanvas.currentForm.width + GameCanvas.currentForm.offsetX) - g.getTranslateX() - item.getWidth(), 0);
                        item.paint(g, anchor);
                    } else {
                        item.paint(g, anchor);
                    }
                    g.translate(item.getWidth(), 0);
                }
                // This returns the horizontal translation to where the group began and leaves the
                // vertical one alone.
                g.translate(dx - g.getTranslateX(), 0);
            }
            break;
        }
        // Labels wrapping another Item (contentType 1 or 5) return here and keep the caption
        // shift. All other items undo it below.
        if (this.type == TYPE_LABEL && (this.contentType == 1 || this.contentType == 5)) {
            return;
        }
        g.translate(0, -cursor);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int n) {
        this.index = (short) n;
    }

    public boolean isActive() {
        // Only field, label and group items can report active, so the flag alone is not enough.
        return this.active && (this.type == TYPE_FIELD || this.type == TYPE_LABEL || this.type == TYPE_GROUP);
    }

    public int getHeight() {
        int subHeight = 0;
        if (this.selectedIndex != -1) {
            // A caption adds a 5-pixel gap plus its line height.
            subHeight = 5 + BitmapFont.getLineHeight(this.fontIndex);
        }
        switch (this.type) {
            case TYPE_LABEL:
            case TYPE_TEXT:
            case TYPE_FIELD:
                if (this.type == TYPE_FIELD && !isActive()) {
                    // An inactive field takes no vertical space at all, caption included.
                    return 0;
                }
                if (this.contentType == 1) {
                    return subHeight + ((Item) this.content).getHeight();
                }
                if (this.contentType == 5) {
                    return subHeight + ((Item[]) this.content)[this.index].getHeight();
                }
                if (this.contentType == 2) {
                    // Image content measures image height plus 2, and the caption height is not
                    // added.
                    return ((ImageWrapper) this.content).getHeight() + 2;
                }
                return subHeight + BitmapFont.getLineHeight(this.fontId);
            case TYPE_GAUGE:
                if (this.contentType == 2) {
                    return ((ImageWrapper) this.content).getHeight() + 2;
                }
                break;
            case TYPE_CUSTOM:
                break;

            case TYPE_GROUP: {
                int h = 0;
                Item[] items = (Item[]) this.content;
                for (int i = 0; i < items.length; i++) {
                    int height = items[i].getHeight();
                    if (height > h) {
                        h = height;
                    }
                }
                // A group is as tall as its tallest child, plus the caption.
                return subHeight + h;
            }
            case TYPE_SPACER:
                // A spacer's value is its height, and any caption is ignored.
                return this.value; //height
            default:
                return subHeight;
        }
        // TYPE_CUSTOM, and a gauge whose content is not an image, end up here. Content is cast to
        // Sprite, and the height is bounds value 3 minus bounds value 1.
        Sprite sprite = (Sprite) this.content;

        return subHeight + (-sprite.getBoundsValue(1) + sprite.getBoundsValue(3));
    }

    public int getWidth() {
        int result = 0;
        switch (this.type) {
            case TYPE_LABEL:
            case TYPE_TEXT:
            case TYPE_FIELD:
                if (this.contentType == 4) {
                    result = BitmapFont.measureString(this.fontId, (String) this.content);
                } else if (this.contentType == 1) {
                    result = ((Item) this.content).getWidth();
                } else if (this.contentType == 5) {
                    result = ((Item[]) this.content)[this.index].getWidth();
                } else if (this.contentType == 3) {
                    String text = this.texts[this.value];
                    result = BitmapFont.measureString(this.fontId, text);
                } else if (this.contentType == 2) {
                    result = ((ImageWrapper) this.content).getWidth();
                } else if (this.contentType == 6 && this.texts != null && this.content != null && this.texts.length > this.selectedIndex) {
                    int[] itemContent = (int[]) this.content;
                    int w1 = this.selectedIndex < 0 ? 0 : BitmapFont.measureString(1, this.texts[this.selectedIndex]);
                    int w2 = 0;
                    if (itemContent.length > this.index && this.texts.length > itemContent[this.index]) {
                        w2 = BitmapFont.measureString(1, this.texts[itemContent[this.index]]);
                    }
                    result = Math.max(w1, w2);
                }
                break;
            case TYPE_GAUGE:
                if (this.contentType == 2) {
                    result += ((ImageWrapper) this.content).getWidth();
                }
                break;
            case TYPE_GROUP: {
                Item[] items = (Item[]) this.content;
                for (int i = 0; i < items.length; i++) {
                    // Group width is the sum of child widths, matching how paint advances. For
                    // example, children of 40 and 25 give 65.
                    result += items[i].getWidth();
                }
                break;
            }
            default:
                break;
        }
        if (this.selectedIndex != -1) {
            // The caption, measured in fontIndex, can widen the result but never narrow it.
            result = Math.max(result, BitmapFont.measureString(this.fontIndex, this.selectedIndex >= texts.length ? GameCanvas.messages[selectedIndex - texts.length] : texts[selectedIndex]));
        }

        return result;
    }
}
