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
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.object.edit.VertexHandleManager;
import org.cymetix.manager.util.ToolButtonAction;
import org.cymetix.manager.util.ToolIcon;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * Toolbar action that moves the selected route vertex onto the nearest point of another route of
 * the same type, after the user picks a candidate and confirms.
 */
public class VertexSnapAction extends ToolButtonAction {
	
	private static final ImageIcon jTrimDialogIcon =
			new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/trim.png"));
	
	private final RRObjectType type;
	private final VertexHandleManager vhManager;
	private final SnapHighlightListener listener;
	private final JComponent c;
	
	private double sensitivityInMeters;
	
	/*-*
	 * Constructor for a object snap editor action button.
	 *  - 'vhManager' is the vertex that is being manipulated.
	 *  - 'c' is the parent component for alerts.
	 *  - 'listener' listens to request selected coordinates that
	 *     should be highlighted. 
	 */
	public VertexSnapAction(String command, ToolIcon icon, String tooltip,
			RRObjectType type, VertexHandleManager vhManager, JComponent c,
			SnapHighlightListener listener) {
		super(command, icon, tooltip);
		this.type = type;
		this.vhManager = vhManager;
		this.listener = listener;
		this.c = c;
		// Default reach of 5000 m; the other constructor replaces it after delegating here.
		this.sensitivityInMeters = 5000d;
	}
	
	/*-*
	 * Constructor for a object snap editor action button.
	 *  - 'vhManager' is the vertex that is being manipulated.
	 *  - 'c' is the parent component for alerts.
	 *  - 'listener' listens to request selected coordinates that
	 *     should be highlighted. 
	 */
	public VertexSnapAction(String command, ToolIcon icon, String tooltip,
			RRObjectType type, double sensitivityInMeters,
			VertexHandleManager vhManager, JComponent c,
			SnapHighlightListener listener) {
		this(command, icon, tooltip, type, vhManager, c, listener);
		// Assigned after this(...) so it overrides the 5000 m default.
		this.sensitivityInMeters = sensitivityInMeters;
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		
		final RRObject self = vhManager.object();
		final Coordinate vhb_c = vhManager.getSelectedVertex().getCoordinate();
		// Position of the selected vertex in its handle group. It finds the matching coordinate in
		// the listener's route data.
		final int vhb_i = vhManager.getSelectedVertex().getVertexHandleButtonGroup().indexOf(vhManager.getSelectedVertex());
		// This is the coordinate that a snap overwrites. It is taken from the listener's data, not
		// from the vertex handle.
		final Coordinate d_c = listener.getData().route().getCoordinate(vhb_i);
		// One possible target: c is the point on route o nearest to c_reference on the listener's
		// date. Both distances come from an equirectangular projection.
		class Candidate {
			RRObject o;
			Coordinate c;
			Coordinate c_reference; // the reference coordinate associated with this candidate
			public Candidate(RRObject o, Coordinate c_reference) {
				this.o = o;
				// The cast holds because the stream only keeps objects whose location is
				// RouteData.
				this.c = ((RouteData)o.stateOn(listener.getDate()).location()).route()
						.getMinimumDistanceCoordinate(c_reference);
				this.c_reference = c_reference;
			}
			double dist_m() {return Projection.Equirectangular.getDistanceInM(c_reference, c);};
			double dist_rad() {return Projection.Equirectangular.getDistanceAsRadians(c_reference, c);};
		};
		
		// Find the nearest point on every other route of the same type,
		// keeping only those close enough to the selected vertex
		List<Candidate> candidates = // TODO cache and rm ctrl methods? // TODO optimize
				RRObject.all(listener.getDate())
				.parallel()
				.filter(o -> o != self)
				.filter(o -> o.type() == type)
				.filter(o -> o.stateOn(listener.getDate()).location() != null &&
						o.stateOn(listener.getDate()).location() instanceof RouteData)
				.map(o -> new Candidate(o, vhb_c))
				.filter(can -> can.c != null && 
				               can.c != Coordinate.NOWHERE)
				.filter(can -> can.dist_rad() < listener.getZoom()*100d) // TODO expensive?
				.filter(can -> can.dist_m() < sensitivityInMeters)
				.sorted((can1, can2) -> Double.compare(can1.dist_m(), can2.dist_m()))
				.toList();
		// A candidate is kept only if its angular distance is under zoom×100 radians and its
		// metric distance is under sensitivityInMeters. For example, zoom 0.001 caps it at 0.1
		// rad. When nothing is found, neither snapPerformed nor snapCanceled is called.
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(c, "No " +
					type.shortName().toLowerCase() + " near the vertex.");
			return;
		}
		
		// By default, select nearest 1st item to the selected vertex.
		Candidate candidate = candidates.get(0);
		
		// If multiple objects were found, prompt the user which to use.
		if (candidates.size() > 1) {
			final ImageIcon icon = new ImageIcon(type.icon());
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(new JLabel("<html><body>Multiple " +
					type.pluralName().toLowerCase() +
					" were found nearby. Select the best to use:"));
			ButtonGroup bg = new ButtonGroup();
			for (Candidate cand : candidates) {
				JRadioButton jRB = new JRadioButton(cand.o.name().getReferenceSpelling(), cand == candidate);
				jRB.getModel().setActionCommand(cand.o.name().getReferenceSpelling());
				bg.add(jRB);
				p.add(jRB);
				// At most five choices are offered. The list is sorted, so these are the five
				// nearest.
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
			// The choice is matched back by reference spelling. If names are shared, the first and
			// nearest match wins. With no match, the default stays.
			candidate = candidates.stream().filter(cand -> cand.o.name().getReferenceSpelling().equals(
					bg.getSelection().getActionCommand())).findFirst().orElse(candidate);
		}
		
		// Highlight first, so the target point is visible while the confirm dialog is open.
		listener.highlight(candidate.c);
		Object[] values = new Object[]{"Snap", "Cancel"};
		JOptionPane optionPane = new JOptionPane("Do you wish to snap this point\n"
				+ "to " + type.shortName().toLowerCase() + " "
				+ candidate.o.name() + "?",
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
				jTrimDialogIcon, values, values[0]);
		JDialog dialog = optionPane.createDialog(null, "Confirm Snap");
		// Centred across c's width and 180 px up from c's height.
		dialog.setLocation((c.getWidth()/2)-(dialog.getWidth()/2), c.getHeight()-180);
		dialog.setModal(true);
		dialog.setVisible(true);
		// getValue returns the chosen option object itself, so identity works. Closing the dialog
		// counts as cancel.
		if (optionPane.getValue() == values[0]) {
			
			// Snap the reference vertex to the selected vertex
			d_c.latitude = candidate.c.latitude;
			// Latitude, longitude and uncertainty are written into d_c in place. Nothing is
			// redrawn here; snapPerformed leaves that to the caller.
			d_c.longitude = candidate.c.longitude;
			d_c.uncertainty = candidate.c.uncertainty;
			
			listener.snapPerformed();
		}
		else
			listener.snapCanceled();
	}
	
	/**
	 * A snap highlighting listener. A method of this class is used by the
	 * object editor action button to let a client display a highlight
	 * to the user (to indicate the location on the map of the other
	 * object that the vertex will be snapped to).
	 */
	public static interface SnapHighlightListener {
		
		/**
		 * Route data whose coordinate at the selected vertex's index is overwritten by a snap.
		 */
		public RouteData getData();
		
		public CalendarDate getDate();
		
		/**
		 * Scales the angular search bound: zoom×100 radians.
		 */
		public double getZoom();
		
		/**
		 * Fired by the snap action listener.
		 */
		public void highlight(Coordinate highlightedCoordinate);
		
		/**
		 * Fired when the snap action has completed and decided to proceed.
		 * The caller should rebuild and repaint from baseline if needed.
		 */
		public void snapPerformed();
		
		/**
		 * Fired when the snap action has completed and decided to abort
		 * and restore the original data. The caller should restore the
		 * data and repaint.
		 */
		public void snapCanceled();
	}
	
}
