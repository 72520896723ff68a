/*
 * Builds a fixed-width card for one data source and keeps it in step when the source changes.
 * setDataSource fills the title, icon and status text, then shows or hides the thumbnail row and
 * recomputes the card's preferred height. For image sources the thumbnail is requested through a
 * callback that scales and crops the image, then applies it on the event dispatch thread only if
 * the card still shows the same source. The static helpers statusText, isGeorectified and
 * scaleAndCropImage read no card fields, so they work without a panel.
 */
package org.cymetix.manager.resource.project;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.openide.util.Exceptions;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.collection.MapDataSource;

/**
 * Fixed-width card that shows a data source's icon and name, its georectification and date status,
 * and a thumbnail for image sources. CARD_WIDTH 270 = 16 + CONTENT_WIDTH 236 + 16, plus 1 px of
 * line border on each side.
 */
public class ProjectDataSourcePanel extends javax.swing.JPanel {
    private static final int CARD_WIDTH = 270;
    /**
     * Also caps the thumbnail height, so a thumbnail is never taller than a CONTENT_WIDTH square.
     */
    private static final int CONTENT_WIDTH = 236;

    private JLabel jStatusLabel;
    private JLabel jThumbnailLabel;
    private JLabel jTitleLabel;
    /**
     * The source currently shown; thumbnail callbacks compare against it by identity to drop stale
     * results.
     */
    private DataSource datasource;

    /**
     * Create a new DataSourcePanel from scratch.
     */
    public ProjectDataSourcePanel() {
        initComponents();
    }

    /**
     * Create a new DataSourcePanel with the specified DataSource.
     * @param datasource DataSource (may not be null).
     */
    public ProjectDataSourcePanel(DataSource datasource) {
        // this() must run first so the labels exist before setDataSource writes to them.
        this();
        setDataSource(datasource);
    }

    private void initComponents() {
        jTitleLabel = new JLabel();
        jStatusLabel = new JLabel();
        jThumbnailLabel = new JLabel();

        setBackground(new Color(255, 255, 255));
        setBorder(BorderFactory.createLineBorder(new Color(224, 224, 224)));
        setMaximumSize(new Dimension(CARD_WIDTH, Short.MAX_VALUE));
        setMinimumSize(new Dimension(CARD_WIDTH, 100));
        // Only an initial preferred height; updatePreferredSize replaces it once a source is set.
        setPreferredSize(new Dimension(CARD_WIDTH, 335));

        //Data source title
        jTitleLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 16));
        jTitleLabel.setText("Data source name");
        jTitleLabel.setIconTextGap(10);

        //Data source information
        jStatusLabel.setFont(new java.awt.Font("Helvetica Neue", 0, 14));
        jStatusLabel.setForeground(new Color(117, 117, 117));
        // Placeholder text, overwritten by setDataSource.
        jStatusLabel.setText("NOT GEORECTIFIED");

        //Data source thumbnail/preview if it supports images
        jThumbnailLabel.setHorizontalAlignment(SwingConstants.CENTER);
        jThumbnailLabel.setVerticalAlignment(SwingConstants.TOP);
        jThumbnailLabel.setMaximumSize(new Dimension(CONTENT_WIDTH, CONTENT_WIDTH));
        // A zero minimum height lets the row collapse when the source has no image.
        jThumbnailLabel.setMinimumSize(new Dimension(CONTENT_WIDTH, 0));
        jThumbnailLabel.setPreferredSize(new Dimension(CONTENT_WIDTH, CONTENT_WIDTH));

        //Layout
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(16, 16, 16)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jTitleLabel, GroupLayout.PREFERRED_SIZE, CONTENT_WIDTH, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jStatusLabel, GroupLayout.PREFERRED_SIZE, CONTENT_WIDTH, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jThumbnailLabel, GroupLayout.PREFERRED_SIZE, CONTENT_WIDTH, GroupLayout.PREFERRED_SIZE))
                                .addGap(16, 16, 16)
                        )
        );
        // The thumbnail is pinned to its preferred height, so changing its preferred size in
        // setDataSource and loadThumbnail is what drives the card's vertical layout.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(16, 16, 16)
                                .addComponent(jTitleLabel)
                                .addGap(10, 10, 10)
                                .addComponent(jStatusLabel)
                                .addGap(16, 16, 16)
                                .addComponent(jThumbnailLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(16, 16, 16)
                        )
        );
    }

    /**
     * Get the currently linked DataSource.
     * @return DataSource (may be null).
     */
    public final DataSource getDataSource() {
        return datasource;
    }

    /**
     * Change referenced DataSource.
     * @param datasource New DataSource (may not be null).
     */
    public final void setDataSource(DataSource datasource) {
        this.datasource = datasource;
        // datasource must not be null, since name() is dereferenced immediately.
        jTitleLabel.setText(datasource.name());
        jTitleLabel.setToolTipText(datasource.name());
        jTitleLabel.setIcon(ProjectCardIcons.dataSourceIcon(datasource, 24));
        jStatusLabel.setText(statusText(datasource));
        // Clearing the old icon first keeps a previous source's image from showing while the new
        // one loads.
        jThumbnailLabel.setIcon(null);

        //Load any thumbnail img
        if (datasource instanceof DataSource.ThatHasAnImage imageDataSource) {
            jThumbnailLabel.setVisible(true);
            // Reserves a full square until the real thumbnail arrives and shrinks the row to the
            // cropped height.
            jThumbnailLabel.setPreferredSize(new Dimension(CONTENT_WIDTH, CONTENT_WIDTH));
            loadThumbnail(datasource, imageDataSource);
        } else {
            jThumbnailLabel.setVisible(false);
            // A hidden row gets zero preferred height.
            jThumbnailLabel.setPreferredSize(new Dimension(CONTENT_WIDTH, 0));
        }

        //Recompute the card size
        updatePreferredSize();
    }

    private void loadThumbnail(DataSource requestedDataSource, DataSource.ThatHasAnImage imageDataSource) {
        try {
            // The data source decides which thread runs this callback, so only the Swing updates
            // are posted to the event dispatch thread; a null image leaves the cleared label
            // empty.
            imageDataSource.thumbnail((id, image) -> {
                if (image == null)
                    return;
                final BufferedImage cardImage = scaleAndCropImage(image);
                // The identity check drops a result whose source was replaced while it loaded, for
                // example after setDataSource was called again with another source.
                SwingUtilities.invokeLater(() -> {
                    //Make sure it hasn't been changed already
                    if (datasource != requestedDataSource)
                        return;

                    jThumbnailLabel.setIcon(new ImageIcon(cardImage));
                    jThumbnailLabel.setPreferredSize(new Dimension(CONTENT_WIDTH, cardImage.getHeight()));
                    updatePreferredSize();
                });
            });
        } catch (RuntimeException ex) {
            // A failure while starting the request is reported and leaves the card without a
            // thumbnail.
            Exceptions.printStackTrace(ex);
        }
    }

    static BufferedImage scaleAndCropImage(BufferedImage image) {
        // Scales to CONTENT_WIDTH keeping the aspect ratio: a 1000x500 image gives 236*500/1000 =
        // 118, while a 500x1000 image gives 472, which the next line caps to 236. Math.max keeps
        // very wide images at least one pixel tall.
        int scaledHeight = Math.max(1, (int) Math.round((double) (CONTENT_WIDTH * image.getHeight()) / image.getWidth()));
        int cardHeight = Math.min(CONTENT_WIDTH, scaledHeight);
        BufferedImage cardImage = new BufferedImage(CONTENT_WIDTH, cardHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = cardImage.createGraphics();

        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Centres the scaled image vertically: for a scaled height of 472 in a 236 card, y =
            // (236-472)/2 = -118, so the middle 236 rows are kept; an uncropped image gets y = 0.
            graphics.drawImage(image, 0, (cardHeight - scaledHeight) / 2, CONTENT_WIDTH, scaledHeight, null);
        } finally {
            // Releases the graphics context even if drawing throws.
            graphics.dispose();
        }

        return cardImage;
    }

    static String statusText(DataSource datasource) {
        // Only image sources get a georectification word; other sources show at most the date.
        ArrayList<String> statusParts = new ArrayList<>();

        //Georectification status
        if (datasource instanceof DataSource.ThatHasAnImage) {
            statusParts.add(isGeorectified(datasource)
                    ? "GEORECTIFIED"
                    : "NOT GEORECTIFIED");
        }

        //Date
        datasource.date().ifPresent(date -> statusParts.add(date.toString().replace("01/01/", "")));
        // The date text has every "01/01/" removed before joining, and parts are separated by a
        // spaced middle dot. With no parts, a single space instead of empty text keeps the status
        // row at text height.
        return statusParts.isEmpty() ? " " : String.join("  ·  ", statusParts);
    }

    /**
     * XYZ or WMS templates of a MapDataSource count as georectified without consulting metadata.
     */
    static boolean isGeorectified(DataSource datasource) {
        //Templates
        if (datasource instanceof MapDataSource
                && (MapDataSource.isXYZTemplate(datasource.source()) || MapDataSource.isWMSTemplate(datasource.source()))) {
            return true;
        }

        //Other types
        JsonObject metadata = datasource.metadata();
        // Coordinates come from a nested "georectification" object when one exists; a missing or
        // non-object value falls back to the metadata root.
        JsonObject georectification = metadata.get("georectification") instanceof JsonObject object
                ? object
                : metadata;
        Double latitude = coordinate(georectification, "mapLatitude", "maplatitude");
        Double longitude = coordinate(georectification, "mapLongitude", "maplongitude");
        // Both coordinates must be present, finite and not exactly 1,000,000; for example,
        // latitude 45.2 with no longitude gives false.
        return latitude != null
                && longitude != null
                && Double.isFinite(latitude)
                && Double.isFinite(longitude)
                && latitude != 1_000_000.0
                && longitude != 1_000_000.0;
    }

    /**
     * Prefers the camel-case key and ignores non-numeric values under either key; null means
     * neither key holds a number.
     */
    private static Double coordinate(JsonObject metadata, String camelCaseKey, String lowerCaseKey) {
        if (metadata.get(camelCaseKey) instanceof JsonNumber number)
            return number.doubleValue();
        if (metadata.get(lowerCaseKey) instanceof JsonNumber number)
            return number.doubleValue();
        return null;
    }

    private void updatePreferredSize() {
        // Repeats the vertical group's gaps 16, 10, 16 and 16 around the labels, so the preferred
        // height follows the thumbnail; a hidden thumbnail adds nothing.
        int imageHeight = jThumbnailLabel.isVisible() ? jThumbnailLabel.getPreferredSize().height : 0;
        int height = 16 + jTitleLabel.getPreferredSize().height + 10
                + jStatusLabel.getPreferredSize().height + 16 + imageHeight + 16;
        setPreferredSize(new Dimension(CARD_WIDTH, height));
        // revalidate lets the parent layout pick up the new height, and repaint redraws the
        // resized card.
        revalidate();
        repaint();
    }
}
