package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A labelled horizontal bar whose fill covers percent of the track.
 */
public final class ProgressBar extends Widget {
    private AnimatedSprite label = null;
    private WrappedText track = null;
    private int percent = 0;

    public static ProgressBar create(ItemStrip screen, int trackId, String text, int frame, int percent) {
        ProgressBar bar = new ProgressBar(screen, trackId, text, frame, percent);
        screen.addItem(bar);
        return bar;
    }

    private ProgressBar(ItemStrip screen, int trackId, String text, int frame, int percent) {
        super(screen, new WrappedText(screen.screen, -1));

        track = new WrappedText(screen.screen, trackId);
        label = new AnimatedSprite(text);
        label.frame = frame;

        // A percent outside 0 to 100 is ignored and stays 0.
        if (percent >= 0 && percent <= 100) {
            this.percent = percent;
        }
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return label.getSize(label.frame);
    }

    final void layout() {
        track.layout(width - label.getMetric(label.frame));
    }

    final void paint(Graphics graphics, int x, int y) {
        int left = posX + x;
        int top = posY + y;
        int borderWidth = Resources.sprites[screen.getTheme()].getMetric(47);
        int segmentWidth = Resources.sprites[screen.getTheme()].getMetric(49);
        int segmentHeight = Resources.sprites[screen.getTheme()].getSize(49);
        int labelWidth = label.getMetric(label.frame) + 2;
        // Inner width excludes the label and a cap plus a segment on each side; one extra segment
        // is added to fill the remainder. The last segment is always drawn flush against the right
        // cap, so it may overlap.
        int innerWidth = width - labelWidth - (borderWidth + segmentWidth << 1);
        int fullSegments = innerWidth / segmentWidth + 1;
        int segIndex;

        label.drawX = left;
        label.drawY = top;
        label.draw(graphics);
        track.paint(graphics, left + labelWidth, top, 1);

        Resources.sprites[screen.getTheme()].frame = 47;
        Resources.sprites[screen.getTheme()].variant = 0;
        Resources.sprites[screen.getTheme()].drawX = left + labelWidth;
        Resources.sprites[screen.getTheme()].drawY = top + getHeight() - segmentHeight;
        Resources.sprites[screen.getTheme()].draw(graphics);
        Resources.sprites[screen.getTheme()].frame = 48;
        Resources.sprites[screen.getTheme()].drawX += borderWidth;
        Resources.sprites[screen.getTheme()].draw(graphics);
        Resources.sprites[screen.getTheme()].frame = 49;
        for (segIndex = 0; segIndex < fullSegments - 1; segIndex++) {
            Resources.sprites[screen.getTheme()].drawX += segmentWidth;
            Resources.sprites[screen.getTheme()].draw(graphics);
        }

        Resources.sprites[screen.getTheme()].drawX = left + width - borderWidth - (segmentWidth << 1);
        Resources.sprites[screen.getTheme()].draw(graphics);
        Resources.sprites[screen.getTheme()].frame = 47;
        Resources.sprites[screen.getTheme()].variant = 2;
        Resources.sprites[screen.getTheme()].drawX = left + width - 1;
        Resources.sprites[screen.getTheme()].draw(graphics);
        Resources.sprites[screen.getTheme()].frame = 48;
        Resources.sprites[screen.getTheme()].drawX -= borderWidth;
        Resources.sprites[screen.getTheme()].draw(graphics);

        // For example, a track of 100 px between borders at 40 percent fills 40 px.
        int filledWidth = (width - labelWidth - (borderWidth << 1)) * percent / 100;

        // draw the filled bar clipped to the current percentage
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(left + labelWidth + borderWidth, top, filledWidth, getHeight());

        Resources.sprites[screen.getTheme()].frame = 50;
        Resources.sprites[screen.getTheme()].variant = 0;
        Resources.sprites[screen.getTheme()].drawX = left + labelWidth + borderWidth;
        Resources.sprites[screen.getTheme()].draw(graphics);
        Resources.sprites[screen.getTheme()].frame = 51;
        for (segIndex = 0; segIndex < fullSegments - 1; segIndex++) {
            Resources.sprites[screen.getTheme()].drawX += segmentWidth;
            Resources.sprites[screen.getTheme()].draw(graphics);
        }

        Resources.sprites[screen.getTheme()].drawX = left + width - borderWidth - (segmentWidth << 1);
        Resources.sprites[screen.getTheme()].draw(graphics);
        Resources.sprites[screen.getTheme()].frame = 50;
        Resources.sprites[screen.getTheme()].variant = 2;
        Resources.sprites[screen.getTheme()].drawX = left + width - borderWidth - 1;
        Resources.sprites[screen.getTheme()].draw(graphics);

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
