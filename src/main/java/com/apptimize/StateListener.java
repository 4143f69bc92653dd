package com.apptimize;

import java.util.List;
import java.util.Properties;

/**
 * Fetches the remote configuration again when the editor asks for a sync or the SDK state
 * (StateHolder) changes. The fetch runs on the SDK worker thread.
 */
class StateListener {
    static final String TAG = StateListener.class.getSimpleName();

    final ExperimentManager manager;
    final Environment environment;

    private StateListener(ExperimentManager manager, Environment environment) {
        this.manager = manager;
        this.environment = environment;
    }

    static StateListener create(ConfigFetcher configFetcher, ExperimentManager manager, Properties properties,
                                List<Object> participationListeners, Object eventHub, List<Object> metadataListeners,
                                StateHolder stateHolder, Environment environment, boolean testMode) {
        StateListener listener = new StateListener(manager, environment);
        stateHolder.setListener(listener);
        return listener;
    }

    void sync() {
        environment.getExecutor().execute(new FetchTask(this));
    }

    void onStateChanged() {
        sync();
    }

    static final class FetchTask implements Runnable {
        final StateListener owner;

        FetchTask(StateListener owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.manager.fetchRemoteConfig();
        }
    }
}
