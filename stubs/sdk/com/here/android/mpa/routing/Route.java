// Stand-in for the HERE Android SDK's Route (not served by the registry), written from the app's callers:
// a polyline through the waypoints with its length, durations at a car speed, and maneuvers from the turns.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Route {
    public static final int WHOLE_ROUTE = 268435455;
    /** Turns smaller than this many degrees go without a maneuver. */
    private static final double STRAIGHT = 10;
    private final List<GeoCoordinate> geometry;
    private final List<RouteWaypoint> waypoints;
    private final double[] waypointDistances;
    private final double[] distances;
    private final double speed;
    private final List<Maneuver> maneuvers = new ArrayList<>();
    private final GeoBoundingBox boundingBox;

    /** waypointVertices gives the index in the geometry of each waypoint; speed is in m/s. */
    Route(List<GeoCoordinate> geometry, List<Integer> waypointVertices, List<RouteWaypoint> waypoints, double speed) {
        this.geometry = Collections.unmodifiableList(geometry);
        this.waypoints = Collections.unmodifiableList(waypoints);
        this.speed = speed;
        distances = new double[geometry.size()];
        double north = -90, west = 180, south = 90, east = -180;
        for (int i = 0; i < geometry.size(); i++) {
            GeoCoordinate c = geometry.get(i);
            if (i > 0) distances[i] = distances[i - 1] + geometry.get(i - 1).distanceTo(c);
            north = Math.max(north, c.getLatitude());
            south = Math.min(south, c.getLatitude());
            west = Math.min(west, c.getLongitude());
            east = Math.max(east, c.getLongitude());
        }
        boundingBox = new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
        waypointDistances = new double[waypointVertices.size()];
        for (int i = 0; i < waypointVertices.size(); i++) waypointDistances[i] = distances[waypointVertices.get(i)];

        // vertices that get a maneuver: the start, every turn or stopover, the end
        List<Integer> vertices = new ArrayList<>();
        List<Double> turns = new ArrayList<>();
        vertices.add(0);
        turns.add(0.0);
        for (int i = 1; i + 1 < geometry.size(); i++) {
            double turn = turnAt(i);
            if (Math.abs(turn) >= STRAIGHT || waypointVertices.contains(i)) {
                vertices.add(i);
                turns.add(turn);
            }
        }
        vertices.add(geometry.size() - 1);
        turns.add(0.0);
        for (int m = 0; m < vertices.size(); m++) {
            int v = vertices.get(m);
            long fromPrevious = m == 0 ? 0 : Math.round(distances[v] - distances[vertices.get(m - 1)]);
            long toNext = m == vertices.size() - 1 ? 0 : Math.round(distances[vertices.get(m + 1)] - distances[v]);
            double turn = turns.get(m);
            double size = Math.abs(turn);
            boolean right = turn > 0;
            Maneuver.Icon icon;
            Maneuver.Turn kind;
            Maneuver.Action action = waypointVertices.contains(v) ? Maneuver.Action.STOPOVER : Maneuver.Action.JUNCTION;
            if (m == 0) {
                icon = Maneuver.Icon.START;
                kind = Maneuver.Turn.UNDEFINED;
                action = Maneuver.Action.HEAD_TO;
            } else if (m == vertices.size() - 1) {
                icon = Maneuver.Icon.END;
                kind = Maneuver.Turn.NO_TURN;
                action = Maneuver.Action.NO_ACTION;
            } else if (size < STRAIGHT) {
                icon = Maneuver.Icon.GO_STRAIGHT;
                kind = Maneuver.Turn.NO_TURN;
            } else if (size < 40) {
                icon = right ? Maneuver.Icon.LIGHT_RIGHT : Maneuver.Icon.LIGHT_LEFT;
                kind = right ? Maneuver.Turn.LIGHT_RIGHT : Maneuver.Turn.LIGHT_LEFT;
            } else if (size < 120) {
                icon = right ? Maneuver.Icon.QUITE_RIGHT : Maneuver.Icon.QUITE_LEFT;
                kind = right ? Maneuver.Turn.QUITE_RIGHT : Maneuver.Turn.QUITE_LEFT;
            } else if (size < 170) {
                icon = right ? Maneuver.Icon.HEAVY_RIGHT : Maneuver.Icon.HEAVY_LEFT;
                kind = right ? Maneuver.Turn.HEAVY_RIGHT : Maneuver.Turn.HEAVY_LEFT;
            } else {
                icon = right ? Maneuver.Icon.UTURN_RIGHT : Maneuver.Icon.UTURN_LEFT;
                kind = Maneuver.Turn.RETURN;
                if (action == Maneuver.Action.JUNCTION) action = Maneuver.Action.UTURN;
            }
            maneuvers.add(new Maneuver(icon, kind, action, (int) Math.round(180 + turn), geometry.get(v), fromPrevious, toNext));
        }
    }

    /** Signed change of heading at a vertex in degrees, right turns positive. */
    private double turnAt(int i) {
        GeoCoordinate previous = geometry.get(i - 1), here = geometry.get(i), next = geometry.get(i + 1);
        if (previous.distanceTo(here) < 0.5 || here.distanceTo(next) < 0.5) return 0;
        double turn = here.bearingTo(next) - previous.bearingTo(here);
        if (turn > 180) turn -= 360;
        if (turn <= -180) turn += 360;
        return turn;
    }

    public GeoBoundingBox getBoundingBox() {
        return boundingBox;
    }

    public List<RouteWaypoint> getRouteWaypoints() {
        return waypoints;
    }

    public List<Maneuver> getManeuvers() {
        return Collections.unmodifiableList(maneuvers);
    }

    public GeoCoordinate getDestination() {
        return geometry.get(geometry.size() - 1);
    }

    /** Metres. */
    public long getLength() {
        return Math.round(distances[distances.length - 1]);
    }

    /** The points of the route in order; used by the stand-ins of the map and the navigation manager. */
    public List<GeoCoordinate> getRouteGeometry() {
        return geometry;
    }

    /** Time to travel the whole route (WHOLE_ROUTE) or one leg between two waypoints. */
    public RouteTta getTtaIncludingTraffic(int subleg) {
        return getTtaExcludingTraffic(subleg);
    }

    /** Without traffic data the time is the same with or without traffic. */
    public RouteTta getTtaExcludingTraffic(int subleg) {
        double meters;
        if (subleg == WHOLE_ROUTE) meters = distances[distances.length - 1];
        else if (subleg >= 0 && subleg + 1 < waypointDistances.length) meters = waypointDistances[subleg + 1] - waypointDistances[subleg];
        else throw new IllegalArgumentException("No leg " + subleg);
        return new RouteTta((int) Math.round(meters / speed));
    }

    public enum TrafficPenaltyMode {
        OPTIMAL, DISABLED
    }
}
