package org.cymetix.manager.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;

/**
 * Simple dialog-style display frame for custom content.
 * 
 */
public class DialogFrame extends JFrame
{
    /**
     * Constructor.
     * Builds the GUI.
     */
    public DialogFrame()
    {
        initComponents();
        
        // A missing or unreadable icon is ignored, and the frame keeps the default icon.
        try
        {setIconImage((new Source("/org/cymetix/manager/util/IconImage.png")).toImage());}
        catch(Exception e){}
        // OK and Cancel are hidden by default; callers show them with setControlsVisible(true).
        jControlsPane.setVisible(false);
    }
    
    /**
    * Displays the given content.
    * 
    * @param c The content to display.
    * @param parent `Component` that will own the dialog window.
    * @param title Title to display for the dialog.
    * @return The display window for the content.
    */
    public static DialogFrame show(JComponent c, JComponent parent, String title)
    {
            
        DialogFrame f = new DialogFrame();
        Rectangle r;
        // Centers over the application display. If that is unavailable, it centers over the
        // parent's bounds, or over a 440x640 area at 40,40 when there is no parent.
        try
        {r = ApplicationFrame.getApplicationFrame().getDisplay().getBounds(); }
        catch(Exception e)
        {
            if(parent == null) r = new Rectangle(40, 40, 440, 640);
            else r = parent.getBounds();
        }
        f.setTitle(title);
        f.getContentPane().add(c, BorderLayout.CENTER);
        // Packing after the content is added gives the frame its final size, which the centering
        // below needs.
        f.pack();

        // Example: r = (40,40,440,640) and a 200x100 frame give location (160,310).
        f.setLocation(r.x + r.width/2 - f.getWidth()/2, r.y + r.height/2 - f.getHeight()/2);

        // A failure to keep the window on top is ignored, and the dialog is still shown.
        try{f.setAlwaysOnTop(true);} catch(Exception e){}
        f.setVisible(true);
        f.toFront();

        return f;
    }
    
    /**
    * Displays the given content.
    * This particular format is suited for wide content because
    * of the shape of the dialog frame.
    * 
    * @param c The content to display.
    * @param parent `Component` that will own the dialog window.
    * @param title Title to display for the dialog.
    * @return The display window for the content.
    */
    public static DialogFrame showWide(JComponent c, JComponent parent, String title)
    {
            
        DialogFrame f = new DialogFrame();
        Rectangle r;
        try
        {r = ApplicationFrame.getApplicationFrame().getDisplay().getBounds();}
        catch(Exception e)
        {
            if(parent == null) r = new Rectangle(40, 40, 440, 640);
            else r = parent.getBounds();
        }
        f.setTitle(title);
        f.getContentPane().add(c, BorderLayout.CENTER);
        f.pack();
        // Width is fixed at 840 while the packed height is kept; this must come before centering,
        // which uses the final width.
        f.setSize(840, f.getBounds().height);
        f.setLocation(r.x + r.width/2 - f.getWidth()/2, r.y + r.height/2 - f.getHeight()/2);

        try{f.setAlwaysOnTop(true);} catch(Exception e){}
        f.setVisible(true);

        f.toFront();

        return f;
    }
    
    /**
     * Hides this dialog window.
     */
    public void close()
    {
        // Only hides the window; the frame is not disposed, so it can be shown again.
        this.setVisible(false);
    }
    
    /**
    * Creates visual elements for frame and adds them to the model.
    */
    private void initComponents()
    {

        jControlsPane = new JPanel();
        jOKButton = new JButton();
        jCancelButton = new JButton();

        // The window's close box disposes the frame, whereas close() and Cancel only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        jControlsPane.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // The OK button has no listener of its own; callers attach one with
        // addOKButtonActionListener.
        jOKButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/accept.png"))); // NOI18N
        jOKButton.setText("OK");
        jControlsPane.add(jOKButton);

        jCancelButton.setText("Cancel");
        jCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {jCancelButtonActionPerformed(evt);}
        });
        jControlsPane.add(jCancelButton);

        getContentPane().add(jControlsPane, BorderLayout.PAGE_END);

        pack();
       
    }
    
    private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt)
    {close();}
    
    /**
     * Sets visibility of controls.
     * 
     * @param visible Desired visibility of controls.
     */
    public void setControlsVisible(boolean visible)
    {jControlsPane.setVisible(visible);}
    
    /**
     * Sets display text for the OK button.
     * 
     * @param text The text to display.
     */
    public void setOKButtonText(String text)
    {jOKButton.setText(text);}
    
    /**
     * Adds listener for clicks on the OK button.
     * 
     * @param listener `ActionListner` waiting for clicks on the OK button.
     */
    public void addOKButtonActionListener(ActionListener listener)
    {jOKButton.addActionListener(listener);}
    
    /**
     * Sets display text for the Cancel button.
     * 
     * @param text The text to display.
     */
    public void setCancelButtonText(String text)
    {jCancelButton.setText(text);}
    
    /**
     * Adds listener for clicks on the Cancel button.
     * 
     * @param listener `ActionListner` waiting for clicks on the Cancel button.
     */
    public void addCancelButtonActionListener(ActionListener listener)
    {jCancelButton.addActionListener(listener);}
    
    // Variables declaration - do not modify 
    private JButton jCancelButton;
    private JPanel jControlsPane;
    private JButton jOKButton;
    // End of variables declaration
}
