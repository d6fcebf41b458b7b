/*
 * Exercises LocationHelper through Robolectric's ShadowLocationManager. Each test enables
 * providers and gives them accuracy properties, then injects last known fixes or simulated
 * updates. It checks what getLastKnownLocation returns, or what the callback appends to reported,
 * nulls included. Fix times are in milliseconds built from HOUR, so gaps of 13 h and 1 h fall on
 * either side of the 12 h rule the assertions name.
 */
package me.lorlato.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLocationManager.ProviderProperties;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

   private static final long HOUR = 60 * 60 * 1000;

   private Context context;
   private ShadowLocationManager locations;
   /**
    * Filled by the callback in order, nulls included.
    */
   private final List<Location> reported = new ArrayList<Location>();

   @Before
   public void setUp() {
      context = RuntimeEnvironment.getApplication();
      locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
   }

   /** Gives the helper two providers: "network" answers coarse criteria, "fused" fine ones. */
   private void coarseAndFineProviders() {
      // With gps off, network and fused are the only enabled candidates.
      locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
      locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
      locations.setProviderEnabled("fused", true);
      // Accuracy 1 and 2 are Criteria.ACCURACY_FINE and Criteria.ACCURACY_COARSE.
      locations.setProviderProperties(LocationManager.NETWORK_PROVIDER, accuracy(2));
      locations.setProviderProperties("fused", accuracy(1));
   }

   private static ProviderProperties accuracy(int accuracy) {
      // Seven capability flags, all false, then power requirement 1 (Criteria.POWER_LOW), then the
      // accuracy class.
      return new ProviderProperties(false, false, false, false, false, false, false, 1, accuracy);
   }

   private static Location fix(String provider, double latitude, float accuracy, long time) {
      Location location = new Location(provider);
      location.setLatitude(latitude);
      location.setAccuracy(accuracy);
      location.setTime(time);
      location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      return location;
   }

   private void simulate(Location location) {
      locations.simulateLocation(location);
      // Idling runs any listener callbacks queued on the main looper, so reported is up to date
      // before the assertions.
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void lastKnownLocationPicksTheBetterFix() {
      // One provider alone: Robolectric's gps answers both criteria.
      Location only = fix(LocationManager.GPS_PROVIDER, 1, 30, 0);
      locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, only);
      assertSame(only, new LocationHelper(context).getLastKnownLocation());

      coarseAndFineProviders();
      LocationHelper helper = new LocationHelper(context);
      Location gps = fix("fused", 1, 10, 0);
      locations.setLastKnownLocation("fused", gps);
      // Times of 13 h and 0 are more than 12 h apart, so the newer fix wins even with accuracy 500
      // against 10.
      Location newerNetwork = fix(LocationManager.NETWORK_PROVIDER, 1, 500, 13 * HOUR);
      locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newerNetwork);
      assertSame("over 12 h apart, the newer", newerNetwork, helper.getLastKnownLocation());

      // 1 h against 0 is within 12 h, so accuracy 5 beats 10.
      Location accurateNetwork = fix(LocationManager.NETWORK_PROVIDER, 1, 5, HOUR);
      locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, accurateNetwork);
      assertSame("within 12 h, the more accurate", accurateNetwork, helper.getLastKnownLocation());

      // Accuracy 10 against 10 is a tie, and the fused fix held in gps wins.
      locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1, 10, HOUR));
      assertSame("a tie goes to GPS", gps, helper.getLastKnownLocation());
   }

   @Test
   public void noProviderReportsNullAtOnceAndAtTheTimeout() {
      for (String provider : Arrays.asList("gps", "network", "passive")) {
         locations.setProviderEnabled(provider, false);
      }
      new LocationHelper(context).requestLocationUpdates(reported::add, 1000);
      // With no provider enabled, the callback gets null at once.
      assertEquals(1, reported.size());

      // Two seconds pass the 1000 ms timeout, which adds the second null.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      assertEquals(Arrays.asList(null, null), reported);
   }

   @Test
   public void singleProviderFixIsReportedAndEndsTheTimeout() {
      new LocationHelper(context).requestLocationUpdates(reported::add);
      Location location = fix(LocationManager.GPS_PROVIDER, 48, 20, 0);
      simulate(location);

      // A single entry after a minute means the fix was reported and no timeout null followed it.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
      assertEquals(Arrays.asList(location), reported);
   }

   @Test
   public void betterGpsFixFollowsNetworkFixAndWorseOneIsIgnored() {
      coarseAndFineProviders();
      // The 600000 ms timeout is far beyond the 30 s idled, so no null appears.
      new LocationHelper(context).requestLocationUpdates(reported::add, 600000);
      Location network = fix(LocationManager.NETWORK_PROVIDER, 48, 50, 0);
      simulate(network);
      // Accuracy 100 is worse than the 50 already reported, so this fix is expected to be dropped.
      simulate(fix("fused", 49, 100, 0));
      // GPS updates come at most every 30 s.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
      Location better = fix("fused", 50, 10, 0);
      // Accuracy 10 beats 50, so this fix is reported.
      simulate(better);

      assertEquals(Arrays.asList(network, better), reported);
   }

   @Test
   public void removeUpdatesStopsFixesAndTheTimeout() {
      coarseAndFineProviders();
      LocationHelper helper = new LocationHelper(context);
      helper.requestLocationUpdates(reported::add, 1000);
      helper.removeUpdates();
      simulate(fix(LocationManager.NETWORK_PROVIDER, 48, 50, 0));
      simulate(fix("fused", 48, 10, 0));

      // Two seconds pass the 1000 ms timeout. An empty list shows that both fixes and the timeout
      // null were stopped.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      assertEquals(0, reported.size());
   }
}
