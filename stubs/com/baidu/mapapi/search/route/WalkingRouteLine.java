// Stands in for the Baidu search SDK class com.baidu.mapapi.search.route.WalkingRouteLine.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class WalkingRouteLine extends RouteLine<WalkingRouteLine.WalkingStep> {

	public static class WalkingStep extends RouteStep {
		WalkingStep(List<LatLng> wayPoints, int distance, int direction, String instructions, String entranceInstructions,
				String exitInstructions) {
			super(wayPoints, distance, direction, instructions, entranceInstructions, exitInstructions);
		}
	}

	WalkingRouteLine(int distance, List<WalkingStep> steps) {
		super(distance, steps);
	}
}
