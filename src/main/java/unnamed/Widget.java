/*
 * The base class for items in an ItemStrip. It holds position, width, spacing and a dirty flag,
 * and subclasses supply layout, size and painting. The remaining input and lifecycle hooks do
 * nothing by default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	int spacing = 4;
	boolean  dirty      = false;

	/**
	 * The width is read from Settings.screenWidth when each widget is created, so a widget built
	 * before the canvas stores the screen size gets the earlier value.
	 */
	protected int width    = Settings.screenWidth;
	int      posX   = 0;
	int      posY   = 0;
	boolean  inView = false;

	public ItemStrip screen = null;

	WrappedText content    = null;

	// PUBLIC METHODS

	public final void setSpacing(int spacing)
	{
		// The strip layout is refreshed only when the spacing actually changes.
		if (spacing != this.spacing)
		{
			this.spacing = spacing;
			this.screen.refreshLayout();
		}
	}

	// INTERNAL METHODS

	public Widget(ItemStrip screen, WrappedText text)
	{
		// Save fields.

		this.screen = screen;
		this.content = text;
	}

	// Control handling.

	abstract void layout();
	abstract int  getWidth();
	abstract int  getHeight();

	boolean isSelectable()
	{
		return false;
	}

	boolean isEditable()
	{
		return false;
	}

	final void setWidth(int width)
	{
		this.width = width;
		// Changing the width lays the widget out again and marks it dirty so it is redrawn.
		this.layout();
		this.dirty = true;
	}

	void  onShow()
	{
		return;
	}

	int  getY()
	{
		return this.posY;
	}

	int  getBottom()
	{
		return this.posY + this.getHeight();
	}

	boolean  isPressed()
	{
		return false;
	}

	boolean  contains(int pointerX, int pointerY)
	{
		return false;
	}

	boolean  isActive()
	{
		return false;
	}

	void  onPress(int pointerX, int pointerY)
	{
		return;
	}

	void  onRelease(int pointerX, int pointerY)
	{
		return;
	}

	void  onHide()
	{
		return;
	}

	void  onDestroy()
	{
		return;
	}

	void  onTick()
	{
		return;
	}

	void  checkResult()
	{
		return;
	}

	// Drawing.

	abstract void paint(Graphics g, int x, int y);

	void paintHighlight(Graphics g, int x, int y)
	{
		return;
	}
}
