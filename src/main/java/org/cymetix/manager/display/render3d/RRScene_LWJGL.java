/*
 * A Swing panel with a pink background, capped at 295 by 400 pixels, that routes mouse clicks,
 * resizes and show events to private handler methods.
 */
package org.cymetix.manager.display.render3d;

/**
 * Swing panel intended to host an LWJGL based 3D view.
 */
public class RRScene_LWJGL extends javax.swing.JPanel {

    private static Thread engineThread = null;

    /**
     * Registers one mouse listener and one component listener. Each forwards its event to the
     * matching form handler below, and BorderLayout is set last.
     */
    private void initComponents() {

        setBackground(new java.awt.Color(255, 153, 204));
        setMaximumSize(new java.awt.Dimension(295, 400));
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                formComponentResized(evt);
            }
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        
        setLayout(new java.awt.BorderLayout());
    }

    private void formComponentShown(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
    }//GEN-LAST:event_formComponentShown

    private void formComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentResized
    }//GEN-LAST:event_formComponentResized

    private void formMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_formMouseClicked
    }//GEN-LAST:event_formMouseClicked

}
