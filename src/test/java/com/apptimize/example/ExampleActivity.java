package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.RunExample;

/** The example's one screen: runs a code-block test, reads a variable and tracks a goal. */
public class ExampleActivity extends Activity {
    TextView label;

    /** The code-block test "welcome-text": the baseline and one variant, as an app writes them. */
    public static class WelcomeText implements ApptimizeTest {
        final TextView label;

        WelcomeText(TextView label) {
            this.label = label;
        }

        public void baseline() {
            label.setText("Welcome");
        }

        public void friendly() {
            label.setText("Welcome, friend!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        label = new TextView(this);
        setContentView(label);

        RuntimeException thrown = Apptimize.runTest("welcome-text", new WelcomeText(label), null);
        RunExample.print("runTest(welcome-text)", "threw " + thrown + ", label is \"" + label.getText() + "\"");

        ApptimizeVar<String> greeting = Apptimize.getVariable(new ApptimizeVar<String>("greeting", "string", "Hello"));
        RunExample.print("getVariable(greeting)", greeting.getName() + " = " + greeting.value());

        Apptimize.track("opened-welcome");
        RunExample.print("track(opened-welcome)", "returned");
    }
}
