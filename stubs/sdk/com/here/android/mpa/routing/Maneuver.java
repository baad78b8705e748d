// Stand-in for the HERE Android SDK's Maneuver (not served by the registry), written from the app's callers:
// one instruction of a route, derived by the stand-in's router from the route geometry (no road names).
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public final class Maneuver {
    private final Icon icon;
    private final Turn turn;
    private final Action action;
    private final int angle;
    private final GeoCoordinate coordinate;
    private final long distanceFromPreviousManeuver;
    private final long distanceToNextManeuver;

    Maneuver(Icon icon, Turn turn, Action action, int angle, GeoCoordinate coordinate,
             long distanceFromPreviousManeuver, long distanceToNextManeuver) {
        this.icon = icon;
        this.turn = turn;
        this.action = action;
        this.angle = angle;
        this.coordinate = coordinate;
        this.distanceFromPreviousManeuver = distanceFromPreviousManeuver;
        this.distanceToNextManeuver = distanceToNextManeuver;
    }

    public Icon getIcon() {
        return icon;
    }

    public Turn getTurn() {
        return turn;
    }

    public Action getAction() {
        return action;
    }

    /** 180 plus the signed turn in degrees (right positive), so 180 is straight on. */
    public int getAngle() {
        return angle;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public String getRoadName() {
        return "";
    }

    public String getNextRoadName() {
        return "";
    }

    public String getNextRoadNumber() {
        return "";
    }

    /** Metres along the route from the previous maneuver. */
    public long getDistanceFromPreviousManeuver() {
        return distanceFromPreviousManeuver;
    }

    /** Metres along the route to the next maneuver. */
    public long getDistanceToNextManeuver() {
        return distanceToNextManeuver;
    }

    public enum Icon {
        UNDEFINED, GO_STRAIGHT, UTURN_RIGHT, UTURN_LEFT, KEEP_MIDDLE, KEEP_RIGHT, LIGHT_RIGHT, QUITE_RIGHT, HEAVY_RIGHT,
        KEEP_LEFT, LIGHT_LEFT, QUITE_LEFT, HEAVY_LEFT, ENTER_HIGHWAY_RIGHT_LANE, ENTER_HIGHWAY_LEFT_LANE,
        LEAVE_HIGHWAY_RIGHT_LANE, LEAVE_HIGHWAY_LEFT_LANE, HIGHWAY_KEEP_RIGHT, HIGHWAY_KEEP_LEFT, START, END, FERRY,
        PASS_STATION, HEAD_TO, CHANGE_LINE
    }

    public enum Turn {
        UNDEFINED, NO_TURN, KEEP_MIDDLE, KEEP_RIGHT, LIGHT_RIGHT, QUITE_RIGHT, HEAVY_RIGHT, KEEP_LEFT, LIGHT_LEFT,
        QUITE_LEFT, HEAVY_LEFT, RETURN, ROUNDABOUT_1, ROUNDABOUT_2, ROUNDABOUT_3, ROUNDABOUT_4, ROUNDABOUT_5,
        ROUNDABOUT_6, ROUNDABOUT_7, ROUNDABOUT_8, ROUNDABOUT_9, ROUNDABOUT_10, ROUNDABOUT_11, ROUNDABOUT_12
    }

    public enum Action {
        NO_ACTION, UTURN, JUNCTION, ENTER_HIGHWAY, ENTER_HIGHWAY_FROM_RIGHT, ENTER_HIGHWAY_FROM_LEFT, LEAVE_HIGHWAY,
        CHANGE_HIGHWAY, CONTINUE_HIGHWAY, FERRY, PASS_JUNCTION, HEAD_TO, PASS_STATION, CHANGE_LINE, STOPOVER, ROUNDABOUT
    }
}
