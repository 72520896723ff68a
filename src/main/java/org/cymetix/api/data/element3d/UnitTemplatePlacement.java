/*
 * resolve is the only entry point. It takes Component values whose bounds fall back to defaults
 * when they are missing or unusable, and returns one Placement of immutable Offset values.
 * Components marked as explicitly positioned always get a zero offset but are still counted in the
 * layout. The running right edge, occupiedMaxX, is shared by the ride and the large equipment, so
 * each large item gets its own lane further along +x.
 */
package org.cymetix.api.data.element3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Derives collision-conscious relative placement for battle unit components.
 * <p>
 * Offsets are computed from the components' bounds: the member stands on zero, a member with a ride
 * sits on it, smaller equipment is held alternately in the right and left hand, and large equipment
 * is placed in a lane beside the member.
 */
public final class UnitTemplatePlacement {

    public static final String GRIP_NODE_NAME = "Grip";

    /**
     * Used when a component's bounds are null or fail isUsable. For example, the default member is
     * 0.4 square and 1.8 tall.
     */
    private static final Bounds DEFAULT_MEMBER = new Bounds(-0.20, -0.20, 0.0, 0.40, 0.40, 1.80);
    private static final Bounds DEFAULT_RIDE = new Bounds(-0.50, -1.20, 0.0, 1.00, 2.40, 1.80);
    private static final Bounds DEFAULT_EQUIPMENT = new Bounds(-0.10, -0.50, 0.0, 0.20, 1.00, 0.20);

    private UnitTemplatePlacement() {
    }

    public static Placement resolve(Component member, Component ride, List<Component> equipment) {
        Bounds m = member.boundsOr(DEFAULT_MEMBER);
        // Lifts the member so its bottom rests on z = 0, so a minZ of -0.1 gives z = 0.1.
        Offset memberOffset = member.offset(0.0, 0.0, -m.minZ);
        // Right edge of everything placed so far. Large equipment starts its lane past this edge.
        double occupiedMaxX = m.maxX() + memberOffset.x;

        Offset rideOffset = null;
        if (ride != null) {
            Bounds rb = ride.boundsOr(DEFAULT_RIDE);
            rideOffset = ride.offset(0.0, 0.0, -rb.minZ);

            // Seat height as a fraction of the ride's height.
            double seatHeightFactor = isAnimalRide(ride) ? 0.72 : 0.45;
            double targetMemberX = rb.centerX();
            double targetMemberY = rb.centerY();
            // With the default animal ride this is 0 + 0 + 1.8 * 0.72 = 1.296.
            double targetMemberBottomZ = rideOffset.z + rb.minZ + rb.height * seatHeightFactor;
            double currentMemberBottomZ = m.minZ;
            // Centres the member on the ride in x and y and puts the point at 52% of its height on
            // the seat. With the default member this gives z = 1.296 - 0.936 = 0.36.
            Offset rideComponentOffset = member.offset(targetMemberX - m.centerX(),
                targetMemberY - m.centerY(), targetMemberBottomZ - (currentMemberBottomZ + m.height * 0.52));
            memberOffset = rideComponentOffset;
            // The right edge must cover both the ride and the member on top of it.
            occupiedMaxX = Math.max(rb.maxX() + rideOffset.x, m.maxX() + rideComponentOffset.x);
        }

        int heldEquipment = 0;
        List<EquipmentPlacement> placements = new ArrayList<>();
        for (Component item : equipment) {
            Bounds b = item.boundsOr(DEFAULT_EQUIPMENT);
            if (isLargeEquipment(item, b)) {
                // A lane 0.6 past the occupied edge. Subtracting minX puts the item's left edge in
                // the lane, so an edge of 0.2 and a minX of -1 give an x offset of 1.8.
                double crewLaneX = occupiedMaxX + 0.60;
                double y = memberOffset.y + m.centerY() - b.centerY();
                Offset attached = item.offset(crewLaneX - b.minX, y, -b.minZ);
                // Moves the edge so that the next large item lands beyond this one.
                occupiedMaxX = Math.max(occupiedMaxX, attached.x + b.maxX());
                placements.add(new EquipmentPlacement(item.explicitlyPositioned
                    ? Attachment.EXPLICIT : Attachment.BESIDE_MEMBER, attached));
                continue;
            }

            // Only hand-held items advance the counter, so the first goes to the right hand and
            // the second to the left, whatever large items come between them. Explicit items still
            // take a hand slot.
            Attachment attachment = heldEquipment++ % 2 == 0
                ? Attachment.RIGHT_HAND : Attachment.LEFT_HAND;
            // The right hand sits at the member's max x and the left at its min x, both moved by
            // the member's offset.
            double handX = attachment == Attachment.RIGHT_HAND ? m.maxX() : m.minX;
            double targetX = memberOffset.x + handX;
            double targetY = memberOffset.y + m.centerY();
            // The grip height is 65% of the member's height, and the item's centre is moved onto
            // it. With the default unridden member this is 1.17.
            double targetZ = memberOffset.z + m.minZ + m.height * 0.65;
            Offset attached = item.offset(targetX - b.centerX(), targetY - b.centerY(), targetZ - b.centerZ());
            placements.add(new EquipmentPlacement(item.explicitlyPositioned ? Attachment.EXPLICIT : attachment,
                attached));
        }
        return new Placement(memberOffset, rideOffset, placements);
    }

    private static boolean isAnimalRide(Component ride) {
        // assetNames is already lower case, and matches needs the whole string to match, hence the
        // .* on each side.
        return ride.assetNames.matches(".*(species/|horse|camel|elephant|donkey|mule).*");
    }

    private static boolean isLargeEquipment(Component equipment, Bounds b) {
        // The name lists are checked before size, so a name containing both cannon and sword
        // counts as large.
        if (equipment.assetNames.matches(".*(artillery|cannon|bombard|howitzer|catapult|trebuchet|ballista).*")) {
            return true;
        }
        if (equipment.assetNames.matches(".*(sword|musket|rifle|pistol|bow|spear|lance|bayonet).*")) {
            return false;
        }
        // The longest side must exceed 1.8 and the area must exceed 1.2. So 2.0 by 0.7 is large,
        // and 2.0 by 0.5 is not.
        return Math.max(b.width, b.depth) > 1.8 && b.width * b.depth > 1.2;
    }

    public enum Attachment {
        RIGHT_HAND,
        LEFT_HAND,
        BESIDE_MEMBER,
        EXPLICIT;

        public boolean isHand() {
            return this == RIGHT_HAND || this == LEFT_HAND;
        }

        public boolean matchesNodeName(String nodeName) {
            // Only hand attachments can match a node.
            if (nodeName == null || !isHand()) {
                return false;
            }
            // Removing non-alphanumerics turns Hand_R into handr and Right Hand into righthand.
            // Matching is then done by suffix.
            String normalized = nodeName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (this == RIGHT_HAND) {
                return normalized.endsWith("righthand") || normalized.endsWith("handr")
                    || normalized.endsWith("rhand");
            }
            return normalized.endsWith("lefthand") || normalized.endsWith("handl")
                || normalized.endsWith("lhand");
        }
    }

    public static final class Bounds {
        public final double minX;
        public final double minY;
        public final double minZ;
        public final double width;
        public final double depth;
        public final double height;

        public Bounds(double minX, double minY, double minZ, double width, double depth, double height) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.width = width;
            this.depth = depth;
            this.height = height;
        }

        public double maxX() {
            return minX + width;
        }

        public double centerX() {
            return minX + width / 2.0;
        }

        public double centerY() {
            return minY + depth / 2.0;
        }

        public double centerZ() {
            return minZ + height / 2.0;
        }

        /**
         * A zero width or depth is accepted but a zero height is not. Any NaN or infinite field
         * makes the bounds unusable.
         */
        private boolean isUsable() {
            return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
                && Double.isFinite(width) && Double.isFinite(depth) && Double.isFinite(height)
                && width >= 0.0 && depth >= 0.0 && height > 0.0;
        }
    }

    public static final class Offset {
        /**
         * Shared result for every explicitly positioned component.
         */
        public static final Offset ZERO = new Offset(0.0, 0.0, 0.0);
        public final double x;
        public final double y;
        public final double z;

        public Offset(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static final class EquipmentPlacement {
        public final Attachment attachment;
        public final Offset offset;

        private EquipmentPlacement(Attachment attachment, Offset offset) {
            this.attachment = attachment;
            this.offset = offset;
        }
    }

    public static final class Placement {
        public final Offset member;
        public final Offset ride;
        public final List<EquipmentPlacement> equipment;

        private Placement(Offset member, Offset ride, List<EquipmentPlacement> equipment) {
            this.member = member;
            this.ride = ride;
            // Callers get a read-only view of the equipment placements.
            this.equipment = Collections.unmodifiableList(equipment);
        }
    }

    public static final class Component {
        private final String assetNames;
        public final Bounds bounds;
        public final boolean explicitlyPositioned;

        public Component(String assetNames, Bounds bounds, boolean explicitlyPositioned) {
            // A null name becomes an empty string, so the regex checks never see null.
            this.assetNames = assetNames == null ? "" : assetNames.toLowerCase(Locale.ROOT);
            this.bounds = bounds;
            this.explicitlyPositioned = explicitlyPositioned;
        }

        private Bounds boundsOr(Bounds fallback) {
            return bounds != null && bounds.isUsable() ? bounds : fallback;
        }

        private Offset offset(double x, double y, double z) {
            // An explicitly positioned component keeps its authored position, and the computed
            // offset is discarded.
            return explicitlyPositioned ? Offset.ZERO : new Offset(x, y, z);
        }
    }
}
