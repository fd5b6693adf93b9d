/*
 * Selects and constructs the processor for each input file by extension, using a class-wide map
 * built once when the class loads. The static initializer scans lasdocbuilder.jar for
 * FileProcessor subclasses, or falls back to two built-in ones. It creates each class through its
 * no-arg constructor only to read its extensions. Later, getProcessor looks up the lower-cased
 * extension, defaults to NonImageProcessor, and builds the processor reflectively with this
 * manager's base URI, destination directory and cid.
 */
package com.selmevia.util.lasdocbuilder.processors;

import com.talrabex.insight.server.Debug;
import com.selmevia.util.lasdocbuilder.util.ClassFinder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class ProcessingManager
{
    /**
     * Static, so it is shared by every manager; keys are the extensions exactly as each processor
     * returns them.
     */
    private static HashMap<String, Class> extClassMap = new HashMap<String, Class>();

    String baseURI = "";
    String destDir = "";

    private String cid = "";
    
    private static Vector<Class> processorClasses = null;
    static
	{
    	ClassFinder cf = new ClassFinder("lasdocbuilder.jar");
    	processorClasses = new Vector<Class>();
    	processorClasses = cf.findSubclasses("com.selmevia.util.lasdocbuilder.processors.FileProcessor");
		Debug.debugOut("Total processors found = " + processorClasses.size());
		if (processorClasses.size() == 0)
		{
			// Used only when the jar scan finds no subclasses, so file processing still has a
			// default mapping.
			processorClasses.add(ImageProcessor.class);
			processorClasses.add(NonImageProcessor.class);
		}
		
	    for(Class c:processorClasses)
	    {
	      try 
	      {
	    	  // A processor class needs a public no-arg constructor to be registered; if it lacks
	    	  // one, the exception is logged and its extensions are skipped.
	    	  Constructor<Processor> conn = c.getConstructor();
	    	  Processor p = conn.newInstance();
	    	  for (String ext:p.getSupportedExtensions())
	    	  {
	    		  // If two classes claim the same extension, the one that comes later in
	    		  // processorClasses wins, because put overwrites.
	    		  extClassMap.put(ext,c);
	    		  String t = ext;
	    		  // Pads the extension to 10 characters for aligned log output: "pdf" gets seven
	    		  // spaces, and longer extensions are left as they are.
	    		  while (t.length()<10)
	    		  {
	    			  t+=" ";
	    		  }
	    		  Debug.debugOut("mapping:"+t+ " to "+ c.getCanonicalName());
	    	  }
	      } 
	      catch (InstantiationException e)
				{
					e.printStackTrace();
				}
	      catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
	      catch (SecurityException e)
				{
					e.printStackTrace();
				}
	      catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
	      catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
	      catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
	    }	    
	}
	    
	public ProcessingManager(String baseURI, String destDir, String cid)
	{
	   this.baseURI = baseURI;
	   this.destDir = destDir;
	   this.cid = cid;
	}

	public Processor getProcessor(File f, long batchId)
	{
		String file = f.getName();
		// The extension is the text after the last dot: "scan.final.TIF" gives "TIF". A name with
		// no dot is used whole as the extension.
		if (file.indexOf(".") != -1)
			file = file.substring(file.lastIndexOf(".") + 1);
		return getProcessor(file, f, batchId);
	}

	public Processor getProcessor(String directory, boolean isBuildBook, long mediaId)
	{
		// Book directories bypass the extension map entirely.
		return new BookProcessor(directory,isBuildBook,mediaId,baseURI, destDir, cid);
	}
	
	public Processor getProcessor(String ext, File f, long batchId)
	{
		Processor ret = null;
		Debug.debugOut(ext);
		// The lookup lower-cases the extension, so only lower-case keys in the map can match; an
		// unknown extension falls back to NonImageProcessor.
		Class c = extClassMap.get(ext.toLowerCase());
		if (c == null)
		{
			c = NonImageProcessor.class;
		}
		Debug.debugOut(c.getName());
		
		if (c!=null)
		{
	    		Constructor<Processor> conn;
				try 
				{
					// The chosen class needs a public constructor taking (File, primitive long,
					// String, String, String); without one, the exception is logged and null is
					// returned.
					conn = c.getConstructor(File.class, long.class,	String.class, String.class, String.class);
					Processor p = conn.newInstance(f, batchId, baseURI, destDir, cid);
					ret = p;
				} 
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
		}
	    return ret;
	}

	public void resetExtensionMap(Properties extProperties)
	{
		// The map is filled only by the static initializer, so after clearing it, every lookup in
		// this JVM resolves to NonImageProcessor.
		extClassMap.clear();
	}
}
