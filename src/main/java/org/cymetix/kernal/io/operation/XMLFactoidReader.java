/*
 * Pulls factoids out of an XML stream one at a time with a StAX pull parser, and hands the
 * citations, voids, notes, subtypes and type links it meets on the way to listener callbacks. open
 * sets up the parser over a Source or a raw InputStream with external entities disabled.
 * readFactoid then advances events until a Factoid element closes and returns it, or returns empty
 * when Root closes or the input ends. Group attributes set object, date and citation defaults that
 * persist across calls, and each later Factoid starts from them. Listeners must be registered
 * before reading, because an element whose listener is null is skipped.
 */
package org.cymetix.kernal.io.operation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.IntStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Note;
import org.cymetix.api.data.Style;
import org.cymetix.api.data.Void;
import org.cymetix.api.data.WorldRegion;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObjectSubType;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.world.TypeLink;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;

	/**
	 * Parser position and Group defaults live in fields between readFactoid calls, so one instance
	 * reads one stream from start to end.
	 */
	public final class XMLFactoidReader implements AutoCloseable {
		
		private Source source = null;
		private InputStream inputStream = null;
		private Properties header = null;
		private XMLStreamReader factoidFileReader = null;
		/**
		 * Set once </Root> is reached; from then on hasMoreFactoids returns false even if the
		 * parser still has events.
		 */
		private boolean hasPassedClosingTag = false;

		//set when multiple </Root> tags are detected; the file has to be repaired upon loading
		private boolean fileNeedsRepair = false;

	    /**
	     * Defaults from the latest Group element, copied into each new Factoid; a Group that omits
	     * an attribute keeps the earlier value.
	     */
	    private Name currentObject = null;
	    private CalendarDate currentDate = null;
	    private Citation currentCite = null;

		/**
		 * Leaves the parser null, so open must run before reading or closing.
		 */
		public XMLFactoidReader () {}
		public XMLFactoidReader (Source factoidFile) throws IOException { open(factoidFile); }
		public XMLFactoidReader (InputStream inputStream) throws IOException { open(inputStream); }
	
		/**
		 * Keeping the Source lets it be stamped on factoids, voids and styles, lets it receive
		 * rr-context properties, and lets readFactoidsAsBlock reload it. Any failure is printed
		 * and rethrown as an IOException that carries no cause.
		 */
		public void open(Source factoidFile) throws IOException {
			try
			{
				source = factoidFile;
				inputStream = source.toInputStream();
				XMLInputFactory factory = XMLInputFactory.newInstance();
				// With external entities off, the parser does not resolve entity references that
				// point outside the document.
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				factoidFileReader = factory.createXMLStreamReader(inputStream);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new IOException();
			}
		}
		
		/**
		 * Leaves source null, so items built from this stream carry no source, rr-context
		 * instructions are ignored and readFactoidsAsBlock throws. close() will close this
		 * caller-supplied stream.
		 */
		public void open(InputStream inputStream) throws IOException {
			try
			{
				source = null;
				this.inputStream = inputStream;
				XMLInputFactory factory = XMLInputFactory.newInstance();
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				factoidFileReader = factory.createXMLStreamReader(inputStream);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new IOException();
			}
		}

		@Override
		public void close() throws IOException {
			try
			{
				// XMLStreamReader.close does not close the underlying input, so the stream is
				// closed separately afterwards.
				factoidFileReader.close();
				inputStream.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new IOException();
			}
		}

		private void useObject(Name object) {
			currentObject = object;
		}
		private void useCalendarDate(CalendarDate date) {
			currentDate = date;
		}
		private void useCitation(Citation cite) {
			currentCite = cite;
		}
		
		/**
		 * Continues reading until the next complete factoid is found.
		 * Other elements read on the way are passed to the registered listeners.
		 */
		public Optional<Factoid> readFactoid() throws IOException, XMLFactoidRepair.XMLFactoidFileNeedsRepairException
		{
			// The result stays null until a Factoid start tag, so text and comments met before it
			// are not collected. All these locals start fresh on each call.
			Factoid factoid = null;
			Void voidResult = null;
			RRObjectSubType subType = null;
			Style style = null;
			Note note = null;
			// rare case where we're reading raw embedded data inside a factoid
			boolean isInEmbeddedBlock = false;
			// Counts the embedded elements still open. Example: for <Text><hi>x</hi></Text>, the
			// depth goes 1, 2, 1, 0, and the block ends at 0.
			int embeddedDepth = 0;

			while (true)
			{
				try
				{
		            // Input exhausted without a </Root>: the loop ends and the call returns empty.
		            if(!factoidFileReader.hasNext()) {
		            	break;
		            }
					
					factoidFileReader.next();
					
					//read the next event and build data structures
					
					switch(factoidFileReader.getEventType()) {
					
					case XMLStreamConstants.END_ELEMENT:
						String endElementName = factoidFileReader.getName().toString();
						
						// handle embedded XML blocks (for Inscription and TEI data)
						if (isInEmbeddedBlock && factoid != null && factoid.content != null) {
							// Inside a block, end tags are copied verbatim rather than handled as
							// structure, so an embedded element named Factoid or Root does not end
							// anything.
							factoid.content += "</" + qualifiedName(factoidFileReader.getName()) + ">";
							isInEmbeddedBlock = --embeddedDepth > 0;
							break;
						}

						if(endElementName.equals("Root")) {
							hasPassedClosingTag = true;
							// available() counts bytes readable without blocking. If more than 300
							// remain after </Root>, the file is flagged and the repair exception
							// passes unwrapped through the catch below.
							if(inputStream.available() > 300) {
								fileNeedsRepair = true; //happens when multiple </Root> tags exist, with none at the end
								System.out.println("Multiple </Root> tags were detected while reading this XML file, so " +
										"the file has been flagged for automatic repair. World will need to be reloaded.");
								throw new  XMLFactoidRepair.XMLFactoidFileNeedsRepairException();
							}
							// Reaching </Root> normally ends reading, and hasMoreFactoids now
							// reports false.
							return Optional.empty();
						} else if(endElementName.equals("Factoid")) {
							// A </Factoid> with no factoid started in this call is ignored and
							// reading continues.
							if(factoid != null) {
								// ensure embedded data is cleaned up
								isInEmbeddedBlock = false;
								if (factoid.content != null) {
									factoid.content = factoid.content.trim();
								}
								return Optional.of(factoid);
							}
						} else if(endElementName.equals("SubType")) {
							// subType is only created when a subtype listener is registered, so
							// the listener is present here. A subType dropped by a failed type
							// line is not reported.
							if(subType != null && subType.name() != null) {
								subType.setSource(source);
								subTypeReadListener.result(subType);
								subType = null;
							}
						}

						break;

					case XMLStreamConstants.START_ELEMENT:
						String elementName = factoidFileReader.getName().toString();

						// check for embedded XML blocks (for Inscription and TEI data)
						if (factoid != null && factoid.content != null) {
							// An embedded block opens only when the factoid already has content
							// and isEmbeddingAllowed agrees, or it continues when the reader is
							// already inside one. Example: content "[Inscription] ..." followed by
							// <Text> opens a block.
							if (isInEmbeddedBlock || isEmbeddingAllowed(factoidFileReader.getLocalName(), factoid)) {
								factoid.content += "<" + qualifiedName(factoidFileReader.getName());
								// need to fully capture any namespace definitions (even for default namespaces)
								LinkedHashMap<String,String> namespaces = new LinkedHashMap<>();
								for (int i = 0; i < factoidFileReader.getNamespaceCount(); i++) {
									// A null prefix becomes "", which writes a default xmlns
									// declaration. The LinkedHashMap keeps declaration order and
									// writes each prefix once.
									namespaces.put(Objects.toString(factoidFileReader.getNamespacePrefix(i), ""),
											Objects.toString(factoidFileReader.getNamespaceURI(i), ""));
								}
								// The element's own namespace is declared again even when it came
								// from an ancestor, so the copied fragment can be parsed on its
								// own.
								if (!factoidFileReader.getName().getNamespaceURI().isEmpty()) {
									namespaces.put(factoidFileReader.getName().getPrefix(),
											factoidFileReader.getName().getNamespaceURI());
								}
								for( int i = 0; i < factoidFileReader.getAttributeCount(); i++ ) {
									javax.xml.namespace.QName name = factoidFileReader.getAttributeName(i);
									String value = factoidFileReader.getAttributeValue(i);
									// The xml prefix is predefined and must not be declared, so it
									// is skipped.
									if (!name.getPrefix().isEmpty() && !name.getPrefix().equals("xml")) {
										namespaces.put(name.getPrefix(), name.getNamespaceURI());
									}
									// The parser returns values unescaped, so they are escaped
									// again. Quote, newline and tab become references so that
									// reparsing does not turn them into spaces; for example a"b is
									// written as a&quot;b.
									factoid.content += " " + qualifiedName(name) + "=\"" +
											escapeEmbeddedXML(value).replace("\"", "&quot;")
													.replace("\n", "&#10;").replace("\t", "&#9;") + "\"";
								}
								for (Map.Entry<String,String> namespace : namespaces.entrySet()) {
									factoid.content += " xmlns" +
											(namespace.getKey().isEmpty() ? "" : ":" + namespace.getKey()) +
											"=\"" + escapeEmbeddedXML(namespace.getValue()).replace("\"", "&quot;") + "\"";
								}
								factoid.content += ">";
								isInEmbeddedBlock = true;
								embeddedDepth++;
								// This break leaves the event switch before the element-name
								// switch, so an embedded element named, say, Note is copied and
								// not processed.
								break;
							}
						}

						switch(elementName) {
						// Only the object, date and cite attributes are used; any others are
						// ignored.
						case "Group":
							IntStream.range(0, factoidFileReader.getAttributeCount()).
							mapToObj(i -> Map.entry(factoidFileReader.getAttributeLocalName(i), factoidFileReader.getAttributeValue(i))).
							forEach(attr -> {
								switch(attr.getKey()) {
								case "object":
									useObject(new Name(attr.getValue()));
									break;
								case "date":
									useCalendarDate(CalendarDate.fromString2(attr.getValue()));
									break;
								case "cite":
									useCitation(Citation.lookup(attr.getValue()));
									break;
								}
							});
							
							break;
							
						case "Factoid":
							// Starts from the Group defaults, or NONAME when no object is known
							// yet. Attributes on the Factoid itself override them for this factoid
							// only. Content starts null.
							Factoid newFactoid = new Factoid(Objects.requireNonNullElseGet(currentObject, ()-> Name.NONAME),
									currentDate, null, currentCite, source);
							
							IntStream.range(0, factoidFileReader.getAttributeCount()).
							mapToObj(i -> Map.entry(factoidFileReader.getAttributeLocalName(i), factoidFileReader.getAttributeValue(i))).
							forEach(attr -> {
								switch(attr.getKey()) {
								case "object":
									newFactoid.object = new Name(attr.getValue());
									break;
								case "date":
									newFactoid.date = CalendarDate.fromString2(attr.getValue());
									break;
								case "cite":
									newFactoid.citation = Citation.lookup(attr.getValue());
									break;
								}
							});
							
							factoid = newFactoid;
							break;
							
						case "Citation":
							// Enum names are upper-cased before valueOf, so attribute case does
							// not matter. An unknown name throws IllegalArgumentException, which
							// the outer catch wraps in an IOException. The url attribute is
							// URL-decoded as UTF-8, so "a%20b" becomes "a b".
							if (citationReadListener != null) {
								Citation citation = new Citation();
								IntStream.range(0, factoidFileReader.getAttributeCount()).
								mapToObj(i -> Map.entry(factoidFileReader.getAttributeLocalName(i), factoidFileReader.getAttributeValue(i))).
								forEach(attr -> {
									switch(attr.getKey()) {
									case "cite":
										citation.cite = attr.getValue();
										break;
									case "name":
										citation.name = attr.getValue();
										break;
									case "copyright":
										citation.copyright = Citation.Copyright.valueOf(attr.getValue().toUpperCase());
										break;
									case "publicationDate":
										citation.publicationDate = CalendarDate.fromString2(attr.getValue());
										break;
									case "url":
										citation.url = URLDecoder.decode(attr.getValue(), StandardCharsets.UTF_8);
										break;
									case "author":
										citation.author = attr.getValue();
										break;
									case "editor":
										citation.editor = attr.getValue();
										break;
									case "journal":
										citation.journal = attr.getValue();
										break;
									case "type":
										citation.type = Citation.Type.valueOf(attr.getValue().toUpperCase());
										break;
									case "prominence":
										citation.prominence = Citation.Prominence.valueOf(attr.getValue().toUpperCase());
										break;
									}
								});
								citationReadListener.result(citation);
							}
							break;

						case "Void":
							if(voidReadListener != null)
							{
								// getElementText reads the text up to the matching end tag and
								// leaves the parser on it, so the loop never sees this element's
								// end event. A checksum that is not a number raises
								// NumberFormatException, which the outer catch wraps. An empty
								// date is skipped.
								Void newVoid = new Void(source);
								IntStream.range(0, factoidFileReader.getAttributeCount()).
								mapToObj(i -> Map.entry(factoidFileReader.getAttributeLocalName(i), factoidFileReader.getAttributeValue(i))).
								forEach(attr -> {
									//get attributes
									if (attr.getKey().equals("object")) {
										newVoid.setFactoidObject(new Name(attr.getValue()));
									} else if(attr.getKey().equals("date") && attr.getValue() != null && attr.getValue().length() > 0) {
										
										newVoid.setFactoidDate(CalendarDate.fromString2(attr.getValue()));
										
									} else if(attr.getKey().equals("checksum")) {
										newVoid.setFactoidToVoidChecksum(Long.parseLong(attr.getValue()));
									}
								});

								//add factoid snippet
								newVoid.addFactoidSnippet(factoidFileReader.getElementText().trim());
								
								voidResult = newVoid;
								voidReadListener.result(voidResult);
							}
							break; 

						case "SubType":
							if(subTypeReadListener != null) {
								// Compares the full QName string, which includes the namespace in
								// braces for namespaced attributes. Without a name attribute,
								// subType keeps whatever value it held before.
								for( int i = 0; i < factoidFileReader.getAttributeCount(); i++ ) {
									String name = factoidFileReader.getAttributeName(i).toString();
									String value = factoidFileReader.getAttributeValue(i);

									if(name.equals("name")) {
										subType = new RRObjectSubType(value);
									}
								}
							}

							break;
							
						case "Style":
							// The type short name is null until a "type = " text line has been
							// seen for this subtype.
							if(subTypeReadListener != null && subType != null) {
								Style newStyle = new Style();
								newStyle.conditions.type(subType.getType() == null ? null : subType.getType().shortName());
								newStyle.conditions.subtype(subType.shortName());
								
								IntStream.range(0, factoidFileReader.getAttributeCount()).
								mapToObj(i -> Map.entry(factoidFileReader.getAttributeLocalName(i), factoidFileReader.getAttributeValue(i))).
								forEach(attr -> {
									//get attributes
									switch(attr.getKey()) {
									case "region":
										newStyle.conditions.region = WorldRegion.byName(attr.getValue());
										break;
									case "fromDate":
										newStyle.conditions.fromDate = CalendarDate.fromString2(attr.getValue());
										break;
									case "toDate":
										newStyle.conditions.toDate = CalendarDate.fromString2(attr.getValue());
										break;
									}
								});
								
								// Consumes the element's text and its end tag. Only text starting
								// with "pattern3d = " becomes a Pattern3D.
								String cdata = factoidFileReader.getElementText().trim();
								
								//get cdata
								if(cdata.startsWith("pattern3d = ")) {
									newStyle.pattern3d = new Pattern3D(cdata);
								} else {
									//append the trimmed continuation to the existing pattern3d
									if(newStyle.pattern3d != null) {
										newStyle.pattern3d.asString += " " + cdata;
									}
								}
								
								style = newStyle;
								
								style.source = source;
								// The style rides on the subtype and reaches the listener at
								// </SubType>.
								subType.addStyle(style);
							}

							break;
							
						case "ref":
							// Needs both listeners and a current subType. The definition text is
							// kept untrimmed, and rrtype is the subType object held at this
							// moment.
							if(subTypeReadListener != null && typeLinkReadListener != null && subType != null) {
								TypeLink ref = new TypeLink();
								
								IntStream.range(0, factoidFileReader.getAttributeCount()).
								mapToObj(i -> Map.entry(factoidFileReader.getAttributeLocalName(i), factoidFileReader.getAttributeValue(i))).
								forEach(attr -> {
									//get attributes
									switch(attr.getKey()) {
									case "type":
										ref.provider = attr.getValue();
										break;
									}
								});
								
								ref.definition = factoidFileReader.getElementText();
								ref.rrtype = subType;
								typeLinkReadListener.result(ref);
							}

							break;

						case "Usage":
							if(subTypeReadListener != null && subType != null) {
								RRObjectSubType.Usage usage = null;
								String type = null;
								int density = 0;
								
								// Density maps low, medium and high to 0, 1 and 2, ignoring case;
								// any other value leaves 0. A missing type attribute gives a null
								// type.
								for( int i = 0; i < factoidFileReader.getAttributeCount(); i++ ) {
									String name = factoidFileReader.getAttributeName(i).toString();
									String value = factoidFileReader.getAttributeValue(i);

									if(name.equals("type")) {
										type = value;
									} else if(name.equals("density")) {
										if(value.toLowerCase().equals("low")) {
											density = 0;
										}
										
										if(value.toLowerCase().equals("medium")) {
											density = 1;
										}
										
										if(value.toLowerCase().equals("high")) {
											density = 2;
										}
									}
								}
								
								subType.addUsage(new RRObjectSubType.Usage(type, density));
							}

							break;
							
						case "Note":
							// The text is passed on untrimmed.
							if(noteReadListener != null) {
								note = new Note();
								note.addText(factoidFileReader.getElementText());
								noteReadListener.result(note);
							}

							break;
							
						case "Link":
							// A Link reaches the note listener as a Note holding its text, the
							// same way a Note element does.
							if(noteReadListener != null) {
								note = new Note();
								IntStream.range(0, factoidFileReader.getAttributeCount()).
								mapToObj(i -> Map.entry(factoidFileReader.getAttributeLocalName(i), factoidFileReader.getAttributeValue(i))).
								forEach(attr -> {
									switch(attr.getKey()) {
									}
								});

								note.addText(factoidFileReader.getElementText());
								noteReadListener.result(note);
							}
							break;
							
						default:
							break;
						
						}
		            	break;
		            	
		            case XMLStreamConstants.CHARACTERS:
		            case XMLStreamConstants.CDATA:
		            	// Inside a factoid every text event is appended, whitespace between tags
		            	// included; only the final content is trimmed. Inside a block the text is
		            	// escaped again, so a&lt;b, read as a<b, is stored as a&lt;b.
		            	String cdata = factoidFileReader.getText();
		            	if (cdata == null || cdata.length() == 0) {
		            		break;
		            	}

		            	if(factoid != null) {
		            		// handle embedded XML blocks (for Inscription and TEI data)
		            		if (isInEmbeddedBlock) {
		            			cdata = escapeEmbeddedXML(cdata);
		            		}
			            	if(factoid.content == null) {
			            		factoid.content = cdata;
			            	} else {
			            		factoid.content += cdata;
			            	}
		            	} else if(subType != null){
			            		// Outside a factoid, a line such as "type = X" looks up X and
			            		// rebuilds subType with the same name. If the lookup throws,
			            		// subType becomes null and is not reported.
			            		cdata = cdata.trim();
			            		
			            		if(cdata.startsWith("type = ")) {
			            			try {
			            				cdata = cdata.substring(cdata.indexOf('=') + 1).trim();
			            				
					            		subType = new RRObjectSubType(RRObjectType.lookup(cdata), subType.name());
			            			} catch(Exception ex) {
					            		subType = null;
			            			}
			            		}
		            	}
		            	
		            	break;
		            	
		            case XMLStreamConstants.PROCESSING_INSTRUCTION:
						// handle embedded XML blocks (for Inscription and TEI data)
						if (isInEmbeddedBlock && factoid != null) {
							// Processing instructions inside a block are copied into the content
							// instead of being interpreted.
							factoid.content += "<?" + factoidFileReader.getPITarget() + " " + factoidFileReader.getPIData() + "?>";
							break;
						}
		            	//store the source properties from an RR XML file header on the source
						
						if(source != null && factoidFileReader.getPITarget().equals("rr-context")) {
							//for RR files, should be key/value pairs in quotes:
							//<?rr-context thisKey="thatValue" otherKey="otherValue"?>
							String[] data = factoidFileReader.getPIData().split("[=\"]");
							for(int i = 0; i + 2 < data.length; i += 3) {
								source.setProperty(data[i].trim().toLowerCase(), data[i + 2].trim());
							}
						}
		            	
		            	break;
		            	
		            case XMLStreamConstants.COMMENT:
						// handle embedded XML blocks (for Inscription and TEI data)
						// TODO: handle unusual case where embedded entities are declared inside a comment before use
						if (isInEmbeddedBlock && factoid != null) {
							// Comments inside a block stay verbatim in the content.
							factoid.content += "<!--" + factoidFileReader.getText() + "-->";
							break;
						}
						//a comment inside a factoid is kept as a note
						
		            	if(factoid != null) {
	                    	// The notes list is created lazily on the first comment.
	                    	note = new Note();
	                    	note.addText(factoidFileReader.getText().trim());
	                    	
	                    	if(factoid.notes == null) {
	                    		factoid.notes = new ArrayList<>(1);
	                    	}
	                    	factoid.notes.add(note);
		            	}
		            	
		            	break;
		            	
		            // DTD and ignorable whitespace events carry nothing needed here.
		            case XMLStreamConstants.DTD:
		            case XMLStreamConstants.SPACE:
		            	break;
		            	
		            default:
		            	break;
					
					}
				}
				catch(XMLStreamException xmlse) {
					String message = xmlse.getMessage();
					// Newlines are flattened so the message prints on one line; the original
					// exception is kept as the cause.
					message = message.replace('\n', ' ');
					System.out.println("Error in " + (source == null ? "the input stream" : " file " + source) + " :    " + message);
					throw new IOException(xmlse);
				} catch(XMLFactoidRepair.XMLFactoidFileNeedsRepairException e) {
					throw e;
				} catch(Exception e) {
					e.printStackTrace();
					throw new IOException(e);
				}
			}
			
			//no more factoids in the stream
			return Optional.empty();
		}
		
		private static String qualifiedName(QName name) {
			// Gives prefix:local, or just local when there is no prefix; for example tei:Text or
			// Text.
			return (name.getPrefix().isEmpty() ? "" : name.getPrefix() + ":") + name.getLocalPart();
		}

		private static String escapeEmbeddedXML(String text) {
			// & is replaced first so the entities added afterwards are not escaped twice: "<&"
			// becomes "&lt;&amp;". CR is written as &#13; so XML line-end handling keeps it.
			// Quotes are left to callers that build attributes.
			return text
					.replace("&", "&amp;")
					.replace("<", "&lt;")
					.replace(">", "&gt;")
					.replace("\r", "&#13;");
		}
		
		private boolean isEmbeddingAllowed(String elementName, Factoid factoid) {
			// Embedding is allowed when trimmed content starts with "[Inscription]" and the
			// element is Text in any case, or starts with "[Text]" and the element is Text in any
			// case or exactly TEI.
			if (factoid == null || factoid.content == null || elementName == null || elementName.isEmpty()) {
				return false;
			}
			// only allow embedded XML in Inscription and Text (TEI) factoids
			if (factoid.content.trim().startsWith("[Inscription]") && elementName.equalsIgnoreCase("Text")) {
				return true;
			}
			if (factoid.content.trim().startsWith("[Text]") &&
					(elementName.equalsIgnoreCase("Text") || elementName.equals("TEI"))) {
				return true;
			}
			return false;
		}

		public boolean hasMoreFactoids() {
			try {
				// Returns true while any parser event remains, even if no further Factoid follows.
				// A parser error yields false.
				if(hasPassedClosingTag) {
					return false;
				} else {
					return factoidFileReader.hasNext();
				}
			} catch(Exception e) {
				return false;
			}
		}
		
		private String factoidsAsBlock = null;
		
		public XMLContentBlock readFactoidsAsBlock() throws IOException {
			if(source == null) {
				throw new IOException("Source is unavailable when this reader was opened from an InputStream.");
			}
			// Rereads the whole source from the start, independent of where the parser currently
			// is.
			factoidsAsBlock = IOUtilities.loadFileAsString(source);
			
			try {
				// Example: for "<Root>\nabc\n</Root>", startIndex is 6 and endIndex is 11, so the
				// substring is "\nabc". The character just before </Root> is excluded.
				int startIndex = new String("<Root>").length() + factoidsAsBlock.indexOf("<Root>"); 
				int endIndex = factoidsAsBlock.indexOf("</Root>", startIndex);
				// If <Root> is missing, indexOf returns -1 and startIndex is 5, which fails this
				// check. A missing </Root> makes substring throw, and both cases end in the
				// IOException below.
				if(startIndex < new String("<Root>").length()) {
					throw new IOException("toss to next catch below");
				}
				factoidsAsBlock = factoidsAsBlock.substring(startIndex, endIndex - 1);
			} catch(Exception e) {
				factoidsAsBlock = null;
				throw new IOException("Source has an invalid factoid file format.");
			}
			
			return new XMLContentBlock(factoidsAsBlock);
		}

		/**
		 * Callback that receives each item as soon as it is parsed.
		 */
		public static interface ResultListener<T> {
			public void result(T item);
		}
		
		/**
		 * Each add method stores a single listener, so a later call replaces the earlier one.
		 */
		private ResultListener<Citation> citationReadListener = null;
		public void addCitationReadListener(ResultListener<Citation> listener) {
			citationReadListener = listener;
		}

		private ResultListener<Void> voidReadListener = null;
		public void addVoidReadListener(ResultListener<Void> listener) {
			voidReadListener = listener;
		}

		private ResultListener<Note> noteReadListener = null;
		public void addNoteReadListener(ResultListener<Note> listener) {
			noteReadListener = listener;
		}
		
		/**
		 * This listener also gates Style, Usage and ref handling, because subType is only built
		 * when it is set.
		 */
		private ResultListener<org.cymetix.api.object.RRObjectSubType> subTypeReadListener = null;
		public void addSubTypeReadListener(ResultListener<org.cymetix.api.object.RRObjectSubType> listener) {
			subTypeReadListener = listener;
		}

		private ResultListener<TypeLink> typeLinkReadListener = null;
		public void addTypeLinkReadListener(ResultListener<TypeLink> listener) {
			typeLinkReadListener = listener;
		}
	}
