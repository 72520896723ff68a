/*
 * Wraps a JavaFX web engine in a Swing component and carries calls and results between the Swing
 * thread and the JavaFX application thread. The constructor builds the Swing controls, then queues
 * the creation of the WebView and engine. Platform.runLater runs tasks in the order they are
 * posted, so work queued later by setURL, setText or the buttons finds the engine already set.
 * Engine listeners keep the volatile url and the address field current, show the load state in the
 * status bar, and after each successful load hook mouse events on the document's links. Those
 * events become HyperlinkEvents delivered to the listeners on the Swing thread.
 */
package org.cymetix.manager.util.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.cymetix.manager.resource.type.HTML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Shows a web page or a piece of HTML in a JavaFX {@link WebView} hosted in a {@link JFXPanel},
 * with optional navigation controls (back, forward, reload and the address) above it and a status
 * bar below it.
 * <p>
 * Hyperlink listeners receive ENTERED, EXITED and ACTIVATED {@link HyperlinkEvent}s on the Swing
 * thread, with the link's href as the description. Links to web pages are followed in the viewer;
 * links of other schemes, such as "rrmap://", are only reported.
 * <p>
 * The web engine lives on the JavaFX application thread: {@link #getDocument()} is meant to be
 * called there, and every other call is handed over to it.
 */
public class HTMLViewer extends JComponent
{
	/**
	 * Creating a JFXPanel starts the JavaFX runtime. This field is set before the constructor body
	 * runs, so the Platform calls in initScene can be made.
	 */
	private final JFXPanel jfxPanel = new JFXPanel();
	private JPanel jControlsPanel;
	private JButton jBackButton;
	private JButton jForwardButton;
	private JButton jReloadButton;
	private JTextField jAddressTextField;
	private JLabel jStatusLabel;

	/** Set and read on the JavaFX application thread only. */
	private WebEngine engine;

	/** The page's address, kept here so that it can be read from any thread. */
	private volatile URL url = null;

	/**
	 * Added to from any thread and read on the Swing thread by fireHyperlinkEvent. Each loop walks
	 * a snapshot, so adding a listener during a dispatch is allowed.
	 */
	private final CopyOnWriteArrayList<HyperlinkListener> hyperlinkListeners = new CopyOnWriteArrayList<>();

	public HTMLViewer()
	{
		initComponents();
		initScene();
	}

	/**
	 * Shows the page of the given HTML data source: its address when it has one, otherwise its
	 * text.
	 */
	public HTMLViewer(HTML html)
	{
		this();
		try
		{
			// Any IOException while building the address, such as MalformedURLException, falls
			// back to the source's text. When the text can't be read either, the error message
			// itself becomes the page.
			setURL(html.source().toURL());
		}
		catch (IOException e)
		{
			try
			{
				setText(html.text());
			}
			catch (IOException e1)
			{
				setText("Problem loading the page: " + e1.getMessage());
			}
		}
	}

	private void initComponents()
	{
		jControlsPanel = new JPanel(new BorderLayout(4, 0));
		jBackButton = new JButton();
		jForwardButton = new JButton();
		jReloadButton = new JButton("\u21bb");
		jAddressTextField = new JTextField();
		jStatusLabel = new JLabel(" ");

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(600, 600));

		JPanel jButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		jButtonPanel.setOpaque(false);
		jBackButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_left_grey.png"))); // NOI18N
		jBackButton.setToolTipText("Go back");
		jForwardButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/arrow_right_grey.png"))); // NOI18N
		jForwardButton.setToolTipText("Go forward");
		jReloadButton.setToolTipText("Reload the page");
		for (JButton b : new JButton[] { jBackButton, jForwardButton, jReloadButton })
		{
			b.setBorderPainted(false);
			b.setContentAreaFilled(false);
			b.setFocusPainted(false);
			b.setMargin(new Insets(2, 2, 2, 2));
			jButtonPanel.add(b);
		}
		// Both buttons hop to the JavaFX thread, where the engine and its history may be used.
		jBackButton.addActionListener(e -> Platform.runLater(() -> go(-1)));
		jForwardButton.addActionListener(e -> Platform.runLater(() -> go(1)));
		jReloadButton.addActionListener(e -> Platform.runLater(() -> engine.reload()));
		jAddressTextField.addActionListener(e -> {
			try
			{
				// URI.create rejects bad syntax and toURL rejects a relative text, both with
				// IllegalArgumentException; toURL rejects an unknown scheme with
				// MalformedURLException. All three cases only show a message in the status bar,
				// and nothing loads.
				setURL(URI.create(jAddressTextField.getText().trim()).toURL());
			}
			catch (IllegalArgumentException | MalformedURLException ex)
			{
				jStatusLabel.setText("Not a web address: " + jAddressTextField.getText());
			}
		});

		jControlsPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		jControlsPanel.add(jButtonPanel, BorderLayout.WEST);
		jControlsPanel.add(jAddressTextField, BorderLayout.CENTER);
		add(jControlsPanel, BorderLayout.NORTH);

		add(jfxPanel, BorderLayout.CENTER);

		jStatusLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		add(jStatusLabel, BorderLayout.SOUTH);
	}

	private void initScene()
	{
		// Hiding the last JavaFX panel must not shut down the JavaFX runtime that the application
		// uses again later.
		Platform.setImplicitExit(false);
		// The WebView and its engine have to be made on the JavaFX application thread.
		Platform.runLater(() -> {
			WebView webView = new WebView();
			engine = webView.getEngine();

			engine.locationProperty().addListener((obs, old, location) -> {
				// Runs on the JavaFX thread whenever the engine moves to a new page, including
				// links followed inside the view, so url and the address field follow it. The
				// field itself is written on the Swing thread.
				url = toURL(location);
				SwingUtilities.invokeLater(() -> jAddressTextField.setText(location == null ? "" : location));
			});
			engine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
				if (state == Worker.State.SUCCEEDED)
				{
					// Hooks the links of the page that just finished loading.
					attachLinkListeners(engine.getDocument());
					status(" ");
				}
				else if (state == Worker.State.RUNNING)
				{
					status("Loading...");
				}
				else if (state == Worker.State.FAILED)
				{
					Throwable t = engine.getLoadWorker().getException();
					status("The page could not be loaded" + (t == null ? "." : ": " + t.getMessage()));
				}
			});

			jfxPanel.setScene(new Scene(webView));
		});
	}

	/** Moves through the history by the given offset when it has an entry there. */
	private void go(int offset)
	{
		WebHistory history = engine.getHistory();
		// Example: at the first entry, going back gives index -1, which is out of range, so
		// nothing happens and history.go is never asked for an entry that doesn't exist.
		int i = history.getCurrentIndex() + offset;
		if (i >= 0 && i < history.getEntries().size())
		{
			history.go(offset);
		}
	}

	/**
	 * Adds mouse listeners to every link of the document, to report them to the hyperlink
	 * listeners. A click on a link that the web view can't follow is stopped here.
	 */
	private void attachLinkListeners(Document document)
	{
		if (document == null)
		{
			return;
		}

		EventListener listener = (Event ev) -> {
			// currentTarget is the a element the listener is registered on, even when the pointer
			// is over a nested span or image inside it.
			if (!(ev.getCurrentTarget() instanceof Element a))
			{
				return;
			}
			String href = a.getAttribute("href");
			if (href == null || href.isEmpty())
			{
				return;
			}

			HyperlinkEvent.EventType type = switch (ev.getType())
			{
				case "mouseover" -> HyperlinkEvent.EventType.ENTERED;
				case "mouseout" -> HyperlinkEvent.EventType.EXITED;
				// Only click reaches this case, since mouseover, mouseout and click are the only
				// types registered below.
				default -> HyperlinkEvent.EventType.ACTIVATED;
			};

			if (type == HyperlinkEvent.EventType.ACTIVATED && !isFollowable(href))
			{
				// Keeps the web view from trying to load a link it can't follow; the listeners
				// still receive ACTIVATED and decide what the link means.
				ev.preventDefault();
			}

			// The status bar shows the href while the pointer is over a link or after a click, and
			// clears when the pointer leaves it.
			status(type == HyperlinkEvent.EventType.EXITED ? " " : href);
			fireHyperlinkEvent(type, href);
		};

		NodeList links = document.getElementsByTagName("a");
		for (int i = 0; i < links.getLength(); i++)
		{
			EventTarget target = (EventTarget) links.item(i);
			target.addEventListener("mouseover", listener, false);
			target.addEventListener("mouseout", listener, false);
			// Registered for the bubbling phase (false), on each a element present when the load
			// finished.
			target.addEventListener("click", listener, false);
		}
	}

	/** Links within the page and to web or file addresses are followed by the web view. */
	private static boolean isFollowable(String href)
	{
		String h = href.toLowerCase();
		return h.startsWith("http:") || h.startsWith("https:") || h.startsWith("file:") || h.startsWith("#")
				|| !h.matches("^[a-z][a-z0-9+.-]*:.*");
	}

	private void fireHyperlinkEvent(HyperlinkEvent.EventType type, String href)
	{
		// Resolved on the JavaFX thread against the url of the page showing; the event is then
		// built and delivered on the Swing thread.
		URL target = resolve(href);
		SwingUtilities.invokeLater(() -> {
			HyperlinkEvent e = new HyperlinkEvent(this, type, target, href);
			for (HyperlinkListener l : hyperlinkListeners)
			{
				l.hyperlinkUpdate(e);
			}
		});
	}

	/** The link's address against the page's; null when it is not a URL Java knows. */
	private URL resolve(String href)
	{
		try
		{
			// With a page whose path ends in /a/b.html, the href "c.html" resolves to the same
			// host with /a/c.html. With no page address, a relative href is not absolute, so toURL
			// throws and the result is null. The same happens for a scheme Java has no handler
			// for.
			return url == null ? URI.create(href).toURL() : url.toURI().resolve(href).toURL();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static URL toURL(String location)
	{
		// Null or empty maps to null without any parsing.
		if (location == null || location.isEmpty())
		{
			return null;
		}
		try
		{
			return URI.create(location).toURL();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private void status(String text)
	{
		// Callable from any thread, because the label is always written on the Swing thread.
		SwingUtilities.invokeLater(() -> jStatusLabel.setText(text));
	}

	/** Loads the page at the given address. */
	public void setURL(URL url)
	{
		// Set at once on the calling thread, so getURL returns the new address before the page
		// loads; the engine call waits for the JavaFX thread.
		this.url = url;
		jAddressTextField.setText(url == null ? "" : url.toString());
		Platform.runLater(() -> {
			if (url == null)
			{
				// A null address loads an empty page rather than leaving the old one showing.
				engine.loadContent("");
			}
			else
			{
				engine.load(url.toString());
			}
		});
	}

	/** {@return the address of the page shown, or null for HTML set as text} */
	public URL getURL()
	{
		return url;
	}

	/** Shows the given HTML, which has no address. */
	public void setText(String html)
	{
		// Text content has no address, so resolve treats its relative links as having no base and
		// returns null for them.
		this.url = null;
		jAddressTextField.setText("");
		Platform.runLater(() -> engine.loadContent(html == null ? "" : html));
	}

	/**
	 * {@return the DOM of the page shown, null while none is loaded}. Called on the JavaFX
	 * application thread it is read at once; from another thread it waits for that thread. The
	 * DOM itself may only be read on the JavaFX application thread.
	 */
	public Document getDocument()
	{
		if (Platform.isFxApplicationThread())
		{
			return engine.getDocument();
		}
		// Runs the read on the JavaFX thread and blocks the caller until it returns.
		FutureTask<Document> task = new FutureTask<>(() -> engine.getDocument());
		Platform.runLater(task);
		try
		{
			return task.get();
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that task.get cleared so that callers can still see it,
			// and answers null.
			Thread.currentThread().interrupt();
			return null;
		}
		catch (ExecutionException e)
		{
			// An exception thrown by the read on the JavaFX thread comes back unchecked, wrapping
			// its cause.
			throw new IllegalStateException(e.getCause());
		}
	}

	/** Shows or hides the back, forward and reload buttons and the address field. */
	public void setControlsVisible(boolean visible)
	{
		jControlsPanel.setVisible(visible);
		// The layout has to be redone so that the space freed or needed goes to the page.
		revalidate();
	}

	/** Shows or hides the status bar under the page. */
	public void setStatusBarVisible(boolean visible)
	{
		jStatusLabel.setVisible(visible);
		revalidate();
	}

	public void addHyperlinkListener(HyperlinkListener listener)
	{
		hyperlinkListeners.add(listener);
	}
}
