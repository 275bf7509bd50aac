/*
 * Robolectric tests for MainActivity, plus static helpers that AvisoDeAulaTest and ExemploDeUso
 * reuse. salvar writes the address to the "telneza" preferences before each activity is built,
 * because the activity reads it when created. The helpers find views by child index of the
 * activity's root layout. In the WebView screen, index 1 is the WebView below the progress bar. In
 * the address screen, index 0 is the heading, 2 the field and 3 the button. The tests cover
 * address validation, WebView navigation and errors, the page's JavaScript bridge, file choosing
 * with the camera, downloads and the notification permission request.
 */
package br.telneza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A private 192.168 address; regrasDoEndereco shows such hosts count as local, so plain http
     * is accepted for them.
     */
    static final String LAN = "http://192.168.0.10:8000";

    /**
     * commit writes synchronously, so an activity built on the next line already sees the value.
     */
    static void salvar(String endereco) {
        RuntimeEnvironment.getApplication().getSharedPreferences("telneza", Context.MODE_PRIVATE).edit()
                .putString("endereco", endereco).commit();
    }

    static ViewGroup raiz(Activity tela) {
        // The first child of the content frame is the root layout the activity builds.
        return (ViewGroup) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** O WebView fica abaixo da barra de progresso; null na tela de endereço. */
    static WebView web(Activity tela) {
        // On the address screen index 1 is not a WebView, which is how the tests tell the two
        // screens apart.
        return raiz(tela).getChildAt(1) instanceof WebView ? (WebView) raiz(tela).getChildAt(1) : null;
    }

    static MainActivity abrir(String endereco) {
        salvar(endereco);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Only the URL and the main-frame flag vary; the other methods return fixed values.
     */
    static WebResourceRequest pedido(String url, boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Conectar na tela de endereço com o texto dado; devolve o erro do campo. */
    private static CharSequence conectar(Activity tela, String digitado) {
        EditText campo = (EditText) raiz(tela).getChildAt(2);
        campo.setText(digitado);
        raiz(tela).getChildAt(3).performClick();
        // A null error means the address was accepted.
        return campo.getError();
    }

    @Test
    public void abreOEnderecoSalvoNoWebView() {
        WebView web = web(abrir(LAN));
        // The saved address is loaded with a trailing "/", for example LAN + "/".
        assertEquals(LAN + "/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" TelneZaApp/1"));
    }

    @Test
    public void telaDeEnderecoRecusaEAceita() {
        // An empty address opens the address screen with the "+ Professor" heading.
        MainActivity vazio = abrir("");
        assertEquals("+ Professor", ((TextView) raiz(vazio).getChildAt(0)).getText().toString());

        MainActivity tela = abrir("http://exemplo.com.br");
        // A saved plain-http address outside the local network is not loaded; the address screen
        // opens with it prefilled.
        assertEquals("http://exemplo.com.br", ((EditText) raiz(tela).getChildAt(2)).getText().toString());
        assertEquals("Digite o endereço", conectar(tela, "  ").toString());
        assertEquals("Endereço inválido", conectar(tela, "http://").toString());
        // A bare non-local host is read as http, which is refused outside the local network.
        assertEquals("Fora da rede local use https:// (o servidor precisa de certificado)",
                conectar(tela, "escola.com.br").toString());
        assertNull(web(tela));

        conectar(tela, "192.168.0.10:8000//");
        assertEquals(LAN, tela.getSharedPreferences("telneza", Context.MODE_PRIVATE).getString("endereco", null));
        assertEquals(LAN + "/", shadowOf(web(tela)).getLastLoadedUrl());
    }

    @Test
    public void regrasDoEndereco() {
        assertNull(MainActivity.problemaDoEndereco("https://escola.com.br"));
        assertEquals("Use um endereço http:// ou https://", MainActivity.problemaDoEndereco("ftp://10.0.0.1"));
        assertNull(MainActivity.problemaDoEndereco("http://10.1.2.3:8000"));
        // Local hosts are localhost, names ending in .local in any case, 127.x, 10.x, 192.168.x
        // and 172.16 to 172.31.
        for (String host : new String[]{"localhost", "Servidor.LOCAL", "127.0.0.1", "10.0.0.5",
                "192.168.1.20", "172.16.0.1", "172.31.255.1"}) {
            assertTrue(host, MainActivity.enderecoLocal(host));
        }
        // Not local: null, public names, 172 outside 16 to 31, non-numeric or three-part
        // addresses, and 192.169.
        for (String host : new String[]{null, "escola.com.br", "172.15.0.1", "172.32.0.1", "172.x.0.1",
                "172.16.0", "192.169.0.1", "8.8.8.8"}) {
            assertFalse(host, MainActivity.enderecoLocal(host));
        }
    }

    @Test
    public void voltaNoWebViewERestauraAoRecriar() {
        salvar(LAN);
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView sombra = shadowOf(web(controle.get()));
        // When the WebView can go back, Back navigates inside it instead of finishing; once it
        // cannot, Back finishes.
        sombra.setCanGoBack(true);
        controle.get().onBackPressed();
        assertEquals(1, sombra.getGoBackInvocations());
        assertFalse(controle.get().isFinishing());
        sombra.setCanGoBack(false);
        controle.get().onBackPressed();
        assertTrue(controle.get().isFinishing());

        salvar(LAN);
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(web(controle.get())).pushEntryToHistory(LAN + "/turmas");
        // Recreating restores the WebView state, so the history entry /turmas is shown instead of
        // the start page.
        controle.recreate();
        assertEquals(LAN + "/turmas", web(controle.get()).getUrl());
    }

    @Test
    public void linksDoServidorFicamOsOutrosSaem() {
        MainActivity tela = abrir(LAN);
        WebView web = web(tela);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        // A URL on the saved origin returns false, so it stays in the WebView and no activity
        // starts.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pedido(LAN + "/turmas", true)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same host on another port counts as outside and is handed to an ACTION_VIEW
        // activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pedido("http://192.168.0.10/x", true)));
        Intent fora = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fora.getAction());
        assertEquals("http://192.168.0.10/x", fora.getDataString());

        // With activity checking on, starting a link nothing can open fails, so the app shows a
        // toast instead.
        shadowOf(app).checkActivities(true);
        web.getWebViewClient().shouldOverrideUrlLoading(web, pedido("https://outro.org/", true));
        assertEquals("Nenhum aplicativo abre este link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void semConexaoMostraPaginaComLinks() {
        salvar(LAN);
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity tela = controle.get();
        WebView web = web(tela);
        // An error on a subresource such as an image leaves the page alone.
        shadowOf(web).getWebViewClient().onReceivedError(web, pedido(LAN + "/logo.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        shadowOf(web).getWebViewClient().onReceivedError(web, pedido(LAN + "/", true), null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Sem conexão com o servidor"));

        // Loading a blank page first means the next assertion can only pass if tentar reloads the
        // start address.
        web.loadUrl("about:blank");
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, pedido("telneza://tentar", true)));
        assertEquals(LAN + "/", shadowOf(web).getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(web, pedido("telneza://endereco", true));
        assertNull(web(tela));
        assertEquals(LAN, ((EditText) raiz(tela).getChildAt(2)).getText().toString());
        // Girar a tela de endereço recria a atividade sem estado do WebView: carrega o início.
        controle.recreate();
        assertEquals(LAN + "/", shadowOf(web(controle.get())).getLastLoadedUrl());
    }

    @Test
    public void ponteDaPagina() throws Exception {
        MainActivity tela = abrir(LAN);
        // The bridge object is registered under the name "TelneZaApp".
        Object ponte = shadowOf(web(tela)).getJavascriptInterface("TelneZaApp");
        Method mudar = ponte.getClass().getMethod("mudarEndereco");
        // setAccessible lets reflection invoke the method even when the bridge class is not
        // public.
        mudar.setAccessible(true);
        mudar.invoke(ponte);
        // Idling lets any work the call posted to the main looper run before the dialog is
        // checked.
        ShadowLooper.idleMainLooper();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Atual: " + LAN + "\n\nDeseja trocar?", shadowOf(dialogo).getMessage().toString());
        // Confirming the dialog replaces the WebView with the address screen.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(web(tela));

        tela = abrir(LAN);
        ponte = shadowOf(web(tela)).getJavascriptInterface("TelneZaApp");
        Method fechar = ponte.getClass().getMethod("fechar");
        fechar.setAccessible(true);
        // fechar finishes the activity.
        fechar.invoke(ponte);
        ShadowLooper.idleMainLooper();
        assertTrue(tela.isFinishing());
    }

    /** Parâmetros de um input file da página. */
    static WebChromeClient.FileChooserParams entrada(String tipo, int modo) {
        // Only the mode and the accepted type vary; createIntent returns a plain GET_CONTENT
        // intent for that type.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return modo; }
            public String[] getAcceptTypes() { return new String[]{tipo}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(tipo); }
        };
    }

    /** Abre o escolhedor e devolve o que a página recebeu para o resultado dado. */
    private static Uri[][] escolher(MainActivity tela, String tipo, int modo, int resultado, Intent dados) {
        // Uri.EMPTY is a sentinel, so a callback that never runs can be told apart from one called
        // with null.
        Uri[][] recebido = {{Uri.EMPTY}};
        ValueCallback<Uri[]> retorno = valor -> recebido[0] = valor;
        shadowOf(web(tela)).getWebChromeClient().onShowFileChooser(web(tela), retorno, entrada(tipo, modo));
        ShadowActivity.IntentForResult aberto = shadowOf(tela).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, aberto.intent.getAction());
        shadowOf(tela).receiveResult(aberto.intent, resultado, dados);
        return recebido;
    }

    @Test
    public void enviaFotoDaCameraAPagina() {
        // Granting notifications first makes camera the only permission requested in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity tela = abrir(LAN);
        Uri[][] recebido = {{Uri.EMPTY}};
        shadowOf(web(tela)).getWebChromeClient().onShowFileChooser(web(tela), valor -> recebido[0] = valor,
                entrada("image/*", WebChromeClient.FileChooserParams.MODE_OPEN));
        String[] pedidas = {Manifest.permission.CAMERA};
        assertArrayEquals(pedidas, shadowOf(tela).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as an activity for result; the empty queue
        // after it shows the chooser waits for the answer.
        Intent permissao = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(tela).peekNextStartedActivityForResult());

        shadowOf(tela.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(tela).receiveResult(permissao, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedidas)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        Intent escolhedor = shadowOf(tela).getNextStartedActivityForResult().intent;
        // The camera capture intent is offered as an initial intent in the chooser.
        Intent camera = (Intent) escolhedor.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri foto = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", foto.getScheme());
        // The photo's output is a content URI under the app's own authority, not a file path.
        assertEquals("br.telneza.app.fotos", foto.getAuthority());

        // RESULT_OK with no data still delivers the camera's output URI to the page.
        shadowOf(tela).receiveResult(escolhedor, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, recebido[0]);
    }

    @Test
    public void resultadoDoEscolhedor() {
        MainActivity tela = abrir(LAN);
        Uri a = Uri.parse("content://docs/a.pdf");
        Uri b = Uri.parse("content://docs/b.pdf");
        Intent varios = new Intent();
        // Two ClipData items in multiple mode reach the page as two URIs, in order.
        varios.setClipData(ClipData.newRawUri("", a));
        varios.getClipData().addItem(new ClipData.Item(b));
        assertArrayEquals(new Uri[]{a, b}, escolher(tela, "application/pdf",
                WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, varios)[0]);
        assertArrayEquals(new Uri[]{a}, escolher(tela, "application/pdf",
                WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_OK, new Intent().setData(a))[0]);
        // Cancelling delivers null to the page's callback.
        assertNull(escolher(tela, "application/pdf",
                WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null)[0]);
    }

    @Test
    public void downloadVaiAoGerenciadorComASessao() {
        MainActivity tela = abrir(LAN);
        String url = LAN + "/relatorios/notas.pdf";
        CookieManager.getInstance().setCookie(LAN, "sessao=abc");
        // The arguments are the URL, the user agent, no content disposition, the MIME type and the
        // length.
        shadowOf(web(tela)).getDownloadListener().onDownloadStart(url, "Agente", null, "application/pdf", 10);

        DownloadManager gerente = (DownloadManager) tela.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(gerente).getRequestCount());
        DownloadManager.Request pedido = shadowOf(gerente).getRequest(0);
        // Both the session cookie and the page's user agent are copied into the download request,
        // so the server sees the same session.
        assertTrue(shadowOf(pedido).getRequestHeaders().contains(Pair.create("Cookie", "sessao=abc")));
        assertTrue(shadowOf(pedido).getRequestHeaders().contains(Pair.create("User-Agent", "Agente")));
        assertEquals("application/pdf", shadowOf(pedido).getMimeType());
        // The title and the file saved in public Downloads are both named after the URL's last
        // path segment.
        assertEquals("notas.pdf", shadowOf(pedido).getTitle());
        assertEquals(Uri.fromFile(new java.io.File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "notas.pdf")), shadowOf(pedido).getDestination());
        assertEquals("Baixando notas.pdf… (aparece nas notificações)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pedePermissaoDeAvisosUmaVez() {
        MainActivity tela = abrir(LAN);
        // The first launch asks only for POST_NOTIFICATIONS.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(tela).getLastRequestedPermission().requestedPermissions);
        tela.onRequestPermissionsResult(shadowOf(tela).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, a new launch asks nothing, so the refusal is remembered across
        // activities.
        assertNull(shadowOf(abrir(LAN)).getLastRequestedPermission());
    }
}
