/*
 * Finds one device location by listening briefly to a coarse provider and, if a different one
 * exists, a fine provider, both chosen among enabled providers in the constructor.
 * requestLocationUpdates registers listeners and posts a timeout; each listener keeps a fix only
 * if it is at least as accurate as the best so far, stores it in mLocation, forwards it and stops
 * its updates. The timeout removes all updates and reports null if nothing was kept.
 */
package me.lorlato.android.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

public class LocationHelper {

   private static final int DEFAULT_TIMEOUT = 30000;
   private static final int NETWORK_MINTIME = 30000;
   private static final int NETWORK_MINDISTANCE = 10;
   private static final int GPS_MINTIME = 30000;
   private static final int GPS_MINDISTANCE = 10;
   /**
    * 43,200,000 ms, which fits in an int; used only where fix age must outweigh accuracy.
    */
   private static final int TIME_THRESHOLD = 1000 * 60 * 60 * 12; // 12 hours

   private LocationManager mLM;
   private String mNetworkProvider;
   private String mGPSProvider;
   /**
    * Never cleared, so a later request on the same helper only accepts fixes at least as accurate
    * as this one.
    */
   private Location mLocation;
   private LocationListener mLocationListener;
   private Handler mMainThreadHandler;

   public LocationHelper(Context context) {
      // Handler() binds to the Looper of the constructing thread, so the timeout runs there; a
      // thread without a Looper makes this throw.
      mMainThreadHandler = new Handler();
      mLM = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

      // Network provider
      Criteria networkCriteria = new Criteria();
      networkCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
      mNetworkProvider = mLM.getBestProvider(networkCriteria, true);

      // GPS provider
      Criteria gpsCriteria = new Criteria();
      gpsCriteria.setAccuracy(Criteria.ACCURACY_FINE);
      mGPSProvider = mLM.getBestProvider(gpsCriteria, true);
      // The fine provider is kept only beside a different coarse one: if both criteria pick the
      // same provider it is used once, in the network slot.
      if (mNetworkProvider == null || mNetworkProvider.equals(mGPSProvider)) {
         mGPSProvider = null;
      }
   }

   public Location getLastKnownLocation() {
      Location networkLocation = null;
      Location GPSLocation = null;

      // Network location
      if (mNetworkProvider != null) {
         networkLocation = mLM.getLastKnownLocation(mNetworkProvider);
      }

      // GPS location
      if (mGPSProvider != null) {
         GPSLocation = mLM.getLastKnownLocation(mGPSProvider);
      }

      // Return the closest to now
      if (networkLocation == null && GPSLocation == null) {
         return null;
      } else {
         if (networkLocation == null) {
            return GPSLocation;
         } else if (GPSLocation == null) {
            return networkLocation;
         } else {
            // Fixes more than 12 hours apart go to the newer one; otherwise the smaller accuracy
            // radius wins, ties going to GPS. Example: network one hour newer at 50 m against GPS
            // at 10 m gives GPS; network 13 hours newer gives network whatever the radii.
            if (Math.abs(networkLocation.getTime() - GPSLocation.getTime()) > TIME_THRESHOLD) {
               return networkLocation.getTime() > GPSLocation.getTime() ? networkLocation : GPSLocation;
            } else {
               return networkLocation.getAccuracy() < GPSLocation.getAccuracy() ? networkLocation : GPSLocation;
            }
         }
      }
   }

   public void requestLocationUpdates(LocationListener listener) {
      requestLocationUpdates(listener, DEFAULT_TIMEOUT);
   }
   
   public void requestLocationUpdates(LocationListener listener, int timeOutMiliseconds) {
      mLocationListener = listener;
      // Posted before the provider check, so with no provider the listener gets null now and, as
      // mLocation stays null, null again when the timeout fires.
      mMainThreadHandler.postDelayed(mTimeoutRunnable, timeOutMiliseconds);
      if (mNetworkProvider == null && mGPSProvider == null) {
         mLocationListener.onLocationChanged((Location) null);
      } else {
         if (mNetworkProvider != null) {
            mLM.requestLocationUpdates(mNetworkProvider,
                                       NETWORK_MINTIME,
                                       NETWORK_MINDISTANCE,                                       
                                       mNetworkListener);
         }         
         if (mGPSProvider != null) {
            mLM.requestLocationUpdates(mGPSProvider,
                                       GPS_MINTIME,
                                       GPS_MINDISTANCE,
                                       mGPSListener);
         }
      }
   }

   public void removeUpdates() {
      mMainThreadHandler.removeCallbacks(mTimeoutRunnable);
      mLM.removeUpdates(mNetworkListener);
      mLM.removeUpdates(mGPSListener);
   }

   private Runnable mTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         removeUpdates();
         // If a fix was accepted the caller already has it, and this only stops listeners still
         // registered.
         if (mLocation == null) {
            mLocationListener.onLocationChanged((Location) null);
         }
      }
   };

   private LocationListener mNetworkListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
         // A worse fix is dropped and network updates keep coming.
         if (mLocation == null || location.getAccuracy() <= mLocation.getAccuracy()) {
            mLocation = location;     
            if (mGPSProvider == null) {
               // If there is no GPS provider, finish updates since this is the best availiable location
               mMainThreadHandler.removeCallbacks(mTimeoutRunnable);
            }
            // With a GPS provider the timeout stays posted, so GPS can still deliver a more
            // accurate fix until it fires.
            mLM.removeUpdates(mNetworkListener);
            if (mLocationListener != null) {
               mLocationListener.onLocationChanged(location);
            }
         }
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

   private LocationListener mGPSListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
         // An accepted GPS fix ends listening on both providers; the timeout still fires later but
         // finds mLocation set and reports nothing.
         if (mLocation == null || location.getAccuracy() <= mLocation.getAccuracy()) {
            mLocation = location;
            mLM.removeUpdates(mNetworkListener);
            mLM.removeUpdates(mGPSListener);
            if (mLocationListener != null) {
               mLocationListener.onLocationChanged(location);
            }
         }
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
}
