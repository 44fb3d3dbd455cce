package com.landero.stub.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzad;
import com.google.android.gms.maps.internal.zzi;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric): Google Play services' maps module, which draws the map, is missing on this host. The
 * fragment shows a plain view, and getMapAsync hands its callbacks one GoogleMap on a delegate that draws nothing and
 * keeps what the screen sets (setX is read back by isX or getX), where moveCamera was sent and the markers added until
 * clear(). Each marker answers its title, snippet and position from its options; tapping it shows the balloon that the
 * screen's adapter gives, and tapping the balloon calls the screen's listener. The factories for marker icons and camera
 * moves, which Play services set up on a device, are set up here. Registered in src/test/resources/robolectric.properties.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private final Map<String, Object> settings = new HashMap<>();
    private final Map<zzx, MarkerOptions> markers = new LinkedHashMap<>();
    private zzx shown;
    private final GoogleMap map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(
            IGoogleMapDelegate.class.getClassLoader(), new Class<?>[] {IGoogleMapDelegate.class}, this::answer));

    @Implementation
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Implementation
    public void getMapAsync(OnMapReadyCallback callback) {
        // a descriptor from a resource keeps the resource's id; a camera update keeps the position it sends the camera to
        BitmapDescriptorFactory.zza((com.google.android.gms.internal.maps.zzi) Proxy.newProxyInstance(zzi.class.getClassLoader(),
                new Class<?>[] {com.google.android.gms.internal.maps.zzi.class}, (proxy, method, args) -> ObjectWrapper.wrap(args[0])));
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(ICameraUpdateFactoryDelegate.class.getClassLoader(),
                new Class<?>[] {ICameraUpdateFactoryDelegate.class},
                (proxy, method, args) -> ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) args[0], (Float) args[1]))));
        callback.onMapReady(map);
    }

    /** The markers on the map now, in the order they were added, each with the options it was added with. */
    public Map<Marker, MarkerOptions> getMarkers() {
        Map<Marker, MarkerOptions> now = new LinkedHashMap<>();
        markers.forEach((marker, kept) -> now.put(new Marker(marker), kept));
        return now;
    }

    /** The balloon of the marker last tapped, as the screen's info-window adapter gave it. */
    public View getInfoWindow() throws Exception {
        return (View) ObjectWrapper.unwrap(((zzi) settings.get("InfoWindowAdapter")).zzc(shown)); // its getInfoWindow
    }

    /** A tap on the balloon shown: the screen's info-window click listener gets its marker. */
    public void clickInfoWindow() throws Exception {
        ((zzad) settings.get("OnInfoWindowClickListener")).zzb(shown); // its onInfoWindowClick
    }

    /** One marker's delegate (zzx): title, snippet and position from its options; a tap shows its balloon; equal only to itself. */
    private Object marker(MarkerOptions kept, Object marker, Method method, Object[] args) {
        switch (method.getName()) {
            case "zzl": return kept.getTitle(); // Marker.getTitle
            case "zzk": return kept.getSnippet(); // getSnippet
            case "zzi": return kept.getPosition(); // getPosition
            case "zzB": shown = (zzx) marker; return null; // showInfoWindow
            case "zzC": case "equals": return marker == args[0]; // Marker.equals
            case "zzg": case "hashCode": return System.identityHashCode(marker); // Marker.hashCode
            default: return null;
        }
    }

    private Object answer(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("addMarker")) {
            MarkerOptions kept = (MarkerOptions) args[0];
            zzx marker = (zzx) Proxy.newProxyInstance(zzx.class.getClassLoader(), new Class<?>[] {zzx.class},
                    (self, called, with) -> marker(kept, self, called, with));
            markers.put(marker, kept);
            return marker;
        }
        if (name.equals("clear")) {
            markers.clear();
            return null;
        }
        if (name.equals("moveCamera")) {
            settings.put("CameraPosition", ObjectWrapper.unwrap((IObjectWrapper) args[0]));
            return null;
        }
        if (name.startsWith("set") && args != null && args.length == 1) {
            settings.put(name.substring(3), args[0]);
            return null;
        }
        Object value = settings.get(name.replaceFirst("^(is|get)", ""));
        Class<?> type = method.getReturnType();
        // nothing set: the type's default (false, 0, null)
        return value != null || !type.isPrimitive() || type == void.class ? value : Array.get(Array.newInstance(type, 1), 0);
    }
}
