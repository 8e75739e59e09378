// Stands in for the Baidu search SDK class com.baidu.mapapi.search.route.BikingRouteLine.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteStep;

import java.util.List;

public class BikingRouteLine extends RouteLine<BikingRouteLine.BikingStep> {

	public static class BikingStep extends RouteStep {
		BikingStep(List<LatLng> wayPoints, int distance, int direction, String instructions, String entranceInstructions,
				String exitInstructions) {
			super(wayPoints, distance, direction, instructions, entranceInstructions, exitInstructions);
		}
	}

	BikingRouteLine(int distance, List<BikingStep> steps) {
		super(distance, steps);
	}
}
