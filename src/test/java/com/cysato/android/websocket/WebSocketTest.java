/*
 * Tests FrameCodec and WebSocketClient. The first test encodes masked text frames in all three
 * payload-length forms and reads them back, reads an unmasked server ping, and checks decode. The
 * second test connects to a closed port, then to a ChatServer. It gets an auth value and a gateway
 * URI by an HTTP POST, sends an init message, closes, and reconnects the same client object. A
 * recorder listener turns each callback into a string, so the test can wait for event counts and
 * check their order.
 */
package com.cysato.android.websocket;

import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.chat.ChatServer;

/** RFC 6455 frame coding and the client's connect, close and reconnect. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    @Test
    public void codesFramesOfEachLengthForm() throws Exception {
        // A fixed mask keeps the encoded frame the same on every run.
        byte[] mask = {1, 2, 3, 4};
        // The three lengths hit each length form. Under 126 the length sits in the second byte; up
        // to 0xFFFF it is 126 followed by 2 length bytes; above that it is 127 followed by 8
        // length bytes.
        for (int length : new int[]{5, 300, 70000}) {
            byte[] payload = new byte[length];
            for (int i = 0; i < length; i++) {
                // The cast wraps, so the payload cycles through all 256 byte values, and masking
                // and unmasking are checked on each.
                payload[i] = (byte) i;
            }
            byte[] frame = FrameCodec.encode(WebSocketFrame.OP_TEXT, payload, mask);
            assertEquals((byte) 0x81, frame[0]); // FIN, text
            // For 300 the second byte is 0x80 | 126, that is 0xFE; for 5 it is 0x85.
            assertEquals((byte) (0x80 | (length < 126 ? length : length <= 0xFFFF ? 126 : 127)), frame[1]); // masked
            // Header, extended length, mask and payload: 5 gives 2+0+4+5 = 11, 300 gives 308 and
            // 70000 gives 2+8+4+70000 = 70014.
            assertEquals(2 + (length < 126 ? 0 : length <= 0xFFFF ? 2 : 8) + 4 + length, frame.length);
            WebSocketFrame read = FrameCodec.read(new ByteArrayInputStream(frame));
            assertEquals(WebSocketFrame.OP_TEXT, read.opcode);
            assertTrue(read.fin);
            assertArrayEquals(payload, read.getPayload());
        }
        // a server frame: unmasked ping, not final
        WebSocketFrame ping = FrameCodec.read(new ByteArrayInputStream(new byte[]{0x09, 2, 'h', 'i'}));
        // Header byte 0x09 has the FIN bit clear and opcode 9. Length byte 2 has the mask bit
        // clear, so the two bytes "hi" are read as the payload with no unmasking.
        assertEquals(WebSocketFrame.OP_PING, ping.opcode);
        assertFalse(ping.fin);
        assertEquals("hi", ping.getText());
        assertArrayEquals("binary".getBytes(StandardCharsets.UTF_8), FrameCodec.decode("YmluYXJ5"));
        // A null input gives null rather than an exception.
        assertNull(FrameCodec.decode(null));
    }

    @Test
    public void reportsAFailedConnectAndReconnectsTheSameClient() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connect below is refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        WebSocketClient refused = new WebSocketClient(new URI("ws://127.0.0.1:" + closedPort + "/link/client/2"));
        refused.setListener(recorder(events));
        refused.connect();
        // A failed connect is reported through onClose alone, with no onOpen, so exactly one event
        // arrives.
        waitFor(() -> events.size() == 1);
        assertEquals("close", events.get(0));
        assertFalse(refused.isOpen());

        ChatServer.start();
        try {
            // The server's address is read from the system property named by ChatServer.SETTING
            // and used as host and port in the URL.
            HttpURLConnection post = (HttpURLConnection) new URL("http://" + System.getProperty(ChatServer.SETTING) + "/connect/client/2").openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // A form body; userdata is the percent-encoded JSON object {}.
            post.getOutputStream().write("appid=shareg&deviceid=d1&userdata=%7B%7D".getBytes(StandardCharsets.UTF_8));
            // The JSON reply supplies the auth value for the init message and the gateway URI the
            // client connects to.
            JsonObject session = JsonParser.parseString(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String init = "{\"type\":\"init\",\"auth\":\"" + session.get("auth").getAsString() + "\"}";
            WebSocketClient client = new WebSocketClient(new URI(session.get("gateway").getAsString()));
            // Cleared so that event indices for the live client count from zero.
            events.clear();
            client.setListener(recorder(events));
            client.connect();
            waitFor(() -> events.contains("open"));
            client.send(init);
            waitFor(() -> events.size() == 3); // open, connected, operatoroffline
            // The second event is the server's first text reply, sent after init.
            assertTrue(events.get(1).contains("\"connected\""));
            client.close();
            // close() is reported through onClose, as the fourth event.
            waitFor(() -> events.size() == 4);
            assertEquals("close", events.get(3));

            client.connect(); // the same client again; the used auth is refused and the link closed
            // The fifth event is onOpen for the reconnect.
            waitFor(() -> events.size() == 5);
            client.send(init);
            // The sixth event is a close with no text reply before it, so the server answers the
            // reused auth only by closing.
            waitFor(() -> events.size() == 6);
            assertEquals("close", events.get(5));
        } finally {
            // Stopped in finally, so the server does not outlive a failed assertion.
            ChatServer.stop();
        }
    }

    /**
     * Text frames are recorded as their text and open and close as fixed words. Pings and pongs
     * are ignored, so they never shift the counts the test waits on. The list is a
     * CopyOnWriteArrayList because the callbacks may run on a different thread from the waiting
     * test.
     */
    private static WebSocketListener recorder(List<String> events) {
        return new WebSocketListener() {
            @Override
            public void onOpen() {
                events.add("open");
            }

            @Override
            public void onText(WebSocketFrame frame) {
                events.add(frame.getText());
            }

            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onPing(WebSocketFrame frame) {
            }

            @Override
            public void onPong(WebSocketFrame frame) {
            }
        };
    }
}
