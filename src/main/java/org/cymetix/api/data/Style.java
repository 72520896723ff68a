/*
 * Holds a style's conditions, optional 3D pattern and source, judges whether it is a user style,
 * and writes its pattern in factoid form.
 */
package org.cymetix.api.data;

import java.io.Serializable;

import org.cymetix.api.data.element3d.Conditions;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.kernal.io.Source;

public class Style implements Serializable
{
    public Conditions conditions = new Conditions();
    public Pattern3D pattern3d = null;
    public Source source = null;

    public Style()
    {

    }

    @Override
    public String toString()
    {
        return conditions.toString();
    }

    /**
     * Only a source whose baseline property equals "true" makes this false; a style with no source
     * counts as a user style.
     */
    public boolean isUser()
    {
        if(source == null)
        {
            return true;
        }
        else if(source.getProperty("baseline").equals("true"))
        {
            // Styles from a baseline source are not user styles.
            return false;
        }

        return true;
    }

    /**
     * pattern3d starts null, so it must be set before this is called.
     */
    public String toFactoidFormat()
    {
        return ("pattern3d = " + pattern3d.toFactoidFormat());
    }
}
