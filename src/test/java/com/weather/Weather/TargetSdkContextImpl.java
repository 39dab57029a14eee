package com.weather.Weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Two device rules that Robolectric's ContextImpl does otherwise: implicit service intents are
 * refused only for apps targeting API 21 or later, and a receiver registered on an activity (or a
 * service) gets that component as its onReceive context. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class TargetSdkContextImpl extends ShadowContextImpl {

    private static final Map<BroadcastReceiver, BroadcastReceiver> registered = new WeakHashMap<>();

    @RealObject private Context realContext;

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }

    @Implementation
    @Override
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        final Context outer = ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
        BroadcastReceiver delivery = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(outer, intent);
            }
        };
        registered.put(receiver, delivery);
        return super.registerReceiver(delivery, filter);
    }

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver delivery = registered.remove(receiver);
        super.unregisterReceiver(delivery != null ? delivery : receiver);
    }
}
