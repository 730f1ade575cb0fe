package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Widget {

    private AnimatedSprite label = null;
    private WrappedText icon = null;

    /**
     * Builds the item and registers it with the strip, so callers never hold an unregistered item.
     */
    public static MenuItem create(ItemStrip parent, int labelWidth, String labelText, int labelColor)
    {
        MenuItem newItem = new MenuItem(parent, labelWidth, labelText, labelColor);
        parent.addItem(newItem);
        return newItem;
    }

    private MenuItem(ItemStrip parent, int labelWidth, String labelText, int labelColor) {

        // The base text is laid out at width -1; the label text goes in the sprite instead.
        super(parent, new WrappedText(parent.screen, -1));

        icon = new WrappedText(parent.screen, labelWidth);

        label = new AnimatedSprite(labelText);
        label.frame = labelColor;
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return label.frameHeight(label.frame);
    }

    /**
     * The text wraps in what is left of the item width after the label sprite's stride.
     */
    final void layout() {
        icon.layout(width - label.frameWidth(label.frame));
    }

    final void paint(Graphics g, int x, int y)
    {
        int paintX = posX + x;
        int paintY = posY + y;

        label.x = paintX;
        label.y = paintY;
        label.paint(g);

        // The text is centred vertically against the label frame: half of the frame height minus
        // the text height.
        icon.paint(g, paintX + label.frameWidth(label.frame) + ((TextRenderer2)screen.screen).extraSpacing, paintY + ((label.frameHeight(label.frame) - icon.measureLines(0, 0)) >> 1), 1);
    }
}
