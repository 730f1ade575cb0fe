/*
 * Runs a shop of timed items with three parts: a 13-slot shop of offers, a 3-slot bag of bought
 * items that run for a number of days, and a 3-slot history of finished ones, shown as the three
 * pages of a TabView. advanceTime drives the timeline. It expires random offers, fills in missed
 * days, settles bag items whose days have run out into unlocks, gifts, purse changes and history
 * entries, and posts new offers into free shop slots, calling rebuildLists once when anything
 * moved. Selection events reach update(Object, int), which builds detail panels and moves a bought
 * offer into the bag. update and paintContent dispatch on the screen state (0 to 2 notices, 3
 * pages, 4 detail), and saveGame and loadGame share one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen ScreenBase with five states: three notice panels, the tabbed pages, and the detail
 * panel of one item. updateStatus chooses among the first four.
 */
public final class AvatarMenu
extends ScreenBase {
    /**
     * Notice panels for states 0, 1 and 2. update() builds each one afresh when its state is
     * entered, and paintContent draws it.
     */
    private ItemStrip shopNoticeScreen = null;
    private ItemStrip bagNoticeScreen = null;
    private ItemStrip historyNoticeScreen = null;
    /**
     * Supplies frame 1 and its size for the picture on each notice panel, so it must exist before
     * any notice state runs.
     */
    private AnimatedSprite samplesSprite = null;
    private TabView pageSwitcher = null;
    /**
     * Lists on the shop, bag and history pages. Their selectedIndex counts only non-null slots, so
     * it goes through indexOfNth before it is used to index an item array.
     */
    private ItemList2 shopList = null;
    private ItemList2 bagList = null;
    private ItemList2 historyList = null;
    /**
     * Panel of the item chosen in state 4. Each selection event 1, 2 or 3 replaces it, and events
     * 7, 8 and 9 open or close popups on it.
     */
    private ItemStrip detailScreen = null;
    /**
     * Shop slots. Entries stay at their index, a freed slot becomes null, and every new offer goes
     * into the lowest null index. The length of 13 is part of the save format.
     */
    private ShopItem2[] shopItems = new ShopItem2[13];
    /**
     * Filled by buying (event 8) and emptied when advanceTime settles an item. At most three items
     * run at once, a limit that event 7 checks before it offers the purchase.
     */
    private ShopItem2[] bagItems = new ShopItem2[3];
    /**
     * The last three settled items, oldest first. When all three are used, advanceTime shifts them
     * left and drops index 0.
     */
    private ShopItem2[] historyItems = new ShopItem2[3];
    /**
     * Five-level ladder for type 0, all items carrying stat 15. type0Level counts successes and is
     * also the index of the next level to offer, so 5 means the ladder is finished. type0LastTime
     * holds the time of the last failure, and the next offer waits more than three days after it.
     */
    private ShopItem2[] type0Items = null;
    private int type0Level = 0;
    private long type0LastTime = 0L;
    /**
     * Ladder for type 3 (stat 13), with the same level and last-failure rules as type 0. Its level
     * is public.
     */
    private ShopItem2[] type3Items = null;
    public int type3Level = 0;
    private long type3LastTime = 0L;
    /**
     * Ladder for type 2 (stat 14), with the same rules. Its level is also public.
     */
    private ShopItem2[] type2Items = null;
    public int type2Level = 0;
    private long type2LastTime = 0L;
    /**
     * Ladder for type 1 (stat 12), with the same rules as type 0.
     */
    private ShopItem2[] type1Items = null;
    private int type1Level = 0;
    private long type1LastTime = 0L;
    /**
     * Set by createRandomItem each time it builds a random offer. advanceTime adds another only
     * after more than a day has passed since this time.
     */
    private long lastRandomItemTime = 0L;
    /**
     * Random (type 4) items settled with grade 3 or 4. getScore counts 200 points for each.
     */
    private int randomItemsCompleted = 0;
    /**
     * Raised when advanceTime posts an offer, settles a bag item, or first finds a running bag
     * item. updateStatus turns these flags into notice states, and update() clears each flag when
     * it builds that notice.
     */
    private boolean shopChanged = false;
    private boolean bagChanged = false;
    private boolean historyChanged = false;
    /**
     * Keeps the bag notice to one per AvatarMenu. It is set when the notice is raised or shown,
     * and saveGame does not store it.
     */
    private boolean bagNoticeShown = false;
    /**
     * One-off special items, types 5 to 10. Each is offered when its ShopScreen unlock flag is
     * set, its Done flag is false, and more than a day has passed since its last failure. The Done
     * flags are static, so all instances share them, and loadGame overwrites them.
     */
    private ShopItem2 special5Item = null;
    private long special5LastTime = 0L;
    public static boolean special5Done = false;
    private ShopItem2 special6Item = null;
    private long special6LastTime = 0L;
    public static boolean special6Done = false;
    private ShopItem2 special7Item = null;
    private long special7LastTime = 0L;
    public static boolean special7Done = false;
    private ShopItem2 special8Item = null;
    private long special8LastTime = 0L;
    public static boolean special8Done = false;
    private ShopItem2 special10Item = null;
    private long special10LastTime = 0L;
    public static boolean special10Done = false;
    private ShopItem2 special9Item = null;
    private long special9LastTime = 0L;
    public static boolean special9Done = false;

    /** The avatar menu constructor */
    public AvatarMenu() {
        // Arguments to ShopItem2 in this constructor, in order: type, a second number, name and
        // description text ids, four stat id and value pairs (-1 where unused), a group, a
        // fourteenth number, and two amounts. createRandomItem passes its price and price / 10 in
        // those last two places.
        super(0, 0, Settings.screenWidth, Settings.screenHeight, 0);
        // Type 0 ladder: levels 1 to 5 carry stat 15 with values 20, 40, 60, 80 and 95, group 0,
        // and first amounts from 60 up to 180.
        this.type0Items = new ShopItem2[5];
        this.type0Items[0] = new ShopItem2(0, 0, Theme.type0Item1Name, Theme.type0Item1Desc, 15, 20, -1, -1, -1, -1, -1, -1, 0, 1, 60, 0);
        this.type0Items[1] = new ShopItem2(0, 1, Theme.type0Item2Name, Theme.type0Item2Desc, 15, 40, -1, -1, -1, -1, -1, -1, 0, 2, 100, 0);
        this.type0Items[2] = new ShopItem2(0, 2, Theme.type0Item3Name, Theme.type0Item3Desc, 15, 60, -1, -1, -1, -1, -1, -1, 0, 3, 120, 12);
        this.type0Items[3] = new ShopItem2(0, 3, Theme.type0Item4Name, Theme.type0Item4Desc, 15, 80, -1, -1, -1, -1, -1, -1, 0, 4, 150, 15);
        this.type0Items[4] = new ShopItem2(0, 4, Theme.type0Item5Name, Theme.type0Item5Desc, 15, 95, -1, -1, -1, -1, -1, -1, 0, 5, 180, 18);
        // Type 3 ladder: stat 13 with the same values and amounts, group 2.
        this.type3Items = new ShopItem2[5];
        this.type3Items[0] = new ShopItem2(3, 0, Theme.type3Item1Name, Theme.type3Item1Desc, 13, 20, -1, -1, -1, -1, -1, -1, 2, 1, 60, 0);
        this.type3Items[1] = new ShopItem2(3, 1, Theme.type3Item2Name, Theme.type3Item2Desc, 13, 40, -1, -1, -1, -1, -1, -1, 2, 2, 100, 0);
        this.type3Items[2] = new ShopItem2(3, 2, Theme.type3Item3Name, Theme.type3Item3Desc, 13, 60, -1, -1, -1, -1, -1, -1, 2, 3, 120, 12);
        this.type3Items[3] = new ShopItem2(3, 3, Theme.type3Item4Name, Theme.type3Item4Desc, 13, 80, -1, -1, -1, -1, -1, -1, 2, 4, 150, 15);
        this.type3Items[4] = new ShopItem2(3, 4, Theme.type3Item5Name, Theme.type3Item5Desc, 13, 95, -1, -1, -1, -1, -1, -1, 2, 5, 180, 18);
        // Type 2 ladder: stat 14 with the same values and amounts, also group 2.
        this.type2Items = new ShopItem2[5];
        this.type2Items[0] = new ShopItem2(2, 0, Theme.type2Item1Name, Theme.type2Item1Desc, 14, 20, -1, -1, -1, -1, -1, -1, 2, 1, 60, 0);
        this.type2Items[1] = new ShopItem2(2, 1, Theme.type2Item2Name, Theme.type2Item2Desc, 14, 40, -1, -1, -1, -1, -1, -1, 2, 2, 100, 0);
        this.type2Items[2] = new ShopItem2(2, 2, Theme.type2Item3Name, Theme.type2Item3Desc, 14, 60, -1, -1, -1, -1, -1, -1, 2, 3, 120, 12);
        this.type2Items[3] = new ShopItem2(2, 3, Theme.type2Item4Name, Theme.type2Item4Desc, 14, 80, -1, -1, -1, -1, -1, -1, 2, 4, 150, 15);
        this.type2Items[4] = new ShopItem2(2, 4, Theme.type2Item5Name, Theme.type2Item5Desc, 14, 95, -1, -1, -1, -1, -1, -1, 2, 5, 180, 18);
        // Type 1 ladder: stat 12, group 1, with smaller first amounts from 30 up to 120.
        this.type1Items = new ShopItem2[5];
        this.type1Items[0] = new ShopItem2(1, 0, Theme.type1Item1Name, Theme.type1Item1Desc, 12, 20, -1, -1, -1, -1, -1, -1, 1, 1, 30, 0);
        this.type1Items[1] = new ShopItem2(1, 0, Theme.type1Item2Name, Theme.type1Item2Desc, 12, 40, -1, -1, -1, -1, -1, -1, 1, 2, 50, 0);
        this.type1Items[2] = new ShopItem2(1, 0, Theme.type1Item3Name, Theme.type1Item3Desc, 12, 60, -1, -1, -1, -1, -1, -1, 1, 3, 70, 7);
        this.type1Items[3] = new ShopItem2(1, 0, Theme.type1Item4Name, Theme.type1Item4Desc, 12, 80, -1, -1, -1, -1, -1, -1, 1, 4, 100, 10);
        this.type1Items[4] = new ShopItem2(1, 0, Theme.type1Item5Name, Theme.type1Item5Desc, 12, 95, -1, -1, -1, -1, -1, -1, 1, 5, 120, 12);
        // Special items pass 0 in both amount places. Specials 9 and 10 carry two stats each and
        // the others one. advanceTime re-offers these same objects after a failure.
        this.special5Item = new ShopItem2(5, 0, Theme.special5Name, Theme.special5Desc, 13, 40, -1, -1, -1, -1, -1, -1, 2, 1, 0, 0);
        this.special6Item = new ShopItem2(6, 0, Theme.special6Name, Theme.special6Desc, 14, 40, -1, -1, -1, -1, -1, -1, 2, 1, 0, 0);
        this.special7Item = new ShopItem2(7, 0, Theme.special7Name, Theme.special7Desc, 15, 40, -1, -1, -1, -1, -1, -1, 0, 1, 0, 0);
        this.special8Item = new ShopItem2(8, 0, Theme.special8Name, Theme.special8Desc, 12, 40, -1, -1, -1, -1, -1, -1, 1, 1, 0, 0);
        this.special9Item = new ShopItem2(9, 0, Theme.special9Name, Theme.special9Desc, 13, 20, 14, 20, -1, -1, -1, -1, 2, 1, 0, 0);
        this.special10Item = new ShopItem2(10, 0, Theme.special10Name, Theme.special10Desc, 13, 20, 15, 20, -1, -1, -1, -1, 0, 1, 0, 0);
    }

    /** Sets up all the shops */
    public final void switchState() {
        // Must run before any notice state is shown, since update reads frame 1 sizes from
        // samplesSprite. It also builds pageSwitcher, which states 3 and 4 use.
        this.samplesSprite = new AnimatedSprite("face_awatar_samples.bin");
        this.rebuildLists();
    }

    /**
     * Called to keep the timers updated.
     * 
     * @param currentTime the current time
     */
    public final void advanceTime(long currentTime) {
        // Lets the lists be rebuilt once at the end of the call, whatever number of slots changed.
        boolean shouldRebuild = false;
        int i;
        for (i = 0; i < this.shopItems.length; ++i) {
            // Only random offers (type 4) are removed here. A slot is freed when currentTime lies
            // more than 259200000 ms (3 × 86400000, three days) after offerTime. Other types
            // leave the shop only by being bought.
            if (this.shopItems[i] == null || this.shopItems[i].type != 4 || currentTime - this.shopItems[i].offerTime <= 259200000L) continue;
            shouldRebuild = true;
            this.shopItems[i] = null;
        }
        // Each bag item is first checked for a missed day. If getDaysLeft() is then 0, the item is
        // settled: its type decides unlocks or a special's Done flag, its grade decides the purse
        // change, and it moves from the bag to history.
        for (i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i] == null) continue;
            ShopItem2 item = this.bagItems[i];
            // a day that has passed without an entry is set to 0
            int days = (int) ((currentTime - item.startTime) / 86400000L);
            // Only the entry at index days - 1 is filled. Example: an item started at t and
            // checked at t + 2.5 days gives days 2, so dayResults[1] becomes 0 if it is still -1,
            // while dayResults[0] is not touched. A days value of 0 means the first day is still
            // running.
            if (days > 0 && days <= item.dayResults.length && item.dayResults[days - 1] == -1) {
                item.dayResults[days - 1] = 0;
            }
            // Items with days left stay in the bag. Everything below this point in the loop
            // settles the item.
            if (item.getDaysLeft() != 0) continue;
            // Ladder types 0 to 3 succeed at grade 3 or more. Success records the time, unlocks
            // the current level, raises the level, queues that level's gift, and places the next
            // level in the first free shop slot. Failure stores the time in the tier's last-time
            // field, which holds the next offer back three days.
            if (item.type == 2) {
                if (item.getGrade() >= 3) {
                    ApartmentScene.girl.lastOfferSuccessTime = currentTime;
                    // The unlock category differs from the type number: type 2 uses 1, type 1 uses
                    // 3, type 0 uses 2 and type 3 uses 0. The level passed is the one just
                    // completed, counting from 0.
                    ApartmentScene.unlock(1, this.type2Level);
                    ++this.type2Level;
                    // Gifts 50 to 54 go with type 2 levels 1 to 5. Type 0 uses 55 to 59, type 1
                    // uses 60 to 64, and type 3 uses 45 to 49.
                    if (this.type2Level == 1) {
                        ApartmentScene.queueGift(50);
                    } else if (this.type2Level == 2) {
                        ApartmentScene.queueGift(51);
                    } else if (this.type2Level == 3) {
                        ApartmentScene.queueGift(52);
                    } else if (this.type2Level == 4) {
                        ApartmentScene.queueGift(53);
                    } else if (this.type2Level == 5) {
                        ApartmentScene.queueGift(54);
                    }
                    // Because the next level is placed at once, the type is no longer free, and
                    // the offer block for it further down does not add it a second time. If no
                    // shop slot is null, nothing is offered here, and that block can place it
                    // later once its own conditions hold.
                    if (this.type2Level < this.type2Items.length) {
                        for (int j = 0; j < this.shopItems.length; ++j) {
                            if (this.shopItems[j] != null) continue;
                            this.shopItems[j] = this.type2Items[this.type2Level];
                            this.shopItems[j].setOfferTime(currentTime);
                            break;
                        }
                    }
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.type2LastTime = currentTime;
                }
            } else if (item.type == 1) {
                if (item.getGrade() >= 3) {
                    ApartmentScene.girl.lastOfferSuccessTime = currentTime;
                    ApartmentScene.unlock(3, this.type1Level);
                    ++this.type1Level;
                    if (this.type1Level == 1) {
                        ApartmentScene.queueGift(60);
                    } else if (this.type1Level == 2) {
                        ApartmentScene.queueGift(61);
                    } else if (this.type1Level == 3) {
                        ApartmentScene.queueGift(62);
                    } else if (this.type1Level == 4) {
                        ApartmentScene.queueGift(63);
                    } else if (this.type1Level == 5) {
                        ApartmentScene.queueGift(64);
                    }
                    if (this.type1Level < this.type1Items.length) {
                        for (int j = 0; j < this.shopItems.length; ++j) {
                            if (this.shopItems[j] != null) continue;
                            this.shopItems[j] = this.type1Items[this.type1Level];
                            this.shopItems[j].setOfferTime(currentTime);
                            break;
                        }
                    }
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.type1LastTime = currentTime;
                }
            } else if (item.type == 0) {
                if (item.getGrade() >= 3) {
                    ApartmentScene.girl.lastOfferSuccessTime = currentTime;
                    ApartmentScene.unlock(2, this.type0Level);
                    ++this.type0Level;
                    if (this.type0Level == 1) {
                        ApartmentScene.queueGift(55);
                    } else if (this.type0Level == 2) {
                        ApartmentScene.queueGift(56);
                    } else if (this.type0Level == 3) {
                        ApartmentScene.queueGift(57);
                    } else if (this.type0Level == 4) {
                        ApartmentScene.queueGift(58);
                    } else if (this.type0Level == 5) {
                        ApartmentScene.queueGift(59);
                    }
                    if (this.type0Level < this.type0Items.length) {
                        for (int j = 0; j < this.shopItems.length; ++j) {
                            if (this.shopItems[j] != null) continue;
                            this.shopItems[j] = this.type0Items[this.type0Level];
                            this.shopItems[j].setOfferTime(currentTime);
                            break;
                        }
                    }
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.type0LastTime = currentTime;
                }
            } else if (item.type == 3) {
                if (item.getGrade() >= 3) {
                    ApartmentScene.girl.lastOfferSuccessTime = currentTime;
                    ApartmentScene.unlock(0, this.type3Level);
                    ++this.type3Level;
                    if (this.type3Level == 1) {
                        ApartmentScene.queueGift(45);
                    } else if (this.type3Level == 2) {
                        ApartmentScene.queueGift(46);
                    } else if (this.type3Level == 3) {
                        ApartmentScene.queueGift(47);
                    } else if (this.type3Level == 4) {
                        ApartmentScene.queueGift(48);
                    } else if (this.type3Level == 5) {
                        ApartmentScene.queueGift(49);
                    }
                    if (this.type3Level < this.type3Items.length) {
                        for (int j = 0; j < this.shopItems.length; ++j) {
                            if (this.shopItems[j] != null) continue;
                            this.shopItems[j] = this.type3Items[this.type3Level];
                            this.shopItems[j].setOfferTime(currentTime);
                            break;
                        }
                    }
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.type3LastTime = currentTime;
                }
            } else if (item.type == 5) {
                if (item.getGrade() >= 4) {
                    special5Done = true;
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.special5LastTime = currentTime;
                }
            } else if (item.type == 6) {
                if (item.getGrade() >= 4) {
                    special6Done = true;
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.special6LastTime = currentTime;
                }
            } else if (item.type == 7) {
                if (item.getGrade() >= 4) {
                    special7Done = true;
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.special7LastTime = currentTime;
                }
            } else if (item.type == 8) {
                if (item.getGrade() >= 4) {
                    special8Done = true;
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.special8LastTime = currentTime;
                }
            } else if (item.type == 9) {
                if (item.getGrade() >= 4) {
                    special9Done = true;
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.special9LastTime = currentTime;
                }
            } else if (item.type == 10) {
                if (item.getGrade() >= 4) {
                    special10Done = true;
                } else {
                    ApartmentScene.girl.lastOfferFailureTime = currentTime;
                    this.special10LastTime = currentTime;
                }
            }
            // Purse change by grade: 0 or 1 charges the price, 2 pays half the reward (a right
            // shift by one), 3 pays three quarters, and 4 pays all of it. Example with reward 12
            // and price 120: grade 0 gives -120, grade 2 gives 6, grade 3 gives 9, grade 4 gives
            // 12. Integer division rounds down, so a reward of 7 at grade 3 pays 21 / 4 = 5.
            if (item.getGrade() == 1 || item.getGrade() == 0) {
                Resources.purseScreen.addLimit(-1 * item.price);
            } else if (item.getGrade() == 2) {
                Resources.purseScreen.addLimit(item.reward >> 1);
            } else if (item.getGrade() == 3) {
                Resources.purseScreen.addLimit(item.reward * 3 / 4);
                // Random items have no branch in the type chain above, so this count is their only
                // lasting effect besides the purse.
                if (item.type == 4) {
                    ++this.randomItemsCompleted;
                }
            } else if (item.getGrade() == 4) {
                Resources.purseScreen.addLimit(item.reward);
                if (item.type == 4) {
                    ++this.randomItemsCompleted;
                }
            }
            // Fill the first null history slot. When all three are used, shift left so the oldest
            // at index 0 drops out and the new item lands at index 2.
            if (this.historyItems[0] == null) {
                this.historyItems[0] = item;
            } else if (this.historyItems[1] == null) {
                this.historyItems[1] = item;
            } else if (this.historyItems[2] == null) {
                this.historyItems[2] = item;
            } else {
                this.historyItems[0] = this.historyItems[1];
                this.historyItems[1] = this.historyItems[2];
                this.historyItems[2] = item;
            }
            // The item is removed by identity. The same object stays referenced from history.
            for (int j = 0; j < this.bagItems.length; ++j) {
                if (this.bagItems[j] == null || this.bagItems[j] != item) continue;
                this.bagItems[j] = null;
                break;
            }
            // Settling an item clears any pending bag notice and raises the history notice
            // instead.
            this.bagChanged = false;
            this.historyChanged = true;
            shouldRebuild = true;
        }
        // At most one random offer is added per call, and only when ShopScreen.unlockedA is set
        // and more than 86400000 ms (one day) has passed since the last one was built.
        // createRandomItem runs only after a null slot is found, so with a full shop nothing is
        // built and lastRandomItemTime keeps its old value.
        if (ShopScreen.unlockedA && currentTime - this.lastRandomItemTime > 86400000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.createRandomItem(currentTime);
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        // Ladder offers: the current level of a tier goes into the first free slot when the ladder
        // is unfinished, no item of that type sits in the shop or bag, and more than three days
        // have passed since the tier's last failure. The slot receives the very object held in the
        // ladder array, so setOfferTime here and setStartTime on purchase act on that array entry.
        if (this.type2Level < this.type2Items.length && this.isTypeFree(2) && currentTime - this.type2LastTime > 259200000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.type2Items[this.type2Level];
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        if (this.type1Level < this.type1Items.length && this.isTypeFree(1) && currentTime - this.type1LastTime > 259200000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.type1Items[this.type1Level];
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        if (this.type0Level < this.type0Items.length && this.isTypeFree(0) && currentTime - this.type0LastTime > 259200000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.type0Items[this.type0Level];
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        if (this.type3Level < this.type3Items.length && this.isTypeFree(3) && currentTime - this.type3LastTime > 259200000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.type3Items[this.type3Level];
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        // Specials follow the same pattern, gated by a ShopScreen unlock flag, the static Done
        // flag, a free type, and one day since the last failure.
        if (ShopScreen.unlockedD && !special5Done && this.isTypeFree(5) && currentTime - this.special5LastTime > 86400000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.special5Item;
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        if (ShopScreen.unlockedE && !special6Done && this.isTypeFree(6) && currentTime - this.special6LastTime > 86400000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.special6Item;
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        if (ShopScreen.unlockedF && !special7Done && this.isTypeFree(7) && currentTime - this.special7LastTime > 86400000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.special7Item;
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        if (ShopScreen.unlockedG && !special8Done && this.isTypeFree(8) && currentTime - this.special8LastTime > 86400000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.special8Item;
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        if (ShopScreen.unlockedH && !special9Done && this.isTypeFree(9) && currentTime - this.special9LastTime > 86400000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.special9Item;
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        if (ShopScreen.unlockedI && !special10Done && this.isTypeFree(10) && currentTime - this.special10LastTime > 86400000L) {
            for (i = 0; i < this.shopItems.length; ++i) {
                if (this.shopItems[i] != null) continue;
                this.shopItems[i] = this.special10Item;
                this.shopItems[i].setOfferTime(currentTime);
                shouldRebuild = true;
                this.shopChanged = true;
                break;
            }
        }
        // The first time a bag item is found for which isGone returns false, the bag notice is
        // raised. bagNoticeShown stops it from being raised again.
        if (!this.bagNoticeShown) {
            for (i = 0; i < this.bagItems.length; ++i) {
                if (this.bagItems[i] == null || this.bagItems[i].isGone(currentTime)) continue;
                this.bagChanged = true;
                this.bagNoticeShown = true;
                break;
            }
        }
        // Rebuilding replaces the panels, the lists and the TabView with new objects.
        if (shouldRebuild) {
            this.rebuildLists();
        }
    }   

    /** Creates a random type 4 item and remembers when it was made. */
    private ShopItem2 createRandomItem(long currentTime) {
        // Picks one of six two-stat kinds from nextInt modulo 6.
        int kind = Math.abs(Resources.random.nextInt()) % 6;
        // Once every ladder has at least one level done, a further draw (remainder 3 of 4, one
        // chance in four) turns the offer into the four-stat combo, kind 6.
        if (this.type2Level > 0 && this.type0Level > 0 && this.type1Level > 0 && this.type3Level > 0 && Math.abs(Resources.random.nextInt()) % 4 == 3) {
            kind = 6;
        }
        short nameId = -1;
        short descriptionId = -1;
        int price = 0;
        int firstStatId = 0;
        int firstStatValue = 0;
        int secondStatId = 0;
        int secondStatValue = 0;
        int group = 0;
        if (kind == 6) {
            // Each kind picks one of its name and description pairs with its own draw.
            int pick = Math.abs(Resources.random.nextInt()) % 5;
            short comboNameId;
            short comboDescriptionId;
            if (pick == 0) {
                comboNameId = Theme.comboItem1Name;
                comboDescriptionId = Theme.comboItem1Desc;
            } else if (pick == 1) {
                comboNameId = Theme.comboItem2Name;
                comboDescriptionId = Theme.comboItem2Desc;
            } else if (pick == 2) {
                comboNameId = Theme.comboItem3Name;
                comboDescriptionId = Theme.comboItem3Desc;
            } else if (pick == 3) {
                comboNameId = Theme.comboItem4Name;
                comboDescriptionId = Theme.comboItem4Desc;
            } else {
                comboNameId = Theme.comboItem5Name;
                comboDescriptionId = Theme.comboItem5Desc;
            }
            // Each value is the girl's stat divided by 10000, plus 5 per level of the tier
            // carrying that stat, counting that level + 1. Stat 15 goes with type 0, 12 with type
            // 1, 14 with type 2, and 13 with type 3. Example: stats[15] of 250000 with type0Level
            // 2 gives 25 + 15 = 40.
            int stat15Value = ApartmentScene.girl.stats[15] / 10000 + (this.type0Level + 1) * 5;
            int stat12Value = ApartmentScene.girl.stats[12] / 10000 + (this.type1Level + 1) * 5;
            int stat14Value = ApartmentScene.girl.stats[14] / 10000 + (this.type2Level + 1) * 5;
            int stat13Value = ApartmentScene.girl.stats[13] / 10000 + (this.type3Level + 1) * 5;
            int maxLevel = this.type2Level;
            if (this.type1Level > maxLevel) {
                maxLevel = this.type1Level;
            }
            if (this.type0Level > maxLevel) {
                maxLevel = this.type0Level;
            }
            if (this.type3Level > maxLevel) {
                maxLevel = this.type3Level;
            }
            // The combo price follows the highest ladder level. A highest level of 3 gives 40 * 4
            // = 160, and the constructor call below then passes 16 as the second amount.
            int comboPrice = 40 * (maxLevel + 1);
            // Each combo value is capped at 100.
            if (stat15Value > 100) {
                stat15Value = 100;
            }
            if (stat12Value > 100) {
                stat12Value = 100;
            }
            if (stat14Value > 100) {
                stat14Value = 100;
            }
            if (stat13Value > 100) {
                stat13Value = 100;
            }
            int comboGroup;
            // The group follows the largest of the four stats, with ties going to stat 15 first
            // and then stat 12. When stat 13 or 14 is strictly largest, the group is 2. Example:
            // 15 = 3, 12 = 5, 13 = 5, 14 = 1 gives group 1.
            if (ApartmentScene.girl.stats[15] >= ApartmentScene.girl.stats[12] && ApartmentScene.girl.stats[15] >= ApartmentScene.girl.stats[13]
                    && ApartmentScene.girl.stats[15] >= ApartmentScene.girl.stats[14]) {
                comboGroup = 0;
            } else if (ApartmentScene.girl.stats[12] >= ApartmentScene.girl.stats[15] && ApartmentScene.girl.stats[12] >= ApartmentScene.girl.stats[13]
                    && ApartmentScene.girl.stats[12] >= ApartmentScene.girl.stats[14]) {
                comboGroup = 1;
            } else {
                comboGroup = 2;
            }
            // Recorded before returning so that advanceTime can space random offers more than a
            // day apart.
            this.lastRandomItemTime = currentTime;
            return new ShopItem2(4, 0, comboNameId, comboDescriptionId, 15, stat15Value, 12, stat12Value, 14, stat14Value, 13, stat13Value, comboGroup, 3, comboPrice, comboPrice / 10);
        }
        // Kinds 0 to 5 each pair two of the four stats: 0 is 13 and 14, 1 is 13 and 12, 2 is 13
        // and 15, 3 is 14 and 15, 4 is 14 and 12, and 5 is 15 and 12. Each value uses the same
        // formula as the combo.
        if (kind == 0) {
            int pick = Math.abs(Resources.random.nextInt()) % 3;
            if (pick == 0) {
                nameId = Theme.random0Item1Name;
                descriptionId = Theme.random0Item1Desc;
            } else if (pick == 1) {
                nameId = Theme.random0Item2Name;
                descriptionId = Theme.random0Item2Desc;
            } else {
                nameId = Theme.random0Item3Name;
                descriptionId = Theme.random0Item3Desc;
            }
            firstStatId = 13;
            firstStatValue = ApartmentScene.girl.stats[13] / 10000 + (this.type3Level + 1) * 5;
            secondStatId = 14;
            secondStatValue = ApartmentScene.girl.stats[14] / 10000 + (this.type2Level + 1) * 5;
            // Price is 20 times the two tier levels plus 2. Example: type3Level 1 and type2Level 0
            // give 20 * 3 = 60, and the call at the end passes 6 as the second amount.
            price = 20 * (this.type3Level + this.type2Level + 2);
            // Groups run in pairs: kinds 0 and 1 give 2, kinds 2 and 3 give 1, and kinds 4 and 5
            // give 0.
            group = 2;
        } else if (kind == 1) {
            int pick = Math.abs(Resources.random.nextInt()) % 3;
            if (pick == 0) {
                nameId = Theme.random1Item1Name;
                descriptionId = Theme.random1Item1Desc;
            } else if (pick == 1) {
                nameId = Theme.random1Item2Name;
                descriptionId = Theme.random1Item2Desc;
            } else {
                nameId = Theme.random1Item3Name;
                descriptionId = Theme.random1Item3Desc;
            }
            firstStatId = 13;
            firstStatValue = ApartmentScene.girl.stats[13] / 10000 + (this.type3Level + 1) * 5;
            secondStatId = 12;
            secondStatValue = ApartmentScene.girl.stats[12] / 10000 + (this.type1Level + 1) * 5;
            price = 20 * (this.type3Level + this.type1Level + 2);
            group = 2;
        } else if (kind == 2) {
            int pick = Math.abs(Resources.random.nextInt()) % 3;
            if (pick == 0) {
                nameId = Theme.random2Item1Name;
                descriptionId = Theme.random2Item1Desc;
            } else if (pick == 1) {
                nameId = Theme.random2Item2Name;
                descriptionId = Theme.random2Item2Desc;
            } else {
                nameId = Theme.random2Item3Name;
                descriptionId = Theme.random2Item3Desc;
            }
            firstStatId = 13;
            firstStatValue = ApartmentScene.girl.stats[13] / 10000 + (this.type3Level + 1) * 5;
            secondStatId = 15;
            secondStatValue = ApartmentScene.girl.stats[15] / 10000 + (this.type0Level + 1) * 5;
            price = 20 * (this.type3Level + this.type0Level + 2);
            group = 1;
        } else if (kind == 3) {
            int pick = Math.abs(Resources.random.nextInt()) % 3;
            if (pick == 0) {
                nameId = Theme.random3Item1Name;
                descriptionId = Theme.random3Item1Desc;
            } else if (pick == 1) {
                nameId = Theme.random3Item2Name;
                descriptionId = Theme.random3Item2Desc;
            } else {
                nameId = Theme.random3Item3Name;
                descriptionId = Theme.random3Item3Desc;
            }
            firstStatId = 14;
            firstStatValue = ApartmentScene.girl.stats[14] / 10000 + (this.type2Level + 1) * 5;
            secondStatId = 15;
            secondStatValue = ApartmentScene.girl.stats[15] / 10000 + (this.type0Level + 1) * 5;
            price = 20 * (this.type2Level + this.type0Level + 2);
            group = 1;
        } else if (kind == 4) {
            int pick = Math.abs(Resources.random.nextInt()) % 3;
            if (pick == 0) {
                nameId = Theme.random4Item1Name;
                descriptionId = Theme.random4Item1Desc;
            } else if (pick == 1) {
                nameId = Theme.random4Item2Name;
                descriptionId = Theme.random4Item2Desc;
            } else {
                nameId = Theme.random4Item3Name;
                descriptionId = Theme.random4Item3Desc;
            }
            firstStatId = 14;
            firstStatValue = ApartmentScene.girl.stats[14] / 10000 + (this.type2Level + 1) * 5;
            secondStatId = 12;
            secondStatValue = ApartmentScene.girl.stats[12] / 10000 + (this.type1Level + 1) * 5;
            price = 20 * (this.type2Level + this.type1Level + 2);
            group = 0;
        } else if (kind == 5) {
            int pick = Math.abs(Resources.random.nextInt()) % 3;
            if (pick == 0) {
                nameId = Theme.random5Item1Name;
                descriptionId = Theme.random5Item1Desc;
            } else if (pick == 1) {
                nameId = Theme.random5Item2Name;
                descriptionId = Theme.random5Item2Desc;
            } else {
                nameId = Theme.random5Item3Name;
                descriptionId = Theme.random5Item3Desc;
            }
            firstStatId = 15;
            firstStatValue = ApartmentScene.girl.stats[15] / 10000 + (this.type0Level + 1) * 5;
            secondStatId = 12;
            secondStatValue = ApartmentScene.girl.stats[12] / 10000 + (this.type1Level + 1) * 5;
            price = 20 * (this.type0Level + this.type1Level + 2);
            group = 0;
        }
        // Only the two used values need capping, since the third and fourth stat pairs are -1 in
        // the call below.
        if (firstStatValue > 100) {
            firstStatValue = 100;
        }
        if (secondStatValue > 100) {
            secondStatValue = 100;
        }
        this.lastRandomItemTime = currentTime;
        // A type 4 offer left unbought is removed from the shop by advanceTime after three days.
        return new ShopItem2(4, 0, nameId, descriptionId, firstStatId, firstStatValue, secondStatId, secondStatValue, -1, -1, -1, -1, group, 3, price, price / 10);
    }

    /** @return whether the shop, the bag or the history has changed */
    public final boolean hasChanges() {
        // Checks the same three flags that updateStatus reads, so true means the next updateStatus
        // call picks a notice state.
        return this.shopChanged || this.bagChanged || this.historyChanged;
    }

    /**@param type the item type to search for
     * @return true if no item of that type is in the shop or in the bag */
    private boolean isTypeFree(int type) {
        // History is not searched, so a settled item does not block new offers of its type. The
        // search returns at the first match.
        int j;
        for (j = 0; j < this.shopItems.length; ++j) {
            if (this.shopItems[j] == null || this.shopItems[j].type != type) continue;
            return false;
        }
        for (j = 0; j < this.bagItems.length; ++j) {
            if (this.bagItems[j] == null || this.bagItems[j].type != type) continue;
            return false;
        }
        return true;
    }

    /** Rebuilds the shop, bag and history lists and the pages that show them */
    private void rebuildLists() {
        // Each section gets a fresh ItemStrip with a back icon on event 0, plus a list when it has
        // items. The lists hold name ids in slot order with nulls skipped, so list entry n is the
        // n-th non-null slot, which indexOfNth maps back. Example: shop slots [null, A, B] give
        // the list [A, B], and choosing entry 1 means slot 2.
        int i;
        ItemStrip shopScreen;
        (shopScreen = new ItemStrip(this, Resources.font, Theme.shopTitle, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0)).setRightIcon(Theme.backLabel, 0);
        // shop item ids
        int j = 0;
        // The first pass counts the non-null slots to size the array, and the second copies their
        // name ids in the same order.
        i = 0;
        while (i < this.shopItems.length) {
            if (this.shopItems[i] != null) {
                ++j;
            }
            ++i;
        }
        int[] ids = new int[j];
        i = 0;
        j = 0; // count
        while (i < this.shopItems.length) {
            if (this.shopItems[i] != null) {
                ids[j++] = this.shopItems[i].nameId;
            }
            ++i;
        }
        // An empty section gets a panel with no list.
        if (ids.length > 0) {
            // The last argument is 1 here, 2 for the bag and 3 for history, the same numbers
            // update(Object, int) handles as a selection in that section.
            this.shopList = ItemList2.createFromInts(shopScreen, ids, ids.length, 1);
        }
        ItemStrip bagScreen;
        (bagScreen = new ItemStrip(this, Resources.font, Theme.bagTitle, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0)).setRightIcon(Theme.backLabel, 0);
        // bag item ids
        j = 0;
        i = 0;
        while (i < this.bagItems.length) {
            if (this.bagItems[i] != null) {
                ++j;
            }
            ++i;
        }
        ids = new int[j];
        i = 0;
        j = 0;
        while (i < this.bagItems.length) {
            if (this.bagItems[i] != null) {
                ids[j++] = this.bagItems[i].nameId;
            }
            ++i;
        }
        if (ids.length > 0) {
            this.bagList = ItemList2.createFromInts(bagScreen, ids, ids.length, 2);
        }
        ItemStrip historyScreen;
        (historyScreen = new ItemStrip(this, Resources.font, Theme.historyTitle, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0)).setRightIcon(Theme.backLabel, 0);
        // history item ids
        j = 0;
        i = 0;
        while (i < this.historyItems.length) {
            if (this.historyItems[i] != null) {
                ++j;
            }
            ++i;
        }
        ids = new int[j];
        i = 0;
        j = 0;
        while (i < this.historyItems.length) {
            if (this.historyItems[i] != null) {
                ids[j++] = this.historyItems[i].nameId;
            }
            ++i;
        }
        if (ids.length > 0) {
            this.historyList = ItemList2.createFromInts(historyScreen, ids, ids.length, 3);
        }
        // Page order is shop, bag, history. setIndex(1) and setIndex(2) in update(Object, int) rely on it.
        this.pageSwitcher = new TabView(this, new ItemStrip[]{shopScreen, bagScreen, historyScreen});
    }

    /**
     * Each state builds its panel on the first update after a state change (transitionPending),
     * then passes updates to it and marks this screen dirty when the panel is.
     */
    protected final void update() {
        if (this.currentState == 0) {
            if (this.transitionPending) {
                // OK on a notice sends event 4, 5 or 6 to open the pages at the shop, bag or
                // history, and back sends event 0. The label shows frame 1 of the samples sprite
                // at that frame's own size.
                this.shopNoticeScreen = new ItemStrip(this, Resources.font, Theme.noticeTitle, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, super.anchor);
                this.shopNoticeScreen.setLeftIcon(Theme.okLabel, 4);
                this.shopNoticeScreen.setCenterIcon(-1, 4);
                this.shopNoticeScreen.setRightIcon(Theme.backLabel, 0);
                Label.create(this.shopNoticeScreen, "face_awatar_samples.bin", this.samplesSprite.frameWidth(1), this.samplesSprite.frameHeight(1)).setFrame(1);
                ScrollList2.create(this.shopNoticeScreen, Theme.newShopItemsText, 4, 0);
                // Clearing the flag here keeps updateStatus from choosing this notice again.
                this.shopChanged = false;
            }
            this.shopNoticeScreen.updateState();
            if (this.shopNoticeScreen.isDirty()) {
                this.markDirty();
                return;
            }
        } else if (this.currentState == 1) {
            if (this.transitionPending) {
                this.bagNoticeScreen = new ItemStrip(this, Resources.font, Theme.noticeTitle, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, super.anchor);
                this.bagNoticeScreen.setLeftIcon(Theme.okLabel, 5);
                this.bagNoticeScreen.setCenterIcon(-1, 5);
                this.bagNoticeScreen.setRightIcon(Theme.backLabel, 0);
                Label.create(this.bagNoticeScreen, "face_awatar_samples.bin", this.samplesSprite.frameWidth(1), this.samplesSprite.frameHeight(1)).setFrame(1);
                ScrollList2.create(this.bagNoticeScreen, Theme.bagUpdateText, 4, 0);
                this.bagChanged = false;
                // Also marks the bag notice as shown, so advanceTime will not raise it again.
                this.bagNoticeShown = true;
            }
            this.bagNoticeScreen.updateState();
            if (this.bagNoticeScreen.isDirty()) {
                this.markDirty();
                return;
            }
        } else if (this.currentState == 2) {
            if (this.transitionPending) {
                this.historyNoticeScreen = new ItemStrip(this, Resources.font, Theme.noticeTitle, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, super.anchor);
                this.historyNoticeScreen.setLeftIcon(Theme.okLabel, 6);
                this.historyNoticeScreen.setCenterIcon(-1, 6);
                this.historyNoticeScreen.setRightIcon(Theme.backLabel, 0);
                Label.create(this.historyNoticeScreen, "face_awatar_samples.bin", this.samplesSprite.frameWidth(1), this.samplesSprite.frameHeight(1)).setFrame(1);
                ScrollList2.create(this.historyNoticeScreen, Theme.newHistoryText, 4, 0);
                this.historyChanged = false;
            }
            this.historyNoticeScreen.updateState();
            if (this.historyNoticeScreen.isDirty()) {
                this.markDirty();
                return;
            }
        } else if (this.currentState == 3) {
            // Entering the pages queues gift 25. Entering the detail panel queues gift 26.
            if (this.transitionPending) {
                ApartmentScene.queueGift(25);
            }
            // While a gift popup is active, it takes the updates and the pages wait.
            if (ApartmentScene.giftActive) {
                ApartmentScene.giftPopup.updateState();
                if (ApartmentScene.giftPopup.isDirty()) {
                    this.markDirty();
                    return;
                }
            } else {
                this.pageSwitcher.update();
                if (this.pageSwitcher.isDirty()) {
                    this.markDirty();
                    return;
                }
            }
        } else if (this.currentState == 4) {
            if (this.transitionPending) {
                ApartmentScene.queueGift(26);
            }
            if (ApartmentScene.giftActive) {
                ApartmentScene.giftPopup.updateState();
                if (ApartmentScene.giftPopup.isDirty()) {
                    this.markDirty();
                    return;
                }
            } else {
                // detailScreen is set whenever this state is reached, because events 1, 2 and 3
                // build it before requesting state 4.
                this.detailScreen.updateState();
                if (this.detailScreen.isDirty()) {
                    this.markDirty();
                }
            }
        }
    }

    public final void updateStatus() {
        // Chooses the next state by priority: shop notice, then bag, then history, then the pages.
        // Only one notice is chosen per call, and once its flag is cleared the next call moves on.
        if (this.shopChanged) {
            super.changeState(0);
        } else if (this.bagChanged) {
            super.changeState(1);
        } else if (this.historyChanged) {
            super.changeState(2);
        } else {
            super.changeState(3);
        }
    }

    public final void update(Object source, int event) {
        int index;
        int grade;
        // Event 0 sets active and leaves the state unchanged. Events 1 to 3 open a detail panel
        // for a shop, bag or history entry. Events 4 to 6 return to the pages, at the bag for 5
        // and history for 6. Event 7 asks to buy, 8 buys, and 9 closes a popup.
        if (event == 0) {
            this.active = true;
            return;
        }
        if (event == 1) {
            // source is the list the selection came from, and its selectedIndex counts non-null
            // slots only.
            index = AvatarMenu.indexOfNth(this.shopItems, ((ItemList2) source).selectedIndex);
            this.detailScreen = new ItemStrip(this, Resources.font, this.shopItems[index].nameId, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
            // Back sends event 4 and the buy command sends event 7. Only shop details get a buy
            // command.
            this.detailScreen.setRightIcon(Theme.backLabel, 4);
            this.detailScreen.setLeftIcon(Theme.buyCommand, 7);
            this.detailScreen.setCenterIcon(-1, 7);
            StatRow.create(this.detailScreen, this.shopItems[index].stat1Id, this.shopItems[index].stat1Value);
            PercentLine.create(this.detailScreen, 100, 0);
            if (this.shopItems[index].stat2Id != -1) {
                StatRow.create(this.detailScreen, this.shopItems[index].stat2Id, this.shopItems[index].stat2Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            if (this.shopItems[index].stat3Id != -1) {
                StatRow.create(this.detailScreen, this.shopItems[index].stat3Id, this.shopItems[index].stat3Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            if (this.shopItems[index].stat4Id != -1) {
                StatRow.create(this.detailScreen, this.shopItems[index].stat4Id, this.shopItems[index].stat4Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            // The duration line joins the translated label, the value of getDaysLeft(), and the
            // translated day unit.
            TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.durationLabel).toString()).append(": ").append(this.shopItems[index].getDaysLeft()).append(' ').
					append(new WrappedText(Resources.font, Theme.daysUnit).toString()).toString(), 1);
            // The reward and price lines appear only when the amount is above 0, and each is
            // formatted by the purse screen.
            if (this.shopItems[index].reward > 0) {
                TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.rewardLabel).toString()).append(": ").append(Resources.purseScreen.formatPrice(this.shopItems[index].reward)).append(" &8").toString(), 1);
            }
            if (this.shopItems[index].price > 0) {
                TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.priceLabel).toString()).append(": ").append(Resources.purseScreen.formatPrice(this.shopItems[index].price)).append(" &8").toString(), 1);
            }
            PercentLine.create(this.detailScreen, 100, 0);
            TextItem.create(this.detailScreen, this.shopItems[index].descriptionId, 0);
            this.requestState(4);
        } else if (event == 4) {
            this.requestState(3);
        } else if (event == 5) {
            this.pageSwitcher.setIndex(1);
            this.requestState(3);
        } else if (event == 6) {
            this.pageSwitcher.setIndex(2);
            this.requestState(3);
        } else if (event == 7) {
            // The confirm popup needs at least one free bag slot: OK there sends event 8 and
            // cancel sends event 9. With three items, the bag-full popup offers only event 9.
            if (this.bagItems[0] == null || this.bagItems[1] == null || this.bagItems[2] == null) {
                this.detailScreen.openPopup(Theme.confirmBuyText, Theme.okLabel, 8, Theme.cancelLabel, 9);
            } else {
                this.detailScreen.openPopup(Theme.bagFullText, Theme.okLabel, 9, -1, -1);
            }
        } else if (event == 8) {
            this.detailScreen.closePopup();
            // The shop list's selection still points at the item in the detail panel, so it is
            // looked up again here.
            index = AvatarMenu.indexOfNth(this.shopItems, this.shopList.selectedIndex);
            // Buying only checks Resources.purseScreen.spendLimit against the price; nothing in this method
            // takes the money. The price is charged later in advanceTime, as addLimit(-price), and
            // only if the item ends with grade 0 or 1.
            if (Resources.purseScreen.spendLimit < this.shopItems[index].price) {
                this.detailScreen.openPopup(Theme.notEnoughMoneyText, Theme.closeLabel, 9, -1, -1);
                return;
            }
            // The item goes into the first free bag slot, and its start time is the girl's current
            // time, from which advanceTime counts days. Reaching the last branch means slots 0 and
            // 1 are full, and slot 2 is free because event 7 offers event 8 only when some slot is
            // null.
            if (this.bagItems[0] == null) {
                this.bagItems[0] = this.shopItems[index];
                this.bagItems[0].setStartTime(ApartmentScene.girl.currentTime);
                this.shopItems[index] = null;
            } else if (this.bagItems[1] == null) {
                this.bagItems[1] = this.shopItems[index];
                this.bagItems[1].setStartTime(ApartmentScene.girl.currentTime);
                this.shopItems[index] = null;
            } else {
                this.bagItems[2] = this.shopItems[index];
                this.bagItems[2].setStartTime(ApartmentScene.girl.currentTime);
                this.shopItems[index] = null;
            }
            // The lists are rebuilt before returning to the pages, so the bought item shows in the
            // bag. Gift 27 is then queued.
            this.rebuildLists();
            this.requestState(3);
            ApartmentScene.queueGift(27);
        } else if (event == 2) {
            index = AvatarMenu.indexOfNth(this.bagItems, this.bagList.selectedIndex);
            // Bag details have no buy command, only back on event 4.
            this.detailScreen = new ItemStrip(this, Resources.font, this.bagItems[index].nameId, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
            this.detailScreen.setRightIcon(Theme.backLabel, 4);
            StatRow.create(this.detailScreen, this.bagItems[index].stat1Id, this.bagItems[index].stat1Value);
            PercentLine.create(this.detailScreen, 100, 0);
            if (this.bagItems[index].stat2Id != -1) {
                StatRow.create(this.detailScreen, this.bagItems[index].stat2Id, this.bagItems[index].stat2Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            if (this.bagItems[index].stat3Id != -1) {
                StatRow.create(this.detailScreen, this.bagItems[index].stat3Id, this.bagItems[index].stat3Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            if (this.bagItems[index].stat4Id != -1) {
                StatRow.create(this.detailScreen, this.bagItems[index].stat4Id, this.bagItems[index].stat4Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.daysLeftLabel).toString()).append(": ").append(this.bagItems[index].getDaysLeft()).append(' ').
					append(new WrappedText(Resources.font, Theme.daysUnit).toString()).toString(), 1);
            // Grade 1 gets no line. Other grades use the text at gradeTextBase + grade, so grade 3
            // uses gradeTextBase + 3.
            grade = this.bagItems[index].getGrade();
            if (grade != 1) {
                TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.gradeLabel).toString()).append(": ").append(new WrappedText(Resources.font, Theme.gradeTextBase + grade).toString()).toString(), 1);
            }
            if (this.bagItems[index].reward > 0) {
                TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.rewardLabel).toString()).append(": ").append(Resources.purseScreen.formatPrice(this.bagItems[index].reward)).append(" &8").toString(), 1);
            }
            if (this.bagItems[index].price > 0) {
                TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.priceLabel).toString()).append(": ").append(Resources.purseScreen.formatPrice(this.bagItems[index].price)).append(" &8").toString(), 1);
            }
            PercentLine.create(this.detailScreen, 100, 0);
            TextItem.create(this.detailScreen, this.bagItems[index].descriptionId, 0);
            this.requestState(4);
        } else if (event == 3) {
            // History details show success with the reward, or failure with the price, as
            // isSuccess decides.
            index = AvatarMenu.indexOfNth(this.historyItems, this.historyList.selectedIndex);
            this.detailScreen = new ItemStrip(this, Resources.font, this.historyItems[index].nameId, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
            this.detailScreen.setRightIcon(Theme.backLabel, 4);
            StatRow.create(this.detailScreen, this.historyItems[index].stat1Id, this.historyItems[index].stat1Value);
            PercentLine.create(this.detailScreen, 100, 0);
            if (this.historyItems[index].stat2Id != -1) {
                StatRow.create(this.detailScreen, this.historyItems[index].stat2Id, this.historyItems[index].stat2Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            if (this.historyItems[index].stat3Id != -1) {
                StatRow.create(this.detailScreen, this.historyItems[index].stat3Id, this.historyItems[index].stat3Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            if (this.historyItems[index].stat4Id != -1) {
                StatRow.create(this.detailScreen, this.historyItems[index].stat4Id, this.historyItems[index].stat4Value);
                PercentLine.create(this.detailScreen, 100, 0);
            }
            if (this.historyItems[index].isSuccess()) {
                TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.resultLabel).toString()).append(": ").
					append(new WrappedText(Resources.font, Theme.successText).toString()).toString(), 1);
                if (this.historyItems[index].reward > 0) {
                    TextItem.create(this.detailScreen, 
						new StringBuffer().append(new WrappedText(Resources.font, Theme.rewardLabel).toString()).append(": ").append(Resources.purseScreen.formatPrice(this.historyItems[index].reward)).append(" &8").toString(), 1);
                }
            } else {
                TextItem.create(this.detailScreen, 
					new StringBuffer().append(new WrappedText(Resources.font, Theme.resultLabel).toString()).append(": ").
					append(new WrappedText(Resources.font, Theme.failureText).toString()).toString(), 1);
                if (this.historyItems[index].price > 0) {
                    TextItem.create(this.detailScreen, 
						new StringBuffer().append(new WrappedText(Resources.font, Theme.priceLabel).toString()).append(": ").append(Resources.purseScreen.formatPrice(this.historyItems[index].price)).append(" &8").toString(), 1);
                }
            }
            PercentLine.create(this.detailScreen, 100, 0);
            TextItem.create(this.detailScreen, this.historyItems[index].descriptionId, 0);
            this.requestState(4);
        } else if (event == 9) {
            // Closes whichever popup event 7 or 8 opened, leaving the detail panel in place.
            this.detailScreen.closePopup();
        }
    }

    /** @return the array index of the n-th non-null item, or -1 */
    private static int indexOfNth(ShopItem2[] items, int n) {
        // count starts at -1 and rises on each non-null slot, so it equals n at the n-th one,
        // counting from 0. Example: [null, A, null, B] with n 1 returns 3. With n 2 there is no
        // match and the result is -1.
        int count = -1;
        for (int i = 0; i < items.length; ++i) {
            if (items[i] == null || ++count != n) continue;
            return i; 
        }
        return -1;
    }

    public final ShopItem2 getBagItem(int n) {
        // Returns the raw slot 0 to 2, which is null when empty. Any other index throws
        // ArrayIndexOutOfBoundsException.
        return this.bagItems[n];
    }

    /**@return 100 * level for every level reached in each of the types 0 to 3,
       plus 500 per completed special item,
       plus 200 per completed random item */
    public final int getScore() {
        // Each ladder adds 100 + 200 + ... for its levels, 50 * L * (L + 1) in total: level 3
        // gives 600 and level 5 gives 1500. With all four ladders finished, all six specials done
        // and 2 random items, the score is 6000 + 3000 + 400 = 9400.
        int score = 0;
        for (int level = 0; level < this.type3Level; ++level) {
            score += 100 * (level + 1);
        }
        for (int level = 0; level < this.type2Level; ++level) {
            score += 100 * (level + 1);
        }
        for (int level = 0; level < this.type1Level; ++level) {
            score += 100 * (level + 1);
        }
        for (int level = 0; level < this.type0Level; ++level) {
            score += 100 * (level + 1);
        }
        if (special9Done) {
            score += 500;
        }
        if (special6Done) {
            score += 500;
        }
        if (special10Done) {
            score += 500;
        }
        if (special5Done) {
            score += 500;
        }
        if (special7Done) {
            score += 500;
        }
        if (special8Done) {
            score += 500;
        }
        return score + this.randomItemsCompleted * 200;
    }

    public final void saveGame(DataOutputStream dataOutputStream) 
    		throws IOException {
        // The order here must match loadGame field for field. First come the four ladders, each
        // with its level and last-failure time, in the order 0, 3, 2, 1. Then a presence flag
        // precedes each shop, bag and history slot, followed by the random-offer time and count,
        // and finally each special with its time and static Done flag, from 5 to 10. Changing an
        // array length or this order makes earlier saves read wrongly.
        for (int i = 0; i < this.type0Items.length; ++i) {
            this.type0Items[i].save(dataOutputStream);
        }
        dataOutputStream.writeInt(this.type0Level);
        dataOutputStream.writeLong(this.type0LastTime);
        for (int i = 0; i < this.type3Items.length; ++i) {
            this.type3Items[i].save(dataOutputStream);
        }
        dataOutputStream.writeInt(this.type3Level);
        dataOutputStream.writeLong(this.type3LastTime);
        for (int i = 0; i < this.type2Items.length; ++i) {
            this.type2Items[i].save(dataOutputStream);
        }
        dataOutputStream.writeInt(this.type2Level);
        dataOutputStream.writeLong(this.type2LastTime);
        for (int i = 0; i < this.type1Items.length; ++i) {
            this.type1Items[i].save(dataOutputStream);
        }
        dataOutputStream.writeInt(this.type1Level);
        dataOutputStream.writeLong(this.type1LastTime);
        // A false flag stands for an empty slot, so nulls survive the round trip and entries keep
        // their index.
        for (int i = 0; i < this.shopItems.length; ++i) {
            if (this.shopItems[i] != null) {
                dataOutputStream.writeBoolean(true);
                this.shopItems[i].save(dataOutputStream);
                continue;
            }
            dataOutputStream.writeBoolean(false);
        }
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i] != null) {
                dataOutputStream.writeBoolean(true);
                this.bagItems[i].save(dataOutputStream);
                continue;
            }
            dataOutputStream.writeBoolean(false);
        }
        for (int i = 0; i < this.historyItems.length; ++i) {
            if (this.historyItems[i] != null) {
                dataOutputStream.writeBoolean(true);
                this.historyItems[i].save(dataOutputStream);
                continue;
            }
            dataOutputStream.writeBoolean(false);
        }
        // The notice flags and bagNoticeShown are not part of the saved data.
        dataOutputStream.writeLong(this.lastRandomItemTime);
        dataOutputStream.writeInt(this.randomItemsCompleted);
        this.special5Item.save(dataOutputStream);
        dataOutputStream.writeLong(this.special5LastTime);
        dataOutputStream.writeBoolean(special5Done);
        this.special6Item.save(dataOutputStream);
        dataOutputStream.writeLong(this.special6LastTime);
        dataOutputStream.writeBoolean(special6Done);
        this.special7Item.save(dataOutputStream);
        dataOutputStream.writeLong(this.special7LastTime);
        dataOutputStream.writeBoolean(special7Done);
        this.special8Item.save(dataOutputStream);
        dataOutputStream.writeLong(this.special8LastTime);
        dataOutputStream.writeBoolean(special8Done);
        this.special9Item.save(dataOutputStream);
        dataOutputStream.writeLong(this.special9LastTime);
        dataOutputStream.writeBoolean(special9Done);
        this.special10Item.save(dataOutputStream);
        dataOutputStream.writeLong(this.special10LastTime);
        dataOutputStream.writeBoolean(special10Done);
    }

    public final void loadGame(DataInputStream dataInputStream, byte version) 
    		throws IOException {
        // Ladder and special objects are loaded in place, while every occupied shop, bag and
        // history slot gets a new ShopItem2. After loading, those slots are separate objects from
        // the ladder entries. This method does not call rebuildLists.
        for (int i = 0; i < this.type0Items.length; ++i) {
            this.type0Items[i].load(dataInputStream);
        }
        this.type0Level = dataInputStream.readInt();
        this.type0LastTime = dataInputStream.readLong();
        for (int i = 0; i < this.type3Items.length; ++i) {
            this.type3Items[i].load(dataInputStream);
        }
        this.type3Level = dataInputStream.readInt();
        this.type3LastTime = dataInputStream.readLong();
        for (int i = 0; i < this.type2Items.length; ++i) {
            this.type2Items[i].load(dataInputStream);
        }
        this.type2Level = dataInputStream.readInt();
        this.type2LastTime = dataInputStream.readLong();
        for (int i = 0; i < this.type1Items.length; ++i) {
            this.type1Items[i].load(dataInputStream);
        }
        this.type1Level = dataInputStream.readInt();
        this.type1LastTime = dataInputStream.readLong();
        for (int i = 0; i < this.shopItems.length; ++i) {
            if (dataInputStream.readBoolean()) {
                this.shopItems[i] = new ShopItem2();
                this.shopItems[i].load(dataInputStream);
                continue;
            }
            this.shopItems[i] = null;
        }
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (dataInputStream.readBoolean()) {
                this.bagItems[i] = new ShopItem2();
                this.bagItems[i].load(dataInputStream);
                continue;
            }
            this.bagItems[i] = null;
        }
        for (int i = 0; i < this.historyItems.length; ++i) {
            if (dataInputStream.readBoolean()) {
                this.historyItems[i] = new ShopItem2();
                this.historyItems[i].load(dataInputStream);
                continue;
            }
            this.historyItems[i] = null;
        }
        this.lastRandomItemTime = dataInputStream.readLong();
        this.randomItemsCompleted = dataInputStream.readInt();
        this.special5Item.load(dataInputStream);
        this.special5LastTime = dataInputStream.readLong();
        // Writing the static Done flags changes them for every AvatarMenu instance.
        special5Done = dataInputStream.readBoolean();
        this.special6Item.load(dataInputStream);
        this.special6LastTime = dataInputStream.readLong();
        special6Done = dataInputStream.readBoolean();
        this.special7Item.load(dataInputStream);
        this.special7LastTime = dataInputStream.readLong();
        special7Done = dataInputStream.readBoolean();
        this.special8Item.load(dataInputStream);
        this.special8LastTime = dataInputStream.readLong();
        special8Done = dataInputStream.readBoolean();
        this.special9Item.load(dataInputStream);
        this.special9LastTime = dataInputStream.readLong();
        special9Done = dataInputStream.readBoolean();
        this.special10Item.load(dataInputStream);
        this.special10LastTime = dataInputStream.readLong();
        special10Done = dataInputStream.readBoolean();
    }

    protected final void paintContent(Graphics g) {
        // Draws only the panel of the current state. In states 3 and 4, an active gift popup is
        // drawn over it.
        if (this.currentState == 0) {
            this.shopNoticeScreen.render(g);
        } else if (this.currentState == 1) {
            this.bagNoticeScreen.render(g);
        } else if (this.currentState == 2) {
            this.historyNoticeScreen.render(g);
        } else if (this.currentState == 3) {
            this.pageSwitcher.render(g);
            if (ApartmentScene.giftActive) {
                ApartmentScene.giftPopup.render(g);
            }
        } else if (this.currentState == 4) {
            this.detailScreen.render(g);
            if (ApartmentScene.giftActive) {
                ApartmentScene.giftPopup.render(g);
            }
        }
    }
}
