package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: the shop behind the door. */
public class ShopTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    private static ApartmentScene scene;
    private static ShopScreen shop;

    @BeforeClass
    public static void newGame() throws Exception {
        scene = Phone.newGame();
        shop = (ShopScreen) Phone.get(scene, "shop");
    }


    /** A key for one tick, a little later than the last, so lists take it as a new press. */
    private static void key(ScreenBase screen, int key) {
        Resources.currentTime += 300;
        Phone.press(screen, key);
    }

    /** Opens the shop on one item, as the scene does for a room object whose stock is missing. */
    private static void open(int category, int item) {
        // One tick enters the item, and the notices it brings are closed.
        shop.openCategory(category, item);
        Phone.run(shop, 1, 100);
        Phone.closeNotices(shop);
    }

    /** Opens the shop on one item and buys it. */
    private static void buy(int category, int item) {
        open(category, item);
        // Two presses of the first softkey complete a purchase.
        key(shop, Settings.softkey1);
        key(shop, Settings.softkey1);
    }

    @Test
    public void aPurchaseChargesCoinsOrLimitAndGrantsTheStockTooLittleMoneyIsRefused() throws Exception {
        PurseScreen purse = Resources.purseScreen;
        // Three coins, less than the chicken's 5.
        purse.balance = 3;
        // The door first, its notices closed, then the shop behind it.
        scene.update(scene, Phone.id(scene, "ACTION_DOOR"));
        Phone.closeNotices(scene);
        scene.update(scene, Phone.id(scene, "ACTION_DOOR_SHOP"));
        assertEquals(Phone.id(scene, "stateShop"), scene.currentState);
        assertEquals(0, shop.currentState);
        // FIRE on the shop's first state opens the list, state 1, on category 0.
        key(scene, Phone.FIRE);
        Phone.closeNotices(scene);
        assertEquals(1, shop.currentState);
        assertEquals(0, Phone.get(shop, "selectedCategory"));

        // the chicken costs 5 coins: with 3 the purse opens on its "not enough" page and nothing is granted
        key(scene, Phone.RIGHT);
        key(scene, Phone.RIGHT);
        assertEquals(2, Phone.get(shop, "selectedItem"));
        // Kept to show that a refused buy changes neither the limit nor the stock.
        int limit = purse.spendLimit;
        int chicken = ShopScreen.levelA;
        key(scene, Settings.softkey1);
        assertEquals(2, shop.currentState);
        assertEquals(0, purse.currentState);
        assertEquals(3, purse.balance);
        assertEquals(chicken, ShopScreen.levelA);
        key(scene, Settings.softkey2);
        assertEquals(1, shop.currentState);

        // With 8 coins the 5-coin price leaves 3, the limit is untouched, and the stock rises by
        // 5.
        purse.balance = 8;
        key(scene, Settings.softkey1);
        assertEquals(3, purse.balance);
        assertEquals(limit, purse.spendLimit);
        assertEquals(chicken + 5, ShopScreen.levelA);

        // the kasha is paid from the limit
        key(scene, Settings.softkey1);
        key(scene, Phone.LEFT);
        key(scene, Phone.LEFT);
        int kasha = ShopScreen.levelC;
        key(scene, Settings.softkey1);
        // The kasha takes 10 from the limit and no coins. Its stock is capped at 5: from 2, 2 + 5
        // = 7 becomes 5.
        assertEquals(limit - 10, purse.spendLimit);
        assertEquals(3, purse.balance);
        assertEquals(Math.min(kasha + 5, 5), ShopScreen.levelC);
        // Painting after the purchases must not throw.
        Phone.paint(scene);
    }

    @Test
    public void theItemListKeepsEachEntrysOwnMarkWhenTheCursorMovesOffTheWornOutfit() throws Exception {
        // The outfits' items follow eight others, so the worn one is 8 plus the style index.
        int worn = 8 + ApartmentScene.girl.styleIndex;
        open(2, worn);
        key(shop, Phone.LEFT);
        ItemList list = (ItemList) Phone.get(shop, "itemList");
        assertEquals(worn - 1, list.getSelected());
        assertFalse(list.itemMarks[worn - 1]);
        assertTrue("the worn outfit keeps its mark", list.itemMarks[worn]);
    }

    @Test
    public void fireOnTheWornOutfitReachedFromAnItemOnSaleChargesNothing() throws Exception {
        PurseScreen purse = Resources.purseScreen;
        purse.balance = 500;
        purse.spendLimit = 500;
        int worn = 8 + ApartmentScene.girl.styleIndex;
        // Starts one item before the worn outfit. RIGHT reaches it, and FIRE on it must charge
        // nothing.
        open(2, worn - 1);
        key(shop, Phone.RIGHT);
        key(shop, Phone.FIRE);
        assertEquals(500, purse.balance);
        assertEquals(500, purse.spendLimit);
    }

    @Test
    public void stockStopsAtItsCapTimersAddUpUnlocksOfferTheirSpecialAndTheSaveReadsBack() throws Exception {
        PurseScreen purse = Resources.purseScreen;
        purse.balance = 500;
        purse.spendLimit = 500;

        // the cake stock starts at 1 and stops at 5; at the cap it is no longer offered
        buy(0, 1);
        assertEquals(5, ShopScreen.levelB);
        int limit = purse.spendLimit;
        // At the cap the cake is not offered, so this buy charges nothing.
        buy(0, 4);
        assertEquals(limit, purse.spendLimit);
        assertEquals(5, ShopScreen.levelB);

        // the trainer's passes are not sold before the wardrobe's tier 5
        long trainer = ShopScreen.expiryE;
        int coins = purse.balance;
        buy(6, 3);
        assertEquals(trainer, ShopScreen.expiryE);
        assertEquals(coins, purse.balance);

        // a rental runs 7 days from now and a second adds 7 more; once a TV channel is bought for good, its week is no longer sold
        long now = Resources.currentTime;
        // Cleared so both rentals count from now.
        ShopScreen.rentExpiryE = 0;
        buy(2, 4);
        buy(2, 4);
        // The 2000 ms tolerance covers the clock moved by the key presses, 300 ms each.
        assertEquals(14 * DAY, ShopScreen.rentExpiryE - now, 2000);
        // While the rental runs, the discount is 50 percent.
        assertEquals(50, ShopScreen.discountPercent(Resources.currentTime));
        buy(3, 3);
        // Bought for good is kept as the largest expiry.
        assertEquals(Long.MAX_VALUE, ShopScreen.expiryA);
        coins = purse.balance;
        // The week's item is no longer sold, so no coins go.
        buy(3, 0);
        assertEquals(coins, purse.balance);
        assertEquals(Long.MAX_VALUE, ShopScreen.expiryA);

        // the studio offers its first special as soon as the unlock is bought
        ShopItem2[] offers = (ShopItem2[]) Phone.get(ApartmentScene.studio, "shopItems");
        buy(5, 4);
        assertTrue(ShopScreen.unlockedD);
        boolean offered = false;
        // Any slot holding an offer of type 5 counts.
        for (int i = 0; i < offers.length; i++) {
            offered |= offers[i] != null && offers[i].type == 5;
        }
        assertTrue("special 5 offered", offered);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShopScreen.saveState(new DataOutputStream(saved));
        long rent = ShopScreen.rentExpiryE;
        // Cleared before loading, so the asserted values can only come from the save.
        ShopScreen.levelB = 0;
        ShopScreen.rentExpiryE = 0;
        ShopScreen.expiryA = 0;
        ShopScreen.unlockedD = false;
        ShopScreen.loadState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(5, ShopScreen.levelB);
        assertEquals(rent, ShopScreen.rentExpiryE);
        assertEquals(Long.MAX_VALUE, ShopScreen.expiryA);
        assertTrue(ShopScreen.unlockedD);
        // Never bought, so false after loading too.
        assertFalse(ShopScreen.unlockedE);
    }
}
