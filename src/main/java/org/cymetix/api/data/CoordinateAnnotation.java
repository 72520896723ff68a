package org.cymetix.api.data;

import java.awt.Shape;
import java.text.NumberFormat;
import java.util.Objects;

import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;

/**
 * Represents a Coordinate with an annotation of the format
 * annotationType=annotationData. It stores the annotation locally and allows
 * APIs to tease out the data based on the annotation type
 */
public final class CoordinateAnnotation extends Coordinate {
	private String annotationType = null;
	private String annotationData = null;
	/**
	 * Transient caches derived from annotationData. Null means not yet computed or not parseable,
	 * so they are rebuilt after deserialization.
	 */
	private transient Number annotationDataAsNumber = null;
	private transient RRObject annotationDataAsObject = null;
	
	/**
	 * Creates a new annotation with no annotation data.
	 */
	public CoordinateAnnotation() {}
	
	/**
	 * Creates a new annotation from another coordinate with no annotation data.
	 */
	public CoordinateAnnotation(Coordinate other) {
		// A NaN latitude counts as NOWHERE here, so it is rejected.
		if(other.equals(NOWHERE)) {
			throw new IllegalArgumentException("Can not clone NOWHERE.");
		} else {
			this.latitude = other.latitude;
			this.longitude = other.longitude;
			this.uncertainty = other.uncertainty;
		}
	}
	
        /**
	 * Creates a new annotation from another coordinate with the given annotation data.
	 */
	public CoordinateAnnotation(Coordinate other, String annotation) {
		if(other.equals(NOWHERE)) {
			throw new IllegalArgumentException("Can not clone NOWHERE.");
		} else {
			this.latitude = other.latitude;
			this.longitude = other.longitude;
			this.uncertainty = other.uncertainty;
			this.setAnnotation(annotation);
		}
	}
	
    /**
	 * Creates a copy of this annotation as another annotation.
	 */
	public CoordinateAnnotation(CoordinateAnnotation other) {
		if(other.equals(NOWHERE)) {
			throw new IllegalArgumentException("Can not clone NOWHERE.");
		} else {
			this.latitude = other.latitude;
			this.longitude = other.longitude;
			this.uncertainty = other.uncertainty;
			// The caches are not copied; they are rebuilt on demand.
			this.annotationType = other.annotationType;
			this.annotationData = other.annotationData;
		}
	}
	
        /**
	 * Sets the annotation leveraging a key value pair like height=111m.
	 * Malformed pairs are ignored.
	 */
	public void setAnnotation(String annotationKeyValuePair) {
		try {
			// "distance=200m" gives type "distance" and data "200m"; parts after a second '=' are
			// dropped. Without '=', the type is still replaced but the data keeps its old value,
			// since the exception comes from the second index. Both parts are interned, so
			// repeated keys share one String.
			String[] valuesAntn = annotationKeyValuePair.split("=");
			this.annotationType = valuesAntn[0].trim().intern(); // type="distance"
			this.setAnnotationData(valuesAntn[1].trim().intern());// data="200m" or "[Object name]"
		} catch(Exception e) {
			//Malformed annotation is ignored
		}
	}
	
	/**
	 * Returns the type/key of the annotation.
	 */
	public String getAnnotationType() {
		return this.annotationType;
	}
	
        /**
	 * Sets the type/key of the annotation
	 */
	public void setAnnotationType(String t) {
		this.annotationType = t;
	}
	
	/**
	 * Returns the annotation data as a string of characters.
	 */
	public String getAnnotationDataAsString() {
		return this.annotationData;
	}
	
	/**
	 * Sets the annotation data as a string of characters.
	 */
	public void setAnnotationData(String d) {
		this.annotationData = d;
		// Both caches derive from the data, so they are cleared to avoid returning values for the
		// old text.
		this.annotationDataAsNumber = null;
		this.annotationDataAsObject = null;
	}
	
	/**
	 * A default-locale NumberFormat, so the decimal separator follows the machine's locale. parse
	 * reads the leading number and stops, so "200m" yields 200.
	 */
	private static NumberFormat format = NumberFormat.getInstance();
	
        /**
	 * Returns the annotation data as a <code>Number</code> if possible, or <code>null</code> otherwise.
	 */
	public Number getAnnotationDataAsNumber() {
		// A failed parse leaves the cache null, so it is retried on every call.
		if(this.annotationDataAsNumber == null) {
			try {
				this.annotationDataAsNumber = format.parse(this.annotationData);
			} catch(Exception e) {
				//Number is not valid
			}
		}
		return this.annotationDataAsNumber;
	}
	
	/**
	 * Returns the annotation data as an <code>RRObject</code> is possible,
	 * or <code>null</code> otherwise. Object data is sent in the format [Object name]
	 */
	public RRObject getAnnotationDataAsObject() {
		// Null data gives null. "[Main Station]" looks up "Main Station" in the current world; a
		// missing ']' throws StringIndexOutOfBoundsException. A null lookup result is looked up
		// again on the next call.
		if(this.annotationDataAsObject == null && annotationData != null && annotationData.startsWith("[")) {
			String name = annotationData.substring(annotationData.indexOf('[')+1,annotationData.indexOf(']'));
			annotationDataAsObject = Directory.getCurrentWorld().object(name);
		}
		return this.annotationDataAsObject;
	}
	
  /**
	 * Inner Class as a Pattern to specify the guidelines for assistants.
	 */
	public static abstract class AnnotationAssistant {
		public abstract double getWidth(CoordinateAnnotation ca);
		public abstract double getDepth(CoordinateAnnotation ca);
		public abstract double getTransparency(CoordinateAnnotation ca);
		public abstract Shape getAnnotationShape(CoordinateAnnotation ca);
	}
	
	@Override
	public String toString() {
		String s = super.toString();
		// Drops the ") " that Coordinate.toString ends with and puts it back after ",type=data".
		return s.substring(0,s.length()-2)+","+this.annotationType+"="+this.annotationData+") ";
	}
	
	@Override
	public String toFactoidFormat() {
		String s = super.toFactoidFormat();
		return s.substring(0,s.length()-2)+","+this.annotationType+"="+this.annotationData+") ";
	}
	
	/**
	 * Equality checking ignores the <code>uncertainty</code> variable.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof CoordinateAnnotation) {
			CoordinateAnnotation other = (CoordinateAnnotation)o;
			// The coordinate part ignores uncertainty. A null annotationType or annotationData
			// equals only null.
			if(!super.equals(other)) {
				return false;
			} else if(!Objects.equals(this.annotationType, other.annotationType)) {
				return false;
			} else if(!Objects.equals(this.annotationData, other.annotationData)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
        /**
	 * This method clones the coordinate annotation.
	 */
	@Override
	public Object clone() {
		// Unlike Coordinate.clone, this keeps uncertainty and returns a new instance even for a
		// NaN latitude. The caches are not copied.
		CoordinateAnnotation clone = new CoordinateAnnotation();
		clone.latitude = this.latitude;
		clone.longitude = this.longitude;
		clone.uncertainty = this.uncertainty;
		clone.annotationType = this.annotationType;
		clone.annotationData = this.annotationData;
		return clone;
	}
}
