/*
 * Chooses and tracks usage tips: each Tip constant carries its text, a selection weight, two flags
 * and an optional Swing action. best() picks a tip by checking, in declaration order, which tips
 * the user has already acted on, while next() cycles through the constants. The acted-on flags are
 * cached in an EnumMap loaded once from a Preferences store, and performedAction writes new
 * entries to both the cache and the store before reporting the first use to WebSite.checkIn.
 * Loading that cache also makes isFirstTimeUsingRR return false from then on, so call order
 * affects its result.
 */
package org.cymetix.manager.util.tools;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.cymetix.api.world.WorldEvent;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.resource.project.ProjectAssistant;
import org.cymetix.manager.sidebar.Widebar;
import org.cymetix.manager.sidebar.action.SidebarActions;

public class Tips {

    /**
     * Declaration order matters: best() scans the constants from first to last and next() cycles
     * by ordinal, so inserting or reordering constants changes which tip is offered.
     */
    public enum Tip {
        /**
         * This is the only tip with goToNextTipAfterAction set. Its action shows a WorldBrancher
         * in a Widebar and, on completion, makes the branched world current. The listener casts
         * the event to WorldIdentifiedEvent, so any other event type would fail there.
         */
        BRANCH_WORLD("Start editing history and working with data by creating your own new editable working copy of the world.",
            0.5d,
            true,
            false,
            new TipAction("CREATE", new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/wm_branch.png")),
            () -> {
                //switch to the new world once the brancher completes
                WorldBrancher brancher = new WorldBrancher()
                    .addCompletionListener((e) -> 
                        Directory.setCurrentWorld(
                                ((WorldEvent.WorldIdentifiedEvent)e).getWorld()));
                ApplicationFrame.getApplicationFrame().getDisplay()
                    .getWorldControlLayer().addWorldControl(new Widebar(brancher));
            })
        ),
        SEE_PROJECTS("The 'First Project' project has tutorials to teach basic editing to get you started.",
            0.5d,
            false,
            true,
             new TipAction("SEE FIRST PROJECT", new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/project.png")), 
            () -> {
               // The button click is queued with invokeLater so it runs on the Swing event thread
               // whichever thread runs the selection callback, and nothing happens if the toolbar
               // has no projects button.
               ProjectAssistant.setSelectedProject("First Project", (p) -> {
                    SwingUtilities.invokeLater(()->{
                        ApplicationFrame.getApplicationFrame().getToolbar().getProjectsButton().ifPresent(b->b.doClick());
                    });
                });
            })
        ),
        DATASOURCES("Add text, table, or geographic data sources to perform historical research analysis.",
            0.2d,
            false,
            true,
            new TipAction("ADD SOURCE", new FlatSVGIcon("org/cymetix/manager/palette/feather/file_plus_icon.svg"), 
            () -> {
                SidebarActions.getSidebar().setSidebarPane(new DataSourceSelector());
            })
        ),
        /**
         * Opens the same DataSourceSelector pane as DATASOURCES; only the text and the button
         * label differ.
         */
        PDF("Add a PDF data source to reference original research or extract data.",
            0.2d,
            false,
            true,
            new TipAction("ADD PDF", new FlatSVGIcon("org/cymetix/manager/palette/feather/file_plus_icon.svg"), 
            () -> {
                SidebarActions.getSidebar().setSidebarPane(new DataSourceSelector());
            })
        ),
        ADD_FACTOID("You can use the \"Add\" buttons when viewing an object to add information about it.", 
            0.1d),
        /**
         * Built with the one-argument constructor, so its probability is 1.0 and best() always
         * returns it once it is reached while not yet acted on.
         */
        SEE_HIGHLIGHTS("Looking for interesting history? Explore the history highlights in the search tool directly above."),
        ADJUST_TIME_SLIDER("The slider across the timeline above lets you change the date which you are viewing.",
            .01d),
        ADJUST_ZOOM("The zoom slider at right lets you zoom all the way into street level to see extra details.",
            .01d),
        ADJUST_LOCATION("You can click and drag the map or use the compass rose in the lower right to move around the map.",
            .01d),
        SEARCH_FOR_OBJECT("The search box can help you find historical objects like nations, battles, and people."),
        OPEN_WORLD_MENU("See all worlds from the 'Worlds' menu, including the read-only 'Reality' baseline world and all your working copies.", 0.1d),
        OPEN_OBJECT("Click on objects to see their history, events, and relationships.",
        0.2d),
        SHARE_CONTRIBUTIONS("You can share edits you've made from the 'Share menu' so that everyone can see them.",
            0.1d),
        EXPORT_MOVIE("You can export the map as a movie from the 'Share' menu.",
            0.1d);
        
        public final String description;
        /**
         * Lies between 0 and 1 in the declared constants, and best() treats exactly 1.0 as
         * certain.
         */
        public final double probability;
        public final Action action;
        public final boolean goToNextTipAfterAction;
        public final boolean requiresEditableWorld;
        
        /**
         * Defaults to probability 1.0, no action and both flags false.
         */
        Tip(String description) {
            this.description = description;
            this.probability = 1.0d;
            this.action = null;
            goToNextTipAfterAction = false;
            requiresEditableWorld = false;
        }
        
        Tip(String description, double probability) {
            this.description = description;
            this.probability = probability;
            this.action = null;
            goToNextTipAfterAction = false;
            requiresEditableWorld = false;
        }
        
        Tip(String description, double probability, boolean goToNextTipAfterAction, boolean requiresEditableWorld, Action action) {
            this.description = description;
            this.probability = probability;
            this.action = action;
            this.goToNextTipAfterAction = goToNextTipAfterAction;
            this.requiresEditableWorld = requiresEditableWorld;
        }
    }
    
    /**
     * Because isFirstTimeUsingRR is evaluated first, it stores its started flag on the very first
     * call even when the world check decides the result.
     */
    public static Tip best() {
        //a first-time user, or one without their own world, is asked to branch a world.
        //otherwise, go through the list of tips and find the first tip with which the user
        //hasn't performed the associated logged action.
        if(!isFirstTimeUsingRR() && hasCreatedAWorld()) {
            //ask the user to take actions in order
            for(Tip tip : Tip.values()) {
                if(!hasPerformedAction(tip)) {
                    // Tips are tried in order, and each unperformed one is taken with a chance
                    // equal to its probability; for example, on reaching ADD_FACTOID at 0.1, about
                    // one call in ten stops there.
                    if(tip.probability == 1.0d || tip.probability > Math.random()) {
                        return tip;
                    }
                }
            }
            // Fallback when no unperformed tip was drawn. The random value is scaled to 0..100
            // while probabilities are at most 1.0, so each tip has only probability/100 chance
            // (0.5 gives 0.5%), and null is returned when none is drawn.
            for(Tip tip : Tip.values()) {
                if(tip.probability > (Math.random() * 100d)) {
                    return tip;
                }
            }
            return null;
        }
        
        // Reached on the first run, or when no more than one world exists.
        return Tip.BRANCH_WORLD;
    }
    
    /**
     * Shared by every next() call; best() neither reads nor sets it.
     */
    private static Tip lastTip = null;
    
    /**
     * Starts at BRANCH_WORLD, then advances by ordinal and wraps from EXPORT_MOVIE back to the
     * first constant.
     */
    public static Tip next() {
        int i = 0;
        if(lastTip != null) {
            i = lastTip.ordinal() + 1;
        }
        if(i >= Tip.values().length) {
            i = 0;
        }
        Tip tip = Tip.values()[i];
        lastTip = tip;
        return tip;
    }
    
    /**
     * Returns true if this is the first time having run this application.
     * <p>The started flag is stored in the preferences on the first call, and
     * this always returns false once the stored actions have been loaded.
     * @return true if the application has not been started before
     */
    public static boolean isFirstTimeUsingRR() {
        if(isStoreLoaded) return false;
        boolean startedBefore = store.getBoolean("StartedBefore", false);
        store.putBoolean("StartedBefore", true);
        return !startedBefore;
    }
    
    public static boolean hasCreatedAWorld() {
        // Counts the worlds known to Directory, and a single world counts as none created, so two
        // or more are needed.
        return Directory.getWorlds().size() > 1;
    }
    
    public static boolean hasPerformedAction(Tip tip) {
        if(tip == null) {
            return false;
        }
        // Any exception, whether from the Preferences store while loading or from unboxing a
        // missing entry, reads as not performed.
        try {
            loadActions();
            return actions.get(tip);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Idempotent per tip: a repeat call returns early, so the store write and WebSite.checkIn
     * happen once per tip for as long as the stored preferences persist.
     */
    public static void performedAction(Tip tip) {
        if(tip == null) {
            return;
        }
        loadActions();
        if(hasPerformedAction(tip)) {
            return;
        }
        saveAction(tip);

        //only if they've done something new.
        WebSite.checkIn(tip);
    }
    
    /**
     * Set by loadActions. Besides guarding against a reload, it also forces isFirstTimeUsingRR to
     * return false.
     */
    private static boolean isStoreLoaded = false;
    private static Preferences store = IOUtilities.getPreferences(Tips.class);
    /**
     * Filled for every constant by loadActions, so after loading each tip has an entry.
     */
    private static EnumMap<Tip, Boolean> actions = new EnumMap(Tip.class);
    
    private static void loadActions() {
        if(isStoreLoaded) return;
        
        for(Tip tip : Tip.values()) {
            // The keys are the enum constant names, since Tip does not override toString, so
            // renaming a constant loses its stored flag.
            boolean storedValue = store.getBoolean(tip.toString(), false);
            actions.put(tip, storedValue);
        }
        
        isStoreLoaded = true;
    }
    
    /**
     * Updates the cache and the store together, so later checks in this run agree with what the
     * next run loads.
     */
    private static void saveAction(Tip tip) {
        actions.put(tip, true);
        store.putBoolean(tip.toString(), true);
    }
    
    /**
     * Adapts a Runnable to a Swing Action, with the label doubling as the tooltip.
     */
    private static class TipAction extends AbstractAction {

        private final Runnable action;
        
        public TipAction(String text, ImageIcon icon, Runnable action) {
            putValue(NAME, text);
            putValue(SHORT_DESCRIPTION, text);
            putValue(SMALL_ICON, icon);
            this.action = action;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            action.run();
        }
    }
}
