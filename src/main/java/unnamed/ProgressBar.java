/*
 * A widget that shows a label sprite, a text, and a horizontal bar filled to a percentage. The
 * empty track uses frames 47, 48 and 49 of the anchor sprite, and the fill uses frames 50 and 51.
 * Both are drawn across the whole bar, and the fill is limited by a clip rectangle whose width is
 * percent of the inner track width. Width comes from the width the strip assigns, and height from
 * the label's current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ProgressBar extends Widget {
    private AnimatedSprite label = null;
    private WrappedText text = null;
    private int percent = 0;

    public static ProgressBar create(ItemStrip screen, int textId, String imageName, int frame, int percent) {
        ProgressBar bar = new ProgressBar(screen, textId, imageName, frame, percent);
        screen.addItem(bar);
        return bar;
    }

    private ProgressBar(ItemStrip screen, int textId, String imageName, int frame, int percent) {
        // The superclass gets a text with id -1, while the shown text is kept in text.
        super(screen, new WrappedText(screen.screen, -1));

        text = new WrappedText(screen.screen, textId);
        label = new AnimatedSprite(imageName);
        label.frame = frame;

        // An out-of-range value is not clamped; percent stays 0, so 150 or -5 shows an empty bar.
        if (percent >= 0 && percent <= 100) {
            this.percent = percent;
        }
    }

    final int getWidth() {
        // Returns the width assigned by the strip, so the bar stretches to fill it.
        return width;
    }

    final int getHeight() {
        return label.frameHeight(label.frame);
    }

    final void layout() {
        // Wraps the text into the space to the right of the label frame.
        text.layout(width - label.frameWidth(label.frame));
    }

    final void paint(Graphics graphics, int x, int y) {
        int left = posX + x;
        int top = posY + y;
        int borderWidth = Resources.sprites[screen.getAnchor()].frameWidth(47);
        int segmentWidth = Resources.sprites[screen.getAnchor()].frameWidth(49);
        int segmentHeight = Resources.sprites[screen.getAnchor()].frameHeight(49);
        // The extra 2 leaves a gap between the label and the bar.
        int labelWidth = label.frameWidth(label.frame) + 2;
        // Shift binds after the addition, so one border and one segment are removed per side.
        // Example: width 100, labelWidth 20, border 4, segment 6 give 100 - 20 - 20 = 60, so
        // fullSegments = 11.
        int innerWidth = width - labelWidth - (borderWidth + segmentWidth << 1);
        int fullSegments = innerWidth / segmentWidth + 1;
        int segIndex;

        label.x = left;
        label.y = top;
        label.paint(graphics);
        text.paint(graphics, left + labelWidth, top, 1);

        Resources.sprites[screen.getAnchor()].frame = 47;
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[screen.getAnchor()].x = left + labelWidth;
        // Bottom-aligns the bar within the widget's height.
        Resources.sprites[screen.getAnchor()].y = top + getHeight() - segmentHeight;
        Resources.sprites[screen.getAnchor()].paint(graphics);
        Resources.sprites[screen.getAnchor()].frame = 48;
        Resources.sprites[screen.getAnchor()].x += borderWidth;
        Resources.sprites[screen.getAnchor()].paint(graphics);
        Resources.sprites[screen.getAnchor()].frame = 49;
        for (segIndex = 0; segIndex < fullSegments - 1; segIndex++) {
            Resources.sprites[screen.getAnchor()].x += segmentWidth;
            Resources.sprites[screen.getAnchor()].paint(graphics);
        }

        // The final segment is placed flush against the right-side pieces, covering any remainder
        // of the division.
        Resources.sprites[screen.getAnchor()].x = left + width - borderWidth - (segmentWidth << 1);
        Resources.sprites[screen.getAnchor()].paint(graphics);
        Resources.sprites[screen.getAnchor()].frame = 47;
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_MIRROR;
        // The mirrored border is drawn first, then frame 48 is stepped back one border width in
        // front of it.
        Resources.sprites[screen.getAnchor()].x = left + width - 1;
        Resources.sprites[screen.getAnchor()].paint(graphics);
        Resources.sprites[screen.getAnchor()].frame = 48;
        Resources.sprites[screen.getAnchor()].x -= borderWidth;
        Resources.sprites[screen.getAnchor()].paint(graphics);

        // Multiplying before dividing keeps precision. Example: width 100, labelWidth 20, border
        // 4, percent 50 give (100 - 20 - 8) * 50 / 100 = 36. A percent of 0 gives a zero-width
        // clip, so no fill shows.
        int filledWidth = (width - labelWidth - (borderWidth << 1)) * percent / 100;

        // draw the filled bar clipped to the current percentage
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // clipRect intersects with the current clip, so the fill never draws outside the region
        // saved just above.
        graphics.clipRect(left + labelWidth + borderWidth, top, filledWidth, getHeight());

        Resources.sprites[screen.getAnchor()].frame = 50;
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[screen.getAnchor()].x = left + labelWidth + borderWidth;
        Resources.sprites[screen.getAnchor()].paint(graphics);
        Resources.sprites[screen.getAnchor()].frame = 51;
        for (segIndex = 0; segIndex < fullSegments - 1; segIndex++) {
            Resources.sprites[screen.getAnchor()].x += segmentWidth;
            Resources.sprites[screen.getAnchor()].paint(graphics);
        }

        Resources.sprites[screen.getAnchor()].x = left + width - borderWidth - (segmentWidth << 1);
        Resources.sprites[screen.getAnchor()].paint(graphics);
        Resources.sprites[screen.getAnchor()].frame = 50;
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_MIRROR;
        // The mirrored end of the fill sits one border in from the right, matching the track's
        // inner edge.
        Resources.sprites[screen.getAnchor()].x = left + width - borderWidth - 1;
        Resources.sprites[screen.getAnchor()].paint(graphics);

        // Restores the saved clip; without this, later painting would stay confined to the filled
        // area.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
