/*
 * Offers an analysis panel that downloads the Pleiades place export and proposes missing name
 * factoids for geographic objects in the current World. perform works on a virtual thread. It
 * fills an ImportIndex from the World's geographic objects and feeds it each downloaded place
 * through consider. resolve then keeps the objects already linked by catalog ID, plus one-to-one
 * name matches. importMatches proposes catalog IDs, alternate names and language names that the
 * object lacks. All Swing updates go through invokeLater, and the work stops if the current World
 * changes before or during the additions.
 */
package org.cymetix.manager.resource.analysis;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.parse.geocoder.Pleiades;
import org.cymetix.manager.resource.parse.geocoder.Pleiades.PlaceNames;

@AbstractAnalysis.Name("Import Pleiades Place Names")
@AbstractAnalysis.Usage("Download the current Pleiades export and add missing place-name metadata to unambiguous Running Reality matches.")
@DataSource.Icon("/org/cymetix/manager/palette/iconset3/112.png")
public class PleiadesNameImporter extends AbstractAnalysis {

  /**
   * The three checkboxes choose which factoid kinds importMatches may add; their values are read
   * once when perform starts.
   */
  private final JCheckBox importCatalogNames =
      new JCheckBox("Add missing Pleiades catalog IDs", true);
  private final JCheckBox importRomanizedNames =
      new JCheckBox("Add missing romanized alternate names", true);
  private final JCheckBox importAttestedNames =
      new JCheckBox("Add missing attested names with language codes", true);

  public PleiadesNameImporter(Supplier<DataSource> dataSource,
      Supplier<DataSourceEditor> editor) {
    super(dataSource, editor);
    setLayout(new BorderLayout(8, 12));
    add(new JLabel(
        "<html><body>Downloads the latest comprehensive Pleiades JSON export and compares it with "
            + "geographic objects in the current World.<br><br>"
            + "Existing Pleiades IDs are authoritative. New name-only links are made only when both "
            + "the Pleiades place and Running Reality object match unambiguously. Existing names are "
            + "never added again.</body></html>"),
        BorderLayout.NORTH);
    var options = new JPanel();
    options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
    options.add(importCatalogNames);
    options.add(importRomanizedNames);
    options.add(importAttestedNames);
    add(options, BorderLayout.CENTER);
    setPreferredSize(new Dimension(620, 260));
  }

  /**
   * Greys out every option when the current World cannot be edited.
   */
  @Override
  protected void config() {
    boolean editable = Directory.getCurrentWorld().isEditable();
    importCatalogNames.setEnabled(editable);
    importRomanizedNames.setEnabled(editable);
    importAttestedNames.setEnabled(editable);
  }

  @Override
  protected void perform() {
    if(!Directory.getCurrentWorld().isEditable()) {
      JOptionPane.showMessageDialog(this, "The current World is not editable.", "Pleiades Import",
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The options and the World are captured on the calling thread, so the background work sees
    // fixed values.
    boolean addCatalogNames = importCatalogNames.isSelected();
    boolean addRomanizedNames = importRomanizedNames.isSelected();
    boolean addAttestedNames = importAttestedNames.isSelected();
    World world = Directory.getCurrentWorld();
    // The monitor runs from 0 to 4, one step per updateMonitor call below.
    var monitor = new ProgressMonitor(null, "Importing Pleiades place names",
        "Indexing Running Reality place names...", 0, 4);

    Thread.ofVirtual().start(() -> {
      setBusy(true);
      try {
        var index = buildImportIndex(world);
        updateMonitor(monitor, 1, "Downloading and scanning the current Pleiades export...");
        // Each place in the export is passed to index.consider as it is scanned.
        Pleiades.downloadLatestPlaces(index::consider);

        updateMonitor(monitor, 2, "Resolving unambiguous place matches...");
        var matches = index.resolve();

        updateMonitor(monitor, 3, "Adding missing name factoids...");
        // The index was built from the captured World, so a World switch during the download stops
        // the work before anything is proposed.
        if(Directory.getCurrentWorld() != world) {
          throw new IllegalStateException("The current World changed while the Pleiades export "
              + "was being scanned. No factoids were added.");
        }
        var result = importMatches(world, matches, addCatalogNames, addRomanizedNames,
            addAttestedNames);

        updateMonitor(monitor, 4, "Import complete.");
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
            "Matched " + matches.size() + " places.\n"
                + "Added " + result.factoidsAdded() + " factoids to "
                + result.objectsChanged() + " objects.\n"
                + "Skipped " + index.ambiguousObjects() + " objects with ambiguous name matches.",
            "Pleiades Import Complete", JOptionPane.INFORMATION_MESSAGE));
      } catch(Exception ex) {
        // Any failure, including a World change, is reported here; proposals already made for
        // earlier objects stay in place.
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
            "The Pleiades names could not be imported.\n" + ex.getMessage(),
            "Pleiades Import Error", JOptionPane.ERROR_MESSAGE));
      } finally {
        // Runs on success and on failure, so the monitor always closes and the cursor is always
        // restored.
        SwingUtilities.invokeLater(monitor::close);
        setBusy(false);
      }
    });
  }

  private ImportIndex buildImportIndex(World world) {
    // The same Pleiades citation later identifies existing catalog IDs in importMatches.
    var citation = Citation.lookup("Pleiades");
    var index = new ImportIndex(citation);
    world.objectsGeographic().forEach(index::add);
    return index;
  }

  private ImportResult importMatches(World world,
      Map<RRObject, PlaceNames> matches, boolean addCatalogNames, boolean addRomanizedNames,
      boolean addAttestedNames) throws Exception {
    var citation = Citation.lookup("Pleiades");
    int objectsChanged = 0;
    int factoidsAdded = 0;
    for(var entry: matches.entrySet()) {
      if(Directory.getCurrentWorld() != world) {
        throw new IllegalStateException("The current World changed during the Pleiades import.");
      }
      var object = entry.getKey();
      var place = entry.getValue();
      // This set grows as names are added, so a name repeated within one place is also added only
      // once.
      var existingNames = allNormalizedNames(object);
      var additions = new java.util.ArrayList<Factoid>();

      // A catalog ID is added only when none of the object's existing catalog values names this
      // place's ID, compared by samePleiadesId.
      if(addCatalogNames && object.name().getOtherSpellingsByCatalog(citation).stream()
          .noneMatch(value -> samePleiadesId(value, place.id()))) {
        additions.add(new Factoid(object.name(), null, "catalogname = " + place.id(), citation));
      }
      if(addRomanizedNames) {
        for(var name: place.alternateNames()) {
          addMissingName(additions, existingNames, object, "altname = " + name, name, citation);
        }
      }
      if(addAttestedNames) {
        for(var languageName: place.languageNames()) {
          // The language code is appended in brackets, or left out when blank.
          var suffix = languageName.language().isBlank() ? ""
              : " [" + languageName.language() + "]";
          addMissingName(additions, existingNames, object,
              "languagename = " + languageName.name() + suffix, languageName.name(), citation);
        }
      }

      if(!additions.isEmpty()) {
        // Each object gets one proposal holding all its new factoids, and only objects with
        // additions are counted.
        Directory.getCurrentAgent().propose(object, additions);
        objectsChanged++;
        factoidsAdded += additions.size();
      }
    }
    return new ImportResult(objectsChanged, factoidsAdded);
  }

  private void addMissingName(List<Factoid> additions, Set<String> existingNames,
      RRObject object, String content, String name, Citation citation) {
    String normalized = Pleiades.normalizedName(name);
    // Blank names are skipped, and Set.add returns false for a name already present, so names the
    // object has are never added.
    if(!normalized.isBlank() && existingNames.add(normalized)) {
      additions.add(new Factoid(object.name(), null, content, citation));
    }
  }

  private Set<String> allNormalizedNames(RRObject object) {
    Set<String> names = new HashSet<>();
    names.add(Pleiades.normalizedName(object.name().getReferenceSpelling()));
    object.name().getOtherSpellings().forEach(name -> names.add(Pleiades.normalizedName(name)));
    return names;
  }

  private static boolean samePleiadesId(String value, String id) {
    if(value == null) {
      return false;
    }
    // A stored value matches either verbatim or after Pleiades.id extracts an ID from it.
    return value.equals(id) || Pleiades.id(value).map(id::equals).orElse(Boolean.FALSE);
  }

  private void setBusy(boolean busy) {
    SwingUtilities.invokeLater(() -> {
      var frame = ApplicationFrame.getApplicationFrame();
      if(frame != null) {
        // The frame may be absent, in which case the cursor is left alone.
        frame.getRootPane().setCursor(Cursor.getPredefinedCursor(
            busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
      }
    });
  }

  private void updateMonitor(ProgressMonitor monitor, int progress, String note) {
    SwingUtilities.invokeLater(() -> {
      monitor.setProgress(progress);
      monitor.setNote(note);
    });
  }

  /** Index keeps every object with matching names, then resolves only one-to-one candidates. */
  static final class ImportIndex {
    private final Citation citation;
    /**
     * Normalized spelling to objects; an object can appear twice under one key when two of its
     * spellings normalize alike.
     */
    private final Map<String, List<RRObject>> objectsByName = new HashMap<>();
    private final Map<String, List<RRObject>> objectsByPleiadesId = new HashMap<>();
    /**
     * For each object, the places that matched it by name; order follows the export scan.
     */
    private final Map<RRObject, Set<PlaceNames>> candidates = new LinkedHashMap<>();
    /**
     * Reverse of candidates, used to tell whether a place matched exactly one object.
     */
    private final Map<PlaceNames, Set<RRObject>> candidateObjects = new HashMap<>();
    /**
     * Objects whose existing catalog ID equals a place ID; these skip name matching.
     */
    private final Map<RRObject, PlaceNames> authoritative = new LinkedHashMap<>();

    ImportIndex(Citation citation) {
      this.citation = citation;
    }

    void add(RRObject object) {
      addObjectName(object.name().getReferenceSpelling(), object);
      object.name().getOtherSpellings().forEach(name -> addObjectName(name, object));
      for(var value: object.name().getOtherSpellingsByCatalog(citation)) {
        // A value that does not parse as an ID is indexed as it stands.
        var id = Pleiades.id(value).orElse(value);
        objectsByPleiadesId.computeIfAbsent(id, ignored -> new java.util.ArrayList<>()).add(object);
      }
    }

    private void addObjectName(String name, RRObject object) {
      String normalized = Pleiades.normalizedName(name);
      if(!normalized.isBlank()) {
        objectsByName.computeIfAbsent(normalized, ignored -> new java.util.ArrayList<>()).add(object);
      }
    }

    void consider(PlaceNames place) {
      // A place whose ID is already linked is recorded only as authoritative, and its names are
      // not matched at all.
      var linked = objectsByPleiadesId.get(place.id());
      if(linked != null) {
        linked.forEach(object -> authoritative.put(object, place));
        return;
      }

      // The set merges objects found under several of the place's names, so each object is linked
      // to the place once.
      Set<RRObject> matchedObjects = new LinkedHashSet<>();
      for(var name: place.matchNames()) {
        var matches = objectsByName.get(Pleiades.normalizedName(name));
        if(matches != null) {
          matchedObjects.addAll(matches);
        }
      }
      for(var object: matchedObjects) {
        candidates.computeIfAbsent(object, ignored -> new LinkedHashSet<>()).add(place);
        candidateObjects.computeIfAbsent(place, ignored -> new LinkedHashSet<>()).add(object);
      }
    }

    /**
     * Starts from the authoritative links and adds an object only when it matched one place and
     * that place matched only it. Example: if place P matched objects A and B, neither is
     * resolved.
     */
    Map<RRObject, PlaceNames> resolve() {
      var resolved = new LinkedHashMap<RRObject, PlaceNames>(authoritative);
      candidates.forEach((object, places) -> {
        if(authoritative.containsKey(object) || places.size() != 1) {
          return;
        }
        var place = places.iterator().next();
        if(candidateObjects.getOrDefault(place, Set.of()).size() == 1) {
          resolved.put(object, place);
        }
      });
      return resolved;
    }

    /**
     * Counts the name-matched objects that resolve leaves out, using the same test.
     */
    long ambiguousObjects() {
      return candidates.entrySet().stream()
          .filter(entry -> !authoritative.containsKey(entry.getKey()))
          .filter(entry -> entry.getValue().size() != 1
              || candidateObjects.getOrDefault(entry.getValue().iterator().next(), Set.of()).size() != 1)
          .count();
    }
  }

  private record ImportResult(int objectsChanged, int factoidsAdded) {}
}
