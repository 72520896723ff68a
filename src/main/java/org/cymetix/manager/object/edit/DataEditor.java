package org.cymetix.manager.object.edit;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.relationship.AggregateRelationship;

/**
 * An {@link Editor} which edits a specific type of {@link AggregateRelationship} data.
 */
public interface DataEditor<D extends AggregateRelationship> extends Editor {

    /**
     * Special constant which is used as an "absolute subject-less date" to indicate that
     * the affected {@link Editor} actively wants to use no date at all.
     */
    public static final CalendarDate PREFER_TO_USE_NO_DATE = new CalendarDate.Editable(-1000001).toFixedDate();

    /**
     * Special constant which is used as an "absolute subject-less date" to indicate that
     * the affected {@link Editor} actively wants to use the date of the editor
     * which encloses this editor.
     */
    public static final CalendarDate PREFER_TO_USE_ENCLOSING_EDITORS_DATE = new CalendarDate.Editable(-1000002).toFixedDate();

    /** Returns the name to use for this type of data, for example "location", "route", etc.
     */
    public String getDataName();

    /**
     * Get any {@link AggregateRelationship} which is currently being edited.
     */
    public D getData();

    /**
     * Return the data which is being edited as Factoid-ready text content, or null of
     * no relationship data is currently present in this <code>Editor</code>.
     */
    public String getDataAsFactoidContent();
    
    /**
     * Set data to be edited and updated as part of this <code>Editor</code>.
     */
    public void setData(D data);

    /**
     * Set data which is to be loaded from a Factoid's content and date,
     *   to be edited and updated as part of this <code>Editor</code>.
     */
    public void setDataFromFactoidContent(String content, CalendarDate date);
    
    /**
     * Create the default instance of the data for this <code>Editor</code>.
     */
    public D createData();
    
    /**
     * Get the date which should be associated with the Factoid. This may be null, or one of
     * {@link #PREFER_TO_USE_NO_DATE} and {@link #PREFER_TO_USE_ENCLOSING_EDITORS_DATE}.
     */
    public CalendarDate getDateOfFactoidContent();
    
}
