/*
 * Sends the app's network requests asynchronously with OkHttp. Each method builds a request,
 * stores a new OkHttpClient in the shared static field and enqueues the call. The method returns
 * at once. OkHttp later invokes the given Callback on a background thread, not the Android main
 * thread.
 */
package ru.evlarix.evlarix.io;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import ru.evlarix.evlarix.data.Constants;

public class HttpHelper {

    /**
     * Replaced by a fresh client on every call, so it holds only the most recently created one.
     */
    private static OkHttpClient httpClient;

    public static void getRadioStations(String cityID, Callback callback){
        httpClient = new OkHttpClient();

        // City stations are requested by POSTing city_id as a form-encoded body.
        RequestBody body = new FormBody.Builder()
                .add("city_id", cityID)
                .build();

        Request request = new Request.Builder()
                .url(Constants.URL_CITY_STATIONS)
                .addHeader("Content-Type","text/json; Charset=UTF-8")
                .post(body)
                .build();

        Call call = httpClient.newCall(request);
        call.enqueue(callback);
    }

    public static void newAsyncRequest(String url, Callback callback){
        httpClient = new OkHttpClient();

        // No method is set, so this request is a GET to the given URL.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type","text/json; Charset=UTF-8")
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
    }

    public static void getCountriesStations(Callback callback){
        httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.URL_COUNTRIES_STATIONS)
                .get()
                .addHeader("Content-Type","text/json; Charset=UTF-8")
                .build();

        Call call = httpClient.newCall(request);
        call.enqueue(callback);
    }
}
