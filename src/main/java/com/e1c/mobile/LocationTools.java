/*
 * Connects Android location services to native code, which creates LocationTools and then starts
 * and stops location requests through it. startProvider and startSingleUpdate each register a
 * LocationChangeHandler with the LocationManager; the handler filters fixes by time and distance
 * and passes accepted ones to NativeOnLocationChanged, and native code later hands the same
 * handler to stopProvider. ProviderStatusListener reports providers being enabled or disabled
 * through NativeOnProviderStatusChanged. Requests allowed to run in the foreground are counted in
 * foregroundCount, which keeps LocationForegroundService bound; the activity lifecycle callbacks
 * show its notification on pause, remove it on resume and release everything on destroy.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Keep;

import com.e1c.mobile.common.NotificationUtils;

import java.util.List;

@SuppressWarnings("unused")
public class LocationTools implements App.LifecycleListener {

    /**
     * One handler is made per request and holds that request's filter state; the instance returned
     * to native code must be passed back to stopProvider to end the request.
     */
    public static class LocationChangeHandler implements LocationListener {
        @Keep
        public LocationChangeHandler(long handle, boolean foregroundRequested) {
            Utils.traceDebug(this + ".ctor( " + handle + ", " + foregroundRequested + " )");
            mHandle = handle;
            this.foregroundRequested = foregroundRequested;
        }

        /**
         * Must run before the handler is registered with the LocationManager, because
         * onLocationChanged drops every fix while mActive is false.
         */
        public void start(float minDistance, long minTimePeriod, Location baseLocation) {
            Utils.traceDebug( this + ".start( " + minDistance + ", " + minTimePeriod + ", " + baseLocation + " )");
            mMinDistance = minDistance;
            mMinTimePeriod = minTimePeriod;
            mLastLocation = baseLocation;
            mActive = true;
        }

        @Override
        public void onLocationChanged(Location location) {
            Utils.traceDebug(this + ".onLocationChanged( " + location 
                    + " ), , mMinTimePeriod = " + mMinTimePeriod 
                    + ", mMinDistance = " + mMinDistance 
                    + ", mLastLocation = " + mLastLocation);

            // A fix passes when there is no previous fix, or when both the time and distance
            // limits are met. With 5000 ms and 10 m, a fix 6 s and 12 m after the last accepted
            // one passes, but one 6 s and 8 m away is dropped. mLastLocation then stays unchanged,
            // so later fixes are measured from the last accepted fix, not from the dropped one.
            if (mActive && 
                    ((null == mLastLocation) || 
                     ((location.getTime() - mLastLocation.getTime() >= mMinTimePeriod) && 
                      (location.distanceTo(mLastLocation) >= mMinDistance)))) {
                mLastLocation = location;
                // Passes both the per-request handle and the static nativeHandle shared by all
                // instances.
                NativeOnLocationChanged(mHandle, nativeHandle, location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Utils.traceDebug(this + ".onProviderDisabled( " + provider + " )");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Utils.traceDebug(this + ".onProviderEnabled( " + provider + " )");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Utils.traceDebug(this + ".onStatusChanged( " + provider + ", " + status + " )");
        }
        
        /** Native handle of the request, passed to NativeOnLocationChanged(). */
        public final long mHandle;
        /** Minimum time between location updates, in milliseconds. */
        public long mMinTimePeriod;
        /** Minimum movement between location updates, in meters */
        public float mMinDistance;
        /** Last received Location or null, if none. */
        public Location mLastLocation;
        /** Whether the handler is processing updates. */
        public boolean mActive;
        
        /**
         * True when the request was counted in foregroundCount when it started.
         */
        public boolean foregroundRequested;
    }

    /**
     * Inner class, because it reads the outer locationManager and nativeHandle; it reacts only to
     * providers being enabled or disabled.
     */
    public class ProviderStatusListener implements LocationListener {
        /**
         * Read once when the listener is created and includes disabled providers, so a disabled
         * provider is watched and reported once it is enabled.
         */
        public List<String> providers = locationManager.getProviders(false);
        
        @Override
        public void onLocationChanged(Location loc) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            NativeOnProviderStatusChanged(nativeHandle, provider, false);
        }

        @Override
        public void onProviderEnabled(String provider) {
            NativeOnProviderStatusChanged(nativeHandle, provider, true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
    
    @Keep
    @SuppressLint("getLastKnownLocation")
    public LocationTools(long handle) {
        // Needs App.sActivity to be set already; it supplies both the LocationManager and the
        // lifecycle listener list.
        Utils.traceDebug(this + ".LocationTools( " + Long.toHexString(handle) + " )");
        nativeHandle = handle;
        locationManager = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
        // Registering here makes the activity call onPause, onResume and onDestroy below, which
        // show and remove the foreground notification.
        App.sActivity.lifecycleListeners.add(this);
    }

    @Keep
    public boolean getEnabled() {
        // Only the GPS and network providers are checked; other providers do not affect the
        // result.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    @Keep
    public Location getLastLocation(String provider) {
        Utils.traceDebug(this + ".getLastLocation( " + provider + " )");
        // Returns the provider's cached fix without starting a request; this can be null when the
        // provider has no fix yet.
        return locationManager.getLastKnownLocation(provider);
    }

    @Keep
    public String getMostAccurateProvider(boolean enabledOnly) {
        Utils.traceDebug(this + ".getMostAccurateProvider()");
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Both this method and the power-saving one ask getBestProvider with a single criterion;
        // it can return null when no provider matches.
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    @Keep
    public String getMostPowerSavingProvider(boolean enabledOnly) {
        Utils.traceDebug(this + ".getMostPowerSavingProvider()");
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    @Keep
    public Object[] getProviders(boolean enabledOnly) {
        Utils.traceDebug(this + ".getProviders()");
        List<String> availableProviders = locationManager.getProviders(enabledOnly);
        LocationProvider[] providers = new LocationProvider[availableProviders.size()];
        for (int i = 0; i < availableProviders.size(); i++) {
            Utils.traceDebug(this + ".getProviders(), found = " + availableProviders.get(i));
            providers[i] = locationManager.getProvider(availableProviders.get(i));
        }
        return providers;
    }

    @Keep
    public boolean getProviderEnabled(String providerName) {
        return locationManager.isProviderEnabled(providerName);
    }

    @SuppressLint({"getLastKnownLocation", "MissingPermission"})
    @Keep
    public LocationChangeHandler startProvider(long handle,
            String provider, double minDistance, double minTimePeriod, boolean foregroundPermitted) {
        Utils.traceDebug(this + ".startProvider(" + provider + ", " + minDistance + ", "
                + minTimePeriod + ", " + foregroundPermitted + ")");
        
        // The service is bound only for requests that allow it, and only when the app permits a
        // foreground service; only such a request is counted.
        boolean foregroundRequested = foregroundPermitted && App.isForegroundServiceAllowed();
        if (foregroundRequested) {
            foregroundCount++;
            if (foregroundService == null) {
                Context context = App.sActivity.getApplicationContext();
                Intent serviceIntent = new Intent(context, LocationForegroundService.class);
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        LocationChangeHandler listener = new LocationChangeHandler(handle, foregroundRequested);
        // The filter takes the period as given. For example, 0.5 s gives a 500 ms filter here,
        // but the request below uses max(1000, 500) = 1000 ms.
        listener.start(
            (float) minDistance, (long) (minTimePeriod * 1000), locationManager.getLastKnownLocation(provider));
        // Minimum time period between updates is limited by 1sec
        minTimePeriod = Math.max(1000.0, minTimePeriod * 1000);
        // A distance of 0 lets the system deliver every fix, so distance filtering happens only in
        // onLocationChanged, measured against the last accepted fix.
        locationManager.requestLocationUpdates(provider, (long)minTimePeriod, 0 /*min_distance*/, listener);
        return listener;
    }

    
    @Keep
    public void startProviderStatusListener() {
        // The same listener is reused on every call, so calling again registers it again for each
        // provider in its list.
        if (providerListener == null) {
            providerListener = new ProviderStatusListener();
        }
        for (int i = 0; i < providerListener.providers.size(); i++) {
            // One request per provider at one update per hour (60*60*1000 = 3,600,000 ms) and 1000
            // m; the listener ignores the fixes themselves and forwards only provider enable and
            // disable events.
            locationManager.requestLocationUpdates(providerListener.providers.get(i), 60*60*1000, 1000, providerListener);    
        }
    }

    @SuppressLint("MissingPermission")
    @Keep
    public LocationChangeHandler startSingleUpdate(long handle, 
            String provider, boolean foregroundPermitted) {
        Utils.traceDebug(this + ".startSingleUpdate(" + provider + ", " + foregroundPermitted + ")");

        boolean foregroundRequested = foregroundPermitted && App.isForegroundServiceAllowed();
        if (foregroundRequested) {
            foregroundCount++;
            if (foregroundService == null) {
                Context context = App.sActivity.getApplicationContext();
                Intent serviceIntent = new Intent(context, LocationForegroundService.class);
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        LocationChangeHandler listener = new LocationChangeHandler(handle, foregroundRequested);
        // A zero period and distance with no starting fix means the filter accepts the one fix
        // this request delivers.
        listener.start(0.0F, 0L, null);
        locationManager.requestSingleUpdate(provider, listener, null);
        return listener;
    }

    @Keep
    public void stopProvider(LocationChangeHandler listener) {
        Utils.traceDebug(this + ".stopProvider( " + listener + " )");
        if (listener == null)
            return;
        // Updates are removed before the handler is marked inactive; clearing mActive also drops
        // any fix that was already queued.
        locationManager.removeUpdates(listener);
        
        Utils.traceDebug(listener + ".stop()");
        listener.mLastLocation = null;
        listener.mActive = false;
        if (listener.foregroundRequested) {
            // The check keeps the count from going below zero, for example after onDestroy has
            // already reset it to 0.
            if (foregroundCount > 0) {
                foregroundCount--;
                // The binding is dropped even while the service has not been delivered yet.
                if (foregroundCount == 0) {
                    App.sActivity.getApplicationContext().unbindService(serviceConnection);
                    foregroundService = null;
                }
            }
        }
    }

    @Keep
    public void stopProviderStatusListener() {
        locationManager.removeUpdates(providerListener);
    }

    public static native void NativeOnLocationChanged(long handle, long nativeHandle, Location loc);
    public static native void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean enabled);

    /**
     * Static, so every LocationTools instance shares it and the most recently constructed one sets
     * it.
     */
    public static long nativeHandle = 0;

    /** Reference to the Android location manager. */
    public final LocationManager locationManager;

    /** Listener for changes in provider status */
    public ProviderStatusListener providerListener;

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
        // Nothing is shown until the service connection has set foregroundService, even when
        // counted requests are active.
        if (foregroundCount > 0) {
            if (foregroundService != null) {
                String notificationContent = Utils.NativeLoadString("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS");
                Context context = App.sActivity;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The same channel id is set on the builder below so the notification posts to
                    // this channel on O and later.
                    String channelId = "1c_mobile_location_channel";

                    @SuppressWarnings("SpellCheckingInspection")
                    CharSequence channelName = "1C Location Channel";
                    NotificationChannel channel = new NotificationChannel(
                            channelId,
                            channelName,
                            NotificationManager.IMPORTANCE_DEFAULT);

                    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
                }

                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(Utils.getAppName(context))
                        .setContentText(notificationContent);
                NotificationUtils.setupNotification(context, builder);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("1c_mobile_location_channel");
                }
                Notification pushNotification = builder.build();

                // Q and later pass the location service type; P uses the two-argument form; older
                // versions post a plain notification with the same id, which onResume and
                // onDestroy cancel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    foregroundService.startForeground(1879048193, pushNotification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    foregroundService.startForeground(1879048193,
                            pushNotification);
                } else {
                    ((NotificationManager)App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(1879048193, pushNotification);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Mirrors onPause: on P and later the notification is removed with the foreground state,
        // below P it is cancelled by its id.
        if (foregroundCount > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (foregroundService != null)
                    foregroundService.stopForeground(true);
            } else {
                ((NotificationManager)App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(1879048193);
            }
        }
    }

    @Override
    public void onRotate() {
    }

    @Override
    public void onDestroy() {
        // Removes the notification, drops the binding and resets the count to 0, so a later
        // stopProvider will not unbind a second time.
        if (foregroundCount > 0) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (foregroundService != null)
                    foregroundService.stopForeground(true);
            } else {
                ((NotificationManager)App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(1879048193);
            }

            App.sActivity.getApplicationContext().unbindService(serviceConnection);
            foregroundService = null;
            foregroundCount = 0;
        }
    }

    /**
     * Number of running requests that were counted as foreground; the service binding is kept
     * while it is above zero.
     */
    public int foregroundCount;
    /**
     * Set asynchronously by serviceConnection; null until the service connects and again after
     * unbinding or disconnection.
     */
    public LocationForegroundService foregroundService;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a binder returned by a service in this process, as
            // LocationForegroundService returns its LocalBinder.
            LocationForegroundService.LocalBinder binder = (LocationForegroundService.LocalBinder) service;
            foregroundService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            foregroundService = null;
        }
    };
} // LocationTools
