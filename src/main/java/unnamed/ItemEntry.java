package unnamed;

/**
 * One selectable entry holding its sprite file, image frame, map position, and the name and action
 * it offers; -1 means no action or width yet.
 */
public final class ItemEntry {
    private String file;
    public int imageIndex;
    public AnimatedSprite sprite = null;
    boolean visible = false;
    public int mapX = 0;
    public int mapY = 0;
    public int action = -1;
    public int nameId = -1;
    int width = -1;

    public ItemEntry(String file, int imageIndex, int mapX, int mapY) {
        this.file = file;
        this.imageIndex = imageIndex;
        this.mapX = mapX;
        this.mapY = mapY;
    }

    /**
     * Must be called before sprite is used; it is null until then.
     */
    public final void createSprite() {
        this.sprite = new AnimatedSprite(this.file);
        this.sprite.frame = this.imageIndex;
    }

    public final void setAction(int nameId, int action) {
        this.nameId = nameId;
        this.action = action;
    }
}
