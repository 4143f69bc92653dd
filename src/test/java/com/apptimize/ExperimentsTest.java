package com.apptimize;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    @Test
    public void probe() {
        Apptimize.synchronous = true;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions());
        System.out.println("manager=" + Apptimize.manager);
        final StringBuilder ran = new StringBuilder();
        RuntimeException r = Apptimize.runTest("t1", new ApptimizeTest() { public void baseline() { ran.append("base"); } }, null);
        System.out.println("ran=" + ran + " r=" + r);
        ApptimizeVar<String> v = Apptimize.getVariable(new ApptimizeVar<String>("v", "string", "dflt"));
        System.out.println("var=" + v.value());
        System.out.println("info=" + Apptimize.manager.getTestInfoMap() + " data=" + Apptimize.manager.getExperimentData() + " key=" + Apptimize.manager.getAppKey());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.throwable != null) System.out.println("LOG " + item.tag + ": " + item.msg + " " + item.throwable);
        }
    }
}
