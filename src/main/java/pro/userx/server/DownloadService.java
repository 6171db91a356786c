/*
 * Fetches the client configuration from the server on a background worker and stores it in
 * Settings. Each start runs onStartCommand, which queues the intent and initialises settings and
 * the library entry point. The worker thread then runs onHandleIntent, which calls downloadConfig.
 * downloadConfig posts a ConfigRequest as JSON with the stored API key and copies the returned
 * fields into Settings only when the reply is HTTP 200 with an OK status.
 */
package pro.userx.server;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.json.core.JsonConverter;
import pro.userx.UserX;
import pro.userx.server.model.request.ConfigRequest;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.Status;
import pro.userx.utils.Logger;
import pro.userx.utils.Settings;

public class DownloadService extends IntentService {

    public DownloadService(){
        super(DownloadService.class.getSimpleName());
    }

    /**
     * super is called first so the intent is queued for onHandleIntent. START_STICKY replaces the
     * IntentService default, so the system may restart the service after it is killed, passing a
     * null intent; onHandleIntent never reads the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Settings.init(this);
        UserX.init(this);
        return Service.START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Outcomes: HTTP 200 with OK status writes every config field and marks the config loaded.
     * HTTP 200 with any other status logs the error code and marks it not loaded. Any other HTTP
     * code, exception or out-of-memory error leaves the loaded flag as it was.
     */
    private void downloadConfig(){
        JsonConverter gson = new JsonConverter();
        try {
            URL url = new URL("https://console.recorder.example/api/getConfigs");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Initialised again here because this runs on the worker thread, which may start
            // before onStartCommand's own Settings.init call returns, and the API key is read on
            // the next line.
            Settings.init(this);
            conn.setRequestProperty("Api-Key", Settings.getApiKey());
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setDoInput(true);
            conn.connect();

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            String requestJson = gson.toJson(new ConfigRequest(this));
            os.write(requestJson.getBytes("UTF-8"));

            int HttpResult =conn.getResponseCode();
            if(HttpResult ==HttpURLConnection.HTTP_OK){
                ClientConfigApiResponse baseApiResponse = gson.fromJsonStream(new BufferedReader(
                        new InputStreamReader(conn.getInputStream())), ClientConfigApiResponse.class);
                if (baseApiResponse.status.getValue() == Status.OK.getValue()) {
                    Settings.setAllowSaveVideo(baseApiResponse.data.allowSaveVideo);
                    Settings.setMaxSessionIdleMillis(baseApiResponse.data.maxSessionIdleMillis);
                    Settings.setFps(baseApiResponse.data.fps);
                    Settings.setSendingMethod(baseApiResponse.data.sendingMethod);
                    Settings.setCrashlyticsEnabled(baseApiResponse.data.crashlyticsEnabled);
                    Settings.setGoogleAnalyticsEnabled(baseApiResponse.data.googleAnalyticsEnabled);
                    Settings.setNeedToUploadAppIcon(baseApiResponse.data.needToUploadAppIcon);
                    Settings.setAllowRecordSession(baseApiResponse.data.allowRecordSession);
                    // Set only after every field above has been stored.
                    Settings.setConfigLoaded(true);
                } else {
                    Logger.log("SessionRecorder", baseApiResponse.errorCode.toString());
                    Settings.setConfigLoaded(false);
                }
            }
        } catch (Exception | OutOfMemoryError e){
            Logger.logException("downloadData", e);
        }
    }

    /**
     * Errors inside the request are already caught by downloadConfig; this catch covers anything
     * thrown outside its try block.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            downloadConfig();
        } catch (Exception e) {
            Logger.logException(DownloadService.class.getSimpleName(), e);
        }
    }

}
