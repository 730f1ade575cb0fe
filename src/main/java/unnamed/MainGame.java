/*
 * Runs the whole application as a state machine whose byte ids are stepped through by update() on
 * each tick and drawn by paintContent(). Startup goes through logo images, the saved-record load,
 * an optional language pick, the splash, a loading bar, language and UI setup and a title screen,
 * and then reaches the menu screens and the game scene. Menu rows, popups and choice items report
 * back through update(Object, int) with the action ids declared here. saveGame writes the settings
 * into a single XOR-wrapped record, and the load state reads it back in the same order. Settings,
 * Resources and KeyState are static and shared with every screen that this class creates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class MainGame extends ScreenBase {

	/**
	 * The counter starts at 1 because stateLogo is fixed at 0. Static initialisers run in textual
	 * order, so each following state gets the next id from 1 to 18 in the order it is declared.
	 * Inserting a state in the middle shifts every later id, including the number that handleError
	 * prints after "Game mode:".
	 */
	private static byte nextStateId = 1;

	private final static byte stateLogo = 0;
	private final static byte stateLoad = nextStateId++;
	private final static byte stateSelect = nextStateId++;
	private final static byte stateSplash = nextStateId++;
	private final static byte stateLoadingBar = nextStateId++;
	private final static byte stateLangInit = nextStateId++;
	private final static byte stateUiInit = nextStateId++;
	private final static byte stateTitle = nextStateId++;
	private final static byte stateMainMenu = nextStateId++;
	private final static byte stateSettings = nextStateId++;
	private final static byte stateHelp = nextStateId++;
	private final static byte stateWapSms = nextStateId++;
	private final static byte stateRanking = nextStateId++;
	private final static byte stateAbout = nextStateId++;
	private final static byte stateStats = nextStateId++;
	private final static byte stateGame = nextStateId++;
	private final static byte stateError = nextStateId++;
	private final static byte stateRatings = nextStateId++;
	private final static byte statePurse = nextStateId++;

	/**
	 * Works like the state counter: actionSoundOn is 0 and the rest take 1 to 22 in declaration
	 * order. These ids are handed to menu rows, popups and choice items and come back through
	 * update(Object, int).
	 */
	private static byte optionCounter = 1;

	private final static byte actionSoundOn = 0;
	private final static byte actionSoundOff = optionCounter++;
	private final static byte actionNewGame = optionCounter++;
	private final static byte actionContinue = optionCounter++;
	private final static byte actionSettings = optionCounter++;
	private final static byte actionRanking = optionCounter++;
	private final static byte actionHelp = optionCounter++;
	private final static byte actionAbout = optionCounter++;
	private final static byte actionWapLink = optionCounter++;
	private final static byte actionBack = optionCounter++;
	private final static byte actionMenu = optionCounter++;
	private final static byte actionOk = optionCounter++;
	private final static byte actionSoundToggle = optionCounter++;
	private final static byte actionMusicToggle = optionCounter++;
	private final static byte actionVibroToggle = optionCounter++;
	private final static byte actionLanguage = optionCounter++;
	private final static byte actionMedals = optionCounter++;
	private final static byte actionStats = optionCounter++;
	private final static byte actionShop = optionCounter++;
	private final static byte actionExit = optionCounter++;
	private final static byte actionResume = optionCounter++;
	private final static byte actionSurvey = optionCounter++;
	private final static byte actionSurveyAccept = optionCounter++;

	private static boolean flagReady = false;

	static {
		new StringBuffer();
	}

	private ScrollList menuPanel = null;
	private ScrollList mainMenu = null;
	private ItemStrip settingsPanel = null;
	private ChoiceItem soundToggle = null;
	private ChoiceItem musicToggle = null;
	private ChoiceItem vibroToggle = null;
	private ChoiceItem langSelect = null;
	private ItemStrip rankingPanel = null;
	private ItemStrip aboutPanel = null;
	private ItemStrip helpPanel = null;
	private ItemStrip errorPanel = null;
	private String wapGamesUrl = "0";
	/**
	 * switchState appends the Questionary-suffix from sms.ini to this base, and the result is
	 * opened when the survey is accepted.
	 */
	private String surveyUrl = "http://survey.example/survey/public/survey.php?name=starsim";
	private String versionText = null;

	private AnimatedSprite splashImage = null;
	private AnimatedSprite logoImage = null;
	/**
	 * Number of the next logo image to try. Files are named logo0.png, logo1.png and so on, and
	 * they are shown in turn until one fails to load.
	 */
	private int logoIndex = 0;
	/**
	 * Resources.currentTime when the current logo appeared, which update compares against 2500 ms.
	 */
	private long logoShownAt = 0L;
	/**
	 * Loading progress from 0 to 100, used as the width fraction of the bar in the loading and
	 * title states.
	 */
	private int loadPercent = 0;

	private WrappedText progressLabel = null;
	private WrappedText errorText = null;

	/**
	 * Set by enterGame and kept in the save record. It adds the New game row and makes Continue
	 * ask for confirmation first.
	 */
	private boolean introDone = false;
	private boolean surveyDone = false;
	/**
	 * Loaded from the slot where saveGame writes Resources.currentTime, so after a load it holds
	 * the time of the last save. Zero disables the wait check on New game.
	 */
	private long nextSurveyTime = 0L;

	private WrappedText[] flagLabels = null;
	private AnimatedSprite[] flagImages = null;
	/**
	 * Index into flagImages and flagLabels of the highlighted language. Arrow keys and taps keep
	 * it within 0 to length minus 1.
	 */
	private byte selectedFlag = 0;
	/**
	 * Taken from the first flag image and used for layout, hit tests and highlight brackets of
	 * every flag.
	 */
	private int flagWidth = 0;
	private int flagHeight = 0;

	private WapSmsScreen wapSmsScreen = null;
	private ApartmentScene apartmentScene = null;
	private RatingsCanvas ratingsScreen = null;

	/**
	 * The area is left at zero here, and switchState later sets it to the full screen size.
	 */
	public MainGame(int x, int y, int w, int h) {
		super(0, 0, 0, 0, 0);
	}

	/**
	 * Sets the full-screen bounds, reads links and the version, and creates the system font and
	 * the sound player. The load states fall back to Resources.systemFont when a bitmap font
	 * fails, so this has to run before update reaches them.
	 */
	public final void switchState() {
		x = 0;
		y = 0;
		width = Settings.screenWidth;
		height = Settings.screenHeight;
		// Parameters in sms.ini are read as key and value pairs split at ':'.
		ConfigFile smsCfg = ConfigFile.loadTrimmed("sms.ini", ':');
		String url = smsCfg.getParam("WAP-Games");
		if(url != null && url != "")
			wapGamesUrl = url;
		url = smsCfg.getParam("Questionary-suffix");
		if(url != null && url != "")
			surveyUrl += url;
		url = Midlet.instance.getAppProperty("MIDlet-Version");
		if(url != null && url != "")
			versionText = url;
		else
			versionText = "?.?.?";
		// This is read after sms.ini, so an application property overrides the address from
		// sms.ini.
		url = Midlet.instance.getAppProperty("WAP-Games");
		if(url != null && url != "")
			wapGamesUrl = url;
		Resources.systemFont = new FontRenderer();
		Resources.music = new SoundPlayer();
	}

	/**
	 * Switches state at once with changeState and marks the intro done. It rebuilds the menu so
	 * the New game row shows on return, stops the music and starts a fresh game in the scene.
	 */
	private void enterGame() {
		super.changeState(stateGame);
		introDone = true;
		buildMainMenu();
		if (Settings.musicOn) {
			Resources.music.stop();
		}
		apartmentScene.newGame();
	}

	public final void goToLogo() {
		super.changeState(stateLogo);
	}

	/**
	 * Runs one tick of the current state. Branches that do setup under transitionPending treat it
	 * as the first tick after a state change, as handleError sets it together with the state.
	 */
	public final void update() {
		if (super.currentState == stateLogo) {
			// In the logo state, cancel quits the application and OK skips straight to loading.
			if (KeyState.cancelPressed) {
				KeyState.clearAll();
				Midlet.stop();
			} else if (KeyState.okPressed) {
				KeyState.clearAll();
				requestState(stateLoad);
			}

			if (logoImage != null) {
				// After 2.5 seconds the logo is dropped, so the next tick tries to load the
				// following logo number.
				if (Resources.currentTime - logoShownAt > 2500L) {
					Resources.clearCache();
					Resources.loadQueued();
					logoImage = null;
					System.gc();
				}
			} else {
				Resources.clearCache();
				// Load errors are swallowed and the result is checked instead. With logo0 and
				// logo1 present, both are shown, and the first tick that fails on logo2 moves on
				// to stateLoad.
				Resources.enqueue("logo" + logoIndex + ".png");
				try {
					Resources.loadQueued();
				} catch (Exception e) {
				}
				if (Resources.getResource("logo" + logoIndex + ".png") == null) {
					requestState(stateLoad);
					return;
				}
				logoImage = new AnimatedSprite("logo" + logoIndex + ".png", 1, 1);
				logoImage.x = (Settings.screenWidth - logoImage.frameWidth(0)) >> 1;
				logoImage.y = (Settings.screenHeight - logoImage.frameHeight(0)) >> 1;
				logoShownAt = Resources.currentTime;
				logoIndex++;
				markDirty();
			}
		} else if (super.currentState == stateLoad) {
			// The scene and screens are created before the record is read, because the load calls
			// below fill their state.
			apartmentScene = new ApartmentScene();

			wapSmsScreen = new WapSmsScreen(super.anchor);
			Resources.purseScreen = new PurseScreen(super.anchor, wapSmsScreen);

			ratingsScreen = new RatingsCanvas(this);
			ratingsScreen.onPause();

			{
				ByteArrayInputStream buf = null;
				DataInputStream dataIn = null;
				RecordStore rs = null;
				try {
					// With create set to false, a missing store throws and the catch leaves every
					// default as it is. A short or broken record stops at the first failing read,
					// and anything already loaded stays applied.
					rs = RecordStore.openRecordStore("game", false);
					byte[] data = rs.getRecord(1);
					buf = new ByteArrayInputStream(data);
					// The key must match the one XorOutputStream uses in saveGame, or every value
					// read here is garbage.
					dataIn = new DataInputStream(new XorInputStream(buf, Settings.resKey));
					// The read order must mirror saveGame exactly: Dialog, purse screen, ratings
					// screen, then the settings block. Any change has to be made on both sides.
					Dialog.load(dataIn);
					Resources.purseScreen.load(dataIn);
					ratingsScreen.loadState(false);
					{
						DataInputStream in = dataIn;
						MainGame g = this;
						byte version;
						// a negative version byte means no settings were stored
						if ((version = in.readByte()) >= 0) {
							Settings.languageIndex = in.readByte();
							g.introDone = in.readBoolean();
							g.surveyDone = in.readBoolean();
							g.nextSurveyTime = in.readLong();
							Settings.soundLevel = in.readInt();
							Settings.soundOn = in.readBoolean();
							Settings.musicOn = in.readBoolean();
							Settings.vibrationOn = in.readBoolean();
							// The scene gets the version byte read above; saveGame always writes
							// 0.
							g.apartmentScene.load(in, version);
						}
					}
				} catch (Exception e) {
				} catch (Throwable t) {
					throw t;
				} finally {
					// Each close has its own try so that a failure in one still lets the others
					// run.
					try {
						if (rs != null) {
							rs.closeRecordStore();
						}
					} catch (Exception e) {
					}
					try {
						if (dataIn != null) {
							dataIn.close();
						}
					} catch (Exception e) {
					}
					try {
						if (buf != null) {
							buf.close();
						}
					} catch (Exception e) {
					}
					System.gc();
				}
			}

			Midlet.updateGame();

			// An index still at -1 after the load means no language is set. With more than one
			// language the player picks one on the flag screen.
			if (Settings.languageIndex == -1 && Settings.languages.length > 1) {
				// Only the English and numeric fonts are loaded here because the language is not
				// known yet. Any failure falls back to the system font.
				TextRenderer lf = new TextRenderer((byte) 3);
				try {
					lf.loadFont("ingame_en.fnt");
					lf.loadFont("ingame_num.fnt");
					Resources.font = lf;
				} catch (Exception e) {
					Resources.font = Resources.systemFont;
				}

				Resources.clearCache();
				// One caption and one flag image per entry in Settings.languages, with all images
				// queued and loaded in a single batch.
				flagLabels = new WrappedText[Settings.languages.length];
				for (int i = 0; i < flagLabels.length; i++) {
					flagLabels[i] = new WrappedText(Resources.font, Settings.languages[i]);
					Resources.enqueue("flag_" + Settings.languages[i] + ".png");
				}
				Resources.loadQueued();
				flagImages = new AnimatedSprite[Settings.languages.length];
				for (int i = 0; i < flagLabels.length; i++) {
					flagImages[i] = new AnimatedSprite("flag_" + Settings.languages[i] + ".png", 1, 1);
					if (flagWidth == 0) {
						flagWidth = flagImages[i].frameWidth(0);
						flagHeight = flagImages[i].frameHeight(0);
					}
					flagLabels[i].layout(flagWidth);
				}

				// Rows are the count divided by three, rounded up; 5 languages give 1 plus 1, so 2
				// rows.
				int rows = flagLabels.length / 3;
				if ((flagLabels.length % 3) != 0) {
					rows++;
				}
				// Screen width minus three flags is split into four gaps. For example, width 240
				// and flag width 60 give (240 - 180) / 4 = 15.
				int hSpacing = (Settings.screenWidth - flagWidth * 3) / 4;
		    	int vSpacing = flagLabels[0].getHeight() >> 1;
				// Centres the whole block of rows vertically, counting one flag, one caption
				// height and vSpacing between rows.
				int yStart = ((Settings.screenHeight - rows * (flagHeight + flagLabels[0].getHeight()) - (rows - 1) * vSpacing) >> 1);
				for (int row = 0; row < rows; row++) {
					// Every row has 3 flags except the last; with 5 languages row 0 gets 3 and row
					// 1 gets 2.
					int itemsInRow = (flagLabels.length - row * 3) > 3 ? 3 : flagLabels.length - row * 3;
					// Each row is centred on its own. Two flags of width 60 with spacing 15 on a
					// 240-wide screen start at (240 - 120 - 15) >> 1 = 52.
					int xStart = ((Settings.screenWidth - flagWidth * itemsInRow - (itemsInRow - 1) * hSpacing) >> 1);
					for (int col = 0; col < itemsInRow; col++) {
						int i = row * 3 + col;
						flagImages[i].x = xStart + col * flagWidth + col * hSpacing;
						// The row pitch is flag height plus caption height plus half a caption,
						// which is the same vSpacing used for yStart.
						flagImages[i].y = yStart + row * (flagHeight + flagLabels[0].getHeight() + (flagLabels[0].getHeight() >> 1));
					}
				}

				requestState(stateSelect);
				return;
			} else if (Settings.languages.length == 1) {
				// With a single language there is nothing to pick, so index 0 is used directly.
				Settings.languageIndex = 0;
			}

			// The chosen language's font is loaded on top of the English and numeric ones. A
			// failure anywhere falls back to the system font.
			try {
				TextRenderer lf = new TextRenderer((byte) 3);
				lf.loadFont("ingame_en.fnt");
				lf.loadFont("ingame_num.fnt");
				lf.loadFont("ingame_" + Settings.languages[Settings.languageIndex] + ".fnt");
				Resources.font = lf;
			} catch (Exception e) {
				Resources.font = Resources.systemFont;
			}

			requestState(stateSplash);
		} else if (super.currentState == stateSelect) {
			// A pointer state of 2 inside a flag's bounds is consumed by setting it to 0. The
			// first tap selects that flag, and a tap on the flag already selected acts as OK.
			if (Settings.hasPointerInput && KeyState.pointerState == 2) {
				for (int j = 0; j < flagImages.length; j++) {
					if (KeyState.pointerX < flagImages[j].x || KeyState.pointerX > (flagImages[j].x + flagWidth) || KeyState.pointerY < flagImages[j].y || KeyState.pointerY > (flagImages[j].y + flagHeight)) {
							continue;
						}
						
						KeyState.pointerState = 0;
						if (selectedFlag != j) {
							selectedFlag = (byte) j;
							markDirty();
							continue;
						}
						
						KeyState.okPressed = true;
				}

			}

			// Right wraps from the last flag back to the first, and left wraps the other way.
			if (KeyState.rightPressed) {
				KeyState.clearAll();
				selectedFlag++;
				if (selectedFlag >= flagLabels.length) {
					selectedFlag = 0;
				}
				markDirty();
			}

			if (KeyState.leftPressed) {
				KeyState.clearAll();
				selectedFlag--;
				if (selectedFlag < 0) {
					selectedFlag = (byte) (flagLabels.length - 1);
				}
				markDirty();
			}

			if (KeyState.upPressed) {
				KeyState.clearAll();
				// Up moves back one row of three and is ignored in the first row.
				if (selectedFlag >= 3) {
					selectedFlag -= 3;
				}
				markDirty();
			}

			if (KeyState.downPressed) {
				KeyState.clearAll();
				// For example, selectedFlag 1 is in row 0, and (0 + 1) * 3 < 5 allows the move down.
				// The result 4 is then clamped to the last flag if the row below is short.
				int maxRow = (selectedFlag / 3) + 1;
				if ((maxRow * 3) < flagLabels.length) {
					selectedFlag += 3;
					if (selectedFlag >= flagLabels.length) {
						selectedFlag = (byte) (flagLabels.length - 1);
					}
					markDirty();
				}
			}

			if (KeyState.okPressed) {
				KeyState.clearAll();
				// The chosen index is stored in Settings before the font for that language is
				// loaded, since both use the same index.
				Settings.languageIndex = selectedFlag;
				Midlet.updateGame();
				if (Resources.font instanceof TextRenderer) {
					try {
						((TextRenderer) Resources.font).loadFont("ingame_" + Settings.languages[Settings.languageIndex] + ".fnt");
					} catch (Exception e) {
						Resources.font = Resources.systemFont;
					}
				}
				requestState(stateSplash);
			}
		} else if (super.currentState == stateSplash) {
			// Cancel quits here too, as in the loading states below.
			if (KeyState.cancelPressed) {
				KeyState.clearAll();
				Midlet.stop();
			}

			// The first tick loads and centres the splash, and the next one records the load start
			// time and moves to the loading bar. A missing splash leaves splashImage unset, and
			// nothing is painted.
			if (!transitionPending) {
				Resources.loadStartTime = System.currentTimeMillis();
				requestState(stateLoadingBar);
			} else {
				Resources.clearCache();
				Resources.enqueue("splash.png");
				try {
					Resources.loadQueued();
				} catch (Exception e1) {
				}
				if (Resources.getResource("splash.png") != null) {
					splashImage = new AnimatedSprite("splash.png", 1, 1);
					splashImage.frame = 0;
					splashImage.x = (Settings.screenWidth - splashImage.frameWidth(0)) >> 1;
					splashImage.y = (Settings.screenHeight - splashImage.frameHeight(0)) >> 1;
				}
				markDirty();
			}
		} else if (super.currentState == stateLoadingBar) {
			if (KeyState.cancelPressed) {
				KeyState.clearAll();
				Midlet.stop();
			}

			// On entering the bar the UI files are queued. When Settings.redrawSplash is set the
			// splash is queued again, since the cache was just cleared and paintContent draws it
			// behind the bar.
			if (transitionPending) {
				Resources.clearCache();
				Resources.enqueue(Theme.uiFiles);
				if (Settings.redrawSplash) {
					Resources.enqueue("splash.png");
				}
			}

			// Progress is polled every tick, and only exactly 100 moves on.
			loadPercent = Resources.getProgress();
			if (loadPercent == 100) {
				requestState(stateLangInit);
			}
			markDirty();
		} else if (super.currentState == stateLangInit) {
			if (KeyState.cancelPressed) {
				KeyState.clearAll();
				Midlet.stop();
			}

			try {
				Resources.loadLanguage();
			} catch (IOException e) {
				// A language load failure becomes a RuntimeException that names the language.
				throw new RuntimeException("Can't init language: " + Settings.languages[Settings.languageIndex]);
			}
			requestState(stateUiInit);
		} else if (super.currentState == stateUiInit) {
			// Only the slot at super.anchor is filled. paintHeader and handleError read that slot.
			Resources.sprites = new AnimatedSprite[2];
			Resources.sprites[super.anchor] = new AnimatedSprite("ingame_gui.bin");

			// Panels are 208 by 260, centred. The vertical centring also leaves room for the bar,
			// so a 320-high screen with a 20-pixel bar gives (320 - 20 - 260) >> 1 = 20.
			Theme.panelWidth = 208;
			Theme.panelX = (width - Theme.panelWidth) >> 1;
			Theme.panelHeight = 260;
			Theme.panelY = (height - ListCell.getBarHeight(super.anchor) - Theme.panelHeight) >> 1;

			apartmentScene.loadResources();
			Resources.purseScreen.switchState();
			ratingsScreen.switchState();

			// Creates menuPanel, which the title state needs for its popup.
			buildMainMenu();

			settingsPanel = new ItemStrip(this, Resources.font, Theme.helpLabel,
					Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight, super.anchor);
			settingsPanel.setRightIcon(Theme.borderStyle, actionOk);

			// With volume control there are six choices, where index 0 means off and 1 to 5 are
			// levels. The start index is soundLevel when sound is on, otherwise 0.
			if (Settings.volumeControl) {
				if (Settings.soundOn) {
					soundToggle = ChoiceItem.create(settingsPanel,
							(new WrappedText(Resources.font, Theme.soundLabel)).toString(),
							new String[] { (new WrappedText(Resources.font, Theme.onText)).toString(), "1", "2",
									"3", "4", "5" },
							Settings.soundLevel, actionSoundToggle);
				} else {
					soundToggle = ChoiceItem.create(settingsPanel,
							(new WrappedText(Resources.font, Theme.soundLabel)).toString(),
							new String[] { (new WrappedText(Resources.font, Theme.onText)).toString(), "1", "2",
									"3", "4", "5" },
							0, actionSoundToggle);
				}
			} else {
				// Without volume control, index 1 means on, matching how actionSoundToggle reads
				// the choice.
				soundToggle = ChoiceItem.create(settingsPanel, Theme.soundLabel, new int[] { Theme.onText, Theme.offText },
						Settings.soundOn ? 1 : 0, actionSoundToggle);
			}
			musicToggle = ChoiceItem.create(settingsPanel, Theme.musicLabel, new int[] { Theme.onText, Theme.offText }, Settings.musicOn ? 1 : 0, actionMusicToggle);
			vibroToggle = ChoiceItem.create(settingsPanel, Theme.vibroLabel, new int[] { Theme.onText, Theme.offText }, Settings.vibrationOn ? 1 : 0, actionVibroToggle);
			// Choice indexes follow Settings.languages, so the selected index is stored directly
			// as languageIndex.
			langSelect = ChoiceItem.create(settingsPanel, (new WrappedText(Resources.font, Theme.languageLabel)).toString(),
					Settings.languages, Settings.languageIndex, actionLanguage);

			rankingPanel = new ItemStrip(this, Resources.font, Theme.aboutLabel, Theme.panelX, Theme.panelY, Theme.panelWidth,
					Theme.panelHeight, super.anchor);
			rankingPanel.setRightIcon(Theme.borderStyle, actionOk);
			TextItem.create(rankingPanel, Theme.rankingTitle, "medals.bin", 0);

			aboutPanel = new ItemStrip(this, Resources.font, Theme.medalsLabel, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight,
					super.anchor);
			aboutPanel.setRightIcon(Theme.borderStyle, actionBack);
			TextItem.create(aboutPanel, Theme.aboutTitle, 0);

			helpPanel = new ItemStrip(this, Resources.font, Theme.shopLabel, Theme.panelX, Theme.panelY, Theme.panelWidth, Theme.panelHeight,
					super.anchor);
			helpPanel.setRightIcon(Theme.borderStyle, actionBack);
			WrappedText versionMessage = new WrappedText(Resources.font, Theme.versionLabel);
			versionMessage.appendText(versionText + " ^");
			// The version string is set first and then the localized text is appended; only the
			// result is added to the panel.
			versionMessage.appendChars(Resources.texts[Theme.versionIndex]);
			TextItem.create(helpPanel, versionMessage.toString(), 0);

			// Second list, shown in stateHelp, that actionBack leads to. Its rows lead to the
			// medals, stats and shop actions.
			mainMenu = new ScrollList(this, Resources.font, super.x, y, width, height, super.anchor);
			mainMenu.setRightSoftkey(Theme.borderStyle, actionOk);
			mainMenu.addRow(Theme.medalsLabel, actionMedals);
			mainMenu.addRow(Theme.statsLabel, actionStats);
			mainMenu.addRow(Theme.shopLabel, actionShop);

			// loadStartTime turns from a start stamp into an elapsed time: stamped at 1000 and
			// finished at 4500, it becomes 3500 ms.
			Resources.loadStartTime = System.currentTimeMillis() - Resources.loadStartTime;
			requestState(stateTitle);
		} else if (super.currentState == stateTitle) {
			if (transitionPending) {
				progressLabel = new WrappedText(Resources.font, Theme.progressLabel);
				progressLabel.layout(Settings.screenWidth);
			}

			// Any key change or a pointer state of 2 leaves the title. With redrawSplash, the UI
			// files are reloaded without the splash and the splash is dropped. The sound question
			// popup reports back as actionSoundOn or actionSoundOff.
			if (KeyState.keyChanged || KeyState.pointerState == 2) {
				KeyState.pointerState = 0;
				KeyState.clearAll();
				if (Settings.redrawSplash) {
					Resources.clearCache();
					Resources.enqueue(Theme.uiFiles);
					Resources.loadQueued();
					splashImage = null;
				}
				menuPanel.openPopup(Theme.soundPrompt, Theme.dialogTitle, actionSoundOn, Theme.dialogYes, actionSoundOff);
				requestState(stateMainMenu);
			}
		} else if (super.currentState == stateMainMenu) {
			// Menu and panel states hand the tick to their widget and repaint only when the widget
			// reports a change.
			menuPanel.update();
			if (menuPanel.isDirty()) {
				markDirty();
			}
		} else if (super.currentState == stateRatings) {
			ratingsScreen.tick();
			if (ratingsScreen.isDirty()) {
				markDirty();
			}
			// When the screen's active flag is set, control returns to the state that was current
			// before.
			if (ratingsScreen.active) {
				requestState(super.previousState);
			}
		} else if (super.currentState == stateSettings) {
			// On entry the choices are synced with Settings, which the sound popup or a loaded
			// record may have changed since they were built.
			if (transitionPending) {
				if (Settings.volumeControl) {
					if (Settings.soundOn) {
						// A level of 0 with sound on is raised to 1 so that the choice doesn't
						// land on index 0, which means off.
						if (Settings.soundLevel == 0) {
							Settings.soundLevel = 1;
						}
						soundToggle.setSelected(Settings.soundLevel);
					} else {
						soundToggle.setSelected(0);
					}
				} else {
					soundToggle.setSelected(Settings.soundOn ? 1 : 0);
				}
				musicToggle.setSelected(Settings.musicOn ? 1 : 0);
				vibroToggle.setSelected(Settings.vibrationOn ? 1 : 0);
				langSelect.setSelected(Settings.languageIndex);
			}

			settingsPanel.updateState();
			if (settingsPanel.isDirty()) {
				markDirty();
			}
		} else if (super.currentState == stateHelp) {
			mainMenu.update();
			if (mainMenu.isDirty()) {
				markDirty();
			}
		} else if (super.currentState == stateWapSms) {
			wapSmsScreen.tick();
			if (wapSmsScreen.isDirty()) {
				markDirty();
			}
			if (wapSmsScreen.active) {
				requestState(super.previousState);
			}
		} else if (super.currentState == stateRanking) {
			rankingPanel.updateState();
			if (rankingPanel.isDirty()) {
				markDirty();
			}
		} else if (super.currentState == stateAbout) {
			aboutPanel.updateState();
			if (aboutPanel.isDirty()) {
				markDirty();
			}
		} else if (super.currentState == stateStats) {
			helpPanel.updateState();
			if (helpPanel.isDirty()) {
				markDirty();
			}
		} else if (super.currentState == stateGame) {
			apartmentScene.tick();
			if (apartmentScene.isDirty()) {
				markDirty();
			}
			// When the scene's active flag is set, play ends and the main menu comes back.
			if (apartmentScene.active) {
				requestState(stateMainMenu);
			}
		} else if (super.currentState == stateError) {
			if (errorPanel != null) {
				errorPanel.updateState();
			}
			// The '0' key matches the "Press [0] to exit" text.
			if (KeyState.keyChanged && KeyState.lastKey == GameCanvas.KEY_NUM0) {
				Midlet.stop();
			}
		} else if (super.currentState == statePurse) {
			// When the purse screen finishes, the return takes priority and its dirty flag is not
			// checked on that tick.
			Resources.purseScreen.tick();
			if (Resources.purseScreen.active) {
				requestState(super.previousState);
			} else if (Resources.purseScreen.isDirty()) {
				markDirty();
			}
		}
	}

	/**
	 * Builds a new list each time, so its rows reflect the current introDone, surveyDone and WAP
	 * address. It is called at UI setup, on entering the game and after the survey is accepted.
	 */
	private void buildMainMenu() {
		menuPanel = new ScrollList(this, Resources.font, super.x, y, width, height, super.anchor);
		menuPanel.setRightSoftkey(Theme.menuLabel, actionMenu);
		// offer the survey once a week until it has been taken
		if (!surveyDone && (Resources.currentTime - ApartmentScene.girl.gameStartTime) > 604800000L) {
			menuPanel.addRow(Theme.surveyLabel, actionSurvey);
		}
		if (introDone) {
			menuPanel.addRow(Theme.newGameLabel, actionNewGame);
		}
		menuPanel.addRow(Theme.continueLabel, actionContinue);
		menuPanel.addRow(Theme.settingsLabel, actionSettings);
		menuPanel.addRow(Theme.rankingLabel, actionRanking);
		menuPanel.addRow(Theme.helpLabel, actionHelp);
		menuPanel.addRow(Theme.aboutLabel, actionAbout);
		// A WAP address of "0", as when neither sms.ini nor the application properties give one,
		// hides the link row.
		if (!wapGamesUrl.trim().equals("0")) {
			menuPanel.addRow(Theme.wapLinkLabel, actionWapLink);
		}
		menuPanel.addRow(Theme.backLabel, actionBack);
		menuPanel.addRow(Theme.menuLabel, actionMenu);
	}

	/**
	 * Dispatches action ids coming from menu rows, popup buttons and choice items, with one branch
	 * per id.
	 */
	public final void update(Object callerRow, int actionID) {
		if (actionID == actionMenu) {
			// The exit popup reports actionExit to quit or actionOk to close it.
			menuPanel.openPopup(Theme.exitPrompt, Theme.dialogTitle, actionExit, Theme.dialogYes, actionOk);
		} else if (actionID == actionNewGame) {
			// While a nonzero nextSurveyTime is still ahead of the current time, New game shows a
			// wait popup instead of starting.
			if (nextSurveyTime != 0L && Resources.currentTime < nextSurveyTime) {
				menuPanel.openPopup(Theme.waitPrompt, Theme.waitTitle, actionOk, -1, -1);
			} else {
				super.changeState(stateGame);
				apartmentScene.continueGame();
			}
		} else if (actionID == actionContinue) {
			// Continue asks for confirmation once the intro is done, and its accept action,
			// actionResume, reaches enterGame. Otherwise enterGame runs straight away.
			if (introDone) {
				menuPanel.openPopup(Theme.resumePrompt, Theme.dialogTitle, actionResume, Theme.dialogYes, actionOk);
			} else {
				enterGame();
			}
		} else if (actionID == actionSettings) {
			// This row leads to the purse screen, which is resumed before the state request.
			Resources.purseScreen.resume();
			requestState(statePurse);
		} else if (actionID == actionRanking) {
			ratingsScreen.onPause();
			requestState(stateRatings);
		} else if (actionID == actionHelp) {
			requestState(stateSettings);
		} else if (actionID == actionAbout) {
			requestState(stateRanking);
		} else if (actionID == actionWapLink) {
			// The menu state is requested first, so the menu is shown if the link cannot be
			// opened. A true return from requestUrl ends the application.
			requestState(stateMainMenu);
			if (Midlet.requestUrl(wapGamesUrl)) {
				Midlet.updateGame();
				Midlet.stop();
			} else {
				markDirty();
			}
		} else if (actionID == actionSurvey) {
			menuPanel.openPopup(Theme.surveyPrompt, Theme.dialogTitle, actionSurveyAccept, Theme.dialogYes, actionOk);
		} else if (actionID == actionSurveyAccept) {
			// The flag is set before the menu is rebuilt, so the survey row is gone on return.
			surveyDone = true;
			Midlet.updateGame();
			buildMainMenu();
			requestState(stateMainMenu);
			if (Midlet.requestUrl(surveyUrl)) {
				Midlet.updateGame();
				Midlet.stop();
			} else {
				markDirty();
			}
		} else if (actionID == actionBack) {
			requestState(stateHelp);
		} else if (actionID == actionOk) {
			// Clearing the popup closes it.
			menuPanel.popup = null;
			requestState(stateMainMenu);
		} else if (actionID == actionSoundToggle) {
			if (Settings.volumeControl) {
				// The level 0 to 5 is scaled by 20 into a volume from 0 to 100; level 3 gives 60.
				Settings.soundLevel = soundToggle.selected;
				Settings.soundOn = Settings.soundLevel > 0;
				SoundPlayer.setVolume(Settings.soundLevel * 20);
			} else {
				Settings.soundOn = soundToggle.selected == 1;
			}
			// The sounds are loaded only if sound is now on and nothing is loaded yet.
			if ((Settings.soundOn && !SoundPlayer.loaded)) {
				Resources.music.load(Theme.soundNames, Settings.useManyPlayers, Settings.threadPriority,
						Settings.useResetPos, Settings.enableStop);
			}
		} else if (actionID == actionMusicToggle) {
			// Index 1 means on, as for the sound choice without volume control.
			Settings.musicOn = musicToggle.selected == 1;
			if (Settings.musicOn) {
				if (!SoundPlayer.loaded) {
					Resources.music.load(Theme.soundNames, Settings.useManyPlayers, Settings.threadPriority,
							Settings.useResetPos, Settings.enableStop);
				}
				if (Settings.soundOn) {
					Resources.music.stop();
				}
			} else if (Resources.music != null) {
				Resources.music.stop();
			}
		} else if (actionID == actionVibroToggle) {
			Settings.vibrationOn = vibroToggle.selected == 1;
			if (Settings.vibrationOn) {
				// A short 500 ms buzz confirms that vibration is now on.
				Midlet.vibrate(500);
			}
		} else if (actionID == actionLanguage) {
			// Only the index is stored; fonts and texts are not reloaded here.
			Settings.languageIndex = (byte) langSelect.selected;
		} else if (actionID == actionMedals) {
			requestState(stateAbout);
		} else if (actionID == actionStats) {
			wapSmsScreen.switchState();
			requestState(stateWapSms);
		} else if (actionID == actionShop) {
			requestState(stateStats);
		} else if (actionID == actionExit) {
			Midlet.updateGame();
			Midlet.stop();
		} else if (actionID == actionResume) {
			enterGame();
		} else if (actionID == actionSoundOn) {
			// The default level after answering yes is 2. The sound choice takes that level as its
			// index with volume control, or index 1 otherwise.
			Settings.soundOn = true;
			Settings.musicOn = true;
			Settings.soundLevel = 2;
			if (Settings.volumeControl) {
				soundToggle.setSelected(Settings.soundLevel);
			} else {
				soundToggle.setSelected(1);
			}
			musicToggle.setSelected(1);
			Resources.music.load(Theme.soundNames, Settings.useManyPlayers, Settings.threadPriority,
					Settings.useResetPos, Settings.enableStop);
			menuPanel.popup = null;
			requestState(stateMainMenu);
		} else if (actionID == actionSoundOff) {
			// Answering no turns off sound and music and sets both choices to index 0.
			Settings.soundOn = false;
			Settings.musicOn = false;
			soundToggle.setSelected(0);
			musicToggle.setSelected(0);
			menuPanel.popup = null;
			requestState(stateMainMenu);
		}
	}

	/**
	 * Builds the whole record in memory through the XOR stream and then stores it as record 1 of
	 * the "game" store, which is created if missing. Any failure is rethrown as a
	 * RuntimeException.
	 */
	public final void saveGame() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(new XorOutputStream(buf, Settings.resKey));
		RecordStore rs = null;
		try {
			Dialog.save(dataOut);
			Resources.purseScreen.save(dataOut);
			ratingsScreen.saveState(false);

			{
				DataOutputStream out = dataOut;
				MainGame g = this;
				// The version byte 0 is non-negative, so the loader reads the settings block that
				// follows.
				out.writeByte(0);
				out.writeByte(Settings.languageIndex);
				out.writeBoolean(g.introDone);
				out.writeBoolean(g.surveyDone);
				// This slot is read back into nextSurveyTime.
				out.writeLong(Resources.currentTime);
				out.writeInt(Settings.soundLevel);
				out.writeBoolean(Settings.soundOn);
				out.writeBoolean(Settings.musicOn);
				out.writeBoolean(Settings.vibrationOn);
				g.apartmentScene.save(out);
			}

			byte[] data = buf.toByteArray();
			rs = RecordStore.openRecordStore("game", true);
			try {
				// setRecord fails when record 1 does not exist yet. On a new store, addRecord
				// gives the first record id 1, so later saves find it.
				rs.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				try {
					rs.addRecord(data, 0, data.length);
				} catch (Exception e2) {
					throw new RuntimeException("Game.save: can't save to RMS.");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Game.save: can't save to RMS.");
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
			try {
				dataOut.close();
			} catch (Exception e) {
			}
			try {
				buf.close();
			} catch (Exception e) {
			}
			System.gc();
		}
	}

	/**
	 * The scene is paused only while it is the current state. Music is stopped only once sounds
	 * have been loaded.
	 */
	public final void pauseAudio() {
		if (super.currentState == stateGame) {
			apartmentScene.pause();
		}
		if (SoundPlayer.loaded) {
			Resources.music.stop();
		}
	}

	public final void refresh() {
		markDirty();
	}

	public static void releaseResources() {
		Resources.release();
	}

	/**
	 * Draws the current state, with one branch per state as in update. Logo and splash go on
	 * white, and the language picker goes on black.
	 */
	protected final void paintContent(Graphics g) {
		if (super.currentState == stateLogo) {
			if (logoImage != null) {
				g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
				logoImage.paint(g);
			}
		} else if (super.currentState == stateSelect) {
			g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
			
			for (int i = 0; i < flagImages.length; i++) {
				flagImages[i].paint(g);
				
				flagLabels[i].paintLines(g, flagImages[i].x , flagImages[i].y + flagHeight, 0, 0, 0);

				if (selectedFlag == i) {
					// corner brackets around the selected flag
					g.setColor(0xfff945);
					// Each corner bracket is two 3-pixel bars a third of the flag's size, set 5
					// pixels outside it. A 60-by-40 flag gets arms of 20 and 13 pixels.
					int xsegment = flagWidth / 3;
					int ysegment = flagHeight / 3;
					
					g.fillRect(flagImages[i].x - 5, flagImages[i].y - 5, xsegment, 3);
					g.fillRect(flagImages[i].x - 5, flagImages[i].y - 5, 3, ysegment);
					g.fillRect(flagImages[i].x + flagWidth - xsegment + 5, flagImages[i].y - 5, xsegment, 3);
					g.fillRect(flagImages[i].x + flagWidth + 2, flagImages[i].y - 5, 3, ysegment);
					g.fillRect(flagImages[i].x - 5, flagImages[i].y + flagHeight + 2, xsegment, 3);
					g.fillRect(flagImages[i].x - 5, flagImages[i].y + flagHeight - ysegment + 5, 3, ysegment);
					g.fillRect(flagImages[i].x + flagWidth - xsegment + 5, flagImages[i].y + flagHeight + 2, xsegment, 3);
					g.fillRect(flagImages[i].x + flagWidth + 2, flagImages[i].y + flagHeight - ysegment + 5, 3, ysegment);
				}
			}
		} else if (super.currentState == stateSplash) {
			if (splashImage != null) {
				g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
				splashImage.paint(g);
			}
		} else if (super.currentState == stateLoadingBar || super.currentState == stateLangInit
				|| super.currentState == stateUiInit) {
			g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
			// The bar is 5 pixels high at the bottom and its width scales with the percent: 240
			// wide at 50 percent gives 120.
			if (Settings.redrawSplash) {
				splashImage.paint(g);
			}
			g.setColor(0x42a5d2);
			g.fillRect(0, Settings.screenHeight - 5, Settings.screenWidth * loadPercent / 100, 5);
		} else if (super.currentState == stateTitle) {
			g.setColor(0x42a5d2);
			g.fillRect(0, Settings.screenHeight - 5, Settings.screenWidth * loadPercent / 100, 5);
			// The progress text sits just above the bar.
			progressLabel.paint(g, 0,
					Settings.screenHeight - 5 - progressLabel.getHeight(),
					0);
		} else if (super.currentState == stateMainMenu) {
			menuPanel.render(g);
		} else if (super.currentState == stateRatings) {
			paintHeader(g);
			ratingsScreen.render(g);
		} else if (super.currentState == stateSettings) {
			paintHeader(g);
			settingsPanel.render(g);
		} else if (super.currentState == stateHelp) {
			mainMenu.render(g);
		} else if (super.currentState == stateRanking) {
			paintHeader(g);
			rankingPanel.render(g);
		} else if (super.currentState == stateAbout) {
			paintHeader(g);
			aboutPanel.render(g);
		} else if (super.currentState == stateStats) {
			paintHeader(g);
			helpPanel.render(g);
		} else if (super.currentState == stateWapSms) {
			paintHeader(g);
			wapSmsScreen.render(g);
		} else if (super.currentState == stateGame) {
			paintHeader(g);
			apartmentScene.render(g);
		} else if (super.currentState == stateError) {
			if (errorPanel != null) {
				paintHeader(g);
				errorPanel.render(g);
			} else {
				// The system font draws in white, so the text goes on black.
				g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
				errorText.paint(g, 0, 0, 1);
			}
		} else if (super.currentState == statePurse) {
			paintHeader(g);
			Resources.purseScreen.render(g);
		}
	}

	/**
	 * Tiles frame 10 of the UI sprite across the top. Dividing the width by the tile width and
	 * adding one covers the remainder, so width 240 with 50-pixel tiles draws 5 tiles over 250
	 * pixels.
	 */
	private void paintHeader(Graphics g) {
		Resources.sprites[super.anchor].frame = 10;
		Resources.sprites[super.anchor].mode = Sprite.TRANS_NONE;
		Resources.sprites[super.anchor].x = super.x;
		Resources.sprites[super.anchor].y = y;
		int tileWidth = Resources.sprites[super.anchor].frameWidth(10);
		int tiles = width / tileWidth + 1;
		for (int i = 0; i < tiles; i++) {
			Resources.sprites[super.anchor].x = super.x + tileWidth * i;
			Resources.sprites[super.anchor].paint(g);
		}
		g.setColor(GameResources.backgroundColors[super.anchor]);
		int tileHeight = Resources.sprites[super.anchor].frameHeight(10);
		// Everything below the header strip is filled with the background colour for this screen
		// index.
		g.fillRect(super.x, y + tileHeight, width, height - tileHeight);
	}

	/**
	 * Both getters read from the scene, so they need stateLoad to have created it.
	 */
	public final int getProgress() {
		return apartmentScene.calculateScore();
	}

	public final int getLevel() {
		return apartmentScene.bestScore();
	}

	public final String getVersion() {
		return versionText;
	}

	/**
	 * Only the first error builds a message and switches to stateError; later ones are just
	 * printed. Setting currentState directly makes the switch take effect at once, and
	 * transitionPending marks the state as just entered.
	 */
	public final void handleError(Exception e) {
		e.printStackTrace();
		StringBuffer msg = null;
		if (super.currentState != stateError) {
			msg = new StringBuffer();
			msg.append("Game mode: ").append(super.currentState).append('^');
			msg.append("Exception: ").append(e.toString()).append('^');
			msg.append("Press [0] to exit");
			// The panel needs the UI sprite sheet, and its title -1 keeps it off the text table.
			// An error before the sheet is loaded is shown as plain system-font text instead.
			if (Resources.sprites != null && Resources.sprites[super.anchor] != null) {
				errorPanel = new ItemStrip(this, Resources.systemFont, -1, 0, 0, Settings.screenWidth, Settings.screenHeight, super.anchor);
				errorPanel.addItem(new ScrollList2(errorPanel, new WrappedText(errorPanel.screen, msg.toString()), 10, 1));
			} else {
				errorText = new WrappedText(FontRenderer.getInstance(), msg.toString());
			}
			super.currentState = stateError;
			transitionPending = true;
			markDirty();
		}
	}

}
