/*
 * Drives one whole game through the Phone helpers to check the girl's stats, activities, time
 * replay, room objects and routes. A single MainGame is built once and shared, and the girl and
 * her scene carry over from test to test, so several tests first set the stats they rely on. Time
 * moves by running the game through Phone.until and Phone.run, or by adding to
 * Resources.currentTime directly. continueAfter saves, reloads and continues the game, letting the
 * restore state replay the time away.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** Jobs 4 and 5: the girl's own life and the replay of time away; the room objects and the door between the rooms. */
public class WorldTest {
    private static final long MINUTE = 60000L;
    /**
     * Created once in newGame and shared by every test.
     */
    private static MainGame game;

    @BeforeClass
    public static void newGame() throws Exception {
        ApartmentScene scene = Phone.newGame();
        game = Phone.game();
        Phone.until(game, 100, 10, () -> Phone.inMain(scene));
    }

    /** The game's scene (a continued game brings a new one). */
    private static ApartmentScene scene() throws Exception {
        return (ApartmentScene) Phone.get(game, "apartmentScene");
    }

    private static void act(ApartmentScene scene, String action) throws Exception {
        scene.update(scene, Phone.id(scene, action));
    }

    @Test
    public void statsMoveByTheMinuteANeedStartsItsActivityAndHoursAwayAreReplayed() throws Exception {
        GirlScene girl = ApartmentScene.girl;
        girl.stats[5] = 0;
        // Waits for the scheduler's first tick, so that last is a real baseline.
        Phone.until(game, 200, 50, () -> EventScheduler.lastTick != 0);
        int[] before = (int[]) girl.stats.clone();
        long last = EventScheduler.lastTick;
        // The condition is never true, so the game runs for the full span.
        Phone.until(game, 200, 900, () -> false);
        // whole minutes count, the rest of a minute waits for the next
        int minutes = (int) ((EventScheduler.lastTick - last) / MINUTE);
        assertTrue(minutes >= 2 && Resources.currentTime - EventScheduler.lastTick < MINUTE);
        int[] needs = {0, 4, 5, 6};
        for (int i = 0; i < needs.length; i++) {
            // Each need stat must have moved by exactly minutes times its delta: 3 minutes at
            // delta d adds 3d.
            assertEquals("stat " + needs[i], before[needs[i]] + minutes * EventScheduler.perMinuteDeltas[needs[i]], girl.stats[needs[i]]);
        }

        // a full need takes over when the running activity ends: she walks to the toilet and empties it
        girl.stats[6] = 1000000;
        assertTrue(Phone.until(game, 200, 4000, () -> girl.actionId == 1));
        // The toilet activity must then bring stat 6 below 10000.
        assertTrue(Phone.until(game, 200, 2000, () -> girl.stats[6] < 10000));
        assertEquals(Place.TOILET, girl.locationIndex);

        // saved, closed, opened three hours later: the continued game replays the hours away
        girl.stats[6] = 990000;
        before = (int[]) girl.stats.clone();
        GirlScene saved = continueAfter(180 * MINUTE);
        // The restored clock is within a second of the present, so the replay ran up to now.
        assertTrue(Resources.currentTime - saved.currentTime <= 1000);
        // Tolerances of 20 and 4000 allow for the replayed activities changing these stats beyond
        // the per-minute rate.
        assertEquals(before[0] + 180 * EventScheduler.perMinuteDeltas[0], saved.stats[0], 20);
        assertEquals(before[4] + 180 * EventScheduler.perMinuteDeltas[4], saved.stats[4], 4000);
        assertTrue("the toilet on the way", saved.stats[6] < 500000);
    }

    @Test
    public void twoDaysAwayAreReplayedWithOneDirtMarkADayAtMost() throws Exception {
        int[] needs = (int[]) ApartmentScene.girl.stats.clone();
        // Clears the marks and restarts the dirt clock, so that only marks made during the 48
        // hours are counted; one a day allows at most 2.
        Arrays.fill(ApartmentScene.dirtPositions, 0);
        ApartmentScene.lastDirtTime = ApartmentScene.girl.currentTime;
        GirlScene girl = continueAfter(48 * 60 * MINUTE);
        int marks = 0;
        for (int i = 0; i < ApartmentScene.dirtPositions.length; i++) {
            marks += ApartmentScene.dirtPositions[i] != 0 ? 1 : 0;
        }
        assertTrue(marks + " marks", marks <= 2);
        // her needs as they were before, so that a coma two days alone brought ends
        System.arraycopy(needs, 0, girl.stats, 0, needs.length);
        assertTrue(Phone.until(game, 200, 300, () -> girl.actionId != 29));
    }

    /** Saves, closes and continues the game after the time away; returns the girl once the replay has shown her room. */
    private static GirlScene continueAfter(long away) throws Exception {
        Midlet.updateGame();
        int title = Phone.constant(MainGame.class, "stateTitle");
        game.changeState(Phone.constant(MainGame.class, "stateLoad"));
        // Waits for the title state before time is added, so the time away passes while the game
        // is closed.
        assertTrue(Phone.until(game, 100, 300, () -> game.currentState == title));
        Resources.currentTime += away;
        Phone.press(game, Phone.RIGHT);
        Phone.press(game, Settings.softkey2);
        Resources.currentTime += 300;
        Phone.press(game, Phone.FIRE);
        ApartmentScene scene = scene();
        // The continued game opens a new scene in its restore state, where the replay runs.
        assertEquals(Phone.id(scene, "stateRestore"), scene.currentState);
        assertTrue(Phone.until(game, 100, 3000, () -> Phone.inMain(scene)));
        return ApartmentScene.girl;
    }

    @Test
    public void aNewGirlsStatsMoveFromHerFirstMinuteHoweverLongTheLastGameWasLeft() throws Exception {
        // back to the main menu for a day, then "new game", asked and confirmed
        Phone.key(game, Settings.softkey2);
        assertEquals(Phone.constant(MainGame.class, "stateMainMenu"), game.currentState);
        // A day passes while the game sits at the menu.
        Resources.currentTime += 24 * 60 * MINUTE;
        ScrollList menu = (ScrollList) Phone.get(game, "menuPanel");
        // Moves down at most ten rows, stopping at the row whose action is actionContinue. The
        // bound keeps the loop from running forever if no such row exists.
        for (int i = 0; i < 10 && ((int[]) Phone.get(menu, "rowActions"))[((Number) Phone.get(menu, "selectedRow")).intValue()]
                != Phone.constant(MainGame.class, "actionContinue"); i++) {
            Phone.key(game, Phone.DOWN);
        }
        Phone.key(game, Phone.FIRE);
        Phone.key(game, Phone.FIRE);
        ApartmentScene scene = scene();
        assertTrue(Phone.until(game, 100, 300, () -> Phone.inMain(scene)));
        GirlScene girl = ApartmentScene.girl;
        Phone.until(game, 200, 300, () -> false);
        // After about one minute, stat 4 must be about 300000 plus one minute's delta and stat 6
        // about one delta. The day spent at the menu therefore adds nothing to the new girl's
        // stats.
        assertEquals(300000 + EventScheduler.perMinuteDeltas[4], girl.stats[4], EventScheduler.perMinuteDeltas[4]);
        assertEquals(EventScheduler.perMinuteDeltas[6], girl.stats[6], EventScheduler.perMinuteDeltas[6]);
    }

    @Test
    public void aRequestCancelsTheRunningActivityComaAtZeroHealthOverridesRequestsUntilHealthReturns() throws Exception {
        ApartmentScene scene = scene();
        GirlScene girl = ApartmentScene.girl;
        act(scene, "ACTION_AQUARIUM");
        assertTrue(Phone.until(game, 200, 1500, () -> girl.actionId == 8));
        // At zero health the coma (action 29) replaces the running aquarium activity, even though
        // a toilet request comes next.
        girl.stats[3] = 0;
        act(scene, "ACTION_TOILET");
        assertTrue(Phone.until(game, 200, 300, () -> girl.actionId == 29));
        // A pending action of -1 means the toilet request was dropped, not queued.
        assertEquals(-1, Phone.get(girl, "pendingAction"));
        act(scene, "ACTION_BED");
        Phone.until(game, 1000, 600, () -> false);
        // The bed request made during the coma is ignored as well.
        assertEquals(29, girl.actionId);
        girl.stats[3] = 60000;
        assertTrue(Phone.until(game, 200, 300, () -> girl.actionId != 29));
    }

    @Test
    public void smokingAndDrinkingEndOnlyAfterTheThirdCancelWithinTwoDays() throws Exception {
        GirlScene girl = ApartmentScene.girl;
        // Health is kept high so that no coma interrupts the behaviours.
        girl.stats[3] = 500000;
        girl.hasSmokingHabit = true;
        girl.hasDrinkingHabit = true;
        // Clears earlier cancel times, so that only the three cancels below count.
        Arrays.fill(girl.smokeCancelTimes, 0L);
        Arrays.fill(girl.drinkCancelTimes, 0L);
        for (int i = 0; i < 3; i++) {
            assertTrue("cancel " + i, girl.hasSmokingHabit && girl.hasDrinkingHabit);
            // Smoking is behaviour 32, cancelled at stage 58; drinking is behaviour 33, cancelled
            // at stage 59. Both habits must survive the first two rounds.
            cancelAt(32, 58);
            cancelAt(33, 59);
        }
        assertFalse(girl.hasSmokingHabit || girl.hasDrinkingHabit);
    }

    /** Starts the behaviour, and once it reaches its stage, a request for the bed cancels it. */
    private static void cancelAt(int behaviour, int stage) throws Exception {
        GirlScene girl = ApartmentScene.girl;
        girl.setPendingAction(behaviour);
        assertTrue(Phone.until(game, 200, 3000, () -> girl.actionId == behaviour && EventScheduler.getStage() == stage));
        act(scene(), "ACTION_BED");
        // Action 0 is the bed's activity, as in the sleep test, so the request has taken over.
        assertTrue(Phone.until(game, 200, 300, () -> girl.actionId == 0));
    }

    @Test
    public void sleepRestoresEnergyWhetherWatchedOrReplayed() throws Exception {
        ApartmentScene scene = scene();
        GirlScene girl = ApartmentScene.girl;
        // Low energy and full sleepiness, so that the bed leads to sleep.
        girl.stats[2] = 300000;
        girl.stats[5] = 1000000;
        act(scene, "ACTION_BED");
        // Stage 3 of the bed activity is the sleep itself.
        assertTrue(Phone.until(game, 200, 3000, () -> girl.actionId == 0 && EventScheduler.getStage() == 3));
        int energy = girl.stats[2];
        Phone.until(game, 1000, 300, () -> false);
        assertTrue(girl.stats[2] > energy);

        // an hour on the status pages: the sleep goes on in the replay
        energy = girl.stats[2];
        int sleepiness = girl.stats[5];
        act(scene, "ACTION_OPEN_PAGES");
        Phone.run(game, 2, 100);
        // An hour passes while the status pages are open; closing them replays it.
        Resources.currentTime += 60 * MINUTE;
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));
        assertEquals(0, girl.actionId);
        // The replay keeps her asleep (action 0), adds over 100000 energy and lowers sleepiness.
        assertTrue(girl.stats[2] > energy + 100000 && girl.stats[5] < sleepiness);
    }

    @Test
    public void anObjectStartsItsActivityOrOpensItsScreenAndTheDoorLeadsToTheSportsHall() throws Exception {
        ApartmentScene scene = scene();
        GirlScene girl = ApartmentScene.girl;
        act(scene, "ACTION_BED");
        assertTrue(Phone.until(game, 200, 1500, () -> girl.actionId == 0));
        assertTrue(Phone.until(game, 200, 1500, () -> girl.locationIndex == Place.BED));

        // the door's menu: its first entry opens the shop, the second takes her to the sports hall
        ShopScreen.expiryD = Resources.currentTime + 86400000L;
        Phone.tap(game, ApartmentScene.roomSprites[58]);
        assertNotNull(Phone.get(scene, "overlay"));
        // The first entry of the door's menu opens the shop.
        Phone.key(game, Settings.softkey1);
        assertEquals(Phone.id(scene, "stateShop"), scene.currentState);
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));
        Phone.tap(game, ApartmentScene.roomSprites[58]);
        // Moves to the second entry, which leads to the sports hall.
        Phone.key(game, Phone.RIGHT);
        Phone.key(game, Settings.softkey1);
        assertTrue(Phone.until(game, 200, 1000, () -> ApartmentScene.room == 2 && Phone.inMain(scene)));
        // Room 2 has a 10-column tile map, and arriving there starts action 13.
        assertEquals(10, ApartmentScene.tileMap.columns);
        assertEquals(13, girl.actionId);

        // the sports hall's door: the shower is at home
        Phone.tap(game, ApartmentScene.sportsSprites[12]);
        Phone.key(game, Settings.softkey1);
        assertTrue(Phone.until(game, 200, 1000, () -> ApartmentScene.room == 0 && Phone.inMain(scene)));
        // Back home, action 5 (the shower, per the comment above) starts.
        assertEquals(5, girl.actionId);
    }

    @Test
    public void whatIsMissingOpensTheShopOnItTheTableAndTheStudioChooseByStockAndInterest() throws Exception {
        ApartmentScene scene = scene();
        ShopScreen shop = ApartmentScene.shop;
        GirlScene girl = ApartmentScene.girl;
        ShopScreen.levelA = 0;
        act(scene, "ACTION_KITCHEN_ITEM_3");
        assertEquals(Phone.id(scene, "stateShop"), scene.currentState);
        assertEquals(0, Phone.get(shop, "selectedCategory"));
        // With levelA at 0, kitchen item 3 opens the shop at category 0, item 2.
        assertEquals(2, Phone.get(shop, "selectedItem"));
        ShopScreen.expiryF = 0;
        ShopScreen.expiryG = 0;
        act(scene, "ACTION_DOOR_ITEM_3");
        // With both expiries at 0, door item 3 opens shop category 7.
        assertEquals(7, Phone.get(shop, "selectedCategory"));

        ShopScreen.expiryG = Resources.currentTime + 86400000L;
        // With expiryG ahead, door item 3 becomes an activity: 26 when stat 9 exceeds stat 10,
        // otherwise 9.
        girl.stats[9] = girl.stats[10] + 1;
        act(scene, "ACTION_DOOR_ITEM_3");
        assertEquals(26, Phone.get(girl, "pendingAction"));
        girl.stats[9] = girl.stats[10];
        act(scene, "ACTION_DOOR_ITEM_3");
        assertEquals(9, Phone.get(girl, "pendingAction"));
        ShopScreen.levelD = 1;
        act(scene, "ACTION_TABLE");
        // The table gives 34 when levelD is 1 and 20 when it is 0.
        assertEquals(34, Phone.get(girl, "pendingAction"));
        ShopScreen.levelD = 0;
        act(scene, "ACTION_TABLE");
        assertEquals(20, Phone.get(girl, "pendingAction"));
        // Two presses of softkey2 leave the shop and return to the main room.
        Phone.key(game, Settings.softkey2);
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));
    }

    @Test
    public void everyRouteRunsFromItsStartToItsEndAlongAFloorOrOverALink() {
        // Pairs of places joined by stairs, a ladder or a door. A step of a route is valid only
        // over one of these, or between places in the same room at the same posY.
        int[][] links = {{Place.HOME_STAIRS_TOP, Place.HOME_STAIRS_FOOT}, {Place.LADDER_FOOT, Place.LADDER_TOP}, {Place.STUDIO_STAIRS_FOOT, Place.STUDIO_STAIRS_TOP},
            {Place.HOME_DOOR, Place.SPORTS_HALL_DOOR}, {Place.HOME_DOOR, Place.STUDIO_DOOR}};
        for (int from = 0; from < Place.places.length; from++) {
            for (int to = 0; to < Place.places.length; to++) {
                int[] route = Place.route(from, to);
                assertEquals(from, route[0]);
                assertEquals(to, route[route.length - 1]);
                // Every ordered pair is checked, and a route from a place to itself must be that
                // place alone.
                assertTrue(from != to || route.length == 1);
                for (int i = 1; i < route.length; i++) {
                    Place a = Place.places[route[i - 1]];
                    Place b = Place.places[route[i]];
                    boolean link = false;
                    for (int k = 0; k < links.length; k++) {
                        // A link counts in either direction.
                        link |= links[k][0] == route[i - 1] && links[k][1] == route[i] || links[k][1] == route[i - 1] && links[k][0] == route[i];
                    }
                    assertTrue(from + " to " + to, link || a.room == b.room && a.posY == b.posY);
                }
            }
        }
        // the dog strolls to any of the first twenty: they are at home
        for (int i = 0; i < 20; i++) {
            // The first twenty places are all in room 0, the home.
            assertEquals(0, Place.places[i].room);
        }
    }
}
