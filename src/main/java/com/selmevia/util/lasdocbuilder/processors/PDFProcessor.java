/*
 * Turns one PDF into a media record: its text is stored as metadata, its first page is rendered to
 * a JPEG and resized into two preview sizes, and the PDF itself is placed at a URL. Everything
 * runs in processFile, with the inherited helpers addMetadata, makeTempDir, resizeImage,
 * placeFile, addMediaDetail and constructMediaElement doing the storage. If loading, rendering or
 * writing fails, the PDF is still placed and given a media element, just without previews. The
 * method returns true on every path.
 */
package com.selmevia.util.lasdocbuilder.processors;

import com.selmevia.util.lasdocbuilder.util.DataImportUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.dom4j.Element;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDPage;
import org.pdfbox.util.PDFTextStripper;

public class PDFProcessor extends FileProcessor
{
	/**
	 * Shared by all instances and returned by getSupportedExtensions; ProcessingManager reads it
	 * from a no-arg instance to decide which extensions map to this class.
	 */
	static Vector<String> fileExtensions = new Vector<String>();
	
	public PDFProcessor()
	{
		super();
	}
	
	public PDFProcessor(File fn, long mediaId, String baseUrl, String destDir, String cid)
	{
		super(fn, mediaId,baseUrl,destDir, cid);
		// Sets a JVM-wide system property so AWT can render page images with no display attached;
		// it is set on each construction with this signature.
		System.setProperty("java.awt.headless", "true");
	}

	public static void main(String[] args)
	{
		// Expects the PDF path in args[0] and the cid in args[1], with media id 1, an empty base
		// URL and "out" as the destination directory.
		PDFProcessor pp = new PDFProcessor(new File(args[0]), 1, "", "out", args[1]);
		pp.processFile(false);
		log.info(pp.getThumbnail().asXML());
		log.info(pp.getSize1().asXML());
		log.info(pp.getSize2().asXML());
		for (Element e : pp.getMetadata())
			log.info(e.asXML());
	}

	public Vector<String> getSupportedExtensions()
	{
		return fileExtensions;
	}

	/**
	 * Loads the PDF and stores its text, then renders and places it; the early return skips the
	 * fallback at the end of the method.
	 */
	public boolean processFile(boolean uploadSource)
	{
		PDDocument document = null;
		try 
		{
		    document = PDDocument.load(f);
		    StringWriter sw = new StringWriter();
		    // get the fulltext of the pdf document
		    try 
		    {
			    PDFTextStripper pdfs = new PDFTextStripper();
			    pdfs.writeText(document, sw);
			    // Invalid XML characters are removed before storing because the text ends up as
			    // XML metadata; a failure here is only logged and rendering still goes ahead.
			    addMetadata("_fullText", DataImportUtilities.removeInvalidXMLCharacters(sw.toString()));
		    } 
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		    //Create a writerPlugin for outputting jpeg images
		    List<PDPage> pages = (List<PDPage>) document.getDocumentCatalog().getAllPages();
		    ImageWriteParam writerParams = null;
		    ImageOutputStream output = null;
		    ImageWriter imageWriter = null;
		    try
		    {
		    	// Currently, we only grab the first page for the thumbnail and client rendering.
		    	for (int i = 0; i < 1; i++)
			    {
			    	// Only page 0 is used; a PDF with no pages throws here, the outer catch logs
			    	// it, and the fallback places the PDF with no preview.
			    	PDPage page = pages.get(i);
			        BufferedImage image = page.convertToImage();
			        int iw = image.getWidth();
			        int ih = image.getHeight();
			                
			        // The prefix drops only the last extension: "report.v2.pdf" becomes
			        // "report.v2", and a name with no dot is used as it is.
			        String outputPrefix = f.getName();
			        if (outputPrefix.indexOf(".") != -1)
			        	outputPrefix = outputPrefix.substring(0,outputPrefix.lastIndexOf("."));
			        
			        tmpdir=makeTempDir();
			        File fi = new File(tmpdir,outputPrefix + ".jpg");
			        log.info("Writing:"+fi.toString());
			        output = ImageIO.createImageOutputStream(fi);

			        try
			        {
						Iterator iter = ImageIO.getImageWritersByFormatName("jpg");
						// Takes the first JPEG writer; if none is registered, next() throws and
						// the outer catch sends control to the fallback.
						imageWriter = (ImageWriter) iter.next();
						writerParams = imageWriter.getDefaultWriteParam();
			        	// Quality 1.0 is the highest setting, and it is only applied when the
			        	// writer supports compression; otherwise the default parameters are used.
			        	if(writerParams.canWriteCompressed())
			        	{
			        		writerParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			        		writerParams.setCompressionQuality(1.0f);
			        	}
			        	imageWriter.setOutput(output);
			        	imageWriter.write(null, new IIOImage(image,null,null), writerParams);
			        }
			        catch (IIOException io )
			        {
			        	// no preview from a failed write: the fallback below places the pdf alone
			        	throw io;
			        }
			        finally
			        {
			        	// The writer is disposed here, but the output stream is closed separately
			        	// in the outer finally, so it is released even when the write throws.
			        	if (imageWriter!=null)
			        	{
			        		imageWriter.dispose();
			        	}
			        }
	
			        // Both preview sizes are derived from the full-quality JPEG; the "url" child
			        // of each result becomes url0 and url1.
			        Element imageMetaDataSize1=resizeImage(fi,1);
			        Element imageMetaDataSize0=resizeImage(fi,0);
			        addMediaDetail("url0",imageMetaDataSize0.element("url").getText());
			        addMediaDetail("url1",imageMetaDataSize1.element("url").getText());
			        String pth =placeFile(f);
			        
			    	// url3 points to the placed PDF itself, while url0 and url1 point to the
			    	// previews.
			    	addMediaDetail("url3",baseUrl + pth);
			    	addMediaDetail("type","MISC");
			    	addMediaDetail("title",f.getName());
	
			        constructMediaElement(baseUrl + pth,5,"pdf",2,-1,-1);
			        log.info("path of the pdf file = "+pth);
			        // Returning here still runs both finally blocks, so the stream and the
			        // document are closed before the caller sees true.
			        return true;
			    }
		    } catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		    finally
		    {
		    	 if(output != null)
		    	 {
			         // Flushed before close so buffered JPEG bytes reach the file.
			         output.flush();
			    	 output.close();
		    	 }
		    }
		}
	    catch (Exception e)
	    {
		    e.printStackTrace();
	    } finally {
		    // Runs on every exit from the try, including the early return, so the PDFBox document
		    // is always closed once loaded.
		    if (document != null) 
		    {
			    try 
			    {
			    	document.close();
				} 
			    catch (IOException e)
				{
					e.printStackTrace();
				}
		    }
	    }

		// fall back to placing the pdf without a rendered preview
		String pth="";
		try
		{
			// If placing fails, pth stays empty and the media element's URL is baseUrl alone.
			pth = placeFile(f);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		constructMediaElement(baseUrl + pth,5,"pdf",2,-1,-1);

	    return true;
	}
}
