/*
 * An abstract text renderer for glyph-coded text. Subclasses convert strings to glyph arrays and
 * back, measure glyphs and ranges, classify line breaks, spaces and icon markers, and draw text
 * with inline icons. The static style and the Cyrillic lowercasing helper are shared by all
 * renderers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TextRenderer2
{
	// Private static fields.

	private static char[][] caseTable = {{'Й', 'й'}, {'Ц', 'ц'}, {'У', 'у'}, {'К', 'к'},
		{'Е', 'е'}, {'Н', 'н'}, {'Г', 'г'}, {'Ш', 'ш'}, {'Щ', 'щ'}, {'З', 'з'}, {'Х', 'х'},
		{'Ъ', 'ъ'}, {'Ф','ф'}, {'Ы', 'ы'}, {'В','в'}, {'А', 'а'}, {'П', 'п'}, {'Р', 'р'},
		{'О', 'о'}, {'Л', 'л'}, {'Д','д'}, {'Ж', 'ж'}, {'Э', 'э'}, {'Я', 'я'}, {'Ч', 'ч'},
		{'С', 'с'}, {'М', 'м'}, {'И', 'и'}, {'Т','т'}, {'Ь', 'ь'}, {'Б', 'б'}, {'Ю', 'ю'},
		{'Ё', 'ё'}};

	// Protected static fields.

	protected static byte  style = 0;

	// Fields.

	short lineHeight = 0;

	// Public fields.

	public short spaceWidth = 0;

	// PUBLIC METHODS

	public abstract void     reset();
	public abstract short[]  toGlyphs(String text);
	public abstract String   toText(short[] text);
	public abstract int      measure(short glyph);
	public abstract void     drawText(Graphics g, int x, int y, short[] text, AnimatedSprite icons, int start, int end);
	public abstract boolean  isLineBreak(short letter);
	public abstract boolean  isSpace(short letter);
	public abstract short    measureRange(short[] text, int start, int end);
	public abstract boolean  isIconMarker(short letter);

	public static void setStyle(byte newStyle)
	{
		// The style is static, so setting it affects every renderer at once.
		TextRenderer2.style = newStyle;
	}

	public static String toLowerCyrillic(String text)
	{
		// A null text throws NullPointerException here.
		text = text.toLowerCase();

		StringBuffer buffer = new StringBuffer(text.length());

		// Convert string to lower case
		for (int index = 0; index < text.length(); index ++)
		{
			// Get current character
			char c = text.charAt(index);

			// Lookup for character in table.

			for (int k = 0; k < TextRenderer2.caseTable.length; k ++)
			{
				// After toLowerCase, any character that still matches an uppercase entry in the
				// table is replaced by its paired lowercase letter. The break stops at the first
				// match, and characters not in the table are kept unchanged.
				if (c == TextRenderer2.caseTable[k][0])
				{
					// Convert char.
					c = TextRenderer2.caseTable[k][1];
					break;
				}
			}

			// Save it
			buffer.append(c);
		}

		return buffer.toString();
	}

	// INTERNAL METHODS

	protected abstract short[] recode(short[] glyphs);
}
