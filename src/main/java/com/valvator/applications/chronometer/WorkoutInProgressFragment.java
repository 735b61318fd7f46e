/*
 * Shows a workout route on a Google map and extends it live from location updates, with distance
 * and speed read-outs and a spinner for map type. onActivityCreated takes the starting route from
 * the "points" argument. onResume waits for the map asynchronously, draws that route through
 * showTheRoute and starts location updates, which onLocationChanged filters and passes to
 * changeLocation. Both drawing paths share polylineOptions, so live fixes are appended to the
 * stored route, and both compute distance with calculateDistance. onPause drops the map reference
 * and stops updates, so later fixes and spinner changes do nothing until the next onResume.
 */
package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.valvator.applications.chronometer.GPSTracking.LocationRecord;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class WorkoutInProgressFragment extends ShareableFragment implements LocationListener,  AdapterView.OnItemSelectedListener {

    private MapView mMapView;
    private ImageButton closeButton;
    private GoogleMap mGoogleMap;
    /**
     * Route taken from the "points" argument; only showTheRoute reads it, copying it into
     * polylineOptions.
     */
    private ArrayList<LatLng> listLatLng;
    private TextView speedTextView;
    private TextView speedUnit;
    private TextView distanceTextView;
    private TextView distanceUnit;
    /**
     * Accumulated route kept across pause and resume. Whichever of showTheRoute or changeLocation
     * runs first creates it, and after that points are only appended, so the distance covers the
     * whole route.
     */
    private PolylineOptions polylineOptions;
    private Spinner spinner;

    /**
     * Looked up again on each onResume; onPause needs it to remove this listener.
     */
    LocationManager locationManager;
    String locationProvider;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("workout_in_progress", "onCreateView");
        root = inflater.inflate(R.layout.fragment_workout_in_progress, container, false);

        distanceTextView = (TextView) root.findViewById(R.id.wipDistance);
        distanceUnit = (TextView) root.findViewById(R.id.wip_distance_tv) ;
        speedTextView = (TextView) root.findViewById(R.id.wipSpeed);
        speedUnit = (TextView) root.findViewById(R.id.wip_speed_tv);

        closeButton = root.findViewById(R.id.closeButton);
        // Leaves the workout view: popToHome unwinds the back stack before the transaction swaps
        // the content container to the home pager.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                WatchHelper.popToHome(fragmentManager);

                if ("newFc".equals("alpinerX")) {
                    fragmentTransaction.replace(R.id.contentContainer, new DashboardFragment());
                }
                else {
                    fragmentTransaction.replace(R.id.contentContainer, new HomePagerFragment());
                }

                fragmentTransaction.commit();
            }
        });

        mMapView = (MapView) root.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded by hand; onCreate gets the saved state here, and
        // onResume, onPause and onDestroyView forward the rest.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume();

        spinner = (Spinner)root.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);

        // Entry order matters: onItemSelected maps positions 0, 1 and 2 to the normal, satellite
        // and hybrid map types.
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.wip_spinner_view1));
        list.add(getResources().getString(R.string.wip_spinner_view2));
        list.add(getResources().getString(R.string.wip_spinner_view3));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        return root;
    }

    @Override
    public void onStart (){
        Log.d("workout_in_progress", "onStart");
        super.onStart();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        Log.d("workout_in_progress", "onResume");
        setBackButtonVisible(false);
        super.onResume();
        mMapView.onResume();

        try {
            // A failed initialization is only logged; the map request below runs regardless.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The map arrives asynchronously, so mGoogleMap stays null until this callback, and
        // changeLocation drops any fix that comes before then.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                mGoogleMap = googleMap;

                showTheRoute();

            }
        });

        // The provider must be chosen before requesting updates; the request asks for fixes at
        // most every 400 ms and after at least 1 m of movement.
        initializeLocationManager();
        locationManager.requestLocationUpdates(locationProvider, 400, 1,  this);
    }

    @Override
    public void onPause() {
        Log.d("workout_in_progress", "onPause");
        super.onPause();
        // Clearing the reference makes changeLocation and onItemSelected skip their work while
        // paused; onResume fetches the map again.
        mGoogleMap = null;
        locationManager.removeUpdates(this);
        mMapView.onPause();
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
        Log.d("workout_in_progress", "onActivityCreated");
        Bundle args = getArguments();

        if (args != null) {

            // The unit labels switch to "f/h" and "f" when metric distance is off, matching the
            // scaling applied in showTheRoute and changeLocation.
            listLatLng= args.getParcelableArrayList("points");

            if (!AppPreferences.isMetricDistance()) {
                speedUnit.setText("f/h");
                distanceUnit.setText("f");
            }

        }

    }


    private void showTheRoute()
    {
        // Needs listLatLng set from the "points" argument. An empty list draws nothing and leaves
        // polylineOptions unset, and changeLocation creates it.
        if (!listLatLng.isEmpty()) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (LatLng currentLatlng : listLatLng) {

                Log.d("LiveTracking", "Location: " + currentLatlng);
                builder.include(currentLatlng);
            }

            if (polylineOptions == null) {
                polylineOptions = new PolylineOptions()
                        .addAll(listLatLng).width(8).color(Color.RED);
            }

            if ( !AppPreferences.isMetricDistance()) {

                // calculateDistance gives meters; non-metric mode scales by 3.280839895 and rounds
                // to two decimals, so 12.35 gives 4051.84 after the hundredfold scaling, which
                // rounds to 4052, shown as 40.52.
                distanceTextView.setText(Double.toString(Math.round(calculateDistance(polylineOptions.getPoints()) * 100.0 * 3.280839895) / 100.0));
            }
            else {
                distanceTextView.setText(Float.toString(
                        (Math.round(calculateDistance(polylineOptions.getPoints())*100))/100.0F)
                );
            }


            // No live fix has arrived yet, so speed starts at zero.
            speedTextView.setText("0.0");


            mGoogleMap.addPolyline(polylineOptions);



            // Fits the camera to every route point with 50 px padding. It is applied only once the
            // map has loaded, because newLatLngBounds needs the map's laid-out size.
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);

            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    try {
                        mGoogleMap.animateCamera(cu);
                        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } catch (Exception e) {
                        e.printStackTrace();

                        // If the camera move fails, the screen is left the same way the close
                        // button leaves it.
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        WatchHelper.popToHome(fragmentManager);

                        if ("newFc".equals("alpinerX")) {
                            fragmentTransaction.replace(R.id.contentContainer, new DashboardFragment());
                        }
                        else {
                            fragmentTransaction.replace(R.id.contentContainer, new HomePagerFragment());
                        }

                        fragmentTransaction.commit();

                    }
                }
            });

        }
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        // Renders the drawable at its intrinsic size into an ARGB_8888 bitmap so the map can use
        // it as a marker icon.
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Ignored while there is no map, which is before onMapReady or after onPause.
        if (mGoogleMap != null) {
            if (position == 0) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            else if (position == 1) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
            else if (position == 2) {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onLocationChanged(Location location) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("workout_in_progress", "onLocationChanged, location accuracy:" + location.getAccuracy());
        }

        // getLocationText returns "Unknown location" only for a null location, so this check skips
        // null fixes. On Android O and later a fix is used only if its reported accuracy exceeds
        // 0.68.
        if (!getLocationText(location).equals("Unknown location")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if (location.getAccuracy()>0.68){
                    changeLocation(location);
                }
            }
            else {
                changeLocation(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private static String getLocationText(Location location) {
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    private void changeLocation(Location loc)
    {


        if (mGoogleMap != null)
        {
            // Clears the map and re-adds the polyline and marker on each fix, so only one
            // current-position marker is ever shown.
            mGoogleMap.clear();

            if (polylineOptions == null) {
                polylineOptions = new PolylineOptions().width(8).color(Color.RED);
            }
            // Appending to the shared options grows the route that showTheRoute may have seeded
            // from the arguments.
            polylineOptions.add(new LatLng(loc.getLatitude(), loc.getLongitude()));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng currentLatlng : polylineOptions.getPoints()) {

                builder.include(currentLatlng);
            }

            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);

            // Replaces the load callback set by showTheRoute. Besides refitting the camera, it
            // reapplies the spinner's map type, because showTheRoute's callback forces the normal
            // type.
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    try {
                        mGoogleMap.animateCamera(cu);
                        onItemSelected(spinner, null, spinner.getSelectedItemPosition(), 0);
                    } catch (Exception e) {


                    }
                }
            });

            mGoogleMap.addPolyline(polylineOptions);

            mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                    .title("Current Position"));


            if ( !AppPreferences.isMetricDistance()) {

                distanceTextView.setText(Double.toString(Math.round(calculateDistance(polylineOptions.getPoints()) * 100.0 * 3.280839895) / 100.0));
                // getSpeed is in meters per second; multiplying by 3600 gives meters per hour,
                // then 3.280839895 scales it for the "f/h" label, so 2.5 gives 29527.56.
                speedTextView.setText( "" +  Math.round(loc.getSpeed() * 3600.0F * 100.0 * 3.280839895) / 100.0 );
            }
            else {
                distanceTextView.setText(Float.toString(
                        (Math.round(calculateDistance(polylineOptions.getPoints())*100))/100.0F)
                );

                // Metric speed in km/h: 2.5 m/s gives 9000 m per hour, which divided by 1000 and
                // rounded to two decimals shows 9.0.
                speedTextView.setText( "" +  (Math.round((loc.getSpeed()*3600)/1000.0F*100.0))/100.0 );
            }
        }
    }

    private void initializeLocationManager() {
        locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);

        // An empty Criteria with enabledOnly false lets getBestProvider choose among all
        // providers, including disabled ones.
        Criteria criteria = new Criteria();

        locationProvider = locationManager.getBestProvider(criteria, false);

        // Sends the last known fix through onLocationChanged at once so the read-outs can update
        // before a new fix arrives; changeLocation drops it if the map is not ready yet.
        Location location = locationManager.getLastKnownLocation(locationProvider);

        if (location != null){
            onLocationChanged(location);
        }
    }

    /**
     * Sums the great-circle distances in meters between consecutive points; a list with fewer than
     * two points gives 0.
     */
    private float calculateDistance(List<LatLng> polyLatLng) {

        float d = 0.0F;

        for (int i = 1; i < polyLatLng.size(); i++) {
            d += SphericalUtil.computeDistanceBetween(polyLatLng.get(i-1) ,polyLatLng.get(i));
        }



        Log.d("workout_in_progress", "distance: " + round(d,2 ));

        return round(d,2);
    }

    public static float round(float d, int decimalPlace) {
        // Going through Float.toString keeps the printed decimal value, so 12.345f rounds half up
        // to 12.35 instead of following the float's binary value.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * This screen offers nothing for sharing; both share hooks return null.
     */
    @Override
    protected Object getShareRecording() {
        return null;
    }

    @Override
    protected List<LocationRecord> getShareGPSRecoreding() {
        return null;
    }
}
