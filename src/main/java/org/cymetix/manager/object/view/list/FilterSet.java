/*
 * Persists each sidebar filter's on/off state as a boolean preference keyed by the filter's enum
 * name, falling back to a per-filter default when nothing is stored yet. connectToToggleButton
 * sets a button from the stored value and, on each later item change, writes the new state back
 * and then notifies the single registered listener. revalidate sends the same notification without
 * changing anything.
 */
package org.cymetix.manager.object.view.list;

import java.util.prefs.Preferences;

import javax.swing.JToggleButton;

import org.cymetix.kernal.io.IOUtilities;

/**
 * The available event filters for the Objects view sidebar.
 */
public class FilterSet {
        
    public static enum Filter {
        
        ShowMyFactoids,
        ShowTypes,
        ShowData,
        ShowEvents,
        ShowMetadata,
        ShowVoids;
        
    }
    
    public static interface FilterUpdateListener {
        
        public void filterUpdated(FilterSet filters);
        
    }
    
    public boolean isFilteredIn(Filter filter) {
        return getFilter(filter);
    }
    
    public void connectToToggleButton(Filter filter, JToggleButton jToggle) {

        jToggle.setSelected(getFilter(filter));
        
        // The preference is saved before the listener is called, so a listener that reads
        // isFilteredIn during the callback already sees the new state.
        jToggle.addItemListener(e -> {

            saveFilter(filter, jToggle.isSelected());
            
            if (filterUpdateListener != null) {
                filterUpdateListener.filterUpdated(this);
            }
            
        });
        
    }
    
    public void revalidate() {
        
        if (filterUpdateListener != null) {
            filterUpdateListener.filterUpdated(this);
        }
        
    }
    
    // Listeners
    
    private FilterUpdateListener filterUpdateListener = null;
    
    public void addUpdateListener(FilterUpdateListener listener) {
        // Only one listener is kept: a second call replaces the first, and passing null stops all
        // notifications.
        filterUpdateListener = listener;
    }
    
    // Getters/setters
    
    private final Preferences prefs = IOUtilities.getPreferences(FilterSet.class);
    
    private boolean getFilter(Filter f) {
        // The key is the enum constant's name, so renaming a constant makes its stored value
        // unreachable and the filter falls back to its default.
        return prefs.getBoolean(f.name(), getDefault(f));
    }
    private void saveFilter(Filter f, boolean isSelected) {
        prefs.putBoolean(f.name(), isSelected);
    }
    
    private boolean getDefault(Filter f) {
        
        return switch (f) {
            case ShowMyFactoids -> false;
            case ShowTypes -> true;
            case ShowData -> true;
            case ShowEvents -> true;
            case ShowMetadata -> true;
            case ShowVoids -> false;
            // Any constant without its own case above is shown (true) by default.
            default -> true;
        };
        
    }
    
}
