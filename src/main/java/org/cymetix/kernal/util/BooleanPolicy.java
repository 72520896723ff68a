package org.cymetix.kernal.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;

/**
 * Helper class to encapsulate the storage of a global on-off type Boolean policy
 */
public class BooleanPolicy {
    /**
     * Caches the value after the first read, so preferences are read at most once per instance.
     * Writes update the cache and the store together.
     */
    private final Preferences prefs;
    private String name = null;
    private boolean isPolicy = true;
    private boolean isInitialized = false;
    private boolean defaultPolicy = true;

    public BooleanPolicy(String name, Preferences prefs) {
        this.name = name;
        this.prefs = prefs;
    }

    public BooleanPolicy(String name, boolean defaultPolicy, Preferences prefs) {
        this.name = name;
        this.defaultPolicy = defaultPolicy;
        this.isPolicy = defaultPolicy;
        this.prefs = prefs;
    }

    /**
     * Loads the stored value on the first call only. A missing key or a failing store gives the
     * default.
     */
    public boolean isPolicy() {
        if (!isInitialized) {
            //  Read from prefs
            try {
                isPolicy = prefs.getBoolean(name, defaultPolicy);
            } catch (Exception e) {
                isPolicy = defaultPolicy;
            }
        }
        isInitialized = true;

        return isPolicy;
    }

    /**
     * Returns early when the value equals the one already read or set. Marking initialized stops
     * a later read from replacing the new value with the stored one. The cached value changes even
     * if the write fails.
     */
    public void setPolicy(boolean isPolicy) {
        if (isInitialized && this.isPolicy == isPolicy) {
            return;
        }

        this.isPolicy = isPolicy;

        //  Write updated policy to prefs
        try {
            prefs.putBoolean(name, isPolicy);
        } catch (Exception e) {
        }

        isInitialized = true;
    }

    public void connectPolicyToCheckboxMenuItem(JMenuItem jmi) {
        assert jmi != null;

        jmi.setSelected(isPolicy());
        // Existing action listeners get one "enable" event, and only when the policy is on, so
        // they match the stored state at connect time.
        if (isPolicy()) {
            for (ActionListener al : jmi.getActionListeners()) {
                al.actionPerformed(new ActionEvent(this, 0, "enable"));
            }
        }
        // The listener is added after setSelected, so the initial selection does not write back to
        // preferences.
        jmi.addItemListener((ItemEvent evt) -> {
            setPolicy(jmi.isSelected());

            // Force cache flush for changes to this policy
            if (ApplicationFrame.getApplicationFrame().getDisplay() != null) {
                DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
                // A tiny zoom change (2.0 becomes 2.0002) changes the display position. There may
                // be no display yet.
                dp.setZoom(1.0001 * dp.getZoom());
            }
        });
    }

    public void connectPolicyToCheckbox(JCheckBox jcb) {
        assert jcb != null;

        jcb.setSelected(isPolicy());
        if (isPolicy()) {
            for (ActionListener al : jcb.getActionListeners()) {
                al.actionPerformed(new ActionEvent(this, 0, "enable"));
            }
        }
        jcb.addItemListener((ItemEvent evt) -> {
            setPolicy(jcb.isSelected());

            // Force cache flush for changes to this policy
            if (ApplicationFrame.getApplicationFrame().getDisplay() != null) {
                DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
                dp.setZoom(1.0001 * dp.getZoom());
            }
        });
    }
}
