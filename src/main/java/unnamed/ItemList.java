/*
 * A carousel widget that shows one image at a time out of a growing list of AnimatedSprites, with
 * arrow sprites at both ends and overlays for disabled and marked entries. addItem appends
 * entries, growing four parallel arrays together in steps of 10 and tracking the tallest entry as
 * the widget's height. Left/right keys or a pointer release on either half move the selection with
 * wrap-around and report changeEvent to the strip, while fire or the left soft key report
 * pressEvent. As in ChoiceItem, a gap of more than 250 ms from lastChange throttles steps and
 * decides when an arrow stops being lit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ItemList extends Widget {
	private int changeEvent;
	private int pressEvent;
	private AnimatedSprite[] items;
	private int[] itemFrames;
	private boolean[] itemEnabled;
	/**
	 * Public so callers can mark entries by index; a marked selected entry gets an extra overlay
	 * frame.
	 */
	public boolean[] itemMarks;
	/**
	 * Stays within 0 to count - 1 through the wrap-around; getSelected reports -1 while the list
	 * is empty.
	 */
	private int selected;
	private int count;
	/**
	 * Tallest entry frame height plus 4 seen so far; it never shrinks and is the widget's height.
	 */
	private int maxItemHeight;
	private long lastChange;
	private boolean scrolledUp;
	private boolean scrolledDown;
	
	/**
	 * errorTextId is ignored and the change event is always 2.
	 */
	public static ItemList create( ItemStrip screen, int errorTextId, int pressEvent ) {
		ItemList list = new ItemList( screen, 2, pressEvent );
		screen.addItem( list );
		return list;
	}
	
	private ItemList( ItemStrip screen, int changeEvent, int pressEvent ) {
		super( screen, new WrappedText( screen.screen, -1 ) );
		this.changeEvent = 0;
		this.pressEvent = 0;
		this.selected = 0;
		this.count = 0;
		this.maxItemHeight = 0;
		this.lastChange = 0L;
		this.scrolledUp = false;
		this.scrolledDown = false;
		// A non-negative press event replaces the placeholder content with the default text.
		if( pressEvent >= 0 )
			content = new WrappedText( Resources.font, GameResources.defaultText );
		this.changeEvent = changeEvent;
		this.pressEvent = pressEvent;
		items = new AnimatedSprite[10];
		itemFrames = new int[10];
		itemEnabled = new boolean[10];
		itemMarks = new boolean[10];
	}
	
	public final void addItem( String imageName, int entryFrame, boolean enabled ) {
		// The arrays grow from 10 to 20 to 30 as the 11th and 21st entries arrive; all four are
		// replaced together so one index still means the same entry in each.
		if( count == items.length ) {
			int newLength = items.length + 10;
			AnimatedSprite[] newItems = new AnimatedSprite[newLength];
			int[] newItemFrames = new int[newLength];
			boolean[] newItemEnabled = new boolean[newLength];
			boolean[] newItemMarks = new boolean[newLength];
			if( newItems.length > items.length ) {
				System.arraycopy( items, 0, newItems, 0, items.length );
				System.arraycopy( itemFrames, 0, newItemFrames, 0, itemFrames.length );
				System.arraycopy( itemEnabled, 0, newItemEnabled, 0, itemEnabled.length );
				System.arraycopy( itemMarks, 0, newItemMarks, 0, itemMarks.length );
			} else {
				System.arraycopy( items, 0, newItems, 0, newItems.length );
				System.arraycopy( itemFrames, 0, newItemFrames, 0, newItemFrames.length );
				System.arraycopy( itemEnabled, 0, newItemEnabled, 0, newItemEnabled.length );
				System.arraycopy( itemMarks, 0, newItemMarks, 0, newItemMarks.length );
			}
			items = newItems;
			itemFrames = newItemFrames;
			itemEnabled = newItemEnabled;
			itemMarks = newItemMarks;
		}
		items[count] = new AnimatedSprite( imageName );
		items[count].frame = entryFrame;
		// The measured height is the entry frame's height plus 4.
		itemFrames[count] = entryFrame;
		itemEnabled[count] = enabled;		
		int itemHeight;
		if( ( itemHeight = items[count].frameHeight( itemFrames[count] ) + 4 ) > maxItemHeight )
			maxItemHeight = itemHeight;
		count++;
		// The height may have grown, so the strip lays out again.
		screen.refreshLayout();
	}
	
	public final void setSelected( int index ) {
		// Stored unchecked, while paint and checkResult index the arrays with it, so it must be
		// below count.
		selected = index;
		dirty = true;
	}
	
	public final int getSelected() {
		if( count > 0 )
			return selected;
		return -1;
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return maxItemHeight;
	}

	/**
	 * Nothing to lay out; the height is kept up to date by addItem.
	 */
	protected final void layout() {}

	final boolean isSelectable() {
		return true;
	}

	final void onTick() {
		if( Resources.currentTime - lastChange > 250L ) {
			// Right is checked first, and KeyState is cleared before the step; with four entries,
			// right from 3 wraps to 0.
			if( KeyState.rightPressed ) {
				KeyState.clearAll();
				selected++;
				if( selected >= count )
					selected = 0;
				screen.update( this, changeEvent );
				lastChange = Resources.currentTime;
				scrolledDown = true;
				dirty = true;
			} else if( KeyState.leftPressed ) {
				KeyState.clearAll();
				selected--;
				if( selected < 0 )
					selected = count - 1;
				screen.update( this, changeEvent );
				lastChange = Resources.currentTime;
				scrolledUp = true;
				dirty = true;
			}
		}
		// Fire or the soft key reports the press event to the screen unless it is -1.
		if( ( KeyState.softLeftPressed || KeyState.firePressed ) && pressEvent != -1 ) {
			KeyState.clearAll();
			screen.update( this, pressEvent );
		}
	}

	final boolean contains( int x, int y ) {
		// Bounds are strict, so a point on the very edge counts as outside.
		if( x > posX && x < posX + width && y > posY && y < posY + maxItemHeight ) return true;
		return false;
	}

	final void onPress( int pointerX, int pointerY ) {
		if( KeyState.pointerState == 2 )
			KeyState.pointerState = 0;
	}

	final void onRelease( int pointerX, int pointerY ) {
		if( KeyState.pointerState == 2 ) {
			KeyState.pointerState = 0;
			if( Resources.currentTime - lastChange > 250L ) {
				// A release right of the centre steps forward, at or left of it steps back: width
				// 100 at posX 0 sends x 51 forward and x 50 back.
				if( pointerX > posX + ( width >> 1 ) ) {
					selected++;
					scrolledDown = true;
				}
				else {
					selected--;
					scrolledUp = true;
				}
				// Both bounds are checked because the step can go either way; with four entries,
				// back from 0 gives 3.
				if( selected < 0 )
					selected = count - 1;
				if( selected >= count )
					selected = 0;
				screen.update( this, changeEvent );
				lastChange = Resources.currentTime;
				dirty = true;
			}
		}
	}

	final void checkResult() {
		if( ( scrolledUp || scrolledDown ) && Resources.currentTime - lastChange > 250L ) {
			scrolledUp = false;
			scrolledDown = false;
			dirty = true;
		}
		if( count > 0 ) {
			// A selected entry whose sprite has an action running stays dirty until the sprite
			// reports ready, so it is repainted every frame.
			if( items[selected].action != -1 && !items[selected].isReady() )
				dirty = true;
		}
	}

	final void paint( Graphics g, int x, int y ) {
		x += posX;
		y += posY;
		// The arrow height also serves as the horizontal inset of both arrows from the widget's
		// edges.
		int spriteHeight = Resources.sprites[screen.getAnchor()].frameHeight( 36 );	
		if( count > 0 ) {
			if( scrolledUp ) Resources.sprites[screen.getAnchor()].frame = 37;
			else Resources.sprites[screen.getAnchor()].frame = 36;
			Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;
			Resources.sprites[screen.getAnchor()].y = y + ( maxItemHeight - spriteHeight >> 1 );
			Resources.sprites[screen.getAnchor()].x = x + spriteHeight;
			Resources.sprites[screen.getAnchor()].paint( g );
			if( scrolledDown ) Resources.sprites[screen.getAnchor()].frame = 37;
			else Resources.sprites[screen.getAnchor()].frame = 36;
			Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_MIRROR;
			Resources.sprites[screen.getAnchor()].x = x + width - spriteHeight;
			Resources.sprites[screen.getAnchor()].paint( g );
			// The entry is drawn at the widget's centre, and the disabled and marked overlays are
			// drawn at the same point on top of it.
			items[selected].x = x + ( width >> 1 );
			items[selected].y = y + ( maxItemHeight >> 1 );
			items[selected].paint( g );
			if( !itemEnabled[selected] ) {
				Resources.sprites[screen.getAnchor()].frame = 68;
				Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;
				Resources.sprites[screen.getAnchor()].x = x + ( width >> 1 );
				Resources.sprites[screen.getAnchor()].y = y + ( maxItemHeight >> 1 );
				Resources.sprites[screen.getAnchor()].paint( g );
			}
			if( itemMarks[selected] ) {
				Resources.sprites[screen.getAnchor()].frame = 67;
				Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;
				Resources.sprites[screen.getAnchor()].x = x + ( width >> 1 );
				Resources.sprites[screen.getAnchor()].y = y + ( maxItemHeight >> 1 );
				Resources.sprites[screen.getAnchor()].paint( g );
			}
		}
	}

	final void paintHighlight( Graphics g, int x, int y ) {
		x += posX;
		y += posY;
		// The highlight is a frame one pixel outside the whole widget.
		ListCell.drawFrame( g, x - 1, y - 1, width + 2, maxItemHeight + 2, screen.getAnchor() );
	}
}
