package org.cymetix.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.cymetix.api.object.RRObject;
import org.cymetix.model.demography.Person;

/**
 * Running Reality Names are more complex than a simple String object. Names can be applied to persons, groups, organizations, states,
 * ships, companies, streets, restaurants, towns, etc. Names may be full names, nicknames, names in native language, names in many
 * spellings (e.g. Peter, Pjotr), etc. Using a rule such as an after date, different names may be displayed to a user.
 * 
 */
public class Name implements Serializable
{   
    /**
     * These are shared, mutable instances. Adding spellings to them or attaching an object affects
     * every holder.
     */
    public static Name NONAME = new Name("Nothing");
    public static Name UNKNOWN = new Name("unknown"); 
    
    /**
     * This spelling is refered to as the reference spelling. This name can always be searched and is the 
     * spelling that is always shown by default.
     */
    private String referenceSpelling;
    
    /**
     * Alternate spellings, each with the rule that decides when it is displayed.
     */
    private HashMap<String, DisplayRule> otherSpellings = null;
    
    /**
     * Not serialized. After deserialization, getObject() looks the object up again by this name.
     */
    private transient RRObject backReference = null;
            
    public Name (String spelling)
    {
        if (spelling == null)
        {throw new IllegalArgumentException("Name can not be null.");}

        // Interned, so every Name with the same reference spelling shares one String instance.
        referenceSpelling = spelling.intern();
        checkReferenceSpellingForPotentialShorterDisplayName();
    }
        
    public Name (String spelling, RRObject backReference)
    {
        if (spelling == null)
        {throw new IllegalArgumentException("Name can not be null.");}

        referenceSpelling = spelling.intern();
        // Set before the comma check, so that check can use this object and skip the lookup in
        // getObject().
        this.backReference = backReference;
        checkReferenceSpellingForPotentialShorterDisplayName();
    }
        
    public Name (RRObject backReference)
    {
        if (backReference.name().referenceSpelling == null)
        {
            throw new IllegalArgumentException("Name can not be null.");
        }
        
        // Copies the spelling the object's current name carries.
        referenceSpelling = backReference.name().referenceSpelling;
        this.backReference = backReference;
        checkReferenceSpellingForPotentialShorterDisplayName();
    }
    
    @Override
    public boolean equals (Object o)
    {
        // Comparing two Names is case-sensitive and succeeds if any spelling of one equals any
        // spelling of the other. A String is compared ignoring case. An RRObject is compared by
        // its name.
        switch (o)
        {
            case null -> {return false;}
            case Name other ->
            {
                if (other == this)
                {return true;}
                // These could be together in a hash.
                if (other.referenceSpelling.equals(referenceSpelling))
                {return true;}

                if (hasOtherSpellings())
                {
                    for (String otherSpelling : otherSpellings.keySet())
                    {
                        if (other.referenceSpelling.equals(otherSpelling))
                        {return true;}
                    }
                }
                if (other.hasOtherSpellings())
                {
                    for (String otherOtherSpelling : other.getOtherSpellings())
                    {
                        if (referenceSpelling.equals(otherOtherSpelling))
                        {return true;}

                        if (hasOtherSpellings())
                        {
                            for (String otherSpelling : otherSpellings.keySet())
                            {
                                if (otherSpelling.equals(otherOtherSpelling))
                                {return true;}
                            }
                        }
                    }
                }
                return false;
            }
            case String s ->
            {
                if (s.equalsIgnoreCase(referenceSpelling))
                {return true;}

                if (hasOtherSpellings())
                {
                    for (String otherSpelling : otherSpellings.keySet())
                    {
                        if (s.equalsIgnoreCase(otherSpelling))
                        {return true;}
                    }
                }
                return false;
            }
            case RRObject object ->
            {
                return equals(object.name());
            }
            default -> {}
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        int hash = 5;
        // Only the reference spelling feeds the hash.
        hash = 23 * hash + Objects.hashCode(referenceSpelling);
        return hash;
    }
    
    /* =========================================================================================================================== 
    NAME ALGORITHMS
    =============================================================================================================================*/
    
    /**
     * Checks if the name parameter matches the <B>referenceSpelling</B> OR one of the <B>otherSpellings</B>; 
     * If partial names is set, then the new name can also be only a subset of the original name. 
     * The given number of typos and misspellings is tolerated.
     * 
     * @param possibleSpelling
     * @param findPartialNames
     * @param allowableTypos
     * @return 
     */
    public boolean equalsWithinTolerance (String possibleSpelling, boolean findPartialNames, int allowableTypos)
    {
        if (possibleSpelling == null)
        {return false;}
        
        // Anonymous spellings can never be found this way.
        if (possibleSpelling.startsWith("["))
        {return false;}
        
        if (isMatch(referenceSpelling,possibleSpelling, findPartialNames, allowableTypos))
        {
            return true;
        }
        else if (otherSpellings == null || otherSpellings.isEmpty())
        {
            return false;
        }
        
        for (String otherSpelling : otherSpellings.keySet())
        {
            if (isMatch(otherSpelling,possibleSpelling, findPartialNames, allowableTypos))
            {
                return true;
            }
        }
        return false;
    }
    
    /* =========================================================================================================================== 
    BASIC GET/SET FUNCTIONS
    =============================================================================================================================*/
    
    @Override
    public String toString()
    {
        return referenceSpelling;
    }
    
    /**
     * Returns the spelling whose display rule matches the condition with the greatest weight. Anonymous names
     * otherwise display as "Anonymous" followed by the type of the object.
     * @param condition2Match
     * @return 
     */
    public String getDisplaySpelling(DisplayCondition condition2Match)
    {
        String bestcandidate = referenceSpelling;
        // Starts at 0 and must be strictly beaten, so CatalogCode (-1) never wins. When weights
        // tie, the earlier entry in HashMap iteration order wins, not the first one added.
        int bestcandidateweight = 0;
        
        if (this.isAnonymous())
        {
            String type_guess = "";
            // The type comes from the object's subtype when it has one, otherwise from its type.
            // Without an object, a reference spelling like "[[Ship]..." gives "Ship".
            if (this.getObject()!=null)
            {
                if (this.getObject().subtype()==null)
                {
                    type_guess = this.getObject().type().shortName();
                }
                else
                {
                    type_guess = this.getObject().subtype().shortName();
                }
            }
            else if (referenceSpelling.startsWith("[["))
            {
                type_guess = referenceSpelling.substring(2,referenceSpelling.indexOf(']'));
            }
            bestcandidate = "Anonymous "+type_guess;
        }
        
        if (hasOtherSpellings())
        {
            for (Map.Entry<String,DisplayRule> other : otherSpellings.entrySet())
            {
                // The rule must match the condition before its weight counts.
                if (other.getValue().match(condition2Match) && other.getValue().weight(condition2Match) > bestcandidateweight)
                {
                    bestcandidate = other.getKey();
                    bestcandidateweight = other.getValue().weight(condition2Match);
                }
            }
        }
        return bestcandidate;
    }

    /**
     * Returns the display spelling for the default display condition.
     * @deprecated
     * @return 
     */
    @Deprecated()
    public String getDisplaySpelling()
    {
        return this.getDisplaySpelling(DisplayCondition.DEFAULT);
    }
    
    public String getReferenceSpelling()
    {return referenceSpelling;}
    
    public void setReferenceSpelling(String spelling)
    {
        referenceSpelling = spelling.intern();
    }    
    
    public boolean hasOtherSpellings ()
    {
        if (otherSpellings == null)
        {return false;}
        return !otherSpellings.isEmpty();
    }
    
    /**
     * Returns all the additional spellings that show up in a name search for this Name.
     * @return 
     */
    public Iterable<String> getOtherSpellings()
    {
        // A live view of the map's keys, not a copy. It is empty when no spelling was ever added.
        return otherSpellings != null ? otherSpellings.keySet() : List.of();
    }
    
    public Iterable<Map.Entry<String, DisplayRule>> getOtherSpellingsByRule()
    {
        return otherSpellings != null ? otherSpellings.entrySet() : List.of();
    }
    
    public Optional<String> byCatalog(Citation catalogFilter)
    {
        List<String> names = getOtherSpellingsByCatalog(catalogFilter);
        if (names.isEmpty())
        {return Optional.empty();}
        // With several matches, which one comes first follows HashMap iteration order.
        return Optional.of(names.get(0));
    }
    
    /**
     * Returns the additional spellings that are defined under a CatalogCode with the given citation.
     * @return 
     */
    public List<String> getOtherSpellingsByCatalog(Citation catalogFilter)
    {
        if (otherSpellings == null || otherSpellings.entrySet() == null)
        {return Collections.EMPTY_LIST;}
        
        ArrayList<String> list = new ArrayList();
        for (Map.Entry<String, DisplayRule> other : otherSpellings.entrySet())
        {
            if (other.getValue() instanceof DisplayRule.CatalogCode &&
                    ((DisplayRule.CatalogCode)other.getValue()).citationForSourceCatalog.equals(catalogFilter))
            {
                list.add(other.getKey());
            }
            else if (other.getValue() instanceof DisplayRule.MultiRule)
            {
                DisplayRule.MultiRule multirule = (DisplayRule.MultiRule)other.getValue();
                // Only the two direct parts of a MultiRule are checked.
                if (multirule.rule1 instanceof DisplayRule.CatalogCode &&
                        ((DisplayRule.CatalogCode)multirule.rule1).citationForSourceCatalog.equals(catalogFilter))
                {
                    list.add(other.getKey());
                }
                if (multirule.rule2 instanceof DisplayRule.CatalogCode &&
                        ((DisplayRule.CatalogCode)multirule.rule2).citationForSourceCatalog.equals(catalogFilter))
                {
                    list.add(other.getKey());
                }
            }
        }
        return list;
    }
    
    /**
     * Adds an additional spelling that will show up in a search for this particular Name object.
     * @param spelling
     * @param rule
     */
    public void addOtherSpelling (String spelling, DisplayRule rule)
    {        
        if (rule == null)
        {throw new IllegalArgumentException ("["+referenceSpelling+"] altname display rule can not be null.");}

        // The redirect fragment is stripped before quotes are replaced, because replacing quotes
        // first would stop the fragment from matching. A null spelling throws NullPointerException
        // here.
        spelling = spelling.replace("\" class=\"mw-redirect", "").replace("\"", " ").replace(">", " ").replace("<", " ").replace("{", " ").replace("}", " ");
        // Blankness is checked after the characters above become spaces, so "<>" is rejected as
        // well.
        if (spelling.trim().isEmpty())
        {throw new IllegalArgumentException ("Names can not be blank.");}
        
        if (otherSpellings == null)
        {otherSpellings = new HashMap<>(2);}
        
        if (otherSpellings.containsKey(spelling)) // Logic to merge two rules that cover the same spelling, into a multi-rule.
        {
            // Merging rules: the same rule instance is ignored, and an Inferred rule is
            // overwritten. Any other existing rule is combined into a MultiRule with the new rule
            // as rule1, so the new rule's weight is preferred when both match.
            if (otherSpellings.get(spelling) == rule)
            {return;}
            else if (otherSpellings.get(spelling) == DisplayRule.Inferred)
            {
                // An inferred rule is simply replaced by the new rule
            }
            else if (otherSpellings.get(spelling) instanceof DisplayRule.MultiRule)
            {
                // Repeated adds of the same rule leave an existing MultiRule unchanged.
                if (!((DisplayRule.MultiRule)otherSpellings.get(spelling)).contains(rule))
                {rule = new DisplayRule.MultiRule(rule, otherSpellings.get(spelling));}
                else
                {return;}
            }
            else
            {rule = new DisplayRule.MultiRule(rule, otherSpellings.get(spelling));}
            
        }
        
        otherSpellings.put(spelling,rule);
    }
    
    /**
     * Removes the alternate spelling.
     * @param spelling 
     */
    public void removeOtherSpelling (String spelling)
    {
        if (otherSpellings == null)
        {return;}
        
        otherSpellings.remove(spelling);
    }
    
    /** 
     * Returns the RRObject carrying this name, looking it up by this name if it is not known yet.
     * @return 
     */
    public RRObject getObject()
    {
        if (backReference == null)
        {
            // May search all objects by this name. This can also happen from the constructors,
            // through the comma check.
            backReference = RRObject.all(this);
        }
        return backReference;
    }
    
    /**
     * Sets the back reference to the RRObject; the object must carry this name.
     * @param o 
     */
    public void setObject(RRObject o)
    { // This would be an unnecessary test, except in the case of while some object is getting loaded
        // and the name is getting hooked up and hooked down.
        if (!(o.name().equals(this)))
        {throw new IllegalArgumentException("This name is not the name of the referenced RRObject.");}
        // The name must equal the object's name (any shared spelling). The comma check is rerun
        // because the object's type is now known.
        backReference = o;
        checkReferenceSpellingForPotentialShorterDisplayName();
    }
    
    /**
     * For a reference spelling containing a comma, adds the part before the comma as an inferred spelling,
     * except for persons and anonymous names.
     */
    private void checkReferenceSpellingForPotentialShorterDisplayName()
    {
        if (isAnonymous())
        {return;}
        
        // Example: "Paris, France" also becomes findable and displayable as "Paris". Persons are
        // skipped. The type test compares references.
        if (referenceSpelling.indexOf(',') >= 0 && getObject() != null && getObject().type() != Person.TYPE)
        {
            addOtherSpelling(referenceSpelling.substring(0, referenceSpelling.indexOf(',')),DisplayRule.Inferred); // no citation needed
        }
    }
    
    /**
     * Anonymous names have a reference spelling that starts with "[". They can not be found through
     * equalsWithinTolerance.
     * @return 
     */
    public boolean isAnonymous()
    {
        return this.referenceSpelling.startsWith("[");
    }
    
    /**
     * Looks at all the name options and determines if all of the rules make the name anonymous
     * for display. Only an Always or AfterDate rule makes it displayable.
     * @return 
     */
    public boolean isAnonymousForDisplay()
    {
        if (!isAnonymous())
        {return false;}
        if (!hasOtherSpellings())
        {return true;}
        for (DisplayRule r : otherSpellings.values())
        {
            // SearchOnly, Inferred and CatalogCode rules leave the name anonymous.
            if (r == DisplayRule.Always || r instanceof DisplayRule.AfterDate)
            {return false;}
        }
        return true;
    }

    private boolean isMatch (String matchName, String otherName, boolean findPartialMatches, int allowableTypos)
    {
        // Empty strings never match, not even each other.
        if (matchName == null || otherName == null || matchName.length() == 0 || otherName.length() == 0)
        {return false;}
        
        // Identity shortcut. Different instances with equal text still go through the character
        // comparison below.
        if (matchName == otherName)
        {return true;}

        char[] mname = matchName.toLowerCase().toCharArray();
        char[] oname = otherName.toLowerCase().toCharArray();

        // Typos are tolerated only when both names have at least 4 + allowableTypos characters.
        // With allowableTypos 1, both need 5 or more, otherwise any difference fails.
        int remainingMismatchesAllowed = (mname.length >= (4 + allowableTypos) && oname.length >= (4 + allowableTypos)) ? allowableTypos : 0;
    
        if (!findPartialMatches)
        {
            // Whole-name matching: the first letters must agree, and each character of length
            // difference uses up one typo. Example: "Peter" vs "Petar" with 1 allowed has a budget
            // of 1 after the length step. The mismatch at index 3 spends it, and the result is
            // true.
            if (mname[0] != oname[0])
            {
                return false;
            }
            remainingMismatchesAllowed = remainingMismatchesAllowed - Math.abs(mname.length - oname.length);
            if (remainingMismatchesAllowed < 0)
            {return false;}
        }
        
        int m_offset = 0;
        int m_matched = 0;
        
        for (int i=0; i<oname.length; i++)
        {            
            if (i+m_offset >= mname.length)
            {break;}
            
            if (oname[i]!=mname[i+m_offset])
            {
                // Characters of matchName skipped before the first match shift the alignment, and
                // each one costs a typo. So with 0 typos allowed, "smith" is not found inside
                // "john smith".
                if (m_matched == 0) // if this comes before the first character that would be matched then we just
                    // assume it's also an offset.
                {
                    m_offset++;
                    // Retries the same otherName character against the next matchName character.
                    i--;
                    remainingMismatchesAllowed--;
                    
                    if (remainingMismatchesAllowed<0)
                    {return false;}
                    // keep on going
                }
                else
                {
                    remainingMismatchesAllowed--;
                    if (remainingMismatchesAllowed<0)
                    {return false;}
                    // used up all of our possible tolerance on mismatches
                }
            }
            else
            {
                m_matched++;
            }
        }
        
        if (m_matched == 0) // If no characters were matched
        {return false;}
        
        // In partial matching, after the offset, otherName must still fit inside matchName.
        if (findPartialMatches && (m_offset + oname.length) > mname.length)
        {return false;}
        
        return true;
    }
    
    public static class DisplayCondition
    {   
        /**
         * The default locale is captured once, at class initialisation. Later changes to it are
         * not seen here.
         */
        public static DisplayCondition DEFAULT = new DisplayCondition(CalendarDate.NOW,Locale.getDefault());
        
        public CalendarDate date;
        public Locale locale;
        
        public DisplayCondition (CalendarDate date, Locale locale)
        {
            this.date = date;
            this.locale = locale;
        }
    }
    
    /**
     * Decides under which display condition a spelling is displayed, and with which weight.
     */
    public static abstract class DisplayRule implements Serializable
    {

        public abstract boolean match(DisplayCondition condition2Match);
        
        /**
         * If two rules are contending, the one with greater weight wins.
         * @param condition2Match
         * @return 
         */
        public int weight(DisplayCondition condition2Match)
        {return 1;}
        
        /**
         * A name that can only be found via search.
         */
        public static final DisplayRule SearchOnly = new DisplayRule()
        {
            @Override
            public boolean match(DisplayCondition condition2Match)
            {
                return false;
            }
            
            public String toString()
            {return "SearchOnly";}
        };
        
        /**
         * A name that matches every display condition.
         */
        public static final DisplayRule Always = new DisplayRule()
        {
            @Override
            public boolean match(DisplayCondition condition2Match)
            {
                return true;
            }
            
            public String toString()
            {return "Always";}
        };

        /**
         * A spelling inferred from the reference spelling; it matches every display condition.
         */
        public static final DisplayRule Inferred = new DisplayRule()
        {
            @Override
            public boolean match(DisplayCondition condition2Match)
            {
                return true;
            }
            
            public String toString()
            {return "Inferred";}
        };
        
        
        /**
         * Matches on or after the given date; a later date gives a greater weight.
         */
        public static class AfterDate extends DisplayRule
        {
            CalendarDate afterDate;

            public AfterDate (CalendarDate date)
            {
                afterDate = date;
            }
            
            @Override
            public boolean match(DisplayCondition condition2Match)
            {
                if (condition2Match == null || condition2Match.date == null)
                {return false;}
                return condition2Match.date.isOnOrAfter(this.afterDate);
            }
            
            public int weight(DisplayCondition condition2Match)
            {return afterDate.year() + 5000;}
            
            public String toString()
            {
                return "After "+afterDate;
            }
        }

        /**
         * A catalog number associated with this name, cited from its source catalog.
         */
        public static class CatalogCode extends DisplayRule
        {
            Citation citationForSourceCatalog;
            
            /**
             * Catalog Codes must be associated with some catalog that you can reference.
             * @param citationForSourceCatalog 
             */
            public CatalogCode (Citation citationForSourceCatalog) { this.citationForSourceCatalog = citationForSourceCatalog;}
            
            @Override
            public boolean match(DisplayCondition condition2Match)
            {
                return false;
            }
            
            /**
             * Catalog codes never win over another spelling for display.
             */
            @Override
            public int weight(DisplayCondition condition2Match)
            {
                return -1;
            }   
            
            public String toString()
            {
                return "Catalog " + citationForSourceCatalog.cite;
            }
        }
        
        /**
         * Got two rules, and either one of them matches, then this rule will return yes.
         */
        public static class MultiRule extends DisplayRule
        {
            DisplayRule rule1;
            DisplayRule rule2;
            
            public MultiRule (DisplayRule rule1, DisplayRule rule2)
            {
                this.rule1 = rule1;
                this.rule2 = rule2;
            }
            
            public boolean contains (DisplayRule test)
            {
                return rule1 == test || rule2 == test;
            }
            
            @Override
            public boolean match(DisplayCondition condition2Match)
            {
                // Either part matching is enough.
                return rule1.match(condition2Match) || rule2.match(condition2Match);
            }
            
            @Override
            public int weight(DisplayCondition condition2Match)
            {
                // Uses the weight of the first part that matches, rule1 first. It falls back to 1
                // when neither matches.
                if (rule1.match(condition2Match))
                {return rule1.weight(condition2Match);}
                else if (rule2.match(condition2Match))
                {return rule2.weight(condition2Match);}
                else
                {return super.weight(condition2Match);}
            }
            
            public String toString()
            {
                return "Multi ["+rule1.toString()+"]["+rule2.toString()+"]";
            }
        }
    }
  
    /* =========================================================================================================================== 
    IS VALID and GETRANDOMIZER
    =============================================================================================================================*/
    
    public boolean isValid()
    {
        return isValid(getReferenceSpelling());
    }
    
    private static final String[] illegalEndings = {" ","\n","\r","\t",".png",".jpg",".svg",".mpg",".doc",".xls",".ppt",".txt",".csv","jpeg",".gif",".html",".xml",".php"};
    private static final String[] illegalNames = {"null","unknown","nothing","the","the ","king","king ","army","army ",
        "death","noflag","plainlist","nowrap","flagicon","flag icon","flagicon image","coat of arms","us"};

    public static boolean isValid(String s)
    {
        if (s == null)
        {return false;}
        // Accepted names are 2 to 150 characters long. They may contain only letters, digits,
        // space characters and , . - ' < > { }, and must start with a letter or digit.
        if (s.length() < 2 || s.length() > 150)
        {return false;}
        for (char c : s.toCharArray())
        {
            if (!Character.isLetter(c) && !Character.isSpaceChar(c) && !Character.isDigit(c) 
                    && c != ',' && c != '.' && c != '-' && c != '\'' && c != '>' && c != '<' 
                    && c != '{' && c != '}')
            {return false;}
        }
        if (!Character.isLetter(s.charAt(0)) && !Character.isDigit(s.charAt(0)))
        {return false;}
        
        // This is a hack to NOT EVER accept a name containing this "" class="mw-redirect".
        if (s.contains("\" class=\"mw-redirect"))
        {return false;}
        
        // Rejects names that end like file names or whitespace.
        for (String illegalEnding : illegalEndings)
        {
            if (s.endsWith(illegalEnding))
            {return false;}
        }
        
        // Rejects words that are not names.
        for (String illegalName : illegalNames)
        {
            // Compared ignoring case, so "The" and "KING" are rejected too.
            if (s.equalsIgnoreCase(illegalName))
            {return false;}
        }
        
        return true;
    }

	/**
	 * Returns a random generator seeded from the reference spelling, so it is always the same for the same name.
     * @return 
	 */
	public Random getRandomizer()
	{
		long seed = 1000000L;
		// Spellings shorter than 4 characters all share the fixed seed 1000000, and so share one
		// random sequence.
		if (referenceSpelling.length() >= 4)
		{
			// The bytes come from the platform default charset and are signed. Non-ASCII bytes
			// give negative parts, so the seed can be negative.
			byte[] b = referenceSpelling.getBytes();
			long part0 = b[0] << 24;
			long part1 = b[1] << 16;
			long part2 = b[2] << 8;
			long part3 = b[3];
			// When the first byte is 91, the last four bytes are used instead of the first four.
			if (b[0] == 91)
			{
				part0 = b[b.length-1] << 24;
				part1 = b[b.length-2] << 16;
				part2 = b[b.length-3] << 8;
				part3 = b[b.length-4];
			}
			// seed = byte count × (b0·2^24 + b1·2^16 + b2·2^8 + b3), so the same spelling always
			// yields the same sequence.
			seed = b.length*(part0+part1+part2+part3);
		}
		return new Random(seed);
	}
    
}
