/*
 * Bridges calls from Unity game code to the Kiip SDK. Each public kiip* method posts its SDK call
 * to the UI thread of UnityPlayer.currentActivity, so calls made in order run in that order. The
 * other methods use Kiip.getInstance(), which kiipInit sets up, so kiipInit is called first. Each
 * request reports back through its own listener field, which logs and shows any returned resource.
 * Fullscreen view callbacks send pause and resume messages to Unity, and a finished session start
 * also begins a location lookup whose result goes to the SDK.
 */
package com.belratec.kiip;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import me.lorlato.android.util.LocationHelper;
import me.lorlato.api.Kiip;
import me.lorlato.api.KiipException;
import me.lorlato.api.Resource;

/**
 * Kiip binding for the Unity game code.
 *
 * The kiip Unity3d API is pretty simple.
 * - Init
 * - StartSession
 * - EndSession
 * - UnlockAchievement
 * - UpdateLeaderboard
 *
 * Every Kiip API call is run on the UI thread via runOnUiThread().
 */
public class Binding implements Kiip.ViewListener {

   public void kiipInit(String appKey, String appSecret) {
      // This call runs asynchronously.
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Kiip.init(UnityPlayer.currentActivity, appKey, appSecret);
            // Set right after init so the four view callbacks below reach this object for every
            // resource shown later.
            Kiip.getInstance().setViewListener(Binding.this);
         }
      });
   }

   public void kiipStartSession() {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // The outcome arrives later in mStartSessionListener; nothing is returned to the Unity
            // caller.
            Kiip.getInstance().startSession(UnityPlayer.currentActivity, mStartSessionListener);
         }
      });
   }

   public void kiipEndSession() {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Kiip.getInstance().endSession(UnityPlayer.currentActivity, mEndSessionListener);
         }
      });
   }

   public void kiipUnlockAchievement(String achievementId) {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Kiip.getInstance().unlockAchievement(achievementId, mUnlockAchievementListener, new String[0]);
         }
      });
   }

   public void kiipUpdateLeaderboard(int score, String leaderboardId) {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Unity passes the score first, but saveLeaderboard takes the leaderboard id before
            // the score.
            Kiip.getInstance().saveLeaderboard(leaderboardId, score,
                  mUpdateLeaderboardListener, new String[0]);
         }
      });
   }

   @Override
   public void onNotificationDidShow(Resource resource) {
      log("NotificationDidShow");
   }

   @Override
   public void onNotificationDidDismiss(Resource resource, boolean clicked) {
      log("NotificationDidDismiss(" + clicked + ")");
   }

   @Override
   public void onFullscreenDidShow(Resource resource) {
      // UnitySendMessage calls the method pauseGame on the GameObject named "Main Camera" with the
      // third string as its one argument, so that object needs a script with that method.
      log("FullscreenDidShow");
      // Pause the game
      UnityPlayer.UnitySendMessage("Main Camera", "pauseGame", "onFullscreenDidShow: pauseGame");
   }

   @Override
   public void onFullscreenDidDismiss(Resource resource) {
      log("FullscreenDidDismiss");

      // Resume the game
      UnityPlayer.UnitySendMessage("Main Camera", "resumeGame", "onFullscreenDidDismiss: resumeGame");
   }

   // ---- private implementation -----

   private Kiip.RequestListener<Resource> mStartSessionListener = new Kiip.RequestListener<Resource>() {
      // A null response means the session start brought no promotion; it is handed to showResource
      // either way, and the location lookup starts only here, after a successful start.
      @Override
      public void onFinished(Kiip manager, Resource response) {
         if (response != null) {
            log("Start Session Finished w/ Promo");
         } else {
            log("Start Session Finished No Promo");
         }
         manager.showResource(response);
         // A new helper is built per session start; it calls mLocationListener with each fix it
         // accepts, or with null when no provider exists or no fix arrives within its 30-second
         // default timeout.
         new LocationHelper(UnityPlayer.currentActivity).requestLocationUpdates(mLocationListener);
      }

      // A failed start skips both the resource display and the location lookup.
      @Override
      public void onError(Kiip manager, KiipException error) {
         log("Start Session Failed: (" + error.getCode() + ") " + error.getMessage());
      }
   };

   private Kiip.RequestListener<Resource> mEndSessionListener = new Kiip.RequestListener<Resource>() {
      @Override
      public void onFinished(Kiip manager, Resource response) {
         log("End Session Finished");
         manager.showResource(response);
      }

      @Override
      public void onError(Kiip manager, KiipException error) {
         log("End Session Failed: (" + error.getCode() + ") " + error.getMessage());
      }
   };

   private Kiip.RequestListener<Resource> mUnlockAchievementListener = new Kiip.RequestListener<Resource>() {
      @Override
      public void onFinished(Kiip manager, Resource response) {
         log("Achievement Unlocked");
         // Only an unlock that carries a reward shows anything; a null response is just logged.
         if (response != null) {
            log("With Reward");
            manager.showResource(response);
         } else {
            log("No Reward");
         }
      }

      @Override
      public void onError(Kiip manager, KiipException error) {
         log("Unlock Achievement Failed: (" + error.getCode() + ") " + error.getMessage());
      }
   };

   private Kiip.RequestListener<Resource> mUpdateLeaderboardListener = new Kiip.RequestListener<Resource>() {
      @Override
      public void onFinished(Kiip manager, Resource response) {
         log("Leaderboard Updated");
         manager.showResource(response);
      }

      @Override
      public void onError(Kiip manager, KiipException error) {
         log("Update Leaderboard Failed: (" + error.getCode() + ") " + error.getMessage());
      }
   };

   private LocationListener mLocationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
         // LocationHelper can deliver null here, on timeout or with no provider, and that null is
         // passed on unchanged.
         Kiip.getInstance().setUserLocation(location, null);
      }

      @Override
      public void onProviderDisabled(String provider) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
      }
   };

   /**
    * Writes a verbose log line under the tag "kiipbinding".
    */
   private void log(String text) {
      Log.v("kiipbinding", text);
   }

}
