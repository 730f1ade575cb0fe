/*
 * A one-pixel-high widget that draws a horizontal line in a given color across a percentage of its
 * width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PercentLine extends Widget
{
	// Private fields.

	private int percent = 0;
	private int color   = 0;

	// PUBLIC METHODS

	public static PercentLine create(ItemStrip screen, int percent, int color)
	{
		PercentLine item = new PercentLine(screen, percent, color);

		screen.addItem(item);

		return item;
	}

	private PercentLine(ItemStrip screen, int percent, int color)
	{
		super(screen, new WrappedText(screen.screen, -1));

		// Save fields.
		this.percent = percent;
		this.color   = color;
	}

	final int getWidth()
	{
		// The multiplication comes before the division so integer math keeps its precision; for
		// example, width 200 and percent 25 give 50.
		return this.width * this.percent / 100;
	}

	final int getHeight()
	{
		return 1;
	}

	final void layout()
	{
		return;
	}

	final void paint(Graphics g, int x, int y)
	{
		// Set color.
		g.setColor(this.color);

		// Draw line.
		int length = this.width * this.percent / 100;
		// The line uses the same length as getWidth and starts at the widget position offset by x
		// and y.
		g.drawLine(this.posX + x, this.posY + y, this.posX + x + length, this.posY + y);
	}
}
