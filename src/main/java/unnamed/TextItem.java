/*
 * Shows a block of wrapped text, built from a resource index or a string with optional icons, and
 * hands its size, layout and painting to its WrappedText. Each factory adds the item to the strip,
 * and a text change through setText or setIndex makes the strip lay out again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget {
	private WrappedText text;
	private int align;
	
	public static TextItem create( ItemStrip screen, int resIndex, int align ) {
		TextItem t = new TextItem( screen, new WrappedText( screen.screen, resIndex ), align );
		screen.addItem( t );
		return t;
	}
	
	/**
	 * The posMark argument is accepted but not used, and the alignment is always 0.
	 */
	public static TextItem create( ItemStrip screen, int resIndex, String icons, int posMark ) {
		TextItem t = new TextItem( screen, new WrappedText( screen.screen, resIndex, icons ), 0 );
		screen.addItem( t );
		return t;
	}
	
	public static TextItem create( ItemStrip screen, String text, int align ) {
		TextItem t = new TextItem( screen, new WrappedText( screen.screen, text ), align );
		screen.addItem( t );
		return t;
	}
	
	public static TextItem create( ItemStrip screen, String text, String icons, int posMark ) {
		TextItem t = new TextItem( screen, new WrappedText( screen.screen, text, icons ), 0 );
		screen.addItem( t );
		return t;
	}
	
	/**
	 * The third argument is the alignment passed to paint.
	 */
	private TextItem( ItemStrip screen, WrappedText text, int align ) {
		// The base widget gets a placeholder from id -1; the real text is kept in this.text.
		super( screen, new WrappedText( screen.screen, -1 ) );
		this.text = text;
		this.align = align;
	}
	
	public final void setText( String str ) {
		text.setText( str );
		screen.refreshLayout();
	}
	
	public final void setIndex( int resIndex ) {
		AnimatedSprite icon = text.getIcon();
		// A new WrappedText replaces the old one, so the old icon set is carried over by its image
		// name.
		text = new WrappedText( screen.screen, resIndex );
		if( icon != null ) text.setIcon( icon.imageName );
		screen.refreshLayout();
	}
	
	public final int getWidth() {
		return text.getWidth();
	}

	public final int getHeight() {
		return text.getHeight();
	}

	protected final void layout() {
		// Wraps to the width the strip has assigned to this widget.
		text.layout( width );
	}
	
	public final void paint( Graphics g, int x, int y ) {
		// posX and posY are relative to the origin passed in x and y.
		text.paint( g, posX + x, posY + y, align );
	}
}
