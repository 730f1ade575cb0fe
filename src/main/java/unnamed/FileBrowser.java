package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Saves the cloakroom's outfit picture as a PNG file through JSR-75 FileConnection.
 * State 0 lists the file system roots, then the folders of the chosen one: a row opens a folder,
 * the first row of a folder ("save here") saves into it, and back goes up one level or, from the
 * roots, leaves. State 1 writes the picture through PngWriter, one row per tick, with a progress
 * bar. A message then ends the screen: saved, no roots, or an error. The owner is not called; the
 * screen is done when active is set again.
 */
public final class FileBrowser extends ScreenBase {

    // The picture to save, at least screen size (PngWriter reads the screen size).
    public Image image = null;
    private String fileName = null;
    // The folder shown as in a file:/// URL ("root/dir/"), "" for the list of roots.
    private String path = "";
    // The row texts; in a folder, row 0 is "save here" and the others are folder names ending '/'.
    private String[] rows = null;
    private ItemStrip strip = null;
    private FileConnection file = null;
    private DataOutputStream out = null;
    private int shownProgress = 0;

    /**
     * @param owner not called (the caller polls active)
     * @param fileName the name of the file written in the chosen folder
     */
    public FileBrowser(SpriteBase owner, String fileName, int x, int y, int width, int height, int anchor) {
        super(x, y, width, height, anchor);
        this.fileName = fileName;
    }

    public final void switchState() {
        // Each use starts again from the roots.
        path = "";
        changeState(0);
    }

    protected final void update() {
        if (currentState == 0) {
            // The list is built when the state is entered, not on every tick.
            if (transitionPending)
                showFolder();
        } else if (currentState == 1) {
            if (transitionPending)
                startFile();
            else if (out != null) {
                try {
                    // One row per tick. The bar is rebuilt only when the percentage changes.
                    PngWriter.writeRows(image, out);
                    if (PngWriter.getProgress() != shownProgress)
                        showProgress(PngWriter.getProgress());
                    // finish closes the stream and the file.
                    if (PngWriter.getProgress() >= 100)
                        finish(GameResources.savedText);
                } catch (Exception e) {
                    // writeRows passes on the IOException of the stream unchecked.
                    finish(GameResources.saveErrorText);
                }
            }
        }
        strip.updateState();
        if (strip.isDirty())
            markDirty();
    }

    /**
     * Actions: 0 back (up one folder, or leave from the roots), 1 a row chosen, 2 a message closed.
     */
    public final void update(Object source, int action) {
        if (action == 0) {
            if (path.length() == 0)
                active = true;
            else {
                // "root/a/b/" becomes "root/a/", and "root/" becomes "" (lastIndexOf gives -1),
                // which is the roots list.
                path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
                showFolder();
            }
        } else if (action == 1) {
            int row = ((ItemList2)source).selectedIndex;
            if (row < 0)
                return;
            // Among the roots there is no "save here" row, so every row opens a root.
            if (path.length() != 0 && row == 0)
                requestState(1);
            else {
                // Names end with '/', so path keeps the "root/dir/" form.
                path = path + rows[row];
                showFolder();
            }
        } else if (action == 2) {
            strip.closePopup();
            active = true;
        }
    }

    // Builds the list of the roots, or of the folders in path.
    private void showFolder() {
        strip = new ItemStrip(this, Resources.font, GameResources.fileBrowserTitle, x, y, width, height, anchor);
        strip.setRightIcon(GameResources.backButtonText, 0);
        Vector names = new Vector();
        try {
            Enumeration list;
            if (path.length() == 0)
                list = FileSystemRegistry.listRoots();
            else {
                names.addElement(new WrappedText(Resources.font, GameResources.saveHereText).toString());
                // Kept in the field so finish can close it if listing fails.
                file = (FileConnection)Connector.open("file:///" + path, Connector.READ);
                list = file.list();
            }
            while (list.hasMoreElements()) {
                String name = (String)list.nextElement();
                // Roots and folders end with '/', files are left out.
                if (name.endsWith("/"))
                    names.addElement(name);
            }
            if (file != null)
                file.close();
            file = null;
        } catch (Exception e) {
            // IOException, or a SecurityException when access is denied; finish closes the folder.
            finish(GameResources.saveErrorText);
            return;
        }
        // Inside a folder "save here" is always present, so only an empty roots list gets here.
        if (names.size() == 0) {
            finish(GameResources.noRootsText);
            return;
        }
        rows = new String[names.size()];
        names.copyInto(rows);
        ItemList2.createFromStrings(strip, rows, rows.length, 1);
        markDirty();
    }

    // Creates (or empties) the file in path and writes the start of the PNG.
    private void startFile() {
        showProgress(0);
        try {
            // An existing file is emptied so no old bytes remain after a shorter PNG.
            file = (FileConnection)Connector.open("file:///" + path + fileName, Connector.READ_WRITE);
            if (file.exists())
                file.truncate(0);
            else
                file.create();
            out = file.openDataOutputStream();
            PngWriter.writePngStart(out);
        } catch (Exception e) {
            finish(GameResources.saveErrorText);
        }
    }

    private void showProgress(int percent) {
        shownProgress = percent;
        strip = new ItemStrip(this, Resources.font, GameResources.fileBrowserTitle, x, y, width, height, anchor);
        strip.addItem(new ProgressBar2(strip, percent));
        markDirty();
    }

    // Closes the file, if one is open, and shows the message whose OK ends the screen.
    private void finish(int textId) {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
            // A close failure replaces even the "saved" message.
            textId = GameResources.saveErrorText;
        }
        try {
            if (file != null)
                file.close();
        } catch (IOException e) {
            textId = GameResources.saveErrorText;
        }
        out = null;
        file = null;
        // OK sends action 2, which closes the popup and sets active.
        strip.openPopup(textId, GameResources.okText, 2, -1, -1);
    }

    protected final void paintContent(Graphics g) {
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        strip.render(g);
    }
}
