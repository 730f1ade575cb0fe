package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** Job 11: the dog, bought in the shop as the player does; then time runs and it walks its places, eats and plays. */
public class DogTest {
    /**
     * Game time is in milliseconds.
     */
    private static final long MINUTE = 60000L;
    private static MainGame game;
    private static ApartmentScene scene;

    /** A new game, and the dog bought behind the door: the shop's last category, its third item, paid in coins. */
    @BeforeClass
    public static void buyTheDog() throws Exception {
        scene = Phone.newGame();
        game = Phone.game();
        Phone.until(game, 100, 10, () -> Phone.inMain(scene));
        // Exactly the dog's price: the assert below expects 60 − 60 = 0 left.
        Resources.purseScreen.balance = 60;
        // Sprite 58 is the door; softkey1 then enters the shop.
        Phone.tap(game, ApartmentScene.roomSprites[58]);
        Phone.key(game, Settings.softkey1);
        ShopScreen shop = ApartmentScene.shop;
        // Eight RIGHT presses reach the last category, index 8; FIRE opens it and two more RIGHT
        // reach item index 2.
        for (int i = 0; i < 8; i++) {
            Phone.key(game, Phone.RIGHT);
        }
        Phone.key(game, Phone.FIRE);
        Phone.key(game, Phone.RIGHT);
        Phone.key(game, Phone.RIGHT);
        assertEquals(8, Phone.get(shop, "selectedCategory"));
        assertEquals(2, Phone.get(shop, "selectedItem"));
        Phone.key(game, Settings.softkey1);
        assertEquals(0, Resources.purseScreen.balance);
        assertTrue(ShopScreen.enabledC);
        assertNotNull(ApartmentScene.dog);
        Phone.key(game, Settings.softkey1);
        Phone.key(game, Settings.softkey2);
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));
    }

    /** What the dog does: 0 walk to a place, 1 eat, 2 play, 3 rest, 4 come to the girl. */
    private static int status() {
        try {
            return ((Number) Phone.get(ApartmentScene.dog, "status")).intValue();
        } catch (Exception e) {
            // Wrapped unchecked so status() can be called inside the until conditions.
            throw new IllegalStateException(e);
        }
    }

    /** A minute of the dog's life: the places it passes, and it stays on the home's 832 px. */
    private static Set walk(DogState dog) {
        Set places = new HashSet();
        for (int i = 0; i < 600; i++) {
            Phone.until(game, 100, 1, () -> false);
            // posX is kept in hundredths of a pixel: 832 px × 100 = 83200.
            assertTrue(dog.posX >= 0 && dog.posX < 83200);
            places.add(Integer.valueOf(dog.locationIndex));
        }
        return places;
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void theDogWalksBetweenItsPlacesAndComesToPlayWhenShePlaysWithIt() throws Exception {
        DogState dog = ApartmentScene.dog;
        assertTrue(walk(dog).size() >= 3);

        GirlScene girl = ApartmentScene.girl;
        int played = ApartmentScene.dogPlayCount;
        // The visitor action sets the girl playing, action 25; the dog joins her place with sprite
        // action 7, and the count rises once when she stops.
        scene.update(scene, ((Number) Phone.get(scene, "ACTION_VISITOR")).intValue());
        assertTrue(Phone.until(game, 100, 3000, () -> girl.actionId == 25));
        assertTrue(Phone.until(game, 100, 1000, () -> dog.locationIndex == girl.locationIndex && dog.sprite.action == 7));
        assertTrue(Phone.until(game, 100, 1500, () -> girl.actionId != 25));
        assertEquals(played + 1, ApartmentScene.dogPlayCount);
    }

    @Test
    public void unfedForFourHoursItEatsUnplayedForHalfAnHourItPlays() throws Exception {
        DogState dog = ApartmentScene.dog;
        // Five hours unfed passes the four-hour mark, and 31 minutes unplayed passes the half
        // hour.
        dog.lastFed = Resources.currentTime - 5 * 60 * MINUTE;
        dog.lastPlayed = Resources.currentTime - 31 * MINUTE;
        assertTrue(Phone.until(game, 100, 600, () -> status() == 1));
        long start = Resources.currentTime;
        // Steps of 10 s: eating lasts at least an hour and stamps lastFed within one step of its
        // end.
        assertTrue(Phone.until(game, 10000, 600, () -> status() != 1));
        assertTrue(Resources.currentTime - start >= 60 * MINUTE);
        assertEquals(Resources.currentTime, dog.lastFed, 10000);
        assertTrue(Phone.until(game, 100, 600, () -> status() == 2));
        start = Resources.currentTime;
        // Play lasts at least five minutes; lastPlayed is stamped within one 1 s step of its end.
        assertTrue(Phone.until(game, 1000, 600, () -> status() != 2));
        assertTrue(Resources.currentTime - start >= 5 * MINUTE);
        assertEquals(Resources.currentTime, dog.lastPlayed, 1000);
        // both done: a short rest after its next walk
        assertTrue(Phone.until(game, 100, 600, () -> status() == 3));
    }

    @Test
    public void theDogIsSavedWithTheGameAndAfterHoursAwayItWalksOnItsMealAndPlayRecent() throws Exception {
        DogState dog = ApartmentScene.dog;
        // saved on its way somewhere
        Phone.until(game, 100, 50, () -> false);
        // Writes the game, the dog included, to record 1 of store "game".
        Midlet.updateGame();
        byte[] saved = record();
        // the game read back from the record writes the same record again
        game.changeState(Phone.constant(MainGame.class, "stateLoad"));
        Phone.run(game, 1, 0);
        assertArrayEquals(saved, record());
        DogState loaded = ApartmentScene.dog;
        assertTrue(loaded != dog);
        assertEquals(dog.locationIndex, loaded.locationIndex);
        assertEquals(dog.posX, loaded.posX);
        assertEquals(dog.lastUpdate, loaded.lastUpdate);

        // continued five hours later: the times it last ate and played are drawn again within the last four hours and half hour
        int title = Phone.constant(MainGame.class, "stateTitle");
        assertTrue(Phone.until(game, 100, 300, () -> game.currentState == title));
        // Five hours pass while on the title.
        Resources.currentTime += 300 * MINUTE;
        Phone.press(game, Phone.RIGHT);
        Phone.press(game, Settings.softkey2);
        Resources.currentTime += 300;
        Phone.press(game, Phone.FIRE);
        scene = (ApartmentScene) Phone.get(game, "apartmentScene");
        Phone.run(game, 1, 100);
        long now = Resources.currentTime;
        // lastUpdate is set 120 minutes before now, not the 300 that passed.
        assertEquals(now - 120 * MINUTE, loaded.lastUpdate);
        assertTrue(now - loaded.lastFed < 240 * MINUTE && now - loaded.lastPlayed < 30 * MINUTE);
        assertTrue(Phone.until(game, 100, 300, () -> Phone.inMain(scene)));
        assertTrue(walk(loaded).size() >= 2);
    }
}
