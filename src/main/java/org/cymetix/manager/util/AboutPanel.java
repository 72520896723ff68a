/*
 * Builds a fixed-size about panel with a splash picture on the left and a text label on the right,
 * then appends a version line to the label's bundle text. The constructor must call initComponents
 * first, because the version step reads and extends the label text that initComponents sets.
 */
package org.cymetix.manager.util;

import com.install4j.api.launcher.Variables;

import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutPanel extends JPanel {

    private JLabel jAboutLabel;
    private JLabel jBackgroundPicture;
    
    public AboutPanel() {
        initComponents();

        try {
            // The version is appended directly to whatever the bundle text ends with. Any
            // exception from the install4j variable lookup falls through to the catch, which
            // appends a Development marker instead.
            jAboutLabel.setText(jAboutLabel.getText() + "Version: "+ Variables.getCompilerVariable("sys.version"));
        } catch(Exception e){
            jAboutLabel.setText(jAboutLabel.getText() + "Version: Development");

        }           
    
    }
        
    private void initComponents() {

    	jBackgroundPicture = new javax.swing.JLabel();
		jAboutLabel = new javax.swing.JLabel();
        java.awt.GridBagConstraints gridBagConstraints;

        // Minimum, maximum and preferred size are all 766 by 296, so a layout manager cannot grow
        // or shrink the panel.
        setMaximumSize(new java.awt.Dimension(766, 296));
        setMinimumSize(new java.awt.Dimension(766, 296));
        setPreferredSize(new java.awt.Dimension(766, 296));
        setLayout(new java.awt.GridBagLayout());

        jBackgroundPicture.setBackground(new java.awt.Color(255, 255, 255));
        jBackgroundPicture.setHorizontalAlignment(SwingConstants.LEFT);
        jBackgroundPicture.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/util/SplashImage.jpg"))); // NOI18N
        jBackgroundPicture.setVerticalAlignment(SwingConstants.TOP);
        jBackgroundPicture.setMaximumSize(new java.awt.Dimension(600, 360));
        jBackgroundPicture.setOpaque(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The picture column has weighty 1.0 but no weightx, so any spare width goes to the label
        // column, whose weightx is 1.0.
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weighty = 1.0;
        add(jBackgroundPicture, gridBagConstraints);

        jAboutLabel.setText(org.openide.util.NbBundle.getMessage(AboutPanel.class, "AboutPanel.jAboutLabel.text")); // NOI18N
        jAboutLabel.setVerticalAlignment(SwingConstants.TOP);
        jAboutLabel.setMaximumSize(new java.awt.Dimension(200, 300));
        jAboutLabel.setMinimumSize(new java.awt.Dimension(150, 100));
        jAboutLabel.setPreferredSize(new java.awt.Dimension(150, 100));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // A 10-pixel inset on every side keeps the text away from the picture and the panel edges.
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(jAboutLabel, gridBagConstraints);
        
        
    }

            

}
