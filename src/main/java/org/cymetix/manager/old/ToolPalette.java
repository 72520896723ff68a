package org.cymetix.manager.old;

import javax.swing.ImageIcon;

import org.cymetix.manager.display.render2d.Display2D;

/**
 * A tool palette contains the controls for a particular display.
 */
public interface ToolPalette {

    /**
     * JPanel implementations satisfy this through Component.getName, using the value passed to
     * setName.
     */
    public java.lang.String getName();

    public ImageIcon getPaletteIcon();

    public Display2D getDisplay();

    public void setDisplay(Display2D display);
}
