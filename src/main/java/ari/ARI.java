/*
 * A single-window JavaFX chatbot that answers Italian text commands typed into a field and runs a
 * row of pulsing ellipses. start builds the transparent stage and sends every key press to chat,
 * which matches the Enter-submitted text against a fixed chain of phrases. A match writes a reply
 * label, starts a clock or timer, opens a browser link, or embeds a YouTube page in a WebView.
 * resize positions every node from the root's preferred size, and anim replays the ellipse pulse
 * after each answer. A background thread compares the running version with the first line of a
 * remote text file.
 */
package ari;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class ARI extends Application {
    /**
     * Compared as exact text with the first line served by the version check, so any difference
     * counts as an update.
     */
    final String version = "0.0.3 Alpha";
    String username = System.getProperty("user.name");   
    
    /**
     * Ten bars whose vertical radius is animated by anim and whose horizontal placement resize
     * spaces evenly.
     */
    Ellipse ellipse[] = new Ellipse[10];
    
    TextField input = new TextField();
    Label output = new Label();
    Button close = new Button("Close");

    SimpleDateFormat orario = new SimpleDateFormat("HH:mm:ss");
    Pane root = new Pane();
    /**
     * Once played, rewrites the reply label with the current HH:mm:ss every second; chat stops it
     * on every Enter so the clock only runs until the next command.
     */
    Timeline ora = new Timeline( new KeyFrame(Duration.seconds(1), event ->{
        Date date = new Date();
        output.setText("Sono le " + orario.format(date));
    }));
    int nTimer = 0;
    String directory = "C:/ProgramData/Microsoft/Windows/Start Menu/Programs";
    WebView ytVideo = new WebView();
    
    /**
     * Scratch value shared by every ellipse's keyframe handler; it only carries the radius
     * computed in the current frame.
     */
    double dimension;
    
    @Override
    public void start(Stage primaryStage) throws IOException {

        close.setOnAction(event -> primaryStage.close());
        close.setId("close-btn");  

        Button fullScreen = new Button();
        fullScreen.setPrefSize(35, 35);
        fullScreen.setId("fullScreen"); 

        root.getChildren().add(close);
        root.getChildren().add(fullScreen);

        root.getChildren().add(output);
        root.getChildren().add(input);
         
        fullScreen.setOnAction(event -> fullScreen(primaryStage));

        root.setPrefWidth(1000);
        root.setPrefHeight(root.getPrefWidth()/2);

        // Keeps Tab from moving focus away from the text field; focus is requested explicitly
        // after the stage is shown.
        input.setFocusTraversable(false);

        for(int i = 0; i < ellipse.length; i++){
            ellipse[i] = new Ellipse(10, 0);
            ellipse[i].setFill(Color.WHITE);
            root.getChildren().add(ellipse[i]);
        }

        // Must run after the ellipses are created, because it reads each ellipse's horizontal
        // radius to place it.
        resize();
        
        Scene scene = new Scene(root);        
        scene.getStylesheets().add("ari/animation.css");
        
        // A null fill together with the transparent stage style lets only the CSS-styled pane
        // show, with no window decorations.
        scene.setFill(null);
        root.setId("pane");
        output.setId("output");
        scene.setOnKeyPressed(event -> chat(event));
        // With no exit key combination, Esc does not leave full screen; only the full-screen
        // button toggles it back.
        primaryStage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);  
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.setScene(scene);   
        primaryStage.show();
        input.requestFocus();
        
        anim();
                
        // Runs off the FX thread so startup does not wait on the network; UI changes from the
        // failure path go through Platform.runLater, and the daemon flag lets the application exit
        // while the check is still pending.
        Thread controllo = new Thread(() -> {
            try{
                controlloVersione();
            }catch(IOException e){
                Platform.runLater(() -> {
                    output.setText("Impossibile connettersi");
                    root.setId("pane-error");
                });
            }
        });
        controllo.setDaemon(true);
        controllo.start();
    }
    
    public void anim(){
        
        int counter[] = new int[ellipse.length];
        
        int maxY = 40; 
        // With ten ellipses and maxY 40 this is 0.05*10/80 = 0.00625 s per frame.
        double duration = 0.05*ellipse.length / (maxY / 0.5);
        
        double increment[] = new double[ellipse.length];
        Timeline anim[] = new Timeline[ellipse.length];
        
        dimension = 0;
        
        //questo ciclo for è responsabile dell'animazione
        for(int i = 0; i < anim.length; i++){ 
            counter[i] = 0;
            increment[i] = 0.5;
            
            final int index = i; //variabile per identificare l'id nelle lambda expressions
            
            ellipse[index].setRadiusY(dimension);
            
            anim[i] = new Timeline(new KeyFrame(Duration.seconds(duration), event -> {
               // maxY/0.5 is 80, so the radius grows by 0.5 for 80 frames (0 to 40), shrinks for
               // 80 (back to 0), and rises for the last 40 of the 200 cycles to 20.
               if(counter[index] == maxY/0.5){
                   increment[index] *= -1;
                   counter[index] = 0;
               }
              
               // Reads the ellipse's current radius instead of keeping a per-ellipse total, so a
               // reset by setOnFinished carries straight into the next run.
               dimension = ellipse[index].getRadiusY()+increment[index];
               counter[index]++;
               ellipse[index].setRadiusY(dimension);

            }));
            //inserite un ritardo per ogni ellisse
            double delay = 0.1*(i+1);
            
            anim[i].setDelay(Duration.seconds(delay));
            anim[i].setCycleCount(10*(maxY/2));
            anim[i].play();
            
            //ripristinare la dimensione iniziale
            anim[i].setOnFinished(event -> {
                // Leaves every bar at the rest height of 20 when its run ends, whatever frame it
                // stopped on.
                ellipse[index].setRadiusY(maxY/2);
                increment[index] = 0.5;
                counter[index] = 0;
            });
        }
    }
    
    public void chat(KeyEvent e){
        if (e.getCode().equals(KeyCode.ENTER)) {
            // Every submission first clears the previous answer's state: the running clock, an
            // error or update background, and any embedded video.
            ora.stop();  
            root.setId("pane");
            
            //rimozione del video da riprodurre se ancora presente
            if(root.getChildren().contains(ytVideo)){
                // Loading a blank page stops playback before the node is removed, and the removal
                // lets playYT add the same WebView again later.
                ytVideo.getEngine().load("about:blank");
                root.getChildren().remove(ytVideo);
            }
            
            String leggi = input.getText();
            String read;
            
            //lettura di tutto tranne dell'ultimo carattere
            if(leggi.endsWith("?"))
                read = leggi.substring(0, leggi.length()-1);
            else //altrimenti copio e basta
                read = leggi;
            // Only one trailing question mark is stripped, so "Chi sei?" becomes "chi sei"; the
            // branches below are tried in order and the first match wins.
            read = read.toLowerCase(Locale.ITALY); //conversione in minuscolo
            
            if (read.equalsIgnoreCase("help") || read.equalsIgnoreCase("aiuto") ) {
                output.setText("A.R.I. version: "+version+"\njava version: "+System.getProperty("java.version")+"\nOS: "+ System.getProperty("os.name")+" "+System.getProperty("os.arch"));
                
            }else if (read.equalsIgnoreCase("ciao"))
                output.setText("Ciao " + username);
            else if (read.contains(" ore ") || read.contains("ora ")) {
                ora.setCycleCount(Timeline.INDEFINITE);
                ora.play();
            }else if (read.contains("giorno"))
                output.setText(getDay());
            else if (read.equalsIgnoreCase("chi sei"))
                output.setText("Sono A.R.I.");
            else if (read.equalsIgnoreCase("cosa significa") || read.equalsIgnoreCase("cosa significa ari") || read.equalsIgnoreCase("cosa significa a.r.i."))
                output.setText("Significa:\n-Assistente di\n-Risposta\n-Informatica");
            else if (read.equalsIgnoreCase("chi sono") || read.equalsIgnoreCase("chi sono io"))
                output.setText("Sei " + username);
            else if(read.startsWith("cerca") ){
                // Drops the five-letter keyword and the following space, e.g. "cerca gatti neri"
                // gives "gatti neri", sent as "gatti+neri" so the query contains no spaces that
                // would stop the URI from parsing.
                String ricerca = read.substring(6);
                String finalUrl = ricerca.replace(" ", "+");
                
                output.setText("Cerco " + ricerca);
                openLink("https://www.google.it/search?source=hp&ei=g-8jXNClGoenrgSZrqigDg&q="+ finalUrl);
            } else if(read.startsWith("timer")){
                String minuti = read.substring(6);
                double lTimer;
                // Accepts a decimal comma: "timer 1,5" becomes 1.5 and shows "Timer impostato a
                // 1.5 minuti".
                minuti = minuti.replaceAll(",", ".");
                lTimer = Double.parseDouble(minuti);

                if(lTimer == 1)
                    output.setText("Timer impostato a 1 minuto");
                else
                    output.setText("Timer impostato a " + lTimer + " minuti");

                // A one-shot timeline whose only keyframe is empty; the alarm plays from the
                // finish handler, and each command creates an independent timer.
                Timeline timer = new Timeline(new KeyFrame(Duration.minutes(lTimer), event -> {}));
                timer.setCycleCount(1);
                timer.setOnFinished(event -> {
                    AudioClip allarme = new AudioClip(getClass().getResource("allarme.mp3").toString());
                    allarme.play();
                });
                timer.play();
            }else if(leggi.startsWith("http") || leggi.startsWith("www")){
                if(leggi.startsWith("www"))
                    leggi = "http://" + leggi;
                if(leggi.contains("youtube"))
                    playYT(leggi);
                else
                    openLink(leggi);
            }else if(read.equalsIgnoreCase("aggiornamento") || read.equalsIgnoreCase("aggiorna")){
                Thread controllo = new Thread(() -> {
                    try {
                        // The up-to-date message appears only when the check returns false; when
                        // it returns true the check itself has shown the new version and opened
                        // the download page.
                        if(!controlloVersione())    
                            Platform.runLater(() -> output.setText("A.R.I. è all'ultima versione disponibile"));
                    } catch (IOException ex) {
                        Logger.getLogger(ARI.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
                controllo.setDaemon(true);
                controllo.start();
            }else if (read.equalsIgnoreCase("cosa fai")) {
                output.setText("Rispondo alle tue domande.\nApro il sito per mostrarti a cosa posso rispondere."); 
                openLink("http://ari-assistant.example/ARI/listaDomande.html");
            }else if (read.equalsIgnoreCase("cosa sei")) 
                output.setText("Sono un semplice chatbot creato con if-else\nMa il mio obiettivo è pur sempre facilitare la tua giornata");
            else if(read.contains("mancato")){
                if(read.contains("ti"))
                    output.setText("Mi sei mancato molto");
                else
                    output.setText("Anche tu mi sei mancato molto");
            }else if(read.contains("lod")){
                if(read.contains("non")){
                    output.setText("LODA IL SOLE PUTTANA");                    
                }else{
                    output.setText("PRAISE THE SUN");
                    playYT("https://www.youtube.com/watch?v=4xIf3SD5zso");
                }
            }else{
                // Unmatched input, including an empty line, switches the pane to its error style
                // and echoes the raw text.
                root.setId("pane-error");
                output.setText("Comando " + input.getText() + " sbagliato o non esistente");
            }
            
            // Runs after every Enter, matched or not, restarting the ellipse pulse as a visual
            // reply.
            anim();
            input.setText("");
        }
    }
    
    /*
    Converte un url di YouTube in un url embed  affinchè possa essere visualizzata 
    tramite la WebView.
    Per un url embed il risultato è lo stesso.
    */
    public void playYT(String url){
        if(url.contains("watch?v="))
            url = url.replace("watch?v=", "embed/") + "?autoplay=1";
        
        // chat has already removed the WebView, so it is added back here as a new child before
        // loading.
        root.getChildren().add(ytVideo);
        
        ytVideo.getEngine().load(url);
    }
    
    public File[] listaDirectory(){
        FilenameFilter filtroDir = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.endsWith(".exe") || !name.endsWith(".lnk");
            }
        };
        File direct = new File(directory);
        File files[] = direct.listFiles(filtroDir);
        
        // A listing with no entries is replaced by a freshly allocated empty array.
        if(files.length != 0)
            return files;
        else
            return new File[0];
    }
    
    public String getDay(){
        Calendar calendar = Calendar.getInstance();
        String risultato;
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        
        switch(day){
            case Calendar.MONDAY: risultato = "lunedì";break;
            case Calendar.TUESDAY: risultato = "martedì";break;
            case Calendar.WEDNESDAY: risultato = "mercoledì";break;
            case Calendar.THURSDAY: risultato = "giovedì";break;
            case Calendar.FRIDAY: risultato = "venerdì";break;
            case Calendar.SATURDAY: risultato = "sabato";break;
            // DAY_OF_WEEK has seven values and six are named above, so the default covers Sunday.
            default: risultato = "domenica";break;
        }
        
        SimpleDateFormat giorno = new SimpleDateFormat("dd/MM/yyyy ");
        Date data = new Date();
        // The pattern carries its own trailing space, giving a result shaped like "lunedì
        // dd/MM/yyyy ".
        risultato += " " + giorno.format(data);
               
        return risultato;
    }
    
    public void fullScreen(Stage stage){
        if(stage.isFullScreen())
        {
            stage.setFullScreen(false);
            // Both branches copy the stage's current size into the root's preferred size, because
            // resize computes every position from those preferred values.
            root.setPrefSize(stage.widthProperty().get(), stage.heightProperty().get());
            resize();
        }else{
            stage.setFullScreen(true); 
            root.setPrefSize(stage.widthProperty().get(), stage.heightProperty().get());
            resize();
        }
    }
    
    //è responsabile del posizionamento dei bottoni per ogni risoluzione
    public void resize(){
        close.setPrefWidth(root.getPrefWidth()/6); 
        // Centres the button: at the default 1000 × 500 it is 166.7 wide at x = 416.7 and y = 500
        // − 71.4 = 428.6.
        close.setLayoutX((root.getPrefWidth()/2)-(close.getPrefWidth()/2)); 
        close.setLayoutY(root.getPrefHeight() - root.getPrefHeight()/7);     
        
        output.setPrefWidth(root.getPrefWidth()); 
        output.setMaxWidth(root.getPrefWidth()); 
        output.setTranslateY(root.getPrefHeight()/4); 
        
        input.setPrefWidth(root.getPrefWidth()/2);  
        input.setTranslateX(root.getPrefWidth()/4); 
        // At the default size the field is 500 wide, shifted 250 right and 375 down, so it sits
        // centred below the ellipses.
        input.setTranslateY(root.getPrefHeight()-root.getPrefHeight()/4);
        
        for(int i = 0; i < ellipse.length; i++){
            ellipse[i].setCenterY(root.getPrefHeight() - root.getPrefHeight()/3);  
            // Spreads the ellipses symmetrically around the centre line: with width 1000, radius
            // 10 and ten ellipses the centres run 410, 430, … 590, each 2 × radius apart.
            ellipse[i].setCenterX((root.getPrefWidth()/2)-(ellipse[i].getRadiusX()*(ellipse.length-1))+ellipse[i].getRadiusX()*2*i);
        }
        
        ytVideo.setPrefSize(root.getPrefWidth()/1.5, root.getPrefHeight()/1.5);
        ytVideo.setTranslateX((root.getPrefWidth() - ytVideo.getPrefWidth())/2);
        // Centres the video horizontally but only a quarter of the free height down, e.g. 666.7 ×
        // 333.3 shifted to (166.7, 41.7) at the default size.
        ytVideo.setTranslateY((root.getPrefHeight() - ytVideo.getPrefHeight())/4);
    }
    
    public void openLink(String link){
        // When the platform has no browse support the call does nothing and the user gets no
        // message.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            // Browsing runs on its own thread so the FX thread is not held; failures are logged
            // and reported back through Platform.runLater.
            new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(new URI(link));
                } catch (URISyntaxException | IOException ex) {
                    Logger.getLogger(ARI.class.getName()).log(Level.SEVERE, null, ex);
                    Platform.runLater(() -> {
                        root.setId("pane-error");
                        output.setText("Errore: impossibile aprire il link");
                    });
                }
            }).start();
        }
    }
   
    public boolean controlloVersione() throws IOException{
        try {
            URL url = new URL("http://ari-assistant.example/ARI/ari.txt");
            // Only the first line is read: it decides the result and returns at once, while an
            // empty response falls through to return false.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null){
                    if(!inputLine.equals(version)){
                        String nuovaVersione = inputLine;
                        Platform.runLater(() -> {
                            root.setId("aggiornamento");
                            
                            output.setText("AGGIORNAMENTO ALLA VERSIONE " + nuovaVersione + " DISPONIBILE");
                        });
                        
                        // Called from this background thread; openLink starts another thread for
                        // the browser itself.
                        openLink("http://ari-assistant.example/ARI/ari.html");
                        return true;
                    }else
                        return false;
                }
            }
        } catch (MalformedURLException ex) {
            // A malformed address is handled here, but any IOException from opening or reading the
            // stream is thrown to the caller.
            Logger.getLogger(ARI.class.getName()).log(Level.SEVERE, null, ex);
            Platform.runLater(() -> {
                root.setId("pane-error");
                output.setText("Impossibile controllare gli aggiornamenti");
            });
        }
        
        return false;
    }
    
    public static void main(String[] args) {
        launch(args);
    }  
}
