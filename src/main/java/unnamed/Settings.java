/*
 * Holds global runtime options as static fields with built-in defaults. init replaces most of them
 * from config.ini, pushes a few values into RatingsCanvas, then reads the language list from
 * localized.ini. Both files are parsed as key=value pairs. Other classes read these fields
 * directly, such as screenWidth for layout and timeZoneHours for the girl's hour of day.
 */
package unnamed;

import phone.Midlet;

public final class Settings {
   public static boolean useStreamToCreateImage = true;
   public static boolean useCacheImages = true;
   public static boolean testJvmFreeze = false;
   public static boolean useManualRepaintWait = false;
   public static boolean redrawSplash = false;
   public static boolean forceAlpha = false;
   /**
    * Private because it is only folded into hasPointerInput at the end of init.
    */
   private static boolean forceTouch = false;
   public static boolean useManyPlayers = false;
   public static boolean useResetPos = true;
   public static boolean enableStop = false;
   public static int threadPriority = -1;
   public static long stopWait = 1000L;
   public static boolean volumeControl = false;
   public static byte resKey = 97;
   /**
    * Not read from any config file; the girl's starting stats[5] uses it as an hour offset.
    */
   public static int timeZoneHours = 3;
   public static boolean hasPointerInput = true;
   public static int soundLevel = 0;
   public static boolean soundOn = false;
   public static boolean musicOn = false;
   public static boolean vibrationOn = true;
   public static byte languageIndex = -1;
   /**
    * init replaces this with the entries of the localized key.
    */
   public static String[] languages = new String[]{"en"};
   public static short screenWidth = 176;
   public static short screenHeight = 208;
   public static int softkey1 = -6;
   public static int softkey11 = 0;
   public static int softkey2 = -7;
   public static int softkey22 = 0;
   public static int softkey3 = 0;
   public static int deleteKey = -8;
   /**
    * Holds whichever file is being parsed and is set to null after each file.
    */
   private static ConfigFile config = null;

   /**
    * Must run after Midlet.canvas exists, because the pointer check below reads it. Each
    * default passed to getIntParam matches the field's initial value.
    */
   public static void init() {
      config = ConfigFile.load("config.ini", '=');
      resKey = (byte)config.getIntParam("res_key", resKey);
      useStreamToCreateImage = config.getIntParam("use_stream_to_create_image", 1) == 1;
      testJvmFreeze = config.getIntParam("test_jvm_freeze", 0) == 1;
      useManualRepaintWait = config.getIntParam("use_manual_repaint_wait", 0) == 1;
      config.getIntParam("fatal_err_on_jpg_load", 0);
      redrawSplash = config.getIntParam("redraw_splash", 0) == 1;
      forceAlpha = config.getIntParam("force_alpha", 0) == 1;
      forceTouch = config.getIntParam("force_touch", 0) == 1;
      useManyPlayers = config.getIntParam("use_many_players", 0) == 1;
      useResetPos = config.getIntParam("use_reset_pos", 1) == 1;
      enableStop = config.getIntParam("enable_stop", 0) == 1;
      // Maps the code to a thread priority: 1 gives 1, 2 gives 5, 3 gives 10, and any other value gives -1.
      switch(config.getIntParam("use_thread", -1)) {
      case 1:
         threadPriority = 1;
         break;
      case 2:
         threadPriority = 5;
         break;
      case 3:
         threadPriority = 10;
         break;
      default:
         threadPriority = -1;
      }

      // The int read here widens to the long field.
      stopWait = config.getIntParam("stop_wait", 1000);
      volumeControl = config.getIntParam("volume_control", 0) == 1;
      softkey1 = config.getIntParam("softkey1", -6);
      softkey11 = config.getIntParam("softkey11", 0);
      softkey2 = config.getIntParam("softkey2", -7);
      softkey22 = config.getIntParam("softkey22", 0);
      softkey3 = config.getIntParam("softkey3", 0);
      deleteKey = config.getIntParam("deletekey", -8);
      // These values are written into RatingsCanvas rather than kept here.
      RatingsCanvas.seriesId = config.getIntParam("series_id", 0);
      RatingsCanvas.avatarSetId = config.getIntParam("avatars_id", 100);
      // The stored values are cast to short, and the current values serve as the defaults.
      screenWidth = (short)config.getIntParam("scr_width", screenWidth);
      screenHeight = (short)config.getIntParam("scr_height", screenHeight);
      // The parsed file is released and collection requested before the second file loads.
      config = null;
      System.gc();
      config = ConfigFile.load("localized.ini", '=');
      String localized;
      if((localized = config.getParam("localized")) != null) {
         String remaining = localized;
         int count = 1;
         int length;
         String[] parts;
         // An empty value leaves parts null, which causes the exception below.
         if((length = remaining.length()) == 0) {
            parts = null;
         } else {
            int index;
            // The count is the number of ';' characters plus one, so empty entries are kept: "en;"
            // gives "en" and "".
            for(index = 0; index < length; ++index) {
               if(remaining.charAt(index) == ';') {
                  ++count;
               }
            }

            parts = new String[count];

            // split the ';'-separated list from the end
            while(--count > 0) {
               parts[count] = remaining.substring(remaining.lastIndexOf(';') + 1);
               remaining = remaining.substring(0, remaining.lastIndexOf(';'));
            }

            parts[0] = remaining;
         }

         if((languages = parts) == null) {
            throw new RuntimeException("Settings.init: parameter \'localized\' in localized.ini is empty!");
         } else {
            config = null;
            System.gc();
            // force_alpha overrides GameCanvas.rgbSupported to true and never sets it to false.
            if(forceAlpha) {
               GameCanvas.rgbSupported = true;
            }

            // force_touch enables pointer input even when the canvas reports no pointer events.
            hasPointerInput = Midlet.canvas.hasPointerEvents() || Midlet.canvas.hasPointerMotionEvents() || forceTouch;
         }
      } else {
         throw new RuntimeException("Settings.init: can\'t get parameter \'localized\' from localized.ini!");
      }
   }
}
