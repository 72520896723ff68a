/*
 * A JPanel that switches off its opacity in the constructor, so subclasses show only what they
 * paint themselves.
 */
package org.cymetix.manager.object.view;

import javax.swing.JPanel;

/**
 * Base panel for controls that paint their own background, such as the translucent
 * {@link ObjectHover} bubble: it is not opaque, so whatever lies under it shows through.
 */
@SuppressWarnings("serial")
public class JPanelBase extends JPanel {

    public JPanelBase() {
        setOpaque(false);
    }
}
