/*
 * Renders one project task item as a fixed-width card showing its title, status, priority, wrapped
 * description and a column of clickable resource links. setProjectTaskItem fills the widgets and
 * rebuilds the links. Each link's source is parsed for a project and data source id pair, which is
 * matched first against the list given to the constructor and then against the data sources held
 * by the application's data source manager. Clicking a link closes any enclosing popup menu, then
 * shows a matched data source, warns when a referenced data source has no match, or opens the
 * source as a web page in the sidebar. getPreferredSize recomputes the height from the same gaps
 * the vertical layout uses.
 */
package org.cymetix.manager.resource.project;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import jakarta.json.JsonObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.cymetix.api.world.ProjectTaskItem;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceHandler;
import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.sidebar.HTMLSidebar;
import org.cymetix.manager.sidebar.action.SidebarActions;

public class ProjectTaskItemPanel extends JPanel {

  /**
   * Outer card width, and also the fixed width that getPreferredSize reports.
   */
  private static final int CARD_WIDTH = 270;

  /**
   * Leaves room for the 16-pixel side gaps and the one-pixel line border: 270 - 2*16 - 2*1 = 236.
   */
  private static final int CONTENT_WIDTH = 236;

  private static final Color LINK_COLOR = new Color(35, 100, 148);

  /**
   * Accepts paths such as /data/project/12/datasource/3, with or without a trailing slash. Group 1
   * is the project id and group 2 the data source id, and both may hold digits only.
   */
  private static final Pattern PROJECT_DATASOURCE_URL = Pattern.compile("^/data/project/(\\d+)/datasource/(\\d+)/?$");

  private ProjectTaskItem item;

  public ProjectTaskItemPanel() {
    initComponents();
  }

  public ProjectTaskItemPanel(ProjectTaskItem item) {
    this();
    setProjectTaskItem(item);
  }

  public ProjectTaskItemPanel(ProjectTaskItem item, List<DataSource> projectDataSources) {
    this();
    // Must be assigned before setProjectTaskItem, because link icons are resolved while the links
    // are built. The copy keeps later changes to the caller's list from altering the matches, and
    // List.copyOf rejects a null list or null elements.
    this.projectDataSources = List.copyOf(projectDataSources);
    setProjectTaskItem(item);
  }

  /**
   * Builds the widgets once, and setProjectTaskItem later replaces their fixed sample texts.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    jTitleLabel = new JLabel();
    jDescriptionLabel = new JTextArea();
    jStatusTitleLabel = new JLabel();
    jStatusLabel = new JLabel();
    jPriorityTitleLabel = new JLabel();
    jPriorityLabel = new JLabel();
    jResourcesPanel = new JPanel();

    setBackground(new Color(255, 255, 255));
    setBorder(BorderFactory.createLineBorder(new Color(224, 224, 224)));
    setMaximumSize(new Dimension(CARD_WIDTH, Short.MAX_VALUE));
    setMinimumSize(new Dimension(CARD_WIDTH, 160));

    jTitleLabel.setFont(new Font("Helvetica Neue", Font.BOLD, 16)); // NOI18N
    jTitleLabel.setText("Title");

    jDescriptionLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 14)); // NOI18N
    jDescriptionLabel.setEditable(false);
    jDescriptionLabel.setFocusable(false);
    jDescriptionLabel.setLineWrap(true);
    jDescriptionLabel.setOpaque(false);
    jDescriptionLabel.setText("Description");
    jDescriptionLabel.setWrapStyleWord(true);

    jStatusTitleLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 14)); // NOI18N
    jStatusTitleLabel.setForeground(new Color(158, 158, 158));
    jStatusTitleLabel.setText("Status");

    jStatusLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 14)); // NOI18N
    jStatusLabel.setForeground(new Color(117, 117, 117));
    jStatusLabel.setText("Status");

    jPriorityTitleLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 14)); // NOI18N
    jPriorityTitleLabel.setForeground(new Color(158, 158, 158));
    jPriorityTitleLabel.setText("Priority");

    jPriorityLabel.setFont(new Font("Helvetica Neue", Font.PLAIN, 14)); // NOI18N
    jPriorityLabel.setForeground(new Color(117, 117, 117));
    jPriorityLabel.setText("Priority");

    jResourcesPanel.setBackground(new Color(255, 255, 255));
    jResourcesPanel.setOpaque(false);
    jResourcesPanel.setLayout(new javax.swing.BoxLayout(jResourcesPanel, javax.swing.BoxLayout.Y_AXIS));

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addGap(16, 16, 16)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jDescriptionLabel, GroupLayout.PREFERRED_SIZE, CONTENT_WIDTH, GroupLayout.PREFERRED_SIZE)
            .addComponent(jResourcesPanel, GroupLayout.PREFERRED_SIZE, CONTENT_WIDTH, GroupLayout.PREFERRED_SIZE)
            .addComponent(jTitleLabel, GroupLayout.PREFERRED_SIZE, CONTENT_WIDTH, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createSequentialGroup()
              .addComponent(jStatusTitleLabel)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(jStatusLabel)
              .addGap(22, 22, 22)
              .addComponent(jPriorityTitleLabel)
              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
              .addComponent(jPriorityLabel))
          )
          .addGap(16, 16, 16))
    );
    // The vertical gaps of 16, 16, 28, 12 and 16 are repeated in getPreferredSize, so changing one
    // here without the other misreports the card height.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
          .addGap(16, 16, 16)
          .addComponent(jTitleLabel)
          .addGap(16, 16, 16)
          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(jStatusTitleLabel)
            .addComponent(jStatusLabel)
            .addComponent(jPriorityTitleLabel)
            .addComponent(jPriorityLabel))
          .addGap(28, 28, 28)
          .addComponent(jDescriptionLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(12, 12, 12)
          .addComponent(jResourcesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addGap(16, 16, 16))
    );
  }

  public ProjectTaskItem getProjectTaskItem() {
    return item;
  }

  /**
   * Declared final because a constructor calls it.
   */
  public final void setProjectTaskItem(ProjectTaskItem item) {
    this.item = item;
    jTitleLabel.setText(item.title);
    jTitleLabel.setToolTipText(item.title);
    jDescriptionLabel.setText(item.description == null ? "" : item.description);
    // Clearing the preferred size and giving the text area the content width with an unbounded
    // height makes its computed preferred height follow word wrapping at that width. That height
    // is then pinned together with the content width so the layout cannot widen it. A description
    // that wraps to three lines therefore gets three line heights.
    jDescriptionLabel.setPreferredSize(null);
    jDescriptionLabel.setSize(CONTENT_WIDTH, Short.MAX_VALUE);
    Dimension descriptionSize = jDescriptionLabel.getPreferredSize();
    jDescriptionLabel.setPreferredSize(new Dimension(CONTENT_WIDTH, descriptionSize.height));
    jStatusLabel.setText(statusText(item));
    jPriorityLabel.setText(item.urgency == null ? "" : item.urgency.toUpperCase(Locale.ROOT));

    // Old links are removed first so repeated calls do not pile them up. A task with no resources
    // hides the panel, which also drops its height and 12-pixel gap from getPreferredSize.
    jResourcesPanel.removeAll();
    for (ProjectTaskItem.Resource resource : item.resources) {
      jResourcesPanel.add(createResourceLink(resource));
    }
    jResourcesPanel.setVisible(jResourcesPanel.getComponentCount() > 0);

    // Makes the layout recompute sizes after the texts and links change.
    revalidate();
  }

  /**
   * Uppercases the status and uses UNKNOWN for null. An OPEN status with workers is replaced: a
   * workingCount of 1 gives ONE PERSON WORKING, and 3 gives 3 PEOPLE WORKING. Any other status, or
   * OPEN with a count of 0, is returned as it is.
   */
  private String statusText(ProjectTaskItem item) {
    String status = item.status == null ? "UNKNOWN" : item.status.toUpperCase(Locale.ROOT);
    if ("OPEN".equals(status) && item.workingCount >= 1) {
      return item.workingCount == 1 ? "ONE PERSON WORKING" : item.workingCount + " PEOPLE WORKING";
    }

    return status;
  }

  /**
   * Builds a borderless, unfilled button styled as a hyperlink. The full source is its tooltip,
   * and clicking it passes the source to openResource.
   */
  private JButton createResourceLink(ProjectTaskItem.Resource resource) {
    JButton link = new JButton(resource.name(), resourceIcon(resource.source()));
    link.setAlignmentX(Component.LEFT_ALIGNMENT);
    link.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
    link.setContentAreaFilled(false);
    link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    link.setFocusPainted(false);
    link.setFont(new Font("Helvetica Neue", Font.PLAIN, 14));
    link.setForeground(LINK_COLOR);
    link.setHorizontalAlignment(SwingConstants.LEFT);
    link.setIconTextGap(8);
    // Height is capped at 28 while width is unbounded, so the vertical BoxLayout stretches each
    // link across the column but not downward.
    link.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
    link.setToolTipText(resource.source());
    link.addActionListener(event -> openResource(resource.source()));
    return link;
  }

  /**
   * Picks the icon in this order: the icon of a matching project data source, a Wikipedia image
   * when wikipedia.org appears anywhere in the source, a text-file icon when the path ends in
   * .pdf, and otherwise a generic document icon. The PDF test ignores the query, so a source such
   * as a.pdf?page=2 still counts as a PDF.
   */
  private Icon resourceIcon(String source) {
    Optional<DataSource> projectDataSource = findProjectDataSource(source);
    if (projectDataSource.isPresent()) {
      return dataSourceIcon(projectDataSource.get());
    }

    String lowerSource = source.toLowerCase(Locale.ROOT);
    String path = resourcePath(source).toLowerCase(Locale.ROOT);
    if (lowerSource.contains("wikipedia.org")) {
      // Scaled to 20 by 20 to match the size of the SVG icons.
      return new ImageIcon(new ImageIcon(ProjectTaskItemPanel.class
          .getResource("/org/cymetix/manager/resource/collection/wikipedia.png")
        ).getImage()
          .getScaledInstance(20, 20, Image.SCALE_SMOOTH));
    }
    if (path.endsWith(".pdf")) {
      return new FlatSVGIcon("org/cymetix/manager/palette/feather/file_text_icon.svg", 20, 20);
    }

    return new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg", 20, 20);
  }

  private Icon dataSourceIcon(DataSource dataSource) {
    return ProjectCardIcons.dataSourceIcon(dataSource, 20);
  }

  private void openResource(String source) {
    // The popup is closed first so it does not stay on top of whatever opens.
    hideProjectPopup();

    Optional<DataSource> projectDataSource = findProjectDataSource(source);
    if (projectDataSource.isPresent()) {
      DataSourceSelector.showDataSource(projectDataSource.get());
      return;
    }

    // The source names a project data source that neither list holds, so the user is warned
    // instead of the path being opened as a web page.
    if (projectDataSourceReference(source).isPresent()) {
      JOptionPane.showMessageDialog(
        this,
        "The project data source is not currently available in this world.",
        "Data Source Unavailable",
        JOptionPane.WARNING_MESSAGE
      );
      return;
    }

    // The catch covers a malformed string from URI.create and failures in toURL, such as a scheme
    // with no URL handler, and shows the message in a dialog.
    try {
      URI uri = URI.create(source);
      if (!uri.isAbsolute()) {
        // Relative resource links are resolved against the project web site
        uri = URI.create("https://www.project-site.example/").resolve(uri);
      }

      SidebarActions.getSidebar().setSidebarPane(new HTMLSidebar(uri.toURL()));
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(
        this,
        "The resource could not be opened.\n" + ex.getMessage(),
        "Resource Error",
        JOptionPane.ERROR_MESSAGE
      );
    }
  }

  /**
   * Returns empty for sources that do not parse as a reference. Otherwise the constructor-supplied
   * list wins over the manager's data sources, and within each list the first match is taken.
   */
  private Optional<DataSource> findProjectDataSource(String source) {
    Optional<ProjectDataSourceReference> reference = projectDataSourceReference(source);
    if (reference.isEmpty()) {
      return Optional.empty();
    }

    Optional<DataSource> projectDataSource = projectDataSources.stream()
      .filter(dataSource -> representsProjectDataSource(dataSource, reference.get()))
      .findFirst();
    if (projectDataSource.isPresent()) {
      return projectDataSource;
    }

    Optional<DataSource> managedDataSource = ApplicationFrame.getApplicationFrame().getDataSourceManager().getDataSources().stream()
      .map(DataSourceHandler::getDataSource)
      .filter(dataSource -> representsProjectDataSource(dataSource, reference.get()))
      .findFirst();
    return managedDataSource;
  }

  /**
   * A failed parse yields empty rather than an exception, for example an id too large for
   * parseInt. For example, /data/project/7/datasource/42 gives (7, 42), while /data/project/7
   * gives empty.
   */
  static Optional<ProjectDataSourceReference> projectDataSourceReference(String source) {
    try {
      Matcher matcher = PROJECT_DATASOURCE_URL.matcher(resourcePath(source));
      if (matcher.matches()) {
        return Optional.of(
          new ProjectDataSourceReference(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)))
        );
      }
    } catch (RuntimeException ignored) {
      return Optional.empty();
    }

    return Optional.empty();
  }

  /**
   * Returns the URI path without its query or fragment. When the URI has no path, as with an
   * opaque form like mailto:x, the whole source is returned. When the string is not a valid URI,
   * it is cut at the first ? or # instead.
   */
  private static String resourcePath(String source) {
    try {
      URI uri = URI.create(source);
      return uri.getPath() == null ? source : uri.getPath();
    } catch (IllegalArgumentException ex) {
      return source.split("[?#]", 2)[0];
    }
  }

  /**
   * Matches when the metadata holds a project object whose projectid and datasourceid equal the
   * reference. Missing keys read as -1, which the digits-only pattern never produces, so a partial
   * entry never matches.
   */
  private static boolean representsProjectDataSource(DataSource dataSource, ProjectDataSourceReference reference) {
    if (dataSource.metadata().get("project") instanceof JsonObject projectMetadata) {
      return projectMetadata.getInt("projectid", -1) == reference.projectID()
        && projectMetadata.getInt("datasourceid", -1) == reference.dataSourceID();
    }

    return false;
  }

  /**
   * Searches every ancestor, so the popup is found however deeply the card is nested inside it.
   */
  private void hideProjectPopup() {
    if (SwingUtilities.getAncestorOfClass(JPopupMenu.class, this) instanceof JPopupMenu popup) {
      popup.setVisible(false);
    }
  }

  record ProjectDataSourceReference(int projectID, int dataSourceID) {
  }

  /**
   * Adds the children's preferred heights to the fixed layout gaps, with the status label standing
   * in for the whole status row. For example, a title of 20, status of 17, description of 54 and
   * no resources give 16+20+16+17+28+54+16 = 167. Any total under 160 is raised to 160, matching
   * the minimum size.
   */
  @Override
  public Dimension getPreferredSize() {
    int resourcesHeight = jResourcesPanel.isVisible() ? jResourcesPanel.getPreferredSize().height + 12 : 0;
    int height = 16
      + jTitleLabel.getPreferredSize().height
      + 16
      + jStatusLabel.getPreferredSize().height
      + 28
      + jDescriptionLabel.getPreferredSize().height
      + resourcesHeight
      + 16;
    return new Dimension(CARD_WIDTH, Math.max(160, height));
  }

  private JTextArea jDescriptionLabel;

  private JPanel jResourcesPanel;

  private JLabel jPriorityLabel;

  private JLabel jPriorityTitleLabel;

  private JLabel jStatusLabel;

  private JLabel jStatusTitleLabel;

  private JLabel jTitleLabel;

  /**
   * Empty by default, so cards built without a list match only against the data source manager.
   */
  private List<DataSource> projectDataSources = List.of();
}
