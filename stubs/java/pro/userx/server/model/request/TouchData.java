// Stand-in for the UserX SDK's touch record (pro.userx.server.model.request.TouchData).
package pro.userx.server.model.request;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

// its fields are unknown: the stored JSON object is kept and sent as it is
public class TouchData extends LinkedHashMap<String, JsonElement> {
}
