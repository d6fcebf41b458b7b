/*
 * run() splits -Dcalls into words for each call and hands each call to call(), which finds a
 * Binding method by name through reflection and converts the words to its parameter types. The
 * calls run on a separate thread, and that thread is joined before the main looper is drained, so
 * everything they post is queued first. The optional fix and the clock advance come last, so
 * callbacks that wait on them can fire.
 */
package com.belratec.kiip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric. It makes the calls given in -Dcalls on a
 * Binding from a thread of its own, lets the UI thread run them, gives the device the fix in -Dfix
 * (latitude,longitude,accuracy) and moves the clock past the location timeout. All log lines go to
 * standard output. An argument left out of a call is passed as an empty string.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingExample {

   @Test
   public void run() throws Exception {
      // Set before anything logs, so that no line is lost from standard output.
      ShadowLog.stream = System.out;
      // The fix below gets its LocationManager through this Activity, so the Activity must exist
      // first.
      UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
      final Binding binding = new Binding();
      Thread unity = new Thread(() -> {
         // An unset property gives one empty segment. "kiipInit key secret; kiipStartSession"
         // gives two segments, and trim drops the space after the semicolon.
         for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            // A blank segment, such as the one after a trailing semicolon, splits to a single
            // empty word and is skipped.
            if (!words[0].isEmpty()) {
               call(binding, words);
            }
         }
      });
      unity.start();
      unity.join();
      shadowOf(Looper.getMainLooper()).idle();

      String fix = System.getProperty("fix");
      if (fix != null) {
         // Example: 48.1,11.5,20 gives latitude 48.1, longitude 11.5 and accuracy 20. Fewer than
         // three values throws.
         String[] parts = fix.split(",");
         Location location = new Location(LocationManager.GPS_PROVIDER);
         location.setLatitude(Double.parseDouble(parts[0]));
         location.setLongitude(Double.parseDouble(parts[1]));
         location.setAccuracy(Float.parseFloat(parts[2]));
         LocationManager locations = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
         shadowOf(locations).simulateLocation(location);
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
   }

   /** Calls a Binding method by name, as Unity's scripts do, with numbers for int parameters. */
   private static void call(Binding binding, String[] words) {
      for (Method method : Binding.class.getMethods()) {
         if (method.getName().equals(words[0])) {
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
               // Missing words become empty strings, and an empty string makes parseInt throw for
               // an int parameter. Extra words are ignored. Example: "kiipUpdateLeaderboard 1200
               // high_scores" gives the arguments 1200 and "high_scores".
               String word = i + 1 < words.length ? words[i + 1] : "";
               args[i] = types[i] == int.class ? (Object) Integer.parseInt(word) : word;
            }
            try {
               method.invoke(binding, args);
            } catch (ReflectiveOperationException e) {
               // An exception ends the calling thread and skips its remaining calls. join does not
               // rethrow it, so run() carries on.
               throw new RuntimeException(e);
            }
            return;
         }
      }
      throw new IllegalArgumentException("Binding has no method " + words[0]);
   }
}
