/*
 * Walks the model source tree under the development path, turns each .java file path into a fully
 * qualified class name and passes each name to RRObjectType.lookup, as a construction step that
 * reports itself complete at 1. processData picks the root folder and the lookup action.
 * scanDirectory does the depth-first walk and filters errors, with the action passed in through
 * the small callback interface.
 */
package org.cymetix.kernal.engine.constructor;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.IOUtilities;

public class RegisterTypes extends ConstructionCommand {

    @Override
    public String getCommandName() {
        return "Register any new types not yet registered";
    }

    @Override
    public float getPercentComplete() {
        return 1;
    }

    @Override
    public void processData() throws InterruptedException {
        try {
            File modeldirectory = new File(IOUtilities.getDevelopmentPath()+"org/cymetix/model/");
            // The path is built with '/' separators, and class names are later cut from the
            // absolute path at "org/cymetix", so the tree must sit under that folder.
            scanDirectory(modeldirectory, fullclassname -> RRObjectType.lookup(fullclassname));
        } catch (IOException ex) {
            Logger.getLogger(RegisterTypes.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void scanDirectory(File directory, RegistrationCandidateHandler handler) {
        // Depth-first: a subdirectory is fully scanned before the loop moves on to the next entry.
        // Entries named event or relationship are skipped whether they are files or folders, so
        // nothing beneath such a folder is visited.
        for (File f : directory.listFiles()) {
            if (f.getName().equals("event") || f.getName().equals("relationship")) continue;
            if (f.isDirectory()) {
                scanDirectory(f, handler);
            }
            if (f.getName().endsWith(".java")) {
                try {
                    // A path ending ".../org/cymetix/model/city/City.java" becomes
                    // "org.cymetix.model.city.City".
                    String fullclassname = f.getAbsolutePath().substring(f.getAbsolutePath().indexOf("org/cymetix")).replace('/', '.').replace(".java", "");
                    handler.checkRegistrationCandidate(fullclassname);
                } catch (Exception ex) { 
                    // Failures whose message says the class is not a proper RRObjectType, and
                    // failures with no message, are dropped silently. Any other failure is logged
                    // and the walk continues with the next entry.
                    if (ex.getMessage() != null && !ex.getMessage().contains("is not a proper RRObjectType")) Logger.getLogger(RegisterTypes.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private interface RegistrationCandidateHandler {
        void checkRegistrationCandidate(String fullClassName);
    }
    
}
