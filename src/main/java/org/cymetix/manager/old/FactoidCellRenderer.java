/*
 * Renders Factoid entries in a JList using one of two layouts chosen per cell. Content starting
 * with "type" is shown in a small header panel with an icon and label. Every other factoid uses
 * this panel itself, which holds an icon, a date field, a model label and a wrapped content area.
 * Both panels are built once and reused for every row, so each call overwrites their text, icon
 * and background. Selected rows use the list selection colour and other rows alternate between two
 * colours by index.
 */
package org.cymetix.manager.old;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.cymetix.api.data.Factoid;

/**
 * One instance serves every row, so no state from an earlier cell may be relied on.
 */
public class FactoidCellRenderer extends JPanel implements ListCellRenderer {

    private JTextArea jContentTextArea;
    private JTextField jDateTextField;
    private JLabel jFactoidLabel;
    private JLabel jFactoidLabel1;
    private JPanel jFactoidTypePanel;
    private JLabel jModelLabel;
    private JScrollPane jScrollPane2;
    private JLabel jTypeLabel;

    /** Creates new form FactoidCellRenderer */
    public FactoidCellRenderer() {
        initComponents();
    }

    /**
     * Builds both layouts once; getListCellRendererComponent only changes their text, icons and
     * colours afterwards.
     */
    private void initComponents() {
        jFactoidTypePanel = new JPanel();
        jFactoidLabel1 = new JLabel();
        jTypeLabel = new JLabel();
        jFactoidLabel = new JLabel();
        jDateTextField = new JTextField();
        jScrollPane2 = new JScrollPane();
        jContentTextArea = new JTextArea();
        jModelLabel = new JLabel();

        jFactoidTypePanel.setBackground(UIManager.getDefaults().getColor("List.background"));
        jFactoidTypePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        jFactoidTypePanel.setLayout(new GridBagLayout());

        // The icon resource must be on the classpath, because getResource returns null when it is
        // not.
        jFactoidLabel1.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/gnome/factoid_baseline.png")));
        jFactoidLabel1.setText("Type: ");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jFactoidTypePanel.add(jFactoidLabel1, gridBagConstraints);

        jTypeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Placeholder text that is replaced with the factoid content each time a type row is
        // rendered.
        jTypeLabel.setText("City");
        jTypeLabel.setToolTipText("The model that reads this factoid.");
        gridBagConstraints = new GridBagConstraints();
        // Column 1 of the header panel stays empty, so the type label sits in column 2 next to the
        // icon.
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        jFactoidTypePanel.add(jTypeLabel, gridBagConstraints);

        setLayout(new GridBagLayout());

        jFactoidLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/gnome/factoid_baseline.png")));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        add(jFactoidLabel, gridBagConstraints);

        jDateTextField.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder shown only until the first cell is rendered.
        jDateTextField.setText("01/01/2007AD");
        jDateTextField.setToolTipText("The date of the information in this factoid.");
        // Equal minimum, preferred and maximum sizes keep the date field at 110x19 however much
        // room GridBagLayout gives the row.
        jDateTextField.setMaximumSize(new Dimension(110, 19));
        jDateTextField.setMinimumSize(new Dimension(110, 19));
        jDateTextField.setPreferredSize(new Dimension(110, 19));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        add(jDateTextField, gridBagConstraints);

        jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane2.setOpaque(false);
        jScrollPane2.setPreferredSize(new Dimension(223, 22));

        jContentTextArea.setColumns(20);
        jContentTextArea.setEditable(false);
        jContentTextArea.setLineWrap(true);
        jContentTextArea.setRows(5);
        jContentTextArea.setToolTipText("The content of the information passed to the model.");
        jContentTextArea.setWrapStyleWord(true);
        jContentTextArea.setPreferredSize(new Dimension(220, 20));
        jScrollPane2.setViewportView(jContentTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        // Spans two grid rows, and its weights of 1.0 give it all spare width and height; the
        // labels get 0.2 horizontally.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        add(jScrollPane2, gridBagConstraints);

        jModelLabel.setFont(new Font("Dialog", 0, 12));
        jModelLabel.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/group.png")));
        jModelLabel.setText("Population");
        jModelLabel.setToolTipText("The model that reads this factoid.");
        jModelLabel.setBorder(BorderFactory.createEtchedBorder());
        jModelLabel.setMaximumSize(new Dimension(200, 20));
        jModelLabel.setMinimumSize(new Dimension(110, 20));
        jModelLabel.setPreferredSize(new Dimension(110, 20));
        gridBagConstraints = new GridBagConstraints();
        // Column 2 places the model label between the date field and the content area.
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        add(jModelLabel, gridBagConstraints);
    }

    /**
     * Field initialisers run before the constructor body, so these colours and icons already exist
     * when initComponents and rendering use them.
     */
    String iconpath = "/org/cymetix/manager/palette/iconset1/gnome/";
    /**
     * The colours are read from UIManager once, so a later look-and-feel change does not reach an
     * existing renderer.
     */
    Color selectedColor = UIManager.getDefaults().getColor("List.selectionBackground");
    Color bkg1Color = UIManager.getDefaults().getColor("List.background");
    Color bkg2Color = UIManager.getDefaults().getColor("Label.background");

    /**
     * Each icon path is iconpath joined with a file name, and each icon is loaded once per
     * renderer instance.
     */
    Icon iUser = new ImageIcon(getClass().getResource(iconpath+"factoid_user.png"));
    Icon iUser_p = new ImageIcon(getClass().getResource(iconpath+"factoid_user_proposed.png"));
    Icon iBaseline = new ImageIcon(getClass().getResource(iconpath+"factoid_baseline.png"));

    Icon iBaseline_uvoid = new ImageIcon(getClass().getResource(iconpath+"factoid_baseline_uservoid.png"));
    Icon iBaseline_pvoid = new ImageIcon(getClass().getResource(iconpath+"factoid_baseline_proposedvoid.png"));
    Icon iBaseline_void = new ImageIcon(getClass().getResource(iconpath+"factoid_baseline_void.png"));

    Icon iBaseline_auto = new ImageIcon(getClass().getResource(iconpath+"factoid_baseline_auto.png"));

    Icon iBaseline_auto_uvoid = new ImageIcon(getClass().getResource(iconpath+"factoid_baseline_auto_uservoid.png"));
    Icon iBaseline_auto_pvoid = new ImageIcon(getClass().getResource(iconpath+"factoid_baseline_auto_proposedvoid.png"));
    Icon iBaseline_auto_void = new ImageIcon(getClass().getResource(iconpath+"factoid_baseline_auto_void.png"));

    @Override
    public Component getListCellRendererComponent(JList list,
    		Object value, int index, boolean isSelected, boolean cellHasFocus) {

    	// Example: an unselected row 3 gives 3 % 2 = 1 and uses bkg2Color, while row 4 uses
    	// bkg1Color; selection overrides both.
    	Color c = (isSelected)?selectedColor:((index%2 == 0)?bkg1Color:bkg2Color);
    	
    	if(value instanceof Factoid) {
            	
    		Factoid f = (Factoid)value;
        		
            // This check sits outside the try block, so the content of a Factoid must not be null
            // here.
            if(f.content.startsWith("type")) {
            	
                jFactoidLabel1.setIcon(f.getIcon());
                jTypeLabel.setText(f.content);
                
                // Only the panel is coloured; its labels show through because JLabel is not opaque
                // by default.
                jFactoidTypePanel.setBackground(c);

                return jFactoidTypePanel;
                
            } else {
            
                // An exception from the date, the icon or the content is caught here, and the row
                // then shows a fallback.
                try {
                    
                	// A missing date shows a message instead of reaching toString and failing.
                	if(f.date == null)
                		jDateTextField.setText("Bad factoid date");
                	else
                		jDateTextField.setText(f.date.toString());
                	
                    jFactoidLabel.setIcon(f.getIcon());
                    jContentTextArea.setText(f.content);
                    // The text area covers most of the row, so it needs the row colour too or the
                    // alternating stripes would be hidden.
                    jContentTextArea.setBackground(c);
                
                } catch (Exception e) {
                	
                	// Fallback: the content and model label are cleared so values from the
                	// previous row are not shown.
                	jDateTextField.setText("Bad factoid");
                    jContentTextArea.setText("");
                    jContentTextArea.setBackground(c);
                    jModelLabel.setText("");                    	
                    
                }

                // Runs after both the normal path and the fallback, so the panel always gets this
                // row's colour.
                setBackground(c);
                
            	return this;
            
            }
        
    	}
        
        // Any value that is not a Factoid, including null, gets null instead of a component.
        return null;
        
    }

}
