/*
 * Maps each object type class to the import plugin classes that produce it, read from each
 * plugin's ImportPlugin.Result annotation, and makes fresh plugin instances on request. The
 * constructor registers a fixed set of plugins. Lookups by type use the runtime class of the given
 * type object. Lookups by source and the extension list instantiate every registered plugin and
 * ask the source-specific ones which file filters they handle. A static flag, separate from any
 * instance, records whether a world import is running.
 */
package org.cymetix.manager.object.create;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.importer.NationFactbookImporter;
import org.cymetix.manager.resource.importer.NationOECDImporter;
import org.cymetix.manager.resource.importer.NeighborhoodGithubImporter;
import org.cymetix.manager.resource.importer.ProvinceWikiImporter;
import org.cymetix.manager.resource.importer.ShipWikiImporter;
import org.cymetix.manager.resource.importer.converted.ArmyWikiImporter;
import org.cymetix.manager.resource.importer.converted.BuildingWikiImporter;
import org.cymetix.manager.resource.importer.converted.CityWikiImporter;
import org.cymetix.manager.resource.importer.converted.PersonGEDCOMImporter;
import org.cymetix.manager.resource.importer.converted.PersonWikiImporter;
import org.cymetix.manager.resource.importer.converted.ShipCLIWOCImporter;
import org.cymetix.manager.resource.importer.converted.StormImporter;
import org.cymetix.manager.resource.importer.converted.TreatyWikiImporter;
import org.cymetix.manager.resource.importer.util.ImportPlugin;
import org.cymetix.manager.resource.importer.util.ImportPluginForSpecificSource;

public class ObjectImporterRegistry {

	/**
	 * True while a world import is in progress.
	 */
	private static transient boolean isAnyWorldImporting = false;
	public static boolean isAnyWorldImporting() { return isAnyWorldImporting; }
	public static void isAnyWorldImporting(boolean importing) { isAnyWorldImporting = importing; }

	/**
	 * Plugins are stored as classes, so each create call returns new instances. Each list keeps
	 * the order in which its plugins were registered.
	 */
	HashMap<Class<? extends RRObjectType>, List<Class<? extends ImportPlugin>>> registry = new HashMap<>();

	public ObjectImporterRegistry() {
		put(CityWikiImporter.class);
		put(NeighborhoodGithubImporter.class);
		put(NationFactbookImporter.class);
		put(NationOECDImporter.class);
		put(PersonWikiImporter.class);
		put(PersonGEDCOMImporter.class);
		put(BuildingWikiImporter.class);
		put(ShipWikiImporter.class);
		put(ShipCLIWOCImporter.class);
		put(ArmyWikiImporter.class);
		put(ProvinceWikiImporter.class);
		put(StormImporter.class);
		put(TreatyWikiImporter.class);
	}
	
	private void put(Class<? extends ImportPlugin> c) {
		// Each registered class must carry ImportPlugin.Result, since getAnnotation returns null
		// without it; the annotation's value becomes the key.
		Class<? extends RRObjectType> iclass = c.getAnnotation(ImportPlugin.Result.class).value();
		if (!registry.containsKey(iclass)) {
			registry.put(iclass, new ArrayList<>());
		}
		registry.get(iclass).add(c);
	}
	public boolean hasImporter(RRObjectType type) {
		// Matches on the runtime class of the given object, so the type object's exact class must
		// be a key.
		return registry.containsKey(type.getClass());
	}
	public Set<Class<? extends RRObjectType>> getTypeClassesWithImporters() {
		// HashMap.keySet is a live view backed by the map, not a copy.
		return registry.keySet();
	}
	public List<? extends RRObjectType> getTypesWithImporters() {
		ArrayList<RRObjectType> types = new ArrayList<>();
		for (Class<? extends RRObjectType> iclass : this.getTypeClassesWithImporters()) {
			// RRObjectType itself is skipped as a key. Every other key class is read through a
			// static TYPE field, and a key whose read fails is printed and left out.
			if (iclass == RRObjectType.class) {
				continue;
			}
			try {
				types.add((RRObjectType) iclass.getField("TYPE").get(null));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return types;
	}

	public List<ImportPlugin> createImporters(RRObjectType type) {
		ArrayList<ImportPlugin> list = new ArrayList<>();
		// Each plugin is built with its no-argument constructor. A plugin that fails to build is
		// reported on standard output and left out.
		for (Class c : registry.get(type.getClass())) {
			try {
				list.add((ImportPlugin) c.newInstance());
			} catch (Exception e) {
				System.out.println("Can not instantiate import plugin: " + c.getSimpleName());
			}
		}
		return list;
	}

	public List<ImportPlugin> createImporters(Source source) {
		ArrayList<ImportPlugin> list = new ArrayList<>();
		
		// Every registered plugin is instantiated, and a source-specific one is kept when a file
		// filter accepts the source's file. A plugin with two accepting filters is added twice.
		for (List<Class<? extends ImportPlugin>> list_plugins : registry.values()) {
			for (Class<? extends ImportPlugin> c : list_plugins) {
				try {
					// Check file name extension now and add
					ImportPlugin plugin = c.newInstance();
					if (plugin instanceof ImportPluginForSpecificSource) {
						for (FileFilter filefilter : ((ImportPluginForSpecificSource) plugin).getSourceTypesHandled()) {
							if (filefilter.accept(source.toFile())) {
								list.add(plugin);
							}
						}
					}
				} catch (Exception e) {
					System.out.println("Can not instantiate import plugin: " + c.getSimpleName());
				}
			}
		}
		return list;
	}

	public List<FileFilter> getFileNameExtensions() {
		ArrayList<FileFilter> list = new ArrayList<>();
		
		for (List<Class<? extends ImportPlugin>> list_plugins : registry.values()) {
			for (Class<? extends ImportPlugin> c : list_plugins) {
				try {
					// Filters are gathered from every source-specific plugin without removing
					// duplicates, and plugins that fail to build add nothing.
					ImportPlugin plugin = c.newInstance();
					if (plugin instanceof ImportPluginForSpecificSource) {
						list.addAll(Arrays.asList(((ImportPluginForSpecificSource) plugin).getSourceTypesHandled()));
					}
				} catch (Exception e) {
					System.out.println("Can not instantiate import plugin: " + c.getSimpleName());
				}
			}
		}
		return list;
	}
}
