/*
 * Stands in for Android under Robolectric, delivering queued broadcasts on the main looper and
 * running, one after another, each intent service that was started until none are left. broadcasts
 * filters everything sent so far by action suffix, which lets tests match actions that differ only
 * in their prefix.
 */
package com.mivorio.dev526925.app499622;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Does Android's part for the app under Robolectric: delivers broadcasts on the main looper and
 * hands each intent that a service starts to a new instance of its service.
 */
final class ServiceHost {
    /**
     * Only static helpers, so instances are never made.
     */
    private ServiceHost() {
    }

    /** Delivers pending broadcasts, then runs each started service until none is left. */
    static void run() throws Exception {
        // Idling first delivers broadcasts posted before any service runs.
        idle();
        // getNextStartedService removes the intent it returns, so services started while handling
        // are picked up by later passes and the loop ends once the queue is empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends IntentService> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            // Delivers what this service broadcast before the next one starts.
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts sent so far whose action ends with the given suffix, oldest first. */
    static List<Intent> broadcasts(String actionSuffix) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Broadcasts without an action are skipped; the suffix match ignores the manager
            // prefix.
            if (intent.getAction() != null && intent.getAction().endsWith(actionSuffix)) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
