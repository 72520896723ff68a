/*
 * Pushes world-model objects and events to a REST service, and writes JSON and JSP fragment files.
 * The server export first regenerates the citation and type reference fragments and sizes the
 * progress total. It then uploads filtered objects in parallel, then the anonymous objects
 * collected while encoding them, then the events, and finally signals completion. Each object is
 * stored under its encoded name, with its factoid list under "/data" and each data view under
 * "/dataview/<key>/<class name>". exportObjectsAsJSON writes the objects of one type, plus their
 * anonymous objects, into a single "objects" array in a file. Failures on single items are printed
 * and counted rather than thrown.
 */
package org.cymetix.kernal.io;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Predicate;

import org.json.JSONException;
import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.view.RRDataView;
import org.cymetix.api.data.view.RRDataViewFactory;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.kernal.server.RESTService;
import org.cymetix.kernal.server.WebSite;
import org.cymetix.kernal.util.JsonUtilities;
import org.cymetix.manager.display.WorldDisplayPane;
import org.cymetix.manager.util.ProgressListener;

public class JSONExporter {
	
	/**
	 * Writes one file per listed type, named by the type's lower-cased short name plus ".json",
	 * into a fixed export directory.
	 */
	@SuppressWarnings("unused")
	public static void exportObjectsAsJSON() throws IOException {
		String directory = "/Users/jdoe/Projects/CymeTixWebsite/data/worldmodel/export/";
		RRObjectType[] types = new RRObjectType[]{
				org.cymetix.model.world.structure.Building.TYPE
		};
		for (final RRObjectType type: types) {
			Source s = new Source(directory+type.shortName().toLowerCase()+".json");
			exportObjectsAsJSON(type, s);
		}
	}
	
	public static void exportObjectsToServer(ProgressListener progressListener) {
		// Accepts every object, so the whole world is exported.
		Predicate<RRObject> filter = (o)->true;
		
		exportObjectsToServer(progressListener, filter);
	}

	public static void exportObjectsToServer(ProgressListener progressListener, WorldDisplayPane display) {
		CoordinateBounds screen = display.getCoordinateBounds();

		// Keeps only objects whose widest geographic extent intersects the bounds shown on the
		// display.
		Predicate<RRObject> filter = (o)->GeographicAssistant.determineWidestGeographicExtent(o).intersects(screen);
		
		exportObjectsToServer(progressListener, filter);
	}
	
	public static void exportObjectsToServer(ProgressListener progressListener, Predicate<RRObject> filter) {
		
		// Every put below is addressed relative to this base path.
		RESTService server = new RESTService(WebSite.at("http://localhost:8080") + "/data/worldmodel/");
		
		// The reference fragments are regenerated before any upload starts.
		exportCitationsToHTML();
		exportTypesToHTML();
		
		// The total starts as the number of filtered objects plus one per named event of the
		// current world; anonymous objects are added once they are known.
		progressListener.total2transfer = RRObject.all().filter(filter).count();
		
		for (RREvent ev: Directory.getCurrentWorld().getAllNamedEvents()) {
			progressListener.total2transfer+=1;
		}
		
		// Synchronised because the encoder can append to it from several stream threads at once.
		List<String> anonymousObjectAccumulator = Collections.synchronizedList(new ArrayList<>(50));
		// A parallel stream started inside a task of this pool runs its work in this pool, so at
		// most about 8 objects are encoded and uploaded at a time.
		ForkJoinPool rateLimitedPool = new ForkJoinPool(8);
		try {
			rateLimitedPool.submit(() -> {
				RRObject.all()
						.filter(filter)
						.parallel()
						.forEach(o -> {
							try {
								// URL-encodes the name and turns the encoded slash into "~s~" so
								// the name stays one path segment, for example "Rome/Italy"
								// becomes "Rome%2FItaly" and then "Rome~s~Italy".
								String name_o_encoded = URLEncoder.encode(o.name().getReferenceSpelling(), "UTF-8")
										.replace("~", "~t~")
										.replace("%2F", "~s~");
								// Encoding may add the object's anonymous objects to the shared
								// accumulator, which is uploaded only after this loop.
								JsonObject json_o = RRObjectJSONEncoder.toJSON(o, anonymousObjectAccumulator).build();
								JsonArray json_f = RRObjectJSONEncoder.createFactoidList(o).build();
								server.put(name_o_encoded, json_o);
								server.put(name_o_encoded + "/data", json_f);
								// The view's map key and class name together form its URL, so two
								// views are kept apart by either one.
								for (Map.Entry<String, RRDataView> entry : RRDataViewFactory.createAllDataViews(o).entrySet()) {
									JsonObject json_dv = entry.getValue().toJSON().build();
									server.put(name_o_encoded + "/dataview/" + entry.getKey() + "/" + entry.getValue().getClass().getSimpleName(), json_dv);
								}
								progressListener.transferred += 1L;
							} catch (Exception e) {
								// A failure on one object adds one to errors and the stream moves
								// on to the next object.
								e.printStackTrace();
								System.out.println("Transfer error on [" + o.name() + "]   " + e.getMessage());
								progressListener.errors += 1;
							}

							// Progress is reported each time the transferred count reaches a
							// multiple of 100, for example at 100, 200 and 300.
							if (progressListener.transferred % 100 == 0) {
								progressListener.progress();
							}
						});
			}).get();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the pool's threads whether or not the upload finished normally.
			rateLimitedPool.shutdown();
		}
		
		progressListener.total2transfer += anonymousObjectAccumulator.size();
		
		for (String json_ao: anonymousObjectAccumulator) {
			try {
				// Every anonymous object is sent as its own put to the same "Anonymous" resource.
				server.put(URLEncoder.encode("Anonymous", "UTF-8"), json_ao);
			} catch (Exception e) {
				System.out.println("Transfer error on [Anonymous]   " + e.getMessage());
				progressListener.errors += 1;
			}
			// Counted as transferred even when the put failed, so the progress total is still
			// reached.
			progressListener.transferred += 1L;
			if (progressListener.transferred % 100 == 0) {
				progressListener.progress();
			}
		}
		
		// Events go under the "event/" prefix, and their names are only URL-encoded, without the
		// slash substitution used for objects.
		RREvent.all()
			.parallel()
			.forEach((ev)->{
				try {
					JsonObjectBuilder json_ev = RRObjectJSONEncoder.toJSON(ev);
					server.put("event/" + URLEncoder.encode(ev.getName().getReferenceSpelling(), "UTF-8"), json_ev);
					progressListener.transferred += 1;
				} catch (Exception e) {
					System.out.println("Transfer error on [" + ev.getName() + "]   " + e.getMessage());
					progressListener.errors += 1;
				}
			});
		
		// Signalled only after objects, anonymous objects and events have all been attempted.
		progressListener.complete();
		
	}
	
	/**
	 * Uploads one object to the same paths as the bulk export and prints each JSON payload, with
	 * no progress tracking.
	 */
	public static void exportObjectToServer(RRObject o) {
		RESTService server = new RESTService(WebSite.at("http://localhost:8080") + "/data/worldmodel/");
		
		try {
			String name_o_encoded = URLEncoder.encode(o.name().getReferenceSpelling(), "UTF-8")
					.replace("~", "~t~")
					.replace("%2F", "~s~");
			// Passes null in place of the anonymous-object accumulator that the bulk export uses.
			JsonObject json_o = RRObjectJSONEncoder.toJSON(o, null).build();
			JsonArray json_f = RRObjectJSONEncoder.createFactoidList(o).build();

			System.out.println("Transfering [" + o.name() + "]");
			System.out.println(JsonUtilities.jsonToString(json_o));
			
			server.put(name_o_encoded, json_o);
			
			System.out.println("Transfering [" + o.name() + "] factoid data: "+JsonUtilities.jsonToString(json_f));
			server.put(name_o_encoded + "/data", json_f);
			
			for (Map.Entry<String, RRDataView> entry : RRDataViewFactory.createAllDataViews(o).entrySet()) {
				JsonObject json_dv = entry.getValue().toJSON().build();
				System.out.println("Transfering ["+o.name()+"]["+entry.getKey()+"] "+entry.getValue().getClass().getSimpleName()+" "+JsonUtilities.jsonToString(json_dv));
				server.put(name_o_encoded + "/dataview/" + entry.getKey() + "/" + entry.getValue().getClass().getSimpleName(), json_dv);
			}
		} catch (Exception e) {
			System.out.println("Transfer error on [" + o.name() + "]   " + e.getMessage());
		}
		
	}
	
	/**
	 * Write the RRObjects to a file as JSON instances
	 * @param objectType
	 * @param output
	 * @throws IOException
	 */
	public static void exportObjectsAsJSON(RRObjectType objectType, Source output) throws IOException {
		
		long count = 0l;
		long total = 0l;
		
		total = Directory.getCurrentWorld().objects(objectType).count();
		
		ArrayList<String> anonymousObjectAccumulator = new ArrayList<String>(50);
		
		JsonObjectBuilder json = Json.createObjectBuilder();
		JsonArrayBuilder json_objects = Json.createArrayBuilder();
		// Objects are encoded one after another; an object that fails to encode is left out of the
		// array.
		RRObject.all(objectType)
		.forEach((o)->{
			try {
				json_objects.add(RRObjectJSONEncoder.toJSON(o, anonymousObjectAccumulator));
			} catch (IOException|JSONException ex) {
				ex.printStackTrace();
			}
		});
		// Anonymous objects come after all named objects and are added as strings.
		for (String json_aod: anonymousObjectAccumulator) {
			json_objects.add(json_aod);
		}
		json.add("objects", json_objects);
		
		IOUtilities.writeStringToFile(output, JsonUtilities.jsonToString(json));
		
		System.out.println("Export complete.");
		
	}

    public static void exportCitationsToHTML() {

        try {
            // The fragment begins with a JSP comment stamped with today's date and a page encoding
            // directive.
            StringBuilder citation_list_html = new StringBuilder("<%-- The list of Running Reality citations used as of "
                    +(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()))
                    +" --%>\n" +
                    "<%@ page pageEncoding=\"UTF-8\" %>\n" +
                    "\n");
            for (Citation c : Directory.getCurrentWorld().citationDatabase().getAll()) {
                try {
                    // A citation that fails to format is skipped, and the rest are still written.
                    String c_html = c.toHTMLFormat();
                    citation_list_html.append("        ").append(c_html).append("\n");
                } catch (Exception e) {
                    System.out.println("Transfer error on [" + c.name + "]   " + e.getMessage());
                }
            }
            // Any failure in building or writing the whole file is printed, and the method returns
            // normally.
            Files.writeString(Path.of("/Users/jdoe/Projects/CymeTix/CymeTixWebApp/src/main/webapp/docs/reference/citations_list.jspf"), citation_list_html);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void exportTypesToHTML() {

        try {
            StringBuilder types_list_html = new StringBuilder("<%-- The list of Running Reality types used as of "
                    +(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()))
                    +" --%>\n" +
                    "<%@ page pageEncoding=\"UTF-8\" %>\n" +
                    "\n");
            for (RRObjectType t : Directory.ObjectTypes.getAllInAlphabeticOrder()) {
                try {
                    StringBuilder t_html = new StringBuilder();
                    // Each type gets a heading with an icon and a label, both named after the
                    // type's class.
                    t_html.append("<h2><img src=\"https://www.project-site.example/lib/worldtypes/%s.png\" height=\"18\"> %s</h2>".formatted(t.getClass().getSimpleName(), t.getClass().getSimpleName()));
                    t_html.append("<p><b>Full name:</b> <code>%s</code></p><p><b>Description:</b>%s</p>".formatted(t.name(),t.description()));
                    t_html.append("<table class=\"mdl-data-table mdl-js-data-table mdl-shadow--2dp wrap\">\n<tr><th>Relationship</th><th>Historical Meaning</th><th>Usage</th></tr>\n");
                    for(Class<? extends Relationship> r:t.getAllowedRelationshipClasses()) {
                        // When a relationship class lacks either annotation, that table cell is
                        // left empty.
                        MetaDataAnnotations.HistoricalMeaning a = r.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class);
                        MetaDataAnnotations.WhenToUse a2 = r.getAnnotation(MetaDataAnnotations.WhenToUse.class);
                        t_html.append("<tr><td><code>%s</code></td><td>%s</td><td>%s</td></tr>\n".formatted(r.getSimpleName(),(a==null?"":a.value()),(a2==null?"":a2.value())));
                    }
                    t_html.append("</table>\n");
                    t_html.append("<table class=\"mdl-data-table mdl-js-data-table mdl-shadow--2dp wrap\">\n<tr><th>Event</th><th>Historical Meaning</th><th>Usage</th></tr>\n");
                    for(Class<? extends RREvent> e:t.getEventClasses()) {
                        MetaDataAnnotations.HistoricalMeaning a = e.getAnnotation(MetaDataAnnotations.HistoricalMeaning.class);
                        MetaDataAnnotations.WhenToUse a2 = e.getAnnotation(MetaDataAnnotations.WhenToUse.class);
                        t_html.append("<tr><td><code>%s</code></td><td>%s</td><td>%s</td></tr>\n".formatted(e.getSimpleName(),(a==null?"":a.value()),(a2==null?"":a2.value())));
                    }
                    t_html.append("</table>\n");
                    // The subtype table is written only for types that allow subtypes and actually
                    // have some.
                    if (t instanceof RRObjectType.TypeThatAllowsSubTypes && !t.subtypes().isEmpty()) {
                    	t_html.append("<table class=\"mdl-data-table mdl-js-data-table mdl-shadow--2dp wrap\">\n<tr><th>SubTypes</th></tr>\n");
	                    for (RRObjectSubType st : t.subtypes()) {
	                        t_html.append("<tr><td><code>%s</code></td></tr>\n".formatted(st.name()));
	                    }
	                    t_html.append("</table>\n");
                    }
                    // A type whose section throws part-way through is left out entirely, because
                    // its text is added only here.
                    types_list_html.append("        ").append(t_html.toString()).append("\n");
                } catch (Exception e) {
                    System.out.println("Transfer error on [" + t.name() + "]   " + e.getMessage());
                }
            }
            Files.writeString(Path.of("/Users/jdoe/Projects/CymeTix/CymeTixWebApp/src/main/webapp/docs/reference/types_list.jspf"), types_list_html);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
