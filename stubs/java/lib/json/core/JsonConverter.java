// Stand-in for the UserX SDK's JSON converter (lib.json.core.JsonConverter), handing on to Gson.
package lib.json.core;

import com.google.gson.Gson;

import java.io.Reader;

public class JsonConverter {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public <T> T fromJsonStream(Reader in, Class<T> cls) {
        return gson.fromJson(in, cls);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
