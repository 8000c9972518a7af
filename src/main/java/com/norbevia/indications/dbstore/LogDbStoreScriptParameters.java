package com.norbevia.indications.dbstore;

import java.util.Properties;

/**
 * Parameters of the schema scripts. A tag ${name} in a script line is replaced by the value of the
 * Java system property of that name, as read by the last initialize().
 */
public class LogDbStoreScriptParameters {

	private Properties m_parameters = new Properties();

	public synchronized void initialize() {
		Properties parameters = new Properties();
		parameters.putAll(System.getProperties());
		m_parameters = parameters;
	}

	public synchronized String replaceAllParameters(String line) {
		String result = line;
		for (String name : m_parameters.stringPropertyNames()) {
			result = result.replace("${" + name + "}", m_parameters.getProperty(name));
		}
		return result;
	}
}
