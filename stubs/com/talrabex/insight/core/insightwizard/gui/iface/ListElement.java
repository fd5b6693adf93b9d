// Stand-in for the media library's list row interface: the object a list shows for a row.
package com.talrabex.insight.core.insightwizard.gui.iface;

public interface ListElement
{
	Object getListObject();

	void setListObject(Object listObject);
}
