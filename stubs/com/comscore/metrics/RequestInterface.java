// Stand-in for the analytics SDK's RequestInterface: a request the queue sends.
package com.comscore.metrics;

public interface RequestInterface {
	void send();
}
