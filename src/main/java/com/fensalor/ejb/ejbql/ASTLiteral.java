/*
 * Builds its value from the parser's next token when the node opens, then uses that value for its
 * type and its SQL. Boolean literals are bound as query parameters with no input index, so they
 * appear as ? in the SQL. Numbers and strings are written straight into the SQL text.
 */
package com.fensalor.ejb.ejbql;

/**
 * The literal represent a number, string, or boolean literal.
 */
public class ASTLiteral extends Expression {

    Object literal;

    public ASTLiteral(QueryParser parser, int id) {
        super(parser, id);
    }

    public void jjtOpen() {
        Token token = parser.getToken(1);
        String image = token.image;
        switch (token.kind) {
        case QueryParserConstants.TRUE: // true
            literal = Boolean.TRUE;
            break;
        case QueryParserConstants.FALSE: // false
            literal = Boolean.FALSE;
            break;
        case QueryParserConstants.INTEGER_LITERAL: // integer literal
            {
                String text = image;
                // An l or L suffix forces a Long; without a suffix, a value too large for Integer
                // falls back to Long, so 3000000000 becomes a Long.
                if (text.endsWith("l") || text.endsWith("L"))
                    literal = new Long(text.substring(0, text.length() - 1));
                else {
                    try {
                        literal = new Integer(text);
                    }
                    catch (NumberFormatException e) {
                        literal = new Long(text);
                    }
                }
            }
            break;
        case QueryParserConstants.FLOATING_POINT_LITERAL: // floating point literal
            {
                String text = image;
                // A d or D suffix, or no suffix at all, gives a Double; f or F gives a Float, and
                // the suffix is stripped before parsing.
                if (text.endsWith("d") || text.endsWith("D"))
                    literal = new Double(text.substring(0, text.length() - 1));
                else if (text.endsWith("f") || text.endsWith("F"))
                    literal = new Float(text.substring(0, text.length() - 1));
                else
                    literal = new Double(text);
            }
            break;
        case QueryParserConstants.STRING_LITERAL: // string literal
            // The token image itself is stored and later appended to the SQL as is.
            literal = image;
            break;
        default:
            assert (false);
        }
    }

    public Class getType() {
        return literal.getClass();
    }

    public void accept() throws ParseException {
        if (hasBooleanValue()) {
            // generate a query parameter and set its data to literal
            QueryParameter queryParam = new QueryParameter();
            // paramIndex -1 means no caller argument is read; the value is carried in paramData
            // instead.
            queryParam.flag = 3;
            queryParam.paramIndex = -1;
            queryParam.paramType = literal.getClass();
            queryParam.paramData = literal;
            // add query parameter to output parameter list
            parser.addQueryParameter(queryParam);
        }
    }

    public void toSQL (StringBuffer sql) {
        if (hasBooleanValue())
            sql.append("?");
        else
            sql.append(literal);
    }
}
