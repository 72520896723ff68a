/*
 * Swing sidebar pane that shows one data source. Its header holds the name, date and
 * map-navigation buttons, a viewer chosen by the source's type fills the centre, and a bottom row
 * holds the edit, transform, citation and metadata actions. setDataSource builds the viewer, then
 * calls matchControlStatesToLayerState, which recomputes the visibility and enablement of the
 * controls from the current source, layer, editor and widebar state. setLayer, setEditor and most
 * handlers end with that same call. The viewer component can move into a widebar panel placed on
 * the world control layer and back again, and the editor's toolbar tools move with it. Metadata
 * edits are saved through the editor when one is set, otherwise directly through
 * DataSourceMetaDataPersistence.
 */
package org.cymetix.manager.resource;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import jakarta.json.Json;
import jakarta.json.JsonWriter;
import jakarta.json.stream.JsonGenerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.world.Project;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.file.RRWorldFile;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DataSourceLayerCoordinator;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.object.create.ObjectImporterByLocation;
import org.cymetix.manager.object.edit.InMapToolbar;
import org.cymetix.manager.resource.analysis.CreateImageFromDocument;
import org.cymetix.manager.resource.collection.BasicFolderSource;
import org.cymetix.manager.resource.collection.DOI;
import org.cymetix.manager.resource.collection.DOIArticle;
import org.cymetix.manager.resource.collection.DOILabel;
import org.cymetix.manager.resource.collection.GeoCollection;
import org.cymetix.manager.resource.collection.GeoCollectionRegistry;
import org.cymetix.manager.resource.collection.MapDataSource;
import org.cymetix.manager.resource.editor.DataSourceMetaDataPersistence;
import org.cymetix.manager.resource.editor.TableEditor;
import org.cymetix.manager.resource.editor.action.ChangeDate;
import org.cymetix.manager.resource.editor.action.Rename;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;
import org.cymetix.manager.resource.layer.GeorectifiedTiledLayer;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.layout.CoordinateConverter;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.project.ProjectAssistant;
import org.cymetix.manager.resource.type.BasicImageSource;
import org.cymetix.manager.resource.type.GeoJSON;
import org.cymetix.manager.resource.type.HTML;
import org.cymetix.manager.resource.type.PDF;
import org.cymetix.manager.resource.type.Text;
import org.cymetix.manager.resource.type.custom.ATF;
import org.cymetix.manager.resource.type.wiki.WikiPage;
import org.cymetix.manager.resource.viewer.ATFViewer;
import org.cymetix.manager.resource.viewer.DOIArticleViewer;
import org.cymetix.manager.resource.viewer.DataSourceViewerComponent;
import org.cymetix.manager.resource.viewer.FolderViewer;
import org.cymetix.manager.resource.viewer.HTMLViewer;
import org.cymetix.manager.resource.viewer.ImageViewer;
import org.cymetix.manager.resource.viewer.PDFViewer;
import org.cymetix.manager.resource.viewer.TableViewer;
import org.cymetix.manager.resource.viewer.TextViewer;
import org.cymetix.manager.resource.viewer.TreeViewer;
import org.cymetix.manager.resource.viewer.WikiViewer;
import org.cymetix.manager.sidebar.Sidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.sidebar.Widebar;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.CitationCreator;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.ToolPopupButton;
import org.cymetix.manager.util.UIReference;
import org.cymetix.manager.util.selector.CitationSelector;

/**
 * Implements the sidebar pane contracts. The close, resize and edit listener slots each hold a
 * single listener: add replaces the previous one and remove clears the slot whatever argument is
 * passed.
 */
public class DataSourceViewer extends javax.swing.JPanel implements SidebarFullPane,Sidebar.PartialHeightSidebar {
   
   /**
    * Logger named by the simple class name; the handlers and setters log at FINE level only.
    */
   private static Logger log = Logger.getLogger(DataSourceViewer.class.getSimpleName());
   
   /** Creates new form DataSourceViewer */
   public DataSourceViewer() {
      // initComponents must run before the two menu initializers, because they insert items into
      // jMetaDataPopupMenu and jMenu1, which are created there. Field initializers such as jRename
      // and setCitationMenuItem have already run by this point, since Java runs instance
      // initializers before the constructor body.
      initComponents();
      initializeMetadataEditMenu();
      initializeSourceTransferMenu();
      
      // Replaces the icon that initComponents loaded for the citation button.
      jCreateCitationButton.setIcon(UIReference.ICON_CITATION);
      
      // The widebar panel stays hidden until the wider view is requested; its visibility is later
      // read as the "widebar open" state.
      jWidebarPanel.setVisible(false);
      // jWidebar is final, so each constructor must assign it; it wraps jWidebarPanel for
      // placement on the world control layer.
      jWidebar = new Widebar(jWidebarPanel);
   }
   
   /** Creates new form DataSourceViewer */
   public DataSourceViewer(DataSource datasource) {
      initComponents();
      initializeMetadataEditMenu();
      initializeSourceTransferMenu();
      
      jCreateCitationButton.setIcon(UIReference.ICON_CITATION);
      
      jWidebarPanel.setVisible(false);
      jWidebar = new Widebar(jWidebarPanel);
      
      // setDataSource dereferences its argument (date(), getClass(), source()), so a null source
      // throws NullPointerException here.
      setDataSource(datasource);
   }

   /** Creates new form DataSourceViewer with an editor and a layer */
   public DataSourceViewer(DataSource datasource,DataSourceEditor editor,Layer layer) {
      initComponents();
      initializeMetadataEditMenu();
      initializeSourceTransferMenu();
      
      jCreateCitationButton.setIcon(UIReference.ICON_CITATION);
      
      jWidebarPanel.setVisible(false);
      jWidebar = new Widebar(jWidebarPanel);
      
      // Layer and editor are set before the source so the matchControlStatesToLayerState call at
      // the end of setDataSource sees all three. The earlier calls made by setLayer and setEditor
      // run while datasource is still null, and every branch that touches the source is guarded by
      // a null or instanceof check.
      setLayer(layer);
      setEditor(editor);
      setDataSource(datasource);
   }
   
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      // Builds, in order: the metadata popup menu, the detached widebar panel, the sign-in panel
      // (shown only after an authentication failure), and the main layout. The main layout puts
      // the header at NORTH, the source panel at CENTER and the action row at SOUTH.
      jMetaDataPopupMenu = new JPopupMenu();
      jChangeDateMenuItem = new JMenuItem();
      jChangeFilenameMenuItem = new JMenuItem();
      jSeparator1 = new JPopupMenu.Separator();
      jPinLayerToWorldCheckBoxMenuItem = new JCheckBoxMenuItem();
      jPinSourceToMyLibraryMenuItem = new JMenuItem();
      jSeparator3 = new JPopupMenu.Separator();
      jMenu1 = new JMenu();
      jViewMetaDataMenuItem = new JMenuItem();
      jForgetMetaDataMenuItem = new JMenuItem();
      jSeparator2 = new JPopupMenu.Separator();
      jProjectAddMenuItem = new JMenuItem();
      jProjectSyncMenuItem = new JMenuItem();
      jWidebarPanel = new JPanel();
      jWidebarHeaderPanel = new JPanel();
      jWidebarNameLabel = new JLabel();
      jWidebarToolbar = new JPanel();
      jWidebarToolbarActionPanel = new JPanel();
      jEditToggleButton1 = new JToggleButton();
      jImportFactoidsButton1 = new JButton();
      jWidebarToolbarEditorPanel = new JPanel();
      jPanel3 = new JPanel();
      jWidebarCloseButton = new JButton();
      jWidebarCloseButton1 = new JButton();
      jSignInPanel = new JPanel();
      jLabel1 = new JLabel();
      jLabel2 = new JLabel();
      jSignInUserIDTextField = new JTextField();
      jLabel3 = new JLabel();
      jSignInPasswordField = new JPasswordField();
      jSignInButton = new JButton();
      jLabel4 = new JLabel();
      jHeaderPanel = new JPanel();
      jTitlePanel = new JPanel();
      jNameLabel = new JLabel();
      jViewWiderButton = new JButton();
      jCloseButton = new JButton();
      jMetaDataPanel = new JPanel();
      jDateButton = new JButton();
      jMoveToImageButton = new JButton();
      jZoomToImageButton = new JButton();
      jNoticePanel = new JPanel();
      jProjectSyncLabel = new JLabel();
      jProjectSyncButton = new JButton();
      jSourcePanel = new JPanel();
      jActionPanel = new JPanel();
      jEditToggleButton = new JToggleButton();
      jTransformButton = new JButton();
      jMetadataPopupButton = new ToolPopupButton();
      jCreateCitationButton = new JButton();
      jCreateImageLayerButton = new JButton();

      // The menu item takes its behaviour from the jRename/jChangeDate Action fields; setText
      // after setAction overrides the name that the Action supplies.
      jChangeDateMenuItem.setAction(jChangeDate);
      jChangeDateMenuItem.setText("Change date");
      jMetaDataPopupMenu.add(jChangeDateMenuItem);

      jChangeFilenameMenuItem.setAction(jRename);
      jChangeFilenameMenuItem.setText("Change filename");
      jMetaDataPopupMenu.add(jChangeFilenameMenuItem);
      jMetaDataPopupMenu.add(jSeparator1);

      // Starts selected, but matchControlStatesToLayerState sets it from datasource.isPinned().
      // The item listener writes back only when the two differ, so that programmatic sync does not
      // trigger a save.
      jPinLayerToWorldCheckBoxMenuItem.setSelected(true);
      jPinLayerToWorldCheckBoxMenuItem.setText("Pin this layer to this world");
      jPinLayerToWorldCheckBoxMenuItem.setToolTipText("Pinned layers can not be accidentally deleted from the world.");
      jPinLayerToWorldCheckBoxMenuItem.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            jPinLayerToWorldCheckBoxMenuItemItemStateChanged(evt);
         }
      });
      jMetaDataPopupMenu.add(jPinLayerToWorldCheckBoxMenuItem);

      jPinSourceToMyLibraryMenuItem.setText("Pin this layer as a source in My Library");
      jPinSourceToMyLibraryMenuItem.setToolTipText("Pin the source for this layer as an entry in the My Library tab when you add a new data source.");
      jPinSourceToMyLibraryMenuItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jPinSourceToMyLibraryMenuItemActionPerformed(evt);
         }
      });
      jMetaDataPopupMenu.add(jPinSourceToMyLibraryMenuItem);
      jMetaDataPopupMenu.add(jSeparator3);

      jMenu1.setText("Advanced");

      jViewMetaDataMenuItem.setText("View metadata");
      jViewMetaDataMenuItem.setToolTipText("View the current metadata properties");
      jViewMetaDataMenuItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jViewMetaDataMenuItemActionPerformed(evt);
         }
      });
      jMenu1.add(jViewMetaDataMenuItem);

      jForgetMetaDataMenuItem.setText("Forget all metadata");
      jForgetMetaDataMenuItem.setToolTipText("Clear the basic metadata for this source so that it can be reset from scratch.");
      jForgetMetaDataMenuItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jForgetMetaDataMenuItemActionPerformed(evt);
         }
      });
      jMenu1.add(jForgetMetaDataMenuItem);

      jMetaDataPopupMenu.add(jMenu1);
      jMetaDataPopupMenu.add(jSeparator2);

      // Icons are loaded from the classpath; ImageIcon(URL) throws NullPointerException if
      // getResource finds nothing.
      jProjectAddMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
      jProjectAddMenuItem.setText("Add this local datasource to the Project");
      jProjectAddMenuItem.setToolTipText("Add this local datasource to the project so that it (and its metadata like georectification date, citation, and date) can be used by all project members.");
      jProjectAddMenuItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jProjectAddMenuItemActionPerformed(evt);
         }
      });
      jMetaDataPopupMenu.add(jProjectAddMenuItem);

      jProjectSyncMenuItem.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/204.png"))); // NOI18N
      jProjectSyncMenuItem.setText("Synchronize metadata with the Project");
      jProjectSyncMenuItem.setToolTipText("Synchronize metadata edits, including georectification edits, with the server.");
      jProjectSyncMenuItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jProjectSyncMenuItemActionPerformed(evt);
         }
      });
      jMetaDataPopupMenu.add(jProjectSyncMenuItem);

      // Widebar layout: header at NORTH (component index 0) and, once widened, the moved viewer at
      // CENTER (index 1). The close handler relies on that index.
      jWidebarPanel.setLayout(new BorderLayout());

      jWidebarHeaderPanel.setLayout(new BorderLayout());

      jWidebarNameLabel.setFont(new Font("Helvetica Neue", 1, 18)); // NOI18N
      jWidebarNameLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/096.png"))); // NOI18N
      jWidebarNameLabel.setText("Data Source");
      jWidebarNameLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 40));
      jWidebarNameLabel.setIconTextGap(6);
      jWidebarHeaderPanel.add(jWidebarNameLabel, BorderLayout.WEST);

      // Two-cell toolbar: the action buttons sit at gridx 0, and the editor tool container takes
      // gridx 1, which gets all the extra width (weightx 1).
      jWidebarToolbar.setLayout(new GridBagLayout());

      jWidebarToolbarActionPanel.setLayout(new GridBagLayout());

      jEditToggleButton1.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jEditToggleButton1.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/material/edit.svg"));
      jEditToggleButton1.setText("EDIT");
      jEditToggleButton1.setToolTipText("Switch this layer to edit mode to make adjustments to the position, metadata, style, etc.");
      jEditToggleButton1.setMargin(new Insets(8, 6, 8, 6));
      jEditToggleButton1.setMaximumSize(new Dimension(80, 34));
      jEditToggleButton1.setMinimumSize(new Dimension(80, 34));
      jEditToggleButton1.setPreferredSize(new Dimension(70, 34));
      jEditToggleButton1.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jEditToggleButton1ActionPerformed(evt);
         }
      });
      jWidebarToolbarActionPanel.add(jEditToggleButton1, new GridBagConstraints());

      jImportFactoidsButton1.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jImportFactoidsButton1.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/005.png"))); // NOI18N
      jImportFactoidsButton1.setText("TRANSFORM");
      jImportFactoidsButton1.setToolTipText("Transform the data from this source into native factoids or another file format.");
      jImportFactoidsButton1.setMargin(new Insets(6, 6, 6, 6));
      jImportFactoidsButton1.setMinimumSize(new Dimension(108, 34));
      jImportFactoidsButton1.setPreferredSize(new Dimension(108, 34));
      jImportFactoidsButton1.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jImportFactoidsButton1ActionPerformed(evt);
         }
      });

      // The first add used default constraints; this one adds only a 4-pixel left gap before the
      // transform button. Each later cell gets a fresh constraints object.
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.insets = new Insets(0, 4, 0, 0);
      jWidebarToolbarActionPanel.add(jImportFactoidsButton1, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.VERTICAL;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.weighty = 1.0;
      jWidebarToolbar.add(jWidebarToolbarActionPanel, gridBagConstraints);

      jWidebarToolbarEditorPanel.setMinimumSize(new Dimension(10, 30));
      jWidebarToolbarEditorPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 3, 5));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      jWidebarToolbar.add(jWidebarToolbarEditorPanel, gridBagConstraints);

      jWidebarHeaderPanel.add(jWidebarToolbar, BorderLayout.CENTER);

      jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

      jWidebarCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/feather/widebar_icon.png"))); // NOI18N
      jWidebarCloseButton.setToolTipText("Shrink the widebar back to a sidebar.");
      jWidebarCloseButton.setBorderPainted(false);
      jWidebarCloseButton.setContentAreaFilled(false);
      jWidebarCloseButton.setHorizontalAlignment(SwingConstants.RIGHT);
      jWidebarCloseButton.setHorizontalTextPosition(SwingConstants.RIGHT);
      jWidebarCloseButton.setIconTextGap(0);
      jWidebarCloseButton.setMargin(new Insets(6, 6, 6, 0));
      jWidebarCloseButton.setVerticalAlignment(SwingConstants.TOP);
      jWidebarCloseButton.setVerticalTextPosition(SwingConstants.TOP);
      jWidebarCloseButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jWidebarCloseButtonActionPerformed(evt);
         }
      });
      jPanel3.add(jWidebarCloseButton);

      jWidebarCloseButton1.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
      jWidebarCloseButton1.setToolTipText("Shrink the widebar back to a sidebar.");
      jWidebarCloseButton1.setBorderPainted(false);
      jWidebarCloseButton1.setContentAreaFilled(false);
      jWidebarCloseButton1.setHorizontalAlignment(SwingConstants.RIGHT);
      jWidebarCloseButton1.setHorizontalTextPosition(SwingConstants.RIGHT);
      jWidebarCloseButton1.setIconTextGap(0);
      jWidebarCloseButton1.setMargin(new Insets(6, 6, 6, 6));
      jWidebarCloseButton1.setVerticalAlignment(SwingConstants.TOP);
      jWidebarCloseButton1.setVerticalTextPosition(SwingConstants.TOP);
      jWidebarCloseButton1.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jWidebarCloseButton1ActionPerformed(evt);
         }
      });
      jPanel3.add(jWidebarCloseButton1);

      jWidebarHeaderPanel.add(jPanel3, BorderLayout.EAST);

      jWidebarPanel.add(jWidebarHeaderPanel, BorderLayout.NORTH);

      // Rows 0, 1, 2, 5 and 20 are used. GridBagLayout gives empty rows no size, so the gaps do
      // not matter, and the weighty 1 row 20 with SOUTH anchor pushes the notice label to the
      // bottom.
      jSignInPanel.setLayout(new GridBagLayout());

      jLabel1.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
      jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
      jLabel1.setText("Sign in to this database:");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(40, 0, 20, 0);
      jSignInPanel.add(jLabel1, gridBagConstraints);

      jLabel2.setText("UserID");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.insets = new Insets(10, 0, 0, 0);
      jSignInPanel.add(jLabel2, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.ipadx = 50;
      gridBagConstraints.insets = new Insets(10, 20, 0, 0);
      jSignInPanel.add(jSignInUserIDTextField, gridBagConstraints);

      jLabel3.setText("Password");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.insets = new Insets(10, 0, 0, 0);
      jSignInPanel.add(jLabel3, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.ipadx = 50;
      gridBagConstraints.insets = new Insets(10, 20, 0, 0);
      jSignInPanel.add(jSignInPasswordField, gridBagConstraints);

      jSignInButton.setText("SIGN IN");
      jSignInButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jSignInButtonActionPerformed(evt);
         }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 5;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.ipadx = 20;
      gridBagConstraints.ipady = 10;
      gridBagConstraints.insets = new Insets(20, 0, 0, 0);
      jSignInPanel.add(jSignInButton, gridBagConstraints);

      jLabel4.setText("<html><body>Running Reality does not store your password, but <i>it does have to transmit it</i>. Please specify an encrypted SSL connection when connecting to remote servers.");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 20;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.SOUTH;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.insets = new Insets(0, 0, 40, 0);
      jSignInPanel.add(jLabel4, gridBagConstraints);

      // Width is capped at 250 and height at 32767; formComponentResized enforces the height cap
      // when the panel is resized beyond it.
      setMaximumSize(new Dimension(250, 32767));
      setMinimumSize(new Dimension(200, 30));
      setPreferredSize(new Dimension(300, 1200));
      // Fires on any hierarchy change; formHierarchyChanged acts only once the panel is no longer
      // showing.
      addHierarchyListener(new HierarchyListener() {
         public void hierarchyChanged(HierarchyEvent evt) {
            formHierarchyChanged(evt);
         }
      });
      // Clicks on the panel background are consumed rather than passed on as unconsumed events.
      addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent evt) {
            formMouseClicked(evt);
         }
      });
      addComponentListener(new ComponentAdapter() {
         public void componentResized(ComponentEvent evt) {
            formComponentResized(evt);
         }
      });
      setLayout(new BorderLayout());

      // The header stacks the title row, the metadata/date row and the sync notice vertically;
      // hiding the notice collapses its space.
      jHeaderPanel.setLayout(new BoxLayout(jHeaderPanel, BoxLayout.Y_AXIS));

      jTitlePanel.setLayout(new GridBagLayout());

      jNameLabel.setFont(new Font("Helvetica Neue", 1, 18)); // NOI18N
      jNameLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/096.png"))); // NOI18N
      jNameLabel.setText("Data Source");
      jNameLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      jNameLabel.setIconTextGap(6);
      // weightx 1 lets the name label absorb spare width, pushing the wider-view and close buttons
      // to the right; the close button sits at gridx 9, after the others.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      jTitlePanel.add(jNameLabel, gridBagConstraints);

      jViewWiderButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jViewWiderButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/feather/widebar_icon.png"))); // NOI18N
      jViewWiderButton.setToolTipText("See te raw data in a wider view than the sidebar.");
      jViewWiderButton.setBorderPainted(false);
      jViewWiderButton.setContentAreaFilled(false);
      jViewWiderButton.setMargin(new Insets(0, 2, 0, 2));
      jViewWiderButton.setPreferredSize(new Dimension(26, 26));
      jViewWiderButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jViewWiderButtonActionPerformed(evt);
         }
      });
      jTitlePanel.add(jViewWiderButton, new GridBagConstraints());

      jCloseButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
      jCloseButton.setToolTipText("Return to the search box. Closes the data source detailed viewer but does not remove it from the world.");
      jCloseButton.setBorderPainted(false);
      jCloseButton.setContentAreaFilled(false);
      jCloseButton.setHorizontalAlignment(SwingConstants.RIGHT);
      jCloseButton.setHorizontalTextPosition(SwingConstants.RIGHT);
      jCloseButton.setIconTextGap(0);
      jCloseButton.setMargin(new Insets(6, 6, 6, 6));
      jCloseButton.setVerticalAlignment(SwingConstants.TOP);
      jCloseButton.setVerticalTextPosition(SwingConstants.TOP);
      jCloseButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jCloseButtonActionPerformed(evt);
         }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 9;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.VERTICAL;
      jTitlePanel.add(jCloseButton, gridBagConstraints);

      jHeaderPanel.add(jTitlePanel);

      jMetaDataPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

      jDateButton.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
      jDateButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
      jDateButton.setText("100AD");
      jDateButton.setToolTipText("Jump to the layer's date...");
      jDateButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      jDateButton.setBorderPainted(false);
      jDateButton.setContentAreaFilled(false);
      jDateButton.setHorizontalAlignment(SwingConstants.LEFT);
      jDateButton.setHorizontalTextPosition(SwingConstants.LEADING);
      jDateButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jDateButtonActionPerformed(evt);
         }
      });
      jMetaDataPanel.add(jDateButton);

      jMoveToImageButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jMoveToImageButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/215.png"))); // NOI18N
      jMoveToImageButton.setText("MOVE TO");
      jMoveToImageButton.setToolTipText("Move the map center to the georectified image location");
      jMoveToImageButton.setMargin(new Insets(2, 6, 2, 6));
      jMoveToImageButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jMoveToImageButtonActionPerformed(evt);
         }
      });
      jMetaDataPanel.add(jMoveToImageButton);

      jZoomToImageButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jZoomToImageButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/220.png"))); // NOI18N
      jZoomToImageButton.setText("ZOOM TO");
      jZoomToImageButton.setToolTipText("Zoom the map in or out to where the georectified image just fills the screen");
      jZoomToImageButton.setActionCommand("");
      jZoomToImageButton.setMargin(new Insets(2, 6, 2, 6));
      jZoomToImageButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jZoomToImageButtonActionPerformed(evt);
         }
      });
      jMetaDataPanel.add(jZoomToImageButton);

      jHeaderPanel.add(jMetaDataPanel);

      // Pale yellow sync notice with minimum height 0. Its visibility follows
      // projectSyncRecommended, set through projectSyncRecommended(boolean) and
      // matchControlStatesToLayerState.
      jNoticePanel.setBackground(new Color(255, 255, 232));
      jNoticePanel.setMinimumSize(new Dimension(10, 0));
      jNoticePanel.setPreferredSize(new Dimension(10, 36));
      jNoticePanel.setLayout(new GridBagLayout());

      jProjectSyncLabel.setFont(new Font("Helvetica Neue", 0, 12)); // NOI18N
      jProjectSyncLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/lightbulb.png"))); // NOI18N
      jProjectSyncLabel.setText("Synchronize edits with project");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.insets = new Insets(4, 8, 4, 0);
      jNoticePanel.add(jProjectSyncLabel, gridBagConstraints);

      jProjectSyncButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jProjectSyncButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/204.png"))); // NOI18N
      jProjectSyncButton.setText("SYNC");
      jProjectSyncButton.setMargin(new Insets(2, 6, 2, 6));
      jProjectSyncButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jProjectSyncButtonActionPerformed(evt);
         }
      });
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.insets = new Insets(6, 6, 6, 6);
      jNoticePanel.add(jProjectSyncButton, gridBagConstraints);

      jHeaderPanel.add(jNoticePanel);

      add(jHeaderPanel, BorderLayout.NORTH);

      jSourcePanel.setLayout(new BorderLayout());
      add(jSourcePanel, BorderLayout.CENTER);

      // This preferred size is overwritten by matchControlStatesToLayerState, which picks 577x45
      // in the widebar or 295 wide by 45 or 90 high in the sidebar.
      jActionPanel.setPreferredSize(new Dimension(577, 45));
      jActionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 5));

      jEditToggleButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jEditToggleButton.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/material/edit.svg"));
      jEditToggleButton.setText("EDIT");
      jEditToggleButton.setToolTipText("Switch this layer to edit mode to make adjustments to the position, metadata, style, etc.");
      jEditToggleButton.setMargin(new Insets(8, 8, 8, 4));
      jEditToggleButton.setPreferredSize(new Dimension(95, 35));
      jEditToggleButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jEditToggleButtonActionPerformed(evt);
         }
      });
      jActionPanel.add(jEditToggleButton);

      jTransformButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jTransformButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/005.png"))); // NOI18N
      jTransformButton.setText("<html><body>TRANSFORM");
      jTransformButton.setToolTipText("Transform the data from this source into native factoids or another file format.");
      jTransformButton.setIconTextGap(0);
      jTransformButton.setMargin(new Insets(6, 0, 6, 2));
      jTransformButton.setPreferredSize(new Dimension(95, 35));
      jTransformButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jTransformButtonActionPerformed(evt);
         }
      });
      jActionPanel.add(jTransformButton);

      // The popup button opens jMetaDataPopupMenu; that menu is extended by
      // initializeMetadataEditMenu and initializeSourceTransferMenu after initComponents returns.
      jMetadataPopupButton.setIcon(null);
      jMetadataPopupButton.setText("METADATA");
      jMetadataPopupButton.setToolTipText("Manage this layer's membership in history projects");
      jMetadataPopupButton.setHorizontalTextPosition(SwingConstants.LEADING);
      jMetadataPopupButton.setIconTextGap(8);
      jMetadataPopupButton.setMargin(new Insets(6, 5, 6, 5));
      jMetadataPopupButton.setPopupMenu(jMetaDataPopupMenu);
      jMetadataPopupButton.setPreferredSize(new Dimension(95, 35));
      jActionPanel.add(jMetadataPopupButton);

      jCreateCitationButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jCreateCitationButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
      jCreateCitationButton.setText("<html><body>CREATE<br>CITATION");
      jCreateCitationButton.setToolTipText("Create a new Running Reality citation for this data source by using its metadata.");
      jCreateCitationButton.setActionCommand("");
      jCreateCitationButton.setIconTextGap(8);
      jCreateCitationButton.setMargin(new Insets(2, 4, 2, 4));
      jCreateCitationButton.setPreferredSize(new Dimension(95, 35));
      jCreateCitationButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jCreateCitationButtonActionPerformed(evt);
         }
      });
      jActionPanel.add(jCreateCitationButton);

      jCreateImageLayerButton.setFont(new Font("Helvetica Neue", 0, 11)); // NOI18N
      jCreateImageLayerButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/image2layer.png"))); // NOI18N
      jCreateImageLayerButton.setText("<html><body>IMAGE<br>2 LAYER");
      jCreateImageLayerButton.setToolTipText("Create a new Running Reality citation for this data source by using its metadata.");
      jCreateImageLayerButton.setActionCommand("");
      jCreateImageLayerButton.setIconTextGap(8);
      jCreateImageLayerButton.setMargin(new Insets(2, 4, 2, 4));
      jCreateImageLayerButton.setPreferredSize(new Dimension(95, 35));
      jCreateImageLayerButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jCreateImageLayerButtonActionPerformed(evt);
         }
      });
      jActionPanel.add(jCreateImageLayerButton);

      add(jActionPanel, BorderLayout.SOUTH);
   }// </editor-fold>//GEN-END:initComponents
   
   /**
    * The four transfer submenus are emptied and refilled every time the metadata popup opens, so
    * their world lists reflect the worlds at that moment.
    */
   private final JMenuItem copySourceURLMenuItem = new JMenuItem("Copy source URL", UIReference.ICON_COPY);
   private final JMenu copySourceToProjectMenu = new JMenu("Copy source to project");
   private final JMenu copySourceToWorldMenu = new JMenu("Copy source to world");
   private final JMenu moveSourceToProjectMenu = new JMenu("Move source to project");
   private final JMenu moveSourceToWorldMenu = new JMenu("Move source to world");

   /**
    * The three items start disabled and are enabled by matchControlStatesToLayerState according to
    * the source and layer type. Inserting at indexes 0 and 1 puts "Set citation" and "Set name"
    * above "Change date", and the cache item goes into the Advanced submenu.
    */
   private void initializeMetadataEditMenu() {
      setCitationMenuItem.setEnabled(false);
      setNameMenuItem.setEnabled(false);
      deleteCachedDataMenuItem.setEnabled(false);
      setCitationMenuItem.addActionListener(e -> setDataSourceCitation());
      setNameMenuItem.addActionListener(e -> setDataSourceName());
      deleteCachedDataMenuItem.setToolTipText("Delete downloaded map tiles and reload this data source.");
      deleteCachedDataMenuItem.addActionListener(e -> deleteCachedData());
      jMetaDataPopupMenu.insert(setCitationMenuItem, 0);
      jMetaDataPopupMenu.insert(setNameMenuItem, 1);
      jMenu1.add(deleteCachedDataMenuItem);
   }

   /**
    * Acts only on sources that implement ThatRequiresUserCitation. The != test compares object
    * identity, so confirming the dialog with the very citation object it was given saves nothing,
    * while a distinct object with equal content is still saved. Cancel or a null citation also
    * skips the save.
    */
   private void setDataSourceCitation() {
      if(datasource instanceof DataSource.ThatRequiresUserCitation citedSource) {
         CitationSelector selector = new CitationSelector(false);
         selector.setCitation(datasource.cite());
         int result = JOptionPane.showConfirmDialog(this, selector, "Set citation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
         Citation citation = selector.getCitation();
         if(result==JOptionPane.OK_OPTION && citation!=null && citation!=datasource.cite()) {
            citedSource.cite(citation);
            saveMetadataEdits();
         }
      }
   }

   /**
    * Cancel (null), a blank entry or a name equal to the current one after trimming all return
    * without change. For example, entering "  Harbour  " when the name is "Harbour" is a no-op.
    * Otherwise the trimmed name is set on the source and, if present, the layer.
    */
   private void setDataSourceName() {
      if(datasource == null)
         return;
      String previousName = datasource.name();
      String name = JOptionPane.showInputDialog(this, "Set the name shown for this data source", previousName);
      if(name==null || name.isBlank() || name.trim().equals(datasource.name()))
         return;
      datasource.name(name.trim());
      if(layer != null)
         layer.name(datasource.name());
      refreshNameLabels();
      saveMetadataEdits();
      // Receives the name from before the change together with the renamed source; this runs after
      // saveMetadataEdits, so the source already carries the new name.
      DataSourceMetaDataPersistence.updatePinnedSourceMetadata(datasource, previousName);
   }

   /**
    * Names longer than 30 characters are cut to their first 30 characters plus "...". A
    * 35-character name therefore shows 33 characters, while the tooltip keeps the full name. The
    * widebar label copies the already shortened text.
    */
   private void refreshNameLabels() {
      if(datasource == null)
         return;
      String name = datasource.name();
      jNameLabel.setText(name.length()<=30 ? name : name.substring(0,30)+"...");
      jNameLabel.setToolTipText(name);
      jWidebarNameLabel.setText(jNameLabel.getText());
      jWidebarNameLabel.setToolTipText(name);
   }

   /**
    * With an editor, saving is delegated to it as a UI change event. Without one, the source is
    * persisted directly, added to the recent list, and every data source handler that holds this
    * very source object (identity match) refreshes its metadata.
    */
   private void saveMetadataEdits() {
      if(editor != null) {
         editor.saveMetaData(new SidebarTreeEditor.EditUIChangeEvent());
      } else {
         DataSourceMetaDataPersistence.saveMetaData(datasource);
         DataSourceMetaDataPersistence.getRecentList().add(datasource);
         ApplicationFrame.getApplicationFrame().getDataSourceManager().getDataSources().stream()
               .filter(h -> h.getDataSource() == datasource)
               .forEach(DataSourceHandler::refreshMetadata);
      }
   }

   /**
    * Runs only for a tiled georectified layer whose service source equals this source
    * (Objects.equals also covers nulls), and only when no deletion is already running.
    */
   private void deleteCachedData() {
      if(!(layer instanceof GeorectifiedTiledLayer tiled) || deletingCachedData || datasource == null
            || !Objects.equals(datasource.source(), tiled.getService().getSource())) {
         return;
      }
      DataSourceLayerCoordinator coordinator = ApplicationFrame.getApplicationFrame().getDisplay()
            .getDataSourceLayerCoordinator();
      // The flag is set and the item disabled on the event thread before the background work
      // starts, so further clicks return at the guard above.
      deletingCachedData = true;
      deleteCachedDataMenuItem.setEnabled(false);
      // Clearing the persistent cache runs on a virtual thread; any exception is caught and kept
      // instead of ending the thread, so the tile refresh below still happens.
      Thread.ofVirtual().start(() -> {
         Exception failure = null;
         try {
            tiled.getPersistentCache().clear();
         } catch(Exception ex) {
            failure = ex;
         }
         // Effectively final copy of failure, needed because the lambda below cannot capture a
         // variable that is reassigned.
         Exception deletionFailure = failure;
         // The tile refresh is started on the event thread. Its completion callback may run on
         // another thread, so the UI reset is posted back with a second invokeLater.
         SwingUtilities.invokeLater(() -> coordinator.refreshCachedTiles(tiled)
               .whenComplete((ignored,refreshFailure) -> SwingUtilities.invokeLater(() -> {
                  deletingCachedData = false;
                  matchControlStatesToLayerState();
                  // A cache-clearing failure takes precedence over a refresh failure; only one
                  // message is shown.
                  Throwable error = deletionFailure != null ? deletionFailure : refreshFailure;
                  if(error != null) {
                     JOptionPane.showMessageDialog(this, error.getMessage(),
                           "Problem Deleting Cached Data", JOptionPane.ERROR_MESSAGE);
                  }
               })));
      });
   }

   /**
    * "Copy source URL" copies the source's string form and is enabled only for HTTP sources. The
    * transfer submenus are rebuilt in popupMenuWillBecomeVisible so they match the current worlds
    * and editability.
    */
   private void initializeSourceTransferMenu() {
      copySourceURLMenuItem.addActionListener(e ->
            Clipboard.getClipboard().setText(datasource.source().toString()));
      copySourceToProjectMenu.setIcon(UIReference.ICON_COPY);
      copySourceToWorldMenu.setIcon(UIReference.ICON_COPY);
      moveSourceToProjectMenu.setIcon(UIReference.ICON_CUT);
      moveSourceToWorldMenu.setIcon(UIReference.ICON_CUT);
      jMetaDataPopupMenu.addSeparator();
      jMetaDataPopupMenu.add(copySourceURLMenuItem);
      jMetaDataPopupMenu.add(copySourceToProjectMenu);
      jMetaDataPopupMenu.add(copySourceToWorldMenu);
      jMetaDataPopupMenu.add(moveSourceToProjectMenu);
      jMetaDataPopupMenu.add(moveSourceToWorldMenu);
      jMetaDataPopupMenu.addPopupMenuListener(new PopupMenuListener() {
         @Override
         public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            refreshSourceTransferMenu();
         }

         @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
         @Override public void popupMenuCanceled(PopupMenuEvent e) {}
      });
   }

   /**
    * canMove requires a source, no "project" key in its metadata, and an editable current world.
    * Moving out of a non-editable world or moving a project-managed source is therefore never
    * offered, while copying stays possible.
    */
   private void refreshSourceTransferMenu() {
      boolean hasURL = datasource != null && datasource.source()!=null
            && datasource.source().getProtocol()==Source.Protocol.HTTP;
      boolean canMove = datasource != null && datasource.source()!=null
            && (datasource.metadata()==null || !datasource.metadata().containsKey("project"))
            && Directory.getCurrentWorld() != null && Directory.getCurrentWorld().isEditable();
      copySourceURLMenuItem.setEnabled(hasURL);
      copySourceToProjectMenu.removeAll();
      copySourceToWorldMenu.removeAll();
      moveSourceToProjectMenu.removeAll();
      moveSourceToWorldMenu.removeAll();
      // Every world is listed in the world menus; project worlds are listed in the project menus
      // as well, so a project appears in both.
      for(World world : Directory.getWorlds()) {
         if(world.isProject()) {
            addSourceDestination(copySourceToProjectMenu, world, false);
            addSourceDestination(moveSourceToProjectMenu, world, canMove);
         }
         addSourceDestination(copySourceToWorldMenu, world, false);
         addSourceDestination(moveSourceToWorldMenu, world, canMove);
      }
      // A parent menu is enabled only when at least one of its destinations is enabled. With no
      // other editable world, all four submenus end up disabled.
      moveSourceToProjectMenu.setEnabled(canMove && hasEnabledDestination(moveSourceToProjectMenu));
      moveSourceToWorldMenu.setEnabled(canMove && hasEnabledDestination(moveSourceToWorldMenu));
      copySourceToProjectMenu.setEnabled(hasEnabledDestination(copySourceToProjectMenu));
      copySourceToWorldMenu.setEnabled(hasEnabledDestination(copySourceToWorldMenu));
   }

   /**
    * Checks the submenu's components, which include any separators, although this class adds only
    * menu items.
    */
   private boolean hasEnabledDestination(JMenu menu) {
      return Arrays.stream(menu.getMenuComponents()).anyMatch(Component::isEnabled);
   }

   /**
    * Whether the item moves or copies comes from which menu it is placed in, not from moveAllowed.
    * moveAllowed only adds the canMove condition to enablement. The current world and non-editable
    * worlds are always disabled as destinations.
    */
   private void addSourceDestination(JMenu menu, World world, boolean moveAllowed) {
      boolean move = menu==moveSourceToProjectMenu || menu==moveSourceToWorldMenu;
      JMenuItem destination = new JMenuItem(world.name(),
            world.isProject() ? new ImageIcon(Project.DEFAULTICON) : world.getSmallIcon());
      destination.setEnabled(datasource != null && datasource.source()!=null
            && world.isEditable()
            && world != Directory.getCurrentWorld()
            && (!move || moveAllowed));
      destination.addActionListener(e -> transferSourceTo(world, move));
      menu.add(destination);
   }

   /**
    * The guards are checked again at click time, because the menu was built when the popup opened
    * and the source, world or metadata may have changed since.
    */
   private void transferSourceTo(World destination, boolean move) {
      if(datasource == null || datasource.source()==null
            || destination == Directory.getCurrentWorld() || !destination.isEditable()) {
         return;
      }
      if(move && datasource.metadata()!=null && datasource.metadata().containsKey("project")) {
         return;
      }
      try {
         RRWorldFile destinationFile =
               destination.persistence().getRRWorldFile();
         // Remembered so that a failed write removes the entry only if this call added it; an
         // entry that was already in the destination file stays.
         boolean alreadyPresent = destinationFile.datasources().contains(datasource);
         destinationFile.addDataSource(datasource);
         try {
            destinationFile.write();
         } catch(Exception ex) {
            if(!alreadyPresent)
               destinationFile.removeDataSource(datasource);
            throw ex;
         }
         // A move removes the source from the current world only after the destination file was
         // written. It goes through the matching handler's removeFromWorld if one exists,
         // otherwise it edits and writes the current world file directly and restores the entry if
         // that write fails.
         if(move) {
            Optional<DataSourceHandler> handler =
                  ApplicationFrame.getApplicationFrame().getDataSourceManager()
                        .getDataSources().stream()
                        .filter(h -> h.getDataSource() == datasource)
                        .findFirst();
            if(handler.isPresent()) {
               handler.get().removeFromWorld();
            } else {
               RRWorldFile currentFile =
                     Directory.getCurrentWorld().persistence().getRRWorldFile();
               currentFile.removeDataSource(datasource);
               try {
                  currentFile.write();
               } catch(Exception ex) {
                  currentFile.addDataSource(datasource);
                  throw ex;
               }
            }
         }
      } catch(Exception ex) {
         // Any exception thrown by either write, including the rethrown ones after rollback, ends
         // up in this dialog.
         JOptionPane.showMessageDialog(this, ex.getMessage(),
               "Problem Transferring Data Source", JOptionPane.ERROR_MESSAGE);
      }
   }
   
   private void formMouseClicked(MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
      evt.consume();
   }//GEN-LAST:event_formMouseClicked
   
   /**
    * Clamps the height to the maximum size height. With the 32767 cap set in initComponents, a
    * resize to 40000 pixels is set back to 32767, and a height at or below the cap leaves the
    * bounds untouched.
    */
   private void formComponentResized(ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
      int h = (getHeight() < getMaximumSize().height) ? getHeight() : getMaximumSize().height;
      if(h != getHeight()) {
         setBounds(getX(), getY(), getWidth(), h);
         revalidate(); repaint();
      }      
   }//GEN-LAST:event_formComponentResized

   /**
    * Notifies the single close listener with command "Close", detaches this panel from the editor
    * and leaves edit mode, then restores the default in-map tools. formHierarchyChanged does the
    * same editor and tool cleanup when the panel stops showing.
    */
   private void jCloseButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
      if(closeListener!=null) closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
      if(editor!=null) {
         editor.removeEditorListener(editorListener);
         editor.editing(false);
      }
      ApplicationFrame.getApplicationFrame().getToolbar().showDefaultTools();
   }//GEN-LAST:event_jCloseButtonActionPerformed

   /**
    * Writes only when the checkbox and the source disagree, which also ignores the events caused
    * by matchControlStatesToLayerState. Without an editor the pin state changes on the source
    * object but is not saved here.
    */
   private void jPinLayerToWorldCheckBoxMenuItemItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jPinLayerToWorldCheckBoxMenuItemItemStateChanged
      if(datasource!=null && datasource.isPinned()!=jPinLayerToWorldCheckBoxMenuItem.isSelected()) {
         datasource.pinned(jPinLayerToWorldCheckBoxMenuItem.isSelected());
         if(editor!=null) editor.saveMetaData();
      }      
   }//GEN-LAST:event_jPinLayerToWorldCheckBoxMenuItemItemStateChanged

   private void jPinSourceToMyLibraryMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jPinSourceToMyLibraryMenuItemActionPerformed
      DataSourceMetaDataPersistence.addPinnedSourceToMyLibrary(datasource);
   }//GEN-LAST:event_jPinSourceToMyLibraryMenuItemActionPerformed

   /**
    * Errors from proposing the source to the project are shown in a dialog with no parent
    * component.
    */
   private void jProjectAddMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jProjectAddMenuItemActionPerformed
      try { ProjectAssistant.proposeDataSourceForProject(datasource); }
      catch(Exception ex) {
         JOptionPane.showMessageDialog(null, ex.getMessage(),
               "Problem Adding Datasource to Project", JOptionPane.ERROR_MESSAGE);
      }
   }//GEN-LAST:event_jProjectAddMenuItemActionPerformed

   /**
    * Leaves edit mode first and mirrors that on the toggle. The callback passed to
    * synchronizeDataSourceToProject reloads a georectifiable layer from the synced metadata, saves
    * through the editor as a data change, and clears the sync recommendation on the matching
    * handler and on this viewer.
    */
   private void jProjectSyncMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jProjectSyncMenuItemActionPerformed
      if(editor!=null) {
         editor.editing(false);
         jEditToggleButton.setSelected(editor.isEditing());
      }
      ProjectAssistant.synchronizeDataSourceToProject(datasource,() -> {
         Layer layer = this.layer;
         if(layer instanceof GeorectifiableLayer) {
            ((GeorectifiableLayer) layer).initFromJSON(datasource.metadata());
         }
         if(editor!=null) editor.saveMetaData(new SidebarTreeEditor.EditDataChangeEvent());
         ApplicationFrame.getApplicationFrame().getDataSourceManager().getDataSources().stream()
               .filter(h -> h.getDataSource()==datasource).findFirst()
               .ifPresent(h -> h.projectSyncRecommended(false));
         projectSyncRecommended(false);
      });
   }//GEN-LAST:event_jProjectSyncMenuItemActionPerformed

   /**
    * The source named "OpenStreetMap" that is a MapDataSource opens the location importer at once.
    * The method continues only for sources that can create factoids.
    */
   private void jTransformButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTransformButtonActionPerformed
      if(datasource instanceof MapDataSource && datasource.name().equals("OpenStreetMap")) {
         SidebarActions.getSidebar().setSidebarPane(new ObjectImporterByLocation());
      }
      if(!(datasource instanceof DataSource.ThatCanCreateFactoids))
         return;
      //CHECK WITH THE USER ABOUT EXISTING WORLD CONTROLS
      if(ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().isThereAnEditingBlockingControl()) {
         if(ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() == JOptionPane.CANCEL_OPTION)
            return;
      }
      // Location-based sources use the sidebar importer; the others get a transformer wrapped in a
      // new Widebar added to the world control layer.
      if(datasource instanceof DataSource.ThatCanCreateFactoidsInALocation) {
         SidebarActions.getSidebar().setSidebarPane(new ObjectImporterByLocation());
      } else {
         ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(new Widebar(new DataSourceTransformer((DataSource.ThatCanCreateFactoids) datasource)));
      }
   }//GEN-LAST:event_jTransformButtonActionPerformed

   private void jEditToggleButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jEditToggleButtonActionPerformed
      log.fine("DSV.jEditToggleButtonActionPerformed()");
      // Without an editor nothing changes, and the resync below sets the toggle back to
      // unselected, because isEditing is false when editor is null.
      if(editor!=null) editor.editing(jEditToggleButton.isSelected());
      matchControlStatesToLayerState();
   }//GEN-LAST:event_jEditToggleButtonActionPerformed

   private void jMoveToImageButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMoveToImageButtonActionPerformed
      // Needs both a layer and a display position; only georectifiable layers can supply the move
      // action.
      if(layer==null||dp==null) return;
      if(layer instanceof GeorectifiableLayer) {
         GeorectifiableLayer layerwithimage = (GeorectifiableLayer) layer;
         dp.addAction(layerwithimage.toDPA(),false);
      }
   }//GEN-LAST:event_jMoveToImageButtonActionPerformed

   private void jZoomToImageButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jZoomToImageButtonActionPerformed
      if(layer==null||dp==null) return;
      if(layer instanceof GeorectifiableLayer) {
         GeorectifiableLayer layerwithimage = (GeorectifiableLayer) layer;
         // Centres on the layer's centre latitude and longitude at the zoom computed by
         // getZoomToFit, so the whole layer fits the display.
         dp.addAction(new DisplayPositionAction(new Coordinate(layerwithimage.getCenterLatitude(),layerwithimage.getCenterLongitude()), getZoomToFit(layerwithimage)),false);
      }
   }//GEN-LAST:event_jZoomToImageButtonActionPerformed

   private void jDateButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jDateButtonActionPerformed
      if(layer==null) return;
      // Sources without a date do nothing; with a date, the display position jumps to it.
      datasource.date().ifPresent((date) ->   dp.addAction(new DisplayPositionAction(date)));
   }//GEN-LAST:event_jDateButtonActionPerformed
      
   private void formHierarchyChanged(HierarchyEvent evt) {//GEN-FIRST:event_formHierarchyChanged
      // Cleanup only when the panel is no longer showing, for example after removal from its
      // parent. Showing again does not restore the editor listener.
      if (!isShowing()) {
         ApplicationFrame.getApplicationFrame().getToolbar().showDefaultTools();
         if(editor!=null) {
            editor.removeEditorListener(editorListener);
            editor.editing(false);
         }
      }
   }//GEN-LAST:event_formHierarchyChanged

   private void jViewWiderButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jViewWiderButtonActionPerformed
      // Takes whatever sits at index 0 of the source panel, which is the viewer or the sign-in
      // panel; an empty source panel makes getComponent throw. Adding it to the widebar panel
      // removes it from the source panel, because a Swing component has only one parent.
      final JComponent viewer = (JComponent) jSourcePanel.getComponent(0);
      jWidebarPanel.setVisible(true);
      jWidebarPanel.add(viewer, BorderLayout.CENTER);
      jWidebarNameLabel.setText(jNameLabel.getText());
      jWidebarNameLabel.setIcon(jNameLabel.getIcon());
      // The editor tool container is pulled out of the in-map toolbar's temporary tools and placed
      // in the widebar toolbar before the widebar is shown on the world control layer.
      jInMapToolbar.returnFromTemporaryTools();
      jWidebarToolbarEditorPanel.add(jToolbarContainer);
      ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(jWidebar);
      
      matchControlStatesToLayerState();
   }//GEN-LAST:event_jViewWiderButtonActionPerformed

   private void jWidebarCloseButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jWidebarCloseButtonActionPerformed
      ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(jWidebar);
      // Index 1 is the viewer, because the header was added first at NORTH; moving it back to the
      // source panel reverses jViewWiderButtonActionPerformed.
      final JComponent viewer = (JComponent) jWidebarPanel.getComponent(1);
      jWidebarPanel.setVisible(false);
      jWidebarPanel.remove(viewer);
      jSourcePanel.add(viewer, BorderLayout.CENTER);
      jWidebarToolbarEditorPanel.removeAll();
      // The editor tools return to the in-map toolbar only while editing with a non-empty tool
      // list; otherwise any temporary tools are removed.
      if(editor!=null && editor.isEditing() && !editor.getToolbarTools().isEmpty())
         jInMapToolbar.showTemporaryTools(List.of(jToolbarContainer));
      else
         jInMapToolbar.returnFromTemporaryTools();
      matchControlStatesToLayerState();
   }//GEN-LAST:event_jWidebarCloseButtonActionPerformed

   private void jEditToggleButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jEditToggleButton1ActionPerformed
      // The same toggle logic as jEditToggleButtonActionPerformed, for the edit button in the
      // widebar toolbar; matchControlStatesToLayerState keeps both toggles selected alike.
      if(editor!=null) editor.editing(jEditToggleButton1.isSelected());
      matchControlStatesToLayerState();
   }//GEN-LAST:event_jEditToggleButton1ActionPerformed

   /**
    * The same flow as jTransformButtonActionPerformed, triggered from the widebar toolbar's
    * transform button.
    */
   private void jImportFactoidsButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jImportFactoidsButton1ActionPerformed
      if(datasource instanceof MapDataSource && datasource.name().equals("OpenStreetMap")) {
         SidebarActions.getSidebar().setSidebarPane(new ObjectImporterByLocation());
      }
      if(!(datasource instanceof DataSource.ThatCanCreateFactoids))
         return;
      //CHECK WITH THE USER ABOUT EXISTING WORLD CONTROLS
      if(ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().isThereAnEditingBlockingControl()) {
         if(ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() == JOptionPane.CANCEL_OPTION)
            return;
      }
      if(datasource instanceof DataSource.ThatCanCreateFactoidsInALocation) {
         SidebarActions.getSidebar().setSidebarPane(new ObjectImporterByLocation());
      } else {
         ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(new Widebar(new DataSourceTransformer((DataSource.ThatCanCreateFactoids) datasource)));
      }
   }//GEN-LAST:event_jImportFactoidsButton1ActionPerformed

   private void jSignInButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jSignInButtonActionPerformed
      // Only sources that take credentials react. The user ID and password chars are stored on the
      // source, and setDataSource is rerun so the viewer is built again. If authentication fails
      // again, the sign-in panel is shown once more.
      if(datasource instanceof DataSource.ThatRequiresAuthenticationCredentials)
      {
         DataSource.ThatRequiresAuthenticationCredentials credentialSource = (DataSource.ThatRequiresAuthenticationCredentials) datasource;
         credentialSource.userid(jSignInUserIDTextField.getText());
         credentialSource.password(jSignInPasswordField.getPassword());
         setDataSource(datasource);
      }
   }//GEN-LAST:event_jSignInButtonActionPerformed

   /**
    * The cast relies on the button being visible only for sources that implement
    * ThatCanCreateACitation, which matchControlStatesToLayerState ensures. Once a citation is
    * created, the button is disabled.
    */
   private void jCreateCitationButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCreateCitationButtonActionPerformed
      ((DataSource.ThatCanCreateACitation) datasource).toCitationSource().ifPresent((cs) ->
         CitationCreator.open(null,cs,(citation) -> jCreateCitationButton.setEnabled(false))
      );
   }//GEN-LAST:event_jCreateCitationButtonActionPerformed

   private void jWidebarCloseButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jWidebarCloseButton1ActionPerformed
      // Both widebar header buttons share one close behaviour.
      jWidebarCloseButtonActionPerformed(evt);
   }//GEN-LAST:event_jWidebarCloseButton1ActionPerformed

   private void jCreateImageLayerButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCreateImageLayerButtonActionPerformed
      // The supplier reads the datasource field when the action runs, not when this object is
      // built.
      new CreateImageFromDocument(() -> datasource,null).actionPerformed(evt);
   }//GEN-LAST:event_jCreateImageLayerButtonActionPerformed

    private void jViewMetaDataMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jViewMetaDataMenuItemActionPerformed
       StringWriter sw = new StringWriter();
       // The writer factory is set up for pretty printing; try-with-resources closes the writer
       // before the text is read from sw.
       try(JsonWriter jw = Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING,true)).createWriter(sw)) {
          jw.writeObject(datasource.toSummaryJSON().build());
       }
       // Newlines become <br> and spaces become &nbsp;, so the pretty-printed indentation survives
       // HTML rendering in the JLabel. For example, a line with two leading spaces starts with
       // "&nbsp;&nbsp;".
       final String metadataAsHTML = "<html><body>"+ sw.toString().replace("\n", "\n<br>").replace(" ", "&nbsp;");
       // The JLabel renders the HTML form, so the indented JSON appears in a plain dialog with no
       // parent.
       JOptionPane.showMessageDialog(null,new JLabel(metadataAsHTML),"Metadata for this Data Source",JOptionPane.PLAIN_MESSAGE);
    }//GEN-LAST:event_jViewMetaDataMenuItemActionPerformed

    private void jForgetMetaDataMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jForgetMetaDataMenuItemActionPerformed
       // Anything other than YES, including closing the dialog, leaves the metadata untouched.
       final int ans = JOptionPane.showConfirmDialog(null,"Do you wish to forget all\nsaved metadata associated\nwith this data source?\nDo this only if the metadata\nhas been corrupted.","Forget all metadata?",JOptionPane.YES_NO_OPTION);
       if(ans!=JOptionPane.YES_OPTION)
          return;
       // The controls are not refreshed after forgetting; they update on the next
       // matchControlStatesToLayerState call.
       DataSourceMetaDataPersistence.forgetMetaData(datasource);
    }//GEN-LAST:event_jForgetMetaDataMenuItemActionPerformed

   private void jProjectSyncButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jProjectSyncButtonActionPerformed
      // The notice's SYNC button runs the same synchronisation as the menu item.
      jProjectSyncMenuItemActionPerformed(evt);
   }//GEN-LAST:event_jProjectSyncButtonActionPerformed
                                                      
    /**
     * Suppliers let the actions read the current source and editor each time they run; both are
     * still null when these fields are initialised.
     */
    private final Action jRename = new Rename(() -> getDataSource(),() -> getEditor());

    private final Action jChangeDate = new ChangeDate(() -> getDataSource(),() -> getEditor());

    private final JMenuItem setCitationMenuItem = new JMenuItem("Set citation");
    private final JMenuItem setNameMenuItem = new JMenuItem("Set name");
    private final JMenuItem deleteCachedDataMenuItem = new JMenuItem("Delete cached data");
    /**
     * Set while a cache deletion is running. Both writes happen on the event thread, and the flag
     * is checked both by the deletion guard and by the menu item's enablement.
     */
    private boolean deletingCachedData;

   private final Widebar jWidebar;
   /**
    * Holds the editor's toolbar tools. It moves between the in-map toolbar's temporary tools and
    * the widebar toolbar, and is in only one of them at a time.
    */
   private final JPanel jToolbarContainer = new JPanel();
   /**
    * Fetched from the application frame at construction, so the frame must exist before any
    * instance is created.
    */
   private final InMapToolbar jInMapToolbar = ApplicationFrame.getApplicationFrame().getToolbar();
   /**
    * Null when the source type has no viewer or authentication failed; getPointForRecordPosition
    * dereferences it without a check.
    */
   private DataSourceViewerComponent jViewerComponent = null;
   private final ViewportChangeRelay viewportChangeRelay = new ViewportChangeRelay();

   /**
    * Listeners are kept by the relay, so they stay attached across viewer replacement by
    * setDataSource.
    */
   public void addViewportChangeListener(ChangeListener listener) {
      viewportChangeRelay.add(listener);
   }

   public void removeViewportChangeListener(ChangeListener listener) {
      viewportChangeRelay.remove(listener);
   }

   /**
    * Keeps the registered change listeners and the current viewer. Each listener is attached to
    * the viewport of every JScrollPane inside that viewer, and show moves all listeners from the
    * old viewer to the new one. Adding the same listener twice registers it twice in both places.
    */
   static final class ViewportChangeRelay {
      private final List<ChangeListener> listeners = new ArrayList<>();
      private Component viewer;

      void add(ChangeListener listener) {
         listeners.add(listener);
         forEachScrollPane(viewer, scrollPane -> scrollPane.getViewport().addChangeListener(listener));
      }

      void remove(ChangeListener listener) {
         listeners.remove(listener);
         forEachScrollPane(viewer, scrollPane -> scrollPane.getViewport().removeChangeListener(listener));
      }

      void show(Component nextViewer) {
         for(ChangeListener listener : listeners)
            forEachScrollPane(viewer, scrollPane -> scrollPane.getViewport().removeChangeListener(listener));
         // Listeners are detached from the old viewer before the reference changes; otherwise they
         // would stay on viewports the relay can no longer reach.
         viewer = nextViewer;
         for(ChangeListener listener : listeners)
            forEachScrollPane(viewer, scrollPane -> scrollPane.getViewport().addChangeListener(listener));
      }

      /**
       * Depth-first walk: a JScrollPane is handled itself and then, being a Container, searched
       * further, so nested scroll panes are reached too. A null component matches neither test and
       * does nothing.
       */
      private static void forEachScrollPane(Component component,Consumer<JScrollPane> action) {
         if(component instanceof JScrollPane scrollPane)
            action.accept(scrollPane);
         if(component instanceof Container container) {
            for(Component child : container.getComponents())
               forEachScrollPane(child,action);
         }
      }
   }
   
   /**
    * Set only through setDisplayPosition. The move, zoom and date handlers and the tree and table
    * viewers (via a supplier) read it.
    */
   private DisplayPosition dp = null;
   
   @Override
   public DisplayPosition getDisplayPosition() {
      return dp;
   }
   
   @Override
   public void setDisplayPosition(DisplayPosition displayPosition) {
      final DisplayPosition olddp = dp;
      dp = displayPosition; 
   }
      
   /**
    * Single-slot listener; jCloseButtonActionPerformed is its only caller in this class.
    */
   private java.awt.event.ActionListener closeListener = null;

   @Override
   public void addCloseListener(java.awt.event.ActionListener listener) {
      closeListener = listener;
   }
   
   @Override
   public void removeCloseListener(java.awt.event.ActionListener listener) {
      closeListener = null;
   }
   
   private java.awt.event.ActionListener resizeListener = null;

   @Override
   public void addResizeListener(java.awt.event.ActionListener listener) {
      resizeListener = listener;
   }
   
   @Override
   public void removeResizeListener(java.awt.event.ActionListener listener) {
      resizeListener = null;
   }
   
   /**
    * Single slot; editRelayListener forwards events to whatever listener is stored here.
    */
   private SidebarListener editListener = null;

   @Override
   public void addEditListener(SidebarListener listener) {
      editListener = listener;
   }
   
   @Override
   public void removeEditListener(SidebarListener listener) {
      editListener = null;
   }
   
   @Override
   public boolean getShouldBlockObjectSelections() {
      // This pane never asks the sidebar to block object selections.
      return false;
   }

   private final SidebarListener editRelayListener = new SidebarListener() {
      @Override
      public void actionPerformed(SidebarEvent e) {
         editListener.actionPerformed(e);
      }
   };
   
   private void matchControlStatesToLayerState() {

      // The name labels are refreshed first, so every path that resyncs controls also picks up
      // renames.
      refreshNameLabels();

      // A plain image source counts even without a layer; the move and zoom buttons follow this
      // value.
      final boolean isGeorectifiable = (
            datasource instanceof BasicImageSource ||
            (layer!=null && layer instanceof GeorectifiableLayer)
      );
      // Editing needs an editor or a georectifiable layer, and folder sources are never editable.
      final boolean isDataEditable = (
            (editor!=null || (layer!=null && layer instanceof GeorectifiableLayer)) &&
            !(datasource instanceof BasicFolderSource)
      );
      final boolean isEditing = (editor!=null && editor.isEditing());
      // The widebar panel's visibility serves as the record of whether the wider view is open.
      final boolean isWidebarOpen = jWidebarPanel.isVisible();
      final boolean isExportable = (datasource instanceof DataSource.ThatCanBeTagged);

      // Setting the selection fires the item listener, which writes nothing because the values now
      // agree.
      jPinLayerToWorldCheckBoxMenuItem.setSelected(datasource!=null && datasource.isPinned());
      setCitationMenuItem.setEnabled(datasource instanceof DataSource.ThatRequiresUserCitation);
      setNameMenuItem.setEnabled(datasource != null);
      // Uses the same condition as the guard in deleteCachedData and is also false while a
      // deletion is running.
      deleteCachedDataMenuItem.setEnabled(layer instanceof GeorectifiedTiledLayer tiled
            && !deletingCachedData
            && datasource != null
            && Objects.equals(datasource.source(), tiled.getService().getSource()));
      jEditToggleButton.setVisible(isDataEditable);
      jEditToggleButton.setEnabled(isDataEditable);
      jEditToggleButton.setSelected(isEditing);
      jEditToggleButton1.setVisible(isDataEditable);
      jEditToggleButton1.setEnabled(isDataEditable);
      jEditToggleButton1.setSelected(isEditing);
      // The current world's editability is checked only when the source qualifies, because || is
      // grouped before &&.
      jTransformButton.setVisible((datasource instanceof DataSource.ThatCanCreateFactoids ||
            (datasource instanceof MapDataSource && datasource.name().equals("OpenStreetMap"))) &&
            Directory.getCurrentWorld().isEditable());
      jImportFactoidsButton1.setVisible((datasource instanceof DataSource.ThatCanCreateFactoids ||
            (datasource instanceof MapDataSource && datasource.name().equals("OpenStreetMap"))) &&
            Directory.getCurrentWorld().isEditable());
      jCreateImageLayerButton.setVisible((datasource instanceof DataSource.ThatHasImagesEmbedded));
      jMoveToImageButton.setVisible(isGeorectifiable);
      jZoomToImageButton.setVisible(isGeorectifiable);
      // The wider view is offered only for table, tree or text sources.
      jViewWiderButton.setVisible(datasource instanceof DataSource.ThatHasATable || datasource instanceof DataSource.ThatHasATree || datasource instanceof DataSource.ThatHasText);
      // removeAll comes first so the tool container is never in two parents. While editing with
      // tools, the container goes into the widebar toolbar if the widebar is open, otherwise into
      // the in-map toolbar as temporary tools. In every other case the temporary tools are
      // cleared.
      if(isEditing && !editor.getToolbarTools().isEmpty()) {
         jWidebarToolbarEditorPanel.removeAll();
         if(isWidebarOpen) {
            jInMapToolbar.returnFromTemporaryTools();
            jWidebarToolbarEditorPanel.add(jToolbarContainer);
         } else /* isWidebarOpen==false*/
            jInMapToolbar.showTemporaryTools(List.of(jToolbarContainer));
      } else {
         jWidebarToolbarEditorPanel.removeAll();
         jInMapToolbar.returnFromTemporaryTools();
      }
      jCreateCitationButton.setVisible(datasource instanceof DataSource.ThatCanCreateACitation);
      // Any existing DOILabel is removed (the last one found, if several), and a new one is put
      // first in the row only when the citation source is a DOI. A present but non-DOI citation
      // source therefore just clears the label.
      if(datasource instanceof DataSource.ThatCanCreateACitation citationSource) {
         citationSource.toCitationSource().ifPresent((doi) -> {
            Component priorLabel = null;
            for(Component c : jMetaDataPanel.getComponents()) {
               if(c instanceof DOILabel)
                  priorLabel = c;
            }
            if(priorLabel!=null)
               jMetaDataPanel.remove(priorLabel);
            if(doi instanceof DOI article)
               jMetaDataPanel.add(new DOILabel(article),0);
         });
      }
      // Counts the visible action buttons. In the sidebar, four visible buttons give 295x90 so
      // they wrap into two rows, three give 295x45, and in the widebar the size is always 577x45.
      final long countOfVisibleButtons = Arrays.stream(jActionPanel.getComponents()).filter((c) -> c.isVisible()).count();
      jActionPanel.setPreferredSize(new Dimension(isWidebarOpen ? 577 : 295,isWidebarOpen ? 45 : (countOfVisibleButtons>3 ? 90 : 45)));

      // In a project world both project items show. A source whose metadata has a "project" key
      // can be synced but not added, and the notice follows the sync flag; otherwise it can be
      // added but not synced and the notice is hidden. Outside projects, the items and notice are
      // hidden.
      if(Directory.getCurrentWorld().isProject()) {
         jProjectAddMenuItem.setVisible(true);
         jProjectSyncMenuItem.setVisible(true);
         if(datasource!=null && datasource.metadata()!=null && datasource.metadata().containsKey("project")) {
            jProjectAddMenuItem.setEnabled(false);
            jProjectSyncMenuItem.setEnabled(true);
            jNoticePanel.setVisible(projectSyncRecommended);
         } else {
            jProjectAddMenuItem.setEnabled(true);
            jProjectSyncMenuItem.setEnabled(false);
            jNoticePanel.setVisible(false);
         }
         jHeaderPanel.revalidate();
      } else /*this world is not a project*/ {
         jProjectAddMenuItem.setVisible(false);
         jProjectSyncMenuItem.setVisible(false);
         jNoticePanel.setVisible(false);
         jHeaderPanel.revalidate();
      }
   }
   
   public void setShowActionPanel(boolean show) {
      jActionPanel.setVisible(show);
   }

   /**
    * Toggles only these four buttons, not the header panel. A later matchControlStatesToLayerState
    * call sets the wider, move and zoom buttons' visibility again.
    */
   public void setShowHeaderPanel(boolean show) {
      jViewWiderButton.setVisible(show);
      jCloseButton.setVisible(show);
      jMoveToImageButton.setVisible(show);
      jZoomToImageButton.setVisible(show);
   }
   
   /**
    * Divides the layer's longitude width and latitude height by the display width and height in
    * pixels and takes the larger, so both dimensions fit. For example, 2.0 over 1000 pixels gives
    * 0.002 and 1.0 over 800 gives 0.00125, so 0.002 is used.
    */
   private double getZoomToFit(GeorectifiableLayer layer) {
      var displayBounds = ApplicationFrame.getApplicationFrame().getDisplay().getBounds();
      double zoomX = displayBounds.width > 0 ? layer.getWidthLongitude() / displayBounds.width : 0.0;
      // A zero-height display falls back to dividing the layer height by 600; a zero width gives 0
      // and leaves the choice to the height.
      double zoomY = displayBounds.height > 0 ? layer.getHeightLatitude() / displayBounds.height : layer.getHeightLatitude() / 600.0;
      double zoom = Math.max(zoomX, zoomY);
      // NaN, infinite or non-positive results fall back to height divided by 600. If that is still
      // 0, the clamp below lifts it to the lower bound.
      if(Double.isNaN(zoom) || Double.isInfinite(zoom) || zoom <= 0.0)
         zoom = layer.getHeightLatitude() / 600.0;
      // The result is clamped between 0.000000004 and 0.003926990816987242; the 0.002 example lies
      // within and is returned unchanged.
      return Math.max(0.000000004, Math.min(zoom, 0.003926990816987242));
   }
   
   private DataSource datasource = null;
   
   public final DataSource getDataSource() {
      return datasource;
   }
   
   /**
    * Sets the data source for this source viewer.
    * 
    * @param data The data source for this source viewer.
    */
   public final void setDataSource(DataSource data) {
      log.fine("DSV.setDataSource()");

      // Detaches the viewport listeners from the old viewer before it is dropped; they are
      // reattached to the new viewer at the end.
      viewportChangeRelay.show(null);
      datasource = data;
      // Removes the old viewer or sign-in panel, so the source panel holds at most one child
      // afterwards.
      jSourcePanel.removeAll();
      refreshNameLabels();
      // Shows the date's string with "01/01/" removed, so a date whose string is "01/01/1850"
      // displays "1850"; with no date the button reads "NO DATE" in grey.
      jDateButton.setText(
            datasource.date().map((d) -> d.toString().replace("01/01/", ""))
                  .orElse("NO DATE")
      );
      jDateButton.setForeground(
            datasource.date().map((d) -> Color.BLACK)
                  .orElse(Color.GRAY.brighter())
      );
      // Hides the date button for GeoJSON sources of any flavour other than plain GeoJSON; this is
      // the only setVisible call on that button in this class.
      if(datasource instanceof GeoJSON geoJSONSource && geoJSONSource.flavor() != GeoJSON.Flavor.GeoJSON) {
         jDateButton.setVisible(false);
      }
      // Icon precedence follows the order of these steps: the annotation icon (SVG, or a raster
      // scaled to 24x24) or a default document icon, then a matching geo-collection icon, then the
      // project icon, which overrides both.
      if(datasource.getClass().getAnnotation(DataSource.Icon.class)!=null) {
         if(datasource.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg"))
            jNameLabel.setIcon(new FlatSVGIcon(datasource.getClass().getAnnotation(DataSource.Icon.class).value()));
         else
            jNameLabel.setIcon(new ImageIcon(Source.getIcon(datasource.getClass().getAnnotation(DataSource.Icon.class).value()).getScaledInstance(24, 24, Image.SCALE_SMOOTH)));
      } else
         jNameLabel.setIcon(new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg"));
      // Each registered collection whose URL host equals the source's host sets the icon, so the
      // last match wins. An IOException from building the URL ends the search and keeps the icon
      // set so far.
      if(datasource.source().toString().startsWith("http")) try {
         for(GeoCollection c : GeoCollectionRegistry.registry) {
            if(c.url().isPresent() && c.url().get().getHost().equals(datasource.source().toURL().getHost()))
               jNameLabel.setIcon(c.icon());
         }
      } catch(IOException e1) {}
      if(datasource.metadata()!=null && datasource.metadata().containsKey("project"))
         jNameLabel.setIcon(new ImageIcon(Project.DEFAULTICON));
      try {
         // The first matching case wins, so the order decides overlaps; a source that is both a
         // Text and a ThatHasATable, for instance, gets a TextViewer. Types with no case get no
         // viewer.
         jViewerComponent = switch(datasource) {
            case PDF pdf -> new PDFViewer(pdf);
            case ATF atf -> new ATFViewer(atf);
            case Text text -> new TextViewer(text);
            case HTML html -> new HTMLViewer(html);
            case WikiPage page -> new WikiViewer(page);
            case DOIArticle doi -> new DOIArticleViewer(doi);
            case BasicFolderSource folder -> new FolderViewer(folder);
            case DataSource.ThatHasATree tree -> new TreeViewer(tree,() -> getEditor(),() -> dp);
            case DataSource.ThatHasATable table -> new TableViewer(table,() -> (TableEditor) getEditor(),() -> dp);
            case DataSource.ThatHasAnImage image -> new ImageViewer(image);
            default -> null;
         };
      } catch(DataSource.AuthenticationException ex) {
         jViewerComponent = null;
         jSourcePanel.add(jSignInPanel, BorderLayout.CENTER);
      }
      if(jViewerComponent!=null)
         jSourcePanel.add(jViewerComponent,BorderLayout.CENTER);
      // Attaches the relay's listeners to the new viewer's scroll panes; with a null viewer
      // nothing is attached.
      viewportChangeRelay.show(jViewerComponent);
      matchControlStatesToLayerState();
   }
   
   private Layer layer = null;
   
   public Layer getLayer() {
      return layer;
   }
   
   public final void setLayer(Layer layer) {
      log.fine("DSV.setLayer()");
      // The layer decides georectifiable buttons, edit availability and cache deletion, so the
      // controls are resynced right away.
      this.layer = layer;
      matchControlStatesToLayerState();
   }
   
   private DataSourceEditor editor = null;
   
   /**
    * Retrieves the current data source editor, if one exists.
    * 
    * @return The current data source editor, or null if it does not exist.
    */
   public final DataSourceEditor getEditor() {
      return editor;
   }
   
   /**
    * Sets the activate data source editor.
    * 
    * @param editor The data source editor to activate.
    */
   public final void setEditor(DataSourceEditor editor) {
      // The tool container is rebuilt from the new editor's tools and emptied for a null editor.
      // The listener is added here and removed only by the close and hierarchy handlers.
      this.editor = editor;
      jToolbarContainer.removeAll();
      if(editor!=null) {
         editor.addEditorListener(editorListener);
         editor.getToolbarTools().forEach((t) -> {
            jToolbarContainer.add(t);
         });
      }
      matchControlStatesToLayerState();
   }

   /**
    * True while editorListener runs; nested calls made during that time return immediately.
    */
   private boolean editorChangeInterlock = false;

   /**
    * A source-change event carrying a different source rebuilds the viewer with that source. A UI
    * change refreshes the tools and date button without rebuilding. Every other event, including a
    * source change to the same source, rebuilds the viewer.
    */
   private final SidebarTreeEditor.EditListener editorListener = (e) -> {
      if(editorChangeInterlock)
         return;
      editorChangeInterlock = true;
      log.fine("DSV editor edit listener "+datasource.name());
      this.jEditToggleButton.setSelected(editor.isEditing());
      if(e instanceof DataSourceEditor.EditSourceChangeEvent sourceChange
            && sourceChange.dataSource != datasource)
         setDataSource(sourceChange.dataSource);
      else if(e instanceof SidebarTreeEditor.EditUIChangeEvent) {
         jToolbarContainer.removeAll();
         editor.getToolbarTools().forEach(t -> jToolbarContainer.add(t));
         this.jDateButton.setText(
               datasource.date().map(d -> d.toString().replace("01/01/", ""))
                     .orElse("NO DATE")
         );
         this.jDateButton.setForeground(
               datasource.date().map(d -> Color.BLACK)
                     .orElse(Color.GRAY.brighter())
         );
      } else
         //always refresh the viewer when an edit is received
         setDataSource(datasource);
      // In a project world, any edit received for a project-managed source recommends a sync,
      // which shows the notice.
      if(Directory.getCurrentWorld().isProject() && datasource!=null && datasource.metadata()!=null && datasource.metadata().containsKey("project"))
         projectSyncRecommended(true);
      matchControlStatesToLayerState();
      revalidate();
      repaint();
      editorChangeInterlock = false;
   };

   public Point getPointForRecordPosition(RecordPosition position) {
      // Uses record number -1 and does not scroll the record into view.
      return getPointForRecordPosition(position,-1,false);
   }

   public Point getPointForRecordPosition(RecordPosition position,int recordnumber,boolean ensureRecordIsVisible) {
      // Global, field and JSON-key positions have no screen point in the viewer, so they give
      // null.
      if(position instanceof RecordPosition.Global)
         return null;
      if(position instanceof RecordPosition.Field)
         return null;
      if(position instanceof RecordPosition.JSONKeyFromField)
         return null;
      if(ensureRecordIsVisible)
         jViewerComponent.ensureRecordVisible(recordnumber,position);
      final CoordinateConverter coordinateConverter = jViewerComponent.getCoordinateConverter();
      if(coordinateConverter!=null) {
         final Point p = coordinateConverter.convert(position,recordnumber);
         // Shifts the point down by the header height, because the viewer sits below the header. A
         // converted point (10,50) with an 80-pixel header becomes (10,130).
         p.move(p.x,p.y+jHeaderPanel.getHeight());
         return p;
      }
      // Viewers without a coordinate converter give null.
      return null;
   }

   /**
    * Shown by the notice panel. It is set true by editorListener and false after a completed
    * project sync.
    */
   private boolean projectSyncRecommended = false;

   public boolean projectSyncRecommended() {
      return projectSyncRecommended;
   }

   /**
    * Fluent setter that also shows or hides the notice at once. matchControlStatesToLayerState may
    * override the visibility, since it hides the notice unless the world is a project and the
    * source has a "project" key.
    */
   public DataSourceViewer projectSyncRecommended(boolean projectSyncRecommended) {
      this.projectSyncRecommended = projectSyncRecommended;
      jNoticePanel.setVisible(projectSyncRecommended);
      jHeaderPanel.revalidate();
      return this;
   }

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JPanel jActionPanel;
   private JMenuItem jChangeDateMenuItem;
   private JMenuItem jChangeFilenameMenuItem;
   private JButton jCloseButton;
   private JButton jCreateCitationButton;
   private JButton jCreateImageLayerButton;
   private JButton jDateButton;
   private JToggleButton jEditToggleButton;
   private JToggleButton jEditToggleButton1;
   private JMenuItem jForgetMetaDataMenuItem;
   private JPanel jHeaderPanel;
   private JButton jImportFactoidsButton1;
   private JLabel jLabel1;
   private JLabel jLabel2;
   private JLabel jLabel3;
   private JLabel jLabel4;
   private JMenu jMenu1;
   private JPanel jMetaDataPanel;
   private JPopupMenu jMetaDataPopupMenu;
   private ToolPopupButton jMetadataPopupButton;
   private JButton jMoveToImageButton;
   private JLabel jNameLabel;
   private JPanel jNoticePanel;
   private JPanel jPanel3;
   private JCheckBoxMenuItem jPinLayerToWorldCheckBoxMenuItem;
   private JMenuItem jPinSourceToMyLibraryMenuItem;
   private JMenuItem jProjectAddMenuItem;
   private JButton jProjectSyncButton;
   private JLabel jProjectSyncLabel;
   private JMenuItem jProjectSyncMenuItem;
   private JPopupMenu.Separator jSeparator1;
   private JPopupMenu.Separator jSeparator2;
   private JPopupMenu.Separator jSeparator3;
   private JButton jSignInButton;
   private JPanel jSignInPanel;
   private JPasswordField jSignInPasswordField;
   private JTextField jSignInUserIDTextField;
   /**
    * Holds the viewer or the sign-in panel at index 0 while the wider view is closed, and is empty
    * while the viewer sits in the widebar.
    */
   private JPanel jSourcePanel;
   private JPanel jTitlePanel;
   private JButton jTransformButton;
   private JMenuItem jViewMetaDataMenuItem;
   private JButton jViewWiderButton;
   private JButton jWidebarCloseButton;
   private JButton jWidebarCloseButton1;
   private JPanel jWidebarHeaderPanel;
   private JLabel jWidebarNameLabel;
   /**
    * Its visibility is the widebar-open state; component index 1 is the viewer while widened.
    */
   private JPanel jWidebarPanel;
   private JPanel jWidebarToolbar;
   private JPanel jWidebarToolbarActionPanel;
   private JPanel jWidebarToolbarEditorPanel;
   private JButton jZoomToImageButton;
   // End of variables declaration//GEN-END:variables

}
