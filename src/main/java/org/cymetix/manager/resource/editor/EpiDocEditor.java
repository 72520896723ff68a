/*
 * Text editor for EpiDoc data sources that adds three popup buttons, for EDN structure, Leiden
 * text style and edition type. Each choice is written to the EpiDoc and then saved through
 * saveMetaData.
 */
package org.cymetix.manager.resource.editor;

import java.awt.FlowLayout;

import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.layer.Layer;
import org.cymetix.manager.resource.type.EpiDoc;
import org.cymetix.manager.util.ToolPopupButton;

public class EpiDocEditor extends TextEditor {

    public EpiDocEditor(DataSource.ThatCanBeEdited dataSource, Layer layer) {
        super(dataSource, layer);
        // Each button is inserted at index 0, so they end up in reverse order: edition type,
        // Leiden style, EDN structure. The casts require the data source to be an EpiDoc.
        add(new ToolPopupButton("EDN STRUCTURE ", EpiDoc.EDNStructureOptions, null, evt -> {
            ((EpiDoc) dataSource).ednstructure(evt.getSource().toString());
            saveMetaData();
        }), 0);
        add(new ToolPopupButton("LEIDEN TEXT STYLE ", EpiDoc.LeidenStyleOptions, null, evt -> {
            ((EpiDoc) dataSource).leidenStyle(evt.getSource().toString());
            saveMetaData();
        }), 0);
        add(new ToolPopupButton("EDITION TYPE ", EpiDoc.EditionTypeOptions, null, evt -> {
            ((EpiDoc) dataSource).editiontype(evt.getSource().toString());
            saveMetaData();
        }), 0);
    }

    private void initComponents() {
        setLayout(new FlowLayout(FlowLayout.LEFT));
    }

}
