/*
 * Offers a search field for picking an existing named event to link to the edited object as one of
 * its battles. Choosing a result from the SearchSelector stores it in selectedEvent, shows its
 * display text, marks the editor as edited and notifies the single edit listener. The host then
 * reads the link back as factoid text through getDataAsFactoidContent and its date through
 * getDateOfFactoidContent. The editor carries no relationship data of its own. Setting the object
 * limits search results to that object's timeline dates.
 */
package org.cymetix.model.organization.military.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.DataEditor;

public final class BattleLinkEditor extends JPanel implements DataEditor {

  /** Creates new form BattleLinkEditor */
  @Deprecated
  public BattleLinkEditor() {
    // initComponents must come before initListeners, which uses the selector it creates; this form
    // leaves the object null, so search results are not limited by date.
    initComponents();
    initListeners();
  }//end constructor

  public BattleLinkEditor(RRObject object, DisplayPosition dp) {
    initComponents();
    initListeners();

    setObject(object);//set first to try auto-set of date filter
    setDisplayPosition(dp);
  }//end constructor

  private void initListeners() {
    ActionListener listener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The selector delivers the chosen event as the action's source; a source that is not an
        // RREvent throws ClassCastException.
        selectedEvent = (RREvent) e.getSource();
        jEventSearchSelector.setText(selectedEvent.toDisplay());
        // Marks the editor as edited and notifies the edit listener, so the host learns a link was
        // chosen.
        setDataEdits(true);
      }//end actionPerformed
    };//end

    jEventSearchSelector.setKeepingTextClearAfterSearch(false);
    jEventSearchSelector.addEventSelectionListener(listener);
  }//end initListeners

  private void initComponents() {

    jRelationshipPanel = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    jContentPanel = new javax.swing.JPanel();
    jSinglelinkPanel = new javax.swing.JPanel();
    jLabel4 = new javax.swing.JLabel();
    jEventSearchSelector = new org.cymetix.manager.util.selector.SearchSelector();
    jLabel5 = new javax.swing.JLabel();
    jRecentPanel = new javax.swing.JPanel();
    jLabel3 = new javax.swing.JLabel();
    jLabel6 = new javax.swing.JLabel();

    setBackground(new java.awt.Color(204, 204, 204));
    setOpaque(false);
    // Rows are spread across gridy 0, 2, 5, 10 and 11; GridBagLayout gives rows without components
    // no height, so the gaps add no space.
    setLayout(new java.awt.GridBagLayout());

    jRelationshipPanel.setOpaque(false);
    jRelationshipPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

    jLabel1.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
    jLabel1.setText("has battle known as");
    jRelationshipPanel.add(jLabel1);

    java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
    add(jRelationshipPanel, gridBagConstraints);

    jContentPanel.setOpaque(false);
    // The card layout holds a single card, Singlelink, so that card is always the one shown.
    jContentPanel.setLayout(new java.awt.CardLayout());

    jSinglelinkPanel.setOpaque(false);

    jLabel4.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
    jLabel4.setText("[");
    jSinglelinkPanel.add(jLabel4);

    jEventSearchSelector.setKeepingTextClearAfterSearch(false);
    jEventSearchSelector.setMinimumSize(new java.awt.Dimension(100, 30));
    jEventSearchSelector.setPreferredSize(new java.awt.Dimension(220, 32));
    jSinglelinkPanel.add(jEventSearchSelector);

    jLabel5.setFont(new java.awt.Font("Helvetica Neue", 0, 14)); // NOI18N
    jLabel5.setText("]");
    jSinglelinkPanel.add(jLabel5);

    jContentPanel.add(jSinglelinkPanel, "Singlelink");

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    // Only the content panel has vertical weight, so it absorbs any spare height.
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
    add(jContentPanel, gridBagConstraints);

    jRecentPanel.setOpaque(false);
    jRecentPanel.setLayout(new java.awt.BorderLayout());
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
    add(jRecentPanel, gridBagConstraints);

    jLabel3.setBackground(new java.awt.Color(102, 102, 102));
    jLabel3.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
    jLabel3.setForeground(new java.awt.Color(102, 102, 102));
    // Both help labels load the same icon from the classpath; the html prefix makes Swing render
    // the text as HTML, which lets it wrap.
    jLabel3.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png")));
    jLabel3.setText("<html><body>Establish a link to a named event to establish that it was part of this larger war.");
    jLabel3.setVerticalTextPosition(javax.swing.SwingConstants.NORTH);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(20, 10, 0, 10);
    add(jLabel3, gridBagConstraints);

    jLabel6.setBackground(new java.awt.Color(102, 102, 102));
    jLabel6.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
    jLabel6.setForeground(new java.awt.Color(102, 102, 102));
    jLabel6.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/org/cymetix/manager/palette/iconset3/369.png")));
    jLabel6.setText("<html><body>To create a named battle event, do so separately, and then come back to make links to it.");
    jLabel6.setVerticalTextPosition(javax.swing.SwingConstants.NORTH);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 11;
    gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new java.awt.Insets(10, 10, 20, 10);
    add(jLabel6, gridBagConstraints);
  }

  // Variables declaration - do not modify                     
  private javax.swing.JPanel jContentPanel;
  /**
   * Search field whose selection drives the whole editor; setObject also sets or clears its date
   * filter.
   */
  private org.cymetix.manager.util.selector.SearchSelector jEventSearchSelector;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JLabel jLabel6;
  private javax.swing.JPanel jRecentPanel;
  private javax.swing.JPanel jRelationshipPanel;
  private javax.swing.JPanel jSinglelinkPanel;
  // End of variables declaration                  

  //======================================
  //      STATE ACCESS
  //======================================

  private RRObject object = null;

  @Override
  public org.cymetix.api.object.RRObject getObject() {
    return object;
  }

  @Override
  public void setObject(RRObject object) {
    this.object = object;
    // A non-null object adds a date range built from its timeline's earliest and latest dates; a
    // null object clears the filter instead, so all dates are searchable again.
    if (object != null) {
      //can only be within date range of object
      jEventSearchSelector.addDateRangeInWhichResultsMustExist(object.timeline().getEarliestDate(),
              object.timeline().getLatestDate());
    } else {
      jEventSearchSelector.clearDateFilter();
    }
  }//end setObject

  private DisplayPosition dp;

  @Override
  public DisplayPosition getDisplayPosition() {
    return dp;
  }

  @Override
  public void setDisplayPosition(DisplayPosition displayPosition) {
    this.dp = displayPosition;
  }//end setDisplayPosition

  private boolean isEditable = true;

  @Override
  public boolean isEditable() {
    return isEditable;
  }

  @Override
  public void setEditable(boolean isEditable) {
    this.isEditable = isEditable;
  }//end setEditable

  private boolean dataEditsMade = false;

  @Override
  public boolean hasDataEdits() {
    return dataEditsMade;
  }

  private void setDataEdits(boolean edit) {
    // Each call builds a fresh ChangeEvent with this panel as source; with no listener registered,
    // nothing is notified.
    dataEditsMade = edit;
    if (dataChangeListener != null) {
      dataChangeListener.stateChanged(new ChangeEvent(this));
    }
  }//end setDataEdits

  private ChangeListener dataChangeListener = null;

  @Override
  public void addDataEditListener(ChangeListener listener) {
    // One listener slot: adding replaces the previous listener, and removing clears it whatever
    // argument is passed.
    dataChangeListener = listener;
  }

  @Override
  public void removeDataEditListener(ChangeListener listener) {
    dataChangeListener = null;
  }

  /**
   * Package-private; null until the user picks a search result.
   */
  RREvent selectedEvent = null;

  @Override
  public String getDataName() {
    return null;//no specific data name
  }//end getDataName

  @Override
  public String getDataAsFactoidContent() {
    // Requires a selected event, because selectedEvent is used without a null check; an event
    // displayed as Siege yields "[Engagements] has battle known as [Siege]".
    return "[Engagements] has battle known as [" + selectedEvent.toDisplay() + "]";
  }//end getDataAsFactoidContent

  @Override
  public void setDataFromFactoidContent(String content, CalendarDate date) {
    // Null or empty content is rejected with IllegalArgumentException.
    if ((content == null)
            || (content.length() == 0)) {
      throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
    }//end if

    return;
  }//end setDataFromFactoidContent

  @Override
  public CalendarDate getDateOfFactoidContent() {
    // With no selection, this returns the sentinel that asks the host to use the enclosing
    // editor's date; otherwise it returns the linked event's own date, so the factoid is dated
    // when the battle happened.
    return selectedEvent == null ? DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE : selectedEvent.getDate();
  }//end getDateOfFactoidContent

  //======================================
  //      STATE ACCESS
  //======================================

  @Override
  public AggregateRelationship getData() {
    return null;//we don't edit any of the reference relationship data itself
  }

  @Override
  public void setData(AggregateRelationship data) {
    // Callers must use the factoid methods; both setData and createData throw
    // UnsupportedOperationException because the editor holds no relationship.
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public AggregateRelationship createData() {
    throw new UnsupportedOperationException("Not supported.");
  }//end createData

}//end BattleLinkEditor
