package org.cymetix.api.data;

import java.io.Serializable;

/**
 * This class is provided to allow us within objects to leave notes. They are never rendered as part of the actual user interface.
 * A note may optionally carry the username of whoever wrote it.
 * 
 */
public class Note implements Serializable {
    
    private String text = "";
    private String username = null;
    
    public Note()
    {
    }
    
    public Note (String s)
    {
        setText(s);
    }
    
    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Formats the note as an XML comment.
     * @return 
     */
    public String toXMLFormat()
    {
        // The text cannot contain '>', because setText and addText replace it. It therefore cannot
        // close the comment early.
        if (username == null)
        {return "<!-- " + text + " -->";}
        else
        {return "<!-- username=\""+ username +"\" " + text + " -->";}
    }
    
    public static Note fromXMLFormat(String toParse)
    {
        if (!toParse.startsWith("<!--"))
        {throw new IllegalArgumentException("Note XML is corrupted.");}
        
        if (!toParse.endsWith("-->"))
        {throw new IllegalArgumentException("Note XML is corrupted.");}
        
        Note note = new Note();
        int textStart = toParse.indexOf("<!--")+("<!--").length();
        
        if (toParse.startsWith("<!-- username=\""))
        {
            // The username runs from the first quote to the next quote after the prefix.
            int usernameEnd = toParse.indexOf("\"", ("<!-- username=\"").length());
            note.username = toParse.substring(toParse.indexOf("\"")+1, usernameEnd).trim();
            textStart = usernameEnd + 1;
        }

        // The -1 drops the space that toXMLFormat writes before "-->". When a username is present,
        // the extracted text starts after the username attribute's closing quote.
        note.text = toParse.substring(textStart, toParse.indexOf("-->")-1).trim();
        
        return note;
    }
    
    /* =========================================================================================================================== 
    BASIC GET/SET FUNCTIONS
    =============================================================================================================================*/
    
    public String getText()
    {return text;}
    
    /**
     * Final because the constructor calls it, so a subclass cannot change what the constructor
     * runs. A null argument throws NullPointerException.
     */
    public final void setText(String newText)
    {
        newText = newText.replace('<','{'); // not allowed
        newText = newText.replace('>','}'); // not allowed
        newText = newText.replace('\\','/'); // not allowed
        text = newText;
    }
    
    /**
     * Applies the same replacements as setText before appending.
     */
    public final void addText(String newText)
    {
        newText = newText.replace('<','{'); // not allowed
        newText = newText.replace('>','}'); // not allowed
        newText = newText.replace('\\','/'); // not allowed
        text += newText;
    }
    
    /**
     * Will be null for most Notes.
     * @return 
     */
    public String getUsername()
    {return this.username;}
    
    /**
     * @param newUsername 
     */
    public void setUsername (String newUsername)
    {
        username = newUsername;
    }
}
