/*
 * Parses OBJ-style mesh text into a Pattern3D. Faces go into the root ElementGroup until a 'u'
 * line starts a new PrimitiveGroup with a material, and later faces go into that group. Vertex
 * lines fill a cache that face lines index into, so vertices must come before the faces that use
 * them. Lines that fail to parse are printed and skipped.
 */
package org.cymetix.manager.resource.importer;

import java.io.IOException;
import java.util.ArrayList;

import org.cymetix.api.data.element3d.ElementGroup;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.PrimitiveGroup;
import org.cymetix.api.data.element3d.Quad;
import org.cymetix.api.data.element3d.Triangle;
import org.cymetix.api.data.material.Material;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.Source;

public class Pattern3DImporter
{
	public static Pattern3D fromOBJFile(Source s) throws IOException
	{
		Pattern3D p3d = new Pattern3D();

		ElementGroup node = new ElementGroup();

		String raw = IOUtilities.loadFileAsString(s);
		String[] elem = raw.split("\n");
		// Holds vertices in file order. Face indices are 1-based, so index 3 reads entry 2.
		ArrayList<float[]> pointCache = new ArrayList<float[]>();

		p3d.add(node);
		ElementGroup currentNode = node;

		for(String e: elem)
		{
			if( e.length() == 0 ) continue;

			String[] values = e.split("\\s+");
			// A whitespace-only line splits into an empty array and is skipped here.
			if( values.length == 0 ) continue;

			switch(values[0].charAt(0))
			{
				case 'v':
					// Only plain "v" lines are vertices; "vn", "vt" and similar lines share the
					// first letter and are ignored.
					if( !values[0].equals("v") ) break;
					try
					{
						// Rounds to five decimals: 1.234567 becomes 123456.7, which rounds to
						// 123457 and divides back to 1.23457.
						float dx = (float)Math.round(Float.parseFloat(values[1]) * 100_000) / 100_000f;
						float dy = (float)Math.round(Float.parseFloat(values[2]) * 100_000) / 100_000f;
						float dz = (float)Math.round(Float.parseFloat(values[3]) * 100_000) / 100_000f;
						pointCache.add(new float[]{dx, dy, dz});	
					}
					catch(Exception ex)
					{
						System.out.println("Error parsing \"" + e + "\" : " + ex);
					}
					break;
				case 'f':
					try
					{
						// this assumes that f lines consist of vertex indices directly
						if( values.length == 4 )
						{
							// Four tokens mean "f" plus three indices and give a triangle; five
							// tokens give a quad; any other count adds nothing.
							float[][] f = new float[3][3];
							for(int i = 0; i < 3; i++)
							{
								// Copies the coordinates so each face gets its own arrays instead
								// of the cached ones. Tokens such as "1/2/3" fail parseInt and
								// land in the catch.
								System.arraycopy(pointCache.get( Integer.parseInt(values[i+1]) - 1), 0, f[i], 0, 3);
							}	
							currentNode.add(new Triangle(f));
						}
						else if( values.length == 5 )
						{
							float[][] f = new float[4][3];
							for(int i = 0; i < 4; i++)
							{
								System.arraycopy(pointCache.get( Integer.parseInt(values[i+1]) - 1), 0, f[i], 0, 3);
							}	
							currentNode.add(new Quad(f));
						}
					}
					catch(Exception ex)
					{
						System.out.println("Error parsing \"" + e + "\" : " + ex);
					}
					break;
	
	
				case 'u':
					try
					{
						String mname = values[1];
						// Normalizes case to match the enum constants, so "STEEL" becomes "Steel";
						// unknown names fall back to Material.Unspecified.
						mname = mname.substring(0,1).toUpperCase() + mname.substring(1).toLowerCase();
						Material m; try { m = Material.valueOf(mname); } catch(IllegalArgumentException ex) { m = Material.Unspecified; }
						
						PrimitiveGroup newNode = new PrimitiveGroup();
						newNode.material(m);
	
						// New groups are attached to the root, never to the current group, so all
						// material groups are siblings.
						node.add(newNode);
						currentNode = newNode;
					}
					catch(Exception ex)
					{
						System.out.println("Error parsing \"" + e + "\" : " + ex);
					}
					break;
			}
		}
		return p3d;
	}	
}
