/*
 * Runs one timed activity at a time for ApartmentScene.girl as a three-phase state machine kept in
 * static fields. startStage picks a stage number and argument and resets the phase to 0. Each tick
 * first applies whole elapsed minutes of stat drift and clamps the stats. It then either sets the
 * stage up, choosing animations, a deadline or a Place route, and moves it to phase 1, or advances
 * the running stage through updateStage. Running stages walk or move the girl, or loop sprite
 * actions while changing stats once per minute, and they reach phase 2 through markDone, which
 * callers detect with isDone. save and load write and read these fields in one fixed order, so a
 * saved game resumes the current stage mid-way.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.Sprite;

/**
 * Every field is static and shared by all callers, and there is a single stage field, so only one
 * stage can be tracked at a time.
 */
public final class EventScheduler {

	// 0 = stage not started yet, 1 = stage running, 2 = stage finished
	private static byte phase = 0;
	/**
	 * Time of the tick that set the current stage up; every deadline is computed as an offset from
	 * it.
	 */
	private static long phaseStart = 0;
	/**
	 * Absolute time after which most running stages wind down. Stages that never assign it keep
	 * whatever value the previous stage left.
	 */
	private static long deadline = 0;
	/**
	 * Set by requestInterrupt and cleared only by startStage. Stages that test it end early as if
	 * their deadline had passed, and the stage 0 walk honours it only at a waypoint. Several
	 * stages, stage 51 among them, never read it.
	 */
	private static boolean interrupted = false;
	/**
	 * Selects both the setup branch in tick and the update branch in updateStage. A number with no
	 * branch gets no setup, moves to phase 1 and never finishes on its own.
	 */
	private static int stage = 0;
	/**
	 * Second argument of startStage. It is the target Place index for the walking stages 0 and 51,
	 * and a stat index for stage 57; setStage stores -1.
	 */
	private static int stageArg = 0;
	/**
	 * Amount added to each stat per whole minute by applyElapsedMinutes, indexed like girl.stats,
	 * whose values clampStats keeps in 0..1000000. Stage 3 also reads entry 5 to size its
	 * deadline, so editing this table changes that stage's length too.
	 */
	public static int[] perMinuteDeltas =
	new int[] { -10, 0, 1000, 0, 2000, 1000, 2500, 1000, -66, -66, -66, -66, -69, -69, -69, -69 };
	/**
	 * Time up to which whole minutes have already been applied. A value of 0 means not started,
	 * and applyElapsedMinutes then sets it to the current time.
	 */
	public static long lastTick = 0;
	/**
	 * Time of the last once-per-minute stat change in a running stage. Setup sets it to the start
	 * time, so the first change comes just over 60 s after the stage starts, because the tests use
	 * a strict greater-than.
	 */
	public static long lastEventTime = 0;
	/**
	 * Place indices returned by Place.route for the walking stages, in the order they are visited.
	 */
	private static int[] sequence = new int[0];
	/**
	 * Index into sequence of the place currently being walked to.
	 */
	private static int sequenceIndex = 0;
	/**
	 * Place the walk started from; it is stored and saved but never read when steering.
	 */
	private static int sequenceStart = 0;
	/**
	 * Place the walk must end at; finishSequence copies it into locationIndex.
	 */
	private static int sequenceTarget = 0;
	/**
	 * Time of the last movement step, used to size each step by the elapsed time.
	 */
	private static long lastStepTime = 0;
	/**
	 * Drops cleared during the current stage 51 walk; reset to zero in its setup.
	 */
	private static int collectedDrops = 0;

	private EventScheduler() {
	}

	/**
	 * Stages 0, 51 and 57 read stageArg as an index, so they need startStage with a real value
	 * rather than the -1 stored here.
	 */
	public static void setStage(int stage) {
		startStage(stage, -1);
	}

	/**
	 * Only records the new stage; nothing is set up until the next tick sees phase 0. Starting a
	 * stage while another runs drops the old one without its closing steps, such as resetting room
	 * props or clearing currentTask.
	 */
	public static void startStage(int newStage, int arg) {
		EventScheduler.stage = newStage;
		EventScheduler.stageArg = arg;
		interrupted = false;
		phase = 0;
	}

	public static int getStage() {
		return stage;
	}

	/**
	 * Always brings the stats up to date first, then sets up or advances the stage. In phase 2
	 * neither branch below runs, so a finished stage stays finished until startStage.
	 */
	public static void tick(long now) {
		applyElapsedMinutes(now);
		// Clamping here keeps the per-minute changes inside 0..1000000 before any stage reads the
		// stats. Changes that a stage makes later in this call are clamped only on the next call.
		clampStats();
		if (phase == 1) {
			updateStage(now);
		} else if (phase == 0) {
			// Setup runs once per stage, so phaseStart and every deadline below use the time of
			// this first tick, not the time startStage was called.
			phaseStart = now;
			long at = now;
			if (stage == 0) {
				// The route runs from the girl's current place to the place given by stageArg.
				sequenceTarget = stageArg;
				sequenceStart = ApartmentScene.girl.locationIndex;
				sequenceIndex = 0;
				sequence = Place.route(sequenceStart, sequenceTarget);
				// An empty route ends the stage right away: the phase = 2 set here is kept at the
				// end of the setup, so the stage counts as finished.
				if (sequence.length > 0) {
					lastStepTime = at;
					// Faces the girl toward the first route point and starts the looping walk
					// action.
					steerTowardTarget();
				} else {
					phase = 2;
				}
			} else if (stage == 1) {
				// Stages 1 and 2 set no deadline; updateStage moves posY and ends them when the
				// target height is reached.
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(8, true, at);
				lastStepTime = at;
			} else if (stage == 2) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(9, true, at);
				lastStepTime = at;
			} else if (stage == 3) {
				// The length is the number of whole minutes until stats[5] runs out. Each minute
				// updateStage takes 3000, and applyElapsedMinutes adds perMinuteDeltas[5], which
				// is 1000, so the net drop is 2000. With stats[5] at 500000 the deadline is 500000
				// / 2000 = 250 minutes, 15000000 ms after phaseStart. Integer division makes any
				// value below 2000 give a deadline equal to phaseStart.
				deadline = phaseStart + ((ApartmentScene.girl.stats[5]
						/ (3000 - perMinuteDeltas[5])) * 60000L);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(16, false, at);
			} else if (stage == 4) {
				// Fixed 120 s. updateStage takes 500000 from stats[6] each minute of it.
				deadline = phaseStart + (120 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(33, true, at);
			} else if (stage == 5) {
				// Fixed 15 s, after which the looping action is stopped and the stage ends once
				// the sprite is ready.
				deadline = phaseStart + 15000;
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(43, true, at);
			} else if (stage == 7 || stage == 8 || stage == 9) {
				// The wait grows with stats[4]: 60 s at 1000000, 20 s from 500000 and 10 s below
				// that. Because clampStats has already run, stats[4] / 10000 >= 100 holds only at
				// exactly 1000000.
				if (ApartmentScene.girl.stats[4] / 10000 >= 100) {
					deadline = phaseStart + 60000;
				} else if (ApartmentScene.girl.stats[4] / 10000 >= 50) {
					deadline = phaseStart + 20000;
				} else {
					deadline = phaseStart + 10000;
				}
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(25, false, at);
			} else if (stage == 10 || stage == 11 || stage == 12) {
				// Whole minutes of stats[4] / 200000, matching the 200000 taken each minute, so
				// 650000 gives 3 minutes. Anything under 200000 gives a deadline of phaseStart,
				// and the stage stops as soon as the time moves past it.
				deadline = phaseStart + (ApartmentScene.girl.stats[4] / 200000)
						* 60000L;
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(31, true, at);
				// Of the three, only stage 10 shows the hearts loop.
				if (stage == 10) {
					ApartmentScene.girl.heartsSprite.start(0, true, at);
				}
			} else if (stage == 13) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(25, false, at);
			} else if (stage == 6) {
				// Same scheme as stages 10 to 12: stats[7] / 120000 whole minutes, matching the
				// 120000 taken each minute, so 600000 gives 5 minutes.
				deadline = phaseStart + (ApartmentScene.girl.stats[7]
						/ 120000) * 60000L;
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(32, true, at);
				// Hearts show if either rental end time is still ahead of the start time.
				if (ShopScreen.rentExpiryA > at || ShopScreen.rentExpiryB > at) {
					ApartmentScene.girl.heartsSprite.start(0, true, at);
				}
			} else if (stage == 14) {
				// Eight minutes. Stage 15 uses the same opening action with 120 s.
				deadline = phaseStart + (480000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(34, false, at);
				ApartmentScene.girl.heartsSprite.start(0, true, at);
			} else if (stage == 15) {
				deadline = phaseStart + (120000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(34, false, at);
			} else if (stage == 16) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(47, false, at);
			} else if (stage == 17) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				// Picks one pose from stats[1] and stats[0]. Below 400000 it is action 2, and from
				// 400000 to 599999 it is 1. From 600000 it is 6 when stats[0] is under 400000;
				// otherwise it is 3 or 4 at random below 800000, and 5 from 800000. Since
				// clampStats has run, these branches cover every value and one of them always
				// starts an animation.
				if (ApartmentScene.girl.stats[1] < 400000) {
					ApartmentScene.girl.homeSprite.start(2, false, at);
				} else if (ApartmentScene.girl.stats[1] >= 400000
						&& ApartmentScene.girl.stats[1] < 600000) {
					ApartmentScene.girl.homeSprite.start(1, false, at);
				} else if (ApartmentScene.girl.stats[1] >= 600000
						&& ApartmentScene.girl.stats[0] < 400000) {
					ApartmentScene.girl.homeSprite.start(6, false, at);

				} else if (ApartmentScene.girl.stats[1] >= 600000
						&& (ApartmentScene.girl.stats[1] < 800000)
						&& ApartmentScene.girl.stats[0] >= 400000) {
					// nextInt() % 2 is -1, 0 or 1, so only even numbers pass this test and every
					// odd number, negative ones too, takes the other branch; each side gets about
					// half.
					if ((Resources.random.nextInt() % 2) == 0) {
						ApartmentScene.girl.homeSprite.start(3, false, at);
					} else {
						ApartmentScene.girl.homeSprite.start(4, false, at);
					}
				} else if (ApartmentScene.girl.stats[1] >= 800000
						&& ApartmentScene.girl.stats[0] >= 400000) {
					ApartmentScene.girl.homeSprite.start(5, false, at);

				}

			} else if (stage == 18) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(67, false, at);
			} else if (stage == 19) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(37, false, at);
			} else if (stage == 20) {
				deadline = phaseStart + (2 * 60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				// nextInt() % 3 lies in -2..2, so its absolute value picks action 19, 20 or 21.
				ApartmentScene.girl.homeSprite.start(
						19 + (Math.abs(Resources.random.nextInt() % 3)), true, at);
				// Two studio props loop their action 3 while the stage runs and get action 2 when
				// it ends.
				ApartmentScene.studioSprites[2].sprite.start(3, true, at);
				ApartmentScene.studioSprites[3].sprite.start(3, true, at);
				// Hearts action 1 shows when the supporting stat, here stats[10], is positive, and
				// action 2 otherwise. The same stat doubles the per-minute skill gain in
				// updateStage.
				if (ApartmentScene.girl.stats[10] > 0) {
					ApartmentScene.girl.heartsSprite.start(1, true, at);
				} else {
					ApartmentScene.girl.heartsSprite.start(2, true, at);
				}
				// currentTask holds the index of that supporting stat, 10; the closing step in
				// updateStage sets it back to null.
				ApartmentScene.girl.currentTask = new IntHolder(10);
			} else if (stage == 21 || stage == 47) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				if ((Resources.random.nextInt() % 2) == 0) {
					ApartmentScene.girl.homeSprite.start(23, false, at);
				} else {
					ApartmentScene.girl.homeSprite.start(24, false, at);
				}
			} else if (stage == 22) {
				deadline = phaseStart + (120 * 1000);
				// Room prop 56 shows frame 1 for the stage and is reset to frame 0 when it ends.
				// This branch leaves homeSprite.mode unchanged, so the girl keeps the facing the
				// previous stage left.
				ApartmentScene.roomSprites[56].sprite.frame = 1;
				if ((Resources.random.nextInt() % 2) == 0) {
					ApartmentScene.girl.homeSprite.start(20, true, at);
				} else {
					ApartmentScene.girl.homeSprite.start(21, false, at);
				}
				if (ApartmentScene.girl.stats[8] > 0) {
					ApartmentScene.girl.heartsSprite.start(1, true, at);
				} else {
					ApartmentScene.girl.heartsSprite.start(2, true, at);
				}
				ApartmentScene.girl.currentTask = new IntHolder(8);
			} else if (stage == 23) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(50, false, at);
			} else if (stage == 24) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(15, false, at);
			} else if (stage == 25) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(39, false, at);
			} else if (stage == 26) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(39, false, at);
			} else if (stage == 27) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(41, true, at);
			} else if (stage == 28) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(64, true, at);
			} else if (stage == 29) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(65, true, at);
			} else if (stage == 30 || stage == 31 || stage == 32 || stage == 33
					|| stage == 34 || stage == 35) {
				// Stages 30 to 35 share the 120 s deadline, the hearts choice from stats[11] and
				// currentTask 11; only the opening action differs.
				deadline = phaseStart + (120 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				if (stage == 30) {
					ApartmentScene.girl.homeSprite.start(26, false, at);
				} else if (stage == 31) {
					ApartmentScene.girl.homeSprite.start(22, true, at);
				} else if (stage == 32) {
					ApartmentScene.girl.homeSprite.start(19, false, at);
				} else if (stage == 33) {
					ApartmentScene.girl.homeSprite.start(15, true, at);
				} else if (stage == 34) {
					ApartmentScene.girl.homeSprite.start(16, false, at);
					// Sports prop 4 shows frame 1 until stage 34 ends.
					ApartmentScene.sportsSprites[4].sprite.frame = 1;
				} else if (stage == 35) {
					ApartmentScene.girl.homeSprite.start(23, false, at);
				}
				if (ApartmentScene.girl.stats[11] > 0) {
					ApartmentScene.girl.heartsSprite.start(1, true, at);
				} else {
					ApartmentScene.girl.heartsSprite.start(2, true, at);
				}
				ApartmentScene.girl.currentTask = new IntHolder(11);
			} else if (stage == 36) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(29, false, at);
			} else if (stage == 37) {
				deadline = phaseStart + (180 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(15, false, at);
				ApartmentScene.girl.heartsSprite.start(0, true, at);
			} else if (stage == 38) {
				deadline = phaseStart + (60 * 1000);
				// The girl is unmirrored at TREE_LEFT_SIDE and mirrored anywhere else, and
				// updateStage later picks the matching loop, 60 or 61.
				if (ApartmentScene.girl.locationIndex == Place.TREE_LEFT_SIDE) {
					ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				} else {
					ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_MIRROR;
				}
				ApartmentScene.girl.homeSprite.start(59, false, at);
				ApartmentScene.girl.heartsSprite.start(0, true, at);
			} else if (stage == 39 || stage == 40 || stage == 41) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(39, false, at);
			} else if (stage == 42) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(39, false, at);
			} else if (stage == 43 || stage == 44 || stage == 45) {
				// Eight minutes of looping 23 or 24. Stage 44 starts a new random pose each time
				// the sprite reports ready, while 43 and 45 end at that point.
				deadline = phaseStart + (480000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				if ((Resources.random.nextInt() % 2) == 0) {
					ApartmentScene.girl.homeSprite.start(23, true, at);
				} else {
					ApartmentScene.girl.homeSprite.start(24, true, at);
				}
			} else if (stage == 46) {
				deadline = phaseStart + (120 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(15, false, at);
				// Three studio props animate during the stage; the closing step of stage 46
				// switches them back.
				ApartmentScene.studioSprites[22].sprite.start(0, true, at);
				ApartmentScene.studioSprites[0].sprite.start(1, true, at);
				ApartmentScene.studioSprites[1].sprite.start(1, true, at);
				if (ApartmentScene.girl.stats[9] > 0) {
					ApartmentScene.girl.heartsSprite.start(1, true, at);
				} else {
					ApartmentScene.girl.heartsSprite.start(2, true, at);
				}
				ApartmentScene.girl.currentTask = new IntHolder(9);
			} else if (stage == 48) {
				deadline = phaseStart + (480000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(66, true, at);
			} else if (stage == 49) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(55, false, at);
				// Room prop 59 is switched to animation 1 here; stage 50 sets it back to 0.
				ApartmentScene.roomSprites[59].sprite.setAnimation(1, true);
			} else if (stage == 50) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(58, false, at);
			} else if (stage == 51) {
				// Same route setup as stage 0, but it also resets the drop count and steers with
				// the cleaning walk action.
				collectedDrops = 0;
				sequenceTarget = stageArg;
				sequenceStart = ApartmentScene.girl.locationIndex;
				sequenceIndex = 0;
				sequence = Place.route(sequenceStart, sequenceTarget);
				if (sequence.length > 0) {
					lastStepTime = at;
					steerCleaningWalk();
				} else {
					phase = 2;
				}
			} else if (stage == 52) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(68, true, at);
			} else if (stage == 53) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(52, false, at);
				ApartmentScene.girl.heartsSprite.start(0, true, at);
			} else if (stage == 54) {
				// updateStage never reads this deadline for stage 54; the stage ends only when
				// stats[3] rises above 50000.
				deadline = phaseStart + 8640000000L;
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(69, true, at);
			} else if (stage == 55) {
				// Stages 55 and 56 wait 2 s; stage 55 then settles the day's result.
				deadline = phaseStart + (1 * 2000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(70, true, at);
			} else if (stage == 56) {
				deadline = phaseStart + (1 * 2000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(70, true, at);
			} else if (stage == 57) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				// Reads the stat chosen by stageArg, so this stage must be started through
				// startStage with a valid stat index. Below 500000 it plays action 2, otherwise 3
				// or 4 at random.
				if (ApartmentScene.girl.stats[stageArg] < 500000) {
					ApartmentScene.girl.homeSprite.start(2, false, at);
				} else {
					if ((Resources.random.nextInt() % 2) == 0) {
						ApartmentScene.girl.homeSprite.start(3, false, at);
					} else {
						ApartmentScene.girl.homeSprite.start(4, false, at);
					}
				}
			} else if (stage == 58) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(71, true, at);
			} else if (stage == 59) {
				deadline = phaseStart + (60 * 1000);
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(72, false, at);
			} else if (stage == 60) {
				ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
				ApartmentScene.girl.homeSprite.start(2, false, at);
			}
			// Setup ends by moving to phase 1, unless the branch above has already marked the
			// stage done.
			lastEventTime = at;
			if (phase == 0) {
				phase = 1;
			}
		}
	}

	/** Applies the per-minute stat changes for every whole minute passed since the last call. */
	public static void applyElapsedMinutes(long now) {
		// A zero lastTick is treated as unset, so the first call only records the time and applies
		// nothing.
		if (lastTick == 0) {
			lastTick = now;
		}
		int minutes;
		// Only whole minutes count. After 150 s, minutes is 2 and lastTick moves forward by 120000
		// ms below, so the remaining 30 s carry over to the next call instead of being lost.
		if ((minutes = (int) ((now - lastTick) / (60 * 1000))) > 0) {
			// After clampStats, stats[4] equals 1000000 only at the top of its range; that state
			// costs stats[3] 70 per minute.
			if (ApartmentScene.girl.stats[4] == 1000000) {
				ApartmentScene.girl.stats[3] -= minutes * 70;
			}
			int activeDrops = 0;
			// A non-zero entry in dirtPositions counts as a drop lying in the room; stage 51
			// zeroes the entries it collects.
			for (int di = 0; di < ApartmentScene.dirtPositions.length; di++) {
				if (ApartmentScene.dirtPositions[di] != 0) {
					activeDrops++;
				}
			}
			// Each drop adds to stats[7] on top of its normal delta. Evaluation runs left to right
			// with integer division: with four drops, 1000 * 4 * 5 / 100 is 200, so stats[7] gains
			// 200 extra per minute.
			ApartmentScene.girl.stats[7]
			+= perMinuteDeltas[7] * activeDrops * 5 / 100 * minutes;
			// More than 12 drops also take 83 per minute from stats[3].
			if (activeDrops > 12) {
				ApartmentScene.girl.stats[3] -= minutes * 83;
			}
			// Within 3 hours of a successful offer stats[1] gains 2000 per minute, and within 3
			// hours of a failed one it loses 2000. Both can apply at once and then cancel out.
			if (ApartmentScene.girl.lastOfferSuccessTime + 3 * 60 * 60 * 1000 > now) {
				ApartmentScene.girl.stats[1] += minutes * 2000;
			}
			if (ApartmentScene.girl.lastOfferFailureTime + 3 * 60 * 60 * 1000 > now) {
				ApartmentScene.girl.stats[1] -= minutes * 2000;
			}
			// Adds each stat's own delta. Values may leave the 0..1000000 range here; clampStats,
			// which tick calls next, brings them back.
			for (int i = 0; i < ApartmentScene.girl.stats.length; i++) {
				ApartmentScene.girl.stats[i] += minutes
				* perMinuteDeltas[i];
			}
			// Advancing by whole minutes, instead of setting lastTick to now, keeps the leftover
			// seconds.
			lastTick = lastTick + minutes * 60000L;
		}
		// smokingSafeTime keeps moving to now while stats[1] is at least 500000. The gift
		// therefore fires only after stats[1] has stayed below that level for more than 24 h and
		// now has passed smokingFreeUntil.
		if (ApartmentScene.girl.stats[1] >= 500000) {
			ApartmentScene.girl.smokingSafeTime = now;
		}
		if (now > ApartmentScene.girl.smokingFreeUntil
				&& now - ApartmentScene.girl.smokingSafeTime > 60 * 60 * 24 * 1000) {
			// Once both tests hold, later calls pass them too until stats[1] climbs back or
			// smokingFreeUntil moves forward, so the flag is set and queueGift(85) is called again
			// on each such call.
			ApartmentScene.girl.hasSmokingHabit = true;
			ApartmentScene.queueGift(85);
		}
		// Works the same way as the check above, with a threshold of 300000 and the drinking
		// fields.
		if (ApartmentScene.girl.stats[1] >= 300000) {
			ApartmentScene.girl.drinkingSafeTime = now;
		}
		if (now > ApartmentScene.girl.drinkingFreeUntil
				&& now - ApartmentScene.girl.drinkingSafeTime > 60 * 60 * 24 * 1000) {
			ApartmentScene.girl.hasDrinkingHabit = true;
			ApartmentScene.queueGift(86);
		}
	}

	/**
	 * Advances the running stage by one step. Most branches follow one pattern: they chain
	 * animations by testing homeSprite.action and isReady, and change stats when more than 60 s
	 * have passed since lastEventTime. They call homeSprite.stop(false) when the deadline, an
	 * empty stat or an interrupt says to stop, and call markDone once the closing animation
	 * reports ready.
	 */
	private static void updateStage(long now) {
		if (stage == 0) {
			long dt;
			// Steps are sized by elapsed time but capped at 200 ms. After a long pause the walker
			// moves at most 32 * 200 / 9 = 711 units of posX, which is 7 place units since posX
			// holds hundredths, instead of jumping ahead.
			if ((dt = now - lastStepTime) > 200) {
				dt = 200;
			}
			lastStepTime = now;
			int dx = 0;
			// posX is compared after dividing by 100, so dx becomes 0 once the walker is on the
			// same whole place unit as the route point.
			if (ApartmentScene.girl.posX / 100 < Place.places[sequence[sequenceIndex]].posX) {
				dx = (int) (32L * dt / 9L);
			} else if (ApartmentScene.girl.posX / 100 > Place.places[sequence[sequenceIndex]].posX) {
				dx = (int) (-32L * dt / 9L);
			}
			// Standing on the route point: it is recorded as the current place and the walk moves
			// on to the next one.
			if (dx == 0) {
				ApartmentScene.girl.locationIndex = sequence[sequenceIndex];
				if (++sequenceIndex == sequence.length) {
					finishSequence();
					return;
				}
				// When a jump pair is reached, jumpToNextPlace jumps straight to the next point and
				// advances the index a second time. That is why the end of the route is tested
				// again below.
				if (isJumpPair() && !interrupted) {
					jumpToNextPlace();
				}
				// The route may have ended because jumpToNextPlace advanced the index.
				// steerTowardTarget would then read past the end of sequence.
				if (sequenceIndex == sequence.length) {
					finishSequence();
					return;
				}
				steerTowardTarget();
				// An interrupt only takes effect at a waypoint. The walker stops at the point it
				// has just reached, and finishSequence is not called, so locationIndex is left at
				// that point and not at the target.
				if (interrupted) {
					markDone();
				}
			} else if ((dx > 0 && (ApartmentScene.girl.posX + dx) / 100 >= Place.places[sequence[sequenceIndex]].posX)
					|| (dx < 0 && (ApartmentScene.girl.posX + dx) / 100 <= Place.places[sequence[sequenceIndex]].posX)) {
				ApartmentScene.girl.locationIndex = sequence[sequenceIndex];
				if (++sequenceIndex == sequence.length) {
					finishSequence();
					return;
				} else {
					if (isJumpPair() && !interrupted) {
						jumpToNextPlace();
					} else {
						ApartmentScene.girl.posX += dx;
					}
					if (sequenceIndex == sequence.length) {
						finishSequence();
						return;
					}
					steerTowardTarget();
					if (interrupted) {
						markDone();
					}
				}
			} else {
				// While one of the idle actions 10 to 13 plays, the walker stays still; when it
				// ends, steerTowardTarget restarts the walk animation.
				if (ApartmentScene.girl.homeSprite.action == 10
						|| ApartmentScene.girl.homeSprite.action == 11
						|| ApartmentScene.girl.homeSprite.action == 12
						|| ApartmentScene.girl.homeSprite.action == 13) {
					if (ApartmentScene.girl.homeSprite.isReady()) {
						steerTowardTarget();
						return;
					}
					return;
				}
				// During each clock second whose count is a multiple of 50, an idle action starts
				// in place of a step. The early return above stops later ticks from starting
				// another idle action while one plays.
				if (now / 1000 % 50 == 0) {
					int r;
					if ((r = Math.abs(Resources.random.nextInt()) % 4) == 0) {
						ApartmentScene.girl.homeSprite.start(10, false, now);
					} else if (r == 1) {
						ApartmentScene.girl.homeSprite.start(11, false, now);
					} else if (r == 2) {
						ApartmentScene.girl.homeSprite.start(12, false, now);
					} else {
						ApartmentScene.girl.homeSprite.start(13, false, now);
						return;
					}
				} else {
					ApartmentScene.girl.posX += dx;
				}
			}
		} else if (stage == 1) {
			long dt;
			if ((dt = now - lastStepTime) > 200) {
				dt = 200;
			}
			lastStepTime = now;
			// Vertical steps use 32 * dt / 12, so a capped 200 ms step is 533 units of posY.
			int step = (int) (32L * dt / 12L);
			// Stage 1 lowers posY until it reaches (place posY - 8) * 100, then sets it exactly
			// and finishes. Stage 2 below raises posY back to the place's own height in the same
			// way.
			int floorY = (Place.places[ApartmentScene.girl.locationIndex].posY - 8) * 100;
			if (ApartmentScene.girl.posY > floorY) {
				ApartmentScene.girl.posY -= step;
			} else {
				ApartmentScene.girl.posY = floorY;
				markDone();
			}
		} else if (stage == 2) {
			long dt;
			if ((dt = now - lastStepTime) > 200) {
				dt = 200;
			}
			lastStepTime = now;
			int step = (int) (32L * dt / 12L);
			int floorY = Place.places[ApartmentScene.girl.locationIndex].posY * 100;
			if (ApartmentScene.girl.posY < floorY) {
				ApartmentScene.girl.posY += step;
			} else {
				ApartmentScene.girl.posY = floorY;
				markDone();
			}
		} else if (stage == 3) {
			// Chain: 16 plays once, then a random loop of 18 or 19 runs until stats[5] is used up,
			// the deadline passes or an interrupt comes, and 17 closes the stage.
			if (ApartmentScene.girl.homeSprite.action == 16
					&& ApartmentScene.girl.homeSprite.isReady()) {
				if ((Resources.random.nextInt() % 2) == 0) {
					ApartmentScene.girl.homeSprite.start(18, true, now);
				} else {
					ApartmentScene.girl.homeSprite.start(19, true, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 18
					|| ApartmentScene.girl.homeSprite.action == 19) {
				if (now - lastEventTime > 60 * 1000) {
					// With the regular deltas included, stats[5] falls by a net 2000 per minute
					// and stats[2] rises by 2000 plus its own delta of 1000.
					ApartmentScene.girl.stats[5] -= 3000;
					ApartmentScene.girl.stats[2] += 2000;
					lastEventTime = now;
				}
				if (ApartmentScene.girl.stats[5] <= 0 || now > deadline
						|| interrupted) {
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.girl.homeSprite.start(17, false, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 17
					&& ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 4) {
			if (now - lastEventTime > 60 * 1000) {
				// Takes half of the full range each minute, so across the 120 s deadline this
				// happens about twice.
				ApartmentScene.girl.stats[6] -= 500000;
				lastEventTime = now;
			}
			if (now > deadline) {
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 5) {
			if (now > deadline) {
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 7 || stage == 8 || stage == 9) {
			// Chain for stages 7 to 9: 25 opens, then 42 alternates with the stage's own action,
			// 30, 28 or 29. The deadline or an interrupt sends the chain to 26, and the end of 26
			// finishes the stage.
			if (ApartmentScene.girl.homeSprite.action == 25
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(42, false, now);
			}
			if ((ApartmentScene.girl.homeSprite.action == 30
					|| ApartmentScene.girl.homeSprite.action == 28 || ApartmentScene.girl.homeSprite.action == 29)
					&& ApartmentScene.girl.homeSprite.isReady()) {
				if (now > deadline || interrupted) {
					ApartmentScene.girl.homeSprite.start(26, false, now);
				} else {
					ApartmentScene.girl.homeSprite.start(42, false, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 42
					&& ApartmentScene.girl.homeSprite.isReady()) {
				if (now > deadline || interrupted) {
					ApartmentScene.girl.homeSprite.start(26, false, now);
				} else {
					if (stage == 7) {
						ApartmentScene.girl.homeSprite.start(30, false, now);
					} else if (stage == 8) {
						ApartmentScene.girl.homeSprite.start(28, false, now);
					} else {
						ApartmentScene.girl.homeSprite.start(29, false, now);
					}
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 26
					&& ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 10 || stage == 11 || stage == 12) {
			// Each minute costs 200000 of stats[4]. The stages differ in signs: stage 10 lowers
			// stats[2] and raises stats[1], stage 11 raises both, and stage 12 raises stats[2] and
			// lowers stats[1].
			if (now - lastEventTime > 60 * 1000) {
				ApartmentScene.girl.stats[4] -= 200000;
				if (stage == 10) {
					ApartmentScene.girl.stats[2] -= 20000;
					ApartmentScene.girl.stats[1] += 20000;
				} else if (stage == 11) {
					ApartmentScene.girl.stats[2] += 20000;
					ApartmentScene.girl.stats[1] += 20000;
				} else {
					ApartmentScene.girl.stats[2] += 20000;
					ApartmentScene.girl.stats[1] -= 20000;
				}
				lastEventTime = now;
			}
			// A looping animation ends only through stop. The stage then waits for isReady before
			// starting the hearts closing action 4 and calling markDone.
			if (ApartmentScene.girl.stats[4] <= 0 || now > deadline
					|| interrupted) {
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				markDone();
			}
		} else if (stage == 13) {
			if (ApartmentScene.girl.homeSprite.action == 25
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(27, true, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 27) {
				if (now > deadline || interrupted) {
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.girl.homeSprite.start(26, false, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 26
					&& ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 6) {
			if (now - lastEventTime > 60 * 1000) {
				ApartmentScene.girl.stats[7] -= 120000;
				// When both rentals are active the larger bonus wins: rentExpiryB is tested first
				// and gives 15000, otherwise rentExpiryA gives 5000.
				if (ShopScreen.rentExpiryB > now) {
					ApartmentScene.girl.stats[1] += 15000;
				} else if (ShopScreen.rentExpiryA > now) {
					ApartmentScene.girl.stats[1] += 5000;
				}
				lastEventTime = now;
			}
			if (ApartmentScene.girl.stats[7] <= 0 || now > deadline
					|| interrupted) {
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				markDone();
			}
		} else if (stage == 14 || stage == 15) {
			// Chain: 34 plays once, loop 35 runs until the deadline or an interrupt, and 36
			// closes. Per minute, stage 14 adds 333 to stats[1], while stage 15 adds 200 to
			// stats[0] and takes 5000 from stats[2].
			if (ApartmentScene.girl.homeSprite.action == 34
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(35, true, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 35) {
				if (now - lastEventTime > 60 * 1000) {
					if (stage == 14) {
						ApartmentScene.girl.stats[1] += 333;
					} else {
						ApartmentScene.girl.stats[0] += 200;
						ApartmentScene.girl.stats[2] -= 5000;
					}

					lastEventTime = now;
				}
				if (now > deadline || interrupted) {
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.girl.homeSprite.start(36, false, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 36
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				markDone();
			}
		} else if (stage == 16) {
			// Same open, loop and close chain, with actions 47, 48 and 49.
			if (ApartmentScene.girl.homeSprite.action == 47
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(48, true, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 48) {
				if (now > deadline || interrupted) {
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.girl.homeSprite.start(49, false, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 49
					&& ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 17) {
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 18) {
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 19) {
			if (ApartmentScene.girl.homeSprite.isReady()) {
				// When the deadline or an interrupt is seen between animations, stats[1] gains
				// 20000 and the stage ends. Otherwise another round of 37 plays, or 38 about one
				// time in ten.
				if (now > deadline || interrupted) {
					ApartmentScene.girl.stats[1] += 20000;
					markDone();
					return;
				}
				if ((Resources.random.nextInt() % 10) == 0) {
					ApartmentScene.girl.homeSprite.start(38, false, now);
				} else {
					ApartmentScene.girl.homeSprite.start(37, false, now);
				}
			}
		} else if (stage == 20) {
			// Per minute, stats[2] loses 10000, stats[10] loses 20000, and stats[14] gains the
			// skill step for its current band, from the boosted table while ShopScreen.expiryG is
			// in the future. stats[10] is tested after its 20000 is taken, so 15000 no longer
			// doubles the gain. With stats[14] at 150000, the boost active and stats[10] still
			// positive, the gain is 6000, doubled to 12000.
			if (now - lastEventTime > 60 * 1000) {
				ApartmentScene.girl.stats[2] -= 10000;
				ApartmentScene.girl.stats[10] -= 20000;
				int gain;
				if (ShopScreen.expiryG > now) {
					gain = boostedSkillGainFor(14);
				} else {
					gain = skillGainFor(14);
				}
				if (ApartmentScene.girl.stats[10] > 0) {
					gain = (gain << 1);
				}
				ApartmentScene.girl.stats[14] += gain;
				lastEventTime = now;
			}
			// Running out of stats[2] ends the stage early and queues gift 40. This block runs on
			// every tick until the sprite is ready, so queueGift(40) can be called more than once.
			if (ApartmentScene.girl.stats[2] <= 0 || now > deadline
					|| interrupted) {
				if (ApartmentScene.girl.stats[2] <= 0) {
					ApartmentScene.queueGift(40);
				}
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.studioSprites[2].sprite.start(2, false, now);
				ApartmentScene.studioSprites[3].sprite.start(2, false, now);
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 21 || stage == 47) {
			if (ApartmentScene.girl.homeSprite.isReady()) {
				if (now > deadline || interrupted) {
					markDone();
					return;
				}
				int roll;
				// A roll divisible by 100 picks action 22, about once in a hundred; the rest split
				// between 23 and 24 by even and odd.
				if ((roll = Resources.random.nextInt()) % 100 == 0) {
					ApartmentScene.girl.homeSprite.start(22, false, now);
				} else if ((roll % 2) == 0) {
					ApartmentScene.girl.homeSprite.start(23, false, now);
				} else {
					ApartmentScene.girl.homeSprite.start(24, false, now);
				}
			}
		} else if (stage == 22) {
			if (now - lastEventTime > 60 * 1000) {
				// boostedSkillGainFor is called again after the first addition, so the second step
				// uses the new band. With stats[12] at 198000 and stats[8] positive, the first
				// step adds 6000 to reach 204000, the second adds 4000, and the total is 10000.
				ApartmentScene.girl.stats[12] += boostedSkillGainFor(12);
				if (ApartmentScene.girl.stats[8] > 0) {
					ApartmentScene.girl.stats[12] += boostedSkillGainFor(12);
				}
				ApartmentScene.girl.stats[2] -= 10000;
				ApartmentScene.girl.stats[8] -= 20000;
				lastEventTime = now;
			}
			// Here the stop and the closing steps sit in one block. Each tick re-enters it until
			// homeSprite.isReady, and only then are room prop 56 reset and the stage ended.
			if (ApartmentScene.girl.stats[2] <= 0 || now > deadline
					|| interrupted) {
				if (ApartmentScene.girl.stats[2] <= 0) {
					ApartmentScene.queueGift(40);
				}
				ApartmentScene.girl.homeSprite.stop(false);
				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.roomSprites[56].sprite.frame = 0;
					ApartmentScene.girl.heartsSprite.start(4, false, now);
					ApartmentScene.girl.currentTask = null;
					markDone();
					return;
				}
			} else if (ApartmentScene.girl.homeSprite.isReady()) {
				if (ApartmentScene.girl.homeSprite.action == 21) {
					if ((Math.abs(Resources.random.nextInt()) % 10) == 0) {
						ApartmentScene.girl.homeSprite.start(22, false, now);
					} else {
						ApartmentScene.girl.homeSprite.start(21, false, now);
					}

				} else if (ApartmentScene.girl.homeSprite.action == 22) {
					ApartmentScene.girl.homeSprite.start(21, false, now);
				}
			}
		} else if (stage == 23) {
			if (ApartmentScene.girl.homeSprite.isReady()) {
				if (now > deadline || interrupted) {
					markDone();
					return;
				}
				// Repeats 50, with 51 about one time in ten, until the deadline or an interrupt is
				// seen between animations.
				if ((Math.abs(Resources.random.nextInt()) % 10) == 0) {
					ApartmentScene.girl.homeSprite.start(51, false, now);
				} else {
					ApartmentScene.girl.homeSprite.start(50, false, now);
				}
			}
		} else if (stage == 24) {
			// Plays 15, 44, 45, 46 and 40 in a fixed order, then takes 50000 from stats[7]. This
			// chain reads neither the deadline nor the interrupt flag.
			if (ApartmentScene.girl.homeSprite.action == 15
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(44, false, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 44
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(45, false, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 45
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(46, false, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 46
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(40, false, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 40
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.stats[7] -= 50000;
				markDone();
			}
		} else if (stage == 25) {
			// Once homeSprite.count reaches 10, room props 25 and 26 switch to action 1 and music
			// track 1 starts if music is on. The action test keeps this from repeating on later
			// ticks.
			if (ApartmentScene.girl.homeSprite.count >= 10
					&& ApartmentScene.roomSprites[25].sprite.action != 1) {
				ApartmentScene.roomSprites[25].sprite.start(1, true, now);
				ApartmentScene.roomSprites[26].sprite.start(1, true, now);
				if (Settings.musicOn) {
					Resources.music.play(1, -1);
				}
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				// currentTask stays at 9 after this stage; stage 26 below runs the reverse switch
				// and clears it.
				ApartmentScene.girl.currentTask = new IntHolder(9);
				markDone();
			}
		} else if (stage == 26) {
			if (ApartmentScene.girl.homeSprite.count >= 10
					&& ApartmentScene.roomSprites[25].sprite.action != 0) {
				ApartmentScene.roomSprites[25].sprite.start(0, true, now);
				ApartmentScene.roomSprites[26].sprite.start(0, true, now);
				Resources.music.stop();
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 27) {
			// Each minute takes 100000 from stats[8], stats[10] and stats[11] and adds 200000 to
			// stats[9]. While giftShown[7] is false, stats[9] is instead set straight to 650000
			// and gift 7 is queued.
			if (now - lastEventTime > 60 * 1000) {
				ApartmentScene.girl.stats[8] -= 100000;
				ApartmentScene.girl.stats[9] += 200000;
				ApartmentScene.girl.stats[10] -= 100000;
				ApartmentScene.girl.stats[11] -= 100000;
				if (!ApartmentScene.giftShown[7]) {
					ApartmentScene.girl.stats[9] = 650000;
					ApartmentScene.queueGift(7);
				}
				lastEventTime = now;
			}
			// The loop ends only through the deadline or an interrupt. stop is called on each tick
			// until the sprite is ready.
			if (now > deadline || interrupted) {
				ApartmentScene.girl.homeSprite.stop(false);
				if (ApartmentScene.girl.homeSprite.isReady()) {
					markDone();
				}
			}
		} else if (stage == 28 || stage == 29) {
			// Same per-minute changes as stage 27, without the gift.
			if (now - lastEventTime > 60 * 1000) {
				ApartmentScene.girl.stats[8] -= 100000;
				ApartmentScene.girl.stats[9] += 200000;
				ApartmentScene.girl.stats[10] -= 100000;
				ApartmentScene.girl.stats[11] -= 100000;
				lastEventTime = now;
			}
			if (now > deadline || interrupted) {
				ApartmentScene.girl.homeSprite.stop(false);
				if (ApartmentScene.girl.homeSprite.isReady()) {
					markDone();
				}
			}
		} else if (stage == 30) {
			// Chain 26, loop 27, close 28. Per minute stats[2] drops 20000 and stats[15] gains the
			// skill step, boosted while ShopScreen.expiryE is in the future. The step is doubled
			// when stats[11] is positive, tested before it loses its 20000.
			if (ApartmentScene.girl.homeSprite.action == 26
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(27, true, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 27) {
				if (now - lastEventTime > 60 * 1000) {
					ApartmentScene.girl.stats[2] -= 20000;
					int gain;
					if (ShopScreen.expiryE > now) {
						gain = boostedSkillGainFor(15);
					} else {
						gain = skillGainFor(15);
					}
					if (ApartmentScene.girl.stats[11] > 0) {
						gain = (gain << 1);
					}
					ApartmentScene.girl.stats[15] += gain;
					ApartmentScene.girl.stats[11] -= 20000;
					lastEventTime = now;
				}
				if (ApartmentScene.girl.stats[2] <= 0 || now > deadline
						|| interrupted) {
					if (ApartmentScene.girl.stats[2] <= 0) {
						ApartmentScene.queueGift(40);
					}
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.girl.homeSprite.start(28, false, now);
				}
			} else if (ApartmentScene.girl.homeSprite.action == 28
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 31 || stage == 33) {
			if (now - lastEventTime > 60 * 1000) {
				ApartmentScene.girl.stats[2] -= 20000;
				int gain;
				if (ShopScreen.expiryE > now) {
					gain = boostedSkillGainFor(15);
				} else {
					gain = skillGainFor(15);
				}
				if (ApartmentScene.girl.stats[11] > 0) {
					gain = (gain << 1);
				}
				ApartmentScene.girl.stats[15] += gain;
				ApartmentScene.girl.stats[11] -= 20000;
				lastEventTime = now;
			}
			if (ApartmentScene.girl.stats[2] <= 0 || now > deadline
					|| interrupted) {
				if (ApartmentScene.girl.stats[2] <= 0) {
					ApartmentScene.queueGift(40);
				}
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 32) {
			// Chain 19, loop 20, close 21, with the same per-minute changes as stage 30.
			if (ApartmentScene.girl.homeSprite.action == 19
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(20, true, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 20) {
				if (now - lastEventTime > 60 * 1000) {
					ApartmentScene.girl.stats[2] -= 20000;
					int gain;
					if (ShopScreen.expiryE > now) {
						gain = boostedSkillGainFor(15);
					} else {
						gain = skillGainFor(15);
					}
					if (ApartmentScene.girl.stats[11] > 0) {
						gain = (gain << 1);
					}
					ApartmentScene.girl.stats[15] += gain;
					ApartmentScene.girl.stats[11] -= 20000;
					lastEventTime = now;
				}

				if (ApartmentScene.girl.stats[2] <= 0 || now > deadline
						|| interrupted) {
					if (ApartmentScene.girl.stats[2] <= 0) {
						ApartmentScene.queueGift(40);
					}
					ApartmentScene.girl.homeSprite.stop(false);
				}

				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.girl.homeSprite.start(21, false, now);
				}

			} else if (ApartmentScene.girl.homeSprite.action == 21
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 34) {
			// Chain 16, loop 18, close 17, and sports prop 4 goes back to frame 0 at the end.
			if (ApartmentScene.girl.homeSprite.action == 16
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(18, true, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 18) {
				if (now - lastEventTime > 60 * 1000) {
					ApartmentScene.girl.stats[2] -= 20000;
					int gain;
					if (ShopScreen.expiryE > now) {
						gain = boostedSkillGainFor(15);
					} else {
						gain = skillGainFor(15);
					}
					if (ApartmentScene.girl.stats[11] > 0) {
						gain = (gain << 1);
					}
					ApartmentScene.girl.stats[15] += gain;
					ApartmentScene.girl.stats[11] -= 20000;
					lastEventTime = now;
				}
				if (ApartmentScene.girl.stats[2] <= 0 || now > deadline
						|| interrupted) {
					if (ApartmentScene.girl.stats[2] <= 0) {
						ApartmentScene.queueGift(40);
					}
					ApartmentScene.girl.homeSprite.stop(false);
				}

				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.girl.homeSprite.start(17, false, now);
				}

			} else if (ApartmentScene.girl.homeSprite.action == 17
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.sportsSprites[4].sprite.frame = 0;
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 35) {
			// Chain 23, loop 24, close 25. Sports prop 10 shows frame 1 only while the loop runs.
			if (ApartmentScene.girl.homeSprite.action == 23
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.sportsSprites[10].sprite.frame = 1;
				ApartmentScene.girl.homeSprite.start(24, true, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 24) {
				if (now - lastEventTime > 60 * 1000) {
					ApartmentScene.girl.stats[2] -= 20000;
					int gain;
					if (ShopScreen.expiryE > now) {
						gain = boostedSkillGainFor(15);
					} else {
						gain = skillGainFor(15);
					}
					if (ApartmentScene.girl.stats[11] > 0) {
						gain = (gain << 1);
					}
					ApartmentScene.girl.stats[15] += gain;
					ApartmentScene.girl.stats[11] -= 20000;
					lastEventTime = now;
				}
				if (ApartmentScene.girl.stats[2] <= 0 || now > deadline
						|| interrupted) {
					if (ApartmentScene.girl.stats[2] <= 0) {
						ApartmentScene.queueGift(40);
					}
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.sportsSprites[10].sprite.frame = 0;
					ApartmentScene.girl.homeSprite.start(25, false, now);
				}
			} else if (ApartmentScene.girl.homeSprite.action == 25
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 36) {
			// After the opening 29, each finished action is followed by a random 31, 32 or 33. The
			// deadline or an interrupt switches to 30 instead, and the end of 30 finishes the
			// stage.
			if ((ApartmentScene.girl.homeSprite.action == 29
					|| ApartmentScene.girl.homeSprite.action == 31
					|| ApartmentScene.girl.homeSprite.action == 32 || ApartmentScene.girl.homeSprite.action == 33)
					&& ApartmentScene.girl.homeSprite.isReady()) {
				if (now > deadline || interrupted) {
					ApartmentScene.girl.homeSprite.start(30, false, now);
				} else {
					int roll = 0;
					roll = Math.abs(Resources.random.nextInt()) % 3;
					if (roll == 0) {
						ApartmentScene.girl.homeSprite.start(31, false, now);
					} else if (roll == 1) {
						ApartmentScene.girl.homeSprite.start(32, false, now);
					} else {
						ApartmentScene.girl.homeSprite.start(33, false, now);
					}
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 30
					&& ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 37) {
			if (ApartmentScene.girl.homeSprite.action == 15
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(63, true, now);
			}
			// The stop and the stats[1] raise sit in one block that is re-entered each tick; the
			// raise happens once, when the sprite becomes ready, because action 40 then replaces
			// 63. It adds 20000 only while stats[1] is below 800000 and caps the result there:
			// 790000 becomes 800000, and 850000 is left unchanged.
			if (ApartmentScene.girl.homeSprite.action == 63
					&& (now > deadline || interrupted)) {
				ApartmentScene.girl.homeSprite.stop(false);
				if (ApartmentScene.girl.homeSprite.isReady()) {
					if (ApartmentScene.girl.stats[1] < 800000) {
						ApartmentScene.girl.stats[1] += 20000;
						if (ApartmentScene.girl.stats[1] > 800000) {
							ApartmentScene.girl.stats[1] = 800000;
						}
					}
					ApartmentScene.girl.homeSprite.start(40, false, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 40
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				markDone();
			}
		} else if (stage == 38) {
			// Opens with 59 and loops 60 or 61 by side. When the loop stops, stats[1] gains 10000
			// up to a cap of 300000, only if it was below the cap, and 62 closes the stage.
			if (ApartmentScene.girl.homeSprite.action == 59
					&& ApartmentScene.girl.homeSprite.isReady()) {
				if (ApartmentScene.girl.locationIndex == Place.TREE_LEFT_SIDE) {
					ApartmentScene.girl.homeSprite.start(60, true, now);
				} else {
					ApartmentScene.girl.homeSprite.start(61, true, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 60
					|| ApartmentScene.girl.homeSprite.action == 61) {
				if (now > deadline || interrupted) {
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					if (ApartmentScene.girl.stats[1] < 300000) {
						ApartmentScene.girl.stats[1] += 10000;
						if (ApartmentScene.girl.stats[1] > 300000) {
							ApartmentScene.girl.stats[1] = 300000;
						}
					}
					ApartmentScene.girl.homeSprite.start(62, false, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 62
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				markDone();
			}
		} else if (stage == 39) {
			// Stages 39 to 42 switch room prop 51 to action 0, 1, 2 or 3 once homeSprite.count
			// reaches 10, and set currentTask to 8, 10, 11 or null.
			if (ApartmentScene.girl.homeSprite.count >= 10
					&& ApartmentScene.roomSprites[51].sprite.action != 0) {
				ApartmentScene.roomSprites[51].sprite.start(0, true, now);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.currentTask = new IntHolder(8);
				markDone();
			}
		} else if (stage == 40) {
			if (ApartmentScene.girl.homeSprite.count >= 10
					&& ApartmentScene.roomSprites[51].sprite.action != 1) {
				ApartmentScene.roomSprites[51].sprite.start(1, true, now);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.currentTask = new IntHolder(10);
				markDone();
			}
		} else if (stage == 41) {
			if (ApartmentScene.girl.homeSprite.count >= 10
					&& ApartmentScene.roomSprites[51].sprite.action != 2) {
				ApartmentScene.roomSprites[51].sprite.start(2, true, now);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.currentTask = new IntHolder(11);
				markDone();
			}
		} else if (stage == 42) {
			if (ApartmentScene.girl.homeSprite.count >= 10
					&& ApartmentScene.roomSprites[51].sprite.action != 3) {
				ApartmentScene.roomSprites[51].sprite.start(3, false, now);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 43 || stage == 45) {
			// Gift 5 is queued every minute. Stage 43 raises stats[8] by 200000 and stage 45
			// raises stats[11], each taking 100000 from the other three of stats[8] to stats[11].
			// Until giftShown[10] or giftShown[9] is true, the raised stat is set to 650000 and
			// that gift is queued.
			if (now - lastEventTime > 60 * 1000) {
				ApartmentScene.queueGift(5);
				if (stage == 43) {
					ApartmentScene.girl.stats[8] += 200000;
					ApartmentScene.girl.stats[9] -= 100000;
					ApartmentScene.girl.stats[10] -= 100000;
					ApartmentScene.girl.stats[11] -= 100000;
					if (!ApartmentScene.giftShown[10]) {
						ApartmentScene.girl.stats[8] = 650000;
						ApartmentScene.queueGift(10);
					}
				} else {
					ApartmentScene.girl.stats[8] -= 100000;
					ApartmentScene.girl.stats[9] -= 100000;
					ApartmentScene.girl.stats[10] -= 100000;
					ApartmentScene.girl.stats[11] += 200000;
					if (!ApartmentScene.giftShown[9]) {
						ApartmentScene.girl.stats[11] = 650000;
						ApartmentScene.queueGift(9);
					}
				}
				lastEventTime = now;
			}
			if (now > deadline || interrupted) {
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 44) {
			// Same as stage 43, but stats[10] is raised and gift 8 is used.
			if (now - lastEventTime > 60 * 1000) {
				ApartmentScene.queueGift(5);
				ApartmentScene.girl.stats[8] -= 100000;
				ApartmentScene.girl.stats[9] -= 100000;
				ApartmentScene.girl.stats[10] += 200000;
				ApartmentScene.girl.stats[11] -= 100000;
				if (!ApartmentScene.giftShown[8]) {
					ApartmentScene.girl.stats[10] = 650000;
					ApartmentScene.queueGift(8);
				}
				lastEventTime = now;
			}
			if (now > deadline || interrupted) {
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				if (now > deadline || interrupted) {
					markDone();
					return;
				}
				int roll;
				// nextInt() % 20 lies in -19..19, so its absolute value is 0..19. Values 0 to 17
				// give action 23, 18 gives 64 and 19 gives 65, so 23 is by far the most common.
				if ((roll = Math.abs(Resources.random.nextInt() % 20)) <= 17) {
					ApartmentScene.girl.homeSprite.start(23, false, now);
				} else if (roll == 18) {
					ApartmentScene.girl.homeSprite.start(64, false, now);
				} else {
					ApartmentScene.girl.homeSprite.start(65, false, now);
				}
			}
		} else if (stage == 46) {
			// Chain 15, loop 16 or 18, close 17. Per minute stats[2] drops 10000 and stats[13]
			// gains the skill step, boosted while expiryG is in the future and doubled when
			// stats[9] is positive before its 20000 is taken. The studio props started in setup
			// are switched back at the end.
			if (ApartmentScene.girl.homeSprite.action == 15
					&& ApartmentScene.girl.homeSprite.isReady()) {
				if ((Resources.random.nextInt() % 2) == 0) {
					ApartmentScene.girl.homeSprite.start(16, true, now);
				} else {
					ApartmentScene.girl.homeSprite.start(18, true, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 16
					|| ApartmentScene.girl.homeSprite.action == 18) {
				if (now - lastEventTime > 60 * 1000) {
					ApartmentScene.girl.stats[2] -= 10000;
					int gain;
					if (ShopScreen.expiryG > now) {
						gain = boostedSkillGainFor(13);
					} else {
						gain = skillGainFor(13);
					}
					if (ApartmentScene.girl.stats[9] > 0) {
						gain = (gain << 1);
					}
					ApartmentScene.girl.stats[13] += gain;
					ApartmentScene.girl.stats[9] -= 20000;
					lastEventTime = now;
				}
				if (ApartmentScene.girl.stats[2] <= 0 || now > deadline
						|| interrupted) {
					if (ApartmentScene.girl.stats[2] <= 0) {
						ApartmentScene.queueGift(40);
					}
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					ApartmentScene.girl.homeSprite.start(17, false, now);
				}
			}
			if (ApartmentScene.girl.homeSprite.action == 17
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.studioSprites[22].sprite.start(1, false, now);
				ApartmentScene.studioSprites[0].sprite.start(0, false, now);
				ApartmentScene.studioSprites[1].sprite.start(0, false, now);
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				ApartmentScene.girl.currentTask = null;
				markDone();
			}
		} else if (stage == 48) {
			// This block runs on every tick from the deadline until the sprite reports ready. Each
			// pass adds 10000 to stats[1] while it is below 400000, then caps it at 400000.
			if (now > deadline || interrupted) {
				if (ApartmentScene.girl.stats[1] < 400000) {
					ApartmentScene.girl.stats[1] += 10000;
					if (ApartmentScene.girl.stats[1] > 400000) {
						ApartmentScene.girl.stats[1] = 400000;
					}
				}
				ApartmentScene.girl.homeSprite.stop(false);
			}
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		}

		else if (stage == 49) {
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 50) {
			if (ApartmentScene.girl.homeSprite.isReady()) {
				// stats[7] drops by 20000 when action 58 ends, and room prop 59 is set back to
				// animation 0.
				ApartmentScene.girl.stats[7] -= 20000;
				ApartmentScene.roomSprites[59].sprite.setAnimation(0, true);
				markDone();
			}
		} else if (stage == 51) {
			// The cleaning walk moves like stage 0 but slower: 32 * dt / 12 per tick, or 533 units
			// for a capped 200 ms step. It always takes jump links, ignores interrupts and plays
			// action 57 in place of the idle set.
			long dt;
			if ((dt = now - lastStepTime) > 200) {
				dt = 200;
			}
			lastStepTime = now;
			int dx = 0;
			if (ApartmentScene.girl.posX / 100 < Place.places[sequence[sequenceIndex]].posX) {
				dx = (int) (32L * dt / 12L);
			} else if (ApartmentScene.girl.posX / 100 > Place.places[sequence[sequenceIndex]].posX) {
				dx = (int) (-32L * dt / 12L);
			}
			if (dx == 0) {
				ApartmentScene.girl.locationIndex = sequence[sequenceIndex];
				if (++sequenceIndex == sequence.length) {
					// No return follows, so the drop check below still runs on the tick the walk
					// ends.
					finishSequence();
				} else {
					if (isJumpPair()) {
						jumpToNextPlace();
					}
					if (sequenceIndex == sequence.length) {
						finishSequence();
					} else {
						steerCleaningWalk();
					}
				}
			} else if ((dx > 0 && (ApartmentScene.girl.posX + dx) / 100 >= Place.places[sequence[sequenceIndex]].posX)
					|| (dx < 0 && (ApartmentScene.girl.posX + dx) / 100 <= Place.places[sequence[sequenceIndex]].posX)) {
				ApartmentScene.girl.locationIndex = sequence[sequenceIndex];
				if (++sequenceIndex == sequence.length) {
					finishSequence();
				} else {
					if (isJumpPair()) {
						jumpToNextPlace();
					} else {
						ApartmentScene.girl.posX += dx;
					}
					if (sequenceIndex == sequence.length) {
						finishSequence();
					} else {
						steerCleaningWalk();
					}
				}
			} else {
				if (ApartmentScene.girl.homeSprite.action == 57) {
					if (ApartmentScene.girl.homeSprite.isReady()) {
						steerCleaningWalk();
					}
				} else if (now / 1000 % 50 == 0) {
					ApartmentScene.girl.homeSprite.start(57, false, now);
				} else {
					ApartmentScene.girl.posX += dx;
				}
			}
			// collect up to three drops lying near the current position
			if (collectedDrops < 3) {
				// The limit is tested once before the scan, so one tick can clear every drop
				// within reach, even past three. A drop at index i sits at x = dirtPositions[i]
				// and at y 145 for even i or 306 for odd i. It counts as reached within 16 units
				// of the position divided by 100 on each axis.
				for (int i = 0; i < ApartmentScene.dirtPositions.length; i++) {
					if (Math.abs((ApartmentScene.girl.posX / 100)
							- ApartmentScene.dirtPositions[i]) < 16) {
						if (Math.abs((ApartmentScene.girl.posY / 100)
								- ((i % 2) == 0 ? 145 : 306)) < 16) {
							ApartmentScene.dirtPositions[i] = 0;
							collectedDrops++;
						}
					}
				}
			}
		} else if (stage == 52) {
			// Ends when ApartmentScene.dog reaches the girl's current place; there is no deadline.
			if (ApartmentScene.dog.locationIndex == ApartmentScene.girl.locationIndex) {
				markDone();
			}
		} else if (stage == 53) {
			// Chain 52, loop 53, close 54. When the loop ends, stats[1] gains 20000 up to 400000
			// and the dog gets pending status 3.
			if (ApartmentScene.girl.homeSprite.action == 52
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(53, true, now);
			} else if (ApartmentScene.girl.homeSprite.action == 53) {
				if (now > deadline || interrupted) {
					ApartmentScene.girl.homeSprite.stop(false);
				}
				if (ApartmentScene.girl.homeSprite.isReady()) {
					if (ApartmentScene.girl.stats[1] < 400000) {
						ApartmentScene.girl.stats[1] += 20000;
						if (ApartmentScene.girl.stats[1] > 400000) {
							ApartmentScene.girl.stats[1] = 400000;
						}
					}
					ApartmentScene.girl.homeSprite.start(54, false, now);
					ApartmentScene.dog.setPendingStatus(3);
				}
			} else if (ApartmentScene.girl.homeSprite.action == 54
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.heartsSprite.start(4, false, now);
				markDone();
			}
		} else if (stage == 54) {
			if (ApartmentScene.girl.stats[3] > 50000) {
				markDone();
			}
		} else if (stage == 55) {
			if (now > deadline) {
				// After 2 s the day is settled. A zero cloakroom total records a failed day and
				// sets pendingExit; otherwise the performance computed for the popup target's
				// group is applied at now. Both paths then advance the studio clock and take
				// 400000 from stats[2].
				if (ApartmentScene.cloakroom.totalPrice() == 0) {
					ApartmentScene.popupTarget.recordFailedDay();
					ApartmentScene.pendingExit = true;
				} else {
					ApartmentScene.popupTarget.applyAt(
							now,
							ApartmentScene.girl.calculatePerformance(now,
									ApartmentScene.popupTarget.getGroup()));
				}
				ApartmentScene.studio.advanceTime(now);
				ApartmentScene.girl.stats[2] -= 400000;
				markDone();
			}
		} else if (stage == 56) {
			if (now > deadline) {
				markDone();
			}
		} else if (stage == 57) {
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 58) {
			// Stage 58 only waits for its 60 s deadline or an interrupt.
			if (now > deadline || interrupted) {
				markDone();
			}
		} else if (stage == 59) {
			// Ends at the deadline or an interrupt, or after 72 and then 73 have played, whichever
			// comes first.
			if (now > deadline || interrupted) {
				markDone();
			}
			if (ApartmentScene.girl.homeSprite.action == 72
					&& ApartmentScene.girl.homeSprite.isReady()) {
				ApartmentScene.girl.homeSprite.start(73, false, now);
			}
			if (ApartmentScene.girl.homeSprite.action == 73
					&& ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		} else if (stage == 60) {
			// queueGift(89) is called on every tick until the animation reports ready.
			ApartmentScene.queueGift(89);
			if (ApartmentScene.girl.homeSprite.isReady()) {
				markDone();
			}
		}
	}

	/**
	 * Faces the walker toward the current route point and starts the looping walk action 0 only if
	 * it is not already playing, so repeated calls do not restart it. Within 100 units, one place
	 * unit, of the point, neither facing nor animation changes. The start time is
	 * Resources.currentTime, not the tick's now.
	 */
	private static void steerTowardTarget() {
		if (Place.places[sequence[sequenceIndex]].posX * 100 - ApartmentScene.girl.posX > 100) {
			ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
			if (ApartmentScene.girl.homeSprite.action != 0) {
				ApartmentScene.girl.homeSprite.start(0, true, Resources.currentTime);
			}
		} else if (Place.places[sequence[sequenceIndex]].posX * 100 - ApartmentScene.girl.posX < -100) {
			ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_MIRROR;
			if (ApartmentScene.girl.homeSprite.action != 0) {
				ApartmentScene.girl.homeSprite.start(0, true, Resources.currentTime);
			}
		}
	}

	/** True when the current and previous route points are linked places that are jumped between. */
	private static boolean isJumpPair() {
		// Index 0 has no previous point and an index at the end has no current one, so both return
		// false instead of reading outside the array.
		if (sequenceIndex <= 0 || sequenceIndex >= sequence.length) {
			return false;
		}
		// Pairs are matched in either order, except that the HOME_DOOR and SPORTS_HALL_DOOR links
		// and the HOME_DOOR and STUDIO_DOOR links are listed separately for each direction.
		return ((sequence[sequenceIndex] == Place.HOME_STAIRS_TOP && sequence[sequenceIndex - 1] == Place.HOME_STAIRS_FOOT)
				|| (sequence[sequenceIndex] == Place.HOME_STAIRS_FOOT && sequence[sequenceIndex - 1] == Place.HOME_STAIRS_TOP)
				|| (sequence[sequenceIndex] == Place.LADDER_FOOT && sequence[sequenceIndex - 1] == Place.LADDER_TOP)
				|| (sequence[sequenceIndex] == Place.LADDER_TOP && sequence[sequenceIndex - 1] == Place.LADDER_FOOT)
				|| (sequence[sequenceIndex] == Place.STUDIO_STAIRS_FOOT && sequence[sequenceIndex - 1] == Place.STUDIO_STAIRS_TOP)
				|| (sequence[sequenceIndex] == Place.STUDIO_STAIRS_TOP && sequence[sequenceIndex - 1] == Place.STUDIO_STAIRS_FOOT)
				|| (sequence[sequenceIndex] == Place.HOME_DOOR && sequence[sequenceIndex - 1] == Place.SPORTS_HALL_DOOR)
				|| (sequence[sequenceIndex] == Place.HOME_DOOR && sequence[sequenceIndex - 1] == Place.STUDIO_DOOR)
				|| (sequence[sequenceIndex] == Place.STUDIO_DOOR && sequence[sequenceIndex - 1] == Place.HOME_DOOR) || (sequence[sequenceIndex] == Place.SPORTS_HALL_DOOR && sequence[sequenceIndex - 1] == Place.HOME_DOOR));
	}

	/**
	 * Puts the walker exactly on the current route point, records it as the current place and
	 * skips past it. Callers must therefore test for the end of the route afterwards.
	 */
	private static void jumpToNextPlace() {
		ApartmentScene.girl.posX = Place.places[sequence[sequenceIndex]].posX * 100;
		ApartmentScene.girl.posY = Place.places[sequence[sequenceIndex]].posY * 100;
		ApartmentScene.girl.locationIndex = sequence[sequenceIndex];
		sequenceIndex++;
	}

	/**
	 * Position is taken from the last route point, but locationIndex is set to sequenceTarget. The
	 * two differ if route does not end at the target.
	 */
	private static void finishSequence() {
		// An empty route leaves the position as it is.
		if (sequence.length > 0) {
			ApartmentScene.girl.posX = Place.places[sequence[sequence.length - 1]].posX * 100;
			ApartmentScene.girl.posY = Place.places[sequence[sequence.length - 1]].posY * 100;
		}
		ApartmentScene.girl.locationIndex = sequenceTarget;
		phase = 2;
	}

	/**
	 * Same steering as steerTowardTarget, but the looping action is 56.
	 */
	private static void steerCleaningWalk() {
		if (Place.places[sequence[sequenceIndex]].posX * 100 - ApartmentScene.girl.posX > 100) {
			ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_NONE;
			if (ApartmentScene.girl.homeSprite.action != 56) {
				ApartmentScene.girl.homeSprite.start(56, true, Resources.currentTime);
			}
		} else if (Place.places[sequence[sequenceIndex]].posX * 100 - ApartmentScene.girl.posX < -100) {
			ApartmentScene.girl.homeSprite.mode = Sprite.TRANS_MIRROR;
			if (ApartmentScene.girl.homeSprite.action != 56) {
				ApartmentScene.girl.homeSprite.start(56, true, Resources.currentTime);
			}
		}
	}

	/** Keeps every stat within 0..1000000. */
	public static void clampStats() {
		for (int i = 0; i < ApartmentScene.girl.stats.length; i++) {
			if (ApartmentScene.girl.stats[i] < 0) {
				ApartmentScene.girl.stats[i] = 0;
			} else if (ApartmentScene.girl.stats[i] > 1000000) {
				ApartmentScene.girl.stats[i] = 1000000;
			}
		}
	}

	/**
	 * Affects only stages that test interrupted; the flag stays set until the next startStage.
	 */
	public static void requestInterrupt() {
		interrupted = true;
	}

	private static void markDone() {
		phase = 2;
	}

	/**
	 * True from markDone, finishSequence or an empty route in setup until the next startStage
	 * resets the phase.
	 */
	public static boolean isDone() {
		if (phase == 2) {
			return true;
		}
		return false;
	}

	/**
	 * The skill step shrinks as the stat grows: 5000 up to 200000, 3333 up to 500000, 2000 up to
	 * 800000 and 1000 above. Each band includes its upper bound, so 200000 still gives 5000.
	 */
	public static int skillGainFor(int index) {
		if (ApartmentScene.girl.stats[index] <= 200000) {
			return 5000;
		} else if (ApartmentScene.girl.stats[index] <= 500000) {
			return 3333;
		} else if (ApartmentScene.girl.stats[index] <= 800000) {
			return 2000;
		} else {
			return 1000;
		}
	}

	/**
	 * Uses the same bands as skillGainFor with higher values, 6000, 4000, 2400 and 1200, which are
	 * 1.2x the plain steps.
	 */
	public static int boostedSkillGainFor(int index) {
		if (ApartmentScene.girl.stats[index] <= 200000) {
			return 6000;
		} else if (ApartmentScene.girl.stats[index] <= 500000) {
			return 4000;
		} else if (ApartmentScene.girl.stats[index] <= 800000) {
			return 2400;
		} else {
			return 1200;
		}
	}

	/**
	 * Writes the scheduler state in a fixed order, with the route prefixed by its length. load
	 * reads the same order, so any new field must go in at the same place in both. perMinuteDeltas
	 * is not written.
	 */
	public static void save(DataOutputStream stream) throws IOException {
		stream.writeByte(phase);
		stream.writeLong(phaseStart);
		stream.writeLong(deadline);
		stream.writeBoolean(interrupted);
		stream.writeInt(stage);
		stream.writeInt(stageArg);
		stream.writeInt(sequence.length);
		for (int i = 0; i < sequence.length; i++) {
			stream.writeInt(sequence[i]);
		}
		stream.writeInt(sequenceIndex);
		stream.writeInt(sequenceStart);
		stream.writeInt(sequenceTarget);
		stream.writeLong(lastStepTime);
		stream.writeInt(collectedDrops);
		stream.writeLong(lastTick);
		stream.writeLong(lastEventTime);
	}

	/**
	 * Restores the fields written by save, in the same order, and rebuilds the route array from
	 * the stored length. A loaded phase of 1 resumes the stage in updateStage on the next tick
	 * without running setup again.
	 */
	public static void load(DataInputStream stream) throws IOException {
		phase = stream.readByte();
		phaseStart = stream.readLong();
		deadline = stream.readLong();
		interrupted = stream.readBoolean();
		stage = stream.readInt();
		stageArg = stream.readInt();
		sequence = new int[stream.readInt()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = stream.readInt();
		}
		sequenceIndex = stream.readInt();
		sequenceStart = stream.readInt();
		sequenceTarget = stream.readInt();
		lastStepTime = stream.readLong();
		collectedDrops = stream.readInt();
		lastTick = stream.readLong();
		lastEventTime = stream.readLong();
	}
}
