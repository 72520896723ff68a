/*
 * Shows HTML in a read-only editor pane under a row of back and forward icon buttons. Activated
 * links go either to the system web browser, which is the default, or into the pane itself.
 * setPage loads a Source through its URL, and setShowingControls hides or shows both buttons
 * together.
 */
package org.cymetix.manager.util.view;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;

public class HTMLBrowser extends JPanel {

	private JButton jBackButton;
	private JButton jForwardButton;
	private JScrollPane jScrollPane1;
	private JEditorPane jWebPage;

	///////////////////////////////////////////////////////////////////////////

	public HTMLBrowser() {
		initComponents();
	}

	///////////////////////////////////////////////////////////////////////////

	private void initComponents() {

		// Grid layout: row 0 holds the back button in column 0 and the forward button in column 1,
		// and row 1 holds the scroll pane spanning ten columns.
		jScrollPane1 = new JScrollPane();
		jWebPage = new JEditorPane();
		jBackButton = new JButton();
		jForwardButton = new JButton();

		setLayout(new GridBagLayout());

		// With no horizontal scroll bar, HTML content wraps to the pane's width.
		jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane1.setPreferredSize(new Dimension(600, 600));

		jWebPage.setContentType("text/html");
		jWebPage.setEditable(false);
		// Only this listener reacts to links; the pane is read-only, so clicking a link does not
		// change the text.
		jWebPage.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				jWebPageHyperlinkUpdate(evt);
			}
		});
		jScrollPane1.setViewportView(jWebPage);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 10;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		// Only the scroll pane has nonzero weights, so it takes all extra space while the buttons
		// keep their preferred size.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 5);
		add(jScrollPane1, gridBagConstraints);

		// Both icons are read from the classpath when the panel is built.
		jBackButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_grey.png"))); // NOI18N
		jBackButton.setBorderPainted(false);
		jBackButton.setContentAreaFilled(false);
		jBackButton.setFocusPainted(false);
		jBackButton.setMargin(new Insets(2, 2, 2, 2));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(0, 5, 0, 0);
		add(jBackButton, gridBagConstraints);

		jForwardButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_grey.png"))); // NOI18N
		jForwardButton.setBorderPainted(false);
		jForwardButton.setContentAreaFilled(false);
		jForwardButton.setFocusPainted(false);
		jForwardButton.setMargin(new Insets(2, 2, 2, 2));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		add(jForwardButton, gridBagConstraints);
	}

	///////////////////////////////////////////////////////////////////////////

	private void jWebPageHyperlinkUpdate(HyperlinkEvent evt) {
		// Hover enter and exit events are ignored; only a click on a link is handled.
		if( evt.getEventType() != HyperlinkEvent.EventType.ACTIVATED ) {
			return;
		}

		try {
			if( isUsingExternalBrowser() ) {
				IOUtilities.loadURLInExternalWebBrowser(evt.getURL());
			} else {
				jWebPage.setPage(evt.getURL());
			}
		} catch (Exception ex) {
			System.out.println(ex);
			JOptionPane.showMessageDialog(null, "I couldn't open your\nweb browser to show\nthe page.");
		}
	}

	///////////////////////////////////////////////////////////////////////////

	public void setPage(Source source) {
		// An IOException here is only printed, so the pane keeps whatever it showed before.
		try {
			jWebPage.setPage(source.toURL());
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	public boolean isShowingControls() {
		// Reads only the forward button; this matches both buttons as long as visibility changes
		// through setShowingControls.
		return jForwardButton.isVisible();
	}

	///////////////////////////////////////////////////////////////////////////

	public void setShowingControls(boolean show) {
		jBackButton.setVisible(show);
		jForwardButton.setVisible(show);
	}

	/**
	 * Starts true, so by default links open outside this panel.
	 */
	private boolean usingExternalBrowser = true;
	public boolean isUsingExternalBrowser() {
		return usingExternalBrowser;
	}
	public void setUsingExternalBrowser(boolean usingExternalBrowser) {
		this.usingExternalBrowser = usingExternalBrowser;
	}

}
