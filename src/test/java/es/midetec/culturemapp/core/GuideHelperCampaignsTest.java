package es.midetec.culturemapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.valrorio.meridian.campaigns.CampaignCache;
import com.valrorio.meridian.campaigns.CampaignsJob;
import com.valrorio.meridian.campaigns.CampaignsService;

import es.midetec.culturemapp.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class GuideHelperCampaignsTest {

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

        long end = System.currentTimeMillis() + 10000;
        while (scheduler.getPendingJob(CampaignsService.JOB_ID) == null) {
            assertTrue("sin escaneo de campañas", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(CampaignsJob.class.getName(), scheduler.getPendingJob(CampaignsService.JOB_ID).getService().getClassName());
        assertEquals(5, CampaignCache.loadAll(context).get(APP).info.campaigns.size());

        guideHelper.stopCampaignMonitoring();
        assertNull(scheduler.getPendingJob(CampaignsService.JOB_ID));
    }
}
