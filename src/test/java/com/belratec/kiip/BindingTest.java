/*
 * Checks Binding against the in-memory Kiip and UnityPlayer stubs by comparing the messages logged
 * under kiipbinding, Unity and Kiip with whole expected sequences. Each test makes its calls
 * through game(), which runs them on a separate thread and then drains the main looper. The Kiip
 * stub dismisses a shown view 5000 ms after showing it, so tests that expect dismissals advance
 * the clock by five seconds.
 */
package com.belratec.kiip;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {

   private final Binding binding = new Binding();

   @Before
   public void setUp() {
      UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
   }

   /** Makes the calls from a thread of its own, as Unity does, then runs what they posted. */
   private void game(Runnable calls) throws InterruptedException {
      Thread unity = new Thread(calls);
      unity.start();
      // Joining first makes sure every call has posted its work before idle runs the queue.
      unity.join();
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static List<String> log(String tag) {
      List<String> lines = new ArrayList<String>();
      // Only the messages are kept, in the order they were logged, so the tests compare exact
      // sequences.
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
         lines.add(item.msg);
      }
      return lines;
   }

   @Test
   public void startSessionShowsThePromoPausesTheGameAndPassesOnTheLocation() throws Exception {
      game(() -> {
         binding.kiipInit("key", "secret");
         binding.kiipStartSession();
      });
      // The first startSession in the Kiip stub returns a fullscreen promo, which is why a
      // fullscreen show, and with it the pause message, follows.
      assertEquals(asList("Start Session Finished w/ Promo", "FullscreenDidShow"), log("kiipbinding"));
      assertEquals(asList("UnitySendMessage(Main Camera, pauseGame, onFullscreenDidShow: pauseGame)"), log("Unity"));

      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(48.137);
      LocationManager locations = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
      shadowOf(locations).simulateLocation(fix);
      // Five seconds reaches the stub's dismiss delay, so the fullscreen dismissal and its resume
      // message come after the injected fix.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

      assertEquals(asList("user location: " + fix), log("Kiip"));
      assertEquals("FullscreenDidDismiss", log("kiipbinding").get(2));
      assertEquals("UnitySendMessage(Main Camera, resumeGame, onFullscreenDidDismiss: resumeGame)", log("Unity").get(1));
   }

   @Test
   public void endSessionFinishesOnlyAnOpenSession() throws Exception {
      game(() -> {
         binding.kiipInit("key", "secret");
         binding.kiipStartSession();
         binding.kiipEndSession();
         // The second end finds the stub's session already closed and gets its 409 error. Only the
         // last two lines are checked because the start lines come before them.
         binding.kiipEndSession();
      });
      List<String> lines = log("kiipbinding");
      assertEquals(asList("End Session Finished", "End Session Failed: (409) no session is open"),
            lines.subList(lines.size() - 2, lines.size()));
   }

   @Test
   public void achievementsUnlockedInOneFrameKeepTheirIdsAndAreRewardedOnce() throws Exception {
      game(() -> {
         binding.kiipInit("key", "secret");
         binding.kiipUnlockAchievement("first_win");
         binding.kiipUnlockAchievement("big_score");
         // The repeated id is already in the stub's set, so it gets null: "No Reward" and nothing
         // shown. That leaves two dismissals, each with clicked false, because the stub always
         // passes false.
         binding.kiipUnlockAchievement("first_win");
      });
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      assertEquals(asList("Achievement Unlocked", "With Reward", "NotificationDidShow",
            "Achievement Unlocked", "With Reward", "NotificationDidShow", "Achievement Unlocked", "No Reward",
            "NotificationDidDismiss(false)", "NotificationDidDismiss(false)"), log("kiipbinding"));
   }

   @Test
   public void leaderboardsUpdatedInOneFrameEachShowTheirNewBest() throws Exception {
      game(() -> {
         binding.kiipInit("key", "secret");
         // Both ids are new to the stub's best scores, so each update gets a notification. No
         // dismissals appear because the clock is not advanced.
         binding.kiipUpdateLeaderboard(1200, "high_scores");
         binding.kiipUpdateLeaderboard(300, "weekly");
      });
      assertEquals(asList("Leaderboard Updated", "NotificationDidShow", "Leaderboard Updated", "NotificationDidShow"),
            log("kiipbinding"));
   }

   @Test
   public void emptySecretFailsTheSession() throws Exception {
      game(() -> {
         // The stub's key check rejects an empty secret with 401 before any session opens.
         binding.kiipInit("key", "");
         binding.kiipStartSession();
      });
      assertEquals(asList("Start Session Failed: (401) the app secret is empty"), log("kiipbinding"));
   }
}
