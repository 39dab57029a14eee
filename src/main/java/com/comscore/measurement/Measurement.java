package com.comscore.measurement;

import com.comscore.events.EventArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @brief Represents a base measurement that the user can interact with.
 *
 * Contains labels and other properties that generate the request to send to comScore servers.
 */
public class Measurement implements MeasurementInterface {
	protected ArrayList<Label> labels;

	public Measurement() {
		labels = new ArrayList<Label>();
	}

	public Measurement(@SuppressWarnings("unused") EventArgs e) {
		// Nothing else to do.
		this();
	}

	/**
	 * @brief Creates an instance of Measurement with a set of labels.
	 * @param table  Initial set of labels and values.
	 */
	public Measurement(Map<String, String> table) {
		// Must run first so the label list exists before setLabel adds to it.
		this();

		for (Map.Entry<String, String> label : table.entrySet()) {
			setLabel(label.getKey(), label.getValue());
        }
	}

	/**
	 * @brief Appends a label at the end of the label collection,
	 * unless a label with the same name already exists.
	 *
	 * @param label   The label to append.
	 */
	protected void appendLabel(Label label) {
		// The first label with a given name wins; a later one with the same name is dropped.
		if (retrieveLabel(label.name).size() == 0) this.labels.add(label);
	}

	protected void appendLabel(String name, String value, Boolean aggregate, Boolean privileged) {
		if (privileged) appendLabel(new PrivilegedLabel(name, value, aggregate));
		else appendLabel(new Label(name, value, aggregate));
	}

	protected Boolean compareLabel(String name, long value) {
		// The number is compared as its decimal text, so 42 matches "42".
		return compareLabel(name, Long.toString(value));
	}

	/**
	 * Only the first label with that name is compared; no match gives false.
	 */
	protected Boolean compareLabel(String name, String value) {
		List<Label> labels = retrieveLabel(name);

		if (labels.size() > 0) return labels.get(0).value.equals(value);
		else                   return false;
	}

	/**
	 * Retrieves all label instances containing the specified name.
	 * @param name  The label name of interest.
	 * @return      The list of labels that use the specified name.
	 */
	public ArrayList<Label> getLabel(String name) {
		// The cast holds only while retrieveLabel returns an ArrayList, which it builds for every
		// call.
		return (ArrayList<Label>)retrieveLabel(name);
	}

	public Boolean hasLabel(String name) {
		return !retrieveLabel(name).isEmpty();
	}

	/**
	 * @brief Packages the measurement.
	 *
	 * Concatenates the packed form of every label into a single string.
	 *
	 * @return String package of the measurement.
	 */
	public String pack() {
		// An empty label list packs to "".
		String result = "";

		for (Label label : this.labels) result = result.concat(label.pack());

		return result;
	}

	/**
	 * Matching PrivilegedLabel instances are always removed; other matches go only when the call
	 * is privileged or aggregate.
	 */
	protected void removeLabel(String name, Boolean aggregate, Boolean privileged) {
		// Iterates over the copy from retrieveLabel, so removing from labels here does not disturb
		// the loop.
		for (Label label : retrieveLabel(name)) {
			if ((label instanceof PrivilegedLabel) ||
				privileged ||
				aggregate) this.labels.remove(label);
		}
	}

	protected List<Label> retrieveLabel(String name) {
		List<Label> list = new ArrayList<Label>();

		for (Label l : this.labels) {
			if (l.name.equals(name)) list.add(l);
		}

		return list;
	}

	/**
	 * @brief Sets a label.
	 *
	 * Removes removable labels with the same name, then appends the given label
	 * if no label with that name remains.
	 *
	 * @param label   The label to set.
	 */
	public void setLabel(Label label) {
		// Removal runs before append, because appendLabel skips any name still present.
		removeLabel(label.name, label.aggregate, label instanceof PrivilegedLabel);
		appendLabel(label);
	}

	public void setLabel(String name, String value) {
		setLabel(name, value, false);
	}

	public void setLabel(String name, String value, Boolean aggregate) {
		removeLabel(name, aggregate, false);
		appendLabel(name, value, aggregate, false);
	}

	protected void setLabel(String name, String value, Boolean aggregate, Boolean privileged) {
		removeLabel(name, aggregate, privileged);
		appendLabel(name, value, aggregate, privileged);
	}
}
