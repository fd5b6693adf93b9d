package com.selmevia.util.lasdocbuilder.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dom4j.Element;

public class PdfBoxTest {
    public static Element pageElement = null;
    private static final String BASE_DIR_PATH = "D:\\Users\\jdoe\\download\\PDFtoXML\\pdf";
    private static final String INPUT_FILE_PATH = "input.pdf";
    private static final String OUTPUT_XML_PATH = "output.xml";
    private static final String OUTPUT_IMAGE_PATH = "output.jpg";
    private static final String OUTPUT_BBOX_IMAGE_PATH = "output-bbox.jpg";


    public static final Pattern INVALID_XML_CHARS = Pattern
            .compile("[^"
                    + "\u0009\r\n"
                    + "\u0020-\uD7FF"
                    + "\uE000-\uFFFD"
                    + "\ud800\udc00-\udbff\udfff"
                    + "]");

    public static final Pattern INVALID_XML_MARKUP_CHARS = Pattern
            .compile("('|&lt;|<)");

    public static void main(String[] args) throws Exception {
        PdfBoxTest t  = new PdfBoxTest();
        t.pdfToXml();
    }


    public void pdfToXml() throws IOException {

        CustomPDFTextStripper customPDFTextStripper = new CustomPDFTextStripper();
        customPDFTextStripper.generatePdfToXmlDoc(new File(BASE_DIR_PATH, INPUT_FILE_PATH), new File(BASE_DIR_PATH, OUTPUT_XML_PATH));
    }


    public void pdfToImage() throws IOException {

        PDDocument document = PDDocument.load(new File(BASE_DIR_PATH, INPUT_FILE_PATH));
        PDFRenderer renderer = new PDFRenderer(document);
        BufferedImage image = renderer.renderImageWithDPI(0, 300);
        ImageIO.write(image, "JPEG", new File(BASE_DIR_PATH, OUTPUT_IMAGE_PATH));
        document.close();
    }

    public void drawBoundingBoxes() throws IOException {

        PDDocument document = PDDocument.load(new File(BASE_DIR_PATH, INPUT_FILE_PATH));
        List<CustomPDFTextStripper.WordWithBBox> words = getWords(document);
        draw(words);
        document.close();
    }

    private List<CustomPDFTextStripper.WordWithBBox> getWords(PDDocument document) throws IOException {

        CustomPDFTextStripper customPDFTextStripper = new CustomPDFTextStripper();
        customPDFTextStripper.setSortByPosition(true);
        customPDFTextStripper.setStartPage(10);
        customPDFTextStripper.setEndPage(11);
        customPDFTextStripper.setConvertTo300Dpi(true);

        Writer writer = new OutputStreamWriter(new ByteArrayOutputStream());
        customPDFTextStripper.writeText(document, writer);
        List<CustomPDFTextStripper.WordWithBBox> words = customPDFTextStripper.getWords();
        return words;
    }

    private void draw(List<CustomPDFTextStripper.WordWithBBox> words) throws IOException{

        BufferedImage bufferedImage = ImageIO.read(new File(BASE_DIR_PATH, OUTPUT_IMAGE_PATH));
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.setColor(Color.GREEN);

        List<Rectangle> rectangles = words.stream()
                .map(word -> new Rectangle(word.getX(), word.getY(), word.getWidth(), word.getHeight()))
                .collect(Collectors.toList());

        rectangles.forEach(graphics::draw);

        graphics.dispose();
        ImageIO.write(bufferedImage, "JPEG", new File(BASE_DIR_PATH, OUTPUT_BBOX_IMAGE_PATH));
    }

}
