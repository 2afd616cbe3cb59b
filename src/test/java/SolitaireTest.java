/*
 * Drives the game through MicroEmulator's headless runner, sending key codes the way the phone
 * would and reading the screen's public fields afterwards. The emulator and MIDlet start once and
 * are shared by all tests; before each test the screen is put back on the main menu with the first
 * item selected. press queues keys and then waits on the event thread, so the asserts see the
 * keys' results. Helpers build board positions by writing the fields directly. In these tests 99
 * marks an empty slot, a value over 99 is a face-down card, cursor area 0 is the stock, 1 the
 * waste, 2 to 5 the foundations and 6 to 12 the columns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game, played with keys on the Midlet as MicroEmulator starts it. */
public class SolitaireTest {

    /**
     * A key code that these tests use as a key with no game action, so that during play it opens
     * the pause menu.
     */
    static final int SOFT_KEY = -6;
    /**
     * Static so the one running MIDlet and its screen carry over from test to test.
     */
    static Midlet midlet;
    static SolitaireScreen screen;
    static int up, down, left, right, fire;

    @Before
    public void startOnMainMenu() throws Exception {
        // Starts the emulator again when the current MIDlet is not this one, for example after the
        // exit test has ended it.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
            midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
            while (!(Display.getDisplay(midlet).getCurrent() instanceof SolitaireScreen)) {
                Thread.sleep(10);
            }
            screen = (SolitaireScreen) Display.getDisplay(midlet).getCurrent();
            // Key codes come from the screen's own mapping, so isUpKey and the others recognise
            // them.
            up = screen.getKeyCode(Canvas.UP);
            down = screen.getKeyCode(Canvas.DOWN);
            left = screen.getKeyCode(Canvas.LEFT);
            right = screen.getKeyCode(Canvas.RIGHT);
            fire = screen.getKeyCode(Canvas.FIRE);
        }
        // The reset runs on the event thread, so it cannot overlap a paint or key event.
        onEventThread(new Runnable() {
            public void run() {
                if (screen.currentState != 1) {
                    screen.changeState((byte) 1);
                }
                screen.resetMenu();
            }
        });
    }

    /** Runs on the emulator's event thread, as keys and paints do, and waits for it. */
    static void onEventThread(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                r.run();
                done.countDown();
            }
        });
        // Waits at most two seconds and then goes on, whether or not the task has run.
        done.await(2, TimeUnit.SECONDS);
    }

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        }
        // An empty task queued after the keys works as a barrier: once it has run, the keys before
        // it have been handled.
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** The card of that rank (0 ace to 12 king) and suit: value % 13 and value % 4. */
    static int card(int rank, int suit) {
        int v = 0;
        while (v % 13 != rank || v % 4 != suit) v++;
        return v;
    }

    static void newGame(boolean drawThree) throws InterruptedException {
        // Fire on main menu item 0 opens the select screen; down chooses the second option, draw
        // three; fire starts play.
        press(fire);
        if (drawThree) press(down);
        press(fire);
    }

    /** A game with empty columns, foundations and hands, the cursor on the stock. */
    static void emptyBoard() throws InterruptedException {
        newGame(false);
        // Filling every column with 99 leaves them empty.
        for (int[] column : screen.tableau) Arrays.fill(column, 99);
        screen.clearFoundations();
        screen.clearHeld();
    }

    @Test
    public void startsOnMainMenuWhoseHighlightWraps() throws Exception {
        assertEquals(1, screen.currentState);
        press(up);
        assertEquals(3, screen.menuSelection);
        press(down);
        assertEquals(0, screen.menuSelection);
    }

    @Test
    public void newGameDealsTheChosenDraw() throws Exception {
        press(fire);
        assertEquals(10, screen.currentState);
        press(down, up, down, fire);
        assertEquals(2, screen.currentState);
        // A draw-three deal shows three cards, so 52 - 28 - 3 = 21 stay in the stock.
        assertEquals(3, screen.waste.length);
        assertEquals(52 - 28 - 3, screen.stock.size());
        for (int t = 0; t < 7; t++) {
            // Column t must hold t face-down cards, then one face-up card, then an empty slot.
            for (int c = 0; c < t; c++) assertTrue(screen.tableau[t][c] > 99);
            assertTrue(screen.tableau[t][t] < 99);
            assertEquals(99, screen.tableau[t][t + 1]);
        }
        assertEquals(0, screen.minutes);
    }

    @Test
    public void fireOnStockPutsWasteBackAndDealsNext() throws Exception {
        newGame(true);
        int[] shown = screen.waste.clone();
        int[] next = {Integer.parseInt((String) screen.stock.elementAt(0)), Integer.parseInt((String) screen.stock.elementAt(1)),
                Integer.parseInt((String) screen.stock.elementAt(2))};
        press(fire);
        assertArrayEquals(next, screen.waste);
        int n = screen.stock.size();
        // The shown cards go to the end of the stock in reverse order, with the first shown card
        // last.
        assertEquals(shown[0] + "", screen.stock.elementAt(n - 1));
        assertEquals(shown[2] + "", screen.stock.elementAt(n - 3));
    }

    @Test
    public void dealWithCardsHeldDoesNothing() throws Exception {
        newGame(true);
        int[] shown = screen.waste.clone();
        screen.held[0] = card(0, 0);
        press(fire);
        assertArrayEquals(shown, screen.waste);
        // The stock still holds 21 cards, so no deal happened.
        assertEquals(21, screen.stock.size());
    }

    @Test
    public void shortDrawThreeDealTakesTopCardWithOneFire() throws Exception {
        newGame(true);
        screen.stock.removeAllElements();
        screen.stock.addElement("40");
        screen.waste = new int[] {7, 99, 99};
        screen.wasteTop = 0;
        // Starts with one card left in the stock and 7 alone on the waste, and expects 7 held and
        // 40 at the front of the waste.
        press(fire, right, fire);
        assertEquals(7, screen.held[0]);
        assertEquals(40, screen.waste[0]);
    }

    /** Takes a queen of that suit from column 1 and drops it on a king of suit 0 in column 0. */
    static void dropQueenOnKing(int queenSuit) throws InterruptedException {
        emptyBoard();
        screen.tableau[0][0] = card(12, 0);
        screen.tableau[1][0] = card(11, queenSuit);
        // Area 7 is column 1; fire picks up the queen, left moves to column 0, fire drops it.
        screen.cursorArea = 7;
        press(fire, left, fire);
    }

    @Test
    public void cardsMoveOntoOtherColourOneRankHigherAndKingsOntoEmptyColumns() throws Exception {
        // Suit 2 is taken as the other colour from suit 0, so the queen is placed.
        dropQueenOnKing(2);
        assertEquals(card(11, 2), screen.tableau[0][1]);
        assertEquals(99, screen.tableau[1][0]);
        // The king and queen move as one pile into the now empty column 1.
        press(fire, right, fire);
        assertEquals(card(12, 0), screen.tableau[1][0]);
        assertEquals(card(11, 2), screen.tableau[1][1]);
        assertEquals(99, screen.held[0]);
    }

    @Test
    public void cardThatFitsNowhereStaysHeldAndGoesBackToItsColumn() throws Exception {
        // Suit 1 is taken as the same colour as suit 0, so the queen stays held.
        dropQueenOnKing(1);
        assertEquals(card(11, 1), screen.held[0]);
        assertEquals(99, screen.tableau[0][1]);
        press(right, fire);
        assertEquals(card(11, 1), screen.tableau[1][0]);
    }

    @Test
    public void wasteTakesBackOnlyItsOwnCard() throws Exception {
        emptyBoard();
        int top = screen.waste[0];
        screen.tableau[0][0] = card(5, 0);
        // Right to the waste, then fire takes its top card and a second fire puts it back.
        press(right, fire, fire);
        assertEquals(top, screen.waste[0]);
        assertEquals(99, screen.held[0]);
        screen.foundations[0][0] = card(0, 1);
        // The waste does not take an ace picked up from foundation 0, so the ace stays held and
        // wasteTop stays 0.
        press(right, fire, left, fire);
        assertEquals(card(0, 1), screen.held[0]);
        assertEquals(0, screen.wasteTop);
        screen.clearHeld();
        screen.cursorArea = 6;
        // Takes the five from column 0, then moves left five times to the waste, area 1, which
        // does not take the five either.
        press(fire, left, left, left, left, left);
        assertEquals(1, screen.cursorArea);
        press(fire);
        assertEquals(card(5, 0), screen.held[0]);
        assertEquals(top, screen.waste[0]);
    }

    @Test
    public void fireTurnsUpFaceDownLastCard() throws Exception {
        emptyBoard();
        // Adding 100 makes the card face down; fire on it turns it up without picking it up.
        screen.tableau[0][0] = 100 + card(3, 1);
        screen.cursorArea = 6;
        press(fire);
        assertEquals(card(3, 1), screen.tableau[0][0]);
        assertEquals(99, screen.held[0]);
    }

    @Test
    public void foundationTakesAceThenTwoOfItsSuitAndGivesTopBack() throws Exception {
        emptyBoard();
        screen.tableau[0][0] = card(0, 1);
        screen.tableau[1][0] = card(1, 1);
        screen.cursorArea = 6;
        // From column 0, four moves left reach foundation 0, area 2.
        press(fire, left, left, left, left, fire);
        assertEquals(card(0, 1), screen.foundations[0][0]);
        screen.cursorArea = 7;
        press(fire, left, left, left, left, left, fire);
        assertEquals(card(1, 1), screen.foundations[0][1]);
        // Fire on a foundation gives its top card back into the hand.
        press(fire);
        assertEquals(card(1, 1), screen.held[0]);
        assertEquals(99, screen.foundations[0][1]);
        screen.clearHeld();
        // A full foundation 1, ace to king of suit 2; right from area 2 reaches it.
        for (int r = 0; r < 13; r++) screen.foundations[1][r] = card(r, 2);
        press(right, fire);
        assertEquals(card(12, 2), screen.held[0]);
        assertEquals(99, screen.foundations[1][12]);
    }

    @Test
    public void foundationRefusesTwoHeldCardsAndANonAceWhenEmpty() throws Exception {
        emptyBoard();
        screen.held[0] = card(0, 1);
        screen.held[1] = card(12, 2);
        // Two held cards on foundation 0 must not be placed, even with an ace first.
        screen.cursorArea = 2;
        press(fire);
        assertEquals(99, screen.foundations[0][0]);
        assertEquals(card(0, 1), screen.held[0]);
        screen.clearHeld();
        screen.held[0] = card(9, 3);
        press(fire);
        assertEquals(99, screen.foundations[0][0]);
    }

    @Test
    public void cursorWrapsSkipsStockWhileHoldingAndBoardFollowsIt() throws Exception {
        newGame(false);
        // Left from the stock wraps to the last column, area 12.
        press(left);
        assertEquals(12, screen.cursorArea);
        press(up);
        assertEquals(6, screen.cursorIndex);
        press(down);
        assertEquals(0, screen.cursorIndex);
        press(right, right);
        assertEquals(1, screen.cursorArea);
        screen.cursorArea = 12;
        screen.sourceArea = 12;
        screen.held[0] = card(0, 0);
        // While holding a card taken from column 6, right from area 12 wraps to area 2 and passes
        // over the stock and the waste.
        press(right);
        assertEquals(2, screen.cursorArea);
        screen.clearHeld();
        int shown = screen.offsetY;
        // A column of 17 cards is taller than the screen, so moving up in it must scroll the board
        // up.
        for (int c = 0; c < 17; c++) screen.tableau[6][c] = card(c % 13, c % 4);
        screen.cursorArea = 12;
        press(up);
        assertTrue(screen.offsetY < shown);
    }

    @Test
    public void clockCountsWhilePlaying() throws Exception {
        newGame(false);
        // Polls for up to five seconds, until the clock first ticks.
        for (int i = 0; i < 500 && screen.seconds == 0; i++) Thread.sleep(10);
        assertEquals(1, screen.seconds);
    }

    @Test
    public void lastCardOnFoundationsWinsAndSavesBeatenBestTime() throws Exception {
        // The tests store times as minutes and seconds joined by a colon.
        midlet.writeBestTime("59:59");
        winAt(1, 2);
        assertEquals(9, screen.currentState);
        assertEquals("1:2", midlet.readBestTime());
        press(fire);
        assertEquals(1, screen.currentState);
    }

    @Test
    public void slowerWinKeepsBestTime() throws Exception {
        midlet.writeBestTime("1:0");
        winAt(2, 0);
        assertEquals("1:0", midlet.readBestTime());
    }

    /** All but the king of suit 0 on the foundations, that king on the waste, then plays it. */
    static void winAt(int minutes, int seconds) throws InterruptedException {
        emptyBoard();
        for (int f = 0; f < 4; f++) {
            for (int r = 0; r < 13; r++) screen.foundations[f][r] = card(r, f);
        }
        screen.foundations[0][12] = 99;
        screen.waste[0] = card(12, 0);
        screen.wasteTop = 0;
        // Fixes the clock at the given time before the winning move.
        screen.tickCount = 0;
        screen.minutes = minutes;
        screen.seconds = seconds;
        // Right to the waste, fire takes the king, right to foundation 0, fire places it and wins.
        press(right, fire, right, fire);
    }

    @Test
    public void bestTimeScreenShowsSavedTime() throws Exception {
        midlet.writeBestTime("2:5");
        press(down, fire);
        assertEquals(8, screen.currentState);
        assertEquals(2, screen.minutes);
        assertEquals(5, screen.seconds);
        press(fire);
        assertEquals(1, screen.currentState);
    }

    @Test
    public void noneOrUnreadableBestTimeShowsAs9999() throws Exception {
        // A stored "0" and a time that does not parse both show as 99 minutes.
        midlet.writeBestTime("0");
        press(down, fire);
        assertEquals(99, screen.minutes);
        press(fire);
        midlet.writeBestTime("2.5");
        press(down, fire);
        assertEquals(99, screen.minutes);
        assertEquals(99, screen.seconds);
    }

    @Test
    public void infoOpensAndFireReturns() throws Exception {
        press(down, down, fire);
        assertEquals(6, screen.currentState);
        press(fire);
        assertEquals(1, screen.currentState);
    }

    @Test
    public void pauseKeepsTheGameAndCanLeaveIt() throws Exception {
        newGame(false);
        int[] column = screen.tableau[6].clone();
        screen.minutes = 7;
        press(SOFT_KEY);
        assertEquals(3, screen.currentState);
        press(fire);
        assertEquals(2, screen.currentState);
        assertArrayEquals(column, screen.tableau[6]);
        assertEquals(7, screen.minutes);
        assertNotNull(screen.cardSheet);
        // Pauses again, then the second pause item goes to the main menu.
        press(SOFT_KEY, down, fire);
        assertEquals(1, screen.currentState);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // Up from item 0 wraps to item 3, Exit.
        press(up);
        // The key is sent without press, because after the MIDlet ends the barrier task is not
        // waited on; the loop below polls instead.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(fire);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(10);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
