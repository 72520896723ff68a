/*
 * Swing panel that edits a data source's DataLayout on a scrollable canvas of freely placed cards,
 * one per field plus suggestion cards stacked in a left column. A constructor builds the widgets,
 * and initLayout binds the data source and rebuilds every card from the layout. From then on, card
 * listeners change layout.datalayout and layout.suggestions in place and report each change
 * through saveListener. Suggestion requests run on a virtual thread, using a configured AI text
 * service or a local analyzer, and their results are merged back on the Swing event thread only if
 * the layout and source are unchanged. Import and export go through a JavaFX file chooser on the
 * JavaFX thread and hand the chosen file back to Swing. The child list of jFieldPanel is the
 * shared record of where every card sits, and the placement helpers all read it.
 */
package org.cymetix.manager.resource.layout;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.netbeans.swing.outline.OutlineModel;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.AIService;
import org.cymetix.manager.resource.parse.llm.DataLayoutPromptBuilder;
import org.cymetix.manager.resource.parse.llm.PromptSet;
import org.cymetix.manager.util.ToolPopupButton;

public class DataLayoutEditor extends JPanel
{
    /**
     * Receives the warning logged when a suggestion request fails on the background thread.
     */
    private static Logger log = Logger.getLogger(DataLayoutEditor.class.getSimpleName());

    /**
     * Called when a card moves or resizes and on every repaintAncestor call, so that whatever
     * draws the links between fields can update. It starts as a no-op, so those calls work before
     * an owner installs a listener.
     */
    private Runnable linkRepaintListener = () -> {};

    public void setLinkRepaintListener(Runnable listener)
    {
        this.linkRepaintListener = listener;
    }

    /**
     * Creates new form DataLayoutEditor
     */
    private DataLayoutEditor()
    {
        // The order matters: the toolbar made by initComponents must exist before
        // initAdvancedCommands adds its popup button, and the field panel must exist before
        // initCanvasPanning attaches its mouse listeners.
        initComponents();
        initAdvancedCommands();
        initCanvasPanning();

        // Repaint canvas when scrolling (for transform of links to move with fields)
        jScrollPane1.getViewport().addChangeListener(e -> repaintAncestor());
    }

    private void initCanvasPanning()
    {
        // Dragging with the left button on empty canvas scrolls the view. One listener serves as
        // both mouse and motion listener so the press point and the drag share its two fields.
        MouseAdapter panListener = new MouseAdapter()
            {
                private Point pressedAt;
                private Point initialViewPosition;

                @Override
                public void mousePressed(MouseEvent e)
                {
                    if (SwingUtilities.isLeftMouseButton(e))
                    {
                        // Screen coordinates are used because the viewport moves the panel during
                        // the drag, so panel-relative coordinates would shift under the pointer.
                        pressedAt = e.getLocationOnScreen();
                        initialViewPosition = jScrollPane1.getViewport().getViewPosition();
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e)
                {
                    // A drag that did not start with a left press has no anchor, so it is ignored.
                    if (pressedAt == null) return;

                    JViewport viewport = jScrollPane1.getViewport();
                    Point pointer = e.getLocationOnScreen();
                    // The largest valid view position is view size minus visible extent, with a
                    // floor of 0 when the panel is smaller than the viewport.
                    int maxX = Math.max(0, viewport.getViewSize().width - viewport.getExtentSize().width);
                    int maxY = Math.max(0, viewport.getViewSize().height - viewport.getExtentSize().height);
                    // Moving the pointer left scrolls the view right. For example, with a start
                    // position x of 100, a press at screen x 500 and the pointer now at 450, x is
                    // 100 + 500 - 450 = 150, then clamped to the range 0 to maxX.
                    int x = Math.max(0, Math.min(maxX, initialViewPosition.x + pressedAt.x - pointer.x));
                    int y = Math.max(0, Math.min(maxY, initialViewPosition.y + pressedAt.y - pointer.y));

                    viewport.setViewPosition(new Point(x, y));
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    // Clearing the anchor makes later drags without a new left press do nothing.
                    pressedAt = null;
                    initialViewPosition = null;
                }
            };

        jFieldPanel.addMouseListener(panListener);
        jFieldPanel.addMouseMotionListener(panListener);
    }

    private void initAdvancedCommands() {
        JMenuItem relayout = new JMenuItem("RE-LAYOUT");
        relayout.addActionListener(e -> relayoutCards());

        JMenuItem deleteAll = new JMenuItem("DELETE ALL");
        deleteAll.addActionListener(e -> deleteAllFields());

        // Adds a single ADVANCED button to the toolbar that opens a popup holding the RE-LAYOUT
        // and DELETE ALL items.
        jToolBar1.add(new ToolPopupButton("ADVANCED", relayout, deleteAll).popDown());
    }

    /**
     * Arranges every field card in rows to the right of the suggestion column, stores each new
     * position in its field, and notifies saveListener only if a card actually moved.
     */
    private void relayoutCards() {
        // An open cell editor that rejects its value stops the re-layout, so no unsaved edit is
        // lost while cards move.
        if (!commitPendingFieldEdits(jFieldPanel)) {
            JOptionPane.showMessageDialog(this, "Finish editing the current field before re-laying out the cards.",
                    "Re-layout", JOptionPane.WARNING_MESSAGE);
            return;
        }

        List<DataLayoutCard> cards = getCards().toList();
        // The row start is 20 pixels past the right edge of the widest suggestion card. When there
        // are no suggestion cards the maximum is 0 and the row starts at 20.
        int x = Arrays.stream(jFieldPanel.getComponents())
                .filter(component -> component instanceof SuggestionCard)
                .mapToInt(component -> component.getX() + component.getWidth())
                .max().orElse(0);
        x = x == 0 ? 20 : x + 20;
        int left = x;
        // The row wraps at the viewport width, but the limit is always at least one default card
        // width past the start. For example, with a left of 300 and a viewport 800 wide, cards 250
        // wide go at x 300 and 570; 570 + 250 = 820 is past 800, so that card starts a new row.
        int right = Math.max(jScrollPane1.getViewport().getWidth(), left + cardWidth);
        int y = 20;
        int rowHeight = 0;
        int farthestRight = 0;
        boolean changed = false;

        for (DataLayoutCard card : cards) {
            // The x > left test keeps a card that is wider than the whole row at the start of the
            // row instead of wrapping it again.
            if (x > left && x + card.getWidth() > right) {
                x = left;
                y += rowHeight + 20;
                rowHeight = 0;
            }

            Point position = new Point(x, y);
            if (!position.equals(card.getLocation())) {
                card.setLocation(position);
                // The field keeps the same position as its card so the layout saves where the card
                // was drawn.
                card.getDataField().pixelposition = position;
                changed = true;
            }

            x += card.getWidth() + 20;
            rowHeight = Math.max(rowHeight, card.getHeight());
            farthestRight = Math.max(farthestRight, x);
        }

        // The canvas stays at least 3000 by 1500, the size set in initComponents, and grows to fit
        // the farthest row.
        jFieldPanel.setPreferredSize(new Dimension(Math.max(3000, farthestRight), Math.max(1500, y + rowHeight + 20)));
        jFieldPanel.revalidate();
        if (changed) {
            jFieldPanel.repaint();
            // repaintAncestor walks five parents up, so it is only called while the editor is on
            // screen.
            if (isShowing()) repaintAncestor();
            saveListener.stateChanged(new ChangeEvent(this));
        }
        // The view returns to the top left so the first row is in sight.
        jScrollPane1.getViewport().setViewPosition(new Point(0, 0));
    }

    /**
     * Removes every field from the layout after the user confirms, then rebuilds the canvas. An
     * absent or empty layout returns at once without asking.
     */
    private void deleteAllFields() {
        if (this.layout == null || this.layout.datalayout.isEmpty()) return;

        int answer = JOptionPane.showConfirmDialog(this,
                "Delete all " + this.layout.datalayout.size() + " data fields from this layout?",
                "Delete all data fields", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // OK_OPTION and YES_OPTION share the value 0, so only OK goes on; Cancel or closing the
        // dialog returns.
        if (answer != JOptionPane.YES_OPTION) return;

        this.layout.datalayout.clear();
        // The layout's field list is now empty but not null, so initLayout still validates it and
        // shows its saved suggestions rather than the starter cards.
        initLayout(this.layout);
        jScrollPane1.getViewport().setViewPosition(new Point(0, 0));
        saveListener.stateChanged(new ChangeEvent(this));
    }

    /**
     * saveListener is set before initLayout because the listeners that initLayout attaches to
     * cards call it.
     */
    public DataLayoutEditor(DataSource s, ChangeListener saveListener)
    {
        this();
        this.saveListener = saveListener;
        initLayout(s);
    }

    /**
     * Opens the editor with an extra unsaved draft card for the given column when no field is
     * already mapped to that column.
     */
    public DataLayoutEditor(DataSource s, ChangeListener saveListener, int column)
    {
        this(s, saveListener);

        boolean isColumnAlreadyPresent = this.dataSource.layout().datalayout.stream()
            .anyMatch(f -> f.position != null && f.position instanceof RecordPosition.Column c && c.index == column);

        if (!isColumnAlreadyPresent)
        {
            // As with the ADD button, the draft reaches the layout only once its type is chosen.
            DataLayoutCard card = new DataLayoutCard(new DataLayout.DraftField().from(new RecordPosition.Column(column)));
            // Index 0 puts the card first in the panel's child order, which Swing paints on top of
            // the other cards.
            jFieldPanel.add(card, 0);
            initCard(card);
        }
    }

    /**
     * Opens the editor with an unsaved draft card for the given record position unless a field
     * already has an equal position.
     */
    public DataLayoutEditor(DataSource s, ChangeListener saveListener, RecordPosition position)
    {
        this(s, saveListener);

        boolean isPositionAlreadyPresent = this.dataSource.layout().datalayout.stream()
            .anyMatch(f -> f.position != null && f.position.equals(position));

        if (!isPositionAlreadyPresent)
        {
            DataLayoutCard card = new DataLayoutCard(new DataLayout.DraftField().from(position));
            jFieldPanel.add(card, 0);
            initCard(card);
        }
    }

    public static void show(DataSource dataSource, ChangeListener saveListener)
    {
        show(new DataLayoutEditor(dataSource, saveListener));
    }

    public static void show(DataSource dataSource, ChangeListener saveListener, int column)
    {
        show(new DataLayoutEditor(dataSource, saveListener, column));
    }

    public static void show(DataSource dataSource, ChangeListener saveListener, RecordPosition position)
    {
        show(new DataLayoutEditor(dataSource, saveListener, position));
    }

    /**
     * Shows the editor in a modal dialog with a single "Apply" option. The editor changes the
     * layout in place as the user works, so the option the user picks is not read.
     */
    private static void show(DataLayoutEditor editor)
    {
        JOptionPane.showOptionDialog(null, editor, "Data Layout Editor",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[] { "Apply" }, null);
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The canvas, toolbar and footer created here are what every other method works with;
        // jFieldPanel holds all cards.
        jToolBar1 = new javax.swing.JToolBar();
        jAddButton = new javax.swing.JButton();
        jSuggestButton = new javax.swing.JButton();
        jImportLayoutButton = new javax.swing.JButton();
        jExportLayoutButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jFieldPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLearnAboutLayoutsButton = new javax.swing.JButton();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(15, 0), new java.awt.Dimension(15, 0), new java.awt.Dimension(15, 32767));
        jShowFieldLinksCheckBox = new javax.swing.JCheckBox();
        jShowFieldDescriptionsCheckBox = new javax.swing.JCheckBox();
        jShowFieldPropertiesCheckBox = new javax.swing.JCheckBox();

        setLayout(new java.awt.BorderLayout());

        jToolBar1.setRollover(true);

        jAddButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        jAddButton.setText("ADD");
        jAddButton.setFocusable(false);
        jAddButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jAddButton.setMaximumSize(new java.awt.Dimension(60, 34));
        jAddButton.setMinimumSize(new java.awt.Dimension(60, 34));
        jAddButton.setPreferredSize(new java.awt.Dimension(80, 34));
        jAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jAddButton);

        jSuggestButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jSuggestButton.setText("SUGGEST");
        jSuggestButton.setFocusable(false);
        jSuggestButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jSuggestButton.setMargin(new java.awt.Insets(6, 14, 6, 14));
        jSuggestButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jSuggestButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSuggestButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jSuggestButton);

        jImportLayoutButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/103.png"))); // NOI18N
        jImportLayoutButton.setText("IMPORT");
        jImportLayoutButton.setToolTipText("Import a layout shared from another data source or shared by someone else. Format is JSON.");
        jImportLayoutButton.setFocusable(false);
        jImportLayoutButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jImportLayoutButton.setMargin(new java.awt.Insets(6, 14, 6, 14));
        jImportLayoutButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jImportLayoutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportLayoutButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jImportLayoutButton);

        jExportLayoutButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/100.png"))); // NOI18N
        jExportLayoutButton.setText("EXPORT");
        jExportLayoutButton.setToolTipText("Export this layout as a file that can be shared with others or import for other data sources. Format is JSON.");
        jExportLayoutButton.setFocusable(false);
        jExportLayoutButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jExportLayoutButton.setMargin(new java.awt.Insets(6, 14, 6, 14));
        jExportLayoutButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jExportLayoutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jExportLayoutButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jExportLayoutButton);

        add(jToolBar1, java.awt.BorderLayout.NORTH);

        jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        jFieldPanel.setPreferredSize(new java.awt.Dimension(3000, 1500));
        // A null layout manager means each card keeps the bounds set through setSize and
        // setLocation, so all placement logic in this class works in raw panel pixels.
        jFieldPanel.setLayout(null);
        jScrollPane1.setViewportView(jFieldPanel);

        add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLearnAboutLayoutsButton.setFont(new java.awt.Font("Helvetica Neue", 0, 11)); // NOI18N
        jLearnAboutLayoutsButton.setForeground(new java.awt.Color(0, 0, 255));
        jLearnAboutLayoutsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jLearnAboutLayoutsButton.setText("<html><body><u>Learn about creating data layouts</u>");
        jLearnAboutLayoutsButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jLearnAboutLayoutsButton.setBorderPainted(false);
        jLearnAboutLayoutsButton.setContentAreaFilled(false);
        jLearnAboutLayoutsButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLearnAboutLayoutsButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jLearnAboutLayoutsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jLearnAboutLayoutsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jLearnAboutLayoutsButtonActionPerformed(evt);
            }
        });
        jPanel1.add(jLearnAboutLayoutsButton);
        jPanel1.add(filler1);

        jShowFieldLinksCheckBox.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        // All three display toggles start selected, so cards start at full preferred height with
        // properties, descriptions and links visible.
        jShowFieldLinksCheckBox.setSelected(true);
        jShowFieldLinksCheckBox.setText("SHOW FIELD LINKS");
        jShowFieldLinksCheckBox.setToolTipText("Show or hide the inter-field links and data links as arrows.");
        jShowFieldLinksCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jShowFieldLinksCheckBoxStateChanged(evt);
            }
        });
        jPanel1.add(jShowFieldLinksCheckBox);

        jShowFieldDescriptionsCheckBox.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jShowFieldDescriptionsCheckBox.setSelected(true);
        jShowFieldDescriptionsCheckBox.setText("SHOW DESCRIPTIONS");
        jShowFieldDescriptionsCheckBox.setToolTipText("Show or hide the descriptions of each field.");
        jShowFieldDescriptionsCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jShowFieldDescriptionsCheckBoxItemStateChanged(evt);
            }
        });
        jPanel1.add(jShowFieldDescriptionsCheckBox);

        jShowFieldPropertiesCheckBox.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jShowFieldPropertiesCheckBox.setSelected(true);
        jShowFieldPropertiesCheckBox.setText("SHOW PROPERTIES");
        jShowFieldPropertiesCheckBox.setToolTipText("Show or hide the properties tables for each field.");
        jShowFieldPropertiesCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jShowFieldPropertiesCheckBoxItemStateChanged(evt);
            }
        });
        jShowFieldPropertiesCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jShowFieldPropertiesCheckBoxStateChanged(evt);
            }
        });
        jPanel1.add(jShowFieldPropertiesCheckBox);

        add(jPanel1, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    private void jLearnAboutLayoutsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jLearnAboutLayoutsButtonActionPerformed
        try
        {
            // Opens the data layout reference page through WebSite. An IOException from it is
            // shown to the user as an error dialog.
            WebSite.openDocs("reference/datalayout.jsp");
        }
        catch (IOException e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jLearnAboutLayoutsButtonActionPerformed

    private void jSuggestButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSuggestButtonActionPerformed
        suggest();
    }//GEN-LAST:event_jSuggestButtonActionPerformed

    /**
     * True while a suggestion request is in flight. The shown callers read and write it only on
     * the Swing event thread, and it keeps a second request or a decision reply from starting.
     */
    private boolean suggesting = false;
    private Box.Filler filler1;
    private javax.swing.JButton jAddButton;
    private javax.swing.JButton jExportLayoutButton;
    private javax.swing.JPanel jFieldPanel;
    private javax.swing.JButton jImportLayoutButton;
    private javax.swing.JButton jLearnAboutLayoutsButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JCheckBox jShowFieldDescriptionsCheckBox;
    private javax.swing.JCheckBox jShowFieldLinksCheckBox;
    private javax.swing.JCheckBox jShowFieldPropertiesCheckBox;
    private javax.swing.JButton jSuggestButton;
    private javax.swing.JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables

    void suggest() {
        // A plain request: no user guidance, the local analyzer is allowed as a fallback, and no
        // decision card is waiting.
        suggest("", false, null);
    }

    /**
     * Asks for layout suggestions and merges the result on the event thread. With userGuidance and
     * a decisionCard it continues a discussion, and requireAI forbids falling back to the local
     * analyzer.
     */
    private void suggest(String userGuidance, boolean requireAI, SuggestionCard decisionCard) {
        if (this.suggesting) return;

        if (!commitPendingFieldEdits(jFieldPanel)) {
            showSuggestionResponse("Layout suggestion",
                    "Finish editing the current field before requesting suggestions.", true);
            return;
        }

        // Everything the worker thread needs is captured here on the event thread. The thread
        // reads only the frozen JSON copy, not the live layout the user may keep editing.
        DataSource.ThatCanCreateFactoidsUsingALayout requestedSource = this.dataSource;
        DataLayout requestedLayout = this.layout;
        JsonObject layoutJSON = this.layout.toJSON().build();
        // The id of the decision being replied to goes to the merge step and later selects which
        // card to scroll to.
        String activeDecisionId = decisionCard == null ? null : decisionCard.getSuggestion().id;
        // Remembering whether the editor was visible lets the result be dropped if the dialog
        // closed while the request ran.
        boolean wasShowing = this.isShowing();
        String buttonText = this.jSuggestButton.getText();
        String buttonToolTip = this.jSuggestButton.getToolTipText();
        this.suggesting = true;
        this.jSuggestButton.setEnabled(false);
        this.jSuggestButton.setText("SUGGESTING...");
        if (decisionCard != null) decisionCard.setAwaitingResponse(true);

        // A virtual thread keeps the slow AI or analysis call off the Swing event thread. All UI
        // work it causes is posted back with invokeLater.
        Thread.ofVirtual().name("Data layout suggestor").start(() -> {
            List<DataLayout.Suggestion> found = null;
            DataLayoutResponseMerger.Plan proposed = null;
            String failure = null;
            String providerName = "AI";
            try {
                // Three outcomes: a configured AI provider yields a merge plan; requireAI with no
                // provider yields a failure message; otherwise the local analyzer yields a
                // suggestion list. Exactly one of proposed, failure or found ends up non-null,
                // unless an exception leaves only failure set.
                Optional<AIService.DefaultTextServiceProvider> provider = configuredSuggestionProvider();
                if (provider.isPresent()) {
                    providerName = provider.get().displayName;
                    String input = DataLayoutPromptBuilder.assembleInput(requestedSource, layoutJSON, userGuidance);
                    // Progress text from the provider appears as the button tooltip, but only
                    // while this same request is still active for the same layout and source.
                    String response = requestAISuggestion(provider.get(), input, status -> SwingUtilities.invokeLater(() -> {
                                if (DataLayoutEditor.this.suggesting && layout == requestedLayout && dataSource == requestedSource) {
                                    jSuggestButton.setToolTipText(status);
                                }
                            }))
                            .filter(text -> !text.isBlank())
                            .orElseThrow(() -> new IOException("The configured AI service returned no response."));
                    // The response is turned into a merge plan against the snapshot JSON and the
                    // active decision id. Nothing touches the live layout until the plan is
                    // applied on the event thread.
                    proposed = DataLayoutResponseMerger.prepare(response, layoutJSON, activeDecisionId);
                } else if (requireAI) {
                    failure = "No default LLM is configured. Your reply was saved; configure one and click Suggest to continue.";
                } else {
                    // The analyzer works on a fresh DataLayout built from the snapshot, so it
                    // never reads the live object across threads.
                    found = DataLayoutSuggestor.analyze(requestedSource, new DataLayout(layoutJSON));
                }
            } catch (Exception ex) {
                log.log(Level.WARNING, "Could not request data layout suggestions.", ex);
                // Exceptions without a message are reported by their class name so the dialog
                // never shows "null".
                failure = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            } finally {
                // Effectively final copies are needed because the lambda below cannot capture the
                // reassigned locals.
                List<DataLayout.Suggestion> suggestionsToAdd = found;
                DataLayoutResponseMerger.Plan merge = proposed;
                String error = failure;
                String title = providerName + " layout suggestion";
                SwingUtilities.invokeLater(() -> {
                    // The button is restored before any early return so it never stays disabled.
                    suggesting = false;
                    jSuggestButton.setEnabled(true);
                    jSuggestButton.setText(buttonText);
                    jSuggestButton.setToolTipText(buttonToolTip);
                    try {
                        // A result is discarded without notice when the editor now shows another
                        // layout or source, or when it was visible at request time and no longer
                        // is.
                        if (layout != requestedLayout || dataSource != requestedSource
                                || wasShowing && !isShowing()) return;
                        if (error != null) {
                            showSuggestionResponse(title, "Could not get suggestions.\n" + error, true);
                        } else if (suggestionsToAdd != null) {
                            // Local suggestions are added only if the layout still serialises to
                            // the exact JSON that was analyzed, so findings about a changed layout
                            // are dropped.
                            if (layoutJSON.equals(layout.toJSON().build())) {
                                addSuggestions(suggestionsToAdd);
                            }
                        } else if (merge != null) {
                            try {
                                // Edits are committed again because the user may have opened a
                                // cell editor while the request ran. A rejected edit is reported
                                // through the catch below.
                                if (!commitPendingFieldEdits(jFieldPanel)) {
                                    throw new IllegalArgumentException("Finish editing the current field and click Suggest again. The response was not applied.");
                                }
                                // The cards are rebuilt and saveListener notified only when
                                // applying the plan reports a change.
                                if (merge.apply(layout)) {
                                    initLayout(layout);
                                    // A plain request returns the view to the top left; a decision
                                    // reply is instead scrolled to its card in the finally block.
                                    if (activeDecisionId == null) jScrollPane1.getViewport().setViewPosition(new Point(0, 0));
                                    saveListener.stateChanged(new ChangeEvent(this));
                                }
                            } catch (IllegalArgumentException ex) {
                                showSuggestionResponse(title, "Could not apply suggestions.\n" + ex.getMessage(), true);
                            }
                        }
                    } finally {
                        // Runs on every path, including the early return, so the decision card
                        // never stays in its waiting state.
                        if (decisionCard != null) decisionCard.setAwaitingResponse(false);
                        // Posted as a new event so it runs after the events already queued by the
                        // rebuild above.
                        if (activeDecisionId != null) SwingUtilities.invokeLater(() -> scrollDecisionToLatestText(activeDecisionId));
                    }
                });
            }
        });
    }

    /**
     * Walks the component tree depth first and asks each table that is editing to stop. It returns
     * false at the first editor that rejects its value; a table that is not editing is only
     * searched for nested containers.
     */
    private boolean commitPendingFieldEdits(Container parent) {
        for (Component component : parent.getComponents()) {
            if (component instanceof JTable table
                    && table.isEditing() && !table.getCellEditor().stopCellEditing()) {
                return false;
            }
            if (component instanceof Container container && !commitPendingFieldEdits(container)) {
                return false;
            }
        }
        return true;
    }

    Optional<AIService.DefaultTextServiceProvider> configuredSuggestionProvider() {
        // Reads the default text service policy and returns it only when it reports being
        // configured; otherwise the result is empty and suggest may use the local analyzer.
        AIService.DefaultTextServiceProvider provider = AIService.DefaultTextService.policy();
        return provider.isConfigured() ? Optional.of(provider) : Optional.empty();
    }

    Optional<String> requestAISuggestion(AIService.DefaultTextServiceProvider provider, String input,
            Consumer<String> statusListener) {
        // Sends the assembled input with the data layout suggestion instructions, an empty list
        // and the provider's access key, and forwards status updates to statusListener.
        return provider.service().analyze(input, PromptSet.DataLayoutSuggestionInstructions, List.of(),
                provider.accessKey(), statusListener);
    }

    void showSuggestionResponse(String title, String text, boolean error) {
        // A wrapped, read-only text area in a scroll pane keeps long messages, such as model
        // errors, readable in a fixed 8 by 55 box.
        JTextArea response = new JTextArea(text, 8, 55);
        response.setEditable(false);
        response.setLineWrap(true);
        response.setWrapStyleWord(true);
        // Caret at 0 keeps the scroll pane at the start of the text rather than its end.
        response.setCaretPosition(0);
        JOptionPane.showMessageDialog(this, new JScrollPane(response), title,
                error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }

    private void jExportLayoutButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jExportLayoutButtonActionPerformed
        String pathhint = null;
        try
        {
            // Falls back to the suggested user path when the stored one cannot be read.
            pathhint = IOUtilities.getUserPath();
        }
        catch (IOException ioe)
        {
            pathhint = IOUtilities.getSuggestedUserPath();
        }

        try
        {
            String initialPath = pathhint;
            String initialFileName = this.dataSource.name() + ".rrlayout";
            // The JavaFX FileChooser must be shown on the JavaFX application thread, and the
            // chosen file is then handed back to the Swing event thread. Platform.runLater throws
            // if the JavaFX toolkit has not been started, which the outer catch reports.
            Platform.runLater(() -> {
                try
                {
                    FileChooser chooser = createLayoutFileChooser(initialPath);
                    chooser.setInitialFileName(initialFileName);
                    File selectedFile = chooser.showSaveDialog(null);
                    if (selectedFile == null) return;
                    // The extension test ignores case, so "a.RRLAYOUT" is kept while "mylayout"
                    // becomes "mylayout.rrlayout" in the same folder.
                    if (!selectedFile.getName().toLowerCase().endsWith(".rrlayout")) {
                        selectedFile = new File(selectedFile.getParentFile(), selectedFile.getName() + ".rrlayout");
                    }

                    File exportFile = selectedFile;
                    SwingUtilities.invokeLater(() -> exportLayout(exportFile));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Could not access your local hard drive.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE));
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jExportLayoutButtonActionPerformed

    private void exportLayout(File selectedFile)
    {
        try
        {
            // Writes the current layout's full JSON, including saved suggestions, as one string.
            IOUtilities.writeStringToFile(new Source(selectedFile), this.layout.toJSON().build().toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jImportLayoutButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jImportLayoutButtonActionPerformed
        String pathhint = null;
        try
        {
            pathhint = IOUtilities.getUserPath();
        }
        catch (IOException ioe)
        {
            pathhint = IOUtilities.getSuggestedUserPath();
        }

        try
        {
            String initialPath = pathhint;
            Platform.runLater(() -> {
                try
                {
                    FileChooser chooser = createLayoutFileChooser(initialPath);
                    File selectedFile = chooser.showOpenDialog(null);
                    // saveListener is notified whether or not a file was chosen or parsed.
                    SwingUtilities.invokeLater(() -> {
                        if (selectedFile != null) {
                            importLayout(selectedFile);
                        }
                        saveListener.stateChanged(new ChangeEvent(this));
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, "Could not access your local hard drive.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE));
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jImportLayoutButtonActionPerformed

    private FileChooser createLayoutFileChooser(String initialPath) {
        FileChooser chooser = new FileChooser();
        File initialDirectory = new File(initialPath);
        // Only an existing directory is set as the starting folder; otherwise the chooser opens
        // where it defaults.
        if (initialDirectory.isDirectory()) chooser.setInitialDirectory(initialDirectory);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Data Source Layouts", "*.rrlayout"));
        return chooser;
    }

    private void importLayout(File selectedFile)
    {
        try
        {
            // The file is parsed before anything changes, so a parse failure leaves the current
            // layout and cards as they were.
            DataLayout newLayout = new DataLayout(Json.createReader(new Source(selectedFile).toInputStream()).readObject());
            // The imported layout replaces the data source's layout outright rather than merging
            // with it.
            this.dataSource.layout(newLayout);
            initLayout(newLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Can not parse this file as a layout file.\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jAddButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAddButtonActionPerformed
        // The blank draft is not put in layout.datalayout here; the add listener that initCard
        // registers does that once the card reports a field.
        DataLayout.DraftField draft = new DataLayout.DraftField();
        DataLayoutCard card = new DataLayoutCard(draft);
        jFieldPanel.add(card, 0);

        initCard(card);

        // Refresh the window
        jFieldPanel.validate();
        jFieldPanel.repaint();
    }//GEN-LAST:event_jAddButtonActionPerformed

    private void jShowFieldLinksCheckBoxStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jShowFieldLinksCheckBoxStateChanged
        // Repainting the ancestor redraws the field links, which are shown or hidden according to
        // showFieldLinks.
        repaintAncestor();
    }//GEN-LAST:event_jShowFieldLinksCheckBoxStateChanged

    private void jShowFieldPropertiesCheckBoxStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_jShowFieldPropertiesCheckBoxStateChanged

    }//GEN-LAST:event_jShowFieldPropertiesCheckBoxStateChanged

    private void jShowFieldPropertiesCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jShowFieldPropertiesCheckBoxItemStateChanged
        // With both properties and descriptions hidden, every field card shrinks to the 40 pixel
        // header; otherwise it takes its full preferred height.
        Arrays.stream(jFieldPanel.getComponents())
            .filter(c -> c instanceof DataLayoutCard)
            .map(c -> (DataLayoutCard)c)
            .forEach(dlc -> {
                dlc.setPropertiesVisible(jShowFieldPropertiesCheckBox.isSelected());
                dlc.setSize(dlc.getPreferredSize().width,
                        !jShowFieldPropertiesCheckBox.isSelected() && !jShowFieldDescriptionsCheckBox.isSelected()
                                ? cardHeaderHeight : dlc.getPreferredSize().height);
            });
        repaintAncestor();
    }//GEN-LAST:event_jShowFieldPropertiesCheckBoxItemStateChanged

    private void jShowFieldDescriptionsCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jShowFieldDescriptionsCheckBoxItemStateChanged
        // Mirrors the properties toggle: the same both-hidden rule picks between header height and
        // preferred height.
        Arrays.stream(jFieldPanel.getComponents())
            .filter(c -> c instanceof DataLayoutCard)
            .map(c -> (DataLayoutCard)c)
            .forEach(dlc -> {
                dlc.setDescriptionVisible(jShowFieldDescriptionsCheckBox.isSelected());
                dlc.setSize(dlc.getPreferredSize().width,
                        !jShowFieldPropertiesCheckBox.isSelected() && !jShowFieldDescriptionsCheckBox.isSelected()
                                ? cardHeaderHeight : dlc.getPreferredSize().height);
            });
        repaintAncestor();
    }//GEN-LAST:event_jShowFieldDescriptionsCheckBoxItemStateChanged

    /**
     * Set only by initLayout when the source supports layouts; it supplies the record positions
     * offered to each card.
     */
    DataSource.ThatCanCreateFactoidsUsingALayout dataSource = null;
    /**
     * The live layout being edited. Cards, suggestion merges, import and delete all change it in
     * place.
     */
    DataLayout layout = null;
    OutlineModel outlineModel = null;
    DefaultMutableTreeNode rootNode = null;
    DefaultTreeModel treeModel = null;

    /**
     * Notified after every change to the layout so the owner can persist it.
     */
    ChangeListener saveListener = null;

    /**
     * Card height used when both the properties and descriptions toggles are off.
     */
    private int cardHeaderHeight = 40;

    /**
     * Accepts only sources that can build factoids from a layout, creating an empty layout for one
     * that has none. A null source throws; any other unsupported source only prints a message and
     * leaves the canvas empty.
     */
    private void initLayout(DataSource s) {
        if (s instanceof DataSource.ThatCanCreateFactoidsUsingALayout)
        {
            this.dataSource = (DataSource.ThatCanCreateFactoidsUsingALayout)s;
            if (this.dataSource.layout() == null)
            {
                DataLayout newLayout = new DataLayout();
                this.dataSource.layout(newLayout);
            }
            initLayout(this.dataSource.layout());
        }
        else
        {
            if (s == null)
            {
                throw new NullPointerException("Can not edit a null data source");
            }
            System.out.println("Can not edit a layout for a " + s.getClass() + " data source which does not implement DataSource.ThatCanCreateFactoidsUsingALayout");
        }
    }

    /**
     * Discards every card and rebuilds the canvas from the given layout. Suggestion cards are
     * added first, so they take the left column before field cards look for free space.
     */
    private void initLayout(DataLayout layout) {
        this.layout = layout;
        jFieldPanel.removeAll();

        // With no layout or no field list, only three starter suggestion cards are shown.
        if (layout == null || layout.datalayout == null) {
            addSuggestionCard(new SuggestionCard(new DataLayout.SuggestionToSuggest()));
            addSuggestionCard(new SuggestionCard(DataLayout.NameSuggestion));
            addSuggestionCard(new SuggestionCard(DataLayout.TypeSuggestion));
        } else {
            // Saved date or location warnings that validation no longer produces are dropped, so a
            // fixed problem stops showing after a reload.
            List<DataLayout.Suggestion> currentDiagnostics = layout.validate();
            layout.suggestions.removeIf(saved ->
                    this.isBuiltInFieldWarning(saved) && !currentDiagnostics.contains(saved));

            // Fresh diagnostics already saved, for example as dismissed, are left out here, so a
            // dismissal stays in effect.
            List<DataLayout.Suggestion> suggestions = currentDiagnostics.stream()
                    .filter(suggestion -> !layout.suggestions.contains(suggestion))
                    .toList();

            // Add all suggestion cards not attached to individual data fields
            // (e.g., SuggestionToSuggest, NameSuggestion)
            layout.suggestions.stream()
                    .filter(suggestion -> !suggestion.dismissed
                            && (suggestion instanceof DataLayout.SuggestionWithDecisionNeeded decision
                                    && !decision.isResolved()))
                    .map(SuggestionCard::new)
                    .forEach(this::addSuggestionCard);

            // Second come unsaved diagnostics that name no field. Diagnostics naming fields go
            // onto those field cards instead.
            suggestions.stream()
                    .filter(suggestion -> suggestion.fields == null || suggestion.fields.isEmpty())
                    .map(SuggestionCard::new)
                    .forEach(this::addSuggestionCard);

            // Last come saved suggestions that are not dismissed and are either not decisions or
            // already resolved, so open decisions stay at the top of the column.
            layout.suggestions.stream()
                    .filter(suggestion -> !suggestion.dismissed
                            && (!(suggestion instanceof DataLayout.SuggestionWithDecisionNeeded decision)
                                    || decision.isResolved()))
                    .map(SuggestionCard::new)
                    .forEach(this::addSuggestionCard);

            // Add cards for each field, listing any suggestions related to the field
            for (DataLayout.Field field : layout.datalayout) {
                DataLayoutCard card = new DataLayoutCard(field);
                jFieldPanel.add(card);
                initCard(card);
                // Each diagnostic tied to this field is listed on its card, and dismissing it
                // there saves the dismissal through dismissSuggestion.
                suggestions.stream()
                        .filter(suggestion -> suggestion.fields != null && suggestion.fields.contains(field))
                        .forEach(suggestion -> card.addSuggestion(suggestion, () -> this.dismissSuggestion(suggestion)));
            }
        }

        // Refresh the window
        jFieldPanel.validate();
        jFieldPanel.repaint();
    }

    private DataLayoutCard initCard(DataLayoutCard card)
    {
        // Moving or resizing a card runs the link listener so drawn links follow the card.
        card.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentMoved(ComponentEvent event)
            {
                DataLayoutEditor.this.linkRepaintListener.run();
            }

            @Override
            public void componentResized(ComponentEvent event)
            {
                DataLayoutEditor.this.linkRepaintListener.run();
            }
        });

        // Resize card so it can be viewed entirely
        card.setSize(card.getPreferredSize().width,
                !jShowFieldPropertiesCheckBox.isSelected() && !jShowFieldDescriptionsCheckBox.isSelected()
                        ? cardHeaderHeight : card.getPreferredSize().height);

        // Keep the card's saved position if it is set and free, otherwise
        // place the card somewhere it doesn't intersect with existing cards
        Point initialLocation = findInitialLocation(card);

        // The chosen location is written back to the field so a card moved to free space is saved
        // at its new position.
        card.setLocation(initialLocation);
        card.getDataField().pixelposition = new Point(initialLocation);

        // Each change on a card re-checks the built-in date and location warnings before telling
        // the owner to save.
        card.addSaveListener(() -> {
            this.refreshBuiltInFieldWarnings();
            this.saveListener.stateChanged(new ChangeEvent(this));
        });
        card.addAddListener(f -> {
            // A draft card reports its finished field here, and only then does the field join the
            // layout.
            this.layout.datalayout.add(f);
            f.pixelposition = card.getLocation(); // Copy exact position
            this.refreshBuiltInFieldWarnings();
            this.saveListener.stateChanged(new ChangeEvent(this));
            });
        card.addRemoveListener(f -> {
            // Removing the field from the layout and its card from the panel happen together so
            // the two never disagree.
            layout.datalayout.remove(f);
            jFieldPanel.remove(card);
            this.refreshBuiltInFieldWarnings();
            this.saveListener.stateChanged(new ChangeEvent(this));

            // Refresh the window
            jFieldPanel.validate();
            jFieldPanel.repaint();
        });
        card.addHighlightListener(selected -> {
            // Turns off every other highlighted card, so the newly highlighted card is the only
            // one left highlighted.
            this.getCards().
                    filter(c -> c != selected).
                    filter(c -> c.isHighlighted()).
                    forEach(c -> c.setHighlighted(false, false));
            });
        // A supplier rather than a list, so each use sees the layout's current labelled fields.
        card.setLinkableNamedFields(() -> layout.datalayout.stream().filter(f -> f.label != null));
        card.setAllowedRecordPositions(this.dataSource.recordpositions());
        card.setPropertiesVisible(jShowFieldPropertiesCheckBox.isSelected());
        card.setDescriptionVisible(jShowFieldDescriptionsCheckBox.isSelected());
        return card;
    }

    /**
     * Prepares a suggestion card: sizes it, stacks it under the existing ones, and wires adding
     * fields, dismissing, resizing, asking for new suggestions and replying to decisions.
     */
    private SuggestionCard initCard(SuggestionCard s_card)
    {
        // Resize card so it can be viewed entirely
        s_card.setSize(s_card.getPreferredSize());

        // Stack the card below the existing suggestion cards
        s_card.setLocation(nextSuggestionLocation());

        // Only SuggestionToAdd cards add fields. The suggestion is saved and marked added, so
        // reloading shows it as already taken.
        s_card.addAddListener((fields) -> {
            DataLayout.Suggestion suggestion = s_card.getSuggestion();
            if (suggestion instanceof DataLayout.SuggestionToAdd addition) {
                if (!layout.suggestions.contains(suggestion)) layout.suggestions.add(suggestion);
                addition.hasBeenAdded = true;
                s_card.setSuggestion(suggestion);

                // One free spot is found for the whole group and the new field cards are placed
                // side by side from it.
                Point location = findEmptySpace();
                fields.forEach(f -> {
                    // A field that is already in the layout as the same object is skipped, so
                    // adding twice does not duplicate it.
                    if (layout.datalayout.stream()
                            .anyMatch(existing -> existing == f)) {
                        return;
                    }
                    this.layout.datalayout.add(f);
                    f.pixelposition = new Point(location); // Copy exact position
                    DataLayoutCard f_card = new DataLayoutCard(f);
                    jFieldPanel.add(f_card, 0);
                    this.initCard(f_card);
                    // Each later card shifts right by its preferred width plus 30; the compound
                    // assignment narrows the double width back to int. Two 250-wide cards starting
                    // at (20, 190) land at x 20 and 300, leaving location.x at 580.
                    location.x += f_card.getPreferredSize().getWidth() + 30;
                });
                this.refreshBuiltInFieldWarnings();
                // Scrolls back by 250 pixels per added field to bring the group into view; with
                // the numbers above the rectangle starts at x 580 - 2 * 250 = 80.
                jScrollPane1.getViewport().scrollRectToVisible(new Rectangle(location.x - fields.size() * 250, location.y - 50, 250, 150));

                // Refresh the window
                jFieldPanel.validate();
                jFieldPanel.repaint();
                this.saveListener.stateChanged(new ChangeEvent(this));
            }
        });
        s_card.addDismissListener(() -> this.dismissSuggestion(s_card.getSuggestion()));
        // Shared by display and content changes: the card takes its new preferred size and the
        // whole column is restacked so cards do not overlap.
        Runnable resizeCard = () -> {
            s_card.setSize(s_card.getPreferredSize());
            this.layoutSuggestionCards();
        };
        s_card.addDisplayChangeListener(resizeCard);
        s_card.addChangeListener(() -> {
            resizeCard.run();
            this.saveListener.stateChanged(new ChangeEvent(this));
        });
        // The card's own suggest action behaves exactly like the toolbar SUGGEST button.
        s_card.addSuggestListener(() -> jSuggestButtonActionPerformed(null));
        s_card.addDecisionReplyListener(reply -> this.continueDecision(s_card, reply));

        return s_card;
    }

    private void addSuggestionCard(SuggestionCard card) {
        // initCard computes the stack position before the card joins the panel, so the card does
        // not count itself as one to stack below.
        this.jFieldPanel.add(initCard(card));
        // Every suggestion card is widened to the widest one so the column keeps one even edge.
        matchSuggestionCardWidths();
    }

    private boolean isBuiltInFieldWarning(DataLayout.Suggestion suggestion) {
        // Only the date and location suggestions count as built-in field warnings, compared by
        // equals.
        return suggestion.equals(DataLayout.DateSuggestion)
                || suggestion.equals(DataLayout.LocationSuggestion);
    }

    /**
     * Keeps the date and location warning cards in step with the current fields after an edit,
     * without rebuilding the whole canvas.
     */
    private void refreshBuiltInFieldWarnings() {
        if (layout == null) return;

        List<DataLayout.Suggestion> diagnostics = layout.validate();
        layout.suggestions.removeIf(existingWarning ->
                this.isBuiltInFieldWarning(existingWarning) && !diagnostics.contains(existingWarning));

        boolean cardsChanged = false;
        for (DataLayout.Suggestion warning : List.of(DataLayout.DateSuggestion, DataLayout.LocationSuggestion)) {
            DataLayout.Suggestion saved = layout.suggestions.stream()
                    .filter(existing -> existing.equals(warning))
                    .findFirst()
                    .orElse(null);
            // A warning shows only when validation still reports it and no saved copy of it is
            // dismissed.
            boolean show = diagnostics.contains(warning)
                    && (saved == null || !saved.dismissed);

            for (Component component : this.jFieldPanel.getComponents()) {
                if (component instanceof SuggestionCard card
                        && card.getSuggestion().equals(warning) && !show) {
                    this.jFieldPanel.remove(card);
                    cardsChanged = true;
                }
            }
            if (show && !isSuggestionAlreadyShown(warning)) {
                // The saved copy is preferred so the card shares the stored dismissed flag.
                addSuggestionCard(new SuggestionCard(saved == null ? warning : saved));
                cardsChanged = true;
            }
        }
        if (cardsChanged) layoutSuggestionCards();
    }

    /**
     * Records a dismissal in the layout. A suggestion that is not saved yet is saved as a
     * dismissed copy, so the next initLayout filters that diagnostic out.
     */
    private void dismissSuggestion(DataLayout.Suggestion suggestion)
    {
        DataLayout.Suggestion saved = layout.suggestions.stream()
                .filter(existing -> existing.equals(suggestion))
                .findFirst()
                .orElse(null);
        if (saved == null) {
            // Errors, warnings and SuggestionToSuggest are saved as new instances with the same
            // text, and the original's fields are copied in below. Any other type is saved as the
            // same object.
            DataLayout.Suggestion ignored = switch (suggestion) {
                case DataLayout.Error error -> new DataLayout.Error(error.suggestion);
                case DataLayout.Warning warning -> new DataLayout.Warning(warning.suggestion);
                case DataLayout.SuggestionToSuggest suggest ->
                        new DataLayout.SuggestionToSuggest(suggest.suggestion);
                default -> suggestion;
            };
            if (ignored != suggestion) ignored.fields.addAll(suggestion.fields);
            ignored.dismissed = true;
            layout.suggestions.add(ignored);
        } else {
            saved.dismissed = true;
        }
        saveListener.stateChanged(new ChangeEvent(this));
        layoutSuggestionCards();
    }

    private void matchSuggestionCardWidths() {
        // Measures every suggestion card's preferred width and gives all of them the largest, each
        // keeping its own preferred height. With no cards the list is empty and nothing changes.
        List<SuggestionCard> cards = Arrays.stream(jFieldPanel.getComponents())
                .filter(component -> component instanceof SuggestionCard)
                .map(component -> (SuggestionCard) component)
                .toList();
        int width = cards.stream()
                .mapToInt(card -> card.getPreferredSize().width)
                .max().orElse(0);
        cards.forEach(card -> card.setSize(width, card.getPreferredSize().height));
    }

    private Point nextSuggestionLocation() {
        int y = 20;
        for (Component component : jFieldPanel.getComponents()) {
            if (component instanceof SuggestionCard) {
                // The next card goes 12 pixels below the lowest suggestion card, with 20 as the
                // smallest y. A card at y 20 that is 100 tall puts the next at y 132.
                y = Math.max(y, component.getY() + component.getHeight() + 12);
            }
        }
        return new Point(20, y);
    }

    /**
     * Restacks suggestion cards from y 20 in panel order with 12 pixel gaps, then moves any field
     * card that now overlaps one of them.
     */
    private void layoutSuggestionCards() {
        matchSuggestionCardWidths();
        int y = 20;
        for (Component component : jFieldPanel.getComponents()) {
            if (component instanceof SuggestionCard card) {
                card.setLocation(20, y);
                y += card.getHeight() + 12;
            }
        }
        for (DataLayoutCard fieldCard : getCards().toList()) {
            if (Arrays.stream(jFieldPanel.getComponents())
                    .anyMatch(other -> other instanceof SuggestionCard
                            && other.getBounds().intersects(fieldCard.getBounds()))) {
                // The card excludes itself from the free-space search and its field stores the new
                // position so the move is saved.
                Point location = findEmptySpace(fieldCard);
                fieldCard.setLocation(location);
                fieldCard.getDataField().pixelposition = new Point(location);
            }
        }
        jFieldPanel.revalidate();
        jFieldPanel.repaint();
    }

    /**
     * Sends a user's reply to an open decision back to the AI. The reply is ignored while another
     * request runs or when an open cell editor rejects its value.
     */
    private void continueDecision(SuggestionCard card, String reply) {
        if (this.suggesting) {
            showSuggestionResponse("Layout decision",
                    "Wait for the current suggestion request to finish before replying.", false);
            return;
        }
        if (!commitPendingFieldEdits(jFieldPanel)) {
            showSuggestionResponse("Layout decision", "Finish editing the current field before replying.", true);
            return;
        }
        if (card.getSuggestion() instanceof DataLayout.SuggestionWithDecisionNeeded decision) {
            // The request is sent only when the card accepts the reply into its discussion.
            if (card.addDiscussionReply("Local user", reply)) {
                // requireAI is true, so without a configured provider the user gets a message
                // instead of local suggestions. The guidance names the decision id so the merge
                // can find it.
                suggest("For layout decision " + decision.id + ", the user replied: " + reply
                        + "\nAddress only this decision. If more discussion is needed, return the same decision ID "
                        + "with a new assistant discussion entry and updated choices. If the answer produces "
                        + "executable DataFields or a replacement suggestion, return those and omit the old decision ID. "
                        + "Preserve all earlier discussion entries and do not invent a human reply.", true, card);
            }
        }
    }

    /**
     * Finds the card whose suggestion id matches and brings its last pixel row into view, after
     * scrolling its conversation to the end.
     */
    private void scrollDecisionToLatestText(String decisionId) {
        Arrays.stream(jFieldPanel.getComponents())
                .filter(component -> component instanceof SuggestionCard)
                .map(component -> (SuggestionCard) component)
                .filter(card -> decisionId.equals(card.getSuggestion().id))
                .findFirst()
                .ifPresent(card -> {
                    card.scrollConversationToBottom();
                    jScrollPane1.getViewport().scrollRectToVisible(new Rectangle(
                            card.getX(), card.getY() + card.getHeight() - 1, card.getWidth(), 1));
                });
    }

    /**
     * Merges locally found suggestions into the saved list. It rebuilds the canvas and notifies
     * saveListener only when something changed.
     */
    void addSuggestions(List<DataLayout.Suggestion> suggestions) {
        boolean changed = false;
        for (DataLayout.Suggestion suggestion : suggestions) {
            // A suggestion whose field kinds all already exist in the layout is skipped.
            if (isSuggestionAlreadyTaken(suggestion)) continue;
            DataLayout.Suggestion existing = layout.suggestions.stream()
                    .filter(saved -> saved.equals(suggestion))
                    .findFirst()
                    .orElse(null);
            if (existing != null) {
                // A saved copy that was dismissed is shown again, since the analyzer has found it
                // again.
                if (existing.dismissed) {
                    existing.dismissed = false;
                    changed = true;
                }
                continue;
            }
            // Checked after the saved list so unsaved diagnostics already on screen are not saved
            // a second time.
            if (isSuggestionAlreadyShown(suggestion)) continue;
            layout.suggestions.add(suggestion);
            changed = true;
        }
        if (changed) {
            initLayout(layout);
            jScrollPane1.getViewport().setViewPosition(new Point(0, 0));
            saveListener.stateChanged(new ChangeEvent(this));
        }
    }

    public Stream<DataLayoutCard> getCards()
    {
        // Lists the field cards in the panel's current child order, which is also their paint
        // order.
        return Arrays.stream(this.jFieldPanel.getComponents())
            .filter(c -> c instanceof DataLayoutCard)
            .map(c -> (DataLayoutCard)c);
    }

    /**
     * The viewport's view position, measured in field panel pixels.
     */
    public int getScrollX() { return this.jScrollPane1.getViewport().getViewPosition().x; }
    public int getScrollY() { return this.jScrollPane1.getViewport().getViewPosition().y; }
    public boolean showFieldLinks() { return this.jShowFieldLinksCheckBox.isSelected(); }

    /**
     * Runs the link listener, then revalidates and repaints the container five parents above this
     * panel. It needs five ancestors to exist, because getParent returns null above the top.
     */
    private void repaintAncestor()
    {
        this.linkRepaintListener.run();
        Container ancestor = this.getParent().getParent().getParent().getParent().getParent();
        ancestor.revalidate();
        ancestor.repaint();
    }

    /**
     * Default card footprint, used for free-space searches without a card and as the least row
     * width in relayoutCards.
     */
    private final int cardWidth = 250;
    private final int cardHeight = 150;

    private Point findEmptySpace()
    {
        return findEmptySpace(null);
    }

    /**
     * A saved position is kept only if both coordinates are above 0 and the spot is free of other
     * components. Null or a zero coordinate counts as unset and leads to a search.
     */
    private Point findInitialLocation(DataLayoutCard card)
    {
        Point savedLocation = card.getDataField().pixelposition;
        if (savedLocation != null
                && savedLocation.x > 0
                && savedLocation.y > 0
                && this.isClear(savedLocation, card.getWidth(), card.getHeight(), card))
            return new Point(savedLocation);
        return this.findEmptySpace(card);
    }

    /**
     * Uses the card's current size, then its preferred size, then the 250 by 150 default, to find
     * a free rectangle. The excluded card is left out of overlap tests so a card already in the
     * panel does not block itself.
     */
    private Point findEmptySpace(Component excludedCard)
    {
        Dimension size = excludedCard == null
            ? new Dimension(cardWidth, cardHeight) : excludedCard.getSize();
        if (size.width <= 0 || size.height <= 0)
            size = excludedCard == null
                ? new Dimension(cardWidth, cardHeight) : excludedCard.getPreferredSize();
        int searchWidth = size.width > 0 ? size.width : cardWidth;
        int searchHeight = size.height > 0 ? size.height : cardHeight;
        Point location = new Point(20, 20);

        // Searches down columns: y steps by height plus 20, and past y 600 the search moves right
        // by width plus 30. For a 250 by 150 card it tries y 20, 190, 360 and 530, then x 300 at y
        // 20.
        while (!this.isClear(location, searchWidth, searchHeight, excludedCard))
        {
            location.y += searchHeight + 20;
            if (location.y > 600)
            {
                location.x += searchWidth + 30;
                location.y = 20;
            }
            // Past x 1200 the search stops and returns that spot even if it is occupied.
            if (location.x > 1200) break;
        }

        return location;
    }

    private boolean isClear(Point location, int width, int height, Component excludedCard) {
        Rectangle rect = new Rectangle(location.x, location.y, width, height);
        // Checks against every child of the panel, suggestion cards included, except the excluded
        // component.
        boolean isClear = !Arrays.stream(this.jFieldPanel.getComponents())
            .filter(c -> c != excludedCard)
            .anyMatch(c -> c.getBounds().intersects(rect));
        return isClear;
    }

    private boolean isSuggestionAlreadyShown(DataLayout.Suggestion suggestion)
    {
        // Compares each suggestion card's suggestion by equals, so a separate but equal instance
        // counts as shown.
        return Arrays.stream(this.jFieldPanel.getComponents())
            .filter(c -> c instanceof SuggestionCard)
            .map(c -> (SuggestionCard)c)
            .map(c -> c.getSuggestion())
            .anyMatch(s -> s.equals(suggestion));
    }

    private boolean isSuggestionAlreadyTaken(DataLayout.Suggestion suggestion)
    {
        // Decisions and suggestions without fields are never treated as taken.
        if (suggestion instanceof DataLayout.SuggestionWithDecisionNeeded) return false;
        if (suggestion.fields == null || suggestion.fields.isEmpty()) return false;

        // Taken means every non-null suggested field has an existing field of exactly the same
        // class; subclasses do not match. If every listed field is null, allMatch has nothing to
        // test and returns true.
        return suggestion.fields.stream()
                .filter(f -> f != null)
                .map(f -> f.getClass())
                .allMatch(suggestedClass -> this.layout.datalayout.stream()
                        .filter(existing -> existing != null)
                        .anyMatch(existing -> existing.getClass().equals(suggestedClass)));
    }
}
