package unnamed;

/**
 * One entry of the shop catalog (ShopScreen.catalog). ShopScreen reads and writes the fields
 * directly.
 */
public final class ShopItem {

    // Text id of the entry title.
    public int nameId;
    // Text id of the long description, shown in the scrolling text box.
    public int descriptionId;
    /**
     * Charged in coins or from the spend limit, according to kind.
     */
    public int price;
    // 6: paid with coins (PurseScreen.spend), 5: paid from the spend limit (spendFromLimit).
    public int kind;
    // Frame drawn from shop_items.bin.
    public int itemId;
    // Count or remaining-time label; null shows nothing.
    public String statusText = null;
    // Nothing is charged or granted while false; most entries are always for sale.
    public boolean enabled = true;
    // Owned or at its cap: the buy key is hidden and the entry is marked.
    public boolean unlocked = false;

    /**
     * Sets the fixed data of the entry; the status label, enabled and unlocked keep their defaults
     * until ShopScreen sets them.
     */
    public ShopItem(int nameId, int descriptionId, int price, int kind, int itemId) {
        this.nameId = nameId;
        this.descriptionId = descriptionId;
        this.price = price;
        this.kind = kind;
        this.itemId = itemId;
    }
}
