/*
 * Command-line tool that merges the field lists of several archived templates into the template of
 * one master archive. main parses the options and stores the institution and collection IDs in
 * static fields, which merge then reads to build the template entry name inside each archive.
 * merge loads the master template, copies every entry of each other archive into the master,
 * appends each source field whose name is not yet present, and finally writes the merged template
 * back into the master archive.
 */
package com.selmevia.util.lasdocbuilder.util;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LASArchiveMerge {
	static Logger				log			= Logger.getLogger("com.talrabex.insight.dataimport.util.LASArchiveMerge");

	/**
	 * The static fields are filled by main and must be set before merge runs, because merge builds
	 * every template path from them.
	 */
	private static CommandLine	line;

	private static String		institutionId;

	private static String		collectionId;

	public static void main(String args[]) {

		// create parser
		CommandLineParser parser = new GnuParser();

		// create options
		Options options = new Options();

		Option thisOption;

		// add required options
		thisOption = new Option("masterZipFile", true, "this is the zipFile which will have everything in it later.  Its template will be used as the base");
		thisOption.setRequired(true);
		options.addOption(thisOption);
		thisOption = new Option("collectionId", true, "the collection ID");
		thisOption.setRequired(true);
		options.addOption(thisOption);
		thisOption = new Option("institutionId", true, "the institution ID");
		thisOption.setRequired(true);
		options.addOption(thisOption);

		// add other option
		options.addOption("otherZipFile", true, "update existing las zip file");

		line = null;
		try {
			// parse command line
			line = parser.parse(options, args, true);
		}
		catch (ParseException exp) {
			// oops, something went wrong
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
		}
		// line is null only when parsing threw, for example when a required option is missing; the
		// usage text is printed and the process exits with status 0.
		if (line == null) { // parsing failed: print usage
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("LASArchiveMerge", options);
			System.exit(0);
		}

		String masterZipFile = null;
		String[] otherZipFiles = null;
		if (line.hasOption("masterZipFile")) {
			masterZipFile = line.getOptionValue("masterZipFile");
			log.info("Master Zip File:" + masterZipFile);
		}

		if (line.hasOption("otherZipFile")) {
			// otherZipFile may be given more than once, and every value is collected.
			otherZipFiles = line.getOptionValues("otherZipFile");
			log.info("zip files to merge:" + otherZipFiles);
		}

		if (line.hasOption("collectionId")) {
			collectionId = line.getOptionValue("collectionId");
		}

		if (line.hasOption("institutionId")) {
			institutionId = line.getOptionValue("institutionId");
		}

		LASArchiveMerge lam = new LASArchiveMerge();
		lam.merge(masterZipFile, otherZipFiles);
	}

	private void merge(String masterZipFile, String[] otherZipFiles) {

		// create a field vector with the entities from the master template.  We will be merging the list of entities from the other files on to the master template.
		Vector<String> fieldList = new Vector<String>();

		// The TrueZIP File treats the archive path as a directory, so this names the template
		// entry inside the master archive.
		File template = new File(masterZipFile + "/template-" + institutionId + "-" + collectionId + "-NA.xml");
		Document masterTemplate = null;
		try {
			masterTemplate = DocumentHelper.parseText(readFile(template).toString());
		}
		catch (DocumentException e1) {
			// without the master template there is nothing to merge into: stop before any copy
			e1.printStackTrace();
			// An unreadable or missing template gives an empty buffer, which fails to parse, so
			// the process stops here.
			System.exit(1);
		}
		// The master's existing field names seed the list used to skip duplicates.
		for (Element field : masterTemplate.getRootElement().element("entities").elements("field")) {
			fieldList.add(field.elementText("name"));
		}

		// loop through the other files and merge entities from them to the master
		if (otherZipFiles != null) {
			for (String source : otherZipFiles) {
				// The master is skipped when it is also listed as a source, so it is not copied
				// onto itself.
				if (!source.equals(masterZipFile)) {
					try {
						File zf = new File(source);
						// The copy may overwrite the master's template entry, but the merged
						// template held in memory is written back at the end, so the merged
						// version takes its place.
						zf.archiveCopyAllTo(new File(masterZipFile));
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					File sourceTemplateFile = new File(source + "/template-" + institutionId + "-" + collectionId + "-NA.xml");
					Document sourceTemplate = null;
					try {
						sourceTemplate = DocumentHelper.parseText(readFile(sourceTemplateFile).toString());
					}
					catch (DocumentException e1) {
						e1.printStackTrace();
					}
					if (sourceTemplate != null) {
						for (Element field : sourceTemplate.getRootElement().element("entities").elements("field")) {
							if (!fieldList.contains(field.elementText("name"))) {
								// A dom4j element can have only one parent, so it is detached from
								// the source before it is added to the master.
								field.detach();
								// add the field to the master
								masterTemplate.getRootElement().element("entities").add(field);
								// add the field to the fieldlist
								fieldList.add(field.elementText("name"));
							}
						}
					}
				}
			}
		}
		// now write the master document to the archive
		try {
			// This write runs even when no other archives were given, so the master template is
			// rewritten in pretty-printed form.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(masterZipFile + "/template-" + institutionId + "-" + collectionId + "-NA.xml"), "UTF8"));
			out.write(DataImportUtilities.prettyPrintXML(masterTemplate).toString());
			out.close();
		}
		catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike DataImportUtilities.readFile, this joins the lines with no separator, which is enough
	 * for parsing the XML; a missing file returns an empty buffer.
	 */
	StringBuffer readFile(java.io.File template) {
		StringBuffer sb = new StringBuffer();
		try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(template), "UTF-8"))) {
			String inputLine;
			while ((inputLine = is.readLine()) != null) {
				sb.append(inputLine);
			}
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return sb;
	}
}
