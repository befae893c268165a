// Stand-in for the company's web API: the signed-in user's profile, companies, each company's group
// tree, favorites, schedules, search, forgotten password, bug reports and logout. Data: users,
// companies, groupTrees, mainSites, favorites, schedules, passwordResets and feedback, from
// stubs/server/data/main.json. The token route itself is ApiServer's.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

final class MainRoutes {

    /** What the API puts in SiteSysId for a result that is not a site. */
    private static final String NO_SITE = "00000000-0000-0000-0000-000000000000";

    private MainRoutes() {
    }

    static void register(ApiServer s) {
        // GET Account/GetUserInfo: the signed-in user, with the companies the user may see.
        s.route("GET", "Account/GetUserInfo", r -> {
            JsonObject u = r.user;
            JsonObject o = new JsonObject();
            for (String f : new String[]{"FirstName", "LastName", "RoleDisplay", "RoleId", "UserSysId", "CompanySysId", "AvatarURL", "TimeZone"})
                o.add(f, u.get(f));
            o.addProperty("CompanyName", company(s, u.get("CompanySysId").getAsString()).get("Name").getAsString());
            o.add("Companies", companiesOf(s, u));
            return ApiServer.Response.json(o);
        });

        // POST Account/Logout: nothing to answer.
        s.route("POST", "Account/Logout", r -> ApiServer.Response.json(new JsonObject()));

        // POST Account/ForgotPassword (form Email): open to anyone; says where the reset link went.
        s.open("Account/ForgotPassword");
        s.route("POST", "Account/ForgotPassword", r -> {
            String email = r.form().getOrDefault("Email", "").trim();
            if (email.isEmpty()) return ApiServer.Response.error(400, "Please enter your e-mail address.");
            for (JsonElement e : s.data().getAsJsonArray("users")) {
                if (e.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(email)) {
                    s.data().getAsJsonArray("passwordResets").add(email);
                    JsonObject o = new JsonObject();
                    o.addProperty("Message", "A link to reset your password was sent to " + email + ".");
                    return ApiServer.Response.json(o);
                }
            }
            return ApiServer.Response.error(404, "No account uses the e-mail address " + email + ".");
        });

        // POST Feedback/Send {Message, Type}: kept with the user who sent it.
        s.route("POST", "Feedback/Send", r -> {
            JsonObject report = r.json().getAsJsonObject();
            report.add("UserSysId", r.user.get("UserSysId"));
            s.data().getAsJsonArray("feedback").add(report);
            JsonObject o = new JsonObject();
            o.addProperty("Message", "Thank you for your report.");
            return ApiServer.Response.json(o);
        });

        // GET Company/GetCompanies?UserSysId=: only the companies that user may see.
        s.route("GET", "Company/GetCompanies", r -> {
            JsonObject u = userById(s, r.param("UserSysId"));
            if (u == null) return ApiServer.Response.json(new JsonArray());
            JsonArray out = new JsonArray();
            for (JsonElement c : companiesOf(s, u)) {
                JsonObject o = new JsonObject();
                o.add("Name", c.getAsJsonObject().get("Name"));
                o.add("SystemId", c.getAsJsonObject().get("SystemId"));
                out.add(o);
            }
            return ApiServer.Response.json(out);
        });

        // GET Company/GetCompanyInfo?CompanySysId=
        s.route("GET", "Company/GetCompanyInfo", r -> {
            JsonObject c = company(s, r.param("CompanySysId"));
            return c == null ? ApiServer.Response.error(404, "Unknown company.") : ApiServer.Response.json(c);
        });

        // GET Group/GetGroups?CompanySysId=: the tree, each group with the user's IsFavorite.
        s.route("GET", "Group/GetGroups", r -> {
            JsonArray tree = s.data().getAsJsonObject("groupTrees").getAsJsonArray(r.param("CompanySysId"));
            if (tree == null) return ApiServer.Response.json(new JsonArray());
            return ApiServer.Response.json(withFavorites(s, r.user, tree.deepCopy()));
        });

        // GET Favorite/GetFavorites: {Favorites:[{GroupName,GroupSysId,SiteName,SiteSysId}]}, null for
        // the half that does not apply.
        s.route("GET", "Favorite/GetFavorites", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : favoritesOf(s, r.user)) {
                JsonObject f = e.getAsJsonObject();
                String id = f.get("SystemId").getAsString();
                JsonObject o = new JsonObject();
                if (f.get("Type").getAsString().equals("Group")) {
                    JsonObject g = group(s, id);
                    if (g == null) continue;
                    o.add("GroupName", g.get("GroupName"));
                    o.addProperty("GroupSysId", id);
                    o.add("SiteName", JsonNull.INSTANCE);
                    o.add("SiteSysId", JsonNull.INSTANCE);
                } else {
                    JsonObject site = site(s, id);
                    if (site == null) continue;
                    o.add("GroupName", JsonNull.INSTANCE);
                    o.add("GroupSysId", JsonNull.INSTANCE);
                    o.add("SiteName", site.get("SiteName"));
                    o.addProperty("SiteSysId", id);
                }
                out.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("Favorites", out);
            return ApiServer.Response.json(o);
        });

        // PUT Favorite/SetFavorite (form Favorite=true|false, SystemId, Type=Group|Site).
        s.route("PUT", "Favorite/SetFavorite", r -> {
            Map<String, String> form = r.form();
            String id = form.get("SystemId"), type = form.get("Type");
            if (id == null || !("Group".equals(type) || "Site".equals(type)))
                return ApiServer.Response.error(400, "SystemId and Type (Group or Site) are required.");
            JsonArray favorites = favoritesOf(s, r.user);
            for (int i = favorites.size() - 1; i >= 0; i--) {
                JsonObject f = favorites.get(i).getAsJsonObject();
                if (f.get("SystemId").getAsString().equals(id) && f.get("Type").getAsString().equals(type))
                    favorites.remove(i);
            }
            boolean on = Boolean.parseBoolean(form.get("Favorite"));
            if (on) {
                JsonObject f = new JsonObject();
                f.addProperty("Type", type);
                f.addProperty("SystemId", id);
                favorites.add(f);
            }
            return ApiServer.Response.json(new JsonObject());
        });

        // GET Schedule/GetCompanySchedule?CompanySysId=
        s.route("GET", "Schedule/GetCompanySchedule", r -> {
            JsonArray list = s.data().getAsJsonObject("schedules").getAsJsonArray(r.param("CompanySysId"));
            return ApiServer.Response.json(list == null ? new JsonArray() : list);
        });

        // POST Schedule/UpdateSchedule {CmdInstanceId, ListSiteSysId[], IsScheduled, CommandParameters[{SystemId,Value}]}:
        // 202 when the schedule took the change.
        s.route("POST", "Schedule/UpdateSchedule", r -> {
            JsonObject body = r.json().getAsJsonObject();
            JsonObject schedule = schedule(s, body.get("CmdInstanceId").getAsString());
            if (schedule == null) return ApiServer.Response.error(404, "Unknown schedule.");
            boolean on = body.get("IsScheduled").getAsBoolean();
            schedule.addProperty("IsScheduled", on);
            schedule.addProperty("CtrlImage", on ? "schedule_on" : "schedule_off");
            if (body.has("ListSiteSysId")) {
                JsonArray sites = new JsonArray();
                for (JsonElement id : body.getAsJsonArray("ListSiteSysId")) {
                    JsonObject site = site(s, id.getAsString());
                    if (site == null) return ApiServer.Response.error(400, "Unknown site " + id);
                    JsonObject o = new JsonObject();
                    o.add("SiteSysId", site.get("SiteSysId"));
                    o.add("SiteName", site.get("SiteName"));
                    JsonObject g = group(s, site.get("GroupSysId").getAsString());
                    o.add("GroupName", g == null ? JsonNull.INSTANCE : g.get("GroupName"));
                    sites.add(o);
                }
                schedule.add("ListSites", sites);
            }
            if (body.has("CommandParameters")) {
                for (JsonElement e : body.getAsJsonArray("CommandParameters")) {
                    JsonObject posted = e.getAsJsonObject();
                    for (JsonElement p : schedule.getAsJsonArray("CommandParameters"))
                        if (p.getAsJsonObject().get("SystemId").equals(posted.get("SystemId")))
                            p.getAsJsonObject().add("Value", posted.get("Value"));
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("Message", "Schedule updated.");
            return new ApiServer.Response(202, o.toString());
        });

        // GET Search/SearchSites?SearchText=&SortType=All|Group|Site|Unit|User: rows of every
        // matching group, site, unit and user of the user's companies, grouped by type.
        s.route("GET", "Search/SearchSites", r -> {
            String text = String.valueOf(r.param("SearchText")).toLowerCase(Locale.ROOT);
            String sort = r.param("SortType") == null ? "All" : r.param("SortType");
            JsonArray out = new JsonArray();
            for (JsonElement ce : companiesOf(s, r.user)) {
                JsonObject c = ce.getAsJsonObject();
                JsonArray tree = s.data().getAsJsonObject("groupTrees").getAsJsonArray(c.get("SystemId").getAsString());
                if (tree != null && wanted(sort, "Group")) searchGroups(tree, text, c, out);
            }
            for (String type : new String[]{"Site", "Unit"}) {
                if (!wanted(sort, type)) continue;
                for (JsonElement se : s.data().getAsJsonArray("mainSites")) {
                    JsonObject site = se.getAsJsonObject();
                    String field = type.equals("Site") ? "SiteName" : "UnitName";
                    if (!site.get(field).getAsString().toLowerCase(Locale.ROOT).contains(text)) continue;
                    JsonObject g = group(s, site.get("GroupSysId").getAsString());
                    JsonObject c = companyOfGroup(s, site.get("GroupSysId").getAsString());
                    if (g == null || c == null || !visible(s, r.user, c)) continue;
                    out.add(result(type, c, g.get("GroupSysId").getAsString(), g.get("GroupName").getAsString(),
                            site.get(type.equals("Site") ? "SiteName" : "UnitName").getAsString(), null,
                            site.get("SiteName").getAsString(), site.get("SiteSysId").getAsString(), null, null));
                }
            }
            if (wanted(sort, "User")) {
                for (JsonElement ue : s.data().getAsJsonArray("users")) {
                    JsonObject u = ue.getAsJsonObject();
                    String name = u.get("FirstName").getAsString() + " " + u.get("LastName").getAsString();
                    JsonObject c = company(s, u.get("CompanySysId").getAsString());
                    if (!name.toLowerCase(Locale.ROOT).contains(text) || !visible(s, r.user, c)) continue;
                    out.add(result("User", c, null, null, name, u.get("RoleDisplay").getAsString(), null, NO_SITE,
                            u.get("UserSysId").getAsString(), u.get("AvatarURL").isJsonNull() ? null : u.get("AvatarURL").getAsString()));
                }
            }
            return ApiServer.Response.json(out);
        });
    }

    private static boolean wanted(String sort, String type) {
        return sort.equalsIgnoreCase("All") || sort.equalsIgnoreCase(type);
    }

    private static void searchGroups(JsonArray groups, String text, JsonObject company, JsonArray out) {
        for (JsonElement e : groups) {
            JsonObject g = e.getAsJsonObject();
            String name = g.get("GroupName").getAsString();
            if (name.toLowerCase(Locale.ROOT).contains(text))
                out.add(result("Group", company, g.get("GroupSysId").getAsString(), name, name, null, null, NO_SITE, null, null));
            searchGroups(g.getAsJsonArray("SubGroups"), text, company, out);
        }
    }

    /** One search row; every field is present, null where it does not apply. */
    private static JsonObject result(String type, JsonObject company, String groupId, String groupName, String name,
                                     String role, String siteName, String siteId, String userId, String avatar) {
        JsonObject o = new JsonObject();
        o.addProperty("ResultType", type);
        o.add("CompanySysId", company.get("SystemId"));
        o.add("CompanyName", company.get("Name"));
        o.addProperty("GroupSysId", groupId);
        o.addProperty("GroupName", groupName);
        o.addProperty("Name", name);
        o.addProperty("Role", role);
        o.addProperty("SiteName", siteName);
        o.addProperty("SiteSysId", siteId);
        o.addProperty("UserSysId", userId);
        o.addProperty("AvatarURL", avatar);
        return o;
    }

    private static JsonObject userById(ApiServer s, String id) {
        for (JsonElement e : s.data().getAsJsonArray("users"))
            if (e.getAsJsonObject().get("UserSysId").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject company(ApiServer s, String id) {
        for (JsonElement e : s.data().getAsJsonArray("companies"))
            if (e.getAsJsonObject().get("SystemId").getAsString().equalsIgnoreCase(String.valueOf(id))) return e.getAsJsonObject();
        return null;
    }

    private static boolean visible(ApiServer s, JsonObject user, JsonObject company) {
        return company != null && companiesOf(s, user).contains(company);
    }

    /** The companies of the user's CompanySysIds, in that order, with Name, SystemId and HasNodes. */
    private static JsonArray companiesOf(ApiServer s, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("CompanySysIds")) {
            JsonObject c = company(s, id.getAsString());
            if (c != null) out.add(c);
        }
        return out;
    }

    private static JsonArray favoritesOf(ApiServer s, JsonObject user) {
        JsonObject all = s.data().getAsJsonObject("favorites");
        String id = user.get("UserSysId").getAsString();
        if (!all.has(id)) all.add(id, new JsonArray());
        return all.getAsJsonArray(id);
    }

    static boolean isFavorite(ApiServer s, JsonObject user, String type, String id) {
        for (JsonElement e : favoritesOf(s, user)) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("Type").getAsString().equals(type) && f.get("SystemId").getAsString().equals(id)) return true;
        }
        return false;
    }

    private static JsonArray withFavorites(ApiServer s, JsonObject user, JsonArray groups) {
        for (JsonElement e : groups) {
            JsonObject g = e.getAsJsonObject();
            g.addProperty("IsFavorite", isFavorite(s, user, "Group", g.get("GroupSysId").getAsString()));
            withFavorites(s, user, g.getAsJsonArray("SubGroups"));
        }
        return groups;
    }

    /** A group of any company's tree, at any depth, or null. */
    static JsonObject group(ApiServer s, String id) {
        for (Map.Entry<String, JsonElement> t : s.data().getAsJsonObject("groupTrees").entrySet()) {
            JsonObject g = find(t.getValue().getAsJsonArray(), id);
            if (g != null) return g;
        }
        return null;
    }

    private static JsonObject companyOfGroup(ApiServer s, String id) {
        for (Map.Entry<String, JsonElement> t : s.data().getAsJsonObject("groupTrees").entrySet())
            if (find(t.getValue().getAsJsonArray(), id) != null) return company(s, t.getKey());
        return null;
    }

    private static JsonObject find(JsonArray groups, String id) {
        for (JsonElement e : groups) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("GroupSysId").getAsString().equals(id)) return g;
            JsonObject sub = find(g.getAsJsonArray("SubGroups"), id);
            if (sub != null) return sub;
        }
        return null;
    }

    private static JsonObject site(ApiServer s, String id) {
        for (JsonElement e : s.data().getAsJsonArray("mainSites"))
            if (e.getAsJsonObject().get("SiteSysId").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject schedule(ApiServer s, String cmdInstanceId) {
        for (Map.Entry<String, JsonElement> c : s.data().getAsJsonObject("schedules").entrySet())
            for (JsonElement e : c.getValue().getAsJsonArray())
                if (e.getAsJsonObject().get("CmdInstanceId").getAsString().equals(cmdInstanceId)) return e.getAsJsonObject();
        return null;
    }
}
