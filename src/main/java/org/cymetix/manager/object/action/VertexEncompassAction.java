/*
 * Grows the selected region's border so that it also covers a neighbouring territory of the same
 * object type that contains the selected vertex. On activation it searches all objects on the
 * listener's date for such territories and lets the user pick one when several match. It then asks
 * the listener to highlight the union border. After confirmation it rewrites the region's border
 * and resyncs the vertex handles. The EncompassHighlightListener supplies the date and is told
 * whether the encompass was performed or canceled.
 */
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

public class VertexEncompassAction extends ToolButtonAction {

	private static final ImageIcon jTrimDialogIcon = new ImageIcon(
			Source.getIcon("/org/cymetix/manager/palette/iconset1/trim.png"));
	

	/**
	 * Callbacks the map view provides: the date for the lookup, drawing of the proposed union, and
	 * notice of the user's final choice.
	 */
	public interface EncompassHighlightListener {
		TerritoryData getData();
		CalendarDate getDate();
		void highlight(List<Coordinate> union);
		void encompassPerformed();
		void encompassCanceled();
	}
	
	private final RRObjectType type;
	private final VertexHandleManager vhManager;
	private final EncompassHighlightListener listener;
	private final JComponent c;
	
	public VertexEncompassAction(String command, ToolIcon icon, String tooltip,
								 RRObjectType type,
								 VertexHandleManager vhManager,
								 JComponent c,
								 EncompassHighlightListener listener) {
		super(command, icon, tooltip);
		this.type = type;
		this.vhManager = vhManager;
		this.listener = listener;
		this.c = c;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		final RRObject self = vhManager.object();
		// The selected vertex's button group is cast to Cyclic to reach its editable region, the
		// one whose border gets replaced.
		final Region.Editable this_start_r = ((VertexHandleButtonGroup.Cyclic)vhManager.getSelectedVertex().getVertexHandleButtonGroup()).getRegion();
		final Coordinate this_start_c = vhManager.getSelectedVertex().getCoordinate();
		
		listener.getData();
		
		final class Candidate {
			RRObject o; TerritoryData td;
			public Candidate(RRObject o, TerritoryData td) {
				this.o = o; this.td = td;
			}
		}
		
		// Candidates are other objects of the same type whose location on the date is
		// TerritoryData with more than 3 border points and that contain the selected vertex.
		List<Candidate> candidates = RRObject.all(listener.getDate())
				.parallel()
				.filter(o -> o != self)
				.filter(o -> o.type()==type)
				.filter(o -> o.stateOn(listener.getDate()).location() != null)
				.filter(o -> o.stateOn(listener.getDate()).location() instanceof TerritoryData)
				.map(o -> new Candidate(o, (TerritoryData)o.stateOn(listener.getDate()).location()))
				.filter(can -> can.td.getNumberOfBorderCoordinates() > 3)
				.filter(can -> can.td.contains(this_start_c))
				.toList();
				
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(c, "No overlapping territory found.\nTry putting a single border point\ninto another territory.\nSee the online tutorial for help.");
			return;
		}
		
		Candidate candidate = candidates.get(0);
		
		// At most 5 radio buttons are shown, with the first candidate preselected; the loop stops
		// once the group holds 5, so later candidates cannot be picked.
		if (candidates.size()>1) {
			ImageIcon icon = new ImageIcon(type.icon());
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(new JLabel("<html><body>Multiple "+type.pluralName().toLowerCase()+" were found to overlap. Select the best to use:"));
			ButtonGroup bg = new ButtonGroup();
			for (Candidate cand : candidates) {
				JRadioButton jRB = new JRadioButton(cand.o.name().getReferenceSpelling(),(cand==candidate));
				jRB.getModel().setActionCommand(cand.o.name().getReferenceSpelling());
				bg.add(jRB); p.add(jRB);
				if (bg.getButtonCount()>=5) break;
			}
			String[] options = {"Select", "Cancel"};
			int returnVal = JOptionPane.showOptionDialog(null,
				    p,
				    "Confirm",
				    JOptionPane.OK_CANCEL_OPTION,
				    JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
			// index 1 is the "Cancel" option
			if (returnVal==1)
				return;
			// The chosen button is mapped back by reference spelling, taking the first candidate
			// with that spelling and keeping the default if none matches.
			candidate = candidates.stream().filter(cand -> cand.o.name()
					.getReferenceSpelling().equals(bg.getSelection().getActionCommand()))
					.findFirst().orElse(candidate);
		}
		
		List<Coordinate> union = this_start_r.getUnionEncompassing(candidate.td.getMainRegion());
		listener.highlight(union);
		Object[] values = {"Encompass","Cancel"};
		JOptionPane optionPane = new JOptionPane("Do you wish to encompass both borders\nin the new red border?",
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
				jTrimDialogIcon, values, values[0]);
		JDialog dialog = optionPane.createDialog(null, "Confirm Encompass");
		// Position comes from c's size: horizontally centered on c's width and 180 pixels above
		// its height.
		dialog.setLocation(
	            c.getWidth()/2-dialog.getWidth()/2,
	            c.getHeight()-180);
		dialog.setModal(true);
		dialog.setVisible(true);
		
		// Any other outcome, including closing the dialog, counts as a cancel.
		if (optionPane.getValue()==values[0]) {
			this_start_r.resetBorder();
			this_start_r.addBorderCoordinate(union);
			// The handles must be rebuilt after the border swap so they match the new vertices.
			vhManager.matchHandlesToData();
			listener.encompassPerformed();
		} else {
			listener.encompassCanceled();
		}
	}

}
