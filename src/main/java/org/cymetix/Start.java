/*
 * Starts the desktop application: main raises a JavaFX texture pool property, then
 * registerGlobalHandlers sets up root logging, a default uncaught exception handler, environment
 * logging, Swing look and feel, install4j second-launch handling, desktop quit, preferences and
 * about handlers, and the install path. After that, main parses the arguments, hands them to
 * WorldManagementUtilities, initializes the application frame and shows it on the event thread.
 * The static log field is only assigned inside registerGlobalHandlers, so that call must precede
 * every use of log. Any throwable escaping startup is caught in main and its stack trace is
 * printed.
 */
package org.cymetix;

import com.formdev.flatlaf.FlatLightLaf;
import com.install4j.api.launcher.StartupNotification;
import com.install4j.api.launcher.Variables;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.cymetix.api.data.terrain.Terrain;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.WorldManagementUtilities;
import org.cymetix.kernal.io.file.CommandLineParameters;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.util.AboutPanel;
import org.cymetix.manager.util.PreferencesPanel;
import org.cymetix.manager.util.ToolOptionPaneUI;

/**
 * Main application entry point for Running Reality.
 * <p>
 * Responsibilities:
 * <ul>
 *   <li>Initializing logging (console + file handlers)</li>
 *   <li>Applying environment and UI preferences</li>
 *   <li>Processing startup command-line arguments</li>
 *   <li>Initializing world management and UI components</li>
 *   <li>Handling macOS-specific integration and Installer startup callbacks</li>
 *   <li>Providing a global uncaught exception handler</li>
 * </ul>
 * <p>
 * This class is not intended to be instantiated. All methods are static and executed only at application startup.
 *
 * @see ApplicationFrame
 * @see WorldManagementUtilities
 * @see IOUtilities
 */
public class Start {

    /** Maximum heap size (7 GiB) from which the JavaFX texture pool cap is raised. */
    private static final long LARGE_HEAP_THRESHOLD_BYTES = 7L << 30;

    /** JavaFX Prism texture pool cap applied on large-heap machines. */
    private static final String LARGE_HEAP_PRISM_MAX_VRAM = "1g";

    /**
     * Null until registerGlobalHandlers assigns it; main and checkArguments log through it, so
     * they depend on that call having run first.
     */
    public static Logger log;

    /**
     * Application entry point. Initializes logging, UI, and startup state.
     *
     * @param args Command-line arguments passed from the OS or Desktop launcher
     */
    public static void main(String[] args) {

        // A failure anywhere in startup, including a null log used too early, lands in the catch
        // below instead of propagating out of main.
        try {

            // Runs first so the property is already set when later steps run and when the
            // environment is logged.
            configureJavaFxTexturePool();
            // Assigns log as well as installing handlers, so it has to come before the log.info
            // call on the next line.
            registerGlobalHandlers();
            log.info("Initializing...");
            checkArguments(args);

            final CommandLineParameters arguments = new CommandLineParameters(args);

            // HANDLE STARTUP REQUEST
            Optional<CommandLineParameters> startupRequest = WorldManagementUtilities.initialize(arguments);

            // INITIALIZE FRAME
            ApplicationFrame.getApplicationFrame();
            // The frame is initialized with the launch arguments first; if
            // WorldManagementUtilities produced a startup request, a second initialize call
            // follows with that request.
            ApplicationFrame.initialize(arguments);
            startupRequest.ifPresent(ApplicationFrame::initialize);
            // Shown on the event thread: from this thread, the layout that showing runs can deadlock
            // with a resize that the event thread is handling.
            SwingUtilities.invokeLater(() -> {
                ApplicationFrame.getApplicationFrame().setVisible(true);
                ApplicationFrame.getApplicationFrame().toFront();
            });

            WebSite.checkIn();

            log.info("Initialization complete.");

        } catch (Throwable t) {

            // Only one level is unwrapped: with a cause, the cause's trace is printed and the
            // outer throwable's own trace is not.
            if (t.getCause() == null) {
                t.printStackTrace();
            } else {
                t.getCause().printStackTrace();
            }

        }

    }


    /**
     * Raises the JavaFX Prism texture pool cap on large-heap machines, unless it was already set explicitly.
     */
    private static void configureJavaFxTexturePool() {
        // An explicitly supplied prism.maxvram always wins. maxMemory reflects the maximum heap,
        // so an 8 GiB heap (8589934592 bytes) passes the 7516192768-byte threshold and gets "1g",
        // while a 4 GiB heap leaves the property unset.
        if (System.getProperty("prism.maxvram") == null
                && Runtime.getRuntime().maxMemory() >= LARGE_HEAP_THRESHOLD_BYTES) {
            System.setProperty("prism.maxvram", LARGE_HEAP_PRISM_MAX_VRAM);
        }
    }


    /**
     * Runs once at startup and does its steps in order: logging, exception handler, environment
     * report, UI defaults, launcher and desktop hooks, install path. Each step has its own try, so
     * one failure does not stop the steps after it.
     */
    private static void registerGlobalHandlers() {

        // LOGGING SETUP
        Preferences prefs_application = IOUtilities.getPreferences(Start.class);
        try {

            // The empty name selects the root logger. Only the first ConsoleHandler found is
            // removed, because of the break, before the custom one is added.
            Logger rootlogger = Logger.getLogger("");
            Handler[] handlers = rootlogger.getHandlers();
            for (Handler h : handlers) {
                if (h instanceof ConsoleHandler) {
                    rootlogger.removeHandler(h);
                    break;
                }
            }

            // One formatter instance is shared by the console and file handlers. Returning an
            // empty string writes nothing for that record, which is how the class-name and message
            // filters below suppress output.
            final SimpleFormatter formatter = new SimpleFormatter() {

                DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withZone(ZoneId.systemDefault());
                // The pattern prints hundredths of a second and puts a narrow no-break space
                // (U+202F) before the AM/PM marker.
                DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("h:mm:ss.SS\u202Fa").withZone(ZoneId.systemDefault());

                @Override
                public String format(LogRecord record) {

                    if (record.getSourceClassName().contains("java.awt") ||
                        record.getSourceClassName().contains("javax.swing.") ||
                        record.getSourceClassName().contains("sun.awt.") ||
                        record.getSourceClassName().contains("sun.lwawt.") ||
                        record.getSourceClassName().contains("sun.net.") ||
                        record.getSourceClassName().contains("org.openide") ||
                        record.getSourceClassName().contains("java.desktop")) {
                        return "";
                    }
                    if (record.getMessage() != null && (
                        record.getMessage().startsWith("X509Certificate") ||
                        record.getMessage().startsWith("ProcessBuilder.start()")
                        )) {
                        return "";
                    }

                    Instant timestampInstant = Instant.ofEpochMilli(record.getMillis());
                    // Joins the localized short date and the time with a comma, and the message
                    // follows after one space.
                    String timestamp = "%s, %s".formatted(dateFormatter.format(timestampInstant), timeFormatter.format(timestampInstant));

                    if (record.getThrown() != null) {
                        StringWriter buffer = new StringWriter();
                        record.getThrown().printStackTrace(new PrintWriter(buffer));
                        // Records that carry a throwable get the message line followed by the full
                        // printed stack trace.
                        return "%s %s\n%s\n".formatted(timestamp, record.getMessage(), buffer.toString());
                    } else {
                        return "%s %s\n".formatted(timestamp, record.getMessage());
                    }
                }
            };
            final ConsoleHandler hc = new ConsoleHandler();
            hc.setFormatter(formatter);
            // Level.ALL lets the handler pass everything it receives; the root logger's own level
            // still decides which records reach it.
            hc.setLevel(Level.ALL);
            rootlogger.addHandler(hc);
            // Caps each file at 10,000,000 bytes and rotates through 10 files. With append set to
            // false the files are overwritten on each start, and because the pattern has no %g,
            // FileHandler adds the generation number after a dot at the end of the name.
            final FileHandler hf = new FileHandler(IOUtilities.getLogPath() + "application.log", 10_000_000, 10, false);
            hf.setFormatter(formatter);
            rootlogger.addHandler(hf);

            // The level changes only when the stored preference differs from INFO. An unparseable
            // name makes Level.parse throw IllegalArgumentException, which the catch below
            // reports; the handlers added above stay installed.
            if (!"INFO".equals(prefs_application.get("LogLevel", "INFO"))) {
                rootlogger.setLevel(Level.parse(prefs_application.get("LogLevel", "INFO")));
                rootlogger.info(() -> "Default logging level for the application is set to %s".formatted(prefs_application.get("LogLevel", "INFO")));
            }


        } catch (IOException | SecurityException | IllegalArgumentException e) {

            System.out.println("CAN NOT INITIALIZE LOGGING: " + e.getMessage());

        }

        // Assigned outside the try, so log exists even when the handler setup failed.
        log = Logger.getLogger(Start.class.getName());

        // UNCAUGHT EXCEPTION HANDLING

        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            log.log(Level.SEVERE, exception.getMessage(), exception);
            exception.printStackTrace();
        });
        try {
            // Any exception from the install4j variable lookup falls back to reporting
            // "Development".
            log.info("RR Version:     %s".formatted(Variables.getCompilerVariable("sys.version")));
        } catch (Exception e) {
            log.info("RR Version:     Development");
        }
        log.info("Java Version:   %s".formatted(System.getProperty("java.version")));
        log.info("Java Vendor:    %s".formatted(System.getProperty("java.vendor")));
        log.info("Java Runtime:   %s".formatted(System.getProperty("java.runtime.version")));
        log.info("JavaFX Version: %s".formatted(System.getProperty("javafx.version")));
        // The fallback text is shown when the property is unset, for example on a heap below the
        // threshold used in configureJavaFxTexturePool.
        log.info("Prism Max VRAM: %s".formatted(System.getProperty("prism.maxvram", "512m (JavaFX default)")));
        log.info("OS Name:        %s".formatted(System.getProperty("os.name")));
        log.info("OS Arch:        %s".formatted(System.getProperty("os.arch")));
        log.info("OS Version:     %s".formatted(System.getProperty("os.version")));

        // INTERFACE CUSTOMIZATIONS
        try {

            // These system properties are set before the look and feel is installed on the next
            // lines.
            if (System.getProperty("os.name").contains("Mac")) {

                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("apple.awt.application.name", "Running Reality");

            } else if (System.getProperty("os.name").contains("Win")) {

            }

            UIManager.setLookAndFeel(new FlatLightLaf());
            UIManager.put("OptionPaneUI", ToolOptionPaneUI.class.getName());
            UIManager.put("TabbedPane.selectedBackground", Color.white);
            UIManager.put("Tree.selectionBackground", Terrain.WATER.color());

            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);

            System.getProperties().setProperty("org.jooq.no-logo", "true");
            // Derby's system home is set to the same directory that holds the log files.
            System.getProperties().setProperty("derby.system.home", IOUtilities.getLogPath());

            // Only the exact stored value "FALSE" turns tooltips off; any other value leaves them
            // on.
            if ("FALSE".equals(prefs_application.get("ShowToolTips", "TRUE"))) {

                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
                log.info(() -> "Turning off tooltips per preferences setting.");

            }


        } catch (Exception e) {

            log.warning(() -> "Issue setting library properties: %s".formatted(e.getMessage()));

        }

        // CATCH MULTIPLE STARTS
        try {
            // Receives the arguments of a later launch. When setStartupRequest returns false, the
            // request is applied here right away: the named world, if any, is loaded before the
            // frame is initialized with it. When it returns true, nothing more happens in this
            // listener.
            StartupNotification.registerStartupListener((raw) -> {
                log.info(() -> "Opening file (via secondary arguments): %s".formatted(raw));
                final CommandLineParameters args = new CommandLineParameters(raw);
                if (!WorldManagementUtilities.setStartupRequest(args)) {
                    ApplicationFrame.getApplicationFrame();
                    args.world().ifPresent(world -> world.persistence().ensureIsLoaded());
                    ApplicationFrame.initialize(args);
                }
            });
        } catch (Throwable t) {
            log.warning("Can not register for multi-start detection.");
        }

        // CATCH QUIT
        try {
            // The quit is always cancelled after delegating, so whether and how the application
            // ends is left to handleQuitRequest.
            Desktop.getDesktop().setQuitHandler((event, response) -> {
                ApplicationFrame.getApplicationFrame().handleQuitRequest();
                response.cancelQuit();
            });
            Desktop.getDesktop().setPreferencesHandler(e -> {
                JOptionPane.showMessageDialog(null, new PreferencesPanel(), "Preferences", JOptionPane.PLAIN_MESSAGE);
            });
            Desktop.getDesktop().setAboutHandler(e -> {
                JOptionPane.showMessageDialog(null, new AboutPanel(), "About", JOptionPane.PLAIN_MESSAGE);
            });
        } catch (Throwable t) {
            log.warning("Can not set the quit handler to detect unsaved changes.");
        }

        // IF FOUND THEN SET THE INSTALL PATH
        try {
            Object installedFiles = Variables.getInstallerVariable("sys.contentDir");
            // The directory is accepted only when the variable is non-null, its path does not
            // contain "/private/var", and it exists on disk.
            if (installedFiles != null && !installedFiles.toString().contains("/private/var") && new File(installedFiles.toString()).exists()) {
                log.info("Identified installation directory as: " + installedFiles);
                IOUtilities.setInstalledPath(installedFiles.toString());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            log.warning("No installation directory.");
        }

    }


    /**
     * Only logs the first argument when it is present and non-empty; the actual parsing is done by
     * CommandLineParameters in main.
     */
    private static void checkArguments(String[] args) {

        if (args != null && args.length > 0 && args[0] != null && !args[0].isEmpty()) {

            log.info(() -> "Opening file (via primary arguments): %s".formatted(args[0]));

        }

    }


    private Start() {
        // PREVENT EXPLICIT CONSTRUCTION OF THIS CLASS
    }

}
