package com.selmevia.util.lasdocbuilder.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Finds the classes of one jar that extend a given class. The jar is looked up by file name among
 * the class path's entries; when none matches, the name is used as a path.
 */
public class ClassFinder
{
	static Logger log = Logger.getLogger("com.selmevia.util.lasdocbuilder.util.ClassFinder");

	private File jar;

	public ClassFinder(String jarName)
	{
		jar = new File(jarName);
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
		{
			if (new File(entry).getName().equals(jarName))
				jar = new File(entry);
		}
	}

	/**
	 * Returns every class in the jar that extends the named class, itself left out. A missing jar
	 * or an unknown class gives an empty Vector.
	 */
	public Vector<Class> findSubclasses(String className)
	{
		Vector<Class> found = new Vector<Class>();
		if (!jar.isFile())
		{
			log.info("jar not found: " + jar);
			return found;
		}
		ClassLoader loader = ClassFinder.class.getClassLoader();
		try (JarFile jf = new JarFile(jar))
		{
			Class parent = Class.forName(className, false, loader);
			for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements();)
			{
				String name = e.nextElement().getName();
				if (!name.endsWith(".class"))
					continue;
				try
				{
					Class c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
					if (c != parent && parent.isAssignableFrom(c))
						found.add(c);
				}
				catch (Throwable t)
				{
					log.debug("cannot load " + name + ": " + t);
				}
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			log.error("cannot search " + jar + " for subclasses of " + className, e);
		}
		return found;
	}
}
