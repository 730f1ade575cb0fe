package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One studio offer (AvatarMenu): it waits in the shop, runs for its days once bought into the bag,
 * and keeps one result a day. The result of a day is the girl's performance for the offer's group
 * (GirlScene.calculatePerformance); -1 marks a day not recorded.
 */
public final class ShopItem2 {
    /** 0 to 3 level types, 4 random, 5 to 10 specials */
    public int type = 0;
    public int level = 0;
    public int nameId = -1;
    public int descriptionId = -1;
    /** Stat ids 12 to 15 index girl.stats; -1 marks an unused pair. */
    public int stat1Id = -1;
    public int stat1Value = -1;
    public int stat2Id = -1;
    public int stat2Value = -1;
    public int stat3Id = -1;
    public int stat3Value = -1;
    public int stat4Id = -1;
    public int stat4Value = -1;
    /** The style category the offer wants, 0 to 2 */
    public int group = 0;
    /** Charged from the limit when the offer ends with grade 0 or 1 */
    public int price = 0;
    /** Paid into the limit by grades 2 to 4 */
    public int reward = 0;
    public long offerTime = 0L;
    /** When it was bought; 0 while it is only offered */
    public long startTime = 0L;
    /** One entry a day of the duration */
    public int[] dayResults = new int[0];

    /** An empty offer, filled by load */
    public ShopItem2() {
    }

    public ShopItem2(int type, int level, int nameId, int descriptionId, int stat1Id, int stat1Value, int stat2Id, int stat2Value,
            int stat3Id, int stat3Value, int stat4Id, int stat4Value, int group, int days, int price, int reward) {
        this.type = type;
        this.level = level;
        this.nameId = nameId;
        this.descriptionId = descriptionId;
        this.stat1Id = stat1Id;
        this.stat1Value = stat1Value;
        this.stat2Id = stat2Id;
        this.stat2Value = stat2Value;
        this.stat3Id = stat3Id;
        this.stat3Value = stat3Value;
        this.stat4Id = stat4Id;
        this.stat4Value = stat4Value;
        this.group = group;
        this.price = price;
        this.reward = reward;
        // The duration in days is the length of dayResults, and every day starts unrecorded.
        this.dayResults = new int[days];
        for (int i = 0; i < days; ++i) {
            this.dayResults[i] = -1;
        }
    }

    /** Puts the offer in the shop: it has not started, even if it ran before. */
    public final void setOfferTime(long time) {
        this.offerTime = time;
        // A startTime of 0 means not started; every date check tests it first.
        this.startTime = 0L;
    }

    /** Starts the offer: every day is unrecorded again. */
    public final void setStartTime(long time) {
        this.startTime = time;
        for (int i = 0; i < this.dayResults.length; ++i) {
            this.dayResults[i] = -1;
        }
    }

    /** @return the days still to run by the game clock, or the whole duration before the start */
    public final int getDaysLeft() {
        if (this.startTime == 0L) {
            return this.dayResults.length;
        }
        // Whole days since the start, clamped at 0. For example, a 5-day offer 2.5 days after its
        // start has 3 left.
        int left = this.dayResults.length - (int) ((ApartmentScene.girl.currentTime - this.startTime) / 86400000L);
        return left > 0 ? left : 0;
    }

    /**
     * @return 0 to 4: the mean of the recorded days against the offer's demand, the mean of its
     *         stat values. Below half the demand is 0, below the demand 1, below 1.5 times 2,
     *         below twice 3, else 4. With no day recorded yet it is 1.
     */
    public final int getGrade() {
        int sum = 0;
        int count = 0;
        for (int i = 0; i < this.dayResults.length; ++i) {
            if (this.dayResults[i] == -1) continue;
            sum += this.dayResults[i];
            ++count;
        }
        if (count == 0) {
            return 1;
        }
        // stat1 always counts toward the demand; the other pairs count only when their id is not
        // -1.
        int demand = this.stat1Value;
        int pairs = 1;
        if (this.stat2Id != -1) {
            demand += this.stat2Value;
            ++pairs;
        }
        if (this.stat3Id != -1) {
            demand += this.stat3Value;
            ++pairs;
        }
        if (this.stat4Id != -1) {
            demand += this.stat4Value;
            ++pairs;
        }
        // percent of the demand reached on a mean day
        int percent = sum * 100 * pairs / (count * demand);
        if (percent < 50) {
            return 0;
        }
        if (percent < 100) {
            return 1;
        }
        if (percent < 150) {
            return 2;
        }
        if (percent < 200) {
            return 3;
        }
        return 4;
    }

    /** @return whether the offer ended without a charge */
    public final boolean isSuccess() {
        // Grade 2 and up are the grades that pay the reward rather than the price.
        return this.getGrade() >= 2;
    }

    /** @return true when nothing is due at time now: not running, or today's result is recorded */
    public final boolean isGone(long now) {
        int day = this.dayIndex(now);
        // Outside the run there is nothing due; within it, a day is due until its result is
        // recorded.
        return day == -1 || this.dayResults[day] != -1;
    }

    /** @return the style category the offer wants */
    public final int getGroup() {
        return this.group;
    }

    /** Records value as the result of the day that time now falls in. */
    public final void applyAt(long now, int value) {
        int day = this.dayIndex(now);
        if (day != -1) {
            // A value for a time outside the run is dropped.
            this.dayResults[day] = value;
        }
    }

    /** @return the index in dayResults of the day that time now falls in, or -1 when not running then */
    private int dayIndex(long now) {
        if (this.startTime == 0L || now < this.startTime) {
            return -1;
        }
        // For example, 1.5 days after the start falls in day index 1.
        long day = (now - this.startTime) / 86400000L;
        return day < this.dayResults.length ? (int) day : -1;
    }

    /** Records today as failed: the girl could not go. */
    public final void recordFailedDay() {
        // Uses the girl's clock, not the caller's time.
        this.applyAt(ApartmentScene.girl.currentTime, 0);
    }

    /**
     * The field order must match load; the day count is written before the days.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(this.type);
        out.writeInt(this.level);
        out.writeInt(this.nameId);
        out.writeInt(this.descriptionId);
        out.writeInt(this.stat1Id);
        out.writeInt(this.stat1Value);
        out.writeInt(this.stat2Id);
        out.writeInt(this.stat2Value);
        out.writeInt(this.stat3Id);
        out.writeInt(this.stat3Value);
        out.writeInt(this.stat4Id);
        out.writeInt(this.stat4Value);
        out.writeInt(this.group);
        out.writeInt(this.price);
        out.writeInt(this.reward);
        out.writeLong(this.offerTime);
        out.writeLong(this.startTime);
        out.writeInt(this.dayResults.length);
        for (int i = 0; i < this.dayResults.length; ++i) {
            out.writeInt(this.dayResults[i]);
        }
    }

    public final void load(DataInputStream in) throws IOException {
        this.type = in.readInt();
        this.level = in.readInt();
        this.nameId = in.readInt();
        this.descriptionId = in.readInt();
        this.stat1Id = in.readInt();
        this.stat1Value = in.readInt();
        this.stat2Id = in.readInt();
        this.stat2Value = in.readInt();
        this.stat3Id = in.readInt();
        this.stat3Value = in.readInt();
        this.stat4Id = in.readInt();
        this.stat4Value = in.readInt();
        this.group = in.readInt();
        this.price = in.readInt();
        this.reward = in.readInt();
        this.offerTime = in.readLong();
        this.startTime = in.readLong();
        this.dayResults = new int[in.readInt()];
        for (int i = 0; i < this.dayResults.length; ++i) {
            this.dayResults[i] = in.readInt();
        }
    }
}
