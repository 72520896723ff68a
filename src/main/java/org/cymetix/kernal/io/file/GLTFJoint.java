/*
 * Builds skeleton joints from glTF nodes and links them into a hierarchy. Each joint takes its
 * node's local translation, scale and rotation, and keeps the node's index and its initial pose in
 * public fields. assembleTree then walks the node list and attaches each joint under the joint of
 * its parent node.
 */
package org.cymetix.kernal.io.file;

import de.javagl.jgltf.model.NodeModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.fxyz3d.utils.geom.Joint;
import org.cymetix.api.data.element3d.Quaternion;

/**
 * An implementation of Joint that includes information for animation
 * and can be instantiated from a NodeModel.
 *
 */
public class GLTFJoint extends Joint
{
	/**
	 * Index into the node list later passed to assembleTree, which looks it up with get, so it
	 * must be valid there.
	 */
	public final int nodeModelIndex;
	/**
	 * Stays null when the node has no rotation; the float fields below then hold the identity 0,
	 * 0, 0, 1.
	 */
	public Quaternion originalrotation = null;
	public final double originalTranslationX;
	public final double originalTranslationY;
	public final double originalTranslationZ;

	public final float originalRotationX;
	public final float originalRotationY;
	public final float originalRotationZ;
	public final float originalRotationW;

	public GLTFJoint(final int nodeModelIndex, final NodeModel nodeModel)
	{
		this.nodeModelIndex = nodeModelIndex;
		setId(nodeModel.getName());

		// Translation and scale are copied only when the node defines them; otherwise the
		// inherited values of t and s are kept.
		final float[] translation = nodeModel.getTranslation();
		if(translation != null)
		{
			t.setX(translation[0]);
			t.setY(translation[1]);
			t.setZ(translation[2]);
		}

		final float[] scale = nodeModel.getScale();
		if(scale != null)
		{
			s.setX(scale[0]);
			s.setY(scale[1]);
			s.setZ(scale[2]);
		}

		final float[] rotation = nodeModel.getRotation();
		originalRotationX = rotation == null ? 0f : rotation[0];
		originalRotationY = rotation == null ? 0f : rotation[1];
		originalRotationZ = rotation == null ? 0f : rotation[2];
		originalRotationW = rotation == null ? 1f : rotation[3];
		if(rotation != null)
		{
			final Quaternion quaternion = new org.cymetix.api.data.element3d.Quaternion(
					rotation[0],
					rotation[1],
					rotation[2],
					rotation[3]);
			// The quaternion is applied as an axis and an angle, with the angle passed through
			// Math.toDegrees.
			rx.setAxis(quaternion.getAxis());
			rx.setAngle(Math.toDegrees(quaternion.getAngle()));
			originalrotation = quaternion;
		}

		// Read back after the copy, so these equal the node's translation, or the inherited values
		// when it has none.
		this.originalTranslationX = this.t.getX();
		this.originalTranslationY = this.t.getY();
		this.originalTranslationZ = this.t.getZ();
	}

	public static void assembleTree(final List<GLTFJoint> joints, final List<NodeModel> nodeModels)
	{
		final HashMap<NodeModel, GLTFJoint> nodeToJoint = new HashMap<>();
		final HashSet<GLTFJoint> unassembledJoints = new HashSet<>(joints);

		// Pairs each node with the first joint whose index points at that same node object; nodes
		// without a joint get no entry, and the cost grows as nodes × joints.
		for (final NodeModel n : nodeModels)
			joints.stream()
				.filter(j -> nodeModels.get(j.nodeModelIndex) == n)
				.findFirst()
				.ifPresent(j -> nodeToJoint.put(n, j));

		for (final NodeModel parentNode : nodeModels)
		{
			final List<? extends NodeModel> children = parentNode.getChildren();
			final GLTFJoint parentJoint = nodeToJoint.get(parentNode);

			// Nodes that are not joints (e.g. an armature root) have no joint to attach to
			if(children != null && parentJoint != null)
				for (final NodeModel childNode : children)
				{
					// Children that are not joints are skipped and nothing is reached through
					// them, so a joint whose parent node is not a joint is left without a parent
					// joint.
					if (nodeToJoint.containsKey(childNode))
					{
						final GLTFJoint childJoint = nodeToJoint.get(childNode);
						parentJoint.getChildren().add(childJoint);
						unassembledJoints.remove(childJoint);
					}
				}
		}
	}
}
