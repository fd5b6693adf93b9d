/*
 * Turns source records and their media files into per-record XML item documents, one collection
 * template, and a zip archive holding both, and then reports run statistics. A caller builds each
 * record by calling createDocument, then addField, processMedia, addMediaElement or
 * addRelationship, then writeDocument; writeDocument signs, saves and archives the document and
 * clears the per-record state. An embedded HSQLDB database maps string identifiers and media paths
 * to stable integer ids and caches processed media XML keyed by a file hash, so unchanged files
 * are linked rather than reprocessed. writeTemplate must come last, because it shuts the database
 * down and unmounts the archive.
 */
package com.selmevia.util.lasdocbuilder;

import com.selmevia.util.lasdocbuilder.processors.ProcessingManager;
import com.selmevia.util.lasdocbuilder.processors.Processor;
import com.selmevia.util.lasdocbuilder.util.DataImportUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LUNADocumentBuilder
{
	/**
	 * Relationship field names; addRelationship writes a field under one of these names whose
	 * value is another record's document id.
	 */
	public static final String IS_MEMBER_OF  = "_isMemberOf";
	
	public static final String IS_PART_OF  = "_isPartOf";	

	public static final String IS_RELATED_TO  = "_isRelatedTo";
	
	static Logger log = Logger.getLogger("com.selmevia.util.lasdocbuilder.LUNADocumentBuilder");

	private String baseURL = null;
	private ProcessingManager processingManager = null;

	/**
	 * Field name to occurrence count. It is seeded from an existing template by parseTemplateFile
	 * and grown by addField, and the who/what/where/when, thumb, sort, summary and title setters
	 * check names against it.
	 */
	private HashMap<String, Integer> fields = new HashMap<String, Integer>();
	/**
	 * Per-record state. createDocument sets these and writeDocument resets them to null, so
	 * addField and the media methods only work between those two calls.
	 */
	private Document doc = null;
	private Element media = null;
	private Element fieldData = null;


	private int collectionId = 1;

	private String institutionId = "";

	private int uniqueCollectionId = 1;

	/**
	 * Current record number, used in file names, media ids and error prefixes; writeDocument sets
	 * it back to -1.
	 */
	private int recid = 1;

	/**
	 * Subtracted from the success count in getStatuses.
	 */
	private int updatedRecordCount = 0;
	
	private String zipFileDir = ".";

	/**
	 * Field-name lists for the template's index and thumbnail sections. Each setter fills its list
	 * only with names found in fields.
	 */
	private Vector<String> who = new Vector<String>();

	private Vector<String> what = new Vector<String>();

	private Vector<String> where = new Vector<String>();

	private Vector<String> when = new Vector<String>();

	private Vector<String> thumb = new Vector<String>();

	private Vector<String> sort = new Vector<String>();

	private Vector<String> summary = new Vector<String>();

	/**
	 * Configuration problems collected by the setters and writeTemplate; getStatuses prints them
	 * instead of failing the run.
	 */
	private Vector<String> errors = new Vector<String>();

	private String title = "";

	private String collectionName = "";

	private String collectionDescription = "";
	
	/**
	 * Working folder where record XML, .sig files and the template are written before they are
	 * copied into the zip.
	 */
	private File path = new File("./");

	/**
	 * The leading digit of each status key orders the report, because getStatuses sorts the keys
	 * and then strips that first character.
	 */
	private String PROCESSED_SUCCESSFULLY = "2 records processed without error";

	private String DB_CLASS = "org.hsqldb.jdbcDriver"; 
	private String DB_USER = "sa";
	private String DB_PASS = "";
	private String DB_NAME = "data"+File.separator+"lunaapi";
	private String DB_PREFIX = "jdbc:hsqldb:";

	/**
	 * Status message to count, shown in getStatuses.
	 */
	private HashMap<String, Integer> status = new HashMap<String, Integer>();

	long starttime = System.currentTimeMillis();

	private String destDir;

	private BufferedWriter errorout;

	private String recordId;

	private Connection conn;

	private CommandLine line;

	private String baseMediaDir;
	
	private String vcid;

	/**
	 * Pixel edge limits per resolution level; each value is double the one before it (96 times 2
	 * to the power n). getMaxLunaResolutionSize and lookupLunaSize both use them.
	 */
	public static int SIZE0 = 96;
	public static int SIZE1 = 192;
	public static int SIZE2 = 384;
	public static int SIZE3 = 768;
	public static int SIZE4 = 1536;
	public static int SIZE5 = 3072;
	public static int SIZE6 = 6144;
	public static int SIZE7 = 12288;
	public static int SIZE8 = 24576;



	public static String THUMB_FIELDS="THUMB_FIELDS";

	public static String SORT_FIELDS="SORT_FIELDS";

	public static String SUMMARY_FIELDS="SUMMARY_FIELDS";

	public static String WHAT_FIELDS="WHAT_FIELDS";

	public static String WHO_FIELDS="WHO_FIELDS";

	public static String WHERE_FIELDS="WHERE_FIELDS";

	public static String WHEN_FIELDS="WHEN_FIELDS";

	public static String TITLE_FIELD="TITLE_FIELD";

	public static String COLLECTION_ID="COLLECTION_ID";

	public static String UNIQUE_COLLECTION_ID="UNIQUE_COLLECTION_ID";

	public static String INSTITUTION_ID="INSTITUTION_ID";

	public static String COLLECTION_NAME="COLLECTION_NAME";

	public static String COLLECTION_DESCRIPTION="COLLECTION_DESCRIPTION";

	/**
	 * Stores the collection settings, then opens the database, the error log and the archive in
	 * that order. initDB throws, so a builder without a database is never made. A null zfd keeps
	 * the current folder as the zip folder. baseMediaDir always ends with a separator afterwards,
	 * so names can be appended to it directly.
	 */
	LUNADocumentBuilder(int collectionId, int unique, String vcid_, String institutionId, String collectionName,  String collectionDescription, String baseURL, String destDir, CommandLine l, String baseMediaDir, String zfd)
	{
		this.collectionId  = collectionId;
		this.institutionId = institutionId;
		this.uniqueCollectionId = unique;
		this.vcid = vcid_;
		this.collectionName = collectionName;
		this.collectionDescription = collectionDescription;
		this.baseURL = baseURL;
		this.destDir = destDir;
		this.line = l;
		this.baseMediaDir = baseMediaDir;
		if (zfd != null)
		    zipFileDir = zfd;
		if (!this.baseMediaDir.endsWith(File.separator))
		    this.baseMediaDir += File.separator;
		// The processing manager gets a prefix made of institution, collection and vcid, for
		// example "A-3-X".
		this.processingManager = new ProcessingManager(baseURL, destDir, institutionId+"-"+collectionId+"-"+vcid_);
		initDB();
		try{
			// The error log is named after the collection prefix, for example "A-3-NA-error.log",
			// in the process's working folder. If opening it fails, errorout stays null and the
			// exception is only printed.
			errorout = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(this.getCollectionPrefix()+"-error.log"), "UTF8"));  
		}
		catch(UnsupportedEncodingException ex){
			 ex.printStackTrace();
		} catch (java.lang.NullPointerException ex) {
        	 ex.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}	
		openArchiveFile();
	}

	/**
	 * Opens the JDBC connection and, for HSQLDB, creates the objects table (record identifiers)
	 * and the images table (media paths, hash and cached media XML).
	 */
	void initDB()
	{
		// create the API database
		try
		{
			Class.forName(DB_CLASS);
			this.conn = DriverManager.getConnection(DB_PREFIX+DB_NAME, DB_USER, DB_PASS);
		}
		catch (Exception e) {
			// no ids can be kept without the database, so the builder cannot be made
			throw new IllegalStateException("could not open the database "+DB_PREFIX+DB_NAME, e);
		}

		// On later runs the tables already exist, so the CREATE statements fail and that
		// SQLException is ignored on purpose.
		if (DB_CLASS.toLowerCase().contains("hsql"))
		{
			try
			{
				Statement st = conn.createStatement();
				st.execute("CREATE TABLE objects ( id INTEGER IDENTITY, cid VARCHAR(256), ident VARCHAR(1000))");
				st.execute("CREATE TABLE images ( id INTEGER IDENTITY, cid VARCHAR(256), ident VARCHAR(5000), hash VARCHAR(1000), data VARCHAR(5000), objectid INTEGER)");
			} catch (SQLException e) {}
		}


	}

	/**
	 * HSQLDB's SCRIPT command writes the whole database out as SQL statements to the file
	 * lunaapi.sql.
	 */
	public void dumpDatabase()
	{
		if (DB_CLASS.toLowerCase().contains("hsql"))
		{
			try {
				Statement s = conn.createStatement();
				s.execute("SCRIPT 'lunaapi.sql'");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With rewriteDir true, the working folder is recreated and the current archive's contents are
	 * copied into it, so earlier .sig files and the template are available for change detection.
	 * In both cases the template is then read to learn the known field names.
	 */
	public void reuseZip(boolean rewriteDir)
	{
		log.debug("reuse zip:"+rewriteDir);
		if (rewriteDir)
		{
			log.info("extracting the contents of the zip file into a cache dir:"+path);
			try
			{
				path.delete();
				path.mkdir();
			}
			catch(Exception e){}
			try
			{
				de.schlichtherle.io.File zf = new de.schlichtherle.io.File(this.getZipFileName());
				zf.archiveCopyAllTo(new de.schlichtherle.io.File(path));
			} catch (Exception e) {}
		}
		parseTemplateFile();
	}

	/**
	 * Each field name in the template's entities section is added to fields with count 1. Any read
	 * or parse failure, such as a missing template on a first run, is ignored and leaves fields
	 * unchanged.
	 */
	private void parseTemplateFile() 
	{
		log.info("parsing template file:"+path+File.separator+this.getTemplateFileName());
		try{
			StringBuffer tbuffer = DataImportUtilities.readFile(new File(path,this.getTemplateFileName()).getAbsolutePath());
			Document d = DocumentHelper.parseText(tbuffer.toString());
			for(Element field:d.getRootElement().element("entities").elements("field")){
				log.debug("loading field:"+field.elementText("name"));
				fields.put(field.elementText("name"), new Integer(1));
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Maps the identifier to its numeric id, creating a database row if needed, so a record that
	 * has not been built yet can still be referenced.
	 */
	public void addRelationship(String relationship, String id)
	{
		addRelationship(relationship, lookupId(id));
	}
	
	/**
	 * The field value is the full document id, for example "A-3-7-42", not the bare number.
	 */
	void addRelationship(String relationship, int id)
	{
		addField(relationship, this.getLunaDocId(id));
	}

	/**
	 * The archive library treats the zip path as a folder, so mkdirs creates an empty archive
	 * together with any missing parent folders.
	 */
	void openArchiveFile()
	{
		try
		{
			String outFilename = getZipFileName();
			log.info("opening zip file:"+outFilename);
			de.schlichtherle.io.File zf = new de.schlichtherle.io.File(outFilename);
			// A missing archive is created empty, with the folders above it.
			if (!zf.exists())
				zf.mkdirs();
		}  catch (Exception e) {}
		
	}

	/**
	 * umount is static and commits all pending archive writes to disk, so nothing written into the
	 * zip is guaranteed to be on disk before this call.
	 */
	void closeArchiveFile()
	{
		try
		{
			log.info("closing zip file: "+this.getZipFileName());
			de.schlichtherle.io.File.umount();

		} catch(IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Copies a file into the zip under its bare name, replacing any earlier entry. When the entry
	 * already exists and is neither the template nor a signature, the call also counts a record
	 * update.
	 */
	private  boolean writeFileIntoZipFile(File file)
	{	
		try
		{
			de.schlichtherle.io.File fl = new de.schlichtherle.io.File(getZipFileName(), file.getName());
			if (fl.exists() && !file.getName().contains("template")  && !file.getName().contains(".sig"))
				incrementStatus("2 total records updated");
			return new de.schlichtherle.io.File(file).archiveCopyTo(new de.schlichtherle.io.File(getZipFileName(), file.getName()));
		}
		catch (Exception e) {
			e.printStackTrace();
			markError("there was a problem writing the file into the zip");
		}
		return false;
	}


	/**
	 * A missing key makes get return null; the resulting exception is caught, so the first call
	 * stores 1.
	 */
	private void incrementStatus(String string)
	{
		int incr = 0;
		try{incr=status.get(string).intValue();}catch(Exception e){}
		incr++;
		status.put(string,new Integer(incr));	
	}

	private void incrementField(String string)
	{
		int incr = 0;
		try{incr=fields.get(string).intValue();}catch(Exception e){}
		incr++;
		fields.put(string,new Integer(incr));	
	}

	/**
	 * Builds a plain-text report in five blocks: status counts, command-line options, field
	 * occurrence counts, index field choices, and configuration errors with the elapsed time.
	 */
	public String getStatuses()
	{
		String stat = "--------------------------------------------------------\r\n";
		stat += "       stats for: "+this.collectionName+"\r\n";
		stat += "                : "+this.getCollectionPrefix()+"\r\n";
		stat += "--------------------------------------------------------\r\n";
		int max = 0;
		SortedSet<String> set = null;
		if (status.size()>0)
		{
			for(String key:status.keySet())
			{
				if(max<key.length())
					max = key.length();
			}

			set = new TreeSet<String>(status.keySet());
			// This changes the stored success count itself rather than only the printed value.
			if (status.get(PROCESSED_SUCCESSFULLY)!=null)
				status.put(PROCESSED_SUCCESSFULLY, new Integer(status.get(PROCESSED_SUCCESSFULLY).intValue()-updatedRecordCount));
			for(String key:set)
			{
				// drops the leading sort digit of the status key
				stat +=pad(key+":",max).substring(1)+"\t"+rpad(status.get(key).toString(), 7)+"\r\n";
			}
		}
		max = 0;
		stat += "--------------------------------------------------------\r\n";
		stat += "             Command Line Configuration\r\n";
		stat += "--------------------------------------------------------\r\n";
		set = new TreeSet<String>();
		// Only options with a short name count toward the column width; the next loop prints every
		// option that was given.
		for(Option key:line.getOptions())
			if (key.getOpt()!=null)
			{
				set.add(key.getOpt());
				if (max<key.getOpt().length())
					max = key.getOpt().length();
			}
		for(Option arg:line.getOptions())
		{
			stat +=" "+pad(arg.getOpt()+":",max);
			if (line.getOptionValue(arg.getOpt())!=null)
				stat += "\t"+line.getOptionValue(arg.getOpt());
			stat += "\r\n";
		}

		for(String key:fields.keySet())
		{
			if(max<key.length())
				max = key.length();
		}
		
		stat += "--------------------------------------------------------\r\n";
		stat += " "+pad("field info",max)+" occurrence\r\n";
		stat += "--------------------------------------------------------\r\n";
		set = new TreeSet<String>(fields.keySet());
		for(String key:set)
		{
			// Field names share the pad width with the option names, so max only grows here.
			stat +=" "+pad(key+":",max)+"\t"+rpad(fields.get(key).toString(),"occurrence".length())+"\r\n";
		}

		stat += "--------------------------------------------------------\r\n";
		stat += "                     LUNA info\r\n";
		stat += "--------------------------------------------------------\r\n";
		stat += pad("title field:",17)+this.getTitle()+"\r\n";
		stat += pad("thumb fields:",17)+this.join(this.getThumb(), ",")+"\r\n";
		stat += pad("summary fields:",17)+this.join(this.getSummary(), ",")+"\r\n";
		stat += pad("sort fields:",17)+this.join(this.getSort(), ",")+"\r\n";
		stat += pad("who fields:",17)+this.join(this.getWho(), ",")+"\r\n";
		stat += pad("what fields:",17)+this.join(this.getWhat(), ",")+"\r\n";
		stat += pad("where fields:",17)+this.join(this.getWhere(), ",")+"\r\n";
		stat += pad("when fields:",17)+this.join(this.getWhen(), ",")+"\r\n";

		if (errors.size()>0)
		{
			stat += "--------------------------------------------------------\r\n";
			stat += "           CONFIGURATION ERRORS\r\n";
			stat += "--------------------------------------------------------\r\n";
			for(String error:errors) stat +=" - "+error+"\r\n";
			stat += "\r\n";
			stat += "NOTE: YOU DO NOT HAVE TO COMPLETELY REPROCESS TO RECOVER\r\n";
			stat += "FROM THESE ERRORS, SIMPLY RE-RUN WITH THE dont_process FLAG\r\n";
			stat += "THIS WILL SKIP THE PROCESSING PHASE AND JUST REWRITE THE \r\n";
			stat += "CONFIGURATION FILE.\r\n";
		}
		
		long time = System.currentTimeMillis()-starttime;
		time = time/1000;
		stat += "--------------------------------------------------------\r\n";
		stat += "total time processing:"+ time+" sec\r\n";
		stat += "--------------------------------------------------------\r\n";
		return stat;
	}

	/**
	 * Joins the items with the delimiter between them; an empty list gives an empty string.
	 */
	public String join(Vector<String> lst, String del)
	{
		String ret="";
		for(int i=0;i<lst.size();i++)
		{
			ret+=lst.get(i);
			if (i<lst.size()-1)
				ret+=del;
		}
		return ret;
	}

	/**
	 * Pads to one more than len because the loop runs while the length is <= len; for example,
	 * pad("ab:", 4) gives "ab:" followed by two spaces, five characters in all.
	 */
	public  String pad(String key, int len) {

		while(key.length()<=len)
			key = key + " ";
		return key;
	}
	/**
	 * Left-pads in the same way, so rpad("12", 7) gives six spaces followed by "12", eight
	 * characters in all.
	 */
	public  String rpad(String key, int len) {

		while(key.length()<=len)
			key = " " + key;
		return key;
	}

	/**
	 * For example, "./las-A-3-NA.xml.zip"; one archive holds every record and the template for the
	 * collection.
	 */
	private String getZipFileName()
	{
		return zipFileDir+File.separator+"las-" + institutionId + "-" + collectionId + "-NA.xml.zip";
	}

	/**
	 * A numeric string is used directly as the record number. Any other string is mapped through
	 * the objects table, creating a row if needed, and kept in recordId for error messages. A
	 * lookup that returns -1 creates no document.
	 */
	public void createDocument(String recordid) 
	{
		int tmp=-1;
		try{
			tmp=Integer.parseInt(recordid);
		}
		catch(Exception e){
			recordId = recordid;
			tmp = lookupId(recordid);
		}
		if (tmp!=-1)
			createDocument(tmp);
	}



	/**
	 * Call to create a document
	 * @param recordId
	 */
	public void createDocument (int recordId)
	{
		recid = recordId;
		doc = DocumentHelper.createDocument ();
		Element cur = doc.addElement ("itemInfo");
		cur.addElement ("itemID").setText(getLunaDocId(recordId));
		log.info("building document:"+getLunaDocId(recordId)+".xml");

		cur = cur.addElement("entityList");
		Element e = cur.addElement("entity");

		e.addElement("entityTypeName").setText("Object");
		e.addElement("entityID").setText(String.valueOf(recordId));

		fieldData  = cur.addElement ("entityFieldValues");

		e = cur.addElement("collectionInfo");
		e.addElement("uniqueCollectionId").setText(Integer.toString(uniqueCollectionId));
		e.addElement("institutionID").setText(institutionId);
		e.addElement("collectionID").setText(Integer.toString(collectionId));
		e.addElement("vcID").setText("NA");
	}


	/**
	 * Moves entityList after any media, checks for metadata and media, and writes the record only
	 * when its content signature differs from the stored .sig file. It always clears the
	 * per-record state at the end, even when doc was null.
	 */
	public void writeDocument()
	{
		if (doc!= null)
		{
			try
			{
				// Media elements are appended to the root after entityList, so it is detached and
				// re-added to keep it last.
				Element tmp = doc.getRootElement().element("entityList");
				tmp.detach();
				doc.getRootElement().add(tmp);
			}
			catch(Exception e)
			{
			}
			String fn = lookupDocName();
			log.debug("writing document:"+fn);
			boolean err = false;
			try
			{
				if (doc.getRootElement()!= null)
				{

				}
				else
				{
					markError("there was a problem processing:"+fn);	
					err = true;
				}

				if (doc.getRootElement().element("entityList")!= null)
				{

				}
				else
				{
					markError("there was a problem processing:"+fn+" document has no metadata");	
					incrementStatus("3 records without metadata");
					err = true;
				}

				if (doc.getRootElement().element("media")!= null)
				{
					boolean tooSmall = true;
					// Counts each media element under its largest resolutionSize. The document is
					// flagged as too small when no mediaInfo in any media element has a size above
					// 1.
					for(Element media:doc.getRootElement().elements("media"))
					{
						int maxSize = 0;
						for(Element medium:media.elements("mediaInfo"))
						{

							try{
								int size = Integer.parseInt(medium.elementText("resolutionSize"));
								if (size>1)
									tooSmall = false;
								if (maxSize<size)
									maxSize = size;
							}
							catch(Exception e){}
						}
						incrementStatus("5 media size "+maxSize);
					}
					if (tooSmall)
						markError("there was a problem processing:"+fn+" media file is too small");
				}
				else
				{
					markError("there was a problem processing:"+fn+" document has no media");	
					incrementStatus("5 records without media");
					err = true;
				}


				// The signature is taken before the processed-date fields are added, so a rerun
				// that only changes those dates still finds the record unchanged.
				String sig = DataImportUtilities.encrypt(doc.asXML());
	
				addField("_processedDate", new Date(System.currentTimeMillis()).toString());
				addField("_processedDateMilli", Long.toString(System.currentTimeMillis()));

				File sigFile = new File(path,fn+".sig");
				
				String oldsig="";
				// With no .sig file yet, the read throws and oldsig stays empty, which means the
				// record is treated as changed.
				try{
					oldsig = DataImportUtilities.readFile(sigFile).toString().trim();
				}catch(Exception e){}
				if (!sigFile.exists() || !oldsig.equals(sig))
				{
					File f = new File(path,fn);
					log.info(fn+" is changed, updating");
					// The XML file is archived even when writing it reported failure; its
					// signature is then written and archived as well.
					boolean status = DataImportUtilities.writeDocument(doc, f);
					if (!status)
						markError("there was a problem processing:"+fn);	
					writeFileIntoZipFile(f);
					DataImportUtilities.writeFile(sig,sigFile);
					writeFileIntoZipFile(sigFile);
					
				}
				else
				{
					log.info(fn+" is unchanged");
					incrementStatus("2 unchanged files");
				}

			}
			catch (java.lang.NullPointerException ex) {
				markError("there was a problem processing:"+fn, ex);
		        ex.printStackTrace();
				log.error("there was a problem writing: "+fn);
				err = true;
			}	
			if (!err)
				incrementStatus(PROCESSED_SUCCESSFULLY);
		}
		else
		{
			markError("there was a problem processing: document is empty");
			incrementStatus("3 empty document");
		}
		doc = null;
		fieldData = null;
		media = null;
		recid = -1;
	}

	/**
	 * For example, "A-3-NA-42.xml". deleteDocument must build the same name to remove the same
	 * file.
	 */
	private String lookupDocName() {
		return institutionId  + "-" + collectionId + "-NA-" + recid + ".xml" ;
	}

	public void addField(String name, String value) 
	{
		String[] v = new String[1];
		v[0] = value;
		addField(name, v);
	}

	/**
	 * Needs createDocument to have run first, because values go under the current fieldData. Each
	 * call adds a new entityFieldValue, so a repeated name gives separate entries, and addFieldDef
	 * counts each use.
	 */
	public void addField(String name, String[] values) 
	{
		log.debug("adding field:"+name+" values:"+values.toString()+" to:"+fieldData);
		Element e = fieldData.addElement("entityFieldValue");
		addFieldDef(name);
		e.addElement("fieldName").setText(name);
		Element v = e.addElement("values");
		for(String val:values)
			v.addElement("value").setText(val);
	}


	/**
	 * Adds a size to the media element with this id, or creates one. Only the first matching
	 * element is used. A new element goes after entityList, so entityList is moved back to the
	 * end.
	 */
	public Element addMediaElement(int mediaid, int size, String url, String format, int type, int width, int height)
	{
		List<Element> medialist = doc.getRootElement().elements("media");
		Element mediae = null;
		boolean found = false;
		for(Element media:medialist)
		{
			log.trace(mediaid+" ? "+media.elementText("mediaID")+":"+media.elementText("mediaID").equals(String.valueOf(mediaid)));	
			if (media.element("mediaID").getText().equals(String.valueOf(mediaid)) && !found)
				{this.media = media; mediae = addMediaElement(size, url, format, type, width, height);found=true;}
		}
		if (!found)
		{
			this.media = doc.getRootElement().addElement("media");
			this.media.addElement("mediaID").setText(String.valueOf(mediaid));
			addMediaElement_(size, url, format, type, width, height);
			Element lst = doc.getRootElement().element("entityList");
			lst.detach();
			doc.getRootElement().add(lst);
			mediae = media;
		}
		return mediae;
	}

	/**
	 * With no current media element, one is created with the record number as its mediaID.
	 */
	public Element addMediaElement(int size, String url, String format, int type, int width, int height)
	{
		if (this.media==null)
		{
			this.media = doc.getRootElement().addElement("media");
			this.media.addElement("mediaID").setText(String.valueOf(recid));
		}
		addMediaElement_(size, url, format, type, width, height);
		return media;
	}

	/**
	 * Size level 2 is counted separately as a directly linked element; every call appends one
	 * mediaInfo with url, format, type, size and dimensions.
	 */
	private void addMediaElement_(int size, String url, String format, int type, int width, int height) 
	{
		if (size==2)
		{
			incrementStatus("4 directly linked media element");
		}
		Element im = media.addElement("mediaInfo");
		im.addElement("url").setText(url);
		im.addElement("mediaFormat").setText(format);
		im.addElement("mediaType").setText(Integer.toString(type));
		im.addElement("resolutionSize").setText(String.valueOf(size));
		im.addElement("width").setText(String.valueOf(width));
		im.addElement("height").setText(String.valueOf(height));
	}

	/**
	 * Ends the run. The database is shut down first, so no id lookup works afterwards. The
	 * collection settings are checked into errors, the template XML is built, written and
	 * archived, and then the error log and the archive are closed.
	 */
	void writeTemplate() throws LunaBuilderException
	{
		log.info("writing template file:"+getTemplateFileName());
		
		try {
			conn.createStatement().execute("SHUTDOWN");
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		if (institutionId == null || institutionId.equals(""))
			errors.add("you must set an Institution ID (" +
					INSTITUTION_ID + ")");

		if (collectionId < 1)
			errors.add("you must set an Collection ID (" +
					COLLECTION_ID + ")");

		if (uniqueCollectionId < 1)
			errors.add("you must set a Unique Collection ID (" +
					UNIQUE_COLLECTION_ID + ")");

		if (collectionName == null || collectionName.equals(""))
			errors.add("you must set a Collection Name (" +
					COLLECTION_NAME + ")");

		Document temp = DocumentHelper.createDocument();
		Element root = temp.addElement("p:template").addNamespace("p", "http://schemas.example/xsd").addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance").addAttribute("xsi:schemaLocation", "http://schemas.example/xsd http://schemas.example/xsd/catalog-template-1.0.xsd");
		root.addElement("name").setText(collectionName);
		root.addElement("version").setText("1");
		root.addElement("creator").setText("1");
		root.addElement("is_published").setText("true");
		root.addElement("is_pccollections").setText("false");
		root.addElement("primary").addAttribute("ref", "1000");
		Element t = root.addElement("thumb_fields");
		t.addComment("up to 4 field names");
		for(String thumbf:thumb)
			t.addElement("field").addAttribute("ref", thumbf);
		Element s = root.addElement("sort_fields");
		s.addComment("up to 4 field names");
		for(String sortf:sort)
			s.addElement("field").addAttribute("ref", sortf);

		Element e = root.addElement("entities");
		Element en = e.addElement("entity");
		en.addAttribute("id", "1000");
		en.addElement("name").setText("Object");
		en.addElement("display_name").setText("Object");
		en.addElement("is_primary").setText("true");
		en.addElement("display_order").setText("1000");
		// Field ids follow the HashMap's iteration order, starting at 1, with display_order ten
		// times the id (10, 20, 30 and so on). Every field is declared as a sortable string.
		int count = 1;
		for(String field:fields.keySet())
		{
			Element f =  e.addElement("field");
			f.addAttribute("id", Integer.toString(count)); 
			f.addElement("name").setText(field);
			f.addElement("display_name").setText(field);
			f.addElement("display_order").setText(Integer.toString(count*10)); 
			f.addElement("field_type").setText("TYPE_STRING"); 
			f.addElement("is_fuzzy").setText("false"); 
			f.addElement("sort_option").setText("true"); 
			count++;
		}

		Element coll = root.addElement("collectionInfo");
		coll.addElement("theme").setText("default");
		coll.addElement("headerGraphicUrl").setText("/graphics/luna-default-header.jpg");
		coll.addElement("accessLevel").setText("private");
		coll.addElement("userGroup").setText("AMICO-MONTHLY");
		coll.addElement("serverAddress").setText("na.com");
		coll.addElement("serverPort").setText("2000");
		coll.addElement("serverId").setText("1");
		coll.addElement("uniqueCollectionId").setText(Integer.toString(uniqueCollectionId));	
		coll.addElement("institutionID").setText(institutionId);
		coll.addElement("vcID").setText("NA");
		coll.addComment("collection description");
		coll.addElement("collectionName").setText(collectionName);
		coll.addElement("standardCollectionName").setText(collectionName);
		coll.addElement("introductionText").setText(collectionDescription);
		coll.addElement("userID").setText("8");
		coll.addElement("userName").setText("admin");
		coll.addElement("userGroupCodeKey").setText("AMICO-SUBSCRIPTION");
		coll.addElement("sessionCodeKey").setText("AMICO-SUBSCRIPTION");
		coll.addElement("profileID").setText("13");
		coll.addElement("sessionGroupName").setText("AMICO-MONTHLY-Subscription");

		Element indx = root.addElement("indexProperty");
		indx.addComment("title field");
		// A missing title is only recorded in errors; the template is still written with an empty
		// title element.
		if (title == null || title.equals(""))
			errors.add("you must set a title field ("+LUNADocumentBuilder.TITLE_FIELD+")");
		indx.addElement("title").setText(title);
		indx.addComment("summary up to 4 field names");
		for(String f:summary)
		{
			indx.addElement("summary").addText(f);
		}
		indx.addComment("who/what/where/when field names (no field can be in more than one category below)");

		for(String f:what)
			indx.addElement("what").addText(f);
		for(String f:where)
			indx.addElement("where").addText(f);
		for(String f:when)
			indx.addElement("when").addText(f);
		for(String f:who)
			indx.addElement("who").addText(f);

		File f = new File(path,getTemplateFileName());
		boolean status = DataImportUtilities.writeDocument(temp, f);
		if (!status)
			markError("there was a problem writing the template file");	
		writeFileIntoZipFile(f);

		try{
			if (errorout != null)
				errorout.close();
		}catch (IOException e1) {
			e1.printStackTrace();
		}
		closeArchiveFile();
	}

	private String getTemplateFileName()
	{

		return "template-"+institutionId+"-" + collectionId + "-NA.xml";
	}

	/**
	 * Document id: institution, collection, unique collection id and record, for example
	 * "A-3-7-42".
	 */
	private String getLunaDocId(int recordId)
	{
		return institutionId + "-" + collectionId + "-" + uniqueCollectionId + "-" + recordId;

	}

	private int getCollectionId() {
		return collectionId;
	}

	void setCollectionId(int collectionId) {
		this.collectionId = collectionId;
	}

	private String getInstitutionId() {
		return institutionId;
	}

	void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	private int getUniqueCollectionId() {
		return uniqueCollectionId;
	}

	void setUniqueCollectionId(int uniqueCollectionId) {
		this.uniqueCollectionId = uniqueCollectionId;
	}

	private Vector<String> getWho() {
		return who;
	}

	/**
	 * Each name is trimmed and kept only if it is in fields. An unknown name is recorded in errors
	 * rather than thrown, and a null entry is skipped without a message. The same pattern applies
	 * to the other field-list setters.
	 */
	void setWho(String[] who) throws LunaBuilderException {
		this.who.clear();
		for(String fld:who)
		{
			if (fld!=null) fld=fld.trim();
			if (!fields.containsKey(fld))
			{
				if (fld!=null) errors.add("Who Field (" + LUNADocumentBuilder.WHO_FIELDS + ") not found:"+fld);	
			}
			else this.who.add(fld);
		}
	}


	private Vector<String> getWhat() {
		return what;
	}

	void setWhat(String[] what) throws LunaBuilderException {
		this.what.clear();
		for(String fld:what)
		{
			if (fld!=null) fld=fld.trim();
			if (!fields.containsKey(fld))
			{
				if (fld!=null) errors.add("What Field (" + LUNADocumentBuilder.WHAT_FIELDS + ") not found:"+fld);	
			}
			else this.what.add(fld);
		}
	}


	private Vector<String> getWhere() {
		return where;
	}

	protected void setWhere(String[] where) throws LunaBuilderException {
		this.where.clear();
		for(String fld:where)
		{
			if (fld!=null) fld=fld.trim();
			if (!fields.containsKey(fld))
			{
				if (fld!=null) errors.add("Where Field (" + LUNADocumentBuilder.WHERE_FIELDS + ") not found:"+fld);	
			}
			else this.where.add(fld);
		}
	}


	private Vector<String> getWhen() {
		return when;
	}

	void setWhen(String[] when) throws LunaBuilderException {
		this.when.clear();
		for(String fld:when)
		{
			if (fld!=null) fld=fld.trim();
			if (!fields.containsKey(fld))
			{
				if (fld!=null) errors.add("When Field (" + LUNADocumentBuilder.WHEN_FIELDS + ") not found:"+fld);	
			}
			else this.when.add(fld);
		}
	}


	private Vector<String> getThumb() {
		return thumb;
	}

	void setThumb(String[] thumb) throws LunaBuilderException {
		this.thumb.clear();
		for(String fld:thumb)
		{
			if (fld!=null) fld=fld.trim();
			if (!fields.containsKey(fld))
			{
				if (fld!=null) errors.add("Thumb Field (" + LUNADocumentBuilder.THUMB_FIELDS + ") not found:"+fld);	
			}
			else this.thumb.add(fld);
		}
		// The limit is reported but not enforced: every found field stays in the list and goes
		// into the template.
		if (this.thumb.size()>4)
			errors.add("Only 4 Thumb fields allowed");	
	}


	private Vector<String> getSort() {
		return sort;
	}

	void setSort(String[] sort) throws LunaBuilderException {
		this.sort.clear();
		for(String fld:sort)
		{
			if (fld!=null) fld=fld.trim();
			if (!fields.containsKey(fld))
			{
				if (fld!=null) errors.add("Sort Field (" + LUNADocumentBuilder.SORT_FIELDS + ") not found:"+fld);	
			}
			else this.sort.add(fld);
		}
		if (this.sort.size()>4)
			errors.add("Only 4 sortfields allowed");	
	}


	private Vector<String> getSummary() {
		return summary;
	}
	

	/**
	 * Looks up the identifier without creating it and removes its row; an identifier with no row
	 * deletes nothing.
	 */
	public void deleteDocument(String sid) {
		int deleted = deleteId(sid);
		if (deleted!=-1)
			deleteDocument(deleted);
	}

	/**
	 * Removes the record XML from the working folder and from the zip, and counts the deletion
	 * whether or not either file existed.
	 */
	public void deleteDocument(int id) {
		File f = new File(path,institutionId+"-"+collectionId+"-NA-"+id+".xml");
		log.debug("deleting document:"+institutionId+"-"+collectionId+"-NA-"+id+".xml");
		f.delete();
		de.schlichtherle.io.File zf = new de.schlichtherle.io.File(this.getZipFileName(), f.getName());
		zf.delete();
		incrementStatus("2 deleted records");
	}

	private String getCollectionPrefix()
	{
		return institutionId+"-"+collectionId+"-NA";
	}

	void setSummary(String[] preview) throws LunaBuilderException {
		this.summary.clear();
		for(String fld:preview)
		{
			if (fld!=null) fld=fld.trim();
			if (!fields.containsKey(fld))
			{
				if (fld!=null) errors.add("Summary Field (" + LUNADocumentBuilder.SUMMARY_FIELDS + ") not found:"+fld);	
			}
			else this.summary.add(fld);
		}
		if (this.summary.size()>4)
			errors.add("Only 4 Summary fields allowed");	
	}

	private String getTitle() {
		return title;
	}

	/**
	 * The title is stored even when the name is not in fields, so the template uses whatever was
	 * given.
	 */
	void setTitle(String title) throws LunaBuilderException {
		if (title!=null) title=title.trim();
		if (!fields.containsKey(title))
			errors.add("Title Field (" + LUNADocumentBuilder.TITLE_FIELD + ") not found:"+title);	
		this.title = title;
	}

	private void addFieldDef(String name) {
		if (!fields.containsKey(name))
			fields.put(name,new Integer(1));
		else
			this.incrementField(name);
	}

	void setPath(File path) {
		if (!path.exists())
			path.mkdirs();
		this.path=path;
	}


	/**
	 * Returns the id that the row had before deletion, or -1 if none existed; a failed DELETE is
	 * ignored and the id is still returned.
	 */
	private int deleteId(String identifier)
	{
		int id = this.lookupId(identifier, false);
		if (id!=-1)
		{
			try{
				PreparedStatement lookup_oid = this.conn.prepareStatement("DELETE FROM objects where cid=? and ident=?");
				lookup_oid.setString(1, this.getCollectionPrefix());
				lookup_oid.setString(2, identifier);
				lookup_oid.execute();
			}catch (Exception e) {}
		}
		return id;
	}

	private int lookupId(String identifier)
	{
		return lookupId(identifier,true);
	}

	/**
	 * Ids are scoped by collection prefix, so the same identifier in two collections gets two
	 * rows. A missing row is inserted when create is true, and the new id is read back with CALL
	 * IDENTITY() on HSQLDB. -1 means the identifier was not found or could not be created.
	 */
	private int lookupId(String identifier,boolean create) 
	{
		int tmp = -1;
		try (PreparedStatement lookup_oid = this.conn.prepareStatement("SELECT id FROM objects where cid=? and ident=?")) {
			lookup_oid.setString(1, this.getCollectionPrefix());
			lookup_oid.setString(2, identifier);
			ResultSet rs = lookup_oid.executeQuery();
			if (rs.next()) 
				tmp = rs.getInt("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (tmp==-1&&create)
		{
			try (PreparedStatement insert_oid = this.conn.prepareStatement("INSERT INTO objects (cid, ident) VALUES (? , ?)");
					Statement s = this.conn.createStatement()) {
				insert_oid.setString(1, this.getCollectionPrefix());
				insert_oid.setString(2,identifier);	
				insert_oid.execute();
				ResultSet rs = null;
				if (DB_CLASS.toLowerCase().contains("hsql"))
					rs = s.executeQuery("CALL IDENTITY()");
				else if (DB_CLASS.toLowerCase().contains("mysql"))
					rs = s.executeQuery("SELECT @IDENTITY");
				while(rs != null && rs.next())
					tmp = rs.getInt(1);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		log.debug("lookupId() ident:"+identifier+" --> "+tmp);
		return tmp;
	}

	private int lookupImageId(String uri)
	{
		return lookupImageId(uri,true);
	}

	private int lookupImageId(File f)
	{
		return lookupImageId(f.getAbsolutePath(),true);
	}

	/**
	 * The stored identifier is the path with the base media folder's absolute path cut from its
	 * front; for example, base "/m/" and file "/m/a/b.tif" give "/a/b.tif". A new row also stores
	 * the file's hash when the file exists, and lookupDigest compares against that hash.
	 */
	private int lookupImageId(String identifier,boolean create)
	{
		String abspath = identifier;
		try{
			File basepath = new File(".");
			if (this.baseMediaDir!=null)
				basepath = new File(this.baseMediaDir);
			identifier = identifier.substring(basepath.getAbsolutePath().length());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		int tmp = -1;
		try (PreparedStatement lookup_iid = this.conn.prepareStatement("SELECT id FROM images where cid=? and ident=?")) {
			lookup_iid.setString(1, this.getCollectionPrefix());
			lookup_iid.setString(2, identifier);
			ResultSet rs = lookup_iid.executeQuery();
			if (rs.next()) 
				tmp = rs.getInt("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (tmp==-1 && create)
		{
			String digest = "";
			File f = new File(abspath);
			if (f.exists())
				digest = LUNADocumentBuilder.encrypt(f);
			try (PreparedStatement insert_iid = this.conn.prepareStatement("INSERT INTO images (cid, ident,hash) VALUES (? , ?, ?)");
					Statement s = this.conn.createStatement()) {
				insert_iid.setString(1, this.getCollectionPrefix());
				insert_iid.setString(2,identifier);
				insert_iid.setString(3,digest);
				insert_iid.execute();

				ResultSet rs = null;
				if (DB_CLASS.toLowerCase().contains("hsql"))
					rs = s.executeQuery("CALL IDENTITY()");
				else if (DB_CLASS.toLowerCase().contains("mysql"))
					rs = s.executeQuery("SELECT @IDENTITY");
				while(rs != null && rs.next())
					tmp = rs.getInt(1);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return tmp;
	}

	public void markError(String message) {
		markError(message,null);
	}
	
	/**
	 * Each message is prefixed with the string record id and the numeric record, for example "abc
	 * (42): ...", counted, logged, and appended to the error log. Writing to the log is skipped on
	 * any exception.
	 */
	public void markError(String message, Throwable t) {
		message = recordId+" ("+recid+"): "+message+"\r\n";
		incrementStatus("6 errors reported");
		log.error(message);
		try{
			errorout.write(message);
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e1){
			e1.printStackTrace();
		}
		if (t!=null)
		{
			try{
				log.error(t.getMessage());
				errorout.write(t.getMessage());
			}catch (IOException e) {}catch(Exception e1){
			}
		}
	}

	/**
	 * Resolves the file against the base media folder when it exists there, then tries to reuse
	 * cached media XML whose stored hash matches the file. If the cache is missing or any cached
	 * size file is gone, it runs the processor and saves the new media XML. Either way the media
	 * element is appended to the current document.
	 */
	public void processMedia(File file)
	{	
		log.info("processing file:"+file);
		if (this.baseMediaDir!=null){
			File base = new File(this.baseMediaDir);
			if (base.exists())
				if (new File(base, file.toString()).exists())
					file  = new File(base, file.toString());
		}
		if (file.exists())
		{
			int mediaid = this.lookupImageId(file);
			Processor p = this.processingManager.getProcessor(file, mediaid);  
			// Processor classes whose name contains "com.talrabex" appear in status keys by simple
			// name; others keep the full name.
			String stat = p.getClass().getName();
			if (stat.indexOf("com.talrabex")!=-1)
				stat = stat.substring(stat.lastIndexOf(".")+1);
			// Non-null only when the images row for this id has cached data and its stored hash
			// equals the file's current hash, so changed file content forces reprocessing.
			Element mediaNode = this.lookupDigest(file);
			boolean linked = false;
			if (mediaNode!=null && mediaNode.elements("mediaInfo")!=null)
			{
				log.debug("found cached version, checking if file still exists: "+mediaNode.asXML());
				File s2pth = null;
				for(Element node:mediaNode.elements("mediaInfo"))
				{
					try
					{
						if (Integer.valueOf(node.element("resolutionSize").getText())>1)
						if (node.element("url").getText().length()>0)
						{
							String pth = node.element("url").getText();
							if (pth.indexOf(this.baseURL)!=-1)
								pth=pth.substring(pth.indexOf(this.baseURL)+baseURL.length());
							if (pth.indexOf("mediafile=")!=-1)
								pth=pth.substring(pth.indexOf("mediafile=")+"mediafile=".length());
							if (!pth.startsWith("/"))
								pth = "/"+pth;
							pth = this.destDir+pth;
							log.info("file stored at: "+pth);
							if (pth.indexOf("&resolution")>-1)
								pth=pth.substring(0,pth.indexOf("&resolution"));
							File f_ = new File(pth);
							log.info("looking for cached media file at: "+pth+" ?"+(f_.exists()));
							// A Size2 or MISC file marks the folder whose metadata.xml is read
							// below; this happens even if a later missing file discards the cache.
							if (f_.toString().indexOf("Size2")!=-1 || f_.toString().indexOf("MISC")!=-1)
								s2pth=f_;
							if (!f_.exists())
							{
								mediaNode = null;
								break;
							}
						}
					}catch(Exception e){e.printStackTrace();}
				}
				if (mediaNode!=null) 
				{
					this.incrementStatus("4 linked previously processed file ("+stat+")");
					linked=true;
				}
				if (s2pth!=null)
				{
					log.debug("checking for cached file metadata at:"+s2pth.toString());
					s2pth = new File(s2pth.getParent()+File.separator+"metadata.xml");
					log.debug(s2pth.toString()+"?"+s2pth.exists());
					if (s2pth.exists())
					{
						try {
							StringBuffer meta_ = DataImportUtilities.readFile(s2pth.getPath());
							log.debug("metadata size:"+meta_.toString().length());
							if (meta_.toString().length()>0)
							{
								Document meta = DocumentHelper.parseText(meta_.toString());
								Vector<Element> els = new Vector<Element>();
								// A metadata root with child elements contributes one field per
								// child; a root without children becomes one field itself.
								if (meta.getRootElement().elements().size()>0)
									els.addAll(meta.getRootElement().elements());
								else
									els.add(meta.getRootElement());
								for(Element e:els)
								{
									e.detach();
									log.debug("adding "+e.getName());	
									this.addField(e.getName(),e.getText());
								}
							}
						} catch (DocumentException e1) {
							e1.printStackTrace();
						}
						catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
			if (mediaNode==null)
			{
				log.info("cached version not found or tainted, reprocessing");
				boolean status=false;
				String message="";

				// A failed or throwing processor is recorded, but a media node is still built from
				// whatever sizes the processor returned, and that node is cached.
				try{
					status = p.processFile(false);
				}
				catch(Exception ex)
				{
					log.error("Could not process file: "+file,ex);
					message=ex.getMessage();
				}
				if (!status)
				{
					this.markError("there was a problem processing:"+file+" "+message);
					this.incrementStatus("5 processed media failed ("+stat+")");
				}
				else this.incrementStatus("4 processed file ("+stat+")");

				mediaNode = DocumentHelper.createElement("media");

				mediaNode.addElement("mediaID").setText(Integer.toString(mediaid));
				if (p.getThumbnail()!=null)
					mediaNode.add(p.getThumbnail());
				if (p.getSize1()!=null)
					mediaNode.add(p.getSize1());
				if (p.getSize2()!=null)
					mediaNode.add(p.getSize2());
				if (p.getSize3()!=null)
					mediaNode.add(p.getSize3());
				if (p.getSize4()!=null)
					mediaNode.add(p.getSize4());
				if (p.getSize5()!=null)
					mediaNode.add(p.getSize5());
				if (p.getSize6()!=null)
					mediaNode.add(p.getSize6());
				if (p.getSize7()!=null)
					mediaNode.add(p.getSize7());
				if (p.getSize8()!=null)
					mediaNode.add(p.getSize8());

				for(Element e:p.getMetadata())
				{		
					this.addField(e.getName(),e.getText());
				}
				this.saveMediaInfo(mediaid,mediaNode);
			}
			else this.incrementStatus("4 linked media");

			log.debug(mediaNode.asXML());

			doc.getRootElement().add(mediaNode);	
		}
		else
		{
			this.markError("there was an error processing the requested file:"+file.getAbsolutePath()+ " file does not exist");
			this.incrementStatus("4 media not found");
		}

	}



	/**
	 * Hashes the file, gets or creates its image id, and returns the cached media root only when
	 * the stored hash matches. No row, or any exception while reading or parsing, gives null.
	 */
	private Element lookupDigest(File file) 
	{
		String digest = LUNADocumentBuilder.encrypt(file);
		try (PreparedStatement ps = this.conn.prepareStatement("SELECT data from images where cid=? and id=? and hash= ? ")) {
			ps.setString(1, this.getCollectionPrefix());
			
			ps.setInt(2, this.lookupImageId(file));
			ps.setString(3, digest);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				return DocumentHelper.parseText(rs.getString("data")).getRootElement();
			}
		} catch (Exception e) {}
		return null;
	}

	private void saveMediaInfo(int mediaid, Element media) {
		try (PreparedStatement ps = this.conn.prepareStatement("UPDATE images set data= ? where cid=? and id=?")) {
			ps.setString(1,media.asXML());
			ps.setString(2, this.getCollectionPrefix());
			ps.setInt(3,mediaid);
			ps.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * SHA digest of the file's bytes in 8 KB chunks, returned as MIME Base64 text, the format
	 * stored in the images table's hash column. Returns null if the digest cannot be made.
	 */
	public static synchronized String encrypt(File mfile)
	{
		InputStream is = null;
		String hash = null;
		try {
			is = new FileInputStream (mfile);
		} catch (FileNotFoundException e1) {
			log.info(mfile.toString());
			log.info(e1);
		}
		byte[] buffer = new byte[8192];
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA");
			int read = 0;
			while((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}  
			byte[] raw = digest.digest();
			hash = new String (Base64.getMimeEncoder().encode (raw), StandardCharsets.UTF_8);
		} catch (NoSuchAlgorithmException e) {
			log.info(e);
		} catch (IOException e) {
			log.info(e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				log.info(e);
			}
		}
		return hash;
	}

	/**
	 * Returns the highest level whose limit either side exceeds; for example, h=1000 and w=800
	 * exceed 768 but not 1536, so the result is 3. Both sides at 96 or below give -1.
	 */
	public int getMaxLunaResolutionSize(int h, int w)
	{
		if (h>SIZE8||w>SIZE8)
			return 8;
		if (h>SIZE7||w>SIZE7)
			return 7;
		if (h>SIZE6||w>SIZE6)
			return 6;
		if (h>SIZE5||w>SIZE5)
			return 5;
		if (h>SIZE4||w>SIZE4)
			return 4;
		if (h>SIZE3||w>SIZE3)
			return 3;
		if (h>SIZE2||w>SIZE2)
			return 2;
		if (h>SIZE1||w>SIZE1)
			return 1;
		if (h>SIZE0||w>SIZE0)
			return 0;
		return -1;
	}
	
	/**
	 * Level 0 to 8 to its pixel limit; any other level gives 0.
	 */
	public static int lookupLunaSize(int size)
	{
		switch(size)
		{
			case 0:return LUNADocumentBuilder.SIZE0;
			case 1:return LUNADocumentBuilder.SIZE1;
			case 2:return LUNADocumentBuilder.SIZE2;
			case 3:return LUNADocumentBuilder.SIZE3;
			case 4:return LUNADocumentBuilder.SIZE4;
			case 5:return LUNADocumentBuilder.SIZE5;
			case 6:return LUNADocumentBuilder.SIZE6;
			case 7:return LUNADocumentBuilder.SIZE7;
			case 8:return LUNADocumentBuilder.SIZE8;
		
		}
		return 0;
	}
	
	/**
	 * Scale factor that fits the longer side into the level's limit, capped at 1 so nothing is
	 * enlarged. For example, 2000x1000 at level 2 gives 384/2000 = 0.192; an unknown level gives
	 * 0.
	 */
	public static float calculateRate(int width, int height,int size)
	{
		float rate = 1;
		float w = width;
		float h = height;
		float s = LUNADocumentBuilder.lookupLunaSize(size);
		if (w>h)
			rate = s/w;
		else
			rate = s/h;
		if (rate>1)
			rate=1;
		return rate;
	}
}
