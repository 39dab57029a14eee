/*
 * Keeps a single process-wide first-in, first-out queue of requests and sends them one at a time.
 * Enqueuing a request starts a send only when it is the sole entry, and each dequeue removes the
 * head and sends the next one. Request calls dequeue when a send finishes or no connection is
 * found. Aggregate measurements are never queued; their labels are held and copied onto the next
 * ordinary measurement.
 */
package com.comscore.utils;

import com.comscore.applications.AggregateMeasurement;
import com.comscore.measurement.Label;
import com.comscore.measurement.Measurement;
import com.comscore.metrics.Request;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Queue extends ConcurrentLinkedQueue<Request> {
	private static final long serialVersionUID = 1L;
	private static Queue instance = null;

	private Request last;
	private AggregateMeasurement aggr = null;

	private Queue() {
	}

	private void engage() {
		// Only the first entry in an empty queue starts a send, because otherwise a request is
		// already in flight and its dequeue drives the next send.
		if (this.size() == 1) {
			process();
		}
	}

	public static Queue getInstance() {
		if (Queue.instance == null) {
			Queue.instance = new Queue();
		}

		return Queue.instance;
	}

	public Request dequeue() {
		if (this.size() > 0 ) {
			// Keeps the removed request so getLast can still return it after it leaves the queue.
			this.last = super.poll();
			process();

			return this.last;
		}

		return null;
	}

	public void enqueue(Measurement measurement) {
		if (measurement instanceof AggregateMeasurement) {
			// Handle aggregate labels
			if (this.aggr == null) {
				this.aggr = (AggregateMeasurement)measurement;
				this.aggr.formatLists();
			} else {
				// Aggregation data already exists; add new labels to existing set.
				this.aggr.aggregateLabels(((AggregateMeasurement)measurement).getAggregateLabels());
			}
		} else {
			// Measurement not an aggregate; apply aggregate labels to the request here
			if (this.aggr != null) {
				for (Label label : this.aggr.getAggregateLabels()) {
					measurement.setLabel(label);
				}
				
				// Aggregate labels are applied only once
				this.aggr = null;
			}
			
			enqueue(new Request(measurement));
		}
	}

	public void enqueue(Request request) {
		this.add(request);
		engage();
	}

	public Request getLast() {
		return last;
	}

	public Request peek() {
		if (size() > 0) {
			return super.peek();
		}

		return null;
	}

	public void process() {
		Request request = peek();

		if (request != null) {
			request.send();
		}
	}
}
