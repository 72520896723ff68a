/*
 * Lists the contents of a GitHub folder by downloading its web page. It first scrapes anchor tags
 * that have a "Link--primary" marker near an href. If none are found, it reads the tree items from
 * the JSON payload embedded in the page. The top-level listing is cached on the first call, while
 * a subfolder is fetched each time by adding its name to the folder URL. identifyExactType reads
 * the same payload to decide whether a URL is a file, resolved through its raw blob URL, or a
 * folder.
 */
package org.cymetix.manager.resource.collection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

@DataSource.Icon("/org/cymetix/manager/resource/collection/github.png")
public class GitHubProject extends BasicFolderSource {
	
	public GitHubProject(Source s) {
		super(s);
	}
		
	protected transient ArrayList<Source> contents = null;

	@Override
	public synchronized List<Source> toSources() throws IOException {
		if (this.contents == null) {
			this.contents = this.fetchFolder(this.source());
		}

		return this.contents;
	}

	@Override
	public synchronized List<Source> toSources(String subfolder) throws IOException {
		Source s = new Source(this.source() 
								+ (this.source().toString().endsWith("/") ? "" : "/") 
								+ subfolder);
		return this.fetchFolder(s);
	}

	private static Optional<JSONObject> getEmbeddedJSON(Source s) throws IOException, JSONException {
		String raw = IOUtilities.loadURLAsString(s.toURL());
		
		// The payload must start after position 0 and ends at the first "}</script>" after it; the
		// substring keeps the closing brace.
		int i_payload = raw.indexOf("{\"payload\":");
		if (i_payload > 0) {
			int i_end = raw.indexOf("}</script>", i_payload);
			if (i_end > 0) {
				JSONObject json = new JSONObject(raw.substring(i_payload, i_end+1));
				return Optional.ofNullable(json);
			}
		}
		
		return Optional.empty();
	}
	
	private ArrayList<Source> fetchFolder(Source s) throws IOException {
		try {
			ArrayList<Source> folderContents = new ArrayList<>();

			String raw = IOUtilities.loadURLAsString(s.toURL());

			System.out.println("Identifying GitHub folder contents: " + s.toURL());
			// Each "<a" counts as a content link only if both the next "Link--primary" and the
			// next "href=" start within 250 characters of the tag.
			int i_a = raw.indexOf("<a");

			while (i_a >= 0) {
				int i_isContent = raw.indexOf("Link--primary", i_a);

				int i_href = raw.indexOf("href=", i_a);
				if (i_href < 0 || i_isContent < 0 
						|| i_href - i_a >= 250 || i_isContent - i_a >= 250) {
					// not a content link
				} else {
					// Moves past the attribute name and its opening double quote; the value ends
					// at the next double quote.
					i_href = i_href + "href=\"".length();

					int i_href_end = raw.indexOf('\"', i_href+1);
					String href = raw.substring(i_href, i_href_end);

					if (href.startsWith("/")) {
						href = "https://github.com" + href;
					}

					System.out.println("Found link to: " + href);
					folderContents.add(new Source(href));
				}

				// When the next marker is more than 2000 characters away, the search jumps close
				// to it, e.g. a tag at 100 and a marker at 5100 resume the "<a" search at 3102,
				// skipping anchors far from any marker.
				if (i_isContent - i_a > 2000) {
					i_a = i_isContent - 2000;
				}

				i_a = raw.indexOf("<a", i_a+2);
			}
			
			// The payload fallback is used only when scraping found no links.
			if (folderContents.isEmpty()) {
				int i_payload = raw.indexOf("{\"payload\":");
				if (i_payload > 0) {
					int i_end = raw.indexOf("}</script>", i_payload);
					if (i_end > 0) {
						String json_s = raw.substring(i_payload, i_end+1);
						JSONObject json = new JSONObject(raw.substring(i_payload, i_end+1));

						// The tree items, repo name and owner login are all required; a missing
						// key throws JSONException, which is rethrown as IOException.
						JSONArray json_items = json.getJSONObject("payload").getJSONObject("tree").getJSONArray("items");
						String repo = json.getJSONObject("payload").getJSONObject("repo").getString("name");
						String owner = json.getJSONObject("payload").getJSONObject("repo").getString("ownerLogin");
						
						// Repository-relative paths become raw file URLs on the "main" branch.
						for (int i=0; i < json_items.length(); i++) {
							JSONObject json_file = json_items.getJSONObject(i);
							String href = json_file.getString("path");
							// contentType is compared ignoring case, and any value other than
							// "directory" is treated as a file.
							boolean isDirectory = "directory".equalsIgnoreCase(json_file.optString("contentType"));
		
							/* href format: 
								{"name":"introduction.ipynb","path":"introduction.ipynb",
								   "contentType":"file"},{
								   "name":"map_convert22.ipynb","path":"map_convert22.ipynb",
								   "contentType":"file"},{
								   "name":"map_feature_extraction.ipynb","path":"map_feature_extraction.ipynb",
								   "contentType":"file"},{"name":"public","path":"public",
									"contentType":"directory"}]
							*/
							
							if (!href.startsWith("/")) {
								// format: https://raw.githubusercontent.com/<owner>/<repo>/main/<path>
								
								href = "https://raw.githubusercontent.com/%s/%s/main/%s".formatted(owner, repo, href);
							}
							if (href.startsWith("/")) {
								href = "https://github.com" + href;
							}

							System.out.println("Found link to: " + href);
							if (isDirectory) {
								// Directory entries get a trailing slash, which sets them apart
								// from file entries.
								folderContents.add(new Source(href+"/"));
							} else {
								folderContents.add(new Source(href));
							}
						}
					}
				}
			}
			
			
			return folderContents;
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	/**
	 * Returns a data source built from the raw blob URL for a file page, or a GitHubProject for a
	 * page that has a tree. It returns null when the payload has neither key, when the payload is
	 * missing, or on any exception.
	 */
	public static DataSource identifyExactType(Source s) {
		DataSource maybe = null;
		
		try {
			JSONObject json = getEmbeddedJSON(s).orElseThrow().getJSONObject("payload");

			if (json.has("rawBlobUrl")) {
				maybe = DataSource.fromSource(new Source(json.optString("rawBlobUrl")));
			} else if (!json.has("tree")) {
				return null;
			} else {
				// otherwise we need to get contents of the folder
				maybe = new GitHubProject(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return maybe;
	}

}
