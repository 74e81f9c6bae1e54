/*
 * Tests the AndroidPackageManager plugin end to end by sending each action through Example.run
 * against a Robolectric package manager and checking the "STATUS message" string it returns. setUp
 * builds a fresh activity and installs one package, and each test then adds the activities,
 * filters, metadata or icons it needs through the shadow before running the action. Where the
 * message is JSON, the tests strip the "OK " prefix and parse the rest.
 */
package com.dalbevik.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidPackageManagerTest {

  private Activity activity;
  /**
   * The shadow of the activity's package manager, so packages, activities, intent filters and
   * icons can be registered before the plugin queries them.
   */
  private ShadowPackageManager packages;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    packages = shadowOf(activity.getPackageManager());
    install("org.example.notes", "Notes");
  }

  /**
   * Every package installed here reports versionName "2.1", and its label comes from
   * nonLocalizedLabel, so no string resources are needed for getApplicationLabel.
   */
  private void install(String packageName, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionName = "2.1";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    packages.installPackage(info);
  }

  /**
   * Returns the status name, a space and the message, for example "OK \"Notes\"".
   */
  private String run(String action, String args) throws Exception {
    return Example.run(activity, action, args);
  }

  @Test
  public void getConstantsGivesStaticFields() throws Exception {
    // The trailing comma shows the constant sits inside the JSON object with another field after
    // it, not just that the name occurs somewhere.
    assertTrue(run("getConstants", "[\"android.content.pm.PackageManager\"]").contains("\"GET_ACTIVITIES\":1,"));
  }

  @Test
  public void getInstalledPackagesListsEachPackage() throws Exception {
    install("org.example.maps", "Maps");
    // substring(3) drops the "OK " prefix so only the JSON array is parsed.
    JSONArray list = new JSONArray(run("getInstalledPackages", "[0]").substring(3));
    Set<String> names = new HashSet<>();
    for (int i = 0; i < list.length(); i++) {
      names.add(list.getJSONObject(i).getString("packageName"));
    }
    // The expected set has one package that this test never installs, so the action must list it
    // too.
    assertEquals(new HashSet<>(Arrays.asList("com.dalbevik.package_info", "org.example.notes", "org.example.maps")), names);
  }

  @Test
  public void getPackageInfoNestsActivitiesWithApplicationInfoAtTheTopOnlyAndBytesAsHex() throws Exception {
    packages.addActivityIfNotPresent(new ComponentName("org.example.notes", "org.example.notes.Main"));
    // Changes the installed package's own ApplicationInfo in place so the metadata is visible when
    // the plugin queries the package.
    ApplicationInfo notes = packages.getInternalMutablePackageInfo("org.example.notes").applicationInfo;
    notes.metaData = new Bundle();
    notes.metaData.putByteArray("key", new byte[] {-1, 10, 16});
    // The flags 129 are GET_ACTIVITIES (1) plus GET_META_DATA (128), so both the activity list and
    // the metadata are returned.
    JSONObject info = new JSONObject(run("getPackageInfo", "[\"org.example.notes\",129]").substring(3));
    assertEquals("2.1", info.getString("versionName"));
    assertEquals("org.example.notes", info.getJSONObject("applicationInfo").getString("packageName"));
    // Each byte becomes two lowercase hex digits: -1 gives ff, 10 gives 0a and 16 gives 10, so the
    // result is "ff0a10".
    assertEquals("ff0a10", info.getJSONObject("applicationInfo").getJSONObject("metaData").getString("key"));
    JSONObject activity = info.getJSONArray("activities").getJSONObject(0);
    assertEquals("org.example.notes.Main", activity.getString("name"));
    // Only the top-level applicationInfo is written out, and activity entries leave out their own
    // copy.
    assertFalse(activity.has("applicationInfo"));
  }

  @Test
  public void labelAndIconOfAnInstalledPackage() throws Exception {
    packages.setApplicationIcon("org.example.notes", new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    assertEquals("OK \"Notes\"", run("getApplicationLabel", "[\"org.example.notes\"]"));
    // The icon comes back as a JSON-quoted data URI, so the slash in the media type appears
    // escaped.
    assertTrue(run("getApplicationIcon", "[\"org.example.notes\"]").startsWith("OK \"data:image\\/png;base64,iVBOR"));
  }

  @Test
  public void startLaunchActivityStartsTheLauncherActivity() throws Exception {
    ComponentName main = new ComponentName("org.example.notes", "org.example.notes.Main");
    packages.addActivityIfNotPresent(main);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(main, filter);
    String started = run("startLaunchActivity", "[\"org.example.notes\"]");
    // The component is shown in short form, "/.Main", because the class name starts with the
    // package name.
    assertTrue(started, started.startsWith("started Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] ") && started.contains(" cmp=org.example.notes/.Main "));
  }

  @Test
  public void booleanIntAndNullComeBackAsOkValues() throws Exception {
    assertEquals("OK false", run("hasSystemFeature", "[\"android.hardware.camera\"]"));
    // -1 is PackageManager.PERMISSION_DENIED, because the package was never granted the
    // permission.
    assertEquals("OK -1", run("checkPermission", "[\"android.permission.CAMERA\",\"org.example.notes\"]"));
    assertEquals("OK null", run("getInstallerPackageName", "[\"org.example.notes\"]"));
  }

  @Test
  public void unknownPackageEndsInTheErrorCallback() throws Exception {
    // The exception's class name includes "$" because NameNotFoundException is nested in
    // PackageManager.
    assertTrue(run("getApplicationLabel", "[\"no.such.pkg\"]").startsWith("ERROR \"android.content.pm.PackageManager$NameNotFoundException: "));
  }
}
