package com.apptimize;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeSetupTest {
    @Test
    public void setupReachesItsEnd() {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.synchronous = true;
        Apptimize.setup(app, "app-key", new ApptimizeOptions());

        assertNotNull(Apptimize.manager);
        assertNotNull(Apptimize.activityViewManager);
        assertNotNull(Apptimize.thirdPartyBridge);
        // The last step of setup stores the app key as the INTERNAL attribute.
        Context2 store = Context2Factory.create(app, StoreNames.EXPERIMENTS, ThreadPools.DEFAULT);
        AttributeFilter attributes = new AttributeFilter(store, Apptimize.environment);
        assertTrue(attributes.getByScope(AttributeScope.INTERNAL).containsValue("app-key"));
    }
}
