/*
 * Reads one finder element, made of an optional description, an EJB method and an SQL clause in
 * that order. The no-arg constructor leaves both fields null until readXml is called.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

public class FinderConfig {
	private EJBMethod method;
	private String sqlClause;
	
	public FinderConfig() {
	}
	
	public FinderConfig(XmlReader reader) throws IOException, ScanException { 
		readXml(reader);
	}
	
	public EJBMethod getMethod() {
		return method;
	}

	public String getSQLClause() {
		return sqlClause;
	}

	public void readXml(XmlReader reader) throws IOException, ScanException {
		reader.takeStart("finder");
		reader.peekLeaf("description");
		method = new EJBMethod(reader);
		sqlClause = reader.takeLeaf("sql-clause");
		reader.takeEnd("finder");
	}
}
