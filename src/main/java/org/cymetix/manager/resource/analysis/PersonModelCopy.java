/*
 * Finds the shared people-model folder, copies a model file with its two texture images into a
 * destination, and writes the body factoid for that model as an XML snippet. sourceFiles derives
 * the texture names from the model name, and copyAssets checks all three files before it copies
 * any. attachment places the model filename under the people models path inside the factoid text.
 */
package org.cymetix.manager.resource.analysis;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;

import org.cymetix.api.data.CalendarDate;

/** Copies a person model and its texture files and builds its body factoid. */
final class PersonModelCopy {

  /**
   * Looks for an assets/models folder beside the development path, so /work/dev maps to
   * /work/assets/models/people. Both folders must exist, but the returned people subfolder is not
   * checked.
   */
  static Path baselineDirectory(Path developmentPath) throws IOException {
    var models = developmentPath.toAbsolutePath().normalize().resolveSibling("assets")
        .resolve("models");
    if(!Files.isDirectory(developmentPath) || !Files.isDirectory(models)) {
      throw new IOException("The baseline model source directory is unavailable: " + models);
    }
    return models.resolve("people");
  }

  static List<Path> sourceFiles(Path model) {
    var filename = model.getFileName().toString();
    // Drops the last four characters, taken as the extension, so "hero.xyz" yields hero_1024.webp
    // and hero_2048.webp; a name shorter than four characters throws.
    var base = filename.substring(0, filename.length() - 4);
    return List.of(model, model.resolveSibling(base + "_1024.webp"),
        model.resolveSibling(base + "_2048.webp"));
  }

  static void copyAssets(Path model, Path destination, boolean replace) throws IOException {
    var sources = sourceFiles(model);
    // Every source is checked before the destination is created or anything is copied, so a
    // missing, empty or clashing file leaves the destination untouched.
    for(var source: sources) {
      if(!Files.isRegularFile(source) || Files.size(source) == 0L) {
        throw new IOException("Missing or empty model asset: " + source.getFileName());
      }
      // Without replace, one existing destination file aborts the whole copy.
      if(!replace && Files.exists(destination.resolve(source.getFileName()))) {
        throw new IOException("Model asset already exists: " + source.getFileName());
      }
    }
    Files.createDirectories(destination);
    for(var source: sources) {
      if(replace) {
        Files.copy(source, destination.resolve(source.getFileName()),
            StandardCopyOption.REPLACE_EXISTING);
      } else {
        Files.copy(source, destination.resolve(source.getFileName()));
      }
    }
  }

  /**
   * Same factoid with no note, so no comment is written.
   */
  static org.cymetix.kernal.io.operation.XMLRawContentSnippet attachment(
      String person, CalendarDate date, String citation, Path model) throws Exception {
    return attachment(person, date, citation, model, "");
  }

  static org.cymetix.kernal.io.operation.XMLRawContentSnippet attachment(
      String person, CalendarDate date, String citation, Path model, String note)
      throws Exception {
    var filename = model.getFileName().toString();
    // Brackets are refused because the filename is written inside [ ] in the factoid text.
    if(filename.contains("[") || filename.contains("]")) {
      throw new IOException("Model filename cannot contain factoid reference brackets.");
    }
    var text = new StringWriter();
    var xml = XMLOutputFactory.newFactory().createXMLStreamWriter(text);
    xml.writeStartElement("Factoid");
    xml.writeAttribute("object", person);
    xml.writeAttribute("date", date.toString());
    xml.writeAttribute("cite", citation);
    xml.writeCharacters(
        "[Physique] has body = model [/assets/models/people/" + filename + "] (+0,+0,+0) ;");
    // A blank note writes no XML comment at all.
    if(!note.isBlank()) {
      xml.writeComment(" " + note + " ");
    }
    xml.writeEndElement();
    xml.writeCharacters("\n");
    xml.close();
    return new org.cymetix.kernal.io.operation.XMLRawContentSnippet(text.toString());
  }
}
