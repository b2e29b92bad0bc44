package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced.photo_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig.idle;
import static su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.grid.PhotoItem;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig;

/**
 * The photo report screen against a stand-in of the photo-report endpoints on 127.0.0.1 (the web
 * address is built from the dispatch server's host and the "webport" setting); the camera's result
 * is handed back as the host activity would, with the photo written to the file the app asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoReportTest {
    private HttpServer http;
    private ScreenRig rig;
    /** "METHOD path cookie body" of each request, in order. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String authReply = "{\"status\":\"authenticated\",\"data\":{\"is_checked\":true,\"is_accepted\":true}}";
    private volatile int uploadCode = 200;
    private volatile String uuidReply = "{\"status\":\"ok\",\"uuid\":\"u-1\"}";
    /** The n-th upload's reply waits for the n-th gate, until the test has seen that upload's progress. */
    private volatile CountDownLatch[] uploadGates = {};
    private final AtomicInteger uploads = new AtomicInteger();
    private final CountDownLatch authGate = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it found in a static cache, and each test has its own storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/photos/mobile/auth/", ex -> {
            await(authGate);
            reply(ex, 200, authReply);
        });
        http.createContext("/photos/mobile/uuid/", ex -> reply(ex, 200, uuidReply));
        http.createContext("/photos/mobile/uuid/upload/", ex -> {
            int n = uploads.getAndIncrement();
            if (n < uploadGates.length) {
                await(uploadGates[n]);
            }
            reply(ex, uploadCode, "{\"status\":\"received\"}");
        });
        http.createContext("/photos/mobile/uuid/done/", ex -> reply(ex, 200, "{\"status\":\"done\"}"));
        http.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void await(CountDownLatch gate) {
        try {
            gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void reply(HttpExchange ex, int code, String body) throws IOException {
        String sent = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                + ex.getRequestHeaders().getFirst("Cookie") + " " + sent);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=s1; Path=/");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (rig != null) {
            rig.close();
        }
        http.stop(0);
    }

    private PhotoReportFragment open(String steps) throws Exception {
        rig = new ScreenRig(false, "mainServer", "127.0.0.1", "webport", String.valueOf(http.getAddress().getPort()),
                "login", "driver7", "password", "secret", "photo_description", steps);
        rig.open();
        rig.nav().navigate(R.id.photoReportFragment);
        PhotoReportFragment screen = (PhotoReportFragment) rig.screen();
        authGate.countDown();
        return screen;
    }

    private static Button button(PhotoReportFragment screen) {
        return screen.requireView().findViewById(R.id.shootingButton);
    }

    private static GridView grid(PhotoReportFragment screen) {
        return screen.requireView().findViewById(R.id.gridview);
    }

    /** The camera the app started gets a photo written to the file it named and answers OK. */
    private void takePhoto() throws IOException {
        ShadowActivity host = shadowOf(rig.activity.get());
        Intent camera = host.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_report");
        try (FileOutputStream out = new FileOutputStream(new File(dir, output.getLastPathSegment()))) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        }
        host.receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
    }

    private static void waitForThumbnail(GridView grid, int i) throws InterruptedException {
        waitFor("thumbnail " + i, () ->
                ((ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_image)).getDrawable() != null);
    }

    /** Takes a photo for each of the steps from the start button on. */
    private void shootAll(PhotoReportFragment screen, int steps) throws Exception {
        waitFor("authentication", () -> button(screen).isEnabled());
        assertEquals(screen.getString(R.string.start_capturing), button(screen).getText().toString());
        button(screen).performClick();
        waitFor("uuid", () -> shadowOf(rig.activity.get()).peekNextStartedActivityForResult() != null);
        for (int i = 0; i < steps; i++) {
            takePhoto();
            waitForThumbnail(grid(screen), i);
        }
        // the send button is enabled once the last photo is compressed
        waitFor("compression", () -> button(screen).isEnabled());
        assertEquals(steps, grid(screen).getAdapter().getCount());
        assertEquals(screen.getString(R.string.send_photos), button(screen).getText().toString());
    }

    @Test
    public void aPhotoForEachStepIsUploadedWithItsProgressAndTheReportConfirmed() throws Exception {
        PhotoReportFragment screen = open("[\"Front\",\"Back\"]");
        shootAll(screen, 2);
        assertEquals("Back", ShadowToast.getTextOfLatestToast());

        uploadGates = new CountDownLatch[] {new CountDownLatch(1), new CountDownLatch(1)};
        button(screen).performClick();
        for (int i = 0; i < 2; i++) {
            PhotoItem item = (PhotoItem) grid(screen).getAdapter().getItem(i);
            waitFor("progress " + i, () -> "100%".equals(item.state.progressText));
            assertTrue(item.state.loading);
            uploadGates[i].countDown();
            waitFor("upload " + i, () -> !item.state.loading);
        }
        waitFor("report sent", () -> !(rig.screen() instanceof PhotoReportFragment));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.photoreport_sent_to_review),
                ShadowToast.getTextOfLatestToast());

        assertTrue(requests.get(0), requests.get(0).startsWith("POST /photos/mobile/auth/ null ")
                && requests.get(0).contains("driver7") && requests.get(0).contains("secret"));
        requests.removeIf(r -> r.startsWith("POST /photos/mobile/auth/"));
        assertEquals(requests.toString(), 4, requests.size());
        assertTrue(requests.get(0).startsWith("GET /photos/mobile/uuid/ sessionid=s1"));
        for (int i = 0; i < 2; i++) {
            String upload = requests.get(1 + i);
            assertTrue(upload, upload.startsWith("POST /photos/mobile/uuid/upload/ sessionid=s1")
                    && upload.contains("u-1") && upload.contains("filename=\"" + i + ".jpg\""));
        }
        assertTrue(requests.get(3), requests.get(3).startsWith("POST /photos/mobile/uuid/done/ sessionid=s1") && requests.get(3).contains("u-1"));
    }

    @Test
    public void aRefusedAuthenticationIsReportedAndTheScreenLeft() throws Exception {
        authReply = "{\"status\":\"unauthenticated\"}";
        Button button = button(open(""));
        waitFor("refusal", () -> !(rig.screen() instanceof PhotoReportFragment));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Неверный логин или пароль"));
        assertFalse(button.isEnabled());
    }

    @Test
    public void aReportRefusedByTheServerIsReportedAndStartingCanBeTriedAgain() throws Exception {
        uuidReply = "{\"status\":\"busy\"}";
        PhotoReportFragment screen = open("");
        waitFor("authentication", () -> button(screen).isEnabled());
        button(screen).performClick();
        waitFor("uuid error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Неожиданный ответ сервера"));
        assertTrue(button(screen).isEnabled());
    }

    @Test
    public void aFailedUploadIsReportedAndSendingCanBeTriedAgain() throws Exception {
        uploadCode = 500;
        PhotoReportFragment screen = open("");
        shootAll(screen, 3);
        assertEquals(screen.getString(R.string.default_photo_message_three), ShadowToast.getTextOfLatestToast());
        button(screen).performClick();
        assertFalse(button(screen).isEnabled());
        waitFor("upload error", () -> button(screen).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("для шага 0"));
        assertFalse(((PhotoItem) grid(screen).getAdapter().getItem(0)).state.loading);
        requests.removeIf(r -> r.startsWith("POST /photos/mobile/auth/"));
        assertEquals(requests.toString(), 2, requests.size());

        uploadCode = 200;
        button(screen).performClick();
        waitFor("report sent", () -> !(rig.screen() instanceof PhotoReportFragment));
        assertTrue(requests.get(requests.size() - 1).startsWith("POST /photos/mobile/uuid/done/"));
    }
}
