/*
 * Drives the library's public calls once, in a fixed order, from onCreate, and prints each result
 * through RunExample.print so a run shows what every call returned. The screen's only view is one
 * TextView, which is shared with WelcomeText; whichever variant method runs writes into it, so
 * reading label.getText() after runTest shows which one ran. Listeners are registered before any
 * test runs. The forced variant and the attribute are cleared at the end, so no forced state is
 * left behind.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.RunExample;

/**
 * The example's one screen: listens for runs and processing, runs a code-block test (also with a
 * forced variant), reads a variable, tracks a goal and values, sets, reads and clears an attribute
 * and reads the test info.
 */
public class ExampleActivity extends Activity {
    /**
     * Set in onCreate and null before it; each WelcomeText is handed this same view.
     */
    TextView label;

    /** The code-block test "welcome-text": the baseline and one variant, as an app writes them. */
    public static class WelcomeText implements ApptimizeTest {
        /**
         * The activity's own label, so the text a variant writes can be read back from the
         * activity.
         */
        final TextView label;

        WelcomeText(TextView label) {
            this.label = label;
        }

        public void baseline() {
            label.setText("Welcome");
        }

        /**
         * Only the text differs from baseline, so the label alone tells which of the two ran.
         */
        public void friendly() {
            label.setText("Welcome, friend!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before setContentView, which makes it the whole content; every later print reads
        // it.
        label = new TextView(this);
        setContentView(label);

        // The callback only prints its three arguments and adds ", first run" when firstRun is
        // true, e.g. "welcome-text ran baseline, first run".
        Apptimize.setRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String testName, String variantName, boolean firstRun) {
                RunExample.print("run listener", testName + " ran " + variantName + (firstRun ? ", first run" : ""));
            }
        });
        Apptimize.addProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            public void onExperimentsProcessed() {
                RunExample.print("processed listener", "new experiments processed");
            }
        });
        RunExample.print("setRunListener, addProcessedListener", "returned");

        // The result is kept as a RuntimeException value; string concatenation prints "threw null"
        // when it is null, followed by the label text, which shows the variant that ran.
        RuntimeException thrown = Apptimize.runTest("welcome-text", new WelcomeText(label), null);
        RunExample.print("runTest(welcome-text)", "threw " + thrown + ", label is \"" + label.getText() + "\"");

        // The argument carries the name, the type "string" and the default "Hello"; the returned
        // object, not the argument, is what gets printed.
        ApptimizeVar<String> greeting = Apptimize.getVariable(new ApptimizeVar<String>("greeting", "string", "Hello"));
        RunExample.print("getVariable(greeting)", greeting.getName() + " = " + greeting.value());

        Apptimize.track("opened-welcome");
        RunExample.print("track(opened-welcome)", "returned");
        Apptimize.trackEventValue("price", 2.5);
        RunExample.print("trackEventValue(price, 2.5)", "returned");
        Apptimize.trackMetricValue("minutes", 3);
        RunExample.print("trackMetricValue(minutes, 3)", "returned");

        Apptimize.setAttribute("plan", "gold");
        RunExample.print("setAttribute(plan, gold), then getAttributes()", Apptimize.getAttributes());
        // Prints one line per entry of the map; an empty map prints nothing.
        for (ApptimizeTestInfo info : Apptimize.getTestInfoMap().values()) {
            RunExample.print("getTestInfoMap(): " + info.getTestName(), "variant " + info.getEnrolledVariantName()
                    + " of test " + info.getTestId());
        }

        // Forces baseline and then runs again with a fresh WelcomeText on the same label, so the
        // next print shows the forced outcome; this runTest's result is not kept.
        Apptimize.forceVariant("welcome-text", "baseline");
        Apptimize.runTest("welcome-text", new WelcomeText(label), null);
        RunExample.print("forceVariant(welcome-text, baseline), runTest(welcome-text)", "label is \"" + label.getText() + "\"");
        // Both clears come before the last getAttributes, so that print shows the attributes after
        // clearing.
        Apptimize.clearForcedVariants();
        Apptimize.clearAttributes();
        RunExample.print("clearForcedVariants, clearAttributes(), then getAttributes()", Apptimize.getAttributes());
    }
}
