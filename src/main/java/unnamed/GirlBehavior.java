/*
 * Runs one apartment activity at a time, picked by an integer id, as a static state machine with
 * three states. setBehavior() selects the id and resets state. The first process() call then
 * computes startTime and endTime and starts the opening stage through EventScheduler. Later
 * process() calls move through the id-specific stages each time EventScheduler reports the current
 * stage done, until a handler calls stop(). tick() is a separate path: once the given time is past
 * endTime, it applies the whole activity's stat and counter effects in one step and moves the
 * girl's clock, EventScheduler's clocks, the studio and the wardrobe to endTime. The two paths
 * share the static fields, with alreadyCharged recording when process() has already taken a stock
 * unit or lowered dirtyDishes so tick() does not repeat it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Only static members and a private constructor, so there is a single shared behaviour slot, and
 * choosing a new behaviour overwrites whatever was running.
 */
public final class GirlBehavior
{

    static
    {
        String labels[] = {
            "[Sleep]", "[Toilet]", "[Food cake]", "[Food chicken]", "[Food kasha]", "[Shower]", "[Book novel]", "[Book encyclopedia]", "[Aquarium]", "[Dance]", 
            "[Journalism]", "[Make up]", "[Music]", "[Sport random]", "[Sport dumbells]", "[Sport gymnastic]", "[Sport skipping rope]", "[Sport tream mill]", "[Sport hoop]", "[Sport ball]", 
            "[Tea]", "[Tree]", "[TV news]", "[TV music]", "[TV sport]", "[Dog]", "[Vocal]", "[Yoga]", "[Cleaner]", "[Coma]", 
            "[Contract]", "[Wash ware]", "[Smoke]", "[Alcohol]", "[Wine]"
        };
    }

    private GirlBehavior()
    {
    }

    /**
     * setBehavior() resets state to 0 so the next process() call re-initialises the timing. It
     * does not clear alreadyCharged, which is reset in that init step.
     */
    public static void setBehavior(int id)
    {
        behavior = id;
        state = 0;
        // Clearing cancelled keeps a cancel() issued for the previous behaviour from stopping this
        // one at its first stage check.
        cancelled = false;
    }

    /**
     * Settles the current behaviour in one call instead of stepping it through process(). The
     * charged span runs from the girl's currentTime to endTime, not from startTime, and most
     * branches turn it into whole minutes, so any part of a minute is dropped. State is not
     * checked here. The branch is chosen only by behavior, and ids with no branch (29, 30 and any
     * id outside 0 to 34) go straight to the shared clean-up at the end.
     */
    public static void tick(long now)
    {
        // The comparison is strict: with endTime 600000, a call with now 600000 returns and one
        // with 600001 settles. Zero-length behaviours such as id 30, whose endTime equals
        // startTime, settle on the first call with a later now.
        if(endTime >= now)
            return;
        // Read before currentTime is overwritten at the end of this method; e.g. currentTime
        // 120000 and endTime 720000 give 600000 ms, which the branches dividing by 60000 treat as
        // 10 minutes.
        long elapsed = endTime - ApartmentScene.girl.currentTime;
        // EventScheduler receives endTime before the per-behaviour deltas below, so those deltas
        // are added on top of whatever it applies for the same span.
        EventScheduler.applyElapsedMinutes(endTime);
        if(behavior == 0)
        {
            // Whole minutes, truncated: 10 minutes take 30000 from stats[5] and add 20000 to
            // stats[2], and 119999 ms counts as only 1 minute.
            int minutes = (int)(elapsed / 60000L);
            ApartmentScene.girl.stats[5] -= minutes * 3000;
            ApartmentScene.girl.stats[2] += minutes * 2000;
        } else
        if(behavior == 1)
        {
            // Set to 0 outright, whatever the elapsed time.
            ApartmentScene.girl.stats[6] = 0;
        } else
        if(behavior == 2)
        {
            // Only half the elapsed time counts for eating. 10 minutes give 5 units: stats[4]
            // falls by 1000000 (0x30d40 is 200000), stats[2] falls by 100000 and stats[1] rises by
            // 100000.
            int minutes = (int)((elapsed >> 1) / 60000L);
            ApartmentScene.girl.stats[4] -= minutes * 0x30d40;
            ApartmentScene.girl.stats[2] -= minutes * 20000;
            ApartmentScene.girl.stats[1] += minutes * 20000;
            // If the running state machine already consumed the item at the storage stage,
            // alreadyCharged is true and no second unit is taken here. The check against 0 keeps
            // the level from going negative.
            if(!alreadyCharged && ShopScreen.levelB > 0)
                ShopScreen.levelB--;
            // dirtyDishes is capped at 5. The same cap applies on the process() path at stages 10
            // to 12.
            if(ApartmentScene.dirtyDishes < 5)
                ApartmentScene.dirtyDishes++;
        } else
        if(behavior == 3)
        {
            // Same half-time rate as the previous branch, but here stats[2] rises instead of
            // falling and the stock taken is levelA.
            int minutes = (int)((elapsed >> 1) / 60000L);
            ApartmentScene.girl.stats[4] -= minutes * 0x30d40;
            ApartmentScene.girl.stats[2] += minutes * 20000;
            ApartmentScene.girl.stats[1] += minutes * 20000;
            if(!alreadyCharged && ShopScreen.levelA > 0)
                ShopScreen.levelA--;
            if(ApartmentScene.dirtyDishes < 5)
                ApartmentScene.dirtyDishes++;
        } else
        if(behavior == 4)
        {
            // Same half-time rate again; stats[2] rises and stats[1] falls, and the stock taken is
            // levelC.
            int minutes = (int)((elapsed >> 1) / 60000L);
            ApartmentScene.girl.stats[4] -= minutes * 0x30d40;
            ApartmentScene.girl.stats[2] += minutes * 20000;
            ApartmentScene.girl.stats[1] -= minutes * 20000;
            if(!alreadyCharged && ShopScreen.levelC > 0)
                ShopScreen.levelC--;
            if(ApartmentScene.dirtyDishes < 5)
                ApartmentScene.dirtyDishes++;
        } else
        if(behavior == 5)
        {
            // stats[7] drops 120000 per whole minute, the same figure the init step in process()
            // divides by to size the shower. For example, stats[7] 360000 gives a 5-minute run,
            // and settling all of it removes 600000.
            int minutes = (int)(elapsed / 60000L);
            ApartmentScene.girl.stats[7] -= minutes * 120000;
            // Both expiry times are compared with endTime, not with now. rentExpiryB is tested
            // first, so when both are still valid the 15000 rate applies; when neither is,
            // stats[1] is left unchanged.
            if(ShopScreen.rentExpiryB > endTime)
                ApartmentScene.girl.stats[1] += minutes * 15000;
            else
            if(ShopScreen.rentExpiryA > endTime)
                ApartmentScene.girl.stats[1] += minutes * 5000;
        } else
        if(behavior == 6)
            ApartmentScene.girl.stats[1] += (elapsed / 60000L) * 333L;
        else
        if(behavior == 7)
        {
            // Two thirds of the elapsed time count. 9 minutes is 540000 ms, doubled to 1080000 and
            // divided by 3 to 360000, which is 6 minutes; stats[2] then falls by 30000 and
            // stats[0] rises by 1200.
            int minutes = (int)((elapsed << 1) / 3L / 60000L);
            ApartmentScene.girl.stats[2] -= minutes * 5000;
            ApartmentScene.girl.stats[0] += minutes * 200;
        } else
        if(behavior == 8)
        {
            // A fixed 20000 for each settled aquarium visit, independent of elapsed.
            ApartmentScene.girl.stats[1] += 20000;
            // The counter is shared with the stage-19 step of process(). Because the test is >=
            // 100, every increment from the 100th on calls unlock and queueGift again.
            if(++ApartmentScene.aquariumCareCount >= 100)
            {
                ApartmentScene.unlock(5, 4);
                ApartmentScene.queueGift(74);
            }
        } else
        if(behavior == 9)
        {
            // Same two-thirds rule as reading, with a 10000 per-minute cost on stats[2].
            int minutes = (int)((elapsed << 1) / 3L / 60000L);
            ApartmentScene.girl.stats[2] -= minutes * 10000;
            // The bonus is read from stats[10] before that stat is lowered and is clamped to
            // 0..minutes. With stats[10] at 50000 and 6 minutes, bonus is 2 and the skill gain
            // covers 8 units. stats[10] then drops by 120000 to -70000 before clampStats runs at
            // the end.
            int bonus = ApartmentScene.girl.stats[10] / 20000;
            if(bonus > minutes)
                bonus = minutes;
            if(bonus < 0)
                bonus = 0;
            ApartmentScene.girl.stats[10] -= minutes * 20000;
            // The per-unit rate depends on whether expiryG is still valid at endTime:
            // boostedSkillGainFor when it is, skillGainFor otherwise.
            if(ShopScreen.expiryG > endTime)
                ApartmentScene.girl.stats[14] += (minutes + bonus) * EventScheduler.boostedSkillGainFor(14);
            else
                ApartmentScene.girl.stats[14] += (minutes + bonus) * EventScheduler.skillGainFor(14);
        } else
        if(behavior == 10)
        {
            // Journalism follows the dance pattern with stats[8] as the bonus source and stats[12]
            // as the skill, but it always uses skillGainFor(12) with no expiry check.
            int minutes = (int)((elapsed << 1) / 3L / 60000L);
            ApartmentScene.girl.stats[2] -= minutes * 10000;
            int bonus = ApartmentScene.girl.stats[8] / 20000;
            if(bonus > minutes)
                bonus = minutes;
            if(bonus < 0)
                bonus = 0;
            ApartmentScene.girl.stats[8] -= minutes * 20000;
            ApartmentScene.girl.stats[12] += (minutes + bonus) * EventScheduler.skillGainFor(12);
        } else
        if(behavior == 11)
            ApartmentScene.girl.stats[7] -= 50000;
        else
        if(behavior == 12)
        {
            // Multiplying by a long constant makes the right side long, and the compound
            // assignment narrows it back to int implicitly. Per minute, stats[9] rises by 200000
            // (0x30d40) while the other three of stats[8] to stats[11] fall by 100000 (0x186a0).
            ApartmentScene.girl.stats[8] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[9] += (elapsed / 60000L) * 0x30d40L;
            ApartmentScene.girl.stats[10] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[11] -= (elapsed / 60000L) * 0x186a0L;
        } else
        if(behavior == 13 || behavior == 14 || behavior == 15 || behavior == 16 || behavior == 17 || behavior == 17 || behavior == 18 || behavior == 19)
        {
            // Sports use stats[11] as the bonus source, stats[15] as the skill and expiryE as the
            // boost check. Ids 13 to 19 share this one formula whichever sport was actually
            // played.
            int minutes = (int)((elapsed << 1) / 3L / 60000L);
            ApartmentScene.girl.stats[2] -= minutes * 20000;
            int bonus = ApartmentScene.girl.stats[11] / 20000;
            if(bonus > minutes)
                bonus = minutes;
            if(bonus < 0)
                bonus = 0;
            ApartmentScene.girl.stats[11] -= minutes * 20000;
            if(ShopScreen.expiryE > endTime)
                ApartmentScene.girl.stats[15] += (minutes + bonus) * EventScheduler.boostedSkillGainFor(15);
            else
                ApartmentScene.girl.stats[15] += (minutes + bonus) * EventScheduler.skillGainFor(15);
        } else
        if(behavior == 20)
        {
            // stats[1] is raised only while below 800000 (0xc3500) and then capped: 790000 becomes
            // 810000 and is cut to 800000, while a value already above the cap is left as it is,
            // not lowered.
            if(ApartmentScene.girl.stats[1] < 0xc3500)
            {
                ApartmentScene.girl.stats[1] += 20000;
                if(ApartmentScene.girl.stats[1] > 0xc3500)
                    ApartmentScene.girl.stats[1] = 0xc3500;
            }
        } else
        if(behavior == 21)
        {
            // Same raise-and-cap rule with a 300000 (0x493e0) ceiling. 300000 is also the stats[1]
            // level below which process() starts the practice behaviours at stage 18.
            if(ApartmentScene.girl.stats[1] < 0x493e0)
            {
                ApartmentScene.girl.stats[1] += 10000;
                if(ApartmentScene.girl.stats[1] > 0x493e0)
                    ApartmentScene.girl.stats[1] = 0x493e0;
            }
            // Shared with the stage-38 step of process(); from the 100th increment on, each one
            // repeats the unlock and the gift.
            if(++ApartmentScene.plantCareCount >= 100)
            {
                ApartmentScene.unlock(5, 2);
                ApartmentScene.queueGift(72);
            }
            // lastPlantCareTime is refreshed only when more than 43200000 ms (0x2932e00, 12 hours)
            // have passed since the previous one.
            if(endTime - ApartmentScene.lastPlantCareTime > 0x2932e00L)
                ApartmentScene.lastPlantCareTime = endTime;
        } else
        if(behavior == 22)
        {
            // Each TV branch raises one of stats[8] to stats[11] by 200000 per minute and lowers
            // the other three by 100000; here the raised one is stats[8].
            ApartmentScene.girl.stats[8] += (elapsed / 60000L) * 0x30d40L;
            ApartmentScene.girl.stats[9] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[10] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[11] -= (elapsed / 60000L) * 0x186a0L;
        } else
        if(behavior == 23)
        {
            // Here the raised stat is stats[10].
            ApartmentScene.girl.stats[8] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[9] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[10] += (elapsed / 60000L) * 0x30d40L;
            ApartmentScene.girl.stats[11] -= (elapsed / 60000L) * 0x186a0L;
        } else
        if(behavior == 24)
        {
            // Here the raised stat is stats[11].
            ApartmentScene.girl.stats[8] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[9] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[10] -= (elapsed / 60000L) * 0x186a0L;
            ApartmentScene.girl.stats[11] += (elapsed / 60000L) * 0x30d40L;
        } else
        if(behavior == 25)
        {
            // Same raise-only-below rule as tea, with a 400000 (0x61a80) cap.
            if(ApartmentScene.girl.stats[1] < 0x61a80)
            {
                ApartmentScene.girl.stats[1] += 20000;
                if(ApartmentScene.girl.stats[1] > 0x61a80)
                    ApartmentScene.girl.stats[1] = 0x61a80;
            }
            // Shared with the stage-53 step of process(); each increment from the 100th on repeats
            // the unlock and the gift.
            if(++ApartmentScene.dogPlayCount >= 100)
            {
                ApartmentScene.unlock(5, 0);
                ApartmentScene.queueGift(70);
            }
        } else
        if(behavior == 26)
        {
            // Vocal uses stats[9] as the bonus source and stats[13] as the skill, and shares
            // expiryG with dance for the boosted rate.
            int minutes = (int)((elapsed << 1) / 3L / 60000L);
            ApartmentScene.girl.stats[2] -= minutes * 10000;
            int bonus = ApartmentScene.girl.stats[9] / 20000;
            if(bonus > minutes)
                bonus = minutes;
            if(bonus < 0)
                bonus = 0;
            ApartmentScene.girl.stats[9] -= minutes * 20000;
            if(ShopScreen.expiryG > endTime)
                ApartmentScene.girl.stats[13] += (minutes + bonus) * EventScheduler.boostedSkillGainFor(13);
            else
                ApartmentScene.girl.stats[13] += (minutes + bonus) * EventScheduler.skillGainFor(13);
        } else
        if(behavior == 27)
        {
            // Unlike the other capped branches, the raise here scales with elapsed minutes: 10
            // minutes below the cap add 100000 before the 400000 cap is applied.
            if(ApartmentScene.girl.stats[1] < 0x61a80)
            {
                ApartmentScene.girl.stats[1] += (elapsed / 60000L) * 10000L;
                if(ApartmentScene.girl.stats[1] > 0x61a80)
                    ApartmentScene.girl.stats[1] = 0x61a80;
            }
        } else
        if(behavior == 28)
        {
            // Fixed costs independent of elapsed, the same two amounts as the stage-50 step of
            // process().
            ApartmentScene.girl.stats[7] -= 100000;
            ApartmentScene.girl.stats[1] -= 20000;
            // Counts the zeroed entries so the loop can stop after the third.
            int cleared = 0;
            // At most three non-zero dirtPositions entries are zeroed per cleaning, starting from
            // index 0.
            for(int idx = 0; idx < ApartmentScene.dirtPositions.length; idx++)
                if(ApartmentScene.dirtPositions[idx] != 0)
                {
                    ApartmentScene.dirtPositions[idx] = 0;
                    if(++cleared == 3)
                        break;
                }

        } else
        if(behavior == 31)
        {
            // Only the state machine sets alreadyCharged for this behaviour, after it has already
            // lowered dirtyDishes. The check keeps the count from being lowered twice.
            if(!alreadyCharged && ApartmentScene.dirtyDishes > 0)
                ApartmentScene.dirtyDishes--;
        } else
        if(behavior == 32)
            ApartmentScene.girl.stats[3] -= 10000;
        else
        if(behavior == 33)
        {
            // stats[3] drops only while it is above 200000 (0x30d40), so one step can take it to
            // just over 150000; e.g. 210000 becomes 160000, which later steps leave alone.
            // stats[1] rises either way.
            if(ApartmentScene.girl.stats[3] > 0x30d40)
                ApartmentScene.girl.stats[3] -= 50000;
            ApartmentScene.girl.stats[1] += 20000;
        } else
        if(behavior == 34)
        {
            // Same as id 33, plus one levelD unit unless process() already took it.
            if(ApartmentScene.girl.stats[3] > 0x30d40)
                ApartmentScene.girl.stats[3] -= 50000;
            ApartmentScene.girl.stats[1] += 20000;
            if(!alreadyCharged && ShopScreen.levelD > 0)
                ShopScreen.levelD--;
        }
        // Eating and washing up move dirtyDishes, so the stove frame follows it as on the
        // process() path.
        if(behavior == 2 || behavior == 3 || behavior == 4 || behavior == 31)
            ApartmentScene.roomSprites[30].sprite.frame = 3 + ApartmentScene.dirtyDishes;
        // Clamps once after whichever branch ran, before stop() and the clock updates.
        EventScheduler.clampStats();
        // stop() runs before currentTime is moved, so the hearts animation starts at the girl's
        // old time, not at endTime.
        stop();
        // From here the girl's clock and both EventScheduler timestamps equal endTime, so the next
        // step of either path measures from the end of this behaviour.
        ApartmentScene.girl.currentTime = endTime;
        EventScheduler.lastTick = ApartmentScene.girl.currentTime;
        EventScheduler.lastEventTime = ApartmentScene.girl.currentTime;
        // The studio and wardrobe are advanced to the same endTime, after the girl's clock has
        // been moved.
        ApartmentScene.studio.advanceTime(endTime);
        ApartmentScene.wardrobe.tick(endTime);
    }

    /**
     * Drives the behaviour one call at a time. In state 0 it sets up timing and the first stage,
     * then switches to state 1. In state 1 it steps EventScheduler on every call, but changes
     * stage only when the current stage is done. The next stage depends on behavior, the stage
     * just finished, the girl's place, cancelled, and whether now has passed endTime. State 2 does
     * nothing. Most ids run stage 0 (arrived), stage 1, one or more activity stages, then stage 2
     * and stop().
     */
    public static void process()
    {
        if(state == 1)
        {
            // now is the girl's own clock, not a parameter; the looping behaviours compare it with
            // endTime to decide whether to go round again.
            long now = ApartmentScene.girl.currentTime;
            // The scheduler is stepped and the stats clamped on every call, even when no stage
            // change follows.
            EventScheduler.tick(now);
            EventScheduler.clampStats();
            // While the current stage is still running, every handler is skipped and the call
            // returns.
            if(EventScheduler.isDone())
            {
                int stage = EventScheduler.getStage();
                // Sleep runs 0, 1, 3, 2, then stops. A cancel seen at stage 0 stops at once; one
                // seen at stage 1 skips stage 3 and goes straight to stage 2.
                if(behavior == 0)
                {
                    if(stage == 0)
                    {
                        if(cancelled)
                        {
                            stop();
                            return;
                        }
                        EventScheduler.setStage(1);
                        return;
                    }
                    if(stage == 1)
                    {
                        if(cancelled)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        EventScheduler.setStage(3);
                        return;
                    }
                    if(stage == 3)
                    {
                        EventScheduler.setStage(2);
                        return;
                    }
                    if(stage == 2)
                    {
                        stop();
                        return;
                    }
                } else
                if(behavior == 1)
                {
                    // Toilet: stage 1 branches on where the girl is. Arriving at TOILET runs 1, 4,
                    // 2 and then walks to TOILET_EXIT. That walk restarts at stage 0 and runs 1,
                    // 5, 2, where being at TOILET_EXIT stops the run. At any other place, stage 1
                    // changes nothing and is checked again on a later call.
                    if(stage == 0)
                    {
                        if(cancelled)
                        {
                            stop();
                            return;
                        }
                        EventScheduler.setStage(1);
                        return;
                    }
                    if(stage == 1)
                    {
                        if(ApartmentScene.girl.locationIndex == Place.TOILET)
                        {
                            EventScheduler.setStage(4);
                            return;
                        }
                        if(ApartmentScene.girl.locationIndex == Place.TOILET_EXIT)
                        {
                            EventScheduler.setStage(5);
                            return;
                        }
                    } else
                    if(stage == 4 || EventScheduler.getStage() == 5)
                    {
                        EventScheduler.setStage(2);
                        return;
                    }
                    if(stage == 2)
                    {
                        if(ApartmentScene.girl.locationIndex == Place.TOILET_EXIT)
                        {
                            stop();
                            return;
                        }
                        if(ApartmentScene.girl.locationIndex == Place.TOILET)
                        {
                            EventScheduler.startStage(0, Place.TOILET_EXIT);
                            return;
                        }
                    }
                } else
                if(behavior != 2 && behavior != 3 && behavior != 4)
                {
                    if(behavior == 5)
                    {
                        // Shower runs 0, 1, 6, 2, then stops.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(6);
                            return;
                        }
                        if(stage == 6)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 6)
                    {
                        // Reading (id 6) runs 0, 1, 14, 2, then stops.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(14);
                            return;
                        }
                        if(stage == 14)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 7)
                    {
                        // Stage 18 means no walk has been started yet. The init step sets it
                        // without a place when stats[1] is below 300000, and this handler starts
                        // the walk to READING, which resumes at stage 0.
                        if(stage == 18)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.startStage(0, Place.READING);
                            return;
                        }
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(15);
                            return;
                        }
                        if(stage == 15)
                        {
                            // Stages 15 and 16 alternate while now is at or before endTime and no
                            // cancel is pending; as soon as either condition fails, the run goes
                            // to stage 2.
                            if(now <= endTime && !cancelled)
                                EventScheduler.setStage(16);
                            else
                                EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 16)
                        {
                            if(now <= endTime && !cancelled)
                                EventScheduler.setStage(15);
                            else
                                EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 8)
                    {
                        // Aquarium runs 0, 1, 19, 2, then stops; the care counter moves when stage
                        // 19 finishes.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(19);
                            return;
                        }
                        if(stage == 19)
                        {
                            if(++ApartmentScene.aquariumCareCount >= 100)
                            {
                                ApartmentScene.unlock(5, 4);
                                ApartmentScene.queueGift(74);
                            }
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 9)
                    {
                        // Same stage-18 entry as reading, but the walk goes to DANCE.
                        if(stage == 18)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.startStage(0, Place.DANCE);
                            return;
                        }
                        if(stage == 0)
                        {
                            // Stage 0 is re-entered after every walk between DANCE and
                            // PRACTICE_BREAK, so this time and cancel check ends the session at
                            // the next arrival, with gift 17 queued after the stop.
                            if(now <= endTime && !cancelled)
                                EventScheduler.setStage(1);
                            else
                            {
                                stop();
                                ApartmentScene.queueGift(17);
                            }
                            return;
                        }
                        if(stage == 1)
                        {
                            // A cancel at stage 1 goes to stage 2, whose own check then stops the
                            // run.
                            if(cancelled)
                            {
                                EventScheduler.setStage(2);
                                return;
                            }
                            // Dancing goes 20, then stage 57 started with argument 10, then 2. A
                            // break goes 21, then 2, queuing gift 14 on arrival.
                            if(ApartmentScene.girl.locationIndex == Place.DANCE)
                            {
                                EventScheduler.setStage(20);
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.PRACTICE_BREAK)
                            {
                                EventScheduler.setStage(21);
                                ApartmentScene.queueGift(14);
                                return;
                            }
                        } else
                        if(stage == 20)
                        {
                            EventScheduler.startStage(57, 10);
                            return;
                        }
                        if(stage == 57)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 21)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            // Stage 2 alternates places: from DANCE the girl walks to
                            // PRACTICE_BREAK with gift 13 queued, and from the break back to
                            // DANCE, each walk restarting at stage 0. One cycle is DANCE 0, 1, 20,
                            // 57, 2, then the walk, then break 0, 1, 21, 2, then the walk back.
                            if(now > endTime || cancelled)
                            {
                                stop();
                                ApartmentScene.queueGift(17);
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.DANCE)
                            {
                                EventScheduler.startStage(0, Place.PRACTICE_BREAK);
                                ApartmentScene.queueGift(13);
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.PRACTICE_BREAK)
                            {
                                EventScheduler.startStage(0, Place.DANCE);
                                return;
                            }
                        }
                    } else
                    if(behavior == 10)
                    {
                        // Journalism loops 22, 57 (started with argument 8), 23 and back to 22
                        // while time remains and no cancel is pending. Any failed check goes to
                        // stage 2, which always stops and queues gift 17.
                        if(stage == 18)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.startStage(0, Place.JOURNALISM);
                            return;
                        }
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(22);
                            return;
                        }
                        if(stage == 22)
                        {
                            if(now <= endTime && !cancelled)
                                EventScheduler.startStage(57, 8);
                            else
                                EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 57)
                        {
                            if(now <= endTime && !cancelled)
                                EventScheduler.setStage(23);
                            else
                                EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 23)
                        {
                            if(now <= endTime && !cancelled)
                                EventScheduler.setStage(22);
                            else
                                EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            ApartmentScene.queueGift(17);
                            return;
                        }
                    } else
                    if(behavior == 11)
                    {
                        // Make-up runs 0, 1, 24, 2, then stops.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(24);
                            return;
                        }
                        if(stage == 24)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 12)
                    {
                        if(stage == 0)
                        {
                            // Lounge stage 0 checks time and cancel before looking at the place,
                            // so a late or cancelled arrival stops at once. Arriving at LOUNGE
                            // runs 1, 25, 27; arriving at LOUNGE_SIDE runs 29, which walks back to
                            // LOUNGE.
                            if(now > endTime || cancelled)
                            {
                                stop();
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.LOUNGE)
                            {
                                EventScheduler.setStage(1);
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.LOUNGE_SIDE)
                            {
                                EventScheduler.setStage(29);
                                return;
                            }
                        } else
                        if(stage == 1)
                        {
                            EventScheduler.setStage(25);
                            return;
                        }
                        if(stage == 25)
                        {
                            EventScheduler.setStage(27);
                            return;
                        }
                        if(stage == 27)
                        {
                            if(now > endTime || cancelled)
                            {
                                EventScheduler.setStage(26);
                                return;
                            }
                            // Java's % keeps the sign of the dividend, so nextInt() % 2 is -1, 0
                            // or 1. Only even values give 0 and pick stage 28; every odd value,
                            // positive or negative, picks stage 2.
                            if(Resources.random.nextInt() % 2 == 0)
                                EventScheduler.setStage(28);
                            else
                                EventScheduler.setStage(2);
                            return;
                        }
                        // Stages 27 and 28 repeat until the draw picks stage 2, or until time or a
                        // cancel sends the run through stage 26 to stage 2.
                        if(stage == 28)
                        {
                            if(now > endTime || cancelled)
                            {
                                EventScheduler.setStage(26);
                                return;
                            }
                            EventScheduler.setStage(27);
                            return;
                        }
                        if(stage == 26)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            // While time remains, stage 2 walks to LOUNGE_SIDE. Arriving there
                            // runs stage 29, which walks back to LOUNGE and starts the 1, 25, 27
                            // sequence again.
                            if(now > endTime || cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.startStage(0, Place.LOUNGE_SIDE);
                            return;
                        }
                        if(stage == 29)
                        {
                            EventScheduler.startStage(0, Place.LOUNGE);
                            return;
                        }
                    } else
                    if(behavior == 13 || behavior == 14 || behavior == 15 || behavior == 16 || behavior == 17 || behavior == 18 || behavior == 19)
                    {
                        // As with the other practices, stage 18 is the start without a walk. Id 13
                        // picks a sport at random here, and ids 14 to 19 go to their own place
                        // through targetFor.
                        if(stage == 18)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            if(behavior == 13)
                            {
                                // % 6 keeps the magnitude below 6 before Math.abs is applied, so
                                // the result is 0 to 5 and the sport id 14 to 19, with 19 mapped
                                // to BALL by targetFor.
                                EventScheduler.startStage(0, targetFor(14 + Math.abs(Resources.random.nextInt() % 6)));
                                return;
                            }
                            EventScheduler.startStage(0, targetFor(behavior));
                            return;
                        }
                        if(stage == 0)
                        {
                            // Each arrival re-checks time and cancel here, as in dance.
                            if(now <= endTime && !cancelled)
                                EventScheduler.setStage(1);
                            else
                            {
                                stop();
                                ApartmentScene.queueGift(17);
                            }
                            return;
                        }
                        if(stage == 1)
                        {
                            // A break goes through stage 36 with gift 14. A sport place goes to
                            // one of 30 to 34, and any other place, BALL included, goes to 35.
                            if(ApartmentScene.girl.locationIndex == Place.SPORT_BREAK)
                            {
                                EventScheduler.setStage(36);
                                ApartmentScene.queueGift(14);
                                return;
                            }
                            EventScheduler.setStage(ApartmentScene.girl.locationIndex == Place.DUMBBELLS ? 30 : ApartmentScene.girl.locationIndex == Place.GYMNASTICS ? 31 : ApartmentScene.girl.locationIndex == Place.SKIPPING_ROPE ? 32 : ApartmentScene.girl.locationIndex == Place.TREADMILL ? 33 : ApartmentScene.girl.locationIndex == Place.HOOP ? 34 : 35);
                            return;
                        }
                        // Every sport and break stage continues to stage 57, started with argument
                        // 11, and then to stage 2.
                        if(stage == 35 || stage == 30 || stage == 31 || stage == 34 || stage == 32 || stage == 33 || stage == 36)
                        {
                            EventScheduler.startStage(57, 11);
                            return;
                        }
                        if(stage == 57)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            // While time remains, the girl walks from SPORT_BREAK to a new sport
                            // or from a sport to SPORT_BREAK (gift 13), each walk restarting at
                            // stage 0; otherwise the run stops with gift 17.
                            if(now <= endTime && !cancelled)
                            {
                                if(ApartmentScene.girl.locationIndex == Place.SPORT_BREAK)
                                {
                                    // pick a different sport than the current behaviour
                                    int sport;
                                    // For id 13 the first draw always passes, because draws are 14
                                    // to 19. For ids 14 to 19, about one draw in six repeats the
                                    // current sport and is drawn again.
                                    for(; (sport = 14 + Math.abs(Resources.random.nextInt() % 6)) == behavior; ) { }
                                    EventScheduler.startStage(0, targetFor(sport));
                                    return;
                                }
                                EventScheduler.startStage(0, Place.SPORT_BREAK);
                                ApartmentScene.queueGift(13);
                                return;
                            } else
                            {
                                stop();
                                ApartmentScene.queueGift(17);
                                return;
                            }
                        }
                    } else
                    if(behavior == 20)
                    {
                        // Tea runs 0, 1, 37, 2, then stops.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(37);
                            return;
                        }
                        if(stage == 37)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 21)
                    {
                        // Tree care runs 0, 1, 38, 2, then stops; stage 38 updates the counter and
                        // lastPlantCareTime the same way tick() does.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(38);
                            return;
                        }
                        if(stage == 38)
                        {
                            if(++ApartmentScene.plantCareCount >= 100)
                            {
                                ApartmentScene.unlock(5, 2);
                                ApartmentScene.queueGift(72);
                            }
                            // E.g. with lastPlantCareTime 0 and endTime 50000000, the gap exceeds
                            // 43200000 and the field becomes 50000000. A later visit ending at
                            // 60000000 is within the window and leaves it unchanged.
                            if(endTime - ApartmentScene.lastPlantCareTime > 0x2932e00L)
                                ApartmentScene.lastPlantCareTime = endTime;
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 22 || behavior == 23 || behavior == 24)
                    {
                        // TV runs 0 and 1, then a stage picked from behavior (39, 40 or 41), then
                        // a second one also picked from behavior (43, 44 or 45), then 42, 2 and
                        // stop. The second choice ignores which of 39 to 41 just ended, so id 23
                        // always goes 40 then 44.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            if(behavior == 22)
                                EventScheduler.setStage(39);
                            else
                            if(behavior == 23)
                                EventScheduler.setStage(40);
                            else
                                EventScheduler.setStage(41);
                            return;
                        }
                        if(stage == 39 || stage == 40 || stage == 41)
                        {
                            if(behavior == 22)
                                EventScheduler.setStage(43);
                            else
                            if(behavior == 23)
                                EventScheduler.setStage(44);
                            else
                            if(behavior == 24)
                                EventScheduler.setStage(45);
                            return;
                        }
                        if(stage == 43 || stage == 44 || stage == 45)
                        {
                            EventScheduler.setStage(42);
                            return;
                        }
                        if(stage == 42)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 25)
                    {
                        // The dog behaviour has no walk and no stage 0. The init step sets stage
                        // 52 directly, 52 goes to 53, and 53 updates the play counter and stops;
                        // cancelled is never read here.
                        if(stage == 52)
                        {
                            EventScheduler.setStage(53);
                            return;
                        }
                        if(stage == 53)
                        {
                            if(++ApartmentScene.dogPlayCount >= 100)
                            {
                                ApartmentScene.unlock(5, 0);
                                ApartmentScene.queueGift(70);
                            }
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 26)
                    {
                        // Vocal mirrors dance, with VOCAL instead of DANCE and stage 57 started
                        // with argument 9. Gift 13 is queued when stage 57 ends, not when walking
                        // to the break.
                        if(stage == 18)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.startStage(0, Place.VOCAL);
                            return;
                        }
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            if(ApartmentScene.girl.locationIndex == Place.VOCAL)
                            {
                                EventScheduler.setStage(46);
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.PRACTICE_BREAK)
                            {
                                EventScheduler.setStage(47);
                                ApartmentScene.queueGift(14);
                                return;
                            }
                        } else
                        if(stage == 46)
                        {
                            EventScheduler.startStage(57, 9);
                            return;
                        }
                        if(stage == 57)
                        {
                            EventScheduler.setStage(2);
                            ApartmentScene.queueGift(13);
                            return;
                        }
                        if(stage == 47)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            if(now > endTime || cancelled)
                            {
                                stop();
                                ApartmentScene.queueGift(17);
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.VOCAL)
                            {
                                EventScheduler.startStage(0, Place.PRACTICE_BREAK);
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.PRACTICE_BREAK)
                            {
                                EventScheduler.startStage(0, Place.VOCAL);
                                return;
                            }
                        }
                    } else
                    if(behavior == 27)
                    {
                        // Yoga runs 0, 1, 48, 2, then stops.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(48);
                            return;
                        }
                        if(stage == 48)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 28)
                    {
                        // Without a cancel, cleaning runs 0 and 49, walks to KITCHEN, SHOWER and
                        // back to CLEANING, then runs 50 and stops.
                        if(stage == 0)
                        {
                            // The place is tested before cancelled, so once the girl stands at
                            // CLEANING a cancel no longer stops the run at stage 0. At any other
                            // place without a cancel, stage 0 just waits.
                            if(ApartmentScene.girl.locationIndex == Place.CLEANING)
                            {
                                EventScheduler.setStage(49);
                                return;
                            }
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                        } else
                        {
                            if(stage == 49)
                            {
                                EventScheduler.startStage(51, Place.KITCHEN);
                                return;
                            }
                            // The cleaning walk cycles KITCHEN → SHOWER → CLEANING through stage
                            // 51 and ends at stage 50. These place checks run for every stage
                            // other than 0, 49 and 50.
                            if(ApartmentScene.girl.locationIndex == Place.KITCHEN)
                            {
                                EventScheduler.startStage(51, Place.SHOWER);
                                return;
                            }
                            if(ApartmentScene.girl.locationIndex == Place.SHOWER)
                            {
                                EventScheduler.startStage(51, Place.CLEANING);
                                return;
                            }
                            if(stage == 51 && ApartmentScene.girl.locationIndex == Place.CLEANING)
                            {
                                EventScheduler.setStage(50);
                                return;
                            }
                            if(stage == 50)
                            {
                                // The cleaning cost is also charged on this path. This path does
                                // not zero dirtPositions, while tick() does.
                                ApartmentScene.girl.stats[7] -= 100000;
                                ApartmentScene.girl.stats[1] -= 20000;
                                stop();
                                return;
                            }
                        }
                    } else
                    if(behavior == 29)
                    {
                        // Id 29 goes from stage 0 to 54, whose end stops the run; its init step
                        // sets a 100-day endTime.
                        if(stage == 0)
                        {
                            EventScheduler.setStage(54);
                            return;
                        }
                        if(stage == 54)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 30)
                    {
                        // Id 30 goes from stage 0 to 55, whose end clears popupTarget before
                        // stopping.
                        if(stage == 0)
                        {
                            EventScheduler.setStage(55);
                            return;
                        }
                        if(stage == 55)
                        {
                            ApartmentScene.popupTarget = null;
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 31)
                    {
                        // Washing up runs 0, 1, 13, 2, then stops; stage 13 lowers dirtyDishes
                        // only while it is above 0.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(13);
                            return;
                        }
                        if(stage == 13)
                        {
                            if(ApartmentScene.dirtyDishes > 0)
                            {
                                // alreadyCharged marks that the step was already lowered, so tick()
                                // will not lower it again.
                                alreadyCharged = true;
                                ApartmentScene.dirtyDishes--;
                                // Sprite 30's frame shows 3 plus the current dirtyDishes and must
                                // be refreshed whenever the count changes.
                                ApartmentScene.roomSprites[30].sprite.frame = 3 + ApartmentScene.dirtyDishes;
                            }
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 32)
                    {
                        // Smoking runs 0, 1, 58. At stage 58 a cancel records the time and detours
                        // through stage 60; without a cancel, stats[3] falls by 10000. Both paths
                        // end with 2 and stop.
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(58);
                            return;
                        }
                        if(stage == 58)
                        {
                            if(cancelled)
                            {
                                // The first zero slot is filled with now. Once no slot is zero, the
                                // last index shifts the array left by one and appends now. This
                                // keeps the array ordered oldest to newest.
                                for(int idx = 0; idx < ApartmentScene.girl.smokeCancelTimes.length; idx++)
                                    if(ApartmentScene.girl.smokeCancelTimes[idx] == 0L)
                                    {
                                        ApartmentScene.girl.smokeCancelTimes[idx] = now;
                                        break;
                                    } else
                                    if(idx == ApartmentScene.girl.smokeCancelTimes.length - 1)
                                    {
                                        for(int shift = 0; shift < ApartmentScene.girl.smokeCancelTimes.length - 1; shift++)
                                            ApartmentScene.girl.smokeCancelTimes[shift] = ApartmentScene.girl.smokeCancelTimes[shift + 1];

                                        ApartmentScene.girl.smokeCancelTimes[ApartmentScene.girl.smokeCancelTimes.length - 1] = now;
                                    }

                                long span;
                                // The span is newest minus oldest slot. While any slot is still 0,
                                // the last slot is 0 and the span is not positive. So the habit
                                // ends only once every slot holds a cancel time and the oldest is
                                // less than 172800000 ms (0xa4cb800, 48 hours) before the newest.
                                if((span = ApartmentScene.girl.smokeCancelTimes[ApartmentScene.girl.smokeCancelTimes.length - 1] - ApartmentScene.girl.smokeCancelTimes[0]) > 0L && span < 0xa4cb800L)
                                {
                                    ApartmentScene.girl.hasSmokingHabit = false;
                                    ApartmentScene.queueGift(90);
                                    // 0x240c8400 is 604800000 ms, seven days after the cancel that
                                    // ended the habit.
                                    ApartmentScene.girl.smokingFreeUntil = now + 0x240c8400L;
                                }
                                EventScheduler.setStage(60);
                                return;
                            }
                            ApartmentScene.girl.stats[3] -= 10000;
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 60)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    } else
                    if(behavior == 33 || behavior == 34)
                    {
                        if(stage == 0)
                        {
                            if(cancelled)
                            {
                                stop();
                                return;
                            }
                            EventScheduler.setStage(1);
                            return;
                        }
                        if(stage == 1)
                        {
                            EventScheduler.setStage(59);
                            return;
                        }
                        if(stage == 59)
                        {
                            // The drinkCancelTimes ring is updated only for a cancelled behaviour
                            // 33. A cancelled 34 takes the normal path and still consumes levelD.
                            if(cancelled && behavior == 33)
                            {
                                for(int idx = 0; idx < ApartmentScene.girl.drinkCancelTimes.length; idx++)
                                    if(ApartmentScene.girl.drinkCancelTimes[idx] == 0L)
                                    {
                                        ApartmentScene.girl.drinkCancelTimes[idx] = now;
                                        break;
                                    } else
                                    if(idx == ApartmentScene.girl.drinkCancelTimes.length - 1)
                                    {
                                        for(int shift = 0; shift < ApartmentScene.girl.drinkCancelTimes.length - 1; shift++)
                                            ApartmentScene.girl.drinkCancelTimes[shift] = ApartmentScene.girl.drinkCancelTimes[shift + 1];

                                        ApartmentScene.girl.drinkCancelTimes[ApartmentScene.girl.drinkCancelTimes.length - 1] = now;
                                    }

                                long span;
                                // Same rule as for smoking: only when every slot is filled and the
                                // oldest cancel is within 48 hours of the newest does the drinking
                                // habit end, with the same gift and a seven-day drinkingFreeUntil.
                                if((span = ApartmentScene.girl.drinkCancelTimes[ApartmentScene.girl.drinkCancelTimes.length - 1] - ApartmentScene.girl.drinkCancelTimes[0]) > 0L && span < 0xa4cb800L)
                                {
                                    ApartmentScene.girl.hasDrinkingHabit = false;
                                    ApartmentScene.queueGift(90);
                                    ApartmentScene.girl.drinkingFreeUntil = now + 0x240c8400L;
                                }
                                EventScheduler.setStage(60);
                                return;
                            }
                            // These are the same stats[3] and stats[1] changes tick() makes for
                            // ids 33 and 34.
                            if(ApartmentScene.girl.stats[3] > 0x30d40)
                                ApartmentScene.girl.stats[3] -= 50000;
                            ApartmentScene.girl.stats[1] += 20000;
                            if(behavior == 34)
                            {
                                // alreadyCharged stops tick() from taking a second levelD unit if
                                // it later settles this behaviour.
                                alreadyCharged = true;
                                if(ShopScreen.levelD > 0)
                                    ShopScreen.levelD--;
                            }
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 60)
                        {
                            EventScheduler.setStage(2);
                            return;
                        }
                        if(stage == 2)
                        {
                            stop();
                            return;
                        }
                    }
                } else
                {
                    // Meals: arriving at FOOD_STORAGE runs 1, then 7, 8 or 9, then 2, and walks to
                    // DINING_TABLE. Arriving there runs 0, 1, then 10, 11 or 12, then 2, and stage
                    // 2 at the table queues gift 3 and stops. A cancel seen at stage 0 or 2 also
                    // queues gift 3 before stopping.
                    if(stage == 0)
                    {
                        if(cancelled)
                        {
                            ApartmentScene.queueGift(3);
                            stop();
                            return;
                        }
                        EventScheduler.setStage(1);
                        return;
                    }
                    if(stage == 1)
                    {
                        if(ApartmentScene.girl.locationIndex == Place.FOOD_STORAGE)
                        {
                            if(behavior == 2)
                            {
                                // The unit is taken when the storage is reached, and alreadyCharged
                                // is set so tick() does not take another. This decrement has no
                                // check against 0.
                                ShopScreen.levelB--;
                                alreadyCharged = true;
                                EventScheduler.setStage(7);
                            } else
                            if(behavior == 3)
                            {
                                ShopScreen.levelA--;
                                alreadyCharged = true;
                                EventScheduler.setStage(8);
                            } else
                            {
                                // The else covers id 4, the only meal id left.
                                ShopScreen.levelC--;
                                alreadyCharged = true;
                                EventScheduler.setStage(9);
                            }
                            return;
                        }
                        if(ApartmentScene.girl.locationIndex == Place.DINING_TABLE)
                        {
                            if(behavior == 2)
                            {
                                EventScheduler.setStage(10);
                                return;
                            }
                            if(behavior == 3)
                            {
                                EventScheduler.setStage(11);
                                return;
                            } else
                            {
                                EventScheduler.setStage(12);
                                return;
                            }
                        }
                    } else
                    if(stage == 7 || stage == 8 || stage == 9)
                    {
                        EventScheduler.setStage(2);
                        return;
                    }
                    if(stage == 2)
                    {
                        if(cancelled)
                        {
                            ApartmentScene.queueGift(3);
                            stop();
                            return;
                        }
                        if(ApartmentScene.girl.locationIndex == Place.FOOD_STORAGE)
                        {
                            // The walk restarts at stage 0, whose cancel check runs again on
                            // arrival.
                            EventScheduler.startStage(0, Place.DINING_TABLE);
                            return;
                        }
                        if(ApartmentScene.girl.locationIndex == Place.DINING_TABLE)
                        {
                            ApartmentScene.queueGift(3);
                            stop();
                            return;
                        }
                    } else
                    if(stage == 10 || stage == 11 || stage == 12)
                    {
                        // The stats[3] cost grows with dirtyDishes: 10000 per dish, read before
                        // the increment.
                        ApartmentScene.girl.stats[3] -= ApartmentScene.dirtyDishes * 10000;
                        // At 5 the count and the frame stay as they are. E.g. with dirtyDishes 2,
                        // stats[3] loses 20000, the count becomes 3 and the frame becomes 6.
                        if(ApartmentScene.dirtyDishes < 5)
                        {
                            ApartmentScene.dirtyDishes++;
                            ApartmentScene.roomSprites[30].sprite.frame = 3 + ApartmentScene.dirtyDishes;
                        }
                        EventScheduler.setStage(2);
                        return;
                    }
                }
            }
            // State 1 returns here whether or not a stage changed, so the init block below runs
            // only in state 0.
            return;
        }
        // Init step: runs on the first call after setBehavior(). It sets endTime from the id and
        // the current stats, starts the opening stage, and only then moves to state 1.
        if(state == 0)
        {
            long now = ApartmentScene.girl.currentTime;
            // alreadyCharged is reset per run, so a consumption from a previous behaviour doesn't
            // stop tick() from charging this one.
            startTime = now;
            alreadyCharged = false;
            if(behavior == 0)
            {
                // With perMinuteDeltas[5] at 0, the divisor equals the 3000 per minute that tick()
                // removes from stats[5]. The run lasts the minutes needed to drain it plus 2; e.g.
                // stats[5] 300000 gives 102 minutes.
                endTime = startTime + (2 + ApartmentScene.girl.stats[5] / (3000 - EventScheduler.perMinuteDeltas[5])) * 60000L;
                EventScheduler.startStage(0, Place.BED);
            } else
            if(behavior == 1)
            {
                // 0x3a980 is 240000 ms, 4 minutes.
                endTime = startTime + 0x3a980L;
                EventScheduler.startStage(0, Place.TOILET);
            } else
            if(behavior == 2 || behavior == 3 || behavior == 4)
            {
                endTime = startTime;
                // stats[4] is read in units of 10000: 100 or more gives a 60-second base, 50 or
                // more gives 20 seconds, otherwise 10 seconds. Then 15 minutes are added, plus one
                // minute per 200000. E.g. stats[4] 600000 is 60 units, so 20000 ms plus 18
                // minutes, 1100000 ms in all.
                if(ApartmentScene.girl.stats[4] / 10000 >= 100)
                    endTime += 60000L;
                else
                if(ApartmentScene.girl.stats[4] / 10000 >= 50)
                    endTime += 20000L;
                else
                    endTime += 10000L;
                endTime += (15 + ApartmentScene.girl.stats[4] / 200000) * 60000L;
                EventScheduler.startStage(0, Place.FOOD_STORAGE);
            } else
            if(behavior == 5)
            {
                // 0x1d4c0 is 120000, the per-minute drain tick() applies to stats[7]; e.g.
                // stats[7] 360000 gives 2 + 3 = 5 minutes.
                endTime = startTime + (2 + ApartmentScene.girl.stats[7] / 0x1d4c0) * 60000L;
                EventScheduler.startStage(0, Place.SHOWER);
            } else
            if(behavior == 6)
            {
                // 0x927c0 is 600000 ms, 10 minutes.
                endTime = startTime + 0x927c0L;
                EventScheduler.startStage(0, Place.READING);
            } else
            if(behavior == 7)
            {
                // Sized from stats[2]: the divisor is the 5000 per minute tick() takes for this
                // id, adjusted by perMinuteDeltas[2]. The count is then raised by half, which
                // offsets tick() charging only two thirds of elapsed time, plus 2, and capped at
                // 60. E.g. stats[2] 100000 with a zero delta gives 20, then 30, then 32 minutes.
                int minutes = ApartmentScene.girl.stats[2] / (5000 - EventScheduler.perMinuteDeltas[2]);
                minutes += minutes >> 1;
                minutes += 2;
                if(minutes > 60)
                    minutes = 60;
                endTime = startTime + minutes * 60000L;
                // Below 300000 in stats[1], the run starts at stage 18 with no walk; the stage-18
                // handler then walks to READING.
                if(ApartmentScene.girl.stats[1] < 0x493e0)
                    EventScheduler.setStage(18);
                else
                    EventScheduler.startStage(0, Place.READING);
            } else
            if(behavior == 8)
            {
                // 0x2bf20 is 180000 ms, 3 minutes.
                endTime = startTime + 0x2bf20L;
                EventScheduler.startStage(0, Place.AQUARIUM);
            } else
            if(behavior == 9)
            {
                // Same sizing as reading, with the 10000 divisor that matches the per-minute
                // stats[2] cost tick() takes for dance.
                int minutes = ApartmentScene.girl.stats[2] / (10000 - EventScheduler.perMinuteDeltas[2]);
                minutes += minutes >> 1;
                minutes += 2;
                if(minutes > 60)
                    minutes = 60;
                endTime = startTime + minutes * 60000L;
                if(ApartmentScene.girl.stats[1] < 0x493e0)
                    EventScheduler.setStage(18);
                else
                    EventScheduler.startStage(0, Place.DANCE);
            } else
            if(behavior == 10)
            {
                // Unlike dance, 2 is added before the half as well as after: stats[2] 100000 with
                // a zero delta gives 12, then 18, then 20 minutes.
                int minutes = 2 + ApartmentScene.girl.stats[2] / (10000 - EventScheduler.perMinuteDeltas[2]);
                minutes += minutes >> 1;
                minutes += 2;
                if(minutes > 60)
                    minutes = 60;
                endTime = startTime + minutes * 60000L;
                if(ApartmentScene.girl.stats[1] < 0x493e0)
                    EventScheduler.setStage(18);
                else
                    EventScheduler.startStage(0, Place.JOURNALISM);
            } else
            if(behavior == 11)
            {
                endTime = startTime + 0x2bf20L;
                EventScheduler.startStage(0, Place.MAKE_UP);
            } else
            if(behavior == 12)
            {
                endTime = startTime + 0x927c0L;
                EventScheduler.startStage(0, Place.LOUNGE);
            } else
            if(behavior == 13 || behavior == 14 || behavior == 15 || behavior == 16 || behavior == 16 || behavior == 17 || behavior == 18 || behavior == 19)
            {
                // The 20000 divisor matches the per-minute stats[2] cost in the sports branch of
                // tick().
                int minutes = ApartmentScene.girl.stats[2] / (20000 - EventScheduler.perMinuteDeltas[2]);
                minutes += minutes >> 1;
                minutes += 2;
                if(minutes > 60)
                    minutes = 60;
                endTime = startTime + minutes * 60000L;
                if(ApartmentScene.girl.stats[1] < 0x493e0)
                    EventScheduler.setStage(18);
                else
                if(behavior == 13 || behavior == 19)
                    EventScheduler.startStage(0, Place.BALL);
                else
                if(behavior == 14)
                    EventScheduler.startStage(0, Place.DUMBBELLS);
                else
                if(behavior == 15)
                    EventScheduler.startStage(0, Place.GYMNASTICS);
                else
                if(behavior == 16)
                    EventScheduler.startStage(0, Place.SKIPPING_ROPE);
                else
                if(behavior == 17)
                    EventScheduler.startStage(0, Place.TREADMILL);
                else
                if(behavior == 18)
                    EventScheduler.startStage(0, Place.HOOP);
                else
                if(behavior == 19)
                    EventScheduler.startStage(0, Place.BALL);
            } else
            if(behavior == 20)
            {
                // 300000 ms, 5 minutes.
                endTime = startTime + 300000L;
                EventScheduler.startStage(0, Place.TEA);
            } else
            if(behavior == 21)
            {
                endTime = startTime + 0x2bf20L;
                // As in the lounge, only even draws give 0, so TREE_FRONT and TREE_BACK are chosen
                // about equally often.
                if(Resources.random.nextInt() % 2 == 0)
                    EventScheduler.startStage(0, Place.TREE_FRONT);
                else
                    EventScheduler.startStage(0, Place.TREE_BACK);
            } else
            if(behavior == 22 || behavior == 23 || behavior == 24)
            {
                endTime = startTime + 0x927c0L;
                EventScheduler.startStage(0, Place.LOUNGE);
            } else
            if(behavior == 25)
            {
                // 3 minutes.
                endTime = startTime + 0x2bf20L;
                // This behaviour drives dog directly instead of starting a walk.
                ApartmentScene.dog.lastPlayed = now;
                ApartmentScene.dog.setPendingStatus(4);
                // setStage, not startStage: the run enters the dog handler at stage 52 without a
                // walk.
                EventScheduler.setStage(52);
            } else
            if(behavior == 26)
            {
                // Same sizing as dance.
                int minutes = ApartmentScene.girl.stats[2] / (10000 - EventScheduler.perMinuteDeltas[2]);
                minutes += minutes >> 1;
                minutes += 2;
                if(minutes > 60)
                    minutes = 60;
                endTime = startTime + minutes * 60000L;
                if(ApartmentScene.girl.stats[1] < 0x493e0)
                    EventScheduler.setStage(18);
                else
                    EventScheduler.startStage(0, Place.VOCAL);
            } else
            if(behavior == 27)
            {
                // 10 minutes.
                endTime = startTime + 0x927c0L;
                EventScheduler.startStage(0, Place.YOGA);
            } else
            if(behavior == 28)
            {
                // 360000 ms, 6 minutes.
                endTime = startTime + 360000L;
                EventScheduler.startStage(0, Place.CLEANING);
            } else
            if(behavior == 29)
            {
                // 8640000000 ms is 100 days; the L suffix is needed because the value is beyond
                // the int range.
                endTime = startTime + 8640000000L;
                EventScheduler.startStage(0, Place.LOUNGE);
            } else
            if(behavior == 30)
            {
                // Zero length: tick() settles id 30 on the first call with a time after startTime.
                endTime = startTime;
                EventScheduler.startStage(0, Place.CONTRACT);
            } else
            if(behavior == 31)
            {
                // 300000 ms, 5 minutes.
                endTime = startTime + 300000L;
                EventScheduler.startStage(0, Place.SINK);
            } else
            if(behavior == 32)
            {
                // 3 minutes.
                endTime = startTime + 0x2bf20L;
                EventScheduler.startStage(0, Place.SMOKING);
            } else
            if(behavior == 33)
            {
                int choice;
                endTime = startTime + 0x2bf20L;
                // Math.abs of a remainder by 3 gives 0, 1 or 2, one place for each.
                if((choice = Math.abs(Resources.random.nextInt() % 3)) == 0)
                    EventScheduler.startStage(0, Place.KITCHEN);
                else
                if(choice == 1)
                    EventScheduler.startStage(0, Place.BAR);
                else
                    EventScheduler.startStage(0, Place.DRINKING_CORNER);
            } else
            if(behavior == 34)
            {
                // Id 34 always goes to BAR, 3 minutes.
                endTime = startTime + 0x2bf20L;
                EventScheduler.startStage(0, Place.BAR);
            }
            // A negative duration comes from a negative stat in the sizing formulas; e.g. stats[5]
            // at -400000 with a zero delta gives 2 - 133 minutes. The exception is thrown before
            // state is set, so state stays 0.
            if(endTime < startTime)
                throw new RuntimeException("GirlBehavior.init: timeEnd < timeStart " + behavior);
            state = 1;
        }
    }

    /**
     * Maps sport ids 14 to 18 to their places; any other value, including 13 and 19, gives BALL.
     */
    private static int targetFor(int sport)
    {
        if(sport == 14)
            return Place.DUMBBELLS;
        if(sport == 15)
            return Place.GYMNASTICS;
        if(sport == 16)
            return Place.SKIPPING_ROPE;
        if(sport == 17)
            return Place.TREADMILL;
        if(sport == 18)
            return Place.HOOP;
        else
            return Place.BALL;
    }

    /**
     * The flag is read only by stage handlers when a stage finishes, and it also requests an
     * interrupt from EventScheduler. It stays set until the next setBehavior().
     */
    public static void cancel()
    {
        cancelled = true;
        EventScheduler.requestInterrupt();
    }

    /**
     * Any Exception from starting the hearts animation is swallowed, so state still becomes 2 and
     * isFinished() reports true.
     */
    private static void stop()
    {
        try
        {
            ApartmentScene.girl.heartsSprite.start(4, false, ApartmentScene.girl.currentTime);
        }
        catch(Exception ignored) { }
        state = 2;
    }

    /**
     * True before any behaviour is chosen (behavior -1) or after stop(); states 0 and 1 report
     * false.
     */
    public static boolean isFinished()
    {
        if(behavior == -1 || state == 2)
            return true;
        else
            return false;
    }

    /**
     * The field order here defines the saved layout and must match load(); cancelled is not
     * written.
     */
    public static void save(DataOutputStream stream)
        throws IOException
    {
        stream.writeByte(state);
        stream.writeLong(startTime);
        stream.writeLong(endTime);
        stream.writeBoolean(alreadyCharged);
        stream.writeInt(behavior);
        EventScheduler.save(stream);
    }

    /**
     * Reads in exactly the order save() writes; cancelled keeps whatever value it had in memory.
     */
    public static void load(DataInputStream stream, byte version)
        throws IOException
    {
        state = stream.readByte();
        startTime = stream.readLong();
        endTime = stream.readLong();
        alreadyCharged = stream.readBoolean();
        behavior = stream.readInt();
        EventScheduler.load(stream);
    }

    // 0 = not started, 1 = running, 2 = finished
    private static byte state = 0;
    /**
     * Set from the girl's clock in the init step; used only to derive endTime and to check it.
     */
    private static long startTime = 0L;
    /**
     * Deadline tested by tick(), which settles only when now is strictly later, and by the looping
     * stage handlers.
     */
    private static long endTime = 0L;
    /**
     * True once process() has taken a stock unit or lowered dirtyDishes for the current run; reset
     * by the init step and persisted by save().
     */
    private static boolean alreadyCharged = false;
    /**
     * Set by cancel() and cleared by setBehavior(); not persisted.
     */
    private static boolean cancelled = false;
    /**
     * -1 means no behaviour has been chosen yet, which isFinished() treats as finished.
     */
    private static int behavior = -1;
    /**
     * 35 entries, one for each id 0 to 34 handled above; the sports ids 13 to 19 all map to 6.
     */
    public static final int BEHAVIOR_ICONS[] = {
        22, 25, 0, 9, 40, 23, 15, 4, 24, 7, 
        21, 2, 7, 6, 6, 6, 6, 6, 6, 6, 
        29, 23, 3, 14, 13, 8, 7, 6, 19, 1, 
        5, 19, 27, 28, 28
    };

}
