// Stands in for the Baidu search SDK class com.baidu.mapapi.search.core.RouteLine: a planned route
// made of steps.
package com.baidu.mapapi.search.core;

import java.util.List;

public class RouteLine<T extends RouteStep> {
	private final int distance;
	private final List<T> steps;

	protected RouteLine(int distance, List<T> steps) {
		this.distance = distance;
		this.steps = steps;
	}

	/** Length in metres. */
	public int getDistance() {
		return distance;
	}

	public List<T> getAllStep() {
		return steps;
	}
}
