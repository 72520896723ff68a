/*
 * Lists the metadata kinds a factoid can carry, each documented by a WhenToUse annotation on its
 * constant. streamAsString yields the lowercase names that Factoid.isMetaData checks as content
 * prefixes, and description reads the annotation text back through reflection.
 */
package org.cymetix.api.data;

import java.util.Arrays;
import java.util.stream.Stream;

import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;

public enum MetaData {
    @WhenToUse("The type for an object. Types define allowed data and behavior. Types can not be changed.")
    TYPE,

    @WhenToUse("The subtype for an object whose type allows subtypes. Subtypes do not change behavior; they are just visually distinct variations of their types. New subtypes are created using the world data sidebar available from the app menu.")
    SUBTYPE,

    @WhenToUse("Alternate names for an object to help match when someone types in a search term. I.e. like USA, U.S.A., or NYC")
    ALTNAME,

    @WhenToUse("Alternate names for an object in an alternate language or alphabet.")
    LANGUAGENAME,

    @WhenToUse("A display name that is better to show than the object's reference name, which can also show how names change over time. I.e. like Byzantium becomes known as Constantinople and then Istanbul.")
    DISPLAYNAME,

    @WhenToUse("A catalog name or code for this object by which it can be found in the citation. I.e. for importing from online sources like Wikipedia or OpenStreetMap.")
    CATALOGNAME,

    @WhenToUse("Set the color used for drawing an object's borders, flags, motion paths, etc....")
    COLOR,

    @WhenToUse("A tag associates this object with interest areas during searches, such as #battles and #precolonial and #USCivilWar. A tag starts with a #hash and does not contain spaces.")
    TAG;

    public static Stream<MetaData> stream() {
        return Arrays.stream(MetaData.values());
    }

    public static Stream<String> streamAsString() {
        // Each constant becomes its lowercase name, e.g. ALTNAME gives "altname"; renaming a
        // constant changes which factoid contents count as metadata.
        return Arrays.stream(MetaData.values()).map(v -> v.toString().toLowerCase());
    }

    public String description() {
        try {
            // Looks up the public field named after the constant and reads its WhenToUse value; a
            // constant without the annotation, or any reflection failure, yields an empty string.
            return MetaData.class.getDeclaredField(this.name()).getAnnotation(WhenToUse.class).value();
        } catch(Exception e) {
            return "";
        }
    }
}
