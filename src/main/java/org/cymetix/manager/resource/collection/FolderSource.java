/*
 * Lists the entries of a local directory as sources. The top-level listing is cached on the first
 * call, while a named subfolder is read again each time. Both methods are synchronized, so two
 * threads cannot both fill the cache.
 */
package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

@DataSource.Icon("/org/cymetix/manager/palette/feather/folder_icon.png")
public class FolderSource extends BasicFolderSource {
	
	public FolderSource(Source s) {
		super(s);
	}

	protected transient List<Source> contents = null;

	@Override
	public synchronized List<Source> toSources() throws IOException {
		if (this.contents == null) {
			try {
				// listFiles gives null when the path is not a readable directory, and the
				// resulting exception is wrapped as IOException; the cache is set only on success,
				// so a failed call is retried. Entry order is whatever the platform returns.
				this.contents = Arrays.stream(this.source().toFile().listFiles())
						.map((f) -> new Source(f))
						.toList();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}
		}

		return this.contents;
	}
	
	@Override
	public synchronized List<Source> toSources(String subfolder) throws IOException {
		ArrayList<Source> contents_subfolder = new ArrayList<>();
		// Uses the first cached entry whose string form ends in the name followed by a slash. The
		// result is empty when no entry matches, when toFile fails, or when the entry is not a
		// directory.
		this.toSources().stream()
				.filter((s) -> s.toString().endsWith(subfolder + "/"))
				.findFirst()
				.map((s) -> { try { return s.toFile(); } catch (IOException ioe) { return null; } })
				.filter((f) -> f.isDirectory())
				.ifPresent((f) -> Arrays.stream(f.listFiles())
						.map((f1) -> new Source(f1))
						.forEach((s) -> contents_subfolder.add(s)));
 	
		return contents_subfolder;
	}
}
