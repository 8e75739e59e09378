// Stands in for the Baidu search SDK class com.baidu.mapapi.search.route.DrivingRouteLine.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class DrivingRouteLine extends RouteLine<DrivingRouteLine.DrivingStep> {

	public static class DrivingStep extends RouteStep {
		DrivingStep(List<LatLng> wayPoints, int distance, int direction, String instructions, String entranceInstructions,
				String exitInstructions) {
			super(wayPoints, distance, direction, instructions, entranceInstructions, exitInstructions);
		}
	}

	DrivingRouteLine(int distance, List<DrivingStep> steps) {
		super(distance, steps);
	}
}
