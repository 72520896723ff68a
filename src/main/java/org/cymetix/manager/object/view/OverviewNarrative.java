/*
 * Shows an overview of one object: a list of text lines for the display's current year beside a
 * framed picture, plus a label and a button that both open the object's encyclopedia article in
 * the external browser. setObject stores the object, rebuilds the text list and starts a
 * background thread that reads the article's wikitext and its file page to find an image, falling
 * back to the object type's icon. addNotify fetches the application's display position and
 * registers a change listener on it, so the list is rebuilt when the date changes. removeNotify
 * unregisters that listener. Until the panel is attached, dp is null and setObject installs an
 * empty list.
 */
package org.cymetix.manager.object.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.imageio.IIOException;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;

@SuppressWarnings("serial")
public final class OverviewNarrative extends JPanel {

	/**
	 * Leaves object null, so the list keeps the fixed sample lines from initComponents and no
	 * image thread is started.
	 */
	public OverviewNarrative() {
		initComponents();
	}

	public OverviewNarrative(RRObject object) {
		initComponents();
		// The viewport is made transparent so the panel background shows behind the list.
		// setObject runs before addNotify, so dp is still null here and the list is set to an
		// empty model until a later date change rebuilds it.
		jScrollPane1.getViewport().setOpaque(false);
		setObject(object);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The display position is looked up again on every attach. removeNotify must unregister
		// from this same instance, which is why it is kept in the dp field.
		dp = ApplicationFrame.getApplicationFrame().getDisplay()
				.getDisplayPosition();
		dp.addChangeListener(dp_listener);
	}

	@Override
	public void removeNotify() {
		// Relies on addNotify having run first and set dp.
		dp.removeChangeListener(dp_listener);
		super.removeNotify();
	}

	/**
	 * Lays out the scroll pane holding the text list in cell (0,0) with weight 2, so it takes the
	 * extra space. The fixed-size picture frame sits in cell (1,0), anchored top right. Inside the
	 * frame, the link label is at row 0 and the image label at row 1, spanning two columns.
	 */
	private void initComponents() {

		jScrollPane1 = new JScrollPane();
		jNewsItemList = new JList<String>();
		jPanel1 = new JPanel();
		jImageLabel = new JLabel();
		jArticleLinkLabel = new JLabel();
		jArticleButton = new JButton();

		setLayout(new GridBagLayout());

		jScrollPane1.setBackground(UIManager.getDefaults().getColor(
				"Panel.background"));
		jScrollPane1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jScrollPane1
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// With both scroll bars disabled, lines beyond the visible area are clipped rather than
		// scrolled.
		jScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		jScrollPane1.setOpaque(false);

		jNewsItemList.setBackground(UIManager.getDefaults().getColor(
				"Panel.background"));
		// Fixed sample lines shown until initNewsItems installs a model built from the object.
		jNewsItemList.setModel(new AbstractListModel() {
			String[] strings = {
					"News for this object for this year",
					"- Running Reality is working from very little data (Help...)",
					"- So its interpolation algorithms are mostly guessing.",
					"- The London fire was in 1666.",
					"- But that's irrelevant to this object!" };

			public int getSize() {
				return strings.length;
			}

			public Object getElementAt(int i) {
				return strings[i];
			}
		});
		jNewsItemList.setMaximumSize(new java.awt.Dimension(600, 85));
		jNewsItemList.setOpaque(false);
		jScrollPane1.setViewportView(jNewsItemList);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 2;
		gridBagConstraints.weighty = 2;
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		add(jScrollPane1, gridBagConstraints);

		jPanel1.setBackground(new Color(102, 102, 102));
		jPanel1.setBorder(BorderFactory.createLineBorder(new Color(51, 51, 51),
				2));
		jPanel1.setMinimumSize(new Dimension(300, 300));
		jPanel1.setPreferredSize(new Dimension(350, 350));
		jPanel1.setLayout(new GridBagLayout());

		jImageLabel.setForeground(new Color(204, 204, 204));
		jImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// This text stays until the image thread clears it and sets the icon.
		jImageLabel.setText("Loading...");
		jImageLabel.setPreferredSize(new java.awt.Dimension(350, 350));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1d;
		gridBagConstraints.insets = new Insets(0, 4, 4, 4);
		jPanel1.add(jImageLabel, gridBagConstraints);

		jArticleLinkLabel.setFont(new java.awt.Font("Lucida Grande", 0, 10));
		jArticleLinkLabel.setForeground(new java.awt.Color(0, 102, 255));
		jArticleLinkLabel.setIcon(new ImageIcon(getClass().getResource(
				"/org/cymetix/manager/palette/iconset2/tag_blue.png"))); // NOI18N
		jArticleLinkLabel
				.setText("Open article @ http://wikipedia.org ");
		jArticleLinkLabel.setBorder(javax.swing.BorderFactory
				.createEtchedBorder());
		jArticleLinkLabel.setCursor(new java.awt.Cursor(
				java.awt.Cursor.HAND_CURSOR));
		jArticleLinkLabel.setOpaque(true);
		// A mouse listener makes the label act as a link. It does the same thing as the button's
		// action.
		jArticleLinkLabel
				.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mouseClicked(java.awt.event.MouseEvent evt) {
						jArticleLinkLabelMouseClicked(evt);
					}
				});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
		jPanel1.add(jArticleLinkLabel, gridBagConstraints);

		jArticleButton
				.setIcon(new ImageIcon(getClass().getResource(
						"/org/cymetix/manager/palette/iconset2/tag_blue.png")));
		jArticleButton.setText("Open article");
		jArticleButton.setFocusCycleRoot(true);
		jArticleButton.setRolloverEnabled(true);
		jArticleButton
				.setRolloverIcon(new ImageIcon(getClass().getResource(
						"/org/cymetix/manager/palette/iconset2/tag_blue_add.png")));
		jArticleButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jArticleButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		jPanel1.add(jArticleButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(jPanel1, gridBagConstraints);
	}

	/**
	 * Appends the object's name to the article base URL and asks IOUtilities to open it. An
	 * IOException, which includes MalformedURLException, is shown in an error dialog instead of
	 * being thrown.
	 */
	private void jArticleLinkLabelMouseClicked(MouseEvent evt) {
		try {
			IOUtilities
					.loadURLInExternalWebBrowser(new URL("http://en.wikipedia.org/wiki/" +
					getObject().name()));
		} catch (IOException ioe) {
			JOptionPane
					.showMessageDialog(
							this,
							"Could not open the web page:\n" +
									ioe.getMessage(),
							"Web Page Error",
							JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Has the same body as the link label handler, so the two must be changed together.
	 */
	private void jArticleButtonActionPerformed(ActionEvent evt) {
		try {
			IOUtilities
					.loadURLInExternalWebBrowser(new URL("http://en.wikipedia.org/wiki/" +
					getObject().name()));
		} catch (IOException ioe) {
			JOptionPane
					.showMessageDialog(
							this,
							"Could not open the web page:\n" +
									ioe.getMessage(),
							"Web Page Error",
							JOptionPane.ERROR_MESSAGE);
		}
	}

	// Variables declaration - do not modify
	private JButton jArticleButton;
	private JLabel jArticleLinkLabel;
	private JLabel jImageLabel;
	private JList jNewsItemList;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;

	// End of variables declaration

	DisplayPosition dp = null;

	/**
	 * Compared by reference in setObject, so an equal but distinct object still triggers a
	 * rebuild.
	 */
	private RRObject object;

	public RRObject getObject() {
		return object;
	}

	/**
	 * Passing the object already held returns at once, so no second image thread is started. A
	 * null object clears the list to an empty model and starts no thread.
	 */
	public void setObject(RRObject object) {
		if (this.object == object)
			return;
		this.object = object;
		initNewsItems();
		initWikiLinks();
	}

	/**
	 * Makes up to three attempts to fetch an article image, stopping early on success or on an
	 * exception that is not on the retry list. Whatever icon is held when the loop ends is shown.
	 */
	private void initWikiLinks() {
		Thread worker = new Thread() {
			public void run() {
				boolean tryAgain = true;
				int tryAttempts = 0;
				// The type icon is the result if every attempt fails.
				ImageIcon icon = new ImageIcon(getObject().type().icon());
				while (tryAgain && tryAttempts < 3) {
					try {
						tryAttempts++;
						// Spaces in the name become underscores, and action=edit returns the
						// page's raw wikitext, where the infobox image is a plain "|image = ..."
						// line.
						URL pageURL = new URL("http://en.wikipedia.org/w/index.php?title=" +
								getObject().name().toString().replace(" ",
										"_") +
								"&action=edit");
						String pageHTML = IOUtilities
								.loadURLAsString(pageURL);

						// Takes the text between the first "=" after "|image" and the end of that
						// line. For example, "|image = Old Bridge.jpg" gives "Old Bridge.jpg", and
						// after the space replacement it becomes "Old_Bridge.jpg".
						int imageIndex01 = pageHTML.indexOf("|image");
						int imageIndex02 = pageHTML.indexOf('=',
								imageIndex01) + 1;
						int imageIndex03 = pageHTML.indexOf('\n',
								imageIndex02);
						String imageFilename = pageHTML.substring(
								imageIndex02, imageIndex03).trim();
						imageFilename = imageFilename.replace(" ", "_");
						// Drops a namespace prefix, keeping only the text after the first colon.
						if (imageFilename.indexOf(':') > 0)
							imageFilename = imageFilename
									.substring(imageFilename.indexOf(':') + 1);
						if (imageFilename.indexOf('|') > 0)
							imageFilename = imageFilename.substring(0,
									imageFilename.indexOf('|') - 1);

						// Looks up the file description page. There the image URL is the first src
						// attribute after the fullImageLink marker, and the +5 skips the five
						// characters of src=".
						URL imageURL = new URL("http://en.wikipedia.org/wiki/File:" +
								imageFilename);
						String imageHTML = IOUtilities
								.loadURLAsString(imageURL);

						int imageIndex11 = imageHTML
								.indexOf("class=\"fullImageLink\"");
						int imageIndex12 = imageHTML.indexOf(
								"src=\"",
								imageIndex11) + 5;
						int imageIndex13 = imageHTML.indexOf('\"',
								imageIndex12);
						URL imageURL2 = new URL(imageHTML.substring(
								imageIndex12,
								imageIndex13).trim());
						BufferedImage image = IOUtilities
								.loadURLAsImage(imageURL2);
						// Scales wide images down to 400 pixels. A height of -1 keeps the aspect
						// ratio, so an 800x600 image becomes 400x300.
						if (image.getWidth() > 400)
							icon = new ImageIcon(image.getScaledInstance(400,
									-1, Image.SCALE_SMOOTH));
						else
							icon = new ImageIcon(image);

						break;
					} catch (Exception e) {
						// Retries only on an unknown host, an image read error, or a message
						// containing HTTP code 400 or "no protocol:". Any other exception ends the
						// loop with the current icon.
						if (e instanceof UnknownHostException ||
								e instanceof IIOException ||
								e.toString().contains("code: 400") ||
								e.toString().contains("no protocol:"))
							tryAgain = true;
						else
							tryAgain = false;
					}
				}
				// Clears "Loading..." and revalidates the parent so the new icon size takes
				// effect. Any exception here, such as a null parent after the panel is detached,
				// is ignored.
				try {
					jImageLabel.setText("");
					jImageLabel.setIcon(icon);
					getParent().validate();
					getParent().repaint();
				} catch (Exception e) {
				}
			}
		};
		// The thread is always built but only started when there is an object.
		if (object != null)
			worker.start();
	}

	/**
	 * Cleared and refilled on every rebuild. The installed list model reads this list directly
	 * rather than a copy.
	 */
	private ArrayList<String> newsItems = new ArrayList<String>();

	/**
	 * Rebuilds the lines only when both object and dp are set. Otherwise it installs an empty
	 * model. On any exception the stack trace is printed and the list keeps whatever model it
	 * already had.
	 */
	private void initNewsItems() {
		if (object != null && dp != null) {
			newsItems.clear();
			try {
				// Basic introduction stuff:
				if (getObject().name().hasOtherSpellings()) {
					// Each alternative spelling is followed by a space, so spellings "A" and "B"
					// end the line with "A B ".
					String newsItem = "This " +
							getObject().type().shortName().toLowerCase() +
							" is known as " + getObject().name() +
							", but it has also been known as ";

					for (String spelling : getObject().name()
							.getOtherSpellings())
						newsItem += spelling + " ";

					newsItems.add(newsItem);
				} else {
					newsItems.add(getObject().name() +
							" is a " +
							getObject().type()
									.shortName().toLowerCase() +
							".");
				}

				newsItems.add("");
				newsItems.add("News for " +
						getObject().name() + " for the year " +
						dp.getCalendarDate().getYear() + ":");
				// stateOn is only called for dates on which the object exists.
				if (getObject().existsOn(dp.getCalendarDate())) {
					org.cymetix.api.object.State s_now = getObject()
							.stateOn(dp.getCalendarDate());

					// The result of each aggregate relationship call is discarded. Only
					// relationship types whose call throws produce a line, for example "- On this
					// date, the X can not be determined."
					for (Class<? extends Relationship> rtype : s_now.type()
							.relationships()) {
						try {
							s_now.getAggregateRelationship(rtype);
						} catch (final Exception e) {
							newsItems.add("- On this date, the " +
									rtype.getSimpleName() +
									" can not be determined.");
						}
					}
					newsItems.add("- No other specific news items this year.");
				} else {
					newsItems.add("- " + getObject().name() +
							" does not exist this year.");
				}
				newsItems.add("");
				newsItems.add("Other information about " +
						getObject().name() + ":");
				newsItems.add("- Running Reality is working from very little data,");
				newsItems.add("  so its interpolation algorithms are mostly guessing.");

				// A new model is installed on each rebuild so the list repaints with the refilled
				// lines.
				jNewsItemList.setModel(new AbstractListModel() {
					public int getSize() {
						return newsItems.size();
					}

					public Object getElementAt(int i) {
						return newsItems.get(i);
					}
				});
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} else {
			jNewsItemList.setModel(new DefaultListModel<String>());
		}
	}

	/**
	 * Remembers the last date it saw, so events that leave the date equal do not rebuild the list.
	 * The first event always rebuilds, because date starts null.
	 */
	private ChangeListener dp_listener = new ChangeListener() {
		private CalendarDate date = null;

		@Override
		public void stateChanged(ChangeEvent e) {
			if (date == null || !date.equals(dp.getCalendarDate())) {
				OverviewNarrative.this.initNewsItems();
			}
			// Stored after the comparison on every event, whether or not a rebuild happened.
			date = dp.getCalendarDate();
		}

	};
}
