/*
 * Shows a full-screen row of icon options with one selected, and offers that option on the
 * soft-key bar. Items are added with addItem, then layoutItems places them and builds the bar.
 * Taps and left/right keys change selectedIndex, which the soft keys and painting both read.
 * Chosen actions go to the parent, except the back action -2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class OptionList extends ScreenBase
{
	private SpriteBase parent = null;

	private TextRenderer2 textSystem = null;

	private AnimatedSprite[] items = null;
	private boolean[] itemIsLink = null;
	private int[] itemActions = null;
	private WrappedText[] itemTexts = null;

	private int selectedIndex = 0;

	private int itemCount = 0;

	private ListCell softkeyBar = null;


	/**
	 * maxContent sets the size of the four parallel item arrays; an addItem beyond it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public OptionList(SpriteBase parent, TextRenderer2 textSystem, int maxContent)
	{
		super(0, 0, Settings.screenWidth, Settings.screenHeight, parent.getAnchor());

		this.parent = parent;
		this.textSystem = textSystem;

		items = new AnimatedSprite[maxContent];
		itemIsLink = new boolean[maxContent];
		itemActions = new int[maxContent];
		itemTexts = new WrappedText[maxContent];
	}


	public final void addItem(String img, int frame, int textId, int action, boolean isLink)
	{
		// Each call fills the same index in all four arrays, so index i describes one option
		// everywhere.
		items[itemCount] = new AnimatedSprite(img);
		itemIsLink[itemCount] = isLink;
		items[itemCount].frame = frame;
		itemActions[itemCount] = action;
		itemTexts[itemCount] = new WrappedText(textSystem, textId);
		itemCount++;
	}


	public final void layoutItems(int x, int y)
	{
		// Must be called after all addItem calls, because the softkey bar reads
		// itemTexts[selectedIndex], which needs at least one item.
		changeState(0);

		for (int i = 0; i < itemCount; i++)
		{
			items[i].x = x;
			items[i].y = y;

			// Items sit side by side with a 2-pixel gap; for example, widths 24 and 30 starting at
			// x 10 place them at 10 and 36.
			x += items[i].frameWidth(items[i].frame) + 2;
		}

		softkeyBar = new ListCell(this);

		// Action -2 on the right key is caught in update(Object, int) and never reaches the
		// parent.
		softkeyBar.setRight(new WrappedText(textSystem, GameResources.backLabelId), -2);

		softkeyBar.setLeft(itemTexts[selectedIndex], itemActions[selectedIndex]);

		// The centre key shows an empty text (id -1) but is bound to the same action as the left
		// key.
		softkeyBar.setCenter(new WrappedText(textSystem, -1), itemActions[selectedIndex]);
	}


	protected final void update()
	{
		if (Settings.hasPointerInput)
		{
			int pX = KeyState.pointerX;
			int pY = KeyState.pointerY;

			// the pointer has just been released
			if (KeyState.pointerState == 2)
			{
				int selected = -1;

				// get half the width and height of the item representing the option
				int halfWidth = items[0].frameWidth(0) >> 1;
				// The hit box comes from item 0's frame 0 and is used for every item. It is
				// centred on each item's x and y.
				int halfHeight = items[0].frameHeight(0) >> 1;

				// loop through the items in this option list
				for (int i = 0; i < itemCount; i++)
				{
					// if the pointer is hitting this item, select it
					if (pX >= items[i].x - halfWidth &&
						pX <= items[i].x + halfWidth &&
						pY >= items[i].y - halfHeight &&
						pY <= items[i].y + halfHeight)
					{
						selected = i;

						break;
					}
				}

				if (selected != -1)
				{
					selectedIndex = selected;

					softkeyBar.setLeft(itemTexts[selectedIndex], itemActions[selectedIndex]);

					softkeyBar.setCenter(new WrappedText(textSystem, -1), itemActions[selectedIndex]);

					// Only link items act on a tap; other items are just selected. Clearing
					// pointerState keeps the soft-key bar, updated below, from handling the same
					// release.
					if (itemIsLink[selectedIndex])
					{
						update(this, itemActions[selectedIndex]);
						KeyState.pointerState = 0;
					}
				}
			}
		}

		if (KeyState.rightPressed)
		{
			KeyState.clearAll();

			// move the selector to the next item
			selectedIndex++;

			// Selection wraps both ways; with 3 items, right from index 2 gives 0 and left from 0
			// gives 2.
			if (selectedIndex >= itemCount)
			{
				selectedIndex = 0;
			}

			softkeyBar.setLeft(itemTexts[selectedIndex], itemActions[selectedIndex]);

			softkeyBar.setCenter(new WrappedText(textSystem, -1), itemActions[selectedIndex]);
		}

		if (KeyState.leftPressed)
		{
			KeyState.clearAll();

			// move the selector to the previous item
			selectedIndex--;

			if (selectedIndex < 0)
			{
				selectedIndex = itemCount - 1;
			}

			softkeyBar.setLeft(itemTexts[selectedIndex], itemActions[selectedIndex]);

			softkeyBar.setCenter(new WrappedText(textSystem, -1), itemActions[selectedIndex]);
		}

		softkeyBar.update();
	}


	public final void update(Object caller, int action)
	{
		if (action == -2)
		{
			active = true;

			return;
		}

		parent.update(caller, action);
		active = true;
	}


	protected final void paintContent(Graphics g)
	{
		for (int i = 0; i < itemCount; i++)
		{
			items[i].paint(g);

			if (!itemIsLink[i])
			{
				// Items that are not links get frame 68 of the shared anchor sprite drawn over
				// them.
				Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
				Resources.sprites[anchor].frame = 68;
				Resources.sprites[anchor].x = items[i].x;
				Resources.sprites[anchor].y = items[i].y;

				Resources.sprites[anchor].paint(g);
			}
		}

		// The selection marker (frame 70) is painted after all items so it lies on top of them.
		Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
		Resources.sprites[anchor].frame = 70;
		Resources.sprites[anchor].x = items[selectedIndex].x;
		Resources.sprites[anchor].y = items[selectedIndex].y;

		Resources.sprites[anchor].paint(g);

		softkeyBar.paint(g, 0);
	}
}
