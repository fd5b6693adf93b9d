/*
 * Drives the built jar over Fedora OAI folders holding PNG and JPEG images, and checks the zip,
 * the placed media and the report's counts. The tests cover a first import and two re-runs, one
 * with nothing changed and one after an image is edited. They also check that a broken image fails
 * only its own record. Other tests cover property and option handling for the template, cache
 * rebuild, database dump and zip folder, and ImageProcessor's main writing each size level
 * directly.
 */
package com.selmevia.util.lasdocbuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selmevia.util.lasdocbuilder.processors.ImageProcessor;

/** Images through the importer (a Fedora export, its re-runs, -dont_process, -decompress, -dumpDB, -zipFileDir) and ImageProcessor's main. */
public class ImageImportTest
{
	static final String FEDORA = "com.selmevia.util.lasdocbuilder.sources.FedoraOAISource";

	@TempDir
	File dir;

	/**
	 * Writes oai.xml with the given identifier and title, a fixed creator, and an isPartOf of
	 * coll: plus the identifier.
	 */
	static void fedoraRecord(File folder, String id, String title) throws Exception
	{
		Jobs.write(new File(folder, "oai.xml"), "<record><header><identifier>" + id + "</identifier></header><metadata><dc>"
				+ "<title>" + title + "</title><creator>Ann</creator></dc></metadata>"
				+ "<RELS-EXT><isPartOf>coll:" + id + "</isPartOf></RELS-EXT></record>");
	}

	/**
	 * Returns the trimmed text after the last tab of the first line whose trimmed text starts with
	 * key, or an empty string when no line does; only the start is compared, so a line beginning
	 * with linked previously processed file never matches the key processed file.
	 */
	static String count(String report, String key)
	{
		for (String line : report.split("\r?\n"))
			if (line.trim().startsWith(key))
				return line.substring(line.lastIndexOf('\t') + 1).trim();
		return "";
	}

	@Test
	public void importsImagesThenLinksThemAndReprocessesAnEditedOne() throws Exception
	{
		Jobs.properties(dir);
		fedoraRecord(new File(dir, "fed/r1"), "oai:1", "One");
		File photo = Jobs.image(new File(dir, "fed/r1/photo.png"), 1000, 500, Color.BLUE);
		fedoraRecord(new File(dir, "fed/r2"), "oai:2", "Two");
		Jobs.image(new File(dir, "fed/r2/scan.jpg"), 300, 400, Color.GREEN);

		String out = Jobs.importer(dir, "-class", FEDORA, "-dir", "fed");
		File zip = new File(dir, "las-TEST-1-NA.xml.zip");
		List<Document> records = Jobs.records(zip);
		assertEquals(2, records.size(), out);
		for (Document record : records)
		{
			List<Node> media = record.selectNodes("//media/mediaInfo");
			assertFalse(media.isEmpty(), record.asXML());
			// Removing the BASEURL prefix from a URL leaves its path under the media destDir, so
			// each linked file must exist there.
			for (Node m : media)
				assertTrue(new File(dir, "media/" + m.valueOf("url").substring("http://localhost/media/".length())).isFile(), m.asXML());
		}
		assertEquals(List.of("coll:oai:1"), Jobs.field(Jobs.record(records, "One"), "_isPartOf"));
		// The 1000 by 500 image yields five sizes, levels 0 to 4.
		assertEquals("5", Jobs.record(records, "One").valueOf("count(//media/mediaInfo)"));
		String template = Jobs.zipEntry(zip, "template-TEST-1-NA.xml");
		assertTrue(template.contains("<name>_isPartOf</name>") && template.contains("<name>creator</name>"), template);

		File thumb = new File(dir, "media/Size0/TEST-1-NA/0/photo.jpg");
		// A fixed modification time shows whether a later run rewrites the thumbnail.
		thumb.setLastModified(1000000000000L);
		out = Jobs.importer(dir, "-class", FEDORA, "-dir", "fed");
		// Nothing changed, so both images are linked and the thumbnail keeps its time.
		assertEquals("2", count(out, "linked previously processed file (com.selmevia.util.lasdocbuilder.processors.ImageProcessor)"), out);
		assertEquals(1000000000000L, thumb.lastModified());

		// Redrawing photo.png in red at the same size makes it differ from what was processed.
		Jobs.image(photo, 1000, 500, Color.RED);
		out = Jobs.importer(dir, "-class", FEDORA, "-dir", "fed");
		assertEquals("1", count(out, "processed file (com.selmevia.util.lasdocbuilder.processors.ImageProcessor)"), out);
		assertEquals("1", count(out, "linked previously processed file (com.selmevia.util.lasdocbuilder.processors.ImageProcessor)"), out);
		// Size0 of a 1000 by 500 image is 96 by 48, so the black diagonal crosses x 90 near y 45,
		// and the pixel at (90, 10) shows the fill colour.
		Color now = new Color(ImageIO.read(thumb).getRGB(90, 10));
		assertTrue(now.getRed() > 200 && now.getBlue() < 50, "rewritten from the edited image: " + now);
	}

	@Test
	public void anUnreadableImageFailsItsRecordAloneAndIsLogged() throws Exception
	{
		Jobs.properties(dir);
		fedoraRecord(new File(dir, "fed/a"), "oai:bad", "Bad");
		Jobs.write(new File(dir, "fed/a/bad.jpg"), "not an image");
		fedoraRecord(new File(dir, "fed/b"), "oai:good", "Good");
		Jobs.image(new File(dir, "fed/b/good.png"), 200, 100, Color.GRAY);

		String out = Jobs.importer(dir, "-class", FEDORA, "-dir", "fed");
		assertEquals("1", count(out, "processed media failed (com.selmevia.util.lasdocbuilder.processors.ImageProcessor)"), out);
		assertEquals("1", count(out, "processed file (com.selmevia.util.lasdocbuilder.processors.ImageProcessor)"), out);
		assertTrue(Files.readString(new File(dir, "TEST-1-NA-error.log").toPath()).contains("problem processing:./fed/a/bad.jpg"));
		// The failed media does not stop the zip from holding both records.
		assertEquals(2, Jobs.records(new File(dir, "las-TEST-1-NA.xml.zip")).size());

		// an error log that cannot be opened still lets the run finish
		new File(dir, "TEST-1-NA-error.log").delete();
		// A directory under the log's name means the log cannot be opened as a file.
		new File(dir, "TEST-1-NA-error.log").mkdir();
		out = Jobs.importer(dir, "-class", FEDORA, "-dir", "fed");
		assertTrue(out.contains("stats for: TEST"), out);
	}

	@Test
	public void optionsRewriteTheTemplateRebuildTheCacheDumpTheDatabaseAndPlaceTheZip() throws Exception
	{
		// The extra TITLE_FIELD line comes after the default one, so Properties keeps name, which
		// no record has.
		Jobs.properties(dir, "TITLE_FIELD=name", "THUMB_FIELDS=missing");
		fedoraRecord(new File(dir, "fed/r1"), "oai:1", "One");
		Jobs.image(new File(dir, "fed/r1/photo.png"), 200, 100, Color.BLUE);
		String out = Jobs.importer(dir, "-class", FEDORA, "-dir", "fed");
		assertTrue(out.contains("Title Field (TITLE_FIELD) not found:name"), out);

		Jobs.properties(dir, "THUMB_FIELDS=title,creator");
		out = Jobs.importer(dir, "-class", FEDORA, "-dir", "fed", "-dont_process");
		// With TITLE_FIELD back to title, no configuration errors are reported, and -dont_process
		// skips file processing.
		assertFalse(out.contains("CONFIGURATION ERRORS"), out);
		assertFalse(out.contains("processing file:"), out);
		File zip = new File(dir, "las-TEST-1-NA.xml.zip");
		String template = Jobs.zipEntry(zip, "template-TEST-1-NA.xml");
		assertTrue(template.contains("<title>title</title>") && template.contains("<field ref=\"creator\"/>"), template);

		for (File f : new File(dir, "ldh_temp").listFiles())
			f.delete();
		// The cache folder is removed, so the next run must rebuild it.
		new File(dir, "ldh_temp").delete();
		// -decompress leaves the record XML in ldh_temp, and -dumpDB writes lunaapi.sql with the
		// object and image rows.
		Jobs.importer(dir, "-class", FEDORA, "-dir", "fed", "-decompress", "-dont_process", "-dumpDB");
		assertTrue(new File(dir, "ldh_temp/TEST-1-NA-0.xml").isFile());
		String sql = Files.readString(new File(dir, "lunaapi.sql").toPath());
		assertTrue(sql.contains("INSERT INTO OBJECTS VALUES(0,'TEST-1-NA','oai:1')"), sql);
		assertTrue(sql.contains("INSERT INTO IMAGES VALUES(0,'TEST-1-NA','/fed/r1/photo.png'"), sql);

		Jobs.importer(dir, "-class", FEDORA, "-dir", "fed", "-zipFileDir", "zips/new");
		assertNotNull(Jobs.zipEntry(new File(dir, "zips/new/las-TEST-1-NA.xml.zip"), "template-TEST-1-NA.xml"));
	}

	@Test
	public void imageProcessorMainWritesEachSizeLevelAndNoJpeg2000() throws Exception
	{
		Jobs.image(new File(dir, "img.png"), 1000, 500, Color.BLUE);
		// The arguments are the image, id 7, the base URL, the output folder and the collection,
		// which together give paths such as out/Size0/c1/7/img.jpg.
		String out = Jobs.main(dir, ImageProcessor.class, "img.png", "7", "http://localhost/media/", "out", "c1");
		assertTrue(out.contains("No Jpeg2000 Files will be generated"), out);
		for (int level = 0; level <= 4; level++)
			assertTrue(new File(dir, "out/Size" + level + "/c1/7/img.jpg").isFile(), out);
		assertFalse(new File(dir, "out/Size5").exists());
		assertEquals(96, ImageIO.read(new File(dir, "out/Size0/c1/7/img.jpg")).getWidth());
		// Size4 keeps the full 500-pixel height, while Size0 is scaled to 96 pixels wide.
		assertEquals(500, ImageIO.read(new File(dir, "out/Size4/c1/7/img.jpg")).getHeight());
		assertTrue(new File(dir, "out/MISC/7/metadata.xml").isFile());
		assertEquals(0, Files.walk(dir.toPath()).filter(p -> p.toString().endsWith(".jp2")).count());
	}
}
