package org.cymetix.manager.object.edit;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.element3d.AssetCatalog;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Square;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.world.structure.Building;

/**
 * Static helpers that build default Pattern3D content for a set of constraints and check patterns
 * against those constraints. Null constraints place no limits.
 */
public class Pattern3DValidator {

	/**
	 * Creates a new Pattern3D that contains the minimum Element3Ds required to
	 * satisfy the given Pattern3D constraints.
	 * 
	 * <p>
	 * For example, {@link Square}s are recognized as a default for
	 * {@link Footprint}s.
	 * 
	 * @param constraints
	 *            implementing {@link Relationship.Pattern3DConstraints}
	 * @return new Pattern3D satisfying the given constraints, or an empty
	 *         Pattern3D if no single concrete root class can be instantiated
	 */
	public static Pattern3D newPatternFor(
			Relationship.Pattern3DConstraints constraints) {
		// A constraint naming several root classes gives no single class to build, so any count
		// other than one yields an empty pattern.
		if (constraints == null || constraints.rootClass().length != 1) {
			// No constraints or not specifying one root class? No default
			return new Pattern3D();
		}

		var rootClass = constraints.rootClass()[0];

		// Known "default" classes
		if (rootClass == Footprint.class) {
			// Footprint is handled before the singleton test, so it gets a Square even when
			// rootSingleton is false. containsOnlyDefaultData recognises a building's default by
			// this same 20 x 20 x 0 size.
			return new Pattern3D(new Square().setSize(20, 20, 0));
		} else if (!constraints.rootSingleton()) {
			// No single root class requirement? Nothing required
			return new Pattern3D();
		}

		// Blank single-root slot, if the root class can be instantiated
		if (!rootClass.isInterface() && !Modifier.isAbstract(rootClass.getModifiers())) {
			try {
				// Needs a public no-argument constructor. A root class without one, or whose
				// constructor throws, gives an empty pattern.
				return new Pattern3D((Element3D) rootClass.getConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				return new Pattern3D();
			}
		}
		return new Pattern3D();
	}

	/**
	 * Creates a new Pattern3D which satisfies the given Pattern3D constraints, and
	 * optionally also contains content based on the given Pattern3D.
	 * 
	 * @param constraints
	 *            implementing {@link Relationship.Pattern3DConstraints}
	 * @param externalConditions
	 *            optional {@link ExternalConditions} to determine context for an
	 *            AssetCatalog default Pattern3D
	 * @return new Pattern3D satisfying the given constraints
	 */
	public static Pattern3D newPatternFor(Relationship.Pattern3DConstraints constraints,
			ExternalConditions externalConditions) {
		// Use the Pattern3D that is the catalog default for these conditions (if
		// applicable)
		Optional<Pattern3D> pattern3d_default = AssetCatalog.getDefault(externalConditions);

		if (pattern3d_default.isPresent() && isAllowed(pattern3d_default.get(), constraints)) {
			// Catalog default available and allowed
			return (Pattern3D) pattern3d_default.get().clone();
		} else {
			// Start with default content for the given constraints
			return newPatternFor(constraints);
		}
	}
	
	/**
	 * A null or empty pattern is never allowed, which makes the caller fall back to the constraint
	 * defaults. With null constraints, any non-empty pattern passes.
	 */
	private static boolean isAllowed(Pattern3D pattern3d, Relationship.Pattern3DConstraints constraints) {
		if (pattern3d == null || pattern3d.isEmpty()) {
			return false;
		} else if (constraints != null && constraints.rootSingleton() && pattern3d.getElements().size() != 1) {
			// Must be a single-root pattern3D
			return false;
		}
		
		// Every element must fit one of the root classes. The test is assignability, so subclasses
		// of a listed class pass.
		return pattern3d.getElements().stream().allMatch(e -> allowsRoot(constraints, e.getClass()));
	}

	static boolean allowsRoot(Relationship.Pattern3DConstraints constraints, Class<? extends Element3D> root) {
		// An empty root-class list allows any root. allowsConstrainedRoot is the variant that
		// rejects this case.
		if (constraints == null || constraints.rootClass().length == 0) {
			return true;
		}

		for (var rootClass : constraints.rootClass()) {
			if (rootClass.isAssignableFrom(root)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only if the constraints name at least one root class and the
	 * given root is one of them.
	 */
	static boolean allowsConstrainedRoot(Relationship.Pattern3DConstraints constraints, Class<? extends Element3D> root) {
		return constraints != null && constraints.rootClass().length > 0 && allowsRoot(constraints, root);
	}
	
	/**
	 * Uses heuristics to guess whether the given Pattern3D contains only the
	 * "default" content added by
	 * {@link #newPatternFor(Relationship.Pattern3DConstraints)}
	 * 
	 * @param p3d        Pattern3D to analyze
	 * @param objectType type of related RRObject
	 * @param date       CalendarDate for checking against the default appearance in
	 *                   the AssetCatalog
	 * @return true if it appears the Pattern3D contains only default data, false if
	 *         not, or if it's unclear
	 */
	public static boolean containsOnlyDefaultData(Pattern3D p3d, RRObjectType objectType, CalendarDate date) {
		if (p3d == null) {
			return false;
		}

		// This is a pattern switch with no null case, so a null objectType throws
		// NullPointerException.
		return switch (objectType) {
			case Person p -> {
				// Person? Check specific Model
				var pattern3d_default = defaultPattern(objectType, date);

				// Counts as default only when the single Model has the same glTF source as the
				// catalog default for this type and date. Other Model content is not compared.
				yield p3d.hasOneElement3DOfClass(Model.class)
						&& p3d.getElements().get(0) instanceof Model model
						&& pattern3d_default.isPresent()
						&& pattern3d_default.get().getElements().get(0) instanceof Model defaultModel
						&& Objects.equals(model.gltfModelSource, defaultModel.gltfModelSource);
			}
			case Infantry i -> {
				// As a unit, do we have one Deployment that is just the default?
				var pattern3d_default = defaultPattern(objectType, date);
				
				// Deployments are compared through their factoid text, so any difference that
				// shows in that text makes the pattern non-default.
				yield p3d.hasOneElement3DOfClass(Deployment.class)
						&& p3d.getElements().get(0) instanceof Deployment deployment
						&& pattern3d_default.isPresent()
						&& pattern3d_default.get().getElements().get(0) instanceof Deployment defaultDeployment
						&& Objects.equals(deployment.toFactoidFormat(), defaultDeployment.toFactoidFormat());
			}
			// Matches the Footprint default above: zero offset, 20 x 20 x 0 size and zero rx.
			// Equality on these fields is exact, so a square moved by any amount counts as edited.
			case Building b -> {
				/*
				 * building? Check for generic Square
				 */
				yield p3d.hasOneElement3DOfClass(Square.class)
						&& p3d.getElements().get(0) instanceof Square p3d_square
						&& p3d_square.dx == 0 && p3d_square.dy == 0 && p3d_square.dz == 0
						&& p3d_square.sx == 20 && p3d_square.sy == 20 && p3d_square.sz == 0
						&& p3d_square.rx == 0;
				}
			// Other types are never reported as default-only.
			default -> false;
		};
	}
	
	private static Optional<Pattern3D> defaultPattern(RRObjectType objectType, CalendarDate date) {
		return AssetCatalog.getDefault(new ExternalConditions().type(objectType.shortName()).date(date));
	}

	/**
	 * Finds first relationship field implementing
	 * {@link Relationship.Pattern3DConstraints} among all Aggregates the related
	 * RRObject might play
	 * 
	 * @param objectType RRObject type
	 * @return optional existing field implementing
	 *         {@link Relationship.Pattern3DConstraints}
	 */
	public static Optional<Relationship.Pattern3DConstraints> constraints(RRObjectType objectType) {
		// Look through all possible Aggregates for a Pattern3DConstraints field, stop
		// when we find one
		for (var r : objectType.relationships()) {
			// Only Aggregate relationships are searched. getMethods has no defined order, so if a
			// data class has several annotated methods, which one is returned is not fixed.
			if (!r.isAnnotationPresent(Relationship.Aggregate.class)) {
				// Not an Aggregate? Keep looking
				continue;
			}

			var rclass = r.getAnnotation(Relationship.Aggregate.class).data();
			if (Appearance.HasPattern3DData.class.isAssignableFrom(rclass)) {
				// Found a 3D appearance data class, but what fields?
				for (var m : rclass.getMethods()) {
					if (m.isAnnotationPresent(Relationship.Pattern3DConstraints.class)) {
						return Optional.of(m.getAnnotation(Relationship.Pattern3DConstraints.class));
					}
				}
			}
		}

		// No constraints found
		return Optional.empty();
	}

	/**
	 * Validates Pattern3D data against constraints imposed by an
	 * appearance-related field on an object type.
	 * 
	 * @param p3d                    pattern to validate
	 * @param objectType             RRObject type
	 * @param validationIssueSetter  listener to send error messages to
	 */
	public static void validateData(Pattern3D p3d, RRObjectType objectType, Consumer<String> validationIssueSetter) {
		// With no external constraints, both the relationship constraints and the type-specific
		// checks below apply.
		validateData(p3d, objectType, null, validationIssueSetter);
	}

	/**
	 * Validates Pattern3D data against constraints imposed by either supplied or
	 * appearance-related relationship field for an object type.
	 * 
	 * @param p3d                    pattern to validate
	 * @param objectType             RRObject type
	 * @param externalConstraints    optional provider for the validation rules
	 * @param validationIssueSetter  listener to send error messages to
	 */
	public static void validateData(Pattern3D p3d, RRObjectType objectType,
			Relationship.Pattern3DConstraints externalConstraints, Consumer<String> validationIssueSetter) {
		// Prefer accessor constraints, fall back to constraints on related database
		// fields
		Optional.ofNullable(externalConstraints)
				.or(() -> constraints(objectType))
				.ifPresent(c -> {
					// An empty pattern that is allowed to be empty gets no message. A non-empty
					// pattern gets at most one message here, and the element count is checked
					// before the root classes.
					if ((p3d == null || p3d.isEmpty()) && !c.isAllowedToBeEmpty()) {
						validationIssueSetter.accept("Can not be empty");
					} else if (p3d != null && !p3d.isEmpty()) {
						if (c.rootSingleton() && p3d.getElements().size() != 1) {
							validationIssueSetter.accept("Must contain only one element");
						} else if (c.rootClass().length > 0
								&& p3d.getElements().stream().anyMatch(e -> !isAllowedRoot(e, c.rootClass()))) {
							// Example: roots {Model, Deployment} give "Root elements must be model
							// or deployment".
							validationIssueSetter.accept("Root elements must be " + allowedRootNames(c.rootClass()));
						}
					}
				});
		if (externalConstraints != null) {
			// Supplied constraints take precedence over the type-specific checks below
			return;
		}

		/*
		 * Add validations for specific object types
		 */
		switch (objectType) {
			// The type checks below treat a null p3d as empty, and they can add a message on top of one
			// from the constraint checks.
			case Person p -> {
				if (p3d == null || !p3d.hasOneElement3DOfClass(Model.class)) {
					validationIssueSetter.accept("Must contain 1 model");
				}
			}
			case Infantry i -> {
				if (p3d == null || !p3d.hasOneElement3DOfClass(Deployment.class)) {
					validationIssueSetter.accept("Must contain 1 deployment");
				}
			}
			case Building b -> {
				if (p3d == null || p3d.isEmpty()) {
					validationIssueSetter.accept("Can not be empty");
				}
			}
			default -> {
			}
		}
	}
	
	/**
	 * Instance test, so subclasses pass and a null element never does.
	 */
	private static boolean isAllowedRoot(Element3D e, Class<? extends Element3D>[] allowedClasses) {
		for (var allowed : allowedClasses) {
			if (allowed.isInstance(e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: {Square, Model} gives "square or model".
	 */
	private static String allowedRootNames(Class<? extends Element3D>[] allowedClasses) {
		return Arrays.stream(allowedClasses)
				.map(Class::getSimpleName)
				.map(String::toLowerCase)
				.collect(Collectors.joining(" or "));
	}
}
