// Stand-in (stubs/gms): the view of the stand-in map. A plain background with the markers drawn as
// dots, the open info window above its marker, and a layer of controls: view id 1, the zoom
// controls (bottom right), and view id 2, the my-location button (top right), both in one
// RelativeLayout. Dragging moves the camera; tapping a marker opens its info window, tapping
// elsewhere closes it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

class MapSurface extends FrameLayout {

    final GoogleMap map;
    final View zoomControls;
    final View myLocationButton;
    private View infoWindow;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float markerRadius;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    MapSurface(Context context) {
        super(context);
        setBackgroundColor(0xFFE8E4D8);
        setWillNotDraw(false);
        markerRadius = 8 * getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        markerPaint.setColor(0xFFD32F2F);
        outlinePaint.setColor(0xFFFFFFFF);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(markerRadius / 4);

        map = new GoogleMap(this);
        RelativeLayout controls = new RelativeLayout(context);
        ZoomControls zoom = new ZoomControls(context);
        zoom.setId(1);
        zoom.setOnZoomInClickListener(v -> zoomBy(1));
        zoom.setOnZoomOutClickListener(v -> zoomBy(-1));
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(zoom, zoomParams);
        ImageButton location = new ImageButton(context);
        location.setId(2);
        location.setImageResource(android.R.drawable.ic_menu_mylocation);
        location.setVisibility(GONE);
        RelativeLayout.LayoutParams locationParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(location, locationParams);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        zoomControls = zoom;
        myLocationButton = location;
    }

    private void zoomBy(float levels) {
        // The zoom buttons move the camera at once by a whole level, with no lower or upper bound;
        // the real zoom controls animate, and a real map keeps the zoom within its minimum and
        // maximum.
        map.moveCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom + levels));
    }

    void setInfoWindow(View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        if (window != null) {
            // The info window is added as a live child view, so clicks reach its own widgets; a
            // real map renders the window to an image and reports only a click on the whole
            // window.
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Marker marker = map.getInfoWindowMarker();
        if (infoWindow != null && marker != null) {
            PointF point = map.getProjection().toScreen(marker.getPosition());
            int width = infoWindow.getMeasuredWidth(), height = infoWindow.getMeasuredHeight();
            int windowLeft = (int) point.x - width / 2, windowBottom = (int) (point.y - 2 * markerRadius);
            infoWindow.layout(windowLeft, windowBottom - height, windowLeft + width, windowBottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible()) {
                PointF point = projection.toScreen(marker.getPosition());
                // Every visible marker is drawn as the same red dot with a white ring, where a
                // real map draws each marker's icon, by default a pin.
                canvas.drawCircle(point.x, point.y, markerRadius, markerPaint);
                canvas.drawCircle(point.x, point.y, markerRadius, outlinePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.hypot(x - downX, y - downY) > touchSlop;
                if (dragging) {
                    CameraPosition camera = map.getCameraPosition();
                    map.setCamera(new CameraPosition(map.getProjection().fromScreen(
                            getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY)), camera.zoom));
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraChanged();
                } else {
                    Marker tapped = markerAt(x, y);
                    if (tapped != null) {
                        // A tap only opens the info window; by default a real map also moves the
                        // camera so that the tapped marker is centred.
                        tapped.showInfoWindow();
                    } else {
                        map.hideInfoWindow();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        Marker nearest = null;
        double nearestDistance = 3 * markerRadius;
        for (Marker marker : map.getMarkers()) {
            PointF point = projection.toScreen(marker.getPosition());
            double distance = Math.hypot(point.x - x, point.y - y);
            if (marker.isVisible() && distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
