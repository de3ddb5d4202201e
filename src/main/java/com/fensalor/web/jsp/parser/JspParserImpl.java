package com.fensalor.web.jsp.parser;

import com.fensalor.web.jsp.tree.Node;

import java.io.IOException;
import java.net.URL;

/**
 * A parser of one syntax (standard or XML) that feeds a TreeMaker.
 */
interface JspParserImpl {

    /**
     * Parses a page into the tree maker's root node.
     */
    void parse(URL url, String file) throws IOException;

    /**
     * Parses an included file into the tree below parent.
     */
    void parseInclude(URL url, String file, Node parent) throws IOException;
}
