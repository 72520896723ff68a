/*
 * Builds a narrow companion table beside a main table. Its model reports the main table's row
 * count and one number per row. It shares the main table's selection model, so selecting in either
 * table highlights the same rows. It listens to the main table's properties to follow a new
 * selection model, row height or model. It also listens to the main model's changes and turns each
 * one into a data refresh of its own model.
 */
package org.cymetix.manager.sidebar.list;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * One-column table used as the row header of a scroll pane: it shows the 1-based row number of
 * each row of the main table, follows its row height, row count and selection, and can't be
 * edited.
 */
public class TableHeaderWithRowNumber extends JTable implements PropertyChangeListener, TableModelListener
{
    /**
     * The table whose rows are numbered; this table changes it only through the shared selection
     * model.
     */
    private final JTable main;

    public TableHeaderWithRowNumber(JTable table)
    {
        main = table;
        main.addPropertyChangeListener(this);
        main.getModel().addTableModelListener(this);

        setModel(new AbstractTableModel()
        {
            @Override
            public int getRowCount()
            {
                return main.getRowCount();
            }

            @Override
            public int getColumnCount()
            {
                return 1;
            }

            @Override
            public Object getValueAt(int row, int column)
            {
                // Rows are counted from zero, so row 0 shows as "1".
                return Integer.toString(row + 1);
            }

            @Override
            public String getColumnName(int column)
            {
                return "";
            }
        });

        setFocusable(false);
        // This is set after the single column has been created. A structure event on this model
        // then does not rebuild the column and lose the width and renderer set below.
        setAutoCreateColumnsFromModel(false);
        // With one selection model for both tables, clicking a number selects that row of the main
        // table.
        setSelectionModel(main.getSelectionModel());
        setRowHeight(main.getRowHeight());
        getColumnModel().getColumn(0).setPreferredWidth(50);
        getColumnModel().getColumn(0).setCellRenderer(new RowNumberRenderer());
        // Without this, the scroll pane would size the row header from JTable's default viewport
        // size; with it, the header is as wide as its 50 pixel column.
        setPreferredScrollableViewportSize(getPreferredSize());
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return false;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // The row header scrolls with the main table through the shared viewport position.
        setPreferredScrollableViewportSize(getPreferredSize());
    }

    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        switch (e.getPropertyName())
        {
            // Keeps the selection shared when the main table gets a new selection model.
            case "selectionModel" -> setSelectionModel(main.getSelectionModel());
            case "rowHeight" -> setRowHeight(main.getRowHeight());
            case "model" ->
            {
                // The listener moves from the old model to the new one, and the refresh makes the
                // row count follow the new model's rows.
                if (e.getOldValue() instanceof javax.swing.table.TableModel old)
                    old.removeTableModelListener(this);
                main.getModel().addTableModelListener(this);
                ((AbstractTableModel) getModel()).fireTableDataChanged();
            }
            default -> { }
        }
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        // Events of the main table's model refresh the row numbers; events of this table's own
        // model (also during construction, before main is set) go to JTable as usual.
        if (main != null && e.getSource() == main.getModel() && getModel() instanceof AbstractTableModel m)
        {
            // Firing on this table's own model calls tableChanged again with this model as the
            // source. That call takes the else branch and lets JTable update its rows and repaint.
            m.fireTableDataChanged();
        }
        else
        {
            super.tableChanged(e);
        }
    }

    private static class RowNumberRenderer extends DefaultTableCellRenderer
    {
        RowNumberRenderer()
        {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            // Focus is passed as false so that no focus border is drawn on the numbers.
            super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            if (!isSelected)
            {
                // Selected rows keep the selection colours set by the superclass; other rows get
                // the header background.
                setBackground(UIManager.getColor("TableHeader.background"));
            }
            // Uses this table's header font when it has a header, and the table font otherwise.
            setFont(table.getTableHeader() != null ? table.getTableHeader().getFont() : table.getFont());
            return this;
        }
    }
}
