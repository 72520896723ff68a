/*
 * A Swing panel that shows the factoids of one object in a scrolling list, drawn by a custom cell
 * renderer, with a "Filter:" label underneath. setObject stores the object and, when it differs by
 * reference from the current one, replaces the list's model. A null object gets an empty model.
 */
package org.cymetix.manager.old;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;

public class FactoidViewer extends JPanel {
  private RRObject object;
  
  /** Creates new form FactoidViewer */
  public FactoidViewer() {
    initComponents();
    
    // The renderer can only be installed after initComponents has created the list.
    this.jFactoidList.setCellRenderer(new FactoidCellRenderer());
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="c" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    jLabel1 = new JLabel();
    jScrollPane1 = new JScrollPane();
    jFactoidList = new JList<>();

    setLayout(new BorderLayout());

    jLabel1.setText("Filter:");
    add(jLabel1, BorderLayout.SOUTH);

    jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    jFactoidList.setModel(new AbstractListModel() {
      // These sample strings stay in the list until setObject receives a different object; calling
      // setObject(null) on a new viewer returns early and keeps them.
      String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
      public int getSize() { return strings.length; }
      public Object getElementAt(int i) { return strings[i]; }
    });
    jScrollPane1.setViewportView(jFactoidList);

    add(jScrollPane1, BorderLayout.CENTER);
  }// </editor-fold>//GEN-END:initComponents
  
  
  // Variables declaration//GEN-BEGIN:variables
  private JList jFactoidList;
  private JLabel jLabel1;
  private JScrollPane jScrollPane1;
  // End of variables declaration//GEN-END:variables

  public RRObject getObject() {
    return object;
  }

  public void setObject(RRObject object) {
    // The comparison is by reference, so passing the same object again skips rebuilding the model.
    if (this.object == object) return;
    this.object = object;
    
    initFactoids();
  }

  private void initFactoids() {
    if (this.object == null) {
      jFactoidList.setModel(new DefaultListModel());
    }
    else {
      // Each call installs a new model that owns a new list, and getSize and getElementAt read
      // directly from that list.
      jFactoidList.setModel(new AbstractListModel() {
        List<Factoid> factoids = new ArrayList<Factoid>();

        @Override
        public int getSize() {
          return factoids.size();
        }

        @Override
        public Object getElementAt(int index) {
          return factoids.get(index);
        }

      });
    }
  }

}
