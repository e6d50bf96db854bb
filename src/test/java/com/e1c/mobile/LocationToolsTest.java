/*
 * Robolectric tests that build the App activity, drive LocationTools against a shadowed
 * LocationManager and check what reaches the engine through the calls Engine records for each
 * native method name. Simulated locations are delivered by idling the main looper, so posted
 * callbacks run before the checks, and counts add up over a whole test. The tests cover lifecycle
 * forwarding, provider queries, filtering of updates by distance and time, single updates,
 * provider status, and the foreground service that keeps updates running while the activity is
 * paused.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest {
    /**
     * TOOLS is the handle given to LocationTools and REQUEST the request id; native location calls
     * start with REQUEST and then TOOLS, and status calls start with TOOLS.
     */
    static final long TOOLS = 0x70, REQUEST = 5;
    ActivityController<App> app;
    ShadowLocationManager locations;
    LocationTools tools;

    @Before
    public void setUp() {
        // Engine's record is shared between tests, so it is cleared first to make every count
        // start at zero.
        Engine.calls.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app = Robolectric.buildActivity(App.class).setup();
        locations = shadowOf((LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE));
        // Both providers start enabled; stateAnswersFromLocationManager turns them off one at a
        // time.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tools = new LocationTools(TOOLS);
    }

    /**
     * Builds a GPS location whose wall-clock and elapsed time both come from the same seconds, so
     * the gap between two locations is the same on either clock; for example, seconds 10 and 26
     * are 16 s apart.
     */
    static Location fix(double latitude, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setTime(seconds * 1000);
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        return location;
    }

    /**
     * Returns the total number of location calls so far, not only those caused by this location,
     * so a filtered location leaves the number unchanged.
     */
    int passed(Location location) {
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return Engine.calls("NativeOnLocationChanged").size();
    }

    @Test
    public void appPassesItsLifecycleToListeners() {
        assertSame(app.get(), App.sActivity);
        List<String> events = new ArrayList<>();
        app.get().lifecycleListeners.add(new App.LifecycleListener() {
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
            public void onPause() { events.add("pause"); }
            public void onResume() { events.add("resume"); }
            public void onRotate() { events.add("rotate"); }
            public void onDestroy() { events.add("destroy"); }
        });
        Configuration landscape = new Configuration(app.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The orientation change is expected to produce "rotate" ahead of the pause, stop, start,
        // resume and destroy steps.
        app.configurationChange(landscape);
        app.pause().stop().start().resume().destroy();
        assertEquals(List.of("rotate", "pause", "stop", "start", "resume", "destroy"), events);
        // Destroying the activity clears the static reference to it.
        assertNull(App.sActivity);
    }

    @Test
    public void stateAnswersFromLocationManager() {
        Location last = fix(1, 1);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        assertSame(last, tools.getLastLocation(LocationManager.GPS_PROVIDER));
        assertEquals(LocationManager.GPS_PROVIDER, tools.getMostAccurateProvider(true));
        assertNotNull(tools.getMostPowerSavingProvider(true));
        Object[] providers = tools.getProviders(true);
        assertTrue(providers.length >= 2);
        assertTrue(providers[0] instanceof LocationProvider);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(tools.getProviderEnabled(LocationManager.GPS_PROVIDER));
        // getEnabled stays true while one provider is on and turns false only when both are off.
        assertTrue(tools.getEnabled());
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(tools.getEnabled());
    }

    @Test
    public void continuousUpdatesPassFixesMeetingBothMinimums() {
        // Asks for at least 100 m and 5 s between passed locations. The cases below show that 100
        // is the distance and 5 is the time.
        LocationTools.LocationChangeHandler handler = tools.startProvider(REQUEST, "gps", 100, 5, false);
        assertEquals(1, passed(fix(0, 10)));
        assertEquals(List.of(REQUEST, TOOLS), Engine.calls("NativeOnLocationChanged").get(0).args.subList(0, 2));
        // One degree of latitude is about 111 km, so 0.00009° is about 10 m. That is below 100 m,
        // so this location is filtered even though 10 s have passed.
        assertEquals(1, passed(fix(0.00009, 20))); // 10 m away
        assertEquals(2, passed(fix(0.0018, 26)));  // 200 m away, 16 s later
        // The handler is called directly to show that it applies the 5 s minimum itself, not only
        // through the location manager.
        handler.onLocationChanged(fix(0.0036, 27)); // 200 m away, 1 s later
        assertEquals(2, Engine.calls("NativeOnLocationChanged").size());
        tools.stopProvider(handler);
        // After stopProvider, a location far away and much later is no longer passed.
        assertEquals(2, passed(fix(1, 100)));
    }

    @Test
    public void singleUpdatePassesOneFix() {
        tools.startSingleUpdate(REQUEST, "gps", false);
        assertEquals(1, passed(fix(0, 10)));
        // The request ends after its first location, so the second one is not passed.
        assertEquals(1, passed(fix(1, 100)));
    }

    @Test
    public void providerStatusReachesEngine() {
        tools.startProviderStatusListener();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Provider changes arrive through the main looper, so it is idled before the calls are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Engine.Call> changes = Engine.calls("NativeOnProviderStatusChanged");
        assertEquals(List.of(TOOLS, "gps", false), changes.get(0).args);
        assertEquals(List.of(TOOLS, "gps", true), changes.get(1).args);
        tools.stopProviderStatusListener();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Engine.calls("NativeOnProviderStatusChanged").size());
    }

    @Test
    public void foregroundRequestsKeepServiceInForegroundWhilePaused() {
        // This request asks for the foreground service before FOREGROUND_SERVICE is granted.
        LocationTools.LocationChangeHandler plain = tools.startProvider(REQUEST, "gps", 0, 0, true);
        assertNull(tools.foregroundService); // no foreground service permission

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        LocationForegroundService service = Robolectric.buildService(LocationForegroundService.class).create().get();
        // Binding to LocationForegroundService now returns this service's binder, so LocationTools
        // ends up holding this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app.get(), LocationForegroundService.class), service.onBind(null));
        LocationTools.LocationChangeHandler first = tools.startProvider(REQUEST, "gps", 0, 0, true);
        LocationTools.LocationChangeHandler second = tools.startSingleUpdate(REQUEST, "gps", true);
        // The service connection is reported through the main looper, so it is idled before
        // foregroundService is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, tools.foregroundService);

        // Pausing the activity while foreground requests are open puts the service in the
        // foreground, with a notification on the location channel.
        app.pause();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("1c_mobile_location_channel", notification.getChannelId());
        assertEquals("IDS_LOCATIONMANAGER_GEOLOCATION_IN_PROGRESS",
                notification.extras.getString(Notification.EXTRA_TEXT));
        app.resume();
        // Resuming takes the service out of the foreground, but the service stays bound.
        assertTrue(shadowOf(service).isForegroundStopped());

        tools.stopProvider(plain); // counted for no foreground service
        tools.stopProvider(first);
        // The service stays bound while one foreground request remains. Stopping the last one
        // unbinds the connection and clears the field.
        assertSame(service, tools.foregroundService);
        tools.stopProvider(second);
        assertNull(tools.foregroundService);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(tools.serviceConnection));
    }
}
