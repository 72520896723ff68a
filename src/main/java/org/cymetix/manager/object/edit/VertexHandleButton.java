package org.cymetix.manager.object.edit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateAnnotation;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.render2d.Renderer;
import org.cymetix.manager.object.edit.VertexHandleButtonGroup.Direction;

/** The button used to manipulate the edited vertex.
 */
public class VertexHandleButton extends JButton // This is the button itself.
{
	public static final Color normalColor = SystemColor.ORANGE.darker(); // The vertex color.
	public static final Color selectedColor = SystemColor.YELLOW; // The selected vertex color.
	public static final Color errorColor = SystemColor.RED.darker(); // The vertex color in error.
	public static final Color annotationColor = SystemColor.BLACK; // The annotation mark color.
	public static final Color lockColor = SystemColor.BLACK; // Lock color.
	/**
	 * Loaded once when the class loads and shared by every handle.
	 */
	public static final BufferedImage lockIcon = Source
			.getIcon("/org/cymetix/manager/palette/iconset3/176.png"); // The icon for lock.

	// Instance Variables
	// -------------------------------------------------------------------------
	private VertexHandleManager vhManager = null;

	/** @return The {@link VertexHandleManager} that contains this button.
	 */
	public final VertexHandleManager getVertexHandleManager() // Returns the vertex handle manager associated with this button.
	{
		return vhManager;
	}

	/** Sets the {@link VertexHandleManager} for this button.
	 * @param vhManager The {@link VertexHandleManager} instance to set.
	 */
	public final void setVertexHandleManager(final VertexHandleManager vhManager) // Sets the vertex handle manager associated
																					// with this button.
	{
		this.vhManager = vhManager;
	}

	/** @return The group of {@link VertexHandleButton} instances containing this vertex.
	 */
	public final VertexHandleButtonGroup getVertexHandleButtonGroup() // Returns the group containing this button.
	{
		return vhButtonGroup;
	}

	/** Sets the {@link VertexHandleButtonGroup} containing this vertex.
	 * @param vhButtonGroup The group to set this button in.
	 */
	public final void setVertexHandleButtonGroup(final VertexHandleButtonGroup vhButtonGroup) {
		this.vhButtonGroup = vhButtonGroup;
	}

	/** The {@link VertexHandleButtonGroup} group containing this vertex. */
	private VertexHandleButtonGroup vhButtonGroup = null;

	// Constructors + Initialization
	// -----------------------------------------------------------
	/** Default constructor. */
	public VertexHandleButton() // Constructor
	{
		initComponents();
	}

	/** Constructor to build vertex handle button.
	 * @param m The {@link VertexHandleManager} to bind this {@link VertexHandleButton} into.
	 * @param g The {@link VertexHandleButtonGroup} to bind this {@link VertexHandleButton} into.
	 */
	public VertexHandleButton(final VertexHandleManager m, final VertexHandleButtonGroup g) {
		setVertexHandleManager(m);
		setVertexHandleButtonGroup(g);
		initComponents();
	}

	/** Initializes the button, adds mouselisteners.
	 */
	private void initComponents() // Init.
	{
		setToolTipText("Move this vertex by dragging it.");
		setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		setBackground(normalColor);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setContentAreaFilled(true);
		setOpaque(true);
		setFocusPainted(false); // no focus rectangle
		setMargin(new Insets(2, 2, 2, 2));
		// The same size is fixed in bounds and in preferred, minimum and maximum size, so layout
		// cannot resize the handle. Centring relies on width / 2 = 6.
		setBounds(0, 0, 13, 13); // 13 is the boxSize
		setPreferredSize(new Dimension(13, 13));
		setMinimumSize(new Dimension(13, 13));
		setMaximumSize(new Dimension(13, 13));
		// One handler object serves mouse, motion and key events.
		addMouseListener(vhMouseHandler);
		addMouseMotionListener(vhMouseHandler);
		addKeyListener(vhMouseHandler);
	}

	@Override
	public void paintComponent(final Graphics g1) // Paints the button, annotation mark, lock and selected coordinates.
	{
		super.paintComponent(g1);
		final Graphics2D g = (Graphics2D) g1;
		g.setColor(getBackground());
		// Inset 2 px so the bevel border stays visible around the fill.
		g.fillRect(2, 2, this.getWidth() - 4, this.getHeight() - 4);
		if (isAnnotated()) {
			g.setColor(annotationColor);
			// 4 px dot centred on the handle.
			g.fillOval(this.getWidth() / 2 - 2, this.getHeight() / 2 - 2, 4, 4);
		}

		if (isSpecialLocked()) {
			// The icon is drawn at x = width + 1, outside the button, before the button itself is
			// filled black.
			g.drawImage(lockIcon, getWidth() + 1, 0, null);
			g.setColor(lockColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		// The clip is lifted so the text can extend past the 13 px handle, then restored for later
		// painting.
		if (isSelected && EditorPolicy.ShowLatLongOfSelectedVertex.isPolicy()) {
			final Shape temp_clip = g.getClip();
			g.setClip(null);
			g.setColor(Color.BLACK);
			g.setComposite(Renderer.alpha50);
			g.setFont(Renderer.COORDINATEFONT);
			// Coordinates are stored in radians. "%-+10.5f" always shows the sign, left-justified
			// to 10 characters: 51.5 degrees prints as "+51.50000 lat".
			g.drawString(String.format("%-+10.5flat", Math.toDegrees(coordinate.latitude)), 18, 4);
			g.drawString(String.format("%-+10.5flon", Math.toDegrees(coordinate.longitude)), 18, 14);
			g.setClip(temp_clip);
		}
	}

	/** Mouse related handler, handles mouse moves, clicks, and drags. */
	private VHMouseHandler vhMouseHandler = new VHMouseHandler();

	class VHMouseHandler implements MouseListener, MouseMotionListener, KeyListener // The listener...
	{
		@Override
		public void mouseMoved(final MouseEvent evt) {
		}

		@Override
		public void mouseClicked(final MouseEvent evt) {
		}

		@Override
		public void mouseEntered(final MouseEvent evt) {
		}

		@Override
		public void mouseExited(final MouseEvent evt) {
		}

		private Point dragStart = null;

		@Override
		public void mousePressed(final MouseEvent evt) {
			// Focus is needed so keyReleased on this handler receives arrow and letter keys.
			requestFocusInWindow();
			// Selection is settled first so a drag moves every selected handle, not just this one.
			ensureIsSelected(evt);
			// A popup press leaves dragStart null, so a following drag moves nothing.
			dragStart = null;

			if (evt.isPopupTrigger()) {
				popupHandleMenu(evt.getX(), evt.getY());
			} else {
				dragStart = new Point(evt.getX(), evt.getY());
			}
		}

		@Override
		public void mouseDragged(final MouseEvent evt) {
			if (dragStart != null) {
				// The offset is measured in pixels from the press point within this button.
				vhManager.moveSelectedVertexHandles(evt.getX() - dragStart.x, evt.getY() - dragStart.y);
			}
			ensureIsSelected(evt);
		}

		@Override
		public void mouseReleased(final MouseEvent evt) {
			ensureIsSelected(evt);
			// The popup trigger is checked on both press and release because platforms differ on
			// which event carries it.
			if (evt.isPopupTrigger()) {
				popupHandleMenu(evt.getX(), evt.getY());
			} else if (dragStart != null) {
				// The release applies the final offset as well, then the drag ends.
				vhManager.moveSelectedVertexHandles(evt.getX() - dragStart.x, evt.getY() - dragStart.y);
			}
			dragStart = null;
		}

		@Override
		public void keyTyped(final KeyEvent evt) {
		}

		@Override
		public void keyPressed(final KeyEvent evt) {
		}

		@Override
		public void keyReleased(final KeyEvent evt) {
			Direction direction = null;

			// Down and C step clockwise; Up and X step counter-clockwise. Other keys give no
			// direction.
			switch (evt.getKeyCode()) {
				case KeyEvent.VK_DOWN:
					direction = Direction.CLOCKWISE;
					break;
				case KeyEvent.VK_UP:
					direction = Direction.COUNTERCLOCKWISE;
					break;
				case KeyEvent.VK_C:
					direction = Direction.CLOCKWISE;
					break;
				case KeyEvent.VK_X:
					direction = Direction.COUNTERCLOCKWISE;
					break;
				default:
					break;
			}

			// Has this event been handled?
			try {
				// The manager sees the key first. If it consumes the event, navigation is skipped.
				// Its exceptions are printed and navigation continues.
				vhManager.handleVertexExtraKeyEvents(evt);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}

			if (evt.isConsumed()) {
				return;
			}

			if (direction != null) {
				final VertexHandleButton currentVertex = vhManager.getSelectedVertex();
				if (currentVertex == null) {
					return;
				}

				// This can be null at either end of a Linear group and is passed on unchanged.
				final VertexHandleButton adjacentVertex = currentVertex.getVertexHandleButtonGroup()
						.getAdjacent(currentVertex, direction);
				// Shift extends the selection up to the current vertex. Ctrl, Alt or Meta adds the
				// neighbour. A plain key moves the selection to the neighbour.
				if (evt.isShiftDown()) {
					vhManager.addAllVerticiesUpToThisToSelection(currentVertex);
				}
				// Control, Command (MAC), or Alt is down, so select both...
				else if (evt.isControlDown() || evt.isAltDown() || evt.isMetaDown()) {
					vhManager.addVertexToSelection(adjacentVertex);
				} else {
					vhManager.setSelectedVertex(adjacentVertex);
				}
			}
		}
	}

	/** Ensures that this vertex handle button is in the selection matrix so, when moving not just this one button will
	 * move. If this vertex wasn't selected it will become selected.
	 * @param evt The raw MouseEvent.
	 */
	private void ensureIsSelected(final MouseEvent evt) // Ensures that we're in the selection matrix.
	{
		// An already selected handle leaves the selection alone, so pressing one of several
		// selected handles drags them all.
		if (isSelected()) {
			return;
		}

		if (evt.isShiftDown()) {
			vhManager.addAllVerticiesUpToThisToSelection(this);
		} else if (evt.isPopupTrigger()) {
			vhManager.setSelectedVertex(this);
		} else if (evt.isControlDown() || evt.isAltDown() || evt.isMetaDown()) {
			vhManager.addVertexToSelection(this);
		} else {
			vhManager.setSelectedVertex(this);
		}
	}

	/** Pops open the popup menu associated with this vertex on this {@link VertexHandleButton} instance. Only pops up if
	 * there's a menu defined and this button is actually visible on the screen.
	 * @param x The x position of the mouse.
	 * @param y The y position of the mouse.
	 */
	private void popupHandleMenu(final int x, final int y) // Opens the popup menu.
	{
		final JPopupMenu menu = vhManager.getConfiguredPopupMenu(this);
		// JPopupMenu.show needs a component that is showing on screen.
		if (menu != null && this.isShowing()) {
			menu.show(this, x, y);
		}
	}

	// Accessors
	// -------------------------------------------------------------------------
	private Coordinate coordinate = null;

	/** @return The {@link Coordinate} represented by this vertex.
	 */
	public final Coordinate getCoordinate() // Returns the coordinate coordinate.
	{
		return coordinate;
	}

	/** Sets the coordinate for the given vertex and moves the button to its screen position.
	 * @param c The new coordinate for this button.
	 */
	public final void setCoordinate(final Coordinate c) // Sets the coordinate.
	{
		// The coordinate is copied unless the same instance is passed. addNotify and doLayout pass
		// the field itself just to reposition.
		if (coordinate != c) {
			coordinate = (Coordinate) c.clone();
		}

		// Without a parent or manager, the coordinate is only stored. Placement happens later via
		// addNotify or doLayout.
		if (this.getParent() != null && vhManager != null) {
			final DisplayPosition dp = vhManager.getDisplayPosition();
			final int viewportWidth = getParent().getWidth();
			final int viewportHeight = getParent().getHeight();

			// Same placement as VertexAddButton. Half of the 13 px width is 6 by integer division.
			final double x = (coordinate.longitude - dp.getLongitude()) / dp.getZoom() + viewportWidth / 2
					- this.getWidth() / 2;
			final double y = -(coordinate.latitude - dp.getLatitude()) / dp.getZoom() + viewportHeight / 2
					- this.getHeight() / 2;
			setLocation((int) x, (int) y);

			this.getParent().repaint();
		}
	}

	private boolean isSelected = false;

	@Override
	public boolean isSelected() // Returns if the vertex handle is selected.
	{
		return isSelected;
	}

	@Override
	public void setSelected(final boolean isSelected) // Sets selection.
	{
		this.isSelected = isSelected;
		// The argument to setBackground is ignored; the colour is chosen from the flag just set.
		this.setBackground(selectedColor);
	}

	private boolean isSpecialLocked = false;

	/** @return If this button is to be locked and not moved.
	 */
	public boolean isSpecialLocked() // Returns if the vertex handle is locked.
	{
		return isSpecialLocked;
	}

	/** Sets the lock state.
	 * @param isSpecialLocked true to lock.
	 */
	public void setSpecialLocked(final boolean isSpecialLocked) // Sets if the vertex is locked.
	{
		this.isSpecialLocked = isSpecialLocked;
		if (isSpecialLocked) {
			// The icon is loaded again every time the lock is turned on.
			setIcon(new ImageIcon(getClass()
					.getResource("/org/cymetix/manager/palette/iconset2/bullet_black.png")));
		} else {
			setIcon(null);
		}
	}

	/** @return true if this vertex handle is annotated.
	 */
	public boolean isAnnotated() // Retruns true if this vertex is annotated.
	{
		// Annotation is decided by the coordinate's subtype, not by a separate flag.
		return coordinate instanceof CoordinateAnnotation;
	}

	private String error = null;

	/** @return If there is an error currently associated with this button.
	 */
	public boolean isError() // Returns if there's an error associated with this button.
	{
		return error != null;
	}

	/** @return The current error string associated with this button.
	 */
	public String getError() // Returns the current error.
	{
		return error;
	}

	/** Sets the error associated with this button. Changes the error style of this button to red or lets it go back to the
	 * normal display style.
	 * @param error The string representing the error associated with this button.
	 */
	public void setError(final String error) // Sets the current error.
	{
		this.error = error;
		if (isError()) {
			this.setBackground(errorColor);
			setToolTipText(error);
		} else {
			super.setBackground(normalColor);
			setToolTipText(null);
		}
	}

	/** {@inheritDoc} <P> Will not allow the use to set this color if we're currently in error. Also does not allow the user
	 * to set this color if we're in selection mode. */
	@Override
	public void setBackground(final Color c) // Does not set if in error color.
	{
		// Colour precedence is error, then selected, then normal; the requested colour is never
		// used.
		if (isError()) {
			super.setBackground(errorColor);
		} else if (isSelected) {
			super.setBackground(selectedColor);
		} else {
			super.setBackground(normalColor);
		}
	}

	@Override
	public void addNotify() // Controls notification
	{
		super.addNotify();
		// The handle is repositioned once it joins a parent, since setCoordinate skips placement
		// without one.
		this.setCoordinate(this.coordinate);
	}

	@Override
	public void doLayout() // Repositions the button on layout
	{
		super.doLayout();
		// The handle is re-placed after every layout so a layout pass cannot leave it off its
		// coordinate.
		this.setCoordinate(this.coordinate);
	}
}
