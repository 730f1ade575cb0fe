package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a ratings list: the player's avatar, "place name score" and the earned medals.
 */
public final class ListItem extends Widget {
   // The medal sheet (frames 0-7) and the avatar sheet, set before the rows are made.
   public static AnimatedSprite iconStyle = null;
   public static AnimatedSprite labelStyle = null;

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
      return Math.max(labelStyle.frameHeight(avatar), text.getHeight() + iconStyle.frameHeight(0));
   }

   final void layout() {
      text.layout(width - labelStyle.frameWidth(avatar) - ((TextRenderer2)screen.screen).extraSpacing);
   }

   final void paint(Graphics g, int x, int y) {
      x += posX;
      y += posY;
      labelStyle.frame = avatar;
      labelStyle.mode = 0;
      labelStyle.x = x;
      labelStyle.y = y;
      labelStyle.paint(g);
      int textX = x + labelStyle.frameWidth(avatar) + ((TextRenderer2)screen.screen).extraSpacing;
      text.paint(g, textX, y, 1);
      iconStyle.mode = 0;
      iconStyle.y = y + text.getHeight();
      for (int i = 0; i < 8; i++) {
         if ((medals >> i & 1) == 1) {
            iconStyle.frame = i;
            iconStyle.x = textX;
            iconStyle.paint(g);
            textX += iconStyle.frameWidth(i) + 3;
         }
      }
   }
}
