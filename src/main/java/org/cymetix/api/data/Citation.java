/*
 * Holds one bibliographic source as public mutable fields and renders it either as a self-closing
 * XML element or as an HTML div with schema.org microdata. Both renderers escape text through
 * escapeXMLAttribute and write publicationDate in CalendarDate's formats, leaving it out when it
 * is the NOW object itself. Citations are fetched by name from the current world's citation
 * database and are ordered by name.
 */
package org.cymetix.api.data;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cymetix.kernal.Directory;

public class Citation implements Serializable, Comparable {

   public enum Type {

      GENERAL,
      WEBSITE,
      SCHOLARLY_ARTICLE,
      BOOK,
      ENCYCLOPEDIA,
      MAP,
      BLOG,
      NEWS_ARTICLE,
      MEDIA_POST,
      DATABASE,
      REPORT
   }

   /**
    * toXMLFormat writes these in lowercase.
    */
   public enum Copyright {

      UNKNOWN,
      NONE,
      PUBLIC_DOMAIN,
      OPEN_SOURCE,
      OPEN_DATABASE_LICENSE_ODBL,
      CREATIVE_COMMONS,
      CREATIVE_COMMONS_BY,
      CREATIVE_COMMONS_BY_SA,
      CREATIVE_COMMONS_BY_NC,
      CREATIVE_COMMONS_BY_NC_SA,
      GOVERNMENT_PRODUCT,
      FULL
   }

   public enum Prominence {

      COMMON,
      ATLAS,
      LESS_COMMON,
      ADMIN
   }
   /**
    * this is the shortname of the citation. to be used as its citation id
    */
   public String cite = null;
   /**
    * Used by toString and compareTo; toXMLFormat writes a null name as the text "null".
    */
   public String name = null;
   public String url = null;
   public CalendarDate publicationDate = null;
   public Type type = Type.GENERAL;
   public Copyright copyright = Copyright.FULL;
   public String author = null; //multiple authors are seperated by semicolons
   public String editor = null;
   public String journal = null;
   public Prominence prominence = Prominence.LESS_COMMON;

   @Override
   public String toString() {
      return name;
   }

   /**
    * Attributes are added only for non-null fields. The url is written only when longer than one
    * character, and it is percent-encoded in UTF-8 rather than entity-escaped. The date is in
    * CalendarDate.toString form, such as "12/25/1990", which fromString parses back.
    */
   public String toXMLFormat() {
      String xml = "<Citation cite=\"" + escapeXMLAttribute(cite) + "\" name=\"" + escapeXMLAttribute(String.valueOf(name)) + "\"";
      if (url != null && url.length() > 1) {
         try {
            xml += " url=\"" + URLEncoder.encode(url, "UTF-8") + "\"";
         }
         catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
         }
      }
      // Compared by identity, so only the NOW object itself is left out, not some other date equal
      // to today.
      if (publicationDate != null && publicationDate != CalendarDate.NOW) {
         xml += " publicationDate=\"" + publicationDate.toString() + "\"";
      }
      if (copyright != null) {
         xml += " copyright=\"" + copyright.toString().toLowerCase() + "\"";
      }
      if (type != null) {
         xml += " type=\"" + type.name() + "\"";
      }
      if (prominence != null) {
         xml += " prominence=\"" + prominence.name() + "\"";
      }
      if (author != null) {
         xml += " author=\"" + escapeXMLAttribute(author) + "\"";
      }
      if (journal != null) {
         xml += " journal=\"" + escapeXMLAttribute(journal) + "\"";
      }
      if (editor != null) {
         xml += " editor=\"" + escapeXMLAttribute(editor) + "\"";
      }

      xml += " />";
      return xml;
   }

   /**
    * '&' is replaced first so the entities added by later steps aren't escaped again. CR, LF and
    * tab become numeric references because XML turns literal ones in attribute values into spaces.
    * For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
    */
   private static String escapeXMLAttribute(String value) {
      return value.replace("&", "&amp;")
              .replace("\"", "&quot;")
              .replace("'", "&#39;")
              .replace("<", "&lt;")
              .replace(">", "&gt;")
              .replace("\r", "&#13;")
              .replace("\n", "&#10;")
              .replace("\t", "&#9;");
   }

   /**
    * Types with no case here, such as NEWS_ARTICLE or REPORT, keep the CreativeWork default, and
    * ENCYCLOPEDIA is tagged as Book.
    */
   public String toHTMLFormat() {
      String schemaType = "CreativeWork";
      switch (type) {
         case GENERAL:
            schemaType = "CreativeWork";
            break;
         case WEBSITE:
            schemaType = "WebPage";
            break;
         case SCHOLARLY_ARTICLE:
            schemaType = "ScholarlyArticle";
            break;
         case BOOK:
            schemaType = "Book";
            break;
         case ENCYCLOPEDIA:
            schemaType = "Book";
            break;
         case MAP:
            schemaType = "Map";
            break;
         case BLOG:
            schemaType = "Blog";
            break;
      }

      String html = "<div id=\"" + escapeXMLAttribute(cite) + "\" class=\"citation\" itemprop=\"citation\" itemscope itemtype=\"http://schema.org/" + schemaType + "\">";
      //the following does not account for multiple authors
      if (author != null) {
         html += "<span itemprop=\"author\" itemscope itemtype=\"http://schema.org/Person\"><span itemprop=\"name\">" + escapeXMLAttribute(author) + "</span></span>. ";
      }
      html += "\"<cite itemprop=\"name\">";
      if (url != null && !url.equals("http://")) {
         html += "<a itemprop=\"url\" href=\"" + escapeXMLAttribute(url) + "\">";
      }
      html += escapeXMLAttribute(String.valueOf(name));
      if (url != null && !url.equals("http://")) {
         html += "</a>";
      }
      html += "</cite>\" ";
      if (journal != null) {
         html += "<span itemprop=\"isPartOf\" itemscope itemtype=\"http://schema.org/Periodical\"><span itemprop=\"name\">" + escapeXMLAttribute(journal) + "</span></span>";
      }

      if (publicationDate != null && publicationDate != CalendarDate.NOW) {
         // A 1 January date is shown as its year only, such as "1990" or "500BC", with the AD
         // suffix removed; other dates use the month/day/year form.
         if (publicationDate.month() == 1 && publicationDate.day() == 1) {
            html += "(<span itemprop=\"datePublished\">" + publicationDate.toYearString().replace("AD", "") + "</span>) ";
         }
         else {
            html += "(<span itemprop=\"datePublished\">" + publicationDate.toString().replace("AD", "") + "</span>) ";
         }
      }
      html += "</div>";
      return html;
   }

   /**
    * Resolves a citation by its key in the current world's citation database.
    */
   public static Citation lookup(String name) {
      return Directory.getCurrentWorld().citationDatabase().get(name);
   }

   /**
    * Orders by name, case-sensitively; anything that isn't a Citation compares as 0.
    */
   @Override
   public int compareTo(Object o) {
      if (o instanceof Citation) {
         return this.name.compareTo(((Citation) o).name);
      }
      return 0;
   }
}
