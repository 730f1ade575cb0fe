package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BallsGameTest.reach;

import java.util.Arrays;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13: falling blocks, rows cleared, and the purchase after level 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the reload, which builds a second MainGame, comes last
public class TetrisGameTest {
    /** The dice always show 3: every piece is the square, which enters over columns 4 and 5. */
    private static final Random SQUARES = new Random() {
        // Only the no-argument nextInt is fixed; draws through any other Random method still come
        // from the real generator.
        public int nextInt() {
            return 3;
        }
    };

    /**
     * Shared by both tests: start() builds them once, so the second test begins on the scene the
     * first one left.
     */
    private static ApartmentScene scene;
    private static TetrisGame tetris;

    @Test
    public void pauseStopsTheFallAndBuysNothingAndAFullWellLoses() throws Exception {
        start();
        scene.update(scene, Phone.id(scene, "ACTION_TETRIS_NEW"));
        reach(scene, tetris, "statePlay");
        Phone.run(scene, 1, 100);
        Phone.game().pauseAudio(); // the host pauses the app: the scene tells the game
        // The clock jumps a minute while paused; the six frames after it must not move the piece a
        // single row.
        Resources.currentTime += 60000;
        Phone.run(scene, 6, 100);
        assertEquals("the minute away is not counted", 0, Phone.id(tetris, "pieceY"));
        assertFalse("a pause is no purchase", tetris.isPurchased());
        // Each square adds two rows over the same columns 4 and 5, so ten of them stack 20 rows
        // high.
        for (int i = 0; i < 10; i++) {
            Phone.press(scene, Phone.FIRE); // squares dropped on one another
        }
        reach(scene, tetris, "stateLost");
        Phone.press(scene, Settings.softkey1);
        assertEquals("the lost game ends at the buy screen", Phone.id(scene, "stateTetrisBuy"), scene.currentState);
        assertFalse(tetris.hasProgress());
    }

    @Test
    public void playPiecesFallRowsClearALevelIsWonPayToGoOnAndReload() throws Exception {
        start();
        scene.update(scene, Phone.id(scene, "ACTION_TETRIS_MENU"));
        assertEquals(Phone.id(scene, "stateTetrisMenu"), scene.currentState);
        Phone.press(scene, Phone.FIRE); // no game under way: the first row is a new game
        assertEquals(Phone.id(scene, "stateTetris"), scene.currentState);
        reach(scene, tetris, "statePlay");
        Phone.run(scene, 8, 100);
        assertEquals("the piece falls a row in 700 ms", 1, Phone.id(tetris, "pieceY"));

        // five squares side by side fill two rows; 25 of them win level 1
        for (int i = 0; i < 25; i++) {
            // i % 5 = 0, 1, 2, 3, 4 gives shifts -4, -2, 0, 2, 4: the five squares land on columns
            // 0-1, 2-3, 4-5, 6-7 and 8-9.
            int shift = (i % 5) * 2 - 4;
            for (int k = 0; k < Math.abs(shift); k++) {
                Phone.press(scene, shift < 0 ? Phone.LEFT : Phone.RIGHT);
            }
            Phone.press(scene, Phone.FIRE); // drops the piece at once
            if (i == 4) {
                assertEquals("two full rows flash", 2, ((int[]) Phone.get(tetris, "cleared")).length);
                // Three 100 ms frames let the flash run out before the rows are counted and the
                // bottom row is read.
                Phone.run(scene, 3, 100);
                assertEquals(2, Phone.id(tetris, "rows"));
                assertEquals("and are gone", 0, ((int[][]) Phone.get(tetris, "well"))[19][0]);
            }
            // Every fifth square completes two rows; 25 squares are 100 cells, ten full rows.
            if (i % 5 == 4) {
                Phone.run(scene, 3, 100);
                reach(scene, tetris, i == 24 ? "stateLevelWon" : "statePlay");
            }
        }
        assertEquals(1, Phone.id(tetris, "level"));
        assertEquals(500, tetris.score());
        boolean[][] awards = (boolean[][]) Phone.get(scene, "unlocked");
        assertTrue("the well emptied and a level of fewer than 30 pieces earn their awards", awards[7][3] && awards[7][2]);
        BallsGameTest.payToGoOn(scene, tetris, "Tetris", 85, "purchased");

        // a piece placed and the game left (the right softkey saves); the app starts again
        Phone.press(scene, Phone.FIRE);
        Phone.press(scene, Settings.softkey2);
        TetrisGame loaded = (TetrisGame) Phone.get(BallsGameTest.loadState(), "tetrisGame");
        assertEquals(1, Phone.id(loaded, "level"));
        assertTrue(loaded.isPurchased());
        assertTrue(loaded.hasProgress());
        assertTrue(Arrays.deepEquals((int[][]) Phone.get(tetris, "well"), (int[][]) Phone.get(loaded, "well")));
        loaded.continueGame(); // the menu's "continue"
        // At most 50 frames of 50 ms, until the loaded game is in statePlay with no transition
        // left.
        for (int i = 0; i < 50 && (loaded.currentState != Phone.id(loaded, "statePlay") || loaded.transitionPending); i++) {
            Phone.run(loaded, 1, 50);
        }
        assertEquals("level 2 goes on", "2", Phone.get(loaded, "levelLabel").toString());
    }

    private static void start() throws Exception {
        if (scene == null) {
            scene = Phone.newGame();
            tetris = (TetrisGame) Phone.get(scene, "tetrisGame");
        }
        Resources.random = SQUARES;
    }
}
