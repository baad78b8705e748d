// Stand-in for the HERE Android SDK's CoreRouter (not served by the registry), written from the app's callers:
// routes along straight legs between the plan's waypoints; alternatives bend each leg through an offset midpoint.
// The direct legs count as highways: a plan that does not allow highways gets only bent routes (there are no dirt
// roads or tunnels to avoid). Its map data covers Kuwait: a waypoint outside it has no road to start or end on.
// Results reach the listener on the main thread.
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;

public final class CoreRouter {
    /** Car speed used for the durations: 50 km/h in m/s. */
    private static final double CAR_SPEED = 50 / 3.6;
    private static final double METERS_PER_DEGREE = 111320.0;
    /** The region the map data covers: south, west, north, east in degrees. */
    private static final double[] MAP_DATA = {28.0, 46.0, 31.0, 49.0};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DynamicPenalty dynamicPenalty = new DynamicPenalty();

    public CoreRouter() {
    }

    public DynamicPenalty getDynamicPenalty() {
        return dynamicPenalty;
    }

    public void setDynamicPenalty(DynamicPenalty dynamicPenalty) {
        this.dynamicPenalty = dynamicPenalty;
    }

    public void calculateRoute(RoutePlan plan, Router.Listener<List<RouteResult>, RoutingError> listener) {
        List<RouteResult> results = new ArrayList<>();
        RoutingError error = calculate(plan, results);
        handler.post(() -> {
            listener.onProgress(100);
            listener.onCalculateRouteFinished(results, error);
        });
    }

    /** Drops a calculation whose result has not been delivered yet. */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    private static RoutingError calculate(RoutePlan plan, List<RouteResult> results) {
        List<RouteWaypoint> waypoints = new ArrayList<>(plan.waypoints());
        if (waypoints.size() < 2) return RoutingError.INVALID_PARAMETERS;
        for (RouteWaypoint w : waypoints) {
            if (w == null || w.getNavigablePosition() == null || !w.getNavigablePosition().isValid()) return RoutingError.INVALID_PARAMETERS;
        }
        for (RouteWaypoint w : waypoints) {
            GeoCoordinate c = w.getNavigablePosition();
            if (c.getLatitude() < MAP_DATA[0] || c.getLongitude() < MAP_DATA[1] || c.getLatitude() > MAP_DATA[2] || c.getLongitude() > MAP_DATA[3]) {
                return RoutingError.OUTSIDE_MAP_DATA;
            }
        }
        RouteOptions options = plan.getRouteOptions();
        if (options == null || options.getTransportMode() != RouteOptions.TransportMode.CAR || options.getRouteCount() < 1) {
            return RoutingError.INVALID_OPTIONS;
        }
        double straightLength = 0;
        for (int i = 0; i + 1 < waypoints.size(); i++) {
            straightLength += waypoints.get(i).getNavigablePosition().distanceTo(waypoints.get(i + 1).getNavigablePosition());
        }
        // identical points give no distinct alternatives
        int count = straightLength < 1 ? 1 : options.getRouteCount();
        int first = straightLength < 1 || options.highwaysAllowed() ? 0 : 1;
        for (int k = first; k < first + count; k++) {
            // alternative k bends to the right for odd k and to the left for even k, further for each pair
            double bend = k == 0 ? 0 : ((k + 1) / 2) * 0.15 * (k % 2 == 1 ? 1 : -1);
            List<GeoCoordinate> geometry = new ArrayList<>();
            List<Integer> waypointVertices = new ArrayList<>();
            for (int i = 0; i < waypoints.size(); i++) {
                GeoCoordinate point = waypoints.get(i).getNavigablePosition();
                if (i > 0 && bend != 0) geometry.add(bentMidpoint(waypoints.get(i - 1).getNavigablePosition(), point, bend));
                waypointVertices.add(geometry.size());
                geometry.add(point);
            }
            results.add(new RouteResult(new Route(geometry, waypointVertices, waypoints, CAR_SPEED)));
        }
        return RoutingError.NONE;
    }

    /** The middle of a leg moved sideways by the fraction of the leg's length, to the right of travel when positive. */
    private static GeoCoordinate bentMidpoint(GeoCoordinate a, GeoCoordinate b, double fraction) {
        double latitude = (a.getLatitude() + b.getLatitude()) / 2;
        double cos = Math.cos(Math.toRadians(latitude));
        double east = (b.getLongitude() - a.getLongitude()) * METERS_PER_DEGREE * cos;
        double north = (b.getLatitude() - a.getLatitude()) * METERS_PER_DEGREE;
        return new GeoCoordinate(latitude - fraction * east / METERS_PER_DEGREE,
                (a.getLongitude() + b.getLongitude()) / 2 + fraction * north / (METERS_PER_DEGREE * cos));
    }
}
