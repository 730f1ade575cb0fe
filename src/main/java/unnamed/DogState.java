/*
 * Holds the dog's position, current location node, timestamps, facing and sprite, and picks the
 * status handed to Sequencer. tick records the current time and steps Sequencer, and chooses a new
 * status whenever Sequencer reports idle. On the first tick, when no status has been chosen yet,
 * it chooses one before stepping. save and load handle the same fields in the same order, with the
 * Sequencer and sprite data in between, so the two methods must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pet state. posX and posY are stored times 100 and start at the default node.
 */
public final class DogState {
    /**
     * -1 means no status has been chosen yet, which makes tick pick one before the first Sequencer
     * step.
     */
    private int status = -1;
    /**
     * Holds a status requested through setPendingStatus, or -1 for none; chooseStatus takes it
     * once and resets it to -1.
     */
    private int pendingStatus = -1;
    public AnimatedSprite sprite = null;
    public int posX = 0;
    public int posY = 0;
    public int locationIndex = 0;
    public long lastFed = 0L;
    public long lastPlayed = 0L;
    public byte facing = 0;
    public long lastUpdate = 0L;
    public long arrivalTime = 0L;

    public DogState() {
        this.locationIndex = Place.DOG_START;
        // Start position equals that node's x minus 31, scaled by 100, as used by
        // SessionManager.
        this.posX = (Place.places[this.locationIndex].posX - 31) * 100;
        this.posY = Place.places[this.locationIndex].posY * 100;
        this.lastPlayed = Resources.currentTime;
        this.lastFed = Resources.currentTime;
        this.arrivalTime = Resources.currentTime;
        this.sprite = new AnimatedSprite("dog.bin");
    }

    public final void tick() {
        if (this.status == -1) {
            this.chooseStatus();
            Sequencer.setAction(this.status);
        }

        this.lastUpdate = Resources.currentTime;
        Sequencer.step();
        if (Sequencer.isIdle()) {
            this.chooseStatus();
            Sequencer.setAction(this.status);
        }

    }

    /**
     * A pending status always wins. After status 0 it picks 1, 2 or 3 from the time gaps. After
     * any other status, including the initial -1, it returns to 0. Example: status 0 with
     * lastUpdate five hours past lastFed gives 1.
     */
    private void chooseStatus() {
        if (this.pendingStatus != -1) {
            this.status = this.pendingStatus;
            this.pendingStatus = -1;
        } else if (this.status == 0) {
            // Four hours in milliseconds; this check runs before the play check, so hunger takes
            // priority.
            if (this.lastUpdate - this.lastFed > 4L * 3600000L) {
                this.status = 1;
            } else if (this.lastUpdate - this.lastPlayed > 30L * 60000L) {
                this.status = 2;
            } else {
                this.status = 3;
            }
        } else {
            this.status = 0;
        }
    }

    public final void setPendingStatus(int newStatus) {
        // Sequencer is reset before the status is stored; the stored value is only taken when tick
        // next calls chooseStatus.
        Sequencer.reset();
        this.pendingStatus = newStatus;
    }

    /**
     * The write order must match load exactly, because the stream carries no field markers.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.status);
        stream.writeInt(this.pendingStatus);
        Sequencer.save(stream);
        this.sprite.save(stream);
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeInt(this.locationIndex);
        stream.writeLong(this.lastUpdate);
        stream.writeLong(this.arrivalTime);
    }

    public final void load(DataInputStream stream, byte version) throws IOException {
        this.status = stream.readInt();
        this.pendingStatus = stream.readInt();
        Sequencer.load(stream, version);
        this.sprite.load(stream);
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        this.locationIndex = stream.readInt();
        this.lastUpdate = stream.readLong();
        this.arrivalTime = stream.readLong();
    }
}
