/*
 * Carries the data passed with an event notification: the event, an optional event type, a
 * creation time in Unix time, a cancel flag and a map of string details.
 */
package com.comscore.events;

import com.comscore.metrics.EventType;
import com.comscore.utils.Date;

import java.util.HashMap;

public class EventArgs {
	/**
	 * @brief Encapsulates information about the event that triggered the notification.
	 */
	public Event        event;
	public EventType    eventType;
	public long         created;
	public Boolean      cancel;
	public HashMap<String, String> details;

	public EventArgs() {
		// Nothing to do.
	}

	public EventArgs(Event event) {
		this(event, new HashMap<String, String>());
	}

	public EventArgs(Event event, HashMap<String, String> details) {
		this.event   = event;
		this.created = Date.getInstance().unixTime();
		// Starts true, and cancelEvent sets it to false, so true means the event has not been
		// cancelled.
		this.cancel  = true;
		this.details = details;
	}

	public EventArgs(EventType eventType, Event event, HashMap<String, String> details) {
		this(event, details);
		this.eventType = eventType;
	}

	public void cancelEvent() {
		this.cancel = false;
	}
}
