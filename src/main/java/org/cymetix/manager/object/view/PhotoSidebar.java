/*
 * A Swing sidebar panel that shows a photo and a summary paragraph for the selected RRObject, both
 * taken from its English Wikipedia article. setObject records the selection and calls
 * populateWikiData, which clears the old content and, if the name is not anonymous and
 * RenderPolicy allows it, starts a WikiDataLoader thread; that thread passes its result to a
 * WikiDataUpdater on the event thread. The updater reads selectedObject to drop results for an
 * object that is no longer selected. Clicks resize the panel through minimizeSize or maximizeSize
 * and report "Minimize" or "Maximize" to the single stored maximize listener.
 */
package org.cymetix.manager.object.view;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.display.render2d.RenderPolicy;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.SidebarMiniPane;

/**
 * This is an object sidebar that shows photos from Wikipedia.
 *
 */
public class PhotoSidebar extends javax.swing.JPanel implements SidebarMiniPane {

	/**
	 * Creates new form PhotoSidebar
	 */
	public PhotoSidebar() {
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		// The icon and HTML text set below are what the panel shows before any object is set;
		// populateWikiData clears both once an object arrives.
		jCloseButton = new javax.swing.JButton();
		jPhotoLabel = new javax.swing.JLabel();
		jVisitCitedPageButton = new javax.swing.JButton();
		jSummaryTextScrollPane = new javax.swing.JScrollPane();
		jSummaryTextLabel = new javax.swing.JLabel();
		jDisclosureLabel = new javax.swing.JLabel();

		setBackground(new java.awt.Color(255, 255, 255));
		setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		setMaximumSize(new java.awt.Dimension(250, 32767));
		setMinimumSize(new java.awt.Dimension(200, 30));
		// A click anywhere on the panel maximizes it, and hovering draws an orange border; on exit
		// the border returns to an empty 1-pixel border, the same inset as the 1-pixel line
		// border, so the layout does not shift.
		addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				formMouseClicked(evt);
			}
			public void mouseExited(java.awt.event.MouseEvent evt) {
				formMouseExited(evt);
			}
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				formMouseEntered(evt);
			}
		});
		setLayout(new java.awt.GridBagLayout());

		jCloseButton.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
		jCloseButton.setIcon(new javax.swing.ImageIcon(
				getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
		jCloseButton.setToolTipText("Minimize the image.");
		jCloseButton.setBorderPainted(false);
		jCloseButton.setContentAreaFilled(false);
		jCloseButton.setFocusPainted(false);
		jCloseButton.setFocusable(false);
		jCloseButton.setMaximumSize(new java.awt.Dimension(25, 25));
		jCloseButton.setMinimumSize(new java.awt.Dimension(25, 25));
		jCloseButton.setPreferredSize(new java.awt.Dimension(25, 25));
		jCloseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCloseButtonActionPerformed(evt);
			}
		});
		// The close button shares cell (0,0) with the photo label, which spans five columns, so
		// the button sits over the photo's top-right corner.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		add(jCloseButton, gridBagConstraints);

		jPhotoLabel.setBackground(new java.awt.Color(255, 255, 255));
		jPhotoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		jPhotoLabel.setIcon(new javax.swing.ImageIcon(
				getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/EarthView.jpg"))); // NOI18N
		jPhotoLabel.setBorder(javax.swing.BorderFactory.createLineBorder(
				new java.awt.Color(255, 255, 255), 4));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		add(jPhotoLabel, gridBagConstraints);

		jVisitCitedPageButton.setFont(new java.awt.Font("Helvetica", 0, 10));
		jVisitCitedPageButton.setForeground(new java.awt.Color(0, 0, 204));
		jVisitCitedPageButton.setIcon(new javax.swing.ImageIcon(
				getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
		jVisitCitedPageButton.setText("Visit cited Wikipedia page");
		jVisitCitedPageButton.setBorder(
				javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jVisitCitedPageButton.setBorderPainted(false);
		jVisitCitedPageButton.setContentAreaFilled(false);
		jVisitCitedPageButton.setHorizontalAlignment(
				javax.swing.SwingConstants.RIGHT);
		jVisitCitedPageButton.setHorizontalTextPosition(
				javax.swing.SwingConstants.LEFT);
		jVisitCitedPageButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jVisitCitedPageButtonMouseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 6);
		add(jVisitCitedPageButton, gridBagConstraints);

		jSummaryTextScrollPane.setBackground(new java.awt.Color(204, 204, 255));
		jSummaryTextScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jSummaryTextScrollPane.setHorizontalScrollBarPolicy(
				javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		jSummaryTextLabel.setBackground(new java.awt.Color(255, 255, 255));
		jSummaryTextLabel.setFont(new java.awt.Font("Times New Roman", 0, 11));
		jSummaryTextLabel.setText("<html><body>The Colosseum or Coliseum, also known as the Flavian Amphitheatre (Latin: Amphitheatrum Flavium; Italian: Anfiteatro Flavio or Colosseo) is an elliptical amphitheatre in the centre of the city of Rome, Italy. Built of concrete and stone,[1] it was the largest amphitheatre of the Roman Empire, and is considered one of the greatest works of Roman architecture and engineering. It is the largest amphitheatre in the world.[2]");
		jSummaryTextLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		jSummaryTextLabel.setOpaque(true);
		jSummaryTextLabel.setPreferredSize(new java.awt.Dimension(200, 13));
		jSummaryTextScrollPane.setViewportView(jSummaryTextLabel);

		// Row 5 with weighty 3.0 gives the summary scroll pane most of the spare vertical space.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 3.0;
		gridBagConstraints.insets = new java.awt.Insets(6, 6, 2, 6);
		add(jSummaryTextScrollPane, gridBagConstraints);

		jDisclosureLabel.setFont(new java.awt.Font("Helvetica", 0, 12));
		jDisclosureLabel.setIcon(new javax.swing.ImageIcon(
				getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png"))); // NOI18N
		jDisclosureLabel.setToolTipText("");
		jDisclosureLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jDisclosureLabelMouseClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		// Column 5 lies to the right of the five columns the photo and summary span, and
		// minimizeSize does not hide this label, so it stays clickable to expand the panel again.
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.ipady = 4;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 4, 0, 4);
		add(jDisclosureLabel, gridBagConstraints);
	}

	/**
	 * Calls maximizeListener without a null check, so a listener must be added before the user
	 * clicks the panel.
	 */
	private void formMouseClicked(java.awt.event.MouseEvent evt) {
		maximizeSize();
		maximizeListener.actionPerformed(new ActionEvent(this, 0, "Maximize"));
	}

	private void formMouseEntered(java.awt.event.MouseEvent evt) {
		setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(255, 200, 0)));
	}

	private void formMouseExited(java.awt.event.MouseEvent evt) {
		setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
	}

	private void jVisitCitedPageButtonMouseClicked(java.awt.event.MouseEvent evt) {
		try {
			final String wikiname = getObject().name().byCatalog(Citation.lookup("Wikipedia")).orElse(getObject().name().getReferenceSpelling());
			final URL url = new URL("http://en.wikipedia.org/wiki/" + wikiname.replace(' ', '_'));
			IOUtilities.loadURLInExternalWebBrowser(url);
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(this,
					"Could not open the web page:\n" + ioe.getMessage(),
					"Web Page Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Hides the photo, the text and this button, then reports "Minimize" to the maximize listener.
	 */
	private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {
		minimizeSize();
		maximizeListener.actionPerformed(new ActionEvent(this, 0, "Minimize"));
	}

	private void jDisclosureLabelMouseClicked(MouseEvent evt) {
		maximizeSize();
		maximizeListener.actionPerformed(new ActionEvent(this, 0, "Maximize"));
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//  Sidebar Pane Implementation
	//
	////////////////////////////////////////////////////////////////////////////

	RRObject selectedObject = null;

	@Override
	public RRObject getObject() {
		return selectedObject;
	}

	/**
	 * The comparison uses identity, so setting the same instance again does not reload. Passing
	 * null clears the selection without clearing the widgets. selectedObject is assigned before
	 * loading starts, so a WikiDataUpdater from an earlier load sees the new value and discards
	 * its stale data.
	 */
	@Override
	public final void setObject(RRObject o) {

		// Do nothing if the object being asked to display is already being displayed
		if (o==selectedObject) { return; }

		selectedObject = o;
		if (selectedObject!=null) {
			populateWikiData(o);
		}
		repaint();
	}

	/**
	 * No aggregate relationship is kept; setAggregateRelationship ignores rtype and only selects
	 * the object.
	 */
	@Override
	public Class<? extends Relationship> getAggregateRelationship() {
		return null;
	}

	@Override
	public void setAggregateRelationship(RRObject o, Class<? extends Relationship> rtype) {
		setObject(o);
	}

	@Override
	public void updateData(CalendarDate date) {}

	/**
	 * Leaves only the disclosure label and the visit button visible and pins the preferred,
	 * minimum and maximum sizes to 36x20. layoutContainer is called directly so the children are
	 * placed at once.
	 */
	@Override
	public void minimizeSize() {
		jSummaryTextScrollPane.setVisible(false);
		jPhotoLabel.setVisible(false);
		jCloseButton.setVisible(false);
		setPreferredSize(new Dimension(36,20));
		setSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());
		getLayout().layoutContainer(this);
	}

	/**
	 * The photo is capped at 290 wide, its current width, and 200 high; for example a
	 * 400-pixel-tall icon gives a height of 200. The panel then prefers 232x272 and may grow to
	 * 260x400.
	 */
	@Override
	public void normalSize() {
		jSummaryTextScrollPane.setVisible(true);
		jPhotoLabel.setPreferredSize(new Dimension(Math.min(jPhotoLabel.getWidth(),290),Math.min(jPhotoLabel.getIcon()!=null ? jPhotoLabel.getIcon().getIconHeight() : 0,200)));
		jPhotoLabel.setVisible(true);
		jCloseButton.setVisible(true);
		setPreferredSize(new Dimension(232,272));
		setSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
		setMaximumSize(new Dimension(260,400));
		getLayout().layoutContainer(this);
	}

	/**
	 * Unlike normalSize, the photo keeps the icon's full height. The panel is fixed at 295 wide,
	 * prefers 800 tall and may range from 100 to 2000.
	 */
	@Override
	public void maximizeSize() {
		jSummaryTextScrollPane.setVisible(true);
		jPhotoLabel.setPreferredSize(new Dimension(Math.min(jPhotoLabel.getWidth(),290),jPhotoLabel.getIcon()!=null ? jPhotoLabel.getIcon().getIconHeight() : 0));
		jPhotoLabel.setVisible(true);
		jCloseButton.setVisible(true);
		setPreferredSize(new Dimension(295,800));
		setSize(getPreferredSize());
		setMinimumSize(new Dimension(295,100));
		setMaximumSize(new Dimension(295,2000));
		getLayout().layoutContainer(this);
	}

	ActionListener maximizeListener = null;

	/**
	 * Only one listener is held; adding another replaces the previous one.
	 */
	@Override
	public void addMaximizeListener(ActionListener listener) {
		maximizeListener = listener;
	}

	/**
	 * Clears the stored listener whatever argument is passed.
	 */
	@Override
	public void removeMaximizeListener(ActionListener listener) {
		maximizeListener = null;
	}

	private SidebarListener editListener = null;

	/**
	 * Like the maximize listener, this is a single slot that a later add replaces.
	 */
	@Override
	public void addEditListener(SidebarListener listener) {
		editListener = listener;
	}

	@Override
	public void removeEditListener(SidebarListener listener) {
		editListener = null;
	}

	// Variables declaration
	private javax.swing.JButton jCloseButton;
	private javax.swing.JLabel jDisclosureLabel;
	/**
	 * These three are package-private so that WikiDataUpdater can write to them from the event
	 * thread.
	 */
	javax.swing.JLabel jPhotoLabel;
	javax.swing.JLabel jSummaryTextLabel;
	javax.swing.JScrollPane jSummaryTextScrollPane;
	private javax.swing.JButton jVisitCitedPageButton;
	// End of variables declaration

	private void populateWikiData(RRObject o) {
		// Clears the previous object's text and photo first, and sets their preferred heights to
		// zero, so the old content does not linger while the loader runs or when loading is
		// skipped below.
		jSummaryTextLabel.setVisible(true);
		jSummaryTextLabel.setText("");
		jSummaryTextLabel.setPreferredSize(new Dimension(jSummaryTextLabel.getWidth(),0));
		jPhotoLabel.setIcon(null);
		jPhotoLabel.setPreferredSize(new Dimension(jPhotoLabel.getWidth(),0));

		if (o.name().isAnonymous()) { return; }

		// Allowed to connect with the internet?
		if (!RenderPolicy.AllowWikiContent.isPolicy()) {
			// When online content is not allowed, the panel shrinks at once; the listener is told
			// later on the event thread, and only if one is set.
			minimizeSize();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (maximizeListener != null) {
						maximizeListener.actionPerformed(new ActionEvent(this, 0, "Minimize"));
					}
				}
			});
			return;
		}

		// Thread with which to try to get the data
		Thread worker = new WikiDataLoader(this, o);

		if (o!=null) {
			worker.start();
		}
	}

	/**
	 * Returns the last spelling listed under the Wikipedia catalog, or else the reference
	 * spelling, with spaces replaced by underscores; for example "Andromeda Galaxy" with no
	 * catalog spelling gives "Andromeda_Galaxy".
	 */
	final String getBestWikiName(Name n) {
		String wikiName = n.getReferenceSpelling();

		// Get wikipedia-specific spellings
		for (String s : n.getOtherSpellingsByCatalog(Citation.lookup("Wikipedia"))) {
			wikiName = s;
		}

		// Wikipedia page names use underscores instead of spaces
		wikiName = wikiName.replace(" ", "_");

		return wikiName;
	}

	/**
	 * Works in three passes, removing tags, then bracketed references, then parentheses near the
	 * start. One safetyCounter is shared by all three passes, so at most 200 removals are made in
	 * total, and each pass stops at the first opening character that has no closing one.
	 */
	final String cleanUpWikiText(String text, String objectName) {
		// Remove text within brackets, parentheses, etc.
		int i2;
		int safetyCounter = 0;
		// Removes each <...> span from the first '<' onward; for example "<b>Mars</b> is" becomes
		// "Mars is".
		while (safetyCounter<200 && (i2=text.indexOf('<'))>=0) {
			int i3 = text.indexOf('>',i2);
			if (i3>=0) {
				if (i2==0) {
					text = text.substring(i3+1);
				} else if (i3==text.length()) {
					text = text.substring(0,i2);
				} else {
					text = text.substring(0,i2) + text.substring(i3+1);
				}
				safetyCounter++;
			} else { break; }
		}
		// Also drops the one character just before a '[' that is not at the start; for example
		// "planet [2] is" has '[' at index 7 and becomes "planet" + " is", which is "planet is".
		while (safetyCounter<200 && (i2=text.indexOf('['))>=0) {
			int i3 = text.indexOf(']',i2);
			if (i3>=0) {
				if (i2==0) {
					text = text.substring(i3+1);
				} else if (i3==text.length()) {
					text = text.substring(0,i2-1);
				} else {
					text = text.substring(0,i2-1) + text.substring(i3+1);
				}
				safetyCounter++;
			} else { break; }
		}
		// A parenthesis is removed only while '(' sits within twice the object name's length; for
		// name "Mars" the limit is index 8, so "Mars (planet) is" loses "(planet)" but a later
		// parenthesis is kept.
		while (safetyCounter<200 && (i2=text.indexOf('('))>=0 && i2 <= objectName.length()*2) {
			int i3 = text.indexOf(')',i2);
			if (i3>=0) {
				if (i2==0) {
					text = text.substring(i3+1);
				} else if (i3==text.length()) {
					text = text.substring(0,i2);
				} else {
					text = text.substring(0,i2) + text.substring(i3+1);
				}
				safetyCounter++;
			} else { break; }
		}

		return text;
	}

}
