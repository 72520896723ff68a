package org.cymetix.manager.display.render3d;

import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.Node;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.WorldLayer;

/**
 * A base for 3D renderer implementations.
 */
public abstract class Renderer3D {

    /**
     * Keys for values kept in a node's JavaFX properties map; applyCoordinate stores latitude and
     * longitude under these keys in degrees.
     */
    public static final String PROPERTY_LATITUDE = "latitude";
    public static final String PROPERTY_LONGITUDE = "longitude";
    public static final String PROPERTY_POINT_LIGHT_SCOPE = "pointLightScope";

    /**
     * Possible strategies for creating an icon.
     */
    public enum IconStrategy {
        NORMAL,
        NONE,
        
        /**
         * Use the icon of the object's subtype when it has one, otherwise the icon of its type.
         */
        SUBTYPE,
        
        /**
         * Icon is chosen from the object's current state.
         */
        DYNACOLOR

    }

    /**
     * The way that a border is drawn around boxes.
     */
    public enum BorderType {
        NONE,
        SOLID,
        DASHED
    }

    /**
     * Strategy for displaying an object in any given condition.
     */
    public static class ConditionStrategy {
        /**
         * The constructor sets only the icon, so the strategy stays NORMAL unless it is assigned
         * afterwards.
         */
        public String alt_icon = null;
        public IconStrategy alt_icon_strategy = IconStrategy.NORMAL;

        public ConditionStrategy(String alt_icon) {
            this.alt_icon = alt_icon;
        }
    }

    public static class DynamicMaterial {
        public final CalendarDate cutoverDate; // The date at which the material changes.
        public final Material beforeMaterial; // The material to use before the cutover date.
        public final Material afterMaterial; // The material to use on or after the cutover date.

        public DynamicMaterial(CalendarDate cutoverDate, Material beforeMaterial, Material afterMaterial) {
            this.cutoverDate = cutoverDate;
            this.beforeMaterial = beforeMaterial;
            this.afterMaterial = afterMaterial;
        }

        /**
         * Return the material to use for the given date.
         */
        public Material material(CalendarDate date) {
            // A date equal to the cutover is not before it, so afterMaterial applies from the
            // cutover date on. A null date throws a NullPointerException here.
            return (date.before(cutoverDate) ? beforeMaterial : afterMaterial);
        }
    }

    protected Group createRoot(Coordinate coordinate) {
        Group root = new Group();
        applyCoordinate(root, coordinate);
        return root;
    }

    protected void applyCoordinate(Node node, Coordinate coordinate) {
        // NOWHERE is treated like null: the node gets no latitude or longitude entries at all,
        // rather than zeroes.
        if (node == null || coordinate == null || coordinate == Coordinate.NOWHERE) {
            return;
        }

        // The coordinate holds radians; the properties map gets degrees.
        double latitudeDegrees = Math.toDegrees(coordinate.latitude);
        double longitudeDegrees = Math.toDegrees(coordinate.longitude);
        node.getProperties().put(PROPERTY_LATITUDE, latitudeDegrees);
        node.getProperties().put(PROPERTY_LONGITUDE, longitudeDegrees);

    }

    /**
     * Marks the node as being within the scope of point lighting.
     */
    protected void markPointLit(Node node) {
        if (node == null) return;

        node.getProperties().put(PROPERTY_POINT_LIGHT_SCOPE, Boolean.TRUE);

    }

    public static boolean isPointLit(Node node) {
        // A missing entry reads as null and any value other than Boolean.TRUE counts as not lit,
        // so unmarked nodes return false.
        return (node != null && Boolean.TRUE.equals(node.getProperties().get(PROPERTY_POINT_LIGHT_SCOPE)));
    }

    /**
     * Render the given object in 3D.
     */
    public abstract Group render(RRObject object, boolean isSelected, Location3DRenderer.ViewContext viewContext);

    /**
     * Update an existing 3D render with the current state of the given object.  This method is to be implemented
     * by subclasses in response to updates of the given object.
     */
    public void update(Group previousRender, RRObject object, boolean isSelected, Location3DRenderer.ViewContext viewContext) {
        // Do nothing by default.
    }

    /**
     * Defaults that subclasses may override.
     */
    public WorldLayer getLayer() {
        return WorldLayer.MIDSCALE;
    }

    public double getZoomVisibilityThreshold() {
        return 8;
    }

    public double getZoomDetailsThreshold() {
        return 15;
    }

    public Node toObject3D(RRObject object, Location location, Appearance appearance, CalendarDate date, Consumer<Pattern3DController> controllerRegistry) {
        // Subclasses must override this before it is called; the default always throws.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has not yet implemented toObject3D().");
    }

}
