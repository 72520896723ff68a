/*
 * Holds a 3D pattern as a list of Element3D, some of them groups with their own children, built
 * either directly or lazily from a compact text form kept in asString. Readers such as getElements
 * and getElementsNodeIterator parse that text when the list is empty, and toFactoidFormat writes
 * the list back as text, so the text and the list are two views that are not kept in step
 * automatically. Helper methods find, add and move elements between groups. Bounds, a rendered
 * image and the shadow for one angle are cached in transient fields. clone and the static
 * clone(Element3D) build deep copies by element type.
 */
package org.cymetix.api.data.element3d;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.VolatileImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.material.Material;

/**
 * This is actually much closer to a parsed Element3D tree than a simple Pattern3D of dots.
 */
public class Pattern3D implements Serializable {

    /**
     * Starts with an empty list and no text, so isEmpty returns true.
     */
    public Pattern3D() {
        
    }
    
    /**
     * Stores the text only; the element list stays empty until parse runs, either directly or
     * through getElements, toFactoidFormat and the other readers.
     */
    public Pattern3D(String asString) {
        this.asString = asString;
    }
    
    /**
     * A null element gives an empty pattern rather than a list that holds null.
     */
    public Pattern3D(Element3D element) {
        if (element != null)
            elements.add(element);
    }
    
    /**
     * Goes through add, which appends each element to the top-level list in order; a null list
     * throws NullPointerException from the loop.
     */
    public Pattern3D(List<Element3D> elements) {
        add(elements);
    }
    
    /**
	 * Creates an unparsed pattern from factoid text.
	 */
    public static Pattern3D fromFactoidFormat(String value) {
        return new Pattern3D(value);
    }
    
    /**
     * Source text for parse, which reads it only while the element list is empty; add, addToNode
     * and changeNodes leave it as it was, and removeAll sets it to an empty string.
     */
    public String asString = null;
    
    /**
     * Set when any token throws during parse; parsing carries on with the next token instead of
     * stopping.
     */
    private transient boolean hadParseError = false;
    
    /**
     * Transient, so after deserialization this is false again; the next parse keeps any restored
     * elements and rebuilds from asString only when there are none.
     */
    private transient boolean isParsed = false;
    
    /*
     * Parses asString into elements. The text is a sequence of element keywords
     * (square, block, polygon, model, ...), optional [material] prefixes and
     * parenthesized coordinates; each element is closed by ';'.
     */
    public void parse() throws IllegalArgumentException {
        // Once parsed, later calls return here, so emptying the list afterwards and calling
        // getElements does not rebuild it from asString.
        if (isParsed) {
            return;
        }

        // A pattern that already holds elements, with or without text, keeps its elements instead
        // of being cleared.
        if (elements != null && !elements.isEmpty()) {
            isParsed = true;
            return;
        }

        // Otherwise the list is built from the text.
        elements.clear();

        // The element being built between its keyword and its closing ';'. While it is null, a
        // bracket sets the material, and a '(' token falls through to the keyword switch, where it
        // matches nothing.
        Element3D c = null;
        
        // Carries over from element to element until the next bracket changes it, and is applied
        // to each Volume and each new PrimitiveGroup when they close.
        Material currentMaterial = Material.Unspecified;
        
        // Consecutive primitives share this group; it is reset to null by a material change or by
        // closing a non-primitive element.
        PrimitiveGroup currentPrimitiveGroup = null;

        // Number of coordinate tuples seen in the current element: 1 is position, 2 size, 3
        // rotation, or a vertex row index for Triangle and Quad.
        int parenthesisCount = 0;

        // Removes spaces after commas and after '(' so that a tuple such as "( 1, 2, 3)" becomes
        // "(1,2,3)" and is not split below; null text is treated as empty.
        String asString_adjusted = (asString == null ? "" : asString)
                .replace(", ", ",")
                .replace("( ", "(")
                .trim();
        // Closes a trailing element that has no ';', e.g. "block (0,0,0)" becomes "block (0,0,0);"
        // so the block is still added.
        if (!asString_adjusted.endsWith(";")) {
            asString_adjusted = asString_adjusted + ";";
        }

        // Splits on whitespace that is next to one of ( ) [ ] ; or that follows "deployment";
        // spaces between plain words are kept. E.g. "[roofShingles] block (0,0,0) (2,2,3);" gives
        // "[roofShingles]", "block", "(0,0,0)", "(2,2,3);".
        String[] keys = asString_adjusted.split("\\s(?=[()\\[\\];])|(?<=[()\\[\\];])\\s|(?<=deployment)\\s");

        for (String s : keys) {
            // Each token is tried on its own, so a bad token loses only itself while the element
            // under construction keeps its state.
            try {
                boolean closeFlag = false;
                
                s = s.trim();
                
                // The token's own content is applied first and the element is closed at the end of
                // this pass, so "(2,2,3);" still sets the size before closing.
                if (s.endsWith(";")) {
                    closeFlag = true;

                    s = s.substring(0, s.length() - 1);
                }

                if (s.startsWith("[")) {

                    // Text between '[' and the first ']'; a token without ']' throws here and is
                    // skipped.
                    String mname = s.substring(1, s.indexOf(']'));
                    
                    // What a bracket means depends on the element being built: a material outside
                    // an element or in most elements, a model source inside a model, and nothing
                    // inside a deployment.
                    switch (c) {
                        case null -> {
                            // The first letter is upper-cased so "[roofShingles]" resolves to
                            // Material.RoofShingles; an unknown name throws from valueOf, and the
                            // material and group stay as they were.
                            mname = mname.substring(0, 1).toUpperCase() + mname.substring(1);
                            currentMaterial = Material.valueOf(mname);
                            // Dropping the group makes the next primitive start a new group with
                            // the new material instead of joining one with the old material.
                            currentPrimitiveGroup = null;
                        }
                        // Stored exactly as written, without the upper-casing applied to material
                        // names, and the current material is left unchanged.
                        case Model model -> model.gltfModelSource = mname;
                        
                        
                        case Deployment deployment -> {
                            //nothing happens here really, already captured in the asString
                            
                        }
                        // A bracket inside an open element still takes effect for that element,
                        // because the material is only applied when the element closes.
                        default -> {
                            mname = mname.substring(0, 1).toUpperCase() + mname.substring(1);
                            currentMaterial = Material.valueOf(mname);
                            currentPrimitiveGroup = null;
                        }
                    }
                    
                }

                else if (s.startsWith("(") && c != null) {
                    // Counted before the tuple is read, so a tuple that fails to parse still uses
                    // up its slot and the next tuple goes to the following slot.
                    parenthesisCount++;

                    CoordinateRelativePosition sc = CoordinateRelativePosition.fromFactoidFormat(s);
                    if (sc == null) {
                        throw new IllegalArgumentException();
                    }
                    
                    switch (c) {
                        case Polygon polygon -> {
                            // The first point starts the path and each later point adds a line to
                            // it; the path is closed when the ';' arrives.
                            if (polygon.pointsAsPath2D == null) {
                                polygon.pointsAsPath2D = new Path2D.Double();
                                polygon.pointsAsPath2D.moveTo(sc.dx, sc.dy);
                            }
                            else {
                                polygon.pointsAsPath2D.lineTo(sc.dx, sc.dy);
                            }
                        }
                        case Triangle triangle -> {
                            // The nth tuple fills row n-1 with x, y and z, and sync runs after
                            // each vertex; e.g. the third tuple of a triangle writes row 2.
                            triangle.elements[parenthesisCount-1][0] = sc.dx;
                            triangle.elements[parenthesisCount-1][1] = sc.dy;
                            triangle.elements[parenthesisCount-1][2] = sc.dz;
                            triangle.sync();
                        }
                        case Quad quad -> {
                            quad.elements[parenthesisCount-1][0] = sc.dx;
                            quad.elements[parenthesisCount-1][1] = sc.dy;
                            quad.elements[parenthesisCount-1][2] = sc.dz;
                            quad.sync();
                        }
                        default -> {
                            // Up to three tuples are read; a fourth or later tuple matches no case
                            // and is ignored.
                            switch(parenthesisCount) {
                                case 1:
                                    c.setRelativePosition(sc.dx, sc.dy, sc.dz);
                                    break;

                                case 2:
                                    c.setSize(sc.dx, sc.dy, sc.dz);
                                    break;

                                case 3:
                                    c.setRotation(sc.dx, sc.dy, sc.dz);
                                    break;
                            }
                        }
                    }
                }
                else if (c instanceof Deployment deployment && (s.contains("x") || s.startsWith("squ"))) {
                    // Reached only for a token that is not a bracket or a tuple while a Deployment
                    // is open, e.g. "3x4" from "deployment 3x4;", which the split separates using
                    // the "deployment" lookbehind.
                    deployment.setLayout(s);
                }
                
                
                else {
                    
                    // An unknown word leaves c unchanged. A known keyword replaces any element
                    // that is still open, so an element without its ';' is dropped.
                    switch (s) {
                        case "square" -> c = new Square();
                        case "circle" -> c = new Circle();
                        case "block" -> c = new Block();
                        case "cylinder" -> c = new Cylinder();
                        case "ramp" -> c = new Ramp();
                        
                        case "triangle" -> c = new Triangle();
                        case "quad" -> c = new Quad();
                        case "polygon" -> c = new Polygon();
                        
                        case "model" -> c = new Model();
                        case "deployment" -> c = new Deployment();

                        case "blockgroup" -> c = new BlockGroup();
                        case "edgegroup" -> c = new EdgeGroup();
                        case "randomgroup" -> c = new RandomGroup();
                    }
                    
                }

                if (closeFlag) {
                    if (c != null) {
                        
                        if (c instanceof Volume volume) {
                            // Volumes take the material current at their ';'.
                            volume.material(currentMaterial);
                        }
                        
                        if (c instanceof Polygon polygon) {
                            polygon.pointsAsPath2D.closePath();
                            polygon.sync();
                        }
                        
                        // Primitives closed one after another share one PrimitiveGroup, which
                        // joins the top-level list when its first member closes, so the group
                        // keeps the position of its first primitive. E.g. "triangle ...; quad
                        // ...;" yields one group holding both.
                        if (c instanceof Primitive) {
                            if (currentPrimitiveGroup == null) {
                                currentPrimitiveGroup = new PrimitiveGroup();
                                currentPrimitiveGroup.material(currentMaterial);
                                elements.add(currentPrimitiveGroup); //BATCHING ALL IN GROUP BEGINNING
                            }
                            currentPrimitiveGroup.add(c);
                        } else {
                            // A non-primitive ends the batch, so a primitive after it starts a new
                            // group and the text order is kept.
                            currentPrimitiveGroup = null;
                            elements.add(c);
                        }
                    }
                    // If no keyword was recognised, c is still null here and nothing is added for
                    // that segment.
                    c = null;
                    parenthesisCount = 0;
                }
            } catch (Exception ex) {
                // Only the message and stack trace are printed; the first 100 characters of the
                // text identify which pattern failed.
                hadParseError = true;
                System.out.println("Pattern3D can not parse an Element3D value from factoid text: "+(asString.substring(0,Math.min(100,asString.length()))));
                ex.printStackTrace();
                
            }
        }

        // Set even when some tokens failed, so a partly parsed pattern is not parsed again.
        isParsed = true;
    }

    @Override
    public String toString() {
        // Returns the text form, which may trigger parsing first.
        return toFactoidFormat();
    }
    
    public String toFactoidFormat() {
        // Called for its side effect: it parses the text when the list is empty and the text is
        // longer than 5 characters.
        getElements(); //parse
        
        StringBuilder b = new StringBuilder();
        
        // Passed through every recursive call so that a material bracket is written only when the
        // material changes between volumes in writing order, across group boundaries.
        Material lastMaterialWritten = null;
        for (Element3D element: this.elements) {
            lastMaterialWritten = toFactoidFormat_recursive(b, element, lastMaterialWritten);
        }
        
        return b.toString();
    }
    
    /**
     * Appends one element, or a group's children, and returns the material last written so the
     * caller can thread it on.
     */
    private Material toFactoidFormat_recursive(StringBuilder b, Element3D element, Material lastMaterialWritten) {
        if (element instanceof Volume volume) {
            // E.g. volumes with Unspecified, RoofShingles, RoofShingles write nothing for the
            // first one, "[RoofShingles] " before the second, and nothing before the third. Only
            // the first volume, with no material written yet, is skipped when its material is null
            // or Unspecified.
            if (lastMaterialWritten == null || lastMaterialWritten != volume.material()) {
                if (lastMaterialWritten != null || volume.material() != null && volume.material() != Material.Unspecified) {
                    b
                        .append("[")
                        .append(volume.material())
                        .append("] ");
                }
                lastMaterialWritten = volume.material();
            }
        }
        
        // Each specific case sits before the broader type it belongs to, e.g. Cylinder before
        // Block and Square, Circle and Polygon before Footprint; Java rejects a case that an
        // earlier case dominates.
        switch (element) {
            case Model model -> b.append("model").append(" ").append(model.toFactoidFormat()).append("; ");
            case Deployment deployment -> b.append("deployment").append(" ").append(deployment.toFactoidFormat()).append("; ");

            // These groups write their own content through toFactoidFormat(false), trimmed so that
            // "; " follows directly.
            case BlockGroup group -> b.append("blockgroup").append(" ").append(group.toFactoidFormat(false).trim()).append("; ");
            case EdgeGroup group -> b.append("edgegroup").append(" ").append(group.toFactoidFormat(false).trim()).append("; ");
            case RandomGroup group -> b.append("randomgroup").append(" ").append(group.toFactoidFormat(false).trim()).append("; ");

            case Polygon polygon -> b.append("polygon").append(" ").append(polygon.toFactoidFormat()).append("; ");
            case Square block -> b.append("square").append(" ").append(block.toFactoidFormat()).append("; ");
            case Circle cylinder -> b.append("circle").append(" ").append(cylinder.toFactoidFormat()).append("; ");

            case Cylinder cylinder -> b.append("cylinder").append(" ").append(cylinder.toFactoidFormat()).append("; ");
            case Block block -> b.append("block").append(" ").append(block.toFactoidFormat()).append("; ");
            
            case Quad quad -> b.append("quad").append(" ").append(quad.toFactoidFormat()).append("; ");
            case Triangle triangle -> b.append("triangle").append(" ").append(triangle.toFactoidFormat()).append("; ");
            
            case Footprint footprint -> b.append("footprint").append(" ").append(footprint.toFactoidFormat()).append("; ");

            //Subclasses like PrimitiveGroup get captured here
            case ElementGroup group -> {
                // Plain groups, including PrimitiveGroup, write no keyword and inline their
                // children, so on parsing again the primitives are regrouped by material as they
                // close.
                if (!group.elements.isEmpty()) {
                    for (Element3D element2: group.elements) {
                        lastMaterialWritten = toFactoidFormat_recursive(b, element2, lastMaterialWritten);
                    }
                }
            }
            // Any other element type adds nothing to the text.
            default -> {
            }
        }
        
        return lastMaterialWritten;
    }
    
    public boolean hasOneElement3DOfClass(Class<? extends Element3D> e3dClass) {
        parse();
        // Passes only when the list holds exactly one element. isAssignableFrom also accepts
        // subclasses, e.g. asking for Block matches a lone Cylinder.
        if (!elements.isEmpty() && elements.size() <= 1) {

            if (e3dClass.isAssignableFrom(elements.get(0).getClass())) {
                return true;
            }
            else {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * The top-level list, visible within the package so that ElementNodeIterator can read it
     * directly.
     */
    List<Element3D> elements = new ArrayList(1);
    
    /**
     * Returns the live list, so changes callers make to it change the pattern. Parsing happens
     * only when the list is empty and the text is longer than 5 characters; shorter text is never
     * parsed here.
     */
    public List<Element3D> getElements() { 
        if (elements == null) {
            elements = new ArrayList(1); //ONLY SERIALIZED UPGRADE CASE AS NULL VALUE IN MEMORY
        }
        
        if (asString != null && asString.length() > 5 && elements.isEmpty()) {
            parse();
        }
        
        return elements;
    }
    
    /**
     * Goes through getElements so that any pending text is parsed before the new element is
     * appended; appending first would leave the list non-empty, and parse would then keep that
     * list and ignore the text.
     */
    public void add(Element3D element) {
        getElements().add(element);
    }
    public void add(List<Element3D> new_elements) {
        for (Element3D element: new_elements) {
            getElements().add(element);
        }
    }
    
    public void addToNode(ElementGroup node, Element3D element) {
        // A null node means the top level, so the element joins the top-level list.
        if (node == null) {
            getElements().add(element);
            return;
        }
        // The membership check looks only at the top-level list, so a group nested inside another
        // group is rejected with this exception.
        if (!elements.contains(node)) {
            throw new IllegalArgumentException("Can not add to a node that is not a part of this pattern.");
        }

        node.add(element);
    }
    
    /**
     * @return true if both the asString is missing and the elements list is
     * empty
     */
    public boolean isEmpty() {
        // The list is checked first, so a pattern with elements is not empty whatever its text;
        // text made only of whitespace counts as empty.
        if (elements != null && !elements.isEmpty()) {
            return false;
        }
        else {
            return (asString == null || asString.isBlank());
        }

    }
    
    /**
     * This can only search the structure down to four levels of groups.
     * 
     * @return the group holding the element, or null if the element is at the top level
     */
    public ElementGroup getNodeForElement(Element3D element) {
        // Compares by identity at the first four levels and with contains at the fifth. An element
        // at the top level gives null, an element inside a group gives that group, and one nested
        // deeper or not found throws.
        for (CoordinateRelativePosition elementAtLevel1 : getElements()) {
            if (elementAtLevel1 == element) {
                return null;
            }
            else if (elementAtLevel1 instanceof ElementGroup) {
                for (Element3D elementAtLevel2 : ((ElementGroup) elementAtLevel1).elements) {
                    if (elementAtLevel2 == element) {
                        return (ElementGroup) elementAtLevel1;
                    }
                    else if (elementAtLevel2 instanceof ElementGroup) {
                        for (Element3D elementAtLevel3 : ((ElementGroup) elementAtLevel2).elements) {
                            if (elementAtLevel3 == element) {
                                return (ElementGroup) elementAtLevel2;
                            }
                            else if (elementAtLevel3 instanceof ElementGroup) {
                                for (Element3D elementAtLevel4 : ((ElementGroup) elementAtLevel3).elements) {
                                    if (elementAtLevel4 == element) {
                                        return (ElementGroup) elementAtLevel3;
                                    }
                                    else if (elementAtLevel4 instanceof ElementGroup) {
                                        // Innermost level: elements inside a group that is itself
                                        // four levels down.
                                        if (((ElementGroup) elementAtLevel4).elements.contains(element)) {
                                           return (ElementGroup) elementAtLevel4; 
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        throw new IllegalArgumentException("Element is not part of this pattern.");
    }
    
    /**
     * Parses first so the search sees the groups built from the text, then returns a matching
     * group or a new one.
     */
    public PrimitiveGroup getNodeForMaterial(Material material) {
        parse();
        
        return getOrCreateNodeForMaterial(material);
    }
    
    /**
     * Searches only top-level PrimitiveGroups and compares materials with ==; without a match it
     * appends a new empty group with that material, so repeated calls for the same material return
     * the same group.
     */
    private PrimitiveGroup getOrCreateNodeForMaterial(Material material) {
        for (CoordinateRelativePosition potentialNode: this.elements) {
            if (potentialNode instanceof PrimitiveGroup) {
                PrimitiveGroup primitiveGroup = (PrimitiveGroup) potentialNode;
                if (primitiveGroup.material() == material)
                    return primitiveGroup;
            }
        }
        
        PrimitiveGroup newNode = new PrimitiveGroup();
        newNode.material(material);
        elements.add(newNode);
        
        return newNode;
    }

    /**
     * Setting the text to "" rather than null still makes isEmpty true, and its length of 0 keeps
     * getElements from trying to parse it.
     */
    public void removeAll() {
        if (elements != null) {
            elements.clear();
        }
        asString = "";
    }
    
    /**
     * newNode is required, and its membership in this pattern is not checked. A null oldNode means
     * the top level, where remove gives no error for an absent element and the element is still
     * added to newNode.
     */
    public void changeNodes(Element3D element, ElementGroup oldNode, ElementGroup newNode) {
        if (newNode == null) {
            throw new IllegalArgumentException("Can not move to a null node");
        }

        // A null oldNode means the top level, so the element is removed from the top-level list.
        if (oldNode != null) {
            // Unlike the top-level case, an element missing from a named oldNode throws before
            // anything changes.
            if (!oldNode.elements.contains(element)) {
                throw new IllegalArgumentException("Can not move from a node an element isn't in");
            }
            else {
                oldNode.elements.remove(element);
            }
        }
        else {
            getElements().remove(element);
        }
        
        newNode.add(element);
    }
    
    /**
     * Prepares the list and parses the text as getElements does. The returned iterable yields each
     * group before its children, descending depth first through all nesting levels.
     */
    public Iterable<Element3D> getElementsNodeIterator() {
        if (elements == null) {
            elements = new ArrayList(1); //ONLY SERIALIZED UPGRADE CASE AS NULL VALUE IN MEMORY
        }
        
        if (asString != null && asString.length() > 5 && elements.isEmpty()) {
            parse();
        }
        
        return new ElementNodeIterable(this);
    }
    
    /**
     * Not serialized, so it is rebuilt on the first getBounds call after deserialization.
     */
    transient Rectangle2D bounds = null;
    
    /**
     * Computed once from the top-level elements and then returned as is on later calls. Starting
     * from an empty rectangle at (0,0) means the result always contains the origin; e.g. a lone
     * block centred at (10,10) with size 4x4 gives the box from (0,0) to (12,12).
     */
    public synchronized Rectangle2D getBounds() {
        
        if (bounds == null) {

            Rectangle2D p3d_bounds = new Rectangle2D.Double();

            for (Element3D e: getElements()) {

                switch (e) {
                    // Polygon points are taken as they are, while Footprint points below are
                    // offset by the element's dx and dy; Polygon has to come first because it is
                    // also a Footprint.
                    case Polygon f -> {
                        for (double[] p: f.points()) {
                            p3d_bounds.add(p[0], p[1]);
                        }
                    }
                    case Footprint f -> {
                        for (double[] p: f.points()) {
                            p3d_bounds.add(p[0]+f.dx, p[1]+f.dy);
                        }
                    }
                    case Model m -> {
                        if (m.lod0_footprint != null) {
                            p3d_bounds = p3d_bounds.createUnion(m.lod0_footprint.getBounds2D());
                        }
                        else {
                            // Without a footprint, a model counts as a 15 by 15 square centred on
                            // its position.
                            p3d_bounds = p3d_bounds.createUnion(new Rectangle2D.Double(e.dx-7.5, e.dy-7.5, 15, 15));
                        }
                    }
                    // Other elements, groups included, use a box of size sx by sy centred on dx,
                    // dy.
                    default -> p3d_bounds = p3d_bounds.createUnion(new Rectangle2D.Double(e.dx-e.sx/2f, e.dy-e.sy/2f, e.sx, e.sy));
                }
            }
            
            bounds = p3d_bounds;
        }
        
        return bounds;
    }
    
    
    //Cached rendered image
    private transient VolatileImage cachedImage = null;
    
    /**
     * Transient, so it is null after deserialization until a caller sets it again.
     */
    public VolatileImage getCachedImage() {
        return this.cachedImage;
    }
    
    public void setCachedImage(VolatileImage i) {
        this.cachedImage = i;
    }
    
    
    //Cached shadow for the last requested shadow angle
    private transient Area shadowArea = null;
    /**
     * Paired with shadowArea; the area is rebuilt when a different angle is requested.
     */
    private transient double shadowAngle = 0;
    
    /**
     * Returns the cached Area object itself. The angle is in radians and each unit of height casts
     * 0.7 units of shadow. E.g. angle 0 gives offsets (0.7, 0), so a square with sz 10 casts 7
     * units along +x; a positive sine moves the shadow toward -y because the y offset is
     * subtracted below.
     */
    public Area getShadow(double shadowAngle) {
        
        if (shadowArea == null || this.shadowAngle != shadowAngle) {
            
            shadowArea = new Area();
            this.shadowAngle = shadowAngle;

            double shadowOffset = 0.7d; //% of z
            double shadowOffsetX = shadowOffset * Math.cos(shadowAngle);
            double shadowOffsetY = shadowOffset * Math.sin(shadowAngle);

            AffineTransform matrix = new AffineTransform();

            // Walks every nested element depth first, not just the top level.
            for (CoordinateRelativePosition c: getElementsNodeIterator()) {
                // Elements lower than 2 cast no shadow, and types other than Block, Square and
                // Circle add nothing.
                if (c instanceof Element3D e && e.sz >= 2) {

                    // Cylinder is also a Block, so its shadow comes from this branch.
                    if (e instanceof Block block) {
                        shadowArea.add(block.getShadow(shadowOffsetX, shadowOffsetY));
                    }

                    else if (e instanceof Square) {
                        //half-size offsets rotated by rx
                        double dx = (e.sx / 2d * Math.cos(-e.rx)) - (e.sy / 2d * Math.sin(-e.rx));
                        double dy = (e.sy / 2d * Math.cos(-e.rx)) + (e.sx / 2d * Math.sin(-e.rx));

                        Path2D.Double polygon = new Path2D.Double();
                        // The outline runs from two unshifted corners through three corners
                        // shifted by sz times the offset, covering the area between the square's
                        // outline and its shifted copy.
                        polygon.moveTo(e.dx + dx, e.dy - dy);
                        polygon.lineTo(e.dx + dx + (e.sz * shadowOffsetX), e.dy - dy - (e.sz * shadowOffsetY));
                        polygon.lineTo(e.dx + dx + (e.sz * shadowOffsetX), e.dy + dy  - (e.sz * shadowOffsetY));
                        polygon.lineTo(e.dx - dx + (e.sz * shadowOffsetX), e.dy + dy  - (e.sz * shadowOffsetY));
                        polygon.lineTo(e.dx - dx, e.dy + dy);
                        polygon.closePath();

                        shadowArea.add(new Area(polygon));
                    }
                    else if (e instanceof Circle circle) {
                        shadowArea.add(circle.getShadow(shadowOffsetX, shadowOffsetY));
                    }
                }
            }
        }
        
        return shadowArea;
    }
    
    
    /**
     * Copies the text, the parsed flag and a deep copy of every top-level element; the transient
     * caches are not copied, so the clone computes them again.
     */
    @Override
    public Object clone() {
        Pattern3D clone = new Pattern3D();

        clone.asString = this.asString;
        clone.isParsed = this.isParsed;

        // Repairs the source object's own list before reading it; the clone already has its own
        // list from the constructor.
        if (elements == null) {
            elements = new ArrayList(1); //ONLY SERIALIZED UPGRADE CASE AS NULL VALUE IN MEMORY
        }

        for (Element3D copyFrom: elements) {
            clone.elements.add(clone(copyFrom));
        }
        
        return clone;
    }
    
    /**
     * Builds a copy by type, cloning children recursively. The group subclasses and Deployment are
     * matched before the general ElementGroup case, and null or unmatched types give null.
     */
    public static Element3D clone(Element3D copyFrom) {
        switch (copyFrom) {
            case BlockGroup group -> {
                BlockGroup clone = new BlockGroup();
                // setValue runs first, then children and virtual entries are cloned one at a time
                // into the new group's lists.
                clone.setValue(group);
                for (Element3D element : group.elements) {
                    clone.elements.add(clone(element));
                }
                for (Element3D element1 : group.virtualbuildings) {
                    clone.virtualbuildings.add(clone(element1));
                }
                for (Coordinate coordinate : group.virtualbuildinglocations) {
                    clone.virtualbuildinglocations.add(new Coordinate(coordinate));
                }
                return clone;
            }
            case EdgeGroup group -> {
                EdgeGroup clone = new EdgeGroup();
                clone.setValue(group);
                for (Element3D element : group.elements) {
                    clone.elements.add(clone(element));
                }
                for (Element3D element1 : group.virtualbuildings) {
                    clone.virtualbuildings.add(clone(element1));
                }
                for (Coordinate coordinate : group.virtualbuildinglocations) {
                    clone.virtualbuildinglocations.add(new Coordinate(coordinate));
                }
                return clone;
            }
            case RandomGroup group -> {
                RandomGroup clone = new RandomGroup();
                clone.setValue(group);
                for (Element3D element : group.elements) {
                    clone.elements.add(clone(element));
                }
                for (CoordinateRelativePosition position : group.virtualobjectslocations) {
                    clone.virtualobjectslocations.add(new CoordinateRelativePosition(position.dx, position.dy, position.dz));
                }
                return clone;
            }
            case Deployment deployment -> {
                Deployment newDeployment = new Deployment();
                newDeployment.unitsAcross = deployment.unitsAcross;
                newDeployment.unitsDeep = deployment.unitsDeep;
                newDeployment.isMeters = deployment.isMeters;
                newDeployment.isRatioOnly = deployment.isRatioOnly;
                newDeployment.setValue(copyFrom);
                return newDeployment;
            }
            case ElementGroup copyFromNode -> {
                ElementGroup newElement;
                // A PrimitiveGroup keeps its material; any other group type that reaches here
                // becomes a plain ElementGroup, and no setValue call is made for it.
                if (copyFromNode instanceof PrimitiveGroup primitiveGroup) {
                    PrimitiveGroup newPrimitiveGroup = new PrimitiveGroup();
                    newPrimitiveGroup.material(primitiveGroup.material());
                    newElement = newPrimitiveGroup;
                }
                else {
                    newElement = new ElementGroup();
                }

                for (Element3D element : copyFromNode.elements) {
                    newElement.elements.add(clone(element));
                }

                return newElement;
            }
            case Primitive p -> {
                switch (copyFrom) {
                    case Triangle triangle -> {
                        return new Triangle(triangle);
                    }
                    case Quad quad -> {
                        return new Quad(quad);
                    }
                    // Only Triangle and Quad are copied; any other Primitive gives null.
                    default -> {
                        return null;
                    }
                }
            }
            case Block block -> {
                // Checked with instanceof so that a Cylinder stays a Cylinder and is not turned
                // into a plain Block.
                Block newElement = (block instanceof Cylinder) ? new Cylinder() : new Block();
                newElement.setValue(block);
                newElement.material(block.material());
                return newElement;
            }

            case Footprint f -> {
                Footprint newElement = switch (f) {
                    case Square e -> new Square();
                    case Circle e -> new Circle();
                    case Polygon e -> new Polygon(e);
                    default -> null;
                };
                if (newElement != null) {
                    newElement.setValue(copyFrom);
                }
                return newElement;
            }
            case Model model -> {
                Model newModel = new Model();
                newModel.gltfModelSource = ((Model) copyFrom).gltfModelSource;
                // The model object and the footprint are assigned by reference, so the copy and
                // the original share them.
                newModel.jfxModel = model.jfxModel;
                newModel.lod0_footprint = model.lod0_footprint;
                newModel.setValue(copyFrom);
                return newModel;
            }
            case null, default -> {
                return null;
            }
        }
    }
    
}
