/*
 * Shows one frame of an AnimatedSprite centered in a fixed width and height box within an
 * ItemStrip. The label is added to the strip when created. Changing the frame, or an animation
 * still running, marks it dirty for a redraw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Label extends Widget {
   private AnimatedSprite sprite;
   private int width;
   private int height;
   private int offsetX;
   private int offsetY;

   /**
    * The constructor is private, so these factories are the only way to build a label, and both
    * add it to the strip.
    */
   public static Label create(ItemStrip screen, String resource, int width, int height) {
      Label label = new Label(screen, resource, width, height, 0, 0);
      screen.addItem(label);
      return label;
   }

   public static Label create(ItemStrip screen, String resource, int width, int height, int offsetX, int offsetY) {
      Label label = new Label(screen, resource, width, height, offsetX, offsetY);
      screen.addItem(label);
      return label;
   }

   private Label(ItemStrip screen, String resource, int width, int height, int offsetX, int offsetY) {
      // Its own fields are set only after the superclass constructor has run.
      super(screen, new WrappedText(screen.screen, -1));
      this.sprite = null;
      this.width = -1;
      this.height = -1;
      this.offsetX = 0;
      this.offsetY = 0;
      this.sprite = new AnimatedSprite(resource);
      this.width = width;
      this.height = height;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   /**
    * Marks the widget dirty so the new frame gets painted.
    */
   public final void setFrame(int frame) {
      this.sprite.frame = frame;
      this.dirty = true;
   }

   final int getWidth() {
      return this.width;
   }

   final int getHeight() {
      return this.height;
   }

   /**
    * Empty because the size is fixed at creation.
    */
   protected final void layout() {
   }

   // Requests a redraw while the sprite's animation is still running.
   final void checkResult() {
      // Sets dirty while a selected animation (not -1) has not ended.
      if(this.sprite.action != -1 && !this.sprite.isReady()) {
         this.dirty = true;
      }

   }

   final void paint(Graphics graphics, int originX, int originY) {
      // Centers the sprite in its box: position plus offset plus origin plus half the width or
      // height.
      this.sprite.x = this.posX + this.offsetX + originX + (this.width >> 1);
      this.sprite.y = this.posY + this.offsetY + originY + (this.height >> 1);
      this.sprite.paint(graphics);
   }
}
