/*
 * A raised-bevel, dark-blue Swing button, 12 by 12 pixels at the origin, whose tooltip names a
 * resize direction. The constructor sets only its look and tooltip.
 */
package org.cymetix.manager.object.edit;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;

public class VertexSizeButton extends JButton {
	
	/**
	 * Constructs a new VertexSizeButton
	 */
	public VertexSizeButton(VertexHandleButton vertex, VertexHandleButtonGroup.Direction direction) {
		super();
		
		// Both vertex and direction must be non-null, because each is dereferenced during
		// construction.
		VertexHandleManager vhManager = vertex.getVertexHandleManager();
		vhManager.getDisplayPosition();
		
		setToolTipText("Resize in the " + direction.toString() + " direction.");
		
		setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		setBackground(Color.BLUE.darker());
		setContentAreaFilled(true);
		setOpaque(true);
		setMargin(new Insets(2,2,2,2)); // top,left,bottom,right
		setBounds(0,0,12,12); //x,y,width,height
	}
}
