package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS through WMA. prepare stores the number and text; isConfirmed, run on a worker
 * thread, sends it and blocks until it has gone. On a phone the send raises the system prompt that
 * asks the user to allow it, hence the name.
 */
final class Dialog {
    private static String number = null;
    private static String text = null;

    /**
     * Only static use; no instances.
     */
    private Dialog() {
    }

    public static void prepare(String number, String text) {
        Dialog.number = number;
        Dialog.text = text;
    }

    /**
     * Sends the prepared SMS once. True only when send returned normally; a null connection or
     * message (MicroEmulator's sms:// connection is null) and any exception count as not sent.
     */
    public static boolean isConfirmed() {
        String to = number;
        String body = text;
        // Cleared before sending, so each prepare sends at most once, even when the send fails.
        number = null;
        text = null;
        if (to == null) {
            return false;
        }
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + to);
            if (connection == null) {
                return false;
            }
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            if (message == null) {
                return false;
            }
            message.setPayloadText(body);
            connection.send(message);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            // A failing close does not change the result.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The first block of the saved game. A prepared SMS lives only until its worker thread sends
     * it, so there is nothing to keep: the block is empty, and load reads nothing.
     */
    public static void save(DataOutputStream out) throws IOException {
    }

    /**
     * Must read exactly what save writes, which is nothing.
     */
    public static void load(DataInputStream in) throws IOException {
    }
}
