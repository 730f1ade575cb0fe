/*
 * Lays out, scrolls and draws a vertical strip of Widget items below a tiled title header, with a
 * softkey bar and an optional popup that takes over input while open. Items get their width,
 * content height, positions and in-view flags in that order from addItem or refreshLayout; the
 * width narrows to make room for a scrollbar once the content is taller than the view. updateState
 * runs the key and pointer handling, moves the selection among in-view selectable items, changes
 * scrollOffset through clampScroll and snapScroll, and marks the strip dirty. paintContent and
 * paintContents then draw the header, frame, visible items, scrollbar and popup. Before each paint
 * they set the frame, mode and position of the shared sprite in Resources.sprites, so every paint
 * depends on the settings made just before it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Renders a window.
 */
public final class ItemStrip extends SpriteBase {
  /**
   * Handler for window actions.
   */
  private SpriteBase     owner      = null;
  /**
   * The graphics object for this window.
   */
  public TextRenderer2    screen     = null;

  /**
   * The title for this window.
   */
  private WrappedText    title      = null;

  /**
   * The window items.
   */
  private Widget[]           items      = null;
  /**
   * Number of used slots at the front of items; the slots past it are unused capacity.
   */
  private int            itemCount  = 0;
  /**
   * Index of the selected item, or -1 when none is selected; addItem sets it to a real index as
   * soon as one item exists.
   */
  private int            selected   = -1;
  /**
   * The total vertical extent of the content: item heights, spacing gaps and a leading and
   * trailing gap.
   */
  private int            contentHeight   = 0;
  /**
   * Height of the scrollable area below the header; scrollOffset is kept within
   * 0..contentHeight-viewHeight against it.
   */
  private int            viewHeight    = 0;
  /**
   * Absolute screen y where item content starts; items draw at top - scrollOffset, and pointer y
   * is turned into content y against it.
   */
  private int            top        = 0;
  /**
   * Vertical scroll in pixels, kept at or above 0 and never past contentHeight - viewHeight by
   * clampScroll.
   */
  private int            scrollOffset      = 0;

  /**
   * When non-null, updateState only updates this popup and ignores all other key and pointer
   * input.
   */
  private BorderedFrame         popup      = null;

  /**
   * The softkey bar for this window.
   */
  private ListCell   softkeyBar  = null;

  /**
   * Pointer y from the last drag step; each move scrolls by the change since this value, not since
   * the touch began.
   */
  private int            lastY      = 0;
  /**
   * Start of the current touch; -1 in startX means the selected item took the touch, so later move
   * and release events go to that item.
   */
  private int startX      = 0;
  private int startY      = 0;

  /**
   * Extra space added above or below an item when its spacing bit 8 or 16 is set.
   */
  private byte           padding    = 0;
  /**
   * Largest pointer movement on each axis that still counts as a tap rather than a drag.
   */
  private byte           touchSlop  = 0;
  /**
   * Pixels scrolled by one up or down key press when there is no other selectable item to move to.
   */
  private byte          scrollStep = 0;

  /**
   * Resources.currentTime of the last key move, used to limit key repeat.
   */
  private long lastScrollTime = 0L;

  
  /**
   * Constructs a window.
   * @param owner the handler for window actions
   * @param screen the graphics object for this window
   * @param title the title
   * @param x the upper-left x-coordinate
   * @param y the upper-left y-coordinate
   * @param width the width
   * @param height the height
   * @param anchor the side to align on
   */
  public ItemStrip(SpriteBase owner, TextRenderer2 screen, int title, int x, int y, int width, int height, int anchor) {
      // The header height and the per-anchor tables set the content area, so top and viewHeight are
      // derived from the frame for this anchor.
      super(x, y, width, height, anchor);
      this.owner = owner;
      this.screen = screen;
      // padding and touchSlop both take the per-anchor item gap.
      padding = Tables.itemGap[anchor];
      touchSlop = Tables.itemGap[anchor];
      // Twice the side margin.
      scrollStep = (byte)(Tables.margin[anchor] << 1);
      // Starting capacity of ten; addItem grows the array ten slots at a time.
      items = new Widget[10];
      this.title = new WrappedText(screen, title);
      // The title wraps to the width inside both side margins.
      this.title.layout(width - (Tables.margin[anchor] << 1));
      softkeyBar = new ListCell(this);
      
      // Frame 3 of the anchor's sprite is the header tile, and its height is the header height.
      int headerHeight = Resources.sprites[anchor].frameHeight(3);
      
      // Content starts below the header piece plus the header gap.
      top = this.y + headerHeight + Tables.headerGap[anchor];
      // Visible content height is what remains after the header and the bottom margin.
      viewHeight = this.height - headerHeight - Tables.bottomMargin[anchor];
      
      // With no items this gives only the two outer gaps, 2 * itemGap.
      computeContentHeight();
  }
  
  /**
   * Adds an item to the window.
   * @param item the item
   */
  public final void addItem(Widget item) {
    // When every slot is full, the items move to an array ten slots longer before the new one is
    // stored.
    if (itemCount == items.length) {
      
      int newLength = items.length + 10;
      Widget[] newItems;
      if ((newItems = new Widget[newLength]).length > items.length) {
        System.arraycopy(items, 0, newItems, 0, items.length);
      } else {
        System.arraycopy(items, 0, newItems, 0, newItems.length);
      }
      items = newItems;
    }
    items[itemCount] = item;
    itemCount++;
    // While the content still fits, the new item gets the full inner width and its extent is added
    // to the running height. The first item adds no gap because computeContentHeight already
    // counts the two outer gaps. With gap 4 the sum for extents e1 and e2 is 8 + e1 + 4 + e2.
    if (contentHeight <= viewHeight) {
      item.setWidth(width - (Tables.margin[anchor] << 1));
      if (itemCount > 1) {
          contentHeight += Tables.itemGap[anchor];
      }
      contentHeight += itemExtent(itemCount - 1);
      // The new item made the content overflow. Every item is narrowed to leave room for the
      // scrollbar, and the height is summed again because narrower items can grow taller. For
      // example, viewHeight 100 and contentHeight 90 plus a gap of 4 and an extent of 20 gives
      // 114, which takes this path.
      if (contentHeight > viewHeight) {
        resizeItems(width - (Tables.margin[anchor] << 1) - Tables.scrollbarGap[anchor] - ContactIndex.getScrollbarWidth(anchor));
        computeContentHeight();
        placeItems();
        updateVisibility();
      } else {
        placeItems();
        updateVisibility();
      }
    } else {
        // Content already overflowed, so the items, the new one included, get the narrowed width.
        // Only the new item's gap and extent are then added.
        resizeItems(width - (Tables.margin[anchor] << 1) - Tables.scrollbarGap[anchor] - ContactIndex.getScrollbarWidth(anchor));
        if (itemCount > 1) {
          contentHeight += Tables.itemGap[anchor];
        }
        contentHeight += itemExtent(itemCount - 1);
        placeItems();
        updateVisibility();
      }
      markDirty();
      
      int newSelected;
      // A selection is found when there is none or the current one is not selectable. The next
      // in-view selectable item is chosen and gets onDestroy, the same call the down key makes. If
      // there is no such item, index 0 is chosen, since itemCount is at least 1 here.
      if (selected == -1 || !items[selected].isSelectable()) {
          if ((newSelected = nextSelectable()) >= 0 && newSelected <= itemCount - 1) {
            selected = newSelected;
            items[selected].onDestroy();
          } else if (itemCount > 0) {
            selected = 0;
          }
      }
  }
  
  /**
   * Sets the left softkey icon.
   * @param code the image for the icon
   * @param action the action the softkey sends
   */
  public final void setLeftIcon(int code, int action) {
      // Each softkey icon is a new WrappedText built from the given code on this strip's screen.
      softkeyBar.setLeft(new WrappedText(screen, code), action);
  }
  
  /**
   * Sets the right softkey icon.
   * @param code the image for the icon
   * @param action the action the softkey sends
   */
  public final void setRightIcon(int code, int action) {
      softkeyBar.setRight(new WrappedText(screen, code), action);
  }
  
  /**
   * Sets the center softkey icon.
   * @param code the image for the icon
   * @param action the action the softkey sends
   */
  public final void setCenterIcon(int code, int action) {
      softkeyBar.setCenter(new WrappedText(screen, code), action);
  }
  
  /**
   * Handles user input.
   */
  public final void updateState() {
    // The popup takes all input, and this frame returns before key, pointer and item updates run.
    if (popup != null) {
      popup.label.update();
      
      // popup is checked again after its label update before the strip is marked dirty.
      if (popup != null && popup.isDirty()) {
        markDirty();
      }
      
      return;
    }
    // Key moves repeat at most every 250 ms of Resources.currentTime.
    if (KeyState.upPressed && Resources.currentTime - lastScrollTime > 250) {
      ItemStrip strip = this;
      int nextSelected;
      // Up key with an active selected item. If that item reports isPressed, it gets onHide and
      // keeps the selection. Otherwise the selection moves to the previous in-view selectable
      // item, and both the old and new items get onHide. If there is none, the view scrolls up by
      // scrollStep.
      if (strip.selected != -1 && strip.items[strip.selected].isActive()) {
          if (strip.items[strip.selected].isPressed()) {
              strip.items[strip.selected].onHide();
              strip.scrollToSelected();
          } else if ((nextSelected = strip.previousSelectable()) >= 0 && nextSelected <= strip.itemCount - 1) {
              strip.items[strip.selected].onHide();
              strip.selected = nextSelected;
              strip.items[strip.selected].onHide();
              strip.scrollToSelected();
          } else if (strip.scrollOffset > 0) {
              strip.scrollOffset -= strip.scrollStep;
              strip.clampScroll();
              strip.snapScroll();
          }
      } else {
        // With no active selection, the up key only moves to a previous in-view selectable item or
        // scrolls up.
        if ((nextSelected = strip.previousSelectable()) >= 0 && nextSelected <= strip.itemCount - 1) {
            strip.selected = nextSelected;
            strip.items[strip.selected].onHide();
            strip.scrollToSelected();
        } else if (strip.scrollOffset > 0) {
            strip.scrollOffset -= strip.scrollStep;
            strip.clampScroll();
            strip.snapScroll();
        }
      }
      lastScrollTime = Resources.currentTime;
    } else if (KeyState.downPressed && Resources.currentTime - lastScrollTime > 250) {
      int nextSelected;
      ItemStrip strip = this;
      // The down key works like the up key, using isEditable, onDestroy and nextSelectable. It
      // scrolls only while the view bottom, scrollOffset + viewHeight, is above contentHeight.
      if (strip.selected != -1 && strip.items[strip.selected].isActive()) {
          if (strip.items[strip.selected].isEditable()) {
              strip.items[strip.selected].onDestroy();
              strip.scrollToSelected();
          } else if ((nextSelected = strip.nextSelectable()) >= 0 && nextSelected <= strip.itemCount - 1) {
              strip.items[strip.selected].onDestroy();
              strip.selected = nextSelected;
              strip.items[strip.selected].onDestroy();
              strip.scrollToSelected();
          } else if (strip.scrollOffset + strip.viewHeight < strip.contentHeight) {
              strip.scrollOffset += strip.scrollStep;
              strip.clampScroll();
              strip.snapScroll();
          }
      } else {
          if ((nextSelected = strip.nextSelectable()) >= 0 && nextSelected <= strip.itemCount - 1) {
              strip.selected = nextSelected;
              strip.items[strip.selected].onDestroy();
              strip.scrollToSelected();
          } else if (strip.scrollOffset + strip.viewHeight < strip.contentHeight) {
              strip.scrollOffset += strip.scrollStep;
              strip.clampScroll();
              strip.snapScroll();
          }
      }
      lastScrollTime = Resources.currentTime;
    }
    
    if (Settings.hasPointerInput) {
      ItemStrip window = this;
      // Pointer positions become content coordinates: x relative to the strip, y relative to top
      // plus scrollOffset. For example, pointerY 150 with top 40 and scrollOffset 30 gives 140.
      if (KeyState.pointerState == 1) { // Pressed
          // Check if user clicked on a focusable component
          if (window.selected != -1 && window.items[window.selected].isActive() && window.items[window.selected].contains(KeyState.pointerX - window.x, KeyState.pointerY - window.top + window.scrollOffset)) {
              window.items[window.selected].onRelease(KeyState.pointerX - window.x, KeyState.pointerY - window.top + window.scrollOffset);
              window.startX = -1;
              window.startY = -1;
              window.lastY = -1;
          } else {
              // Any other press is stored as the start of a possible tap or drag, and the event is
              // consumed.
              window.startX = KeyState.pointerX;
              window.startY = KeyState.pointerY;
              window.lastY = KeyState.pointerY;
              KeyState.pointerState = 0;
          }
      } else if (KeyState.pointerState == 3) { // Moved
          if (window.startX == -1) {
              window.items[window.selected].onRelease(KeyState.pointerX - window.x, KeyState.pointerY - window.top + window.scrollOffset);
          } else {
              // Dragging scrolls by the change in pointer y. A finger moved up by 10 pixels adds
              // 10 to scrollOffset, and clampScroll keeps the result in range.
              window.scrollOffset += window.lastY - KeyState.pointerY;
              window.lastY = KeyState.pointerY;
              window.clampScroll();
              KeyState.pointerState = 0;
          }
      } else if (KeyState.pointerState == 2) { // Released
          if (window.startX == -1) {
              window.items[window.selected].onRelease(KeyState.pointerX - window.x, KeyState.pointerY - window.top + window.scrollOffset);
          } else {
              // A release above the content area, in the header, does nothing.
              if (KeyState.pointerY < window.top) {
              } else if (Math.abs(window.startX - KeyState.pointerX) < window.touchSlop && Math.abs(window.startY - KeyState.pointerY) < window.touchSlop) {
                  // A release that moved less than touchSlop on both axes is a tap. The first
                  // selectable item under it either gets onRelease if it is already selected, or
                  // becomes the new selection after the old one gets onShow.
                  for(int idx = 0; idx < window.itemCount; idx++) {
                      if (window.items[idx].isSelectable() && window.items[idx].contains(KeyState.pointerX - window.x, KeyState.pointerY - window.top + window.scrollOffset)) {
                          if (idx == window.selected) {
                              window.items[window.selected].onRelease(KeyState.pointerX - window.x, KeyState.pointerY - window.top + window.scrollOffset);
                          } else {
                              if (window.selected != -1) {
                                  window.items[window.selected].onShow();
                              }
                              window.selected = idx;
                              window.items[window.selected].onPress(KeyState.pointerX - window.x, KeyState.pointerY - window.top + window.scrollOffset);
                          }
                          KeyState.pointerState = 0;
                          window.markDirty();
                          break;
                      }
                  }
              } else {
                  // A release after a longer move is handled as the last drag step.
                  window.scrollOffset += window.lastY - KeyState.pointerY;
                  window.lastY = KeyState.pointerY;
                  window.clampScroll();
                  KeyState.pointerState = 0;
              }
          }
      }
    }
    
    // While the left softkey has no action of its own, it shows the content of the selected item
    // when that item is in view, and is empty otherwise.
    if (softkeyBar.leftAction == -1) {
      if (selected != -1 && items[selected].inView) {
          softkeyBar.setLeft(items[selected].content, -1);
      } else {
          softkeyBar.setLeft(null, -1);
      }
    }
    
    // Update components
    for (int i = 0; i < itemCount; i++) {
      // Every item is checked each frame, but only dirty items that are in view cause a redraw.
      items[i].checkResult();
      
      if (items[i].inView && items[i].dirty) {
        markDirty();
      }
    }
    
    ListCell bar = softkeyBar;
    // A release below the softkey bar's top is consumed and becomes a left-soft, fire or
    // right-soft key press, depending on which icon region holds the pointer x. If no region
    // matches, the release is still consumed.
    if (Settings.hasPointerInput && KeyState.pointerState == 2 && KeyState.pointerY > bar.top) {
      KeyState.pointerState = 0;
      
      if (bar.leftIcon != null && KeyState.pointerX < bar.leftX && KeyState.pointerY > bar.top) {
          KeyState.softLeftPressed = true;
      } else if (bar.centerIcon != null && KeyState.pointerX >= bar.centerMin && KeyState.pointerX <= bar.centerMax && KeyState.pointerY > bar.top) {
          KeyState.firePressed = true;
      } else if (bar.rightIcon != null && KeyState.pointerX > bar.rightX && KeyState.pointerY > bar.top) {
          KeyState.softRightPressed = true;
      }
    }
    
    // Only a selected item that is in view gets its per-frame tick.
    if (selected != -1 && items[selected].inView) {
      items[selected].onTick();
    }
    
    softkeyBar.update();
  }
  
  /**
   * Scrolls just far enough to bring the selected item into view with a margin. For example,
   * viewHeight 100, scrollOffset 0, an item bottom of 130 and margin 4 set scrollOffset to 34.
   */
  private void scrollToSelected() {
    if (selected == -1) {
        return;
    }
    
    // Active items give their extent through getY and getBottom; other items use posY and
    // getHeight.
    if (items[selected].isActive()) {
      if (items[selected].getY() < scrollOffset) {
          // Scrolling up leaves a margin above the item; clampScroll keeps the result at or
          // above 0.
          scrollOffset = items[selected].getY() - Tables.margin[anchor];
      } else if (items[selected].getBottom() > scrollOffset + viewHeight) {
          // Scrolling down leaves a margin below the item.
          scrollOffset = items[selected].getBottom() - viewHeight + Tables.margin[anchor];
      }
    } else {
      if (items[selected].posY < scrollOffset) {
          scrollOffset = items[selected].posY - Tables.margin[anchor];
      } else if (items[selected].posY + items[selected].getHeight() > scrollOffset + viewHeight) {
          scrollOffset = items[selected].posY + items[selected].getHeight() - viewHeight + Tables.margin[anchor];
      }
    }
    clampScroll();
    snapScroll();
  }
  
  /**
   * The upper bound is applied first and the lower bound last, so content shorter than the view
   * ends at 0. For example, contentHeight 80 with viewHeight 100 gives -20, which then becomes 0.
   */
  private void clampScroll() {
    // Every change to scrollOffset also refreshes the in-view flags and marks the strip dirty.
    if (scrollOffset > contentHeight - viewHeight) {
      scrollOffset = contentHeight - viewHeight;
    }
    
    if (scrollOffset < 0) {
        scrollOffset = 0;
    }
    
    updateVisibility();
    markDirty();
  }
  
  private void snapScroll() {
    // Offsets within margin of either end snap fully to that end so no small slice of margin stays
    // scrolled.
    if (scrollOffset < Tables.margin[anchor]) {
      scrollOffset = 0;
      updateVisibility();
      markDirty();
    } else if (contentHeight > viewHeight && contentHeight - scrollOffset - viewHeight < Tables.margin[anchor]) {
      scrollOffset = contentHeight - viewHeight;
      updateVisibility();
      markDirty();
    }
  }
  
  /**
   * Looks forward from the selection for an in-view selectable item, so keys never jump to an item
   * off screen; from -1 the search starts at index 0. It returns -1 when there is none, and
   * callers then scroll instead.
   */
  private int nextSelectable() {
    for (int i = selected + 1; i < itemCount; i++) {
      if (items[i].inView && items[i].isSelectable()) {
          return i;
      }
    }
    
    return -1;
  }
  
  /**
   * Mirror of nextSelectable, searching backward from the selection; it returns -1 when the
   * selection is -1 or 0.
   */
  private int previousSelectable() {
    for (int i = selected - 1; i >= 0; i--) {
      if (items[i].inView && items[i].isSelectable()) {
          return i;
      }
    }
    return -1;
  }
  
  /**
   * Re-sizes and re-positions the items in this menu.
   */
  public final void refreshLayout() {
    // Items are first sized to the full inner width. If the content then overflows, they are
    // narrowed for the scrollbar and the height is summed again, because wrapping can change their
    // heights.
    resizeItems(width - (Tables.margin[anchor] << 1));
    computeContentHeight();
    if (contentHeight > viewHeight) {
      resizeItems(width - (Tables.margin[anchor] << 1) - Tables.scrollbarGap[anchor] - ContactIndex.getScrollbarWidth(anchor));
      computeContentHeight();
    }
    placeItems();
    updateVisibility();
    markDirty();
  }
  
  /**
   * The width parameter shadows the field, so the title always gets the strip's full width while
   * the items get the width passed in.
   */
  private void resizeItems(int width) {
    title.layout(this.width);
    for (int i = 0; i < itemCount; i++) {
        items[i].setWidth(width);
    }
  }
  
  /**
   * Two outer gaps, then each item's extent, with one gap between each pair of items. Three items
   * of extent 20 with gap 4 give 8 + 60 + 8 = 76.
   */
  private void computeContentHeight() {
    contentHeight = Tables.itemGap[anchor] << 1;
    for (int i = 0; i < itemCount; i++) {
      contentHeight += itemExtent(i);
      if (i != itemCount - 1) {
          contentHeight += Tables.itemGap[anchor];
      }
    }
  }
  
  /**
   * Spacing bit 8 adds padding above the item's height and bit 16 adds padding below.
   */
  private int itemExtent(int index) {
    int extent = 0;
    if ((items[index].spacing & 8) == 8) {
        extent += padding;
    }
    extent += items[index].getHeight();
    if ((items[index].spacing & 16) == 16) {
        extent += padding;
    }
    return extent;
  }
  
  private void placeItems() {
    // position carries over between iterations, so an item with none of the bits 1, 2 or 4 takes
    // the x of the item before it, or the margin for the first one.
    int scrollbarSpace = 0, offset = 0, position = Tables.margin[anchor];
    
    // Content that fits is centred vertically. For example, viewHeight 100 and contentHeight 60
    // start offset at 20, and the first item then sits one gap below that.
    if (viewHeight >= contentHeight) {
        offset = (viewHeight - contentHeight) >> 1;
    } else {
        // When scrolling, centered and right-aligned items leave out the scrollbar width from the
        // space they are placed in.
        scrollbarSpace = Tables.scrollbarGap[anchor] + ContactIndex.getScrollbarWidth(anchor);
    }
    
    // Format components
    for (int i = 0; i < itemCount; i++) {
      offset += Tables.itemGap[anchor];
      if ((items[i].spacing & 8) == 8) {
          offset += padding;
      }
      
      // Bit 4 centres the item, bit 1 aligns it left and bit 2 aligns it right, checked in that
      // order. For example, width 120, margin 5, item width 50 and no scrollbar give 5 + (110 -
      // 50) / 2 = 35.
      if ((items[i].spacing & 4) == 4) {
          position = Tables.margin[anchor] + ((width - (Tables.margin[anchor] << 1) - items[i].getWidth() - scrollbarSpace) >> 1);
      } else if ((items[i].spacing & 1) == 1) {
          position = Tables.margin[anchor];
      } else if ((items[i].spacing & 2) == 2) {
          position = width - Tables.margin[anchor] - items[i].getWidth() - scrollbarSpace;
      }
      
      // posX and posY are relative to the strip's x and to the unscrolled content top.
      items[i].posX = position;
      items[i].posY = offset;
      offset += items[i].getHeight();
      if ((items[i].spacing & 16) == 16) {
          offset += padding;
      }
    }
  }
  
  private void updateVisibility() {
    for (int i = 0; i < itemCount; i++) {
      // An item partly inside the view, touching edges included, is marked in view.
      if (items[i].posY + items[i].getHeight() >= scrollOffset && items[i].posY <= scrollOffset + viewHeight) {
          // The inView flags limit painting, key navigation, ticks and redraw checks to visible
          // items.
          items[i].inView = true;
      } else {
          items[i].inView = false;
      }
    }
  }
  
  /**
   * Re-sets this strip to the top.
   */
  public final void resetScroll() {
    // Sets the scroll to the top before the relayout, so clamping and visibility work from offset
    // 0.
    scrollOffset = 0;
    refreshLayout();
  }
  
  public final void update(Object source, int value) {
      // Item callbacks go straight on to the owner.
      owner.update(source, value);
  }
  
  public final synchronized void openPopup(int msg, int clear, int clearAction, int back, int backAction) {
        // The popup is four fifths of the strip's width. Its left and centre keys both send
        // clearAction, and the right key sends backAction.
        popup = new BorderedFrame(this);
        // Synchronized with paintContent so a popup is not built while a frame is being drawn.
        popup.setWidth(width * 4 / 5);
        popup.setLeft(new WrappedText(screen, clear), clearAction);
        popup.setCenter(new WrappedText(screen, -1), clearAction);
        popup.setRight(new WrappedText(screen, back), backAction);
        popup.setContent(new WrappedText(screen, msg));
        markDirty();
  }
  
  public final void closePopup() {
        // Marks dirty only when a popup was really removed.
        if (popup != null) {
            popup = null;
            markDirty();
        }
  }
  
  protected final synchronized void paintContent(Graphics g) {
      // The header band's background is filled only when the strip spans the whole screen width.
      int headerHeight = Resources.sprites[anchor].frameHeight(3);
      
      //If the strip is full-width then paint the background.
      if (width == Settings.screenWidth) {
          g.setColor(GameResources.shadowColors[anchor]);
          g.fillRect(x, y, width, headerHeight);
      }
      
      //Header paint method:
      
      int hx = x;
      int hy = y;
      int hwidth = width;
      
      int tileWidth;
      int tiles;
      
      // Frame 2 is the header's end piece. It is drawn at the left edge, then mirrored at the
      // right edge, placed at x + width - 1.
      Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
      Resources.sprites[anchor].frame = 2;
      Resources.sprites[anchor].x = hx;
      Resources.sprites[anchor].y = hy;
      Resources.sprites[anchor].paint(g);
      Resources.sprites[anchor].mode = Sprite.TRANS_MIRROR;
      Resources.sprites[anchor].x = hx + hwidth - 1;
      Resources.sprites[anchor].paint(g);
      
      int nw = Resources.sprites[anchor].frameWidth(2);
      int cw = hwidth - (nw << 1);

      tileWidth = Resources.sprites[anchor].frameWidth(3);
      // The number of middle tiles is rounded up, and the last one is placed flush against the
      // right end piece, so it may overlap the tile before it. For example, cw 100 and tileWidth
      // 30 give 4 tiles at offsets 0, 30, 60 and then 70.
      tiles = cw / tileWidth;
      if (cw % tileWidth != 0) {
          tiles++;
      }

      Resources.sprites[anchor].frame = 3;
      Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
      Resources.sprites[anchor].x = hx + nw;
      for(int i = 0; i < tiles - 1; i++) {
          Resources.sprites[anchor].paint(g);
          Resources.sprites[anchor].x += tileWidth;
      }
      Resources.sprites[anchor].x = hx + hwidth - tileWidth - nw;
      Resources.sprites[anchor].paint(g);
      
      title.layout(hwidth - (nw << 1));
      // The title is placed so its wrapped lines end titleInset above the bottom of the header.
      title.paintLines(g, hx + nw, hy + headerHeight - title.measureLines(0, 0) - Tables.titleInset[anchor], 0, 0, 0);

      //Content paint method:

      paintContents(g);
  }
  
  final void paintContents(Graphics g) {
      // The softkey bar is painted before the clip is narrowed to the strip's bounds. The caller's
      // clip is saved here and restored after the items are drawn.
      softkeyBar.paint(g, 0);
      
      int rx = g.getClipX();
      int ry = g.getClipY();
      int rw = g.getClipWidth();
      int rh = g.getClipHeight();
      g.setClip(x, y, width, height);
      
      int frameHeight = Resources.sprites[anchor].frameHeight(3);
      // Border pieces come from the owner's anchor sprite, and a border width of 0 skips the whole
      // outline.
      int borderWidth = Resources.sprites[owner.getAnchor()].frameWidth(6);
      
      Resources.sprites[anchor].frame = 8;
      Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
      Resources.sprites[anchor].y = y + frameHeight;
      
      int tileWidth, tiles, tileHeight;
      
      // Frame 8 is tiled under the header between the side borders, with the last tile flush at
      // the right border. The area below it is then filled with the highlight colour.
      tileWidth = Resources.sprites[anchor].frameWidth(8);
      tiles = (width - (borderWidth) - (borderWidth)) / tileWidth + 1;
      for (int i = 0; i < tiles - 1; i++) {
        Resources.sprites[anchor].x = x + borderWidth + (tileWidth * i);
        Resources.sprites[anchor].paint(g);
      }
      Resources.sprites[anchor].x = x + width - borderWidth - tileWidth;
      Resources.sprites[anchor].paint(g);
      g.setColor(GameResources.highlightColors[anchor]);

      tileHeight = Resources.sprites[anchor].frameHeight(8);
      g.fillRect(x + borderWidth, y + frameHeight + tileHeight, width - (borderWidth << 1), height - frameHeight - tileHeight - borderWidth);
      
      // Draw outline
      if (borderWidth != 0) {
        Resources.sprites[owner.getAnchor()].frame = 4;
        Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[owner.getAnchor()].x = x;
        Resources.sprites[owner.getAnchor()].y = y + frameHeight;
        Resources.sprites[owner.getAnchor()].paint(g);
        Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[owner.getAnchor()].x = x + width - 1;
        Resources.sprites[owner.getAnchor()].paint(g);
        Resources.sprites[owner.getAnchor()].frame = 6;
        Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[owner.getAnchor()].x = x;
        Resources.sprites[owner.getAnchor()].y = y + height - borderWidth;
        Resources.sprites[owner.getAnchor()].paint(g);
        Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[owner.getAnchor()].x = x + width - 1;
        Resources.sprites[owner.getAnchor()].paint(g);
        // The bottom edge tiles frame 7 between the corners. The division count gives the tiles
        // drawn from the left, then one more tile ends flush at the right corner.
        int frames = (width - (borderWidth << 1)) / borderWidth + 1;
        Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[owner.getAnchor()].x = x + borderWidth;
        for (int i = 0; i < frames - 1; i++) {
          Resources.sprites[owner.getAnchor()].frame = 7;
          Resources.sprites[owner.getAnchor()].paint(g);
          Resources.sprites[owner.getAnchor()].x += borderWidth;
        }
        Resources.sprites[owner.getAnchor()].x = x + width - (borderWidth << 1);
        Resources.sprites[owner.getAnchor()].paint(g);
        // The sides repeat frame 5 downward from below the top corners, drawn plain on the left
        // and mirrored on the right. The corners are drawn again just above the bottom row.
        int rows = (height - frameHeight - (borderWidth << 1)) / borderWidth + 1;
        Resources.sprites[owner.getAnchor()].frame = 5;
        Resources.sprites[owner.getAnchor()].y = y + frameHeight + borderWidth;
        for (int i = 0; i < rows - 1; i++) {
          Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_NONE;
          Resources.sprites[owner.getAnchor()].x = x;
          Resources.sprites[owner.getAnchor()].paint(g);
          Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_MIRROR;
          Resources.sprites[owner.getAnchor()].x = x + width - 1;
          Resources.sprites[owner.getAnchor()].paint(g);
          Resources.sprites[owner.getAnchor()].y += borderWidth;
        }
        Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[owner.getAnchor()].x = x;
        Resources.sprites[owner.getAnchor()].y = y + height - (borderWidth << 1);
        Resources.sprites[owner.getAnchor()].paint(g);
        Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[owner.getAnchor()].x = x + width - 1;
        Resources.sprites[owner.getAnchor()].paint(g);
      }
      
      // Frame 9 of the strip's own sprite is drawn at the bottom-right corner when that frame has
      // a width.
      int scrollbarWidth = Resources.sprites[getAnchor()].frameWidth(9);
      if (scrollbarWidth != 0) {
        Resources.sprites[getAnchor()].frame = 9;
        Resources.sprites[getAnchor()].x = x + width - 1;
        Resources.sprites[getAnchor()].y = y + height;
        Resources.sprites[getAnchor()].paint(g);
      }
      
      // Items draw clipped to the view area, with the origin shifted up by scrollOffset. Painting
      // an item clears its dirty flag, and the selected selectable item gets a highlight on top.
      g.setClip(x, top, width, viewHeight);
      for (int i = 0; i < itemCount; i++) {
        if (items[i].inView) {
          items[i].paint(g, x, top - scrollOffset);
          items[i].dirty = false;
          if (selected == i && items[i].isSelectable()) {
              items[i].paintHighlight(g, x, top - scrollOffset);
          }
        }
      }
      
      // The scrollbar appears only when content overflows, so the divisor is positive. For
      // example, offset 50, contentHeight 300 and viewHeight 100 give a position of 25 percent.
      if (viewHeight < contentHeight) {
          ContactIndex.drawScrollbar(g, 
              x + width - Tables.scrollbarGap[anchor] - ContactIndex.getScrollbarWidth(anchor), top, 
              contentHeight, viewHeight, 
              scrollOffset * 100 / (contentHeight - viewHeight), anchor);
      }

      g.setClip(rx, ry, rw, rh);

      // The popup and its background are drawn last, over everything, after the caller's clip is
      // restored.
      if (popup != null) {
          Resources.drawPopupBackground(g, anchor);
          popup.render(g);
      }
  }
  
  /**
   * Draws the same tiled header and title as paintContent, then frame 36 twice, centred
   * vertically: once at two end-piece widths in from the left, and once mirrored at the same
   * distance from the right.
   */
  final void paintHeader(Graphics g) {
      int headerHeight = Resources.sprites[anchor].frameHeight(3);
      int hx = x;
      int hy = y;
      int width = this.width;
      int hw = this.width;
      
      int tileWidth;
      int tiles;
      
      Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
      Resources.sprites[anchor].frame = 2;
      Resources.sprites[anchor].x = hx;
      Resources.sprites[anchor].y = hy;
      Resources.sprites[anchor].paint(g);
      Resources.sprites[anchor].mode = Sprite.TRANS_MIRROR;
      Resources.sprites[anchor].x = hx + hw - 1;
      Resources.sprites[anchor].paint(g);
      
      int nw = Resources.sprites[anchor].frameWidth(2);
      int cw = hw - (nw << 1);

      tileWidth = Resources.sprites[anchor].frameWidth(3);
      tiles = cw / tileWidth;
      if (cw % tileWidth != 0) {
          tiles++;
      }

      Resources.sprites[anchor].frame = 3;
      Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
      Resources.sprites[anchor].x = hx + nw;
      for(int i = 0; i < tiles - 1; i++) {
          Resources.sprites[anchor].paint(g);
          Resources.sprites[anchor].x += tileWidth;
      }
      Resources.sprites[anchor].x = hx + hw - tileWidth - nw;
      Resources.sprites[anchor].paint(g);
      
      title.layout(width - (nw << 1));
      title.paintLines(g, hx + nw, hy + headerHeight - title.measureLines(0, 0) - Tables.titleInset[anchor], 0, 0, 0);
      
      Resources.sprites[anchor].frame = 36;
      Resources.sprites[anchor].x = hx + (nw << 1);
      Resources.sprites[anchor].y = hy + ((headerHeight - Resources.sprites[anchor].frameHeight(36)) >> 1);
      Resources.sprites[anchor].paint(g);
      Resources.sprites[anchor].mode = Sprite.TRANS_MIRROR;
      Resources.sprites[anchor].x = hx + width - (nw << 1);
      Resources.sprites[anchor].paint(g);
  }
}
