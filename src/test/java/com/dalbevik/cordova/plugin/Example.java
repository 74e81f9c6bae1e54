/*
 * Runs one plugin action as Cordova would and turns the outcome into one line of text: the status
 * name and message, or the intent the action started.
 */
package com.dalbevik.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: does Cordova's part for one action, -Daction= with -Dargs=, on an Android that Robolectric stands in for.
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void main() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    System.out.println(run(activity, System.getProperty("action"), System.getProperty("args", "[]")));
  }

  public static String run(Activity activity, String action, String args) throws Exception {
    // The plugin may hand work to this single-thread pool through the Cordova interface, so the
    // result can arrive on that thread.
    ExecutorService pool = Executors.newSingleThreadExecutor();
    AndroidPackageManager plugin = new AndroidPackageManager();
    plugin.privateInitialize("AndroidPackageManager", new CordovaInterfaceImpl(activity, pool), null, null);
    // A one-element array lets the anonymous callback store the result, because the local itself
    // must stay effectively final.
    final PluginResult[] result = new PluginResult[1];
    plugin.execute(action, new JSONArray(args), new CallbackContext(action, null) {
      @Override
      public void sendPluginResult(PluginResult pluginResult) {
        result[0] = pluginResult;
      }
    });
    // Shutting down and waiting makes sure queued work has finished and sent its result before
    // result[0] is read.
    pool.shutdown();
    pool.awaitTermination(1, TimeUnit.MINUTES);
    if (result[0] == null) {
      // When no result was sent, the action is taken to have started an activity, and the next
      // intent Robolectric recorded is reported.
      return "started " + shadowOf(activity).getNextStartedActivity();
    }
    String message = result[0].getMessageType() == PluginResult.MESSAGE_TYPE_NULL ? "null" : result[0].getMessage();
    // The status number indexes the Status enum, so 1 prints as OK.
    return PluginResult.Status.values()[result[0].getStatus()] + " " + message;
  }
}
