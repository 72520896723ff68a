/*
 * Binds the Turtle serialization format to the shared RDF file handling, so files with the ttl
 * extension are read and written as Turtle.
 */
package org.cymetix.manager.resource.type;

import org.apache.jena.riot.RDFFormat;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.DataSource;

@DataSource.Icon("org/cymetix/manager/palette/feather/file_document_icon.svg")
@DataSource.FileExtension(extension = "ttl", description = "A Turtle file is a standardized file for RDF graphs")
public class TTL extends RDF
{
  @Override
  protected RDFFormat getFormat()
  { return RDFFormat.TTL; }
  
  public TTL(Source source)
  { super(source); }
}
