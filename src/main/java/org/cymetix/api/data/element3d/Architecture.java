/*
 * Holds an architecture as a catalog name plus optional style identifiers, and converts it to and
 * from the text form "[Name] {key=value|...}", writing only values that differ from the catalog
 * entry. The name "Custom", in any case, bypasses the catalog. Serialization goes through
 * writeReplace and readResolve, so an instance that matches its catalog entry or carries only its
 * name travels as just the name and is restored as the catalog instance when one exists.
 */
package org.cymetix.api.data.element3d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Architecture definition naming a catalog entry, with optional property overrides. */
public class Architecture implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Compared case-insensitively wherever it is used, and it always yields a new Architecture
	 * with exactly this spelling.
	 */
	public static final String CUSTOM_NAME = "Custom";

	public String name;
	public Conditions conditions;
	public String wallFinishId;
	public String windowStyleId;
	public String windowLayoutId;
	public String doorStyleId;
	public String doorLayoutId;
	public String roofFormId;
	public String roofFinishId;

	public Architecture() {
	}

	public Architecture(String name) {
		this.name = name;
	}

	public static Architecture fromFactoidFormat(String value) {
		// Null input becomes empty and fails the blank check. The name comes from the brackets,
		// otherwise from the text before '{', otherwise from the whole text, e.g. "[Stone]
		// {roofFormId=flat}" and "Stone {}" both give "Stone".
		String text = value == null ? "" : value.trim();
		String referenceName = text;
		if (referenceName.startsWith("[") && referenceName.contains("]")) {
			referenceName = referenceName.substring(1, referenceName.indexOf(']'));
		} else if (referenceName.contains("{")) {
			referenceName = referenceName.substring(0, referenceName.indexOf('{')).trim();
		}
		if (referenceName.isBlank()) {
			throw new IllegalArgumentException("An architecture factoid must contain a catalog name.");
		}

		Architecture reference = referenceName.equalsIgnoreCase(CUSTOM_NAME)
				? new Architecture(CUSTOM_NAME)
				: ArchitectureCatalog.reference(referenceName);
		int propertiesStart = text.indexOf('{');
		if (propertiesStart < 0) {
			return reference;
		}

		// lastIndexOf lets '}' appear inside values. A missing closing brace gives -1 and throws.
		int propertiesEnd = text.lastIndexOf('}');
		if (propertiesEnd < propertiesStart) {
			throw new IllegalArgumentException("Architecture override properties must end with '}'.");
		}
		// Overrides go onto a copy, not onto the object the catalog returned. Name and conditions
		// come from the reference and are never set from text.
		Architecture architecture = copy(reference);
		String properties = text.substring(propertiesStart + 1, propertiesEnd).trim();
		if (properties.isEmpty()) {
			return architecture;
		}
		// The pipe is escaped because split takes a regex. split drops trailing empty segments, so
		// "a=b|" is accepted, but "a=b||c=d" has an empty segment with no '=' and throws.
		for (String property : properties.split("\\|")) {
			String[] pair = property.split("=", 2);
			if (pair.length != 2) {
				throw new IllegalArgumentException("Invalid architecture override: " + property);
			}
			String propertyName = pair[0].trim();
			String propertyValue = pair[1].trim();
			// Unknown property names are ignored without error, and the limit of 2 above keeps any
			// later '=' inside the value.
			switch (propertyName) {
				case "wallFinishId" -> architecture.wallFinishId = propertyValue;
				case "windowStyleId" -> architecture.windowStyleId = propertyValue;
				case "windowLayoutId" -> architecture.windowLayoutId = propertyValue;
				case "doorStyleId" -> architecture.doorStyleId = propertyValue;
				case "doorLayoutId" -> architecture.doorLayoutId = propertyValue;
				case "roofFormId" -> architecture.roofFormId = propertyValue;
				case "roofFinishId" -> architecture.roofFinishId = propertyValue;
			}
		}
		return architecture;
	}

	public String toFactoidFormat() {
		if (name == null || name.isBlank()) {
			throw new IllegalStateException("An architecture must have a catalog name.");
		}

		// With no catalog entry, or for Custom, every non-blank identifier is written.
		Architecture preset = name.equalsIgnoreCase(CUSTOM_NAME)
				? null
				: ArchitectureCatalog.getArchitecture(name).orElse(null);
		List<String> overrides = new ArrayList<>();
		addOverride(overrides, "wallFinishId", wallFinishId, preset == null ? null : preset.wallFinishId);
		addOverride(overrides, "windowStyleId", windowStyleId, preset == null ? null : preset.windowStyleId);
		addOverride(overrides, "windowLayoutId", windowLayoutId, preset == null ? null : preset.windowLayoutId);
		addOverride(overrides, "doorStyleId", doorStyleId, preset == null ? null : preset.doorStyleId);
		addOverride(overrides, "doorLayoutId", doorLayoutId, preset == null ? null : preset.doorLayoutId);
		addOverride(overrides, "roofFormId", roofFormId, preset == null ? null : preset.roofFormId);
		addOverride(overrides, "roofFinishId", roofFinishId, preset == null ? null : preset.roofFinishId);

		// E.g. "Stone" with only roofFormId="flat" differing from the preset gives "[Stone]
		// {roofFormId=flat}". With no differences the braces are left out, and conditions is never
		// written.
		return "[" + name + "]" + (overrides.isEmpty() ? "" : " {" + String.join("|", overrides) + "}");
	}

	private static void addOverride(List<String> overrides, String property, String value, String presetValue) {
		if (value != null && !value.isBlank() && !Objects.equals(value, presetValue)) {
			overrides.add(property + "=" + value);
		}
	}

	/**
	 * The copy is shallow, so conditions is shared with the source. A null source yields an
	 * instance with every field null.
	 */
	public static Architecture copy(Architecture source) {
		Architecture copy = new Architecture();
		if (source == null) {
			return copy;
		}
		copy.name = source.name;
		copy.conditions = source.conditions;
		copy.wallFinishId = source.wallFinishId;
		copy.windowStyleId = source.windowStyleId;
		copy.windowLayoutId = source.windowLayoutId;
		copy.doorStyleId = source.doorStyleId;
		copy.doorLayoutId = source.doorLayoutId;
		copy.roofFormId = source.roofFormId;
		copy.roofFinishId = source.roofFinishId;
		return copy;
	}

	/**
	 * Java serialization calls this before writing: a non-null reference name means only that name
	 * is stored.
	 */
	private Object writeReplace() {
		String referenceName = catalogReferenceName();
		if (referenceName != null) {
			return new SerializedReference(referenceName);
		}
		return this;
	}

	/**
	 * Java serialization calls this after reading. Thin or catalog-identical objects become the
	 * catalog instance, and if the catalog has no entry the deserialized object is kept.
	 */
	private Object readResolve() {
		Architecture catalogEntry = ArchitectureCatalog.getArchitecture(name).orElse(null);
		if (isThinReference() || sameDefinition(catalogEntry)) {
			return catalogEntry == null ? this : catalogEntry;
		}
		return this;
	}

	public boolean isThinReference() {
		return conditions == null
				&& wallFinishId == null
				&& windowStyleId == null
				&& windowLayoutId == null
				&& doorStyleId == null
				&& doorLayoutId == null
				&& roofFormId == null
				&& roofFinishId == null;
	}

	/**
	 * Returns null for a non-thin object that has no catalog entry or differs from its entry.
	 * Otherwise it returns the catalog's name, or this name when the catalog has no entry.
	 */
	public String catalogReferenceName() {
		Architecture catalogEntry = ArchitectureCatalog.getArchitecture(name).orElse(null);
		if (!isThinReference() && this != catalogEntry && !sameDefinition(catalogEntry)) {
			return null;
		}
		return catalogEntry == null ? name : catalogEntry.name;
	}

	private boolean sameDefinition(Architecture other) {
		return other != null
				&& Objects.equals(name, other.name)
				&& Objects.equals(conditions, other.conditions)
				&& Objects.equals(wallFinishId, other.wallFinishId)
				&& Objects.equals(windowStyleId, other.windowStyleId)
				&& Objects.equals(windowLayoutId, other.windowLayoutId)
				&& Objects.equals(doorStyleId, other.doorStyleId)
				&& Objects.equals(doorLayoutId, other.doorLayoutId)
				&& Objects.equals(roofFormId, other.roofFormId)
				&& Objects.equals(roofFinishId, other.roofFinishId);
	}

	/**
	 * Stores only the name, and on reading resolves it the same way fromFactoidFormat resolves a
	 * name given without overrides.
	 */
	private static final class SerializedReference implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String name;

		private SerializedReference(String name) {
			this.name = name;
		}

		private Object readResolve() {
			return name.equalsIgnoreCase(CUSTOM_NAME)
					? new Architecture(CUSTOM_NAME)
					: ArchitectureCatalog.reference(name);
		}
	}
}
