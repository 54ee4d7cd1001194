/*
 * Checks that switching the location setting in AppSettings off and on turns GuideHelper's
 * locationListening flag off and on.
 */
package app.guide.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.AppSettings;

import com.valrorio.meridian.editor.EditorKey;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    @Test
    public void locationSettingStartsAndStopsTheGuidesLocationListening() {
        GuideHelper guideHelper = App.getComponent(GuideHelper.class);
        // The helper is given an editor key before the setting is toggled.
        guideHelper.editorKey = new EditorKey("5025334886137856");
        AppSettings settings = App.getComponent(AppSettings.class);

        settings.setLocation(false);
        assertFalse(guideHelper.locationListening);
        settings.setLocation(true);
        assertTrue(guideHelper.locationListening);
    }
}
