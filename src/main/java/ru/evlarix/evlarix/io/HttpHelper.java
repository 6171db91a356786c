package ru.evlarix.evlarix.io;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds okhttp requests for the stations site and runs them asynchronously; the callback gets the
 * response on an okhttp worker thread, not the UI thread.
 */
public class HttpHelper {

    private static OkHttpClient httpClient;

    /**
     * POSTs city_id as a form field; the response carries the city's stations.
     */
    public static void getRadioStations(String cityID, Callback callback){
        // A new client is created on every call and stored in the shared static field.
        httpClient = new OkHttpClient();

        RequestBody body = new FormBody.Builder()
                .add("city_id", cityID)
                .build();

        String url = "https://stations.example/ajax/Radio/getCityData";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type","text/json; Charset=UTF-8")
                .post(body)
                .build();

        Call call = httpClient.newCall(request);
        call.enqueue(callback);
    }

    public static void newAsyncRequest(String url, Callback callback){
        httpClient = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type","text/json; Charset=UTF-8")
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(callback);
    }

    public static void getCountriesStations(Callback callback){
        httpClient = new OkHttpClient();
        // Plain GET; the getRadios flag sits in the query string, not in a body.
        String url = "https://stations.example/ajax/Radio/getAbroad?getRadios";

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type","text/json; Charset=UTF-8")
                .build();

        Call call = httpClient.newCall(request);
        call.enqueue(callback);
    }
}
