/*
 * Wraps a short XML fragment held as a string and reads it by plain text search. getProperty
 * returns a quoted attribute value, and getTags cuts out each element of a given name as a new
 * wrapper. getReader hands the same text to a StAX reader with external entities disabled, for
 * full parsing.
 */
package org.cymetix.manager.resource.parse.util;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLSnippet {
  // A slightly odd XML parsing helper for getting data within a short XML snippet
  // Not intended for large parses etc, instead just for something like
  // <tag key="value">contents</tag><nexttag key="value">more contents</nexttag>
  public String snippet = null;
  public XMLSnippet(String rawXML) {
    snippet = rawXML;
  }
  
  /**
   * Takes the first occurrence of name anywhere in the text, even inside a longer word or in
   * content, and returns what lies between the next two double quotes. For key="value" that is
   * value. Single-quoted values are not found.
   */
  public String getProperty(String name) {    
    if(snippet == null || snippet.length()==0) {
      return null;
    }
    int nameIndex = snippet.indexOf(name);
    if(nameIndex == -1) {
      return null;
    }
    int openQuote = snippet.indexOf('\"', nameIndex);
    if(openQuote == -1) {
      return null;
    }
    int closeQuote = snippet.indexOf('\"',openQuote+1);
    if(closeQuote == -1) {
      return null;
    }
    return snippet.substring(openQuote+1,closeQuote);
  }
  
  public ArrayList<XMLSnippet> getTags(String tagname){
    ArrayList<XMLSnippet> list = new ArrayList<XMLSnippet>();
    
    if(snippet == null || snippet.length()==0) {
      return list;
    }
    
    String tagvariant1 = "<" + tagname + ">";
    String tagvariant2 = "<" + tagname + " ";    
    String tagclose = "</" + tagname + ">";
    try {
      // The earliest of the bare "<tag>" and the attribute form is used.
      int i_open = firstOf(snippet, tagvariant1, tagvariant2, 0);
      // For <a x="1"/><a>t</a> and tag a, the first match ends after its own '>' because a '/'
      // precedes it, and the second ends after </a>, giving two snippets. The search resumes two
      // characters past each opening rather than past its end, so a same-named tag nested inside a
      // match is also returned on its own.
      while(i_open >= 0) {
        int i_close = snippet.indexOf(tagclose, i_open);
        int i_gt = snippet.indexOf('>', i_open);
        if(snippet.startsWith(tagvariant2,i_open) && i_gt > 0 && snippet.charAt(i_gt - 1) == '/') {
          // Self closing tag with attributes
          i_close = i_gt + 1;
        }else if(i_close < 0 && snippet.startsWith(tagvariant2,i_open)) {
          // Check for self closing tag
          i_close = snippet.indexOf("/>", i_open) + "/>".length();
        }else {
          i_close += tagclose.length();
        }
        if(i_close > i_open) {
          list.add(new XMLSnippet(snippet.substring(i_open,i_close)));
        }
        i_open = firstOf(snippet, tagvariant1, tagvariant2, i_open + 2);
      }
    }catch(Exception e) {
      e.printStackTrace();
    }
    return list;
  }
  
  private static int firstOf(String s, String a, String b, int from) {
    int ia = s.indexOf(a, from);
    int ib = s.indexOf(b, from);
    if(ia < 0) {
      return ib;
    }
    if(ib < 0) {
      return ia;
    }
    return Math.min(ia, ib);
  }
  
  public XMLStreamReader getReader() throws XMLStreamException{    
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return factory.createXMLStreamReader(
      new StringReader(snippet));
  }
  
  @Override
  public String toString() {
    return snippet;
  }
}
