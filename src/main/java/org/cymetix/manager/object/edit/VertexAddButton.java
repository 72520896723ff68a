package org.cymetix.manager.object.edit;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;

import org.cymetix.api.data.Coordinate;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.VertexHandleButtonGroup.Direction;

/** This is a button that appears between two verticies (either {@link VertexHandleButton} or {@link VertexElement3DSelectorButton}
 * and adds a new vertex when clicked.
 */
public class VertexAddButton extends JButton // Creates a new button to insert a new vertex.
{
	/** The coordinate of the new vertex. */
	final Coordinate c;

	/** The {@link DisplayPosition}. */
	final DisplayPosition dp;

	/** Creates a new button to insert a new vertex somewhere in the direction indicated by the given direction.
	 * If there is no neighbour in that direction, the opposite neighbour is mirrored, or a point to the east is used.
	 * @param vertex The VertexHandleButton that we're building this vertex off of.
	 * @param direction The direction to insert the new vertex.
	 */
	public VertexAddButton(final VertexHandleButton vertex, final Direction direction) // Constructor
	{
		// The manager's display position is captured once here; addNotify places the button with
		// it and never re-reads the manager.
		final VertexHandleManager vhManager = vertex.getVertexHandleManager();
		dp = vhManager.getDisplayPosition();
		final Coordinate c1 = vertex.getCoordinate();
		// For a Linear group this is null at either end of the path; Cyclic and Tree groups wrap
		// around instead.
		Coordinate c2 = vertex.getVertexHandleButtonGroup().getAdjacentCoordinate(vertex, direction);

		if (c2 == null) {
			c2 = vertex.getVertexHandleButtonGroup().getAdjacentCoordinate(vertex, direction.reverse());
			if (c2 == null) {
				// we have no adjacent point here...
				c2 = new Coordinate(c1.latitude, c1.longitude + 100 * dp.getZoom());

			} else {
				// mirror the neighbour on the opposite side
				final double dlat = c2.latitude - c1.latitude;
				// Mirror the opposite neighbour through c1: with c1 (10, 20) and that neighbour at
				// (12, 26), c2 becomes (8, 14).
				final double dlon = c2.longitude - c1.longitude;
				c2 = new Coordinate(c1.latitude - dlat, c1.longitude - dlon);
			}
		}

		// The new vertex sits half way between c1 and c2; continuing the mirror example gives (9,
		// 17).
		this.c = new Coordinate((c1.latitude + c2.latitude) / 2, (c1.longitude + c2.longitude) / 2);

		setToolTipText("Add a new vertex in the " + direction.toString().toLowerCase() + " direction.");
		setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		setBackground(VertexHandleButton.normalColor.brighter().brighter());
		setContentAreaFilled(true);
		setFocusPainted(false); // no focus rectangle
		setOpaque(true);
		setMargin(new Insets(2, 2, 2, 2));
		// Only the 8x8 size matters; addNotify replaces the location so the button is centred on
		// c.
		setBounds(400, 200, 8, 8);
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e) {
				handleClick(vertex, c, direction);
			}
		});
	}

	@Override
	public final void paintComponent(final Graphics g) // Paints the button
	{
		super.paintComponent(g); // delegate...
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	@Override
	public final void addNotify() // Controls notification
	{
		// Map offset divided by zoom gives pixels from the view centre. With zoom 0.5, an offset
		// of 10, parent width 800 and width 8, x = 20 + 400 - 4 = 416.
		final double x = (c.longitude - dp.getLongitude()) / dp.getZoom() + getParent().getWidth() / 2
				- getWidth() / 2;
		// Latitude is negated because screen y grows downward.
		final double y = -(c.latitude - dp.getLatitude()) / dp.getZoom() + getParent().getHeight() / 2
				- getHeight() / 2;
		setLocation((int) x, (int) y);
		super.addNotify();
	}

	/** Handles the click by inserting a new vertex next to the selected one.
	 * @param vertex The vertex we're building off of.
	 * @param c The coordinate of the new vertex.
	 * @param direction The direction in which to insert the new vertex.
	 */
	public void handleClick(final VertexHandleButton vertex, final Coordinate c, final Direction direction) // Handles click events.
	{
		final VertexHandleManager vhManager = vertex.getVertexHandleManager();
		// Read before clear() so the final repaint still targets the container this button was in.
		final Container parent = getParent();

		// The index comes from the currently selected vertex, not the vertex this button was built
		// from.
		int newVertexIndex = vhManager.getSelectedVertex().getVertexHandleButtonGroup()
				.indexOf(vhManager.getSelectedVertex());
		// Clockwise inserts after the selected vertex and counter-clockwise inserts before it.
		// With the selection at 3, that gives 4 or 3.
		newVertexIndex += direction == Direction.CLOCKWISE ? 1 : 0;
		vhManager.clear();
		vhManager.addVertexToData(newVertexIndex, c);
		// Handles are rebuilt from the data before selecting by index, so the index names the new
		// handle.
		vhManager.matchHandlesToData();
		vhManager.setSelectedVertex(newVertexIndex);
		parent.repaint();
	}
}
