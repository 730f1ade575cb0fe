package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Dialog panels shown one at a time as tabs: left and right, or a tap on the left or right half
 * of the header, switch to the previous or next page, with wrap-around. The pages share the panel
 * geometry and their owner, which gets their soft-key actions.
 */
public final class TabView extends SpriteBase {
   public int currentTab = 0;
   private ItemStrip[] pages = null;

   public TabView(SpriteBase owner, ItemStrip[] pages) {
      // The view takes its geometry from the first page, so all pages are expected to share it.
      super(pages[0].x, pages[0].y, pages[0].width, pages[0].height, owner.getAnchor());
      this.pages = pages;
   }

   public final void update() {
      int step = 0;
      if (KeyState.leftPressed) {
         step = -1;
      } else if (KeyState.rightPressed) {
         step = 1;
      } else if (Settings.hasPointerInput && KeyState.pointerState == 2 && KeyState.pointerY >= y && KeyState.pointerY < y + Resources.sprites[anchor].frameHeight(3)) {
         // a tap on the header (frame 3 gives its height), which ItemStrip leaves unconsumed
         step = KeyState.pointerX < x + (width >> 1) ? -1 : 1;
      }
      if (step != 0) {
         // Keys and the pointer are cleared so the press that switched tabs does not reach the new
         // page as well.
         KeyState.clearAll();
         KeyState.pointerState = 0;
         // Wraps around. For example, with 3 pages, stepping left from tab 0 gives (0 - 1 + 3) % 3
         // = 2.
         setIndex((currentTab + step + pages.length) % pages.length);
         return;
      }
      pages[currentTab].updateState();
      if (pages[currentTab].isDirty()) {
         markDirty();
      }
   }

   public final void setIndex(int page) {
      currentTab = page;
      pages[currentTab].resetScroll();
      markDirty();
   }

   protected final void paintContent(Graphics g) {
      pages[currentTab].paintHeader(g);
      pages[currentTab].paintContents(g);
      // The page is painted through the view, so its own dirty flag is cleared here.
      pages[currentTab].dirty = false;
   }
}
