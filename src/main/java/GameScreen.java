/*
 * Runs a frame loop for a MIDP canvas that first shows a loading screen and then draws menus, info
 * panels and pop-up lists from bitmap sheets. run() advances stage by one each frame, loads one
 * image or the MIDI player at certain stages, and calls repaint so that paint(Graphics) draws the
 * frame. paint draws the loading bar up to stage 10 and afterwards layers the logo, panels and
 * menus according to gameState, selection, dialogKind and popupKind. Text goes through drawChar
 * with a bitmap font, and drawPanel, drawMenu and drawChar share layout state in menuX, menuY,
 * cursorX, cursorY and charAdvance. screenWidth and screenHeight are read everywhere but never
 * assigned in this class.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameScreen implements Runnable {

  /**
   * Stores only the canvas that run repaints; all int fields start at 0, so run begins at stage 0,
   * the loading screen.
   */
  public GameScreen(Canvas pCanvas) {
    canvas = pCanvas;
  }

  /**
   * Loops until running is set false; since running is public and set true here, only outside code
   * can end the loop. Each pass loads at most one resource, updates the post-loading state,
   * repaints, sleeps frameDelay ms and raises stage up to a cap of 20.
   */
  public final void run() {
    running = true;
    frameDelay = 50;
    // Resetting selection keeps the dialog mapping below from picking a panel before anything is
    // selected.
    selection = 0;

    while (running) {
      try {
        // Stage rises by one per frame, so on the way up each branch runs in exactly one frame;
        // stages 0, 3 and 6 to 8 load nothing and just show the bar. If createImage throws, the
        // progress line is skipped and the outer catch prints the message.
        if (stage == 1) {
          logoImage = Image.createImage("/l.png");
          progress = 20;
        }
        if (stage == 2) {
          panelImage = Image.createImage("/e.png");
          progress = 50;
        }
        if (stage == 4) {
          fontImage = Image.createImage("/d.png");
          progress = 70;
        }
        if (stage == 5) {
          iconImage = Image.createImage("/b.png");
          progress = 80;
        }

        // From stage 9 on, frames last 100 ms instead of 50. A loop count of -1 makes the MIDI
        // loop without end, and realize followed by prefetch readies the player before start.
        // Media and I/O errors are ignored, so the game carries on without music.
        if (stage == 9) {
          frameDelay = 100;
          progress = 90;
          try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/a.res"), "audio/midi");
            musicPlayer.setLoopCount(-1);
            musicPlayer.realize();
            musicPlayer.prefetch();
          } catch (MediaException me) {
          } catch (IOException ioe) {
          }
          // Only restarts playback when soundOn is 1; if creating the player failed above,
          // musicPlayer stays null and the resulting exception is swallowed here.
          if (soundOn == 1)
            try {
              // Stopping and rewinding to time 0 before start makes the music play from its
              // beginning.
              musicPlayer.stop();
              musicPlayer.setMediaTime(0L);
              musicPlayer.start();
            } catch (Exception e) {
            }
        }
        // Progress reaches 100 here, and paint still draws the loading screen at stage 10 because
        // it tests stage <= 10.
        if (stage == 10)
          progress = 100;
      } catch (IOException ioe) {
        System.out.println(ioe.getMessage());
      }

      // After loading, in gameState 6 or 8, selection 1 to 5 maps to dialogKind 3 to 7; for
      // example selection 3 gives dialogKind 5. Any other selection leaves dialogKind as it was.
      // menuX and menuY are reset every frame because drawPanel kind 8 and drawMenu overwrite them
      // during paint.
      if (stage > 10 && (gameState == 6 | gameState == 8)) {
        if (selection == 1)
          dialogKind = 3;
        if (selection == 2)
          dialogKind = 4;
        if (selection == 3)
          dialogKind = 5;
        if (selection == 4)
          dialogKind = 6;
        if (selection == 5)
          dialogKind = 7;

        menuX = screenWidth / 2 - 50;
        menuY = screenHeight / 2 - 20;
      }
      // serviceRepaints blocks until the pending paint finishes, so each frame is drawn from the
      // state of this pass before the sleep.
      canvas.repaint();
      canvas.serviceRepaints();
      try {
        Thread.sleep(frameDelay);
      } catch (InterruptedException ex) { }
      // Capping at 20 keeps stage from growing forever; every value above 10 means loading is
      // done.
      if (stage < 20)
        stage++;
    }
  }

  /**
   * Bar geometry: the bar is 100 px wide and progress is a percent, so each percent fills one
   * pixel. Anchor 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, so the label sits above the bar and
   * the percent text below it.
   */
  public final void paint(Graphics graphics) {
    if (stage <= 10) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      graphics.setColor(68, 254, 3);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      graphics.drawString("Loading", screenWidth / 2, screenHeight / 2 - 5, 33);

      graphics.setColor(14, 49, 1);
      graphics.fillRect(screenWidth / 2 - 50, screenHeight / 2, 100, 10);

      graphics.setColor(27, 97, 0);
      graphics.fillRect(screenWidth / 2 - 50, screenHeight / 2, progress, 10);

      graphics.setColor(45, 190, 0);
      graphics.drawRect(screenWidth / 2 - 50, screenHeight / 2, 100, 10);

      graphics.setColor(68, 254, 3);
      graphics.drawString(progress + " %", screenWidth / 2, screenHeight / 2 + 15, 17);

      return;
    }

    graphics.setColor(0, 0, 0);

    graphics.fillRect(0, 0, screenWidth, screenHeight);

    // Anchor 3 is HCENTER|VCENTER, which centres the logo on screen.
    graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);

    // Clipping to 132x176 and drawing with anchor 20 (TOP|LEFT) shows only the top-left 132x176
    // region of panelImage, centred on screen.
    if (gameState > 1) {
      graphics.setClip(screenWidth / 2 - 66, screenHeight / 2 - 88, 132, 176);
      graphics.drawImage(panelImage, screenWidth / 2 - 66, screenHeight / 2 - 88, 20);
    }
    // States 2, 5 and 7 show a 102x114 menu taken from panelImage at source (132, 0). The
    // highlighted copy of row n lies below it at source y 114 + 19*(n-1) and is clipped to the
    // 19-px band of that row. For example, selection 3 clips screen rows y0+38 to y0+56 and shows
    // source rows 152 to 170.
    if (gameState == 2 | gameState == 5 | gameState == 7) {
      graphics.setClip(screenWidth / 2 - 51, screenHeight / 2 - 57, 102, 114);
      graphics.drawImage(panelImage, screenWidth / 2 - 51 - 132, screenHeight / 2 - 57, 20);
      if (selection == 1) {
        graphics.setClip(screenWidth / 2 - 51, screenHeight / 2 - 57, 102, 19);
        graphics.drawImage(panelImage, screenWidth / 2 - 51 - 132, screenHeight / 2 - 57 - 114, 20);
      }
      if (selection == 2) {
        graphics.setClip(screenWidth / 2 - 51, (screenHeight / 2 - 57) + 19, 102, 19);
        graphics.drawImage(panelImage, screenWidth / 2 - 51 - 132, (screenHeight / 2 - 57 + 19) - 133, 20);
      }
      if (selection == 3) {
        graphics.setClip(screenWidth / 2 - 51, (screenHeight / 2 - 57) + 38, 102, 19);
        graphics.drawImage(panelImage, screenWidth / 2 - 51 - 132, (screenHeight / 2 - 57 + 38) - 152, 20);
      }
      if (selection == 4) {
        graphics.setClip(screenWidth / 2 - 51, (screenHeight / 2 - 57) + 57, 102, 19);
        graphics.drawImage(panelImage, screenWidth / 2 - 51 - 132, (screenHeight / 2 - 57 + 57) - 171, 20);
      }
      if (selection == 5) {
        graphics.setClip(screenWidth / 2 - 51, (screenHeight / 2 - 57) + 76, 102, 19);
        graphics.drawImage(panelImage, screenWidth / 2 - 51 - 132, (screenHeight / 2 - 57 + 76) - 190, 20);
      }
      if (selection == 6) {
        graphics.setClip(screenWidth / 2 - 51, (screenHeight / 2 - 57) + 95, 102, 19);
        graphics.drawImage(panelImage, screenWidth / 2 - 51 - 132, (screenHeight / 2 - 57 + 95) - 209, 20);
      }
    }

    // Draw order matters: the dialog panel comes first, the pop-up menu is drawn over it, and the
    // purse panel (kind 8) comes last because it moves menuX/menuY. drawChar also reads dialogKind
    // and popupKind to decide which glyphs to draw.
    if (dialogKind != 0)
      drawPanel(graphics, dialogKind);
    if (popupKind != 0)
      drawMenu(graphics, popupKind);

    if (dialogKind >= 3 & dialogKind <= 7)
      drawPanel(graphics, 8);
  }

  /**
   * Picks a text and wrap width for kind, draws a picture clipped from a sheet 60 px above centre,
   * then lays out the text from (menuX, menuY) with word wrapping; a ';' in the text forces a line
   * break. An unknown kind leaves the text empty and the clip size zero, so nothing is drawn.
   */
  private void drawPanel(Graphics graphics, int kind) {
    // Every text below ends in spaces: the word scan runs until it meets a space or hyphen and
    // needs one before the end, and the layout loop leaves the last two characters undrawn.
    String text = "";
    int wrapWidth = 0;

    switch (kind) {
      case 1:
        text = "осада! враги окружили крепость! их несметные полчища накатывают волна за волной, но защитники не собираются сдаваться. ведь в крепости есть большая катапульта, управляя которой вам необходимо уничтожить все осаждающие войска.;остальные наши игры можно найти на сайте игры.example   ";
        wrapWidth = 100;
        break;

      case 2:
        text = "'Влево' - кнопка влево или '4';'вправо' - кнопка вправо или '6';'натянуть-выстрелить' - кнопка 'вниз' или '8' или '5'; сменить ядро - кнопки '7' и '9' или 'решетка' и 'звездочка'   ";
        wrapWidth = 100;
        break;

      case 3:
        text = "каменное ядро ;;стоимость - 0;статус: куплено стоимость выстрела: 0   ";
        wrapWidth = 100;
        break;

      case 4: {
        String status = "продается";
        // Marks the item as bought when any of the five purchased slots holds kind minus 2; for
        // example, purchased = {2,0,0,0,0} marks kind 4 as bought.
        for (int k = 0; k <= 4; k++)
          if (purchased[k] == 2)
            status = "куплено";

        text = "стальное ядро ;;стоимость - 1000;статус: " + status + " стоимость выстрела: 1   ";
        wrapWidth = 100;
        break;
      }

      case 5: {
        String status = "продается";
        for (int k = 0; k <= 4; k++)
          if (purchased[k] == 3)
            status = "куплено";

        text = "стальное ядро с пороховым зарядом ;стоимость - 1500;статус: " + status + " стоимость выстрела: 5   ";
        wrapWidth = 100;
        break;
      }

      case 6: {
        String status = "продается";
        for (int k = 0; k <= 4; k++)
          if (purchased[k] == 4)
            status = "куплено";

        text = "ядро с зажигательной смесью ;;стоимость - 2000;статус: " + status + " стоимость выстрела: 20   ";
        wrapWidth = 100;
        break;
      }

      case 7: {
        String status = "продается";
        for (int k = 0; k <= 4; k++)
          if (purchased[k] == 5)
            status = "куплено";

        text = "огненное ядро;;стоимость - 2500;статус: " + status + " стоимость выстрела: 50   ";
        wrapWidth = 100;
        break;
      }

      case 8: {
        text = "кошелек: " + coins + "   ";
        wrapWidth = 100;
        // These new text-origin values stay in menuX/menuY after the call; run resets them before
        // the next frame.
        menuX = screenWidth / 2 - 38;
        menuY = screenHeight / 2 + 72;
        break;
      }
    }

    // source rectangle of the picture shown above the text
    int clipWidth = 0;
    // Kinds 1 and 2 take their picture from panelImage at y 176, just below the 176-px panel
    // region; kinds 3 to 7 take theirs from iconImage.
    int clipHeight = 0;
    int srcX = 0;
    int srcY = 0;
    if (kind == 1) {
      clipWidth = 64;
      clipHeight = 39;
      srcX = 0;
      srcY = 176;
    }
    if (kind == 2) {
      clipWidth = 68;
      clipHeight = 39;
      srcX = 64;
      srcY = 176;
    }
    if (kind == 3) {
      clipWidth = 25;
      clipHeight = 25;
      srcX = 50;
      srcY = 77;
    }
    if (kind == 4) {
      clipWidth = 21;
      clipHeight = 23;
      srcX = 114;
      srcY = 25;
    }
    if (kind == 5) {
      clipWidth = 25;
      clipHeight = 25;
      srcX = 75;
      srcY = 77;
    }
    if (kind == 6) {
      clipWidth = 25;
      clipHeight = 25;
      srcX = 100;
      srcY = 77;
    }
    if (kind == 7) {
      clipWidth = 21;
      clipHeight = 25;
      srcX = 114;
      srcY = 0;
    }
    // Clipping to the target rectangle and drawing the whole sheet shifted by (-srcX, -srcY) shows
    // only that sub-image. For example, kind 3 on a 176x208 screen clips 25x25 at (76, 44), draws
    // the sheet at (26, -33), and sheet pixel (50, 77) lands at the clip origin.
    graphics.setClip(screenWidth / 2 - clipWidth / 2, screenHeight / 2 - 60, clipWidth, clipHeight);
    if (kind >= 3 & kind <= 7)
      graphics.drawImage(iconImage, (screenWidth / 2 - clipWidth / 2) - srcX, (screenHeight / 2 - 60) - srcY, 20);
    else
      graphics.drawImage(panelImage, (screenWidth / 2 - clipWidth / 2) - srcX, (screenHeight / 2 - 60) - srcY, 20);
    // drawChar returns to menuX after each line break, so menuX is both the start and the left
    // margin of the text.
    cursorX = menuX;
    cursorY = menuY;

    // measure each word first and break the line when it would not fit
    for (int pos = 1; pos <= text.length() - 2; pos++) {
      if (!text.substring(pos - 1, pos).equals(" ") & !text.substring(pos - 1, pos).equals("-")) {
        int wordWidth = 0;
        for (int end = pos - 1; !text.substring(end, end + 1).equals(" ") & !text.substring(end, end + 1).equals("-"); end++) {
          drawChar(graphics, text.substring(end, end + 1), 0);
          wordWidth += charAdvance;
        }

        if (cursorX + wordWidth > menuX + wrapWidth)
          drawChar(graphics, ";", 1);
      }
      drawChar(graphics, text.substring(pos - 1, pos), 1);
    }
    cursorY += 8;
  }

  /**
   * Draws up to itemCount framed items from a 4-px border strip in fontImage; the item at
   * selectedIndex-1 (selectedIndex is 1-based) uses the highlighted strip. itemCount must be 3 or
   * less, because items has only three filled entries and a null would be hit.
   */
  private void drawMenu(Graphics graphics, int kind) {
    // Each of the three kinds sets the labels and places the list 95 px from the right edge, so
    // the 80-px items plus their 4-px borders end 11 px before the edge.
    String items[] = new String[5];
    int itemWidth = 0;

    switch (kind) {
      case 1:
        items[0] = "звук включен  ";
        items[1] = "звук выключен  ";
        items[2] = "закрыть  ";
        itemWidth = 80;
        menuX = screenWidth - 95;
        menuY = screenHeight / 2;
        break;

      case 2:
        items[0] = "купить  ";
        items[1] = "следующий  ";
        items[2] = "закрыть  ";
        itemWidth = 80;
        menuX = screenWidth - 95;
        menuY = screenHeight / 2;
        break;

      case 3:
        items[0] = "продолжить игру  ";
        items[1] = "начать сначала  ";
        items[2] = "назад  ";
        itemWidth = 80;
        menuX = screenWidth - 95;
        menuY = screenHeight / 2 - 30;
        break;
    }
    // Each item starts with a 4-px top border: a 4x4 left corner, 5-px tiles repeated across
    // itemWidth (16 tiles for 80), and a right corner. The highlighted item takes these from
    // fontImage row y 8 at x 111/114/120, the others at x 75/79/84.
    for (int k = 0; k <= itemCount - 1; k++) {
      if (k == selectedIndex - 1) {
        graphics.setClip(menuX - 4, menuY - 4, 4, 4);
        graphics.drawImage(fontImage, (menuX - 4) - 111, (menuY - 4) - 8, 20);
        for (int x = menuX; x < menuX + itemWidth; x += 5) {
          graphics.setClip(x, menuY - 4, 5, 4);
          graphics.drawImage(fontImage, x - 114, (menuY - 4) - 8, 20);
        }
        graphics.setClip(menuX + itemWidth, menuY - 4, 4, 4);
        graphics.drawImage(fontImage, (menuX + itemWidth) - 120, (menuY - 4) - 8, 20);
      } else {
        graphics.setClip(menuX - 4, menuY - 4, 4, 4);
        graphics.drawImage(fontImage, (menuX - 4) - 75, (menuY - 4) - 8, 20);
        for (int x = menuX; x < menuX + itemWidth; x += 5) {
          graphics.setClip(x, menuY - 4, 5, 4);
          graphics.drawImage(fontImage, x - 79, (menuY - 4) - 8, 20);
        }
        graphics.setClip(menuX + itemWidth, menuY - 4, 4, 4);
        graphics.drawImage(fontImage, (menuX + itemWidth) - 84, (menuY - 4) - 8, 20);
      }
      cursorX = menuX;
      cursorY = menuY;
      // Uses the same word wrapping as drawPanel with itemWidth as the limit. For example,
      // "закрыть  " has length 9, so indices 0 to 6 (the word, 38 px wide) are drawn and the
      // trailing spaces are not.
      for (int pos = 1; pos <= items[k].length() - 2; pos++) {
        if (!items[k].substring(pos - 1, pos).equals(" ") & !items[k].substring(pos - 1, pos).equals("-")) {
          int wordWidth = 0;
          for (int end = pos - 1; !items[k].substring(end, end + 1).equals(" ") & !items[k].substring(end, end + 1).equals("-"); end++) {
            drawChar(graphics, items[k].substring(end, end + 1), 0);
            wordWidth += charAdvance;
          }

          if (cursorX + wordWidth > menuX + itemWidth)
            drawChar(graphics, ";", 1);
          // background of a new line of the item
          if (cursorX == menuX) {
            if (k == selectedIndex - 1) {
              graphics.setClip(menuX - 4, cursorY, 4, 8);
              graphics.drawImage(fontImage, (menuX - 4) - 107, cursorY - 8, 20);
              graphics.setColor(255, 255, 0);
              graphics.setClip(menuX, cursorY, itemWidth, 8);
              graphics.fillRect(menuX, cursorY, itemWidth, 8);
              graphics.setClip(menuX + itemWidth, cursorY, 4, 8);
              graphics.drawImage(fontImage, (menuX + itemWidth) - 104, cursorY - 8, 20);
            } else {
              graphics.setClip(menuX - 4, cursorY, 4, 8);
              graphics.drawImage(fontImage, (menuX - 4) - 71, cursorY - 8, 20);
              graphics.setColor(255, 255, 255);
              graphics.setClip(menuX, cursorY, itemWidth, 8);
              graphics.fillRect(menuX, cursorY, itemWidth, 8);
              graphics.setClip(menuX + itemWidth, cursorY, 4, 8);
              graphics.drawImage(fontImage, (menuX + itemWidth) - 68, cursorY - 8, 20);
            }
          }
        }
        drawChar(graphics, items[k].substring(pos - 1, pos), 1);
      }
      // The bottom border uses the same source x positions as the top one but from sheet row y 12.
      cursorY += 8;
      if (k == selectedIndex - 1) {
        graphics.setClip(menuX - 4, cursorY, 4, 4);
        graphics.drawImage(fontImage, (menuX - 4) - 111, cursorY - 12, 20);
        for (int x = menuX; x < menuX + itemWidth; x += 5) {
          graphics.setClip(x, cursorY, 5, 4);
          graphics.drawImage(fontImage, x - 114, cursorY - 12, 20);
        }
        graphics.setClip(menuX + itemWidth, cursorY, 4, 4);
        graphics.drawImage(fontImage, (menuX + itemWidth) - 120, cursorY - 12, 20);
      } else {
        graphics.setClip(menuX - 4, cursorY, 4, 4);
        graphics.drawImage(fontImage, (menuX - 4) - 75, cursorY - 12, 20);
        for (int x = menuX; x < menuX + itemWidth; x += 5) {
          graphics.setClip(x, cursorY, 5, 4);
          graphics.drawImage(fontImage, x - 79, cursorY - 12, 20);
        }
        graphics.setClip(menuX + itemWidth, cursorY, 4, 4);
        graphics.drawImage(fontImage, (menuX + itemWidth) - 84, cursorY - 12, 20);
      }
      // Leaves a 2-px gap between items: for a one-line item at menuY 100, the top border fills 96
      // to 99, text 100 to 107 and the bottom border 108 to 111, and the next top border starts at
      // 114.
      menuY = cursorY + 10;
    }
  }

  // Looks up the glyph in the font sheet; mode 0 only measures, mode 1 also draws and advances the cursor.
  private void drawChar(Graphics graphics, String s, int mode) {
    // Strings missing from the table below, such as uppercase letters or ';', keep advance 0 and
    // source (-10, -10), so they measure as zero width and draw nothing. Each test compares a
    // different string, so at most one branch matches.
    int srcX = -10;
    int srcY = -10;
    charAdvance = 0;
    if (s.equals("а")) {
      srcX = 0;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("б")) {
      srcX = 5;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("в")) {
      srcX = 10;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("г")) {
      srcX = 15;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("д")) {
      srcX = 20;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("е")) {
      srcX = 26;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("ж")) {
      srcX = 31;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("з")) {
      srcX = 37;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("и")) {
      srcX = 42;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("й")) {
      srcX = 47;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("к")) {
      srcX = 53;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("л")) {
      srcX = 58;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("м")) {
      srcX = 63;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("н")) {
      srcX = 69;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("о")) {
      srcX = 74;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("п")) {
      srcX = 79;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("р")) {
      srcX = 84;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("с")) {
      srcX = 89;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("т")) {
      srcX = 94;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("у")) {
      srcX = 100;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("ф")) {
      srcX = 105;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("х")) {
      srcX = 111;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("ц")) {
      srcX = 116;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("ч")) {
      srcX = 122;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("ш")) {
      srcX = 127;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("щ")) {
      srcX = 133;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("ъ")) {
      srcX = 139;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("ы")) {
      srcX = 145;
      srcY = 0;
      charAdvance = 7;
    }
    if (s.equals("ь")) {
      srcX = 152;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("э")) {
      srcX = 157;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("ю")) {
      srcX = 162;
      srcY = 0;
      charAdvance = 6;
    }
    if (s.equals("я")) {
      srcX = 168;
      srcY = 0;
      charAdvance = 5;
    }
    if (s.equals("1")) {
      srcX = 0;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("2")) {
      srcX = 5;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("3")) {
      srcX = 10;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("4")) {
      srcX = 15;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("5")) {
      srcX = 20;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("6")) {
      srcX = 25;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("7")) {
      srcX = 30;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("8")) {
      srcX = 35;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("9")) {
      srcX = 40;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("0")) {
      srcX = 45;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals(".")) {
      srcX = 50;
      srcY = 8;
      charAdvance = 2;
    }
    if (s.equals(",")) {
      srcX = 52;
      srcY = 8;
      charAdvance = 3;
    }
    if (s.equals("'")) {
      srcX = 55;
      srcY = 8;
      charAdvance = 4;
    }
    if (s.equals("-")) {
      srcX = 59;
      srcY = 8;
      charAdvance = 3;
    }
    if (s.equals("$")) {
      srcX = 62;
      srcY = 8;
      charAdvance = 6;
    }
    if (s.equals(":")) {
      srcX = 89;
      srcY = 8;
      charAdvance = 2;
    }
    if (s.equals(")")) {
      srcX = 91;
      srcY = 8;
      charAdvance = 3;
    }
    if (s.equals("(")) {
      srcX = 94;
      srcY = 8;
      charAdvance = 3;
    }
    if (s.equals("?")) {
      srcX = 97;
      srcY = 8;
      charAdvance = 5;
    }
    if (s.equals("!")) {
      srcX = 102;
      srcY = 8;
      charAdvance = 2;
    }
    // A space gets 4 px of advance. With source (-10, -10) the sheet lands 10 px right of and
    // below the 4-px clip, so nothing is painted.
    if (s.equals(" ")) {
      srcX = -10;
      srcY = -10;
      charAdvance = 4;
    }
    if (mode == 1) {
      // Glyphs are drawn only inside an 80-px band from 20 px above centre to 60 px below it (84
      // to 163 when the screen is 208 tall). Outside that band they are drawn only while a shop
      // dialog (3 to 7) or a pop-up is open.
      if (cursorY >= screenHeight / 2 - 20 & cursorY < screenHeight / 2 + 60) {
        graphics.setClip(cursorX, cursorY, charAdvance, 8);
        // Glyphs come from fontImage: row y=0 holds lowercase Cyrillic letters, row y=8 holds
        // digits and punctuation, and each glyph is 8 px tall.
        graphics.drawImage(fontImage, cursorX - srcX, cursorY - srcY, 20);
      } else if ((dialogKind >= 3 & dialogKind < 8) | popupKind != 0) {
        graphics.setClip(cursorX, cursorY, charAdvance, 8);
        graphics.drawImage(fontImage, cursorX - srcX, cursorY - srcY, 20);
      }
      // The cursor advances even when a glyph was not drawn, so line breaks and wrapping come out
      // the same whether or not a line is visible.
      cursorX += charAdvance;
      // ';' starts a new line
      if (s.equals(";")) {
        cursorY += 8;
        cursorX = menuX;
      }
    }
  }

  public Canvas canvas;
  private Image logoImage;
  private Image panelImage;
  private Image fontImage;
  private Image iconImage;
  public boolean running;
  public int screenWidth;
  public int screenHeight;
  /**
   * menuX and menuY hold the text origin and left margin; drawPanel kind 8 and drawMenu overwrite
   * them, and run resets them each frame after loading.
   */
  public int menuX;
  public int menuY;
  /**
   * Loading step counter, from 0 up to 20; values up to 10 show the loading screen.
   */
  public int stage;
  /**
   * Percent loaded, from 0 to 100, also used directly as the bar fill width in pixels.
   */
  public int progress;
  public int gameState;
  public int frameDelay;
  /**
   * Only the value 1 makes stage 9 start the music.
   */
  public int soundOn;
  /**
   * 1-based row index: it chooses the highlighted row in paint and the dialog kind in run.
   */
  public int selection;
  public int cursorX;
  public int cursorY;
  /**
   * Set by every drawChar call; the width of the last looked-up glyph, summed by the word
   * measuring loops.
   */
  public int charAdvance;
  /**
   * 0 means no panel; 1 to 8 choose a drawPanel layout, and 3 to 7 also bring up the purse panel.
   */
  public int dialogKind;
  public int selectedIndex;
  public int itemCount;
  /**
   * 0 means no pop-up; 1 to 3 choose a drawMenu layout.
   */
  public int popupKind;
  /**
   * The shop panels check these five slots for values 2 to 5 to show the bought status.
   */
  public int purchased[] = new int[5];
  public int coins;
  /**
   * Stays null until stage 9, and also if creating the player fails.
   */
  public Player musicPlayer;

}
