package net.evsavo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import net.evsavo.env.DebugTrace;

/**
 * Helper methods for manipulating file name and paths.
 */
public class FileUtil {
    /**
     * Reads to end of stream in 4096-byte chunks and closes in, so the caller hands over ownership
     * of the stream.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        byte[] bb = new byte[4096];
        int ii;
        while((ii = in.read(bb)) != -1)
            bais.write(bb, 0, ii);
        in.close();
        return bais.toByteArray();
    }
    
	/**
	 * Return what type of path this is.
	 * 
	 * @param path path to check
	 * @return path type: 4 URL, 2 starts with a backslash, 1 otherwise, 16 if empty
	 */
	public static int pathType(String path)  {
		if(path == null)
			return 16;
		path = path.trim();
		if(path.length() == 0)
			return 16;
		int ii = path.indexOf(':');
		if((ii != -1) && (ii != 1))  // assume on windows every path will start with "C:\...", not "myhttp://..."
			return 4;
		if(path.startsWith("\\"))
			return 2;
		return 1;
	}

	/**
	 * Open a stream for a file, URL, etc.
	 * @param path path (fully qualified) including URL
	 * @return InputStream for the file, etc.
	 * @exception IOException               file could not be opened, doesn't exist, etc.
	 * @exception MalformedURLException     invalid URL
	 */
	public static InputStream openInputStream(String path) throws IOException, MalformedURLException {
		// Only type 4 paths are opened as URLs. Everything else, including paths starting with a
		// backslash, goes to FileInputStream.
		if(pathType(path) == 4) {
			URL url = new URL(path);
			return(url.openStream());
		}

		return(new FileInputStream(path));
	}

	/**
	 * Append a child path to a parent path, doing some error checking. This will always generate a full path
	 * by taking the incoming parent (assumed valid) and joining the incoming child path to it, resulting
	 * in a valid file path name.  If the child page is "../" or has extra slashes, it should still
	 * result in a valid path name (assuming the names exist, etc). That is, this does NOT generate
	 * resources based on the starting root; the inputs must result in a valid path name.
	 *
	 * @param parentPath parent path (including the last bit)
	 * @param childPath  child path, which will be appended to the parent
	 * @return normalized path
	 */
	public static String joinPath(String parentPath, String childPath) {
		StringBuffer sb = new StringBuffer(parentPath);
		// Exactly one separator is kept at the join: "a/" plus "/b" gives "a/b", and "a" plus "b"
		// gives "a", File.separatorChar, "b".
		boolean parentSlash = ((parentPath.endsWith("/")) || (parentPath.endsWith("\\")));
		boolean childSlash = ((childPath.startsWith("/")) || (childPath.startsWith("\\")));
		DebugTrace.traceIf (parentSlash && childSlash);  // might be OK for html
		if (parentSlash && childSlash)
			sb.append(childPath.substring(1));
		else if ((!parentSlash) && (!childSlash))
			sb.append(File.separatorChar).append(childPath);
		else sb.append(childPath);
		// collapse "dir/../" segments
		int from = 2;
		while (true)  {
			// The search starts at index 2 so opos - 1 is always valid. Each pass removes one
			// "dir/../", e.g. "x/a/../b" becomes "x/b". The first ".." not flanked by separators
			// ends the loop.
			int opos = sb.toString().indexOf("..", from);
			if((opos != -1) && (opos + 2 < sb.length()))  {
				if(((sb.charAt(opos - 1) == '/') || (sb.charAt(opos - 1) == '\\')) &&
					((sb.charAt(opos + 2) == '/') || (sb.charAt(opos + 2) == '\\')))  {
					int dirStart = Math.max(sb.toString().lastIndexOf('/', opos - 2), sb.toString().lastIndexOf('\\', opos - 2)) + 1;
					// a preceding ".." cannot be collapsed, so look further on
					if (sb.substring(dirStart, opos - 1).equals(".."))
						from = opos + 2;
					else
						sb.delete(dirStart, opos + 3);
					continue;
				}
				DebugTrace.trace();
			}
			return sb.toString();
		}
	}

	/**
	 * Explode a relative path (starting with .\ or ..) to an absolute path based on
     * the base path.
	 *
	 * @param path path to be resolved
     * @param base path to resolve from (assumed to point to a folder)
	 * @return normalized path 
	 */
	public static String resolvePath(String base, String path) {
        // An empty base resolves against the process working directory.
        if ((base == null) || (base.length() == 0))
            return new File(path).getAbsolutePath();
        
        // Absolute paths and http: or https: URLs (any case) are returned unchanged.
        if (path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:") || new File(path).isAbsolute())
            return path;

        try {
            // The canonical form also collapses "." and ".." segments. On IOException the plain
            // absolute path is returned instead.
            return new File(base, path).getCanonicalPath();
        }
        catch (IOException e) {
            // resort to the simple case
        }

        return new File(base, path).getAbsolutePath();
    }

	/**
	 * Replace all the forward slashes in a path with normal (ie windows) slashes.
     * This is ONLY intended for Windows paths; unix paths are assumed valid.
	 *
	 * @param path string to change
	 * @return modified string, original string if no changes were made
	 */
	public static String toWindowsSeparators(String path) {
        if ((path == null) || (path.length() == 0))
            return path;

        int pos = 0;
        // A leading double backslash (UNC prefix) is kept; every later '/' becomes '\'.
        if ((path.length() >= 2) && (path.charAt(0) == '\\') && (path.charAt(1) == '\\'))
            pos = 2;
        StringBuffer sb = new StringBuffer(path);
        for ( ; pos < sb.length(); pos++)
            if (sb.charAt(pos) == '/')
                sb.setCharAt(pos, '\\');
        return sb.toString();
    }

	/**
	 * Replace the separator not used by this system with the system separator character.
     * In URLs, reverse slashes are replaced with forward slashes.
     *
	 * @param orig string to change
	 * @return modified string, original string if no changes were made
	 */
	public static String normalizeSeparators(String orig) {
        if (orig == null)
            return orig;

        char newSep = System.getProperty("file.separator").charAt(0);
        char oldSep = (newSep == '/') ? '\\' : '/';    // the separator this system does not use
        if (hasUrlScheme(orig)) { // e.g. "http://" or "ftp://"
            oldSep = '\\';
            newSep = '/';
        }
        return orig.replace(oldSep, newSep);

    }

    /**
     * Return if orig string contains a scheme like "http://" or "file://"
     */
    private static boolean hasUrlScheme(String orig) {
        // Matches a scheme anywhere in the string, not only at the start.
        Pattern p = Pattern.compile("[a-zA-Z]+://");   // sort of simplistic, I know
        return p.matcher(orig).find();
    }
}
