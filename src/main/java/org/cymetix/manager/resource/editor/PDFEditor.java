/*
 * Provides the toolbar editor for a data source and its map layer: a style popup, a button that
 * runs a place-name identification analysis, and a citation button. The constructor builds the
 * widgets, stores the data source and layer, then refills the style popup with one item per static
 * Style constant found by reflection. Each style command replaces the layer's styles, which
 * requires the layer to be a GeoVectorLayer, and then calls saveMetaData. saveMetaData persists
 * the data source metadata before notifying editor listeners.
 */
package org.cymetix.manager.resource.editor;

import jakarta.json.Json;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.AnalysisAction;
import org.cymetix.manager.resource.analysis.IdentifyNamedLocations;
import org.cymetix.manager.resource.geo.Style;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.util.CitationCreator;
import org.cymetix.manager.util.ThumbnailCellRenderer;
import org.cymetix.manager.util.ToolPopupButton;

public class PDFEditor extends AbstractBasicEditor {

    /**
     * Field initializers (the place-name action, the renderer and the list model) have already run
     * after super(), so initComponents can attach them. The data source and layer must be set
     * before any menu handler runs, since each handler reads layer().
     */
    public PDFEditor(DataSource.ThatCanBeEdited dataSource, Layer layer) {
        super();
        initComponents();
        dataSource(dataSource);
        layer(layer);

        // Drops the two fixed items added by initComponents, so the popup lists only the styles
        // discovered below.
        jStylePopupMenu.removeAll();
        // Only static fields of Style are read, and get(null) is valid for them. A field that
        // cannot be accessed yields null, which the instanceof filter then discards along with any
        // static of another type.
        Arrays.stream(Style.class.getDeclaredFields())
            .filter(f -> Modifier.isStatic(f.getModifiers()))
            .map(f -> {
                try {
                    return f.get(null);
                } catch (IllegalAccessException ex) {
                    return null;
                }
            })
            .filter(p -> p instanceof Style)
            .map(p -> (Style)p)
            .forEach(style -> {
                // The label lower-cases the style name, so a style named "Outline" shows as "Use
                // outline".
                var jmi = new JMenuItem("Use "+style.name.toLowerCase());
                jmi.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png")));
                // Clearing before adding makes the chosen style replace the earlier ones rather
                // than join them. The cast throws ClassCastException if the layer is not a
                // GeoVectorLayer.
                jmi.addActionListener((evt) -> {
                    ((GeoVectorLayer)layer()).clearStyles();
                    ((GeoVectorLayer)layer()).addStyle(style);

                    // The builder starts from a copy of the current metadata, and add replaces any
                    // existing "style" entry. Other keys survive, and the stored name matches the
                    // lower-cased menu label.
                    dataSource.metadata(Json.createObjectBuilder(dataSource.metadata())
                        .add("style",style.name.toLowerCase())
                        .build());
                    // Saving comes after the metadata update, so the persisted record carries the
                    // new style name.
                    saveMetaData();
                });
                jStylePopupMenu.add(jmi);
            });
    }

    private void initComponents() {

        jStylePopupMenu = new JPopupMenu();
        jUseBasicStyleMenuItem = new JMenuItem();
        jUseBasicLabelStyleMenuItem = new JMenuItem();
        jImageToMapPanel = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jImageToMapList = new JList<>();
        jStylePopupButton = new ToolPopupButton();
        jIdentifyButton = new JButton();
        jCreateCitationButton = new JButton();

        jUseBasicStyleMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png"))); // NOI18N
        jUseBasicStyleMenuItem.setText("Use basic style");
        jUseBasicStyleMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jUseBasicStyleMenuItemActionPerformed(evt);
            }
        });
        jStylePopupMenu.add(jUseBasicStyleMenuItem);

        jUseBasicLabelStyleMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/214.png"))); // NOI18N
        jUseBasicLabelStyleMenuItem.setText("Use basic style with labels");
        jUseBasicLabelStyleMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jUseBasicLabelStyleMenuItemActionPerformed(evt);
            }
        });
        jStylePopupMenu.add(jUseBasicLabelStyleMenuItem);

        jImageToMapPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        jImageToMapPanel.setPreferredSize(new Dimension(310, 450));
        jImageToMapPanel.setLayout(new BorderLayout());

        jLabel1.setText("<html><body>\nSelect an image from the current page to use as a separate new map layer:");
        jLabel1.setBorder(BorderFactory.createEmptyBorder(1, 1, 12, 1));
        jImageToMapPanel.add(jLabel1, BorderLayout.NORTH);

        // The model and renderer fields are initialized before this method runs, so the list is
        // never given null.
        jImageToMapList.setModel(model);
        // At most one image can be chosen.
        jImageToMapList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jImageToMapList.setCellRenderer(renderer);
        jScrollPane1.setViewportView(jImageToMapList);

        jImageToMapPanel.add(jScrollPane1, BorderLayout.CENTER);

        // The editor itself is the toolbar row, so its buttons flow left to right with a
        // five-pixel gap.
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        jStylePopupButton.setText("STYLE");
        jStylePopupButton.setHorizontalTextPosition(SwingConstants.LEADING);
        jStylePopupButton.setMargin(new Insets(4, 0, 4, 0));
        jStylePopupButton.setMaximumSize(new Dimension(38, 25));
        jStylePopupButton.setMinimumSize(new Dimension(34, 25));
        jStylePopupButton.setPopDown(true);
        jStylePopupButton.setPopupMenu(jStylePopupMenu);
        jStylePopupButton.setPreferredSize(new Dimension(60, 30));
        add(jStylePopupButton);

        // Setting the action first lets the following calls override the text and icon that the
        // action would otherwise supply.
        jIdentifyButton.setAction(jIdentifyPlaceNames);
        jIdentifyButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jIdentifyButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/findlocationsinsource.png"))); // NOI18N
        jIdentifyButton.setText("IDENTIFY PLACE NAMES");
        add(jIdentifyButton);

        jCreateCitationButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
        jCreateCitationButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
        // Text, tooltip and action command all come from the resource bundle keyed to this class.
        jCreateCitationButton.setText(NbBundle.getMessage(PDFEditor.class, "PDFEditor.jCreateCitationButton.text")); // NOI18N
        jCreateCitationButton.setToolTipText(NbBundle.getMessage(PDFEditor.class, "PDFEditor.jCreateCitationButton.toolTipText")); // NOI18N
        jCreateCitationButton.setActionCommand(NbBundle.getMessage(PDFEditor.class, "PDFEditor.jCreateCitationButton.actionCommand")); // NOI18N
        jCreateCitationButton.setMargin(new Insets(2, 6, 2, 6));
        jCreateCitationButton.setPreferredSize(new Dimension(133, 30));
        jCreateCitationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCreateCitationButtonActionPerformed(evt);
            }
        });
        add(jCreateCitationButton);
    }

    /**
     * Unlike the reflected menu items, these handlers leave the metadata "style" key unchanged;
     * they only repaint and save.
     */
    private void jUseBasicStyleMenuItemActionPerformed(ActionEvent evt) {
        ((GeoVectorLayer)layer()).clearStyles();
        ((GeoVectorLayer)layer()).addStyle(Style.BasicStyle);
        repaint();
        saveMetaData();
    }

    private void jUseBasicLabelStyleMenuItemActionPerformed(ActionEvent evt) {
        ((GeoVectorLayer)layer()).clearStyles();
        ((GeoVectorLayer)layer()).addStyle(Style.BasicStyleWithLabels);
        repaint();
        saveMetaData();
    }

    /**
     * Assumes the data source also implements ThatCanCreateACitation, or the cast fails. When no
     * citation source is available nothing opens. The callback passed to CitationCreator disables
     * this button when it is invoked.
     */
    private void jCreateCitationButtonActionPerformed(ActionEvent evt) {
        ((DataSource.ThatCanCreateACitation)dataSource).toCitationSource()
            .ifPresent(cs -> CitationCreator.open(null, cs, c -> jCreateCitationButton.setEnabled(false)));
    }

    /**
     * Built during field initialization, before the constructor body, so it exists when
     * initComponents binds it to the identify button. The method reference and lambda read the
     * data source and editor only when the analysis calls them.
     */
    private final Action jIdentifyPlaceNames = new AnalysisAction(new IdentifyNamedLocations(this::dataSource, ()->this));

    @Override
    public List<Component> getToolbarTools() {
        // The whole panel is handed over as a single toolbar component.
        return List.of(this);
    }

    @Override
    public void saveMetaData() {
        // Style changes report a UI-change event to listeners.
        saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
    }

    @Override
    public void saveMetaData(SidebarTreeEditor.EditEvent e) {
        // Persisting comes before notification, so listeners reacting to the event find the saved
        // metadata.
        DataSourceMetaDataPersistence.saveMetaData(this.dataSource);
        notifyEditorListeners(e);
    }

    private JButton jCreateCitationButton;
    private JButton jIdentifyButton;
    private JList<Image> jImageToMapList;
    private JPanel jImageToMapPanel;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private ToolPopupButton jStylePopupButton;
    private JPopupMenu jStylePopupMenu;
    private JMenuItem jUseBasicLabelStyleMenuItem;
    private JMenuItem jUseBasicStyleMenuItem;

    private ThumbnailCellRenderer renderer = new ThumbnailCellRenderer();
    private DefaultListModel model = new DefaultListModel<>();
}
