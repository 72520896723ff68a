package org.cymetix.manager.object.edit;

import java.util.ArrayList;
import java.util.List;

import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Region;
import org.cymetix.api.data.element3d.ElementGroup;

/** A group of vertex handle buttons, associated with some type of path. */
public abstract class VertexHandleButtonGroup {
	/** The direction in which to move through the group.
	 */
	public enum Direction {
		CLOCKWISE, COUNTERCLOCKWISE;

		/** @return The computed integer position of this direction. Clockwise is +1 counter-clockwise is -1.
		 */
		public int toInteger() {
			// Used directly as the index step by the groups below.
			return this == CLOCKWISE ? 1 : -1;
		}

		/** @return The opposite direction.
		 */
		public Direction reverse() {
			if (this == CLOCKWISE) {
				return COUNTERCLOCKWISE;
			} else {
				return CLOCKWISE;
			}
		}
	}

	/**
	 * The list grows past this capacity as needed; order is the vertex order used for adjacency.
	 */
	private ArrayList<VertexHandleButton> buttons = new ArrayList<>(50);

	/** @param index The index of the {@link VertexHandleButton} to get.
	 * @return The vertex handle button in this group at the given index.
	 */
	public VertexHandleButton get(final int index) {
		return buttons.get(index);
	}

	/** @param c The coordinate to query.
	 * @return The vertex handle button in this group at the given coordinate.
	 */
	public VertexHandleButton get(final Coordinate c) {
		// Returns the first button whose coordinate equals c, or null if none does.
		for (final VertexHandleButton b : buttons) {
			if (b.getCoordinate().equals(c)) {
				return b;
			}
		}
		return null;
	}

	/** @return A list of all vertex handle buttons in this group.
	 */
	public List<VertexHandleButton> getAll() {
		// This is the internal list itself; changing it bypasses the group back-references kept by
		// add and remove.
		return buttons;
	}

	/** Adds the given vertex handle button to this group.
	 * @param b The button.
	 */
	public void add(final VertexHandleButton b) // Adds the given vertex to this group.
	{
		buttons.add(b);
		// Keeps the button's group reference in step with membership. Adding the same button twice
		// stores it twice.
		b.setVertexHandleButtonGroup(this);
	}

	/** Removes the given button from this group.
	 * @param b The button.
	 */
	public void remove(final VertexHandleButton b) // Removes the given button from this group.
	{
		// Removes the first occurrence only. The button's group is cleared even if it was not in
		// this group.
		buttons.remove(b);
		b.setVertexHandleButtonGroup(null);
	}

	/** @return the index of the given VertexHandleButton, -1 if it isn't here in this buttons group.
	 * @param b The button to look up.
	 */
	public int indexOf(final VertexHandleButton b) // Returns index of.
	{
		return buttons.indexOf(b);
	}

	/** @return The size of this collection.
	 */
	public int size() // Returns the size of the collection.
	{
		return buttons.size();
	}

	/** Returns the {@link Coordinate} which is adjacent to the position of the given {@link VertexHandleButton}
	 * @param b The position of the given VertexHandleButton.
	 * @param direction The direction of the Coordinate to fetch.
	 * @return The {@link Coordinate} that is adjacent to this vertex handle in the given direction, null if there is
	 *         none in that direction.
	 */
	public abstract Coordinate getAdjacentCoordinate(final VertexHandleButton b, final Direction direction);

	/** Returns the {@link VertexHandleButton} which is adjacent to this given position.
	 * @param b The position of the given vertex handle.
	 * @param direction The direction to fetch.
	 * @return The VertexHandleButton that is adjacent the vertex handle button.
	 */
	public abstract VertexHandleButton getAdjacent(final VertexHandleButton b, final Direction direction);

	/** Defines a group that is linear. To move from one vertex to the 'next' we just increment the index. If an index
	 * goes beyond the end we return null indicating no other buttons.
	 */
	static public class Linear extends VertexHandleButtonGroup {
		@Override
		public Coordinate getAdjacentCoordinate(final VertexHandleButton b, final Direction direction) {
			// For a button not in the group, indexOf is -1: clockwise then yields index 0 and
			// counter-clockwise yields null.
			final int vertexIndex = indexOf(b) + direction.toInteger();
			if (vertexIndex < 0) {
				return null;
			} else if (vertexIndex >= size()) {
				return null;
			}
			return get(vertexIndex).getCoordinate();
		}

		@Override
		public VertexHandleButton getAdjacent(final VertexHandleButton b, final Direction direction) {
			final int vertexIndex = indexOf(b) + direction.toInteger();
			if (vertexIndex < 0) {
				return null;
			} else if (vertexIndex >= size()) {
				return null;
			}
			return get(vertexIndex);
		}
	}

	/** Defines a group that is cyclic. When you move beyond the last index we switch back to vertex 0 and continue on from
	 * there. The same goes for the inverse (moving to -1 index will take you to the last index).
	 */
	static public class Cyclic extends VertexHandleButtonGroup {
		private Region.Editable region = null;

		/** @return The region associated with this group.
		 */
		public Region.Editable getRegion() // Returns the region.
		{
			return region;
		}

		/** @param r The region to set.
		 */
		public void setRegion(final Region.Editable r) // Sets the region.
		{
			region = r;
		}

		@Override
		public Coordinate getAdjacentCoordinate(final VertexHandleButton b, final Direction direction) {
			// Wrap both ends. With size 5, index 4 clockwise gives 0 and index 0 counter-clockwise
			// gives 4. A single-vertex group returns itself. On an empty group, get throws
			// IndexOutOfBoundsException.
			int vertexIndex = indexOf(b) + direction.toInteger();
			if (vertexIndex < 0) {
				vertexIndex = size() - 1;
			}
			if (vertexIndex >= size()) {
				vertexIndex = 0;
			}
			return get(vertexIndex).getCoordinate();
		}

		@Override
		public VertexHandleButton getAdjacent(final VertexHandleButton b, final Direction direction) {
			// Same wrapping as getAdjacentCoordinate, returning the button instead of its
			// coordinate.
			int vertexIndex = indexOf(b) + direction.toInteger();
			if (vertexIndex < 0) {
				vertexIndex = size() - 1;
			}
			if (vertexIndex >= size()) {
				vertexIndex = 0;
			}
			return get(vertexIndex);
		}
	}

	/** Defines a group bound to an {@link ElementGroup} node. Movement wraps around at both ends, as in a cyclic group.
	 */
	static public class Tree extends VertexHandleButtonGroup {
		private ElementGroup node = null;

		/** @return The node associated with this group.
		 */
		public ElementGroup getNode() // Returns the node associated with this group.
		{
			return node;
		}

		/** Sets the node associated with this group.
		 * @param n the {@link ElementGroup}.
		 */
		public void setNode(final ElementGroup n) // Sets the node associated with this group.
		{
			node = n;
		}

		@Override
		public Coordinate getAdjacentCoordinate(final VertexHandleButton b, final Direction direction) {
			// Same wrap-around as Cyclic; the node plays no part in adjacency.
			int vertexIndex = indexOf(b) + direction.toInteger();
			if (vertexIndex < 0) {
				vertexIndex = size() - 1;
			}
			if (vertexIndex >= size()) {
				vertexIndex = 0;
			}
			return get(vertexIndex).getCoordinate();
		}

		@Override
		public VertexHandleButton getAdjacent(final VertexHandleButton b, final Direction direction) {
			// Same wrapping as getAdjacentCoordinate; an empty group makes get throw.
			int vertexIndex = indexOf(b) + direction.toInteger();
			if (vertexIndex < 0) {
				vertexIndex = size() - 1;
			}
			if (vertexIndex >= size()) {
				vertexIndex = 0;
			}
			return get(vertexIndex);
		}
	}
}
