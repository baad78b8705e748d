// Stand-in for the Esri ArcGIS Runtime SDK's Geometry (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class Geometry {

    private final SpatialReference spatialReference;

    Geometry(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public abstract Envelope getExtent();

    public abstract GeometryType getGeometryType();

    /**
     * Parses Esri geometry JSON: a point ({"x","y"}), a polyline ({"paths"}), a polygon ({"rings"})
     * or an envelope ({"xmin",...}). A "spatialReference" in the JSON wins over the one given.
     */
    public static Geometry fromJson(String json, SpatialReference spatialReference) {
        try {
            JSONObject object = new JSONObject(json);
            JSONObject sr = object.optJSONObject("spatialReference");
            SpatialReference reference = sr != null && sr.has("wkid")
                    ? new SpatialReference(sr.getInt("wkid")) : spatialReference;
            // Only these four shapes are read, and any z or m value is dropped. Multipoint JSON
            // ({"points"}) falls through to the exception below, while the SDK parses multipoints.
            if (object.has("x")) {
                return new Point(object.getDouble("x"), object.getDouble("y"), reference);
            } else if (object.has("paths")) {
                return new Polyline(parts(object.getJSONArray("paths"), reference), reference);
            } else if (object.has("rings")) {
                return new Polygon(parts(object.getJSONArray("rings"), reference), reference);
            } else if (object.has("xmin")) {
                return new Envelope(object.getDouble("xmin"), object.getDouble("ymin"),
                        object.getDouble("xmax"), object.getDouble("ymax"), reference);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid geometry JSON", e);
        }
        throw new IllegalArgumentException("Not a geometry JSON: " + json);
    }

    private static List<List<Point>> parts(JSONArray array, SpatialReference reference) throws JSONException {
        List<List<Point>> parts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONArray coordinates = array.getJSONArray(i);
            List<Point> part = new ArrayList<>();
            for (int j = 0; j < coordinates.length(); j++) {
                JSONArray xy = coordinates.getJSONArray(j);
                part.add(new Point(xy.getDouble(0), xy.getDouble(1), reference));
            }
            parts.add(part);
        }
        return parts;
    }
}
