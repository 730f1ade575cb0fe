/*
 * Lays out each row as the avatar frame at the left and, one space width to its right, the wrapped
 * text with a line of medals under it. The row's height is the taller of the avatar and the text
 * plus one medal row. Both sprites are shared statics, so each row sets their frame, mode and
 * position before it draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One row of a ratings list: the player's avatar, "place name score" and the earned medals.
 */
public final class ListItem extends Widget {
   // The medal sheet (frames 0-7) and the avatar sheet, set before the rows are made.
   public static AnimatedSprite medalSprite = null;
   public static AnimatedSprite avatarSprite = null;

   private int avatar;
   private int medals;
   private WrappedText text;

   /**
    * Registers the new row with the screen.
    */
   public static ListItem create(ItemStrip strip, int place, String name, int avatar, int medals, int score) {
      ListItem item = new ListItem(strip, place + " " + name + " " + score, avatar, medals);
      strip.addItem(item);
      return item;
   }

   private ListItem(ItemStrip strip, String text, int avatar, int medals) {
      super(strip, new WrappedText(strip.screen, -1));
      this.text = new WrappedText(strip.screen, text);
      this.avatar = avatar;
      this.medals = medals;
   }

   final int getWidth() {
      return width;
   }

   final int getHeight() {
      // Example: a 40-pixel avatar beside 24 pixels of text and a 12-pixel medal row gives a
      // height of 40.
      return Math.max(avatarSprite.frameHeight(avatar), text.getHeight() + medalSprite.frameHeight(0));
   }

   final void layout() {
      text.layout(width - avatarSprite.frameWidth(avatar) - screen.screen.spaceWidth);
   }

   final void paint(Graphics g, int x, int y) {
      x += posX;
      y += posY;
      avatarSprite.frame = avatar;
      avatarSprite.mode = Sprite.TRANS_NONE;
      avatarSprite.x = x;
      avatarSprite.y = y;
      avatarSprite.paint(g);
      int textX = x + avatarSprite.frameWidth(avatar) + screen.screen.spaceWidth;
      text.paint(g, textX, y, 1);
      medalSprite.mode = Sprite.TRANS_NONE;
      medalSprite.y = y + text.getHeight();
      for (int i = 0; i < 8; i++) {
         // Bit i of medals draws frame i: medals 5 draws frames 0 and 2, the second placed 3
         // pixels after the first one's width.
         if ((medals >> i & 1) == 1) {
            medalSprite.frame = i;
            medalSprite.x = textX;
            medalSprite.paint(g);
            textX += medalSprite.frameWidth(i) + 3;
         }
      }
   }
}
