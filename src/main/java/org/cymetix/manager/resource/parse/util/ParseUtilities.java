/*
 * Turns loose text into values the parser can use: title-cased phrases, a CalendarDate from date
 * text, substring counts and candidate keywords. Keyword extraction is a pipeline in which
 * parseWords splits on whitespace and identifyWords filters tokens, strips punctuation through
 * depunctuate and drops anything in the common-word map. toDateByAnyMeans falls back through
 * CalendarDate's own parsers and ends at toDate, a heuristic parser. All methods are static, and
 * the shared state is the formatter and the word list with its lookup map, built at class load.
 */
package org.cymetix.manager.resource.parse.util;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cymetix.api.data.CalendarDate;

public class ParseUtilities {
  /**
   * Capitalizes the first character after each space character and lowercases the rest, so "hELLO
   * wORLD" becomes "Hello World". Character.isSpaceChar excludes tabs and line breaks, so a letter
   * after one of those is lowercased.
   */
  public static String convertToTitleCase(String text) {
    if (text == null || text.isEmpty()) {
        return text;
    }
   
    StringBuilder converted = new StringBuilder();
      
    boolean convertNext = true;
    for (char ch : text.toCharArray()) {
        if (Character.isSpaceChar(ch)) {
            convertNext = true;
        } else if (convertNext) {
            ch = Character.toTitleCase(ch);
            convertNext = false;
        } else {
            ch = Character.toLowerCase(ch);
        }
        converted.append(ch);
    }
   
    return converted.toString();
  }
 
  private static DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;
  /**
   * Any failure in one parser moves on to the next, including an empty Optional that orElseThrow
   * turns into an exception. toDate comes last because it catches its own exceptions and returns
   * empty rather than throwing.
   */
  public static Optional<CalendarDate> toDateByAnyMeans(String data) {
    if(data == null || data.length() < 2) {
      return Optional.empty();
    }
    CalendarDate date = null;
    try {
      date = CalendarDate.fromString2(data);
    }catch (Exception e1) {
      try {
        date = CalendarDate.fromCustomString(data,formatter).orElseThrow();
      }catch(Exception e2) {
        try {
          date = CalendarDate.fromISO8601String(data).orElseThrow();
        }catch(Exception e3) {
          date = toDate(data).orElse(null);
        }
      }
    }
    return Optional.ofNullable(date);
  }
  
  /**
   * Picks one of three paths: an iso8601 template, another brace-and-pipe template, or free text
   * read for centuries, a "c" prefix and bare numbers. Month names and BC markers then apply
   * whichever path ran. A year of 0, or any exception such as a missing or non-numeric token,
   * yields empty.
   */
  public static Optional<CalendarDate> toDate(String s) {
    if (s == null || s.length() < 2) {
      return Optional.empty();
    }
    try {
      s = s.toLowerCase();
      int epoch = 1;
      int year = 0;
      int month = 1;
      int day = 1;
      
      int uncertainty = 0;
      if(s.contains("iso8601")) {
        // Tokens start at iso8601 itself, which is skipped, so "{{iso8601|2020|5|7}}" gives 2020,
        // 5 and 7. An out-of-range month or day falls back to 1.
        StringTokenizer t = new StringTokenizer(s.substring(s.indexOf("iso8601")),"=-|} ");
        t.nextToken();
        year = Integer.parseInt(t.nextToken());
        month = Integer.parseInt(t.nextToken());
        day = Integer.parseInt(t.nextToken());
        if(month < 1 || month > 12) {
          month = 1;
        }
        if(day < 1 || day > 31) {
          day = 1;
        }
      }else if(s.contains("{{") && s.contains("|")) {
        // The first token is the template name, so "{{born|1850|3}}" gives year 1850, month 3 and
        // day 1. Month and day are optional here.
        StringTokenizer t = new StringTokenizer(s,"|}");
        t.nextToken();
        year = Integer.parseInt(t.nextToken());
        if(t.hasMoreTokens()) {
          month = Integer.parseInt(t.nextToken());
        }
        if(t.hasMoreTokens()) {
          day = Integer.parseInt(t.nextToken());
        }
        if(month < 1 || month > 12) {
          month = 1;
        }
        if(day < 1 || day > 31) {
          day = 1;
        }
      }else {
        // Find the string "th century" (or "rd", "nd", "st") and read up to two digits prior to it
        // e.g. generate 1500 for "16th century" and 100 for "2nd century"
        int thIndex = s.indexOf("th century");
        if(thIndex < 0) {
          thIndex = s.indexOf("rd century");
        }
        if(thIndex < 0) {
          thIndex = s.indexOf("nd century");
        }
        if(thIndex < 0) {
          thIndex = s.indexOf("st century");
        }
        // For "16th century" the digit before the suffix adds 600 and the one before it adds 1000,
        // and subtracting 100 gives 1500. epoch is still 1 here, so the subtraction always
        // happens.
        if(thIndex >= 1 && Character.isDigit(s.charAt(thIndex-1))) {
          year = year + 100 * Character.getNumericValue(s.charAt(thIndex - 1));
          if(thIndex >= 2 && Character.isDigit(s.charAt(thIndex-2))) {
            year = year + 1000 * Character.getNumericValue(s.charAt(thIndex - 2));
          }
          if(epoch > 0) {
            year = year - 100;
          }
        }
        if(s.contains("c.") || s.contains("circa")) {
          s.indexOf("c.");
          
          uncertainty = 25;
        }
        
        if(s.startsWith("c") && s.length() >= 2 &&
            s.length() <= 3 && 
            Character.isDigit(s.charAt(1)) &&
            (s.length()==2 || !Character.isAlphabetic(s.charAt(2)))) {
          year = -Character.getNumericValue(s.charAt(1)) * 100;
          uncertainty = 50;
          if(s.length()==3) {
            uncertainty = 10;
            year += switch(s.charAt(1)) {
              case 'e' -> 10;
              case 'l' -> 90;
              case 'm' -> 50;
              case 'f' -> 25;
              case 's' -> 75;
              default -> 0;
            };
          }
        }
        
        char[] c = new char[s.length()];
        s.getChars(0, s.length(), c, 0);
        // Each run of digits goes into its own slot, and a non-digit after a positive run moves to
        // the next slot. More than ten runs overrun the array, which throws and makes the method
        // return empty.
        if (year == 0) {
          int[] values = new int[10];
          int iv = 0;
          for (int i = 0; i < c.length; i++) {
            if (Character.isDigit(c[i])) {
              values[iv] *= 10;
              values[iv] += Character.getNumericValue(c[i]);
            } else {
              if (values[iv] > 0) {
                // Move on to the next numerical group
                iv++;
              }
            }
          }
          
          // Largest value below 2050 is taken as the year, a value from 1 to 31 as the day
          for(;iv>=0;iv--) {
            // Walking back to the first run keeps the largest value below 2050 as the year, and
            // the day ends up as the earliest run from 1 to 31. For "5 march 1821" the runs 5 and
            // 1821 give year 1821 and day 5.
            if (values[iv] < 2050 && values[iv] > year) {
              year = values[iv];
            }
            if (values.length > 1 && values[iv] >= 1 && values[iv] <= 31) {
              day = values[iv];
            }
          }
        }
  
        if (year > 0 && year < 20 && s.indexOf("" + year) > 1 && s.charAt(s.indexOf("" + year) - 1) == 'C') {
          // Treat a small number preceded by 'C' as a century
          year = year * 100;
        }
      }
      
      // The first listed name found anywhere sets the month to its index plus one. The long-name
      // loop runs second, so its match replaces a short-name one.
      for(int i=0;i<CalendarDate.MONTH_SHORT.length;i++) {
        if(s.contains(CalendarDate.MONTH_SHORT[i])) {
          // TODO: check pattern for full day e.g. '1st January'
          month = i + 1;
          break;
        }
      }
      
      for(int i=0;i<CalendarDate.MONTH_LONG.length;i++) {
        if(s.contains(CalendarDate.MONTH_LONG[i])) {
          // TODO: check pattern for full day e.g. '1st January'
          month = i + 1;
          break;
        }
      }
      
      String[] ad = { "ad","a.d.","anno domini","ce","c.e." };
      String[] bc = { "bc","b.c.","bce","b.c.e." };
      // A marker counts only past position 0. For "44 bc" the year 44 is stored as -44.
      for (int i = 0; i < bc.length; i++) {
        if (s.indexOf(bc[i]) > 0) {
          epoch = -1;
          break;
        }
      }
      if (year != 0) {
        return Optional.of(new CalendarDate.Editable(year * epoch,month,day));
      }
    } catch (Exception e) {
      // Unparseable input yields no date
    }

    return Optional.empty();
  }
  
  /**
   * Counting resumes after each match, so matches never overlap: "aaaa" holds "aa" twice. Null or
   * empty arguments give 0.
   */
  public static int countMatches(String text,String str) {
    if(text == null || text.isEmpty() || str == null || str.isEmpty()) {
      return 0;
    }
    int index = 0;
    int count = 0;
    while(true) {
      index = text.indexOf(str, index);
      if(index==-1) {
        break;
      }
      count++;
      index = index + str.length();
    }
    return count;
  }
  
  private static final List<String> punctuation = List.of(".",",","\"","!","?","<",">","{","}","(",")","-",":",";","_","\n","\t");
  public static String depunctuate(String word) {
    return depunctuate(word, 3);
  }

  /**
   * Strips listed punctuation from the end and then from the start, in at most max_tries passes
   * each. A pass walks the list once and removes one character per matching entry, so "(word)."
   * loses "." and ")" in one pass, while "word.." needs two. Characters outside the list, such as
   * an apostrophe, stay. The word must be non-empty, because its end characters are read before
   * any check.
   */
  public static String depunctuate(String word,int max_tries) {
    if(!Character.isLetter(word.charAt(word.length()-1))) {
      outerloop:
      for(int tries = max_tries;tries > 0;tries--) {
        for (String punc : punctuation) {
          if (word.endsWith(punc)) {
            word = word.substring(0, word.length() - 1);
          }
        }
        if (word.length()==0) {
          return "";
        }  
        if(Character.isAlphabetic(word.charAt(word.length()-1))) {
          break outerloop;
        }
      }
    }
    if(!Character.isLetter(word.charAt(0))) {
      outerloop:
      for (int tries = max_tries; tries > 0; tries--) {
        for (String punc : punctuation) {
          if (word.startsWith(punc)) {
            word = word.substring(1, word.length());
          }
        }
        if (word.length()==0) {
          return "";
        }
        if (Character.isAlphabetic(word.charAt(0))) {
          break outerloop;
        }
      }
    }
    return word;
  }
  
  public static Stream<String> parseWords(String textblock){
    // Any run of whitespace (spaces, tabs, line breaks) separates tokens.
    Scanner scanner = new Scanner(textblock).useDelimiter("\\s+");
    return scanner.tokens();
  }
  
  public static Stream<String> identifyWords(Stream<String> tokens){
    // The length filter must come before the digit checks, which read indices 0 to 2. Length is
    // checked again after depunctuate and trim. Common words are matched in lowercase, and the
    // Template: and Wiki prefixes are matched case-sensitively.
    return tokens.parallel()
      .filter(word -> word.length() > 2)
      .filter(word -> word.length() < 30)
      .filter(word -> !Character.isDigit(word.charAt(0)))
      .filter(word -> !Character.isDigit(word.charAt(1)))
      .filter(word -> !Character.isDigit(word.charAt(2)))
      .map(word -> depunctuate(word).trim())
      .filter(word -> word.length() > 2)
      .filter(word -> !commonwordshash.containsKey(word.toLowerCase()))
      .filter(word -> !word.startsWith("Template:") && !word.startsWith("Wiki"))
      .distinct();
  }
  
  public static Stream<String> identifyUncommonWords(Stream<String> tokens){
    return ParseUtilities.identifyWords(tokens)
        .filter(word -> !commonwordshash.containsKey(word.toLowerCase()));
  }
  
  public static final List<String> commonwords = List.of(
      "the","not","from","and","all","about","above","across","among",
      "around","beneath","beside","between","beyond","but",
      "there","some","use","her","than","and","this","an","would","first","have","each","make","water","from",
      "which","like","been","she","him","call","one","into","who",
      "you","had","how","time","oil","that","by","their",
      "has","its","word","look","now","he","but","will","two",
      "find","was","not","more","long","for","what","other",
      "write","down","on","all","about","go","day","are",
      "were","out","see","did","as","we","many","number","get",
      "with","when","then","no","come","his","your","them","way","made",
      "they","can","these","could","may","said","people","part","main","stage","david","sea","pope","tale","few","jupiter",
      "saga","jump","view","since","air","log","steel","here","music","duke","latin","peter","rape","plan","michael",
      "modern","fall","arming","anger","place","later","bring","back","book","mary","tomb","later","code","lines","best",
      "contest","amy","iron","men","reading","much","middle","burn","core","lives","hill","red","blue","green","yellow",
      "orange","bias","full","art","just","sack","thus","both","song","mask","lang","international","thus","led","rage",
      "antiquity","song","war","julian","hang","although","take","under","fate","create","bell","john","alice","receiving",
      "late","king","queen","why","library","witness","central","tongue","project","again","west","western","east","eastern",
      "north","south","face","major","age","sources","jonathan","due","pdf","once","bird","africa","human","trauma",
      "national","popular","loves","love","leaf","tree","public","chapel","british","apple","telegraph","country","only",
      "ransom","daily","honor","honour","college","random","attic","new","blood","flood","cycle","life","pride","poetry",
      "short","rather","sky","little","ages","house","shield","daily","university","standard","poor","bid","far","brave",
      "hire","let","bid","shame","dawn","along","union","general","glad","run","young",
      "grant","wish","chide","wait","grim","wait","english","daring","sun","jim","gird","nay","sun","daring",
      "one","two","three","four","five","six","seven","eight","nine","ten","eleven","twelve","iii","vii","viii","ix",
      "xvi","xv","xvii","xviii","xii","xiii","xiv","unknown","unk",
      "geonames","pleiades","lat","lon","latitude","longitude","degree","degrees",
      "projection","coordinate","coord","position","town","city","village",
      "constitution","civic","site","cite","bce","map","chapter","date","guide","atlas",
      "geometry","properties","point","line","polygon","coordinates","type","feature","geo",
      "html","div","span","body","image","article");
  /**
   * The merge function keeps the first of two equal keys, since commonwords repeats some entries
   * and toMap would otherwise throw. This field must stay after commonwords: static fields
   * initialize in textual order, so an earlier position would read the list as null.
   */
  public static final HashMap<String,String> commonwordshash = ParseUtilities.commonwords.stream().collect(Collectors.toMap(String::toString, Function.identity(),(o, n) -> o,HashMap::new));
}
