/*
 * Fetches the members of one Wikipedia category from the MediaWiki API as XML when constructed,
 * following continuation codes so that every result page is concatenated into one string.
 * parseNames then turns member titles into Names and collects subcategory titles. parseNames must
 * be called before getSubCategories or getSubCategoriesAsPages, which throw otherwise. Every new
 * page, including each subcategory page, blocks on its own network fetch.
 */
package org.cymetix.manager.resource.type.wiki;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;

public class WikiCategoryPage 
{
    private String category = null;
    private URL url = null;
    private String xml = null;
    private ArrayList<Name> names = null;
    private ArrayList<String> subcategories = null;

    
    public WikiCategoryPage(String wikicategory) throws IOException
    {
        category = wikicategory;
        // Spaces become underscores; no other URL encoding is applied here.
        String convertedCategory = wikicategory.replace(' ', '_');

        // The API returns up to 500 members per request.
        url = new URL("https://en.wikipedia.org/w/api.php?cmtitle=Category:" + convertedCategory + "&action=query&list=categorymembers&cmlimit=500&format=xml");

        loadPage(); 
    }

    public URL getURL()
    {   return url; }

    public String getCategory()
    {   return category; }

    private void loadPage() throws IOException
    {
        StringBuilder xmlBuilder = new StringBuilder();
        URL currentUrl = url;

        // Follow cmcontinue codes until all result pages are loaded
        while(currentUrl != null)
        {
            String pageXml = IOUtilities.loadURLAsString(currentUrl);
            xmlBuilder.append(pageXml);
            String continueCode = parseContinueCode(pageXml);

            if(continueCode == null) {
                currentUrl = null; }
            else {
                // Each continuation is appended to the base URL rather than the current one, so
                // each request carries exactly one cmcontinue parameter.
                currentUrl = new URL(url.toString() + "&cmcontinue=" + continueCode); }
        }

        // The result is several XML documents joined together. parseNames splits on '<', so it
        // does not need well-formed XML.
        xml = xmlBuilder.toString();
    }

    private String parseContinueCode(String pageXml)
    {
        if(pageXml == null || pageXml.isBlank())
            return null;

        Matcher matcher = CONTINUE_CODE_PATTERN.matcher(pageXml);

        if(!matcher.find())
            return null;

        return matcher.group(1);
    }

    /**
     * The \b stops a match inside longer attribute names such as "subtitle=".
     */
    private static final Pattern CATEGORY_MEMBER_TITLE_PATTERN =
            Pattern.compile("\\btitle=\"([^\"]+)\"");

    /**
     * Captures the cmcontinue attribute of the continue element, which is present only while more
     * results remain.
     */
    private static final Pattern CONTINUE_CODE_PATTERN =
            Pattern.compile("<continue\\b[^>]*\\bcmcontinue=\"([^\"]+)\"");


    public List<Name> parseNames()
    {
        // Each call rebuilds both lists from the stored XML.
        names = new ArrayList<>(100);
        subcategories = new ArrayList<>();

        String[] cmtags = xml.split("<");

        for(String s : cmtags)
        {
            // Only the cm member elements are read, which skips the query wrapper elements.
            if(s.startsWith("cm"))
            {
                Matcher matcher = CATEGORY_MEMBER_TITLE_PATTERN.matcher(s);

                if(matcher.find())
                {
                    String n = matcher.group(1);

                    // "List of" titles are dropped entirely, whether or not they are valid names.
                    if(n.startsWith("List of"))
                        continue;

                    if(n.startsWith("Category:")) {
                        // The prefix is stripped so the text can be passed straight to the
                        // constructor.
                        subcategories.add(n.substring("Category:".length())); }
                    else if(Name.isValid(n)) {
                        names.add(new Name(n)); }
                }
            }
        }

        return names;
    }

    public List<String> getSubCategories()
    {
        if(subcategories == null) {
            throw new IllegalArgumentException("Can not get list of subcategories until names are parsed with parseNames()"); }

        return subcategories;
    }

    public List<WikiCategoryPage> getSubCategoriesAsPages() throws IOException
    {
        if(subcategories == null) {
            throw new IllegalArgumentException("Can not get list of subcategories until names are parsed with parseNames()"); }

        ArrayList<WikiCategoryPage> pages = new ArrayList<>(subcategories.size());
        for(String s : subcategories)
        {
            // Each subcategory is fetched now, one level deep only; its own subcategories are not
            // loaded.
            pages.add(new WikiCategoryPage(s)); }

        return pages;
    }

    public static List<WikiCategoryPage> getCategoriesAsPages(String[] categories) throws IOException
    {
        ArrayList<WikiCategoryPage> pages = new ArrayList<>(categories.length);
        for(String s : categories)
        {
            pages.add(new WikiCategoryPage(s));
        }

        return pages;
    }
}
