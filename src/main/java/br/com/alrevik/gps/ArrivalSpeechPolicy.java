package br.com.alrevik.gps;

/** Permite a fala de chegada somente logo após a confirmação do destino. */
public final class ArrivalSpeechPolicy {
    private static final long MAX_SPEECH_DELAY_MS = 5_000L;

    private ArrivalSpeechPolicy() {
    }

    /**
     * A negative confirmedAt means not confirmed. Speech also needs a fresh fix no earlier than
     * confirmation and at most 5 s after it.
     */
    public static boolean allowed(boolean routeActive, boolean arrivalCandidate,
                                  boolean filtersArrival, boolean arrived,
                                  boolean muted, long confirmedAt, long freshFixAt) {
        return routeActive && arrivalCandidate && !filtersArrival && arrived && !muted
                && confirmedAt >= 0L
                && freshFixAt >= confirmedAt
                && freshFixAt - confirmedAt <= MAX_SPEECH_DELAY_MS;
    }
}
