/*
 * Shows a data source's table in an editable JTable inside a scroll pane with a row-number header
 * and, when the source lists tables, a selector to switch between them. The suppliers are called
 * at event time, so clicks, selection changes and width changes reach whichever editor and display
 * position are current. Column widths flow both ways: stored widths are applied when the table is
 * built, and widths the user drags are written back to the data source. The coordinate converter
 * set here maps a cell to a point in this component, and ensureRecordVisible uses it to decide
 * whether to scroll.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.editor.EditableTableModel;
import org.cymetix.manager.resource.editor.TableEditor;
import org.cymetix.manager.resource.editor.list.DatabaseCellRenderer;
import org.cymetix.manager.resource.layout.DataLayoutEditor;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.layout.edit.RecordHeaderRenderer;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.tag.TaggedCellRenderer;
import org.cymetix.manager.resource.type.XLS;
import org.cymetix.manager.sidebar.list.TableHeaderWithRowNumber;

/**
 * A view component for delimited file formats, e.g. CSV, TSV, XLS, XLSX .. 
 */
public class TableViewer extends DataSourceViewerComponent<DataSource.ThatHasATable> {
	
	/**
	 * Kept as a field so ensureRecordVisible can reach the table through the viewport.
	 */
	private JScrollPane jScrollPane;

	public TableViewer(DataSource.ThatHasATable datasource, Supplier<TableEditor> editor, Supplier<DisplayPosition> dp) 
			throws DataSource.AuthenticationException 
	{
		
		setDataSource(datasource);
		
		setLayout(new BorderLayout());

		try {
			
			JPanel jContainer = new JPanel(new BorderLayout());
			
			// The model receives the editor current at construction; switching tables through the
			// selector builds a new model with the editor current then.
			final JTable jTable = new JTable(new EditableTableModel(datasource.toTable(), editor.get())); 
			jTable.setDefaultRenderer(String.class, new TaggedCellRenderer());
			jTable.getTableHeader().setDefaultRenderer(new RecordHeaderRenderer(datasource.layout(), true));
			jTable.setShowGrid(true);
			jTable.setGridColor(Color.LIGHT_GRAY);
			// Columns keep their set widths instead of being squeezed to fit, and the always-shown
			// horizontal scroll bar takes any overflow.
			jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jTable.setFillsViewportHeight(true);
			jTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					// A cell holding an rrmap:// link moves the map to the cross-reference's location; a cell holding
					// a web URL is opened in the external browser.
					int row = jTable.rowAtPoint(evt.getPoint());
					int col = jTable.columnAtPoint(evt.getPoint());
					
					// rowAtPoint and columnAtPoint return -1 outside any cell, which happens in
					// the blank area below the rows because the table fills the viewport height.
					if(row >= 0 && col >= 0) {
						// A null cell value is treated as empty text.
						String cell = Objects.requireNonNullElse(jTable.getValueAt(row,  col), "").toString();
						
						if(cell.contains("rrmap://")) { // e.g. "rrmap://104" 
							int start = cell.indexOf("rrmap://") + "rrmap://".length();
							int end = cell.indexOf('"', cell.indexOf("rrmap://"));
							String url = cell.substring(start, end < 0 ? cell.length() : end);
							Tag tag = datasource.tags().get(url);
							// Ids with no tag, or whose tag is not a cross-reference, are ignored.
							if(tag instanceof CrossReference cr) {
								dp.get().addAction(new DisplayPositionAction(cr.coord));
							}
						} else if(cell.startsWith("http://") || cell.startsWith("https://")) {
							try {
								// A malformed link raises MalformedURLException, a subclass of
								// IOException, so the catch below reports it.
								IOUtilities.loadURLInExternalWebBrowser(new URL(cell));
							} catch(IOException ex) {
								JOptionPane.showMessageDialog(null, "This appears to be a URL, but\nwith formatting errors.", "Network Error", JOptionPane.ERROR_MESSAGE);
								ex.printStackTrace();
							}
							
						}
						
					}
					
				}
			});
			
			jTable.getTableHeader().addMouseListener(new MouseAdapter() {
				
				@Override
				public void mouseClicked(MouseEvent evt) {
					
					int col = jTable.columnAtPoint(evt.getPoint());
					// The layout editor opens only while the editor is in editing mode and the
					// click lands on a column at or below pixel row 22 of the header; it gets the
					// clicked column index and a callback that saves the editor's metadata.
					if(editor != null && editor.get() != null && editor.get().isEditing() && evt.getPoint().y >= 22 && col >= 0) {
						DataLayoutEditor.show(datasource, e -> editor.get().saveMetaData(), col);
					}
				
				}
				
				
			});
			
			jTable.getSelectionModel().addListSelectionListener(e -> {
				if(editor.get() != null) {
					editor.get().select(e);
				}
			});
			
			jTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

				@Override
				public void columnAdded(TableColumnModelEvent e) {
					
				}

				@Override
				public void columnMarginChanged(ChangeEvent e) {
					
					// Preferred width records the last stored width: a column whose actual width
					// differs is stored and its preferred width synced, so the next event finds
					// nothing new, e.g. column 2 dragged to 120 stores 120 for column 2.
					for(int col=0; col<jTable.getColumnModel().getColumnCount(); col++) {
						TableColumn column = jTable.getColumnModel().getColumn(col);
						if(column.getWidth() != column.getPreferredWidth()) {
							datasource.columnWidth(col, column.getWidth());
							column.setPreferredWidth(column.getWidth());
						}
					}
					 
					// Metadata is saved on every margin change, even when no width differed.
					if(editor.get() != null) {
						editor.get().saveMetaData();
					}
					
				}

				@Override
				public void columnMoved(TableColumnModelEvent e) {
					
				}

				@Override
				public void columnRemoved(TableColumnModelEvent e) {
					
				}

				@Override
				public void columnSelectionChanged(ListSelectionEvent e) {
					
				}
				
			});
			
			
			// Stored widths are applied only when the metadata has a columns entry or the source
			// is an XLS file; columns without a stored width keep the default.
			if(datasource.metadata().containsKey("columns") || datasource instanceof XLS) {
				for(int col=0; col<jTable.getColumnModel().getColumnCount(); col++) {
					TableColumn column = jTable.getColumnModel().getColumn(col);
					datasource.columnWidth(col).ifPresent(colWidth -> {
						column.setPreferredWidth(colWidth);
						column.setWidth(colWidth);
					});
				}
			}
			
			jScrollPane = new JScrollPane(jTable);
			jScrollPane.setOpaque(true);
			jScrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
			jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			
			// Offer a selector for the source's tables, e.g. the sheets of an Excel file. 
			if(!datasource.tables().isEmpty()) {
				JComboBox jTableNameCombo = new JComboBox<>(datasource.tables().toArray());
				jTableNameCombo.setRenderer(new DatabaseCellRenderer());
				jTableNameCombo.addItemListener(e -> {
					
					// The table is reloaded only when the selection names a different table,
					// ignoring case, so the preselection below and repeated item events for the
					// same choice do not reload it.
					if(datasource.currentTable() == null || !datasource.currentTable().equalsIgnoreCase(jTableNameCombo.getSelectedItem().toString())) {
						try {
	 		               	datasource.currentTable(jTableNameCombo.getSelectedItem().toString());
							// A new model replaces the old one, built from the newly current table
							// with the editor current at that moment.
							jTable.setModel(new EditableTableModel(datasource.toTable(), editor.get()));
							jTable.revalidate();
							if(editor.get() != null) {
								editor.get().saveMetaData();
							}
						} catch (IOException ex1) {
							add(new JLabel("Can not load file."), BorderLayout.CENTER);
						}
					}
					
				});
				jTableNameCombo.setSelectedItem(datasource.currentTable());
				jContainer.add(jTableNameCombo, BorderLayout.SOUTH);
			}
			
			
	        // The row-number table sits in the row header and its header fills the upper-left
	        // corner, so the numbers scroll with the rows.
	        JTable rowTable = new TableHeaderWithRowNumber(jTable);
	        jScrollPane.setRowHeaderView(rowTable);
	        jScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, rowTable.getTableHeader());
	        
	        // The cell centre is shifted by the container's offset, minus the viewport's scroll
	        // position, plus the row header width and column header height; x is clamped between 0
	        // and the container width, y only at 0. E.g. centre (300, 45), container at (0, 0),
	        // view scrolled to (100, 0), a row header 40 wide and a column header 22 high give
	        // (240, 67). Only column positions are accepted, as the cast requires.
	        coordinateConverter = (position, recordnumber) -> {
	        	Rectangle b = jTable.getCellRect(recordnumber,  ((RecordPosition.Column) position).index, true);
	        	Point vp = jScrollPane.getViewport().getViewPosition();
				return new Point(
						Math.max(Math.min((int) b.getCenterX() + jContainer.getX() - vp.x + jScrollPane.getRowHeader().getWidth(), jContainer.getWidth()), 0), 
						Math.max((int) b.getCenterY() + jContainer.getY() - vp.y + jScrollPane.getColumnHeader().getHeight(), 0)); 
					
			};

			
			jContainer.add(jScrollPane, BorderLayout.CENTER);
			add(jContainer, BorderLayout.CENTER);

			
			
		} catch (IOException ex) {
			// A failure while building the table leaves only this label in the component.
			add(new JLabel("<html><body>Can not load file. " + ex.getMessage()), BorderLayout.CENTER);
		}
		
	}

	/**
	 * Determine whether or not the grid position is current in view, and if not scroll so that it is. 
	 */
	@Override
	public void ensureRecordVisible(int recordnumber, RecordPosition position) {
		if (position instanceof RecordPosition.Column) {
			// The converted point is in this component's coordinates; the table scrolls only when
			// its y lies outside the visible height, so a cell already in view does not move the
			// view.
			Point p = coordinateConverter.convert(position, recordnumber);
			
			if(p.y < 0 || p.y > getHeight()) {
				// The viewport's view is the JTable that the constructor placed in the scroll
				// pane.
				JTable jTable = (JTable) jScrollPane.getViewport().getView();
				jTable.scrollRectToVisible(jTable.getCellRect(recordnumber, ((RecordPosition.Column) position).index, true));
			}
		}
	}
	
	
}
