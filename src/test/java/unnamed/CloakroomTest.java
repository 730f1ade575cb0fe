/*
 * Drives the cloakroom of one new game through the Phone harness: keys are pressed with the shared
 * clock moved on, and the scene is run in ticks until a state settles. The game, scene and
 * cloakroom are built once for the class and shared by all four tests, so each test reopens the
 * cloakroom from the case and sets the purse values it relies on. The helpers read private
 * cursors, dialogs and popups through Phone.get. Pictures from the save flow land under a
 * temporary home directory that is deleted after the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the cloakroom behind the case, its locked pieces, and the outfit picture saved through JSR-75. */
public class CloakroomTest {
    /**
     * Temporary directory that stands in as user.home; removeFiles deletes it with everything
     * under it.
     */
    private static File home;
    private static File files;
    private static ApartmentScene scene;
    private static CloakroomScreen cloakroom;

    @BeforeClass
    public static void newGame() throws Exception {
        // MicroEmulator's file system lives under ${user.home}/.microemulator/filesystem
        home = Files.createTempDirectory("cloakroom").toFile();
        System.setProperty("user.home", home.getPath());
        // The same folder the emulator's file system uses, so tests can read the saved picture or
        // break the roots directly.
        files = new File(home, ".microemulator/filesystem");
        scene = Phone.newGame();
        cloakroom = ApartmentScene.cloakroom;
    }

    @AfterClass
    public static void removeFiles() {
        delete(home);
    }

    /**
     * Each press moves Resources.currentTime on by 300, so presses made one after another are
     * spread apart in game time.
     */
    private static void key(int key) {
        Resources.currentTime += 300;
        Phone.press(scene, key);
    }

    /** Opens the cloakroom from the case, as the scene's action does, and waits for its loading. */
    private static void openCloakroom() throws Exception {
        // Fires the case action straight through update with the scene's private constant; the
        // scene must first show its progress state.
        scene.update(scene, ((Number) Phone.get(scene, "ACTION_CASE")).intValue());
        assertEquals(((Number) Phone.get(scene, "stateProgress")).intValue(), scene.currentState);
        // Ticks one 100-unit step at a time, at most 200 times, until the cloakroom reports state
        // 1, then runs two more steps.
        for (int i = 0; i < 200 && cloakroom.currentState != 1; i++) {
            Phone.run(scene, 1, 100);
        }
        Phone.run(scene, 2, 100);
        // Any gift popup raised on opening is dismissed with the centre key, at most 10 presses,
        // so the check below sees the categories.
        for (int i = 0; i < 10 && ApartmentScene.giftActive; i++) {
            key(Phone.FIRE);
        }
        assertEquals(1, cloakroom.currentState);
    }

    /** The pixels of a magenta screen that the scene leaves as they were when it paints. */
    private static int unpainted() {
        // The screen is filled with magenta before the scene paints, so any pixel still magenta
        // afterwards was never drawn over.
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, 240, 320);
        scene.render(g);
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int left = 0;
        for (int i = 0; i < rgb.length; i++) {
            // getRGB returns ARGB, so alpha is masked off before comparing; a result of 0 means
            // the cloakroom covers the whole 240 by 320 screen.
            left += (rgb[i] & 0xffffff) == 0xff00ff ? 1 : 0;
        }
        return left;
    }

    /** Moves the cursor to a category and opens its pieces for sale. */
    private static void openCategory(int category) {
        // Steps the cursor down one row per press until it rests on the category; softkey1 then
        // opens that category's pieces, which is state 2.
        while (cloakroom.selectedIndex != category) {
            key(Phone.DOWN);
        }
        key(Settings.softkey1);
        for (int i = 0; i < 10 && ApartmentScene.giftActive; i++) {
            key(Phone.FIRE);
        }
        assertEquals(2, cloakroom.currentState);
    }

    /** The piece for sale under the cursor. */
    private static int piece() throws Exception {
        // itemIds is indexed by category, then by the private itemCursor within the pieces for
        // sale.
        return cloakroom.itemIds[cloakroom.selectedIndex][((Number) Phone.get(cloakroom, "itemCursor")).intValue()];
    }

    /** Moves the cursor down the pieces for sale to one piece. */
    private static void pickPiece(int piece) throws Exception {
        // At most 10 steps down, and the assert fails if the piece was not reached.
        for (int i = 0; i < 10 && piece() != piece; i++) {
            key(Phone.DOWN);
        }
        assertEquals(piece, piece());
    }

    private static String dialogText() throws Exception {
        Object dialog = Phone.get(cloakroom, "dialog");
        // Null while no dialog is open, otherwise the text of its content.
        return dialog == null ? null : Phone.get(dialog, "content").toString();
    }

    private static String text(int id) {
        // Builds the same wrapped text the screens show, so a string comparison matches what is on
        // screen.
        return new WrappedText(Resources.font, id).toString();
    }

    /** Leaves the file browser's message and checks the cloakroom is back on its categories. */
    private static void closeMessage(int expected) throws Exception {
        // The message popup hangs off the browser's strip; softkey1 dismisses it, the browser
        // stays active, and one tick later the cloakroom is back in state 1.
        FileBrowser browser = (FileBrowser) Phone.get(cloakroom, "fileBrowser");
        Object popup = Phone.get(Phone.get(browser, "strip"), "popup");
        assertNotNull("a message is shown", popup);
        assertEquals(text(expected), Phone.get(popup, "content").toString());
        key(Settings.softkey1);
        assertTrue(browser.active);
        Phone.run(scene, 1, 100);
        assertEquals(1, cloakroom.currentState);
    }

    @Test
    public void aBoughtPieceIsWornALockedOneIsRefusedAndThePictureIsSavedAsPng() throws Exception {
        PurseScreen purse = Resources.purseScreen;
        // Pieces in category 0 are charged to spendLimit: buying the first one takes 400 down to
        // 297.
        purse.spendLimit = 400;
        openCloakroom();
        assertEquals("pixels of the room left behind the cloakroom", 0, unpainted());
        openCategory(0);
        // Buys the piece under the cursor: category 0 then owns {2, 4}, selection 1 wears the new
        // piece, and the dressed dialog opens.
        key(Settings.softkey1);
        assertEquals(400 - 103, purse.spendLimit);
        assertArrayEquals(new int[] {2, 4}, cloakroom.optionIds[0]);
        assertEquals(1, cloakroom.selections[0]);
        assertEquals(text(GameResources.dressedText), dialogText());
        key(Settings.softkey1);
        assertNull(dialogText());

        // the hat waits for the studio's special 5
        int coins = purse.balance = 500;
        openCategory(7);
        pickPiece(28);
        int owned = cloakroom.optionIds[7].length;
        key(Settings.softkey1);
        assertEquals(text(GameResources.lockedHatText), dialogText());
        assertEquals(coins, purse.balance);
        assertEquals(owned, cloakroom.optionIds[7].length);
        // softkey1 closes the locked dialog and softkey2 leaves the pieces for the categories.
        key(Settings.softkey1);
        key(Settings.softkey2);
        assertEquals(1, cloakroom.currentState);

        // the centre key opens the file browser on the roots; the first root, then "save here"
        key(Phone.FIRE);
        Phone.run(scene, 1, 100);
        assertEquals(4, cloakroom.currentState);
        FileBrowser browser = (FileBrowser) Phone.get(cloakroom, "fileBrowser");
        assertArrayEquals(new String[] {"c/", "e/"}, (String[]) Phone.get(browser, "rows"));
        // The first FIRE enters root c/ and the second picks save here; the browser reports state
        // 1 while PngWriter writes.
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals(1, browser.currentState);
        // Polls the writer's progress for up to 1000 ticks of 40 until it reaches 100.
        for (int i = 0; i < 1000 && PngWriter.getProgress() < 100; i++) {
            Phone.run(scene, 1, 40);
        }
        closeMessage(GameResources.savedText);
        // Read back with ImageIO, the picture has the screen's size of 240 by 320.
        BufferedImage picture = ImageIO.read(new File(files, "c/" + GameResources.outfitFileName));
        assertEquals(240, picture.getWidth());
        assertEquals(320, picture.getHeight());
        Phone.paint(scene);
    }

    @Test
    public void aPieceUnlockedByItsSpecialIsPaidInCoinsAndTooFewOpenThePurse() throws Exception {
        PurseScreen purse = Resources.purseScreen;
        // With special 7 done, piece 30 is sold for coins, but a balance of 100 is too little, so
        // the purse opens in its state 0 and nothing is charged.
        AvatarMenu.special7Done = true;
        purse.balance = 100;
        openCloakroom();
        openCategory(7);
        pickPiece(30);
        int[] owned = cloakroom.optionIds[7];
        int forSale = cloakroom.itemIds[7].length;
        key(Settings.softkey1);
        assertEquals(3, cloakroom.currentState);
        assertEquals(0, purse.currentState);
        assertEquals(100, purse.balance);
        // assertEquals on arrays compares references, so this checks the owned array was not
        // replaced.
        assertEquals(owned, cloakroom.optionIds[7]);
        // back from the purse on the same piece
        key(Settings.softkey2);
        assertEquals(2, cloakroom.currentState);
        assertEquals(30, piece());

        // At 200 coins the piece costs 160, taking the balance to 40 while spendLimit stays put;
        // the piece moves from the sale list to the owned list and is worn.
        purse.balance = 200;
        int limit = purse.spendLimit;
        key(Settings.softkey1);
        assertEquals(40, purse.balance);
        assertEquals(limit, purse.spendLimit);
        assertEquals(owned.length + 1, cloakroom.optionIds[7].length);
        assertEquals(30, cloakroom.optionIds[7][cloakroom.selections[7]]);
        assertEquals(forSale - 1, cloakroom.itemIds[7].length);
        assertEquals(3, cloakroom.outfitType);
        assertEquals(text(GameResources.dressedText), dialogText());
        key(Settings.softkey1);
    }

    @Test
    public void anOutfitOfOneStyleEarnsItsAward() throws Exception {
        // A spend limit of 1000 covers the three buys.
        Resources.purseScreen.spendLimit = 1000;
        Resources.purseScreen.balance = 100;
        openCloakroom();
        // the first piece for sale in categories 5, 6 and 4 is of style 0; a change in category 4
        // brings the layout that matches those three
        int[] categories = {5, 6, 4};
        // For each category: open it, buy the first piece with softkey1, then close the dressed
        // dialog with softkey1.
        for (int i = 0; i < categories.length; i++) {
            openCategory(categories[i]);
            key(Settings.softkey1);
            key(Settings.softkey1);
        }
        assertEquals(2, cloakroom.outfitType);
        // The scene's private award table; entry [4][1] is set by the matching outfit.
        boolean[][] awards = (boolean[][]) Phone.get(scene, "unlocked");
        assertTrue(awards[4][1]);
    }

    @Test
    public void theFileBrowserAnswersNoRootsAndAWriteError() throws Exception {
        openCloakroom();
        // An emptied file system has no roots, so the browser answers with the no-roots message.
        delete(files);
        files.mkdirs();
        key(Phone.FIRE);
        Phone.run(scene, 1, 100);
        closeMessage(GameResources.noRootsText);

        // a folder where the picture should go cannot be written
        assertTrue(new File(files, "c/" + GameResources.outfitFileName).mkdirs());
        key(Phone.FIRE);
        Phone.run(scene, 1, 100);
        key(Phone.FIRE);
        key(Phone.FIRE);
        Phone.run(scene, 1, 100);
        closeMessage(GameResources.saveErrorText);
        delete(files);
    }

    /**
     * Deletes depth first; listFiles returns null for a plain file, so the loop is skipped and
     * only the file itself is deleted.
     */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }
}
