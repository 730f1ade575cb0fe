/*
 * Models the girl character in the apartment: a fixed-point stats array where 1000000 means full
 * and dividing by 10000 gives a percent, a position kept in hundredths of a pixel, the running and
 * queued behavior, a timed emotion bubble, and sprites for her body, emotions, interests, action
 * icons and hearts. update is meant to run once per frame. It picks a behavior through
 * chooseAction whenever none is set or GirlBehavior reports the current one finished, then runs
 * GirlBehavior, advances apartment timers about every ten seconds and starts or ends emotions.
 * draw converts the position to screen coordinates through the tile map scroll and paints the
 * layers and the task progress bar. save and load write and read the same fields in the same
 * order, so the two must always change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GirlScene {
   /**
    * Behavior currently run by GirlBehavior; -1 means none, which makes update choose one and draw
    * skip the action icons. Otherwise it indexes GirlBehavior.BEHAVIOR_ICONS.
    */
   public int actionId = -1;
   /**
    * Behavior queued by setPendingAction. The next chooseAction takes it before any stat-driven or
    * random choice, unless stats[3] has dropped to zero or below, which drops it. The value -1
    * means nothing is queued.
    */
   private int pendingAction = -1;
   public AnimatedSprite homeSprite = null;
   /**
    * Hundredths of a pixel: the constructor multiplies the place coordinates by 100 and draw
    * divides by 100.
    */
   public int posX = 0;
   public int posY = 0;
   public int locationIndex = 0;
   private AnimatedSprite emotionSprite = null;
   /**
    * Start times of emotion kinds 0 to 3; a kind may start again only after more than 120000 ms
    * (two minutes).
    */
   private long lastEmotion0Time = 0L;
   private long lastEmotion1Time = 0L;
   private long lastEmotion2Time = 0L;
   private long lastEmotion3Time = 0L;
   /**
    * -1 while no emotion is shown; otherwise 0 to 3, which is also the looping animation index
    * played after the one-shot animation 4.
    */
   private byte emotionKind = -1;
   /**
    * Absolute time at which the emotion hides, set 5000 ms after it starts.
    */
   private long emotionEndTime = 0L;
   /**
    * Indexed by styleIndex, so styleIndex must stay within 0 to 8 or the path getters throw
    * ArrayIndexOutOfBoundsException.
    */
   private static final String[] colorSuffixes = new String[]{"_orange.act", "_green.act", "_white.act", "_pink.act", "_black.act", "_blond.act", "_brown.act", "_violet.act", "_red.act"};
   public int styleIndex = 0;
   private AnimatedSprite iconSprite = null;
   private AnimatedSprite itemSprite = null;
   public AnimatedSprite heartsSprite = null;
   private long lastUpdateTime = 0L;
   public long lastOfferSuccessTime = 0L;
   public long lastOfferFailureTime = 0L;
   /**
    * Sixteen fixed-point values. Index 3 at zero or below forces action 29, indexes 4 to 7 force
    * actions when exactly 1000000, 8 to 11 drive the interest icon, 15 sets the chance of action
    * 27, and 1, 2 and 7 feed calculatePerformance.
    */
   public int[] stats = new int[]{500000, 500000, 1000000, 1000000, 300000, 0, 0, 200000, 250000, 250000, 250000, 250000, 0, 0, 0, 0};
   public long currentTime = 0L;
   public long gameStartTime = 0L;
   public boolean hasSmokingHabit = false;
   public long smokingSafeTime = 0L;
   public long smokingFreeUntil = 0L;
   /**
    * save and load write and read exactly three entries, so changing this length changes the save
    * format.
    */
   public long[] smokeCancelTimes = new long[3];
   public boolean hasDrinkingHabit = false;
   public long drinkingSafeTime = 0L;
   public long drinkingFreeUntil = 0L;
   public long[] drinkCancelTimes = new long[3];
   /**
    * When set, its value is the stats index shown as a progress bar by draw. Values 8 to 10 pick
    * their own icon frames and any other value shows frame 3.
    */
   public IntHolder currentTask = null;

   /**
    * Starts at Place.GIRL_START, loads all sprites with the home sprite tinted by styleIndex 0,
    * stamps every clock with Resources.currentTime and derives stats[5] from the hour of day.
    */
   public GirlScene() {
      this.locationIndex = Place.GIRL_START;
      this.posX = Place.places[this.locationIndex].posX * 100;
      this.posY = Place.places[this.locationIndex].posY * 100;
      this.homeSprite = new AnimatedSprite(this.getHomePath());
      this.emotionSprite = new AnimatedSprite("emotions.bin");
      this.iconSprite = new AnimatedSprite("icon_interest.bin");
      this.itemSprite = new AnimatedSprite("shop_items.bin");
      this.heartsSprite = new AnimatedSprite("girl_hearts.bin");
      this.currentTime = Resources.currentTime;
      this.gameStartTime = Resources.currentTime;
      this.smokingSafeTime = Resources.currentTime;
      this.drinkingSafeTime = Resources.currentTime;
      Calendar calendar = Calendar.getInstance();
      // The hour is read after shifting the current time by Settings.timeZoneHours, at 3600000 ms
      // per hour.
      calendar.setTime(new Date(Resources.currentTime + Settings.timeZoneHours * 3600000L));
      int hour;
      // From hour 0 to 8 inclusive, stats[5] falls linearly: hour 0 gives 1000000, hour 4 gives
      // 500000 and hour 8 gives 0. At other hours it keeps its initial 0.
      if((hour = calendar.get(Calendar.HOUR_OF_DAY)) >= 0 && hour <= 8) {
         this.stats[5] = 1000000 - hour * 1000000 / 8;
      }

      // The cap makes hour 0 give 900000, so a new game never starts with stats[5] at exactly
      // 1000000, the value that makes chooseAction pick action 0.
      if(this.stats[5] > 900000) {
         this.stats[5] = 900000;
      }

   }

   public final void update() {
      // Covers a new game or a load that stored -1, so GirlBehavior always has a behavior before
      // process runs.
      if(this.actionId == -1) {
         this.chooseAction();
         GirlBehavior.setBehavior(this.actionId);
      }

      // Refreshed only after the first check, so a choice made above compares shop expiry times
      // against the previous frame's time.
      this.currentTime = Resources.currentTime;
      GirlBehavior.process();
      // Choosing straight away on completion leaves no frame without a behavior.
      if(GirlBehavior.isFinished()) {
         this.chooseAction();
         GirlBehavior.setBehavior(this.actionId);
      }

      // Apartment timers advance at most once per more than 10000 ms, not on every frame.
      if(this.currentTime - this.lastUpdateTime > 10000L) {
         ApartmentScene.studio.advanceTime(this.currentTime);
         ApartmentScene.wardrobe.tick(this.currentTime);
         // At most one dirt spot is added per day (86400000 ms) since the last attempt.
         if(this.currentTime - ApartmentScene.lastDirtTime > 86400000L) {
            int slot;
            // Finds the first free slot, where 0 marks an empty one.
            for(slot = 0; slot < ApartmentScene.dirtPositions.length && ApartmentScene.dirtPositions[slot] != 0; ++slot) {
               ;
            }

            // When every slot is taken nothing is added, but lastDirtTime still resets, so the
            // next attempt waits another full day.
            if(slot < ApartmentScene.dirtPositions.length) {
               // The remainder lies in -703..703, so its absolute value plus 64 puts the spot
               // between 64 and 767.
               ApartmentScene.dirtPositions[slot] = 64 + Math.abs(Resources.random.nextInt() % 704);
            }

            ApartmentScene.lastDirtTime = this.currentTime;
         }

         this.lastUpdateTime = this.currentTime;
      }

      GirlScene scene = this;
      // A new emotion may start only while none is shown, and never during actions 0 or 1.
      if(this.emotionKind == -1) {
         if(this.actionId == 0 || this.actionId == 1) {
            return;
         }

         // Priority: kind 1 when stats[1] is above 70%. Below 30% it is kind 0 if stats[2] is
         // above 50%, else kind 2. Otherwise it is kind 3 when stats[3] is below 30%. If kind 1
         // fails only on its cooldown, the kind 3 check still runs.
         if(scene.stats[1] > 700000 && Resources.currentTime - scene.lastEmotion1Time > 120000L) {
            scene.emotionKind = 1;
            scene.lastEmotion1Time = Resources.currentTime;
            // Every kind opens with the one-shot animation 4, which the else branch swaps for the
            // kind's looping animation once it ends.
            scene.emotionSprite.setAnimation(4, false);
            scene.emotionEndTime = Resources.currentTime + 5000L;
         } else {
            if(scene.stats[1] < 300000) {
               if(scene.stats[2] > 500000 && Resources.currentTime - scene.lastEmotion0Time > 120000L) {
                  scene.emotionKind = 0;
                  scene.lastEmotion0Time = Resources.currentTime;
                  scene.emotionSprite.setAnimation(4, false);
                  scene.emotionEndTime = Resources.currentTime + 5000L;
                  return;
               }

               if(Resources.currentTime - scene.lastEmotion2Time > 120000L) {
                  scene.emotionKind = 2;
                  scene.lastEmotion2Time = Resources.currentTime;
                  scene.emotionSprite.setAnimation(4, false);
                  scene.emotionEndTime = Resources.currentTime + 5000L;
                  return;
               }
            } else if(scene.stats[3] < 300000 && Resources.currentTime - scene.lastEmotion3Time > 120000L) {
               scene.emotionKind = 3;
               scene.lastEmotion3Time = Resources.currentTime;
               scene.emotionSprite.setAnimation(4, false);
               scene.emotionEndTime = Resources.currentTime + 5000L;
            }

         }
      } else {
         if(scene.emotionSprite.action == 4 && scene.emotionSprite.isReady()) {
            scene.emotionSprite.setAnimation(scene.emotionKind, true);
         }

         // The bubble hides on its timer whether or not the animation has finished.
         if(Resources.currentTime > scene.emotionEndTime) {
            scene.emotionKind = -1;
         }

      }
   }

   /**
    * Picks the next behavior in strict priority. Exhaustion (stats[3] at zero or below) gives 29
    * and drops any queued request. A queued request comes next, then stats 5, 4, 6 and 7 at
    * exactly 1000000, then random rolls, with 12 as the fallback.
    */
   public final void chooseAction() {
      this.actionId = -1;
      if(this.stats[3] <= 0) {
         this.actionId = 29;
         this.pendingAction = -1;
      } else {
         if(this.pendingAction != -1) {
            this.actionId = this.pendingAction;
            this.pendingAction = -1;
         } else if(this.stats[5] == 1000000) {
            this.actionId = 0;
         } else if(this.stats[4] == 1000000 && (ShopScreen.levelB > 0 || ShopScreen.levelA > 0 || ShopScreen.levelC > 0)) {
            if(ShopScreen.levelB > 0) {
               this.actionId = 2;
            } else if(ShopScreen.levelA > 0) {
               this.actionId = 3;
            } else {
               this.actionId = 4;
            }
         } else if(this.stats[6] == 1000000) {
            this.actionId = 1;
         } else if(this.stats[7] == 1000000) {
            this.actionId = 5;
         } else {
            int roll;
            // Each roll is 0 to 99, so "<= 20" is a 21% chance and "<= 10" an 11% chance. Every
            // roll is drawn even after an action is set, so each call consumes seven random
            // numbers.
            if((roll = Math.abs(Resources.random.nextInt()) % 100) <= 20 && ApartmentScene.girl.hasSmokingHabit) {
               this.actionId = 32;
               // The smoking action 32 also queues gift 87; the drinking action 33 queues gift 88.
               ApartmentScene.queueGift(87);
            }

            roll = Math.abs(Resources.random.nextInt()) % 100;
            if(this.actionId == -1 && roll <= 20 && ApartmentScene.girl.hasDrinkingHabit) {
               this.actionId = 33;
               ApartmentScene.queueGift(88);
            }

            roll = Math.abs(Resources.random.nextInt()) % 100;
            // Actions 22, 23 and 24 are possible only while the matching shop expiry time lies
            // after currentTime.
            if(this.actionId == -1 && roll <= 10 && ShopScreen.expiryC > this.currentTime) {
               this.actionId = 22;
            }

            roll = Math.abs(Resources.random.nextInt()) % 100;
            if(this.actionId == -1 && roll <= 10 && ShopScreen.expiryB > this.currentTime) {
               this.actionId = 23;
            }

            roll = Math.abs(Resources.random.nextInt()) % 100;
            if(this.actionId == -1 && roll <= 10 && ShopScreen.expiryA > this.currentTime) {
               this.actionId = 24;
            }

            roll = Math.abs(Resources.random.nextInt()) % 100;
            // Chance is stats[15] / 50000 percent. For example, 1000000 allows rolls 0 to 19
            // (20%), 0 never succeeds, and 5000000 or more always succeeds.
            if(this.actionId == -1 && roll * 5 * 10000 < this.stats[15]) {
               this.actionId = 27;
            }

            roll = Math.abs(Resources.random.nextInt()) % 100;
            if(this.actionId == -1 && roll <= 30 && ShopScreen.unlockedC) {
               this.actionId = 6;
            }

            if(this.actionId == -1) {
               this.actionId = 12;
            }

         }
      }
   }

   /**
    * Ignores a request equal to the queued or running action. Otherwise it cancels the running
    * behavior and queues the request for the next chooseAction.
    */
   public final void setPendingAction(int action) {
      if(this.pendingAction != action && this.actionId != action) {
         GirlBehavior.cancel();
         this.pendingAction = action;
      }

   }

   /**
    * The write order here defines the save format. emotionKind is stored as a single byte and the
    * stats array as its sixteen ints.
    */
   public final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.actionId);
      stream.writeInt(this.pendingAction);
      GirlBehavior.save(stream);
      this.homeSprite.save(stream);
      stream.writeInt(this.posX);
      stream.writeInt(this.posY);
      stream.writeInt(this.locationIndex);
      this.emotionSprite.save(stream);
      this.iconSprite.save(stream);
      this.itemSprite.save(stream);
      this.heartsSprite.save(stream);
      stream.writeInt(this.styleIndex);
      stream.writeLong(this.lastEmotion0Time);
      stream.writeLong(this.lastEmotion1Time);
      stream.writeLong(this.lastEmotion2Time);
      stream.writeLong(this.lastEmotion3Time);
      stream.writeByte(this.emotionKind);
      stream.writeLong(this.emotionEndTime);
      stream.writeLong(this.lastUpdateTime);
      stream.writeLong(this.lastOfferSuccessTime);
      stream.writeLong(this.lastOfferFailureTime);

      int i;
      for(i = 0; i < this.stats.length; ++i) {
         stream.writeInt(this.stats[i]);
      }

      stream.writeLong(this.currentTime);
      stream.writeLong(this.gameStartTime);
      stream.writeBoolean(this.hasSmokingHabit);
      stream.writeLong(this.smokingSafeTime);
      stream.writeLong(this.smokingFreeUntil);

      for(i = 0; i < this.smokeCancelTimes.length; ++i) {
         stream.writeLong(this.smokeCancelTimes[i]);
      }

      stream.writeBoolean(this.hasDrinkingHabit);
      stream.writeLong(this.drinkingSafeTime);
      stream.writeLong(this.drinkingFreeUntil);

      for(i = 0; i < this.drinkCancelTimes.length; ++i) {
         stream.writeLong(this.drinkCancelTimes[i]);
      }

   }

   /**
    * Must mirror save field by field. version is only passed on to GirlBehavior.load, and the
    * sprites loaded here are the ones the constructor created.
    */
   public final void load(DataInputStream stream, byte version) throws IOException {
      this.actionId = stream.readInt();
      this.pendingAction = stream.readInt();
      GirlBehavior.load(stream, version);
      this.homeSprite.load(stream);
      this.posX = stream.readInt();
      this.posY = stream.readInt();
      this.locationIndex = stream.readInt();
      this.emotionSprite.load(stream);
      this.iconSprite.load(stream);
      this.itemSprite.load(stream);
      this.heartsSprite.load(stream);
      this.styleIndex = stream.readInt();
      this.lastEmotion0Time = stream.readLong();
      this.lastEmotion1Time = stream.readLong();
      this.lastEmotion2Time = stream.readLong();
      this.lastEmotion3Time = stream.readLong();
      this.emotionKind = stream.readByte();
      this.emotionEndTime = stream.readLong();
      this.lastUpdateTime = stream.readLong();
      this.lastOfferSuccessTime = stream.readLong();
      this.lastOfferFailureTime = stream.readLong();

      int i;
      for(i = 0; i < this.stats.length; ++i) {
         this.stats[i] = stream.readInt();
      }

      this.currentTime = stream.readLong();
      this.gameStartTime = stream.readLong();
      this.hasSmokingHabit = stream.readBoolean();
      this.smokingSafeTime = stream.readLong();
      this.smokingFreeUntil = stream.readLong();

      for(i = 0; i < this.smokeCancelTimes.length; ++i) {
         this.smokeCancelTimes[i] = stream.readLong();
      }

      this.hasDrinkingHabit = stream.readBoolean();
      this.drinkingSafeTime = stream.readLong();
      this.drinkingFreeUntil = stream.readLong();

      for(i = 0; i < this.drinkCancelTimes.length; ++i) {
         this.drinkCancelTimes[i] = stream.readLong();
      }

   }

   public final void draw(Graphics graphics) {
      // World to screen: divide out the hundredths, subtract the tile map scroll and add its
      // offset.
      this.homeSprite.x = this.posX / 100 - ApartmentScene.tileMap.scrollX + ApartmentScene.tileMap.offsetX;
      this.homeSprite.y = this.posY / 100 - ApartmentScene.tileMap.scrollY + ApartmentScene.tileMap.offsetY;
      this.homeSprite.paint(graphics);
      // Hearts show only while their animation is still running.
      if(this.heartsSprite.isVisible() && !this.heartsSprite.isReady()) {
         this.heartsSprite.x = this.homeSprite.x;
         this.heartsSprite.y = this.homeSprite.y;
         this.heartsSprite.paint(graphics);
      }

      if(this.emotionKind != -1) {
         this.emotionSprite.x = this.homeSprite.x;
         this.emotionSprite.y = this.homeSprite.y;
         this.emotionSprite.paint(graphics);
      }

      // The current action icon sits half a frame in from the top-left corner. A queued action
      // adds frame 68 at the same spot and its own icon one frame width to the right.
      if(this.actionId != -1) {
         this.itemSprite.frame = GirlBehavior.BEHAVIOR_ICONS[this.actionId];
         this.itemSprite.x = this.itemSprite.frameWidth(0) >> 1;
         this.itemSprite.y = this.itemSprite.frameHeight(0) >> 1;
         this.itemSprite.paint(graphics);
         if(this.pendingAction != -1) {
            // The mode is reset because the progress bar below leaves this shared sprite in
            // TRANS_MIRROR.
            Resources.sprites[0].frame = 68;
            Resources.sprites[0].mode = Sprite.TRANS_NONE;
            Resources.sprites[0].x = this.itemSprite.x;
            Resources.sprites[0].y = this.itemSprite.y;
            Resources.sprites[0].paint(graphics);
            this.itemSprite.frame = GirlBehavior.BEHAVIOR_ICONS[this.pendingAction];
            this.itemSprite.x = this.itemSprite.frameWidth(0) + (this.itemSprite.frameWidth(0) >> 1);
            this.itemSprite.y = this.itemSprite.frameHeight(0) >> 1;
            this.itemSprite.paint(graphics);
         }
      }

      // The interest icon shows only at places in room 0, and only when the highest of stats 8..11
      // is above 50%. On ties the lower index wins.
      if(Place.places[this.locationIndex].room == 0) {
         int maxInterest = this.stats[8];
         int interestIndex = 8;
         if(this.stats[9] > maxInterest) {
            maxInterest = this.stats[9];
            interestIndex = 9;
         }

         if(this.stats[10] > maxInterest) {
            maxInterest = this.stats[10];
            interestIndex = 10;
         }

         if(this.stats[11] > maxInterest) {
            maxInterest = this.stats[11];
            interestIndex = 11;
         }

         // Integer division means the icon needs at least 510000: 509999 gives 50, which is not
         // above 50.
         if(maxInterest / 10000 > 50) {
            // Index to frame mapping: 8 gives 1, 9 gives 2, 10 gives 0 and 11 gives 3. The task
            // bar below repeats the same mapping.
            if(interestIndex == 8) {
               this.iconSprite.frame = 1;
            } else if(interestIndex == 9) {
               this.iconSprite.frame = 2;
            } else if(interestIndex == 10) {
               this.iconSprite.frame = 0;
            } else {
               this.iconSprite.frame = 3;
            }

            // Top-right corner of the screen.
            this.iconSprite.x = Settings.screenWidth;
            this.iconSprite.y = 0;
            this.iconSprite.paint(graphics);
         }
      }

      // Drawn after the interest icon, so the icon at the top-right is repainted with the task's
      // frame.
      if(this.currentTask != null) {
         Graphics barGraphics = graphics;
         // With screenWidth 176, barWidth is 88 and barX is 176 - 88 - 34 = 54, leaving room for
         // the 32-pixel icon and a 2-pixel margin.
         int barWidth = Settings.screenWidth >> 1;
         int barX = Settings.screenWidth - barWidth - 32 - 2;
         int capWidth = Resources.sprites[0].frameWidth(82);
         int segmentWidth = Resources.sprites[0].frameWidth(83);
         int barHeight = Resources.sprites[0].frameHeight(83);
         // Shift binds looser than plus, so this is (capWidth + segmentWidth) * 2. For example,
         // 4-pixel caps and 8-pixel segments on an 88-pixel bar give (88 - 24) / 8 + 1 = 9.
         int segments = (barWidth - (capWidth + segmentWidth << 1)) / segmentWidth + 1;
         // bar frame
         Resources.sprites[0].frame = 81;
         Resources.sprites[0].mode = Sprite.TRANS_NONE;
         Resources.sprites[0].x = barX;
         Resources.sprites[0].y = 2;
         Resources.sprites[0].paint(barGraphics);
         // After the left end piece, a cap follows, then segments - 1 more segments each one
         // segment width further right.
         Resources.sprites[0].frame = 82;
         Resources.sprites[0].x += capWidth;
         Resources.sprites[0].paint(barGraphics);
         Resources.sprites[0].frame = 83;

         for(int i = 0; i < segments - 1; ++i) {
            Resources.sprites[0].x += segmentWidth;
            Resources.sprites[0].paint(barGraphics);
         }

         // The last segment sits at a fixed spot from the right edge, so the right side lines up
         // whatever rounding the segment count had.
         Resources.sprites[0].x = barX + barWidth - capWidth - (segmentWidth << 1);
         Resources.sprites[0].paint(barGraphics);
         Resources.sprites[0].frame = 81;
         // The right end reuses the left pieces mirrored, placed from barX + barWidth - 1
         // leftwards.
         Resources.sprites[0].mode = Sprite.TRANS_MIRROR;
         Resources.sprites[0].x = barX + barWidth - 1;
         Resources.sprites[0].paint(barGraphics);
         Resources.sprites[0].frame = 82;
         Resources.sprites[0].x -= capWidth;
         Resources.sprites[0].paint(barGraphics);
         int percent;
         // The interest stat is fixed-point, so dividing by 10000 gives a percentage clamped
         // to 0..100.
         if((percent = ApartmentScene.girl.stats[this.currentTask.value] / 10000) < 0) {
            percent = 0;
         } else if(percent > 100) {
            percent = 100;
         }

         // bar fill, clipped to the progress
         int fillWidth = (barWidth - (capWidth << 1)) * percent / 100;
         // The current clip is saved because clipRect only narrows it and it must be restored for
         // later drawing.
         int clipX = barGraphics.getClipX();
         int clipY = barGraphics.getClipY();
         int clipWidth = barGraphics.getClipWidth();
         int clipHeight = barGraphics.getClipHeight();
         // The fill sprites are drawn full length; this clip shows only the filled part. For
         // example, 50% of an 80-pixel inner width shows 40 pixels.
         barGraphics.clipRect(barX + capWidth, 2, fillWidth, barHeight);
         Resources.sprites[0].frame = 84;
         Resources.sprites[0].mode = Sprite.TRANS_NONE;
         Resources.sprites[0].x = barX + capWidth;
         Resources.sprites[0].paint(barGraphics);
         Resources.sprites[0].frame = 85;

         for(int i = 0; i < segments - 1; ++i) {
            Resources.sprites[0].x += segmentWidth;
            Resources.sprites[0].paint(barGraphics);
         }

         Resources.sprites[0].x = barX + barWidth - capWidth - (segmentWidth << 1);
         Resources.sprites[0].paint(barGraphics);
         Resources.sprites[0].frame = 84;
         Resources.sprites[0].mode = Sprite.TRANS_MIRROR;
         Resources.sprites[0].x = barX + barWidth - capWidth - 1;
         Resources.sprites[0].paint(barGraphics);
         // Restores the clip before the task icon and anything painted after draw.
         barGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
         if(this.currentTask.value == 8) {
            this.iconSprite.frame = 1;
         } else if(this.currentTask.value == 9) {
            this.iconSprite.frame = 2;
         } else if(this.currentTask.value == 10) {
            this.iconSprite.frame = 0;
         } else {
            this.iconSprite.frame = 3;
         }

         this.iconSprite.x = Settings.screenWidth;
         this.iconSprite.y = 0;
         this.iconSprite.paint(graphics);
      }

   }

   /**
    * Scores moodFactor × (freshness + priceFactor × matchScore + 12 × discount) / 2000. For
    * example, stats[1] = stats[2] = 500000 gives 200, stats[7] = 200000 gives 380, a total price
    * of 10 gives 50, and with no match and no discount 200 × (380 + 100) / 2000 = 48.
    */
   public final int calculatePerformance(long time, int category) {
      int moodFactor = 100 + this.stats[1] / 10000 + this.stats[2] / 10000;
      int freshness = 300 + (100 - this.stats[7] / 10000);
      int priceFactor = 5 * ApartmentScene.cloakroom.totalPrice();
      int wanted = category;
      CloakroomScreen outfit = ApartmentScene.cloakroom;
      // outfit parts matching the wanted category raise the score
      int matchScore = 2;
      if(outfit.outfitType == 0) {
         if(outfit.categoryTable.get(outfit.optionIds[0][outfit.selections[0]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[3][outfit.selections[3]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[5][outfit.selections[5]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[1][outfit.selections[1]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[6][outfit.selections[6]]) == wanted) {
            matchScore += 2;
         }
      } else if(outfit.outfitType == 1) {
         if(outfit.categoryTable.get(outfit.optionIds[0][outfit.selections[0]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[2][outfit.selections[2]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[5][outfit.selections[5]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[1][outfit.selections[1]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[6][outfit.selections[6]]) == wanted) {
            matchScore += 2;
         }
      } else if(outfit.outfitType == 2) {
         if(outfit.categoryTable.get(outfit.optionIds[0][outfit.selections[0]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[5][outfit.selections[5]]) == wanted) {
            matchScore += 2;
         }

         if(outfit.categoryTable.get(outfit.optionIds[4][outfit.selections[4]]) == wanted) {
            matchScore += 4;
         }

         if(outfit.categoryTable.get(outfit.optionIds[6][outfit.selections[6]]) == wanted) {
            matchScore += 2;
         }
      } else if(outfit.outfitType == 3 && outfit.categoryTable.get(outfit.optionIds[5][outfit.selections[5]]) == wanted) {
         matchScore += 2;
      }

      int score = moodFactor * (freshness + priceFactor * matchScore + 12 * ShopScreen.discountPercent(time));
      return score / 2000;
   }

   /**
    * Each path getter appends the suffix chosen by styleIndex, giving the resource string passed
    * to AnimatedSprite, as the constructor does with this one.
    */
   public final String getHomePath() {
      return (new StringBuffer()).append("girl_home.bin/girl_home.png/girl_home").append(colorSuffixes[this.styleIndex]).toString();
   }

   public final String getSportsHallPath() {
      return (new StringBuffer()).append("girl_sports_hall.bin/girl_sports_hall.png/girl_sports_hall").append(colorSuffixes[this.styleIndex]).toString();
   }

   public final String getStudioPath() {
      return (new StringBuffer()).append("girl_studio.bin/girl_studio.png/girl_studio").append(colorSuffixes[this.styleIndex]).toString();
   }

   public final String getCloakroomPath() {
      return (new StringBuffer()).append("cloackroom_hair.bin/cloackroom_hair.png/cloackroom_hair").append(colorSuffixes[this.styleIndex]).toString();
   }
}
