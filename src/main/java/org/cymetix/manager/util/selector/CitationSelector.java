package org.cymetix.manager.util.selector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.cymetix.api.data.Citation;
import org.cymetix.api.world.CitationDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.object.view.list.CitationCellRenderer;
import org.cymetix.manager.sidebar.CitationDetailsViewer;
import org.cymetix.manager.util.CitationCreator;
import org.cymetix.manager.util.UIReference;

/**
 * An editable control that allows the designer to establish a link between a
 * single {@link Citation} and the object being edited. A quick lookup of the
 * citation is hyperlinked for the designer's reference.
 */
public final class CitationSelector extends JPanel {

	/**
	 * Create a new CitationSelector and by default select the most recently
	 * used Citation from the database.
	 */
	public CitationSelector() {
		this( true );
	}

	/** Whether the most recently used citation is selected automatically; if the
	 * 'Recent' list is empty, the 'General Knowledge' citation is selected. */
	private boolean selectRecentCitation;

	/**
	 * Create a new CitationSelector.
	 *
	 * @param selectRecentCitation if <code>true</code>, selects the most recent
	 * Citation (if any) upon first instantiation. If <code>false</code>,
	 * initially selects a null Citation - calls to {@link #getCitation()} will
	 * return null until the user explicitly picks one.
	 */
	public CitationSelector( boolean selectRecentCitation ) {

		this.selectRecentCitation = selectRecentCitation;
		initComponents();

		// The tree has to be built before setCitation below, because setCitation looks up the tree
		// path of the initial citation.
		initCitations();
		jTitleLabel.setIcon( UIReference.ICON_CITATION );
		jSelectorTree.setModel( citationModel );
		jSelectorTree.setCellRenderer( new CitationCellRenderer() );

		jPopup.add( jSelectorPanel );
		jPopup.addPopupMenuListener( new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible( final PopupMenuEvent evt ) {
				// The tree gets focus so the list can be navigated with the keyboard as soon as it
				// opens.
				jSelectorTree.requestFocus();
			}

			@Override
			public void popupMenuWillBecomeInvisible( final PopupMenuEvent evt ) {
				// The button is untoggled whenever the popup hides, so the next click produces
				// SELECTED again and reopens it.
				jSelectorToggleButton.setSelected( false );
			}

			@Override
			public void popupMenuCanceled( final PopupMenuEvent evt ) {
				jSelectorToggleButton.setSelected( false );
			}

		} );

		// In explicit mode the selector starts empty. Otherwise it takes the most recent citation,
		// falling back to "General Knowledge" when the recent list is empty.
		if( ! this.selectRecentCitation ) {

			setCitation( null );

		} else {

			if( RecentCitations.isEmpty() ) {
				setCitation( Citation.lookup( "General Knowledge" ) );
			} else {
				setCitation( RecentCitations.getMostRecent() );
			}

		}

		recentCitationsListener = (e) -> initCitations();

		// The rebuild is deferred to the event thread. The recent citation is reselected only
		// while auto-selection is on, so after requireExplicitCitation a database change keeps the
		// current selection.
		citationDatabaseListener = (evt) -> SwingUtilities.invokeLater( () -> {

			initCitations();

			if( this.selectRecentCitation && ! RecentCitations.isEmpty() ) {
				setCitation( RecentCitations.getMostRecent() );
			}

		} );

	}

	/** The recent list and the database are listened to only while this selector is displayed. */
	private final ChangeListener recentCitationsListener;
	private final ChangeListener citationDatabaseListener;
	private CitationDatabase listenedDatabase;

	@Override
	public void addNotify() {
		super.addNotify();
		RecentCitations.addListener( recentCitationsListener );
		listenedDatabase = Directory.getCurrentWorld().citationDatabase();
		listenedDatabase.addChangeListener( citationDatabaseListener );
	}

	@Override
	public void removeNotify() {
		RecentCitations.removeListener( recentCitationsListener );
		listenedDatabase.removeChangeListener( citationDatabaseListener );
		super.removeNotify();
	}

	/**
	 * Instruct this CitationSelector to always require the designer to explicitly pick a
	 * citation upon use. The currently selected citation, if any, is de-selected.
	 */
	public void requireExplicitCitation() {
		// Clearing the flag also stops database changes from reselecting the most recent citation.
		this.selectRecentCitation = false;
		setCitation( null );
	}

	/** Create UI elements. */
	private void initComponents() {

		jSelectorPanel = new JPanel();
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jSearchTextField = new JTextField();
		jSearchClear = new JButton();
		jScrollPane2 = new JScrollPane();
		jSelectorTree = new JTree();
		jTitleLabel = new JLabel();
		jDetailsButton = new JButton();
		jSelectorToggleButton = new JToggleButton();
		jLinkPanel = new JPanel();
		jURLLabel = new JLabel();
		jURLJumpButton = new JButton();
		filler1 = new Box.Filler( new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0) );

		jSelectorPanel.setMinimumSize( new Dimension(350, 250) );
		jSelectorPanel.setPreferredSize( new Dimension(400, 500) );
		jSelectorPanel.setLayout( new BorderLayout() );

		jPanel1.setLayout( new GridBagLayout() );

		jLabel1.setFont( new Font("Helvetica Neue", 1, 13) );
		jLabel1.setText( "Select citation:" );
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(6, 4, 6, 0);
		jPanel1.add( jLabel1, gridBagConstraints );

		jLabel2.setIcon( new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/063.png")) ); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 0, 0, 0);
		jPanel1.add( jLabel2, gridBagConstraints );

		jSearchTextField.setText( "Search" );
		jSearchTextField.addFocusListener( new FocusAdapter() {

			@Override
			public void focusGained( FocusEvent evt ) {
				jSearchTextFieldFocusGained( evt );
			}

			@Override
			public void focusLost( FocusEvent evt ) {
				jSearchTextFieldFocusLost( evt );
			}

		} );
		jSearchTextField.addMouseListener( new MouseAdapter() {

			@Override
			public void mouseClicked( MouseEvent evt ) {
				jSearchTextFieldMouseClicked( evt );
			}

		} );
		jSearchTextField.addKeyListener( new KeyAdapter() {

			@Override
			public void keyPressed( KeyEvent evt ) {
				jSearchTextFieldKeyPressed( evt );
			}

		} );
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 80;
		gridBagConstraints.insets = new Insets(6, 0, 6, 0);
		jPanel1.add( jSearchTextField, gridBagConstraints );

		jSearchClear.setIcon( new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png")) ); // NOI18N
		jSearchClear.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent evt ) {
				jSearchClearActionPerformed( evt );
			}

		} );
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 2;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.insets = new Insets(1, 0, 0, 6);
		jPanel1.add( jSearchClear, gridBagConstraints );

		jSelectorPanel.add( jPanel1, BorderLayout.NORTH );

		jSelectorTree.setFocusCycleRoot( true );
		jSelectorTree.addTreeSelectionListener( new TreeSelectionListener() {

			@Override
			public void valueChanged( TreeSelectionEvent evt ) {
				jSelectorTreeValueChanged( evt );
			}

		} );

		jScrollPane2.setViewportView( jSelectorTree );

		jSelectorPanel.add( jScrollPane2, BorderLayout.CENTER );

		setBorder( new LineBorder(new Color(212, 212, 212), 1, true) );
		setMinimumSize( new Dimension(250, 85) );
		setOpaque( false );
		setPreferredSize( new Dimension(300, 60) );
		setLayout( new GridBagLayout() );

		jTitleLabel.setFont( jTitleLabel.getFont().deriveFont(jTitleLabel.getFont().getStyle() | Font.BOLD, 12) );
		jTitleLabel.setForeground( new Color(51, 51, 51) );
		jTitleLabel.setIcon( new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset3/021.png")) ); // NOI18N
		jTitleLabel.setText( "Wikipedia" );
		jTitleLabel.addMouseListener( new MouseAdapter() {

			@Override
			public void mouseClicked( MouseEvent evt ) {
				jTitleLabelMouseClicked( evt );
			}

		} );
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 4, 8, 2);
		add( jTitleLabel, gridBagConstraints );

		jDetailsButton.setFont( new Font("Helvetica Neue", 0, 10) ); // NOI18N
		jDetailsButton.setText( "DETAILS" );
		jDetailsButton.setMargin( new Insets(2, 4, 2, 4) );
		jDetailsButton.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent evt ) {
				jDetailsButtonActionPerformed( evt );
			}

		} );
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipady = 4;
		add( jDetailsButton, gridBagConstraints );

		jSelectorToggleButton.setFont( new Font("Helvetica Neue", 0, 10) ); // NOI18N
		jSelectorToggleButton.setIcon( new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/popupmenu_action.png")) ); // NOI18N
		jSelectorToggleButton.setText( "SELECT" );
		jSelectorToggleButton.setHorizontalTextPosition( SwingConstants.LEADING );
		jSelectorToggleButton.setMargin( new Insets(0, 2, 0, 2) );
		jSelectorToggleButton.addItemListener( new ItemListener() {

			@Override
			public void itemStateChanged( ItemEvent evt ) {
				jSelectorToggleButtonItemStateChanged( evt );
			}

		} );
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(5, 4, 0, 4);
		add( jSelectorToggleButton, gridBagConstraints );

		jLinkPanel.setBorder( new LineBorder(new Color(229, 229, 229), 1, true) );
		jLinkPanel.setCursor( new Cursor(Cursor.HAND_CURSOR) );
		jLinkPanel.setMinimumSize( new Dimension(132, 32) );
		jLinkPanel.setOpaque( false );
		jLinkPanel.setLayout( new GridBagLayout() );

		jURLLabel.setFont( jURLLabel.getFont().deriveFont(11f) );
		jURLLabel.setForeground( new Color(0, 0, 204) );
		jURLLabel.setText( "http://wikipedia.org/..." );
		jURLLabel.setCursor( new Cursor(Cursor.HAND_CURSOR) );
		jURLLabel.addMouseListener( new MouseAdapter() {

			@Override
			public void mouseClicked( MouseEvent evt ) {
				jURLLabelMouseClicked( evt );
			}

		} );
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(1, 2, 1, 0);
		jLinkPanel.add( jURLLabel, gridBagConstraints );

		jURLJumpButton.setIcon( new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_jump.png")) ); // NOI18N
		jURLJumpButton.setToolTipText( "Jump to the web site for this citation." );
		jURLJumpButton.setBorder( null );
		jURLJumpButton.setBorderPainted( false );
		jURLJumpButton.setContentAreaFilled( false );
		jURLJumpButton.setIconTextGap( 0 );
		jURLJumpButton.setMargin( new Insets(0, 0, 0, 0) );
		jURLJumpButton.addActionListener( new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent evt ) {
				jURLJumpButtonActionPerformed( evt );
			}

		} );
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		jLinkPanel.add( jURLJumpButton, gridBagConstraints );

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 6, 0, 6);
		add( jLinkPanel, gridBagConstraints );

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// The filler sits in a row below every other row, so it takes up any extra vertical space.
		gridBagConstraints.gridy = 100;
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.weighty = 0.01;
		add( filler1, gridBagConstraints );

	}

	private void jSelectorToggleButtonItemStateChanged(ItemEvent evt) {

		if( evt.getStateChange() == ItemEvent.SELECTED ) {
			// The popup opens right-aligned with the button and directly above it. With an
			// 80-pixel button and a 400x500 popup, it is shown at (-320, -500).
			jPopup.show( jSelectorToggleButton, jSelectorToggleButton.getWidth() - jPopup.getPreferredSize().width, -jPopup.getPreferredSize().height );
		}

	}

	private void jURLLabelMouseClicked(MouseEvent evt) {

		// open url externally
		if( citation == null || citation.url == null || citation.url.isBlank() ) {
			return;
		}

		try {

			IOUtilities.loadURLInExternalWebBrowser( new URL(  citation.url ) );

		} catch( final IOException ex ) {

			JOptionPane.showMessageDialog( this, "Could not open the citation's web site.", "Network error", JOptionPane.ERROR_MESSAGE );

		}

	}

	private void jURLJumpButtonActionPerformed(ActionEvent evt) {

		// open url externally
		if( citation == null || citation.url == null || citation.url.isBlank() ) {
			return;
		}

		try {

			IOUtilities.loadURLInExternalWebBrowser( new URL( citation.url ) );

		} catch( final Exception e ) {

			JOptionPane.showMessageDialog( this, "Could not open the citation's web site.", "Network error", JOptionPane.ERROR_MESSAGE );

		}

	}

	private void jSearchTextFieldMouseClicked(MouseEvent evt) {

		// The placeholder is cleared on first interaction so that it does not become filter text.
		if( jSearchTextField.getText().equals( "Search" ) ) {
			jSearchTextField.setText( "" );
		}

	}

	private void jSearchTextFieldFocusGained(FocusEvent evt) {

		if( jSearchTextField.getText().equals( "Search" ) ) {
			jSearchTextField.setText( "" );
		}

	}

	private void jSearchTextFieldKeyPressed(KeyEvent evt) {

		initCitations();

	}

	private void jSelectorTreeValueChanged(TreeSelectionEvent evt) {

		if( selectionInterlock || jSelectorTree.getSelectionPath() == null ) {
			return;
		}

		// Every node in the tree is a DefaultMutableTreeNode because initCitations builds only
		// those.
		final Object selection = ( (DefaultMutableTreeNode) jSelectorTree.getSelectionPath().getLastPathComponent() ).getUserObject();

		if( selection instanceof String selectedText ) {

			// This must match the label added in initCitations.
			if( selectedText.equals( "New citation..." ) ) {

				jPopup.setVisible( false );
				// The tree is rebuilt before the new citation is selected, so that getPathTo can
				// find it in the model.
				CitationCreator.open( this, (c) -> {
					initCitations();
					setCitation(c);
				} );

			}

		} else if( selection instanceof Citation selectedCitation ) {

			setCitation( selectedCitation );
			// The citation is set before the popup closes.
			jPopup.setVisible( false );

		}

	}

	private void jSearchClearActionPerformed(ActionEvent evt) {

		// Resetting to the placeholder removes the filter when initCitations runs.
		jSearchTextField.setText( "Search" );
		jSearchTextField.transferFocus();
		initCitations();

	}

	private void jSearchTextFieldFocusLost(FocusEvent evt) {

		// The placeholder is restored when the field is left empty, and the tree is rebuilt with
		// the filter removed.
		if( jSearchTextField.getText().isEmpty() ) {
			jSearchTextField.setText( "Search" );
		}
		initCitations();

	}

	private void jTitleLabelMouseClicked(MouseEvent evt) {
		// Clicking the title behaves like DETAILS. The handler never reads its event argument.
		jDetailsButtonActionPerformed( null );

	}

	private void jDetailsButtonActionPerformed(ActionEvent evt) {

		// With no citation selected there is nothing to show.
		if( citation == null ) {
			return;
		}

		final JPopupMenu jPopupMenu = new JPopupMenu();
		final CitationDetailsViewer detailsViewer = new CitationDetailsViewer( citation );
		jPopupMenu.add( detailsViewer );
		jPopupMenu.show( this, 20, 15 );

	}

	private final JPopupMenu jPopup = new JPopupMenu();
	private DefaultTreeModel citationModel = new DefaultTreeModel( new DefaultMutableTreeNode() );
	/** Prevent feedback from selection tree when a selection is pushed from the program */
	private boolean selectionInterlock = false;
	private Citation citation;

	// VARIABLES - GUI FORM
	private Box.Filler filler1;
	private JButton jDetailsButton;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JPanel jLinkPanel;
	private JPanel jPanel1;
	private JScrollPane jScrollPane2;
	private JButton jSearchClear;
	private JTextField jSearchTextField;
	private JPanel jSelectorPanel;
	private JToggleButton jSelectorToggleButton;
	private JTree jSelectorTree;
	private JLabel jTitleLabel;
	private JButton jURLJumpButton;
	private JLabel jURLLabel;
	// END UI REFERENCES


	/** Remember the recently-selected citations, across all project files. */
	public static final RecentListPersistent<Citation> RecentCitations =
			new RecentListPersistent<>( IOUtilities.getPreferences(CitationSelector.class, "Recent"), 8,
					Citation.class, (c) -> c.cite, (s) -> Citation.lookup(s) );
	private long lastTimeThisInstanceAccessedTheRecentList = System.currentTimeMillis();
	
	
	/**
	 * Searches the current world's citation database for a citation matching
	 * the given URL. See {@link #findCitationForURL(String, CitationDatabase)}.
	 *
	 * @param urlText the web source from which some source text was taken
	 * @return the Citation matching the URL
	 */
	public static Optional<Citation> findCitationForURL( final String urlText ) {
		return findCitationForURL( urlText, Directory.getCurrentWorld().citationDatabase() );
	}

	/**
	 * Searches the given citation database for a citation that meets one
	 * of the following criteria, in order:<br>
	 * <br>
	 * <ul>
	 * <li>If the URL is on 'wikipedia.org' or a subdomain, returns the citation 'Wikipedia'.</li>
	 * <li>If the URL is on 'loc.gov' or a subdomain, returns the citation 'LOC'.</li>
	 * <li>Otherwise returns the citation whose URL is identical, or else whose URL
	 * has the same host and port, no query, and the longest path that is a
	 * prefix of the given URL's path.</li>
	 * <li>Otherwise if no citation found, return an empty Optional.</li>
	 * </ul>
	 *
	 * <br>
	 * If multiple Citations match equally well, returns the one whose cite
	 * sorts lexicographically before all others.
	 *
	 * @param urlText the web source from which some source text was taken
	 * @return the Citation matching the URL
	 */
	static Optional<Citation> findCitationForURL( final String urlText, final CitationDatabase citations ) {

		final CitationURL source = CitationURL.parse( urlText );

		if( source == null ) {
			return Optional.empty();
		}

		// shortcuts for wikipedia and LOC
		Citation sharedCitation = null;

		if( source.hasDomain( "wikipedia.org" ) ) {
			sharedCitation = citations.get( "Wikipedia" );
		} else if( source.hasDomain( "loc.gov" ) ) {
			sharedCitation = citations.get( "LOC" );
		}

		// The shortcut applies only when the shared citation exists and has a non-blank cite and
		// name. Otherwise the general search below still runs for that URL.
		if( isValidCitation( sharedCitation ) ) {
			return Optional.of( sharedCitation );
		}

		// traverse the database and try to find similar urls
		Citation bestMatch = null;
		int bestScore = -1;

		for( Citation candidate : citations.getAll() ) {

			if( ! isValidCitation( candidate ) ) {
				continue;
			}

			final CitationURL candidateURL = CitationURL.parse( candidate.url );

			if( candidateURL == null ) {
				continue;
			}

			final int score = candidateURL.matchScore( source );

			// prefer higher scores; on a tie, the citation whose cite sorts first
			if( score > bestScore ||
				( score >= 0 && score == bestScore && candidate.cite.compareTo( bestMatch.cite ) < 0 ) ) {

				bestMatch = candidate;
				bestScore = score;

			}

		}

		return Optional.ofNullable( bestMatch );

	}

	private static boolean isValidCitation( final Citation citation ) {
		return citation != null && citation.cite != null &&
			! citation.cite.isBlank() &&
			citation.name != null &&
			! citation.name.isBlank();
	}

	/**
	 * Simplified parsing of a URL into major components. Used to find possible
	 * citations.
	 */
	private static record CitationURL( String host, int port, String path, String query ) {

		static CitationURL parse( final String text ) {

			if( text == null || text.isBlank() ) {
				return null;
			}

			try {

				// normalize() resolves "." and ".." segments before the path is compared. Syntax
				// errors surface as IllegalArgumentException, which is caught below.
				final URI uri = URI.create( text.trim() ).normalize();

				final String scheme = uri.getScheme();

				if( ! "http".equalsIgnoreCase( scheme ) && ! "https".equalsIgnoreCase( scheme ) ) {
					return null;
				}

				// getPort() returns -1 when the URL has no port, and that is allowed through.
				if( uri.getHost() == null || uri.getPort() > 65535 ) {
					return null;
				}

				String host = uri.getHost().toLowerCase( Locale.ROOT );

				// remove www if possible
				if( host.startsWith( "www." ) ) {
					host = host.substring( 4 );
				}

				// retain ports other than the scheme's default
				int port = uri.getPort();
				if( ( "http".equalsIgnoreCase( scheme ) && port == 80 ) ||
					( "https".equalsIgnoreCase( scheme ) && port == 443 ) ) {
					port = -1;
				}

				// strip trailing slashes
				String path = uri.getRawPath();
				while( path.endsWith( "/" ) ) {
					path = path.substring( 0, path.length() - 1 );
				}

				// keep the query string but discard empty
				String query = uri.getRawQuery();
				if( query != null && query.isEmpty() ) {
					query = null;
				}

				return new CitationURL( host, port, path, query );

			} catch( IllegalArgumentException ex ) {
				return null;
			}

		}

		// either the host is the domain or it is a subdomain of the domain
		boolean hasDomain( final String domain ) {
			// A dot is required before the domain, so "en.wikipedia.org" matches but
			// "notwikipedia.org" does not.
			return host.equals( domain ) || host.endsWith( "." + domain );
		}

		/**
		 * @return higher is a better fit; {@link Integer#MAX_VALUE} for an
		 * identical URL, -1 if there is no match
		 */
		int matchScore( final CitationURL source ) {

			if( equals( source ) ) {
				return Integer.MAX_VALUE;
			}

			// A candidate that has its own query can only match identically. The source's query
			// plays no part in prefix matching.
			if( ! host.equals( source.host ) || port != source.port || query != null ) {
				return -1;
			}

			// The prefix must end at a path-segment boundary. For a candidate path "/docs", the
			// source "/docs/a/b" scores 5, while "/docsets" scores -1. A candidate at the host
			// root has path "" and scores 0 for any path on that host.
			if( source.path.equals( path ) || source.path.startsWith( path + "/" ) ) {
				// closer to zero is worse, longer is better
				return path.length();
			} else {
				return -1;
			}

		}

	} // end record CitationURL

	// GET/SET REFERENCE CITATION ————————————————————————————————————————————————

	/**
	 * @return the Citation selected and (potentially
	 * be) reference for any source text entered by the designer
	 */
	public Citation getCitation() {
		return citation;
	}

	/**
	 * Set the Citation that is the source of the text being created. The new
	 * selection is added to the 'recently selected' citations.
	 *
	 * @param citation the citation to select, or null for none
	 */
	public void setCitation( Citation citation ) {

		// Reselecting the same non-null citation (by reference) changes nothing and fires no
		// event. Null always passes through, so it always resets the labels and the tree
		// selection.
		if( citation != null && citation == this.citation ) {
			return;
		}

		final Citation oldCitation = this.citation;
		this.citation = citation;

		// "General Knowledge" is compared by reference with the looked-up instance and is never
		// added to the recent list.
		if( citation != null && citation != Citation.lookup( "General Knowledge" ) ) {
			// The tree is rebuilt only after the citation joins the recent list. The path lookup
			// below therefore searches the new model, where the citation now also appears under
			// "Recently Selected".
			RecentCitations.add( citation );
			if( oldCitation != citation ) {
				initCitations();
			}
		}

		if( citation == null ) {

			jTitleLabel.setText( "No citation" );
			jURLLabel.setText( "" );
			jSelectorTree.clearSelection();

		} else {

			// The title falls back from name to cite to url.
			jTitleLabel.setText(
				citation.name != null ? citation.name : (
					citation.cite != null ? citation.cite : citation.url
				)
			);

			jURLLabel.setText( citation.url );

			getPathTo( citation ).ifPresent( (path) -> {

				// setSelectionPath fires valueChanged on this thread before it returns. The
				// interlock makes that handler ignore it, so a programmatic selection neither
				// calls setCitation again nor closes the popup.
				selectionInterlock = true;
				jSelectorTree.setSelectionPath( path );
				selectionInterlock = false;

			} );

		}

		jDetailsButton.setEnabled( citation != null );

		final boolean hasURL = citation != null && citation.url != null &&
			! citation.url.isBlank();

		jURLLabel.setEnabled( hasURL );
		jURLJumpButton.setEnabled( hasURL );

		// Listeners receive the change under the property name "citation".
		firePropertyChange( "citation", oldCitation, citation );

	}

	// ENABLE/DISABLE CITATION EDIT —————————————————————————————————————————————

	/**
	 * @return <code>true</code> if the user can choose a different citation
	 * by using the SELECT button.
	 */
	public boolean isEditable() {
		return jSelectorToggleButton.isEnabled();
	}

	/**
	 * Indicate that the citation selection should be enabled for the user to
	 * link to a citation.
	 *
	 * @param editable <code>true</code> if the citation selection should be
	 * enabled for the user
	 */
	public void setEditable( boolean editable ) {
		jSelectorToggleButton.setEnabled( editable );
	}

	/**
	 * 
	 * @param compact if <code>true</code>, the UI is changed to be more
	 * compact (fewer widgets are shown). A text label is still present
	 * as a status indicator.
	 */
	public void setCompactUI( boolean compact ) {
		
		jLinkPanel.setVisible( ! compact );
		
		// just enough for the label
		setPreferredSize( new Dimension(280, 25) );
		setMinimumSize( new Dimension(250, 25) );
		
	}

	// CITATION SELECTOR INTERNAL STUFF —————————————————————————————————————————

	private boolean initInterlock = false;

	private synchronized void initCitations() {

		// setCitation and the recent-list listener can both call back into this method while it is
		// rebuilding. The flag turns those nested calls into no-ops, so only the outer pass builds
		// and installs a model.
		if( initInterlock ) {
			return;
		}

		initInterlock = true;

		// Filtering starts at two characters. Text equal to the placeholder "Search", even when
		// typed, counts as no filter.
		final var filter = jSearchTextField.getText().length() >= 2 &&
			! jSearchTextField.getText().equals("Search") ? jSearchTextField.getText() : null;

		final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
		final DefaultMutableTreeNode recentNode = new DefaultMutableTreeNode( "Recently Selected" );
		final DefaultMutableTreeNode commonNode = new DefaultMutableTreeNode( "Common" );
		final DefaultMutableTreeNode atlasNode = new DefaultMutableTreeNode( "Atlas" );

		// This string is recognised by exact text in jSelectorTreeValueChanged, so the two
		// literals must stay identical.
		rootNode.add( new DefaultMutableTreeNode("New citation...") );
		rootNode.add( new DefaultMutableTreeNode(Citation.lookup("General Knowledge")) );
		rootNode.add( new DefaultMutableTreeNode(Citation.lookup("Educated Guess")) );

		if( ! RecentCitations.isEmpty() ) {

			for( final var recent : RecentCitations ) {

				if( isFilteredIn(recent, filter) ) {
					recentNode.add( new DefaultMutableTreeNode( recent ) );
				}

			}

			rootNode.add( recentNode );

		}

		for( final Citation c : Directory.getCurrentWorld().citationDatabase().getAll( Citation.Prominence.COMMON ) ) {

			if( isFilteredIn(c, filter) ) {
				commonNode.add( new DefaultMutableTreeNode( c ) );
			}

		}

		rootNode.add( commonNode );

		for( final Citation c : Directory.getCurrentWorld().citationDatabase().getAll( Citation.Prominence.ATLAS ) ) {

			if( isFilteredIn(c, filter) ) {
				atlasNode.add( new DefaultMutableTreeNode( c ) );
			}

		}

		rootNode.add( atlasNode );

		final DefaultMutableTreeNode doiNode = new DefaultMutableTreeNode( "More" );

		for( final Citation c : Directory.getCurrentWorld().citationDatabase().getAll( Citation.Prominence.LESS_COMMON ) ) {

			if( isFilteredIn(c, filter) ) {

				// LESS_COMMON citations with these name patterns are grouped under "More". All
				// other LESS_COMMON citations are added directly at the root.
				if( c.name != null && ( c.name.startsWith( "10." ) || c.name.startsWith( "I.Sicily" ) || c.name.equals( "null" ) ) ) {
					doiNode.add( new DefaultMutableTreeNode( c ) );
				} else {
					rootNode.add( new DefaultMutableTreeNode( c ) );
				}

			}

		}

		rootNode.add( doiNode );

		// update UI after jTextField input
		citationModel = new DefaultTreeModel( rootNode );
		jSelectorTree.setModel( citationModel );
		((DefaultTreeModel) jSelectorTree.getModel()).nodeStructureChanged( rootNode );
		// Rows are expanded from the highest index down, because expanding a row only shifts the
		// rows below it. Going bottom up keeps the lower indices pointing at the same nodes they
		// did before any expansion.
		jSelectorTree.expandRow( 6 );
		jSelectorTree.expandRow( 5 );
		jSelectorTree.expandRow( 4 );
		jSelectorTree.expandRow( 3 );
		jSelectorTree.expandRow( 2 );

		initInterlock = false;

	}

	private boolean isFilteredIn( Citation c, String filter ) {

		if( filter == null ) {
			return true;
		}

		String filterLowercase = filter.toLowerCase();

		return (
			(c.name != null && c.name.toLowerCase().contains( filterLowercase ))
			||
			(c.url != null && c.url.toLowerCase().contains( filterLowercase ))
			||
			(c.cite != null && c.cite.contains( filter ))
			||
			(c.author != null && c.author.toLowerCase().contains( filterLowercase ))
			||
			(c.editor != null && c.editor.toLowerCase().contains( filterLowercase ))
			||
			(c.journal != null && c.journal.toLowerCase().contains( filterLowercase ))
			||
			(c.publicationDate != null && c.publicationDate.toString().toLowerCase().contains( filterLowercase ))
			||
			(c.type != null && c.type.toString().toLowerCase().contains( filterLowercase ))
		);

	}

	private Optional<TreePath> getPathTo( Citation c ) {

		final var rootNode = (DefaultMutableTreeNode) citationModel.getRoot();

		for( Enumeration<TreeNode> outer = rootNode.depthFirstEnumeration(); outer.hasMoreElements(); ) {

			final var outerNode = (DefaultMutableTreeNode) outer.nextElement();

			// Matching is by reference, not equals. depthFirstEnumeration visits children before
			// parents and the root's children in insertion order, so a citation listed under both
			// Recent and Common resolves to its Recent node.
			if( outerNode.getUserObject() == c ) {
				return Optional.of( new TreePath( outerNode.getPath() ) );
			}

			if( outerNode.getChildCount() > 0 ) {

				for( Enumeration<TreeNode> middle = rootNode.depthFirstEnumeration(); middle.hasMoreElements(); ) {

					final var middleNode = (DefaultMutableTreeNode) middle.nextElement();

					if( middleNode.getUserObject() == c ) {
						return Optional.of( new TreePath( middleNode.getPath() ) );
					}

					if( middleNode.getChildCount() > 0 ) {

						for( Enumeration<TreeNode> inner = rootNode.depthFirstEnumeration(); inner.hasMoreElements(); ) {

							final var innerNode = (DefaultMutableTreeNode) inner.nextElement();

							if( innerNode.getUserObject() == c ) {
								return Optional.of( new TreePath( innerNode.getPath() ) );
							}

						}

					}

				}

			}

		}

		return Optional.empty();

	}

}
