/*
 * Wraps a polygon mesh with glTF skin data for skinned rendering. The constructor passes the mesh,
 * the per-joint weights, the bind transforms and the skeleton's root joints to the SkinningMesh
 * base. It also keeps the joint list, the inverse bind transforms and a root-motion scale. The
 * static helpers prepare the constructor's arguments: they turn glTF per-point joint indices and
 * weights into per-joint weight rows, and a skin's inverse bind matrices into Affines.
 */
package org.cymetix.kernal.io.file;

import de.javagl.jgltf.model.SkinModel;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.transform.Affine;

import org.fxyz3d.shapes.polygon.PolygonMesh;
import org.fxyz3d.shapes.polygon.SkinningMesh;

/**
 * An implementation of SkinningMesh that can be instantiated
 * from glTF rigging data.
 *
 */
public class GLTFMesh extends SkinningMesh
{
	private final List<GLTFJoint> joints;
	private final Affine[] inverseBindTransforms;
	/**
	 * Stored as given and only exposed through its getter.
	 */
	private final double rootMotionTranslationScale;

	public GLTFMesh(
			final PolygonMesh mesh,
			final float[][] weights,
			final Affine[] bindTransforms,
			final Affine bindGlobalTransform,
			final List<GLTFJoint> joints,
			final double rootMotionTranslationScale)
	{
		// The joint list is retyped to List<Joint> for the base class; roots come from each
		// joint's current parent, so the joints must already be linked, as assembleTree does, or
		// every joint counts as a root.
		super(mesh, weights, bindTransforms, bindGlobalTransform, joints.stream().<org.fxyz3d.utils.geom.Joint>map(j -> j).toList(),
				createSkinningMeshJointForest(joints));
		this.joints = joints;
		this.rootMotionTranslationScale = rootMotionTranslationScale;
		// Cloned on the way in and again in the getter, so callers can't replace entries of the
		// stored array, though the Affine objects themselves are shared.
		this.inverseBindTransforms = bindTransforms.clone();
	}

	public boolean hasRigging()
	{
		return !this.joints.isEmpty();
	}

	public List<GLTFJoint> getJoints()
	{
		return joints;
	}

	public double getRootMotionTranslationScale()
	{
		return rootMotionTranslationScale;
	}

	public Affine[] getInverseBindTransforms()
	{
		return inverseBindTransforms.clone();
	}

	private static List<Parent> createSkinningMeshJointForest(final List<GLTFJoint> joints)
	{
		final List<Parent> result = new ArrayList<>();
		for(int i=0; i<joints.size(); i++)
		{
			final GLTFJoint joint = joints.get(i);
			if(joint.getParent() == null)
			{
				result.add(joint);
			}
		}

		// When every joint has a parent, the first joint becomes the only root; an empty joint
		// list yields no roots.
		if(result.isEmpty() && !joints.isEmpty())
		{
			result.add(joints.getFirst());
		}

		return result;
	}

	/**
	 * Converts weights/joint indexes from gltf format into a format suitable
	 * for JFX's SkinningMesh class.
	 *
	 * The gltf format assigns joints to points, while JFX's format
	 * assigns points to joints.
	 *
	 * The weights of each point are renormalized to sum to 1; points without
	 * usable weights are bound entirely to the first joint.
	 *
	 * @param jointindex gltf format joint indices per point
	 * @param weights gltf format weights per point
	 * @param joints the number of joints the skin has
	 * @param points the number of points the mesh has
	 *
	 * @return a float[][] suitable to be passed to the constructor for
	 * SkinningMesh as the weights argument.
	 */
	public static float[][] convertWeights(final int[][] jointindex, final float[][] weights, final int joints, final int points)
	{
		// Rows are joints and columns are points, the transpose of glTF's per-point layout.
		final float[][] jfxWeights = new float[joints][points];

		// Assign each weight to its joint and point
		for(int i=0; i<points; i++)
		{
			// Points beyond either array, or with null data, are bound wholly to joint 0.
			if(i >= jointindex.length || i >= weights.length || jointindex[i] == null || weights[i] == null)
			{
				if(joints > 0)
				{
					jfxWeights[0][i] = 1f;
				}
				continue;
			}

			float totalWeight = 0f;
			final int influences = Math.min(jointindex[i].length, weights[i].length);
			for(int j=0; j<influences; j++)
			{
				// Out-of-range joint indices are dropped and their weight is left out of the
				// total; repeated indices add up on the same joint.
				if(jointindex[i][j] < 0 || jointindex[i][j] >= joints)
				{
					continue;
				}

				jfxWeights[jointindex[i][j]][i] += weights[i][j];
				totalWeight += weights[i][j];
			}

			// Example: joints [1, 2] with weights [0.3, 0.3] total 0.6, so each becomes 0.5; sums
			// within 0.0001 of 1 are left as they are, and a zero total binds the point to joint
			// 0.
			if(totalWeight > 0f && Math.abs(totalWeight - 1f) > .0001f)
			{
				for(int j=0; j<joints; j++)
				{
					jfxWeights[j][i] /= totalWeight;
				}
			}
			else if(totalWeight == 0f && joints > 0)
			{
				jfxWeights[0][i] = 1f;
			}
		}

		return jfxWeights;
	}

	/**
	 * Converts the inverse bind matrix of each joint of the skin to an Affine.
	 */
	public static Affine[] convertInverseBindMatrix(final SkinModel skin)
	{
		// The same 16-float buffer is refilled for each joint in turn before conversion; the
		// result follows the skin's joint order.
		final float[] inverseBindMatrix = new float[16];
		final Affine[] jointTransforms = new Affine[skin.getJoints().size()];
		for (int i = 0; i < jointTransforms.length; i++)
			jointTransforms[i] = GLTFImporter.convertMatrixToAffine( skin.getInverseBindMatrix(i, inverseBindMatrix) );

		return jointTransforms;
	}
}
