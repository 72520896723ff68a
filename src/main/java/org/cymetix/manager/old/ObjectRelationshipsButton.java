/*
 * Swing strip for one object's relationships, with a toggle button that drops a popup menu and a
 * row of icon buttons. setObject fills the popup with every relationship type of the object's type
 * and adds icon buttons for the featured ones; setRelationship instead lists the objects related
 * through one type in the object's state on the application display's date. Both rebuild the popup
 * and the button row from scratch. Clicking an entry builds a SelectionEvent and passes it to each
 * registered SelectionListener. The toggle shows the popup above itself and is deselected again
 * when the popup hides or is cancelled.
 */
package org.cymetix.manager.old;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.City;

/**
 * A panel for the relationships of a single object: a toggle button that pops up a menu of its relationship types
 * (or of the related objects for one relationship type), plus buttons for the featured relationship types.
 */
public final class ObjectRelationshipsButton extends JPanel
{

    public ObjectRelationshipsButton()
    {
        initComponents();
    }

    public ObjectRelationshipsButton(RRObject o)
    {
        initComponents();
        setObject(o);
    }

    public ObjectRelationshipsButton(RRObject o, Class<? extends Relationship> rclass)
    {
        initComponents();
        setObject(o);
        // Must follow setObject because the related-object lookup reads the object field; it
        // replaces the type menu that setObject just built.
        setRelationship(rclass);
    }

    public ObjectRelationshipsButton(RRObject o, SelectionListener listener)
    {
        initComponents();
        setObject(o);
        // Listeners are only read when an entry is clicked, so registering after the menu is built
        // still catches every selection.
        addSelectionListener(listener);
    }

    public ObjectRelationshipsButton(RRObject o, Class<? extends Relationship> rclass, SelectionListener listener)
    {
        initComponents();
        setObject(o);
        setRelationship(rclass);
        addSelectionListener(listener);
    }

    private void initComponents()
    {
        jSelectPopupMenu = new JPopupMenu();
        // Fixed 20 pixel wide spacer that may stretch vertically, padding the left edge of the
        // row.
        filler1 = new Box.Filler(new Dimension(20, 0), new Dimension(20, 0), new Dimension(20, 32767));
        jRelationshipLabel = new JLabel();
        jFeaturedRelationshipsPanel = new JPanel();
        jPopupMenuButton = new JToggleButton();

        jSelectPopupMenu.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
            {
                jSelectPopupMenuPopupMenuWillBecomeInvisible(evt);
            }

            public void popupMenuCanceled(PopupMenuEvent evt)
            {
                jSelectPopupMenuPopupMenuCanceled(evt);
            }
        });

        setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        add(filler1, gridBagConstraints);

        jRelationshipLabel.setFont(new Font("Arial", 0, 10));
        jRelationshipLabel.setForeground(new Color(70, 70, 70));
        jRelationshipLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jRelationshipLabel.setText("Relationships: ");
        jRelationshipLabel.setMaximumSize(new Dimension(20, 0));
        jRelationshipLabel.setMinimumSize(new Dimension(20, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        add(jRelationshipLabel, gridBagConstraints);

        jFeaturedRelationshipsPanel.setMinimumSize(new Dimension(0, 12));
        jFeaturedRelationshipsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // GridBagLayout gives empty columns no width, so the column numbers 0, 1, 5 and 10 only
        // fix left-to-right order, not gaps.
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        add(jFeaturedRelationshipsPanel, gridBagConstraints);

        jPopupMenuButton.setFont(new Font("Arial", 0, 8));
        jPopupMenuButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_reverse_action.png")));
        jPopupMenuButton.setToolTipText("All related objects...");
        jPopupMenuButton.setContentAreaFilled(false);
        jPopupMenuButton.setMargin(new Insets(0, 3, 0, 3));
        jPopupMenuButton.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                jPopupMenuButtonItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 0;
        add(jPopupMenuButton, gridBagConstraints);
    }

    private void jSelectPopupMenuPopupMenuWillBecomeInvisible(PopupMenuEvent evt)
    {
        // Keeps the toggle in step with the popup so the next click selects it again and reopens
        // the menu.
        jPopupMenuButton.setSelected(false);
    }

    private void jSelectPopupMenuPopupMenuCanceled(PopupMenuEvent evt)
    {
        // Cancelling can also close the popup, so the toggle is cleared here too.
        jPopupMenuButton.setSelected(false);
    }

    private void jPopupMenuButtonItemStateChanged(ItemEvent evt)
    {
        if (evt.getStateChange() == ItemEvent.SELECTED)
        {
            // Validated first so the preferred height reflects the items just rebuilt.
            jSelectPopupMenu.validate();
            // A negative y equal to the popup's height opens it upward with its bottom at the
            // button's top; five 20 pixel items put it 100 pixels above.
            jSelectPopupMenu.show(jPopupMenuButton, 0, -jSelectPopupMenu.getPreferredSize().height);
        }
        else if (evt.getStateChange() == ItemEvent.DESELECTED)
        {
        }
    }
    // Variables declaration - do not modify
    private Box.Filler filler1;
    private JPanel jFeaturedRelationshipsPanel;
    private JToggleButton jPopupMenuButton;
    private JLabel jRelationshipLabel;
    private JPopupMenu jSelectPopupMenu;
    // End of variables declaration
    private RRObject object = null;

    public RRObject getObject()
    {
        return object;
    }

    public void setObject(RRObject o)
    {
        // Passing the same object again keeps the current menu untouched.
        if (o == object)
        {
            return;
        }
        object = o;
        if (o == null)
        {
            // A null object only disables the toggle; the popup and featured buttons keep their
            // old contents.
            jPopupMenuButton.setEnabled(false);
        }
        else
        {
            jPopupMenuButton.setEnabled(true);
            matchPopupMenuToObjectType();
        }
    }

    private void matchPopupMenuToObjectType()
    {
        // Both containers are cleared so a new object never shows the previous object's entries.
        jSelectPopupMenu.removeAll();
        jFeaturedRelationshipsPanel.removeAll();

        JMenuItem mi_r = new JMenuItem("Relationships:");
        mi_r.setFont(new Font("Lucida Grande", 0, 10));
        mi_r.setEnabled(false);
        jSelectPopupMenu.add(mi_r);

        // Each relationship class needs HistoricalMeaning and Icon annotations, since
        // getAnnotation returns null for a missing one and value() would then throw.
        for (final Class<? extends Relationship> rclass : object.type().relationships())
        {
            JMenuItem mi = new JMenuItem();
            mi.setText(rclass.getSimpleName());
            mi.setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
            mi.setIcon(new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value())));
            mi.setRolloverIcon(new ImageIcon(Source.getBrighterIcon(rclass.getAnnotation(Relationship.Icon.class).value())));
            mi.setActionCommand(rclass.getSimpleName());
            mi.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The event carries both the object and the chosen relationship class, so
                    // listeners can switch to that relationship view.
                    SelectionEvent evt = new SelectionEvent(object, rclass);
                    for (SelectionListener listener : selectionListeners)
                    {
                        listener.objectSelected(evt);
                    }
                }
            });
            jSelectPopupMenu.add(mi);

            // Featured types get a compact icon button as well, firing the same event as their
            // menu item.
            if (rclass.isAnnotationPresent(MetaDataAnnotations.Featured.class))
            {
                JButton b = new JButton();
                b.setToolTipText(rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class).value());
                b.setIcon(new ImageIcon(Source.getIcon(rclass.getAnnotation(Relationship.Icon.class).value())));
                b.setRolloverIcon(new ImageIcon(Source.getBrighterIcon(rclass.getAnnotation(Relationship.Icon.class).value())));
                b.setBorderPainted(false);
                b.setContentAreaFilled(false);
                b.setMargin(new Insets(0, 1, 0, 1));
                b.setActionCommand(rclass.getSimpleName());
                b.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        SelectionEvent evt = new SelectionEvent(object, rclass);
                        for (SelectionListener listener : selectionListeners)
                        {
                            listener.objectSelected(evt);
                        }
                    }
                });
                jFeaturedRelationshipsPanel.add(b);
            }
        }
    }
    private Class<? extends Relationship> rclass = null;

    public Class<? extends Relationship> getRelationship()
    {
        return rclass;
    }

    public void setRelationship(Class<? extends Relationship> rclass)
    {
        this.rclass = rclass;
        // Enables the toggle whatever the object, unlike setObject, which disables it for null.
        jPopupMenuButton.setEnabled(true);
        matchPopupMenuToRelationshipClass(rclass);
    }

    private void matchPopupMenuToRelationshipClass(final Class<? extends Relationship> rclass)
    {
        jSelectPopupMenu.removeAll();
        jFeaturedRelationshipsPanel.removeAll();

        JMenuItem mi_r = new JMenuItem("Relationships:");
        mi_r.setFont(new Font("Lucida Grande", 0, 10));
        mi_r.setEnabled(false);
        jSelectPopupMenu.add(mi_r);
        try
        {
            // The date comes from the application display's current position, not from any
            // position passed to this panel.
            State s = object.stateOn(ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition().getCalendarDate());
            if (!s.relationships().byType(rclass).isEmpty())
            {
                for (Relationship r_indiv : s.relationships().byType(rclass))
                {
                    try
                    {
                        // Resolves the object at the other end of the relationship; a link that
                        // cannot be resolved jumps to the catch below.
                        final RRObject o_indiv_final = r_indiv.getOther(object);
                        JMenuItem mi_indiv = new JMenuItem();
                        mi_indiv.setText(o_indiv_final.name().toString());
                        mi_indiv.setIcon(new ImageIcon(o_indiv_final.type().icon()));
                        mi_indiv.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                // Selecting a related object sends an event with that object
                                // alone, without a relationship class.
                                SelectionEvent evt = new SelectionEvent(o_indiv_final);
                                for (SelectionListener listener : selectionListeners)
                                {
                                    listener.objectSelected(evt);
                                }
                            }
                        });
                        jSelectPopupMenu.add(mi_indiv);
                        // The count includes the header item, so the cap trips after the 20th
                        // related object: header plus 20 makes 21, then a disabled "more..." is
                        // appended and the method returns.
                        if (jSelectPopupMenu.getComponentCount() > 20)
                        {
                            JMenuItem mi_more = new JMenuItem("more...");
                            mi_more.setEnabled(false);
                            jSelectPopupMenu.add(mi_more);
                            return;
                        }
                    } catch (UnresolvedLinkException ex)
                    {
                        // Unresolved links are still listed, by name and disabled; they count
                        // toward the cap but do not trigger the check themselves.
                        JMenuItem mi_indiv = new JMenuItem(r_indiv.getOther(object.name()).toString());
                        mi_indiv.setEnabled(false);
                        jSelectPopupMenu.add(mi_indiv);
                    }
                }
            }
            else
            {
                // "No explicit individual cities"
                JMenuItem mi_none = new JMenuItem();
                // With no allowed object types a generic text is shown; otherwise the first
                // allowed type supplies the plural noun and icon.
                if (Relationship.getAllowedObjectTypes(rclass).isEmpty())
                {
                    mi_none.setText("No explicit individual objects");
                }
                else
                {
                    // A first allowed type with plural name "Cities" yields "No explicit
                    // individual cities".
                    mi_none.setText("No explicit individual " + Relationship.getAllowedObjectTypes(rclass).get(0).pluralName().toLowerCase());
                    mi_none.setIcon(new ImageIcon(Relationship.getAllowedObjectTypes(rclass).get(0).icon()));
                }
                mi_none.setEnabled(false);
                jSelectPopupMenu.add(mi_none);
            }
        } catch (DataException ex)
        {
            // A DataException while reading the state or its relationships leaves the header plus
            // this single disabled entry.
            JMenuItem mi_none = new JMenuItem();
            mi_none.setText("No objects on this date");
            mi_none.setEnabled(false);
            jSelectPopupMenu.add(mi_none);
        }
    }
    /**
     * A plain list, so adding the same listener twice notifies it twice and one remove drops one
     * copy.
     */
    private ArrayList<SelectionListener> selectionListeners = new ArrayList(1);

    public synchronized void addSelectionListener(SelectionListener listener)
    {
        selectionListeners.add(listener);
    }

    public synchronized void removeSelectionListener(SelectionListener listener)
    {
        selectionListeners.remove(listener);
    }
    private Action actionOpenObjectViewer = new AbstractAction("Open Timeline")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private Action actionCenterInMap = new AbstractAction("Center in map")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
            // Centering queues a DisplayPositionAction built from the object's state on the
            // display's current date.
            dp.addAction(new DisplayPositionAction(object.stateOn(dp.getCalendarDate())));
        }
    };
    private Action actionSelect = new AbstractAction("Select")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            SelectionEvent evt = new SelectionEvent(object);
            for (SelectionListener listener : selectionListeners)
            {
                listener.objectSelected(evt);
            }
        }
    };
    private Action actionShowFactoids = new AbstractAction("Show factoids", new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_import_action.png")))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private Action actionGraphEvents = new AbstractAction("Graph events", new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/transaction_unselected.png")))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private Action actionGraphData = new AbstractAction("Graph population", new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/graph_unselected.png")))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private Action actionCreateObject = new AbstractAction("Create new object")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Creation proceeds when no editing-blocking control is open, or when the user's
            // answer about the open editor is anything other than 2.
            if (!ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl() || ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() != 2)
            {
                ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(new ObjectCreator());
            }
        }
    };
    private Action actionCreateNation = new AbstractAction("Create new nation")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (!ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl() || ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() != 2)
            {
                // Same guard as above, but the creator starts preset to the nation type.
                ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(new ObjectCreator(Nation.TYPE));
            }
        }
    };
    private Action actionCreateCity = new AbstractAction("Create new city")
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (!ApplicationFrame.getApplicationFrame().getWorldControlLayer().isThereAnEditingBlockingControl() || ApplicationFrame.getApplicationFrame().getWorldControlLayer().checkWithUserAboutHowToHandleAnOpenEditor() != 2)
            {
                // Same guard again, with the creator preset to the city type.
                ApplicationFrame.getApplicationFrame().getWorldControlLayer().addWorldControl(new ObjectCreator(City.TYPE));
            }
        }
    };
}
