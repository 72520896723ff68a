/*
 * Registers an OECD import plugin with the same annotations and interface as the other nation
 * importers, but offers nothing to import yet. fetchObjectNames returns an empty list, so callers
 * have no names to pass on. fetchFactoids, if called, returns an empty ImportList.
 */
package org.cymetix.manager.resource.importer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Name;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.resource.importer.util.ImportList;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.model.world.location.City;

@ImportPlugin.ImportSource(name="OECD", icon="/org/cymetix/manager/resource/collection/oecd.png", cite="OECD")
@ImportPlugin.Result(City.class)
public class NationOECDImporter implements ImportPlugin.TwoStageFetch
{
    private Preferences prefs = IOUtilities.getPreferences( NationOECDImporter.class );
    
    @Override
    public Preferences getProperties()
    {
	// Writes its one placeholder preference only on first use, guarded by the init flag.
	if ( ! prefs.getBoolean( "NationOECDImporter/init", false ) )
	{
	    prefs.putBoolean(  "NationOECDImporter/init", true );
	    prefs.putBoolean(  "NationOECDImporter/Properties not yet implemented", true );
	}
	return prefs;
    }
    
    @Override
    public List<Name> fetchObjectNames() throws InterruptedException, IOException
    {
	// The capacity is only a pre-size; the list is returned empty.
	ArrayList<Name> names = new ArrayList<Name>( 5000 );

	return names;
    }

    @Override
    public ImportList fetchFactoids( Name objectName ) throws InterruptedException, IOException
    {
	Citation.lookup( this.getClass().getAnnotation( ImportPlugin.ImportSource.class ).cite() );
	ImportList factoids = new ImportList();

	return factoids;
    }

}
