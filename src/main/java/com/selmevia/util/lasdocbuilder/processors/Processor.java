/*
 * Declares what a file processor offers: processFile handles one file (its flag asks for the
 * source to be uploaded), and the getters return the resulting metadata elements, a thumbnail,
 * eight sized elements, a details map and the generated media results, alongside the file
 * extensions it accepts.
 */
package com.selmevia.util.lasdocbuilder.processors;

import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;

import java.util.Map;
import java.util.Vector;

import org.dom4j.Element;

public interface Processor {
	public abstract boolean processFile(boolean uploadSource)
			throws Exception;

	public abstract Vector<Element> getMetadata();

	public abstract Element getThumbnail();

	public abstract Element getSize1();

	public abstract Element getSize2();

	public abstract Element getSize3();

	public abstract Element getSize4();

	public abstract Element getSize5();

	public abstract Element getSize6();

	public abstract Element getSize7();

	public abstract Element getSize8();

	public abstract Vector<String> getSupportedExtensions();

	public abstract Map<String, String> getMediaDetails();
	
	public abstract ProcessedMediaResults getGeneratedMediaResults();
	
	/**
	 * Replaces the accepted extensions with the given ones, while the no-argument form below
	 * leaves the list empty.
	 */
	public abstract void resetFileExtensions(String[] fileExtensions);
	
	public abstract void resetFileExtensions();
}
