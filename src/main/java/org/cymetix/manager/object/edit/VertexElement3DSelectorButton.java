package org.cymetix.manager.object.edit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.manager.display.render2d.MapGraphics;
import org.cymetix.manager.display.render2d.Pattern3DRenderer;
import org.cymetix.manager.display.render2d.Renderer;

/** This is the class of button to handle the element selector that is used for choosing 3-Dimensional Elements.
 */
public class VertexElement3DSelectorButton extends VertexHandleButton {
	// Instance Variables
	// -------------------------------------------------------
	private boolean isHovering = false;

	// Constants
	// ---------------------------------------------------------
	private static final Color COLOR_SELECTED = Color.YELLOW;
	/**
	 * Hover is a darker shade of the selection colour, so the two states stay distinguishable.
	 */
	private static final Color COLOR_HOVER = Color.YELLOW.darker();
	private static final Color COLOR_WIREFRAME = Color.ORANGE.darker().darker();

	/** Creates a selector button for the given element and initializes its listeners. <br/>
	 * @param e3d The element to add to this selector button.
	 */
	public VertexElement3DSelectorButton(final Element3D e3d) // Constructor
	{
		// This constructor leaves the manager, group and objectCenter null. paint then draws
		// nothing until objectCenter is set, and contains needs a manager.
		initListeners();
		setElement(e3d);
	}

	/** Creates a selector button bound to a manager and group, centered on the edited object. <br/>
	 * @param m A VertexHandleManager for this button.
	 * @param e3d The Element to set for this button.
	 * @param g The VertexHandleButtonGroup for this group.
	 */
	public VertexElement3DSelectorButton(final Element3D e3d, final VertexHandleManager m, final VertexHandleButtonGroup g) {
		super(m, g);
		initListeners();
		setElement(e3d);
		// The centre falls back in order: the state on the displayed date, the earliest state with
		// real data, then the display's own location on any exception.
		try {
			if (m.object().existsOn(m.getDisplayPosition().getCalendarDate())) {
				objectCenter = m.object().stateOn(m.getDisplayPosition().getCalendarDate()).coordinate();
			} else {
				objectCenter = m.object().timeline().getEarliestStateWithRealData().coordinate();
			}
		} catch (final Exception exc) {
			objectCenter = m.getDisplayPosition().getLocation();
		}
	}

	/** Initializes the hover mouse listeners for this component. */
	private void initListeners() // Initializes listeners on the vertex button.
	{
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(final MouseEvent e) {
				isHovering = true;
				getParent().repaint();
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				isHovering = false;
				getParent().repaint();
			}
		});
	}

	@Override
	public void paint(final Graphics g) // Paints the 3D element.
	{
		// NOWHERE is compared by identity, so only that exact instance is skipped.
		if (objectCenter == null || objectCenter == Coordinate.NOWHERE) {
			return;
		}

		final Graphics2D g2d = (Graphics2D) g;
		// The clip is widened so the wireframe can extend well beyond this button's small bounds.
		g2d.setClip(-500, -500, 1000, 1000);
		final MapGraphics map = new MapGraphics(getVertexHandleManager().getDisplayPosition(), g2d, new Rectangle());
		final Point p = map.getPointForCoordinate(objectCenter);
		// Shift from map pixels into this button's space. Remove its own location, then add half
		// the parent size, matching the centring used when handles are placed.
		p.translate(-getX(), -getY());
		p.translate(this.getParent().getWidth() / 2, this.getParent().getHeight() / 2);

		// Only the selected element also gets right-angle markers, drawn green and red.
		if (getVertexHandleManager().getSelectedVertex() == this) {
			Pattern3DRenderer.renderElement(p, element3D, Renderer.RenderedStyle.WIREFRAME, ExternalConditions.GENERAL, map,
					COLOR_SELECTED);
			Pattern3DRenderer.renderRightAngles(p, element3D, Renderer.RenderedStyle.WIREFRAME, ExternalConditions.GENERAL, map,
					Color.GREEN, Color.RED);
		} else if (isHovering) {
			Pattern3DRenderer.renderElement(p, element3D, Renderer.RenderedStyle.WIREFRAME, ExternalConditions.GENERAL, map,
					COLOR_HOVER);
		} else {
			Pattern3DRenderer.renderElement(p, element3D, Renderer.RenderedStyle.WIREFRAME, ExternalConditions.GENERAL, map,
					COLOR_WIREFRAME);
		}
	}

	@Override
	public boolean contains(final int xToTest, final int yToTest) // Tests if the point is in the shape.
	{
		final float xpixPerM = (float) getVertexHandleManager().getDisplayPosition().getXDirectionPixelsPerMeter();
		final float ypixPerM = (float) getVertexHandleManager().getDisplayPosition().getYDirectionPixelsPerMeter();
		// The hit test is in metres from the button centre. With width 20, x = 16 and 2 px/m, the
		// element is tested at 3 m.
		return element3D.contains((xToTest - getWidth() / 2) / xpixPerM, (yToTest - getHeight() / 2) / ypixPerM);
	}

	// Accessors
	// ------------------------------------------------------------
	private Element3D element3D = null;
	private Coordinate objectCenter = null;

	/** @return The {@link Element3D} associated with this vertex.
	 */
	public final Element3D getElement() // Returns the 3D object from this button.
	{
		return element3D;
	}

	/** Sets the current element3D for this button.
	 * @param e3d The new {@link Element3D} to apply to this button.
	 */
	public final void setElement(final Element3D e3d) // Sets the element.
	{
		this.element3D = e3d;
	}
}
