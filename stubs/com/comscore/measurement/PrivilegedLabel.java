// Stand-in for the analytics SDK's PrivilegedLabel: a label that any later label of the same name replaces.
package com.comscore.measurement;

public class PrivilegedLabel extends Label {
	public PrivilegedLabel(String name, String value, Boolean aggregate) {
		super(name, value, aggregate);
	}
}
