// Stand-in for the analytics SDK's Event: the event an EventArgs tells of.
package com.comscore.events;

public class Event {
}
