package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the studio's contracts behind the notebook, bought into the bag and settled by their grade. */
public class StudioTest {
    private static final long DAY = 86400000L;
    private static ApartmentScene scene;
    private static AvatarMenu studio;

    @BeforeClass
    public static void newGame() throws Exception {
        scene = Phone.newGame();
        studio = ApartmentScene.studio;
        // the girl's clock hands the studio its first offers within ten seconds
        Phone.run(scene, 120, 100);
        Phone.closeNotices(scene);
    }

    private static void key(int key) {
        // 300 ms per key, so each press counts as new.
        Resources.currentTime += 300;
        Phone.press(scene, key);
    }

    private static int id(String name) throws Exception {
        return ((Number) Phone.get(scene, name)).intValue();
    }

    private static ShopItem2[] slots(String name) throws Exception {
        return (ShopItem2[]) Phone.get(studio, name);
    }

    /** The first offer in the shop's list. */
    private static ShopItem2 firstOffer() throws Exception {
        ShopItem2[] offers = slots("shopItems");
        for (int i = 0; i < offers.length; i++) {
            if (offers[i] != null) {
                return offers[i];
            }
        }
        return null;
    }

    /** The notebook's studio item; the notices of new offers, bag or history lead to the pages; left to the shop page. */
    private static void openPages() throws Exception {
        scene.update(scene, id("ACTION_STUDIO"));
        assertEquals(id("stateStudio"), scene.currentState);
        Phone.run(scene, 1, 100);
        // Up to three presses of the first softkey through the notices until the pages, state 3.
        for (int i = 0; i < 3 && studio.currentState < 3; i++) {
            key(Settings.softkey1);
            Phone.closeNotices(scene);
        }
        assertEquals(3, studio.currentState);
        TabView pages = (TabView) Phone.get(studio, "pageSwitcher");
        // Up to three steps left, to the shop tab.
        for (int i = 0; i < 3 && pages.currentTab != 0; i++) {
            key(Phone.LEFT);
        }
        assertEquals(0, pages.currentTab);
    }

    /** Back from the pages to the room. */
    private static void leave() throws Exception {
        key(Settings.softkey2);
        // Up to 100 ticks back to the room.
        for (int i = 0; i < 100 && scene.currentState != id("stateMain"); i++) {
            Phone.run(scene, 1, 100);
        }
        assertEquals(id("stateMain"), scene.currentState);
    }

    @Test
    public void anOfferBoughtIntoTheBagIsChargedItsPriceWhenItsDayPassesUnworked() throws Exception {
        scene.update(scene, id("ACTION_NOTEBOOK"));
        Phone.closeNotices(scene);
        openPages();
        // fire opens the first offer, then buy and confirm
        ShopItem2 offer = firstOffer();
        // FIRE opens the offer's detail, state 4.
        key(Phone.FIRE);
        Phone.closeNotices(scene);
        assertEquals(4, studio.currentState);
        int limit = Resources.purseScreen.spendLimit;
        key(Settings.softkey1);
        key(Settings.softkey1);
        Phone.closeNotices(scene);
        assertEquals(3, studio.currentState);
        assertSame(offer, studio.getBagItem(0));
        // Buying charges nothing yet. The price is charged only when the offer is settled.
        assertEquals(limit, Resources.purseScreen.spendLimit);
        assertFalse(offer.isGone(ApartmentScene.girl.currentTime));
        leave();

        // a day later, nothing done for it: grade 0, the price is charged and the offer goes to the history
        Resources.currentTime += offer.dayResults.length * DAY;
        Phone.run(scene, 3, 100);
        assertNull(studio.getBagItem(0));
        assertEquals(0, offer.getGrade());
        assertEquals(limit - offer.price, Resources.purseScreen.spendLimit);
        assertTrue(Arrays.asList(slots("historyItems")).contains(offer));
        // The settlement leaves something new for the notebook to show.
        assertTrue(studio.hasChanges());
    }

    @Test
    public void aBuyIsRefusedBelowThePriceAndWithAFullBag() throws Exception {
        openPages();
        ShopItem2 offer = firstOffer();
        key(Phone.FIRE);
        Phone.closeNotices(scene);
        assertEquals(4, studio.currentState);
        ItemStrip detail = (ItemStrip) Phone.get(studio, "detailScreen");

        // One below the price is refused.
        Resources.purseScreen.spendLimit = offer.price - 1;
        key(Settings.softkey1);
        key(Settings.softkey1);
        assertEquals(text(Theme.notEnoughMoneyText), popupText(detail));
        assertNull(studio.getBagItem(0));
        // A refused offer stays in the shop.
        assertSame(offer, firstOffer());
        key(Settings.softkey1);

        Resources.purseScreen.spendLimit = 1000;
        // Empty items in every slot make the bag full. The slots are emptied again below, so later
        // tests have room.
        ShopItem2[] bag = slots("bagItems");
        for (int i = 0; i < bag.length; i++) {
            bag[i] = new ShopItem2();
        }
        key(Settings.softkey1);
        assertEquals(text(Theme.bagFullText), popupText(detail));
        key(Settings.softkey1);
        assertNull(Phone.get(detail, "popup"));
        assertSame(offer, firstOffer());
        for (int i = 0; i < bag.length; i++) {
            bag[i] = null;
        }
        key(Settings.softkey2);
        leave();
    }

    private static String popupText(ItemStrip strip) throws Exception {
        return Phone.get(Phone.get(strip, "popup"), "content").toString();
    }

    private static String text(int id) {
        return new WrappedText(Resources.font, id).toString();
    }

    /**
     * Buys the offer as the studio does, records each of its days with value, and hands the studio
     * the time of its end to settle it; the girl's clock is then put back, so the room has no days
     * to replay. Returns what the settlement did to the limit.
     */
    private static int settle(ShopItem2 offer, int value) throws Exception {
        // Removed from the shop so the same offer is not both offered and in the bag.
        ShopItem2[] offers = slots("shopItems");
        for (int i = 0; i < offers.length; i++) {
            if (offers[i] == offer) {
                offers[i] = null;
            }
        }
        long start = ApartmentScene.girl.currentTime;
        slots("bagItems")[0] = offer;
        offer.setStartTime(start);
        for (int day = 0; day < offer.dayResults.length; day++) {
            offer.applyAt(start + day * DAY, value);
        }
        int limit = Resources.purseScreen.spendLimit;
        ApartmentScene.girl.currentTime = start + offer.dayResults.length * DAY;
        studio.advanceTime(ApartmentScene.girl.currentTime);
        ApartmentScene.girl.currentTime = start;
        assertNull(studio.getBagItem(0));
        // Positive when the settlement pays, negative when it charges.
        return Resources.purseScreen.spendLimit - limit;
    }

    @Test
    public void theSettlementPaysOrChargesByGradeAndGoodGradesRaiseLevelsAndSpecials() throws Exception {
        int score = studio.getScore();
        // a random offer of one day wanting 20: price 50, reward 40; grades 0 and 1 charge the price,
        // 2 pays half the reward, 3 three quarters, 4 all of it
        int[] values = {5, 15, 25, 35, 45};
        int[] paid = {-50, -50, 20, 30, 40};
        for (int grade = 0; grade < 5; grade++) {
            ShopItem2 offer = new ShopItem2(4, 0, Theme.random0Item1Name, Theme.random0Item1Desc, 12, 20, -1, -1, -1, -1, -1, -1, 1, 1, 50, 40);
            assertEquals(paid[grade], settle(offer, values[grade]));
            assertEquals(grade, offer.getGrade());
        }

        // a level offer needs grade 3: grade 2 keeps the level, grade 3 raises it and offers the next at once
        ShopItem2[] levels = (ShopItem2[]) Phone.get(studio, "type2Items");
        int level = studio.type2Level;
        int wanted = levels[level].stat1Value;
        // Five quarters of the want is grade 2 and seven quarters grade 3, as above. With a want
        // of 40, that is 50 and 70.
        settle(levels[level], wanted * 5 / 4);
        assertEquals(level, studio.type2Level);
        settle(levels[level], wanted * 7 / 4);
        assertEquals(level + 1, studio.type2Level);
        assertTrue(((boolean[][]) Phone.get(scene, "unlocked"))[1][level]);
        assertTrue("the next level is offered", Arrays.asList(slots("shopItems")).contains(levels[level + 1]));

        // a special pays nothing and is done only at grade 4
        ShopItem2 special = (ShopItem2) Phone.get(studio, "special5Item");
        // Grade 3 settles the special but leaves it undone. Nine quarters, grade 4, is needed.
        assertEquals(0, settle(special, special.stat1Value * 7 / 4));
        assertFalse(AvatarMenu.special5Done);
        assertEquals(0, settle(special, special.stat1Value * 9 / 4));
        assertTrue(AvatarMenu.special5Done);

        // two random offers with grade 3 or more, one level, one special
        assertEquals(score + 2 * 200 + (level + 1) * 100 + 500, studio.getScore());
    }

    @Test
    public void theBagAndTheSpecialsReadBackFromTheSave() throws Exception {
        long now = ApartmentScene.girl.currentTime;
        // Three days with a second stat. Started a day ago with day 0 recorded as 33, so days 1
        // and 2 are unrecorded and two days are left.
        ShopItem2 offer = new ShopItem2(4, 0, Theme.random0Item1Name, Theme.random0Item1Desc, 12, 20, 13, 30, -1, -1, -1, -1, 1, 3, 50, 40);
        offer.setStartTime(now - DAY);
        offer.applyAt(now - DAY, 33);
        slots("bagItems")[1] = offer;
        AvatarMenu.special6Done = true;
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        studio.saveGame(new DataOutputStream(saved));
        // Cleared so the asserted values can only come from the save.
        slots("bagItems")[1] = null;
        AvatarMenu.special6Done = false;

        AvatarMenu loaded = new AvatarMenu();
        loaded.loadGame(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())), (byte) 0);
        ShopItem2 read = loaded.getBagItem(1);
        assertEquals(offer.startTime, read.startTime);
        assertEquals(13, read.stat2Id);
        assertEquals(30, read.stat2Value);
        assertEquals(40, read.reward);
        assertEquals(Arrays.toString(new int[] {33, -1, -1}), Arrays.toString(read.dayResults));
        assertEquals(2, read.getDaysLeft());
        assertTrue(AvatarMenu.special6Done);
        assertEquals(studio.getScore(), loaded.getScore());
    }

    @Test
    public void aRandomOfferLeavesTheShopAfterThreeDays() throws Exception {
        ShopScreen.unlockedA = true;
        // Two days ahead, so a random offer is made with this moment as its offer time.
        long now = ApartmentScene.girl.currentTime + 2 * DAY;
        studio.advanceTime(now);
        ShopItem2 random = null;
        // Scans the 13 shop slots and keeps the last match.
        for (int i = 0; i < 13; i++) {
            ShopItem2 offer = slots("shopItems")[i];
            if (offer != null && offer.type == 4 && offer.offerTime == now) {
                random = offer;
            }
        }
        assertNotNull("a random offer", random);
        // Still offered at exactly three days. One millisecond later it is gone.
        studio.advanceTime(now + 3 * DAY);
        assertTrue(Arrays.asList(slots("shopItems")).contains(random));
        studio.advanceTime(now + 3 * DAY + 1);
        assertFalse(Arrays.asList(slots("shopItems")).contains(random));
        ShopScreen.unlockedA = false;
    }
}
