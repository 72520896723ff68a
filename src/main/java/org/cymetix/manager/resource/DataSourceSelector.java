/*
 * Lets the user pick a data source from a file, a typed address, the pinned and recent lists, or
 * the map collections, and sends every pick through choose. choose fires the close listener first.
 * It then either hands the source to the picker given at construction or calls showDataSource,
 * which adds the source to the world, records it as recent and opens its viewer in the sidebar.
 * The collection search runs in a SwingWorker off the EDT and fills its list when done. The pinned
 * and recent lists are read only once, when the pane is built.
 */
package org.cymetix.manager.resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.object.view.list.DataSourceCellRenderer;
import org.cymetix.manager.resource.collection.GeoCollection;
import org.cymetix.manager.resource.collection.GeoCollectionRegistry;
import org.cymetix.manager.resource.editor.DataSourceMetaDataPersistence;
import org.cymetix.manager.sidebar.Sidebar;
import org.cymetix.manager.sidebar.SidebarFullPane;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.SidebarActions;

/**
 * The sidebar pane for adding a data source: a file chosen on the data source file types, a web
 * address, a recent or pinned source, or a map from a collection searched in the current view.
 * <p>
 * Without a picker, the chosen source is added to the world and shown; with one, it is handed to
 * the picker (for example to replace a missing source).
 */
public class DataSourceSelector extends JPanel
implements SidebarFullPane, Sidebar.PartialHeightSidebar {

	private static final Logger log = Logger.getLogger(DataSourceSelector.class.getSimpleName());

	/**
	 * Null when the no-argument constructor is used. It is fixed for the pane's life and decides
	 * both the heading and where choose sends the source.
	 */
	private final Consumer<DataSource> picker;

	private final JTextField jURLTextField = new JTextField();
	/**
	 * The element type is Object because the lists hold data sources and collections alike; the
	 * renderer and chooseItem tell them apart.
	 */
	private final DefaultListModel<Object> recentModel = new DefaultListModel<>();
	private final DefaultListModel<Object> pinnedModel = new DefaultListModel<>();
	private final DefaultListModel<Object> collectionModel = new DefaultListModel<>();
	private final JLabel jCollectionStatusLabel = new JLabel(" ");

	public DataSourceSelector() {
		this(null);
	}

	/**
	 * @param picker receives the chosen data source instead of it being added to the world
	 */
	public DataSourceSelector(Consumer<DataSource> picker) {
		this.picker = picker;
		setLayout(new GridBagLayout());
		setBackground(Color.WHITE);

		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		JLabel jNameLabel = new JLabel(picker == null ? "Add a Data Source" : "Select a Data Source");
		jNameLabel.setFont(new Font("Helvetica Neue", Font.BOLD, 18));
		jNameLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		header.add(jNameLabel, BorderLayout.LINE_START);
		JButton jCloseButton = new JButton("\u00d7");
		jCloseButton.setToolTipText("Return to the search box.");
		jCloseButton.setBorderPainted(false);
		jCloseButton.setContentAreaFilled(false);
		jCloseButton.addActionListener(evt -> close());
		header.add(jCloseButton, BorderLayout.LINE_END);
		add(header, row(0, 0));

		JButton jFileButton = new JButton("Choose a file...");
		jFileButton.addActionListener(evt -> chooseFile());
		add(section("FROM A FILE:"), row(1, 0));
		add(jFileButton, row(2, 0));

		add(section("FROM A WEB ADDRESS:"), row(3, 0));
		JPanel urlPanel = new JPanel(new BorderLayout(4, 0));
		urlPanel.setOpaque(false);
		urlPanel.add(jURLTextField, BorderLayout.CENTER);
		JButton jURLButton = new JButton("Add");
		// One listener serves both the button and Enter in the text field.
		ActionListener addURL = evt -> chooseURL(jURLTextField.getText());
		jURLButton.addActionListener(addURL);
		jURLTextField.addActionListener(addURL);
		urlPanel.add(jURLButton, BorderLayout.LINE_END);
		add(urlPanel, row(4, 0));

		add(section("PINNED:"), row(5, 0));
		// Only the list rows carry vertical weight (0.3, 0.3 and 0.4). Extra height goes to the
		// lists, and the other rows keep their natural height.
		add(list(pinnedModel), row(6, 0.3));
		add(section("RECENT:"), row(7, 0));
		add(list(recentModel), row(8, 0.3));

		add(section("MAP COLLECTIONS IN THIS VIEW:"), row(9, 0));
		JButton jSearchButton = new JButton("Search the collections");
		jSearchButton.addActionListener(evt -> searchCollections());
		add(jSearchButton, row(10, 0));
		add(jCollectionStatusLabel, row(11, 0));
		add(list(collectionModel), row(12, 0.4));

		// Sources pinned or used after this point appear only in a newly built pane.
		DataSourceMetaDataPersistence.getPinnedList().forEach(pinnedModel::addElement);
		DataSourceMetaDataPersistence.getRecentList().forEach(recentModel::addElement);
	}

	/**
	 * Every row spans the single column, fills both ways and takes all extra width; weighty sets
	 * how much extra height the row gets.
	 */
	private static GridBagConstraints row(int y, double weighty) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = y;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = weighty;
		c.insets = new Insets(4, 8, 4, 8);
		return c;
	}

	private static JLabel section(String title) {
		JLabel label = new JLabel(title);
		label.setFont(new Font("Helvetica", Font.BOLD, 12));
		label.setForeground(new Color(102, 102, 102));
		return label;
	}

	/**
	 * A double click on a row chooses it: a data source directly, a collection by its maps.
	 */
	private JScrollPane list(DefaultListModel<Object> model) {
		JList<Object> list = new JList<>(model);
		list.setCellRenderer(new DataSourceCellRenderer());
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// A double click with nothing selected is ignored.
				if (evt.getClickCount() == 2 && list.getSelectedValue() != null)
					chooseItem(list.getSelectedValue());
			}
		});
		return new JScrollPane(list);
	}

	private void chooseItem(Object item) {
		switch (item) {
			case DataSource ds -> choose(ds);
			// A collection is not a data source itself. Choosing one opens its web page when it
			// has one and leaves this pane open.
			case GeoCollection collection -> collection.url().ifPresent(IOUtilities::loadURLInExternalWebBrowser);
			// Any other item does nothing.
			default -> { }
		}
	}

	private void chooseFile() {
		JFileChooser chooser;
		// The chooser starts in the user path; if that can't be resolved, it falls back to its
		// default folder.
		try {
			chooser = new JFileChooser(IOUtilities.getUserPath());
		} catch (Exception ex) {
			chooser = new JFileChooser();
		}
		// The first filter is selected, and getFirst needs the list to be non-empty.
		List<FileNameExtensionFilter> filters = DataSource.filenameExtensionFilters();
		filters.forEach(chooser::addChoosableFileFilter);
		chooser.setFileFilter(filters.getFirst());
		// Directories are accepted as well as files; DataSource.fromSource decides whether either
		// is a source.
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			chooseSource(new Source(file));
		}
	}

	private void chooseURL(String url) {
		// Blank input is ignored, and surrounding whitespace is stripped before the address
		// becomes a Source.
		if (url == null || url.isBlank()) return;
		chooseSource(new Source(url.strip()));
	}

	private void chooseSource(Source source) {
		// fromSource returns null for anything it doesn't recognize. In that case the pane stays
		// open and shows an error dialog.
		DataSource ds = DataSource.fromSource(source);
		if (ds == null) {
			JOptionPane.showMessageDialog(this, "This file or address is not a recognized kind of data source.",
					"Data Source", JOptionPane.ERROR_MESSAGE);
			return;
		}
		choose(ds);
	}

	/**
	 * Hands the data source to the picker, or adds and shows it.
	 */
	private void choose(DataSource ds) {
		// The close listener runs before the source is handed on, so whatever it does happens
		// first.
		close();
		if (picker != null) picker.accept(ds);
		else showDataSource(ds);
	}

	/**
	 * Searches each collection for maps in the current view, in the background.
	 */
	private void searchCollections() {
		CoordinateBounds bounds;
		try {
			// Any runtime failure while getting the bounds stops the search before the list is
			// cleared.
			bounds = ApplicationFrame.getApplicationFrame().getDisplay().getCoordinateBounds();
		} catch (RuntimeException ex) {
			jCollectionStatusLabel.setText("No map view to search in.");
			return;
		}
		// The list is cleared on the EDT before the worker starts, so earlier results don't mix
		// with the new ones.
		collectionModel.clear();
		jCollectionStatusLabel.setText("Searching...");
		new SwingWorker<List<Object>, Void>() {
			@Override
			protected List<Object> doInBackground() {
				List<Object> found = new ArrayList<>();
				// Each collection is listed first, followed by its own data and then the search
				// hits it didn't already have. contains relies on DataSource equality to drop
				// repeats. A collection that throws is logged and skipped, keeping its entry and
				// whatever it added before the failure.
				for (GeoCollection collection : GeoCollectionRegistry.registry) {
					found.add(collection);
					try {
						found.addAll(collection.data());
						for (DataSource ds : collection.search(bounds).data())
							if (!found.contains(ds)) found.add(ds);
					} catch (RuntimeException ex) {
						log.warning(collection.name() + ": " + ex.getMessage());
					}
				}
				return found;
			}

			@Override
			protected void done() {
				// done runs on the EDT, so the list model is filled there. get rethrows any
				// failure from the background work, and that only changes the status text.
				try {
					get().forEach(collectionModel::addElement);
					jCollectionStatusLabel.setText(" ");
				} catch (Exception ex) {
					jCollectionStatusLabel.setText("The collections can not be searched.");
				}
			}
		}.execute();
	}

	/**
	 * Adds the data source to the world (once), records it as recent, and shows its viewer in the
	 * sidebar.
	 */
	public static void showDataSource(DataSource ds) {
		// A null source is ignored.
		if (ds == null) return;
		ApplicationFrame.getApplicationFrame().addDataSource(ds);
		DataSourceMetaDataPersistence.getRecentList().add(ds);
		// The handler found after adding supplies the existing editor and layer. If there is none,
		// the viewer is built from the source alone.
		Optional<DataSourceHandler> handler = ApplicationFrame.getApplicationFrame().getDataSourceManager()
				.getDataSources().stream()
				.filter(h -> h.getDataSource().equals(ds))
				.findFirst();
		// The sidebar pane is switched later on the EDT, after the current event has finished.
		SwingUtilities.invokeLater(() -> SidebarActions.getSidebar().setSidebarPane(handler
				.map(h -> new DataSourceViewer(h.getDataSource(), h.getEditor(), h.getLayer()))
				.orElseGet(() -> new DataSourceViewer(ds))));
	}

	private void close() {
		// Without a close listener nothing happens, and the pane stays where it is.
		if (closeListener != null)
			closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
	}

	private DisplayPosition dp = null;

	@Override
	public DisplayPosition getDisplayPosition() {
		return dp;
	}

	@Override
	public void setDisplayPosition(DisplayPosition dp) {
		this.dp = dp;
	}

	private ActionListener closeListener = null;

	@Override
	public void addCloseListener(ActionListener listener) {
		closeListener = listener;
	}

	@Override
	public void removeCloseListener(ActionListener listener) {
		closeListener = null;
	}

	private ActionListener resizeListener = null;

	@Override
	public void addResizeListener(ActionListener listener) {
		resizeListener = listener;
	}

	@Override
	public void removeResizeListener(ActionListener listener) {
		resizeListener = null;
	}

	private SidebarListener editListener = null;

	@Override
	public void addEditListener(SidebarListener listener) {
		editListener = listener;
	}

	@Override
	public void removeEditListener(SidebarListener listener) {
		editListener = null;
	}

	@Override
	public boolean getShouldBlockObjectSelections() {
		// Always false, so this pane never asks to block object selections.
		return false;
	}
}
