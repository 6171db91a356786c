// Stand-in for the UserX SDK's crash record (pro.userx.server.model.request.CrashData).
package pro.userx.server.model.request;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

// its fields are unknown: the stored JSON object is kept and sent as it is
public class CrashData extends LinkedHashMap<String, JsonElement> {
}
