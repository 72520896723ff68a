/*
 * Describes a named variant of an RRObjectType, with a description, a source, a lazily loaded icon
 * and optional lists of styles, usages and requirements. The lists start null and are created on
 * the first add, so their getters can return null. getAppropriateStyle picks among styles by their
 * date conditions, registryKey forms the lookup key from the parent type and the name, and merge
 * folds another subtype's description and lists into this one.
 */
package org.cymetix.api.object;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.cymetix.api.data.Style;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.material.Material;
import org.cymetix.api.world.Type;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.model.technology.knowledge.Idea;

public class RRObjectSubType implements Type, Serializable {
    private static final long serialVersionUID = -5461519273545019554L;
    public RRObjectSubType() {}
    public RRObjectSubType(String name) {
        this.name = name;
    }
    public RRObjectSubType(RRObjectType type) {
        this.type = type;
    }
    public RRObjectSubType(RRObjectType type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * May be null; registryKey then falls back to the bare name, and icon ends up on its fallback
     * path.
     */
    private RRObjectType type = null;

    private String name = null,
            desc = null;
    private Source source = null;
    /**
     * Both fields are transient, so after deserialization they reset and the icon load is tried
     * once more.
     */
    private transient BufferedImage icon = null;
    private transient boolean icon_load_attempted = false;

    @Override
    public String name() {
        return name;
    }
    public RRObjectType getType() {
        return type;
    }
    public static String registryKey(RRObjectType type, String name) {
        // Type name, a hash sign and the lower-cased name: if type.name() returns "Car", subtype
        // "Sedan" gives "Car#sedan", so subtype names differing only in case produce the same key.
        return type.name() + "#" + name.toLowerCase(Locale.ROOT);
    }
    @Override
    public String registryKey() {
        // Without a type, the name is used as given, with no lower-casing.
        return ( type == null ? name : registryKey(type, name) );
    }

    @Override
    public String toString() {
        return name();
    }
    public String toXMLFormat() {
        return "<SubType name=\"" + name + "\"> type = " + type.name() + " </SubType>";
    }
    public String toXMLFormat(Style style) {
        // The style must already have been added through addStyle.
        if(!styles.contains(style))
            throw new IllegalArgumentException("Style must be a style of the enclosing RRObjectSubType.");
        String s = "";
        s += "<SubType name=\"" + name + "\">\n";
        // Each condition attribute is written only when it is set; a missing one leaves only
        // spaces in the tag.
        s += "        <Style " + (style.conditions.region != null ? "region=\"" + style.conditions.region + "\"" : "") + " " + (style.conditions.fromDate != null ? "fromDate=\"" + style.conditions.fromDate + "\"" : "") + " " + (style.conditions.toDate != null ? "toDate=\"" + style.conditions.toDate + "\"" : "") + ">\n";
        s += "            " + style.toFactoidFormat() + "\n";
        s += "        </Style>\n";
        s += "    </SubType>\n";
        return s;
    }

    /**
     * @return A description of the type.
     */
    @Override
    public String description() {
        return desc;
    }
    public void setDescription(String s) {
        this.desc = s;
    }
    @Override
    public BufferedImage icon() {
        // The flag limits loading to one attempt per instance; after a failure, null is returned
        // without retrying.
        if(icon == null && !icon_load_attempted) {
            icon_load_attempted = true;
            try {
                //Classes in the type's package will have an icon
                if(type.getClass().getCanonicalName().contains("technology.vehicle")) {
                    icon = new Source("/org/cymetix/model/technology/vehicle/subtype/" + shortName() + ".png").toImage();
                }
                else if(type.getClass().getCanonicalName().contains("demography")) {
                    icon = new Source("/org/cymetix/model/demography/subtype/" + shortName() + ".png").toImage();
                }
                else if(type.getClass().getCanonicalName().contains("world.structure")) {
                    icon = new Source("/org/cymetix/model/world/structure/subtype/" + shortName() + ".png").toImage();
                }
                else {
                    icon = new Source("/org/cymetix/model/technology/vehicle/subtype/" + shortName() + ".png").toImage();
                }
            }
            catch(Exception e) {
                // Any failure above, including a null type, falls back to the vehicle folder; if
                // that fails too, the icon stays null.
                try {
                    icon = new Source("/org/cymetix/model/technology/vehicle/" + shortName() + ".png").toImage();
                }
                catch(Exception e1) {
                    //Do nothing.
                }
            }
        }
        return icon;
    }
    @Override
    public Renderer renderer() {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }
    /**
     * Commonly used names.
     */
    @Override
    public String shortName() {
        return name();
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * This subtype was created by a user rather than one of the default types
     * @return If the subtype was created by the user.
     */
    public boolean isUser() {
        // A subtype with no source counts as user-made; only a source whose baseline property is
        // "true" marks a default subtype.
        if(source == null)
            return true;
        if(source.getProperty("baseline").equals("true"))
            return false;
        return true;
    }



    /**************************************************************************/
    /**************************************************************************/
    //Modules
    private ArrayList<Style> styles = null;
    public void addStyle(Style s) {
        if(styles == null)
            styles = new ArrayList<>(2);
        styles.add(s);
    }
    public boolean hasStyles() {
        return (styles != null && !styles.isEmpty());
    }
    public List<Style> getStyles() {
        return styles;
    }
    public Optional<Style> getAppropriateStyle(ExternalConditions ec, Random random) {
        if(styles == null || styles.isEmpty())
            return Optional.empty();
        // With no date to match, the first style added is used.
        if(ec.date == null)
            return Optional.of(styles.get(0));

        //Loop thru all available styles and find best match
        Style best = null;
        int best_criteria = -1;
        for(Style s: styles) {
            // The comparisons are strict, so a style whose fromDate equals the target date gets no
            // point for it.
            boolean criteria_after = s.conditions.fromDate != null && s.conditions.fromDate.before(ec.date);
            boolean criteria_before = s.conditions.toDate != null && s.conditions.toDate.after(ec.date);
            // Never set, so the score is at most 2, from the two date conditions.
            boolean criteria_name = false;

            int criteria_score = (criteria_after ? 1 : 0) + (criteria_before ? 1 : 0) + (criteria_name ? 1 : 0);
            // best_criteria starts at -1 and every score is at least 0, so the first style always
            // becomes best and the Optional returned below is never empty.
            if(criteria_score > best_criteria) {
                best = s;
                best_criteria = criteria_score;
                continue;
            }
            else if(criteria_score == best_criteria) {
                // A tie replaces the current best with chance 0.3 for each tied style; with a null
                // Random, the earliest tied style wins. For a date in 1950, a style from 1900 to
                // 2000 scores 2 and beats a style from 1900 with no end date, which scores 1.
                if(random != null && random.nextFloat() < 0.3)
                    best = s;
            }
        }

        return Optional.of(best);
    }

    private List<Usage> usages = null;
    /**
     * LOW, MEDIUM and HIGH name the density values 0 to 2; the constructor accepts any int.
     */
    public static class Usage implements Serializable {
        final public String type;
        final public int density;
        final public static int LOW = 0, MEDIUM = 1, HIGH = 2;
        public Usage(String type, int density) {
            // Lower-cased with the default locale and interned, so usage types differing only in
            // case share one string.
            this.type = type.toLowerCase().intern();
            this.density = density;
        }

        @Override
        public String toString() {
            return type;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 29 * hash + (this.type != null ? this.type.hashCode() : 0);
            // Density is widened to double and folded the way Double.hashCode does, then mixed
            // with the type's hash.
            hash = 29 * hash + (int) (Double.doubleToLongBits(this.density) ^ (Double.doubleToLongBits(this.density) >>> 32));
            return hash;
        }
        @Override
        public boolean equals(Object o) {
            if(!(o instanceof Usage))
                return false;
            // Equality is decided by comparing hash codes alone.
            return o.hashCode() == hashCode();
        }
    }
    /**
     * The first usage added is the primary one; null when there are none.
     */
    public Usage getPrimaryUsage() {
        if(usages == null || usages.isEmpty())
            return null;
        return usages.get(0);
    }
    public List<Usage> getUsages() {
        return usages;
    }
    public void addUsage(Usage u) {
        if(usages == null)
            usages = new ArrayList<>(2);
        usages.add(u);
    }

    private List<Requirement> requirements = null;
    /**
     * Plain holder of technologies and material amounts; nothing in this class reads its fields.
     */
    public static class Requirement implements Serializable {
        public List<Idea> technologies;
        public Map<Material, Double> materials;
    }
    public void addRequirement(Requirement r) {
        if(requirements == null)
            requirements = new ArrayList<>(2);
        requirements.add(r);
    }


    /**
     * The description is replaced only when the other subtype has one; requirements, styles and
     * usages are appended without removing duplicates, and name, type and source are left
     * unchanged.
     */
    public void merge(RRObjectSubType other) {
        if(other.desc != null)
            desc = other.desc;
        if(other.requirements != null)
            for(Requirement r: other.requirements)
                addRequirement(r);
        if(other.styles != null)
            for(Style s: other.styles)
                addStyle(s);
        if(other.usages != null)
            for(Usage u: other.usages)
                addUsage(u);
    }
}
