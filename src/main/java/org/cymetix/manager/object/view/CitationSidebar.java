/*
 * Shows the citations attached to one RRObject in a sidebar pane: a link to the primary cited
 * work, a Wikipedia link, a count of the remaining citations, a Wikipedia summary and a Wikipedia
 * image. Both setObject forms pass a CitationView to setData, which fills the widgets and records
 * the hasPrimary, hasOther and hasWikiImage flags that normalSize and maximizeSize later read to
 * decide which rows to show. The image is fetched on a virtual thread and is applied on the Swing
 * event thread only if no newer setData call has started since, which photoLoadGeneration tracks.
 * Summary sizing and any automatic collapse are deferred with invokeLater so they run after
 * pending layout work. Size changes are reported as "Minimize" or "Maximize" action events to the
 * single registered maximize listener.
 */
package org.cymetix.manager.object.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.view.CitationView;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.edit.EditorPolicy;
import org.cymetix.manager.resource.type.wiki.WikiSynopsis;
import org.cymetix.manager.sidebar.HTMLSidebar;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.SidebarMiniPane;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.UIReference;

/**
 * Each listener slot holds at most one listener, so a second add replaces the first and every
 * remove clears the slot whatever listener is passed in.
 */
public class CitationSidebar extends javax.swing.JPanel implements RRDataViewer<CitationView>, SidebarMiniPane
{
	// Logger
	private static final Logger log = Logger.getLogger(CitationSidebar.class.getSimpleName());

	
	/**
	 * Creates new form CitationSidebar
	 */
	public CitationSidebar()
	{
		initComponents();
		// initComponents loads a placeholder icon into jLabel1; it is replaced here with the
		// shared citation icon.
		jLabel1.setIcon(UIReference.ICON_CITATION);
	}
	
	
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        jDisclosureButton = new javax.swing.JButton();
        jPhotoLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jWikiCiteButton = new javax.swing.JButton();
        jPrimeCiteButton = new javax.swing.JButton();
        jOtherCiteLabel = new javax.swing.JLabel();
        jSummaryTextScrollPane = new javax.swing.JScrollPane();
        jSummaryTextLabel = new javax.swing.JLabel();

        setBackground(new java.awt.Color(255, 255, 255));
        setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 1, 4, 1));
        // The width stays at about 295 pixels; these heights are only starting values, because
        // minimizeSize, normalSize and maximizeSize reset the preferred, minimum and maximum
        // sizes.
        setMaximumSize(new java.awt.Dimension(295, 32767));
        setMinimumSize(new java.awt.Dimension(295, 100));
        setPreferredSize(new java.awt.Dimension(296, 143));
        // A click anywhere on the panel background maximizes it; entering and leaving switch a
        // hover border on and off.
        addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                formMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt)
            {
                formMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt)
            {
                formMouseExited(evt);
            }
        });
        setLayout(new java.awt.GridBagLayout());

        jDisclosureButton.setFont(new java.awt.Font("Dialog", 1, 10)); // NOI18N
        jDisclosureButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/disclosure_open.png"))); // NOI18N
        jDisclosureButton.setToolTipText("Maximize this panel.");
        jDisclosureButton.setBorderPainted(false);
        jDisclosureButton.setContentAreaFilled(false);
        jDisclosureButton.setFocusPainted(false);
        jDisclosureButton.setFocusable(false);
        jDisclosureButton.setMaximumSize(new java.awt.Dimension(25, 25));
        jDisclosureButton.setMinimumSize(new java.awt.Dimension(25, 25));
        jDisclosureButton.setPreferredSize(new java.awt.Dimension(25, 25));
        jDisclosureButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jDisclosureButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jDisclosureButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jDisclosureButtonActionPerformed(evt);
            }
        });
        // The disclosure button sits in column 2 and spans rows 0 to 3, pinned to the top-right
        // corner.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        add(jDisclosureButton, gridBagConstraints);

        jPhotoLabel.setBackground(new java.awt.Color(255, 255, 255));
        jPhotoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The sample photo loaded here never survives setData, which clears the icon before any
        // download starts.
        jPhotoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/planets/EarthView.jpg"))); // NOI18N
        jPhotoLabel.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                jPhotoLabelMouseClicked(evt);
            }
        });
        // The photo spans all five columns of row 0; the icon and title begin at row 3, so rows 1
        // and 2 stay empty.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        add(jPhotoLabel, gridBagConstraints);

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png"))); // NOI18N
        jLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabel1.setMaximumSize(new java.awt.Dimension(25, 200));
        jLabel1.setMinimumSize(new java.awt.Dimension(25, 50));
        jLabel1.setPreferredSize(new java.awt.Dimension(25, 50));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridheight = 5;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(6, 8, 0, 0);
        add(jLabel1, gridBagConstraints);

        jLabel2.setFont(new java.awt.Font("Helvetica Neue", 1, 14)); // NOI18N
        jLabel2.setForeground(new java.awt.Color(51, 51, 51));
        jLabel2.setText("Citations");
        jLabel2.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                jLabel2MouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 6, 2, 6);
        add(jLabel2, gridBagConstraints);

        jWikiCiteButton.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jWikiCiteButton.setForeground(new java.awt.Color(0, 0, 204));
        jWikiCiteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jWikiCiteButton.setText("<html><body><u>Wikipedia</u>");
        jWikiCiteButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jWikiCiteButton.setBorderPainted(false);
        jWikiCiteButton.setContentAreaFilled(false);
        jWikiCiteButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jWikiCiteButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        // Uses a mouse listener rather than an action listener, unlike the primary-cite button, so
        // only a mouse click opens the Wikipedia page.
        jWikiCiteButton.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                jWikiCiteButtonMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 2, 6);
        add(jWikiCiteButton, gridBagConstraints);

        jPrimeCiteButton.setFont(new java.awt.Font("Helvetica", 0, 12)); // NOI18N
        jPrimeCiteButton.setForeground(new java.awt.Color(0, 0, 204));
        jPrimeCiteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png"))); // NOI18N
        jPrimeCiteButton.setText("<html><body><u>primary cited work</u>");
        jPrimeCiteButton.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jPrimeCiteButton.setBorderPainted(false);
        jPrimeCiteButton.setContentAreaFilled(false);
        jPrimeCiteButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jPrimeCiteButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        jPrimeCiteButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jPrimeCiteButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 2, 6);
        add(jPrimeCiteButton, gridBagConstraints);

        jOtherCiteLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 12)); // NOI18N
        jOtherCiteLabel.setForeground(new java.awt.Color(102, 102, 102));
        // Sample text; setData rewrites it from the real citation count.
        jOtherCiteLabel.setText("Plus 6 other citations.");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 6, 2, 6);
        add(jOtherCiteLabel, gridBagConstraints);

        jSummaryTextScrollPane.setBackground(new java.awt.Color(204, 204, 255));
        jSummaryTextScrollPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Horizontal scrolling is disabled so the HTML summary wraps to the pane width and only
        // scrolls vertically.
        jSummaryTextScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jSummaryTextLabel.setBackground(new java.awt.Color(255, 255, 255));
        jSummaryTextLabel.setFont(new java.awt.Font("Times New Roman", 0, 11)); // NOI18N
        // Sample summary; setData clears it and the deferred task sets the real one.
        jSummaryTextLabel.setText("<html><body>The Colosseum or Coliseum, also known as the Flavian Amphitheatre (Latin: Amphitheatrum Flavium; Italian: Anfiteatro Flavio or Colosseo) is an elliptical amphitheatre in the centre of the city of Rome, Italy. Built of concrete and stone,[1] it was the largest amphitheatre of the Roman Empire, and is considered one of the greatest works of Roman architecture and engineering. It is the largest amphitheatre in the world.[2]");
        jSummaryTextLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jSummaryTextLabel.setOpaque(true);
        jSummaryTextLabel.setPreferredSize(new java.awt.Dimension(200, 13));
        jSummaryTextScrollPane.setViewportView(jSummaryTextLabel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // The only row with vertical weight, so the summary takes any extra height when the panel
        // grows.
        gridBagConstraints.weighty = 3.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 2, 6);
        add(jSummaryTextScrollPane, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * A background click always maximizes and never toggles, whatever the current size.
	 */
	private void formMouseClicked(MouseEvent evt)//GEN-FIRST:event_formMouseClicked
	{//GEN-HEADEREND:event_formMouseClicked
		maximizeSize();
		maximizeListener.actionPerformed(new ActionEvent(this, 0, "Maximize"));
	}//GEN-LAST:event_formMouseClicked

	private void formMouseEntered(MouseEvent evt)//GEN-FIRST:event_formMouseEntered
	{//GEN-HEADEREND:event_formMouseEntered
		// The line border and the empty border on exit are both one pixel wide, so content does
		// not shift while hovering; after the first exit the initial 4-pixel top and bottom
		// padding becomes 1.
		setBorder(BorderFactory.createLineBorder(new Color(255, 200, 0), 1));
	}//GEN-LAST:event_formMouseEntered

	private void formMouseExited(MouseEvent evt)//GEN-FIRST:event_formMouseExited
	{//GEN-HEADEREND:event_formMouseExited
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	}//GEN-LAST:event_formMouseExited

	private void jWikiCiteButtonMouseClicked(MouseEvent evt)//GEN-FIRST:event_jWikiCiteButtonMouseClicked
	{//GEN-HEADEREND:event_jWikiCiteButtonMouseClicked
		try
		{
			// Takes the name catalogued under the Wikipedia citation source, falling back to the
			// reference spelling, and turns spaces into underscores for the article path, e.g.
			// "Roman Forum" becomes "Roman_Forum".
			final String wikiname = getObject().name().byCatalog(Citation.lookup("Wikipedia")).orElse(getObject().name().getReferenceSpelling());
			// The external browser gets the en.wikipedia.org page; the in-app HTMLSidebar gets the
			// en.m.wikipedia.org page for the same article.
			if (EditorPolicy.OpenWebpagesInExternalBrowser.isPolicy())
				IOUtilities.loadURLInExternalWebBrowser(new URL("http://en.wikipedia.org/wiki/" + wikiname.replace(' ','_')));
			else
				SidebarActions.getSidebar().setSidebarPane((new HTMLSidebar(new URL("http://en.m.wikipedia.org/wiki/" + wikiname.replace(' ','_')))));
		}
		catch (IOException ioe)
		{
			// Also catches a MalformedURLException from the URL constructor, because it is a
			// subclass of IOException.
			JOptionPane.showMessageDialog(this, "Could not open the web page:\n"+ioe.getMessage(), "Web Page Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jWikiCiteButtonMouseClicked

	private void jDisclosureButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jDisclosureButtonActionPerformed
	{//GEN-HEADEREND:event_jDisclosureButtonActionPerformed
		// The open icon is compared by reference and marks the maximized state, so a press
		// collapses to minimized; any other icon expands to maximized. This toggle never goes to
		// normalSize.
		if (jDisclosureButton.getIcon() == disclosure_icon_open)
		{
			minimizeSize();
			if (maximizeListener != null)
				maximizeListener.actionPerformed(new ActionEvent(this, 0, "Minimize"));
		}
		else
		{
			maximizeSize();
			if (maximizeListener != null)
				maximizeListener.actionPerformed(new ActionEvent(this, 0, "Maximize"));
		}
	}//GEN-LAST:event_jDisclosureButtonActionPerformed

	private void jPhotoLabelMouseClicked(MouseEvent evt)//GEN-FIRST:event_jPhotoLabelMouseClicked
	{//GEN-HEADEREND:event_jPhotoLabelMouseClicked
		// Substituting the image is offered only in development mode; in other modes a photo click
		// does nothing.
		if (IOUtilities.isDevelopment())
		{
			// Click on the photo to substitute the Wikipedia image
			String s = (String)JOptionPane.showInputDialog(this, "Provide an alternative substitute\nURL for the Wikipedia image:\n", "Substitute URL", JOptionPane.PLAIN_MESSAGE,
				new ImageIcon(getClass().getResource("/org/cymetix/manager/resource/collection/wikipedia.png")), null, null);
			if ((s == null) || (s.isEmpty()))
				return;
			if (!s.startsWith("https://") || !(s.contains("wikipedia.org") || s.contains("wikimedia.org")))
			{
				JOptionPane.showMessageDialog(this, "Invalid URL.", "Web Page Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			try
			{
				// Writes the new URL into the current view, records it for the selected object
				// through WikiSynopsis.image, then reruns setData so the photo reloads; any
				// failure on the way, including a malformed URL, shows the same message.
				data.wikiImage = new URL(s);
				WikiSynopsis.image(selectedObject, data.wikiImage);
				setData(data);
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(this, "Invalid URL.", "Web Page Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}//GEN-LAST:event_jPhotoLabelMouseClicked

	private void jPrimeCiteButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_jPrimeCiteButtonActionPerformed
	{//GEN-HEADEREND:event_jPrimeCiteButtonActionPerformed
		try
		{
			// OpenStreetMap citations open the position currently shown in the main display rather
			// than a stored URL, and always in the external browser; radians become degrees, e.g.
			// a latitude of 0.7 rad is written as about 40.1.
			if (data.primaryCite.cite.equals("OpenStreetMap"))
			{
				DisplayPosition dp = ApplicationFrame.getApplicationFrame().getDisplay().getDisplayPosition();
				IOUtilities.loadURLInExternalWebBrowser(new URL("https://www.openstreetmap.org/#map="+dp.getZoomAsTileZoomLevel()+"/"+Math.toDegrees(dp.getLatitude())+"/"+Math.toDegrees(dp.getLongitude())));
			}
			else if (EditorPolicy.OpenWebpagesInExternalBrowser.isPolicy())
				IOUtilities.loadURLInExternalWebBrowser(new URL(data.primaryCite.url));
			else
				SidebarActions.getSidebar().setSidebarPane((new HTMLSidebar(new URL(data.primaryCite.url))));
		}
		catch (IOException ioe)
		{
			JOptionPane.showMessageDialog(this, "Could not open the web page:\n"+ioe.getMessage(), "Web Page Error", JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_jPrimeCiteButtonActionPerformed

	/**
	 * The disclosure handler never reads its event argument, so passing null is accepted.
	 */
	private void jLabel2MouseClicked(MouseEvent evt)//GEN-FIRST:event_jLabel2MouseClicked
	{//GEN-HEADEREND:event_jLabel2MouseClicked
		// Toggle size
		jDisclosureButtonActionPerformed(null);
	}//GEN-LAST:event_jLabel2MouseClicked
	
	
	// <editor-fold defaultstate="collapsed" desc="RRDataViewer">

	private RRObject selectedObject = null;
	@Override
	public RRObject getObject()
	{
		return selectedObject;
	}

	@Override
	public final void setObject(final RRObject o)
	{
		// An identity check: selecting the same object again skips rebuilding the CitationView and
		// restarting the image download.
		if (o == selectedObject)
			return; // no op

		selectedObject = o;
		// A null object clears the selection but leaves the previous data and widgets shown.
		if (o != null)
			setData(new CitationView(o));
		repaint();
	}

	/**
	 * For callers that already hold a CitationView; it reapplies the view even when the object is
	 * unchanged.
	 */
	void setObject(final RRObject o, CitationView citationView) {
		/*no check whether the object is the same*/
		selectedObject = o;
		setData(citationView);
		repaint();
	}
	@Override
	public Class<? extends Relationship> getAggregateRelationship()
	{
		// No aggregate relationship is kept; setAggregateRelationship ignores the type and only
		// selects the object.
		return null; // not supported
	}

	@Override
	public void setAggregateRelationship(RRObject o, Class<? extends Relationship> rtype)
	{
		setObject(o);
	}

	/**
	 * The date has no effect on this pane.
	 */
	@Override
	public void updateData(CalendarDate date)
	{
	}
	
	// </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="RRDataViewerMiniPane">
	
	@Override
	public void minimizeSize()
	{
		// Hides every row except the icon, title and disclosure button.
		jSummaryTextScrollPane.setVisible(false);
		jPhotoLabel.setVisible(false);
		jPrimeCiteButton.setVisible(false);
		jWikiCiteButton.setVisible(false);
		jOtherCiteLabel.setVisible(false);
		// size adjust
		jDisclosureButton.setIcon(disclosure_icon_closed);
		// Locks preferred, minimum and maximum sizes to 280x36 so the parent layout cannot stretch
		// the collapsed pane.
		setPreferredSize(new Dimension(280, 36));
		setSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());
		// Lays out at once instead of waiting for a later validation pass.
		getLayout().layoutContainer(this);

	}

	@Override
	public void normalSize()
	{
		jSummaryTextScrollPane.setVisible(true);
		// keep photo panel at 290px max width
		jPhotoLabel.setPreferredSize(new Dimension(Math.min(jPhotoLabel.getWidth(), 290), Math.min(jPhotoLabel.getIcon() != null ? jPhotoLabel.getIcon().getIconHeight() : 0, 200)));
		jPhotoLabel.setVisible(hasWikiImage);
		jPrimeCiteButton.setVisible(hasPrimary);
		jWikiCiteButton.setVisible(data.wikiLink != null);
		jOtherCiteLabel.setVisible(hasOther);
		// size adjust
		jDisclosureButton.setIcon(disclosure_icon_closed);
		// 55 pixels plus 15 for each visible link row: both links give 85, neither gives 55; the
		// maximum of 400 leaves room to grow.
		setPreferredSize(new Dimension(295, 55 + (data.wikiLink != null ? 15 : 0) + (hasPrimary ? 15 : 0)));
		setSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
		setMaximumSize(new Dimension(295, 400));
		getLayout().layoutContainer(this);
	}

	@Override
	public void maximizeSize()
	{
		jSummaryTextScrollPane.setVisible(true);
		// keep photo panel at 290px max width
		jPhotoLabel.setPreferredSize(new Dimension(Math.min(jPhotoLabel.getWidth(), 290), jPhotoLabel.getIcon() != null ? jPhotoLabel.getIcon().getIconHeight() : 0));
		jPhotoLabel.setVisible(hasWikiImage);
		jPrimeCiteButton.setVisible(hasPrimary);
		jWikiCiteButton.setVisible(data.wikiLink != null);
		jOtherCiteLabel.setVisible(hasOther);
		// size adjust
		jDisclosureButton.setIcon(disclosure_icon_open);
		// Asks for 800 pixels high but accepts anything from 120 to 2000.
		setPreferredSize(new Dimension(295, 800));
		setSize(getPreferredSize());
		setMinimumSize(new Dimension(295, 120));
		setMaximumSize(new Dimension(295, 2000));
		getLayout().layoutContainer(this);

	}

	private ActionListener maximizeListener = null;
	@Override
	public void addMaximizeListener(final ActionListener listener)
	{
		// Replaces any listener already registered.
		maximizeListener = listener;
	}

	@Override
	public void removeMaximizeListener(ActionListener listener)
	{
		maximizeListener = null;
	}

	private SidebarListener editListener = null;
	@Override
	public void addEditListener(final SidebarListener listener)
	{
		editListener = listener;
	}

	@Override
	public void removeEditListener(SidebarListener listener)
	{
		editListener = null;
	}
	
	// </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="CitationView configuration">
	
	private CitationView data = null;
	@Override
	public void setData(final CitationView dataview)
	{
		// Stored first because normalSize, maximizeSize and the deferred task below read the
		// field; the deferred task reads it when it runs, so a newer setData before then changes
		// what it sees.
		data = dataview;

		String primaryciteText = "";
		boolean primaryCiteTextAddToOtherCiteLabel = false;
		hasPrimary = false;
		// Names longer than 100 characters are cut to their first 100, e.g. a 150-character name
		// keeps characters 0 to 99.
		if (data.primaryCite != null && data.primaryCite.name != null)
		{
			primaryciteText = data.primaryCite.name.length() < 100 ? data.primaryCite.name : data.primaryCite.name.substring(0, 100);
			// Only a primary citation with both a name and a URL becomes a link; a name without a
			// URL is moved into the other-citations label instead.
			if (data.primaryCite.url != null)
			{
				jPrimeCiteButton.setText("<html><body><u>%s</u>".formatted(primaryciteText));
				hasPrimary = true;
			}
			else
			{
				// no URL, set non-visible
				jPrimeCiteButton.setVisible(false);
				primaryCiteTextAddToOtherCiteLabel = true;
			}
		}
		jPrimeCiteButton.setVisible(hasPrimary);

		hasOther = false;
		
		// citation count
		if (data.citations != null)
		{
			// The primary citation and the Wikipedia link are subtracted because each has its own
			// row, e.g. 8 citations with both present read "Plus 6 other citations", and 2 with
			// only the link read "Plus 1 other citation".
			final int citeoffset =
					  (data.primaryCite != null ? 1 : 0)
					+ (data.wikiLink != null    ? 1 : 0);
			jOtherCiteLabel.setText("<html><body>%s Plus %d other citation%s".formatted(primaryCiteTextAddToOtherCiteLabel ? primaryciteText : "", Math.max(0, data.citations.size() - citeoffset), data.citations.size() - citeoffset > 1 ? "s":""));
			// With neither a primary citation nor a Wikipedia link the words "Plus" and "other "
			// are removed, so 3 citations read "3 citations".
			if (data.wikiLink == null && data.primaryCite == null)
				jOtherCiteLabel.setText(jOtherCiteLabel.getText().replace("Plus","").replace("other ",""));
			// Set whenever a citation list exists, even an empty one.
			hasOther = true;
		}
		jOtherCiteLabel.setVisible(hasOther);
		
		// wikipedia links
		jWikiCiteButton.setVisible(data.wikiLink != null);
		
		// wikipedia text
		jSummaryTextLabel.setVisible(true);
		// The old summary is cleared and collapsed at once so it is not shown while the deferred
		// task waits.
		jSummaryTextLabel.setText("");
		jSummaryTextLabel.setPreferredSize(new Dimension(jSummaryTextLabel.getWidth(),0));
		
		// wikimedia image
		jPhotoLabel.setIcon(null);
		// The old photo is cleared and collapsed at once so it is not shown while the new one
		// downloads.
		jPhotoLabel.setPreferredSize(new Dimension(jPhotoLabel.getWidth(),0));
		// Each call takes a new number; a download whose number is no longer current is dropped,
		// e.g. call A takes 5, call B takes 6, and A's late result sees 5 != 6 and returns. The
		// increment and the checks rely on setData running on the event thread.
		final int photoGeneration = ++photoLoadGeneration;
		if (data.wikiImage != null)
		{
			// Download and set image in the background and modify sidebar
			hasWikiImage = true;
			// Captured in a local so the thread loads this call's URL even if data.wikiImage is
			// later replaced.
			final URL wikiImage = data.wikiImage;
			Thread.ofVirtual().start(() -> {
				try
				{
					// Requests the 330-pixel thumbnail, scales it to 290 wide keeping the aspect
					// ratio (height -1), then crops it to at most 300 high.
					final BufferedImageWrapper image_raw = IOUtilities.loadURLAsImage(wikimediaThumbnail330px(wikiImage));
					Image image = image_raw.getScaledInstance(290, -1, Image.SCALE_FAST);
					// guess enclosing box is 300px
					image = cropImageHeight(image, 300);
					ImageIcon icon = new ImageIcon(image);
					SwingUtilities.invokeLater(() -> {
						if (photoGeneration != photoLoadGeneration)
							return;
						jPhotoLabel.setIcon(icon);
						// Shown height is capped at 200 until maximizeSize sets the full icon
						// height.
						jPhotoLabel.setPreferredSize(new Dimension(jPhotoLabel.getWidth(), Math.min(icon.getIconHeight(), 200)));
						jPhotoLabel.setVisible(true);
					});
				}
				catch (Exception ex)
				{
					// The supplier builds the message only when INFO records are logged.
					log.info(() -> wikipediaImageLoadFailure(wikiImage, ex));
					SwingUtilities.invokeLater(() -> {
						// Hides the photo only if no newer load has started since.
						if (photoGeneration == photoLoadGeneration)
							jPhotoLabel.setVisible(false);
					});
				}
			});
		}
		else
			jPhotoLabel.setVisible(false);
		
		// various wikipedia... this probably needs to happen after all dimensions set
		SwingUtilities.invokeLater(() -> {
			// Summaries of 10 characters or fewer are treated as absent.
			if (data.wikiSummary != null && data.wikiSummary.length() > 10)
			{
				jSummaryTextScrollPane.setVisible(true);
				// Appends a grey "Wikipedia" attribution after the text.
				jSummaryTextLabel.setText("<html><body>" + data.wikiSummary + " <span style=\"color:#999999\">Wikipedia</span>");
				// The HTML view wraps at the pane's width less a scroll bar and reports the height the
				// wrapped text needs. The zero width lets the label follow the viewport's width.
				javax.swing.text.View summaryView = (javax.swing.text.View) jSummaryTextLabel.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
				summaryView.setSize(jSummaryTextScrollPane.getWidth() - jSummaryTextScrollPane.getVerticalScrollBar().getPreferredSize().width, 0);
				// Rounds the fractional span up so the last wrapped line is not clipped.
				jSummaryTextLabel.setPreferredSize(new Dimension(0, (int) Math.ceil(summaryView.getPreferredSpan(javax.swing.text.View.Y_AXIS))));
				// The pane fits short text and stops at 150 pixels, e.g. 90 pixels of wrapped text
				// gives a 90-pixel pane, 400 gives 150 with a scroll bar.
				if (jSummaryTextLabel.getPreferredSize().height < 150)
					jSummaryTextScrollPane.setPreferredSize(new Dimension(jSummaryTextScrollPane.getPreferredSize().width, jSummaryTextLabel.getPreferredSize().height));
				else
					jSummaryTextScrollPane.setPreferredSize(new Dimension(jSummaryTextScrollPane.getPreferredSize().width, 150));
				// A null maximum restores the pane's computed maximum after an earlier zero cap.
				jSummaryTextScrollPane.setMaximumSize(null);
			}
			else
			{
				// Zero preferred and maximum heights plus hiding collapse the summary's grid row
				// entirely.
				jSummaryTextScrollPane.setPreferredSize(new Dimension(jSummaryTextScrollPane.getPreferredSize().width, 0));
				jSummaryTextScrollPane.setMaximumSize(new Dimension(jSummaryTextScrollPane.getPreferredSize().width, 0));
				jSummaryTextScrollPane.setVisible(false);
			}

			// Collapses only when there is no image URL and the summary is null or empty; a
			// 5-character summary is hidden above yet does not trigger a collapse.
			if (data.wikiImage == null
					&& (data.wikiSummary == null || data.wikiSummary.isEmpty())
					&& !interlock_sizechange)
			{
				// Resize sidebar down to minimal size *if* no resize is in progress *and* if it has no wiki image or summary
				interlock_sizechange = true;
				minimizeSize();
				// Notifies the maximize listener only when one is registered.
				if (maximizeListener != null)
					maximizeListener.actionPerformed(new ActionEvent(this, 0, "Minimize"));
				interlock_sizechange = false;
			}
			// A final layout pass after all visibility and size changes above.
			getLayout().layoutContainer(this);
		});
	}
	
	/** For preventing re-entrant calls to size adjust due to events being fired off in setData() to size adjust pane. */
	private static boolean interlock_sizechange = false;

	@Override
	public CitationView getData()
	{
		return data;
	}
	
	private static URL wikimediaThumbnail330px(URL wikiImage) throws IOException
	{
		final String wikiImageText = wikiImage.toString();
		// URLs outside the Commons thumbnail path are returned unchanged.
		if (!wikiImageText.contains("upload.wikimedia.org/wikipedia/commons/thumb/"))
		{
			return wikiImage;
		}

		// Rewrites the first width segment only, e.g. ".../Foo.jpg/250px-Foo.jpg" becomes
		// ".../Foo.jpg/330px-Foo.jpg".
		return new URL(wikiImageText.replaceFirst("/\\d+px-", "/330px-"));
	}

	private static String wikipediaImageLoadFailure(URL wikiImage, Exception ex)
	{
		String path = wikiImage.getPath();
		// The last path segment is percent-decoded as UTF-8, e.g. "Caf%C3%A9.jpg" becomes
		// "Café.jpg".
		String filename = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
		String message = ex.getMessage();
		// Any text from " body=" onward is cut off so only the status part of the message is
		// logged; a null or blank message is left out of the log line.
		int responseBodyIndex = message == null ? -1 : message.indexOf(" body=");
		if (responseBodyIndex >= 0)
			message = message.substring(0, responseBodyIndex);

		return "Wikipedia image could not be loaded: " + filename
			+ (message == null || message.isBlank() ? "" : " (" + message + ")");
	}

	private static Image cropImageHeight(Image image, int maxHeight)
	{
		// ImageIcon waits for the image to load, so its width and height are known before
		// comparing.
		ImageIcon icon = new ImageIcon(image);
		if (icon.getIconHeight() <= maxHeight)
			return image;

		// Drawn into an ARGB BufferedImage because getSubimage needs one and the scaled image is a
		// plain Image.
		BufferedImage buffered
			= new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = buffered.createGraphics();
		graphics.drawImage(icon.getImage(), 0, 0, null);
		graphics.dispose();

		// Keeps a window one third down the excess, e.g. 450 high with a maximum of 300 gives an
		// excess of 150 and rows 50 to 349.
		int cropTop = (icon.getIconHeight() - maxHeight) / 3;
		return buffered.getSubimage(0, cropTop, icon.getIconWidth(), maxHeight);
	}
	
	private CalendarDate markedDate = null;
	@Override
	public void setMarkDate(CalendarDate date)
	{
		markedDate = date;
	}
	
	/**
	 * Set by setData and read by normalSize and maximizeSize to restore row visibility after
	 * minimizeSize hid the rows.
	 */
	private boolean hasPrimary = false;
	private boolean hasOther = false;
	private boolean hasWikiImage = false;
	/**
	 * Changed only by setData; see the generation check there.
	 */
	private int photoLoadGeneration = 0;
	/**
	 * True means setData found an image URL, not that the download succeeded.
	 */
	public boolean hasWikiImage()
	{
		return hasWikiImage;
	}
	
	// </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="SelectionListener (RRDataViewerPane)">
	
	private SelectionListener selectionListener = null;
	@Override
	public void addSelectionListener(SelectionListener listener)
	{
		// Replaces any listener already registered.
		selectionListener = listener;
	}

	@Override
	public void removeSelectionListener(SelectionListener listener)
	{
		selectionListener = null;
	}
	
	// </editor-fold>
	
	
	//GEN-BEGIN:variables
    // Variables declaration - do not modify
    private javax.swing.JButton jDisclosureButton;
    /**
     * jLabel1 shows the citation icon beside the title; jLabel2 is the "Citations" title whose
     * click toggles the size.
     */
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jOtherCiteLabel;
    private javax.swing.JLabel jPhotoLabel;
    private javax.swing.JButton jPrimeCiteButton;
    private javax.swing.JLabel jSummaryTextLabel;
    private javax.swing.JScrollPane jSummaryTextScrollPane;
    private javax.swing.JButton jWikiCiteButton;
    // End of variables declaration//GEN-END:variables
}
