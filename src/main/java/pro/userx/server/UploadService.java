/*
 * Uploads locally stored recordings to the server on a background worker: crash files, the app
 * icon, or session data, one kind per intent, chosen by the intent's extras. onHandleIntent first
 * checks the allowed sending method against the current network and the shared shouldContinue
 * flag, then loops over storage folders and retries each one. For sessions, uploadSessionFile
 * reads the session id and uploadSessionData builds one JSON request from the stored actions,
 * scrolls, sensors, touches and a size-capped batch of images. Local data is deleted only after an
 * OK reply. Every request is a JSON POST carrying the stored API key header.
 */
package pro.userx.server;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import lib.json.core.JsonConverter;
import pro.userx.UserX;
import pro.userx.server.model.request.ActionData;
import pro.userx.server.model.request.AppIconRequest;
import pro.userx.server.model.request.CrashData;
import pro.userx.server.model.request.CrashRequest;
import pro.userx.server.model.request.ImageData;
import pro.userx.server.model.request.ScrollData;
import pro.userx.server.model.request.SensorData;
import pro.userx.server.model.request.SessionCounts;
import pro.userx.server.model.request.SessionData;
import pro.userx.server.model.request.SessionUploadRequest;
import pro.userx.server.model.request.TouchData;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.server.model.response.Status;
import pro.userx.utils.Logger;
import pro.userx.utils.NetworkUtils;
import pro.userx.utils.Settings;
import pro.userx.utils.StorageUtils;

public class UploadService extends IntentService {

    public UploadService(){
        super(UploadService.class.getSimpleName());

    }

    /**
     * Static and volatile, so it is shared across instances and threads. setShouldContinue can
     * clear it at any time. onHandleIntent reads it before starting and before each session
     * attempt, so clearing it stops session uploads between requests but not one already in
     * flight.
     */
    private static volatile boolean shouldContinue = true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings and the library are initialised before super queues the intent, so both are
        // ready when onHandleIntent reads Settings on the worker thread.
        Settings.init(this);
        UserX.init(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // return 1, if some images are left for another upload
    // return 0, if there is nothing more to send for this session
    // return -1, if error during upload
    private int uploadSessionFile(File file, String aid, String usid) {
        // The file only supplies the session id. uploadSessionData reads the data itself again by
        // id, and its return value is passed through unchanged.
        String rawData = StorageUtils.readSessionFile(file).toString();
        JsonConverter gsonConverter = new JsonConverter();
        SessionData data = gsonConverter.fromJson(rawData, SessionData.class);
        String sessionId = data.getSessionId();

        return uploadSessionData(sessionId, aid, usid);
    }

    // return 1, if some images are left for another upload
    // return 0, if there is nothing more to send for this session
    // return -1, if error during upload
    private int uploadSessionData(String sessionId, String aid, String usid){

        // A null or empty id counts as done (0), which ends the retry loop for this folder without
        // sending a request.
        if (TextUtils.isEmpty(sessionId)) {
            return 0;
        }

        JsonConverter gsonConverter = new JsonConverter();
        SessionUploadRequest fullData = new SessionUploadRequest(this, aid, "2.0.0", usid);

        // The four non-image lists are sent whole in every request; only images are split across
        // requests.
        List<String> actions = StorageUtils.readActions(sessionId);
        List<String> scroll = StorageUtils.readScrolls(sessionId);
        List<String> sensors = StorageUtils.readSensors(sessionId);
        List<String> touches = StorageUtils.readTouches(sessionId);
        List<String> images = StorageUtils.readImages(sessionId);
        List<String> failedImages = new LinkedList<>();

        for (String item : actions) {
            ActionData actionData = gsonConverter.fromJson(item, ActionData.class);
            fullData.actions.add(actionData);
        }

        for (String item : scroll) {
            ScrollData scrollData = gsonConverter.fromJson(item, ScrollData.class);
            fullData.scrolls.add(scrollData);
        }

        for (String item : sensors) {
            SensorData sensorData = gsonConverter.fromJson(item, SensorData.class);
            fullData.sensors.add(sensorData);
        }

        for (String item : touches) {
            TouchData touchData = gsonConverter.fromJson(item, TouchData.class);
            fullData.touches.add(touchData);
        }

        int allImageSize = 0; // stop adding images to this request after 2 MB

        for (int i = 0; i < images.size(); i ++) {
            String item = images.get(i);

            // The check runs before each image is added, so the image that crosses 2097152 is
            // still sent. Example with sizes 1,500,000, 1,000,000 and 800,000: the first goes in
            // (total 0 is below the limit), the second also goes in (1,500,000 is below the limit,
            // total becomes 2,500,000), and the third is deferred to failedImages.
            if (allImageSize < 2097152) {
                // An image whose entry or file cannot be read is skipped silently. It lands in
                // neither list, so it is not saved for a later batch.
                try {
                    ImageData image = gsonConverter.fromJson(item, ImageData.class);
                    image.data = StorageUtils.readImageBase64(UserX.getImagesPath() + "/" + image.id + ".jpg");
                    fullData.images.add(image);
                    allImageSize += image.getSize();
                } catch (Exception e) { }
            } else {
                // can't store all images in ram, so skip image and try to upload it later
                failedImages.add(item);
            }
        }

        Logger.log("uploadData size", allImageSize + "<");

        // The counts use the full list sizes, deferred images included. The session entry is sent
        // only when metadata is present; after the reset below, later batches may carry none.
        String jsonSessionData = StorageUtils.readSession(sessionId).toString();
        SessionData session = gsonConverter.fromJson(jsonSessionData, SessionData.class);
        if (session.getMetadata() != null) {
            session.setCounts(new SessionCounts(images.size(), actions.size(), scroll.size(), sensors.size()));
            fullData.sessions.add(session);
        }

        // Stays -1 if an exception or out-of-memory error is thrown anywhere in the request, so
        // the caller treats the attempt as failed.
        int result = -1;

        try {
            URL url = new URL("https://console.recorder.example/api/uploadSession");

            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Content-Type", "application/json");
            urlc.setRequestProperty("Accept", "application/json");
            Settings.init(this);
            urlc.setRequestProperty("Api-Key", Settings.getApiKey());
            urlc.setDoOutput(true);
            urlc.setRequestProperty("Connection", "Keep-Alive");
            urlc.setDoInput(true);
            urlc.connect();

            DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
            String requestJson = gsonConverter.toJson(fullData);
            os.write(requestJson.getBytes("UTF-8"));

            int HttpResult =urlc.getResponseCode();
            if(HttpResult ==HttpURLConnection.HTTP_OK){

                BaseApiResponse baseApiResponse =
                        gsonConverter.fromJsonStream(new BufferedReader(
                                new InputStreamReader(urlc.getInputStream())), BaseApiResponse.class);

                // Only an HTTP 200 reply with OK status deletes anything. On any other outcome
                // every stored file stays for the next attempt.
                if (baseApiResponse.status.getValue() == Status.OK.getValue()) {
                    // Can delete files
                    for (ImageData image : fullData.images) {
                        StorageUtils.deleteImage(image.id);
                    }

                    StorageUtils.deleteActions(sessionId);
                    StorageUtils.deleteScrolls(sessionId);
                    StorageUtils.deleteSensors(sessionId);
                    StorageUtils.deleteTouches(sessionId);

                    // If images were deferred, they are written back as the session's image list
                    // and the session record is rewritten with only its id. The method then
                    // returns 1, so the caller sends the next batch at once without using up a
                    // retry. With nothing deferred, the image list and session record are removed
                    // and 0 ends the loop.
                    if (!failedImages.isEmpty()) {
                        StorageUtils.saveImages(sessionId, failedImages);
                        // re-upload images, but reset metadata
                        StorageUtils.saveSession(sessionId, new SessionData(sessionId, null, null, null));
                        result = 1;
                    } else {
                        StorageUtils.deleteImages(sessionId);
                        StorageUtils.deleteSession(sessionId);

                        result = 0;
                    }
                } else {
                    result = -1;
                }
            }else{
                result = -1;
            }
        } catch (Exception | OutOfMemoryError e){
            Logger.logException("uploadData", e);
        }

        Logger.log("folder size", StorageUtils.getFolderSize() + "<");

        return result;
    }

    /**
     * Called from outside the worker. The new value is seen at the next check in onHandleIntent's
     * gate or its session loop.
     */
    public static void setShouldContinue(boolean shouldContinue) {
        UploadService.shouldContinue = shouldContinue;
        Logger.log("shouldContinue", shouldContinue + "");
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise it draws the drawable into a
     * new ARGB_8888 bitmap of the drawable's intrinsic size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as solid colours, report -1, and
        // Bitmap.createBitmap rejects non-positive sizes, so a 1x1 bitmap is used instead.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the canvas size; otherwise the drawable would draw into its current
        // bounds, which may be empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Sends the launcher icon as a Base64-encoded PNG inside an AppIconRequest. It returns true on
     * every path, errors included, and onHandleIntent ignores the result, so the icon is tried
     * once per intent.
     */
    private boolean uploadAppIcon() {
        JsonConverter gsonConverter = new JsonConverter();

        try {
            //Android App Icon
            Bitmap bmp = drawableToBitmap(this.getPackageManager().getApplicationIcon(this.getPackageName()));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] byteArray = bos.toByteArray();
            // Base64.DEFAULT wraps the output with newline characters, which are sent as part of
            // the JSON string.
            String encodedIcon = Base64.encodeToString(byteArray, Base64.DEFAULT);

            AppIconRequest uploadIconReq = new AppIconRequest(this, encodedIcon);

            URL url = new URL("https://console.recorder.example/api/uploadAppIcon");

            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Content-Type", "application/json");
            urlc.setRequestProperty("Accept", "application/json");
            Settings.init(this);
            urlc.setRequestProperty("Api-Key", Settings.getApiKey());
            urlc.setDoOutput(true);
            urlc.setRequestProperty("Connection", "Keep-Alive");
            urlc.setDoInput(true);
            urlc.connect();

            DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
            String requestJson = gsonConverter.toJson(uploadIconReq);
            os.write(requestJson.getBytes("UTF-8"));

            int HttpResult =urlc.getResponseCode();
            if(HttpResult ==HttpURLConnection.HTTP_OK){
                BaseApiResponse baseApiResponse = gsonConverter.fromJsonStream(new BufferedReader(
                        new InputStreamReader(urlc.getInputStream())), BaseApiResponse.class);

                return true;
            }
        } catch (Exception | OutOfMemoryError e){
            Logger.logException("uploadData", e);
        }
        return true;
    }

    /**
     * Puts every crash entry in the file into one request. Returns true on an HTTP 200 reply
     * whatever its status, but deletes the crash file only when the status is OK. Returns false on
     * any other code or on an exception, which makes onHandleIntent try again.
     */
    private boolean uploadCrash(File file) {
        CrashRequest crashReq = new CrashRequest(this);
        List<String> crashes = StorageUtils.readCrashes(file);
        JsonConverter gsonConverter = new JsonConverter();

        for (String currCrash : crashes) {
            CrashData crash = gsonConverter.fromJson(currCrash, CrashData.class);
            crashReq.crashes.add(crash);
        }

        try {
            URL url = new URL("https://console.recorder.example/api/uploadCrash");

            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Content-Type", "application/json");
            urlc.setRequestProperty("Accept", "application/json");
            Settings.init(this);
            urlc.setRequestProperty("Api-Key", Settings.getApiKey());
            urlc.setDoOutput(true);
            urlc.setRequestProperty("Connection", "Keep-Alive");
            urlc.setDoInput(true);
            urlc.connect();

            DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
            String requestJson = gsonConverter.toJson(crashReq);
            os.write(requestJson.getBytes("UTF-8"));

            int HttpResult = urlc.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {

                BaseApiResponse baseApiResponse = gsonConverter.fromJsonStream(new BufferedReader(
                        new InputStreamReader(urlc.getInputStream())), BaseApiResponse.class);

                if (baseApiResponse.status.getValue() == Status.OK.getValue()) {
                    StorageUtils.deleteCrashFile(file);
                }
                return true;
            }
        } catch (Exception | OutOfMemoryError e){
            Logger.logException("uploadData", e);
            return false;
        }

        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // These defaults apply when the system restarts the service with a null intent: no
        // exclusion and no crash or icon upload, so sessions are uploaded. aid becomes null rather
        // than empty when a non-null intent lacks the extra.
        String excludedSession = null;
        boolean needToUploadCrash = false;
        boolean needToUploadAppIcon = false;
        String aid = "";

        if (intent != null) {
            excludedSession = intent.getStringExtra("EXCLUDED_SESSION_ID");
            needToUploadCrash = intent.getBooleanExtra("UPLOAD_CRASH", false);
            needToUploadAppIcon = intent.getBooleanExtra("UPLOAD_ICON", false);
            aid = intent.getStringExtra("GOOGLE_AID");
        }

        String usid = Settings.getUsid();

        // Uploads only when the server allows any network or Wi-Fi is connected, and
        // shouldContinue is set. Otherwise the intent is dropped and nothing is sent.
        if (!((Settings.getSendingMethod() == SendingMethod.ANY || NetworkUtils.isWifiConnected(this)) && shouldContinue)) {
            return;
        }

        // Crash, icon and session uploads exclude each other. A crash intent uploads neither the
        // icon nor sessions, even if the icon flag is also set.
        if (needToUploadCrash) {
            List<File> folders = StorageUtils.getCrashFolders(excludedSession);

            for (File currFolder : folders) {
                boolean uploaded = false;
                int sessionTrying = 0;
                // Each crash folder gets at most five attempts; a true result stops early.
                while (!uploaded && sessionTrying < 5) {
                    try {
                        uploaded = uploadCrash(currFolder);
                    } catch (Exception e) {
                        Logger.logException(UploadService.class.getSimpleName(), e);
                    }
                    sessionTrying++;
                }
            }
        } else if (needToUploadAppIcon) {
            uploadAppIcon();
        } else {
            List<File> folders = StorageUtils.getSessionFolders(excludedSession);

            for (File currFolder : folders) {
                // Starts at -1 so the loop runs at least once. Only a -1 result, including one
                // from a thrown exception, uses up one of the five attempts. A result of 1 loops
                // again at once to send the next image batch, so a session with many images takes
                // as many requests as it needs. A result of 0 moves on to the next folder.
                int deleteNeeded = -1; // try to upload
                int sessionTrying = 0;
                while (deleteNeeded != 0 && sessionTrying < 5 && shouldContinue) {
                    try {
                        deleteNeeded = uploadSessionFile(currFolder, aid, usid);
                    } catch (Exception e) {
                        Logger.logException(UploadService.class.getSimpleName(), e);
                        deleteNeeded = -1;
                    }
                    if (deleteNeeded < 0) {
                        sessionTrying++;
                    }
                }
            }
        }
    }
}
