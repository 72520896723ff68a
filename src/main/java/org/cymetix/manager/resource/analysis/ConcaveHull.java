/*
 * Builds, for a series of dates, a polygon around the point features that exist on each date and
 * adds it to the GeoJSON being edited. config takes the GeoJSON from the data source, and dialog
 * shows Swing fields for the point source, margin, K, date step and step count, which perform
 * later reads. perform walks forward from the display's current date, passing each date's points
 * through the JTS concave hull and a buffer, and adds each result as a feature with a 'when' span.
 * The editor's metadata is saved after the loop, and any failure is reported in a dialog.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.NumberFormatter;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPoint;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Projection;
import org.cymetix.api.data.Region;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.geo.When;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layout.edit.RecordCellRenderer_old;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.sidebar.SidebarTreeEditor;

/*================================================================================================*
 * Creates polygon areas around data points for each year.                                        *
 *------------------------------------------------------------------------------------------------*/
public class ConcaveHull extends AbstractAnalysis {
    /**
     * Loaded once from the classpath and shown in the options dialog.
     */
    private static final ImageIcon icon = new ImageIcon(
        ConcaveHull.class.getResource("/org/cymetix/manager/palette/iconfinder/concavehull.png"));
    /**
     * Receives the new features; it is set by config and updated by perform.
     */
    GeoJSON geojson;
    
    public ConcaveHull(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
        super(dataSource, editor);
    }
    
    @Override
    protected void config() {
        // For a source that is not GeoJSON, an error is shown and geojson is left as it was.
        if (!(dataSource.get() instanceof GeoJSON)) {
            JOptionPane.showMessageDialog(null, "The data can not be parsed.", "Data Format Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        geojson = (GeoJSON)dataSource.get();
    }
    
    /**
     * These fields carry the dialog's choices into perform. Each call to dialog replaces the three
     * formatted fields with new formatter-backed ones.
     */
    JCheckBox jRRObjects = new JCheckBox("Running Reality objects", false);
    JCheckBox jOtherSource = new JCheckBox("Data source records", true);
    JComboBox<DataSource> jOtherSourceList = new JComboBox<>();
    JFormattedTextField jRadius = new JFormattedTextField();
    /**
     * K ranges from 1 to 5 and sets the hull's edge-length ratio in createPolygon.
     */
    JSpinner jKValue = new JSpinner(new SpinnerNumberModel(3, 1, 5, 1)); // saved value, minimum, maximum, increment
    JFormattedTextField jTimeStep = new JFormattedTextField();
    JFormattedTextField jTimeStepCount = new JFormattedTextField();
    
    /**
     * Returns the JOptionPane option index: 0 for Start, 1 for Cancel, or CLOSED_OPTION if the
     * window is closed.
     */
    protected int dialog() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JLabel("<html><body>This tool creates a polygon around data points. It will step forward in time, checking whether the data points exist on each date."));
        panel.add(Box.createVerticalStrut(20));
        
        panel.add(new JLabel("<html><body><b>Data Sources:</b>"));
        panel.add(jRRObjects); jRRObjects.setEnabled(false);
        // The source list is enabled only while the checkbox is ticked.
        panel.add(jOtherSource); jOtherSource.addChangeListener(ev-> { jOtherSourceList.setEnabled(jOtherSource.isSelected()); });;
        // Only sources that can create a layer are listed, because identifyCoords casts the
        // selection to that type.
        DefaultComboBoxModel model = new DefaultComboBoxModel<>();
        model.addAll(ApplicationFrame.getApplicationFrame().getDataSourceManager().getDataSources().stream()
            .map(dsh-> dsh.getDataSource())
            .filter(ds-> ds instanceof DataSource.ThatCanCreateALayer)
            .toList());
        jOtherSourceList.setModel(model);
        jOtherSourceList.setRenderer(new RecordCellRenderer_old());
        panel.add(jOtherSourceList);
        panel.add(Box.createVerticalStrut(6));
        
        panel.add(new JLabel("<html><body><b>Geometry:</b>"));
        // Limits the margin to 0 to 200 meters. With allowsInvalid off, keystrokes that would
        // leave a non-number or out-of-range value are refused, and commitsOnValidEdit updates
        // getValue as the user types.
        NumberFormatter formatter = new NumberFormatter(NumberFormat.getNumberInstance()); // forces field to contain a number
        formatter.setMinimum(0);
        formatter.setMaximum(200);
        formatter.setAllowsInvalid(false); // this forces the user to put a valid number
        formatter.setCommitsOnValidEdit(true);
        jRadius = new JFormattedTextField(formatter);
        jRadius.setValue(5);
        jRadius.setMinimumSize(new Dimension(50, 24));
        jRadius.setPreferredSize(new Dimension(50, 24));
        panel.add(new JLabel("Radius of margin around points (in meters)"));
        panel.add(jRadius);
        panel.add(new JLabel("Concave hull tightness using K nearest points"));
        panel.add(jKValue);
        panel.add(Box.createVerticalStrut(6));
        
        panel.add(new JLabel("<html><body><b>Time:</b>"));
        // Integer formatters bound both the step size and the step count to 1..200.
        NumberFormatter formatter2 = new NumberFormatter(NumberFormat.getIntegerInstance()); // forces field to contain an integer
        formatter2.setMinimum(1);
        formatter2.setMaximum(200);
        formatter2.setAllowsInvalid(false); // this forces the user to put a valid number
        formatter2.setCommitsOnValidEdit(true);
        jTimeStep = new JFormattedTextField(formatter2);
        jTimeStep.setValue(50);
        jTimeStep.setMinimumSize(new Dimension(50, 24));
        jTimeStep.setPreferredSize(new Dimension(50, 24));
        panel.add(new JLabel("Date step (in years)"));
        panel.add(jTimeStep);
        NumberFormatter formatter3 = new NumberFormatter(NumberFormat.getIntegerInstance()); // forces field to contain an integer
        formatter3.setMinimum(1);
        formatter3.setMaximum(200);
        formatter3.setAllowsInvalid(false); // this forces the user to put a valid number
        formatter3.setCommitsOnValidEdit(true);
        jTimeStepCount = new JFormattedTextField(formatter3);
        jTimeStepCount.setValue(10);
        jTimeStepCount.setMinimumSize(new Dimension(50, 24));
        jTimeStepCount.setPreferredSize(new Dimension(50, 24));
        panel.add(new JLabel("Number of date steps"));
        panel.add(jTimeStepCount);
        panel.add(Box.createVerticalStrut(6));
        
        panel.add(new JLabel("<html><body><b>Output:</b>"));
        panel.add(new JLabel("<html><body>Polygons will be added as features to the GEOJSON with GEOJSON-T 'when' values."));
        panel.add(Box.createVerticalStrut(6));
        
        panel.setPreferredSize(new Dimension(450,450));
        
        // display dialog
        return JOptionPane.showOptionDialog(null, panel, "Create Extent Around Data Points",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon,
            new String[] {"Start", "Cancel"}, null);
    }
    
    @Override
    protected void perform() {
        try {
            System.out.println("CONCAVE HULL perform analysis start...");
            
            // GET INPUT ARGUMENTS
            int date_steps = (int)jTimeStepCount.getValue();
            int date_increment = (int)jTimeStep.getValue();
            int padding = (int)jRadius.getValue();
            int k = (int)jKValue.getValue();
            
            // CREATE POLYGON FOR EACH DATE STEP
            CalendarDate.Fixed date = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate();
            // Each step gathers the points that exist on date and builds a hull only when there
            // are at least three. The hull is tagged with When(date, date_increment), and the next
            // date comes from getProximateYear with the increment. With the defaults, 10 steps
            // cover ten dates spaced by the 50-year increment.
            for (int i=0; i<date_steps; i++) {
                List<Coordinate> coords = identifyCoords(date);
                
                // create polygon
                if (coords.size()>2) {
                    Region region = createPolygon(coords, k, padding);
                    
                    // add polygon as a feature along with the date
                    geojson.update(new Feature("Extent in " + date.toYearString(), region, new When(date, date_increment)));
                }
                
                date = date.getProximateYear(date_increment);
            }
            
            System.out.println("CONCAVE HULL perform analysis complete.");
            // Metadata is saved once, after all features have been added.
            editor.get().saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
        } catch (Exception ex) {
            // Any exception ends the loop at the current date, and features already added stay in
            // geojson.
            JOptionPane.showMessageDialog(null,
                "The cross references can not\nbe applied to this data source." + "\n" + ex.getMessage(),
                "Data Format Error", JOptionPane.ERROR_MESSAGE); {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Collects points only from the selected other source. An unticked box, no selection or any
     * exception gives an empty list. Features without a when count on every date. A geometry
     * counts only if its first element is a Coordinate, and that element is the one point used.
     */
    private List<Coordinate> identifyCoords(CalendarDate date) {
        try {
            ArrayList<Coordinate> coords = new ArrayList<>();
            
            // GET COORDS FROM SPECIFIED OTHER DATA SOURCE
            if (jOtherSource.isSelected() && jOtherSourceList.getSelectedItem()!=null) {
                DataSource.ThatCanCreateALayer source = (DataSource.ThatCanCreateALayer)jOtherSourceList.getSelectedItem();
                // A GeoJSON source is read directly: a new layer loads its features in the
                // background and has none yet.
                coords.addAll(((source instanceof GeoJSON) ? ((GeoJSON)source).getFeatures() : ((GeoVectorLayer)source.toLayer()).features()).stream()
                    .filter(f-> f.when == null || f.when.existsOn(date))
                    .map(f-> f.geometry)
                    .filter(geom-> geom.get(0) instanceof Coordinate) // point data
                    .map(geom-> (Coordinate)geom.get(0))
                    .toList());
            }
            return coords;
        } catch (Exception ex) {
            ex.printStackTrace();
            return List.of();
        }
    }
    
    /**
     * The hull and buffer are computed with x as longitude and y as latitude, so distances are in
     * radians, as Coordinate holds them.
     */
    private Region createPolygon(List<Coordinate> coords, int k, double padding) {
        GeometryFactory geometryFactory = new GeometryFactory();
        MultiPoint points = geometryFactory.createMultiPointFromCoords(
            coords.stream()
                .map(coord-> new org.locationtech.jts.geom.Coordinate(coord.longitude, coord.latitude))
                .toList()
                .toArray(new org.locationtech.jts.geom.Coordinate[coords.size()])
            );
        // K scales the ratio linearly, so 1 gives about 0.067 and 5 about 0.333.
        org.locationtech.jts.algorithm.hull.ConcaveHull op = new org.locationtech.jts.algorithm.hull.ConcaveHull(points);
        // In JTS, a ratio of 1 gives the convex hull and 0 the tightest hull. The default k of 3
        // gives 0.2, fairly concave; a lower k follows the points more closely.
        op.setMaximumEdgeLengthRatio(0.2 * k / 3);
        // The padding is converted from meters using the meters per latitude at 35 degrees, one
        // fixed latitude for every hull. The buffered polygon's vertices, whose rings JTS closes
        // by repeating the first point, are then turned back into Coordinates.
        List<Coordinate> hull = Arrays.stream(op.getHull()
            .buffer(padding/ Projection.Equirectangular.getMPerLatitude(Math.toRadians(35))) // pad N meters outward
            .getCoordinates())
            .map(p -> new Coordinate(p.getY(), p.getX())) // flip lon/lat coords
            .toList();
        // Region.Editable receives the vertices in the order JTS returns them.
        return new Region.Editable(hull);
    }
}
