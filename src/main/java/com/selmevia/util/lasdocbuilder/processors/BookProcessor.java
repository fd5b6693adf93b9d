/*
 * Converts a book directory into generated media entries plus a searchable text file. When the
 * directory holds a PDF but no "images" subdirectory, processFile first renders each page at 300
 * DPI into numbered JPEGs under "images". It then passes the directory to the MediaGenerator
 * singleton as one batch element and reads the first result back through a local listener. On
 * success it records one URL detail per generated resolution, builds the search XML from the first
 * PDF found, and saves metadata. generatedMediaResults is shared state: processFile sets it, and
 * search-text generation uses it to register the XML path.
 */
package com.selmevia.util.lasdocbuilder.processors;

import com.talrabex.insight.client.pcm.CLIMediaImportElement;
import com.talrabex.insight.client.personalcollections.mediacreation.BookMediaItem;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaGenerator;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaGeneratorListener;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaProcessingConstants;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.CollectionKeyWrapper;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.SimpleDate;
import com.talrabex.insight.server.mediacreation.IMediaBatch;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfile;
import com.talrabex.insight.server.mediacreation.MediaBatch;
import com.talrabex.insight.server.mediacreation.MediaBatchElement;
import com.selmevia.util.lasdocbuilder.util.CustomPDFTextStripper;
import com.selmevia.util.lasdocbuilder.util.PrintTextLocations;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public class BookProcessor extends FileProcessor {

	private ProcessedMediaResults generatedMediaResults;
	private IMediaBatchProfile mediaBatchProfile;
	private String bookDirectory;
	/**
	 * Static, so every instance passes the same flag into the batch profile on each processFile
	 * call.
	 */
	private static boolean LICENSED_JP2K_ENCODER = false;
	/**
	 * Passed unchanged to generateDestinationBookMedia.
	 */
	private boolean buildBook = false;
	/**
	 * True selects CustomPDFTextStripper and false selects PrintTextLocations; both write the same
	 * "_text.xml" target.
	 */
	private boolean useWordBasedTextStripper = true;

	protected final Log logger = LogFactory.getLog(getClass());

	public BookProcessor(String bookDirectory, boolean isBuildBook, long mediaId, String baseURI, String destDir,
			String cid) {
		super(null, mediaId, baseURI, destDir, cid);
		this.bookDirectory = bookDirectory;
		Debug.debugOut("inside BookProcessor");
		this.buildBook = isBuildBook;
	}

	/**
	 * Stays null until processFile has read a result from the listener.
	 */
	public ProcessedMediaResults getGeneratedMediaResults() {
		return generatedMediaResults;
	}

	/**
	 * Exceptions from the PDF pre-render step are thrown to the caller because they happen before
	 * the try block. Any later exception is printed and turns into false.
	 */
	public boolean processFile(boolean uploadSource) throws Exception {
		if (isPdfBook()) {
			log.info("It is pdf book. Hence preprocess pdf book.");
			preProcessPdfBook();
		}
		// With cid "abc" and batchId 42 this gives "abc/42" on Unix; the same path is set on both
		// the batch and the generator.
		String lpsPath = cid + File.separator + Long.toString(batchId);
		mediaBatchProfile = IMediaBatchProfile.INSIGHT_JP2_BATCH_PROFILE;
		// The flag is set on the profile object held by IMediaBatchProfile before each batch is
		// built.
		mediaBatchProfile.setLicensedJp2kEncoder(LICENSED_JP2K_ENCODER);
		try {
			IMediaBatch batch = new MediaBatch(Integer.valueOf(-1), mediaBatchProfile, new CollectionKeyWrapper("test", "test", "test"),
					"Test Batch", destDir, "");
			batch.setLpsDir(lpsPath);
			List<CLIMediaImportElement> sources = new ArrayList<CLIMediaImportElement>();
			// The whole book directory is the only source element, so the first entry of the
			// result list describes this book.
			CLIMediaImportElement mediaImportElement = new CLIMediaImportElement(
					new MediaBatchElement(batch, bookDirectory, ""));
			sources.add(mediaImportElement);
			// Only setResults does anything; the results list is read straight after
			// generateDestinationBookMedia returns.
			class MediaGeneratorListenerImpl implements MediaGeneratorListener {
				public List results;

				public void processingStarted(int currentProgress, int progressTotal) {
				}

				public void processingSourceStarted(String sourcePath) {
				}

				public void processingFinished() {
				}

				public void processingCancelled() {
				}

				public void setResults(List mediaGenerationResults) {
					results = mediaGenerationResults;
				}

			}
			MediaGeneratorListenerImpl mgl = new MediaGeneratorListenerImpl();

			MediaGenerator mg = MediaGenerator.getInstance();
			mg.setDestinationDirectory(destDir);
			mg.setUploadSourceImage(false);
			mg.setLpsPath(lpsPath);
			mg.setResampleDuringResize(true);
			mg.setMediaGeneratorListener(mgl);
			mg.generateDestinationBookMedia(sources, buildBook);
			generatedMediaResults = (ProcessedMediaResults) mgl.results.get(0);
			if (generatedMediaResults.getStatus() == MediaProcessingConstants.PROCESSING_STATUS_SUCCESSFUL) {
				addMediaDetail("title", generatedMediaResults.getSourceMediaItem().getImportElement()
						.getMediaBatchElement().getSourceFilename());
				addMediaDetail("type", "Image");
				for (ProcessedMediaResolutionResults resolution : generatedMediaResults.getGeneratedResolutions()) {
					if (resolution != null) {
						// Every non-null resolution is stamped with format 16 and the book media
						// type before its URI and element are built.
						resolution.format = 16;
						resolution.mediaType = ImageFile.TYPE_BOOK;
						String uri = baseUrl + constructMediaPath(resolution.resolution.getRelativeDirectoryPath())
								+ resolution.filename;

						int res = resolution.resolution.getResolutionNumber();

						// the source resolution is marked with -1
						if (res == 2
								&& resolution.resolution.getRelativeDirectoryPath().contains("SOURCE")) {
							res = -1;
						}

						// for values >4 append the resolution number and the generated dimensions to the uri
						if (res > 4) {
							uri += "&resolution=" + resolution.resolution.getResolutionNumber() + "&height="
									+ (int) resolution.generatedDimensions.getHeight() + "&width="
									+ (int) resolution.generatedDimensions.getWidth() + "&";
						}
						log.info(resolution.resolution.getResolutionNumber() + "uri = " + uri);
						constructMediaElement(uri, resolution.mediaType, Integer.toString(resolution.format), res,
								resolution.generatedDimensions.getWidth(), resolution.generatedDimensions.getHeight());
						addMediaDetail("url" + Integer.toString(resolution.resolution.getResolutionNumber()), uri);

						// also add another one for source
						if (resolution.resolution.getRelativeDirectoryPath().contains("SOURCE")) {
							addMediaDetail("source", uri);
						}
						log.info("media info " + getMediaInfo());
					}
				}

				// Runs after generatedMediaResults is set, so the new XML path is registered with
				// the results.
				generateSearchText();

				// Add the internal path of the book file
				String bookName = ((BookMediaItem) generatedMediaResults.getSourceMediaItem()).getBookName();
				addMediaDetail("url3", bookName + "/" + bookName + ".book");
				saveMetadata();
			}
			// The return value depends on whether mediaInfo has any entries, not directly on the
			// processing status.
			if (mediaInfo.size() > 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			Debug.debugOut(e);
			return false;
		}
	}

	/**
	 * Writes the XML inside the book directory and first copies any existing one aside.
	 */
	public boolean replaceExistingSearchText() {
		return generateSearchText(true);
	}

	/**
	 * An "images" subdirectory decides the answer whatever the listing order, even if PDFs are
	 * also present. A null listing (not a directory, or an I/O error) gives false.
	 */
	private boolean isPdfBook() {
		File[] bookFiles = new File(bookDirectory).listFiles();
		boolean hasPdf = false;
		if (bookFiles != null) {
			for (File thisFile : bookFiles) {
				// If this is already a Luna book, continue to build it normally
				if (thisFile.isDirectory() && thisFile.getName().equals("images")) {
					return false; // this is already a luna book
				}
				if (!thisFile.isDirectory() && thisFile.getName().toLowerCase().endsWith(".pdf")) {
					hasPdf = true;
				}
			}
			if (hasPdf) {
				return true; // this is a pdf book that needs to be converted to a Luna book
			}
		}

		return false;
	}

	/**
	 * Pre-process the PDF in order to turn it into a Luna book
	 * 1. Pre-render PDF pages into jpegs with 300dpi.
	 * @throws Exception
	 */
	private void preProcessPdfBook() throws Exception {
		PDDocument document = null;
		File	   pdfFile	 = null;

		// Accepts any file name ending in "pdf", in any case. The first match is used, and
		// File.listFiles defines no order.
		File[] bookPdfFiles = new File(bookDirectory).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
			      return new File(dir.getPath() + File.separator + name).isFile() &&
							name.toLowerCase().endsWith("pdf");
			}
		});

		if (bookPdfFiles != null && bookPdfFiles.length > 0) {
			pdfFile = bookPdfFiles[0];
		}

		log.info("**** Processing PDF File: " + pdfFile.toString());
		// Logs the installed ImageIO formats at warning level, the same level as the per-page
		// progress lines.
		String[] readFormats = ImageIO.getReaderFormatNames();
		String[] writeFormats = ImageIO.getWriterFormatNames();
		log.warning("Readers:" + Arrays.asList(readFormats));
		log.warning("Writers:" + Arrays.asList(writeFormats));

		try{
			 document = PDDocument.load(pdfFile);
			// get the pages from the pdf document
			PDPageTree pages = document.getPages();
			log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Total pages = " + pages.getCount());
			if(pages == null || pages.getCount()==0) {
				throw new Exception("Pdf pages could not extracted. ");
			}
			// Once this folder exists, isPdfBook returns false, so a converted book is not
			// rendered again on a later run.
			File bookImagesFolder = new File(bookDirectory, "images");
			if (!bookImagesFolder.exists()) {
				bookImagesFolder.mkdirs();
			}
			int pageIndex = 0;
			// The renderer addresses pages by zero-based index, so pageIndex must advance in step
			// with the iteration.
			PDFRenderer pdfRenderer = new PDFRenderer(document);

			for (PDPage page : pages) {
				try {
					// draw the page to the bufferedImage
					BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, 300, ImageType.RGB);

					// Save the file as jpg
					File currentPage = null;
					// Pads to four digits so file names sort in page order: 7 becomes "0007.jpg",
					// 42 becomes "0042.jpg", and 1234 stays "1234.jpg".
					if (pageIndex < 10) {
						currentPage = new File(bookImagesFolder, "000" + pageIndex + ".jpg");
					} else if (pageIndex < 100) {
						currentPage = new File(bookImagesFolder, "00" + pageIndex + ".jpg");
					} else if (pageIndex < 1000) {
						currentPage = new File(bookImagesFolder, "0" + pageIndex + ".jpg");
					} else {
						currentPage = new File(bookImagesFolder, pageIndex + ".jpg");
					}
					ImageIOUtil.writeImage(bim, currentPage.getAbsolutePath(), 300);
					
					
				} catch (Exception e) {
					// A failed page is logged and skipped. The index still advances, so later
					// pages keep their numbers and the failed page leaves a gap.
					logger.error("Error in processing page: " + pageIndex, e);
				}
				log.warning("Processed page " + pageIndex);
				pageIndex++;
			}
		} finally {
			// Close the document
			if (document != null) {
				// A close failure is only printed, so it never hides an exception from the
				// rendering block.
				try {
					document.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private boolean generateSearchTextForPdf(File pdfFile) {
		// The default output location is the parent of the book directory, outside the book
		// itself.
		return generateSearchTextForPdf(pdfFile, new File(bookDirectory).getParent());
	}

	private boolean generateSearchTextForPdf(File pdfFile, String parentDirPath) {
		log.info("Processing: " + pdfFile);

		// Next, we generate the search text to be put in the book
		try {
			// Callers pass names ending in ".pdf", so a dot is always present. Example:
			// "atlas.pdf" gives "atlas_text.xml".
			File searchTextFile = new File(parentDirPath,
					pdfFile.getName().substring(0, pdfFile.getName().lastIndexOf(".")) + "_text.xml");
			if (useWordBasedTextStripper) {
				CustomPDFTextStripper pdfToXmlDocUtil = new CustomPDFTextStripper();
				pdfToXmlDocUtil.generatePdfToXmlDoc(pdfFile, searchTextFile);
			} else {
				PrintTextLocations pdfToXmlDocUtil = new PrintTextLocations();
				pdfToXmlDocUtil.generatePdfToXmlDoc(pdfFile, searchTextFile);
			}
			// When this runs before processFile has produced results, the file is written but not
			// registered.
			if (generatedMediaResults != null) {
				generatedMediaResults.addInternalMediaFilePath(searchTextFile.getPath());
			}
			return true;
		} catch (IOException e) {
			logger.error("Search text generation for pdf book " + pdfFile.getPath() + " failed");
			return false;
		}
	}

	private boolean generateSearchText() {
		return generateSearchText(false);
	}

	private boolean generateSearchText(boolean replaceExisting) {
		File pdfFile = null;
		// Looks only for "_text.xml" files directly inside the book directory.
		File[] bookSearchTextFiles = new File(bookDirectory).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return new File(dir.getPath() + File.separator + name).isFile() && name.endsWith("_text.xml");
			}
		});

		// Only generate when replacing or when no search text file exists yet
		if (replaceExisting || bookSearchTextFiles == null || bookSearchTextFiles.length == 0) {
			File[] bookPdfFiles = new File(bookDirectory).listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return new File(dir.getPath() + File.separator + name).isFile() && name.toLowerCase().endsWith(
							".pdf");
				}
			});

			// With no PDF in the directory, nothing is generated and the method returns false.
			if (bookPdfFiles != null && bookPdfFiles.length > 0) {
				pdfFile = bookPdfFiles[0];
				// The existing file is copied aside before generateSearchTextForPdf overwrites it
				// at the same path.
				if (replaceExisting && searchTextFileExists(pdfFile)) {
					backUpSearchTextFile(pdfFile);
				}
				if (replaceExisting) {
					return generateSearchTextForPdf(pdfFile, bookDirectory);
				} else {
					return generateSearchTextForPdf(pdfFile); // puts the file outside the book directory
				}
			}
		}
		return false;
	}

	private boolean searchTextFileExists(File pdfFile) {
		File searchTextFile = new File(bookDirectory,
				pdfFile.getName().substring(0, pdfFile.getName().lastIndexOf(".")) + "_text.xml");
		return searchTextFile.exists();
	}

	private void backUpSearchTextFile(File pdfFile) {
		// Example: "atlas.pdf" backs up "atlas_text.xml" to "atlas_text." followed by the
		// SimpleDate text.
		File oldSearchTextFile = new File(bookDirectory,
				pdfFile.getName().substring(0, pdfFile.getName().lastIndexOf(".")) + "_text.xml");
		File newSearchTextFile = new File(bookDirectory,
				pdfFile.getName().substring(0, pdfFile.getName().lastIndexOf(".")) + "_text." + new SimpleDate(
						new Date()));
		try {
			log.info("Backing up: " + oldSearchTextFile + " to: " + newSearchTextFile);
			// This is a copy, not a move, so the original stays until it is regenerated. A copy
			// failure is logged, and regeneration still goes ahead.
			FileUtils.copyFile(oldSearchTextFile, newSearchTextFile);
		} catch (IOException e) {
			logger.error("Error in backing up the file!", e);
			e.printStackTrace();
		}
	}

	/**
	 * Takes effect on the next search-text generation, so set it before calling processFile or
	 * replaceExistingSearchText.
	 */
	public void setUseWordBasedTextStripper(boolean useWordBasedTextStripper) {
		this.useWordBasedTextStripper = useWordBasedTextStripper;
	}
}
