package org.cymetix.manager.object.action;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

import org.cymetix.api.data.Factoid;
import org.cymetix.manager.util.FactoidTransfer;
import org.cymetix.manager.util.UIReference;

/**
 * Copies one factoid or a list of them to the system clipboard.
 */
public class CopyFactoidAction extends AbstractAction
{
    private Factoid factoid = null;
    private List<Factoid> list = null;
    
    public CopyFactoidAction()
    {
        putValue("Name", "Copy factoid");
        putValue(SMALL_ICON, UIReference.ICON_COPY);
    }
    
    public CopyFactoidAction(Factoid f)
    {
        this();
        factoid = f;
    }
    
    /**
     * The label turns plural only for more than one item, so an empty list still reads "Copy
     * factoid".
     */
    public CopyFactoidAction(List<Factoid> list)
    {
        this();
        this.list = list;
        //update name
        putValue("Name", list.size() > 1 ? "Copy factoids" : "Copy factoid");
    }

    /**
     * A factoid taken from the event source is used for that invocation only.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        //if no target set, try using source
        Factoid given = factoid;
        if(factoid == null && list == null && e.getSource() instanceof Factoid f) factoid = f;
        //if there is a target, perform copy
        perform();
        factoid = given;
    }
    
    public void perform()
    {
        //try to copy 
        Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Each setContents replaces what was on the clipboard; with no target nothing is copied.
        if(factoid != null) c.setContents(new FactoidTransfer(factoid), null);
        if(list != null) c.setContents(new FactoidTransfer(list), null);
    }
}
