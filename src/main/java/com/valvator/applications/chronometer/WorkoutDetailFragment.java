/*
 * Shows one recorded route on a MapView together with its minimum and maximum speed and altitude,
 * all taken from the fragment arguments. onActivityCreated reads the points and figures and
 * converts them to feet when AppPreferences is not metric. The map is fetched asynchronously in
 * onCreateView, and that ready callback draws the route with showTheRoute. The MapView lifecycle
 * calls are forwarded from the fragment's onCreateView, onResume, onPause and onDestroyView.
 * mGoogleMap is cleared in onPause and fetched again in onResume, and the map-type spinner acts
 * only while it is set.
 */
package com.valvator.applications.chronometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDetailFragment extends ShareableFragment implements AdapterView.OnItemSelectedListener {
    private View root;
    /**
     * Route points in order; the first and last get the markers.
     */
    private ArrayList<LatLng> listLatLng;
    private String start, end;
    /**
     * Raw figures from the arguments, shown rounded to two decimals, in feet when the distance
     * setting is not metric.
     */
    private double minSpeed, maxSpeed, maxAltitude, minAltitude;

    private TextView altitudeMaxTextView;
    private TextView altitudeMinTextView;
    private TextView speedMaxTextView;
    private TextView speedMinTextView;

    private TextView altitudeMaxUnit;
    private TextView altitudeMinUnit;
    private TextView speedMaxUnit;
    private TextView speedMinUnit;

    private MapView mMapView;
    /**
     * Null until a ready callback arrives and again after onPause; onItemSelected checks it.
     */
    private GoogleMap mGoogleMap;
    private Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Workout", "onCreateView");
        root = inflater.inflate(R.layout.workout_detail_fragment, container, false);
        altitudeMaxTextView = (TextView) root.findViewById(R.id.workout_altitudeMaxTextView);
        altitudeMinTextView = (TextView) root.findViewById(R.id.workout_altitudeMinTextView);
        speedMaxTextView = (TextView) root.findViewById(R.id.workout_speedMaxTextView);
        speedMinTextView = (TextView) root.findViewById(R.id.workout_speedMinTextView);

        altitudeMaxUnit = (TextView) root.findViewById(R.id.workout_altitudeMaxUnit);
        altitudeMinUnit = (TextView) root.findViewById(R.id.workout_altitudeMinUnit);
        speedMaxUnit = (TextView) root.findViewById(R.id.workout_speedMaxUnit);
        speedMinUnit = (TextView) root.findViewById(R.id.workout_speedMinUnit);

        mMapView = (MapView) root.findViewById(R.id.mapView);
        // MapView needs the hosting fragment to forward its lifecycle, and onCreate must come
        // first.
        mMapView.onCreate(savedInstanceState);

        // Also resumed at creation, before the fragment's own onResume runs.
        mMapView.onResume();
        spinner = (Spinner) root.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        // Entry order must match the positions handled in onItemSelected: 0 normal, 1 satellite, 2
        // terrain.
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.txt_normal));
        list.add(getResources().getString(R.string.txt_satellite));
        list.add(getResources().getString(R.string.txt_terrain));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Initialisation failures are printed and otherwise ignored.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The route is drawn only from this first ready callback; showTheRoute reads listLatLng,
        // which onActivityCreated fills from the arguments.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                showTheRoute();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        Log.d("Workout", "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d("Workout", "onResume");
        // The back button is hidden each time the screen resumes.
        setBackButtonVisible(false);

        super.onResume();
        mMapView.onResume();
        // Only restores mGoogleMap after a pause; the route is not redrawn here.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
            }
        });
    }

    @Override
    public void onPause() {
        Log.d("Workout", "onPause");
        super.onPause();
        mMapView.onPause();
        // onItemSelected checks for null, so spinner changes while paused do nothing.
        mGoogleMap = null;
    }

    @Override
    public void onDestroyView() {
        // Releases the map view before the fragment's view goes away.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    protected View getRoot() {
        return root;
    }

    @Override
    protected List<com.valvator.applications.chronometer.GPSTracking.LocationRecord> getShareGPSRecoreding() {
        // Both share hooks return null; getRoot is the only one of the three that returns content.
        return null;
    }

    @Override
    protected Object getShareRecording() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("Workout", "onActivityCreated");
        Bundle bundle = getArguments();
        if (bundle!=null) {
            // Keys are "points" for the route, "start", "end", and four min/max doubles; a missing
            // double reads as 0.0.
            listLatLng = bundle.getParcelableArrayList("points");
            start = bundle.getString("start");
            end = bundle.getString("end");
            minSpeed = bundle.getDouble("minspeed");
            maxSpeed = bundle.getDouble("maxspeed");
            maxAltitude = bundle.getDouble("maxaltitude");
            minAltitude  = bundle.getDouble("minaltitude");
            // Values are treated as metres and multiplied by 3.280839895 feet per metre. Example:
            // 100.0 gives 32808.39895, rounded to 32808 and shown as 328.08.
            if (!AppPreferences.isMetricDistance()) {
                speedMinTextView.setText(new String("" + Math.round(minSpeed * 100 * 3.280839895) / 100.0));
                speedMaxTextView.setText(new String("" + Math.round(maxSpeed * 100 * 3.280839895) / 100.0));
                altitudeMaxTextView.setText(new String("" + Math.round(maxAltitude * 100 * 3.280839895) / 100.0));
                altitudeMinTextView.setText(new String("" + Math.round(minAltitude * 100 * 3.280839895) / 100.0));
                // Unit labels are replaced only in the imperial branch; the metric branch keeps
                // the layout's labels.
                altitudeMaxUnit.setText("f");
                altitudeMinUnit.setText("f");
                speedMaxUnit.setText("f/h");
                speedMinUnit.setText("f/h");
            } else {
                // Multiplying by 100, rounding and dividing by 100.0 keeps two decimals: 12.345
                // gives 1234.5, rounded to 1235, shown as 12.35.
                speedMinTextView.setText(new String("" + Math.round(minSpeed * 100) / 100.0));
                speedMaxTextView.setText(new String("" + Math.round(maxSpeed * 100) / 100.0));
                altitudeMaxTextView.setText(new String("" + Math.round(maxAltitude * 100) / 100.0));
                altitudeMinTextView.setText(new String("" + Math.round(minAltitude * 100) / 100.0));
            }

        }
    }

    private void showTheRoute() {
        // The bounds include every point, so the camera can fit the whole route.
        LatLngBounds.Builder bc = new LatLngBounds.Builder();
        for (LatLng item : listLatLng) {
            bc.include(item);
        }

        BitmapDescriptor finishIcon = null;

        Drawable startMarkerIcon = null;
        // The icon depends on the screen title matching one of six badge titles; the first match
        // wins, and no match keeps the default markers.
        if(getTitle().equals(getResources().getString(R.string.badge_runner5k_title))) {
            startMarkerIcon = getResources().getDrawable(R.drawable.badge_runner5k_finish);
        }
        else if(getTitle().equals(getResources().getString(R.string.badge_runner_title))) {
            startMarkerIcon = getResources().getDrawable(R.drawable.badge_runner_finish);
        }
        else if(getTitle().equals(getResources().getString(R.string.badge_distance10m_title))) {
            startMarkerIcon = getResources().getDrawable(R.drawable.badge_dist10m_finish);
        }
        else if(getTitle().equals(getResources().getString(R.string.badge_distance5m_title))) {
            startMarkerIcon = getResources().getDrawable(R.drawable.badge_dist5m_finish);
        }
        else if(getTitle().equals(getResources().getString(R.string.badge_totaldist100m_title))) {
            startMarkerIcon = getResources().getDrawable(R.drawable.badge_totaldist100m_finish);
        }
        else if(getTitle().equals(getResources().getString(R.string.badge_totaldist50m_title))) {
            startMarkerIcon = getResources().getDrawable(R.drawable.badge_totaldist50m_finish);
        }

        if(startMarkerIcon != null) {
            finishIcon = getMarkerIconFromDrawable(startMarkerIcon);
        }

        // Removes markers and lines from any earlier draw before the new ones are added.
        mGoogleMap.clear();

        // Both ends get the same marker, default or badge icon; get(0) and get(size - 1) need at
        // least one point, and with one point the two markers coincide.
        if (finishIcon == null) {
            mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)));
            mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size() - 1)));
        }
        else {
            mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)).icon(finishIcon));
            mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size() - 1)).icon(finishIcon));
        }
        // The route line is red and 8 pixels wide.
        mGoogleMap.addPolyline(new PolylineOptions().addAll(listLatLng).width(8).color(Color.RED));
        // Leaves 50 pixels of padding around the route's bounds.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bc.build(), 50);


        // newLatLngBounds with padding needs the map to be laid out, so the camera moves only once
        // the map reports it has loaded; the map type is also reset to normal at that point.
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    mGoogleMap.animateCamera(cameraUpdate);
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        // Renders the drawable at its intrinsic size into an ARGB_8888 bitmap, because marker
        // icons are given as a BitmapDescriptor.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // Drawables draw into their bounds, so without setBounds nothing would reach the canvas.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Selections made while no map is held have no effect.
        if (mGoogleMap!=null) {
            if (position == 0) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (position == 1) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (position == 2) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
