/*
 * Copies a media file below destDir into a directory named by media type or size, collection id
 * and batch id, then describes each copy as a dom4j mediaInfo element with url, format, type, size
 * number and dimensions. Each element from constructMediaElement goes into both mediaInfo and
 * metadata; getMediaElement and uploadMedia read the first list, and saveMetadata writes the
 * second to metadata.xml. resizeImage makes a JPEG in the temp directory that all instances share,
 * then places it like any other file. A processing step has to run before the size getters,
 * saveMetadata or uploadMedia return anything.
 */
package com.selmevia.util.lasdocbuilder.processors;

import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.security.MediaSecurityUtilities;
import com.selmevia.util.lasdocbuilder.LUNADocumentBuilder;
import com.selmevia.util.lasdocbuilder.util.DataImportUtilities;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import ij.ImagePlus;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base processor that places media files below the destination directory and records them as mediaInfo elements.
 * A metadata xml is written for each object. Cid is the collection under which the object is stored.
 */
public abstract class FileProcessor implements Processor
{
	/**
	 * Every element built by constructMediaElement, in creation order; getMediaElement scans it
	 * and uploadMedia turns its urls back into local paths.
	 */
	Vector<Element> mediaInfo = new Vector<Element>();

	File f = null;
	long batchId = -1;
	protected String destDir = "";
	protected String baseUrl;
	/**
	 * Static and set by the first constructor that takes arguments, so every later instance writes
	 * resized images into the same directory.
	 */
	protected static File tmpdir = null;

	static Logger log = Logger.getLogger("com.selmevia.util.lasdocbuilder.processors.FileProcessor");
	/**
	 * Holds the media elements themselves plus any field elements added through addMetadata;
	 * saveMetadata writes copies of them.
	 */
	Vector<Element> metadata = new Vector<Element>();
	protected HashMap<String, String> mediaDetails;

	String cid;

	void initProcessor()
	{

	}

	void addMetadata(Element e)
	{
		metadata.add(e);
	}

	void addMetadata(String field, String data)
	{
		Element e = DocumentHelper.createElement(field);
		e.setText(data);
		metadata.add(e);
	}

	public FileProcessor(File fn, long bid, String baseUri, String destDirect, String cid)
	{
		this.f = fn;
		batchId = bid;
		baseUrl = baseUri;
		destDir = destDirect;
		this.cid = cid;
		// Later instances skip this and reuse the directory already made.
		if (tmpdir == null)
		{
			tmpdir = makeTempDir();
		}
	}

	public FileProcessor()
	{}

	public boolean processFile(boolean uploadSource) throws Exception
	{
		long mediaid = -1;
		try
		{
			// the url of the copy that placeFile makes under MISC/cid/batchId
			String pth = placeFile(f);
			String uri = baseUrl + pth;
			String ext = "unknown";
			// The extension starts after the first dot, so "scan.tar.gz" gives "tar.gz" and a name
			// without a dot gives "unknown".
			if (f.getName().indexOf(".") != -1)
			{
				ext = f.getName().substring(f.getName().indexOf(".") + 1);
			}

			// Sizes 0 and 1 get the bare base url with format jpg, so getThumbnail and getSize1
			// return elements that point at no file.
			constructMediaElement(baseUrl, 5, "jpg", 0, -1, -1);
			constructMediaElement(baseUrl, 5, "jpg", 1, -1, -1);

			constructMediaElement(uri, 5, ext, 2, -1, -1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Leaves out cid and ends with a separator, so saveMetadata can append "metadata.xml"
	 * directly.
	 */
	private String getSize2Path()
	{
		return (destDir + File.separator + "MISC" + File.separator + batchId + File.separator );
	}



	/**
	 * Makes "tmp" relative to the working directory, marks it for deletion at exit, and returns a
	 * randomly numbered subdirectory, which it also stores in tmpdir.
	 */
	public File makeTempDir()
	{
		Random r = new Random();
		tmpdir = new File("tmp");
		tmpdir.mkdir();
		tmpdir.deleteOnExit();
		tmpdir = new File("tmp" + File.separator + Math.abs(r.nextInt()));
		tmpdir.mkdirs();
		return tmpdir;

	}

	public String placeFile(File file) throws IOException
	{
		return (placeFile(file, null, null, null));
	}

	public String placeFile(File file, String mediaType) throws IOException
	{
		return (placeFile(file, null, null, mediaType));
	}

	/**
	 * Level 0 uses the Size0 slot and level 1 the Size1 slot; any other level, such as 5, is
	 * copied into MISC like a plain file.
	 */
	public String placeFile(File file, int sizeLevel) throws IOException
	{
		switch (sizeLevel)
		{
			case 0:
				return (placeFile(null, null, file, null));
			case 1:
				return (placeFile(null, file, null, null));
			default:
				return (placeFile(file, null, null, null));
		}

	}

	/**
	 * Nothing is written when metadata is empty, and true is still returned; otherwise the result
	 * of the write is returned.
	 */
	public boolean saveMetadata()
	{
		File mf;
		String path = getSize2Path();
		mf = new File(path);
		if (!mf.exists())
		{
			mf.mkdirs();
		}
		log.info("metadata xml file = " + path + "metadata.xml");
		mf = new File(path + "metadata.xml");
		if (metadata.size() > 0)
		{

			Document d = DocumentHelper.createDocument();
			Element root = d.addElement("mediaInfo");
			for (Element m : metadata)
			{
				// copies, so the media elements keep no parent and can still be added to a record
				root.add(m.createCopy());
			}

			return (DataImportUtilities.writeDocument(d, mf));

		}
		else
			return true;
	}

	public String convertURLtoFilePath(String url, String filePath)
	{
		int lengthOfBase = baseUrl.length();

		String ret = filePath + url.substring(lengthOfBase);
		// deleting query string
		if (ret.indexOf("&") != -1)
			ret = ret.substring(0, ret.indexOf("&"));
		if (ret.indexOf("?") != -1)
			ret = ret.substring(0, ret.indexOf("?"));

		return ret;

	}

	/**
	 * Copies each given file into the media directory of its size. If mediatype is null sets the mediatype = "MISC"
	 * 
	 * @param fileSize2
	 * @param fileSize1
	 * @param fileSize0
	 * @param mediaType
	 * @return a handle to the relative path of the copied file.
	 * @throws IOException
	 */

	public String placeFile(File fileSize2, File fileSize1, File fileSize0, String mediaType) throws IOException
	{

		// Holds the path of the last file copied, except that a size-0 path never replaces a
		// size-2 path.
		String ret = null;
		if (fileSize2 != null)
		{
			if (mediaType == null)
				mediaType = "MISC";
			String pth = constructMediaPath(mediaType);
			File dd = new File(destDir, pth);
			if (!dd.exists())
			{
				dd.mkdirs();
			}

			// The encoded name is used both on disk and in the url, so "my file.pdf" becomes
			// "my+file.pdf" in both places.
			String outputFilename = URLEncoder.encode(fileSize2.getName(), "UTF-8");

			dd = new File(dd, outputFilename);
			FileProcessor.copyfile(fileSize2, dd);
			// Gives a url path with a leading slash, which callers append to baseUrl.
			ret = "/" + pth.replace('\\', '/') + outputFilename;
		}

		if (fileSize1 != null)
		{
			String pth = constructMediaPath(1);
			File dd = new File(destDir, pth);
			if (!dd.exists())
			{
				dd.mkdirs();
			}
			String outputFilename = URLEncoder.encode(fileSize1.getName(), "UTF-8");

			dd = new File(dd, outputFilename);
			FileProcessor.copyfile(fileSize1, dd);
			ret = "/" + pth.replace('\\', '/') + outputFilename;

		}

		if (fileSize0 != null)
		{
			String pth = constructMediaPath(0);
			File dd = new File(destDir, pth);
			if (!dd.exists())
			{
				dd.mkdirs();
			}
			String outputFilename = URLEncoder.encode(fileSize0.getName(), "UTF-8");

			dd = new File(dd, outputFilename);
			FileProcessor.copyfile(fileSize0, dd);
			if (fileSize2 == null)
				ret = "/" + pth.replace('\\', '/') + outputFilename;
		}
		return ret;
	}

	public String constructMediaPath(int size)
	{
		// Size 3 becomes "Size3/<cid>/<batchId>/".
		return constructMediaPath("Size" + size);
	}

	public String constructMediaPath(String format)
	{
		// Always uses "/" and a trailing slash, so "MISC" with cid "c7" and batch 42 gives
		// "MISC/c7/42/".
		String pth = format + "/" + cid + "/" + batchId + "/";

		return pth;
	}

	/**
	 * Returns false on any exception from the conversion or the upload.
	 */
	public boolean uploadMedia()
	{
		try
		{
			List<String> localFiles = new ArrayList<String>();
			for (Element m : mediaInfo)
			{
				// Urls that map to the same path, such as the two bare base urls from processFile,
				// are listed only once.
				if (!localFiles.contains(convertURLtoFilePath(m.elementText("url"), destDir)))
					localFiles.add(convertURLtoFilePath(m.elementText("url"), destDir));
			}
			MediaSecurityUtilities.uploadMediaFiles(localFiles, baseUrl, destDir, true);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Width and height are cut to int, so 640.7 becomes "640" and -1 stays "-1". The same instance
	 * goes into both lists, which is why saveMetadata adds copies.
	 */
	public Element constructMediaElement(String uri, int type, String format, int size, double w, double h)
	{
		Element im = DocumentHelper.createElement("mediaInfo");

		im.addElement("url").setText(uri);
		im.addElement("mediaFormat").setText(format);
		im.addElement("mediaType").setText(Integer.toString(type));
		im.addElement("resolutionSize").setText(String.valueOf(size));
		im.addElement("width").setText(String.valueOf((int) w));
		im.addElement("height").setText(String.valueOf((int) h));
		mediaInfo.add(im);
		addMetadata(im);
		log.info(im.asXML());
		System.out.println("media Info in xml \t" + im.asXML());
		return im;
	}

	public Element getMediaElement(int size)
	{
		Element el = null;
		for (Element e : mediaInfo)
		{
			// If several elements share the size, the last one wins; if none matches, the result
			// is null.
			if (e.element("resolutionSize").getText().equals(Integer.toString(size)))
			{
				el = e;
			}
		}
		return el;
	}

	/**
	 * gets a list of supported file extensions.
	 * 
	 * @return the supported file extensions, empty by default.
	 */
	
	public Vector<String> getSupportedExtensions()
	{
		return (new Vector<String>());
	}

	public Vector<Element> getMetadata()
	{
		return metadata;
	}

	public Element getThumbnail()
	{
		return getMediaElement(0);
	}

	public Element getSize1()
	{
		return getMediaElement(1);
	}
	public Element getSize2()
	{
		return getMediaElement(2);
	}

	public Element getSize3()
	{
		return getMediaElement(3);
	}

	public Element getSize4()
	{
		return getMediaElement(4);
	}

	public Element getSize5()
	{
		return getMediaElement(5);
	}

	public Element getSize6()
	{
		return getMediaElement(6);
	}

	public Element getSize7()
	{
		return getMediaElement(7);
	}

	public Element getSize8()
	{
		return getMediaElement(8);
	}

	/**
	 * Overwrites the target and copies it in 1 KB chunks until read returns no more bytes.
	 */
	private static void copyfile(File source, File target) throws IOException
	{
		log.info("copying:" + source.toString() + " to:" + target.toString());
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target))
		{
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}

	}

	/**
	 * Writes a JPEG into tmpdir/<LUNAsize>/<source name>, keeping the source name even if it is
	 * not .jpg. It then copies the JPEG into the size directory. Open, encode and copy failures are
	 * thrown to the caller.
	 */
	protected Element resizeImage(File srcFile, int LUNAsize) throws IOException
	{
		ImagePlus originalSource = new ImagePlus(srcFile.getAbsolutePath());
		log.info("resizing:" + srcFile.getAbsolutePath() + " to luna size: " + LUNAsize);

		String outputPath = LUNAsize + File.separator;

		File outf = new File(tmpdir, outputPath);
		outf.mkdirs();
		outf = new File(outf, srcFile.getName());

		int height = originalSource.getHeight();
		int width = originalSource.getWidth();
		log.info("dimensions: " + height + "x" + width);
		// New dimensions are each side times the ratio, rounded; 1000x800 at ratio 0.25 gives
		// 250x200.
		float ratio = LUNADocumentBuilder.calculateRate(width, height, LUNAsize);

		ij.process.ImageProcessor ip = originalSource.getProcessor();
		// ImageJ's smooth applies a 3x3 mean filter before the scaling.
		ip.smooth();
		ip.setInterpolate(true);

		ip = ip.resize(Math.round(ip.getWidth() * ratio), Math.round(ip.getHeight() * ratio));

		int destWidth = ip.getWidth();
		int destHeight = ip.getHeight();
		log.info("outFile:" + outf.toString());
		log.info("resized to:" + destHeight + "x" + destWidth);
		// An RGB image without alpha, so the JPEG encoder gets three channels.
		BufferedImage bImage = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = bImage.createGraphics();

		g.drawImage(ip.createImage(), 0, 0, null);
		g.dispose();
		ip = null;
		int compressionLevel = 50;
		// Compression 50 gives a quality of 1 - 50/100 = 0.5.
		float qualityLevel = 1.0f - ((float) compressionLevel / 100f);
		// opened only once the image is made, so a source that cannot be read leaves no open file
		BufferedOutputStream bOutputStream = new BufferedOutputStream(new FileOutputStream(outf));
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bOutputStream);
		JPEGEncodeParam encodeParam = encoder.getDefaultJPEGEncodeParam(bImage);
		encodeParam.setQuality(qualityLevel, true);
		try
		{
			encoder.encode(bImage, encodeParam);
		}
		finally
		{
			// flush the buffered jpeg to disk before the file is copied
			bOutputStream.close();
		}
		bImage.flush();
		bImage = null;
		// Only sizes 0 and 1 land in their Size directories; other sizes go into MISC, and the url
		// is built from the returned path.
		String pth = placeFile(outf, LUNAsize);

		return constructMediaElement(baseUrl + pth , 5, "jpg", LUNAsize, destWidth, destHeight);
	}

	public Map<String, String> getMediaDetails()
	{
		return mediaDetails;
	}

	public Vector<Element> getMediaInfo()
	{
		return mediaInfo;
	}

	/**
	 * A null name is ignored and a null value is stored as "". The map is created on the first
	 * detail, so getMediaDetails returns null until then, and a repeated name replaces the earlier
	 * value.
	 */
	public void addMediaDetail(String name, String value)
	{
		if (name != null)
		{
			if (value == null)
			{
				value = "";
			}
			if (mediaDetails == null)
			{
				mediaDetails = new HashMap<String, String>();
			}
			mediaDetails.put(name, value);
		}
	}

	public ProcessedMediaResults getGeneratedMediaResults()
	{
		return null;
	}

	/**
	 * This replaces the current list of file extensions this processor can use with the given string array.
	 * 
	 * @param fileExts
	 *            String[] the new list of given file extensions.
	 */
	public void resetFileExtensions(String[] fileExts)
	{}

	/**
	 * This removes all the current file extensions from the list.
	 */
	public void resetFileExtensions()
	{}

}
