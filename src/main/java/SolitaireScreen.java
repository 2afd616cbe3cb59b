/*
 * Runs a seven-column solitaire game and its mode menu, result screen and best-time screen on top
 * of BaseScreen's state machine. Cards are ints 0 to 51: value % 13 is the rank, and value % 4
 * picks both the sprite row and the colour group. In the piles, 99 marks an empty slot and value +
 * 100 a face-down card. newGame shuffles the string-valued stock, fills the waste and deals the
 * tableau; handleGameKey then moves cards between stock, waste, foundations, tableau and the held
 * array, and calls layoutCards so offsetX and offsetY follow the cursor. paintAll draws every pile
 * through those offsets, and times are saved through the midlet as "m:s" text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireScreen extends BaseScreen {

    /**
     * offsetX and offsetY are added to every pile coordinate when drawing, which scrolls the
     * board; tickCount counts updateTimer calls between seconds.
     */
    public int offsetX, offsetY, minutes, seconds, tickCount = 0;
    public int cardCount = 52;
    /**
     * Holds the undealt cards as decimal strings; index 0 is dealt next, and recycled waste cards
     * go to the end.
     */
    public Vector stock = new Vector();
    /**
     * Replaced by a one-slot or three-slot array from the mode menu; wasteTop indexes its topmost
     * occupied slot and is -1 when the waste is empty.
     */
    public int[] waste = new int[3];
    // 99 marks an empty slot; a face-down card is stored as its value plus 100
    public int[][] tableau = new int[7][21];
    /**
     * Cards carried by the cursor, top of the carried run first; held[0] == 99 is the test for an
     * empty hand throughout.
     */
    public int[] held = new int[13];
    /**
     * Four runs filled from slot 0 upward; a filled slot 12 means a complete run of 13, which
     * isGameWon checks.
     */
    public int[][] foundations = new int[4][13];

    /**
     * cursorArea codes: 0 stock, 1 waste, 2 to 5 foundations, 6 to 12 tableau columns (column =
     * area - 6); sourceArea records where the held cards came from, and cursorIndex is the
     * selected row in a column.
     */
    public int cursorArea, sourceArea, cursorIndex, wasteTop;
    public int menuSize = 2;

    public Image cardSheet, deckImage, selectionFrame, cardBackImage, timeSeparator, manImage, foundationSlots;

    public SolitaireScreen(Midlet m, int state) {
        super(m, state);
        super.menuItemCount = 4;
        try {
            // Class.forName throws when the messaging API class is absent, so the extra menu entry
            // appears only where that class loads; the exception is otherwise ignored.
            Class.forName("javax.wireless.messaging.MessageConnection");
            super.menuItemCount++;
        } catch (Exception e) {
        }
        super.secondaryTextIndex = 5;
        // gameTextIndex is the base of this screen's strings in midlet.texts: +1 result text, +2
        // best-time text, +3 and +4 the mode entries, +5 the menu title.
        super.gameTextIndex = 19;
    }

    public final void clearHeld() {
        // Held slots use the same 99 empty marker as the piles.
        for (int i = 0; i < held.length; i++) held[i] = 99;
    }

    public final void loadBackground() {
        if(super.backgroundPath == null) super.backgroundPath = "/bg.png";
        try {
            Image tile = loadImage(super.backgroundPath);
            super.backgroundImage = Image.createImage(super.getWidth(), super.getHeight());
            Graphics g = super.backgroundImage.getGraphics();
            // Steps by the tile size minus one, so neighbouring tiles overlap by a pixel; when the
            // screen is no taller than a tile, a single vertically centred row is drawn instead.
            for (int x = 0; x < super.getWidth(); x += tile.getWidth()-1) {
                if (super.getHeight() > tile.getHeight()) {
                    for (int y = 0; y < super.getHeight(); y += tile.getHeight()-1) {
                        g.drawImage(tile, x, y, 0);
                    }
                } else {
                    g.drawImage(tile, x, super.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                }
            }
            // Frees the tile before the figure image is loaded.
            System.gc();
            Image man = loadImage("/man.png");
            // Anchors the figure at the bottom-left, unless it is taller than the screen, in which
            // case it is drawn from the top.
            if (man.getHeight() > super.getHeight()) {
                g.drawImage(man, 0, 0, 0);
            } else {
                g.drawImage(man, 0, super.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawInfo() {
        paintBackground();
        // The text index follows menuItemCount, which the constructor raises by one when the
        // messaging class exists, so the info string shifts with it.
        drawText(super.midlet.texts[super.menuItemCount + 8], 0, 6, super.headerHeight + 1, super.textAreaWidth);
    }

    public final void drawMenu() {
        paintBackground();
        super.graphics.setColor(0x000000);
        super.textX = 20;
        drawTextBar(super.midlet.texts[super.gameTextIndex + 5], 0x643B64, 0xA66CA6, -15, 10, super.getWidth() + 20, 17, 0xF2C40D);
        drawTextBar(super.midlet.texts[super.menuSelection + super.gameTextIndex + 3], 0x643B64, 0xA66CA6, super.textX + 1, 45, super.getWidth(), 17, 0xFFFFFF);
        // Starts at the entry after the selection, wrapping at menuSize, and walks until it
        // returns to the selection. Each entry is drawn 17 px lower with a one-pixel black shadow.
        // With menuSize 2 and selection 1, only entry 0 is drawn, at y 65.
        int i = super.menuSelection == menuSize - 1 ? 0 : super.menuSelection + 1, y = 65;
        super.textX = 26;
        while (i != super.menuSelection) {
            super.graphics.setColor(0x000000);
            super.graphics.drawString(super.midlet.texts[i + super.gameTextIndex + 3], super.textX + 1, y + 1, 0);
            super.graphics.setColor(0xFFFFFF);
            super.graphics.drawString(super.midlet.texts[i + super.gameTextIndex + 3], super.textX, y, 0);
            i++;
            y += 17;
            if (i >= menuSize) {
                i = 0;
            }
        }
        drawMenuFooter();
    }

    public final void releaseImages() {
        // frameDelay drops back to 30 here; loadImages raises it to 50 for play.
        BaseScreen.frameDelay = 30;
        cardSheet = null;
        deckImage = null;
        selectionFrame = null;
        cardBackImage = null;
        super.numbersImage = null;
        timeSeparator = null;
        manImage = null;
        System.gc();
    }

    public final void loadImages() {
        loadBackground();
        // Paints the timer strip right of x 87 into the cached background once, so paintBackground
        // reproduces it on every frame.
        Graphics g = super.backgroundImage.getGraphics();
        g.setColor(0x7C1D75);
        g.fillRect(87, super.getHeight() - 17, super.getWidth() - 87, 25);
        BaseScreen.frameDelay = 50;
        cardSheet = loadImage("/all_cards.png");
        deckImage = loadImage("/deck.png");
        selectionFrame = loadImage("/stksel.png");
        cardBackImage = loadImage("/tCard.png");
        super.numbersImage = loadImage("/nums.png");
        timeSeparator = loadImage("/spe.png");
        foundationSlots = loadImage("/reps.png");
        // Sets the initial offsets for the current cursor.
        layoutCards();
    }

    /**
     * Draws one digit for each power of ten, from divisor down to 1, each 10 px wide. It clips to
     * a 10x11 cell and shifts the digit strip left by digit * 10. With divisor 10, the number 7
     * draws "07", and 125 draws "25" because only num / divisor % 10 and the lower digits are
     * shown.
     */
    public final void drawNumber(int num, int destX, int destY, int divisor) {
        int x = destX, digit = 0;
        while (divisor >= 1) {
            digit = num / divisor % 10;
            super.graphics.setClip(x, destY, 10, 11);
            super.graphics.drawImage(super.numbersImage, x - (digit * 10), destY, 0);
            divisor /= 10;
            x += 10;
        }
    }

    /**
     * Takes cards from the stock front. Once the stock runs out, the remaining slots get 99 and
     * wasteTop is lowered to the last card dealt (-1 when none was) if it was higher.
     */
    public final void dealWaste() {
        for (int i = 0; i < waste.length; i++) {
            if (stock.isEmpty()) {
                waste[i] = 99;
                // Example: with wasteTop 2 and two cards left, slots 0 and 1 are filled, slot 2
                // gets 99 and wasteTop becomes 1.
                if (wasteTop >= i) {
                    wasteTop = i - 1;
                }
            } else {
                // The stock holds strings, so each card is parsed back to an int.
                waste[i] = Integer.parseInt(stock.elementAt(0).toString());
                stock.removeElementAt(0);
            }
        }
    }

    /**
     * Scrolls the board so the cursor's pile sits near the screen centre; areas 0 to 5 use fixed x
     * positions in the top row. For a tableau column the target is its drop point: y 45 when the
     * column is empty, one row below the last card when cursorIndex is 0, otherwise one row below
     * the selected card. Example: area 8 with cards in rows 0 to 2 gives x 55 and y 78, so offsetX
     * is width / 2 - 55.
     */
    public final void layoutCards() {
        int x = 0, y = 0;
        switch (cursorArea) {
            case 0:
                offsetX = this.getWidth() / 2 - 5;
                offsetY = this.getHeight() / 2 - 15;
                break;
            case 1:
                offsetX = this.getWidth() / 2 - 35;
                offsetY = this.getHeight() / 2 - 15;
                break;
            case 2:
                offsetX = this.getWidth() / 2 - 80;
                offsetY = this.getHeight() / 2 - 15;
                break;
            case 3:
                offsetX = this.getWidth() / 2 - 105;
                offsetY = this.getHeight() / 2 - 15;
                break;
            case 4:
                offsetX = this.getWidth() / 2 - 130;
                offsetY = this.getHeight() / 2 - 15;
                break;
            case 5:
                offsetX = this.getWidth() / 2 - 155;
                offsetY = this.getHeight() / 2 - 15;
                break;
            default:
                if (cursorArea > 5) {
                    x = 5 + (cursorArea - 6) * 25;
                    if (cursorIndex == 0) {
                        if (tableau[cursorArea - 6][0] == 99) {
                            y = 45;
                        } else {
                            for (int k = 0; k < tableau[cursorArea - 6].length; k++) {
                                if (tableau[cursorArea - 6][k] != 99) {
                                    // Finds the last card's row, y = 56 + k * 11.
                                    if (k < tableau[cursorArea - 6].length - 1 && tableau[cursorArea - 6][k + 1] == 99) {
                                        y = 56 + k * 11;
                                    }
                                }
                            }
                        }
                    } else {
                        y = 56 + cursorIndex * 11;
                    }
                }
                offsetX = this.getWidth() / 2 - x;
                offsetY = this.getHeight() / 2 - y;
                break;
        }
        // Screens wider than 175 px fit all seven columns, so horizontal scrolling is dropped and
        // the board is centred; at width 176, offsetX is 88 - 92 = -4.
        if (this.getWidth() > 175) {
            offsetX = this.getWidth() / 2 - 87 - 5;
        }
        // On screens taller than 130 px, vertical scrolling stops whenever every column's last
        // card fits.
        if (this.getHeight() > 130) {
            if (fitsScreen()) {
                offsetY = -5;
            }
        }
    }

    /**
     * Returns false as soon as any column's last occupied row (an occupied entry followed by 99)
     * would start below the screen, that is, when 56 + row * 11 exceeds the height. An entry at
     * the last index has no successor and is not tested.
     */
    public final boolean fitsScreen() {
        for (int t = 0; t < tableau.length; t++) {
            for (int c = 0; c < tableau[t].length; c++) {
                if (c != 0 || tableau[t][c] != 99) {
                    if (c < tableau[t].length - 1) {
                        if (tableau[t][c + 1] == 99) {
                            if (tableau[t][c] != 99) {
                                if (56 + (c * 11) > this.getHeight()) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public final void recycleWaste() {
        // Appends waste cards from the top slot down to slot 0 to the stock's end, so the former
        // top card is dealt again before the lower ones; empty slots are skipped.
        for (int i = wasteTop; i >= 0; i--) {
            if (waste[i] != 99) {
                stock.addElement(waste[i] + "");
            }
        }
    }

    public final int popDeck() {
        // Returns -1 on an empty stock; otherwise it removes and returns the front card.
        if (stock.isEmpty()) {
            return -1;
        }
        int i = Integer.parseInt(stock.elementAt(0).toString());
        stock.removeElementAt(0);
        return i;
    }

    /**
     * Rebuilds the stock as cards 0 to cardCount - 1 in random order by repeatedly moving a random
     * entry of a shrinking list to the stock's end; the entries remain decimal strings.
     */
    public final void shuffleDeck() {
        stock.removeAllElements();
        Vector cards = new Vector();
        int pick = 0;
        for (int a = 0; a < cardCount; a++) {
            cards.addElement("" + a);
        }
        while (!cards.isEmpty()) {
            pick = random(0, cards.size() - 1);
            stock.addElement(cards.elementAt(pick));
            cards.removeElementAt(pick);
        }
    }

    /**
     * Loads what each non-game state draws; state 8 also reads the stored best time into minutes
     * and seconds, and state 10 loads the logo for the mode menu.
     */
    public final void enterState(int state) {
        switch (state) {
            case 8:
                loadMenuImages();
                loadBestTime();
                break;
            case 9:
                loadMenuImages();
                break;
            case 10:
                loadBackground();
                super.logoImage = loadImage("/logo.png");
                break;
        }
    }

    public final void exitState(int state) {
        switch (state) {
            case 8:
                releaseMenuImages();
                break;
            case 9:
                releaseMenuImages();
                break;
            case 10:
                // Leaving the mode menu also resets its selection and drops the logo.
                System.out.println("reset select");
                resetMenu();
                super.logoImage = null;
                System.gc();
                break;
            default:
                releaseMenuImages();
        }
    }

    /**
     * State 10 is the mode menu; every other state handled here only advances on the fire key.
     */
    public final void handleKey(int state, int key) {
        switch (state) {
            case 10:
                handleMenuKey(key);
                break;
            default:
                handleFireKey(key);
        }
    }

    public final void handleMenuKey(int key) {
        if (isUpKey(key)) {
            super.menuSelection = super.menuSelection > 0 ? super.menuSelection - 1 : menuSize - 1;
        }
        if (isDownKey(key)) {
            super.menuSelection = super.menuSelection < menuSize-1 ? super.menuSelection + 1 : 0;
        }
        if (isFireKey(key)) {
            // Entry 0 selects a one-card waste and any other entry a three-card waste; this length
            // then drives dealWaste, wasteTop and the held-card anchor.
            if(super.menuSelection == 0) waste = new int[1];
            else waste = new int[3];
            System.out.println("change to game");
            // State 2 is the one in which updateTimer advances the clock.
            changeState((byte) 2);
        }
    }

    public final void handleFireKey(int key) {
        if (isFireKey(key)) {
            changeState((byte) 1);
        }
    }
    
    public final void paintState(int state) {
        switch (state) {
            case 10:
                drawMenu();
                break;
            case 9:
                drawResult();
                break;
            case 8:
                drawBestTime();
                break;
        }
    }
    
    /**
     * The result and best-time screens need only the background, the digits, the separator and the
     * figure.
     */
    public final void loadMenuImages() {
        loadBackground();
        super.numbersImage = loadImage("/nums.png");
        timeSeparator = loadImage("/spe.png");
        manImage = loadImage("/man.png");
    }

    public final void loadBestTime() {
        String time = super.midlet.readBestTime();
        // "0" means nothing is saved. 99:99 then stands in as the best time so that any finished
        // game beats it; unparsable text falls back the same way.
        if (time.equals("0")) {
            minutes = 99;
            seconds = 99;
        } else {
            try {
                minutes = Integer.parseInt(time.substring(0, time.indexOf(':')));
                seconds = Integer.parseInt(time.substring(time.indexOf(':') + 1, time.length()));
            } catch (Exception e) {
                minutes = 99;
                seconds = 99;
            }
        }
    }
    
    public final void goToSelectScreen() {
        changeState((byte) 10);
    }

    public final void goToBestTimeScreen() {
        changeState((byte) 8);
    }

    public final void goToInfoScreen() {
        changeState((byte) 6);
    }

    /**
     * Digits are not padded, so 3 minutes 7 seconds is stored as "3:7", which loadBestTime parses
     * back.
     */
    public final void saveBestTime() {
        super.midlet.writeBestTime(minutes + ":" + seconds);
    }

    public final void drawResult() {
        paintBackground();
        drawBottomBar();
        drawText(super.midlet.texts[super.gameTextIndex + 1], 0x7C1D75, 5, 5, super.textAreaWidth);
        // updateTimer ticks only in state 2, so here it just redraws the finished game's time.
        updateTimer();
    }

    public final void releaseMenuImages() {
        manImage = null;
        super.backgroundImage = null;
        super.numbersImage = null;
        timeSeparator = null;
    }

    public final void drawBestTime() {
        paintBackground();
        drawBottomBar();
        drawText(super.midlet.texts[super.gameTextIndex + 2], 0x7C1D75, 5, 5, super.textAreaWidth);
        // Shows minutes and seconds as enterState(8) loaded them, so 99:99 when no time is stored.
        updateTimer();
    }

    public final void goToPlay() {
        changeState((byte) 2);
    }

    /**
     * Fire acts on the pile under the cursor, left and right move between the 13 areas, and up and
     * down choose a tableau row only while the hand is empty. Every key ends with layoutCards so
     * the view follows the cursor.
     */
    public final void handleGameKey(int key) {
        if (isFireKey(key)) {
            if (cursorArea == 0) {
                // On the stock with an empty hand, the shown waste cards go back to the stock's
                // end and a fresh set is dealt; once the stock is empty, nothing happens.
                if (held[0] == 99 && !stock.isEmpty()) {
                    recycleWaste();
                    wasteTop = waste.length - 1;
                    dealWaste();
                }
            } else if (cursorArea == 1) {
                if (held[0] != 99) {
                    // A held card returns to the waste only if it came from there; wasteTop is
                    // pre-incremented to the slot above the old top.
                    if (sourceArea == 1) {
                        waste[++wasteTop] = held[0];
                        held[0] = 99;
                    }
                } else {
                    if (wasteTop >= 0) {
                        // pickUpCard also reads cursorArea, so here it takes the waste's top card.
                        pickUpCard(0);
                        sourceArea = cursorArea;
                    }
                }
            } else if (cursorArea > 5) { // on tableau
                if (held[0] != 99) { // held have contents
                    dropHeld(cursorArea - 6);
                } else {
                    // Picks up from cursorIndex to the end of the column; index 0 takes every
                    // face-up card in it.
                    pickUpCard(cursorIndex);
                }
            } else if (cursorArea > 1 && cursorArea < 6) {
                if (held[0] != 99 && held[1] == 99) { // one card
                    // Accepts a single card that is one rank above the foundation top with the
                    // same value % 4, or a rank-0 card on an empty foundation. Example: a top of
                    // 14 (rank 1, group 2) accepts 2 (rank 2, group 2) but not 15 (rank 2, group
                    // 3).
                    if (foundations[cursorArea - 2][0] != 99 && held[0] % 13 == topCard(foundations[cursorArea - 2]) % 13 + 1 && topCard(foundations[cursorArea - 2]) % 4 == held[0] % 4 || held[0] % 13 == 0 && foundations[cursorArea - 2][0] == 99) {
                        pushCard(foundations[cursorArea - 2], held[0]);
                        held[0] = 99;
                        if (isGameWon()) {
                            // The score is the elapsed time in seconds. An empty bestScore means
                            // none is recorded, a lower score replaces it, and a parse failure
                            // leaves it unchanged.
                            int score = minutes * 60 + seconds;
                            try {
                                if(super.midlet.bestScore.equals("") || Integer.parseInt(super.midlet.bestScore) > score) super.midlet.bestScore = score + "";
                            } catch (Exception e) {}
                            super.midlet.totalScore += score;
                            System.out.println("score:" + score + ", total:" + super.midlet.totalScore);
                            updateBestTime();
                            changeState((byte) 9);
                        }
                    }
                } else if (held[0] == 99) {
                    // With an empty hand, the foundation's top card is taken back. On an empty
                    // foundation topCard gives 99, so the hand stays empty and trimRun changes
                    // nothing.
                    held[0] = topCard(foundations[cursorArea - 2]);
                    trimRun(foundations[cursorArea - 2]);
                    sourceArea = cursorArea;
                }
            }
            cursorIndex = 0;
        }
        if (isRightKey(key)) {
            cursorIndex = 0;
            // Cycles through 0 to 12. While holding, wrapping onto the stock skips to the waste if
            // the cards came from there, and otherwise to the first foundation.
            cursorArea = cursorArea < 12 ? cursorArea + 1 : 0;
            if (held[0] != 99 && cursorArea == 0) {
                cursorArea = sourceArea == 1 ? 1 : 2;
            }
        }
        if (isLeftKey(key)) {
            cursorIndex = 0;
            cursorArea = cursorArea > 0 ? cursorArea - 1 : 12;
            // Moving left onto the stock while holding jumps to the last tableau column instead.
            if (cursorArea == 0 && held[0] != 99) {
                cursorArea = 12;
            }
        }
        if (held[0] == 99) {
            if (isUpKey(key)) {
                if (cursorArea > 5) { // on tableau
                    cursorIndex--;
                    // Moving above row 0 wraps to the last occupied row, found by scanning back
                    // from the column's end; the scan stops at row 0 on an empty column.
                    if (cursorIndex < 0) {
                        cursorIndex = tableau[cursorArea - 6].length - 1;
                        while (tableau[cursorArea - 6][cursorIndex] == 99) {
                            cursorIndex--;
                            if (cursorIndex == 0) {
                                break;
                            }
                        }
                    }
                }
            }
            if (isDownKey(key)) {
                if (cursorArea > 5) { // on tableau
                    cursorIndex++;
                    // Moving past the last occupied row or the array's end wraps back to row 0.
                    if (cursorIndex >= tableau[cursorArea - 6].length || tableau[cursorArea - 6][cursorIndex] == 99) {
                        cursorIndex = 0;
                    }
                }
            }
        }
        layoutCards();
    }

    /**
     * Sets the current game's time aside, loads the saved best into minutes and seconds, and saves
     * the current time only if its total seconds are lower. saveBestTime writes these fields, so
     * they are set before it is called and restored afterwards. Example: 3:05 (185 s) against a
     * saved 4:00 (240 s) is written as "3:5".
     */
    public final void updateBestTime() {
        int currentMinutes = minutes, currentSeconds = seconds;
        loadBestTime();
        if(currentMinutes * 60 + currentSeconds < minutes * 60 + seconds) {
            minutes = currentMinutes;
            seconds = currentSeconds;
            saveBestTime();
        }
        minutes = currentMinutes;
        seconds = currentSeconds;
    }

    /**
     * Clears the top card, meaning the occupied entry followed by 99 or at the last index.
     */
    public final void trimRun(int[] run) {
        // Example: [5, 18, 99, ...] becomes [5, 99, 99, ...]; a run with no occupied entry is left
        // unchanged.
        for (int i = 0; i < run.length; i++) {
            if ((i == run.length - 1 || run[i + 1] == 99) && run[i] != 99) {
                run[i] = 99;
            }
        }
    }

    /**
     * Writes the card into slot 0 of an empty run, or otherwise into the slot after the last
     * occupied one; a full run is left unchanged and the card is not stored.
     */
    public final void pushCard(int[] run, int card) {
        for (int i = 0; i < run.length; i++) {
            if (i == 0 && run[i] == 99) {
                run[i] = card;
                break;
            } else if (i < run.length - 1 && run[i + 1] == 99 && run[i] != 99) {
                run[i + 1] = card;
                break;
            }
        }
    }

    /**
     * Returns 99 for an empty run and the last slot's card when the run is full.
     */
    public final int topCard(int[] run) {
        // Example: [5, 18, 99, ...] returns 18, the occupied entry followed by 99.
        for (int i = 0; i < run.length; i++) {
            if (i == 0 && run[i] == 99) {
                return run[i];
            } else if (i < run.length - 1 && run[i + 1] == 99 && run[i] != 99) {
                return run[i];
            }
        }
        return run[run.length - 1];
    }

    /**
     * On the waste, moves the top card to held[0] and lowers wasteTop. On a tableau column, moves
     * each face-up card from index onward into held in order and clears its slot. A face-down card
     * is turned up (value - 100) only when the slot after it is already empty as the loop reaches
     * it, so a face-down card left on top is flipped by a later fire on that column.
     */
    public final void pickUpCard(int index) {
        if (cursorArea == 1) {
            held[0] = waste[wasteTop];
            waste[wasteTop--] = 99;
        } else if (cursorArea > 5) { // tableau
            int count = 0, column = cursorArea - 6;
            for (int i = index; i < tableau[column].length; i++) {
                if (tableau[column][i] < 99) {
                    held[count++] = tableau[column][i];
                    tableau[column][i] = 99;
                    sourceArea = cursorArea;
                } else {
                    // Only indices below 12 are tested here, since i + 1 is read.
                    if (i < 12 && tableau[column][i + 1] == 99 && tableau[column][i] > 99) {
                        tableau[column][i] = tableau[column][i] - 100;
                        break;
                    }
                }
            }
        }
    }

    /**
     * waste.length must already be set by the mode menu, because wasteTop and dealWaste use it;
     * the waste is dealt from the shuffled stock before the tableau.
     */
    public final void newGame() {
        loadImages();
        cursorArea = 0;
        cursorIndex = 0;
        wasteTop = waste.length - 1;
        tickCount = 0;
        seconds = 0;
        minutes = 0;
        shuffleDeck();
        dealWaste();
        // Column t gets t face-down cards (value + 100) in rows 0 to t - 1 and one face-up card in
        // row t, so the columns hold 1 to 7 cards and 28 are dealt after the waste.
        for (int t = 0; t < tableau.length; t++) {
            for (int c = 0; c < tableau[0].length; c++) {
                if (c < t) {
                    tableau[t][c] = 100 + popDeck();
                } else if (c == t) {
                    tableau[t][c] = popDeck();
                } else {
                    tableau[t][c] = 99;
                }
            }
        }
        clearFoundations();
        clearHeld();
    }

    /**
     * updateTimer both advances and draws the clock; held cards are drawn last so they cover the
     * piles.
     */
    public final void paintAll() {
        paintBackground();
        updateTimer();
        drawFoundationMarkers();
        drawDeck();
        drawWaste();
        drawTableau();
        drawFoundations();
        drawHeldCards();
    }

    public final void drawBottomBar() {
        // Resets the clip, since digit and card drawing leave small clip rectangles set.
        super.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        super.graphics.setColor(0x7C1D75);
        super.graphics.fillRect(0, this.getHeight() - 17, this.getWidth(), 25);
        super.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        super.graphics.drawImage(manImage, 0, this.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * During state 2 a second passes every 22 calls: tickCount is compared before it increments,
     * so the test first succeeds when it was 21. Sixty seconds roll over into a minute. Minutes
     * and seconds are drawn as two digits each on either side of the separator, so minutes past 99
     * show only their last two digits.
     */
    public final void updateTimer() {
        if(super.currentState == 2) {
            if (tickCount++ > 20) {
                seconds++;
                tickCount = 0;
                if (seconds >= 60) {
                    seconds = 0;
                    minutes++;
                }
            }
        }
        drawNumber(minutes, this.getWidth() / 2 - 23, this.getHeight() - 15, 10);
        drawNumber(seconds, this.getWidth() / 2 + 3, this.getHeight() - 15, 10);
        super.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        super.graphics.drawImage(timeSeparator, this.getWidth() / 2 - 1, this.getHeight() - 15, 0);
    }

    /**
     * Shifting deck.png up 24 px inside its 28x24 clip shows its second band while the stock is
     * selected; an empty stock draws only the highlight.
     */
    public final void drawDeck() {
        if (cursorArea == 0) {
            super.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            super.graphics.setColor(selectionColor());
            super.graphics.fillRect(4 + offsetX, 4 + offsetY, 32, 30);
        }
        if (!stock.isEmpty()) {
            super.graphics.setClip(5 + offsetX, 5 + offsetY, 28, 24);
            super.graphics.drawImage(deckImage, 5 + offsetX, 5 - (cursorArea == 0 ? 24 : 0) + offsetY, 0);
        }
    }

    /**
     * The highlight is yellow while a card is held and purple otherwise.
     */
    public final int selectionColor() {
        return held[0] != 99 ? 0xFDE48C : 0xA66CA6;
    }

    /**
     * Each waste slot sits 3 px right of and 11 px below the previous one. A card is cut from
     * cardSheet by clipping to 23x19 and shifting the sheet left by rank * 23 and up by (value %
     * 4) * 19; card 27 (rank 1, row 3) shifts by 23 and 57.
     */
    public final void drawWaste() {
        if (cursorArea == 1) {
            super.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            super.graphics.setColor(selectionColor());
            super.graphics.fillRect(34 + offsetX, 4 + offsetY, 32, 40);
        }
        for (int i = 0; i < waste.length; i++) {
            if (waste[i] != 99) {
                super.graphics.setClip(35 + (3 * i) + offsetX, 5 + (11 * i) + offsetY, 23, 19);
                super.graphics.drawImage(cardSheet, 35 + (i * 3) - ((waste[i]) % 13) * 23 + offsetX, 5 + (i * 11) - ((waste[i]) % 4) * 19 + offsetY, 0);
            }
        }
    }

    /**
     * All cards of a run are drawn at the same spot in slot order, so the top card ends up
     * visible.
     */
    public final void drawFoundations() {
        for (int i = 0; i < foundations.length; i++) {
            if (cursorArea == i + 2) {
                super.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                super.graphics.setColor(selectionColor());
                super.graphics.fillRect(79 + i * 25 + offsetX, 4 + offsetY, 25, 30);
            }
            for (int ii = 0; ii < foundations[i].length; ii++) {
                if (foundations[i][ii] != 99) {
                    super.graphics.setClip(80 + i * 25 + offsetX, 5 + offsetY, 23, 19);
                    super.graphics.drawImage(cardSheet, 80 + i * 25 - (foundations[i][ii] % 13) * 23 + offsetX, 5 - (foundations[i][ii] % 4) * 19 + offsetY, 0);
                }
            }
        }
    }

    /**
     * Rows are 11 px apart, so lower cards overlap. Values below 99 draw face up, values above 99
     * draw the card back, and 99 draws nothing. The selection frame marks the cursor's row, which
     * is row 0 when cursorIndex is 0.
     */
    public final void drawTableau() {
        for (int i = 0; i < tableau.length; i++) {
            if (cursorArea == i + 6) {
                super.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                super.graphics.setColor(selectionColor());
                super.graphics.fillRect(4 + i * 25 + offsetX, 44 + offsetY, 25, this.getHeight() - 45 - 15);
            }
            for (int ii = 0; ii < tableau[i].length; ii++) {
                super.graphics.setClip(5 + i * 25 + offsetX, 45 + ii * 11 + offsetY, 23, 19);
                if (tableau[i][ii] < 99) {
                    super.graphics.drawImage(cardSheet, 5 + i * 25 - (tableau[i][ii] % 13) * 23 + offsetX, 45 + ii * 11 - (tableau[i][ii] % 4) * 19 + offsetY, 0);
                } else if (tableau[i][ii] != 99) {
                    super.graphics.drawImage(cardBackImage, 5 + i * 25 + offsetX, 45 + ii * 11 + offsetY, 0);
                }
                if (cursorArea == i + 6 && cursorIndex == ii) {
                    super.graphics.setClip(4 + i * 25 + offsetX, 44 + ii * 11 + offsetY, 24, 20);
                    super.graphics.drawImage(selectionFrame, 4 + i * 25 + offsetX, 44 + ii * 11 + offsetY, 0);
                }
            }
        }
    }

    /**
     * Drawn before the foundation cards so the cards cover the slot images.
     */
    public final void drawFoundationMarkers() {
        super.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        for (int i = 0; i < foundations.length; i++) {
            super.graphics.drawImage(foundationSlots, 80 + i * 25 + offsetX, 5 + offsetY, 0);
        }
    }

    /**
     * Uses the same anchor as layoutCards: 16 px down on stock and foundations, past the last
     * waste slot on the waste, and the column drop point on the tableau. Held cards are stacked 11
     * px apart from there, and they are not drawn while the cursor is on the stock or waste.
     */
    public final void drawHeldCards() {
        int x = 0, y = 0;
        switch (cursorArea) {
            case 0:
                x = 5;
                y = 16;
                break;
            case 1:
                x = 35 + 3 * waste.length;
                y = 5 + 11 * waste.length;
                break;
            case 2:
                x = 80;
                y = 16;
                break;
            case 3:
                x = 105;
                y = 16;
                break;
            case 4:
                x = 130;
                y = 16;
                break;
            case 5:
                x = 155;
                y = 16;
                break;
            default:
                if (cursorArea > 5) {
                    x = 5 + (cursorArea - 6) * 25;
                    if (cursorIndex == 0) {
                        if (tableau[cursorArea - 6][0] == 99) {
                            y = 45;
                        } else {
                            for (int k = 0; k < tableau[cursorArea - 6].length; k++) {
                                if (tableau[cursorArea - 6][k] != 99) {
                                    if (k < tableau[cursorArea - 6].length - 1 && tableau[cursorArea - 6][k + 1] == 99) {
                                        y = 56 + k * 11;
                                    }
                                }
                            }
                        }
                    } else {
                        y = 56 + cursorIndex * 11;
                    }
                }
                break;
        }
        x += offsetX;
        y += offsetY;
        for (int i = 0; i < held.length; i++) {
            if (cursorArea > 1) {
                if (held[i] != 99) {
                    super.graphics.setClip(x, y + (i * 11), 23, 19);
                    super.graphics.drawImage(cardSheet, x - ((held[i]) % 13) * 23, y + (i * 11) - ((held[i]) % 4) * 19, 0);
                }
            }
        }
    }

    /**
     * Tries each held card in order on column dest and clears those placeOnTableau accepts;
     * refused cards stay in held.
     */
    public final void dropHeld(int dest) {
        for (int i = 0; i < held.length; i++) {
            if (held[i] != 99) {
                if (placeOnTableau(dest, held[i])) {
                    held[i] = 99;
                }
            }
        }
    }

    /**
     * Only the first empty slot of the column can take the card. It accepts a card one rank below
     * a face-up card of the other colour group (value % 4 below 2 versus 2 or more). An empty
     * column takes rank 12 or cards returning to it, and the slot after a face-down card takes
     * only cards returning to their own column. Example: 11 (rank 11, group 3) fits on 25 (rank
     * 12, group 1).
     */
    public final boolean placeOnTableau(int index, int card) {
        System.out.println("lastState: " + (sourceArea - 6) + ", " + index);
        for (int i = 0; i < tableau[index].length; i++) {
            if (tableau[index][i] == 99) {
                if (i > 0 && tableau[index][i - 1] != 99) {
                    if (tableau[index][i - 1] % 13 == (card % 13) + 1) {
                        if (((tableau[index][i - 1] % 4) < 2 && (card % 4) >= 2)
                                || (tableau[index][i - 1] % 4) >= 2 && (card % 4) < 2) {
                            System.out.println("pile: " + (tableau[index][i - 1] % 13) + " == " + ((card % 13) + 1));
                            tableau[index][i] = card;
                            return true;
                        }
                    }
                }
                if (i == 0 && ((card % 13 == 12) || (sourceArea - 6 == index))) {
                    tableau[index][i] = card;
                    return true;
                } else if (i > 0 && tableau[index][i - 1] > 99 && sourceArea - 6 == index) {
                    tableau[index][i] = card;
                    return true;
                }
            }
        }
        return false;
    }

    public final void clearFoundations() {
        for (int a = 0; a < foundations.length; a++) {
            for (int b = 0; b < foundations[a].length; b++) {
                foundations[a][b] = 99;
            }
        }
    }

    /**
     * The game is won when every foundation's last slot is filled, that is, when each holds 13
     * cards.
     */
    public final boolean isGameWon() {
        for (int i = 0; i < foundations.length; i++) {
            if (foundations[i][12] == 99) {
                return false;
            }
        }
        return true;
    }

}
