package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A room's floor plan: a grid of square tiles cut from a tile sheet, seen through a view the size
 * of the screen. The map file holds one byte per cell, row by row, the index of its tile; the
 * sheet's tiles are counted left to right, then top to bottom.
 */
public final class TileMap {
   // Top-left corner of the view, in map pixels.
   public int scrollX = 0;
   public int scrollY = 0;
   // Map size in tiles.
   public int columns = 0;
   public int rows = 0;
   // Screen position of the map's corner (0, 0); a map smaller than the view is centred in it.
   public int offsetX = 0;
   public int offsetY = 0;
   public int viewWidth = 0;
   public int viewHeight = 0;
   // An off-screen picture of the view's size, for whatever a screen needs to compose.
   public Image buffer = null;
   public Graphics bufferGraphics = null;

   private int tileSize = 0;
   private int viewX = 0;
   private int viewY = 0;
   private int anchor = 0;
   private byte[] cells = null;
   private Image tiles = null;
   // Tile indices past the last tile of the first sheet go on in the second one.
   private Image tiles2 = null;

   public TileMap(int tileSize, int x, int y, int viewWidth, int viewHeight, byte anchor) {
      this.tileSize = tileSize;
      this.viewX = x;
      this.viewY = y;
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      this.anchor = anchor;
      this.buffer = Image.createImage(viewWidth, viewHeight);
      this.bufferGraphics = this.buffer.getGraphics();
   }

   /**
    * Reads the map file (columns x rows bytes) and takes the tile sheets. A missing file leaves
    * every cell on tile 0.
    */
   public final void load(String mapFile, Image tiles, Image tiles2, int columns, int rows) {
      this.tiles = tiles;
      this.tiles2 = tiles2;
      this.columns = columns;
      this.rows = rows;
      // A new array starts at tile 0. A short file leaves the rest on tile 0, and a long one is
      // cut to the map.
      this.cells = new byte[columns * rows];

      try {
         byte[] data = Resources.readFile(mapFile);
         System.arraycopy(data, 0, this.cells, 0, Math.min(data.length, this.cells.length));
      } catch (IOException e) {
      }

      // A map narrower than the view is centred in it. A 240 px view holding 10 tiles of 16 px
      // gives 40; a wider map gives 0.
      this.offsetX = this.viewX + Math.max(0, (this.viewWidth - columns * this.tileSize) >> 1);
      this.offsetY = this.viewY + Math.max(0, (this.viewHeight - rows * this.tileSize) >> 1);
      validate();
   }

   public final void scroll(int dx, int dy) {
      this.scrollX += dx;
      this.scrollY += dy;
      validate();
   }

   /**
    * Keeps the view on the map: 0 .. map size - view size, and 0 where the map is smaller.
    */
   public final void validate() {
      int maxX = this.columns * this.tileSize - this.viewWidth;
      int maxY = this.rows * this.tileSize - this.viewHeight;

      // The upper bound is applied first. When the map is smaller than the view, maxX is negative
      // and the lower bound then leaves the view at 0.
      if (this.scrollX > maxX) {
         this.scrollX = maxX;
      }
      if (this.scrollX < 0) {
         this.scrollX = 0;
      }
      if (this.scrollY > maxY) {
         this.scrollY = maxY;
      }
      if (this.scrollY < 0) {
         this.scrollY = 0;
      }
   }

   /**
    * Paints the tiles inside the view; the view around a smaller map is cleared to black.
    */
   public final void draw(Graphics g) {
      g.setColor(0x000000);
      g.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);

      // Tiles in the first sheet. For example, a 128x64 sheet of 16 px tiles holds 32, so tile 35
      // is tile 3 of the second sheet.
      int sheetCount = (this.tiles.getWidth() / this.tileSize) * (this.tiles.getHeight() / this.tileSize);
      // The last visible column, clamped to the map's width.
      int lastColumn = Math.min(this.columns - 1, (this.scrollX + this.viewWidth - 1) / this.tileSize);
      int lastRow = Math.min(this.rows - 1, (this.scrollY + this.viewHeight - 1) / this.tileSize);

      for (int row = this.scrollY / this.tileSize; row <= lastRow; row++) {
         for (int column = this.scrollX / this.tileSize; column <= lastColumn; column++) {
            // The mask reads the byte as 0..255.
            int tile = this.cells[row * this.columns + column] & 0xFF;
            Image sheet = this.tiles;

            if (tile >= sheetCount) {
               tile -= sheetCount;
               sheet = this.tiles2;
            }

            int sheetColumns = sheet.getWidth() / this.tileSize;
            // Tile 10 on a sheet 8 tiles wide lies at sheet column 2, row 1.
            GameCanvas.drawImageRegion(g, sheet, tile % sheetColumns * this.tileSize, tile / sheetColumns * this.tileSize,
                  this.tileSize, this.tileSize, 0, this.offsetX + column * this.tileSize - this.scrollX,
                  this.offsetY + row * this.tileSize - this.scrollY, this.anchor);
         }
      }
   }
}
