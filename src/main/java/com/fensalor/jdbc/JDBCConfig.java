package com.fensalor.jdbc;

import com.fensalor.util.Utils;
import com.fensalor.xml.parser.Resolver;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * JDBC container global configuration.
 *
 */
public class JDBCConfig {
	/**
	 * Entries are keyed by DataSourceConfig.getName(), so adding a second config with the same
	 * name replaces the first.
	 */
	private Map<String, DataSourceConfig> dataSources = Utils.newMap();

	static final String CONFIG_PUBLIC_ID = "-//Fensalor//DTD Fensalor Data Source Configuration 1.0//EN";
	static final String CONFIG_SYSTEM_ID = "http://www.dtd-host.example/dtds/datasources_1_0.dtd";
	static final String CONFIG_LOCAL_ID = "com/fensalor/jdbc/datasources_1_0.dtd";

	/**
	 * Constructs a new empty JDBC manager config.
	 *
	 */
	public JDBCConfig() {
	}

	/**
	 * Constructs a config from a specified file.
	 *
	 * @param file  the config file
	 */
	public JDBCConfig(File file) throws IOException, ScanException {
		Resolver r = new Resolver();
		// This registers the bundled DTD for the public ID, so parsing resolves it from the class
		// loader.
		r.registerCatalogEntry(CONFIG_PUBLIC_ID, CONFIG_LOCAL_ID, getClass().getClassLoader());
		XmlReader reader = XmlReader.open(file, r);
		try {
			readXml(reader);
		} finally {
			// The reader is closed even when parsing fails.
			reader.close();
		}
	}

	/**
	 * Returns an array of all data source configs.
	 *
	 * @return  an array of all configured data source
	 */
	public DataSourceConfig[] getDataSources() {
		// This returns a new array that holds the configs in map iteration order. Changing the
		// array does not change the map.
		DataSourceConfig[] dsc = new DataSourceConfig[dataSources.size()];
		dataSources.values().toArray(dsc);
		return dsc;
	}

	/**
	 * Returns the config of a named data source.
	 *
	 * @param name  the data source name
	 *
	 * @return  the config, or null
	 */
	public DataSourceConfig getDataSource(String name) {
		return dataSources.get(name);
	}

	/**
	 * Adds a data source config.
	 *
	 * @param dsc  the data source config
	 */
	public void addDataSource(DataSourceConfig dsc) {
		dataSources.put(dsc.getName(), dsc);
	}

	/**
	 * Removes a data source by its name.
	 *
	 * @param name  the data source name to remove
	 */
	public void removeDataSource(String name) {
		dataSources.remove(name);
	}

	/**
	 * Read datasources from deployment descriptor
	 *
	 * @param reader  source to read content
	 *
	 * @throws IOException when some IO exception occur
	 * @throws ScanException when some scan exception occur
	 */
	public void readXml(XmlReader reader) throws IOException, ScanException {
		reader.takeStart("datasources");
		while (reader.atStart("datasource")) {
			// A later datasource element with a repeated name replaces the earlier one.
			addDataSource(new DataSourceConfig(reader));
		}
		reader.takeEnd("datasources");
	}

	/**
	 * Write datasources to XML DD
	 *
	 * @param writer where to write the content
	 *
	 * @throws IOException when some IO exception occur
	 */
	public void writeXml(XmlWriter writer) throws IOException {
		// The same public ID used on read is written here, so a saved file reopens against the
		// local DTD.
		writer.writeDocType("datasources", CONFIG_PUBLIC_ID, CONFIG_SYSTEM_ID);
		writer.writeln();
		writer.writeStartTag("datasources");

		for (DataSourceConfig dsc : dataSources.values()) {
			dsc.writeXml(writer);
		}
		writer.writeEndTag("datasources");
	}
}
