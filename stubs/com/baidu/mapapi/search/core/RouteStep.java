// Stands in for the Baidu search SDK class com.baidu.mapapi.search.core.RouteStep: one stretch of a
// planned route.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class RouteStep {
	private final List<LatLng> wayPoints;
	private final int distance;
	private final int direction;
	private final String instructions;
	private final String entranceInstructions;
	private final String exitInstructions;

	protected RouteStep(List<LatLng> wayPoints, int distance, int direction, String instructions,
			String entranceInstructions, String exitInstructions) {
		this.wayPoints = wayPoints;
		this.distance = distance;
		this.direction = direction;
		this.instructions = instructions;
		this.entranceInstructions = entranceInstructions;
		this.exitInstructions = exitInstructions;
	}

	/** The stretch's geometry, beginning at its start. */
	public List<LatLng> getWayPoints() {
		return wayPoints;
	}

	/** Length in metres. */
	public int getDistance() {
		return distance;
	}

	/** Heading at the start in degrees clockwise from north. */
	public int getDirection() {
		return direction;
	}

	public String getInstructions() {
		return instructions;
	}

	public String getEntranceInstructions() {
		return entranceInstructions;
	}

	public String getExitInstructions() {
		return exitInstructions;
	}
}
