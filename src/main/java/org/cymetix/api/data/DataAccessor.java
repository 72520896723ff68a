package org.cymetix.api.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;

/**
 * A more convenient way to access data about relationships than to always be parsing
 * annotations and checking that the data is annotated so it can be accessed.
 */
public class DataAccessor {
	private String name;
	private Method m;

	public DataAccessor(Method m) {
		this.m = m;
		// Lowercased before the prefix is stripped, so "getSpeed" becomes "speed". A name without
		// the prefix, such as "isActive", becomes "isactive".
		this.name = m.getName().toLowerCase();
		if (name.startsWith("get"))
			name = name.substring(3);
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isImportant() {
		return m.getAnnotation(MetaDataAnnotations.Important.class) != null;
	}

	public boolean isFeatured() {
		return m.getAnnotation(MetaDataAnnotations.Featured.class) != null;
	}

	public Optional<String> units() {
		MetaDataAnnotations.Units units = m.getAnnotation(MetaDataAnnotations.Units.class);
		// Empty when the method has no Units annotation.
		return Optional.ofNullable((units == null) ? null : units.value());
	}

	public Optional<String> usage() {
		MetaDataAnnotations.WhenToUse usage = m.getAnnotation(MetaDataAnnotations.WhenToUse.class);
		return Optional.ofNullable((usage == null) ? null : usage.value());
	}

	public boolean hasAnnotation(Class<? extends Annotation> aclass) {
		return m.getAnnotation(aclass) != null;
	}

	public Class<?> type() {
		return m.getReturnType();
	}

	/**
	 * If the data is a Collection object, returns the element type if it can be
	 * read from the declared generic type.
	 */
	public Optional<Class<?>> collectionElementType() {
		// funky reflection magic so we can get the type within the collection
		Type returnType = m.getGenericReturnType();
		// Yields an element class only for exactly one plain class argument. List<String> gives
		// String, while a raw List, List<T>, List<? extends X> or Map<K,V> give empty.
		if (returnType instanceof ParameterizedType parameterized) {
			Type[] arguments = parameterized.getActualTypeArguments();
			if (arguments.length != 1) // invalid collection
				return Optional.empty();

			if (arguments[0] instanceof Class<?> elementClass)
				return Optional.of(elementClass);
			else
				return Optional.empty();
		}

		return Optional.empty();
	}

	public boolean isAdditiveFactoidCollection() {
		return m.isAnnotationPresent(MetaDataAnnotations.AdditiveFactoidCollection.class);
	}

	public boolean isDeprecated() {
		return m.isAnnotationPresent(Deprecated.class);
	}

	public <A extends Annotation> Optional<A> annotation(Class<A> annotationClass) {
		return Optional.ofNullable(m.getAnnotation(annotationClass));
	}

	public Object value(AggregateRelationship data) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// Calls the getter with no arguments. Anything the getter throws arrives wrapped in
		// InvocationTargetException.
		return m.invoke(data, emptyParameterValues);
	}

	public void value(AggregateRelationship data, Object value) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		// The setter must be public, have the same name as the getter and take one parameter of
		// the getter's return type. For a getter "speed()" returning double, that means
		// "speed(double)", otherwise NoSuchMethodException.
		Method setter = m.getDeclaringClass().getMethod(m.getName(), m.getReturnType());
		setter.invoke(data, value);
	}

	private static final Object[] emptyParameterValues = new Object[0];

	///////////////////////////////////////////////////////////////////////
	// Static factories to get a new accessors
	///////////////////////////////////////////////////////////////////////

	public static List<DataAccessor> listFrom(Class<? extends Relationship> rclass) {
		if (rclass == null || rclass.getAnnotation(Relationship.Aggregate.class) == null)
			return Collections.EMPTY_LIST;
		else {
			Class<? extends AggregateRelationship> dataclass = rclass.getAnnotation(Relationship.Aggregate.class).data();
			return listOf(dataclass);
		}
	}

	public static List<DataAccessor> listOf(Class<? extends AggregateRelationship> dataclass) {
		if (dataclass == null)
			return Collections.EMPTY_LIST;

		ArrayList<DataAccessor> list = new ArrayList<>();
		// getMethods includes inherited public methods and returns them in no particular order, so
		// this list's order is not guaranteed.
		for (Method m : dataclass.getMethods()) {
			if (m.isAnnotationPresent(MetaDataAnnotations.ModelData.class))
				list.add(new DataAccessor(m));
		}
		return list;
	}

	public static List<DataAccessor> listOfEditable(Class<? extends AggregateRelationship> dataclass) {
		// toList returns an unmodifiable list.
		return listOf(dataclass).stream()//
				.filter(accessor -> !accessor.isDeprecated())//
				.toList();
	}

	public static Optional<DataAccessor> from(Class<? extends Relationship> rclass, String datavaluename) {
		if (rclass == null || rclass.getAnnotation(Relationship.Aggregate.class) == null)
			return Optional.empty();
		else {
			Class<? extends AggregateRelationship> dataclass = rclass.getAnnotation(Relationship.Aggregate.class).data();
			return of(dataclass, datavaluename);
		}
	}

	public static Optional<DataAccessor> of(Class<? extends AggregateRelationship> dataclass, String datavaluename) {
		if (dataclass == null)
			return Optional.empty();

		for (Method m : dataclass.getMethods()) {
			if (m.isAnnotationPresent(MetaDataAnnotations.ModelData.class)) {
				String name = m.getName();
				// Unlike the constructor, this strips only a lowercase "get". The remainder is
				// compared ignoring case, so "speed" and "SPEED" both find getSpeed. The first
				// match in getMethods order wins.
				if (name.startsWith("get"))
					name = name.substring(3);
				if (name.equalsIgnoreCase(datavaluename))
					return Optional.of(new DataAccessor(m));
			}
		}

		return Optional.empty();
	}

	/**
	 * The most specific data field. Trying to find one that best describes the
	 * object, or if not possible any one that can be used to identify the object.
	 * Tries in this order if more than one exists for this purpose:
	 * <ol>
	 * <li>{@link MetaDataAnnotations.Featured}</li>
	 * <li>{@link MetaDataAnnotations.Important}</li>
	 * <li>the first model data field</li>
	 * </ol>
	 * 
	 * @return {@link Optional#empty()} if the relationship has no model data
	 *         fields.
	 */
	public static Optional<DataAccessor> first(Class<? extends Relationship> rclass) {
		DataAccessor importantAccessor = null;
		DataAccessor firstAccessor = null;
		for (DataAccessor accessor : listFrom(rclass)) {
			// && binds tighter than ||. Any Featured accessor replaces the choice, so the last
			// Featured one wins. An Important one is taken only while nothing has been chosen yet.
			if (importantAccessor == null && accessor.isImportant() || accessor.isFeatured())
				importantAccessor = accessor;
			if (firstAccessor == null)
				firstAccessor = accessor;
		}

		if (importantAccessor != null)
			return Optional.of(importantAccessor);
		if (firstAccessor != null)
			return Optional.of(firstAccessor);
		return Optional.empty();
	}
}
