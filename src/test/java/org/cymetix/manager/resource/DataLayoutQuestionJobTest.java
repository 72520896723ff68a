/*
 * Runs a DataSourceTransformer on a one-row CSV. The layout names the object from column 0 and
 * types it as a person. An AIQueryField labelled "birth" asks a question about column 1 with a
 * date template, and an OtherDataField reads the "date" key of that field's answer. After
 * AIStandIn.use() and the user path are set, the transformer is opened on the event thread, its
 * format is re-chosen so Transform enables, and Transform is pressed. The results tables are then
 * read until an "[Other]" cell with 1815 appears next to the name.
 */
package org.cymetix.manager.resource;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.cymetix.api.data.Citation;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.analysis.AIStandIn;
import org.cymetix.manager.resource.layout.DataLayout;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.llm.Question;
import org.cymetix.manager.resource.type.CSV;
import org.cymetix.model.demography.Person;

/**
 * A DataLayout question field asks the AI service about each record when the transformer's
 * Transform button is pressed, and a later field turns a key of the JSON answer into a factoid in
 * the results table. Needs a display for the sign-in dialog.
 */
class DataLayoutQuestionJobTest
{
    /**
     * The temporary folder serves both as the user path and as the home of the CSV file.
     */
    @TempDir
    static Path dir;

    /** Every cell of the transformer's tables as text. */
    private static String cells(DataSourceTransformer transformer) throws Exception
    {
        StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            for (JTable table : AIStandIn.all(transformer, JTable.class))
            for (int r = 0; r < table.getRowCount(); r++)
                for (int c = 0; c < table.getColumnCount(); c++)
                    text.append(table.getValueAt(r, c)).append('\n');
        });
        return text.toString();
    }

    @Test
    void transformAsksTheQuestionAndShowsTheAnswer() throws Exception
    {
        // The user path points at the temporary folder before any source is read or the
        // transformer is built.
        IOUtilities.setUserPath(dir.toString());
        AIStandIn.use();
        Path file = dir.resolve("people.csv");
        Files.writeString(file, "Ada Lovelace,Ada Lovelace was born in London in 1815.\n");
        // fromSource chooses the source type from the file; the cast relies on it choosing CSV for
        // a .csv file.
        CSV csv = (CSV) DataSource.fromSource(new Source(file.toFile()));
        DataLayout layout = new DataLayout();
        layout.datalayout.add(new DataLayout.NameField().from(new RecordPosition.Column(0)));
        layout.datalayout.add(new DataLayout.TypeGlobalField(Person.TYPE.getClass()));
        DataLayout.AIQueryField question = new DataLayout.AIQueryField()
                .query(new Question("When was this person born?").usingTemplate("date", "date of birth"));
        question.label = "birth";
        layout.datalayout.add(question.from(new RecordPosition.Column(1)));
        layout.datalayout.add(new DataLayout.OtherDataField().from(new RecordPosition.JSONKeyFromField("birth", "date")));
        csv.layout(layout);
        Citation cite = new Citation();
        cite.cite = "Test";
        cite.name = "Test";
        csv.cite(cite);

        AtomicReference<DataSourceTransformer> transformer = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // 1200 is passed as the transformer's first argument and the callback ignores the
            // source it receives.
            transformer.set(new DataSourceTransformer(1200, source -> { }));
            transformer.get().setSource(csv);
            // Choosing the results format again checks the source and layout, which enables Transform.
            JComboBox<?> format = AIStandIn.all(transformer.get(), JComboBox.class).stream()
                    .filter(box -> box.getSelectedItem() != null && box.getSelectedItem().equals("Factoids"))
                    .findFirst().orElseThrow();
            format.setSelectedItem("RDF");
            format.setSelectedItem("Factoids");
        });
        AbstractButton transform = AIStandIn.all(transformer.get(), AbstractButton.class).stream()
                .filter(b -> "Transform".equals(b.getText())).findFirst().orElseThrow();
        // Polls for up to 20 s until the format re-choice has enabled Transform.
        AIStandIn.waitFor(transform::isEnabled, 20_000);
        SwingUtilities.invokeAndWait(transform::doClick);

        // The answer's date passes the field's date checks and is shown as a date of 1815.
        AIStandIn.waitFor(() -> { try { return cells(transformer.get()).contains("[Other]"); } catch (Exception ex) { return false; } }, 60_000);
        // (?s) lets .* run across the newline-separated cells; the pattern needs "[Other] ", a run
        // of non-space characters, then 1815.
        String shown = cells(transformer.get());
        assertTrue(shown.contains("Ada Lovelace") && shown.matches("(?s).*\\[Other\\] \\S*1815.*"), shown);
    }
}
