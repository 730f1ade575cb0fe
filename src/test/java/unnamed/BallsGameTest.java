package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: four-in-a-row against the computer, and its purchase after level 1. TetrisGameTest shares the helpers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the reload, which builds a second MainGame, comes last
public class BallsGameTest {
    /** The computer's dice always show 7: it plays column 7 unless it must win or block, and drops no special piece. */
    private static final Random SEVEN = new Random() {
        public int nextInt() {
            return 7;
        }
    };

    /**
     * Static, so the tests share one scene, built once by start().
     */
    private static ApartmentScene scene;
    private static BallsGame balls;

    @Test
    public void fallingPieceKeepsItsColumnWhenAnotherIsTapped() throws Exception {
        int col = newGameAndFire(0);
        // Taps the middle of column 4, at 30 px a column. The second check shows nothing fell
        // there.
        KeyState.setPointerRelease(Phone.id(balls, "boardX") + 4 * 30 + 15, 150);
        Phone.run(scene, 40, 50);
        int[][] board = (int[][]) Phone.get(balls, "board");
        assertEquals("the piece lands in the column it was dropped in", 1, board[6][col]);
        assertEquals(0, board[6][4]);
    }

    @Test
    public void firingInTheLastSecondOfTheTurnIsNoLoss() throws Exception {
        int col = newGameAndFire(19);
        Phone.run(scene, 40, 50);
        assertEquals("the turn's time stops at the drop", Phone.id(balls, "statePlay"), balls.currentState);
        assertEquals(1, ((int[][]) Phone.get(balls, "board"))[6][col]);
    }

    @Test
    public void pauseKeepsTheTurnTimeAndBuysNothingAndTheTimeRunningOutLoses() throws Exception {
        start();
        scene.update(scene, Phone.id(scene, "ACTION_BALLS_NEW"));
        reach(scene, balls, "statePlay");
        // Ten seconds, then a pause across a 60 s jump, then 9 more: 19 s of the 20 s turn are
        // counted.
        Phone.run(scene, 10, 1000);
        Phone.game().pauseAudio(); // the host pauses the app: the scene tells the game
        Resources.currentTime += 60000;
        Phone.run(scene, 9, 1000);
        assertEquals("the minute away is not counted against the 20 s turn", Phone.id(balls, "statePlay"), balls.currentState);
        assertFalse("a pause is no purchase", balls.isPaused());
        // Two more seconds pass 20 s and lose the turn.
        Phone.run(scene, 2, 1000);
        reach(scene, balls, "stateLost");
        Phone.press(scene, Settings.softkey1);
        assertEquals("the lost game ends at the buy screen", Phone.id(scene, "stateBallsBuy"), scene.currentState);
        assertFalse(balls.isStarted());
        assertEquals(0, Phone.id(balls, "level"));
    }

    @Test
    public void playAMoveWinALevelPayToGoOnAndReloadTheGameWithItsMove() throws Exception {
        start();
        scene.update(scene, Phone.id(scene, "ACTION_BALLS_MENU"));
        assertEquals(Phone.id(scene, "stateBallsMenu"), scene.currentState);
        Phone.press(scene, Phone.FIRE); // no game under way: the first row is a new game
        assertEquals(Phone.id(scene, "stateBalls"), scene.currentState);
        reach(scene, balls, "statePlay");
        int[][] board = (int[][]) Phone.get(balls, "board");
        // With the computer on 7 and blocking 5, the player's 1, 2, 3, 4 make the four.
        drop(2);
        assertEquals("the player's piece lands at the bottom", 1, board[6][2]);
        assertEquals("the computer answers", 2, board[6][7]);
        drop(3);
        drop(4);
        assertEquals("the computer blocks one end of the open three", 2, board[6][5]);
        drop(1);
        reach(scene, balls, "stateLevelWon");
        assertEquals(1, Phone.id(balls, "level"));
        assertEquals(500, balls.getScore());
        assertTrue("a four within ten turns earns its award", ((boolean[][]) Phone.get(scene, "unlocked"))[6][2]);
        // The price is 90.
        payToGoOn(scene, balls, "Balls", 90, "isPaused");

        // a piece dropped and the game left at once (the right softkey saves); the app starts again
        Phone.press(scene, Phone.FIRE);
        // Right softkey: save and leave.
        Phone.press(scene, Settings.softkey2);
        int col = Phone.id(balls, "cursorCol");
        BallsGame loaded = (BallsGame) Phone.get(loadState(), "ballsGame");
        assertEquals(1, Phone.id(loaded, "level"));
        assertTrue(loaded.isPaused());
        assertTrue(loaded.isStarted());
        loaded.continueGame(); // what the menu's "continue" calls
        board = (int[][]) Phone.get(loaded, "board");
        // Up to 100 ticks of 50 ms, 5 s of game time, for the piece to land.
        for (int i = 0; i < 100 && board[6][col] == 0; i++) {
            Phone.run(loaded, 1, 50);
        }
        assertEquals("the piece left falling is the player's", 1, board[6][col]);
        assertEquals("and wins nothing", 1, Phone.id(loaded, "level"));
    }

    /** Starts a new game, lets the turn's time run for the seconds given, and drops the player's piece. Returns its column. */
    private static int newGameAndFire(int seconds) throws Exception {
        start();
        scene.update(scene, Phone.id(scene, "ACTION_BALLS_NEW"));
        reach(scene, balls, "statePlay");
        Phone.run(scene, seconds, 1000);
        Phone.press(scene, Phone.FIRE);
        return Phone.id(balls, "cursorCol");
    }

    private static void start() throws Exception {
        if (scene == null) {
            scene = Phone.newGame();
            balls = (BallsGame) Phone.get(scene, "ballsGame");
        }
        // Set for every test, so each game draws from the fixed dice.
        Resources.random = SEVEN;
    }

    /** Moves the cursor to the column and drops the player's piece, then ticks until the player's turn or a four. */
    private static void drop(int col) throws Exception {
        for (int i = 0; i < 20 && Phone.id(balls, "cursorCol") != col; i++) {
            Phone.press(scene, Phone.id(balls, "cursorCol") < col ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(scene, Phone.FIRE);
        // At most 200 ticks of 50 ms, 10 s of game time.
        for (int i = 0; i < 200 && Phone.get(balls, "match") == null && (Phone.id(balls, "mode") != 0 || Phone.id(balls, "moveStart") != 0); i++) {
            Phone.run(scene, 1, 50);
        }
    }


    /** Ticks the scene until the mini-game shows the state, closing the notices it shows on the way. */
    static void reach(ApartmentScene scene, ScreenBase game, String state) throws Exception {
        int wanted = Phone.id(game, state);
        // Also waits for transitionPending to clear, so the state's setup has run.
        for (int i = 0; i < 200 && (game.currentState != wanted || game.transitionPending || ApartmentScene.giftActive); i++) {
            if (ApartmentScene.giftActive) {
                Phone.press(scene, Settings.softkey1);
            }
            Phone.run(scene, 1, 50);
            Phone.paint(scene); // the canvas paints every frame, and painting moves the animations on
        }
        assertEquals(wanted, game.currentState);
    }

    /**
     * From the dialog of level 1 won without the purchase: the game ends at the buy screen, the
     * price less a coin is refused with the purse, the price is paid, and the menu's first row then
     * goes on with level 2. bought names the game's purchase flag.
     */
    static void payToGoOn(ApartmentScene scene, ScreenBase game, String name, int price, String bought) throws Exception {
        Phone.press(scene, Settings.softkey1);
        assertEquals(Phone.id(scene, "state" + name + "Buy"), scene.currentState);
        // One coin short of the price.
        Resources.purseScreen.balance = price - 1;
        Phone.press(scene, Settings.softkey1);
        assertEquals("too little money opens the purse", Phone.id(scene, "state" + name + "Purse"), scene.currentState);
        assertEquals(price - 1, Resources.purseScreen.balance);
        assertEquals(Boolean.FALSE, Phone.get(game, bought));
        Phone.press(scene, Settings.softkey2);
        assertEquals(Phone.id(scene, "state" + name + "Buy"), scene.currentState);
        Resources.purseScreen.balance = price;
        Phone.press(scene, Settings.softkey1);
        // Paying the exact price empties the purse.
        assertEquals(0, Resources.purseScreen.balance);
        assertEquals(Boolean.TRUE, Phone.get(game, bought));
        Phone.press(scene, Settings.softkey1);
        Phone.press(scene, Phone.FIRE); // the menu's first row is now "continue"
        assertEquals(Phone.id(scene, "state" + name), scene.currentState);
        reach(scene, game, "statePlay");
        assertEquals("level 2 goes on", "2", Phone.get(game, "levelLabel").toString());
    }

    /** A second MainGame runs the start-up states, whose load state reads the saved record. Returns its scene. */
    static ApartmentScene loadState() throws Exception {
        MainGame game = new MainGame(0, 0, 0, 0);
        game.goToLogo();
        game.switchState();
        for (int i = 0; i < 200 && game.currentState != Phone.constant(MainGame.class, "stateTitle"); i++) {
            // Each tick moves the clock 1 s, so the timed start-up states pass. The loop is capped
            // at 200 ticks.
            Resources.currentTime += 1000;
            game.tick();
        }
        return (ApartmentScene) Phone.get(game, "apartmentScene");
    }
}
