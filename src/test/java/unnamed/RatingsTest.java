/*
 * Drives the game's online ratings screen against a ratings server started inside the same JVM.
 * Requests reach that server through the HTTP proxy system properties, so they go to the local
 * port whatever host their URL names. Class setup starts the server and the phone and leaves the
 * title screen. Each test then sets the proxy port itself, to the server or to a port nothing
 * listens on, and opens the ratings menu. Helpers walk menus by key presses, fill the registration
 * form, and tick the game until the background request's answer is taken in, which shows as
 * requestType back at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 16: the online ratings against the stand-in server, which runs in this JVM behind the proxy. */
public class RatingsTest {
    /**
     * Port of the in-JVM ratings server, chosen once for the whole class.
     */
    private static int server;

    @BeforeClass
    public static void leaveTheTitle() throws Exception {
        server = freePort();
        // Setup carries on after main returns, so the server has to keep serving from threads of
        // its own.
        ratings.RatingsServer.main(new String[] {String.valueOf(server)});
        // Only the host is fixed here; the port is set per test, so one test can reach the server
        // and another can reach nothing.
        System.setProperty("http.proxyHost", "127.0.0.1");
        Phone.start();
        // Any key leaves the title; the second soft key then closes the sound prompt that appears
        // over the main menu.
        Phone.press(Phone.game(), Phone.RIGHT);
        Phone.press(Phone.game(), Settings.softkey2);
    }

    @Test
    public void registerAvatarScoreTopListAndOwnPositionEachShowTheirAnswer() throws Exception {
        System.setProperty("http.proxyPort", String.valueOf(server));
        // Registers a second player straight over HTTP, so the lists below have a second row with
        // score 0.
        registerAnotherPhone("bob");
        RatingsCanvas ratings = open();
        choose(ratings, "menuScreen", 1);
        register(ratings, "anna", "annie", "20");
        // The popup that answers the registration must show text 747.
        assertEquals(text(747), shown(ratings));

        // the sheet came with the answer: the avatar grid, whose choice the server keeps
        Phone.press(Phone.game(), Phone.FIRE);
        // One tick after FIRE lets the ratings canvas enter the avatar screen, which is state 3 in
        // the screens table of shown.
        Phone.run(Phone.game(), 1, 100);
        assertEquals(3, ratings.currentState);
        // RIGHT moves the avatar choice and the first soft key sends it; after the answer the
        // canvas is back at its menu and holds index 2.
        Phone.press(Phone.game(), Phone.RIGHT);
        Phone.press(Phone.game(), Settings.softkey1);
        answer(ratings);
        Phone.run(Phone.game(), 1, 100);
        assertEquals(1, ratings.currentState);
        assertEquals(2, ((Number) Phone.get(ratings, "selectedIndex")).intValue());

        choose(ratings, "menuScreen", 3);
        assertEquals(text(748), shown(ratings));
        Phone.press(Phone.game(), Phone.FIRE);
        // FIRE closes the score answer's popup, so the menu screen has none left.
        assertNull(shown(ratings));

        int score = Phone.game().getProgress();
        // Rows read "position nick score", ordered by score; annie has the phone's current
        // progress and bob has 0.
        String[] ranking = {"1 annie " + score, "2 bob 0"};
        choose(ratings, "menuScreen", 4);
        // Event 7 of the list menu opens the top list, titled with text 737.
        choose(ratings, "listMenuScreen", 7);
        assertList(ratings, 737, ranking);
        Phone.press(Phone.game(), Settings.softkey2);
        Phone.run(Phone.game(), 1, 100);
        // Two second-soft-key presses, with a tick between them, lead back to the main ratings
        // menu, where event 5 shows the same rows titled 738.
        Phone.press(Phone.game(), Settings.softkey2);
        choose(ratings, "menuScreen", 5);
        assertList(ratings, 738, ranking);
    }

    @Test
    public void theFormRefusesBadEntriesAndNoServerEndsInTheNetworkError() throws Exception {
        // A port that was free a moment ago, so the request's connection fails.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        RatingsCanvas ratings = open();
        ratings.update(null, 1); // the register row's event (the row is gone once registered)
        // With name "ab" the form shows text 753, and requestType staying at 0 shows that no
        // request went out; an empty age is refused the same way.
        register(ratings, "ab", "annie", "20");
        assertEquals(text(753), shown(ratings));
        assertEquals(0, ((Number) Phone.get(ratings, "requestType")).intValue());
        Phone.press(Phone.game(), Phone.FIRE);
        register(ratings, "anna", "annie", "");
        assertEquals(text(753), shown(ratings));
        Phone.press(Phone.game(), Phone.FIRE);

        // Entries the form accepts, but with no server the worker ends in the network error text
        // 740.
        register(ratings, "anna", "annie", "20");
        assertEquals(text(740), shown(ratings));
        ListCell keys = ((BorderedFrame) Phone.get(Phone.get(ratings, "registerScreen"), "popup")).label;
        assertEquals("the help link", 13, ((Number) Phone.get(keys, "rightAction")).intValue());
        // No user id is stored when registration fails.
        assertEquals(0, ((int[]) Phone.get(ratings, "userIds"))[0]);
    }

    @Test
    public void anAnswerTakenWhileThePaintStandsBetweenItsCheckAndItsUseOfTheWaitPopupLeavesThePaintWhole() throws Exception {
        // Bound but not yet accepting, so the worker's request waits until drawRGB accepts it
        // partway through the paint.
        final ServerSocket gate = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(gate.getLocalPort()));
        final RatingsCanvas ratings = open();
        ratings.update(null, 1);
        fill(ratings, "anna", "annie", "20");
        // Text 739 is the popup shown while the request is out.
        assertEquals(text(739), shown(ratings));
        // the worker gets its answer, a server error, and ends while the popup's background is drawn
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D screen = (Graphics2D) image.getImage().getGraphics();
        screen.setClip(0, 0, 240, 320);
        // drawRGB accepts the worker's connection and answers HTTP 500. It then polls loading up
        // to 500 times at 10 ms, so the worker finishes while the paint is still running. The
        // override never draws.
        ratings.render(new J2SEDisplayGraphics(screen, image) {
            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
                // Later drawRGB calls in the same render find the gate closed and return at once.
                if (gate.isClosed()) {
                    return;
                }
                try (Socket worker = gate.accept()) {
                    worker.getOutputStream().write("HTTP/1.0 500 Gate\r\nContent-Length: 0\r\n\r\n".getBytes());
                    for (int i = 0; i < 500 && ((Boolean) Phone.get(ratings, "loading")).booleanValue(); i++) {
                        Thread.sleep(10);
                    }
                    gate.close();
                } catch (Exception e) {
                    // drawRGB cannot throw checked exceptions, so they are wrapped to fail the
                    // test.
                    throw new IllegalStateException(e);
                }
            }
        });
        answer(ratings);
        // The render finished without failing, and the worker's error still ends in the network
        // error popup.
        assertEquals(text(740), shown(ratings));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; getLocalPort still reports it after close.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** Another phone registers with the stand-in, in the request layout RatingsCanvas writes. */
    private static void registerAnotherPhone(String nick) throws Exception {
        // The message is built first because the body must start with its byte length as an int,
        // followed by the message and then a zero byte.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(message);
        out.writeInt(25);
        out.writeInt(11);
        out.writeUTF(nick);
        out.writeUTF(nick);
        out.writeShort(30);
        out.writeBoolean(true);
        out.writeInt(0);
        out.writeInt(100);
        out.writeInt(1);
        out.writeUTF("1.0.0");
        out.writeInt(1);
        out.writeInt(0);
        out.write(0);
        // The host in the URL is never contacted; the proxy properties send the request to the
        // in-JVM server.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://ratings.games.example:8080/ratings").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        DataOutputStream body = new DataOutputStream(connection.getOutputStream());
        body.writeInt(message.size());
        message.writeTo(body);
        body.write(0);
        body.close();
        // 200 is the server accepting the registration.
        assertEquals(200, connection.getResponseCode());
    }

    /** The main menu's ranking row: the ratings' own menu. */
    private static RatingsCanvas open() throws Exception {
        // Fires the main menu's ranking action directly, then ticks up to 9 times until the canvas
        // reaches its menu, state 1.
        Phone.game().update(null, Phone.constant(MainGame.class, "actionRanking"));
        RatingsCanvas ratings = (RatingsCanvas) Phone.get(Phone.game(), "ratingsScreen");
        for (int i = 0; i < 9 && ratings.currentState != 1; i++) {
            Phone.run(Phone.game(), 1, 100);
        }
        assertEquals(1, ratings.currentState);
        return ratings;
    }

    /** Moves down a list to the row of the event and fires it; a request it sends is answered. */
    private static void choose(RatingsCanvas ratings, String list, int event) throws Exception {
        ScrollList menu = (ScrollList) Phone.get(ratings, list);
        int[] events = (int[]) Phone.get(menu, "rowActions");
        // At most 10 DOWN presses, each 300 ms later than the last so the list takes it as a new
        // press. With rowActions {1,3,4,5} on row 0 and event 4, it presses twice. If the event is
        // missing, FIRE hits whatever row is selected.
        for (int i = 0; i < 10 && events[((Number) Phone.get(menu, "selectedRow")).intValue()] != event; i++) {
            Resources.currentTime += 300;
            Phone.press(Phone.game(), Phone.DOWN);
        }
        Phone.press(Phone.game(), Phone.FIRE);
        answer(ratings);
        Phone.run(Phone.game(), 1, 100);
    }

    /** Fills the registration form, presses its button, the fifth item, and takes the answer. */
    private static void register(RatingsCanvas ratings, String name, String nick, String age) throws Exception {
        fill(ratings, name, nick, age);
        answer(ratings);
    }

    /** Fills the registration form and presses its button: a request goes out, unanswered yet. */
    private static void fill(RatingsCanvas ratings, String name, String nick, String age) throws Exception {
        // A tick first, so the register screen is entered before its inputs are set.
        Phone.run(Phone.game(), 1, 100);
        ((SliderItem) Phone.get(ratings, "nameInput")).setValue(name);
        ((SliderItem) Phone.get(ratings, "nickInput")).setValue(nick);
        ((SliderItem) Phone.get(ratings, "ageInput")).setValue(age);
        // Four DOWN presses from the first item reach the button; this relies on the cursor
        // starting at the first item.
        for (int i = 0; i < 4; i++) {
            Resources.currentTime += 300;
            Phone.press(Phone.game(), Phone.DOWN);
        }
        Phone.press(Phone.game(), Phone.FIRE);
    }

    /** Ticks the game until the worker's answer, if a request is out, has been taken in. */
    private static void answer(RatingsCanvas ratings) throws Exception {
        // Up to 400 rounds of a 10 ms sleep and a tick; the sleep gives the worker thread time to
        // finish.
        for (int i = 0; i < 400 && ((Number) Phone.get(ratings, "requestType")).intValue() != 0; i++) {
            Thread.sleep(10);
            Phone.run(Phone.game(), 1, 50);
        }
        assertEquals("answered", 0, ((Number) Phone.get(ratings, "requestType")).intValue());
    }

    private static String text(int id) {
        // Built with the same font wrapping as the popups, so the strings compare equal.
        return new WrappedText(Resources.font, id).toString();
    }

    /** The text of the popup over the current state's screen, or null. */
    private static String shown(RatingsCanvas ratings) throws Exception {
        // Indexed by currentState; states 1 to 4 each have a screen that may hold a popup.
        String[] screens = {null, "menuScreen", "registerScreen", "avatarScreen", "resultsScreen"};
        Object popup = Phone.get(Phone.get(ratings, screens[ratings.currentState]), "popup");
        return popup == null ? null : Phone.get(popup, "content").toString();
    }

    private static void assertList(RatingsCanvas ratings, int title, String[] rows) throws Exception {
        // Lists are only shown in state 4; only the first itemCount entries of items are compared.
        assertEquals(4, ratings.currentState);
        ItemStrip list = (ItemStrip) Phone.get(ratings, "resultsScreen");
        assertEquals(text(title), Phone.get(list, "title").toString());
        Widget[] items = (Widget[]) Phone.get(list, "items");
        assertEquals(rows.length, ((Number) Phone.get(list, "itemCount")).intValue());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], Phone.get(items[i], "text").toString());
        }
    }
}
