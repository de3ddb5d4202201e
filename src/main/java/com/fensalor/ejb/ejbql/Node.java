package com.fensalor.ejb.ejbql;

/**
 * A node of the EJB-QL syntax tree, as the tree builder sees it.
 */
public interface Node {

  /** Called after the node has become the current node. */
  void jjtOpen();

  /** Called after all the child nodes have been added. */
  void jjtClose();

  void jjtSetParent(Node n);
  Node jjtGetParent();

  /** Adds n as the child at index i. */
  void jjtAddChild(Node n, int i);

  Node jjtGetChild(int i);

  int jjtGetNumChildren();
}
