package scratchoutside;

import com.google.android.gms.maps.MapView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapProbeTest {
    @Test public void mapView() {
        MapView v = new MapView(RuntimeEnvironment.getApplication());
        v.onCreate(null);
        v.onResume();
        v.getMapAsync(m -> System.out.println("MAP READY " + m));
        v.onPause();
        v.onDestroy();
        com.facebook.Session s = new com.facebook.Session(RuntimeEnvironment.getApplication());
        System.out.println("FB " + s.getState());
    }
}
