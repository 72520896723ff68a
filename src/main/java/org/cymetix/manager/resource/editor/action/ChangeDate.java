/*
 * Lets the user retype the date a data source layer shows. A dialog prefilled with the current
 * date takes text, the text is parsed and stored on the data source, and then the editor saves its
 * metadata.
 */
package org.cymetix.manager.resource.editor.action;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;

public class ChangeDate extends AbstractAction {

    private final Supplier<DataSource> dataSource;
    private final Supplier<DataSourceEditor> editor;

    public ChangeDate(Supplier<DataSource> dataSource, Supplier<DataSourceEditor> editor) {
        putValue(NAME, "Change date");
        this.dataSource = dataSource;
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Cancelling returns null and an empty entry is ignored, so neither changes the date nor
        // saves.
        String date = JOptionPane.showInputDialog(null, "Change the date shown by the layer",
                dataSource.get().date().map(currentDate -> currentDate.toString()).orElse(""));
        if (date != null && !date.isEmpty()) {
            // The first format is tried before ISO 8601. Only when both fail is the error shown
            // and the save skipped.
            try {
                dataSource.get().date(CalendarDate.fromString2(date));
            } catch (Exception e) {
                try {
                    dataSource.get().date(CalendarDate.fromISO8601String(date).orElseThrow());
                } catch (Exception e1) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null,
                            "The date is not in Running Reality\nor ISO8601 format.",
                            "Date Format Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            editor.get().saveMetaData();
        }
    }
}
