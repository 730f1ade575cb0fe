/*
 * A framed text box that shows pageSize lines of a WrappedText at a time, starting at line offset,
 * with a scrollbar when the text has more lines than fit. layout wraps the text, and wraps it
 * again narrower when the lines exceed pageSize, to make room for the scrollbar. onHide scrolls up
 * one line and onDestroy scrolls down one line. A pointer drag calls them once per line height
 * moved. Every change of offset or lineCount is followed by updateRange, so endIndex always marks
 * the last line paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollList2 extends Widget {
    private InputForm anchor = null;
    public WrappedText text = null;
    public int pageSize = 0;
    private int alignment = 0;
    public int lineCount = 0;
    public int offset = 0;
    private int endIndex = 0;
    private boolean dragging = false;
    private int dragStart = 0;

    /**
     * The reserved argument is not used, and the alignment is always 0.
     */
    public static ScrollList2 create(ItemStrip strip, int textId, int pageSize, int reserved) {
        ScrollList2 list = new ScrollList2(strip, new WrappedText(strip.screen, textId), pageSize, 0);
        strip.addItem(list);
        return list;
    }

    public ScrollList2(ItemStrip strip, WrappedText text, int pageSize, int alignment) {
        // The superclass gets a text with id -1, while the shown text is kept in text.
        super(strip, new WrappedText(strip.screen, -1));
        this.text = text;
        this.pageSize = pageSize;
        this.alignment = alignment;
        // lineCount must track the wrapped line count, because offset, endIndex and the scrollbar
        // are all derived from it.
        this.lineCount = this.text.lines.length;
        this.updateRange();
    }

    /**
     * Shows another text from the top.
     */
    public final void setText(int textId) {
        this.text = new WrappedText(this.screen.screen, textId);
        this.offset = 0;
        this.lineCount = this.text.lines.length;
        this.updateRange();
        // The new text can change the widget's size, so the whole strip is laid out again.
        this.screen.refreshLayout();
    }

    public final void updateRange() {
        // endIndex is the last visible line, inclusive, clamped to the last line. For example
        // offset 3, pageSize 4, lineCount 5 gives 6, clamped to 4.
        this.endIndex = this.offset + (this.pageSize - 1);
        if (this.endIndex > this.lineCount - 1) {
            this.endIndex = this.lineCount - 1;
        }
    }

    final int getWidth() {
        // Text width plus one border frame width, plus the scrollbar gap and scrollbar width only
        // when there are more lines than pageSize.
        return this.text.getWidth() + Resources.sprites[this.screen.getAnchor()].frameWidth(27) + (this.lineCount > this.pageSize ? Tables.scrollbarGap[this.screen.getAnchor()] + ContactIndex.getScrollbarWidth(this.screen.getAnchor()) : 0);
    }

    final int getHeight() {
        // Height of the first pageSize lines plus one border frame height, so the box keeps a
        // fixed height while scrolling.
        return this.text.measureLines(0, this.pageSize - 1) + Resources.sprites[this.screen.getAnchor()].frameHeight(27);
    }

    protected final void layout() {
        int border = Resources.sprites[this.screen.getAnchor()].frameWidth(27);
        this.text.layout(this.width - border);
        this.lineCount = this.text.lines.length;
        // Wrapping narrower can produce more lines, so lineCount is read again after the second
        // layout.
        if (this.lineCount > this.pageSize) {
            // leave room for the scrollbar and wrap again
            this.text.layout(this.width - border - Tables.scrollbarGap[this.screen.getAnchor()] - ContactIndex.getScrollbarWidth(this.screen.getAnchor()));
            this.lineCount = this.text.lines.length;
        }

        this.updateRange();
    }

    final boolean isSelectable() {
        return true;
    }

    final boolean isActive() {
        return true;
    }

    final boolean isPressed() {
        // True while scrolled down from the top.
        return this.offset > 0 ? true : false;
    }

    final boolean isEditable() {
        // True while lines remain below the page. Example: offset 2, pageSize 4 and lineCount 6
        // give 6 < 6, which is false, so the list is at the bottom.
        return this.offset >= 0 && this.offset + this.pageSize < this.lineCount ? true : false;
    }

    /**
     * A negative offset jumps to the last page; for example, lineCount 10 and pageSize 4 give
     * offset 6. A positive offset scrolls up one line. At 0 nothing moves and dragging is cleared.
     */
    final void onHide() {
        if (this.offset < 0) {
            if (this.lineCount > this.pageSize) {
                this.offset = this.lineCount - this.pageSize;
            } else {
                this.offset = 0;
            }

            this.dragging = true;
            this.updateRange();
            this.dirty = true;
        } else if (this.offset > 0) {
            --this.offset;
            this.updateRange();
            this.dirty = true;
        } else {
            this.dragging = false;
        }
    }

    /**
     * A negative offset jumps to the top. With dragging set, it scrolls down one line while lines
     * remain, and clears the flag at the bottom. With dragging clear, a call only sets the flag,
     * so the first call after clearing moves nothing.
     */
    final void onDestroy() {
        if (this.offset < 0) {
            this.offset = 0;
            this.updateRange();
            this.dirty = true;
        } else if (this.dragging) {
            if (this.offset + this.pageSize < this.lineCount) {
                ++this.offset;
                this.updateRange();
                this.dirty = true;
            } else {
                this.dragging = false;
            }
        } else {
            this.dragging = true;
        }
    }

    final boolean contains(int x, int y) {
        return x > this.posX && x < this.posX + this.getWidth() && y > this.posY && y < this.posY + this.getHeight() ? true : false;
    }

    final void onPress(int x, int y) {
        if (KeyState.pointerState == 2) {
            // Setting dragging here makes the next onDestroy scroll straight away instead of only
            // setting the flag.
            this.dragging = true;
            KeyState.pointerState = 0;
        }

    }

    final void onRelease(int x, int y) {
        if (KeyState.pointerState == 1) {
            // Pointer state 1 records where the drag starts.
            this.dragStart = KeyState.pointerY;
            KeyState.pointerState = 0;
        } else if (KeyState.pointerState == 3) {
            // scroll one line for every line height the pointer was dragged
            int lineHeight = this.text.measureLines(0, 0);
            // Integer division truncates toward zero. Example: dragStart 100, pointerY 70 and
            // lineHeight 12 give 2 steps down, and dragStart ends at 76. The reverse pass then
            // gives (70 - 76) / 12 = 0.
            int steps = (this.dragStart - KeyState.pointerY) / lineHeight;

            int step;
            for (step = 0; step < steps; ++step) {
                this.onDestroy();
                // dragStart moves by each line handled, so a leftover distance under one line
                // carries into the next drag event.
                this.dragStart -= lineHeight;
            }

            // A pointer moved downward scrolls up, one onHide call per line height.
            steps = (KeyState.pointerY - this.dragStart) / lineHeight;

            for (step = 0; step < steps; ++step) {
                this.onHide();
                this.dragStart += lineHeight;
            }

            KeyState.pointerState = 0;
        } else if (KeyState.pointerState == 2) {
            KeyState.pointerState = 0;
        }

    }

    final void onTick() {
    }

    final void checkResult() {
    }

    final void paint(Graphics graphics, int x, int y) {
        x = this.posX + x;
        y = this.posY + y;
        // Frames 27 and 28 go in the four corners, mirrored on the right. The three fillRect calls
        // then fill the top strip, the middle band and the bottom strip between them.
        int border = Resources.sprites[this.screen.getAnchor()].frameWidth(27);
        int boxWidth = this.getWidth();
        int boxHeight = this.getHeight();
        int textHeight = this.text.getHeight();
        Resources.sprites[this.screen.getAnchor()].frame = 27;
        Resources.sprites[this.screen.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[this.screen.getAnchor()].x = x;
        Resources.sprites[this.screen.getAnchor()].y = y;
        Resources.sprites[this.screen.getAnchor()].paint(graphics);
        Resources.sprites[this.screen.getAnchor()].frame = 28;
        Resources.sprites[this.screen.getAnchor()].y += boxHeight - 1;
        Resources.sprites[this.screen.getAnchor()].paint(graphics);
        Resources.sprites[this.screen.getAnchor()].frame = 27;
        Resources.sprites[this.screen.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[this.screen.getAnchor()].x = x + boxWidth - 1;
        Resources.sprites[this.screen.getAnchor()].y = y;
        Resources.sprites[this.screen.getAnchor()].paint(graphics);
        Resources.sprites[this.screen.getAnchor()].frame = 28;
        Resources.sprites[this.screen.getAnchor()].y += boxHeight - 1;
        Resources.sprites[this.screen.getAnchor()].paint(graphics);
        graphics.setColor(GameResources.buttonColors[this.screen.getAnchor()]);
        graphics.fillRect(x + border, y, boxWidth - (border << 1), border);
        graphics.fillRect(x, y + border, boxWidth, boxHeight - (border << 1));
        graphics.fillRect(x + border, y + boxHeight - border, boxWidth - (border << 1), border);
        if (this.lineCount > this.pageSize) {
            // Thumb position is a percentage: offset 2 of 8 scrollable lines gives 25. The divisor
            // is non-zero because lineCount > pageSize here.
            ContactIndex.drawScrollbar(graphics, x + boxWidth - (border >> 1) - Tables.scrollbarGap[this.screen.getAnchor()] - ContactIndex.getScrollbarWidth(this.screen.getAnchor()), y + (border >> 1), this.text.getHeight(), this.text.measureLines(0, this.pageSize - 1), this.offset * 100 / (this.lineCount - this.pageSize), this.screen.getAnchor());
        }

        int textX = x + (border >> 1);
        // Text shorter than the box is centred vertically; for example, box 50 and text 30 give an
        // offset of 10. Taller text starts half a border down from the top.
        if (textHeight <= boxHeight) {
            y += boxHeight - textHeight >> 1;
        } else {
            y += border >> 1;
        }

        // Only the lines from offset to endIndex are drawn.
        this.text.paintLines(graphics, textX, y, this.offset, this.endIndex, this.alignment);
    }

    final void paintHighlight(Graphics graphics, int x, int y) {
        ListCell.drawFrame(graphics, this.posX + x - 1, this.posY + y - 1, this.getWidth() + 2, this.getHeight() + 2, this.screen.getAnchor());
    }
}
