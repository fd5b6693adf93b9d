package com.selmevia.util.lasdocbuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * Starts the built jar as a user does, in a scratch folder, and makes the tests' input files.
 */
public class Jobs
{
	static final File JAR = new File(System.getProperty("basedir", "."), "target/lasdocbuilder.jar").getAbsoluteFile();

	/** java -jar lasdocbuilder.jar args, run in dir; returns what it printed. */
	public static String importer(File dir, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList("-jar", JAR.getPath()));
		cmd.addAll(Arrays.asList(args));
		return java(dir, cmd);
	}

	/** java -cp lasdocbuilder.jar mainClass args, run in dir. */
	public static String main(File dir, Class<?> mainClass, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList("-cp", JAR.getPath(), mainClass.getName()));
		cmd.addAll(Arrays.asList(args));
		return java(dir, cmd);
	}

	static String java(File dir, List<String> args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(args);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		p.waitFor();
		return out.toString(StandardCharsets.UTF_8);
	}

	/** import.properties in dir: the test collection, with extra KEY=VALUE lines last. */
	public static void properties(File dir, String... extra) throws IOException
	{
		write(new File(dir, "import.properties"), "COLLECTION_ID=1\nUNIQUE_COLLECTION_ID=1\nINSTITUTION_ID=TEST\n"
				+ "COLLECTION_NAME=TEST\nBASEURL=http://localhost/media/\ndestDir=media\nTITLE_FIELD=title\n"
				+ String.join("\n", extra) + "\n");
	}

	public static File write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** An image of the given size, in the format its extension names, with a colour of its own. */
	public static File image(File f, int width, int height, Color color) throws IOException
	{
		f.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.drawLine(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, f.getName().substring(f.getName().lastIndexOf('.') + 1), f);
		return f;
	}

	/** A PDF with one page per text. */
	public static File pdf(File f, String... pageTexts) throws IOException
	{
		f.getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument())
		{
			for (String text : pageTexts)
			{
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page))
				{
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 24);
					cs.newLineAtOffset(72, 700);
					cs.showText(text);
					cs.endText();
				}
			}
			doc.save(f);
		}
		return f;
	}

	/** The entry's text, or null when the zip has no such entry. */
	public static String zipEntry(File zip, String name) throws IOException
	{
		try (ZipFile zf = new ZipFile(zip))
		{
			ZipEntry e = zf.getEntry(name);
			if (e == null)
				return null;
			try (InputStream in = zf.getInputStream(e))
			{
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	/** The record XMLs of a LAS zip, parsed. */
	public static List<Document> records(File zip) throws Exception
	{
		List<Document> docs = new ArrayList<Document>();
		try (ZipFile zf = new ZipFile(zip))
		{
			for (ZipEntry e : java.util.Collections.list(zf.entries()))
				if (e.getName().endsWith(".xml") && !e.getName().startsWith("template"))
					try (InputStream in = zf.getInputStream(e))
					{
						docs.add(DocumentHelper.parseText(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
					}
		}
		return docs;
	}

	/** The values of a record's field. */
	public static List<String> field(Document record, String name)
	{
		return texts(record, "//entityFieldValue[fieldName='" + name + "']/values/value");
	}

	/** The texts of the nodes that the XPath selects. */
	public static List<String> texts(Document record, String xpath)
	{
		List<String> values = new ArrayList<String>();
		for (Node n : record.selectNodes(xpath))
			values.add(n.getText());
		return values;
	}

	/**
	 * The working directory, without the database, cache and zip that an in-process builder keeps
	 * there.
	 */
	public static File freshWorkingDirectory()
	{
		File work = new File("").getAbsoluteFile();
		for (String name : new String[] { "data", "ldh_temp", "las-TEST-1-NA.xml.zip" })
			FileUtils.deleteQuietly(new File(work, name));
		return work;
	}

	/** A builder for the test collection, in process, on the working directory. */
	public static LUNADocumentBuilder builder() throws Exception
	{
		LUNADocumentBuilder ldh = new LUNADocumentBuilder(1, 1, "NA", "TEST", "TEST", "TEST", "", "media",
				new GnuParser().parse(new Options(), new String[0]), ".", null);
		ldh.setPath(new File("ldh_temp"));
		return ldh;
	}

	/** The record whose title field holds the title. */
	public static Document record(List<Document> records, String title)
	{
		for (Document d : records)
			if (field(d, "title").contains(title))
				return d;
		return null;
	}
}
