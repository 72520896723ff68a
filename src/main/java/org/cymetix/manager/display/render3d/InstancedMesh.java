/*
 * Draws many copies of one box shape as a single MeshView, keeping a list of InstancedEntity slots
 * whose index is the instance id. Freed ids go onto availableIds and createInstance reuses them
 * before growing the list, while activeInstanceCount tracks active slots. Every mesh-level
 * mutation calls rebuildMesh, which replaces the TriangleMesh with eight points and twelve
 * triangles per active, visible instance. Entity setters such as setPosition, the translate
 * methods and setVisible change only the entity, so a later updateMatrix or mesh-level call is
 * needed before the change shows.
 */
package org.cymetix.manager.display.render3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * JavaFX scene-graph equivalent of a small InstancedMesh workflow.
 *
 * <p>
 * JavaFX does not expose Three.js hardware instancing here, so this helper keeps the
 * same instance bookkeeping shape with stable instance IDs and active flags, then
 * rebuilds one {@link TriangleMesh} for all active, visible box instances.
 */
public class InstancedMesh extends MeshView
{
	public static final BoxPrototype HUMAN = new BoxPrototype(0.8, 1.7, 0.3, 0.0, Color.web("#888888"));
	/**
	 * A 10 m cube whose base sits 4 m above the instance position.
	 */
	public static final BoxPrototype TREE = new BoxPrototype(10.0, 10.0, 10.0, 4.0, Color.web("#1E6B2A"));

	private final BoxPrototype prototype;
	/**
	 * Ids of inactive slots, consumed oldest first by createInstance.
	 */
	private final ArrayDeque<Integer> availableIds = new ArrayDeque<>();
	private final List<InstancedEntity> instances = new ArrayList<>();

	private int activeInstanceCount;

	public InstancedMesh(BoxPrototype prototype)
	{
		// A null prototype falls back to HUMAN; culling is off, so face winding in appendBox does
		// not decide which side is drawn.
		this.prototype = prototype == null ? HUMAN : prototype;
		this.setCullFace(CullFace.NONE);
		this.setMaterial(new RRJFXMaterial(this.prototype.color()));
		this.setMesh(new TriangleMesh());
	}

	public InstancedMesh(BoxPrototype prototype, PhongMaterial material)
	{
		this(prototype);
		if(material != null)
			this.setMaterial(material);
	}

	public static InstancedMesh humanMesh()
	{
		return new InstancedMesh(HUMAN);
	}

	public static InstancedMesh treeMesh()
	{
		return new InstancedMesh(TREE);
	}

	public InstancedMesh addInstances(int count)
	{
		return this.addInstances(count, null);
	}

	public InstancedMesh addInstances(int count, BiConsumer<InstancedEntity, Integer> onCreation)
	{
		// The callback index runs 0 to count-1 within this call and is not the id, which may be a
		// reused one; the mesh is rebuilt once after all are created.
		if(count <= 0)
			return this;
		for(int index = 0; index < count; index++)
		{
			InstancedEntity instance = this.createInstance();
			if(onCreation != null)
				onCreation.accept(instance, index);
		}
		this.rebuildMesh();
		return this;
	}

	public InstancedMesh updateInstances(BiConsumer<InstancedEntity, Integer> update)
	{
		if(update == null)
			return this;
		// The index counts active instances only, so after ids are freed it no longer matches ids;
		// hidden but active instances are still passed.
		int index = 0;
		for(InstancedEntity instance : this.instances)
		{
			if(instance == null || !instance.active())
				continue;
			update.accept(instance, index++);
		}
		this.rebuildMesh();
		return this;
	}

	public InstancedMesh removeInstances(int... ids)
	{
		if(ids == null || ids.length == 0)
			return this;
		boolean changed = false;
		for(int id : ids)
		{
			InstancedEntity instance = this.instanceOrNull(id);
			// Unknown, already inactive and repeated ids are skipped, so the count drops once per
			// instance; the entity stays in its slot for reuse.
			if(instance == null || !instance.active())
				continue;
			instance.setActiveInternal(false);
			this.availableIds.add(id);
			this.activeInstanceCount--;
			changed = true;
		}
		if(changed)
			this.rebuildMesh();
		return this;
	}

	public InstancedMesh clearInstances()
	{
		// Entities handed out earlier keep ids that no longer resolve, so owner calls through them
		// throw until new instances refill those ids.
		this.instances.clear();
		this.availableIds.clear();
		this.activeInstanceCount = 0;
		this.setMesh(new TriangleMesh());
		return this;
	}

	public int capacity()
	{
		return this.instances.size();
	}

	public int instancesCount()
	{
		return this.activeInstanceCount;
	}

	public List<InstancedEntity> instances()
	{
		// An unmodifiable snapshot of the list whose entities are the live ones.
		return List.copyOf(this.instances);
	}

	public InstancedEntity instanceAt(int id)
	{
		InstancedEntity instance = this.instanceOrNull(id);
		// Inactive slots are still returned; only ids outside the list throw.
		if(instance == null)
			throw new IndexOutOfBoundsException("No instance exists for id " + id);
		return instance;
	}

	public Point3D getPositionAt(int id)
	{
		return this.instanceAt(id).position();
	}

	public InstancedMesh setPositionAt(int id, Point3D position)
	{
		this.instanceAt(id).setPosition(position);
		this.rebuildMesh();
		return this;
	}

	public boolean getVisibilityAt(int id)
	{
		return this.instanceAt(id).visible();
	}

	public InstancedMesh setVisibilityAt(int id, boolean visible)
	{
		this.instanceAt(id).setVisible(visible);
		this.rebuildMesh();
		return this;
	}

	public boolean getActiveAt(int id)
	{
		InstancedEntity instance = this.instanceOrNull(id);
		return instance != null && instance.active();
	}

	public InstancedMesh setActiveAt(int id, boolean active)
	{
		InstancedEntity instance = this.instanceAt(id);
		if(instance.active() == active)
			return this;
		instance.setActiveInternal(active);
		if(active)
		{
			this.activeInstanceCount++;
			// A reactivated id must leave the free list, or createInstance would hand the same
			// slot out again.
			this.availableIds.remove(Integer.valueOf(id));
		}
		else
		{
			this.activeInstanceCount--;
			this.availableIds.add(id);
		}
		this.rebuildMesh();
		return this;
	}

	private InstancedEntity createInstance()
	{
		// Example: with ids 0 to 4 and ids 3 then 1 removed, the next two instances get 3 and 1
		// and the one after gets 5.
		int id = this.availableIds.isEmpty() ? this.instances.size() : this.availableIds.removeFirst();
		InstancedEntity instance = new InstancedEntity(this, id);
		// A reused slot gets a fresh entity at Point3D.ZERO, active and visible; the replaced
		// object keeps that id, so owner calls through it act on the new occupant.
		if(id == this.instances.size())
			this.instances.add(instance);
		else
			this.instances.set(id, instance);
		this.activeInstanceCount++;
		return instance;
	}

	private InstancedEntity instanceOrNull(int id)
	{
		return id >= 0 && id < this.instances.size() ? this.instances.get(id) : null;
	}

	private void rebuildMesh()
	{
		TriangleMesh mesh = new TriangleMesh();
		// Every face uses this single texture coordinate, since the material is a plain colour.
		mesh.getTexCoords().addAll(0f, 0f);
		for(InstancedEntity instance : this.instances)
		{
			if(instance == null || !instance.active() || !instance.visible())
				continue;
			this.appendBox(mesh, instance.position());
		}
		this.setMesh(mesh);
	}

	private void appendBox(TriangleMesh mesh, Point3D position)
	{
		float x0 = (float) (position.getX() - (this.prototype.width() * 0.5d));
		float x1 = (float) (position.getX() + (this.prototype.width() * 0.5d));
		// Subtracting lifts the box because Y grows downward: a TREE at the origin spans Y -4 to
		// -14 and X and Z -5 to 5.
		float bottomY = (float) (position.getY() - this.prototype.bottomOffsetAboveGround());
		float topY = (float) (bottomY - this.prototype.height());
		float z0 = (float) (position.getZ() - (this.prototype.depth() * 0.5d));
		float z1 = (float) (position.getZ() + (this.prototype.depth() * 0.5d));

		// Points take three floats each, so this is the first vertex index of the new box;
		// vertices 0-3 form the bottom ring and 4-7 the top.
		int base = mesh.getPoints().size() / 3;
		mesh.getPoints().addAll(
				x0, bottomY, z0,
				x1, bottomY, z0,
				x1, bottomY, z1,
				x0, bottomY, z1,
				x0, topY, z0,
				x1, topY, z0,
				x1, topY, z1,
				x0, topY, z1);

		// Two triangles each for bottom, top and the four sides.
		this.addFace(mesh, base, 0, 1, 2);
		this.addFace(mesh, base, 0, 2, 3);
		this.addFace(mesh, base, 4, 6, 5);
		this.addFace(mesh, base, 4, 7, 6);
		this.addFace(mesh, base, 0, 4, 5);
		this.addFace(mesh, base, 0, 5, 1);
		this.addFace(mesh, base, 1, 5, 6);
		this.addFace(mesh, base, 1, 6, 2);
		this.addFace(mesh, base, 2, 6, 7);
		this.addFace(mesh, base, 2, 7, 3);
		this.addFace(mesh, base, 3, 7, 4);
		this.addFace(mesh, base, 3, 4, 0);
	}

	private void addFace(TriangleMesh mesh, int base, int v0, int v1, int v2)
	{
		mesh.getFaces().addAll(
				base + v0, 0,
				base + v1, 0,
				base + v2, 0);
	}

	/**
	 * Stores reusable box dimensions and the instance material color.
	 */
	public record BoxPrototype(double width, double height, double depth, double bottomOffsetAboveGround, Color color) {}

	/**
	 * Mirrors the useful mutation methods on a Three.js instance.
	 */
	public static class InstancedEntity
	{
		private final InstancedMesh owner;
		private final int id;
		private Point3D position = Point3D.ZERO;
		private boolean active = true;
		private boolean visible = true;

		private InstancedEntity(InstancedMesh owner, int id)
		{
			this.owner = owner;
			this.id = id;
		}

		public InstancedMesh owner()
		{
			return this.owner;
		}

		public int id()
		{
			return this.id;
		}

		public Point3D position()
		{
			return this.position;
		}

		public InstancedEntity setPosition(Point3D position)
		{
			// A null position resets to the origin, so the translate methods always have a point
			// to add to.
			this.position = position == null ? Point3D.ZERO : position;
			return this;
		}

		public InstancedEntity setPosition(double x, double y, double z)
		{
			return this.setPosition(new Point3D(x, y, z));
		}

		public InstancedEntity translateX(double distance)
		{
			this.position = this.position.add(distance, 0d, 0d);
			return this;
		}

		public InstancedEntity translateY(double distance)
		{
			this.position = this.position.add(0d, distance, 0d);
			return this;
		}

		public InstancedEntity translateZ(double distance)
		{
			this.position = this.position.add(0d, 0d, distance);
			return this;
		}

		public boolean active()
		{
			return this.active;
		}

		public InstancedEntity setActive(boolean active)
		{
			// Goes through the owner so the active count and free list stay consistent and the
			// mesh is rebuilt.
			this.owner.setActiveAt(this.id, active);
			return this;
		}

		private void setActiveInternal(boolean active)
		{
			this.active = active;
		}

		public boolean visible()
		{
			return this.visible;
		}

		public InstancedEntity setVisible(boolean visible)
		{
			// Unlike setVisibilityAt, this leaves the mesh unchanged until a rebuild.
			this.visible = visible;
			return this;
		}

		public InstancedEntity remove()
		{
			this.owner.removeInstances(this.id);
			return this;
		}

		public InstancedEntity updateMatrix()
		{
			// Rebuilds the mesh for every instance, not just this one.
			this.owner.rebuildMesh();
			return this;
		}

		public InstancedEntity updateMatrixPosition()
		{
			return this.updateMatrix();
		}
	}
}
