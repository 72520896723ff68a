package org.cymetix.manager.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button that resembles a compact Factoid button.
 * The preferred size will determine the size of the resulting Factoid button.
 * Other traits can be adjusted as expected for `JButton`.
 * 
 */
public class FactoidButton extends JButton
{
    /**
     * Creates a button that resembles a compact Factoid button.
     * The preferred size will determine the size of the resulting Factoid button.
     * Other traits can be adjusted as expected for `JButton`.
     */
    public FactoidButton()
    {
        super();
        configureToLookLikeAFactoidButton();
    }
    
    /**
     * Creates a button that resembles a compact Factoid button.
     * The preferred size will determine the size of the resulting Factoid button.
     * Other traits can be adjusted as expected for `JButton`.
     * 
     * @param a `Action` this button should perform when clicked.
     */
    public FactoidButton(Action a)
    {
        super(a);
        configureToLookLikeAFactoidButton();
    }
    
    private void configureToLookLikeAFactoidButton()
    {
        setIcon(null);
        // Plain style, 10 point.
        setFont(new Font("Helvetica Neue", 0, 10));
        setForeground(new Color(0,0,0));
        setMargin(new Insets(0, 0, 0, 0));
        setHorizontalAlignment(SwingConstants.CENTER);
        // Text is uppercased and the width is chosen only here, so text set later keeps its case
        // and does not resize the button.
        if (getText() != null)
        {
            setText(getText().toUpperCase());
        }
        // More than eight characters gives 95x30, otherwise 65x30; for example, SOURCE gives 65
        // and CITATIONS gives 95.
        setPreferredSize(new Dimension(getText() != null && getText().length() > 8 ? 95 : 65, 30));
    }
    
}
