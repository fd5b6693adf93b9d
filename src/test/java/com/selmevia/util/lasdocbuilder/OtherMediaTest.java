/*
 * Runs the built jar, its classes without the jar, and two processors directly. The tests check
 * the default file source, processor discovery and its fallback, and the usage printed for an
 * unknown source. They also check the tree-walking XML source, PDF placement, a video that fails
 * in the import but whose frame can be extracted, and the upload check. Most tests read the log
 * the importer prints and the zip it writes in the scratch folder.
 */
package com.selmevia.util.lasdocbuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selmevia.util.lasdocbuilder.processors.NonImageProcessor;
import com.selmevia.util.lasdocbuilder.processors.VideoProcessor;

/** XML data files, the default source, the usage, other documents, video, upload, and the jar's processor discovery. */
public class OtherMediaTest
{
	static final String PROCESSORS = "com.selmevia.util.lasdocbuilder.processors.";

	@TempDir
	File dir;

	static boolean maps(String out, String ext, String processor)
	{
		// Matches the mapping line, where %-10s pads the extension to ten characters, so png is
		// followed by seven spaces before to.
		return out.contains(String.format("mapping:%-10s to %s%s", ext, PROCESSORS, processor));
	}

	@Test
	public void defaultSourceImportsEachVisibleFileThroughTheJarsProcessors() throws Exception
	{
		Jobs.properties(dir);
		Jobs.image(new File(dir, "files/pic.png"), 300, 200, Color.BLUE);
		Jobs.pdf(new File(dir, "files/doc.pdf"), "Hello");
		Jobs.write(new File(dir, "files/.hidden"), "hidden");

		// Without -class, the default source imports each file in files; the report must map png,
		// jp2, mp4, pdf and doc to their processors, and map nothing to SupplementMediaProcessor.
		String out = Jobs.importer(dir, "-dir", "files");
		assertTrue(maps(out, "png", "ImageProcessor") && maps(out, "jp2", "Jp2Processor") && maps(out, "mp4", "VideoProcessor")
				&& maps(out, "pdf", "NonImageProcessor") && maps(out, "doc", "NonImageProcessor"), out);
		assertFalse(out.contains("to " + PROCESSORS + "SupplementMediaProcessor"), out);
		List<Document> records = Jobs.records(new File(dir, "las-TEST-1-NA.xml.zip"));
		// .hidden is skipped, which leaves two records.
		assertEquals(2, records.size(), out);
		assertTrue(out.contains("processed file (" + PROCESSORS + "ImageProcessor):"), out);
		assertTrue(out.contains("processed file (" + PROCESSORS + "NonImageProcessor):"), out);
		assertTrue(new File(dir, "media/PDF/TEST-1-NA/1/doc.pdf").isFile());

		// An unknown source class prints the dataimport usage.
		out = Jobs.importer(dir, "-class", "com.example.NoSuchSource", "-dir", "files");
		assertTrue(out.contains("usage: dataimport"), out);
	}

	@Test
	public void withoutTheJarTheFallbackPairMapsTheExtensions() throws Exception
	{
		Jobs.properties(dir);
		new File(dir, "files").mkdir();
		// Only the classes folder and the lib wildcard are on this class path, not the jar itself;
		// the search finds no processors, yet the fallback still maps png and pdf.
		String target = new File(Jobs.JAR.getParentFile(), "classes") + File.pathSeparator + Jobs.JAR.getParent() + "/lib/*";
		String out = Jobs.java(dir, List.of("-cp", target, DataImporter.class.getName(), "-dir", "files"));
		assertTrue(out.contains("Total processors found = 0"), out);
		assertTrue(maps(out, "png", "ImageProcessor") && maps(out, "pdf", "NonImageProcessor"), out);
	}

	@Test
	public void insightSourceWalksTheTreeAndSkipsRecordsWithoutAnId() throws Exception
	{
		Jobs.properties(dir);
		// Record a has an id and two media paths resolved against -mediaDir; b lacks an id; the
		// deep record sits two folders down.
		Jobs.write(new File(dir, "tree/a/data.xml"), "<record><field type=\"id\">rec-a</field><field type=\"title\">A</field>"
				+ "<localMediaElement lpath=\"p1.png\"/><localMediaElement lpath=\"doc.pdf\"/></record>");
		Jobs.write(new File(dir, "tree/b/data.xml"), "<record><field type=\"title\">No id</field></record>");
		Jobs.write(new File(dir, "tree/c/deep/data.xml"), "<record><field type=\"id\">rec-deep</field><field type=\"title\">Deep</field></record>");
		Jobs.image(new File(dir, "mediafiles/p1.png"), 300, 200, Color.BLUE);
		Jobs.pdf(new File(dir, "mediafiles/doc.pdf"), "Hello");

		String out = Jobs.importer(dir, "-class", "com.selmevia.util.lasdocbuilder.sources.InsightDocumentSource", "-dir", "tree",
				"-idFieldName", "id", "-mediaDir", "mediafiles");
		List<Document> records = Jobs.records(new File(dir, "las-TEST-1-NA.xml.zip"));
		// b is skipped for lacking an id, and the deep record is still found.
		assertEquals(2, records.size(), out);
		Document a = Jobs.record(records, "A");
		assertEquals(List.of("rec-a"), Jobs.field(a, "id"));
		assertEquals(2, a.selectNodes("//media").size());
		assertNotNull(Jobs.record(records, "Deep"));
	}

	@Test
	public void nonImageProcessorMainPlacesTheFileUnderItsMediaType() throws Exception
	{
		Jobs.pdf(new File(dir, "doc.pdf"), "Hello");
		String out = Jobs.main(dir, NonImageProcessor.class, "doc.pdf", "c1");
		// The file lands under out/PDF/c1/1, and the printed media info has resolution size 2.
		assertTrue(new File(dir, "out/PDF/c1/1/doc.pdf").isFile(), out);
		assertTrue(out.contains("<resolutionSize>2</resolutionSize>"), out);
		assertFalse(out.contains("Exception"), out);
	}

	@Test
	public void videoFailsInTheImportAndItsFrameIsExtracted() throws Exception
	{
		Jobs.properties(dir);
		ImageImportTest.fedoraRecord(new File(dir, "fed/v"), "oai:v", "Video");
		File mp4 = new File(dir, "fed/v/clip.mp4");
		AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(mp4, 5);
		// Ten blank 64 by 48 frames, encoded at 5 frames per second.
		for (int i = 0; i < 10; i++)
			encoder.encodeImage(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR));
		encoder.finish();

		String out = Jobs.importer(dir, "-class", ImageImportTest.FEDORA, "-dir", "fed");
		assertTrue(out.contains("processed media failed (" + PROCESSORS + "VideoProcessor):"), out);
		// The failed video does not stop its record from being written.
		assertEquals(1, Jobs.records(new File(dir, "las-TEST-1-NA.xml.zip")).size());

		VideoProcessor.extractFrame(mp4, 5, "png");
		// The frame is written next to the video as clip.png, 64 pixels wide like the encoded
		// frames.
		assertEquals(64, ImageIO.read(new File(dir, "fed/v/clip.png")).getWidth());
	}

	@Test
	public void uploadChecksThatEveryPlacedFileExists() throws Exception
	{
		File media = new File(dir, "media");
		// The arguments are the PDF, id 3, the base URL, the destination folder and the
		// collection, which place the file at media/PDF/c1/3/doc.pdf.
		NonImageProcessor p = new NonImageProcessor(Jobs.pdf(new File(dir, "doc.pdf"), "Hello"), 3, "http://localhost/media",
				media.getPath(), "c1");
		assertTrue(p.processFile(false));
		assertTrue(p.uploadMedia());
		assertTrue(new File(media, "PDF/c1/3/doc.pdf").delete());
		// Once the placed file is deleted, uploadMedia reports false.
		assertFalse(p.uploadMedia());
	}
}
