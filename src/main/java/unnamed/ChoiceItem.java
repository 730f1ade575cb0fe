/*
 * A menu widget that cycles through a fixed set of option texts with left and right input, drawn
 * between two arrow sprites, with an optional label filling the left half. The create factories
 * build the texts from resource ids or strings and add the item to its ItemStrip. onTick moves the
 * selection, reports actionId through screen.update and lights an arrow, and checkResult unlights
 * it once more than 250 ms have passed. Layout, hit testing and painting all place the option
 * column from the widest option's first line plus two arrow widths and two space widths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ChoiceItem extends Widget {
	private WrappedText label;
	private WrappedText[] options;
	/**
	 * Index into options; the wrap-around in onTick keeps it in range, but setSelected and create
	 * store it unchecked, and getHeight and paint index options with it.
	 */
	public int selected;
	private int actionId;
	/**
	 * Stamp of the last step from Resources.currentTime; a new step and the unlighting of an arrow
	 * both wait until more than 250 ms have passed since it.
	 */
	private long lastChange;
	private boolean leftArrowLit;
	private boolean rightArrowLit;
	
	/**
	 * A labelId of -1 means no label; each option id becomes its own WrappedText.
	 */
	public static ChoiceItem create( ItemStrip screen, int labelId, int[] optionIds, int selected, int actionId ) {
		WrappedText label = null;
		if( labelId != -1 ) label = new WrappedText( screen.screen, labelId );
		WrappedText[] options = new WrappedText[optionIds.length];
		for( int i = 0; i < optionIds.length; i++ )
			options[i] = new WrappedText( screen.screen, optionIds[i] );
		ChoiceItem c = new ChoiceItem( screen, label, options, selected, actionId );
		screen.addItem( c );
		return c;
	}
	
	public static ChoiceItem create( ItemStrip screen, String labelStr, String[] optionStrs, int selected, int actionId ) {
		WrappedText label = null;
		if( labelStr != null ) label = new WrappedText( screen.screen, labelStr );
		WrappedText[] options = new WrappedText[optionStrs.length];
		for( int i = 0; i < optionStrs.length; i++ )
			options[i] = new WrappedText( screen.screen, optionStrs[i] );
		ChoiceItem c = new ChoiceItem( screen, label, options, selected, actionId );
		screen.addItem( c );
		return c;
	}
		
	private ChoiceItem( ItemStrip screen, WrappedText label, WrappedText[] options, int selected, int actionId ) {
		// The base widget gets a placeholder text from id -1; this item paints its own label and
		// options.
		super( screen, new WrappedText( screen.screen, -1 ) );
		this.selected = 0;
		this.lastChange = 0L;
		this.leftArrowLit = false;
		this.rightArrowLit = false;
		this.label = label;
		this.options = options;
		this.selected = selected;
		this.actionId = actionId;
	}
	
	public final void setSelected( int index ) {
		selected = index;
		// The height follows the selected option, so the strip lays out again.
		screen.refreshLayout();
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		return options[selected].measureLines( 0, 0 );
	}

	final void layout() {
		// Arrow width is taken from the strip's anchor sprite set.
		int spriteWidth = Resources.sprites[screen.getAnchor()].frameWidth( 36 );
		if( label == null ) {
			// Without a label the options may use the whole width minus two arrows and two spaces;
			// for example width 200, arrow 10 and space 4 give 172.
			for( int i = 0; i < options.length; i++ )
				options[i].layout( width - ( spriteWidth << 1 ) - ( screen.screen.spaceWidth << 1 ) );
		} else {
			// With a label the label wraps to half the width minus a space, and the options to
			// half minus two arrows and two spaces.
			int labelWidth = ( width >> 1 ) - screen.screen.spaceWidth;
			label.layout( labelWidth );
			for( int i = 0; i < options.length; i++ )
				options[i].layout( ( width >> 1 ) - ( spriteWidth << 1 ) - ( screen.screen.spaceWidth << 1 ) );
			// The options are laid out once more at the widest first line so they all share one
			// column and the arrows do not move while cycling.
			int optionWidth = maxOptionWidth();
			for( int i = 0; i < options.length; i++ )
				options[i].layout( optionWidth );
		}
	}

	final boolean isSelectable() {
		return true;
	}

	final boolean contains( int x, int y ) {
		int spriteWidth = Resources.sprites[screen.getAnchor()].frameWidth( 36 );
		int optionWidth = maxOptionWidth() + ( spriteWidth << 1 ) + ( screen.screen.spaceWidth << 1 );
		int optionX;
		// Without a label the option column is centred: width 200 and an option width of 100 give
		// posX + 50; with a label it starts at the midpoint.
		if( label == null )
			optionX = posX + ( ( width - optionWidth ) >> 1 );
		else optionX = posX + ( width >> 1 );
		if( x >= optionX && x <= optionX + optionWidth && y >= posY && y <= posY + getHeight() )
			return true;
		return false;
	}
	
	private int maxOptionWidth() {
		// Only each option's first line is counted.
		int maxWidth = 0;
		for( int i = 0; i < options.length; i++ )
			 if( options[i].getLineWidth( 0 ) > maxWidth )
				 maxWidth  = options[i].getLineWidth( 0 );
		return maxWidth;
	}

	final void onPress( int pointerX, int pointerY ) {
		// A press in pointer state 2 is consumed without acting; a release in that state is turned
		// into a right press, so onTick steps forward.
		if( KeyState.pointerState == 2 )
			KeyState.pointerState = 0;
	}

	final void onRelease( int pointerX, int pointerY ) {
		if( KeyState.pointerState == 2 ) {
			KeyState.rightPressed = true;
			KeyState.pointerState = 0;
		}
	}

	final void onTick() {
		if( Resources.currentTime - lastChange > 250L ) {
			// Right is checked first, so it wins when both keys are held; KeyState is cleared
			// before the step.
			if( KeyState.rightPressed ) {
				KeyState.clearAll();
				selected++;
				// With three options, stepping right from 2 wraps to 0, and stepping left from 0
				// wraps to 2.
				if( selected >= options.length )
					selected = 0;
				screen.update( this, actionId );
				lastChange = Resources.currentTime;
				rightArrowLit = true;
				dirty = true;
			} else if( KeyState.leftPressed ) {
				KeyState.clearAll();
				selected--;
				if( selected < 0 )
					selected = options.length - 1;
				screen.update( this, actionId );
				lastChange = Resources.currentTime;
				leftArrowLit = true;
				dirty = true;
			}
		}
	}

	final void checkResult() {
		// Marks the item dirty once more so the arrow is repainted unlit.
		if( ( leftArrowLit || rightArrowLit ) && Resources.currentTime - lastChange > 250L ) {
			leftArrowLit = false;
			rightArrowLit = false;
			dirty = true;
		}
	}

	final void paint( Graphics g, int x, int y ) {
		x += posX;
		y += posY;
		int spriteWidth = Resources.sprites[screen.getAnchor()].frameWidth( 36 );
		int spriteHeight = Resources.sprites[screen.getAnchor()].frameHeight( 36 );
		int optionsOffset = 0;
		int optionMaxWidth = maxOptionWidth();
		if( label != null ) {
			label.paintLines( g, x, y, 0, 0, 2 );
			optionsOffset = width >> 1;
		}
		if( leftArrowLit ) Resources.sprites[screen.getAnchor()].frame = 37;
		else Resources.sprites[screen.getAnchor()].frame = 36;
		Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;
		// Arrows are centred on the selected option's height: an option 20 high with an arrow 10
		// high puts them 5 below y.
		Resources.sprites[screen.getAnchor()].y = y + ( options[selected].measureLines( 0, 0 ) - spriteHeight >> 1 );
		if( label == null )
			Resources.sprites[screen.getAnchor()].x = x + ( ( width - optionMaxWidth ) >> 1 ) - spriteWidth - screen.screen.spaceWidth;
		else
			Resources.sprites[screen.getAnchor()].x = x + optionsOffset;
		Resources.sprites[screen.getAnchor()].paint( g );
		if( rightArrowLit ) Resources.sprites[screen.getAnchor()].frame = 37;
		else Resources.sprites[screen.getAnchor()].frame = 36;
		Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_MIRROR;
		// The mirrored right arrow moves across the option column plus both arrows and spaces,
		// less one pixel.
		Resources.sprites[screen.getAnchor()].x += optionMaxWidth + ( spriteWidth << 1 ) + ( screen.screen.spaceWidth << 1 ) - 1;
		Resources.sprites[screen.getAnchor()].paint( g );
		// The option text starts one arrow width and one space right of the column start.
		options[selected].paintLines( g, x + optionsOffset + spriteWidth + screen.screen.spaceWidth, y, 0, 0, 0 );
	}

	final void paintHighlight( Graphics g, int x, int y ) {
		x += posX;
		y += posY;
		int spriteWidth = Resources.sprites[screen.getAnchor()].frameWidth( 36 );
		int totalWidth = maxOptionWidth() + ( spriteWidth << 2 );
		int frameWidth = ListCell.getFrameWidth( screen.getAnchor() );
		// The frame spans the widest option plus four arrow widths, padded by the border on both
		// sides and a pixel; with a label it reaches left from the midpoint by a space and the
		// label's first-line width to take in the label.
		if( label == null )
			ListCell.drawFrame( g, x + ( ( width - totalWidth ) >> 1 ) - frameWidth - 1, y - 1, totalWidth + ( frameWidth << 1 ) + 2, getHeight() + 2, screen.getAnchor() );
		else
			ListCell.drawFrame( g, x + ( width >> 1 ) - screen.screen.spaceWidth - label.getLineWidth( 0 ) - frameWidth - 1, y - 1, label.getLineWidth( 0 ) + screen.screen.spaceWidth + ( frameWidth << 1 ) + totalWidth + 1, getHeight() + 2, screen.getAnchor() );
	}
}
