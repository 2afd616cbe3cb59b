/*
 * Starts the game once, holds the texts that screens index into, and keeps the best time in a
 * record store. startApp reads the texts, makes the SolitaireScreen in state 1, shows it and
 * starts its frame thread. readBestTime and writeBestTime share the store through its first
 * record, which holds the time as the bytes of a string.
 */
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The MIDlet that the phone starts: the texts, the best time in the record store, the screen. */
public class Midlet extends MIDlet {

    private static final String BEST_TIME_STORE = "bestTime";

    public String[] texts;
    public String bestScore = "";
    public int totalScore;

    private SolitaireScreen screen;

    protected void startApp() {
        // The guard keeps a later startApp, after the MIDlet has been paused, from making a second
        // screen and a second frame thread.
        if (screen == null) {
            texts = readTexts("/texts.txt");
            screen = new SolitaireScreen(this, 1);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** One text a line of the UTF-8 resource. */
    private String[] readTexts(String path) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            // Any exception, such as the one that a missing resource causes here, is printed, and
            // the lines read so far are still returned.
            Reader in = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            for (int c = in.read(); c != -1; c = in.read()) {
                // Lines end at '\n' and every '\r' is dropped, so files with CRLF line ends give
                // the same texts.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The last line is kept even without a final newline, so a file that ends with a newline
        // gets one trailing empty text.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The time last saved by writeBestTime, or "0" when none is saved. */
    public String readBestTime() {
        try {
            // Opening with true makes the store if it does not exist, so the first read finds no
            // records and returns "0".
            RecordStore store = RecordStore.openRecordStore(BEST_TIME_STORE, true);
            // Record 1 is the first record added to a new store. Reads and writes both use the
            // platform's default encoding.
            String time = store.getNumRecords() > 0 ? new String(store.getRecord(1)) : "0";
            store.closeRecordStore();
            return time;
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    public void writeBestTime(String time) {
        try {
            RecordStore store = RecordStore.openRecordStore(BEST_TIME_STORE, true);
            byte[] data = time.getBytes();
            // The first save adds record 1; every later save overwrites it, so the store never
            // holds more than one time.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
