/*
 * Contract for a viewer of one RRDataView subtype: it takes and returns that data, manages
 * selection listeners and accepts a CalendarDate to mark.
 */
package org.cymetix.manager.object.view;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.view.RRDataView;
import org.cymetix.manager.util.SelectionListener;

public interface RRDataViewer<DV extends RRDataView> {
	public abstract void setData(DV data);
	public abstract DV getData();
	public abstract void addSelectionListener(SelectionListener l);
	public abstract void removeSelectionListener(SelectionListener l);
	public void setMarkDate(CalendarDate date);
}
