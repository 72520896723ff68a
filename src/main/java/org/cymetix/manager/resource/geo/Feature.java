/*
 * Holds one geographic feature as a case-insensitive property map, a mutable list of locations and
 * a time span, and turns it into an editable tree for the sidebar. Edits made in that tree come
 * back through set, which writes renamed or retyped values into the property map or into nested
 * JSON values. Features can also be built from a model object's state on a given date. The display
 * name is resolved once from the properties and then cached.
 */
package org.cymetix.manager.resource.geo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.PropertiesIgnoreCase;
import org.cymetix.manager.resource.layout.RecordSource;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.util.Pair;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.relationship.LocationData;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.location.relationship.TerritoryData;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * A geographic feature.
 */
@SuppressWarnings("WeakerAccess")
public class Feature {

    /**
     * When passed to a constructor, the caller's map is kept as is, so changes on either side are
     * seen by both.
     */
    public final PropertiesIgnoreCase properties;
    /**
     * Constructors that take a list keep that same list. Those that take one location wrap it in a
     * new mutable list, and List.of throws on a null location.
     */
    public final ArrayList<Location> geometry;
    /**
     * Set to When.ALWAYS by every constructor that does not take a time span.
     */
    public When when;

    /**
     * Only fromRRObject sets this in the code here.
     */
    public transient RecordSource source;

    public Feature() {
        this.properties = new PropertiesIgnoreCase();
        this.geometry = new ArrayList<>();
        this.when = When.ALWAYS;
    }

    public Feature(Location geometry) {
        this.properties = new PropertiesIgnoreCase();
        this.geometry = new ArrayList<>(List.of(geometry));
        this.when = When.ALWAYS;
    }

    public Feature(ArrayList<Location> geometry) {
        this.properties = new PropertiesIgnoreCase();
        this.geometry = geometry;
        this.when = When.ALWAYS;
    }

    public Feature(Location geometry, When when) {
        this.properties = new PropertiesIgnoreCase();
        this.geometry = new ArrayList<>(List.of(geometry));
        this.when = when;
    }

    public Feature(String name, Location geometry) {
        this.properties = new PropertiesIgnoreCase();
        this.geometry = new ArrayList<>(List.of(geometry));
        this.properties.put("Name", name);
        this.when = When.ALWAYS;
    }

    public Feature(String name, ArrayList<Location> geometry) {
        this.properties = new PropertiesIgnoreCase();
        this.geometry = geometry;
        this.properties.put("Name", name);
        this.when = When.ALWAYS;
    }

    public Feature(String name, Location geometry, When when) {
        this.properties = new PropertiesIgnoreCase();
        this.geometry = new ArrayList<>(List.of(geometry));
        this.properties.put("Name", name);
        this.when = when;
    }

    public Feature(PropertiesIgnoreCase properties, Location geometry) {
        this.properties = properties;
        this.geometry = new ArrayList<>(List.of(geometry));
        this.when = When.ALWAYS;
    }

    public Feature(PropertiesIgnoreCase properties, ArrayList<Location> geometry) {
        this.properties = properties;
        this.geometry = geometry;
        this.when = When.ALWAYS;
    }

    public Feature(PropertiesIgnoreCase properties, ArrayList<Location> geometry, When when) {
        this.properties = properties;
        this.geometry = geometry;
        this.when = when;
    }

    /**
     * Filled lazily by name() or directly by name(String). Once it is set, later property edits do
     * not change the returned name.
     */
    private String name_cached = null;

    /**
     * Keys are tried in the order name, title, label, id, toponym, type, ignoring case, and the
     * first present key supplies the name. If none is present, or its value is null, a random
     * label such as "[Feature][4821337]" with a number below 10,000,000 is used. Unnamed features
     * therefore get a fresh label per instance.
     */
    public String name() {
        if (name_cached != null) {
            return name_cached;
        }
        if (properties != null) {
            try {
                if (properties.containsKeyIgnoreCase("name")) {
                    name_cached = properties.getPropertyIgnoreCase("name");
                } else if (properties.containsKeyIgnoreCase("title")) {
                    name_cached = properties.getPropertyIgnoreCase("title");
                } else if (properties.containsKeyIgnoreCase("label")) {
                    name_cached = properties.getPropertyIgnoreCase("label");
                } else if (properties.containsKeyIgnoreCase("id")) {
                    name_cached = properties.getPropertyIgnoreCase("id");
                } else if (properties.containsKeyIgnoreCase("toponym")) {
                    name_cached = properties.getPropertyIgnoreCase("toponym");
                } else if (properties.containsKeyIgnoreCase("type")) {
                    name_cached = properties.getPropertyIgnoreCase("type");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (name_cached == null) {
            name_cached = "[Feature][%d]".formatted((int) (Math.random() * 10000000));
        }
        return name_cached;
    }

    /**
     * Overrides only the cached display name; the property map is not updated.
     */
    public void name(String name) {
        name_cached = name;
    }

    @Override
    public String toString() {
        return "Feature: " + name();
    }

    public EditableTreeNode toTreeNode() {
        return toTreeNode(false);
    }

    /**
     * Builds a feature node with children geometry, properties and, when the span is non-empty,
     * when. If alwaysIncludeWhen is true, an ALWAYS node is added for a null or empty span.
     */
    public EditableTreeNode toTreeNode(boolean alwaysIncludeWhen) {
        var featurenode = new EditableTreeNode(this)
                .hasPopupMenu(true)
                .linkedItem(this);
        var geometrynode = new EditableTreeNode("geometry")
                .hasCustomEditor(true);
        // Adds one child per location, in list order.
        this.geometry.stream()
                .map(loc -> createGeometryNode(loc))
                .forEach(node -> geometrynode.add(node));
        featurenode.add(geometrynode);
        var propertynode = new EditableTreeNode("properties").canAddElement(true);
        properties.entrySet().stream()
                .map(e -> createPropertyNode(e.getKey().toString(), e.getValue()).linkedItem(e))
                .forEach(node -> propertynode.add(node));
        featurenode.add(propertynode);
        if (this.when != null && !this.when.isEmpty()) {
            featurenode.add(this.when.toTreeNode());
        } else if (alwaysIncludeWhen) {
            featurenode.add(When.ALWAYS.toTreeNode());
        }
        return featurenode;
    }

    /**
     * Cases are tested top to bottom. Regions and paths become a node labelled with the vertex
     * count, e.g. "4 vertices", with one unlinked child per coordinate. Movements and coordinates
     * become linked leaf nodes, and any other location gets a plain "location" label. A null
     * location throws, as a pattern switch without a null case does.
     */
    private EditableTreeNode createGeometryNode(Location loc) {
        EditableTreeNode node;
        switch (loc) {
        case MovementData md -> node = new EditableTreeNode(md).linkedItem(md);
        case Coordinate c -> node = new EditableTreeNode(c).linkedItem(c);
        case Region rd -> {
            var listnode = new EditableTreeNode(rd.getNumberOfBorderCoordinates() + " vertices").linkedItem(rd);
            rd.getBorderAsCoordinates().forEach(c -> listnode.add(new EditableTreeNode(c)));
            node = listnode;
        }
        case Path pd -> {
            var listnode = new EditableTreeNode(pd.getNumberOfCoordinates() + " vertices").linkedItem(pd);
            pd.getPathAsCoordinates().forEach(c -> listnode.add(new EditableTreeNode(c)));
            node = listnode;
        }
        default -> node = new EditableTreeNode("location");
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private EditableTreeNode createPropertyNode(String name, Object value) {
        // The label pairs the key with the value's text, so a null value throws here before any
        // child is built.
        EditableTreeNode node = new EditableTreeNode(new Pair(name, value.toString()))
                .hasPopupMenu(true);
        switch (value) {
        // Lists get one text child per element, JSON arrays an index-keyed pair per element and
        // JSON objects a key-keyed pair per member. Scalar values get no children.
        case List list -> list.forEach(e -> {
            EditableTreeNode node_list = new EditableTreeNode(e.toString());
            node.add(node_list);
        });
        case JSONArray value_a -> {
            for (int i = 0; i < value_a.length(); i++) {
                // Under a key named datetimes (ignoring case), each entry that parses as ISO 8601
                // is shown as a date and otherwise as its text. An entry that throws while parsing
                // is logged and left out.
                if ("datetimes".equalsIgnoreCase(name)) {
                    try {
                        EditableTreeNode node_a = new EditableTreeNode(new Pair("" + i, CalendarDate.fromISO8601String(value_a.get(i).toString()).<Object>map(d -> d).orElse(value_a.get(i).toString())));
                        node.add(node_a);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    EditableTreeNode node_a = new EditableTreeNode(new Pair("" + i, value_a.opt(i)));
                    node.add(node_a);
                }
            }
        }
        case JSONObject value_o -> value_o.keys().forEachRemaining(key_o -> {
            EditableTreeNode node_o = new EditableTreeNode(new Pair(key_o.toString(), value_o.opt(key_o.toString())));
            node.add(node_o);
        });
        default -> {
        }
        }
        return node;
    }

    public void set(Object grandparent, Object parent, Pair oldValue, Pair newValue) {
        try {
            // Numeric-looking text becomes a Double when it starts with a digit or '-' and
            // contains no '/' or '$'. For example "-3.5" becomes -3.5 and "1e3" becomes 1000.0,
            // while "12/4" stays text and "12ab" fails to parse and stays text.
            String k = newValue.key().toString();
            Object v = newValue.value();
            if (v instanceof String vs && !vs.isEmpty() && (Character.isDigit(vs.charAt(0)) || vs.charAt(0) == '-') && !vs.contains("/")
                    && !vs.contains("$")) {
                try {
                    v = Double.valueOf(vs);
                } catch (NumberFormatException e) {

                }
            }
            // A top-level property is renamed by removing the old key and then putting the new
            // one, so an unchanged key is simply overwritten. Numbers are stored as double.
            if ("properties".equals(parent)) {
                properties.remove(oldValue.getKey());
                if (v instanceof Number vn) {
                    properties.put(k, vn.doubleValue());
                } else {
                    properties.put(k, v);
                }
            } else if ("properties".equals(grandparent)) {
                Object property1 = properties.get(parent);
                if (property1 instanceof JSONObject property1o) {
                    property1o.remove(oldValue.getKey().toString());
                    if (v instanceof Number vn) {
                        property1o.put(k, vn.doubleValue());
                    } else {
                        property1o.put(k, v);
                    }
                } else if (property1 instanceof JSONArray property1a) {
                    if (v instanceof Number vn) {
                        property1a.put(Integer.parseInt(k), vn.doubleValue());
                    } else {
                        property1a.put(Integer.parseInt(k), v);
                    }
                }
            } else if ("when".equals(parent)) {
            }
        } catch (Exception ex) {
            // Any failure, such as a bad index, is shown as a warning dialog instead of
            // propagating.
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Can not modify this property", JOptionPane.WARNING_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * Returns a feature representing this object on the chosen date
     * @param o The object to represent as a feature
     * @param date The date of state
     * @return A feature corresponding to this object on the chosen date
     */
    public static Feature fromRRObject(RRObject o, CalendarDate date) {
        // Nation objects are refused unless running in development mode.
        if (o.type() == Nation.TYPE && !IOUtilities.isDevelopment()) {
            throw new IllegalArgumentException("Can not convert this object.");
        }
        Feature f = new Feature();
        // The type and color properties carry the object's type and its color as hex text, and the
        // time span is pinned to the requested date.
        f.properties.put("name", o.name().getReferenceSpelling());
        f.properties.put("type", o.type().toString());
        f.properties.put("color", o.color().toHex());
        f.when = new When(date);
        // The geometry comes from the object's state on that date. A territory contributes only
        // its first region, a route its route and location data its location. Any other kind
        // leaves the geometry list empty.
        Location loc = switch(o.stateOn(date).location()) {
            case TerritoryData td -> td.regions().get(0);
            case RouteData rd ->  rd.route();
            case LocationData ld -> ld.location();
            case MovementData md -> md;
            case Coordinate c -> c;
            default -> null;
        };
        if (loc != null) {
            f.geometry.add(loc);
        }
        // Records the originating object as this feature's source.
        f.source = new RecordSource.RRObjectSource(o);
        return f;
    }

    /**
     * Determines if any of the geometries are regions that contain the specified coordinate.
     *
     * @param c The coordinate to test
     * @return True if any region of this feature contains the specified coordinate
     */
    public boolean contains(Coordinate c) {
        // Only Region geometries are tested, so points, paths and movements never contain a
        // coordinate, and an empty geometry list gives false.
        return geometry.stream()
                .filter(g -> g instanceof Region)
                .map(g -> (Region) g)
                .anyMatch(r -> r.contains(c));
    }

}
