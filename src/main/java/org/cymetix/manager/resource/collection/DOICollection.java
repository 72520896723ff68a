/*
 * Offers a single "Lookup article..." placeholder source in place of map results; it has no
 * citation, description or URL and never scans. data() returns the placeholder, while collection()
 * and the bounded data() both return empty lists. Because data(bounds) is overridden, the base
 * class's scan-and-filter logic never runs, so a search of this collection returns no entries.
 */
package org.cymetix.manager.resource.collection;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.ImageIcon;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.type.BasicSource;

public class DOICollection extends GeoCollection {

    @Override
    public String name() {
        return "Journal Article using DOI";
    }

    @Override
    public Citation citation() {
        return null;
    }

    @Override
    public ImageIcon icon() {
        return new FlatSVGIcon("org/cymetix/manager/palette/feather/file_text_icon.svg", 18, 18);
    }

    @Override
    public Optional<String> description() {
        return Optional.empty();
    }

    /**
     * A single static list shared by all instances, returned only by the unbounded data().
     */
    private static final List<DataSource> collection = List.of(
        new GenericArticleDataSource()
    );

    @Override
    protected List<DataSource> collection() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public List<DataSource> data() {
        return collection;
    }

    @Override
    public List<DataSource> data(CoordinateBounds bounds) {
        return Collections.EMPTY_LIST;
    }

    @Override
    protected void scan(CoordinateBounds bounds) {
        // doesn't need to scan for anything!
    }

    @Override
    public Optional<URL> url() {
        return Optional.empty();
    }

    @DataSource.Icon("org/cymetix/manager/palette/feather/file_text_icon.svg")
    public static class GenericArticleDataSource extends BasicSource {

        public GenericArticleDataSource() {
            // The placeholder is created with a null source and a display name only.
            super(null, "Lookup article...");
        }

    }
}
