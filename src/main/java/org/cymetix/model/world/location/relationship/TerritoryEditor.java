/*
 * Swing panel that edits a TerritoryData for one RRObject at one DisplayPosition. It shows the
 * main region's vertex count, a warning for large regions and a rendered preview. The edits
 * themselves happen in a TerritoryInMapEditor that this panel owns, hands the same data object to,
 * and adds to or removes from the world control layer. Changing the object or display position
 * drops the held data, setData rebuilds empty data as a default octagon, and factoid text converts
 * to and from the region list. Change events from the in-map editor mark the panel as edited and
 * are forwarded to the single registered in-map listener.
 */
package org.cymetix.model.world.location.relationship;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.object.edit.DataEditor;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.object.edit.EditorWithAnInMapEditor;
import org.cymetix.manager.object.edit.InMapEditor;

public final class TerritoryEditor extends JPanel implements DataEditor<TerritoryData>, EditorWithAnInMapEditor {
    private JLabel jLargeVertexCountLabel;
    private JLabel jVertexCountLabel;
    
    public TerritoryEditor() {
        initComponents();
        // The warning label starts hidden; setData shows it only when the main region has more
        // than 200 vertices.
        this.jLargeVertexCountLabel.setVisible(false);
    }
    
    public TerritoryEditor(RRObject object, DisplayPosition dpa) {
        initComponents();
        // setObject and setDisplayPosition each clear the held data when the value changes, so the
        // panel paints nothing until setData is called.
        this.setObject(object);
        this.setDisplayPosition(dpa);
        this.jLargeVertexCountLabel.setVisible(false);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jVertexCountLabel = new JLabel();
        jLargeVertexCountLabel = new JLabel();

        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        jVertexCountLabel.setFont(new Font("Helvetica Neue", 0, 14)); // NOI18N
        jVertexCountLabel.setText("8 border vertices");

        jLargeVertexCountLabel.setFont(new Font("Helvetica Neue", 1, 14)); // NOI18N
        jLargeVertexCountLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/046.png"))); // NOI18N
        jLargeVertexCountLabel.setText("<html><body>Operations may be slow for large vertex counts");
        jLargeVertexCountLabel.setVerticalTextPosition(SwingConstants.TOP);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jVertexCountLabel)
                        .addGap(0, 145, Short.MAX_VALUE))
                    .addComponent(jLargeVertexCountLabel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jVertexCountLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 292, Short.MAX_VALUE)
                .addComponent(jLargeVertexCountLabel, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // With no display position or no data there is nothing to draw; this is also the state
        // right after the object or display position changes.
        if (this.dp == null || this.territoryData == null) {
            return;
        }
        try {
            Graphics2D g2d = (Graphics2D) g;
            // The composite is set to Renderer.alpha100 before the panel is cleared with its
            // background colour, and black is set before the renderer draws.
            g2d.setComposite(Renderer.alpha100);
            g2d.setColor(this.getBackground());
            g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
            g2d.setColor(Color.BLACK);
            this.territoryRenderer.render(this.getData(), this.getBounds(), g2d, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	private final TerritoryRenderer territoryRenderer = new TerritoryRenderer();

	@Override
	public String getDataName() {
		return "border";
	}
	@Override
	public String getDataAsFactoidContent() {
		// The prefix written here is the one setDataFromFactoidContent strips, so this output can
		// be read back by that method.
		return "[Territory] has " + Region.toFactoidFormat(this.getData().regions());
	}

	@Override
	public void setDataFromFactoidContent(String content, CalendarDate date) {
		// Null or empty text is rejected before the try block, so it raises an exception instead
		// of falling back to default data.
		if (content == null || content.length() == 0) {
			throw new IllegalArgumentException("Editor can not handle null or empty factoid content.");
		}
		try {
			// Strip the "[Territory] has " prefix if present.
			if (content.startsWith("[Territory] has ")) {
				content = content.substring("[Territory] has ".length());
			}
			List<Region.Editable> regions = Region.fromFactoidFormat(content);
			// The first parsed region becomes the main region; an empty list makes this
			// constructor throw, and the catch below then installs the default octagon from
			// createData.
			TerritoryData td = new TerritoryData(object, regions);
			setData(td);
		} catch (Exception e) {
			// Reconstruct the data. Do not let an exception result in corrupted data.
			setData(createData());
			e.printStackTrace();

		}
	}
	
	@Override
	public CalendarDate getDateOfFactoidContent() {
		return DataEditor.PREFER_TO_USE_ENCLOSING_EDITORS_DATE;
	}
	
	private TerritoryData territoryData = null;
	
	@Override
	public TerritoryData getData() {
		return this.territoryData;
	}

	@Override
	public void setData(TerritoryData territoryData) {
		this.territoryData = territoryData;
		this.jLargeVertexCountLabel.setVisible(false);
		// Null data, a missing main region or a main region with zero vertices is replaced by the
		// default octagon from createData, so the code below always has a main region to count.
		if (territoryData == null || (territoryData == null || territoryData.getMainRegion() == null || territoryData.getMainRegion().getNumberOfBorderCoordinates() == 0)) {
			territoryData = this.territoryData = this.createData();
		}
		if (territoryData != null) {
			// If we have a fixed region, then we need to work with a clone of the data.
	    	if (territoryData.getMainRegion() instanceof Region.Fixed) {
	    		ArrayList<Region.Editable> regions = new ArrayList<>(territoryData.regions().size());
	    		for (Region r: territoryData.regions()) {
	    			regions.add(r.toEditableRegion());
	    		}
	        	this.territoryData = territoryData.clone();
	        	this.territoryData.setRegions(regions);
	    	}	    	
			inMapEditor.setData(this.territoryData);
			// The text reads, for example, "8 border vertices " for one region or "8 border
			// vertices and multiple regions"; only the main region's vertices are counted.
			this.jVertexCountLabel.setText(inMapEditor.getData().getMainRegion().getNumberOfBorderCoordinates() + " border vertices " +
					(inMapEditor.getData().hasMultipleRegions() ? "and multiple regions" : ""));
			if (inMapEditor.getData().getMainRegion().getNumberOfBorderCoordinates() > 200) {
				// Warn that operations on many vertices may be slow.
				this.jLargeVertexCountLabel.setVisible(true);
			}
		} else {
			this.jVertexCountLabel.setText("No data.");			
		}
	}

	@Override
	public TerritoryData createData() {
		// The octagon centre is chosen in order: with no display position, the object's earliest
		// state with real data; with one, the object's state on the display date, falling back to
		// the display location when that state's coordinate is NOWHERE, a DataException is thrown,
		// or there is no object.
		Coordinate center = null;
		if (this.dp == null) {
			if (this.object != null) {
				center = this.object.timeline().getEarliestStateWithRealData().coordinate();
			}
		} else {
			if (this.object != null) {
				try {
					center = this.object.stateOn(this.dp.getCalendarDate()).coordinate();
					if (center == Coordinate.NOWHERE) {
						center = this.dp.getLocation();
					}
				} catch (DataException e) {
					center = this.dp.getLocation();
				}
			} else {
				center = this.dp.getLocation();				
			}
		}
		
		// The size starts at the object type's zoom threshold, or 0.05 with no object, clamped to
		// 0.0001..0.05. A display position then bounds it below by zoom*10 and above by
		// zoom*frameHeight/3.4, with the upper bound winning. For zoom 0.001 and an 850-pixel
		// frame the limits are 0.01 and 0.25, so a 0.0001 threshold becomes 0.01.
		double size = this.object != null ? this.object.type().renderer().getZoomThreshold() : 0.05;
		size = Math.min(Math.max(size, 	0.0001), 0.05);
		if (this.dp != null) {
			size = Math.min(Math.max(size, 	this.dp.getZoom() * 20 / 2), this.dp.getZoom() * ApplicationFrame.getApplicationFrame().getHeight() / 3.4);
		}
		Region.Editable r = new Region.Editable();
		r.resetBorderToOctagon(center, size);

		// The octagon becomes the only region and the main region of the new data; this method
		// does not store it, and callers such as setData do.
		return new TerritoryData(this.object, r);
	}

	public void addLocationAlternativeData(List<? extends org.cymetix.api.data.Location> location_alt) {
		// Alternatives are passed straight to the in-map editor and not kept by this panel.
		if (this.inMapEditor != null) {
			this.inMapEditor.addLocationAlternativeData(location_alt);
		}
	}

	private RRObject object = null;
	/**
	 * The data presented by this editor and the InMapEditor is in this position, not 
	 * in the display position. 
	 */
	private DisplayPosition dp;
	@Override
	public RRObject getObject() {
		return this.object;
	}
	@Override
	public void setObject(RRObject object) {
		// Objects are compared by reference, so setting the same object again keeps the current
		// data.
		if (this.object != object) {
			this.territoryData = null;
		}
		this.object = object;
		// The in-map editor is updated even when the object is unchanged.
		this.inMapEditor.setObject(object);
	}
	@Override
	public DisplayPosition getDisplayPosition() {
		return this.dp;
	}
	@Override
	public void setDisplayPosition(DisplayPosition displayPosition) {
		// Compared by reference; a different DisplayPosition instance discards the held data even
		// if it describes the same place.
		if (this.dp != displayPosition) {
			this.territoryData = null;
		}
		this.dp = displayPosition;
		this.inMapEditor.setDisplayPosition(displayPosition);
	}
	private boolean isEditable = true;
	@Override
	public boolean isEditable() {
		return this.isEditable;
	}
	@Override
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
		// Turning editing on re-applies the current show state so the in-map editor is added to
		// the display; turning it off does not remove it.
		if (isEditable) {
			this.setShowingInMapEditor(this.isShowingInMapEditor());
		}
	}
	

	private boolean dataEditsMade = false;
	@Override
	public boolean hasDataEdits() {
		return this.dataEditsMade;
	}
	/**
	 * Listeners hear only changes of the flag, not each repeated edit.
	 */
	private void setDataEdits(boolean edit) {
		boolean oldValue = this.dataEditsMade;
		this.dataEditsMade = edit;
		if (oldValue != this.dataEditsMade && dataChangeListener != null) {
			this.dataChangeListener.stateChanged(new ChangeEvent(this));
		}
	}
	
	/**
	 * There is one listener slot: adding replaces the previous listener, and removing clears it
	 * whatever listener is passed.
	 */
	private ChangeListener dataChangeListener = null;
	@Override
	public void addDataEditListener(ChangeListener listener) {
		this.dataChangeListener = listener;
	}
	@Override
	public void removeDataEditListener(ChangeListener listener) {
		this.dataChangeListener = null;
	}	
	private TerritoryInMapEditor inMapEditor = new TerritoryInMapEditor(); 
	private boolean isShowingInMapEditor = false;
	private ChangeListener inMapEditorListener = null;
	@Override
	public synchronized boolean isShowingInMapEditor() {
		return this.isShowingInMapEditor;
	}
	@Override
	public synchronized void setShowingInMapEditor(boolean show) {
		// A listener is registered on each call; it marks the panel edited, refreshes the vertex
		// label from the in-map editor's data and forwards the event to the in-map listener.
		inMapEditor.addDataChangeListener((e) -> {
			this.setDataEdits(true);
			jVertexCountLabel.setText(inMapEditor.getData().getMainRegion().getNumberOfBorderCoordinates() + " border vertices " +
					(inMapEditor.getData().hasMultipleRegions() ? "and multiple regions" : ""));
			if (this.inMapEditorListener != null) {
				this.inMapEditorListener.stateChanged(e);
			}
		});
		// Showing requires editing to be enabled; otherwise, and when hiding, setData re-applies
		// the held data to refresh the label and the in-map editor before the control is removed
		// from the world layer.
		if (show && this.isEditable()) {
			ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().addWorldControl(this.inMapEditor);
			this.inMapEditor.setActive(true);
		} else {
			this.setData(this.territoryData);
			ApplicationFrame.getApplicationFrame().getDisplay().getWorldControlLayer().removeWorldControl(this.inMapEditor);
		}
		boolean wasShowing = this.isShowingInMapEditor;
		this.isShowingInMapEditor = show;
		// The in-map listener is notified only when the show flag actually changes.
		if (this.inMapEditorListener != null && wasShowing != this.isShowingInMapEditor) {
			this.inMapEditorListener.stateChanged(new ChangeEvent(this));
		}
		// Under the one-click policy, a fresh show queues clicks on SelectFirst and then
		// AddOneClickSegmentClockwise; invokeLater runs them after the current event has finished,
		// once the control has been added.
		if (EditorPolicy.OneClickAutoStarts.isPolicy() && this.isShowingInMapEditor && ! wasShowing) {
			this.getData();
			SwingUtilities.invokeLater(() -> {
				this.inMapEditor.SelectFirst.doClick();
				this.inMapEditor.AddOneClickSegmentClockwise.doClick();
			});
		}
		this.repaint();
	}
	@Override
	public synchronized void addInMapEditorListener(ChangeListener cl) {
		this.inMapEditorListener = cl;
	}	
	@Override
	public synchronized InMapEditor getInMapEditor() {
		return this.inMapEditor;
	}
	@Override
	public List<Component> getToolbarTools() {
		// No toolbar tools are offered; callers receive null rather than an empty list.
		return null;
	}
}
