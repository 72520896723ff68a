/*
 * Collects startup options from command-line arguments, where each argument is matched by plain
 * substring tests and can feed several results at once. Position-related arguments are stored only
 * as raw text and turned into a DisplayPositionAction lazily on the first position() call, and
 * world() can in turn be derived from that position. World and project files are parsed as soon as
 * they are seen. A project file overwrites the world, data sources, tutorial, layer, project data
 * and position, so later arguments win over earlier ones.
 */
package org.cymetix.kernal.io.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JOptionPane;

import org.json.JSONException;
import org.cymetix.api.world.Tutorial;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.GeorectifiableLayer;

public final class CommandLineParameters {

  public CommandLineParameters(String args) {
    // The whole string is parsed as one argument; any failure shows a dialog with the message and
    // the top stack frame, and construction still completes.
    try { parse(args); } catch (Exception e) {
      JOptionPane.showMessageDialog(null,
                  "\""+e.getMessage()+"\"\n"+e.getStackTrace()[0].toString(),
                  "Input Arguments", JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
    }
  }
  public CommandLineParameters(String[] args) {
    for (String arg : args) {
      // Process each arg individually and continue
      // processing the others if an exception is thrown!
      try { parse(arg); } catch (Exception e) {
        JOptionPane.showMessageDialog(null,
                  "\""+e.getMessage()+"\"\n"+e.getStackTrace()[0].toString(),
                  "Input Arguments", JOptionPane.ERROR_MESSAGE);
        e.printStackTrace();
      }
    }
  }

  // Attributes that can be set at the command line
  private boolean openHighlights = false;

  public boolean openHighlights() { return openHighlights; }

  private Optional<World> world = Optional.empty();

  /**
   * The result is cached in the field: an unset world is derived from the position's world name,
   * and a found world is then swapped for the Directory's instance of the same name when one
   * exists, or else kept.
   */
  public Optional<World> world() {
    // A world= argument names a known world
    if (world.isEmpty()) world = position().map(DisplayPositionAction::getWorldName).flatMap(Directory::getWorldForName);
    // If the World is already loaded and "remembered" then use that instead!
    if (world.isPresent()) world = Directory.getWorldForName(world.get().name()).or(()->world);

    return world;
  }

  private Optional<Integer> projectid = Optional.empty();
  public Optional<Integer> projectid() { return projectid; }

  private Optional<String> projecttitle = Optional.empty();
  public Optional<String> projecttitle() { return projecttitle; }

  private Optional<Tutorial> tutorial = Optional.empty();

  public Optional<Tutorial> tutorial() { return tutorial; }

  private Optional<GeorectifiableLayer> image = Optional.empty();

  public Optional<GeorectifiableLayer> image() { return image; }

  /**
   * Starts as an empty immutable list and is replaced, never appended to, so only the last
   * recognised data-source argument or project file counts.
   */
  private List<DataSource> datasources = List.of();

  public List<DataSource> datasources() { return datasources; }

  private DisplayPositionAction dpa = null;
  /**
   * Raw arguments kept for building the position; they are ignored once dpa has been set, for
   * instance by a project file.
   */
  private final ArrayList<String> dpaCandidateArgs = new ArrayList<>();
  public Optional<DisplayPositionAction> position() {
    if (dpa == null && !dpaCandidateArgs.isEmpty()) dpa = new DisplayPositionAction(dpaCandidateArgs); // Now that all args have been parsed, we should be able to get everything we need to build the dpa.
    return Optional.ofNullable(dpa);
  }

  // Parse rules:
  //   If the element contains "world" then consider it to be a World argument
  //   If the element contains "date" then consider it to be a Date argument
  //   If the element contains "coord" then consider it to be a Coordinate argument
  //   If the element contains "zoom" then consider it to be a Zoom argument
  //   If the element contains ".rrworld" then consider it to be a World filename
  //   If the element contains ".rrproject" then consider it to be a Project filename
  private void parse(String arg) throws IOException, JSONException {
    // Help only prints the usage text; parsing goes on with the remaining checks for the same
    // argument.
    if (arg.equalsIgnoreCase("help") || (arg.equalsIgnoreCase("-help"))) {
      String help = "Usage: CymeTix [options] [*.rrworld] [*.rrproject]\n" +
                    "   help                  This list of options and parameters\n" +
                    "   highlights            Open the sidebar to show #highlights by default\n" +
                    "   world=Name_of_World   Start in this world, formatted using _ instead of spaces\n" +
                    "   date=4_6_1862         Start at this date, formatted using _ instead of / \n" +
                    "   coord=(N35.10,W88.20) Start at this coordinate, using the format shown\n" +
                    "   zoom=0.00002          Start at this zoom level, measured in pixels per radian\n" +
                    "   *.rrworld             Open this world file\n"+
                    "   *.rrproject           Open this project file, which may include map overlay data or tutorials\n";

      System.out.println(help);
    }
    if (arg.equalsIgnoreCase("highlights") || (arg.equalsIgnoreCase("highlight"))) { openHighlights = true; }
    // These are case-sensitive substring checks and are not exclusive: "world=My_date" is added to
    // the candidates twice, and an "x.rrworld" argument is both added here and parsed as a world
    // file below.
    if (arg.contains("world")) dpaCandidateArgs.add(arg);
    if (arg.contains("date")) dpaCandidateArgs.add(arg);

    if (arg.contains("coord")) dpaCandidateArgs.add(arg);
    if (arg.contains("zoom")) dpaCandidateArgs.add(arg);

    if (arg.contains(".rrworld")) parseWorldFile(arg);
    if (arg.contains(".rrproject")) parseProjectFile(arg);

    // Allow this value to be populated if an appropriate type of URI was supplied, otherwise leave it unchanged
    if (arg.contains(".txt") || arg.contains(".rdf") || arg.contains(".ttl") || arg.contains(".gedcom") ||
        arg.contains(".xlsx") || arg.contains(".xls") || arg.contains(".csv") || arg.contains(".sql") ||
        arg.contains(".png") || arg.contains(".jpg") || arg.contains(".tiff") || arg.contains(".geotiff") ||
        arg.contains(".geojson") || arg.contains(".cityjson") || arg.contains(".ld-json") || arg.contains(".xml")) {
      DataSource ds = DataSource.fromSource(new Source(arg));
      if (ds != null) datasources = List.of(ds);
    }
  }

  private void parseWorldFile(String filename) throws IOException, JSONException {
    RRWorldFile file = new RRWorldFile(new Source(filename));

    // FIRST check the directory for a known world of this name, otherwise create a new one
    world = Directory.getWorldForName(file.worldname())
             .or(()-> {
                 // If the world cannot be constructed, world becomes empty, replacing any world
                 // set earlier.
                 try { return Optional.of(new World(file.worldname())); }
                 catch (IOException ioe) { return Optional.empty(); }
             });
  }

  private void parseProjectFile(String filename) throws IOException, JSONException {

    // Strips at most one leading and one trailing double quote.
    if (filename.startsWith("\"")) filename = filename.substring(1);
    if (filename.endsWith("\"")) filename = filename.substring(0, filename.length() - 1);

    // We open the supplied project file, now that we know the name!
    RRProjectFile file = new RRProjectFile(filename);

    // Process all of the project file information!
    image = file.layer();
    datasources = file.datasources();
    // These assignments replace whatever earlier arguments set, including a world taken from an
    // .rrworld argument.
    world = file.world();
    projectid = file.projectid();
    projecttitle = file.projecttitle();

    tutorial = file.tutorial();
    // An empty dpa leaves the field null, so position() can still build one from the collected
    // arguments.
    dpa = file.dpa().orElse(null);
  }
}
