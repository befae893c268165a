// Stand-in for the company's web API: the site screen. A site's data (status, channels, statistics,
// commands, notes, lighting calendar, coordinates), the layout elements of its unit model, sending a
// site command and reading its status, adding and deleting notes, and a channel's history (a page at
// a time) and graph readings. Data: stubs/server/data/site.json.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

final class SiteRoutes {

    private static final String SITE_NOTE_UNIT = "00000000-0000-0000-0000-000000000000";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Readings a channel's history holds unless the channel says otherwise (HistoryCount). */
    private static final int HISTORY = 45;

    private SiteRoutes() {
    }

    static void register(ApiServer s) {
        // GET Site/GetSiteData?SiteSysId=: the site's data, siteSummaryDefaults overlaid with the
        // site's own entry; the text null for a site that does not exist.
        s.route("GET", "Site/GetSiteData", r -> {
            JsonObject site = site(s, r.param("SiteSysId"));
            return site == null ? ApiServer.Response.text("null") : ApiServer.Response.json(site);
        });

        // GET Layout/GetLayoutElements?UserSysId=&ModelSysId=&CompanySysId=: the model's elements
        // [{ElementName, Title, Inputs:[{InputDescription}]}] (gauges list channel numbers).
        s.route("GET", "Layout/GetLayoutElements", r -> {
            JsonElement layout = obj(s, "siteLayouts").get(String.valueOf(r.param("ModelSysId")));
            return ApiServer.Response.json(layout == null ? new JsonArray() : layout);
        });

        // POST Command/SendCommand {CommandSysId, ListSiteSysId:[], IsScheduled, CommandParameters:[{SystemId, Value}]}:
        // a command of each listed site is recorded in data().siteSentCommands and acknowledged with
        // 202 Accepted and its instance id as a JSON string.
        s.route("POST", "Command/SendCommand", r -> {
            JsonObject body = r.json().getAsJsonObject();
            String commandId = body.has("CommandSysId") ? body.get("CommandSysId").getAsString() : null;
            if (!body.has("ListSiteSysId") || body.getAsJsonArray("ListSiteSysId").size() == 0)
                return ApiServer.Response.error(400, "No site was chosen.");
            for (JsonElement id : body.getAsJsonArray("ListSiteSysId")) {
                JsonObject site = site(s, id.getAsString());
                if (site == null || command(site, commandId) == null)
                    return ApiServer.Response.error(400, "The site has no such command.");
            }
            JsonObject sent = body.deepCopy();
            sent.addProperty("CmdInstanceId", UUID.randomUUID().toString());
            sent.addProperty("Status", "Completed");
            s.data().getAsJsonArray("siteSentCommands").add(sent);
            return new ApiServer.Response(202, "\"" + sent.get("CmdInstanceId").getAsString() + "\"");
        });

        // GET Command/GetCommandStatus?SiteSysId=&CmdInstanceId=: the command's status as a JSON
        // string ("Completed"); "Failed" for an instance the server never sent.
        s.route("GET", "Command/GetCommandStatus", r -> {
            for (JsonElement e : s.data().getAsJsonArray("siteSentCommands")) {
                JsonObject sent = e.getAsJsonObject();
                if (sent.get("CmdInstanceId").getAsString().equals(r.param("CmdInstanceId")))
                    return ApiServer.Response.text("\"" + sent.get("Status").getAsString() + "\"");
            }
            return ApiServer.Response.text("\"Failed\"");
        });

        // POST Notes/SaveNote (form: Comments, NotesId -1 for a new note, SiteSysId, UnitSysId):
        // the signed-in user's note goes first in the site's SiteNotes.
        s.route("POST", "Notes/SaveNote", r -> {
            Map<String, String> form = r.form();
            JsonObject site = own(s, form.get("SiteSysId"));
            String text = form.get("Comments");
            if (site == null) return ApiServer.Response.error(404, "Unknown site.");
            if (text == null || text.trim().isEmpty()) return ApiServer.Response.error(400, "The note is empty.");
            JsonObject note = new JsonObject();
            note.addProperty("NotesId", nextNoteId(s));
            note.addProperty("UserId", r.user.get("UserSysId").getAsString());
            note.addProperty("SiteSysId", form.get("SiteSysId"));
            String unit = form.get("UnitSysId");
            note.addProperty("UnitSysId", unit == null || unit.isEmpty() ? SITE_NOTE_UNIT : unit);
            note.addProperty("TimeStamp", LocalDateTime.now().format(STAMP));
            note.addProperty("Comments", text);
            note.add("FirstName", r.user.get("FirstName"));
            note.add("LastName", r.user.get("LastName"));
            note.add("AvatarFileName", r.user.has("AvatarURL") ? r.user.get("AvatarURL") : JsonNull.INSTANCE);
            JsonArray notes = new JsonArray();
            notes.add(note);
            notes.addAll(site.getAsJsonArray("SiteNotes"));
            site.add("SiteNotes", notes);
            return ApiServer.Response.json(note);
        });

        // POST Notes/DeleteNote (form: NotesId, SystemId the site, UserSysId): removes the note.
        s.route("POST", "Notes/DeleteNote", r -> {
            Map<String, String> form = r.form();
            JsonObject site = own(s, form.get("SystemId"));
            if (site == null) return ApiServer.Response.error(404, "Unknown site.");
            JsonArray notes = site.getAsJsonArray("SiteNotes");
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).getAsJsonObject().get("NotesId").getAsString().equals(form.get("NotesId"))) {
                    notes.remove(i);
                    return ApiServer.Response.json(new JsonObject());
                }
            }
            return ApiServer.Response.error(404, "No such note.");
        });

        // GET Channel/GetChannelHistory?SiteSysId=&ChannelNumber=&PageNumber=&PageSize=&StartDate=:
        // {TotalSize, Data:[...]} newest first, page 0 the first; the readings go back an hour each
        // from the channel's TimeStamp.
        s.route("GET", "Channel/GetChannelHistory", r -> {
            JsonObject channel = channel(s, r.param("SiteSysId"), r.param("ChannelNumber"));
            if (channel == null) return ApiServer.Response.error(404, "Unknown channel.");
            int total = channel.has("HistoryCount") ? channel.get("HistoryCount").getAsInt() : HISTORY;
            int size = Integer.parseInt(r.param("PageSize")), first = Integer.parseInt(r.param("PageNumber")) * size;
            LocalDateTime last = LocalDateTime.parse(channel.get("TimeStamp").getAsString(), STAMP);
            JsonArray rows = new JsonArray();
            for (int i = first; i < Math.min(total, first + size); i++) {
                JsonObject row = new JsonObject();
                row.addProperty("SystemId", r.param("SiteSysId") + "-" + r.param("ChannelNumber") + "-" + i);
                row.add("DataType", channel.get("DataType"));
                row.addProperty("Status", i == 0 ? channel.get("Status").getAsString() : "Ok");
                row.add("StringValue", i == 0 || channel.get("DataType").getAsString().equals("String") ? channel.get("StringValue") : JsonNull.INSTANCE);
                row.add("FloatValue", channel.get("FloatValue").isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(reading(channel, i)));
                row.add("BooleanValue", channel.get("BooleanValue").isJsonNull() ? JsonNull.INSTANCE
                        : new JsonPrimitive(channel.get("BooleanValue").getAsBoolean() == (i % 2 == 0)));
                row.add("Units", channel.get("Units"));
                row.add("Precision", channel.get("Precision"));
                row.addProperty("Visible", true);
                row.addProperty("TimeStamp", last.minusHours(i).format(STAMP));
                rows.add(row);
            }
            JsonObject page = new JsonObject();
            page.addProperty("TotalSize", total);
            page.add("Data", rows);
            return ApiServer.Response.json(page);
        });

        // GET Channel/GetChannelGraph?SiteSysId=&ChannelNumber=&StartDate=&EndDate= (MM/dd/yyyy):
        // [{TimeStamp, FloatValue}] oldest first, a reading a week over the last two years, within
        // the dates; none for a channel without a float value.
        s.route("GET", "Channel/GetChannelGraph", r -> {
            JsonObject channel = channel(s, r.param("SiteSysId"), r.param("ChannelNumber"));
            if (channel == null) return ApiServer.Response.error(404, "Unknown channel.");
            JsonArray readings = new JsonArray();
            if (channel.get("FloatValue").isJsonNull()) return ApiServer.Response.json(readings);
            Date from = date(r.param("StartDate")), to = date(r.param("EndDate"));
            LocalDate today = LocalDate.now();
            for (int week = 104; week >= 0; week--) {
                LocalDate day = today.minusWeeks(week);
                Date at = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
                if ((from != null && at.before(from)) || (to != null && at.after(to))) continue;
                JsonObject reading = new JsonObject();
                reading.addProperty("TimeStamp", day.atTime(12, 0).format(STAMP));
                reading.addProperty("FloatValue", reading(channel, week));
                readings.add(reading);
            }
            return ApiServer.Response.json(readings);
        });
    }

    /** The i-th reading back of a float channel: its value, waving a little around it. */
    private static double reading(JsonObject channel, int i) {
        double value = channel.get("FloatValue").getAsDouble() + Math.sin(i / 3.0) * 2.5;
        return Math.round(value * 100) / 100.0;
    }

    private static Date date(String mmddyyyy) {
        try {
            return mmddyyyy == null ? null : new SimpleDateFormat("MM/dd/yyyy").parse(mmddyyyy);
        } catch (ParseException e) {
            return null;
        }
    }

    private static JsonObject obj(ApiServer s, String key) {
        return s.data().getAsJsonObject(key);
    }

    /** The site's own entry (what the app's posts change), or null. */
    private static JsonObject own(ApiServer s, String siteId) {
        JsonObject site = siteId == null ? null : obj(s, "siteSummaries").getAsJsonObject(siteId);
        if (site != null && !site.has("SiteNotes")) site.add("SiteNotes", new JsonArray());
        return site;
    }

    /** The site's data as the app reads it: the defaults overlaid with the site's own entry. */
    static JsonObject site(ApiServer s, String siteId) {
        JsonObject own = siteId == null ? null : obj(s, "siteSummaries").getAsJsonObject(siteId);
        if (own == null) return null;
        JsonObject site = obj(s, "siteSummaryDefaults").deepCopy();
        site.addProperty("SystemId", siteId);
        for (Map.Entry<String, JsonElement> e : own.entrySet()) site.add(e.getKey(), e.getValue().deepCopy());
        return site;
    }

    private static JsonObject command(JsonObject site, String commandId) {
        for (JsonElement e : site.getAsJsonArray("SiteCommands"))
            if (e.getAsJsonObject().get("SystemId").getAsString().equals(commandId)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject channel(ApiServer s, String siteId, String number) {
        JsonObject site = site(s, siteId);
        if (site == null) return null;
        for (JsonElement e : site.getAsJsonArray("Channels"))
            if (e.getAsJsonObject().get("ChannelNumber").getAsString().equals(number)) return e.getAsJsonObject();
        return null;
    }

    private static int nextNoteId(ApiServer s) {
        int max = 5000;
        for (Map.Entry<String, JsonElement> site : obj(s, "siteSummaries").entrySet()) {
            JsonElement notes = site.getValue().getAsJsonObject().get("SiteNotes");
            if (notes != null)
                for (JsonElement n : notes.getAsJsonArray()) max = Math.max(max, n.getAsJsonObject().get("NotesId").getAsInt());
        }
        return max + 1;
    }
}
