/*
 * Shows a DOI as a borderless button with an HTML link; clicking it opens the DOI URL in the
 * external browser, and an IOException shows a "Network Error" dialog.
 */
package org.cymetix.manager.resource.collection;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.openide.util.Exceptions;
import org.cymetix.kernal.io.IOUtilities;

public class DOILabel extends JButton {

	public DOILabel(DOI doi) {
		// Both the URL and the id must be present, or orElseThrow throws NoSuchElementException
		// while the button is being built.
		super("<html><body><b>DOI:</b> <a href=\"" 
							+ doi.url().orElseThrow() 
							+ "\">" + doi.id().orElseThrow() + "</a>");
		this.setToolTipText("A Digital Object Identifier (DOI) acts as a unique citation to retrieve the cited document.");
		this.setBorder(null);
		this.setBorderPainted(false);
		this.setPreferredSize(new Dimension(165, 34));
		this.setContentAreaFilled(false);
		this.setHorizontalTextPosition(SwingConstants.LEADING);
		this.addActionListener((e) -> {
			try {
				// MalformedURLException is a subclass of IOException, so a bad URL also ends in
				// the error dialog.
				IOUtilities.loadURLInExternalWebBrowser(new URL(doi.url().orElseThrow()));
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null, ex.getMessage(), 
						"Network Error", JOptionPane.ERROR_MESSAGE);
				Exceptions.printStackTrace(ex);
			}
		});
	}
	
}
