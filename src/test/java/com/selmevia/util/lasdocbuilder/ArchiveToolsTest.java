/*
 * Runs the built jar's importer and archive tools in a scratch folder and checks what they
 * produce. One test imports three OAI folders into separate zips, merges two of them into the
 * first, and checks the records and template fields; it then tries two bad invocations. Another
 * test runs the analysis tool over the importer's cache. A third deletes a record through an
 * in-process builder and then re-imports it.
 */
package com.selmevia.util.lasdocbuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selmevia.util.lasdocbuilder.util.AnalysisTool;
import com.selmevia.util.lasdocbuilder.util.LASArchiveMerge;

/** The archive tools: merging archives, analysing records, deleting a record. */
public class ArchiveToolsTest
{
	static final String CONTENTDM = "com.selmevia.util.lasdocbuilder.sources.ContentDMOAISource";

	@TempDir
	File dir;

	static void oaiRecord(File folder, String id, String dc) throws Exception
	{
		Jobs.write(new File(folder, "rec.xml"), "<record><header><identifier>" + id + "</identifier></header><metadata><dc>"
				+ dc + "</dc></metadata></record>");
	}

	@Test
	public void mergeCopiesTheRecordsAndAddsEachMissingFieldOnce() throws Exception
	{
		Jobs.properties(dir);
		oaiRecord(new File(dir, "one/r"), "oai:a", "<title>A</title><creator>X</creator>");
		oaiRecord(new File(dir, "two/r"), "oai:b", "<title>B</title><subject>S</subject>");
		oaiRecord(new File(dir, "three/r"), "oai:c", "<title>C</title><subject>T</subject>");
		Jobs.importer(dir, "-class", CONTENTDM, "-dir", "one", "-zipFileDir", "a");
		for (String other : new String[] { "two", "three" })
		{
			// The cache folder is cleared before each further import, so each run starts without
			// the earlier runs' cached records.
			FileUtils.deleteDirectory(new File(dir, "ldh_temp"));
			Jobs.importer(dir, "-class", CONTENTDM, "-dir", other, "-zipFileDir", other + "zip");
		}

		String out = Jobs.main(dir, LASArchiveMerge.class, "-masterZipFile", "a/las-TEST-1-NA.xml.zip", "-collectionId", "1",
				"-institutionId", "TEST", "-otherZipFile", "twozip/las-TEST-1-NA.xml.zip", "-otherZipFile", "threezip/las-TEST-1-NA.xml.zip");
		File master = new File(dir, "a/las-TEST-1-NA.xml.zip");
		assertEquals(3, Jobs.records(master).size(), out);
		String template = Jobs.zipEntry(master, "template-TEST-1-NA.xml");
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences; subject comes from both merged zips, yet it must appear once.
		assertEquals(1, template.split("<name>subject</name>", -1).length - 1, template);
		// creator, which only the master has, must come before the merged subject field.
		assertTrue(template.indexOf("<name>creator</name>") < template.indexOf("<name>subject</name>"), template);

		// Collection 9 differs from the 1 in the master's name; the run must still name
		// template-TEST-9-NA.xml and must not end in a NullPointerException.
		out = Jobs.main(dir, LASArchiveMerge.class, "-masterZipFile", "a/las-TEST-1-NA.xml.zip", "-collectionId", "9",
				"-institutionId", "TEST", "-otherZipFile", "twozip/las-TEST-1-NA.xml.zip");
		assertTrue(out.contains("template-TEST-9-NA.xml") && !out.contains("NullPointerException"), out);

		// Without -collectionId and -otherZipFile, the tool prints its usage.
		out = Jobs.main(dir, LASArchiveMerge.class, "-masterZipFile", "a/las-TEST-1-NA.xml.zip", "-institutionId", "TEST");
		assertTrue(out.contains("usage: LASArchiveMerge"), out);
	}

	@Test
	public void analysisToolLogsTheLargestSizeOfEachMedia() throws Exception
	{
		Jobs.properties(dir);
		oaiRecord(new File(dir, "fed/r"), "oai:1", "<title>One</title><UID>u-1</UID>");
		Jobs.image(new File(dir, "fed/r/photo.png"), 1000, 500, Color.BLUE);
		Jobs.importer(dir, "-class", ImageImportTest.FEDORA, "-dir", "fed");

		String out = Jobs.main(dir, AnalysisTool.class, "-dir", "ldh_temp");
		// Each logged line is path|UID|size level; 4 is the largest level, since a 1000 by 500
		// image yields Size0 to Size4 in ImageImportTest.
		assertTrue(out.contains("ldh_temp/TEST-1-NA-0.xml|u-1|4"), out);
	}

	@Test
	public void deletedRecordLeavesTheCacheAndTheZipAndComesBackUnderANewId() throws Exception
	{
		// the builder keeps its database, cache and zip in the working directory
		File work = Jobs.freshWorkingDirectory();
		Jobs.properties(work);
		oaiRecord(new File(dir, "oai/a"), "oai:a", "<title>A</title>");
		String[] args = { "-class", CONTENTDM, "-dir", new File(dir, "oai").getPath() };
		// Importing in the working directory puts the zip and cache where the in-process builder
		// below looks for them.
		Jobs.importer(work, args);
		File zip = new File(work, "las-TEST-1-NA.xml.zip");
		assertNotNull(Jobs.zipEntry(zip, "TEST-1-NA-0.xml"));

		LUNADocumentBuilder ldh = Jobs.builder();
		ldh.reuseZip(false);
		ldh.deleteDocument("oai:a");
		ldh.writeTemplate();
		// (?s) lets .* span the report's line breaks.
		assertTrue(ldh.getStatuses().matches("(?s).*deleted records:\\s+1\\s.*"));
		assertFalse(new File(work, "ldh_temp/TEST-1-NA-0.xml").exists());
		assertNull(Jobs.zipEntry(zip, "TEST-1-NA-0.xml"));

		Jobs.importer(work, args);
		// The re-imported record is stored as TEST-1-NA-1.xml, so the deleted id 0 is not given
		// out again.
		assertEquals(List.of("A"), Jobs.field(org.dom4j.DocumentHelper.parseText(Jobs.zipEntry(zip, "TEST-1-NA-1.xml")), "title"));
	}
}
