/*
 * Reads log4j XML configuration files and adjusts the output file paths of their appenders.
 * loadIPFConfigFile parses one file into a DOM, taking log4j.dtd from the classpath.
 * updateDocWithResolvedPath then edits that DOM in place: it resolves each top-level appender's
 * File parameter through CCLConfigurationFactory and can tag the file name with
 * LogIPFConfigure.DispatcherID through addProcIDToFileName. getXmlFiles collects the candidate
 * .xml files of a folder.
 */
package com.norbevia.indications.internal;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LogIPFUtils {
	/**
	 * The resolver answers any system id ending in log4j.dtd with the bundled classpath copy;
	 * returning null for anything else lets the parser resolve it the normal way.
	 */
	public static Document loadIPFConfigFile(File file) throws Exception {
		Document w3cDoc = null;
		EntityResolver resolver =
			new EntityResolver()
			{

				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					if (systemId.endsWith("log4j.dtd")) {
						Class<?> clazz = this.getClass();

						InputStream in  = clazz.getResourceAsStream("/com/norbevia/indications/log4j.dtd");

						return new InputSource(in);
					}
					return null;
				}
			 };
		// The stream is closed by try-with-resources after parsing, and parse or I/O errors
		// propagate to the caller.
		try(InputStream inp = new BufferedInputStream(new FileInputStream(file))) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not needed; the DTD is resolved from the classpath
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docbuilder = factory.newDocumentBuilder();
			InputSource input = new InputSource(inp);
			docbuilder.setEntityResolver(resolver);
			w3cDoc = docbuilder.parse(input);
		}
		return w3cDoc;
	}
	public static void updateDocWithResolvedPath(Document w3cDoc){
		updateDocWithResolvedPath(w3cDoc, true);
	}
	/**
	 * gAddProcID is the default for every appender. An addProcID="false" attribute (any case)
	 * turns it off for that appender only, because it is reset for each appender on the next pass.
	 */
	public static void updateDocWithResolvedPath(Document w3cDoc, boolean gAddProcID){
		boolean bAddProcID = gAddProcID;
		Element root = w3cDoc.getDocumentElement();
		NodeList children = root.getChildNodes();
		int childListLength = children.getLength();
		// Only direct children of the root element are examined, so appenders nested deeper are
		// not rewritten.
		for ( int i = 0; i < childListLength; i++) {
			Node currentNode = children.item(i);
			// Text and comment nodes between elements are skipped.
			if ((currentNode.getNodeType()) != Node.ELEMENT_NODE) {
				continue;
			}
			Element currentElement = (Element)currentNode;
			if (!(currentElement.getTagName().equals("appender"))) {
				continue;
			}
			String sAddProcID = currentElement.getAttribute("addProcID");
			if ( sAddProcID != null && sAddProcID.equalsIgnoreCase("false")){
				bAddProcID = false;
			} else {
				bAddProcID = gAddProcID;
			}
			NodeList params = currentElement.getChildNodes();
			int paramsListLength = params.getLength();
			for (int j = 0; j < paramsListLength; j++) {
				Node paramNode = params.item(j) ;
				if ((paramNode.getNodeType()) != Node.ELEMENT_NODE) {
					continue;
				}
				Element paramElement = (Element)paramNode ;
				if(!(paramElement.getTagName().equals("param"))) {
					continue;
				}
				String paramName = paramElement.getAttribute("name");
				if ((null != paramName) && (paramName.equals("File"))) {
					String filePath = paramElement.getAttribute("value");
					String resolvedPath = CCLConfigurationFactory.getInstance().resolveEffectivePath(filePath);
					// When the path cannot be resolved, the param keeps its original value and no
					// process id is added.
					if (null != resolvedPath) {
						if (bAddProcID){
							resolvedPath = addProcIDToFileName(resolvedPath, String.valueOf(LogIPFConfigure.DispatcherID));
						}
						paramElement.setAttribute("value",resolvedPath);
					}
					// Only the first File param of an appender is handled.
					break;
				}
			}
		}
	}
	/**
	 * Inserts the id before the last dot. With id "3", "/var/log/app.log" becomes
	 * "/var/log/app_3.log", ".log" becomes "3.log", and "/var/log/app" becomes "/var/log/app_3". A
	 * null or empty id returns the path unchanged.
	 */
	public static String addProcIDToFileName ( String resolvedFilePath, String procID){
		String result = resolvedFilePath;
		if ( procID != null && procID.length() != 0){
			int dotidx = resolvedFilePath.lastIndexOf(".");
			if ( dotidx > 0 ){
				result = resolvedFilePath.substring(0, dotidx) + "_" + procID + "." + resolvedFilePath.substring(dotidx+1);
			} else if (dotidx == 0){
				result = procID + resolvedFilePath;
			} else {
				result = resolvedFilePath + "_" + procID;
			}
		}
		return result;
	}
	/***
	 * Return a list of files with *.xml extension in a folder.
	 * @param parentFolder the folder to search
	 * @return the xml files found, or an empty list
	 */
	public static ArrayList<File> getXmlFiles(File parentFolder) {
		// A null, missing or non-directory folder yields an empty list, never null.
		if ( parentFolder == null || !parentFolder.exists()|| !parentFolder.isDirectory()) {
			LogIPFLog.debug("LogIPFUtils:getXmlFiles - "
					+ "The parent folder '"+parentFolder+"' doesn't exist or is not a folder,"
							+ " return empty list.");
			return new ArrayList<>();
		}

		// Only accept regular files with the file name extension "xml".
		FileFilter xmlFilter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f==null || !f.isFile()) {
					return false;
				}
				final String filename = f.getName();
				final int i = filename.lastIndexOf('.');
				// sanity check on the position of the '.'
				if (i > 0 && i < filename.length()-1 ) {
					if(filename.substring(i+1).toLowerCase().compareTo("xml")==0)
						return true;
				}
				return false;
			}
		};
		
		// listFiles returns null on an I/O error, which is turned into an empty list below; the
		// file order is whatever the file system returns.
		File[] xmlfiles = parentFolder.listFiles(xmlFilter);
		
		if (xmlfiles!=null && xmlfiles.length>0) {
			return new ArrayList<>(Arrays.asList(xmlfiles));
		} else {
			return new ArrayList<>();
		}
	}
}
