/*
 * Shows a rows-by-columns grid of equally sized icons from one sprite sheet and keeps the selected
 * cell in cursor, where -1 marks no selection. Each size is worked out again from the widget width
 * on every call: all cells share one icon size, with equal gaps around them. A pointer press
 * selects a cell, and a release over the selected cell or a soft-left key sends the stored action
 * through screen.update. Left and right keys step the cursor through the cells in order, and
 * onShow, onHide and onDestroy clear the cursor or move it a row up or down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends Widget
{
    /**
     * Sheet whose frame 0 sets the cell size and whose frames from 1 up are drawn in the cells.
     */
    private AnimatedSprite icon        = null;
    private int           rows        = 0;
    private int           columns     = 0;
    private int           action      = 0;

    /**
     * Cell index as row * columns + col; it can be -1 or run past the last cell, and onHide and
     * onDestroy treat both as outside the grid.
     */
    public  int           cursor      = -1;

    public ItemGrid(ItemStrip itemStrip, AnimatedSprite icon, int columns, int rows, int action)
    {
        super(itemStrip, new WrappedText(itemStrip.screen, GameResources.labelTextId));
        
        this.rows    = rows;
        this.columns = columns;
        this.icon    = icon;
        this.action  = action;
    }

    final int getWidth()
    {
        return width;
    }

    final int getHeight()
    {
        // Each icon is the same size with same
        // padding between
        int size = icon.frameWidth(0);
        // Spare width is split into columns + 1 equal gaps by integer division: width 176, size 32
        // and 4 columns give (176 - 128) / 5 = 9, and 2 rows then give 64 + 27 = 91.
        int gap = (width - size*columns) / (columns + 1);
        return rows*size+(rows + 1)*gap;
    }

    /**
     * Nothing is cached; every size comes from width at the moment it is asked for.
     */
    protected final void layout()
    {
    }

    final boolean isSelectable()
    {
        return true;
    }

    final void onShow()
    {
        cursor = -1;
        dirty = true;
    }

    final boolean isActive()
    {
        return true;
    }

    final void onHide()
    {
        // Moves the cursor up one row; from outside the grid it lands on the last cell, and from
        // the first row it leaves the grid at -1.
        if (cursor < 0 || cursor >= rows * columns) cursor = rows*columns-1;
            else
            if (cursor >= columns) cursor -= columns;
                else cursor = -1;
        dirty = true;
    }

    // Moves the cursor one row down, or to the first cell
    final void onDestroy()
    {
        // From the last row the cursor passes beyond the grid, and the next call brings it back to
        // 0.
        if (cursor < 0 || cursor >= rows * columns) cursor = 0;
            else cursor += columns;
            dirty = true;
    }

    final int getY()
    {
        int size = icon.frameWidth(0);
        int gap = (width - size*columns) / (columns + 1);
        // Cursor -1 gives row 0, or -1 with a single column, so in both cases the loop is skipped
        // and the first row's top, posY + gap, is returned.
        int top = posY + gap, row = cursor / columns;
        for (int r = 0; r < row; r++) top += size + gap;
        return top;
    }

    final int getBottom()
    {
        int size = icon.frameWidth(0);
        int gap = (width - size*columns) / (columns + 1);
        int top = posY + gap, row = cursor / columns;
        // The inclusive bound adds one more step, so the result is the top of the next row, which
        // is the selected row's bottom plus one gap.
        for (int r = 0; r <= row; r++) top += size + gap;
        return top;
    }

    final boolean isPressed()
    {
        // True while a row exists above the cursor; with 3 rows and 4 columns that means cells 4
        // to 11.
        if  (cursor < columns || cursor > rows * columns - 1)
             return false;

        return true;
    }

    final boolean isEditable()
    {
        // True while a row exists below the cursor; with 3 rows and 4 columns that means cells 0
        // to 7.
        if  (cursor < 0 || cursor > (rows - 1) * columns - 1)
             return false;

        return true;
    }

    final boolean contains(int pointerX, int pointerY)
    {
        if  (cellAt(pointerX, pointerY) != -1)
             return true;

        return false;
    }

    /**
     * Checks \a pointerX, \a pointerY and returns
     * cell index for the touched icon, or -1.
     */
    private int cellAt(int pointerX, int pointerY)
    {
        int size = icon.frameWidth(0);
        int gap = (width - size*columns) / (columns + 1);

        for (int row = 0; row < rows; row++)
        for (int col = 0; col < columns; col++)
        {
             // Bounds are inclusive, so a pointer on a cell edge hits that cell, while a pointer
             // in a gap matches no cell.
             int x = posX + col*size + (col + 1)*gap, y = posY + row*size + (row + 1)*gap;

             if  (pointerX < x || pointerX > x + size ||
                  pointerY < y || pointerY > y + size)
                  continue;

             return row * columns + col;
        }

       /**
        * The pointer was not over any cell
        */
        return -1;
    }

    final void onPress(int pointerX, int pointerY)
    {
        if (KeyState.pointerState == 2)
        {
            int sel = cellAt(pointerX, pointerY);

            if  (sel != -1)
            {
                 // A hit selects the cell and resets the pointer state to 0; a miss leaves the
                 // state as it was.
                 cursor = sel;
                 dirty = true;
                 KeyState.pointerState = 0;
            }
        }
    }

    final void onRelease(int pointerX, int pointerY)
    {
        if (KeyState.pointerState == 2)
        {
            int sel = cellAt(pointerX, pointerY);

           /**
            * If the cursor was released over current
            * and no new position was selected
            */
            if (sel != -1 && cursor == sel)
            {
                // The release becomes a soft-left press for onTick to act on; any other release is
                // handled like a press and only selects.
                KeyState.softLeftPressed = true;
                KeyState.pointerState = 0;
            }
            else onPress(pointerX, pointerY);
        }
    }

    final void onTick()
    {
        if  (KeyState.leftPressed)
        {
             KeyState.clearAll();

             // Left stops at cell 0 and does nothing outside the grid, but the keys are cleared in
             // every case; steps cross row ends, so from the first cell of a row it moves to the
             // last cell of the row above.
             if  (cursor > 0 && cursor < rows*columns)
             {
                  cursor--;
                  dirty = true;
             }
        }

        if  (KeyState.rightPressed)
        {
             KeyState.clearAll();

             // Right works from any cell but the last and does nothing while the cursor is -1.
             if  (cursor >= 0 && cursor < rows*columns-1)
             {
                  cursor++;
                  dirty = true;
             }
        }

        if  (KeyState.softLeftPressed)
        {
             KeyState.clearAll();
             // Soft-left sends the stored action with the grid as sender, whatever value the
             // cursor holds.
             screen.update(this, action);
        }
    }

    final void paint(Graphics g, int originX, int originY)
    {
        int size = icon.frameWidth(0);
        int gap = (width - size*columns) / (columns + 1);

        for (int row = 0; row < rows; row++)
        for (int col = 0; col < columns; col++)
        {
             // The frame index is the cell index plus 1, so frame 0 only sets the cell size and is
             // never drawn as a cell.
             icon.frame = row * columns + col + 1;
             icon.x = posX + originX + col*size + (col + 1)*gap;
             icon.y  = posY + originY + row*size + (row + 1)*gap;
             icon.paint(g);
        }
    }

    final void paintHighlight(Graphics g, int originX, int originY)
    {
        int x = posX+originX;
        int y = posY+originY;
        int row = cursor / columns;
        int col = cursor - row*columns;
        int size = icon.frameWidth(0);
        int gap = (width - size*columns) / (columns + 1);
        // Two white outlines, one and two pixels outside the selected cell, form a two-pixel
        // frame.
        g.setColor(0xffffff);
        g.drawRect(x + col*size + (col + 1)*gap - 1, y + row*size + (row + 1)*gap - 1, size + 1, size + 1);
        g.drawRect(x + col*size + (col + 1)*gap - 2, y + row*size + (row + 1)*gap - 2, size + 3, size + 3);
    }
}
