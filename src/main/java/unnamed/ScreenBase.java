/*
 * Base for screens with numbered states; subclasses supply update and paintContent. tick runs
 * update, then clears transitionPending and applies any state requested during it. requestState
 * defers a change to the end of the tick, while changeState applies it at once. transitionPending
 * stays set until the next tick's update has seen it, so that update can build the new state's
 * content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenBase extends SpriteBase {

    public int currentState = 0;
    public int previousState = 0;
    private int requestedState = 0;

    public boolean transitionPending = false;
    private boolean updatePending = false;

    public boolean active = true;

    public ScreenBase(int x, int y, int width, int height, int layer) {
        super(x, y, width, height, layer);
    }

    public final void tick() {
        update();
        if (transitionPending) {
            transitionPending = false;
            markDirty();
        }
        if (updatePending) {
            updatePending = false;
            applyState();
        }
    }

    protected abstract void update();

    public final void requestState(int newState) {
        requestedState = newState;
        updatePending = true;
    }

    private void applyState() {
        // changeState applies at once and again after the tick, so the new state's update still
        // sees transitionPending; applied again, a state keeps the one it came from.
        if (currentState != requestedState) {
            previousState = currentState;
        }
        currentState = requestedState;
        transitionPending = true;
        markDirty();
    }

    public final void changeState(int newState) {
        active = false;
        requestState(newState);
        applyState();
    }

    public final void render(Graphics graphics) {
        // Painting waits until the transition tick has built the state's forms.
        if (!transitionPending) {
            paintContent(graphics);
            dirty = false;
        }
    }
}
