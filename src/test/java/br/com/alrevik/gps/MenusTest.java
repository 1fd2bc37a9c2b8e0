/*
 * Drives the idle menu through Robolectric dialogs. menu clicks a path of entries and runs
 * RumoStart.idle after each click, so the next dialog is open before it is read. The tests cover
 * the saved destinations list, the trip list fed by a guided drive, the voice test against
 * ShadowTextToSpeech, and locally added radars appearing on both the map and the running
 * NavigationService.
 */
package br.com.alrevik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The idle menu: Destinos, Trajetos and Ajustes. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * Reset after every test because this flag is static rather than held by a service instance.
     */
    @After public void stopped() { NavigationService.running = false; }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Opens the menu and clicks an entry of it, then an entry of what that opened, and so on. */
    static void menu(MainActivity activity, int... entries) {
        activity.menuButton.performClick();
        for (int entry : entries) { shadowOf(dialog()).clickOnItem(entry); RumoStart.idle(); }
    }

    static List<String> names(MainActivity activity) {
        // Marked items get a star prefix, so one list of strings checks both names and marks in
        // history order.
        return activity.history("destinations").stream().map(item -> (item.tag.isEmpty() ? "" : "★ ") + item.name).collect(java.util.stream.Collectors.toList());
    }

    @Test public void destinationsListNewestFirstAndCanBeRenamedMarkedAndRemoved() throws Exception {
        MainActivity activity = RumoStart.launch();
        // Each chosen place is stored as a destination, and the later choice must be listed first.
        activity.chooseSuggestion(true, -8.0592, -34.8786, "Rua da Aurora, Recife", null, true, 1.25, "Rua da Aurora", "Rua da Aurora", null);
        activity.chooseSuggestion(true, -8.1205, -34.8995, "Avenida Boa Viagem, Recife", null, true, 1.25, "Boa Viagem", "Avenida Boa Viagem", null);
        menu(activity, 0);
        ListView list = dialog().getListView();
        assertEquals("Avenida Boa Viagem", list.getAdapter().getItem(0));
        assertEquals("Rua da Aurora", list.getAdapter().getItem(1));
        // A long press on a row opens its actions: 0 renames it through a text field, 1 toggles
        // the mark and 2 removes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(dialog()).clickOnItem(0);
        ((EditText) shadowOf(dialog()).getView()).setText("Casa");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); RumoStart.idle();
        menu(activity, 0);
        list = dialog().getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(List.of("Avenida Boa Viagem", "★ Casa"), names(activity));
        menu(activity, 0);
        list = dialog().getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(List.of("★ Casa"), names(activity));
        // Entry 0 inside the list picks the remaining destination, which sets destLat to that
        // destination's latitude.
        menu(activity, 0, 0);
        assertEquals(-8.0592, activity.destLat, 1e-9);
    }

    @Test public void aStartedTripIsListedAndRepeated() throws Exception {
        MainActivity activity = DriveTest.northFirst();
        NavigationService service = DriveTest.drive(activity, "Guiar");
        // Entry 2 of the driving menu ends the drive, which needs deliver. Entry 1 of the idle
        // menu then lists trips.
        menu(activity, 2); DriveTest.deliver(service);
        menu(activity, 1);
        // A trip to raw coordinates is labelled with six decimals, then the distance after the
        // second separator.
        assertTrue(dialog().getListView().getAdapter().getItem(0).toString().startsWith("Coordenadas · -8.047600, -34.877000 · 2."));
        shadowOf(dialog()).clickOnItem(0); RumoStart.idle();
        // Confirming repeats the trip: the destination is set again and routing brings back three
        // routes.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); RumoStart.idle();
        assertEquals(-8.0476, activity.destLat, 1e-9);
        RumoStart.await(() -> activity.routes.size() == 3);
    }

    @Test public void theVoiceTestReportsEachStateOfTheEngine() throws Exception {
        MainActivity activity = RumoStart.launch();
        // Entries 2 then 1 run the voice test. The first call only starts the engine, so the
        // status shows it preparing until onInit arrives.
        menu(activity, 2, 1);
        assertEquals("Preparando motor PT-BR", activity.status.getText().toString());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        // pt-BR availability is added before success is reported, so the engine counts as ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); RumoStart.idle();
        assertEquals("Motor PT-BR pronto para diagnóstico", activity.status.getText().toString());
        // The second call speaks the test sentence now that the engine is ready.
        menu(activity, 2, 1);
        assertEquals("Teste de voz do Rumo. Se você ouviu esta mensagem, o áudio está pronto.", shadowOf(tts).getLastSpokenText());
        assertTrue(activity.status.getText().toString().startsWith("Motor concluiu"));
    }

    @Test public void radarsRegisteredHereShowOnTheMapAndInTheService() throws Exception {
        MainActivity activity = DriveTest.northFirst();
        // Entries 2 then 4 show the radar base summary. Entries 2 then 5 add a radar whose key
        // starts with local:, which must appear on the map.
        menu(activity, 2, 4);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("5 registros na base · 2 de fiscalização"));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Olinda: 2 posições na base"));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("• PE-15, acesso a Ouro Preto · Radar de velocidade"));
        menu(activity, 2, 5);
        assertTrue(activity.map.cameras.stream().anyMatch(cam -> cam.key.startsWith("local:") && cam.lat == -8.0630));

        NavigationService service = DriveTest.drive(activity, "Guiar");
        RumoStart.fix(-8.0620, -34.8711, 10, 0);
        // During a drive the panel button adds another local radar at the latest fix, -8.0620. The
        // service then holds both local radars and the map shows the new one.
        RumoStart.click(activity.panel, "Radar aqui");
        assertEquals(2, service.cameras.stream().filter(cam -> cam.key.startsWith("local:")).count());
        assertTrue(activity.map.cameras.stream().anyMatch(cam -> cam.key.startsWith("local:") && cam.lat == -8.0620));
    }
}
