package org.cymetix.manager.resource.importer.util;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.prefs.Preferences;

import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObjectType;

/**
 * Represents a plugin which can be used to collect data from a particular
 * resource type. The type of RRObject it loads is given by the Result
 * annotation.
 */
@ImportPlugin.ImportSource(name = "Import Plugin", icon = "/org/cymetix/manager/palette/iconset2/page_white.png", cite = "General Knowledge")
public interface ImportPlugin {

    /**
     * Retrives the properties settings for the plugin.
     * @return Preferences object for this plugin
     */
    public Preferences getProperties();

    /**
     * Java passes annotations down from superclasses only, not from interfaces to implementing
     * classes.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ImportSource {
        String name();
        String icon();
        String cite();
    }

    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Result {
        /**
         * Defaults to the base RRObjectType when no specific type is given.
         */
        Class<? extends RRObjectType> value() default RRObjectType.class;
    }

    /**
     * Reads the whole source in one pass, reporting progress through the listener.
     */
    public interface OneStageFetch extends ImportPlugin {
        ImportList fetchFactoids(ImportListener listener) throws InterruptedException, IOException;
    }

    /**
     * Lists object names first, then fetches the factoids for each name separately.
     */
    public interface TwoStageFetch extends ImportPlugin {
        List<Name> fetchObjectNames() throws InterruptedException, IOException;
        ImportList fetchFactoids(Name objectName) throws InterruptedException, IOException;
    }
}
