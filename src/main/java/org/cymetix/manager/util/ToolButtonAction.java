/*
 * Base class for toolbar and menu actions. Each constructor names the command and stores an icon,
 * plus an optional tooltip, mnemonic or selected state, under the standard Action keys that Swing
 * buttons and menu items read. Subclasses supply actionPerformed.
 */
package org.cymetix.manager.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public abstract class ToolButtonAction
extends AbstractAction
{
    public ToolButtonAction(String command, ToolIcon icon)
    {
        super(command);
        
        putValue(Action.SMALL_ICON, icon);
    }
    public ToolButtonAction(String command, ToolIcon icon, int mnemonic)
    {
        super(command);
        
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.MNEMONIC_KEY, mnemonic);
    }
    public ToolButtonAction(String command, ToolIcon icon, String tooltip)
    {
        super(command);
        
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, tooltip);
    }
    /**
     * The only constructor that takes any Icon rather than a ToolIcon.
     */
    public ToolButtonAction(String command, Icon icon, String tooltip)
    {
        super(command);
        
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, tooltip);
    }
    public ToolButtonAction(String command, ToolIcon icon, String tooltip, int mnemonic)
    {
        super(command);
                
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, tooltip);
        putValue(Action.MNEMONIC_KEY, mnemonic);
    }
    /**
     * Setting SELECTED_KEY, even to false, makes ToolPopupButton show the action as a check box
     * menu item.
     */
    public ToolButtonAction(String command, ToolIcon icon, boolean isSelected)
    {
        super(command);

        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SELECTED_KEY, isSelected);
    }
    public ToolButtonAction(String command, ToolIcon icon, String tooltip, boolean isSelected)
    {
        super(command);
                
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, tooltip);
        putValue(Action.SELECTED_KEY, isSelected);
    }
    
    /**
     * Calls actionPerformed directly with an event whose source is this action, with id 0 and an
     * empty command. It therefore runs without a button and without checking isEnabled.
     */
    public void doClick()
    {
        actionPerformed(new ActionEvent(this, 0, ""));
    }
    /**
     * Same call as doClick.
     */
    public void perform()
    {
        actionPerformed(new ActionEvent(this, 0, ""));
    }
}
