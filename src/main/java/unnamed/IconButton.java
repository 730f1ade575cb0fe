/*
 * A selectable button widget drawn from frames of the screen's anchor sprite. Frame 31 is the left
 * cap and, mirrored, the right cap, with frame 32 tiled between the caps and the caption drawn on
 * top. Its width is the caption's first line plus two cap widths, and its height is the height of
 * frame 32. A pointer release in pointer state 2 is turned into the soft-left key flag, and onTick
 * then reports actionId to the screen through update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class IconButton extends Widget {
    private WrappedText caption = null;
    private int actionId = 0;

    /**
     * The constructor is private, so this factory is the way to build a button, and it also
     * registers the button with the strip.
     */
    public static IconButton create(ItemStrip strip, int textId, int actionId) {
        IconButton button = new IconButton(strip, new WrappedText(strip.screen, textId), actionId);
        strip.addItem(button);
        return button;
    }

    private IconButton(ItemStrip strip, WrappedText content, int actionId) {
        // The superclass gets a text built from GameResources.emptyTextId, while the visible
        // caption is kept separately in caption.
        super(strip, new WrappedText(strip.screen, GameResources.emptyTextId));
        this.caption = content;
        this.actionId = actionId;
    }

    final int getHeight() {
        return Resources.sprites[this.screen.getAnchor()].frameHeight(32);
    }

    final int getWidth() {
        return this.caption.getLineWidth(0) + (Resources.sprites[this.screen.getAnchor()].frameWidth(31) << 1);
    }

    final void layout() {
        // Wraps the caption into the width left between the two caps.
        this.caption.layout(this.width - (Resources.sprites[this.screen.getAnchor()].frameWidth(31) << 1));
    }

    final boolean isSelectable() {
        return true;
    }

    final boolean contains(int x, int y) {
        // Strict comparisons, so a point on the button's edge is not inside.
        return x > this.posX && x < this.posX + this.getWidth() && y > this.posY && y < this.posY + this.getHeight();
    }

    final void onPress(int x, int y) {
        // A press in pointer state 2 is consumed without acting; only the release triggers the
        // action.
        if (KeyState.pointerState == 2) {
            KeyState.pointerState = 0;
        }

    }

    final void onRelease(int x, int y) {
        if (KeyState.pointerState == 2) {
            // The release is mapped onto the soft-left key flag, so onTick handles touch and key
            // presses through one path.
            KeyState.softLeftPressed = true;
            KeyState.pointerState = 0;
        }

    }

    final void onTick() {
        if (KeyState.softLeftPressed || KeyState.firePressed) {
            // The keys are cleared before update is called, so the same press cannot fire the
            // action again on the next tick.
            KeyState.clearAll();
            this.screen.update(this, this.actionId);
        }

    }

    final void checkResult() {
    }

    final void paint(Graphics graphics, int x, int y) {
        x = this.posX + x;
        y = this.posY + y;
        Resources.sprites[this.screen.getAnchor()].frame = 31;
        Resources.sprites[this.screen.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[this.screen.getAnchor()].x = x;
        Resources.sprites[this.screen.getAnchor()].y = y;
        Resources.sprites[this.screen.getAnchor()].paint(graphics);
        int capWidth = Resources.sprites[this.screen.getAnchor()].frameWidth(31);
        int segmentWidth = Resources.sprites[this.screen.getAnchor()].frameWidth(32);
        int segmentHeight = Resources.sprites[this.screen.getAnchor()].frameHeight(32);
        int buttonWidth = this.getWidth();
        // Example: width 60, cap 8 and segment 10 give (60 - 16) / 10 + 1 = 5. The loop draws 4
        // tiles from x + 8, and one more tile is drawn later against the right cap.
        int segments = (buttonWidth - (capWidth << 1)) / segmentWidth + 1;
        Resources.sprites[this.screen.getAnchor()].frame = 32;
        Resources.sprites[this.screen.getAnchor()].x += capWidth;

        for (int segment = 0; segment < segments - 1; ++segment) {
            Resources.sprites[this.screen.getAnchor()].paint(graphics);
            Resources.sprites[this.screen.getAnchor()].x += segmentWidth;
        }

        // This last tile ends where the right cap begins, covering whatever integer division left
        // short, so it may overlap the tile before it.
        Resources.sprites[this.screen.getAnchor()].x = x + buttonWidth - capWidth - segmentWidth;
        Resources.sprites[this.screen.getAnchor()].paint(graphics);
        Resources.sprites[this.screen.getAnchor()].frame = 31;
        Resources.sprites[this.screen.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[this.screen.getAnchor()].x = x + buttonWidth - 1;
        Resources.sprites[this.screen.getAnchor()].paint(graphics);
        // The shift binds after the subtraction, which centres the first line vertically. Example:
        // segment height 20 and line height 12 give an offset of 4.
        this.caption.paintLines(graphics, x + capWidth, y + (segmentHeight - this.caption.measureLines(0, 0) >> 1), 0, 0, 1);
    }

    final void paintHighlight(Graphics graphics, int x, int y) {
        ListCell.drawFrame(graphics, this.posX + x - 1, this.posY + y - 1, this.getWidth() + 2, this.getHeight() + 2, this.screen.getAnchor());
    }
}
