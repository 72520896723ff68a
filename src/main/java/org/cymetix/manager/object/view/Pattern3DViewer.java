/*
 * Renders a pattern view's 3D model in a renderer that fills the panel. setData and setMarkDate
 * each call update, which does nothing until both a view and a date are set. update computes the
 * pattern, external conditions, templates and seed on a virtual thread, then applies them to the
 * renderer on the Swing event thread. A result is dropped if the viewer was disposed or the view
 * or date changed in the meantime. dispose cannot be undone and makes later update and play calls
 * return at once.
 */
package org.cymetix.manager.object.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.view.Pattern3DView;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.render3d.RRScene_JFX;
import org.cymetix.manager.util.SelectionListener;

/**
 * A panel used to render a [collection] of 3D models given a ViewModel.
 */
@SuppressWarnings("serial")
public class Pattern3DViewer extends JPanel implements RRDataViewer<Pattern3DView> {

    private static final Logger log = Logger.getLogger(Pattern3DViewer.class.getSimpleName());

    public Pattern3DViewer() {

        initComponents();

        add(p3dRenderer, BorderLayout.CENTER);

    }

    private void initComponents() {

        setBackground(new Color(229, 229, 229));
        setLayout(new BorderLayout());

    }

    /**
     * Created during field initialization, so it already exists when the constructor adds it to
     * the center of the layout.
     */
    private final RRScene_JFX p3dRenderer = new RRScene_JFX().sidebarFraming();

    private Pattern3DView data = null;
    private RRObjectType type = null;
    /**
     * Volatile because it is read on the virtual thread and on the event thread, as well as on the
     * caller's thread.
     */
    private volatile boolean disposed = false;

    @Override
    public void setData(Pattern3DView dataview) {
        data = dataview;
        // The resolved type is used only by createDefaultEC, when no pattern exists for the marked
        // date.
        type = RRObjectType.lookup(dataview.type);
        update();
    }

    @Override
    public Pattern3DView getData() {
        return data;
    }

    private CalendarDate markedDate = null;

    @Override
    public void setMarkDate(CalendarDate date) {
        // An equal date returns early, so re-marking the same date does not trigger a
        // recomputation.
        if (date.equals(markedDate))
            return;
        markedDate = date;
        update();
    }

    private SelectionListener selectionListener = null;

    @Override
    public void addSelectionListener(SelectionListener listener) {
        // Holds a single listener. Adding a new one replaces the previous one.
        selectionListener = listener;
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        selectionListener = null;
    }

    private void update() {
        if (disposed || data == null || markedDate == null)
            return;

        // These snapshots are compared against the current fields on the event thread to detect
        // stale results.
        final Pattern3DView dataToShow = data;
        final CalendarDate dateToShow = markedDate;

        Thread.ofVirtual().start(() -> {

            if (disposed)
                return;

            final Optional<Pattern3DView.Pattern3DAtATime> p3daat = dataToShow.patternOn(dateToShow);
            p3daat.ifPresent(p3d -> log.info("P3DViewer checking @ " + p3d.date + " p3d = " + p3d.pattern3d.toFactoidFormat()));

            // When the view has no pattern for the date, the fallbacks are: default conditions
            // built from the type, subtype, date and display location; the catalog's default
            // pattern for those conditions, or null; null templates; and seed 0.
            final ExternalConditions ec = p3daat
                    .map(p3d -> p3d.externalconditions)
                    .orElseGet(() -> createDefaultEC());

            final Pattern3D p3d = p3daat
                    .map(p -> p.pattern3d)
                    .orElseGet(() -> AssetCatalog.getDefault(ec).orElse(null));

            final List<MemberTemplate> templates = p3daat
                    .map(p -> p.templates)
                    .orElse(null);

            final Long objectSeed = p3daat
                    .map(p -> p.objectSeed)
                    .orElse(0L);

            SwingUtilities.invokeLater(() -> {

                if (disposed)
                    return;

                // Skip if the data or date changed while this was being prepared
                if (data != dataToShow || !Objects.equals(markedDate, dateToShow))
                    return;

                // Water mode is chosen from the view's type string, so a type such as "CargoShip"
                // turns it on.
                p3dRenderer.setIsWater(dataToShow.type.endsWith("Ship") || dataToShow.type.endsWith("Submarine"));
                // The renderer receives a copy of the conditions carrying forced settings, not the
                // conditions held by the view.
                p3dRenderer.externalConditions(externalConditionsForViewer(ec));
                p3dRenderer.arrangementTemplates(templates, objectSeed);
                p3dRenderer.pattern3d(p3d);

            });

        });

    }

    public void dispose() {
        if (disposed)
            return;
        disposed = true;
        p3dRenderer.dispose();
    }

    public void play(String eventaction) {
        if (disposed)
            return;
        p3dRenderer.play(eventaction);
    }

    /**
     * Copies the scalar fields and both property maps into a fresh object, then adds two forced
     * settings, so the source's maps are not given these entries. A null source yields only the
     * two forced settings.
     */
    private ExternalConditions externalConditionsForViewer(ExternalConditions source) {

        ExternalConditions copy = new ExternalConditions();

        if (source != null) {
            copy.type = source.type;
            copy.subtype = source.subtype;
            copy.color = source.color;
            copy.date = source.date;
            copy.parentname = source.parentname;
            copy.properties.putAll(source.properties);
            copy.properties_number.putAll(source.properties_number);
        }

        copy.property("force_using_full_models", Boolean.TRUE.toString());
        copy.property("max_rendered_units", 50.0f);

        return copy;
    }

    /**
     * Reads the type, data and markedDate fields as they are at call time. Latitude and longitude
     * come from the application's display position and are narrowed to float.
     */
    private ExternalConditions createDefaultEC() {
        return new ExternalConditions()
                .type(type.name())
                .subtype(data.subtype)
                .date(markedDate)
                .property("latitude", (float) ApplicationFrame.getApplicationFrame().getDisplay()
                        .getDisplayPosition().getLocation().latitude)
                .property("longitude", (float) ApplicationFrame.getApplicationFrame().getDisplay()
                        .getDisplayPosition().getLocation().longitude);
    }

}
