package app.skat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util2.MessageSender;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.model.SkatCommand;
import su.zenlebex.client54_deliveio.service.SkatService;

/** The connection the service creates, against a dispatch server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private TestServer server;
    private SkatClient client;
    private final BlockingQueue<SkatCommand> commands = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stop() throws Exception {
        if (client != null) {
            client.close();
        }
        server.close();
    }

    /** Stores the connection preferences (pairs of key and value override them), then creates the service. */
    private SkatClient start(String... prefs) {
        SharedPreferences.Editor editor = App.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mainServer", "127.0.0.1")
                .putString("mainPort", String.valueOf(server.port()))
                .putString("login", "driver7")
                .putString("password", "secret");
        for (int i = 0; i < prefs.length; i += 2) {
            editor.putString(prefs[i], prefs[i + 1]);
        }
        editor.commit();
        SkatService service = Robolectric.buildService(SkatService.class).create().get();
        client = service.connection;
        client.addCommandListener(commands::add);
        client.addConnectionListener(new ConnectionListener() {
            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onReconnect() {
                events.add("reconnect");
            }

            @Override
            public void onError(Exception e) {
                events.add("error " + e.getMessage());
            }
        });
        return client;
    }

    /** Connects and returns the login line the server got. */
    private String login() throws Exception {
        client.connect();
        return server.await("$LGN;");
    }

    private SkatCommand nextCommand() throws InterruptedException {
        SkatCommand command = commands.poll(10, TimeUnit.SECONDS);
        assertNotNull("no command reached the listeners", command);
        return command;
    }

    private String nextEvent() throws InterruptedException {
        String event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull("no connection event", event);
        return event;
    }

    /** Records what a request callback got: payload, error class, error arguments. */
    private static class Reply extends MessageSender {
        final BlockingQueue<List<Object>> got = new LinkedBlockingQueue<>();

        @Override
        public void sendWithRecipients(String payload, String errorClass, List<String> errorArgs) {
            got.add(Arrays.asList(payload, errorClass, errorArgs));
        }

        List<Object> next() throws InterruptedException {
            List<Object> reply = got.poll(10, TimeUnit.SECONDS);
            assertNotNull("no reply reached the caller", reply);
            return reply;
        }
    }

    @Test
    public void connectsToTheMainServerLogsInAndPassesTheSessionId() throws Exception {
        start();
        String line = login();

        int star = line.lastIndexOf('*');
        assertEquals(PacketWriter.checksum(line.substring(0, star)), line.substring(star + 1));
        String[] fields = line.substring(0, star).split(";");
        assertEquals(9, fields.length);
        assertEquals("driver7", fields[1]);
        assertEquals("secret", fields[2]);
        assertTrue(fields[3].startsWith("a"));
        assertTrue(Math.abs(Long.parseLong(fields[5]) - System.currentTimeMillis() / 1000) < 60);
        assertTrue(fields[8].contains("\"cmd.usr_json\""));
        assertFalse(client.isUsingReserve());
        assertEquals("main <127.0.0.1:" + server.port() + ">", client.getServer().toString());

        server.send("$SID;s-42");
        SkatCommand sid = nextCommand();
        assertTrue(sid.matchesName("SID"));
        assertEquals(Arrays.asList("s-42"), sid.getParams());
    }

    @Test
    public void aWrongPasswordIsRefusedWithNotloginAndTheLineStaysOpen() throws Exception {
        start("password", "wrong");
        assertTrue(login().startsWith("$LGN;driver7;wrong;"));

        server.send("$ERR;notlogin;Invalid login or password");
        SkatCommand err = nextCommand();
        assertTrue(err.matchesName("ERR"));
        assertEquals(Arrays.asList("notlogin", "Invalid login or password"), err.getParams());
        assertNull(events.poll());

        // the line is still usable, e.g. for a login with other credentials
        client.setCredentials("driver7", "secret");
        client.login();
        assertTrue(server.await("$LGN;").startsWith("$LGN;driver7;secret;"));
    }

    @Test
    public void theReserveServerIsUsedWhenTheMainOneRefusesTheConnection() throws Exception {
        int refusing;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            refusing = closed.getLocalPort();
        }
        start("mainPort", String.valueOf(refusing),
                "reservServer", "127.0.0.1", "reservPort", String.valueOf(server.port()));

        client.connect();
        assertTrue(nextEvent().startsWith("error "));
        assertTrue(server.received.isEmpty());

        // the service connects again after an error: this attempt goes to the reserve server
        assertTrue(login().startsWith("$LGN;driver7;secret;"));
        assertTrue(client.isUsingReserve());
        assertEquals("second <127.0.0.1:" + server.port() + ">", client.getServer().toString());
    }

    @Test
    public void keepAlivePingsEveryIntervalAndAMissingPongEndsTheConnection() throws Exception {
        start("ping_interval", "1", "ping_timeout", "5");
        login();

        assertEquals("p", server.await("p"));
        long first = System.nanoTime();
        server.sendRaw("p");
        assertEquals("p", server.await("p"));
        assertTrue("ping period follows ping_interval", System.nanoTime() - first < 2_500_000_000L);

        // the pong put the timeout off: more pings come before the missing pongs end the line
        int pings = 1;
        String event;
        while ((event = events.poll()) == null) {
            String line = server.received.poll(100, TimeUnit.MILLISECONDS);
            if ("p".equals(line)) {
                pings++;
            }
            assertTrue(pings < 10);
        }
        assertEquals("error Ping Timeout", event);
        assertTrue(pings >= 3);
    }

    @Test
    public void theClientConnectsAgainAfterTheServerDropsTheLine() throws Exception {
        start();
        login();

        server.drop();
        assertEquals("close", nextEvent());

        // the service calls connect() again after the close
        assertTrue(login().startsWith("$LGN;driver7;secret;"));
        server.send("$SID;s-43");
        assertEquals(Arrays.asList("s-43"), nextCommand().getParams());
    }

    @Test
    public void requestRepliesReachTheirCallersErrorsAndTimeoutsToo() throws Exception {
        start();
        login();
        Reply chat = new Reply();
        Reply unbind = new Reply();
        Reply profile = new Reply();
        Reply lost = new Reply();

        client.sendJsonRequest("CHATSEND", new JSONObject("{\"message\":\"hi\"}"), chat);
        client.sendStringRequest("UNBINDORD", "77", unbind);
        client.sendNumberRequest("SETPROFILE", 5, profile);
        client.sendStringRequest("UNBINDORD", "78", lost);
        assertEquals("$;0;CHATSEND;{\"message\":\"hi\"}", server.await("$;0;").replaceAll("\\*[0-9A-F]+$", ""));
        assertEquals("$;1;UNBINDORD;\"77\"", server.await("$;1;").replaceAll("\\*[0-9A-F]+$", ""));
        assertEquals("$;2;SETPROFILE;5", server.await("$;2;").replaceAll("\\*[0-9A-F]+$", ""));
        server.await("$;3;");

        server.send("$;1;UNBINDORD;;true");
        server.send("$;2;SETPROFILE;ProfileException;[\"No such profile\"]");
        server.send("$;0;CHATSEND;;{\"message\":\"m1\"}");
        assertEquals(Arrays.asList("true", null, null), unbind.next());
        assertEquals(Arrays.asList(null, "ProfileException", Arrays.asList("No such profile")), profile.next());
        assertEquals(Arrays.asList("{\"message\":\"m1\"}", null, null), chat.next());
        // the reply also reaches the command listeners
        assertTrue(nextCommand().matchesName("UNBINDORD"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(null, "TimeoutException", null), lost.next());
        assertTrue(chat.got.isEmpty() && unbind.got.isEmpty() && profile.got.isEmpty());
    }

    @Test
    public void incomingCommandsGetTheirEscapesRestoredAndABadChecksumIsDropped() throws Exception {
        start();
        login();

        String bad = PacketWriter.checksum("$SMS;0;forged").equals("7F") ? "7E" : "7F";
        server.sendRaw("$SMS;0;forged*" + bad);
        server.send("$SMS;0;a\u037eb\u02dac\u02e9d");
        SkatCommand sms = nextCommand();
        assertTrue(sms.matchesName("SMS"));
        assertEquals(Arrays.asList("0", "a;b*c\nd"), sms.getParams());

        // outgoing arguments are escaped the same way
        client.sendCommand("SMS", "0", "x;y*z\r\nw\nv");
        String packet = "$SMS;0;x\u037ey\u02daz\u02e8w\u02e9v";
        assertEquals(packet + "*" + PacketWriter.checksum(packet), server.await("$SMS;"));
    }
}
