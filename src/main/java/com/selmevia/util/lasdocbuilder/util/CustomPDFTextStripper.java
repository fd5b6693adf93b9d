package com.selmevia.util.lasdocbuilder.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CustomPDFTextStripper extends PDFTextStripper {

	public static final Pattern INVALID_XML_CHARS = Pattern.compile("[^"
		    + "\u0009\r\n"					// This is the valid charset for XML 1.0
		    + "\u0020-\uD7FF"				// #x20 to #xD7FF
		    + "\uE000-\uFFFD"				// #xE000 to #xFFFD
		    + "\uD800\uDC00-\uDBFF\uDFFF"	// #x10000 to #x10FFFF
		    + "]");
	public static final Pattern INVALID_XML_MARKUP_CHARS = Pattern.compile("('|(&lt;)|<)");

	public class WordWithBBox {
		/** word */
		private final String	word;

		/** x coord of word on page */
		private final int		x;

		/** y coord of word on page */
		private final int		y;

		/** width of word */
		private final int		width;

		/** height */
		private final int		height;

		public WordWithBBox(String word, int x, int y, int width, int height) {
			this.word = word;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public String getWord() {
			return word;
		}

		/**
		 * @return the x
		 */
		public int getX() {
			return x;
		}

		/**
		 * @return the y
		 */
		public int getY() {
			return y;
		}

		/**
		 * @return the width
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * @return the height
		 */
		public int getHeight() {
			return height;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			StringBuilder bbString = new StringBuilder();

			bbString.append(word).append("[");
			bbString.append(x).append(",");
			bbString.append(y).append(",");
			bbString.append(width).append(",");
			bbString.append(height).append("]");

			return bbString.toString();
		}
	}

	private final List<WordWithBBox>		words;

	private static final float				FROM_72_TO_300_DPI	= 300 / 72f;

	private final char []					SYMBOLS_ARRAY		= new char [] { '.', ',', '\'', '"', '[', ']', '{', '}', '-', '+', '*', '/', '\\', '<', '>', '?', '~', '|' };

	public static Logger					log					= Logger.getLogger(CustomPDFTextStripper.class.getName());

	public Document							pdfToXmlDoc			= null;

	public Element							pageElement			= null;

	public boolean							convertTo300Dpi		= false;

	public CustomPDFTextStripper() throws IOException {
		super();

		this.words = new ArrayList<>();
	}

	public List<WordWithBBox> getWords() {
		return new ArrayList<>(this.words);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		List<TextPosition> wordTextPositions = null;
		WordWithBBox wb = null;
		log.log(Level.INFO, "text: " + text);
		String wordSeparator = getWordSeparator();
		wordTextPositions = new ArrayList<>();
		List<WordWithBBox> currentWordBoxes = new ArrayList<>();
		for (TextPosition textPosition : textPositions) {
			String str = textPosition.getUnicode();
			if (wordSeparator.equals(str) || StringUtils.isWhitespace(str)) {
				if (!wordTextPositions.isEmpty()) {
					wb = createWord(wordTextPositions);
					if (!StringUtils.isNotEmpty(wb.getWord()) || !(wb.getWord().length() == 1 && StringUtils.containsAny(wb.getWord(), this.SYMBOLS_ARRAY))) {
						currentWordBoxes.add(wb);
						this.words.add(wb);
					}
					wordTextPositions.clear();
				}
			}
			else {
				wordTextPositions.add(textPosition);
			}
		}

		// may or may not be any character left
		if (!wordTextPositions.isEmpty()) {
			wb = createWord(wordTextPositions);
			if (!StringUtils.isNotEmpty(wb.getWord()) || !(wb.getWord().length() == 1 && StringUtils.containsAny(wb.getWord(), this.SYMBOLS_ARRAY))) {
				currentWordBoxes.add(wb);
				this.words.add(wb);
			}
			wordTextPositions.clear();
		}
		if (currentWordBoxes != null) {
			for (WordWithBBox w : currentWordBoxes) {
				if (pageElement != null) {
					Element wordElement = pageElement.addElement("text");
					wordElement.addAttribute("top", String.valueOf(w.getY()));
					wordElement.addAttribute("left", String.valueOf(w.getX()));
					wordElement.addAttribute("width", String.valueOf(w.getWidth()));
					wordElement.addAttribute("height", String.valueOf(w.getHeight()));
					wordElement.setText(INVALID_XML_MARKUP_CHARS.matcher(INVALID_XML_CHARS.matcher(w.getWord()).replaceAll("")).replaceAll(""));
					log.log(Level.INFO, "Adding word element to page: " + wordElement.asXML());
				}
			}
		}
	}

	private WordWithBBox createWord(List<TextPosition> wordTextPositions) {
		String word = wordTextPositions.stream().map(TextPosition::getUnicode).collect(Collectors.joining());

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (TextPosition wordTextPosition : wordTextPositions) {
			if (convertTo300Dpi) {
				minX = Math.min(minX, from72To300Dpi(wordTextPosition.getXDirAdj()));
				minY = Math.min(minY, from72To300Dpi(wordTextPosition.getYDirAdj() - wordTextPosition.getHeightDir()));
				maxX = Math.max(maxX, from72To300Dpi(wordTextPosition.getXDirAdj() + wordTextPosition.getWidthDirAdj()));
				maxY = Math.max(maxY, from72To300Dpi(wordTextPosition.getYDirAdj()));
			}
			else {
				minX = Math.round(Math.min(minX, wordTextPosition.getXDirAdj()));
				minY = Math.round(Math.min(minY, wordTextPosition.getYDirAdj() - wordTextPosition.getHeightDir()));
				maxX = Math.round(Math.max(maxX, (wordTextPosition.getXDirAdj() + wordTextPosition.getWidthDirAdj())));
				maxY = Math.round(Math.max(maxY, wordTextPosition.getYDirAdj()));
			}

		}

		return new WordWithBBox(word, minX, minY, maxX - minX, maxY - minY);
	}

	private int from72To300Dpi(float f) {
		return Math.round(f * FROM_72_TO_300_DPI);
	}

	public void generatePdfToXmlDoc(File srcPdfFilePath, File destXmlFilePath) throws IOException {
		FileWriter ostream = null;
		try {
			document = PDDocument.load(srcPdfFilePath);
			ostream = new FileWriter(destXmlFilePath, StandardCharsets.UTF_8);
			pdfToXmlDoc = DocumentHelper.createDocument();
			pdfToXmlDoc.setXMLEncoding("UTF-8");
			pdfToXmlDoc.addElement("pdf2xml");
			output = ostream;

			PDPageTree allPages = document.getPages();
			processPages(allPages);
			endDocument(document);
		}
		catch (InvalidPasswordException pe) {
			log.log(Level.SEVERE, "Error: Document is encrypted with a password.", pe);
			System.err.println("Error: Document is encrypted with a password.");
			System.exit(1);
		}
		catch (IOException e) {
			log.log(Level.SEVERE, "Error while generating search xml file for the pdf", e);
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		finally {
			if (ostream != null) {
				try {
					ostream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (document != null) {
				try {
					document.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/** {@inheritDoc} */
	@Override
	protected void writePageEnd() throws IOException {
	}

	/** {@inheritDoc} */
	@Override
	protected void writePageStart() throws IOException {
	}

	/** {@inheritDoc} */
	@Override
	protected void startPage(PDPage page) throws IOException {
		int pageNo = this.getCurrentPageNo() - 1;
		log.log(Level.INFO, "Processing page: " + pageNo + " of " + document.getPages().getCount());
		if (pdfToXmlDoc != null) {
			Element rootElement = pdfToXmlDoc.getRootElement();
			pageElement = rootElement.addElement("page");
			pageElement.addAttribute("number", String.valueOf(pageNo));
			pageElement.addAttribute("height", String.valueOf((int) page.getMediaBox().getHeight()));
			pageElement.addAttribute("width", String.valueOf((int) page.getMediaBox().getWidth()));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void endPage(PDPage page) throws IOException {
	}

	/** {@inheritDoc} */
	@Override
	protected void endDocument(PDDocument document) throws IOException {
		if (output != null && pdfToXmlDoc != null) {
			PrintTextLocations.prettyPrintXML(pdfToXmlDoc, output);
			output.flush();
			output.close();
		}
		document.close();
	}

	/** {@inheritDoc} */
	@Override
	protected void startArticle(boolean isLTR) throws IOException {
	}

	/** {@inheritDoc} */
	@Override
	protected void endArticle() throws IOException {

	}

	/** {@inheritDoc} */
	@Override
	protected void writeParagraphStart() throws IOException {

	}

	/** {@inheritDoc} */
	@Override
	protected void writeParagraphEnd() throws IOException {

	}

	/** {@inheritDoc} */
	@Override
	protected void writeCharacters(TextPosition text) throws IOException {

	}

	/** {@inheritDoc} */
	@Override
	protected void writeWordSeparator() throws IOException {

	}

	/** {@inheritDoc} */
	@Override
	protected void writeLineSeparator() throws IOException {

	}

	public void setConvertTo300Dpi(boolean convertTo300Dpi) {
		this.convertTo300Dpi = convertTo300Dpi;
	}

}
