/*
 * Builds a padded concave-hull region around the point features of a chosen data source, for a
 * series of dates, and adds each region as a dated feature of the GeoJSON data source being
 * edited. The constructor lays out the form, then installs range-checked formatters on the three
 * number fields. config() must run before perform(): it stores the destination and fills the
 * source combo box. perform() reads the form and, for each date, calls identifyCoords and then
 * createPolygon and updates the destination. At the end it asks the editor to save metadata.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPoint;
import org.openide.util.NbBundle;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.view.list.DataSourceCellRenderer;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.When;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.sidebar.SidebarTreeEditor;

/**
 * Adds the outer bounds of points in another data source as a new region in the destination
 */
@AbstractAnalysis.Name("Create Extent Around Data Points")
@AbstractAnalysis.Usage("Add a new feature from a polygon showing the extent of (filtered) features in another data source.")
@DataSource.Icon("/org/cymetix/manager/palette/iconfinder/concavehull.png")
public class AddFromExtent extends AbstractAnalysis {

    /* Logger */

    private final static Logger log = Logger.getLogger(AddFromExtent.class.getSimpleName());

    /* Constructor */

    public AddFromExtent(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
        // The base class keeps both suppliers, and config and perform read them later through
        // get(), so they see whatever the suppliers return at that moment.
        super(dataSource, editor);
        // The components must exist before the formatters below are attached to them, so this call
        // comes first.
        initComponents();

        // Setup number formatter for radius
        NumberFormatter radiusFormatter = new NumberFormatter(NumberFormat.getNumberInstance());
        radiusFormatter.setMinimum(0);
        radiusFormatter.setMaximum(200);
        radiusFormatter.setAllowsInvalid(false);
        // Committing on each valid edit updates the field value while typing, so perform reads the
        // number shown even if the field still has focus.
        radiusFormatter.setCommitsOnValidEdit(true);
        jRadius.setFormatterFactory(new DefaultFormatterFactory(radiusFormatter));
        // Setting the value after the formatter factory replaces the resource-bundle text from
        // initComponents with 100, the default padding.
        jRadius.setValue(100);

        // Setup integer formatter for timeStep
        NumberFormatter timeStepFormatter = new NumberFormatter(NumberFormat.getIntegerInstance());
        // The increment passed to When and getProximateYear is a whole number from 1 to 200,
        // default 50. The same refusal and commit rules as for the radius apply.
        timeStepFormatter.setMinimum(1);
        timeStepFormatter.setMaximum(200);
        timeStepFormatter.setAllowsInvalid(false);
        timeStepFormatter.setCommitsOnValidEdit(true);
        jTimeStep.setFormatterFactory(new DefaultFormatterFactory(timeStepFormatter));
        jTimeStep.setValue(50);

        // Setup integer formatter for timeStepCount
        NumberFormatter timeStepCountFormatter = new NumberFormatter(NumberFormat.getIntegerInstance());
        // The number of dates to evaluate, 1 to 200, default 10, is the loop count in perform, so
        // the loop runs at least once for any value this field accepts.
        timeStepCountFormatter.setMinimum(1);
        timeStepCountFormatter.setMaximum(200);
        timeStepCountFormatter.setAllowsInvalid(false);
        timeStepCountFormatter.setCommitsOnValidEdit(true);
        jTimeStepCount.setFormatterFactory(new DefaultFormatterFactory(timeStepCountFormatter));
        jTimeStepCount.setValue(10);
    }

    /* Components */

    private void initComponents() {
        // START AUTO-GENERATED
        jHeaderPanel = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jGeometryPanel = new JPanel();
        jRadius = new JFormattedTextField();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jKValue = new JSpinner();
        jLabel6 = new JLabel();
        jTimePanel = new JPanel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jTimeStep = new JFormattedTextField();
        jTimeStepCount = new JFormattedTextField();
        jLabel9 = new JLabel();
        jInputOutputPanel = new JPanel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jLabel13 = new JLabel();
        jOtherSourceList = new JComboBox<>();

        // The panel itself uses a grid bag with the header on row 0, the input/output panel on row
        // 1, and the geometry and time panels side by side on row 2.
        setLayout(new GridBagLayout());

        jLabel1.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel1.text")); // NOI18N

        // The header icon loads the same resource that the class-level icon annotation names.
        jLabel2.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/concavehull.png"))); // NOI18N
        jLabel2.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel2.text")); // NOI18N

        GroupLayout jHeaderPanelLayout = new GroupLayout(jHeaderPanel);
        jHeaderPanel.setLayout(jHeaderPanelLayout);
        jHeaderPanelLayout.setHorizontalGroup(
            jHeaderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jHeaderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 127, Short.MAX_VALUE)
                .addComponent(jLabel1, -2, 399, -2)
                .addContainerGap())
        );
        jHeaderPanelLayout.setVerticalGroup(
            jHeaderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jHeaderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jHeaderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(jLabel1)
                .addComponent(jLabel2, -1, -1, Short.MAX_VALUE))
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(jHeaderPanel, gridBagConstraints);

        jGeometryPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jGeometryPanel.border.title"))); // NOI18N
        jGeometryPanel.setLayout(new GridBagLayout());

        // This zero-decimal formatter and the bundle text set below do not last: the constructor
        // installs another formatter and sets the value after this method returns.
        jRadius.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        jRadius.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jRadius.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipadx = 56;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 11, 0, 0);
        jGeometryPanel.add(jRadius, gridBagConstraints);

        jLabel3.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(23, 11, 0, 0);
        jGeometryPanel.add(jLabel3, gridBagConstraints);

        jLabel4.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(9, 6, 0, 0);
        jGeometryPanel.add(jLabel4, gridBagConstraints);

        jLabel5.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 11, 0, 0);
        jGeometryPanel.add(jLabel5, gridBagConstraints);

        // The k spinner starts at 3 and allows 2 to 10 in steps of 1. createPolygon turns k into
        // an edge-length ratio of 0.2 * k / 3, so this range gives ratios from about 0.13 to about
        // 0.67.
        jKValue.setModel(new SpinnerNumberModel(3, 2, 10, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 11, 0, 0);
        jGeometryPanel.add(jKValue, gridBagConstraints);

        jLabel6.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 8;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.ipady = 11;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 6, 31, 39);
        jGeometryPanel.add(jLabel6, gridBagConstraints);

        // Row 2 shares extra width between the geometry panel (weight 0.5) and the time panel
        // (weight 3.0), so the time panel takes six times as much of any surplus. With weighty 1.0
        // against 0.5 for row 1, row 2 also receives two thirds of any extra height.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(20, 6, 6, 0);
        add(jGeometryPanel, gridBagConstraints);

        jTimePanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jTimePanel.border.title"))); // NOI18N

        jLabel7.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel7.text")); // NOI18N

        jLabel8.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel8.text")); // NOI18N

        jTimeStep.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jTimeStep.text")); // NOI18N

        jTimeStepCount.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jTimeStepCount.text")); // NOI18N

        jLabel9.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel9.text")); // NOI18N

        GroupLayout jTimePanelLayout = new GroupLayout(jTimePanel);
        jTimePanel.setLayout(jTimePanelLayout);
        jTimePanelLayout.setHorizontalGroup(
            jTimePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jTimePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jTimePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel7)
                .addGroup(jTimePanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addGroup(jTimePanelLayout.createSequentialGroup()
                .addComponent(jTimeStep)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel9))
                .addComponent(jLabel8, GroupLayout.Alignment.LEADING))
                .addComponent(jTimeStepCount, -2, 87, -2))
                .addContainerGap(131, Short.MAX_VALUE))
        );
        jTimePanelLayout.setVerticalGroup(
            jTimePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jTimePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel7)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jTimePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jTimeStep, -2, -1, -2)
                .addComponent(jLabel9))
                .addGap(15, 15, 15)
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTimeStepCount, -2, -1, -2)
                .addContainerGap(101, Short.MAX_VALUE))
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 3.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(20, 12, 6, 6);
        add(jTimePanel, gridBagConstraints);

        jInputOutputPanel.setLayout(new GridBagLayout());

        jLabel10.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel10.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        jInputOutputPanel.add(jLabel10, gridBagConstraints);

        jLabel11.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel11.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.5;
        jInputOutputPanel.add(jLabel11, gridBagConstraints);

        jLabel12.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/113.png"))); // NOI18N
        jLabel12.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel12.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(15, 40, 0, 40);
        jInputOutputPanel.add(jLabel12, gridBagConstraints);

        jLabel13.setText(NbBundle.getMessage(AddFromExtent.class, "AddFromExtent.jLabel13.text")); // NOI18N
        jLabel13.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        jInputOutputPanel.add(jLabel13, gridBagConstraints);

        // config replaces this placeholder list with the real data sources before the dialog is
        // shown.
        jOtherSourceList.setModel(new DefaultComboBoxModel<>(new String[] { "DataSource" }));
        jOtherSourceList.setMaximumSize(new Dimension(102, 23));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 10, 0, 0);
        jInputOutputPanel.add(jOtherSourceList, gridBagConstraints);

        // The input/output panel spans both columns of row 1, above the geometry and time panels.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(20, 6, 0, 6);
        add(jInputOutputPanel, gridBagConstraints);
    }

    // Variables declaration - do not modify
    private JPanel jGeometryPanel;
    private JPanel jHeaderPanel;
    private JPanel jInputOutputPanel;
    /**
     * Holds k for the concave hull; perform reads it as an Integer.
     */
    private JSpinner jKValue;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    /**
     * Declared with String elements, yet config installs a raw model of data source objects, which
     * identifyCoords casts back to DataSource.ThatCanCreateALayer.
     */
    private JComboBox<String> jOtherSourceList;
    /**
     * Holds the hull padding in kilometres; perform reads its value as an Integer.
     */
    private JFormattedTextField jRadius;
    private JPanel jTimePanel;
    /**
     * Step between evaluated dates; perform reads it as an Integer and passes it both to When and
     * to the date advance.
     */
    private JFormattedTextField jTimeStep;
    private JFormattedTextField jTimeStepCount;
    // End of variables declaration

    /* Implementation */

    GeoJSON destination;

    /**
     * Must be called before perform, because it checks and stores the destination and rebuilds the
     * source list from the application's data source manager. When the edited source is not
     * GeoJSON, it shows an error and returns early, leaving destination and the combo box as they
     * were.
     */
    @Override
    protected void config() {
        // Cast the data source
        if (!(dataSource.get() instanceof GeoJSON)) {
            JOptionPane.showMessageDialog(null, "The data can not be parsed.", "Data Format Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        destination = (GeoJSON) dataSource.get();

        // Create a list of other data sources
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // Only sources able to create a layer are listed, since identifyCoords reads non-GeoJSON
        // sources through toLayer(). The list is rebuilt on each call, so sources added since the
        // last run appear.
        model.addAll(ApplicationFrame.getApplicationFrame()
                .getDataSourceManager()
                .getDataSources()
                .stream()
                .map(d -> d.getDataSource())
                .filter(d -> d instanceof DataSource.ThatCanCreateALayer)
                .toList());
        jOtherSourceList.setModel(model);
        // DataSourceCellRenderer draws the entries, which are DataSource objects rather than
        // strings.
        jOtherSourceList.setRenderer(new DataSourceCellRenderer());
        // The combo box is not editable, so this selects the destination only if it is among the
        // listed sources. When it is, the default is an extent of the destination's own points.
        jOtherSourceList.setSelectedItem(destination);
    }

    /**
     * Runs once the user presses Start. Each of the date_steps iterations gathers the points valid
     * on the current date. When there are more than two, it turns them into a hull region stored
     * as a feature named after the date's year, with a When built from that date and
     * date_increment. Fewer points cannot enclose an area, so that date adds nothing. With the
     * defaults of 10 steps, ten dates are examined, each reached by advancing the previous one by
     * date_increment.
     */
    @Override
    protected void perform() {
        try {

            log.info("Perform analysis start...");

            // Get time range and increments
            final var date_steps = (Integer) jTimeStepCount.getValue();
            final var date_increment = (Integer) jTimeStep.getValue();

            // Get extent settings
            final var padding = (Integer) jRadius.getValue();
            // The spinner model holds Integer values, so k is an Integer from 2 to 10.
            final var k = (Integer) jKValue.getValue();

            // Use the existing date to supply valid date values
            CalendarDate.Fixed date = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate();

            // For each date increment
            for (int i = 0; i < date_steps; i++) {

                // Identify list of coordinates
                var coords = identifyCoords(date);

                // If enough points were found
                if (coords.size() > 2) {

                    // Create a polygon
                    var region = createPolygon(coords, k, padding);

                    // Then create a feature
                    destination.update(new Feature(
                            "Extent in " + date.toYearString(),
                            region,
                            new When(date, date_increment)));
                } // End of evaluating coords

                // Increment the date
                date = date.getProximateYear(date_increment);

            } // End of date steps

            // Reached only when every step completed; if any step throws, the metadata save that
            // follows is skipped.
            log.info("Perform analysis complete.");

            // Edit the definition to show the new meta data
            editor.get().saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());

        } catch (Exception ex) {
            // Any exception stops the remaining dates, but features already added to destination
            // in earlier iterations are kept. The message is shown in a dialog, logged at severe
            // level, and the stack trace is printed.
            JOptionPane.showMessageDialog(null, "The cross references can not\nbe applied to this data source.\n" + ex.getMessage(), "Data Format Error", JOptionPane.ERROR_MESSAGE);
            AddFromExtent.log.severe(ex.getMessage());
            ex.printStackTrace();
        }
    }

    // Collect coords from the features of the selected data source
    private List<Coordinate> identifyCoords(CalendarDate date) {
        // Returns the coordinates of the selected source's features that exist on the given date.
        // Features without a When are kept for every date. Each feature contributes at most one
        // point: the first element of its geometry, and only when that element is a Coordinate.
        try {
            var coords = new ArrayList<Coordinate>();
            // With nothing selected, the list stays empty, so perform skips the date.
            if (jOtherSourceList.getSelectedItem() != null) {
                // GeoJSON sources give their features directly. Any other source is turned into a
                // layer that is cast to GeoVectorLayer; if that cast or the read throws, the catch
                // below returns an empty list.
                var source = (DataSource.ThatCanCreateALayer) jOtherSourceList.getSelectedItem();

                // Collect features
                Collection<Feature> features = (source instanceof GeoJSON)
                        ? ((GeoJSON) source).getFeatures()
                        : ((GeoVectorLayer) source.toLayer()).features();

                // Get a collection of coordinates for a given date
                coords.addAll(features.stream()
                        .filter(f -> f.when == null || f.when.existsOn(date))
                        .map(f -> f.geometry)
                        .filter(geom -> geom != null && !geom.isEmpty())
                        .filter(geom -> geom.get(0) instanceof Coordinate)
                        .map(geom -> (Coordinate) geom.get(0))
                        .toList());
            }
            return coords;
        } catch (Exception ex) {
            // A failure while reading features yields an empty list rather than an exception, so
            // perform treats that date as having too few points and continues with the next.
            ex.printStackTrace();
            return List.of();
        }
    }

    // Create a padded concave hull polygon around the coordinates
    private Region createPolygon(List<Coordinate> coords, int k, double padding) {

        // Start creating the shape
        var geometryFactory = new GeometryFactory();
        // JTS coordinates take x then y, so longitude becomes x and latitude y, and the hull and
        // buffer work in degrees in that plane. The ratio 0.2 * k / 3 uses double arithmetic, so k
        // = 2 gives about 0.133 and k = 10 about 0.667. The buffer turns kilometres into metres
        // and divides by metres per degree of latitude at 35 degrees. A 100 km padding therefore
        // becomes 100000 over that figure, one distance in degrees applied in every direction.
        MultiPoint points = geometryFactory.createMultiPointFromCoords(coords.stream()
                .map(c -> new org.locationtech.jts.geom.Coordinate(c.longitude, c.latitude))
                .toList()
                .toArray(new org.locationtech.jts.geom.Coordinate[coords.size()]));

        // Then create a concave hull from the points
        org.locationtech.jts.algorithm.hull.ConcaveHull concaveHull = new org.locationtech.jts.algorithm.hull.ConcaveHull(points);
        // In JTS a ratio of 1 gives the convex hull and 0 the most concave one. The default k of 3
        // gives 0.2, where long edges are removed, letting the outline follow gaps between point
        // clusters; a lower k follows the points more closely, a higher one smooths the outline.
        concaveHull.setMaximumEdgeLengthRatio(0.2 * k / 3);

        // Buffer the hull by the padding (km converted to degrees) and extract its points
        var hull = Arrays.stream(concaveHull.getHull()
                .buffer(padding * 1000 / Projection.Equirectangular.getMPerLatitude(Math.toRadians(35)))
                .getCoordinates())
                .map(c -> new Coordinate(c.getY(), c.getX()))
                .toList();

        // Create an area from the points
        var region = new Region.Editable(hull);

        // The region's points come from getCoordinates on the buffered geometry, which lists every
        // ring's coordinates in order, each ring's first point repeated at its end. Each point is
        // converted back by passing y (latitude) before x (longitude) to the application's
        // Coordinate.
        return region;
    }

}
