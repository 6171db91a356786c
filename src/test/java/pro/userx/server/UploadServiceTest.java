/*
 * Drives UploadService end to end under Robolectric. Each test sets the active network, writes
 * sessions or crashes through StorageUtils, starts the service with an intent, then checks what
 * StandInServer recorded and what storage is left. setUp empties the server's upload log so each
 * test sees only its own requests. upload delivers one start command and settles until the service
 * stops itself. uploads() turns each recorded request into one comparable line of path, session
 * ids, action count, image ids and total Base64 length.
 */
package pro.userx.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import pro.userx.UserX;
import pro.userx.server.model.request.SessionData;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.utils.Settings;
import pro.userx.utils.StorageUtils;
import ru.evlarix.evlarix.AppHost;
import standin.StandInServer;

/** UploadService against the stand-in console: sessions, crash files and the app icon. */
@RunWith(AppHost.Runner.class)
public class UploadServiceTest {

    /**
     * The Robolectric application that network, store and upload all act on, so the service sees
     * the same connectivity and storage the test prepared.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The SDK and Settings are set up before any test stores data or changes the sending
        // method.
        UserX.init(app);
        Settings.init(app);
        // StandInServer keeps its upload log across tests, so it must start empty for the
        // exact-list assertions below.
        StandInServer.uploads().clear();
    }

    @Test
    public void uploadsSessionsWithAtMost2MBOfImagesARequestAndDeletesThem() throws Exception {
        // Wi-Fi is active, which lets the default sending method upload; the mobile test shows the
        // opposite case.
        network(ConnectivityManager.TYPE_WIFI);
        // three images of 1 MB in Base64: two fill the first request, the third goes in the next one
        store("s1", "a", "b", "c");
        store("s2");

        upload(new Intent());

        // s1's metadata and one action travel with images a and b, 2 × 1048576 = 2097152
        // characters. Image c would pass the limit, so it goes alone in a second request with no
        // session and 0 actions. s2 has no images and comes in a third request.
        assertEquals(Arrays.asList(
                "/api/uploadSession sessions=[s1] actions=1 images=[a, b] 2097152",
                "/api/uploadSession sessions=[] actions=0 images=[c] 1048576",
                "/api/uploadSession sessions=[s2] actions=1 images=[] 0"), uploads());
        // After the upload no session folder remains and the images directory is empty.
        assertEquals(Collections.emptyList(), StorageUtils.getSessionFolders(null));
        assertArrayEquals(new String[0], new File(UserX.getImagesPath()).list());
    }

    @Test
    public void uploadsCrashFilesAndDeletesThem() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // Two crash JSON strings stored under session s1, expected to go out together in one
        // request.
        StorageUtils.saveCrashes("s1", Arrays.asList("{\"message\":\"one\"}", "{\"message\":\"two\"}"));

        // The UPLOAD_CRASH extra sends the service down its crash path; no session was stored, so
        // only one request is expected.
        upload(new Intent().putExtra("UPLOAD_CRASH", true));

        assertEquals(1, StandInServer.uploads().size());
        assertEquals("/api/uploadCrash", StandInServer.uploads().get(0)[0]);
        // Bodies are compared as parsed JSON, so key order and whitespace do not matter; the
        // crashes arrive as an array beside the package name.
        assertEquals(JsonParser.parseString("{\"packageName\":\"ru.evlarix.evlarix\",\"crashes\":[{\"message\":\"one\"},{\"message\":\"two\"}]}"),
                JsonParser.parseString(StandInServer.uploads().get(0)[1]));
        assertEquals(Collections.emptyList(), StorageUtils.getCrashFolders(null));
    }

    @Test
    public void uploadsTheAppIcon() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // Robolectric's package manager knows no icon of its own: give it the manifest's launcher icon
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));

        upload(new Intent().putExtra("UPLOAD_ICON", true));

        assertEquals(1, StandInServer.uploads().size());
        assertEquals("/api/uploadAppIcon", StandInServer.uploads().get(0)[0]);
        JsonObject body = JsonParser.parseString(StandInServer.uploads().get(0)[1]).getAsJsonObject();
        assertEquals("ru.evlarix.evlarix", body.get("packageName").getAsString());
        // The MIME decoder accepts line breaks in the Base64 text. The first four bytes must be
        // 0x89 'P' 'N' 'G', the start of the PNG signature.
        byte[] png = Base64.getMimeDecoder().decode(body.get("icon").getAsString());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void sendsNothingOffWifiUnlessTheSendingMethodIsAny() throws Exception {
        // Mobile data is active, so under the default sending method the first upload must send
        // nothing.
        network(ConnectivityManager.TYPE_MOBILE);
        store("s1");

        upload(new Intent());
        assertEquals(Collections.emptyList(), uploads());
        // The unsent session stays stored for a later attempt.
        assertEquals(1, StorageUtils.getSessionFolders(null).size());

        // With ANY, the same mobile network now allows sending, and the session queued earlier
        // goes out.
        Settings.setSendingMethod(SendingMethod.ANY);
        upload(new Intent());
        assertEquals(Collections.singletonList("/api/uploadSession sessions=[s1] actions=1 images=[] 0"), uploads());
    }

    /**
     * Installs a connected network of the given ConnectivityManager type as the active one the
     * service sees.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A recorded session with one action and the given images, through the SDK's store. */
    private void store(String sessionId, String... imageIds) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("device", "robolectric");
        // Each session gets exactly one action below, which is why every request carrying a
        // session reports actions=1.
        StorageUtils.saveSession(sessionId, new SessionData(sessionId, 1000L, metadata, null));
        StorageUtils.saveActions(sessionId, Collections.singletonList("{\"name\":\"open\"}"));
        List<String> images = new ArrayList<>();
        for (String id : imageIds) {
            // 786432 zero bytes encode to 786432 / 3 × 4 = 1048576 Base64 characters, so two
            // images make 2097152.
            StorageUtils.saveImage(id, new byte[786432]);
            // Only the id enters the session's image list; the bytes are saved separately under
            // that id.
            images.add("{\"id\":\"" + id + "\"}");
        }
        StorageUtils.saveImages(sessionId, images);
    }

    /** Starts the declared service with the intent and waits until its worker has handled it. */
    private void upload(Intent intent) throws Exception {
        ServiceController<UploadService> service =
                Robolectric.buildService(UploadService.class, intent.setClass(app, UploadService.class)).create().startCommand(0, 1);
        // Polls for at most 600 × 100 ms, about 60 s. It stops early once the service has called
        // stopSelf, so a service that never stops slows the test but does not hang it.
        for (int i = 0; i < 600 && !shadowOf(service.get()).isStoppedBySelf(); i++) AppHost.settle(100);
        // Destroying the service makes the next upload call build a fresh instance.
        service.destroy();
    }

    /** Each upload as: path, session ids, count of actions, image ids and their Base64 length. */
    private static List<String> uploads() {
        List<String> uploads = new ArrayList<>();
        for (String[] upload : StandInServer.uploads()) {
            // upload[0] is the request path and upload[1] its JSON body.
            JsonObject body = JsonParser.parseString(upload[1]).getAsJsonObject();
            List<String> sessions = new ArrayList<>();
            for (JsonElement s : body.getAsJsonArray("sessions")) sessions.add(s.getAsJsonObject().get("sessionId").getAsString());
            List<String> images = new ArrayList<>();
            int size = 0;
            for (JsonElement i : body.getAsJsonArray("images")) {
                images.add(i.getAsJsonObject().get("id").getAsString());
                // Counts Base64 characters, not decoded bytes: 1048576 per test image.
                size += i.getAsJsonObject().get("data").getAsString().length();
            }
            uploads.add(upload[0] + " sessions=" + sessions + " actions=" + body.getAsJsonArray("actions").size()
                    + " images=" + images + " " + size);
        }
        return uploads;
    }
}
