package com.comscore.measurement;

import java.util.ArrayList;

/**
 * @brief Base interface of a measurement that will be used to generate requests.
 */
public interface MeasurementInterface {

	/**
	 * Retrieves all label instances containing the specified name.
	 * @param name  The label name of interest.
	 * @return      The list of labels that use the specified name.
	 */
	ArrayList<Label> getLabel(String name);

	/**
	 * True when at least one label carries this name.
	 */
	Boolean hasLabel(String name);

	/**
	 * @brief Packages the measurement.
	 *
	 * Processes the labels of the measurement into a single string.
	 *
	 * @return String package of the measurement.
	 */
	String pack();

	/**
	 * @brief Updates the value of a label.
	 *
	 * If the label doesn't exist, it will be created.
	 *
	 * @param name    Name of the label to update.
	 * @param value   The new value to be assigned to the existing label.
	 */
	void setLabel(String name, String value);

	/**
	 * With aggregate true, every label of that name is removed before the new one is added.
	 */
	void setLabel(String name, String value, Boolean aggregate);
}
