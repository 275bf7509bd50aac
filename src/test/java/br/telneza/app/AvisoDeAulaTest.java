/*
 * Robolectric tests for the class-reminder alarms and their notification. A loopback HttpServer
 * stands in for /api/v1/aulas-hoje. It answers with the status and body held in situacao and
 * corpo, and records each request's Cookie and Accept headers in pedidos. Setup saves the server
 * address and gives it a session cookie. dispararAlarmeDaManha schedules the alarms, picks the
 * 7:30 one and delivers its saved intent as the system would. The tests then check how many
 * requests and notifications result, what the notification says, and which page a tap opens.
 */
package br.telneza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AvisoDeAulaTest {

    /**
     * The one application whose AlarmManager and NotificationManager shadows every helper reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer servidor;
    private String endereco;
    /**
     * Read on every request, so a test can change it between two alarm deliveries to simulate a
     * lost session.
     */
    private int situacao = 200;
    /**
     * Must be set before any alarm fires; the handler calls getBytes on it, so a null body throws
     * inside the server thread.
     */
    private String corpo;
    /** Cookie e Accept de cada pedido que o servidor recebeu. */
    private final List<String> pedidos = new CopyOnWriteArrayList<>();

    @Before
    public void iniciar() throws Exception {
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the server local to
        // the test.
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/api/v1/aulas-hoje", troca -> {
            // Records one entry per request in the form "cookie | accept", for example "sessao=abc
            // | application/json".
            pedidos.add(troca.getRequestHeaders().getFirst("Cookie") + " | "
                    + troca.getRequestHeaders().getFirst("Accept"));
            byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which is not always the character count of
            // corpo.
            troca.sendResponseHeaders(situacao, bytes.length);
            troca.getResponseBody().write(bytes);
            troca.close();
        });
        servidor.start();
        // The same string is saved as the app's address and used as the cookie domain, so the
        // app's request carries sessao=abc.
        endereco = "http://localhost:" + servidor.getAddress().getPort();
        MainActivityTest.salvar(endereco);
        CookieManager.getInstance().setCookie(endereco, "sessao=abc");
    }

    @After
    public void parar() {
        servidor.stop(0);
    }

    private ShadowAlarmManager alarmes() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager avisos() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Encodes the trigger time in the default time zone as hours*100+minutes, so 7:30 gives 730
     * and 13:30 gives 1330.
     */
    static int hora(ShadowAlarmManager.ScheduledAlarm alarme) {
        Calendar quando = Calendar.getInstance();
        quando.setTimeInMillis(alarme.triggerAtTime);
        return quando.get(Calendar.HOUR_OF_DAY) * 100 + quando.get(Calendar.MINUTE);
    }

    /** Entrega o alarme das 7:30 como o sistema e espera a verificação terminar (finish). */
    private void dispararAlarmeDaManha() throws Exception {
        // Scheduling here means the alarm exists without launching any activity.
        AvisoDeAula.agendar(app);
        Intent intencao = null;
        for (ShadowAlarmManager.ScheduledAlarm alarme : alarmes().getScheduledAlarms()) {
            // If no alarm is at 7:30, intencao stays null and the broadcast below cannot reach the
            // app's receiver.
            if (hora(alarme) == 730) intencao = shadowOf(alarme.operation).getSavedIntent();
        }
        boolean[] terminou = {false};
        // The final result receiver runs only after the ordered broadcast has finished, so
        // terminou marks the end of the check.
        app.sendOrderedBroadcast(intencao, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context contexto, Intent resultado) {
                terminou[0] = true;
            }
        }, null, 0, null, null);
        // Polls for up to about 10 s (1000 × 10 ms), idling the main looper so main-thread work
        // can run while the HTTP exchange completes.
        for (int i = 0; i < 1000 && !terminou[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(terminou[0]);
    }

    @Test
    public void alarmesDiariosReagendados() {
        // The first pass, with a null action, checks the alarms that opening the activity leaves.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String acao : new String[]{null, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            if (acao != null) {
                // Cancelling first ensures the alarms counted afterwards were set by the
                // broadcast, not left over.
                for (ShadowAlarmManager.ScheduledAlarm alarme : alarmes().getScheduledAlarms()) {
                    app.getSystemService(AlarmManager.class).cancel(alarme.operation);
                }
                app.sendBroadcast(new Intent(acao).setPackage(app.getPackageName()));
                ShadowLooper.idleMainLooper();
            }
            List<ShadowAlarmManager.ScheduledAlarm> lista = alarmes().getScheduledAlarms();
            // The action is the failure message, so a broken case names itself; it is null for the
            // activity pass.
            assertEquals(acao, 2, lista.size());
            int[] horas = {hora(lista.get(0)), hora(lista.get(1))};
            // Sorting means the check does not rely on the order in which alarms were scheduled.
            Arrays.sort(horas);
            assertArrayEquals(new int[]{730, 1330}, horas);
            assertEquals(AlarmManager.INTERVAL_DAY, lista.get(0).interval);
            // Distinct PendingIntents are required; equal ones would make the second alarm replace
            // the first.
            assertNotEquals(lista.get(0).operation, lista.get(1).operation);
        }
    }

    @Test
    public void avisaUmaVezPorPeriodoAsTurmasSemChamada() throws Exception {
        // 7A is pending and 8B is done, so only 7A should appear.
        corpo = "{\"turmas\": [{\"codigo\": \"7A\", \"chamada_feita\": false},"
                + " {\"codigo\": \"8B\", \"chamada_feita\": true}], \"url\": \"/chamada\"}";
        dispararAlarmeDaManha();
        assertEquals("[sessao=abc | application/json]", pedidos.toString());
        Notification aviso = avisos().getAllNotifications().get(0);
        assertEquals(1, avisos().size());
        assertEquals("Hoje tem aula em 7A", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toque para fazer a chamada.", aviso.extras.getString(Notification.EXTRA_TEXT));

        // Clearing the notification lets the next assertion see whether the second firing posts
        // anything.
        app.getSystemService(NotificationManager.class).cancelAll();
        dispararAlarmeDaManha();
        // A second firing in the same period makes no request and posts nothing, because the first
        // answer marked the period.
        assertEquals(0, avisos().size());
        assertEquals(1, pedidos.size());
    }

    @Test
    public void semAvisoSemPendenciaOuSemSessao() throws Exception {
        corpo = "{\"turmas\": [{\"codigo\": \"7A\", \"chamada_feita\": true}], \"url\": \"/chamada\"}";
        dispararAlarmeDaManha();
        // A 302 stands for a lost session; this firing must post nothing and leave the period
        // unmarked.
        situacao = 302;
        corpo = "{\"turmas\": [{\"codigo\": \"7A\"}]}";
        dispararAlarmeDaManha();
        assertEquals(0, avisos().size());
        // Nenhuma das duas marcou o período: com pendência, o aviso sai.
        situacao = 200;
        dispararAlarmeDaManha();
        // Three requests prove neither earlier firing marked the period.
        assertEquals(3, pedidos.size());
        assertEquals(1, avisos().size());
    }

    @Test
    public void tocarNoAvisoAbreAChamada() throws Exception {
        ActivityController<MainActivity> aberta = Robolectric.buildActivity(MainActivity.class).setup();
        // 7A has no chamada_feita flag and is still counted as pending, together with 8B.
        corpo = "{\"turmas\": [{\"codigo\": \"7A\"}, {\"codigo\": \"8B\", \"chamada_feita\": false}],"
                + " \"url\": \"/chamada\"}";
        dispararAlarmeDaManha();
        Notification aviso = avisos().getAllNotifications().get(0);
        // With more than one pending class, the title gives the count and the text lists the
        // codes.
        assertEquals("Hoje tem aula em 2 turmas", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("7A, 8B · toque para fazer a chamada", aviso.extras.getString(Notification.EXTRA_TEXT));

        Intent toque = shadowOf(aviso.contentIntent).getSavedIntent();
        // The tap is checked twice: delivered to an already open activity, and used to start a new
        // one. Both load the relative url against the saved address.
        aberta.newIntent(toque);
        assertEquals(endereco + "/chamada", shadowOf(MainActivityTest.web(aberta.get())).getLastLoadedUrl());
        MainActivity nova = Robolectric.buildActivity(MainActivity.class, toque).setup().get();
        assertEquals(endereco + "/chamada", shadowOf(MainActivityTest.web(nova)).getLastLoadedUrl());
    }
}
