/*
 * Saves the world model as a construction step. It announces the save on the Swing event thread,
 * writes the model binary file, copies it to the baseline and reports full progress. An
 * IOException is reported as an exception event instead.
 */
package org.cymetix.kernal.engine.constructor;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.cymetix.api.world.WorldEvent;

public class SaveWorld extends ConstructionCommand{

    @Override
    public String getCommandName() {
        return "Save the world's timeline";
    }

    @Override
    public float getPercentComplete() {
        return 1;
    }

    @Override
    public void processData() throws InterruptedException {
        SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent("Saving the world's timeline.")));
        try {
            world.persistence().modelBinaryFile().write();
            // Reached only if write returned without throwing, so a failed write never produces a
            // baseline copy.
            world.persistence().modelBinaryFile().copyToBaseline();
            world.fireEvent(new WorldEvent.WorldProgressEvent(1));
        }
        catch (IOException e) {
            SwingUtilities.invokeLater(() -> world.fireEvent(new WorldEvent.WorldLoadedExceptionEvent("There was a problem saving the world model to a file", e)));
            e.printStackTrace();
        }
    }
    
}
