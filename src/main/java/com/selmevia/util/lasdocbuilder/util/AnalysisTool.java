/*
 * Scans the directory named by the required -dir option and, for each .xml file, logs the file,
 * its UID field value and the largest resolutionSize of each media element. main parses the
 * arguments into the static line and hands the directory to run. run parses each file with dom4j
 * from the text that readFile returns. A failure in one file prints a stack trace and scanning
 * moves on to the next file.
 */
package com.selmevia.util.lasdocbuilder.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AnalysisTool {
	
	static Logger log = Logger.getLogger("com.talrabex.insight.dataimport.util.LASArchiveMerge");

	private static CommandLine line;

	public static void main(String[] args) {
		CommandLineParser parser = new GnuParser(); 
		Options options = new Options(); 
		Option req; 
		req=new Option("dir", true, "dir"); 
		req.setRequired(true); 
		options.addOption(req);
		line = null;
		try {
			// Passing true makes parsing stop at an unrecognized token instead of failing on it.
			line = parser.parse(options, args, true);
		} catch (ParseException exp) {
			// oops, something went wrong
			System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
		}
		// A parse failure, including a missing -dir, leaves line null, so help is printed and the
		// program exits with status 0.
		if (line == null) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("LASArchiveMerge", options);
			System.exit(0);
		} 

		String dir = null;
		if (line.hasOption("dir")) {
			dir = line.getOptionValue("dir");			
			log.info("dir:" + dir);
		}
		
		AnalysisTool lam = new AnalysisTool();
		lam.run(dir);
		
	}

	private void run(String dir)  {

		File dir_ = new File(dir); 
		// Exits with status 1 when the path is missing or is not a directory.
		if (!dir_.isDirectory()) {
			System.err.println("not a directory: " + dir);
			System.exit(1);
		}
		
		// Only names ending exactly in ".xml" are read, so the match is case-sensitive.
		for (File f : dir_.listFiles()) {
			if (f.toString().endsWith(".xml")) {
				{
					try {
						Document doc = DocumentHelper.parseText(
								readFile(f).toString());
						
						// get unique id
						String UID = "";
						// When several fields are named UID, the last one wins; when there are
						// none, UID stays empty.
						for (Element field : doc.getRootElement().element("entityList").element("entityFieldValues").elements() 
						) {

							if (field.elementText("fieldName").equals("UID")) {
								UID = field.element("values").elementText("value");
							}
						}
						
						int maxSize = 0;
						for (Element media : doc.getRootElement().elements("media")) {
							// The maximum is reset for each media element, so each log line covers
							// only its own mediaInfo children; for sizes 640, 1920 and 1280 it
							// logs 1920, and with no children it logs 0.
							maxSize = 0;
							for (Element medium : media.elements("mediaInfo")) {
								try {
									// A missing or non-numeric resolutionSize prints a stack trace
									// and is skipped without changing the maximum.
									int size = Integer.parseInt(medium.elementText("resolutionSize"));
									if (maxSize < size) maxSize = size;
								} catch (Exception e)  {
									e.printStackTrace();
								}
							}
							log.info(f.toString() + "|" + UID + "|" + maxSize);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
			}
		}		

	}

	/**
	 * Reads the file as UTF-8 and joins its lines without separators; on an I/O error it returns
	 * whatever was read so far.
	 */
	StringBuffer readFile(File template) {
		StringBuffer sb = new StringBuffer();
		try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(template), "UTF-8"))) {

			String inputLine;

			while ((inputLine = is.readLine()) != null) {

				sb.append(inputLine);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb;
	}

}
