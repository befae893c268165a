// Stand-in for the company's web API: the group screen (a group's sites with their status and
// coordinates) and the group commands (a group's commands with their parameters, the company's
// commands, the groups and sites a command can go to, sending a command). Data: stubs/server/data/group.json.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

final class GroupRoutes {

    private GroupRoutes() {
    }

    static void register(ApiServer s) {
        // GET Group/GetGroupSites?GroupSysId=: the group's sites (status icons, alarms, coordinates),
        // each with the user's IsFavorite.
        s.route("GET", "Group/GetGroupSites", r -> {
            JsonArray sites = sites(s, r.param("GroupSysId"));
            return sites == null ? ApiServer.Response.error(404, "Unknown group.") : ApiServer.Response.json(withFavorites(s, r.user, sites.deepCopy()));
        });

        // GET Command/GetGroupCommands?GroupSysId=: the commands the group's sites take.
        s.route("GET", "Command/GetGroupCommands", r -> {
            JsonArray ids = obj(s, "groupCommands").getAsJsonArray(String.valueOf(r.param("GroupSysId")));
            return ApiServer.Response.json(commands(s, ids));
        });

        // GET Command/GetGroupCommandSites?GroupSysId=&CommandSysId=: the group's sites for the command;
        // a site where a schedule that is on (data().schedules, MainRoutes) runs the command already
        // cannot be picked (IsSelectable false, ScheduleInfo says which schedule).
        s.route("GET", "Command/GetGroupCommandSites", r -> {
            JsonArray sites = sites(s, r.param("GroupSysId"));
            if (sites == null) return ApiServer.Response.error(404, "Unknown group.");
            return ApiServer.Response.json(commandSites(s, sites, r.param("CommandSysId")));
        });

        // GET Command/GetCompanyCommands?CompanySysId=: the company's commands.
        s.route("GET", "Command/GetCompanyCommands", r -> {
            JsonObject company = company(s, r.param("CompanySysId"));
            return ApiServer.Response.json(commands(s, company == null ? null : company.getAsJsonArray("Commands")));
        });

        // GET Command/GetCommandGroups?CompanySysId=&CommandSysId=: the company's groups, each with
        // the sites the command can go to (ListCommandSites).
        s.route("GET", "Command/GetCommandGroups", r -> {
            JsonArray groups = new JsonArray();
            JsonObject company = company(s, r.param("CompanySysId"));
            if (company == null) return ApiServer.Response.json(groups);
            for (JsonElement id : company.getAsJsonArray("Groups")) {
                JsonObject group = new JsonObject();
                group.addProperty("GroupSysId", id.getAsString());
                group.addProperty("GroupName", obj(s, "groupNames").get(id.getAsString()).getAsString());
                group.add("ListCommandSites", commandSites(s, sites(s, id.getAsString()), r.param("CommandSysId")));
                groups.add(group);
            }
            return ApiServer.Response.json(groups);
        });

        // POST Command/SendGroupCommand {CommandSysId, ListSiteSysId:[], IsScheduled, CommandParameters:[{SystemId, Value}]}:
        // the command is recorded in data().groupSentCommands (Status "Pending") and acknowledged
        // with 202 Accepted and its CmdInstanceId.
        s.route("POST", "Command/SendGroupCommand", r -> {
            JsonObject body = r.json().getAsJsonObject();
            String commandId = body.has("CommandSysId") ? body.get("CommandSysId").getAsString() : null;
            JsonObject command = commandId == null ? null : obj(s, "groupCommandDefs").getAsJsonObject(commandId);
            if (command == null) return ApiServer.Response.error(400, "Unknown command.");
            if (!body.has("ListSiteSysId") || body.getAsJsonArray("ListSiteSysId").size() == 0)
                return ApiServer.Response.error(400, "No site was chosen.");
            JsonObject sent = body.deepCopy();
            sent.addProperty("CmdInstanceId", UUID.randomUUID().toString());
            sent.addProperty("CommandName", command.get("Name").getAsString());
            sent.addProperty("Status", "Pending");
            s.data().getAsJsonArray("groupSentCommands").add(sent);
            JsonObject answer = new JsonObject();
            answer.addProperty("CmdInstanceId", sent.get("CmdInstanceId").getAsString());
            answer.addProperty("Status", "Pending");
            return new ApiServer.Response(202, answer.toString());
        });
    }

    private static JsonObject obj(ApiServer s, String key) {
        return s.data().getAsJsonObject(key);
    }

    private static JsonArray sites(ApiServer s, String groupId) {
        return groupId == null ? null : obj(s, "groupSites").getAsJsonArray(groupId);
    }

    private static JsonObject company(ApiServer s, String companyId) {
        return companyId == null ? null : obj(s, "groupCompanies").getAsJsonObject(companyId);
    }

    /** The sites, each with IsFavorite from the user's favorites (MainRoutes). */
    private static JsonArray withFavorites(ApiServer s, JsonObject user, JsonArray sites) {
        for (JsonElement e : sites)
            e.getAsJsonObject().addProperty("IsFavorite", MainRoutes.isFavorite(s, user, "Site", e.getAsJsonObject().get("SystemId").getAsString()));
        return sites;
    }

    /** The command definitions for the ids, in order. */
    private static JsonArray commands(ApiServer s, JsonArray ids) {
        JsonArray list = new JsonArray();
        if (ids != null)
            for (JsonElement id : ids)
                list.add(obj(s, "groupCommandDefs").getAsJsonObject(id.getAsString()).deepCopy());
        return list;
    }

    /** The sites as a command's site list: siteSysId, siteName, IsSelectable, ScheduleInfo. */
    private static JsonArray commandSites(ApiServer s, JsonArray sites, String commandId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : sites) {
            JsonObject site = e.getAsJsonObject();
            String id = site.get("SystemId").getAsString();
            String info = scheduleInfo(s, id, commandId);
            JsonObject o = new JsonObject();
            o.addProperty("siteSysId", id);
            o.addProperty("siteName", site.get("Name").getAsString());
            o.addProperty("IsSelectable", info.isEmpty());
            o.addProperty("ScheduleInfo", info);
            list.add(o);
        }
        return list;
    }

    /** Which schedule that is on already runs the command at the site, or "" when none does. */
    private static String scheduleInfo(ApiServer s, String siteId, String commandId) {
        if (!s.data().has("schedules")) return "";
        for (Map.Entry<String, JsonElement> company : s.data().getAsJsonObject("schedules").entrySet()) {
            for (JsonElement e : company.getValue().getAsJsonArray()) {
                JsonObject schedule = e.getAsJsonObject();
                if (!schedule.get("CommandSysId").getAsString().equals(commandId)
                        || !schedule.get("IsScheduled").getAsBoolean()) continue;
                for (JsonElement site : schedule.getAsJsonArray("ListSites"))
                    if (site.getAsJsonObject().get("SiteSysId").getAsString().equals(siteId))
                        return "This site already runs " + schedule.get("CommandName").getAsString()
                                + " in the schedule \"" + schedule.get("Title").getAsString() + "\".";
            }
        }
        return "";
    }
}
