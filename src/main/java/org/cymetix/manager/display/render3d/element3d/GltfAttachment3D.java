/*
 * Keeps an equipment model attached to a hand of a member model while either tree changes. place
 * stores the plan. resolveAnchor finds the hand (a skin joint first, then a named node) and the
 * grip, and listens to the local transforms between them and their reference frames. update
 * composes the rigid hand frame with the inverse grip frame into one Affine on the placement
 * group. Changes to children, meshes or ids rebuild everything through refreshStructure, and any
 * failure to resolve or invert falls back to the plan's fixed offset.
 */
package org.cymetix.manager.display.render3d.element3d;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.shape.Shape3D;
import javafx.scene.transform.Affine;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import org.fxyz3d.shapes.polygon.PolygonMeshView;
import org.cymetix.api.data.element3d.UnitTemplatePlacement;
import org.cymetix.kernal.io.file.GLTFJoint;
import org.cymetix.kernal.io.file.GLTFMesh;

/**
 * Attaches equipment content to a hand joint or named hand node of a member
 * model, aligning an optional "Grip" node, and falls back to the planned offset
 * when no anchor can be resolved.
 */
final class GltfAttachment3D {
	/**
	 * member holds the hand, content the equipment, placement receives the attachment transform,
	 * and unit is the frame in which hand transforms are measured.
	 */
	private final Group member, content, placement, unit;
	private final Affine attachmentTransform = new Affine();
	/**
	 * Identity sets keep each observable once and hold the exact instances that are unregistered
	 * later.
	 */
	private final Set<Observable> structureObservables = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<Observable> transformObservables = Collections.newSetFromMap(new IdentityHashMap<>());
	private final InvalidationListener structureChanged = observable -> refreshStructure();
	private final InvalidationListener transformChanged = observable -> update();
	private UnitTemplatePlacement.EquipmentPlacement plan;
	private Anchor anchor;
	private Node grip;
	/**
	 * Stops update from re-entering when its own changes fire transform listeners.
	 */
	private boolean updating;

	GltfAttachment3D(Group member, Group content, Group placement, Group unit) {
		this.member = member;
		this.content = content;
		this.placement = placement;
		this.unit = unit;
		// Hand attachments are skipped while the content is hidden, so showing it again triggers a
		// fresh update.
		content.visibleProperty().addListener(transformChanged);
		// plan is still null here, so this only installs structure listeners and leaves anchor
		// null.
		refreshStructure();
	}

	void place(UnitTemplatePlacement.EquipmentPlacement placement) {
		final UnitTemplatePlacement.Attachment previous = plan == null ? null : plan.attachment;
		plan = placement;

		// The anchor is re-resolved only when the attachment kind changes. The first call always
		// resolves, because previous is null.
		if (previous != placement.attachment) resolveAnchor();
		update();
	}

	private void refreshStructure() {
		// Listeners are removed before the sets are rebuilt, so a node detached from either tree
		// stops triggering refreshes.
		for (Observable observable : structureObservables) observable.removeListener(structureChanged);
		structureObservables.clear();
		observeStructure(member);
		observeStructure(content);
		for (Observable observable : structureObservables) observable.addListener(structureChanged);

		resolveAnchor();
		update();
	}

	private void observeStructure(Node node) {
		// Meshes, children and ids are watched because the joint, hand and grip searches read
		// exactly these.
		if (node instanceof PolygonMeshView mesh) structureObservables.add(mesh.meshProperty());

		if (node instanceof Parent parent) {
			structureObservables.add(parent.getChildrenUnmodifiable());
			for (Node child : parent.getChildrenUnmodifiable()) observeStructure(child);
		}

		structureObservables.add(node.idProperty());
	}

	static boolean usesHandAttachment(UnitTemplatePlacement.Attachment attachment) {
		return switch (attachment) {
			case RIGHT_HAND, LEFT_HAND -> true;
			case BESIDE_MEMBER, EXPLICIT -> false;
		};
	}

	private void resolveAnchor() {
		for (Observable observable : transformObservables) observable.removeListener(transformChanged);
		transformObservables.clear();

		anchor = plan != null && usesHandAttachment(plan.attachment)
				? findAnimatedHand(member, plan.attachment) : null;
		if (anchor == null && plan != null && usesHandAttachment(plan.attachment)) {
			Node named = findNamedHand(member, plan.attachment);
			if (named != null) anchor = new Anchor(named, null);
		}

		grip = findGrip(content);
		if (anchor != null) {
			// A joint's chain is followed to its top (ancestor null), then the mesh's chain up to
			// unit. A named node's chain stops at unit. The grip, or the content when there is no
			// grip, is followed up to placement.
			observeTransforms(anchor.node, anchor.meshSpace == null ? unit : null);
			if (anchor.meshSpace != null) observeTransforms(anchor.meshSpace, unit);
			observeTransforms(grip != null ? grip : content, placement);
		}

		for (Observable observable : transformObservables) observable.addListener(transformChanged);
	}

	private void observeTransforms(Node node, Node ancestor) {
		Node current = node;
		while (current != null && current != ancestor) {
			transformObservables.add(current.localToParentTransformProperty());
			current = current.getParent();
		}
	}

	private void update() {
		if (plan == null || updating) return;
		// A hidden hand-mounted item keeps its last transform until it is shown again.
		if (usesHandAttachment(plan.attachment) && !content.isVisible()) return;

		updating = true;
		try {
			// For a joint, the whole joint chain is prefixed by the mesh's transform into unit.
			// For a named node, its chain to unit is used.
			Transform hand = anchor != null
					? relativeTransform(anchor.node, anchor.meshSpace == null ? unit : null)
					: null;
			if (hand != null && anchor.meshSpace != null) {
				Transform mesh = relativeTransform(anchor.meshSpace, unit);
				hand = mesh == null ? null : mesh.createConcatenation(hand);
			}
			hand = hand == null ? null : rigidFrame(hand);
			Transform gripTransform = grip == null
					? null : relativeTransform(grip, placement);
			gripTransform = gripTransform == null ? null : rigidFrame(gripTransform);
			// Non-hand attachments always land here, because they have no anchor. So do chains
			// that never reach their frame and frames with zero or non-finite scale.
			if (hand == null || (grip != null && gripTransform == null)) {
				applyFallback();
				return;
			}

			// Appending the inverse grip frame to the hand frame puts the grip's origin and axes
			// on the hand. Without a grip, the content's geometry centre is moved onto the hand
			// instead.
			Transform inverseGrip = gripTransform != null
					? gripTransform.createInverse()
					: fallbackGripTransform();
			attachmentTransform.setToTransform(hand.createConcatenation(inverseGrip));
			// Any offset left by an earlier fallback is cleared, so only the Affine positions
			// placement.
			placement.setTranslateX(0.0);
			placement.setTranslateY(0.0);
			placement.setTranslateZ(0.0);
			if (!placement.getTransforms().contains(attachmentTransform)) {
				placement.getTransforms().add(attachmentTransform);
			}
		} catch (NonInvertibleTransformException ex) {
			applyFallback();
		} finally {
			updating = false;
		}
	}

	private Transform fallbackGripTransform() {
		Bounds bounds = geometryBounds(content);
		// Geometry bounds are local to content, so they are mapped into its parent before the
		// centre is taken. With no geometry, the identity is used.
		if (bounds != null) bounds = content.localToParent(bounds);
		return bounds == null
				? new Affine() : new Translate(-bounds.getCenterX(), -bounds.getCenterY(), -bounds.getCenterZ());
	}

	private void applyFallback() {
		placement.getTransforms().remove(attachmentTransform);
		// Offset y and z go to JavaFX Z and Y respectively.
		placement.setTranslateX(plan.offset.x);
		placement.setTranslateY(plan.offset.z);
		placement.setTranslateZ(plan.offset.y);
	}

	/**
	 * Returns the union of non-empty Shape3D and PolygonMeshView bounds below node, each mapped up
	 * into node's local space, or null when there are none. For example, x spans 0..1 and 2..3
	 * merge to minX 0 and width 3.
	 */
	static Bounds geometryBounds(Node node) {
		if (node instanceof Shape3D || node instanceof PolygonMeshView) {
			Bounds local = node.getBoundsInLocal();
			return local.isEmpty() ? null : local;
		}

		Bounds result = null;
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				Bounds bounds = geometryBounds(child);
				if (bounds == null) continue;

				bounds = child.localToParent(bounds);
				if (result == null) {
					result = bounds;
					continue;
				}

				double minX = Math.min(result.getMinX(), bounds.getMinX());
				double minY = Math.min(result.getMinY(), bounds.getMinY());
				double minZ = Math.min(result.getMinZ(), bounds.getMinZ());
				double maxX = Math.max(result.getMaxX(), bounds.getMaxX());
				double maxY = Math.max(result.getMaxY(), bounds.getMaxY());
				double maxZ = Math.max(result.getMaxZ(), bounds.getMaxZ());
				result = new BoundingBox(minX, minY, minZ, maxX - minX, maxY - minY, maxZ - minZ);
			}
		}
		return result;
	}

	private static Transform relativeTransform(Node node, Node ancestor) {
		Transform result = new Affine();
		Node current = node;
		// With a null ancestor the loop ends at the root and returns the whole chain. A non-null
		// ancestor that is never reached gives null.
		while (current != ancestor) {
			if (current == null) return null;
			result = current.getLocalToParentTransform().createConcatenation(result);
			current = current.getParent();
		}
		return result;
	}

	/**
	 * Divides each basis column by its length to drop scale while keeping rotation and
	 * translation, so a pure scale of 2 becomes the identity with the same translation. Zero or
	 * non-finite lengths give null.
	 */
	private static Transform rigidFrame(Transform transform) {
		double xScale = Math.sqrt(transform.getMxx() * transform.getMxx() +
				transform.getMyx() * transform.getMyx() + transform.getMzx() * transform.getMzx());
		double yScale = Math.sqrt(transform.getMxy() * transform.getMxy() +
				transform.getMyy() * transform.getMyy() + transform.getMzy() * transform.getMzy());
		double zScale = Math.sqrt(transform.getMxz() * transform.getMxz() +
				transform.getMyz() * transform.getMyz() + transform.getMzz() * transform.getMzz());
		if (!Double.isFinite(xScale) || !Double.isFinite(yScale) || !Double.isFinite(zScale) ||
				xScale == 0.0 || yScale == 0.0 || zScale == 0.0) return null;

		return new Affine(
				transform.getMxx() / xScale, transform.getMxy() / yScale, transform.getMxz() / zScale, transform.getTx(),
				transform.getMyx() / xScale, transform.getMyy() / yScale, transform.getMyz() / zScale, transform.getTy(),
				transform.getMzx() / xScale, transform.getMzy() / yScale, transform.getMzz() / zScale, transform.getTz());
	}

	private static Anchor findAnimatedHand(Node node, UnitTemplatePlacement.Attachment target) {
		if (node instanceof PolygonMeshView mesh && mesh.getMesh() instanceof GLTFMesh gltfMesh) {
			for (GLTFJoint joint : gltfMesh.getJoints()) {
				// The first matching joint in depth-first order wins. The mesh is kept as the
				// joint's reference space.
				if (target.matchesNodeName(joint.getId())) return new Anchor(joint, mesh);
			}
		}

		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				Anchor found = findAnimatedHand(child, target);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Node findNamedHand(Node node, UnitTemplatePlacement.Attachment target) {
		if (target.matchesNodeName(node.getId())) return node;

		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				Node found = findNamedHand(child, target);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Node findGrip(Node node) {
		// The id match ignores letter case, and content itself can be the grip.
		if ("Grip".equalsIgnoreCase(node.getId())) return node;

		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				Node found = findGrip(child);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * meshSpace is the mesh whose joints contained node, or null for a plain named node.
	 */
	private record Anchor(Node node, Node meshSpace) {
	}
}
