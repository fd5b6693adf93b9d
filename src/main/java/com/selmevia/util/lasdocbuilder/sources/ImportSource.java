/*
 * Interface for a record source that is given command-line Options and a parsed CommandLine, then
 * processes records into an LUNADocumentBuilder.
 */
package com.selmevia.util.lasdocbuilder.sources;

import com.selmevia.util.lasdocbuilder.LUNADocumentBuilder;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public interface ImportSource {
	boolean init(Options options);
	void init(CommandLine line);
	boolean processRecords(LUNADocumentBuilder ldh);
}
