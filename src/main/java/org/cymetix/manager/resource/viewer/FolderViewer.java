/*
 * Lists a folder source's entries in a JList and lets the user step into subfolders and back,
 * opening other entries through DataSourceSelector. For a FolderSource the list is read from disk
 * with File.listFiles, and navigation cannot rise above the root; otherwise entries come from
 * toSources(), and an entry whose text ends in "/" is a folder whose contents come from
 * toSources(folder). A "../" string in the list serves as the link to the parent, and
 * currentDirectory is a one-element array so the listener lambda can change it.
 */
package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.object.view.list.DataSourceCellRenderer;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.resource.collection.BasicFolderSource;
import org.cymetix.manager.resource.collection.FolderSource;

/**
 * Displays files and subfolders of a BasicFolderSource.
 *
 */
public class FolderViewer extends DataSourceViewerComponent<BasicFolderSource>{
    
    /**
     * Stored in the list as a plain String next to Source entries; the listener recognises it with
     * equals.
     */
    private static final String PARENT_FOLDER = "../";
               
    public FolderViewer(BasicFolderSource datasource)
    {
        
        super();
        setDataSource(datasource);       
                
        setLayout(new BorderLayout());
        try
        { 
            var contentsModel = new DefaultListModel<Object>();            
            // The root is made absolute and normalized, as is every later directory, so equals
            // comparisons with it match paths that name the same folder differently.
            File rootDirectory = datasource instanceof FolderSource ?
                datasource.source().toFile().toPath().toAbsolutePath().normalize().toFile() : null;
            File[] currentDirectory = new File[] { rootDirectory };

            // The root listing has no parent entry.
            if(rootDirectory != null)
                loadLocalDirectory(contentsModel, rootDirectory, false);
            else
                datasource.toSources().forEach(s -> contentsModel.addElement(s));
                         
            JList<Object> jContents = new JList<>(contentsModel);
            jContents.setCellRenderer(new DataSourceCellRenderer());
            jContents.addListSelectionListener(e -> {
                // Intermediate selection events are skipped; the selection is null after the model
                // is cleared.
                if(e.getValueIsAdjusting())
                    return;
                
                try
                {
                    var selection = jContents.getSelectedValue();
                    if(selection == null)
                        return;
                                          
                    if(rootDirectory != null)
                    {                                      
                        if(PARENT_FOLDER.equals(selection))
                        {
                            File parent = currentDirectory[0].getParentFile();                            
                            // Going up stops at the root, so the parent entry does nothing there.
                            if(parent != null && !currentDirectory[0].equals(rootDirectory))
                            {                                
                                currentDirectory[0] = parent.toPath().toAbsolutePath().normalize().toFile();
                                // The parent entry is shown again unless the new directory is the
                                // root.
                                loadLocalDirectory(contentsModel, currentDirectory[0], 
                                    !currentDirectory[0].equals(rootDirectory));
                            }
                        }
                        else if(selection instanceof Source source)
                        {
                            File selectedFile = source.toFile();
                            // Directories replace the listing; any other file is opened as a data
                            // source.
                            if(selectedFile.isDirectory())
                            {
                                currentDirectory[0] = selectedFile.toPath().toAbsolutePath().normalize().toFile();
                                loadLocalDirectory(contentsModel, currentDirectory[0],
                                    !currentDirectory[0].equals(rootDirectory));
                            }
                            else
                                DataSourceSelector.showDataSource(DataSource.fromSource(source));
                        }
                    }
                    else if(PARENT_FOLDER.equals(selection))
                    {
                        // Only one level of nesting is tracked here: the parent entry always
                        // returns to the top-level list, which has no parent entry.
                        contentsModel.removeAllElements();
                        datasource.toSources().forEach(s -> contentsModel.addElement(s));
                    }
                    else if(selection instanceof Source source && source.toString().endsWith("/"))
                    {
                        // Takes the last path segment without its slashes, e.g. "a/b/" searches
                        // for '/' from index 2, finds it at 1, and gives "b".
                        var folder = source.toString().substring(
                            source.toString().lastIndexOf('/', source.toString().length() - 2) + 1)
                            .replace("/", "");
                        contentsModel.removeAllElements();
                        contentsModel.addElement(PARENT_FOLDER);
                        datasource.toSources(folder).forEach(s -> contentsModel.addElement(s));
                    }
                    else if(selection instanceof Source source)
                        DataSourceSelector.showDataSource(DataSource.fromSource(source));                                                                
                }
                catch(IOException ex)
                {
                    // BorderLayout places a component added without a constraint in its centre
                    // region, so the message takes the list's place in the layout.
                    add(new JLabel("<html><body>Can not load files. "+ex.getMessage()));
                }
            });        
                        
            JScrollPane jScrollPane = new JScrollPane(jContents);
            add(jScrollPane, BorderLayout.CENTER);
        }
        catch(IOException ex)
        {
            // If the first listing fails, the message is shown instead of the list.
            add(new JLabel("<html><body>Can not load files. "+ex.getMessage()));
        }
    }

    /**
     * Throws before clearing the model when the folder cannot be listed, so the previous listing
     * stays; entries follow listFiles order, which is not guaranteed sorted.
     */
    private void loadLocalDirectory(DefaultListModel<Object> model, File directory,
        boolean showParent) throws IOException
    {
        File[] files = directory.listFiles();
        if(files == null)
            throw new IOException("Can not read folder "+directory);
        model.removeAllElements();
        if(showParent)
            model.addElement(PARENT_FOLDER);
        Arrays.stream(files).map(Source::new).forEach(model::addElement);
    }
    
}
