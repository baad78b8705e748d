// Local replacement for the app's backend: every restMethod the app's tasks call, answered from the
// shipped data (Data) and from the per-user state kept here in memory (favorites, saved places,
// search history). Results use the PascalCase item shapes the app's result classes read.
package kwfinder.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each call names a restMethod; call sends it to one handler, which reads the parameters through
 * Req and builds Gson JSON from the Data places, categories, funerals and notifications and from
 * the per-user lists held here. Wrong input ends as a Failure. All state is in fields of this
 * instance: the users map, the activation codes in the map the constructor is given, the recorded
 * calls, and one id counter used for every new favorite, saved place and history entry.
 */
final class Backend {

    /** Wrong or missing input: answered with IsSuccessful false and this message. */
    static final class Failure extends RuntimeException {
        /**
         * The message is the text given back to the app. Req's parsers and the handlers throw it
         * as soon as a check fails, so the rest of the handler does not run.
         */
        Failure(String message) {
            super(message);
        }
    }

    /**
     * The start day, "today", the theme hour and every formatted date are computed in this zone,
     * so results follow this zone's calendar and not the JVM default zone.
     */
    static final ZoneId KUWAIT = ZoneId.of("Asia/Kuwait");
    /** The app's server date format (Storage.serverDateFormat): yyyy-MM-dd'T'HH:mm:ssZ. */
    static final DateTimeFormatter SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    /**
     * Formats the event start and end descriptions as weekday, day, month name and year, with
     * English names here and Arabic-locale names in DAY_AR.
     */
    private static final DateTimeFormatter DAY_EN = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter DAY_AR = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", new Locale("ar"));
    /**
     * Ordered from the largest area to the smallest. areaAt and identify walk it from the end, so
     * a parcel is tried before its block and a block before its neighborhood. item and advance
     * only test whether a type is in the list.
     */
    private static final List<String> LEVELS = Arrays.asList("Governorate", "Neighborhood", "Block", "Street", "Parcel");
    /**
     * The only placetype values that savedPlaces and savePlace accept. Because savePlace rejects
     * anything else, every stored SavedPlace.type has an entry in TYPE_NAMES.
     */
    private static final List<String> SAVED_TYPES = Arrays.asList("Home", "Work", "Saved Parking");
    /**
     * Each value is {Arabic, English}: index 0 fills the Arabic fields and index 1 the English
     * ones in item, savedItem and autoComplete.
     */
    private static final Map<String, String[]> TYPE_NAMES = new HashMap<>();

    static {
        TYPE_NAMES.put("Governorate", new String[]{"محافظة", "Governorate"});
        TYPE_NAMES.put("Neighborhood", new String[]{"منطقة", "Neighborhood"});
        TYPE_NAMES.put("Block", new String[]{"قطعة", "Block"});
        TYPE_NAMES.put("Street", new String[]{"شارع", "Street"});
        TYPE_NAMES.put("Parcel", new String[]{"قسيمة", "Parcel"});
        TYPE_NAMES.put("Unit", new String[]{"وحدة", "Unit"});
        TYPE_NAMES.put("Home", new String[]{"المنزل", "Home"});
        TYPE_NAMES.put("Work", new String[]{"العمل", "Work"});
        TYPE_NAMES.put("Saved Parking", new String[]{"موقف السيارة", "Saved Parking"});
    }

    /**
     * placeId is whatever id the app sent when adding, and may name no data place. In that case
     * favoriteItem describes the favorite from x (longitude) and y (latitude) alone. created and
     * updated are epoch milliseconds.
     */
    private static final class Favorite {
        String id, placeId, title;
        double x, y;
        long created, updated;
    }

    /**
     * placeId is null when savePlace got no id. type is always one of SAVED_TYPES.
     */
    private static final class SavedPlace {
        String id, type, placeId;
        double x, y;
        long created, updated;
    }

    /**
     * text is kept as typed, not normalized, so history shows the user's own spelling. remember
     * and autoComplete compare it only through norm.
     */
    private static final class Search {
        String id, text;
        long created;
    }

    /**
     * favorites are newest first, because addFavorite inserts at index 0; link appends a guest's
     * favorites at the end. saved keeps insertion order. history is re-sorted by link.
     */
    private static final class User {
        final List<Favorite> favorites = new ArrayList<>();
        final List<SavedPlace> saved = new ArrayList<>();
        final List<Search> history = new ArrayList<>(); // newest first
    }

    private final Data data;
    /**
     * Fixed when the Backend is built. Event and funeral day offsets are counted from it, so those
     * dates stay put for the life of the server while LocalDate.now moves on.
     */
    private final LocalDate startDay = LocalDate.now(KUWAIT);
    private final Map<String, User> users = new HashMap<>();
    /**
     * Maps a registration id to its pending code. register writes it and activate reads it and
     * removes the entry. The caller passes this map in, so it can also be read outside this class.
     */
    private final Map<String, String> codes;
    /**
     * For each method, copies of the parameters of every call record stored. They are read back
     * only through records().
     */
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter for the fav-, saved- and hist- ids, so ids are never reused within one Backend,
     * even across prefixes.
     */
    private int nextId = 1;
    /**
     * Seeded from the config's Version and read again on each configuration call, so changing
     * these fields changes the next response.
     */
    boolean enabled, underMaintenance;

    /**
     * The config's Version object must hold the Enabled and IsUnderMaintenance booleans. If either
     * is missing, construction fails.
     */
    Backend(Data data, Map<String, String> codes) {
        this.data = data;
        this.codes = codes;
        JsonObject version = data.config.getAsJsonObject("Version");
        enabled = version.get("Enabled").getAsBoolean();
        underMaintenance = version.get("IsUnderMaintenance").getAsBoolean();
    }

    /** The parameters of one request, as the app's BaseTask sends them. */
    private static final class Req {
        /**
         * now is read once per request, so every relative date in one response ("5 minutes ago")
         * is measured from the same instant.
         */
        final Map<String, String> p;
        final String base;
        final long now = System.currentTimeMillis();
        final Double lon, lat;

        Req(Map<String, String> p, String base) {
            this.p = p;
            this.base = base;
            // The location is parsed here, before dispatch. A malformed currentlocationx therefore
            // fails every method, including those that never use the location.
            lon = number("currentlocationx");
            lat = number("currentlocationy");
        }

        /**
         * A missing key and a blank value both give "", and values are trimmed, so "  " counts as
         * absent.
         */
        String opt(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }

        String need(String key) {
            String v = opt(key);
            if (v.isEmpty()) throw new Failure("Missing parameter: " + key);
            return v;
        }

        /**
         * Both "" and the literal text "null" mean no value. Anything else must follow
         * Double.valueOf syntax, so "1e3" gives 1000.0 and "abc" gives a Failure.
         */
        Double number(String key) {
            String v = opt(key);
            if (v.isEmpty() || v.equals("null")) return null;
            try {
                return Double.valueOf(v);
            } catch (NumberFormatException e) {
                throw new Failure("Invalid number for " + key + ": " + v);
            }
        }

        double needNumber(String key) {
            // need runs first so that a missing key reports "Missing parameter" rather than
            // reaching number.
            need(key);
            return number(key);
        }

        int integer(String key, int fallback) {
            Double v = number(key);
            if (v == null) return fallback;
            // Only whole, non-negative numbers pass: "3" and "3.0" give 3, while "2.5" and "-1"
            // fail. An absent key gives the fallback.
            if (v < 0 || v != Math.floor(v)) throw new Failure("Invalid value for " + key + ": " + opt(key));
            return v.intValue();
        }

        int pageSize() {
            // The default page is 20 items. An explicit 0 is refused instead of answering with an
            // empty page.
            int size = integer("pagesize", 20);
            if (size == 0) throw new Failure("Invalid value for pagesize: 0");
            return size;
        }

        /** The map extent (xmin, ymin, xmax, ymax, WGS84), or null when the request has none. */
        double[] extent() {
            Double xmin = number("xmin"), ymin = number("ymin"), xmax = number("xmax"), ymax = number("ymax");
            // If any one of the four bounds is missing, the whole extent is treated as absent
            // rather than half applied.
            if (xmin == null || ymin == null || xmax == null || ymax == null) return null;
            return new double[]{xmin, ymin, xmax, ymax};
        }

        String user() {
            // An empty result means a guest request. Handlers that need per-user state go through
            // Backend.user, which fails on "".
            return opt("userid");
        }

        double distance(double x, double y) {
            // Kilometres rounded to three decimals, that is to the metre: 1.23456 km gives
            // round(1234.56) = 1235, then 1.235. The value is -1 when the request sent no
            // location.
            return lon == null || lat == null ? -1 : Math.round(Data.km(lon, lat, x, y) * 1000) / 1000.0;
        }
    }

    /**
     * base is the server's own address, which is substituted into config and notification
     * templates and share links. Every branch either returns JSON or throws Failure; an unknown
     * method is a Failure too.
     */
    JsonElement call(String method, Map<String, String> params, String base) {
        Req r = new Req(params, base);
        switch (method) {
            case "configuration/getconfiguration": return configuration(r);
            case "device/updatedeviceinfo":
                r.need("notificationtoken");
                r.need("devicetype");
                // The required keys are checked before recording, so a rejected call leaves no
                // record.
                return record(method, r);
            case "logging/logaction":
                r.need("actiontype");
                r.need("actionname");
                return record(method, r);
            case "logging/logerror":
            case "logging/loggps":
                return record(method, r);
            case "search/search": return search(r);
            case "search/searchfavorites": return searchFavorites(r);
            case "search/searchautocomplete": return autoComplete(r);
            case "search/searchwhatishere": return whatIsHere(r);
            case "search/identify": return identify(r);
            case "search/searchgeometry": return geometry(r);
            case "search/searchadvance": return advance(r);
            case "search/searchcategories": return categories(r);
            case "search/searchdocument": return document(r);
            case "search/searchfunerals": return funerals(r);
            case "search/searchhistory": return history(r);
            case "search/searchnotifications": return notifications(r);
            case "favorites/addfavorite": return addFavorite(r);
            case "favorites/updatefavorite": return updateFavorite(r);
            case "favorites/deletefavorite": return deleteFavorite(r);
            case "feedback/getfeedbacktypes": return feedbackTypes(r);
            case "feedback/sendfeedback": return sendFeedback(method, r);
            case "share/getshareurl": return shareUrl(r);
            case "share/sharecurrentlocation":
                // Uses the device location from currentlocationx/y, not x and y parameters, and
                // shares it as a "loc:" id that resolve understands.
                if (r.lon == null || r.lat == null) throw new Failure("Your location is not known");
                return new JsonPrimitive(shareLink(r, "loc:" + r.lon + "," + r.lat));
            case "user/register": return register(r);
            case "user/activate": return activate(r);
            // The call is recorded before link runs, so the record stays even if link then fails,
            // for example on a missing anonymousid.
            case "user/link": record(method, r); return link(r);
            case "user/clearhistory":
                // user(r) creates the user if needed, so clearing history for an unknown id
                // succeeds. A request without a userid fails.
                user(r).history.clear();
                return new JsonPrimitive(true);
            case "user/getsavedplaces": return savedPlaces(r);
            case "user/saveplace": return savePlace(r);
            case "user/removesavedplace": return removeSavedPlace(r);
            case "utilities/getcurrenttheme": {
                // Hours 6 to 17 in Kuwait give DAY and every other hour gives NIGHT: 17:59 is DAY,
                // 18:00 is NIGHT.
                int hour = ZonedDateTime.now(KUWAIT).getHour();
                return new JsonPrimitive(hour >= 6 && hour < 18 ? "DAY" : "NIGHT");
            }
            default: throw new Failure("Unknown method: " + method);
        }
    }

    /**
     * Returns a new list each time, so callers can change it without touching the stored records,
     * though the maps inside are the stored ones.
     */
    List<Map<String, String>> records(String method) {
        List<Map<String, String>> list = records.get(method);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    private JsonElement record(String method, Req r) {
        // The LinkedHashMap copy keeps the parameter order of p's iteration, so later changes to
        // the request map do not reach the record. Only the keys listed below are printed; the
        // rest are stored but not printed.
        records.computeIfAbsent(method, k -> new ArrayList<>()).add(new LinkedHashMap<>(r.p));
        StringBuilder line = new StringBuilder("[server] " + method + ":");
        for (String key : Arrays.asList("actiontype", "actionname", "actiontext", "errortype", "errormessage",
                "heading", "speed", "gpstime", "numofsatellites", "notificationtoken", "feedbacktype",
                "feedbackdescription", "sendername", "sendercontact", "id")) {
            if (r.p.containsKey(key)) line.append(' ').append(key).append('=').append(r.p.get(key));
        }
        System.out.println(line);
        return new JsonPrimitive(true);
    }

    // region configuration

    private JsonElement configuration(Req r) {
        String target = r.need("target");
        // The Gson round trip gives a deep copy with every "{base}" in the config text replaced by
        // this request's base. data.config itself is never changed, so each request fills in its
        // own base.
        JsonObject config = JsonParser.parseString(new Gson().toJson(data.config).replace("{base}", r.base)).getAsJsonObject();
        JsonObject version = config.getAsJsonObject("Version");
        // Enabled is true only when the switch is on and the target is exactly "Android" or "iOS";
        // "android" or "Web" gives false.
        version.addProperty("Enabled", enabled && (target.equals("Android") || target.equals("iOS")));
        version.addProperty("IsUnderMaintenance", underMaintenance);
        return config;
    }

    // endregion
    // region items

    private static void put(JsonObject o, String key, Object value) {
        // Only String, Number and Boolean values are written. A null value, or any other type, is
        // skipped, so optional fields such as Unit, CivilID, PhoneNumber or a missing
        // NotificationURL are left out of the JSON instead of being written as null.
        if (value instanceof String) o.addProperty(key, (String) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
    }

    /** A search item (SearchItem, GeoEventItem for events) of a place of the data file. */
    private JsonObject item(Data.Place p, Req r, String source) {
        // Builds the common item fields first. The callers (pointItem, favoriteItem, savedItem,
        // funeralSpotItem, notifications) then overwrite some of them with their own values.
        JsonObject o = new JsonObject();
        put(o, "ID", p.id);
        put(o, "ResultSource", source);
        put(o, "FeatureType", p.type);
        put(o, "TitleArabic", p.ar);
        put(o, "TitleEnglish", p.en);
        put(o, "DetailsArabic", address(p, true));
        put(o, "DetailsEnglish", address(p, false));
        put(o, "X", p.x);
        put(o, "Y", p.y);
        put(o, "Distance", r.distance(p.x, p.y));
        // Walks from the place itself up its parents. The !o.has check keeps the nearest place of
        // each type, so a street's own name fills StreetEnglish even if some ancestor were also a
        // street. Other types such as Unit are not copied.
        for (Data.Place a = p; a != null; a = data.place(a.parent)) {
            if ((LEVELS.contains(a.type) || a.type.equals("Landmark")) && !o.has(a.type + "English")) {
                put(o, a.type + "Arabic", levelName(a, true));
                put(o, a.type + "English", levelName(a, false));
            }
        }
        // A category supplies the group and type names and code. Without one, only the generic
        // Arabic and English name of the place's own type is given, and types in neither source
        // get no Type fields.
        Data.Category c = data.category(p.category);
        if (c != null) {
            put(o, "TypeArabic", c.groupAr);
            put(o, "TypeEnglish", c.groupEn);
            put(o, "SubTypeArabic", c.typeAr);
            put(o, "SubTypeEnglish", c.typeEn);
            put(o, "SubTypeCode", c.id);
        } else if (TYPE_NAMES.containsKey(p.type)) {
            put(o, "TypeArabic", TYPE_NAMES.get(p.type)[0]);
            put(o, "TypeEnglish", TYPE_NAMES.get(p.type)[1]);
        }
        put(o, "Unit", p.unit);
        put(o, "CivilID", p.civilId);
        put(o, "PhoneNumber", p.phone);
        // Only places with an event start get the date fields. Their Created and LastUpdated are
        // both set to 09:00 Kuwait time, createdDaysAgo days before the start day, or on the start
        // day itself when that value is absent.
        if (p.from != null) {
            event(o, p.from, p.to, p.notesAr, p.notesEn);
            long created = startDay.minusDays(p.createdDaysAgo == null ? 0 : p.createdDaysAgo)
                    .atTime(9, 0).atZone(KUWAIT).toInstant().toEpochMilli();
            created(o, created, created, r.now);
        }
        return o;
    }

    /** A place's name in the GovernorateEnglish, BlockArabic, ... fields: a block by its number alone, as the app puts its own "Block" before it. */
    private static String levelName(Data.Place p, boolean arabic) {
        String name = arabic ? p.ar : p.en;
        // Keeps the text after the last space: "Block 2" gives "2". A name without a space is
        // returned whole, since lastIndexOf gives -1 and substring(0) is the full string.
        return p.type.equals("Block") ? name.substring(name.lastIndexOf(' ') + 1) : name;
    }

    /** The address of a place from its parents, e.g. "Salmiya, Block 2, Salem Al-Mubarak Street". */
    private String address(Data.Place p, boolean arabic) {
        // Only the parents are used, never the place's own name. They are inserted at the front,
        // so the list runs from the outermost area inward.
        List<String> parts = new ArrayList<>();
        for (Data.Place a = data.place(p.parent); a != null; a = data.place(a.parent)) {
            parts.add(0, arabic ? a.ar : a.en);
        }
        // A place whose only parent is a governorate keeps that governorate. A place with no
        // parent at all, such as a governorate, falls back to the country name below.
        if (parts.size() > 1) parts.remove(0); // the governorate, when there is more to say
        if (parts.isEmpty()) parts.add(arabic ? "الكويت" : "Kuwait");
        return String.join(arabic ? "، " : ", ", parts);
    }

    /** The GeoEventItem date fields for the days from..to counted from the start day. */
    private void event(JsonObject o, int from, int to, String notesAr, String notesEn) {
        // from and to are day offsets from the start day. The event runs from midnight of the
        // first day to 23:59:59 of the last, both in Kuwait time.
        ZonedDateTime start = startDay.plusDays(from).atStartOfDay(KUWAIT);
        ZonedDateTime end = startDay.plusDays(to).atTime(23, 59, 59).atZone(KUWAIT);
        LocalDate today = LocalDate.now(KUWAIT);
        put(o, "DateFrom", SERVER_DATE.format(start));
        put(o, "DateTo", SERVER_DATE.format(end));
        // Counts both ends: from 0 to 2 gives 3 days.
        put(o, "Period", to - from + 1);
        boolean running = !today.isBefore(start.toLocalDate()) && !today.isAfter(end.toLocalDate());
        // The day number is 1-based while the event runs and 0 before or after it. With today one
        // day after the start day and from = 0, Day is 2.
        put(o, "Day", running ? (int) (today.toEpochDay() - start.toLocalDate().toEpochDay()) + 1 : 0);
        put(o, "DateFromDescriptionArabic", DAY_AR.format(start));
        put(o, "DateFromDescriptionEnglish", DAY_EN.format(start));
        put(o, "DateToDescriptionArabic", DAY_AR.format(end));
        put(o, "DateToDescriptionEnglish", DAY_EN.format(end));
        put(o, "NotesArabic", notesAr);
        put(o, "NotesEnglish", notesEn);
    }

    /**
     * Fills the timestamp and the relative text, in both languages, for both the creation time and
     * the last update.
     */
    private static void created(JsonObject o, long created, long updated, long now) {
        put(o, "Created", SERVER_DATE.format(Instant.ofEpochMilli(created).atZone(KUWAIT)));
        put(o, "CreatedDescriptionArabic", ago(created, now)[0]);
        put(o, "CreatedDescriptionEnglish", ago(created, now)[1]);
        put(o, "LastUpdated", SERVER_DATE.format(Instant.ofEpochMilli(updated).atZone(KUWAIT)));
        put(o, "LastUpdatedDescriptionArabic", ago(updated, now)[0]);
        put(o, "LastUpdatedDescriptionEnglish", ago(updated, now)[1]);
    }

    private static String[] ago(long then, long now) {
        // Integer division truncates, and a time in the future is clamped to 0 and reads "Just
        // now". For example, 90 minutes gives 1 hour, 30 hours gives 1 day ("Yesterday") and 49
        // hours gives "2 days ago".
        long minutes = Math.max(0, (now - then) / 60000), hours = minutes / 60, days = hours / 24;
        if (minutes < 1) return new String[]{"الآن", "Just now"};
        if (hours < 1) return new String[]{"منذ " + minutes + " دقيقة", minutes + (minutes == 1 ? " minute ago" : " minutes ago")};
        if (days < 1) return new String[]{"منذ " + hours + " ساعة", hours + (hours == 1 ? " hour ago" : " hours ago")};
        if (days == 1) return new String[]{"أمس", "Yesterday"};
        // The Arabic text has its own wording for exactly two days, for three to ten days and for
        // more than ten.
        return new String[]{days == 2 ? "منذ يومين" : "منذ " + days + (days <= 10 ? " أيام" : " يوماً"), days + " days ago"};
    }

    /** The smallest area of the data around a point, or null. */
    private Data.Place areaAt(double x, double y) {
        // Levels are tried from Parcel up to Governorate. Within a level the first place in data
        // order whose box contains the point wins, so nested areas give the innermost one.
        for (int i = LEVELS.size() - 1; i >= 0; i--) {
            for (Data.Place p : data.places) {
                if (p.type.equals(LEVELS.get(i)) && Data.contains(p.box, x, y)) return p;
            }
        }
        return null;
    }

    /** An item for a bare point (a shared location, a parking place) described by the area around it. */
    private JsonObject pointItem(String id, double x, double y, Req r, String source) {
        Data.Place area = areaAt(x, y);
        // Starting from the area's full item gives the point the area's level fields
        // (GovernorateEnglish and the rest). The area's type and civil ID are then removed so the
        // point is not described as the area itself.
        JsonObject o = area == null ? new JsonObject() : item(area, r, source);
        for (String key : Arrays.asList("TypeArabic", "TypeEnglish", "CivilID")) o.remove(key);
        put(o, "ID", id);
        put(o, "ResultSource", source);
        put(o, "FeatureType", "Generic");
        put(o, "TitleArabic", "موقع مشترك");
        put(o, "TitleEnglish", "Shared location");
        // The details are the area's address followed by the area's own name. With no area they
        // are "latitude, longitude" with six decimals; y is printed before x.
        put(o, "DetailsArabic", area == null ? String.format(Locale.ENGLISH, "%.6f, %.6f", y, x) : address(area, true) + "، " + area.ar);
        put(o, "DetailsEnglish", area == null ? String.format(Locale.ENGLISH, "%.6f, %.6f", y, x) : address(area, false) + ", " + area.en);
        put(o, "X", x);
        put(o, "Y", y);
        put(o, "Distance", r.distance(x, y));
        return o;
    }

    private JsonObject favoriteItem(Favorite f, Req r) {
        Data.Place p = data.place(f.placeId);
        // A favorite of a known place takes that place's item, with the place's name as its
        // details. Otherwise it is described from its stored point. Either way its own title,
        // coordinates, distance and times replace the place's.
        JsonObject o = p == null ? pointItem(f.id, f.x, f.y, r, "Favorites") : item(p, r, "Favorites");
        put(o, "ID", f.id);
        put(o, "FeatureType", "Favorite");
        put(o, "TitleArabic", f.title);
        put(o, "TitleEnglish", f.title);
        if (p != null) {
            put(o, "DetailsArabic", p.ar);
            put(o, "DetailsEnglish", p.en);
        }
        put(o, "X", f.x);
        put(o, "Y", f.y);
        put(o, "Distance", r.distance(f.x, f.y));
        created(o, f.created, f.updated, r.now);
        return o;
    }

    private JsonObject savedItem(SavedPlace s, Req r) {
        Data.Place p = data.place(s.placeId);
        JsonObject o = p == null ? pointItem(s.id, s.x, s.y, r, "SavedPlaces") : item(p, r, "SavedPlaces");
        put(o, "ID", s.id);
        put(o, "FeatureType", s.type);
        // TYPE_NAMES always has s.type, because savePlace accepts only SAVED_TYPES.
        put(o, "TitleArabic", TYPE_NAMES.get(s.type)[0]);
        put(o, "TitleEnglish", TYPE_NAMES.get(s.type)[1]);
        if (p != null) {
            put(o, "DetailsArabic", p.ar);
            put(o, "DetailsEnglish", p.en);
        }
        put(o, "X", s.x);
        put(o, "Y", s.y);
        put(o, "Distance", r.distance(s.x, s.y));
        created(o, s.created, s.updated, r.now);
        return o;
    }

    /**
     * A history item has no coordinates or distance. Its Arabic and English titles are both the
     * stored text.
     */
    private JsonObject historyItem(Search h, Req r) {
        JsonObject o = new JsonObject();
        put(o, "ID", h.id);
        put(o, "ResultSource", "History");
        put(o, "FeatureType", "History");
        put(o, "TitleArabic", h.text);
        put(o, "TitleEnglish", h.text);
        put(o, "Created", SERVER_DATE.format(Instant.ofEpochMilli(h.created).atZone(KUWAIT)));
        put(o, "CreatedDescriptionArabic", ago(h.created, r.now)[0]);
        put(o, "CreatedDescriptionEnglish", ago(h.created, r.now)[1]);
        return o;
    }

    private JsonObject categoryItem(Data.Category c) {
        JsonObject o = new JsonObject();
        // The "cat-" prefix keeps category ids apart from place ids in the same autocomplete list.
        put(o, "ID", "cat-" + c.id);
        put(o, "ResultSource", "Categories");
        put(o, "FeatureType", "Category");
        put(o, "TitleArabic", c.ar);
        put(o, "TitleEnglish", c.en);
        put(o, "DetailsArabic", c.groupAr);
        put(o, "DetailsEnglish", c.groupEn);
        return o;
    }

    /** FuneralItem.LocationData: the men's ("-m") or women's ("-w") place of a funeral. */
    private JsonObject funeralSpotItem(Data.Funeral f, boolean men, Req r) {
        // Callers pass only a side whose spot is set (resolve and funerals check for null), and
        // that spot's place must exist in the data.
        Data.Spot s = men ? f.men : f.women;
        Data.Place p = data.place(s.place);
        JsonObject o = item(p, r, "Funerals");
        // resolve looks for the same "-m" and "-w" suffixes, so ids given out here resolve again.
        put(o, "ID", f.id + (men ? "-m" : "-w"));
        put(o, "FeatureType", "Funeral");
        put(o, "TitleArabic", "عزاء " + f.ar + (men ? " (رجال)" : " (نساء)"));
        put(o, "TitleEnglish", "Condolences of " + f.en + (men ? " (men)" : " (women)"));
        put(o, "DetailsArabic", p.ar + "، " + address(p, true));
        put(o, "DetailsEnglish", p.en + ", " + address(p, false));
        event(o, s.from, s.to, s.notesAr, s.notesEn);
        put(o, "LateID", f.id);
        put(o, "Age", f.age);
        put(o, "AgeDescriptionArabic", f.age + " سنة");
        put(o, "AgeDescriptionEnglish", f.age + " years");
        return o;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    private static <T> List<T> page(List<T> list, Req r) {
        // A start at or past the end gives an empty page. Otherwise the result is a view of the
        // list: 45 hits, startindex 40 and pagesize 20 give items 40 to 44.
        int start = r.integer("startindex", 0), size = r.pageSize();
        if (start >= list.size()) return new ArrayList<>();
        return list.subList(start, Math.min(list.size(), start + size));
    }

    // endregion
    // region text matching

    /** Lower case, with the Arabic letter forms and digits folded so that spellings match. */
    private static String norm(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // Lowercasing with Locale.ROOT makes the result independent of the device locale. The alef
        // forms, the final ta form and the alef maqsura are folded to one letter each, and
        // Arabic-Indic digits to ASCII, so "١٢" matches "12".
        for (char c : s.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == 'أ' || c == 'إ' || c == 'آ') c = 'ا';
            else if (c == 'ة') c = 'ه';
            else if (c == 'ى') c = 'ي';
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            b.append(c);
        }
        return b.toString();
    }

    /** Every word of the text appears in the place's names, category, parents or civil ID. */
    private boolean matches(Data.Place p, String text) {
        StringBuilder hay = new StringBuilder();
        // The searched text holds the English and Arabic names of the place and all its ancestors,
        // then the category names and the civil ID. Each normalized word of the search only has to
        // be a substring somewhere, so "salmiya 2" finds streets in Salmiya's Block 2, and "2"
        // also matches "12".
        for (Data.Place a = p; a != null; a = data.place(a.parent)) hay.append(a.en).append(' ').append(a.ar).append(' ');
        Data.Category c = data.category(p.category);
        if (c != null) hay.append(c.en).append(' ').append(c.ar).append(' ').append(c.typeEn).append(' ').append(c.typeAr);
        if (p.civilId != null) hay.append(' ').append(p.civilId);
        String h = norm(hay.toString());
        for (String word : text.split("\\s+")) if (!h.contains(word)) return false;
        return true;
    }

    /** 0 for the title itself, 1 for a title that starts with the text, 2 contains it, 3 otherwise. */
    private static int rank(String en, String ar, String text) {
        // The text must already be normalized by the caller. Empty text ranks 3, so an empty
        // autocomplete or category search ranks nothing as a match.
        String e = norm(en), a = norm(ar);
        if (text.isEmpty()) return 3;
        if (e.equals(text) || a.equals(text)) return 0;
        if (e.startsWith(text) || a.startsWith(text)) return 1;
        return e.contains(text) || a.contains(text) ? 2 : 3;
    }

    // endregion
    // region search

    private JsonElement search(Req r) {
        String text = norm(r.opt("searchtext"));
        boolean nearBy = r.opt("nearby").equalsIgnoreCase("true");
        // With nearby set, an empty text is allowed and every place is a hit, sorted by distance.
        if (text.isEmpty() && !nearBy) throw new Failure("Type something to search for");
        double[] extent = r.extent();
        List<Data.Place> hits = new ArrayList<>();
        for (Data.Place p : data.places) if (text.isEmpty() || matches(p, text)) hits.add(p);
        // the extent narrows the matches to those in view; with none in view, the matches anywhere answer
        List<Data.Place> inView = new ArrayList<>(hits);
        if (extent != null) inView.removeIf(p -> !Data.intersects(extent, Data.bounds(p)));
        if (!inView.isEmpty()) hits = inView;
        if (nearBy) {
            // The centre for the nearby sort is the device location first, then the middle of the
            // extent, then a fixed point.
            double x = r.lon != null ? r.lon : extent != null ? (extent[0] + extent[2]) / 2 : 47.98;
            double y = r.lat != null ? r.lat : extent != null ? (extent[1] + extent[3]) / 2 : 29.37;
            hits.sort(Comparator.comparingDouble(p -> Data.km(x, y, p.x, p.y)));
        } else {
            // List.sort is stable, so places of equal rank keep their order in the data file.
            hits.sort(Comparator.comparingInt(p -> rank(p.en, p.ar, text)));
        }
        String user = r.user();
        // A search is remembered only for a signed-in user, a non-empty text and the first page,
        // so fetching later pages does not move the entry again. The raw text is stored, not the
        // normalized one.
        if (!user.isEmpty() && !text.isEmpty() && r.integer("startindex", 0) == 0) remember(user(r), r.opt("searchtext"), r.now);
        List<JsonObject> items = new ArrayList<>();
        for (Data.Place p : page(hits, r)) items.add(item(p, r, "Places"));
        return array(items);
    }

    private void remember(User u, String text, long now) {
        // Entries that are equal after norm are replaced, so searching "Salmiya" and then
        // "salmiya" leaves one entry, with the newer spelling on top.
        u.history.removeIf(h -> norm(h.text).equals(norm(text)));
        Search h = new Search();
        h.id = "hist-" + nextId++;
        h.text = text;
        h.created = now;
        u.history.add(0, h);
    }

    private JsonElement searchFavorites(Req r) {
        String text = norm(r.opt("searchtext"));
        List<JsonObject> items = new ArrayList<>();
        String userId = r.user();
        // A guest gets an empty list instead of the "Sign in first" failure. An empty text matches
        // every favorite, since every string contains "".
        if (userId.isEmpty()) return array(items);
        List<Favorite> hits = new ArrayList<>();
        for (Favorite f : user(r).favorites) if (norm(f.title).contains(text)) hits.add(f);
        for (Favorite f : page(hits, r)) items.add(favoriteItem(f, r));
        return array(items);
    }

    /**
     * Items come in this order: up to three history entries, matching saved places, matching
     * favorites, categories, then places by rank. The list is cut at ten, so earlier groups crowd
     * out later ones. An empty text returns at most the three newest history entries.
     */
    private JsonElement autoComplete(Req r) {
        String text = norm(r.opt("searchtext"));
        List<JsonObject> items = new ArrayList<>();
        if (!r.user().isEmpty()) {
            User u = user(r);
            int shown = 0;
            for (Search h : u.history) {
                if (shown < 3 && norm(h.text).contains(text)) {
                    items.add(historyItem(h, r));
                    shown++;
                }
            }
            if (!text.isEmpty()) {
                for (SavedPlace s : u.saved) {
                    if (rank(TYPE_NAMES.get(s.type)[1], TYPE_NAMES.get(s.type)[0], text) < 3) items.add(savedItem(s, r));
                }
                for (Favorite f : u.favorites) if (norm(f.title).contains(text)) items.add(favoriteItem(f, r));
            }
        }
        if (!text.isEmpty()) {
            for (Data.Category c : data.categories) if (rank(c.en, c.ar, text) < 3) items.add(categoryItem(c));
            List<Data.Place> hits = new ArrayList<>();
            for (Data.Place p : data.places) if (rank(p.en, p.ar, text) < 3) hits.add(p);
            hits.sort(Comparator.comparingInt(p -> rank(p.en, p.ar, text)));
            for (Data.Place p : hits) items.add(item(p, r, p.type.equals("GeoEvent") ? "Events" : "Places"));
        }
        return array(items.subList(0, Math.min(10, items.size())));
    }

    private JsonElement whatIsHere(Req r) {
        String civilId = r.need("civilid");
        // Only ASCII digits pass. The value is parsed as a long, so leading zeros do not matter.
        if (!civilId.matches("\\d+")) throw new Failure("Invalid civil ID: " + civilId);
        long id = Long.parseLong(civilId);
        List<Data.Place> hits = new ArrayList<>();
        for (Data.Place p : data.places) {
            // A place matches when it has the civil ID itself, unless it is a parcel, or when any
            // ancestor has it. A parcel's civil ID therefore lists what lies inside the parcel but
            // not the parcel itself.
            if (p.civilId != null && p.civilId == id && !p.type.equals("Parcel")) {
                hits.add(p);
                continue;
            }
            for (Data.Place a = data.place(p.parent); a != null; a = data.place(a.parent)) {
                if (a.civilId != null && a.civilId == id) {
                    hits.add(p);
                    break;
                }
            }
        }
        List<JsonObject> items = new ArrayList<>();
        for (Data.Place p : page(hits, r)) items.add(item(p, r, "WhatIsHere"));
        return array(items);
    }

    /** The place at a WGS84 point: the nearest point place within reach, then the parcel, street, block, neighborhood and governorate around it. */
    private JsonElement identify(Req r) {
        double x = r.needNumber("x"), y = r.needNumber("y");
        Double scale = r.number("mapscale");
        // Without mapscale the reach is 0.1 km. Otherwise it is scaled and clamped to between 0.02
        // and 5 km: a scale of 10000 gives 0.07 km.
        double reach = scale == null ? 0.1 : Math.max(0.02, Math.min(5, scale * 0.000007)); // km, about a fingertip
        Data.Place nearest = null, street = null;
        double best = reach, bestStreet = reach;
        for (Data.Place p : data.places) {
            // Places with a path are candidates for the street slot, by distance to the path.
            // Places with neither box nor path are point candidates. Because the test is <=, a
            // later place at an equal distance replaces an earlier one.
            if (p.path != null) {
                double d = Data.kmToPath(x, y, p.path);
                if (d <= bestStreet) {
                    bestStreet = d;
                    street = p;
                }
            } else if (p.box == null && Data.km(x, y, p.x, p.y) <= best) {
                best = Data.km(x, y, p.x, p.y);
                nearest = p;
            }
        }
        List<JsonObject> items = new ArrayList<>();
        if (nearest != null) items.add(item(nearest, r, "Identify"));
        for (int i = LEVELS.size() - 1; i >= 0; i--) {
            // The street slot holds the nearest path within reach, not a place that contains the
            // point.
            if (LEVELS.get(i).equals("Street")) {
                if (street != null) items.add(item(street, r, "Identify"));
                continue;
            }
            for (Data.Place p : data.places) {
                if (p.type.equals(LEVELS.get(i)) && Data.contains(p.box, x, y)) {
                    items.add(item(p, r, "Identify"));
                    break;
                }
            }
        }
        return array(items);
    }

    /**
     * Every non-empty filter other than the requested level must equal, after norm, the English or
     * Arabic level name of an ancestor of that type. Blocks compare by number, so the filter is
     * "2", not "Block 2". The results are not paged.
     */
    private JsonElement advance(Req r) {
        String level = r.need("featuretype");
        if (!LEVELS.contains(level)) throw new Failure("Invalid feature type: " + level);
        Map<String, String> filters = new LinkedHashMap<>();
        filters.put("Governorate", norm(r.opt("governorate")));
        filters.put("Neighborhood", norm(r.opt("neighborhood")));
        filters.put("Block", norm(r.opt("block")));
        filters.put("Street", norm(r.opt("street")));
        List<JsonObject> items = new ArrayList<>();
        for (Data.Place p : data.places) {
            if (!p.type.equals(level)) continue;
            boolean ok = true;
            for (Map.Entry<String, String> f : filters.entrySet()) {
                if (f.getValue().isEmpty() || f.getKey().equals(level)) continue;
                boolean found = false;
                for (Data.Place a = data.place(p.parent); a != null; a = data.place(a.parent)) {
                    found |= a.type.equals(f.getKey()) && (norm(levelName(a, false)).equals(f.getValue()) || norm(levelName(a, true)).equals(f.getValue()));
                }
                ok &= found;
            }
            if (ok) items.add(item(p, r, "QuickSearch"));
        }
        return array(items);
    }

    private JsonElement categories(Req r) {
        String text = norm(r.opt("searchtext"));
        List<JsonObject> items = new ArrayList<>();
        // An empty text lists every category.
        for (Data.Category c : data.categories) if (text.isEmpty() || rank(c.en, c.ar, text) < 3) items.add(categoryItem(c));
        return array(items);
    }

    /** An id the app holds, resolved: a place, an event, a funeral place, a favorite, a saved place or a shared point ("loc:x,y"). */
    private final class Target {
        JsonObject item;
        Data.Place place; // what the shape is drawn from, when the data has it
        boolean personal; // a favorite or saved place of the user
    }

    /**
     * Ids are tried in this order: data places, funeral spots, "loc:" points, then the user's
     * favorites and saved places. personal becomes true as soon as a user is known, even if no
     * entry is then found.
     */
    private Target resolve(String id, Req r) {
        Target t = new Target();
        t.place = data.place(id);
        if (t.place != null) {
            t.item = item(t.place, r, t.place.type.equals("GeoEvent") ? "Events" : "Places");
            return t;
        }
        for (Data.Funeral f : data.funerals) {
            for (boolean men : new boolean[]{true, false}) {
                Data.Spot s = men ? f.men : f.women;
                if (s != null && id.equals(f.id + (men ? "-m" : "-w"))) {
                    t.item = funeralSpotItem(f, men, r);
                    t.place = data.place(s.place);
                    return t;
                }
            }
        }
        if (id.startsWith("loc:")) {
            // A malformed point fails here: "loc:1.5" has no second part and "loc:a,b" does not
            // parse. Both become the same Failure.
            String[] xy = id.substring(4).split(",");
            try {
                t.item = pointItem(id, Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), r, "Share");
                return t;
            } catch (RuntimeException e) {
                throw new Failure("Invalid shared location: " + id);
            }
        }
        User u = r.user().isEmpty() ? null : user(r);
        if (u != null) {
            t.personal = true;
            for (Favorite f : u.favorites) {
                if (f.id.equals(id)) {
                    t.item = favoriteItem(f, r);
                    t.place = data.place(f.placeId);
                    return t;
                }
            }
            for (SavedPlace s : u.saved) {
                if (s.id.equals(id)) {
                    t.item = savedItem(s, r);
                    t.place = data.place(s.placeId);
                    return t;
                }
            }
        }
        throw new Failure("No place found for id " + id);
    }

    private JsonElement document(Req r) {
        JsonArray a = new JsonArray();
        a.add(resolve(r.need("id"), r).item);
        return a;
    }

    /** ShapeItem: the Esri JSON geometry (WGS84) of the item, a polygon for areas, a polyline for streets, else a point. */
    private JsonElement geometry(Req r) {
        Target t = resolve(r.need("id"), r);
        JsonObject shape = new JsonObject();
        Data.Place p = t.place;
        if (p != null && p.box != null) {
            double[] b = p.box;
            // The box becomes a closed ring of five corners, starting and ending at (xmin, ymin).
            double[][] ring = {{b[0], b[1]}, {b[0], b[3]}, {b[2], b[3]}, {b[2], b[1]}, {b[0], b[1]}};
            shape.add("rings", new Gson().toJsonTree(new double[][][]{ring}));
        } else if (p != null && p.path != null) {
            shape.add("paths", new Gson().toJsonTree(new double[][][]{p.path}));
        } else {
            shape.addProperty("x", t.item.get("X").getAsDouble());
            shape.addProperty("y", t.item.get("Y").getAsDouble());
        }
        JsonObject sr = new JsonObject();
        sr.addProperty("wkid", 4326);
        shape.add("spatialReference", sr);
        JsonObject o = new JsonObject();
        o.add("ShapeJSON", shape);
        o.addProperty("ShapePadding", 40);
        // FeatureType comes from the item, so a favorite reports "Favorite" even when its shape is
        // a data place's box.
        o.add("FeatureType", t.item.get("FeatureType"));
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private JsonElement funerals(Req r) {
        String text = norm(r.opt("searchtext"));
        boolean activeOnly = r.opt("activeonly").equalsIgnoreCase("true");
        List<Data.Funeral> hits = new ArrayList<>();
        for (Data.Funeral f : data.funerals) {
            // The funeral's last day is the later end of its sides. A missing side counts as
            // Integer.MIN_VALUE, so it never wins the max.
            int last = Math.max(f.men == null ? Integer.MIN_VALUE : f.men.to, f.women == null ? Integer.MIN_VALUE : f.women.to);
            // A funeral is active until the end of its last day, counted from the start day: a
            // last day of today is still active.
            boolean active = !startDay.plusDays(last).isBefore(LocalDate.now(KUWAIT));
            if ((!activeOnly || active) && (text.isEmpty() || norm(f.en + " " + f.ar).contains(text))) hits.add(f);
        }
        List<JsonObject> items = new ArrayList<>();
        for (Data.Funeral f : page(hits, r)) {
            JsonObject o = new JsonObject();
            JsonObject locations = new JsonObject();
            int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE;
            for (boolean men : new boolean[]{true, false}) {
                Data.Spot s = men ? f.men : f.women;
                if (s == null) continue;
                // The men's spot goes under key "10001" and the women's under "10002". first and
                // last span only the sides that exist.
                locations.add(men ? "10001" : "10002", funeralSpotItem(f, men, r));
                first = Math.min(first, s.from);
                last = Math.max(last, s.to);
            }
            put(o, "LateID", f.id);
            put(o, "TitleArabic", f.ar);
            put(o, "TitleEnglish", f.en);
            put(o, "Age", f.age);
            put(o, "AgeDescriptionArabic", f.age + " سنة");
            put(o, "AgeDescriptionEnglish", f.age + " years");
            put(o, "MinimumDateFrom", SERVER_DATE.format(startDay.plusDays(first).atStartOfDay(KUWAIT)));
            put(o, "MaximumDateTo", SERVER_DATE.format(startDay.plusDays(last).atTime(23, 59, 59).atZone(KUWAIT)));
            o.add("Locations", locations);
            items.add(o);
        }
        return array(items);
    }

    private JsonElement history(Req r) {
        List<JsonObject> items = new ArrayList<>();
        // A guest gets an empty list instead of a failure.
        if (r.user().isEmpty()) return array(items);
        for (Search h : page(user(r).history, r)) items.add(historyItem(h, r));
        return array(items);
    }

    private JsonElement notifications(Req r) {
        List<JsonObject> items = new ArrayList<>();
        for (Data.Notification n : page(data.notifications, r)) {
            Data.Place target = data.place(n.target);
            // A notification that points at a data place carries that place's full item. Otherwise
            // it gets a minimal GeoEvent item built from its own id and titles.
            JsonObject o = target == null ? new JsonObject() : item(target, r, "Notifications");
            put(o, "ResultSource", "Notifications");
            if (target == null) {
                put(o, "ID", n.id);
                put(o, "FeatureType", "GeoEvent");
                put(o, "TitleArabic", n.ar);
                put(o, "TitleEnglish", n.en);
            }
            put(o, "NotificationType", n.type);
            put(o, "NotificationTitleArabic", n.ar);
            put(o, "NotificationTitleEnglish", n.en);
            put(o, "NotificationDetailsArabic", n.detailsAr);
            put(o, "NotificationDetailsEnglish", n.detailsEn);
            put(o, "NotificationSearchText", n.searchText);
            put(o, "NotificationURL", n.url == null ? null : n.url.replace("{base}", r.base));
            put(o, "NotificationNearBy", n.nearBy);
            // The send time is hoursAgo before this request, so the relative text stays fixed:
            // hoursAgo 30 always reads "Yesterday".
            long sent = r.now - n.hoursAgo * 3600000L;
            created(o, sent, sent, r.now);
            items.add(o);
        }
        return array(items);
    }

    // endregion
    // region favorites and saved places

    private User user(Req r) {
        // Any non-empty userid gets its own state, created on first use. Nothing checks that the
        // id was ever registered.
        String id = r.user();
        if (id.isEmpty()) throw new Failure("Sign in first");
        return users.computeIfAbsent(id, k -> new User());
    }

    private Favorite favorite(User u, String id) {
        for (Favorite f : u.favorites) if (f.id.equals(id)) return f;
        throw new Failure("No favorite with id " + id);
    }

    private JsonElement addFavorite(Req r) {
        User u = user(r);
        String placeId = r.need("id"), title = r.need("title");
        double x = r.needNumber("x"), y = r.needNumber("y");
        // The same placeId cannot be added twice, even under another title. The message names the
        // existing favorite's title.
        for (Favorite f : u.favorites) {
            if (f.placeId.equals(placeId)) throw new Failure("This place is already in your favorites as " + f.title);
        }
        Favorite f = new Favorite();
        f.id = "fav-" + nextId++;
        f.placeId = placeId;
        f.title = title;
        f.x = x;
        f.y = y;
        f.created = f.updated = r.now;
        // New favorites go to the front, so lists show the newest first.
        u.favorites.add(0, f);
        return favoriteItem(f, r);
    }

    private JsonElement updateFavorite(Req r) {
        Favorite f = favorite(user(r), r.need("favoriteid"));
        // Only the title and the update time change; the place and coordinates stay as first
        // added.
        f.title = r.need("title");
        f.updated = r.now;
        return favoriteItem(f, r);
    }

    private JsonElement deleteFavorite(Req r) {
        User u = user(r);
        // favorite throws when the id is unknown, before anything is removed.
        u.favorites.remove(favorite(u, r.need("favoriteid")));
        return new JsonPrimitive(true);
    }

    private JsonElement savedPlaces(Req r) {
        String type = r.opt("placetype");
        if (!type.isEmpty() && !SAVED_TYPES.contains(type)) throw new Failure("Invalid place type: " + type);
        List<JsonObject> items = new ArrayList<>();
        for (SavedPlace s : user(r).saved) if (type.isEmpty() || s.type.equals(type)) items.add(savedItem(s, r));
        return array(items);
    }

    /** Home, Work or Saved Parking: one of each per user, a new one replaces the old. Parking without coordinates is the device location. */
    private JsonElement savePlace(Req r) {
        User u = user(r);
        String type = r.need("placetype");
        if (!SAVED_TYPES.contains(type)) throw new Failure("Invalid place type: " + type);
        Double x = r.number("x"), y = r.number("y");
        // If either coordinate is missing, both come from the device location; a request with only
        // x uses neither x nor the device's y alone.
        if (x == null || y == null) {
            x = r.lon;
            y = r.lat;
        }
        if (x == null || y == null) throw new Failure("Your location is not known");
        // The old entry of the same type is dropped before the new one is added, keeping one per
        // type. The new entry gets a new id, so the old id no longer resolves.
        u.saved.removeIf(s -> s.type.equals(type));
        SavedPlace s = new SavedPlace();
        s.id = "saved-" + nextId++;
        s.type = type;
        s.placeId = r.opt("id").isEmpty() ? null : r.opt("id");
        s.x = x;
        s.y = y;
        s.created = s.updated = r.now;
        u.saved.add(s);
        return new JsonPrimitive(true);
    }

    private JsonElement removeSavedPlace(Req r) {
        String id = r.need("placeid");
        // removeIf reports whether anything matched, so an unknown id fails instead of succeeding
        // silently.
        if (!user(r).saved.removeIf(s -> s.id.equals(id))) throw new Failure("No saved place with id " + id);
        return new JsonPrimitive(true);
    }

    // endregion
    // region feedback and share

    private JsonElement feedbackTypes(Req r) {
        // "true" selects the place-feedback types and any other value the general ones. Types with
        // scope "both" appear in both lists.
        String scope = r.need("locationfeedback").equalsIgnoreCase("true") ? "place" : "general";
        List<JsonObject> items = new ArrayList<>();
        for (Data.FeedbackType t : data.feedbackTypes) {
            if (t.scope.equals(scope) || t.scope.equals("both")) {
                JsonObject o = new JsonObject();
                put(o, "TypeNameArabic", t.ar);
                put(o, "TypeNameEnglish", t.en);
                items.add(o);
            }
        }
        return array(items);
    }

    private JsonElement sendFeedback(String method, Req r) {
        r.need("sendername");
        r.need("sendercontact");
        r.need("feedbackdescription");
        String type = r.need("feedbacktype");
        boolean known = false;
        // English type names match in any case; Arabic names must match exactly.
        for (Data.FeedbackType t : data.feedbackTypes) known |= t.en.equalsIgnoreCase(type) || t.ar.equals(type);
        if (!known) throw new Failure("Unknown feedback type: " + type);
        // The optional id is resolved only to check it, so an unknown id fails the call. The
        // resolved item itself is not used.
        if (!r.opt("id").isEmpty()) resolve(r.opt("id"), r);
        return record(method, r);
    }

    private static String shareLink(Req r, String id) {
        try {
            // The id is URL-encoded, so "loc:1.5,2.5" becomes "loc%3A1.5%2C2.5" in the query.
            return r.base + "/share?id=" + java.net.URLEncoder.encode(id, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A link the app's deep-link handling opens again (its "id" goes to searchdocument). */
    private JsonElement shareUrl(Req r) {
        String id = r.need("id");
        Double x = r.number("x"), y = r.number("y");
        Target t;
        try {
            // An id that does not resolve is still shared as a point when x and y were sent;
            // without them, the lookup failure is passed on.
            t = resolve(id, r);
        } catch (Failure e) {
            if (x == null || y == null) throw e;
            return new JsonPrimitive(shareLink(r, "loc:" + x + "," + y));
        }
        // A favorite or saved-place id resolves only for its owner, and sharedTitle resolves with
        // no user at all. A personal item is therefore shared by its data place id, or else as a
        // "loc:" point.
        if (!t.personal) return new JsonPrimitive(shareLink(r, id));
        if (t.place != null) return new JsonPrimitive(shareLink(r, t.place.id));
        return new JsonPrimitive(shareLink(r, "loc:" + t.item.get("X").getAsDouble() + "," + t.item.get("Y").getAsDouble()));
    }

    /** The title of a shared id, for the /share page. */
    String sharedTitle(String id) {
        try {
            // The empty request has no user and no location, so distances are -1. A personal id
            // fails, and its failure message becomes the title.
            JsonObject item = resolve(id, new Req(new HashMap<String, String>(), "")).item;
            return item.get("TitleEnglish").getAsString() + " - " + item.get("TitleArabic").getAsString();
        } catch (Failure e) {
            return e.getMessage();
        }
    }

    // endregion
    // region registration

    private JsonElement register(Req r) {
        String type = r.need("registrationtype"), id = r.need("registrationid");
        // Email needs one "@" and a dot after it, with no spaces. An SMS number is 6 to 16
        // characters of "+", ASCII digits or Arabic-Indic digits.
        boolean valid = type.equals("email") ? id.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                : type.equals("sms") && id.matches("[+0-9\u0660-\u0669]{6,16}");
        if (!valid) throw new Failure(type.equals("email") || type.equals("sms") ? "Invalid " + type + ": " + id : "Invalid registration type: " + type);
        // A four-digit code, zero-padded, so 42 becomes "0042". Registering the same id again
        // replaces the earlier code.
        String code = String.format(Locale.ENGLISH, "%04d", random.nextInt(10000));
        codes.put(id, code);
        System.out.println("[server] activation code for " + id + " (" + type + "): " + code);
        return new JsonPrimitive(true);
    }

    /** Checks the code and answers the custom token "kf-token:<userId>:<email-or-phone>" the sign-in stand-in accepts. */
    private JsonElement activate(Req r) {
        // The code is normalized so Arabic-Indic digits match the ASCII code. The registration id
        // is not, so it must be the exact string given to register.
        String id = r.need("registrationid"), code = norm(r.need("activationcode"));
        String sent = codes.get(id);
        if (sent == null) throw new Failure("No activation code was sent to " + id);
        if (!sent.equals(code)) throw new Failure("Wrong activation code");
        // A code works once: it is removed on success, while a wrong guess leaves it in place for
        // another try.
        codes.remove(id);
        return new JsonPrimitive("kf-token:" + userIdFor(id) + ":" + id);
    }

    /** The same user id every time for the same email or phone. */
    static String userIdFor(String registrationId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(norm(registrationId).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder("u");
            // The first eight hash bytes become sixteen hex digits after the "u". A Byte argument
            // to %02x prints as an unsigned value, so each byte is exactly two digits.
            for (int i = 0; i < 8; i++) b.append(String.format("%02x", hash[i]));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves a guest's favorites, saved places and history to the signed-in user. */
    private JsonElement link(Req r) {
        String guestId = r.need("anonymousid");
        User u = user(r);
        // The guest entry is removed from users, so its lists are gone after linking. Linking an
        // id to itself moves nothing.
        User guest = guestId.equals(r.user()) ? null : users.remove(guestId);
        if (guest != null) {
            for (Favorite f : guest.favorites) {
                boolean has = false;
                // A guest favorite is taken over only when the user has none for the same placeId.
                // Saved places below are taken only when the user has none of that type.
                for (Favorite g : u.favorites) has |= g.placeId.equals(f.placeId);
                if (!has) u.favorites.add(f);
            }
            for (SavedPlace s : guest.saved) {
                boolean has = false;
                for (SavedPlace g : u.saved) has |= g.type.equals(s.type);
                if (!has) u.saved.add(s);
            }
            u.history.addAll(guest.history);
            // The merged history is re-sorted newest first. Entries with the same text from both
            // users are both kept.
            u.history.sort((a, b) -> Long.compare(b.created, a.created));
        }
        return new JsonPrimitive(true);
    }

    // endregion
}
