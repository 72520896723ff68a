/*
 * Persists data-source metadata and the recent and pinned data-source lists in Java preferences,
 * and mirrors the metadata into the current world's RRWorld file. Metadata is stored as minified
 * summary JSON under a key built from a name-based UUID of the source string. loadMetaData also
 * reads an older key built from the display name, moves that value to the UUID key and deletes the
 * old entry. Values go through LargeStringPersistent, but reads still fall back to a plain
 * preference entry. moveLayerAndMetaData ties these together: it renames the file, builds a new
 * data source that carries the old summary, saves it, clears the old keys and swaps the list
 * entries.
 */
package org.cymetix.manager.resource.editor;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.kernal.io.file.RRWorldFile;
import org.cymetix.kernal.util.JsonUtilities;
import org.cymetix.kernal.util.LargeStringPersistent;
import org.cymetix.kernal.util.RecentListPersistent;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.resource.layer.Layer;

public class DataSourceMetaDataPersistence {

	private static Logger log = Logger.getLogger(DataSourceMetaDataPersistence.class.getSimpleName());


	/**
	 * Upper lengths passed to RecentListPersistent, for the recent list (100) and the pinned list
	 * (40).
	 */
	private static final int RECENTLISTLENGTH = 100;
	private static final int PINNEDLISTLENGTH = 40;
    /**
     * The recent list uses the deduplicating subclass below, while the pinned list uses the base
     * class directly; both use the same JSON serializer pair and their own preference node
     * ("Recent" and "Pinned") under DataSourceSelector.
     */
    private static final RecentListPersistent<DataSource> recentList = new DataSourceRecentList(
            IOUtilities.getPreferences(DataSourceSelector.class, "Recent"),
            RECENTLISTLENGTH);

    private static final RecentListPersistent<DataSource> pinnedList = new RecentListPersistent<>(
            IOUtilities.getPreferences(DataSourceSelector.class, "Pinned"),
            PINNEDLISTLENGTH,
            DataSource.class,
            new DataSourceSerializer<>(),
            new DataSourceDeserializer<>());

    /**
     * Recent list that counts two entries as one when they point at the same source, so adding a
     * source again replaces its older entry instead of adding a second one.
     */
    private static class DataSourceRecentList extends RecentListPersistent<DataSource> {
        DataSourceRecentList(Preferences prefs, int listLength) {
            super(prefs, listLength, DataSource.class, new DataSourceSerializer<>(), new DataSourceDeserializer<>());
            // Runs after the superclass constructor has filled list, so duplicates that were
            // stored earlier are collapsed at load time.
            removeLoadedDuplicates();
        }

        @Override
        public synchronized void add_nologging(DataSource item) throws BackingStoreException {
            if (item != null) {
                // Existing entries with the same source are dropped before the base class adds the
                // item; a null item skips this filter and goes straight to super.
                list.removeIf(existing -> hasSameSource(existing, item));
            }
            super.add_nologging(item);
        }

        /**
         * Keeps the first occurrence of each source in list order and drops nulls and later
         * duplicates; for example [A, B, A2], where A2 names A's file through USERHOME, becomes
         * [A, B].
         */
        private void removeLoadedDuplicates() {
            ArrayList<DataSource> uniqueSources = new ArrayList<>();
            for (DataSource item : list) {
                if (item != null && uniqueSources.stream().noneMatch(existing -> hasSameSource(existing, item))) {
                    uniqueSources.add(item);
                }
            }
            // An equal size means nothing was removed, so there is nothing to store.
            if (uniqueSources.size() == list.size()) {
                return;
            }
            list.clear();
            list.addAll(uniqueSources);
            if (!list.isEmpty()) {
                try {
                    // The head entry is already in list; adding it through the base method, not
                    // this class's override, runs the base storing path for the trimmed list. A
                    // BackingStoreException only logs a warning and leaves the in-memory list
                    // deduplicated.
                    super.add_nologging(list.get(0));
                } catch (BackingStoreException ex) {
                    log.warning("Could not persist the deduplicated recent datasource list: " + ex.getMessage());
                }
            }
        }

        /**
         * Equal Source objects match. Otherwise both must be FILE or USERHOME and must resolve to
         * the same absolute, normalized path, such as a relative and an absolute spelling of one
         * file. Other protocols match only through equals, and any null, or a failing toFile,
         * gives false.
         */
        private static boolean hasSameSource(DataSource first, DataSource second) {
            if (first == null || second == null
                    || first.source() == null || second.source() == null) {
                return false;
            }
            if (first.source().equals(second.source())) {
                return true;
            }
            boolean firstIsLocal = first.source().getProtocol() == Source.Protocol.FILE
                    || first.source().getProtocol() == Source.Protocol.USERHOME;
            boolean secondIsLocal = second.source().getProtocol() == Source.Protocol.FILE
                    || second.source().getProtocol() == Source.Protocol.USERHOME;
            if (!firstIsLocal || !secondIsLocal) {
                return false;
            }
            try {
                return first.source().toFile().toPath().toAbsolutePath().normalize()
                        .equals(second.source().toFile().toPath().toAbsolutePath().normalize());
            } catch (Exception ex) {
                return false;
            }
        }
    }

    public static final void addPinnedSourceToMyLibrary(DataSource source) {
        pinnedList.add(source);
    }

    public static RecentListPersistent<DataSource> getRecentList() {
        return recentList;
    }

    public static RecentListPersistent<DataSource> getPinnedList() {
        return pinnedList;
    }

    /**
     * Replaces the pinned entry after a rename. A pinned entry matches when it is the same object,
     * or when it has the same source, the previous name and the same date. Every match is removed
     * and source is added once; if nothing matches, the source was not pinned and nothing is
     * added.
     */
    public static void updatePinnedSourceMetadata(DataSource source, String previousName) {
        List<DataSource> matching = pinnedList.stream()
                .filter(pinned -> pinned == source
                        || (DataSourceRecentList.hasSameSource(pinned, source)
                            && Objects.equals(pinned.name(), previousName)
                            && Objects.equals(pinned.date(), source.date())))
                .toList();
        if (matching.isEmpty()) {
            return;
        }
        matching.forEach(pinnedList::remove);
        pinnedList.add(source);
    }

    /**
     * Preference node that holds the per-source metadata JSON, under Layer's "Georectification"
     * node.
     */
    private static final Preferences dataSourceMetaDataPreferences = IOUtilities.getPreferences(
            Layer.class, "Georectification");

    /**
     * "Source." plus a type-3 UUID of the UTF-8 source string, so equal source strings always give
     * the same fixed-length key whatever their length or characters.
     */
    static String metaDataKey(DataSource dataSource) {
        return "Source." + UUID.nameUUIDFromBytes(dataSource.source().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Older key taken from the display name. Names over 80 characters are cut to 68 and followed
     * by the full name's hashCode. Because the key depends only on the name, sources that share a
     * name share this key, which is why callers compare the stored "src".
     */
    private static String legacyMetaDataKey(DataSource dataSource) {
        String key = dataSource.name();
        if (key.length() > 80) {
            key = key.substring(0, 68) + key.hashCode();
        }
        return key;
    }

    /**
     * Wraps the key in a second UUID with a "Metadata." prefix and a "#" suffix;
     * LargeStringPersistent stores the value under that prefix.
     */
    private static LargeStringPersistent largeMetaDataValue(Preferences prefs, String key) {
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new LargeStringPersistent("Metadata." + id + "#", prefs);
    }

    /**
     * Prefers the large-value form and falls back to a plain preference stored under the key
     * itself.
     */
    static String readMetaDataJSON(Preferences prefs, String key) {
        String value = largeMetaDataValue(prefs, key).get(null);
        return value != null ? value : prefs.get(key, null);
    }

    /**
     * The plain entry is removed after the large form is written, so only one copy remains and
     * readMetaDataJSON cannot return a stale plain value.
     */
    static void writeMetaDataJSON(Preferences prefs, String key, String value) {
        largeMetaDataValue(prefs, key).put(value);
        prefs.remove(key);
    }

    static void removeMetaDataJSON(Preferences prefs, String key) throws BackingStoreException {
        largeMetaDataValue(prefs, key).remove();
        prefs.remove(key);
    }

	/**
	 * Attempts to load JSON metadata (including latest georectification settings)
	 * for the given layer from dataSourceMetaDataPreferences onto the existing dataSource.
	 *
	 * @param dataSource
	 */
	public static void loadMetaData(DataSource dataSource) {
        loadMetaData(dataSource, dataSourceMetaDataPreferences);
	}

    /**
     * Takes the preference node as a parameter so another node can be used. It returns early for
     * null or already-initialized sources, so a summary is applied at most once per object. It
     * tries the UUID key first and the legacy key second.
     */
    static void loadMetaData(DataSource dataSource, Preferences prefs) {
		if(dataSource == null || dataSource.isInitializedFromSummary())
			return;


		try {
            String key = metaDataKey(dataSource);
            String raw = readMetaDataJSON(prefs, key);
            // A legacy hit marks the value for checking and migration below.
            boolean legacy = raw == null;
            if (legacy) {
                //Compatibility with the pre-UUID preference-node key format only.
                raw = readMetaDataJSON(prefs, legacyMetaDataKey(dataSource));
            }
            if(raw == null) {
                return;
            }

			//temp hack for previous bug that resulted in multiply-escaped "/" in
			//the source string, this was too early to deal with the problem
			boolean repair = raw.contains("///");
			if(repair) {
                log.warning("Making repairs to data source presisted recent list due to multiply-escaped ");
				raw = raw
						.replace("//////", "/")
						.replace("/////", "/")
						.replace("////", "/")
						.replace("///", "/")
						.replace("//", "/");
			}

            JsonObject json = JsonUtilities.toJson(raw);
            //SO hacky: check that the source in the retrieved metadata are the same as this datasource.
            if(legacy && (!json.containsKey("src") || !dataSource.source().equals(new Source(json.getString("src"))) )) {
                return;
            }

            // Taken from the name before the summary is applied, so the entry removed below is the
            // one that was read even if the summary carries another name.
            String legacyKey = legacyMetaDataKey(dataSource);

            // Applies the summary through both the static and the instance initFromSummaryJSON,
            // then sets the flag that makes later calls return early.
            DataSource.initFromSummaryJSON(dataSource, json);

            dataSource.initFromSummaryJSON(json);
            dataSource.initializedFromSummary(true);
            // A legacy value is rewritten under the UUID key and the old entry is deleted; a
            // repaired value is rewritten so the repair runs only once. Unchanged current values
            // are not rewritten.
            if (legacy) {
                writeMetaDataJSON(prefs, key, raw);
                removeMetaDataJSON(prefs, legacyKey);
            } else if (repair) {
                writeMetaDataJSON(prefs, key, raw);
            }

		}catch(Exception ex) {
			// Any failure, including malformed JSON or a storage error, is printed and not
			// rethrown.
			ex.printStackTrace();
		}

	}

	/**
	 * The two writes have separate catches, so a failing world file does not stop the preference
	 * write. The preference step also deletes the legacy entry when its "src" names this source.
	 */
	public static void saveMetaData(DataSource dataSource) {
		if(dataSource == null)
			return;


		/* ADD TO RRWORLD */
		try {

			RRWorldFile rrworld = Directory.getCurrentWorld().persistence().getRRWorldFile();
			rrworld.addDataSource(dataSource);
			rrworld.write();

		} catch (Exception e) {
			e.printStackTrace();
		}


		/* ALSO PERSIST TO HARD DRIVE THOUGH PREFERENCES */
		try {
            String key = metaDataKey(dataSource);
            // Stores the minified summary JSON under the UUID key.
            writeMetaDataJSON(dataSourceMetaDataPreferences, key, JsonUtilities.jsonToMinifiedString(dataSource.toSummaryJSON()));
            removeLegacyMetaDataJSON(dataSourceMetaDataPreferences, dataSource);

		} catch (Exception e) {
            System.out.println("Error saving layer metadata prefs for: " + dataSource.name());
			e.printStackTrace();
		}


	}

    /**
     * Counterpart of saveMetaData: removes the source from the world file and from preferences,
     * each in its own try so one failure does not skip the other.
     */
    public static void forgetMetaData(DataSource dataSource) {
        if(dataSource == null)
            return;


		/* REMOVE FROM RRWORLD */
        try {

            RRWorldFile rrworld = Directory.getCurrentWorld().persistence().getRRWorldFile();
            rrworld.removeDataSource(dataSource);
            rrworld.write();

        } catch (Exception e) {
            e.printStackTrace();
        }


		/* REMOVE FROM PREFERENCES TOO */
        try {
            String key = metaDataKey(dataSource);
            removeMetaDataJSON(dataSourceMetaDataPreferences, key);
            removeLegacyMetaDataJSON(dataSourceMetaDataPreferences, dataSource);
        } catch (Exception e) {
            System.out.println("Error saving layer metadata prefs for: " + dataSource.name());
            e.printStackTrace();
        }
    }

    /**
     * Deletes the name-based entry only when its "src" names this data source, so a different
     * source with the same name keeps its metadata. An absent entry is a no-op.
     */
    private static void removeLegacyMetaDataJSON(Preferences prefs, DataSource dataSource) throws BackingStoreException {
        String key = legacyMetaDataKey(dataSource);
        String raw = readMetaDataJSON(prefs, key);
        if(raw == null) {
            return;
        }

        JsonObject json = JsonUtilities.toJson(raw);
        //SO hacky: check that the source in the retrieved metadata are the same as this datasource.
        if(!json.containsKey("src") || !dataSource.source().equals(new Source(json.getString("src")))) {
            return;
        }

        removeMetaDataJSON(prefs, key);
    }

	/**
	 * throws an error if the new layer's source already exists
	 *
	 * @param dataSource
	 * @param proposedFilename
	 * @throws IOException
	 */
	public static DataSource moveLayerAndMetaData(DataSource dataSource, String proposedFilename) throws IOException {

		// New sources are built and checked before the file moves, so an unsupported name throws
		// before anything on disk changes. Files.move with no options throws if the target already
		// exists, which is the error the Javadoc describes.
		DataSource currentDataSource = dataSource;
        File currentFile = dataSource.source().toFile();
        String currentExt = getExtensionWithDot(currentFile.getName());
		// For example, "process" with current file "scan.gif" becomes "process.gif", while
		// "process.png" is kept as it is.
		String finalFilename = ensureExtension(proposedFilename, currentExt);
        // resolveSibling keeps the renamed file in the same directory.
        File proposedFile = currentFile.toPath().resolveSibling(finalFilename).toFile();

		DataSource proposedDataSource = DataSource.fromSource(new Source(proposedFile));
		if (proposedDataSource == null) {
			throw new IOException("The proposed file name is not a supported data source type: " + finalFilename);
		}
		String proposedDataSourceName = proposedDataSource.name();
		// The old summary is copied, then the name taken from the new file is restored and the
		// description copied over explicitly.
		JsonObject currentSummary = currentDataSource.toSummaryJSON().build();
		DataSource.initFromSummaryJSON(proposedDataSource, currentSummary);
		proposedDataSource.initFromSummaryJSON(currentSummary);
		proposedDataSource.initializedFromSummary(true);
		proposedDataSource.name(proposedDataSourceName);
		currentDataSource.description().ifPresent(d -> proposedDataSource.description(d));

		Files.move(currentFile.toPath(), proposedFile.toPath());



		/* Remove the old version of the DataSource from the RRWorldFile */
		Directory.getCurrentWorld().persistence().getRRWorldFile().removeDataSource(currentDataSource);
		// Adds the new source to the world file and writes its UUID key.
		saveMetaData(proposedDataSource);


		/* Remove the old metadata from preferences */
		if (!metaDataKey(currentDataSource).equals(metaDataKey(proposedDataSource))) {
			try {
				removeMetaDataJSON(dataSourceMetaDataPreferences, metaDataKey(currentDataSource));
				removeLegacyMetaDataJSON(dataSourceMetaDataPreferences, currentDataSource);
			} catch (BackingStoreException ex) {
				throw new IOException("Could not remove the old layer metadata preferences.", ex);
			}
		}

		/* Change old data source with current info in lists */
		recentList.remove(currentDataSource);
        if (pinnedList.stream().anyMatch(pinned -> pinned.equals(currentDataSource))) {
			pinnedList.remove(currentDataSource);
			pinnedList.add(proposedDataSource);
		}

		return proposedDataSource;
	}



	/**
	 * Writes the minified summary JSON; any value that is not a DataSource becomes an empty
	 * string.
	 */
	public static class DataSourceSerializer<T> implements RecentListPersistent.Serializer<T> {
        @Override
        public String serialize(T t) {
            if(t instanceof DataSource dataSource) {
                return JsonUtilities.jsonToMinifiedString(dataSource.toSummaryJSON());
            }
            return "";
        }
    }

    /**
     * A parse failure is printed and yields null, which removeLoadedDuplicates drops from the
     * recent list.
     */
    public static class DataSourceDeserializer<T> implements RecentListPersistent.Deserializer<T> {
        @Override
        public T deserialize(String s) {
            try {
                return (T) DataSource.fromSummaryJSON(Json.createReader(new StringReader(s)).readObject());
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }
	
	/**
	 * Only the last path segment is searched: "dir/map.tif" gives ".tif", "dir.v2/map" gives "",
	 * and ".bashrc" and "foo." also give "".
	 */
	public static String getExtensionWithDot(String filename) {
		if (filename == null) return "";

		// Normalize paths by considering last separator (/ or \)
		int lastSep = Math.max(filename.lastIndexOf('/'),
				filename.lastIndexOf('\\'));
		String base = (lastSep >= 0) ? filename.substring(lastSep + 1) : filename;

		// Extension is substring from last '.' in the base name
		int lastDot = base.lastIndexOf('.');
		// Ignore cases like ".bashrc" (leading dot) or "foo." (trailing dot)
		if (lastDot <= 0 || lastDot == base.length() - 1) return "";

		return base.substring(lastDot); // includes the dot
	}

	/**
	 * @param proposedFilename   e.g., "process.gif" or "somelayername"
	 * @param currentExtWithDot  e.g., ".gif" or "" (leading dot required if non-empty)
	 * @return proposedFilename with current extension appended only if proposed has none
	 * @throws IllegalArgumentException if proposedFilename is null or blank
	 */
	private static String ensureExtension(String proposedFilename, String currentExtWithDot) {
		if (proposedFilename == null) {
			throw new IllegalArgumentException("proposedFilename cannot be null");
		}

		// Input is trimmed first, so " map " with ".gif" becomes "map.gif"; a name like "a.b"
		// already counts as having ".b" and gets nothing appended.
		String trimmed = proposedFilename.trim();
		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException("proposedFilename cannot be blank");
		}
		if (currentExtWithDot == null) {
			currentExtWithDot = "";
		}


		// If it already has an extension, keep it (don’t append).
		if (!getExtensionWithDot(trimmed).isEmpty()) {
			return trimmed;
		}

		// If current extension is empty, return proposed as-is (no dangling dot).
		if (currentExtWithDot.isEmpty()) {
			return trimmed;
		}

		// Append current extension (with dot).
		return trimmed + currentExtWithDot;
	}



}
