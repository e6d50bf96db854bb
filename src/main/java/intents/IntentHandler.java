package intents;

import android.content.Intent;

/** Handles an intent that a MultiEventReceiver of kind 2 received. */
public interface IntentHandler {
    void handleIntent(Intent intent);
}
