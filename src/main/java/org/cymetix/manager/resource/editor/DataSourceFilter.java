/*
 * Edits a single filter for a data source, stored as one string under the "filter" key of the
 * source's JSON metadata. jFilterPanel swaps between two cards: "Empty", with an add button, and
 * "Mono", with property, comparison and value fields plus a clear button. The constructor picks
 * the card from the metadata and fills the fields from the parsed Filter. save either removes the
 * key or writes the fields back as text, then tells the save listener. Pressing Enter in the value
 * field, pressing either button, or hiding the enclosing dialog all call save.
 */
package org.cymetix.manager.resource.editor;

import jakarta.json.Json;

import java.awt.CardLayout;
import java.awt.event.HierarchyEvent;

import javax.swing.JDialog;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.analysis.Filter;
import org.cymetix.manager.resource.type.GEDCOM;
import org.cymetix.manager.resource.type.RDF;

public class DataSourceFilter extends javax.swing.JPanel {

	/**
	 * The source whose metadata this panel reads at construction and rewrites on every save.
	 */
	private final DataSource dataSource;
	/**
	 * Called after every save, whether the filter was written or removed.
	 */
	private final ChangeListener saveListener;

	/**
	 * Creates new form Filter
	 *
	 * @param dataSource   The data source where this filter operates over
	 * @param saveListener A listener that is notified whenever this panel saves its filter
	 */
	public DataSourceFilter(DataSource dataSource, ChangeListener saveListener) {
		// Must run first, because every following line uses the components it creates.
		initComponents();
		this.dataSource = dataSource;
		this.saveListener = saveListener;

		// getJsonString returns null when the metadata has no "filter" key, so a source with no
		// filter opens on the Empty card.
		if(dataSource.metadata().getJsonString("filter") == null) {
			((CardLayout) jFilterPanel.getLayout()).show(jFilterPanel, "Empty");
		} else {
			((CardLayout) jFilterPanel.getLayout()).show(jFilterPanel, "Mono");
			// save writes this text as "WHERE <property> <comparison> <value>", for example "WHERE
			// BIRT EQUALS 1900".
			Filter filter = Filter.from(dataSource.metadata().getJsonString("filter").getString());
			jPropertyTextField.setText(filter.property);
			// On this non-editable combo box, a name that is not one of its five entries leaves
			// the previous selection in place.
			jComparisonComboBox.setSelectedItem(filter.comparison.name());
			jValueTextField.setText(filter.value);
		}

		// set the property tip label for recognized data sources
		if(dataSource instanceof DataSource.ThatHasATable) {
			jPropertyTipLabel.setText("column name A, B, C...");
		} else if(dataSource instanceof RDF) {
			jPropertyTipLabel.setText("predicate name");
		} else if(dataSource instanceof GEDCOM) {
			jPropertyTipLabel.setText("4 letter tag, i.e. BIRT");
		} else {
			jPropertyTipLabel.setText("");
		}

		// Saves when the dialog holding this panel is closed, so edits made without pressing Enter
		// or a button are still kept.
		addHierarchyListener(e -> {
			// on dialog close
			if(e.getChanged() instanceof JDialog && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0) {
				if(!e.getChanged().isVisible()) { // these events fire when showing as well as hiding, so need this extra check
					save();
				}
			}
		});
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Creates every component before any layout refers to them.
		jLabel2 = new javax.swing.JLabel();
		jFilterPanel = new javax.swing.JPanel();
		jEmptyPanel = new javax.swing.JPanel();
		jAddButton = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		jMonoPanel = new javax.swing.JPanel();
		jWhereLabel = new javax.swing.JLabel();
		jValueTextField = new javax.swing.JTextField();
		jPropertyTextField = new javax.swing.JTextField();
		jClearButton = new javax.swing.JButton();
		jComparisonComboBox = new javax.swing.JComboBox<>();
		jPropertyTipLabel = new javax.swing.JLabel();

		// Display texts come from the class's resource bundle through NbBundle, keyed by class and
		// field name.
		jLabel2.setText(org.openide.util.NbBundle.getMessage(DataSourceFilter.class, "DataSourceFilter.jLabel2.text")); // NOI18N

		// Cards are added under the names "Empty" and "Mono"; every show call in this class must
		// use exactly these names.
		jFilterPanel.setLayout(new java.awt.CardLayout());

		jAddButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png"))); // NOI18N
		jAddButton.setText(org.openide.util.NbBundle.getMessage(DataSourceFilter.class, "DataSourceFilter.jAddButton.text")); // NOI18N
		jAddButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jAddButtonActionPerformed(evt);
			}
		});

		jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/filter.png"))); // NOI18N
		jLabel1.setText(org.openide.util.NbBundle.getMessage(DataSourceFilter.class, "DataSourceFilter.jLabel1.text")); // NOI18N

		javax.swing.GroupLayout jEmptyPanelLayout = new javax.swing.GroupLayout(jEmptyPanel);
		jEmptyPanel.setLayout(jEmptyPanelLayout);
		// On the Empty card, the label stretches from a 370-pixel default and pushes the add
		// button to the right edge.
		jEmptyPanelLayout.setHorizontalGroup(
				jEmptyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										 .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jEmptyPanelLayout.createSequentialGroup()
																																															.addContainerGap()
																																															.addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
																																															.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																																															.addComponent(jAddButton)
																																															.addContainerGap())
		);
		jEmptyPanelLayout.setVerticalGroup(
				jEmptyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												 .addGroup(jEmptyPanelLayout.createSequentialGroup()
																										.addGroup(jEmptyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
																																							 .addComponent(jAddButton)
																																							 .addComponent(jLabel1))
																										.addGap(0, 52, Short.MAX_VALUE))
		);

		// Registered as "Empty"; save treats this card being visible as meaning that no filter is
		// set.
		jFilterPanel.add(jEmptyPanel, "Empty");

		jWhereLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconfinder/filter.png"))); // NOI18N
		jWhereLabel.setText(org.openide.util.NbBundle.getMessage(DataSourceFilter.class, "DataSourceFilter.jWhereLabel.text")); // NOI18N

		jValueTextField.setText(org.openide.util.NbBundle.getMessage(DataSourceFilter.class, "DataSourceFilter.jValueTextField.text")); // NOI18N
		// A text field's action event fires on Enter, which saves the filter immediately.
		jValueTextField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jValueTextFieldActionPerformed(evt);
			}
		});

		jPropertyTextField.setText(org.openide.util.NbBundle.getMessage(DataSourceFilter.class, "DataSourceFilter.jPropertyTextField.text")); // NOI18N

		jClearButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/013.png"))); // NOI18N
		jClearButton.setText(org.openide.util.NbBundle.getMessage(DataSourceFilter.class, "DataSourceFilter.jClearButton.text")); // NOI18N
		jClearButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jClearButtonActionPerformed(evt);
			}
		});

		// These five names are the strings the constructor selects through comparison.name() and
		// that save writes back into the filter text.
		jComparisonComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"EQUALS", "CONTAINS", "STARTSWITH", "GREATERTHAN", "LESSTHAN"}));

		jPropertyTipLabel.setText(org.openide.util.NbBundle.getMessage(DataSourceFilter.class, "DataSourceFilter.jPropertyTipLabel.text")); // NOI18N

		javax.swing.GroupLayout jMonoPanelLayout = new javax.swing.GroupLayout(jMonoPanel);
		jMonoPanel.setLayout(jMonoPanelLayout);
		// Across the Mono card: the where label, then a 136-pixel property field beside the
		// comparison box with the tip label under both, then a 151-pixel value field with the
		// clear button under it.
		jMonoPanelLayout.setHorizontalGroup(
				jMonoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(jMonoPanelLayout.createSequentialGroup()
																									.addContainerGap()
																									.addComponent(jWhereLabel)
																									.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																									.addGroup(jMonoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
																																.addGroup(jMonoPanelLayout.createSequentialGroup()
																																												 .addComponent(jPropertyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 136, javax.swing.GroupLayout.PREFERRED_SIZE)
																																												 .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																																												 .addComponent(jComparisonComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
																																.addComponent(jPropertyTipLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																									.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																									.addGroup(jMonoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																																.addComponent(jValueTextField, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE)
																																.addComponent(jClearButton, javax.swing.GroupLayout.Alignment.TRAILING))
																									.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Down the Mono card: label, property, value and comparison share one baseline row, and
		// the clear button and tip label sit on the row below.
		jMonoPanelLayout.setVerticalGroup(
				jMonoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addGroup(jMonoPanelLayout.createSequentialGroup()
																									.addContainerGap()
																									.addGroup(jMonoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
																																.addComponent(jWhereLabel)
																																.addComponent(jPropertyTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
																																.addComponent(jValueTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
																																.addComponent(jComparisonComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
																									.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																									.addGroup(jMonoPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																																.addComponent(jClearButton)
																																.addComponent(jPropertyTipLabel))
																									.addContainerGap(17, Short.MAX_VALUE))
		);

		// Registered as "Mono"; when this card shows, save writes the three field values.
		jFilterPanel.add(jMonoPanel, "Mono");

		// The outer layout places jFilterPanel at a fixed 78-pixel height along the bottom and
		// jLabel2 at the top at 442 pixels wide, both inside one parallel group.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// The filter panel sits against the right edge with no gap, while jLabel2 keeps a trailing
		// gap of at least 72 pixels.
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
																																				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																																				.addComponent(jFilterPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																																				.addGap(0, 0, 0))
							.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
															.addGroup(layout.createSequentialGroup()
																							.addContainerGap()
																							.addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 442, javax.swing.GroupLayout.PREFERRED_SIZE)
																							.addContainerGap(72, Short.MAX_VALUE)))
		);
		// Above the filter panel a gap of up to 35 pixels can shrink to zero, while below jLabel2
		// a gap of at least 90 pixels holds it away from the filter panel.
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
																																				.addGap(0, 35, Short.MAX_VALUE)
																																				.addComponent(jFilterPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 78, javax.swing.GroupLayout.PREFERRED_SIZE))
							.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
															.addGroup(layout.createSequentialGroup()
																							.addContainerGap()
																							.addComponent(jLabel2)
																							.addContainerGap(90, Short.MAX_VALUE)))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Saves on Enter without closing anything, so the metadata matches the fields as typed.
	 */
	private void jValueTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jValueTextFieldActionPerformed
		save();
	}//GEN-LAST:event_jValueTextFieldActionPerformed

	/**
	 * The card must change before save, since save reads jEmptyPanel's visibility; showing Empty
	 * first makes save remove the key.
	 */
	private void jClearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jClearButtonActionPerformed
		((CardLayout) jFilterPanel.getLayout()).show(jFilterPanel, "Empty");
		save();
	}//GEN-LAST:event_jClearButtonActionPerformed

	/**
	 * Showing Mono before save makes it write a filter at once from whatever the fields hold,
	 * which for a new filter are the bundle's default texts.
	 */
	private void jAddButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAddButtonActionPerformed
		((CardLayout) jFilterPanel.getLayout()).show(jFilterPanel, "Mono");
		save();
	}//GEN-LAST:event_jAddButtonActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jAddButton;
	private javax.swing.JButton jClearButton;
	private javax.swing.JComboBox<String> jComparisonComboBox;
	private javax.swing.JPanel jEmptyPanel;
	private javax.swing.JPanel jFilterPanel;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JPanel jMonoPanel;
	private javax.swing.JTextField jPropertyTextField;
	private javax.swing.JLabel jPropertyTipLabel;
	private javax.swing.JTextField jValueTextField;
	private javax.swing.JLabel jWhereLabel;
	// End of variables declaration//GEN-END:variables

	/**
	 * Save the filter into the data source's metadata, or remove it when the empty card is showing
	 */
	private void save() {
		// CardLayout show sets the chosen card visible and hides the other, so this reflects the
		// last card shown even when the panel itself is not on screen.
		if(jEmptyPanel.isVisible()) {
			// The builder copies the current metadata, so every other key is kept and the whole
			// object is replaced with one lacking "filter".
			dataSource.metadata(Json.createObjectBuilder(dataSource.metadata())
															.remove("filter")
															.build());
		} else {
			// For property BIRT, comparison EQUALS and value 1900, this stores "WHERE BIRT EQUALS
			// 1900" under "filter", replacing any earlier value.
			dataSource.metadata(Json.createObjectBuilder(dataSource.metadata())
															.add("filter", Json.createValue("WHERE %s %s %s".formatted(
																	jPropertyTextField.getText(),
																	jComparisonComboBox.getSelectedItem().toString(),
																	jValueTextField.getText())
															))
															.build());
		}

		// Fired after either branch, so the listener also hears about removals.
		saveListener.stateChanged(new ChangeEvent(this));
	}
}
