package org.cymetix.kernal.io;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import javax.imageio.ImageIO;

/** This class provides a virtual source object.  It represents a resource that can be accessed locally,
 * for reading or writing, or over the internet for reading only.  The source is resolved to access as a stream,
 * file, or URL representation, typically.
 */
public class Source implements Serializable {
	
	/**
	 * Chosen by setValue from the string's form: "~/" gives USERHOME, "/org/cymetix" gives
	 * CLASSPATH, "jdbc:", "mysql:" or "derby:" give DATABASE, "http(s)://" gives HTTP, and
	 * anything else, including file URLs, gives FILE.
	 */
	public enum Protocol {CLASSPATH, USERHOME, HTTP, FILE, DATABASE};
	
	////////////////////////////////////////////////////////////////////////////
	//private fields
	private Properties metaData = new Properties();
	
	//private basic source - any of the times
	private String basicSource = "";
	/**
	 * Stays null until setValue runs, as after the no-argument constructor, which leaves
	 * basicSource empty.
	 */
	private Protocol protocol = null;
	
	///////////////////////////////////////////////////////////////////////////
	//constructors
	public Source() {}
	/**
	 * Every value constructor goes through setValue, so the protocol and the normalized string are
	 * always computed together.
	 */
	public Source(String s) { setValue(s); }
	
	/**
	 * The URL is reduced to its string form, so a file URL is normalized and an http URL is
	 * classified as HTTP like any other string.
	 */
	public Source(URL url) { setValue(url.toString()); }
    
    public Source(Source s) {
        setValue(s.basicSource);
        // The metadata is cloned so that property changes on the copy do not show up in the
        // original.
        metaData = (Properties) s.metaData.clone();
    }
	
	public Source(File f) { setValue(toFileURL(f)); }
	
	////////////////////////////////////////////////////////////////////////////
	//public methods
	public synchronized boolean isInClasspath() {
        // Only "/org/cymetix/" paths are looked up on the classpath; every other form
        // returns false.
        if(basicSource.startsWith("http:") || basicSource.startsWith("https:")) { return false; } //remote sources are never treated as classpath resources
        // For example "/org/cymetix/img/a.png" is true only while getResource finds that absolute
        // resource name; a path with the same prefix that is not packaged gives false.
        if(basicSource.startsWith("~/")) { return false; } //nothing in the OS home is in the classpath
        
        
        if(basicSource.startsWith("/org/cymetix/")) { 
            return getClass().getResource(basicSource) != null;
        }
        
        return false;
	}
    
	/**
	 * Remote sources short-circuit to true. Classpath sources ask the class loader, and everything
	 * else asks the File from toFile, where a RuntimeException during resolution counts as not
	 * existing.
	 */
	public synchronized boolean exists() throws IOException {
		//remote sources are assumed to exist
		if(basicSource.startsWith("http:") || basicSource.startsWith("https:")) { return true; }
		
        if(protocol == Protocol.CLASSPATH || (isInClasspath())) {
            return getClass().getResource(basicSource) != null;
        } else {
            try { return toFile().exists(); } catch(RuntimeException e) { return false; }
        }
	}
	
	public synchronized BufferedImage toImage() throws IOException {
		// The image is read through toURL, so classpath, drive-path, user-home and http sources
		// all load the same way before optimize adapts the pixels to the screen.
		return optimize(ImageIO.read(toURL()));
	}
	
	public synchronized URL toURL() throws IOException, MalformedURLException {
		// Classpath lookup comes first, so a packaged "/org/cymetix/..." resource wins over any
		// file of the same name on disk.
		if(isInClasspath()) { return getClass().getResource(basicSource); }
        
        // FILE sources and drive paths go through toFile, so file URLs and UNC authorities are
        // resolved by fileFromURL before being turned back into a URL.
        if(protocol == Protocol.FILE || isWindowsDrivePath(basicSource)) { return toFile().toURI().toURL(); }
        if(basicSource.startsWith(IOUtilities.getOSRoot())) { return new URL("file://"+basicSource); } else if(basicSource.startsWith("~/")) { return new URL("file://"+IOUtilities.getUserPath()+basicSource.substring(2)); }
		
        return new URL(basicSource);
	}
	
	/**
	 * fullPath starts as the raw string, and each protocol case either returns a stream directly
	 * or rewrites fullPath before the shared FileInputStream at the end.
	 */
	public synchronized InputStream toInputStream() throws IOException {
		String fullPath = basicSource;
		switch(protocol) {
			case CLASSPATH:
				if(isInClasspath()) { return getClass().getResourceAsStream(basicSource); }
                // When the resource is not packaged, the leading "/" is dropped and the rest is
                // looked up under the development path. Any failure to get that path is reported
                // as an IOException.
                try { fullPath = IOUtilities.getDevelopmentPath()+basicSource.substring(1); } catch(Exception e) { throw new IOException("File is not (yet) available: "+basicSource); }
				break;
			case USERHOME: fullPath = IOUtilities.getUserPath() + basicSource.substring(2); break;
			case HTTP: return new URL(basicSource).openStream();
			case FILE: 
                if (isFileURL(basicSource)) {
                    return new FileInputStream(fileFromURL(basicSource));
                } else if(!isWindowsDrivePath(basicSource) && !basicSource.startsWith(IOUtilities.getOSRoot()) || basicSource.startsWith("/org/cymetix")) {
                    fullPath = IOUtilities.getDevelopmentPath()+basicSource;
                } break;
		}
		return new FileInputStream(fullPath);
	}
	
	/**
	 * append is passed straight to FileOutputStream. Packaged classpath resources are refused,
	 * while an unpackaged classpath path is written under the development path.
	 */
	public synchronized OutputStream toOutputStream(boolean append) throws IOException {
		String fullPath = basicSource;
		switch(protocol) {
			case CLASSPATH: 
				if(isInClasspath()) { throw new IOException("Can not open an OutputStream for "+basicSource); }
                fullPath = IOUtilities.getDevelopmentPath()+basicSource.substring(1);
				break;
			case USERHOME: fullPath = IOUtilities.getUserPath()+basicSource.substring(2); break;
			case FILE: 
                if (isFileURL(basicSource)) {
                    return new FileOutputStream(fileFromURL(basicSource), append);
                } else if(!isWindowsDrivePath(basicSource) && !basicSource.startsWith(IOUtilities.getOSRoot()) || basicSource.startsWith("/org/cymetix")) {
                    fullPath = IOUtilities.getDevelopmentPath()+basicSource;
                } break;
		}
		return new FileOutputStream(fullPath, append);
	}
    
    /**
     * Resolves the same way as toInputStream but without opening anything, so the returned File
     * may not exist. HTTP sources are refused because they have no local file.
     */
    public synchronized File toFile() throws IOException {
		String fullPath = basicSource;
		switch(protocol) {
            case CLASSPATH:
                if(isInClasspath()) { fullPath = IOUtilities.getDevelopmentPath()+basicSource.substring(1); } else { fullPath = IOUtilities.getDevelopmentPath()+basicSource.substring(1); } break;
            case USERHOME:
                fullPath = IOUtilities.getUserPath()+basicSource.substring(2); break;
            case HTTP: throw new IOException("Can not create a file for an HTTP URL: "+basicSource);
            case FILE:
                if (isFileURL(basicSource)) {
                    return fileFromURL(basicSource);
                } else if(!isWindowsDrivePath(basicSource) && !basicSource.startsWith(IOUtilities.getOSRoot()) || basicSource.startsWith("/org/cymetix")) {
                    fullPath = IOUtilities.getDevelopmentPath()+basicSource;
                } break;
		}
		return new File(fullPath);
    }
	
	/**
	 * Both sources must share a protocol. Only USERHOME and FILE are moved, by renaming the File
	 * from toFile onto the target's File.
	 */
	public synchronized void moveTo(Source toLocation) throws IOException {
		if(protocol != toLocation.protocol) { throw new IOException("Can not move "+basicSource+" to location "+toLocation+" because the protocols differ."); }
		
		switch(protocol) {
			case CLASSPATH: throw new IOException("Can not move "+basicSource+" to location "+toLocation+" because the protocols is read only.");
			case USERHOME:
			case FILE:
				try {
					File origin = toFile();
					File destination = toLocation.toFile();
					boolean success = origin.renameTo(destination);
					// This IOException is caught by the handler below and rethrown with its
					// message appended, so callers always see the "due to an exception" wording.
					if(!success) { throw new IOException("Can not move "+basicSource+" to location "+toLocation+" due to an IO Exception."); }
				} catch(Exception e) {
					throw new IOException("Can not move "+basicSource+" to location "+toLocation+" due to an exception: "+e.getMessage());
				}
				break;
			case HTTP: throw new IOException("Can not move "+basicSource+" to location "+toLocation+" because the protocols is read only.");
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//overriden methods
	@Override
	public synchronized String toString() { 
		return basicSource;
	}
	
	/**
	 * Returns the normalized string, which may differ from what was passed in, for example a drive
	 * path rewritten as a file URL.
	 */
	public synchronized String getValue() { return basicSource; }
	/**
	 * Branch order matters: "~/" and "/org/cymetix" are matched before file URLs, and
	 * database markers before http. Every branch assigns protocol, so the last match decides it.
	 */
	public final synchronized void setValue(String s) { 
        if("..".equals(s) || "../".equals(s) || "..\\".equals(s)) { throw new IllegalArgumentException("A Source must identify a resource; a parent-directory navigation command has no base directory."); } //a parent-directory reference does not identify a resource and is rejected
        basicSource = s; 
		
        //a drive path followed by a quote and another drive path (e.g. C:\"C:\path) - keep only the second drive path
        if(isWindowsDrivePath(basicSource) && basicSource.length() > 4 && basicSource.charAt(3) == '"' && isWindowsDrivePath(basicSource.substring(4))) { basicSource = basicSource.substring(4); }
        
        // A failure to get the user path is ignored here; the chain below assigns the protocol in
        // every case.
        try {
            if(basicSource.startsWith(IOUtilities.getUserPath())) { protocol = Protocol.USERHOME; }
        } catch(Exception e) {}
        if(basicSource.startsWith("~/")) { 
            protocol = Protocol.USERHOME; //leave this as is - it will be converted only when needed
		} else if(basicSource.startsWith("/org/cymetix")) { 
			protocol = Protocol.CLASSPATH;
		} else if(isFileURL(basicSource)) {
            protocol = Protocol.FILE;
            basicSource = normalizeFileURL(basicSource);
		} else if(basicSource.startsWith("jdbc:") || basicSource.contains("mysql:") || basicSource.contains("derby:")) { 
			protocol = Protocol.DATABASE; 
		} else if(basicSource.startsWith("http://") || basicSource.startsWith("https://")) {
			protocol = Protocol.HTTP; 
		} else {
			protocol = Protocol.FILE;
            
            //"/C:/" Style Files
            if(basicSource.length() > 1 && basicSource.charAt(0) == '/' && isWindowsDrivePath(basicSource.substring(1))) { 
                // For example "/C:/data/x" loses its leading slash and is then handled as the
                // drive path "C:/data/x".
                basicSource = basicSource.substring(1); 
            }
            //"C:\path\file"  or "C:/path/file"
            if(isWindowsDrivePath(basicSource)) { basicSource = windowsDrivePathToFileURL(basicSource); }
            //"\\server\share\path"
            else if(isWindowsUNCPath(basicSource)) { basicSource = windowsUNCPathToFileURL(basicSource); }
            //OSRoot files
			else if(!basicSource.startsWith(IOUtilities.getOSRoot())) { basicSource = IOUtilities.getOSRoot()+basicSource; }
		}
	}
	
	private static String toFileURL(File file) {
		Objects.requireNonNull(file, "file");
        // Uses the absolute, ASCII-escaped URI form, so spaces and non-ASCII characters arrive
        // already percent-encoded.
        return normalizeFileURL(file.getAbsoluteFile().toURI().toASCIIString());
	}
    
    private static String normalizeFileURL(String source) {
        // This takes the text after "file:", so it assumes the caller has already checked the
        // scheme, as isFileURL does.
        String pathAfterScheme = source.substring("file:".length());
        if (source.startsWith("file:/") && !source.startsWith("file://")) {
            return "file://" + pathAfterScheme;
        }

        if (source.startsWith("file:///")) {
            String localPath = source.substring("file:///".length());
            if (!source.contains("\\")) { return source.replace(" ", "%20"); }
            if (isWindowsDrivePath(localPath) && !source.contains("\"")) {
                return source.replace('\\', '/').replace(" ", "%20");
            }
        }

        String pathAfterDoubleSlash = source.startsWith("file://") ? source.substring("file://".length()) : pathAfterScheme;
        if (pathAfterDoubleSlash.startsWith("/") && pathAfterDoubleSlash.length() > 5
                && isWindowsDrivePath(pathAfterDoubleSlash.substring(1))
                && pathAfterDoubleSlash.charAt(4) == '"'
                && isWindowsDrivePath(pathAfterDoubleSlash.substring(5))) {
            pathAfterDoubleSlash = pathAfterDoubleSlash.substring(5);
        } else if (isWindowsDrivePath(pathAfterDoubleSlash)
                && pathAfterDoubleSlash.length() > 4
                && pathAfterDoubleSlash.charAt(3) == '"'
                && isWindowsDrivePath(pathAfterDoubleSlash.substring(4))) {
            pathAfterDoubleSlash = pathAfterDoubleSlash.substring(4);
        }

        if (isWindowsDrivePath(pathAfterDoubleSlash)) {
            return windowsDrivePathToFileURL(pathAfterDoubleSlash);
        }
        if (pathAfterDoubleSlash.startsWith("/") && isWindowsDrivePath(pathAfterDoubleSlash.substring(1))) {
            return windowsDrivePathToFileURL(pathAfterDoubleSlash.substring(1));
        }

        return source;
    }
    
    private static String windowsDrivePathToFileURL(String path) {
        String normalizedPath = path.replace('\\', '/');
        if (normalizedPath.startsWith("/")) { normalizedPath = normalizedPath.substring(1); }
        try {
            // The multi-argument URI constructor escapes illegal characters, so "C:\my dir\f"
            // becomes a file URL whose path is "/C:/my%20dir/f".
            return new URI("file", "", "/" + normalizedPath, null).toASCIIString();
        } catch (URISyntaxException e) {
            //If we cannot create a new URL then we just use the input as-is
            return path;
        }
    }
	
	private static String windowsUNCPathToFileURL(String path) {
		String normalizedPath = path.replace('\\', '/');
		while(normalizedPath.startsWith("/")) { normalizedPath = normalizedPath.substring(1); }
		int firstSeparator = normalizedPath.indexOf('/');
		if(firstSeparator < 1) { throw new IllegalArgumentException("Invalid Windows network file path: "+path); }
		
		String server = normalizedPath.substring(0, firstSeparator);
		String serverPath = normalizedPath.substring(firstSeparator);
		try {
			return new URI("file", null, server, -1, serverPath, null, null).toASCIIString();
		} catch(URISyntaxException e) { 
			return path;
		}
	}
    
    private static File fileFromURL(String source) throws IOException {
        String normalizedSource = normalizeFileURL(source);
        try {
            URI uri = new URI(normalizedSource);
            // A non-empty authority marks a network share. It is rebuilt as "\\\\server\\share\\f"
            // where the separator is a backslash, or "//server/share/f" elsewhere, because new
            // File(URI) rejects URIs with an authority.
            if(uri.getAuthority() != null && !uri.getAuthority().isBlank()) {
                String path = uri.getPath() == null ? "" : uri.getPath();
                String uncPrefix = File.separatorChar == '\\' ? "\\\\" + uri.getAuthority() : "//" + uri.getAuthority();
                return new File(uncPrefix + path.replace('/', File.separatorChar));
            }
            return new File(uri);
        } catch(URISyntaxException | IllegalArgumentException e) {
            // Fallback for strings URI cannot parse: the scheme prefix is stripped and "/C:/..."
            // loses its leading slash, so a plain path is used instead.
            String legacyPath = source.startsWith("file://") ?  source.substring("file://".length()) : source.substring("file:".length());
            if(legacyPath.startsWith("/") && isWindowsDrivePath(legacyPath.substring(1))) {
                legacyPath = legacyPath.substring(1);
            }
            if(legacyPath.isBlank()) { throw new IOException("Invalid local file URL: "+source, e); }
            return new File(legacyPath);
        }
    }
    
    public static boolean isFileURL(String s) {
        // The scheme match ignores case, so "FILE:/x" also counts as a file URL.
        return s != null && s.regionMatches(true, 0, "file:", 0, "file:".length());
    }
	
	public static boolean isWindowsDrivePath(String s) {
		// Needs a letter, a colon and a slash or backslash, so "C:" alone or "1:/x" is false.
		return s != null && s.length() >= 3 && Character.isLetter(s.charAt(0)) && s.charAt(1) == ':' && (s.charAt(2) == '\\' || s.charAt(2) == '/');
	}
	
	public static boolean isWindowsUNCPath(String s) {
		// Needs two leading backslashes plus at least one more character, so the bare prefix alone
		// is false.
		return s != null && s.startsWith("\\\\") && s.length() > 2;
	}
	
	public synchronized Protocol getProtocol() { return protocol; }
	
	/**
	 * Missing keys give an empty string rather than null.
	 */
	public synchronized String getProperty(String key) { return metaData.getProperty(key, ""); }
	public synchronized void setProperty(String key, String value) { metaData.put(key, value); }
	/**
	 * Returns the map's own key set view, so later setProperty and clearProperties calls show
	 * through it.
	 */
	public synchronized Iterable getPropertyNames() { return metaData.keySet(); }
	
	public synchronized void clearProperties() { metaData.clear(); }
	
    @Override
    public Object clone() {
        // Copies through the copy constructor, so the clone has its own metadata map.
        return new Source(this);
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // Only the string and the protocol are hashed, matching equals, so metadata never affects
        // map or set lookups.
        hash = 53 * hash + Objects.hashCode(this.basicSource);
        hash = 53 * hash + Objects.hashCode(this.protocol);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        //equality only applies to the raw source data
        
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Source other = (Source) obj;
        if (!Objects.equals(this.basicSource, other.basicSource)) {
            return false;
        }
        return this.protocol == other.protocol;
    }
    
	///////////////////////////////////////////////////////////////////////////
	//static methods
	private static final HashMap<String, BufferedImage> iconCache = new HashMap<>();
	/**
	 * Returned for any source that fails to load; it is 32x32 and all black because a new image
	 * starts with zero pixels.
	 */
	private static final BufferedImage iconBlank = new BufferedImage(32, 32, BufferedImage.TYPE_3BYTE_BGR);
	public static BufferedImage getIcon(String s) {
		// Only successful loads are cached, so a failing string is retried on every call.
		if(iconCache.containsKey(s)) { return iconCache.get(s); }
		
		Source source = new Source(s);
		try {
			BufferedImage icon = source.toImage();
			iconCache.put(s, icon);
			return icon;
		} catch (Exception e) {
			return iconBlank;
		}
	}
	
	public static BufferedImage getBrighterIcon(String s) {
		return getBrighterIcon(getIcon(s));
	}
	
	public static BufferedImage getBrighterIcon(Image i) {
		float scaleFactor = 1.5f;
		// Color bands are multiplied by 1.5 and alpha is kept, so a channel of 100 becomes 150 and
		// 200 is clamped to 255. The four factors match the four bands of the ARGB copy below.
		float[] scales = { scaleFactor, scaleFactor, scaleFactor, 1f };
		float[] offsets = new float[4];
		RescaleOp rop = new RescaleOp(scales, offsets, null);
		
		//get an ARGB buffered image from the image
		BufferedImage bi = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		bi.createGraphics().drawImage(i, 0, 0, null);
		bi = rop.filter(bi, null);
		return bi;
	}
	
	private static BufferedImage optimize(BufferedImage i_asloaded) {
		GraphicsConfiguration gconfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		
		// An image already matching the default screen color model is returned without copying.
		if(i_asloaded.getColorModel().equals(gconfig.getColorModel())) { return i_asloaded; }
		
		// The copy keeps the source's size and transparency but takes the screen's layout, which
		// Graphics2D then fills by drawing the loaded image.
		BufferedImage i_optimized = gconfig.createCompatibleImage(i_asloaded.getWidth(), i_asloaded.getHeight(), i_asloaded.getTransparency());
		Graphics2D g2d = i_optimized.createGraphics();
		g2d.drawImage(i_asloaded, 0, 0, null);
		g2d.dispose();
		return i_optimized;
	}
	
	/* Conversions between a resource path name and a class name: one converts a path to a
	 * class name, the other converts a class name to a resource path name.
	 */
	@Deprecated
	public static String convertPathToClassName(String s) { return s.replace('/', '.'); }
	/**
	 * For example "org.cymetix.A" becomes "/org/cymetix/A", the absolute resource form that
	 * isInClasspath looks up.
	 */
	@Deprecated
	public static String convertClassToPathName(String s) { return "/"+s.replace('.', '/'); }
}
