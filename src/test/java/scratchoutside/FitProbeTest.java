package scratchoutside;

import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.*;
import com.google.android.gms.fitness.request.*;
import java.util.concurrent.TimeUnit;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FitProbeTest {
    @Test public void fit() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        assertNotNull(com.urbanairship.UAirship.getApplicationContext());
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final boolean[] connected = {false};
        GoogleApiClient c = new GoogleApiClient.Builder(a).addApi(Fitness.SESSIONS_API).addApi(Fitness.HISTORY_API)
            .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                public void onConnected(Bundle b) { connected[0] = true; }
                public void onConnectionSuspended(int i) {}
            })
            .addOnConnectionFailedListener(r -> System.out.println("FAILED " + r)).enableAutoManage(a, 0, r -> System.out.println("AMFAILED " + r)).build();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 40 && !connected[0]; i++) { try { Thread.sleep(50); } catch (InterruptedException e) {} ShadowLooper.idleMainLooper(); }
        System.out.println("STATE2 " + c.isConnected() + " " + connected[0]);
        assertTrue(connected[0]);
        Session s = new Session.Builder().setName("n").setIdentifier("i").setActivity(FitnessActivities.SLEEP).setStartTime(1000, TimeUnit.SECONDS).setEndTime(2000, TimeUnit.SECONDS).build();
        assertTrue(Fitness.SessionsApi.insertSession(c, new SessionInsertRequest.Builder().setSession(s).build()).await(1, TimeUnit.MINUTES).isSuccess());
        DataSet d = DataSet.create(new DataSource.Builder().setAppPackageName("p").setDataType(DataType.TYPE_STEP_COUNT_DELTA).setStreamName("x").setType(DataSource.TYPE_RAW).build());
        d.add(d.createDataPoint().setTimeInterval(1, 2, TimeUnit.SECONDS));
        assertTrue(Fitness.HistoryApi.insertData(c, d).await(1, TimeUnit.MINUTES).isSuccess());
        assertEquals(1, Fitness.SessionsApi.readSession(c, new SessionReadRequest.Builder().setTimeInterval(0, 1500, TimeUnit.SECONDS).build()).await().getSessions().size());
        assertEquals(1, Fitness.HistoryApi.readData(DataType.TYPE_STEP_COUNT_DELTA).size());
    }
}
