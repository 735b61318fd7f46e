/*
 * Shows a recorded workout route on a Google Map, with its minimum and maximum speed and altitude.
 * onCreateView inflates the layout, forwards lifecycle calls to the MapView, fills a spinner with
 * normal, satellite and terrain map types and asks for the map asynchronously. When the map is
 * ready, showTheRoute draws markers at both ends and a red line through the points.
 * onActivityCreated reads the points and figures from the fragment arguments, and showTheRoute
 * depends on those points being in place. mGoogleMap is cleared in onPause and fetched again in
 * onResume; spinner changes apply only while it is set.
 */
package com.valvator.applications.chronometer.history;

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
import com.valvator.applications.chronometer.GPSTracking.LocationRecord;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ShareableFragment;

import java.util.ArrayList;
import java.util.List;

public class WorkoutMapFragment extends ShareableFragment implements AdapterView.OnItemSelectedListener {


    /**
     * MapView needs its host's lifecycle calls forwarded to it; this fragment passes on onCreate,
     * onResume, onPause and onDestroy.
     */
    private MapView mMapView;
    /**
     * Null until a getMapAsync callback stores it, and set back to null in onPause.
     */
    private GoogleMap mGoogleMap;

    private View root;

    private Spinner spinner;

    /**
     * Route points in travel order; the first and the last give the start and end markers.
     */
    private ArrayList<LatLng> listLatLng;
    private String start;
    private String end;
    private double minAltitude;
    private double maxAltitude;
    private double minSpeed;
    private double maxSpeed;

    private TextView speedMinTextView;
    private TextView speedMaxTextView;
    private TextView speedMinUnit;
    private TextView speedMaxUnit;
    private TextView altitudeMinTextView;
    private TextView altitudeMaxTextView;
    private TextView altitudeMinUnit;
    private TextView altitudeMaxUnit;

    public WorkoutMapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Workout", "onCreateView");
        root = inflater.inflate(R.layout.map_fragment_layout, container, false);

        altitudeMaxTextView = (TextView) root.findViewById(R.id.altitude_max_value);
        altitudeMinTextView = (TextView) root.findViewById(R.id.altitude_min_value);
        speedMaxTextView = (TextView) root.findViewById(R.id.speed_max_value);
        speedMinTextView = (TextView) root.findViewById(R.id.speed_min_value);

        altitudeMaxUnit = (TextView) root.findViewById(R.id.altitude_max_unit);
        altitudeMinUnit = (TextView) root.findViewById(R.id.altitude_min_unit);
        speedMaxUnit = (TextView) root.findViewById(R.id.speed_max_unit);
        speedMinUnit = (TextView) root.findViewById(R.id.speed_min_unit);

        mMapView = (MapView) root.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        spinner = (Spinner) root.findViewById(R.id.map_type_spinner);
        spinner.setOnItemSelectedListener(this);

        // Create an ArrayAdapter using the list of map types and a default spinner layout
        List<String> categories = new ArrayList<String>();
        // The order of these entries fixes the spinner positions 0, 1 and 2, which onItemSelected
        // maps to normal, satellite and terrain.
        categories.add(getResources().getString(R.string.spinner_normal_map));
        categories.add(getResources().getString(R.string.spinner_satellite_map));
        categories.add(getResources().getString(R.string.spinner_terrain_map));


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, categories);

        // Specify the layout to use when the list of choices appears
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(dataAdapter);

        // Gets to GoogleMap from the MapView and does initialization stuff
        try {
            // Any exception here is printed and ignored, so getMapAsync below still runs.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // showTheRoute runs only from this callback. It reads listLatLng, which onActivityCreated
        // fills from the arguments.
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
        setBackButtonVisible(false);
        super.onResume();
        mMapView.onResume();
        // Restores the map reference that onPause cleared, so spinner selections take effect
        // again. Only the reference is restored; showTheRoute is not called here.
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
        // With the reference dropped, onItemSelected ignores spinner changes while the fragment is
        // paused.
        mGoogleMap = null;
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    protected View getRoot() {
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("Workout", "onActivityCreated");

        // Without arguments the fields keep their defaults and listLatLng stays null.
        // Bundle.getDouble returns 0.0 for a missing key.
        Bundle arguments = getArguments();
        if (arguments != null) {
            listLatLng = arguments.getParcelableArrayList("points");
            start = arguments.getString("start");
            end = arguments.getString("end");
            minSpeed = arguments.getDouble("minspeed");
            maxSpeed = arguments.getDouble("maxspeed");
            maxAltitude = arguments.getDouble("maxaltitude");
            minAltitude = arguments.getDouble("minaltitude");

            // The doubles are shown with Java's default conversion, so 12.5 becomes "12.5" and 3.0
            // becomes "3.0". The unit views are not changed here.
            speedMinTextView.setText(new String("" + minSpeed));
            speedMaxTextView.setText(new String("" + maxSpeed));
            altitudeMaxTextView.setText(new String("" + maxAltitude));
            altitudeMinTextView.setText(new String("" + minAltitude));
        }
    }


    /**
     * Draws the route on mGoogleMap, which must already be set. It needs a non-null list with at
     * least one point: with an empty list, get(0) throws, and building the bounds fails too.
     */
    private void showTheRoute(){
        final LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (final LatLng point : listLatLng) {
            b.include(point);
        }

        Drawable vectorDrawable = null;

        // The marker icon is chosen by comparing the fragment title with the sport title strings.
        // The first match in the order pedestrian, winter, outdoor, cycling, trekking, running
        // wins; with no match the default markers are used.
        boolean isNotWorkout = getTitle().equals(getResources().getString(R.string.title_outdoor_sporting));
        boolean isCycling = getTitle().equals(getResources().getString(R.string.title_cycling));
        boolean isRun = getTitle().equals(getResources().getString(R.string.title_running));
        boolean isSkiing = getTitle().equals(getResources().getString(R.string.title_winter_sporting));
        boolean isTrekingSporting = getTitle().equals(getResources().getString(R.string.title_trekking));
        boolean isPedestrianSporting = getTitle().equals(getResources().getString(R.string.title_pedestrian));

        if(isPedestrianSporting){
            vectorDrawable = getResources().getDrawable(R.drawable.ic_pedestrian);
        }else if(isSkiing){
            vectorDrawable = getResources().getDrawable(R.drawable.ic_winter_sporting);
        }else if(isNotWorkout ){
            vectorDrawable = getResources().getDrawable(R.drawable.ic_outdoor_sporting);
        } else if(isCycling ){
            vectorDrawable = getResources().getDrawable(R.drawable.ic_cycling);
        }else if(isTrekingSporting){
            vectorDrawable = getResources().getDrawable(R.drawable.ic_trekking);
        } else if(isRun ){
            vectorDrawable = getResources().getDrawable(R.drawable.ic_running);
        }


        BitmapDescriptor markerIcon = null;

        if(vectorDrawable != null){
            markerIcon = getMarkerIconFromDrawable(vectorDrawable);
        }

        // clear all markers
        mGoogleMap.clear();

        // The clear() call above has removed earlier markers and lines, so drawing again does not
        // stack them. When an icon was found, both ends get that same icon.
        if(markerIcon == null) {

            mGoogleMap.addMarker(new MarkerOptions()
                    .position(listLatLng.get(0)));

            mGoogleMap.addMarker(new MarkerOptions()
                    .position(listLatLng.get(listLatLng.size() - 1)));
        } else{
            mGoogleMap.addMarker(new MarkerOptions()
                    .position(listLatLng.get(0))
                    .icon(markerIcon));

            mGoogleMap.addMarker(new MarkerOptions()
                    .position(listLatLng.get(listLatLng.size() - 1))
                    .icon(markerIcon));
        }

        // add route as polyline
        mGoogleMap.addPolyline(new PolylineOptions()
                .addAll(listLatLng)
                .width(8)
                .color(Color.RED)
        );

        // The bounds cover every route point, with 50 px padding. The camera moves only in
        // onMapLoaded, because newLatLngBounds without a size needs the map to have been laid out.
        final CameraUpdate cu2 = CameraUpdateFactory.newLatLngBounds(b.build(), 50);

        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try
                {
                    mGoogleMap.animateCamera(cu2);
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap, so vector icons can
     * serve as marker images. The drawable needs a positive intrinsic width and height, or
     * createBitmap throws.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The selection is ignored before the map is ready or while the fragment is paused.
        if (mGoogleMap != null) {
            if (i == 0) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (i == 1) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (i == 2) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected List<LocationRecord> getShareGPSRecoreding() {
        return null;
    }

    @Override
    protected Object getShareRecording() {
        return null;
    }
}
