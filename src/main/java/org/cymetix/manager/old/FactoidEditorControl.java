/*
 * Swing panel laid over the world map for proposing, viewing or voiding one factoid about one
 * object at one date. setObject, setDisplayPosition and setRelationshipClass each call
 * configureEditorPlugin, which picks an Editor for the current mode and relationship class and
 * puts it in the content panel; the configureFor methods set the mode flags and button visibility
 * before that rebuild. While the date is linked, a change listener on the display position copies
 * its date into this control. The buttons run confirmation dialogs and then call single registered
 * ActionListeners, createFactoid builds the Factoid from the editor and citation, and
 * matchBoundsToScreen places the panel bottom-centre on its world control layer.
 */
package org.cymetix.manager.old;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.WorldControl;
import org.cymetix.manager.display.WorldControlLayer;
import org.cymetix.manager.display.render2d.DataRenderer;
import org.cymetix.manager.object.edit.AnonymousObjectDataEditor;
import org.cymetix.manager.object.edit.BasicDataEditor;
import org.cymetix.manager.object.edit.BasicEventEditor;
import org.cymetix.manager.object.edit.Editor;
import org.cymetix.manager.object.edit.EditorWithAnInMapEditor;
import org.cymetix.manager.object.edit.EventEditor;
import org.cymetix.manager.object.edit.MetaDataEditor;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.manager.util.selector.CitationSelector;
import org.cymetix.manager.util.selector.DateSelector;
import org.cymetix.model.world.location.City;
import org.cymetix.model.world.location.relationship.LocationEditor;
import org.cymetix.model.world.location.relationship.TerritoryEditor;

/**
 * <p>
 * Swing control that is used to edit the data of a single Cartographic Object
 * at a single point in time.
 *
 */
public final class FactoidEditorControl extends JPanel
        implements WorldControl,  SelectionSource {

    /**
     * The object being edited. setObject rebuilds the editor only when a different instance is
     * passed.
     */
    private RRObject object;
    /**
     * With the data editor showing, null selects the MetaDataEditor and a non-null class selects
     * the editor named by its Relationship.Aggregate annotation.
     */
    private Class<? extends Relationship> rclass = null;//(the focused relationship class)
    /**
     * Display position the editor is built against. configureEditorPlugin does nothing useful
     * until both this and the object are non-null.
     */
    private DisplayPosition dp;

	/**
	 * Kept so the listener can be detached from the previous display position when another one is
	 * set.
	 */
	private ChangeListener dp_listener = null;
	public DisplayPosition getDisplayPosition() {
		return dp;
	}
	/**
	 * Link this control to another display position. This sets the date and also causes
	 * the object to add a listener to changes that will fire automatically.
	 * <p>
	 * Calling this method can cause a change to the GUI if the underlying data editor
	 * requires it's existence.
	 * @param displayPosition
	 */
	public void setDisplayPosition(DisplayPosition displayPosition) {
		// Detaching first means a position that has been replaced can no longer push its dates
		// into this control.
		if (dp != null && dp_listener != null) {
			dp.removeChangeListener(dp_listener);
		}
		dp = displayPosition;
		// A null position returns before the editor is rebuilt, so the editor already in the panel
		// stays. Nothing is registered, and the next call skips removal because dp is null.
		if (dp == null) {
			return;
		} else {
			// The listener reads the current dp and the link flag on every event, so unlinking
			// later stops date updates without removing the listener.
			dp_listener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (FactoidEditorControl.this.dp != null) {
						if (isDateLinkedToDisplayPosition()) {
							setDate(FactoidEditorControl.this.dp.getCalendarDate());
						}
					}
				}
			};
			dp.addChangeListener(dp_listener);
			if (dp != null) {
				// The listener only reacts to later changes, so the position's current date is
				// copied once here.
				if (isDateLinkedToDisplayPosition()) {
					setDate(dp.getCalendarDate());
				}
			}
			// Editors are built with the display position, so the editor is rebuilt or rebound to
			// the new one.
			configureEditorPlugin();
		}
	}
	
    /**
     * Starts at CalendarDate.NOW until a linked display position or an existing factoid supplies a
     * date.
     */
    private CalendarDate date = CalendarDate.NOW;
    public CalendarDate getDate() {
        return date;
    }
    /**
     * A null date shows "NO DATE" and disables saving, because configureSaveButton enables the
     * button only when the date is non-null.
     */
    public void setDate(CalendarDate date) {
        this.date = date;
        if (date == null) {
            jDateLabel.setText("<html><u>NO DATE</u></html>");
        } else {
            jDateLabel.setText("<html><u>" + date + "</u></html>");
        }
        configureSaveButton();
    }

    /**
     * Defaults to true. configureForExistingFactoid clears it so timeline moves cannot overwrite
     * the date of the factoid being shown.
     */
    private boolean isDateLinkedToDisplayPosition = true;
    public boolean isDateLinkedToDisplayPosition() {
        return isDateLinkedToDisplayPosition;
    }
    /**
     * Linking pulls the position's date at once. Unlinking keeps whatever date is current.
     */
    public void setDateLinkedToDisplayPosition(boolean link) {
        isDateLinkedToDisplayPosition = link;
        if (isDateLinkedToDisplayPosition && dp != null) {
            setDate(dp.getCalendarDate());
        }
    }
    

    /**
     * The citation lives only in the selector. This control keeps no copy of its own.
     */
    public Citation getCitation() {
        return jCitationSelector.getCitation();
    }
    public void setCitation(Citation newCitation) {
        jCitationSelector.setCitation(newCitation);
    }



    /**
     * Layer that hosts this control. It is used for centring in matchBoundsToScreen and for the
     * unfinished one-click segment checks in the button handlers.
     */
    private WorldControlLayer worldControlLayer;

    public WorldControlLayer getWorldControlLayer() {
        return worldControlLayer;
    }

    
    /**
     * @param worldControlLayer the layer to set
     */
    public void setWorldControlLayer(WorldControlLayer worldControlLayer) {
        // When the control is detached from a layer, the current editor's in-map editor is
        // switched off. The bounds are then recomputed, falling back to a fixed position at
        // 100,100.
        this.worldControlLayer = worldControlLayer;
        if (worldControlLayer == null) {
            if (jEditor instanceof EditorWithAnInMapEditor) {
                ((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(false);
            }
        }
        matchBoundsToScreen();
    }
    
    /**
     * Defaults to -1. It is only stored and returned here.
     */
    private int layer = -1;

    public void setPreferredLayerDepth(int layer) {
        this.layer = layer;
    }

    public int getPreferredLayerDepth() {
        return layer;
    }

    public boolean getShouldBlockObjectSelections() {
        return true;
    }

    private boolean isActive = false;

    public boolean isActive() {
        return isActive;
    }

    /**
     * The old and new values go out as the ACTIVATION_EVENT property. Swing's property change
     * support skips the event when both values are equal. Activating also re-centres the panel on
     * its layer.
     */
    public void setActive(boolean newValue) {
        boolean oldValue = isActive;
        isActive = newValue;
        firePropertyChange("ACTIVATION_EVENT", oldValue, newValue);
        if (isActive) {
            matchBoundsToScreen();
        }
    }

    /**
     * Close listeners are property change listeners keyed on the CLOSE_EVENT property name.
     */
    public synchronized void addCloseListener(PropertyChangeListener listener) {
        addPropertyChangeListener("CLOSE_EVENT", listener);
    }

    public synchronized void removeCloseListener(PropertyChangeListener listener) {
        removePropertyChangeListener("CLOSE_EVENT", listener);
    }

    public void addActivationListener(PropertyChangeListener listener) {
        addPropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    public void removeActivationListener(PropertyChangeListener listener) {
        removePropertyChangeListener("ACTIVATION_EVENT", listener);
    }

    /**
     * Holds a single listener. Adding replaces any earlier one, and removing clears the slot
     * whatever argument is passed.
     */
    private SelectionListener objectSelectionListener = null;

    public void addSelectionListener(SelectionListener listener) {
        objectSelectionListener = listener;
    }

    public void removeSelectionListener(SelectionListener listener) {
        objectSelectionListener = null;
    }

    
    /**
     * Starts as a BasicDataEditor built without an object. Any configureFor call made before the
     * object and position are set acts on this instance.
     */
    private Editor jEditor = new BasicDataEditor();
    
    /**
	 * Based on the selected relationship and appropriate editor for that type
	 * of relationship is found and shown in the GUI.
	 * <p>
	 * Selection in this GUI is more than just the object.
	 */
	private void configureEditorPlugin() {
		// The panel is emptied first. Without both an object and a position it stays empty and
		// saving is disabled.
		jContentEditorPanel.removeAll();
		if (object != null && dp != null) {
			Editor newEditor = null;
			// There are three branches. Data mode with no relationship builds a MetaDataEditor.
			// Data mode with a relationship uses the annotated editor class. When
			// isShowingDataEditor is false, a BasicEventEditor is built.
			if (isShowingDataEditor) {
				if (rclass == null) {
					newEditor = new MetaDataEditor(object, dp);
				} else {
					// The precondition is that every relationship class passed in carries
					// Relationship.Aggregate, because getAnnotation returns null otherwise and the
					// chained editor() call would throw.
					Class<? extends Editor> newEditorClass = rclass.getAnnotation(Relationship.Aggregate.class).editor();
					// If the current editor is already of the wanted class it is kept, so edits in
					// progress survive a reconfigure. It is rebound to the current object and
					// position.
					if (newEditorClass == jEditor.getClass()) {
						newEditor = jEditor;
						newEditor.setObject(object);
						newEditor.setDisplayPosition(dp);
					} else {
						// A city that would get a TerritoryEditor gets a LocationEditor instead.
						if (newEditorClass == TerritoryEditor.class
                            && object.type() == City.TYPE) {
							newEditor = new LocationEditor(object, dp);
						} else {
							try {
								// The first choice is a public (RRObject, DisplayPosition)
								// constructor. If it is missing or throws, the editor is built
								// with its no-argument constructor and the object and position are
								// set through setters.
								Constructor<? extends Editor> c = newEditorClass.getConstructor(RRObject.class, DisplayPosition.class);
								newEditor = c.newInstance(object, dp);
							} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException ex) {
								try {
									newEditor = newEditorClass.newInstance();
									newEditor.setObject(object);
									newEditor.setDisplayPosition(dp);
								} catch (IllegalAccessException | InstantiationException instantiationError) {
									instantiationError.printStackTrace();
									// The last resort is a BasicDataEditor, so the panel still
									// receives an editor when both reflective routes fail.
									newEditor = new BasicDataEditor(object, dp);
								}
							}
                        }
					}
				}
			} else {
				newEditor = new BasicEventEditor(object, dp);
			}
			// Editors are swapped whenever a different instance was built here; a reused editor
			// stays in place. Before a swap, the
			// old in-map editor is hidden and taken off the application's world layer so it does
			// not linger on the map.
			if (newEditor != jEditor) {
				if (jEditor instanceof EditorWithAnInMapEditor) {
					((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(false);
                    // The in-map editor is removed from the application frame's world layer, not
                    // from this control's worldControlLayer.
                    ApplicationFrame.getApplicationFrame()
                        .getWorldControlLayer()
                        .removeWorldControl(((EditorWithAnInMapEditor) jEditor).getInMapEditor());
				}
				jEditor = newEditor;
			}
			// The listener rebuilds the toolbar whenever the in-map editor reports a change, so
			// its tools stay in step with the editor.
			if (jEditor instanceof EditorWithAnInMapEditor) {
				((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(true);
				((EditorWithAnInMapEditor) jEditor).addInMapEditorListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						configureInMapEditorToolbar();
					}
				});
			}
			// The cast requires every Editor chosen above to be a JComponent.
			jContentEditorPanel.add((JComponent) jEditor, BorderLayout.CENTER);
			// Saving is enabled here without the date and editability checks. The configureFor
			// methods call configureSaveButton afterwards to apply them.
			jSaveButton.setEnabled(true);
			configureInMapEditorToolbar();
		} else {
			jSaveButton.setEnabled(false);
		}
	}
	
    /**
     * The two flags encode three modes: data (true, false), anonymous object (false, true) and
     * event (false, false).
     */
    private boolean isShowingDataEditor = true;
    private boolean isShowingAnonymousObjectDataEditor = false;
    public boolean isShowingDataEditor() {
        return isShowingDataEditor;
    }
    public boolean isShowingVirtualObjectDataEditor() {
        return isShowingAnonymousObjectDataEditor;
    }
    public boolean isShowingEventEditor() {
        // Non-short-circuit & on two booleans gives the same result as &&.
        return !isShowingDataEditor & !isShowingAnonymousObjectDataEditor;
    }
    
    /**
     * The flags are set before setRelationshipClass because that call rebuilds the editor from
     * isShowingDataEditor. Editability is applied afterwards so it reaches the freshly built
     * editor.
     */
    public void configureForNewDataFactoid(Class<? extends Relationship> rclass) {
        isShowingDataEditor = true;
        isShowingAnonymousObjectDataEditor = false;
        jActionLabel.setText("Propose a new factoid for");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(rclass);
        jEditor.setEditable(Directory.getCurrentWorld().isEditable());
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        setDateLinkedToDisplayPosition(true);
        configureSaveButton();
    }

    /**
     * The cast needs the editor chosen by setRelationshipClass to implement EventEditor. The
     * object and display position must therefore be set already, otherwise the earlier editor is
     * still in place.
     */
    public void configureForNewEventFactoid(Class<? extends RREvent> eclass, Class<? extends Relationship> filterRtype) {
        isShowingDataEditor = false;
        isShowingAnonymousObjectDataEditor = false;
        jActionLabel.setText("Propose a new factoid for");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(filterRtype);
        ((EventEditor) jEditor).setEventClass(eclass);
        jEditor.setEditable(Directory.getCurrentWorld().isEditable());
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        setDateLinkedToDisplayPosition(true);
        configureSaveButton();
    }
	/**
	 * Filtering by tag instead of class: the event class is cleared and the tag filter is handed
	 * to the event editor.
	 */
	public void configureForNewEventFactoid(Class<? extends RREvent.RREventTag> filterTag) {
		isShowingDataEditor = false;
		isShowingAnonymousObjectDataEditor = false;
		jActionLabel.setText("Propose a new factoid for");
		jSaveButton.setVisible(true);
		jCancelButton.setVisible(true);
		jCloseButton.setVisible(false);
		jVoidButton.setVisible(false);
		setRelationshipClass(null);
        ((EventEditor) jEditor).setEventClass(null);
        ((EventEditor) jEditor).setFilter(filterTag);
		jEditor.setEditable(Directory.getCurrentWorld().isEditable());
		jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
		setDateLinkedToDisplayPosition(true);
		configureSaveButton();
	}

    /**
     * A new anonymous object is interpreted to have the object of the object
     * editor. If a user wishes to change this after the editing process, an
     * edit to the relationship originating from this anonymous object must be
     * edited later on.
     * @param rclass the relationship class
     * @param initialType the initial type of the anonymous object
     */
    public void configureForNewAnonymousObjectDataFactoid(Class<? extends Relationship> rclass, RRObjectType initialType) {
        isShowingDataEditor = false;
        isShowingAnonymousObjectDataEditor = true;
        jActionLabel.setText("Propose a new factoid for");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(rclass);
        // The initial type is only applied when the rebuilt editor is an
        // AnonymousObjectDataEditor. Otherwise it is ignored.
        if (jEditor instanceof AnonymousObjectDataEditor) {
            ((AnonymousObjectDataEditor) jEditor).setType(initialType);
        }
        jEditor.setEditable(Directory.getCurrentWorld().isEditable());
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        setDateLinkedToDisplayPosition(true);
        configureSaveButton();
    }

    /**
     * Special tags determine special fields in the meta-data editor.
     * @param specialTag
     */
    public void configureForNewSpecialFactoid(String specialTag) {
        // Data mode with a null relationship class selects a MetaDataEditor. A non-empty tag then
        // picks its item, and a null or empty tag leaves the default selection.
        isShowingDataEditor = true;
        jActionLabel.setText("Propose a new factoid for");
        jSaveButton.setVisible(true);
        jCancelButton.setVisible(true);
        jCloseButton.setVisible(false);
        jVoidButton.setVisible(false);
        setRelationshipClass(null);
        if (specialTag != null && specialTag.length() > 0 && jEditor instanceof MetaDataEditor) {
            ((MetaDataEditor)jEditor).setSelectedItem(specialTag);
        }
        jEditor.setEditable(Directory.getCurrentWorld().isEditable());
        jCitationSelector.setEditable(Directory.getCurrentWorld().isEditable());
        setDateLinkedToDisplayPosition(true);
        configureSaveButton();
    }
    
    public void configureForExistingFactoid(Factoid f, Class<? extends Relationship> rclass) {
        // The mode flags are not touched here, so the kind of editor follows whichever
        // configureFor mode ran before.
        jActionLabel.setText("Factoid for");
        jSaveButton.setVisible(false);
        jCancelButton.setVisible(false);
        jCloseButton.setVisible(true);
        jVoidButton.setVisible(true);
        // Void is offered only for factoids that are not voided yet.
        jVoidButton.setEnabled(!f.isVoided);
        setRelationshipClass(rclass);
        jEditor.setEditable(false);
        // The content is loaded after setRelationshipClass so it reaches the rebuilt editor and
        // not the one being replaced.
        jEditor.setDataFromFactoidContent(f.content, f.date);
        jCitationSelector.setEditable(false);
        setCitation(f.citation);
        setDate(f.date);
        // The link is cut after setDate, so the factoid's own date stays and later position
        // changes leave it alone.
        setDateLinkedToDisplayPosition(false);
    }

    
    private void configureSaveButton() {
        // The button text comes from the current agent. It is enabled only with a non-null date in
        // an editable world.
        jSaveButton.setText(Directory.getCurrentAgent().getProposalLabel());
        if (date != null && Directory.getCurrentWorld().isEditable()) {
            jSaveButton.setEnabled(true);
        } else {
            jSaveButton.setEnabled(false);
        }
    }

	private void configureInMapEditorToolbar() {
		// The toolbar row appears only while an in-map editor is showing and at least one of the
		// two tool lists is non-null. The in-map editor's list is consulted only when the editor's
		// own list is null.
		if (	jEditor instanceof EditorWithAnInMapEditor
				&&	((EditorWithAnInMapEditor) jEditor).isShowingInMapEditor()
				&&	(
						(((EditorWithAnInMapEditor) jEditor).getToolbarTools() != null)
				     ||	(((EditorWithAnInMapEditor) jEditor).getInMapEditor().getToolbarTools() != null)
					) 	) {
            // The toolbar panel is added at most once. isAncestorOf guards against adding it
            // again.
            if (!isAncestorOf(jToolbarPanel)) {
				add(jToolbarPanel, BorderLayout.NORTH);
			}
			// The toolbar is rebuilt from scratch each time, with the editor's tools first and
			// then the in-map editor's.
			jToolBar.removeAll();
			List<Component> list = null;
			list = ((EditorWithAnInMapEditor) jEditor).getToolbarTools();
			if (list != null) {
				for (Component c : list) {
					// The enabled state is read before the component is moved and restyled, then
					// reapplied, so it stays as the editor set it.
					boolean b = c.isEnabled();
                    // The component is detached from whatever container held it before it joins
                    // the toolbar.
                    if (c.getParent() != null) {
                        c.getParent().remove(c);
                    }
                    jToolBar.add(c);
					// Toolbar tools are restyled to 10-point Arial.
					c.setFont(new Font("Arial", Font.PLAIN, 10));
					c.setEnabled(b);
				}
			}
            list = ((EditorWithAnInMapEditor) jEditor).getInMapEditor().getToolbarTools();
            if (list != null) {
                for (Component c : list) {
                    boolean b = c.isEnabled();
                    if (c.getParent() != null) {
                        c.getParent().remove(c);
                    }
                    jToolBar.add(c);
                    c.setFont(new Font("Arial", Font.PLAIN, 10));
                    c.setEnabled(b);
                }
            }
		} else {
			if (isAncestorOf(jToolbarPanel)) {
				remove(jToolbarPanel);
			}
		}
		// Showing or hiding the toolbar changes the height, so the layout is validated before the
		// bounds are recomputed.
		validate();
		matchBoundsToScreen();
	}

	/**
	 * Creates new form FactoidEditorControl
	 */
	public FactoidEditorControl() {
		// No object or position is set yet, so the content panel stays empty until setObject and
		// setDisplayPosition are called. The control registers with the application's world
		// selection manager as a selection source.
		initComponents();
		jVoidButton.setVisible(false);
		jCloseButton.setVisible(false);
		jClearButton.setVisible(false);
        initDatePopup();
		ApplicationFrame.getApplicationFrame().getWorldSelectionManager().connectSelectionSource(this);
	}
    /**
     * Creates new form FactoidEditorControl
     */
    public FactoidEditorControl(RRObject object, DisplayPosition dpa) {
        initComponents();
        // setObject runs first and its rebuild stops because dp is still null. setDisplayPosition
        // then builds the editor once both are present.
        setObject(object);
        setDisplayPosition(dpa);
        jVoidButton.setVisible(false);
        jCloseButton.setVisible(false);
        jClearButton.setVisible(false);
        // This runs after initComponents and replaces its empty popup with one holding a
        // DateSelector. jDatePopupButtonItemStateChanged relies on that selector being component
        // 0.
        initDatePopup();
        ApplicationFrame.getApplicationFrame().getWorldSelectionManager().connectSelectionSource(this);
    }

    private void initDatePopup() {
        jDatePopupMenu = new JPopupMenu();
        final DateSelector selector = new DateSelector();
        // The jump-to-date setting is copied once, from the link state at construction. Later link
        // changes do not update the selector.
        selector.setJumpToSelectedDate(isDateLinkedToDisplayPosition());
        jDatePopupMenu.add(selector);
        jDatePopupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {}
            // Closing the popup releases the toggle button. Only an unlinked control takes the
            // selector's date; a linked one keeps following the display position.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                jDatePopupButton.setSelected(false);
                if (!isDateLinkedToDisplayPosition()) {
                    setDate(selector.getCalendarDate());
                }
            }
            public void popupMenuCanceled(PopupMenuEvent evt) {
                jDatePopupButton.setSelected(false);
            }
        });
    }

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
        // Builds the layout. jEditorPanel sits at the centre of a BorderLayout, and its
        // GridBagLayout has three rows. Row 0 holds the icon and the sentence "Propose a new
        // factoid for the X of Y on date". Row 1 holds the content editor and the citation
        // selector. Row 2 holds the buttons.
        java.awt.GridBagConstraints gridBagConstraints;

        // This empty popup is replaced by initDatePopup.
        jDatePopupMenu = new JPopupMenu();
        jToolbarPanel = new JPanel();
        jToolBar = new JToolBar();
        jEditorPanel = new JPanel();
        jProposalLabel = new JLabel();
        jProposalPanel = new JPanel();
        jActionLabel = new JLabel();
        jRelationshipLabel = new JLabel();
        jObjectLabel = new JLabel();
        jLabel5 = new JLabel();
        jDateLabel = new JLabel();
        jDatePopupButton = new JToggleButton();
        jContentEditorPanel = new JPanel();
        jCitationSelector = new CitationSelector();
        jToolPanel = new JPanel();
        jSaveButton = new JButton();
        jClearButton = new JButton();
        jCancelButton = new JButton();
        jVoidButton = new JButton();
        jCloseButton = new JButton();

        // The toolbar panel is built here but not added. configureInMapEditorToolbar adds it at
        // NORTH when tools exist.
        jToolbarPanel.setBackground(UIManager.getDefaults().getColor("Button.disabledText"));
        jToolbarPanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
        jToolbarPanel.setMinimumSize(new java.awt.Dimension(500, 15));
        jToolbarPanel.setOpaque(false);
        jToolbarPanel.setPreferredSize(new java.awt.Dimension(600, 30));
        jToolbarPanel.setLayout(new java.awt.BorderLayout());

        jToolBar.setFloatable(false);
        jToolBar.setRollover(true);
        jToolBar.setOpaque(false);
        jToolbarPanel.add(jToolBar, java.awt.BorderLayout.CENTER);

        // The preferred size of 850 by 165 is what matchBoundsToScreen reads for the panel's own
        // width and height.
        setMaximumSize(new java.awt.Dimension(1200, 200));
        setMinimumSize(new java.awt.Dimension(200, 100));
        setOpaque(false);
        setPreferredSize(new java.awt.Dimension(850, 165));
        // The handler this forwards to has an empty body.
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                formMouseEntered(evt);
            }
        });
        setLayout(new java.awt.BorderLayout());

        // The panel is non-opaque, and its rounded background is drawn by paint instead.
        jEditorPanel.setBackground(new Color(214, 214, 214));
        jEditorPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jEditorPanel.setForeground(new Color(102, 102, 102));
        jEditorPanel.setOpaque(false);
        jEditorPanel.setLayout(new java.awt.GridBagLayout());

        jProposalLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid.png"))); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        jEditorPanel.add(jProposalLabel, gridBagConstraints);

        jProposalPanel.setOpaque(false);
        jProposalPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));

        jActionLabel.setText("Propose a new factoid for");
        jActionLabel.setName(""); // NOI18N
        jProposalPanel.add(jActionLabel);

        // setRelationshipClass, setObject and setDate overwrite these label texts.
        jRelationshipLabel.setText("<html>the \n<u>territory</u> of</html>");
        jRelationshipLabel.setToolTipText("Change this using the tabs at left.");
        jProposalPanel.add(jRelationshipLabel);

        jObjectLabel.setText("<html><u>Syracuse, New York</u></html>");
        jObjectLabel.setToolTipText("Change this by opening another object's timeline window.");
        jProposalPanel.add(jObjectLabel);

        jLabel5.setText("on");
        jProposalPanel.add(jLabel5);

        jDateLabel.setText("<html><u>January 1, 2009</u></html>");
        jDateLabel.setToolTipText("Change this using the timeline slider above.");
        jProposalPanel.add(jDateLabel);

        jDatePopupButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
        jDatePopupButton.setBorder(null);
        jDatePopupButton.setBorderPainted(false);
        jDatePopupButton.setContentAreaFilled(false);
        jDatePopupButton.setHorizontalAlignment(SwingConstants.LEFT);
        jDatePopupButton.setIconTextGap(0);
        jDatePopupButton.setMargin(new Insets(2, 4, 2, 4));
        jDatePopupButton.setPreferredSize(new java.awt.Dimension(16, 16));
        // Item events fire on both select and deselect. The handler acts only on SELECTED.
        jDatePopupButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jDatePopupButtonItemStateChanged(evt);
            }
        });
        jProposalPanel.add(jDatePopupButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 10;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        jEditorPanel.add(jProposalPanel, gridBagConstraints);

        // The content editor row is held at 80 pixels high through its minimum, preferred and
        // maximum sizes.
        jContentEditorPanel.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 80));
        jContentEditorPanel.setMinimumSize(new java.awt.Dimension(100, 80));
        jContentEditorPanel.setOpaque(false);
        jContentEditorPanel.setPreferredSize(new java.awt.Dimension(100, 80));
        jContentEditorPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 4.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 5, 0);
        jEditorPanel.add(jContentEditorPanel, gridBagConstraints);
        // The citation selector sits at column 10 and spans rows 1 and 2.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 10;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
        jEditorPanel.add(jCitationSelector, gridBagConstraints);

        jToolPanel.setOpaque(false);
        jToolPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 1));

        // configureSaveButton replaces this text with the current agent's proposal label.
        jSaveButton.setText("Done");
        jSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSaveButtonActionPerformed(evt);
            }
        });
        jToolPanel.add(jSaveButton);

        jClearButton.setText("Clear");
        jClearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jClearButtonActionPerformed(evt);
            }
        });
        jToolPanel.add(jClearButton);

        jCancelButton.setText("Cancel");
        jCancelButton.setFocusCycleRoot(true);
        jCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCancelButtonActionPerformed(evt);
            }
        });
        jToolPanel.add(jCancelButton);

        jVoidButton.setText("Propose to void");
        jVoidButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jVoidButtonActionPerformed(evt);
            }
        });
        jToolPanel.add(jVoidButton);

        jCloseButton.setText("Close");
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        jToolPanel.add(jCloseButton);

        // The button row spans 20 grid columns across the bottom.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 20;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jEditorPanel.add(jToolPanel, gridBagConstraints);

        add(jEditorPanel, java.awt.BorderLayout.CENTER);
	}//GEN-END:initComponents

/**
 * The checks run in order: an unfinished one-click segment, an empty edit, a missing citation, and
 * then a "General Knowledge" citation. Index 0 ("Go back") returns. Any other result goes on,
 * including -1 when the dialog is closed. The factoid is not built here; the save listener is told
 * afterwards.
 */
private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSaveButtonActionPerformed
    Icon icon = new ImageIcon(
        Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png")
    );
    if (   (jEditor instanceof EditorWithAnInMapEditor)
        && getWorldControlLayer() != null && getWorldControlLayer().isThereAOneClickInMapEditor()) {
        final String[] summary = {
            "You have an unfinished 'one click' segment. Waive off this segment?",
        };
        final String[] options = {
            "Go back and finish",
            "Waive off",
        };
        int returnVal = JOptionPane.showOptionDialog(
            this,
            summary,
            "Waive off",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            icon,
            options,
            options[0]
        );
        if (returnVal == 0) {
            return; //go back
        } else {
            // Waiving off removes the pending one-click in-map editor from the layer before saving
            // goes on.
            getWorldControlLayer().removeWorldControl(getWorldControlLayer().getOneClickInMapEditor());
        }
    }
    if (!jEditor.hasDataEdits()) {
        final String[] summary = {
            "Have you made edits to this proposed factoid?",
        };
        final String[] options = {
            "Go back",
            "Confirm",
        };
        int returnVal = JOptionPane.showOptionDialog(
            this,
            summary,
            "Confirm",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            icon,
            options,
            options[0]
        );
        if (returnVal == 0) {
            return; //go back
        }
    }
    // A missing citation always stops the save. Its dialog has only the "Go back" option.
    if (getCitation() == null) {
        final String[] options = {
            "Go back",
        };
        JOptionPane.showOptionDialog(
            this,
            "There must be a citation selected.",
            "Confirm",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE,
            icon,
            options,
            options[0]
        );
        return; //go back
    } else if (getCitation().cite.equals("General Knowledge")) {
        final String[] summary = {
            "Are you sure there isn't a better citation?",
            "  Object:   " + object.name(),
            "  Date:     " + dp.getCalendarDate(),
            "  Citation: " + getCitation().name,
        };
        final String[] options = {
            "Go back",
            "Confirm citation",
        };
        int returnVal = JOptionPane.showOptionDialog(
           this,
           summary,
           "Confirm",
           JOptionPane.OK_CANCEL_OPTION,
           JOptionPane.INFORMATION_MESSAGE,
           icon,
           options,
           options[0]
        );
        if (returnVal == 0) {
            return; //go back
        }
    }
    //Wow, all that above and we're still not done.
    //Now, add the factoid to the world
    if (jEditor instanceof EditorWithAnInMapEditor) {
        ((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(false);
    }
    // The in-map editor has already been switched off at this point, so the listener sees the map
    // cleared of editing overlays.
    if (saveListener != null) {
        saveListener.actionPerformed(new ActionEvent(this, 0, "Save"));
    }
}//GEN-LAST:event_jSaveButtonActionPerformed

private void formMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseEntered
}//GEN-LAST:event_formMouseEntered

/**
 * Clearing only notifies the clear listener. Nothing in this control is reset here.
 */
private void jClearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jClearButtonActionPerformed
    if (clearListener != null) {
        clearListener.actionPerformed(new ActionEvent(this, 0, "Clear"));
    }
}//GEN-LAST:event_jClearButtonActionPerformed

/**
 * Cancel runs the same one-click segment check as save, then hides the in-map editor and notifies
 * the cancel listener.
 */
private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCancelButtonActionPerformed
    Icon icon = new ImageIcon(
        Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png")
    );
    if (   (jEditor instanceof EditorWithAnInMapEditor)
        && getWorldControlLayer() != null && getWorldControlLayer().isThereAOneClickInMapEditor()) {
        final String[] summary = {
            "You have an unfinished 'one click' segment. Waive off this segment?",
        };
        final String[] options = {
            "Go back and finish",
            "Waive off",
        };
        int returnVal = JOptionPane.showOptionDialog(
            this,
            summary,
            "Waive off",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            icon,
            options,
            options[0]
        );
        if (returnVal == 0) {
            return; //go back
        } else {
            getWorldControlLayer().removeWorldControl(getWorldControlLayer().getOneClickInMapEditor());
        }
    }
    if (jEditor instanceof EditorWithAnInMapEditor) {
        ((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(false);
    }
    if (cancelListener != null) {
        cancelListener.actionPerformed(new ActionEvent(this, 0, "Cancel"));
    }
}//GEN-LAST:event_jCancelButtonActionPerformed

private void jVoidButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jVoidButtonActionPerformed
    final String[] summary = {
        "Are you sure you want to void this factoid?",
        "  Note: This is a proposal. ",
        "  Note: Voided factoids are not deleted.",
        "",
        "This world will need to be reconstructed.",
    };
    final String[] options = {
        "Cancel",
        "Confirm void",
    };
    Icon icon = new ImageIcon(
        Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png")
    );
    // Index 0 is "Cancel" and index 1 is "Confirm void".
    int returnVal = JOptionPane.showOptionDialog(
        this,
        summary,
        "Confirm",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.INFORMATION_MESSAGE,
        icon,
        options,
        options[0]
    );
    // Anything but "Confirm void" (index 1) stops the void, including closing the dialog (-1).
    if (returnVal != 1) {
        return; //go back
    } else {
        if (jEditor instanceof EditorWithAnInMapEditor) {
            ((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(false);
        }
        if (voidListener != null) {
            voidListener.actionPerformed(new ActionEvent(this, 0, "Void"));
        }
    }
}//GEN-LAST:event_jVoidButtonActionPerformed

/**
 * Close notifies cancelListener with the command "Cancel", so a listener cannot tell close from
 * cancel by the event alone.
 */
private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCloseButtonActionPerformed
    Icon icon = new ImageIcon(
        Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png")
    );
    if (   (jEditor instanceof EditorWithAnInMapEditor)
        && getWorldControlLayer() != null && getWorldControlLayer().isThereAOneClickInMapEditor()) {
        final String[] summary = {
            "You have an unfinished 'one click' segment. Waive off this segment?",
        };
        final String[] options = {
            "Go back and finish",
            "Waive off",
        };
        int returnVal = JOptionPane.showOptionDialog(
            this,
            summary,
            "Waive off",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            icon,
            options,
            options[0]
        );
        if (returnVal == 0) {
            return; //go back
        } else {
            getWorldControlLayer().removeWorldControl(getWorldControlLayer().getOneClickInMapEditor());
        }
    }
    if (jEditor instanceof EditorWithAnInMapEditor) {
        ((EditorWithAnInMapEditor) jEditor).setShowingInMapEditor(false);
    }
    if (cancelListener != null) {
        cancelListener.actionPerformed(new ActionEvent(this, 0, "Cancel"));
    }
}//GEN-LAST:event_jCloseButtonActionPerformed

private void jDatePopupButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jDatePopupButtonItemStateChanged
    // When linked, the selector is seeded from the display position, which must then be non-null.
    // Otherwise it is seeded from this control's own date.
    if (evt.getStateChange() == ItemEvent.SELECTED) {
        if (isDateLinkedToDisplayPosition()) {
            ((DateSelector) jDatePopupMenu.getComponent(0)).setCalendarDate(dp.getCalendarDate());
        } else {
            ((DateSelector) jDatePopupMenu.getComponent(0)).setCalendarDate(getDate());
        }
        // x is the button width minus the popup width, so the popup's right edge lines up with the
        // button's. For example, a 16-pixel button and a 200-pixel popup give x = -184, just below
        // the button.
        jDatePopupMenu.show(jDatePopupButton, jDatePopupButton.getWidth() - jDatePopupMenu.getPreferredSize().width, jDatePopupButton.getHeight());
        jDatePopupMenu.requestFocusInWindow();
    }
}//GEN-LAST:event_jDatePopupButtonItemStateChanged


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jActionLabel;
    private JButton jCancelButton;
    private CitationSelector jCitationSelector;
    private JButton jClearButton;
    private JButton jCloseButton;
    private JPanel jContentEditorPanel;
    private JLabel jDateLabel;
    private JToggleButton jDatePopupButton;
    private JPopupMenu jDatePopupMenu;
    private JPanel jEditorPanel;
    private JLabel jLabel5;
    private JLabel jObjectLabel;
    private JLabel jProposalLabel;
    private JPanel jProposalPanel;
    private JLabel jRelationshipLabel;
    private JButton jSaveButton;
    private JToolBar jToolBar;
    private JPanel jToolPanel;
    private JPanel jToolbarPanel;
    private JButton jVoidButton;
    // End of variables declaration//GEN-END:variables

    private Color jBackgroundColor = UIManager.getDefaults().getColor("Panel.background");

    /**
     * Backgrounds are drawn on a copy of the Graphics before the children are painted. First comes
     * a dark rounded tab behind the toolbar, inset 40 pixels on each side and extended 20 pixels
     * down under the editor panel. Two translucent strips shade its bottom edge. Then a
     * translucent copy of the editor panel, offset 5 pixels, forms a shadow, and an opaque rounded
     * editor panel is drawn on top.
     */
    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setPaint(jBackgroundColor.darker().darker().darker());
        // Before the toolbar panel has ever been laid out its size is zero, so the width here is
        // -80 and fillRoundRect draws nothing.
        g2.fillRoundRect(
            jToolbarPanel.getX() + 40,
            jToolbarPanel.getY(),
            jToolbarPanel.getWidth() - 80,
            jToolbarPanel.getHeight() + 20,
            20,
            20
        );
        g2.setPaint(jBackgroundColor.darker().darker().darker().darker());
        g2.setComposite(DataRenderer.alpha15);
        g2.fillRect(
            jToolbarPanel.getX() + 40,
            jToolbarPanel.getY() + jToolbarPanel.getHeight() - 8,
            jToolbarPanel.getWidth() - 80,
            8
        );
        g2.fillRect(
            jToolbarPanel.getX() + 40,
            jToolbarPanel.getY() + jToolbarPanel.getHeight() - 4,
            jToolbarPanel.getWidth() - 80,
            4
        );
        g2.setPaint(jBackgroundColor);
        g2.setComposite(DataRenderer.alpha25);
        g2.fillRoundRect(
            jEditorPanel.getX() + 5,
            jEditorPanel.getY() + 5,
            jEditorPanel.getWidth(),
            jEditorPanel.getHeight(),
            20,
            20
        );
        g2.setComposite(DataRenderer.alpha100);
        g2.fillRoundRect(
            jEditorPanel.getX(),
            jEditorPanel.getY(),
            jEditorPanel.getWidth(),
            jEditorPanel.getHeight(),
            20,
            20
        );
        // Only the copy made by create is disposed. The children are painted with the caller's
        // original Graphics.
        g2.dispose();
        paintChildren(g);
    }

    @Override
    public RRObject getObject() {
        return object;
    }

    @Override
    public void setObject(RRObject object) {
        // For the same object only the label is refreshed and the editor is not rebuilt. A null
        // name in this branch leaves the previous label text in place.
        if (this.object == object) {
            if (this.object != null && this.object.name() != null) {
                jObjectLabel.setText("<html><u>" + object.name() + "</u></html>");
            }
            return;
        } else {
            this.object = object;
            // For a new object, a null object or name shows "NO NAME". The editor is then rebuilt
            // for the new object.
            if (this.object != null && this.object.name() != null) {
                jObjectLabel.setText("<html><u>" + object.name() + "</u></html>");
            } else {
                jObjectLabel.setText("<html><u>NO NAME</u></html>");
            }
            configureEditorPlugin();
        }
    }

	public Class<? extends Relationship> getRelationshipClass() {
		return rclass;
	}
	public void setRelationshipClass(Class<? extends Relationship> rclass) {
		this.rclass = rclass;
		if (this.rclass == null) {
			jRelationshipLabel.setText("");
		} else {
			// The label uses the lower-cased simple class name. A class named Territory gives "the
			// territory of".
			jRelationshipLabel.setText("<html>the <u>" + rclass.getSimpleName().toLowerCase() + "</u> of</html>");
		}
		configureEditorPlugin();
		// The rebuild runs before the selection listener is told, and a null relationship class is
		// passed on as is.
		if (objectSelectionListener != null) {
			objectSelectionListener.objectSelected(new SelectionEvent(object, rclass));
		}
	}
 
     /**
      * Each listener slot holds one listener. The add methods replace rather than accumulate.
      */
     private ActionListener cancelListener = null;//this is used to restore the previous mode
     private ActionListener saveListener = null;//this is used to restore the previous mode
     private ActionListener clearListener = null;//this is used when a clear is wanted
     private ActionListener voidListener = null;//this is used when a void is wanted
     public void addCancelListener(ActionListener al) {
         cancelListener = al;
     }
     public void addSaveListener(ActionListener al) {
         saveListener = al;
     }
 	public void addClearListener(ActionListener al) {
 		clearListener = al;
 	}
 	public void addVoidListener(ActionListener al) {
     	voidListener = al;
     }
     public void removeAllListeners() {
         cancelListener = null;
         saveListener = null;
 		clearListener = null;
 		voidListener = null;
     }
 
     private void matchBoundsToScreen() {
         // The preferred size is fixed at 850 by 165, so the toolbar's preferred height is added
         // separately when it is shown. On a 1000 by 700 layer with no toolbar, w = 855 and h =
         // 170, giving x = 500 - 427 = 73 and y = 700 - 170 - 10 = 520. With the 30-pixel toolbar,
         // h = 200 and y = 490.
         int wBounds = getPreferredSize().width + 5;
         int hBounds = getPreferredSize().height + 5
                             +(isAncestorOf(jToolbarPanel)
                                ?jToolbarPanel.getPreferredSize().height
                                :0);
         if (getWorldControlLayer() != null) {
             int xLayer = (getWorldControlLayer().getWidth() / 2)  - (wBounds / 2);
             int yLayer = getWorldControlLayer().getHeight() - hBounds - 10;
             setBounds(xLayer, yLayer, wBounds, hBounds);
         } else {
             // Without a layer, only the size is meaningful and the panel is put at a fixed
             // 100,100.
             setBounds(100, 100, wBounds, hBounds);
         }
     }
     
     
     /**
      * Builds a factoid from the current object, the editor content and the
      * selected citation.
      * @return the new factoid
      */
	public Factoid createFactoid() throws NullPointerException 
    {
        // Missing inputs are reported as NullPointerExceptions with a message, mirroring the
        // object and citation checks of the save dialogs.
        if (object == null) {
            throw new NullPointerException("An object must be selected.");
        }
        if (getCitation() == null) {
            throw new NullPointerException("A citation must be specified.");
        }

        Factoid factoid = new Factoid();
        // The factoid records the object's name, not the object itself.
        factoid.object = object.name();
        //Prefer the date of the edited content, falling back to this control's date.
        factoid.date = jEditor.getDateOfFactoidContent() == null ? getDate().toFixedDate() : jEditor.getDateOfFactoidContent().toFixedDate();
        factoid.content = jEditor.getDataAsFactoidContent();
        factoid.citation = getCitation();
 

        return factoid;
    }
}
