/*
 * Turns HERE SDK route maneuvers into what a direction list shows: a drawable resource id for the
 * arrow and a localized instruction line. getDirectionIcon reads the maneuver's icon and, for
 * icons it does not list, picks a roundabout arrow from the maneuver angle. getDirectionText is
 * the single entry point for text and sends each request to one of two private builders: the
 * turn-based one, or the action-based one when the turn is UNDEFINED. Both builders follow one
 * pattern: a base phrase from string resources, optionally followed by a connector word and the
 * road name. No state is kept between calls, so the methods can be called in any order.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.content.res.Resources
import com.here.android.mpa.routing.Maneuver
import kw.gov.paci.kuwaitfinderandroid.R

/**
 * Has no fields, so every result depends only on the arguments of that call.
 */
object DirectionsHelper {


    /**
     * Returns an R.drawable id, not a Drawable, so the caller loads the image itself. Most icons
     * map one-to-one, but several icons share a drawable (for example LIGHT_RIGHT and
     * LEAVE_HIGHWAY_RIGHT_LANE). Any icon without its own branch is drawn as a roundabout arrow
     * chosen by angle.
     */
    fun getDirectionIcon(maneuver: Maneuver) : Int{

        // The outer when is an expression whose value is returned directly, so every branch,
        // including the nested angle when, must yield an Int.
        return when (maneuver.icon) {
            Maneuver.Icon.START -> {
                R.drawable.direction_depart
            }
            // The end of the route uses the pinpoint drawable, not one of the direction_ arrows.
            Maneuver.Icon.END -> {
                R.drawable.pinpoint
            }
            Maneuver.Icon.UTURN_RIGHT -> {
                R.drawable.direction_uturn_right
            }
            Maneuver.Icon.UTURN_LEFT -> {
                R.drawable.direction_uturn_left
            }
            Maneuver.Icon.HEAVY_RIGHT -> {
                R.drawable.direction_turn_sharp_right
            }
            Maneuver.Icon.HEAVY_LEFT -> {
                R.drawable.direction_turn_sharp_left
            }
            // Both icons share the slight-right fork drawable, so a gentle right and leaving a
            // highway by the right lane look the same.
            Maneuver.Icon.LIGHT_RIGHT,
            Maneuver.Icon.LEAVE_HIGHWAY_RIGHT_LANE -> {
                R.drawable.direction_fork_slight_right
            }
            Maneuver.Icon.QUITE_RIGHT -> {
                R.drawable.direction_continue_right
            }
            Maneuver.Icon.QUITE_LEFT -> {
                R.drawable.direction_continue_left
            }
            // Mirror of the right-side pair above: a gentle left and leaving a highway by the left
            // lane share the slight-left fork drawable.
            Maneuver.Icon.LIGHT_LEFT,
            Maneuver.Icon.LEAVE_HIGHWAY_LEFT_LANE -> {
                R.drawable.direction_fork_slight_left
            }
            // UNDEFINED is listed here on purpose: an undefined icon gets the straight arrow
            // instead of dropping into the angle-based roundabout branch below.
            Maneuver.Icon.GO_STRAIGHT,
            Maneuver.Icon.PASS_STATION,
            Maneuver.Icon.HEAD_TO,
            Maneuver.Icon.UNDEFINED -> {
                R.drawable.direction_turn_straight
            }
            Maneuver.Icon.FERRY -> {
                R.drawable.get_off_ferry
            }
            // CHANGE_LINE has no drawable of its own and shares this merge drawable with
            // ENTER_HIGHWAY_RIGHT_LANE.
            Maneuver.Icon.ENTER_HIGHWAY_RIGHT_LANE,
            Maneuver.Icon.CHANGE_LINE -> {
                R.drawable.direction_merge_slight_left
            }
            Maneuver.Icon.ENTER_HIGHWAY_LEFT_LANE -> {
                R.drawable.direction_merge_slight_right
            }
            // The two HIGHWAY_KEEP_ icons use the on-ramp drawables, while plain KEEP_LEFT and
            // KEEP_RIGHT below use the off-ramp ones.
            Maneuver.Icon.HIGHWAY_KEEP_LEFT -> {
                R.drawable.direction_on_ramp_slight_left
            }
            Maneuver.Icon.HIGHWAY_KEEP_RIGHT -> {
                R.drawable.direction_on_ramp_slight_right
            }
            Maneuver.Icon.KEEP_LEFT -> {
                R.drawable.direction_off_ramp_slight_left
            }
            Maneuver.Icon.KEEP_RIGHT -> {
                R.drawable.direction_off_ramp_slight_right
            }
            // KEEP_MIDDLE is the only icon mapped to the straight fork drawable.
            Maneuver.Icon.KEEP_MIDDLE -> {
                R.drawable.direction_fork_straight
            }
            // Remaining icons: pick a roundabout icon by the maneuver angle
            else -> when {
                // The bands are tested from top to bottom and the first match wins. Each bound is
                // inclusive and the bands are 50 wide: angle 50 gives sharp left, 51 gives left,
                // and 175 fails 150 but passes 200, so it gives straight. Zero and negative angles
                // also land in this first band.
                maneuver.angle <= 50 -> {
                    R.drawable.direction_roundabout_sharp_left
                }
                maneuver.angle <= 100 -> {
                    R.drawable.direction_roundabout_left
                }
                maneuver.angle <= 150 -> {
                    R.drawable.direction_roundabout_slight_left
                }
                maneuver.angle <= 200 -> {
                    // This band covers 151 to 200, so an angle near the middle of the range gets
                    // the straight-through roundabout arrow.
                    R.drawable.direction_roundabout_straight
                }
                maneuver.angle <= 250 -> {
                    R.drawable.direction_roundabout_slight_right
                }
                maneuver.angle <= 300 -> {
                    R.drawable.direction_roundabout_right
                }
                else -> {
                    // Every angle above 300 ends here, including any value beyond a full circle,
                    // because there is no upper bound.
                    R.drawable.direction_roundabout_sharp_right
                }
            }
        }

    }

    /**
     * The choice depends only on turn. Only Turn.UNDEFINED switches to the action text, so a null
     * turn still goes to the turn builder and gets the undefined phrase, even when action holds a
     * value. The action is never read when turn is anything other than UNDEFINED.
     */
    fun getDirectionText(resources: Resources, turn: Maneuver.Turn?, action: Maneuver.Action?, roadName: String?): String {
        // Equality on the nullable turn is null-aware, so a null turn is simply not equal to
        // UNDEFINED and cannot throw here.
        return if (turn == Maneuver.Turn.UNDEFINED) {
            getDirectionInfoFromAction(resources, action, roadName)
        } else {
            getDirectionInfoFromTurn(resources, turn, roadName)
        }
    }

    /**
     * Each listed turn picks one base string. If roadName is null or empty, that string is
     * returned alone. Otherwise the result is "base connector road", joined by single spaces. For
     * example, KEEP_LEFT with "Road 30" gives the keep-left text, the direction_on text, then
     * "Road 30". The connector is direction_on for plain turns, direction_uturn_on for RETURN, and
     * direction_roundabout_onto for the twelve numbered roundabout exits.
     */
    private fun getDirectionInfoFromTurn(resources: Resources, turn: Maneuver.Turn?, roadName: String?): String{
        return when (turn) {
            Maneuver.Turn.NO_TURN -> {
                // isNullOrEmpty treats only null and "" as missing. A whitespace-only name such as
                // " " still takes the formatted branch and adds trailing spaces to the text.
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_keep_straight)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_keep_straight), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Turn.KEEP_LEFT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_keep_left)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_keep_left), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Turn.KEEP_RIGHT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_keep_right)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_keep_right), resources.getString(R.string.direction_on), roadName)

            }
            // The LIGHT_ turns read as slight turns, the QUITE_ turns below as ordinary turns, and
            // the HEAVY_ turns as far turns.
            Maneuver.Turn.LIGHT_LEFT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_slight_left)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_slight_left), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Turn.LIGHT_RIGHT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_slight_right)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_slight_right), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Turn.QUITE_LEFT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_turn_left)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_turn_left), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Turn.QUITE_RIGHT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_turn_right)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_turn_right), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Turn.HEAVY_LEFT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_turn_far_left)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_turn_far_left), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Turn.HEAVY_RIGHT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_turn_far_right)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_turn_far_right), resources.getString(R.string.direction_on), roadName)

            }
            // KEEP_MIDDLE has its own stay-in-the-middle phrase, and a road name is added with the
            // same direction_on connector as the other keep turns.
            Maneuver.Turn.KEEP_MIDDLE -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_stay_in_the_middle)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_stay_in_the_middle), resources.getString(R.string.direction_on), roadName)

            }
            // RETURN is the one plain turn whose connector is direction_uturn_on instead of
            // direction_on. The action builder's UTURN branch uses the same pair, so a U-turn
            // reads the same on either path.
            Maneuver.Turn.RETURN -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_return)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_return), resources.getString(R.string.direction_uturn_on), roadName)

            }
            // direction_roundabout is filled in by getString with the ordinal string as its format
            // argument. ROUNDABOUT_1 passes direction_roundabout_first, ROUNDABOUT_2 passes
            // _second, and so on up to ROUNDABOUT_12 with _twelfth. That whole filled-in phrase
            // then becomes the base text that a road name is appended to.
            Maneuver.Turn.ROUNDABOUT_1 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_first))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_first)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_2 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_second))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_second)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_3 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_third))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_third)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_4 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_fourth))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_fourth)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            // Same two-step build as the other exits: the fifth ordinal fills the roundabout
            // template, then "onto" and the road follow when a name is present.
            Maneuver.Turn.ROUNDABOUT_5 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_fifth))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_fifth)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_6 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_sixth))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_sixth)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_7 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_seventh))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_seventh)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_8 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_eighth))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_eighth)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_9 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_ninth))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_ninth)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_10 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_tenth))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_tenth)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            Maneuver.Turn.ROUNDABOUT_11 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_eleventh))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_eleventh)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            // ROUNDABOUT_12 is the highest exit with its own ordinal. Any other Turn value drops
            // to the else branch below.
            Maneuver.Turn.ROUNDABOUT_12 -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_twelfth))
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_roundabout, resources.getString(R.string.direction_roundabout_twelfth)), resources.getString(R.string.direction_roundabout_onto), roadName)

            }
            else -> {
                // Reached for a null turn and for any Turn value not listed above. The road name
                // is ignored here, so the caller gets only the undefined phrase. UNDEFINED itself
                // never arrives here from getDirectionText, because that method sends it to the
                // action builder.
                resources.getString(R.string.direction_undefined)
            }
        }

    }


    /**
     * Reached only when the turn is UNDEFINED. Each listed action picks a base string and adds
     * direction_on plus the road name when the name is present, with the same null-or-empty rule
     * as the turn builder. UTURN is the exception and uses direction_uturn_on.
     */
    private fun getDirectionInfoFromAction(resources: Resources, action: Maneuver.Action?, roadName: String?): String{
         return when (action) {
            // NO_ACTION reuses the keep-straight phrase of Turn.NO_TURN, so both paths give the
            // same text for going straight.
            Maneuver.Action.NO_ACTION -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_keep_straight)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_keep_straight), resources.getString(R.string.direction_on), roadName)

            }
            // UTURN shares direction_return with Turn.RETURN, so the text does not depend on which
            // builder produced it.
            Maneuver.Action.UTURN -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_return)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_return), resources.getString(R.string.direction_uturn_on), roadName)

            }
            // The FROM_RIGHT and FROM_LEFT highway entries have their own direction_enter_highway_
            // strings, while the plain ENTER_HIGHWAY below uses the direction_action_ family.
            Maneuver.Action.ENTER_HIGHWAY_FROM_RIGHT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_enter_highway_right)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_enter_highway_right), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.ENTER_HIGHWAY_FROM_LEFT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_enter_highway_left)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_enter_highway_left), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.ENTER_HIGHWAY -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_enter_highway)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_enter_highway), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.CHANGE_HIGHWAY -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_change_highway)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_change_highway), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.CONTINUE_HIGHWAY -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_continue_highway)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_continue_highway), resources.getString(R.string.direction_on), roadName)

            }
            // CHANGE_LINE has its own action phrase here, although its icon shares a merge
            // drawable in getDirectionIcon.
            Maneuver.Action.CHANGE_LINE -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_change_line)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_change_line), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.FERRY -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_ferry)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_ferry), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.HEAD_TO -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_head_to)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_head_to), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.LEAVE_HIGHWAY -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_leave_highway)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_leave_highway), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.STOPOVER -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_stopover)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_stopover), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.JUNCTION -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_junction)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_junction), resources.getString(R.string.direction_on), roadName)

            }
            // An action roundabout gets one generic phrase with no exit number, unlike the
            // ROUNDABOUT_n turns, because Action carries no ordinal. It also uses direction_on
            // rather than direction_roundabout_onto before the road name.
            Maneuver.Action.ROUNDABOUT -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_roundabout)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_roundabout), resources.getString(R.string.direction_on), roadName)

            }
            Maneuver.Action.PASS_JUNCTION -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_pass_junction)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_pass_junction), resources.getString(R.string.direction_on), roadName)

            }
            // PASS_STATION shares the straight arrow in getDirectionIcon, but here it has its own
            // phrase instead of keep-straight.
            Maneuver.Action.PASS_STATION -> {
                if (roadName.isNullOrEmpty())
                    resources.getString(R.string.direction_action_pass_station)
                else
                    String.format("%s %s %s", resources.getString(R.string.direction_action_pass_station), resources.getString(R.string.direction_on), roadName)

            }
            else -> {
                // A null action or any Action value not listed gives only the undefined phrase,
                // and any road name is dropped.
                resources.getString(R.string.direction_undefined)
            }
        }
    }
    
}
