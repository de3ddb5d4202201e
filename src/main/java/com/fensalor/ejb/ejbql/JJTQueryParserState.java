/*
 * Holds the node stack used while the parse tree is built. Nodes are pushed as they are completed.
 * A second stack saves the enclosing scope's mark each time a node opens, and mk marks where the
 * current node's children start. Each openNodeScope must be followed by exactly one closeNodeScope
 * or clearNodeScope, since each of these pops one saved mark.
 */
package com.fensalor.ejb.ejbql;

import java.util.Stack;

class JJTQueryParserState {
    private Stack nodes;
    private Stack marks;

    private int sp;        // number of nodes on stack
    private int mk;        // current mark
    /**
     * Records whether the last closeNodeScope built a node.
     */
    private boolean node_created;

    JJTQueryParserState() {
        nodes = new Stack();
        marks = new Stack();
        sp = 0;
        mk = 0;
    }

    boolean nodeCreated() {
        return node_created;
    }

    void reset() {
        nodes.removeAllElements();
        marks.removeAllElements();
        sp = 0;
        mk = 0;
    }

    Node rootNode() {
        // The root is the bottom element, the first node pushed.
        return (Node)nodes.elementAt(0);
    }

    void pushNode(Node n) {
        nodes.push(n);
        ++sp;
    }

    Node popNode() {
        // Dropping below the mark means leaving the current scope's children, so the enclosing
        // scope's mark is restored.
        if (--sp < mk) {
            mk = ((Integer)marks.pop()).intValue();
        }
        return (Node)nodes.pop();
    }

    Node peekNode() {
        return (Node)nodes.peek();
    }

    int nodeArity() {
        // Number of nodes pushed since the current scope opened, which is the number of children a
        // conditional close will take.
        return sp - mk;
    }


    void clearNodeScope(Node n) {
        // Discards every child of the scope before restoring the enclosing mark.
        while (sp > mk) {
            popNode();
        }
        mk = ((Integer)marks.pop()).intValue();
    }


    void openNodeScope(Node n) {
        marks.push(new Integer(mk));
        mk = sp;
        n.jjtOpen();
    }


    void closeNodeScope(Node n, int num) {
        mk = ((Integer)marks.pop()).intValue();
        // Children come off the stack last-first, so they are stored from index num-1 down to 0,
        // which keeps parse order; with num 2, the first pop fills index 1.
        while (num-- > 0) {
            Node c = popNode();
            c.jjtSetParent(n);
            n.jjtAddChild(c, num);
        }
        n.jjtClose();
        pushNode(n);
        node_created = true;
    }


    /**
     * When condition is false, no node is built and the scope's children stay on the stack for the
     * enclosing node.
     */
    void closeNodeScope(Node n, boolean condition) {
        if (condition) {
            int a = nodeArity();
            mk = ((Integer)marks.pop()).intValue();
            while (a-- > 0) {
                Node c = popNode();
                c.jjtSetParent(n);
                n.jjtAddChild(c, a);
            }
            n.jjtClose();
            pushNode(n);
            node_created = true;
        } else {
            mk = ((Integer)marks.pop()).intValue();
            node_created = false;
        }
    }
}
