// Stand-in for the analytics SDK's Label: one name and value of a measurement.
package com.comscore.measurement;

import android.net.Uri;

public class Label {
	public String name;
	public String value;
	public Boolean aggregate;

	public Label(String name, String value, Boolean aggregate) {
		this.name = name;
		this.value = value;
		this.aggregate = aggregate;
	}

	/** The label as a query-string part, "&name=value", both encoded. */
	public String pack() {
		return "&" + Uri.encode(name) + "=" + Uri.encode(value);
	}
}
