/*
 * A full-screen canvas that stores the display size in Settings, passes key and pointer events to
 * KeyState, and hands painting to the game. Painting happens only while the midlet is running and
 * not paused, and any exception during rendering is passed to the game's error handler. Hiding the
 * canvas pauses the game and showing it resumes it. Two static helpers draw 32x32 tiles and image
 * regions.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends Canvas
{
	// Public fields.

	public static boolean painting = false;
	public static boolean rgbSupported = false;

	// Private fields.

	private MainGame game = null;

	public GameCanvas(MainGame game)
	{
		// Save fields.

		this.game = game;

		// Set full screen mode.
		this.setFullScreenMode(true);

		// Get settings of screen.
		Settings.screenWidth  = (short)this.getWidth();
		// Both sizes are read after full screen mode is set, so they cover the whole display, and
		// each is cast to short.
		Settings.screenHeight = (short)this.getHeight();
	}

	protected final void paint(Graphics g)
	{
		// When paused or stopped nothing is rendered, so the previous frame stays visible.
		try
		{
			// Check pause state.
			if (!Midlet.paused && Midlet.running)
			{
				game.render(g);
				return;
			}
		}
		catch (Exception e)
		{
			game.handleError(e);
		}
		finally
		{
			// This clears the flag on every exit, whether after a render, after an error or after
			// a skipped frame.
			painting = false;
		}

		return;
	}

	protected final void keyPressed(int keyId)
	{
		// Set key press.
		KeyState.setKey(keyId, true);
	}

	protected final void keyReleased(int keyCode)
	{
		// Process key.
		KeyState.setKey(keyCode, false);
	}

	protected final void pointerPressed(int pressX, int pressY)
	{
		// Process key.
		KeyState.setPointerPress(pressX, pressY);
	}

	protected final void pointerDragged(int pressX, int pressY)
	{
		// Process key.
		KeyState.setPointerDrag(pressX, pressY);
	}

	protected final void pointerReleased(int pressX, int pressY)
	{
		// Process key.
		KeyState.setPointerRelease(pressX, pressY);
	}

	protected final void hideNotify()
	{
		Midlet.pauseGame();
	}

	protected final void showNotify()
	{
		Midlet.resumeGame();
	}

	public static void drawTile(Graphics g, int[] tileData, int tileX, int tileY, int drawX, int drawY, int originX, int originY, boolean flipX)
	{
		// Draw it.
		if (GameCanvas.rgbSupported)
		{
			// With a scan length of 32 and alpha processing on, this draws 32x32 pixels starting
			// at offset 0, so tileData needs at least 1024 entries.
			g.drawRGB(tileData, 0, 32, drawX, drawY, 32, 32, true);
		}
		else
		{
			// Without RGB support, a black 32x32 square is drawn in place of the tile.
			g.setColor(0x000000);
			g.fillRect(drawX, drawY, 32, 32);
		}
	}

	public static void drawImageRegion(Graphics g, Image image, int regionX, int regionY, int regionWidth, int regionHeight, int transform, int posX, int posY, int anchor)
	{
		// Draw region.
		g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, posX, posY, 0);
	}
}
