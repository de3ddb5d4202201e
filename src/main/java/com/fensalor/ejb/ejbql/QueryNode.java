/*
 * Generic parse tree node: it stores its parent, a children array, the node kind id, its token
 * text and the parser. accept and toSQL by default visit the children in order; subclasses
 * override them to check semantics or write SQL. The typed accessors cast the Node-based methods
 * to QueryNode.
 */
package com.fensalor.ejb.ejbql;

class QueryNode implements Node {
    protected Node parent;
    protected Node[] children;
    protected int id;
    protected String text;
    protected QueryParser parser;

    QueryNode(QueryParser p, int i) {
        parser = p;
        id = i;
    }

    public void jjtOpen() {
        // Takes the image of the next token when the node opens, which is the node's first token.
        text = parser.getToken(1).image;
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
        parent = n;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /**
     * The array grows to fit index i. Children are added from the highest index down, so it is
     * usually allocated once at full size. Slots never filled stay null.
     */
    public void jjtAddChild(Node n, int i) {
        if (children == null) {
            children = new Node[i + 1];
        } else if (i >= children.length) {
            Node c[] = new Node[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        // Counts array slots, including any null ones.
        return (children == null) ? 0 : children.length;
    }


    public void setParent(QueryNode parent) {
        jjtSetParent(parent);
    }

    public QueryNode getParent() {
        return (QueryNode)jjtGetParent();
    }

    public void addChild(QueryNode n, int i) {
        jjtAddChild(n, i);
    }

    public QueryNode getChild(int i) {
        return (QueryNode)jjtGetChild(i);
    }

    public int getNumChildren() {
        return jjtGetNumChildren();
    }

    public String getText() {
        return text;
    }

    public String toString() {
        // id indexes the generated table of node names, giving output such as a name followed by
        // the text in parentheses.
        return QueryParserTreeConstants.jjtNodeName[id] + "(" + text + ")";
    }

    public void dump(String prefix) {
        System.out.println(prefix + toString());
        // Null child slots are skipped.
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                QueryNode n = (QueryNode)children[i];
                if (n != null) {
                    n.dump(prefix + " ");
                }
            }
        }
    }

    public void accept() throws ParseException {
        for (int i = 0, n = getNumChildren(); i < n; i++)
            getChild(i).accept();
    }

    public void toSQL(StringBuffer buffer) {
        for (int i = 0, n = getNumChildren(); i < n; i++)
            getChild(i).toSQL(buffer);
    }

    /**
     * The delimiter goes only between children, so three children joined with "," give "a,b,c".
     */
    public final void toSQL(StringBuffer buffer, String delim) {
        for (int i = 0, n = getNumChildren(); i < n; i++) {
            getChild(i).toSQL(buffer);
            if (i != n-1)
                buffer.append(delim);
        }
    }

    /**
     * Each call builds a new buffer, so repeated calls never add to earlier output.
     */
    public final String toSQL() {
        StringBuffer buffer = new StringBuffer();
        toSQL(buffer);
        return buffer.toString();
    }
}
