/*
 * Stand-in for the outside EL library's parser (org.operamasks.el.parser, which can't be had). It
 * checks the syntax with com.sun.el.lang.ExpressionBuilder (org.glassfish.web:el-impl:2.2). The
 * "elite keywords" extension of that library is not known here and the flag is ignored.
 */
package org.operamasks.el.parser;

import javax.el.ELException;

import com.sun.el.lang.ExpressionBuilder;
import com.sun.el.parser.AstLiteralExpression;
import com.sun.el.parser.Node;

public class Parser {

    public static ELNode parse(String expression, boolean eliteKeywordsAllow)
            throws ELException {
        Node node = ExpressionBuilder.createNode(expression);
        if (node instanceof AstLiteralExpression)
            return new ELNode.LITERAL(expression);
        return new ELNode(expression);
    }
}
