/*
 * Stand-in for the game's ratings server, for running the game in MicroEmulator. RatingsCanvas posts
 * to http://ratings.games.example:8080/ratings; this server speaks the same request and response
 * layout (the game's RatingsCanvas.sendRequest/run/parseResponse) and keeps everything in memory:
 * the registered users, their scores and avatar choices, and one placeholder avatar sheet (a blank
 * PNG of 7x3 cells that it draws itself). It is not part of the MIDlet jar.
 *
 * Start:  java -cp <classes> ratings.RatingsServer [port]     (port 8090 when none is given)
 * The game's URL stays as it is: start the emulator's JVM with
 *         -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 * so that its request reaches this server in proxy form (POST http://ratings.games.example:8080/ratings).
 */
package ratings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class RatingsServer implements HttpHandler {
    // The first int of every request message.
    private static final int MAGIC = 25;
    // The most entries one list answer holds: the client reads at most 10.
    private static final int MAX_RESULTS = 10;

    // Response states the client acts on.
    private static final int STATE_OK = 0;
    private static final int STATE_REGISTERED = 10;
    private static final int STATE_SCORE_STORED = 20;
    private static final int STATE_REJECTED = 40;
    // Error code for a request type the server does not serve (the client shows its network error).
    private static final int ERROR_UNKNOWN_REQUEST = 100;

    // The avatar sheet: a client whose avatar version differs gets it with the answer.
    private static final int SHEET_VERSION = 1;
    private static final int CELL_WIDTH = 32;
    private static final int CELL_HEIGHT = 32;
    private static final int SHEET_COLUMNS = 7;
    private static final int SHEET_ROWS = 3;

    private static final class User {
        int id;
        String name;
        String nick;
        short age;
        boolean isPublic;
        int avatarIndex;
        int score;
        int size;
        int medals;
    }

    private final List<User> users = new ArrayList<User>();
    private final byte[] sheet;

    RatingsServer() throws IOException {
        sheet = drawSheet();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        // The proxy-form target http://ratings.games.example:8080/ratings has the path /ratings.
        server.createContext("/ratings", new RatingsServer());
        server.start();
    }

    // A blank placeholder: every cell a flat box of one colour.
    private static byte[] drawSheet() throws IOException {
        BufferedImage image = new BufferedImage(SHEET_COLUMNS * CELL_WIDTH, SHEET_ROWS * CELL_HEIGHT,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xf0b27a));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                answer = answer(readAll(exchange.getRequestBody()));
            } catch (IOException e) {
                // A body that does not follow the layout gets a status other than 200.
                answer = null;
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) > 0)
            bytes.write(chunk, 0, read);
        return bytes.toByteArray();
    }

    // Body: int length, the request message, one 0 byte. Answer: int error code, then (when 0)
    // int length and the response message.
    private byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        in = new DataInputStream(new ByteArrayInputStream(message));
        if (in.readInt() != MAGIC)
            throw new IOException("not a ratings request");
        int type = in.readInt();

        User user = null;
        String name = null;
        String nick = null;
        short age = -1;
        boolean isPublic = true;
        int score = 0;
        int size = 0;
        int medals = 0;
        int avatarIndex = 0;
        int pageSize = 0;
        if (type == 11) {
            name = in.readUTF();
            nick = in.readUTF();
            age = in.readShort();
            isPublic = in.readBoolean();
        } else if (type == 20) {
            user = find(in.readInt());
            score = in.readInt();
            size = in.readInt();
            medals = in.readInt();
        } else if (type == 40) {
            user = find(in.readInt());
            avatarIndex = in.readInt();
        } else if (isList(type)) {
            user = find(in.readInt());
            pageSize = Math.min(in.readInt(), MAX_RESULTS);
        }
        // The tail every request carries: series id, avatar set id, protocol version, MIDlet version,
        // the client's avatar sheet version, 0 and a 0 byte.
        in.readInt();
        in.readInt();
        in.readInt();
        in.readUTF();
        int clientSheetVersion = in.readInt();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (type == 11) {
            user = new User();
            user.id = users.size() + 1;
            user.name = name;
            user.nick = nick;
            user.age = age;
            user.isPublic = isPublic;
            users.add(user);
            out.writeInt(STATE_REGISTERED);
            out.writeInt(user.id);
        } else if (type == 20) {
            if (user != null) {
                user.score = score;
                user.size = size;
                user.medals = medals;
            }
            out.writeInt(user != null ? STATE_SCORE_STORED : STATE_REJECTED);
        } else if (type == 40) {
            if (user != null)
                user.avatarIndex = avatarIndex;
            out.writeInt(user != null ? STATE_OK : STATE_REJECTED);
        } else if (isList(type)) {
            boolean ownPosition = type == 90 || type == 91;
            out.writeInt(ownPosition && user == null ? STATE_REJECTED : STATE_OK);
            writeList(out, ownPosition ? user : null, pageSize);
        } else {
            // Only the error code: the client reads no further.
            return new byte[] { 0, 0, 0, ERROR_UNKNOWN_REQUEST };
        }
        out.writeBoolean(user != null);
        if (user != null)
            out.writeInt(user.avatarIndex);
        out.writeBoolean(clientSheetVersion != SHEET_VERSION);
        if (clientSheetVersion != SHEET_VERSION) {
            out.writeInt(SHEET_VERSION);
            out.writeInt(CELL_WIDTH);
            out.writeInt(CELL_HEIGHT);
            out.writeInt(0);
            out.writeInt(sheet.length);
            out.write(sheet);
        }
        // No offer link.
        out.writeBoolean(false);

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        DataOutputStream result = new DataOutputStream(response);
        result.writeInt(0);
        result.writeInt(bytes.size());
        bytes.writeTo(result);
        return response.toByteArray();
    }

    private static boolean isList(int type) {
        return (type >= 80 && type <= 85) || type == 90 || type == 91;
    }

    private User find(int id) {
        return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
    }

    // One ranking by score (ties: the earlier registration first). Without a user, the top of it;
    // with one, the page around that user. Offset is the 0-based position of the first entry.
    private void writeList(DataOutputStream out, User around, int pageSize) throws IOException {
        List<User> ranking = new ArrayList<User>(users);
        Collections.sort(ranking, new Comparator<User>() {
            public int compare(User a, User b) {
                return a.score != b.score ? (a.score > b.score ? -1 : 1) : a.id - b.id;
            }
        });
        int first = 0;
        if (around != null)
            first = Math.max(0, Math.min(ranking.indexOf(around) - pageSize / 2, ranking.size() - pageSize));
        int count = Math.max(0, Math.min(pageSize, ranking.size() - first));
        out.writeInt(first);
        out.writeInt(count);
        for (int i = first; i < first + count; i++) {
            User u = ranking.get(i);
            out.writeInt(u.id);
            out.writeInt(u.avatarIndex);
            out.writeUTF(u.nick);
            out.writeInt(u.score);
            out.writeInt(u.size);
            out.writeInt(u.medals);
        }
    }
}
