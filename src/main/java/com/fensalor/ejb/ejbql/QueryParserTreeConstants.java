/*
 * Numbers the node kinds of the EJB-QL syntax tree and names each one, with jjtNodeName indexed by
 * the id; for example, jjtNodeName[JJTWHERECLAUSE] is WhereClause.
 */
package com.fensalor.ejb.ejbql;

/**
 * Node ids of the EJB-QL syntax tree, and their names.
 */
public interface QueryParserTreeConstants {
  /**
   * The ids run from 0 to 31 without gaps, matching the 32 names below one to one.
   */
  int JJTSTART = 0;
  int JJTSELECTCLAUSE = 1;
  int JJTFROMCLAUSE = 2;
  int JJTRANGEVARIABLEDECL = 3;
  int JJTABSTRACTSCHEMANAME = 4;
  int JJTCOLLECTIONMEMBERDECL = 5;
  int JJTWHERECLAUSE = 6;
  int JJTOREXPRESSION = 7;
  int JJTANDEXPRESSION = 8;
  int JJTNOTEXPRESSION = 9;
  int JJTCOMPARISONEXPRESSION = 10;
  int JJTBETWEENEXPRESSION = 11;
  int JJTLIKEEXPRESSION = 12;
  int JJTINEXPRESSION = 13;
  int JJTVALUELIST = 14;
  int JJTMEMBEROFEXPRESSION = 15;
  int JJTISNULLEXPRESSION = 16;
  int JJTISEMPTYEXPRESSION = 17;
  int JJTARITHMETICEXPRESSION = 18;
  int JJTUNARYEXPRESSION = 19;
  int JJTUNARYOPERATOR = 20;
  int JJTPATHEXPRESSION = 21;
  int JJTIDENTIFICATIONVAR = 22;
  int JJTFIELD = 23;
  int JJTLITERAL = 24;
  int JJTSTRINGLITERAL = 25;
  int JJTINPUTPARAM = 26;
  int JJTFUNCTIONALEXPRESSION = 27;
  int JJTAGGREGATEEXPRESSION = 28;
  int JJTCOUNTEXPRESSION = 29;
  int JJTORDERBYCLAUSE = 30;
  int JJTORDERBYITEM = 31;

  /**
   * The names must stay in id order: inserting a node kind shifts every later id and its name
   * together, and a mismatch would print the wrong name for a node.
   */
  String[] jjtNodeName = {
    "Start", "SelectClause", "FromClause", "RangeVariableDecl", "AbstractSchemaName",
    "CollectionMemberDecl", "WhereClause", "OrExpression", "AndExpression", "NotExpression",
    "ComparisonExpression", "BetweenExpression", "LikeExpression", "InExpression", "ValueList",
    "MemberOfExpression", "IsNullExpression", "IsEmptyExpression", "ArithmeticExpression",
    "UnaryExpression", "UnaryOperator", "PathExpression", "IdentificationVar", "Field", "Literal",
    "StringLiteral", "InputParam", "FunctionalExpression", "AggregateExpression", "CountExpression",
    "OrderByClause", "OrderByItem",
  };
}
