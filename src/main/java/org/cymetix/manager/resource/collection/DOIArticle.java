/*
 * Presents a DOI as a data source that can produce a citation, naming the source after the article
 * title and storing the DOI URL under "doi" in its metadata.
 */
package org.cymetix.manager.resource.collection;

import jakarta.json.Json;

import java.io.IOException;
import java.util.Optional;

import org.openide.util.Exceptions;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.type.BasicSource;

/**
 * An article with an identifiable DOI
 */
@DataSource.Icon("org/cymetix/manager/palette/feather/file_text_icon.svg")
public class DOIArticle extends BasicSource implements DataSource.ThatCanCreateACitation {

	private DOI doi;
	
	public DOIArticle(DOI doi) {
		// title() may fetch metadata over the network during construction, and "Article" is used
		// when no title is available; a DOI without a URL makes orElseThrow throw
		// NoSuchElementException.
		super(new Source(doi.url().orElseThrow()), doi.title().orElse("Article"));

		this.doi = doi;
		
		this.doi.url().ifPresent((url) -> {
			this.metadata(Json.createObjectBuilder(this.metadata())
							.add("doi", url).build());
		});
	}
	
	/**
	 * If new DOI throws MalformedURLException, an IOException, doi stays null and toCitationSource
	 * returns empty; IllegalArgumentException is not caught.
	 */
	public DOIArticle(String id) {
		super(new Source(id));
		
		try {
			this.doi = new DOI(id);
			this.doi.title().ifPresent((title) -> {
				this.name(title);
			});
			this.doi.url().ifPresent((url) -> {
				// Copies the existing metadata into a new builder and adds the "doi" key, so the
				// other fields are kept.
				this.metadata(Json.createObjectBuilder(this.metadata())
								.add("doi", url).build());
			});
		} catch (IOException ex) {
			Exceptions.printStackTrace(ex);
		}
	}
	
	public DOI doi() {
		return this.doi;
	}

	@Override
	public Optional<CitationSource> toCitationSource() {
		return Optional.ofNullable(this.doi);
	}
	
}
