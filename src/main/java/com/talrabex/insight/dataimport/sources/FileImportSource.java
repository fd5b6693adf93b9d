package com.talrabex.insight.dataimport.sources;

import com.selmevia.util.lasdocbuilder.LUNADocumentBuilder;
import com.selmevia.util.lasdocbuilder.sources.ImportSource;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

/**
 * Imports the files directly in dir, one document per file, identified by the file name, with the
 * file itself as its media.
 */
public class FileImportSource implements ImportSource
{
	static Logger log = Logger.getLogger("com.talrabex.insight.dataimport.sources.FileImportSource");

	private File dir;

	public boolean init(Options options)
	{
		options.addOption("dir", true, "import directory of media files");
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

	public boolean processRecords(LUNADocumentBuilder ldh)
	{
		// dir must have been set by the "dir" option and must name an existing directory.
		for(String file: dir.list())
		{
			// Entries starting with a dot are skipped, and so are folders.
			File mediafile = new File(dir,file);
			if (!file.startsWith(".") && mediafile.isFile())
			{
				log.info("reading: "+mediafile);
				ldh.createDocument(file);
				ldh.processMedia(mediafile);
				ldh.writeDocument();
			}
		}
		// Always returns false.
		return false;
	}
}
