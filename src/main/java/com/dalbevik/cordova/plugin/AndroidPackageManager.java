/*
 * Exposes Android's PackageManager to Cordova JavaScript through reflection: an action name is
 * matched to a public PackageManager method, and the JSON arguments are converted to that method's
 * parameter types. The return value is turned into JSON-friendly values by recursive walking.
 * execute hands each call to the Cordova thread pool, and perform then resolves, invokes and
 * replies on the callback. Two actions are handled outside reflection: one starts another app's
 * launcher activity, and one dumps a class's static constants. toJSON is shared by both paths and
 * by itself when it descends into arrays, collections, bundles and object fields.
 */
package com.dalbevik.cordova.plugin;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPackageManager extends CordovaPlugin {

  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        perform(action, args, callbackContext);
      }
    });
    return true;
  }

  /**
   * method stays null until a PackageManager method is matched, so the error text names the method
   * only for failures during or after the match.
   */
  public void perform(final String action, final JSONArray args, final CallbackContext callbackContext) {
    PackageManager packageManager = cordova.getActivity().getPackageManager();
    Method method = null;
    try {
      if ("startLaunchActivity".equals(action)) {
        // This branch never sends a plugin result on success; only a thrown exception reaches the
        // callback, through the error path.
        Intent intent = packageManager.getLaunchIntentForPackage(args.getString(0)).addCategory(Intent.CATEGORY_LAUNCHER);
        cordova.getActivity().startActivity(intent);
        return;
      }
      Object result;
      if ("getConstants".equals(action)) {
        result = toJSON(getConstants(args.getString(0)));
      } else {
        method = findInvocableMethod(action, args);
        result = toJSON(method.invoke(packageManager, convertMethodParamters(packageManager, method, args)));
      }
      // Long and Double values are sent as strings.
      if (result.getClass() == Long.class || result.getClass() == Double.class) {
        result = result.toString();
      }
      // Picks the constructor parameter type from the runtime value, so that getConstructor finds
      // a matching PluginResult overload. Boxed Integer, Boolean and Float map to their primitive
      // parameters. JSON null is sent through the String constructor with a null value.
      Class type = result instanceof Integer ? int.class : result instanceof Boolean ? boolean.class : result instanceof Float ? float.class : result == JSONObject.NULL ? String.class : result.getClass();
      PluginResult pluginResult = PluginResult.class.getConstructor(PluginResult.Status.class, type).newInstance(PluginResult.Status.OK, result == JSONObject.NULL ? null : result);
      callbackContext.sendPluginResult(pluginResult);
    } catch (Throwable e) {
      if (e instanceof InvocationTargetException) {
        // Reflection wraps exceptions from the invoked method, so it is unwrapped to report the
        // real cause.
        e = e.getCause();
      }
      Log.d("AndroidPackageManager", "error", e);
      callbackContext.error(e.getClass().getName() + ": " + (method == null ? "" : "on " + method) + ": " + e);
    }
  }

  /**
   * Collects every public static field of the named class into a name-sorted map. Fields whose
   * read or conversion throws are skipped, so the map can be partial.
   */
  protected Map getConstants(String className) throws Exception {
    Map constants = new TreeMap();
    for (Field field : Class.forName(className).getFields()) {
      if ((field.getModifiers() & Modifier.STATIC) != 0) {
        try {
          constants.put(field.getName(), toJSON(field.get(null)));
        } catch (Exception e) {
          //ignore
        }
      }
    }
    return constants;
  }

  /**
   * Returns the first overload that getMethods yields with this name and a compatible signature,
   * or null if none matches.
   */
  protected Method findInvocableMethod(String methodName, JSONArray args)
          throws Exception {
    for (Method method : PackageManager.class.getMethods()) {
      if (method.getName().equals(methodName) && isInvocableMethod(method, args)) {
        return method;
      }
    }
    return null;
  }

  /**
   * A method qualifies only if its parameter count equals the argument count and every parameter
   * is String, int or ApplicationInfo, the only types convertMethodParamters can build.
   */
  protected boolean isInvocableMethod(Method method, JSONArray args) {
    Class[] methodParameters = method.getParameterTypes();
    if (methodParameters.length != args.length()) {
      return false;
    }
    for (Class methodParameter : methodParameters) {
      if (methodParameter != String.class && methodParameter != int.class && methodParameter != ApplicationInfo.class) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds the invocation arguments in parameter order. An ApplicationInfo parameter is given from
   * JavaScript as a package name and looked up with flags 0. For example, ["com.example", 128]
   * against (String, int) yields "com.example" and 128.
   */
  protected Object[] convertMethodParamters(PackageManager packageManager, Method method, JSONArray args) throws Exception {
    Class[] methodParameters = method.getParameterTypes();
    List converted = new ArrayList();
    for (int i = 0; i < methodParameters.length; i++) {
      Object parameter = null;
      Class methodParameterType = methodParameters[i];
      if (methodParameterType == int.class) {
        parameter = args.getInt(i);
      }
      if (methodParameterType == String.class) {
        parameter = args.get(i) == null ? null : args.get(i).toString();
      }
      if (methodParameterType == ApplicationInfo.class) {
        parameter = packageManager.getApplicationInfo(args.get(i) == null ? null : args.get(i).toString(), 0);
      }
      converted.add(parameter);
    }
    return converted.toArray();
  }

  /**
   * Only these classes have their public instance fields and getters reflected; any other object
   * converts to a map holding just its ".class" name.
   */
  protected static final Set supportedClasses = new HashSet() {
    {
      add("android.content.Intent");
      add("android.content.ComponentName");
      add("android.content.pm.PackageInfo");
      add("android.content.pm.ActivityInfo");
      add("android.content.pm.ActivityInfo$WindowLayout");
      add("android.content.pm.ApplicationInfo");
      add("android.content.pm.ConfigurationInfo");
      add("android.content.pm.FeatureGroupInfo");
      add("android.content.pm.FeatureInfo");
      add("android.content.pm.InstrumentationInfo");
      add("android.content.pm.PermissionInfo");
      add("android.content.pm.PermissionGroupInfo");
      add("android.content.pm.ProviderInfo");
      add("android.content.pm.PathPermission");
      add("android.content.pm.ServiceInfo");
    }
  };

  /**
   * Converts any value into something JSONObject and JSONArray accept. JSON primitives and JSON
   * containers pass through unchanged. The other cases are either flattened to strings or numbers,
   * or recursed into as JSONArray or JSONObject.
   */
  protected Object toJSON(Object result) throws JSONException {
    if (result == null) {
      return JSONObject.NULL;
    }
    if (result instanceof String || result instanceof Integer || result instanceof Long || result instanceof Float || result instanceof Double || result instanceof Boolean || result instanceof JSONArray || result instanceof JSONObject) {
      return result;
    }
    if (result instanceof byte[]) {
      StringBuilder hexadecimal = new StringBuilder();
      for (int i = 0; i < ((byte[]) result).length; i++) {
        // Each byte is masked to 0..255 and padded to two lowercase hex digits, so {10, -1} gives
        // "0a" + "ff" = "0aff".
        hexadecimal.append(((((byte[]) result)[i] & 0xff) < 0x10 ? "0" : "") + Integer.toHexString(((byte[]) result)[i] & 0xff));
      }
      return hexadecimal.toString();
    }
    if (result instanceof CharSequence || result instanceof Number || result instanceof PatternMatcher || result instanceof UUID) {
      return result.toString();
    }
    if (result instanceof Signature) {
      return ((Signature) result).toCharsString();
    }
    if (result instanceof Date) {
      return ((Date) result).getTime();
    }
    if (result instanceof Drawable) {
      Drawable icon = (Drawable) result;
      Bitmap bitmap;
      if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
        // Bitmap-backed icons are rescaled to 96x96 without filtering. Any other drawable is
        // rendered at its intrinsic size instead.
        bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(), 96, 96, false);
      } else {
        bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
      }

      ByteArrayOutputStream png = new ByteArrayOutputStream();
      bitmap.compress(CompressFormat.PNG, 100, png);
      return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }
    // Arrays of any element type, primitive ones included, are boxed element by element into a
    // list, then handled by the Collection branch below.
    if (result.getClass().isArray()) {
      List arrayAsList = new ArrayList();
      for (int i = 0; i < Array.getLength(result); i++) {
        arrayAsList.add(Array.get(result, i));
      }
      result = arrayAsList;
    }
    if (result instanceof Collection) {
      JSONArray array = new JSONArray();
      for (Object each : (Collection) result) {
        array.put(toJSON(each));
      }
      return array;
    }
    // Bundle values are copied into a map so that the shared map path below recurses into each
    // value.
    if (result instanceof Bundle) {
      Map bundleAsMap = new HashMap();
      for (String key : ((Bundle) result).keySet()) {
        bundleAsMap.put(key, ((Bundle) result).get(key));
      }
      result = bundleAsMap;
    }
    // A TreeMap gives the output keys a sorted order.
    Map map = new TreeMap();
    if (result instanceof Map) {
      map.putAll((Map) result);
    } else {
      map.put(".class", result.getClass().getName());
      if (supportedClasses.contains(result.getClass().getName())) {
        for (Field field : result.getClass().getFields()) {
          if ((field.getModifiers() & Modifier.STATIC) == 0) {
            String name = field.getName();
            // applicationInfo is kept only on PackageInfo, so other supported info classes omit
            // that nested object.
            if (!name.equals("applicationInfo") || result.getClass() == PackageInfo.class) {
              try {
                map.put(name, field.get(result));
              } catch (Exception e) {
                throw new RuntimeException(e);
              }
            }
          }
        }
        for (Method method : result.getClass().getMethods()) {
          if ((method.getModifiers() & Modifier.STATIC) == 0) {
            String name = null;
            // Zero-argument getters become keys with the prefix dropped and the first letter
            // lowercased. For example, getPackageName gives "packageName" and isEnabled gives
            // "enabled". A getter overwrites a public field of the same key because it is put
            // later.
            if (method.getName().startsWith("get") && method.getParameterTypes().length == 0) {
              name = method.getName().substring(3);
            }
            if (method.getName().startsWith("is") && method.getParameterTypes().length == 0) {
              name = method.getName().substring(2);
            }
            // getClass is excluded because ".class" already carries the class name. The
            // ApplicationInfo getter is filtered like the field above.
            if (name != null && !name.equals("Class") && (!name.equals("ApplicationInfo") || result.getClass() == PackageInfo.class)) {
              try {
                map.put(name.substring(0, 1).toLowerCase() + name.substring(1), method.invoke(result));
              } catch (Exception e) {
                throw new RuntimeException(e);
              }
            }
          }
        }
      }
    }
    JSONObject json = new JSONObject();
    for (Object key : map.keySet()) {
      // Values are converted recursively, so nested supported objects, bundles and arrays become
      // nested JSON.
      json.put(key == null ? null : key.toString(), toJSON(map.get(key)));
    }
    return json;
  }
}
