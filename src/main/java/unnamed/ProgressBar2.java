package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Progress bar built from caps and tiled centers with a clipped fill layer drawn on top.
 */
public final class ProgressBar2 extends Widget
{
	// Private fields.

	private int progress = 0;

	public ProgressBar2(ItemStrip screen, int progress)
	{
		super(screen, new WrappedText(screen.screen, -1));

		// Out-of-range progress is ignored, leaving 0.
		if (progress >= 0 && progress <= 100)
		{
			this.progress = progress;
		}
	}

	final int getWidth()
	{
		return this.width;
	}

	final int getHeight()
	{
		return Resources.sprites[this.screen.getAnchor()].frameHeight(49);
	}

	final void paint(Graphics g, int x, int y)
	{
		// Translate parameters.
		x = this.posX + x;
		y = this.posY + y;

		// Define width and height.
		int capWidth = Resources.sprites[this.screen.getAnchor()].frameWidth(47);
		int segmentHeight = Resources.sprites[this.screen.getAnchor()].frameHeight(49);
		int segmentWidth  = Resources.sprites[this.screen.getAnchor()].frameWidth(49);
		int count    = 0;

		// Calculate width.
		count = (this.width - (capWidth + segmentWidth) * 2) / segmentWidth + 1;

		// Select sprite.
		Resources.sprites[this.screen.getAnchor()].frame = 47;
		Resources.sprites[this.screen.getAnchor()].mode  = 0;

		// Draw left cap of the slider.
		Resources.sprites[this.screen.getAnchor()].x = x;
		// Bottom-aligns the frame within the widget height.
		Resources.sprites[this.screen.getAnchor()].y = y + this.getHeight() - segmentHeight;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Select next sprite.
		Resources.sprites[this.screen.getAnchor()].frame = 48;

		// Draw cap.
		Resources.sprites[this.screen.getAnchor()].x += capWidth;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Select next sprite.
		Resources.sprites[this.screen.getAnchor()].frame = 49;

		// Draw centers.
		for (int i = 0; i < count - 1; i ++)
		{
			// Increase boundaries.
			Resources.sprites[this.screen.getAnchor()].x += segmentWidth;
			// Draw sprite.
			Resources.sprites[this.screen.getAnchor()].paint(g);
		}

		// Draw last center.
		Resources.sprites[this.screen.getAnchor()].x = x + this.width - capWidth - segmentWidth * 2;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Select sprite and draw it.
		Resources.sprites[this.screen.getAnchor()].frame = 47;
		Resources.sprites[this.screen.getAnchor()].mode  = 2;

		// Draw sprite.
		Resources.sprites[this.screen.getAnchor()].x = x + this.width - 1;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Select sprite and draw it.
		Resources.sprites[this.screen.getAnchor()].frame = 48;
		Resources.sprites[this.screen.getAnchor()].x -= capWidth;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Calculate filled width.
		int filled = ((this.width - capWidth * 2) * this.progress) / 100;

		// Define old clip.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		// Crop clip region.
		g.clipRect(x + capWidth, y, filled, this.getHeight());

		// Select sprite and draw it.
		Resources.sprites[this.screen.getAnchor()].frame = 50;
		Resources.sprites[this.screen.getAnchor()].mode  = 0;

		// Draw sprite.
		Resources.sprites[this.screen.getAnchor()].x = x + capWidth;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Select sprite and draw it.
		Resources.sprites[this.screen.getAnchor()].frame = 51;

		// Draw centers.
		for (int i = 0; i < count - 1; i ++)
		{
			// Increase boundaries.
			Resources.sprites[this.screen.getAnchor()].x += segmentWidth;
			// Draw sprite.
			Resources.sprites[this.screen.getAnchor()].paint(g);
		}

		// Draw last center.
		Resources.sprites[this.screen.getAnchor()].x = x + this.width - capWidth - segmentWidth * 2;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Select sprite and draw it.
		Resources.sprites[this.screen.getAnchor()].frame = 50;
		Resources.sprites[this.screen.getAnchor()].mode  = 2;

		// Draw sprite.
		Resources.sprites[this.screen.getAnchor()].x = x + this.width - capWidth - 1;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Restore clip region.
		g.setClip(cx, cy, cw, ch);
	}

	final void layout()
	{
		return;
	}
}
