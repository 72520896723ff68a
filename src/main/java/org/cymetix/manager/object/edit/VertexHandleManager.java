package org.cymetix.manager.object.edit;

import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateRelativePosition;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Polygon;
import org.cymetix.api.data.element3d.PrimitiveGroup;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;

/**
 * Base for the on-map vertex editors. It keeps one flat list of handle buttons plus their groups,
 * tracks a primary vertex and a multi-selection, and adds and removes the handles and their
 * auxiliary widgets as children of the editor component.
 */
public abstract class VertexHandleManager {
	
	public VertexHandleManager(InMapEditor editor) {
		this.inMapEditor = editor;
		
		// Handles and auxiliary widgets are added to the editor as Swing children, so the editor
		// must be a JComponent.
		if (editor instanceof JComponent) {
			this.inMapEditorComponent = (JComponent)editor;
		}

		else {
			throw new IllegalArgumentException("The editor must be a JComponent.");
		}
	}
	
	private JComponent inMapEditorComponent = null;
	private InMapEditor inMapEditor = null;
	
	public abstract void matchHandlesToData();
		
	public abstract JPopupMenu getConfiguredPopupMenu(VertexHandleButton vertex);
	
	public abstract Iterable<JComponent> getConfiguredAuxiliaryComponents(VertexHandleButton vertex);
	
	public abstract void handleVertexCoordinateChange(VertexHandleButton vertex);
	public abstract void handleVertexSelectionChange();
	
	
	public void handleVertexExtraKeyEvents(KeyEvent e) {
		/* SUBCLASS MAY OVERRIDE */
	}
	
	
	/******************************************************************************************************************
	 * VERTEX HANDLE MANAGEMENT
	 ******************************************************************************************************************/

	/* 
	 * Data storage 
	 */
	
	private ArrayList<VertexHandleButtonGroup> buttongroups = new ArrayList<VertexHandleButtonGroup>();
	/**
	 * Every handle from every group, in creation order. indexOf_Global and setSelectedVertex(int)
	 * index into this list.
	 */
	private ArrayList<VertexHandleButton> buttonsInMapEditor = new ArrayList<VertexHandleButton>();
		
	/* 
	 * Creating and maintaining vertex handles 
	 */
	
	private boolean interlock_matchHandles = false;
	
	/**
	 * Matches up button handles with the specified backend data set.
	 * Creates, destroys, or moves existing button handles to usefully match the updated data.
	 * Preserves user selection and locking settings.
	 * @param line The line to match.
	 */
	protected final void matchHandlesToLine(Iterable<Coordinate> line) {
		// Re-entrant calls made during a rebuild, such as from callbacks fired by
		// setSelectedVertex, return at once. The finally block clears the flag even when the
		// rebuild throws.
		if(interlock_matchHandles) {
			return;
		}
		interlock_matchHandles = true;
		
		try {
			/* Determine the existing/old button handles */
			VertexHandleButtonGroup oldVHBGroup = buttongroups.isEmpty() ? null : buttongroups.get(0);
			
			/* Determine which points were selected, if any */
			int previouslySelectedIndex = -1;
			// Only the position within the group is kept. The handles themselves are replaced, so
			// the same index is looked up in the new group.
			if(getSelectedVertex() != null) {
				previouslySelectedIndex = getSelectedVertex()
						.getVertexHandleButtonGroup().indexOf(getSelectedVertex());
			}
			
			/* Clear all existing vertex buttons*/
			clear();
			
			/* Set up new vertex handles */
			VertexHandleButtonGroup.Linear group = new VertexHandleButtonGroup.Linear();
			buttongroups.add(group);
			
			for (Coordinate c : line) {
				VertexHandleButton b = new VertexHandleButton(
										this,
										group);
				b.setCoordinate(c);
				
				group.add(b);
				buttonsInMapEditor.add(b);
				inMapEditorComponent.add(b);
				
				/* Transfer previous settings from old button to new one */
				if(oldVHBGroup != null) {
					// The old handle is matched by coordinate. It is removed once matched so a
					// repeated coordinate cannot pass the same lock setting to two new handles.
					VertexHandleButton oldB = oldVHBGroup.get(c);
					
					if(oldB != null) {
						b.setSpecialLocked(oldB.isSpecialLocked());
						oldVHBGroup.remove(oldB);
					}
				}
			}

			/* Restore button selection */
			if(previouslySelectedIndex != -1) {
				// The index is clamped to the new length. For example, index 7 on a line now
				// holding 5 points selects index 4.
				if(previouslySelectedIndex >= group.size()) {
					previouslySelectedIndex = group.size() - 1;
				}
				setSelectedVertex(group.get(previouslySelectedIndex));
			}
	
			/* Rebuild the MapEditor */
			inMapEditorComponent.revalidate();
			inMapEditorComponent.repaint();
		}
		
		finally {
			interlock_matchHandles = false;
		}
	}
	
	/**
	 * Matches up button handles with the specified backend data set.
	 * Creates, destroys, or moves existing button handles to usefully match the updated data.
	 * Preserves user selection.
	 * @param path The path to match.
	 */
	protected final void matchHandlesToPath(Path path) {
		if(interlock_matchHandles) {
			return;
		}
		interlock_matchHandles = true;
		
		try {
			/* Determine which points were selected, if any */
			int previouslySelectedIndex = -1;
			if(getSelectedVertex() != null) {
				previouslySelectedIndex = getSelectedVertex()
						.getVertexHandleButtonGroup().indexOf(getSelectedVertex());
			}
			
			/* Clear all existing vertex buttons*/
			clear();
			
			/* Set up new vertex handles */
			VertexHandleButtonGroup.Linear group = new VertexHandleButtonGroup.Linear();
			buttongroups.add(group);
			
			for (Coordinate c : path.getPathAsCoordinates()) {
				VertexHandleButton b = new VertexHandleButton(
										this,
										group);
				b.setCoordinate(c);
	
				group.add(b);
				buttonsInMapEditor.add(b);
				inMapEditorComponent.add(b);
			}
	
			/* Restore button selection */
			if(previouslySelectedIndex != -1) {
				if(previouslySelectedIndex >= group.size()) {
					previouslySelectedIndex = group.size() - 1;
				}
				setSelectedVertex(group.get(previouslySelectedIndex));
			}
	
			/* Rebuild the MapEditor */
			inMapEditorComponent.revalidate();
			inMapEditorComponent.repaint();
		}
		
		finally {
			interlock_matchHandles = false;
		}
	}
	
	/**
	 * Matches up button handles with the specified backend data set.
	 * Creates, destroys, or moves existing button handles to usefully match the updated data.
	 * Preserves user selection.
	 * @param regions The regions to match.
	 */
	protected final void matchHandlesToRegions(Iterable<Region> regions) {
		if(interlock_matchHandles) {
			return;
		}
		interlock_matchHandles = true;
		
		try {
			/* Determine which regions and which points were selected, if any */
			int previouslySelectedIndex = -1;
			Region previouslySelectedRegion = null;
			if(getSelectedVertex() != null) {
				previouslySelectedIndex = getSelectedVertex()
						.getVertexHandleButtonGroup().indexOf(getSelectedVertex());
				// A region is recorded only for cyclic groups. Any other group leaves it null, so
				// the index goes to the first region.
				if(getSelectedVertex().getVertexHandleButtonGroup() instanceof VertexHandleButtonGroup.Cyclic) {
					previouslySelectedRegion = 
							((VertexHandleButtonGroup.Cyclic)
								getSelectedVertex().getVertexHandleButtonGroup())
									.getRegion();
				}
			}
			
			/* Clear all existing vertex buttons*/
			clear();
			
			/* Set up new vertex handles */
			boolean isFirstRegion = true;
			for (Region r : regions) {
				VertexHandleButtonGroup.Cyclic group = new VertexHandleButtonGroup.Cyclic();
				group.setRegion(r.toEditableRegion());
				buttongroups.add(group);
		
				for (Coordinate c : r.getBorderAsCoordinates()) {
					VertexHandleButton b = new VertexHandleButton(
											this,
											group);
					b.setCoordinate(c);
		
					group.add(b);
					buttonsInMapEditor.add(b);
					inMapEditorComponent.add(b);
				}
		
				/* Restore button selection */
				boolean matchPreviouslySelectedRegion =
						(previouslySelectedRegion == null && isFirstRegion) ||
						(previouslySelectedRegion == r);
				// With no recorded region, the index goes to the first region. Otherwise it goes
				// only to the region that is the same instance (==) as the recorded one.
				if(matchPreviouslySelectedRegion  && previouslySelectedIndex != -1) {
					if(previouslySelectedIndex >= group.size()) {
						previouslySelectedIndex = group.size() - 1;
					}
					setSelectedVertex(group.get(previouslySelectedIndex));
				}
				
				isFirstRegion = false;
			}
		
			/* Rebuild the MapEditor */
			inMapEditorComponent.revalidate();
			inMapEditorComponent.repaint();
		}
		
		finally {
			interlock_matchHandles = false;
		}
	}
	
	/**
	 * Matches up button handles with the specified backend data set.
	 * Creates, destroys, or moves existing button handles to usefully match the updated data.
	 * Preserves user selection.
	 * @param centerPoint point to place pattern's center
	 * @param pattern The pattern to match.
	 */
	protected final void matchHandlesToPattern3D(Coordinate centerPoint, Pattern3D pattern) {
		if(interlock_matchHandles) {
			return;
		}
		interlock_matchHandles = true;
		
		try {
			if(pattern == null) {
				// A null pattern just removes all handles and keeps no selection.
				this.clear();
				return;
			}
			
			/* Determine what was selected, if anything */
			int previouslySelectedIndex = -1;
			ElementGroup previouslySelectedNode = null;
			if(getSelectedVertex() != null) {
				// This cast requires the current selection to come from a pattern tree. A handle
				// from any other group kind throws ClassCastException here.
				VertexHandleButtonGroup.Tree group = (VertexHandleButtonGroup.Tree)
						getSelectedVertex().getVertexHandleButtonGroup();
				previouslySelectedIndex = group.indexOf(getSelectedVertex());
				
				previouslySelectedNode = group.getNode();
			}
			
			/* Clear all existing vertex buttons*/
			clear();
			
			/* Set up new vertex handles */
			VertexHandleButtonGroup.Tree group = new VertexHandleButtonGroup.Tree();
			buttongroups.add(group);
			
			/* Recursively add tree hierarchy */
			matchHandlesToPattern3DElement_Recursion(
					centerPoint,
					pattern.getElements(),
					group);
	
			/* Restore button selection */
			if(previouslySelectedIndex != -1) {
				try {
					VertexHandleButtonGroup.Tree selectedgroup = group;
					
					if(previouslySelectedNode != null) {
						// The previous node is found by identity. If the same ElementGroup
						// instance is no longer in the pattern, the selection falls back to the
						// root group. When several groups match, the last one wins.
						for(VertexHandleButtonGroup g : buttongroups) {
							VertexHandleButtonGroup.Tree gtree = 
									(VertexHandleButtonGroup.Tree)g;
							
							if(gtree.getNode() == previouslySelectedNode) {
								selectedgroup = gtree;
							}
						}
					}
					
					if(previouslySelectedIndex >= selectedgroup.size()) {
						previouslySelectedIndex = selectedgroup.size() - 1;
					}					
					// An empty target group clamps the index to -1, so nothing is selected.
					if(previouslySelectedIndex != -1) {
						setSelectedVertex(selectedgroup.get(previouslySelectedIndex));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	
			/* Rebuild the MapEditor */
			inMapEditorComponent.revalidate();
			inMapEditorComponent.repaint();
		}
		
		finally {
			interlock_matchHandles = false;
		}
	}

	/**
	 * Walks the element tree and adds each element's offset to centerPoint. A non-empty
	 * PrimitiveGroup becomes one selector handle in its own group. Other groups recurse with a new
	 * child group. Plain elements get a handle in the current group.
	 */
	private void matchHandlesToPattern3DElement_Recursion(
			Coordinate centerPoint,
			Iterable<Element3D> elements,
			VertexHandleButtonGroup.Tree group) {
		
		for(Element3D element : elements) {
			if(element instanceof ElementGroup) {
				ElementGroup n = (ElementGroup)element;
				
				// Empty groups get neither a handle nor a group entry.
				if(n.elements.isEmpty()) {
					continue;
				}
				
				if(n instanceof PrimitiveGroup) {
					VertexHandleButtonGroup.Tree group2 = new VertexHandleButtonGroup.Tree();
					group2.setNode(n);
					buttongroups.add(group2);
					
					Coordinate c = new Coordinate(centerPoint);
					c.add(n);
					
					VertexElement3DSelectorButton b = new VertexElement3DSelectorButton(
							element,
							this,
							group2);
					
					b.setCoordinate(c);
					
					group2.add(b);
					buttonsInMapEditor.add(b);
					inMapEditorComponent.add(b);
				} else {
					VertexHandleButtonGroup.Tree group2 = new VertexHandleButtonGroup.Tree();
					group2.setNode(n);
					buttongroups.add(group2);
					
					this.matchHandlesToPattern3DElement_Recursion(centerPoint, n.elements, group2);
				}
			} else {
				Coordinate c = new Coordinate(centerPoint);
				c.add(element);
				
				VertexElement3DSelectorButton b = new VertexElement3DSelectorButton(
						element,
						this,
						group);
				
				b.setCoordinate(c);
				
				group.add(b);
				buttonsInMapEditor.add(b);
				inMapEditorComponent.add(b);
			}
		}
	}
	
	/**
	 * Matches up button handles with the specified backend data set.
	 * Creates, destroys, or moves existing button handles to usefully match the updated data.
	 * Preserves user selection.
	 * @param centerPoint point to place footprint's center
	 * @param footprint The footprint to match. null not allowed.
	 */
	protected final void matchHandlesToPattern3DFootprint(Coordinate centerPoint, Polygon footprint) {
		if(interlock_matchHandles) {
			return;
		}
		interlock_matchHandles = true;
		
		try {
			/* Determine which points were selected, if any */
			int previouslySelectedIndex = -1;
			if(getSelectedVertex() != null) {
				previouslySelectedIndex = getSelectedVertex()
						.getVertexHandleButtonGroup().indexOf(getSelectedVertex());
			}
			
			/* Clear all existing vertex buttons*/
			this.clear();
			
			/* Set up new vertex handles */
			VertexHandleButtonGroup.Cyclic group = new VertexHandleButtonGroup.Cyclic();
			buttongroups.add(group);
			
			PathIterator pi = footprint.pointsAsPath2D.getPathIterator(new AffineTransform());
			float[] point_in_meters = new float[6];
			VertexHandleButton last = null;
			while(!pi.isDone()) {
				pi.currentSegment(point_in_meters);
				
				// The path points are metre offsets from the centre, placed at height 0.
				CoordinateRelativePosition crp = new CoordinateRelativePosition(point_in_meters[0],point_in_meters[1], 0);
				
				Coordinate c = new Coordinate(centerPoint);
				c.add(crp);
								
				VertexHandleButton b = new VertexHandleButton(
						this,
						group);
				b.setCoordinate(c);
	
				group.add(b);
				buttonsInMapEditor.add(b);
				// Index 0 puts each handle at the top of the Swing z-order, above earlier
				// children.
				inMapEditorComponent.add(b,0);
				
				last = b;
				
				pi.next();
			}
			
			/* Remove last button as it is not needed */
			group.remove(last);
			inMapEditorComponent.remove(last);
			
			/* Restore button selection */
			if(previouslySelectedIndex >= group.size()) {
				previouslySelectedIndex = group.size() - 1;
			}
			if(previouslySelectedIndex != -1) {
				setSelectedVertex(group.get(previouslySelectedIndex));
			}
	
			/* Rebuild the MapEditor */
			inMapEditorComponent.revalidate();
			inMapEditorComponent.repaint();
		}
		
		finally {
			interlock_matchHandles = false;
		}
	}
	
	
	/* 
	 * Vertex handle selection 
	 */

	private VertexHandleButton selectedVertex = null;
	private ArrayList<VertexHandleButton> selectedVerticies = new ArrayList<VertexHandleButton>();
	private ArrayList<JComponent> auxiliaryComponents = new ArrayList<JComponent>();
	
	public final synchronized void setSelectedVertex(VertexHandleButton newVertex) {
		/* Avoid unnecessary work */
		if(selectedVertex == newVertex) {
			return;
		}
		
		/* See if we are locked up in an intro- or extra-recursive lock */
		if(selection_interlock) {
			return;
		}
		
		/* Intralock */
		selection_interlock = true;
		
		clearSelection();
		
		selectedVertex = newVertex;
		
		if(selectedVertex != null) {
			selectedVerticies.add(newVertex);
		}
		
		// Before the editor has a display position, the selection is stored but the handle is not
		// highlighted, not focused and gets no auxiliary widgets.
		if(selectedVertex != null &&
				inMapEditor.getDisplayPosition() != null) { //JComponent has not yet been displayed so coordToScreen can't work yet.
			
			selectedVertex.setSelected(true);
			
			selectedVertex.requestFocusInWindow();
			
			configureAuxiliaryComponents(newVertex);
		}
		
		try {
			handleVertexSelectionChange();
		} catch (Exception e) {
			e.printStackTrace();
			// TODO: Give a more gracful error
		}

		selection_interlock = false;
	}
	
	private boolean selection_interlock = false;
	
	public final void setSelectedVertex(int index_global) {
		// An out-of-range index falls back to the first handle.
		if(index_global < 0 || index_global > buttonsInMapEditor.size()-1) {
			index_global = 0;
		}

		buttonsInMapEditor.get(index_global);
		
		clearSelection();
		
		selectedVertex = buttonsInMapEditor.get(index_global);
		
		if(selectedVertex != null) {
			selectedVerticies.add(selectedVertex);
		}
		
		if(selectedVertex != null &&
				inMapEditor.getDisplayPosition() != null) { //JComponent has not yet been displayed so coordToScreen can't work yet.
			
			selectedVertex.setSelected(true);
			
			selectedVertex.requestFocusInWindow();
			
			try {
				configureAuxiliaryComponents(selectedVertex);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			handleVertexSelectionChange();
		} catch (Exception e) {
			e.printStackTrace();
			// TODO: Give a more gracful error
		}
	}
	
	
	public final VertexHandleButton getSelectedVertex() {
		return selectedVertex;
	}
	
	public final Iterable<VertexHandleButton> getSelectedVerticies() {
		return selectedVerticies;
	}
	
	/**
	 * With zero or one entry, the primary vertex is returned. Otherwise the earliest entry in the
	 * multi-selection is returned.
	 */
	public final VertexHandleButton getFirstSelectedVertex() {
		if(selectedVerticies.size() > 1) {
			return selectedVerticies.get(0);
		} else {
			return selectedVertex;
		}
	}
	
	public final VertexHandleButton getLastSelectedVertex() {
		if(selectedVerticies.size() > 1) {
			return selectedVerticies.get(selectedVerticies.size()-1);
		} else {
			return selectedVertex;
		}
	}
	
	public final boolean hasMultipleSelectedVerticies() {
		return selectedVerticies.size() > 1;
	}

	public final void addVertexToSelection(VertexHandleButton newVertex) {
		assert(newVertex != null);
		// With nothing selected, this acts as a plain single selection.
		if(selectedVertex == null) {
			setSelectedVertex(newVertex);
			return;
		}
		
		if(!selectedVerticies.contains(newVertex)) {
			selectedVerticies.add(newVertex);
 		}

		// The newest vertex becomes the primary one, and the auxiliary widgets are rebuilt for it.
		selectedVertex = newVertex;
		selectedVertex.setSelected(true);
		selectedVertex.requestFocusInWindow();
		
		clearAuxiliaryComponents();
		
		configureAuxiliaryComponents(newVertex);
	
		try {
			handleVertexSelectionChange();
		} catch (Exception e) {
			e.printStackTrace();
			// TODO: Give a more gracful error
		}
	}
	
	public final void addAllVerticiesUpToThisToSelection(VertexHandleButton newVertex) {
		assert(newVertex != null);
		if(selectedVertex == null) {
			setSelectedVertex(newVertex);
			return;
		}
		
		if(!selectedVerticies.contains(newVertex)) {
			selectedVerticies.add(newVertex);
 		}

		selectedVertex = newVertex;
		selectedVertex.setSelected(true);
		selectedVertex.requestFocusInWindow();
		
		/* Try going both directions - prefer the one with the shortest path to newVertex */
		VertexHandleButtonGroup vhbg = newVertex.getVertexHandleButtonGroup();
		int index = vhbg.indexOf(newVertex);
		
		/* Try clockwise */
		ArrayList<VertexHandleButton> clockwiseList = new ArrayList<VertexHandleButton>();
		// Walks backwards and wraps from index 0 to the last index. The walk stops at newVertex or
		// at any vertex already selected. newVertex is already in the list, so a full loop always
		// stops.
		for(int i=index-1; i>=0; i--) {
			VertexHandleButton vhb = vhbg.get(i);
			
			if(vhb == newVertex || selectedVerticies.contains(vhb)) {
				break;
			}
			
			clockwiseList.add(vhb);
			
			if(i == 0) {
				i = vhbg.size();
			}
		}
		
		/* Try counter-clockwise */
		ArrayList<VertexHandleButton> counterclockwiseList = new ArrayList<VertexHandleButton>();
		// Same walk forwards, wrapping from the last index to 0.
		for(int i=index+1; i<vhbg.size(); i++) {
			VertexHandleButton vhb = vhbg.get(i);
			
			if(vhb == newVertex || selectedVerticies.contains(vhb)) {
				break;
			}
			
			counterclockwiseList.add(vhb);
			
			if(i == vhbg.size()-1) {
				i = -1;
			}
		}
		
		/* Create shortest list using one of the previous two methods */
		ArrayList<VertexHandleButton> shorterList = 
				clockwiseList.size() < counterclockwiseList.size() ? clockwiseList : counterclockwiseList;
		
		for(VertexHandleButton vhb : shorterList) {
			selectedVerticies.add(vhb);
			vhb.setSelected(true);
		}
		
		clearAuxiliaryComponents();
		
		configureAuxiliaryComponents(newVertex);
	
		try {
			handleVertexSelectionChange();
		} catch (Exception e) {
			e.printStackTrace();
			// TODO: Give a more gracful error
		}
	}
	
	public final void removeVertexFromSelection(VertexHandleButton vertex) {
		if(vertex == null || !selectedVerticies.contains(vertex)) {
			return;
		}
		
		vertex.setSelected(false);
		vertex.setBackground(VertexHandleButton.normalColor);
		
		this.clearAuxiliaryComponents();
		
		selectedVerticies.remove(vertex);
		if(vertex == selectedVertex) {
			selectedVertex = null;
		}
		// The primary vertex falls back to the earliest remaining entry, or stays null when none
		// remain.
		if(!selectedVerticies.isEmpty()) {
			selectedVertex = selectedVerticies.get(0);
			
			this.configureAuxiliaryComponents(selectedVerticies.get(0));
		}
	
		try {
			handleVertexSelectionChange();
		} catch (Exception e) {
			e.printStackTrace();
			// TODO: Give a more gracful error
		}
	}
	
	public final void clearSelection() {
		if(selectedVertex != null) {
			selectedVertex.setSelected(false);
			selectedVertex.setBackground(VertexHandleButton.normalColor);
			
			selectedVertex = null;
		}
		
		if(!selectedVerticies.isEmpty()) {
			for(VertexHandleButton b : selectedVerticies) {
				b.setSelected(false);
				b.setBackground(VertexHandleButton.normalColor);
			}
			selectedVerticies.clear();
		}
		
		this.clearAuxiliaryComponents();
		
		try {
			handleVertexSelectionChange();
		} catch (Exception e) {
			e.printStackTrace();
			// TODO: Give a more gracful error
		}
	}

	private void configureAuxiliaryComponents(VertexHandleButton v) {
		if(v == null) {
			return;
		}
		
		try {
			Iterable<JComponent> aux = getConfiguredAuxiliaryComponents(v);
			
			if(aux == null) {
				return;
			}
			
			for(JComponent c : aux) {
				// Index 0 keeps auxiliary widgets above the handles.
				inMapEditorComponent.add(c, 0);
				auxiliaryComponents.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// TODO: Give a more gracful error
		}
		
		// The editor is activated even when no auxiliary widgets were produced or their creation
		// threw.
		inMapEditor.setActive(true);
		
		inMapEditorComponent.revalidate();
		inMapEditorComponent.repaint();
	}
	
	private void clearAuxiliaryComponents() {
		if(!auxiliaryComponents.isEmpty()) {
			for(JComponent c : auxiliaryComponents) {
				inMapEditorComponent.remove(c);
			}
			auxiliaryComponents.clear();
		}
	}
	
	
	/* 
	 * Moving selected verticies
	 */
	
	public void moveSelectedVertexHandles(int dx, int dy) {
		if(dx == 0 && dy == 0) {
			return;
		}
		
		clearAuxiliaryComponents();
		
		for(VertexHandleButton vhb : getSelectedVerticies()) {
			Coordinate coordinate = vhb.getCoordinate();
			
			// dx and dy are screen pixels scaled by the zoom. Screen y grows downward, so latitude
			// is decreased. For example, dx = 3 at zoom 0.001 adds 0.003 to longitude. The
			// coordinate object is changed in place.
			coordinate.longitude += dx*getDisplayPosition().getZoom();
			coordinate.latitude -= dy*getDisplayPosition().getZoom();
			
			vhb.setCoordinate(coordinate);
			
			this.handleVertexCoordinateChange(vhb);
		}
		
		configureAuxiliaryComponents(getSelectedVertex());
	}
	
	
	/* 
	 * Adding new vertex handles into the data stream 
	 */
	public void addVertexToData(int indexAtWhichToAdd, Coordinate c) {
		// Defaults to the region case. It requires a selected vertex whose group is cyclic.
		addVertexToRegion(indexAtWhichToAdd, c);
	}
	
	/**
	 * Not yet implemented; always throws an UnsupportedOperationException.
	 * @param indexAtWhichToAdd index at which to place the vertex
	 * @param c coordinate of vertex
	 */
	protected final void addVertexToLine(int indexAtWhichToAdd, Coordinate c) {
		throw new UnsupportedOperationException("addVertexToLine() not yet implemented.");
	}
	
	/**
	 * Not yet implemented; always throws an UnsupportedOperationException.
	 * @param indexAtWhichToAdd index at which to place the vertex
	 * @param c coordinate of vertex
	 */
	protected final void addVertexToPath(int indexAtWhichToAdd, Coordinate c) {
		throw new UnsupportedOperationException("addVertexToPath() not yet implemented.");
	}
	
	/**
	 * Adds a specified vertex to the region of the selected vertex's group.
	 * Places the new vertex at the specified index.
	 * @param indexAtWhichToAdd index at which to place the vertex
	 * @param c coordinate of vertex
	 */
	protected final void addVertexToRegion(int indexAtWhichToAdd, Coordinate c) {
		// Needs a non-null selected vertex in a Cyclic group. Otherwise this throws
		// NullPointerException or ClassCastException.
		Region.Editable region = ((VertexHandleButtonGroup.Cyclic)
									getSelectedVertex().getVertexHandleButtonGroup())
										.getRegion();
		region.addBorderCoordinate(c, indexAtWhichToAdd);
	}
	
	
	/* 
	 * Misc. interaction with UI components
	 */
	
	public boolean isEmpty() {
		return buttonsInMapEditor.isEmpty();
	}
	
	public void clear() {
		this.clearAuxiliaryComponents();
		
		for(VertexHandleButton b : buttonsInMapEditor) {
			try {
				inMapEditorComponent.remove(b);
			} catch (IllegalArgumentException iae) {
				// TODO: Solve z-order errors in removing elements
				inMapEditorComponent.remove(b);
			}
		}
		
		// Selection state is not reset here. Callers that rebuild reuse the old selection index.
		buttonsInMapEditor.clear();
		buttongroups.clear();		
	}
	
	public int indexOf_Global(VertexHandleButton v) {
		return buttonsInMapEditor.indexOf(v);
	}
	
	public int indexOf_Group(VertexHandleButton v) {
		// With at most one group, the global index equals the group index.
		if(buttongroups.isEmpty() ||
				buttongroups.size() <= 1) {
			return indexOf_Global(v);
		}
		
		if(v.getVertexHandleButtonGroup() != null) {
			return v.getVertexHandleButtonGroup().indexOf(v);
		}
		
		else {
			for(VertexHandleButtonGroup group: buttongroups) {
				int i = group.indexOf(v);
				
				if(i >= 0) {
					return i;
				}
			}
			
			return -1;
		}
	}
	
	
	/* 
	 * Accessors
	 */
	
	public DisplayPosition getDisplayPosition() {
		return inMapEditor.getDisplayPosition();
	}
	
	public RRObject object() {
		return inMapEditor.getObject();
	}
	
	public InMapEditor editor() {
		return inMapEditor;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<VertexHandleButtonGroup> buttongroups() {
		return buttongroups;
	}
}
