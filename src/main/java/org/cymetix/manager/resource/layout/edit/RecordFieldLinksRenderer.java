/*
 * Paints a transparent overlay of arrows and dots that link layout cards to positions in a data
 * viewer, to other cards and to result rows. Every position comes from suppliers set through the
 * setters, and each supplier is read again on every paint. The card, results-trace and three
 * location suppliers are called without null checks, so they must be set before the first paint.
 * The show-links supplier, result-point function and coordinate converter may stay null. Links are
 * painted after the component itself and before its children, so child components appear on top of
 * them.
 */
package org.cymetix.manager.resource.layout.edit;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

import org.cymetix.manager.resource.layout.CoordinateConverter;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.DataLayoutCard;
import org.cymetix.manager.resource.layout.RecordPosition;

/**
 * This panel (not a TableCellRenderer) paints links between resources.<br>
 *     This panel does not respond to mouse events.<br>
 *         This panel is non-opaque.
 *
 * <b>All points must be absolute to this component!</b>
 */
public class RecordFieldLinksRenderer extends JPanel {
    public RecordFieldLinksRenderer() {
        initComponents();
    }

    private void initComponents() {
        setOpaque(false);
        // A layout with only gaps gives a preferred size of 400 by 300 that can stretch without
        // limit.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 300, Short.MAX_VALUE)
        );
    }


    //PAINTING
    private final AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
    /**
     * The shadow is nearly transparent and is drawn 3 pixels down and right of each line or dot.
     */
    private final AlphaComposite shadowalpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.05f);
    private final BasicStroke stroke = new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
    /**
     * Each arrowhead wing is 10 pixels long and spreads 30 degrees from the shaft.
     */
    private final double arrowhead_angle = Math.toRadians(30.0);
    private final double arrowhead_len  = 10.0d;
    private final int dotsize = 10;

    @Override
    public void paint(Graphics g) {
        paintComponent(g);
        paintLinks(g);
        paintChildren(g);
    }

    private void paintLinks(Graphics g) {
        // A null supplier means links are always painted.
        if(showLinksSupplier != null && !showLinksSupplier.get())
            return;

        // A copy of the graphics, so that stroke, clip, composite and translation changes don't
        // reach g; it is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setStroke(stroke);
        // Clearing the clip lets links be drawn outside the region being repainted.
        g2d.setClip(null);

        Point dsvLocation = viewerLocationSupplier.get();
        Point dleLocation = layoutEditorLocationSupplier.get();
        Point resLocation = resultsLocationSupplier.get();

        // These points are reused for every card and moved before each use, so no new points are
        // made inside the loops.
        Point p_card = new Point(0,0);
        Point p_factoid = new Point(0,0);
        Point p_linkedcard = new Point(0,0);

        //FROM INPUT FIELD TO DSV POINT
        cards.get().forEach(card -> {
            DataLayout.Field f = card.getDataField();

            // Card anchor: the card's left edge, 40 pixels below its vertical center, shifted by
            // the editor's location into panel coordinates.
            p_card.move(card.getX()+dleLocation.x, (int)card.getBounds().getCenterY() + dleLocation.y + 40);
            // Only positions that are neither Global nor Field are turned into a viewer point;
            // Field positions are drawn below, and Global ones get no link.
            if(f.position != null && !(f.position instanceof RecordPosition.Global) && !(f.position instanceof RecordPosition.Field) && coordinateConverter != null)	//Record position may be relative
                try {
                    Point p_fposition = coordinateConverter.convert(f.position, 0);
                    if (p_fposition != null) {
                        p_fposition.move(p_fposition.x + dsvLocation.x, p_fposition.y + dsvLocation.y);
                        // An arrow from the viewer point to the card is drawn only when the point
                        // lies at or left of the card's left edge; otherwise just a dot marks the
                        // point.
                        if (p_card.x < p_fposition.x)
                            drawDot(p_fposition, card.isHighlighted() ? Color.ORANGE : Color.LIGHT_GRAY, g2d);
                        else
                            drawLineWithArrow(p_fposition, p_card, card.isHighlighted() ? Color.ORANGE : Color.LIGHT_GRAY, g2d);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            // Card-to-card lines are clipped to a strip running from the editor's left edge to 10
            // pixels short of the results area, 20000 pixels tall.
            g2d.setClip(dleLocation.x, 0, resLocation.x - dleLocation.x - 10, 20000);

            //FROM THE REFERENCED FIELD'S CARD
            if(f.position != null) {
                RecordPosition fieldPosition = f.position;
                if (fieldPosition instanceof RecordPosition.Field) {
                    RecordPosition.Field fpos = (RecordPosition.Field) fieldPosition;
                    // Links to the first card whose field label equals the referenced name; if
                    // none matches, nothing is drawn.
                    cards.get().map(c -> c.getDataField()).filter(f1 -> fpos.fieldName.equals(f1.label)).findFirst().ifPresent(linkedfield -> {
                        // The start uses the current card's width and height as offsets:
                        // pixelposition (100,50), editor at (200,10) and a 150 by 60 card give
                        // (450,150).
                        p_linkedcard.move(linkedfield.pixelposition.x + dleLocation.x + card.getWidth(), linkedfield.pixelposition.y + dleLocation.y + card.getHeight() / 2 + 60);
                        drawLineWithArrow(p_linkedcard, p_card, card.isHighlighted() ? Color.ORANGE : Color.LIGHT_GRAY, g2d);
                    });
                }
            }


            //FROM EACH LINKED FIELD'S CARD
            if(f instanceof DataLayout.MultiInputField || f instanceof DataLayout.FactoidOutputSingleInputWithDateField) {
                card.getLinkedFields().forEach(linkedfield -> {
                    p_linkedcard.move(linkedfield.pixelposition.x + dleLocation.x + card.getWidth(), linkedfield.pixelposition.y + dleLocation.y + card.getHeight() / 2 + 60);
                    drawLineWithArrow(p_linkedcard, p_card, card.isHighlighted() ? Color.ORANGE : Color.LIGHT_GRAY, g2d);
                });
            }

            // The clip is removed again so the next card's viewer arrow is not cut off.
            g2d.setClip(null);
        });

        //FROM RESULTS FIELD TO DSV POINT
        resultsTraceSupplier.get().forEach(link -> {
            DataLayoutCard card = link.getValue();
            Point resultPoint = resultPointForRow == null ? null : resultPointForRow.apply(link.getKey());
            if(resultPoint == null)
                return;

            p_card.move(card.getX()+dleLocation.x + card.getWidth(), (int)card.getBounds().getCenterY() + dleLocation.y + 40);
            // The result point is moved left by dotsize/2-1, which is 4 pixels.
            p_factoid.move(resultPoint.x-(dotsize/2-1), resultPoint.y);

            // An arrow from the card's right side is drawn only when the result point lies at or
            // right of it; otherwise a dot is drawn.
            if(p_card.x > p_factoid.x)
                drawDot(p_factoid, card.isHighlighted() ? Color.ORANGE : Color.LIGHT_GRAY, g2d);
            else
                drawLineWithArrow(p_card, p_factoid, card.isHighlighted() ? Color.ORANGE : Color.LIGHT_GRAY, g2d);
        });

        g2d.dispose();
    }


    private void drawLineWithArrow(Point p_from, Point p_to, Color c, Graphics2D g2d) {
        // A null target draws nothing; the start point is not checked.
        if(p_to == null) return;

        // Each wing ends 10 pixels back from the tip at the line's angle plus or minus 30 degrees;
        // for a rightward line ending at (100,50) the wings land at (91,45) and (91,55) after
        // truncation.
        final double arrowline_angle = java.lang.Math.atan2(p_to.y-p_from.y, p_to.x-p_from.x);
        // Seven points trace start, tip, wing, tip, wing, tip and back to start, so one polyline
        // draws both the shaft and the head.
        int[] x = new int[] {p_from.x, p_to.x, (int)(p_to.x - arrowhead_len*Math.cos(arrowline_angle + arrowhead_angle)), p_to.x, (int)(p_to.x - arrowhead_len*Math.cos(arrowline_angle - arrowhead_angle)),p_to.x,p_from.x};
        int[] y = new int[] {p_from.y, p_to.y, (int)(p_to.y - arrowhead_len*Math.sin(arrowline_angle + arrowhead_angle)), p_to.y, (int)(p_to.y - arrowhead_len*Math.sin(arrowline_angle - arrowhead_angle)),p_to.y,p_from.y};

        g2d.setPaint(Color.BLACK);
        g2d.setComposite(shadowalpha);
        // The shadow is drawn shifted, then the shift is undone before the colored pass; the two
        // translates must balance because the same graphics is used for every later line.
        g2d.translate(3, 3);
        g2d.drawPolyline(x, y, 7);

        g2d.setPaint(c);
        g2d.setComposite(alpha);
        g2d.translate(-3, -3);
        g2d.drawPolyline(x, y, 7);
    }

    /**
     * Uses the same shadow-then-color passes and the same balanced translation as
     * drawLineWithArrow.
     */
    private void drawDot(Point p, Color c, Graphics2D g2d) {
        if(p == null) return;

        g2d.setPaint(Color.BLACK);
        g2d.setComposite(shadowalpha);
        g2d.translate(3, 3);
        g2d.fillOval(p.x-dotsize/2, p.y-dotsize/2, dotsize,dotsize);

        g2d.setPaint(c);
        g2d.setComposite(alpha);
        g2d.translate(-3, -3);
        g2d.fillOval(p.x-dotsize/2, p.y-dotsize/2, dotsize,dotsize);
    }


    /**
     * When null, positions that would need converting get no viewer link.
     */
    private CoordinateConverter coordinateConverter = null;
    public void setCoordinateConverter(CoordinateConverter coordinateConverter) {
        this.coordinateConverter = coordinateConverter;
    }

    private Supplier<Stream<DataLayoutCard>> cards = null;
    public void setCardSupplier(Supplier<Stream<DataLayoutCard>> cards) {
        this.cards = cards;
    }

    /**
     * Each key is a result row index passed to resultPointForRow.
     */
    private Supplier<Stream<Map.Entry<Integer, DataLayoutCard>>> resultsTraceSupplier = null;
    public void setResultsTraceSupplier(Supplier<Stream<Map.Entry<Integer, DataLayoutCard>>> resultsTraceSupplier) {
        this.resultsTraceSupplier = resultsTraceSupplier;
    }

    private IntFunction<Point> resultPointForRow = null;
    public void setResultPointForRow(IntFunction<Point> resultPointForRow) {
        this.resultPointForRow = resultPointForRow;
    }

    private Supplier<Point> viewerLocationSupplier = null;
    public void setDSViewerLocationSupplier(Supplier<Point> viewerLocationSupplier) {
        this.viewerLocationSupplier = viewerLocationSupplier;
    }

    private Supplier<Point> layoutEditorLocationSupplier = null;
    public void setLayoutEditorLocationSupplier(Supplier<Point> layoutEditorLocationSupplier) {
        this.layoutEditorLocationSupplier = layoutEditorLocationSupplier;
    }

    private Supplier<Point> resultsLocationSupplier = null;
    public void setResultsLocationSupplier(Supplier<Point> resultsLocationSupplier) {
        this.resultsLocationSupplier = resultsLocationSupplier;
    }


    /**
     * Read at the start of each paint, so links can be turned on or off without resetting the
     * other suppliers.
     */
    private Supplier<Boolean> showLinksSupplier = null;
    public void setShowLinksSupplier(Supplier<Boolean> showLinksSupplier) {
        this.showLinksSupplier = showLinksSupplier;
    }
}
