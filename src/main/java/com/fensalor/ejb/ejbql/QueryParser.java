/*
 * Turns a query's EJB-QL into SQL in three passes over one syntax tree. A recursive-descent
 * grammar reads tokens through a lazily filled lookahead chain and builds nodes on the jjtree
 * stack. The root's accept then resolves names against the parser's scope and the module's
 * abstract schemas, with the nodes reporting input parameters through addQueryParameter. Finally
 * the clauses write SQL into one buffer, and the nodes call back into the parser for the scope,
 * schemas and table aliases. parse resets all per-query state first, so the same parser can run
 * again.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.deploy.runtime.EJBModel;
import com.fensalor.deploy.runtime.EntityBeanModel;
import com.fensalor.ejb.persistence.AbstractSchema;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an EJB-QL query (EJB 2.1) into its syntax tree, checks it against the abstract
 * schemas of the declaring bean's module, and makes the SQL and the parameter list of the
 * query. The tokens come from QueryParserTokenManager and the tree is built on
 * JJTQueryParserState, the way a JJTree parser does it.
 */
public class QueryParser implements QueryParserTreeConstants, QueryParserConstants {

    /**
     * Node stack: open pushes a node scope, and closing a node pops the nodes built since then as
     * its children.
     */
    protected JJTQueryParserState jjtree = new JJTQueryParserState();

    private EntityBeanModel model;
    private Query query;
    private QueryParserTokenManager token_source;
    /** The last token consumed; its next ones are the lookahead. */
    private Token token;
    private Scope scope;
    /**
     * Counter behind the t1, t2, ... table aliases; parse sets it back to zero.
     */
    private int aliasCount;
    /**
     * Filled in call order by addQueryParameter while the tree is accepted, and copied into the
     * query at the end of parse.
     */
    private List<QueryParameter> parameters = new ArrayList<QueryParameter>();

    public QueryParser(EntityBeanModel model, Query query) {
        this.model = model;
        this.query = query;
    }

    /**
     * Sets the query's SQL and parameters from its EJB-QL.
     */
    public void parse() throws ParseException {
        token_source = new QueryParserTokenManager
            (new ASCII_CharStream(new StringReader(query.ejbql), 1, 1));
        // An empty token stands for the last consumed token before any input is read; real tokens
        // hang off its next chain.
        token = new Token();
        jjtree.reset();
        // A fresh scope for this query; the FROM declarations add their variables to it during
        // accept.
        scope = new Scope(this, null);
        aliasCount = 0;
        parameters.clear();

        ASTStart start;
        try {
            start = Start();
        } catch (TokenMgrError e) {
            throw new ParseException(e.getMessage());
        }
        // Accepting the whole tree must come before any toSQL: it resolves names against the scope
        // and registers the parameters that the SQL's placeholders stand for.
        start.accept();

        ASTSelectClause select = start.getSelectClause();
        StringBuffer sql = new StringBuffer();
        select.toSQL(sql);
        StringBuffer tables = new StringBuffer();
        StringBuffer joins = new StringBuffer();
        // FROM can only be written after accept, since accept is what adds the range and join
        // variables to the scope.
        scope.generateTableJoins(tables, joins);
        sql.append(" FROM ").append(tables);
        ASTWhereClause where = start.getWhereClause();
        // WHERE appears when there are join conditions, a where clause, or both.
        if (joins.length() > 0 || where != null) {
            sql.append(" WHERE ");
            sql.append(joins);
            if (where != null) {
                if (joins.length() > 0) {
                    // The user's condition is parenthesised after the joins because it may have a
                    // top-level OR: joins J and condition a OR b give "J AND (a OR b)", not "J AND
                    // a OR b".
                    sql.append(" AND (");
                    where.toSQL(sql);
                    sql.append(")");
                } else {
                    where.toSQL(sql);
                }
            }
        }
        ASTOrderByClause orderBy = start.getOrderByClause();
        if (orderBy != null)
            orderBy.toSQL(sql);
        select.fixup(sql);

        query.sql = sql.toString();
        // The parameter array keeps the order in which addQueryParameter was called.
        query.parameters = parameters.toArray(new QueryParameter[parameters.size()]);
    }

    // -- What the nodes ask of the parser --

    public Query getQuery() {
        return query;
    }

    Scope getScope() {
        return scope;
    }

    public EntityBeanModel getDeclaringEJB() {
        return model;
    }

    /**
     * The schema of the entity bean of the declaring bean's module whose abstract schema name is
     * the given one.
     */
    public AbstractSchema getAbstractSchema(String name) throws ParseException {
        // Only the beans of the declaring bean's own module are searched; the first entity whose
        // name matches and that has a schema wins, and no match raises ParseException.
        EJBModel[] ejbs = model.getModule().getEjbList();
        for (int i = 0; i < ejbs.length; i++) {
            if (ejbs[i] instanceof EntityBeanModel) {
                EntityBeanModel entity = (EntityBeanModel)ejbs[i];
                if (name.equals(entity.getAbstractSchemaName()) && entity.getAbstractSchema() != null)
                    return entity.getAbstractSchema();
            }
        }
        throw new ParseException("Abstract schema '" + name + "' not found");
    }

    void addQueryParameter(QueryParameter param) {
        parameters.add(param);
    }

    String nextIdentificationVarAlias() {
        // Pre-increment, so the first alias of each parse is t1, then t2.
        return "t" + (++aliasCount);
    }

    /**
     * Removes the quotes around a quoted text and undoubles the quotes inside it.
     */
    public static String dequoteStringLiteral(String image, char quote) {
        // image still holds its opening and closing quote, so the first and last characters are
        // dropped.
        String body = image.substring(1, image.length() - 1);
        String two = new String(new char[] { quote, quote });
        StringBuffer buf = new StringBuffer();
        int from = 0;
        // Each doubled quote keeps its first character: body it''s finds the pair at 2, appends
        // "it'", resumes at 4 and ends with "s", giving it's.
        for (int i; (i = body.indexOf(two, from)) >= 0; from = i + 2)
            buf.append(body, from, i + 1);
        buf.append(body.substring(from));
        return buf.toString();
    }

    // -- Tokens --

    /**
     * The token i places ahead: 0 is the last one consumed, 1 the next.
     */
    public final Token getToken(int index) {
        Token t = token;
        // Tokens are fetched only when first looked at and then kept on the next chain, so
        // lookahead of any depth never loses input.
        for (int i = 0; i < index; i++) {
            if (t.next == null)
                t.next = token_source.getNextToken();
            t = t.next;
        }
        return t;
    }

    private int kind(int index) {
        return getToken(index).kind;
    }

    private Token consume(int kind) throws ParseException {
        Token t = getToken(1);
        // On a mismatch the message names the token found and its position, with the expected
        // token's image.
        if (t.kind != kind)
            throw error(tokenImage[kind]);
        // Moving token forward is what consumes; lookahead alone never moves it.
        token = t;
        return t;
    }

    private ParseException error(String expected) {
        Token t = getToken(1);
        return new ParseException
            ("Encountered " + (t.kind == EOF ? tokenImage[EOF] : "\"" + t.image + "\"") +
             " at line " + t.beginLine + ", column " + t.beginColumn +
             ". Was expecting " + expected + ".");
    }

    private void open(QueryNode n) {
        jjtree.openNodeScope(n);
    }

    private void close(QueryNode n) {
        // Closing with true keeps the node and gives it every node pushed since its open as
        // children.
        jjtree.closeNodeScope(n, true);
    }

    // -- The grammar --

    // Start := SelectClause FromClause [WhereClause] [OrderByClause] EOF
    private ASTStart Start() throws ParseException {
        ASTStart n = new ASTStart(this, JJTSTART);
        open(n);
        SelectClause();
        FromClause();
        // WHERE can only come before ORDER BY, and each clause is tried once.
        if (kind(1) == WHERE)
            WhereClause();
        if (kind(1) == ORDER_BY)
            OrderByClause();
        // Any token left over is an error; a WHERE or ORDER BY found here comes after a clause
        // that can no longer take it, such as WHERE after ORDER BY, so only the end is named as
        // expected.
        if (kind(1) != EOF)
            throw error(kind(1) == WHERE || kind(1) == ORDER_BY ? "<EOF>" : "\",\", WHERE, ORDER BY or <EOF>");
        close(n);
        return (ASTStart)jjtree.rootNode();
    }

    // SelectClause := SELECT [DISTINCT] (OBJECT "(" IdentVar ")" | Aggregate | Path)
    private void SelectClause() throws ParseException {
        ASTSelectClause n = new ASTSelectClause(this, JJTSELECTCLAUSE);
        open(n);
        consume(SELECT);
        // DISTINCT is kept as a flag on the node, not as a child.
        if (kind(1) == DISTINCT) {
            consume(DISTINCT);
            n.distinct = true;
        }
        switch (kind(1)) {
        case OBJECT:
            consume(OBJECT);
            consume(LPAREN);
            IdentificationVariable();
            consume(RPAREN);
            break;
        case AVG: case MAX: case MIN: case SUM: case COUNT:
            AggregateExpression();
            break;
        // A bare identifier must still be a path; without a dot, consume(DOT) fails.
        case IDENTIFIER:
            PathExpression();
            break;
        default:
            throw error("OBJECT, an aggregate function or a path expression");
        }
        close(n);
    }

    // Aggregate := (AVG|MAX|MIN|SUM|COUNT) "(" [DISTINCT] (Path | IdentVar) ")"
    private void AggregateExpression() throws ParseException {
        boolean count = kind(1) == COUNT;
        // COUNT builds an ASTCountExpression, which the variable type shows is an
        // ASTAggregateExpression, so the DISTINCT handling below serves all five functions.
        ASTAggregateExpression n = count ? new ASTCountExpression(this, JJTCOUNTEXPRESSION)
                                         : new ASTAggregateExpression(this, JJTAGGREGATEEXPRESSION);
        open(n);
        // Consumes whichever function keyword the caller saw.
        consume(kind(1));
        consume(LPAREN);
        if (kind(1) == DISTINCT) {
            consume(DISTINCT);
            n.distinct = true;
        }
        // Two tokens of lookahead: an identifier followed by a dot is a path, and a bare
        // identifier is allowed only inside COUNT, so COUNT(o) parses while SUM(o) fails here.
        if (kind(1) == IDENTIFIER && kind(2) == DOT)
            PathExpression();
        else if (count && kind(1) == IDENTIFIER)
            IdentificationVariable();
        else
            throw error("a path expression");
        consume(RPAREN);
        close(n);
    }

    // FromClause := FROM Decl ("," Decl)*
    private void FromClause() throws ParseException {
        ASTFromClause n = new ASTFromClause(this, JJTFROMCLAUSE);
        open(n);
        consume(FROM);
        Declaration();
        while (kind(1) == COMMA) {
            consume(COMMA);
            Declaration();
        }
        close(n);
    }

    // Decl := SchemaName [AS] IDENT | IN "(" Path ")" [AS] IDENT
    private void Declaration() throws ParseException {
        // IN starts a collection member declaration; an identifier starts a range variable
        // declaration such as Order AS o.
        if (kind(1) == IN) {
            ASTCollectionMemberDecl n = new ASTCollectionMemberDecl(this, JJTCOLLECTIONMEMBERDECL);
            open(n);
            consume(IN);
            consume(LPAREN);
            PathExpression();
            consume(RPAREN);
            if (kind(1) == AS)
                consume(AS);
            // The variable name is kept on the node as a string, not as a child.
            n.identifier = consume(IDENTIFIER).image;
            close(n);
        } else if (kind(1) == IDENTIFIER) {
            ASTRangeVariableDecl n = new ASTRangeVariableDecl(this, JJTRANGEVARIABLEDECL);
            open(n);
            // The schema name becomes the range declaration's only child node.
            ASTAbstractSchemaName name = new ASTAbstractSchemaName(this, JJTABSTRACTSCHEMANAME);
            open(name);
            consume(IDENTIFIER);
            close(name);
            if (kind(1) == AS)
                consume(AS);
            n.identifier = consume(IDENTIFIER).image;
            close(n);
        } else {
            throw error("an abstract schema name or IN");
        }
    }

    // Where := WHERE CondExpr
    private void WhereClause() throws ParseException {
        ASTWhereClause n = new ASTWhereClause(this, JJTWHERECLAUSE);
        open(n);
        consume(WHERE);
        ConditionalExpression();
        close(n);
    }

    // CondExpr := Term (OR Term)*, a node only for more than one term
    private void ConditionalExpression() throws ParseException {
        ASTOrExpression n = new ASTOrExpression(this, JJTOREXPRESSION);
        open(n);
        ConditionalTerm();
        while (kind(1) == OR) {
            consume(OR);
            ConditionalTerm();
        }
        // The OR node is kept only when at least two terms were built; a single term stays on the
        // stack unwrapped, so "a = 1" yields no OR node.
        jjtree.closeNodeScope(n, jjtree.nodeArity() > 1);
    }

    // Term := Factor (AND Factor)*
    private void ConditionalTerm() throws ParseException {
        ASTAndExpression n = new ASTAndExpression(this, JJTANDEXPRESSION);
        open(n);
        ConditionalFactor();
        while (kind(1) == AND) {
            consume(AND);
            ConditionalFactor();
        }
        // As for OR: one factor alone gets no AND node.
        jjtree.closeNodeScope(n, jjtree.nodeArity() > 1);
    }

    // Factor := [NOT] Primary
    private void ConditionalFactor() throws ParseException {
        if (kind(1) == NOT) {
            // A NOT node wraps exactly one primary.
            ASTNotExpression n = new ASTNotExpression(this, JJTNOTEXPRESSION);
            open(n);
            consume(NOT);
            ConditionalPrimary();
            close(n);
        } else {
            ConditionalPrimary();
        }
    }

    // Primary := "(" CondExpr ")" | Simple
    private void ConditionalPrimary() throws ParseException {
        // A leading parenthesis is ambiguous: "(a + 1) > 2" opens an arithmetic operand while "(a
        // > 1 OR b < 2)" opens a condition, so the token after the matching parenthesis decides.
        if (kind(1) == LPAREN && !isArithmeticParenthesis()) {
            consume(LPAREN);
            ConditionalExpression();
            consume(RPAREN);
        } else {
            SimpleConditionalExpression();
        }
    }

    /**
     * Whether the parenthesis ahead opens an arithmetic operand rather than a condition: what
     * follows its closing parenthesis continues an operand or starts a comparison.
     */
    private boolean isArithmeticParenthesis() {
        // Nesting is counted from the parenthesis at position 1, so depth first returns to zero at
        // its own closing parenthesis.
        int depth = 0;
        for (int i = 1; ; i++) {
            int k = kind(i);
            if (k == EOF)
                return false;
            if (k == LPAREN) {
                depth++;
            } else if (k == RPAREN && --depth == 0) {
                // An operator or a comparison word after the closing parenthesis means it held an
                // operand; AND, OR, another closing parenthesis or the end mean a condition.
                switch (kind(i + 1)) {
                case PLUS: case MINUS: case TIMES: case DIVIDE:
                case EQ: case NE: case LT: case LE: case GT: case GE:
                case BETWEEN: case LIKE: case IN: case IS: case MEMBER: case NOT:
                    return true;
                default:
                    return false;
                }
            }
        }
    }

    // Simple := Arith ( [NOT] BETWEEN Arith AND Arith | [NOT] LIKE pattern [ESCAPE str]
    //                 | [NOT] IN "(" values ")" | [NOT] MEMBER [OF] Path
    //                 | IS [NOT] (NULL | EMPTY) | op Arith )
    private void SimpleConditionalExpression() throws ParseException {
        // The first operand is parsed before the kind of condition is known; each branch below
        // then claims it through the arity of the node it closes.
        ArithmeticExpression();
        boolean not = false;
        // The node opens after its first operand, so its text is the operator; it then takes
        // that operand as its first child.
        switch (kind(1)) {
        case EQ: case NE: case LT: case LE: case GT: case GE: {
            ASTComparisonExpression n = new ASTComparisonExpression(this, JJTCOMPARISONEXPRESSION);
            open(n);
            consume(kind(1));
            ArithmeticExpression();
            // Arity 2 takes the left operand, parsed before open, and the right one.
            jjtree.closeNodeScope(n, 2);
            return;
        }
        case IS: {
            consume(IS);
            // In the IS form NOT follows IS; in the other forms it precedes the keyword.
            if (kind(1) == NOT) {
                consume(NOT);
                not = true;
            }
            if (kind(1) == NULL) {
                ASTIsNullExpression n = new ASTIsNullExpression(this, JJTISNULLEXPRESSION);
                open(n);
                consume(NULL);
                n.not = not;
                // Arity 1: the operand tested for null is the only child.
                jjtree.closeNodeScope(n, 1);
            } else if (kind(1) == EMPTY) {
                ASTIsEmptyExpression n = new ASTIsEmptyExpression(this, JJTISEMPTYEXPRESSION);
                open(n);
                consume(EMPTY);
                n.not = not;
                jjtree.closeNodeScope(n, 1);
            } else {
                throw error("NULL or EMPTY");
            }
            return;
        }
        case NOT:
            // A NOT here must be followed by BETWEEN, LIKE, IN or MEMBER, which the second switch
            // enforces.
            consume(NOT);
            not = true;
            break;
        default:
            break;
        }
        switch (kind(1)) {
        case BETWEEN: {
            ASTBetweenExpression n = new ASTBetweenExpression(this, JJTBETWEENEXPRESSION);
            open(n);
            n.not = not;
            consume(BETWEEN);
            ArithmeticExpression();
            consume(AND);
            ArithmeticExpression();
            // Arity 3 gathers the tested value and both bounds, the order ASTBetweenExpression
            // reads them in.
            jjtree.closeNodeScope(n, 3);
            break;
        }
        case LIKE: {
            ASTLikeExpression n = new ASTLikeExpression(this, JJTLIKEEXPRESSION);
            open(n);
            n.not = not;
            consume(LIKE);
            if (kind(1) == STRING_LITERAL)
                StringLiteral();
            else if (kind(1) == INPUT_PARAMETER)
                InputParameter();
            else
                throw error("a string literal or an input parameter");
            // The pattern is always the second child; an ESCAPE character is stored in a field
            // instead, so the arity stays 2.
            int arity = 2;
            if (kind(1) == ESCAPE) {
                consume(ESCAPE);
                // The literal is unquoted before its length is checked, so '!' gives one character
                // while '' or 'ab' fail.
                String escape = dequoteStringLiteral(consume(STRING_LITERAL).image, '\'');
                if (escape.length() != 1)
                    throw new ParseException("The ESCAPE character must be a single character");
                n.escape = escape.charAt(0);
            }
            jjtree.closeNodeScope(n, arity);
            break;
        }
        case IN: {
            ASTInExpression n = new ASTInExpression(this, JJTINEXPRESSION);
            open(n);
            n.not = not;
            consume(IN);
            // The items are grouped under one value list node, so the IN node needs only arity 2:
            // the operand and the list.
            ASTValueList list = new ASTValueList(this, JJTVALUELIST);
            consume(LPAREN);
            open(list);
            InItem();
            while (kind(1) == COMMA) {
                consume(COMMA);
                InItem();
            }
            close(list);
            consume(RPAREN);
            jjtree.closeNodeScope(n, 2);
            break;
        }
        case MEMBER: {
            ASTMemberOfExpression n = new ASTMemberOfExpression(this, JJTMEMBEROFEXPRESSION);
            open(n);
            n.not = not;
            consume(MEMBER);
            // OF is optional, so "x MEMBER o.items" also parses.
            if (kind(1) == OF)
                consume(OF);
            PathExpression();
            jjtree.closeNodeScope(n, 2);
            break;
        }
        default:
            // The expected list depends on whether NOT was read, since IS cannot follow it.
            throw error(not ? "BETWEEN, LIKE, IN or MEMBER"
                            : "a comparison operator, BETWEEN, LIKE, IN, MEMBER or IS");
        }
    }

    // InItem := Literal | StringLiteral | InputParam
    private void InItem() throws ParseException {
        // Only string and numeric literals and input parameters may appear in an IN list; TRUE,
        // FALSE and paths fail here.
        switch (kind(1)) {
        case STRING_LITERAL:
            StringLiteral();
            break;
        case INTEGER_LITERAL: case FLOATING_POINT_LITERAL:
            Literal();
            break;
        case INPUT_PARAMETER:
            InputParameter();
            break;
        default:
            throw error("a literal or an input parameter");
        }
    }

    // Arith := Term2 ((+|-) Term2)*
    private void ArithmeticExpression() throws ParseException {
        ArithmeticTerm();
        // Each + or - node opens after its left operand and closes with arity 2, building a
        // left-leaning tree: a - b - c becomes (a - b) - c.
        while (kind(1) == PLUS || kind(1) == MINUS) {
            ASTArithmeticExpression n = new ASTArithmeticExpression(this, JJTARITHMETICEXPRESSION);
            open(n);
            consume(kind(1));
            ArithmeticTerm();
            jjtree.closeNodeScope(n, 2);
        }
    }

    // Term2 := Fac ((*|/) Fac)*
    private void ArithmeticTerm() throws ParseException {
        // A whole term is parsed before a + or - node closes, so a + b * c groups as a + (b * c).
        ArithmeticFactor();
        while (kind(1) == TIMES || kind(1) == DIVIDE) {
            ASTArithmeticExpression n = new ASTArithmeticExpression(this, JJTARITHMETICEXPRESSION);
            open(n);
            consume(kind(1));
            ArithmeticFactor();
            jjtree.closeNodeScope(n, 2);
        }
    }

    // Fac := [(+|-)] Prim
    private void ArithmeticFactor() throws ParseException {
        if (kind(1) == PLUS || kind(1) == MINUS) {
            ASTUnaryExpression n = new ASTUnaryExpression(this, JJTUNARYEXPRESSION);
            open(n);
            // The sign is its own child node, placed before the operand.
            ASTUnaryOperator op = new ASTUnaryOperator(this, JJTUNARYOPERATOR);
            open(op);
            consume(kind(1));
            close(op);
            ArithmeticPrimary();
            close(n);
        } else {
            ArithmeticPrimary();
        }
    }

    // Prim := Path | IdentVar | Literal | StringLiteral | InputParam | "(" Arith ")"
    //       | IDENT "(" args ")" | Aggregate
    private void ArithmeticPrimary() throws ParseException {
        switch (kind(1)) {
        case IDENTIFIER:
            // The second token separates a path (dot), a function call (parenthesis) and a bare
            // variable.
            if (kind(2) == DOT)
                PathExpression();
            else if (kind(2) == LPAREN)
                FunctionalExpression();
            else
                IdentificationVariable();
            break;
        case INTEGER_LITERAL: case FLOATING_POINT_LITERAL: case TRUE: case FALSE:
            Literal();
            break;
        case STRING_LITERAL:
            StringLiteral();
            break;
        case INPUT_PARAMETER:
            InputParameter();
            break;
        case LPAREN:
            // Parentheses group arithmetic without adding a node.
            consume(LPAREN);
            ArithmeticExpression();
            consume(RPAREN);
            break;
        case AVG: case MAX: case MIN: case SUM: case COUNT:
            AggregateExpression();
            break;
        default:
            throw error("a path expression, a literal, an input parameter or \"(\"");
        }
    }

    // IDENT "(" [Arith ("," Arith)*] ")"
    private void FunctionalExpression() throws ParseException {
        ASTFunctionalExpression n = new ASTFunctionalExpression(this, JJTFUNCTIONALEXPRESSION);
        // The name is checked before the node is opened, so an unknown function fails with its
        // position and no function node is pushed.
        n.function = Function.lookupFunction(getToken(1).image);
        if (n.function == null)
            throw new ParseException
                ("Unknown function '" + getToken(1).image + "' at line " +
                 getToken(1).beginLine + ", column " + getToken(1).beginColumn);
        open(n);
        consume(IDENTIFIER);
        consume(LPAREN);
        // An empty argument list is allowed; each argument becomes a child.
        if (kind(1) != RPAREN) {
            ArithmeticExpression();
            while (kind(1) == COMMA) {
                consume(COMMA);
                ArithmeticExpression();
            }
        }
        consume(RPAREN);
        close(n);
    }

    // Path := IDENT ("." IDENT)+
    private void PathExpression() throws ParseException {
        ASTPathExpression n = new ASTPathExpression(this, JJTPATHEXPRESSION);
        open(n);
        IdentificationVariable();
        // At least one field is required, so a path is a variable followed by one or more field
        // nodes.
        do {
            consume(DOT);
            ASTField field = new ASTField(this, JJTFIELD);
            open(field);
            consume(IDENTIFIER);
            close(field);
        } while (kind(1) == DOT);
        close(n);
    }

    private void IdentificationVariable() throws ParseException {
        ASTIdentificationVar n = new ASTIdentificationVar(this, JJTIDENTIFICATIONVAR);
        open(n);
        consume(IDENTIFIER);
        close(n);
    }

    private void Literal() throws ParseException {
        ASTLiteral n = new ASTLiteral(this, JJTLITERAL);
        open(n);
        // Consumes whichever literal token the caller matched.
        consume(kind(1));
        close(n);
    }

    private void StringLiteral() throws ParseException {
        ASTStringLiteral n = new ASTStringLiteral(this, JJTSTRINGLITERAL);
        open(n);
        consume(STRING_LITERAL);
        close(n);
    }

    private void InputParameter() throws ParseException {
        ASTInputParam n = new ASTInputParam(this, JJTINPUTPARAM);
        open(n);
        consume(INPUT_PARAMETER);
        close(n);
    }

    // OrderBy := ORDER_BY Item ("," Item)*
    private void OrderByClause() throws ParseException {
        ASTOrderByClause n = new ASTOrderByClause(this, JJTORDERBYCLAUSE);
        open(n);
        consume(ORDER_BY);
        OrderByItem();
        while (kind(1) == COMMA) {
            consume(COMMA);
            OrderByItem();
        }
        close(n);
    }

    // Item := Path [ASC|DESC]
    private void OrderByItem() throws ParseException {
        ASTOrderByItem n = new ASTOrderByItem(this, JJTORDERBYITEM);
        open(n);
        PathExpression();
        // ASC or DESC is upper-cased onto the node; without either, order is not set here.
        if (kind(1) == ASC || kind(1) == DESC)
            n.order = consume(kind(1)).image.toUpperCase();
        close(n);
    }
}
