/*
 * Base for drawable elements, holding a position, size and anchor plus a dirty flag. markDirty
 * sets the flag, and render paints through the subclass's paintContent and then clears it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteBase {
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;
   public int anchor = 0;
   /**
    * Starts false, as no initializer sets it.
    */
   protected boolean dirty;

   public SpriteBase(int x, int y, int width, int height, int anchor) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.anchor = anchor;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getAnchor() {
      return this.anchor;
   }

   /**
    * Empty hook that subclasses may override.
    */
   public void update(Object source, int value) {
   }

   public final void markDirty() {
      this.dirty = true;
   }

   public final boolean isDirty() {
      return this.dirty;
   }

   /**
    * The flag is cleared only after paintContent returns, so an exception there leaves it set.
    */
   public void render(Graphics graphics) {
      this.paintContent(graphics);
      this.dirty = false;
   }

   protected abstract void paintContent(Graphics graphics);
}
