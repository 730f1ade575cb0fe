/*
 * A list row that shows a stat icon with two text lines beside it: a name label with the id, and a
 * value label with the scaled stat. The icon frame is chosen from the stat type, and its height
 * sets the row height. Layout gives both texts the width left after the icon and a space.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatRow extends Widget
{
	// Private fields.

	private int iconFrame = 0;

	// Subcontrols.

	private WrappedText nameText  = null;
	private WrappedText valueText = null;

	// PUBLIC METHODS

	public static StatRow create(ItemStrip screen, int type, int id)
	{
		StatRow item = new StatRow(screen, type, id);

		screen.addItem(item);

		return item;
	}

	private StatRow(ItemStrip screen, int type, int id)
	{
		super(screen, new WrappedText(screen.screen, -1));

		// Choose sprite.
		if (type == 12)
		{
			// Types 12, 13 and 14 map to frames 66, 63 and 64, and every other type uses frame 65.
			this.iconFrame = 66;
		}
		else if (type == 13)
		{
			this.iconFrame = 63;
		}
		else if (type == 14)
		{
			this.iconFrame = 64;
		}
		else
		{
			this.iconFrame = 65;
		}

		// Create texts.
		this.nameText  = new WrappedText(screen.screen, new WrappedText(Resources.font, GameResources.STAT_NAME_LABEL).toString() + ": " + id);
		// The stat is divided by 10000 using integer division, so a stored 25000 shows as 2.
		this.valueText = new WrappedText(screen.screen, new WrappedText(Resources.font, GameResources.STAT_VALUE_LABEL).toString() + ": " + ApartmentScene.girl.stats[type] / 10000);
	}

	final int getWidth()
	{
		return this.width;
	}

	final int getHeight()
	{
		// The row is exactly as tall as the icon frame, and the texts are placed inside that
		// height.
		return Resources.sprites[this.screen.getAnchor()].frameHeight(this.iconFrame);
	}

	final void layout()
	{
		// Update texts: they are drawn right of the icon and the spacing.
		int textWidth = this.width - Resources.sprites[this.screen.getAnchor()].frameWidth(this.iconFrame) - this.screen.screen.spaceWidth;
		// For example, a width of 176, an icon 32 wide and a space of 4 leave 140 pixels for each
		// text.
		this.nameText.layout(textWidth);
		this.valueText.layout(textWidth);
	}

	final void paint(Graphics g, int x, int y)
	{
		// Translate parameters.
		x = this.posX + x;
		y = this.posY + y;

		// Set up icon.
		Resources.sprites[this.screen.getAnchor()].frame = iconFrame;
		Resources.sprites[this.screen.getAnchor()].x  = x;
		Resources.sprites[this.screen.getAnchor()].y  = y;
		Resources.sprites[this.screen.getAnchor()].mode  = 0;

		// Draw icon and texts.
		Resources.sprites[this.screen.getAnchor()].paint(g);
		this.nameText.paint(g, x + Resources.sprites[this.screen.getAnchor()].frameWidth(this.iconFrame) + this.screen.screen.spaceWidth, y, 1);
		// The value text is aligned to the bottom of the row, while the name text sits at the top.
		this.valueText.paint(g, x + Resources.sprites[this.screen.getAnchor()].frameWidth(this.iconFrame) + this.screen.screen.spaceWidth, y + this.getHeight() - this.valueText.getHeight(), 1);
	}
}
