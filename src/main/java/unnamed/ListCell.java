/*
 * Draws a soft-key bar at the bottom of the screen with up to three labels, each tied to an action
 * code passed to the owning SpriteBase. The setters store a label and precompute its hit region;
 * update tests the left soft key, fire, the right soft key and then a pointer tap below top,
 * calling owner.update(this, action) for the first match. paint tiles frame 21 of the owner's
 * sprite across the width and centres each label vertically, and drawFrame outlines a box with
 * corner frames 42 and 43.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class ListCell {

	private SpriteBase owner = null;

	public WrappedText leftIcon = null;
	public WrappedText centerIcon = null;
	public WrappedText rightIcon = null;

	public int leftAction;
	private int centerAction;
	private int rightAction;

	public int leftX = 0;
	public int centerMin = 0;
	public int centerMax = 0;
	public int rightX = 0;
	public int top = 0;

	public ListCell(SpriteBase parent)
	{
		leftAction = -1;
		centerAction = -1;
		rightAction = -1;
		owner = parent;
		// top is the bar's y: a 320-pixel screen with a 24-pixel bar frame gives 296.
		top = Settings.screenHeight - getBarHeight(parent.getAnchor());
	}

	public static int getBarHeight(int sprite)
	{
		return Resources.sprites[sprite].frameHeight(21);
	}

	public final void setLeft(WrappedText icon, int action)
	{
		leftIcon = icon;
		leftAction = action;

		if(leftIcon != null)
		{
			// The left hit region is x below leftX, the label width plus the inset it is drawn at.
			leftX = leftIcon.getLineWidth(0) + Tables.softkeyInset[owner.getAnchor()];
		}
	}

	public final void setCenter(WrappedText icon, int action) {
		centerIcon = icon;
		centerAction = action;

		if(centerIcon != null) {

			centerIcon.layout(Settings.screenWidth);

			// A 240-wide screen and a 60-wide line give centerMin 90 and centerMax 150.
			centerMin = ((Settings.screenWidth - centerIcon.getLineWidth(0)) >> 1);
			centerMax = Settings.screenWidth - (((Settings.screenWidth - centerIcon.getLineWidth(0)) >> 1));
		}
	}

	public final void setRight(WrappedText icon, int action)
	{
		rightIcon = icon;
		rightAction = action;
		if(rightIcon != null) {
			// 240 - 50 - 4 inset gives rightX 186; taps with x above it select the right label.
			rightX = Settings.screenWidth - rightIcon.getLineWidth(0) - Tables.softkeyInset[owner.getAnchor()];
		}
	}

	public final void update()
	{
		if(KeyState.softLeftPressed && leftIcon != null)
		{
			// Clearing all keys before dispatch stops the same press firing again on the next
			// update.
			KeyState.clearAll();
			owner.update(this, leftAction);
		}
		else if(KeyState.firePressed && centerIcon != null)
		{
			KeyState.clearAll();
			owner.update(this, centerAction);
		}
		else if(KeyState.softRightPressed && rightIcon != null)
		{
			KeyState.clearAll();
			owner.update(this, rightAction);
		}
		else if(Settings.hasPointerInput && KeyState.pointerState == 2 && KeyState.pointerY > top)
		{
			// The tap is consumed even if it hits no region; regions are tested left, centre,
			// right, so any overlap goes to the earlier one.
			KeyState.pointerState = 0;

			if(leftIcon != null && KeyState.pointerX < leftX && KeyState.pointerY > top) {
				owner.update(this, leftAction);
			}
			else if(centerIcon != null && KeyState.pointerX >= centerMin && KeyState.pointerX <= centerMax && KeyState.pointerY > top) {
				owner.update(this, centerAction);
			}
			else if(rightIcon != null && KeyState.pointerX > rightX && KeyState.pointerY > top) {
				owner.update(this, rightAction);
			}
		}
	}

	public final void paint(Graphics g, int y)
	{
		int height = getBarHeight(owner.getAnchor());

		int width = Resources.sprites[owner.getAnchor()].frameWidth(21);
		// The sprite is shared, so frame, mode and position are set before painting; drawFrame can
		// leave mode mirrored, hence the reset to TRANS_NONE.
		Resources.sprites[owner.getAnchor()].frame = 21;
		Resources.sprites[owner.getAnchor()].mode = Sprite.TRANS_NONE;
		Resources.sprites[owner.getAnchor()].y = top + y;

		// One extra tile covers the remainder: width 240 with 32-pixel tiles gives 8 tiles
		// spanning 256.
		int repeatCount = (Settings.screenWidth / width) + 1;

		for(int i = 0; i < repeatCount; ++i)
		{
			Resources.sprites[owner.getAnchor()].x = i * width;
			Resources.sprites[owner.getAnchor()].paint(g);
		}

		if(leftIcon != null) {
			leftIcon.paint(g, Tables.softkeyInset[owner.getAnchor()], top + y + ((height - leftIcon.measureLines(0, 0)) >> 1), 1);
		}

		if(centerIcon != null)
			centerIcon.paint(g, 0, top + y + ((height - centerIcon.measureLines(0, 0)) >> 1), 0);
		if(rightIcon != null)
			rightIcon.paint(g, rightX, top + y + ((height - rightIcon.measureLines(0, 0)) >> 1), 1);
	}

    public static int getFrameWidth(int anchor)
    {
        return(Resources.sprites[anchor].frameWidth(42));
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height, int anchor)
    {
        // Edge lines stop borderWidth short of each end to meet the corners; frame 43 sits
        // height-1 below frame 42, and the right pair is mirrored at x+width-1.
        int borderWidth = getFrameWidth(anchor);

        Resources.sprites[anchor].frame = 42;
        Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
        Resources.sprites[anchor].x = x;
        Resources.sprites[anchor].y = y;
        Resources.sprites[anchor].paint(g);

        Resources.sprites[anchor].frame = 43;
        Resources.sprites[anchor].y = y + (height - 1);
        Resources.sprites[anchor].paint(g);

        Resources.sprites[anchor].frame = 42;
        Resources.sprites[anchor].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[anchor].x = x + (width - 1);
        Resources.sprites[anchor].y = y;
        Resources.sprites[anchor].paint(g);

        Resources.sprites[anchor].frame = 43;
        Resources.sprites[anchor].y = y + (height - 1);
        Resources.sprites[anchor].paint(g);

        g.setColor(GameResources.whiteColors[anchor]);

        g.drawLine(x + borderWidth, y, (x + width) - borderWidth - 1, y);
        g.drawLine(x + width - 1, y + borderWidth, x + (width - 1), (y + height) - borderWidth - 1);
        g.drawLine((x + width) - borderWidth - 1, y + (height - 1), x + borderWidth, y + (height - 1));
        g.drawLine(x, y + (height - borderWidth) - 1, x, y + borderWidth);
    }

    /**
     * Leaves owner null and the three actions at 0 rather than -1.
     */
    public ListCell() {
	}
}
