/*
 * Provides the Swing panel that edits one inscription's text and returns it either as an
 * InscriptionData or as factoid content strings. The host sets the object, fills the pane with
 * setData or setDataFromFactoidContent, and reads it back with getData or getDataAsFactoidContent.
 * Each of these loads goes through setTextQuietly, so loading is not counted as an edit. Typing, a
 * format change or an EpiDoc import sets one edit flag, and each change of that flag is reported
 * to one listener. An import shows the file dialog on the JavaFX thread, then parses the file on
 * the Swing thread.
 */
package org.cymetix.model.technology.knowledge.relationship;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.edit.EditorWhichCanGenerateMultipleFactoidsAtOnce;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.type.EpiDoc;

/**
 * InscriptionEditor is the editor for an InscriptionData object, which for now is text written in a Leiden or EpiDoc format.
 * 
 */
public final class InscriptionEditor extends javax.swing.JPanel implements DataEditor, EditorWhichCanGenerateMultipleFactoidsAtOnce
{
    
    /**
     * Creates new form for InscriptionEditor
     */
    public InscriptionEditor() 
    {
		// With this constructor, object and display position stay null until their setters are
		// called; getData binds its result to whatever object is set at that time.
		initComponents();
    }
    
    
	public InscriptionEditor(RRObject object, DisplayPosition dp) 
	{
		initComponents();
		setObject(object);
		setDisplayPosition(dp);
	}

    
    /**
     * Lays out one GridBagLayout column by gridy rather than by add order: selector in row 0, text
     * pane in row 1, hint in row 2, import button in row 3.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        
        jFormatComboBox = new JComboBox<>();
        jLabel1 = new javax.swing.JLabel();
        jImportEpiDocButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextEditorPane = new javax.swing.JEditorPane();
        
        setOpaque(false);
        setLayout(new java.awt.GridBagLayout());
        
        jFormatComboBox.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
        // The model starts on its first entry, Plain; the chosen format is not written into
        // InscriptionData.
        jFormatComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Plain", "Leiden", "EpiDoc" }));
        // Swing sends item events for both the deselected and the selected entry, so one choice
        // can call setDataEdits twice, but only the first call notifies.
        jFormatComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jFormatComboBoxItemStateChanged(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
        add(jFormatComboBox, gridBagConstraints);
        
        jLabel1.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png"))); // NOI18N
        jLabel1.setText("<html><body>Text can be plain text, Leiden text, or EpiDoc text."); // NOI18N
        jLabel1.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 6, 0, 6);
        add(jLabel1, gridBagConstraints);
        
        jImportEpiDocButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/069.png"))); // NOI18N
        jImportEpiDocButton.setText("Import EpiDoc..."); // NOI18N
        jImportEpiDocButton.setIconTextGap(8);
        jImportEpiDocButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jImportEpiDocButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.ipadx = 9;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 0);
        add(jImportEpiDocButton, gridBagConstraints);
        
        jScrollPane1.setViewportView(jTextEditorPane);
        // Inserts and removes mark the data edited unless setTextQuietly is loading text;
        // attribute-only changes are ignored.
        jTextEditorPane.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent evt) { if (!settingText) setDataEdits(true); }
            public void removeUpdate(javax.swing.event.DocumentEvent evt) { if (!settingText) setDataEdits(true); }
            public void changedUpdate(javax.swing.event.DocumentEvent evt) { }
        });
        
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        // Only the text pane has weight, so it takes all the extra space.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 0, 6);
        add(jScrollPane1, gridBagConstraints);
        
    }//GEN-END:initComponents


    /**
     * A format change counts as an edit even when the text is unchanged.
     */
    private void jFormatComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jFormatComboBoxItemStateChanged
        setDataEdits(true);
    }//GEN-LAST:event_jFormatComboBoxItemStateChanged

    
    private void jImportEpiDocButtonActionPerformed(ActionEvent evt) 
    {//GEN-FIRST:event_jImportEpiDocButtonActionPerformed
        // Let the user pick an EpiDoc file and import the factoids it contains.
        
        String pathhint;
        // Uses the stored user path as the start folder, and falls back to the suggested path when
        // reading the stored one throws IOException.
        try 
        {
            pathhint = IOUtilities.getUserPath();
        } catch (IOException ioe) 
        {
            pathhint = IOUtilities.getSuggestedUserPath();
        }
        
        try 
        {
            final String initialPath = pathhint;
            // FileChooser is a JavaFX control, so it is built and shown on the JavaFX thread, and
            // this Swing handler returns at once.
            Platform.runLater(() -> 
            {
                try 
                {
                    FileChooser chooser = new FileChooser();
                    
                    File initialDirectory = new File(initialPath);
                    // A hint that is not an existing directory is skipped, and the chooser then
                    // uses its default folder.
                    if (initialDirectory.isDirectory()) 
                    {
                        chooser.setInitialDirectory(initialDirectory);
                    }
                    
                    FileChooser.ExtensionFilter epigraphicTextFilter = new FileChooser.ExtensionFilter("Epigraphic Text Files", new String[]{ "*.epidoc", "*.xml" });
                    
                    chooser.getExtensionFilters().addAll(
                            epigraphicTextFilter,
                            new FileChooser.ExtensionFilter("All Data Source Files", "*.jpg", "*.jpeg", "*.gif", "*.png", "*.tiff", "*.tif", "*.gtiff", "*.geotiff", "*.csv", "*.xls", "*.xlsx", "*.geojson", "*.cityjson", "*.kml", "*.txt", "*.gedcom", "*.owl", "*.epidoc", "*.rdf", "*.ttl", "*.jsonld", "*.pdf", "*.xml")
                    );
                    
                    // Preselects the .epidoc/.xml filter; importEpiDoc still rejects any file that
                    // does not parse as EpiDoc.
                    chooser.setSelectedExtensionFilter(epigraphicTextFilter);
                    
                    // Returns null when the user cancels, and then nothing is imported.
                    File selectedFile = chooser.showOpenDialog(null);
                    if (selectedFile != null) 
                    {
                        // Importing updates Swing components, so it is handed back to the Swing
                        // event thread.
                        SwingUtilities.invokeLater(() -> { importEpiDoc(selectedFile); });
                    }
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                    SwingUtilities.invokeLater(() -> { JOptionPane.showMessageDialog(this, "Could not access your local hard drive.", "File Error", JOptionPane.ERROR_MESSAGE); });
                }
                
            });
        } catch (Exception e) 
        {
            // Catches a failure to schedule the JavaFX task, which is raised on the Swing thread
            // before any dialog opens.
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.", "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jImportEpiDocButtonActionPerformed

    
    private void importEpiDoc(File selectedFile) 
    {
        try
        {
            // The type comes from DataSource.fromSource, not the extension, so a .xml file can
            // still be refused below.
            DataSource datasource = DataSource.fromSource(new Source(selectedFile));
            
            if (datasource instanceof EpiDoc)
            {
                EpiDoc epidoc = (EpiDoc) datasource;
                
                // A fresh list drops the factoids of an earlier import; a refused file leaves the
                // earlier list in place.
                otherFactoids = new ArrayList<>();
                
                // Only the factoids' content and date are kept, so a file without its own citation is cited as the text reader does.
                if (epidoc.cite() == null) epidoc.cite(org.cymetix.api.data.Citation.lookup("General Knowledge"));
                ParsePublisher.FactoidPublisher publisher = epidoc.toFactoids();
                publisher.subscribe(new ParsePublisher.FactoidParseSubscriber() 
                {
                    
                    @Override
                    public void onNext(Stream<Factoid> stream) 
                    {
                        stream.forEach(f -> 
                        {
                            // The text goes into the text pane, and a later text factoid
                            // overwrites an earlier one. Every factoid, the text one included, is also kept in
                            // otherFactoids.
                            if (f.content.startsWith("[Inscription] has text")) { setDataFromFactoidContent(f.content, f.date); }
                            // Only the content string is stored, and these strings come back from
                            // getDataAsMultipleFactoidContent.
                            otherFactoids.add(f.content);
                        });
                    }
                    
                });
                publisher.start();
                // Set after start returns, whether or not a text factoid was found.
                setDataEdits(true);
            } 
            else
            {
                JOptionPane.showMessageDialog(this, "File is not an EpiDoc file.", "File Error", JOptionPane.ERROR_MESSAGE);
            }
        } 
        catch (Exception e)
        {
            // Read and parse failures show the same message as a dialog failure.
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not access your local hard drive.", "File Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JComboBox jFormatComboBox;
    private javax.swing.JButton jImportEpiDocButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JEditorPane jTextEditorPane;
    // End of variables declaration//GEN-END:variables

	//
	// EditPanel_interface
	//
	
	private RRObject object = null;
	@Override public RRObject getObject() { return object; }
	@Override public void setObject(RRObject object) { this.object = object; }

	private DisplayPosition dp;
	@Override public DisplayPosition getDisplayPosition() { return dp; }
	@Override public void setDisplayPosition(DisplayPosition displayPosition) { dp = displayPosition; }

	/**
	 * Read back from the selector, which setEditable keeps in step with the text pane and the
	 * import button.
	 */
	@Override public boolean isEditable() { return jFormatComboBox.isEditable(); }
	@Override
	public void setEditable(boolean isEditable) 
	{ 
		jFormatComboBox.setEditable(isEditable);
		jFormatComboBox.setEnabled(isEditable);
		jTextEditorPane.setEditable(isEditable);
		jImportEpiDocButton.setEnabled(isEditable);
	}

	/**
	 * Only setDataEdits writes this flag, and it is never passed false here, so once set the flag
	 * stays true.
	 */
	private boolean dataEditsMade = false;
	private boolean settingText = false;
	private void setTextQuietly(String text)
	{
		settingText = true;
		// The finally block clears the flag even if setText throws, so later typing is still
		// counted.
		try { jTextEditorPane.setText(text); } finally { settingText = false; }
	}
	@Override public boolean hasDataEdits() { return dataEditsMade; }
	private void setDataEdits(boolean edit) 
	{
		boolean oldValue = dataEditsMade;
		dataEditsMade = edit;
		// Notifies only when the value flips: a call that takes it from false to true fires once,
		// and a repeat call with true fires nothing.
		if ((oldValue != dataEditsMade) && (dataChangeListener != null)) { dataChangeListener.stateChanged(new ChangeEvent(this)); }
	}
	
	private ChangeListener dataChangeListener = null;
	/**
	 * There is one listener slot: adding replaces the current listener, and removing clears the
	 * slot whatever listener is passed.
	 */
	@Override public void addDataEditListener(ChangeListener listener) { dataChangeListener = listener; }
	@Override public void removeDataEditListener(ChangeListener listener) { dataChangeListener = null; }

	//
	// DataEditor_interface
	//
	
	@Override public String getDataName() { return "text"; }
	/**
	 * The pane text is appended as is; an empty pane yields just the prefix.
	 */
	@Override public String getDataAsFactoidContent() { return "[Inscription] has text = " + jTextEditorPane.getText(); }
	
	/**
	 * Starts as the immutable shared empty list until an import replaces it with a new ArrayList.
	 */
	private List<String> otherFactoids = Collections.EMPTY_LIST;
	/**
	 * Returns the field itself rather than a copy.
	 */
	@Override public List<String> getDataAsMultipleFactoidContent() { return otherFactoids; }

	/**
	 * For example, "[Inscription] has text = ABC" puts ABC in the pane, while content without the
	 * prefix is shown in full.
	 */
	@Override 
	public void setDataFromFactoidContent(String content, CalendarDate date) 
	{
        // The "[Inscription] has text = " prefix is stripped, as getDataAsFactoidContent adds it back; the date is ignored.
        setTextQuietly(content.startsWith("[Inscription] has text = ") ? content.substring("[Inscription] has text = ".length()) : content);
	}
	
	@Override 
	public CalendarDate getDateOfFactoidContent() 
	{
        // Supplies no date of its own and returns this constant, which is declared outside this
        // class.
        return PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
   	}
	
	@Override 
	public AggregateRelationship getData() 
	{
		// Each call builds new data bound to the current object and copies only the text.
		InscriptionData data = new InscriptionData(object);
        
		try
        {
        	data.text(jTextEditorPane.getText());
        }
        catch (Exception e)
        {
        	// If reading the pane throws, the data gets empty text instead of failing.
        	data.text("");
        }
        
		return data;
	}
	
	@Override 
	public void setData(AggregateRelationship data) 
	{
		// Any other data type is ignored, and the pane is left unchanged.
		if (data instanceof InscriptionData)
		{
            // If another format was selected, resetting to Plain fires the item listener and so
            // sets the edit flag.
            jFormatComboBox.setSelectedIndex(0);
            setTextQuietly(((InscriptionData) data).text());
		}
	}
	
	@Override 
	public AggregateRelationship createData() { throw new UnsupportedOperationException(this.getClass() + " Not supported yet."); }

	
	

}
