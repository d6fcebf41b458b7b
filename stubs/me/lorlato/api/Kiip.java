// Stand-in for the rewards service's Android SDK, which the game's Unity project brings; the
// service is not rebuilt here. It answers from what the calls did, in memory, with no network,
// and holds only the members that the Binding calls.
package me.lorlato.api;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Kiip {

   public interface RequestListener<T> {
      void onFinished(Kiip manager, T response);

      void onError(Kiip manager, KiipException error);
   }

   public interface ViewListener {
      void onNotificationDidShow(Resource resource);

      void onNotificationDidDismiss(Resource resource, boolean clicked);

      void onFullscreenDidShow(Resource resource);

      void onFullscreenDidDismiss(Resource resource);
   }

   /** As no player is there to close a shown view, it is dismissed this long after it shows. */
   private static final long DISMISS_DELAY_MS = 5000;

   private static Kiip instance;

   private final String appKey;
   private final String appSecret;
   private final Set<String> unlockedAchievements = new HashSet<String>();
   private final Map<String, Integer> bestScores = new HashMap<String, Integer>();
   private boolean promoGiven;
   private boolean sessionOpen;
   private ViewListener viewListener;

   private Kiip(String appKey, String appSecret) {
      this.appKey = appKey;
      this.appSecret = appSecret;
   }

   public static void init(Context context, String appKey, String appSecret) {
      instance = new Kiip(appKey, appSecret);
   }

   public static Kiip getInstance() {
      return instance;
   }

   public void setViewListener(ViewListener listener) {
      viewListener = listener;
   }

   public void startSession(Context context, RequestListener<Resource> listener) {
      if (!checkKeys(listener)) {
         return;
      }
      sessionOpen = true;
      Resource promo = promoGiven ? null : new Resource(true, "welcome promo");
      promoGiven = true;
      listener.onFinished(this, promo);
   }

   public void endSession(Context context, RequestListener<Resource> listener) {
      if (!checkKeys(listener)) {
         return;
      }
      if (!sessionOpen) {
         listener.onError(this, new KiipException(409, "no session is open"));
         return;
      }
      sessionOpen = false;
      listener.onFinished(this, null);
   }

   public void unlockAchievement(String id, RequestListener<Resource> listener, String[] extras) {
      if (checkKeys(listener)) {
         listener.onFinished(this, unlockedAchievements.add(id) ? new Resource(false, "reward for " + id) : null);
      }
   }

   public void saveLeaderboard(String id, int score, RequestListener<Resource> listener, String[] extras) {
      if (!checkKeys(listener)) {
         return;
      }
      Integer best = bestScores.get(id);
      if (best != null && score <= best) {
         listener.onFinished(this, null);
         return;
      }
      bestScores.put(id, score);
      listener.onFinished(this, new Resource(false, "new best " + score + " on " + id));
   }

   public void setUserLocation(Location location, RequestListener<Location> listener) {
      Log.i("Kiip", "user location: " + location);
   }

   /** Tells the view listener that the resource shows, then that it was dismissed; null shows nothing. */
   public void showResource(final Resource resource) {
      if (resource == null || viewListener == null) {
         return;
      }
      final ViewListener listener = viewListener;
      if (resource.fullscreen) {
         listener.onFullscreenDidShow(resource);
      } else {
         listener.onNotificationDidShow(resource);
      }
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
         @Override
         public void run() {
            if (resource.fullscreen) {
               listener.onFullscreenDidDismiss(resource);
            } else {
               listener.onNotificationDidDismiss(resource, false);
            }
         }
      }, DISMISS_DELAY_MS);
   }

   /** Answers an error for a missing app key or secret; returns whether both were given. */
   private boolean checkKeys(RequestListener<Resource> listener) {
      if (TextUtils.isEmpty(appKey)) {
         listener.onError(this, new KiipException(401, "the app key is empty"));
      } else if (TextUtils.isEmpty(appSecret)) {
         listener.onError(this, new KiipException(401, "the app secret is empty"));
      } else {
         return true;
      }
      return false;
   }
}
