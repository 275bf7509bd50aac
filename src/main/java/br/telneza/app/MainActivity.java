/*
 * Shows the server's web interface in a WebView, after a native screen where the user enters and
 * checks the server address. onCreate picks between that screen and the WebView based on the saved
 * address; every other method re-reads that address from preferences. Cliente keeps navigation to
 * that host and port inside the app, sends other links to external apps, and replaces failed
 * main-frame loads with a local page whose custom-scheme links retry or reconfigure. File inputs
 * pass through onShowFileChooser, an optional camera permission request, escolherArquivo and
 * onActivityResult; these share retornoArquivos, parametrosArquivos and fotoDaCamera and must
 * answer the page's callback exactly once. Downloads go to the system download manager with the
 * session cookies, and the class-reminder alarms are re-armed on each launch.
 */
package br.telneza.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Used when no address is saved; AvisoDeAula falls back to the same value.
     */
    static final String ENDERECO_PADRAO = "https://servidor.example";
    /**
     * Same preference file that AvisoDeAula opens by name, so both read the same address.
     */
    private static final String PREFERENCIAS = "telneza";
    private static final String CHAVE_ENDERECO = "endereco";

    /**
     * Request codes for the file chooser result, the camera permission and the notification
     * permission.
     */
    private static final int PEDIDO_ARQUIVO = 10;
    private static final int PEDIDO_CAMERA = 11;
    private static final int PEDIDO_AVISOS = 12;
    private static final int AZUL = 0xFF0B2D6B;

    private WebView web;
    private ProgressBar carregando;
    /**
     * Callback from the WebView for the open file input; it must receive exactly one value, null
     * meaning cancel, and is cleared afterwards.
     */
    private ValueCallback<Uri[]> retornoArquivos;
    private WebChromeClient.FileChooserParams parametrosArquivos; // válido durante uma escolha
    /**
     * Content URI prepared before the chooser opens; onActivityResult uses it when the camera
     * returns no data.
     */
    private Uri fotoDaCamera; // destino da foto tirada pela câmera

    // ------------------------------------------------------------------
    // Entrada
    // ------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle instancia) {
        super.onCreate(instancia);
        String endereco = enderecoSalvo();
        // The default address is https and passes problemaDoEndereco, so a fresh install goes
        // straight to the WebView.
        if (endereco.isEmpty() || problemaDoEndereco(endereco) != null) {
            mostrarConfiguracao(endereco);
        } else {
            abrirSistema(endereco, instancia);
            String destino = getIntent() != null ? getIntent().getStringExtra(AvisoDeAula.EXTRA_ABRIR) : null;
            // The notification path is applied only on a fresh start; after recreation,
            // restoreState already holds the page. "/chamada" becomes the address followed by
            // "/chamada".
            if (instancia == null && destino != null && destino.startsWith("/")) {
                web.loadUrl(endereco + destino);
            }
            // Avisos de aula: alarmes diários (re)agendados a cada entrada.
            AvisoDeAula.agendar(this);
            // Asked at most once: the flag is saved before the request, so a denial is not
            // prompted again from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && !preferencias().getBoolean("pediu_avisos", false)) {
                preferencias().edit().putBoolean("pediu_avisos", true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PEDIDO_AVISOS);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Toque na notificação de "hoje tem aula": abre direto na chamada.
        String destino = intent.getStringExtra(AvisoDeAula.EXTRA_ABRIR);
        // On the configuration screen web is null, so the intent is ignored.
        if (web != null && destino != null && destino.startsWith("/")) {
            web.loadUrl(enderecoSalvo() + destino);
        }
    }

    private SharedPreferences preferencias() {
        return getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
    }

    private String enderecoSalvo() {
        return preferencias().getString(CHAVE_ENDERECO, ENDERECO_PADRAO);
    }

    /** Tela nativa para apontar o endereço do servidor (1ª vez ou sob demanda). */
    private void mostrarConfiguracao(String atual) {
        // With web null, onNewIntent, onBackPressed and onSaveInstanceState skip WebView work
        // while this screen is shown.
        web = null; // a tela de configuração não tem WebView
        int padding = dp(24);
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(padding, dp(48), padding, padding);
        raiz.setBackgroundColor(0xFFF8FAFC);

        TextView titulo = new TextView(this);
        titulo.setText("+ Professor");
        titulo.setTextSize(28);
        titulo.setTextColor(AZUL);
        titulo.setTypeface(null, Typeface.BOLD);
        raiz.addView(titulo);

        TextView explicacao = new TextView(this);
        explicacao.setText("Endereço do servidor do + Professor: o mesmo que você digita no navegador (ex.: http://192.168.0.10:8000 na rede da escola, ou https://... na internet). Fora da rede local, só endereços https:// (com certificado) são aceitos.");
        explicacao.setTextSize(16);
        explicacao.setTextColor(0xFF475569);
        explicacao.setPadding(0, dp(12), 0, dp(16));
        raiz.addView(explicacao);

        EditText campo = new EditText(this);
        campo.setHint(ENDERECO_PADRAO);
        campo.setText(atual);
        campo.setSingleLine(true);
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        campo.setTextSize(18);
        raiz.addView(campo, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button conectar = new Button(this);
        conectar.setText("Conectar");
        conectar.setAllCaps(false);
        conectar.setTextSize(18);
        conectar.setTextColor(0xFFFFFFFF);
        conectar.setBackgroundColor(AZUL);
        LinearLayout.LayoutParams posicao = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        posicao.topMargin = dp(16);
        raiz.addView(conectar, posicao);

        conectar.setOnClickListener(v -> {
            String digitado = campo.getText().toString().trim();
            if (digitado.isEmpty()) {
                campo.setError("Digite o endereço");
                return;
            }
            if (!digitado.startsWith("http://") && !digitado.startsWith("https://")) {
                digitado = "http://" + digitado;
            }
            while (digitado.endsWith("/")) {
                digitado = digitado.substring(0, digitado.length() - 1);
            }
            if (!URLUtil.isValidUrl(digitado)) {
                campo.setError("Endereço inválido");
                return;
            }
            String problema = problemaDoEndereco(digitado);
            if (problema != null) {
                campo.setError(problema);
                return;
            }
            // Saved before opening, so alarms and later lookups use the new address; null state
            // makes abrirSistema load the home page.
            preferencias().edit().putString(CHAVE_ENDERECO, digitado).apply();
            abrirSistema(digitado, null);
        });

        setContentView(raiz);
    }

    /** Null = aceito; senão, a mensagem explicando por que não é aceito. */
    static String problemaDoEndereco(String endereco) {
        Uri uri = Uri.parse(endereco);
        if ("https".equals(uri.getScheme())) return null;
        if (!"http".equals(uri.getScheme())) return "Use um endereço http:// ou https://";
        return enderecoLocal(uri.getHost())
                ? null
                : "Fora da rede local use https:// (o servidor precisa de certificado)";
    }

    /** http simples só faz sentido dentro da rede local (LAN). */
    static boolean enderecoLocal(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // Checks by text prefix or suffix only, with no DNS lookup: localhost, ".local" names, and
        // 127., 10. and 192.168. addresses.
        if (host.equals("localhost") || host.endsWith(".local")
                || host.startsWith("127.") || host.startsWith("10.")
                || host.startsWith("192.168.")) return true;
        if (host.startsWith("172.")) {
            String[] partes = host.split("\\.");
            try {
                int segundo = Integer.parseInt(partes[1]);
                return partes.length == 4 && segundo >= 16 && segundo <= 31;
            } catch (RuntimeException quieto) {
                return false;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // WebView
    // ------------------------------------------------------------------

    private void abrirSistema(String endereco, Bundle instancia) {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);

        // A 3dp bar, hidden until onPageStarted shows it.
        carregando = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        carregando.setMax(100);
        carregando.setVisibility(View.GONE);
        raiz.addView(carregando,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

        web = new WebView(this);
        // Height 0 with weight 1 lets the WebView fill the space below the bar.
        raiz.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(raiz);

        WebSettings opcoes = web.getSettings();
        opcoes.setJavaScriptEnabled(true);
        opcoes.setDomStorageEnabled(true);
        opcoes.setAllowFileAccess(false);
        // Compatibility mode lets an https page load some http subresources.
        opcoes.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Adds " TelneZaApp/1" to the default agent so requests carry the app version.
        opcoes.setUserAgentString(opcoes.getUserAgentString() + " TelneZaApp/" + BuildConfigVersao.NOME);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Refuses third-party cookies. First-party session cookies live in the global
        // CookieManager, which AvisoDeAula and baixar also read.
        cookies.setAcceptThirdPartyCookies(web, false);

        // Page scripts can call mudarEndereco and fechar under the name TelneZaApp.
        web.addJavascriptInterface(new Ponte(), "TelneZaApp");
        web.setWebViewClient(new Cliente());
        web.setWebChromeClient(new Navegador());
        web.setDownloadListener((url, navegador, disposicao, mime, tamanho) ->
                baixar(url, navegador, disposicao, mime));

        // On recreation, the page and back stack come from saveState instead of reloading the home
        // page; a state saved on the configuration screen has no WebView, so the home page loads.
        if (instancia == null || web.restoreState(instancia) == null) {
            web.loadUrl(endereco + "/");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        if (web != null) web.saveState(estado);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the session cookies so the background reminder check can still send them if the
        // process is later killed.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** Só o servidor configurado abre dentro do app; o resto vai ao navegador. */
    private boolean doServidor(Uri uri) {
        Uri servidor = Uri.parse(enderecoSalvo());
        return uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(servidor.getHost())
                && uri.getPort() == servidor.getPort();
    }

    private void mostrarSemConexao(WebView view) {
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{font-family:sans-serif;background:#F8FAFC;color:#0F172A;padding:32px 20px;line-height:1.5}"
                + "h1{color:#0B2D6B;font-size:24px}a{display:block;text-align:center;padding:14px;margin-top:14px;"
                + "border-radius:12px;text-decoration:none;font-weight:bold;font-size:18px}"
                + ".p{background:#2563EB;color:#fff}.s{border:2px solid #0B2D6B;color:#0B2D6B}</style></head><body>"
                + "<h1>Sem conexão com o servidor</h1>"
                + "<p>Não foi possível abrir <b>" + enderecoSalvo().replace("<", "")
                + "</b>. Confira se o computador com o + Professor está ligado e com o servidor aberto, e se "
                + "o celular está na mesma rede (Wi-Fi).</p>"
                + "<a class='p' href='telneza://tentar'>Tentar de novo</a>"
                + "<a class='s' href='telneza://endereco'>Mudar o endereço do servidor</a>"
                + "</body></html>";
        // With no base URL, the page has no server origin; only its custom-scheme links act.
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private class Ponte {
        @JavascriptInterface
        public void mudarEndereco() {
            // JavaScript interface calls arrive on a WebView background thread, so the dialog is
            // posted to the main thread.
            runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Endereço do servidor")
                    .setMessage("Atual: " + enderecoSalvo() + "\n\nDeseja trocar?")
                    .setPositiveButton("Trocar", (d, o) -> mostrarConfiguracao(enderecoSalvo()))
                    .setNegativeButton("Cancelar", null)
                    .show());
        }

        @JavascriptInterface
        public void fechar() {
            // finishAndRemoveTask also removes the app from the recent tasks list.
            runOnUiThread(MainActivity.this::finishAndRemoveTask);
        }
    }

    private class Cliente extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest pedido) {
            Uri uri = pedido.getUrl();
            if ("telneza".equals(uri.getScheme())) {
                if ("endereco".equals(uri.getHost())) {
                    mostrarConfiguracao(enderecoSalvo());
                } else {
                    view.loadUrl(enderecoSalvo() + "/");
                }
                return true;
            }
            // Returning false lets the WebView load it; any other host or port opens in an
            // external app.
            if (doServidor(uri)) return false; // deixa o WebView seguir
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignorado) {
                Toast.makeText(MainActivity.this, "Nenhum aplicativo abre este link.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icone) {
            carregando.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            carregando.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest pedido, WebResourceError erro) {
            // Only a main-frame failure replaces the page; a failed image or script leaves it as
            // it is.
            if (pedido.isForMainFrame()) mostrarSemConexao(view);
        }
    }

    private class Navegador extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progresso) {
            carregando.setProgress(progresso);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> retorno,
                                         FileChooserParams parametros) {
            // An earlier unanswered callback first gets null, since only one choice can be
            // pending.
            if (retornoArquivos != null) retornoArquivos.onReceiveValue(null);
            retornoArquivos = retorno;
            parametrosArquivos = parametros;
            // Prompts only when the input accepts images and the camera is not yet granted; the
            // chooser then opens from onRequestPermissionsResult.
            if (pedeImagem(parametros)
                    && checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Pede a câmera antes de mostrar o escolhedor.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PEDIDO_CAMERA);
            } else {
                escolherArquivo();
            }
            return true;
        }
    }

    private static boolean pedeImagem(WebChromeClient.FileChooserParams parametros) {
        for (String tipo : parametros.getAcceptTypes()) {
            if (tipo != null && tipo.startsWith("image")) return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] nomes, int[] resultados) {
        // Only the camera result is acted on; the notification permission result needs nothing
        // further.
        if (codigo == PEDIDO_CAMERA) {
            // Com ou sem a permissão, mostra o escolhedor; a câmera só entra
            // se autorizada.
            escolherArquivo();
        }
    }

    /** Câmera (além dos arquivos) no escolhedor do sistema. */
    private void escolherArquivo() {
        // Needs parametrosArquivos, which onShowFileChooser sets before every call.
        Intent galeria = parametrosArquivos.createIntent();
        galeria.addCategory(Intent.CATEGORY_OPENABLE);
        if (parametrosArquivos.getMode()
                == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            galeria.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        List<Intent> extras = new ArrayList<>();
        // Reset so a URI from an earlier choice is not returned when the camera is not offered
        // this time.
        fotoDaCamera = null;
        boolean camera = checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (pedeImagem(parametrosArquivos) && camera) {
            try {
                File pasta = new File(getCacheDir(), "fotos");
                pasta.mkdirs();
                // Temp file in cache/fotos; getUriForFile needs a FileProvider with authority
                // packageName + ".fotos" that covers this folder.
                File arquivo = File.createTempFile("cartao-", ".jpg", pasta);
                fotoDaCamera = FileProvider.getUriForFile(this,
                        getPackageName() + ".fotos", arquivo);
                Intent disparar = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                disparar.putExtra(MediaStore.EXTRA_OUTPUT, fotoDaCamera);
                // Lets the camera app write to the content URI.
                disparar.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                extras.add(disparar);
            } catch (IOException ignorado) {
                fotoDaCamera = null; // só os arquivos, sem a câmera
            }
        }
        Intent escolhedor = Intent.createChooser(galeria, "Foto do cartão");
        if (!extras.isEmpty()) {
            // Adds the camera capture as an extra option beside the file picker.
            escolhedor.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toArray(new Intent[0]));
        }
        try {
            startActivityForResult(escolhedor, PEDIDO_ARQUIVO);
        } catch (ActivityNotFoundException naoTem) {
            // No app can show the chooser, so the callback is answered with null to keep the page
            // from waiting.
            retornoArquivos.onReceiveValue(null);
            retornoArquivos = null;
        }
    }

    @Override
    protected void onActivityResult(int codigo, int resultado, Intent dados) {
        super.onActivityResult(codigo, resultado, dados);
        // Ignores unrelated results and results that arrive after the callback was already
        // answered.
        if (codigo != PEDIDO_ARQUIVO || retornoArquivos == null) return;
        Uri[] escolha = null;
        if (resultado == RESULT_OK) {
            // Several selections arrive as ClipData and a single one as getData. A camera capture
            // with EXTRA_OUTPUT usually returns neither, so fotoDaCamera is used. Cancel gives a
            // result other than RESULT_OK and passes null.
            if (dados != null && dados.getClipData() != null) {
                ClipData itens = dados.getClipData();
                escolha = new Uri[itens.getItemCount()];
                for (int i = 0; i < itens.getItemCount(); i++) {
                    escolha[i] = itens.getItemAt(i).getUri();
                }
            } else if (dados != null && dados.getData() != null) {
                escolha = new Uri[]{dados.getData()};
            } else if (fotoDaCamera != null) {
                escolha = new Uri[]{fotoDaCamera}; // foto tirada pela câmera
            }
        }
        retornoArquivos.onReceiveValue(escolha);
        retornoArquivos = null;
    }

    // ------------------------------------------------------------------
    // Downloads
    // ------------------------------------------------------------------

    private void baixar(String url, String navegador, String disposicao, String mime) {
        try {
            // Derives the name from the URL, the Content-Disposition header and the MIME type.
            String nome = URLUtil.guessFileName(url, disposicao, mime);
            DownloadManager.Request pedido = new DownloadManager.Request(Uri.parse(url));
            // A autenticação vive nos cookies da sessão, não na URL.
            pedido.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            pedido.addRequestHeader("User-Agent", navegador);
            pedido.setMimeType(mime);
            pedido.setTitle(nome);
            pedido.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved in the public Downloads folder under the guessed name.
            pedido.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(pedido);
            Toast.makeText(this, "Baixando " + nome + "… (aparece nas notificações)", Toast.LENGTH_LONG).show();
        } catch (Exception erro) {
            Toast.makeText(this, "Não foi possível baixar o arquivo.", Toast.LENGTH_LONG).show();
        }
    }

    private int dp(int valor) {
        // At density 2.0, dp(24) gives 48 px.
        return Math.round(valor * getResources().getDisplayMetrics().density);
    }

    /** Versão identificada no User-Agent. */
    private static final class BuildConfigVersao {
        /**
         * Version appended to the WebView user agent.
         */
        static final String NOME = "1";
    }
}
