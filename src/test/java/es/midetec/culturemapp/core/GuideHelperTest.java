/*
 * Robolectric tests of what GuideHelper.setAppId starts for a venue. It schedules the campaign
 * scan job and caches the venue's campaigns, and stopCampaignMonitoring cancels that job. It loads
 * the venue's maps into MuseumCache. It places the visitor at the strongest beacon already heard.
 * Each test gets a fresh local map API server on a free port, whose URL reaches the app through a
 * system property that is cleared afterwards.
 */
package es.midetec.culturemapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;

import com.valrorio.meridian.campaigns.CampaignCache;
import com.valrorio.meridian.campaigns.CampaignsJob;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.campaigns.CampaignsServiceTest;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.maps.MapInfo;

import app.data.MuseumCache;

import es.midetec.culturemapp.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class GuideHelperTest {

    static final String APP = "5025334886137856";

    MeridianApiServer server;

    @Before
    public void startServer() throws Exception {
        server = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    @Test
    public void theMenusAppIdStartsMonitoringTheVenuesCampaignsUntilStopped() throws Exception {
        Context context = App.getComponent(Context.class);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        GuideHelper guideHelper = App.getComponent(GuideHelper.class);
        // Como MenuActivity
        guideHelper.setAppId(APP);

        // Scheduling happens asynchronously after setAppId, so the test polls until the job is
        // pending. The first argument is only the label used on a timeout.
        CampaignsServiceTest.await("sin escaneo de campañas", () -> scheduler.getPendingJob(CampaignsService.JOB_ID) != null);
        assertEquals(CampaignsJob.class.getName(), scheduler.getPendingJob(CampaignsService.JOB_ID).getService().getClassName());
        // The campaign cache holds all five of the venue's campaigns as the server returns them.
        assertEquals(5, CampaignCache.loadAll(context).get(APP).info.campaigns.size());

        guideHelper.stopCampaignMonitoring();
        // Stopping monitoring removes the pending job entirely.
        assertNull(scheduler.getPendingJob(CampaignsService.JOB_ID));
    }

    @Test
    public void theMenusAppIdBringsTheVenuesMapsToTheCache() throws Exception {
        App.getComponent(GuideHelper.class).setAppId(APP);
        MuseumCache cache = App.getComponent(MuseumCache.class);
        // Maps arrive asynchronously, so the test waits until the cache holds a list for the
        // venue.
        CampaignsServiceTest.await(() -> cache.getMapInfos(APP) != null);
        List<String> names = new ArrayList<>();
        for (MapInfo map : cache.getMapInfos(APP)) names.add(map.getName());
        // The names come back in the order the server lists the maps.
        assertEquals(Arrays.asList("Planta baja", "Primera planta"), names);
    }

    @Test
    public void theStrongestBeaconHeardPlacesTheVisitorForTheGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The adapter is enabled through its shadow, which BLE scanning needs together with the
        // feature flag and the permission.
        shadowOf(Dev.getBluetoothAdapter(app)).setEnabled(true);
        // Barco de vapor se oye más fuerte que La Ría en 1890
        CampaignsServiceTest.hear("D0:0B:EA:C0:00:13", -60);
        CampaignsServiceTest.hear("D0:0B:EA:C0:00:11", -80);

        GuideHelper guideHelper = App.getComponent(GuideHelper.class);
        // Both beacons are heard before the app id is set, so the guide locates the visitor from
        // the readings it already has.
        guideHelper.setAppId(APP);
        CampaignsServiceTest.await(() -> guideHelper.getLocation() != null);
        assertEquals("5629499534213120", guideHelper.getLocation().getMapKey().getId());
        // The location takes the map key and point configured for the louder beacon, not for the
        // one at -80.
        assertEquals(new PointF(650, 200), guideHelper.getLocation().getPoint());
    }
}
