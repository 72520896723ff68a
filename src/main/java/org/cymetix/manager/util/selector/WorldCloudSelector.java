/*
 * Lets the user pick the folder where world data is stored and, on Set, passes it to
 * IOUtilities.setUserPath. The panel is a CardLayout holding a single "UserDirectory" page, whose
 * text field the constructor fills with IOUtilities.getSuggestedUserPath(). The folder button
 * opens a directory-only JFileChooser and writes the chosen path into that field once it exists
 * and can be read and written; the field can also be edited by hand. Set and Cancel both hide the
 * enclosing JFrame, but only a successful Set notifies the completion listeners, and it does so
 * after the frame is hidden.
 */
package org.cymetix.manager.util.selector;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.cymetix.kernal.io.IOUtilities;

public class WorldCloudSelector extends JPanel {
	
	/**
	 * Creates new form WorldCloudSelector
	 */
	public WorldCloudSelector() {
		initComponents();
		
		//Set up the directory page
		jDirectoryTextField.setText(IOUtilities.getSuggestedUserPath());
		// The cast holds because initComponents gives jWizardPagePanel a CardLayout; the card is
		// chosen by the same name it was added under.
		CardLayout layout = (CardLayout) jWizardPagePanel.getLayout();
		layout.show(jWizardPagePanel, "UserDirectory");
		// Marks the layout as out of date so the shown card is laid out on the next validation.
		invalidate();
		
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		buttonGroup1 = new javax.swing.ButtonGroup();
		jWizardPagePanel = new javax.swing.JPanel();
		jDirectoryPanel = new javax.swing.JPanel();
		jDirectoryTextField = new javax.swing.JTextField();
		jDirectoryButton = new javax.swing.JButton();
		jMoreScrollPane1 = new javax.swing.JScrollPane();
		jTextPane2 = new javax.swing.JTextPane();
		jDescriptionTextArea1 = new javax.swing.JTextArea();
		jLabel11 = new javax.swing.JLabel();
		jPanel1 = new javax.swing.JPanel();
		jSetButton = new javax.swing.JButton();
		jCancelButton = new javax.swing.JButton();

		setPreferredSize(new java.awt.Dimension(460, 460));
		setLayout(new java.awt.GridBagLayout());

		jWizardPagePanel.setLayout(new java.awt.CardLayout());

		jDirectoryPanel.setLayout(new java.awt.GridBagLayout());

		// Placeholder only; the constructor replaces it with the suggested user path.
		jDirectoryTextField.setText("/Users/");
		// Grid of jDirectoryPanel: row 0 holds the icon and description, row 2 the path field over
		// columns 0 and 1 with the folder button in column 2, row 4 the help text, and row 5 the
		// button bar. Rows 1 and 3 are empty.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		// The field takes all extra width, so the folder button keeps its natural size beside it.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(20, 20, 20, 0);
		jDirectoryPanel.add(jDirectoryTextField, gridBagConstraints);

		jDirectoryButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/folder_add.png"))); // NOI18N
		jDirectoryButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		jDirectoryButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jDirectoryButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new java.awt.Insets(20, 4, 20, 20);
		jDirectoryPanel.add(jDirectoryButton, gridBagConstraints);

		// Not opaque and given the look-and-feel panel color, so the help text blends into the
		// page.
		jMoreScrollPane1.setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
		jMoreScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jMoreScrollPane1.setFocusable(false);
		jMoreScrollPane1.setOpaque(false);

		jTextPane2.setBackground(new java.awt.Color(238, 238, 238));
		jTextPane2.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jTextPane2.setContentType("text/html"); // NOI18N
		jTextPane2.setEditable(false);
		jTextPane2.setForeground(new java.awt.Color(102, 102, 102));
		jTextPane2.setText("<html> <body>\n    <p>Running Reality normally does not seek the security waiver required to store your world data outside of a special \"security sandbox.\" If you want to store your world data in a specific place on your hard disk, such as in your home folder, then you must have started it from the web site with the \"local access\" checkbox checked.</p>\n    <p>Here are the suggested directory locations for each operating system:\n      <ul>\n            <li>C:\\My Documents\\CymeTix\\ for Windows users.</li>\n            <li>/Users/[my user name]/Documents/CymeTix/ for MacOS users.</li>\n            <li>~/.CymeTix/ for Unix users.</li>\n      </ul>\n    </p>\n    <p>For more information about local access, security waivers, and the security sandbox, see the <i>References</i> section of the web site.</p>\n  </body>\n</html>\n");
		jTextPane2.setFocusable(false);
		jTextPane2.setOpaque(false);
		jMoreScrollPane1.setViewportView(jTextPane2);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		// This is the only component in jDirectoryPanel with vertical weight, so the help text
		// takes all extra height when the window grows.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 20, 10, 20);
		jDirectoryPanel.add(jMoreScrollPane1, gridBagConstraints);

		jDescriptionTextArea1.setBackground(new java.awt.Color(230, 230, 230));
		jDescriptionTextArea1.setColumns(20);
		jDescriptionTextArea1.setEditable(false);
		jDescriptionTextArea1.setLineWrap(true);
		jDescriptionTextArea1.setRows(5);
		jDescriptionTextArea1.setText("Choose a location in your home folder in which to store your world data. You must have granted Running Reality a security waiver upon launching it from the web site.");
		jDescriptionTextArea1.setWrapStyleWord(true);
		jDescriptionTextArea1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jDescriptionTextArea1.setFocusable(false);
		jDescriptionTextArea1.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
		jDirectoryPanel.add(jDescriptionTextArea1, gridBagConstraints);

		jLabel11.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/world_contribute_big.png"))); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// Keeps the icon at the top left when the description next to it wraps onto more lines.
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(20, 20, 10, 20);
		jDirectoryPanel.add(jLabel11, gridBagConstraints);

		// Right alignment keeps Set and Cancel together at the right edge of the full-width row.
		jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

		jSetButton.setFont(new java.awt.Font("Lucida Grande", 0, 12)); // NOI18N
		jSetButton.setText("Set");
		jSetButton.setMargin(new java.awt.Insets(2, 20, 2, 20));
		jSetButton.setPreferredSize(new java.awt.Dimension(100, 29));
		jSetButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jSetButtonActionPerformed(evt);
			}
		});
		jPanel1.add(jSetButton);

		jCancelButton.setFont(new java.awt.Font("Lucida Grande", 0, 12)); // NOI18N
		jCancelButton.setText("Cancel");
		jCancelButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		jCancelButton.setMaximumSize(new java.awt.Dimension(100, 29));
		jCancelButton.setMinimumSize(new java.awt.Dimension(100, 29));
		jCancelButton.setPreferredSize(new java.awt.Dimension(100, 29));
		jCancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCancelButtonActionPerformed(evt);
			}
		});
		jPanel1.add(jCancelButton);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		jDirectoryPanel.add(jPanel1, gridBagConstraints);

		// This name must match the one passed to layout.show in the constructor.
		jWizardPagePanel.add(jDirectoryPanel, "UserDirectory");

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		add(jWizardPagePanel, gridBagConstraints);
	}// </editor-fold>//GEN-END:initComponents

	private void jDirectoryButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jDirectoryButtonActionPerformed
		try {
			JFileChooser chooser = new JFileChooser();
			// Only folders can be chosen, which the filter below and the checks after approval
			// rely on.
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Accepts readable, writable folders that hold factoids/MyFactoids.xml, or paths whose
			// text contains "MyFactoids.xml"; any exception, for example a SecurityException from
			// canRead, rejects the file.
			chooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					try {
						if (!pathname.exists() || !pathname.canRead() || !pathname.canWrite()) {
							return false;
						}

						if (new File(pathname + "/factoids/").exists() && new File(pathname + "/factoids/MyFactoids.xml").exists()) {
							return true;
						}

						if (!pathname.toString().contains("MyFactoids.xml")) {
							return false;
						}
						return true;
					} catch (Exception ex) {
						return false;
					}
				}

				@Override
				public String getDescription() {
					return "A directory containing a Running Reality world.";
				}
			});
			// The all-files filter starts selected, so the world filter above only applies if the
			// user picks it from the chooser's list.
			chooser.setFileFilter(chooser.getAcceptAllFileFilter());

			//Set the initial selected file
			try {
				// Starts the chooser at whatever the field holds; if that throws, it uses the home
				// directory, or "/" when user.home is not set.
				chooser.setCurrentDirectory(new File(jDirectoryTextField.getText()));
			} catch (Exception e) {
				chooser.setCurrentDirectory(new File(System.getProperty("user.home", "/")));
			}

			// Blocks until the dialog closes; only an approved choice changes the field.
			int returnVal = chooser.showDialog(this, "Select Directory");
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File f = chooser.getSelectedFile();

				//Check that the file is valid...
				if (!f.exists() || !f.canRead() || !f.canWrite()) {
					// The IOException is caught below and shown as the general directory error,
					// and the field keeps its old text.
					throw new IOException("Can not use directory for the user's directory: " + f.getAbsolutePath());
				}

				jDirectoryTextField.setText(f.getAbsolutePath());
			}
		} catch (SecurityException ex) {
			// Catch order matters: SecurityException is a RuntimeException and would otherwise be
			// taken by the last catch.
			JOptionPane.showMessageDialog(this, "You have not granted Java web applications\npermission to create files on your\ncomputer. See your Java\n preferences.", "Setup Error", JOptionPane.ERROR_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "There was a problem with the selected directory.", "Setup Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			//Just in case...
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Setup Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jDirectoryButtonActionPerformed

	private void jSetButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jSetButtonActionPerformed
		try {
			// If setUserPath throws IOException, the error is shown, the frame stays open and no
			// completion event is sent.
			IOUtilities.setUserPath(jDirectoryTextField.getText());
			// The frame is hidden before listeners run, so they see the selector already closed.
			closeWindow();
			fireCompletionEvent("World is moved.");
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "There was a problem with the selected directory.", "Setup Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jSetButtonActionPerformed

	private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCancelButtonActionPerformed
		// Cancel hides the frame without telling the completion listeners.
		closeWindow();
	}//GEN-LAST:event_jCancelButtonActionPerformed

	/**
	 * Listeners are kept in the order added and never removed; one added twice is called twice.
	 */
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	public void addCompletionListener(ActionListener listener) {
		listeners.add(listener);
	}

	private void fireCompletionEvent(String message) {
		for (ActionListener l : listeners) {
			// Each listener gets its own event with id 0 and the message as action command.
			l.actionPerformed(new ActionEvent(this, 0, message));
		}
	}

	private void closeWindow() {
		Component c = getParent();
		// Must only run while the panel is inside a JFrame; the loop climbs getParent() until it
		// reaches one.
		while (!(c instanceof JFrame)) {
			c = c.getParent();
		}
		((JFrame) c).setVisible(false);
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.ButtonGroup buttonGroup1;
	private javax.swing.JButton jCancelButton;
	private javax.swing.JTextArea jDescriptionTextArea1;
	private javax.swing.JButton jDirectoryButton;
	private javax.swing.JPanel jDirectoryPanel;
	private javax.swing.JTextField jDirectoryTextField;
	private javax.swing.JLabel jLabel11;
	private javax.swing.JScrollPane jMoreScrollPane1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JButton jSetButton;
	private javax.swing.JTextPane jTextPane2;
	private javax.swing.JPanel jWizardPagePanel;
	// End of variables declaration//GEN-END:variables
}
