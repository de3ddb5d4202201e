package com.fensalor.web.servlet;

import com.fensalor.util.Utils;

import java.awt.Point;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * This servlet serves imagemap files according to
 * the NCSA imagemap file format.
 * <p>
 * Valid request query strings are of the form:
 * <pre>
 * 	<i>x</i>,<i>y</i>
 * </pre>
 * A request without a query string is treated as a click on point (0, 0).
 */
public class ImagemapServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request,
			 HttpServletResponse response)
			 	throws ServletException, IOException {
    	Point point;
	if (request.getQueryString() == null) {
	    // For a GET request with no query string, pretend this is
	    // a click on point (0, 0), which shows the menu.
	    point = new Point(0, 0);
	} else {
	    // Parse the query string.  Parsing errors result in sending
	    // an error page back to the client.
	    try {
	        point = parsePoint(request.getQueryString());
	    } catch (NoSuchElementException e) {
		sendError(response, "Wrong number of arguments");
		return;
	    } catch (NumberFormatException e) {
		sendError(response, "Bad arguments format");
		return;
	    }
	}
	// The map file is named by the path info, or by the servlet path
	// if there is no path info.
	String path = request.getPathInfo();
	if (path == null || path.length() == 0) {
	    path = request.getServletPath();
	}
	InputStream stream = getServletContext().getResourceAsStream(path);
	if (stream == null) {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND,
			       "Image map file not found: " + path);
	    return;
	}
	try {
	    parseMapFile(request, response, point, stream, path);
	} finally {
	    stream.close();
	}
    }

    /*-------------------------------------------------------------
     * Private methods.
     *-------------------------------------------------------------*/

    private void parseMapFile(HttpServletRequest request,
			      HttpServletResponse response,
			      Point point,
			      InputStream is,
			      String mapFileName)
				throws IOException {
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	int lineNumber = 0;
	try {
	    String line;
	    String def = null;
	    String picked = null;
	    int bestDistance = Integer.MAX_VALUE;
	    boolean picked_map = (point.x == 0 && point.y == 0);
	    StringBuffer menuBody = new StringBuffer();
	    String requestURL = HttpUtils.getRequestURL(request).toString();
	    String base = requestURL.substring(0, requestURL.lastIndexOf('/') + 1);
	    String referer = request.getHeader("Referer");
	    if (referer == null)
		referer = base;
	    while ((line = reader.readLine()) != null) {
		lineNumber++;
		// Ignore lines that are comments and blank lines
		line = line.trim();
		if (line.length() == 0 || line.charAt(0) == '#') {
		    continue;
		}
		// Remove from the line the part that is within quotes
		// if is present in the line.  The remaining part of the
		// line is stored in line and the part within quotes
		// is extracted in s.
		String s = null;
		int q = line.indexOf('"');
		if (q != -1) {
		    int q2 = line.lastIndexOf('"');
		    if (q2 - q > 1)
			s = line.substring(q + 1, q2);
		    line = line.substring(0, q) + line.substring(q2 + 1);
		}
		// At this point in the loop:  
		// - <s> contains the Title/Text for this map file
		//       entry (if default, this field can be ignored).
		// - <line> contains the map file line, minus the
		//       quoted Title/Text string.
		//
		// Map file lines can be of the form:
		// - base html_name
		// - base_uri html_name
		// - def html_name
		// - default html_name
		// - poly html_name x1,y1 x2,y2 ...
		// - polygon html_name x1,y1 x2,y2 ...
		// - circle html_name center-x,center-y edge-x,edge-y
		// - circ html_name center-x,center-y edge-x,edge-y
		// - rect html_name topleft-x,topleft-y bottomright-x,bottomright-y
		// - rectangle html_name topleft-x,topleft-y bottomright-x,bottomright-y
		// - point html_name x,y
		// where <html_name> is 'menu', 'map', 'referer', 'nocontent',
		// 'error', or a URL.
		StringTokenizer tokenizer = new StringTokenizer(line);
		String functionName = tokenizer.nextToken();
		String htmlName = tokenizer.nextToken();
		boolean inArea = false;
                if (functionName.equalsIgnoreCase("base")
                        || functionName.equalsIgnoreCase("base_uri")) {
		    base = htmlName;
		    if (!base.endsWith("/")) {
			base = base + "/";
		    }
                    continue;
                }
		if (!htmlName.equalsIgnoreCase("map")
			&& !htmlName.equalsIgnoreCase("menu")
			&& !htmlName.equalsIgnoreCase("nocontent")
			&& !htmlName.equalsIgnoreCase("error")) {
		    // Only entries that name a target appear in the menu.
		    // Without text, the menu item text is the target name.
		    if (htmlName.equalsIgnoreCase("referer")) {
			if (s == null)
			    s = htmlName;
			htmlName = referer;
		    } else if (htmlName.charAt(0) != '/') {
			// All URLs starting with slash are absolute URLs
			int i = htmlName.indexOf(':');
			int j = htmlName.indexOf('/');
			if (i == -1 || (j != -1 && i > j)) {
			    // relative URL thus we need to add base
			    if (s == null)
				s = htmlName;
			    htmlName = base + htmlName;
			}
		    }
		    // Accumulate comments for the menu
		    menuBody.append("<LI><A HREF=\"");
		    menuBody.append(escapeHtml(htmlName));
		    menuBody.append("\">");
		    if (s != null && s.length() > 0)
			menuBody.append(s);
		    else
			menuBody.append(escapeHtml(htmlName));
		    menuBody.append("</A>\n");
		}

		// Check if any geometry information is provided
		if (functionName.equalsIgnoreCase("def")
			|| functionName.equalsIgnoreCase("default")) {
		    def = htmlName;
		} else if (functionName.equalsIgnoreCase("rect")
			|| functionName.equalsIgnoreCase("rectangle")) {
		    Point topLeft = parsePoint(tokenizer.nextToken());
		    Point bottomRight = parsePoint(tokenizer.nextToken());
		    inArea = pointInRect(point, topLeft, bottomRight);
		} else if (functionName.equalsIgnoreCase("circ")
			|| functionName.equalsIgnoreCase("circle")) {
		    Point center = parsePoint(tokenizer.nextToken());
		    Point edge = parsePoint(tokenizer.nextToken());
		    inArea = pointInCircle(point, center, edge);
		} else if (functionName.equalsIgnoreCase("poly")
			|| functionName.equalsIgnoreCase("polygon")) {
		    List<Point> list = Utils.newList();
		    while (tokenizer.hasMoreTokens()) {
			Point p = parsePoint(tokenizer.nextToken());
			list.add(p);
		    }
		    inArea = pointInPolygon(point, list);
		} else if (functionName.equalsIgnoreCase("point")) {
		    Point p = parsePoint(tokenizer.nextToken());
		    int distance = distanceSquared(point, p);
		    if (distance < bestDistance) {
			picked = htmlName;
			bestDistance = distance;
		    }
		} else {
		    sendError(response, "Unknown method: " + functionName);
		    return;
		}

		// Process click position
		if (!picked_map && inArea) { // x,y lies within geometric area
		    if (htmlName.equalsIgnoreCase("map")
			    || htmlName.equalsIgnoreCase("menu")) {
			// Switch to showing menu of possible choices
			picked_map = true;
		    } else {
			// <url> was specified for a click inside the geometric region,
			// send a redirect there and return.
			sendResponse(response, htmlName);
			return;
		    }
		}
	    }
	    String htmlName = null;
	    if (!picked_map) { // x,y wasn't within any specified geometric region
		if (picked != null) // use the nearest point, if any
		    htmlName = picked;
		else if (def != null)
		    htmlName = def; // no points, is there a 'default'?
		if (htmlName != null
			&& (htmlName.equalsIgnoreCase("map")
			|| htmlName.equalsIgnoreCase("menu")))
		    picked_map = true;
	    } 
	    // At this point we have either a menu of choices or a single target.
            if (picked_map)
		sendMenuHtml(response, "Menu for " + mapFileName, menuBody.toString());
	    else
                sendResponse(response, htmlName);
	} catch (NoSuchElementException e) {
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
			       "Bad image map file format");
	    log(mapFileName + ":" + lineNumber
			+ ": Bad image map file format");
	} catch (NumberFormatException e) {
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
			       "Bad image map file format");
	    log(mapFileName + ":" + lineNumber
			+ ": Bad image map file format");
	}
    }

    /**
     * Parses a point of the form &lt;x&gt;,&lt;y&gt; and returns
     * a corresponding Point object.  <p>NumberFormatException will be
     * thrown on malformed arguments in the request.
     */
    private static Point parsePoint(String s) {
	StringTokenizer t = new StringTokenizer(s, ",");
	int x = Integer.parseInt(t.nextToken());
	int y = Integer.parseInt(t.nextToken());
	return new Point(x, y);
    }
    
    /**
     * Returns true if p is within the rectangle formed by the
     * two points topLeft and bottomRight.
     */
    private static boolean pointInRect(Point p, Point topLeft, Point bottomRight) {
	return (topLeft.x <= p.x
		&& topLeft.y <= p.y
		&& bottomRight.x >= p.x
		&& bottomRight.y >= p.y);
    }
    
    /**
     * Returns true if p is within the circle defined by the center
     * of the circle and another point on its border.
     */
    private static boolean pointInCircle(Point p, Point c, Point b) {
	int r = distanceSquared(c, b);
	int d = distanceSquared(c, p);
	return d < r;
    }

    /**
     * Returns true if p is within the polygon defined by the vertices
     * in <tt>vertices</tt>.
     */
    private static boolean pointInPolygon(Point p, List<Point> vertices) {
	int n = vertices.size();
    	int[] xa = new int[n];
    	int[] ya = new int[n];
    	for (int i = 0; i < n; i++) {
    	    Point v = vertices.get(i);
    	    xa[i] = v.x;
    	    ya[i] = v.y;
    	}
    	return new Polygon(xa, ya, n).contains(p.x, p.y);
    }
    
    /**
     * Returns the square of the distance between points p1 and p2.
     */
    private static int distanceSquared(Point p1, Point p2) {
	return ((p1.x - p2.x) * (p1.x - p2.x))
			+ ((p1.y - p2.y) * (p1.y - p2.y));
    }

    /** Escapes characters that are special in HTML */
    private static String escapeHtml(String s) {
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<':
		sb.append("&lt;");
		break;
	    case '>':
		sb.append("&gt;");
		break;
	    case '&':
		sb.append("&amp;");
		break;
	    case '"':
		sb.append("&quot;");
		break;
	    default:
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /** Non-menu response to client */
    private static void sendResponse(HttpServletResponse response, String location)
			    	    throws IOException {
	if (location == null || location.equalsIgnoreCase("nocontent"))
	    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	else if (location.equalsIgnoreCase("error"))
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        else
            response.sendRedirect(location);
    }

    /** Menu response to client */
    private static void sendMenuHtml(HttpServletResponse response, String title, String body)
			    	    throws IOException {
	response.setContentType("text/html");
	ServletOutputStream out = response.getOutputStream();
	out.println("<HTML>");
	out.println("<HEAD><TITLE>" + title + "</TITLE></HEAD>");
	out.println("<BODY>");
	out.println("<H1>" + title + "</H1>");
	out.println("<UL>");
	out.println(body);
	out.println("</UL>");
	out.println("</BODY></HTML>");
    }
    
    /** Report error to the client */
    private static void sendError(HttpServletResponse response, String reason)
			    	    throws IOException {
	response.setContentType("text/html");
	ServletOutputStream out = response.getOutputStream();
	out.println("<HTML>");
	out.println("<HEAD><TITLE>Imagemap Servlet Error</TITLE></HEAD>");
	out.println("<BODY>");
	out.println("<H1>Imagemap Servlet Error</H1>");
	out.println("The imagemap servlet encountered an error:<P>");
	out.println(reason);
	out.println("</BODY></HTML>");
    }

}
