package com.fensalor.web.jsp.tree;

import java.io.IOException;

/**
 * Visitor which recursively scans all nodes.
 */
public class Scanner extends Node.Visitor {

    /**
     * Scans the tree starting with the given node
     */
    public void scan(Node n) {
        // IOException is rethrown as InternalError, so scan callers need not declare it.
        try {
            scanNode(n);
        } catch (IOException ex) {
            throw new InternalError();
        }
    }

    /**
     * Order is the node itself, then its attributes, then its children, then the next sibling.
     * This is a depth-first pre-order walk.
     */
    protected void scanNode(Node n) throws IOException {
        while (n != null) {
            n.accept(this);
            for (Node.Attribute attr : n.getAttributes()) {
                scan(attr);
            }
            scan(n.getFirstChild());
            n = n.getNextSibling();
        }
    }
}
