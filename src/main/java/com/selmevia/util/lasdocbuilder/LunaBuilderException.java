/*
 * Checked exception holding only a message; writeTemplate and main declare it.
 */
package com.selmevia.util.lasdocbuilder;

public class LunaBuilderException extends Exception
{
	public LunaBuilderException (String msg) {
		super(msg);
	}
}
