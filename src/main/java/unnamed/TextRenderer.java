/*
 * Renders text from bitmap fonts: each loadFont call adds a page made of a character string, a
 * table of glyph x offsets and widths, and an image strip, with room for three pages. Strings
 * become arrays of glyph codes whose high byte is the page and low byte the index in that page's
 * string, while -1, -2 and -3 stand for space, line break and icon marker. measureRange, measure
 * and drawText read the same table, and the first page loaded fixes lineHeight and spaceWidth. The
 * first instance created is kept as the shared one.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class TextRenderer extends TextRenderer2 {
	private static TextRenderer instance = null;
	
	private byte pageCount;
	private Image[] images;
	private String[] texts;
	private short[][] glyphs;
	
	public TextRenderer( byte startIndex ) {
		pageCount = 0;
		images = new Image[3];
		texts = new String[3];
		glyphs = new short[3][];
		if( instance == null )
			instance = this;
	}
	
	static TextRenderer getInstance() {
		return instance;
	}
	
	public final void loadFont( String path ) {
		try {
			DataInputStream d = new DataInputStream( Midlet.openResource( path ) );
			StringBuffer b = new StringBuffer();
			// The stream holds a glyph count byte, that many chars, two shorts per glyph (x
			// offset, then width), then a short image length and the image bytes.
			byte glyphCount = d.readByte();
			for( int i = 0; i < glyphCount; i++ )
				b.append( d.readChar() );
			texts[pageCount] = b.toString();
			System.gc();
			
			glyphs[pageCount] = new short[glyphCount << 1];
			for( int i = 0; i < glyphCount; i++ ) {
				glyphs[pageCount][i << 1] = d.readShort();
				glyphs[pageCount][( i << 1 ) + 1] = d.readShort();
			}
			
			short imageSize = d.readShort();
			byte[] imageData = new byte[imageSize];
			d.readFully( imageData );
			images[pageCount] = Resources.loadImage( imageData );
			
			if( pageCount == 0 ) {
				// A strip 16 pixels high gives lineHeight 16 and spaceWidth 8.
				lineHeight = ( ( short )images[0].getHeight() );
				spaceWidth = ( ( short )( lineHeight >> 1 ) );
			}
			
			d.close();
			System.gc();
			
			pageCount++;
		} catch( Throwable e ) {
			throw sneakyThrow( e );
		}
	}
	
	public final short[] recode( short[] source ) {
		// Style 0 keeps the codes; any other style goes through FontRenderer's text form and is
		// mapped onto this renderer's pages.
		if( style == 0 ) return source;
		return toGlyphs( FontRenderer.getInstance().toText( source ) );
	}
	
	public final boolean isIconMarker( short glyph ) {
		if( glyph == -3 ) return true;
		return false;
	}
	
	public final boolean isLineBreak( short glyph ) {
		if( glyph == -2 ) return true;
		return false;
	}
	
	public final boolean isSpace( short glyph ) {
		if( glyph == -1 ) return true;
		return false;
	}
	
	public final short measureRange( short[] glyphs, int startIndex, int endIndex ) {
		short result = 0;
		short glyph;
		// Every non-glyph code, breaks and icon markers included, counts here as one space width,
		// while measure gives a break 0.
		for( int i = startIndex; i <= endIndex; i++ )
			if( ( glyph = glyphs[i] ) != -1 && glyph != -2 && glyph != -3 ) {
				// For example code 0x0105 reads page 1, index 5, whose width sits at table entry
				// 11.
				byte page = ( byte )( glyph >> 8 );
				short index = ( short )( glyph & 0xFF );
				result += this.glyphs[page][( index << 1 ) + 1];
			} else result += spaceWidth;
		return result;
	}
	
	public final int measure( short glyph ) {
		if( glyph == -1 ) return spaceWidth;
		if( glyph == -2 ) return 0;
		byte page = ( byte )( glyph >> 8 );
		short index = ( short )( glyph & 0xFF );
		return glyphs[page][( index << 1 ) + 1];
	}
	
	public final short[] toGlyphs( String source ) {
		source = toLowerCyrillic( source );
		short[] result = new short[source.length()];
		for( int i = 0; i < result.length; i++ ) {
			char c;
			// '^' becomes a line break and '&' an icon marker; a character found in no page falls
			// back to a space.
			if( ( c = source.charAt( i ) ) == '^' ) {
				result[i] =( short )-2;
				continue;
			}
			if( c == '&' ) {
				result[i] =( short )-3;
				continue;
			}
			result[i] = ( short )-1;
			// Pages are searched from the last loaded down, so a later page wins when two pages
			// hold the same character.
			for( int j = pageCount - 1; j >= 0; j-- ) {
				int k;
				if( ( k = texts[j].indexOf( c ) ) != -1 ) {
					result[i] = ( short )( k + ( j << 8 ) );
					break;
				}
			}
		}
		return result;
	}
	
	public final String toText( short[] glyphs ) {
		// Reverses toGlyphs, with spaces back as ' ' and breaks as newlines; characters that had
		// no glyph return as spaces.
		StringBuffer b = new StringBuffer( glyphs.length );
		for( int i = 0; i < glyphs.length; i++ ) {
			short glyph;
			if( ( glyph = glyphs[i] ) == -3 ) {
				b.append( '&' );
				continue;
			}
			if( glyph == -1 )
				b.append( ' ' );
			else if( glyph == -2 )
				b.append( '\n' );
			else {
				byte page = ( byte )( glyph >> 8 );
				short index = ( short )( glyph & 0xFF );
				b.append( texts[page].charAt( index ) );
			}
		}
		return b.toString();
	}
		
	public final void drawText( Graphics g, int x, int y, short[] glyphs, AnimatedSprite icons, int startIndex, int endIndex ) {
		short letter;
		byte page;
		short index;
		int width;
		int posX = x;
		for( int i = startIndex; i <= endIndex; i++ ) {
			if( ( letter = glyphs[i] ) == -1 ) {
				width = spaceWidth;
				posX += width;
				continue;
			}
			if( letter == -2 ) {
				width = 0;
				posX += width;
				continue;
			}
			if( letter == -3 ) {
				width = 0;
				// An icon marker takes the next code too: that code minus 271 is the icon frame.
				i++;
				if( icons != null ) {
					icons.frame = glyphs[i] - 271;
					icons.x = posX;
					int height;
					// Tall icons are bottom-aligned to the line and shorter ones centred:
					// lineHeight 16 and an icon 10 high give y + 3.
					if( ( height = icons.frameHeight( icons.frame ) ) > lineHeight )
						icons.y = ( y + lineHeight - height );
					else icons.y = ( y + ( lineHeight - height >> 1 ) );
					icons.paint( g );
					width = icons.frameWidth( icons.frame );
				}
				// Without an icon sprite the marker and its code take no width.
				posX += width;
				continue;
			}
			index = ( short )( letter & 0xFF );
			page = ( byte )( letter >> 8 );
			letter = this.glyphs[page][index << 1];
			width = this.glyphs[page][( index << 1 ) + 1];
			// Copies the glyph's column from the page image, starting at its x offset, one line
			// high.
			GameCanvas.drawImageRegion( g, images[page], letter, 0, width, lineHeight, 0, posX, y, 0 );
			posX += width;
		}
	}
	
	public final void reset() {}
	
	// Rethrows any throwable unchecked, so loadFont needs no throws clause
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw ( T )thrown;
	}
}
