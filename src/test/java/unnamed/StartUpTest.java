/*
 * Checks the game's start sequence and how it fails. The first test builds a MainGame, enters the
 * logo state, and ticks with the clock moved one second per tick until the title. It records each
 * state in order of first visit and then checks the packaged splash, the language and the text
 * table. It also checks the title leading to the sound prompt. The second test checks that a
 * missing file stays absent or raises IOException, and that an unknown language code stops the
 * language step with a RuntimeException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** Job 1: logo, splash, loading bar, title, sound prompt and main menu, with the packaged files. */
public class StartUpTest {
    @Test
    public void theStatesRunInOrderToTheMainMenu() throws Exception {
        Phone.start();
        MainGame game = new MainGame(0, 0, 0, 0);
        game.goToLogo();
        game.switchState();
        Vector states = new Vector();
        int title = Phone.constant(MainGame.class, "stateTitle");
        // At most 200 ticks; each moves the shared clock by 1000 ms so timed screens such as the
        // logo and splash run out.
        for (int i = 0; i < 200 && game.currentState != title; i++) {
            Resources.currentTime += 1000;
            game.tick();
            Integer state = new Integer(game.currentState);
            // A state seen again is not added, so the list keeps first-visit order and an extra
            // state makes the size check fail.
            if (!states.contains(state)) {
                states.addElement(state);
            }
        }
        String[] order = {"stateLogo", "stateLoad", "stateSplash", "stateLoadingBar", "stateLangInit", "stateUiInit", "stateTitle"};
        assertEquals(order.length, states.size());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], Phone.constant(MainGame.class, order[i]), ((Integer) states.elementAt(i)).intValue());
        }
        assertNotNull("the splash is packaged", Phone.get(game, "splashImage"));
        assertEquals("en", Settings.languages[Settings.languageIndex]);
        // The English table must hold at least 765 texts.
        assertTrue(Resources.texts.length >= 765);

        // any key leaves the title for the sound prompt over the main menu; yes loads the sounds
        Phone.press(game, Phone.RIGHT);
        assertEquals(Phone.constant(MainGame.class, "stateMainMenu"), game.currentState);
        ScrollList menu = (ScrollList) Phone.get(game, "menuPanel");
        assertNotNull("the sound prompt is open", menu.popup);
        // FIRE answers yes: the prompt closes, sound is on and the sounds are loaded.
        Phone.press(game, Phone.FIRE);
        assertEquals(null, menu.popup);
        assertTrue(Settings.soundOn);
        assertTrue(SoundPlayer.loaded);
        Phone.paint(game);
    }

    @Test
    public void aMissingFileStaysAbsentAndAMissingTextTableStopsTheStart() throws Exception {
        Phone.start();
        // the logo sequence ends at the first logo that is not packaged
        Resources.clearCache();
        // Queued and loaded after the cache is cleared, so no earlier entry can answer the lookup.
        Resources.enqueue("logo1.png");
        Resources.loadQueued();
        assertNull(Resources.getResource("logo1.png"));
        try {
            Resources.readFile("nothing.bin");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("nothing.bin"));
        }

        String[] languages = Settings.languages;
        // A code with no packaged text table; the finally block puts the real list back for later
        // tests.
        Settings.languages = new String[] {"xx"};
        MainGame game = new MainGame(0, 0, 0, 0);
        game.switchState();
        game.changeState(Phone.constant(MainGame.class, "stateLangInit"));
        try {
            game.tick();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Can't init language: xx", e.getMessage());
        } finally {
            Settings.languages = languages;
        }
    }
}
