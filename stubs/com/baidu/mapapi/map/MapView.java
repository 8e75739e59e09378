// Stands in for the Baidu map SDK class com.baidu.mapapi.map.MapView: a view (usable in layouts)
// that owns a BaiduMap and draws its overlays on a plain background (no map tiles) in Web-Mercator
// projection. Dragging pans the map; a tap goes to the info window or to the marker under it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Keeps a BaiduMap's status and overlays and draws its lines, dots, markers, location layer and
 * info window in Web-Mercator projection on a flat background colour. It turns a one-finger drag
 * into a pan and a tap into an info-window or marker click. Unlike the SDK's MapView, this stub
 * loads and draws no map tiles. It also reads only a single pointer, so there is no pinch zoom or
 * rotate gesture.
 */
public class MapView extends FrameLayout {
	private static final int NORMAL_BACKGROUND = 0xFFF2EFE9;
	private static final int SATELLITE_BACKGROUND = 0xFF3A4632;
	private static final int LOCATION_COLOR = 0xFF2A7FFF;

	private final BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean laidOut;
	private float downX, downY;
	private MapStatus downStatus;
	private boolean panning;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		map = new BaiduMap(this);
	}

	/** The same map every time. */
	public BaiduMap getMap() {
		return map;
	}

	/** This map has no zoom buttons of its own. */
	public void showZoomControls(boolean show) {
	}

	/**
	 * The lifecycle methods here (onResume, onPause, onDestroy) have empty bodies and do nothing.
	 * In the SDK's MapView, these calls resume, pause and release the map's rendering, and the app
	 * must forward them from its activity.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!laidOut) {
			laidOut = true;
			map.onFirstLayout();
		}
	}

	/** The view width, or the screen width before the view has a size. */
	int mapWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int mapHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	/** Web-Mercator x in pixels of a world 256·2^zoom pixels wide. */
	static double worldX(double longitude, double zoom) {
		return (longitude + 180) / 360 * 256 * Math.pow(2, zoom);
	}

	static double worldY(double latitude, double zoom) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
	}

	/** Screen position of a point for the status on a view of that size; rotation is counter-clockwise. */
	static void toScreen(LatLng p, MapStatus s, int width, int height, float[] out) {
		double dx = worldX(p.longitude, s.zoom) - worldX(s.target.longitude, s.zoom);
		double dy = worldY(p.latitude, s.zoom) - worldY(s.target.latitude, s.zoom);
		double r = Math.toRadians(s.rotate);
		out[0] = (float) (width / 2.0 + dx * Math.cos(r) + dy * Math.sin(r));
		out[1] = (float) (height / 2.0 - dx * Math.sin(r) + dy * Math.cos(r));
	}

	static LatLng fromScreen(float x, float y, MapStatus s, int width, int height) {
		double sx = x - width / 2.0, sy = y - height / 2.0, r = Math.toRadians(s.rotate);
		double size = 256 * Math.pow(2, s.zoom);
		double wx = worldX(s.target.longitude, s.zoom) + sx * Math.cos(r) - sy * Math.sin(r);
		double wy = worldY(s.target.latitude, s.zoom) + sx * Math.sin(r) + sy * Math.cos(r);
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new LatLng(lat, wx / size * 360 - 180);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawMap(canvas, getWidth(), getHeight());
	}

	Bitmap drawToBitmap() {
		int width = Math.max(1, getWidth()), height = Math.max(1, getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawMap(new Canvas(bitmap), width, height);
		return bitmap;
	}

	private void drawMap(Canvas canvas, int width, int height) {
		MapStatus s = map.mapStatus;
		float[] xy = new float[2];
		canvas.drawColor(map.mapType == BaiduMap.MAP_TYPE_SATELLITE ? SATELLITE_BACKGROUND : NORMAL_BACKGROUND);
		for (Overlay o : map.overlaysInDrawingOrder()) {
			if (o instanceof Polyline) {
				Polyline line = (Polyline) o;
				Path path = new Path();
				for (int i = 0; i < line.points.size(); i++) {
					toScreen(line.points.get(i), s, width, height, xy);
					if (i == 0)
						path.moveTo(xy[0], xy[1]);
					else
						path.lineTo(xy[0], xy[1]);
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(line.width);
				paint.setColor(line.color);
				paint.setPathEffect(line.dottedLine ? new DashPathEffect(new float[] { line.width * 2, line.width * 2 }, 0) : null);
				canvas.drawPath(path, paint);
				paint.setPathEffect(null);
			} else if (o instanceof Dot) {
				Dot dot = (Dot) o;
				toScreen(dot.center, s, width, height, xy);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(dot.color);
				canvas.drawCircle(xy[0], xy[1], dot.radius, paint);
			} else if (o instanceof Marker) {
				Marker m = (Marker) o;
				toScreen(m.position, s, width, height, xy);
				drawIcon(canvas, m.icon, xy[0], xy[1], m.anchorX, m.anchorY, m.rotate);
			}
		}
		MyLocationData location = map.myLocationData;
		if (map.myLocationEnabled && location != null) {
			toScreen(new LatLng(location.latitude, location.longitude), s, width, height, xy);
			double metresPerPixel = Math.cos(Math.toRadians(location.latitude)) * 2 * Math.PI * Places.EARTH_RADIUS
					/ (256 * Math.pow(2, s.zoom));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(LOCATION_COLOR & 0x33FFFFFF);
			canvas.drawCircle(xy[0], xy[1], (float) (location.accuracy / metresPerPixel), paint);
			MyLocationConfiguration config = map.myLocationConfiguration;
			if (config != null && config.customMarker != null) {
				drawIcon(canvas, config.customMarker, xy[0], xy[1], 0.5f, 0.5f, 0);
			} else {
				paint.setColor(LOCATION_COLOR);
				canvas.drawCircle(xy[0], xy[1], dp(6), paint);
			}
			if (config != null && config.enableDirection) {
				double d = Math.toRadians(location.direction - s.rotate);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(dp(2));
				paint.setColor(LOCATION_COLOR);
				canvas.drawLine(xy[0], xy[1], xy[0] + (float) (Math.sin(d) * dp(16)), xy[1] - (float) (Math.cos(d) * dp(16)), paint);
			}
		}
		InfoWindow window = map.infoWindow;
		if (window != null) {
			toScreen(window.position, s, width, height, xy);
			drawIcon(canvas, window.bitmapDescriptor, xy[0], xy[1] + window.yOffset, 0.5f, 1f, 0);
		}
	}

	/** Draws the icon with its anchor at (x, y); without an image, a red dot. */
	private void drawIcon(Canvas canvas, BitmapDescriptor icon, float x, float y, float anchorX, float anchorY, float rotate) {
		Bitmap bitmap = icon == null ? null : icon.getBitmap(getResources());
		if (bitmap == null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFE53935);
			canvas.drawCircle(x, y, dp(6), paint);
			return;
		}
		canvas.save();
		canvas.translate(x, y);
		canvas.rotate(-rotate);
		canvas.drawBitmap(bitmap, -anchorX * bitmap.getWidth(), -anchorY * bitmap.getHeight(), paint);
		canvas.restore();
	}

	/** Whether (x, y) lies on the icon anchored at (ax, ay); without an image, near the point. */
	private boolean hits(BitmapDescriptor icon, float ax, float ay, float anchorX, float anchorY, float x, float y) {
		Bitmap bitmap = icon == null ? null : icon.getBitmap(getResources());
		if (bitmap == null)
			return Math.hypot(x - ax, y - ay) <= dp(12);
		float left = ax - anchorX * bitmap.getWidth(), top = ay - anchorY * bitmap.getHeight();
		return x >= left && x <= left + bitmap.getWidth() && y >= top && y <= top + bitmap.getHeight();
	}

	private float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		BaiduMap.OnMapTouchListener touchListener = map.mapTouchListener;
		if (touchListener != null)
			touchListener.onTouch(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downStatus = map.mapStatus;
			panning = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downStatus == null)
				break;
			float dx = event.getX() - downX, dy = event.getY() - downY;
			if (!panning && Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				panning = true;
				map.notifyStatusChange(BaiduMap.STATUS_CHANGE_START);
			}
			if (panning) {
				int width = mapWidth(), height = mapHeight();
				LatLng target = fromScreen(width / 2f - dx, height / 2f - dy, downStatus, width, height);
				map.moveTo(new MapStatus(downStatus.rotate, target, downStatus.zoom));
				map.notifyStatusChange(BaiduMap.STATUS_CHANGE);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (panning)
				map.notifyStatusChange(BaiduMap.STATUS_CHANGE_FINISH);
			else if (downStatus != null)
				tap(event.getX(), event.getY());
			downStatus = null;
			panning = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (panning)
				map.notifyStatusChange(BaiduMap.STATUS_CHANGE_FINISH);
			downStatus = null;
			panning = false;
			break;
		}
		return true;
	}

	/** A tap on the info window calls its listener; otherwise the topmost marker hit goes to the marker listener. */
	private void tap(float x, float y) {
		MapStatus s = map.mapStatus;
		int width = mapWidth(), height = mapHeight();
		float[] xy = new float[2];
		InfoWindow window = map.infoWindow;
		if (window != null) {
			toScreen(window.position, s, width, height, xy);
			if (hits(window.bitmapDescriptor, xy[0], xy[1] + window.yOffset, 0.5f, 1f, x, y)) {
				if (window.listener != null)
					window.listener.onInfoWindowClick();
				return;
			}
		}
		BaiduMap.OnMarkerClickListener markerListener = map.markerClickListener;
		if (markerListener == null)
			return;
		List<Overlay> overlays = map.overlaysInDrawingOrder();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof Marker) {
				Marker m = (Marker) overlays.get(i);
				toScreen(m.position, s, width, height, xy);
				if (hits(m.icon, xy[0], xy[1], m.anchorX, m.anchorY, x, y)) {
					markerListener.onMarkerClick(m);
					return;
				}
			}
		}
	}
}
