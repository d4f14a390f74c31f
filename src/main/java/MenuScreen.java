/*
 * Runs the game's front menu: a main list, a settings list and a help list, with a modal dialog
 * that animates open and closed on top of whichever screen is showing. Key and touch handlers
 * change the highlighted row and screenState, and activateSelection turns a confirmed row into a
 * screen switch, a dialog or a game.goTo call. onReset is called once per tick to step the dialog
 * animation and the help scroll, and render draws from the resulting fields. Settings are edited
 * in optionValues against the snapshot in savedOptionValues: restoreOptions reverts the edits,
 * while applyOptions and saveOptions commit them. loadImages must run before render draws the
 * title or the dialog mesh.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every input handler and render branches first on dialogMode and then on screenState, so an open
 * dialog takes all input away from the screen beneath it.
 */
public final class MenuScreen extends GameCanvas {

    /** Main menu screen state */
    private static final int SCREEN_MAIN = 0;
    /**
     * These two fields act as constants alongside SCREEN_MAIN, giving the three values screenState
     * is compared against: 0 main, 1 settings, 2 help.
     */
    private int optionsScreenState = 1;
    private int helpScreenState = 2;
    private int screenState;

    /**
     * Used to change game state with goTo, to switch input on and off, and to read
     * game.game.running, which decides whether rows and dialogs are offered.
     */
    private HiLo game;

    private Image titleImage;
    /**
     * Five overlay frames for the dialog backdrop, selected by meshIndex from 0 to 4.
     */
    private Image[] meshImages = new Image[5];

    /** Settings variables */
    private int panelWidth;
    /**
     * Settings help panel geometry in pixels: the panel sits below the settings rows, and
     * helpWidth is copied from panelWidth.
     */
    private int panelHeight;
    private int panelX;
    private int panelY;
    /**
     * One entry per setting, indexing both UiText.settingOptions[i] for the label and
     * UiText.settingValues[i] for the applied value; applyOptions reads them as sound, starting
     * cash, aces high, cards per round and deck count.
     */
    int[] optionValues;
    /**
     * Values as last loaded or saved, used to undo edits and to detect whether anything changed.
     */
    private int[] savedOptionValues;
    /**
     * scrollOffset is the first help line shown; scrollDirection is -1, 0 or 1 and is applied once
     * per onReset tick until it is cleared.
     */
    private int scrollOffset;
    private int scrollDirection;

    /** Help */
    private int helpWidth;
    private int helpHeight;
    /**
     * Wrapped lines of the open help page; stays null until a help page is first opened.
     */
    private String[] helpLines;
    private int visibleLineCount;

    /** Menu options and pages */
    private int menuSelection;
    private int optionSelection;
    private int helpSelection;
    /**
     * Flipped between 0 and 1 by UP or DOWN while the toggle dialog is open, and cleared when a
     * game starts without a prompt.
     */
    private int toggleState;

    /**
     * Dialog mode : 1 = showing, 2 = closing, 0 = no dialog
     */
    private int modeShowing;
    /**
     * Values stored in dialogMode, where 0 means no dialog.
     */
    private int modeClosing;
    private int dialogMode;
    private int spareCounter;

    /**
     * Dialog type codes stored in dialogType; type 0 is the about dialog.
     */
    private int dialogNewGame;
    private int dialogHelp;
    private int dialogExit;
    private int dialogConnectionError;
    private int dialogToggle;
    private int dialogSaveSettings;
    private int dialogType;

    /**
     * Target size of the dialog box; the open and close animation scales it by animFrame out of
     * animFrames.
     */
    private int dialogWidth;
    private int dialogHeight;
    private int animFrames;
    private int animFrame;
    /**
     * Index into meshImages, with -1 meaning no overlay; it moves one step per animation tick.
     */
    private int meshIndex;
    /**
     * Y of the touch that started a help-dialog drag, or -1 when no drag is active.
     */
    private int dragStartY;

    public MenuScreen(HiLo game) {
        screenState = SCREEN_MAIN;
        panelWidth = 220;
        panelHeight = 75;
        panelX = 10;
        panelY = 215;
        optionValues = new int[]{0, 2, 0, 0, 0};
        savedOptionValues = new int[]{0, 2, 0, 0, 0};
        scrollOffset = 0;
        scrollDirection = 0;
        helpHeight = 280;
        helpLines = null;
        visibleLineCount = 18;
        menuSelection = 0;
        optionSelection = 0;
        helpSelection = 0;
        toggleState = 0;
        modeShowing = 1;
        modeClosing = 2;
        dialogMode = 0;
        spareCounter = 0;
        dialogNewGame = 1;
        dialogHelp = 2;
        dialogExit = 3;
        dialogConnectionError = 4;
        dialogToggle = 5;
        dialogSaveSettings = 6;
        dialogType = 0;
        dialogWidth = 0;
        dialogHeight = 0;
        animFrame = 0;
        animFrames = 0;
        // No mesh overlay until the first dialog animation raises the index.
        meshIndex = -1;
        dragStartY = -1;
        // The help dialog uses the same width as the settings panel, 220 pixels.
        helpWidth = panelWidth;
        this.game = game;
    }

    /**
     * Load images used in menu.
     */
    public final void loadImages() {
        // Besides loading images, this returns to the main menu with no dialog and the first row
        // highlighted, so it runs each time the menu is entered.
        titleImage = App.loadImage("/title.png");

        for (int i = 0; i < 5; i++) {
            meshImages[i] = App.loadImage("/mesh_alpha" + i + ".png");
        }

        screenState = SCREEN_MAIN;

        // reset dialogs
        dialogMode = 0;

        menuSelection = 0;

        // Snapshots the current options so that a later restoreOptions returns to the values in
        // effect on entry.
        int i = 0;
        for (int length = optionValues.length; i < length; i++) {
            savedOptionValues[i] = optionValues[i];
        }
        App.loadImage("/scroll_up.png");
        App.loadImage("/scroll_down.png");
    }

    /**
     * Unload images used in menu.
     */
    public final void unloadImages() {
        // release image references
        titleImage = null;
        // Drops the references so the images can be collected; System.gc only requests a
        // collection.
        int i = 0;
        for (int length = 5; i < length; i++) {
            meshImages[i] = null;
        }

        System.gc();
    }

    /**
     * Advances the dialog open/close animation and scrolls the help text.
     */
    public final void onReset() {
        // One animation step per call. While opening, the mesh index climbs toward 4; while
        // closing, it falls toward -1. With animFrames 5 the index runs -1 to 4 on opening and 4
        // to -1 on closing, so each full animation uses every mesh frame.
        if (animFrame < animFrames) {

            animFrame++;

            if (dialogMode == modeClosing) {
                if (meshIndex > -1) {
                    meshIndex--;
                }
            } else if (meshIndex < 4) {
                meshIndex++;
            }

            // The close finishes here, not in onAction, so input stays off for the whole shrink
            // animation.
            if (animFrame == animFrames && dialogMode == modeClosing) {
                dialogMode = 0;
                meshIndex = -1;
                game.setInputEnabled(true);
            }

        }

        // The offset is kept between 0 and helpLines.length - visibleLineCount. For example, with
        // 25 lines and 18 visible it stops at 7, and one line moves per tick.
        if (helpLines != null) {
            // check scrolling
            if (scrollDirection == 1) {
                if (scrollOffset + visibleLineCount < helpLines.length) {
                    scrollOffset++;
                }
            } else if (scrollDirection == -1) {
                // dir up
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            }

        }
    }

    public final void render(Graphics g, int w, int h) {
        int i ;

        // The gradient is drawn only when App has no background image.
        if (App.background != null) {
            g.drawImage(App.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // draw background
            CardRenderer.drawGradient(g, 0, 0, w, h, 5091634, 3042334);

        }

        // draw title
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // All lists share the same drawing scheme: the selected row is drawn twice, one pixel
        // apart, to give a shadow, and the other rows use the dim font.
        if (screenState == SCREEN_MAIN) {
            // draw options
            i = 0;
            int y = 85;

            if (App.showMore) {
                for (int length1 = UiText.mainMenuItemsWithMore.length; i < length1; i++) {
                    // Subtraction binds tighter than the shift, so this is (w - width) / 2, which
                    // centres the row. For example, w 240 and a text width of 100 give x 70.
                    int x = w - App.menuFont.stringWidth(UiText.mainMenuItemsWithMore[i]) >> 1;

                    if (i == menuSelection) {
                        // With showMore, row 3 is the extra link row and uses the yellow fonts in
                        // both states.
                        if (i == 3) {
                            App.yellowFont.drawText(g, UiText.mainMenuItemsWithMore[i], x + 1, y + 1);
                            App.yellowFont.drawText(g, UiText.mainMenuItemsWithMore[i], x, y);
                        } else {
                            App.menuFont.drawText(g, UiText.mainMenuItemsWithMore[i], x + 1, y + 1);
                            App.menuFont.drawText(g, UiText.mainMenuItemsWithMore[i], x, y);
                        }
                    } // inactive
                    else if (i == 3) {
                        App.yellowFontDisabled.drawText(g, UiText.mainMenuItemsWithMore[i], x, y);
                    } else {
                        App.menuFontDim.drawText(g, UiText.mainMenuItemsWithMore[i], x, y);
                    }
                    // Row pitch is lineHeight + 5 from y 85; onTouchBar walks the same pitch to
                    // hit-test.
                    y += App.menuFont.lineHeight + 5;
                }

            } else {
                for (int length1 = UiText.mainMenuItems.length; i < length1; i++) {
                    int x = w - App.menuFont.stringWidth(UiText.mainMenuItems[i]) >> 1;

                    if (i == menuSelection) {
                        App.menuFont.drawText(g, UiText.mainMenuItems[i], x + 1, y + 1);
                        App.menuFont.drawText(g, UiText.mainMenuItems[i], x, y);
                    } else {
                        App.menuFontDim.drawText(g, UiText.mainMenuItems[i], x, y);
                    }
                    y += App.menuFont.lineHeight + 5;
                }
            }

            // softkeys
            if (dialogMode == 0) {
                // Soft key labels are hidden while a dialog is open, and the dialog draws its own.
                App.drawLeftSoftKey(g, UiText.labelSelect);
                App.drawRightSoftKey(g, UiText.labelExit);
            }

        } else if (screenState == helpScreenState) {
            // draw options
            i = 0;
            // Help rows start lower, at 100, with the same pitch as the main menu.
            int y = 100;
            for (int length = UiText.helpMenuItems.length; i < length; i++) {
                int x = (w - App.menuFont.stringWidth(UiText.helpMenuItems[i])) >> 1;

                if (i == helpSelection) {
                    App.menuFont.drawText(g, UiText.helpMenuItems[i], x + 1, y + 1);
                    App.menuFont.drawText(g, UiText.helpMenuItems[i], x, y);
                } else {
                    App.menuFontDim.drawText(g, UiText.helpMenuItems[i], x, y);
                }
                y += App.menuFont.lineHeight + 5;
            }

            // softkeys
            if (dialogMode == 0) {
                App.drawLeftSoftKey(g, UiText.labelSelect);
                App.drawRightSoftKey(g, UiText.labelBack);
            }

        } else if (screenState == optionsScreenState) {
            i = 0;

            int y = 85;
            for (int length = UiText.settingsNames.length; i < length; i++) {
                // create full string
                String txt = UiText.settingsNames[i] + ": " + UiText.settingOptions[i][optionValues[i]];

                // draw text
                int x = (w - App.menuFont.stringWidth(txt)) >> 1;
                // Each row shows the setting name with its current option label, so
                // optionValues[i] must stay a valid index into settingOptions[i]; the pitch here
                // is lineHeight + 2.
                if (i == optionSelection) {
                    App.menuFont.drawText(g, txt, x + 1, y + 1);
                    App.menuFont.drawText(g, txt, x, y);
                } else {
                    App.menuFontDim.drawText(g, txt, x, y);
                }
                y += App.menuFont.lineHeight + 2;
            }

            // draw panel for help
            CardRenderer.drawCard(g, panelX, panelY, panelWidth, panelHeight, Graphics.TOP | Graphics.LEFT, null);

            // draw text - wrapped
            String[] wrappedText = App.textFont.wrapText(UiText.settingHelpTexts[optionSelection], panelWidth - 30);
            // The help text for the highlighted setting is wrapped to panelWidth - 30, which is
            // 190, and indented 15 pixels inside the panel.
            i = 0;
            for (int length = wrappedText.length; i < length; i++) {
                App.textFont.drawText(g, wrappedText[i], panelX + 15, panelY + 10 + i * App.textFont.lineHeight);
            }

            // softkeys
            if (dialogMode == 0) {
                App.drawLeftSoftKey(g, UiText.labelBack);
                App.drawRightSoftKey(g, UiText.labelSave);
            }
        }

        /*
         * DIALOG AREA
         */
        if (dialogMode > 0) {

            // Tiles the current mesh frame across the whole screen in 48 by 64 steps.
            if (meshIndex >= 0) {

                for (int x = 0; x < w; x += 48) {
                    for (int y = 0; y < h; y += 64) {
                        g.drawImage(meshImages[meshIndex], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

            }

            // check if animation frame in middle of open/close
            if (animFrame < animFrames) {
                // opening or closing - draw box that shrinks or grows
                if (dialogMode == modeShowing) {
                    // show
                    CardRenderer.drawCard(g, w >> 1, h >> 1, animFrame * (dialogWidth / animFrames), animFrame * (dialogHeight / animFrames), Graphics.HCENTER | Graphics.VCENTER, null);
                } else if (dialogMode == modeClosing) {
                    // The box is centred and scaled in whole steps of dialogWidth / animFrames.
                    // For a 200 by 140 dialog over 5 frames, frame 2 draws 80 by 56 while opening
                    // and 120 by 84 while closing.
                    CardRenderer.drawCard(g, w >> 1, h >> 1, (animFrames - animFrame) * (dialogWidth / animFrames), (animFrames - animFrame) * (dialogHeight / animFrames), Graphics.HCENTER | Graphics.VCENTER, null);
                }
                // Returning early keeps the text and soft keys from being drawn until the box has
                // reached full size.
                return;
            }

            // Top-left corner of the centred dialog; for example, w 240 and width 200 give x 20.
            int x = w - dialogWidth >> 1;
            int y = h - dialogHeight >> 1;

            // animation complete, draw full dialog
            CardRenderer.drawCard(g, x, y, dialogWidth, dialogHeight, Graphics.TOP | Graphics.LEFT, null);

            String[] dText = null;
            if (dialogType == 0) {
                // about
                dText = App.textFont.wrapText("Win@Hi-Lo\n\nNorthwind Mobile Studio\nVersion 1.0.0\n\nFor more information visit www.gamesite.example or contact us on support@gamesite.example", dialogWidth - 16);

                App.drawRightSoftKey(g, UiText.labelOk);
            } else if (dialogType == dialogNewGame) {
                // new game warning dialog
                dText = App.textFont.wrapText("Start New Game?\n\nWarning: This will reset any winnings you have obtained in your current game.", dialogWidth - 16);

                App.drawRightSoftKey(g, UiText.labelNo);
                App.drawLeftSoftKey(g, UiText.labelYes);
            } else if (dialogType == dialogHelp) {
                // The help dialog draws its own title and lines below, so it builds no dText.
                App.drawRightSoftKey(g, UiText.labelBack);
            } else if (dialogType == dialogExit) {
                dText = App.textFont.wrapText("Are you sure you want to exit?", dialogWidth - 16);
                App.drawRightSoftKey(g, UiText.labelNo);
                App.drawLeftSoftKey(g, UiText.labelYes);

            } else if (dialogType == dialogConnectionError) {
                dText = App.textFont.wrapText("Sorry, there was a connection problem.\n\nPlease check your network settings or contact your service provider.", dialogWidth - 16);
                App.drawRightSoftKey(g, UiText.labelOk);
            } else if (dialogType == dialogSaveSettings) {
                // save settings dialog
                dText = App.textFont.wrapText(UiText.saveWarning, dialogWidth - 16);
                App.drawLeftSoftKey(g, UiText.labelYes);
                App.drawRightSoftKey(g, UiText.labelNo);

            }

            // Ordinary dialog text is centred vertically on the whole screen rather than inside
            // the box, and each line is centred horizontally.
            if (dialogType != dialogHelp) {
                // draw centered normal dialog text
                i = h - dText.length * App.textFont.lineHeight >> 1;

                for (int j = 0; j < dText.length; j++) {
                    x = w - App.textFont.stringWidth(dText[j]) >> 1;
                    App.textFont.drawText(g, dText[j], x, i);
                    i += App.textFont.lineHeight;
                }
            } else {
                // help dialog
                int textY = y + 10;
                // The title is centred on the canvas width and the body is indented 10 pixels from
                // the box edge.
                int textX = x + 10;

                // draw title
                App.menuFont.drawText(g, UiText.helpMenuItems[helpSelection], (getWidth() - App.menuFont.stringWidth(UiText.helpMenuItems[helpSelection])) >> 1, textY);

                // draw lines of text
                textY += App.menuFont.lineHeight + 7;
                if (helpLines != null) {

                    i = 0;
                    // Shows at most visibleLineCount lines starting at scrollOffset, and stops
                    // early when the text runs out.
                    for (; i < visibleLineCount; i++) {
                        if (i + scrollOffset < helpLines.length) {
                            App.textFont.drawText(g, helpLines[i + scrollOffset], textX, textY);
                            textY += App.textFont.lineHeight;
                        }
                    }
                }

                // draw scrollbar if more lines than visible
                if (helpLines.length > visibleLineCount) {
                    // The track is as tall as the visible text block and sits at the right edge of
                    // the box.
                    int barHeight = App.textFont.lineHeight * visibleLineCount;
                    g.setColor(0xffffff);
                    g.fillRect(x + dialogWidth - 12, y + 17 + App.menuFont.lineHeight, 3, barHeight);
                    g.setColor(0);
                    g.drawRect(x + dialogWidth - 12, y + 17 + App.menuFont.lineHeight, 2, barHeight);

                    // scrollY is the distance the thumb image can travel inside the track.
                    int scrollY = barHeight - 3 - App.scroller.getHeight();
                    // This is scrollY * scrollOffset / (lines - visible), scaled by 10000 so the
                    // per-line step keeps fractional precision. For example, scrollY 100, 28 lines
                    // and 18 visible give a step of 100000 / 10000 = 10 px, so offset 5 puts the
                    // thumb at 50.
                    int thumbY = scrollY * 10000 / (helpLines.length - visibleLineCount) * scrollOffset / 10000;
                    // On the last page the thumb is pinned to the bottom, so rounding cannot leave
                    // it short.
                    if (helpLines.length - scrollOffset <= visibleLineCount) {
                        thumbY = scrollY;
                    }

                    g.drawImage(App.scroller, x + dialogWidth - 14, y + 19 + App.menuFont.lineHeight + thumbY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Hit-tests a tap by its y coordinate only, against the rows as render draws them: the main
     * menu and the settings from 85, help from 100.
     */
    public final void onTouchBar(int y) {

        /*
         * check dialog touches
         */
        if (dialogMode == modeShowing) {

            // While a dialog is fully shown, a tap only records the start of a possible help drag.
            // A dialog that is still closing does not match here, so its taps reach the screen
            // below.
            if (dialogType == dialogHelp) {
                dragStartY = y;
            }
            return;
        }

        /*
         * MAIN MENU BUTTONS
         */
        if (screenState == SCREEN_MAIN) {

            int i = 0;
            int y2 = 85;
            // The list tested is the one drawn: the longer one when App.showMore is set.
            for (int length = App.showMore ? UiText.mainMenuItemsWithMore.length : UiText.mainMenuItems.length; i < length; i++) {
                // Each row's hit band runs from 5 above to 5 below its text, so it is lineHeight +
                // 10 tall against a pitch of lineHeight + 5. Neighbouring bands therefore overlap
                // by 5 pixels, and the upper row wins because the loop returns on the first match.
                if (y >= y2 - 5 && y <= y2 + App.menuFont.lineHeight + 5) {

                    // check if selected - if so, perform action
                    if (i == menuSelection) {
                        // The first tap on a row highlights it, and a second tap on the
                        // highlighted row activates it.
                        activateSelection();
                        return;
                    }
                    // item 1 can only be selected while a game is running
                    if (i == 1) {
                        // Row 1 cannot be highlighted by touch while no game is running, which
                        // matches the keyboard skipping it.
                        if (!game.game.running) {
                            return;
                        }
                    }
                    // not the selected item
                    menuSelection = i;
                    return;
                }
                y2 += App.menuFont.lineHeight + 5;
            }

        }/*
         * HELP MENU BUTTONS
         */ else if (screenState == helpScreenState) {
            // HELP MENU

            int i = 0;
            int y2 = 100;
            for (int length = UiText.helpMenuItems.length; i < length; i++) {
                // Same two-tap rule as the main menu, with bands from 100.
                if (y >= y2 - 5 && y <= y2 + App.menuFont.lineHeight + 5) {

                    // check if selected - if so, perform action
                    if (i == helpSelection) {
                        activateSelection();
                        return;
                    }

                    helpSelection = i;
                    return;
                }
                y2 += App.menuFont.lineHeight + 5;
            }
            // END HELP MENU

        } /*
         * SETTINGS MENU BUTTONS
         */ else if (screenState == optionsScreenState) {

            int y2 = 85;
            for (int i = 0; i < UiText.settingsNames.length; i++) {
                // create full string
                String itm = UiText.settingsNames[i] + ": " + UiText.settingOptions[i][optionValues[i]];

                // Settings bands extend only 2 pixels beyond the text, matching the tighter pitch,
                // so neighbours overlap by 2.
                if (y >= y2 - 2 && y <= y2 + App.menuFont.lineHeight + 2) {

                    // A tap on the highlighted setting steps its value forward and wraps from the
                    // last option back to 0.
                    if (i == optionSelection) {
                        // change option
                        if (optionValues[optionSelection] == UiText.settingOptions[optionSelection].length - 1) {
                            optionValues[optionSelection] = 0;
                        } else {
                            optionValues[optionSelection]++;
                        }
                        return;
                    }

                    // change selected item
                    optionSelection = i;

                    return;
                }
                y2 += App.menuFont.lineHeight + 2;
            }

        }
    }

    public final void onOtherKey() {
        // Stops any key-driven help scroll started by UP or DOWN in onAction.
        scrollDirection = 0;
    }

    public final void onPointerRelease() {
        // Ends both a touch drag and the scrolling it started.
        scrollDirection = 0;

        // reset drag
        dragStartY = -1;
    }

    public final void pointerDragged(int x, int y) {
        // only scrolling the help dialog
        if (dragStartY == -1) {
            return;
        }

        // The direction is measured from the original press point, which is never moved, so after
        // more than 5 pixels of drag the text keeps scrolling every tick until release.
        if (y - dragStartY > 5) {
            scrollDirection = 1;
        } else if (y - dragStartY < -5) {
            scrollDirection = -1;
        }
    }

    /**
     * softKey 1 is the left soft key and 2 the right, as the branches below use them; the settings
     * screen also accepts 3 as save.
     */
    public final void onAction(int keyCode, int gameAction, int softKey) {
        // check if showing dialog
        if (dialogMode == modeShowing) {

            /*
             * RIGHT soft key : close dialog
             */
            if (softKey == 2) {
                // The right soft key closes any dialog over 5 frames and reverts unsaved setting
                // edits, so answering No to the save prompt discards the changes.
                App.playSound("slide");

                restoreOptions();

                // close dialog
                dialogMode = modeClosing;
                animFrame = 0;
                animFrames = 5;
                return;

            } /*
             * LEFT soft key : confirm
             */ else if (softKey == 1) {

                // check dialog type
                if (dialogType == dialogNewGame) {
                    // load new game

                    dialogMode = 0;
                    // The dialog is dropped at once, without the closing animation, because the
                    // screen changes.
                    game.goTo(4);
                    return;
                } else if (dialogType == dialogExit) {
                    // quit
                    game.goTo(666);
                    return;
                } else if (dialogType == dialogSaveSettings) {
                    //Return to home screen
                    System.out.println("YES: save settings");
                    // Input stays disabled while the dialog closes. onReset enables it again once
                    // the close has finished.
                    game.setInputEnabled(false);
                    // The dialog closes over 5 frames while the main menu is already set beneath
                    // it, and only then are the edited options applied and written.
                    dialogMode = modeClosing;
                    animFrame = 0;
                    animFrames = 5;
                    screenState = SCREEN_MAIN;
                    // apply options and save to rms
                    applyOptions();
                    saveOptions();
                }
                // The left soft key does nothing for the other dialog types, but it still ends the
                // handling here.
                return;
            }

            // handle UP or DOWN in the help dialog
            if (dialogType == dialogHelp) {

                // The scroll direction stays set until onOtherKey or onPointerRelease clears it.
                if (gameAction == UP) {
                    scrollDirection = -1;
                } else if (gameAction == DOWN) {
                    scrollDirection = 1;
                }
            }

            // handle toggle proceeding
            if (dialogType == dialogToggle) {

                // UP and DOWN flip the toggle; every other key is swallowed while a dialog is
                // showing.
                if (gameAction == UP || gameAction == DOWN) {
                    // toggle
                    if (toggleState == 0) {
                        toggleState = 1;
                    } else {
                        toggleState = 0;
                    }
                    return;
                }
            }

            return;
        }

        /*
         * MAIN MENU
         */
        if (screenState == SCREEN_MAIN) {
            // MAIN MENU

            /*
             * LEFT / SELECT button
             */
            if (softKey == 1) {
                activateSelection();
                return;
            } /*
             * RIGHT / BACK button
             */ else if (softKey == 2) {

                // Exiting needs confirmation only while a game is in progress; otherwise the app
                // leaves at once.
                if (game.game.running) {
                    App.playSound("slide");
                    // exiting during game play - confirm
                    dialogMode = modeShowing;
                    dialogType = dialogExit;
                    animFrame = 0;
                    animFrames = 5;
                    dialogWidth = 200;
                    dialogHeight = 140;
                } else {
                    game.goTo(666);
                }
                return;
            } /*
             * UP button
             */ else if (gameAction == UP) {

                // With no game running, UP from row 2 jumps to 0 to skip row 1. From row 0 it
                // still wraps to the last row of whichever list is showing.
                if (menuSelection == 2 && !game.game.running) {
                    // skip item 1 while no game is running
                    menuSelection = 0;
                } else {
                    if (App.showMore) {
                        if (menuSelection == 0) {
                            menuSelection = UiText.mainMenuItemsWithMore.length - 1;
                        } else {
                            menuSelection--;
                        }
                    } else {
                        if (menuSelection == 0) {
                            menuSelection = UiText.mainMenuItems.length - 1;
                        } else {
                            menuSelection--;
                        }
                    }
                }
                return;
            } /*
             * DOWN button
             */ else if (gameAction == DOWN) {

                // With no game running, DOWN from row 0 jumps straight to row 2.
                if (menuSelection == 0 && !game.game.running) {
                    // skip item 1 while no game is running
                    menuSelection = 2;
                } else {
                    if (App.showMore) {
                        if (menuSelection == UiText.mainMenuItemsWithMore.length - 1) {
                            menuSelection = 0;
                        } else {
                            menuSelection++;
                        }
                    } else {
                        if (menuSelection == UiText.mainMenuItems.length - 1) {
                            menuSelection = 0;
                        } else {
                            menuSelection++;
                        }
                    }
                }
                return;
            } /*
             * CENTER: Select button
             */ else if (gameAction == FIRE) {
                activateSelection();
            }

        } /*
         * HELP OPTIONS MENU
         */ else if (screenState == helpScreenState) {
            // HELP OPTIONS

            /*
             * LEFT / SELECT button
             */
            if (softKey == 1) {
                activateSelection();
                return;
            } /*
             * RIGHT / BACK button
             */ else if (softKey == 2) {
                // Leaving the help list keeps helpSelection; activateSelection resets it to 0 only
                // when the list is entered.
                screenState = SCREEN_MAIN;
                return;
            } /*
             * UP button
             */ else if (gameAction == UP) {

                if (helpSelection == 0) {
                    helpSelection = UiText.helpMenuItems.length - 1;
                } else {
                    helpSelection--;
                }
                return;
            } /*
             * DOWN button
             */ else if (gameAction == DOWN) {

                if (helpSelection == UiText.helpMenuItems.length - 1) {
                    helpSelection = 0;
                } else {
                    helpSelection++;
                }
                return;
            } /*
             * CENTER: Select button
             */ else if (gameAction == FIRE) {

                activateSelection();
                return;
            }
            // END HELP MENU OPTIONS

        } /*
         * SETTINGS MENU
         */ else if (screenState == optionsScreenState) {

            /*
             * BACK button
             */
            if (softKey == 1) {
                // In settings the left soft key means Back: unsaved edits are reverted before
                // leaving through game state 1.
                restoreOptions();

                // go back - reset values
                game.goTo(1);
                return;
            } /*
             * RIGHT / SAVE button
             */ else if (softKey == 2 || softKey == 3) {
                // Index 0, the sound setting, is left out of the comparison, so changing only the
                // sound never raises the prompt.
                boolean shouldAlert = false;
                for (int n = 0; n < optionValues.length; n++) {
                    // skip on sound
                    if (n > 0) {
                        if (optionValues[n] != savedOptionValues[n]) {
                            shouldAlert = true;
                            break;
                        }
                    }
                }

                // The prompt appears only when a non-sound setting changed during a running game;
                // otherwise the options are applied and saved at once.
                if (shouldAlert && game.game.running) {
                    System.out.println("save settings prompt pop up here");
                    App.playSound("slide");
                    // alert
                    dialogMode = modeShowing;
                    dialogType = dialogSaveSettings;
                    animFrame = 0;
                    animFrames = 5;
                    dialogWidth = 200;
                    dialogHeight = 140;
                } else {
                    // just go back
                    screenState = SCREEN_MAIN;
                    // apply options
                    applyOptions();

                    // save settings
                    saveOptions();
                }
                return;
            } /*
             * UP button
             */ else if (gameAction == UP) {

                if (optionSelection == 0) {
                    optionSelection = UiText.settingsNames.length - 1;
                } else {
                    optionSelection--;
                }
                return;
            } /*
             * DOWN button
             */ else if (gameAction == DOWN) {

                if (optionSelection == UiText.settingsNames.length - 1) {
                    optionSelection = 0;
                } else {
                    optionSelection++;
                }
                return;
            } /*
             * LEFT
             */ else if (gameAction == LEFT) {
                // LEFT steps the value back, wrapping from 0 to the last option; RIGHT and FIRE
                // below step it forward with the opposite wrap.
                if (optionValues[optionSelection] == 0) {
                    optionValues[optionSelection] = UiText.settingOptions[optionSelection].length - 1;
                } else {
                    optionValues[optionSelection]--;
                }
                return;
            } /*
             * RIGHT / CENTER
             */ else if (gameAction == RIGHT || gameAction == FIRE) {

                if (optionValues[optionSelection] == UiText.settingOptions[optionSelection].length - 1) {
                    optionValues[optionSelection] = 0;
                } else {
                    optionValues[optionSelection]++;
                }
                return;
            }
            // END SETTINGS MENU

        }

    }

    /**
     * Carries out the highlighted row of the main or help list. Touch, the left soft key and FIRE
     * all arrive here, so every way of confirming behaves the same.
     */
    private void activateSelection() {

        /*
         * MAIN MENU
         */
        if (screenState == SCREEN_MAIN) {

            int s = menuSelection;

            // With showMore, row 3 is the extra link, and later rows are shifted down by one so
            // the switch can use the same case numbers as the plain list. For example, row 5
            // becomes case 4, the about dialog.
            if (App.showMore) {
                if (s == 3) {
                    // open the extra menu link
                    try {
                        // If platformRequest returns true, the midlet exits unless App.ignoreExitRequest
                        // is set. Any exception shows the connection-error dialog instead.
                        if (game.platformRequest(App.gmgUrl)) {
                            if (!App.ignoreExitRequest) {
                                // the request needs the app to exit
                                game.goTo(666);
                            }
                        }
                    } catch (Exception e) {
                        // connection error
                        dialogMode = modeShowing;
                        dialogType = dialogConnectionError;
                        animFrame = 0;
                        animFrames = 5;
                        dialogWidth = 200;
                        dialogHeight = 140;

                    }
                    return;
                } else if (s > 3) {
                    s--;
                }
            }

            // The cases follow the plain list: new game, resume, settings, help, about and exit.
            switch (s) {
                case 0:
                    // With a game running, this asks for confirmation. Otherwise it clears the
                    // toggle and goes straight to state 4; the dialog fields below are set in both
                    // cases.
                    if (game.game.running) {
                        dialogType = dialogNewGame;
                    } else {
                        // reset toggle
                        toggleState = 0;
                        game.goTo(4);
                    }

                    animFrame = 0;
                    animFrames = 5;
                    dialogWidth = 200;
                    dialogHeight = 140;
                    dialogMode = modeShowing;

                    break;

                case 1:

                    // Resume only acts while a game is running.
                    if (game.game.running) {
                        game.goTo(3);
                    }
                    break;

                case 2:
                    // go to settings screen
                    optionSelection = 0;
                    screenState = optionsScreenState;
                    break;

                case 3:
                    // go to help screen
                    helpSelection = 0;
                    screenState = helpScreenState;
                    break;

                case 4:
                    App.playSound("slide");

                    // about dialog
                    dialogMode = modeShowing;
                    dialogType = 0;
                    animFrame = 0;
                    animFrames = 5;
                    dialogWidth = 200;
                    dialogHeight = 140;
                    break;
                case 5:
                    // exit
                    if (game.game.running) {
                        App.playSound("slide");
                        dialogMode = modeShowing;
                        dialogType = dialogExit;
                        animFrame = 0;
                        animFrames = 5;
                        dialogWidth = 200;
                        dialogHeight = 140;
                    } else {
                        game.goTo(666);
                    }
                    break;
            }
            return;

        } /*
         * HELP MENU
         */ else if (screenState == helpScreenState) {

            // set dialog size
            dialogWidth = helpWidth;
            dialogHeight = helpHeight;

            // load help text
            String text = loadText("/help/help" + helpSelection + ".txt");

            // The page is split to dialogWidth - 30, which is 190, with a newline added at the end
            // before wrapping.
            helpLines = App.textFont.wrapText(text + "\n", dialogWidth - 30);

            // Each newly opened page starts at the top with no scroll in progress.
            scrollOffset = 0;
            scrollDirection = 0;

            // pop help dialog
            dialogMode = modeShowing;
            dialogType = dialogHelp;
            animFrame = 0;
            animFrames = 5;

            App.playSound("slide");
        }
    }

    /**
     * Copies the snapshot back over optionValues, throwing away any edits made since the last load
     * or save.
     */
    private void restoreOptions() {
        int n = 0;
        for (int s = optionValues.length; n < s; n++) {
            optionValues[n] = savedOptionValues[n];
        }
    }

    /**
     * Apply current settings.
     */
    public final void applyOptions() {
        // When setting 0 has exactly two options it is an on/off switch in which option 0 means
        // on; otherwise its option indexes a volume in settingValues[0].
        if (UiText.settingOptions[0].length == 2) {
            // on / off
            App.soundEnabled = (optionValues[0] == 0);
        } else {
            // set volume
            App.defaultVolume = UiText.settingValues[0][optionValues[0]];
            App.setSoundVolume(App.defaultVolume);
        }

        // starting cash
        App.startingCash = UiText.settingValues[1][optionValues[1]];

        // aces high
        App.acesHigh = (optionValues[2] == 0);

        // cards per round
        App.cardsPerRound = UiText.settingValues[3][optionValues[3]];

        // number of decks
        App.deckCount = UiText.settingValues[4][optionValues[4]];
    }

    /**
     * Save settings to RMS.
     */
    public final void saveOptions() {
        // Writes each option as a 4-byte int in index order, so five options make 20 bytes. The
        // snapshot is updated in the same loop, so any later revert returns to what was written.
        try {
            // save setings to RMS
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bout);
            int i = 0;

            for (int length = optionValues.length; i < length; i++) {
                dos.writeInt(optionValues[i]);
                savedOptionValues[i] = optionValues[i];
            }

            byte[] data = bout.toByteArray();

            // The bytes replace the record named "hilosettings"; any exception is only printed.
            RecordStoreHelper.saveRecord(data, "hilosettings");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the resource one byte at a time and widens each byte to a char, so only single-byte
     * text comes through unchanged. A missing resource gives an empty string, and an exception
     * gives whatever was read before it.
     */
    private String loadText(String path) {
        // load help page
        if (path == null) {
            return "";
        }
        StringBuffer text = new StringBuffer();

        try {
            int c;
            InputStream is = null;

            if ((is = getClass().getResourceAsStream(path)) != null) {

                while ((c = is.read()) != -1) {
                    text.append((char) c);
                }
                // The stream is closed only after a complete read.
                is.close();
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return text.toString();
    }
}
