/*
 * Holds one dated statement about a named object together with its citation, notes and source, and
 * derives display and classification from those public fields. Constructors reject a missing or
 * unknown object and store any date in fixed form, which DATE_COMPARATOR orders with undated
 * factoids first. getIcon builds on isUser and the voided flag, and isMetaData decides by the date
 * and by lowercase prefixes taken from MetaData.
 */
package org.cymetix.api.data;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.swing.ImageIcon;

import org.cymetix.api.world.World;
import org.cymetix.kernal.io.Source;

/**
 * @category Data Type
 */
public class Factoid implements Serializable {

    /*
     * Members
     * ================
     */

    public Name object = null;
    public CalendarDate.Fixed date = null;
    public String content = null;
    public Citation citation = null;
    public List<Note> notes = null;
    public Source source = null;
    public boolean isVoided = false;
    public boolean isError = false;

    /*
     * Constructor
     * ================
     * access: public
     */

    public Factoid() {}

    public Factoid(Name object, CalendarDate date, String content, Citation cite) {

        // Name.UNKNOWN is compared by identity, so only that exact instance is rejected.
        if(object == null || object == Name.UNKNOWN) {
            throw new IllegalArgumentException("Object name can not be null or unknown: " + object);
        }

        this.object = object;

        // Converting here gives every stored date the Fixed form that DATE_COMPARATOR compares
        // with equals and before.
        this.date = (date == null ? null : date.toFixedDate());

        this.content = content;

        this.citation = cite;
    }

    public Factoid(Name object, CalendarDate date, String content, Citation cite, Source source) {

        if(object == null || object == Name.UNKNOWN) {
            throw new IllegalArgumentException("Object name can not be null or unknown: " + object);
        }

        this.object = object;

        this.date = (date == null ? null : date.toFixedDate());

        this.content = content;

        this.citation = cite;

        this.source = source;
    }

    /*
     * Icons
     * =================
     */

    private static ImageIcon iFactoid       = new ImageIcon(Factoid.class.getResource("/org/cymetix/manager/palette/iconset1/factoid.png"));
         private static ImageIcon iFactoid_user  = new ImageIcon(Factoid.class.getResource("/org/cymetix/manager/palette/iconset1/factoid_user.png"));
         private static ImageIcon iFactoid_auto  = new ImageIcon(Factoid.class.getResource("/org/cymetix/manager/palette/iconset1/factoid_auto.png"));
         private static ImageIcon iFactoid_void  = new ImageIcon(Factoid.class.getResource("/org/cymetix/manager/palette/iconset1/factoid_void.png"));

    /**
     * Get an ImageIcon that represents this Factoid.
     * @return ImageIcon
     */
    public ImageIcon getIcon() {
        // A non-voided factoid reaches the property check only when source is
        // World.BASELINE_SOURCE; a "manual" value gives the plain icon, anything else the auto
        // icon.
        return(isVoided ? iFactoid_void
             : isUser() ? iFactoid_user
             : source.getProperty("generated").equals("manual") ? iFactoid
             : iFactoid_auto);
    }

    /**
     * Get whether this is a user factoid or world baseline factoid.
     * @return boolean
     */
    public boolean isUser() {
        // A null source or any source other than the World.BASELINE_SOURCE instance, compared by
        // identity, counts as user data.
        return(source == null ? true
             : source == World.BASELINE_SOURCE ? false
             : true);
    }

    /**
     * Use to compare two Factoid's by their dates.
     */
    public static Comparator<Factoid> DATE_COMPARATOR = new Comparator<Factoid>() {
        public int compare(Factoid f1, Factoid f2) {
            try {
                if(f1.date == null && f2.date == null) {
                    return 0;
                } else if(f1.date == null) {
                    return(-1);
                } else if(f2.date == null) {
                    return 1;
                } else if(f1.date.equals(f2.date)) {
                    return 0;
                } else {
                    return(f1.date.before(f2.date) ? -1 : 1);
                }
            } catch(Exception e) {
                // Any exception raised while comparing makes the pair compare equal instead of
                // failing the sort.
                return 0;
            }
        }
    };

    /*
     * Checksum
     * ============
     */

    /**
     * CRC32 checksum of the content, computed the first time it is requested.
     * A value of 0 means it has not been computed yet.
     */
    public transient long checksum = 0L;
    public long getContentChecksum() {
        // Zero means not yet computed; being transient, the value is recomputed after
        // deserialization, and reassigning content after the first call keeps the old value.
        if(checksum == 0L) {
            // Trimming first means "abc" and "  abc " give the same checksum; the bytes use the
            // platform default charset.
            byte[] b = content.trim().getBytes();
            Checksum checksummarizer = new CRC32();
            checksummarizer.update(b, 0, b.length);
            checksum = checksummarizer.getValue();
        }
        return(checksum);
    }

    /*
     * Helpers
     * =============
     */

    public static boolean isCleanOfIllegalCharacters(String s) {
        // Only digits, letters and whitespace pass: "Rome 44" returns true, "Rome-44" false, and
        // an empty string true.
        for (char c : s.toCharArray()) {
            if(!Character.isDigit(c) && !Character.isLetter(c) && !Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether this Factoid is a MetaData factoid.
     * @return boolean
     */
    public boolean isMetaData() {
        if(content == null || content.length() < 2) {
            return false;
        }
        if(this.date == null) {
            return true;
        }
        // Prefixes are the lowercase enum names and matching is case-sensitive, so dated content
        // "tag #battles" or even "colorful" matches, while "TAG #battles" does not.
        if(MetaData.streamAsString().anyMatch(meta -> content.startsWith(meta))) {
            return true;
        }
        return(false);
    }

    @Override
    public String toString() {
        return "Factoid: name=" + object + " date=" + date + " content=\"" + content + "\"";
    }
}
