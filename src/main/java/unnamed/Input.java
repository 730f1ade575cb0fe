package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The wardrobe, opened from the notebook. It shows how much of the clothes of each of the
 * cloakroom's four styles the girl owns, and the gifts her wardrobe has brought. Every tenth of
 * all the styled clothes she owns is a tier; each tier brings one gift, at most one a day, which
 * then stands in the apartment.
 */
public final class Input extends ScreenBase {
   // Share of each style's clothes owned, 0..100, by style (CloakroomScreen.categoryTable).
   public static int[] values = new int[4];
   public static int[] labels = {
      GameResources.STYLE_LABEL_1, GameResources.STYLE_LABEL_2, GameResources.STYLE_LABEL_3, GameResources.STYLE_LABEL_4
   };
   // Gift i is shown by room object 66 + i with frame i of gifts.bin.
   public static boolean[] giftsOwned = new boolean[10];
   // Tenths of all the styled clothes owned, 0..10.
   public int tier = 0;
   // Gifts received so far: giftsOwned[0 .. count - 1].
   public int count = 0;
   private long lastGiftTime = 0L;
   private ItemStrip page = null;

   /**
    * The static arrays are replaced on every construction, so a new wardrobe shows no shares and
    * no gifts until tick or load fills them again.
    */
   public Input() {
      super(0, 0, Settings.screenWidth, Settings.screenHeight, 0);
      values = new int[4];
      giftsOwned = new boolean[10];
   }

   public final void open() {
      changeState(0);
   }

   /**
    * Counts the wardrobe again from the cloakroom's owned and unsold clothes, and hands over the
    * next gift once its tier is reached and a day (86 400 000 ms) has passed since the last one.
    */
   public final void tick(long now) {
      CloakroomScreen cloakroom = ApartmentScene.cloakroom;
      int owned = 0;
      int all = 0;

      for (int style = 0; style < values.length; style++) {
         int have = styleCount(cloakroom, cloakroom.optionIds, style);
         int total = have + styleCount(cloakroom, cloakroom.itemIds, style);
         // Share of one style in percent, rounded down. For example, 5 owned of 20 gives 25.
         values[style] = have * 100 / total;
         owned += have;
         all += total;
      }

      // For example, 37 owned of 120 styled clothes gives tier 3.
      tier = owned * 10 / all;

      // Only one gift is handed over per call, and only in order. Since count stays below tier,
      // which is at most 10, count never passes the last index of giftsOwned.
      if (count < tier && now - lastGiftTime > 86400000L) {
         giftsOwned[count] = true;
         // The gift stands in the room at once, with the frame setupRoom gives an owned gift.
         ApartmentScene.roomSprites[66 + count].sprite.frame = count;
         count++;
         // The day's wait starts again from this gift.
         lastGiftTime = now;
         ApartmentScene.queueGift(30);
      }
   }

   /**
    * Counts the ids in every row of ids whose category is the given style.
    */
   private static int styleCount(CloakroomScreen cloakroom, int[][] ids, int style) {
      int n = 0;

      for (int i = 0; i < ids.length; i++) {
         for (int j = 0; j < ids[i].length; j++) {
            if (cloakroom.categoryTable.get(ids[i][j]) == style) {
               n++;
            }
         }
      }

      return n;
   }

   /**
    * 100 points per gift.
    */
   public final int score() {
      return count * 100;
   }

   protected final void update() {
      // The page is built once, on entering. It shows one bar per style and one label per gift
      // received.
      if (transitionPending) {
         page = new ItemStrip(this, Resources.font, GameResources.TITLE_WARDROBE, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, anchor);
         page.setRightIcon(GameResources.CMD_BACK, 0);

         // The bar icon is 78 up to 50 %, 79 up to 80 % and 80 above, as on the status page.
         for (int style = 0; style < values.length; style++) {
            ProgressBar.create(page, labels[style], "ingame_gui.bin", values[style] > 80 ? 80 : values[style] > 50 ? 79 : 78, values[style]);
         }

         AnimatedSprite gifts = new AnimatedSprite("gifts.bin");

         for (int i = 0; i < count; i++) {
            Label.create(page, "gifts.bin", gifts.frameWidth(i), gifts.frameHeight(i)).setFrame(i);
         }

         ApartmentScene.queueGift(29);
      }

      // While the gift popup is up it gets the updates and the page stands still.
      if (ApartmentScene.giftActive) {
         ApartmentScene.giftPopup.updateState();

         if (ApartmentScene.giftPopup.isDirty()) {
            markDirty();
         }
      } else {
         page.updateState();

         if (page.isDirty()) {
            markDirty();
         }
      }
   }

   /**
    * The page's back command (0) leaves the wardrobe.
    */
   public final void update(Object source, int action) {
      active = true;
   }

   protected final void paintContent(Graphics g) {
      page.render(g);

      if (ApartmentScene.giftActive) {
         ApartmentScene.giftPopup.render(g);
      }
   }

   public final void save(DataOutputStream out) throws IOException {
      out.writeInt(count);
      out.writeLong(lastGiftTime);
   }

   /**
    * Gifts always come in order, so count alone restores giftsOwned. The tier is not saved: the
    * next tick counts it again.
    */
   public final void load(DataInputStream in) throws IOException {
      count = in.readInt();
      lastGiftTime = in.readLong();

      for (int i = 0; i < giftsOwned.length; i++) {
         giftsOwned[i] = i < count;
      }
   }
}
