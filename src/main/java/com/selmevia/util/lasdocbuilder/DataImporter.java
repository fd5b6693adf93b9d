/*
 * Command-line driver that loads an ImportSource implementation by class name, feeds its records
 * into a LUNADocumentBuilder, then writes the builder's template and prints its statuses. main
 * parses the arguments, loads the import properties, creates and initialises the source, and sets
 * the static line, baseMediaURL and zipFileDir fields. The constructor reads those fields, so they
 * must be set before any DataImporter is built. After construction the steps run in a fixed order:
 * optional record processing, optional database dump, template writing, then status output.
 */
package com.selmevia.util.lasdocbuilder;

import com.selmevia.util.lasdocbuilder.sources.ImportSource;
import com.selmevia.util.lasdocbuilder.util.DataImportUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class DataImporter
{
	static Logger log = Logger.getLogger("com.talrabex.insight.dataimport.DataImporter");

	private static CommandLine line;

	Properties props = null;
	String processid = ManagementFactory.getRuntimeMXBean().getName();
	private LUNADocumentBuilder ldh;
	private ImportSource is;
	private static String baseMediaURL = null;
	private static String zipFileDir = null;

	public DataImporter(ImportSource is, boolean updateType)
	{
		this.props = DataImportUtilities.getProps();

		this.is = is;
		// Numeric ids default to 1 and go through Integer.parseInt, so a non-numeric COLLECTION_ID
		// or UNIQUE_COLLECTION_ID property throws NumberFormatException here; a missing destDir
		// falls back to "files".
		ldh = new LUNADocumentBuilder(Integer.parseInt(props.getProperty(LUNADocumentBuilder.COLLECTION_ID, "1")),
				Integer.parseInt(props.getProperty(LUNADocumentBuilder.UNIQUE_COLLECTION_ID, "1")),
				"NA",
				props.getProperty(LUNADocumentBuilder.INSTITUTION_ID, "TEST"),
				props.getProperty(LUNADocumentBuilder.COLLECTION_NAME, "TEST"),
				props.getProperty(LUNADocumentBuilder.COLLECTION_DESCRIPTION, "TEST"),
				props.getProperty("BASEURL",""),
				props.getProperty("destDir","files"),
				line,
				baseMediaURL,
				zipFileDir
				);
		ldh.setPath(new File("ldh_temp"));
		ldh.reuseZip(updateType);
	}

	public static void main(String[] args) throws FileNotFoundException, IOException, LunaBuilderException {

		CommandLineParser parser = new GnuParser();
		Options options = new Options();

		options.addOption("propfile", true, "properties file for extended options");
		options.addOption("update", false, "update existing las zip file");
		options.addOption("dont_process", false,
				"don't process the fileset, just update the zip file (good for changing an import property)");
		options.addOption("decompress", false,
				"rebuild the current temp directory before updating the LAS");
		options.addOption("mediaDir", true, "base directory for media");
		options.addOption("dumpDB", false, "dump the internal database to a SQL file");
		options.addOption("class", true, "classname for importer eg. com.selmevia.dataimport.sources.");
		options.addOption("zipFileDir", true, "directory for the las zip file.");

		String cls = "com.talrabex.insight.dataimport.sources.FileImportSource";

		ImportSource is = null;
		line = null;
		try
		{
			// The first parse passes stopAtNonOption true, so tokens for the source's options,
			// which are not registered yet, end option processing instead of throwing.
			line = parser.parse(options, args, true);
		}
		catch (ParseException exp)
		{
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
		}
		// A failed parse leaves line null, so the usage is printed and the process exits with
		// status 0.
		if ( line == null )
		{
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("dataimport", options);
			System.exit(0);
		}

		// Used when -propfile is absent; it is a file: URL string relative to the working
		// directory.
		String propsf = "file:./import.properties";
		if (line.hasOption("propfile"))
			propsf = line.getOptionValue("propfile");

		DataImportUtilities.configure(propsf);

		try
		{
			if (line.hasOption("class"))
				cls = line.getOptionValue("class");
			log.info("using:" + cls);
			Class importClass = Class.forName(cls);
			is = (ImportSource) importClass.newInstance();
			is.init(options);
			// Strict reparse with the source's options added. If it fails, is is cleared so the
			// usage is printed.
			line = parser.parse(options, args);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			is = null;
		}
		// Any class-loading or parse failure above leaves is null, so print usage and exit with
		// status 0.
		if ( is == null )
		{
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("dataimport", options);
			System.exit(0);
		}
		// Runs after the strict reparse, so the source reads a CommandLine that includes its own
		// options.
		is.init(line);

		DataImporter ip = null;

		// Without -mediaDir the media base is "."; without -zipFileDir that field stays null.
		if ( line.hasOption("mediaDir"))
				{
			baseMediaURL = line.getOptionValue("mediaDir");
			log.info("media dir:"+ baseMediaURL);
				} else
					baseMediaURL = ".";

		if ( line.hasOption("zipFileDir"))
		{
			zipFileDir = line.getOptionValue("zipFileDir");
			log.info("zip file dir:" + zipFileDir);
		}

		// Only -decompress makes updateType true, which the constructor passes to reuseZip.
		if (!line.hasOption("decompress"))
			ip = new DataImporter(is,false);
		else
			ip = new DataImporter(is,true);

		if (!line.hasOption("dont_process"))
		{
			log.info("processing records...");
			ip.processRecords();
		}

		if (line.hasOption("dumpDB"))
		{
			log.info("dumping database...");
			ip.dumpDB();
		}

		// Template writing and status output run even with -dont_process.
		ip.writeTemplate();
		ip.printStatus();
	}

	private void printStatus()
	{
		System.out.println(ldh.getStatuses());
	}

	private void processRecords() throws RemoteException
	{
		int count = 0;
		// Loops until the source returns false. The dot test uses the value before the increment,
		// so dots print on calls 1, 101, 201 and so on; 250 calls print 3 dots.
		while(is.processRecords(ldh))
			if ((count ++ % 100) == 0)
				System.out.print(".");
	}

	// split the property value by the given delimiter.
	private String[] splitProp(String field,String delim) {
			// A missing property leaves fld null, so split throws NullPointerException and a
			// one-element array holding null is returned. delim is a regular expression: "a,b"
			// split on "," gives {"a","b"}.
			String fld = props.getProperty(field);
			String [] ret = new String[1];
		try
		{
			ret = fld.split(delim);
		}
		catch (NullPointerException e)
		{
			ret[0] = fld;
		}
		return ret;
	}

	public void writeTemplate() throws LunaBuilderException
	{
		// Every field list is split on commas, but the title is passed whole; all setters run
		// before ldh.writeTemplate.
		ldh.setThumb(splitProp(LUNADocumentBuilder.THUMB_FIELDS,","));
		ldh.setSort(splitProp(LUNADocumentBuilder.SORT_FIELDS,","));
		ldh.setSummary(splitProp(LUNADocumentBuilder.SUMMARY_FIELDS,","));
		ldh.setWhat(splitProp(LUNADocumentBuilder.WHAT_FIELDS,","));
		ldh.setWho(splitProp(LUNADocumentBuilder.WHO_FIELDS,","));
		ldh.setWhere(splitProp(LUNADocumentBuilder.WHERE_FIELDS,","));
		ldh.setWhen(splitProp(LUNADocumentBuilder.WHEN_FIELDS,","));
		ldh.setTitle(props.getProperty(LUNADocumentBuilder.TITLE_FIELD));
		ldh.writeTemplate();
	}

	StringBuffer
	readFile(String fn)
	{
		// Reads the file as UTF-8 and appends lines without their terminators, so "a\nb" yields
		// "ab". On an error the trace is printed and the text read so far is returned.
		StringBuffer sb = new StringBuffer();
		try
		{
			BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(fn),"UTF-8"));
			String inputLine;

			while ((inputLine = is.readLine()) != null)
				sb.append(inputLine);
			is.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return sb;
	}

	public void dumpDB()
	{
		ldh.dumpDatabase();
	}



	public static StringWriter prettyPrintXML(Node d)
	{
		// On an encoding or I/O error nothing is reported, and the writer comes back holding
		// whatever was written before the failure.
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter w = new StringWriter();
		try
		{
			XMLWriter writer = new XMLWriter( w, format );
			writer.write( d );
		}
		catch (UnsupportedEncodingException e)
		{
		}
		catch (IOException e)
		{
		}
		return w;
	}
}
