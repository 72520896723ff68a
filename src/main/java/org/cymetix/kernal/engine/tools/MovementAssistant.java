/*
 * Edits and checks an object's list of MovementData points against the vertex handles of an
 * editor. The reflow methods rewrite point dates in proportion to distance travelled, splitting
 * the list into blocks at vertices whose handle is special-locked. The scan methods flag bad date
 * steps, excess speed, or overlap with movement states already on the object's timeline. Each
 * point's list index is used directly as the index of its handle in the selected vertex's button
 * group, so the two must stay aligned. A scoring pass finds a J-hook turnaround and tags it with
 * an event annotation, and a lookup walks the timeline back to find the factoid behind a movement.
 */
package org.cymetix.kernal.engine.tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.api.data.CoordinateVector;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.VertexHandleButton;
import org.cymetix.manager.object.edit.VertexHandleButtonGroup;
import org.cymetix.manager.object.edit.VertexHandleManager;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Armor;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.BomberPlane;
import org.cymetix.model.technology.vehicle.Car;
import org.cymetix.model.technology.vehicle.CargoPlane;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.FighterPlane;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.technology.vehicle.Locomotive;
import org.cymetix.model.technology.vehicle.Marines;
import org.cymetix.model.technology.vehicle.MechanizedInfantry;
import org.cymetix.model.technology.vehicle.PassengerPlane;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;
import org.cymetix.model.technology.vehicle.Train;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.MovementData;

public class MovementAssistant {

    /**
     * Passed to the handler in identifyCandidateEventsAlongMovement; the handler answers with the
     * event name to attach, or null to attach nothing.
     */
    private static final String POINT_PATTERN_J_HOOK = "J Hook";
    /**
     * Both the advance arm and the retreat arm of a J hook must measure at least this many metres
     * of path.
     */
    private static final double MIN_J_HOOK_ARM_LENGTH_IN_M = 100.0;
    /**
     * Advance path length divided by retreat path length must reach this value, so the outbound
     * leg is at least 1.4 times the return leg.
     */
    private static final double MIN_J_HOOK_LENGTH_RATIO = 1.40;
    /**
     * Cosine ceiling between the start-to-turnaround and turnaround-to-end directions; -0.35
     * requires the overall route to reverse by roughly 110 degrees or more.
     */
    private static final double MAX_J_HOOK_GLOBAL_COSINE = -0.35;
    /**
     * Cosine ceiling between the segments just before and just after the turnaround point; 0.35
     * requires a local turn of roughly 70 degrees or more.
     */
    private static final double MAX_J_HOOK_LOCAL_COSINE = 0.35;

    /**
     * A gap of this many days or more between consecutive dates makes reflowDates refuse its
     * result. It also makes scanVertexHandlesForErrors report "Date step is too large" when the
     * day delta is at least 1.
     */
    public static final double MAX_REFLOWED_MOVEMENT_STEP_DAYS = 180;

    boolean useConstantSpeed;
    boolean errorIfSpeedToHigh;

    /**
     * Return the maximum speed for a given object.
     * Speed is in km/h (kilometers per hour)
     *
     * @param type of object
     * @return maximum speed
     */
    public static double getMaxSpeed(RRObjectType type) {
        // Pattern cases are tried in order, and default gives 10 km/h to any other type. The value
        // is compared against km/h speeds computed in the reflow and scan methods, so changing it
        // changes which movements get stretched or flagged.
        return switch(type) {
            case Person a -> 5;
            case Army a -> 5;
            case Infantry a -> 5;
            case Archer a -> 5;
            case Cavalry a -> 10;
            case Armor a -> 120;
            case Artillery a -> 15;
            case Marines a -> 5;
            case Car a -> 120;
            case Ship a -> 30;
            case Submarine a -> 30;
            case BomberPlane a -> 500;
            case CargoPlane a -> 500;
            case FighterPlane a -> 1500;
            case PassengerPlane a -> 1000;
            case Train a -> 120;
            case Locomotive a -> 120;
            case MechanizedInfantry a -> 120;
            default -> 10;
        };
    }

    /**
     * Compares by identity against each class's TYPE constant; Army is left out here and added
     * only by isMilitaryMovementType.
     */
    public static boolean isSingleDayMilitaryMovementType(RRObjectType type) {
        return type == Infantry.TYPE || type == Cavalry.TYPE || type == Archer.TYPE
                || type == Armor.TYPE || type == Artillery.TYPE || type == MechanizedInfantry.TYPE;
    }

    public static boolean isMilitaryMovementType(RRObjectType type) {
        return isSingleDayMilitaryMovementType(type) || type == Army.TYPE;
    }

    /**
     * Armor and MechanizedInfantry are excluded here even though they count as military movement
     * types, while Ship and Submarine are included.
     */
    public static boolean canAutoIdentifyFiringPosition(RRObjectType type) {
        return type == Infantry.TYPE || type == Cavalry.TYPE || type == Archer.TYPE
                || type == Artillery.TYPE
                || type == Ship.TYPE || type == Submarine.TYPE;
    }

    public static void reflowDatesForward(RRObject object, List<MovementData> data, VertexHandleManager vhManager) {
        // Without a prior coordinate, the block's date range is never rescaled by a change in
        // distance.
        reflowDatesForward(object, data, vhManager, null);
    }

    /**
     * Re-dates the block running from the selected vertex to the next special-locked vertex, or to
     * the list end. A second length is measured with priorBlockStartCoordinate in place of the
     * selected point; for an unlocked block, the date range is scaled by the ratio of the two
     * lengths.
     */
    public static void reflowDatesForward(RRObject object, List<MovementData> data, VertexHandleManager vhManager,
                                          Coordinate priorBlockStartCoordinate) {

        final double maxspeed = getMaxSpeed(object.type());

        VertexHandleButton vhb = vhManager.getSelectedVertex();
        VertexHandleButtonGroup vhbg = vhb.getVertexHandleButtonGroup();
        // The handle's position in its group doubles as the index into data, so the group and the
        // list must have the same length and order.
        int vhb_index = vhbg.indexOf(vhb);
        CalendarDate.Fixed vhb_date = data.get(vhb_index).getDate();

        int block_start_index = vhb_index;
        int block_end_index = data.size()-1;
        double block_date_range = 0;
        double block_distance = 0;
        double prior_block_distance = 0;
        CalendarDate.Fixed block_start_date = vhb_date;
        boolean block_end_is_locked = false;
        // Sums segment lengths until the first special-locked handle after the block start, which
        // becomes the block end. The first segment of prior_block_distance starts from
        // priorBlockStartCoordinate when one is given.
        for (int i = block_start_index; i < data.size()-1; i++) {
            block_distance += Projection.Equirectangular.getDistanceInM(data.get(i).location(),
                    data.get(i+1).location());
            Coordinate prior_i = (i == block_start_index && priorBlockStartCoordinate != null ?
                    priorBlockStartCoordinate : data.get(i).location());
            prior_block_distance += Projection.Equirectangular.getDistanceInM(prior_i,
                    data.get(i+1).location());
            if (vhbg.get(i+1).isSpecialLocked()) {
                block_end_index = i+1;
                block_end_is_locked = true;
                break;
            }
        }
        // Returns when the selected vertex is the last one or when every point in the block sits
        // at the same place. This also keeps the later percent division from dividing by zero.
        if (block_end_index - block_start_index < 1 || block_distance == 0) return;

        block_date_range = Math.abs(data.get(block_start_index).getDate()
                .getDayDifference(data.get(block_end_index).getDate()));
        // Scaling example: a 2-day block whose length grows from 10 km to 15 km gets 2 × 15 / 10 =
        // 3 days. A locked end keeps its date range unscaled.
        if (!block_end_is_locked && priorBlockStartCoordinate != null && prior_block_distance > 0) {
            block_date_range = block_date_range * (block_distance / prior_block_distance);
        }
        // A range under 0.01 day is raised to one hour, so the speed below never has a near-zero
        // divisor.
        if (block_date_range < 0.01) block_date_range = 1.0 / 24.0;

        // Distance in km over range in hours; for example, 240 km over 1 day is 10 km/h. Above the
        // object's limit under the max-speed policy, the range is stretched to match the limit:
        // for a Person at 5 km/h, 240 / 5 / 24 = 2 days.
        double block_speed = (block_distance / 1000) / (block_date_range * 24);
        if (block_speed > maxspeed && EditorPolicy.MovementsObeyMaxSpeed.isPolicy()) {
            block_date_range = (block_distance / 1000) / maxspeed / 24;
        }

        // Each point gets the start date plus its fraction of path distance times the range. The
        // 0.0001 guard leaves the start point at fraction 0 untouched, and the end point, at
        // fraction exactly 1, receives the full range.
        double accumulated_distance = 0;
        for (int i = block_start_index; i <= block_end_index; i++) {
            double percent_through_block = accumulated_distance / block_distance;
            if (percent_through_block > 0.0001) {
                CalendarDate.Editable date = new CalendarDate.Editable(block_start_date)
                        .addDayDifference(percent_through_block * block_date_range);
                data.get(i).setDate(date.toFixedDate());
            }
            // Guards the last list index; the distance added past the block end is never read.
            if (i+1 < data.size()) accumulated_distance += Projection.Equirectangular.getDistanceInM(
                    data.get(i).location(), data.get(i+1).location());
        }
    }

    /**
     * Reflow possible new dates proportionately to distance moved for everything in a VHManager.
     * Start from the beginning to ensure a consistent and correct timeline at the end.
     *
     * @param data the dataset to reflow
     * @param vhManager the current VHManager
     * @return true if a reflowed set can be stored, false otherwise
     */
    public static boolean reflowDates(RRObject object, List<MovementData> data, VertexHandleManager vhManager) {
        VertexHandleButton vhb = vhManager.getSelectedVertex();
        VertexHandleButtonGroup vhbg = vhb.getVertexHandleButtonGroup();
        vhbg.indexOf(vhb);

        // Works on a copy of the dates, so data changes only if every reflowed step passes the
        // check below.
        int block_start_index = 0;
        int block_end_index = data.size();
        double block_date_range = 0;
        double block_distance = 0;
        List<CalendarDate.Fixed> reflowedDates = new ArrayList<>();
        for (MovementData movementData : data) reflowedDates.add(movementData.getDate());
        // Each pass covers one block from block_start_index to the next special-locked vertex or
        // to the last point. The end is always at least start + 1, so the loop advances. Points at
        // 0, 3 and 10 km, with end dates on days 0 and 10, put the middle point on day 3.
        while (block_start_index < data.size()-1) {
            block_end_index = data.size()-1;
            block_distance = 0;
            for (int i = block_start_index+1; i < data.size(); i++) {
                block_distance += Projection.Equirectangular.getDistanceInM(data.get(i).location(),
                        data.get(i-1).location());
                if (vhbg.get(i).isSpecialLocked()) {
                    block_end_index = i;
                    break;
                }
            }

            block_date_range = Math.abs(data.get(block_start_index).getDate()
                    .getDayDifference(data.get(block_end_index).getDate()));

            double accumulated_distance = 0;
            // A zero-length block skips this loop and keeps its original interior dates.
            for (int i = block_start_index+1; block_distance > 0 && i < block_end_index; i++) {
                accumulated_distance += Projection.Equirectangular.getDistanceInM(data.get(i).location(),
                        data.get(i-1).location());
                double percent_through_block = accumulated_distance / block_distance;
                CalendarDate.Editable date = new CalendarDate.Editable(data.get(block_start_index).getDate());
                date.addDayDifference(percent_through_block * block_date_range);
                reflowedDates.set(i, date.toFixedDate());
            }
            block_start_index = block_end_index;
        }

        // Any step of 180 days or more rejects the whole reflow and leaves data untouched.
        for (int i = 1; i < reflowedDates.size(); i++) {
            if (reflowedDates.get(i).getDayDifference(reflowedDates.get(i-1))
                    >= MovementAssistant.MAX_REFLOWED_MOVEMENT_STEP_DAYS) return false;
        }
        // The first and last points are skipped; every other date written here either came from
        // the reflow or was copied unchanged.
        for (int i = 1; i < reflowedDates.size()-1; i++) {
            data.get(i).setDate(reflowedDates.get(i));
        }
        return true;
    }

    /**
     * Check to see if any vertices held within the VertexHandle Manager vhManager
     * are in error. An error consists of any of the following issues:
     *
     * 1. Date before prior date error.
     * 2. Date too far in the future after prior date error.
     * 3. Movement speed exceeds the speed limits of the object.
     *
     * If this method returns 0, then there were no errors, and the VertexHandleManager
     * is able to be committed to the MovementData.
     *
     * @param vhManager a current instance holding vertex handle buttons
     * @param defaultDayDelta the most recently used delta in current context
     * @return the number of vertices in error
     */
    public static int scanVertexHandlesForErrors(RRObject object, List<MovementData> data,
                                                   VertexHandleManager vhManager,
                                                   double defaultDayDelta) {
        CalendarDate start_date = data.get(0).date();
        data.get(data.size()-1).date();
        final double maxspeed = getMaxSpeed(object.type());

        int countOfVerticesWithErrors = 0;
        final VertexHandleButtonGroup vhbg = vhManager.getSelectedVertex().getVertexHandleButtonGroup();
        // Vertex 0 is never checked, so any error on its handle is left as it was.
        for (int i = 1; i < data.size(); i++) {
            CalendarDate.Fixed i_date = data.get(i).date();
            CalendarDate.Fixed iminus1_date = data.get(i-1).date();
            Coordinate i_loc = data.get(i).location();
            Coordinate iminus1_loc = data.get(i-1).location();
            // Distance here comes from the Mercator projection, while the reflow methods use the
            // equirectangular one. Two points on the same date give an infinite speed, which is
            // flagged when the policy is on; zero distance as well gives NaN, which is never
            // flagged.
            double dist = Projection.Mercator.getDistanceInM(i_loc, iminus1_loc) / 1000;
            double speed = dist / i_date.getDayDifference(iminus1_date) / 24.0;
            final boolean isNegative = i_date.before(iminus1_date);
            final boolean isTooFast = speed > maxspeed && EditorPolicy.MovementsObeyMaxSpeed.isPolicy();
            boolean isTooBig = false;
            // With a delta of one day or more, only the gap to the preceding vertex is tested,
            // against 180 days.
            if (defaultDayDelta < 1) {
                // Sub-daily delta size will always refer to the start date of a timeline
                isTooBig = i_date.getDayDifference(start_date) >= 1;
            } else {
                isTooBig = i_date.getDayDifference(iminus1_date) >= MovementAssistant.MAX_REFLOWED_MOVEMENT_STEP_DAYS;
            }

            final boolean isError = isNegative | isTooBig | isTooFast;
            // Only the first matching message is set, in the order negative, too big, too fast; a
            // clean vertex gets null, which clears any earlier error.
            vhbg.get(i).setError(isNegative ? "Date is before prior date" :
                    isTooBig ? "Date step is too large" :
                            isTooFast ? "Speed exceeds physical limits" :
                                    null);
            countOfVerticesWithErrors += (isError ? 1 : 0);
        }

        return countOfVerticesWithErrors;
    }

    /**
     * Reports whether the span from the first to the last point meets STARTING or STOPPING
     * movement states already on the timeline. The span does not count as overlapping when it
     * starts on a STARTING state and ends on a STOPPING state at exactly its own dates, or when
     * any visited state holds knownReEditFactoid.
     */
    public static boolean scanVertexHandlesForOverlaps(RRObject object, List<MovementData> data,
                                                       Factoid knownReEditFactoid) {
        CalendarDate start_date = data.get(0).date();
        CalendarDate end_date = data.get(data.size()-1).date();

        boolean hasOverlapsWithExistingMovementFactoids = false;
        // An object without real data has nothing to overlap.
        if (object.timeline().getEarliestDateOfRealData() == null) return hasOverlapsWithExistingMovementFactoids;
        // If the object does not exist on the first date, the walk begins at its earliest real
        // date, and the STARTING match then compares against that date.
        if (!object.existsOn(start_date)) start_date = object.timeline().getEarliestDateOfRealData();
        StateTimelineNavigator navigator = object.timeline()
                .navigator(object.stateOn(start_date), Movement.class);

        boolean startsAtExistingStart = false;
        boolean endsAtExistingStop = false;
        boolean holdsKnownReEditFactoid = false;
        // Visits Movement states in order until one falls after the last point's date.
        while (navigator.isNotBeyondFinalState() && !navigator.getCurrentState().isAfter(end_date)) {
            MovementData md = (MovementData) navigator.getCurrentState().getAggregateRelationship(Movement.class);
            if (md != null) {
                startsAtExistingStart = startsAtExistingStart ||
                        (navigator.getCurrentState().date().equals(start_date) &&
                        md.acceleration() == CoordinateVector.STARTING);
                endsAtExistingStop = endsAtExistingStop ||
                        (navigator.getCurrentState().date().equals(end_date) &&
                        md.acceleration() == CoordinateVector.STOPPING);

                if (md.acceleration() == CoordinateVector.STARTING ||
                        md.acceleration() == CoordinateVector.STOPPING) {
                    hasOverlapsWithExistingMovementFactoids = true;
                }

                // Exceptions raised while reading a state's factoids are swallowed, leaving the
                // flag unchanged for that state.
                if (knownReEditFactoid != null) {
                    try {
                        holdsKnownReEditFactoid = holdsKnownReEditFactoid ||
                                md.factoids().contains(knownReEditFactoid);
                    } catch (java.lang.Exception e) {}
                }
            }
            navigator.advanceCurrentState();
        }

        if (startsAtExistingStart && endsAtExistingStop) return false;
        if (holdsKnownReEditFactoid) return false;

        return hasOverlapsWithExistingMovementFactoids;
    }

    public static void identifyCandidateEventsAlongMovement(RRObject object,
                                                            List<MovementData> data,
                                                            Function<String, String> handler) {

        // Three points are the fewest that give a turnaround with a neighbour on each side.
        if (object == null || data == null || handler == null || data.size() < 3) return;

        int jHookIndex = findJHookTurnAroundIndex(data);
        if (jHookIndex < 0) return;

        String eventName = handler.apply(POINT_PATTERN_J_HOOK);
        if (eventName == null) return;

        // The best-scoring turnaround point qualifies as a J hook.
        Coordinate turnAroundPoint = data.get(jHookIndex).location();
        if (turnAroundPoint == null || turnAroundPoint.equals(Coordinate.NOWHERE)) return;

        // Only replace the location of the point with an event-augmented coordinate.
        CoordinateAnnotation annotation = new CoordinateAnnotation(turnAroundPoint);
        annotation.setAnnotationType("event");
        annotation.setAnnotationData(eventName);
        // The annotation wraps the original coordinate, so the point keeps its position while
        // carrying the event name.
        data.get(jHookIndex).location(annotation);
    }

    /**
     * Returns the first movement factoid found upstream from md in the state timeline of md's object,
     * if one exists; otherwise returns empty.
     *
     * @param md the current movement data
     * @param object the object whose timeline is searched
     * @return a movement factoid
     * @throws FactoidDatabase.FactoidDatabaseException if something goes horribly wrong
     */
    public static Optional<Factoid> identifyFactoidForMovement(MovementData md, RRObject object)
            throws FactoidDatabase.FactoidDatabaseException {

        // Look for factoids at high-fidelity date points on a prior date
        if (md.factoids().isEmpty()) {
            // Reached only when md has no factoids of its own; otherwise the method returns empty.
            State s_md = object.stateOn(md.date());

            // A point in motion or ending a motion walks back through that motion. Any other point
            // looks only at the same day's state with the hour set to zero.
            if (md.isInMotion() || md.isStoppingAMotion()) {
                // Walk back through prior high-fidelity states
                StateTimelineNavigator navigator = object.timeline()
                        .navigator(s_md, Movement.class);
                MovementData md_seeking = md;
                while (true) {
                    // Each call is relative to the navigator's current state, which the loop moves
                    // to s at the end of every pass.
                    State s = navigator.getPriorHighFidelityState();
                    if (s == null) break;

                    md_seeking = s.location(MovementData.class);

                    // See if this compatible state has a factoid
                    Optional<Factoid> md_movementFactoid = md_seeking.factoids().stream()
                            .filter(f -> f.date != null && f.content != null)
                            .filter(f -> f.content.contains("[Location] has movement =") ||
                                    f.content.contains("[Location] has location ="))
                            .findFirst();
                    if (md_movementFactoid.isPresent()) {
                        return md_movementFactoid;
                    }

                    // If there's no factoid and not a starting point, iterate the loop again
                    navigator.setCurrentState(s);
                    // The walk stops once the state that starts the motion has been checked, so it
                    // does not go past the start of this movement.
                    if (md_seeking.isStartingAMotion()) break;
                }

            } else {

                if (md.date().get(Calendar.HOUR_OF_DAY) != 0) {
                    // consider midnight of the same day
                    CalendarDate.Editable midnight = md.date().toEditableDate();
                    // Only the hour field is zeroed; the other fields stay as in md's date.
                    midnight.set(Calendar.HOUR_OF_DAY, 0);
                    MovementData md_seeking = object.stateOn(midnight).location(MovementData.class);
                    // The hour-zero state counts only if it is in motion or starting one and
                    // carries factoids.
                    if ((md_seeking.isInMotion() || md_seeking.isStartingAMotion())
                            && !md_seeking.factoids().isEmpty()) {
                        Optional<Factoid> md_movementFactoid = md_seeking.factoids().stream()
                                .filter(f -> f.date != null && f.content != null)
                                .filter(f -> f.content.contains("[Location] has movement =") ||
                                        f.content.contains("[Location] has location ="))
                                .findFirst();
                        if (md_movementFactoid.isPresent()) {
                            return md_movementFactoid;
                        }
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Scans interior indices for the highest score, and ties keep the earlier index. When every
     * index scores negative infinity, none beats the initial value and -1 is returned.
     */
    private static int findJHookTurnAroundIndex(List<MovementData> data) {
        int bestIndex = -1;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int i = 1; i < data.size() - 1; i++) {
            double score = getJHookScore(data, i);
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }

        return bestIndex;
    }

    /**
     * Returns negative infinity when any test fails: an invalid coordinate, an arm under 100 m, an
     * advance-to-retreat ratio under 1.4, or a cosine that is above its ceiling or undefined.
     */
    private static double getJHookScore(List<MovementData> data, int turnAroundIndex) {
        Coordinate start = data.get(0).location();
        Coordinate turnAround = data.get(turnAroundIndex).location();
        Coordinate end = data.get(data.size() - 1).location();
        Coordinate prior = data.get(turnAroundIndex - 1).location();
        Coordinate next = data.get(turnAroundIndex + 1).location();

        if (isInvalidCoordinate(start) || isInvalidCoordinate(turnAround)
                || isInvalidCoordinate(end) || isInvalidCoordinate(prior)
                || isInvalidCoordinate(next)) {
            return Double.NEGATIVE_INFINITY;
        }

        // A route through an invalid coordinate gets zero length from getPathLengthInM and so
        // fails the minimum arm test.
        double advanceLength = getPathLengthInM(data, 0, turnAroundIndex);
        double retreatLength = getPathLengthInM(data, turnAroundIndex, data.size() - 1);
        if (advanceLength < MIN_J_HOOK_ARM_LENGTH_IN_M
                || retreatLength < MIN_J_HOOK_ARM_LENGTH_IN_M) {
            return Double.NEGATIVE_INFINITY;
        }

        double lengthRatio = advanceLength / retreatLength;
        if (lengthRatio < MIN_J_HOOK_LENGTH_RATIO) {
            return Double.NEGATIVE_INFINITY;
        }

        double[] incomingGlobal = getVectorInM(start, turnAround);
        double[] outgoingGlobal = getVectorInM(turnAround, end);
        double[] incomingLocal = getVectorInM(prior, turnAround);
        double[] outgoingLocal = getVectorInM(turnAround, next);

        // Passing values bound the last two score terms: -globalCosine lies in 0.35..1 and (1 -
        // localCosine) / 2 in 0.325..1, leaving the length ratio the widest range. A 2:1 route
        // that doubles straight back scores 2 + 1 + 1 = 4.
        double globalCosine = getCosineBetween(incomingGlobal, outgoingGlobal);
        double localCosine = getCosineBetween(incomingLocal, outgoingLocal);
        if (Double.isNaN(globalCosine) || Double.isNaN(localCosine)
                || globalCosine > MAX_J_HOOK_GLOBAL_COSINE
                || localCosine > MAX_J_HOOK_LOCAL_COSINE) {
            return Double.NEGATIVE_INFINITY;
        }

        // The route must also move backward toward the starting point after the
        // turnaround point: the start-to-end distance is smaller than the
        // start-to-turnaround distance for a valid J hook.
        double distanceFromStartToTurnAround = Projection.Equirectangular.getDistanceInM(start, turnAround);
        double distanceFromStartToEnd = Projection.Equirectangular.getDistanceInM(start, end);
        if (distanceFromStartToEnd >= distanceFromStartToTurnAround) {
            return Double.NEGATIVE_INFINITY;
        }

        // Prefer a long advance relative to the retreat, a sharp global reversal,
        // and a sharp local turn.
        return lengthRatio + (-globalCosine) + (1.0 - localCosine) / 2.0;
    }

    /**
     * Sums equirectangular segment lengths from startIndex to endIndex; any null or NOWHERE
     * coordinate makes the result 0.0 rather than a partial sum.
     */
    private static double getPathLengthInM(List<MovementData> data, int startIndex, int endIndex) {
        double pathLength = 0.0;
        for (int i = startIndex; i < endIndex; i++) {
            Coordinate c1 = data.get(i).location();
            Coordinate c2 = data.get(i + 1).location();
            if (isInvalidCoordinate(c1) || isInvalidCoordinate(c2)) return 0.0;
            pathLength += Projection.Equirectangular.getDistanceInM(c1, c2);
        }
        return pathLength;
    }

    private static boolean isInvalidCoordinate(Coordinate coordinate) {
        return coordinate == null || coordinate.equals(Coordinate.NOWHERE);
    }

    /**
     * Returns a flat local approximation as {east, north} in metres, with both degree-to-metre
     * factors taken at the mean latitude of the two points.
     */
    private static double[] getVectorInM(Coordinate from, Coordinate to) {
        double avgLat = (from.latitude + to.latitude) / 2.0;
        return new double[] {
                (to.longitude - from.longitude)
                        * Projection.Equirectangular.getMPerLongitudeAtLatitude(avgLat),
                (to.latitude - from.latitude) * Projection.Equirectangular.getMPerLatitude(avgLat)
        };
    }

    /**
     * Coincident points give a zero-length vector; NaN is returned for it so the caller can reject
     * the angle.
     */
    private static double getCosineBetween(double[] v1, double[] v2) {
        double magnitude1 = Math.hypot(v1[0], v1[1]);
        double magnitude2 = Math.hypot(v2[0], v2[1]);
        if (magnitude1 == 0.0 || magnitude2 == 0.0) return Double.NaN;

        return (v1[0] * v2[0] + v1[1] * v2[1]) / (magnitude1 * magnitude2);
    }

}
