/*
 * Raises the activity window's brightness in strong ambient light during day mode, and puts back
 * the brightness it saved once conditions stop holding. start registers a battery and power-save
 * receiver, the light sensor and, on API 29 and up, a thermal listener. Those callbacks and focus
 * changes update the shared flags visible, focused, night and bright, then call refresh. refresh
 * reads the sticky battery broadcast and the thermal status and asks SunlightPolicy.mayBoost
 * whether to boost. boosted and previous work as a pair, so the pre-boost brightness is captured
 * once and written back by restore. stop undoes every registration.
 */
package br.com.alrevik.gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

/** Lifecycle-bound owner of sensor, receiver and window-brightness mutations. */
final class SunlightController implements SensorEventListener {
    private final Activity activity;
    private final SensorManager sensors;
    private final PowerManager power;
    /**
     * Fires on each battery change and each power-save toggle, and re-evaluates with the last
     * known night value.
     */
    private final BroadcastReceiver battery = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(night); }
    };
    /**
     * registered and thermalRegistered together feed the thermalReady argument of mayBoost, so a
     * boost needs both registrations to have succeeded.
     */
    private boolean registered, thermalRegistered, visible, focused, night, bright, boosted, lightReliable;
    /**
     * Window screenBrightness from before the first boost; negative values such as this initial -1
     * make SunlightPolicy.target fall back to the system setting.
     */
    private float previous = -1f;
    private Object thermalListener;

    SunlightController(Activity activity) {
        this.activity = activity;
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Resets bright and lightReliable, so no boost can happen until the sensor reports a fresh
     * transition above the enter threshold.
     */
    void start(boolean isNight) {
        night = isNight;
        visible = true;
        // Focus is seeded from the window's current state rather than waiting for focus() to be
        // called.
        focused = activity.hasWindowFocus();
        bright = false;
        lightReliable = false;
        // The guard keeps repeated start calls from registering the receiver twice; if
        // registration throws, registered stays false and boosting stays blocked.
        if (!registered) {
            try {
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
                activity.registerReceiver(battery, filter);
                registered = true;
            } catch (RuntimeException ignored) { }
        }
        if (sensors != null) {
            Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (light != null) sensors.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // As with the receiver, a failed thermal registration leaves thermalRegistered false, so
        // mayBoost gets thermalReady false.
        if (Build.VERSION.SDK_INT >= 29 && power != null && !thermalRegistered) {
            try {
                thermalListener = ThermalApi29.add(activity, power, () -> refresh(night));
                thermalRegistered = true;
            } catch (RuntimeException ignored) { }
        }
        // Because bright was just cleared, this call always ends in restore() and never boosts.
        refresh(isNight);
    }
    /**
     * Losing focus clears bright, so after focus returns a boost again waits for a new sensor
     * transition.
     */
    void focus(boolean hasFocus) {
        focused = hasFocus;
        if (hasFocus) refresh(night);
        else { bright = false; restore(); }
    }

    void refresh(boolean isNight) {
        night = isNight;
        // Any RuntimeException while reading battery state or writing window attributes falls
        // through to restore().
        try {
            // Registering a null receiver only returns the current sticky battery intent; nothing
            // is subscribed.
            Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = intent == null ? -1 : intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent == null ? 0 : intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Uses long arithmetic for the percentage. For example, level 45 with scale 50 gives
            // 90. Missing extras give -1, which mayBoost rejects because it is below 25.
            int pct = scale > 0 && level >= 0 ? (int) (level * 100L / scale) : -1;
            // The battery temperature extra is in tenths of a degree Celsius. A missing extra
            // yields 0, which mayBoost rejects.
            int temperature = intent == null ? 0 : intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // Below API 29 this is -1, which also makes the thermalReady argument false.
            int thermal = Build.VERSION.SDK_INT >= 29 && power != null ? ThermalApi29.status(power) : -1;
            if (SunlightPolicy.mayBoost(visible, focused, night, bright,
                    power == null || power.isPowerSaveMode(), pct, temperature, thermal,
                    thermal >= 0 && thermalRegistered && registered)) {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                // previous is captured only on the first boost; otherwise a later refresh would
                // save the already boosted value and restore would never undo it.
                if (!boosted) { previous = params.screenBrightness; boosted = true; }
                // System brightness on a 0–255 scale, defaulting to 128 when the setting cannot be
                // read.
                int system = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
                params.screenBrightness = SunlightPolicy.target(previous, system);
                activity.getWindow().setAttributes(params);
            } else restore();
        } catch (RuntimeException error) { restore(); }
    }

    /**
     * Does nothing unless a boost is active. It writes previous back and clears boosted, so
     * calling it twice is harmless.
     */
    private void restore() {
        if (!boosted) return;
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = previous;
        activity.getWindow().setAttributes(params);
        boosted = false;
    }

    /**
     * Restores brightness before unregistering, so the window is never left boosted after the
     * controller stops.
     */
    void stop() {
        visible = false;
        bright = false;
        restore();
        if (sensors != null) sensors.unregisterListener(this);
        if (registered) { activity.unregisterReceiver(battery); registered = false; }
        if (Build.VERSION.SDK_INT >= 29 && thermalRegistered && power != null) {
            ThermalApi29.remove(power, thermalListener);
            thermalRegistered = false;
            thermalListener = null;
        }
    }

    /**
     * Readings that arrive while not visible are ignored entirely.
     */
    @Override public void onSensorChanged(SensorEvent event) {
        if (!visible) return;
        // An unreliable reading drops out of sunlight immediately and restores brightness without
        // going through refresh.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) { lightReliable = false; bright = false; restore(); return; }
        lightReliable = true;
        // Empty, non-finite or negative readings are treated as not bright.
        if (event.values.length == 0 || !Float.isFinite(event.values[0]) || event.values[0] < 0f) {
            bright = false; restore(); return;
        }
        // refresh runs only on a transition. For example, 8000 lux keeps an existing bright state
        // but cannot start one.
        boolean next = SunlightPolicy.sunlight(bright, event.values[0]);
        if (next != bright) { bright = next; refresh(night); }
    }

    /**
     * Mirrors the unreliable-reading path of onSensorChanged for accuracy changes reported
     * separately.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        lightReliable = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
        if (!lightReliable) { bright = false; restore(); }
    }

    /**
     * Holds the API 29 thermal calls; callers check SDK_INT >= 29 first. The listener is stored as
     * Object in the outer field.
     */
    private static final class ThermalApi29 {
        static Object add(Activity activity, PowerManager power, Runnable change) {
            PowerManager.OnThermalStatusChangedListener listener = status -> change.run();
            power.addThermalStatusListener(activity.getMainExecutor(), listener);
            return listener;
        }
        static void remove(PowerManager power, Object listener) {
            power.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) listener);
        }
        static int status(PowerManager power) { return power.getCurrentThermalStatus(); }
    }
}
