/*
 * Presents a plain text file as a taggable data source that yields text, tokens, factoids and a
 * geographic layer. text() loads the raw contents once into rawtext. applyTags builds an
 * HTML-wrapped copy in linkedtext, which text() then returns instead. Factoid and feature
 * publishing treat the whole current text as one section, read through the injected layout and
 * cited with the injected citation. Each read goes through text(), so a world must be loaded
 * before reading, tokenizing, tagging or publishing.
 */
package org.cymetix.manager.resource.type;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.json.JSONException;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.editor.TextEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;

@DataSource.Icon("org/cymetix/manager/palette/feather/file_text_icon.svg")
@DataSource.FileExtension(extension = "txt", description = "Plain text in which to identify names and places")
@DataSource.Editor(TextEditor.class)
public class Text extends BasicFileWithALayoutSource implements DataSource.ThatHasText, DataSource.ThatCanCreateALayer, DataSource.ThatRequiresLoadedWorld, DataSource.ThatRequiresUserCitation, DataSource.ThatCanCreateFactoidsInOneStage, DataSource.ThatCanCreateFactoidsUsingALayout, DataSource.ThatCanBeTagged
{
  public Text(Source s)
  { super(s); }
  
  /**
   * Null until the first text() call and cached after it; write() saves this raw copy, never
   * linkedtext.
   */
  protected transient String rawtext = null;
  
  @Override
  public synchronized String text() throws IOException
  {
    // Checked on every call, even once rawtext is cached, so an empty world always fails with
    // IllegalArgumentException.
    if (Directory.getCurrentWorld().isEmpty())
      throw new IllegalArgumentException("World is not yet loaded.");
    
    if (rawtext == null)
      rawtext = IOUtilities.loadFileAsString(source());
    
    //tagged text takes precedence over the raw file contents
    return linkedtext != null ? linkedtext : rawtext;
  }

  @Override
  public void write() throws IOException
  {
    IOUtilities.writeStringToFile(source(), rawtext);
  }

  private transient boolean hasUnsavedChanges = false;
  
  @Override
  public boolean hasUnsavedChanges()
  {
    return hasUnsavedChanges;
  }
  
  @Override
  public List<String> pages() throws IOException
  {
    return List.of(text());
  }
  
  @Override
  public Stream<String> tokens() throws IOException
  {
    // Called only to force the lazy load; tokens come from rawtext, so tag markup never appears in
    // them.
    text();
    return ParseUtilities.parseWords(rawtext);
  }
  
  /**
   * Non-null only after applyTags; clearTags resets it so text() falls back to rawtext.
   */
  protected transient String linkedtext = null;
  private transient HashMap<String, Tag> tags = new HashMap<>();
  
  @Override
  public HashMap<String, Tag> tags()
  { return tags; }
  
  @Override
  public void applyTags(HashMap<String, Tag> tags) throws IOException
  {
    this.tags = tags;
    
    // Wrapping in html lets the editor render tag markup. Any earlier linkedtext is cleared first,
    // so tags are always applied to the raw text.
    linkedtext = null;
    linkedtext = "<html>" + text() + "</html>";
    // Tags run in the map's iteration order, each on the output of the one before it.
    for (Tag tag : tags().values())
      linkedtext = tag.apply(linkedtext);
  }
  
  @Override
  public void clearTags()
  {
    tags = new HashMap<>();
    linkedtext = null;
  }

  @Override
  public ParsePublisher.FactoidPublisher toFactoids() throws IOException
  {
    //allow the worm to pick layout and then access text as normal
    Objects.requireNonNull(layout(), "UI must inject a layout.");
    // Both checks run when the publisher is built, so a missing layout or citation fails before
    // any parsing starts.
    Objects.requireNonNull(cite(), "UI must inject a citation.");
    
    return new ParsePublisher.FactoidPublisher(parser ->
    {
      parser.meta.cite(cite());
      
      // With a single section, takeWhile tests cancellation once, before the whole text is parsed;
      // that section is the HTML-tagged text if tags were applied.
      toSections().stream()
        .takeWhile(section -> !parser.isCancelled() && !parser.isClosed())
        .map(section -> DataParser.toFactoids((RecordPosition position) -> Optional.of(section), layout(), parser))
        .forEach(stream -> parser.submit(stream));
    });
  }

  @Override
  public GeoVectorLayer toLayer() throws IOException, JSONException, DataSource.MissingDataException
  {
    // Either tags or a layout that maps locations is enough to build a layer; with neither,
    // MissingDataException is thrown.
    if ((tags == null || tags.isEmpty()) && (layout == null || !layout.canMapALocation()))
      throw new DataSource.MissingDataException("Geographic layer requires a data layout that maps location data in the data source.");
    
    return new GeoVectorLayer(this, new ParsePublisher.FeaturePublisher(parser ->
    {
      // Cross references without coordinates are skipped; each remaining one becomes a single
      // feature of its word and coordinate.
      Objects.requireNonNullElse(tags, Map.of()).values().stream()
        .filter(tag -> tag instanceof CrossReference).map(tag -> (CrossReference) tag)
        .filter(ref -> ref.coord != null)
        .map(ref -> new Feature(ref.word, ref.coord))
        .forEach(feature -> parser.submit(Stream.of(feature)));
      
      if (!(layout == null || !layout.canMapALocation()))
      {
        // Uses the citation looked up as "General Knowledge" when none was injected.
        parser.meta.cite(Objects.requireNonNullElse(cite(), Citation.lookup("General Knowledge")));
        
        toSections().stream()
          .takeWhile(section -> !parser.isCancelled() && !parser.isClosed())
          .map(section -> DataParser.toFeatures((RecordPosition position) -> Optional.of(section), layout(), parser))
          .forEach(stream -> parser.submit(stream));
      }
    }));
  }
  
  /**
   * Always a one-element list, so every section is the whole current text.
   */
  private List<String> toSections() throws IOException
  {
    return List.of(text());
  }
  
  private transient Citation cite = null;
  
  @Override
  public void cite(Citation cite)
  { this.cite = cite; }
  
  /**
   * No fallback here; this stays null until cite(Citation) is called, which makes toFactoids fail.
   */
  @Override
  public Citation cite()
  { return cite; }
  
  private transient DataLayout layout = null;
  
  @Override
  public final void layout(DataLayout layout)
  { this.layout = layout; }
  
  @Override
  public DataLayout layout()
  { return layout; }
  
  /**
   * Layouts can address this source only by text section.
   */
  @Override
  public List<Class<? extends RecordPosition>> recordpositions()
  { return List.of(RecordPosition.TextSection.class); }
  
  @Override
  public String toString()
  { return name(); }
}
