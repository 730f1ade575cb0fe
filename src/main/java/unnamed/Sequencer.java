/*
 * Runs one scripted action at a time through SessionManager, as a static three-step machine.
 * setAction picks the action and resets to step 0, which starts the session mode for that action.
 * Step 1 polls SessionManager using the dog's lastUpdate time until it is done, records feed or
 * play time, then moves to step 2. isIdle reports no action or a finished one. save and load
 * persist the step, the action and SessionManager's own state, in that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Sequencer {

    private static byte state = 0;
    private static int currentAction = -1;

    public static void setAction(int action) {
        currentAction = action;
        state = 0;
    }

    public static void step() {
        if (state == 1) {
            // The dog's lastUpdate serves as the clock, so the stored times follow game time.
            long now = ApartmentScene.dog.lastUpdate;
            SessionManager.update(now);
            if (SessionManager.isDone()) {
                int mode = SessionManager.getMode();
                if (currentAction == 0) {
                    state = 2;
                } else if (currentAction == 1) {
                    ApartmentScene.dog.lastFed = now;
                    state = 2;
                } else if (currentAction == 2) {
                    ApartmentScene.dog.lastPlayed = now;
                    state = 2;
                } else if (currentAction == 3) {
                    state = 2;
                } else if (currentAction == 4) {
                    // Action 4 is done only after mode 4 finishes; when mode 0 ends it starts mode
                    // 4 and stays in step 1.
                    if (mode == 0) {
                        SessionManager.startMode(4);
                    } else if (mode == 4) {
                        state = 2;
                    }
                }
            }
        } else if (state == 0) {
            if (currentAction == 0) {
                int choice;
                // pick a choice different from the previous one
                while ((choice = Math.abs(Resources.random.nextInt()) % 20) == ApartmentScene.dog.locationIndex) {
                }
                SessionManager.setMode(0, choice);
            } else if (currentAction == 1) {
                SessionManager.startMode(1);
            } else if (currentAction == 2) {
                SessionManager.startMode(2);
            } else if (currentAction == 3) {
                SessionManager.startMode(3);
            } else if (currentAction == 4) {
                SessionManager.setMode(0, ApartmentScene.girl.locationIndex);
            }
            state = 1;
        }
    }

    public static void reset() {
        // Only asks SessionManager to abort; the step and action are left as they are.
        SessionManager.requestAbort();
    }

    public static boolean isIdle() {
        return currentAction == -1 || state == 2;
    }

    private Sequencer() {
    }

    public static void save(DataOutputStream stream) throws IOException {
        stream.writeByte(state);
        stream.writeInt(currentAction);
        SessionManager.save(stream);
    }

    /**
     * Reads fields in the order save writes them.
     */
    public static void load(DataInputStream stream, byte version) throws IOException {
        state = stream.readByte();
        currentAction = stream.readInt();
        SessionManager.load(stream);
    }
}
