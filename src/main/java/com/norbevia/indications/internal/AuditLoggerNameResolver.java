/*
 * Splits an audit logger name into a standard prefix, a component and the rest, looks up the
 * component's service name through LogIPFConfigure, and rebuilds the logger name with that service
 * inserted after the prefix. Names outside the audit family come back unchanged with an empty
 * service name. Audit names that cannot be resolved come back unchanged with a null service name.
 */
package com.norbevia.indications.internal;

import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFLog;

import org.apache.commons.lang.StringUtils;

public class AuditLoggerNameResolver {
	
	public static class ServiceLoggerName{
		private final String loggerName;
		private final String serviceName;
		
		public ServiceLoggerName(String loggerName, String serviceName) {
			this.loggerName = loggerName;
			this.serviceName = serviceName;
		}
		
		public String getLoggerName() {
			return this.loggerName;
		}
		
		public String getServiceName() {
			return this.serviceName;
		}
	}
	
	/**
	 * Checked in this order, so the general "Audit." only matches when none of the specific
	 * prefixes do; getStdStr returns this same array, not a copy.
	 */
	private static final String[] stdStr= new String[] {
			"Audit.RTUsage.",
			"Audit.Admin.",
			"Audit.Other.",
			"Audit."};

	/**
	 * 
	 * @param name the logger name to resolve
	 * @return a pair of strings: 1st one is the modified logger name,
	 *         2nd one is the servicename.
	 */
	public static ServiceLoggerName resolveName(String name) {
		
		// Treats "Audit" itself and any name not starting with "Audit" as non-audit, giving
		// service "". The later returns give null to tell these apart.
		if ( name.equals("Audit") || !name.startsWith("Audit") ) {
			return new ServiceLoggerName(name, "");
		}
		
		String suffix = null;
		String stdPrefix = null;

		// resolve the servicename or component name out of the loggername
		for ( String prefix : stdStr ) {
			if ( name.startsWith(prefix) ) {
				stdPrefix = prefix;
				suffix = name.substring(prefix.length());
				break;
			}
		}
		
		// Reached for a name such as "AuditX" that starts with "Audit" but matches none of the
		// prefixes.
		if ( stdPrefix==null ) {
			return new ServiceLoggerName(name, null);
		}
		
		// get componentname out of suffix
		String componentName;
		// The component is the suffix up to its first dot, e.g. "Comp.x" gives "Comp"; a suffix
		// without a dot is used whole.
		int firstDot = suffix.indexOf(".");
		if (-1 == firstDot) {
			componentName = suffix;
		} else {
			componentName = suffix.substring(0, firstDot);
		}
		
		
		String serviceName = LogIPFConfigure.getServiceName(componentName);
		if ( StringUtils.isEmpty(serviceName) ) {
			return new ServiceLoggerName(name, null);
		}
		
		String loggerName;
		// For example, "Audit.Admin.Comp.x" with service "Svc" becomes "Audit.Admin.Svc.Comp.x"; a
		// service value containing ';' keeps the original name.
		if ( -1==serviceName.indexOf(';') ) {
			loggerName= stdPrefix + serviceName + "." + suffix;
		} else {
			loggerName = name;
		}
		
		LogIPFLog.debug("resolveName('"+name+"') to: "
				+" loggername='"+loggerName+"',"
				+" servicename='"+serviceName+"'"
				+"\n");
		return new ServiceLoggerName(loggerName, serviceName);
	}

	public static String[] getStdStr() {
		return stdStr;
	}
	
	

}
