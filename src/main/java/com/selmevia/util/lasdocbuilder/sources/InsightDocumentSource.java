/*
 * Walks a directory tree breadth-first from the -dir start and treats each directory holding the
 * data file (default data.xml) as one record. The record's field elements become builder fields,
 * keyed on the field whose type matches -idFieldName. Its localMediaElement lpath entries are
 * processed as media before the document is written. The queue dirsToSearch is shared:
 * processRecords takes directories from its head, and testDirectory adds each subdirectory to its
 * tail.
 */
package com.selmevia.util.lasdocbuilder.sources;

import com.selmevia.util.lasdocbuilder.LUNADocumentBuilder;
import com.selmevia.util.lasdocbuilder.util.DataImportUtilities;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class InsightDocumentSource implements ImportSource
{
	static Logger log = Logger.getLogger("com.selmevia.util.lasdocbuilder.sources.InsightDocumentSource");
	/**
	 * Starts with the -dir directory, if one was given; each visited directory appends its
	 * subdirectories here.
	 */
	Vector<File> dirsToSearch = new Vector<File>();
	String dataFileName = "data.xml";
	
	/**
	 * Set only by -idFieldName; it selects the field whose text becomes the document identifier.
	 */
	private String idfieldname;
	
	private File baseDir;

	public boolean init(Options options)
	{
		options.addOption("dir", true, "import directory of insight xml files");
		options.addOption("dataFileName", true, "expected name for a Insight XML File (default: data.xml)");
		options.addOption("idFieldName", true, "fieldname for the record identifier");
		return true;
	}
	
	public void init(CommandLine line)
	{
		if (line.hasOption("dir"))
		{
			String tmp = line.getOptionValue("dir");
			log.info("reading directory:"+tmp);
			dirsToSearch.add(new File(tmp));
		}
		if(line.hasOption("dataFileName"))
		{
			this.dataFileName = line.getOptionValue("dataFileName");
			log.info("data file name:"+dataFileName);
		}
		if(line.hasOption("idFieldName"))
		{
			this.idfieldname = line.getOptionValue("idFieldName");
			log.info("id field name:"+idfieldname);
		}
	}
	
	public boolean processRecords(LUNADocumentBuilder ldh)
	{
		while (dirsToSearch.size()>0)
		{
			File dir = dirsToSearch.get(0);
			// Removing from the head and appending in testDirectory makes the walk breadth-first.
			dirsToSearch.remove(0);
			// Progress is logged only when the remaining count is a multiple of 10: 20 left logs,
			// 19 does not, and the last directory (0 left) does.
			if ((dirsToSearch.size()%10)==0)
			{
				log.info(dir.toString()+"("+dirsToSearch.size()+")");
			}
			log.debug("testing:"+new File(dir,dataFileName).toString()+"?"+new File(dir,dataFileName).exists());
			// testDirectory runs first, so subdirectories are queued even when this directory has
			// no data file.
			if (testDirectory(dir,dataFileName) && new File(dir,dataFileName).exists())
			{
				StringBuffer recorddata = DataImportUtilities.readFile(new File(dir,dataFileName));
				try
				{
					// parse without resolving external entities
					SAXReader reader = new SAXReader();
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Document data = reader.read(new StringReader(recorddata.toString()));
					// If no field has a type matching idfieldname, the cast yields null and
					// getText throws. The outer catch logs it and the record is skipped without
					// writeDocument.
					ldh.createDocument( ((Element)data.selectSingleNode("descendant-or-self::field[@type=\""+idfieldname+"\"]")).getText());
					// Every field element is added, including the one used as the identifier.
					for(Object o:data.selectNodes("descendant-or-self::field"))
					{
						Element el = (Element)o;
						ldh.addField(el.attributeValue("type"),el.getText());
					}
					List<Node> media = new ArrayList<Node>();
					// A media failure is logged here, so the document is still written.
					try
					{
						media = data.selectNodes("descendant-or-self::localMediaElement");
						for(Object n:media)
						{
							Element nd = (Element)n;
							String mediafile=nd.attributeValue("lpath");
							ldh.processMedia(new File(baseDir,mediafile));
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					ldh.writeDocument();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	
	/**
	 * Queues every subdirectory, whether it is listed before or after an entry whose path ends
	 * with filename. Returns true for any existing directory, so callers must check for the file
	 * themselves.
	 */
	public boolean testDirectory(File dir, String filename)
	{
		// Anything that does not exist or is not a directory returns false and queues nothing.
		if (dir.exists() && dir.isDirectory())
		{
			for(File file:dir.listFiles())
			{
				if (!file.getName().startsWith("."))
				{
					// The match is on the whole path, lower-cased. With "data.xml", a subdirectory
					// named "metadata.xml" also matches and is not queued.
					if (file.toString().toLowerCase().endsWith(filename.toLowerCase()))
					{
						continue;
					}
					else
					{
						if(file.isDirectory())
						{
							dirsToSearch.add(file);
						}
					}
				}
			}
			
			return true;
		}
		return false;
	}
}
