/*
 * Substituto pequeno do servidor "+ Professor" da escola, só para rodar o app aqui (o servidor real
 * não está disponível). Responde GET /api/v1/aulas-hoje, calculado para a data de hoje a partir de
 * um arquivo de dados (veja stubs/turmas.txt); sem o cookie de sessão, redireciona para /login.
 * Uso: java stubs/ServidorProfessor.java <porta> <arquivo de dados>   (escuta só em loopback)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServidorProfessor {

    private static final List<String> DIAS = Arrays.asList("seg", "ter", "qua", "qui", "sex", "sab", "dom");

    public static void main(String[] args) throws IOException {
        Path dados = Path.of(args[1]);
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        servidor.createContext("/api/v1/aulas-hoje", troca -> {
            try {
                aulasHoje(troca, Files.readAllLines(dados, StandardCharsets.UTF_8));
            } finally {
                troca.close();
            }
        });
        servidor.start();
        System.out.println("Servidor de teste em http://localhost:" + args[0]);
    }

    /** Lê o arquivo a cada pedido: mudou o arquivo, muda a resposta. */
    private static void aulasHoje(HttpExchange troca, List<String> linhas) throws IOException {
        String sessao = null;
        LocalDate hoje = LocalDate.now();
        String diaDeHoje = DIAS.get(hoje.getDayOfWeek().getValue() - 1);
        List<String> turmas = new ArrayList<>();
        for (String linha : linhas) {
            String[] partes = linha.trim().split("\\s+");
            if (partes[0].equals("sessao") && partes.length > 1) {
                sessao = partes[1];
            } else if (partes[0].equals("turma") && partes.length > 2
                    && Arrays.asList(partes[2].split(",")).contains(diaDeHoje)) {
                boolean feita = partes.length > 3
                        && Arrays.asList(partes[3].split(",")).contains(hoje.toString());
                turmas.add("{\"codigo\": \"" + partes[1] + "\", \"chamada_feita\": " + feita + "}");
            }
        }
        String cookies = troca.getRequestHeaders().getFirst("Cookie");
        if (!"GET".equals(troca.getRequestMethod()) || sessao == null || cookies == null
                || !Arrays.asList(cookies.split(";\\s*")).contains("sessao=" + sessao)) {
            troca.getResponseHeaders().set("Location", "/login");
            troca.sendResponseHeaders(302, -1);
            return;
        }
        byte[] corpo = ("{\"turmas\": [" + String.join(", ", turmas) + "], \"url\": \"/chamada\"}")
                .getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json");
        troca.sendResponseHeaders(200, corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }
}
