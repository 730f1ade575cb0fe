/*
 * Shows a scrolling list inside an ItemStrip. It paints a bordered panel of bulleted text rows,
 * adds a scroll bar when not every item fits, and reports its action code to the strip when the
 * current row is confirmed. The static factories wrap ids or strings as WrappedText, construct the
 * widget and add it to the strip. layout re-wraps the text to the widget's width, and recalculate
 * then derives the panel height from the visible rows. The selection moves one step in onHide and
 * onDestroy, or by pointer in onPress and onRelease. updateScroll moves scrollOffset so the
 * selection stays inside the window of visibleCount rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ItemList2 extends Widget
{
    public WrappedText[] items = null;
    /**
     * A value of -1 makes onTick ignore confirmations.
     */
    private int actionCode = 0;
    /**
     * A value of -1 means no row is selected.
     */
    public int selectedIndex = -1;
    private int totalHeight = 0;
    private int itemWidth = 0;
    private int visibleCount = 0;
    private int maxVisible = 0;
    private int scrollOffset = 0;



    public static ItemList2 createFromInts(ItemStrip screen, int[] stringIds, int maxVisible, int actionCode)
    {
        WrappedText[] items = new WrappedText[stringIds.length];

        for(int i = 0; i < items.length; i++)
        {
            items[i] = new WrappedText(screen.screen, stringIds[i]);
        }

        ItemList2 widget = new ItemList2(screen, items, maxVisible, actionCode);
        screen.addItem(widget);

        return widget;
    }

    public static ItemList2 createFromStrings(ItemStrip screen, String[] strings, int maxVisible, int actionCode)
    {
        WrappedText[] items = new WrappedText[strings.length];

        for(int i = 0; i < items.length; i++)
        {
            items[i] = new WrappedText(screen.screen, strings[i]);
        }

        ItemList2 widget = new ItemList2(screen, items, maxVisible, actionCode);
        screen.addItem(widget);

        return widget;
    }


    private ItemList2(ItemStrip screen, WrappedText[] items, int maxVisible, int actionCode)
    {
        // The widget's own label is the fixed list label, not one of the items.
        super(screen, new WrappedText(screen.screen, GameResources.listLabel));

        this.items = items;
        this.maxVisible = maxVisible;
        // The number of visible rows is the smaller of maxVisible and the item count. For example,
        // maxVisible 5 with 3 items shows 3 rows and no scroll bar.
        visibleCount = maxVisible;

        if(visibleCount > items.length)
        {
            visibleCount = items.length;
        }

        this.actionCode = actionCode;

        recalculate();
    }

    private void recalculate()
    {
        int border = Resources.sprites[screen.getAnchor()].frameWidth(44);
        int bulletWidth = Resources.sprites[screen.getAnchor()].frameWidth(46);

        itemWidth = 0;
        // The height is three borders, plus the heights of the first visibleCount rows, plus one
        // pixel between each pair of neighbouring rows. For border 4 and two rows of height 10,
        // that gives 12 + 20 + 1 = 33. The first rows are measured whatever scrollOffset is.
        totalHeight = border * 3;

        for(int k = 0; k < visibleCount; k++)
        {
            totalHeight += items[k].measureLines(0, 0);

            if(items[k].getLineWidth(0) > itemWidth)
            {
                itemWidth = items[k].getLineWidth(0);
            }
        }

        itemWidth += (border << 1) + screen.screen.spaceWidth * 5 + bulletWidth;

        if(visibleCount < items.length)
        {
            itemWidth += Tables.scrollbarGap[screen.getAnchor()] + ContactIndex.getScrollbarWidth(screen.getAnchor());
        }

        itemWidth = width;
        totalHeight += visibleCount > 1 ? visibleCount - 1 : 0;
    }

    public final void setItems(String[] strings)
    {
        items = new WrappedText[strings.length];

        for(int i = 0; i < items.length; i++)
        {
            items[i] = new WrappedText(screen.screen, strings[i]);
        }

        visibleCount = items.length;

        if(visibleCount > maxVisible)
        {
            visibleCount = maxVisible;
        }

        // Selection restarts at the first new item and the window at the top, because old indices
        // have no meaning for the new array.
        selectedIndex = 0;
        scrollOffset = 0;

        recalculate();
        screen.refreshLayout();
    }

    public final String getSelectedItem()
    {
        // Returns null while nothing is selected, for example after onShow sets -1.
        if(selectedIndex >= 0 && selectedIndex < items.length)
        {
            return items[selectedIndex].toString();
        }
        else
        {
            return null;
        }
    }

    final int getWidth()
    {
        return itemWidth;
    }

    final int getHeight()
    {
        return totalHeight;
    }

    final void layout()
    {
        int border = Resources.sprites[screen.getAnchor()].frameWidth(44);
        int bulletWidth = Resources.sprites[screen.getAnchor()].frameWidth(46);

        // re-wrap items to the available width, leaving room for the scroll bar when not all items fit
        for(int k = 0; k < items.length; k++)
        {
            if(visibleCount < items.length)
            {
                // Text may use the widget width less two borders, five spaces and the bullet. When
                // rows overflow, it also loses the scroll bar's gap and width. recalculate runs
                // afterwards because wrapping changes row heights.
                items[k].layout(width - (border << 1) - screen.screen.spaceWidth * 5
                        - bulletWidth - Tables.scrollbarGap[screen.getAnchor()]
                        - ContactIndex.getScrollbarWidth(screen.getAnchor()));
            }
            else
            {
                items[k].layout(width - (border << 1) - screen.screen.spaceWidth * 5 - bulletWidth);
            }
        }

        recalculate();
    }

    final boolean isSelectable()
    {
        return true;
    }

    final void onShow()
    {
        selectedIndex = -1;

        dirty = true;
    }

    final boolean isActive()
    {
        return true;
    }

    final void onHide()
    {
        // Steps the selection up one row. From 0 it becomes -1. From -1 or any other out-of-range
        // value it jumps to the last row, so repeated calls cycle through the list.
        if(selectedIndex >= 0 && selectedIndex < items.length)
        {
            if(selectedIndex >= 0)
            {
                selectedIndex--;
                updateScroll();
            }
        } else
        {
            selectedIndex = items.length - 1;

            updateScroll();
        }
    }

    final void onDestroy()
    {
        // Steps the selection down one row. From the last row it reaches items.length, and the
        // next call sees an out-of-range value and wraps to 0.
        if(selectedIndex >= 0 && selectedIndex < items.length)
        {
            if(selectedIndex <= items.length)
            {
                selectedIndex++;
                updateScroll();
            }
        } else
        {
            selectedIndex = 0;

            updateScroll();
        }
    }

    public void updateScroll()
    {
        // A selection above the window becomes its top row. A selection of -1 never moves the
        // window.
        if(selectedIndex >= 0 && selectedIndex < scrollOffset)
        {
            scrollOffset = selectedIndex;
        }

        // A selection below the window becomes its bottom row, clamped so the window never runs
        // past the last item. With 10 items, 4 visible and selection 5, scrollOffset becomes 5 - 4
        // + 1 = 2.
        if(selectedIndex >= scrollOffset + visibleCount)
        {
            scrollOffset = selectedIndex - visibleCount + 1;

            if(scrollOffset > items.length - visibleCount)
            {
                scrollOffset = items.length - visibleCount;
            }
        }

        dirty = true;
    }

    final int getY()
    {
        // Adds the heights of every item before the selection, counting from item 0.
        int y = posY;

        for(int k = 0; k < selectedIndex; k++)
        {
            y += items[k].getHeight();
        }

        return y;
    }

    final int getBottom()
    {
        int y = posY;

        // Includes the selected row's own height. The items.length bound stops the loop when the
        // selection has stepped past the end.
        for(int k = 0; k <= selectedIndex && k < items.length; k++)
        {
            y += items[k].getHeight();
        }

        return y;
    }

    final boolean isPressed()
    {
        // True when a row exists above the selection.
        if(selectedIndex > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    final boolean isEditable()
    {
        // True while a row exists below the selection, including while nothing is selected in a
        // list of two or more items.
        if(selectedIndex < items.length - 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    final boolean contains(int x, int y)
    {
        if(indexAt(x, y) != -1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private int indexAt(int x, int y)
    {
        int border = Resources.sprites[screen.getAnchor()].frameWidth(44);
        int bulletWidth = Resources.sprites[screen.getAnchor()].frameWidth(46);
        // Rows are walked from scrollOffset, starting one and a half borders below the top and
        // advancing by each row's height plus one pixel. A hit needs y inside the row and x
        // between the bullet's left edge and the end of the row's first text line. A miss returns
        // -1.
        int rowY = posY + border + (border >> 1);

        for(int k = scrollOffset; k < scrollOffset + visibleCount; k++)
        {
            if(y >= rowY && y <= rowY + items[k].measureLines(0, 0)
                    && x >= posX + border + (screen.screen.spaceWidth << 1)
                    && x <= (posX + border) + screen.screen.spaceWidth * 3
                    + bulletWidth + items[k].getLineWidth(0))
            {
                return k;
            }

            rowY += items[k].measureLines(0, 0) + 1;
        }

        return -1;
    }

    final void onPress(int x, int y)
    {
        // Acts only in pointer state 2, which KeyState.setPointerRelease sets. The hit row, or -1
        // on a miss, becomes the selection. The state is then reset to 0 so the same release is
        // not handled twice.
        if(KeyState.pointerState == 2)
        {
            selectedIndex = indexAt(x, y);

            dirty = true;

            KeyState.pointerState = 0;
        }
    }

    final void onRelease(int x, int y)
    {
        if(KeyState.pointerState == 2)
        {
            // Releasing over the row that is already selected raises softLeftPressed, which onTick
            // turns into the action. A release anywhere else just selects what it hits.
            if(selectedIndex == indexAt(x, y))
            {
                KeyState.softLeftPressed = true;

                KeyState.pointerState = 0;
            } else
            {
                onPress(x, y);
            }
        }
    }

    final void onTick()
    {
        if(actionCode != -1)
        {
            if(KeyState.softLeftPressed || KeyState.firePressed)
            {
                // Keys are cleared before reporting, so the same press cannot fire the action
                // again on the next tick.
                KeyState.clearAll();

                screen.update(this, actionCode);
            }
        }
    }

    final void paint(Graphics graphics, int x, int y)
    {
        int border = Resources.sprites[screen.getAnchor()].frameWidth(44);
        int left = posX + x;
        int top = posY + y;

        // The sprite entry is shared, so frame, mode and position are set before each paint.
        // Frames 44 and 45 go at the top and bottom of the left edge, then again mirrored at
        // itemWidth - 1 to the right.
        Resources.sprites[screen.getAnchor()].frame = 44;
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[screen.getAnchor()].x = left;
        Resources.sprites[screen.getAnchor()].y = top;

        Resources.sprites[screen.getAnchor()].paint(graphics);

        Resources.sprites[screen.getAnchor()].frame = 45;
        Resources.sprites[screen.getAnchor()].y += totalHeight - 1;

        Resources.sprites[screen.getAnchor()].paint(graphics);

        Resources.sprites[screen.getAnchor()].frame = 44;
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[screen.getAnchor()].x = (left + itemWidth) - 1;
        Resources.sprites[screen.getAnchor()].y = top;

        Resources.sprites[screen.getAnchor()].paint(graphics);

        Resources.sprites[screen.getAnchor()].frame = 45;
        Resources.sprites[screen.getAnchor()].y += totalHeight - 1;

        Resources.sprites[screen.getAnchor()].paint(graphics);

        graphics.setColor(GameResources.accentColors[screen.getAnchor()]);
        // The fill is three rectangles: a full-width middle band, plus top and bottom strips inset
        // by one border on each side.
        graphics.fillRect(left + border, top, itemWidth - (border << 1), border);
        graphics.fillRect(left, top + border, itemWidth, totalHeight - (border << 1));
        graphics.fillRect(left + border, (top + totalHeight) - border, itemWidth - (border << 1), border);
        graphics.setColor(GameResources.outlineColors[screen.getAnchor()]);
        graphics.drawLine(left + border, top, (left + itemWidth) - border, top);
        graphics.drawLine((left + itemWidth) - 1, top + border, (left + itemWidth) - 1, (top + totalHeight) - border);
        graphics.drawLine((left + itemWidth) - border, (top + totalHeight) - 1, left + border, (top + totalHeight) - 1);
        graphics.drawLine(left, (top + totalHeight) - border, left, top + border);

        if(visibleCount < items.length)
        {
            // The scroll bar receives the total height of all rows plus the gaps, the viewport
            // height of totalHeight less three borders, and the position as a percentage. Inside
            // this branch the divisor items.length - visibleCount is at least 1. With 10 items, 4
            // visible and scrollOffset 3, the position is 300 / 6 = 50.
            int linesHeight = 0;

            for(int row = 0; row < items.length; row++)
            {
                linesHeight += items[row].measureLines(0, 0);
            }

            int gaps = visibleCount > 1 ? visibleCount - 1 : 0;

            ContactIndex.drawScrollbar(graphics, left + itemWidth - border - Tables.scrollbarGap[screen.getAnchor()]
                    - ContactIndex.getScrollbarWidth(screen.getAnchor()), top + border + (border >> 1), linesHeight + gaps, totalHeight - border * 3, scrollOffset * 100 / (
                    items.length - visibleCount), screen.getAnchor());
        }

        int bulletWidth = Resources.sprites[screen.getAnchor()].frameWidth(46);
        int bulletX = left + border + (screen.screen.spaceWidth << 1);
        int textX = bulletX + bulletWidth + screen.screen.spaceWidth;
        int rowY = top + border + (border >> 1);

        Resources.sprites[screen.getAnchor()].frame = 46;
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[screen.getAnchor()].x = bulletX;

        // Only rows in the window are drawn. Each bullet sits half a row height down, and rows
        // advance by their height plus the one-pixel gap also used by recalculate and indexAt.
        for(int row = scrollOffset; row < scrollOffset + visibleCount; row++)
        {
            Resources.sprites[screen.getAnchor()].y = rowY + (items[row].measureLines(0, 0) >> 1);

            Resources.sprites[screen.getAnchor()].paint(graphics);

            items[row].paintLines(graphics, textX, rowY, 0, 0, 1);

            rowY += items[row].measureLines(0, 0) + 1;
        }
    }

    final void paintHighlight(Graphics graphics, int x, int y)
    {
        int border = Resources.sprites[screen.getAnchor()].frameWidth(44);
        int bulletWidth = Resources.sprites[screen.getAnchor()].frameWidth(46);
        int bulletX = posX + x + border + (screen.screen.spaceWidth << 1);
        int top = posY + y;

        if(selectedIndex >= 0 && selectedIndex <= items.length - 1)
        {
            // Finds the selected row's top by walking the visible rows above it, then frames the
            // bullet and the first text line with one pixel of margin.
            int rowY = top + border + (border >> 1);

            for(int row = scrollOffset; row < selectedIndex; row++)
            {
                rowY += items[row].measureLines(0, 0) + 1;
            }

            ListCell.drawFrame(graphics, bulletX - ListCell.getFrameWidth(screen.getAnchor()) - 1, rowY - 1,
                    (ListCell.getFrameWidth(screen.getAnchor()) << 1) + bulletWidth + screen.screen.spaceWidth
                    + items[selectedIndex].getLineWidth(0) + 2,
                    items[selectedIndex].measureLines(0, 0) + 2, screen.getAnchor());
        }
    }
}
