/*
 * Layout with zoom-in and zoom-out buttons that animate a Baidu MapView one zoom step per click.
 * setMapView must come first, because clicks and refreshZoomButtonStatus throw
 * NullPointerException without it. setMapView also caches the map's zoom limits, and
 * refreshZoomButtonStatus compares a zoom level against those limits to enable or disable the
 * buttons.
 */
package com.elderix.mb.android.utils.bmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.elderix.mb.android.R;

public class ZoomControlView extends RelativeLayout implements View.OnClickListener {
	private MapView mapView;
	private Button zoomOutButton;
	private Button zoomInButton;
	private float maxZoom;
	private float minZoom;

	public ZoomControlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * setAlpha needs API level 11, which this annotation declares.
	 */
	@TargetApi(11)
	private void initViews() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.zoom_controls_layout, null);
		zoomInButton = (Button) view.findViewById(R.id.zoomin);
		zoomOutButton = (Button) view.findViewById(R.id.zoomout);

		zoomInButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
		
		zoomInButton.setAlpha(0.5f);
		zoomOutButton.setAlpha(0.5f);

		addView(view);
	}

	@Override
	public void onClick(View v) {
		if (mapView == null) {
			throw new NullPointerException("you can call setMapView(MapView mapView) at first");
		}
		switch (v.getId()) {
		case R.id.zoomin: {
			MapStatusUpdate u = MapStatusUpdateFactory.zoomIn();
			mapView.getMap().animateMapStatus(u);
			break;
		}
		case R.id.zoomout: {
			MapStatusUpdate u = MapStatusUpdateFactory.zoomOut();
			mapView.getMap().animateMapStatus(u);
			break;
		}
		default:
			break;
		}
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
		maxZoom = mapView.getMap().getMaxZoomLevel();
		minZoom = mapView.getMap().getMinZoomLevel();
	}

	public void refreshZoomButtonStatus(int zoom) {
		if (mapView == null) {
			throw new NullPointerException("you can call setMapView(MapView mapView) at first");
		}
		// With limits 3 and 21, zoom 10 enables both buttons, 21 disables zoom-in and 3 disables
		// zoom-out. A value outside the range, such as 22, changes nothing, and a disabled button
		// is re-enabled only by a level strictly between the limits.
		if (zoom > minZoom && zoom < maxZoom) {
			if (!zoomOutButton.isEnabled()) {
				zoomOutButton.setEnabled(true);
			}
			if (!zoomInButton.isEnabled()) {
				zoomInButton.setEnabled(true);
			}
		} else if (zoom == minZoom) {
			zoomOutButton.setEnabled(false);
		} else if (zoom == maxZoom) {
			zoomInButton.setEnabled(false);
		}
	}
}
