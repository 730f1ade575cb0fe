/*
 * Holds the coin balance and the spend limit, and lets the player buy coin packages by SMS, redeem
 * entered codes, and turn coins into spend limit. The constructor reads up to three SMS packages
 * from sms.ini, then lets positive-jar-size descriptor properties override them. setupPurse builds
 * the main form with one list item per package plus an optional code-redemption item. update()
 * drives four states: 0 shows a shortfall, 1 the main form, 2 the code-entry sub screen, 3 the
 * shop. update(Object,int) maps numeric form events to purchases and state changes, and save/load
 * persist balance, limit and redeemed codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PurseScreen extends ScreenBase {
    /**
     * Codes already redeemed, filled from index 0; a null entry means another code can still be
     * redeemed, and save writes entries only up to the first null.
     */
    private String[] purchasedItems = new String[3];

    private String smsNumber = null;
    private String smsContent = null;
    private String smsPrice = null;

    private WapSmsScreen subScreen = null;

    /**
     * Index 0 to 2 of these arrays is one SMS package; a price of "0" means that package is not
     * offered.
     */
    private String[] smsNumbers = new String[]{"", "", ""};
    private String[] smsContents = new String[]{"", "", ""};
    private String[] prices = new String[]{"0", "0", "0"};
    /**
     * Coins each package credits, which PurchaseRunnable adds to balance; the constructor may
     * raise them by the purposeCode bonus.
     */
    int[] providerClasses = new int[]{0, 0, 0};
    /**
     * Coin amounts offered in the shop; each buys five times as much spend limit.
     */
    private int[] purchaseAmounts = new int[]{10, 20, 50, 100, 200};

    /**
     * Stored in coins; every displayed value is scaled by multiplier / 100.
     */
    int balance = 0;
    public int spendLimit = 400;

    /**
     * Set by spend and spendFromLimit; -1 marks the other path as unused, and both are read by
     * state 0's text and by event 4.
     */
    private int pendingCost;
    private int pendingLimitCost;
    /**
     * Bonus percentage applied to the two larger packages at the end of the constructor.
     */
    private int purposeCode;
    boolean paused;
    /**
     * Display scale in percent: with 150, 10 coins show as 15.
     */
    int multiplier;

    private String[] labels;
    private String[] priceLabels;
    /**
     * Icon frame per list item: 0 for the smallest package, 1 for the next, 2 otherwise, 3 for the
     * code item.
     */
    private byte[] priceKinds;
    /**
     * List index of the code-redemption item, or -1 when all code slots are used.
     */
    private byte freeSlotIndex;

    ItemStrip mainForm;
    private ItemStrip shopForm;
    private ItemStrip infoForm;

    private TextItem infoText;
    ItemList storage;
    PurseWidget balanceBar;
    private TextItem purchaseText;
    private TextItem limitText;
    private ChoiceItem choiceList;

    public PurseScreen(int layer, final WapSmsScreen subScreenRef) {
        super(0, 0, Settings.screenWidth, Settings.screenHeight, layer);
        this.mainForm = null;
        this.shopForm = null;
        this.infoForm = null;
        this.pendingCost = 0;
        this.pendingLimitCost = 0;
        this.purposeCode = 0;
        this.paused = false;
        this.multiplier = 0;
        this.labels = null;
        this.priceLabels = null;
        this.priceKinds = null;
        this.freeSlotIndex = 0;
        this.infoText = null;
        this.storage = null;
        this.balanceBar = null;
        this.purchaseText = null;
        this.limitText = null;
        this.choiceList = null;
        this.subScreen = subScreenRef;
        // Each package key below falls back to the plain name for package 1 and appends "2" or "3"
        // for packages 2 and 3.
        final ConfigFile smsConfig = ConfigFile.loadTrimmed("sms.ini", ':');
        // These three values are key names, not data; the actual numbers, contents and prices are
        // looked up under them.
        this.smsNumber = smsConfig.getRequiredParam("Property-SMS-Number");
        this.smsContent = smsConfig.getRequiredParam("Property-SMS-Content");
        this.smsPrice = smsConfig.getRequiredParam("Property-SMS-Price");
        String priceTriple = smsConfig.getRequiredParam(this.smsPrice);
        this.prices[0] = priceTriple.toLowerCase();
        // Prices are required for all three packages, while numbers, contents and provider classes
        // for packages 2 and 3 are optional.
        priceTriple = smsConfig.getRequiredParam(new StringBuffer().append(this.smsPrice).append("2").toString());
        this.prices[1] = priceTriple.toLowerCase();
        priceTriple = smsConfig.getRequiredParam(new StringBuffer().append(this.smsPrice).append("3").toString());
        this.prices[2] = priceTriple.toLowerCase();
        final String smsBase = this.smsNumber;
        String smsNumber1 = smsConfig.getRequiredParam(smsBase);
        this.smsNumbers[0] = smsNumber1;
        smsNumber1 = smsConfig.getParam(new StringBuffer().append(smsBase).append("2").toString());
        if (smsNumber1 != null && smsNumber1 != "") {
            this.smsNumbers[1] = smsNumber1;
        }
        smsNumber1 = smsConfig.getParam(new StringBuffer().append(smsBase).append("3").toString());
        if (smsNumber1 != null && smsNumber1 != "") {
            this.smsNumbers[2] = smsNumber1;
        }
        final String smsContentBase = this.smsContent;
        final String smsContent1 = smsConfig.getRequiredParam(smsContentBase);
        this.smsContents[0] = smsContent1;
        // Packages 2 and 3 reuse the first content unless their own key is present.
        this.smsContents[1] = smsContent1;
        this.smsContents[2] = smsContent1;
        priceTriple = smsConfig.getParam(new StringBuffer().append(smsContentBase).append("2").toString());
        if (priceTriple != null && priceTriple != "") {
            this.smsContents[1] = priceTriple;
        }
        priceTriple = smsConfig.getParam(new StringBuffer().append(smsContentBase).append("3").toString());
        if (priceTriple != null && priceTriple != "") {
            this.smsContents[2] = priceTriple;
        }
        final String classBase = "Provider-Class";
        priceTriple = smsConfig.getRequiredParam(classBase);
        // A non-numeric value makes parseInt throw, so construction fails.
        this.providerClasses[0] = Integer.parseInt(priceTriple);
        priceTriple = smsConfig.getParam(new StringBuffer().append(classBase).append("2").toString());
        if (priceTriple != null && priceTriple != "") {
            this.providerClasses[1] = Integer.parseInt(priceTriple);
        }
        priceTriple = smsConfig.getParam(new StringBuffer().append(classBase).append("3").toString());
        if (priceTriple != null && priceTriple != "") {
            this.providerClasses[2] = Integer.parseInt(priceTriple);
        }
        priceTriple = smsConfig.getRequiredParam("Ingame-Balance");
        this.balance = Integer.parseInt(priceTriple);
        priceTriple = smsConfig.getRequiredParam("Ingame-Purpose");
        this.purposeCode = Integer.parseInt(priceTriple);
        priceTriple = smsConfig.getRequiredParam("Ingame-Multiplying");
        this.multiplier = Integer.parseInt(priceTriple);
        // Stays -1 if the property is missing or unparsable, since parseInt on null or bad text
        // throws and is caught, which skips every descriptor override.
        int jarSize = -1;
        priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty("MIDlet-Jar-Size");
        try {
            jarSize = Integer.parseInt(priceTriple);
        } catch (Exception ignored2) {
        }
        // Descriptor values override sms.ini; numbers and provider classes are masked there
        if (jarSize > 0) {
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty("Property-SMS-Number");
            if (priceTriple != null && priceTriple != "") {
                this.smsNumber = priceTriple;
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty("Property-SMS-Content");
            if (priceTriple != null && priceTriple != "") {
                this.smsContent = priceTriple;
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty("Property-SMS-Price");
            if (priceTriple != null && priceTriple != "") {
                this.smsPrice = priceTriple;
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(this.smsNumber);
            if (priceTriple != null && priceTriple != "") {
                // By Java precedence this is (value + 0xD431) ^ (jarSize << 2), so the result
                // depends on the descriptor's jar size.
                this.smsNumbers[0] = "" + (Integer.parseInt(priceTriple) + 0xD431 ^ jarSize << 2);
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(new StringBuffer().append(this.smsNumber).append("2").toString());
            if (priceTriple != null && priceTriple != "") {
                this.smsNumbers[1] = "" + (Integer.parseInt(priceTriple) + 0xD431 ^ jarSize << 2);
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(new StringBuffer().append(this.smsNumber).append("3").toString());
            if (priceTriple != null && priceTriple != "") {
                this.smsNumbers[2] = "" + (Integer.parseInt(priceTriple) + 0xD431 ^ jarSize << 2);
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(this.smsContent);
            if (priceTriple != null && priceTriple != "") {
                this.smsContents[0] = priceTriple;
                this.smsContents[1] = priceTriple;
                this.smsContents[2] = priceTriple;
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(this.smsPrice);
            if (priceTriple != null && priceTriple != "") {
                this.prices[0] = priceTriple.toLowerCase();
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(new StringBuffer().append(this.smsPrice).append("2").toString());
            if (priceTriple != null && priceTriple != "") {
                this.prices[1] = priceTriple.toLowerCase();
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(new StringBuffer().append(this.smsPrice).append("3").toString());
            if (priceTriple != null && priceTriple != "") {
                this.prices[2] = priceTriple.toLowerCase();
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(classBase);
            if (priceTriple != null && priceTriple != "") {
                // Provider classes from the descriptor are XORed with a fixed mask before use.
                this.providerClasses[0] = Integer.parseInt(priceTriple) ^ 0x5A9F;
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(new StringBuffer().append(classBase).append("2").toString());
            if (priceTriple != null && priceTriple != "") {
                this.providerClasses[1] = Integer.parseInt(priceTriple) ^ 0x5A9F;
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty(new StringBuffer().append(classBase).append("3").toString());
            if (priceTriple != null && priceTriple != "") {
                this.providerClasses[2] = Integer.parseInt(priceTriple) ^ 0x5A9F;
            }
            priceTriple = ((javax.microedition.midlet.MIDlet) phone.Midlet.instance).getAppProperty("Ingame-Multiplying");
            if (priceTriple != null && priceTriple != "") {
                try {
                    // An unparsable value leaves the multiplier read from sms.ini.
                    this.multiplier = Integer.parseInt(priceTriple);
                } catch (Exception ignored) {
                }
            }
        }

        // Bonus: the middle package gets purposeCode percent, the largest twice that
        if (this.purposeCode > 0) {
            // Each of the six branches matches one strict ordering of the three amounts. For
            // example, 100, 200, 500 with purposeCode 10 become 100, 220, 600; any tie matches no
            // branch, so no bonus applies.
            if (this.providerClasses[0] < this.providerClasses[1] && this.providerClasses[1] < this.providerClasses[2]) {
                this.providerClasses[1] += (this.providerClasses[1] * this.purposeCode) / 100;
                this.providerClasses[2] += (this.providerClasses[2] * (this.purposeCode << 1)) / 100;
                // Returning ends the constructor, since the bonus is its last step.
                return;
            }
            if (this.providerClasses[0] < this.providerClasses[2] && this.providerClasses[2] < this.providerClasses[1]) {
                this.providerClasses[2] += (this.providerClasses[2] * this.purposeCode) / 100;
                this.providerClasses[1] += (this.providerClasses[1] * (this.purposeCode << 1)) / 100;
                return;
            }
            if (this.providerClasses[1] < this.providerClasses[0] && this.providerClasses[0] < this.providerClasses[2]) {
                this.providerClasses[0] += (this.providerClasses[0] * this.purposeCode) / 100;
                this.providerClasses[2] += (this.providerClasses[2] * (this.purposeCode << 1)) / 100;
                return;
            }
            if (this.providerClasses[1] < this.providerClasses[2] && this.providerClasses[2] < this.providerClasses[0]) {
                this.providerClasses[2] += (this.providerClasses[2] * this.purposeCode) / 100;
                this.providerClasses[0] += (this.providerClasses[0] * (this.purposeCode << 1)) / 100;
                return;
            }
            if (this.providerClasses[2] < this.providerClasses[0] && this.providerClasses[0] < this.providerClasses[1]) {
                this.providerClasses[0] += (this.providerClasses[0] * this.purposeCode) / 100;
                this.providerClasses[1] += (this.providerClasses[1] * (this.purposeCode << 1)) / 100;
                return;
            }
            if (this.providerClasses[2] < this.providerClasses[1] && this.providerClasses[1] < this.providerClasses[0]) {
                this.providerClasses[1] += (this.providerClasses[1] * this.purposeCode) / 100;
                this.providerClasses[0] += (this.providerClasses[0] * (this.purposeCode << 1)) / 100;
            }
        }
    }

    /**
     * Rebuilds mainForm from scratch; it is called again after a code is redeemed, so the code
     * item can disappear once all slots are filled.
     */
    private void setupPurse() {
        int slotCount = 0;
        boolean missingAll = true;
        // Counts offered packages, those whose price is not "0".
        for (int i = 0; i < this.prices.length; i++) {
            if (!this.prices[i].equals(String.valueOf(0))) {
                slotCount++;
                missingAll = false;
            }
        }
        // With no packages, only a header and a back button are shown, and balanceBar and storage
        // are not created here.
        if (missingAll) {
            this.mainForm = new ItemStrip(this, Resources.font, GameResources.mainTitle,
                    Theme.panelX, Theme.panelY,
                    Theme.panelWidth, Theme.panelHeight, anchor);
            TextItem.create(this.mainForm, GameResources.purseHeader, 0);
            this.mainForm.setRightIcon(GameResources.backLabel, 0);
            return;
        }

        boolean hasPurchaseSlot = false;
        // The code item is offered while any of the three code slots is still null.
        for (int i = 0; i < this.purchasedItems.length; i++) {
            if (this.purchasedItems[i] == null) {
                hasPurchaseSlot = true;
            }
        }
        if (hasPurchaseSlot) {
            slotCount++;
        }

        this.labels = new String[slotCount];
        this.priceLabels = new String[slotCount];
        this.priceKinds = new byte[slotCount];
        byte cursor = 0;
        for (int i = 0; i < this.prices.length; i++) {
            if (!this.prices[i].equals(String.valueOf(0))) {
                // The label is the scaled amount from formatPrice followed by " &6"; packages are
                // packed into the first cursor slots.
                this.labels[cursor] = '+' + formatPrice(this.providerClasses[i]) + " &" + 6;
                this.priceLabels[cursor] = this.prices[i];
                cursor++;
            }
        }

        // Ranks each of the first cursor entries by how many others have a smaller provider class:
        // for 50, 100, 250 the kinds become 0, 1, 2.
        for (int i = 0; i < cursor; i++) {
            byte greaterCount = 0;
            for (int j = 0; j < cursor; j++) {
                if (i != j && this.providerClasses[i] > this.providerClasses[j]) {
                    greaterCount++;
                }
            }
            if (greaterCount == 0) {
                this.priceKinds[i] = 0;
            } else if (greaterCount == 1) {
                this.priceKinds[i] = 1;
            } else {
                this.priceKinds[i] = 2;
            }
        }

        if (hasPurchaseSlot) {
            // The code item shows 10 coins, matching the 10 credited in state 2.
            this.labels[cursor] = '+' + formatPrice(10) + " &" + 6 + ' ';
            this.priceLabels[cursor] = new WrappedText(Resources.font, GameResources.freeText).toString();
            this.freeSlotIndex = cursor;
            this.priceKinds[cursor] = 3;
        } else {
            this.freeSlotIndex = -1;
        }

        // A fresh form replaces the old one, so its popups and items start empty.
        this.mainForm = new ItemStrip(this, Resources.font, GameResources.mainTitle,
                Theme.panelX, Theme.panelY,
                Theme.panelWidth, Theme.panelHeight, anchor);
        this.mainForm.setRightIcon(GameResources.backLabel, 0);
        this.balanceBar = new PurseWidget(this.mainForm,
                this.balance * this.multiplier / 100, this.spendLimit * this.multiplier / 100);
        this.mainForm.addItem(this.balanceBar);
        this.storage = ItemList.create(this.mainForm, 2, 1);
        if (!this.prices[0].equals(String.valueOf(0))) {
            this.storage.addItem("purse.bin", this.priceKinds[0], true);
        }
        if (!this.prices[1].equals(String.valueOf(0))) {
            this.storage.addItem("purse.bin", this.priceKinds[1], true);
        }
        if (!this.prices[2].equals(String.valueOf(0))) {
            this.storage.addItem("purse.bin", this.priceKinds[2], true);
        }
        if (hasPurchaseSlot) {
            this.storage.addItem("purse.bin", 3, true);
        }
        this.storage.setSpacing(20);
        // Starts with the first item's label and price joined by '^'; event 2 updates it when the
        // selection changes.
        this.purchaseText = TextItem.create(this.mainForm, this.labels[0] + '^' + this.priceLabels[0], "purse.bin", 0);
        this.purchaseText.setSpacing(20);
        // Event code 6 is the one update(Object,int) maps to the shop state.
        IconButton.create(this.mainForm, GameResources.confirmLabel, 6);
    }

    /**
     * Must run before update or paintContent, which dereference mainForm and infoForm.
     */
    public final void switchState() {
        setupPurse();
        this.infoForm = new ItemStrip(this, Resources.font, GameResources.mainTitle,
                Theme.panelX, Theme.panelY,
                Theme.panelWidth, Theme.panelHeight, anchor);
        this.infoForm.setRightIcon(GameResources.infoTitle, 0);
        this.infoText = TextItem.create(this.infoForm, -1, "purse.bin", 0);
    }

    public final void resume() {
        // changeState also clears active, and paused false makes success popups close with event
        // 5.
        changeState(1);
        this.paused = false;
    }

    public final void pause() {
        // Showing state 0 with paused set makes success popups close with event 4, which decides
        // whether the pending cost can now be met.
        super.changeState(0);
        this.paused = true;
    }

    public final void update() {
        if (this.currentState == 0) {
            if (this.transitionPending) {
                // In limit mode the shortfall is pendingLimitCost - spendLimit, and the shop is
                // offered only when converting coins at five limit each covers it. For example,
                // limit 400, pending 450 and balance 10 give 50 >= 50, so the left icon sends
                // event 6.
                if (this.pendingLimitCost != -1) {
                    this.infoText.setText(new StringBuffer().append(new WrappedText(Resources.font, GameResources.spendPrefix).toString()).append(' ').append(formatPrice(this.pendingLimitCost - this.spendLimit)).append(" &").append(5).append(' ').append(new WrappedText(Resources.font, GameResources.spendSuffix).toString()).toString());
                    if (this.balance * 5 >= this.pendingLimitCost - this.spendLimit) {
                        this.infoForm.setLeftIcon(GameResources.limitLabel, 6);
                        this.infoForm.setCenterIcon(-1, 6);
                    } else {
                        this.infoForm.setLeftIcon(GameResources.limitLabel, 3);
                        this.infoForm.setCenterIcon(-1, 3);
                    }
                } else {
                    // In coin mode the shortfall is pendingCost - balance, and the icons send
                    // event 3 back to the main form.
                    this.infoText.setText(new StringBuffer().append(new WrappedText(Resources.font, GameResources.spendPrefix).toString()).append(' ').append(formatPrice(this.pendingCost - this.balance)).append(" &").append(6).append(' ').append(new WrappedText(Resources.font, GameResources.spendSuffix).toString()).toString());
                    this.infoForm.setLeftIcon(GameResources.limitLabel, 3);
                    this.infoForm.setCenterIcon(-1, 3);
                }
            }
            this.infoForm.updateState();
            if (this.infoForm.isDirty()) {
                markDirty();
            }
        } else if (this.currentState == 1) {
            this.mainForm.updateState();
            if (this.mainForm.isDirty()) {
                markDirty();
            }
        } else if (this.currentState == 2) {
            this.subScreen.tick();
            if (this.subScreen.isDirty()) {
                markDirty();
            }

            // active on the sub screen means it has finished; pending means a code was entered.
            if (this.subScreen.active) {
                if (this.subScreen.pending) {
                    final SliderItem inputField = this.subScreen.numberField;
                    final String inputValue = inputField.value.toString();
                    boolean isNewItem = true;
                    // A code already in purchasedItems is ignored, so each code credits only once.
                    for (int i = 0; i < this.purchasedItems.length; i++) {
                        if (this.purchasedItems[i] != null && this.purchasedItems[i].equals(inputValue)) {
                            isNewItem = false;
                        }
                    }
                    if (isNewItem) {
                        for (int i = 0; i < this.purchasedItems.length; i++) {
                            // Fills the first free slot, credits 10 coins, saves, and rebuilds the
                            // main form before opening the popup on it.
                            if (this.purchasedItems[i] == null) {
                                this.purchasedItems[i] = inputValue;
                                this.balance += 10;
                                phone.Midlet.updateGame();
                                setupPurse();
                                this.mainForm.openPopup(GameResources.popupTitle, GameResources.popupOk, this.paused ? 4 : 5, -1, -1);
                                break;
                            }
                        }
                    }
                }
                // Returns to the main form whether or not a code was accepted.
                requestState(1);
            }
        } else if (this.currentState == 3) {
            if (this.transitionPending) {
                // The shop form is rebuilt on each entry into state 3, using transitionPending as
                // the entry signal.
                this.shopForm = new ItemStrip(this, Resources.font, GameResources.shopTitle,
                        Theme.panelX, Theme.panelY,
                        Theme.panelWidth, Theme.panelHeight, anchor);
                this.shopForm.setLeftIcon(GameResources.confirmLabel, 7);
                this.shopForm.setCenterIcon(-1, 7);
                this.shopForm.setRightIcon(GameResources.backLabel, 3);
                final AnimatedSprite coinSprite = new AnimatedSprite("purse.bin");
                final Label coinLabel = Label.create(this.shopForm, "purse.bin", coinSprite.frameWidth(2), coinSprite.frameHeight(2));
                coinLabel.setFrame(0);
                coinLabel.setSpacing(20);
                final String[] amountLabels = new String[this.purchaseAmounts.length];
                for (int i = 0; i < this.purchaseAmounts.length; i++) {
                    // Labels show the multiplier-scaled coin amount; the choice list sends event 8
                    // when the selection changes.
                    amountLabels[i] = String.valueOf(this.purchaseAmounts[i] * this.multiplier / 100);
                }
                this.choiceList = ChoiceItem.create(this.shopForm, null, amountLabels, 0, 8);
                final Label coinLabel2 = Label.create(this.shopForm, "purse.bin", coinSprite.frameWidth(0), coinSprite.frameHeight(0));
                coinLabel2.setFrame(4);
                coinLabel2.setSpacing(28);
                // Shows the limit gained for the first amount: 10 coins give 50 before scaling.
                this.limitText = TextItem.create(this.shopForm, String.valueOf(this.purchaseAmounts[0] * 5 * this.multiplier / 100), 0);
            }
            this.shopForm.updateState();
            if (this.shopForm.isDirty()) {
                markDirty();
            }
        }
    }

    public final void update(final Object source, final int event) {
        if (event == 0) {
            this.active = true;
            return;
        }
        if (event == 1) {
            // A selection index equal to freeSlotIndex opens code entry; any other index is an SMS
            // package.
            final int selectedIndex = this.storage.getSelected();
            if (selectedIndex == this.freeSlotIndex) {
                this.subScreen.switchState();
                requestState(2);
            } else {
                this.mainForm.openPopup(GameResources.waitText, -1, 5, -1, -1);
                // The wait popup stays open while the worker thread runs PurchaseRunnable, which
                // opens the next popup.
                Dialog.prepare(this.smsNumbers[selectedIndex], this.smsContents[selectedIndex]);
                final Thread worker = new Thread(new PurchaseRunnable(this));
                worker.start();
            }
        } else if (event == 2) {
            this.purchaseText.setText(this.labels[this.storage.getSelected()] + '^' + this.priceLabels[this.storage.getSelected()]);
        } else if (event == 3) {
            requestState(1);
        } else if (event == 4) {
            this.mainForm.closePopup();
            // Limit and coin checks run in turn; with -1 the limit check passes, and with
            // pendingCost -1 the balance check always passes.
            if (this.pendingLimitCost == -1 || this.spendLimit >= this.pendingLimitCost) {
                if (this.balance >= this.pendingCost) {
                    this.active = true;
                    // Clearing keys stops the press that closed the popup from acting on the
                    // screen that becomes active.
                    KeyState.clearAll();
                } else {
                    requestState(0);
                }
            } else {
                requestState(0);
            }
        } else if (event == 5) {
            this.mainForm.closePopup();
        } else if (event == 6) {
            requestState(3);
        } else if (event == 7) {
            // The cost is in coins, and the limit grows by five times it: 20 coins add 100 limit.
            final int selectedAmount = this.purchaseAmounts[this.choiceList.selected];
            int remaining = this.balance - selectedAmount;
            if (remaining < 0) {
                this.shopForm.openPopup(GameResources.notEnoughText, GameResources.popupOk, 10, -1, -1);
            } else {
                this.balance -= selectedAmount;
                this.spendLimit += selectedAmount * 5;
                this.balanceBar.setValues(this.balance * this.multiplier / 100, this.spendLimit * this.multiplier / 100);
                phone.Midlet.updateGame();
                this.shopForm.openPopup(GameResources.boughtText, GameResources.popupOk,
                        this.paused ? 4 : 9, -1, -1);
            }
        } else if (event == 8) {
            this.limitText.setText(String.valueOf(this.purchaseAmounts[this.choiceList.selected] * 5 * this.multiplier / 100));
        } else if (event == 9) {
            this.shopForm.closePopup();
            requestState(1);
        } else if (event == 10) {
            this.shopForm.closePopup();
        }
    }

    /**
     * Draws only the form belonging to the current state; ScreenBase.render skips this during a
     * transition.
     */
    public final void paintContent(final Graphics screen) {
        if (this.currentState == 0) {
            this.infoForm.render(screen);
        } else if (this.currentState == 1) {
            this.mainForm.render(screen);
        } else if (this.currentState == 2) {
            this.subScreen.render(screen);
        } else if (this.currentState == 3) {
            this.shopForm.render(screen);
        }
    }

    /**
     * Writes balance, then limit, then a byte count and that many UTF codes; load must read them
     * back in this order.
     */
    public final void save(final DataOutputStream output) throws IOException {
        output.writeInt(this.balance);
        output.writeInt(this.spendLimit);
        byte purchaseCount = 0;
        for (int i = 0; i < this.purchasedItems.length; i++) {
            final String entry = this.purchasedItems[i];
            if (entry == null) {
                break;
            }
            purchaseCount++;
        }
        output.writeByte(purchaseCount);
        for (int i = 0; i < purchaseCount; i++) {
            output.writeUTF(this.purchasedItems[i]);
        }
    }

    public final void load(final DataInputStream input) throws IOException {
        this.balance = input.readInt();
        this.spendLimit = input.readInt();
        // Clears the old codes before reading, so slots past the saved count become null again.
        this.purchasedItems = new String[3];
        final byte purchaseCount = input.readByte();
        for (int i = 0; i < purchaseCount; i++) {
            this.purchasedItems[i] = input.readUTF();
        }
    }

    public final boolean spend(final int cost) {
        // Records the cost even when it fails, so state 0 can show the shortfall later.
        this.pendingCost = cost;
        this.pendingLimitCost = -1;
        // When the balance is too low, nothing is deducted.
        if (this.balance < this.pendingCost) {
            return false;
        }
        this.balance -= this.pendingCost;
        this.balanceBar.setValues(this.balance * this.multiplier / 100, this.spendLimit * this.multiplier / 100);
        return true;
    }

    /**
     * Works like spend, but against spendLimit, and marks pendingCost unused instead.
     */
    public final boolean spendFromLimit(final int amount) {
        this.pendingLimitCost = amount;
        this.pendingCost = -1;
        if (this.spendLimit < this.pendingLimitCost) {
            return false;
        }
        this.spendLimit -= this.pendingLimitCost;
        this.balanceBar.setValues(this.balance * this.multiplier / 100, this.spendLimit * this.multiplier / 100);
        return true;
    }

    /**
     * Divides base * multiplier by 100 and adds two decimals unless the multiplier is a whole
     * multiple of 100. For example, base 7 at 150 gives 1050, which shows as "10.50"; base 1 at
     * 101 gives 101, which shows as "1.01" through the padding zero.
     */
    public final String formatPrice(final int base) {
        final int scaled = base * this.multiplier;
        final StringBuffer buffer = new StringBuffer();
        buffer.append(scaled / 100);
        if (this.multiplier % 100 != 0) {
            buffer.append(new StringBuffer().append(".").append(scaled % 100 < 10 ? "0" : "").append(scaled % 100).toString());
        }
        return buffer.toString();
    }

    /**
     * Needs balanceBar, which setupPurse creates only when some package is offered.
     */
    public final void addLimit(final int amount) {
        this.spendLimit += amount;
        this.balanceBar.setValues(this.balance * this.multiplier / 100, this.spendLimit * this.multiplier / 100);
    }
}
