package org.cymetix.manager.object.edit;

import java.util.Optional;

import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.manager.display.DisplayPosition;

/**
 * Interface for a class which "wraps" a single RRObject and the data being edited for it.
 * The <code>Editor</code> knows how to load its data from a {@link Factoid}'s date and text content,
 * and knows how to save that data to a factoid's text content and date.
 */
public interface Editor {

    /**
     * Return the data which is being edited as {@link Factoid}-ready text content, or null of
     * no relationship data is currently present in this <code>Editor</code>.
     */
    public String getDataAsFactoidContent();

    /**
     * Set data which has been loaded from a {@link Factoid}'s content and date
     * to be edited and updated as part of this <code>Editor</code>.
     */
    public void setDataFromFactoidContent(String content, CalendarDate date);

    /**
     * Get the {@link RRObject} currently being edited (if there is one).
     */
    public RRObject getObject();

    /**
     * Set the {@link RRObject}
     */
    public void setObject(RRObject object);

    /**
     * This is the display position whose map and date the editor works against. Implementations
     * shown here start with it null.
     */
    public DisplayPosition getDisplayPosition();
    public void setDisplayPosition(DisplayPosition displayPosition);

    /**
     * Get the date which should be associated with the {@link Factoid}. This may be null, or one of
     * {@link DataEditor#PREFER_TO_USE_NO_DATE} and {@link DataEditor#PREFER_TO_USE_ENCLOSING_EDITORS_DATE}.
     */
    public CalendarDate getDateOfFactoidContent();

    /**
     * Returns whether this <code>Editor</code> can make edits to the {@link org.cymetix.api.object.RRObject}
     * and/or {@link org.cymetix.api.relationship.AggregateRelationship} which it contains.
     */
    public boolean isEditable();
    /** Set whether this <code>Editor</code> can make edits to its object and data.
     * @param editable
     */
    public void setEditable(boolean editable);

    /** Returns true if the object/data in this <code>Editor</code> has been edited and should be
     * persisted into a new <code>Factoid</code> in order to become part of the history.
     */
    public boolean hasDataEdits();

    /**
     * If the Editor is currently or has earlier been reediting a {@link Factoid}, return
     * that factoid.
     */
    default public Optional<Factoid> getFactoidBeingReedited() {
        // By default, no factoid is being reedited.
        return Optional.empty();
    }

    /**
     * Implement this so that an editor can report whether some aspect of its edit is currently invalid.
     * @returns True if some aspect of the edit is currently invalid.
     */
    default public boolean hasDataValidationIssue() {
        // By default, no validation issue is ever reported.
        return false;
    }

    /**
     * Listeners which are informed when the data in this <code>Editor</code> is edited.
     * @param listener
     */
    public void addDataEditListener(ChangeListener listener);
    /**
     * This removes a listener added with addDataEditListener.
     */
    public void removeDataEditListener(ChangeListener listener);
}
