// Local replacement for the app's backend: the records of data.json (places, categories, funerals,
// notifications, feedback types, the configuration) and the geometry sums done on them.
package kwfinder.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Data {

    /** A governorate, neighborhood, block, street, parcel, landmark, unit or event (GeoEvent). */
    static final class Place {
        String id, type, parent, category, en, ar, unit, phone, notesEn, notesAr;
        double x, y;
        double[] box;       // xmin, ymin, xmax, ymax of an area
        double[][] path;    // a street's line
        Long civilId;
        Integer from, to, createdDaysAgo; // an event's days, counted from the start day
    }

    static final class Category {
        String id, en, ar, groupEn, groupAr, typeEn, typeAr;
    }

    static final class Funeral {
        String id, en, ar;
        int age;
        Spot men, women;
    }

    static final class Spot {
        String place, notesEn, notesAr;
        int from, to;
    }

    static final class Notification {
        String id, type, target, en, ar, detailsEn, detailsAr, searchText, url;
        boolean nearBy;
        int hoursAgo;
    }

    static final class FeedbackType {
        String en, ar, scope; // scope: place, general or both
    }

    JsonObject config;
    List<Category> categories;
    List<Place> places;
    List<Funeral> funerals;
    List<Notification> notifications;
    List<FeedbackType> feedbackTypes;

    private transient Map<String, Place> byId;

    static Data load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            data.byId = new HashMap<>();
            for (Place p : data.places) data.byId.put(p.id, p);
            return data;
        }
    }

    Place place(String id) {
        return id == null ? null : byId.get(id);
    }

    Category category(String id) {
        for (Category c : categories) if (c.id.equals(id)) return c;
        return null;
    }

    /** The bounding box of a place: its area, its line or its point. */
    static double[] bounds(Place p) {
        if (p.box != null) return p.box;
        if (p.path == null) return new double[]{p.x, p.y, p.x, p.y};
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] v : p.path) {
            b[0] = Math.min(b[0], v[0]);
            b[1] = Math.min(b[1], v[1]);
            b[2] = Math.max(b[2], v[0]);
            b[3] = Math.max(b[3], v[1]);
        }
        return b;
    }

    static boolean intersects(double[] a, double[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    static boolean contains(double[] box, double x, double y) {
        return box != null && x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /** Great-circle distance in km between two lon/lat points. */
    static double km(double x1, double y1, double x2, double y2) {
        double dLat = Math.toRadians(y2 - y1), dLon = Math.toRadians(x2 - x1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Distance in km from a point to a street's line (flat approximation, fine at city scale). */
    static double kmToPath(double x, double y, double[][] path) {
        double kx = 111.32 * Math.cos(Math.toRadians(y)), ky = 110.57, best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < path.length; i++) {
            double ax = (path[i][0] - x) * kx, ay = (path[i][1] - y) * ky;
            double bx = (path[i + 1][0] - x) * kx, by = (path[i + 1][1] - y) * ky;
            double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return best;
    }
}
