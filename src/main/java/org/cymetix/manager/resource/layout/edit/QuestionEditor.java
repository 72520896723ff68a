/*
 * Provides a Swing panel for editing a query text and a flat key/value JSON template, shown as a
 * modal dialog over a table cell. The constructor copies the incoming question, puts its text in a
 * text area and turns its template into child nodes of a tree root, one node per key. A card
 * layout switches between an "Edit" card and a "Suggest" card. The "Suggest" card lists entries
 * from QuestionSet.all(), and choosing one loads its text and template back into the "Edit" card.
 * getQuestion rebuilds the template from the tree nodes and writes it, with the current text, onto
 * the held copy.
 */
package org.cymetix.manager.resource.layout.edit;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultTreeModel;

import org.openide.util.NbBundle;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.resource.editor.SimplePairTreeEditor;
import org.cymetix.manager.resource.parse.llm.Question;
import org.cymetix.manager.resource.parse.llm.QuestionSet;
import org.cymetix.manager.resource.parse.tag.TaggedCellRenderer;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.sidebar.EditableTreeNodeCellRenderer;
import org.cymetix.manager.util.Pair;

/**
 * This panel is used to edit a {@link Question} by converting the text 
 * string and {@code JsonObject} into a text area and key-value editing node.
 * <p>
 * This should be shown to a user as a dialog, consider using 
 * {@link #showAsDialog(java.lang.String, javax.swing.JTable) } to show this
 * to the user.
 */
public class QuestionEditor extends javax.swing.JPanel
{
    /**
     * The private copy made by the constructor; getQuestion writes the text area and tree contents
     * back onto this instance and returns it, so the caller's original Question object is not
     * touched.
     */
    private final Question question;

    /**
     * Will create an editor with a blank query.
     */
    public QuestionEditor() 
    {
        // Delegates with an empty text; the template passed is then whatever that Question
        // constructor sets, which the main constructor reuses as is.
        this(new Question(""));
    }
    
    /**
     * Will create an editor with the supplied question.  This will create a
     * new question instance, so the supplied question is never modified.
     * 
     * @param questionToEdit
     */
    public QuestionEditor(Question questionToEdit) 
    {
        // Must run first, because every component field the following lines touch is still null
        // until it has built them.
        initComponents();
        
        // A null argument becomes an empty text with an empty JSON object, so later code can rely
        // on question.text and question.template being set. The field initializers for root and
        // model have already run at this point, so setJSONTemplate below can fill root.
        this.question = new Question(
                questionToEdit == null ? "" : questionToEdit.text, 
                questionToEdit == null ? 
                        Json.createObjectBuilder().build() : 
                        questionToEdit.template);
        
        jQueryTextArea.setText(question.text);
        // Fills root with one child per template key before the tree is given the model, so the
        // first paint already shows the keys.
        this.setJSONTemplate(question.template);
        
        
        // One editor instance serves both as the tree's cell editor and inside the renderer of the
        // template tree; the suggestion tree gets no editor (null), so its nodes are display only.
        SimplePairTreeEditor editor = new SimplePairTreeEditor();
        
        // The tree is built by initComponents with its own default model; replacing it here is
        // what links the visible tree to root, which the add, remove and select handlers change.
        jJSONTemplateTree.setModel(this.model);
        jJSONTemplateTree.setCellRenderer(new EditableTreeNodeCellRenderer(new TaggedCellRenderer(), editor));
        jJSONTemplateTree.setCellEditor(editor);
        
        jQuestionSetTree.setCellRenderer(new EditableTreeNodeCellRenderer(new TaggedCellRenderer(), null));
    }

    /**
     * Builds the component tree: the outer panel holds the card panel in row 0 and the help link
     * in row 3. The "Edit" card has the query area and its toolbar on the left and the template
     * tree and its toolbar on the right; the "Suggest" card has a bevelled panel with the
     * suggestion tree and a select/cancel toolbar.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        jHelpLabel = new JLabel();
        jContentPanel = new JPanel();
        jEditPanel = new JPanel();
        jLabel3 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jQueryTextArea = new JTextArea();
        jQueryToolBar = new JToolBar();
        jSuggestButton = new JButton();
        jLabel1 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jJSONTemplateTree = new JTree();
        jJSONTemplateToolBar = new JToolBar();
        jAddButton = new JButton();
        jRemoveButton = new JButton();
        jSuggestPanel = new JPanel();
        jPanel1 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jQuestionSetTree = new JTree();
        jLabel2 = new JLabel();
        jToolBar1 = new JToolBar();
        jSelectSuggestionButton = new JButton();
        jCancelSuggestionButton = new JButton();

        setLayout(new GridBagLayout());

        // A blue label with a trailing icon acts as a link; its click handler opens the
        // documentation page.
        jHelpLabel.setForeground(new Color(51, 102, 255));
        jHelpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jHelpLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jHelpLabel.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jHelpLabel.text")); // NOI18N
        jHelpLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        jHelpLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jHelpLabelMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(12, 0, 12, 12);
        add(jHelpLabel, gridBagConstraints);

        // Cards are switched by name, so the strings "Edit" and "Suggest" given to add here must
        // match those passed to CardLayout.show in the handlers.
        jContentPanel.setLayout(new CardLayout());

        jEditPanel.setLayout(new GridBagLayout());

        jLabel3.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 4, 0, 6);
        jEditPanel.add(jLabel3, gridBagConstraints);

        jQueryTextArea.setColumns(20);
        jQueryTextArea.setLineWrap(true);
        jQueryTextArea.setRows(5);
        jQueryTextArea.setWrapStyleWord(true);
        jQueryTextArea.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                jQueryTextAreaKeyTyped(evt);
            }
        });
        jScrollPane1.setViewportView(jQueryTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Extra width is split by weight: 2.5 against the template tree's 1.0 gives the query area
        // 2.5 / 3.5, about 71 percent of any spare width, and the tree about 29 percent.
        gridBagConstraints.weightx = 2.5;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        jEditPanel.add(jScrollPane1, gridBagConstraints);

        jQueryToolBar.setRollover(true);

        jSuggestButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jSuggestButton.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jSuggestButton.text")); // NOI18N
        jSuggestButton.setFocusable(false);
        jSuggestButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jSuggestButton.setMargin(new Insets(6, 14, 6, 14));
        jSuggestButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jSuggestButtonActionPerformed(evt);
            }
        });
        jQueryToolBar.add(jSuggestButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 0);
        jEditPanel.add(jQueryToolBar, gridBagConstraints);

        jLabel1.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 4, 0, 6);
        jEditPanel.add(jLabel1, gridBagConstraints);

        jJSONTemplateTree.setShowsRootHandles(true);
        jJSONTemplateTree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jJSONTemplateTreeMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(jJSONTemplateTree);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(6, 4, 0, 0);
        jEditPanel.add(jScrollPane2, gridBagConstraints);

        jJSONTemplateToolBar.setRollover(true);

        jAddButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
        jAddButton.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jAddButton.text")); // NOI18N
        jAddButton.setToolTipText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jAddButton.toolTipText")); // NOI18N
        jAddButton.setFocusable(false);
        jAddButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jAddButton.setMargin(new Insets(6, 14, 6, 14));
        jAddButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jAddButtonActionPerformed(evt);
            }
        });
        jJSONTemplateToolBar.add(jAddButton);

        jRemoveButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/013.png"))); // NOI18N
        jRemoveButton.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jRemoveButton.text")); // NOI18N
        jRemoveButton.setToolTipText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jRemoveButton.toolTipText")); // NOI18N
        // Starts disabled; it is only enabled by a click on the template tree that leaves a
        // selection.
        jRemoveButton.setEnabled(false);
        jRemoveButton.setFocusable(false);
        jRemoveButton.setHorizontalTextPosition(SwingConstants.RIGHT);
        jRemoveButton.setMargin(new Insets(6, 14, 6, 14));
        jRemoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jRemoveButtonActionPerformed(evt);
            }
        });
        jJSONTemplateToolBar.add(jRemoveButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(6, 6, 0, 6);
        jEditPanel.add(jJSONTemplateToolBar, gridBagConstraints);

        // The first card added is the one a CardLayout shows first, so the panel opens on the edit
        // view.
        jContentPanel.add(jEditPanel, "Edit");

        // Fixed preferred size for the suggestion card; the dialog is sized from the larger of the
        // two cards' preferred sizes.
        jSuggestPanel.setMaximumSize(new Dimension(800, 500));
        jSuggestPanel.setPreferredSize(new Dimension(650, 400));
        jSuggestPanel.setLayout(new GridBagLayout());

        jPanel1.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jPanel1.setLayout(new GridBagLayout());

        jQuestionSetTree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jQuestionSetTreeMouseClicked(evt);
            }
        });
        jScrollPane3.setViewportView(jQuestionSetTree);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 12, 12);
        jPanel1.add(jScrollPane3, gridBagConstraints);

        jLabel2.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        jPanel1.add(jLabel2, gridBagConstraints);

        jToolBar1.setRollover(true);

        jSelectSuggestionButton.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jSelectSuggestionButton.text")); // NOI18N
        jSelectSuggestionButton.setToolTipText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jSelectSuggestionButton.toolTipText")); // NOI18N
        // Disabled until a click on the suggestion tree leaves a selection.
        jSelectSuggestionButton.setEnabled(false);
        jSelectSuggestionButton.setFocusable(false);
        jSelectSuggestionButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jSelectSuggestionButton.setMargin(new Insets(6, 14, 6, 14));
        jSelectSuggestionButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jSelectSuggestionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jSelectSuggestionButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jSelectSuggestionButton);

        jCancelSuggestionButton.setText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jCancelSuggestionButton.text")); // NOI18N
        jCancelSuggestionButton.setToolTipText(NbBundle.getMessage(QuestionEditor.class, "QuestionEditor.jCancelSuggestionButton.toolTipText")); // NOI18N
        jCancelSuggestionButton.setFocusable(false);
        jCancelSuggestionButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jCancelSuggestionButton.setMargin(new Insets(6, 14, 6, 14));
        jCancelSuggestionButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jCancelSuggestionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCancelSuggestionButtonActionPerformed(evt);
            }
        });
        jToolBar1.add(jCancelSuggestionButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Any row index past the scroll pane's row 1 places the toolbar below the tree; empty rows
        // in between take no space in GridBagLayout.
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 12, 12);
        jPanel1.add(jToolBar1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(20, 20, 0, 20);
        jSuggestPanel.add(jPanel1, gridBagConstraints);

        // The outer panel's row 0 cell gets all the extra space (weights 1.0), so both cards grow
        // with the dialog while the help label keeps its height.
        jContentPanel.add(jSuggestPanel, "Suggest");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(jContentPanel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Rebuilds the suggestion tree from scratch on every press: an unlabeled root, one child per
     * type key of QuestionSet.all(), and under each type one selectable node per entry that has a
     * question. Each selectable node holds its suggestion text as user object, which the select
     * handler later matches by equals.
     */
    private void jSuggestButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jSuggestButtonActionPerformed
    {//GEN-HEADEREND:event_jSuggestButtonActionPerformed
        EditableTreeNode suggestions = new EditableTreeNode();
        
        QuestionSet.all().forEach((type, questions) -> {
            
            EditableTreeNode suggestionsForType = new EditableTreeNode(type);
            
            questions.stream()
                    // Skip entries that have no question to suggest
                    .filter(q -> q.question != null)
                    // Create a node for each suggestion so the user can pick the right option
                    .map(q -> {
                        // Only these per-entry nodes are marked selectable; the detail children
                        // below them carry only descriptive text.
                        EditableTreeNode suggestion 
                                = new EditableTreeNode(q.suggestion).canBeSelected(true);
                        suggestion.add(new EditableTreeNode(q.question.text));
                        // The template is shown through string concatenation, so it appears as the
                        // JsonObject's JSON text.
                        suggestion.add(new EditableTreeNode("Using this JSON template: " + q.question.template));
                        
                        // The "fields" branch is added only when the list is non-null and
                        // non-empty, so entries without fields show just the text and template
                        // lines.
                        if (q.fields != null && !q.fields.isEmpty())
                        {
                            EditableTreeNode using 
                                    = new EditableTreeNode("Using these fields to transform the data:");
                            
                            q.fields.stream().map(f -> new EditableTreeNode(f))
                                    .forEach(n -> using.add(n));
                            
                            suggestion.add(using);
                        }
                        
                        return suggestion;
                    })
                    .forEach(node -> suggestionsForType.add(node));
            
            suggestions.add(suggestionsForType);
        });
        
        // A new model replaces any tree from an earlier press, so repeated presses do not pile up
        // duplicate type nodes.
        this.jQuestionSetTree.setModel(new DefaultTreeModel(suggestions));
        
        ((CardLayout)jContentPanel.getLayout()).show(jContentPanel, "Suggest");
    }//GEN-LAST:event_jSuggestButtonActionPerformed

    private void jQueryTextAreaKeyTyped(KeyEvent evt) {//GEN-FIRST:event_jQueryTextAreaKeyTyped
        // Keeps the held copy's text in step while typing; getQuestion reads the text area again
        // anyway, so the returned text is taken from the area at that point.
        this.question.text = jQueryTextArea.getText();
    }//GEN-LAST:event_jQueryTextAreaKeyTyped

    private void jAddButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jAddButtonActionPerformed
    {//GEN-HEADEREND:event_jAddButtonActionPerformed
        // Each press adds a placeholder pair; pressing twice without renaming gives two "KEY"
        // nodes, and in getQuestion the later one replaces the earlier because a JsonObjectBuilder
        // keeps one value per name.
        root.add(new EditableTreeNode(new Pair("KEY", "VALUE")));
        // The tree is not told about direct changes to root, so this event is needed for the new
        // child to appear.
        model.nodeStructureChanged(root);
    }//GEN-LAST:event_jAddButtonActionPerformed

    private void jRemoveButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jRemoveButtonActionPerformed
    {//GEN-HEADEREND:event_jRemoveButtonActionPerformed
        // Does nothing without a current selection, as after the tree is reloaded.
        if (jJSONTemplateTree.getSelectionPath() == null)
        {
            return;
        }
        // The selected node is the last element of the selection path.
        Object selection = jJSONTemplateTree.getSelectionPath().getLastPathComponent();
        if (selection instanceof EditableTreeNode node)
        {
            // Make sure we don't delete the root
            if (!"template".equals(node.getUserObject()))
            {
                // Only children of root are removed; the root is skipped by the check above
                // because its user object is the string "template".
                root.remove(node);
            }
        }
        // Fired even when nothing was removed; reloading the structure also drops the selection,
        // which is why the null check above is needed on the next press.
        model.nodeStructureChanged(root);
    }//GEN-LAST:event_jRemoveButtonActionPerformed

    private void jSelectSuggestionButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jSelectSuggestionButtonActionPerformed
    {//GEN-HEADEREND:event_jSelectSuggestionButtonActionPerformed
        // Without a selection the card stays on "Suggest" and nothing is loaded.
        if (jQuestionSetTree.getSelectionPath() == null)
        {
            return;
        }
        Object selection = jQuestionSetTree.getSelectionPath().getLastPathComponent();
        if (selection instanceof EditableTreeNode node)
        {
            // Uses the node's user object as the suggestion text to look up; only the per-entry
            // nodes hold the suggestion text itself.
            String suggestion_text = (String)node.getUserObject();
            
            // Searches every type; within one type only the first entry with an equal suggestion
            // is used, and if several types hold a match, each one is applied in turn, so the last
            // type visited sets the final text and template.
            QuestionSet.all().forEach((type, questions) -> {
                
                questions.stream()
                        // Skip entries that have no question to suggest
                        .filter(q -> q.question != null)
                        // Find the question the user selected
                        .filter(q -> q.suggestion.equals(suggestion_text))
                        .findFirst().ifPresent(q -> {
                            
                            // Replaces the area's text in one call; the held copy's text is not
                            // changed here, but getQuestion reads the area when asked.
                            this.jQueryTextArea.setText(q.question.text);
                            // Clears root and rebuilds it from the suggested template, so any keys
                            // entered before are discarded.
                            this.setJSONTemplate(q.question.template);
                            // Needed so the tree shows the rebuilt children.
                            model.nodeStructureChanged(root);
                            ((CardLayout)jContentPanel.getLayout()).show(jContentPanel, "Edit");
                        });
            });
        }
    }//GEN-LAST:event_jSelectSuggestionButtonActionPerformed

    /**
     * Returns to the edit card without changing the text area or the tree.
     */
    private void jCancelSuggestionButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jCancelSuggestionButtonActionPerformed
    {//GEN-HEADEREND:event_jCancelSuggestionButtonActionPerformed
        ((CardLayout)jContentPanel.getLayout()).show(jContentPanel, "Edit");
    }//GEN-LAST:event_jCancelSuggestionButtonActionPerformed

    private void jQuestionSetTreeMouseClicked(MouseEvent evt)//GEN-FIRST:event_jQuestionSetTreeMouseClicked
    {//GEN-HEADEREND:event_jQuestionSetTreeMouseClicked
        // Tied to mouse clicks only, so a selection changed with the keyboard does not update the
        // button.
        this.jSelectSuggestionButton.setEnabled(!jQuestionSetTree.isSelectionEmpty());
    }//GEN-LAST:event_jQuestionSetTreeMouseClicked

    private void jJSONTemplateTreeMouseClicked(MouseEvent evt)//GEN-FIRST:event_jJSONTemplateTreeMouseClicked
    {//GEN-HEADEREND:event_jJSONTemplateTreeMouseClicked
        // Same click-only rule as the suggestion tree: selection changes made with the keyboard
        // leave the button's state as it was.
        this.jRemoveButton.setEnabled(!jJSONTemplateTree.isSelectionEmpty());
    }//GEN-LAST:event_jJSONTemplateTreeMouseClicked

    private void jHelpLabelMouseClicked(MouseEvent evt)//GEN-FIRST:event_jHelpLabelMouseClicked
    {//GEN-HEADEREND:event_jHelpLabelMouseClicked
        try
        {
            // Opens the data layout page of the documentation; an IOException from it is shown to
            // the user instead of being thrown out of the event handler.
            WebSite.openDocs("reference/datalayout.jsp");
        }
        catch(IOException e)
        {
            // The dialog is parented to this panel, so it is centred over the editor.
            JOptionPane.showMessageDialog(this, e.getMessage(), "Web Site Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jHelpLabelMouseClicked

    // <editor-fold defaultstate="collapsed" desc="Custom Code">
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jAddButton;
    /**
     * Component fields assigned by initComponents; they are null until it runs.
     */
    private JButton jCancelSuggestionButton;
    private JPanel jContentPanel;
    private JPanel jEditPanel;
    private JLabel jHelpLabel;
    private JToolBar jJSONTemplateToolBar;
    private JTree jJSONTemplateTree;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JTextArea jQueryTextArea;
    private JToolBar jQueryToolBar;
    private JTree jQuestionSetTree;
    private JButton jRemoveButton;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JButton jSelectSuggestionButton;
    private JButton jSuggestButton;
    private JPanel jSuggestPanel;
    private JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables
    // </editor-fold>
    
    EditableTreeNode root  = new EditableTreeNode("template").canAddElement(true);
    /**
     * root (declared just above) is the parent of every template pair node and is allowed to take
     * new children; model wraps it for the template tree. Both are field initializers, so they are
     * set before any constructor body runs, including the setJSONTemplate call.
     */
    DefaultTreeModel model = new DefaultTreeModel(root);
    
    /**
     * Will show this panel as a dialog.  <b>This dialog must be shown this way
     * for the editor to work.</b>
     * 
     * @param title The title for the dialog
     * @param parenttable The JTable used to create this dialog
     * @return This editor instance
     */
    public QuestionEditor showAsDialog(final String title, final JTable parenttable)
    {
        // Blocks until the user closes the modal dialog, with this panel as its message. A null
        // title falls back to "Edit Question", and the null parent centres the dialog on the
        // screen.
        JOptionPane.showMessageDialog(null, 
                this, 
                title == null ? "Edit Question" : title, 
                JOptionPane.PLAIN_MESSAGE, 
                null);
        
        // Stopping the edit is posted to run later on the event thread after the dialog closes, so
        // the table's editor can read the result through getQuestion. It relies on the table still
        // being in editing mode at that point, since JTable.getCellEditor returns null otherwise.
        SwingUtilities.invokeLater(() -> parenttable.getCellEditor().stopCellEditing());
        
        // Returning the same instance lets a caller chain getQuestion after the dialog closes.
        return this;
    }
    
    /**
     * Returns the question being edited.  This returned instance is the copy
     * made by the constructor, with the data changes written back onto it.
     * 
     * @return The question copy held by this editor.
     */
    public Question getQuestion()
    {
        // Rebuilds the template from the tree on every call, so edits made in the tree cells are
        // picked up.
        JsonObjectBuilder json = Json.createObjectBuilder();
        // Each node yielded by root.stream() must hold a Pair, as the add button and
        // setJSONTemplate create. Both key and value go through toString, so every value becomes a
        // JSON string. For example, a template {"age": 5} is shown as age / 5 and comes back as
        // {"age":"5"}.
        root.stream().map(node -> (Pair)node.getUserObject())
                .forEach(pair -> json.add(pair.key().toString(), pair.value().toString()));
        
        this.question.text     = jQueryTextArea.getText();
        // The new JsonObject replaces the held copy's template outright; keys removed from the
        // tree are gone from it.
        this.question.template = json.build();
        
        return this.question;
    }
    
    /**
     * Replaces root's children with one removable pair node per template key; callers must then
     * fire nodeStructureChanged themselves once the tree shows the model, as the select handler
     * does.
     */
    private void setJSONTemplate(JsonObject json)
    {
        // The template in the question may or may not have any values
        // this code will remove all child nodes of the root and create
        // new nodes in their place based on the keys of the template
        root.removeAllChildren();
        // getString with a fallback gives the bare text for string values and the JSON text for
        // any other type. For example, {"name":"x","n":2} yields the pairs name / x (no quotes)
        // and n / 2.
        json.entrySet().stream()
                // Create a node with canRemoveElement set to true
                .map(entity -> new EditableTreeNode(new Pair(entity.getKey(), json.getString(entity.getKey(), entity.getValue().toString()))).canRemoveElement(true))
                
                .forEach(node -> root.add(node));
    }
}
