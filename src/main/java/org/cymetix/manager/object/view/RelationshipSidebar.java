/*
 * Shows one relationship of one object in the sidebar and switches between three sizes.
 * setAggregateRelationship, run by the constructor and by setObject, rebuilds the title, a data
 * viewer chosen by the relationship's data view, and the add actions. The size methods then show
 * or hide the data and action panels. The disclosure button doubles as the state: its open icon
 * means maximized, its closed icon means normal, and a hidden button means minimized. Listeners
 * are single slots, and the viewer and buttons report to relay listeners that forward to whatever
 * slot is filled when an event fires.
 */
package org.cymetix.manager.object.view;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.data.view.Diagram;
import org.cymetix.api.data.view.RRDataView;
import org.cymetix.api.data.view.RRDataViewFactory;
import org.cymetix.api.data.view.RelatedObjectList;
import org.cymetix.api.data.view.TextBlock;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.object.action.AddDataFactoidAction;
import org.cymetix.manager.object.action.AddLinkFactoidAction;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.SidebarMiniPane;
import org.cymetix.manager.util.SelectionEvent;
import org.cymetix.manager.util.SelectionListener;
import org.cymetix.manager.util.SelectionSource;
import org.cymetix.model.technology.knowledge.relationship.TextViewer;

/**
 * One pane of the object sidebar for one relationship type of the selected object: a header with
 * the relationship's name, the relationship's data for the object, and the "Add data" / "Add link"
 * actions. Clicking the name selects the relationship, which opens the object with that
 * relationship maximized and its factoids listed.
 *
 * The pane may be built off the EDT; it is only attached to a visible parent on the EDT.
 */
@SuppressWarnings("serial")
public class RelationshipSidebar extends JPanel implements SidebarMiniPane, SelectionSource {

    /**
     * Both are replaced together by setAggregateRelationship. selectedObject must not be null,
     * since its type is read for the name, the icon and the allowed link types.
     */
    private RRObject selectedObject;
    private Class<? extends Relationship> rclass;

    private final JPanel jHeaderPanel = new JPanel(new BorderLayout());
    private final JLabel jTitleLabel = new JLabel();
    private final JButton jDisclosureButton = new JButton();
    private final JPanel jDataPanel = new JPanel(new BorderLayout());
    private final JPanel jActionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

    /**
     * Null when the data view has no viewer here or could not be built; updateData checks for
     * that.
     */
    private RRDataViewer<?> jDataViewer = null;
    /**
     * These record the visibility the owner asked for, kept apart from the panels. Minimizing
     * hides the panels regardless, and showContent restores these values when the pane opens
     * again.
     */
    private boolean isDataVisible = true;
    private boolean isActionsVisible = true;

    /**
     * The order matters: the components must exist before the first rebuild fills them, and
     * normalSize lays out the title that the rebuild set.
     */
    public RelationshipSidebar(RRObject o, Class<? extends Relationship> rclass) {
        initComponents();
        setAggregateRelationship(o, rclass);
        normalSize();
    }

    private void initComponents() {
        setBorder(BorderFactory.createEmptyBorder(1, 1, 4, 1));
        setLayout(new BorderLayout());

        jHeaderPanel.setOpaque(false);
        jHeaderPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        jTitleLabel.setFont(new Font("Helvetica Neue", Font.BOLD, 14));
        jTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        jTitleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A minimized pane is opened by its icon; an open pane selects its relationship.
                if (!jDisclosureButton.isVisible()) {
                    // Passing null is enough because the handler only reads the button's icon. A
                    // minimized pane carries the closed icon, so this call maximizes it.
                    jDisclosureButtonActionPerformed(null);
                } else if (selectionListener != null) {
                    selectionListener.objectSelected(new SelectionEvent(selectedObject, rclass));
                }
            }
        });
        jHeaderPanel.add(jTitleLabel, BorderLayout.CENTER);

        jDisclosureButton.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jDisclosureButton.setBorderPainted(false);
        jDisclosureButton.setContentAreaFilled(false);
        jDisclosureButton.setPreferredSize(new Dimension(26, 26));
        jDisclosureButton.addActionListener(this::jDisclosureButtonActionPerformed);
        jHeaderPanel.add(jDisclosureButton, BorderLayout.EAST);
        // The header, data and actions take north, center and south, so the data viewer gets all
        // the height that is left.
        add(jHeaderPanel, BorderLayout.NORTH);

        jDataPanel.setOpaque(false);
        add(jDataPanel, BorderLayout.CENTER);

        jActionPanel.setOpaque(false);
        add(jActionPanel, BorderLayout.SOUTH);
    }

    /** {@return the relationship type this pane shows} */
    public Class<? extends Relationship> relationship() {
        return rclass;
    }

    /** Shows or hides the add actions, for example where they can't apply to every selected object. */
    public void setActionsVisible(boolean visible) {
        isActionsVisible = visible;
        // The panel is shown only while the pane is not minimized, which a hidden disclosure
        // button marks. showContent reapplies the flag when the pane opens again.
        jActionPanel.setVisible(visible && jDisclosureButton.isVisible());
    }

    /** Shows or hides the relationship's data, for example when the pane stands for several objects. */
    public void setDataVisible(boolean visible) {
        isDataVisible = visible;
        // Same rule as for the actions: the flag is kept for later, but a minimized pane keeps the
        // data hidden.
        jDataPanel.setVisible(visible && jDisclosureButton.isVisible());
    }

    // Abstract methods implemented
    @Override
    public RRObject getObject() {
        return selectedObject;
    }

    @Override
    public void setObject(RRObject o) {
        // The current relationship type is kept; only the object changes, and the title, viewer
        // and actions are rebuilt for it.
        setAggregateRelationship(o, rclass);
    }

    @Override
    public Class<? extends Relationship> getAggregateRelationship() {
        return rclass;
    }

    /**
     * Rebuilds the title, the data viewer and the add actions for the object and relationship.
     */
    @Override
    public final void setAggregateRelationship(RRObject o, Class<? extends Relationship> rtype) {
        selectedObject = o;
        rclass = rtype;

        // The name, icon and tooltip depend on both the relationship type and the object's type,
        // so one relationship may read differently for objects of different types.
        String iconPath = Relationship.determinePreferredIcon(rclass, o.type());
        jTitleLabel.setText(Relationship.determinePreferredName(rclass, o.type()));
        jTitleLabel.setIcon(loadIcon(iconPath));
        MetaDataAnnotations.HistoricalMeaning meaning = rclass.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class);
        // The tooltip falls back to the name when the relationship has no HistoricalMeaning
        // annotation.
        jTitleLabel.setToolTipText(meaning == null ? jTitleLabel.getText() : meaning.value());

        // Each rebuild replaces the earlier viewer and buttons rather than updating them.
        initDataViewer();
        initActions();
    }

    /**
     * Any failure, including a null path or an unloadable image, yields no icon instead of an
     * exception, so the title still shows its text. Both kinds of icon are drawn 18 pixels high,
     * and getScaledInstance with a width of -1 keeps a bitmap's aspect ratio.
     */
    private static Icon loadIcon(String path) {
        try {
            return path.endsWith(".svg")
                    ? new FlatSVGIcon(path, -1, 18)
                    : new ImageIcon(Source.getIcon(path).getScaledInstance(-1, 18, Image.SCALE_DEFAULT));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The relationship's data view decides the viewer: related objects, a data graph, a diagram or a
     * text. Views without a viewer here (3D, location) are shown by the other sidebar panes, so the
     * data area stays empty for them.
     */
    private void initDataViewer() {
        // The area is cleared first, so a failed or unsupported view leaves it empty and no stale
        // viewer keeps receiving mark dates.
        jDataPanel.removeAll();
        jDataViewer = null;
        RRDataView view;
        try {
            view = RRDataViewFactory.createDataView(selectedObject, rclass);
        } catch (Exception e) {
            // A failure to build the view is printed and leaves the data area empty; the actions
            // are still built afterwards.
            e.printStackTrace();
            return;
        }
        // Pattern switch on the view's runtime type. "case null, default" catches both a null view
        // and the kinds that have no viewer here.
        switch (view) {
            case RelatedObjectList list -> {
                RelatedObjectListViewer viewer = new RelatedObjectListViewer();
                viewer.setData(list);
                jDataViewer = viewer;
            }
            case DataGraph graph -> {
                DataGraphViewer viewer = new DataGraphViewer();
                viewer.setData(graph);
                jDataViewer = viewer;
            }
            case Diagram diagram -> {
                DiagramViewer viewer = new DiagramViewer();
                viewer.setData(diagram);
                jDataViewer = viewer;
            }
            case TextBlock text -> {
                TextViewer viewer = new TextViewer();
                viewer.setData(text);
                jDataViewer = viewer;
            }
            case null, default -> {
                return;
            }
        }
        jDataViewer.addSelectionListener(selectionRelayListener);
        // The cast relies on every viewer built above being a Swing component.
        jDataPanel.add((Component) jDataViewer, BorderLayout.CENTER);
    }

    /**
     * "Add data" is offered for relationships that hold aggregate data, and "Add link" for those
     * whose links can take another object. Both are enabled only when the world can be edited.
     */
    private void initActions() {
        jActionPanel.removeAll();
        // The world is asked once per rebuild, so a world that later becomes editable is reflected
        // only after the pane is rebuilt.
        final boolean isWorldEditable = Directory.getCurrentWorld().isEditable();
        if (rclass.isAnnotationPresent(Relationship.Aggregate.class)) {
            // The buttons report edits to the relay, never to editListener directly.
            jActionPanel.add(new AddDataFactoidAction(selectedObject, rclass).active(isWorldEditable).addListener(editRelayListener).toButton());
        }
        if (Relationship.hasAllowedLinkTypes(rclass, selectedObject.type())) {
            jActionPanel.add(new AddLinkFactoidAction(selectedObject, rclass).active(isWorldEditable).addListener(editRelayListener).toButton());
        }
    }

    @Override
    public void updateData(CalendarDate date) {
        if (jDataViewer != null) {
            jDataViewer.setMarkDate(date);
        }
    }

    /**
     * Minimized panes sit in the sidebar's tray as their icon alone; the name moves to the tooltip.
     */
    @Override
    public void minimizeSize() {
        jDisclosureButton.setVisible(false);
        jDataPanel.setVisible(false);
        jActionPanel.setVisible(false);
        jTitleLabel.setText(null);
        // The closed icon makes the next disclosure click maximize. The hidden button is what
        // setActionsVisible and setDataVisible read as minimized.
        jDisclosureButton.setIcon(disclosure_icon_closed);

        // Pinning the preferred, minimum and maximum sizes to 36 by 36 holds the pane at icon size
        // in any layout. setSize and the direct layoutContainer call apply it at once, without
        // waiting for the parent to revalidate.
        setPreferredSize(new Dimension(36, 36));
        setSize(getPreferredSize());
        setMinimumSize(getPreferredSize());
        setMaximumSize(getPreferredSize());
        getLayout().layoutContainer(this);
        repaint();
    }

    @Override
    public void normalSize() {
        // Normal size shows the closed icon, so a disclosure click from here maximizes.
        showContent(disclosure_icon_closed);
        // Null preferred and minimum sizes let the layout compute them from the content again,
        // undoing the sizes pinned by minimizeSize or maximizeSize. Only the maximum stays
        // bounded, at 260 by 200.
        setPreferredSize(null);
        setMinimumSize(null);
        setMaximumSize(new Dimension(260, 200));
        getLayout().layoutContainer(this);
        repaint();
    }

    @Override
    public void maximizeSize() {
        // The open icon is what the disclosure handler checks in order to minimize on the next
        // click.
        showContent(disclosure_icon_open);
        // A preferred height of 1000, bounded by 200 and 2000, lets the pane take most of the
        // column in layouts that honour these sizes.
        setPreferredSize(new Dimension(232, 1000));
        setSize(getPreferredSize());
        setMinimumSize(new Dimension(220, 200));
        setMaximumSize(new Dimension(260, 2000));
        getLayout().layoutContainer(this);
        repaint();
    }

    private void showContent(Icon disclosureIcon) {
        // The name is restored from the relationship because minimizeSize cleared it.
        jTitleLabel.setText(Relationship.determinePreferredName(rclass, selectedObject.type()));
        jDisclosureButton.setVisible(true);
        jDisclosureButton.setIcon(disclosureIcon);
        jDataPanel.setVisible(isDataVisible);
        jActionPanel.setVisible(isActionsVisible);
    }

    /**
     * An open pane is minimized; any other state is maximized. The maximize listener hears which.
     */
    private void jDisclosureButtonActionPerformed(ActionEvent evt) {
        // The icons are compared by identity with the shared open icon. Normal and minimized panes
        // both carry the closed icon, so both maximize.
        if (jDisclosureButton.getIcon() == disclosure_icon_open) {
            minimizeSize();
            if (maximizeListener != null) {
                // The command string tells the listener which way the pane went; the id is always
                // 0.
                maximizeListener.actionPerformed(new ActionEvent(this, 0, "Minimize"));
            }
        } else {
            maximizeSize();
            if (maximizeListener != null) {
                maximizeListener.actionPerformed(new ActionEvent(this, 0, "Maximize"));
            }
        }
    }

    // Toggle listeners
    private ActionListener maximizeListener = null;

    @Override
    public void addMaximizeListener(ActionListener listener) {
        // Only one listener is held, and adding one replaces the previous one.
        maximizeListener = listener;
    }

    @Override
    public void removeMaximizeListener(ActionListener listener) {
        maximizeListener = null;
    }

    // Selection listeners
    private SelectionListener selectionListener = null;

    @Override
    public void addSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public void removeSelectionListener(SelectionListener listener) {
        selectionListener = null;
    }

    // Sidebar listeners
    private SidebarListener editListener = null;

    @Override
    public void addEditListener(SidebarListener listener) {
        editListener = listener;
    }

    @Override
    public void removeEditListener(SidebarListener listener) {
        editListener = null;
    }

    /**
     * Reads the listeners when each event fires, so the actions and viewer built in the
     * constructor forward to listeners added afterwards.
     */
    private final SidebarListener editRelayListener = new SidebarListener() {
        @Override
        public void actionPerformed(SidebarEvent e) {
            if (editListener != null) {
                editListener.actionPerformed(e);
            }
        }
    };

    private final SelectionListener selectionRelayListener = new SelectionListener() {
        @Override
        public void objectSelected(SelectionEvent e) {
            if (selectionListener != null) {
                selectionListener.objectSelected(e);
            }
        }
    };
}
