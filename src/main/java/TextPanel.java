/*
 * Holds a vertical list of Items with one focused entry, a scroll window and two soft-key icons,
 * and word-wraps text into line items. appendText splits text at newlines, wraps each part with
 * wrapText and adds one item per line; reset then focuses the first active item on the first page.
 * keyPressed moves focus through moveFocus or hands a command to the listener, and paint draws the
 * items from topIndex, followed by the soft keys and the scroll arrows. The window is topIndex
 * plus visibleCount, and computeVisibleCount must rerun whenever topIndex changes, since
 * moveFocus, paint, hasNext and scrollToFocus all read visibleCount.
 */
import java.util.Vector;

public final class TextPanel {
    public GameCanvas listener;
    public Item leftCommand;
    public Item rightCommand;
    public int leftIcon;
    public int rightIcon;
    /**
     * Passed unchanged to each item's paint, or to the listener's onFormAction.
     */
    public int anchor;
    public int offsetX;
    public int offsetY;
    /**
     * Items in display order; addItem records each item's position in item.index, while appendText
     * adds its line items directly without setting index.
     */
    Vector items;
    public Vector[] pages;
    public int pageIndex;
    public boolean hasPreviousPage;
    public boolean hasNextPage;
    public boolean showSoftKeys;
    public Item focused;
    /**
     * Index of focused in items, or -1 when nothing is focused.
     */
    public int focusIndex;
    protected int topIndex;
    /**
     * Number of consecutive items from topIndex that fit in the height; -1 until
     * computeVisibleCount first runs.
     */
    protected int visibleCount;
    public int width;
    public int height;
    /**
     * When positive, replaces height as the space computeVisibleCount fills.
     */
    public int heightLimit;
    public int titleIndex;
    public int flags;
    public int extraFlags;
    public int itemCount;
    /**
     * When true, paint stops at itemCount instead of at items.size().
     */
    public boolean limited;
    public int defaultStyle;
    public static final boolean enabled = true;
    public static final int DEFAULT_GAP = 6;
    /**
     * wrapText may end a word after any of these characters, and the character stays at the end of
     * that word.
     */
    private static char[] WRAP_BREAKS = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/'};

    public TextPanel(int width, int height) {
        this.leftIcon = -1;
        this.rightIcon = -1;
        this.anchor = 17;
        this.items = new Vector();
        this.showSoftKeys = true;
        this.focusIndex = -1;
        this.visibleCount = -1;
        this.heightLimit = -1;
        this.itemCount = 0;
        this.limited = false;
        this.defaultStyle = 3;
        this.width = width;
        this.height = height;
    }

    public Item addItem(Item item) {
        // The position is cast to short, so it wraps past 32767 items.
        item.index = (short) this.items.size();
        this.items.addElement(item);
        return item;
    }

    public void appendText(String text) {
        int style = this.defaultStyle;
        // Empty text still adds one item holding a single space, so the blank line keeps a height.
        if (text.length() == 0) {
            Item item = new Item(1, " ");
            item.fontId = (byte) style;
            item.y = 0;
            this.items.addElement(item);
            return;
        }
        int start = 0;
        int indexOf = text.indexOf("\n");
        if (indexOf < 0) {
            indexOf = text.length();
        }
        // A segment that is empty, such as between two adjacent '\n' characters, adds a blank line.
        while (start < text.length()) {
            String[] lines = wrapText(text.substring(start, indexOf), this.width, style);
            for (int i = 0; i < lines.length; i++) {
                Item lineItem = new Item(1, lines[i]);
                lineItem.fontId = (byte) style;
                lineItem.y = 0;
                this.items.addElement(lineItem);
            }
            // A trailing newline adds no blank line: for "ab\n" the segment "ab" is added, start
            // becomes 3, which equals the length, and the loop ends.
            start = indexOf + 1;
            indexOf = text.indexOf("\n", start);
            if (indexOf < 0) {
                indexOf = text.length();
            }
        }
    }

    public void reset() {
        this.topIndex = 0;
        this.focusIndex = -1;
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Item item = (Item) this.items.elementAt(i);
            // Type-0 items go back to their flags2 font, the one paint uses for items without
            // focus.
            if (item.type == 0) {
                item.fontId = item.flags2;
            }
        }
        computeVisibleCount();
        // The search for a first active item stays inside the first page; if none is active,
        // focusIndex reaches min and is pulled back to the last visible item.
        int min = Math.min(this.visibleCount, this.items.size());
        do {
            this.focusIndex++;
            if (this.focusIndex >= min) {
                break;
            }
        } while (!((Item) this.items.elementAt(this.focusIndex)).isActive());
        if (this.focusIndex == min) {
            this.focusIndex = min - 1;
        }
        Item previous = this.focused;
        // With no items min is 0, so focusIndex ends at -1 and focused is not replaced.
        if (this.focusIndex >= 0) {
            this.focused = (Item) this.items.elementAt(this.focusIndex);
        }
        updateIcons();
        if (this.focused == null || this.listener == null) {
            return;
        }
        this.listener.onFormLinked(this, previous, this.focused);
    }

    /**
     * Walks from topIndex adding each item's height, and its y as the gap after it, until an
     * item's bottom passes the limit. With height 40 and items 12 high with y 2, the bottoms are
     * 12, 26, 40 and then 54, so three items fit; an item taller than the limit at topIndex gives
     * 0.
     */
    void computeVisibleCount() {
        int maxHeight = this.height;
        if (this.heightLimit > 0) {
            maxHeight = this.heightLimit;
        }
        int used = 0;
        int size = this.items.size();
        int index = this.topIndex;
        if (!this.items.isEmpty()) {
            while (index < size) {
                Item item = (Item) this.items.elementAt(index);
                int bottom = used + item.getHeight();
                if (bottom > maxHeight) {
                    break;
                }
                index++;
                used = bottom + item.y;
            }
        }
        this.visibleCount = index - this.topIndex;
    }

    private void moveFocus(boolean up) {
        if (this.items.isEmpty()) {
            return;
        }
        // While bit 262144 of flags is set, focus never moves.
        if ((this.flags & 262144) != 0) {
            return;
        }
        Item previous = this.focused;
        if (up) {
            // Upward moves may reach one item above the page, so topIndex 5 gives max 4; with bit
            // 32 set any item down to 0 is reachable.
            int max = Math.max(0, this.topIndex - 1);
            if ((this.flags & 32) != 0) {
                max = 0;
            }
            // Standing on max with bit 256 clear wraps focus to the last item.
            if (this.focusIndex == max && (this.flags & 256) == 0) {
                this.focusIndex = this.items.size() - 1;
                this.focused = (Item) this.items.elementAt(this.focusIndex);
                // Shows the last page after wrapping to the bottom. This needs visibleCount no
                // greater than the item count, or topIndex turns negative. As item heights differ,
                // the page then moves down one item at a time until the last item is on it.
                this.topIndex = this.items.size() - this.visibleCount;
                computeVisibleCount();
                while (this.focusIndex > this.topIndex + this.visibleCount - 1) {
                    this.topIndex++;
                    computeVisibleCount();
                }
                updateIcons();
                if (this.listener != null) {
                    this.listener.onFormLinked(this, previous, this.focused);
                    return;
                }
                return;
            }
            // If no active item lies above, focus stops on max whether or not it is active; the
            // page then scrolls up to show it.
            while (this.focusIndex > max) {
                this.focusIndex--;
                if (((Item) this.items.elementAt(this.focusIndex)).isActive()) {
                    break;
                }
            }
            if (this.focusIndex < this.topIndex) {
                this.topIndex = this.focusIndex;
                computeVisibleCount();
            }
        } else {
            // Downward moves may reach one item past the page: topIndex 0 with visibleCount 3
            // gives lastVisible 2 and min 3.
            int lastVisible = (this.topIndex + this.visibleCount) - 1;
            int min = Math.min(this.items.size() - 1, lastVisible + 1);
            if ((this.flags & 32) != 0) {
                min = this.items.size() - 1;
            }
            // Standing on min with bit 256 clear wraps focus to the first item and the page back
            // to the top.
            if (this.focusIndex == min && (this.flags & 256) == 0) {
                this.focusIndex = 0;
                this.focused = (Item) this.items.elementAt(this.focusIndex);
                this.topIndex = 0;
                computeVisibleCount();
                updateIcons();
                if (this.listener != null) {
                    this.listener.onFormLinked(this, previous, this.focused);
                    return;
                }
                return;
            }
            while (this.focusIndex < min) {
                this.focusIndex++;
                if (((Item) this.items.elementAt(this.focusIndex)).isActive()) {
                    break;
                }
            }
            // Scrolls one item at a time, since item heights differ, until the new focus is inside
            // the window.
            while (this.focusIndex > lastVisible) {
                this.topIndex++;
                computeVisibleCount();
                lastVisible = (this.topIndex + this.visibleCount) - 1;
            }
        }
        // Shared end for moves that do not wrap: set focused, refresh icons and tell the listener.
        this.focused = (Item) this.items.elementAt(this.focusIndex);
        updateIcons();
        if (this.listener != null) {
            this.listener.onFormLinked(this, previous, this.focused);
        }
    }

    /**
     * The icon values are later used by paint either as an icon cell or as an index into
     * GameCanvas.messages. Bit 16384 of flags turns off every focus-based choice for the left
     * icon.
     */
    public void updateIcons() {
        this.leftIcon = -1;
        this.rightIcon = -1;
        if (this.focused != null && (this.flags & 16384) == 0) {
            if (this.leftCommand != null && this.leftCommand.type == 4) {
                this.leftIcon = 72;
            } else if (this.leftCommand != null && this.leftCommand.type == 1) {
                this.leftIcon = ((Integer) this.leftCommand.content).intValue();
            } else if (this.focused.type == 0) {
                // Items with contentType 4, 1 or 3 and no selection always show 69; any other
                // type-0 item shows 69 with bit 4096 set and 70 without it.
                if ((this.focused.contentType != 4 && this.focused.contentType != 1 && this.focused.contentType != 3) || this.focused.selectedIndex != -1) {
                    if ((this.flags & 4096) != 0) {
                        this.leftIcon = 69;
                    } else {
                        this.leftIcon = 70;
                    }
                } else {
                    this.leftIcon = 69;
                }
            }
        }
        if (this.leftIcon == -1) {
            this.leftIcon = iconFor(this.leftCommand);
        }
        // rightIcon is always -1 at this point, so the test only requires that the focused item is
        // not in its own focused state.
        if (this.rightIcon == -1 && (this.focused == null || !this.focused.focused)) {
            this.rightIcon = iconFor(this.rightCommand);
        }
    }

    /**
     * Type-0 items keep the icon as Integer content for contentType 4 or in value for contentType
     * 3, and type-3 items in value; anything else, null included, gives -1.
     */
    private static int iconFor(Item item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.contentType == 4) {
                    return ((Integer) item.content).intValue();
                }
                if (item.contentType == 3) {
                    return item.value;
                }
            } else if (item.type == 3) {
                return item.value;
            }
        }
        return -1;
    }

    /**
     * Only scrolls down, one item at a time; a focus above topIndex is left as it is.
     */
    public void scrollToFocus() {
        int lastVisible = (this.topIndex + this.visibleCount) - 1;
        while (this.focusIndex > lastVisible) {
            this.topIndex++;
            computeVisibleCount();
            lastVisible = (this.topIndex + this.visibleCount) - 1;
        }
    }

    public void keyPressed(int keyCode) {
        Item command = null;
        if (keyCode == MidpUtil.KEY_DOWN_ARROW || keyCode == MidpUtil.KEY_NUM8) {
            moveFocus(false);
        } else {
            if (keyCode == MidpUtil.KEY_UP_ARROW || keyCode == MidpUtil.KEY_NUM2) {
                moveFocus(true);
            } else if (this.focused != null && this.focused.type == 0) {
                // Action D and key 5 always select the focused type-0 item as the command; action
                // B does so only while bit 16384 of flags is clear.
                if (keyCode == MidpUtil.KEY_ACTION_D || keyCode == MidpUtil.KEY_NUM5 || (keyCode == MidpUtil.KEY_ACTION_B && (this.flags & 16384) == 0)) {
                    command = this.focused;
                    if (this.focused.type == 0) {
                        if (this.focused.contentType == 6 || this.focused.contentType == 5) {
                            // Items with contentType 6 or 5 hold int[] or Object[] choices and
                            // cycle index through them, wrapping at both ends: with 3 choices,
                            // index 2 moves to 3, which equals the length, and becomes 0.
                            int length = this.focused.contentType == 6 ? ((int[]) this.focused.content).length : ((Object[]) this.focused.content).length;
                            if (keyCode == MidpUtil.KEY_LEFT_ARROW) {
                                if (--this.focused.index < 0) {
                                    this.focused.index = (short) (length - 1);
                                }
                            } else if (++this.focused.index == length) {
                                this.focused.index = (short) 0;
                            }
                        } else if (keyCode == MidpUtil.KEY_LEFT_ARROW || keyCode == MidpUtil.KEY_RIGHT_ARROW) {
                            command = null;
                        }
                    }
                }
            }
        }
        // When no item claimed the key, B, D or 5 fire leftCommand, and A or C fire rightCommand
        // under the same focused-state condition that updateIcons uses to show the right icon.
        if (command == null && ((keyCode == MidpUtil.KEY_ACTION_B || keyCode == MidpUtil.KEY_ACTION_D || keyCode == MidpUtil.KEY_NUM5) && this.leftCommand != null)) {
            command = this.leftCommand;
        }
        if (command == null && ((keyCode == MidpUtil.KEY_ACTION_A || keyCode == MidpUtil.KEY_ACTION_C) && this.rightCommand != null && (this.focused == null || !this.focused.focused))) {
            command = this.rightCommand;
        }
        if (command != null) {
            if (this.listener != null) {
                this.listener.onCommand(command, this);
            }
            // A type-3 command holds a TextPanel in content, and the canvas switches to it after
            // the listener has been told.
            if (command.type == 3) {
                GameCanvas.instance.setForm((TextPanel) command.content);
            }
        }
    }

    public void paint(GraphicsWrapper graphicsWrapper) {
        graphicsWrapper.translate(this.offsetX, this.offsetY);
        // Counts down the items drawn, so the loop stops after one page unless bit 262144 is set.
        int remaining = this.visibleCount;
        int end = this.limited ? this.itemCount : this.items.size();
        for (int index = this.topIndex; index < end; index++) {
            Item item = (Item) this.items.elementAt(index);
            if (item.type == 0 || item.type == 9) {
                // Inactive type-0 and type-9 items are skipped without moving down, so they take
                // no space on screen.
                if (!item.isActive()) {
                    continue;
                }
                if (index == this.focusIndex) {
                    // Bit 2 forces defaultStyle on every item; otherwise the focused item uses its
                    // flags font and the others their flags2 font, applied to the children for
                    // type-9 items.
                    if ((this.flags & 2) != 0) {
                        item.fontId = (byte) this.defaultStyle;
                    } else if (item.type == 9) {
                        Item[] children = (Item[]) item.content;
                        for (int j = 0; j < children.length; j++) {
                            children[j].fontId = children[j].flags;
                        }
                    } else {
                        item.fontId = item.flags;
                    }
                } else if ((this.flags & 2) != 0) {
                    item.fontId = (byte) this.defaultStyle;
                } else if (item.type == 9) {
                    Item[] children = (Item[]) item.content;
                    for (int j = 0; j < children.length; j++) {
                        children[j].fontId = children[j].flags2;
                    }
                } else {
                    item.fontId = item.flags2;
                }
            }
            // With bit 262144 set, every item to the end is walked; items outside the view only
            // move the origin down, and the rest draw inside a band that leaves room at top and
            // bottom.
            if ((this.flags & 262144) != 0) {
                int translateY = (-graphicsWrapper.getTranslateY()) + 10 + 12;
                if (translateY > item.getHeight() || translateY < (-GameCanvas.screenHeight)) {
                    // Item lies outside the visible area: skip it
                    graphicsWrapper.translate(0, item.y + item.getHeight());
                    continue;
                }
                graphicsWrapper.setClip(-graphicsWrapper.getTranslateX(), (-graphicsWrapper.getTranslateY()) + 40 + 12, GameCanvas.screenWidth, GameCanvas.screenHeight - 36 - 40 - 24);
            } else {
                graphicsWrapper.setClip(-graphicsWrapper.getTranslateX(), -graphicsWrapper.getTranslateY(), GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (this.listener != null) {
                this.listener.onFormAction(this, item, this.anchor);
            } else {
                item.paint(graphicsWrapper, this.anchor);
            }
            // Each item moves the origin down by its height plus its y gap, the same spacing
            // computeVisibleCount assumes.
            graphicsWrapper.translate(0, item.y + item.getHeight());
            if ((this.flags & 262144) == 0) {
                remaining--;
                // If visibleCount is 0 or -1, remaining never equals exactly 0, so drawing runs to
                // the last item.
                if (remaining == 0) {
                    break;
                }
            } else {
                continue;
            }
        }
        // Undoes all translation, so getTranslateX is 0 from here on and the soft keys sit at x 0
        // and at screenWidth.
        graphicsWrapper.translate(-graphicsWrapper.getTranslateX(), -graphicsWrapper.getTranslateY());
        graphicsWrapper.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if ((this.flags & 524288) != 0 && (this.flags & 262144) != 0) {
        }
        if (this.showSoftKeys && (this.leftIcon != -1 || this.rightIcon != -1)) {
            int translateX = -graphicsWrapper.getTranslateX();
            int leftAnchor = 36;
            int translateX2 = graphicsWrapper.getTranslateX() + GameCanvas.screenWidth;
            int rightAnchor = 40;
            if (this.leftIcon != -1) {
                // keyToIconIndex returns -1 when the value has no cell in image 3; the value is
                // then drawn as text from GameCanvas.messages in font 6 at the bottom corner.
                int keyToIconIndex = MathUtil.keyToIconIndex(this.leftIcon);
                if (keyToIconIndex != -1) {
                    if (GameCanvas.images[3] != null) {
                        MathUtil.drawImageCell(GameCanvas.images[3], translateX, GameCanvas.screenHeight - GameCanvas.imageHeight(3), 7, 1, keyToIconIndex, 0);
                    }
                } else {
                    BitmapFont.drawString(6, GameCanvas.messages[this.leftIcon], translateX + 2, GameCanvas.screenHeight - 1, leftAnchor);
                }
            }
            if (this.rightIcon != -1) {
                int keyToIconIndex2 = MathUtil.keyToIconIndex(this.rightIcon);
                if (keyToIconIndex2 != -1) {
                    if (GameCanvas.images[3] != null) {
                        // Image 3 is a strip of 7 cells, so the right icon is placed one cell
                        // width in from the right edge.
                        MathUtil.drawImageCell(GameCanvas.images[3], translateX2 - (GameCanvas.imageWidth(3) / 7), GameCanvas.screenHeight - GameCanvas.imageHeight(3), 7, 1, keyToIconIndex2, 0);
                    }
                } else {
                    BitmapFont.drawString(6, GameCanvas.messages[this.rightIcon], translateX2 - 2, GameCanvas.screenHeight - 1, rightAnchor);
                }
            }
        }
        // The arrows show item scrolling (hasNext, hasPrevious) and the page flags, centred at the
        // bottom of the screen.
        boolean hasNext = hasNext();
        boolean hasPrevious = hasPrevious();
        GameCanvas gameCanvas = GameCanvas.instance;
        int centerX = GameCanvas.screenWidth / 2;
        gameCanvas.drawScrollArrows(this, hasNext, hasPrevious, this.hasPreviousPage, this.hasNextPage, centerX, GameCanvas.screenHeight - 2);
    }

    public boolean hasPrevious() {
        return this.topIndex > 0;
    }

    public boolean hasNext() {
        return this.topIndex + this.visibleCount < this.items.size();
    }

    // Splits text into lines no wider than maxWidth; '|' counts as a line break.
    public static String[] wrapText(String text, int maxWidth, int font) {
        String word;
        // A width of zero or less falls back to the screen width.
        if (maxWidth <= 0) {
            maxWidth = GameCanvas.screenWidth;
        }
        String rest = text.replace('|', '\n');
        int lineWidth = 0;
        int lineCount = 0;
        String line = "";
        String result = "";
        while (rest != null && rest.length() > 0) {
            int length = rest.length();
            int i = 0;
            // Finds the earliest break character in rest: for "hi, you" the comma at 2 is earlier
            // than the space at 3, so the word is "hi," and rest becomes " you".
            while (i < WRAP_BREAKS.length) {
                int indexOf = rest.indexOf(WRAP_BREAKS[i]);
                int candidate = (indexOf >= length || indexOf == -1) ? length : indexOf;
                i++;
                length = candidate;
            }
            if (length == rest.length()) {
                word = rest.substring(0, length);
                rest = "";
            } else {
                String substring = rest.substring(0, length + 1);
                rest = rest.substring(length + 1, rest.length());
                word = substring;
            }
            // Longer words are measured trimmed, and spaceWidth adds one space advance when the
            // word carried whitespace.
            int measureString = word.length() <= 1 ? BitmapFont.measureString(font, word) : BitmapFont.measureString(font, word.trim());
            int spaceWidth = 0;
            if (word.trim().length() != word.length()) {
                spaceWidth = BitmapFont.charAdvance(font, ' ');
            }
            // A new line starts when the word would reach maxWidth, or when the current line
            // already holds a newline.
            if (lineWidth + measureString + spaceWidth >= maxWidth || line.indexOf(10) != -1) {
                int charIndex = 0;
                // A single word wider than maxWidth is cut character by character into pieces that
                // fit.
                if (measureString > maxWidth) {
                    while (true) {
                        if (charIndex >= word.length()) {
                            break;
                        }
                        if (lineWidth + BitmapFont.charAdvance(font, word.charAt(charIndex)) < maxWidth) {
                            lineWidth += BitmapFont.charAdvance(font, word.charAt(charIndex));
                            charIndex++;
                            continue;
                        }
                        if (charIndex > 1) {
                            line = new StringBuffer().append(line).append(word.substring(0, charIndex - 1)).toString();
                            word = word.substring(charIndex - 1, word.length());
                            measureString = BitmapFont.measureString(font, word.trim());
                        }
                        if (measureString < maxWidth) {
                            // A line that begins with a newline stands for an extra blank line, so
                            // it is counted once more.
                            if (line.indexOf(10) == 0) {
                                lineCount++;
                            }
                            // Finished lines collect in result, separated by '\n'; lineCount
                            // tracks the breaks and sets the size of the returned array.
                            result = new StringBuffer().append(result).append(line).toString();
                            if (line.indexOf(10) == -1 || line.indexOf(10) == 0) {
                                result = new StringBuffer().append(result).append('\n').toString();
                            }
                            line = word;
                            lineWidth = measureString + spaceWidth;
                            lineCount++;
                            break;
                        }
                        if (line.indexOf(10) == 0) {
                            lineCount++;
                        }
                        result = new StringBuffer().append(result).append(line).toString();
                        if (line.indexOf("\n") == -1 || line.indexOf(10) == 0) {
                            result = new StringBuffer().append(result).append('\n').toString();
                        }
                        line = "";
                        lineCount++;
                        lineWidth = 0;
                        charIndex = 0;
                    }
                } else {
                    if (line.length() > 0) {
                        result = new StringBuffer().append(result).append(line).toString();
                        if (line.indexOf(10) == -1 && word.indexOf(10) != 0) {
                            result = new StringBuffer().append(result).append('\n').toString();
                            line = new StringBuffer().append(line).append('\n').toString();
                        }
                        // Sets lineCount for breaks that come from newlines inside word or line,
                        // so that a '\n' already held there is not counted twice.
                        if (word.indexOf(10) != 0 || (rest.indexOf(10) == 0 && word.indexOf(10) == 0) || line.indexOf(10) != -1) {
                            if (word.indexOf(10) != -1 && line.indexOf(10) == -1) {
                                lineCount--;
                            }
                            lineCount++;
                        }
                    }
                    line = word;
                    lineWidth = measureString + spaceWidth;
                }
            } else {
                line = new StringBuffer().append(line).append(word).toString();
                lineWidth += measureString + spaceWidth;
            }
            // Once rest is used up, the pending line is appended, since no later word will flush
            // it.
            if (rest.length() == 0 && word.length() > 0) {
                result = new StringBuffer().append(result).append(line).toString();
            }
        }
        // Splits result at each '\n' into at most lineCount + 1 trimmed parts, stopping when no
        // newline is left, so spaces left at break points disappear.
        String[] lines = new String[lineCount + 1];
        int newline = 0;
        for (int i = 0; newline != -1 && i < lines.length; i++) {
            newline = result.indexOf("\n");
            String part;
            if (newline == -1) {
                part = result.substring(0, result.length());
            } else {
                part = result.substring(0, newline);
            }
            lines[i] = part.trim();
            if (newline >= result.length() || newline == -1) {
                String remainder = "";
                break;
            }
            result = result.substring(newline + 1, result.length());
        }
        return lines;
    }
}
