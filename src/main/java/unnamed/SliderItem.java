package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Slider-styled widget with an optional caption on the left half and a value field that opens an
 * input form when tapped.
 */
public final class SliderItem extends Widget
{
	// Public fields.

	public WrappedText value   = null;

	// Private fields.

	private WrappedText caption = null;
	private InputForm   input   = null;
	private int percent = 0;

	// PUBLIC METHODS

	public final void setValue(String value)
	{
		if (value == null)
		{
			value = new String();
		}

		// The value text is rebuilt and the form text replaced together so both show the same
		// string; a null value becomes an empty string first.
		this.value = new WrappedText(this.screen.screen, value);
		this.input.setText(value);
		// Refreshing the strip lets neighbours shift if the value's wrapped height changed.
		this.screen.refreshLayout();
	}

	// STATIC CREATION

	public static SliderItem create(ItemStrip screen, int captionStringId, int titleStringId, int valueStringId, int percent, int maxSize, byte inputType)
	{
		// The title string id is only resolved to text for the input form; the shown value starts
		// from the -1 text and the width percent is fixed at 100.
		SliderItem item = new SliderItem(screen, new WrappedText(screen.screen, captionStringId), new WrappedText(screen.screen, titleStringId).toString(), new WrappedText(screen.screen, -1), 100, maxSize, inputType);

		screen.addItem(item);

		return item;
	}

	// INTERNAL METHODS

	private SliderItem(ItemStrip screen, WrappedText caption, String title, WrappedText value, int percent, int maxSize, byte inputType)
	{
		super(screen, new WrappedText(screen.screen, GameResources.SLIDER_BASE));

		// Save caption and value.

		this.caption = caption;
		// The value field takes the value text, whose string is also the form's initial text.
		this.value   = value;

		// Save percentage.

		this.percent = percent;

		// Create input form for the value.

		this.input = new InputForm(screen.screen, title, value.toString(), maxSize, inputType);
	}

	final int getWidth()
	{
		// Scales the widget width by percent; with width 240 and percent 100 this gives 240, with
		// percent 50 it gives 120.
		return this.width * this.percent / 100;
	}

	final int getHeight()
	{
		return Resources.sprites[this.screen.getAnchor()].frameHeight(30);
	}

	protected final void layout()
	{
		// With a caption the value occupies only the right half, so layout and hit tests work from
		// half the width.
		int halfWidth = this.getWidth() >> 1;
		int centerWidth;

		// Calculate center width.
		centerWidth  = Resources.sprites[this.screen.getAnchor()].frameWidth(30);

		// Check alignment
		if (this.caption != null && this.caption.getLineWidth(0) != 0)
		{
			// Layout caption and value.
			this.caption.layout(halfWidth - this.screen.screen.spaceWidth);
			// Two center-frame widths are subtracted, leaving room to draw the value past the end
			// caps.
			this.value.layout(halfWidth - (centerWidth << 1));
		}
		else
		{
			this.value.layout(this.getWidth() - (centerWidth << 1));
		}
	}

	final boolean isSelectable()
	{
		return true;
	}

	final boolean contains(int pointerX, int pointerY)
	{
		// Check alignment.
		if (this.caption != null && this.caption.getLineWidth(0) != 0)
		{
			// Only the right half, where the slider is drawn, counts as a hit when a caption is
			// present; all bounds are strict, so edge pixels miss.
			if (pointerX > posX + (this.getWidth() >> 1) && pointerX < posX + this.getWidth() && pointerY > this.posY && pointerY < posY + this.getHeight())
			{
				return true;
			}
		}
		else
		{
			if (pointerX > this.posX && pointerX < posX + this.getWidth() && pointerY > this.posY && pointerY < posY + this.getHeight())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Pointer state 2 is reset on press without flagging a release, so only a release can open the
	 * form.
	 */
	final void onPress(int pointerX, int pointerY)
	{
		// Check pointer state.
		if (KeyState.pointerState == 2)
		{
			// Switch state back.
			KeyState.pointerState = 0;
		}
	}

	final void onRelease(int pointerX, int pointerY)
	{
		// Check pointer state.
		if (KeyState.pointerState == 2)
		{
			// Set pressed.
			KeyState.softLeftPressed = true;
			KeyState.pointerState  = 0;
		}
	}

	final void onTick()
	{
		// The form opens on the tick after a release, not inside the pointer callback, and all key
		// state is cleared first so the same tap is not seen again.
		if (KeyState.softLeftPressed)
		{
			KeyState.clearAll();
			this.input.show();
		}
	}

	final void checkResult()
	{
		// Polled each cycle; submitted text replaces the value, then a relayout and dirty flag
		// force a redraw.
		if (this.input.isSubmitted())
		{
			this.value.setText(this.input.consumeText());
			this.layout();
			this.dirty = true;
		}
	}

	final void paint(Graphics g, int x, int y)
	{
		// Translate parameters.
		x = this.posX + x;
		y = this.posY + y;

		// Define width and height.
		int capWidth = Resources.sprites[this.screen.getAnchor()].frameWidth(29);
		int height   = Resources.sprites[this.screen.getAnchor()].frameHeight(30);
		int centerWidth = Resources.sprites[this.screen.getAnchor()].frameWidth(30);
		int width    = this.getWidth();
		int align    = 0;
		int count    = 0;

		// Check alignment.
		if (this.caption != null && this.caption.getLineWidth(0) != 0)
		{
			// Set up alignment.
			align = width >> 1;
			// Draw caption.
			this.caption.paint(g, x, y + (height - this.caption.measureLines(0, 0) >> 1), 2);
		}

		// Select sprite.
		Resources.sprites[this.screen.getAnchor()].frame = 29;
		Resources.sprites[this.screen.getAnchor()].mode  = Sprite.TRANS_NONE;

		// Draw left cap of the slider.
		Resources.sprites[this.screen.getAnchor()].x = x + align;
		Resources.sprites[this.screen.getAnchor()].y = y;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Check alignment.
		if (this.caption != null && this.caption.getLineWidth(0) != 0)
		{
			// Calculate width.
			count = (width >> 1) - (capWidth << 1);
		}
		else
		{
			// Calculate width.
			count = (width) - (capWidth << 1);
		}

		// Calculate center count.
		count = (count / centerWidth) + 1;

		// Select next sprite.
		Resources.sprites[this.screen.getAnchor()].frame = 30;

		// Draw centers.
		Resources.sprites[this.screen.getAnchor()].x += capWidth;
		// One tile fewer than count is drawn in sequence; the last tile is placed flush to the
		// right cap below so rounding leaves no gap.
		for (int i = 0; i < count - 1; i ++)
		{
			// Draw sprite.
			Resources.sprites[this.screen.getAnchor()].paint(g);
			// Increase boundaries.
			Resources.sprites[this.screen.getAnchor()].x += centerWidth;
		}

		// Draw last center.
		Resources.sprites[this.screen.getAnchor()].x = x + this.getWidth() - capWidth - centerWidth;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Select right cap.
		Resources.sprites[this.screen.getAnchor()].frame = 29;
		Resources.sprites[this.screen.getAnchor()].mode  = Sprite.TRANS_MIRROR;

		// Draw sprite.
		Resources.sprites[this.screen.getAnchor()].x = x + this.getWidth() - 1;
		Resources.sprites[this.screen.getAnchor()].paint(g);

		// Draw text.
		this.value.paintLines(g, x + align + centerWidth, y + (height - this.value.measureLines(0,0) >> 1), 0, 0, 0);
	}

	final void paintHighlight(Graphics g, int x, int y)
	{
		// Define width and height.
		int width = 0;
		int height = this.getHeight();

		// Check alignment.
		if (this.caption != null && this.caption.getLineWidth(0) != 0)
		{
			// Calculate width.
			width = this.getWidth() >> 1;

			// Draw it.
			ListCell.drawFrame(g, this.posX + x + width - 1, this.posY + y - 1, this.getWidth() - width + 2, height + 2, this.screen.getAnchor());
		}
		else
		{
			// Calculate width.
			width = this.getWidth();

			// Draw it.
			ListCell.drawFrame(g, this.posX + x - 1, this.posY + y - 1, width + 2, height + 2, this.screen.getAnchor());
		}
	}
}
