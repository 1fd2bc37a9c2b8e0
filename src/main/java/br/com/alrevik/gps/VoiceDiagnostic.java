/*
 * Runs a spoken test of the text-to-speech engine behind injected engine, audio-focus, clock and
 * listener interfaces, and reports every State change with a Portuguese message. prepare creates
 * the engine once and reaches READY_PT_BR only after the Portuguese language is set. test then
 * needs a normal audio mode and transient focus, queues one utterance under a per-attempt id and
 * starts a 15-second timer. The engine's progress is fed back through onStart, onDone and onError,
 * which act only for the current id; cancel and close stop playback and give focus back, and after
 * close every entry point returns at once.
 */
package br.com.alrevik.gps;

import java.util.UUID;

/**
 * Diagnóstico explícito do TTS.
 */
final class VoiceDiagnostic {
    interface Engine {
        int SUCCESS = 0;
        int ERROR = -1;
        int LANG_MISSING_DATA = -1;
        int LANG_NOT_SUPPORTED = -2;

        void create(Init init);
        int setPtBr();
        int speak(String text, String id);
        void stop();
        void shutdown();
    }

    interface Init {
        void done(int status);
    }

    interface Progress {
        void start(String id);
        void done(String id);
        void error(String id);
    }

    interface Audio {
        boolean normalMode();
        boolean requestTransientNavigationFocus();
        void abandonFocus();
    }

    interface Clock {
        void later(Runnable action, long delayMs);
        void cancel(Runnable action);
    }

    interface Listener {
        void changed(State state, String message);
    }

    enum State {
        IDLE, INITIALIZING, READY_PT_BR, NO_ENGINE, PT_BR_MISSING_DATA,
        PT_BR_NOT_SUPPORTED, FOCUS_DENIED, QUEUE_REJECTED, PLAYING,
        DONE, PLAYBACK_ERROR, TIMEOUT, CANCELLED
    }

    private final String instanceId;
    private final Engine engine;
    private final Audio audio;
    private final Clock clock;
    private final Listener listener;
    private State state = State.IDLE;
    private String activeId;
    private Runnable timeout;
    private boolean created, ready, closed, focused;
    private int generation;

    VoiceDiagnostic(Engine engine, Audio audio, Clock clock, Listener listener) {
        this.instanceId = UUID.randomUUID().toString();
        this.engine = engine;
        this.audio = audio;
        this.clock = clock;
        this.listener = listener;
    }

    State state() {
        return state;
    }

    void prepare() {
        // The created flag makes creation one-shot: after NO_ENGINE or a language failure, prepare
        // does not try again.
        if (closed || created) {
            return;
        }
        created = true;
        set(State.INITIALIZING, "Preparando motor PT-BR");
        engine.create(status -> {
            // The init result can arrive after close, and is then ignored.
            if (closed) return;
            if (status != Engine.SUCCESS) {
                set(State.NO_ENGINE, "Motor de voz indisponível");
                return;
            }
            int language = engine.setPtBr();
            // -1 is read as missing data, -2 as unsupported, any other negative as unavailable;
            // zero or more counts as ready.
            if (language == Engine.LANG_MISSING_DATA) {
                set(State.PT_BR_MISSING_DATA, "Dados de voz PT-BR ausentes");
            } else if (language == Engine.LANG_NOT_SUPPORTED) {
                set(State.PT_BR_NOT_SUPPORTED, "PT-BR não é suportado pelo motor");
            } else if (language < Engine.SUCCESS) {
                set(State.PT_BR_NOT_SUPPORTED, "PT-BR indisponível no motor");
            } else {
                ready = true;
                set(State.READY_PT_BR, "Motor PT-BR pronto para diagnóstico");
            }
        });
    }

    void test() {
        if (closed) return;
        prepare();
        // If create reports back asynchronously, the first test call only starts preparation and
        // returns; test must be called again once READY_PT_BR is reported.
        if (!ready) return;
        cancelTimeout();
        // Retrying during playback stops the old utterance and drops its focus before focus is
        // asked for again.
        if (state == State.PLAYING) {
            engine.stop();
            releaseFocus();
        }
        if (!audio.normalMode()) {
            set(State.FOCUS_DENIED,
                    "Teste bloqueado durante chamada ou modo de áudio ativo");
            return;
        }
        if (!audio.requestTransientNavigationFocus()) {
            set(State.FOCUS_DENIED,
                    "Outro áudio tem prioridade; o teste não foi iniciado");
            return;
        }
        focused = true;
        // Incrementing generation gives each attempt a new id, so late callbacks from an earlier
        // attempt fail the active check.
        activeId = "rumo-voice-diagnostic-" + instanceId + "-" + (++generation);
        int status = engine.speak(
                "Teste de voz do Rumo. Se você ouviu esta mensagem, o áudio está pronto.",
                activeId
        );
        // On a rejected queue, focus is released at once because no callback will arrive to finish
        // the attempt.
        if (status != Engine.SUCCESS) {
            set(State.QUEUE_REJECTED, "O motor recusou a fila de fala");
            releaseFocus();
            return;
        }
        set(State.PLAYING,
                "Teste enviado ao motor; ainda não confirma áudio audível");
        // The timer captures this attempt's number, so a timer from an older attempt does nothing
        // even if it fires.
        int expected = generation;
        timeout = () -> {
            if (closed || state != State.PLAYING || generation != expected) return;
            engine.stop();
            // State is assigned directly because finish both notifies the listener and clears the
            // timer and focus.
            state = State.TIMEOUT;
            finish("Sem retorno do motor em 15 segundos");
        };
        clock.later(timeout, 15_000);
    }

    void onStart(String id) {
        if (active(id)) set(State.PLAYING, "Motor iniciou; confirme ouvindo o aparelho");
    }

    void onDone(String id) {
        if (active(id)) {
            state = State.DONE;
            finish("Motor concluiu; callbacks não confirmam áudio audível");
        }
    }

    void onError(String id) {
        if (active(id)) {
            state = State.PLAYBACK_ERROR;
            finish("Erro durante a reprodução pelo motor");
        }
    }

    void cancel() {
        if (closed) return;
        cancelTimeout();
        engine.stop();
        releaseFocus();
        // The listener hears of cancellation only if a test was playing; in other states stop and
        // focus release still run, but state is unchanged.
        if (state == State.PLAYING) set(State.CANCELLED, "Teste interrompido");
    }

    void close() {
        if (closed) return;
        // cancel must run before closed is set, since cancel returns early once the instance is
        // closed.
        cancel();
        closed = true;
        engine.shutdown();
    }

    private boolean active(String id) {
        // Requiring PLAYING means callbacks after DONE, TIMEOUT, PLAYBACK_ERROR or CANCELLED are
        // ignored even if the id matches.
        return !closed && state == State.PLAYING && activeId != null && activeId.equals(id);
    }

    private void cancelTimeout() {
        if (timeout != null) {
            clock.cancel(timeout);
            timeout = null;
        }
    }

    private void finish(String message) {
        cancelTimeout();
        releaseFocus();
        listener.changed(state, message);
    }

    private void releaseFocus() {
        // The focused flag makes release idempotent and calls abandonFocus only after a granted
        // request.
        if (focused) {
            audio.abandonFocus();
            focused = false;
        }
    }

    private void set(State next, String message) {
        state = next;
        listener.changed(state, message);
    }
}
