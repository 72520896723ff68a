/*
 * Wraps an analysis panel as a Swing action whose name, tooltip and icon come from annotations on
 * the analysis class, with fallbacks when they are absent. When fired, it calls config, shows the
 * panel in a modal Start/Cancel dialog and calls perform only after Start. config therefore always
 * precedes the dialog, and perform follows it.
 */
package org.cymetix.manager.resource.analysis;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

/**
 * Action that shows an analysis in a dialog and performs it when started.
 */
public class AnalysisAction extends AbstractAction {

    /**
     * The same panel instance is shown each time the action fires, so its field values carry over
     * between runs while config refreshes its data.
     */
    private AbstractAnalysis analysis;

    public AnalysisAction(AbstractAnalysis analysis) {
        this.analysis = analysis;

        // Name
        if (analysis.getClass().getAnnotation(AbstractAnalysis.Name.class) != null) {
            putValue(Action.NAME, analysis.getClass().getAnnotation(AbstractAnalysis.Name.class).value());
        } else {
            putValue(Action.NAME, analysis.getClass().getSimpleName());
        }

        // Description
        if (analysis.getClass().getAnnotation(AbstractAnalysis.Usage.class) != null) {
            putValue(Action.SHORT_DESCRIPTION, analysis.getClass().getAnnotation(AbstractAnalysis.Usage.class).value());
        } else {
            putValue(Action.SHORT_DESCRIPTION, "");
        }

        // Icons
        if (analysis.getClass().getAnnotation(DataSource.Icon.class) != null) {
            if (analysis.getClass().getAnnotation(DataSource.Icon.class).value().endsWith(".svg")) {
                putValue(Action.SMALL_ICON, new FlatSVGIcon(analysis.getClass().getAnnotation(DataSource.Icon.class).value()));
            } else {
                putValue(Action.SMALL_ICON, new ImageIcon(Source.getIcon(analysis.getClass().getAnnotation(DataSource.Icon.class).value())));
            }
        } else {
            putValue(Action.SMALL_ICON, new FlatSVGIcon("org/cymetix/manager/palette/feather/file_document_icon.svg"));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // At this point the analysis can be configured directly.
        analysis.config();

        // Determine the preferred size of the analysis
        Dimension preferredSize = analysis.getPreferredSize();
        // A missing or non-positive preferred size falls back to 700 by 450, which is also stored
        // on the panel for later runs.
        if (preferredSize == null || preferredSize.width <= 0 || preferredSize.height <= 0) {
            preferredSize = new Dimension(700, 450);
            analysis.setPreferredSize(preferredSize);
        }

        // Show an option dialog
        final var optionPane = new JOptionPane(analysis, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new String[]{"Start", "Cancel"}, "Start");
        final JDialog dialog = optionPane.createDialog(null, getValue(AbstractAction.NAME).toString());
        dialog.setModal(true);
        dialog.setResizable(true);
        dialog.pack();
        // The dialog keeps its packed size unless the preferred size is larger in a dimension: a
        // 600 by 500 pack with 700 by 450 preferred becomes 700 by 500.
        dialog.setSize(Math.max(dialog.getWidth(), preferredSize.width), Math.max(dialog.getHeight(), preferredSize.height));
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        final var value = optionPane.getValue();

        // Cancel, closing the window or any other outcome leaves a value other than "Start" and
        // returns without performing.
        if (!"Start".equals(value)) {
            return;
        }

        // Then, perform the analysis
        analysis.perform();

    }

}
