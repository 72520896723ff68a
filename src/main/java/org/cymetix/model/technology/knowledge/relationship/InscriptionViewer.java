/*
 * Shows a TextBlock as read-only HTML in a borderless scrolling pane. setData only stores the
 * block. The HTML is loaded by initUI, which runs each time the pane or one of its ancestors is
 * shown, so setData must have stored a non-null block before then. initUI also installs a
 * hyperlink listener that changes the frame's cursor while the pointer is over a link and prints
 * the description of each clicked link.
 */
package org.cymetix.model.technology.knowledge.relationship;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.view.TextBlock;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.view.RRDataViewer;
import org.cymetix.manager.util.SelectionListener;

/**
 * Displays an inscription viewer.
 * 
 */
public class InscriptionViewer extends JPanel implements RRDataViewer<TextBlock> 
{

    private TextBlock text = null;
    
    JEditorPane jEditorPane = new JEditorPane();
    JScrollPane jScrollPane = new JScrollPane(jEditorPane);
    
    /**
     * Constructor
     */
    public InscriptionViewer()
    {
        setLayout(new BorderLayout());
        // The HTML content type installs an HTMLEditorKit, which the cast below relies on.
        jEditorPane.setContentType("text/html");
        jEditorPane.setEditable(false);
        jEditorPane.setOpaque(true);
        jEditorPane.setBackground(Color.white);
        
        HTMLEditorKit editorKit = (HTMLEditorKit) jEditorPane.getEditorKit();
        StyleSheet style = editorKit.getStyleSheet();
        // Adds style rules for the linenumber class and for h2 headings that the annotated HTML
        // may use.
        style.addRule(".linenumber {min-width:15px;width:15px;color:#BBBBBB;margin-right:10px;}");
        style.addRule("h2 {font-size:10pt !important;color:#BBBBBB;font-variant-caps: all-small-caps;margin-bottom:5px;}");
        
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        
        add(jScrollPane, BorderLayout.CENTER);
        
        jEditorPane.addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                // Rendering waits until the pane is shown, then reads whichever block setData
                // stored last.
                initUI();
            }

            public void ancestorRemoved(AncestorEvent event) {
                
            }

            public void ancestorMoved(AncestorEvent event) {
                
            }
        });
        
    }
    
    
	/**
	 * Only stores the block; the pane changes on the next ancestorAdded event.
	 */
	@Override public void setData(TextBlock dataview) { text = dataview; }
    

    private void initUI() 
    {
    	jEditorPane.setText(text.annotatedText());
    	
    	jEditorPane.addHyperlinkListener(e -> 
        { 
        	if(e.getEventType() == HyperlinkEvent.EventType.ENTERED) 
            { 
                // The cursor is set on the whole application frame's root pane, which is why the
                // EXITED branch has to reset it.
                ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); 
                
                if (e.getDescription().startsWith("rrmap://")) {
                	// TODO: Show a hover box, like a tool tip, with actions 1: navigate to it, 2: edit it, 3: create a 'see also' data point.
                }
        	}
        	if(e.getEventType() == HyperlinkEvent.EventType.EXITED) 
        	{ 
            	ApplicationFrame.getApplicationFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
            	jEditorPane.setToolTipText("");
            }
        	
        	if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
        	{ 
        		// Each click prints the link description to standard output.
        		System.out.println("Clicked on "+e.getDescription());
                
                if (e.getDescription().startsWith("rrmap://"))
                {
                	// TODO: Decide what should happen when a link is clicked.
                }
            }
        });
        
        // Deferred to a later event so it runs after the layout that setText causes, which leaves
        // the view at the top of the text.
        SwingUtilities.invokeLater(() -> { jScrollPane.getViewport().setViewPosition(new Point(0, 0)); });
    }


	@Override public TextBlock getData() { return text; }

	
	private SelectionListener selectionListener = null;
	/**
	 * There is one listener slot: adding a listener replaces the current one, and removing clears
	 * the slot whatever listener is passed.
	 */
	@Override public void addSelectionListener(SelectionListener listener) { selectionListener = listener; }
	@Override public void removeSelectionListener(SelectionListener listener) { selectionListener = null; }

	private CalendarDate markedDate = null;
	@Override public void setMarkDate(CalendarDate date) { markedDate = date; }

}
