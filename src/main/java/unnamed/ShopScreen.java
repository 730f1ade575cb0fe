/*
 * Runs an in-game shop with four screen states: a 3 by 3 category grid (state 0), an item panel
 * for one category (state 1), a purse screen shown when payment fails (state 2) and a cloakroom
 * reached through category 4 (state 3). All purchases live in static counters, expiry times and
 * flags, which refreshCatalog turns into each ShopItem's statusText, enabled and unlocked fields;
 * rebuildItemPanel and refreshSelection then copy the chosen item into the panel's labels. The
 * widgets report back through update(Object, int) with event codes 0 to 6, and event 3 pays,
 * applies the item's effect and refreshes everything. saveState and loadState write and read the
 * static purchase state in one fixed order. formatCount and formatExpiry build their text from
 * prefix and suffix strings that switchState sets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class ShopScreen extends ScreenBase {

    /**
     * Panel for state 0, holding the category title label and the 3 by 3 grid. switchState builds
     * it and paintContent draws it.
     */
    private ItemStrip mainMenu;
    private TextItem titleLabel;
    /**
     * Row index into catalog and into categoryTitles. Together with selectedItem it picks the
     * ShopItem that every item-panel method reads.
     */
    private int selectedCategory;
    private int selectedItem;
    /**
     * Icon row in the item panel, with one entry per item of the selected category. Its itemMarks
     * flags mirror each item's unlocked field.
     */
    private ItemList itemList;
    private ScrollList2 descriptionBox;
    private TextItem purseLabel;
    private TextItem statusLabel;
    /**
     * Ragged table with one row per category. Row 4 is never assigned, because update(Object, int)
     * sends category 4 to the cloakroom and not into this table.
     */
    private ShopItem[][] catalog;
    /**
     * True only after openCategory; pause clears it. It chooses the style argument, 0 or 5, of the
     * popup shown after a purchase.
     */
    private boolean purchaseMode;
    private ContactIndex categoryTitles;
    /**
     * Counters raised by category 0 purchases and clamped to 5, or to 15 once upgradedCap is set.
     * levelB and levelC start at 1, and levelA and levelD start at 0.
     */
    public static int levelA;
    public static int levelB = 1;
    public static int levelC = 1;
    public static int levelD;
    /**
     * Expiry times for category 2 items 0 to 7. Each purchase adds 604,800,000. rentExpiryC to
     * rentExpiryH also feed discountPercent.
     */
    public static long rentExpiryA;
    public static long rentExpiryB;
    private static long rentExpiryC;
    private static long rentExpiryD;
    public static long rentExpiryE;
    private static long rentExpiryF;
    private static long rentExpiryG;
    public static long rentExpiryH;
    /**
     * Only carried through saveState and loadState; no other code here reads it or writes it.
     */
    private static int spareCount;
    /**
     * Expiry times for category 3. Each one is either extended by 604,800,000 or set to
     * Long.MAX_VALUE, which refreshCatalog treats as owned for good.
     */
    public static long expiryA;
    public static long expiryB;
    public static long expiryC;
    /**
     * Flags bought in category 5 and copied into those items' unlocked fields.
     */
    public static boolean unlockedA;
    public static boolean unlockedB;
    /**
     * Bought as catalog[5][2]; it raises the level cap used in refreshCatalog and in the category
     * 0 purchase from 5 to 15.
     */
    private static boolean upgradedCap;
    public static boolean unlockedC;
    public static boolean unlockedD;
    public static boolean unlockedE;
    public static boolean unlockedF;
    public static boolean unlockedG;
    public static boolean unlockedH;
    public static boolean unlockedI;
    /**
     * Expiry times for categories 6 and 7, extended by 5, 10 or 15 times 86,400,000 depending on
     * the item.
     */
    public static long expiryD;
    public static long expiryE;
    public static long expiryF;
    public static long expiryG;
    /**
     * Flags bought in category 8; enabledC also replaces ApartmentScene.dog when bought.
     */
    public static boolean enabledA;
    public static boolean enabledB;
    public static boolean enabledC;
    /**
     * Panel for state 1. rebuildItemPanel creates a new one on each call, and refreshSelection
     * updates its child widgets in place.
     */
    private ItemStrip itemMenu;
    private TextItem nameLabel;
    /**
     * Set in switchState from text resources. The prefixes end with a space and the suffixes start
     * with one, so formatCount and formatExpiry can join them directly around the number.
     */
    private static String countPrefix;
    private static String countSuffix;
    private static String timePrefix;
    private static String daysSuffix;
    private static String hoursSuffix;
    private static String permanentText;

    /**
     * The x and y arguments are ignored and the screen is placed at 0,0. The constructor fills the
     * label table and the fixed catalog, and seeds five expiry times.
     */
    public ShopScreen(int x, int y, int width, int height, int flags) {
        super(0, 0, width, height, flags);
        mainMenu = null;
        titleLabel = null;
        selectedCategory = 0;
        selectedItem = 0;
        itemMenu = null;
        nameLabel = null;
        itemList = null;
        descriptionBox = null;
        purseLabel = null;
        statusLabel = null;
        catalog = null;
        purchaseMode = false;
        // This is a 3 by 3 table with one label per catalog category, 0 to 8.
        // get(selectedCategory) supplies both the panel title and the grid caption.
        categoryTitles = new ContactIndex((byte)3, (byte)3, 9);
        categoryTitles.put(0, GameResources.tabName0);
        categoryTitles.put(1, GameResources.tabName1);
        categoryTitles.put(2, GameResources.tabName2);
        categoryTitles.put(3, GameResources.tabName3);
        categoryTitles.put(4, GameResources.tabName4);
        categoryTitles.put(5, GameResources.tabName5);
        categoryTitles.put(6, GameResources.tabName6);
        categoryTitles.put(7, GameResources.tabName7);
        categoryTitles.put(8, GameResources.tabName8);
        // Nine rows are allocated but only eight are filled; index 4 stays null.
        catalog = new ShopItem[9][];
        catalog[0] = new ShopItem[7];
        // The ShopItem arguments are name, description, price, kind (5 or 6, which selects the
        // payment path) and the item id used to draw the entry from shop_items.bin.
        catalog[0][0] = new ShopItem(GameResources.itemDesc0_0, GameResources.itemIcon0_0, 10, 5, 40);
        catalog[0][1] = new ShopItem(GameResources.itemDesc0_1, GameResources.itemIcon0_1, 10, 5, 0);
        catalog[0][2] = new ShopItem(GameResources.itemDesc0_2, GameResources.itemIcon0_2, 5, 6, 9);
        catalog[0][3] = new ShopItem(GameResources.itemDesc0_3, GameResources.itemIcon0_3, 20, 5, 40);
        catalog[0][4] = new ShopItem(GameResources.itemDesc0_4, GameResources.itemIcon0_4, 20, 5, 0);
        catalog[0][5] = new ShopItem(GameResources.itemDesc0_5, GameResources.itemIcon0_5, 10, 6, 9);
        catalog[0][6] = new ShopItem(GameResources.itemDesc0_6, GameResources.itemIcon0_6, 50, 5, 28);
        catalog[1] = new ShopItem[6];
        catalog[1][0] = new ShopItem(GameResources.itemDesc1_0, GameResources.itemIcon1_0, 100, 5, 1);
        catalog[1][1] = new ShopItem(GameResources.itemDesc1_1, GameResources.itemIcon1_1, 40, 6, 1);
        catalog[1][2] = new ShopItem(GameResources.itemDesc1_2, GameResources.itemIcon1_2, 69, 5, 10);
        catalog[1][3] = new ShopItem(GameResources.itemDesc1_3, GameResources.itemIcon1_3, 18, 6, 10);
        catalog[1][4] = new ShopItem(GameResources.itemDesc1_4, GameResources.itemIcon1_4, 100, 6, 1);
        catalog[1][5] = new ShopItem(GameResources.itemDesc1_5, GameResources.itemIcon1_5, 100, 6, 1);
        catalog[2] = new ShopItem[17];
        catalog[2][0] = new ShopItem(GameResources.itemDesc2_0, GameResources.itemIcon2_0, 5, 5, 2);
        catalog[2][1] = new ShopItem(GameResources.itemDesc2_1, GameResources.itemIcon2_1, 10, 6, 2);
        catalog[2][2] = new ShopItem(GameResources.itemDesc2_2, GameResources.itemIcon2_2, 50, 5, 11);
        catalog[2][3] = new ShopItem(GameResources.itemDesc2_3, GameResources.itemIcon2_3, 74, 5, 11);
        catalog[2][4] = new ShopItem(GameResources.itemDesc2_4, GameResources.itemIcon2_4, 20, 6, 11);
        catalog[2][5] = new ShopItem(GameResources.itemDesc2_5, GameResources.itemIcon2_5, 50, 5, 12);
        catalog[2][6] = new ShopItem(GameResources.itemDesc2_6, GameResources.itemIcon2_6, 74, 5, 12);
        catalog[2][7] = new ShopItem(GameResources.itemDesc2_7, GameResources.itemIcon2_7, 20, 6, 12);
        catalog[2][8] = new ShopItem(GameResources.itemDesc2_8, GameResources.itemIcon2_8, 25, 5, 30);
        catalog[2][9] = new ShopItem(GameResources.itemDesc2_9, GameResources.itemIcon2_9, 25, 5, 31);
        catalog[2][10] = new ShopItem(GameResources.itemDesc2_10, GameResources.itemIcon2_10, 25, 5, 32);
        catalog[2][11] = new ShopItem(GameResources.itemDesc2_11, GameResources.itemIcon2_11, 25, 5, 33);
        catalog[2][12] = new ShopItem(GameResources.itemDesc2_12, GameResources.itemIcon2_12, 25, 5, 34);
        catalog[2][13] = new ShopItem(GameResources.itemDesc2_13, GameResources.itemIcon2_13, 25, 5, 35);
        catalog[2][14] = new ShopItem(GameResources.itemDesc2_14, GameResources.itemIcon2_14, 25, 5, 36);
        catalog[2][15] = new ShopItem(GameResources.itemDesc2_15, GameResources.itemIcon2_15, 25, 5, 37);
        catalog[2][16] = new ShopItem(GameResources.itemDesc2_16, GameResources.itemIcon2_16, 25, 5, 38);
        catalog[3] = new ShopItem[6];
        catalog[3][0] = new ShopItem(GameResources.itemDesc3_0, GameResources.itemIcon3_0, 100, 5, 13);
        catalog[3][1] = new ShopItem(GameResources.itemDesc3_1, GameResources.itemIcon3_1, 200, 5, 14);
        catalog[3][2] = new ShopItem(GameResources.itemDesc3_2, GameResources.itemIcon3_2, 100, 5, 3);
        catalog[3][3] = new ShopItem(GameResources.itemDesc3_3, GameResources.itemIcon3_3, 100, 6, 13);
        catalog[3][4] = new ShopItem(GameResources.itemDesc3_4, GameResources.itemIcon3_4, 100, 6, 14);
        catalog[3][5] = new ShopItem(GameResources.itemDesc3_5, GameResources.itemIcon3_5, 100, 6, 3);
        catalog[5] = new ShopItem[10];
        catalog[5][0] = new ShopItem(GameResources.itemDesc5_0, GameResources.itemIcon5_0, 50, 6, 5);
        catalog[5][1] = new ShopItem(GameResources.itemDesc5_1, GameResources.itemIcon5_1, 100, 6, 16);
        catalog[5][2] = new ShopItem(GameResources.itemDesc5_2, GameResources.itemIcon5_2, 250, 5, 41);
        catalog[5][3] = new ShopItem(GameResources.itemDesc5_3, GameResources.itemIcon5_3, 20, 6, 15);
        catalog[5][4] = new ShopItem(GameResources.itemDesc5_4, GameResources.itemIcon5_4, 20, 6, 5);
        catalog[5][5] = new ShopItem(GameResources.itemDesc5_5, GameResources.itemIcon5_5, 20, 6, 5);
        catalog[5][6] = new ShopItem(GameResources.itemDesc5_6, GameResources.itemIcon5_6, 20, 6, 5);
        catalog[5][7] = new ShopItem(GameResources.itemDesc5_7, GameResources.itemIcon5_7, 150, 6, 5);
        catalog[5][8] = new ShopItem(GameResources.itemDesc5_8, GameResources.itemIcon5_8, 20, 6, 5);
        catalog[5][9] = new ShopItem(GameResources.itemDesc5_9, GameResources.itemIcon5_9, 200, 6, 5);
        catalog[6] = new ShopItem[6];
        catalog[6][0] = new ShopItem(GameResources.itemDesc6_0, GameResources.itemIcon6_0, 100, 5, 6);
        catalog[6][1] = new ShopItem(GameResources.itemDesc6_1, GameResources.itemIcon6_1, 180, 5, 6);
        catalog[6][2] = new ShopItem(GameResources.itemDesc6_2, GameResources.itemIcon6_2, 250, 5, 6);
        catalog[6][3] = new ShopItem(GameResources.itemDesc6_3, GameResources.itemIcon6_3, 30, 6, 6);
        catalog[6][4] = new ShopItem(GameResources.itemDesc6_4, GameResources.itemIcon6_4, 40, 6, 6);
        catalog[6][5] = new ShopItem(GameResources.itemDesc6_5, GameResources.itemIcon6_5, 60, 6, 6);
        catalog[7] = new ShopItem[6];
        catalog[7][0] = new ShopItem(GameResources.itemDesc7_0, GameResources.itemIcon7_0, 150, 5, 7);
        catalog[7][1] = new ShopItem(GameResources.itemDesc7_1, GameResources.itemIcon7_1, 250, 5, 7);
        catalog[7][2] = new ShopItem(GameResources.itemDesc7_2, GameResources.itemIcon7_2, 400, 5, 7);
        catalog[7][3] = new ShopItem(GameResources.itemDesc7_3, GameResources.itemIcon7_3, 40, 6, 7);
        catalog[7][4] = new ShopItem(GameResources.itemDesc7_4, GameResources.itemIcon7_4, 60, 6, 7);
        catalog[7][5] = new ShopItem(GameResources.itemDesc7_5, GameResources.itemIcon7_5, 90, 6, 7);
        catalog[8] = new ShopItem[3];
        catalog[8][0] = new ShopItem(GameResources.itemDesc8_0, GameResources.itemIcon8_0, 20, 5, 24);
        catalog[8][1] = new ShopItem(GameResources.itemDesc8_1, GameResources.itemIcon8_1, 20, 5, 39);
        catalog[8][2] = new ShopItem(GameResources.itemDesc8_2, GameResources.itemIcon8_2, 60, 6, 8);
        // 0x5265c00L is 86,400,000, the value formatExpiry divides by for whole days. expiryA, B,
        // C, D and F therefore start one such day after the current time, while expiryE and
        // expiryG stay at 0 and show no status until bought. loadState overwrites all of them.
        expiryB = Resources.currentTime + 0x5265c00L;
        expiryA = Resources.currentTime + 0x5265c00L;
        expiryC = Resources.currentTime + 0x5265c00L;
        expiryD = Resources.currentTime + 0x5265c00L;
        expiryF = Resources.currentTime + 0x5265c00L;
    }

    /**
     * Builds the state 0 panel: a title label showing category 0's title and a grid drawn from
     * shop_catalog.bin, whose pick and cursor-move events arrive as codes 1 and 6. It also builds
     * the six shared format strings. Each call replaces mainMenu.
     */
    public final void switchState() {
        mainMenu = new ItemStrip(this, Resources.font, GameResources.screenTitle, Theme.panelX,
            Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
        mainMenu.setRightIcon(GameResources.centerIconId, 0);
        titleLabel = TextItem.create(mainMenu, categoryTitles.get(0), 0);
        mainMenu.addItem(new GridMenu(mainMenu, new AnimatedSprite("shop_catalog.bin"), 3, 3, 1, 6));
        // Each WrappedText is turned into a plain string once, and then a space is appended after
        // a prefix or placed before a suffix.
        countPrefix = (new StringBuffer()).append((new WrappedText(Resources.font, GameResources.countPrefixRes)).toString()).append(' ').toString();
        countSuffix = (new StringBuffer()).append(' ').append((new WrappedText(Resources.font, GameResources.countSuffixRes)).toString()).toString();
        timePrefix = (new StringBuffer()).append((new WrappedText(Resources.font, GameResources.timePrefixRes)).toString()).append(' ').toString();
        daysSuffix = (new StringBuffer()).append(' ').append((new WrappedText(Resources.font, GameResources.daysSuffixRes)).toString()).toString();
        hoursSuffix = (new StringBuffer()).append(' ').append((new WrappedText(Resources.font, GameResources.hoursSuffixRes)).toString()).toString();
        permanentText = (new WrappedText(Resources.font, GameResources.permanentTextRes)).toString();
    }

    /**
     * Recomputes the display fields of the catalog from the static purchase state. It has to run
     * after any change to that state and before rebuildItemPanel or refreshSelection read
     * statusText, enabled or unlocked.
     */
    private void refreshCatalog() {
        // levelA is shown on items 2 and 5, levelB on items 1 and 4, and levelC on items 0 and 3.
        // This is the same pairing the purchase branch uses when it adds 5 or 15.
        catalog[0][2].statusText = formatCount(levelA);
        catalog[0][1].statusText = formatCount(levelB);
        catalog[0][0].statusText = formatCount(levelC);
        catalog[0][5].statusText = formatCount(levelA);
        catalog[0][4].statusText = formatCount(levelB);
        catalog[0][3].statusText = formatCount(levelC);
        catalog[0][6].statusText = formatCount(levelD);
        // Only rental items 0 to 7 of category 2 get an expiry text here; the outfit items 8 to 16
        // get none.
        catalog[2][0].statusText = formatExpiry(rentExpiryA);
        catalog[2][1].statusText = formatExpiry(rentExpiryB);
        catalog[2][2].statusText = formatExpiry(rentExpiryC);
        catalog[2][3].statusText = formatExpiry(rentExpiryD);
        catalog[2][4].statusText = formatExpiry(rentExpiryE);
        catalog[2][5].statusText = formatExpiry(rentExpiryF);
        catalog[2][6].statusText = formatExpiry(rentExpiryG);
        catalog[2][7].statusText = formatExpiry(rentExpiryH);
        catalog[3][0].statusText = formatExpiry(expiryA);
        catalog[3][1].statusText = formatExpiry(expiryB);
        catalog[3][2].statusText = formatExpiry(expiryC);
        catalog[3][3].statusText = formatExpiry(expiryA);
        catalog[3][4].statusText = formatExpiry(expiryB);
        catalog[3][5].statusText = formatExpiry(expiryC);
        catalog[6][0].statusText = formatExpiry(expiryD);
        catalog[6][1].statusText = formatExpiry(expiryD);
        catalog[6][2].statusText = formatExpiry(expiryD);
        catalog[6][3].statusText = formatExpiry(expiryE);
        catalog[6][4].statusText = formatExpiry(expiryE);
        catalog[6][5].statusText = formatExpiry(expiryE);
        catalog[7][0].statusText = formatExpiry(expiryF);
        catalog[7][1].statusText = formatExpiry(expiryF);
        catalog[7][2].statusText = formatExpiry(expiryF);
        catalog[7][3].statusText = formatExpiry(expiryG);
        catalog[7][4].statusText = formatExpiry(expiryG);
        catalog[7][5].statusText = formatExpiry(expiryG);
        // Category 6 items 3 to 5 can be bought only once wardrobe.tier reaches 5, and category 7
        // items 3 to 5 only once wardrobe.count reaches 5. A disabled item ignores event 3.
        catalog[6][3].enabled = ApartmentScene.wardrobe.tier >= 5;
        catalog[6][4].enabled = catalog[6][3].enabled;
        catalog[6][5].enabled = catalog[6][3].enabled;
        catalog[7][3].enabled = ApartmentScene.wardrobe.count >= 5;
        catalog[7][4].enabled = catalog[7][3].enabled;
        catalog[7][5].enabled = catalog[7][4].enabled;
        // For example, with upgradedCap false and levelA at 5, cap is 5, so items 2 and 5 both
        // count as unlocked and the panel shows no buy icon for them.
        int cap = upgradedCap ? 15 : 5;
        catalog[0][2].unlocked = levelA >= cap;
        catalog[0][1].unlocked = levelB >= cap;
        catalog[0][0].unlocked = levelC >= cap;
        catalog[0][5].unlocked = levelA >= cap;
        catalog[0][4].unlocked = levelB >= cap;
        catalog[0][3].unlocked = levelC >= cap;
        catalog[0][6].unlocked = levelD >= cap;
        // Exactly one of these nine outfit entries is unlocked: the one whose index equals the
        // current styleIndex, which marks it as the outfit already worn.
        catalog[2][8].unlocked = ApartmentScene.girl.styleIndex == 0;
        catalog[2][9].unlocked = ApartmentScene.girl.styleIndex == 1;
        catalog[2][10].unlocked = ApartmentScene.girl.styleIndex == 2;
        catalog[2][11].unlocked = ApartmentScene.girl.styleIndex == 3;
        catalog[2][12].unlocked = ApartmentScene.girl.styleIndex == 4;
        catalog[2][13].unlocked = ApartmentScene.girl.styleIndex == 5;
        catalog[2][14].unlocked = ApartmentScene.girl.styleIndex == 6;
        catalog[2][15].unlocked = ApartmentScene.girl.styleIndex == 7;
        catalog[2][16].unlocked = ApartmentScene.girl.styleIndex == 8;
        // Long.MAX_VALUE marks a permanent purchase
        catalog[3][0].unlocked = expiryA == 0x7fffffffffffffffL;
        catalog[3][1].unlocked = expiryB == 0x7fffffffffffffffL;
        catalog[3][2].unlocked = expiryC == 0x7fffffffffffffffL;
        catalog[3][3].unlocked = expiryA == 0x7fffffffffffffffL;
        catalog[3][4].unlocked = expiryB == 0x7fffffffffffffffL;
        catalog[3][5].unlocked = expiryC == 0x7fffffffffffffffL;
        // Category 5 entries mirror their flags directly, and item 2 reflects upgradedCap itself.
        catalog[5][0].unlocked = unlockedA;
        catalog[5][1].unlocked = unlockedB;
        catalog[5][2].unlocked = upgradedCap;
        catalog[5][3].unlocked = unlockedC;
        catalog[5][4].unlocked = unlockedD;
        catalog[5][5].unlocked = unlockedE;
        catalog[5][6].unlocked = unlockedF;
        catalog[5][7].unlocked = unlockedG;
        catalog[5][8].unlocked = unlockedH;
        catalog[5][9].unlocked = unlockedI;
        catalog[8][0].unlocked = enabledA;
        catalog[8][1].unlocked = enabledB;
        catalog[8][2].unlocked = enabledC;
    }

    /**
     * For example, a count of 5 gives countPrefix, then "5", then countSuffix.
     */
    private static String formatCount(int count) {
        return new StringBuffer().append(countPrefix).append(count).append(countSuffix).toString();
    }

    /**
     * Returns null when time is not after the current time, which covers expired entries and
     * entries never bought (0). Long.MAX_VALUE gives the permanent text. More than 86,400,000
     * remaining gives whole days, rounded down; otherwise it gives whole hours, using 3,600,000
     * per hour.
     */
    private static String formatExpiry(long time) {
        String s = null;
        if (time > Resources.currentTime)
            if (time == 0x7fffffffffffffffL)
                s = new StringBuffer().append(timePrefix).append(permanentText).toString();
            else if (time - Resources.currentTime > 0x5265c00L)
                s = new StringBuffer().append(timePrefix).append((time - Resources.currentTime) / 0x5265c00L).append(daysSuffix).toString();
            else
                s = new StringBuffer().append(timePrefix).append((time - Resources.currentTime) / 0x36ee80L).append(hoursSuffix).toString();
        return s;
    }

    /**
     * Runs once per tick. It forwards the tick to whichever view belongs to currentState and calls
     * markDirty when that view changed, so paintContent redraws it.
     */
    protected final void update() {
        if (currentState == 0) {
            mainMenu.updateState();
            if (mainMenu.isDirty())
                markDirty();
        } else if (currentState == 1) {
            // When state 1 is first entered, this queues a gift id for the category. The ids are
            // not in category order: categories 0 to 3 map to 31 to 34, 4 and 5 to 37 and 38, 6
            // and 7 to 35 and 36, and 8 to 39.
            if (transitionPending) {
                if (selectedCategory == 0)
                    ApartmentScene.queueGift(31);
                else if (selectedCategory == 1)
                    ApartmentScene.queueGift(32);
                else if (selectedCategory == 2)
                    ApartmentScene.queueGift(33);
                else if (selectedCategory == 3)
                    ApartmentScene.queueGift(34);
                else if (selectedCategory == 4)
                    ApartmentScene.queueGift(37);
                else if (selectedCategory == 5)
                    ApartmentScene.queueGift(38);
                else if (selectedCategory == 6)
                    ApartmentScene.queueGift(35);
                else if (selectedCategory == 7)
                    ApartmentScene.queueGift(36);
                else if (selectedCategory == 8)
                    ApartmentScene.queueGift(39);
            }
            // While a gift popup is showing, it receives the ticks in place of itemMenu, and
            // paintContent draws it over the panel.
            if (ApartmentScene.giftActive) {
                ApartmentScene.giftPopup.updateState();
                if (ApartmentScene.giftPopup.isDirty())
                    markDirty();
            } else {
                itemMenu.updateState();
                if (itemMenu.isDirty())
                    markDirty();
            }
        } else if (currentState == 3) {
            ApartmentScene.cloakroom.tick();
            if (ApartmentScene.cloakroom.isDirty())
                markDirty();
            // The cloakroom's active flag sends the screen back to the grid in state 0.
            if (ApartmentScene.cloakroom.active)
                requestState(0);
        } else if (currentState == 2) {
            Resources.purseScreen.tick();
            // The purse screen's active flag sends the screen back to the item panel in state 1,
            // where the purchase can be tried again.
            if (Resources.purseScreen.active)
                requestState(1);
            if (Resources.purseScreen.isDirty())
                markDirty();
        }
    }

    /**
     * Returns to the grid with purchaseMode off and the catalog recomputed, so the next item panel
     * shows current status.
     */
    public final void pause() {
        purchaseMode = false;
        refreshCatalog();
        super.changeState(0);
    }

    /**
     * Opens the item panel directly on one item and sets purchaseMode. The category must have a
     * catalog row, so it cannot be 4, and the item must lie inside that row.
     */
    public final void openCategory(int category, int item) {
        selectedCategory = category;
        selectedItem = item;
        refreshCatalog();
        rebuildItemPanel();
        itemList.setSelected(item);
        purchaseMode = true;
        super.changeState(1);
    }

    /**
     * Adds two independent tiers, and each tier counts only its highest active entry: 50, 20 or 10
     * from rentExpiryE, D and C, plus 50, 20 or 10 from rentExpiryH, G and F. The result ranges
     * from 0 to 100. For example, with only D and F still running after time, it returns 20 + 10 =
     * 30.
     */
    public static int discountPercent(long time) {
        int percent = 0;
        if (rentExpiryE > time)
            percent += 50;
        else if (rentExpiryD > time)
            percent += 20;
        else if (rentExpiryC > time)
            percent += 10;
        if (rentExpiryH > time)
            percent += 50;
        else if (rentExpiryG > time)
            percent += 20;
        else if (rentExpiryF > time)
            percent += 10;
        return percent;
    }

    /**
     * Callback for the widgets of this screen. Code 0 sets active, 1 is a grid pick, 2 a list
     * selection change, 3 a purchase, 4 a return to the grid, 5 a panel rebuild, and 6 a grid
     * cursor move.
     */
    public final void update(Object source, int event) {
        if (event == 0)
            super.active = true;
        else if (event == 1) {
            GridMenu grid = (GridMenu)source;
            selectedCategory = grid.selectedIndex;
            // Category 4 has no catalog row, so it opens the cloakroom in state 3 instead of the
            // item panel.
            if (selectedCategory == 4) {
                ApartmentScene.cloakroom.switchState();
                requestState(3);
                return;
            } else {
                // Resetting to 0 before rebuildItemPanel stops an index left over from a longer
                // row from going past the end of the new row.
                selectedItem = 0;
                rebuildItemPanel();
                requestState(1);
            }
        } else if (event == 2)
            refreshSelection();
        else if (event == 3) {
            // A purchase on a disabled item is ignored silently, with no payment and no popup.
            if (catalog[selectedCategory][selectedItem].enabled) {
                boolean paid;
                if (catalog[selectedCategory][selectedItem].kind == 6)
                    paid = Resources.purseScreen.spend(catalog[selectedCategory][selectedItem].price);
                else
                    paid = Resources.purseScreen.spendFromLimit(catalog[selectedCategory][selectedItem].price);
                // When payment fails, nothing is applied. The purse screen is paused and shown as
                // state 2 until its active flag returns the screen to state 1.
                if (!paid) {
                    Resources.purseScreen.pause();
                    requestState(2);
                    return;
                }
                // The effects below are keyed by category and item index. They must stay in step
                // with the row order in the constructor and with the status mapping in
                // refreshCatalog.
                int category = selectedCategory;
                int item = selectedItem;
                if (category == 0) {
                    if (item == 2)
                        levelA += 5;
                    else if (item == 1)
                        levelB += 5;
                    else if (item == 0)
                        levelC += 5;
                    else if (item == 5)
                        levelA += 15;
                    else if (item == 4)
                        levelB += 15;
                    else if (item == 3)
                        levelC += 15;
                    else if (item == 6)
                        levelD += 5;
                    // Every level is clamped after the increase. For example, without the upgrade,
                    // levelB at 1 plus 15 from item 4 gives 16, which is cut back to 5.
                    int cap = upgradedCap ? 15 : 5;
                    if (levelA > cap)
                        levelA = cap;
                    if (levelB > cap)
                        levelB = cap;
                    if (levelC > cap)
                        levelC = cap;
                    if (levelD > cap)
                        levelD = cap;
                } else if (category == 1) {
                    // Items 0 to 3 add fixed amounts to two stats entries, and items 4 and 5 clear
                    // a habit flag. clampStats runs after every purchase.
                    if (item == 2)
                        ApartmentScene.girl.stats[2] += 100000;
                    else if (item == 3)
                        ApartmentScene.girl.stats[2] += 300000;
                    else if (item == 0)
                        ApartmentScene.girl.stats[3] += 200000;
                    else if (item == 1)
                        ApartmentScene.girl.stats[3] += 400000;
                    else if (item == 4)
                        ApartmentScene.girl.hasSmokingHabit = false;
                    else if (item == 5)
                        ApartmentScene.girl.hasDrinkingHabit = false;
                } else if (category == 2) {
                    if (item == 0) {
                        // A rental that has already expired restarts from the current time, so the
                        // 604,800,000 counts from now; a rental still running gets the time added
                        // to what is left. For example, 2 days left becomes 9 days left, and an
                        // entry that expired 3 days ago gets exactly 7 days.
                        if (rentExpiryA < Resources.currentTime)
                            rentExpiryA = Resources.currentTime;
                        rentExpiryA += 0x240c8400L;
                    } else if (item == 1) {
                        if (rentExpiryB < Resources.currentTime)
                            rentExpiryB = Resources.currentTime;
                        rentExpiryB += 0x240c8400L;
                    } else if (item == 2) {
                        if (rentExpiryC < Resources.currentTime)
                            rentExpiryC = Resources.currentTime;
                        rentExpiryC += 0x240c8400L;
                    } else if (item == 3) {
                        if (rentExpiryD < Resources.currentTime)
                            rentExpiryD = Resources.currentTime;
                        rentExpiryD += 0x240c8400L;
                    } else if (item == 4) {
                        if (rentExpiryE < Resources.currentTime)
                            rentExpiryE = Resources.currentTime;
                        rentExpiryE += 0x240c8400L;
                    } else if (item == 5) {
                        if (rentExpiryF < Resources.currentTime)
                            rentExpiryF = Resources.currentTime;
                        rentExpiryF += 0x240c8400L;
                    } else if (item == 6) {
                        if (rentExpiryG < Resources.currentTime)
                            rentExpiryG = Resources.currentTime;
                        rentExpiryG += 0x240c8400L;
                    } else if (item == 7) {
                        if (rentExpiryH < Resources.currentTime)
                            rentExpiryH = Resources.currentTime;
                        rentExpiryH += 0x240c8400L;
                    } else if (item == 8)
                        ApartmentScene.girl.styleIndex = 0;
                    else if (item == 9)
                        ApartmentScene.girl.styleIndex = 1;
                    else if (item == 10)
                        ApartmentScene.girl.styleIndex = 2;
                    else if (item == 11)
                        ApartmentScene.girl.styleIndex = 3;
                    else if (item == 12)
                        ApartmentScene.girl.styleIndex = 4;
                    else if (item == 13)
                        ApartmentScene.girl.styleIndex = 5;
                    else if (item == 14)
                        ApartmentScene.girl.styleIndex = 6;
                    else if (item == 15)
                        ApartmentScene.girl.styleIndex = 7;
                    else if (item == 16)
                        ApartmentScene.girl.styleIndex = 8;
                } else if (category == 3) {
                    if (item == 0) {
                        if (expiryA < Resources.currentTime)
                            expiryA = Resources.currentTime;
                        expiryA += 0x240c8400L;
                    } else if (item == 1) {
                        if (expiryB < Resources.currentTime)
                            expiryB = Resources.currentTime;
                        expiryB += 0x240c8400L;
                    } else if (item == 2) {
                        if (expiryC < Resources.currentTime)
                            expiryC = Resources.currentTime;
                        expiryC += 0x240c8400L;
                    } else if (item == 3)
                        expiryA = 0x7fffffffffffffffL;
                    else if (item == 4)
                        expiryB = 0x7fffffffffffffffL;
                    else if (item == 5)
                        expiryC = 0x7fffffffffffffffL;
                } else if (category == 5) {
                    if (item == 0)
                        unlockedA = true;
                    else if (item == 1)
                        unlockedB = true;
                    else if (item == 2)
                        upgradedCap = true;
                    else if (item == 3)
                        unlockedC = true;
                    else if (item == 4) {
                        unlockedD = true;
                        // The studio is advanced to the current time straight away so the newly
                        // unlocked special offer shows without waiting for the next update.
                        ApartmentScene.studio.advanceTime(ApartmentScene.girl.currentTime);
                    } else if (item == 5) {
                        unlockedE = true;
                        ApartmentScene.studio.advanceTime(ApartmentScene.girl.currentTime);
                    } else if (item == 6) {
                        unlockedF = true;
                        ApartmentScene.studio.advanceTime(ApartmentScene.girl.currentTime);
                    } else if (item == 7) {
                        unlockedG = true;
                        ApartmentScene.studio.advanceTime(ApartmentScene.girl.currentTime);
                    } else if (item == 8) {
                        unlockedH = true;
                        ApartmentScene.studio.advanceTime(ApartmentScene.girl.currentTime);
                    } else if (item == 9) {
                        unlockedI = true;
                        ApartmentScene.studio.advanceTime(ApartmentScene.girl.currentTime);
                    }
                } else if (category == 6) {
                    if (item == 0) {
                        if (expiryD < Resources.currentTime)
                            expiryD = Resources.currentTime;
                        // 432,000,000, 864,000,000 and 1,296,000,000 are 5, 10 and 15 times
                        // 86,400,000. The same restart-from-now rule applies as for the rentals.
                        expiryD += 432000000L;
                    } else if (item == 1) {
                        if (expiryD < Resources.currentTime)
                            expiryD = Resources.currentTime;
                        expiryD += 864000000L;
                    } else if (item == 2) {
                        if (expiryD < Resources.currentTime)
                            expiryD = Resources.currentTime;
                        expiryD += 1296000000L;
                    } else if (item == 3) {
                        if (expiryE < Resources.currentTime)
                            expiryE = Resources.currentTime;
                        expiryE += 432000000L;
                    } else if (item == 4) {
                        if (expiryE < Resources.currentTime)
                            expiryE = Resources.currentTime;
                        expiryE += 864000000L;
                    } else if (item == 5) {
                        if (expiryE < Resources.currentTime)
                            expiryE = Resources.currentTime;
                        expiryE += 1296000000L;
                    }
                } else if (category == 7) {
                    if (item == 0) {
                        if (expiryF < Resources.currentTime)
                            expiryF = Resources.currentTime;
                        expiryF += 432000000L;
                    } else if (item == 1) {
                        if (expiryF < Resources.currentTime)
                            expiryF = Resources.currentTime;
                        expiryF += 864000000L;
                    } else if (item == 2) {
                        if (expiryF < Resources.currentTime)
                            expiryF = Resources.currentTime;
                        expiryF += 1296000000L;
                    } else if (item == 3) {
                        if (expiryG < Resources.currentTime)
                            expiryG = Resources.currentTime;
                        expiryG += 432000000L;
                    } else if (item == 4) {
                        if (expiryG < Resources.currentTime)
                            expiryG = Resources.currentTime;
                        expiryG += 864000000L;
                    } else if (item == 5) {
                        if (expiryG < Resources.currentTime)
                            expiryG = Resources.currentTime;
                        expiryG += 1296000000L;
                    }
                } else if (category == 8) {
                    if (item == 0)
                        enabledA = true;
                    else if (item == 1)
                        enabledB = true;
                    else if (item == 2) {
                        enabledC = true;
                        // A new DogState replaces whatever ApartmentScene.dog held.
                        ApartmentScene.dog = new DogState();
                    }
                }
                // After any effect, the steps run in order: stats are clamped, refreshCatalog
                // recomputes the derived fields, refreshSelection copies them into the open panel
                // without rebuilding it, the game is updated, and a confirmation popup opens. The
                // popup uses style 0 in purchaseMode and 5 otherwise.
                EventScheduler.clampStats();
                refreshCatalog();
                refreshSelection();
                Midlet.updateGame();
                itemMenu.openPopup(GameResources.popupTitle, GameResources.popupMessage, purchaseMode ? 0 : 5, -1, -1);
            }
        } else if (event == 4)
            requestState(0);
        else if (event == 5)
            rebuildItemPanel();
        else if (event == 6) {
            // A negative index means the grid has no current cell, and the title is left
            // unchanged.
            GridMenu grid = (GridMenu)source;
            int index = grid.selectedIndex;
            if (index >= 0)
                titleLabel.setIndex(categoryTitles.get(index));
        }
    }

    /**
     * Builds a fresh item panel for the selected category and item. The buy icon is set only when
     * the item is enabled and not yet unlocked, and its 3 is the code update(Object, int) treats
     * as a purchase. The panel reads statusText, so refreshCatalog must have run first.
     */
    private void rebuildItemPanel() {
        itemMenu = new ItemStrip(this, Resources.font, categoryTitles.get(selectedCategory), Theme.panelX,
            Theme.panelY, Theme.panelWidth, Theme.panelHeight, super.anchor);
        if (catalog[selectedCategory][selectedItem].enabled && !catalog[selectedCategory][selectedItem].unlocked) {
            itemMenu.setLeftIcon(GameResources.leftIconId, 3);
            itemMenu.setCenterIcon(-1, 3);
        }
        itemMenu.setRightIcon(GameResources.centerIconId, 4);
        nameLabel = TextItem.create(itemMenu, catalog[selectedCategory][selectedItem].nameId, 0);
        itemList = ItemList.create(itemMenu, 2, -1);
        // Each list entry is drawn from shop_items.bin by the item's itemId and passed its enabled
        // flag, so several entries can share one picture.
        for (int i = 0; i < catalog[selectedCategory].length; i++)
            itemList.addItem("shop_items.bin", catalog[selectedCategory][i].itemId, catalog[selectedCategory][i].enabled);
        itemList.setSelected(selectedItem);
        // Only the selected item's mark is set here; refreshSelection fills in the marks of every
        // item.
        itemList.itemMarks[selectedItem] = catalog[selectedCategory][selectedItem].unlocked;
        descriptionBox = ScrollList2.create(itemMenu, catalog[selectedCategory][selectedItem].descriptionId, 3, 0);
        // The price label is the formatted price followed by " &" and the kind digit, drawn with
        // purse.bin. For example, price 100 with kind 6 gives formatPrice(100) followed by " &6".
        if (selectedCategory == 6 || selectedCategory == 7)
            purseLabel = TextItem.create(itemMenu, (new StringBuffer().append(Resources.purseScreen
                .formatPrice(catalog[selectedCategory][selectedItem].price)).append(" &").append(catalog[selectedCategory][selectedItem].kind))
                .toString(), "purse.bin", 0);
        else
            purseLabel = TextItem.create(itemMenu, (new StringBuffer().append(Resources.purseScreen
                .formatPrice(catalog[selectedCategory][selectedItem].price)).append(" &").append(catalog[selectedCategory][selectedItem].kind))
                .toString(), "purse.bin", 0);
        statusLabel = TextItem.create(itemMenu, catalog[selectedCategory][selectedItem].statusText, 0);
    }

    /**
     * Follows the list's current index and updates the existing widgets in place. When the item is
     * disabled or already unlocked, both icons are cleared with -1, so the purchase event cannot
     * be raised from the strip.
     */
    private void refreshSelection() {
        selectedItem = itemList.getSelected();
        if (catalog[selectedCategory][selectedItem].enabled && !catalog[selectedCategory][selectedItem].unlocked) {
            itemMenu.setLeftIcon(GameResources.leftIconId, 3);
            itemMenu.setCenterIcon(-1, 3);
        } else {
            itemMenu.setLeftIcon(-1, -1);
            itemMenu.setCenterIcon(-1, -1);
        }
        for (int i = 0; i < catalog[selectedCategory].length; i++)
            itemList.itemMarks[i] = catalog[selectedCategory][i].unlocked;

        nameLabel.setIndex(catalog[selectedCategory][selectedItem].nameId);
        descriptionBox.setText(catalog[selectedCategory][selectedItem].descriptionId);
        // Every catalog kind is 5 or 6, so appending the literal digit gives the same text that
        // rebuildItemPanel builds from kind.
        if (catalog[selectedCategory][selectedItem].kind == 6)
            purseLabel.setText((new StringBuffer().append(Resources.purseScreen.formatPrice(catalog[selectedCategory][selectedItem].price))
                .append(" &").append(6)).toString());
        else
            purseLabel.setText((new StringBuffer().append(Resources.purseScreen.formatPrice(catalog[selectedCategory][selectedItem].price))
                .append(" &").append(5)).toString());
        statusLabel.setText(catalog[selectedCategory][selectedItem].statusText);
    }

    /**
     * Writes the static purchase state as a fixed sequence of ints, longs and booleans. loadState
     * must read the same fields in the same order; if a field is added or moved in only one of the
     * two methods, every later field is read from the wrong offset.
     */
    public static void saveState(DataOutputStream out) throws IOException {
        out.writeInt(levelA);
        out.writeInt(levelB);
        out.writeInt(levelC);
        out.writeInt(levelD);
        out.writeLong(rentExpiryA);
        out.writeLong(rentExpiryB);
        out.writeLong(rentExpiryC);
        out.writeLong(rentExpiryD);
        out.writeLong(rentExpiryE);
        out.writeLong(rentExpiryF);
        out.writeLong(rentExpiryG);
        out.writeLong(rentExpiryH);
        out.writeInt(spareCount);
        out.writeLong(expiryA);
        out.writeLong(expiryB);
        out.writeLong(expiryC);
        out.writeBoolean(unlockedA);
        out.writeBoolean(unlockedB);
        out.writeBoolean(upgradedCap);
        out.writeBoolean(unlockedC);
        out.writeBoolean(unlockedD);
        out.writeBoolean(unlockedE);
        out.writeBoolean(unlockedF);
        out.writeBoolean(unlockedG);
        out.writeBoolean(unlockedH);
        out.writeBoolean(unlockedI);
        out.writeLong(expiryD);
        out.writeLong(expiryE);
        out.writeLong(expiryF);
        out.writeLong(expiryG);
        out.writeBoolean(enabledA);
        out.writeBoolean(enabledB);
        out.writeBoolean(enabledC);
    }

    /**
     * Reads the sequence written by saveState. A stream that ends early makes DataInputStream
     * throw EOFException partway through, leaving the earlier fields already overwritten. The
     * catalog display fields change only on the next refreshCatalog call.
     */
    public static void loadState(DataInputStream in) throws IOException {
        levelA = in.readInt();
        levelB = in.readInt();
        levelC = in.readInt();
        levelD = in.readInt();
        rentExpiryA = in.readLong();
        rentExpiryB = in.readLong();
        rentExpiryC = in.readLong();
        rentExpiryD = in.readLong();
        rentExpiryE = in.readLong();
        rentExpiryF = in.readLong();
        rentExpiryG = in.readLong();
        rentExpiryH = in.readLong();
        spareCount = in.readInt();
        expiryA = in.readLong();
        expiryB = in.readLong();
        expiryC = in.readLong();
        unlockedA = in.readBoolean();
        unlockedB = in.readBoolean();
        upgradedCap = in.readBoolean();
        unlockedC = in.readBoolean();
        unlockedD = in.readBoolean();
        unlockedE = in.readBoolean();
        unlockedF = in.readBoolean();
        unlockedG = in.readBoolean();
        unlockedH = in.readBoolean();
        unlockedI = in.readBoolean();
        expiryD = in.readLong();
        expiryE = in.readLong();
        expiryF = in.readLong();
        expiryG = in.readLong();
        enabledA = in.readBoolean();
        enabledB = in.readBoolean();
        enabledC = in.readBoolean();
    }

    /**
     * Draws only the view that belongs to currentState, with the gift popup layered over the item
     * panel while it is active.
     */
    protected final void paintContent(Graphics g) {
        if (currentState == 0)
            mainMenu.render(g);
        else if (currentState == 1) {
            itemMenu.render(g);
            if (ApartmentScene.giftActive)
                ApartmentScene.giftPopup.render(g);
        } else if (currentState == 3)
            ApartmentScene.cloakroom.render(g);
        else if (currentState == 2)
            Resources.purseScreen.render(g);
    }
}
