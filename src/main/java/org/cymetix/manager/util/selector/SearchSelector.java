package org.cymetix.manager.util.selector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.manager.util.tools.Tips;

/**
 * A SearchSelector is a text field capable of finding objects by search.
 * While idle, the text field shows a light grey search prompt.
 * When the user begins to type, a drop down appears showing matching objects, events or dates.
 * Implements SelectionSource generic selection support.
 * @see SelectionSource
 */
public class SearchSelector extends JPanel implements SelectionSource {
    private javax.swing.JPopupMenu jSearchPopupMenu;
    private javax.swing.JTextField jSearchTextField;

    public SearchSelector(){
        initComponents();
        jSearchPopupMenu.setSize(200,40);
        // Asks the Aqua look and feel for its search-field style; look and feels that do not know
        // the property ignore it.
        jSearchTextField.putClientProperty("JTextField.variant", "search");
    }

    private void initComponents(){

        jSearchPopupMenu = new javax.swing.JPopupMenu();
        jSearchTextField = new javax.swing.JTextField();
        jSearchPopupMenu.setFont(new Font("Lucida Grande",Font.PLAIN,12));
        jSearchPopupMenu.setFocusTraversalKeysEnabled(true);
        jSearchPopupMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
                jSearchPopupMenuPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
                jSearchPopupMenuPopupMenuCanceled(evt);
            }
        });

        setBackground(new java.awt.Color(0, 0, 0));
        setMinimumSize(new java.awt.Dimension(480, 30));
        setOpaque(false);
        setPreferredSize(new java.awt.Dimension(480, 35));
        setLayout(new java.awt.BorderLayout());

        jSearchTextField.setFont(new java.awt.Font("Helvetica Neue", 0, 12));
        jSearchTextField.setForeground(new java.awt.Color(153, 153, 153));
        jSearchTextField.setText("Search in World");
        jSearchTextField.setMaximumSize(new java.awt.Dimension(200, 22));
        jSearchTextField.setMinimumSize(new java.awt.Dimension(100, 18));
        jSearchTextField.setPreferredSize(new java.awt.Dimension(150, 18));
        jSearchTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSearchTextFieldActionPerformed(evt);
            }
        });
        jSearchTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jSearchTextFieldFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                jSearchTextFieldFocusLost(evt);
            }
        });
        jSearchTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent keyEvent) {
                jSearchTextFieldKeyReleased(keyEvent);
            }
        });
        add(jSearchTextField, java.awt.BorderLayout.CENTER);
    }

    private void jSearchTextFieldKeyReleased(java.awt.event.KeyEvent evt) {
        // Down arrow, only while the popup shows, selects the first entry through the menu
        // selection manager and moves focus on, so that arrow keys then move within the menu.
        // Every entry is a JMenuItem, including those added by add(String), so the cast holds.
        if(evt.getKeyCode()==KeyEvent.VK_DOWN && jSearchPopupMenu.isVisible()){
            // have the popup menu get selected
            MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{
                            jSearchPopupMenu, (JMenuItem) jSearchPopupMenu.getComponent(0)});
            jSearchTextField.transferFocus();
        }else{
            handleSearchInBackground();
        }
    }

    private void jSearchTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        // Enter activates a result only when the menu holds exactly one entry.
        if(jSearchPopupMenu.getComponentCount()==1){
            ((JMenuItem)jSearchPopupMenu.getComponent(0)).doClick();
        }
    }

    private void jSearchPopupMenuPopupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
        clearSearch();
    }

    /**
     * Closing the popup in any way resets the field through clearSearch.
     */
    private void jSearchPopupMenuPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
        clearSearch();
    }

    private void jSearchTextFieldFocusGained(java.awt.event.FocusEvent evt) {
        // Any text starting with "Search" is treated as the placeholder. Such text typed by the
        // user is also cleared here, returned as empty by getText and answered with the help lines
        // by handleSearch.
        if(jSearchTextField.getText().startsWith("Search")){
            jSearchTextField.setText("");
        }
        jSearchTextField.select(jSearchTextField.getText().length(),jSearchTextField.getText().length());
        jSearchTextField.setForeground(Color.BLACK);
    }

    private void jSearchTextFieldFocusLost(java.awt.event.FocusEvent evt) {
        // Only an empty field is reset to the placeholder on focus loss; typed text is kept.
        if(jSearchTextField.getText()==null||jSearchTextField.getText().length()==0){
            clearSearch();
            if(jSearchPopupMenu.isVisible()==true && jSearchPopupMenu.hasFocus()==false){
                jSearchPopupMenu.setVisible(false);
            }
        }
    }

    private Timer handleSearchBackgroundTimer = null;
    private void handleSearchInBackground(){
        if(handleSearchBackgroundTimer!=null){
            handleSearchBackgroundTimer.stop();
        }
        Action handleSearchAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                handleSearch(jSearchTextField.getText());
                // Dropping the reference after firing lets the next key release start a fresh
                // timer without stopping one that has already run.
                handleSearchBackgroundTimer=null;
            }
        };
        // Each key release restarts a 400 ms one-shot timer, so a search runs only after typing
        // pauses for 400 ms, using the text present at that moment. Swing timers fire on the event
        // dispatch thread, so handleSearch updates the popup there.
        handleSearchBackgroundTimer = new Timer(400, handleSearchAction);
        handleSearchBackgroundTimer.setRepeats(false);
        handleSearchBackgroundTimer.start();

    }

    private void handleSearch(String searchtext){
        DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
        Tips.performedAction(Tips.Tip.SEARCH_FOR_OBJECT);
        // Texts of zero or one character show help lines instead of results. Which lines appear
        // depends on the kinds of listeners registered.
        if(searchtext.length()<=1 || searchtext.startsWith("Search")){
            // keyword too small to do a search, or it's just the menu keyword
            jSearchPopupMenu.removeAll();
            jSearchPopupMenu.add("Search to find");
            if(isSeekingObjects){
                jSearchPopupMenu.add("objects like nations");
                if(isSeekingEvents){
                    jSearchPopupMenu.add("or named events");
                }
                if(isSeekingDates){
                    jSearchPopupMenu.add("or for years or dates.");
                }
            }else{
                if(isSeekingEvents){
                    jSearchPopupMenu.add("named events.");
                }
                if(isSeekingDates){
                    jSearchPopupMenu.add("years or dates.");
                }
            }
        }else{
            // a legitimate search
            // Get rid of previous results
            jSearchPopupMenu.removeAll();
            // Dates are tried only when the first character is a digit, and in that case the
            // object and event searches are skipped. If parsing throws, no entry is added and the
            // popup shows empty.
            if(isSeekingDates && Character.isDigit(searchtext.charAt(0))){
                // do a date search
                try {
                    final CalendarDate date = CalendarDate.fromString2(searchtext);
                    JMenuItem mi = new JMenuItem();
                    mi.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/date.png")));
                    mi.setText("Jump to the year "+searchtext);
                    mi.addActionListener(e -> {
                        try {
                            dateSelectionListener.actionPerformed(new ActionEvent(date, 0, "Date Selection"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        clearSearch();
                    });
                    jSearchPopupMenu.add(mi);
                } catch (Exception thisIsntValidDate){
                }
            }else{
                // Grab hits on objects
                if(isSeekingObjects) {
                    // Objects are matched on a parallel stream, so forEach runs on several worker
                    // threads at once and the order in which hits reach the popup is not fixed.
                    // Only the placement of exact and prefix matches below is predictable.
                    RRObject.all().parallel().filter(o -> !o.name().isAnonymous())
                            .filter(o -> isAllowedByTypeFilter(o.type()))
                            .filter(o -> o.name().equalsWithinTolerance(searchtext, true, 1))
                            .filter(o -> isAllowedByDateFilter(o))
                            .forEach(o -> {
                                boolean isThisAnExactMatch = false;
                                boolean isThisACloseMatch = false;
                                if(o.name().equals(searchtext)){
                                    isThisAnExactMatch = true;
                                }else if(o.name().toString().startsWith(searchtext)){
                                    isThisACloseMatch = true;
                                }

                                JMenuItem mi = createMenuItem(o, dp);
                                // Every insertion locks the popup because the parallel workers
                                // read its count and add to it at the same time. The count and the
                                // insert must happen under the same lock or the computed index can
                                // go stale.
                                synchronized(jSearchPopupMenu) {
                                    // Once 20 entries are in the menu, further ordinary hits are
                                    // dropped. Exact matches and prefix matches are still added so
                                    // they cannot be crowded out.
                                    if (jSearchPopupMenu.getComponentCount() < 20 || isThisAnExactMatch || isThisACloseMatch) {
                                        int mi_insertLocation = jSearchPopupMenu.getComponentCount();
                                        // An exact match goes to the top. A prefix match goes
                                        // right below it at index 1, or to index 0 while the menu
                                        // is still empty; with 7 entries, a prefix hit lands at 1
                                        // and the rest shift down.
                                        if(isThisAnExactMatch) mi_insertLocation = 0;
                                        if(isThisACloseMatch) mi_insertLocation = Math.min(1, jSearchPopupMenu.getComponentCount());
                                        jSearchPopupMenu.add(mi, mi_insertLocation);
                                        if (o.name().hasOtherSpellings()) {
                                            JMenuItem mi2 = new JMenuItem();
                                            mi2.setText("   Other names:");
                                            mi2.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
                                            mi2.setEnabled(false);
                                            // Other spellings follow their object directly, each
                                            // at the next index. They are disabled, so they only
                                            // label the entry above and cannot be clicked. They
                                            // also count toward the 20 and 15 entry limits.
                                            jSearchPopupMenu.add(mi2, ++mi_insertLocation);
                                            for(String n: o.name().getOtherSpellings()){
                                                mi2 = new JMenuItem();
                                                mi2.setText("   " + n);
                                                mi2.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
                                                mi2.setEnabled(false);
                                                jSearchPopupMenu.add(mi2, ++mi_insertLocation);
                                            }
                                        }
                                    }
                                }
                            });
                }

                // Grab hits on events
                if(isSeekingEvents) {
                    final String ev_potentialname = searchtext.toLowerCase();
                    // Events match by a case-insensitive substring of their reference spelling,
                    // unlike the tolerance match used for object names.
                    RREvent.all().parallel().filter(ev -> ev.getName().getReferenceSpelling().toLowerCase().contains(ev_potentialname))
                            .filter(ev -> isAllowedByDateFilter(ev))
                            .forEach(ev -> {
                                JMenuItem mi = createMenuItem(ev);
                                synchronized(jSearchPopupMenu) {
                                    jSearchPopupMenu.add(mi);
                                }
                            });
                }

                // Trim long result lists and mark that more results exist
                if(jSearchPopupMenu.getComponentCount()>=15){
                    // Keeps indexes 0 to 15 and then appends a disabled "more..." line. With 23
                    // entries, indexes 22 down to 16 are removed, leaving 16 plus "more..." for
                    // 17. With exactly 15 entries nothing is removed and "more..." makes 16.
                    for(int i=jSearchPopupMenu.getComponentCount()-1; i>15; i--) {
                        jSearchPopupMenu.remove(i);
                    }
                    JMenuItem mi_more = new JMenuItem("more...");
                    mi_more.setEnabled(false);
                    jSearchPopupMenu.add(mi_more);
                }

                // Enable any possible object creation
                if(objectCreationListener != null && Directory.getCurrentWorld().isEditable()
                        && isSeekingObjects==true) {
                    String firstresult = "";
                    if(jSearchPopupMenu.getComponentCount() == 0){
                        firstresult = "";
                    }else{
                        firstresult = ((JMenuItem)jSearchPopupMenu.getComponent(0)).getText();
                    }
                    // The comparison is against the full text of the first entry, including any "
                    // in the year" or " (no location)" suffix. An entry carrying a suffix
                    // therefore never counts as an exact match, and the create item is still
                    // offered.
                    boolean isThereAnExactMatch = searchtext.equalsIgnoreCase(firstresult);
                    if(!isThereAnExactMatch) {
                        final String name = searchtext;
                        JMenuItem mi = new JMenuItem();
                        mi.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_add.png")));
                        mi.setText("Create an object named " + name + ".");
                        mi.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                try {
                                    objectCreationListener.actionPerformed(new ActionEvent(name, 0, "Object Creation"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                clearSearch();
                            }
                        });
                        jSearchPopupMenu.add(mi);
                    }
                }

                // Or no items were found
                else if(jSearchPopupMenu.getComponentCount()==0){
                    // "No items found." and the text-change notification happen only when the
                    // creation branch is not taken, since both hang off the same if. With creation
                    // enabled, an empty result shows only the create item.
                    jSearchPopupMenu.add("No items found.");
                    if(textChangeListener != null) {
                        textChangeListener.stateChanged(new ChangeEvent(this));
                    }
                }

            }
        }
        // The popup is packed before it is shown so that getWidth and getHeight below reflect the
        // new entries.
        jSearchPopupMenu.pack();
        jSearchPopupMenu.validate();
        if(isPopDown){
            // Aligns the popup's right edge with the field's right edge: with a 150 wide field and
            // a 200 wide popup, x is -50.
            jSearchPopupMenu.show(jSearchTextField, jSearchTextField.getWidth()-jSearchPopupMenu.getWidth(),
                    jSearchTextField.getHeight());
        }else {
            // Places the popup so its bottom edge sits on the field's top edge.
            jSearchPopupMenu.show(jSearchTextField, 0, 0 - jSearchPopupMenu.getHeight());
        }
        // Focus returns to the field so typing continues while the popup is open.
        jSearchTextField.requestFocus();
    }

    /**
     * Gets the current string of text in the SearchSelector
     * A place holder text, such as "Search", will not be returned back.
     * Returns an empty string when no real text is present.
     */
    public String getText(){
        if(jSearchTextField.getText().startsWith("Search")){
            return "";
        }else {
            return jSearchTextField.getText();
        }
    }

    /**
     * Sets the string of text present in the SearchSelector
     * This method can be useful if clearing the field is desired, or or if
     * setting the initial state of the field.
     * @param text The text to appear in the SearchSelector
     */
    public void setText(String text){
        jSearchTextField.setText(text);
        jSearchTextField.setForeground(Color.BLACK);
    }

    private JMenuItem createMenuItem(RRObject o, DisplayPosition dp) {
        JMenuItem mi = new JMenuItem();
        mi.setFocusable(true);
        if(o.type()!=null) {
            mi.setIcon(new ImageIcon(o.type().icon()));
        }
        String nameSuffix = "";
        State stateToUse;
        // Picks the state to jump to: the state on the displayed date if the object exists then,
        // otherwise the earliest state with real data, naming its year in the entry. Any failure,
        // or a state at Coordinate.NOWHERE, leads to the no-location handling.
        if(o.existsOn(dp.getCalendarDate())){
            try {
                stateToUse = o.stateOn(dp.getCalendarDate());
            }catch (DataException e){
                stateToUse = null;
            }
        }else if(o.timeline().hasRealData()){
            try {
                stateToUse = o.timeline().getEarliestStateWithRealData();
                nameSuffix += " in the year " + stateToUse.date();
            }catch (Exception e){
                stateToUse= null;
            }
        }else{
            stateToUse = null;
        }
        if(stateToUse==null || stateToUse.coordinate() == Coordinate.NOWHERE){
            stateToUse = null;
        }
        if(stateToUse != null){
            final State actionState = stateToUse;
            mi.addActionListener(e -> {
                try {
                    setText(o.name().getReferenceSpelling());
                    if(objectSelectionListener!=null) {
                        objectSelectionListener.objectSelected(new SelectionEvent(actionState));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                clearSearch();
            });
        }else{
            // Objects without a usable state go to the no-location listener, which receives the
            // object itself rather than a state.
            nameSuffix += " (no location)";
            mi.addActionListener(e -> {
                try {
                    setText(o.name().getReferenceSpelling());
                    objectNoLocationSelectionListener.objectSelected(new SelectionEvent(o));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                clearSearch();
            });
        }
        mi.setText(o.name().getDisplaySpelling()+nameSuffix);
        return mi;
    }

    private JMenuItem createMenuItem(RREvent ev){
        JMenuItem mi = new JMenuItem();
        // The icon comes from the RREvent.Icon annotation on the event's concrete class; events
        // without it get no icon.
        if(ev.getClass().isAnnotationPresent(RREvent.Icon.class)){
            mi.setIcon(new ImageIcon(Source.getIcon(ev.getClass().getAnnotation(RREvent.Icon.class).value())));
        }
        mi.setText(ev.toDisplay()+" ("+ev.getDate()+")");
        mi.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                try{
                    setText(ev.toDisplay());
                    eventSelectionListener.actionPerformed(new ActionEvent(ev, 0, "Event Selection"));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                clearSearch();
            }
        } );
        return mi;
    }

    private boolean isSeekingDates = false;
    private boolean isSeekingObjects = false;
    private boolean isSeekingEvents = false;
    private boolean isPopDown = true;

    public boolean isPopDown() {
        return isPopDown;
    }

    /**
     * Sets whether or not the search dropdown will appear below the field.
     * If true, dropdown will appear below the field and be aligned to its right edge.
     * If false, dropdown will appear above the field, aligned to its left edge.
     * Default is true.
     * @param isPopDown True to have popdown appear below or false to have it appear above the field
     */
    public void setPopDown(boolean isPopDown) {
        this.isPopDown = isPopDown;
    }

    /**
     * When true, clearSearch puts the placeholder back after each pick or close.
     */
    private boolean keepTextClear = true;

    public boolean isKeepingTextClearAfterSearch() {
        return keepTextClear;
    }

    public void setKeepingTextClearAfterSearch(boolean keepTextClear) {
        this.keepTextClear = keepTextClear;
    }

    /**
     * Focus is moved off the field first. When keepTextClear is true the grey placeholder is
     * restored, and the focus-gained handler clears it again the next time the field gets focus.
     */
    private void clearSearch(){
        jSearchTextField.transferFocus();
        if(keepTextClear==true) {
            jSearchTextField.setForeground(new java.awt.Color(153, 153, 153));
            jSearchTextField.setText("Search in World");
        }
    }

    @Override
    public boolean isEnabled() {
        // The enabled state is read from and passed to the text field only.
        return jSearchTextField.isEnabled();
    }

    @Override
    public void setEnabled(boolean b) {
        jSearchTextField.setEnabled(b);
    }

    // Filters
    private ArrayList<RRObjectType> allowedTypes = null;

    /**
     * Add another acceptable type to the filter.
     * By default, all types are accepted. Once types are added,
     * only those types specified in this filter will be accepted.
     * An empty filter (no types added) means all types are allowed.
     * @param t The RRObjectType to allow.
     */
    public void addAllowedTypeToFilter(RRObjectType t){
        if(allowedTypes==null){
            allowedTypes = new ArrayList<RRObjectType>();
        }
        allowedTypes.add(t);
        // Adding any type also turns on object search, even if no object listener is registered.
        isSeekingObjects = true;
    }

    /**
     * Add a list of acceptable types to the filter.
     * By default, all types are accepted. Once types are added,
     * only those types specified in this filter will be accepted.
     * An empty filter (no types added) means all types are allowed.
     * @param list The list of types to allow.
     */
    public void addAllowedTypesToFilter(List<RRObjectType> list){
        if(allowedTypes==null){
            allowedTypes = new ArrayList<RRObjectType>();
        }
        allowedTypes.addAll(list);
        isSeekingObjects = true;
    }

    /**
     * Checks if an object is allowed by type filter procedures.
     * @param t The type to check
     * @return True if the type is allowed, false if it is not.
     */
    public boolean isAllowedByTypeFilter(RRObjectType t){
        if(allowedTypes==null){
            return true;
        }
        return allowedTypes.contains(t);
    }

    /**
     * Removes all types from the filter so that all types are allowed.
     */
    public void clearTypeFilter(){
        allowedTypes=null;
    }

    private CalendarDate existsOnFilterDate = null;

    /**
     * Restricts search results to objects present on a given date.
     * Overrides any date restrictions given by calls to
     * {@link #addDateRangeInWhichResultsMustExist(CalendarDate, CalendarDate)}.
     * @see #clearDateFilter()
     * @param date The date on which the result object must exist.
     */
    public void addDateOnWhichResultsMustExist(CalendarDate date){
        existsOnFilterDate = date;
    }

    private CalendarDate existsAfterFilterDate = null;
    private CalendarDate existsBeforeFilterDate = null;

    /**
     * Restricts search results to objects present during a range of two dates.
     * To be allowed, an object must exist partially or fully within the specified
     * date range.
     * @see #clearDateFilter()
     * @param early Earlier date of the range
     * @param later Later date of the range
     */
    public void addDateRangeInWhichResultsMustExist(CalendarDate early, CalendarDate later){
        // Both bounds are required because the range tests compare against both.
        if(early==null||later==null){
            throw new IllegalArgumentException("Neither filter date in a date range can be null.");
        }
        existsAfterFilterDate = early;
        existsBeforeFilterDate = later;
    }

    /**
     * Checks if an object is allowed by date filter procedures.
     * @param o The object to check
     * @return True if the object is allowed, false if it is not(i.e. the object is outside
     * the specified date range).
     */
    public boolean isAllowedByDateFilter(RRObject o){
        // A single-date filter takes precedence over a range; both can be set at once, and the
        // range then has no effect.
        if(existsOnFilterDate!=null){
            return o.existsOn(existsOnFilterDate);
        }else if(existsAfterFilterDate!=null){
            // An object passes if it starts before the range ends and ends after the range starts.
            // A missing earliest or latest date counts as open ended and passes that side.
            return (o.timeline().getEarliestDate()==null || o.timeline().getEarliestDate().before(existsBeforeFilterDate))
                    && (o.timeline().getLatestDate()==null || o.timeline().getLatestDate().after(existsAfterFilterDate));
        }else{
            return true;
        }
    }

    /**
     * Checks if an event is allowed by date filter procedures.
     * @param e The event to check
     * @return True if the event is allowed, false if it is not(i.e. the event is outside
     * the specified date range).
     */
    public boolean isAllowedByDateFilter(RREvent e){
        if(existsOnFilterDate!=null){
            return e.getDate().equals(existsOnFilterDate);
        }else if(existsAfterFilterDate!=null){
            return e.getDate().after(existsAfterFilterDate) &&
                    e.getDate().before(existsBeforeFilterDate);
        }else{
            return true;
        }
    }

    /**
     * Removes the date filter so that all objects and events are allowed regardless of its date.
     * @see #addDateOnWhichResultsMustExist(CalendarDate)
     * @see #addDateRangeInWhichResultsMustExist(CalendarDate, CalendarDate)
     */
    public void clearDateFilter(){
        existsOnFilterDate = null;
        existsAfterFilterDate = null;
        existsBeforeFilterDate = null;
    }

    // Listeners
    private ActionListener dateSelectionListener = null;
    private ActionListener eventSelectionListener = null;
    private ChangeListener textChangeListener = null;
    private SelectionListener objectSelectionListener = null;
    private SelectionListener objectNoLocationSelectionListener = null;
    private ActionListener objectCreationListener = null;

    /**
     * Each kind keeps a single listener: adding replaces the previous one, and the remove methods
     * ignore their argument and clear whatever is set. Removing the selection, no-location or
     * creation listener leaves object search on.
     */
    public void addDateSelectionListener(ActionListener listener){
        dateSelectionListener = listener;
        isSeekingDates = true;
    }
    public void addEventSelectionListener(ActionListener listener){
        eventSelectionListener = listener;
        isSeekingEvents = true;
    }

    public void addTextChangeListener(ChangeListener listener){
        textChangeListener = listener;
    }

    @Override
    public void addSelectionListener(SelectionListener listener){
        objectSelectionListener = listener;
        isSeekingObjects = true;
    }
    public void addObjectNoLocationSelectionListener(SelectionListener listener){
        objectNoLocationSelectionListener = listener;
        isSeekingObjects = true;
    }
    public void addObjectCreationListener(ActionListener listener){
        objectCreationListener = listener;
        isSeekingObjects = true;
    }
    public void removeDateSelectionListener(ActionListener listener){
        dateSelectionListener = null;
        isSeekingDates = false;
    }
    public void removeEventSelectionListener(ActionListener listener){
        eventSelectionListener = null;
        isSeekingEvents = false;
    }

    public void removeTextChangeListener(ChangeListener listener){
        textChangeListener = null;
    }

    @Override
    public void removeSelectionListener(SelectionListener listener){
        objectSelectionListener = null;
    }
    public void removeObjectNoLocationSelectionListener(SelectionListener listener){
        objectNoLocationSelectionListener = null;
    }
    public void removeObjectCreationListener(ActionListener listener){
        objectCreationListener = null;
    }
}
