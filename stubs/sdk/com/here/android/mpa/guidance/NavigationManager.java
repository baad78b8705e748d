// Stand-in for the HERE Android SDK's NavigationManager (not served by the registry), written from the app's callers:
// runs a route from the device's positions (startNavigation) or from positions it moves along the route at a speed
// (simulate); tracks the distance travelled, the next maneuver and arrival, keeps the map on the position in road view
// mode, and reports to its listeners on the main thread. Its traffic feed is the device's own speed: crawling along the
// route for a minute is a blocking jam, reported to the traffic warner and answered with a route around it.
package com.here.android.mpa.guidance;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.Image;
import com.here.android.mpa.common.PositioningManager;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteOptions;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.Router;
import com.here.android.mpa.routing.RouteTta;
import com.here.android.mpa.routing.RoutingError;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

public final class NavigationManager {
    private static final double ARRIVAL_METERS = 15;
    private static final long STEP_MS = 1000;
    private static final double METERS_PER_DEGREE = 111320.0;
    /** Fixes slower than this (m/s) for JAM_MS in a row make a traffic jam. */
    private static final double JAM_SPEED = 2;
    private static final long JAM_MS = 60000;
    private static NavigationManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RoadView roadView = new RoadView();
    private final TrafficWarner trafficWarner = new TrafficWarner();
    private final AudioPlayer audioPlayer = new AudioPlayer();
    private final VoiceGuidanceOptions voiceGuidanceOptions = new VoiceGuidanceOptions();
    private final WeakListeners<NavigationManagerEventListener> eventListeners = new WeakListeners<>();
    private final WeakListeners<NewInstructionEventListener> instructionListeners = new WeakListeners<>();
    private final WeakListeners<GpsSignalListener> gpsSignalListeners = new WeakListeners<>();
    /**
     * Reroute listeners are held but never told in this stub, which does not calculate a new route
     * when the device leaves the route; the SDK reroutes on its own then and reports the start and
     * end of that rerouting to these listeners.
     */
    private final WeakListeners<RerouteListener> rerouteListeners = new WeakListeners<>();
    private final WeakListeners<AlternativeRoutesListener> alternativeRoutesListeners = new WeakListeners<>();
    /**
     * Safety spot listeners are held but never told in this stub; the SDK reports safety spots
     * ahead on the route, such as speed cameras, to them during guidance.
     */
    private final WeakListeners<SafetySpotListener> safetySpotListeners = new WeakListeners<>();
    private final WeakListeners<TrafficRerouteListener> trafficRerouteListeners = new WeakListeners<>();
    /**
     * Realistic view listeners are held but never told in this stub, so the aspect ratios and view
     * mode stored below show no junction or signpost images, unlike the SDK, which sends those
     * images to these listeners near junctions that have them.
     */
    private final WeakListeners<RealisticViewListener> realisticViewListeners = new WeakListeners<>();
    private final WeakListeners<AudioFeedbackListener> audioFeedbackListeners = new WeakListeners<>();
    private NavigationState runningState = NavigationState.IDLE;
    private NavigationMode mode = NavigationMode.NAVIGATION;
    private MapUpdateMode mapUpdateMode = MapUpdateMode.NONE;
    private RealisticViewMode realisticViewMode = RealisticViewMode.DAY;
    private final EnumSet<AspectRatio> realisticViewAspectRatios = EnumSet.noneOf(AspectRatio.class);
    private EnumSet<NaturalGuidanceMode> naturalGuidanceMode = EnumSet.noneOf(NaturalGuidanceMode.class);
    private EnumSet<AudioEvent> enabledAudioEvents = EnumSet.allOf(AudioEvent.class);
    private TrafficAvoidanceMode trafficAvoidanceMode = TrafficAvoidanceMode.MANUAL;
    /**
     * Stored only and read nowhere in this stub, so no route requests are timed by it; the SDK
     * uses this interval between its traffic-aware route recalculations.
     */
    private int routeRequestInterval;
    /**
     * Stored only in this stub, so a speed above the road's limit raises no warning; with this on,
     * the SDK warns when the speed limit is exceeded.
     */
    private boolean speedWarningEnabled;
    private Map map;
    private Route route;
    private List<GeoCoordinate> line;
    /** Metres along the route of each point of the line, and of each maneuver. */
    private double[] lineDistances;
    private double[] maneuverDistances;
    private double travelled;
    private int nextManeuver;
    private long simulationSpeed;
    private long slowSince = -1;
    private boolean jamReported;

    private final PositioningManager.OnPositionChangedListener positionListener = new PositioningManager.OnPositionChangedListener() {
        @Override
        public void onPositionUpdated(PositioningManager.LocationMethod method, GeoPosition position, boolean isMapMatched) {
            if (runningState == NavigationState.RUNNING && mode == NavigationMode.NAVIGATION && position.getCoordinate() != null) {
                advance(Math.max(travelled, project(position.getCoordinate())), position, false);
                if (runningState == NavigationState.RUNNING) watchTraffic(position);
            }
        }

        @Override
        public void onPositionFixChanged(PositioningManager.LocationMethod method, PositioningManager.LocationStatus status) {
            if (runningState != NavigationState.RUNNING || mode != NavigationMode.NAVIGATION) return;
            boolean lost = status == PositioningManager.LocationStatus.OUT_OF_SERVICE;
            post(gpsSignalListeners, l -> {
                if (lost) l.onGpsLost();
                else l.onGpsRestored();
            });
        }
    };

    private final Runnable simulationStep = new Runnable() {
        @Override
        public void run() {
            if (runningState != NavigationState.RUNNING || mode != NavigationMode.SIMULATION) return;
            double distance = Math.min(travelled + simulationSpeed * STEP_MS / 1000.0, length());
            advance(distance, positionAt(distance, simulationSpeed), true);
            if (runningState == NavigationState.RUNNING) handler.postDelayed(this, STEP_MS);
        }
    };

    private NavigationManager() {
        // registered first, so the app's position listeners read the progress of the same fix
        PositioningManager.getInstance().addListener(new WeakReference<>(positionListener));
    }

    public static synchronized NavigationManager getInstance() {
        if (instance == null) instance = new NavigationManager();
        return instance;
    }

    /** Guides along the route by the device's positions. */
    public void startNavigation(Route route) {
        begin(route, NavigationMode.NAVIGATION);
    }

    /** Guides along the route by moving a simulated position along it at the speed in m/s. */
    public void simulate(Route route, long speed) {
        simulationSpeed = speed;
        begin(route, NavigationMode.SIMULATION);
        if (route != null) handler.postDelayed(simulationStep, STEP_MS);
    }

    public void stop() {
        if (runningState == NavigationState.RUNNING) end();
    }

    /** Switches the running guidance to another route, from the point of it nearest the position. */
    public void setRoute(Route route) {
        if (route == null) return;
        if (runningState != NavigationState.RUNNING) {
            this.route = route;
            return;
        }
        GeoCoordinate here = positionAt(travelled, 0).getCoordinate();
        load(route);
        travelled = project(here);
        nextManeuver = maneuverAfter(travelled);
        post(eventListeners, l -> l.onRouteUpdated(route));
        post(instructionListeners, NewInstructionEventListener::onNewInstructionEvent);
    }

    public NavigationState getRunningState() {
        return runningState;
    }

    /** Null unless guidance runs. */
    public Maneuver getNextManeuver() {
        return runningState == NavigationState.RUNNING ? route.getManeuvers().get(nextManeuver) : null;
    }

    /** Metres to the next maneuver; Long.MAX_VALUE unless guidance runs. */
    public long getNextManeuverDistance() {
        return runningState == NavigationState.RUNNING ? Math.round(maneuverDistances[nextManeuver] - travelled) : Long.MAX_VALUE;
    }

    /** Metres left to the destination; -1 unless guidance runs. */
    public long getDestinationDistance() {
        return runningState == NavigationState.RUNNING ? Math.round(length() - travelled) : -1;
    }

    /** Time left to the destination at the route's speed (no traffic data, so any mode gives the same); null unless guidance runs. */
    public RouteTta getTta(Route.TrafficPenaltyMode mode, boolean wholeRoute) {
        if (runningState != NavigationState.RUNNING) return null;
        double whole = route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration();
        double share = length() > 0 && !wholeRoute ? (length() - travelled) / length() : 1;
        return new RouteTta((int) Math.round(whole * share));
    }

    public MapUpdateMode getMapUpdateMode() {
        return mapUpdateMode;
    }

    public void setMapUpdateMode(MapUpdateMode mapUpdateMode) {
        this.mapUpdateMode = mapUpdateMode;
    }

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public RealisticViewMode getRealisticViewMode() {
        return realisticViewMode;
    }

    public void setRealisticViewMode(RealisticViewMode realisticViewMode) {
        this.realisticViewMode = realisticViewMode;
    }

    public void addRealisticViewAspectRatio(AspectRatio ratio) {
        realisticViewAspectRatios.add(ratio);
    }

    public EnumSet<NaturalGuidanceMode> getNaturalGuidanceMode() {
        return EnumSet.copyOf(naturalGuidanceMode);
    }

    public void setNaturalGuidanceMode(EnumSet<NaturalGuidanceMode> modes) {
        naturalGuidanceMode = EnumSet.copyOf(modes);
    }

    public EnumSet<AudioEvent> getEnabledAudioEvents() {
        return EnumSet.copyOf(enabledAudioEvents);
    }

    public void setEnabledAudioEvents(EnumSet<AudioEvent> events) {
        enabledAudioEvents = EnumSet.copyOf(events);
    }

    public boolean isSpeedWarningEnabled() {
        return speedWarningEnabled;
    }

    public void setSpeedWarningEnabled(boolean enabled) {
        speedWarningEnabled = enabled;
    }

    public void setTrafficAvoidanceMode(TrafficAvoidanceMode mode) {
        trafficAvoidanceMode = mode;
    }

    public void setRouteRequestInterval(int seconds) {
        routeRequestInterval = seconds;
    }

    public void setVoiceSkin(VoiceSkin voiceSkin) {
        voiceGuidanceOptions.setVoiceSkin(voiceSkin);
    }

    public VoiceGuidanceOptions getVoiceGuidanceOptions() {
        return voiceGuidanceOptions;
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public TrafficWarner getTrafficWarner() {
        return trafficWarner;
    }

    public RoadView getRoadView() {
        return roadView;
    }

    public void addNavigationManagerEventListener(WeakReference<NavigationManagerEventListener> listener) {
        eventListeners.add(listener);
    }

    public void removeNavigationManagerEventListener(NavigationManagerEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addNewInstructionEventListener(WeakReference<NewInstructionEventListener> listener) {
        instructionListeners.add(listener);
    }

    public void removeNewInstructionEventListener(NewInstructionEventListener listener) {
        instructionListeners.remove(listener);
    }

    public void addGpsSignalListener(WeakReference<GpsSignalListener> listener) {
        gpsSignalListeners.add(listener);
    }

    public void removeGpsSignalListener(GpsSignalListener listener) {
        gpsSignalListeners.remove(listener);
    }

    public void addRerouteListener(WeakReference<RerouteListener> listener) {
        rerouteListeners.add(listener);
    }

    public void removeRerouteListener(RerouteListener listener) {
        rerouteListeners.remove(listener);
    }

    public void addAlternativeRoutesListener(WeakReference<AlternativeRoutesListener> listener) {
        alternativeRoutesListeners.add(listener);
    }

    public void removeAlternativeRoutesListener(AlternativeRoutesListener listener) {
        alternativeRoutesListeners.remove(listener);
    }

    public void addSafetySpotListener(WeakReference<SafetySpotListener> listener) {
        safetySpotListeners.add(listener);
    }

    public void removeSafetySpotListener(SafetySpotListener listener) {
        safetySpotListeners.remove(listener);
    }

    public void addTrafficRerouteListener(WeakReference<TrafficRerouteListener> listener) {
        trafficRerouteListeners.add(listener);
    }

    public void removeTrafficRerouteListener(TrafficRerouteListener listener) {
        trafficRerouteListeners.remove(listener);
    }

    public void addRealisticViewListener(WeakReference<RealisticViewListener> listener) {
        realisticViewListeners.add(listener);
    }

    public void removeRealisticViewListener(RealisticViewListener listener) {
        realisticViewListeners.remove(listener);
    }

    public void addAudioFeedbackListener(WeakReference<AudioFeedbackListener> listener) {
        audioFeedbackListeners.add(listener);
    }

    private void begin(Route route, NavigationMode mode) {
        if (route == null) return;
        handler.removeCallbacks(simulationStep);
        if (runningState == NavigationState.RUNNING && this.mode == NavigationMode.SIMULATION) {
            PositioningManager.getInstance().feedPosition(null);
        }
        load(route);
        GeoCoordinate here = PositioningManager.getInstance().getPosition().getCoordinate();
        travelled = mode == NavigationMode.NAVIGATION && here != null ? project(here) : 0;
        nextManeuver = maneuverAfter(travelled);
        slowSince = -1;
        jamReported = false;
        this.mode = mode;
        runningState = NavigationState.RUNNING;
        post(eventListeners, NavigationManagerEventListener::onRunningStateChanged);
        post(instructionListeners, NewInstructionEventListener::onNewInstructionEvent);
    }

    private void end() {
        handler.removeCallbacks(simulationStep);
        if (mode == NavigationMode.SIMULATION) PositioningManager.getInstance().feedPosition(null);
        runningState = NavigationState.IDLE;
        NavigationMode endedMode = mode;
        post(eventListeners, NavigationManagerEventListener::onRunningStateChanged);
        post(eventListeners, l -> l.onEnded(endedMode));
    }

    /**
     * Moves the progress to the distance along the route: next maneuver, the simulated position (feed) to the
     * positioning listeners, the map in road view mode, arrival.
     */
    private void advance(double distance, GeoPosition position, boolean feed) {
        travelled = Math.min(distance, length());
        int next = maneuverAfter(travelled);
        if (next != nextManeuver) {
            nextManeuver = next;
            post(instructionListeners, NewInstructionEventListener::onNewInstructionEvent);
        }
        if (feed) PositioningManager.getInstance().feedPosition(position);
        if (map != null && mapUpdateMode == MapUpdateMode.ROADVIEW) {
            map.setCenter(position.getCoordinate(), Map.Animation.NONE, -1, (float) position.getHeading(), -1);
            post(roadView.listeners, l -> l.onPositionAnimationFinished(roadView));
        }
        if (length() - travelled <= ARRIVAL_METERS) end();
    }

    /**
     * A jam (slow fixes for JAM_MS) is told once to the traffic warner; then the router's first alternative from the
     * position to the destination goes to the traffic reroute listeners.
     */
    private void watchTraffic(GeoPosition position) {
        if (position.getSpeed() >= JAM_SPEED) {
            slowSince = -1;
            jamReported = false;
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (slowSince < 0) slowSince = now;
        if (jamReported || now - slowSince < JAM_MS || !trafficWarner.isRunning()) return;
        jamReported = true;
        trafficWarner.warn(new TrafficNotification(Collections.singletonList(new TrafficNotificationInfo(TrafficEvent.Severity.BLOCKING))));
        RouteOptions options = new RouteOptions();
        options.setRouteCount(2);
        RoutePlan plan = new RoutePlan();
        plan.setRouteOptions(options);
        plan.addWaypoint(new RouteWaypoint(position.getCoordinate()));
        plan.addWaypoint(new RouteWaypoint(route.getDestination()));
        new CoreRouter().calculateRoute(plan, new Router.Listener<List<RouteResult>, RoutingError>() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onCalculateRouteFinished(List<RouteResult> results, RoutingError error) {
                if (runningState != NavigationState.RUNNING || results.size() < 2) return;
                for (TrafficRerouteListener l : trafficRerouteListeners.live()) l.onTrafficRerouted(results.get(1));
            }
        });
    }

    private void load(Route route) {
        this.route = route;
        line = route.getRouteGeometry();
        lineDistances = new double[line.size()];
        for (int i = 1; i < line.size(); i++) lineDistances[i] = lineDistances[i - 1] + line.get(i - 1).distanceTo(line.get(i));
        List<Maneuver> maneuvers = route.getManeuvers();
        maneuverDistances = new double[maneuvers.size()];
        int from = 0;
        for (int m = 0; m < maneuvers.size(); m++) {
            while (from < line.size() - 1 && !line.get(from).equals(maneuvers.get(m).getCoordinate())) from++;
            maneuverDistances[m] = lineDistances[from];
        }
    }

    private double length() {
        return lineDistances[lineDistances.length - 1];
    }

    /** The first maneuver beyond the distance, or the last one. */
    private int maneuverAfter(double distance) {
        int m = 0;
        while (m < maneuverDistances.length - 1 && maneuverDistances[m] <= distance) m++;
        return m;
    }

    /** The point at the distance along the route, heading along it. */
    private GeoPosition positionAt(double distance, double speed) {
        int i = 0;
        while (i < line.size() - 2 && lineDistances[i + 1] <= distance) i++;
        GeoCoordinate a = line.get(i), b = line.get(i + 1);
        double segment = lineDistances[i + 1] - lineDistances[i];
        double t = segment > 0 ? Math.max(0, Math.min(1, (distance - lineDistances[i]) / segment)) : 0;
        GeoCoordinate point = new GeoCoordinate(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
                a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
        return new GeoPosition(point, speed, segment > 0 ? a.bearingTo(b) : GeoPosition.UNKNOWN);
    }

    /** Distance along the route of the route's point nearest the coordinate. */
    private double project(GeoCoordinate c) {
        double best = Double.MAX_VALUE, along = 0;
        double cos = Math.cos(Math.toRadians(c.getLatitude()));
        for (int i = 0; i + 1 < line.size(); i++) {
            double ax = (line.get(i).getLongitude() - c.getLongitude()) * METERS_PER_DEGREE * cos;
            double ay = (line.get(i).getLatitude() - c.getLatitude()) * METERS_PER_DEGREE;
            double bx = (line.get(i + 1).getLongitude() - c.getLongitude()) * METERS_PER_DEGREE * cos;
            double by = (line.get(i + 1).getLatitude() - c.getLatitude()) * METERS_PER_DEGREE;
            double dx = bx - ax, dy = by - ay;
            double length2 = dx * dx + dy * dy;
            double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length2));
            double distance = Math.hypot(ax + t * dx, ay + t * dy);
            if (distance < best) {
                best = distance;
                along = lineDistances[i] + t * (lineDistances[i + 1] - lineDistances[i]);
            }
        }
        return along;
    }

    /** Delivers an event after the current work on the main thread, to the listeners registered then. */
    private <T> void post(WeakListeners<T> listeners, Consumer<T> event) {
        handler.post(() -> {
            for (T listener : listeners.live()) event.accept(listener);
        });
    }

    public enum NavigationState {
        IDLE, RUNNING
    }

    public enum NavigationMode {
        NAVIGATION, SIMULATION
    }

    public enum MapUpdateMode {
        NONE, ROADVIEW
    }

    public enum TrafficAvoidanceMode {
        MANUAL
    }

    public enum AudioEvent {
        MANEUVER, ROUTE, SAFETY_SPOT
    }

    public enum RealisticViewMode {
        DAY
    }

    public enum AspectRatio {
        AR_4x3
    }

    public enum NaturalGuidanceMode {
        TRAFFIC_LIGHT, STOP_SIGN, JUNCTION
    }

    /** The camera that follows the position in road view mode. */
    public static final class RoadView {
        private final WeakListeners<Listener> listeners = new WeakListeners<>();

        RoadView() {
        }

        public void addListener(WeakReference<Listener> listener) {
            listeners.add(listener);
        }

        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        public abstract static class Listener {
            public void onPositionAnimationFinished(RoadView roadView) {
            }
        }
    }

    public abstract static class NavigationManagerEventListener {
        public void onRunningStateChanged() {
        }

        public void onEnded(NavigationMode mode) {
        }

        public void onRouteUpdated(Route route) {
        }
    }

    public abstract static class NewInstructionEventListener {
        public void onNewInstructionEvent() {
        }
    }

    public abstract static class GpsSignalListener {
        public void onGpsLost() {
        }

        public void onGpsRestored() {
        }
    }

    public abstract static class RerouteListener {
        public void onRerouteBegin() {
        }

        public void onRerouteEnd(RouteResult result, RoutingError error) {
        }
    }

    public abstract static class AlternativeRoutesListener {
        public void onAlternativeRoutesUpdated(List<Route> alternativeRoutes) {
        }
    }

    public abstract static class SafetySpotListener {
        public void onSafetySpot(SafetySpotNotification notification) {
        }
    }

    public abstract static class TrafficRerouteListener {
        public void onTrafficRerouted(RouteResult result) {
        }

        public void onTrafficRerouteBegin(TrafficNotification notification) {
        }
    }

    public abstract static class RealisticViewListener {
        public void onRealisticViewShow(AspectRatio ratio, Image junction, Image signpost) {
        }

        public void onRealisticViewHide() {
        }
    }

    public abstract static class AudioFeedbackListener {
        public void onAudioStart() {
        }

        public void onAudioEnd() {
        }
    }
}
