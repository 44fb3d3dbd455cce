/*
 * Drives the branch-office and ATM screens under Robolectric, from the app's start and from the
 * logged-in menu, against the feeds of the class's bank server. A @Before hook clears static
 * location and office state so each test begins as a new process would. device() grants location
 * and turns GPS on, and deviceAt() delivers a fix. rows(), details(), table() and markers() read
 * what the list, the details and the map show. Robolectric's TabHost starts no tab, so tests build
 * the tab's activity themselves from the current tab spec and make the host its parent. A shadow
 * class makes Play services report missing for one test.
 */
package com.landero.banking.simba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.landero.android.gps.Locations;
import com.landero.banking.mobile.interfaces.IApplicationSettings;
import com.landero.banking.simba.AppDriver;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.storage.BranchOfficeStorage;
import com.landero.stub.bank.BankServer;
import com.landero.stub.host.ShadowSupportMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Branch offices and ATMs from First and the menu: listed by distance from the device, details, the bank's copy, the map. */
@RunWith(RobolectricTestRunner.class)
public class BranchOfficesTest {

    @Before
    public void newProcess() throws Exception {
        // each test starts as a new process would: no GPS helper or office list left by an earlier test
        Field gps = Locations.class.getDeclaredField("sLocationsInstance");
        // getDeclaredField with setAccessible lets the reflective write get past the field's
        // access check; set(null, …) targets the static field, so no instance is needed.
        gps.setAccessible(true);
        gps.set(null, null);
        Locations.setLocation(null);
        // Without these resets an earlier test's fix or stored offices would carry over, and the
        // first test's unsorted list would not hold.
        BranchOfficeStorage.destroy();
    }

    @AfterClass
    public static void stopBank() {
        // Stops the shared server so that the next test class starts its own through
        // AppDriver.bank().
        AppDriver.stopBank();
    }

    /** A Slovenian device with location allowed and GPS on. */
    private static void device() {
        // Grants fine location, turns the GPS provider on and gives the SIM the country code "si";
        // a test that later denies a permission does so after this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((TelephonyManager) AppDriver.context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("si");
    }

    /** From the start to First, the bank's feeds on the stand-in at a port. */
    private static Activity first(int port) {
        device();
        AppDriver.registerDeviceKeystore();
        // Taking the port as a parameter lets aFailingFeedIsAnsweredWithTheBanksCopyOnceOneWasRead
        // point the feeds at a port where no server listens.
        AppDriver.pointBankAt(AppDriver.context().getString(R.string.defaultBank), "http://127.0.0.1:" + port);
        return AppDriver.chooseEnvironment(AppDriver.next(AppDriver.launch()), "TEST");
    }

    /** First's branch-offices button, then the list tab (Robolectric's TabHost keeps tabs but starts none: started here as its child). */
    private static Activity offices(Activity first) {
        AppDriver.click(first, R.id.first_branchOfficeButton);
        Activity host = AppDriver.next(first);
        // The tab host has a current tab spec but no running child, so the intent that spec would
        // start is taken from it and the list is built from that intent.
        Intent tab = shadowOf(shadowOf(((TabActivity) host).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        ActivityController<BranchOfficesList> list = Robolectric.buildActivity(BranchOfficesList.class, tab);
        // Making the host the list's parent lets the list run as the tab host's child, as it would
        // inside a real TabHost.
        shadowOf(list.get()).setParent(host);
        list.setup();
        // Idling lets the feed loading post its results back to the main thread before the rows
        // are read.
        AppDriver.idle();
        return list.get();
    }

    private static LocationManager gps() {
        return (LocationManager) AppDriver.context().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void deviceAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // simulateLocation hands the fix to the listeners registered on the GPS provider; the idle
        // after it lets the list re-sort before it is read.
        shadowOf(gps()).simulateLocation(fix);
        AppDriver.idle();
    }

    /** Every row of the list as it shows: name, then distance when known. */
    private static List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.branchOfficeList_listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            // Rows are built straight from the adapter, so rows below the visible area are
            // included too.
            View row = view.getAdapter().getView(i, null, view);
            CharSequence distance = ((TextView) row.findViewById(R.id.branchOfficeItem_distance)).getText();
            // Before any fix the distance text is empty and a row is just the name, e.g.
            // "Poslovalnica Center"; after a fix it becomes "Poslovalnica Maribor 201 m".
            rows.add(((TextView) row.findViewById(R.id.branchOfficeItem_name)).getText() + (distance.length() > 0 ? " " + distance : ""));
        }
        return rows;
    }

    /** Taps the named row's left side and opens the details it starts. */
    private static Activity details(Activity list, String name) {
        ListView view = list.findViewById(R.id.branchOfficeList_listView);
        for (int i = 0; i < view.getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            if (name.contentEquals(((TextView) row.findViewById(R.id.branchOfficeItem_name)).getText())) {
                // The tap goes to the row's left side, not through the list's item click.
                row.findViewById(R.id.branchOfficeItem_leftSide).performClick();
                return AppDriver.next(list);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> table(Activity details, int id) {
        List<String> texts = new ArrayList<>();
        TableLayout table = details.findViewById(id);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Each table row becomes its name, ": " and its value.
            texts.add(((TextView) row.findViewById(R.id.row_line_name)).getText() + ": " + ((TextView) row.findViewById(R.id.row_line_value)).getText());
        }
        return texts;
    }

    /** The map's stand-in: the markers that the screen placed, its balloons and their taps. */
    private static ShadowSupportMapFragment mapOf(BranchOfficesMap map) {
        // Shadow.extract returns the map fragment's shadow, which records the markers the screen
        // placed, its info window and taps on that window.
        return Shadow.extract(map.getSupportFragmentManager().findFragmentById(R.id.branchOffices_map));
    }

    /** Each marker on the map: title, snippet, position and its icon's name. */
    private static List<String> markers(BranchOfficesMap map) {
        List<String> markers = new ArrayList<>();
        // Each entry joins title, snippet, position and the drawable resource name of the marker's
        // icon.
        mapOf(map).getMarkers().forEach((marker, options) -> markers.add(marker.getTitle() + " " + marker.getSnippet() + " "
                + marker.getPosition() + " " + map.getResources().getResourceEntryName(ObjectWrapper.unwrap(options.getIcon().zza()))));
        return markers;
    }

    @Test
    public void officesAndAtmsListedNearestFirstOnceTheDeviceKnowsWhereItIs() {
        Activity list = offices(first(AppDriver.bank().getPort()));
        // Before any fix the first text is the notice that the list is not sorted, and the rows
        // keep the feeds' order: offices first, then ATMs.
        assertEquals("Location unknown, so branch offices are not sorted by distance.", AppDriver.texts(list).get(0));
        assertEquals("[Poslovalnica Center, Poslovalnica Maribor, Bankomat Center, Bankomat Celje]", rows(list).toString());

        // After the fix the rows are sorted by distance, nearest first: 201 m, then 46 km, then
        // the two at 104 km.
        deviceAt(46.5530, 15.6450);
        assertEquals("[Poslovalnica Maribor 201 m, Bankomat Celje 46 km, Bankomat Center 104 km, Poslovalnica Center 104 km]",
                rows(list).toString());
    }

    @Test
    public void anOfficesDetailsShowItsOwnHoursAndContactsAndItsPhoneCallsTheBranch() {
        Activity list = offices(first(AppDriver.bank().getPort()));
        deviceAt(46.5530, 15.6450);
        Activity center = details(list, "Poslovalnica Center");
        assertEquals("[Mon–Fri: 8:00-12:00  and  14:00-17:00, Saturday: 8:00-12:00]", table(center, R.id.branchOfficeDetails_officeTimes).toString());
        assertEquals("[E-mail:  center@landero.example, Phone:  01 234 56 78]", table(center, R.id.branchOfficeDetails_contacts).toString());
        // Going back closes the details, so the list can be tapped again and AppDriver.next(list)
        // opens the next details screen.
        center.onBackPressed();

        Activity maribor = details(list, "Poslovalnica Maribor");
        // After the fix the details also show the office's distance, 201 m, matching its row.
        assertEquals("[Branch office, Poslovalnica Maribor, Glavni trg 5\n2000 Maribor\n, 201 m]", AppDriver.texts(maribor).subList(0, 4).toString());
        assertEquals("[Mon–Fri: 8:00-17:00]", table(maribor, R.id.branchOfficeDetails_officeTimes).toString());
        assertEquals("[Phone:  02 345 67 89]", table(maribor, R.id.branchOfficeDetails_contacts).toString());
        TextView phone = ((TableLayout) maribor.findViewById(R.id.branchOfficeDetails_contacts)).getChildAt(0).findViewById(R.id.row_line_value);
        ((Spanned) phone.getText()).getSpans(0, phone.length(), URLSpan.class)[0].onClick(phone);
        Intent call = shadowOf(maribor).getNextStartedActivity();
        // The number's spaces are dropped in the tel: URI: "02 345 67 89" becomes tel:023456789.
        assertEquals(Intent.ACTION_VIEW + " tel:023456789", call.getAction() + " " + call.getData());
    }

    @Test
    public void anAtmShowsTheAtmIconAndDetailsWithoutBranchHours() {
        Activity list = offices(first(AppDriver.bank().getPort()));
        Activity atm = details(list, "Bankomat Celje");
        // No fix was given in this test, so the details show no distance; the texts end with the
        // map button.
        assertEquals("[Branch office, Bankomat Celje, Prešernova ulica 10\n3000 Celje, Show on map]", AppDriver.texts(atm).toString());
        assertEquals(R.drawable.icon_atm, shadowOf(((ImageView) atm.findViewById(R.id.branchOfficeDetails_icon)).getDrawable()).getCreatedFromResId());
        // An ATM's office-times table has no rows at all.
        assertEquals(0, ((TableLayout) atm.findViewById(R.id.branchOfficeDetails_officeTimes)).getChildCount());
    }

    @Test
    public void aFailingFeedIsAnsweredWithTheBanksCopyOnceOneWasRead() throws Exception {
        // Starting on port 0 yields a free port; stopping the server at once leaves that port with
        // nothing listening, so the first list read fails and is empty.
        BankServer bank = BankServer.start(0);
        int port = bank.getPort();
        bank.stop();
        Activity first = first(port);
        assertEquals("[]", rows(offices(first)).toString());

        // A server on the same port answers the feeds again, and the next visit to the list shows
        // all four offices.
        bank = BankServer.start(port);
        assertEquals(4, rows(offices(first)).size());
        AppDriver.inject(IApplicationSettings.class).setAppSetting("UserLoginTypeKey", "PASS");
        // The login button is tapped and the screen it starts is opened while the server still
        // runs; only then is the server stopped.
        AppDriver.click(first, R.string.login_okButton);
        AppDriver.next(first);
        bank.stop();
        // With the server down, the list still shows the four offices in the feeds' order.
        assertEquals("[Poslovalnica Center, Poslovalnica Maribor, Bankomat Center, Bankomat Celje]", rows(offices(first)).toString());
    }

    /** The menu's branch-offices page, an office's details, then the map, which asks for the location itself. */
    @Test
    public void theMenusOfficesPageLeadsThroughDetailsToTheMap() throws Exception {
        // device() must come before login so that location is granted and GPS is on when the
        // menu's pages are created.
        device();
        Activity menu = AppDriver.loginWithPassword("janez", "geslo123");
        // swiped to the page: Robolectric's TabHost gives the tab labels no click
        ((ViewPager) menu.findViewById(R.id.pager)).setCurrentItem(2);
        AppDriver.idle();
        // The fix is delivered after the page shows, and the menu's list then puts the nearest
        // office first.
        deviceAt(46.5530, 15.6450);
        assertEquals("Poslovalnica Maribor 201 m", rows(menu).get(0));

        Activity maribor = details(menu, "Poslovalnica Maribor");
        AppDriver.click(maribor, R.string.btn_showOnMap);
        // Fine location is denied before the map screen opens, so the screen must ask for
        // permission; index 1 of its request is the coarse permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BranchOfficesMap map = (BranchOfficesMap) AppDriver.next(maribor);
        assertEquals(View.VISIBLE, map.findViewById(R.id.branchOfficesMap_header).getVisibility());
        assertEquals("Map", ((TextView) map.findViewById(R.id.header_Title)).getText().toString());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[1]);
        // While no permission is granted the map's location layer stays off.
        assertFalse(map.mGoogleMap.isMyLocationEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted and the result is delivered to the map screen, the
        // location layer turns on.
        map.onRequestPermissionsResult(111, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(map.mGoogleMap.isMyLocationEnabled());

        // every stored office is a marker (in the list's order, nearest first), the selected one in view
        assertEquals("[Poslovalnica Maribor Poslovalnica|pos-2 lat/lng: (46.5547,15.6459) map_marker_branch,"
                + " Bankomat Celje Bankomat|atm-2 lat/lng: (46.2309,15.2604) map_marker_atm,"
                + " Bankomat Center Bankomat|atm-1 lat/lng: (46.0512,14.5053) map_marker_atm,"
                + " Poslovalnica Center Poslovalnica|pos-1 lat/lng: (46.0511,14.5051) map_marker_branch]", markers(map).toString());
        CameraPosition camera = map.mGoogleMap.getCameraPosition();
        // The camera centres on the selected office's marker position at zoom 16.
        assertEquals(new LatLng(46.5547, 15.6459) + " 16.0", camera.target + " " + camera.zoom);

        // a marker's balloon shows its name and type; tapping the balloon opens that office's details
        Marker celje = new ArrayList<>(mapOf(map).getMarkers().keySet()).get(1);
        celje.showInfoWindow();
        View balloon = mapOf(map).getInfoWindow();
        assertEquals("Bankomat Celje", ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
        // The balloon uses the ATM type icon, a different drawable from the map marker's.
        assertEquals(R.drawable.icon_offices_atm, shadowOf(((ImageView) balloon.findViewById(R.id.type_icon)).getDrawable()).getCreatedFromResId());
        mapOf(map).clickInfoWindow();
        // Tapping the balloon opens that office's details; the second text there is its name.
        assertEquals("Bankomat Celje", AppDriver.texts(AppDriver.next(map)).get(1));

        map.onBackPressed();
        // Back from the map finishes it rather than starting another screen.
        assertTrue(map.isFinishing());
    }

    /** From First's list, Show on map reopens the tab host on its map tab, which asks for the location; back brings the details forward. */
    @Test
    public void firstsOfficeDetailsShowTheMapTab() {
        Activity list = offices(first(AppDriver.bank().getPort()));
        Activity maribor = details(list, "Poslovalnica Maribor");
        AppDriver.click(maribor, R.string.btn_showOnMap);
        Activity host = AppDriver.next(maribor);
        Intent tab = shadowOf(shadowOf(((TabActivity) host).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        // From First's details the tab host reopens with the map as its current tab.
        assertEquals(BranchOfficesMap.class.getName(), tab.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<BranchOfficesMap> map = Robolectric.buildActivity(BranchOfficesMap.class, tab);
        shadowOf(map.get()).setParent(host);
        map.setup();
        // Run as the host's child, the map hides its own header, unlike the map opened from the
        // menu.
        assertEquals(View.GONE, map.get().findViewById(R.id.branchOfficesMap_header).getVisibility());
        assertFalse(map.get().mGoogleMap.isMyLocationEnabled());

        // the tab host asked for the location; Robolectric's TabHost starts no tab, so the map is made its current one
        ((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(map.get());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The host receives the permission result, fine granted and coarse denied, and passes it
        // to its current activity, which turns the location layer on.
        host.onRequestPermissionsResult(111, shadowOf(host).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(map.get().mGoogleMap.isMyLocationEnabled());
        // a pause clears the markers and the next resume places each office once again
        map.pause().resume();
        // After resuming, there are four markers again, one per stored office with no duplicates.
        assertEquals(4, markers(map.get()).size());
        map.get().onBackPressed();
        // Back from the map starts the office's details screen again.
        assertEquals(BranchOfficeDetails.class.getName(), shadowOf(map.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Approximate location alone is enough: the tab host and the map opened on its own both turn the location layer on. */
    @Test
    public void anApproximateLocationIsEnoughForTheMap() {
        Activity maribor = details(offices(first(AppDriver.bank().getPort())), "Poslovalnica Maribor");
        AppDriver.click(maribor, R.string.btn_showOnMap);
        Activity host = AppDriver.next(maribor);
        Intent tab = shadowOf(shadowOf(((TabActivity) host).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        // Both location permissions are denied, so neither the map in the host nor the map built
        // alone without a parent turns the location layer on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<BranchOfficesMap> map = Robolectric.buildActivity(BranchOfficesMap.class, tab);
        shadowOf(map.get()).setParent(host);
        map.setup();
        BranchOfficesMap alone = Robolectric.buildActivity(BranchOfficesMap.class, tab).setup().get();
        assertFalse(map.get().mGoogleMap.isMyLocationEnabled() || alone.mGoogleMap.isMyLocationEnabled());

        ((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(map.get());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The results pair with the requested permissions: fine denied, coarse granted.
        int[] approximate = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        host.onRequestPermissionsResult(111, shadowOf(host).getLastRequestedPermission().requestedPermissions, approximate);
        assertTrue(map.get().mGoogleMap.isMyLocationEnabled());
        // The map built alone handles the same result itself and also turns the location layer on.
        alone.onRequestPermissionsResult(111, shadowOf(alone).getLastRequestedPermission().requestedPermissions, approximate);
        assertTrue(alone.mGoogleMap.isMyLocationEnabled());
    }

    /** This host's Play services, reported missing (on a fresh instance: the shared one keeps the run's shadow). */
    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        protected static GoogleApiAvailability getInstance() {
            // A fresh instance is returned, so this shadow's answer is used rather than the shared
            // instance.
            return ReflectionHelpers.callConstructor(GoogleApiAvailability.class);
        }

        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // Reporting SERVICE_MISSING makes the map screen act as though Play services are
            // absent.
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** Without Play services the map screen offers them in a dialog, and pauses and resumes without a map. */
    @Test
    @Config(shadows = NoPlayServices.class)
    public void withoutPlayServicesTheMapScreenStillPausesAndResumes() {
        Activity maribor = details(offices(first(AppDriver.bank().getPort())), "Poslovalnica Maribor");
        AppDriver.click(maribor, R.string.btn_showOnMap);
        Intent tab = shadowOf(shadowOf(((TabActivity) AppDriver.next(maribor)).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        ActivityController<BranchOfficesMap> map = Robolectric.buildActivity(BranchOfficesMap.class, tab).setup();
        // The map screen shows a dialog offering Play services.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pausing and resuming with no map in place must not fail, and the header stays hidden
        // afterwards.
        map.pause().resume();
        assertEquals(View.GONE, map.get().findViewById(R.id.branchOfficesMap_header).getVisibility());
    }
}
