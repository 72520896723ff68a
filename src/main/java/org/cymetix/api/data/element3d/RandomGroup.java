/*
 * Scatters up to 200 locations at random inside a territory's main region and serves them by index
 * as this group's instances. Locations are offsets in meters from the region's center; they are
 * drawn inside the region's bounding box and kept only when the territory contains them. Child
 * elements are handled apart from these locations: add skips null, and move, rotate and scale are
 * passed to each child, with rotate and scale using this group as the default origin.
 */
package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Projection;
import org.cymetix.model.world.location.relationship.TerritoryData;

public class RandomGroup extends AggregateGroup implements Serializable {

    /**
     * Excluded from JSON binding; null when the group is built without a territory, which leaves
     * it with no instances.
     */
    @JsonbTransient
    private final TerritoryData linkedTerritoryData;

    public ArrayList<CoordinateRelativePosition> virtualobjectslocations = new ArrayList<>();

    public RandomGroup() {
        linkedTerritoryData = null;
    }

    public RandomGroup(TerritoryData td) {
        this(td, new Random());
    }

    /**
     * A null random is replaced by a new one; passing a seeded Random makes the placement
     * repeatable.
     */
    public RandomGroup(TerritoryData td, Random random) {

        this.linkedTerritoryData = td;
        initInstances(200, random == null ? new Random() : random);
    }

    public TerritoryData territory() {
        return linkedTerritoryData;
    }

    @Override
    public int instances() {
        return virtualobjectslocations.size();
    }

    @Override
    public CoordinateRelativePosition location(int instanceid, CoordinateRelativePosition position) {
        // The position argument is not used. The stored object itself is returned, and an id
        // outside 0 to instances()-1 makes the list throw.
        return virtualobjectslocations.get(instanceid);
    }

    private void initInstances(int n, Random random) {
        virtualobjectslocations.clear();
        if (linkedTerritoryData == null || linkedTerritoryData.getMainRegion() == null) {
            // no territory region to place instances in
            return;
        }
        // @IMPROVE: cleaner to use the bounds center than the coordinate center, i guess? woudln't it just make it
        // exceed the region bounds if the center doesn't match the bounds center?
        Coordinate c_center = linkedTerritoryData.getMainRegion().getCenter();
        CoordinateBounds bounds = linkedTerritoryData.getMainRegion().getBounds();
        // The box size is converted to meters using the spacing at the center's latitude.
        double bounds_x_in_meters = bounds.getWidth() * Projection.Equirectangular.getMPerLongitudeAtLatitude(c_center.latitude);
        double bounds_y_in_meters = bounds.getHeight() * Projection.Equirectangular.getMPerLatitude(c_center.latitude);
        long attempts = 0;
        // A long, so n times 1000 cannot overflow. With n = 200 the cap is 200,000 draws, after
        // which the list may hold fewer than n points.
        long maxAttempts = (long) n * 1000;
        for (int i = 0; i < n && attempts < maxAttempts; i++) {
            attempts++;
            // get a random loc in the target region
            float i_dx = (float) ((random.nextDouble() - 0.5) * bounds_x_in_meters);
            float i_dy = (float) ((random.nextDouble() - 0.5) * bounds_y_in_meters);
            CoordinateRelativePosition i_crp = new CoordinateRelativePosition(i_dx, i_dy, 0);

            // check if coord is in the territory region
            Coordinate i_c = new Coordinate(c_center, i_crp);
            if (linkedTerritoryData.contains(i_c)) {
                // add the loc or reloop
                virtualobjectslocations.add(i_crp);
            } else {
                // The rejected draw is retried. The loop ends once n points have been
                // accepted or the attempt limit is reached.
                i--;
            }
        }

    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public String toFactoidFormat(boolean showBlankValues) {
        // toString is empty, so the result starts with a space before the inherited text.
        return "%s %s".formatted(toString(), super.toFactoidFormat(showBlankValues));
    }

    @Override
    public RandomGroup add(Element3D element) {
        if (element != null) {
            elements.add(element);
        }
        return this;
    }

    @Override
    public void move(float dx, float dy) {
        for (Element3D e : elements) {
            e.move(dx, dy);
        }
    }

    /**
     * A null origin becomes this group, so the children turn about one shared point instead of
     * each about itself.
     */
    @Override
    public void rotate(double deltaAngle, Element3D origin) {
        if (origin == null) {
            origin = this;
        }
        for (Element3D e : elements) {
            e.rotate(deltaAngle, origin);
        }
    }

    @Override
    public void scaleX(float percentScale, Element3D origin) {
        if (origin == null) {
            origin = this;
        }
        for (Element3D e : elements) {
            e.scaleX(percentScale, origin);
        }
    }

    @Override
    public void scaleY(float percentScale, Element3D origin) {
        if (origin == null) {
            origin = this;
        }
        for (Element3D e : elements) {
            e.scaleY(percentScale, origin);
        }
    }
}
