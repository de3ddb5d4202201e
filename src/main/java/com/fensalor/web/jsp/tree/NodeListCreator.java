/*
 * Gathers tree nodes into a caller's list during a Scanner walk; visitNode adds each visited node
 * whose type equals expectedType, keeping every node when that is -1.
 */
package com.fensalor.web.jsp.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NodeListCreator extends Scanner {

    private List<Node> nodeList;
    private int expectedType;

    public NodeListCreator(List<Node> nodeList, int expectedType) {
        this.nodeList = nodeList;
        this.expectedType = expectedType;
    }

    public static List<Node> makeNodeList(Node fromNode) {
        List<Node> list = new ArrayList<Node>();
        // The walk also covers fromNode's later siblings, not only its subtree.
        new NodeListCreator(list, -1).scan(fromNode);
        return list;
    }

    public void visitNode(Node n) throws IOException {
        if (expectedType == -1
                || expectedType == n.getType()) {
            nodeList.add(n);
        }
    }
}
