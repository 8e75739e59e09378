// Stands in for the Baidu search SDK class com.baidu.mapapi.search.route.RoutePlanSearch. Each
// request is answered once, on the main thread, with one route: a single straight step from the
// start node to the end node, its length the great-circle distance in metres.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the SDK, which asks Baidu's route service over the network and can answer with an error
 * and no route, this stub never sets an error and always returns true, and it has no transit,
 * mass-transit or destroy calls.
 */
public class RoutePlanSearch {
	private static final String ENTRANCE = "起点";
	private static final String EXIT = "终点";

	private volatile OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean bikingSearch(BikingRoutePlanOption option) {
		final BikingRouteResult result = new BikingRouteResult();
		Leg leg = new Leg(option.from, option.to, "骑行");
		BikingRouteLine.BikingStep step = new BikingRouteLine.BikingStep(leg.wayPoints, leg.distance, leg.direction,
				leg.instructions, ENTRANCE, EXIT);
		result.routeLines = Collections.singletonList(new BikingRouteLine(leg.distance, Collections.singletonList(step)));
		Places.post(new Runnable() {
			@Override
			public void run() {
				OnGetRoutePlanResultListener l = listener;
				if (l != null)
					l.onGetBikingRouteResult(result);
			}
		});
		return true;
	}

	public boolean walkingSearch(WalkingRoutePlanOption option) {
		final WalkingRouteResult result = new WalkingRouteResult();
		Leg leg = new Leg(option.from, option.to, "步行");
		WalkingRouteLine.WalkingStep step = new WalkingRouteLine.WalkingStep(leg.wayPoints, leg.distance, leg.direction,
				leg.instructions, ENTRANCE, EXIT);
		result.routeLines = Collections.singletonList(new WalkingRouteLine(leg.distance, Collections.singletonList(step)));
		Places.post(new Runnable() {
			@Override
			public void run() {
				OnGetRoutePlanResultListener l = listener;
				if (l != null)
					l.onGetWalkingRouteResult(result);
			}
		});
		return true;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result = new DrivingRouteResult();
		Leg leg = new Leg(option.from, option.to, "行驶");
		DrivingRouteLine.DrivingStep step = new DrivingRouteLine.DrivingStep(leg.wayPoints, leg.distance, leg.direction,
				leg.instructions, ENTRANCE, EXIT);
		result.routeLines = Collections.singletonList(new DrivingRouteLine(leg.distance, Collections.singletonList(step)));
		Places.post(new Runnable() {
			@Override
			public void run() {
				OnGetRoutePlanResultListener l = listener;
				if (l != null)
					l.onGetDrivingRouteResult(result);
			}
		});
		return true;
	}

	/** The straight way between two nodes, with a text such as 从起点向东北方向出发,骑行1.2公里,到达终点. */
	private static final class Leg {
		final List<LatLng> wayPoints = new ArrayList<LatLng>();
		final int distance;
		final int direction;
		final String instructions;

		Leg(PlanNode from, PlanNode to, String verb) {
			LatLng a = from.getLocation(), b = to.getLocation();
			wayPoints.add(a);
			wayPoints.add(b);
			distance = (int) Math.round(Places.distance(a.latitude, a.longitude, b.latitude, b.longitude));
			double bearing = Places.bearing(a.latitude, a.longitude, b.latitude, b.longitude);
			direction = (int) Math.round(bearing) % 360;
			String length = distance < 1000 ? distance + "米" : String.format(Locale.ROOT, "%.1f公里", distance / 1000.0);
			instructions = "从" + ENTRANCE + "向" + Places.direction(bearing) + "方向出发," + verb + length + ",到达" + EXIT;
		}
	}
}
