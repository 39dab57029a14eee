package com.comscore.metrics;

/**
 * @brief Enumeration of event types accepted by comScore classes.
*/
public enum EventType {
    /**
     * @brief The Event marks a view.
     */
    View,

    /**
     * @brief The Event marks the content as hidden.
     */
    Hidden;
}
