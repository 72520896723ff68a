/*
 * Describes the type for rows of buildings along a street and supplies Layout, which turns one
 * such object's route into evenly spaced building placements. The private constructor registers
 * owner, tenant, route and arrangement associations. The arrangement associations carry
 * construction, end-of-life and condition events, and placement is limited to Route relationships.
 * Layout walks each segment of the route path in fixed steps measured in meters. At every step it
 * interpolates a position, reuses the segment's heading, and points the placement at one shared
 * StructureData template.
 */
package org.cymetix.model.world.structure;

import java.util.ArrayList;
import java.util.stream.Stream;

import org.cymetix.api.data.Condition;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.util.StateTimelineDurationEstimator;
import org.cymetix.api.relationship.AggregateLayoutEngine;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.Owner;
import org.cymetix.model.world.location.event.Built;
import org.cymetix.model.world.location.event.Retired;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.route.relationship.RouteData;
import org.cymetix.model.world.structure.event.Abandoned;
import org.cymetix.model.world.structure.event.BeginConstruction;
import org.cymetix.model.world.structure.event.Buried;
import org.cymetix.model.world.structure.event.Damaged;
import org.cymetix.model.world.structure.event.Dedicated;
import org.cymetix.model.world.structure.event.Destroyed;
import org.cymetix.model.world.structure.event.Excavated;
import org.cymetix.model.world.structure.event.Explosion;
import org.cymetix.model.world.structure.event.FinishConstruction;
import org.cymetix.model.world.structure.event.Fire;
import org.cymetix.model.world.structure.event.Flooded;
import org.cymetix.model.world.structure.event.Renovated;
import org.cymetix.model.world.structure.event.Ruined;
import org.cymetix.model.world.structure.event.Submerged;
import org.cymetix.model.world.structure.relationship.StructureArrangement;
import org.cymetix.model.world.structure.relationship.StructureData;
import org.cymetix.model.world.structure.relationship.StructureRenderer;
import org.cymetix.model.world.structure.relationship.Tenant;

public class LineOfBuildings extends RRObjectType {
    
    /**
     * This is the single instance, built at class initialization by the private constructor.
     */
    public final static LineOfBuildings TYPE = new LineOfBuildings();
    
    private LineOfBuildings() {
        this.description("A line of equally space similar buildings, such as row houses, that face onto a street.");
        this.icon(Source.getIcon("/org/cymetix/model/world/structure/Building.png"));
        this.renderer(new StructureRenderer());
        this.setDurationEstimator(new StateTimelineDurationEstimator.SimpleDateEstimator(50, 100));
        this.pluralName("Lines of buildings");
        this.associateWith(Owner.class);
        this.associateWith(Tenant.class);
        this.associateWith(Route.class);
        this.associateWith(StructureArrangement.class).add(Built.class).add(BeginConstruction.class).add(FinishConstruction.class);
        this.associateWith(StructureArrangement.class).add(Retired.class).add(Destroyed.class).add(Abandoned.class);
        this.associateWith(StructureArrangement.class).add(Buried.class).add(Damaged.class).add(Dedicated.class).add(Excavated.class).add(Fire.class).add(Explosion.class).add(Flooded.class).add(Renovated.class).add(Ruined.class).add(Submerged.class);
        this.setAllowedLocationRelationshipClass(Route.class);
    }
    
    /**
     * The engine keeps only final fields and local variables, so one instance can lay out any
     * number of routes.
     */
    public static class Layout implements AggregateLayoutEngine<StructureData> {
        
        private final double defaultBuildingFacadeWidth = 15;
        private final double defaultBuildingGap = 3;
        /**
         * Every placement receives this same template by reference. With the defaults above, the
         * formatted pattern is a block from (0,-15.00,0) to (15.00,30.00,3).
         */
        private final StructureData template = new StructureData(null).
                condition(Condition.NORMAL).
                pattern3D(new Pattern3D(String.format("pattern3d = [Unspecified] block (0,%.2f,0) (%.2f,%.2f,3);", -defaultBuildingFacadeWidth, defaultBuildingFacadeWidth, defaultBuildingFacadeWidth*2)));
        
        @Override
        public Stream<AggregateLayoutEngine.Layout<StructureData>> layout(Location location) {
            // The cast requires the location to be a RouteData. Any other Location throws
            // ClassCastException here.
            Path path = ((RouteData)location).route();
            ArrayList<AggregateLayoutEngine.Layout<StructureData>> buildings = new ArrayList<>();
            // The loop visits consecutive coordinate pairs, so a path with fewer than two
            // coordinates returns an empty stream.
            for (int i = 0; i < path.getNumberOfCoordinates() - 1; i++) {
                Coordinate c0 = path.getCoordinate(i);
                Coordinate c1 = path.getCoordinate(i+1);
                double dist = Projection.Mercator.getDistanceInM(c0, c1);
                // The latitude difference is negated, unlike the longitude difference. As a
                // result, a segment heading due east gives 0 and one heading due north gives -π/2.
                double angle = Math.atan2(c0.latitude - c1.latitude, -c0.longitude + c1.longitude);
                // The spacing is 15 + 3 = 18 m between building positions.
                double spacing = defaultBuildingFacadeWidth + defaultBuildingGap;
                // The distance restarts at 0 on every segment, so leftover distance is not carried
                // over, and each segment's first vertex gets a building. For a 40 m segment, d
                // takes the values 0, 18 and 36. A zero-length segment places nothing, which also
                // avoids dividing by dist.
                for (double d = 0; d < dist; d += spacing) {
                    // Latitude and longitude are interpolated linearly by the fraction d/dist. In
                    // the 40 m example the fractions are 0, 0.45 and 0.9, so the segment's end
                    // point itself is never placed.
                    Coordinate c = new Coordinate((1.0 - d/dist)*c0.latitude + (0.0 + d/dist)*c1.latitude, (1.0 - d/dist)*c0.longitude + (0.0 + d/dist)*c1.longitude);
                    buildings.add(new AggregateLayoutEngine.Layout(template, c, angle));
                }
            }
            // Placements are emitted in path order, segment by segment.
            return buildings.stream();
        }
        
    }
    
}
