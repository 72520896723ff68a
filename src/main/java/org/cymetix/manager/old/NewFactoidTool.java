/*
 * A form for creating or editing one Factoid: an object selector, citation selector, date text
 * field, model combo box, a read-only HTML help pane and a content text area. The tool holds a
 * single Factoid instance; setFactoid copies its fields into the widgets, and getFactoid copies
 * the widgets back into that same instance and returns it. The default setters store a default
 * and, when the matching factoid field is empty, fill it in and call setFactoid so the widgets
 * show the new value. Field initializers run before the constructor body, so the factoid exists
 * when the constructor pushes it into the widgets.
 */
package org.cymetix.manager.old;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.util.selector.CitationSelector;

public class NewFactoidTool extends javax.swing.JPanel {

    public NewFactoidTool() {
        // initComponents must run before setFactoid, because setFactoid writes into the widgets it
        // creates.
        initComponents();
        setFactoid(factoid);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents()
  {
    // Labels go in column 0 and editors in column 1; rows 1, 2 and 3 hold object, citation and
    // date, row 4 a separator, row 5 the model, row 6 the help pane and row 10 the content.
    // Skipped row numbers only set the order and add no space.
    jObjectSelector = new ObjectSelector();
    jCitationSelector = new CitationSelector();
    jCalendarDateTextField = new javax.swing.JTextField();
    jModelComboBox = new javax.swing.JComboBox();
    jScrollPane3 = new javax.swing.JScrollPane();
    jContentPane = new javax.swing.JTextArea();
    jScrollPane4 = new javax.swing.JScrollPane();
    jContentHelpPerModelPane = new javax.swing.JEditorPane();
    jSeparator1 = new javax.swing.JSeparator();
    jLabel2 = new javax.swing.JLabel();
    jLabel3 = new javax.swing.JLabel();
    jLabel4 = new javax.swing.JLabel();
    jLabel5 = new javax.swing.JLabel();
    jLabel6 = new javax.swing.JLabel();

    setLayout(new java.awt.GridBagLayout());

    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    // With weightx 0.9 here and 0.1 on the Object label, extra width is split 9:1 between the
    // editor column and the label column.
    gridBagConstraints.weightx = 0.9;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 20);
    add(jObjectSelector, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 20);
    add(jCitationSelector, gridBagConstraints);

    jCalendarDateTextField.setBackground(javax.swing.UIManager.getDefaults().getColor("ComboBox.buttonBackground"));
    // This placeholder is replaced by setFactoid in the constructor, which shows the factoid's
    // date or CalendarDate.NOW.
    jCalendarDateTextField.setText("01/01/2007");
    jCalendarDateTextField.setMinimumSize(new java.awt.Dimension(4, 25));
    jCalendarDateTextField.setPreferredSize(new java.awt.Dimension(63, 25));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 20);
    add(jCalendarDateTextField, gridBagConstraints);

    // These three entries are the model names that getHelpText matches exactly.
    jModelComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Type", "Territory", "Population" }));
    jModelComboBox.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        jModelComboBoxItemStateChanged(evt);
      }
    });
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 20);
    add(jModelComboBox, gridBagConstraints);

    jScrollPane3.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    jContentPane.setColumns(20);
    jContentPane.setRows(5);
    jScrollPane3.setViewportView(jContentPane);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    // Content gets weighty 1.0 and the help pane 0.5, so extra height is split 2:1 between them.
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 20, 20);
    add(jScrollPane3, gridBagConstraints);

    jScrollPane4.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    // The help pane is read-only and non-focusable, so tabbing skips it; its starting HTML is the
    // Type help.
    jContentHelpPerModelPane.setEditable(false);
    jContentHelpPerModelPane.setBackground(javax.swing.UIManager.getDefaults().getColor("ComboBox.buttonBackground"));
    jContentHelpPerModelPane.setBorder(null);
    jContentHelpPerModelPane.setContentType("text/html");
    jContentHelpPerModelPane.setFont(new java.awt.Font("SansSerif", 0, 11));
    jContentHelpPerModelPane.setText("<html>\n  <head>\n\n  </head>\n  <body>\n    <font face=\"Dialog\" size=\"3\" >\n    <p style=\"margin-top: 0\">\n         A Type factoid requires that the content be a Running Reality type, such as:\n    </p>\n    <ul>\n        <li>cymetix.model.territory.City\n        <li>cymetix.model.government.Nation\n    </ul>\n    <p>\n        Strictly speaking, a Type is not a model, but rather, the type of an object determines which models it has. For instance, a City has a Territory model and a Population model.\n    </p>\n    </font>\n  </body>\n</html>\n");
    jContentHelpPerModelPane.setFocusable(false);
    jScrollPane4.setViewportView(jContentHelpPerModelPane);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weighty = 0.5;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 20);
    add(jScrollPane4, gridBagConstraints);

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    // Spanning two columns stretches the separator under both the labels and the editors.
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 20);
    add(jSeparator1, gridBagConstraints);

    jLabel2.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
    jLabel2.setText("Object:");
    jLabel2.setFocusable(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 0.1;
    gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 10);
    add(jLabel2, gridBagConstraints);

    jLabel3.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
    jLabel3.setText("Citation:");
    jLabel3.setFocusable(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 10);
    add(jLabel3, gridBagConstraints);

    jLabel4.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
    jLabel4.setText("Date:");
    jLabel4.setFocusable(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 10);
    add(jLabel4, gridBagConstraints);

    jLabel5.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
    jLabel5.setText("Content:");
    jLabel5.setFocusable(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    // NORTH keeps the Content label at the top of the tall content row instead of centring it.
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 10);
    add(jLabel5, gridBagConstraints);

    jLabel6.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
    jLabel6.setText("Model:");
    jLabel6.setFocusable(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.insets = new java.awt.Insets(10, 20, 0, 10);
    add(jLabel6, gridBagConstraints);
  }// </editor-fold>//GEN-END:initComponents

    private void jModelComboBoxItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_jModelComboBoxItemStateChanged
    {//GEN-HEADEREND:event_jModelComboBoxItemStateChanged
    }//GEN-LAST:event_jModelComboBoxItemStateChanged
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JTextField jCalendarDateTextField;
  private org.cymetix.manager.util.selector.CitationSelector jCitationSelector;
  private javax.swing.JEditorPane jContentHelpPerModelPane;
  private javax.swing.JTextArea jContentPane;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JLabel jLabel6;
  private javax.swing.JComboBox jModelComboBox;
  private org.cymetix.manager.old.ObjectSelector jObjectSelector;
  private javax.swing.JScrollPane jScrollPane3;
  private javax.swing.JScrollPane jScrollPane4;
  private javax.swing.JSeparator jSeparator1;
  // End of variables declaration//GEN-END:variables

    public Factoid getFactoid()
    {
        // The selector's object is stored by name and the date is parsed from the text field; the
        // same instance set earlier is changed and returned, so any caller holding that reference
        // sees these values.
        factoid.object = jObjectSelector.getObject().name();
        factoid.citation = jCitationSelector.getCitation();
        factoid.date = CalendarDate.fromString2(jCalendarDateTextField.getText());
        factoid.content = jContentPane.getText();
        return factoid;
    }

    public void setFactoid(Factoid factoid)
    {
        this.factoid = factoid;
        // The factoid keeps only an object name, so the RRObject is looked up in the current world
        // before the selector can show it.
        jObjectSelector.setObject(Directory.getCurrentWorld().object(factoid.object));
        jCitationSelector.setCitation(factoid.citation);
        // A null date is shown as CalendarDate.NOW, but the factoid's date stays null until
        // getFactoid parses the field.
        jCalendarDateTextField.setText(factoid.date == null ? CalendarDate.NOW.toString() : factoid.date.toString());
        jContentPane.setText(factoid.content);
    }

    /**
     * Builds an HTML help page for a model name by wrapping a per-model body in a shared header
     * and footer; for example "Population" yields the header, the population and birthrate
     * examples, then the footer.
     */
    private String getHelpText(String model)
    {
        String header = "<html><head></head><body><font face=\"Dialog\" size=\"3\">";
        String footer = "</font></body></html>";

        if ( model != null)
        {
            if ( model.equals("Type"))
                return header +
                        "<p>A Type factoid requires that the content be a Running Reality type, such as:</p>" +
                        "<ul><li>cymetix.basic.territory.City</li><li>cymetix.basic.government.Nation</li></ul>" +
                        "<p>Strictly speaking, a Type is not a model, but rather, the type of an object determines " +
                        "which models it has. For instance, a City has a Territory model and a Population model.</p>" +
                        footer;
            else if ( model.equals("Population"))
                return header +
                        "<p>The Population model requires that the content contain one or more pieces of data:</p>" +
                        "<ul><li>population = 100000</li><li>birthrate = 5.1%</li></ul>" +
                        footer;
            else if ( model.equals("Territory"))
                return header +
                        "<p>The Territory model supports either transactions or border data:</p>" +
                        "<p><b>Transactions</b></p>" +
                        "<ul><li>founded by[Roman Empire] using[Settler]</li>" +
                        "<li>destroyed by[Roman Empire] using[Legion XII]</li></ul>" +
                        "<p><b>Data</b></p>" +
                        "<ul><li>border = (0.0001,2.0123)(0.0012,2.9876)</li></ul>" +
                        "<p>Nore that border data is a series of latitude/longitude pairs " +
                        "with coordinates in radian units.</p>" +
                        footer;
        }
        // Reached for null or any name other than the three matched above.
        return header +
            "<p>The content must be compatible with the model.</p>" +
        footer;
    }
    /**
     * The working factoid starts with no object, the current date, empty content and the "General
     * Knowledge" citation; the default setters fill in its empty fields later.
     */
    private Factoid factoid = new Factoid(null, CalendarDate.NOW, "", Citation.lookup("General Knowledge"), null);
    /**
     * The defaults are used only to fill empty factoid fields and are returned by their getters.
     */
    private RRObject defaultObject = null;
    private CalendarDate defaultDate = CalendarDate.NOW;
    private Citation defaultCitation = Citation.lookup("General Knowledge");
    private Source defaultSource = null;

    public RRObject getDefaultObject()
    {
        return defaultObject;
    }

    public void setDefaultObject(RRObject defaultObject)
    {
        this.defaultObject = defaultObject;

        // if the factoid has no object specified, pre-populate it
        if ( factoid.object == null || factoid.object == Name.NONAME || factoid.object.toString() == null || factoid.object.toString().length() == 0)
        {
            factoid.object = defaultObject.name();
            setFactoid(factoid);
        }
    }

    public CalendarDate getDefaultDate()
    {
        return defaultDate;
    }

    public void setDefaultDate(CalendarDate defaultDate)
    {
        this.defaultDate = defaultDate;
        // Only a null date is replaced; a factoid that already has a date keeps it, and the
        // default is simply stored.
        if ( factoid.date == null)
        {
            factoid.date = defaultDate.toFixedDate();
            setFactoid(factoid);
        }
    }

    public Citation getDefaultCitation()
    {
        return defaultCitation;
    }

    public void setDefaultCitation(Citation defaultCitation)
    {
        this.defaultCitation = defaultCitation;
        // As with the date, an existing citation is kept and only a null one takes the default.
        if ( factoid.citation == null)
        {
            factoid.citation = defaultCitation;
            setFactoid(factoid);
        }
    }

    public Source getDefaultSource()
    {
        return defaultSource;
    }

    public void setDefaultSource(Source defaultSource)
    {
        this.defaultSource = defaultSource;
        // No widget shows the source, so it is filled in without a call to setFactoid.
        if ( factoid.source == null)
        {
            factoid.source = defaultSource;
        }
    }
}
