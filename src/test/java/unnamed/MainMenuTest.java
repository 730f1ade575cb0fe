/*
 * Drives the game's main menu through the emulated phone and checks what it does and what it
 * stores in the record store "game". Each test builds a fresh MainGame on the Midlet with
 * restart(), leaves the title with sound off, then moves the list cursor and fires rows with 300
 * ms between keys so that each counts as a new press. Settings, the saved game and the survey flag
 * are written by Midlet.updateGame and read back by a later restart. Tests share the record store,
 * the static settings and the game clock, so a test that needs no save calls forgetTheSave first.
 * URLs that the game opens are caught from the emulator's messages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import phone.Midlet;

/** Jobs 2, 3 and 17: settings kept in the save, new game and continue, the pages, the WAP link and the survey. */
public class MainMenuTest {
    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000.
     */
    private static final long WEEK = 604800000L;

    private static int id(String name) throws Exception {
        return Phone.constant(MainGame.class, name);
    }

    /** Restarts the phone's game: a new MainGame on the Midlet, booted from its logo to the title; it reads the record "game". */
    private static MainGame restart() throws Exception {
        Phone.start();
        MainGame game = new MainGame(0, 0, 0, 0);
        // Putting the new game into the Midlet's static field means Phone.game() and the Midlet's
        // own calls see this instance.
        Field field = Midlet.class.getDeclaredField("game");
        field.setAccessible(true);
        field.set(null, game);
        game.goToLogo();
        game.switchState();
        // At most 200 ticks of 1000 game ms each; if the title is never reached this still
        // returns, and the caller's later asserts fail.
        for (int i = 0; i < 200 && game.currentState != id("stateTitle"); i++) {
            Phone.run(game, 1, 1000);
        }
        return game;
    }

    /** Any key leaves the title; the sound prompt is answered with the right softkey (no sound). */
    private static void leaveTitle(MainGame game) {
        Phone.press(game, Phone.RIGHT);
        key(game, Settings.softkey2);
    }

    /** A key for one tick, a little later than the last, so lists take it as a new press. */
    private static void key(ScreenBase screen, int key) {
        Resources.currentTime += 300;
        Phone.press(screen, key);
    }

    /** Moves the list's cursor down to the row of that action and fires it. */
    private static void choose(MainGame game, String list, String action) throws Exception {
        // Up to 12 downward moves; if the row is not reached by then, the assert below fails.
        for (int i = 0; i < 12 && !action.equals(selected(game, list)); i++) {
            key(game, Phone.DOWN);
        }
        assertEquals(action, selected(game, list));
        key(game, Phone.FIRE);
        // An extra tick after the press, so the fired row's effect is in place before the caller
        // checks the state.
        game.tick();
    }

    /** Opens a page from a list: it is up and paints. */
    private static void open(MainGame game, String list, String action, String state) throws Exception {
        choose(game, list, action);
        assertEquals(state, id(state), game.currentState);
        Phone.paint(game);
    }

    /** The right softkey: back, or no. */
    private static void back(MainGame game) {
        key(game, Settings.softkey2);
        game.tick();
    }

    /** The name of the action in the selected row of the list, null when no row has it. */
    private static String selected(MainGame game, String list) throws Exception {
        ScrollList menu = (ScrollList) Phone.get(game, list);
        int action = ((int[]) Phone.get(menu, "rowActions"))[((Number) Phone.get(menu, "selectedRow")).intValue()];
        // Maps the row's action number back to a name by scanning MainGame's "action…" constants;
        // if two constants share a number, the first one returned by getDeclaredFields wins.
        for (Field field : MainGame.class.getDeclaredFields()) {
            if (field.getName().startsWith("action") && id(field.getName()) == action) {
                return field.getName();
            }
        }
        return null;
    }

    private static boolean hasRow(MainGame game, String action) throws Exception {
        ScrollList menu = (ScrollList) Phone.get(game, "menuPanel");
        int[] actions = (int[]) Phone.get(menu, "rowActions");
        // Only the first rowCount entries are live rows; entries past that are not checked.
        for (int i = 0; i < ((Number) Phone.get(menu, "rowCount")).intValue(); i++) {
            if (actions[i] == id(action)) {
                return true;
            }
        }
        return false;
    }

    private static void forgetTheSave() throws Exception {
        // The emulator must be running before RecordStore can be used; a missing store throws, and
        // that is ignored.
        Phone.start();
        try {
            RecordStore.deleteRecordStore("game");
        } catch (Exception absent) {
        }
    }

    private static DataInputStream record() throws Exception {
        // With false the store is not created, so this throws when no save exists; the record is
        // then decoded with the game's key.
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new XorInputStream(new ByteArrayInputStream(data), Settings.resKey));
    }

    /** Collects the URLs the game hands to the phone's platformRequest (MicroEmulator reports each one). */
    private static Vector urls() {
        final Vector urls = new Vector();
        // Each call adds its own listener feeding its own Vector; the URL is the text after "URL:
        // " (five characters).
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                if (text.indexOf("URL: ") >= 0) {
                    urls.addElement(text.substring(text.indexOf("URL: ") + 5));
                }
            }
        });
        return urls;
    }

    private static void awaitOne(Vector urls) throws InterruptedException {
        // Waits at most 100 × 20 ms, about 2 s, and returns even with nothing caught, so a
        // following elementAt(0) fails.
        for (int i = 0; i < 100 && urls.isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aChangedSettingIsSavedAndReadBack() throws Exception {
        MainGame game = restart();
        leaveTitle(game);
        assertFalse(Settings.soundOn);
        // The row with actionHelp opens the page with state stateSettings; the cursor starts on
        // the sound row, where RIGHT turns sound on.
        open(game, "menuPanel", "actionHelp", "stateSettings");
        key(game, Phone.RIGHT);
        assertTrue("sound on", Settings.soundOn);
        assertTrue("the sounds are loaded", SoundPlayer.loaded);
        // Two rows down is the vibration toggle.
        key(game, Phone.DOWN);
        key(game, Phone.DOWN);
        boolean vibration = Settings.vibrationOn;
        key(game, Phone.RIGHT);
        assertEquals(!vibration, Settings.vibrationOn);
        back(game);
        assertEquals(id("stateMainMenu"), game.currentState);
        // Writes the record that the restart below reads.
        Midlet.updateGame();

        // a restarted phone starts from the defaults, then reads the record
        Settings.soundOn = false;
        // Setting the statics back means the asserts below can only pass if the restart read them
        // from the record.
        Settings.vibrationOn = vibration;
        game = restart();
        assertTrue(Settings.soundOn);
        assertEquals(!vibration, Settings.vibrationOn);
        leaveTitle(game);
        choose(game, "menuPanel", "actionHelp");
        // In the toggle, index 0 is off and 1 is on; for example, if vibration started on, it is
        // now off, so 0 is expected.
        assertEquals(vibration ? 0 : 1, ((ChoiceItem) Phone.get(game, "vibroToggle")).selected);
    }

    @Test
    public void theRecordHoldsThePurseThenTheSettingsBlock() throws Exception {
        Phone.start();
        MainGame game = Phone.game();
        Resources.purseScreen.balance = 1234;
        Resources.purseScreen.spendLimit = 56;
        Settings.soundLevel = 3;
        Settings.soundOn = true;
        Settings.musicOn = false;
        Settings.vibrationOn = true;
        Midlet.updateGame();
        DataInputStream in = record();
        assertEquals(1234, in.readInt());
        assertEquals(56, in.readInt());
        // The purse is followed by a count byte and that many UTF strings, which are skipped; a
        // count of zero or less skips none.
        for (int n = in.readByte(); n > 0; n--) {
            in.readUTF();
        }
        assertEquals("version", 0, in.readByte());
        assertEquals("language", 0, in.readByte());
        assertEquals("intro", Phone.get(game, "introDone"), Boolean.valueOf(in.readBoolean()));
        assertEquals("survey", Phone.get(game, "surveyDone"), Boolean.valueOf(in.readBoolean()));
        // The clock is not moved between updateGame and this read, so the stored time equals it.
        assertEquals("save time", Resources.currentTime, in.readLong());
        assertEquals("volume", 3, in.readInt());
        assertTrue("sound", in.readBoolean());
        assertFalse("music", in.readBoolean());
        assertTrue("vibration", in.readBoolean());
    }

    @Test
    public void aSavedGameContinuesWithItsStateNewGameAsksFirst() throws Exception {
        forgetTheSave();
        restart();
        Phone.newGame();
        MainGame game = Phone.game();
        // a minute of the girl's life, then the save that Exit makes
        Phone.run(game, 600, 100);
        long born = ApartmentScene.girl.gameStartTime;
        int[] stats = (int[]) ApartmentScene.girl.stats.clone();
        Midlet.updateGame();
        long saved = Resources.currentTime;

        game = restart();
        leaveTitle(game);
        // "continue" is refused while the clock stands before the last save
        Resources.currentTime = saved - 60000;
        // With the clock a minute before the save, firing this row only opens a popup and the menu
        // stays; FIRE then closes the popup.
        choose(game, "menuPanel", "actionNewGame");
        ScrollList menu = (ScrollList) Phone.get(game, "menuPanel");
        assertNotNull(menu.popup);
        assertEquals(id("stateMainMenu"), game.currentState);
        key(game, Phone.FIRE);
        assertNull(menu.popup);

        Resources.currentTime = saved + 60000;
        choose(game, "menuPanel", "actionNewGame");
        assertEquals(id("stateGame"), game.currentState);
        ApartmentScene scene = (ApartmentScene) Phone.get(game, "apartmentScene");
        // At most 500 ticks of 100 ms for the room to load.
        for (int i = 0; i < 500 && scene.currentState != ((Number) Phone.get(scene, "stateMain")).intValue(); i++) {
            Phone.run(game, 1, 100);
        }
        assertEquals(born, ApartmentScene.girl.gameStartTime);
        for (int i = 0; i < stats.length; i++) {
            // The ints are compared as doubles with a delta of 100000, allowing for stat changes
            // while the room reloads.
            assertEquals("stat " + i, stats[i], ApartmentScene.girl.stats[i], 100000);
        }

        // back in the menu, "new game" asks first; only yes starts one
        for (int i = 0; i < 20 && game.currentState != id("stateMainMenu"); i++) {
            // FIRE closes a gift notice if one is shown; otherwise the right softkey steps back
            // toward the menu.
            key(game, ApartmentScene.giftActive ? Phone.FIRE : Settings.softkey2);
            game.tick();
        }
        choose(game, "menuPanel", "actionContinue");
        menu = (ScrollList) Phone.get(game, "menuPanel");
        assertNotNull(menu.popup);
        // The popup alone keeps the old game; only FIRE replaces it, which gives a new start time.
        assertEquals(born, ApartmentScene.girl.gameStartTime);
        key(game, Phone.FIRE);
        assertEquals(id("stateGame"), game.currentState);
        assertTrue(ApartmentScene.girl.gameStartTime != born);
    }

    @Test
    public void aNewGameStillComesFromTheMenuAfterItsFirstTick() throws Exception {
        forgetTheSave();
        MainGame game = restart();
        leaveTitle(game);
        // With no save, this row starts the game straight away, without a popup.
        choose(game, "menuPanel", "actionContinue");
        assertEquals(id("stateGame"), game.currentState);
        assertEquals(id("stateMainMenu"), game.previousState);
    }

    @Test
    public void aTappedRowIsTheOneTheKeysTakeAfterwards() throws Exception {
        MainGame game = restart();
        leaveTitle(game);
        ScrollList menu = (ScrollList) Phone.get(game, "menuPanel");
        int[] actions = (int[]) Phone.get(menu, "rowActions");
        int row = 0;
        while (actions[row] != id("actionAbout")) {
            row++;
        }
        // the row's middle, below the list's header row, as ScrollList lays them out
        int rowHeight = Resources.sprites[menu.anchor].frameHeight(16);
        int arrowHeight = Resources.sprites[menu.anchor].frameHeight(11);
        // Three arrow heights, plus half of the height left after four arrows and visibleRows + 2
        // rows. For example, with height 300, arrowHeight 8, rowHeight 20 and 10 visible rows:
        // (300 − 32 − 240) >> 1 = 14, so top = 24 + 14 = 38.
        int top = arrowHeight * 3 + ((menu.height - (arrowHeight << 2) - (Phone.id(menu, "visibleRows") + 2) * rowHeight) >> 1);
        // row + 1 skips the header row, and rowHeight / 2 aims at the middle of the row; for row 2
        // in the example above, y is menu.y + 38 + 60 + 10.
        KeyState.setPointerRelease(menu.x + menu.width / 2, menu.y + top + rowHeight * (row + 1) + rowHeight / 2);
        game.tick();
        assertEquals(id("stateRanking"), game.currentState);
        back(game);
        // FIRE fires the row the tap selected, so the same page opens again.
        key(game, Phone.FIRE);
        game.tick();
        assertEquals(id("stateRanking"), game.currentState);
    }

    @Test
    public void thePagesOpenAndTheWapLinkGoesToPlatformRequest() throws Exception {
        Vector urls = urls();
        MainGame game = restart();
        leaveTitle(game);
        open(game, "menuPanel", "actionAbout", "stateRanking");
        back(game);
        open(game, "menuPanel", "actionBack", "stateHelp");
        // These pages use a second list, mainMenu, not menuPanel.
        open(game, "mainMenu", "actionMedals", "stateAbout");
        back(game);
        open(game, "mainMenu", "actionShop", "stateStats");
        ItemStrip help = (ItemStrip) Phone.get(game, "helpPanel");
        String version = Phone.get(((Object[]) Phone.get(help, "items"))[0], "text").toString();
        // The version is inside the first item's text, not at its start, and the text ends with
        // the text for Theme.versionIndex.
        assertTrue(version, version.indexOf(game.getVersion()) > 0);
        assertTrue(version, version.endsWith(new WrappedText(Resources.font, Theme.versionIndex).toString()));
        back(game);
        back(game);
        assertEquals(id("stateMainMenu"), game.currentState);

        choose(game, "menuPanel", "actionWapLink");
        awaitOne(urls);
        assertEquals(Phone.get(game, "wapGamesUrl"), urls.elementAt(0));
        // The link is handed to the platform and the Midlet keeps running in the menu.
        assertTrue(Midlet.running);
        assertEquals(id("stateMainMenu"), game.currentState);
    }

    @Test
    public void theSurveyIsOfferedAWeekIntoTheGameUntilTaken() throws Exception {
        Vector urls = urls();
        forgetTheSave();
        MainGame game = restart();
        // With no save, the survey row is missing at first.
        assertFalse(hasRow(game, "actionSurvey"));
        // A week and a minute later, the restarted menu shows the survey row.
        Resources.currentTime += WEEK + 60000;
        game = restart();
        assertTrue(hasRow(game, "actionSurvey"));
        leaveTitle(game);
        choose(game, "menuPanel", "actionSurvey");
        // A second FIRE after the row is chosen leads to the survey URL.
        key(game, Phone.FIRE);
        awaitOne(urls);
        assertEquals(Phone.get(game, "surveyUrl"), urls.elementAt(0));
        assertFalse(hasRow(game, "actionSurvey"));
        // Once the survey is taken, the row stays gone after another week and another restart.
        Resources.currentTime += WEEK;
        restart();
        assertFalse(hasRow(Phone.game(), "actionSurvey"));
    }
}
