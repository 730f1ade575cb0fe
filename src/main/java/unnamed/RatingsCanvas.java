package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class RatingsCanvas extends ScreenBase implements Runnable {
	// Maximum number of entries in one page of results
	private static final int MAX_RESULTS = 10;

	public static int seriesId = 0;
	public static int avatarsId = 100;

	private static int version = 1;

	// Position of the first entry of the received results page
	private static int offset = 0;
	private static int resultCount = 0;

	private static HttpConnection connection = null;

	private static int requestType = 0;
	private static int errorCode = 0;
	private static int responseState = 0;

	private static byte[] requestMessage = null;
	private static byte[] responseMessage = null;

	private static boolean loading = false;
	private static long loadTimer = 0;

	private static boolean busy = false;

	private static int nextState = 1;

	private static ScrollList menuScreen = null;
	private static ItemStrip rankListScreen = null;
	private static SliderItem nameInput = null;
	private static SliderItem rankInput = null;
	private static SliderItem levelInput = null;
	private static ChoiceItem visibilityToggle = null;
	private static ItemStrip rankView = null;
	private static ScrollList playMenuScreen = null;

	private static ItemStrip dialogScreen = null;
	private static ItemStrip profileScreen = null;
	private static WrappedText rankTitleText = null;

	private static int selectedIndex = 0;

	private MainGame game = null;

	private static String[] names = new String[MAX_RESULTS + 1];
	private static String[] nicknames = new String[1];
	private static short[] ranks = new short[MAX_RESULTS + 1];
	private static boolean[] publicNames = new boolean[1];

	// Slot 0 holds the local player, slots from 1 the received results
	private static int[] userIds = new int[MAX_RESULTS + 1];
	private static int[] indexes = new int[MAX_RESULTS + 1];
	private static int[] scores = new int[MAX_RESULTS + 1];
	private static int[] sizes = new int[MAX_RESULTS + 1];
	private static int[] tiers = new int[MAX_RESULTS + 1];

	private static boolean[] servers = new boolean[1];
	private static boolean[] scoreSubmitted = new boolean[1];

	private static int index = 0;
	private static int avatarVersion = 0;
	private static byte[] fontData = null;
	private static AnimatedSprite rankFont = null;
	private static AnimatedSprite titleFont = null;
	private static int frameSize = 0;
	private static int nickHeight = 0;
	private static int padding = 0;
	private static String mobileName = "";
	private static String accountName = "";
	private static boolean offerEnabled = true;
	private static boolean started = false;
	private static boolean showGuta = false;

	public RatingsCanvas(MainGame game) {
		super(0, 0, Settings.screenWidth, Settings.screenHeight, 0);
		this.game = game;
		avatarVersion = 0;
		fontData = null;
		rankFont = null;
		mobileName = (accountName = new String());
		for (int i = 0; i <= 0; i++) {
			index = i - 0;
			names[index] = "";
			nicknames[index] = "";
			ranks[index] = -1;
			publicNames[index] = true;
			userIds[index] = 0;
			indexes[index] = 0;
			scores[index] = this.game.getLevel();
			sizes[index] = 0;
			tiers[index] = 0;
			servers[index] = (index != 0);
			scoreSubmitted[index] = false;
		}
		servers[0] = false;
		index = 0;
	}

	public final void switchState() {
		Resources.sprites = new AnimatedSprite[1 + 1];
		Resources.sprites[anchor] = new AnimatedSprite("ingame_gui.bin");

		buildMainMenu();
		playMenuScreen = new ScrollList(this, Resources.font, 0, 0, width,
				height, anchor);
		playMenuScreen.setRightSoftkey(Theme.anchorMode, 6);
		playMenuScreen.addRow(762, 7);
		playMenuScreen.addRow(763, 8);
		playMenuScreen.addRow(764, 9);
		rankListScreen = new ItemStrip(this, Resources.font, 732,
				Theme.panelX, Theme.panelY,
				Theme.panelWidth, Theme.panelHeight, anchor);
		rankListScreen.setCenterIcon(Theme.anchorMode, 6);
		nameInput = SliderItem.create(rankListScreen, 743, 743, -1, 100, 8,
				(byte) 1);
		nameInput.setValue(names[0]);
		rankInput = SliderItem.create(rankListScreen, 744, 744, -1, 100, 8,
				(byte) 1);
		levelInput = SliderItem.create(rankListScreen, 760, 760, -1, 100, 2,
				(byte) 3);
		if (ranks[0] > 0)
			levelInput.setValue(String.valueOf(ranks[0]));
		visibilityToggle = ChoiceItem.create(rankListScreen, 761, new int[] {
				758, 759 }, 0, -1);
		visibilityToggle.setSpacing(20);
		visibilityToggle.setSelected(publicNames[0] ? 0 : 1);
		IconButton.create(rankListScreen, 732, 15);
		System.gc();
		titleFont = new AnimatedSprite("medals.bin");
	}

	private void buildMainMenu() {
		menuScreen = new ScrollList(this, Resources.font, x, y, width,
				height, anchor);
		menuScreen.setRightSoftkey(Theme.anchorMode, 0);
		rankTitleText = new WrappedText(Resources.font, names[0]);
		rankTitleText.layout(width);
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

	public final void update() {
		if (!started) {
			if (offerEnabled && !showGuta && !loading && errorCode == 0
					&& !mobileName.equals("")
					&& !accountName.equals("")) {
				KeyState.clearHeld();
				nextState = currentState;
				profileScreen = new ItemStrip(this, Resources.font,
						Theme.titleStyle, Theme.panelX,
						Theme.panelY, Theme.panelWidth,
						Theme.panelHeight, anchor);
				profileScreen.setLeftIcon(Theme.dialogStyle, 10);
				profileScreen.setCenterIcon(Theme.titleStyle, 11);
				TextItem.create(profileScreen, mobileName + " " + accountName,
						0);
				requestState(5);
				offerEnabled = false;
				started = true;
				return;
			}
			if (loading) {
				if (loadTimer != 0
						&& System.currentTimeMillis() - loadTimer > 120000) {
					loadTimer = 0;
					errorCode = 130;
					close();
				}
			} else if (requestType != 0) {
				clearCurrent();
				if (errorCode != 0) {
					if (errorCode == 120)
						sendToCurrent(745, Theme.titleStyle, 17, -1, -1);
					else if (errorCode == 150)
						sendToCurrent(755, Theme.titleStyle, 17, -1, -1);
					else
						sendToCurrent(740, Theme.titleStyle, 17,
								Theme.waitStyle, 13);
					if (requestType == 10 || requestType == 11) {
						userIds[0] = 0;
						rankTitleText.setText(new String());
					}
					nextState = 1;
				} else {
					switch (responseState) {
					case 0:
						if (requestType != 80 && requestType != 82
								&& requestType != 83 && requestType != 81
								&& requestType != 84 && requestType != 85) {
							if (requestType == 90 || requestType == 91) {
								requestState(4);
								if (rankFont == null || rankFont.frames == null)
									loadState(true);
								dialogScreen = new ItemStrip(this,
										Resources.font, 738,
										Theme.panelX,
										Theme.panelY,
										Theme.panelWidth,
										Theme.panelHeight, anchor);
								dialogScreen.setCenterIcon(Theme.anchorMode, 6);
								ListItem.medalSprite = titleFont;
								ListItem.avatarSprite = rankFont;
								for (int i = 0; i < resultCount; i++)
									ListItem.create(dialogScreen, offset + i,
											names[i + 1], indexes[i + 1],
											tiers[i + 1], scores[i + 1]);
							} else
								requestState(1);
						} else {
							requestState(4);
							if (rankFont == null || rankFont.frames == null)
								loadState(true);
							dialogScreen = new ItemStrip(this, Resources.font,
									737, Theme.panelX,
									Theme.panelY,
									Theme.panelWidth,
									Theme.panelHeight, anchor);
							dialogScreen.setCenterIcon(Theme.anchorMode, 4);
							ListItem.medalSprite = titleFont;
							ListItem.avatarSprite = rankFont;
							for (int i = 0; i < resultCount; i++)
								ListItem.create(dialogScreen, offset + i,
										names[i + 1], indexes[i + 1],
										tiers[i + 1], scores[i + 1]);
						}
						break;
					case 10:
						sendToCurrent(747, Theme.titleStyle, 12, -1, -1);
						if (rankFont == null || rankFont.frames == null)
							loadState(true);
						if (userIds[0] != 0) {
							buildMainMenu();
							if (rankFont != null && rankFont.frames != null) {
								nextState = 3;
								selectedIndex = 1;
							} else
								nextState = 1;
						}
						break;
					case 20:
						buildMainMenu();
						sendToCurrent(748, Theme.titleStyle, 12, -1, -1);
						nextState = 1;
						break;
					case 40:
						sendToCurrent(749, Theme.titleStyle, 12, -1, -1);
						nextState = 2;
						userIds[0] = 0;
						rankTitleText.setText(new String());
						break;
					case 110:
					case 120:
						KeyState.clearHeld();
						sendRequest(90);
						return;
					case 210:
						sendToCurrent(750, Theme.titleStyle, 12, -1, -1);
						nextState = 1;
						break;
					}
				}
				requestType = 0;
				responseState = 0;
				errorCode = 0;
			}
		}
		switch (currentState) {
		case 0:
			if (!transitionPending)
				requestState(1);
			break;
		case 1:
			if (transitionPending && userIds[0] != 0)
				selectedIndex = indexes[0];
			menuScreen.update();
			if (menuScreen.isDirty())
				markDirty();
			break;
		case 2:
			if (transitionPending)
				rankListScreen.closePopup();
			rankListScreen.updateState();
			if (rankListScreen.isDirty())
				markDirty();
			break;
		case 3:
			rankView.updateState();
			if (rankView.isDirty())
				markDirty();
			break;
		case 4:
			dialogScreen.updateState();
			if (dialogScreen.isDirty())
				markDirty();
			break;
		case 5:
			profileScreen.updateState();
			if (profileScreen.isDirty())
				markDirty();
			break;
		case 6:
			playMenuScreen.update();
			if (playMenuScreen.isDirty())
				markDirty();
			break;
		case 7:
			if (!transitionPending)
				requestState(2);
			break;
		}
	}

	private void sendToCurrent(int title, int style, int sound, int message,
			int event) {
		if (currentState == 1)
			menuScreen.openPopup(title, style, sound, message, event);
		else if (currentState == 2)
			rankListScreen.openPopup(title, style, sound, message, event);
		else if (currentState == 3)
			rankView.openPopup(title, style, sound, message, event);
		else if (currentState == 4)
			dialogScreen.openPopup(title, style, sound, message, event);
		else if (currentState == 5)
			profileScreen.openPopup(title, style, sound, message, event);
		else if (currentState == 6)
			playMenuScreen.openPopup(title, style, sound, message, event);
	}

	private void clearCurrent() {
		menuScreen.popup = null;
		if (currentState == 2)
			rankListScreen.closePopup();
		else if (currentState == 3)
			rankView.closePopup();
		else if (currentState == 4)
			dialogScreen.closePopup();
		else if (currentState == 5)
			profileScreen.closePopup();
		else if (currentState == 6)
			playMenuScreen.popup = null;
	}

	public final void update(Object source, int event) {
		if (event == 0) {
			super.active = true;
		} else if (event == 1) {
			requestState(2);
		} else if (event == 2) {
			if (userIds[0] == 0) {
				requestState(2);
			} else {
				if (rankFont == null || rankFont.frames == null) {
					loadState(true);
				}
				if (rankFont != null && rankFont.frames != null) {
					selectedIndex = indexes[0];
					requestState(3);
				}
			}
		} else if (event == 3) {
			if (userIds[0] != 0) {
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
			started = false;
			showGuta = true;
			saveState(false);
			if (Midlet.requestUrl(mobileName)) {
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
			clearCurrent();
		} else if (event == 13) {
			if (Midlet.requestUrl("http://wap.games.example/gprsjava/")) {
				Midlet.updateGame();
				Midlet.stop();
			}
		} else if (event == 14) {
			close();
		} else if (event == 15) {
			SliderItem name = nameInput;
			if (name.value.toString().length() < 3
					|| name.value.toString().length() > 8) {
				rankListScreen.openPopup(753,
						Theme.titleStyle, 18, -1, -1);
				return;
			}
			name = rankInput;
			if (name.value.toString().length() < 3
					|| name.value.toString().length() > 8) {
				rankListScreen.openPopup(753,
						Theme.titleStyle, 18, -1, -1);
				return;
			}
			name = levelInput;
			if (name.value.toString().length() <= 0
					|| name.value.toString().length() > 2) {
				rankListScreen.openPopup(753,
						Theme.titleStyle, 18, -1, -1);
				return;
			}
			userIds[0] = 0;
			names[0] = nameInput.value.toString();
			nicknames[0] = rankInput.value.toString();
			try {
				ranks[0] = Short.parseShort(levelInput.value.toString());
			} catch (Exception e) {
				ranks[0] = -1;
			}
			publicNames[0] = visibilityToggle.selected == 0;
			sendRequest(11);
		} else if (event == 18) {
			rankListScreen.closePopup();
		} else if (event == 16) {
			selectedIndex = ((ItemGrid) source).cursor + 1;
			nextState = 1;
			indexes[0] = selectedIndex;
			sendRequest(40);
		} else if (event == 17) {
			requestState(nextState);
			started = false;
			clearCurrent();
		}
	}

	public final void paintContent(Graphics g) {
		switch (currentState) {
		case 1:
			menuScreen.render(g);
			if (userIds[0] == 0)
				break;
			if (rankFont == null || rankFont.frames == null)
				loadState(true);
			rankFont.frame = selectedIndex;
			rankFont.x = x
					+ (width - rankFont.frameWidth(selectedIndex) >> 1);
			rankFont.y = y;
			rankFont.paint(g);
			rankTitleText.paint(g, x, y
					+ rankFont.frameHeight(selectedIndex), 0);
			// Count the earned medals to center their row
			int size = 0;
			for (int i = 8; --i >= 0;) {
				if ((tiers[index] >> i & 1) == 1)
					size++;
			}
			int startX = x
					+ (width - size * (titleFont.frameWidth(titleFont.frame) + 3) >> 1);
			int j = 0;
			titleFont.y = y + rankFont.frameHeight(selectedIndex)
					+ rankTitleText.getHeight();
			for (int i = 0; i < 8; i++) {
				if ((tiers[index] >> i & 1) == 1) {
					titleFont.frame = i;
					titleFont.x = startX
							+ j
							* (titleFont.frameWidth(titleFont.frame) + 3);
					titleFont.paint(g);
					j++;
				}
			}
			break;
		case 2:
			rankListScreen.render(g);
			break;
		case 3:
			rankView.render(g);
			break;
		case 4:
			dialogScreen.render(g);
			break;
		case 5:
			profileScreen.render(g);
			break;
		case 6:
			playMenuScreen.render(g);
			break;
		}
	}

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
					((OutputConnection) connection).openOutputStream());
			output.writeInt(requestMessage.length);
			output.write(requestMessage);
			output.write("\0".getBytes());
			output.flush();
			if (connection.getResponseCode() != 200) {
				errorCode = 110;
			} else {
				input = ((InputConnection) connection).openDataInputStream();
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
		loading = false;
	}

	private void sendRequest(int type) {
		sendToCurrent(739, -1, -1, Theme.menuStyle, 14);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeInt(25);
			dos.writeInt(type);
			switch (type) {
			case 11: {
				dos.writeUTF(names[index]);
				dos.writeUTF(nicknames[index]);
				dos.writeShort(ranks[index]);
				dos.writeBoolean(publicNames[index]);
				userIds[index] = 0;
			}
				break;
			case 20: {
				dos.writeInt(userIds[index]);
				dos.writeInt(scores[index]);
				dos.writeInt(sizes[index]);
				dos.writeInt(tiers[index]);
			}
				break;
			case 40: {
				dos.writeInt(userIds[index]);
				dos.writeInt(indexes[index]);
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
				dos.writeInt(MAX_RESULTS);
			}
				break;
			default:
				break;
			}
			dos.writeInt(seriesId);
			dos.writeInt(avatarsId);
			dos.writeInt(version);
			dos.writeUTF(game.getVersion());
			dos.writeInt(avatarVersion);
			dos.writeInt(0);
			dos.write("\0".getBytes());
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
				offset = dataInput.readInt() + 1;
				resultCount = dataInput.readInt();
				if (resultCount > MAX_RESULTS)
					resultCount = MAX_RESULTS;
				for (int i = 1; i < resultCount + 1; i++) {
					userIds[i] = dataInput.readInt();
					indexes[i] = dataInput.readInt();
					names[i] = dataInput.readUTF();
					scores[i] = dataInput.readInt();
					sizes[i] = dataInput.readInt();
					tiers[i] = dataInput.readInt();
				}
			}
				break;
			default:
				break;
			}
			boolean rankUpdated = dataInput.readBoolean();
			if (rankUpdated) {
				indexes[index] = dataInput.readInt();
			}
			boolean fontUpdated = dataInput.readBoolean();
			if (fontUpdated) {
				avatarVersion = dataInput.readInt();
				frameSize = dataInput.readInt();
				nickHeight = dataInput.readInt();
				padding = dataInput.readInt();
				int newFontDataSize = dataInput.readInt();
				if (newFontDataSize < 0
						|| newFontDataSize > dataInput.available())
					throw new IOException("Invalid font data size");
				fontData = null;
				System.gc();
				fontData = new byte[newFontDataSize];
				for (int i = 0; i < newFontDataSize; i++)
					fontData[i] = (byte) dataInput.read();
				saveState(true);
			}
			boolean accountUpdated = dataInput.readBoolean();
			if (accountUpdated) {
				String newMobileName = dataInput.readUTF();
				String newAccountName = dataInput.readUTF();
				if (!newMobileName.equals(mobileName)
						|| !newAccountName.equals(accountName)) {
					mobileName = newMobileName;
					accountName = newAccountName;
					showGuta = false;
				}
			}
		} catch (Exception ex) {
			if (errorCode != 150) {
				errorCode = 140;
			}
		}
	}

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

	public final void loadState(boolean isFontData) {
		RecordStore recordStore = null;
		ByteArrayInputStream byteArray = null;
		DataInputStream dataInput = null;
		try {
			recordStore = RecordStore.openRecordStore(isFontData ? "avatars"
					: "profiles", false);
			byte[] buffer = recordStore.getRecord(1);
			byteArray = new ByteArrayInputStream(buffer);
			dataInput = new DataInputStream(byteArray);
			if (isFontData) {
				frameSize = dataInput.readInt();
				nickHeight = dataInput.readInt();
				padding = dataInput.readInt();
				int length = dataInput.readInt();
				fontData = null;
				System.gc();
				fontData = new byte[length];
				for (int i = 0; i < length; i++)
					fontData[i] = (byte) dataInput.read();
				Image image = Image.createImage(fontData, 0, length);
				rankFont = new AnimatedSprite(image, image.getWidth()
						/ frameSize, image.getHeight() / nickHeight);
				rankView = new ItemStrip(this, Resources.font, 741,
						Theme.panelX, Theme.panelY,
						Theme.panelWidth, Theme.panelHeight,
						anchor);
				rankView.setCenterIcon(Theme.anchorMode, 6);
				rankView.addItem(new ItemGrid(rankView, rankFont, 5, 4, 16));
				fontData = null;
				System.gc();
			} else {
				index = dataInput.readInt();
				avatarVersion = dataInput.readInt();
				mobileName = dataInput.readUTF();
				accountName = dataInput.readUTF();
				showGuta = dataInput.readBoolean();
				int n = 0;
				for (int i = 0; i <= n; i++) {
					names[0] = dataInput.readUTF();
					nicknames[0] = dataInput.readUTF();
					ranks[0] = dataInput.readShort();
					publicNames[0] = dataInput.readBoolean();
					userIds[0] = dataInput.readInt();
					indexes[0] = dataInput.readInt();
					scores[0] = dataInput.readInt();
					sizes[0] = dataInput.readInt();
					tiers[0] = dataInput.readInt();
					servers[0] = dataInput.readBoolean();
					scoreSubmitted[0] = dataInput.readBoolean();
				}
			}
		} catch (Exception e) {
			Exception ex = e;
			ex.printStackTrace();
			throw new RuntimeException(isFontData ? "Error loading avatars: "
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

	public final void saveState(boolean isFontData) {
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteArray);
		RecordStore recordStore = null;
		try {
			byte[] outBytes;
			if (isFontData) {
				dataOutput.writeInt(frameSize);
				dataOutput.writeInt(nickHeight);
				dataOutput.writeInt(padding);
				dataOutput.writeInt(fontData.length);
				dataOutput.write(fontData);
			} else {
				dataOutput.writeInt(index);
				dataOutput.writeInt(avatarVersion);
				dataOutput.writeUTF(mobileName);
				dataOutput.writeUTF(accountName);
				dataOutput.writeBoolean(showGuta);
				int n = 0;
				for (int i = 0; i <= n; i++) {
					scores[0] = game.getProgress();
					dataOutput.writeUTF(names[0]);
					dataOutput.writeUTF(nicknames[0]);
					dataOutput.writeShort(ranks[0]);
					dataOutput.writeBoolean(publicNames[0]);
					dataOutput.writeInt(userIds[0]);
					dataOutput.writeInt(indexes[0]);
					dataOutput.writeInt(scores[0]);
					dataOutput.writeInt(sizes[0]);
					dataOutput.writeInt(tiers[0]);
					dataOutput.writeBoolean(servers[0]);
					dataOutput.writeBoolean(scoreSubmitted[0]);
				}
			}
			outBytes = byteArray.toByteArray();
			recordStore = RecordStore.openRecordStore(isFontData ? "avatars"
					: "profiles", true);
			try {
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
		if (isFontData) {
			saveState(false);
			fontData = null;
			System.gc();
		}
	}

	public static void setBit(int bit, boolean value) {
		if (bit < 0 || bit > 31)
			return;
		if (value)
			tiers[index] |= 1 << bit;
		else
			tiers[index] &= ~(1 << bit);
	}

}
