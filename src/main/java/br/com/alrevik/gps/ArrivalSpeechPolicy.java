package br.com.alrevik.gps;

/** Permite a fala de chegada somente logo após a confirmação do destino. */
public final class ArrivalSpeechPolicy {
    private static final long MAX_SPEECH_DELAY_MS = 5_000L;

    private ArrivalSpeechPolicy() {
    }

    /**
     * A negative arrivedAt means not arrived. Speech also needs now to be no earlier than
     * arrival and at most 5 s after it.
     */
    public static boolean allowed(boolean voice, boolean ready,
                                  boolean closed, boolean arrived,
                                  boolean spoken, long arrivedAt, long now) {
        return voice && ready && !closed && arrived && !spoken
                && arrivedAt >= 0L
                && now >= arrivedAt
                && now - arrivedAt <= MAX_SPEECH_DELAY_MS;
    }
}
