package com.fensalor.ejb.persistence;

import com.fensalor.deploy.runtime.EJBRelation;
import com.fensalor.deploy.runtime.EJBRelationRole;

public final class CMRJoin {
   
   /** The underlying EJBRelation. */
   public EJBRelation relation;
   
   /**
    * The foreign keys stored in the join table, with field names prefixed
    * by the name of the related abstract schema.
    */
   public ForeignKey source;
   public ForeignKey sink;
   
   /** The name of the join table. */
   public String joinTableName;
   
   /** Whether to automatically create the join table. */
   public boolean autoCreateJoinTable;
   
   /** Whether to automatically drop the join table. */
   public boolean autoDropJoinTable;
   
   public CMRJoin(EJBRelation relation) 
   {
      this.relation = relation;
      
      EJBRelationRole role = relation.getSource();
      AbstractSchema schema = role.getSourceEJB().getAbstractSchema();
      // Key fields in the join table are prefixed with the schema name so that the two sides
      // cannot clash. For example, schema "Order" with key field "id" gives "Order_id".
      source = new ForeignKey(role, schema.name + '_');
      
      role = relation.getSink();
      schema = role.getSourceEJB().getAbstractSchema();
      sink = new ForeignKey(role, schema.name + '_');
      
      joinTableName = relation.getJoinTableName();
      // The default name joins source schema, source cmr-field, sink schema and sink cmr-field
      // with underscores, skipping absent cmr-field names, e.g. "Order_items_Item". A generated
      // table is always auto-created and auto-dropped; a named table uses the relation's own
      // flags.
      if(joinTableName == null || joinTableName.length() == 0) {
         EJBRelationRole source = relation.getSource();
         EJBRelationRole sink = relation.getSink();
         
         StringBuilder buf = new StringBuilder();
         buf.append(source.getSourceEJB().getAbstractSchema().getName());
         if(source.getCMRFieldName() != null) {
            buf.append('_').append(source.getCMRFieldName());
         }
         buf.append('_').append(sink.getSourceEJB().getAbstractSchema().getName());
         if(sink.getCMRFieldName() != null) {
            buf.append('_').append(sink.getCMRFieldName());
         }
         joinTableName = buf.toString();
         
         autoCreateJoinTable = true;
         autoDropJoinTable = true;
      } else {
         autoCreateJoinTable = relation.getAutoCreateJoinTable();
         autoDropJoinTable = relation.getAutoDropJoinTable();
      }
   }
   
   public String getJoinTableName()
   {
      return joinTableName;
   }
}
