import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SendTest {

    private GoldenFish midlet;

    /** A fish that died two hours ago with 25 points, on its death form. */
    @Before
    public void start() throws Exception {
        midlet = Phone.start();
        long[] r = Phone.record();
        r[Phone.BIRTH] -= 30;
        r[Phone.DEATH] = Phone.hour() - 2;
        r[Phone.SCORE] = 25;
        Phone.save(r);
        midlet.game.loadScore();
        midlet.showDeath();
        Phone.shown(midlet, "Fish is dead :(");
    }

    /** Points the emulator's HTTP at a free port of 127.0.0.1, where the stand-in may listen. */
    private static void proxy(boolean listening) throws Exception {
        // Binding port 0 gets a free port from the system; closing it at once leaves the port for
        // ScoreServer, or empty when nothing is to listen.
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        // ScoreServer.main returns once the server has started; it answers on the server's own
        // thread.
        if (listening) ScoreServer.main(new String[] {port});
    }

    private String send(String name) throws Exception {
        Phone.press(midlet.deadForm, "Send");
        Form names = (Form) Phone.shown(midlet, "Authorization");
        ((TextField) names.get(1)).setString(name);
        Phone.press(names, "Ready");
        return Phone.text((Form) Phone.shown(midlet, "Hints"));
    }

    @Test
    public void aSentScoreIsThankedSavedAndNotSentTwice() throws Exception {
        proxy(true);
        String reply = send("Ann");
        // ScoreServer thanks the player by name and puts the score between spaces, which is the 25
        // planted before the test.
        assertTrue(reply, reply.startsWith("Thank you, Ann!") && reply.contains(" 25 "));
        assertEquals(1, Phone.record()[Phone.SENT]);

        Phone.press(midlet.deadForm, "Send");
        // Once SENT is 1, Send shows this notice straight away instead of the Authorization form.
        assertEquals("Your score has been sent! Thank you!", Phone.text((Form) Phone.shown(midlet, "Hints")));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        proxy(true);
        String reply = send("");
        // ScoreServer refuses an empty name with a reply starting No name, and the record keeps
        // SENT at 0.
        assertTrue(reply, reply.startsWith("No name"));
        assertEquals(0, Phone.record()[Phone.SENT]);
    }

    @Test
    public void withNothingListeningTheFormSaysError() throws Exception {
        proxy(false);
        assertEquals("error", send("Ann"));
        assertEquals(0, Phone.record()[Phone.SENT]);
    }

    /** Ready leaves the post to another thread, so a slow server holds no screen. */
    @Test(timeout = 10000)
    public void readyReturnsBeforeTheServerAnswers() throws Exception {
        // This socket accepts connections into its backlog but never answers, so the post stalls;
        // the ten second timeout fails the test if Ready waits for it.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        Phone.press(midlet.deadForm, "Send");
        Phone.press(Phone.shown(midlet, "Authorization"), "Ready");
        // Closing the socket ends the stalled connection, so the post fails and the form reads
        // error.
        silent.close();
        assertEquals("error", Phone.text((Form) Phone.shown(midlet, "Hints")));
    }
}
