/*
 * Button that opens a popup menu on one click and closes it on the next, with an arrow icon
 * showing whether the menu opens above or below. Constructors either take a finished menu or build
 * one from actions, components or option strings. setPopupMenu stores the menu, attaches the click
 * handler once and records close times from each menu. setIcon, setText and setPopDown all end in
 * syncIcon, which draws the arrow alone or combined with a custom icon.
 */
package org.cymetix.manager.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolPopupButton
extends JButton
{
    /**
     * Arrow icons loaded from the classpath. setIcon never stores any of these three as the custom
     * icon; passing one keeps the current custom icon and just refreshes the arrow.
     */
    ImageIcon icon_arrow_with_gear = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/action.png")),
              icon_arrow_up = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_reverse_action.png")),
              icon_arrow_down = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"));
    
    private JPopupMenu  menu = null; // The menu that shows up next to the button when clicked (see {@code setPopupMenu(JPopupMenu)}).
    /**
     * The caller's own icon, drawn next to the arrow; null means the arrow is drawn alone.
     */
    private Icon customIcon = null;
    
    // Constructors
    
    public ToolPopupButton()
    {
        super();
        
        initComponent();
        
        // setIcon filters out the gear icon, so this button shows the up arrow with no custom
        // icon.
        setIcon(icon_arrow_with_gear);
    }
    public ToolPopupButton(final JPopupMenu menu)
    {
        super();
        
        initComponent();
        
        setPopupMenu(menu);
        setIcon(icon_arrow_with_gear);
    }
    public ToolPopupButton(final JPopupMenu menu, final Icon icon)
    {
        super();
        
        initComponent();
        
        setPopupMenu(menu);
        setIcon(icon);
    }
    public ToolPopupButton(final JPopupMenu menu, final Icon icon, final String text)
    {
        super();
        
        initComponent();
        
        setPopupMenu(menu);
        setIcon(icon);
        setText(text);
    }
    public ToolPopupButton(final JPopupMenu menu, final String text)
    {
        super();
        
        initComponent();
        
        setPopupMenu(menu);
        setIcon(null);
        setText(text);
    }
    /**
     * tools may mix Actions and JComponents, which initMenu turns into menu entries.
     */
    public ToolPopupButton(final Icon icon, final String text, final Object... tools)
    {
        super();
        
        initComponent();
        
        setPopupMenu(initMenu(tools));
        setIcon(icon);
        setText(text);
    }
    public ToolPopupButton(final Object... tools)
    {
        super();
        
        initComponent();
        
        setPopupMenu(initMenu(tools));
        setIcon(null);
        setText("");
    }
    public ToolPopupButton(final Icon icon, final Object... tools)
    {
        super();
        
        initComponent();
        
        setPopupMenu(initMenu(tools));
        setIcon(icon);
        setText("");
    }
    public ToolPopupButton(final String text, final Object... tools)
    {
        super();
        
        initComponent();
        
        setPopupMenu(initMenu(tools));
        setIcon(null);
        setText(text);
    }
    /**
     * Each option becomes a plain menu item wired to the same listener, which can tell them apart
     * by the command, by default the item's text. The menu opens downward.
     */
    public ToolPopupButton(String buttonTitle, String[] options, String selectedOption, final ActionListener listener)
    {
        super();
        
        initComponent();

        JPopupMenu menu = new JPopupMenu();

        Arrays.stream(options).forEach((String option) -> 
        {
            JMenuItem jmi = new JMenuItem(option);
                
            jmi.addActionListener(listener);
            
            menu.add(jmi);    
        });
       
        
        setPopDown(true);
        setPopupMenu(menu);
        setIcon(null);
        setText(buttonTitle);
    }    

    
    /**
     * Shared by every constructor: tooltip, fixed margins, a small font, and no focus, so clicking
     * it leaves focus where it was.
     */
    private void initComponent()
    {
        setToolTipText("Additional commands...");
        setFocusable(false);
        setMargin(new Insets(4,6,4,6));
        setFont(new Font("Helvetica Neue", Font.PLAIN, 11));
    }
    
    
    /**
     * Creates a menu on first use. setPopupMenu then attaches the click handler, so a button built
     * without a menu becomes clickable once an item is added.
     */
    public Component add(JMenuItem mi)
    {
        if (getPopupMenu() == null)
            setPopupMenu(new JPopupMenu());
        
        getPopupMenu().add(mi);
        
        return mi;
    }
    public ToolPopupButton add(List<? extends Action> actions)
    {
        if (getPopupMenu() == null)
            setPopupMenu(new JPopupMenu());
        
        // JPopupMenu.add(Action) creates a menu item for each action.
        actions.forEach(a -> getPopupMenu().add(a));
        
        return this;
    }
    
    
    // Helpers
    
    private JPopupMenu initMenu(final Object... tools)
    {
        JPopupMenu menu = new JPopupMenu();
        
        for(Object o : tools)
        {
            // Objects that are neither an Action nor a JComponent are ignored. An Action with any
            // SELECTED_KEY value, false included, gets a check box item bound to it.
            if (o instanceof Action)
            {
                if (((Action)o).getValue(Action.SELECTED_KEY) != null)  // Selectable actions get a check box item.
                    menu.add(new JCheckBoxMenuItem((Action)o));
                else
                    menu.add((Action)o);
            }
            else if (o instanceof JComponent)
            {
                menu.add((JComponent)o);
            }
        }
        
        return menu;
    }
    
    
    // Overridden
    
    public JPopupMenu getPopupMenu()
    {
        return menu;
    }
    
    @Override
    public final void setText(String s)
    {
        super.setText(s);
        
        syncIcon();
    }
    @Override
    public final void setIcon(Icon i)
    {
        // Only non-arrow icons are kept, so syncIcon can rebuild the arrow around the custom icon
        // whenever the direction changes.
        if (i != icon_arrow_with_gear && i != icon_arrow_up && i != icon_arrow_down)
            customIcon = i;
        
        syncIcon();
    }
    /**
     * False by default: the menu opens above the button and the up arrow is shown.
     */
    private boolean shouldPopDown = false;
    public boolean isPopDown()
    {
        return shouldPopDown;
    }
    public final void setPopDown(boolean shouldPopDown)
    {
        this.shouldPopDown = shouldPopDown;
        
        syncIcon();
    }
    /**
     * Fluent form of setPopDown(true) that returns this button for chaining.
     */
    public ToolPopupButton popDown()
    {
        setPopDown(true);
        
        return this;
    }
    /**
     * Picks the down or up arrow from shouldPopDown. When a custom icon is set, it combines the
     * arrow and that icon in a CompositeIcon.
     */
    private void syncIcon()
    {
        if (customIcon != null)
            super.setIcon(new CompositeIcon(shouldPopDown ? icon_arrow_down : icon_arrow_up, customIcon));
        else
            super.setIcon(shouldPopDown ? icon_arrow_down : icon_arrow_up);
    }
    
    /**
     * The click handler is added only once and reads getPopupMenu() at click time, so it acts on
     * whatever menu is current.
     */
    public final void setPopupMenu(JPopupMenu menu)
    {
        // A null menu is stored too, and the method returns before attaching anything.
        this.menu = menu;
        
        if (getPopupMenu() == null)  // No menu to attach.
            return;
        
        if (!hasClickHandler)
        addActionListener((ActionEvent e) ->
        {
            // A click while the menu is visible, or within 200 ms of it closing, goes to the else
            // branch. The click that dismissed an open menu therefore does not reopen it at once.
            if ((System.currentTimeMillis()-lastCloseTime) >= 200 && !getPopupMenu().isVisible())  // Ignore clicks that come right after the menu closed.
            {
                Point p;
                
                // Pop-down mode aligns the menu's right edge with the button's right edge (x =
                // width - menu width). If that would leave the menu's left edge under 20 pixels
                // from the screen's left, it starts at the button's left instead. Example: a
                // button at screen x 10, 80 wide, with a 200-wide menu gives 10+80-200 = -110, so
                // x 0 is used. Otherwise the menu opens above at y = -menu height, with the same
                // horizontal rule.
                if (shouldPopDown)
                {
                    // See if the right alignment would hide the last menu item.

                    if (getLocationOnScreen().x+getWidth()-getPopupMenu().getPreferredSize().width < 20)
                        p = new Point(0, getHeight());
                    else
                        p = new Point(getWidth()-getPopupMenu().getPreferredSize().width, getHeight());

                    // See if the menu would reach offscreen.

                    if (getLocationOnScreen().y + getHeight() + getPopupMenu().getPreferredSize().height > Toolkit.getDefaultToolkit().getScreenSize().height-40/*buffer for OS overlays, e.g., dock*/)
                    {
                        // Flips the menu above the button when its bottom would pass the screen
                        // height less 40. Example: on a 1080-high screen, a 30-high button at y
                        // 900 with a 200-high menu reaches 1130, which is over 1040.
                        p.y = -getPopupMenu().getPreferredSize().height;
                    }
                }
                else
                {
                    // See if the right alignment would hide the last menu item.

                    if (getLocationOnScreen().x+getWidth()-getPopupMenu().getPreferredSize().width < 20)
                        p = new Point(0, -getPopupMenu().getPreferredSize().height);
                    else
                        p = new Point(getWidth()-getPopupMenu().getPreferredSize().width, -getPopupMenu().getPreferredSize().height);
                }
                
                // Show the menu.

                getPopupMenu().show(this, p.x, p.y);
            }
            else  // The menu is visible or was just closed.
            {
                // Close the menu.

                getPopupMenu().setVisible(false);
            }
        });
        hasClickHandler = true;
        
        // Added to each new menu; the close times it records feed the 200 ms check in the click
        // handler.
        getPopupMenu().addPopupMenuListener(new PopupMenuListener()
        {
            // Forwards only the will-become-visible event. The relay listener is looked up when
            // the event fires, so one set after setPopupMenu still gets it.
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
            {
                // Pass this event along.
                
                if (relayListener != null)
                    relayListener.popupMenuWillBecomeVisible(evt);
            }
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
            {
                lastCloseTime = System.currentTimeMillis();
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent evt)
            {
                lastCloseTime = System.currentTimeMillis();
            }
        });
    }
    /**
     * Milliseconds of the last close. Starting at 0, the first click passes the time check.
     */
    private long lastCloseTime = 0;
    private boolean hasClickHandler = false;
    /**
     * Use a real panel instead of a menu.
     */
    public final void setPopupPanel(JPanel panel)
    {
        // Wraps the panel in a new borderless popup menu and installs it through setPopupMenu,
        // replacing the current menu.
        JPopupMenu menu = new JPopupMenu();
        
        menu.add(panel);
        menu.setBorderPainted(false);
        
        setPopupMenu(menu);
    }
    /**
     * Hides the popup and deselects the button.
     */
    public final void closePopup()
    {
        menu.setVisible(false);
        setSelected(false);
    }
    
    /**
     * Holds a single listener, so addPopupMenuListener replaces any earlier one rather than adding
     * to a list.
     */
    private PopupMenuListener relayListener = null;
    public void addPopupMenuListener(PopupMenuListener listener)
    {
        relayListener = listener;
    }
}
