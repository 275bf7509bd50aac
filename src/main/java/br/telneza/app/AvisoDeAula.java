/*
 * Schedules two daily wake-up alarms. When one fires, it asks the configured server which of
 * today's classes still lack attendance and posts one notification that opens the app at a server
 * path. agendar registers one repeating alarm per HORARIOS entry, each with its own PendingIntent
 * request code so the two never replace each other. onReceive re-arms the alarms after boot or an
 * app update; otherwise it hands the check to a background thread through goAsync. It shares the
 * "telneza" preferences and the WebView cookie store with MainActivity, and stores a per-period
 * date stamp that allows one notification per period per day.
 */
package br.telneza.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisos de aula: alarmes de repetição diária aos horários habituais; ao
 * disparar, um thread curto consulta /api/v1/aulas-hoje com os cookies do
 * WebView. Sem aula ou com a chamada já feita, o alarme é silencioso.
 */
public class AvisoDeAula extends BroadcastReceiver {

    /**
     * Used both as the action of the alarm intents and as the filter in onReceive; any other
     * action except boot and package-replaced is ignored.
     */
    static final String ACAO = "br.telneza.app.AVISO_DE_AULA";
    /**
     * Carried by the notification's activity intent; MainActivity reads it as a server-relative
     * path to load.
     */
    static final String EXTRA_ABRIR = "abrir";
    private static final String EXTRA_PERIODO = "periodo";
    /**
     * The period index is appended, e.g. "ultimo_aviso_0" for the 7:30 alarm, and the value stored
     * is the yyyy-MM-dd date of that period's last notification.
     */
    private static final String CHAVE_ULTIMO_AVISO = "ultimo_aviso_";
    private static final String CANAL = "chamada";

    // Horários habituais de lembrete (hora, minuto).
    private static final int[][] HORARIOS = {{7, 30}, {13, 30}};

    /**
     * Can be called on every launch: with FLAG_UPDATE_CURRENT and the same request codes,
     * re-registering replaces the existing alarms instead of adding more.
     */
    static void agendar(Context contexto) {
        AlarmManager gerenciador = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
        if (gerenciador == null) return;
        // Limpa agendamentos antigos (com códigos diferentes), antes de recriar.
        gerenciador.cancel(PendingIntent.getBroadcast(contexto, 1,
                new Intent(contexto, AvisoDeAula.class).setAction(ACAO),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        for (int periodo = 0; periodo < HORARIOS.length; periodo++) {
            Calendar alvo = Calendar.getInstance();
            alvo.set(Calendar.HOUR_OF_DAY, HORARIOS[periodo][0]);
            alvo.set(Calendar.MINUTE, HORARIOS[periodo][1]);
            alvo.set(Calendar.SECOND, 0);
            // If today's time has already passed, the first trigger moves to tomorrow. Called at
            // 10:00, the 13:30 alarm starts today and the 7:30 alarm tomorrow; called at 14:00,
            // both start tomorrow.
            if (alvo.getTimeInMillis() <= System.currentTimeMillis()) {
                alvo.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Inexact repeating lets the system batch delivery, so the check may run some time
            // after the set minute.
            gerenciador.setInexactRepeating(AlarmManager.RTC_WAKEUP, alvo.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendente(contexto, periodo));
        }
    }

    private static PendingIntent pendente(Context contexto, int periodo) {
        Intent intencao = new Intent(contexto, AvisoDeAula.class)
                .setAction(ACAO)
                .putExtra(EXTRA_PERIODO, periodo);
        // Request codes 10 and 11 keep the two periods' PendingIntents distinct; the period also
        // travels as an extra because the receiver does not get the request code.
        return PendingIntent.getBroadcast(contexto, 10 + periodo, intencao,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(final Context contexto, Intent intencao) {
        String acao = intencao.getAction();
        // Alarms registered with AlarmManager do not survive a reboot, so they are re-armed here.
        if (Intent.ACTION_BOOT_COMPLETED.equals(acao)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(acao)) {
            agendar(contexto);
            return;
        }
        if (!ACAO.equals(acao)) return;

        // goAsync keeps the broadcast alive after onReceive returns; finish in the finally block
        // must always run to release it.
        final PendingResult resultado = goAsync();
        final Context aplicacao = contexto.getApplicationContext();
        // A missing extra counts as period 0.
        final int periodo = intencao.getIntExtra(EXTRA_PERIODO, 0);
        new Thread(() -> {
            try {
                // Any failure, such as no network, an expired session or malformed JSON, is
                // swallowed: nothing is posted and no stamp is written.
                verificar(aplicacao, periodo);
            } catch (Exception quieto) {
                // Sem rede ou sem sessão: nunca importuna o professor.
            } finally {
                resultado.finish();
            }
        }).start();
    }

    private static void verificar(Context contexto, int periodo) throws Exception {
        SharedPreferences preferencias = contexto.getSharedPreferences("telneza", Context.MODE_PRIVATE);
        String endereco = preferencias.getString("endereco", MainActivity.ENDERECO_PADRAO);
        // An empty saved address means nothing is configured.
        if (endereco.isEmpty()) return;

        // Um aviso por turno por dia.
        String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // A stamp equal to today means this period already notified today.
        if (hoje.equals(preferencias.getString(CHAVE_ULTIMO_AVISO + periodo, ""))) {
            return;
        }

        HttpURLConnection conexao = (HttpURLConnection) new URL(endereco + "/api/v1/aulas-hoje").openConnection();
        conexao.setConnectTimeout(10000);
        conexao.setReadTimeout(15000);
        // Redirects are not followed, so a redirect response is not 200 and ends the check
        // silently.
        conexao.setInstanceFollowRedirects(false);
        // Os cookies da sessão ficam no WebView; aqui apenas os repassamos
        // para a consulta.
        String cookies = CookieManager.getInstance().getCookie(endereco);
        // Without cookies for the address, the request is sent without a session.
        if (cookies != null) conexao.setRequestProperty("Cookie", cookies);
        conexao.setRequestProperty("Accept", "application/json");
        try {
            if (conexao.getResponseCode() != 200) return;
            JSONObject dados = new JSONObject(ler(conexao.getInputStream()));
            JSONArray turmas = dados.optJSONArray("turmas");
            // A response with no "turmas" array is treated as no class today.
            if (turmas == null) return;

            List<String> faltantes = new ArrayList<>();
            for (int i = 0; i < turmas.length(); i++) {
                JSONObject turma = turmas.getJSONObject(i);
                // optBoolean defaults to false, so a class without the field counts as still
                // missing attendance.
                if (!turma.optBoolean("chamada_feita")) {
                    faltantes.add(turma.optString("codigo"));
                }
            }
            if (faltantes.isEmpty()) return;

            // "url" falls back to "/chamada"; MainActivity only loads it if it starts with "/".
            notificar(contexto, faltantes, dados.optString("url", "/chamada"));
            // The stamp is written only after notificar returns, so a day with nothing pending
            // leaves the period unstamped.
            preferencias.edit().putString(CHAVE_ULTIMO_AVISO + periodo, hoje).apply();
        } finally {
            conexao.disconnect();
        }
    }

    private static String ler(InputStream entrada) throws Exception {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] bloco = new byte[4096];
        int lidos;
        while ((lidos = entrada.read(bloco)) > 0) saida.write(bloco, 0, lidos);
        return saida.toString("UTF-8");
    }

    private static void notificar(Context contexto, List<String> turmas, String url) {
        NotificationManager gerenciador = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        if (gerenciador == null) return;
        // On API 33+ with notifications disabled, this returns without posting, and the caller
        // still writes the date stamp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !gerenciador.areNotificationsEnabled()) return;

        Notification.Builder construtor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing ID does not duplicate it, so this runs on every
            // notification.
            gerenciador.createNotificationChannel(new NotificationChannel(
                    CANAL, "Chamada do dia", NotificationManager.IMPORTANCE_DEFAULT));
            construtor = new Notification.Builder(contexto, CANAL);
        } else {
            construtor = new Notification.Builder(contexto);
        }

        Intent abrir = new Intent(contexto, MainActivity.class)
                .putExtra(EXTRA_ABRIR, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Fixed request code 2 with FLAG_UPDATE_CURRENT: every notification reuses one
        // PendingIntent and overwrites its extra.
        PendingIntent pendente = PendingIntent.getActivity(contexto, 2, abrir,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String lista = TextUtils.join(", ", turmas);
        // For ["7A"], the title is "Hoje tem aula em 7A" and the text is "Toque para fazer a
        // chamada.". For ["7A","8B"], the title is "Hoje tem aula em 2 turmas" and the text is
        // "7A, 8B · toque para fazer a chamada".
        String titulo = turmas.size() == 1
                ? "Hoje tem aula em " + lista
                : "Hoje tem aula em " + turmas.size() + " turmas";
        String texto = turmas.size() == 1
                ? "Toque para fazer a chamada."
                : lista + " · toque para fazer a chamada";

        construtor.setSmallIcon(R.mipmap.ic_launcher_frente)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setContentIntent(pendente)
                .setAutoCancel(true);
        // The fixed id 1 makes a later notice replace the earlier one instead of stacking.
        gerenciador.notify(1, construtor.build());
    }
}
