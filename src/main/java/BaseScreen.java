/*
 * Runs a full-screen MIDP canvas as a numbered state machine, with a menu and a frame loop, and
 * leaves the game-specific hooks to a subclass. run, on its own thread, calls enterState once and
 * then asks for a repaint every frameDelay milliseconds. paint and keyPressed route states 1 and 3
 * to the shared menu code, state 2 to the game hooks, state 6 to drawInfo and every other state to
 * paintState and handleKey. changeState is the one path between states: it calls exitState on the
 * old state, does the image and new-game work tied to state 2, and then calls enterState on the
 * new one. The drawing helpers use the graphics field that paint stores, so they are only meant to
 * be called from inside a paint.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs a full-screen game: the state machine, the main and pause menus, the frame loop and the
 * drawing helpers. The game fills in the hooks.
 */
public abstract class BaseScreen extends Canvas implements Runnable {

    /**
     * Milliseconds to sleep between repaint requests, so about 33 frames a second at most.
     */
    public static int frameDelay = 30;

    public Midlet midlet;
    public Graphics graphics;
    public Image backgroundImage, numbersImage, logoImage;
    public String backgroundPath;
    public int currentState, menuSelection, menuItemCount, secondaryTextIndex, gameTextIndex;
    /**
     * textAreaWidth keeps a margin of 12 pixels from the screen width; it is set once, in the
     * constructor.
     */
    public int textX, headerHeight = 5, textAreaWidth;

    private final Random random = new Random();

    public BaseScreen(Midlet m, int state) {
        midlet = m;
        currentState = state;
        // Full-screen mode is switched on before the width is read, so that textAreaWidth is based
        // on the full-screen size.
        setFullScreenMode(true);
        textAreaWidth = getWidth() - 12;
    }

    public abstract void paintAll();
    public abstract void handleGameKey(int key);
    public abstract void newGame();
    public abstract void loadImages();
    public abstract void releaseImages();
    public abstract void drawInfo();
    public abstract void goToSelectScreen();
    public abstract void goToBestTimeScreen();
    public abstract void goToInfoScreen();
    public abstract void goToPlay();
    public abstract void enterState(int state);
    public abstract void exitState(int state);
    public abstract void handleKey(int state, int key);
    public abstract void paintState(int state);

    public void run() {
        // The entry hook of the starting state runs once, before the first frame; later states are
        // entered through changeState.
        enterState(currentState);
        // The loop never ends, so this thread lives as long as the MIDlet; paint runs on the event
        // thread whenever repaint is served.
        while (true) {
            repaint();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    public void changeState(byte state) {
        exitState(currentState);
        // Leaving play always releases the game's images, even when only pausing. The 3-to-2
        // branch below loads them again.
        if (currentState == 2) {
            releaseImages();
        }
        // Only the path from state 10 into play starts a new game; any other way into state 2,
        // apart from the pause menu, changes no game data here.
        if (state == 2 && currentState == 10) {
            newGame();
        } else if (state == 2 && currentState == 3) {
            // Back from the pause menu the same game goes on, only its images are loaded again.
            loadImages();
        }
        // currentState is updated before enterState, so the hook sees the new state as current.
        currentState = state;
        enterState(state);
    }

    protected void paint(Graphics g) {
        // Every drawing helper below draws through this stored Graphics.
        graphics = g;
        switch (currentState) {
            case 1:
                paintMenu(0, menuItemCount);
                break;
            case 3:
                // The pause menu shows two texts, starting at secondaryTextIndex in midlet.texts.
                paintMenu(secondaryTextIndex, 2);
                break;
            case 2:
                paintAll();
                break;
            case 6:
                drawInfo();
                break;
            default:
                paintState(currentState);
        }
    }

    protected void keyPressed(int key) {
        switch (currentState) {
            case 1:
            case 3:
                // The pause menu always has two items, which matches the count that paint uses for
                // state 3.
                handleMenuKey(key, currentState == 1 ? menuItemCount : 2);
                break;
            case 2:
                // Keys with no game action, such as the soft keys, pause the game.
                if (getGameAction(key) == 0) {
                    changeState((byte) 3);
                } else {
                    handleGameKey(key);
                }
                break;
            default:
                handleKey(currentState, key);
        }
    }

    private void handleMenuKey(int key, int count) {
        if (isUpKey(key)) {
            // Moving up from the first item wraps to the last: with count 4 and selection 0, the
            // selection becomes 3.
            menuSelection = menuSelection > 0 ? menuSelection - 1 : count - 1;
        }
        if (isDownKey(key)) {
            menuSelection = menuSelection < count - 1 ? menuSelection + 1 : 0;
        }
        if (isFireKey(key)) {
            // The chosen item is saved first, because resetMenu sets menuSelection back to 0
            // before the action runs.
            int item = menuSelection;
            resetMenu();
            // On the pause menu, item 0 resumes play and any other item goes to the main menu. On
            // the main menu, items 0 to 3 open the select, best-time and info screens or end the
            // MIDlet.
            if (currentState == 3) {
                if (item == 0) {
                    goToPlay();
                } else {
                    changeState((byte) 1);
                }
            } else if (item == 0) {
                goToSelectScreen();
            } else if (item == 1) {
                goToBestTimeScreen();
            } else if (item == 2) {
                goToInfoScreen();
            } else if (item == 3) {
                midlet.notifyDestroyed();
            }
        }
    }

    /** The game's name in a bar, the selected item in a bar below it, the others under it. */
    private void paintMenu(int firstText, int count) {
        paintBackground();
        textX = 20;
        // The title bar runs from x = -15 to getWidth() + 5, so it overhangs both edges of the
        // screen. Its text still starts at textX + 6, that is 26.
        drawTextBar(midlet.texts[gameTextIndex], 0x643B64, 0xA66CA6, -15, 10, getWidth() + 20, 17, 0xF2C40D);
        // Items start at y = 45 and are 17 pixels apart, which is the bar height, so the highlight
        // bar covers exactly one row.
        for (int i = 0, y = 45; i < count; i++, y += 17) {
            if (i == menuSelection) {
                drawTextBar(midlet.texts[firstText + i], 0x643B64, 0xA66CA6, textX + 1, y, getWidth(), 17, 0xFFFFFF);
            } else {
                // Unselected items are drawn in black one pixel down and right, then in white,
                // which gives them a drop shadow.
                graphics.setColor(0x000000);
                graphics.drawString(midlet.texts[firstText + i], textX + 7, y + 2, 0);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(midlet.texts[firstText + i], textX + 6, y + 1, 0);
            }
        }
        drawMenuFooter();
    }

    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            // On a load failure the caller gets null; paintBackground and drawMenuFooter check for
            // null before they draw an image.
            return null;
        }
    }

    public void paintBackground() {
        // The clip is reset to the whole screen first, so a clip left by earlier drawing cannot
        // cut off the background.
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
        } else {
            graphics.setColor(0x6FB07A);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /** Breaks the text at spaces into lines no wider than width; a longer word keeps its own line. */
    public void drawText(String text, int color, int x, int y, int width) {
        Font font = graphics.getFont();
        graphics.setColor(color);
        int start = 0;
        while (start < text.length()) {
            // end starts at the first space after start, so a line always holds at least one word,
            // even a word wider than width.
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            // Words are added greedily while the text up to the next space still fits. For
            // example, if "ab cd" fits and "ab cd ef" does not, the line is "ab cd" and the next
            // line starts at "ef".
            while (end < text.length()) {
                int next = text.indexOf(' ', end + 1);
                if (next < 0) {
                    next = text.length();
                }
                if (font.substringWidth(text, start, next - start) > width) {
                    break;
                }
                end = next;
            }
            graphics.drawString(text.substring(start, end), x, y, 0);
            y += font.getHeight();
            // Skips the space at which the line was broken.
            start = end + 1;
        }
    }

    /** A bar, light above and dark below, with the text on it from textX. */
    public void drawTextBar(String text, int darkColor, int lightColor, int x, int y, int width, int height, int textColor) {
        graphics.setColor(darkColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(lightColor);
        // Only rows y + 1 to y + height/2 - 1 get the light colour. For height 17, that is 7 light
        // rows between one dark top row and a dark lower half.
        graphics.fillRect(x, y + 1, width, height / 2 - 1);
        graphics.setColor(textColor);
        // The text is placed from textX and not from x, so x and width only place the bar.
        graphics.drawString(text, textX + 6, y + 1, 0);
    }

    public void drawMenuFooter() {
        if (logoImage != null) {
            graphics.drawImage(logoImage, getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public void resetMenu() {
        menuSelection = 0;
    }

    public boolean isUpKey(int key) {
        return getGameAction(key) == UP;
    }

    public boolean isDownKey(int key) {
        return getGameAction(key) == DOWN;
    }

    public boolean isLeftKey(int key) {
        return getGameAction(key) == LEFT;
    }

    public boolean isRightKey(int key) {
        return getGameAction(key) == RIGHT;
    }

    public boolean isFireKey(int key) {
        return getGameAction(key) == FIRE;
    }

    /** A whole number from min to max, both included. */
    public int random(int min, int max) {
        // nextInt(max - min + 1) gives 0 to max - min, so random(1, 6) returns 1 to 6.
        return min + random.nextInt(max - min + 1);
    }
}
