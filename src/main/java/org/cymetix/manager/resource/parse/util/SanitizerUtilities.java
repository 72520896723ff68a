package org.cymetix.manager.resource.parse.util;

import java.util.List;

public class SanitizerUtilities {
  public static String cleanForXML(String data) {
    if(data == null) {
      return null;
    }
    // The break forms are replaced before "<" and ">" are removed, otherwise they would survive as
    // "/br" and "br/". "&" becomes "and" after that, so "&lt;" turns into "andlt;".
    return data
      .replace("</br>"," ")
      .replace("<br/>"," ")
      .replace("<","")
      .replace(">","")
      .replace("\"","")
      .replace("&","and")
      .replace('[','(')
      .replace(']',')')
      .replace('{','(')
      .replace('}',')')
    ;
  }
  
  public static String stripMalformedCharacters(String data) {
    if(data == null) {
      return null;
    }
    
    // Replace problem characters that don't render as such with appropriate replacements
    data = data.replace('\u2013','-');
    
    // Filter control, undefined, and ignorable values
    char[] ch = data.trim().toCharArray();
    for(int i=0;i<ch.length;i++) {               
      if(Character.isISOControl(ch[i]) ||
              !Character.isDefined(ch[i]) ||
              Character.isIdentifierIgnorable(ch[i])) {
        // Characters are replaced with a space rather than removed, so the length matches the
        // trimmed input.
        ch[i] = ' ';
      }
    }
    return new String(ch);
  }
  
  /**
   * data must be non-null.
   */
  public static boolean isCleanForJSON(String data) {
    return !List.of("{","}","\n","\t","[","]").stream().anyMatch(c -> data.contains(c));
  }
  
  public static boolean isCleanForXML(String data) {
    return !List.of("<",">","\n","\t","&lt;","&rt;").stream().anyMatch(c -> data.contains(c));
  }
  
  public static String stripReferenceTags(String data) {
    if(data == null) {
      return null;
    }
    int i_ref1 = data.indexOf("&lt;ref");
    if(i_ref1 < 0) {
      return data;
    }
    int i_ref2 = data.indexOf("&lt;/ref>", i_ref1);
    // An unclosed reference drops everything from its opening to the end. For example,
    // "a&lt;ref>x&lt;/ref>b" becomes "ab". The method recurses once per remaining tag.
    if(i_ref2 < 0) {
      data = data.substring(0, i_ref1);
    }else {
      StringBuilder s1 = new StringBuilder();
      s1.append(data.substring(0, i_ref1));
      s1.append(data.substring(i_ref2 + "&lt;/ref>".length(), data.length()));
      data = s1.toString();
    }
    if(data.contains("&lt;ref")) {
      data = stripReferenceTags(data);
    }
    return data;
  }
  
  public static String stripExtraTags(String data,String tagOpen,String tagClose) {
    if(data == null) {
      return null;
    }
    // tagOpen must be non-empty, since each remaining match triggers another recursive call.
    int i_ref1 = data.indexOf(tagOpen);
    if(i_ref1 < 0) {
      return data;
    }
    int i_ref2 = data.indexOf(tagClose, i_ref1);
    if(i_ref2 < 0) {
      data = data.substring(0, i_ref1);
    }else {
      StringBuilder s1 = new StringBuilder();
      s1.append(data.substring(0, i_ref1));
      s1.append(data.substring(i_ref2 + tagClose.length(), data.length()));
      data = s1.toString();
    }
    if(data.indexOf(tagOpen) >= 0) {
      data = stripExtraTags(data,tagOpen,tagClose);
    }
    return data;
  }
  
  public static String stripAllXMLTags(String data) {
    return stripExtraTags(data, "<", ">");
  }
  
  public static String cleanForUseAsXML(String data) {
    if (data == null) {
      return null;
    }
    
    // Check for prematurely ending a tag struct - i.e. we get incomplete xml including the final tag but that is cutoff - e.g. '>'
    // The check starts index 1, so tags at start are ok
    char[] ch = data.trim().toCharArray();
    for(int i=1;i<ch.length;i++) {
      if (ch[i] == '<' || ch[i] == '>' || ch[i] == '&' || ch[i] == '"') {
        // One character before the first markup character is kept, so "abc>def" becomes "c>def".
        data = data.substring(i-1);
        break;
      }
    }
    // Replace or remove problematic characters
    data = stripMalformedCharacters(data);
    return data;
  }
  
  /**
   * Full comment markers are removed before bare "--", which would otherwise leave "<!" and ">"
   * behind.
   */
  public static String cleanForUseAsXMLComment(String data) {
    return data
      .replace("<!--", "")
      .replace("-->", "")
      .replace("&lt;!--","")
      .replace("--&rt;","")
      .replace("--","");
  }
  
  public static String removePhrasesToIgnore(String data,List<String> phrasesToIgnore) {
    // Remove phrases to ignore
    String data_adjusted = data;
    // Each phrase is removed in a single pass, so with the phrase "ab", "aabb" becomes "ab".
    for(String phraseToIgnore : phrasesToIgnore) {
      data_adjusted = data_adjusted.replace(phraseToIgnore,"");
    }
    return data_adjusted;
  }
}
