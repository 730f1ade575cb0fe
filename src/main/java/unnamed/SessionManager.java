/*
 * A static state machine that drives the dog's current activity through ApartmentScene.dog.
 * setMode selects a mode and resets state to 0. The next update sets the mode up and moves to
 * state 1, later updates advance it, and state 2 marks it done for isDone. Mode 0 walks the dog
 * node by node along the route from Place.route. Modes 1, 2 and 4 loop an animation and stop it
 * after their deadline or an abort request. Mode 3 waits for a one-shot animation. save and load
 * handle every field in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

public final class SessionManager {
    /**
     * 0 means the mode is not yet set up, 1 means it is running, and 2 means it is done.
     */
    private static byte state = 0;
    private static long modeStart = 0L;
    private static long deadline = 0L;
    private static boolean pendingFinish = false;
    private static int mode = 0;
    private static int modeArg = 0;
    /**
     * Node indices of the walk route; queueIndex is the node currently being walked toward.
     */
    private static int[] queue = new int[0];
    private static int queueIndex = 0;
    private static int startId = 0;
    private static int endId = 0;
    /**
     * Time of the last walk step, so each update moves the dog in proportion to the time elapsed.
     */
    private static long stepTime = 0L;

    private SessionManager() {
    }

    public static void startMode(int newMode) {
        // Only mode 0 reads the argument, as its target node, so -1 is passed for the other modes.
        setMode(newMode, -1);
    }

    public static void setMode(int newMode, int argument) {
        mode = newMode;
        modeArg = argument;
        // Clears any earlier abort request, so it cannot cut the new mode short.
        pendingFinish = false;
        state = 0;
    }

    public static int getMode() {
        return mode;
    }

    public static void update(long now) {
        // The labelled block lets every branch leave update through a single break done.
        done:
        {
            if (state == 1) {
                long time = now;
                if (mode == 0) {
                    int delta = 0;
                    long elapsed = time - stepTime;
                    // As in the girl's walker, a long gap (time away, another screen) counts as
                    // 200 ms: a node passed adds the whole step, which must not throw the dog off
                    // the map.
                    if (elapsed > 200L) {
                        elapsed = 200L;
                    }
                    stepTime = time;
                    // walk horizontally towards the current node of the route
                    if (ApartmentScene.dog.posX / 100 < Place.places[queue[queueIndex]].posX - 31) {
                        // Speed in hundredths of a pixel: at the 200 ms cap, 32 * 200 / 9 = 711,
                        // about 7 pixels.
                        delta = (int) (32 * elapsed / 9L);
                        ApartmentScene.dog.facing = 1;
                    } else if (ApartmentScene.dog.posX / 100 > Place.places[queue[queueIndex]].posX - 31) {
                        delta = (int) (-32 * elapsed / 9L);
                        ApartmentScene.dog.facing = 0;
                    }

                    // The dog moves only if the step stays short of the node. Example: posX 1000
                    // with the node at 12 and delta 711 gives 1711 / 100 = 17, which is not below
                    // 12, so it falls through to node reached. A delta of 0, meaning already
                    // aligned, falls through as well.
                    if (delta != 0 && (delta <= 0 || (ApartmentScene.dog.posX + delta) / 100 < Place.places[queue[queueIndex]].posX - 31) && (delta >= 0 || (ApartmentScene.dog.posX + delta) / 100 > Place.places[queue[queueIndex]].posX - 31)) {
                        ApartmentScene.dog.posX += delta;
                        break done;
                    }

                    // node reached
                    ApartmentScene.dog.locationIndex = queue[queueIndex];
                    ++queueIndex;
                    if (queueIndex == queue.length) {
                        finish();
                        break done;
                    }

                    // For stair, ladder and door pairs, the dog is placed directly on the next
                    // node; otherwise the step that reached the node is still added.
                    if (isJumpPair()) {
                        jumpToNextPlace();
                    } else {
                        ApartmentScene.dog.posX += delta;
                    }

                    // jumpToNextPlace also moves queueIndex on, so the end of the route is checked
                    // again.
                    if (queueIndex == queue.length) {
                        finish();
                        break done;
                    }

                    // The sprite is turned toward the next node. An abort request is honoured only
                    // here, once a node is reached, so a walk never stops between nodes.
                    prepareStep(time);
                    if (!pendingFinish) {
                        break done;
                    }

                    state = 2;
                    break done;
                }

                if (mode == 1 || mode == 2 || mode == 4) {
                    // An expired deadline or an abort request stops the sprite, and the mode ends
                    // once the sprite reports ready.
                    if (time > deadline || pendingFinish) {
                        ApartmentScene.dog.sprite.stop(false);
                    }

                    if (ApartmentScene.dog.sprite.isReady()) {
                        state = 2;
                    }
                } else if (mode == 3 && ApartmentScene.dog.sprite.isReady()) {
                    state = 2;
                    break done;
                }
                break done;
            }

            if (state == 0) {
                long time = now;
                modeStart = now;
                if (mode == 0) {
                    // The target node is modeArg. An empty route goes straight to done without
                    // moving the dog.
                    endId = modeArg;
                    startId = ApartmentScene.dog.locationIndex;
                    queueIndex = 0;
                    queue = Place.route(startId, endId);
                    if (queue.length > 0) {
                        stepTime = time;
                        prepareStep(time);
                    } else {
                        state = 2;
                    }
                } else if (mode == 1) {
                    // One hour; modes 2, 3 and 4 below get five minutes, 15 seconds and two
                    // minutes.
                    deadline = modeStart + 3600000L;
                    ApartmentScene.dog.sprite.mode = Sprite.TRANS_NONE;
                    ApartmentScene.dog.sprite.setAnimation(3, true);
                } else if (mode == 2) {
                    deadline = modeStart + 300000L;
                    ApartmentScene.dog.sprite.mode = Sprite.TRANS_NONE;
                    ApartmentScene.dog.sprite.setAnimation(5, true);
                } else if (mode == 3) {
                    deadline = modeStart + 15000L;
                    // Facing comes from the last walk step: 0 uses the plain frame and 1 the
                    // mirrored one.
                    if (ApartmentScene.dog.facing == 0) {
                        ApartmentScene.dog.sprite.mode = Sprite.TRANS_NONE;
                    } else {
                        ApartmentScene.dog.sprite.mode = Sprite.TRANS_MIRROR;
                    }

                    ApartmentScene.dog.sprite.setAnimation(1, false);
                } else if (mode == 4) {
                    deadline = modeStart + 120000L;
                    ApartmentScene.dog.sprite.mode = Sprite.TRANS_MIRROR;
                    ApartmentScene.dog.sprite.start(7, true, time);
                }

                // Keeps state 2 when an empty route has already finished the mode.
                if (state == 0) {
                    state = 1;
                }
            }
        }

    }

    /**
     * The sprite is mirrored when the next node lies to the right of the dog. Animation 0 is
     * restarted only if another action is playing, so a running walk cycle continues across nodes.
     */
    private static void prepareStep(long time) {
        if ((Place.places[queue[queueIndex]].posX - 31) * 100 > ApartmentScene.dog.posX) {
            ApartmentScene.dog.sprite.mode = Sprite.TRANS_MIRROR;
            if (ApartmentScene.dog.sprite.action != 0) {
                ApartmentScene.dog.sprite.start(0, true, time);
            }
        } else {
            ApartmentScene.dog.sprite.mode = Sprite.TRANS_NONE;
            if (ApartmentScene.dog.sprite.action != 0) {
                ApartmentScene.dog.sprite.start(0, true, time);
            }
        }

    }

    // true when the previous and the current route node are joined directly, so the walker jumps
    private static boolean isJumpPair() {
        // The bounds check makes this false for the first node and once the route has ended.
        if (queueIndex > 0 && queueIndex < queue.length && (queue[queueIndex] == Place.HOME_STAIRS_TOP && queue[queueIndex - 1] == Place.HOME_STAIRS_FOOT || queue[queueIndex] == Place.HOME_STAIRS_FOOT && queue[queueIndex - 1] == Place.HOME_STAIRS_TOP || queue[queueIndex] == Place.LADDER_FOOT && queue[queueIndex - 1] == Place.LADDER_TOP || queue[queueIndex] == Place.LADDER_TOP && queue[queueIndex - 1] == Place.LADDER_FOOT || queue[queueIndex] == Place.STUDIO_STAIRS_FOOT && queue[queueIndex - 1] == Place.STUDIO_STAIRS_TOP || queue[queueIndex] == Place.STUDIO_STAIRS_TOP && queue[queueIndex - 1] == Place.STUDIO_STAIRS_FOOT || queue[queueIndex] == Place.HOME_DOOR && queue[queueIndex - 1] == Place.SPORTS_HALL_DOOR || queue[queueIndex] == Place.HOME_DOOR && queue[queueIndex - 1] == Place.STUDIO_DOOR || queue[queueIndex] == Place.STUDIO_DOOR && queue[queueIndex - 1] == Place.HOME_DOOR || queue[queueIndex] == Place.SPORTS_HALL_DOOR && queue[queueIndex - 1] == Place.HOME_DOOR)) {
            return true;
        } else {
            return false;
        }
    }

    private static void jumpToNextPlace() {
        // Snaps the dog exactly onto the node, with the same x minus 31, times 100, offset used
        // when walking.
        ApartmentScene.dog.posX = (Place.places[queue[queueIndex]].posX - 31) * 100;
        ApartmentScene.dog.posY = Place.places[queue[queueIndex]].posY * 100;
        ApartmentScene.dog.locationIndex = queue[queueIndex];
        ++queueIndex;
    }

    /**
     * Snaps the dog onto the last route node and records endId, the target taken from modeArg, as
     * its location.
     */
    private static void finish() {
        if (queue.length > 0) {
            ApartmentScene.dog.posX = (Place.places[queue[queue.length - 1]].posX - 31) * 100;
            ApartmentScene.dog.posY = Place.places[queue[queue.length - 1]].posY * 100;
        }

        ApartmentScene.dog.locationIndex = endId;
        state = 2;
    }

    public static void requestAbort() {
        // Read only by modes 0, 1, 2 and 4; setMode clears it.
        pendingFinish = true;
    }

    public static boolean isDone() {
        return state == 2 ? true : false;
    }

    /**
     * The queue length is written before the queue so load can allocate the array, and the field
     * order must match load.
     */
    public static void save(DataOutputStream stream) throws IOException {
        stream.writeByte(state);
        stream.writeLong(modeStart);
        stream.writeLong(deadline);
        stream.writeBoolean(pendingFinish);
        stream.writeInt(mode);
        stream.writeInt(modeArg);
        stream.writeInt(queue.length);

        int i;
        for (i = 0; i < queue.length; ++i) {
            stream.writeInt(queue[i]);
        }

        stream.writeInt(queueIndex);
        stream.writeInt(startId);
        stream.writeInt(endId);
        stream.writeLong(stepTime);
    }

    public static void load(DataInputStream stream) throws IOException {
        state = stream.readByte();
        modeStart = stream.readLong();
        deadline = stream.readLong();
        pendingFinish = stream.readBoolean();
        mode = stream.readInt();
        modeArg = stream.readInt();
        queue = new int[stream.readInt()];

        int i;
        for (i = 0; i < queue.length; ++i) {
            queue[i] = stream.readInt();
        }

        queueIndex = stream.readInt();
        startId = stream.readInt();
        endId = stream.readInt();
        stepTime = stream.readLong();
    }
}
