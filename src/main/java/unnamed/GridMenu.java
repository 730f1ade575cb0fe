/*
 * A widget that lays out a rows-by-columns grid of equal cells drawn from one sprite, where each
 * cell shows the sprite frame whose number equals its row-major index, and keeps one selected
 * cell. The cell size is the width of frame 0, and the gap is the leftover width split into
 * columns+1 equal parts. getHeight, getY, getBottom, indexAt, paint and paintHighlight each
 * recompute that same gap formula, so their positions agree. Key ticks, pointer press and release,
 * onHide and onDestroy all move selectedIndex, and any change is reported to the owning strip with
 * changeEvent, while a confirm reports pressEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GridMenu extends Widget {
   private AnimatedSprite cellSprite;
   private int rows;
   private int columns;
   private int pressEvent;
   private int changeEvent;
   /**
    * Row-major cell index (row * columns + col), or -1 when no cell is selected.
    */
   public int selectedIndex;

   public GridMenu(ItemStrip screen, AnimatedSprite cellSprite, int columns,
                   int rows, int pressEvent, int changeEvent) {
      super(screen, new WrappedText(screen.screen, Theme.gridTitle));
      this.cellSprite = null;
      this.rows = 0;
      this.columns = 0;
      this.pressEvent = 0;
      this.changeEvent = 0;
      selectedIndex = -1;
      this.rows = rows;
      this.columns = columns;
      this.cellSprite = cellSprite;
      this.pressEvent = pressEvent;
      this.changeEvent = changeEvent;
   }

   final int getWidth() {
      return super.width;
   }

   /**
    * Integer division drops the remainder of the gap; for example width 176, 4 columns and a
    * 32-pixel cell give gap (176-128)/5 = 9, so 2 rows are 2*32 + 3*9 = 91 pixels high.
    */
   final int getHeight() {
      int cell;
      int gap = (super.width -
                 columns * (cell = this.cellSprite.frameWidth(0))) /
                (columns + 1);
      return this.rows * cell + (this.rows + 1) * gap;
   }

   protected final void layout() {
   }

   final boolean isSelectable() {
      return true;
   }

   final void onShow() {
      selectedIndex = -1;
      super.dirty = true;
   }

   final boolean isActive() {
      return true;
   }

   /**
    * Moves the selection up one row. With no selection, or an index outside the grid, it jumps to
    * the last cell; from the first row it clears to -1. With 4 columns, index 6 becomes 2 and
    * index 2 becomes -1.
    */
   final void onHide() {
      int prev = this.selectedIndex;
      if (this.selectedIndex < 0 ||
          this.selectedIndex >= this.rows * this.columns) {
         this.selectedIndex = this.rows * this.columns - 1;
      }
      else if (this.selectedIndex >= this.columns) {
         this.selectedIndex -= this.columns;
      }
      else {
         this.selectedIndex = -1;
      }
      if (prev != this.selectedIndex) {
         super.screen.update(this, this.changeEvent);
      }
      super.dirty = true;
   }

   /**
    * Moves the selection down one row, or to cell 0 when nothing valid is selected. There is no
    * upper bound here, so an index past the grid is reset by the out-of-range branch of this
    * method or onHide on the next call.
    */
   final void onDestroy() {
      int prev = this.selectedIndex;
      if (this.selectedIndex < 0 ||
          this.selectedIndex >= this.rows * this.columns) {
         this.selectedIndex = 0;
      }
      else {
         this.selectedIndex += this.columns;
      }
      if (prev != this.selectedIndex) {
         super.screen.update(this, this.changeEvent);
      }
      super.dirty = true;
   }

   /**
    * Top edge of the selected row: posY + gap + row * (cell + gap). With selectedIndex -1 and more
    * than one column, Java's truncating division gives row 0, so this is the top row.
    */
   final int getY() {
      int cell = this.cellSprite.frameWidth(0);
      int gap = (super.width - this.columns * cell) /
                (this.columns + 1);
      int y = super.posY + gap;
      int row = this.selectedIndex / this.columns;
      for (int i = 0; i < row; ++i) {
         y += cell + gap;
      }
      return y;
   }

   /**
    * Same walk as getY but one step further, giving the bottom edge of the selected row plus the
    * gap below it.
    */
   final int getBottom() {
      int cell = this.cellSprite.frameWidth(0);
      int gap = (super.width - this.columns * cell) /
                (this.columns + 1);
      int y = super.posY + gap;
      int row = this.selectedIndex / this.columns;
      for (int i = 0; i <= row; ++i) {
         y += cell + gap;
      }
      return y;
   }

   /**
    * True only while the selection is in any row but the first.
    */
   final boolean isPressed() {
      return this.selectedIndex >= this.columns &&
             this.selectedIndex <= this.rows * this.columns - 1;
   }

   /**
    * True only while the selection is in any row but the last, e.g. indices 0..7 of a 3x4 grid.
    */
   final boolean isEditable() {
      return this.selectedIndex >= 0 &&
             this.selectedIndex <= (this.rows - 1) * this.columns - 1;
   }

   final boolean contains(int x, int y) {
      return this.indexAt(x, y) != -1;
   }

   /**
    * Scans every cell in row-major order with inclusive edges and returns the first cell
    * containing the point; points in gaps or outside the grid give -1.
    */
   private int indexAt(int x, int y) {
      int cell = this.cellSprite.frameWidth(0);
      int gap = (super.width - this.columns * cell) /
                (this.columns + 1);
      for (int row = 0; row < this.rows; ++row) {
         for (int col = 0; col < this.columns; ++col) {
            int lx = super.posX + col * cell + (col + 1) * gap;
            int ly = super.posY + row * cell + (row + 1) * gap;
            if (x >= lx && x <= lx + cell && y >= ly && y <= ly + cell) {
               return row * this.columns + col;
            }
         }
      }
      return -1;
   }

   final void onPress(int x, int y) {
      // Acts only on pointer state 2, then sets it to 0 so the same pointer event is consumed and
      // later checks skip it.
      if (KeyState.pointerState != 2) {
         return;
      }
      int idx = this.indexAt(x, y);
      if (idx == -1) {
         return;
      }
      int prev = this.selectedIndex;
      this.selectedIndex = idx;
      if (prev != this.selectedIndex) {
         super.screen.update(this, this.changeEvent);
      }
      super.dirty = true;
      KeyState.pointerState = 0;
   }

   final void onRelease(int x, int y) {
      if (KeyState.pointerState != 2) {
         return;
      }
      int idx = this.indexAt(x, y);
      if (idx == -1) {
         return;
      }
      // Releasing over the cell that is already selected sets softLeftPressed, which onTick turns
      // into pressEvent; releasing over another cell just selects it.
      if (this.selectedIndex == idx) {
         KeyState.softLeftPressed = true;
         KeyState.pointerState = 0;
      }
      else {
         this.onPress(x, y);
      }
   }

   /**
    * Left and right step by one without wrapping: left does nothing at 0 or -1, right does nothing
    * at -1 or the last cell. clearAll consumes the keys, pressEvent is sent before the single
    * changeEvent, and changeEvent is sent only if the index actually moved.
    */
   final void onTick() {
      int prev = this.selectedIndex;
      if (KeyState.leftPressed) {
         KeyState.clearAll();
         if (this.selectedIndex > 0 &&
             this.selectedIndex < this.rows * this.columns) {
            --this.selectedIndex;
            super.dirty = true;
         }
      }
      if (KeyState.rightPressed) {
         KeyState.clearAll();
         if (this.selectedIndex >= 0 &&
             this.selectedIndex < this.rows * this.columns - 1) {
            ++this.selectedIndex;
            super.dirty = true;
         }
      }
      if (KeyState.softLeftPressed || KeyState.firePressed) {
         KeyState.clearAll();
         super.screen.update(this, this.pressEvent);
      }
      if (prev != this.selectedIndex) {
         super.screen.update(this, this.changeEvent);
      }
   }

   final void paint(Graphics g, int cx, int cy) {
      int cell = this.cellSprite.frameWidth(0);
      int gap = (super.width - this.columns * cell) /
                (this.columns + 1);
      for (int row = 0; row < this.rows; ++row) {
         for (int col = 0; col < this.columns; ++col) {
            // The shared cellSprite is repositioned per cell, so it needs at least rows*columns
            // frames.
            this.cellSprite.frame = row * this.columns + col;
            this.cellSprite.x = super.posX + cx + col * cell + (col + 1) * gap;
            this.cellSprite.y = super.posY + cy + row * cell + (row + 1) * gap;
            this.cellSprite.paint(g);
         }
      }
   }

   final void paintHighlight(Graphics g, int cx, int cy) {
      int x = super.posX + cx;
      int y = super.posY + cy;
      int row = this.selectedIndex / this.columns;
      int col = this.selectedIndex - row * this.columns;
      int cell = this.cellSprite.frameWidth(0);
      int gap = (super.width - this.columns * cell) /
                (this.columns + 1);
      // Draws frame 69 of the sprite chosen by the screen's anchor at the selected cell's
      // top-left, using the same geometry as paint.
      Resources.sprites[super.screen.getAnchor()].frame = 69;
      Resources.sprites[super.screen.getAnchor()].mode = Sprite.TRANS_NONE;
      Resources.sprites[super.screen.getAnchor()].x = x + col * cell + (col + 1) * gap;
      Resources.sprites[super.screen.getAnchor()].y = y + row * cell + (row + 1) * gap;
      Resources.sprites[super.screen.getAnchor()].paint(g);
   }
}
