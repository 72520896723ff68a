/*
 * Provides an empty tool palette panel named "Tools & Analysis", with an icon for the palette and
 * a settable Display2D reference that starts as null.
 */
package org.cymetix.manager.old;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.cymetix.manager.display.render2d.Display2D;

public class AnalysisToolPalette extends JPanel implements ToolPalette {

	public AnalysisToolPalette() {
		initComponents();
	}

    private void initComponents() {
    	setName("Tools & Analysis");
    	
        setPreferredSize(new Dimension(800, 150));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Each gap has minimum 0, preferred 800 or 150 and maximum Short.MAX_VALUE, so the empty
        // panel prefers 800 by 150 but can shrink or grow freely.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 800, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 150, Short.MAX_VALUE)
        );
    }
    
    @Override
    public ImageIcon getPaletteIcon() {
    	// A new ImageIcon is built from the classpath resource on each call.
    	return new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/report.png"));
    }

    /* Display logic */
    private Display2D currentDisplay = null;
    
    @Override
    public Display2D getDisplay() {
    	return currentDisplay;
    }
    
    @Override
    public void setDisplay(Display2D display) {
    	this.currentDisplay = display;
    }
    
}
