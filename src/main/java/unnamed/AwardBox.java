/*
 * Shows one award as a selectable box in an item strip, with a bordered background, the award
 * image at the top right, a row of marks (one per entry of the achieved array) and a title below.
 * create builds the box and adds it to the strip. Pointer releases, fire and soft-left keys are
 * turned by onTick into a screen.update call that carries the stored target screen. The anchor
 * sprite from Resources supplies the border corners, and its frame 27 width sets the border size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// This Class is the View for Awards in a list of items.
// It is painted in Graphics as a box.
public final class AwardBox extends Widget
{
    /**
     * Image sheet whose frames hold the award pictures and, at 9 and 10, the marks for entries
     * that are not reached and reached.
     */
    private AnimatedSprite    icon        = null;
    /**
     * One flag per mark drawn in paint; the field refers to the caller's array, and its length
     * decides how many marks appear.
     */
    private boolean []       achieved    = null;

    // The text shown below the award icon
    private WrappedText      title       = null;

    /**
     * Frame shown as the award; the constructor forces it to 8 unless every flag is true.
     */
    private int              awardIndex  = 0;
    /**
     * Action sent with screen.update when the box is activated.
     */
    private int              targetScreen = -1;

    public static AwardBox create(ItemStrip itemStrip, int titleID, int award, boolean [] achieved, int screenID)
    {
        // The strip only shows the box because create adds it there, since the private constructor
        // does not attach it.
        AwardBox result = new AwardBox(itemStrip, titleID, award, achieved, screenID);
        
        itemStrip.addItem(result);
        return result;
    }

    private AwardBox(ItemStrip itemStrip, int titleID, int award, boolean [] achieved, int screenID)
    {
        super(itemStrip, new WrappedText(itemStrip.screen, GameResources.labelTextId));

        title       = new WrappedText(itemStrip.screen, titleID);
        icon        = new AnimatedSprite("award.bin");
        awardIndex  = award;
        this.achieved = achieved;
        targetScreen  = screenID;

        // Not all achieved, use frame 8 of the award images
        for (int a = 0; a < achieved.length; a++)
            if  (achieved[a] == false) awardIndex = 8;
    }

    final int getWidth()
    {
        return width;
    }

    final int getHeight()
    {
        // Icon height plus title height plus one border width; paint splits the border as half
        // above the icon and the rest below the title.
        return icon.frameHeight(awardIndex) + title.getHeight() + Resources.sprites[screen.getAnchor()].frameWidth(27);
    }

    final void layout()
    {
        title.layout(width);
    }

    final boolean isSelectable()
    {
        return true;
    }

    final boolean contains(int pointerX, int pointerY)
    {
        // Bounds are exclusive, so a pointer exactly on an edge of the box counts as outside.
        if  (pointerX <= posX || pointerX >= posX + width ||
             pointerY <=  posY|| pointerY >= posY + getHeight())
             return false;

        return true;
    }

    final void onPress(int pointerX, int pointerY)
    {
        // A press in pointer state 2 is consumed by resetting the state to 0; a press alone never
        // activates the box.
        if  (KeyState.pointerState == 2)
             KeyState.pointerState = 0;
    }

    final void onRelease(int pointerX, int pointerY)
    {
        if  (KeyState.pointerState == 2)
        {
             // The release becomes a soft-left press, which onTick turns into the switch to
             // targetScreen.
             KeyState.softLeftPressed = true;
             KeyState.pointerState = 0;
        }
    }

    final void onTick()
     {
        if  (KeyState.softLeftPressed || KeyState.firePressed)
        {
             // Keys are cleared before the update so that this press is consumed only once.
             KeyState.clearAll();
             screen.update(this, targetScreen);
        }
    }

    final void paint(Graphics g, int w, int offsetY)
    {
        // The w argument is a horizontal offset here; below, w is reused to hold the box width.
        int posx = posX + w;
        int posy = posY + offsetY;

        int border = Resources.sprites[screen.getAnchor()].frameWidth(27);

        w = width;
        int h = getHeight();

        // 4 Corners for Button border
        Resources.sprites[screen.getAnchor()].frame = 27;
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_NONE;

        Resources.sprites[screen.getAnchor()].x = posx;
        Resources.sprites[screen.getAnchor()].y  = posy;
        Resources.sprites[screen.getAnchor()].paint(g);

        Resources.sprites[screen.getAnchor()].frame = 28;
        // Frame 28 is drawn at the last row of the box, posy + h - 1, under the top corner.
        Resources.sprites[screen.getAnchor()].y  += h - 1;
        Resources.sprites[screen.getAnchor()].paint(g);

        Resources.sprites[screen.getAnchor()].frame = 27;
        // The right corners reuse frames 27 and 28 mirrored, placed at the last column, posx + w -
        // 1.
        Resources.sprites[screen.getAnchor()].mode = Sprite.TRANS_MIRROR;
        Resources.sprites[screen.getAnchor()].x = posx + w - 1;
        Resources.sprites[screen.getAnchor()].y = posy;
        Resources.sprites[screen.getAnchor()].paint(g);

        Resources.sprites[screen.getAnchor()].frame = 28;
        Resources.sprites[screen.getAnchor()].y += h - 1;
        Resources.sprites[screen.getAnchor()].paint(g);

        g.setColor(GameResources.buttonColors[screen.getAnchor()]);
        // Three fills form the body: top and bottom strips inset by border on each side and a
        // full-width middle, which leaves the corner sprites visible.
        g.fillRect(posx + border, posy, w - (border<<1), border);
        g.fillRect(posx, posy + border, w, h - (border<<1));
        g.fillRect(posx + border, posy + h - border, w - (border<<1), border);

        icon.frame = awardIndex;
        // Places the award image half a border in from the right and top edges.
        icon.x = posx + w - (border >> 1);
        icon.y = posy + (border >> 1);
        icon.paint(g);

        int xSpace = w - border - icon.frameWidth(awardIndex);
        // Splits the space left of the icon into length + 1 slots. For example xSpace 120 with 3
        // entries gives spacing 30, placing marks at 30, 60 and 90.
        int spacing = (xSpace) / (achieved.length + 1);

        // Marks are placed at the vertical middle of the award image.
        icon.y += (icon.frameHeight(awardIndex) >> 1);

        for (int a = 0; a < achieved.length; a++)
        {
             icon.frame = achieved[a] == true ? 10 : 9;
             icon.x = posx + (border >> 1) + (a+1) * spacing;
             icon.paint(g);
        }

        // The title starts right under the award image and is centered (alignment 0) across its
        // laid-out width.
        title.paint(g, posx, posy + (border >> 1) + icon.frameHeight(awardIndex), 0);
    }

    final void paintHighlight(Graphics g, int offsetX, int offsetY)
    {
        // Draws the frame one pixel outside the box on every side, hence width and height plus 2.
        int posx = posX + offsetX - 1;
        int posy = posY + offsetY - 1;

        ListCell.drawFrame(g, posx, posy, width + 2, getHeight() + 2, screen.getAnchor());
    }
}
