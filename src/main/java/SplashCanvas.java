/*
 * Shows the start-up splash. The constructor loads the logo and title images and allocates a
 * screen-sized off-screen image. It then starts a thread that does all the drawing into that
 * image, while paint only copies it to the screen. The thread fades the background from black
 * toward white behind the centred logo, starts the melody unless the mode is 2, clears to black,
 * draws the title and only then adds Menu. Choosing Menu releases the images and sets the midlet's
 * state to 1 before switching to the main menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas wyswietlajacy wstepna zawartosc
 */
class SplashCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Read once at construction; the off-screen buffer is sized from these values, so it does not
     * follow later size changes.
     */
    private int            width = this.getWidth();
    private int            height = this.getHeight();
    int                    brightness, titleX = 0, titleY = 0;
    /**
     * Holds the last key code; any non-zero value ends the fade early and skips the 500 ms pause.
     */
    int                    pressed;
    private Command        exitCommand;
    private Command        menuCommand;
    private GoldenFish     midlet;
    private Font           font;
    private Thread         animThread;
    private Graphics       bufferGraphics;
    private Image          buffer;
    private Image          titleImage;
    private Image          logoImage;

    public SplashCanvas(GoldenFish midlet) {

        try {logoImage = Image.createImage("/data/logo");titleImage = Image.createImage("/data/title");}
        catch (Exception e) {titleImage = null;logoImage = null;
        }

        this.midlet        = midlet;
        this.menuCommand   = new Command("Menu",Command.CANCEL,0);

        this.buffer = Image.createImage(width,height);
        this.bufferGraphics = buffer.getGraphics();

        animThread = new Thread(this);
        animThread.start();
    }

    public void run()
    {
        try {
            Thread.sleep(200);
            // Brightness steps by 4, so the frames use 0, 4, ... 252: 64 frames at least 10 ms
            // apart, until the value 256 ends the loop.
            while(this.brightness <= 255) {
                this.bufferGraphics.setColor(brightness,brightness,brightness);
                this.bufferGraphics.fillRect(0,0,width,height);
                this.brightness += 4;
                bufferGraphics.drawImage(logoImage,(this.width-this.logoImage.getWidth())/2,(this.height-this.logoImage.getHeight())/2,Graphics.TOP| Graphics.LEFT);
                this.repaint();
                Thread.sleep(10);
                if (this.pressed != 0) break;
            }
            if (this.pressed == 0) Thread.sleep(500);

            // Mode 2 means no melody, so playback starts here only for modes 0 and 1.
            if (this.midlet.melodyMode!=2) {
              if (this.midlet.hasMidi) this.midlet.midiPlayer.playMelody();
              else                     this.midlet.soundFallback.playSound();
            }

            this.bufferGraphics.setColor(0,0,0);
            this.bufferGraphics.fillRect(0,0,width,height);
            this.repaint();
            Thread.sleep(200);

            // Menu and its listener are added only once the title is drawn, so Menu is not offered
            // mid-fade.
            addCommand(this.menuCommand);
            setCommandListener(this);
            this.bufferGraphics.drawImage(titleImage,titleX,titleY,Graphics.TOP| Graphics.LEFT);
            this.repaint();
            this.serviceRepaints();
        }catch(Exception e){}
    }

    public void paint(Graphics g) {
       g.drawImage(this.buffer,0,0,Graphics.TOP| Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
      this.pressed = keyCode;
    }

    public void commandAction(Command c, Displayable s) {

       if (c == this.exitCommand) {
           midlet.destroyApp(false);
       }
       if (c == this.menuCommand) {
         // The images, the buffer and the thread reference are released, since state 1 means the
         // splash is not shown again.
         titleImage = null;
         logoImage = null;
         buffer = null;
         animThread = null;
         // State 1 makes startApp return to the main menu on resume.
         midlet.state = 1;

         midlet.display.setCurrent(midlet.mainMenu);
       }
    }
}
