package org.cymetix.manager.util;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button that resembles a hyperlink.
 * The preferred size will determine the size of the resulting hyperlink-style button.
 * Other traits can be adjusted as expected for `JButton`.
 * 
 */
public class HyperlinkButton extends JButton
{
    /**
     * Creates a button that resembles a hyperlink.
     * The preferred size will determine the size of the resulting hyperlink-style button.
     * Other traits can be adjusted as expected for `JButton`.
     */
    public HyperlinkButton()
    {
        super();
        configureToLookLikeAHyperlink();
    }
    
    /**
     * Creates a button that resembles a hyperlink.
     * The preferred size will determine the size of the resulting hyperlink-style button.
     * Other traits can be adjusted as expected for `JButton`.
     * 
     * @param a `Action` this button should perform when clicked.
     */
    public HyperlinkButton(Action a)
    {
        super(a);
        configureToLookLikeAHyperlink();
    }
    
    private void configureToLookLikeAHyperlink()
    {
        // Text only, with no icon, border or filled background, so just the blue label shows.
        setIcon(null);
        setFont(new java.awt.Font("Helvetica", 0, 10)); // NOI18N
        // Dark blue, in the manner of a link.
        setForeground(new java.awt.Color(0, 0, 204));
        setBorder(null);
        setBorderPainted(false);
        setContentAreaFilled(false);
        // Leading alignment keeps the text at the start edge, like inline link text.
        setHorizontalAlignment(SwingConstants.LEADING);
    }
    
}
