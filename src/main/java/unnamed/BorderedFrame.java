/*
 * Draws a tiled border box, with a background fill and optional wrapped text, sized and centered
 * over a sprite it wraps. The constructor copies that sprite's bounds and runs no layout, so the
 * box covers it exactly until setWidth or setContent runs layout. Layout recomputes height and
 * vertical position from the border tile sizes. A ListCell label holds left, center and right
 * texts, whose setters mark the box dirty, and update passes actions on to the wrapped sprite.
 * paintContent draws the label, corners, edge tiles, background and content, in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BorderedFrame extends SpriteBase
{
    /**
     * Sprite this box is centered over; its anchor selects the border sprite sheet and colour, and
     * it receives forwarded actions.
     */
    private SpriteBase        inner = null;
    private AnimatedSprite     title = null;
    private WrappedText       content = null;

    /**
     * Row of up to three texts with actions, painted before the border.
     */
    public ListCell           label = null;

    public BorderedFrame(SpriteBase inner)
    {
        super(inner.x, inner.getY(), inner.getWidth(), inner.getHeight(), inner.getAnchor());

        this.inner = inner;
        label = new ListCell(this);
    }

    public final void setWidth(int w)
    {
        width = w;
        // Centers horizontally over the wrapped sprite: inner.width 200 and w 160 give x = inner.x
        // + 20.
        x = inner.x + ((inner.width - w)>>1);
        layout();
    }

    public final void setContent(WrappedText content)
    {
        this.content = content;
        layout();
    }

    private void layout()
    {
        /*
         * Border height, plus the content wrapped inside the border
         */
        height = Resources.sprites[inner.getAnchor()].frameWidth(22) << 1;

        // The wrap width leaves out the side-edge tile (frame 23) on both sides, and only then is
        // the content height added.
        if  (content != null)
        {
             content.layout(width - ((Resources.sprites[inner.getAnchor()].frameWidth(23))<<1));
             height += content.getHeight();
        }

        // Center vertically over the inner sprite
        y = inner.getY() + ((inner.getHeight() - height)>>1);
        // Size or position may have changed, so the box is flagged for repaint.
        markDirty();
    }

    /**
     * Sets the left text of the label.
     */
    public final void setLeft(WrappedText content, int action)
    {
        label.setLeft(content, action);
        markDirty();
    }

    /**
     * Sets the center text of the label.
     */
    public final void setCenter(WrappedText content, int action)
    {
        label.setCenter(content, action);
        markDirty();
    }

    /**
     * Sets the right text of the label.
     */
    public final void setRight(WrappedText content, int action)
    {
        label.setRight(content, action);
        markDirty();
    }

    public final void update(Object sender, int action)
    {
        // Actions reach the wrapped sprite with this box as sender, whatever sender they arrived
        // with.
        inner.update(this, action);
    }

    public final void paintContent(Graphics g)
    {
        // The label is painted first, so the border and background painted after it cover any
        // overlap.
        label.paint(g, 0);

        int b = Resources.sprites[inner.getAnchor()].frameWidth(22);
        // Tile counts are one more than fit whole between the corners; width 100 and b 8 give 84 /
        // 8 + 1 = 11.
        int tilesAcross = (width - (b<<1))/b + 1;
        int tilesDown = (height - (b<<1))/b + 1;

        // Top corners
        Resources.sprites[inner.getAnchor()].frame = 22;
        Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[inner.getAnchor()].x = x;
        Resources.sprites[inner.getAnchor()].y = y;
        Resources.sprites[inner.getAnchor()].paint(g);

        Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[inner.getAnchor()].x = x + width - 1;
        Resources.sprites[inner.getAnchor()].paint(g);

        // Bottom corners
        Resources.sprites[inner.getAnchor()].frame = 24;
        Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[inner.getAnchor()].x = x;
        Resources.sprites[inner.getAnchor()].y = y + height - b;
        Resources.sprites[inner.getAnchor()].paint(g);

        Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[inner.getAnchor()].x = x + width - 1;
        Resources.sprites[inner.getAnchor()].paint(g);

        // Top and bottom edges
        Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[inner.getAnchor()].x = x + b;

        // All tiles but the last are stepped across from x + b; with 11 tiles the loop paints 10,
        // at x + 8 through x + 80.
        for (int i = 0; i < tilesAcross-1; i++)
        {
             Resources.sprites[inner.getAnchor()].frame = 25;
             Resources.sprites[inner.getAnchor()].y = y;
             Resources.sprites[inner.getAnchor()].paint(g);
             Resources.sprites[inner.getAnchor()].frame = 26;
             Resources.sprites[inner.getAnchor()].y = y + height - b;
             Resources.sprites[inner.getAnchor()].paint(g);
             Resources.sprites[inner.getAnchor()].x += b;
        }

        Resources.sprites[inner.getAnchor()].frame = 25;
        Resources.sprites[inner.getAnchor()].y = y;
        // The last tile is placed to end at x + width - b, overlapping the previous tile rather
        // than extending past the right corner.
        Resources.sprites[inner.getAnchor()].x = x + width - (b<<1);
        Resources.sprites[inner.getAnchor()].paint(g);

        Resources.sprites[inner.getAnchor()].frame = 26;
        Resources.sprites[inner.getAnchor()].y = y + height - b;
        Resources.sprites[inner.getAnchor()].paint(g);

        // Left and right edges
        Resources.sprites[inner.getAnchor()].frame = 23;
        // Side edges start below the top corner and use frame 23, drawn plain on the left and
        // mirrored on the right.
        Resources.sprites[inner.getAnchor()].y = y + b;

        for (int i = 0; i < tilesDown-1; i++)
        {
             Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_NONE;
             Resources.sprites[inner.getAnchor()].x = x;
             Resources.sprites[inner.getAnchor()].paint(g);
             Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_MIRROR;
             Resources.sprites[inner.getAnchor()].x = x + width - 1;
             Resources.sprites[inner.getAnchor()].paint(g);
             Resources.sprites[inner.getAnchor()].y += b;
        }

        Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_NONE;
        Resources.sprites[inner.getAnchor()].x = x;
        // As with the top edge, the final side tile sits flush above the bottom corner, ending at
        // y + height - b.
        Resources.sprites[inner.getAnchor()].y = y + height - (b<<1);
        Resources.sprites[inner.getAnchor()].paint(g);

        Resources.sprites[inner.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[inner.getAnchor()].x = x + width - 1;
        Resources.sprites[inner.getAnchor()].paint(g);

        /*
         * Background
         */
        g.setColor(GameResources.frameColors[inner.getAnchor()]);
        // Fills only the interior, inset by the border width b on every side.
        g.fillRect(x + b, y + b, width - (b<<1), height - (b<<1));

        /*
         * Content
         */
        if (content != null)
        {
            // Alignment 0 centers each line within the wrap width.
            content.paint(g, x + b, y + b, 0);
        }
    }
}
