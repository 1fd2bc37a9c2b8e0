/*
 * Runs turn-by-turn guidance as a foreground service for the route saved in active-route.json.
 * onCreate sets up the notification, speech, a wake lock and a 5 s stale-fix watchdog.
 * onStartCommand loads the route and subscribes to GPS and network fixes. Each accepted fix goes
 * through guide, which matches it to the route and then decides arrival, rerouting, maneuver text,
 * voice prompts and speed or radar warnings. It then publishes to one bound listener and the
 * ongoing notification. Reroute requests and Overpass road and camera downloads run on executors
 * and post their results back to the main handler, where generation counters discard results that
 * are out of date.
 */
package br.com.alrevik.gps;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing LocationListener directly lets the same object be registered for updates in
 * startFixes and removed in finishArrival and onDestroy.
 */
public final class NavigationService extends Service implements LocationListener {
    /**
     * Intent action that only toggles voice from its boolean "voice" extra, which defaults to
     * true. It is handled before route loading, so it never starts navigation on its own.
     */
    public static final String VOICE = "br.com.alrevik.gps.VOICE";
    /**
     * True once a route has loaded and fix updates were requested. It is cleared on STOP, at the
     * end of the delayed arrival shutdown and in onDestroy. Being volatile, a write is visible to
     * reads on any thread.
     */
    public static volatile boolean running;

    /**
     * Called with this service on attach, on every publish while not closed, and once more at
     * shutdown after the field has been cleared.
     */
    public interface Listener { void changed(NavigationService service); }
    /**
     * Returned from onBind so that a client in the same process gets the service instance itself.
     */
    public final class LocalBinder extends Binder { public NavigationService service() { return NavigationService.this; } }

    /**
     * Intent action sent by the notification's "Encerrar" button and handled first in
     * onStartCommand.
     */
    public static final String STOP = "br.com.alrevik.gps.STOP";
    private final LocalBinder binder = new LocalBinder();
    /**
     * Only one listener is held; attach replaces any previous one.
     */
    private Listener listener;
    /**
     * All async results, the watchdog and the delayed arrival shutdown run through this handler on
     * the main looper.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Watchdog posted from onCreate that repeats every 5 s. When the last accepted fix is no
     * longer fresh (a null location counts as not fresh), it clears position-dependent state and
     * shows the lost-signal message. For example, with no fix at all in the first 5 s, the title
     * switches to the signal-unavailable text.
     */
    final Runnable staleWatch = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop once the service is closed.
            if (closed) return;
            if (!arrived && !fresh(location)) {
                invalidatePosition();
                if (routing) {
                    // Bumping routeGeneration makes the pending reroute callback see a mismatched
                    // snapshot and return without touching routing, so routing has to be cleared
                    // here.
                    routeGeneration++;
                    routing = false;
                }
                departure.resetConfirmation();
                title = "Sinal de GPS indisponível";
                detail = "Aguardando localização atual";
                meta = "";
                next = "";
                warning = "Não siga a instrução anterior";
                turnDistance = Double.POSITIVE_INFINITY;
                roadLimit = "";
                speedAlerts.reset();
                suspendGuidance();
                publish();
            }
            // Reposts after every run, whether or not the fix was stale.
            main.postDelayed(this, 5000);
        }
    };
    /**
     * Runs the Overpass road and camera downloads, up to three at a time. Reroute requests instead
     * go one at a time through routeIo.
     */
    final ExecutorService io = Executors.newFixedThreadPool(3);
    final ExecutorService routeIo = Executors.newSingleThreadExecutor();
    /**
     * Each async job captures an incremented value of its counter, and its callback applies
     * results only if the counter is unchanged. Incrementing a counter anywhere else therefore
     * cancels that kind of in-flight work.
     */
    int routeGeneration;
    int roadGeneration;
    int camGeneration;
    LocationManager lm;
    PowerManager.WakeLock wake;
    TextToSpeech tts;
    MainActivity.Route route;
    RouteMatcher matcher = new RouteMatcher();
    ArrivalPolicy arrivalPolicy = new ArrivalPolicy();
    final AlertPolicy speedAlerts = new AlertPolicy();
    /**
     * rerouteIssue holds the last reroute failure text, shown in follow mode while unmatched. It
     * is cleared by a successful match or a new route.
     */
    String roadLimit = "", rerouteIssue = "";
    List<RoadSpeed.Way> roadWays = new ArrayList<>();
    /**
     * NaN means no road download has started yet, so the next matched fix may fetch one. roadLon
     * only matters once roadLat is set.
     */
    double roadLat = Double.NaN, roadLon;
    /**
     * ready is true only after TTS initialised and accepted pt-BR. arrivalSpoken guards against
     * repeating the arrival line.
     */
    boolean ready, voice = true, closed, routing, arrived, arrivalSpoken;
    /**
     * Elapsed-realtime ms of arrival, or -1 before it.
     */
    long arrivedAt = -1L;
    final SpeechPolicy speechQueue = new SpeechPolicy();
    final VoiceGuidancePolicy voiceGuidance = new VoiceGuidancePolicy();
    /**
     * Elapsed-realtime ms until which a maneuver prompt counts as playing. During that window,
     * alerts queue behind it instead of flushing it.
     */
    long criticalSpeechUntil;
    /**
     * Set in guide only when the fix snapped to the route, no reroute is running and accuracy is
     * at most 25 m. speechAllowed requires it.
     */
    boolean matchedForSpeech;
    final ReroutePolicy departure = new ReroutePolicy();
    String mode = "", sessionId = "";
    boolean followOnly;
    /**
     * Starting at -15000 means now minus it is at least 15000 ms, above the 12000 ms gap, so the
     * first radar alert is never held back even right after boot.
     */
    long lastRadarSpeech = -15000L;
    List<MainActivity.Cam> cameras = new ArrayList<>();
    MainActivity.Cam nearestRadar;
    double radarAhead;
    long lastAlert;
    String destination = "", cameraStatus = "";
    /**
     * An infinite turnDistance means no maneuver is shown. A NaN camLat means no camera download
     * has been done for this route.
     */
    double destLat, destLon, progress, lastMatchedProgress, turnDistance = Double.POSITIVE_INFINITY, camLat = Double.NaN, camLon;
    String title = "Iniciando navegação", detail = "Aguardando GPS", meta = "", next = "", warning = "";
    /**
     * lastMatchedIndex is -1 before any match. stepIndex only advances within one route and is
     * reset to 0 when the route is replaced.
     */
    int lastMatchedIndex = -1, offCount, stepIndex;
    /**
     * lastRoad, lastCam and lastRoute are wall-clock ms. lastNotification is elapsed-realtime ms.
     * lastAcceptedElapsed is the elapsed-realtime nanos of the newest processed fix.
     */
    long lastRoad, lastCam, lastRoute, lastNotification, lastAcceptedElapsed;
    /**
     * Radar keys with an "-above" or "-near" suffix, so each kind of alert for a camera is spoken
     * at most once per route. The set is cleared when a new route is taken.
     */
    Set<String> alerted = new HashSet<>();
    /**
     * Copy of the last accepted fresh fix. It is null after signal loss or when GPS is switched
     * off.
     */
    Location location;
    /**
     * True only when the last fix snapped onto the route outside a reroute. It gates road and
     * camera downloads, speed limits and radar speech.
     */
    boolean matchedForRoad;

    /**
     * The "guidance" channel uses low importance and no sound. It must exist before the foreground
     * notification below is posted.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager n = getSystemService(NotificationManager.class);
        NotificationChannel c = new NotificationChannel("guidance", "Navegação em andamento", NotificationManager.IMPORTANCE_LOW);
        c.setSound(null, null);
        n.createNotificationChannel(c);
        // If startForeground throws, the service marks itself closed so later intents are ignored,
        // then stops before creating TTS, the wake lock or the watchdog.
        try {
            // From API 29 the location foreground-service type is declared explicitly.
            if (Build.VERSION.SDK_INT >= 29) startForeground(41, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(41, notification());
        } catch (RuntimeException ignored) { closed = true; stopSelf(); return; }
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // TTS initialises asynchronously, and speech requested before then is queued by say. On
        // success the language and navigation audio attributes are set, then a pending arrival
        // line or the queued prompts are played.
        tts = new TextToSpeech(getApplicationContext(), status -> {
            ready = status == TextToSpeech.SUCCESS;
            if (ready && tts != null) {
                int result = tts.setLanguage(new Locale("pt", "BR"));
                // If pt-BR data is missing or unsupported, ready falls back to false and no prompt
                // is spoken.
                ready = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
                tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                if (ready) {
                    if (arrived) speakArrival();
                    else drainSpeech();
                }
            }
        });
        // Partial wake lock that is not reference counted. The acquire made on every fix therefore
        // does not stack, and one release frees it.
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlreVik:guidance");
        wake.setReferenceCounted(false);
        // The watchdog's first check runs as soon as the main looper is free.
        main.post(staleWatch);
    }

    /**
     * Always returns START_NOT_STICKY. A restart with a null intent is turned into an immediate
     * stop.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if (closed) return START_NOT_STICKY;
        // STOP bumps all three generation counters, so any reroute, road or camera result still in
        // flight is discarded when it arrives.
        if (STOP.equals(intent.getAction())) {
            closed = true;
            running = false;
            routeGeneration++;
            camGeneration++;
            roadGeneration++;
            suspendGuidance();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (VOICE.equals(intent.getAction())) { setVoice(intent.getBooleanExtra("voice", true)); return START_NOT_STICKY; }
        // Only the first start loads a route. Later non-STOP, non-VOICE intents are ignored while
        // a route is loaded.
        if (route == null) {
            try {
                File active = new File(getFilesDir(), "active-route.json");
                // Any read or parse error, or a missing required key, falls through to the catch
                // below.
                JSONObject json = new JSONObject(new String(Files.readAllBytes(active.toPath()), StandardCharsets.UTF_8));
                mode = json.optString("mode");
                sessionId = json.optString("session");
                // The mode and session stored in the file must match the intent extras as judged
                // by GuidanceSessionPolicy. Otherwise the start is treated as a failure.
                if (!GuidanceSessionPolicy.matches(
                        mode,
                        intent.getStringExtra("mode"),
                        sessionId,
                        intent.getStringExtra("session"))) {
                    throw new Exception("Invalid session");
                }
                followOnly = RouteStartPolicy.FOLLOW.equals(mode);
                route = decode(json);
                destination = json.getString("destination");
                destLat = json.getDouble("lat");
                destLon = json.getDouble("lon");
                voice = json.optBoolean("voice", true);
                // A route needs at least two points and a valid destination before navigation is
                // marked running.
                if (route.points.length < 2 || !Geo.valid(destLat, destLon)) throw new Exception();
                running = true;
                // Locally stored cameras are merged in before any download.
                cameras = LocalCameras.merge(this, cameras);
                startFixes();
            } catch (Exception e) {
                title = "Não foi possível iniciar navegação";
                detail = "Abra o aplicativo e confira localização e rota";
                publish();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A null fix is never fresh. Otherwise coordinates, accuracy and fix age on the
     * elapsed-realtime clock are judged by FixPolicy.
     */
    boolean fresh(Location l) {
        return l != null && FixPolicy.fresh(
                l.getLatitude(),
                l.getLongitude(),
                l.hasAccuracy(),
                l.getAccuracy(),
                l.getElapsedRealtimeNanos(),
                SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Drops the road match and restarts arrival detection from scratch with a new ArrivalPolicy.
     * Speed limit and speed-alert state are also cleared so nothing stale carries over.
     */
    void invalidatePosition() {
        matchedForRoad = false;
        arrivalPolicy = new ArrivalPolicy();
        roadLimit = "";
        speedAlerts.reset();
    }

    /**
     * Empties queued speech, resets the voice-phase state and stops the current utterance. The
     * flag cleared here blocks new prompts until guide confirms a good match.
     */
    void suspendGuidance() {
        speechQueue.clear();
        voiceGuidance.reset();
        matchedForSpeech = false;
        criticalSpeechUntil = 0;
        if (tts != null) tts.stop();
    }

    /**
     * Every condition must hold: not follow-only, internal guidance on, voice on, not closed or
     * arrived, no reroute, matched for speech, and a fresh location.
     */
    boolean speechAllowed() {
        return !followOnly && NavigationSafety.internalGuidanceEnabled() &&
                voice && !closed && !arrived && !routing &&
                matchedForSpeech && fresh(location);
    }

    /**
     * The first polled entry flushes whatever TTS is playing and later entries queue behind it.
     * SpeechPolicy receives the session, the time and whether speaking is currently possible.
     */
    void drainSpeech() {
        boolean interrupt = true;
        while (true) {
            SpeechPolicy.Entry entry = speechQueue.poll(
                    sessionId,
                    SystemClock.elapsedRealtime(),
                    speechAllowed() && ready && tts != null);
            if (entry == null) return;
            // The utterance id combines session and routeGeneration.
            tts.speak(entry.text, interrupt ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, sessionId + "-" + routeGeneration);
            interrupt = false;
        }
    }

    /**
     * From API 33 posting notifications needs the runtime permission; earlier versions need no
     * check.
     */
    boolean notificationsAllowed() {
        return Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    // A fresh GPS fix may be kept over a newer non-GPS fix, as decided by MotionPolicy.
    boolean keepCurrentFix(Location current, Location candidate) {
        // Applies only when the current fix is GPS, the candidate is not, and both report
        // accuracy. MotionPolicy receives the current fix's age in nanos and both accuracies.
        return current != null && LocationManager.GPS_PROVIDER.equals(current.getProvider())
                && !LocationManager.GPS_PROVIDER.equals(candidate.getProvider())
                && current.hasAccuracy() && candidate.hasAccuracy()
                && MotionPolicy.keepGps(SystemClock.elapsedRealtimeNanos() - current.getElapsedRealtimeNanos(),
                current.getAccuracy(), candidate.getAccuracy());
    }

    /**
     * Without fine location permission, the service reports it and stops instead of requesting
     * updates.
     */
    void startFixes() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            title = "Localização precisa não permitida";
            detail = "Abra o aplicativo e permita a localização para continuar";
            publish();
            stopSelf();
            return;
        }
        try {
            boolean hasProvider = false;
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Providers the device does not have are skipped.
                if (!lm.getAllProviders().contains(p)) continue;
                // GPS is polled every 250 ms and network every 1000 ms, with no minimum distance,
                // even while switched off, so fixes arrive once location is turned on.
                lm.requestLocationUpdates(p, LocationManager.GPS_PROVIDER.equals(p) ? 250L : 1000L, 0, this);
                // hasProvider becomes true only for an enabled provider. Registration above still
                // applies to disabled ones, so fixes start once the user enables location.
                if (lm.isProviderEnabled(p)) {
                    hasProvider = true;
                    // A cached last-known fix is replayed only if it is still fresh.
                    Location cached = lm.getLastKnownLocation(p);
                    if (fresh(cached)) onLocationChanged(cached);
                }
            }
            // With no enabled provider, the service stays alive and only shows that GPS is off.
            if (!hasProvider) {
                title = "GPS desativado";
                detail = "Ative a localização do celular";
                publish();
            }
        } catch (SecurityException e) {
            title = "Localização indisponível";
            detail = "Abra o aplicativo e confira a permissão";
            publish();
            stopSelf();
        }
    }

    @Override public IBinder onBind(Intent intent) { return binder; }
    /**
     * Calling changed immediately gives a newly bound client the current state without waiting for
     * the next fix.
     */
    public void attach(Listener l) { listener = l; if (listener != null) listener.changed(this); }
    /**
     * The listener is cleared only if it is the same object, so a stale client detaching cannot
     * unhook a newer one.
     */
    public void detach(Listener l) { if (listener == l) listener = null; }

    /**
     * Turning voice off drops queued speech at once. Turning it on while TTS is ready either
     * retries the arrival line or plays queued prompts, each still subject to its own policy
     * checks.
     */
    public void setVoice(boolean enabled) {
        voice = enabled;
        if (!voice) suspendGuidance();
        else if (ready) {
            if (arrived) speakArrival();
            else drainSpeech();
        }
    }

    Notification notification() {
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct. Both are immutable
        // and refresh their extras on reuse.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, NavigationService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The body joins detail and meta with " · ". The expanded text adds the warning on its own
        // line.
        String body = detail + (meta.isEmpty() ? "" : " · " + meta);
        // Ongoing only until arrival, so the final "you arrived" notification can be dismissed. It
        // alerts only once across updates.
        return new Notification.Builder(this, "guidance")
                .setSmallIcon(getResources().getIdentifier("rumo_notification", "drawable", getPackageName()))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body + (warning.isEmpty() ? "" : "\n" + warning)))
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setOngoing(!arrived)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, "Encerrar", stop).build())
                .build();
    }

    /**
     * The listener is told on every call, but the notification under id 41 (the foreground one) is
     * replaced at most once per second. For example, publishes at 10000 ms and 10400 ms update it
     * only at 10000.
     */
    void publish() {
        if (closed) return;
        if (listener != null) listener.changed(this);
        long now = SystemClock.elapsedRealtime();
        if (notificationsAllowed() && now - lastNotification >= 1000) {
            lastNotification = now;
            getSystemService(NotificationManager.class).notify(41, notification());
        }
    }

    void say(String text, boolean critical) {
        // When speech is not allowed, the queue is also emptied, so old prompts cannot play later
        // when speech becomes allowed again.
        if (!speechAllowed()) {
            speechQueue.clear();
            return;
        }
        // With TTS ready, a critical prompt flushes current speech and others queue after it.
        // Before TTS is ready, the text is queued with session and time for drainSpeech.
        if (ready && tts != null) {
            tts.speak(text, critical ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, sessionId + "-" + routeGeneration);
        } else {
            speechQueue.add(text, sessionId, SystemClock.elapsedRealtime(), critical);
        }
    }

    void sayCritical(String text) {
        // Opens a 6 s window. For example, a maneuver spoken at 100000 ms makes alerts until
        // 106000 ms queue behind it instead of cutting it off.
        criticalSpeechUntil = SystemClock.elapsedRealtime() + 6000L;
        say(text, true);
    }

    boolean criticalSpeechActive() {
        return SystemClock.elapsedRealtime() < criticalSpeechUntil;
    }

    void sayAlert(String text) {
        // Alerts flush current speech only when no maneuver prompt is in its window.
        say(text, !criticalSpeechActive());
    }

    /**
     * Fixes after close or arrival, before a route exists, or null fixes are ignored.
     */
    @Override public void onLocationChanged(Location location) {
        if (closed || arrived || route == null || location == null) return;
        long sampleNanos = location.getElapsedRealtimeNanos();
        if (!fresh(location)) {
            // A stale fix causes signal loss only if it is newer than the last processed one.
            // Advancing the timestamp also makes any older fix arriving later be rejected.
            if (sampleNanos > lastAcceptedElapsed) {
                lastAcceptedElapsed = sampleNanos;
                this.location = null;
                invalidatePosition();
                if (routing) {
                    routeGeneration++;
                    routing = false;
                }
                departure.resetConfirmation();
                speedAlerts.reset();
                suspendGuidance();
                title = "Sinal de GPS indisponível";
                detail = "Aguardando localização atual";
                meta = "";
                next = "";
                warning = "Não siga a instrução anterior";
                turnDistance = Double.POSITIVE_INFINITY;
                roadLimit = "";
                publish();
            }
            return;
        }
        // Timestamps must strictly increase. A duplicate or out-of-order fix, for example 4.8 s
        // after an accepted 5.0 s fix, is dropped.
        if (sampleNanos <= lastAcceptedElapsed) return;
        // A network fix rejected here does not advance lastAcceptedElapsed, so a later GPS fix is
        // still compared against the kept one.
        if (keepCurrentFix(this.location, location)) return;
        lastAcceptedElapsed = sampleNanos;
        this.location = new Location(location);
        // Each accepted fix holds the CPU for 60 s, so the lock lapses by itself about a minute
        // after fixes stop.
        if (wake != null && !arrived) wake.acquire(60_000L);
        if (!arrived) {
            guide(location);
            // Roads are fetched only while matched, at least 45 s after the last request, and when
            // there has been no download yet or the fix is more than 650 m from the last query
            // centre (query radius 1800 m). arrived is rechecked because guide may have just
            // finished the route.
            if (!arrived && matchedForRoad && System.currentTimeMillis() - lastRoad > 45_000 && (Double.isNaN(roadLat) || Geo.distance(roadLat, roadLon, location.getLatitude(), location.getLongitude()) > 650))
                fetchRoads(location.getLatitude(), location.getLongitude());
            // Cameras use 90 s and 1200 m with a 4500 m query radius.
            if (!arrived && matchedForRoad && System.currentTimeMillis() - lastCam > 90_000 && (Double.isNaN(camLat) || Geo.distance(camLat, camLon, location.getLatitude(), location.getLongitude()) > 1200))
                fetchCameras(location.getLatitude(), location.getLongitude());
        }
        // Runs even after arrival in the same fix, and finishArrival reset lastNotification so the
        // arrival notification is not throttled.
        publish();
    }

    /**
     * Sets map-following text without maneuvers. Speech is suspended here only when guidance is
     * not already follow-only.
     */
    void followMap(Location l) {
        if (!followOnly) suspendGuidance();
        title = "Acompanhando rota no mapa";
        detail = destination;
        meta = "Recálculo automático ativo · sem instruções de manobras";
        next = "";
        warning = "";
        roadLimit = "";
        turnDistance = Double.POSITIVE_INFINITY;
    }

    void speakArrival() {
        // ArrivalSpeechPolicy decides from voice, TTS readiness, close and arrival state, whether
        // the line was already spoken, and time since arrival.
        if (!ArrivalSpeechPolicy.allowed(
                voice,
                ready && tts != null,
                closed,
                arrived,
                arrivalSpoken,
                arrivedAt,
                SystemClock.elapsedRealtime())) return;
        // arrivalSpoken is set only when speak returns SUCCESS, so a failed attempt can be retried
        // from TTS init or setVoice.
        if (tts.speak("Você chegou ao destino. Rota finalizada.", TextToSpeech.QUEUE_FLUSH, null, sessionId + "-arrival") == TextToSpeech.SUCCESS) {
            arrivalSpoken = true;
        }
    }

    /**
     * Runs once. acceptanceDistance is the destination's distance from the route end.
     */
    void finishArrival(double acceptanceDistance) {
        if (arrived || closed) return;
        arrived = true;
        arrivedAt = SystemClock.elapsedRealtime();
        turnDistance = 0;
        // All generations are bumped so late reroute, road or camera results cannot change the
        // finished state.
        routeGeneration++;
        camGeneration++;
        roadGeneration++;
        routing = false;
        matchedForRoad = false;
        roadLimit = "";
        speedAlerts.reset();
        // suspendGuidance calls tts.stop, so it has to run before speakArrival or it would cut the
        // arrival line off.
        suspendGuidance();
        speakArrival();
        main.removeCallbacks(staleWatch);
        // Deleting the route file prevents a later start from resuming the finished route.
        new File(getFilesDir(), "active-route.json").delete();
        // Above 50 m, the route is taken to end short of the destination. For example, 120 m gives
        // "Fim do acesso de carro" and a detail naming the formatted gap to the route end.
        title = acceptanceDistance > 50 ? "Fim do acesso de carro" : "Você chegou";
        detail = destination + (acceptanceDistance > 50 ? " · destino a " + MainActivity.distance(acceptanceDistance) + " do fim da rota" : "");
        meta = "Navegação concluída";
        next = "";
        warning = "";
        if (wake != null && wake.isHeld()) wake.release();
        // Location updates stop here. The watchdog was removed above, so nothing overwrites the
        // arrival text.
        if (lm != null) lm.removeUpdates(this);
        lastNotification = 0;
        // For 8 s closed stays false, so publish still delivers the arrival state. Afterwards the
        // listener is cleared before its last call, and the service removes its notification and
        // stops.
        main.postDelayed(() -> {
            running = false;
            closed = true;
            stopForeground(STOP_FOREGROUND_REMOVE);
            Listener l = listener;
            listener = null;
            if (l != null) l.changed(this);
            stopSelf();
        }, 8_000);
    }

    /**
     * Looks only at cameras within 700 m in a straight line. Each is snapped onto the route from 3
     * points behind the matcher index to 1000 ahead.
     */
    String nearbyCamera(Location l, double speed) {
        nearestRadar = null;
        double best = 700;
        for (MainActivity.Cam c : cameras) {
            if (Geo.distance(l.getLatitude(), l.getLongitude(), c.lat, c.lon) > 700) continue;
            // matcher.index may be -1 before a match, so both window bounds are clamped to valid
            // point indices.
            Geo.Snap s = Geo.snap(c.lat, c.lon, route.points, route.cumulative, Math.max(0, matcher.index - 3), Math.min(route.points.length - 1, Math.max(0, matcher.index) + 1000));
            double ahead = s.along - progress;
            // A camera qualifies when it lies within 20 m of the route, ahead of progress, nearer
            // than the best so far, and either has no direction or faces within 45° of the route
            // bearing. For example, one 15 m off the route at along 2350 m with progress 2000 m is
            // 350 m ahead.
            if (s.distance < 20 && ahead >= 0 && ahead < best && (Double.isNaN(c.direction) || Geo.angle(s.bearing, c.direction) <= 45)) {
                best = ahead;
                nearestRadar = c;
            }
        }
        // Without a qualifying camera, radarAhead stays at 700 and nearestRadar is null.
        radarAhead = best;
        if (nearestRadar == null) return "";

        return (nearestRadar.signal ? "Radar de semáforo" : "Radar cadastrado") + " a " + MainActivity.distance(best) + (nearestRadar.limit.isEmpty() ? "" : " · " + nearestRadar.limit + " km/h");
    }

    /**
     * Needs a nearest radar and ready TTS. RadarVoicePolicy then checks the state and fix quality,
     * and whether the radar is close enough for the speed.
     */
    void speakRadar(Location l, double speed, boolean heading, boolean overLimit) {
        if (nearestRadar == null || !ready || tts == null) return;
        if (!RadarVoicePolicy.allowed(
                voice,
                closed,
                arrived,
                routing,
                fresh(l),
                matchedForRoad,
                heading,
                l.getAccuracy())) return;
        if (!RadarVoicePolicy.approaching(radarAhead, speed)) return;
        String key = nearestRadar.key + (overLimit ? "-above" : "-near");
        long now = SystemClock.elapsedRealtime();
        // Each radar key is spoken once, with at least 12 s between radar utterances. A "near"
        // alert is skipped once the "above limit" alert for that radar has been spoken.
        if (alerted.contains(key) || now - lastRadarSpeech < 12000) return;
        if (!overLimit && alerted.contains(nearestRadar.key + "-above")) return;
        // Distance is rounded to 10 m, for example 347 m becomes 350.
        String speech = RadarVoicePolicy.message(
                nearestRadar.signal,
                (int) (Math.round(radarAhead / 10d) * 10),
                overLimit,
                roadLimit);
        // Flushes current speech unless a maneuver prompt is inside its window. The key is
        // recorded only on SUCCESS, so a failed speak can be retried on the next fix.
        int result = tts.speak(speech, criticalSpeechActive() ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, sessionId + "-radar");
        if (result == TextToSpeech.SUCCESS) {
            alerted.add(key);
            lastRadarSpeech = now;
        }
    }

    /**
     * Used in follow-only mode or when internal guidance is off: map-following text plus radar and
     * speed warnings, with no maneuvers.
     */
    void followAlerts(Location l, double speed, double heading, boolean course) {
        followMap(l);
        // While rerouting or unmatched, alerts are cleared and the reason is shown. A stored
        // reroute failure replaces the generic waiting text.
        if (routing || !matchedForRoad) {
            speedAlerts.reset();
            suspendGuidance();
            title = routing ? "Recalculando rota" : "Fora da rota ou posição não confirmada";
            detail = destination;
            meta = "";
            warning = routing
                    ? "Aguarde a atualização do caminho"
                    : rerouteIssue.isEmpty()
                    ? "Aguardando confirmação do GPS para atualizar a rota"
                    : rerouteIssue;
            return;
        }
        rerouteIssue = "";
        // Speed limit comes from the downloaded ways, using position, heading (only if the course
        // is usable) and accuracy.
        roadLimit = RoadSpeed.resolve(roadWays, l.getLatitude(), l.getLongitude(), heading, course, l.getAccuracy());
        String camera = nearbyCamera(l, speed);
        boolean knownSpeedAccuracy = l.hasSpeedAccuracy();
        float speedAccuracy = knownSpeedAccuracy
                ? l.getSpeedAccuracyMetersPerSecond()
                : 0f;
        AlertPolicy.Result speedAlert = speedAlerts.update(
                l.getElapsedRealtimeNanos() / 1000000L,
                true,
                l.hasSpeed(),
                speed,
                knownSpeedAccuracy,
                speedAccuracy,
                true,
                l.getAccuracy(),
                roadLimit);
        // Radar speech is told whether the speed alert is visible, which selects the "above" or
        // "near" variant.
        speakRadar(l, speed, course, speedAlert.visible);
        String over = speedAlert.visible
                ? "Acima do limite de " + roadLimit + " km/h"
                : "";
        // The warning is overwritten only when there is something to show. Otherwise it keeps the
        // empty value set by followMap.
        if (!camera.isEmpty() || !over.isEmpty())
            warning = camera.isEmpty() ? over : over.isEmpty() ? camera : camera + " · " + over;
    }

    /**
     * Clearing matchedForRoad first means any early return leaves the fix unmatched.
     */
    void guide(Location l) {
        matchedForRoad = false;
        double speed = FixPolicy.speed(l.hasSpeed(), l.getSpeed());
        // Heading is used only when FixPolicy accepts the bearing for this speed and accuracy;
        // otherwise 0 is passed with course false.
        boolean course = FixPolicy.heading(l.hasBearing(), l.getBearing(), speed, l.getAccuracy());
        double heading = course ? l.getBearing() : 0;
        // The matcher keeps its own state between fixes. snap.accepted false means the fix was not
        // confirmed on the route.
        Geo.Snap snap = matcher.update(
                l.getLatitude(),
                l.getLongitude(),
                l.getAccuracy(),
                speed,
                heading,
                course,
                l.getElapsedRealtimeNanos() / 1_000_000L,
                route.points,
                route.cumulative);
        boolean rawSignal = !snap.accepted;
        matchedForSpeech = !rawSignal &&
                !routing &&
                l.getAccuracy() <= 25f;
        // Accuracy worse than 25 m drops position-dependent state and any pending off-route
        // confirmation. Follow-only mode keeps the map text; otherwise a low-precision message
        // replaces the instruction.
        if (l.getAccuracy() > 25) {
            departure.resetConfirmation();
            invalidatePosition();
            suspendGuidance();
            if (followOnly) followMap(l);
            else {
                title = "Precisão do GPS insuficiente";
                detail = "Aguardando posição mais precisa";
                meta = "";
                next = "";
                turnDistance = Double.POSITIVE_INFINITY;
                warning = "Não siga a instrução anterior";
                roadLimit = "";
            }
            return;
        }
        // Progress is taken from the matcher even when the snap was not accepted.
        progress = matcher.progress;
        lastMatchedProgress = progress;
        lastMatchedIndex = matcher.index;
        double total = route.cumulative[route.cumulative.length - 1];
        double[] end = route.points[route.points.length - 1];
        double distanceEnd = Geo.distance(l.getLatitude(), l.getLongitude(), end[0], end[1]);
        double destinationDistance = Geo.distance(destLat, destLon, end[0], end[1]);
        // Snaps against only the last 30 points to test closeness to the route end.
        Geo.Snap finish = Geo.snap(l.getLatitude(), l.getLongitude(), route.points, route.cumulative, Math.max(0, route.points.length - 30), route.points.length - 1);
        double distanceRemaining = total - progress;
        // Because accuracy here is at most 25 m, the lateral tolerance is 30 to 31.25 m (25 m ×
        // 1.25 = 31.25). Along-route, the fix must be within the last min(40, total) metres; for
        // total 1000 m that means along ≥ 960.
        boolean nearEnd = finish.index >= 0
                && finish.distance <= Math.min(45, Math.max(30, l.getAccuracy() * 1.25))
                && finish.along >= Math.max(0, total - Math.min(40, total));
        matchedForRoad = !rawSignal && !routing;
        // ArrivalPolicy gets accuracy only when near the end and matched, otherwise infinity.
        // Speed is infinity when unknown. It also gets distances to the destination and route end,
        // the gap between them, and the remaining and total lengths.
        if (arrivalPolicy.update(
                l.getElapsedRealtimeNanos() / 1000000L,
                nearEnd && matchedForRoad
                        ? l.getAccuracy()
                        : Double.POSITIVE_INFINITY,
                l.hasSpeed()
                        ? speed
                        : Double.POSITIVE_INFINITY,
                Geo.distance(
                        l.getLatitude(),
                        l.getLongitude(),
                        destLat,
                        destLon),
                distanceEnd,
                destinationDistance,
                distanceRemaining,
                total)) {
            finishArrival(destinationDistance);
            return;
        }
        // ReroutePolicy confirms departure from the route using the match flag, accuracy and snap
        // distance. reroute sets routing, so the rawSignal or routing branch below then shows
        // "Recalculando rota".
        if (NavigationSafety.automaticRerouteEnabled() &&
                !routing &&
                departure.update(
                        l.getElapsedRealtimeNanos() / 1_000_000L,
                        !rawSignal,
                        l.getAccuracy(),
                        snap.distance)) {
            reroute();
        }
        // Follow-only or disabled guidance skips maneuver handling.
        if (followOnly || !NavigationSafety.internalGuidanceEnabled()) {
            followAlerts(l, speed, heading, course);
            return;
        }
        roadLimit = matchedForRoad
                ? RoadSpeed.resolve(roadWays, l.getLatitude(), l.getLongitude(), heading, course, l.getAccuracy())
                : "";
        int index = stepIndex;
        // Advances past "depart" steps and steps more than 8 m behind progress, but never past the
        // last step and never backward. For example, with progress 509 m a step at 500 m is
        // skipped; at 508 m it is kept.
        while (index < route.steps.size() - 1 && (route.steps.get(index).type.equals("depart") || route.steps.get(index).along < progress - 8))
            index++;
        stepIndex = index;
        MainActivity.Step step = route.steps.isEmpty() ? null : route.steps.get(index);
        // Clamped at 0 once progress passes the step.
        turnDistance = step == null ? Double.POSITIVE_INFINITY : Math.max(0, step.along - progress);
        double remaining = Math.max(0, total - progress);
        // Scales the route duration by the remaining fraction. For example, 1200 s, 10000 m total
        // and 2500 m remaining gives 300 s. Math.max(1, total) avoids dividing by zero.
        long seconds = Math.round(route.duration * remaining / Math.max(1, total));
        String arrival = new SimpleDateFormat("HH:mm", new Locale("pt", "BR")).format(new Date(System.currentTimeMillis() + seconds * 1000));
        // Under 30 m to the maneuver, the title switches to "Agora".
        title = step == null ? "Siga pela rota" : turnDistance < 30 ? "Agora" : MainActivity.distance(turnDistance);
        detail = step == null ? "Siga a linha do caminho" : step.instruction;
        next = index + 1 < route.steps.size() ? "Em seguida: " + route.steps.get(index + 1).instruction : "";
        meta = "Chegada " + arrival + "   ·   " + MainActivity.minutes(seconds) + " min   ·   " + MainActivity.distance(remaining);
        // VoiceGuidancePolicy picks the prompt phase from route generation, step, distance, speed
        // and time. It is eligible only while matched, not rerouting, and before an "arrive" step.
        VoiceGuidancePolicy.Phase guidancePhase = voiceGuidance.next(
                routeGeneration,
                index,
                turnDistance,
                speed,
                l.getElapsedRealtimeNanos() / 1000000L,
                !rawSignal &&
                        !routing &&
                        matchedForSpeech &&
                        step != null &&
                        !step.type.equals("arrive"));
        if (guidancePhase != VoiceGuidancePolicy.Phase.NONE) {
            // A prompt is spoken as critical, which opens the 6 s window that makes speed alerts
            // queue behind it.
            sayCritical(
                    VoiceGuidancePolicy.prefix(
                            guidancePhase,
                            turnDistance)
                            + step.instruction);
        }
        // An unconfirmed position or an active reroute overrides all maneuver text and silences
        // guidance.
        if (rawSignal || routing) {
            speedAlerts.reset();
            suspendGuidance();
            meta = "";
            roadLimit = "";
            title = routing
                    ? "Recalculando rota"
                    : "Posição não confirmada na rota";
            detail = "Manobras suspensas. Confira o caminho em local seguro";
            next = "";
            turnDistance = Double.POSITIVE_INFINITY;
            warning = "Não siga a instrução anterior";
            return;
        }
        String camera = nearbyCamera(l, speed);
        boolean knownSpeedAccuracy = l.hasSpeedAccuracy();
        float speedAccuracy = knownSpeedAccuracy
                ? l.getSpeedAccuracyMetersPerSecond()
                : 0f;
        AlertPolicy.Result speedAlert = speedAlerts.update(
                l.getElapsedRealtimeNanos() / 1000000L,
                true,
                l.hasSpeed(),
                speed,
                knownSpeedAccuracy,
                speedAccuracy,
                true,
                l.getAccuracy(),
                roadLimit);
        speakRadar(l, speed, course, speedAlert.visible);
        String over = speedAlert.visible
                ? "Acima do limite de " + roadLimit + " km/h"
                : "";
        // Unlike follow mode, the warning is always rewritten, so it clears when there is no
        // camera and no overspeed.
        warning = camera.isEmpty() ? over : over.isEmpty() ? camera : camera + " · " + over;
        if (speedAlert.speak)
            sayAlert("Atenção. Velocidade acima do limite de " + roadLimit + " quilômetros por hora.");
    }

    /**
     * Requires rerouting to be enabled, no reroute already running, a fresh fix of at most 25 m
     * accuracy and a valid destination. Otherwise it does nothing.
     */
    void reroute() {
        if (!NavigationSafety.automaticRerouteEnabled() ||
                closed ||
                arrived ||
                routing ||
                !fresh(location) ||
                location.getAccuracy() > 25 ||
                !Geo.valid(destLat, destLon)) return;
        // The attempt is recorded with ReroutePolicy before the request, using the fix time in ms.
        departure.attempted(location.getElapsedRealtimeNanos() / 1_000_000L);
        speedAlerts.reset();
        routing = true;
        matchedForRoad = false;
        roadLimit = "";
        rerouteIssue = "";
        arrivalPolicy = new ArrivalPolicy();
        suspendGuidance();
        title = "Recalculando rota";
        detail = destination;
        next = "";
        meta = "";
        turnDistance = Double.POSITIVE_INFINITY;
        warning = "Aguarde a atualização do caminho";
        publish();
        lastRoute = System.currentTimeMillis();
        // Incrementing the generation both tags this request and invalidates any older one still
        // pending.
        int snapshot = ++routeGeneration;
        // The request and the later position-change check use this copy, not the field that later
        // fixes overwrite.
        Location snapshotLocation = new Location(location);
        long snapshotTime = snapshotLocation.getElapsedRealtimeNanos() / 1_000_000L;
        double snapshotLatitude = snapshotLocation.getLatitude();
        double snapshotLongitude = snapshotLocation.getLongitude();
        double snapshotSpeed = FixPolicy.speed(
                snapshotLocation.hasSpeed(),
                snapshotLocation.getSpeed());
        boolean snapshotHeading = FixPolicy.heading(
                snapshotLocation.hasBearing(),
                snapshotLocation.getBearing(),
                snapshotSpeed,
                snapshotLocation.getAccuracy());
        routeIo.execute(() -> {
            try {
                // Coordinates are sent longitude first. GuidancePolicy builds the options from
                // accuracy, speed and, when usable, heading.
                JSONObject r = new JSONObject(Net.get("https://routing.openstreetmap.de/routed-car/route/v1/driving/" + snapshotLongitude + "," + snapshotLatitude + ";" + destLon + "," + destLat + GuidancePolicy.routeOptions(
                        snapshotLocation.getAccuracy(),
                        snapshotSpeed,
                        snapshotHeading ? snapshotLocation.getBearing() : 0.0,
                        snapshotHeading)));
                // Any response code other than "Ok", or a parse error, goes to the failure path in
                // the catch.
                if (!"Ok".equals(r.optString("code"))) throw new Exception();
                JSONArray routes = r.getJSONArray("routes");
                List<MainActivity.Route> candidates = new ArrayList<>();
                for (int i = 0; i < routes.length(); i++)
                    candidates.add(MainActivity.parseRoute(routes.getJSONObject(i)));
                // AutomaticRoutePolicy picks one candidate. A null result counts as failure.
                MainActivity.Route shortest = AutomaticRoutePolicy.shortest(candidates);
                if (shortest == null) throw new Exception("Sem rota válida");
                main.post(() -> {
                    // A result is dropped if the service closed, the generation moved on, it
                    // arrived, or the fix went stale. Routing is cleared here only when the
                    // generation still matches, since otherwise whoever bumped it already did.
                    if (closed || snapshot != routeGeneration || arrived || !fresh(location)) {
                        if (snapshot == routeGeneration) {
                            routing = false;
                            departure.failed();
                        }
                        return;
                    }
                    // The result is rejected if accuracy degraded or NavigationServicePolicy
                    // judges that the position moved too far since the snapshot.
                    if (location.getAccuracy() > 25 ||
                            !NavigationServicePolicy.acceptRerouteResult(
                                    snapshotTime,
                                    snapshotLatitude,
                                    snapshotLongitude,
                                    location.getElapsedRealtimeNanos() / 1_000_000L,
                                    location.getLatitude(),
                                    location.getLongitude())) {
                        routing = false;
                        departure.failed();
                        rerouteIssue = "Posição mudou durante o recálculo. Aguardando nova tentativa automática";
                        title = "Posição mudou durante o recálculo";
                        detail = destination;
                        meta = "";
                        next = "";
                        turnDistance = Double.POSITIVE_INFINITY;
                        warning = rerouteIssue;
                        speedAlerts.reset();
                        suspendGuidance();
                        publish();
                        return;
                    }
                    // The new route must start within 80 m of the current fix and end within 150 m
                    // of the destination.
                    if (shortest.points.length < 2 ||
                            !Geo.valid(shortest.points[0][0], shortest.points[0][1]) ||
                            !Geo.valid(
                                    shortest.points[shortest.points.length - 1][0],
                                    shortest.points[shortest.points.length - 1][1]) ||
                            Geo.distance(
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    shortest.points[0][0],
                                    shortest.points[0][1]) > 80 ||
                            Geo.distance(
                                    destLat,
                                    destLon,
                                    shortest.points[shortest.points.length - 1][0],
                                    shortest.points[shortest.points.length - 1][1]) > 150) {
                        routing = false;
                        departure.failed();
                        rerouteIssue = "Posição mudou durante o recálculo. Aguardando nova tentativa automática";
                        title = "Posição mudou durante o recálculo";
                        detail = destination;
                        meta = "";
                        next = "";
                        turnDistance = Double.POSITIVE_INFINITY;
                        warning = rerouteIssue;
                        speedAlerts.reset();
                        suspendGuidance();
                        publish();
                        return;
                    }
                    // On acceptance, every route-dependent field is reset and the road and camera
                    // generations are bumped, so downloads for the old route are ignored. Zeroed
                    // timers and NaN centres make the next matched fix fetch fresh data, and guide
                    // runs at once on the new route.
                    routing = false;
                    departure.matched();
                    rerouteIssue = "";
                    route = shortest;
                    cameras = LocalCameras.merge(this, Collections.emptyList());
                    alerted.clear();
                    cameraStatus = "";
                    warning = "";
                    lastCam = 0;
                    camGeneration++;
                    camLat = Double.NaN;
                    arrivalPolicy = new ArrivalPolicy();
                    matcher = new RouteMatcher();
                    lastMatchedProgress = 0;
                    progress = 0;
                    lastMatchedIndex = -1;
                    stepIndex = 0;
                    offCount = 0;
                    roadGeneration++;
                    roadWays = new ArrayList<>();
                    roadLimit = "";
                    lastRoad = 0;
                    roadLat = Double.NaN;
                    guide(location);
                    publish();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (closed || snapshot != routeGeneration) return;
                    routing = false;
                    departure.failed();
                    rerouteIssue = "Não foi possível atualizar a rota. Confira a conexão; nova tentativa automática. O caminho exibido pode estar desatualizado";
                    warning = rerouteIssue;
                    cameraStatus = "";
                    title = "Não foi possível recalcular";
                    detail = destination;
                    meta = "";
                    next = "";
                    turnDistance = Double.POSITIVE_INFINITY;
                    suspendGuidance();
                    publish();
                });
            }
        });
    }

    /**
     * Accepts a route from a caller only when the fix is fresh and within 25 m accuracy. The
     * expected destination must equal the stored one exactly as doubles.
     */
    boolean replaceRoute(MainActivity.Route next, double expectedLatitude, double expectedLongitude) {
        if (closed || arrived || next == null || next.points == null || next.points.length < 2 || !fresh(location) || location.getAccuracy() > 25 || expectedLatitude != destLat || expectedLongitude != destLon) return false;
        double[] first = next.points[0];
        double[] last = next.points[next.points.length - 1];
        // Same checks as an automatic reroute: start within 80 m of the fix, end within 150 m of
        // the destination.
        if (!Geo.valid(first[0], first[1]) || !Geo.valid(last[0], last[1]) || Geo.distance(location.getLatitude(), location.getLongitude(), first[0], first[1]) > 80 || Geo.distance(expectedLatitude, expectedLongitude, last[0], last[1]) > 150)
            return false;
        try {
            JSONObject routeData = encode(next, destination, destLat, destLon, voice);
            routeData.put("mode", mode);
            routeData.put("session", sessionId);
            File target = new File(getFilesDir(), "active-route.json");
            File temporary = new File(getFilesDir(), "active-route.json.tmp");
            // The file is written to a temporary file and moved atomically, so active-route.json
            // holds either the old or the new route. If storage fails, false is returned and the
            // current route is kept.
            Files.write(temporary.toPath(), routeData.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception storageFailure) {
            return false;
        }
        // Bumping routeGeneration drops any pending automatic reroute result before the new route
        // is taken.
        routeGeneration++;
        routing = false;
        suspendGuidance();
        route = next;
        departure.matched();
        rerouteIssue = "";
        speedAlerts.reset();
        arrivalPolicy = new ArrivalPolicy();
        matcher = new RouteMatcher();
        lastMatchedProgress = 0;
        progress = 0;
        lastMatchedIndex = -1;
        stepIndex = 0;
        offCount = 0;
        roadGeneration++;
        roadWays = new ArrayList<>();
        roadLimit = "";
        lastRoad = 0;
        roadLat = Double.NaN;
        cameras = LocalCameras.merge(this, Collections.emptyList());
        alerted.clear();
        cameraStatus = "";
        warning = "";
        lastCam = 0;
        camGeneration++;
        camLat = Double.NaN;
        guide(location);
        publish();
        return true;
    }

    /**
     * Re-merges locally stored cameras into the current list and republishes.
     */
    void reloadLocalCameras() { cameras = LocalCameras.merge(this, cameras); publish(); }

    void fetchRoads(double lat, double lon) {
        // Time and centre are recorded before the request, so even a failed download waits 45 s or
        // 650 m before the next try.
        lastRoad = System.currentTimeMillis();
        roadLat = lat;
        roadLon = lon;
        int snapshot = ++roadGeneration;
        // Overpass query for every highway way within 1800 m that is not an area, returning tags
        // and geometry.
        String query = "[out:json][timeout:15];way(around:1800," + lat + "," + lon + ")[highway][area!=yes];out tags geom;";
        io.execute(() -> {
            try {
                JSONArray elements = overpass(query).getJSONArray("elements");
                List<RoadSpeed.Way> downloaded = new ArrayList<>();
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject e = elements.getJSONObject(i);
                    JSONObject t = e.optJSONObject("tags");
                    JSONArray geometry = e.optJSONArray("geometry");
                    // Ways without tags or with fewer than two points are skipped. So are footway,
                    // path and similar non-car kinds.
                    if (t == null || geometry == null || geometry.length() < 2) continue;
                    String kind = t.optString("highway");
                    if (Arrays.asList("footway", "path", "cycleway", "steps", "pedestrian", "construction", "proposed").contains(kind))
                        continue;
                    RoadSpeed.Way way = new RoadSpeed.Way();
                    way.points = new double[geometry.length()][2];
                    for (int j = 0; j < geometry.length(); j++) {
                        way.points[j][0] = geometry.getJSONObject(j).getDouble("lat");
                        way.points[j][1] = geometry.getJSONObject(j).getDouble("lon");
                    }
                    way.base = t.optString("maxspeed");
                    way.forward = t.optString("maxspeed:forward");
                    way.backward = t.optString("maxspeed:backward");
                    way.oneway = t.optString("oneway");
                    // A roundabout with no explicit oneway tag is treated as oneway.
                    if (way.oneway.isEmpty() && "roundabout".equals(t.optString("junction")))
                        way.oneway = "yes";
                    Iterator<String> keys = t.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Any maxspeed key mentioning conditional, variable or lanes marks the
                        // way's limit as conditional.
                        if (key.startsWith("maxspeed") && (key.contains("conditional") || key.contains("variable") || key.contains("lanes")))
                            way.conditional = true;
                    }
                    downloaded.add(way);
                }
                main.post(() -> {
                    if (closed || arrived || snapshot != roadGeneration) return;
                    roadWays = downloaded;
                    // The limit is recomputed only for a fresh fix that is matched and outside a
                    // reroute; otherwise it is cleared.
                    roadLimit = fresh(location)
                            && matchedForRoad
                            && !routing
                            ? RoadSpeed.resolve(
                            roadWays,
                            location.getLatitude(),
                            location.getLongitude(),
                            location.getBearing(),
                            FixPolicy.heading(
                                    location.hasBearing(),
                                    location.getBearing(),
                                    FixPolicy.speed(
                                            location.hasSpeed(),
                                            location.getSpeed()),
                                    location.getAccuracy()),
                            location.getAccuracy())
                            : "";
                    publish();
                });
            } catch (Exception e) {
                // Failure clears the ways, so no limit from an older area lingers.
                main.post(() -> {
                    if (closed || arrived || snapshot != roadGeneration) return;
                    roadWays = new ArrayList<>();
                    roadLimit = "";
                    publish();
                });
            }
        });
    }

    /**
     * Tries each Overpass server in order and returns the first response that parses. If both
     * fail, the last exception is thrown.
     */
    static JSONObject overpass(String query) throws Exception {
        String[] servers = {"https://overpass-api.de/api/interpreter", "https://overpass.kumi.systems/api/interpreter"};
        Exception last = null;
        for (String server : servers) {
            try {
                return new JSONObject(new String(Net.request(server, "data=" + Net.enc(query)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }

    void fetchCameras(double lat, double lon) {
        lastCam = System.currentTimeMillis();
        camLat = lat;
        camLon = lon;
        int snapshot = ++camGeneration;
        // Finds nodes within 4500 m tagged as speed cameras or signal enforcement, plus any
        // elements tagged with those enforcement kinds. It then adds their member nodes and
        // outputs bodies with centres.
        String query = "[out:json][timeout:20];(node(around:4500," + lat + "," + lon + ")[highway=speed_camera];node(around:4500," + lat + "," + lon + ")[traffic_signals:enforcement];nwr(around:4500," + lat + "," + lon + ")[enforcement~\"maxspeed|traffic_signals|red_light\"];)->.devices;(.devices;>;);out body center;";
        io.execute(() -> {
            try {
                JSONArray elements = overpass(query).getJSONArray("elements");
                // Nodes are indexed by id so relation members can be resolved; relations are kept
                // for the second pass.
                Map<Long, JSONObject> nodes = new LinkedHashMap<>();
                List<JSONObject> relations = new ArrayList<>();
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject o = elements.getJSONObject(i);
                    if ("node".equals(o.optString("type")) && o.has("lat") && o.has("lon"))
                        nodes.put(o.optLong("id"), o);
                    else if ("relation".equals(o.optString("type"))) relations.add(o);
                }
                Map<String, MainActivity.Cam> cams = new LinkedHashMap<>();
                for (JSONObject n : nodes.values()) MainActivity.addCamera(cams, n, n.optJSONObject("tags"), null);
                // For relations that pass cameraTags, each "device" node member is added with the
                // relation's tags.
                for (JSONObject relation : relations) {
                    JSONObject tags = relation.optJSONObject("tags");
                    if (!MainActivity.cameraTags(tags)) continue;
                    JSONArray members = relation.optJSONArray("members");
                    if (members == null) continue;
                    for (int j = 0; j < members.length(); j++) {
                        JSONObject member = members.optJSONObject(j);
                        if (member == null || !"node".equals(member.optString("type")) || !"device".equals(member.optString("role")))
                            continue;
                        JSONObject node = nodes.get(member.optLong("ref"));
                        if (node != null) MainActivity.addCamera(cams, node, node.optJSONObject("tags"), tags);
                    }
                }
                List<MainActivity.Cam> result = new ArrayList<>(cams.values());
                // Downloaded cameras replace the earlier download but are merged with the local
                // ones.
                main.post(() -> {
                    if (closed || arrived || snapshot != camGeneration) return;
                    cameras = LocalCameras.merge(this, result);
                    cameraStatus = "";
                    publish();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (closed || arrived || snapshot != camGeneration) return;
                    cameraStatus = "";
                    publish();
                });
            }
        });
    }

    /**
     * Nothing to do: once the provider is on, incoming fixes restore guidance.
     */
    @Override public void onProviderEnabled(String provider) {
    }

    @Override public void onProviderDisabled(String provider) {
        // Only turning GPS off is handled; the network provider going away is ignored.
        if (closed || arrived || !LocationManager.GPS_PROVIDER.equals(provider)) return;
        location = null;
        invalidatePosition();
        // Bumping routeGeneration drops any pending reroute result, so routing is cleared here
        // directly.
        routeGeneration++;
        routing = false;
        departure.resetConfirmation();
        speedAlerts.reset();
        suspendGuidance();
        title = "GPS desativado";
        detail = "Ative a localização para continuar";
        meta = "";
        next = "";
        warning = "Não siga a instrução anterior";
        turnDistance = Double.POSITIVE_INFINITY;
        roadLimit = "";
        publish();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Cancels all async work through the generation counters, silences speech and notifies the
     * listener once after clearing it, then releases every resource.
     */
    @Override public void onDestroy() {
        closed = true;
        running = false;
        routeGeneration++;
        camGeneration++;
        roadGeneration++;
        suspendGuidance();
        if (listener != null) {
            Listener current = listener;
            listener = null;
            current.changed(this);
        }
        if (lm != null) lm.removeUpdates(this);
        // Removes the watchdog and every pending posted callback, including the delayed arrival
        // shutdown.
        main.removeCallbacksAndMessages(null);
        routeIo.shutdownNow();
        io.shutdownNow();
        if (tts != null) tts.shutdown();
        if (wake != null && wake.isHeld()) wake.release();
        // Deleting the route file prevents a later start from resuming this route.
        new File(getFilesDir(), "active-route.json").delete();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Both helpers delegate to RouteCodec. replaceRoute uses encode and onStartCommand uses
     * decode.
     */
    static JSONObject encode(MainActivity.Route route, String destination, double lat, double lon, boolean voice) throws Exception {
        return RouteCodec.encode(route, destination, lat, lon, voice);
    }

    static MainActivity.Route decode(JSONObject o) throws Exception {
        return RouteCodec.decode(o);
    }
}
