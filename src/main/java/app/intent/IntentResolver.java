/*
 * Maps an intent to a string naming the component that handles it.
 */
package app.intent;

import android.content.Intent;

public interface IntentResolver {

    String resolveComponent(Intent intent);
}
