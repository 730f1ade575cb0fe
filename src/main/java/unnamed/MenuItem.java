/*
 * Menu entry for an ItemStrip showing a sprite frame with wrapped text to its right; create builds
 * the item and adds it to the parent. Its height is the sprite frame's height, and layout wraps
 * the text to the item width minus the sprite width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Widget {

    private AnimatedSprite label = null;
    private WrappedText text = null;

    public static MenuItem create(ItemStrip parent, int textId, String imageName, int frame)
    {
        MenuItem newItem = new MenuItem(parent, textId, imageName, frame);
        parent.addItem(newItem);
        return newItem;
    }

    private MenuItem(ItemStrip parent, int textId, String imageName, int frame) {

        // The base text has id -1; the item's own text and sprite are kept in its own fields.
        super(parent, new WrappedText(parent.screen, -1));

        text = new WrappedText(parent.screen, textId);

        label = new AnimatedSprite(imageName);
        label.frame = frame;
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return label.frameHeight(label.frame);
    }

    final void layout() {
        text.layout(width - label.frameWidth(label.frame));
    }

    final void paint(Graphics g, int x, int y)
    {
        int paintX = posX + x;
        int paintY = posY + y;

        label.x = paintX;
        label.y = paintY;
        label.paint(g);

        // Text starts one space width past the sprite and is centred against the sprite frame's
        // height.
        text.paint(g, paintX + label.frameWidth(label.frame) + screen.screen.spaceWidth, paintY + ((label.frameHeight(label.frame) - text.measureLines(0, 0)) >> 1), 1);
    }
}
