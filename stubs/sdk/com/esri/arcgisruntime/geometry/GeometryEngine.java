// Stand-in for the Esri ArcGIS Runtime SDK's GeometryEngine (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Planar geometry in the first geometry's units, and projection between WGS84 and Web Mercator. */
public final class GeometryEngine {

    private static final double EARTH_RADIUS = 6378137.0;
    private static final double MAX_LATITUDE = 85.0511287798066;

    private GeometryEngine() {
    }

    /** A null geometry projects to null; one already in the target reference comes back as it is. */
    public static Geometry project(Geometry geometry, SpatialReference to) {
        if (geometry == null || to == null || to.equals(geometry.getSpatialReference())) {
            return geometry;
        }
        SpatialReference from = geometry.getSpatialReference();
        // Only WGS84 and Web Mercator convert here, in either direction, and any other pair
        // throws. The SDK projects between the other spatial references it supports as well.
        if (from == null || !((from.isWgs84() && to.isWebMercator()) || (from.isWebMercator() && to.isWgs84()))) {
            throw new UnsupportedOperationException("Cannot project from " + (from == null ? "none" : from.getWkid())
                    + " to " + to.getWkid());
        }
        if (geometry instanceof Point) {
            return projectPoint((Point) geometry, to);
        } else if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            Point min = projectPoint(new Point(e.getXMin(), e.getYMin(), from), to);
            Point max = projectPoint(new Point(e.getXMax(), e.getYMax(), from), to);
            return new Envelope(min.getX(), min.getY(), max.getX(), max.getY(), to);
        }
        List<List<Point>> parts = new ArrayList<>();
        for (List<Point> part : ((Multipart) geometry).getParts()) {
            List<Point> projected = new ArrayList<>();
            for (Point p : part) {
                projected.add(projectPoint(p, to));
            }
            parts.add(projected);
        }
        return geometry instanceof Polygon ? new Polygon(parts, to) : new Polyline(parts, to);
    }

    /** Shortest distance; a missing geometry is refused, as the SDK does. */
    public static double distanceBetween(Geometry geometry1, Geometry geometry2) {
        if (geometry1 == null || geometry2 == null) {
            throw new IllegalArgumentException("geometries must not be null");
        }
        Geometry other = project(geometry2, geometry1.getSpatialReference());
        if (other instanceof Point) {
            return distance((Point) other, geometry1);
        } else if (geometry1 instanceof Point) {
            return distance((Point) geometry1, other);
        }
        // Two envelopes or multipart geometries are measured only from each one's vertices to the
        // other. So polylines that cross between their vertices give a positive distance here,
        // while the SDK gives 0 for geometries that intersect.
        double shortest = Double.POSITIVE_INFINITY;
        for (Point p : vertices(geometry1)) {
            shortest = Math.min(shortest, distance(p, other));
        }
        for (Point p : vertices(other)) {
            shortest = Math.min(shortest, distance(p, geometry1));
        }
        return shortest;
    }

    public static Envelope combineExtents(Geometry geometry1, Geometry geometry2) {
        Envelope a = geometry1.getExtent();
        Envelope b = project(geometry2, geometry1.getSpatialReference()).getExtent();
        return new Envelope(Math.min(a.getXMin(), b.getXMin()), Math.min(a.getYMin(), b.getYMin()),
                Math.max(a.getXMax(), b.getXMax()), Math.max(a.getYMax(), b.getYMax()),
                geometry1.getSpatialReference());
    }

    /** True when every vertex of the inner geometry lies in the container (envelope, polygon or point). */
    public static boolean contains(Geometry container, Geometry within) {
        if (container == null || within == null) {
            return false;
        }
        // Only vertices are tested, so a polygon counts here as containing a polyline that leaves
        // it between vertices, and a polyline container never contains anything. The SDK's
        // contains tests the whole shapes.
        List<Point> points = vertices(project(within, container.getSpatialReference()));
        for (Point p : points) {
            if (!covers(container, p)) {
                return false;
            }
        }
        return !points.isEmpty();
    }

    private static Point projectPoint(Point p, SpatialReference to) {
        if (to.isWebMercator()) {
            double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getY()));
            return new Point(Math.toRadians(p.getX()) * EARTH_RADIUS,
                    EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)), to);
        }
        return new Point(Math.toDegrees(p.getX() / EARTH_RADIUS),
                Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / EARTH_RADIUS)) - Math.PI / 2), to);
    }

    private static List<Point> vertices(Geometry geometry) {
        if (geometry instanceof Point) {
            return Collections.singletonList((Point) geometry);
        } else if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            SpatialReference sr = e.getSpatialReference();
            return Arrays.asList(new Point(e.getXMin(), e.getYMin(), sr), new Point(e.getXMax(), e.getYMin(), sr),
                    new Point(e.getXMax(), e.getYMax(), sr), new Point(e.getXMin(), e.getYMax(), sr));
        }
        List<Point> points = new ArrayList<>();
        for (List<Point> part : ((Multipart) geometry).getParts()) {
            points.addAll(part);
        }
        return points;
    }

    private static double distance(Point p, Geometry geometry) {
        if (geometry instanceof Point) {
            Point q = (Point) geometry;
            return Math.hypot(p.getX() - q.getX(), p.getY() - q.getY());
        } else if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            double dx = Math.max(Math.max(e.getXMin() - p.getX(), 0), p.getX() - e.getXMax());
            double dy = Math.max(Math.max(e.getYMin() - p.getY(), 0), p.getY() - e.getYMax());
            return Math.hypot(dx, dy);
        }
        boolean closed = geometry instanceof Polygon;
        if (closed && inside(p, (Polygon) geometry)) {
            return 0;
        }
        double shortest = Double.POSITIVE_INFINITY;
        for (List<Point> part : ((Multipart) geometry).getParts()) {
            int n = part.size();
            for (int i = 0; i < n; i++) {
                if (i + 1 < n || (closed && n > 1)) {
                    shortest = Math.min(shortest, segmentDistance(p, part.get(i), part.get((i + 1) % n)));
                } else if (n == 1) {
                    shortest = Math.min(shortest, distance(p, part.get(0)));
                }
            }
        }
        return shortest;
    }

    private static double segmentDistance(Point p, Point a, Point b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0
                : Math.max(0, Math.min(1, ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / lengthSquared));
        return Math.hypot(p.getX() - (a.getX() + t * dx), p.getY() - (a.getY() + t * dy));
    }

    /** Even-odd rule over all rings, so holes count as outside. */
    private static boolean inside(Point p, Polygon polygon) {
        boolean inside = false;
        for (List<Point> ring : polygon.getParts()) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                Point a = ring.get(i);
                Point b = ring.get(j);
                if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                        && p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    private static boolean covers(Geometry container, Point p) {
        if (container instanceof Envelope) {
            Envelope e = (Envelope) container;
            return p.getX() >= e.getXMin() && p.getX() <= e.getXMax() && p.getY() >= e.getYMin() && p.getY() <= e.getYMax();
        } else if (container instanceof Polygon) {
            return inside(p, (Polygon) container);
        } else if (container instanceof Point) {
            return distance(p, container) == 0;
        }
        return false;
    }
}
