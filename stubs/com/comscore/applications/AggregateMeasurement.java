// Stand-in for the analytics SDK's AggregateMeasurement: never sent itself; its aggregate labels are held and
// merged until the next plain measurement carries them.
package com.comscore.applications;

import com.comscore.measurement.Label;
import com.comscore.measurement.Measurement;

import java.util.ArrayList;

public class AggregateMeasurement extends Measurement {
	/** Keeps only the aggregate labels: the others belong to this measurement, which is never sent. */
	public void formatLists() {
		labels = getAggregateLabels();
	}

	public ArrayList<Label> getAggregateLabels() {
		ArrayList<Label> aggregate = new ArrayList<Label>();

		for (Label label : labels) {
			if (label.aggregate) aggregate.add(label);
		}

		return aggregate;
	}

	/** A later label replaces a held one of the same name. */
	public void aggregateLabels(ArrayList<Label> more) {
		for (Label label : more) setLabel(label);
	}
}
