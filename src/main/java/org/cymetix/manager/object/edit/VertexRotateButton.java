/*
 * A raised-bevel, dark-green Swing button, 6 by 6 pixels at the origin, whose tooltip names a
 * rotation direction. The constructor sets only its look and tooltip.
 */
package org.cymetix.manager.object.edit;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;

public class VertexRotateButton extends JButton {
	
	/**
	 * Constructs a new VertexRotateButton
	 */
	public VertexRotateButton(VertexHandleButton vertex, VertexHandleButtonGroup.Direction direction) {
		super();
		
		// Both vertex and direction must be non-null, because each is dereferenced during
		// construction.
		VertexHandleManager vhManager = vertex.getVertexHandleManager();
		vhManager.getDisplayPosition();
		
		setToolTipText("Rotate in the " + direction.toString() + " direction.");
		
		setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		setBackground(Color.GREEN.darker());
		setContentAreaFilled(true);
		setOpaque(true);
		setMargin(new Insets(2,2,2,2)); // top,left,bottom,right
		setBounds(0,0,6,6); //x,y,width,height
	}
}
