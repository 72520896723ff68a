/*
 * Wraps a PDF file as a data source that is read but never written, opening it lazily through
 * ICEpdf and exposing its text, page images, tags, citation and layout-driven outputs. Every
 * reader first calls initialize, which opens the shared Document once and keeps it for later
 * calls. Text is pulled page by page from that Document. toSections splits the pages chosen by the
 * layout's page range into sections at heading-like lines, and those sections feed both factoid
 * and map-feature publishing. The citation, layout and tags are held in transient fields set from
 * outside, and toFactoids needs the layout and citation set before it is called.
 */
package org.cymetix.manager.resource.type;

import jakarta.json.Json;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.graphics.text.LineText;
import org.icepdf.core.pobjects.graphics.text.PageText;
import org.icepdf.core.pobjects.graphics.text.WordText;
import org.icepdf.ri.common.SwingController;
import org.json.JSONException;
import org.openide.util.Exceptions;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.collection.CitationSource;
import org.cymetix.manager.resource.collection.DOI;
import org.cymetix.manager.resource.editor.PDFEditor;
import org.cymetix.manager.resource.geo.Feature;
import org.cymetix.manager.resource.layer.GeoVectorLayer;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.DataParser;
import org.cymetix.manager.resource.parse.ParsePublisher;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.util.ParseUtilities;

/**
 * Marks the class as the handler for .pdf files, opened in PDFEditor. The interfaces list what it
 * can provide: text, embedded images, a map layer, citations, factoids and tags.
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_text_icon.svg")
@DataSource.FileExtension(extension = "pdf", description = "PDF document in which to identify names and places")
@DataSource.Editor(PDFEditor.class)
public class PDF
    extends BasicFileWithALayoutSource 
    implements DataSource.ThatHasText,DataSource.ThatHasImagesEmbedded,DataSource.ThatCanCreateALayer,DataSource.ThatRequiresUserCitation,DataSource.ThatCanCreateACitation,DataSource.ThatCanCreateFactoidsInOneStage,DataSource.ThatCanCreateFactoidsUsingALayout,DataSource.ThatCanBeTagged{

    public PDF(
        Source s
    ){
        super(s);
    }
    
    public PDF(
        Source s,
        DOI doi
    ){
        super(s);
        // When the DOI yields a URL, it is stored under the doi key in a rebuilt copy of the
        // metadata; otherwise the metadata is left as it was.
        doi.url().ifPresent(url->metadata(Json.createObjectBuilder(metadata()).add("doi",url).build()));
    }
    
    /**
     * Both fields are transient, so they are not kept when the object is serialized; the
     * controller opens the document and is returned by controller().
     */
    private transient SwingController controller = new SwingController();
    /**
     * Stays null until initialize succeeds; every reader relies on it being set afterwards.
     */
    private transient Document doc = null;
    
    private void initialize() throws IOException,PDFException,PDFSecurityException{
        // Opens the document at most once: later calls return at once while doc is set.
        if(doc != null){
            return;
        }
        doc = new Document();
        doc.setUrl(source().toURL());
        controller.openDocument(doc,source().toURL().toString());
        // A missing catalog means the file could not be read; doc is reset to null so the next
        // call tries to open it again rather than reuse a broken document.
        if(doc.getCatalog() == null){
            doc = null;
            throw new IOException("PDF Document is encrypted, password protected, or corrupted.");
        }
    }

    @Override
    public List<Image> toImages(int page) throws IOException{
        try{
            initialize();
            // The catalog is checked again here before the page images are read.
            if(doc.getCatalog() == null){
                throw new IOException("PDF Document is encrypted, password protected, or corrupted.");
            }
            // Images are read from the page the controller currently shows. Only those whose width
            // is still unknown (negative) or above 50 pixels are kept, so a 40-pixel-wide image is
            // dropped while a 51-pixel one stays.
            return doc
                .getPageImages(controller.getCurrentPageNumber()).stream()
                .filter(i->i.getWidth(null)<0 || i.getWidth(null)>50)
                .toList();
        }catch(IOException ioe){
            throw ioe;
        }catch(InterruptedException | PDFException | PDFSecurityException e){
            throw new IOException(e);
        }catch(Exception ex){
            throw new IOException(ex);
        }
    }
    
    public SwingController controller(){
        return controller;
    }

    /**
     * Nothing is written back to the file, which matches hasUnsavedChanges always reporting false.
     */
    @Override
    public void write() throws IOException{}

    @Override
    public boolean hasUnsavedChanges(){
        return false;
    }

    @Override
    public String text() throws IOException {
        try{
            initialize();
            StringBuilder rawtext = new StringBuilder();
            // Pages with no text are skipped, and each included page is followed by one space so
            // words on either side of a page break stay apart.
            for(int page=0; page < doc.getNumberOfPages(); page++){
                PageText pageText = doc.getPageText(page);
                if(pageText != null && pageText.getPageLines() != null){
                    rawtext.append(pageText.toString()).append(" ");
                }
            }
            return rawtext.toString();
        }catch(IOException ioe){
            throw ioe;
        }catch(InterruptedException | PDFException | PDFSecurityException e){
            throw new IOException(e);
        }
    }

    @Override
    public List<String> pages() throws IOException {
        try{
            initialize();
            ArrayList<String> pages = new ArrayList<>();
            // Textless pages are skipped, so list indexes need not match page numbers: if page 1
            // has no text, page 2's text sits at index 1.
            for(int page=0; page < doc.getNumberOfPages(); page++){
                PageText pageText = doc.getPageText(page);
                if(pageText != null && pageText.getPageLines() != null){
                    pages.add(pageText.toString());
                }
            }
            return pages;
        }catch(IOException ioe){
            throw ioe;
        }catch(InterruptedException | PDFException | PDFSecurityException e){
            throw new IOException(e);
        }
    }

    @Override
    public Stream<String> tokens() throws IOException{
        try{
            initialize();
            StringBuilder rawtext = new StringBuilder();
            for(int page=0; page < doc.getNumberOfPages(); page++){
                PageText pageText = doc.getPageText(page);
                if(pageText != null && pageText.getPageLines() != null){
                    rawtext.append(pageText.toString()).append(" ");
                }
            }
            // Builds the same space-joined text as text() and hands it to the word parser.
            return ParseUtilities.parseWords(rawtext.toString());
        }catch(IOException ioe){
            throw ioe;
        }catch(InterruptedException | PDFException | PDFSecurityException e){
            throw new IOException(e);
        }
    }
    
    private transient String linkedtext = null;

    private transient HashMap<String,Tag> tags = new HashMap<>();
    
    @Override
    public HashMap<String,Tag> tags(){
        return tags;
    }
    
    @Override
    public void applyTags(
        HashMap<String, Tag> tags
    ) throws IOException{
        // The given map is kept by reference, so later changes by the caller show up here.
        this.tags = tags;
    }
    
    @Override
    public void clearTags(){
        tags = new HashMap<>();
        linkedtext = null;
    }

    @Override
    public ParsePublisher.FactoidPublisher toFactoids() throws IOException {
            // Both checks run when this method is called, before any publisher exists, so a
            // missing layout or citation fails at once.
            Objects.requireNonNull(layout(),"UI must inject a layout.");
            Objects.requireNonNull(cite(),"UI must inject a citation.");

            return new ParsePublisher.FactoidPublisher(parser->{
                parser.meta.cite(cite());
                // Sections are mapped lazily, so takeWhile stops turning sections into factoids as
                // soon as the parser is cancelled or closed; each section's position function
                // always returns that same section.
                toSections().stream()
                    .takeWhile(section->!parser.isCancelled() && !parser.isClosed())
                    .map(section->DataParser.toFactoids(position->Optional.of(section),layout(),parser))
                    .forEach(stream->parser.submit(stream));
            });
    }
    
    @Override
    public GeoVectorLayer toLayer() throws IOException,JSONException,DataSource.MissingDataException{
        // A layer is built only when some tags exist or the layout can map a location; otherwise
        // the exception below is thrown.
        if((tags!=null && !tags.isEmpty()) || (layout!=null && layout.canMapALocation())){
            return new GeoVectorLayer(this,new ParsePublisher.FeaturePublisher(parser->{
                // Only cross-reference tags with coordinates become features, each submitted as
                // its own one-element stream; a null tag map counts as empty.
                Objects.requireNonNullElse(tags,Map.of()).values().stream()
                    .filter(tag->tag instanceof CrossReference)
                    .map(tag->(CrossReference)tag)
                    .filter(ref->ref.coord!=null)
                    .map(ref->new Feature(ref.word,ref.coord))
                    .forEach(feature->parser.submit(Stream.of(feature)));
                
                if(layout!=null && layout.canMapALocation()){
                    // With no citation set, features are cited to the General Knowledge citation
                    // rather than failing.
                    parser.meta.cite(Objects.requireNonNullElse(cite(),Citation.lookup("General Knowledge")));
                    toSections().stream()
                        .takeWhile(section->!parser.isCancelled() && !parser.isClosed())
                        .map(section->DataParser.toFeatures(position->Optional.of(section),layout(),parser))
                        .forEach(stream->parser.submit(stream));
                }
            }));
        }
        throw new DataSource.MissingDataException("Geographic layer requires a data layout that maps location data in the data source.");
    }
    
    private List<String> toSections() throws IOException{
        // A negative starting page is clamped to 0, and a negative finishing page means the end of
        // the document. This needs a layout, so callers must check for one first.
        int startPage = layout.global(DataLayout.PageRangeGlobalField.class)
            .map(f->f.startingFromPage).map(p->Math.max(p,0)).orElse(0);
        int lastPage = layout.global(DataLayout.PageRangeGlobalField.class)
            .map(f->f.finishingOnPage).map(p->p<0?Integer.MAX_VALUE:p).orElse(Integer.MAX_VALUE);
        
        // The upper bound is exclusive, so a range of -2 to 5 becomes 0 to 5 and reads pages 0
        // through 4.
        return toSections(startPage, lastPage);
    }
    
    private List<String> toSections(int startPage, int lastPage) throws IOException{
        ArrayList<String> sections = new ArrayList<>();
        
        try{
        // A line matching the heading pattern starts a new section
        String regex = "^[0-9]*\\. [A-z]* \\(.*";
        
        // regex is a non-null literal, so both patterns are always compiled; the second appends
        // another .* to the same expression.
        Pattern pattern = regex==null ? null : Pattern.compile(regex);
        Pattern lowerCasePattern = regex==null && !regex.endsWith(".*") ? null : Pattern.compile(regex + ".*");

        initialize();
        
        StringBuilder currentsection = new StringBuilder();
        
        // The upper bound is capped at the page count, so Integer.MAX_VALUE from an open-ended
        // range reads up to the last page.
        for(int page=Math.max(startPage,0); page < Math.min(lastPage,doc.getNumberOfPages()); page++){
            PageText pageText = doc.getPageText(page);
            if(pageText != null && pageText.getPageLines() != null){
                for(LineText line : pageText.getPageLines()){
                    boolean lineContainsSectionBreak = false;
                    
                    StringBuilder linetext = new StringBuilder();
                    
                    for(WordText word : line.getWords()){
                        linetext.append(word);
                    }
                    
                    // A line such as 12. Smith (born matches: digits, a dot and a space, letters,
                    // a space, then an opening parenthesis followed by anything.
                    if(pattern!=null && pattern.matcher(linetext).matches()){
                        lineContainsSectionBreak=true;
                    }
                    if(lowerCasePattern!=null && lowerCasePattern.matcher(linetext).matches()){
                        lineContainsSectionBreak=true;
                    }
                    
                    // Text gathered so far is closed off as a section and the heading line starts
                    // the next one, so each later section begins with its heading; if the very
                    // first line is a heading, an empty section is added first.
                    if(lineContainsSectionBreak){
                        // Marks the heading line as highlighted in the shared document's page
                        // text.
                        line.setHighlighted(true);
                        sections.add(currentsection.toString());
                        
                        currentsection = new StringBuilder().append(linetext).append(" \n");
                    } else {
                        currentsection.append(linetext).append(" \n");
                    }
                }
            }
        }
        // The last section is added only if it holds text, so a range with no readable lines
        // yields an empty list.
        if(!currentsection.isEmpty()){
            sections.add(currentsection.toString());
        }
        return sections;
        }catch(IOException ioe){
            throw ioe;
        }catch(InterruptedException | PDFException | PDFSecurityException e){
            throw new IOException(e);
        }
    }
    
    private transient Citation cite = null;
    
    @Override
    public void cite(Citation cite){
        this.cite = cite;
    }
    
    @Override
    public Citation cite(){
        return cite;
    }
    
    private transient DOI citationSource = null;
    
    @Override
    public Optional<CitationSource> toCitationSource(){
        // A DOI found earlier is reused without reading metadata or the file again.
        if(citationSource != null){
            return Optional.of(citationSource);
        }
        // A doi stored in metadata is tried first; if building the DOI fails, the error is printed
        // and the search falls back to scanning the first page.
        if(metadata().containsKey("doi")){
            try{
                citationSource = new DOI(metadata().getString("doi"));
                return Optional.ofNullable(citationSource);
            }catch(IOException ex){
                Exceptions.printStackTrace(ex);
            }
        }
        
        try{
            initialize();
            PageText pageText = doc.getPageText(0);
            if(pageText != null && pageText.getPageLines() != null){
                String text = pageText.toString();
                // The first occurrence of 10. on page 0 is taken as the start of the DOI.
                int doi_index = text.indexOf("10.");
                if(doi_index > -1){
                    String doi = text.substring(doi_index);
                    int doi_index_end1 = text.indexOf(' ',doi_index+1);
                    int doi_index_end2 = text.indexOf('\n',doi_index+1);
                    int doi_index_end = doi_index_end1;
                    // The next space ends the DOI unless there is none, or the span to it exceeds
                    // 45 characters and the newline index is lower (including -1 when there is no
                    // newline). In that case the newline index is used. For text doi
                    // 10.1000/abc123 more, the DOI starts at 4 and the space is at 18, giving
                    // 10.1000/abc123.
                    if(doi_index_end<0 || doi_index_end-doi_index>45 && doi_index_end2<doi_index_end1){
                        doi_index_end=doi_index_end2;
                    }
                    // If the end is still negative, the DOI runs to the end of the text only when
                    // fewer than 20 characters remain. Otherwise substring throws, and the catch
                    // below leads to an empty result.
                    if(doi_index_end<0 && text.length()-doi_index<20){
                        doi_index_end = text.length();
                    }
                    // The DOI is cut to at most 60 characters.
                    if(doi_index_end-doi_index>60){
                        doi_index_end = doi_index+60;
                    }
                    doi = text.substring(doi_index, doi_index_end).trim();
                    citationSource = new DOI(doi);
                    // The found DOI is also saved in metadata, where the lookup above checks
                    // first.
                    metadata(Json.createObjectBuilder(metadata()).add("doi", doi).build());
                    return Optional.ofNullable(citationSource);
                }
            }
        }catch(Exception e){
            // Any failure while reading the page is printed and treated as no DOI found.
            e.printStackTrace();
        }

        return Optional.empty();
    }
    
    private transient DataLayout layout = null;
    
    @Override
    public final void layout(DataLayout layout){
        this.layout = layout;
    }
    
    @Override
    public DataLayout layout(){
        return layout;
    }
    
    @Override
    public List<Class<? extends RecordPosition>> recordpositions(){
        // Only text sections are offered as record positions, matching the sections toSections
        // produces.
        return List.of(RecordPosition.TextSection.class);
    }
    
    @Override
    public String toString(){
        return name();
    }
}
