package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.object.edit.VertexHandleButtonGroup;
import org.cymetix.manager.object.edit.VertexHandleManager;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 * Toolbar action that replaces part of the selected territory's border with the edge of an
 * overlapping territory of the same type, after the user picks a candidate and confirms.
 */
public class VertexTrimAction extends ToolButtonAction {
	
	private static final ImageIcon jTrimDialogIcon =
			new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/trim.png"));
	
	private final RRObjectType type;
	private final VertexHandleManager vhManager;
	private final TrimHighlightListener listener;
	private final JComponent c;
	
	/*-*
	 * Constructor for a object trim editor action button.
	 *  - 'vhManager' is the vertex that is being manipulated.
	 *  - 'c' is the parent component for alerts.
	 *  - 'listener' listens to request selected coordinates that
	 *     should be highlighted. 
	 */
	public VertexTrimAction(String command, ToolIcon icon, String tooltip,
			RRObjectType type, VertexHandleManager vhManager, JComponent c,
			TrimHighlightListener listener) {
		super(command, icon, tooltip);
		this.type = type;
		this.vhManager = vhManager;
		this.listener = listener;
		this.c = c;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		
		final RRObject self = vhManager.object();
		// The selected vertex must belong to a VertexHandleButtonGroup.Cyclic; any other group
		// fails the cast.
		final Region.Editable this_start_r = ((VertexHandleButtonGroup.Cyclic)
				vhManager.getSelectedVertex().getVertexHandleButtonGroup()).getRegion();
		final Coordinate this_start_c = vhManager.getSelectedVertex().getCoordinate();
		final int this_start_i = vhManager.getSelectedVertex()
				.getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
		listener.getData();
		
		// Pairs another object with its territory data on the listener's date.
		class Candidate {
			RRObject o;
			TerritoryData td;
			public Candidate(RRObject o, TerritoryData td) {
				this.o = o;
				this.td = td;
			}
		};
		// Keeps other objects of the same type whose territory has more than 3 border coordinates
		// and contains the selected vertex.
		List<Candidate> candidates =
				RRObject.all(listener.getDate()).parallel()
				.filter(o -> o != self)
				.filter(o -> o.type() == type)
				.filter(o -> o.stateOn(listener.getDate()).location() != null &&
						o.stateOn(listener.getDate()).location() instanceof TerritoryData)
				.map(o -> new Candidate(o, (TerritoryData)o.stateOn(listener.getDate()).location()))
				.filter(can -> can.td.getNumberOfBorderCoordinates() > 3)
				.filter(can -> can.td.contains(this_start_c))
				.toList();
		// Without an overlap, the message is shown and neither trimPerformed nor trimCanceled is
		// called.
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(c,
					"No overlapping border found.\n" + 
					"Try putting a single border point\n" + 
					"across the other border.\n" + 
					"See the online tutorial for help.");
			return;
		}
		
		// By default, select 1st item
		Candidate candidate = candidates.get(0);
		
		// If multiple objects were found, prompt the user which to use.
		if (candidates.size() > 1) {
			final ImageIcon icon = new ImageIcon(type.icon());
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(new JLabel("<html><body>Multiple " +
					type.pluralName().toLowerCase() +
					" were found to overlap. Select the best to use:"));
			ButtonGroup bg = new ButtonGroup();
			for (Candidate cand : candidates) {
				JRadioButton jRB = new JRadioButton(cand.o.name().getReferenceSpelling(), cand == candidate);
				jRB.getModel().setActionCommand(cand.o.name().getReferenceSpelling());
				bg.add(jRB);
				p.add(jRB);
				// At most five choices are offered.
				if (bg.getButtonCount() >= 5)
					break;
			}
			String[] options = { "Select", "Cancel" };
			int returnVal = JOptionPane.showOptionDialog(
					null, p, "Confirm", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
			// Index 1 is "Cancel". It leaves without any listener callback.
			if (returnVal == 1)
				return;
			// The choice is matched back by reference spelling. If names are shared, the first
			// match wins. With no match, the default stays.
			candidate = candidates.stream().filter(cand -> cand.o.name().getReferenceSpelling().equals(
					bg.getSelection().getActionCommand())).findFirst().orElse(candidate);
		}
		
		// Calculate the intersection with this object's geometry
		List<Coordinate> this_i = this_start_r.getIntersection(candidate.td.getMainRegion(), this_start_i);
		// Calculate the edges for the other region that will be used
		List<Coordinate> other_i = candidate.td.getMainRegion().toEditableRegion().getIntersection(this_start_r, 0);
		
		// And check if it is empty
		if (other_i.isEmpty()) {
			// Only the other border's edge is checked here. Without it there is nothing to insert.
			JOptionPane.showMessageDialog(c,
					"No overlapping border found.\n" + 
					"Try putting a single border point\n" + 
					"across the other border.\n" + 
					"See the online tutorial for help.");
			return;
		}
		
		// Highlight the edge first, so it is visible while the confirm dialog is open.
		listener.highlight(other_i);
		Object[] values = new Object[]{"Trim", "Cancel"};
		JOptionPane optionPane = new JOptionPane("Do you wish to trim this border\n"
				+ "to the red indicated edge of\n"
				+ "the adjascent border?\n\n"
				+ other_i.size() + " vertices",
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
				jTrimDialogIcon, values, values[0]);
		JDialog dialog = optionPane.createDialog(null, "Confirm Trim");
		// Centred across c's width and 180 px up from c's height.
		dialog.setLocation((c.getWidth()/2)-(dialog.getWidth()/2), c.getHeight()-180);
		dialog.setModal(true);
		dialog.setVisible(true);
		// getValue returns the chosen option object itself, so identity works. Closing the dialog
		// counts as cancel.
		if (optionPane.getValue() == values[0]) {
			
			// Replace this border coordinates with the other border edge
			this_start_r.addBorderCoordinate(other_i, this_start_i);
			// The insert runs first because this_start_i was taken from the unmodified border.
			// Only after it are this object's overlapping coordinates removed.
			this_start_r.removeBorderCoordinate(this_i);
			
			listener.trimPerformed();
		}
		else
			listener.trimCanceled();
	}
	
	private class TrimData{
		
		Iterable<Coordinate> toAdd = null;
		Iterable<Coordinate> toRemove = null;
		
	}
	
	/**
	 * A trim highlighting listener. A method of this class is used by the
	 * object editor action button to let a client display a red highlight
	 * to the user (to indicate a location on the map where the trim will
	 * remove the border, revealing a coordinate that is a part of the
	 * other object.
	 */
	public static interface TrimHighlightListener {
		
		public TerritoryData getData();
		
		public CalendarDate getDate();
		
		/**
		 * Fired by the trim action listener.
		 */
		public void highlight(java.util.List<Coordinate> onCoordinates);
		
		/**
		 * Fired when the trim action has completed and decided to proceed.
		 * The caller should rebuild and repaint from baseline if needed.
		 */
		public void trimPerformed();
		
		/**
		 * Fired when the trim action has completed and decided to abort
		 * and restore the original data. The caller should restore the
		 * data and repaint.
		 */
		public void trimCanceled();
	}
	
}
