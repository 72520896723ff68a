/*
 * Shows a panel that counts one world's saved factoids, lets the user open two optional detail
 * sections, and uploads the factoid file to a sharing site. A caller must first pass a world name
 * to setWorldName, which finds that world's factoid XML file, counts its entries for the upload
 * label and keeps the file for later. Pressing Share reads the whole file through
 * getWorldFactoids, posts it as a URL-encoded form field with sendPost, takes a ten-character key
 * out of the HTML reply and opens the site in an external browser with that key appended. The two
 * toggle buttons show or hide their panels and re-pack the enclosing frame so the window resizes
 * to fit.
 */
package org.cymetix.manager.old;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.operation.XMLFactoidReader;
import org.cymetix.kernal.io.operation.XMLFactoidRepair;

/**
 * A GUI for sharing factoid information between the end user, the factoid
 * sharing site and facebook.com.
 * 
 */
public class ShareWorldFactoids_Old extends javax.swing.JPanel {
	
	//Declare UI
	private javax.swing.JPanel jDetailedInformationPanel;
	private javax.swing.JCheckBox jFBCheckBox;
	private javax.swing.JPanel jFactoidsDetailsPanel;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JPanel jMyFactoidsPanel;
	private javax.swing.JPanel jMyInformationPanel;
	private javax.swing.JPasswordField jPasswordField;
	private javax.swing.JCheckBox jRRCheckBox;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JButton jShareButton;
	private javax.swing.JToggleButton jShowDetailedInformationToggleButton;
	private javax.swing.JToggleButton jShowFactoidsToggleButton;
	private javax.swing.JRadioButton jSubmitAllRadioButton;
	private javax.swing.JList jSubmitSomeList;
	private javax.swing.JRadioButton jSubmitSomeRadioButton;
	private javax.swing.JLabel jUploadLabel;
	private javax.swing.JTextField jUsernameTextField;
	private javax.swing.JLabel jWorldLabel;
		
	/**
	 * Constructor
	 */
	public ShareWorldFactoids_Old() {
		//Initialize the UI
		initComponents();
		
		//Hide the panels the user can "show"
		jDetailedInformationPanel.setVisible(false);
		// Both detail panels are built visible by initComponents, so they are hidden afterwards;
		// this matches the toggle buttons, which start unselected, so the first click shows the
		// panel.
		jFactoidsDetailsPanel.setVisible(false);
		
		//Set up Open ID username
		String username = IOUtilities.getPreferences().get("OpenIDUserName", null);
		// The preference lookup gives null when nothing was saved, and the field is then left as
		// initComponents made it.
		if (username != null) {
			jUsernameTextField.setText(username);
			jUsernameTextField.setForeground(Color.BLACK);
		}
		
		//Set up Open ID password
		String password = IOUtilities.getPreferences().get("OpenIDUserPassword", null);
		// Same rule as the username: a saved password is copied into the field and shown in black,
		// otherwise the field is left untouched.
		if (password != null) {
			jPasswordField.setText(password);
			jPasswordField.setForeground(Color.BLACK);
		}
	}
	
	/**
	 * Initialize UI
	 */
	//<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Every component is created before any is configured, because the layout code below adds
		// panels such as jFactoidsDetailsPanel into other panels and needs all of them to exist.
		jWorldLabel = new javax.swing.JLabel();
		jMyFactoidsPanel = new javax.swing.JPanel();
		jUploadLabel = new javax.swing.JLabel();
		jShowFactoidsToggleButton = new javax.swing.JToggleButton();
		jFactoidsDetailsPanel = new javax.swing.JPanel();
		jSubmitAllRadioButton = new javax.swing.JRadioButton();
		jSubmitSomeRadioButton = new javax.swing.JRadioButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jSubmitSomeList = new javax.swing.JList();
		jMyInformationPanel = new javax.swing.JPanel();
		jLabel3 = new javax.swing.JLabel();
		jShowDetailedInformationToggleButton = new javax.swing.JToggleButton();
		jDetailedInformationPanel = new javax.swing.JPanel();
		jRRCheckBox = new javax.swing.JCheckBox();
		jLabel4 = new javax.swing.JLabel();
		jFBCheckBox = new javax.swing.JCheckBox();
		jLabel5 = new javax.swing.JLabel();
		jLabel6 = new javax.swing.JLabel();
		jUsernameTextField = new javax.swing.JTextField();
		jLabel7 = new javax.swing.JLabel();
		jPasswordField = new javax.swing.JPasswordField();
		jSeparator1 = new javax.swing.JSeparator();
		jShareButton = new javax.swing.JButton();

		// Icons are loaded as classpath resources at absolute paths, so the images must be
		// packaged at exactly these locations.
		jWorldLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/factoid_submit.png"))); // NOI18N
		jWorldLabel.setText("Share factoids for the world \"Reconstructed Reality\"");

		jMyFactoidsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("My factoids"));

		jUploadLabel.setBackground(new java.awt.Color(0, 0, 0));
		jUploadLabel.setForeground(new java.awt.Color(204, 204, 255));
		jUploadLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/world_contribute_small.png"))); // NOI18N
		// Placeholder text only; setWorldName replaces it with the real count.
		jUploadLabel.setText("There are ______ factoids to upload.");
		jUploadLabel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
		jUploadLabel.setOpaque(true);

		// Font style 0 is Font.PLAIN; with the border and content area switched off below, only
		// the icon and the plain text are drawn.
		jShowFactoidsToggleButton.setFont(new java.awt.Font("Dialog", 0, 12));
		jShowFactoidsToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Forward16.gif"))); // NOI18N
		jShowFactoidsToggleButton.setText("Show details...");
		jShowFactoidsToggleButton.setBorderPainted(false);
		jShowFactoidsToggleButton.setContentAreaFilled(false);
		jShowFactoidsToggleButton.setFocusPainted(false);
		jShowFactoidsToggleButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jShowFactoidsToggleButton.setMargin(new java.awt.Insets(2, 0, 2, 14));
		// While the toggle is selected, this second image replaces the normal icon, so the
		// button's look follows whether the details are shown.
		jShowFactoidsToggleButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Down16.gif"))); // NOI18N
		jShowFactoidsToggleButton.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
		jShowFactoidsToggleButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jShowFactoidsToggleButtonActionPerformed(evt);
			}
		});

		// Submit-all starts selected, and the submit-some option and its list are disabled, so the
		// user has no way to pick a subset; the share handler always sends the whole file.
		jSubmitAllRadioButton.setSelected(true);
		jSubmitAllRadioButton.setText("I want to submit all my factoids now.");

		jSubmitSomeRadioButton.setText("I want to submit only some of my factoids now:");
		jSubmitSomeRadioButton.setEnabled(false);

		// The vertical scrollbar is always shown, so the list's usable width does not change when
		// items are added, and horizontal scrolling is turned off.
		jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// The disabled list takes the panel's background color from the look and feel, so it
		// matches the surrounding panel.
		jSubmitSomeList.setBackground(UIManager.getDefaults().getColor ( "Panel.background" ));
		jSubmitSomeList.setEnabled(false);
		jScrollPane1.setViewportView(jSubmitSomeList);

		// The radio buttons are stacked at the left, and the list is indented 29 pixels under
		// them; it stretches from at least 463 pixels wide and takes any extra height.
		GroupLayout jFactoidsDetailsPanelLayout = new GroupLayout(jFactoidsDetailsPanel);
		jFactoidsDetailsPanel.setLayout(jFactoidsDetailsPanelLayout);
		jFactoidsDetailsPanelLayout.setHorizontalGroup(
				jFactoidsDetailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jFactoidsDetailsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jFactoidsDetailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jSubmitSomeRadioButton)
								.addComponent(jSubmitAllRadioButton))
								.addContainerGap(157, Short.MAX_VALUE))
								.addGroup(jFactoidsDetailsPanelLayout.createSequentialGroup()
										.addGap(29, 29, 29)
										.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 463, Short.MAX_VALUE))
				);
		jFactoidsDetailsPanelLayout.setVerticalGroup(
				jFactoidsDetailsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jFactoidsDetailsPanelLayout.createSequentialGroup()
						.addComponent(jSubmitAllRadioButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jSubmitSomeRadioButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 154, Short.MAX_VALUE)
						.addContainerGap())
				);

		// The upload label is fixed at 55 pixels high, and the details panel below the toggle is
		// the part that grows or shrinks vertically.
		GroupLayout jMyFactoidsPanelLayout = new GroupLayout(jMyFactoidsPanel);
		jMyFactoidsPanel.setLayout(jMyFactoidsPanelLayout);
		jMyFactoidsPanelLayout.setHorizontalGroup(
				jMyFactoidsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, jMyFactoidsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jMyFactoidsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jFactoidsDetailsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jUploadLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE)
								.addComponent(jShowFactoidsToggleButton, GroupLayout.Alignment.LEADING))
								.addContainerGap())
				);
		jMyFactoidsPanelLayout.setVerticalGroup(
				jMyFactoidsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jMyFactoidsPanelLayout.createSequentialGroup()
						.addComponent(jUploadLabel, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jShowFactoidsToggleButton)
						.addGap(7, 7, 7)
						.addComponent(jFactoidsDetailsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap())
				);

		jMyInformationPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("My information"));

		jLabel3.setText("Share my submission with FactoidHub.example and no other sites.");

		jShowDetailedInformationToggleButton.setFont(new java.awt.Font("Dialog", 0, 12));
		jShowDetailedInformationToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Forward16.gif"))); // NOI18N
		jShowDetailedInformationToggleButton.setText("Show details...");
		jShowDetailedInformationToggleButton.setBorderPainted(false);
		jShowDetailedInformationToggleButton.setContentAreaFilled(false);
		jShowDetailedInformationToggleButton.setFocusPainted(false);
		jShowDetailedInformationToggleButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jShowDetailedInformationToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		jShowDetailedInformationToggleButton.setMargin(new java.awt.Insets(2, 0, 2, 14));
		jShowDetailedInformationToggleButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/navigation/Down16.gif"))); // NOI18N
		jShowDetailedInformationToggleButton.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
		jShowDetailedInformationToggleButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jShowDetailedInformationToggleButtonActionPerformed(evt);
			}
		});

		// The detail panel uses a grid: rows 0 and 1 hold the two sharing checkboxes, row 9 the
		// separator, and rows 10 and 11 the username and password. The unused rows in between hold
		// no components and so take no height.
		jDetailedInformationPanel.setLayout(new java.awt.GridBagLayout());

		jRRCheckBox.setSelected(true);
		jRRCheckBox.setText("Upload my submission to ");
		jRRCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRRCheckBoxActionPerformed(evt);
			}
		});
		// A fresh GridBagConstraints is made before each add, so settings such as anchor, weightx
		// or insets from one component do not carry over to the next.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jDetailedInformationPanel.add(jRRCheckBox, gridBagConstraints);

		jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		jLabel4.setText("My OpenID username:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jDetailedInformationPanel.add(jLabel4, gridBagConstraints);

		jFBCheckBox.setText("Share my submission on");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jDetailedInformationPanel.add(jFBCheckBox, gridBagConstraints);

		// This label sits beside the checkbox in row 0, so the checkbox text, which ends in "to ",
		// and the label read as one sentence.
		jLabel5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/collaboration/org/cymetix.png"))); // NOI18N
		jLabel5.setText("FactoidHub.example");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		// Labels in column 5 get weight 0.1 and the text fields get 1.0, so most extra width goes
		// to the username and password fields.
		gridBagConstraints.weightx = 0.1;
		jDetailedInformationPanel.add(jLabel5, gridBagConstraints);

		jLabel6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/collaboration/facebook.gif"))); // NOI18N
		jLabel6.setText("Facebook");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 0.1;
		jDetailedInformationPanel.add(jLabel6, gridBagConstraints);

		// Minimum and preferred sizes are the same, 150 by 27, so the field does not shrink to
		// nothing when the panel is narrow.
		jUsernameTextField.setMinimumSize(new java.awt.Dimension(150, 27));
		jUsernameTextField.setPreferredSize(new java.awt.Dimension(150, 27));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 0);
		jDetailedInformationPanel.add(jUsernameTextField, gridBagConstraints);

		jLabel7.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		jLabel7.setText("and password:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jDetailedInformationPanel.add(jLabel7, gridBagConstraints);

		jPasswordField.setMinimumSize(new java.awt.Dimension(150, 27));
		jPasswordField.setPreferredSize(new java.awt.Dimension(150, 27));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 0);
		jDetailedInformationPanel.add(jPasswordField, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 8;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// The 10-pixel insets above and below set the sharing checkboxes apart from the credential
		// rows.
		gridBagConstraints.insets = new java.awt.Insets(10, 0, 10, 0);
		jDetailedInformationPanel.add(jSeparator1, gridBagConstraints);

		GroupLayout jMyInformationPanelLayout = new GroupLayout(jMyInformationPanel);
		jMyInformationPanel.setLayout(jMyInformationPanelLayout);
		jMyInformationPanelLayout.setHorizontalGroup(
				jMyInformationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jMyInformationPanelLayout.createSequentialGroup()
						.addGroup(jMyInformationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(jMyInformationPanelLayout.createSequentialGroup()
										.addContainerGap()
										.addGroup(jMyInformationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jShowDetailedInformationToggleButton)
												.addComponent(jLabel3)))
												.addGroup(jMyInformationPanelLayout.createSequentialGroup()
														.addGap(24, 24, 24)
														.addComponent(jDetailedInformationPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
														.addContainerGap())
				);
		jMyInformationPanelLayout.setVerticalGroup(
				jMyInformationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jMyInformationPanelLayout.createSequentialGroup()
						.addComponent(jLabel3)
						.addGap(6, 6, 6)
						.addComponent(jShowDetailedInformationToggleButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jDetailedInformationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
				);

		jShareButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/accept.png"))); // NOI18N
		jShareButton.setText("Share...");
		jShareButton.setToolTipText("Synchronize with factoidhub.example");
		jShareButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jShareButtonActionPerformed(evt);
			}
		});

		// The share button has a fixed width of 133 and is pushed to the right edge by a
		// stretchable gap of at least 419 pixels; the factoids panel takes any extra height.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(jWorldLabel, GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE))
										.addGroup(layout.createSequentialGroup()
												.addGap(24, 24, 24)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(jMyInformationPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(jMyFactoidsPanel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
														.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
																.addContainerGap(419, Short.MAX_VALUE)
																.addComponent(jShareButton, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)))
																.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jWorldLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jMyFactoidsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jMyInformationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jShareButton)
						.addContainerGap())
				);
	}// </editor-fold>//GEN-END:initComponents
	
	/**
	 * Handle the user's "share" action.
	 * 
	 * 
	 */
	private void jShareButtonActionPerformed(ActionEvent evt) {
		// The two nested try blocks give separate messages: the outer one catches failures in
		// reading the factoid file or in URL encoding, the inner one any failure in the upload or
		// in reading the reply. Before sending, the file text is wrapped in double quotes and
		// URL-encoded as UTF-8 under the field factoids_tosubmit; a file holding <a/> becomes
		// factoids_tosubmit=%22%3Ca%2F%3E%22.
		try {
			//Get world factoids to send
			String factoids = "factoids_tosubmit=" + URLEncoder.encode("\"" + getWorldFactoids() + "\"", "UTF-8");
			
			//Set up the factoid uploader
			URL url = new URL("http://www.factoidhub.example/contribute/uploadFactoids.php");
			
			// This catches Exception rather than IOException, so errors from parsing the reply, as
			// well as from the connection, end in the network-problem dialog.
			try {
				//Upload the factoids and receive a verification key
				String response = sendPost(url, factoids);
				
				//Extract the key from the response data
				int keyindex = response.indexOf("name=\"factoids_key_for_client\" value=\"") + "name=\"factoids_key_for_client\" value=\"".length();
				// Exactly ten characters are taken, so with keyindex 138 the key is characters 138
				// to 147. A reply that ends sooner makes substring throw, and the catch below
				// shows it as a network problem.
				String key = response.substring(keyindex, keyindex + 10);
				
				//Open the web browser to continue with the OpenID program.
				IOUtilities.loadURLInExternalWebBrowser(new URL(url.toExternalForm() + "?factoids_key=" + key));
			} catch (Exception ex) {
				//Display message dialog
				JOptionPane.showMessageDialog(this,"CymeTix could not send your\ninformation due to a network problem:\n\n" + ex.getMessage(),"Submission Error",JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException ex) {
			//Display message dialog
			JOptionPane.showMessageDialog(this,"CymeTix could not find the\nfactoids to submit:\n\n" + ex.getMessage(),"Submission Error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Handle user's "show and hide information" action.
	 * 
	 * 
	 */
	private void jShowDetailedInformationToggleButtonActionPerformed(ActionEvent evt) {
		//Show or hide the detailed imformation panel
		jDetailedInformationPanel.setVisible(jShowDetailedInformationToggleButton.isSelected());
		
		//Change the size of the application's window to fit the new layout
		Component c = this.getParent();
		// Walks up the component tree until it finds the enclosing JFrame or runs out of parents.
		while ((!(c instanceof JFrame)) && (c != null)) {
			c = c.getParent();
		}
		JFrame jFrame = (JFrame) c;
		// pack resizes the frame to its new preferred size, which has changed because the panel
		// that was just hidden or shown now takes no space or takes space again.
		jFrame.pack();
        this.revalidate();
	}
	
	/**
	 * Handle user's "show and hide factoid details" action.
	 * 
	 * 
	 */
	private void jShowFactoidsToggleButtonActionPerformed(ActionEvent evt) {
		//Show or hide the factoid details panel
		jFactoidsDetailsPanel.setVisible(jShowFactoidsToggleButton.isSelected());
		
		//Change th esize of the application's window to fit the new layout
		Component c = this.getParent();
		// Same frame search, pack and revalidate as the detailed-information toggle, so the window
		// grows or shrinks with the factoid details panel.
		while ((!(c instanceof JFrame)) && (c != null)) {
			c = c.getParent();
		}
		JFrame jFrame = (JFrame) c;
		jFrame.pack();
        this.revalidate();
	}
	
	/**
	 * Handle the users "I want to submit my factiods to CymeTix action"
	 * action.
	 * 
	 * 
	 */
	private void jRRCheckBoxActionPerformed(ActionEvent evt) {
		
	}
	
	//
	//Set and get information
	//
	
	private String worldName = null;
	/**
	 * Set only by setWorldName and read by getWorldFactoids, so a world name must be set before
	 * sharing.
	 */
	private Source worldFactoidFile = null;
	
	/**
	 * Set the name of the world for which we are sharing factoids.
	 * 
	 * @param world The name of the world.
	 */
	public void setWorldName(String world) {
		//Set the world name
		worldName = world;
		
		// The count starts at zero and keeps whatever was reached if reading fails, so an error
		// after three factoids shows "There are 3 factoids to submit." The file path is the user
		// path, then the world name, then /factoids/MyFactoids.xml; for user path U/ and world W
		// it is U/W/factoids/MyFactoids.xml.
		int factoidCount = 0;
		
		// worldFactoidFile is assigned before the reader is built, so a read or repair error while
		// counting still leaves the source in place for getWorldFactoids; if building the Source
		// itself fails, the previous value stays.
		try {
			//Get factoid file for the current world
			worldFactoidFile = new Source(IOUtilities.getUserPath() + world + "/factoids/MyFactoids.xml");
			
			//Count the factoids in the file
			XMLFactoidReader factoidReader = new XMLFactoidReader(worldFactoidFile);
			// Each factoid is read only to move the reader forward; its value is thrown away
			// because only the count is needed.
			while (factoidReader.hasMoreFactoids()) {
				factoidReader.readFactoid();
				factoidCount++;
			}
		} catch (IOException | XMLFactoidRepair.XMLFactoidFileNeedsRepairException e) {
			//Show the count reached so far
		}
		
		//Display message to the user
		jUploadLabel.setText("There are " + factoidCount + " factoids to submit.");
	}
	
	/**
	 * @return The name of the world for which the GUI is sharing factoids.
	 */
	public String getWorldName() {
		// Returns the name last passed to setWorldName, or null before the first call.
		return worldName;
	}
	
	/**
	 * @return The factoids for the current world.
	 * @throws IOException
	 */
	public String getWorldFactoids() throws IOException {
		// The whole file is collected as one string, 1024 bytes at a time, and each chunk is
		// decoded with the platform's default charset.
		String outputBuffer = "";
		byte[] inputBuffer = new byte[1024];
		int bytesRead = 0;
		boolean keepReading = true;
		// Relies on setWorldName having set worldFactoidFile first.
		InputStream inputStream = worldFactoidFile.toInputStream();
		
		while (keepReading) {
			bytesRead = inputStream.read(inputBuffer,0,inputBuffer.length);
			// A read that returns 0 bytes leaves keepReading true and the loop tries again; only
			// -1, end of stream, stops it.
			if (bytesRead > 0) {
				outputBuffer += new String(inputBuffer, 0, bytesRead);
			} else if (bytesRead == -1) {
				keepReading = false;
			}
		}
		
		//Close source
		inputStream.close();
		
		// trim removes leading and trailing whitespace, such as a final newline, so the quotes the
		// share handler adds fit right around the file's content.
		return outputBuffer.trim();
	}
	
	/**
	 * Send a post request to the specified URL.
	 * 
	 * @param url The URL to which to send the request.
	 * @param message The message to send.
	 * @return The response.
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private String sendPost(URL url, String message) throws MalformedURLException, IOException {
		//Open a connection to the URL
		URLConnection connection = url.openConnection();
		// Output must be enabled before getOutputStream is called; for an HTTP URL, writing a body
		// this way sends the request as a POST.
		connection.setDoOutput(true);
		OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
		
		//Send the post message and flush the send
		out.write(message);
		// Closing the writer flushes and ends the request body; it has to happen before
		// getInputStream, which waits for the server's reply.
		out.close();

		//Get the response
		BufferedReader in = new BufferedReader(
				new InputStreamReader(connection.getInputStream()));
		
		// readLine strips line breaks, so the reply is built as one string with its lines run
		// together, which is the form the share handler searches for the key marker.
		String response =  "";
        String buffer = null;
        while ((buffer = in.readLine()) != null)
            response += buffer;
		
		//Close the input stream
		in.close();
		
		return response;
	}
	
}
