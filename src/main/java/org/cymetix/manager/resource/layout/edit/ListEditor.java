/*
 * Edits a copy of a list or map in a one- or two-column table that is shown inside a modal option
 * dialog. The rows live in two parallel lists: data holds the values, and keys holds the map keys
 * or is null for a list. The table model reads and writes these lists directly, and the toolbar
 * buttons add or remove entries at the same index in both. After showAsDialog returns, callers
 * read data, or call toMap for a map, because the passed collection is only copied.
 */
package org.cymetix.manager.resource.layout.edit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

/**
 * Programmatic list/map editor used inside the table cell editor.
 */
class ListEditor extends JPanel {

  public final boolean isList;
  public final boolean isMap;
  /**
   * Map keys in row order, aligned index for index with data; null when editing a list.
   */
  public final ArrayList keys;
  public final ArrayList data;
  private final JTable jTable;
  private final DefaultTableModel dm;

//<editor-fold defaultstate="collapsed" desc="Constructors (from List and Map)">
  public ListEditor(List listToEdit) {
    isList = true;
    isMap = false;
    keys = null;
    data = new ArrayList(listToEdit);
    dm = new DefaultTableModel() {
      @Override public Object getValueAt(int row, int column) {
        return data.get(row).toString();
      }

      @Override
      public void setValueAt(Object aValue, int row, int column) {
        // A row past the end appends the value unchanged, while an existing row stores the value's
        // string form.
        if (row >= data.size()) {
          data.add(aValue);
        }
        else {
          data.set(row, aValue.toString());
        }
      }

      @Override public int getRowCount() {
        return data.size();
      }

      @Override public int getColumnCount() {
        return 1;
      }
    };
    jTable = new JTable(dm);
    initComponents();
  }

  public ListEditor(Map mapToEdit) {
    isList = false;
    isMap = true;
    keys = new ArrayList(mapToEdit.keySet());
    // Values are read in keySet order, so data index i holds the value for keys index i.
    data = new ArrayList(mapToEdit.keySet().stream().map(key -> mapToEdit.get(key)).toList());
    dm = new DefaultTableModel() {
      @Override public Object getValueAt(int row, int column) {
        return switch (column) {
          case 0 ->
            keys.get(row).toString();
          case 1 ->
            data.get(row).toString();
          default ->
            "";
        };
      }

      @Override
      public void setValueAt(Object aValue, int row, int column) {
        // Column 0 writes the key and column 1 writes the value at the same row.
        if (column == 0) {
          // Keys are stored as given, not converted to strings.
          keys.set(row, aValue);
        }
        if (column == 1) {
          if (row >= data.size()) {
            data.add(aValue);
          }
          else {
            data.set(row, aValue.toString());
          }
        }
      }

      @Override public int getRowCount() {
        return data.size();
      }

      @Override public int getColumnCount() {
        return 2;
      }
    };
    jTable = new JTable(dm);
    initComponents();
  }
//</editor-fold>

  private void initComponents() {
    JToolBar jToolBar = new JToolBar();
    JButton jAddButton = new JButton("ADD");
    jAddButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/014.png")));
    jAddButton.addActionListener((ActionEvent e) -> {
      // The same placeholder goes into both lists so that keys and data keep equal sizes.
      data.add("NEW");
      if (keys != null) {
        keys.add("NEW");
      }
      dm.fireTableRowsInserted(data.size() - 1, data.size() - 1);
      jTable.getSelectionModel().setSelectionInterval(data.size() - 1, data.size() - 1);
      // Editing is deferred until the table has processed the insertion; with 3 existing rows,
      // cell (3, 0) is edited.
      SwingUtilities.invokeLater(() -> jTable.editCellAt(data.size() - 1, 0));
    });
    JButton jRemoveButton = new JButton("REMOVE");
    jRemoveButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/013.png")));
    jRemoveButton.addActionListener((ActionEvent e) -> {
      int row = jTable.getSelectedRow();
      if (row >= 0) {
        // Removing the same index from both lists keeps each key paired with its value.
        data.remove(row);
        if (keys != null) {
          keys.remove(row);
        }
      }
      dm.fireTableRowsDeleted(row, row);
      jTable.clearSelection();
    });
    jToolBar.add(jAddButton);
    jToolBar.add(jRemoveButton);
    jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Remove is enabled only while a row is selected.
    jTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> jRemoveButton.setEnabled(jTable.getSelectedRow() >= 0));
    jTable.setTableHeader(null);
    JScrollPane jScroll = new JScrollPane(jTable);
    jScroll.setColumnHeader(null);
    jScroll.setMinimumSize(new Dimension(100, 80));
    jScroll.setPreferredSize(new Dimension(200, 200));
    setLayout(new BorderLayout());
    add(jScroll, BorderLayout.CENTER);
    add(jToolBar, BorderLayout.SOUTH);
  }

  public ListEditor showAsDialog(String title, JTable parenttable) {
    // Blocks until the user closes the dialog; the rows are edited in place meanwhile.
    JOptionPane.showMessageDialog(null, this, title == null ? "Edit List" : title, JOptionPane.PLAIN_MESSAGE, null);
    if (jTable.isEditing()) {
      // Commits a cell that is still being edited, so the last typed text reaches data before the
      // cleanup below.
      jTable.getCellEditor().stopCellEditing();
    }
    // The parent table's editor is stopped later on the event thread, after this method has
    // returned.
    SwingUtilities.invokeLater(() -> parenttable.getCellEditor().stopCellEditing());
    // Null and empty entries are dropped from data together with their keys.
    for (int i = data.size() - 1; i >= 0; i--) {
      Object e = data.get(i);
      if (e == null || e.toString().length() == 0) {
        data.remove(i);
        if (keys != null) {
          keys.remove(i);
        }
      }
    }
    return this;
  }

  public HashMap toMap() {
    HashMap result = new HashMap<>();
    // Pairs keys and data by index, so it needs the map constructor. With duplicate keys, the
    // later index wins.
    for (int i = 0; i < keys.size(); i++) {
      result.put(keys.get(i), data.get(i));
    }
    return result;
  }

}
