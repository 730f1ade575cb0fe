package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * The falling-blocks mini-game of the home room, built like BallsGame: a loading state, play, a
 * level menu and result dialogs. The seven four-square pieces fall into a well of 10 columns by
 * 20 rows; a full row is cleared, and each level is won by clearing rowsPerLevel rows. Without
 * the purchase the game ends after the first level won.
 */
public final class TetrisGame extends ScreenBase
{

/* The seven pieces in four turns each, as 4x4 masks read row by row from bit 15 down. */
    private static final int pieces[][] = new int[][] {
        { 0x0F00, 0x2222, 0x00F0, 0x4444 },
        { 0x8E00, 0x6440, 0x0E20, 0x44C0 },
        { 0x2E00, 0x4460, 0x0E80, 0xC440 },
        { 0x6600, 0x6600, 0x6600, 0x6600 },
        { 0x6C00, 0x4620, 0x06C0, 0x8C40 },
        { 0x4E00, 0x4640, 0x0E40, 0x4C40 },
        { 0xC600, 0x2640, 0x0C60, 0x4C80 } };

/* The ms between two steps of the falling piece on each of the five levels. */
    private static final int fallDelay[] = new int[] { 700, 550, 420, 300, 200 };

/* The column shifts tried, in order, when a turn is blocked by a wall or a block. */
    private static final int kicks[] = new int[] { 0, -1, 1, -2, 2 };

    /**
     * Rows cleared to win a level. It also scales the progress bar and sets the 30-piece bound for
     * a tidy level.
     */
    private static final int rowsPerLevel = 10;

    private BorderedFrame menu = null;
    private ItemStrip levelMenu = null;

    private int stateIntro = 1;
    private int statePlay = 2;
    private int stateLevelMenu = 3;
    private int stateLevelWon = 4;
    private int stateAllWon = 5;
    private int stateLost = 6;
    /**
     * stateAlt and stateOver are not screen states. They are the codes the dialogs hand back to
     * update(Object, int), reusing the numbers 1 and 2.
     */
    private int stateAlt = 1;
    private int stateOver = 2;

    private boolean purchased = false;
    private boolean started = false;

    /**
     * 0 means no pause is stamped. It is saved, so a reloaded game can still shift its timers.
     */
    private long pauseStart = 0;
    private AnimatedSprite blocksSprite = null;
    private AnimatedSprite backSprite = null;
    private AnimatedSprite progressSprite = null;

    /**
     * Well cells indexed [row][col], row 0 at the top: 0 empty, else the piece type plus one.
     */
    private int[][] well = new int[20][10];
    /**
     * Row of pieces, 0..6. turn is 0..3, and pieceX, pieceY are the well cell of the 4x4 box's top
     * left corner.
     */
    private int piece = 0;
    private int turn = 0;
    private int pieceX = 0;
    private int pieceY = 0;
    private int nextPiece = 0;
    /**
     * The full rows, top first, while they flash before they go; null otherwise.
     */
    private int[] cleared = null;
    /**
     * 0 means not running, and adjustTimers leaves a 0 alone.
     */
    private long clearStart = 0;
    private long lastFall = 0;
    /**
     * rows and placed count this level only; resetWell sets both back to 0.
     */
    private int rows = 0;
    private int placed = 0;
    /**
     * Levels won in this run, 0-based, so it also indexes fallDelay while playing.
     */
    private int level = 0;
    private int bestLevel = 0;
    /**
     * Full runs of all five levels; only lose sets it back to 0.
     */
    private int stages = 0;
    private int cell = 0;
    private int wellX = 0;
    private int wellY = 0;
    private WrappedText levelLabel = null;
    private WrappedText titleLabel = null;
    private int dialogWidth = 0;
    private int dialogHeight = 0;

    public TetrisGame()
    {
        super(0, 0, Settings.screenWidth, Settings.screenHeight, 0);
        blocksSprite = new AnimatedSprite("tetris_blocks.bin");
        backSprite = new AnimatedSprite("tetris_back.bin");
        progressSprite = new AnimatedSprite("progress.bin");
    }

    public final void loadResources()
    {
        levelMenu = new ItemStrip(this, Resources.font, GameResources.titleId, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, anchor);
        levelMenu.setRightIcon(GameResources.centerIconId, 0);
        TextItem.create(levelMenu, GameResources.menuTitle, 0);
    }

    protected final void update()
    {
        // States 0 and 1 both load resources; only state 1 (continuing) shifts the saved timers
        // by the time spent away.
        if (currentState == 0 || currentState == stateIntro)
        {
            if (transitionPending)
            {
                titleLabel = new WrappedText(Resources.font, GameResources.titleText);
                // The dialog is the title line plus one border on each side.
                int border = progressSprite.frameWidth(4);
                dialogWidth = titleLabel.getLineWidth(0) + (border << 1);
                dialogHeight = titleLabel.measureLines(0, 0) + (border << 1);
                BallsGame.enqueueRoom();
                Resources.enqueue(GameResources.tetrisResourceNames);
            }
            else if (Resources.getProgress() >= 100)
            {
                // Twenty rows fit above the bottom bar, and the well, a gap and the four cells of
                // the next piece fit across: a 240x320 screen gives 14 px cells.
                int bar = backSprite.frameHeight(1);
                cell = Math.min((Settings.screenHeight - bar) / 20, Settings.screenWidth / 15);
                // Centres the 15 cells. With 14 px cells on a 240 px screen, (240 - 210) / 2 = 15.
                wellX = (Settings.screenWidth - (15 * cell)) >> 1;
                wellY = (Settings.screenHeight - bar - (20 * cell)) >> 1;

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
                // Shown 1-based and laid out within the four-cell width of the next-piece box.
                levelLabel = new WrappedText(Resources.font, String.valueOf(level + 1));
                levelLabel.layout(4 * cell);
                // hasProgress reports this, and save keeps it.
                started = true;
            }

            // A gift popup freezes the game, and the time it stays up is left out of the timers.
            if (updateGift())
            {
                // Only the first frame of the popup stamps the pause, so its whole time is later
                // shifted out.
                markPauseStart();

                return;
            }
            else if (pauseStart != 0)
            {
                adjustTimers();
            }

            // While rows flash, input and falling stop. The rows go after 300 ms.
            if (cleared == null)
            {
                play();
            }
            else if (Resources.currentTime - clearStart >= 300)
            {
                removeRows();
            }

            // Checked even during the flash. The stamp lets update(Object, int) shift the timers
            // by the time in the menu.
            if (KeyState.softLeftPressed)
            {
                // Clears the flags so the menu does not see the same press.
                KeyState.clearAll();
                pauseStart = Resources.currentTime;
                requestState(stateLevelMenu);
            }

            markDirty();
        }
        else if (currentState == stateLevelMenu)
        {
            levelMenu.updateState();

            if (levelMenu.isDirty())
            {
                markDirty();
            }
        }
        else
        {
            // The three result dialogs: a level won, all levels won, the game lost.
            if (transitionPending)
            {
                // Built once when the state is entered, then only updated.
                menu = new BorderedFrame(this);
                menu.setWidth(Theme.panelWidth);
                menu.setContent(new WrappedText(Resources.font, currentState == stateLevelWon ? GameResources.contentA
                        : currentState == stateAllWon ? GameResources.contentB : GameResources.contentC));
                // The left action hands back stateAlt after a won level, else stateOver.
                menu.setLeft(new WrappedText(Resources.font, GameResources.actionLabel), currentState == stateLevelWon ? stateAlt : stateOver);
            }

            if (!updateGift())
            {
                menu.label.update();

                if (menu.isDirty())
                {
                    markDirty();
                }
            }
        }
    }

    /**
     * Runs the gift popup while one is shown.
     * @return whether a popup is shown
     */
    private boolean updateGift()
    {
        if (!ApartmentScene.giftActive)
        {
            return false;
        }

        ApartmentScene.giftPopup.updateState();

        if (ApartmentScene.giftPopup.isDirty())
        {
            markDirty();
        }

        return true;
    }

    /**
     * One frame of play: the keys and taps, then the fall of the piece.
     */
    private void play()
    {
        // A new piece starts its fall timer here, so its first step comes one full delay after it
        // appears.
        if (lastFall == 0)
        {
            lastFall = Resources.currentTime;
        }

        // A tap is turned into key flags, so the key handling below serves both.
        if (Settings.hasPointerInput && KeyState.pointerState == 2)
        {
            // A tap above the bottom bar moves the piece toward it, or turns the piece when it
            // lands within a cell of the piece's middle. Taps on the bar's left or right sprite act
            // as back or menu.
            if (KeyState.pointerY < Settings.screenHeight - backSprite.frameHeight(2))
            {
                // The pixel centre of the piece's 4-cell box. With wellX 15, cell 14 and pieceX 3:
                // 15 + 70 = 85, so left is below 71, right is 99 or more, and a turn lies between.
                int middle = wellX + ((pieceX + 2) * cell);

                if (KeyState.pointerX < middle - cell)
                {
                    KeyState.leftPressed = true;
                }
                else if (KeyState.pointerX >= middle + cell)
                {
                    KeyState.rightPressed = true;
                }
                else
                {
                    KeyState.upPressed = true;
                }
            }
            else if (KeyState.pointerX < backSprite.frameWidth(2))
            {
                KeyState.softLeftPressed = true;
            }
            else if (KeyState.pointerX > Settings.screenWidth - backSprite.frameWidth(1))
            {
                KeyState.softRightPressed = true;
            }

            // Reset so one tap acts once.
            KeyState.pointerState = 0;
        }

        // One action per frame: a move comes before a turn, and a turn before a drop.
        if (KeyState.leftPressed || KeyState.rightPressed)
        {
            int dx = KeyState.leftPressed ? -1 : 1;
            KeyState.clearAll();

            if (fits(turn, pieceX + dx, pieceY))
            {
                pieceX += dx;
            }
        }
        else if (KeyState.upPressed)
        {
            KeyState.clearAll();
            // The turn after 3 is 0.
            int next = (turn + 1) & 3;

            // The first shift that fits wins. If none fits, the piece keeps its turn.
            for (int i = 0; i < kicks.length; ++i)
            {
                if (fits(next, pieceX + kicks[i], pieceY))
                {
                    turn = next;
                    pieceX += kicks[i];

                    break;
                }
            }
        }
        else if (KeyState.firePressed)
        {
            // Fire drops the piece to the bottom at once.
            KeyState.clearAll();

            while (fits(turn, pieceX, pieceY + 1))
            {
                ++pieceY;
            }

            lock();

            // No fall step after a lock.
            return;
        }
        else if (KeyState.softRightPressed)
        {
            // Leaving saves the game; continuing shifts the timers by the time away.
            KeyState.clearAll();
            // Stamped before the save, so the saved record carries the pause start.
            pauseStart = Resources.currentTime;
            Midlet.updateGame();
            super.active = true;

            return;
        }

        // While the down key is held the piece falls at 50 ms a step.
        if (Resources.currentTime - lastFall >= (KeyState.downPressed ? 50 : fallDelay[level]))
        {
            lastFall = Resources.currentTime;

            if (fits(turn, pieceX, pieceY + 1))
            {
                ++pieceY;
            }
            else
            {
                lock();
            }
        }
    }

    /**
     * Whether the current piece in the given turn fits at (x, y). The rows above the well are
     * open, so a piece can move and turn while it enters.
     */
    private boolean fits(int turn, int x, int y)
    {
        // Bit i is row i >> 2, column i & 3. For example, i = 6 (mask 0x0200) is row 1, column 2.
        for (int i = 0; i < 16; ++i)
        {
            if ((pieces[piece][turn] & (0x8000 >> i)) != 0)
            {
                int row = y + (i >> 2);
                int col = x + (i & 3);

                // Side walls and the floor block. A cell above the well (row < 0) never does.
                if (col < 0 || col >= 10 || row >= 20 || (row >= 0 && well[row][col] != 0))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Puts the landed piece into the well. A piece that stays partly above the well ends the
     * game; full rows start their flash; otherwise the next piece comes.
     */
    private void lock()
    {
        for (int i = 0; i < 16; ++i)
        {
            if ((pieces[piece][turn] & (0x8000 >> i)) != 0)
            {
                if (pieceY + (i >> 2) < 0)
                {
                    lose();

                    return;
                }

                // Stores the type plus one, so 0 stays empty.
                well[pieceY + (i >> 2)][pieceX + (i & 3)] = piece + 1;
            }
        }

        ++placed;
        int count = 0;
        // Four slots are enough. Full rows go after every lock, so only the up to four rows of
        // this piece can be full.
        int[] full = new int[4];

        // Scanned top first, so cleared is ascending, as removeRows needs.
        for (int row = 0; row < 20; ++row)
        {
            int col = 0;

            while (col < 10 && well[row][col] != 0)
            {
                ++col;
            }

            if (col == 10)
            {
                full[count++] = row;
            }
        }

        // With full rows, the next piece waits until removeRows.
        if (count == 0)
        {
            spawn();

            return;
        }

        cleared = new int[count];
        System.arraycopy(full, 0, cleared, 0, count);
        clearStart = Resources.currentTime;

        if (count == 4)
        {
            ApartmentScene.unlock(7, 1);
            ApartmentScene.queueGift(81);
        }
    }

    /**
     * Takes the flashed rows out, top first, so the rows below keep their index; the rows above
     * move down. Enough rows win the level.
     */
    private void removeRows()
    {
        // For example, cleared {17, 19}: removing 17 moves rows 0..16 to 1..17, and row 19 is
        // still 19.
        for (int i = 0; i < cleared.length; ++i)
        {
            for (int row = cleared[i]; row > 0; --row)
            {
                System.arraycopy(well[row - 1], 0, well[row], 0, 10);
            }

            for (int col = 0; col < 10; ++col)
            {
                well[0][col] = 0;
            }
        }

        // The rows holding blocks always stack up from the bottom, so an empty bottom row means an
        // empty well.
        boolean empty = true;

        for (int col = 0; col < 10; ++col)
        {
            if (well[19][col] != 0)
            {
                empty = false;
            }
        }

        if (empty)
        {
            ApartmentScene.unlock(7, 3);
            ApartmentScene.queueGift(83);
        }

        rows += cleared.length;
        cleared = null;

        // The level goes on with a new piece.
        if (rows < rowsPerLevel)
        {
            spawn();

            return;
        }

        // Now the number of levels won, and the index of the next fall delay.
        level++;

        // The top-up runs only while the balance is at most 300000, as in BallsGame.
        if (ApartmentScene.girl.stats[1] <= 300000)
        {
            ApartmentScene.girl.stats[1] += 50000;
        }

        if (level > bestLevel)
        {
            bestLevel = level;
        }

        if (Settings.soundOn)
        {
            Resources.music.play(2, 1);
        }

        // A level needs at least 25 pieces; fewer than three per row is a tidy level.
        if (placed < rowsPerLevel * 3)
        {
            ApartmentScene.unlock(7, 2);
            ApartmentScene.queueGift(82);
        }

        // All five delays are used up: the run is won.
        if (level == fallDelay.length)
        {
            ++stages;

            if (stages >= 2)
            {
                ApartmentScene.unlock(7, 4);
                ApartmentScene.queueGift(84);
            }

            // The game is no longer in progress. The well keeps its blocks.
            started = false;
            ApartmentScene.unlock(7, 0);
            ApartmentScene.queueGift(80);
            Midlet.updateGame();
            requestState(stateAllWon);
        }
        else
        {
            resetWell();
            Midlet.updateGame();
            requestState(stateLevelWon);
        }
    }

    private void lose()
    {
        started = false;
        // bestLevel stays, so the score survives a loss.
        level = 0;
        stages = 0;
        resetWell();
        Midlet.updateGame();

        if (Settings.soundOn)
        {
            Resources.music.play(3, 1);
        }

        requestState(stateLost);
    }

    /**
     * The next piece enters at the top; when it does not fit the game is lost.
     */
    private void spawn()
    {
        piece = nextPiece;
        // nextInt() % 7 lies in -6..6, and abs gives 0..6. For example, -13 % 7 = -6, giving 6.
        nextPiece = Math.abs(Resources.random.nextInt() % 7);
        turn = 0;
        // Box columns 3..6, the middle of the 10 columns.
        pieceX = 3;
        pieceY = 0;
        // Zero makes play restart the fall timer for this piece.
        lastFall = 0;

        if (!fits(turn, pieceX, pieceY))
        {
            lose();
        }
    }

    private void resetWell()
    {
        for (int row = 0; row < 20; ++row)
        {
            for (int col = 0; col < 10; ++col)
            {
                well[row][col] = 0;
            }
        }

        rows = 0;
        placed = 0;
        cleared = null;
        // Drawn first, so the piece spawn takes is random too; spawn then draws the next one.
        nextPiece = Math.abs(Resources.random.nextInt() % 7);
        spawn();
    }

    public final void newGame()
    {
        // bestLevel and stages are kept.
        level = 0;
        started = true;
        resetWell();
        Midlet.updateGame();
        // Goes through state 0, which loads without shifting timers.
        super.changeState(0);
    }

    public final void continueGame()
    {
        super.changeState(stateIntro);
    }

    public final boolean isPurchased()
    {
        return purchased;
    }

    public final void unlock()
    {
        purchased = true;
    }

    public final boolean hasProgress()
    {
        return started;
    }

    public final int score()
    {
        return bestLevel * 500;
    }

    /**
     * The field order must match load exactly.
     */
    public final void save(DataOutputStream out) throws IOException
    {
        out.writeBoolean(purchased);
        out.writeBoolean(started);
        out.writeLong(pauseStart);

        for (int row = 0; row < 20; ++row)
        {
            for (int col = 0; col < 10; ++col)
            {
                // Cells hold 0..7, so one byte keeps them whole, and readByte gives them back
                // unchanged.
                out.writeByte(well[row][col]);
            }
        }

        out.writeInt(piece);
        out.writeInt(turn);
        out.writeInt(pieceX);
        out.writeInt(pieceY);
        out.writeInt(nextPiece);

        if (cleared == null)
        {
            // A count of 0 stands for no flashing rows; load turns it back into null.
            out.writeInt(0);
        }
        else
        {
            out.writeInt(cleared.length);

            for (int i = 0; i < cleared.length; ++i)
            {
                out.writeInt(cleared[i]);
            }
        }

        out.writeLong(clearStart);
        out.writeLong(lastFall);
        out.writeInt(rows);
        out.writeInt(placed);
        out.writeInt(level);
        out.writeInt(bestLevel);
        out.writeInt(stages);
    }

    public final void load(DataInputStream in) throws IOException
    {
        purchased = in.readBoolean();
        started = in.readBoolean();
        pauseStart = in.readLong();

        for (int row = 0; row < 20; ++row)
        {
            for (int col = 0; col < 10; ++col)
            {
                well[row][col] = in.readByte();
            }
        }

        piece = in.readInt();
        turn = in.readInt();
        pieceX = in.readInt();
        pieceY = in.readInt();
        nextPiece = in.readInt();
        int count = in.readInt();
        // Reset first, so a record without flashing rows leaves none behind.
        cleared = null;

        if (count > 0)
        {
            cleared = new int[count];

            for (int i = 0; i < count; ++i)
            {
                cleared[i] = in.readInt();
            }
        }

        clearStart = in.readLong();
        lastFall = in.readLong();
        rows = in.readInt();
        placed = in.readInt();
        level = in.readInt();
        bestLevel = in.readInt();
        stages = in.readInt();
    }

    /**
     * The scene is pausing: only the first call stamps the pause, and play shifts the timers by
     * its length when it goes on.
     */
    public final void pause()
    {
        markPauseStart();
    }

    private void markPauseStart()
    {
        // Later calls keep the earliest stamp.
        if (pauseStart == 0)
        {
            pauseStart = Resources.currentTime;
        }
    }

    /**
     * Shifts the running timers by the time since pauseStart; timers at 0 stay "not started".
     * Without a stamped pause there is nothing to shift.
     */
    private void adjustTimers()
    {
        if (pauseStart == 0)
        {
            return;
        }

        long elapsed = Resources.currentTime - pauseStart;
        // Cleared at once, so each pause is shifted only once.
        pauseStart = 0;

        if (lastFall != 0)
        {
            lastFall += elapsed;
        }

        if (clearStart != 0)
        {
            clearStart += elapsed;
        }
    }

    /**
     * Called back by the dialogs and the level menu: stateOver, and stateAlt past level 0
     * without the purchase, end the game; 0 and stateAlt go on playing.
     */
    public final void update(Object source, int state)
    {
        if (state == stateOver || (state == stateAlt && level > 0 && !purchased))
        {
            super.active = true;
        }
        else if (state == 0 || state == stateAlt)
        {
            // Shifts out the time the dialog or menu stood, if a pause was stamped.
            adjustTimers();
            requestState(statePlay);
        }
    }

    protected final void paintContent(Graphics g)
    {
        if (currentState == 0 || currentState == stateIntro)
        {
            BallsGame.paintLoadingBox(g, progressSprite, titleLabel, dialogWidth, dialogHeight);
        }
        else if (currentState == statePlay)
        {
            // Column 11, one cell past the 10-column well. With wellX 15 and cell 14: 169.
            int nextX = wellX + (11 * cell);
            backSprite.frame = 0;
            backSprite.x = 0;
            backSprite.y = (Settings.screenHeight - backSprite.frameHeight(0)) >> 1;
            backSprite.paint(g);

            for (int row = 0; row < 20; ++row)
            {
                for (int col = 0; col < 10; ++col)
                {
                    // Frame 3 is the empty-cell ground under every cell.
                    backSprite.frame = 3;
                    backSprite.x = wellX + (col * cell);
                    backSprite.y = wellY + (row * cell);
                    backSprite.paint(g);

                    // Full rows blink between their blocks and frame 7 every 75 ms.
                    if (well[row][col] != 0)
                    {
                        // A cell holds the type plus one, and the type is the block frame, as in
                        // paintPiece.
                        blocksSprite.frame = well[row][col] - 1;

                        if (cleared != null && ((Resources.currentTime - clearStart) / 75) % 2 == 0)
                        {
                            for (int i = 0; i < cleared.length; ++i)
                            {
                                if (cleared[i] == row)
                                {
                                    blocksSprite.frame = 7;
                                }
                            }
                        }

                        blocksSprite.x = backSprite.x;
                        blocksSprite.y = backSprite.y;
                        blocksSprite.paint(g);
                    }
                }
            }

            for (int i = 0; i < 16; ++i)
            {
                backSprite.frame = 4;
                backSprite.x = nextX + ((i & 3) * cell);
                backSprite.y = wellY + ((i >> 2) * cell);
                backSprite.paint(g);
            }

            // Hidden during the flash: it is already in the well, and the next piece has not come.
            if (cleared == null)
            {
                paintPiece(g, piece, turn, wellX + (pieceX * cell), wellY + (pieceY * cell));
            }

            paintPiece(g, nextPiece, 0, nextX, wellY);
            // Five cells down: below the four-row box, one cell apart.
            levelLabel.paint(g, nextX, wellY + (5 * cell), 0);

            backSprite.frame = 2;
            backSprite.x = 0;
            backSprite.y = Settings.screenHeight - backSprite.frameHeight(2);
            backSprite.paint(g);
            backSprite.frame = 1;
            backSprite.x = Settings.screenWidth - backSprite.frameWidth(1);
            backSprite.y = Settings.screenHeight - backSprite.frameHeight(1);
            backSprite.paint(g);

            // The bar between the softkeys fills with the rows cleared on this level.
            backSprite.frame = 5;
            backSprite.x = (Settings.screenWidth - backSprite.frameWidth(5)) >> 1;
            backSprite.y = Settings.screenHeight - ((backSprite.frameHeight(1) + backSprite.frameHeight(5)) >> 1);
            backSprite.paint(g);

            // Kept so the clip can be set back after the partial bar.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // Width in proportion to the rows cleared. For example, 5 of 10 rows on an 80 px frame
            // shows 40 px. clipRect intersects the current clip.
            g.clipRect(backSprite.x, backSprite.y, (backSprite.frameWidth(6) * rows) / rowsPerLevel, backSprite.frameHeight(6));
            backSprite.frame = 6;
            backSprite.paint(g);
            g.setClip(clipX, clipY, clipWidth, clipHeight);

            if (ApartmentScene.giftActive)
            {
                ApartmentScene.giftPopup.render(g);
            }
        }
        else if (currentState == stateLevelMenu)
        {
            levelMenu.render(g);
        }
        else
        {
            menu.render(g);

            if (ApartmentScene.giftActive)
            {
                ApartmentScene.giftPopup.render(g);
            }
        }
    }

    /**
     * Draws the cells of a piece with its box's top left corner at (x, y), leaving out the cells
     * above the well.
     */
    private void paintPiece(Graphics g, int type, int turn, int x, int y)
    {
        blocksSprite.frame = type;

        for (int i = 0; i < 16; ++i)
        {
            // The next piece is drawn at wellY, so it always shows whole.
            if ((pieces[type][turn] & (0x8000 >> i)) != 0 && y + ((i >> 2) * cell) >= wellY)
            {
                blocksSprite.x = x + ((i & 3) * cell);
                blocksSprite.y = y + ((i >> 2) * cell);
                blocksSprite.paint(g);
            }
        }
    }
}
