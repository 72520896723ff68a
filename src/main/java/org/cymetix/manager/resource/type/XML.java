/*
 * Wraps an XML file as a data source. A static probe reads the opening lines to choose a more
 * specific source type; otherwise the file's text is loaded once and cached in rawtext, where
 * tokenising, tree building and writing all share it. The tree view parses that cached text with
 * TEI.parse and converts elements recursively into editable nodes. Tags, citation and layout are
 * held in transient fields that callers set.
 */
package org.cymetix.manager.resource.type;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.util.Pair;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@DataSource.Icon("org/cymetix/manager/palette/feather/file_document_icon.svg")
@DataSource.FileExtension(extension = "xml", description = "eXtensible Markup Language format")
public class XML extends BasicFileSource implements DataSource.ThatHasATree, DataSource.ThatCanCreateALayer, DataSource.ThatRequiresUserCitation {

    private transient String rawtext = null;
    private transient boolean hasUnsavedChanges = false;

    public XML(Source s) {
        super(s);
    }

    /**
     * This function identifies what kind of XML file this really is, by
     * inspecting the first few lines for known schema markers.
     * 
     * @param s Source to the file that we are to inspect.
     * @return An XML type more refined than the generic one, if one is recognised.
     */
    public static DataSource identifyExactType(Source s) {
        // The reader is closed by try-with-resources whether the probe returns early or falls
        // through.
        try ( BufferedReader reader = new BufferedReader(new InputStreamReader(s.toInputStream()))) {
            String line = reader.readLine();
            boolean tei = false;
            // At most seven lines are examined (lineCount 0 through 6), and the loop stops earlier
            // at end of file.
            for (int lineCount = 0; line != null && lineCount <= 6; line = reader.readLine(), lineCount++) {
                // EpiDoc and GPX markers return at once, but the TEI namespace only sets a flag,
                // so an EpiDoc marker later in the window still wins over TEI.
                if (line.contains("http://www.stoa.org/epidoc") || line.contains("tei-epidoc"))
                    return new EpiDoc(s);
                if (line.contains("http://www.tei-c.org/ns/1.0"))
                    tei = true;
                if (line.contains("<gpx "))
                    return new GPX(s);
            }
            // TEI is chosen only when the whole window held no EpiDoc or GPX marker.
            if (tei)
                return new TEI(s);
        } catch (Exception ex) {
            // Any exception while opening or reading the source, not only an absent file, yields a
            // Missing source.
            System.out.println("Data source file is missing for " + s);
            return new Missing(s);
        }

        // is a generic XML file as far as this function is concerned
        return new XML(s);
    }

    @Override
    public void write() throws IOException {
        // Writes back whatever text getText has cached.
        IOUtilities.writeStringToFile(source(), rawtext);
    }

    @Override
    public boolean hasUnsavedChanges() {
        return hasUnsavedChanges;
    }

    /**
     * If loading throws, rawtext stays null, so the next call tries again.
     */
    public String getText() throws IOException {
        // The file is read once, when first needed, and cached for later calls.
        if (rawtext == null)
            rawtext = IOUtilities.loadFileAsString(source());
        return rawtext;
    }

    @Override
    public Stream<String> tokens() throws IOException {
        return ParseUtilities.parseWords(getText());
    }

    private transient HashMap<String, Tag> tags = new HashMap<>();

    @Override
    public HashMap<String, Tag> tags() {
        return tags;
    }

    @Override
    public void clearTags() {
        tags = new HashMap<>();
    }

    @Override
    public void applyTags(HashMap<String, Tag> references) throws IOException {
        // The given map is stored as is, without copying, so later changes by the caller show
        // through tags().
        tags = references;
    }

    @Override
    public TreeModel toTree() throws IOException {
        EditableTreeNode root = new EditableTreeNode();
        // The root holds a single child, the converted document element.
        root.add(toTreeNode(TEI.parse(getText()).getDocumentElement()));
        return new DefaultTreeModel(root);
    }

    /**
     * An element with child elements is a node named by its tag; one without is a leaf of its tag
     * and its text.
     */
    private EditableTreeNode toTreeNode(Element element) {
        EditableTreeNode node = new EditableTreeNode(element.getTagName());
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element childElement)
                node.add(toTreeNode(childElement));
        // Text held directly inside an element that has child elements is dropped. For example,
        // <a><b> x </b></a> gives node "a" with one leaf pairing "b" with "x".
        return node.getChildCount() > 0 ? node : new EditableTreeNode(new Pair<>(element.getTagName(), element.getTextContent().strip()));
    }

    @Override
    public Layer toLayer() throws IOException {
        return null;
    }

    private transient Citation cite = null;

    @Override
    public void cite(Citation cite) {
        this.cite = cite;
    }

    @Override
    public Citation cite() {
        // A citation set on this instance takes precedence over the inherited one.
        if (cite != null) return cite;
        return super.cite();
    }

    private transient DataLayout layout = null;

    @Override
    public final void layout(DataLayout layout) {
        this.layout = layout;
    }

    @Override
    public DataLayout layout() {
        return layout;
    }

    @Override
    public List<Class<? extends RecordPosition>> recordpositions() {
        // Records are addressed by property rather than by column position.
        return List.of(RecordPosition.Property.class);
    }

    @Override
    public String toString() {
        // Displays as the source's name.
        return name();
    }
}
