package com.landero.stub.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric): Google Play services' maps module, which draws the map, is missing on this host. The
 * fragment shows a plain view, and getMapAsync hands its callbacks one GoogleMap on a delegate that draws nothing and
 * keeps what the screen sets (setX is read back by isX or getX). Registered in src/test/resources/robolectric.properties.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private final Map<String, Object> settings = new HashMap<>();
    private final GoogleMap map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(
            IGoogleMapDelegate.class.getClassLoader(), new Class<?>[] {IGoogleMapDelegate.class}, this::answer));

    @Implementation
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Implementation
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    private Object answer(Object proxy, Method method, Object[] args) {
        String name = method.getName();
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
