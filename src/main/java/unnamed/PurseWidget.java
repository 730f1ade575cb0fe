/*
 * A widget that shows two labelled numbers side by side. Each half has a label, an icon from
 * purse.bin (frame 0 on the left, frame 4 on the right), and its number drawn over a strip made of
 * sprite frames 7, 8 and 9. setValues replaces both numbers and asks the strip to redo its layout,
 * because the number widths may change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PurseWidget extends Widget {
   private AnimatedSprite sprite;
   private WrappedText leftLabel;
   private WrappedText rightLabel;
   private WrappedText leftValue;
   private WrappedText rightValue;

   public PurseWidget(ItemStrip screen, int leftValue, int rightValue) {
      super(screen, new WrappedText(screen.screen, -1));
      sprite = null;
      leftLabel = null;
      rightLabel = null;
      this.leftValue = null;
      this.rightValue = null;
      sprite = new AnimatedSprite("purse.bin");
      leftLabel = new WrappedText(screen.screen, Theme.purseLeftLabel);
      rightLabel = new WrappedText(screen.screen, Theme.purseRightLabel);
      this.leftValue = new WrappedText(screen.screen, String.valueOf(leftValue));
      this.rightValue = new WrappedText(screen.screen, String.valueOf(rightValue));
   }

   public final void setValues(int leftValue, int rightValue) {
      this.leftValue.setText(String.valueOf(leftValue));
      this.rightValue.setText(String.valueOf(rightValue));
      super.screen.refreshLayout();
   }

   final int getWidth() {
      return super.width;
   }

   /**
    * Label line height, icon height, the two 4-pixel spacings used in paint, and the height of the
    * frame-8 strip.
    */
   final int getHeight() {
      return this.leftLabel.measureLines(0, 0) + this.sprite.frameHeight(4) + 8 +
             this.sprite.frameHeight(8);
   }

   final void layout() {
      // Each label wraps to half the width; each value may use the full width.
      this.leftLabel.layout(super.width >> 1);
      this.rightLabel.layout(super.width >> 1);
      this.leftValue.layout(super.width);
      this.rightValue.layout(super.width);
   }

   final void paint(Graphics g, int cx, int cy) {
      int x = super.posX + cx;
      int y = super.posY + cy;
      this.leftLabel.paint(g, x, y, 0);
      this.rightLabel.paint(g, x + (super.width >> 1), y, 0);
      int iconY = y + (this.leftLabel.measureLines(0, 0) + 4);
      this.sprite.x = x + (super.width >> 2);
      this.sprite.y = iconY + (this.sprite.frameHeight(4) >> 1);
      this.sprite.frame = 0;
      this.sprite.paint(g);
      this.sprite.x = x + (super.width >> 1) + (super.width >> 2);
      this.sprite.frame = 4;
      this.sprite.paint(g);
      iconY += this.sprite.frameHeight(4) + 4;
      // Centres the value in the left half, because the subtraction binds before >>; width 176 and
      // a 20-pixel value put it 34 pixels in.
      x += ((super.width >> 1) - this.leftValue.getLineWidth(0) >> 1);
      // Tiles of frame 8 cover the value's width. count-1 tiles start at x, and one more tile is
      // placed so its right edge meets the value's end, covering the remainder. Text 20 wide with
      // 8-pixel tiles draws tiles at 0 and 8, then one at 12, between the end caps at x (frame 7)
      // and x+20 (frame 9).
      int leftCount = this.leftValue.getLineWidth(0) /
                      this.sprite.frameWidth(8) + 1;
      this.sprite.frame = 7;
      this.sprite.x = x;
      this.sprite.y = iconY;
      this.sprite.paint(g);
      this.sprite.frame = 8;
      for (int i = 0; i < leftCount - 1; ++i) {
         this.sprite.x = x + i * this.sprite.frameWidth(8);
         this.sprite.paint(g);
      }
      this.sprite.x = x + this.leftValue.getLineWidth(0) -
                       this.sprite.frameWidth(8);
      this.sprite.paint(g);
      this.sprite.frame = 9;
      this.sprite.x = x + this.leftValue.getLineWidth(0);
      this.sprite.paint(g);
      this.leftValue.paint(g, x, iconY, 1);
      // The right half repeats the left half's layout, with x recomputed from posX + cx + width/2.
      x = super.posX + cx + (super.width >> 1) +
          ((super.width >> 1) - this.rightValue.getLineWidth(0) >> 1);
      int rightCount = this.rightValue.getLineWidth(0) /
                       this.sprite.frameWidth(8) + 1;
      this.sprite.frame = 7;
      this.sprite.x = x;
      this.sprite.y = iconY;
      this.sprite.paint(g);
      this.sprite.frame = 8;
      for (int i = 0; i < rightCount - 1; ++i) {
         this.sprite.x = x + i * this.sprite.frameWidth(8);
         this.sprite.paint(g);
      }
      this.sprite.x = x + this.rightValue.getLineWidth(0) -
                       this.sprite.frameWidth(8);
      this.sprite.paint(g);
      this.sprite.frame = 9;
      this.sprite.x = x + this.rightValue.getLineWidth(0);
      this.sprite.paint(g);
      this.rightValue.paint(g, x, iconY, 1);
   }
}
