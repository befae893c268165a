// Stand-in for the company's web API: a site's info with its family links (read and saved), and a
// site's communication and notification history, a page at a time, with each entry's details.
// Data, from stubs/server/data/siteinfohistory.json: siteInfoLayout (the info rows, in order), siteInfo (each
// site's values by label), commHistory and notifHistory (each site's entries, newest first).
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class SiteInfoHistoryRoutes {

    /** The fields of the info form the app posts to Site/SaveSiteInfo, and the info rows they change. */
    private static final Map<String, String> FORM_FIELDS = new LinkedHashMap<>();

    static {
        FORM_FIELDS.put("Name", "Site Name");
        FORM_FIELDS.put("SerialNumber", "Serial Number");
        FORM_FIELDS.put("UnitFirmwareVersion", "Unit Firmware");
        FORM_FIELDS.put("Carrier", "Carrier");
        FORM_FIELDS.put("Description", "Description");
        FORM_FIELDS.put("Lat", "Latitude");
        FORM_FIELDS.put("Long", "Longitude");
        FORM_FIELDS.put("TimeZone", "Time Zone");
    }

    private SiteInfoHistoryRoutes() {
    }

    static void register(ApiServer s) {
        // GET Site/GetSiteInfo?SiteSysId=: [{IsEditable, DataType, Label, Value, Width}] in layout order.
        // The "array" row (family links) holds, as its Value, such a list again: one row a linked
        // site, Label its name and Value its id.
        s.route("GET", "Site/GetSiteInfo", r -> {
            JsonObject site = siteInfo(s, r.param("SiteSysId"));
            if (site == null) return ApiServer.Response.error(404, "Unknown site.");
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.data().getAsJsonArray("siteInfoLayout")) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                String label = row.get("Label").getAsString();
                if (row.get("DataType").getAsString().equals("array")) {
                    JsonArray links = new JsonArray();
                    for (JsonElement id : site.getAsJsonArray(label)) {
                        JsonObject link = new JsonObject();
                        link.addProperty("IsEditable", false);
                        link.addProperty("DataType", "link");
                        link.addProperty("Label", siteInfo(s, id.getAsString()).get("Site Name").getAsString());
                        link.addProperty("Value", id.getAsString());
                        link.addProperty("Width", 100);
                        links.add(link);
                    }
                    row.addProperty("Value", links.toString());
                } else {
                    row.addProperty("Value", site.get(label).getAsString());
                }
                rows.add(row);
            }
            return ApiServer.Response.json(rows);
        });

        // POST Site/SaveSiteInfo, a form: SiteSysId and the fields of FORM_FIELDS. Every posted
        // field whose row is editable takes the posted value; nothing changes when one is invalid.
        s.route("POST", "Site/SaveSiteInfo", r -> {
            Map<String, String> form = r.form();
            JsonObject site = siteInfo(s, form.get("SiteSysId"));
            if (site == null) return ApiServer.Response.error(404, "Unknown site.");
            if (form.containsKey("Name") && form.get("Name").trim().isEmpty())
                return ApiServer.Response.error(400, "The site name is required.");
            if (!coordinate(form.get("Lat"), 90) || !coordinate(form.get("Long"), 180))
                return ApiServer.Response.error(400, "Latitude and longitude must be numbers within range.");
            for (Map.Entry<String, String> field : FORM_FIELDS.entrySet())
                if (form.containsKey(field.getKey()) && editable(s, field.getValue()))
                    site.addProperty(field.getValue(), form.get(field.getKey()).trim());
            // The site's own record (Site/GetSiteData, site.json) shows the new name, serial number
            // and coordinates too.
            JsonElement summary = s.data().has("siteSummaries") ? s.data().getAsJsonObject("siteSummaries").get(form.get("SiteSysId")) : null;
            if (summary != null) {
                summary.getAsJsonObject().addProperty("Name", site.get("Site Name").getAsString());
                summary.getAsJsonObject().addProperty("SerialNumber", site.get("Serial Number").getAsString());
                summary.getAsJsonObject().addProperty("Lat", site.get("Latitude").getAsString());
                summary.getAsJsonObject().addProperty("Long", site.get("Longitude").getAsString());
            }
            return ApiServer.Response.json(new JsonObject());
        });

        // GET Site/GetCommunicationHistory?SiteSysId=&PageNumber=&PageSize=:
        // {TotalSize, Data: [{SystemId, Direction ("I" in from the unit, "O" out to it), TimeStamp, Summary}]}.
        s.route("GET", "Site/GetCommunicationHistory", r ->
                page(s, "commHistory", r, "SystemId", "Direction", "TimeStamp", "Summary"));

        // GET Site/GetDecodedSummary?SystemId=: {SystemId, DecodedSummary (HTML, "" when there is none)}.
        s.route("GET", "Site/GetDecodedSummary", r -> {
            JsonObject entry = entry(s, "commHistory", r.param("SystemId"));
            return entry == null ? ApiServer.Response.error(404, "Unknown communication.")
                    : ApiServer.Response.json(pick(entry, "SystemId", "DecodedSummary"));
        });

        // GET Site/GetNotificationHistory?SiteSysId=&PageNumber=&PageSize=:
        // {TotalSize, Data: [{SystemId, DateSent, Summary}]}.
        s.route("GET", "Site/GetNotificationHistory", r ->
                page(s, "notifHistory", r, "SystemId", "DateSent", "Summary"));

        // GET Site/GetNotificationDetails?SystemId=: {SystemId, Recipients, Message}.
        s.route("GET", "Site/GetNotificationDetails", r -> {
            JsonObject entry = entry(s, "notifHistory", r.param("SystemId"));
            return entry == null ? ApiServer.Response.error(404, "Unknown notification.")
                    : ApiServer.Response.json(pick(entry, "SystemId", "Recipients", "Message"));
        });
    }

    private static JsonObject siteInfo(ApiServer s, String siteId) {
        JsonElement site = siteId == null ? null : s.data().getAsJsonObject("siteInfo").get(siteId);
        return site == null ? null : site.getAsJsonObject();
    }

    private static boolean editable(ApiServer s, String label) {
        for (JsonElement e : s.data().getAsJsonArray("siteInfoLayout"))
            if (e.getAsJsonObject().get("Label").getAsString().equals(label))
                return e.getAsJsonObject().get("IsEditable").getAsBoolean();
        return false;
    }

    /** Absent counts as valid (the field is then left as it is). */
    private static boolean coordinate(String value, double limit) {
        if (value == null) return true;
        try {
            return Math.abs(Double.parseDouble(value.trim())) <= limit;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** One page of a site's history: PageNumber counts from 0; a page past the end has no Data. */
    private static ApiServer.Response page(ApiServer s, String key, ApiServer.Request r, String... fields) {
        if (r.param("SiteSysId") == null) return ApiServer.Response.error(400, "SiteSysId is required.");
        JsonElement all = s.data().getAsJsonObject(key).get(r.param("SiteSysId"));
        JsonArray entries = all == null ? new JsonArray() : all.getAsJsonArray();
        int pageNumber = number(r.param("PageNumber"), 0), pageSize = number(r.param("PageSize"), 20);
        JsonArray data = new JsonArray();
        for (int i = pageNumber * pageSize; i < Math.min(entries.size(), (pageNumber + 1) * pageSize); i++)
            data.add(pick(entries.get(i).getAsJsonObject(), fields));
        JsonObject o = new JsonObject();
        o.addProperty("TotalSize", entries.size());
        o.addProperty("PageNumber", pageNumber);
        o.addProperty("PageSize", pageSize);
        o.add("Data", data);
        return ApiServer.Response.json(o);
    }

    private static JsonObject entry(ApiServer s, String key, String systemId) {
        for (Map.Entry<String, JsonElement> site : s.data().getAsJsonObject(key).entrySet())
            for (JsonElement e : site.getValue().getAsJsonArray())
                if (e.getAsJsonObject().get("SystemId").getAsString().equals(systemId))
                    return e.getAsJsonObject();
        return null;
    }

    private static JsonObject pick(JsonObject from, String... fields) {
        JsonObject o = new JsonObject();
        for (String f : fields) o.add(f, from.get(f));
        return o;
    }

    private static int number(String value, int otherwise) {
        try {
            return value == null ? otherwise : Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
