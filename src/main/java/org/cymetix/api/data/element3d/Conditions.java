/*
 * Holds optional matching criteria (type, subtype, date range, color, region, gender, condition
 * and role) that are built by chaining setters from where() and compared against
 * ExternalConditions through AssetCatalog.Lookup. A null field stands for "any", which toString
 * spells out. equals and hashCode use all nine criteria, so two instances with the same criteria
 * act as one key in hashed collections.
 */
package org.cymetix.api.data.element3d;

import java.io.Serializable;
import java.util.Objects;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Condition;
import org.cymetix.api.data.WorldRegion;
import org.cymetix.model.demography.physique.PhysiqueData;

public class Conditions implements Serializable {
    
    public Conditions() {}
    /**
     * This constructor stores the type as given, without the package stripping that the
     * type(String) setter applies.
     */
    public Conditions(String type) {this.type = type;}

    public static Conditions where() {
        return new Conditions();
    }

    /**
     * Every field is null, so no criterion is set.
     */
    public static Conditions ALWAYS = new Conditions();

    public String type = null;
    public Conditions type(String type) {
        // Keeps only the text after the last '.' (character 46), so "a.b.House" becomes "House";
        // with no dot, lastIndexOf gives -1 and the whole string is kept.
        this.type = type==null?null:type.substring(type.lastIndexOf(46)+1);
        return this;
    }
    public String subtype = null;
    public Conditions subtype(String subtype) {
        this.subtype = subtype;
        return this;
    }
    public CalendarDate fromDate = null;
    public Conditions fromDate(CalendarDate fromDate) {
        this.fromDate = fromDate;
        return this;
    }
    public CalendarDate toDate = null;
    public Conditions toDate(CalendarDate toDate) {
        this.toDate = toDate;
        return this;
    }
    public Color color = null;
    public Conditions color(Color color) {
        this.color = color;
        return this;
    }

    public WorldRegion region = null;
    public Conditions region(WorldRegion region) {
        this.region = region;
        return this;
    }
    /**
     * gender, condition and role have no chaining setters here and are assigned directly, yet they
     * still count in equals and hashCode.
     */
    public PhysiqueData.Gender gender = null;
    public Condition condition = null;
    public String role = null;

    public int match(ExternalConditions ec) {
        // Builds a lookup from the external conditions and returns whatever score its match gives
        // for these criteria.
        return new AssetCatalog.Lookup(ec).match(this);
    }

    @Override
    public String toString() {
        // With no type, region or dates the result is "Any [Any region] (Always)"; a fromDate
        // alone gives "(<year>-Future)".
        String s = (type!=null?type:"Any") + (region!=null?" [" + region +"]":" [Any region]");
        if(fromDate==null && toDate==null)
            s += " (Always)";
        else
            s += " (" + (fromDate!=null?fromDate.toYearString():"Past") + "-" + (toDate!=null?toDate.toYearString():"Future") + ")";
        // Add color information
        if(color!=null) s += " with color " + color.toHex();
        return s;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 61 * hash + Objects.hashCode(this.type);
        hash = 61 * hash + Objects.hashCode(this.subtype);
        hash = 61 * hash + Objects.hashCode(this.fromDate);
        hash = 61 * hash + Objects.hashCode(this.color);
        hash = 61 * hash + Objects.hashCode(this.toDate);
        hash = 61 * hash + Objects.hashCode(this.region);
        hash = 61 * hash + Objects.hashCode(this.gender);
        hash = 61 * hash + Objects.hashCode(this.condition);
        hash = 61 * hash + Objects.hashCode(this.role);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Conditions other = (Conditions) obj;
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (!Objects.equals(this.subtype, other.subtype)) {
            return false;
        }
        if (!Objects.equals(this.region, other.region)) {
            return false;
        }
        if (!Objects.equals(this.fromDate, other.fromDate)) {
            return false;
        }
        if (!Objects.equals(this.color, other.color)) {
            return false;
        }
        if (!Objects.equals(this.toDate, other.toDate)) {
            return false;
        }
        if (!Objects.equals(this.gender, other.gender)) {
            return false;
        }
        if (!Objects.equals(this.condition, other.condition)) {
            return false;
        }
        return Objects.equals(this.role, other.role);
    }

}
