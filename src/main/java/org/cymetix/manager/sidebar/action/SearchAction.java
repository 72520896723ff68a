/*
 * Opens the search pane in the application's sidebar, optionally with a search term filled in. The
 * constructors only set the label and icon; perform does the work and first asks SidebarActions
 * whether an open editor may be replaced.
 */
package org.cymetix.manager.sidebar.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.cymetix.manager.sidebar.SearchSidebar;
import org.cymetix.manager.util.HyperlinkButton;

public class SearchAction extends AbstractAction {
  
  /**
   * Null means the search pane opens without a preset term.
   */
  final String initialSearchTerm;
  
  public SearchAction () {
    initialSearchTerm = null;
    configure();
  }
  
  public SearchAction (String initialSearchTerm) {
    this.initialSearchTerm = initialSearchTerm;
    configure();
  }
  
  private void configure () {
    
    // Sets AbstractAction's protected field directly, so no property-change event is fired during
    // construction.
    enabled = true;

    putValue(Action.NAME, "Search");
    putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                    "/org/cymetix/manager/palette/iconset1/factoid_unselected.png")));
    
  }

  public void perform() {
    
    // Stops here if an editor pane is open and the user cancels, which leaves that editor in
    // place.
    if (SidebarActions.isEditorAlreadyOpen()) return;
    
    SearchSidebar searchSidebar = new SearchSidebar();
    
    // The term is applied before the pane is installed, so it is already present when the pane
    // appears.
    if (initialSearchTerm != null) {
      searchSidebar.setSearchTerm(initialSearchTerm);
    }
    
    SidebarActions.getSidebar().setSidebarPane(searchSidebar);
    
  }
  
  public void actionPerformed(ActionEvent e) { perform(); }

  public JButton hyperlink() {
    return new HyperlinkButton (this);
  }
  
}
