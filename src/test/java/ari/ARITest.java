/*
 * Exercises the ARI JavaFX window end to end: each test calls avvia to build and show ARI on the
 * FX thread, then types commands through invio and checks the output text and the root's id. A
 * local HttpServer, started once for the whole class, answers the version request, and the
 * before-each hook points the http proxy properties at it, so ARI's update check reaches it.
 * Effects outside the window are observed through files polled by attendi: the browser log of
 * opened links and the captured audio. The after-each hook closes the stage set by avvia, so every
 * test must call avvia first.
 */
package ari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Da eseguire con stubs/desktop: il browser sostitutivo scrive in target/browser.txt, la scheda audio in target/suono.raw.
class ARITest {
    /**
     * Each opened link is one line here; avvia deletes it so aperto only sees links from the
     * current test.
     */
    static final Path BROWSER = Path.of("target/browser.txt");
    static final Path SUONO = Path.of("target/suono.raw");
    static HttpServer server;
    /**
     * Static and read inside the handler on every request, so a test can change the served version
     * between two checks.
     */
    static String versioneServer;
    ARI ari;
    Stage stage;

    @BeforeAll
    static void avviaJavaFX() throws Exception {
        // Platform.startup may run only once per JVM, hence @BeforeAll; disabling implicit exit
        // keeps the FX runtime alive when a test closes its only stage.
        Platform.setImplicitExit(false);
        Platform.startup(() -> {});
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // createContext matches by path prefix, and through the proxy the request carries this
        // path, whatever host ARI asks for.
        server.createContext("/ARI/ari.txt", scambio -> {
            byte[] corpo = (versioneServer + "\n").getBytes();
            scambio.sendResponseHeaders(200, corpo.length);
            scambio.getResponseBody().write(corpo);
            scambio.close();
        });
        server.start();
    }

    @BeforeEach
    void proxy() {
        // Matches the version ARI reports in help, so no update is announced unless a test changes
        // it first.
        versioneServer = "0.0.3 Alpha";
        System.setProperty("http.proxyHost", "localhost");
        // Set before every test because the silent-server test overwrites the port.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @AfterEach
    void chiudi() throws Exception {
        fx(() -> { stage.close(); return null; });
    }

    /**
     * Runs the action on the FX thread and blocks the test for at most 10 seconds; a timeout or an
     * exception thrown by the action fails the test.
     */
    static <T> T fx(Callable<T> azione) throws Exception {
        FutureTask<T> compito = new FutureTask<>(azione);
        Platform.runLater(compito);
        return compito.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then checks once more so a condition met
     * during the last sleep still counts.
     */
    static boolean attendi(BooleanSupplier condizione) throws InterruptedException {
        for (int i = 0; i < 100 && !condizione.getAsBoolean(); i++)
            Thread.sleep(100);
        return condizione.getAsBoolean();
    }

    /**
     * A missing file reads as empty, so polling treats "not yet written" like "nothing yet".
     */
    static byte[] leggi(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Needs an exact line, so a trailing "?" or the added scheme must match too.
     */
    static boolean aperto(String link) throws InterruptedException {
        return attendi(() -> new String(leggi(BROWSER)).lines().anyMatch(link::equals));
    }

    void avvia() throws Exception {
        Files.deleteIfExists(BROWSER);
        fx(() -> {
            ari = new ARI();
            stage = new Stage();
            ari.start(stage);
            return null;
        });
    }

    /**
     * Setting the text, firing ENTER and reading the output share one FX task, so the result is
     * what the handler wrote at once; later updates need attendi or a sleep.
     */
    String invio(String testo) throws Exception {
        return fx(() -> {
            ari.input.setText(testo);
            Event.fireEvent(ari.input, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return ari.output.getText();
        });
    }

    @Test
    void avvioMostraLoSfondoELeEllissiAnimate() throws Exception {
        avvia();
        assertTrue(fx(() -> stage.isShowing() && ari.root.getId().equals("pane")));
        // le ellissi bianche devono vedersi sullo sfondo: senza animation.css resta il grigio chiaro di Modena
        assertTrue(((Color) ari.root.getBackground().getFills().get(0).getFill()).getBrightness() < 0.8);
        // Gives the animation time to run before the radii are checked.
        Thread.sleep(1500);
        for (Ellipse ellisse : ari.ellipse) {
            assertTrue(fx(() -> ari.root.getChildren().contains(ellisse) && ellisse.getRadiusY() > 0));
            assertEquals(Color.WHITE, ellisse.getFill());
        }
    }

    @Test
    void aiutoDaVersioneJavaESistema() throws Exception {
        avvia();
        // Built from the running JVM's properties, so it holds on any machine.
        String atteso = "A.R.I. version: 0.0.3 Alpha\njava version: " + System.getProperty("java.version")
                + "\nOS: " + System.getProperty("os.name") + " " + System.getProperty("os.arch");
        assertEquals(atteso, invio("help"));
        assertEquals(atteso, invio("Aiuto"));
    }

    @Test
    void orologioSiAggiornaFinoAlComandoSuccessivo() throws Exception {
        avvia();
        for (String domanda : new String[] {"che ore sono?", "che ora è?"}) {
            invio(domanda);
            // After 1.2 s the output must still show a time, so the clock keeps refreshing; after
            // "chi sei" it must stop changing.
            Thread.sleep(1200);
            assertTrue(fx(() -> ari.output.getText()).matches("Sono le \\d\\d:\\d\\d:\\d\\d"), domanda);
            assertEquals("Sono A.R.I.", invio("chi sei"));
            Thread.sleep(1200);
            assertEquals("Sono A.R.I.", fx(() -> ari.output.getText()));
        }
    }

    @Test
    void giornoInItalianoConLaData() throws Exception {
        avvia();
        String risposta = invio("che giorno è?");
        // Italian full day name first, then the date as dd/MM/yyyy; e.g. "venerdì" followed by
        // "05/07/2024".
        assertTrue(risposta.startsWith(LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ITALIAN)), risposta);
        assertTrue(risposta.contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date())), risposta);
    }

    @Test
    void risposteFisse() throws Exception {
        avvia();
        String significa = "Significa:\n-Assistente di\n-Risposta\n-Informatica";
        String[][] casi = {
            {"ciao", "Ciao " + System.getProperty("user.name")}, {"chi sono", "Sei " + System.getProperty("user.name")},
            {"Chi sei?", "Sono A.R.I."},
            {"cosa significa", significa}, {"cosa significa ari", significa}, {"cosa significa A.R.I.?", significa},
            {"cosa sei", "Sono un semplice chatbot creato con if-else\nMa il mio obiettivo è pur sempre facilitare la tua giornata"},
            {"mi sei mancato", "Anche tu mi sei mancato molto"},
            {"ti sono mancato?", "Mi sei mancato molto"},
            {"non lodare", "LODA IL SOLE PUTTANA"},
        };
        for (String[] caso : casi) {
            assertEquals(caso[1], invio(caso[0]), caso[0]);
            // Every fixed answer must also leave the normal "pane" style.
            assertEquals("pane", ari.root.getId());
        }
    }

    @Test
    void timerSuonaLAllarmeAllaFine() throws Exception {
        avvia();
        Files.deleteIfExists(SUONO);
        assertEquals("Timer impostato a 1 minuto", invio("timer 1"));
        // The decimal comma is accepted and echoed with a dot: 0.05 minutes is 3 seconds, so after
        // 2 s there is still no sound.
        assertEquals("Timer impostato a 0.05 minuti", invio("timer 0,05"));
        Thread.sleep(2000);
        assertFalse(Files.exists(SUONO));
        // A file of zeros is silence; only a nonzero sample counts as the alarm.
        assertTrue(attendi(() -> {
            for (byte campione : leggi(SUONO))
                if (campione != 0)
                    return true;
            return false;
        }));
    }

    @Test
    void videoYouTubeNellaWebViewFinoAlComandoSuccessivo() throws Exception {
        avvia();
        invio("www.youtube.com/watch?v=Abc123");
        // The location is read only while the WebView is in the root; otherwise null fails the
        // check.
        assertEquals("http://www.youtube.com/embed/Abc123?autoplay=1", fx(() -> ari.root.getChildren().contains(ari.ytVideo) ? ari.ytVideo.getEngine().getLocation() : null));
        assertEquals("PRAISE THE SUN", invio("lode al sole"));
        assertEquals("https://www.youtube.com/embed/4xIf3SD5zso?autoplay=1", fx(() -> ari.root.getChildren().contains(ari.ytVideo) ? ari.ytVideo.getEngine().getLocation() : null));
        invio("ciao");
        assertFalse(fx(() -> ari.root.getChildren().contains(ari.ytVideo)));
    }

    @Test
    void comandoSconosciutoOVuoto() throws Exception {
        avvia();
        assertEquals("Comando Boh sbagliato o non esistente", invio("Boh"));
        assertEquals("pane-error", ari.root.getId());
        // Empty input leaves two spaces in the message.
        assertEquals("Comando  sbagliato o non esistente", invio(""));
        invio("ciao");
        assertEquals("pane", ari.root.getId());
    }

    @Test
    void pulsantiSchermoInteroEChiudi() throws Exception {
        avvia();
        Button schermoIntero = (Button) ari.root.lookup("#fullScreen");
        // Firing twice toggles full screen on and off.
        assertTrue(fx(() -> { schermoIntero.fire(); return stage.isFullScreen(); }));
        assertFalse(fx(() -> { schermoIntero.fire(); return stage.isFullScreen(); }));
        assertFalse(fx(() -> { ari.close.fire(); return stage.isShowing(); }));
    }

    @Test
    void listaDirectoryElencaLaCartella(@TempDir Path cartella) throws Exception {
        avvia();
        Files.createFile(cartella.resolve("uno.txt"));
        Files.createDirectory(cartella.resolve("due"));
        // The field is set directly, and names are sorted so the check does not depend on listing
        // order.
        ari.directory = cartella.toString();
        assertEquals("[due, uno.txt]", Arrays.toString(Arrays.stream(ari.listaDirectory()).map(File::getName).sorted().toArray()));
    }

    @Test
    void cercaApreLaRicercaNelBrowser() throws Exception {
        avvia();
        assertEquals("Cerco pizza margherita", invio("cerca pizza margherita"));
        // The query words are joined with "+".
        assertTrue(aperto("https://www.google.it/search?source=hp&ei=g-8jXNClGoenrgSZrqigDg&q=pizza+margherita"));
    }

    @Test
    void linkEListaDomandeNelBrowser() throws Exception {
        avvia();
        invio("http://example.com/Pagina?");
        assertTrue(aperto("http://example.com/Pagina?"));
        invio("www.example.com/Pagina");
        assertTrue(aperto("http://www.example.com/Pagina"));
        assertEquals("Rispondo alle tue domande.\nApro il sito per mostrarti a cosa posso rispondere.", invio("cosa fai"));
        assertTrue(aperto("http://ari-assistant.example/ARI/listaDomande.html"));
    }

    @Test
    void aggiornamentoDisponibileAllAvvioEPoiUltimaVersione() throws Exception {
        // Set before avvia so the check done at startup already sees a newer version.
        versioneServer = "0.0.4";
        avvia();
        // The startup check is asynchronous, hence the polling.
        assertTrue(attendi(() -> "AGGIORNAMENTO ALLA VERSIONE 0.0.4 DISPONIBILE".equals(ari.output.getText())));
        assertEquals("aggiornamento", ari.root.getId());
        assertTrue(aperto("http://ari-assistant.example/ARI/ari.html"));
        versioneServer = "0.0.3 Alpha";
        // With the version restored, the manual "aggiorna" command must report no update.
        invio("aggiorna");
        assertTrue(attendi(() -> "A.R.I. è all'ultima versione disponibile".equals(ari.output.getText())));
    }

    @Test
    void serverMutoNonBloccaLaFinestraESenzaServerImpossibileConnettersi() throws Exception {
        // il server accetta la connessione e non risponde: la finestra deve restare viva
        try (ServerSocket muto = new ServerSocket(0)) {
            // Nothing accepts on this socket, so the request waits without any reply.
            System.setProperty("http.proxyPort", "" + muto.getLocalPort());
            avvia();
            invio("aggiorna");
            // Answering within fx's 10-second limit shows the pending update check does not hold
            // the FX thread.
            assertEquals("Sono A.R.I.", invio("chi sei"));
        }
        // Once the socket has closed, the pending check must end with this message and the error
        // style.
        assertTrue(attendi(() -> "Impossibile connettersi".equals(ari.output.getText())));
        assertEquals("pane-error", ari.root.getId());
    }
}
