/*
 * Runs a ContentDM OAI import through the built jar and checks field splitting, set memberships
 * and media URLs; it then checks that a re-run reports both files as unchanged. A second test
 * builds a record in process and checks that media info added under an existing media id goes into
 * that media element rather than a new one.
 */
package com.selmevia.util.lasdocbuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ContentDM OAI export through the importer, its unchanged re-run, and media info added by media id. */
public class ContentDMImportTest
{
	@TempDir
	File dir;

	@Test
	public void importsOaiRecordsAndKeepsThemOnRerun() throws Exception
	{
		Jobs.properties(dir);
		// This record has two sets, a semicolon-joined creator, and a lunamedia element with a
		// size and ContentDM pointers; the second record has none of these.
		Jobs.write(new File(dir, "oai/r1/rec1.xml"), "<record><header><identifier>oai:test:1</identifier>"
				+ "<setSpec>setA</setSpec><setSpec>setB</setSpec></header><metadata><dc><title>First</title>"
				+ "<creator>Smith;Jones</creator></dc></metadata>"
				+ "<lunamedia height=\"1000\" width=\"2000\" CISOROOT=\"/col\" CISOPTR=\"12\"/></record>");
		Jobs.write(new File(dir, "oai/r2/rec2.xml"), "<record><header><identifier>oai:test:2</identifier>"
				+ "<setSpec>setA</setSpec></header><metadata><dc><title>Second</title></dc></metadata></record>");
		String[] args = { "-class", "com.selmevia.util.lasdocbuilder.sources.ContentDMOAISource", "-dir", "oai", "-baseURL",
				"http://cdm" };

		String out = Jobs.importer(dir, args);
		File zip = new File(dir, "las-TEST-1-NA.xml.zip");
		assertNotNull(Jobs.zipEntry(zip, "template-TEST-1-NA.xml"), out);
		List<Document> records = Jobs.records(zip);
		assertEquals(2, records.size());

		Document first = Jobs.record(records, "First");
		assertEquals(List.of("Smith", "Jones"), Jobs.field(first, "creator"));
		// Each setSpec becomes one _isMemberOf value.
		assertEquals(2, Jobs.field(first, "_isMemberOf").size());
		// 2000 px is over level 4's edge, so sizes 0 to 5 are linked
		List<String> sizes = new ArrayList<String>();
		for (Node n : first.selectNodes("//media/mediaInfo"))
		{
			sizes.add(n.valueOf("resolutionSize"));
			// Each URL is the -baseURL value followed by the getimage path, with the CISOROOT and
			// CISOPTR taken from lunamedia.
			assertTrue(n.valueOf("url").startsWith("http://cdm/cgi-bin/getimage.exe?CISOROOT=/col&CISOPTR=12&"));
		}
		assertEquals(List.of("0", "1", "2", "3", "4", "5"), sizes);
		assertTrue(Jobs.record(records, "Second").selectNodes("//media").isEmpty());

		out = Jobs.importer(dir, args);
		// A second run over the same files counts both as unchanged.
		assertTrue(out.matches("(?s).*unchanged files:\\s+2\\s.*"), out);
	}

	@Test
	public void mediaInfoWithAKnownMediaIdJoinsThatMediaElement() throws Exception
	{
		// the builder keeps its database and cache in the working directory
		File work = Jobs.freshWorkingDirectory();
		LUNADocumentBuilder ldh = Jobs.builder();
		ldh.createDocument("oai:m");
		ldh.addField("title", "M");
		// The first argument is the media id: a0 and a1 share id 5, and b0 has id 6.
		ldh.addMediaElement(5, 0, "a0", "jpg", 0, 96, 48);
		ldh.addMediaElement(6, 0, "b0", "jpg", 0, 96, 48);
		ldh.addMediaElement(5, 1, "a1", "jpg", 0, 192, 96);
		ldh.writeDocument();
		ldh.writeTemplate();
		Document record = DocumentHelper.parseText(Files.readString(new File(work, "ldh_temp/TEST-1-NA-0.xml").toPath()));
		// a1 was added after the id 6 media, yet it still joins the id 5 element, whose URLs read
		// a0 then a1.
		assertEquals(List.of("a0", "a1"), Jobs.texts(record, "//media[mediaID='5']/mediaInfo/url"));
	}
}
