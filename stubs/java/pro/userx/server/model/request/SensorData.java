// Stand-in for the UserX SDK's sensor record (pro.userx.server.model.request.SensorData).
package pro.userx.server.model.request;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

// its fields are unknown: the stored JSON object is kept and sent as it is
public class SensorData extends LinkedHashMap<String, JsonElement> {
}
