// Stand-in for the media library's media generator: makes the web derivatives with ImageIO (JPEG 2000 read
// through jai-imageio), copies JPEG 2000 and supplement files, and builds books from page images. It writes no
// JPEG 2000 output: that needs the licensed encoder.
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.client.pcm.CLIMediaImportElement;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.MediaBatchElement;
import com.talrabex.insight.server.util.metadata.Tag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaGenerator implements MediaProcessingConstants
{
	private static final int MAX_LEVEL = 8;
	private static final int SIZE0_EDGE = 96;

	private static MediaGenerator instance = null;

	private List sourceFileList = new ArrayList();
	private String destinationDirectory = ".";
	private boolean uploadSourceImage = false;
	private String lpsPath = "";
	private boolean resampleDuringResize = true;
	private MediaGeneratorListener listener = null;
	private List<Tag> metaDataTagList = new ArrayList<Tag>();

	public static synchronized MediaGenerator getInstance()
	{
		if (instance == null)
			instance = new MediaGenerator();
		return instance;
	}

	public void setSourceFileList(List sources)
	{
		sourceFileList = sources;
	}

	public void setDestinationDirectory(String destDir)
	{
		destinationDirectory = destDir;
	}

	public void setUploadSourceImage(boolean upload)
	{
		uploadSourceImage = upload;
	}

	public void setLpsPath(String path)
	{
		lpsPath = path;
	}

	public void setResampleDuringResize(boolean resample)
	{
		resampleDuringResize = resample;
	}

	public void setMediaGeneratorListener(MediaGeneratorListener l)
	{
		listener = l;
	}

	/**
	 * Tags from the text entries of the last image read.
	 */
	public List getMetaDataTagList()
	{
		return metaDataTagList;
	}

	/**
	 * JPEG derivatives of each source image, one per size level up to the first level that covers the image.
	 */
	public void generateDestinationMedia(List sources)
	{
		List<ProcessedMediaResults> results = new ArrayList<ProcessedMediaResults>();
		listener.processingStarted(0, sources.size());
		for (Object o : sources)
		{
			CLIMediaImportElement source = (CLIMediaImportElement) o;
			listener.processingSourceStarted(source.getFullPath());
			ProcessedMediaResults result = generate(source, new File(source.getFullPath()), new SourceMediaItem(source, null),
					ImageFile.TYPE_IMAGE);
			if (result.getStatus() == PROCESSING_STATUS_SUCCESSFUL && uploadSourceImage)
				addSource(result, new File(source.getFullPath()));
			results.add(result);
		}
		finish(results);
	}

	/**
	 * Decodes each JPEG 2000 source into a jpg beside it, then reports that jpg's derivatives.
	 */
	public void prepareJp2Convertion(List sources)
	{
		List<CLIMediaImportElement> extracted = new ArrayList<CLIMediaImportElement>();
		for (Object o : sources)
		{
			CLIMediaImportElement source = (CLIMediaImportElement) o;
			File jp2 = new File(source.getFullPath());
			File jpg = new File(jp2.getParentFile(), baseName(jp2) + ".jpg");
			try
			{
				BufferedImage image = ImageIO.read(jp2);
				if (image == null)
					throw new IOException("no JPEG 2000 reader for " + jp2);
				ImageIO.write(toRgb(image, image.getWidth(), image.getHeight()), "jpg", jpg);
				MediaBatchElement element = (MediaBatchElement) source.getMediaBatchElement();
				extracted.add(new CLIMediaImportElement(new MediaBatchElement(element.getMediaBatch(), jpg.getParent(), jpg.getName())));
			}
			catch (Exception e)
			{
				Debug.debugOut(e);
				source.setStatus(CLIMediaImportElement.STATUS_ERROR);
			}
		}
		generateDestinationMedia(extracted);
	}

	public void copyJp2ToDestination(List sources)
	{
		for (Object o : sources)
		{
			File jp2 = new File(((CLIMediaImportElement) o).getFullPath());
			try
			{
				copy(jp2, new File(destination(ImageFile.getFormatTypeToString(ImageFile.FORMAT_JP2)), jp2.getName()));
			}
			catch (IOException e)
			{
				Debug.debugOut(e);
			}
		}
	}

	/**
	 * Each source names a book folder whose images/ holds the pages. The first page's derivatives are the book's
	 * resolutions; with buildBook every page and a .book file listing them are written to the destination.
	 */
	public void generateDestinationBookMedia(List sources, boolean buildBook)
	{
		List<ProcessedMediaResults> results = new ArrayList<ProcessedMediaResults>();
		listener.processingStarted(0, sources.size());
		for (Object o : sources)
		{
			CLIMediaImportElement source = (CLIMediaImportElement) o;
			File folder = new File(source.getFullPath());
			listener.processingSourceStarted(folder.getPath());
			BookMediaItem item = new BookMediaItem(source, folder.getName());
			File[] pages = new File(folder, "images").listFiles(f -> f.isFile() && !f.isHidden()
					&& ImageIO.getImageReadersBySuffix(f.getName().substring(f.getName().lastIndexOf('.') + 1)).hasNext());
			ProcessedMediaResults result;
			if (pages == null || pages.length == 0)
			{
				Debug.debugOut("no pages in " + folder);
				result = new ProcessedMediaResults(item, ImageFile.TYPE_BOOK);
				source.setStatus(CLIMediaImportElement.STATUS_ERROR);
			}
			else
			{
				Arrays.sort(pages);
				result = generate(source, pages[0], item, ImageFile.TYPE_BOOK);
				if (buildBook && result.getStatus() == PROCESSING_STATUS_SUCCESSFUL)
					writeBook(item.getBookName(), pages, result, source);
			}
			results.add(result);
		}
		finish(results);
	}

	/**
	 * Copies each supplement under its type's directory and reports it as resolution 2 of the media named
	 * srcMediaName.
	 */
	public void addSupplMedia(List sources, String srcMediaName)
	{
		List<ProcessedMediaResults> results = new ArrayList<ProcessedMediaResults>();
		listener.processingStarted(0, sources.size());
		for (Object o : sources)
		{
			CLIMediaImportElement source = (CLIMediaImportElement) o;
			File file = new File(source.getFullPath());
			listener.processingSourceStarted(file.getPath());
			ProcessedMediaResults result = new ProcessedMediaResults(new SourceMediaItem(source, srcMediaName),
					ImageFile.TYPE_SUPPLEMENT);
			MediaResolution resolution = new MediaResolution(2, ImageFile.getMediaTypeToString(ImageFile.TYPE_SUPPLEMENT));
			try
			{
				copy(file, new File(destination(resolution.getRelativeDirectoryPath(ImageFile.TYPE_SUPPLEMENT)), file.getName()));
				result.getGeneratedResolutions().add(new ProcessedMediaResolutionResults(resolution, file.getName(),
						new Dimension(-1, -1), ImageFile.TYPE_SUPPLEMENT, ImageFile.getFormatForExtension(extension(file))));
				result.setStatus(PROCESSING_STATUS_SUCCESSFUL);
				source.setStatus(CLIMediaImportElement.STATUS_COMPLETE);
			}
			catch (IOException e)
			{
				Debug.debugOut(e);
				source.setStatus(CLIMediaImportElement.STATUS_ERROR);
			}
			results.add(result);
		}
		finish(results);
	}

	private ProcessedMediaResults generate(CLIMediaImportElement source, File file, SourceMediaItem item, int mediaType)
	{
		ProcessedMediaResults result = new ProcessedMediaResults(item, mediaType);
		metaDataTagList = new ArrayList<Tag>();
		try
		{
			BufferedImage image = readImage(file);
			int width = image.getWidth();
			int height = image.getHeight();
			int longer = Math.max(width, height);
			String name = baseName(file) + ".jpg";
			for (int level = 0; level <= MAX_LEVEL; level++)
			{
				int edge = SIZE0_EDGE << level;
				float rate = Math.min(1f, edge / (float) longer);
				Dimension size = new Dimension(Math.max(1, Math.round(width * rate)), Math.max(1, Math.round(height * rate)));
				MediaResolution resolution = new MediaResolution(level, "Size" + level);
				ImageIO.write(toRgb(image, size.width, size.height), "jpg", new File(destination(resolution.getRelativeDirectoryPath()), name));
				result.getGeneratedResolutions().add(new ProcessedMediaResolutionResults(resolution, name, size,
						ImageFile.TYPE_IMAGE, ImageFile.FORMAT_JPEG));
				if (edge >= longer)
					break;
			}
			result.setStatus(PROCESSING_STATUS_SUCCESSFUL);
			source.setStatus(CLIMediaImportElement.STATUS_COMPLETE);
		}
		catch (Exception e)
		{
			Debug.debugOut("could not generate media for " + file + ": " + e);
			result.getGeneratedResolutions().clear();
			source.setStatus(CLIMediaImportElement.STATUS_ERROR);
		}
		return result;
	}

	/**
	 * Reads the first image of the file and keeps the text entries of its metadata as tags.
	 */
	private BufferedImage readImage(File file) throws IOException
	{
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null)
			throw new IOException("cannot open " + file);
		try
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				throw new IOException("no image reader for " + file);
			ImageReader reader = readers.next();
			reader.setInput(in);
			BufferedImage image = reader.read(0);
			IIOMetadata metadata = reader.getImageMetadata(0);
			if (metadata != null && metadata.isStandardMetadataFormatSupported())
			{
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
				NodeList entries = root.getElementsByTagName("TextEntry");
				for (int i = 0; i < entries.getLength(); i++)
				{
					Element entry = (Element) entries.item(i);
					// tag keys become element names, so characters a name can't hold become "_"
					metaDataTagList.add(new Tag(entry.getAttribute("keyword").replaceAll("[^A-Za-z0-9_.-]", "_"), entry.getAttribute("value")));
				}
			}
			reader.dispose();
			return image;
		}
		finally
		{
			in.close();
		}
	}

	private void addSource(ProcessedMediaResults result, File file)
	{
		try
		{
			MediaResolution resolution = new MediaResolution(2, "SOURCE");
			copy(file, new File(destination(resolution.getRelativeDirectoryPath()), file.getName()));
			ProcessedMediaResolutionResults largest = result.getGeneratedResolutions().get(result.getGeneratedResolutions().size() - 1);
			result.getGeneratedResolutions().add(new ProcessedMediaResolutionResults(resolution, file.getName(),
					largest.generatedDimensions, ImageFile.TYPE_IMAGE, ImageFile.getFormatForExtension(extension(file))));
		}
		catch (IOException e)
		{
			Debug.debugOut(e);
		}
	}

	private void writeBook(String bookName, File[] pages, ProcessedMediaResults result, CLIMediaImportElement source)
	{
		File bookDir = new File(destination(ImageFile.getMediaTypeToString(ImageFile.TYPE_BOOK)), bookName);
		StringBuilder listing = new StringBuilder();
		try
		{
			for (File page : pages)
			{
				copy(page, new File(bookDir, page.getName()));
				listing.append(page.getName()).append("\n");
			}
			Files.write(new File(bookDir, bookName + ".book").toPath(), listing.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			Debug.debugOut(e);
			result.setStatus(PROCESSING_STATUS_FAILED);
			source.setStatus(CLIMediaImportElement.STATUS_ERROR);
		}
	}

	private BufferedImage toRgb(BufferedImage image, int width, int height)
	{
		BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		if (resampleDuringResize)
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return rgb;
	}

	/**
	 * destinationDirectory/directory/lpsPath, created when missing.
	 */
	private File destination(String directory)
	{
		File dir = new File(new File(destinationDirectory, directory), lpsPath);
		dir.mkdirs();
		return dir;
	}

	private void finish(List<ProcessedMediaResults> results)
	{
		listener.setResults(results);
		listener.processingFinished();
	}

	private static void copy(File from, File to) throws IOException
	{
		to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String baseName(File file)
	{
		String name = file.getName();
		return name.indexOf('.') == -1 ? name : name.substring(0, name.lastIndexOf('.'));
	}

	private static String extension(File file)
	{
		return file.getName().substring(file.getName().lastIndexOf('.') + 1);
	}
}
