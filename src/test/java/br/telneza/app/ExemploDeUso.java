/*
 * Exemplo de uso, não um teste (o nome fica fora do padrão do Surefire): faz a parte do host, que
 * aqui é o Robolectric, e imprime o que o app mostra. Roda contra o servidor de teste de stubs/:
 *   mvn -q test -Dtest=ExemploDeUso -Dendereco=http://localhost:8089 -Dsessao=professor-123
 */
package br.telneza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ExemploDeUso {

    @Test
    public void rodar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String endereco = System.getProperty("endereco", "http://localhost:8089");
        MainActivityTest.salvar(endereco);

        // O lançador abre a MainActivity.
        Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class, lancador).setup();
        mostrar(tela.get());

        // O login no WebView deixaria este cookie de sessão.
        CookieManager.getInstance().setCookie(endereco, "sessao=" + System.getProperty("sessao"));

        // O sistema dispara o alarme das 7:30 que AvisoDeAula.agendar deixou.
        ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarme : alarmes.getScheduledAlarms()) {
            if (AvisoDeAulaTest.hora(alarme) == 730) alarmes.fireAlarm(alarme);
        }
        System.out.println("Alarme das 7:30 disparado; consultando " + endereco + "/api/v1/aulas-hoje");
        ShadowNotificationManager avisos = shadowOf(app.getSystemService(NotificationManager.class));
        for (int i = 0; i < 100 && avisos.size() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        if (avisos.size() == 0) {
            System.out.println("Nenhuma notificação.");
            return;
        }
        Notification aviso = avisos.getAllNotifications().get(0);
        System.out.println("Notificação: " + aviso.extras.getString(Notification.EXTRA_TITLE)
                + " | " + aviso.extras.getString(Notification.EXTRA_TEXT));

        // Toque na notificação: o sistema entrega a intenção à MainActivity aberta (singleTop).
        shadowOf(app).clearNextStartedActivities();
        aviso.contentIntent.send();
        tela.newIntent(shadowOf(app).getNextStartedActivity());
        mostrar(tela.get());
    }

    private static void mostrar(Activity atividade) {
        ViewGroup raiz = MainActivityTest.raiz(atividade);
        for (int i = 0; i < raiz.getChildCount(); i++) {
            if (raiz.getChildAt(i) instanceof WebView) {
                System.out.println("WebView abre: " + shadowOf((WebView) raiz.getChildAt(i)).getLastLoadedUrl());
            } else if (raiz.getChildAt(i) instanceof TextView) {
                System.out.println("Tela: " + ((TextView) raiz.getChildAt(i)).getText());
            }
        }
    }
}
