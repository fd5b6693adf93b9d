/*
 * Checks the media processors end to end: PDF previews and full text, PdfBoxTest's word-box XML
 * and page image, books built from page images or from a PDF, JPEG 2000 extraction and copying,
 * and supplement copying. Each test writes its inputs into a fresh JUnit temporary folder through
 * the Jobs helpers. It then checks the files that appear and the XML elements the processor
 * reports. Processors are built directly or through ProcessingManager.getProcessor with BASE,
 * media() and collection "c1", and run with processFile(false).
 */
package com.selmevia.util.lasdocbuilder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selmevia.util.lasdocbuilder.processors.BookProcessor;
import com.selmevia.util.lasdocbuilder.processors.FileProcessor;
import com.selmevia.util.lasdocbuilder.processors.Jp2Processor;
import com.selmevia.util.lasdocbuilder.processors.PDFProcessor;
import com.selmevia.util.lasdocbuilder.processors.ProcessingManager;
import com.selmevia.util.lasdocbuilder.processors.SupplementMediaProcessor;
import com.selmevia.util.lasdocbuilder.util.PdfBoxTest;

/** JPEG 2000, PDF preview, books, supplements and PdfBoxTest. */
public class PdfBookTest
{
	/**
	 * URL prefix given to every processor; the supplement test strips it from a reported url to
	 * find the file under media().
	 */
	static final String BASE = "http://localhost/media/";

	/**
	 * JUnit gives each test method a new folder and deletes it afterwards, so no test sees
	 * another's output.
	 */
	@TempDir
	File dir;

	String media()
	{
		return new File(dir, "media").getPath();
	}

	/**
	 * The new image is all black; assertTrue matters because ImageIO.write returns false, rather
	 * than throwing, when no JPEG 2000 writer is registered.
	 */
	static File jp2(File f, int width, int height) throws Exception
	{
		f.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		assertTrue(ImageIO.write(image, "jpeg2000", f));
		return f;
	}

	@Test
	public void pdfProcessorMainRendersThePreviewAndKeepsTheText() throws Exception
	{
		Jobs.pdf(new File(dir, "doc.pdf"), "Hello world");
		String out = Jobs.main(dir, PDFProcessor.class, "doc.pdf", "c1");
		// The program's output is the failure message, so a failing run shows what it printed.
		assertEquals(96, ImageIO.read(new File(dir, "out/Size0/c1/1/doc.jpg")).getHeight(), out);
		assertEquals(192, ImageIO.read(new File(dir, "out/Size1/c1/1/doc.jpg")).getHeight());
		assertTrue(new File(dir, "out/MISC/c1/1/doc.pdf").isFile());
		assertTrue(out.contains("<_fullText>Hello world"), out);
		// This url has no BASE prefix, unlike the Size3 url checked in the JPEG 2000 test.
		assertTrue(out.contains("<url>/MISC/c1/1/doc.pdf</url>"), out);
	}

	@Test
	public void pdfBoxTestWritesWordBoxesAndAPageImage() throws Exception
	{
		// The input goes under dir at the path PdfBoxTest reads, so the child run must resolve
		// that path against dir.
		File fixed = new File(dir, "D:\\Users\\jdoe\\download\\PDFtoXML\\pdf");
		Jobs.pdf(new File(fixed, "input.pdf"), "Héllo world");
		// the XML says UTF-8 whatever the platform's charset
		Jobs.java(dir, List.of("-Dfile.encoding=ISO-8859-1", "-cp", Jobs.JAR.getPath(), PdfBoxTest.class.getName()));
		String xml = Files.readString(new File(fixed, "output.xml").toPath());
		// Word-based boxes: each word is its own text element, and pages are numbered from 0.
		assertTrue(xml.contains("<page number=\"0\"") && xml.contains(">Héllo</text>") && xml.contains(">world</text>"), xml);

		// pdfToImage reads its fixed folder from the working directory
		File here = new File("D:\\Users\\jdoe\\download\\PDFtoXML\\pdf");
		// pdfToImage runs in this JVM, so the input is copied to the same path under the test's
		// own working directory; finally removes it even when the assertion fails.
		FileUtils.copyDirectory(fixed, here);
		try
		{
			new PdfBoxTest().pdfToImage();
			assertEquals(2550, ImageIO.read(new File(here, "output.jpg")).getWidth());
		}
		finally
		{
			FileUtils.deleteDirectory(here);
		}
	}

	@Test
	public void bookFromPageImagesWritesTheBookFile() throws Exception
	{
		for (int i = 0; i < 3; i++)
			Jobs.image(new File(dir, "atlas/images/page" + i + ".png"), 400, 600, Color.GRAY);
		// The last argument becomes the path segment after the collection id, as the "/c1/5/" urls
		// below show.
		FileProcessor book = (FileProcessor) new ProcessingManager(BASE, media(), "c1").getProcessor(new File(dir, "atlas").getPath(), true, 5);
		assertTrue(book.processFile(false));
		// Four entries fit a 600-pixel page when MediaGenerator's 96-pixel edge doubles per level:
		// 96, 192, 384 and 768, stopping at the first level at least 600.
		assertEquals(4, book.getMediaInfo().size());
		for (Element e : book.getMediaInfo())
		{
			// 7 is ImageFile.TYPE_BOOK and 16 the BOOK entry of its format table; every entry
			// points at the first page.
			assertEquals("7", e.elementText("mediaType"));
			assertEquals("16", e.elementText("mediaFormat"));
			assertTrue(e.elementText("url").endsWith("/c1/5/page0.jpg"), e.asXML());
		}
		assertEquals("atlas/atlas.book", book.getMediaDetails().get("url3"));
		// One page name per line in sorted order, each ending with a newline.
		assertEquals("page0.png\npage1.png\npage2.png\n", Files.readString(new File(media(), "BOOK/c1/5/atlas/atlas.book").toPath()));

		// A folder with no images/ gives no pages, so processing must fail.
		new File(dir, "empty").mkdir();
		assertFalse(new ProcessingManager(BASE, media(), "c1").getProcessor(new File(dir, "empty").getPath(), true, 6).processFile(false));
	}

	@Test
	public void bookFromAPdfRendersPagesAndWritesSearchText() throws Exception
	{
		File folder = new File(dir, "scanbook");
		Jobs.pdf(new File(folder, "scan.pdf"), "Hello world", "Second page");
		ProcessingManager pm = new ProcessingManager(BASE, media(), "c1");
		// Pages are rendered into folder/images as zero-padded four-digit names, one per PDF page.
		assertTrue(pm.getProcessor(folder.getPath(), true, 5).processFile(false));
		assertEquals(2550, ImageIO.read(new File(folder, "images/0000.jpg")).getWidth());
		assertTrue(new File(folder, "images/0001.jpg").isFile());
		String words = Files.readString(new File(dir, "scan_text.xml").toPath());
		assertTrue(words.contains(">Second</text>"), words);

		BookProcessor book = (BookProcessor) pm.getProcessor(folder.getPath(), true, 5);
		// The character-based stripper makes one text element per character, so "S" appears but
		// "Second" does not.
		book.setUseWordBasedTextStripper(false);
		assertTrue(book.replaceExistingSearchText());
		String characters = Files.readString(new File(folder, "scan_text.xml").toPath());
		assertTrue(characters.contains(">S</text>") && !characters.contains(">Second</text>"), characters);
		assertTrue(book.replaceExistingSearchText());
		// Replacing twice must leave only one side file besides the XML.
		assertEquals(1, folder.list((d, name) -> name.startsWith("scan_text.") && !name.endsWith(".xml")).length);
	}

	@Test
	public void jpeg2000IsExtractedAndCopiedOnlyAboveSizeFour() throws Exception
	{
		File small = jp2(new File(dir, "small.jp2"), 600, 400);
		// Size 3 is not above four, so the jpg is extracted beside the source and no JP2 directory
		// is made.
		Jp2Processor p = new Jp2Processor(small, 3, BASE, media(), "c1");
		assertTrue(p.processFile(false));
		assertTrue(new File(dir, "small.jpg").isFile());
		assertEquals(BASE + "Size3/c1/3/small.jpg", p.getSize3().elementText("url"));
		assertFalse(new File(media(), "JP2").exists());

		Jobs.properties(dir);
		// The second half runs the importer over a record folder so the 2000-pixel image takes the
		// size-5 path with its JP2 copy.
		ImageImportTest.fedoraRecord(new File(dir, "fed/big"), "oai:big", "Big");
		jp2(new File(dir, "fed/big/big.jp2"), 2000, 1000);
		String out = Jobs.importer(dir, "-class", ImageImportTest.FEDORA, "-dir", "fed");
		assertTrue(out.contains("processed file (com.selmevia.util.lasdocbuilder.processors.Jp2Processor):"), out);
		assertTrue(new File(dir, "media/JP2/TEST-1-NA/0/big.jp2").isFile());
		assertTrue(new File(dir, "media/Size5/TEST-1-NA/0/big.jpg").isFile());
	}

	@Test
	public void supplementIsCopiedWhereItsUrlPoints() throws Exception
	{
		File notes = Jobs.pdf(new File(dir, "notes.pdf"), "Notes");
		SupplementMediaProcessor p = new SupplementMediaProcessor(notes, 9, "photo.jpg", BASE, media(), "c1");
		assertTrue(p.processFile(false));
		Element e = p.getSize2();
		// 8 is ImageFile.TYPE_SUPPLEMENT and 17 the SUPPLEMENT entry of its format table, not the
		// PDF code of the file's extension.
		assertEquals("8", e.elementText("mediaType"));
		assertEquals("17", e.elementText("mediaFormat"));
		assertTrue(new File(media(), e.elementText("url").substring(BASE.length())).isFile(), e.asXML());
	}
}
