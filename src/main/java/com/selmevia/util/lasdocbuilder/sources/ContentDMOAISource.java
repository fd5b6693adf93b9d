/*
 * Imports OAI Dublin Core XML records, one subdirectory per record, from a directory given on the
 * command line. Each record becomes a builder document with its fields, set memberships and a
 * series of scaled image URLs. The two init methods must run first: the Options version registers
 * -dir and -baseURL, and the CommandLine version reads them. processRecords then walks the
 * directory and sends all output through the LUNADocumentBuilder.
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

public class ContentDMOAISource implements ImportSource
{
	static Logger log = Logger.getLogger("com.selmevia.util.lasdocbuilder.sources.OAIImportSource");
	
	private File dir;
	/**
	 * Prefix for the generated image URLs; it is set only from -baseURL.
	 */
	private String baseURL;

	public boolean init(Options options)
	{
		options.addOption("dir", true, "import directory of xml files");
		options.addOption("baseURL", true, "base http url for contentDM Server");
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
		if (line.hasOption("baseURL"))
		{
			this.baseURL=line.getOptionValue("baseURL");
			log.info("base url:"+baseURL);
		}
	}
	
	/**
	 * Requires dir to have been set from -dir; dir.list() is called on it directly.
	 */
	public boolean processRecords(LUNADocumentBuilder ldh)
	{
		for(String file: dir.list())
		{
			// Entries whose names start with "." are skipped, and only subdirectories are treated
			// as records.
			if (!file.toLowerCase().startsWith("."))
			{
				log.info("reading: "+dir+"/"+file);
				File dirfile = new File(dir,file);
				if (dirfile.isDirectory())
				{
					boolean process = false;
					String identifier="";
					for(String df: dirfile.list())
					{
						// The suffix match ignores case, so "rec.XML" is read too; each matching
						// file starts a new document in the builder.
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
								// The record identifier comes from header/identifier in the XML,
								// not from the file name.
								identifier=doc.getRootElement().element("header").elementText("identifier");
								ldh.createDocument(identifier);
								Iterator i;
								
								List docs = doc.getRootElement().element("metadata").element("dc").elements();
								process=true;
								
								Iterator e = docs.iterator();
								while(e.hasNext())
								{
									Element el = (Element) e.next();
									// Each Dublin Core value is split on ";" into several values:
									// "Smith, J.;Doe, A." gives "Smith, J." and "Doe, A.".
									ldh.addField(el.getName(), el.getData().toString().split(";"));
								}
								docs = doc.getRootElement().element("header").elements();
								process=true;
								
								i = docs.iterator();
								while(i.hasNext())
								{
									Element el = (Element) i.next();
									// The element name is compared without regard to case, so
									// "setSpec" matches; each one becomes an _isMemberOf
									// relationship.
									if (el.getName().equalsIgnoreCase("setspec"))
									{
										ldh.addRelationship("_isMemberOf", el.getData().toString());
									}
								}
								
								try
								{
									// If the record has no lunamedia element, the next line throws
									// NullPointerException; the empty catch below handles it, so
									// the record is written without media.
									Element media = doc.getRootElement().element("lunamedia");
									int h_ = Integer.valueOf(media.attributeValue("height"));
									int w_ = Integer.valueOf(media.attributeValue("width"));
									int max = ldh.getMaxLunaResolutionSize(h_, w_);
									log.debug("h_:"+h_+" w_:"+w_);
									// Sizes run from 0 to max+1 inclusive, so a max of 3 gives
									// five media elements.
									for(int s=0;s<=max+1;s++)
									{
										// The scale rate is applied to both dimensions and the
										// result truncated. For example, a rate of 0.25 on
										// 4001×3000 gives w=1000, h=750 and r=25.0.
										int w = (int)(LUNADocumentBuilder.calculateRate(w_, h_, s)*w_);
										int h = (int)(LUNADocumentBuilder.calculateRate(w_, h_, s)*h_);
										float r = LUNADocumentBuilder.calculateRate(w_, h_, s)*100f;

										log.debug("\th:"+h+" w:"+w+" s:("+s+") "+LUNADocumentBuilder.lookupLunaSize(s) + " r:"+r);
										// The image is requested from the server's getimage.exe
										// with the record's CISOROOT and CISOPTR attributes, the
										// percentage scale and the target size.
										String url = baseURL+"/cgi-bin/getimage.exe?CISOROOT="+media.attributeValue("CISOROOT")+"&CISOPTR="+media.attributeValue("CISOPTR")+"&DMSCALE="+r+"&DMHEIGHT="+h+"&DMWIDTH="+w;
										ldh.addMediaElement(s,url,"jpg", 0, w, h);

									}
								}
								catch (NullPointerException npe)
								{
									
								}
							}	
						}
					}
					// Called once per subdirectory, even if no XML file in it was parsed.
					ldh.writeDocument();
				}
			}
		}
	
		// The result is false on every path.
		return false;
	}

}
