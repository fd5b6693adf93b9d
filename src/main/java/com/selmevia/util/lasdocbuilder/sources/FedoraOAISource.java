/*
 * Imports OAI Dublin Core XML records, one subdirectory per record, from the directory set by
 * -dir. Each parsed XML file creates a builder document and fills it with Dublin Core fields,
 * _isMemberOf relationships and optional RELS-EXT fields. If anything was parsed, every other file
 * in the subdirectory is handed to the builder as media before the document is written.
 * init(CommandLine) must run before processRecords.
 */
package com.selmevia.util.lasdocbuilder.sources;

import com.selmevia.util.lasdocbuilder.LUNADocumentBuilder;
import com.selmevia.util.lasdocbuilder.util.DataImportUtilities;

import java.io.File;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class FedoraOAISource implements ImportSource
{
	static Logger log = Logger.getLogger("com.selmevia.util.lasdocbuilder.sources.OAIImportSource");
	
	private File dir;

	public boolean init(Options options)
	{
		options.addOption("dir", true, "import directory of xml files");
		return true;
	}
	
	public void init(CommandLine line)
	{
		if (line.hasOption("dir"))
		{
			String tmp = line.getOptionValue("dir");
			log.info("reading directory:"+tmp);
			this.dir=new File(tmp);
		}
	}
	
	/**
	 * Requires dir to have been set from -dir; dir.list() is called on it directly.
	 */
	public boolean processRecords(LUNADocumentBuilder ldh)
	{
		for(String file: dir.list())
		{
			if (!file.toLowerCase().startsWith("."))
			{
				log.info("reading: "+dir+"/"+file);
				File dirfile = new File(dir,file);
				if (dirfile.isDirectory())
				{
					// Becomes true once any XML file in this subdirectory parses; it controls
					// whether media is processed and the document written.
					boolean process = false;
					String identifier="";
					for(String df: dirfile.list())
					{
						if (df.toLowerCase().endsWith(".xml"))
						{
							File oaifile = new File(dirfile,df);
							identifier= df.substring(0,df.length()-4);
							log.info("reading: "+oaifile.getAbsolutePath());

							Document doc = null;
							try
							{
								// parse without resolving external entities
								SAXReader reader = new SAXReader();
								reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
								reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								doc = reader.read(new StringReader(DataImportUtilities.readFile(oaifile.getAbsolutePath()).toString()));
							}
							catch (DocumentException e)
							{
								e.printStackTrace();
							}
							catch (SAXException e)
							{
								e.printStackTrace();
							}
							if (doc!=null)
							{
								// The identifier comes from header/identifier, which replaces the
								// one derived from the file name.
								identifier=doc.getRootElement().element("header").elementText("identifier");

								ldh.createDocument(identifier);
								List docs = doc.getRootElement().element("metadata").element("dc").elements();
								process=true;
								
								Iterator i = docs.iterator();
								while(i.hasNext())
								{
									Element el = (Element) i.next();
									// Values are split on ";", so "a;b" becomes two values of the
									// same field.
									ldh.addField(el.getName(), el.getData().toString().split(";"));
								}

								docs = doc.getRootElement().element("header").elements();
								process=true;
								
								i = docs.iterator();
								while(i.hasNext())
								{
									Element el = (Element) i.next();
									if (el.getName().equalsIgnoreCase("setspec"))
									{
										ldh.addRelationship("_isMemberOf", el.getData().toString());
									}
								}
								
								try
								{
									// RELS-EXT is optional; if it is missing, the
									// NullPointerException is caught below. Its children become
									// fields prefixed with "_" and are not split, so isMemberOf
									// becomes "_isMemberOf".
									docs = doc.getRootElement().element("RELS-EXT").elements();
									i = docs.iterator();
									while(i.hasNext())
									{
										Element el = (Element) i.next();
										ldh.addField("_"+el.getName(), el.getData().toString());
									}
								}
								catch (NullPointerException npe)
								{
									
								}
								
							}	
						}
					}
					if (process)
					{
						for(String df: dirfile.list())
						{
							if (!df.toLowerCase().startsWith("."))
							{
								// The suffix test has no dot and runs on the lower-cased name, so
								// "rec.XML" and "notes.txt" are skipped; every other file that is
								// not hidden is processed as media.
								if (!df.toLowerCase().endsWith("xml")&&!df.toLowerCase().endsWith("txt"))
								{
									ldh.processMedia(new File(dirfile,df));
								}
							}
						}
						
						ldh.writeDocument();
					}
				}
			}
		}
	
		// The result is false on every path.
		return false;
	}




}
