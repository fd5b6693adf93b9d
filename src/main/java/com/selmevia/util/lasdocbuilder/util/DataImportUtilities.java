/*
 * Static helpers for the import job: they load one shared Properties set that also configures
 * log4j, pretty-print dom4j nodes, strip characters that XML 1.0 does not allow, read and write
 * UTF-8 files, replace text in place, log exceptions and build an MD5-based digest string. The
 * Properties object is a single static instance shared by configure, getProps and setProps, so
 * every caller sees the same settings. The file helpers report failure by printing a stack trace
 * and returning false or whatever was read, instead of throwing.
 */
package com.selmevia.util.lasdocbuilder.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class DataImportUtilities {
	// Members
	static Logger log = Logger.getLogger("com.talrabex.dataimport.DataImportUtilities");

	public static final String	IMPORT_CONF_SYSTEM_PROP	= "import.configuration";

	/**
	 * Default location of the import.properties file.
	 */
	public static final String	DEFAULT_CONF_URL		= "file:./import.properties";

	public static final String	TRANSFORM_1_PROP		= "import.transform1";

	public static final String	TRANSFORM_2_PROP		= "import.transform2";

	public static final String	LOGPREFIX				= "import.logdir";

	public static final String	USER_SERVER_PROP		= "import.userManager";

	public static final String	USERNAME_PROP			= "import.username";

	public static final String	PASSWORD_PROP			= "import.password";

	public static final String	CID_PROP				= "import.cid";

	public static final String	IID_PROP				= "import.iid";

	public static final String	VCID_PROP				= "import.vcid";

	public static final String	LINK_FIELD_PROP			= "import.linkField";

	public static final String	BATCH_SIZE_PROP			= "import.batchSize";

	public static final String	IMAGE_DIR				= "import.imagedir";

	public static final String	PTH						= "/";

	public static final int		MAX_FIELD_LENGTH		= 3000;

	// Properties on this system
	private static Properties	props					= new Properties();

	/**
	 * The argument is a URL string, such as DEFAULT_CONF_URL, not a plain path; the keys are
	 * loaded into the shared instance, so keys from an earlier call stay unless the new file
	 * overwrites them.
	 */
	public static Properties configure(String file) throws FileNotFoundException, IOException {
		try (InputStream in = new URL(file).openStream()) {
			props.load(in);
		}
		// log4j is configured only after loading, so the logging settings come from this same
		// properties set.
		PropertyConfigurator.configure(props);

		setDefaults();

		return props;
	}

	/**
	 * Encoding and I/O errors are swallowed, so on failure the caller gets whatever had been
	 * written so far, possibly an empty string.
	 */
	public static StringWriter prettyPrintXML(Node node) {
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter w = new StringWriter();
		try {
			XMLWriter writer = new XMLWriter(w, format);
			writer.write(node);
		}
		catch (UnsupportedEncodingException e) {
		}
		catch (IOException e) {
		}
		return w;
	}

	public static String removeInvalidXMLCharacters(String s) {
		StringBuilder out = new StringBuilder(); // Used to hold the output.
		int current; // Used to reference the current character.

		// The loop steps by code point, so a valid surrogate pair is kept as one character above
		// 0x10000, while a lone surrogate keeps its own value of 0xD800 to 0xDFFF and is dropped
		// by the range test.
		for (int i = 0; i < s.length(); i += Character.charCount(current)) {
			current = s.codePointAt(i); // NOTE: this is not i++

			// If the current is a valid character, append it to the output.
			if ((current == 0x9) || (current == 0xA) || (current == 0xD) || ((current >= 0x20) && (current <= 0xD7FF)) || ((current >= 0xE000) && (current <= 0xFFFD)) || ((current >= 0x10000) && (current <= 0x10FFFF))) {
				out.append(Character.toChars(current));
			}

		}

		return out.toString();
	}

	/**
	 * The result is true only if the write and the implicit close both succeed; an IOException
	 * from close, which runs after the return value is chosen, still ends in false.
	 */
	public static boolean writeDocument(Document document, File f) {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"))) {
			out.write(prettyPrintXML(document).toString());
			return true;
		}
		catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean writeFile(String content, File f) {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"))) {
			out.write(content);
			return true;
		}
		catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static StringBuffer readFile(String fn) {
		return readFile(new File(fn));
	}

	/**
	 * Every line, including the last one, gets "\r\n", so line endings become CRLF; a missing or
	 * unreadable file yields an empty or partly filled buffer.
	 */
	public static StringBuffer readFile(File fn) {
		StringBuffer sb = new StringBuffer();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fn), "UTF-8"))) {
			String inputLine;
			while ((inputLine = reader.readLine()) != null) {
				sb.append(inputLine + "\r\n");
			}
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * Replaces every occurrence in place, left to right; for example, "abab" with "b" replaced by
	 * "xy" gives "axyaxy".
	 */
	public static void replace(StringBuffer content, String val, String newval) {
		int pos = 0;
		// An empty pattern would match at every position, and an identical replacement would
		// change nothing, so both cases return at once.
		if (val.equals("") || val.equals(newval))
			return;
		// indexOf returns -1 when nothing is left, which is below any pos of zero or more, and
		// this ends the loop.
		while (content.indexOf(val, pos) >= pos) {
			pos = content.indexOf(val, pos);
			content.replace(pos, pos + val.length(), newval);
			// Skipping past the inserted text stops a replacement that contains the pattern, such
			// as "a" into "aa", from being matched again.
			pos += newval.length(); // advance to avoid infinite loop
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// n o n - s e l f - e x p l a n a t o r y d e f a u l t s
	//
	static void setDefaults() {
		try {
			System.setProperty("java.awt.headless", "true");

		}
		catch (Exception e) {
			logException(log, e);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// u t i l i t y m e t h o d s
	//
	/**
	 * WARNING: THIS WILL SWITCH PROPERTIES
	 * 
	 * @param props
	 */
	static void setProps(Properties props) {
		// Later configure calls load into the object passed here, and getProps returns it.
		DataImportUtilities.props = props;
	}

	/**
	 * This is the shared live object, not a copy, so changes made by a caller are seen by
	 * everyone.
	 */
	public static Properties getProps() {
		return props;
	}

	public static void logException(Logger logger, Exception e) {
		logException(logger, e, "");
	}

	public static void logException(Logger logger, Exception e, String msg) {
		logger.error(e);
		if (e.getCause() != null)
			log.debug(e.getCause().toString());
		// The msg is logged as an error only when it is non-empty, but it is always logged again
		// at info level below, even when empty.
		if (msg != null && !msg.equals(""))
			logger.error(msg);
		logger.info(e);
		if (e.getCause() != null)
			log.info(e.getCause().toString());
		logger.info(msg);
		StackTraceElement[] ste = e.getStackTrace();
		for (int i = 0; i < ste.length; i++)
			logger.error(ste[i].toString());
	}

	/*
	 * encrypt
	 * 
	 * MD5 hash, Base64 encoded, with each character shifted down by 40 and written as two digits
	 */
	public static synchronized String encrypt(String plaintext) {
		MessageDigest md = null;
		try {
			// The result is the MD5 digest of the ASCII bytes of plaintext, Base64 encoded and
			// written as decimal pairs; the method is synchronized, so calls run one at a time.
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			logException(log, e);
		}
		try {
			md.update(plaintext.getBytes("ASCII"));
		}
		catch (UnsupportedEncodingException e) {
			logException(log, e);
		}
		byte[] raw = md.digest();
		String hash = new String(Base64.getMimeEncoder().encode(raw), StandardCharsets.UTF_8);
		StringBuffer t = new StringBuffer();
		for (char c : hash.toCharArray()) {
			// Base64 characters run from '+' (43) to 'z' (122), so each one becomes a two-digit
			// value from 03 to 82; for example, 'A' (65) becomes "25".
			t.append(String.format("%02d", c - 40));
			log.trace(String.format("%02d", c - 40));
		}
		return t.toString();
	}
}
