/*
 * Runs a drop-piece mini-game on a board of 7 rows and 8 columns, where the player (cell value 1)
 * and a computer opponent (cell value 2) take turns dropping pieces down columns until a straight
 * or diagonal run of four or more of one kind forms. update is a per-frame state machine. A
 * loading state waits for resources and lays out the board. The play state cycles mode 0 (player),
 * mode 1 (computer) and mode 2 (a random item drop between turns), and three result states show a
 * framed message whose action comes back through update(Object, int). A run found by findMatches
 * is kept in match and shown as explosions, then either advances level or resets the run to level
 * 0. Timers are absolute times with 0 meaning unset, and adjustTimers shifts them by the length of
 * a pause, so the turn limit and the fall ignore time spent in menus or gift popups.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.game.Sprite;
import phone.Midlet;

public final class BallsGame extends ScreenBase
{

/* The chances to generate a certain item at a certain level. */
    private static final int spawnChanceA[] = new int[] { 10, 20, 0 ,0, 10 };
    /**
     * Each array is indexed by level. A governs item 3 (a blocker that falls like a piece), B
     * governs item 4 (clears the top piece of a column) and C governs item 5 (turns that piece
     * into a blocker). An entry n above 0 gives roughly a 1 in n roll each item phase, and 0
     * disables the item. The length of A, five, is also the number of levels: reaching level 5
     * ends the set.
     */
    private static final int spawnChanceB[] = new int[] { 0, 10, 0 ,20, 10 };
    private static final int spawnChanceC[] = new int[] { 0, 0, 10 ,20, 20 };

    /**
     * The frame of the current result state, rebuilt on the first frame of each of those states.
     */
    private BorderedFrame menu = null;
    /**
     * Null until switchState runs; the level menu state both updates and paints it.
     */
    private ItemStrip levelMenu = null;
    private int lastAction = 0;

    /**
     * State ids passed to requestState and compared with currentState. State 0 also counts as
     * loading and is entered by restart, while stateIntro is entered by continueGame and shifts
     * the timers once loading ends.
     */
    private int stateIntro = 1;
    private int statePlay = 2;
    private int stateLevelMenu = 3;
    private int stateLevelWon = 4;
    private int stateAllWon = 5;
    private int stateLost = 6;
    /**
     * Action codes given to setLeft on the result frames and matched in update(Object, int). Their
     * values overlap the state ids, but they are compared only there.
     */
    private int stateNone = 0;
    private int stateAlt = 1;
    private int stateOver = 2;

    /**
     * Set by pause and restored by load; update(Object, int) reads it when the level-won action
     * arrives.
     */
    private boolean isPaused = false;
    /**
     * True while a run of levels is in progress; cleared on a loss and when every level is won.
     */
    private boolean started = false;

    /**
     * Time a pause began, or 0 when none is recorded; adjustTimers consumes and clears it.
     */
    private long pauseStart = 0;
    private AnimatedSprite itemsSprite = null;
    private AnimatedSprite expSprite = null;
    private AnimatedSprite backSprite = null;

    /**
     * 0 is the player's turn, 1 the computer's turn, and 2 the item phase between turns. lastMode
     * is the mode before the latest setMode, and the item phase uses it to pick whose turn
     * follows.
     */
    private int mode = 0;
    private int lastMode = mode;
    /**
     * Indexed [row][col], with row 0 at the top and row 6 at the bottom. A cell holds 0 when
     * empty, 1 for the player, 2 for the computer, and 3 for a blocker that belongs to neither
     * side. A column is full once its row 0 cell is nonzero.
     */
    private int[][] board = new int[7][8];
    /**
     * Pixel position of the board's top-left corner, set when loading finishes.
     */
    private int boardX = 0;
    private int boardY = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    /**
     * Player turns since the last resetBoard, counted each time setMode enters mode 0.
     */
    private int shots = 0;
    /**
     * Number of times the whole level set has been completed; cleared on a loss.
     */
    private int stages = 0;
    /**
     * [row, col] pairs of the run found by the last landing. While it is non-null, play waits for
     * the explosion before applying the result.
     */
    private int[][] match = null;
    private int level = 0;
    /**
     * Highest level reached; getScore is based on it.
     */
    private int bestLevel = 0;
    /**
     * Column of the marker and of any falling piece. The computer's choice uses -1 to mean not yet
     * chosen.
     */
    private int cursorCol = 0;
    /**
     * Target row of the falling piece; setMode resets it to 0.
     */
    private int dropRow = 0;
    /**
     * 1 is the player, 2 the computer, and 3, 4 and 5 are items. Landings only write 0, 1, 2 or 3
     * into the board.
     */
    private int pieceType = 0;
	private WrappedText levelLabel = null;
    /**
     * Y of the falling piece's top edge in hundredths of a pixel. It is reset to 0 on landing and
     * by setMode, and paintContent draws no falling piece while it is 0.
     */
    private int dropY = 0;
    /**
     * turnStart, explosionStart and moveStart are absolute times with 0 meaning unset. Each phase
     * sets them on its first frame.
     */
    private long turnStart = 0;
    private long explosionStart = 0;
    private long moveStart = 0;
    /**
     * Set when item 4 lands, so paintContent plays the explosion at expSprite's position until the
     * animation is ready.
     */
    private boolean drawExplosion = false;
    private WrappedText titleLabel = null;
    /**
     * Size of the loading box, computed from the title text on the first loading frame.
     */
    private int dialogWidth = 0;
    private int dialogHeight = 0;
    private AnimatedSprite progressSprite = null;

    /**
     * Covers the whole screen and loads the four sprite sheets the game draws; the board geometry
     * is set later, when loading completes.
     */
    public BallsGame()
    {
        super(0, 0, Settings.screenWidth, Settings.screenHeight, 0);
        itemsSprite = new AnimatedSprite("balls_items.bin");
        expSprite = new AnimatedSprite("balls_expl.bin");
        backSprite = new AnimatedSprite("balls_back.bin");
        progressSprite = new AnimatedSprite("progress.bin");
    }

    /**
     * Builds a fresh level menu strip with a title, a right icon and one text item; the level menu
     * state depends on it.
     */
    public final void switchState()
    {
        levelMenu = new ItemStrip(this, Resources.font, GameResources.titleId, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, anchor);
        levelMenu.setRightIcon(GameResources.centerIconId, 0);
        TextItem.create(levelMenu, GameResources.menuTitle, 0);
    }

    /**
     * Called every frame; dispatches on currentState. transitionPending marks the first frame
     * after a state change and is used to build that state's labels or frame. markDirty is called
     * whenever a repaint is needed, and the play state calls it on every frame that reaches its
     * end.
     */
    protected final void update()
    {
        if (currentState == 0 || currentState == stateIntro)
        {
            // On the first frame, the box is sized from the title's first line plus one border on
            // each side. With a 6 px border and a 100 px line, the box is 112 px wide. Loading
            // then queues the room's set followed by this game's set.
            if (transitionPending)
            {
                titleLabel = new WrappedText(Resources.font, GameResources.titleText);
                int border = progressSprite.frameWidth(4);
                dialogWidth = titleLabel.getLineWidth(0) + (border << 1);
                dialogHeight = (titleLabel.measureLines(0, 0) + (border << 1));
                enqueueRoom();

                Resources.enqueue(GameResources.ballsResourceNames);
            }
            else if(Resources.getProgress() >= 100)
            {
                // Eight 30 px cells make the board 240 px wide and seven make it 210 px high,
                // centred on screen. On a 240 by 320 screen, boardX is 0 and boardY is 55.
                cellWidth = 30;
                cellHeight = 30;
                boardX = (Settings.screenWidth - (8 * cellWidth)) >> 1;
                boardY = (Settings.screenHeight - (7 * cellHeight)) >> 1;

                // Only the resume path through stateIntro shifts the timers by the time since the
                // pause began. A restart through state 0 has already cleared them in resetBoard.
                if (currentState == stateIntro)
                {
                    adjustTimers();
                }

                requestState(statePlay);
            }
            else
            {
                markDirty();
            }
        }
        else if (currentState == statePlay)
        {
            if (transitionPending)
            {
                // The label shows the level counted from 1, laid out to the width of the level
                // box, frame 9.
                levelLabel = new WrappedText(Resources.font, String.valueOf(level + 1));
                levelLabel.layout(backSprite.frameWidth(9));
                started = true;
                ApartmentScene.queueGift(44);
            }

            // While a gift popup is up, the game is frozen. The first such frame records the pause
            // start, and returning early skips the rest of play. On the first frame after the
            // popup closes, adjustTimers removes the paused span from every running timer.
            if(ApartmentScene.giftActive)
            {
                if(this.pauseStart == 0)
                {
                    this.pauseStart = Resources.currentTime;
                }

                ApartmentScene.giftPopup.updateState();

                if(ApartmentScene.giftPopup.isDirty())
                {
                    markDirty();
                }

                return;
            }
            else if(this.pauseStart != 0)
            {
                adjustTimers();
            }      
                        
            // A run was found on the last landing. The explosion starts only once; the result is
            // applied only when its animation is ready. Mode 0 means the player made the run. Any
            // other mode here is 1, meaning the computer made it.
            if (match != null)
            {
                if (explosionStart == 0)
                {
                    explosionStart = Resources.currentTime;
                    expSprite.setAnimation(0, false);
                }
                
                if(expSprite.isReady())
                {
                    if(mode == 0)
                    {
                        level++;

                        // stats[1] grows by 50000 per level while it is at most 300000, so it tops
                        // out at 350000.
                        if(ApartmentScene.girl.stats[1] <= 300000)
                        {
                            ApartmentScene.girl.stats[1] += 50000;
                        }

                        if(level > bestLevel)
                        {
                            bestLevel = level;
                        }

                        if(Settings.soundOn)
                        {
                            Resources.music.play(2, 1);
                        }

                        // Reaching level 5, the length of the chance arrays, means every level is
                        // won. level stays at 5 and the board is not cleared here. stages counts
                        // completed sets, and from the second completion on an extra unlock is
                        // granted.
                        if (level == spawnChanceA.length)
                        {
                            ++stages;

                            if(stages >= 2)
                            {
                                ApartmentScene.unlock(6, 4);
                                ApartmentScene.queueGift(79);
                            }

                            started = false;
                            ApartmentScene.unlock(6, 0);
                            ApartmentScene.queueGift(75);
                            Midlet.updateGame();
                            requestState(stateAllWon);
                        }                    
                        else
                        {
                            // Clearing the board before the next level also picks who moves first,
                            // based on the new level.
                            resetBoard();
                            Midlet.updateGame();
                            requestState(stateLevelWon);
                        }
                    }
                    else
                    {
                        // The computer made the run. The whole run restarts at level 0 with stages
                        // cleared, and bestLevel is kept.
                        started = false;
                        level = 0;
                        stages = 0;
                        resetBoard();
                        Midlet.updateGame();

                        if(Settings.soundOn)
                        {
                            Resources.music.play(3, 1);
                        }

                        requestState(stateLost);
                    }
                }
            }
            else if (mode == 0)
            {
                // The turn clock starts on the first frame of the player's turn and is checked
                // against the 20 s limit below.
                if (turnStart == 0)
                {
                    turnStart = Resources.currentTime;
                }

                // A tap above the bottom bar picks a column and acts as fire; the bar's height is
                // taken from corner frame 2. A tap inside the bar acts as a soft key when it falls
                // within the width of the left or right corner frame. pointerState is cleared only
                // when the tap is used, so a bar tap between the corners is not consumed here.
                if (Settings.hasPointerInput && KeyState.pointerState == 2)
                {
                    if (KeyState.pointerY < Settings.screenHeight - backSprite.frameHeight(2))
                    {
                        // The division truncates toward zero. A tap just left of boardX therefore
                        // gives column 0, not -1. As with the keys, a tap while a piece is falling
                        // (moveStart != 0) neither moves nor fires.
                        int col = (KeyState.pointerX - boardX) / cellWidth;

                        if (col >= 0 && col < 8 && moveStart == 0)
                        {
                            cursorCol = col;
                            KeyState.firePressed = true;
                        }
 
                        KeyState.pointerState = 0;
                    }
                    else
                    {
                        if (KeyState.pointerX < backSprite.frameWidth(2))
                        {
                            KeyState.softLeftPressed = true;
                            KeyState.pointerState = 0;
                        }
                        else if (KeyState.pointerX > Settings.screenWidth - backSprite.frameWidth(1))
                        {
                            KeyState.softRightPressed = true;
                            KeyState.pointerState = 0;
                        }
                    }
                }

                // Only one of left, right, fire and soft right is acted on per frame, in that
                // order. Cursor moves are refused while a piece is falling, and the cursor stays
                // within columns 0 to 7.
                if (KeyState.leftPressed)
                {
                    KeyState.clearAll();

                    if (cursorCol > 0 && moveStart == 0)
                    {
                        cursorCol--;
                    }
                }
                else if (KeyState.rightPressed)
                {
                    KeyState.clearAll();

                    if (cursorCol < 7 && moveStart == 0)
                    {
                        cursorCol++;
                    }
                }
                else if (KeyState.firePressed)
                {
                    KeyState.clearAll();
                    
                    // Fire starts a drop only into a column whose top cell is empty and only when
                    // no piece is already falling. pieceType 1 marks the player's piece.
                    if (board[0][cursorCol] == 0 && moveStart == 0)
                    {
                        moveStart = Resources.currentTime;
                        pieceType = 1;
                        // The drop starts one cell above the board. With boardY 55 and cellHeight
                        // 30, dropY starts at 2500, meaning y = 25 px.
                        dropY = (boardY - cellHeight) * 100;

                        // Because row 0 is empty, this bottom-up scan always finds a row. With
                        // rows 5 and 6 filled, dropRow becomes 4.
                        for (int row = 6; row >= 0; --row)
                        {
                            if (board[row][cursorCol] == 0)
                            {
                                dropRow = row;

                                break;
                            }
                        }
                    }
                }
                else if (KeyState.softRightPressed)
                {
                    KeyState.clearAll();
                    // Soft right records the pause start so the timers can later be shifted, then
                    // sets the inherited active flag.
                    pauseStart = Resources.currentTime;
                    Midlet.updateGame();
                    super.active = true;
                }

                // The player has 20 seconds per turn, and running out of time counts as a loss.
                // The progress bar in paintContent shrinks over the same 20000 ms. The turn ends
                // with the drop, so the fall of a piece dropped in time is not counted.
                if (moveStart == 0 && Resources.currentTime - turnStart > 20 * 1000)
                {
                    started = false;
                    level = 0;
                    stages = 0;
                    resetBoard();
                    Midlet.updateGame();

                    if(Settings.soundOn)
                    {
                        Resources.music.play(3, 1);
                    }

                    requestState(stateLost);
                }

                // Each frame adds the whole time since the drop began, in ms, to dropY, so the
                // fall speeds up. At 100 ms into the drop a frame moves the piece 1 px; at 500 ms
                // it moves 5 px.
                if (moveStart != 0)
                {
                    long elapsed = Resources.currentTime - moveStart;
                    dropY += (int)elapsed;

                    // The piece lands once its y passes the top of its target row. For row 6 with
                    // boardY 55, that means dropY / 100 > 235.
                    if (dropY / 100 > boardY + (dropRow * cellHeight))
                    {
                        // dropY is zeroed so paintContent stops drawing the falling piece. The
                        // piece is written into its cell before findMatches reads the board.
                        dropY = 0;
                        board[dropRow][cursorCol] = pieceType;
                        match = findMatches(pieceType);

                        if (match != null)
                        {
                            // A run of six or more cells, or a win while fewer than ten player
                            // turns have been counted since the board was reset, grants extra
                            // unlocks.
                            if(match.length >= 6)
                            {
                                ApartmentScene.unlock(6, 1);
                                ApartmentScene.queueGift(76);
                            }

                            if (shots < 10)
                            {
                                ApartmentScene.unlock(6, 2);
                                ApartmentScene.queueGift(77);
                            }                            
                        }
                        else
                        {
                            // No run: the item phase runs next. setMode records mode 0 as
                            // lastMode, so the computer moves after it.
                            setMode(2);
                        }
                    }
                }
            }
            else if (mode == 1)
            {
                // turnStart == 0 marks the first frame of the computer's turn. The column is
                // chosen once, then the piece falls on later frames.
                if (turnStart == 0)
                {
                    turnStart = Resources.currentTime;
                    cursorCol = -1;
                    int[][] res = null;

                    // First choice is a column where a computer piece would complete a run. Each
                    // trial writes 2 into the lowest empty cell, tests, and restores 0. The loop
                    // does not stop at a hit, so the rightmost winning column is kept.
                    for (int col = 0; col < 8; ++col)
                    {
                        if (board[0][col] == 0)
                        {
                            for (int row = 6; row >= 0; --row)
                            {
                                if (board[row][col] == 0)
                                {
                                    board[row][col] = 2;
                                    res = findMatches(2);
                                    board[row][col] = 0;

                                    break;
                                }
                            }

                            if (res != null)
                            {
                                cursorCol = col;
                            }
                        }
                    }

                    // Second choice is to block a column where a player piece would complete a
                    // run. findMatches grants its unlock only in mode 0, so these trials grant
                    // nothing.
                    if (cursorCol == -1)
                    {
                        for (int col = 0; col < 8; ++col)
                        {
                            if (board[0][col] == 0)
                            {
                                for (int row = 6; row >= 0; --row)
                                {
                                    if (board[row][col] == 0)
                                    {
                                        board[row][col] = 1;
                                        res = findMatches(1);
                                        board[row][col] = 0;

                                        break;
                                    }
                                }

                                if (res != null)
                                {
                                    cursorCol = col;
                                }
                            }
                        }
                    }

                    if (cursorCol == -1)
                    {
                        // Third choice, from level 1 on, is a centre column 2 to 5 whose bottom
                        // cell is empty, tried from a random start. rand is 0 to 3, and with rand
                        // 1 the order is columns 5, 2, 3, 4.
                        if (level > 0)
                        {
                            int rand = Math.abs(Resources.random.nextInt() % 4);

                            for (int i = 2; i <= 5; ++i)
                            {
                                if (board[6][2 + ((i + rand) % 4)] == 0)
                                {
                                    cursorCol = 2 + ((i + rand) % 4);

                                    break;
                                }
                            }
                        }

                        // Last resort: random columns are tried until one has an empty top cell.
                        if (cursorCol == -1)
                        {
                            do
                            {
                                cursorCol = Math.abs(Resources.random.nextInt() % 8);
                            } while (board[0][cursorCol] != 0);
                        }
                    }

                    // The chosen column gets a computer piece starting one cell above the board,
                    // aimed at its lowest empty row.
                    pieceType = 2;
                    moveStart = Resources.currentTime;
                    dropY = (boardY - cellHeight) * 100;

                    for (int row = 6; row >= 0; --row)
                    {
                        if (board[row][cursorCol] == 0)
                        {
                            dropRow = row;

                            break;
                        }
                    }
                }

                // This runs every frame of the computer's turn and uses the same accelerating fall
                // as the player's piece. A run found on landing is resolved by the match branch on
                // later frames; no run hands over to the item phase.
                long elapsed = Resources.currentTime - moveStart;
                dropY += (int)elapsed;

                if (dropY / 100 > boardY + (dropRow * cellHeight))
                {
                    dropY = 0;
                    board[dropRow][cursorCol] = pieceType;
                    match = findMatches(pieceType);

                    if (match == null)
                    {
                        setMode(2);
                    }
                }
            }
            else if (mode == 2)
            {
                // One roll per item kind each phase, for up to three rolls, using the level's
                // entries; a 0 entry skips its roll. When several rolls succeed, a later one
                // overwrites the piece, column and row, but gifts queued by earlier successes stay
                // queued.
                if (moveStart == 0)
                {
                    if (spawnChanceA[level] != 0 && Math.abs(Resources.random.nextInt()) % spawnChanceA[level] == 0)
                    {
                        // Item 3 falls like a normal piece into a random non-full column and lands
                        // as a blocker.
                        pieceType = 3;

                        do
                        {
                            cursorCol = Math.abs(Resources.random.nextInt() % 8);
                        } while (board[0][cursorCol] != 0);

                        moveStart = Resources.currentTime;
                        dropY = (boardY - cellHeight) * 100;

                        for (int row = 6; row >= 0; --row)
                        {
                            if (board[row][cursorCol] == 0)
                            {
                                dropRow = row;

                                break;
                            }
                        }

                        ApartmentScene.queueGift(42);
                    }

                    if (spawnChanceB[level] != 0 && Math.abs(Resources.random.nextInt()) % spawnChanceB[level] == 0)
                    {
                        // Items 4 and 5 aim at the topmost piece of a random column, the row just
                        // below its lowest empty cell, clamped to 6 for an empty column. With rows
                        // 5 and 6 filled, the target is row 5. A full column has no empty cell, so
                        // dropRow keeps the 0 that setMode left, which is its top piece.
                        pieceType = 4;
                        cursorCol = Math.abs(Resources.random.nextInt() % 8);
                        moveStart = Resources.currentTime;
                        dropY = (boardY - cellHeight) * 100;

                        for (int row = 6; row >= 0; --row)
                        {
                            if (board[row][cursorCol] == 0)
                            {
                                dropRow = row + 1;

                                if (dropRow > 6)
                                {
                                    dropRow = 6;
                                }

                                break;
                            }
                        }
                    }

                    if (spawnChanceC[level] != 0 && Math.abs(Resources.random.nextInt()) % spawnChanceC[level] == 0)
                    {
                        pieceType = 5;
                        cursorCol = Math.abs(Resources.random.nextInt() % 8);
                        moveStart = Resources.currentTime;
                        dropY = (boardY - cellHeight) * 100;

                        for (int row = 6; row >= 0; --row)
                        {
                            if (board[row][cursorCol] == 0)
                            {
                                dropRow = row + 1;

                                if (dropRow > 6)
                                {
                                    dropRow = 6;
                                }

                                break;
                            }
                        }

                        ApartmentScene.queueGift(43);
                    }
                }

                if (moveStart != 0)
                {
                    long elapsed = Resources.currentTime - moveStart;
                    dropY += (int)elapsed;

                    if (dropY / 100 > boardY + (dropRow * cellHeight))
                    {
                        dropY = 0;

                        // Item 3 fills the cell. Item 4 empties it and starts an explosion centred
                        // on it. Item 5 turns whatever is there into a blocker, and on an empty
                        // column that cell is row 6.
                        if (pieceType == 3)
                        {
                            board[dropRow][cursorCol] = pieceType;
                        }
                        else if (pieceType == 4)
                        {
                            board[dropRow][cursorCol] = 0;
                            drawExplosion = true;
                            expSprite.x = boardX + (cursorCol * cellWidth) + (cellWidth >> 1);
                            expSprite.y = boardY + (dropRow * cellHeight) + (cellHeight >> 1);
                            expSprite.setAnimation(0, false);
                        }
                        else if (pieceType == 5)
                        {
                            board[dropRow][cursorCol] = 3;
                        }

                        // The turn passes to the side that did not move last. lastMode is the mode
                        // that led into this phase, so 0 gives the computer's turn.
                        if (lastMode == 0)
                        {
                            setMode(1);
                        }
                        else
                        {
                            setMode(0);
                        }
                    }
                }
                else
                {
                    // No roll succeeded, so the turn passes at once in the same frame.
                    if (lastMode == 0)
                    {
                        setMode(1);
                    }
                    else
                    {
                        setMode(0);
                    }
                }
            }

            // When every column's top cell is filled, the board is cleared without changing level;
            // resetBoard then picks the opening side again.
            boolean full = true;

            for (int col = 0; col < 8; ++col)
            {
                if (board[0][col] == 0)
                {
                    full = false;
                }
            }

            if (full)
            {
                resetBoard();
            }

            // Soft left opens the level menu from any mode and records the pause start. Resuming
            // through update(Object, int) with state 0 shifts the timers.
            if (KeyState.softLeftPressed)
            {
                KeyState.clearAll();
                pauseStart = Resources.currentTime;
                requestState(stateLevelMenu);
            }

            markDirty();

            return;
        }
        else if (currentState == stateLevelMenu)
        {
            // The level menu repaints only when it reports itself dirty.
            levelMenu.updateState();

            if(levelMenu.isDirty())
            {
                markDirty();
            }
        }
        else if (currentState == stateLevelWon)
        {
            if (transitionPending)
            {
                // The frame's left action carries stateAlt, which update(Object, int) matches.
                menu = new BorderedFrame(this);
                menu.setWidth(Theme.panelWidth);
                menu.setContent(new WrappedText(Resources.font, GameResources.contentA));
                menu.setLeft(new WrappedText(Resources.font, GameResources.actionLabel), stateAlt);
            }

            // A gift queued by the win is shown first; the frame updates only once no gift is
            // active.
            if(ApartmentScene.giftActive)
            {
                ApartmentScene.giftPopup.updateState();

                if(ApartmentScene.giftPopup.isDirty())
                {
                    markDirty();
                }
                
                return;
            }
            else
            {
                menu.label.update();

                if(menu.isDirty())
                {
                    markDirty();
                }
            }
        }
        else if (currentState == stateLost)
        {
            if (transitionPending)
            {
                // The lost and all-won frames both carry stateOver, which update(Object, int)
                // turns into setting the active flag.
                menu = new BorderedFrame(this);
                menu.setWidth(Theme.panelWidth);
                menu.setContent(new WrappedText(Resources.font, GameResources.contentC));
                menu.setLeft(new WrappedText(Resources.font, GameResources.actionLabel), stateOver);
            }
            
            menu.label.update();

            if(menu.isDirty())
            {
                markDirty();
            }
        }
        else if (currentState == stateAllWon)
        {
            if (transitionPending)
            {
                menu = new BorderedFrame(this);
                menu.setWidth(Theme.panelWidth);
                menu.setContent(new WrappedText(Resources.font, GameResources.contentB));
                menu.setLeft(new WrappedText(Resources.font, GameResources.actionLabel), stateOver);
            }

            if(ApartmentScene.giftActive)
            {
                ApartmentScene.giftPopup.updateState();

                if(ApartmentScene.giftPopup.isDirty())
                {
                    markDirty();
                }
            }
            else
            {
                menu.label.update();

                if(menu.isDirty())
                {
                    markDirty();
                }
            }
        }
    }

    private void setMode(int newMode)
    {
        // Every phase change clears all per-turn timers and the drop state. A nonzero turnStart
        // or moveStart left over would otherwise skip the next turn's setup.
        match = null;
        turnStart = 0;
        explosionStart = 0;
        moveStart = 0;
        dropY = 0;
        dropRow = 0;
        // lastMode takes the outgoing mode, so after setMode(2) from the player's turn, lastMode
        // is 0.
        lastMode = mode;
        mode = newMode;

        if (mode == 0)
        {
            // shots counts only entries into the player's turn.
            ++shots;
        }

        // Any pending tap is discarded on every phase change.
        KeyState.pointerState = 0;
    }

    public final int getScore()
    {
        // 500 points per best level reached; a best level of 3 scores 1500.
        return bestLevel * 500;
    }

    /**
     * Scans rows, then columns, then four diagonal passes for a run of four or more cells equal to
     * type. It returns the first run found, as [row, col] pairs in scan order, or null. matches is
     * a scratch buffer refilled for each run, and copyCells snapshots it. In the column and
     * diagonal passes, a later run that does not contain every cell of the kept one counts as a
     * second line and grants an unlock, but only in mode 0. The row pass never grants it.
     */
    private int[][] findMatches(int type)
    {
        int[][] result = null;
        int[][] matches = new int[15][2];

        for (int row = 0; row < 7; ++row)
        {
            int runLength = 0;

            for (int col = 0; col < 8; ++col)
            {
                if (board[row][col] == type)
                {
                    matches[runLength][0] = row;
                    matches[runLength][1] = col;
                    runLength++;
                }
                else
                {
                    // A run ends at a cell of another value. In the row pass only the first
                    // qualifying run is kept, and later ones are ignored.
                    if (runLength >= 4 && result == null)
                    {
                        result = copyCells(matches, runLength);
                    }

                    runLength = 0;
                }
            }

            // A run that reaches column 7 has no cell after it, so it is checked once the row
            // ends.
            if (runLength >= 4 && result == null)
            {
                result = copyCells(matches, runLength);
            }
        }

        for (int col = 0; col < 8; ++col)
        {
            int runLength = 0;

            for (int row = 0; row < 7; ++row)
            {
                if (board[row][col] == type)
                {
                    matches[runLength][0] = row;
                    matches[runLength][1] = col;
                    runLength++;
                }
                else
                {
                    // hasCellNotIn is false when every cell of the kept run lies in the new one.
                    // So a crossing line, such as a row and a column sharing one cell, counts as a
                    // second line. The same diagonal met again by an overlapping pass does not.
                    if (runLength >= 4)
                    {
                        if (result == null)
                        {
                            result = copyCells(matches, runLength);
                        }
                        else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                        {
                            ApartmentScene.unlock(6, 3);
                            ApartmentScene.queueGift(78);
                        }
                    }

                    runLength = 0;
                }
            }

            if (runLength >= 4)
            {
                if (result == null)
                {
                    result = copyCells(matches, runLength);
                }
                else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                {
                    ApartmentScene.unlock(6, 3);
                    ApartmentScene.queueGift(78);
                }
            }
        }

        // Diagonals going down-right that start in row 0 at column startCol. For startCol = 5 only
        // cells (0,5), (1,6) and (2,7) exist, too few for a run.
        for (int startCol = 0; startCol < 8; ++startCol)
        {
            int runLength = 0;

            for (int row = 0; row + startCol < 8 && row < 7; ++row)
            {
                if (board[row][row + startCol] == type)
                {
                    matches[runLength][0] = row;
                    matches[runLength][1] = row + startCol;

                    runLength++;
                }
                else
                {
                    if (runLength >= 4)
                    {
                        if (result == null)
                        {
                            result = copyCells(matches, runLength);
                        }
                        else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                        {
                            ApartmentScene.unlock(6, 3);
                            ApartmentScene.queueGift(78);
                        }
                    }

                    runLength = 0;
                }
            }

            if (runLength >= 4)
            {
                if (result == null)
                {
                    result = copyCells(matches, runLength);
                }
                else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                {
                    ApartmentScene.unlock(6, 3);
                    ApartmentScene.queueGift(78);
                }
            }
        }

        // Diagonals going down-right that start in column 0 at row startRow. Row 0 repeats the
        // startCol = 0 pass above.
        for (int startRow = 0; startRow < 7; ++startRow)
        {
            int runLength = 0;

            // For startRow 3 the walk is (3,0) to (6,3), exactly four cells. From startRow 4 on, a
            // walk is too short to hold a run.
            for (int col = 0; startRow + col < 7 && col < 8; ++col)
            {
                if (board[startRow + col][col] == type)
                {
                    matches[runLength][0] = startRow + col;
                    matches[runLength][1] = col;

                    runLength++;
                }
                else
                {
                    if (runLength >= 4)
                    {
                        if (result == null)
                        {
                            result = copyCells(matches, runLength);
                        }
                        else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                        {
                            ApartmentScene.unlock(6, 3);
                            ApartmentScene.queueGift(78);
                        }
                    }

                    runLength = 0;
                }
            }

            if (runLength >= 4)
            {
                if (result == null)
                {
                    result = copyCells(matches, runLength);
                }
                else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                {
                    ApartmentScene.unlock(6, 3);
                    ApartmentScene.queueGift(78);
                }
            }
        }

        // Diagonals going up-right, from (startRow,0) to (0,startRow).
        for (int startRow = 0; startRow < 7; ++startRow)
        {
            int runLength = 0;
            
            // For startRow 3 the walk is (3,0), (2,1), (1,2), (0,3). Smaller start rows are too
            // short, and startRow 6 spans seven cells.
            for (int col = 0; startRow - col >= 0 && col < 8; ++col)
            {
                if (board[startRow - col][col] == type)
                {
                    matches[runLength][0] = startRow - col;
                    matches[runLength][1] = col;
                    runLength++;
                }
                else
                {
                    if (runLength >= 4)
                    {
                        if (result == null)
                        {
                            result = copyCells(matches, runLength);
                        }
                        else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                        {
                            ApartmentScene.unlock(6, 3);
                            ApartmentScene.queueGift(78);
                        }
                    }

                    runLength = 0;
                }
            }

            if (runLength >= 4)
            {
                if (result == null)
                {
                    result = copyCells(matches, runLength);
                }
                else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                {
                    ApartmentScene.unlock(6, 3);
                    ApartmentScene.queueGift(78);
                }
            }
        }

        // Diagonals going up-right from row 6, starting at column startCol.
        for (int startCol = 0; startCol < 8; ++startCol)
        {
            int runLength = 0;
            
            // The column is startCol + 6 - row, so the walk stops at column 7. For startCol 2 it
            // covers (6,2) up to (1,7), six cells. startCol 0 repeats the startRow 6 diagonal of
            // the pass above.
            for (int row = 6; startCol + 7 - 1 - row < 8 && row >= 0; --row)
            {
                if (board[row][startCol + 7 - 1 - row] == type)
                {
                    matches[runLength][0] = row;
                    matches[runLength][1] = startCol + 7 - 1 - row;
                    runLength++;
                }
                else
                {
                    if (runLength >= 4)
                    {
                        if (result == null)
                        {
                            result = copyCells(matches, runLength);
                        }
                        else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                        {
                            ApartmentScene.unlock(6, 3);
                            ApartmentScene.queueGift(78);
                        }
                    }

                    runLength = 0;
                }
            }

            if (runLength >= 4)
            {
                if (result == null)
                {
                    result = copyCells(matches, runLength);
                }
                else if(mode == 0 && hasCellNotIn(result, copyCells(matches, runLength)))
                {
                    ApartmentScene.unlock(6, 3);
                    ApartmentScene.queueGift(78);
                }
            }
        }

        return result;
    }

    /**
     * Returns true as soon as some cell of a has no equal [row, col] pair in b, so false means a
     * is a subset of b. An empty a gives false.
     */
    private static boolean hasCellNotIn(int[][] a, int[][] b)
    {
        for (int i = 0; i < a.length; ++i)
        {
            boolean found = false;

            for (int j = 0; j < b.length; ++j)
            {
                if (a[i][0] == b[j][0] && a[i][1] == b[j][1])
                {
                    found = true;

                    break;
                }
            }

            if (!found)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the first count pairs into a new array of exactly that length, so refilling the
     * scratch buffer afterwards leaves the result unchanged.
     */
    private static int[][] copyCells(int[][] cells, int count)
    {
        int[][] copy = new int[count][2];

        for (int i = 0; i < copy.length; ++i)
        {
            copy[i][0] = cells[i][0];
            copy[i][1] = cells[i][1];
        }

        return copy;
    }

    /**
     * Empties all 56 cells and restarts the turn count, then picks the opening side by level.
     * Levels 0 to 2, shown as 1 to 3, start with the player, and higher levels start with the
     * computer. The setMode call also clears match and every timer. With the player first, shots
     * becomes 1.
     */
    private void resetBoard()
    {
        for (int row = 0; row < 7; ++row)
        {
            for (int col = 0; col < 8; ++col)
            {
                board[row][col] = 0;
            }
        }

        shots = 0;

        if (level <= 2)
        {
            setMode(0);
        }
        else
        {
            setMode(1);
        }
    }

    public final void restart()
    {
        // A new run from level 0 that reloads through state 0; bestLevel and stages are kept.
        level = 0;
        started = true;
        resetBoard();
        Midlet.updateGame();
        super.changeState(0);
    }

    public final void continueGame()
    {
        // Resumes through stateIntro, which reloads resources and then shifts the timers by the
        // time since pauseStart.
        super.changeState(stateIntro);
    }

    public final boolean isPaused()
    {
        return isPaused;
    }

    public final void pause()
    {
        // Only load sets isPaused back.
        isPaused = true;
    }

    public final boolean isStarted()
    {
        return started;
    }

    public final void save(DataOutputStream out) throws IOException
    {
        // Writes the state in a fixed order that load reads back in the same order. match is
        // written as a presence flag, then its length and its [row, col] pairs. A field added here
        // must be added at the same place in load.
        out.writeBoolean(isPaused);
        out.writeBoolean(started);
        out.writeLong(pauseStart);
        out.writeInt(mode);

        for (int row = 0; row < 7; ++row)
        {
            for (int col = 0; col < 8; ++col)
            {
                out.writeInt(board[row][col]);
            }
        }

        out.writeInt(shots);

        if(match == null)
        {
            out.writeBoolean(false);
        }
        else
        {
            out.writeBoolean(true);
            out.writeInt(match.length);
            
            for(int i=0; i<match.length; ++i)
            {
                out.writeInt(match[i][0]);
                out.writeInt(match[i][1]);
            }
        }

        out.writeInt(level);
        out.writeInt(bestLevel);
        out.writeInt(dropY);
        out.writeInt(cursorCol);
        out.writeInt(dropRow);
        out.writeLong(turnStart);
        out.writeLong(explosionStart);
        out.writeLong(moveStart);
        out.writeInt(stages);
        out.writeInt(pieceType);
        out.writeInt(lastMode);
    }

    /**
     * Reads fields in the same order save wrote them. drawExplosion is not restored.
     */
    public final void load(DataInputStream in) throws IOException
    {
        isPaused = in.readBoolean();
        started = in.readBoolean();
        pauseStart = in.readLong();
        mode = in.readInt();

        for (int row = 0; row < 7; ++row)
        {
            for (int col = 0; col < 8; ++col)
            {
                board[row][col] = in.readInt();
            }
        }

        shots = in.readInt();

        // A false flag leaves match null, so play does not wait for an explosion after loading.
        if(in.readBoolean())
        {
            match = new int[in.readInt()][2];
            
            for(int i=0; i<match.length; ++i)
            {
                match[i][0] = in.readInt();
                match[i][1] = in.readInt();
            }
        }
        else
        {
            match = null;
        }

        level = in.readInt();
        bestLevel = in.readInt();
        dropY = in.readInt();
        cursorCol = in.readInt();
        dropRow = in.readInt();
        turnStart = in.readLong();
        explosionStart = in.readLong();
        moveStart = in.readLong();
        stages = in.readInt();
        pieceType = in.readInt();
        lastMode = in.readInt();
    }

    public final void markPauseStart()
    {
        // Records the start only if none is recorded, so an earlier pause keeps its time and the
        // whole span is later shifted out.
        if(pauseStart == 0)
            pauseStart = Resources.currentTime;
    }

    private void adjustTimers()
    {
        // Shifts each timer that is set forward by the time since pauseStart, then clears
        // pauseStart; unset timers stay 0. With turnStart at 10000, a pause from 15000 to 18000
        // moves it to 13000, so the turn still shows 5000 ms used.
        long elapsed = Resources.currentTime - pauseStart;
        pauseStart = 0;

        if(turnStart != 0)
        {
            turnStart += elapsed;
        }

        if(moveStart != 0)
        {
            moveStart += elapsed;
        }

        if(explosionStart != 0)
        {
            explosionStart += elapsed;
        }
    }

    /**
     * Handles the action codes of the frames and menu built here. stateOver sets the inherited
     * active flag. State 0 shifts the timers and returns to play. stateAlt sets the active flag
     * while level is above 0 and pause was not called; otherwise it returns to play. Any other
     * code is ignored.
     */
    public final void update(Object source, int state)
    {
        if(state == stateOver)
        {
            super.active = true;
            return;
        }
        else if(state == 0)
        {
            adjustTimers();
        }
        else if(state == stateAlt)
        {
            if(level > 0 && !isPaused)
            {
                super.active = true;
                return;
            }
        }
        else
        {
            return;
        }

        requestState(statePlay);
    }

    protected final void paintContent(Graphics g)
    {
        // Painting order matters, since later sprites cover earlier ones. backSprite and
        // itemsSprite frames are picked by number and positioned by centre before each paint.
        if (currentState == 0 || currentState == stateIntro)
        {
            paintLoadingBox(g, progressSprite, titleLabel, dialogWidth, dialogHeight);
        }
        else if (currentState == statePlay)
        {            
            backSprite.frame = 0;
            backSprite.x = 0;
            backSprite.y = (Settings.screenHeight - backSprite.frameHeight(0)) >> 1;
            backSprite.paint(g);
            // Frame 4 tiles fill the rows above the board up to the screen top. With boardY 55 and
            // 30 px cells, that is 1 + 55 / 30 = 2 rows.
            int rows = 1 + (boardY / cellHeight);

            for (int r = 0; r < rows; ++r)
            {
                for (int c = 0; c < 8; ++c)
                {
                    backSprite.x = boardX + (c * cellWidth) + (cellWidth >> 1);
                    backSprite.y = boardY - ((r + 1) * cellHeight) + (cellHeight >> 1);
                    backSprite.frame = 4;
                    backSprite.paint(g);
                }
            }

            backSprite.frame = 4;

            for (int row = 0; row < 7; ++row)
            {
                for (int col = 0; col < 8; ++col)
                {
                    backSprite.x = boardX + (col * cellWidth) + (cellWidth >> 1);
                    backSprite.y = boardY + (row * cellHeight) + (cellHeight >> 1);
                    itemsSprite.x = backSprite.x;
                    itemsSprite.y = backSprite.y;
                    itemsSprite.frame = 0;
                    itemsSprite.paint(g);
                    backSprite.paint(g);
                }
            }

            // Frame 10 is painted at the background's position after the empty cells and before
            // the pieces.
            backSprite.frame = 10;
            backSprite.x = 0;
            backSprite.y = (Settings.screenHeight - backSprite.frameHeight(0)) >> 1;
            backSprite.paint(g);

            for (int row = 0; row < 7; ++row)
            {
                for (int col = 0; col < 8; ++col)
                {
                    itemsSprite.x = boardX + (col * cellWidth) + (cellWidth >> 1);
                    itemsSprite.y = boardY + (row * cellHeight) + (cellHeight >> 1);

                    // Only values 1 to 3 have a piece frame; an empty cell keeps the frame drawn
                    // under it above.
                    if (board[row][col] == 1)
                    {
                        itemsSprite.frame = 1;
                        itemsSprite.paint(g);
                    }
                    else if (board[row][col] == 2)
                    {
                        itemsSprite.frame = 2;
                        itemsSprite.paint(g);
                    }
                    else if (board[row][col] == 3)
                    {
                        itemsSprite.frame = 3;
                        itemsSprite.paint(g);
                    }
                }
            }

            // The column marker sits at the board's top edge over cursorCol.
            backSprite.frame = 3;
            backSprite.x = boardX + (cursorCol * cellWidth) + (cellWidth >> 1);
            backSprite.y = boardY;
            backSprite.paint(g);

            // Nothing is falling while dropY is 0. Items 4 and 5 have frames here only, since they
            // never remain on the board.
            if (dropY != 0)
            {
                if (pieceType == 1)
                {
                    itemsSprite.frame = 1;
                }
                else if (pieceType == 2)
                {
                    itemsSprite.frame = 2;
                }
                else if (pieceType == 3)
                {
                    itemsSprite.frame = 3;
                }
                else if (pieceType == 4)
                {
                    itemsSprite.frame = 4;
                }
                else if (pieceType == 5)
                {
                    itemsSprite.frame = 5;
                }

                itemsSprite.x = boardX + (cursorCol * cellWidth) + (cellWidth >> 1);
                // dropY holds pixel y times 100, and half a cell is added because the sprites
                // are drawn at their centre.
                itemsSprite.y = (dropY / 100) + (cellHeight >> 1);
                itemsSprite.paint(g);
            }

            // Frame 5 is drawn once per column at the board's bottom edge, y = boardY + 210 for 30
            // px cells.
            for (int col = 0; col < 8; ++col)
            {
                backSprite.frame = 5;
                backSprite.x = boardX + (col * cellWidth) + (cellWidth >> 1);
                backSprite.y = boardY + (7 * cellHeight);
                backSprite.paint(g);
            }

            // One explosion sprite is painted at each matched cell, so every cell shows the same
            // animation frame.
            if (match != null)
            {
                for (int i = 0; i < match.length; ++i)
                {
                    expSprite.x = boardX + (match[i][1] * cellWidth) + (cellWidth >> 1);
                    expSprite.y = boardY + (match[i][0] * cellHeight) + (cellHeight >> 1);
                    expSprite.paint(g);
                }
            }

            // The item 4 explosion is drawn until its animation is ready, and then the flag clears
            // itself during paint.
            if(drawExplosion)
            {
                if(expSprite.isReady())
                {
                    drawExplosion = false;
                }
                else
                {
                    expSprite.paint(g);
                }
            }

            // Frames 2 and 1 sit at the bottom corners; their sizes also bound the soft key taps
            // in update.
            backSprite.frame = 2;
            backSprite.x = 0;
            backSprite.y = Settings.screenHeight;
            backSprite.paint(g);
            backSprite.frame = 1;
            backSprite.x = Settings.screenWidth;
            backSprite.y = Settings.screenHeight;
            backSprite.paint(g);
            // The timer bar spans the middle half of the screen; on a 240 px screen it starts at x
            // 60 and is 120 px wide.
            int barWidth = Settings.screenWidth >> 1;
            int barX = Settings.screenWidth >> 2;
            int y = Settings.screenHeight - ((backSprite.frameHeight(1) * 3) / 4);

            backSprite.frame = 6;
            backSprite.x = barX;
            backSprite.y = y;
            backSprite.paint(g);

            int leftCapWidth = backSprite.frameWidth(6);
            int levelBoxWidth = backSprite.frameWidth(9);
            int segmentWidth = backSprite.frameWidth(7);
            // One more segment than fits is drawn so the track has no gap. With 80 px between the
            // cap and the level box and 8 px segments, that is 11 segments covering 88 px. The
            // level box painted afterwards covers the overhang.
            int segments = (barWidth - leftCapWidth - levelBoxWidth) / segmentWidth + 1;
            backSprite.frame = 7;

            for (int i = 0; i < segments; ++i)
            {
                backSprite.x = barX + leftCapWidth + (i * segmentWidth);
                backSprite.paint(g);
            }

            int fillWidth = barWidth - leftCapWidth - levelBoxWidth;

            // The fill shrinks only once the player's turn clock is running; at other times it is
            // drawn full.
            if(mode == 0 && turnStart != 0)
            {
                // The filled part shrinks linearly over the 20000 ms turn limit. Halfway through,
                // fillWidth is half its full width.
                fillWidth -= (fillWidth * (Resources.currentTime - turnStart)) / (20 * 1000);
            }

            // The clip is saved so the fill segments can be cut to fillWidth by intersecting it,
            // then restored for the rest of the frame.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            g.clipRect(barX + leftCapWidth, y, fillWidth, backSprite.frameHeight(7));
            backSprite.frame = 8;

            for (int i = 0; i < segments; ++i)
            {
                backSprite.x = barX + leftCapWidth + (i * segmentWidth);
                backSprite.paint(g);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            backSprite.frame = 9;
            backSprite.x = barX + barWidth - levelBoxWidth;
            backSprite.paint(g);
            // The level number is drawn inside the level box, 3 px above the bar's y.
            levelLabel.paint(g, barX + barWidth - levelBoxWidth, y - 3, 0);
 
            if(ApartmentScene.giftActive)
            {
                ApartmentScene.giftPopup.render(g);
            }
        }
        else if (currentState == stateLevelWon || currentState == stateAllWon || currentState == stateLost)
        {
            // The three result states share the one frame field built on each state's first frame
            // in update.
            menu.render(g);
            
            if(ApartmentScene.giftActive)
            {
                ApartmentScene.giftPopup.render(g);
            }
        }
        else if (currentState == stateLevelMenu)
        {
            levelMenu.render(g);
        }
    }

    /**
     * Starts a new wanted set with the current room's resources, which the mini-games queue
     * before their own.
     */
    static void enqueueRoom()
    {
        Resources.clearCache();

        // Any room value other than 0 or 2 loads the studio set.
        if (ApartmentScene.room == 0)
        {
            Resources.enqueue(GameResources.RES_HOME);
        }
        else if(ApartmentScene.room == 2)
        {
            Resources.enqueue(GameResources.RES_SPORTS_HALL);
        }
        else
        {
            Resources.enqueue(GameResources.RES_STUDIO);
        }
    }

    /**
     * The loading box of the mini-games: the title line centred in a bordered box.
     */
    static void paintLoadingBox(Graphics g, AnimatedSprite progressSprite, WrappedText titleLabel, int dialogWidth, int dialogHeight)
    {
        // The box is centred. Its corners come from progress frames 4 at the top and 5 at the
        // bottom, drawn mirrored at x + dialogWidth - 1 for the right side, and the mode is reset
        // to no transform before each left corner.
        int x = (Settings.screenWidth - dialogWidth) >> 1;
        int y = (Settings.screenHeight - dialogHeight) >> 1;
        int border = progressSprite.frameWidth(4);

        progressSprite.mode = Sprite.TRANS_NONE;
        progressSprite.frame = 4;
        progressSprite.x = x;
        progressSprite.y = y;
        progressSprite.paint(g);
        progressSprite.mode = Sprite.TRANS_MIRROR;
        progressSprite.x = x + dialogWidth - 1;
        progressSprite.paint(g);
        progressSprite.mode = Sprite.TRANS_NONE;
        progressSprite.frame = 5;
        progressSprite.x = x;
        progressSprite.y = y + dialogHeight - border;
        progressSprite.paint(g);
        progressSprite.mode = Sprite.TRANS_MIRROR;
        progressSprite.x = x + dialogWidth - 1;
        progressSprite.paint(g);
        // Three rectangles fill the box without covering the corner sprites: a full-width middle
        // band, plus top and bottom strips between the corners.
        g.setColor(0x341A34);
        g.fillRect(x, y + border, dialogWidth, dialogHeight - (border << 1));
        g.fillRect(x + border, y, dialogWidth - (border << 1), border);
        g.fillRect(x + border, y + dialogHeight - border, dialogWidth - (border << 1), border);
        // Four lines outline the straight edges between the corners.
        g.setColor(0xB177B1);
        g.drawLine(x + border, y, x + dialogWidth - border - 1, y);
        g.drawLine(x + dialogWidth - 1, y + border, x + dialogWidth - 1, y + dialogHeight - border - 1);
        g.drawLine(x + dialogWidth - border - 1, y + dialogHeight - 1, x + border, y + dialogHeight - 1);
        g.drawLine(x, y + dialogHeight - border - 1, x, y + border);
        // The title's lines start just inside the top border.
        titleLabel.paintLines(g, 0, y + border, 0, 0, 0);
    }
}
