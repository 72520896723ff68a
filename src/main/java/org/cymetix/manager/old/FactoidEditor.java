/*
 * A Swing form for creating or editing a single factoid: date text, a model tab, free-text
 * content, a citation selector and an object selector, with action buttons below. setFactoid moves
 * the form between two modes. A null factoid gives add mode. A held factoid gives edit mode, and
 * the buttons shown there depend on whether the factoid's source is marked baseline. setObject,
 * setDefaultDate and setDefaultCitation first update the held state and then call setFactoid
 * again, so the button visibility and the date and content fields are rebuilt from that state.
 * getFactoid reads the date and content fields back into a factoid. The action button opens a
 * popup of check-box options.
 */
package org.cymetix.manager.old;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.util.selector.CitationSelector;

public class FactoidEditor extends javax.swing.JPanel {

    /** Creates new form FactoidEditor */
    public FactoidEditor() {
        // initComponents creates every field, so it must run before the next two lines use them;
        // the reverse order would dereference null fields.
        initComponents();
        
        // The object label and the preview panel start hidden. GridBagLayout gives hidden
        // components no space, so row 0 collapses and only the object selector shows in row 2.
        this.jObjectLabel.setVisible(false);
        this.jPreviewPanel.setVisible(false);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="c" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
      // Each widget is created before any is configured or added, so the add calls and anonymous
      // listeners that follow can refer to any field, whatever order they come in.
      jActionPopupMenu = new JPopupMenu();
      jCheckBoxMenuItem2 = new JCheckBoxMenuItem();
      jCheckBoxMenuItem4 = new JCheckBoxMenuItem();
      jSeparator1 = new JSeparator();
      jCheckBoxMenuItem1 = new JCheckBoxMenuItem();
      jCheckBoxMenuItem3 = new JCheckBoxMenuItem();
      jPreviewPanel = new JPanel();
      jTextArea1 = new JTextArea();
      jLabel1 = new JLabel();
      jObjectLabel = new JLabel();
      jCalendarDateLabel = new JLabel();
      jCalendarDateTextField = new JTextField();
      jModelLabel = new JLabel();
      jModelTabbedPane = new JTabbedPane();
      jTypeScrollPane = new JScrollPane();
      jTypeHelpPane = new JEditorPane();
      jContentLabel = new JLabel();
      jContentScrollPane = new JScrollPane();
      jContentPane = new JTextArea();
      jContentStatusLabel = new JLabel();
      jCitationLabel = new JLabel();
      jControlPanel = new JPanel();
      jSaveFactoidButton = new JButton();
      jAddFactoidButton = new JButton();
      jVoidFactoidButton = new JButton();
      jDeleteFactoidButton = new JButton();
      jActionButton = new JButton();
      jObjectSelector = new ObjectSelector();
      jCitationSelector = new CitationSelector();
      
      // The popup items are appended in display order: two preview toggles, a separator, then two
      // options.
      jCheckBoxMenuItem2.setText("Show XML preview?");
      this.jActionPopupMenu.add(jCheckBoxMenuItem2);
      
      jCheckBoxMenuItem4.setText("Show table preview?");
      this.jActionPopupMenu.add(jCheckBoxMenuItem4);
      this.jActionPopupMenu.add(jSeparator1);
      
      jCheckBoxMenuItem1.setText("Show object name?");
      this.jActionPopupMenu.add(jCheckBoxMenuItem1);
      
      // The out-of-range-dates option is the only item that starts checked.
      jCheckBoxMenuItem3.setSelected(true);
      jCheckBoxMenuItem3.setText("Allow dates outside object's current range?");
      this.jActionPopupMenu.add(jCheckBoxMenuItem3);
      
      // The grid places labels in column 0 and editors from column 1 rightward. The rows are 0 for
      // the preview, 2 for the object, 3 for the date, 4–5 for the model tabs, 6 for content, 7
      // for status, 8 for citation and 20 for the buttons. Rows that hold nothing take no space,
      // so gridy 20 only keeps the button bar last.
      setLayout(new GridBagLayout());
      
      jPreviewPanel.setBackground(new Color(51, 51, 51));
      jPreviewPanel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
      jPreviewPanel.setMinimumSize(new Dimension(16, 30));
      jPreviewPanel.setLayout(new BorderLayout());
      
      jTextArea1.setBackground(new Color(51, 51, 51));
      jTextArea1.setColumns(20);
      jTextArea1.setForeground(new Color(255, 255, 204));
      jTextArea1.setLineWrap(true);
      jTextArea1.setRows(5);
      jTextArea1.setText("<Factoid></Factoid>");
      jTextArea1.setWrapStyleWord(true);
      this.jPreviewPanel.add(jTextArea1, BorderLayout.CENTER);
      
      // getResource returns null when a resource is absent, and the ImageIcon(URL) constructor
      // then throws, so every icon path in this method must exist on the classpath or construction
      // fails.
      jLabel1.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid.png")));
      this.jPreviewPanel.add(jLabel1, BorderLayout.WEST);
      
      GridBagConstraints gridBagConstraints;
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1.0;
      // weighty 0.3 against 1.0 for both the model tabs and the content area means the preview,
      // when visible, gains less of any extra height than those two.
      gridBagConstraints.weighty = 0.3;
      gridBagConstraints.insets = new Insets(10, 10, 10, 10);
      add(jPreviewPanel, gridBagConstraints);
      
      jObjectLabel.setFont(new Font("Dialog", 1, 11));
      jObjectLabel.setText("Object:");
      jObjectLabel.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(10, 10, 0, 10);
      add(jObjectLabel, gridBagConstraints);
      
      jCalendarDateLabel.setFont(new Font("Dialog", 1, 11));
      jCalendarDateLabel.setText("Date:");
      jCalendarDateLabel.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(10, 10, 0, 10);
      add(jCalendarDateLabel, gridBagConstraints);
      
      jCalendarDateTextField.setBackground(UIManager.getDefaults().getColor("ComboBox.buttonBackground"));
      // This placeholder text lasts only until setFactoid runs, which writes either the default
      // date or the factoid's date here.
      jCalendarDateTextField.setText("01/01/2007");
      jCalendarDateTextField.setMinimumSize(new Dimension(4, 25));
      jCalendarDateTextField.setPreferredSize(new Dimension(63, 25));
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.gridwidth = 3;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(5, 5, 0, 5);
      add(jCalendarDateTextField, gridBagConstraints);
      
      jModelLabel.setFont(new Font("Dialog", 1, 11));
      jModelLabel.setText("Model:");
      jModelLabel.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(10, 10, 0, 10);
      add(jModelLabel, gridBagConstraints);
      
      // The only tab ever added is "Type", so setSelectedIndex(0) in setFactoid always selects it.
      jModelTabbedPane.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent evt) {
              jModelTabbedPaneStateChanged(evt);
          }
      });
      
      jTypeScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      jTypeScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      
      jTypeHelpPane.setBackground(UIManager.getDefaults().getColor("ComboBox.buttonBackground"));
      jTypeHelpPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      jTypeHelpPane.setContentType("text/html");
      jTypeHelpPane.setEditable(false);
      jTypeHelpPane.setFont(new Font("SansSerif", 0, 11));
      // The help pane is non-editable and unfocusable, so it acts as read-only guidance inside the
      // tab and keyboard focus passes over it.
      jTypeHelpPane.setText("<html>\n  <head>\n\n  </head>\n  <body>\n    <font face=\"Dialog\" size=\"3\" >\n    <p style=\"margin-top: 0\">\n         A Type factoid requires that the content be a Running Reality type, such as:\n    </p>\n    <ul>\n        <li>cymetix.basic.territory.City\n        <li>cymetix.basic.government.Nation\n    </ul>\n    <p>\n        Strictly speaking, a Type is not a model, but rather, the type of an object determines which models it has. For instance, a City has a Territory model and a Population model.\n    </p>\n    </font>\n  </body>\n</html>\n");
      jTypeHelpPane.setFocusable(false);
      this.jTypeScrollPane.setViewportView(jTypeHelpPane);
      
      jModelTabbedPane.addTab("Type", new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/gnome/viewpoint-home.png")), jTypeScrollPane);
      
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.gridwidth = 3;
      // gridheight 2 with weighty 1.0 lets the tabs cover rows 4 and 5 and share extra vertical
      // space evenly with the content area, which also has weighty 1.0.
      gridBagConstraints.gridheight = 2;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.insets = new Insets(5, 5, 0, 5);
      add(jModelTabbedPane, gridBagConstraints);
      
      jContentLabel.setFont(new Font("Dialog", 1, 11));
      jContentLabel.setText("Content:");
      jContentLabel.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 6;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      // The NORTH anchor keeps "Content:" level with the top of the tall content area instead of
      // centred beside it.
      gridBagConstraints.anchor = GridBagConstraints.NORTH;
      gridBagConstraints.insets = new Insets(10, 10, 0, 10);
      add(jContentLabel, gridBagConstraints);
      
      jContentScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      jContentScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      
      jContentPane.setColumns(20);
      jContentPane.setRows(5);
      // InputMethodListener fires for input-method composition, not for ordinary key typing, so
      // plain keyboard edits to the content never reach this handler.
      jContentPane.addInputMethodListener(new InputMethodListener() {
          public void caretPositionChanged(InputMethodEvent evt) {
          }
          public void inputMethodTextChanged(InputMethodEvent evt) {
              jContentPaneInputMethodTextChanged(evt);
          }
      });
      this.jContentScrollPane.setViewportView(jContentPane);
      
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 6;
      gridBagConstraints.gridwidth = 3;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1.0;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.insets = new Insets(5, 5, 0, 5);
      add(jContentScrollPane, gridBagConstraints);
      
      jContentStatusLabel.setFont(new Font("Dialog", 0, 10));
      jContentStatusLabel.setForeground(new Color(153, 102, 0));
      jContentStatusLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/error.png")));
      jContentStatusLabel.setText("No content.");
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(0, 5, 5, 5);
      add(jContentStatusLabel, gridBagConstraints);
      
      jCitationLabel.setFont(new Font("Dialog", 1, 11));
      jCitationLabel.setText("Citation:");
      jCitationLabel.setFocusable(false);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 8;
      add(jCitationLabel, gridBagConstraints);
      
      // The button bar is right-aligned. setFactoid toggles the visibility of four of its buttons,
      // and FlowLayout skips invisible components, so the visible ones close up against the right
      // edge.
      jControlPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      
      jSaveFactoidButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_edit.png")));
      jSaveFactoidButton.setText("Save factoid changes...");
      jSaveFactoidButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
              jSaveFactoidButtonActionPerformed(evt);
          }
      });
      this.jControlPanel.add(jSaveFactoidButton);
      
      jAddFactoidButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_add.png")));
      jAddFactoidButton.setText("Add as a new factoid...");
      jAddFactoidButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
              jAddFactoidButtonActionPerformed(evt);
          }
      });
      this.jControlPanel.add(jAddFactoidButton);
      
      jVoidFactoidButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/delete.png")));
      jVoidFactoidButton.setText("Propose voiding baseline factoid");
      jVoidFactoidButton.setToolTipText("Void an automatically generated factoid.");
      jVoidFactoidButton.setEnabled(false);
      jVoidFactoidButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
              jVoidFactoidButtonActionPerformed(evt);
          }
      });
      this.jControlPanel.add(jVoidFactoidButton);
      
      jDeleteFactoidButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/cancel.png")));
      jDeleteFactoidButton.setText("Delete my factoid");
      jDeleteFactoidButton.setEnabled(false);
      jDeleteFactoidButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
              jDeleteFactoidButtonActionPerformed(evt);
          }
      });
      this.jControlPanel.add(jDeleteFactoidButton);
      
      jActionButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/gnome/action.png")));
      jActionButton.setMargin(new Insets(2, 2, 2, 2));
      jActionButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
              jActionButtonActionPerformed(evt);
          }
      });
      this.jControlPanel.add(jActionButton);
      
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 20;
      // A gridwidth of 20 runs well past the last used column, so the bar spans the whole form
      // width.
      gridBagConstraints.gridwidth = 20;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(15, 10, 10, 10);
      add(jControlPanel, gridBagConstraints);
      
      // The selectors are added last. Their grid positions come from these constraints rather than
      // from the order of the add calls, placing them beside the "Object:" and "Citation:" labels.
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(5, 5, 0, 5);
      add(jObjectSelector, gridBagConstraints);
      
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 8;
      gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.insets = new Insets(5, 5, 0, 5);
      add(jCitationSelector, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

  private void jAddFactoidButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jAddFactoidButtonActionPerformed
  }//GEN-LAST:event_jAddFactoidButtonActionPerformed

  private void jVoidFactoidButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jVoidFactoidButtonActionPerformed
  }//GEN-LAST:event_jVoidFactoidButtonActionPerformed

  private void jSaveFactoidButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jSaveFactoidButtonActionPerformed
  }//GEN-LAST:event_jSaveFactoidButtonActionPerformed

  private void jDeleteFactoidButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jDeleteFactoidButtonActionPerformed
  }//GEN-LAST:event_jDeleteFactoidButtonActionPerformed

  private void jActionButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jActionButtonActionPerformed
      // The popup opens at the button's left edge, 2 pixels below its bottom. For a button 26
      // pixels high, it appears at (0, 28) in the button's coordinates.
      this.jActionPopupMenu.show(jActionButton, 0, jActionButton.getHeight() + 2);
  }//GEN-LAST:event_jActionButtonActionPerformed

  private void jModelTabbedPaneStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jModelTabbedPaneStateChanged
  }//GEN-LAST:event_jModelTabbedPaneStateChanged

  private void jContentPaneInputMethodTextChanged(InputMethodEvent evt) {//GEN-FIRST:event_jContentPaneInputMethodTextChanged
  }//GEN-LAST:event_jContentPaneInputMethodTextChanged

  // Variables declaration//GEN-BEGIN:variables
  private JButton jActionButton;
  private JPopupMenu jActionPopupMenu;
  private JButton jAddFactoidButton;
  private JLabel jCalendarDateLabel;
  private JTextField jCalendarDateTextField;
  private JCheckBoxMenuItem jCheckBoxMenuItem1;
  private JCheckBoxMenuItem jCheckBoxMenuItem2;
  private JCheckBoxMenuItem jCheckBoxMenuItem3;
  private JCheckBoxMenuItem jCheckBoxMenuItem4;
  private JLabel jCitationLabel;
  private CitationSelector jCitationSelector;
  private JLabel jContentLabel;
  private JTextArea jContentPane;
  private JScrollPane jContentScrollPane;
  private JLabel jContentStatusLabel;
  private JPanel jControlPanel;
  private JButton jDeleteFactoidButton;
  private JLabel jLabel1;
  private JLabel jModelLabel;
  private JTabbedPane jModelTabbedPane;
  private JLabel jObjectLabel;
  private ObjectSelector jObjectSelector;
  private JPanel jPreviewPanel;
  private JButton jSaveFactoidButton;
  private JSeparator jSeparator1;
  private JTextArea jTextArea1;
  private JEditorPane jTypeHelpPane;
  private JScrollPane jTypeScrollPane;
  private JButton jVoidFactoidButton;
  // End of variables declaration//GEN-END:variables

  private Factoid factoid = null;
  /**
   * The object whose factoids are edited. setObject stamps its name into a held factoid that has
   * none, and getFactoid uses it as the owner of a new factoid in add mode.
   */
  private RRObject object = null;
  /**
   * Shown in the date field when setFactoid(null) selects add mode. setDefaultDate also copies it
   * into a held factoid that has no date.
   */
  private CalendarDate defaultDate = CalendarDate.NOW;
  /**
   * Looked up once per editor instance when the field is initialised. setDefaultCitation replaces
   * it and fills it into a held factoid that lacks a citation.
   */
  private Citation defaultCitation = Citation.lookup("General Knowledge");


  /**
   * Writes the date and content fields back into the held factoid and returns that same instance,
   * not a copy. In add mode, with no factoid held, they go into a new factoid for the object with
   * the default citation. The date text is parsed with fromString2; the selected model tab is not read.
   */
  public Factoid getFactoid() {
    // The local variable shadows the field, and the new factoid is never stored back. In add mode,
    // therefore, every call returns a fresh factoid, and the later default setters cannot reach
    // it.
    Factoid factoid = this.factoid;
    if (factoid == null) {
      factoid = new Factoid();
      // With no object set, the new factoid's object stays null rather than causing an error.
      factoid.object = this.object == null ? null : this.object.name();
      factoid.citation = this.defaultCitation;
    }
    factoid.date = CalendarDate.fromString2(this.jCalendarDateTextField.getText());
    // The content is replaced wholesale by the text area's current text; an empty area yields an
    // empty string, not null.
    factoid.content = this.jContentPane.getText();
    return factoid;
  }

  /**
   * Callers should expect every call to overwrite the date and content fields, discarding anything
   * typed but not yet read by getFactoid. The citation and object selectors are never touched
   * here.
   */
  public void setFactoid(Factoid factoid) {
    // In add mode the held reference is dropped and only the add button stays visible. The date is
    // reset to defaultDate's text, the first tab is selected and the content is cleared.
    if (factoid == null) {
      this.factoid = null;
      this.jAddFactoidButton.setVisible(true);

      this.jSaveFactoidButton.setVisible(false);
      this.jVoidFactoidButton.setVisible(false);
      this.jDeleteFactoidButton.setVisible(false);

      // The field shows defaultDate only at this moment. setDefaultDate re-renders only when a
      // factoid is held, so changing the default while in add mode leaves the old date text until
      // the next setFactoid(null).
      this.jCalendarDateTextField.setText(this.defaultDate.toString());
      this.jModelTabbedPane.setSelectedIndex(0);
      this.jContentPane.setText("");
    }
    else {
      // The factoid is held by reference, not copied, so getFactoid later writes the edited date
      // and content straight into the caller's object.
      this.factoid = factoid;
      // The factoid counts as baseline only when its source's "baseline" property equals the
      // string "baseline". Baseline factoids offer only the void button; all others offer save and
      // delete.
      if (factoid.source.getProperty("baseline").equals("baseline")) {
        this.jAddFactoidButton.setVisible(false);

        this.jSaveFactoidButton.setVisible(false);
        this.jVoidFactoidButton.setVisible(true);
        this.jDeleteFactoidButton.setVisible(false);
      }
      else {
        this.jAddFactoidButton.setVisible(false);

        this.jSaveFactoidButton.setVisible(true);
        this.jVoidFactoidButton.setVisible(false);
        this.jDeleteFactoidButton.setVisible(true);
      }
      // A factoid with no date shows the current date, not defaultDate. Unlike add mode, the
      // selected tab is left as it was.
      this.jCalendarDateTextField.setText(factoid.date == null ? CalendarDate.NOW.toString() : factoid.date.toString());
      this.jContentPane.setText(factoid.content);
    }
  }

  public RRObject getObject() {
    return object;
  }

  /**
   * A name is stamped into the held factoid only if its object is null, is Name.NONAME by
   * reference, or has empty text. Any other name is kept, even if it differs from the new object.
   */
  public void setObject(RRObject object) {
    this.object = object;

    if (this.factoid != null) {
      if (this.factoid.object == null || this.factoid.object == Name.NONAME || this.factoid.object.toString().length() == 0) {
        this.factoid.object = object.name();
      }
    }
    
    // The refresh runs even when nothing changed. It rebuilds the buttons and overwrites the date
    // and content fields; in add mode that resets them to the defaults and clears any typed
    // content.
    setFactoid(this.factoid);
  }

  public CalendarDate getDefaultDate() {
    return defaultDate;
  }

  /**
   * A held factoid gets the new default only if its date is null, converted with toFixedDate, and
   * the form is then re-rendered. In every other case the new value takes effect at the next
   * setFactoid(null).
   */
  public void setDefaultDate(CalendarDate defaultDate) {
    this.defaultDate = defaultDate;

    if (this.factoid != null && this.factoid.date == null) {
      this.factoid.date = defaultDate.toFixedDate();

      setFactoid(this.factoid);
    }
  }

  public Citation getDefaultCitation() {
    return defaultCitation;
  }

  /**
   * The new citation is filled only into a held factoid whose citation is null. The re-render that
   * follows rebuilds the buttons and the date and content fields, but does not show the citation.
   */
  public void setDefaultCitation(Citation defaultCitation) {
    this.defaultCitation = defaultCitation;

    if (this.factoid != null && this.factoid.citation == null) {
      this.factoid.citation = defaultCitation;

      setFactoid(this.factoid);
    }
  }

  /**
   * Builds an HTML help page for a model name by wrapping a body between a shared header and
   * footer. The names "Type", "Population" and "Territory" are matched case-sensitively and get
   * their own text; null and any other name get the generic compatibility sentence.
   */
  private String getHelpText(String model) {
    String header = "<html><head></head><body><font face=\"Dialog\" size=\"3\">";
    String footer = "</font></body></html>";

    if (model == null) {
      return header
              + "<p>" +
                "The content must be compatible with the model." +
                "</p>"
                + footer;
    }
    else if (model.equals("Type")) {
      return header
              + "<p>" +
                "A Type factoid requires that the content be a Running Reality type, such as:" +
                "</p>" +
                "<ul>" +
                  "<li>cymetix.basic.territory.City</li>" +
                  "<li>cymetix.basic.government.Nation</li>" +
                "</ul>" +
                "<p>" +
                  "Strictly speaking, a Type is not a model, but rather, the type of an object " +
                  "determines which models it has. For instance, a City has a Territory model " +
                  "and a Population model." +
                "</p>"
                + footer;
    }
    else if (model.equals("Population")) {
      return header
              + "<p>" +
                "The Population model requires that the content contain one or more pieces " +
                "of data:" +
                "</p>" +
                "<ul>" +
                  "<li>population = 100000</li>" +
                  "<li>birthrate = 5.1%</li>" +
                "</ul>"
                + footer;
    }
    else if (model.equals("Territory")) {
      return header
              + "<p>" +
                  "The Territory model supports either transactions or border data:" +
                "</p>" +
                "<p>" +
                  "<b>Transactions</b>" +
                "</p>" +
                "<ul>" +
                  "<li>founded by[Roman Empire] using[Settler]</li>" +
                  "<li>destroyed by[Roman Empire] using[Legion XII]</li>" +
                "</ul>" +
                "<p>" +
                "<b>Data</b>" +
                "</p>" +
                "<ul>" +
                  "<li>border = (0.0001,2.0123)(0.0012,2.9876)</li>" +
                "</ul>" +
                "<p>" +
                "Nore that border data is a series of latitude/longitude pairs with coordinates " +
                "in radian units." +
                "</p>"
                + footer;
      }
    else
        return header
                + "<p>" +
                  "The content must be compatible with the model." +
                  "</p>"
                  + footer;
  }

}
