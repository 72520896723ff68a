package org.cymetix.manager.object.edit;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObjectType;

/**
 * Interface for classes that enable editing of anonymous object data that feature
 * a type selector with custom data editor.
 */
public interface AnonymousObjectDataEditor extends Editor {

    /**
     * Get user data
     * @return user data
     */
    AnonymousObjectData getData();

    /**
     * Update user data
     * @param data user data
     */
    void setData(AnonymousObjectData data);

    /**
     * Get user data as factoid content
     * @return user data as factoid content string
     */
    @Override
    String getDataAsFactoidContent();

    /**
     * Update user data from factoid content string
     * @param content factoid content string
     * @param factoidDate factoid date
     */
    @Override
    void setDataFromFactoidContent(String content, CalendarDate factoidDate);

    /**
     * Get currently selected object type (represents current editor type)
     * @return currently selected object type
     */
    RRObjectType getType();

    /**
     * Set object type (also affects editor type)
     * @param type object type
     */
    void setType(RRObjectType type);

    /**
     * Get date (if applicable) of currently selected/edited factoid
     * @return factoid date
     */
    @Override
    CalendarDate getDateOfFactoidContent();
}
