/*
 * Exercises the apartment scene's status pages, awards page, notice queue and wardrobe in one new
 * game that all tests share. Setup ticks until the scene is in its main state and closes waiting
 * notices. Tests set static game state directly, such as the girl's stats, Input.values, giftShown
 * and the cloakroom's item lists. They then open screens through scene actions, keys or taps and
 * read widget fields by reflection. The values read are compared with texts built from the game's
 * resources. The shared state carries over between tests, so some tests snapshot and restore what
 * they change.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: the status pages, the awards page and the notices; job 10: the wardrobe screen behind the notebook. */
public class StatusPagesTest {
    private static MainGame game;
    private static ApartmentScene scene;

    @BeforeClass
    public static void newGame() throws Exception {
        scene = Phone.newGame();
        game = Phone.game();
        // Ticks until the scene reaches its main state, then closes any notice the start left
        // open.
        Phone.until(game, 100, 10, () -> Phone.inMain(scene));
        Phone.closeNotices(game);
    }


    /** Runs one of the scene's actions; a screen it opens is entered on the ticks after. */
    private static void open(String action) throws Exception {
        scene.update(scene, Phone.id(scene, action));
        // Two ticks, because a screen the action opens is only entered on the following ticks.
        Phone.run(game, 2, 100);
        Phone.closeNotices(game);
    }

    /** The widgets a page lists. */
    private static Object[] items(ItemStrip page) throws Exception {
        // Only the first itemCount entries are copied, since the items array can hold more slots
        // than the page uses.
        Object[] items = new Object[((Number) Phone.get(page, "itemCount")).intValue()];
        System.arraycopy((Object[]) Phone.get(page, "items"), 0, items, 0, items.length);
        return items;
    }

    /** The bars of a page: the text each names and the value it shows. */
    private static String bars(ItemStrip page) throws Exception {
        StringBuffer bars = new StringBuffer();
        Object[] items = items(page);
        for (int i = 0; i < items.length; i++) {
            // Each bar becomes "text percent; ", in page order.
            bars.append(Phone.get(items[i], "text")).append(' ').append(Phone.get(items[i], "percent")).append("; ");
        }
        return bars.toString();
    }

    private static String text(int id) {
        return new WrappedText(Resources.font, id).toString();
    }

    @Test
    public void thePagesListTheCurrentNeedsWardrobeRankingAndSkills() throws Exception {
        int[] stats = ApartmentScene.girl.stats;
        // Values in these slots show divided by 10000; for example 470000 shows as 47 beauty and
        // 120000 as skill 12.
        int[] set = {0, 470000, 330000, 640000, 250000, 0, 0, 100000, 0, 0, 0, 0, 120000, 340000, 560000, 780000};
        System.arraycopy(set, 0, stats, 0, set.length);
        // One share per style: the ranking lists 90, 60 and 20 highest first and leaves out the
        // style with 0.
        Input.values = new int[] {20, 90, 0, 60};
        open("ACTION_OPEN_PAGES");
        TabView tabs = (TabView) Phone.get(scene, "statusMenu");
        ItemStrip[] pages = (ItemStrip[]) Phone.get(tabs, "pages");
        assertEquals(text(GameResources.STAT_SATIETY) + " 75; " + text(GameResources.STAT_VIGOR) + " 90; " + text(GameResources.STAT_MOOD) + " 64; "
            + text(GameResources.STAT_FITNESS) + " 33; " + text(GameResources.STAT_BEAUTY) + " 47; ", bars(pages[0]));
        // the ranking: highest first, an empty style left out
        assertEquals(text(Input.labels[1]) + " 90; " + text(Input.labels[3]) + " 60; " + text(Input.labels[0]) + " 20; ", bars(pages[1]));
        assertEquals(text(GameResources.SKILL_LABEL_1) + " 12; " + text(GameResources.SKILL_LABEL_2) + " 34; " + text(GameResources.SKILL_LABEL_3) + " 56; "
            + text(GameResources.SKILL_LABEL_4) + " 78; ", bars(pages[2]));

        // each tab brings its notice once
        Phone.key(game, Phone.RIGHT);
        assertEquals(1, tabs.currentTab);
        // After one RIGHT, two more bring the view back to tab 0, so the three tabs wrap around.
        Phone.key(game, Phone.RIGHT);
        Phone.key(game, Phone.RIGHT);
        assertEquals(0, tabs.currentTab);

        // Notices 18 to 20 are the ones the three tabs bring.
        assertTrue(ApartmentScene.giftShown[18] && ApartmentScene.giftShown[19] && ApartmentScene.giftShown[20]);
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));

        // nothing owned: the ranking says so
        Input.values = new int[4];
        open("ACTION_OPEN_PAGES");
        Object[] ranking = items(((ItemStrip[]) Phone.get(Phone.get(scene, "statusMenu"), "pages"))[1]);
        assertEquals(1, ranking.length);
        assertEquals(text(GameResources.TEXT_WARDROBE_EMPTY), Phone.get(ranking[0], "text").toString());
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));
    }

    @Test
    public void theAwardsPageChecksAnAwardOnceEarnedItsNoticeShowsOnce() throws Exception {
        boolean[][] unlocked = (boolean[][]) Phone.get(scene, "unlocked");
        // One more care brings the count to 100, which earns award 4 of group 5 and puts notice 74
        // at the head of the gift queue.
        ApartmentScene.aquariumCareCount = 99;
        open("ACTION_AQUARIUM");
        assertTrue(Phone.until(game, 200, 1500, () -> ApartmentScene.aquariumCareCount == 100));
        assertTrue(unlocked[5][4]);
        assertTrue(ApartmentScene.giftActive);
        assertEquals(74, ((int[]) Phone.get(scene, "giftQueue"))[((Number) Phone.get(scene, "giftHead")).intValue()]);
        Phone.closeNotices(game);

        // the star: group 5 of the eight opens on its five awards, the aquarium's checked
        open("ACTION_AWARDS");
        // Five DOWN presses reach group 5, and the first soft key opens it. Frame 9 marks an
        // unchecked award and 10 a checked one, so only the aquarium's fifth award is checked.
        for (int i = 0; i < 5; i++) {
            Phone.key(game, Phone.DOWN);
        }
        Phone.key(game, Settings.softkey1);
        assertEquals(Phone.id(scene, "stateAwardGroup"), scene.currentState);
        Object[] awards = items((ItemStrip) Phone.get(scene, "inventoryPanel"));
        int[] frames = new int[awards.length];
        for (int i = 0; i < awards.length; i++) {
            frames[i] = ((AnimatedSprite) Phone.get(awards[i], "label")).frame;
        }
        assertArrayEquals(new int[] {9, 9, 9, 9, 10}, frames);
        // Back from the group to the awards list, then to the room.
        Phone.key(game, Settings.softkey2);
        assertEquals(Phone.id(scene, "stateAwards"), scene.currentState);
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));

        // the fish once more: counted, the award stays, no second notice
        open("ACTION_AQUARIUM");
        assertTrue(Phone.until(game, 200, 1500, () -> ApartmentScene.aquariumCareCount == 101));
        assertTrue(unlocked[5][4]);
        // The second care counts and keeps the award, but no notice is active.
        assertFalse(ApartmentScene.giftActive);
    }

    @Test
    public void noticesWaitInTurnEachShowsOnceAndTheirRingWrapsAround() throws Exception {
        // the girl's life (the day an earlier test skipped) may have left a notice of hers waiting
        Phone.closeNotices(game);
        // Snapshot of which notices have been shown, put back at the end.
        boolean[] shown = (boolean[]) ApartmentScene.giftShown.clone();
        StringBuffer expected = new StringBuffer();
        for (int i = 0; i < shown.length; i++) {
            if (!shown[i]) {
                ApartmentScene.queueGift(i);
                // Every unshown notice is queued twice, yet expected names it once, so a repeat
                // must not show again.
                ApartmentScene.queueGift(i);
                expected.append(i).append(' ');
            }
        }
        StringBuffer seen = new StringBuffer();
        // Records the queue head and presses FIRE while a notice is active, at most 200 times;
        // pressing FIRE moves on to the next notice.
        for (int i = 0; i < 200 && ApartmentScene.giftActive; i++) {
            seen.append(((int[]) Phone.get(scene, "giftQueue"))[((Number) Phone.get(scene, "giftHead")).intValue()]).append(' ');
            Resources.currentTime += 300;
            Phone.press(game, Phone.FIRE);
        }
        assertEquals(expected.toString(), seen.toString());
        assertFalse(ApartmentScene.giftActive);
        ApartmentScene.queueGift(0);
        // Notice 0 is marked shown by now, so queueing it again activates nothing.
        assertFalse(ApartmentScene.giftActive);
        // the other tests' notices may come again
        System.arraycopy(shown, 0, ApartmentScene.giftShown, 0, shown.length);
    }

    @Test
    public void theWardrobeOpensFromTheNotebookShowsItsValuesClosesAndFollowsTheCloakroom() throws Exception {
        // Cloned because openWardrobe returns Input.values itself, which the purchase below
        // changes.
        int[] before = (int[]) openWardrobe().clone();
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));

        // a piece bought in the cloakroom behind the case raises the share of its style
        CloakroomScreen cloakroom = ApartmentScene.cloakroom;
        // A limit high enough for the cloakroom purchase to go through.
        Resources.purseScreen.spendLimit = 1000;
        Phone.tap(game, ApartmentScene.roomSprites[5]);
        // Tapping room sprite 5 opens the cloakroom; after a tick and closing its notices, the
        // first soft key enters the item list, state 2.
        assertTrue(Phone.until(game, 100, 200, () -> cloakroom.currentState == 1));
        Phone.run(game, 1, 100);
        Phone.closeNotices(game);
        Phone.key(game, Settings.softkey1);
        assertEquals(2, cloakroom.currentState);
        int category = cloakroom.selectedIndex;
        // The style of the piece under the cursor, found through categoryTable from its item id.
        int style = cloakroom.categoryTable.get(cloakroom.itemIds[category][((Number) Phone.get(cloakroom, "itemCursor")).intValue()]);
        int owned = cloakroom.optionIds[category].length;
        Phone.key(game, Settings.softkey1);
        // The first soft key buys the piece, adding one id to the category's owned list.
        assertEquals(owned + 1, cloakroom.optionIds[category].length);
        Phone.key(game, Settings.softkey1);
        Phone.key(game, Settings.softkey2);
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));
        int[] after = openWardrobe();
        // Only the bought piece's style share rises; every other share stays equal.
        for (int i = 0; i < before.length; i++) {
            assertTrue(i == style ? after[i] > before[i] : after[i] == before[i]);
        }
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 100, () -> Phone.inMain(scene)));
    }

    /** Opens the wardrobe from the notebook's menu and checks that its page shows its values; returns them. */
    private static int[] openWardrobe() throws Exception {
        // Taps the notebook, sprite 56, moves RIGHT to its wardrobe row and opens it with the
        // first soft key.
        Phone.tap(game, ApartmentScene.roomSprites[56]);
        Phone.key(game, Phone.RIGHT);
        Phone.key(game, Settings.softkey1);
        assertEquals(Phone.id(scene, "stateWardrobe"), scene.currentState);
        Object[] items = items((ItemStrip) Phone.get(ApartmentScene.wardrobe, "page"));
        // The first Input.values.length rows are the style shares; one row follows for each gift
        // owned.
        for (int i = 0; i < Input.values.length; i++) {
            assertEquals(text(Input.labels[i]), Phone.get(items[i], "text").toString());
            assertEquals(Input.values[i], Phone.get(items[i], "percent"));
        }
        assertEquals(Input.values.length + ApartmentScene.wardrobe.count, items.length);
        return Input.values;
    }

    @Test
    public void everyTenthOfTheClothesOwnedBringsAGiftAtMostOneADayThatStandsInTheRoom() throws Exception {
        CloakroomScreen cloakroom = ApartmentScene.cloakroom;
        Input wardrobe = ApartmentScene.wardrobe;
        int gifts = wardrobe.count;
        // every piece of categories 1 and 2 owned: six of the 27 styled pieces, two tenths
        for (int c = 1; c <= 2; c++) {
            int[] owned = new int[cloakroom.optionIds[c].length + cloakroom.itemIds[c].length];
            System.arraycopy(cloakroom.optionIds[c], 0, owned, 0, cloakroom.optionIds[c].length);
            System.arraycopy(cloakroom.itemIds[c], 0, owned, cloakroom.optionIds[c].length, cloakroom.itemIds[c].length);
            cloakroom.optionIds[c] = owned;
            cloakroom.itemIds[c] = new int[0];
        }
        // Two tenths are owned now, yet only one gift comes on this day.
        assertTrue(Phone.until(game, 200, 100, () -> wardrobe.count == gifts + 1));
        assertTrue(Input.giftsOwned[gifts]);
        // The new gift's place in the room, sprite 66 plus its index, shows the frame of that
        // index.
        assertEquals("it stands in the room at once", gifts, ApartmentScene.roomSprites[66 + gifts].sprite.frame);
        assertTrue(ApartmentScene.giftActive);
        Phone.closeNotices(game);
        // The condition is never true, so this only keeps ticking, to show that no second gift
        // arrives on the same day.
        Phone.until(game, 200, 300, () -> false);
        assertEquals(gifts + 1, wardrobe.count);

        // a day later the next one; back in the room both stand there, the next place stays empty
        open("ACTION_OPEN_PAGES");
        // The day passes while the pages are open; back in the room the scene catches up and hands
        // out the second gift.
        Resources.currentTime += 86400000L;
        Phone.key(game, Settings.softkey2);
        assertTrue(Phone.until(game, 100, 300, () -> Phone.inMain(scene)));
        assertEquals(gifts + 2, wardrobe.count);
        // Each gift adds 100 to the wardrobe's score.
        assertEquals(100 * wardrobe.count, wardrobe.score());
        for (int i = 0; i < 10; i++) {
            // Owned places show their own index as the frame and the rest show frame 10; with 2
            // gifts the frames are 0, 1, then 10 eight times.
            assertEquals(i < wardrobe.count ? i : 10, ApartmentScene.roomSprites[66 + i].sprite.frame);
        }
    }
}
