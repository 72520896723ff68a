package org.cymetix.model.world.structure.relationship;

import org.cymetix.api.data.element3d.Architecture;

/**
 * Style choices for a structure, each held as an identifier string that stays null until set. The
 * last three fields record whether and how values were inferred, so explicitly authored values can
 * be told apart from inferred ones.
 */
public class StructurePattern extends Architecture {
	private static final long serialVersionUID=1L;

	/**
	 * Identifier of a predefined category of architecture.
	 */
	public String architecturePresetId;

	/**
	 * Identifier of the finish defining the visual appearance of the building wall exteriors.
	 */
	public String wallFinishId;

	/**
	 * Identifier of the roof form.
	 */
	public String roofFormId;

	/**
	 * Identifier of the finish defining the visual appearance of the roof.
	 */
	public String roofFinishId;

	/**
	 * Identifier of the window style.
	 */
	public String windowStyleId;

	/**
	 * Identifier of the window layout.
	 */
	public String windowLayoutId;

	/**
	 * Identifier of the door style.
	 */
	public String doorStyleId;

	/**
	 * Identifier of the door layout.
	 */
	public String doorLayoutId;

	/**
	 * Bitmask declaring which fields were inferred rather than explicitly set.
	 * Zero means all fields are either unset or explicitly authored.
	 */
	public long inferredFields;

	/**
	 * Version of the inference used to fill the attributes, or 0 if explicitly set.
	 */
	public int inferenceVersion;

	/**
	 * Hash of the input fields used by inference.
	 */
	public long inferenceInputHash;
}
