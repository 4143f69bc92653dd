package com.apptimize;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Apptimize.synchronous = true;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions());
        assertNotNull(Apptimize.manager);
        Apptimize.track("goal");
        Apptimize.manager.trackEvent("ev");
        Apptimize.manager.trackEventValue("val", 3.5);
        Apptimize.manager.setAttribute("color", "red");
        Thread.sleep(3000);
        ExperimentManager em = Apptimize.manager.getExperimentManager();
        System.out.println("ATTR " + em.getAttributesByType(AttributeScope.USER));
        Context2 c = Context2Factory.create(RuntimeEnvironment.getApplication(), StoreNames.EXPERIMENTS, ThreadPools.DEFAULT);
        System.out.println("STORE " + c.getStore().openReader().readAll());
        System.out.println("METRIC " + em.toString());
        System.out.println("DIAG " + Apptimize.environment.getDiagnostics().getEntries());
    }
}
