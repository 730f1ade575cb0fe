/*
 * Holds the shared input state for the whole game. Key handlers call setKey to turn raw key codes
 * into action flags, and pointer handlers record the last pointer event and its position for
 * widgets to read and reset. One key can set more than one flag; for example, '5' sets both
 * okPressed and firePressed. clearAll drops every flag at once, while clearHeld releases only the
 * last pressed key.
 */
package unnamed;

public final class KeyState
{
	
    private static final short[][] keyCodes = {{'9', '1', '1'}, {'1', '9', '9'}, {'0', '0', '1'}, {'4', '5', '6'}, {'4', '5', '7'},
            {'1', '1', '0'}, {'1', '1', '1'}, {'1', '2', '0'}, {'1', '2', '1'}, {'1', '3', '0'}, {'1', '3', '1'},
            {'1', '4', '0'}, {'1', '4', '1'}, {'1', '5', '0'}, {'1', '5', '1'}, {'1', '6', '0'}, {'1', '6', '1'},
            {'2', '1', '0'}, {'2', '1', '1'}, {'2', '2', '0'}, {'2', '2', '1'}, {'2', '3', '0'}, {'2', '3', '1'},
            {'2', '4', '0'}, {'2', '4', '1'}, {'5', '0', '1'}, {'5', '0', '2'}, {'5', '0', '3'}};

    static
    {
        String[] keyCodeNames = {"fps.", "memory.", "win.", "erotic clothe", "clothe without pay", "110", "111", "120", "121",
                "130", "131", "140", "141", "150", "151", "160", "161", "210", "211", "220", "221", "230", "231", "240",
                "241", "501", "502", "503"};
    }

	/**
	 * Holds one flag per row of keyCodes, and its length is taken from that table.
	 */
	public static final boolean pressed[] = new boolean[keyCodes.length];
    private static GameCanvas canvas = null;

    public static boolean firePressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    public static boolean okPressed;
    public static boolean cancelPressed;
    public static boolean keyChanged;
    public static int lastKey;
    public static byte pointerState;
    public static int pointerX;
    public static int pointerY;

    /**
     * Each key sets only the flags of the first rule that matches it. The '5' key acts
     * as fire before the soft key checks, so a soft key mapped to that code would be ignored.
     */
    public static void setKey(int key, boolean state)
    {
        if(state)
        {
            // Only a press updates lastKey. A release leaves it alone, which lets clearHeld
            // release the right key later.
            lastKey = key;
            keyChanged = true;
        }

        if(key == GameCanvas.KEY_NUM5)
        {
            okPressed = state;
            firePressed = state;
            return;
        }
        
		// Soft key codes are read from Settings. Left soft keys count as OK and right soft keys as
		// cancel.
		if ((key == Settings.softkey1) || (key == Settings.softkey11) || (key == Settings.softkey3)) {
			okPressed = state;
			softLeftPressed = state;
			return;
		}
		if ((key == Settings.softkey2) || (key == Settings.softkey22)) {
			cancelPressed = state;
			softRightPressed = state;
			return;
		}
		if (key == Settings.deleteKey) {
			cancelPressed = state;
			return;
		}
        if(key == GameCanvas.KEY_NUM2)
        {
            upPressed = state;
            return;
        }
        if(key == GameCanvas.KEY_NUM4)
        {
            leftPressed = state;
            return;
        }
        if(key == GameCanvas.KEY_NUM6)
        {
            rightPressed = state;
            return;
        }
        if(key == GameCanvas.KEY_NUM8)
        {
            downPressed = state;
            return;
        }
        // The corner digit keys stop here, so they never reach the game-action mapping below.
        if(key == GameCanvas.KEY_NUM1 || key == GameCanvas.KEY_NUM3 || key == GameCanvas.KEY_NUM7 || key == GameCanvas.KEY_NUM9)
        {
            return;
        }
        if(key == GameCanvas.KEY_STAR)
        {
            okPressed = state;
            return;
        }
        if(key == GameCanvas.KEY_POUND)
        {
            cancelPressed = state;
            return;
        }

        // Keys that match none of the checks above fall through to the canvas's game-action
        // mapping, so setCanvas must be called first. Actions not listed change nothing.
        switch(canvas.getGameAction(key))
        {
        	case GameCanvas.LEFT:
                leftPressed = state;
                return;
                
        	case GameCanvas.RIGHT:
                rightPressed = state;
            
                break;
                
        	case GameCanvas.UP:
                upPressed = state;
                break;
                
        	case GameCanvas.DOWN:
                downPressed = state;
                  
                break;
                
        	case GameCanvas.FIRE:
                okPressed = state;
                firePressed = state;
                break;

        }
        
    }

    public static void setCanvas(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
    }

    /**
     * Releases the last pressed key through setKey, which clears whatever flags that key set.
     */
    public static void clearHeld()
    {
        keyChanged = false;

        setKey(lastKey, false);
    }

    public static void clearAll()
    {
        firePressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        softLeftPressed = false;
        softRightPressed = false;
        okPressed = false;
        cancelPressed = false;
        keyChanged = false;
        lastKey = 0;
    }

    public static void setPointerPress(int x, int y)
    {
        // Pointer states are 1 after a press, 3 during a drag and 2 after a release. ItemList2
        // acts on 2 and resets it to 0.
        pointerState = 1;
        pointerX = x;
        pointerY = y;
    }

    public static void setPointerDrag(int x, int y)
    {
        pointerState = 3;
        pointerX = x;
        pointerY = y;
    }

    public static void setPointerRelease(int x, int y)
    {
        pointerState = 2;
        pointerX = x;
        pointerY = y;
    }
}
