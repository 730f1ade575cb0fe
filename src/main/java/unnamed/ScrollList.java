/*
 * Displays a vertically scrolling list of text rows in a framed panel, with a soft-key bar and an
 * optional popup. addRow stores each row, grows the number of rows shown at once and recomputes
 * the shared box width. update turns taps and up/down keys into changes of selectedRow and the
 * window start firstVisible, and paintContent draws from those same fields. The soft-key bar
 * always carries the selected row's action, and a tap on a row sends it straight to the parent.
 * While popup is set, only the popup is updated and the row highlight is hidden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollList extends SpriteBase
{
	/**
	 * Frame indices into the shared sprite Resources.sprites[anchor]; every drawing step
	 * repositions and repaints that one sprite.
	 */
	private final int FRAME_TOP_MID = 10;
	private final int FRAME_ARROW_UP = 11;
	private final int FRAME_CORNER_RIGHT = 12;

	private final int FRAME_HEADER_LEFT = 13;
	private final int FRAME_HEADER_MID = 14;
	private final int FRAME_SCROLL_LEFT = 19;
	private final int FRAME_SCROLL_MID = 20;
	private final int FRAME_ROW_LEFT = 15;
	private final int FRAME_ROW_MID = 16;
	private final int FRAME_ROW_SELECTED_LEFT = 17;
	private final int FRAME_ROW_SELECTED_MID = 18;

	/**
	 * Each scroll indicator has a plain and an active frame; the active one shows briefly after a
	 * scroll in that direction.
	 */
	private final int FRAME_UP_INDICATOR = 38;
	private final int FRAME_UP_INDICATOR_ACTIVE = 39;
	private final int FRAME_DOWN_INDICATOR = 40;
	private final int FRAME_DOWN_INDICATOR_ACTIVE = 41;

	private SpriteBase parent = null;
	private TextRenderer2 textSystem = null;

	private WrappedText[] rowTexts = null;
	private int[] rowActions = null;
	private int rowCount = 0;
	/**
	 * Rows shown at once; it grows by at most one per addRow, so it never exceeds rowCount.
	 */
	private int visibleRows = 0;
	/**
	 * Index of the top shown row; rows firstVisible to firstVisible + visibleRows - 1 are drawn.
	 */
	private int firstVisible = 0;
	private int selectedRow = 0;

	private ListCell softkeyBar = null;
	private WrappedText arrowText = null;

	/**
	 * Time of the last accepted scroll; it both rate-limits scrolling and times how long an
	 * indicator stays active.
	 */
	private long lastScrollTime = 0;
	private boolean scrollUp = false;
	private boolean scrollDown = false;

	public BorderedFrame popup = null;

	/**
	 * Width of the row boxes: the widest first line of any row plus a quarter of it.
	 */
	private int contentWidth = 0;


	public ScrollList(SpriteBase parent, TextRenderer2 textSystem, int x, int y, int width, int height, int anchor)
	{
		super(x, y, width, height, anchor);

		this.parent = parent;
		this.textSystem = textSystem;

		rowTexts = new WrappedText[10];
		rowActions = new int[10];

		softkeyBar = new ListCell(this);

		arrowText = new WrappedText(textSystem, GameResources.arrowTextId);

		// The height is capped so the list does not overlap the soft-key bar.
		int maxHeight = Settings.screenHeight - y - ListCell.getBarHeight(anchor);

		if (this.height > maxHeight)
		{
			this.height = maxHeight;
		}
	}


	public final void addRow(int textId, int action)
	{
		// Both arrays always have the same length, so one check covers them; the 11th row grows
		// them from 10 to 20.
		if (rowCount == rowTexts.length)
		{
			// grow the row arrays
			int newLength = rowTexts.length + 10;

			WrappedText[] newTexts = new WrappedText[newLength];
			int[] newActions = new int[newLength];

			if (newTexts.length > rowTexts.length)
			{
				System.arraycopy(rowTexts, 0, newTexts, 0, rowTexts.length);
				System.arraycopy(rowActions, 0, newActions, 0, rowActions.length);
			}
			else
			{
				System.arraycopy(rowTexts, 0, newTexts, 0, newTexts.length);
				System.arraycopy(rowActions, 0, newActions, 0, newActions.length);
			}

			rowTexts = newTexts;
			rowActions = newActions;
		}

		rowTexts[rowCount] = new WrappedText(textSystem, textId);
		rowTexts[rowCount].layout(width);
		rowActions[rowCount] = action;
		rowCount++;

		// The first row added sets up the softkey bar, so the soft keys are valid before any
		// scrolling.
		if (rowCount == 1)
		{
			// The left key shows arrowText for every row, and only its action changes with the
			// selection.
			softkeyBar.setLeft(arrowText, action);
			softkeyBar.setCenter(new WrappedText(textSystem, -1), action);
		}

		int rowHeight = Resources.sprites[anchor].frameHeight(FRAME_ROW_MID);
		int arrowHeight = Resources.sprites[anchor].frameHeight(FRAME_ARROW_UP);
		// Room for rows after four arrow heights and two row heights are reserved.
		int maxHeight = height - (arrowHeight << 2) - (rowHeight << 1);

		// A new visible row is allowed only if it fits along with the two bar rows and one spare
		// row. With height 200, arrow height 10 and row height 20, maxHeight is 120, so
		// visibleRows stops at 4; a fifth row would need 140.
		if ((visibleRows + 2) * rowHeight + rowHeight <= maxHeight)
		{
			visibleRows++;
		}

		contentWidth = 0;

		for (int i = 0; i < rowCount; i++)
		{
			if (rowTexts[i].getLineWidth(0) > contentWidth)
			{
				contentWidth = rowTexts[i].getLineWidth(0);
			}
		}

		// Recomputed over all rows on each add; a widest first line of 80 gives 100.
		contentWidth += contentWidth >> 2;
	}


	public final void setRightSoftkey(int textId, int action)
	{
		softkeyBar.setRight(new WrappedText(textSystem, textId), action);
	}


	public final void update()
	{
		// While a popup is open, keys and pointer are not read for the list. The list repaints
		// only when the popup reports a change.
		if (popup != null)
		{
			popup.label.update();

			if (popup != null && popup.isDirty())
			{
				markDirty();
			}
		}
		else
		{
			softkeyBar.update();

			// the pointer has just been released
			if (Settings.hasPointerInput && KeyState.pointerState == 2)
			{
				if (KeyState.pointerX >= x && KeyState.pointerX <= x + width &&
					KeyState.pointerY >= y && KeyState.pointerY <= y + height)
				{
					// The release is consumed for any tap inside the list bounds, even one that
					// hits no row.
					KeyState.pointerState = 0;

					// get the width of a row tile
					int tileWidth = Resources.sprites[anchor].frameWidth(FRAME_ROW_MID);

					// work out where the left-most edge of the rows is
					int rowX = x + ((width - contentWidth - (tileWidth << 1)) >> 1);

					// if the pointer is hitting a row
					if (KeyState.pointerX >= rowX && KeyState.pointerX <= rowX + contentWidth + (tileWidth << 1))
					{
						// get the height of a row and the height of a scroller arrow
						int rowHeight = Resources.sprites[anchor].frameHeight(FRAME_ROW_MID);
						// Below listY, the first row-height band is the top bar and scrolls up.
						// The next visibleRows bands are rows, and the band after them scrolls
						// down. With row height 20 and 4 visible rows, pY 30 hits row 0 and pY 110
						// scrolls down.
						int arrowHeight = Resources.sprites[anchor].frameHeight(FRAME_ARROW_UP);

						// work out where the list starts vertically
						int listY = arrowHeight * 3 + ((height - (arrowHeight << 2) - (visibleRows + 2) * rowHeight) >> 1);

						// work out the position of the pointer relative to the scroll list
						int pY = KeyState.pointerY - y - listY;

						// unless the pointer has hit the top bar, look for a hit row
						if (pY < 0 || pY > rowHeight)
						{
							// remove the top bar from the subsequent calculation
							pY -= rowHeight;

							// loop through all the visible rows
							for (int i = 0; i < visibleRows; i++)
							{
								// if the pointer has hit this row, select it
								if (pY >= 0 && pY <= rowHeight)
								{
									selectedRow = firstVisible + i;
									softkeyBar.setLeft(arrowText, rowActions[selectedRow]);
									softkeyBar.setCenter(new WrappedText(textSystem, -1), rowActions[selectedRow]);
									// A tapped row is selected and its action sent at once,
									// whereas keys only move the selection.
									parent.update(this, rowActions[selectedRow]);

									break;
								}

								pY -= rowHeight;

								if (i == visibleRows - 1 && pY >= 0 && pY <= rowHeight)
								{
									scrollDown();
								}
							}
						}
						else
						{
							scrollUp();
						}
					}
				}
			}

			// Up wins when both keys are held. Each scroll call is ignored unless more than 250
			// has passed on Resources.currentTime since the last accepted scroll.
			if (KeyState.upPressed)
			{
				scrollUp();
			}
			else if (KeyState.downPressed)
			{
				scrollDown();
			}

			// After more than 125, the active indicator is switched off and the list repainted, so
			// it lights once per scroll.
			if ((scrollUp || scrollDown) && Resources.currentTime - lastScrollTime > 125)
			{
				scrollUp = false;
				scrollDown = false;

				markDirty();
			}
		}
	}


	private void scrollUp()
	{
		if (Resources.currentTime - lastScrollTime > 250)
		{
			lastScrollTime = Resources.currentTime;

			selectedRow--;

			if (selectedRow < 0)
			{
				// wrap around to the last row
				selectedRow = rowCount - 1;
				// Wrapping up from row 0 shows the last page; 10 rows with 4 visible start the
				// window at 6.
				firstVisible = rowCount - visibleRows;
			}
			else if (firstVisible > 0 && selectedRow < rowCount - visibleRows)
			{
				// scroll the list up
				firstVisible--;
			}

			// set the scroll direction flag
			scrollUp = true;

			// The soft keys follow the selection, so they now carry the new row's action.
			softkeyBar.setLeft(arrowText, rowActions[selectedRow]);
			softkeyBar.setCenter(new WrappedText(textSystem, -1), rowActions[selectedRow]);

			markDirty();
		}
	}


	private void scrollDown()
	{
		if (Resources.currentTime - lastScrollTime > 250)
		{
			lastScrollTime = Resources.currentTime;

			// The window moves down once the selection passes the first visibleRows rows and the
			// last page is not yet shown. With 10 rows and 4 visible, moving from row 3 to 4
			// changes firstVisible from 0 to 1.
			selectedRow++;

			if (selectedRow >= rowCount)
			{
				// wrap around to the first row
				selectedRow = 0;
				firstVisible = 0;
			}
			else if (selectedRow >= visibleRows && firstVisible < rowCount - visibleRows)
			{
				// scroll the list down
				firstVisible++;
			}

			// set the scroll direction flag
			scrollDown = true;

			softkeyBar.setLeft(arrowText, rowActions[selectedRow]);
			softkeyBar.setCenter(new WrappedText(textSystem, -1), rowActions[selectedRow]);

			markDirty();
		}
	}


	public final void openPopup(int titleId, int inTextId, int leftAction, int rightTextId, int rightAction)
	{
		// The popup takes over input until popup is set back to null. Its left and centre keys
		// share leftAction, and titleId is its body text.
		popup = new BorderedFrame(this);

		popup.setWidth(width * 3 / 4);
		popup.setLeft(new WrappedText(textSystem, inTextId), leftAction);
		popup.setCenter(new WrappedText(textSystem, -1), leftAction);
		popup.setRight(new WrappedText(textSystem, rightTextId), rightAction);
		popup.setContent(new WrappedText(textSystem, titleId));

		markDirty();
	}


	public final void update(Object caller, int action)
	{
		// Every action reaching this object goes to the parent unchanged, together with the
		// original caller.
		parent.update(caller, action);
	}


	protected final void paintContent(Graphics g)
	{
		// The softkey bar is painted before the clip is narrowed to the list bounds.
		softkeyBar.paint(g, 0);

		// The caller's clip is saved and restored before the popup is drawn, so the popup is not
		// cut to the list bounds.
		int clipY = g.getClipY();
		int clipX = g.getClipX();
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();

		g.setClip(x, y, width, height);

		Resources.sprites[anchor].frame = FRAME_TOP_MID;
		Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
		Resources.sprites[anchor].y = 0;

		int topMidWidth = Resources.sprites[anchor].frameWidth(FRAME_TOP_MID);
		// One extra tile covers the remainder and the clip trims the overflow; width 100 with
		// 16-pixel tiles paints 7 tiles, reaching 112.
		int widthTiles = (width / topMidWidth) + 1;

		for (int i = 0; i < widthTiles; i++)
		{
			Resources.sprites[anchor].x = x + topMidWidth * i;
			Resources.sprites[anchor].paint(g);
		}

		g.setColor(GameResources.backgroundColors[anchor]);
		int panelY = Resources.sprites[anchor].frameHeight(FRAME_TOP_MID);
		// The background fills everything below the top strip, in a colour chosen by anchor.
		g.fillRect(x, y + panelY, width, height - panelY);

		int arrowHeight = Resources.sprites[anchor].frameHeight(FRAME_ARROW_UP);

		// The arrow and the corner are drawn only when their frames have a non-zero size. A zero
		// arrow height also removes the arrow space from listY.
		if (arrowHeight != 0)
		{
			arrowHeight = Resources.sprites[anchor].frameHeight(FRAME_ARROW_UP);

			Resources.sprites[anchor].frame = FRAME_ARROW_UP;
			Resources.sprites[anchor].x = x + (width >> 1);
			Resources.sprites[anchor].y = y + arrowHeight;
			Resources.sprites[anchor].paint(g);
		}

		if (Resources.sprites[anchor].frameWidth(FRAME_CORNER_RIGHT) != 0)
		{
			Resources.sprites[anchor].frame = FRAME_CORNER_RIGHT;
			Resources.sprites[anchor].x = x + width - 1;
			Resources.sprites[anchor].y = y + height;
			Resources.sprites[anchor].paint(g);
		}

		int listX = x + ((width - contentWidth) >> 1);
		int rowWidth = Resources.sprites[anchor].frameWidth(FRAME_ROW_MID);
		int rowHeight = Resources.sprites[anchor].frameHeight(FRAME_ROW_MID);

		// With height 200, arrow height 10, row height 20 and 4 visible rows, listY is 30 + (200 -
		// 40 - 80) / 2 = 70.
		int listY = arrowHeight * 3 + ((height - (arrowHeight << 2) - (visibleRows * rowHeight)) >> 1);

		int headerWidth = Resources.sprites[anchor].frameWidth(FRAME_HEADER_MID);
		int headerTiles = contentWidth / headerWidth + 1;

		Resources.sprites[anchor].frame = FRAME_HEADER_LEFT;
		Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
		Resources.sprites[anchor].x = listX - 1;
		Resources.sprites[anchor].y = y + listY - 1;
		Resources.sprites[anchor].paint(g);

		Resources.sprites[anchor].frame = FRAME_HEADER_MID;

		// Body tiles run left to right, and one last tile is aligned to the right end so the
		// header spans exactly contentWidth. With contentWidth 100 and 16-pixel tiles, this paints
		// 6 tiles covering 0 to 96 plus one at 84.
		for (int i = 0; i < headerTiles - 1; i++)
		{
			Resources.sprites[anchor].x = listX + i * headerWidth;
			Resources.sprites[anchor].paint(g);
		}

		Resources.sprites[anchor].x = listX + contentWidth - headerWidth;
		Resources.sprites[anchor].paint(g);

		// The right cap is the left-cap frame mirrored.
		Resources.sprites[anchor].frame = FRAME_HEADER_LEFT;
		Resources.sprites[anchor].mode = Sprite.TRANS_MIRROR;
		Resources.sprites[anchor].x = listX + contentWidth;
		Resources.sprites[anchor].paint(g);

		if (scrollUp)
		{
			Resources.sprites[anchor].frame = FRAME_UP_INDICATOR_ACTIVE;
		}
		else
		{
			Resources.sprites[anchor].frame = FRAME_UP_INDICATOR;
		}

		Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
		// The up indicator keeps the header's y and is centred on the list's width.
		Resources.sprites[anchor].x = x + (width >> 1);
		Resources.sprites[anchor].paint(g);

		int scrollWidth = Resources.sprites[anchor].frameWidth(FRAME_SCROLL_MID);
		int scrollTiles = contentWidth / scrollWidth + 1;

		Resources.sprites[anchor].frame = FRAME_SCROLL_LEFT;
		Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
		Resources.sprites[anchor].x = listX - 1;
		// The scroll bar sits directly under the last visible row and uses the same cap-and-tile
		// pattern as the header.
		Resources.sprites[anchor].y = y + listY + rowHeight * visibleRows;
		Resources.sprites[anchor].paint(g);

		Resources.sprites[anchor].frame = FRAME_SCROLL_MID;

		for (int i = 0; i < scrollTiles - 1; i++)
		{
			Resources.sprites[anchor].x = listX + i * scrollWidth;
			Resources.sprites[anchor].paint(g);
		}

		Resources.sprites[anchor].x = listX + contentWidth - scrollWidth;
		Resources.sprites[anchor].paint(g);

		Resources.sprites[anchor].frame = FRAME_SCROLL_LEFT;
		Resources.sprites[anchor].mode = Sprite.TRANS_MIRROR;
		Resources.sprites[anchor].x = listX + contentWidth;
		Resources.sprites[anchor].paint(g);

		if (scrollDown)
		{
			Resources.sprites[anchor].frame = FRAME_DOWN_INDICATOR_ACTIVE;
		}
		else
		{
			Resources.sprites[anchor].frame = FRAME_DOWN_INDICATOR;
		}

		Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
		Resources.sprites[anchor].x = x + (width >> 1);
		// The down indicator goes one row height below the scroll bar.
		Resources.sprites[anchor].y += rowHeight;
		Resources.sprites[anchor].paint(g);

		// Rounded up so the tiles cover contentWidth; 100 with 16-pixel tiles gives 7.
		int midTiles = contentWidth / rowWidth;

		if (contentWidth % rowWidth != 0)
		{
			midTiles++;
		}

		for (int i = firstVisible; i < firstVisible + visibleRows; i++)
		{
			// The highlight is suppressed while a popup is open.
			if (i == selectedRow && popup == null)
			{
				Resources.sprites[anchor].frame = FRAME_ROW_SELECTED_LEFT;
			}
			else
			{
				Resources.sprites[anchor].frame = FRAME_ROW_LEFT;
			}

			Resources.sprites[anchor].mode = Sprite.TRANS_NONE;
			Resources.sprites[anchor].x = listX - 1;
			// Row sprites sit half a row below the row's top, while the text is centred vertically
			// in the row's band.
			Resources.sprites[anchor].y = y + listY + (i - firstVisible) * rowHeight + (rowHeight >> 1);
			Resources.sprites[anchor].paint(g);

			if (i == selectedRow && popup == null)
			{
				Resources.sprites[anchor].frame = FRAME_ROW_SELECTED_MID;
			}
			else
			{
				Resources.sprites[anchor].frame = FRAME_ROW_MID;
			}

			for (int j = 0; j < midTiles - 1; j++)
			{
				Resources.sprites[anchor].x = listX + j * rowWidth;
				Resources.sprites[anchor].paint(g);
			}

			Resources.sprites[anchor].x = listX + contentWidth - rowWidth;
			Resources.sprites[anchor].paint(g);

			if (i == selectedRow && popup == null)
			{
				Resources.sprites[anchor].frame = FRAME_ROW_SELECTED_LEFT;
			}
			else
			{
				Resources.sprites[anchor].frame = FRAME_ROW_LEFT;
			}

			Resources.sprites[anchor].mode = Sprite.TRANS_MIRROR;
			Resources.sprites[anchor].x = listX + contentWidth;
			Resources.sprites[anchor].paint(g);

			rowTexts[i].paintLines(g, x, y + listY + (i - firstVisible) * rowHeight + ((rowHeight - rowTexts[i].getHeight()) >> 1), 0, 0, 0);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);

		if (popup != null)
		{
			// The popup background and popup are drawn last, over the finished list.
			Resources.drawPopupBackground(g, anchor);
			popup.render(g);
		}
	}
}
