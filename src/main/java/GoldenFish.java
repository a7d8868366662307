/*
 * Runs the MIDlet's screen flow around the fish game canvas. The constructor loads the saved fish
 * through the canvas, picks a sound backend, builds every list, form and command once, and starts
 * the splash. commandAction then switches the display by comparing the fired command against those
 * instances. The main menu and the melody list share one select branch, so menuSupport must be 1
 * while the melody list shows and 0 again after Menu or No. Sending a score goes from the dead
 * form through the name form to a worker thread that calls postScore and shows the reply in the
 * hints form.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GoldenFish extends MIDlet implements CommandListener {

    /**
     * Shared with SplashCanvas, which switches to the main menu through this field.
     */
    protected             Display    display;
    private               Command    exitCommand;
    private               Command    sendCommand;
    private               Command    readyCommand;
    private               Command    cancelCommand;
    private               Command    selectCommand;
    private               Command    yesCommand;
    private               Command    noCommand;
    private               Command    okCommand;
    /**
     * Attached to the info forms and the melody list; it is handled together with No, resetting
     * menuSupport and returning to the main menu.
     */
    protected             Command    menuCommand;

    private               SplashCanvas splash;
    /**
     * Built first in the constructor because the guide texts and the start-up hint choice read its
     * score and birth hour.
     */
    public                FishGameCanvas game;

    /**
     * Row order matters: in commandAction a selected index of 0 to 6 means play, Help, Guide,
     * Sound, New Fish, About and Exit.
     */
    protected             List       mainMenu;
    protected             List       melodyMenu;

    private               Form       infoForm;
    private               Form       helpForm;
    private               Form       newFishForm;
    private               Form       hintsForm;
    private               Form       authForm;
    /**
     * Offers Send and Menu; showDeath replaces its only item with the score text.
     */
    public                Form       deadForm;

    private               TextField  nameField;
    /**
     * Scratch item reused while building and refreshing forms; it is not bound to any one form.
     */
    private               StringItem textItem;

    /**
     * Read by startApp: 1 resumes at the main menu, 2 at the game canvas, and any other value,
     * such as the initial 0, shows the splash. SplashCanvas sets 1 and starting the game sets 2.
     */
    public                int        state;
    /* Melody mode:
     0 - permament
     1 - play only at start
     2 - no melody
    */
    public                int        melodyMode = 0;
    public                int        soundFlag;
    /**
     * Saved with the fish: a value of 1 means the score post already succeeded, so Send shows a
     * thank-you instead of the name form.
     */
    public                int        scoreSent;

    /**
     * Index 4 marks the active melody row; if any one image fails to load, the whole array is set
     * to null.
     */
    public                Image    []icons = new Image[7];      //Ozdobniki menu

    public                int        melodyIndex = 0;

    public                int        exitDelay = 0;
    public                int        limit     = 3;
    public                int        menuMode;

    private               int       []temps  = new int[4];
    private               int       []counts = new int[5];
    private               int       []delays = new int[4];

    /**
     * Row order matches melodyMode: 0 plays all the time, 1 only at start, 2 never.
     */
    private final                   String     []melodyNames = {"All the time","During start","No melody"};
    /**
     * 0 while the main menu is current and 1 while the melody list is; since both lists share the
     * select branch, this decides which list a SELECT event came from.
     */
    private               int         menuSupport;
    private               int         selection;
    private               int         index;
    /**
     * Drawn once per launch in the constructor; showHints forces it to 0 for a dead or newly
     * created fish.
     */
    private               int         hintIndex;

                          /**
                           * Only one of soundFallback and midiPlayer is created; hasMidi tells
                           * every caller, SplashCanvas included, which one to use.
                           */
                          SoundPlayer     soundFallback;
                          MidiPlayer      midiPlayer;
    public                boolean   hasMidi;

    /**
     * Written by the score-posting worker thread, not the event thread.
     */
    private               String    response;
    private               String    pendingText;
    private               String    signature;
    private               String    label;
    /**
     * Guide texts indexed by hintIndex; entry 0 is rewritten for a dead fish, and entry 18 holds
     * the score as it was when the constructor ran.
     */
    public                String []hints = new String[20];


    public GoldenFish() {
        display = Display.getDisplay(this);
        game    = new FishGameCanvas(this);
        // Must run before the guide texts and the hint choice below, which read score and
        // birthHour.
        game.loadScore();

        exitCommand   = new Command("Exit" ,Command.SCREEN,0);
        yesCommand    = new Command("YES"  ,Command.SCREEN,0);
        noCommand     = new Command("NO"   ,Command.SCREEN,1);
        okCommand     = new Command("OK"   ,Command.SCREEN,1);
        sendCommand   = new Command("Send" ,Command.SCREEN,0);
        selectCommand = new Command("Select",Command.CANCEL,0);
        menuCommand   = new Command("Menu",Command.CANCEL,1);

        try {
            icons[0] = Image.createImage("/ico.png");
            icons[1] = Image.createImage("/data/p5");
            icons[2] = Image.createImage("/data/p4");
            icons[3] = Image.createImage("/data/p3");
            icons[4] = Image.createImage("/data/p2");
            icons[5] = Image.createImage("/data/p6");
            icons[6] = Image.createImage("/data/p1");
        } catch (Exception e) {icons = null;}

        // Looking up the MMAPI Player class decides the backend: when the class exists the MIDI
        // player is used, otherwise the lookup throws and the tone-based SoundPlayer is created
        // instead.
        try {
            //Szukanie playera
            Class.forName("javax.microedition.media.Player");
            midiPlayer = new MidiPlayer();
            hasMidi = true;
        }
        catch (Exception e) {
           soundFallback = new SoundPlayer();
        }

        mainMenu = new List("Golden Fish",Choice.IMPLICIT);
        mainMenu.append("Golden Fish!",icons[0]);
        mainMenu.append("Help",icons[2]);
        mainMenu.append("Guide",icons[1]);
        mainMenu.append("Sound",icons[3]);
        mainMenu.append("New Fish...",icons[6]);
        mainMenu.append("About",icons[1]);
        mainMenu.append("Exit",icons[5]);

        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);

        // Rows follow melodyNames order; setMelody later redraws which row carries the icons[4]
        // marker.
        melodyMenu = new List("Play the melody:",Choice.IMPLICIT);
        melodyMenu.append(melodyNames[0],null);
        melodyMenu.append(melodyNames[1],icons[1]);
        melodyMenu.append(melodyNames[2],null);

        melodyMenu.addCommand(menuCommand);
        melodyMenu.addCommand(selectCommand);
        melodyMenu.setCommandListener(this);

        infoForm = new Form("Info");
        textItem  = new StringItem(null,"GoldenFish v 1.0\n\n(c)2005\nfishstudio.example\n\nAll Rights Reserved.\n\nYou can visit the official Golden Fish website:\nwww.fishstudio.example/goldenfish/");
        infoForm.append(textItem);

        infoForm.addCommand(menuCommand);
        infoForm.setCommandListener(this);

        deadForm = new Form("Fish is dead :(");
        textItem  = new StringItem(null,"Unfortunately your Golden Fish is dead...");
        deadForm.append(textItem);

        deadForm.addCommand(sendCommand);
        deadForm.addCommand(menuCommand);
        deadForm.setCommandListener(this);

        helpForm = new Form("Help");
        textItem  = new StringItem(null,"A Golden Fish is a lovely fish, which you can rise in your phone! The Golden Fish requires your care - you must regulary feed, and play with the fish.When you will see the fish (option from the menu - GoldenFish!), you have acess to some options:\n- Button [5] (or the \"choice\" button, depending on the phone) - option menu, which can be selected pushing an appropriate button,for example 1 - Statistics (actual state). Also you can see the Statistics at any time by pushing [*].To return to the main menu push [#].You're welcome to visit the Golden Fish Internet Corner at www.fishstudio.example/goldenfish/\nEnjoy!");
        helpForm.append(textItem);

        helpForm.addCommand(menuCommand);
        helpForm.setCommandListener(this);

        newFishForm = new Form("New Golden Fish");
        textItem  = new StringItem(null,"Do you want to raise a new Fish?");
        newFishForm.append(textItem);
        newFishForm.addCommand(yesCommand);
        newFishForm.addCommand(noCommand);
        newFishForm.setCommandListener(this);

        hintsForm = new Form("Hints");
        textItem  = new StringItem(null,"");
        hintsForm.append(textItem);

        hintsForm.addCommand(menuCommand);
        hintsForm.setCommandListener(this);

        // Command for authForm
        readyCommand = new Command("Ready", Command.OK, 0);

        // Holds at most 10 characters; postScore reads it and URL-encodes it as the player name.
        nameField    = new TextField("","",10,TextField.ANY);
        authForm     = new Form("Authorization");
        authForm.append("Enter your name:");
        authForm.append(nameField);

        authForm.addCommand(readyCommand);
        authForm.setCommandListener(this);

        // The splash starts its animation thread on construction, and that thread reaches
        // midiPlayer or soundFallback, so it is created only after the backend exists.
        splash = new SplashCanvas(this);

        //Gotowe rady i wskazowki
        this.hints[0] = "Welcome to the Golden Fish guide! Here you will find many interesting information. New messages will appear most oftenly after restarting the application! See you!";
        this.hints[1] = "Remember that the fish loves to play, and can learn many tricks!";
        this.hints[2] = "Remember not to feed the fish too often!";
        this.hints[3] = "Use the pump to increase the amount of oxygen in water!";
        this.hints[4] = "The fish feels best at an adequate water temperature";
        this.hints[5] = "With every day the fish will get even more funny!";
        this.hints[6] = "Remember to refill the aquarium with fresh water, but do not add too much cold water at one time!";
        this.hints[7] = "You can visit www.fishstudio.example/goldenfish/ where you will find a Golden Fish Internet Corner!";
        this.hints[8] = "The fish is not always in a mood to play, and shows you its tongue... do you know why?";
        this.hints[9] = "There is a shortcut to enter the Statistics - push [*]. Adequate temperature (oC) and oxygen level (O2) are in the middle of the diagram! To return to the menu push [#]";
        this.hints[10]= "If you have any problems with your fish or suggestions to the authors then visit the Golden Fish Internet Corner www.fishstudio.example/goldenfish/";
        this.hints[11]= "Did you hear that a Golden Fish can make your 3 wishes come true?";
        this.hints[12]= "In latin Golden Fish is Carassius auratus. Golden Fishes can live up to 30 years!";
        this.hints[13]= "Natural Golden Fishes are calm, they often dig in the mud, eat small plants and even sometimes can eat small fishes!";
        this.hints[14]= "Golden Fishes seldom live with other fishes in good relations. Golden Fishes live at the bottom / middle zone of aquarium. The fish can get used to certain times of feeding and to its raiser, and not be afraid of him!";
        this.hints[15]= "Sometimes the fish after feeding makes... you know... just clean up as fast as you can!";
        this.hints[16]= "For taking care of your Fish you earn points... but more about that you will learn some other day...";
        this.hints[17]= "Take care of your Fish, later you will have a chance to inform other people how good you were!";
        // Concatenated once here, so this hint shows the score as loaded at start-up, not the live
        // one.
        this.hints[18]= "Now you will learn a small secret... you earned about "+game.score+" points :)";
        this.hints[19] = "Did you notice, the water colour is now different? And did you notice those new plants?";

        // The current hour since the epoch minus the fish's birth hour gives its age. For example,
        // with the current hour 480010 and birthHour 480000 the age is 10, which is under 25, so
        // the draw uses randomInt(9). An older fish draws with randomInt(hints.length-1), that is
        // randomInt(19).
        if ((System.currentTimeMillis()/3600000L - game.birthHour)<25)  hintIndex = game.randomInt(9);
        else hintIndex = game.randomInt(this.hints.length-1);
    }

    /**
     * Also runs when the platform resumes the MIDlet after pauseApp, so state decides which screen
     * comes back.
     */
    protected void startApp() {
        if (state == 1)  this.display.setCurrent(mainMenu);
        else if (state == 2) this.display.setCurrent(game);
        else {
            this.display.setCurrent(splash);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Ends the MIDlet at once; nothing is saved on this path.
        notifyDestroyed();
    }


    /**
     * Commands are matched by identity against the instances made in the constructor; the checks
     * are separate ifs, and only the SELECT branch looks at which list is showing.
     */
    public void commandAction(Command c, Displayable d) {

        if (c == exitCommand)                  destroyApp(false);

        if (c == sendCommand) {
          if (scoreSent==0) this.display.setCurrent(authForm);
          else {
            textItem  = new StringItem(null,"Your score has been sent! Thank you!");
            // Replaces the form's single item so repeated visits do not stack messages.
            this.hintsForm.delete(0);
            this.hintsForm.append(textItem);
            this.display.setCurrent(this.hintsForm);
          }
        }

        if (c == readyCommand) {
          // The info form stays on screen while the post runs.
          this.display.setCurrent(infoForm);
          // The post runs on its own thread, so the event thread is free while the server answers.
          new Thread() { public void run() {
            try {response = postScore();} catch(IOException ex){}

            // Success means a reply of more than 10 characters starting with "Tha"; postScore's
            // failure value "error" has 5 characters and fails the test. On success scoreSent is
            // set and saveGame(0) is called, so later Send presses show the thank-you instead.
            if ((response.length()>10) && (response.substring(0,3).equals("Tha"))) {
              scoreSent = 1;
              game.saveGame(0);
            }
            // Whatever came back, success text or not, is shown in the hints form from this worker
            // thread.
            textItem  = new StringItem(null,response);
            hintsForm.delete(0);
            hintsForm.append(textItem);
            display.setCurrent(hintsForm);
          }}.start();
        }

        if (c == yesCommand) {
          menuMode = 2;
          game.loadScore();
          display.setCurrent(mainMenu);
        }
        if (c == cancelCommand) {
            int select = ((List)d).getSelectedIndex();
            if (select == 0) melodyIndex = 0;
            if (select == 1) melodyIndex = 1;
            if (select == 2) melodyIndex = 2;
            if (select == 3) melodyIndex = 3;
            display.setCurrent(mainMenu);
        }
        // Resetting menuSupport here makes the next SELECT count as a main-menu choice again.
        if ((c == menuCommand) || (c == noCommand)) {
            this.menuSupport = 0;
              display.setCurrent(mainMenu);
        }
        if (c == this.okCommand) {this.display.setCurrent(this.game);}

        // The implicit list's own select action and the Select soft key take the same path.
        if (c == List.SELECT_COMMAND || c == this.selectCommand) {
            List l = (List)d;
            if (this.menuSupport == 0) {
               selection = l.getSelectedIndex();
               if (selection == 0) {
                   // The splash reference is dropped; with state 2, startApp resumes at the game
                   // instead.
                   splash = null;
                   game.startGame();
                   state = 2;
                   //Wylaczenie muzyki jak cos gralo
                   if (melodyMode==1) {
                       if (hasMidi) midiPlayer.stopMelody();
                       else soundFallback.stopSound();
                   }
                   this.display.setCurrent(game);
               }
               if (selection == 1) this.display.setCurrent(helpForm);
               if (selection == 2) showHints();
               if (selection == 3) {
                   // Marks the melody list as current. setMelody(melodyMode) then redraws the
                   // marker, and in mode 0 restarts playback, before the list appears.
                   this.menuSupport  = 1;
                   setMelody(melodyMode);
                   this.display.setCurrent(melodyMenu);
               }
               if (selection == 4) this.display.setCurrent(newFishForm);
               if (selection == 5) this.display.setCurrent(infoForm);
               if (selection == 6) destroyApp(false);
            }
            else {
                // A pick in the melody list applies the mode, keeps the list on screen and calls
                // saveGame(0).
                setMelody(melodyMenu.getSelectedIndex());
                this.display.setCurrent(melodyMenu);
                game.saveGame(0);
            }
        }
    }

    /**
     * Zmiana elementometu z melodiami
     *
     */
    private void setMelody(int type)
    {
        // Each case sets melodyMode and moves the icons[4] marker to its row. Mode 0 starts
        // playback, mode 2 stops it, and mode 1 leaves current playback as it is. Any other value
        // changes nothing.
        switch(type) {
            case 0:
               melodyMode = 0;
               if (hasMidi) midiPlayer.playMelody();
               else         soundFallback.playSound();
               melodyMenu.set(0,melodyNames[0],icons[4]);
               melodyMenu.set(1,melodyNames[1],null);
               melodyMenu.set(2,melodyNames[2],null);
            break;
            case 1:
               melodyMode = 1;
               melodyMenu.set(0,melodyNames[0],null);
               melodyMenu.set(1,melodyNames[1],icons[4]);
               melodyMenu.set(2,melodyNames[2],null);
            break;
            case 2:
               melodyMode = 2;
               if (hasMidi) midiPlayer.stopMelody();
               else soundFallback.stopSound();
               melodyMenu.set(0,melodyNames[0],null);
               melodyMenu.set(1,melodyNames[1],null);
               melodyMenu.set(2,melodyNames[2],icons[4]);
            break;
        }
    }

    /**
     * Posts the score, the fish's lifetime and the entered name as a form-encoded body. It returns
     * up to 128 bytes of a 200 text/html reply as a string, or "error". Redirects 301 to 303 and
     * 307 are followed through the Location header: 302 and 303 repeat the request as GET without
     * a body, while 301 and 307 post it again.
     */
    protected String postScore() throws IOException
    {
        HttpConnection hc;
        OutputStream  os;
        InputStream   is;

        String postCommand = null;

        String      url;
        String      method;

        // Redirects and unusable answers both use up attempts from this same limit of five.
        int         retries = 5;
        String      result  = "error";

        int         rc;
        int         pos;
        byte        data[];

        url = "http://fishstudio.example/goldenfish/ssc.php";


        // Identifies the installed build by joining the MIDlet-Jar-URL and MIDlet-Version
        // application properties with "_" before encoding.
        signature = this.urlEncode(getAppProperty("MIDlet-Jar-URL")+"_"+getAppProperty("MIDlet-Version"));

        int count = 0;

        data  = null;
        is    = null;
        hc    = null;

        try {

            // o is the lifetime in hours; for example, birthHour 480000 and deathHour 480072 give
            // o=72. Only the name and signature are encoded, since the numbers are plain digits.
            postCommand = "c=1296&p="+game.score+"&o="+(game.deathHour - game.birthHour)+"&k="+this.urlEncode(nameField.getString())+"&s="+signature;

            method = "POST";

            for (;;) {

                if (count >= retries) return result;

                // READ_WRITE is needed because a request body is written before the reply is read.
                hc = (HttpConnection)Connector.open(url,Connector.READ_WRITE);

                hc.setRequestMethod(method);

                if (method.equals("POST")) {
                    hc.setRequestProperty ("Content-Type","application/x-www-form-urlencoded");
                    os = hc.openOutputStream();
                    // The body is plain ASCII at this point, since every free-text part went
                    // through urlEncode.
                    os.write(postCommand.getBytes());
                    os.close();
                    os = null;
                }

                is = hc.openInputStream();

                rc = hc.getResponseCode();

                if ((rc >= 301 && rc <= 303) || (rc == 307)) {
                    url    = hc.getHeaderField("Location");

                    is.close();

                    hc.close();
                    hc     = null;
                    is     = null;

                    // A redirect uses up one attempt.
                    if (++count > retries) return result;

                    // Reset on every hop so that only a 302 or 303 answer switches to GET; the
                    // body is written only for POST.
                    method = "POST";

                    if (rc==302 || rc==303) method = "GET";

                    continue;
                }

                String contentType = hc.getType();

                // Only the first 128 bytes are kept; a longer reply is cut off, and the bytes are
                // decoded with the platform default charset. A charset parameter may follow the
                // type.
                if (rc == 200 && contentType.startsWith("text/html")) {

                    data = new byte[128];
                    pos  = 0;

                    // read can return fewer bytes than asked, so this loops until 128 bytes are
                    // read or the stream ends. For example, a 40-byte reply ends with pos at 40
                    // and gives a 40-character string.
                    while (pos < data.length) {
                        int n = is.read(data,pos,data.length-pos);
                        if (n < 0) break;
                        pos += n;
                    }

                    is.close();
                    hc.close();
                    result = new String(data,0,pos);
                    return result;
                }

                // Unexpected answer: close and count it as a failed attempt
                is.close();
                hc.close();
                // A non-200 code or a non-HTML type uses up one attempt, and the loop tries the
                // same url again.
                count++;
            }

        } catch ( Throwable t ) {
            // Any exception ends all attempts; result is only set right before a return, so this
            // path returns "error".
            System.out.println(t);
            try { if (is != null) is.close(); if (hc != null) hc.close(); } catch (IOException e) {}
        }
        return result;
    }

    /**
     * Keeps digits and the range 'A' to 'z' (which also takes in [ \ ] ^ _ and backtick) as they
     * are; everything else becomes % plus the code in two or more hex digits, so a space becomes
     * %20 and a newline becomes %0a.
     */
    private String urlEncode(String text) {

        // A null input gives null back rather than an empty string.
        if (text == null) return null;

        StringBuffer result = new StringBuffer();

        for (int i=0;i<text.length();i++) {

            char c = text.charAt(i);

            if ((c>='0' && c<='9') || (c>='A' && c<='z')) result.append(c);

            else {
                result.append("%");
                // Codes below 16 get a leading zero, so a tab (9) becomes %09; Integer.toHexString
                // writes lowercase letters.
                if (c < 16) result.append("0");
                result.append(Integer.toHexString(c));
            }
        }
        return result.toString();
    }

    /**
     * Also overwrites hints[0] with the full death text; showHints swaps in a short notice when
     * the guide is opened for a dead fish.
     */
    public void showDeath() {
      this.hints[0] = "Unfortunately your Golden Fish is dead......\n"+
                      "Your score:\n"+game.score+"\n"+
                      "We hope that next time you will have even more points!\n"+
                      " If your wish you can send your score to the Golden Fish Internet Corner (www.fishstudio.example/goldenfish/)!\n"+
                      "We hope that you liked your fish, and soon you will have a new one!\n"+
                      "And maybe some day the Golden Fish will make your 3 wishes come true?";

      textItem  = new StringItem(null,this.hints[0]);
      // Swaps the form's only item for the new text.
      this.deadForm.delete(0);
      this.deadForm.append(textItem);
      display.setCurrent(this.deadForm);
    }

    public void showHints() {
      // A non-zero deathHour means the fish has died, so the guide shows only the death notice.
      if (game.deathHour!=0) {
          this.hints[0] = "Unfortunately your Golden Fish is dead... ";
          hintIndex = 0;
      }
      // A new fish gets hint 0, which is the welcome text unless a death rewrote it.
      if (game.justCreated) hintIndex = 0;
      textItem  = new StringItem(null,this.hints[this.hintIndex]);
      this.hintsForm.delete(0);
      this.hintsForm.append(textItem);
      this.display.setCurrent(this.hintsForm);
    }
}
