/*
 * Runs an online ratings screen as a small state machine: a main menu, registration form, avatar
 * picker, results list, offer dialog and list-choice menu, each selected through ScreenBase's
 * currentState. User actions arrive as numbered events in update(Object, int), which either switch
 * state or call sendRequest. sendRequest serializes a request into the shared requestMessage and
 * starts run on a new thread; run POSTs it and lets parseResponse fill the static arrays. The
 * per-frame update() polls the shared loading, requestType, errorCode and responseState fields to
 * show the outcome once the thread is done. The local profile and the downloaded avatar sheet
 * persist in two record stores through saveState and loadState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class RatingsCanvas extends ScreenBase implements Runnable {
	// Maximum number of entries in one page of results
	private static final int MAX_RESULTS = 10;

	/**
	 * Written into every request after the type-specific fields, followed by avatarSetId and
	 * protocolVersion.
	 */
	public static int seriesId = 0;
	public static int avatarSetId = 100;

	private static int protocolVersion = 1;

	// Position of the first entry of the received results page
	private static int offset = 0;
	/**
	 * Number of entries parsed from the last page, clamped to MAX_RESULTS; they occupy slots 1 to
	 * resultCount of the arrays below.
	 */
	private static int resultCount = 0;

	/**
	 * Kept static so close() can shut the connection from the UI thread on timeout or cancel while
	 * run is still blocked on it.
	 */
	private static HttpConnection connection = null;

	/**
	 * Type of the last request sent; a nonzero value with loading false means an answer is waiting
	 * for update() to handle, after which update() resets it to 0.
	 */
	private static int requestType = 0;
	private static int errorCode = 0;
	/**
	 * First int of a successful reply; update() uses it to pick the popup or screen that follows.
	 */
	private static int responseState = 0;

	private static byte[] requestMessage = null;
	private static byte[] responseMessage = null;

	/**
	 * Set by sendRequest and cleared by run or close; loadTimer stays 0 until run starts, which
	 * keeps the timeout check in update() off until then.
	 */
	private static boolean loading = false;
	private static long loadTimer = 0;

	private static boolean busy = false;

	/**
	 * State returned to when a popup or the offer dialog is dismissed.
	 */
	private static int nextState = 1;

	private static ScrollList menuScreen = null;
	private static ItemStrip registerScreen = null;
	private static SliderItem nameInput = null;
	private static SliderItem nickInput = null;
	private static SliderItem ageInput = null;
	private static ChoiceItem visibilityToggle = null;
	private static ItemStrip avatarScreen = null;
	private static ScrollList listMenuScreen = null;

	private static ItemStrip resultsScreen = null;
	private static ItemStrip offerScreen = null;
	private static WrappedText nameText = null;

	/**
	 * Avatar frame drawn on the menu; the picker stores its grid cursor plus one here.
	 */
	private static int selectedIndex = 0;

	private MainGame game = null;

	private static String[] names = new String[MAX_RESULTS + 1];
	/**
	 * Only slot 0 exists for these fields, so they hold the local player alone and are never
	 * filled from results.
	 */
	private static String[] nicknames = new String[1];
	private static short[] ages = new short[MAX_RESULTS + 1];
	private static boolean[] publicNames = new boolean[1];

	// Slot 0 holds the local player, slots from 1 the received results
	private static int[] userIds = new int[MAX_RESULTS + 1];
	private static int[] avatarIndexes = new int[MAX_RESULTS + 1];
	private static int[] scores = new int[MAX_RESULTS + 1];
	private static int[] sizes = new int[MAX_RESULTS + 1];
	private static int[] medals = new int[MAX_RESULTS + 1];

	private static boolean[] servers = new boolean[1];
	private static boolean[] scoreSubmitted = new boolean[1];

	/**
	 * Slot of the local player used by sendRequest, parseResponse and setBit; the constructor sets
	 * it to 0 and loadState restores it from the profile store.
	 */
	private static int index = 0;
	/**
	 * Sent with each request; parseResponse replaces it when the reply carries a new avatar sheet.
	 */
	private static int avatarVersion = 0;
	private static byte[] avatarData = null;
	private static AnimatedSprite avatarSprite = null;
	private static AnimatedSprite medalSprite = null;
	/**
	 * Cell size of the avatar sheet image; loadState divides the image size by it to get the
	 * sprite's columns and rows.
	 */
	private static int cellWidth = 0;
	private static int cellHeight = 0;
	private static int padding = 0;
	/**
	 * The offer dialog needs both strings non-empty; showGuta becomes true once the player
	 * accepts, and stays so until a different offer arrives.
	 */
	private static String offerUrl = "";
	private static String offerText = "";
	private static boolean offerEnabled = true;
	/**
	 * True while the offer dialog is open; update() then skips handling network results.
	 */
	private static boolean started = false;
	private static boolean showGuta = false;

	/**
	 * Resets only the local player's slot, with the score taken from the game's current level.
	 */
	public RatingsCanvas(MainGame game) {
		super(0, 0, Settings.screenWidth, Settings.screenHeight, 0);
		this.game = game;
		avatarVersion = 0;
		avatarData = null;
		avatarSprite = null;
		offerUrl = (offerText = new String());
		// The bound i <= 0 makes this run once, for slot 0.
		for (int i = 0; i <= 0; i++) {
			index = i - 0;
			names[index] = "";
			nicknames[index] = "";
			ages[index] = -1;
			publicNames[index] = true;
			userIds[index] = 0;
			avatarIndexes[index] = 0;
			scores[index] = this.game.getLevel();
			sizes[index] = 0;
			medals[index] = 0;
			servers[index] = (index != 0);
			scoreSubmitted[index] = false;
		}
		servers[0] = false;
		index = 0;
	}

	/**
	 * Builds the main menu, list menu and registration form; update() and paintContent dereference
	 * these in states 1, 2 and 6, so this must run before those states are reached.
	 */
	public final void switchState() {
		Resources.sprites = new AnimatedSprite[1 + 1];
		Resources.sprites[anchor] = new AnimatedSprite("ingame_gui.bin");

		buildMainMenu();
		listMenuScreen = new ScrollList(this, Resources.font, 0, 0, width,
				height, anchor);
		listMenuScreen.setRightSoftkey(Theme.anchorMode, 6);
		// Each row pairs a text id with the event it fires: 7, 8 and 9 each send a different list
		// request.
		listMenuScreen.addRow(762, 7);
		listMenuScreen.addRow(763, 8);
		listMenuScreen.addRow(764, 9);
		registerScreen = new ItemStrip(this, Resources.font, 732,
				Theme.panelX, Theme.panelY,
				Theme.panelWidth, Theme.panelHeight, anchor);
		registerScreen.setRightIcon(Theme.anchorMode, 6);
		// Event 15 accepts the name and nickname only with 3 to 8 characters.
		nameInput = SliderItem.create(registerScreen, 743, 743, -1, 100, 8,
				(byte) 1);
		nameInput.setValue(names[0]);
		nickInput = SliderItem.create(registerScreen, 744, 744, -1, 100, 8,
				(byte) 1);
		// Event 15 accepts the age only with one or two characters.
		ageInput = SliderItem.create(registerScreen, 760, 760, -1, 100, 2,
				(byte) 3);
		if (ages[0] > 0)
			ageInput.setValue(String.valueOf(ages[0]));
		visibilityToggle = ChoiceItem.create(registerScreen, 761, new int[] {
				758, 759 }, 0, -1);
		visibilityToggle.setSpacing(20);
		// Choice 0 stands for a public name, matching the test in event 15.
		visibilityToggle.setSelected(publicNames[0] ? 0 : 1);
		IconButton.create(registerScreen, 732, 15);
		System.gc();
		medalSprite = new AnimatedSprite("medals.bin");
	}

	/**
	 * Rebuilt after registration and score submission so the register row (event 1) appears only
	 * while the local player has no user id.
	 */
	private void buildMainMenu() {
		menuScreen = new ScrollList(this, Resources.font, x, y, width,
				height, anchor);
		menuScreen.setRightSoftkey(Theme.anchorMode, 0);
		nameText = new WrappedText(Resources.font, names[0]);
		nameText.layout(width);
		if (userIds[0] == 0)
			menuScreen.addRow(732, 1);
		menuScreen.addRow(733, 2);
		menuScreen.addRow(734, 3);
		menuScreen.addRow(737, 4);
		menuScreen.addRow(738, 5);
	}

	public final void onPause() {
		super.changeState(0);
	}

	/**
	 * Runs each frame: first offers the pending offer dialog or handles a finished request, then
	 * updates the screen of the current state.
	 */
	public final void update() {
		if (!started) {
			// The offer opens only when idle with no pending error; offerEnabled then stays false,
			// so it opens at most once per canvas.
			if (offerEnabled && !showGuta && !loading && errorCode == 0
					&& !offerUrl.equals("")
					&& !offerText.equals("")) {
				KeyState.clearHeld();
				// Events 10 and 11 return here when the dialog closes.
				nextState = currentState;
				offerScreen = new ItemStrip(this, Resources.font,
						Theme.titleStyle, Theme.panelX,
						Theme.panelY, Theme.panelWidth,
						Theme.panelHeight, anchor);
				offerScreen.setLeftIcon(Theme.dialogStyle, 10);
				offerScreen.setRightIcon(Theme.titleStyle, 11);
				TextItem.create(offerScreen, offerUrl + " " + offerText,
						0);
				requestState(5);
				offerEnabled = false;
				started = true;
				return;
			}
			if (loading) {
				// Aborts a request still loading 120000 ms (two minutes) after run began; close()
				// then replaces 130 with 120, so the 745 popup is shown.
				if (loadTimer != 0
						&& System.currentTimeMillis() - loadTimer > 120000) {
					loadTimer = 0;
					errorCode = 130;
					close();
				}
			} else if (requestType != 0) {
				closeCurrentPopup();
				if (errorCode != 0) {
					if (errorCode == 120)
						openCurrentPopup(745, Theme.titleStyle, 17, -1, -1);
					else if (errorCode == 150)
						openCurrentPopup(755, Theme.titleStyle, 17, -1, -1);
					else
						openCurrentPopup(740, Theme.titleStyle, 17,
								Theme.waitStyle, 13);
					// A failed registration clears the local id so the menu offers registration
					// again.
					if (requestType == 10 || requestType == 11) {
						userIds[0] = 0;
						nameText.setText(new String());
					}
					nextState = 1;
				} else {
					switch (responseState) {
					// Success with state 0: list requests 80 to 85 open a results screen whose
					// back button goes to the list menu (event 4), requests 90 and 91 one that
					// goes to the main menu (event 6), and anything else returns to the menu.
					case 0:
						if (requestType != 80 && requestType != 82
								&& requestType != 83 && requestType != 81
								&& requestType != 84 && requestType != 85) {
							if (requestType == 90 || requestType == 91) {
								requestState(4);
								if (avatarSprite == null || avatarSprite.frames == null)
									loadState(true);
								resultsScreen = new ItemStrip(this,
										Resources.font, 738,
										Theme.panelX,
										Theme.panelY,
										Theme.panelWidth,
										Theme.panelHeight, anchor);
								resultsScreen.setRightIcon(Theme.anchorMode, 6);
								ListItem.medalSprite = medalSprite;
								ListItem.avatarSprite = avatarSprite;
								// Each row is ranked offset + i; with a server offset of 0, offset
								// becomes 1 and the first row is ranked 1.
								for (int i = 0; i < resultCount; i++)
									ListItem.create(resultsScreen, offset + i,
											names[i + 1], avatarIndexes[i + 1],
											medals[i + 1], scores[i + 1]);
							} else
								requestState(1);
						} else {
							requestState(4);
							if (avatarSprite == null || avatarSprite.frames == null)
								loadState(true);
							resultsScreen = new ItemStrip(this, Resources.font,
									737, Theme.panelX,
									Theme.panelY,
									Theme.panelWidth,
									Theme.panelHeight, anchor);
							resultsScreen.setRightIcon(Theme.anchorMode, 4);
							ListItem.medalSprite = medalSprite;
							ListItem.avatarSprite = avatarSprite;
							for (int i = 0; i < resultCount; i++)
								ListItem.create(resultsScreen, offset + i,
										names[i + 1], avatarIndexes[i + 1],
										medals[i + 1], scores[i + 1]);
						}
						break;
					// After registration the avatar sheet is loaded, and when an id was assigned
					// the menu is rebuilt without the register row and the picker opens with frame
					// 1 preselected.
					case 10:
						openCurrentPopup(747, Theme.titleStyle, 12, -1, -1);
						if (avatarSprite == null || avatarSprite.frames == null)
							loadState(true);
						if (userIds[0] != 0) {
							buildMainMenu();
							if (avatarSprite != null && avatarSprite.frames != null) {
								nextState = 3;
								selectedIndex = 1;
							} else
								nextState = 1;
						}
						break;
					case 20:
						buildMainMenu();
						openCurrentPopup(748, Theme.titleStyle, 12, -1, -1);
						nextState = 1;
						break;
					case 40:
						openCurrentPopup(749, Theme.titleStyle, 12, -1, -1);
						nextState = 2;
						userIds[0] = 0;
						nameText.setText(new String());
						break;
					// Chains straight into request 90 and returns, skipping the reset below;
					// sendRequest overwrites requestType and run clears responseState and
					// errorCode.
					case 110:
					case 120:
						KeyState.clearHeld();
						sendRequest(90);
						return;
					case 210:
						openCurrentPopup(750, Theme.titleStyle, 12, -1, -1);
						nextState = 1;
						break;
					}
				}
				// Reset so each answer is handled exactly once.
				requestType = 0;
				responseState = 0;
				errorCode = 0;
			}
		}
		switch (currentState) {
		// Entry state: moves to the main menu once the screen transition has finished; state 7
		// moves to the registration form the same way.
		case 0:
			if (!transitionPending)
				requestState(1);
			break;
		case 1:
			// On entering the menu, shows the player's own avatar.
			if (transitionPending && userIds[0] != 0)
				selectedIndex = avatarIndexes[0];
			menuScreen.update();
			if (menuScreen.isDirty())
				markDirty();
			break;
		case 2:
			if (transitionPending)
				registerScreen.closePopup();
			registerScreen.updateState();
			if (registerScreen.isDirty())
				markDirty();
			break;
		case 3:
			avatarScreen.updateState();
			if (avatarScreen.isDirty())
				markDirty();
			break;
		case 4:
			resultsScreen.updateState();
			if (resultsScreen.isDirty())
				markDirty();
			break;
		case 5:
			offerScreen.updateState();
			if (offerScreen.isDirty())
				markDirty();
			break;
		case 6:
			listMenuScreen.update();
			if (listMenuScreen.isDirty())
				markDirty();
			break;
		case 7:
			if (!transitionPending)
				requestState(2);
			break;
		}
	}

	/**
	 * Sends the popup to the screen of the current state; states 0 and 7 have no screen, so
	 * nothing opens there.
	 */
	private void openCurrentPopup(int textId, int leftTextId, int leftAction, int rightTextId,
			int rightAction) {
		if (currentState == 1)
			menuScreen.openPopup(textId, leftTextId, leftAction, rightTextId, rightAction);
		else if (currentState == 2)
			registerScreen.openPopup(textId, leftTextId, leftAction, rightTextId, rightAction);
		else if (currentState == 3)
			avatarScreen.openPopup(textId, leftTextId, leftAction, rightTextId, rightAction);
		else if (currentState == 4)
			resultsScreen.openPopup(textId, leftTextId, leftAction, rightTextId, rightAction);
		else if (currentState == 5)
			offerScreen.openPopup(textId, leftTextId, leftAction, rightTextId, rightAction);
		else if (currentState == 6)
			listMenuScreen.openPopup(textId, leftTextId, leftAction, rightTextId, rightAction);
	}

	private void closeCurrentPopup() {
		// The menu's popup is cleared whatever the current state.
		menuScreen.popup = null;
		if (currentState == 2)
			registerScreen.closePopup();
		else if (currentState == 3)
			avatarScreen.closePopup();
		else if (currentState == 4)
			resultsScreen.closePopup();
		else if (currentState == 5)
			offerScreen.closePopup();
		else if (currentState == 6)
			listMenuScreen.popup = null;
	}

	/**
	 * Dispatches the event ids given to rows and buttons when the screens were built.
	 */
	public final void update(Object source, int event) {
		if (event == 0) {
			super.active = true;
		} else if (event == 1) {
			requestState(2);
		} else if (event == 2) {
			if (userIds[0] == 0) {
				requestState(2);
			} else {
				if (avatarSprite == null || avatarSprite.frames == null) {
					loadState(true);
				}
				// The picker opens only once the sheet is decoded.
				if (avatarSprite != null && avatarSprite.frames != null) {
					selectedIndex = avatarIndexes[0];
					requestState(3);
				}
			}
		} else if (event == 3) {
			if (userIds[0] != 0) {
				// Saving first copies game progress into scores[0], which request 20 then sends.
				saveState(false);
				sendRequest(20);
				nextState = 1;
			} else {
				requestState(2);
			}
		} else if (event == 4) {
			requestState(6);
		} else if (event == 5) {
			if (userIds[0] != 0) {
				sendRequest(90);
				nextState = 1;
			} else {
				requestState(2);
			}
		} else if (event == 6) {
			requestState(1);
		} else if (event == 7) {
			sendRequest(82);
		} else if (event == 8) {
			sendRequest(83);
		} else if (event == 9) {
			sendRequest(80);
		} else if (event == 10) {
			// Accepting the offer stores showGuta so it is not shown again; if the platform takes
			// the URL the game stops, otherwise the previous state returns.
			started = false;
			showGuta = true;
			saveState(false);
			if (Midlet.requestUrl(offerUrl)) {
				Midlet.updateGame();
				Midlet.stop();
			} else {
				requestState(nextState);
			}
		} else if (event == 11) {
			started = false;
			requestState(nextState);
		} else if (event == 12) {
			requestState(nextState);
			started = false;
			closeCurrentPopup();
		} else if (event == 13) {
			if (Midlet.requestUrl("http://wap.games.example/gprsjava/")) {
				Midlet.updateGame();
				Midlet.stop();
			}
		} else if (event == 14) {
			// Cancel button of the loading popup; close() ends with errorCode 120.
			close();
		} else if (event == 15) {
			// Any invalid field reopens the form with popup 753, whose button (event 18) closes
			// it.
			SliderItem field = nameInput;
			if (field.value.toString().length() < 3
					|| field.value.toString().length() > 8) {
				registerScreen.openPopup(753,
						Theme.titleStyle, 18, -1, -1);
				return;
			}
			field = nickInput;
			if (field.value.toString().length() < 3
					|| field.value.toString().length() > 8) {
				registerScreen.openPopup(753,
						Theme.titleStyle, 18, -1, -1);
				return;
			}
			field = ageInput;
			if (field.value.toString().length() <= 0
					|| field.value.toString().length() > 2) {
				registerScreen.openPopup(753,
						Theme.titleStyle, 18, -1, -1);
				return;
			}
			// Cleared before sending; sendRequest clears it again and parseResponse fills it from
			// the reply. A non-numeric age becomes -1.
			userIds[0] = 0;
			names[0] = nameInput.value.toString();
			nicknames[0] = nickInput.value.toString();
			try {
				ages[0] = Short.parseShort(ageInput.value.toString());
			} catch (Exception e) {
				ages[0] = -1;
			}
			publicNames[0] = visibilityToggle.selected == 0;
			sendRequest(11);
		} else if (event == 18) {
			registerScreen.closePopup();
		} else if (event == 16) {
			// The grid cursor counts from 0, so cursor 0 is stored as avatar 1.
			selectedIndex = ((ItemGrid) source).cursor + 1;
			nextState = 1;
			avatarIndexes[0] = selectedIndex;
			sendRequest(40);
		} else if (event == 17) {
			requestState(nextState);
			started = false;
			closeCurrentPopup();
		}
	}

	/**
	 * In the menu state a registered player also sees the avatar, the name under it and a row of
	 * medals.
	 */
	public final void paintContent(Graphics g) {
		switch (currentState) {
		case 1:
			menuScreen.render(g);
			if (userIds[0] == 0)
				break;
			if (avatarSprite == null || avatarSprite.frames == null)
				loadState(true);
			avatarSprite.frame = selectedIndex;
			avatarSprite.x = x
					+ (width - avatarSprite.frameWidth(selectedIndex) >> 1);
			avatarSprite.y = y;
			avatarSprite.paint(g);
			nameText.paint(g, x, y
					+ avatarSprite.frameHeight(selectedIndex), 0);
			// Count the earned medals to center their row
			int medalCount = 0;
			// Counts set bits among the low eight bits of medals; for medals 5 (binary 101) it
			// finds 2.
			for (int i = 8; --i >= 0;) {
				if ((medals[index] >> i & 1) == 1)
					medalCount++;
			}
			// Centres the row; >> binds looser than -, so with width 240, 2 medals and frame width
			// 20 this gives x + (240 - 46) / 2 = x + 97.
			int startX = x
					+ (width - medalCount * (medalSprite.frameWidth(medalSprite.frame) + 3) >> 1);
			int j = 0;
			// The row sits below the avatar and the wrapped name.
			medalSprite.y = y + avatarSprite.frameHeight(selectedIndex)
					+ nameText.getHeight();
			for (int i = 0; i < 8; i++) {
				if ((medals[index] >> i & 1) == 1) {
					medalSprite.frame = i;
					medalSprite.x = startX
							+ j
							* (medalSprite.frameWidth(medalSprite.frame) + 3);
					medalSprite.paint(g);
					j++;
				}
			}
			break;
		case 2:
			registerScreen.render(g);
			break;
		case 3:
			avatarScreen.render(g);
			break;
		case 4:
			resultsScreen.render(g);
			break;
		case 5:
			offerScreen.render(g);
			break;
		case 6:
			listMenuScreen.render(g);
			break;
		}
	}

	/**
	 * Worker thread for sendRequest. The request is sent as its length, the bytes and a zero byte;
	 * the reply starts with an error code, and only a 0 code is followed by a length and the body.
	 */
	public final void run() {
		loading = true;
		loadTimer = System.currentTimeMillis();
		errorCode = 0;

		responseState = 0;
		DataInputStream input = null;
		DataOutputStream output = null;
		errorCode = 0;
		try {
			connection = (HttpConnection) Connector
					.open("http://ratings.games.example:8080/ratings");
			connection.setRequestMethod("POST");
			output = new DataOutputStream(
					connection.openOutputStream());
			output.writeInt(requestMessage.length);
			output.write(requestMessage);
			output.write("\0".getBytes());
			output.flush();
			// A non-200 reply leaves input null and errorCode 110, so no body is read.
			if (connection.getResponseCode() != 200) {
				errorCode = 110;
			} else {
				input = connection.openDataInputStream();
				errorCode = input.readInt();
			}
			if (errorCode == 0) {
				int responseMessageLen = input.readInt();
				if (responseMessageLen < 0)
					throw new IOException("Invalid response length");
				responseMessage = null;
				System.gc();
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				int remaining = responseMessageLen;
				// Reads in 1 KB chunks until the announced length arrives; at end of stream it
				// stops early and parses what came.
				while (remaining > 0) {
					int read = input.read(chunk, 0,
							Math.min(chunk.length, remaining));
					if (read < 0)
						break;
					received.write(chunk, 0, read);
					remaining -= read;
				}
				responseMessage = received.toByteArray();
				parseResponse();
			}
		} catch (Exception ex) {
			// Any failure becomes 110 unless the server or close() already set a code.
			if (errorCode == 0)
				errorCode = 110;
		} finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (Exception e) {
			}
			try {
				if (connection != null)
					connection.close();
			} catch (Exception ex) {
				if (errorCode == 0)
					errorCode = 110;
			}
		}
		// Cleared last, so update() sees errorCode and responseState only after they are final.
		loading = false;
	}

	/**
	 * Shows the loading popup (its button fires event 14 to cancel) and builds the body: int 25,
	 * the type, type-specific fields, series, avatar set, protocol version, game version,
	 * avatarVersion, an int 0 and a zero byte.
	 */
	private void sendRequest(int type) {
		openCurrentPopup(739, -1, -1, Theme.menuStyle, 14);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(25);
			dos.writeInt(type);
			switch (type) {
			case 11: {
				dos.writeUTF(names[index]);
				dos.writeUTF(nicknames[index]);
				dos.writeShort(ages[index]);
				dos.writeBoolean(publicNames[index]);
				// A registration request leaves the local id at 0 until the reply supplies one.
				userIds[index] = 0;
			}
				break;
			case 20: {
				dos.writeInt(userIds[index]);
				dos.writeInt(scores[index]);
				dos.writeInt(sizes[index]);
				dos.writeInt(medals[index]);
			}
				break;
			case 40: {
				dos.writeInt(userIds[index]);
				dos.writeInt(avatarIndexes[index]);
			}
				break;
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 90:
			case 91: {
				dos.writeInt(userIds[index]);
				// List requests ask for a page of MAX_RESULTS entries.
				dos.writeInt(MAX_RESULTS);
			}
				break;
			default:
				break;
			}
			dos.writeInt(seriesId);
			dos.writeInt(avatarSetId);
			dos.writeInt(protocolVersion);
			dos.writeUTF(game.getVersion());
			dos.writeInt(avatarVersion);
			dos.writeInt(0);
			dos.write("\0".getBytes());
			// The previous request is dropped before the new array is made, so both buffers need
			// not fit in memory at once.
			requestMessage = null;
			System.gc();
			requestMessage = bos.toByteArray();
			try {
				dos.close();
			} catch (Exception e) {
			}
			try {
				bos.close();
			} catch (Exception e) {
			}
		} catch (Exception ex) {
		}
		// Loading from here on, so update does not take the answer before run has begun
		loadTimer = 0;
		loading = true;
		requestType = type;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Reads responseState, the type-specific fields, then three blocks each behind a boolean: an
	 * avatar index, a new avatar sheet and an offer.
	 */
	private void parseResponse() {
		if (responseMessage == null)
			return;
		try {
			ByteArrayInputStream byteArray = new ByteArrayInputStream(
					responseMessage);
			DataInputStream dataInput = new DataInputStream(byteArray);
			responseState = dataInput.readInt();
			switch (requestType) {
			case 10:
			case 11: {
				userIds[index] = dataInput.readInt();
			}
				break;
			case 20: {
				scoreSubmitted[index] = true;
			}
				break;
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 90:
			case 91: {
				// Stored plus one so rows are ranked from 1 in update().
				offset = dataInput.readInt() + 1;
				resultCount = dataInput.readInt();
				// Keeps the loop within the MAX_RESULTS + 1 slots of the arrays.
				if (resultCount > MAX_RESULTS)
					resultCount = MAX_RESULTS;
				for (int i = 1; i < resultCount + 1; i++) {
					userIds[i] = dataInput.readInt();
					avatarIndexes[i] = dataInput.readInt();
					names[i] = dataInput.readUTF();
					scores[i] = dataInput.readInt();
					sizes[i] = dataInput.readInt();
					medals[i] = dataInput.readInt();
				}
			}
				break;
			default:
				break;
			}
			boolean hasAvatarIndex = dataInput.readBoolean();
			if (hasAvatarIndex) {
				avatarIndexes[index] = dataInput.readInt();
			}
			boolean sheetUpdated = dataInput.readBoolean();
			if (sheetUpdated) {
				avatarVersion = dataInput.readInt();
				cellWidth = dataInput.readInt();
				cellHeight = dataInput.readInt();
				padding = dataInput.readInt();
				int newAvatarDataSize = dataInput.readInt();
				// The whole reply is in memory, so the size cannot exceed the bytes still unread.
				if (newAvatarDataSize < 0
						|| newAvatarDataSize > dataInput.available())
					throw new IOException("Invalid font data size");
				avatarData = null;
				System.gc();
				avatarData = new byte[newAvatarDataSize];
				for (int i = 0; i < newAvatarDataSize; i++)
					avatarData[i] = (byte) dataInput.read();
				// Stores the sheet and the profile, then drops avatarData; loadState(true) decodes
				// it again from the store.
				saveState(true);
			}
			boolean offerUpdated = dataInput.readBoolean();
			if (offerUpdated) {
				String newOfferUrl = dataInput.readUTF();
				String newOfferText = dataInput.readUTF();
				// A different offer resets showGuta so it can be offered again.
				if (!newOfferUrl.equals(offerUrl)
						|| !newOfferText.equals(offerText)) {
					offerUrl = newOfferUrl;
					offerText = newOfferText;
					showGuta = false;
				}
			}
		} catch (Exception ex) {
			// Keeps 150 and reports any other parse failure as 140.
			if (errorCode != 150) {
				errorCode = 140;
			}
		}
	}

	/**
	 * Shuts the shared connection for a timeout or a cancel; it always ends with errorCode 120 and
	 * loading false, so update() shows the 745 popup.
	 */
	private static void close() {
		try {
			if (connection != null)
				connection.close();
			connection = null;
		} catch (Exception ex) {
			errorCode = 110;
		}
		errorCode = 120;
		loading = false;
	}

	/**
	 * Reads record 1 of the avatars or profiles store. Opening with false throws when the store
	 * does not exist, and every failure is rethrown as a RuntimeException.
	 */
	public final void loadState(boolean isAvatarSheet) {
		RecordStore recordStore = null;
		ByteArrayInputStream byteArray = null;
		DataInputStream dataInput = null;
		try {
			recordStore = RecordStore.openRecordStore(isAvatarSheet ? "avatars"
					: "profiles", false);
			byte[] buffer = recordStore.getRecord(1);
			byteArray = new ByteArrayInputStream(buffer);
			dataInput = new DataInputStream(byteArray);
			if (isAvatarSheet) {
				cellWidth = dataInput.readInt();
				cellHeight = dataInput.readInt();
				padding = dataInput.readInt();
				int length = dataInput.readInt();
				avatarData = null;
				System.gc();
				avatarData = new byte[length];
				for (int i = 0; i < length; i++)
					avatarData[i] = (byte) dataInput.read();
				// The sprite gets width / cellWidth columns and height / cellHeight rows; a
				// 160x128 image with 32x32 cells gives 5 by 4 frames.
				Image image = Image.createImage(avatarData, 0, length);
				avatarSprite = new AnimatedSprite(image, image.getWidth()
						/ cellWidth, image.getHeight() / cellHeight);
				avatarScreen = new ItemStrip(this, Resources.font, 741,
						Theme.panelX, Theme.panelY,
						Theme.panelWidth, Theme.panelHeight,
						anchor);
				avatarScreen.setRightIcon(Theme.anchorMode, 6);
				avatarScreen.addItem(new ItemGrid(avatarScreen, avatarSprite, 5, 4, 16));
				// Once decoded, the image bytes are no longer needed.
				avatarData = null;
				System.gc();
			} else {
				// Same field order that saveState writes.
				index = dataInput.readInt();
				avatarVersion = dataInput.readInt();
				offerUrl = dataInput.readUTF();
				offerText = dataInput.readUTF();
				showGuta = dataInput.readBoolean();
				int n = 0;
				// Runs once, for slot 0 only.
				for (int i = 0; i <= n; i++) {
					names[0] = dataInput.readUTF();
					nicknames[0] = dataInput.readUTF();
					ages[0] = dataInput.readShort();
					publicNames[0] = dataInput.readBoolean();
					userIds[0] = dataInput.readInt();
					avatarIndexes[0] = dataInput.readInt();
					scores[0] = dataInput.readInt();
					sizes[0] = dataInput.readInt();
					medals[0] = dataInput.readInt();
					servers[0] = dataInput.readBoolean();
					scoreSubmitted[0] = dataInput.readBoolean();
				}
			}
		} catch (Exception e) {
			Exception ex = e;
			ex.printStackTrace();
			throw new RuntimeException(isAvatarSheet ? "Error loading avatars: "
					+ ex : "Error loading scores: " + ex);
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			try {
				if (dataInput != null)
					dataInput.close();
			} catch (Exception e) {
			}
			try {
				if (byteArray != null)
					byteArray.close();
			} catch (Exception e) {
			}
			System.gc();
		}
	}

	/**
	 * Writes record 1 of the avatars or profiles store in the layout loadState reads; failures are
	 * ignored.
	 */
	public final void saveState(boolean isAvatarSheet) {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteArray);
		RecordStore recordStore = null;
		try {
			byte[] outBytes;
			if (isAvatarSheet) {
				dataOutput.writeInt(cellWidth);
				dataOutput.writeInt(cellHeight);
				dataOutput.writeInt(padding);
				dataOutput.writeInt(avatarData.length);
				dataOutput.write(avatarData);
			} else {
				dataOutput.writeInt(index);
				dataOutput.writeInt(avatarVersion);
				dataOutput.writeUTF(offerUrl);
				dataOutput.writeUTF(offerText);
				dataOutput.writeBoolean(showGuta);
				int n = 0;
				for (int i = 0; i <= n; i++) {
					// Refreshes the local score from the game's progress before it is stored.
					scores[0] = game.getProgress();
					dataOutput.writeUTF(names[0]);
					dataOutput.writeUTF(nicknames[0]);
					dataOutput.writeShort(ages[0]);
					dataOutput.writeBoolean(publicNames[0]);
					dataOutput.writeInt(userIds[0]);
					dataOutput.writeInt(avatarIndexes[0]);
					dataOutput.writeInt(scores[0]);
					dataOutput.writeInt(sizes[0]);
					dataOutput.writeInt(medals[0]);
					dataOutput.writeBoolean(servers[0]);
					dataOutput.writeBoolean(scoreSubmitted[0]);
				}
			}
			outBytes = byteArray.toByteArray();
			recordStore = RecordStore.openRecordStore(isAvatarSheet ? "avatars"
					: "profiles", true);
			try {
				// Record 1 is overwritten when present; in a fresh store the first added record
				// gets id 1, so loadState finds it there.
				recordStore.setRecord(1, outBytes, 0, outBytes.length);
			} catch (Exception e) {
				// No record yet, so create it
				try {
					recordStore.addRecord(outBytes, 0, outBytes.length);
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			try {
				dataOutput.close();
			} catch (Exception e) {
			}
			try {
				byteArray.close();
			} catch (Exception e) {
			}
			System.gc();
		}
		// A sheet save also stores the profile, which carries the avatarVersion parseResponse just
		// updated, and then releases the image bytes.
		if (isAvatarSheet) {
			saveState(false);
			avatarData = null;
			System.gc();
		}
	}

	/**
	 * Sets or clears one medal bit of the local player; bits outside 0 to 31 are ignored. Setting
	 * bit 2 ORs in 4, and only bits 0 to 7 are drawn by paintContent.
	 */
	public static void setBit(int bit, boolean value) {
		if (bit < 0 || bit > 31)
			return;
		if (value)
			medals[index] |= 1 << bit;
		else
			medals[index] &= ~(1 << bit);
	}

}
