package org.cymetix.api.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container declaring custom annotations for describing model types and their factoid methods.
 * <p>
 * Each annotation communicates behavior, historical context, editing semantics, or presentation hints.
 */
public @interface MetaDataAnnotations {

    /**
     * Marks a method as model data.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ModelData {
    }

    /**
     * Marks a method as a preposition.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Preposition {
    }

    /**
     * Describes the historical meaning of a type in the default string <code>value()</code>.
     * This annotation is inherited by subclasses.
     */
    @Inherited
    @Target({ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface HistoricalMeaning {
        // RUNTIME retention keeps these annotations readable by reflection. @Inherited only takes
        // effect for annotations on classes; an empty value is the default.
        String value() default "";
    }

    /**
     * Specifies the measurement unit associated with a type or value.
     */
    @Target({ElementType.TYPE, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Units {
        // An empty string is the default when no unit is given.
        String value() default "";
    }

    /**
     * Marks a type as aggressive.
     */
    @Target({ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Aggressive {
    }

    /**
     * Marks a type or method as featured.
     * <p>
     * <code>expanded()</code> indicates whether it is shown expanded.
     */
    @Target({ElementType.TYPE, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Featured {
        // When not given, the element is shown collapsed.
        boolean expanded() default false;
    }

    /**
     * Marks a method as important.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Important {
    }

    /**
     * Indicates that this method should be edited first.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface EditFirst {
    }

    /**
     * Marks a method that returns a collection to be additively updated rather than replaced.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AdditiveFactoidCollection {
    }

    /**
     * Describes when a type, method or field should be used.
     */
    @Inherited
    @Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface WhenToUse {
        // @Inherited here affects class annotations only; annotations on methods and fields are
        // never inherited by Java.
        String value() default "";
    }

    /**
     * Describes what null means for a type, method or field.
     */
    @Inherited
    @Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MeaningOfNull {
        // An empty string is the default when no meaning is stated.
        String value() default "";
    }

    /**
     * Indicates that editing of this method's value is done through dedicated editing.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DedicatedEditing {
    }

    /**
     * Marks a method whose value should be pre-computed.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ValueShouldBePreComputed {
    }

    /**
     * Marks a method whose value can be approximate.
     * <p>
     * Optionally, a string of preset approximations can be given.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ValueCanBeApproximate {
        // An empty string means no preset approximations are offered.
        String preset_approximations() default "";
    }

    /**
     * Declares the maximum usage count of a method.
     */
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MaxUsage {

        /**
         * Maximum number of allowed uses.
         */
        int count();
    }

}
