/*
 * Shows the factoids and timeline events of one object as rows in a scrollable grid, and lets the
 * user select them, copy and paste them, and open context menus on them. Constructors and setters
 * store the object, mode and filters, then call initFactoids. initFactoids builds the row items on
 * a virtual thread, then replaces the grid contents on the Swing event thread. A generation
 * counter, a cancel flag and an identity check on the object let each build give up once a newer
 * request, a detach or an object change makes it stale. Mouse handlers keep selectedFactoids,
 * report single selections and build the popup menu from the selection size. A world listener
 * rebuilds the list when the world is injected or switched.
 */
package org.cymetix.manager.object.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.api.world.World;
import org.cymetix.api.world.WorldEvent;
import org.cymetix.api.world.WorldListener;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.util.RetrievalKey;
import org.cymetix.manager.object.action.AddEventFactoidAction;
import org.cymetix.manager.object.action.AddLinkFactoidAction;
import org.cymetix.manager.object.action.AddMetaDataFactoidAction;
import org.cymetix.manager.object.action.DeleteFactoidAction;
import org.cymetix.manager.object.action.DeleteObjectAction;
import org.cymetix.manager.object.action.EditCitationFactoidAction;
import org.cymetix.manager.object.action.EditContentFactoidAction;
import org.cymetix.manager.object.action.EditDateFactoidAction;
import org.cymetix.manager.object.action.PasteFactoidAction;
import org.cymetix.manager.object.action.UnVoidFactoidAction;
import org.cymetix.manager.object.view.list.CitationLabel;
import org.cymetix.manager.object.view.list.DateLabel;
import org.cymetix.manager.object.view.list.FactoidSelectionListener;
import org.cymetix.manager.object.view.list.FilterSet;
import org.cymetix.manager.object.view.list.MicroFactoidListItem;
import org.cymetix.manager.util.FactoidTransferHandler;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.UIReference;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.relationship.TerritoryData;

/**
 * Displays a list of {@link Factoid}s.
 * Allows Factoid list item selection.
 * Reacts to World changes.
 *
 * @see World, Factoid
 */
public class FactoidListViewer extends JPanel
{
    private static final Logger log = Logger.getLogger(FactoidListViewer.class.getName());

    /**
     * Holds jFactoidsPanel as its viewport view; the vertical scroll bar always shows and the
     * horizontal one never does.
     */
    private JScrollPane jFactoidScrollPane;
    /**
     * Grid of row components, with one to three cells per item depending on mode, plus an optional
     * status label and a trailing filler; initFactoids replaces all of it on each build.
     */
    private JPanel jFactoidsPanel;
    /**
     * Shared popup menu, emptied and refilled by every openPopup call.
     */
    private JPopupMenu jPopupMenu;

    /**
     * Set only through setWorld; worldListener is attached to it there and in addNotify, and
     * detached in removeNotify.
     */
    private World world;
    /**
     * Object whose factoids are listed; while it is null, initFactoids submits no build.
     */
    private RRObject object;

    // Displays a grey status message such as "No factoids."
    private class StatusLabel extends JLabel
    {
        public StatusLabel(String text)
        {
            super(text);
            setFont(UIReference.FONT_EVENT);
            setForeground(new Color(180, 180, 180));
        }
    }

    /**
     * Column 0, used only in WIDE mode for the date label; with gridy RELATIVE each added cell
     * goes one row below the previous one in its column, so the add order sets the row order.
     */
    private class LeftColumnConstraints extends GridBagConstraints
    {
        public LeftColumnConstraints()
        {
            gridx = 0;
            gridy = RELATIVE;
            anchor = GridBagConstraints.BASELINE;
            fill = GridBagConstraints.NONE;
            weightx = 0;
            insets = new Insets(1, 5, 0, 5);
        }
    }

    /**
     * Column 1 holds the list item itself and is the only column with horizontal weight, so it
     * takes the extra width and the item stretches to fill it.
     */
    private class CenterColumnConstraints extends GridBagConstraints
    {
        public CenterColumnConstraints()
        {
            gridx = 1;
            gridy = RELATIVE;
            anchor = GridBagConstraints.BASELINE;
            fill = GridBagConstraints.HORIZONTAL;
            weightx = 0.1;
            insets = new Insets(1, 5, 0, 5);
        }
    }

    /**
     * Column 2 holds the citation label and keeps its natural width.
     */
    private class RightColumnConstraints extends GridBagConstraints
    {
        public RightColumnConstraints()
        {
            gridx = 2;
            gridy = RELATIVE;
            anchor = GridBagConstraints.BASELINE;
            fill = GridBagConstraints.NONE;
            weightx = 0;
            insets = new Insets(1, 5, 0, 5);
        }
    }

    /**
     * Puts the filler in a row below every item row: with 5 items, gridy is 15, while the items
     * take rows from 0 up. Its vertical weight of 1.0 takes the spare height, so rows stay at the
     * top instead of being centred. In WIDE mode it spans all three columns.
     */
    private class FillerConstraints extends GridBagConstraints
    {
        public FillerConstraints(Mode mode, int numItems)
        {
            gridx = 0;
            gridy = numItems + 10;
            gridwidth = (mode == Mode.WIDE) ? 3 : 1;
            fill = GridBagConstraints.VERTICAL; 
            weighty = 1.0;
        }
    }

    /** Creates new form FactoidListViewer */
    public FactoidListViewer()
    {
        // The object is still null here, so the delegating constructors set it and call
        // initFactoids themselves.
        initComponents();
        setFocusable(true);

        // Cut, copy and paste see the live selection: the first selected factoid, the whole
        // selection list, the current object, and pasteFactoidsFromClipboard as the paste
        // callback.
        setTransferHandler(new FactoidTransferHandler(() -> getSelectedFactoids().stream().findFirst(), this::getSelectedFactoids, this::getObject, this::pasteFactoidsFromClipboard));
    }

    /** Creates new form FactoidListViewer */
    public FactoidListViewer(RRObject object)
    {
        // Mode stays at its NARROW default and no filter set is present, so isFilteredIn lets
        // every proposal through.
        this();

        this.object = object;
        initFactoids();
    }

    /** Creates new form FactoidListViewer */
    public FactoidListViewer(RRObject object, Mode mode)
    {
        this();

        // The mode is assigned before initFactoids so that the first build lays rows out for it.
        this.object = object;
        this.mode = mode;
        initFactoids();
    }

    /** WIDE adds a date column and full citations; NARROW shows items with short citations */
    public enum Mode {WIDE, NARROW};
    private Mode mode = Mode.NARROW;
    public Mode getMode() { return mode; }
    /**
     * Rebuilds even when the mode is unchanged, because the column layout is fixed when rows are
     * added.
     */
    public void setMode(Mode mode)
    {
        this.mode = mode;
        initFactoids();
    }

    public void setCurrentDate(CalendarDate date)
    {
    }

    /** Creates new form FactoidListViewer */
    public FactoidListViewer(RRObject object, Mode mode, FilterSet filterSet)
    {
        this();

        this.object = object;
        this.mode = mode;
        this.filterSet = filterSet;
        // Every update of the filter set starts a fresh build.
        this.filterSet.addUpdateListener(updated -> initFactoids());
        initFactoids();
    }

    /** Creates new form FactoidListViewer */
    public FactoidListViewer(RRObject object, Class<? extends Relationship> typeFilter)
    {
        this();

        this.object = object;
        // Without a filter set, isFilteredIn returns true before it reads this filter, so the
        // filter then only narrows the event timeline that initFactoids requests.
        this.relationshipFilter = typeFilter;
        initFactoids();
    }

    @Override
    public void addNotify()
    {
        // Registration here pairs with the removal in removeNotify, so a viewer that is taken out
        // of its container stops rebuilding on world events.
        if (world != null) world.addWorldListener(worldListener);
        jFactoidsPanel.doLayout();
        // getParent is already set when addNotify runs, so the parent can be revalidated before
        // the peer is created.
        getParent().validate();
        getParent().repaint();
        super.addNotify();

        // Focus is requested once the component has been laid out and displayed
        SwingUtilities.invokeLater(FactoidListViewer.this::requestFocusInWindow);
    }

    @Override
    public void removeNotify()
    {
        // Also raises the cancel flag, so pending background builds and queued EDT updates discard
        // their results; the next initFactoids call clears the flag again.
        if (world != null) world.removeWorldListener(worldListener);
        cancelInitFactoids();
        super.removeNotify();
    }

    private void initComponents() {
        jPopupMenu = new JPopupMenu();
        jFactoidScrollPane = new JScrollPane();
        jFactoidsPanel = new JPanel();

        setMaximumSize(new Dimension(1200, 200));
        setMinimumSize(new Dimension(200, 100));
        setPreferredSize(new Dimension(800, 200));
        setLayout(new BorderLayout());

        jFactoidScrollPane.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        jFactoidScrollPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // With horizontal scrolling off, the grid is squeezed to the viewport width; its preferred
        // height decides whether the vertical bar can scroll.
        jFactoidScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jFactoidScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jFactoidScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jFactoidScrollPane.setMaximumSize(new Dimension(1200, 200));
        jFactoidScrollPane.setMinimumSize(new Dimension(800, 100));
        jFactoidScrollPane.setPreferredSize(new Dimension(800, 200));

        // Clicks that land on a list item go to that item's own listener (ma); this one handles
        // clicks on the empty grid area.
        jFactoidsPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jFactoidsPanelMouseClicked(evt);
            }
        });
        jFactoidsPanel.setLayout(new GridBagLayout());
        jFactoidScrollPane.setViewportView(jFactoidsPanel);

        add(jFactoidScrollPane, BorderLayout.CENTER);
    }

    private void jFactoidsPanelMouseClicked(java.awt.event.MouseEvent evt)
    {
        // A right click on empty space keeps the current selection, so the popup reflects it; any
        // other click deselects every item and reports null to the selection listener.
        if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) openPopup(evt.getY());
        else
        {
            selectedFactoids.clear();
            getFactoidListItems().forEach((c) -> c.setSelected(false));
            fireFactoidSelectionChange();
        }
    }

    public synchronized World getWorld()
    {
        return world;
    }

    public synchronized void setWorld(World w)
    {
        // Moves the single listener instance from the old world to the new one, so the viewer
        // never listens to both.
        if (world != null) world.removeWorldListener(worldListener);
        world = w;
        if (world != null) world.addWorldListener(worldListener);
    }

    public RRObject getObject()
    {
        return object;
    }

    public synchronized void setObject(RRObject object)
    {
        // An identity check skips the rebuild when the same object is set again; a different
        // object clears the selection and reports null before rebuilding.
        if (this.object == object) return;

        this.object = object;
        selectedFactoids.clear();
        fireFactoidSelectionChange();
        initFactoids();
    }

    private Class<? extends Relationship> relationshipFilter = null;
    public Class<? extends Relationship> getFilter()
    {
        return relationshipFilter;
    }

    public synchronized void setFilter(Class<? extends Relationship> relationshipFilter)
    {
        // Class objects are compared by identity, so setting the same filter again does not
        // rebuild.
        if (this.relationshipFilter ==  relationshipFilter) return;

        this.relationshipFilter = relationshipFilter;
        initFactoids();
    }

    private FilterSet filterSet = null;
    public FilterSet getFilterSet()
    {
        return filterSet;
    }

    public void setFilterSet(FilterSet set)
    {
        // Each newly assigned set gets its own rebuild listener before the list is rebuilt under
        // it.
        if (filterSet == set) return;

        filterSet = set;
        set.addUpdateListener(updated -> initFactoids());
        initFactoids();
    }

    private boolean isFilteredIn(Proposal p)
    {
        // The checks run in order and the first decisive one wins. With no filter set everything
        // is shown, the relationship filter included. For example, a voided user factoid with
        // content "type = x", with ShowVoids on and ShowTypes off, passes the void check and is
        // then rejected by the type rule.
        if (filterSet == null) return true;

        // Requires an exact class match, not a subclass.
        if (relationshipFilter != null && relationshipFilter != p.getRelationshipClass()) return false;
        // When ShowMyFactoids is on, only user factoids stay.
        if (!p.getFirstFactoid().isUser() && filterSet.isFilteredIn(FilterSet.Filter.ShowMyFactoids)) return false;
        if (p.getFirstFactoid().isVoided && !filterSet.isFilteredIn(FilterSet.Filter.ShowVoids)) return false;

        // Content starting with "type" is decided by ShowTypes alone, skipping the metadata, data
        // and event checks below.
        if (p.getFirstFactoid().content.startsWith("type")) return filterSet.isFilteredIn(FilterSet.Filter.ShowTypes);

        if (p.getFirstFactoid().isMetaData() && !filterSet.isFilteredIn(FilterSet.Filter.ShowMetadata)) return false;
        if (p.isDataProposal() && !filterSet.isFilteredIn(FilterSet.Filter.ShowData)) return false;
        if (p.isEventProposal() && !filterSet.isFilteredIn(FilterSet.Filter.ShowEvents)) return false;

        return true;
    }

    /**
     * The list is handed out as is, so the transfer handler and popup actions see the current
     * selection in click order; the mouse handlers keep it free of duplicates.
     */
    private List<Factoid> selectedFactoids = new ArrayList();
    public List<Factoid> getSelectedFactoids()
    {
        return selectedFactoids;
    }


    private void fireFactoidSelectionChange()
    {
        if (factoidSelectionListener != null)
        {
            // Zero or several selected factoids are both reported as null, so listeners only ever
            // receive a single factoid.
            factoidSelectionListener.factoidSelected(selectedFactoids.size() == 1 ? selectedFactoids.getFirst() : null);
        }
    }

    /**
     * Returns true if at least one factoid was pasted. With no object or an empty clipboard it
     * returns false without any dialog.
     */
    private boolean pasteFactoidsFromClipboard()
    {
        if (object == null)
        {
            return false;
        }

        var factoids = org.cymetix.manager.util.Clipboard.getClipboard().getFactoids();
        if (factoids.isEmpty())
        {
            return false;
        }

        var pasteAction = new PasteFactoidAction(object);
        boolean pasted = false;

        // Factoids are pasted in clipboard order through one shared PasteFactoidAction. Proceed
        // pastes a flagged factoid, Skip moves on, and Cancel stops at once. For example, with
        // three factoids where the second is flagged and Cancel is chosen, the first stays pasted
        // and the result is true.
        for (Factoid factoid : factoids)
        {
            if (!isPastableFactoid(factoid))
            {
                var response = warnAboutUnpastableFactoid(factoid);
                if (response == PasteRuleResponse.CANCEL)
                {
                    // Earlier pastes are not undone; the result only says whether any happened.
                    return pasted;
                }
                else if (response == PasteRuleResponse.SKIP)
                {
                    continue;
                }
            }

            pasteAction.perform(factoid);
            pasted = true;
        }

        return pasted;
    }

    private enum PasteRuleResponse
    {
        PROCEED,
        SKIP,
        CANCEL
    }

    private boolean isPastableFactoid(Factoid factoid)
    {
        // Factoids whose content starts with "type = " need confirmation before pasting
        return factoid == null || factoid.content == null || !factoid.content.startsWith("type = ");
    }

    private PasteRuleResponse warnAboutUnpastableFactoid(Factoid factoid)
    {
        // The factoid text is HTML-escaped before it goes into the HTML label, so angle brackets
        // in its content show as text rather than markup.
        var summary = new JLabel(
                """
                    <html><body>This factoid may not be pastable here:
                    <br><br>%s
                    <br><br>How do you want to handle it?
                """.formatted(toHTML(factoid)).trim());

        summary.setPreferredSize(new Dimension(450, 180));

        var options = new String[] {"Proceed", "Skip this factoid", "Cancel Paste"};
        // With a custom options array the dialog returns the index of the chosen button, or
        // CLOSED_OPTION if it is closed; the focused default is "Skip this factoid".
        int returnVal = JOptionPane.showOptionDialog(
                FactoidListViewer.this,
                summary,
                "Confirm Factoid Paste",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, options[1]);

        PasteRuleResponse response;
        // Index 0 equals OK_OPTION and index 1 equals NO_OPTION, so Proceed maps to PROCEED and
        // Skip to SKIP, while Cancel (2) or closing the window (-1) maps to CANCEL.
        switch (returnVal)
        {
            case JOptionPane.OK_OPTION:
                response = PasteRuleResponse.PROCEED;
                break;
            case JOptionPane.NO_OPTION:
                response = PasteRuleResponse.SKIP;
                break;
            default:
                response = PasteRuleResponse.CANCEL;
        }

        return response;
    }

    private String toHTML(Factoid factoid)
    {
        if (factoid == null)
        {
            return "";
        }

        return escapeHTML(factoid.toString());
    }

    private String escapeHTML(String value)
    {
        if (value == null)
        {
            return "";
        }

        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped twice: "a<b&c" becomes "a&lt;b&amp;c".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * initFactoids resets it to 0 on the calling thread at each request; the EDT step sets it to
     * the number of items, not counting the status label or the filler.
     */
    private int count = 0; // Number of list items currently displayed.
    public int getFactoidCount()
    {
        return count;
    }

    // Factoid lists are built off the Swing EDT
    private static final ExecutorService threadpool = Executors.newVirtualThreadPerTaskExecutor();

    private volatile long factoidListGeneration = 0; // Incremented per request; stale background builds abandon their work.
    /**
     * Raised by removeNotify and cleared by each initFactoids call; every abort check reads it
     * together with the generation and the object.
     */
    private volatile boolean isInitFactoidsCancelled = false;

    private synchronized void initFactoids()
    {
        // The object and the relationship filter are captured at request time, but mode, filterSet
        // and the listeners are read live when the build runs.
        log.fine("Requesting reinitializing factoid list...");

        isInitFactoidsCancelled = false;
        final RRObject requestedObject = object;
        final Class<? extends Relationship> requestedRelationshipFilter = relationshipFilter;
        final long my_generation = ++factoidListGeneration; // indicate that we want to use this generation to work on the contents

        count = 0;
        // With no object, only the counter and generation move on: nothing is submitted, and
        // builds already running for an older generation abort at their next check.
        if (requestedObject == null) return;

        threadpool.execute(() ->
        {
            // Abort if someone called initFactoids again, meaning we're no longer the proper generation to be doing this work.
            if (isInitFactoidsCancelled) return;
            // The three abort checks repeat at each stage and loop step, because initFactoids,
            // setObject or removeNotify may run on another thread at any moment.
            if (my_generation != factoidListGeneration) return;
            if (requestedObject != object) return;

            long my_epoch = System.nanoTime();
            log.fine(() -> (my_epoch + " Actually attempting to reinitialize factoid list."));

            // Use an temporary, local list so that we don't have each item individually add() themselves to the panel, prompting a relayout.
            // instead we assemble everything in this temp list, then swing in setting a single new List of items to display all at once.
            ArrayList<MicroFactoidListItem> listitems = new ArrayList();

            // for all loops in this process, we need to check if init has been cancelled, in which case we abort the entire process.

            try
            {
                // Add factoids not yet listed...
                if (isInitFactoidsCancelled) return;
                if (my_generation != factoidListGeneration) return;
                if (requestedObject != object) return;

                // Stage one: the database's factoids for this object, in database order, each
                // wrapped as a Proposal for the current agent and kept only if isFilteredIn
                // accepts it.
                for (Factoid f : Directory.getCurrentWorld().factoidDatabase().getByObject(requestedObject.name()))
                {
                    try
                    {
                        Proposal p = new Proposal(requestedObject, f, Directory.getCurrentAgent());

                        if (isFilteredIn(p))
                        {
                            listitems.add(new MicroFactoidListItem(p, objectSelectionListener));
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // If building or filtering the proposal throws, a row is made from the raw
                        // factoid and added without filtering.
                        listitems.add(new MicroFactoidListItem(f, requestedObject, objectSelectionListener));
                    }

                    // do not continue looping if someone called initFactoids again, meaning we're no longer the proper generation to be doing this work.
                    if (isInitFactoidsCancelled) return;
                    if (my_generation != factoidListGeneration) return;
                    if (requestedObject != object) return;

                    log.fine(() -> (my_epoch + " current factoid list item count: " + listitems.size()));
                }
            }
            catch (ConcurrentModificationException cme)
            {
                // A concurrent modification drops this build and queues a retry on the EDT for the
                // same generation; a database failure is only logged, and the build goes on with
                // events.
                retryInitFactoidsAfterUiActivity(my_generation);
                return;
            }
            catch (FactoidDatabase.FactoidDatabaseException fde)
            {
                fde.printStackTrace();
                log.log(Level.SEVERE, null, fde);
            }

            try
            {
                // Add events not yet listed...
                for(RREvent e : requestedObject.timeline().createEventTimeline(requestedRelationshipFilter).getEvents())
                {
                    if (e != null && e.getDate() != null &&
                            !isAlreadyListed(e, listitems))
                    {
                        // getInsertPoint keeps dated events ahead of any entry with an equal or
                        // later date.
                        listitems.add(getInsertPoint(e.getDate(), listitems),
                                new MicroFactoidListItem(e, requestedObject, objectSelectionListener));

                        // do not continue looping if someone called initFactoids again, meaning we're no longer the proper generation to be doing this work.
                        if (isInitFactoidsCancelled) return;
                        if (my_generation != factoidListGeneration) return;
                        if (requestedObject != object) return;
                    }
                }
            }
            catch (ConcurrentModificationException cme)
            {
                retryInitFactoidsAfterUiActivity(my_generation);
                return;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                log.log(Level.SEVERE, null, ex);
            }

            try
            {
                // Add metafactoids from relationships having to do with this object...
                if (requestedObject.type() != Nation.TYPE)
                {
                    try
                    {
                        // Enumerates each relationship's factoids once before the pass below.
                        for (State s : requestedObject.timeline().navigator())
                        {
                            for (Relationship r : s.relationships())
                            {
                                if (r.getOther(requestedObject).type().getAllowedLocationRelationshipClass() == TerritoryData.class)
                                {
                                    continue;
                                }

                                for( var factoid : r.factoids() );
                            }
                        }
                    }
                    catch (ConcurrentModificationException e1)
                    {
                        // Ignored; the pass below enumerates the relationships again.
                    }

                    // Lists factoids of this object's relationships that mention the object's reference name,
                    // skipping relationships whose other side is a territory.
                    for (State s : requestedObject.timeline().navigator())
                    {
                        for (Relationship r : s.relationships())
                        {
                            // The per-relationship try means one failing relationship only loses
                            // its own factoids, and the scan goes on with the next.
                            try
                            {
                                if (r.getOther(requestedObject).type().getAllowedLocationRelationshipClass() == TerritoryData.class)
                                {
                                    continue;
                                }

                                for (var f : r.factoids())
                                {
                                    // A factoid is added once, equality-checked against every row
                                    // so far, and only if its content contains the object's
                                    // reference spelling; it goes in at the position of its
                                    // state's date.
                                    if (!isAlreadyListed(f, listitems) &&
                                            f.content.contains(requestedObject.name().getReferenceSpelling()))
                                    {
                                        listitems.add(getInsertPoint(s.date(), listitems),
                                                new MicroFactoidListItem(r, f, requestedObject, objectSelectionListener));
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                log.log(Level.SEVERE, e.getMessage(), e);
                            }
                        }

                        // do not continue looping if someone called initFactoids again, meaning we're no longer the proper generation to be doing this work.
                        if (isInitFactoidsCancelled) return;
                        if (my_generation != factoidListGeneration) return;
                        if (requestedObject != object) return;
                    }
                }
            }
            catch (ConcurrentModificationException cme)
            {
                // Unlike stages one and two, a concurrent modification here is only logged, not
                // retried, and the rows gathered so far are still published.
                cme.printStackTrace();
                log.log(Level.SEVERE, null, cme);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                log.log(Level.SEVERE, null, ex);
            }

            // Send results back to Swing EDT
            if (isInitFactoidsCancelled) return;
            if (my_generation != factoidListGeneration) return;
            if (requestedObject != object) return;

            // Another request may arrive while this update waits in the queue, hence the repeated
            // checks. The grid's preferred size is then set to 800 or 260 pixels wide by 19 pixels
            // per component: 10 WIDE items give 31 components (three per row plus the filler), so
            // 589 pixels.
            SwingUtilities.invokeLater(() ->
            {
                // do not init if someone called initFactoids again, meaning we're no longer the proper generation to be doing this work.
                if (isInitFactoidsCancelled) return;
                if (my_generation != factoidListGeneration) return;
                if (requestedObject != object) return;

                // -> delete our current factoid list GUI contents
                jFactoidsPanel.removeAll();

                // -> "swing in" our new set of factoidlistitems
                count = listitems.size();
                log.fine(() -> (my_epoch + " Swing adding " + count + " items to the UI."));

                // Create jFactoidsPanel of items...
                listitems.forEach((jListItem) ->
                {
                    // WIDE rows have three cells, with the item's own date hidden and a detailed
                    // date label (or an empty label keeping the column aligned) on the left;
                    // NARROW rows have two cells and a micro citation, and showDate is not called.
                    switch (mode)
                    {
                        case WIDE:
                            jListItem.showDate(false);
                            jFactoidsPanel.add(
                                    jListItem.getDate() != null
                                    ? new DateLabel.Detailed(jListItem.getDate())
                                    : new JLabel(),
                                    new LeftColumnConstraints());
                            jFactoidsPanel.add(
                                    jListItem,
                                    new CenterColumnConstraints());
                            jFactoidsPanel.add(
                                    new CitationLabel(jListItem.getCitation()),
                                    new RightColumnConstraints());
                            break;
                        case NARROW:
                            jFactoidsPanel.add(
                                    jListItem,
                                    new CenterColumnConstraints());
                            jFactoidsPanel.add(
                                    new CitationLabel.Micro(jListItem.getCitation()),
                                    new RightColumnConstraints());
                    }

                    // Every item shares the adapter ma, so selection logic lives in one place for
                    // all rows.
                    jListItem.setEditable(world.isEditable());
                    jListItem.addMouseSelectionListener(ma);
                });

                // With no rows, the message tells apart an object with no factoids from one whose
                // factoids are all filtered out, by querying the database again on the EDT.
                if (count == 0)
                {
                    String status = "No factoids.";
                    try
                    {
                        if (!Directory.getCurrentWorld().factoidDatabase().getByObject(requestedObject.name()).isEmpty())
                            status = "No factoids visible. Adjust filters to see them.";
                    }
                    catch (FactoidDatabase.FactoidDatabaseException fde)
                    {
                        // A database exception during this check is shown as a loading message
                        // instead of being logged.
                        status = "Loading database...";
                    }

                    // Added without constraints, so GridBagLayout places it with default relative
                    // positioning.
                    jFactoidsPanel.add(new StatusLabel("<html><body>" + status));
                }

                // Place a "filler" in the grid to prevent stuff from vertically centering when there aren't enough items to vertically fill the panel
                jFactoidsPanel.add( new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, Short.MAX_VALUE)),
                        new FillerConstraints(mode, count));

                // resize jFactoidsPanel to get a scrollbar if content exceeds container height
                jFactoidsPanel.setPreferredSize(new Dimension(
                        mode == Mode.WIDE ? 800 : 260,
                        jFactoidsPanel.getComponentCount() * 19));

                if (factoidCountListener != null)
                {
                    // The count is carried in the event's id field: 12 items give id 12. Inside
                    // the lambdas, this still refers to the viewer.
                    factoidCountListener.actionPerformed(new ActionEvent(this, count, "Factoid count updated"));
                }

                // Revalidating the parent lets the scroll pane pick up the new preferred height
                // and adjust the scroll bar.
                getParent().validate();
                getParent().repaint();

                log.fine(() -> (my_epoch + " Swing completed update to the UI."));
            });
        });
    }

    private void cancelInitFactoids()
    {
        // Only a flag; running tasks see it at their next check, and the next initFactoids call
        // clears it.
        isInitFactoidsCancelled = true;
    }

    private void retryInitFactoidsAfterUiActivity(long failed_generation)
    {
        // Runs later on the EDT. It does nothing if the viewer was cancelled or a newer request
        // replaced the failed one; otherwise initFactoids starts a fresh build under a new
        // generation.
        SwingUtilities.invokeLater(() ->
        {
            if (isInitFactoidsCancelled) return;
            if (failed_generation != factoidListGeneration) return;

            initFactoids();
        });
    }

    private boolean isAlreadyListed(RREvent e, List<MicroFactoidListItem> list)
    {
        // An event counts as listed when an item has the same date and a factoid the event holds
        // under its RetrievalKey; an exception on one item is logged and counts as no match.
        for(MicroFactoidListItem mfli : list)
        {
            try
            {
                if(e.getDate().equals(mfli.getDate()) &&
                        mfli.getFactoid() != null &&
                        e.hasFactoid(new RetrievalKey(mfli.getFactoid())))
                    return true;
            }
            catch (Exception ex)
            {
                log.log(Level.SEVERE, null, ex);
            }
        }

        return false;
    }

    private boolean isAlreadyListed(Factoid f, List<MicroFactoidListItem> list)
    {
        for(MicroFactoidListItem mfli : list)
        {
            try
            {
                // Relies on Factoid.equals; a throwing comparison is logged and treated as no
                // match.
                if(f.equals(mfli.getFactoid()))
                    return true;
            }
            catch (Exception ex)
            {
                log.log(Level.SEVERE, null, ex);
            }
        }

        return false;
    }

    private int getInsertPoint(CalendarDate date, List<MicroFactoidListItem> list)
    {
        // Returns the index of the first item dated on or after the given date, so the new item
        // goes before existing items of the same date. For dates [1900, 1910, 1920] and 1910 the
        // result is 1; for 1930 it is 3, the end.
        for(int i=0; i < list.size(); i++)
        {
            CalendarDate i_date = list.get(i).getDate();
            if(date.isOnOrBefore(i_date))
                return i;
        }
        return list.size();
    }

    private List<MicroFactoidListItem> getFactoidListItems()
    {
        // Keeps only list items, dropping date labels, citation labels, the status label and the
        // filler; the returned list cannot be modified.
        return Arrays.stream(jFactoidsPanel.getComponents())
                .filter((c) -> c instanceof MicroFactoidListItem)
                .map((c) -> (MicroFactoidListItem)c)
                .toList();
    }

    private SelectionListener objectSelectionListener = null;
    public void addObjectSelectionListener(SelectionListener listener)
    {
        // A single slot: adding replaces any earlier listener, and items capture it when they are
        // built, so a change affects only later builds.
        objectSelectionListener = listener;
    }

    public void removeObjectSelectionListener(SelectionListener listener)
    {
        // Clears the slot whatever listener is passed.
        objectSelectionListener = null;
    }

    private FactoidSelectionListener factoidSelectionListener = null;
    public void addFactoidSelectionListener(FactoidSelectionListener listener)
    {
        // A single slot with no removal; fireFactoidSelectionChange notifies only this listener.
        factoidSelectionListener = listener;
    }

    private ActionListener factoidCountListener = null;
    public void addFactoidCountListener(ActionListener listener)
    {
        factoidCountListener = listener;
    }

    private org.cymetix.manager.sidebar.SidebarListener editListener = null;
    public void addEditListener(org.cymetix.manager.sidebar.SidebarListener listener)
    {
        // Passed to the add and delete actions each time openPopup builds the menu.
        editListener = listener;
    }

    public void removeEditListener(org.cymetix.manager.sidebar.SidebarListener listener)
    {
        // Clears the slot whatever listener is passed.
        editListener = null;
    }

    /**
     * Held in a final field so the same instance that was added is the one removed; events other
     * than injection or switch leave the list as it is.
     */
    private final WorldListener worldListener = e ->
    {
        if(e instanceof WorldEvent.WorldInjectionEvent)
            initFactoids();

        if(e instanceof org.cymetix.api.world.WorldEvent.WorldSwitchEvent)
            initFactoids();
    };

    MouseAdapter ma = new MouseAdapter()
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            if(e.getSource() instanceof MicroFactoidListItem mfli)
            {
                // With Shift or Meta the factoid is added to the selection if absent; a modified
                // click on a selected item leaves it selected, since there is no toggle-off.
                if(e.isShiftDown() || e.isMetaDown())
                {
                    if (!selectedFactoids.contains(mfli.getFactoid())) selectedFactoids.add(mfli.getFactoid());
                }
                else
                {
                    // A plain click deselects every row before selecting this one, so the list and
                    // the visual state stay in step.
                    getFactoidListItems().forEach((c) -> c.setSelected(false));
                    selectedFactoids.clear();
                    selectedFactoids.add(mfli.getFactoid());
                }
                
                mfli.setSelected(true);
                fireFactoidSelectionChange();

                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e))
                    openPopup(mfli.getY()+e.getY());
            }
        }
    };

    private void openPopup(int y)
    {
        jPopupMenu.removeAll();

        // The menu depends on the selection size: none gives object-level actions, one gives full
        // factoid details and edits, and several give only cut, copy and paste.
        switch(selectedFactoids.size())
        {
            case 0:
                jPopupMenu.add(new PasteFactoidAction(object));
                jPopupMenu.add(new JSeparator());
                // Add actions are enabled only when the viewer's world is editable.
                jPopupMenu.add(new AddEventFactoidAction(object, null, null).active(world.isEditable())
                        .addListener(editListener));
                jPopupMenu.add(new AddMetaDataFactoidAction(object).active(world.isEditable())
                        .addListener(editListener));
                jPopupMenu.add(new AddLinkFactoidAction(object, null).active(world.isEditable())
                        .addListener(editListener));
                jPopupMenu.add(new JSeparator());
                jPopupMenu.add(new DeleteObjectAction(object));
                break;

            case 1:
                Factoid factoid = selectedFactoids.getFirst();
                // Editability here comes from Directory's current world, not from the world field
                // used for an empty selection.
                boolean isEditable = Directory.getCurrentWorld().isEditable();

                // Add some information passively...
                jPopupMenu.add(new JLabel("Citation:"));
                jPopupMenu.add(new CitationLabel.MenuListItem(factoid.citation));
                // Produces, for example, "This is a voided user factoid" or "This is a baselined
                // factoid".
                jPopupMenu.add(new JLabel("This is a "+(factoid.isVoided ? "voided " : "")+(factoid.isUser() ? "user "
                        : "baselined ")+"factoid"));
                jPopupMenu.add(new JSeparator());

                // Basic object viewer boilerplate...
                jPopupMenu.add(new org.cymetix.manager.object.action.CutFactoidAction(factoid));
                jPopupMenu.add(new org.cymetix.manager.object.action.CopyFactoidAction(factoid));
                jPopupMenu.add(new org.cymetix.manager.object.action.PasteFactoidAction(object));
                jPopupMenu.add(new JSeparator());

                // Add...
                jPopupMenu.add(new AddEventFactoidAction(object, null, null).active(isEditable)
                        .addListener(editListener));
                jPopupMenu.add(new AddMetaDataFactoidAction(object).active(isEditable).addListener(editListener));
                jPopupMenu.add(new AddLinkFactoidAction(object, null).active(isEditable).addListener(editListener));
                jPopupMenu.add(new JSeparator());

                // Factoid Delete boilerplate...
                if(factoid.isVoided)
                    jPopupMenu.add(new UnVoidFactoidAction(factoid));

                if(!factoid.isVoided)
                    jPopupMenu.add(new DeleteFactoidAction(object, factoid).active(isEditable).addListener(editListener));

                jPopupMenu.add(new DeleteObjectAction(object).active(isEditable).addListener(editListener));
                jPopupMenu.add(new JSeparator());

                // Factoid Edit specific...
                jPopupMenu.add(new EditDateFactoidAction(factoid));
                jPopupMenu.add(new EditCitationFactoidAction(factoid));
                jPopupMenu.add(new EditContentFactoidAction(factoid));
                break;

            default:
                jPopupMenu.add(new org.cymetix.manager.object.action.CutFactoidAction(getSelectedFactoids()));
                jPopupMenu.add(new org.cymetix.manager.object.action.CopyFactoidAction(getSelectedFactoids()));
                jPopupMenu.add(new org.cymetix.manager.object.action.PasteFactoidAction(object));
        }

        // Shown at a fixed x of 20 in the viewer's coordinates, at the given y.
        jPopupMenu.show(FactoidListViewer.this, 20, y);
    }
}
