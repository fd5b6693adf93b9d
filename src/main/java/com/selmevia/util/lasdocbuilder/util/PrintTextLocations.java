/*
 * Turns a PDF into a pdf2xml XML file that holds the position and size of each visible character.
 * generatePdfToXmlDoc creates the document and its root element. It then runs writeText, which
 * makes PDFTextStripper call startPage for each page and writeString for that page's text runs.
 * startPage adds the page element that writeString then fills, so the two methods share
 * pageElement and rely on that call order. The finished tree is pretty-printed as UTF-8 only after
 * the whole PDF has been walked.
 */
package com.selmevia.util.lasdocbuilder.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The character-based sibling of CustomPDFTextStripper: the same pdf2xml document with one page
 * element per page, but one text element per character position instead of per word.
 */
public class PrintTextLocations extends PDFTextStripper {

	private Document pdfToXmlDoc = null;

	private Element pageElement = null;

	public PrintTextLocations() throws IOException {
		super();
	}

	/**
	 * The PDF is opened before the output file, so a PDF that fails to load leaves no output file
	 * behind; when the method ends, the writer is closed first and then the PDF.
	 */
	public void generatePdfToXmlDoc(File srcPdfFilePath, File destXmlFilePath) throws IOException {
		try (PDDocument pdf = PDDocument.load(srcPdfFilePath);
				Writer out = new OutputStreamWriter(new FileOutputStream(destXmlFilePath), StandardCharsets.UTF_8)) {
			pdfToXmlDoc = DocumentHelper.createDocument();
			pdfToXmlDoc.setXMLEncoding("UTF-8");
			pdfToXmlDoc.addElement("pdf2xml");
			// the plain text is not wanted, only the positions collected in writeString
			writeText(pdf, new StringWriter());
			prettyPrintXML(pdfToXmlDoc, out);
		}
	}

	public static void prettyPrintXML(Document doc, Writer out) throws IOException {
		XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
		writer.write(doc);
		// Flushes without closing out; the try-with-resources in generatePdfToXmlDoc closes it.
		writer.flush();
	}

	@Override
	protected void startPage(PDPage page) throws IOException {
		pageElement = pdfToXmlDoc.getRootElement().addElement("page");
		// getCurrentPageNo counts from 1, so the first page is numbered 0.
		pageElement.addAttribute("number", String.valueOf(getCurrentPageNo() - 1));
		// The int cast truncates, so a media box 595.28 wide gives 595.
		pageElement.addAttribute("height", String.valueOf((int) page.getMediaBox().getHeight()));
		pageElement.addAttribute("width", String.valueOf((int) page.getMediaBox().getWidth()));
	}

	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		for (TextPosition position : textPositions) {
			String character = DataImportUtilities.removeInvalidXMLCharacters(position.getUnicode());
			// Characters that are blank after cleaning, such as spaces, get no element.
			if (character.trim().isEmpty())
				continue;
			Element textElement = pageElement.addElement("text");
			// Top is the glyph's y minus its height, rounded: y 700.4 and height 17.2 give 683.
			textElement.addAttribute("top", String.valueOf(Math.round(position.getYDirAdj() - position.getHeightDir())));
			textElement.addAttribute("left", String.valueOf(Math.round(position.getXDirAdj())));
			textElement.addAttribute("width", String.valueOf(Math.round(position.getWidthDirAdj())));
			textElement.addAttribute("height", String.valueOf(Math.round(position.getHeightDir())));
			textElement.setText(character);
		}
	}
}
