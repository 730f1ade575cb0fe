package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text renderer that uses the device's small monospace font; '^' marks a line break and '&'
 * followed by a digit embeds an icon frame.
 */
public final class FontRenderer extends TextRenderer2
{
	private static FontRenderer instance = null;
	private Font font = null;


	public FontRenderer()
	{
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (short)font.getHeight();
		spaceWidth = (short)font.charWidth(' ');

		// The first instance becomes the shared one; getInstance returns a new, unshared object
		// until one has been built.
		if (instance == null)
		{
			instance = this;
		}
	}


	static FontRenderer getInstance()
	{
		if (instance == null)
		{
			return new FontRenderer();
		}

		return instance;
	}


	public final short[] recode(short[] charCodes)
	{
		// convert glyphs to display-ready characters
		if (style == 1)
		{
			return charCodes;
		}

		String text = TextRenderer.getInstance().toText(charCodes);

		return toGlyphs(text);
	}


	public final boolean isIconMarker(short charCode)
	{
		if (charCode == '&')
		{
			return true;
		}

		return false;
	}


	public final boolean isLineBreak(short charCode)
	{
		if (charCode == '^')
		{
			return true;
		}

		return false;
	}


	public final boolean isSpace(short charCode)
	{
		if (charCode == ' ')
		{
			return true;
		}

		return false;
	}


	public final short measureRange(short[] charCodes, int start, int end)
	{
		short total = 0;
		char toMeasure = 0;

		// loop through each glyph in the word
		for (int i = start; i <= end; i++)
		{
			short width = 0;

			toMeasure = (char)charCodes[i];

			// is this a normal character code?
			if (toMeasure != ' ' && toMeasure != '^' && toMeasure != '&')
			{
				width = (short)font.charWidth(toMeasure);
			}
			else
			{
				if (toMeasure == '&')
				{
					i++;
				}
				else if (toMeasure == ' ')
				{
					width = spaceWidth;
				}
			}

			total += width;
		}

		return total;
	}


	public final int measure(short charCode)
	{
		if (charCode == ' ')
		{
			return spaceWidth;
		}

		if (charCode == '^')
		{
			return 0;
		}

		return font.charWidth((char)charCode);
	}


	public final short[] toGlyphs(String text)
	{
		// Text is passed through toLowerCyrillic before being stored one UTF-16 unit per short.
		text = toLowerCyrillic(text);

		short[] chars = new short[text.length()];

		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (short)text.charAt(i);
		}

		return chars;
	}


	public final String toText(short[] charCodes)
	{
		char toConvert = 0;
		StringBuffer result = new StringBuffer(charCodes.length);

		// copy the characters from the display string into the StringBuffer
		for (int i = 0; i < charCodes.length; i++)
		{
			toConvert = (char)charCodes[i];

			// replace 'carets' with line breaks
			if (toConvert == '^')
			{
				result.append('\n');
			}
			else
			{
				result.append(toConvert);
			}
		}

		return result.toString();
	}


	public final void drawText(Graphics g, int x, int y, short[] charCodes, AnimatedSprite icons, int start, int end)
	{
		// x is where the buffered text starts, penX is where the next glyph goes
		int penX = x;

		// set the desired font and colour
		g.setFont(font);
		g.setColor(0xFFFFFF);

		char toDraw = 0;
		StringBuffer token = new StringBuffer();

		// loop through the text, setting up the graphics
		for (int i = start; i <= end; i++)
		{
			toDraw = (char)charCodes[i];

			int width = 0;

			// Plain characters are batched so each run is drawn with a single drawString call.
			if (toDraw != '^' && toDraw != '&')
			{
				token.append(toDraw);

				width = font.charWidth(toDraw);
			}
			else
			{
				if (toDraw == '&')
				{
					// first draw any normal text
					g.drawString(token.toString(), x, y, 0);
					token.delete(0, token.length());

					// icon tags start with '&', then a digit
					i++;

					// The digit after '&' selects the icon frame; for example, "&3" draws frame 3,
					// and an '&' at end runs past end. Without an icon sprite nothing is drawn.
					if (icons != null)
					{
						icons.frame = charCodes[i] - '0';
						icons.x = penX;

						int height = icons.frameHeight(icons.frame);

						// Icons taller than a line are bottom-aligned to it; shorter ones are
						// centred vertically.
						if(height > lineHeight)
						{
							icons.y = y + lineHeight - height;
						}
						else
						{
							icons.y = y + ((lineHeight - height) >> 1);
						}

						icons.paint(g);

						// move to where the next characters should be drawn
						width = icons.frameWidth(icons.frame);
					}

					// the text after the icon continues behind it
					x = penX + width;
				}
			}

			// move the draw position along
			penX += width;
		}

		// draw any normal text that remains in the buffer
		g.drawString(token.toString(), x, y, 0);
	}


	public final void reset()
	{
		// release the font
		font = null;
	}
}
