/*
 * Replaces the inherited painting. update goes straight to paint, which draws only the children in
 * index order, each through its own Graphics limited to the child's bounds. Everything else is
 * inherited from WorldControlLayer.
 */
package org.cymetix.manager.display;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A transparent WorldControlLayer which paints each of its child 
 * components itself, clipped to the child's bounds.
 */
public final class WorldDataSourceLayer extends WorldControlLayer {

	private static final Logger log = Logger.getLogger(WorldDataSourceLayer.class.getName());
	{ log.setLevel(Level.FINEST); }

	public WorldDataSourceLayer() {
		super();

		initializeListeners();

		setOpaque(false);
		setLayout(null);
	}

	public WorldDataSourceLayer(DisplayPosition dp) {
		super();
		
		initializeListeners();

		setDisplayPosition(dp);

		setOpaque(false);
		setLayout(null);
	}
	
	@Override
	public void update(Graphics g) {
		paint(g);
	}
	
	@Override
	public void paint(Graphics g) {
		try {
			for (int i = 0; i < getComponents().length; i++) {
				Component c = getComponent(i);
				Rectangle cr = c.getBounds();
				// The new Graphics is translated to the child's top-left corner, so the child
				// paints in its own coordinates; it is disposed after each child.
				Graphics cg = g.create(cr.x, cr.y, cr.width, cr.height);
				cg.setColor(c.getForeground());
				cg.setFont(c.getFont());
				
				// A failing child is logged and skipped, so later children still paint.
				try {
					c.paint(cg);
				} catch (Exception e) {
					log.severe(e.getMessage());
					e.printStackTrace();
				}
				
				cg.dispose();
			}
		}
		catch (Exception e) {
			log.severe(e.getMessage());
			e.printStackTrace();
		}
	}
}
