/*
 * Runs the apartment part of the game as one screen driven by a byte state machine. update
 * advances the current state each frame, update(Object, int) turns actions from widgets and
 * sprites into state changes or girl actions, and paintContent draws whatever the current state
 * shows. The constructor makes the long-lived child screens, and loadResources then builds the
 * sprite tables for the home (room 0), the sports hall (room 2) and the studio (any other room),
 * plus every fixed popup and menu; both must run before the first frame. Entering stateRestore
 * replays the girl's behaviour in 100 ms steps up to the clock, stateLoading streams a room's
 * assets, and stateMain moves the cursor, finds the hovered object and watches for room changes.
 * The gift queue, award grid, dirt list, cursor and room number are shared through static fields,
 * and save and load handle them in one fixed order that must stay matched.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.game.Sprite;
import phone.Midlet;

/**
 * Most data fields are static, so the room, the cursor, the gift ring, the award grid and the
 * sprite tables exist once for the whole program. A second ApartmentScene would overwrite the
 * shop, studio, wardrobe, cloakroom and girl references made by the first.
 */
public final class ApartmentScene extends ScreenBase {

   /**
    * Instance initialisers run top to bottom, so each state constant takes the next counter value:
    * stateRestore is 0, stateLoading is 1, and so on up to stateNotice at 23. Inserting a constant
    * in the middle renumbers every constant after it; update and paintContent compare by field, so
    * they are not affected.
    */
   private byte stateBase = 0;

   // state constants
   private final byte stateRestore         = stateBase++;
   private final byte stateLoading         = stateBase++;
   private final byte stateMain            = stateBase++;
   private final byte stateProgress        = stateBase++;
   private final byte stateStats           = stateBase++;
   private final byte stateStudio          = stateBase++;
   private final byte stateWardrobe        = stateBase++;
   private final byte stateShop            = stateBase++;
   private final byte stateBallsMenu       = stateBase++;
   private final byte stateBalls           = stateBase++;
   private final byte stateBallsHelp       = stateBase++;
   private final byte stateBallsBuy        = stateBase++;
   private final byte stateBallsPurse      = stateBase++;
   private final byte stateTetrisMenu      = stateBase++;
   private final byte stateTetris          = stateBase++;
   private final byte stateTetrisHelp      = stateBase++;
   private final byte stateTetrisBuy       = stateBase++;
   private final byte stateTetrisPurse     = stateBase++;
   private final byte stateAwards          = stateBase++;
   private final byte stateAwardGroup      = stateBase++;
   private final byte stateAdmirerAsk      = stateBase++;
   private final byte stateAdmirerConfirm  = stateBase++;
   private final byte stateAdmirerProgress = stateBase++;
   private final byte stateNotice          = stateBase++;

   // action constants
   private byte actionBase = 0;
   /**
    * actionBase, declared just above, numbers these the same way, from ACTION_CLOSE at 0 to
    * ACTION_STOVE at 70. The values reach update(Object, int) from sprites, choice lists and
    * panels, so each must stay distinct. They are bytes, and after 127 the counter wraps to -128,
    * which leaves room for 57 more constants. Sprite entries use -1 to mean no action.
    */
   private final byte ACTION_CLOSE             = actionBase++;
   private final byte ACTION_CLOSE_POPUP       = actionBase++;
   private final byte ACTION_OPEN_PAGES        = actionBase++;
   private final byte ACTION_BED               = actionBase++;
   private final byte ACTION_SHOWER            = actionBase++;
   private final byte ACTION_TOILET            = actionBase++;
   private final byte ACTION_NOTEBOOK          = actionBase++;
   private final byte ACTION_STUDIO            = actionBase++;
   private final byte ACTION_WARDROBE          = actionBase++;
   private final byte ACTION_CHAIR             = actionBase++;
   private final byte ACTION_BOOK              = actionBase++;
   private final byte ACTION_BOOK_ITEM_1       = actionBase++;
   private final byte ACTION_BOOK_ITEM_2       = actionBase++;
   private final byte ACTION_TV                = actionBase++;
   private final byte ACTION_TV_ITEM_1         = actionBase++;
   private final byte ACTION_TV_ITEM_2         = actionBase++;
   private final byte ACTION_TV_ITEM_3         = actionBase++;
   private final byte ACTION_KITCHEN           = actionBase++;
   private final byte ACTION_KITCHEN_ITEM_3    = actionBase++;
   private final byte ACTION_KITCHEN_ITEM_2    = actionBase++;
   private final byte ACTION_KITCHEN_ITEM_1    = actionBase++;
   private final byte ACTION_AQUARIUM          = actionBase++;
   private final byte ACTION_TAPE_RECORDER     = actionBase++;
   private final byte ACTION_CASE              = actionBase++;
   private final byte ACTION_PLANT             = actionBase++;
   private final byte ACTION_TABLE             = actionBase++;
   private final byte ACTION_TABLE_ALT         = actionBase++;
   private final byte ACTION_VISITOR           = actionBase++;
   private final byte ACTION_DOOR              = actionBase++;
   private final byte ACTION_DOOR_ITEM_2       = actionBase++;
   private final byte ACTION_DOOR_SHOP         = actionBase++;
   private final byte ACTION_DOOR_ITEM_3       = actionBase++;
   private final byte ACTION_CLEANER           = actionBase++;
   private final byte ACTION_BALLS_MENU        = actionBase++;
   private final byte ACTION_BALLS_BUY         = actionBase++;
   private final byte ACTION_BALLS_PAY         = actionBase++;
   private final byte ACTION_BALLS_NEW         = actionBase++;
   private final byte ACTION_BALLS_HELP        = actionBase++;
   private final byte ACTION_BALLS_CONTINUE    = actionBase++;
   private final byte ACTION_TETRIS_MENU       = actionBase++;
   private final byte ACTION_TETRIS_BUY        = actionBase++;
   private final byte ACTION_TETRIS_PAY        = actionBase++;
   private final byte ACTION_TETRIS_NEW        = actionBase++;
   private final byte ACTION_TETRIS_HELP       = actionBase++;
   private final byte ACTION_TETRIS_CONTINUE   = actionBase++;
   private final byte ACTION_STUDIO_DOOR       = actionBase++;
   private final byte ACTION_SPORTS_DOOR       = actionBase++;
   private final byte ACTION_ACTIVITY_14       = actionBase++;
   private final byte ACTION_ACTIVITY_15       = actionBase++;
   private final byte ACTION_ACTIVITY_16       = actionBase++;
   private final byte ACTION_TRAINING          = actionBase++;
   private final byte ACTION_HOOP              = actionBase++;
   private final byte ACTION_BALL              = actionBase++;
   private final byte ACTION_SCENE             = actionBase++;
   private final byte ACTION_STUDIO_WINDOW     = actionBase++;
   private final byte ACTION_GIFT_NEXT         = actionBase++;
   private final byte ACTION_AWARDS            = actionBase++;
   private final byte ACTION_AWARD_GROUP_0     = actionBase++;
   private final byte ACTION_AWARD_GROUP_1     = actionBase++;
   private final byte ACTION_AWARD_GROUP_2     = actionBase++;
   private final byte ACTION_AWARD_GROUP_3     = actionBase++;
   private final byte ACTION_AWARD_GROUP_4     = actionBase++;
   private final byte ACTION_AWARD_GROUP_5     = actionBase++;
   private final byte ACTION_AWARD_GROUP_6     = actionBase++;
   private final byte ACTION_AWARD_GROUP_7     = actionBase++;
   private final byte ACTION_ADMIRER_0         = actionBase++;
   private final byte ACTION_ADMIRER_1         = actionBase++;
   private final byte ACTION_ADMIRER_2         = actionBase++;
   private final byte ACTION_ADMIRER_YES       = actionBase++;
   private final byte ACTION_ADMIRER_CONFIRM   = actionBase++;
   private final byte ACTION_STOVE             = actionBase++;

   /**
    * One map object serves all rooms. Its scrollX and scrollY turn map coordinates into screen
    * coordinates; cursorX, cursorY and each entry's mapX and mapY are all map coordinates.
    */
   public static TileMap tileMap = null;
   /**
    * There is one table per room, and currentSprites picks between them. Several code paths use
    * fixed positions in these arrays: home 41 plant, 47 table, 53 aquarium, 58 door, 59 cleaner,
    * 61 to 63 admirer hearts and 66 to 75 gifts; sports 12 door and 13 trainer; studio 6 to 9, 13
    * to 19, 22 and 24. Entries must therefore not be reordered.
    */
   public static ItemEntry[] roomSprites   = null;
   public static ItemEntry[] sportsSprites = null;
   public static ItemEntry[] studioSprites = null;
   /**
    * girl holds the game clock (currentTime), the action id, the location and the stats that drive
    * most of this screen. newGame replaces it and load fills it from the save.
    */
   public static GirlScene girl = null;
   /**
    * Only load creates the dog, and only when ShopScreen.enabledC is set, so otherwise it stays
    * null. Most uses here test it for null and apply only in room 0.
    */
   public static DogState dog = null;
   /**
    * giftPopup and giftText show the head of the gift queue. loadResources rebuilds both, and
    * queueGift and ACTION_GIFT_NEXT swap the text.
    */
   public static ItemStrip giftPopup = null;
   private static TextItem giftText = null;

   /**
    * awardsPanel is rebuilt on each entry to stateAwards, and inventoryPanel by each
    * ACTION_AWARD_GROUP_n. The other panels are made once in loadResources, except the two game
    * menus, which buildBallsMenu and buildTetrisMenu remake when their rows must change.
    */
   private ItemStrip awardsPanel = null;
   private ItemStrip inventoryPanel = null;
   private ItemStrip admirerAskPanel = null;
   private ItemStrip admirerConfirmPanel = null;
   private ScrollList ballsMenu = null;
   private BallsGame ballsGame = null;
   private ItemStrip ballsHelpPanel = null;
   private ItemStrip purseMenuB = null;
   private ScrollList tetrisMenu = null;
   private TetrisGame tetrisGame = null;
   private ItemStrip tetrisHelpPanel = null;
   private ItemStrip tileMenuB = null;
   private TabView statusMenu = null;

   /**
    * Declared as Object because it holds either an ItemEntry or the dog. The current and previous
    * targets are compared by identity each main frame, and a change restarts the speech bubble and
    * its timer.
    */
   private Object hoveredSprite = null;
   private Object prevHovered = null;
   /**
    * Some actions open this floating choice list. While it is non-null the cursor does not move,
    * the speech bubble takes no keys and the soft-key icons are not drawn. It is dropped once its
    * active flag reads true after a tick, and entering stateLoading clears it as well.
    */
   private OptionList overlay = null;
   /**
    * Set when the hover target changes. paintContent measures the bubble's slide-in, hold and
    * slide-out from this time.
    */
   private long hoverStartTime = 0;
   /**
    * loadingBar is the animated piece shown while a room streams in; progressBar only supplies the
    * box corner frames and the padding. barWidth and barHeight size that box, and loadPercent (0
    * to 100) sets the strip along the bottom of the screen.
    */
   private AnimatedSprite loadingBar = null;
   private AnimatedSprite progressBar = null;
   private WrappedText loadingText = null;
   private int barWidth = 0;
   private int barHeight = 0;
   private int loadPercent = 0;
   /**
    * Starts at -1 and is reset to 0 on entering stateRestore. It holds the percentage at the last
    * repaint, so the restore pass repaints only in steps of more than 5.
    */
   private int lastPercent = -1;
   /**
    * Despite the name this is a duration. On entering stateRestore it is set to the gap between
    * the clock and girl.currentTime, and loadPercent later divides the remaining gap by it.
    */
   private long loadStartTime = 0;
   private ListCell speechBubble = null;
   public static ShopScreen shop = null;
   public static AvatarMenu studio = null;
   public static Input wardrobe = null;
   public static CloakroomScreen cloakroom = null;
   /**
    * 0 is the home, 2 the sports hall, and any other value the studio (1 in the music code).
    * update and loadRoomNow copy it from Place.places[girl.locationIndex].room.
    */
   public static byte room = 0;
   /**
    * Set when stateRestore is entered. While it is true, each restore frame runs one live tick.
    * The first frame whose behaviour is not finished clears it and loads the room; on the next
    * frame the fast catch-up loop runs and the screen moves to stateMain.
    */
   private boolean resumed = false;
   /**
    * save writes these counters, servicesActiveSince, the dirt data and dirtyDishes in this order,
    * and load reads them back the same way. A lastPlantCareTime of 0 means no care yet, and
    * setupRoom then counts zero days.
    */
   public static long lastPlantCareTime = 0;
   public static int plantCareCount = 0;
   public static int aquariumCareCount = 0;
   public static int dogPlayCount = 0;
   /**
    * 0 means the two rented services are not both active. Otherwise it holds the clock time at
    * which they were first seen active together.
    */
   private static long servicesActiveSince = 0;
   /**
    * Sixteen dirt marks, each an x position in map space. 0 marks a free slot, which is why
    * restore only writes values from 64 up.
    */
   public static int[] dirtPositions = new int[16];
   public static long lastDirtTime = 0;
   /**
    * One sprite is reused for every dirt mark; paintContent moves it before each paint.
    */
   private AnimatedSprite dirtSprite = null;
   /**
    * Read only when loadResources builds the stove entry, as frame 3 plus this value. A later
    * change reaches the stove only when the room sprites are built again.
    */
   public static int dirtyDishes = 0;
   /**
    * Maps a gift index, the argument to queueGift, to its text resource; the indices run 0 to 120.
    * giftShown and giftQueue take their length from this array, and save and load write them
    * without a length, so changing its size changes the save layout.
    */
   private static int[] giftIds = new int[] {
      GameResources.GIFT_TEXT_0,   GameResources.GIFT_TEXT_1,   GameResources.GIFT_TEXT_2,   GameResources.GIFT_TEXT_3,
      GameResources.GIFT_TEXT_4,   GameResources.GIFT_TEXT_5,   GameResources.GIFT_TEXT_6,   GameResources.GIFT_TEXT_7,
      GameResources.GIFT_TEXT_8,   GameResources.GIFT_TEXT_9,   GameResources.GIFT_TEXT_10,  GameResources.GIFT_TEXT_11,
      GameResources.GIFT_TEXT_12,  GameResources.GIFT_TEXT_13,  GameResources.GIFT_TEXT_14,  GameResources.GIFT_TEXT_15,
      GameResources.GIFT_TEXT_16,  GameResources.GIFT_TEXT_17,  GameResources.GIFT_TEXT_18,  GameResources.GIFT_TEXT_19,
      GameResources.GIFT_TEXT_20,  GameResources.GIFT_TEXT_21,  GameResources.GIFT_TEXT_22,  GameResources.GIFT_TEXT_23,
      GameResources.GIFT_TEXT_24,  GameResources.GIFT_TEXT_25,  GameResources.GIFT_TEXT_26,  GameResources.GIFT_TEXT_27,
      GameResources.GIFT_TEXT_28,  GameResources.GIFT_TEXT_29,  GameResources.GIFT_TEXT_30,  GameResources.GIFT_TEXT_31,
      GameResources.GIFT_TEXT_32,  GameResources.GIFT_TEXT_33,  GameResources.GIFT_TEXT_34,  GameResources.GIFT_TEXT_35,
      GameResources.GIFT_TEXT_36,  GameResources.GIFT_TEXT_37,  GameResources.GIFT_TEXT_38,  GameResources.GIFT_TEXT_39,
      GameResources.GIFT_TEXT_40,  GameResources.GIFT_TEXT_41,  GameResources.GIFT_TEXT_42,  GameResources.GIFT_TEXT_43,
      GameResources.GIFT_TEXT_44,  GameResources.GIFT_TEXT_45,  GameResources.GIFT_TEXT_46,  GameResources.GIFT_TEXT_47,
      GameResources.GIFT_TEXT_48,  GameResources.GIFT_TEXT_49,  GameResources.GIFT_TEXT_50,  GameResources.GIFT_TEXT_51,
      GameResources.GIFT_TEXT_52,  GameResources.GIFT_TEXT_53,  GameResources.GIFT_TEXT_54,  GameResources.GIFT_TEXT_55,
      GameResources.GIFT_TEXT_56,  GameResources.GIFT_TEXT_57,  GameResources.GIFT_TEXT_58,  GameResources.GIFT_TEXT_59,
      GameResources.GIFT_TEXT_60,  GameResources.GIFT_TEXT_61,  GameResources.GIFT_TEXT_62,  GameResources.GIFT_TEXT_63,
      GameResources.GIFT_TEXT_64,  GameResources.GIFT_TEXT_65,  GameResources.GIFT_TEXT_66,  GameResources.GIFT_TEXT_67,
      GameResources.GIFT_TEXT_68,  GameResources.GIFT_TEXT_69,  GameResources.GIFT_TEXT_70,  GameResources.GIFT_TEXT_71,
      GameResources.GIFT_TEXT_72,  GameResources.GIFT_TEXT_73,  GameResources.GIFT_TEXT_74,  GameResources.GIFT_TEXT_75,
      GameResources.GIFT_TEXT_76,  GameResources.GIFT_TEXT_77,  GameResources.GIFT_TEXT_78,  GameResources.GIFT_TEXT_79,
      GameResources.GIFT_TEXT_80,  GameResources.GIFT_TEXT_81,  GameResources.GIFT_TEXT_82,  GameResources.GIFT_TEXT_83,
      GameResources.GIFT_TEXT_84,  GameResources.GIFT_TEXT_85,  GameResources.GIFT_TEXT_86,  GameResources.GIFT_TEXT_87,
      GameResources.GIFT_TEXT_88,  GameResources.GIFT_TEXT_89,  GameResources.GIFT_TEXT_90,  GameResources.GIFT_TEXT_91,
      GameResources.GIFT_TEXT_92,  GameResources.GIFT_TEXT_93,  GameResources.GIFT_TEXT_94,  GameResources.GIFT_TEXT_95,
      GameResources.GIFT_TEXT_96,  GameResources.GIFT_TEXT_97,  GameResources.GIFT_TEXT_98,  GameResources.GIFT_TEXT_99,
      GameResources.GIFT_TEXT_100, GameResources.GIFT_TEXT_101, GameResources.GIFT_TEXT_102, GameResources.GIFT_TEXT_103,
      GameResources.GIFT_TEXT_104, GameResources.GIFT_TEXT_105, GameResources.GIFT_TEXT_106, GameResources.GIFT_TEXT_107,
      GameResources.GIFT_TEXT_108, GameResources.GIFT_TEXT_109, GameResources.GIFT_TEXT_110, GameResources.GIFT_TEXT_111,
      GameResources.GIFT_TEXT_112, GameResources.GIFT_TEXT_113, GameResources.GIFT_TEXT_114, GameResources.GIFT_TEXT_115,
      GameResources.GIFT_TEXT_116, GameResources.GIFT_TEXT_117, GameResources.GIFT_TEXT_118, GameResources.GIFT_TEXT_119,
      GameResources.GIFT_TEXT_120
   };
   /**
    * Marks gift indices whose popup has been dismissed. queueGift skips these, so each gift shows
    * once per game; newGame replaces the array with a fresh all-false one.
    */
   public static boolean[] giftShown = new boolean[giftIds.length];
   /**
    * A ring buffer of gift indices. giftHead is the gift on screen, giftTail is the next free
    * slot, and head equal to tail means the ring is empty. An index is added at most once while it
    * is queued.
    */
   private static int[] giftQueue = new int[giftIds.length];

   private static int giftHead = 0;
   private static int giftTail = 0;
   /**
    * True while giftHead points at a gift being shown. While it is set, the gift popup takes the
    * keys in the main, stats and awards states.
    */
   public static boolean giftActive = false;

   /**
    * Eight award groups of five awards each. unlock sets a flag and reports a finished group.
    * calculateScore counts groups 4 to 7, and the award panels draw frame 10 for a set flag and
    * frame 9 otherwise.
    */
   private static boolean[][] unlocked = {
      { false, false, false, false, false },
      { false, false, false, false, false },
      { false, false, false, false, false },
      { false, false, false, false, false },
      { false, false, false, false, false },
      { false, false, false, false, false },
      { false, false, false, false, false },
      { false, false, false, false, false },
   };

   /**
    * Cursor position in map space, in pixels; subtracting tileMap.scrollX and scrollY gives its
    * place on screen. setupRoom puts it on the centre of the room's door.
    */
   private static int cursorX = 0;
   private static int cursorY = 0;
   /**
    * True when the cursor is over an action target or the dog. paintContent then draws cursor
    * frame 71 instead of 70.
    */
   private boolean touchingSprite = false;
   /**
    * Key acceleration for horizontal moves. While a direction is held, the step grows by one each
    * frame starting at 5. It passes 16 once, giving a single step of 17, and then stays at 16.
    * Releasing the key resets speedLeft to -4 and speedRight to 4.
    */
   private static short speedLeft = 4;
   private static short speedRight = 4;
   /**
    * Scroll speeds for pointer drags. dragRight and dragLeft ramp like the key speeds up to 16,
    * and the other one of the pair is zeroed while one grows. dragUp and dragDown are either 8 or
    * 0. All four drop to 0 when the pointer is released.
    */
   private static short dragLeft = 4;
   private static short dragRight = 4;
   private static short dragUp = 4;
   private static short dragDown = 4;
   /**
    * Clock time of the last pointer press. A release less than 250 ms later counts as a tap.
    */
   private static long lastTouchTime = 0;

   /**
    * The admirer (bag item) picked from a heart. ACTION_CLOSE_POPUP clears it. If it is still set
    * when the restore catch-up finishes, the girl is given pending action 30.
    */
   public static ShopItem2 popupTarget = null;
   /**
    * The highest score seen. bestScore keeps it up to date, and save writes it as the last field.
    */
   private int bestScoreValue = 0;

   /**
    * When true, stateMain switches to stateNotice on a frame with no room change. stateNotice sets
    * it back to false on every frame.
    */
   public static boolean pendingExit = false;
   private ItemStrip noticePanel = null;

   /**
    * Creates the child screens that live as long as this scene: shop, cloakroom, studio, wardrobe,
    * girl and both minigames. loadResources calls switchState or loadResources on several of them,
    * so it has to run after this constructor. newGame later replaces all of them except the shop
    * and the two games.
    */
   public ApartmentScene() {
      super(0, 0, Settings.screenWidth, Settings.screenHeight, 0);

      // Place.places is read through girl.locationIndex in update and loadRoomNow; it is set up
      // here, before the girl exists.
      Place.init();
      shop = new ShopScreen(0, 0, Settings.screenWidth, Settings.screenHeight, anchor);
      cloakroom = new CloakroomScreen();
      studio = new AvatarMenu();
      wardrobe = new Input();
      girl = new GirlScene();
      ballsGame = new BallsGame();
      tetrisGame = new TetrisGame();
      dirtSprite = new AnimatedSprite("dirt.bin");
   }

   /**
    * Builds everything that needs loaded art: the three sprite tables, the gift popup and its
    * text, the admirer, help, purchase and notice panels, and both game menus. queueGift uses
    * giftText when it activates the queue, so it depends on this method having run. Calling the
    * method again rebuilds the static tables and popups.
    */
   public final void loadResources() {
      progressBar = new AnimatedSprite("progress.bin");

      // A second instance from the same file, centred horizontally and kept stopped until
      // stateLoading starts it. Because it is a separate instance, the frame and mode changes
      // paintContent makes on progressBar while drawing the box corners never touch this
      // animation.
      loadingBar = new AnimatedSprite("progress.bin");
      loadingBar.x = Settings.screenWidth >> 1;
      loadingBar.setAnimation(0, true);
      loadingBar.stop();

      // Created here with the full screen as its view. setupRoom later loads each room's map and
      // tile image into this same object.
      tileMap = new TileMap(32, 0, 0, Settings.screenWidth, Settings.screenHeight, (byte)0);

      // Комната
      roomSprites = new ItemEntry[76];
      // Each entry takes a file, a frame index (kept as imageIndex), and x and y in map pixels.
      // Entries given a label and an action with setAction become hover and tap targets; the rest
      // are scenery. Array order is also draw order, so later entries are painted over earlier
      // ones.
      roomSprites[0]  = new ItemEntry("window.bin",               0,  241,  13);
      roomSprites[1]  = new ItemEntry("window.bin",               1,  468,  13);
      roomSprites[2]  = new ItemEntry("window.bin",               2,  279,  176);
      roomSprites[3]  = new ItemEntry("case_a_curbstone.bin",     0,  143,  95);
      roomSprites[4]  = new ItemEntry("case_a_curbstone.bin",     0,  325,  95);
      roomSprites[5]  = new ItemEntry("case_a_curbstone.bin",     1,  356,  21);
         roomSprites[5].setAction(GameResources.LABEL_CASE, ACTION_CASE);
      roomSprites[6]  = new ItemEntry("case_a_curbstone.bin",     2,  437,  85);
      roomSprites[7]  = new ItemEntry("case_a_curbstone.bin",     3,  620,  104);
      roomSprites[8]  = new ItemEntry("vases_1.bin",              0,  294,  228);
      roomSprites[9]  = new ItemEntry("bed.bin",                  0,  205,  91);
         roomSprites[9].setAction(GameResources.LABEL_BED, ACTION_BED);
      roomSprites[10] = new ItemEntry("book.bin",                 0,  688,  66);
         roomSprites[10].setAction(GameResources.LABEL_BOOK, ACTION_BOOK);
      roomSprites[11] = new ItemEntry("bowl.bin",                 0,  146,  83);
      roomSprites[12] = new ItemEntry("chair.bin",                0,  242,  240);
      roomSprites[13] = new ItemEntry("chair.bin",                1,  341,  240);
      roomSprites[14] = new ItemEntry("chandelier_1.bin",         0,  780,  0);
      roomSprites[15] = new ItemEntry("chandelier_1.bin",         0,  780,  159);
      roomSprites[16] = new ItemEntry("chandelier_1.bin",         1,  120,  0);
      roomSprites[17] = new ItemEntry("chandelier_1.bin",         1,  109,  160);
      roomSprites[18] = new ItemEntry("chandelier_1.bin",         2,  0,    0);
      roomSprites[19] = new ItemEntry("chandelier_2.bin",         0,  211,  43);
      roomSprites[20] = new ItemEntry("chandelier_2.bin",         0,  311,  43);
      roomSprites[21] = new ItemEntry("chandelier_2.bin",         2,  572,  160);
      roomSprites[22] = new ItemEntry("chandelier_2.bin",         3,  533,  0);
      roomSprites[23] = new ItemEntry("clock.bin",                0,  504,  176);
      roomSprites[24] = new ItemEntry("clock_2.bin",              0,  335,  91);
      roomSprites[25] = new ItemEntry("column.bin",               0,  548,  245);
      roomSprites[26] = new ItemEntry("column.bin",               0,  624,  245);
      roomSprites[27] = new ItemEntry("kitchen.bin",              0,  43,   180);
         roomSprites[27].setAction(GameResources.LABEL_KITCHEN, ACTION_KITCHEN);
      roomSprites[28] = new ItemEntry("kitchen.bin",              1,  79,   180);
      roomSprites[29] = new ItemEntry("kitchen.bin",              2,  121,  180);
      // The stove frame moves along with the dirty dishes when the room objects are built.
      roomSprites[30] = new ItemEntry("kitchen.bin",              3+dirtyDishes, 163, 180);
         // Labelled as the stove; a tap gives the girl pending action 31.
         roomSprites[30].setAction(GameResources.LABEL_STOVE, ACTION_STOVE);
      roomSprites[31] = new ItemEntry("lamp.bin",                 0,  598,  49);
      roomSprites[32] = new ItemEntry("mirror.bin",               0,  150,  45);
      roomSprites[33] = new ItemEntry("pan.bin",                  0,  124,  237);
      roomSprites[34] = new ItemEntry("phone.bin",                0,  397,  214);
      roomSprites[35] = new ItemEntry("picture_1.bin",            0,  253,  180);
      roomSprites[36] = new ItemEntry("picture_2.bin",            0,  337,  180);
      roomSprites[37] = new ItemEntry("picture_3.bin",            0,  703,  29);
      roomSprites[38] = new ItemEntry("picture_3.bin",            1,  331,  32);
      roomSprites[39] = new ItemEntry("picture_3.bin",            1,  331,  32);
      roomSprites[40] = new ItemEntry("plant.bin",                1,  52,   163);
      roomSprites[41] = new ItemEntry("plant.bin",                2,  497,  266);
         roomSprites[41].setAction(GameResources.LABEL_PLANT, ACTION_PLANT);
      roomSprites[42] = new ItemEntry("plant_2.bin",              0,  517,  61);
      roomSprites[43] = new ItemEntry("shelf_pictures.bin",       0,  651,  195);
      roomSprites[44] = new ItemEntry("shower.bin",               0,  40,   16);
         roomSprites[44].setAction(GameResources.LABEL_SHOWER, ACTION_SHOWER);
      roomSprites[45] = new ItemEntry("sofa_an_armchair.bin",     0,  547,  89);
      roomSprites[46] = new ItemEntry("sofa_an_armchair.bin",     1,  646,  248);
      roomSprites[47] = new ItemEntry("table.bin",                0,  279,  245);
         roomSprites[47].setAction(GameResources.LABEL_TABLE, ACTION_TABLE);
      roomSprites[48] = new ItemEntry("tape_recorder.bin",        0,  565,  249);
         roomSprites[48].setAction(GameResources.LABEL_TAPE_RECORDER, ACTION_TAPE_RECORDER);
      roomSprites[49] = new ItemEntry("teapot.bin",               0,  142,  234);
      roomSprites[50] = new ItemEntry("toilet.bin",               0,  110,  84);
         roomSprites[50].setAction(GameResources.LABEL_TOILET, ACTION_TOILET);
      roomSprites[51] = new ItemEntry("tv.bin",                   0,  565,  199);
         roomSprites[51].setAction(GameResources.LABEL_TV, ACTION_TV);
      roomSprites[52] = new ItemEntry("mug.bin",                  0,  284,  239);
      roomSprites[53] = new ItemEntry("aquarium.bin",             0,  622,  75);
         roomSprites[53].setAction(GameResources.LABEL_AQUARIUM, ACTION_AQUARIUM);
      roomSprites[54] = new ItemEntry("plant.bin",                0,  703,  184);
      roomSprites[55] = new ItemEntry("chair.bin",                2,  475,  81);
         roomSprites[55].setAction(GameResources.LABEL_CHAIR, ACTION_CHAIR);
      roomSprites[56] = new ItemEntry("notebook.bin",             0,  446,  56);
         roomSprites[56].setAction(GameResources.LABEL_NOTEBOOK, ACTION_NOTEBOOK);
      roomSprites[57] = new ItemEntry("plate.bin",                0,  93,   241);
      roomSprites[58] = new ItemEntry("door.bin",                 0,  416,  192);
         roomSprites[58].setAction(GameResources.LABEL_DOOR, ACTION_DOOR);
      roomSprites[59] = new ItemEntry("cleaner.bin",              0,  751,  257);
         roomSprites[59].setAction(GameResources.LABEL_CLEANER, ACTION_CLEANER);
      roomSprites[60] = new ItemEntry("star.bin",                 0,  700,  29);
         roomSprites[60].setAction(GameResources.LABEL_STAR, ACTION_AWARDS);
      // Three heart markers, one for each studio bag slot 0 to 2. They start at frame 14 with no
      // action. On each main frame in the home, a heart takes its slot's name and an
      // ACTION_ADMIRER_n action while that slot holds an item that has not gone.
      roomSprites[61] = new ItemEntry("girl_hearts.bin",          14, 398,  167);
      roomSprites[62] = new ItemEntry("girl_hearts.bin",          14, 421,  167);
      roomSprites[63] = new ItemEntry("girl_hearts.bin",          14, 444,  167);
      // These icons open the two minigame menus from the home.
      roomSprites[64] = new ItemEntry("icon_4connect.bin",        0,  670,  198);
         roomSprites[64].setAction(GameResources.LABEL_CONNECT4, ACTION_BALLS_MENU);
      roomSprites[65] = new ItemEntry("icon_tetris.bin",          0,  628,  29);
         roomSprites[65].setAction(GameResources.LABEL_TETRIS, ACTION_TETRIS_MENU);
      // Ten gift spots, in the order of Input.giftsOwned. setupRoom shows frame i for an owned
      // gift and frame 10 otherwise, so the frame given here is replaced before the home is first
      // drawn.
      roomSprites[66] = new ItemEntry("gifts.bin",                0,  18,   236);
      roomSprites[67] = new ItemEntry("gifts.bin",                1,  576,  81);
      roomSprites[68] = new ItemEntry("gifts.bin",                2,  111,  53);
      roomSprites[69] = new ItemEntry("gifts.bin",                3,  560,  47);
      roomSprites[70] = new ItemEntry("gifts.bin",                4,  305,  204);
      roomSprites[71] = new ItemEntry("gifts.bin",                5,  712,  270);
      roomSprites[72] = new ItemEntry("gifts.bin",                6,  693,  118);
      roomSprites[73] = new ItemEntry("gifts.bin",                7,  433,  107);
      roomSprites[74] = new ItemEntry("gifts.bin",                8,  475,  52);
      roomSprites[75] = new ItemEntry("gifts.bin",                9,  192,  111);

      // An entry's sprite exists only after createSprite, and setupRoom, update and paintContent
      // all use entry.sprite, so these loops must finish before the first frame.
      for (int i = 0; i < roomSprites.length; i++) {
         roomSprites[i].createSprite();
      }

      // Спорткомплекс
      sportsSprites = new ItemEntry[14];
      // In the sports hall, entry 12 is the door the cursor starts on, and entry 13 is the
      // trainer, whose animation setupRoom picks.
      sportsSprites[0]  = new ItemEntry("chandelier_4.bin",       0,  266,  11);
      sportsSprites[1]  = new ItemEntry("chandelier_4.bin",       0,  266,  173);
      sportsSprites[2]  = new ItemEntry("chandelier_3.bin",       0,  127,  0);
      sportsSprites[3]  = new ItemEntry("chandelier_3.bin",       0,  149,  160);
      sportsSprites[4]  = new ItemEntry("hoop.bin",               0,  154,  88);
         sportsSprites[4].setAction(GameResources.LABEL_HOOP, ACTION_HOOP);
      sportsSprites[5]  = new ItemEntry("ladder.bin",             0,  32,   0);
      sportsSprites[6]  = new ItemEntry("ladder.bin",             0,  208,  0);
      sportsSprites[7]  = new ItemEntry("training_apparatus.bin", 0,  86,   92);
         sportsSprites[7].setAction(GameResources.LABEL_TRAINING_APPARATUS, ACTION_TRAINING);
      sportsSprites[8]  = new ItemEntry("plant.bin",              10, 210,  222);
      sportsSprites[9]  = new ItemEntry("tv.bin",                 0,  132,  197);
      sportsSprites[10] = new ItemEntry("ball.bin",               0,  102,  263);
         sportsSprites[10].setAction(GameResources.LABEL_BALL, ACTION_BALL);
      sportsSprites[11] = new ItemEntry("armchair_1.bin",         0,  164,  249);
      sportsSprites[12] = new ItemEntry("door.bin",               0,  32,   192);
         sportsSprites[12].setAction(GameResources.LABEL_DOOR, ACTION_SPORTS_DOOR);
      sportsSprites[13] = new ItemEntry("trainer.bin",            0,  48,   137);

      for (int i = 0; i < sportsSprites.length; i++) {
         sportsSprites[i].createSprite();
      }

      // Студия
      studioSprites = new ItemEntry[25];
      // In the studio, setupRoom animates entries 6 and 7. Entries 8, 9 and 13 to 19 are
      // decorations revealed by the studio levels. Entry 22 is the sphere, drawn over the scene at
      // the same position, and entry 24 is the door the cursor starts on.
      studioSprites[0]  = new ItemEntry("column.bin",           0,  75,   241);
      studioSprites[1]  = new ItemEntry("column.bin",           0,  235,  241);
      studioSprites[2]  = new ItemEntry("column.bin",           2,  107,  6);
      studioSprites[3]  = new ItemEntry("column.bin",           2,  234,  6);
      studioSprites[4]  = new ItemEntry("sofa_an_armchair.bin", 2,  69,   90);
      studioSprites[5]  = new ItemEntry("plant.bin",            10, 23,   61);
      studioSprites[6]  = new ItemEntry("decor_2.bin",          0,  96,   160);
      studioSprites[7]  = new ItemEntry("decor_2.bin",          2,  208,  160);
      studioSprites[8]  = new ItemEntry("decor.bin",            0,  34,   16);
      studioSprites[9]  = new ItemEntry("decor.bin",            1,  86,   39);
      studioSprites[10] = new ItemEntry("decor.bin",            2,  61,   160);
      studioSprites[11] = new ItemEntry("decor.bin",            3,  229,  160);
      studioSprites[12] = new ItemEntry("decor.bin",            4,  139,  0);
      studioSprites[13] = new ItemEntry("decor.bin",            5,  80,   15);
      studioSprites[14] = new ItemEntry("decor.bin",            5,  62,   59);
      studioSprites[15] = new ItemEntry("decor.bin",            5,  232,  31);
      studioSprites[16] = new ItemEntry("decor.bin",            5,  232,  52);
      studioSprites[17] = new ItemEntry("decor.bin",            5,  232,  73);
      studioSprites[18] = new ItemEntry("decor.bin",            5,  71,   196);
      studioSprites[19] = new ItemEntry("decor.bin",            5,  232,  196);
      studioSprites[20] = new ItemEntry("next.bin",             0,  37,   179);
      studioSprites[21] = new ItemEntry("scene.bin",            0,  113,  160);
         studioSprites[21].setAction(GameResources.LABEL_SCENE, ACTION_SCENE);
      studioSprites[22] = new ItemEntry("sphere.bin",           0,  113,  160);
      studioSprites[23] = new ItemEntry("window_2.bin",         0,  130,  32);
         studioSprites[23].setAction(GameResources.LABEL_STUDIO_WINDOW, ACTION_STUDIO_WINDOW);
      studioSprites[24] = new ItemEntry("door.bin",             0,  32,   192);
         studioSprites[24].setAction(GameResources.LABEL_DOOR, ACTION_STUDIO_DOOR);

      for (int i = 0; i < studioSprites.length; i++) {
         studioSprites[i].createSprite();
      }

      // The gift popup is modal. OK and the centre key both post ACTION_GIFT_NEXT, which marks the
      // current gift as shown and moves on to the next.
      giftPopup = new ItemStrip(this, Resources.font, GameResources.TITLE_GIFT, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         giftPopup.setLeftIcon(GameResources.CMD_OK, ACTION_GIFT_NEXT);
         giftPopup.setCenterIcon(-1, ACTION_GIFT_NEXT);
      // Starts with no text (-1); the text id of the queue head is set on it when gifts are shown.
      giftText = TextItem.create(giftPopup, -1, "supernova.bin", 0);
      // queueGift sets the text only when the queue turns from inactive to active. If gifts are
      // already active when the popup is rebuilt here, the head's text is put back at once.
      if (giftActive) {
         giftText.setIndex(giftIds[giftQueue[giftHead]]);
         giftPopup.resetScroll();
      }

      // Yes leads to the confirm panel. No posts ACTION_CLOSE_POPUP, which clears popupTarget
      // before returning to stateRestore.
      admirerAskPanel = new ItemStrip(this, Resources.font, GameResources.TITLE_GIFT, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
      TextItem.create(admirerAskPanel, GameResources.ADMIRER_QUESTION, 0);
         admirerAskPanel.setLeftIcon(GameResources.CMD_YES, ACTION_ADMIRER_YES);
         admirerAskPanel.setCenterIcon(-1, ACTION_ADMIRER_YES);
         admirerAskPanel.setRightIcon(GameResources.CMD_NO, ACTION_CLOSE_POPUP);

      // Yes starts the cloakroom sequence through ACTION_ADMIRER_CONFIRM. No posts plain
      // ACTION_CLOSE, so popupTarget stays set and the restore pass that follows gives the girl
      // pending action 30.
      admirerConfirmPanel = new ItemStrip(this, Resources.font, GameResources.TITLE_GIFT, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
      TextItem.create(admirerConfirmPanel, GameResources.ADMIRER_CONFIRM, 0);
         admirerConfirmPanel.setLeftIcon(GameResources.CMD_YES, ACTION_ADMIRER_CONFIRM);
         admirerConfirmPanel.setCenterIcon(-1, ACTION_ADMIRER_CONFIRM);
         admirerConfirmPanel.setRightIcon(GameResources.CMD_NO, ACTION_CLOSE);

      // The child screens made in the constructor are prepared here, after their constructors have
      // run.
      ballsGame.switchState();
      tetrisGame.loadResources();
      shop.switchState();
      studio.switchState();

      // The bar shown for the hovered object. update gives it the object's label and action
      // whenever the hover target changes.
      speechBubble = new ListCell(this);

      // The game menus are built from each game's current state. They are rebuilt when that state
      // changes, after a purchase and when a game is left.
      buildBallsMenu();

      ballsHelpPanel = new ItemStrip(this, Resources.font, GameResources.MENU_HELP, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, anchor);
         TextItem.create(ballsHelpPanel, GameResources.HELP_BALLS, 0);
         ballsHelpPanel.setRightIcon(GameResources.CMD_BACK, ACTION_BALLS_MENU);

      // The price shown here is 90, passed through formatPrice, and ACTION_BALLS_PAY spends 90, so
      // the two figures must be changed together. Pay and the centre key both try the purchase,
      // and Back returns to the game menu.
      purseMenuB = new ItemStrip(this, Resources.font, GameResources.MENU_BUY, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, anchor);
         String purseInfo = new WrappedText(Resources.font, GameResources.PRICE_PREFIX).toString()
                    + ' ' + Resources.purseScreen.formatPrice(90)
                    + " &" + 6 + ' '
                    + new WrappedText(Resources.font, GameResources.PRICE_SUFFIX).toString();
         TextItem.create(purseMenuB, purseInfo, "purse.bin", 0);
         purseMenuB.setLeftIcon(GameResources.CMD_PAY, ACTION_BALLS_PAY);
         purseMenuB.setCenterIcon(-1, ACTION_BALLS_PAY);
         purseMenuB.setRightIcon(GameResources.CMD_BACK, ACTION_BALLS_MENU);

      buildTetrisMenu();

      tetrisHelpPanel = new ItemStrip(this, Resources.font, GameResources.MENU_HELP, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, anchor);
         TextItem.create(tetrisHelpPanel, GameResources.HELP_TETRIS, 0);
         tetrisHelpPanel.setRightIcon(GameResources.CMD_BACK, ACTION_TETRIS_MENU);

      // Same layout as the balls panel but with a price of 85, which must match
      // purseScreen.spend(85) in ACTION_TETRIS_PAY.
      tileMenuB = new ItemStrip(this, Resources.font, GameResources.MENU_BUY, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, anchor);
         String tileInfo = new WrappedText(Resources.font, GameResources.PRICE_PREFIX).toString()
                    + ' ' + Resources.purseScreen.formatPrice(85)
                    + " &" + 6 + ' '
                    + new WrappedText(Resources.font, GameResources.PRICE_SUFFIX).toString();
         TextItem.create(tileMenuB, tileInfo, "purse.bin", 0);
         tileMenuB.setLeftIcon(GameResources.CMD_PAY, ACTION_TETRIS_PAY);
         tileMenuB.setCenterIcon(-1, ACTION_TETRIS_PAY);
         tileMenuB.setRightIcon(GameResources.CMD_BACK, ACTION_TETRIS_MENU);

      // OK and the centre key both post ACTION_CLOSE, which returns to stateRestore.
      noticePanel = new ItemStrip(this, Resources.font, GameResources.TITLE_GIFT, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, anchor);
         TextItem.create(noticePanel, GameResources.PENDING_NOTICE, 0);
         noticePanel.setLeftIcon(GameResources.CMD_OK, ACTION_CLOSE);
         noticePanel.setCenterIcon(-1, ACTION_CLOSE);
   }

   /**
    * Rows are decided as follows. Once the game has started, the first row is Continue when
    * isPaused() is true and Buy otherwise. New game and Help follow in every case, so a game that
    * has not started gives just those two rows. The list is sized to this screen, and Close posts
    * ACTION_CLOSE.
    */
   private void buildBallsMenu() {
      ballsMenu = new ScrollList(this, Resources.font, x, y, width, height, anchor);
         ballsMenu.setRightSoftkey(GameResources.CMD_CLOSE, ACTION_CLOSE);
         if (ballsGame.isStarted()) {
            if (ballsGame.isPaused()) {
               ballsMenu.addRow(GameResources.MENU_CONTINUE, ACTION_BALLS_CONTINUE);
            } else {
               ballsMenu.addRow(GameResources.MENU_BUY, ACTION_BALLS_BUY);
            }
         }
         ballsMenu.addRow(GameResources.MENU_NEW_GAME, ACTION_BALLS_NEW);
         ballsMenu.addRow(GameResources.MENU_HELP, ACTION_BALLS_HELP);
   }

   /**
    * Same shape as the balls menu: hasProgress decides whether a first row exists, and isPurchased
    * chooses Continue over Buy.
    */
   private void buildTetrisMenu() {
      tetrisMenu = new ScrollList(this, Resources.font, x, y, width, height, anchor);
         tetrisMenu.setRightSoftkey(GameResources.CMD_CLOSE, ACTION_CLOSE);
         if (tetrisGame.hasProgress()) {
            if (tetrisGame.isPurchased()) {
               tetrisMenu.addRow(GameResources.MENU_CONTINUE, ACTION_TETRIS_CONTINUE);
            } else {
               tetrisMenu.addRow(GameResources.MENU_BUY, ACTION_TETRIS_BUY);
            }
         }
         tetrisMenu.addRow(GameResources.MENU_NEW_GAME, ACTION_TETRIS_NEW);
         tetrisMenu.addRow(GameResources.MENU_HELP, ACTION_TETRIS_HELP);
   }

   /**
    * A new game replaces the girl, the shown flags, the cloakroom, the wardrobe and the studio,
    * then loads the current room from scratch.
    */
   public final void newGame() {
      girl      = new GirlScene();
      // The new girl's minutes count from her first tick, not from the last game's.
      EventScheduler.lastTick = 0L;
      // Only giftShown is replaced here. The gift ring, award flags, dirt marks, care counters,
      // dirtyDishes, bestScoreValue and the dog are left as they are and carry into the new game.
      // Gifts still queued will show, and are then marked shown in the new array.
      giftShown      = new boolean[giftIds.length];
      cloakroom      = new CloakroomScreen();
      wardrobe       = new Input();

      // The new studio is prepared with switchState, as loadResources does for the first one.
      studio = new AvatarMenu();
      studio.switchState();

      // room is not reset, so loading starts in whatever room the previous game was in.
      changeState(stateLoading);
   }

   public final void continueGame() {
      // The restore state brings the girl's clock up to the present before the room appears. Gift
      // 21 is queued now and shows once a state that draws the gift popup is reached.
      changeState(stateRestore);
      queueGift(21);
   }

   /**
    * Room 0 is the home, 2 the sports hall, and every other value the studio.
    */
   private static ItemEntry[] currentSprites() {
      if (room == 0) {
         return roomSprites;
      } else if (room == 2) {
         return sportsSprites;
      } else {
         return studioSprites;
      }
   }

   /**
    * Stats are stored at 10000 per point and each is divided before weighting, using integer
    * division. For example, stats[1] of 550000 and stats[2] of 309999 give 55 + 30 = 85, times 100
    * = 8500. The four skill stats add their points times 50. The studio, wardrobe and both game
    * scores are added as returned.
    */
   public final int calculateScore() {
      int score = 0;

      score += (girl.stats[1] / 10000 + girl.stats[2] / 10000) * 100;

      score += ((girl.stats[12] / 10000 + girl.stats[13] / 10000 +
                 girl.stats[14] / 10000 + girl.stats[15] / 10000)) * 50;

      score += studio.getScore();

      score += wardrobe.score();

      score += ballsGame.getScore() + tetrisGame.score();

      // each unlocked award in groups 4..7 is worth 200
      for (int i = 4; i <= 7; i++) {
         // Groups 0 to 3 add nothing here. At most 20 awards count, so this part tops out at 4000.
         for (int j = 0; j < unlocked[i].length; j++) {
            if (unlocked[i][j]) {
               score += 200;
            }
         }
      }

      // Active shop services and worn outfit value units are each worth 50 points.
      score += (ShopScreen.discountPercent(Resources.currentTime) + cloakroom.totalPrice()) * 50;

      return score;
   }

   /**
    * Recomputes the score on each call and keeps the highest value seen, so between loads the
    * result can only rise. load restores the saved maximum.
    */
   public final int bestScore() {
      int score = calculateScore();

      if (score > bestScoreValue) {
         bestScoreValue = score;
      }

      return bestScoreValue;
   }

   public final void update() {
      if (currentState == stateRestore) {
         // Sets up the please-wait box. The padding is the width of corner frame 4, and the box is
         // the text plus one padding on each side, so a 100-pixel line with 6-pixel padding gives
         // a width of 112.
         if (transitionPending) {
            loadingText = new WrappedText(Resources.font, GameResources.TEXT_PLEASE_WAIT);
            int padding = progressBar.frameWidth(4);
            barWidth = loadingText.getLineWidth(0) + (padding << 1);
            barHeight = loadingText.measureLines(0, 0) + (padding << 1);

            // A visitor left unseen for more than 2 hours (7 200 000 ms) in the home room gets
            // fresh feeding and play times a random number of whole minutes in the past. Its
            // last-seen time is also pinned to exactly 2 hours ago.
            if (room == 0 && dog != null && (Resources.currentTime - dog.lastUpdate) > 7200000L) {
               dog.lastFed = Resources.currentTime - Math.abs(Resources.random.nextInt() % 240) * 60000L;
               dog.lastPlayed = Resources.currentTime - Math.abs(Resources.random.nextInt() % 30) * 60000L;
               dog.lastUpdate = Resources.currentTime - 7200000L;
            }

            // These reset the restore pass. resumed starts the live-tick phase, both percentages
            // start at 0, and loadStartTime keeps the whole gap to be caught up, which loadPercent
            // later divides by.
            resumed = true;
            lastPercent = 0;
            loadPercent = 0;
            loadStartTime = Resources.currentTime - girl.currentTime;
            return;
         } else {
            if (!resumed) {
               // catch up on the time that passed while the game was closed
               while (girl.actionId != 29 && Resources.currentTime > (girl.currentTime + 1000L)) {
                  girl.currentTime = girl.currentTime + 100L;
                  GirlBehavior.process();

                  // During action 25, the dog's update time follows the girl's clock and
                  // Sequencer.step runs once per step.
                  if (girl.actionId == 25) {
                     dog.lastUpdate = girl.currentTime;
                     Sequencer.step();
                  }

                  // When the current behaviour ends, a new action is chosen and installed before
                  // the next step, the same way the live restore frames do it.
                  if (GirlBehavior.isFinished()) {
                     girl.chooseAction();
                     GirlBehavior.setBehavior(girl.actionId);
                  }

                  if (room != Place.places[girl.locationIndex].room) {
                     loadRoomNow();
                  }

                  // The girl's sprite, and the dog's during action 25, advance with the replayed
                  // time rather than the real clock.
                  girl.homeSprite.update(girl.currentTime);

                  if (girl.actionId == 25) {
                     dog.sprite.update(dog.lastUpdate);
                  }
               }

               // If an admirer is still picked, the girl gets pending action 30 before the room is
               // shown.
               if (popupTarget != null) {
                  girl.setPendingAction(30);
               }

               changeState(stateMain);
               return;
            }

            // Live phase of the restore: each frame runs one behaviour tick with the real clock,
            // the wardrobe tick and the daily dirt check.
            GirlBehavior.tick(Resources.currentTime);
            wardrobe.tick(girl.currentTime);

            // Once more than a day (86 400 000 ms) has passed since the last drop, one free slot
            // in dirtPositions gets an x position between 64 and 767 and the timer resets, as in
            // the live tick: one drop a day. A value of 0 means the slot is empty, which is why
            // the position is never 0.
            if ((girl.currentTime - lastDirtTime) > 86400000L) {
               for (int i = 0; i < dirtPositions.length; i++) {
                  if (dirtPositions[i] == 0) {
                     dirtPositions[i] = 64 + Math.abs(Resources.random.nextInt() % 704);
                     break;
                  }
               }
               lastDirtTime = girl.currentTime;
            }

            // A finished behaviour is replaced and processed at once, and the phase continues next
            // frame. The first frame with an unfinished behaviour clears resumed and loads the
            // room, which hands control to the catch-up loop above.
            if (GirlBehavior.isFinished()) {
               girl.chooseAction();
               GirlBehavior.setBehavior(girl.actionId);
               GirlBehavior.process();
            } else {
               resumed = false;
               loadRoomNow();
            }

            // The percentage of the gap already caught up. With loadStartTime at 20 000 ms and 5
            // 000 ms still to go, 100 - 5000 * 100 / 20000 gives 75.
            loadPercent = (int)(100L - (Resources.currentTime - girl.currentTime) * 100L / loadStartTime);

            // Repaints only when the value has grown by more than 5 since the last repaint. From
            // 0, a value of 6 repaints and becomes the new mark, and the next repaint then needs
            // 12 or more.
            if (loadPercent - lastPercent > 5) {
               markDirty();
               lastPercent = loadPercent;
            }

            return;
         }
      } else if (currentState == stateLoading) {
         if (transitionPending) {
            // Clears the cache, then queues the room's shared pack and the girl's art for that
            // room; the caption names the room being loaded.
            Resources.clearCache();

            if (room == 0) {
               Resources.enqueue(GameResources.RES_HOME);
               Resources.enqueue(girl.getHomePath());
               loadingText = new WrappedText(Resources.font, GameResources.TEXT_LOADING_HOME);
            } else if (room == 2) {
               Resources.enqueue(GameResources.RES_SPORTS_HALL);
               Resources.enqueue(girl.getSportsHallPath());
               loadingText = new WrappedText(Resources.font, GameResources.TEXT_LOADING_SPORTS_HALL);
            } else {
               Resources.enqueue(GameResources.RES_STUDIO);
               Resources.enqueue(girl.getStudioPath());
               loadingText = new WrappedText(Resources.font, GameResources.TEXT_LOADING_STUDIO);
            }

            loadingBar.start();
            // The box is as wide as the wider of the caption and progress frame 0, plus two
            // paddings on each side, but never narrower than half the screen. With a 240-pixel
            // screen, a 90-pixel caption, a 100-pixel frame and 6-pixel padding, the width is 100
            // + 24 = 124, which is above 120 and kept.
            int padding = progressBar.frameWidth(4);

            if (loadingText.getLineWidth(0) > progressBar.frameWidth(0)) {
               barWidth = loadingText.getLineWidth(0) + (padding << 2);
            } else {
               barWidth = progressBar.frameWidth(0) + (padding << 2);
            }

            int minWidth = Settings.screenWidth >> 1;

            if (barWidth < minWidth) {
               barWidth = minWidth;
            }

            // The height holds the bar frame, the caption and five paddings. In the y line, minus
            // binds tighter than >>, so the spinner sits two paddings below the top of a
            // vertically centred box.
            barHeight = progressBar.frameHeight(0) + loadingText.measureLines(0, 0) + padding * 5;
            loadingBar.y = (Settings.screenHeight - barHeight >> 1) + (padding << 1);
            // Any choice list left over from the previous room is dropped.
            overlay = null;
         }

         // Polled each frame. Once it reaches 100, the room's map and sprites are set up and main
         // takes over. markDirty runs every frame here so the spinner keeps moving.
         loadPercent = Resources.getProgress();

         if (loadPercent >= 100) {
            setupRoom();
            loadingBar.stop();
            changeState(stateMain);
         }

         markDirty();
         return;
      } else if (currentState == stateMain) {
         // On the first main frame after a state change, music is started or stopped for the room,
         // and the gifts tied to the room and to long-term progress are queued. In the home, music
         // track 1 plays only while the girl's action is 12, the action ACTION_TAPE_RECORDER
         // requests. The sports hall leaves the music as it was.
         if (transitionPending) {
            if (room == 0) {
               if (Settings.musicOn && girl.actionId == 12) {
                  Resources.music.play(1, -1);
               } else {
                  Resources.music.stop();
               }
               queueGift(0);
               queueGift(1);
            } else if (room == 2) {
               queueGift(12);
            } else if (room == 1) {
               if (Settings.musicOn) {
                  Resources.music.play(0, -1);
               }
               queueGift(15);
            }

            // Any skill stat above 100000, which is 10 points at 10000 per point, queues gift 24.
            if (girl.stats[15] > 100000 || girl.stats[12] > 100000 || girl.stats[13] > 100000 || girl.stats[14] > 100000) {
               queueGift(24);
            }

            // More than two days (172 800 000 ms) since the game began queues gift 28.
            if (Resources.currentTime - girl.gameStartTime > 172800000L) {
               queueGift(28);
            }

            // A dog kept for more than 30 days (2 592 000 000 ms) unlocks award 5/1 and queues
            // gift 71. These checks run on every entry to main; queueGift ignores repeats.
            if (dog != null && Resources.currentTime - dog.arrivalTime > 2592000000L) {
               unlock(5, 1);
               queueGift(71);
            }

            // Both services have to stay active at once. The first time they are seen together,
            // servicesActiveSince is stamped. If they stay together for more than a week
            // (604 800 000 ms), award 4/0 unlocks. Losing either service resets the stamp to 0.
            if (ShopScreen.rentExpiryE >= Resources.currentTime && ShopScreen.rentExpiryH >= Resources.currentTime) {
               if (servicesActiveSince == 0L) {
                  servicesActiveSince = Resources.currentTime;
               }

               if ((Resources.currentTime - servicesActiveSince) > 604800000L) {
                  unlock(4, 0);
                  queueGift(65);
               }
            } else {
               servicesActiveSince = 0L;
            }
         }

         // While a gift is shown, its popup takes the keys, so neither the choice list nor the
         // cursor moves.
         if (giftActive) {
            giftPopup.updateState();
         } else {
            // When a choice list is open, it gets the frame instead of the cursor.
            if (overlay != null) {
               overlay.tick();
               if (overlay.active) {
                  overlay = null;
               }
            } else {
               short deltaX = 0;
               int deltaY = 0;

               // Pointer handling: pointerState 3 scrolls the map, 1 records the press time, and 2
               // ends a touch.
               if (Settings.hasPointerInput && overlay == null) {
                  // dragging scrolls the map towards the pointer
                  if (KeyState.pointerState == 3) {
                     // Dragging scrolls the map, not the cursor. The horizontal speed ramps by one
                     // a frame, up to 16, toward the side the pointer is on, and the vertical
                     // speed is a fixed 8. The cursor itself is moved to the pointer further down.
                     if ((tileMap.scrollX + KeyState.pointerX) > cursorX) {
                        dragRight = dragRight > 16 ? 16 : ++dragRight;
                        dragLeft = 0;
                     } else if ((tileMap.scrollX + KeyState.pointerX) < cursorX) {
                        dragRight = 0;
                        dragLeft = dragLeft > 16 ? 16 : ++dragLeft;
                     }

                     if ((tileMap.scrollY + KeyState.pointerY) > cursorY) {
                        dragDown = 8;
                        dragUp = 0;
                     } else if ((tileMap.scrollY + KeyState.pointerY) < cursorY) {
                        dragDown = 0;
                        dragUp = 8;
                     }

                     tileMap.scroll(dragRight - dragLeft, dragDown - dragUp);
                  }

                  if (KeyState.pointerState == 1) {
                     lastTouchTime = Resources.currentTime;
                  }

                  // On release, a touch shorter than 250 ms becomes the 5 key, so a tap acts like
                  // fire. A release with x below 21 and y past screenHeight - 16 presses the left
                  // soft key, and one with x past screenWidth - 16 at the same height presses the
                  // right one. The drag speeds are cleared so the next drag starts slow.
                  if (KeyState.pointerState == 2) {
                     // a short tap acts as the fire key
                     if (Resources.currentTime - lastTouchTime < 250L) {
                        KeyState.setKey(GameCanvas.KEY_NUM5, true);
                     }

                     dragUp = 0;
                     dragDown = 0;
                     dragRight = 0;
                     dragLeft = 0;

                     if ((KeyState.pointerX < 21) && (KeyState.pointerY > (Settings.screenHeight - 16))) {
                        KeyState.softLeftPressed = true;
                     }

                     if ((KeyState.pointerX > (Settings.screenWidth - 16)) && (KeyState.pointerY > (Settings.screenHeight - 16))) {
                        KeyState.softRightPressed = true;
                     }
                  }

                  // Any pointer event puts the cursor under the pointer in map space, clamped
                  // between 0 and the map width minus 16; columns << 5 is the map width at 32
                  // pixels a column. With 10 columns the map is 320 pixels wide and the cursor
                  // stops at 304.
                  if (KeyState.pointerState != 0) {
                     if ((tileMap.scrollX + KeyState.pointerX) <= 0) {
                        cursorX = 0;
                     } else if ((tileMap.scrollX + KeyState.pointerX) >= (tileMap.columns << 5) - 16) {
                        cursorX = (tileMap.columns << 5) - 16;
                     } else {
                        cursorX = tileMap.scrollX + KeyState.pointerX;
                     }

                     if ((tileMap.scrollY + KeyState.pointerY) <= 0) {
                        cursorY = 0;
                     } else if ((tileMap.scrollY + KeyState.pointerY) >= (tileMap.rows << 5) - 16) {
                        cursorY = (tileMap.rows << 5) - 16;
                     } else {
                        cursorY = tileMap.scrollY + KeyState.pointerY;
                     }
                  }
                  // Clearing the state makes each pointer event count for one frame only.
                  KeyState.pointerState = 0;
               }

               // Keys move the cursor with acceleration. When left and right are both held, right
               // wins because it is assigned last, and down beats up in the same way.
               if (KeyState.leftPressed) {
                  deltaX = speedLeft < -16 ? -16 : --speedLeft;
               } else {
                  speedLeft = -4;
               }

               if (KeyState.rightPressed) {
                  deltaX = speedRight > 16 ? 16 : ++speedRight;
               } else {
                  speedRight = 4;
               }

               if (KeyState.upPressed) {
                  deltaY = -8;
               }

               if (KeyState.downPressed) {
                  deltaY = 8;
               }

               // The cursor is clamped to the map. The horizontal range is the same as in the
               // pointer path, but the lower vertical limit here also adds 2 * tileMap.offsetY.
               if (deltaX != 0 || deltaY != 0) {
                  if ((cursorX + deltaX) < 0) {
                     cursorX = 0;
                  } else if ((cursorX + deltaX) >= (tileMap.columns << 5) - 16) {
                     cursorX = (tileMap.columns << 5) - 16;
                  } else {
                     cursorX += deltaX;
                  }

                  if ((cursorY + deltaY) < 0) {
                     cursorY = 0;
                  } else if ((cursorY + deltaY) >= 2 * tileMap.offsetY + (tileMap.rows << 5) - 16) {
                     cursorY = 2 * tileMap.offsetY + (tileMap.rows << 5) - 16;
                  } else {
                     cursorY += deltaY;
                  }

                  int diffX = 0;
                  int diffY = 0;

                  // keep the cursor centred on screen
                  if ((cursorX - tileMap.scrollX) > (tileMap.viewWidth >> 1)) {
                     diffX = cursorX - tileMap.scrollX - (tileMap.viewWidth >> 1);
                  } else if ((cursorX - tileMap.scrollX) < (tileMap.viewWidth >> 1)) {
                     diffX = cursorX - tileMap.scrollX - (tileMap.viewWidth >> 1);
                  }

                  if ((cursorY - tileMap.scrollY) > (tileMap.viewHeight >> 1)) {
                     diffY = cursorY - tileMap.scrollY - (tileMap.viewHeight >> 1);
                  } else if ((cursorY - tileMap.scrollY) < (tileMap.viewHeight >> 1)) {
                     diffY = cursorY - tileMap.scrollY - (tileMap.viewHeight >> 1);
                  }

                  tileMap.scroll(diffX, diffY);
               }
            }
         }

         // The girl advances on every main frame, whether or not a popup or choice list is open.
         girl.update();

         if (room == 0) {
            if (dog != null) {
               dog.tick();
            }

            // Each heart follows one studio bag slot. While the slot holds an item that has not
            // gone at the girl's time, the heart takes that item's name with an ACTION_ADMIRER_n
            // action and loops animation 3; otherwise animation 4 plays once. Checking
            // sprite.action first stops the animation from restarting every frame. The else branch
            // leaves the last label and action in place.
            if (studio.getBagItem(0) != null && !studio.getBagItem(0).isGone(girl.currentTime)) {
               roomSprites[61].setAction(studio.getBagItem(0).nameId, ACTION_ADMIRER_0);

               if (roomSprites[61].sprite.action != 3) {
                  roomSprites[61].sprite.setAnimation(3, true);
               }
            } else {
               if (roomSprites[61].sprite.action != 4) {
                  roomSprites[61].sprite.setAnimation(4, false);
               }
            }

            if (studio.getBagItem(1) != null && !studio.getBagItem(1).isGone(girl.currentTime)) {
               roomSprites[62].setAction(studio.getBagItem(1).nameId, ACTION_ADMIRER_1);

               if (roomSprites[62].sprite.action != 3) {
                  roomSprites[62].sprite.setAnimation(3, true);
               }
            } else {
               if (roomSprites[62].sprite.action != 4) {
                  roomSprites[62].sprite.setAnimation(4, false);
               }
            }

            if (studio.getBagItem(2) != null && !studio.getBagItem(2).isGone(girl.currentTime)) {
               roomSprites[63].setAction(studio.getBagItem(2).nameId, ACTION_ADMIRER_2);

               if (roomSprites[63].sprite.action != 3) {
                  roomSprites[63].sprite.setAnimation(3, true);
               }
            } else {
               if (roomSprites[63].sprite.action != 4) {
                  roomSprites[63].sprite.setAnimation(4, false);
               }
            }
         }

         // Hover detection: the previous target is kept for comparison, and the current one is
         // rebuilt from scratch each frame.
         prevHovered = hoveredSprite;
         hoveredSprite = null;
         touchingSprite = false;

         ItemEntry[] sprites = currentSprites();

         for (int i = 0; i < sprites.length; i++) {
            ItemEntry entry = sprites[i];

            // A width of -1 means not yet measured. The width is taken once from the current frame
            // and is not updated if the frame changes later.
            if (entry.width == -1) {
               entry.width = entry.sprite.frameWidth(entry.sprite.frame);
            }

            // Screen position is the map position minus the scroll, plus the map's screen offset.
            entry.sprite.x = entry.mapX - tileMap.scrollX + tileMap.offsetX;
            entry.sprite.y = entry.mapY - tileMap.scrollY + tileMap.offsetY;

            // Only the horizontal range decides visibility, and visibility in turn decides drawing
            // and hit testing.
            if (entry.sprite.x <= tileMap.viewWidth && (entry.sprite.x + entry.width) >= 0) {
               entry.visible = true;
            } else {
               entry.visible = false;
            }

            // Only visible entries with an action are tested, against the cursor converted to
            // screen space. The loop does not stop at a match, so the last matching entry in array
            // order wins, and the dog check below overrides all of them.
            if (sprites[i].action != -1 && sprites[i].visible) {
               ItemEntry candidate = sprites[i];
               int touchX = cursorX - tileMap.scrollX;
               int touchY = cursorY - tileMap.scrollY;

               if (candidate.sprite.contains(candidate.sprite.x, candidate.sprite.y, touchX, touchY)) {
                  hoveredSprite = sprites[i];

                  // A new target refreshes the bubble and restarts its timer; staying on the same
                  // target leaves the bubble as it is.
                  if (hoveredSprite != prevHovered) {
                     speechBubble.setLeft(new WrappedText(Resources.font, sprites[i].nameId), sprites[i].action);
                     speechBubble.setCenter(new WrappedText(Resources.font, -1), sprites[i].action);
                     hoverStartTime = Resources.currentTime;
                  }

                  touchingSprite = true;

                  // On pointer devices, a release over the target runs its action at once.
                  if (Settings.hasPointerInput && KeyState.pointerState == 2) {
                     update(this, sprites[i].action);
                     KeyState.pointerState = 0;
                  }
               }
            }
         }

         // The dog is tested last in the home, so it wins over any sprite under the cursor. It
         // posts ACTION_VISITOR, which gives the girl action 25.
         if (room == 0 && dog != null
               && dog.sprite.contains(dog.sprite.x, dog.sprite.y, cursorX - tileMap.scrollX, cursorY - tileMap.scrollY)) {
            hoveredSprite = dog;

            if (hoveredSprite != prevHovered) {
               speechBubble.setLeft(new WrappedText(Resources.font, GameResources.LABEL_VISITOR), ACTION_VISITOR);
               speechBubble.setCenter(new WrappedText(Resources.font, -1), ACTION_VISITOR);
               hoverStartTime = Resources.currentTime;
            }

            touchingSprite = true;
         }

         if (giftActive) {
            giftPopup.updateState();
         } else {
            // With nothing hovered, the left soft key opens the studio if it has changes and the
            // room is the home, and opens the stats pages otherwise. paintContent makes the same
            // choice for the left icon's frame.
            if (hoveredSprite == null) {
               hoveredSprite = null;
               overlay = null;

               if (KeyState.softLeftPressed) {
                  KeyState.clearAll();

                  if (room == 0 && studio.hasChanges()) {
                     update(this, ACTION_STUDIO);
                  } else {
                     update(this, ACTION_OPEN_PAGES);
                  }
               }
            } else {
               if (overlay == null) {
                  speechBubble.update();
               }
            }
         }

         // The right soft key stops the music and raises this screen's own active flag, the same
         // flag this class checks on its child screens before leaving their states.
         if (!giftActive && KeyState.softRightPressed) {
            KeyState.clearAll();
            Resources.music.stop();
            active = true;
         }

         // The girl's location decides the room. When it differs, studio music is stopped, the
         // girl's art is pointed at the new room, and stateLoading loads it over the following
         // frames.
         if (room != Place.places[girl.locationIndex].room) {
            if (room == 1) {
               Resources.music.stop();
            }

            room = (byte)Place.places[girl.locationIndex].room;

            if (room == 0) {
               girl.homeSprite.setResources(girl.getHomePath());
            } else if (room == 2) {
               girl.homeSprite.setResources(girl.getSportsHallPath());
            } else {
               girl.homeSprite.setResources(girl.getStudioPath());
            }

            changeState(stateLoading);
         } else {
            // A notice request waits for a frame without a room change.
            if (pendingExit) {
               changeState(stateNotice);
            }
         }

         // The main state repaints every frame.
         markDirty();
         return;
      } else if (currentState == stateProgress) {
         // Cloakroom sequence opened from the case. When the cloakroom reports active, control
         // goes back through stateRestore so the girl's clock is caught up. Otherwise the branch
         // falls through to the end of update.
         cloakroom.tick();

         if (cloakroom.isDirty()) {
            markDirty();
         }

         if (cloakroom.active) {
            changeState(stateRestore);
            return;
         }
      } else if (currentState == stateStats) {
         if (transitionPending) {
            // The three tabs are rebuilt on each entry so the bars show current values. Satiety
            // and vigor show 100 minus their points: stats[4] of 300000 is 30 points and gives a
            // bar of 70.
            ItemStrip menuStats = new ItemStrip(this, Resources.font, GameResources.TITLE_STATE, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
               menuStats.setRightIcon(GameResources.CMD_BACK, ACTION_CLOSE);
               ProgressBar.create(menuStats, GameResources.STAT_SATIETY, "ingame_gui.bin", 58, 100 - girl.stats[4] / 10000);
               ProgressBar.create(menuStats, GameResources.STAT_VIGOR, "ingame_gui.bin", 59, 100 - girl.stats[7] / 10000);
               ProgressBar.create(menuStats, GameResources.STAT_MOOD, "ingame_gui.bin", 62, girl.stats[3] / 10000);
               ProgressBar.create(menuStats, GameResources.STAT_FITNESS, "ingame_gui.bin", 61, girl.stats[2] / 10000);
               ProgressBar.create(menuStats, GameResources.STAT_BEAUTY, "ingame_gui.bin", 60, girl.stats[1] / 10000);

            ItemStrip menuWardrobe = new ItemStrip(this, Resources.font, GameResources.TITLE_WARDROBE, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
               menuWardrobe.setRightIcon(GameResources.CMD_BACK, ACTION_CLOSE);

               // The wardrobe values and labels are copied so the sort below does not reorder
               // Input's own arrays.
               int[] values = new int[Input.values.length];
               System.arraycopy(Input.values, 0, values, 0, Input.values.length);
               int[] indices = new int[Input.labels.length];
               System.arraycopy(Input.labels, 0, indices, 0, Input.labels.length);

               // sort descending, keeping labels aligned with their values
               for (int i = 0; i < values.length - 1; i++) {
                  for (int j = i; j < values.length; j++) {
                     if (values[j] > values[i]) {
                        int value = values[i];
                        values[i] = values[j];
                        values[j] = value;
                        int index = indices[i];
                        indices[i] = indices[j];
                        indices[j] = index;
                     }
                  }
               }

               // Only the top four entries are shown, so Input.values needs at least four of them.
               // Icon 78 covers values 1 to 50, icon 79 covers 51 to 80, and icon 80 anything
               // higher. An empty top slot shows the empty-wardrobe text, and lower zero slots
               // show nothing.
               if (values[0] > 0) {
                  int icon = 78;
                  if (values[0] > 50 && values[0] <= 80) {
                     icon = 79;
                  } else if (values[0] > 80) {
                     icon = 80;
                  }
                  ProgressBar.create(menuWardrobe, indices[0], "ingame_gui.bin", icon, values[0]);
               } else {
                  TextItem.create(menuWardrobe, GameResources.TEXT_WARDROBE_EMPTY, 0);
               }

               if (values[1] > 0) {
                  int icon = 78;
                  if (values[1] > 50 && values[1] <= 80) {
                     icon = 79;
                  } else if (values[1] > 80) {
                     icon = 80;
                  }
                  ProgressBar.create(menuWardrobe, indices[1], "ingame_gui.bin", icon, values[1]);
               }
               if (values[2] > 0) {
                  int icon = 78;
                  if (values[2] > 50 && values[2] <= 80) {
                     icon = 79;
                  } else if (values[2] > 80) {
                     icon = 80;
                  }
                  ProgressBar.create(menuWardrobe, indices[2], "ingame_gui.bin", icon, values[2]);
               }
               if (values[3] > 0) {
                  int icon = 78;
                  if (values[3] > 50 && values[3] <= 80) {
                     icon = 79;
                  } else if (values[3] > 80) {
                     icon = 80;
                  }
                  ProgressBar.create(menuWardrobe, indices[3], "ingame_gui.bin", icon, values[3]);
               }

            ItemStrip menuSkills = new ItemStrip(this, Resources.font, GameResources.TITLE_SKILLS, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
               menuSkills.setRightIcon(GameResources.CMD_BACK, ACTION_CLOSE);
               ProgressBar.create(menuSkills, GameResources.SKILL_LABEL_1, "ingame_gui.bin", 66, girl.stats[12] / 10000);
               ProgressBar.create(menuSkills, GameResources.SKILL_LABEL_2, "ingame_gui.bin", 63, girl.stats[13] / 10000);
               ProgressBar.create(menuSkills, GameResources.SKILL_LABEL_3, "ingame_gui.bin", 64, girl.stats[14] / 10000);
               ProgressBar.create(menuSkills, GameResources.SKILL_LABEL_4, "ingame_gui.bin", 65, girl.stats[15] / 10000);

            // The tab order is stats, wardrobe, skills, matching the gifts queued below for tabs
            // 0, 1 and 2.
            statusMenu = new TabView(this, new ItemStrip[] {
               menuStats,
               menuWardrobe,
               menuSkills
            });
         }

         // A shown gift takes the keys before the tabs do.
         if (giftActive) {
            giftPopup.updateState();
         } else {
            statusMenu.update();
         }

         // This runs every frame for the open tab. queueGift returns at once for a gift that is
         // shown or already queued, so only the first call has any effect.
         if (statusMenu.currentTab == 0) {
            queueGift(18);
         }
         if (statusMenu.currentTab == 1) {
            queueGift(19);
         }
         if (statusMenu.currentTab == 2) {
            queueGift(20);
         }

         if (statusMenu.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateStudio) {
         // The studio, wardrobe and shop states share one pattern: tick the child, repaint when it
         // is dirty, and return through stateRestore once its active flag is set.
         studio.tick();

         if (studio.isDirty()) {
            markDirty();
         }

         if (studio.active) {
            changeState(stateRestore);
            return;
         }
      } else if (currentState == stateWardrobe) {
         wardrobe.tick();

         if (wardrobe.isDirty()) {
            markDirty();
         }

         if (wardrobe.active) {
            changeState(stateRestore);
            return;
         }
      } else if (currentState == stateShop) {
         shop.tick();

         if (shop.isDirty()) {
            markDirty();
         }

         if (shop.active) {
            changeState(stateRestore);
            return;
         }
      } else if (currentState == stateBallsPurse) {
         // The purse screen opens when spend fails. When it closes, control returns to the
         // purchase panel so the player can try again.
         Resources.purseScreen.tick();

         if (Resources.purseScreen.active) {
            changeState(stateBallsBuy);
         }

         if (Resources.purseScreen.isDirty()) {
            markDirty();
         }
         return;
      } else if (currentState == stateBallsMenu) {
         ballsMenu.update();

         if (ballsMenu.isDirty()) {
            markDirty();
         }
         return;
      } else if (currentState == stateBalls) {
         // When the game reports active, it has been left. If it is not paused, the player goes to
         // the purchase panel; if it is paused, the menu is rebuilt for its new rows and shown.
         ballsGame.tick();

         if (ballsGame.active) {
            if (!ballsGame.isPaused()) {
               changeState(stateBallsBuy);
            } else {
               buildBallsMenu();
               changeState(stateBallsMenu);
            }
            return;
         }

         if (ballsGame.isDirty()) {
            markDirty();
         }
         return;
      } else if (currentState == stateBallsHelp) {
         ballsHelpPanel.updateState();

         if (ballsHelpPanel.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateBallsBuy) {
         purseMenuB.updateState();

         if (purseMenuB.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateTetrisPurse) {
         Resources.purseScreen.tick();

         if (Resources.purseScreen.active) {
            changeState(stateTetrisBuy);
         }

         if (Resources.purseScreen.isDirty()) {
            markDirty();
         }
         return;
      } else if (currentState == stateTetrisMenu) {
         tetrisMenu.update();

         if (tetrisMenu.isDirty()) {
            markDirty();
         }
         return;
      } else if (currentState == stateTetris) {
         // Leaving Tetris shows the purchase panel until the game is bought, and the rebuilt menu
         // after that.
         tetrisGame.tick();

         if (tetrisGame.active) {
            if (!tetrisGame.isPurchased()) {
               changeState(stateTetrisBuy);
            } else {
               buildTetrisMenu();
               changeState(stateTetrisMenu);
            }
            return;
         }

         if (tetrisGame.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateTetrisHelp) {
         tetrisHelpPanel.updateState();

         if (tetrisHelpPanel.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateTetrisBuy) {
         tileMenuB.updateState();

         if (tileMenuB.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateAwards) {
         if (transitionPending) {
            // Rebuilt on each entry so the boxes reflect the current flags. Each box opens its
            // group through ACTION_AWARD_GROUP_n. Gift 41 is queued on each entry but shown only
            // once.
            awardsPanel = new ItemStrip(this, Resources.font, GameResources.LABEL_STAR, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
            awardsPanel.setRightIcon(GameResources.CMD_BACK, ACTION_CLOSE);
            AwardBox.create(awardsPanel, GameResources.AWARD_GROUP_0, 2, unlocked[0], ACTION_AWARD_GROUP_0);
            AwardBox.create(awardsPanel, GameResources.AWARD_GROUP_1, 5, unlocked[1], ACTION_AWARD_GROUP_1);
            AwardBox.create(awardsPanel, GameResources.AWARD_GROUP_2, 0, unlocked[2], ACTION_AWARD_GROUP_2);
            AwardBox.create(awardsPanel, GameResources.AWARD_GROUP_3, 6, unlocked[3], ACTION_AWARD_GROUP_3);
            AwardBox.create(awardsPanel, GameResources.AWARD_GROUP_4, 7, unlocked[4], ACTION_AWARD_GROUP_4);
            AwardBox.create(awardsPanel, GameResources.AWARD_GROUP_5, 4, unlocked[5], ACTION_AWARD_GROUP_5);
            AwardBox.create(awardsPanel, GameResources.AWARD_GROUP_6, 1, unlocked[6], ACTION_AWARD_GROUP_6);
            AwardBox.create(awardsPanel, GameResources.AWARD_GROUP_7, 3, unlocked[7], ACTION_AWARD_GROUP_7);
            queueGift(41);
         }

         // As in the stats state, the gift popup takes the frame before the panel.
         if (giftActive) {
            giftPopup.updateState();

            if (giftPopup.isDirty()) {
               markDirty();
            }
         } else {
            awardsPanel.updateState();

            if (awardsPanel.isDirty()) {
               markDirty();
            }
         }

         return;
      } else if (currentState == stateAwardGroup) {
         // Shows the group panel built by the ACTION_AWARD_GROUP_n that opened this state; its
         // Back posts ACTION_AWARDS.
         inventoryPanel.updateState();

         if (inventoryPanel.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateAdmirerAsk) {
         // The admirer panels only pass the frame to their widgets; their keys post the actions
         // wired up in loadResources.
         admirerAskPanel.updateState();

         if (admirerAskPanel.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateAdmirerConfirm) {
         admirerConfirmPanel.updateState();

         if (admirerConfirmPanel.isDirty()) {
            markDirty();
         }

         return;
      } else if (currentState == stateAdmirerProgress) {
         // Same cloakroom sequence as stateProgress, but started by ACTION_ADMIRER_CONFIRM. When
         // it finishes, it closes through ACTION_CLOSE, which keeps popupTarget for the restore
         // pass.
         cloakroom.tick();

         if (cloakroom.isDirty()) {
            markDirty();
         }

         if (cloakroom.active) {
            update(this, ACTION_CLOSE);
            return;
         }
      } else if (currentState == stateNotice) {
         // pendingExit is cleared on every frame here so main does not switch back to this panel
         // after OK.
         pendingExit = false;
         noticePanel.updateState();

         if (noticePanel.isDirty()) {
            markDirty();
         }

         return;
      }
   }

   /**
    * Queues a gift by its index into giftIds, 0 to 120. Gifts already shown or already waiting are
    * skipped. A new gift goes at the tail, and if no gift was showing it becomes the visible head
    * at once.
    */
   public static void queueGift(int index) {
      if (!giftShown[index]) {
         // Scans from the head across at most one full lap of the ring, using modulo to wrap. For
         // example, with 121 slots, giftHead 119 and i 122, the slot read is 1. The scan stops
         // at the tail slot.
         for (int i = giftHead; i < (giftHead + giftQueue.length); i++) {
            if (i % giftQueue.length != giftTail) {
               if (giftQueue[i % giftQueue.length] == index) {
                  return;
               }
            } else {
               break;
            }
         }

         // Writes at the tail and advances it with wrap: a tail of 120 writes slot 120 and becomes
         // 0.
         giftQueue[giftTail++] = index;
         giftTail %= giftQueue.length;

         // Later additions only wait in the ring; ACTION_GIFT_NEXT brings each one up in turn.
         if (!giftActive) {
            giftActive = true;

            giftText.setIndex(giftIds[giftQueue[giftHead]]);
            giftPopup.resetScroll();
         }
      }
   }

   /**
    * Sets one award and checks its whole group. When all five flags of the group are set, bit i is
    * set in RatingsCanvas and Midlet.updateGame is called. Repeated calls on a finished group make
    * both calls again.
    */
   public static void unlock(int i, int j) {
      unlocked[i][j] = true;
      boolean flag = true;

      for (int k = 0; k < unlocked[i].length; k++) {
         if (!unlocked[i][k]) {
            flag = false;
         }
      }

      if (flag) {
         RatingsCanvas.setBit(i, true);
         Midlet.updateGame();
      }
   }

   /**
    * Loads the girl's current room within this call, for the restore catch-up where no frames are
    * drawn. It sets room, points the girl's art at the room, queues the same packs as
    * stateLoading, then runs Resources.loadQueued and setupRoom, rather than polling getProgress
    * frame by frame.
    */
   private void loadRoomNow() {
      room = (byte)Place.places[girl.locationIndex].room;

      if (room == 0) {
         girl.homeSprite.setResources(girl.getHomePath());
      } else if (room == 2) {
         girl.homeSprite.setResources(girl.getSportsHallPath());
      } else {
         girl.homeSprite.setResources(girl.getStudioPath());
      }

      Resources.clearCache();

      if (room == 0) {
         Resources.enqueue(GameResources.RES_HOME);
         Resources.enqueue(girl.getHomePath());
      } else if (room == 2) {
         Resources.enqueue(GameResources.RES_SPORTS_HALL);
         Resources.enqueue(girl.getSportsHallPath());
      } else {
         Resources.enqueue(GameResources.RES_STUDIO);
         Resources.enqueue(girl.getStudioPath());
      }

      Resources.loadQueued();
      setupRoom();
   }

   /**
    * Prepares a room whose resources have just been loaded, from stateLoading or loadRoomNow. It
    * sets up the tile map, sets per-room sprite frames and animations from shop and studio state,
    * and places the cursor on the room's door with the view centred on it.
    */
   private void setupRoom() {
      if (room == 0) {
         Image tileSource = (Image)Resources.getResource("ts_home.png");
         tileMap.load("home.map", tileSource, tileSource, 26, 10);
         roomSprites[53].sprite.setAnimation(0, true);
         roomSprites[59].sprite.setAnimation(0, true);

         if (ShopScreen.enabledB) {
            int elapsedDays = 0;

            // Whole days are counted between lastPlantCareTime and now. The result is clamped to
            // 0..7, and hitting 7 unlocks award 5/3. The clamped count selects the plant frame as
            // days + 2, which gives frames 2..9.
            if (lastPlantCareTime != 0L) {
               elapsedDays = (int)((Resources.currentTime - lastPlantCareTime) / 86400000L);

               if (elapsedDays >= 7) {
                  elapsedDays = 7;

                  unlock(5, 3);
                  queueGift(73);
               } else if (elapsedDays < 0) {
                  elapsedDays = 0;
               }
            }

            // Frames 2 to 9 each set the plant's map y: 266, 254, 246, 229, and 212 for frames 6
            // and up. Care 3.5 days ago gives 3 days, frame 5 and y 229.
            roomSprites[41].sprite.frame = elapsedDays + 2;

            if (roomSprites[41].sprite.frame == 2) {
               roomSprites[41].mapY = 266;
            } else if (roomSprites[41].sprite.frame == 3) {
               roomSprites[41].mapY = 254;
            } else if (roomSprites[41].sprite.frame == 4) {
               roomSprites[41].mapY = 246;
            } else if (roomSprites[41].sprite.frame == 5) {
               roomSprites[41].mapY = 229;
            } else {
               roomSprites[41].mapY = 212;
            }
         } else {
            // With ShopScreen.enabledB off, the plant shows frame 11 and keeps the mapY it already
            // had.
            roomSprites[41].sprite.frame = 11;
         }

         // This replaces the looping aquarium animation set above with animation 1, played once.
         if (!ShopScreen.enabledA) {
            roomSprites[53].sprite.setAnimation(1, false);
         }

         // Gift spot i shows frame i when Input.giftsOwned[i] is set, and frame 10 otherwise.
         for (int i = 0; i < 10; i++) {
            if (Input.giftsOwned[i]) {
               roomSprites[i + 66].sprite.frame = i;
            } else {
               roomSprites[i + 66].sprite.frame = 10;
            }
         }

         // The table's label and action follow ShopScreen.levelD each time the home is set up.
         if (ShopScreen.levelD > 0) {
            roomSprites[47].setAction(GameResources.LABEL_TABLE_ALT, ACTION_TABLE_ALT);
         } else {
            roomSprites[47].setAction(GameResources.LABEL_TABLE, ACTION_TABLE);
         }

         // The cursor starts at the centre of the door, measured on the door's frame imageIndex.
         cursorX = roomSprites[58].mapX + (roomSprites[58].sprite.frameWidth(roomSprites[58].imageIndex) >> 1);
         cursorY = roomSprites[58].mapY + (roomSprites[58].sprite.frameHeight(roomSprites[58].imageIndex) >> 1);
      } else if (room == 2) {
         Image tileSource = (Image)Resources.getResource("ts_sports_hall.png");
         tileMap.load("sports_hall.map", tileSource, tileSource, 10, 10);

         // The trainer loops animation 0 or 1, chosen at random, while ShopScreen.expiryE lies in
         // the future, and plays animation 2 once otherwise.
         if (ShopScreen.expiryE > Resources.currentTime) {
            sportsSprites[13].sprite.setAnimation(Math.abs(Resources.random.nextInt()) % 2, true);
         } else {
            sportsSprites[13].sprite.setAnimation(2, false);
         }

         cursorX = sportsSprites[12].mapX + (sportsSprites[12].sprite.frameWidth(sportsSprites[12].imageIndex) >> 1);
         cursorY = sportsSprites[12].mapY + (sportsSprites[12].sprite.frameHeight(sportsSprites[12].imageIndex) >> 1);
      } else {
         Image tileSource = (Image)Resources.getResource("ts_studio.png");
         tileMap.load("studio.map", tileSource, tileSource, 10, 10);
         // Entries 6 and 7 loop animation 0, and the sphere plays animation 1 once, on each visit.
         studioSprites[6].sprite.setAnimation(0, true);
         studioSprites[7].sprite.setAnimation(0, true);
         studioSprites[22].sprite.setAnimation(1, false);

         // decorations appear as the studio levels grow
         if (studio.type3Level >= 2) {
            studioSprites[18].sprite.frame = 5;
         } else {
            studioSprites[18].sprite.frame = 6;
         }

         if (studio.type3Level >= 3) {
            studioSprites[14].sprite.frame = 5;
         } else {
            studioSprites[14].sprite.frame = 6;
         }

         if (studio.type3Level >= 4) {
            studioSprites[13].sprite.frame = 5;
         } else {
            studioSprites[13].sprite.frame = 6;
         }

         if (studio.type3Level >= 5) {
            studioSprites[8].sprite.frame = 0;
         } else {
            studioSprites[8].sprite.frame = 6;
         }

         if (studio.type2Level > 0) {
            studioSprites[19].sprite.frame = 5;
         } else {
            studioSprites[19].sprite.frame = 6;
         }

         if (studio.type2Level >= 2) {
            studioSprites[17].sprite.frame = 5;
         } else {
            studioSprites[17].sprite.frame = 6;
         }

         if (studio.type2Level >= 3) {
            studioSprites[16].sprite.frame = 5;
         } else {
            studioSprites[16].sprite.frame = 6;
         }

         if (studio.type2Level >= 4) {
            studioSprites[15].sprite.frame = 5;
         } else {
            studioSprites[15].sprite.frame = 6;
         }

         if (studio.type2Level >= 5) {
            studioSprites[9].sprite.frame = 1;
         } else {
            studioSprites[9].sprite.frame = 6;
         }

         cursorX = studioSprites[24].mapX + (studioSprites[24].sprite.frameWidth(studioSprites[24].imageIndex) >> 1);
         cursorY = studioSprites[24].mapY + (studioSprites[24].sprite.frameHeight(studioSprites[24].imageIndex) >> 1);
      }

      // The view is centred on the cursor and tileMap.validate runs. The last scroll then moves by
      // whatever vertical gap remains between the cursor and the view centre after validate.
      tileMap.scrollX = cursorX - (tileMap.viewWidth >> 1);
      tileMap.scrollY = cursorY - (tileMap.viewHeight >> 1);
      tileMap.validate();
      tileMap.scroll(0, cursorY - tileMap.scrollY - (tileMap.viewHeight >> 1));
   }

   /**
    * Receives actions from sprites, choice lists, panels and menus, and from update itself. Most
    * actions end in one of three ways: a state change, a pending action for the girl, or a choice
    * list placed at the cursor.
    */
   public final void update(Object sender, int action) {
      // Closing returns through stateRestore, so the girl's clock is brought up to date before
      // main shows again.
      if (action == ACTION_CLOSE) {
         changeState(stateRestore);
         return;
      }

      // Unlike ACTION_CLOSE, this also clears the admirer choice.
      if (action == ACTION_CLOSE_POPUP) {
         popupTarget = null;
         changeState(stateRestore);
         return;
      }

      // Left soft key with nothing hovered: opens the stats tabs.
      if (action == ACTION_OPEN_PAGES) {
         Resources.music.stop();
         changeState(stateStats);
         return;
      }

      // Objects that map straight to an action give the girl a pending action code and leave the
      // state unchanged.
      if (action == ACTION_BED) {
         girl.setPendingAction(0);
         return;
      }

      if (action == ACTION_SHOWER) {
         girl.setPendingAction(5);
         return;
      }

      if (action == ACTION_TOILET) {
         girl.setPendingAction(1);
         return;
      }

      if (action == ACTION_STOVE) {
         girl.setPendingAction(31);
         return;
      }

      // Each item carries an icon frame, a label, the action it posts and an enabled flag. The
      // list is laid out at the cursor's screen position.
      if (action == ACTION_NOTEBOOK) {
         overlay = new OptionList(this, Resources.font, 2);
         overlay.addItem("shop_items.bin", 5, GameResources.NOTEBOOK_ITEM_1, ACTION_STUDIO, true);
         overlay.addItem("shop_items.bin", 16, GameResources.NOTEBOOK_ITEM_2, ACTION_WARDROBE, true);
         overlay.layoutItems(cursorX - tileMap.scrollX, cursorY - tileMap.scrollY);
         return;
      }

      if (action == ACTION_STUDIO) {
         Resources.music.stop();
         studio.updateStatus();
         changeState(stateStudio);
         return;
      }

      if (action == ACTION_WARDROBE) {
         Resources.music.stop();
         wardrobe.open();
         changeState(stateWardrobe);
         return;
      }

      if (action == ACTION_CHAIR) {
         girl.setPendingAction(10);
         queueGift(16);
         return;
      }

      // The first item is enabled by ShopScreen.unlockedC. Picking it while it is locked opens the
      // matching shop page instead.
      if (action == ACTION_BOOK) {
         overlay = new OptionList(this, Resources.font, 2);
         overlay.addItem("shop_items.bin", 15, GameResources.BOOK_ITEM_1, ACTION_BOOK_ITEM_1, ShopScreen.unlockedC);
         overlay.addItem("shop_items.bin", 4, GameResources.BOOK_ITEM_2, ACTION_BOOK_ITEM_2, true);
         overlay.layoutItems(cursorX - tileMap.scrollX, cursorY - tileMap.scrollY);
         return;
      }

      // The owned test is repeated here rather than taken from the list's enabled flag. If owned,
      // the girl gets action 6; otherwise shop category 5, item 3 opens. The TV, kitchen and door
      // items below follow the same rule, each with its own test.
      if (action == ACTION_BOOK_ITEM_1) {
         if (ShopScreen.unlockedC) {
            girl.setPendingAction(6);
         } else {
            shop.openCategory(5, 3);
            changeState(stateShop);
         }
         return;
      }

      if (action == ACTION_BOOK_ITEM_2) {
         girl.setPendingAction(7);
         return;
      }

      // Each TV item is enabled while its ShopScreen expiry time lies ahead of the clock.
      if (action == ACTION_TV) {
         overlay = new OptionList(this, Resources.font, 3);
         overlay.addItem("shop_items.bin", 3, GameResources.TV_ITEM_1, ACTION_TV_ITEM_1, ShopScreen.expiryC > Resources.currentTime);
         overlay.addItem("shop_items.bin", 13, GameResources.TV_ITEM_2, ACTION_TV_ITEM_2, ShopScreen.expiryA > Resources.currentTime);
         overlay.addItem("shop_items.bin", 14, GameResources.TV_ITEM_3, ACTION_TV_ITEM_3, ShopScreen.expiryB > Resources.currentTime);
         overlay.layoutItems(cursorX - tileMap.scrollX, cursorY - tileMap.scrollY);
         queueGift(4);
         return;
      }

      if (action == ACTION_TV_ITEM_1) {
         if (ShopScreen.expiryC > Resources.currentTime) {
            girl.setPendingAction(22);
         } else {
            shop.openCategory(3, 2);
            changeState(stateShop);
         }
         return;
      }

      if (action == ACTION_TV_ITEM_3) {
         if (ShopScreen.expiryB > Resources.currentTime) {
            girl.setPendingAction(23);
         } else {
            shop.openCategory(3, 1);
            changeState(stateShop);
         }
         return;
      }

      if (action == ACTION_TV_ITEM_2) {
         if (ShopScreen.expiryA > Resources.currentTime) {
            girl.setPendingAction(24);
         } else {
            shop.openCategory(3, 0);
            changeState(stateShop);
         }
         return;
      }

      // Kitchen items are enabled by a shop level above 0. The list puts item 1 with levelC and
      // item 3 with levelA, matching the branches below.
      if (action == ACTION_KITCHEN) {
         overlay = new OptionList(this, Resources.font, 3);
         overlay.addItem("shop_items.bin", 40, GameResources.KITCHEN_ITEM_1, ACTION_KITCHEN_ITEM_1, ShopScreen.levelC > 0);
         overlay.addItem("shop_items.bin", 0,  GameResources.KITCHEN_ITEM_2, ACTION_KITCHEN_ITEM_2, ShopScreen.levelB > 0);
         overlay.addItem("shop_items.bin", 9,  GameResources.KITCHEN_ITEM_3, ACTION_KITCHEN_ITEM_3, ShopScreen.levelA > 0);
         overlay.layoutItems(cursorX - tileMap.scrollX, cursorY - tileMap.scrollY);
         queueGift(2);
         return;
      }

      if (action == ACTION_KITCHEN_ITEM_3) {
         if (ShopScreen.levelA > 0) {
            girl.setPendingAction(3);
         } else {
            shop.openCategory(0, 2);
            changeState(stateShop);
         }
         return;
      }

      if (action == ACTION_KITCHEN_ITEM_2) {
         if (ShopScreen.levelB > 0) {
            girl.setPendingAction(2);
         } else {
            shop.openCategory(0, 1);
            changeState(stateShop);
         }
         return;
      }

      if (action == ACTION_KITCHEN_ITEM_1) {
         if (ShopScreen.levelC > 0) {
            girl.setPendingAction(4);
         } else {
            shop.openCategory(0, 3);
            changeState(stateShop);
         }
         return;
      }

      if (action == ACTION_AQUARIUM) {
         girl.setPendingAction(8);
         return;
      }

      if (action == ACTION_TAPE_RECORDER) {
         girl.setPendingAction(12);
         queueGift(6);
         return;
      }

      // Opens the cloakroom sequence; stateProgress returns through stateRestore when it ends.
      if (action == ACTION_CASE) {
         Resources.music.stop();
         cloakroom.switchState();
         changeState(stateProgress);
         return;
      }

      if (action == ACTION_PLANT) {
         girl.setPendingAction(21);
         return;
      }

      // setupRoom already swaps this entry to ACTION_TABLE_ALT when levelD is above 0. This branch
      // also checks levelD, so a level reached after setupRoom still picks action 34.
      if (action == ACTION_TABLE) {
         if (ShopScreen.levelD > 0) {
            girl.setPendingAction(34);
         } else {
            girl.setPendingAction(20);
         }
         return;
      }

      if (action == ACTION_TABLE_ALT) {
         girl.setPendingAction(34);
         return;
      }

      if (action == ACTION_VISITOR) {
         girl.setPendingAction(25);
         return;
      }

      // Door choices: the shop is always enabled, item 2 while expiryD or expiryE is ahead of the
      // clock, and item 3 while expiryF or expiryG is.
      if (action == ACTION_DOOR) {
         overlay = new OptionList(this, Resources.font, 3);
         overlay.addItem("shop_items.bin", 18, GameResources.DOOR_ITEM_SHOP, ACTION_DOOR_SHOP, true);
         overlay.addItem("shop_items.bin", 6,  GameResources.DOOR_ITEM_2, ACTION_DOOR_ITEM_2, ShopScreen.expiryD > Resources.currentTime || ShopScreen.expiryE > Resources.currentTime);
         overlay.addItem("shop_items.bin", 7,  GameResources.DOOR_ITEM_3, ACTION_DOOR_ITEM_3, ShopScreen.expiryF > Resources.currentTime || ShopScreen.expiryG > Resources.currentTime);
         overlay.layoutItems(cursorX - tileMap.scrollX, cursorY - tileMap.scrollY);
         queueGift(11);
         return;
      }

      // shop.pause is called before switching, unlike the openCategory paths used by locked items.
      if (action == ACTION_DOOR_SHOP) {
         Resources.music.stop();
         shop.pause();
         changeState(stateShop);
         return;
      }

      // With both expiries passed, the shop page for them opens; otherwise the girl gets action
      // 13.
      if (action == ACTION_DOOR_ITEM_2) {
         if (ShopScreen.expiryD <= Resources.currentTime && ShopScreen.expiryE <= Resources.currentTime) {
            shop.openCategory(6, 0);
            changeState(stateShop);
            return;
         }
         girl.setPendingAction(13);
         return;
      }

      // With both expiries passed, the shop opens. Otherwise, stats[9] above stats[10] picks
      // action 26, and anything else picks action 9.
      if (action == ACTION_DOOR_ITEM_3) {
         if (ShopScreen.expiryF <= Resources.currentTime && ShopScreen.expiryG <= Resources.currentTime) {
            shop.openCategory(7, 0);
            changeState(stateShop);
            return;
         }
         if (girl.stats[9] > girl.stats[10]) {
            girl.setPendingAction(26);
            return;
         }
         girl.setPendingAction(9);
         return;
      }

      if (action == ACTION_CLEANER) {
         girl.setPendingAction(28);
         return;
      }

      if (action == ACTION_AWARDS) {
         Resources.music.stop();
         changeState(stateAwards);
         return;
      }

      // Closes any purchase message left on the balls purchase panel before the menu is shown.
      if (action == ACTION_BALLS_MENU) {
         Resources.music.stop();
         purseMenuB.closePopup();
         changeState(stateBallsMenu);
         return;
      }

      if (action == ACTION_BALLS_BUY) {
         changeState(stateBallsBuy);
         return;
      }

      // If spend(90) fails, the purse screen opens and returns to the purchase panel when closed.
      // On success, the game is paused, the menu is rebuilt for its new rows, and a purchased
      // message is shown whose OK goes to the menu.
      if (action == ACTION_BALLS_PAY) {
         if (!Resources.purseScreen.spend(90)) {
            Resources.purseScreen.pause();
            changeState(stateBallsPurse);
            return;
         }

         ballsGame.pause();
         buildBallsMenu();
         purseMenuB.openPopup(GameResources.TEXT_PURCHASED, GameResources.CMD_OK, ACTION_BALLS_MENU, -1, -1);
         return;
      }

      if (action == ACTION_BALLS_NEW) {
         ballsGame.restart();
         changeState(stateBalls);
         return;
      }

      if (action == ACTION_BALLS_CONTINUE) {
         ballsGame.continueGame();
         changeState(stateBalls);
         return;
      }

      if (action == ACTION_BALLS_HELP) {
         changeState(stateBallsHelp);
         return;
      }

      if (action == ACTION_TETRIS_MENU) {
         Resources.music.stop();
         changeState(stateTetrisMenu);
         return;
      }

      // Here the purchase message is cleared on the way into the panel, while the balls flow
      // clears it on the way back to the menu.
      if (action == ACTION_TETRIS_BUY) {
         tileMenuB.closePopup();
         changeState(stateTetrisBuy);
         return;
      }

      // Same flow as the balls purchase, but with 85, and success calls tetrisGame.unlock instead
      // of pausing.
      if (action == ACTION_TETRIS_PAY) {
         if (!Resources.purseScreen.spend(85)) {
            Resources.purseScreen.pause();
            changeState(stateTetrisPurse);
            return;
         }

         tetrisGame.unlock();
         buildTetrisMenu();
         tileMenuB.openPopup(GameResources.TEXT_PURCHASED, GameResources.CMD_OK, ACTION_TETRIS_MENU, -1, -1);
         return;
      }

      if (action == ACTION_TETRIS_NEW) {
         tetrisGame.newGame();
         changeState(stateTetris);
         return;
      }

      if (action == ACTION_TETRIS_CONTINUE) {
         tetrisGame.continueGame();
         changeState(stateTetris);
         return;
      }

      if (action == ACTION_TETRIS_HELP) {
         changeState(stateTetrisHelp);
         return;
      }

      // The studio and sports doors offer the same four choices: shower, shop, and the two game
      // menus.
      if (action == ACTION_STUDIO_DOOR) {
         overlay = new OptionList(this, Resources.font, 4);
         overlay.addItem("shop_items.bin", 26, GameResources.DOOR_ITEM_SHOWER, ACTION_SHOWER, true);
         overlay.addItem("shop_items.bin", 18, GameResources.DOOR_ITEM_SHOP, ACTION_DOOR_SHOP, true);
         overlay.addItem("shop_items.bin", 42, GameResources.DOOR_ITEM_GAME, ACTION_TETRIS_MENU, true);
         overlay.addItem("shop_items.bin", 43, GameResources.DOOR_ITEM_GAME, ACTION_BALLS_MENU, true);
         overlay.layoutItems(cursorX - tileMap.scrollX, cursorY - tileMap.scrollY);
         return;
      }

      if (action == ACTION_SPORTS_DOOR) {
         overlay = new OptionList(this, Resources.font, 4);
         overlay.addItem("shop_items.bin", 26, GameResources.DOOR_ITEM_SHOWER, ACTION_SHOWER, true);
         overlay.addItem("shop_items.bin", 18, GameResources.DOOR_ITEM_SHOP, ACTION_DOOR_SHOP, true);
         overlay.addItem("shop_items.bin", 42, GameResources.DOOR_ITEM_GAME, ACTION_TETRIS_MENU, true);
         overlay.addItem("shop_items.bin", 43, GameResources.DOOR_ITEM_GAME, ACTION_BALLS_MENU, true);
         overlay.layoutItems(cursorX - tileMap.scrollX, cursorY - tileMap.scrollY);
         return;
      }

      if (action == ACTION_ACTIVITY_14) {
         girl.setPendingAction(14);
         return;
      }

      if (action == ACTION_ACTIVITY_15) {
         girl.setPendingAction(15);
         return;
      }

      if (action == ACTION_ACTIVITY_16) {
         girl.setPendingAction(16);
         return;
      }

      if (action == ACTION_TRAINING) {
         girl.setPendingAction(17);
         return;
      }

      if (action == ACTION_HOOP) {
         girl.setPendingAction(18);
         return;
      }

      if (action == ACTION_BALL) {
         girl.setPendingAction(19);
         return;
      }

      if (action == ACTION_SCENE) {
         girl.setPendingAction(26);
         return;
      }

      if (action == ACTION_STUDIO_WINDOW) {
         girl.setPendingAction(9);
         return;
      }

      // Marks the head gift as shown and advances the head with wrap, so 120 becomes 0. An empty
      // ring ends the popup; otherwise the next gift's text replaces the current one. Every queued
      // gift passes through here, so each one gets marked shown.
      if (action == ACTION_GIFT_NEXT) {
         giftShown[giftQueue[giftHead++]] = true;
         giftHead %= giftQueue.length;

         if (giftTail == giftHead) {
            giftActive = false;
         } else {
            giftText.setIndex(giftIds[giftQueue[giftHead]]);
            giftPopup.resetScroll();
         }

         markDirty();
         return;
      }

      // Each group panel lists its five awards, with frame 10 for unlocked and 9 for locked. Back
      // posts ACTION_AWARDS, which re-enters stateAwards and rebuilds that panel.
      if (action == ACTION_AWARD_GROUP_0) {
         inventoryPanel = new ItemStrip(this, Resources.font, GameResources.AWARD_GROUP_0, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         inventoryPanel.setRightIcon(GameResources.CMD_BACK, ACTION_AWARDS);
         MenuItem.create(inventoryPanel, GameResources.AWARD_0_0, "award.bin", unlocked[0][0] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_0_1, "award.bin", unlocked[0][1] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_0_2, "award.bin", unlocked[0][2] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_0_3, "award.bin", unlocked[0][3] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_0_4, "award.bin", unlocked[0][4] ? 10 : 9);
         changeState(stateAwardGroup);
         return;
      }

      if (action == ACTION_AWARD_GROUP_1) {
         inventoryPanel = new ItemStrip(this, Resources.font, GameResources.AWARD_GROUP_1, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         inventoryPanel.setRightIcon(GameResources.CMD_BACK, ACTION_AWARDS);
         MenuItem.create(inventoryPanel, GameResources.AWARD_1_0, "award.bin", unlocked[1][0] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_1_1, "award.bin", unlocked[1][1] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_1_2, "award.bin", unlocked[1][2] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_1_3, "award.bin", unlocked[1][3] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_1_4, "award.bin", unlocked[1][4] ? 10 : 9);
         changeState(stateAwardGroup);
         return;
      }

      if (action == ACTION_AWARD_GROUP_2) {
         inventoryPanel = new ItemStrip(this, Resources.font, GameResources.AWARD_GROUP_2, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         inventoryPanel.setRightIcon(GameResources.CMD_BACK, ACTION_AWARDS);
         MenuItem.create(inventoryPanel, GameResources.AWARD_2_0, "award.bin", unlocked[2][0] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_2_1, "award.bin", unlocked[2][1] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_2_2, "award.bin", unlocked[2][2] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_2_3, "award.bin", unlocked[2][3] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_2_4, "award.bin", unlocked[2][4] ? 10 : 9);
         changeState(stateAwardGroup);
         return;
      }

      if (action == ACTION_AWARD_GROUP_3) {
         inventoryPanel = new ItemStrip(this, Resources.font, GameResources.AWARD_GROUP_3, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         inventoryPanel.setRightIcon(GameResources.CMD_BACK, ACTION_AWARDS);
         MenuItem.create(inventoryPanel, GameResources.AWARD_3_0, "award.bin", unlocked[3][0] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_3_1, "award.bin", unlocked[3][1] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_3_2, "award.bin", unlocked[3][2] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_3_3, "award.bin", unlocked[3][3] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_3_4, "award.bin", unlocked[3][4] ? 10 : 9);
         changeState(stateAwardGroup);
         return;
      }

      if (action == ACTION_AWARD_GROUP_4) {
         inventoryPanel = new ItemStrip(this, Resources.font, GameResources.AWARD_GROUP_4, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         inventoryPanel.setRightIcon(GameResources.CMD_BACK, ACTION_AWARDS);
         MenuItem.create(inventoryPanel, GameResources.AWARD_4_0, "award.bin", unlocked[4][0] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_4_1, "award.bin", unlocked[4][1] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_4_2, "award.bin", unlocked[4][2] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_4_3, "award.bin", unlocked[4][3] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_4_4, "award.bin", unlocked[4][4] ? 10 : 9);
         changeState(stateAwardGroup);
         return;
      }

      if (action == ACTION_AWARD_GROUP_5) {
         inventoryPanel = new ItemStrip(this, Resources.font, GameResources.AWARD_GROUP_5, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         inventoryPanel.setRightIcon(GameResources.CMD_BACK, ACTION_AWARDS);
         MenuItem.create(inventoryPanel, GameResources.AWARD_5_0, "award.bin", unlocked[5][0] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_5_1, "award.bin", unlocked[5][1] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_5_2, "award.bin", unlocked[5][2] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_5_3, "award.bin", unlocked[5][3] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_5_4, "award.bin", unlocked[5][4] ? 10 : 9);
         changeState(stateAwardGroup);
         return;
      }

      if (action == ACTION_AWARD_GROUP_6) {
         inventoryPanel = new ItemStrip(this, Resources.font, GameResources.AWARD_GROUP_6, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         inventoryPanel.setRightIcon(GameResources.CMD_BACK, ACTION_AWARDS);
         MenuItem.create(inventoryPanel, GameResources.AWARD_6_0, "award.bin", unlocked[6][0] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_6_1, "award.bin", unlocked[6][1] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_6_2, "award.bin", unlocked[6][2] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_6_3, "award.bin", unlocked[6][3] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_6_4, "award.bin", unlocked[6][4] ? 10 : 9);
         changeState(stateAwardGroup);
         return;
      }

      if (action == ACTION_AWARD_GROUP_7) {
         inventoryPanel = new ItemStrip(this, Resources.font, GameResources.AWARD_GROUP_7, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, 0);
         inventoryPanel.setRightIcon(GameResources.CMD_BACK, ACTION_AWARDS);
         MenuItem.create(inventoryPanel, GameResources.AWARD_7_0, "award.bin", unlocked[7][0] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_7_1, "award.bin", unlocked[7][1] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_7_2, "award.bin", unlocked[7][2] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_7_3, "award.bin", unlocked[7][3] ? 10 : 9);
         MenuItem.create(inventoryPanel, GameResources.AWARD_7_4, "award.bin", unlocked[7][4] ? 10 : 9);
         changeState(stateAwardGroup);
         return;
      }

      // Ignored while the girl is already doing action 30. Otherwise the slot's item is stored in
      // popupTarget and the question panel opens.
      if (action == ACTION_ADMIRER_0) {
         if (girl.actionId != 30) {
            popupTarget = studio.getBagItem(0);
            changeState(stateAdmirerAsk);
         }
         return;
      }

      if (action == ACTION_ADMIRER_1) {
         if (girl.actionId != 30) {
            popupTarget = studio.getBagItem(1);
            changeState(stateAdmirerAsk);
         }
         return;
      }

      if (action == ACTION_ADMIRER_2) {
         if (girl.actionId != 30) {
            popupTarget = studio.getBagItem(2);
            changeState(stateAdmirerAsk);
         }
         return;
      }

      if (action == ACTION_ADMIRER_YES) {
         changeState(stateAdmirerConfirm);
         return;
      }

      // Runs the cloakroom sequence for the chosen admirer; stateAdmirerProgress closes when it
      // finishes.
      if (action == ACTION_ADMIRER_CONFIRM) {
         cloakroom.switchState();
         changeState(stateAdmirerProgress);
      }
   }

   /**
    * Only a running minigame is told about the pause; other states pass nothing on.
    */
   public final void pause() {
      if (currentState == stateBalls) {
         ballsGame.markPauseStart();
      }

      if (currentState == stateTetris) {
         tetrisGame.pause();
      }
   }

   /**
    * Writes the whole apartment state in one fixed order, which load reads back field by field:
    * shop, cloakroom, studio, wardrobe, girl, the dog block, both games, care counters, dirt, gift
    * flags and ring, dirtyDishes, award grid and best score. Fixed-size arrays are written without
    * a length, so their sizes are part of the format.
    */
   public final void save(DataOutputStream stream) throws IOException {
      ShopScreen.saveState(stream);
      CloakroomScreen screen = cloakroom;
      // selections is written without a count; load reads back as many ints as its own array
      // holds.
      stream.writeInt(screen.outfitType);
      stream.writeInt(screen.selectedIndex);

      for (int i = 0; i < screen.selections.length; i++) {
         stream.writeInt(screen.selections[i]);
      }

      // The two jagged arrays are written as an outer count, then each row's count and values, so
      // they load back at any size.
      stream.writeInt(screen.optionIds.length);

      for (int i = 0; i < screen.optionIds.length; i++) {
         stream.writeInt(screen.optionIds[i].length);

         for (int j = 0; j < screen.optionIds[i].length; j++) {
            stream.writeInt(screen.optionIds[i][j]);
         }
      }

      stream.writeInt(screen.itemIds.length);

      for (int i = 0; i < screen.itemIds.length; i++) {
         stream.writeInt(screen.itemIds[i].length);

         for (int j = 0; j < screen.itemIds[i].length; j++) {
            stream.writeInt(screen.itemIds[i][j]);
         }
      }

      studio.saveGame(stream);
      wardrobe.save(stream);
      girl.save(stream);

      // The visitor block is present only when visitorPresent is set. load checks the same flag,
      // which ShopScreen.loadState has already restored, to decide whether to read it.
      if (ShopScreen.enabledC) {
         dog.save(stream);
      }

      ballsGame.save(stream);
      tetrisGame.save(stream);

      stream.writeLong(lastPlantCareTime);
      stream.writeInt(plantCareCount);
      stream.writeInt(aquariumCareCount);
      stream.writeInt(dogPlayCount);
      stream.writeLong(servicesActiveSince);
      for (int i = 0; i < dirtPositions.length; i++) {
         stream.writeInt(dirtPositions[i]);
      }
      stream.writeLong(lastDirtTime);

      // The 121 flags and 121 queue slots, followed by head, tail and the active flag, restore the
      // gift ring exactly.
      for (int i = 0; i < giftShown.length; i++) {
         stream.writeBoolean(giftShown[i]);
      }

      for (int i = 0; i < giftQueue.length; i++) {
         stream.writeInt(giftQueue[i]);
      }

      stream.writeInt(giftHead);
      stream.writeInt(giftTail);
      stream.writeBoolean(giftActive);

      stream.writeInt(dirtyDishes);
      for (int i = 0; i < unlocked.length; i++) {
         for (int j = 0; j < unlocked[i].length; j++) {
            stream.writeBoolean(unlocked[i][j]);
         }
      }

      stream.writeInt(bestScoreValue);
   }

   /**
    * Reads the layout written by save, in the same order. The version byte is passed only to the
    * studio, the girl and the dog.
    */
   public final void load(DataInputStream stream, byte version) throws IOException {
      ShopScreen.loadState(stream);
      CloakroomScreen screen = cloakroom;
      screen.outfitType = stream.readInt();
      screen.selectedIndex = stream.readInt();

      for (int i = 0; i < screen.selections.length; i++) {
         screen.selections[i] = stream.readInt();
      }

      // New arrays are made at the saved sizes, replacing the cloakroom's current ones.
      screen.optionIds = new int[stream.readInt()][];

      for (int i = 0; i < screen.optionIds.length; i++) {
         screen.optionIds[i] = new int[stream.readInt()];

         for (int j = 0; j < screen.optionIds[i].length; j++) {
            screen.optionIds[i][j] = stream.readInt();
         }
      }

      screen.itemIds = new int[stream.readInt()][];

      for (int i = 0; i < screen.itemIds.length; i++) {
         screen.itemIds[i] = new int[stream.readInt()];

         for (int j = 0; j < screen.itemIds[i].length; j++) {
            screen.itemIds[i][j] = stream.readInt();
         }
      }

      studio.loadGame(stream, version);
      wardrobe.load(stream);
      girl.load(stream, version);

      // A fresh dog is made before reading. When the flag is off, no dog is read, and the field
      // keeps its earlier value, which is null until a dog has been loaded.
      if (ShopScreen.enabledC) {
         dog = new DogState();
         dog.load(stream, version);
      }

      ballsGame.load(stream);
      tetrisGame.load(stream);

      lastPlantCareTime = stream.readLong();
      plantCareCount = stream.readInt();
      aquariumCareCount = stream.readInt();
      dogPlayCount = stream.readInt();
      servicesActiveSince = stream.readLong();

      for (int i = 0; i < dirtPositions.length; i++) {
         dirtPositions[i] = stream.readInt();
      }

      lastDirtTime = stream.readLong();

      for (int i = 0; i < giftShown.length; i++) {
         giftShown[i] = stream.readBoolean();
      }

      for (int i = 0; i < giftQueue.length; i++) {
         giftQueue[i] = stream.readInt();
      }

      // The popup text is not updated here; loadResources sets it from giftHead when giftActive is
      // true.
      giftHead = stream.readInt();
      giftTail = stream.readInt();
      giftActive = stream.readBoolean();
      dirtyDishes = stream.readInt();

      for (int i = 0; i < unlocked.length; i++) {
         for (int j = 0; j < unlocked[i].length; j++) {
            unlocked[i][j] = stream.readBoolean();
         }
      }

      bestScoreValue = stream.readInt();
   }

   /**
    * Draws the current state. The restore and loading states share a framed box: frame 4 for the
    * top corners and 5 for the bottom, mirrored for the right side, with filled areas between them
    * and a one-pixel outline that skips the corners.
    */
   protected final void paintContent(Graphics g) {
      if (currentState == stateRestore) {
         // Minus binds tighter than >>, so this is (screenWidth - barWidth) / 2, which centres the
         // box.
         int x = Settings.screenWidth - barWidth >> 1;
         int y = Settings.screenHeight - barHeight >> 1;
         int padding = progressBar.frameWidth(4);

         progressBar.mode = Sprite.TRANS_NONE;
         progressBar.frame = 4;
         progressBar.x = x;
         progressBar.y = y;
         progressBar.paint(g);

         progressBar.mode = Sprite.TRANS_MIRROR;
         progressBar.x = x + barWidth - 1;
         progressBar.paint(g);

         progressBar.mode = Sprite.TRANS_NONE;
         progressBar.frame = 5;
         progressBar.x = x;
         progressBar.y = y + barHeight - padding;
         progressBar.paint(g);

         progressBar.mode = Sprite.TRANS_MIRROR;
         progressBar.x = x + barWidth - 1;
         progressBar.paint(g);

         g.setColor(3414580);
         g.fillRect(x, y + padding, barWidth, barHeight - (padding << 1));
         g.fillRect(x + padding, y, barWidth - (padding << 1), padding);
         g.fillRect(x + padding, y + barHeight - padding, barWidth - (padding << 1), padding);
         g.setColor(11630513);
         g.drawLine(x + padding, y, (x + barWidth) - padding - 1, y);
         g.drawLine(x + barWidth - 1, y + padding, x + barWidth - 1, (y + barHeight) - padding - 1);
         g.drawLine((x + barWidth) - padding - 1, (y + barHeight) - 1, x + padding, (y + barHeight) - 1);
         g.drawLine(x, (y + barHeight) - padding - 1, x, y + padding);
         // The wait caption sits one padding below the top of the box.
         loadingText.paintLines(g, 0, y + padding, 0, 0, 0);

         // A 5-pixel strip along the bottom edge, filled in proportion to loadPercent: a 240-pixel
         // screen at 75 fills 180 pixels.
         g.setColor(16271448);
         g.fillRect(0, Settings.screenHeight - 5, Settings.screenWidth, 5);
         g.setColor(4367826);
         g.fillRect(0, Settings.screenHeight - 5, Settings.screenWidth * loadPercent / 100, 5);
         return;
      } else if (currentState == stateLoading) {
         int x = Settings.screenWidth - barWidth >> 1;
         int y = Settings.screenHeight - barHeight >> 1;
         int padding = progressBar.frameWidth(4);

         progressBar.mode = Sprite.TRANS_NONE;
         progressBar.frame = 4;
         progressBar.x = x;
         progressBar.y = y;
         progressBar.paint(g);

         progressBar.mode = Sprite.TRANS_MIRROR;
         progressBar.x = x + barWidth - 1;
         progressBar.paint(g);

         progressBar.mode = Sprite.TRANS_NONE;
         progressBar.frame = 5;
         progressBar.x = x;
         progressBar.y = y + barHeight - padding;
         progressBar.paint(g);

         progressBar.mode = Sprite.TRANS_MIRROR;
         progressBar.x = x + barWidth - 1;
         progressBar.paint(g);

         g.setColor(3414580);
         g.fillRect(x, y + padding, barWidth, barHeight - (padding << 1));
         g.fillRect(x + padding, y, barWidth - (padding << 1), padding);
         g.fillRect(x + padding, y + barHeight - padding, barWidth - (padding << 1), padding);
         g.setColor(11630513);
         g.drawLine(x + padding, y, (x + barWidth) - padding - 1, y);
         g.drawLine(x + barWidth - 1, y + padding, x + barWidth - 1, (y + barHeight) - padding - 1);
         g.drawLine((x + barWidth) - padding - 1, (y + barHeight) - 1, x + padding, (y + barHeight) - 1);
         g.drawLine(x, (y + barHeight) - padding - 1, x, y + padding);
         // The spinner sits inside the box, and the caption is placed two paddings above the box's
         // bottom edge.
         loadingBar.paint(g);
         loadingText.paintLines(g, 0, (y + barHeight) - (padding << 1) - loadingText.measureLines(0, 0), 0, 0, 0);

         g.setColor(16271448);
         g.fillRect(0, Settings.screenHeight - 5, Settings.screenWidth, 5);
         g.setColor(4367826);
         g.fillRect(0, Settings.screenHeight - 5, Settings.screenWidth * loadPercent / 100, 5);
         return;
      } else if (currentState == stateMain) {
         // Layers from back to front: the map, visible room sprites in array order, dirt (home
         // only), the girl and the dog. Then come either the choice list or the soft-key icons
         // with the bubble, then the cursor, and the gift popup last.
         tileMap.draw(g);
         ItemEntry[] sprites = currentSprites();

         for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].visible) {
               sprites[i].sprite.paint(g);
            }
         }

         if (room == 0) {
            // Each non-zero dirtPositions entry is the x coordinate of a dirt mark in map space.
            // Even slots are drawn on the row at y 145 and odd slots on the row at y 306, both
            // shifted by the current scroll.
            for (int i = 0; i < dirtPositions.length; i++) {
               if (dirtPositions[i] != 0) {
                  dirtSprite.x = dirtPositions[i] - tileMap.scrollX + tileMap.offsetX;

                  if (i % 2 == 0) {
                     dirtSprite.y = 145 - tileMap.scrollY + tileMap.offsetY;
                  } else {
                     dirtSprite.y = 306 - tileMap.scrollY + tileMap.offsetY;
                  }

                  dirtSprite.paint(g);
               }
            }
         }

         girl.draw(g);

         if (room == 0 && dog != null) {
            // Dog positions are stored at 100 per pixel, so a posX of 41250 is map x 412.
            dog.sprite.x = dog.posX / 100 - tileMap.scrollX + tileMap.offsetX;
            dog.sprite.y = dog.posY / 100 - tileMap.scrollY + tileMap.offsetY;
            dog.sprite.paint(g);
         }

         if (overlay != null) {
            overlay.render(g);
         } else {
            // The left soft-key icon is frame 77 when the studio has changes and the room is the
            // home. Otherwise it is a mood frame from stats[3] points: below 50 gives 74, 50 to 75
            // gives 73, and above 75 gives 72. The right icon is frame 75 at the right edge.
            Resources.sprites[anchor].mode = Sprite.TRANS_NONE;

            if (room == 0 && studio.hasChanges()) {
               Resources.sprites[anchor].frame = 77;
            } else {
               if (girl.stats[3] / 10000 < 50) {
                  Resources.sprites[anchor].frame = 74;
               } else if (girl.stats[3] / 10000 <= 75) {
                  Resources.sprites[anchor].frame = 73;
               } else {
                  Resources.sprites[anchor].frame = 72;
               }
            }

            Resources.sprites[anchor].x = 0;
            Resources.sprites[anchor].y = Settings.screenHeight;
            Resources.sprites[anchor].paint(g);
            Resources.sprites[anchor].frame = 75;
            Resources.sprites[anchor].x = Settings.screenWidth;
            Resources.sprites[anchor].paint(g);

            if (hoveredSprite != null) {
               // The bubble slides in over 500 ms, holds until 4500 ms and slides out by 5000 ms,
               // then stays hidden until the hover target changes. With a distance of 40 from
               // ListCell.getBarHeight, 250 ms gives x 20 on the way in, and 4750 ms gives x 20 on
               // the way out.
               long hoverTime = Resources.currentTime - hoverStartTime;

               // slide in, hold, slide out
               if (hoverTime < 500L) {
                  int bubbleWidth = ListCell.getBarHeight(anchor);
                  int x = (int)(bubbleWidth - bubbleWidth * hoverTime / 500L);
                  speechBubble.paint(g, x);
               } else if (hoverTime < 4500L) {
                  speechBubble.paint(g, 0);
               } else if (hoverTime < 5000L) {
                  int bubbleWidth = ListCell.getBarHeight(anchor);
                  int x = (int)(bubbleWidth * (hoverTime - 4000L - 500L) / 500L);
                  speechBubble.paint(g, x);
               }
            }
         }

         // The cursor is hidden while a choice list or gift is up. Frame 71 marks a target under
         // the cursor, and frame 70 marks empty space.
         if (overlay == null && !giftActive) {
            Resources.sprites[anchor].mode = Sprite.TRANS_NONE;

            if (touchingSprite) {
               Resources.sprites[anchor].frame = 71;
            } else {
               Resources.sprites[anchor].frame = 70;
            }

            Resources.sprites[anchor].x = cursorX - tileMap.scrollX;
            Resources.sprites[anchor].y = cursorY - tileMap.scrollY;
            Resources.sprites[anchor].paint(g);
         }

         // Drawn last so it covers everything else.
         if (giftActive) {
            giftPopup.render(g);
         }

         return;
      } else if (currentState == stateProgress) {
         // The remaining states each draw their own child screen or panel. The stats and awards
         // states also draw the gift popup on top, because their update passes the keys to it.
         cloakroom.render(g);
         return;
      } else if (currentState == stateStats) {
         statusMenu.render(g);

         if (giftActive) {
            giftPopup.render(g);
         }

         return;
      } else if (currentState == stateStudio) {
         studio.render(g);
         return;
      } else if (currentState == stateWardrobe) {
         wardrobe.render(g);
         return;
      } else if (currentState == stateShop) {
         shop.render(g);
         return;
      } else if (currentState == stateBallsPurse) {
         Resources.purseScreen.render(g);
         return;
      } else if (currentState == stateBallsMenu) {
         ballsMenu.render(g);
         return;
      } else if (currentState == stateBalls) {
         ballsGame.render(g);
         return;
      } else if (currentState == stateBallsHelp) {
         ballsHelpPanel.render(g);
         return;
      } else if (currentState == stateBallsBuy) {
         purseMenuB.render(g);
         return;
      } else if (currentState == stateTetrisPurse) {
         Resources.purseScreen.render(g);
         return;
      } else if (currentState == stateTetrisMenu) {
         tetrisMenu.render(g);
         return;
      } else if (currentState == stateTetris) {
         tetrisGame.render(g);
         return;
      } else if (currentState == stateTetrisHelp) {
         tetrisHelpPanel.render(g);
         return;
      } else if (currentState == stateTetrisBuy) {
         tileMenuB.render(g);
         return;
      } else if (currentState == stateAwards) {
         awardsPanel.render(g);

         if (giftActive) {
            giftPopup.render(g);
         }

         return;
      } else if (currentState == stateAwardGroup) {
         inventoryPanel.render(g);
         return;
      } else if (currentState == stateAdmirerAsk) {
         admirerAskPanel.render(g);
         return;
      } else if (currentState == stateAdmirerConfirm) {
         admirerConfirmPanel.render(g);
         return;
      } else if (currentState == stateAdmirerProgress) {
         cloakroom.render(g);
         return;
      } else if (currentState == stateNotice) {
         noticePanel.render(g);
         return;
      }
   }
}
