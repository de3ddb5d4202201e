/*
 * Parses URI text into scheme, authority (user info, host, port), path, session ID, query and
 * fragment, and resolves a relative reference against a base URI. The parsing constructor trims
 * blanks, detects a scheme, then cuts the fragment, query and session ID off the end. After that
 * it reads an authority when "//" follows a known scheme. When the reference has no scheme, the
 * base's scheme, authority, path and session ID are inherited, and the path is joined onto the
 * base's directory before normalize decodes escapes and removes dot segments. toString and toURL
 * reassemble the parts in the order scheme, authority, path, session ID, query, fragment.
 */
package com.fensalor.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class used to process URI paths. The class is much simpler than 
 * java.net.URI.
 *
 */
public final class URI {

    private String scheme;
    private String authority;
    private String host;
    /**
     * -1 means no port was given or the port text was not numeric.
     */
    private int port = -1;
    private String userInfo;
    private String path;
    /**
     * Text that followed SESSIONID_PREFIX, held apart from path and re-added by toString and
     * toURL.
     */
    private String sessionID;
    private String query;
    private String fragment;

    public static final String SESSIONID_PREFIX = ";jsessionid=";
    public static final int SESSIONID_PREFIX_LENGTH =
	SESSIONID_PREFIX.length();

    public URI(String scheme, String host, String path) {
	this (scheme, host, -1, path);
    }

    /**
     * path must be non-null; a null or empty host leaves authority null. Unlike the parsing
     * constructor, the path is not normalized and the host stays as given. The fragment is cut
     * first, then the query, then the session ID, so "/a;jsessionid=X?q=1#f" gives path "/a",
     * sessionID "X", query "q=1", fragment "f".
     */
    public URI(String scheme, String host, int port, String path) {
	this.scheme = scheme;
	this.port = port;
	this.host = host;
	if (host != null && host.length() > 0) {
	    // For example host "h" with port 8080 gives "h:8080".
	    this.authority = (port == -1) ? host : host + ':' + port;
	}

	// Strip off parts after '#' if necessary.
	int index = path.indexOf('#');
	if (index >= 0) {
	    this.fragment = path.substring(index+1);
	    path = path.substring(0, index);
	}

	// Strip off parts after '?' if necessary.
	index = path.indexOf('?');
	if (index >= 0) {
	    this.query = path.substring(index+1);
	    path = path.substring(0, index);
	}

	// Strip off any session ID from the path.
	index = path.indexOf(SESSIONID_PREFIX);
	if (index >= 0) {
	    this.sessionID = path.substring(index+SESSIONID_PREFIX_LENGTH);
	    path = path.substring(0, index);
	}
	this.path = path;
    }

    public URI(String path) {
        this(null, path);
    }

    public URI(URI base, String path) {
        int pathStart = 0;
        int pathLength = path.length();
        // Characters at or below space are skipped at both ends by moving the bounds.
        while(pathLength > 0 && path.charAt(pathLength-1)<=' ')
            pathLength--;
        while(pathStart < pathLength && path.charAt(pathStart)<=' ')
            pathStart++;

        // If path begins with a <scheme> name ("http" for example)
        // then let scheme = <scheme>, and let path begin after ':'.
        String scheme = null;
	boolean startWithPound = false;
	// A leading '#' marks a fragment-only reference, so the scheme scan is skipped even if the
	// fragment holds a ':'.
	if (pathStart < path.length() && path.charAt(pathStart) == '#') {
	    startWithPound = true;
	}

        for (int i = pathStart; !startWithPound && i < pathLength; i++) {
            char c = path.charAt(i);
            if (c == ':') {
		String name = path.substring(pathStart, i).toLowerCase();
		if (isValidScheme(name)) {
		    scheme = name;
		    pathStart = i+1;
		}
                break;
            }
            else if (c == '/') {
		break;          // <scheme> can't contain '/'
	    }
        }

	this.scheme = scheme;

	// Query and fragment are never inherited, but the session ID is.
	if (base != null && scheme == null) {
	    // Inherit relevant parts of URI.
	    this.scheme		= base.scheme;
	    this.authority	= base.authority;
	    this.userInfo	= base.userInfo;
	    this.host		= base.host;
	    this.port		= base.port;
	    this.path		= base.path;
	    this.sessionID	= base.sessionID;
	}

	// Strip off parts after '#' if necessary.
	int index = path.indexOf('#', pathStart);
	if (index >= 0) {
	    // The fragment ends at pathLength, so trailing blanks are not part of it.
	    this.fragment = path.substring(index+1, pathLength);
	    pathLength = index;
	}

	String scheme_		= this.scheme;
	String authority	= this.authority;
	String userInfo		= this.userInfo;
	String host		= this.host;
	int port		= this.port;

	String path_		= this.path;
	String sessionID	= this.sessionID;
	String query		= null;

        // Strip off parts after '?' if necessary.
        if (pathStart < pathLength) {
            // The search starts at 0 but a '?' only counts when it lies before pathLength, that is
            // before any fragment.
            index = path.indexOf('?');
            if (index != -1 && index < pathLength) {
                query = path.substring(index+1, pathLength);
                pathLength = index;
            }
        }

	// Strip off any session ID from the path.
	if (pathStart < pathLength) {
	    index = path.indexOf(SESSIONID_PREFIX);
	    if (index != -1 && index < pathLength) {
		sessionID = path.substring(index+SESSIONID_PREFIX_LENGTH,
					   pathLength); 
		pathLength = index;
	    }
	}

        // Look for //userinfo@host:port part of URI and decode it.
        if (scheme_ != null && pathStart+2 <= pathLength &&
	    path.charAt(pathStart) == '/' && path.charAt(pathStart+1) == '/') {
            pathStart += 2;	// skip "//" to look for the host part.
            // The first '/' after [scheme:]// is the beginning of path.
            index = path.indexOf('/', pathStart);
            // hostLength is the end index of the authority: the next '/' or pathLength.
            int hostLength = ((index<0 || index>pathLength) ? pathLength : index);
            authority = path.substring(pathStart, hostLength);

            // Look for userinfo in host-part of URI, and save if present.
	    host = authority;
	    userInfo = null;
            index = authority.indexOf('@');
            if (index != -1) {
                userInfo = authority.substring(0, index);
                host = authority.substring(index+1);
            }

            // Compute port= part of host.
            port = -1;
            index = host.indexOf(':');
            if (index >= 0) {
                try {
                    // A non-numeric port leaves port -1, yet the ":..." is still cut from host:
                    // "h:abc" gives host "h" while authority keeps "h:abc".
                    port = Integer.parseInt(host.substring(index+1));
                } catch (NumberFormatException e) {
		}
                host = host.substring(0, index);
            }

            // Let the path begin after the host part.
            pathStart = hostLength;
            if (authority != null && authority.length() > 0) {
                // A new authority drops the inherited path, so basePath below becomes "/".
                path_ = "";
	    }
        }

        // Find path, ignoring everything after '?' or '#'
	if (host == null) {
	    // After this constructor the host is never null.
	    host = "";
	}

	String basePath = "";
	if (path_ != null && path_.length()>0) {
	    int lastSlash = path_.lastIndexOf('/');
	    // Keeps everything through the last '/': "/a/b/c.html" gives "/a/b/"; a path with no '/'
	    // gives "".
	    basePath = path_.substring(0, lastSlash+1);
	}

	if (basePath.length() == 0 && authority != null &&
	    authority.length() > 0) {
	    basePath = "/";
	}

	if (pathStart < pathLength) {
	    if (path.charAt(pathStart) == '/') {
		path_ = path.substring(pathStart, pathLength);
	    } else {
		path_ = basePath + path.substring(pathStart, pathLength);
	    }
	} else {
	    // An empty remainder gives the base directory: "?q=1" against "/a/b/c.html" yields
	    // "/a/b/". With only a fragment, such as "#top", the inherited "/a/b/c.html" is kept.
	    if (this.fragment == null) {
		path_ = basePath;
	    }
	}

	if (path_ == null) {
	    path_ = "";
	}

	path_ = normalize(path_);

	this.scheme		= scheme_;
	this.host		= host;
	this.port		= port;
	this.authority		= authority;
	this.userInfo		= userInfo;

	this.path		= path_;
	this.sessionID		= sessionID;
	this.query		= query;
    }

    /**
     * Needs a letter first, then letters, digits, '.', '+' or '-'; an empty name fails.
     * Character.isLetter also accepts non-ASCII letters.
     */
    private static boolean isValidScheme(String s) {
	int length = s.length();
	if (length < 1) {
	    return false;
	}
	if (!Character.isLetter(s.charAt(0))) {
	    return false;
	}
	for (int i=1; i<length; i++) {
	    char ch = s.charAt(i);
	    if (!Character.isLetterOrDigit(ch) &&
		ch != '.' && ch != '+' && ch != '-') {
		return false;
	    }
	}
	return true;
    }

    /**
     * Remove redundant elements in the path.
     */
    public static String normalize(String path) {
        // Decode % escapes.
        int index = 0;
        // "%%" becomes "%", "%41" becomes (4<<4)+1 = 65 = 'A', and each escape becomes one char of
        // that value. A '%' followed by bad hex digits, or by fewer than two characters, is left
        // as is.
        for (; (index=path.indexOf('%', index)) >= 0; index++) {
            if (index+1<path.length() && path.charAt(index+1) == '%') {
                // After one '%' is removed, the loop's index++ steps past the one left, so it is
                // not read as the start of an escape.
                path = path.substring(0, index) + path.substring(index+1);
	    } else if (index+2<path.length()) {
                char ch1 = path.charAt(index+1);
                char ch2 = path.charAt(index+2);
		int charval;
                if (ch1>='0' && ch1<='9') {
                    charval = (ch1-'0') << 4;
                } else if (ch1>='a' && ch1<='f') {
                    charval = (ch1-'a'+10) << 4;
                } else if (ch1>='A' && ch1<='F') {
                    charval = (ch1-'A'+10) << 4;
                } else {
		    // Together with the loop's index++ this skips the whole three-character group.
		    index += 2;
                    continue;
                }
                if (ch2>='0' && ch2<='9') {
                    charval += ch2-'0';
                } else if (ch2>='a' && ch2<='f') {
                    charval += ch2-'a'+10;
                } else if (ch2>='A' && ch2<='F') {
                    charval += ch2-'A'+10;
                } else {
		    index += 2;
                    continue;
                }
                // Decoding runs before the slash and dot steps below, so an escaped '/' or '.'
                // takes part in them.
                path = path.substring(0, index) + (char)charval +
                    path.substring(index+3);
            }
        }

	path = path.trim();

        // Change File.separatorChar into '/'.
        if (File.separatorChar != '/') {
            path = path.replace(File.separatorChar, '/');
	}

        // Remove all "./" from the beginning of the string.
        while (path.startsWith("./")) {
            path = path.substring(2);
	}

        // Remove duplicate '/' from string.
        while ((index=path.indexOf("//")) >= 0) {
	    // Repeats until none is left: "a///b" gives "a/b".
	    path = path.substring(0, index) + path.substring(index+1);
	}

        // Remove '.' elements from path.
        while ((index=path.indexOf("/./")) >= 0) {
	    path = path.substring(0, index) + path.substring(index+2);
	}

        // Remove '..' elements from path.
        while ((index=path.indexOf("/../")) >= 0) {
            // "/a/b/../c" has index 4 and parentIndex 2, giving "/a/c". With no earlier '/', as in
            // "a/../b", the text through "/.." is dropped, giving "/b".
            int parentIndex = path.lastIndexOf('/', index-1);
            if (parentIndex >= 0) {
                path = path.substring(0, parentIndex) +
		    path.substring(index+3);
            } else {
                path = path.substring(index+3);
	    }
        }

        // Remove trailing '/..' elements from path.
        while (path.endsWith("/..")) {
            // "/a/b/.." gives "/a/", and "/.." or "a/.." gives "".
            int lastIndex = path.length() - 3;
            // "a/b/.." has lastIndex 3 and parentIndex 1, giving "a/".
            int parentIndex = path.lastIndexOf('/', lastIndex-1);
            if (parentIndex >= 0) {
                path = path.substring(0, parentIndex+1);
            } else {
                path = "";
	    }
        }

        // Remove trailling '/.' from path.
        if (path.endsWith("/.")) {
            // "/a/." becomes "/a/", keeping the slash.
            path = path.substring(0, path.length()-1);
        }

	return path;
    }

    /**
     * True only when a ':' comes before any '/' and the text before it is a valid scheme:
     * "mailto:x" is true, "/a:b" and "abc" are false.
     */
    public static boolean isAbsolute(String path) {
	for (int i=0; i<path.length(); i++) {
	    char ch = path.charAt(i);
	    if (ch == '/') {
		return false;
	    } else if (ch == ':') {
		String s = path.substring(0, i);
		return isValidScheme(s);
	    }
	}
	return false;
    }

    public boolean isAbsolute() {
	// A reference that inherited its scheme from a base also counts as absolute.
	return this.scheme != null;
    }

    public String getScheme() {
	return this.scheme;
    }    

    public String getHost() {
	return this.host;
    }

    public int getPort() {
	return this.port;
    }

    public String getUserInfo() {
	return this.userInfo;
    }

    public String getAuthority() {
	return this.authority;
    }

    public String getPath() {
	return this.path;
    }

    public String getSessionID() {
	return this.sessionID;
    }

    public String getQuery() {
	return this.query;
    }

    public String getFragment() {
	return this.fragment;
    }

    @Override
    public String toString() {
        // Host and port are written from authority, not from the host and port fields.
        StringBuffer sb = new StringBuffer();

	// Append optional <scheme> part of URI.
	if (this.scheme != null && this.scheme.length() > 0) {
	    sb.append(this.scheme);
	    sb.append(":");
	}

	// Append optional host and optional userinfo and optional port part.
        if (this.authority != null && this.authority.length() > 0) {
	    sb.append("//");
	    sb.append(this.authority);
	}

	// Append path part.
	if (this.path != null) {
	    sb.append(this.path);
	}

	// Append any session ID.
	if (this.sessionID != null) {
	    // This literal is the same text as SESSIONID_PREFIX.
	    sb.append(";jsessionid=");
	    sb.append(this.sessionID);
	}

	// Append optional query part.
	if (this.query != null) {
	    sb.append("?");
	    sb.append(this.query);
	}

	if (this.fragment != null) {
	    sb.append("#");
	    sb.append(this.fragment);
	}
	return sb.toString();
    }

    public URL toURL() throws MalformedURLException {
        // A reference parsed without a base and without a scheme fails here.
        if (this.scheme == null) {
	    throw new MalformedURLException("null protocol");
	}

	String pathAndStuff = this.path;
	// Append any session ID.
	if (this.sessionID != null) {
	    pathAndStuff = pathAndStuff + ";jsessionid=" + this.sessionID;
	}

	if (this.query != null) {
	    pathAndStuff = pathAndStuff + "?" + this.query;
	}

	if (this.fragment != null) {
	    pathAndStuff = pathAndStuff + "#" + this.fragment;
	}

	// A port of -1 lets URL use the protocol's default port.
	return new URL(this.scheme, this.host, this.port, pathAndStuff);
    }

    public static void main(String[] args) {
        URI uri;
	// One argument is parsed alone; two resolve the second against the first; any other count
	// prints nothing.
	if (args.length == 1) {
	    uri = new URI(args[0]);
	} else if (args.length == 2) {
	    URI base = new URI(args[0]);
	    uri = new URI(base, args[1]);
	} else {
	    return;
	}
	System.out.println("scheme: " + uri.getScheme());
	System.out.println("host: " + uri.getHost());
	System.out.println("port: " + uri.getPort());
 	System.out.println("path: " + uri.getPath());
 	System.out.println("session: " + uri.getSessionID());
	System.out.println("query: " + uri.getQuery());
	System.out.println("fragment: " + uri.getFragment());
	System.out.println("uri: " + uri.toString());
    }
}
