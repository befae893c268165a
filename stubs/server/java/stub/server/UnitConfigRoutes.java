// Stand-in for the company's web API: a unit's configuration (channels and their settings), saving
// pending values, sending them to the unit, switching its application and resetting it. Data:
// data().unitConfigs, one entry a site (SiteSysId -> UnitId), from stubs/server/data/unitconfig.json.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class UnitConfigRoutes {

    private UnitConfigRoutes() {
    }

    static void register(ApiServer s) {
        // The values a reset brings back: each setting's value as the data file gives it.
        Map<String, String> defaults = new HashMap<>();
        for (JsonElement unit : units(s))
            for (JsonObject setting : settings(unit.getAsJsonObject()).values())
                defaults.put(setting.get("ItemSysId").getAsString(), setting.get("Value").getAsString());

        // GET UnitConfig?SiteSysId=&IncludeNodeConfigs=false: the unit of the site, as one JSON line.
        s.route("GET", "UnitConfig", r -> {
            JsonObject unit = find(s, "SiteSysId", r.param("SiteSysId"));
            return unit == null ? ApiServer.Response.error(404, "No unit configuration for this site.")
                    : ApiServer.Response.json(unit);
        });

        // POST UnitConfig/Save?UnitSysId= {UnitConfigItems:[{ChannelNumber,ItemSysId,Value}]}: each value
        // becomes the pending one; a value equal to what the unit has (OldValue) is no longer pending.
        s.route("POST", "UnitConfig/Save", r -> {
            JsonObject unit = find(s, "UnitId", r.param("UnitSysId"));
            if (unit == null) return ApiServer.Response.error(404, "Unknown unit.");
            Map<String, JsonObject> items = settings(unit);
            JsonArray posted = r.json().getAsJsonObject().getAsJsonArray("UnitConfigItems");
            for (JsonElement e : posted) {
                JsonObject item = e.getAsJsonObject();
                if (!items.containsKey(item.get("ItemSysId").getAsString()))
                    return ApiServer.Response.error(400, "Unknown configuration item " + item.get("ItemSysId"));
            }
            for (JsonElement e : posted) {
                JsonObject item = e.getAsJsonObject();
                JsonObject setting = items.get(item.get("ItemSysId").getAsString());
                String value = item.get("Value").getAsString();
                setting.addProperty("Value", value);
                if (setting.has("Pending"))
                    setting.addProperty("Pending", !value.equals(setting.get("OldValue").getAsString()));
            }
            return ApiServer.Response.json(new JsonObject());
        });

        // POST UnitConfig/SendConfig?UnitSysId= {}: the pending values go to the unit.
        s.route("POST", "UnitConfig/SendConfig", r -> {
            JsonObject unit = find(s, "UnitId", r.param("UnitSysId"));
            if (unit == null) return ApiServer.Response.error(404, "Unknown unit.");
            int sent = 0;
            for (JsonObject setting : settings(unit).values()) {
                if (setting.has("Pending") && setting.get("Pending").getAsBoolean()) {
                    setting.addProperty("OldValue", setting.get("Value").getAsString());
                    setting.addProperty("Pending", false);
                    sent++;
                }
            }
            // No Message: the app then says "New configuration settings sent for <unit name>".
            JsonObject o = new JsonObject();
            o.addProperty("SentSettings", sent);
            return ApiServer.Response.json(o);
        });

        // POST UnitConfig/UpdateApp?UnitSysId=&AppId=: the unit runs another of its applications.
        s.route("POST", "UnitConfig/UpdateApp", r -> {
            JsonObject unit = find(s, "UnitId", r.param("UnitSysId"));
            if (unit == null) return ApiServer.Response.error(404, "Unknown unit.");
            String appId = r.param("AppId");
            for (JsonElement e : unit.getAsJsonArray("ListApplications")) {
                if (e.getAsJsonObject().get("Key").getAsString().equals(appId)) {
                    unit.addProperty("ApplicationId", appId);
                    return ApiServer.Response.json(new JsonObject());
                }
            }
            return ApiServer.Response.error(400, "Unknown application " + appId);
        });

        // POST UnitConfig/resetConfig {"": unitId}: every setting back to its default, nothing pending.
        s.route("POST", "UnitConfig/resetConfig", r -> {
            JsonObject unit = find(s, "UnitId", r.json().getAsJsonObject().get("").getAsString());
            if (unit == null) return ApiServer.Response.error(404, "Unknown unit.");
            for (Map.Entry<String, JsonObject> e : settings(unit).entrySet()) {
                String value = defaults.get(e.getKey());
                if (value == null) continue;
                e.getValue().addProperty("Value", value);
                if (e.getValue().has("Pending")) {
                    e.getValue().addProperty("OldValue", value);
                    e.getValue().addProperty("Pending", false);
                }
            }
            return ApiServer.Response.json(new JsonObject());
        });
    }

    private static JsonArray units(ApiServer s) {
        return s.data().getAsJsonArray("unitConfigs");
    }

    /** The unit whose field (SiteSysId or UnitId) equals the value, or null. */
    private static JsonObject find(ApiServer s, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : units(s))
            if (e.getAsJsonObject().get(field).getAsString().trim().equals(value.trim())) return e.getAsJsonObject();
        return null;
    }

    /** A unit's settings, group and alarm flags included, by ItemSysId. */
    private static Map<String, JsonObject> settings(JsonObject unit) {
        Map<String, JsonObject> map = new HashMap<>();
        for (JsonElement g : unit.getAsJsonArray("GroupConfigs")) {
            JsonObject group = g.getAsJsonObject();
            for (String flag : new String[]{"GroupEnabled", "AlarmEnabled"})
                if (group.has(flag) && group.get(flag).isJsonObject())
                    map.put(group.getAsJsonObject(flag).get("ItemSysId").getAsString(), group.getAsJsonObject(flag));
            for (JsonElement setting : group.getAsJsonArray("ListSettings"))
                map.put(setting.getAsJsonObject().get("ItemSysId").getAsString(), setting.getAsJsonObject());
        }
        return map;
    }
}
