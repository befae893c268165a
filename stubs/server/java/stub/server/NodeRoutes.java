// Stand-in for the company's web API: wireless nodes and the node radio units that see and link
// them, for the node maps (company, group, site), a site's node groups (circuits), linking and
// unlinking, and saving a node's info. Data: data().nodeUnits, nodes and nodeGroups, from
// stubs/server/data/nodes.json. Status: 7 linked, 8 linking, 9 unlinked, 10 unlinking.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class NodeRoutes {

    static final String NO_UNIT = "00000000-0000-0000-0000-000000000000";

    private NodeRoutes() {
    }

    static void register(ApiServer s) {
        // GET UnitNode/GetNodesAndNodeUnitsBy{Company,Group,Site}SysId: {Units:[...], Nodes:[...]},
        // the units of the company, group or site and the nodes of those units' sites.
        s.route("GET", "UnitNode/GetNodesAndNodeUnitsByCompanySysId",
                r -> unitsAndNodes(s, "CompanySysId", r.param("CompanySysId")));
        s.route("GET", "UnitNode/GetNodesAndNodeUnitsByGroupSysId",
                r -> unitsAndNodes(s, "GroupSysId", r.param("GroupSysId")));
        s.route("GET", "UnitNode/GetNodesAndNodeUnitsBySiteSysId",
                r -> unitsAndNodes(s, "SiteSysId", r.param("SiteSysId")));

        // GET UnitNode/GetNodesAndGroupsBySiteSysId?siteSysId=: {NodeGroups:[...], Nodes:[...]} of a site.
        s.route("GET", "UnitNode/GetNodesAndGroupsBySiteSysId", r -> {
            String site = r.param("siteSysId");
            JsonObject o = new JsonObject();
            o.add("NodeGroups", select(s.data().getAsJsonArray("nodeGroups"), "SiteSysId", site));
            o.add("Nodes", select(nodes(s), "SiteSysId", site));
            return ApiServer.Response.json(o);
        });

        // POST UnitNode/LinkAndUnlinkNodes {NodeSerialNumberActionList:[{SerialNumber,Action}], SiteSysId:
        // the unit's UnitSysId}: links ("link") or unlinks each node; one command a node comes back.
        s.route("POST", "UnitNode/LinkAndUnlinkNodes", r -> {
            JsonObject body = r.json().getAsJsonObject();
            String unit = str(body.get("SiteSysId"));
            if (unit == null || first(s.data().getAsJsonArray("nodeUnits"), "UnitSysId", unit) == null)
                return ApiServer.Response.error(400, "Unknown unit.");
            JsonArray commands = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("NodeSerialNumberActionList")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject node = first(nodes(s), "SerialNumber", str(item.get("SerialNumber")));
                if (node == null) return ApiServer.Response.error(400, "Unknown node " + item.get("SerialNumber"));
                if ("link".equalsIgnoreCase(str(item.get("Action")))) link(node, unit);
                else unlink(node);
                JsonObject command = new JsonObject();
                command.addProperty("CmdInstanceId", UUID.randomUUID().toString());
                command.addProperty("Name", name(node));
                command.addProperty("SerialNumber", str(node.get("SerialNumber")));
                command.addProperty("Status", "Sent");
                commands.add(command);
            }
            return ApiServer.Response.json(commands);
        });

        // POST UnitNode/GetNodesStatus {NodeSerialNumberStatusList:[{SerialNumber}]}: [{SerialNumber,Status}]
        // of the known ones.
        s.route("POST", "UnitNode/GetNodesStatus", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : r.json().getAsJsonObject().getAsJsonArray("NodeSerialNumberStatusList")) {
                JsonObject node = first(nodes(s), "SerialNumber", str(e.getAsJsonObject().get("SerialNumber")));
                if (node == null) continue;
                JsonObject status = new JsonObject();
                status.add("SerialNumber", node.get("SerialNumber"));
                status.add("Status", node.get("Status"));
                out.add(status);
            }
            return ApiServer.Response.json(out);
        });

        // POST UnitNode/SetNodeInfo {Nodes:[{Id,SiteSysId,...}]}: saves the fields given (Latitude,
        // Longitude, UserAssignedName, Intensity) on the node of that Id and site.
        s.route("POST", "UnitNode/SetNodeInfo", r -> {
            JsonArray posted = r.json().getAsJsonObject().getAsJsonArray("Nodes");
            for (JsonElement e : posted)
                if (node(s, e.getAsJsonObject()) == null)
                    return ApiServer.Response.error(400, "Unknown node " + e.getAsJsonObject().get("Id"));
            for (JsonElement e : posted) {
                JsonObject item = e.getAsJsonObject(), node = node(s, item);
                for (String field : new String[]{"Latitude", "Longitude", "UserAssignedName", "Intensity"})
                    if (item.has(field)) node.add(field, item.get(field));
            }
            return ApiServer.Response.json(new JsonObject());
        });

        // POST UnitNode/SetNodeInfoWithLinking [{Id,NodeGroupId,NodeGroupSequence,SerialNumber,SiteSysId,
        // UserAssignedName}]: puts each node in its group (-1: none) under its name; a node put in a
        // group is linked to its site's unit, one taken out of every group is unlinked.
        s.route("POST", "UnitNode/SetNodeInfoWithLinking", r -> {
            JsonArray posted = r.json().getAsJsonArray();
            for (JsonElement e : posted)
                if (node(s, e.getAsJsonObject()) == null)
                    return ApiServer.Response.error(400, "Unknown node " + e.getAsJsonObject().get("Id"));
            for (JsonElement e : posted) {
                JsonObject item = e.getAsJsonObject(), node = node(s, item);
                for (String field : new String[]{"NodeGroupId", "NodeGroupSequence", "UserAssignedName"})
                    node.add(field, item.get(field));
                JsonObject unit = first(s.data().getAsJsonArray("nodeUnits"), "SiteSysId", str(node.get("SiteSysId")));
                if (item.get("NodeGroupId").getAsInt() == -1) unlink(node);
                else if (unit != null) link(node, str(unit.get("UnitSysId")));
            }
            return ApiServer.Response.json(new JsonObject());
        });
    }

    private static ApiServer.Response unitsAndNodes(ApiServer s, String field, String value) {
        JsonArray units = select(s.data().getAsJsonArray("nodeUnits"), field, value);
        Set<String> sites = new HashSet<>();
        for (JsonElement u : units) sites.add(str(u.getAsJsonObject().get("SiteSysId")));
        JsonArray nodes = new JsonArray();
        for (JsonElement n : nodes(s))
            if (sites.contains(str(n.getAsJsonObject().get("SiteSysId")))) nodes.add(n);
        JsonObject o = new JsonObject();
        o.add("Units", units);
        o.add("Nodes", nodes);
        return ApiServer.Response.json(o);
    }

    private static void link(JsonObject node, String unit) {
        if (node.get("Status").getAsInt() == 7 && unit.equalsIgnoreCase(str(node.get("LinkedToUnitSysId")))) return;
        node.addProperty("Status", 7);
        node.addProperty("LinkedToUnitSysId", unit);
        node.addProperty("DateLinked", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
    }

    private static void unlink(JsonObject node) {
        node.addProperty("Status", 9);
        node.addProperty("LinkedToUnitSysId", NO_UNIT);
        node.add("DateLinked", JsonNull.INSTANCE);
    }

    private static String name(JsonObject node) {
        String assigned = str(node.get("UserAssignedName"));
        return assigned == null || assigned.isEmpty() ? str(node.get("DisplayName")) : assigned;
    }

    private static JsonArray nodes(ApiServer s) {
        return s.data().getAsJsonArray("nodes");
    }

    /** The node of the item's Id, and of its SiteSysId when the item has one. */
    private static JsonObject node(ApiServer s, JsonObject item) {
        JsonObject node = item.has("Id") ? first(nodes(s), "Id", str(item.get("Id"))) : null;
        String site = str(item.get("SiteSysId"));
        if (node != null && site != null && !site.equals(str(node.get("SiteSysId"))))
            return null;
        return node;
    }

    private static JsonArray select(JsonArray array, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : array)
            if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject().get(field)))) out.add(e);
        return out;
    }

    private static JsonObject first(JsonArray array, String field, String value) {
        JsonArray found = select(array, field, value);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
