package unnamed;

/**
 * One selectable entry holding its text, image frame, stats and screen position; -1 means no
 * position or slot yet.
 */
public final class ItemEntry {
    private String text;
    public int imageIndex;
    public AnimatedSprite label = null;
    boolean selected = false;
    public int speed = 0;
    public int power = 0;
    public int posY = -1;
    public int posX = -1;
    int slot = -1;

    public ItemEntry(String text, int imageIndex, int speed, int power) {
        this.text = text;
        this.imageIndex = imageIndex;
        this.speed = speed;
        this.power = power;
    }

    /**
     * Must be called before label is used; it is null until then.
     */
    public final void createLabel() {
        this.label = new AnimatedSprite(this.text);
        this.label.frame = this.imageIndex;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }
}
