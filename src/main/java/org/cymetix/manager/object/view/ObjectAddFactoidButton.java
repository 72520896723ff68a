/*
 * A Swing panel holding a small " ADD " toggle button that opens a popup of actions for adding
 * factoids to one RRObject, optionally narrowed to a selected aggregate relationship class.
 * setObject and setSelectedAggregateRelationship store the object and relationship class in shared
 * fields, then call configureAddMenu. configureAddMenu binds the fixed menu items to fresh
 * actions, enables the button according to whether the current world is editable, and rebuilds two
 * event sections of the popup. Selecting the toggle shows the popup above it, and closing or
 * cancelling the popup deselects the toggle again. getSuggestedActions and
 * getSuggestedReferencesToResolve read the same two fields to build action lists for other
 * callers, without touching the popup.
 */
package org.cymetix.manager.object.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.object.action.AddDataFactoidAction;
import org.cymetix.manager.object.action.AddEventFactoidAction;
import org.cymetix.manager.object.action.AddMetaDataFactoidAction;
import org.cymetix.manager.object.action.CreateObjectAction;
import org.cymetix.manager.util.tools.Tips;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.Population;
import org.cymetix.model.demography.family.Birth;
import org.cymetix.model.demography.family.Death;
import org.cymetix.model.demography.family.Family;
import org.cymetix.model.organization.government.event.Founded;
import org.cymetix.model.organization.government.relationship.Governed;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Navy;
import org.cymetix.model.organization.military.event.Battle;
import org.cymetix.model.organization.military.relationship.Engagements;
import org.cymetix.model.organization.military.relationship.Units;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.event.Sacked;
import org.cymetix.model.world.location.relationship.Location;
import org.cymetix.model.world.location.relationship.Movement;
import org.cymetix.model.world.location.relationship.Territory;
import org.cymetix.model.world.planet.Park;
import org.cymetix.model.world.planet.Plaza;
import org.cymetix.model.world.route.Road;
import org.cymetix.model.world.route.relationship.Route;
import org.cymetix.model.world.structure.Building;
import org.cymetix.model.world.structure.Wall;
import org.cymetix.model.world.structure.relationship.Structure;

public class ObjectAddFactoidButton extends javax.swing.JPanel {

    /**
     * Creates new form ObjectAddFactoidButton
     */
    public ObjectAddFactoidButton() {
        initComponents();
        // The button stays disabled until setObject or setSelectedAggregateRelationship passes a
        // non-null object, because only configureAddMenu turns it on.
        jAddPopupMenuButton.setEnabled(false);
    }

    /**
     * Builds the popup in a fixed order: four fixed factoid items, a separator, a note label, a
     * placeholder event item, a second note label and a second placeholder. configureAddMenu
     * locates its insertion points from the indices of the two note labels, so reordering these
     * additions changes where event items land.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jAddPopupMenu = new javax.swing.JPopupMenu();
        jAddDataFactoidMenuItem = new javax.swing.JMenuItem();
        jAddSpecialFactoidMenuItem = new javax.swing.JMenuItem();
        jAddAltnameFactoidMenuItem = new javax.swing.JMenuItem();
        jAddExistsFactoidMenuItem = new javax.swing.JMenuItem();
        jSeparator9 = new javax.swing.JPopupMenu.Separator();
        jAddEventNoteMenuItem = new javax.swing.JMenuItem();
        jAddEventFactoidMenuItem = new javax.swing.JMenuItem();
        jAddEventNoteMenuItem1 = new javax.swing.JMenuItem();
        jAddEventFactoidMenuItem1 = new javax.swing.JMenuItem();
        jAddPopupMenuButton = new javax.swing.JToggleButton();

        jAddPopupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
                jAddPopupMenuPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
                jAddPopupMenuPopupMenuCanceled(evt);
            }
        });

        jAddDataFactoidMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddDataFactoidMenuItem.setText("Add a data factoid...");
        jAddDataFactoidMenuItem.setToolTipText("Add a data factoid.");
        // Starting disabled is temporary: setAction in configureAddMenu copies the enabled state
        // of the new action onto this item.
        jAddDataFactoidMenuItem.setEnabled(false);
        jAddPopupMenu.add(jAddDataFactoidMenuItem);

        jAddSpecialFactoidMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddSpecialFactoidMenuItem.setText("Add a special factoid...");
        jAddSpecialFactoidMenuItem.setToolTipText("Add a color, altname, type, or flag factoid.");
        jAddPopupMenu.add(jAddSpecialFactoidMenuItem);

        jAddAltnameFactoidMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddAltnameFactoidMenuItem.setText("Add an alternate name factoid...");
        jAddAltnameFactoidMenuItem.setToolTipText("Add a color, altname, type, or flag factoid.");
        jAddPopupMenu.add(jAddAltnameFactoidMenuItem);

        jAddExistsFactoidMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddExistsFactoidMenuItem.setText("Add an \"exists\" factoid...");
        jAddExistsFactoidMenuItem.setToolTipText("Add a factoid that indicates merely that this object did exist on the currently displayed date.");
        jAddPopupMenu.add(jAddExistsFactoidMenuItem);
        jAddPopupMenu.add(jSeparator9);

        jAddEventNoteMenuItem.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        jAddEventNoteMenuItem.setText("Events this object can perform:");
        jAddEventNoteMenuItem.setEnabled(false);
        jAddPopupMenu.add(jAddEventNoteMenuItem);

        jAddEventFactoidMenuItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddEventFactoidMenuItem.setText("Add an event factoid...");
        jAddEventFactoidMenuItem.setEnabled(false);
        jAddPopupMenu.add(jAddEventFactoidMenuItem);

        jAddEventNoteMenuItem1.setFont(new java.awt.Font("Lucida Grande", 0, 10)); // NOI18N
        jAddEventNoteMenuItem1.setText("Events that can be performed on this object:");
        jAddEventNoteMenuItem1.setEnabled(false);
        jAddPopupMenu.add(jAddEventNoteMenuItem1);

        jAddEventFactoidMenuItem1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"))); // NOI18N
        jAddEventFactoidMenuItem1.setText("Add an event factoid...");
        jAddEventFactoidMenuItem1.setEnabled(false);
        jAddPopupMenu.add(jAddEventFactoidMenuItem1);

        setOpaque(false);
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        setLayout(new java.awt.GridBagLayout());

        jAddPopupMenuButton.setFont(new java.awt.Font("Arial", 0, 10)); // NOI18N
        jAddPopupMenuButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/disclosure_open.png"))); // NOI18N
        jAddPopupMenuButton.setText(" ADD ");
        jAddPopupMenuButton.setIconTextGap(0);
        jAddPopupMenuButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        jAddPopupMenuButton.setMaximumSize(new java.awt.Dimension(90, 30));
        jAddPopupMenuButton.setMinimumSize(new java.awt.Dimension(73, 30));
        jAddPopupMenuButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jAddPopupMenuButtonItemStateChanged(evt);
            }
        });
        add(jAddPopupMenuButton, new java.awt.GridBagConstraints());
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Only the SELECTED transition opens the popup. The DESELECTED transition caused by the popup
     * listeners below does nothing here.
     */
    private void jAddPopupMenuButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jAddPopupMenuButtonItemStateChanged
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            Tips.performedAction(Tips.Tip.ADD_FACTOID);
            // Validating first lays out the rebuilt event items. The negative y offset of the full
            // preferred height places the popup directly above the button instead of below it.
            jAddPopupMenu.validate();
            jAddPopupMenu.show(jAddPopupMenuButton, 0, -jAddPopupMenu.getPreferredSize().height);
        }
    }//GEN-LAST:event_jAddPopupMenuButtonItemStateChanged

    private void jAddPopupMenuPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {//GEN-FIRST:event_jAddPopupMenuPopupMenuWillBecomeInvisible
        // Deselecting the toggle when the popup hides lets the next click produce a new SELECTED
        // event. Without this, the button would stay pressed and the following click would only
        // deselect it.
        jAddPopupMenuButton.setSelected(false);
    }//GEN-LAST:event_jAddPopupMenuPopupMenuWillBecomeInvisible

    private void jAddPopupMenuPopupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {//GEN-FIRST:event_jAddPopupMenuPopupMenuCanceled
        jAddPopupMenuButton.setSelected(false);
    }//GEN-LAST:event_jAddPopupMenuPopupMenuCanceled

    /**
     * Clicks on the panel outside the button are received here but cause no action.
     */
    private void formMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
    }//GEN-LAST:event_formMouseClicked
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem jAddAltnameFactoidMenuItem;
    private javax.swing.JMenuItem jAddDataFactoidMenuItem;
    private javax.swing.JMenuItem jAddEventFactoidMenuItem;
    private javax.swing.JMenuItem jAddEventFactoidMenuItem1;
    private javax.swing.JMenuItem jAddEventNoteMenuItem;
    private javax.swing.JMenuItem jAddEventNoteMenuItem1;
    private javax.swing.JMenuItem jAddExistsFactoidMenuItem;
    private javax.swing.JPopupMenu jAddPopupMenu;
    private javax.swing.JToggleButton jAddPopupMenuButton;
    private javax.swing.JMenuItem jAddSpecialFactoidMenuItem;
    private javax.swing.JPopupMenu.Separator jSeparator9;
    // End of variables declaration//GEN-END:variables
    private RRObject object = null;
    /**
     * The selected aggregate relationship class, or null when none is selected. A non-null value
     * narrows the data and event actions to that relationship and disables the special, altname
     * and exists items.
     */
    private Class<? extends Relationship> rclass = null;

    public RRObject getObject() {
        return object;
    }

    public void setObject(RRObject o) {
        // Objects are compared by identity. Passing the same object while a relationship is
        // selected still goes on, clearing rclass and rebuilding the menu.
        if (o == object && rclass == null) {
            return;
        }
        this.object = o;
        this.rclass = null;
        configureAddMenu();
    }

    public Class<? extends Relationship> getSelectedAggregateRelationship() {
        return rclass;
    }

    public void setSelectedAggregateRelationship(RRObject o, Class<? extends Relationship> rclass) {
        // Skips the rebuild only when both the object and the relationship class are identical to
        // the stored ones. A new class with the same object still rebuilds.
        if (o == this.object && this.rclass == rclass) {
            return;
        }
        this.object = o;
        this.rclass = rclass;
        configureAddMenu();
    }

    /**
     * Enabled state is read from the toggle button, not from the panel itself.
     */
    @Override
    public boolean isEnabled() {
        return this.jAddPopupMenuButton.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A later configureAddMenu call overwrites this value with the world's editability, or
        // with false when the object is null.
        this.jAddPopupMenuButton.setEnabled(enabled);
    }
    /**
     * Each of these three fields holds a single listener, and each add call replaces the previous
     * value instead of accumulating listeners.
     */
    private ActionListener customEditorAddListener = null;
    private ActionListener customEditorSaveListener = null;
    private ActionListener customEditorCancelListener = null;

    public void addCustomAddListener(ActionListener editorAddListener) {
        this.customEditorAddListener = editorAddListener;
    }

    public void addCustomSaveListener(ActionListener editorSaveListener) {
        this.customEditorSaveListener = editorSaveListener;
    }

    public void addCustomCancelListener(ActionListener editorCancelListener) {
        this.customEditorCancelListener = editorCancelListener;
    }

    /**
     * Returns an empty list when there is no object or it has no type. A selected relationship
     * whose Aggregate annotation names an editor yields one data action for that relationship.
     * Otherwise every relationship of the type is checked against the rules below, and one
     * relationship can add several actions. Example: a Person with Family, whose timeline has
     * estimated earliest and latest dates, gets both a Birth and a Death event action for Family.
     */
    public List<Action> getSuggestedActions() {
        ArrayList<Action> list = new ArrayList();
        if (this.object == null || this.object.type() == null) {
            return list;
        }

        RRObjectType otype = this.object.type();

        // A Ship or Building without a subtype first gets an action for setting its subtype,
        // whatever else is added after it.
        if ((otype == Ship.TYPE || otype == Building.TYPE) && this.object.subtype() == null) {
            list.add(new AddMetaDataFactoidAction(getObject(), "subtype"));
        }

        // relationship editor if a relationship is selected
        if (this.rclass != null && rclass.getAnnotation(Relationship.Aggregate.class).editor() != null) {
            list.add(new AddDataFactoidAction(getObject(), rclass));
        } // relationship list if object type is not null
        else if (otype != null && !otype.relationships().isEmpty()) {
            for (Class<? extends Relationship> relationshipClass : otype.relationships()) {
                // add location data if the object has no location data yet
                if ((relationshipClass == Location.class || relationshipClass == Territory.class || relationshipClass == Route.class || relationshipClass == Movement.class)
                        && !this.object.timeline().hasLocationData()) {
                    list.add(new AddDataFactoidAction(getObject(), relationshipClass));
                } else if (relationshipClass == Movement.class) {
                    list.add(new AddDataFactoidAction(getObject(), relationshipClass));
                } // add location territory if it is the object's location relationship and it is not a city
                else if (relationshipClass.equals(otype.location()) && relationshipClass == Territory.class && otype != City.TYPE) {
                    list.add(new AddDataFactoidAction(getObject(), relationshipClass));
                }

                // add population for anything but a person
                if (relationshipClass == Population.class && otype != Person.TYPE) {
                    list.add(new AddDataFactoidAction(getObject(), relationshipClass));
                } // add birth if the birthdate of a person is estimated
                if (otype == Person.TYPE && relationshipClass == Family.class && this.object.timeline().isEarliestDateEstimated()) {
                    list.add(new AddEventFactoidAction(getObject(), Birth.class, relationshipClass));
                } // add death if the deathdate of a person is estimated
                if (otype == Person.TYPE && relationshipClass == Family.class && this.object.timeline().isLatestDateEstimated()) {
                    list.add(new AddEventFactoidAction(getObject(), Death.class, relationshipClass));
                } // add structures
                if (relationshipClass == Structure.class) {
                    list.add(new AddDataFactoidAction(getObject(), relationshipClass));
                } // add founding if the founding date of a city is estimated
                // Example: a City whose relationships include Governed and whose earliest date is
                // estimated gets a Founded event tied to Governed.
                if (otype == City.TYPE && relationshipClass == Governed.class && this.object.timeline().isEarliestDateEstimated()) {
                    list.add(new AddEventFactoidAction(getObject(), Founded.class, relationshipClass));
                } // add battles
                if (relationshipClass == Engagements.class) {
                    list.add(new AddEventFactoidAction(getObject(), Battle.class, relationshipClass));
                } // add unit editor
                if (relationshipClass == Units.class) {
                    list.add(new AddDataFactoidAction(getObject(), relationshipClass));
                }
            }
        }
        return list;
    }

    /**
     * Always starts with a generic create action and a separator, then appends type-specific
     * create actions, each group closed by a separator. Example: a Navy yields five entries:
     * generic create, separator, Ship, Navy, separator. An Army yields eight entries.
     */
    public List<Action> getSuggestedReferencesToResolve() {
        ArrayList<Action> list = new ArrayList();
        if (this.object == null || this.object.type() == null) {
            return list;
        }

        RRObjectType otype = this.object.type();

        list.add(new CreateObjectAction());

        // SeparatorAction only marks a divider position. Its actionPerformed throws, so consumers
        // must render it as a separator rather than invoke it.
        list.add(new SeparatorAction());

        if (otype == City.TYPE) {
            list.add(new CreateObjectAction(Road.TYPE));
            list.add(new CreateObjectAction(Building.TYPE));
            list.add(new CreateObjectAction(Park.TYPE));
            list.add(new CreateObjectAction(Wall.TYPE));
            list.add(new CreateObjectAction(Plaza.TYPE));

            list.add(new SeparatorAction());
        }
        if (otype == Army.TYPE) {
            list.add(new CreateObjectAction(Infantry.TYPE));
            list.add(new CreateObjectAction(Artillery.TYPE));
            list.add(new CreateObjectAction(Cavalry.TYPE));
            list.add(new CreateObjectAction(Archer.TYPE));
            list.add(new CreateObjectAction(Army.TYPE));

            list.add(new SeparatorAction());
        }
        if (otype == Navy.TYPE) {
            list.add(new CreateObjectAction(Ship.TYPE));
            list.add(new CreateObjectAction(Navy.TYPE));

            list.add(new SeparatorAction());
        }

        return list;
    }

    public Action getObjectCreationAction() {
        return new CreateObjectAction();
    }

    /**
     * Rebuilds the popup for the current object and rclass, and must run after either field
     * changes. A null object only disables the button and leaves the menu items as they were.
     */
    private void configureAddMenu() {
        if (this.object == null) {
            this.jAddPopupMenuButton.setEnabled(false);
            return;
        }
        RRObjectType otype = this.object.type();

        this.jAddPopupMenuButton.setEnabled(Directory.getCurrentWorld().isEditable());

        // The data action is created even when rclass is null, so the data item then covers the
        // object as a whole.
        this.jAddDataFactoidMenuItem.setAction(new AddDataFactoidAction(getObject(), rclass));
        this.jAddSpecialFactoidMenuItem.setAction(new AddMetaDataFactoidAction(getObject()));
        this.jAddAltnameFactoidMenuItem.setAction(new AddMetaDataFactoidAction(getObject(), "altname"));
        this.jAddExistsFactoidMenuItem.setAction(new AddMetaDataFactoidAction(getObject(), "exists"));
        // setAction has just copied each action's enabled state onto its item. These lines keep
        // that state only when no relationship is selected.
        this.jAddSpecialFactoidMenuItem.setEnabled(rclass == null && this.jAddSpecialFactoidMenuItem.isEnabled());
        this.jAddAltnameFactoidMenuItem.setEnabled(rclass == null && this.jAddAltnameFactoidMenuItem.isEnabled());
        this.jAddExistsFactoidMenuItem.setEnabled(rclass == null && this.jAddExistsFactoidMenuItem.isEnabled());

        // canPerform holds events the object itself performs. canBePerformedOnMe holds events
        // other objects perform on it.
        ArrayList<Action> canPerform = new ArrayList(), canBePerformedOnMe = new ArrayList();

        // First pass: each event class of the object's type, for the selected relationship, is
        // sorted by whether it declares a public method named by. Those that have one go to the
        // performed-on-me list.
        if (otype != null && otype.getEventClasses(rclass).iterator().hasNext()) {
            for (Class<? extends RREvent> eclass : otype.getEventClasses(rclass)) {
                if (hasByMethod(eclass)) {
                    addEventFactoidAction(canBePerformedOnMe, eclass);
                } else {
                    addEventFactoidAction(canPerform, eclass);
                }
            }
        }
        // Second pass: collects events that other object types can perform through each
        // relationship this type has. These are always filed as performed on the object. Nothing
        // removes duplicates, so an event reached through two allowed types, or already added in
        // the first pass, produces more than one menu item.
        if (otype != null) {
            for (Class<? extends Relationship> relationshipClass : otype.relationships()) {
                for (RRObjectType allowedType : Relationship.getAllowedObjectTypes(relationshipClass)) {
                    // Events of the object's own type are left to the first pass.
                    if (allowedType == otype) {
                        continue;
                    }
                    for (Class<? extends RREvent> eclass : allowedType.events(relationshipClass)) {
                        Class<? extends Relationship> associatedClass = null;
                        try {
                            // The lookup throws IllegalArgumentException when this object's type
                            // has no relationship for the event. The event is then skipped rather
                            // than aborting the rebuild.
                            associatedClass = object.type().getAssociatedRelationshipForEventClass(eclass);
                        } catch (IllegalArgumentException iae) {
                            // event has no relationship for this object type
                            continue;
                        }
                        if (associatedClass != null && associatedClass == Governed.class && otype == City.TYPE && eclass != Founded.class && eclass != Sacked.class) {
                            continue;  // Cities only offer Founded or Sacked among the events tied to Governed
                        }

                        addEventFactoidAction(canBePerformedOnMe, eclass);
                    }
                }
            }
        }

        // When real event actions exist, the disabled placeholder is taken out. Removing a
        // component that is no longer in the menu is harmless for the container.
        if (!canPerform.isEmpty()) {
            this.jAddPopupMenu.remove(this.jAddEventFactoidMenuItem);
        }

        // Every menu item directly after the first note label whose text contains the lowercase
        // word event is removed. That run includes items from an earlier rebuild and the
        // placeholder. The case-sensitive check stops at the second note label, whose text begins
        // with a capital E. This loop has no end-of-menu bound and relies on that label following.
        int addEventMenuItemIndex = this.jAddPopupMenu.getComponentIndex(this.jAddEventNoteMenuItem) + 1;
        while (this.jAddPopupMenu.getComponent(addEventMenuItemIndex) instanceof JMenuItem
                && ((JMenuItem) this.jAddPopupMenu.getComponent(addEventMenuItemIndex)).getText().contains("event")) {
            this.jAddPopupMenu.remove(addEventMenuItemIndex);
        }

        // Each insertion advances the index, so the new items appear in list order directly under
        // the note label.
        for (Action action : canPerform) {
            jAddPopupMenu.add(new JMenuItem(action), addEventMenuItemIndex++);
        }

        if (!canBePerformedOnMe.isEmpty()) {
            this.jAddPopupMenu.remove(this.jAddEventFactoidMenuItem1);
        }

        // Unlike the first loop, this one checks the component count, because the second section
        // runs to the end of the menu with no label after it.
        int performedOnMeIndex = this.jAddPopupMenu.getComponentIndex(this.jAddEventNoteMenuItem1) + 1;
        while (performedOnMeIndex < this.jAddPopupMenu.getComponentCount()
                && (this.jAddPopupMenu.getComponent(performedOnMeIndex) instanceof JMenuItem)
                && ((JMenuItem) this.jAddPopupMenu.getComponent(performedOnMeIndex)).getText().contains("event")) {
            this.jAddPopupMenu.remove(performedOnMeIndex);
        }

        for (Action action : canBePerformedOnMe) {
            jAddPopupMenu.add(new JMenuItem(action), performedOnMeIndex++);
        }
    }

    /**
     * getMethods includes inherited public methods, and any overload named by counts. Any
     * exception during the lookup is treated as having no such method.
     */
    private boolean hasByMethod(Class<? extends RREvent> eclass) {
        try {
            for (Method m : eclass.getMethods()) {
                if (m.getName().equals("by")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The selected relationship wins when there is one. Otherwise the object's type is asked which
     * relationship the event belongs to. In the first pass that lookup is not wrapped in a catch,
     * so a failure there escapes configureAddMenu.
     */
    private void addEventFactoidAction(ArrayList<Action> actions, Class<? extends RREvent> eclass) {
        actions.add(new AddEventFactoidAction(getObject(), eclass, rclass != null ? rclass : object.type().getAssociatedRelationshipForEventClass(eclass)));
    }

    /**
     * Marker action for divider positions in action lists. It is not meant to be performed.
     */
    public class SeparatorAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
        }
    }

    /**
     * Marker action for a non-clickable text row: the label becomes its name, and it is created
     * disabled. Invoking it throws like SeparatorAction.
     */
    public class InformationLabelAction extends AbstractAction {

        public InformationLabelAction(String label) {
            super.putValue(Action.NAME, label);
            super.setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
        }
    }
}
