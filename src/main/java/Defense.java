/*
 * Runs a MIDlet game shell with three screens: a splash canvas, a menu canvas that drives a
 * GameScreen, and a play canvas that drives a GameCanvas. Progress lives in the outer class's
 * level, gold, sound and purchased fields, which the screens share. A key release on the splash
 * loads the saved record into those fields and builds the menu. Menu FIRE actions switch to play,
 * and the play canvas's menu command or FIRE in state 100 builds a fresh menu. Each canvas copies
 * the shared fields into its engine, starts the engine on its own thread, and forwards paint and
 * key events by setting the engine's public fields. Saving encodes the fields as a fixed-width
 * digit string that replaces the record store's contents.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet owns the display, the open record store and the progress fields; the inner canvases
 * read and write these fields directly instead of passing them around.
 */
public class Defense extends MIDlet {
    
    /**
     * Set in startApp and used by every screen switch, so no canvas may call setCurrent before
     * startApp has run.
     */
    private Display display;
    private PlayCanvas playCanvas;
    private Canvas startCanvas; // splash screen
    /**
     * 1 means music on and 0 means off; it is saved as the third field and copied into each engine
     * as soundOn.
     */
    public int sound = 0;
    public int level;
    public int lev;
    public int tip;
    private MenuCanvas menuCanvas;
    /**
     * The one store shared by loadGame and both saveRecord methods; saveRecord closes and reopens
     * it, so this reference changes after each save.
     */
    private RecordStore sv;
    /**
     * Item ids in the order they were bought, with 0 marking an empty slot; the shop fills it from
     * the front and play copies it into weaponLevels.
     */
    public int[] purchased = new int[5];
    /**
     * The gameState given to each new MenuCanvas engine: 1 right after the splash, then 2 once the
     * first key release on the menu has run.
     */
    public int menuState;
    public int gold;
    /**
     * Gold as it stood when play last began, so that restarting a level returns the score to it
     * rather than keeping coins earned in the failed attempt.
     */
    public int gold_old;
    public Player player;
    /**
     * Opens the store, creating it if absent, and sets defaults that stay in force until loadGame
     * runs on the first splash key release; a RecordStoreException here prevents the MIDlet from
     * being constructed.
     */
    public Defense() throws RecordStoreException {
        sv = RecordStore.openRecordStore("saving2", true);
        level = 1;
        sound = 1;
        gold = 0;
       
    }
    
    
    // показать заставку
    public void startApp() {
        display = Display.getDisplay(this);
        
       
     
        // An anonymous splash canvas; its instance initializer switches to full screen before
        // reading the size, so width and height are the full-screen values.
        startCanvas = new Canvas() {
            private int width, height;
             private Image zast;
             {
                setFullScreenMode(true);
                width = getWidth();
                height = getHeight();
                // If the image fails to load, the error is only printed and zast stays null.
                try {zast = Image.createImage("/zast.png");}
                catch (IOException e) {System.out.println(e.getMessage());}
            }
             
             // Any key release on the splash screen loads the save and builds the menu; menuState 1
             // makes the menu's first keyReleased switch it to state 2.
             public final void keyReleased( int keyCode ) { 
                    menuState=1;
                    loadGame();
                    menuCanvas = new MenuCanvas();
                    display.setCurrent(menuCanvas); 
             }
            public final void paint(Graphics g) {
                
                 // Some devices report a larger height after full-screen mode takes effect, so
                 // paint keeps the larger value and fills the whole screen.
                 if (height < getHeight()) {
                    height = getHeight();
                  
                }
                 g.setColor(255,255,255);
                 g.fillRect(0, 0, width, height);
        g.drawImage(zast,width/2 ,height/2,Graphics.HCENTER|Graphics.VCENTER );
            }
                // загрузка сохранения из RecordStore
             private void loadGame() {
        
               
                String s = "";
                try {

                    RecordEnumeration en;
             
                    // A null filter and comparator enumerate every record, and keepUpdated false
                    // fixes the set at this moment.
                    if ((en = sv.enumerateRecords(null, null, false)).numRecords()
                            > 0) {
                      
                        int id = 0;
                        // Each record is read in turn and s keeps the last one read; saveRecord
                        // leaves a single record, so normally only one is found.
                        while (en.hasNextElement()) {
                            
                            id = en.nextRecordId();
                            byte[] bytes = sv.getRecord(id);
                             ByteArrayInputStream bin =
                            new ByteArrayInputStream(bytes);
                            DataInputStream din = new DataInputStream(bin);
                            
                            try {
                            s = din.readUTF();
                            } catch( IOException e ) {
                            e.printStackTrace();
                            }
                            
                        }
                     
                    }
                    // en is always assigned inside the if condition, so destroy runs whether or
                    // not records were found, unless an exception was thrown first.
                    en.destroy();
                  
                } catch (RecordStoreException ex) {
                  
                }
                 // s is still empty when the store has no records or readUTF failed, and then the
                 // defaults below apply.
                 if(s.length()>0)
                {
                    // The save string is fixed-width zero-padded digits: 3 for level, 6 for gold,
                    // 3 for sound, then 3 for each of the five purchased slots, 27 characters in
                    // all. Example: level 4, gold 1500, sound on, purchased {1,2,0,0,0} is
                    // "004001500001001002000000000". A shorter string throws
                    // StringIndexOutOfBoundsException here.
                    level = Integer.parseInt(s.substring(0,3));
                    gold = Integer.parseInt(s.substring(3,9));
                    sound = Integer.parseInt(s.substring(9,12));
                    purchased[0] = Integer.parseInt(s.substring(12,15));
                    purchased[1]  = Integer.parseInt(s.substring(15,18));
                    purchased[2] = Integer.parseInt(s.substring(18,21));
                    purchased[3] = Integer.parseInt(s.substring(21,24));
                    purchased[4] = Integer.parseInt(s.substring(24,27));
                }
                else
                {
                    // These defaults match those of the constructor and the new-game branch of the
                    // play popup.
                    level=1;
                    gold = 0;
                    sound = 1;
                    // purchased[0] starts at 1 so the player always owns the first item, which
                    // costs 0 in the shop.
                    purchased[0] = 1;
                    purchased[1] = 0;
                    purchased[2] = 0;
                    purchased[3] = 0;
                    purchased[4] = 0;
                }

  
            }
        };
    
        display.setCurrent(startCanvas);
        
    }
    
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    // наш MenuCanvas для меню в игре
    public final class MenuCanvas extends Canvas {
        /**
         * width is fixed at construction; height may grow in paint.
         */
        private int width, height;
        /**
         * GameScreen runs on its own thread and draws the menu; this canvas only changes its
         * public fields, such as gameState, selection, selectedIndex, menuY, popupKind and coins.
         */
        public GameScreen engine;//класс в котором происходит все что в меню в игре
        
        /**
         * The engine gets the current sound and gold and starts in menuState, so a menu built
         * after play opens directly in state 2 while the first one starts in state 1.
         */
        public MenuCanvas() {
            super();
            setFullScreenMode(true);
            width = getWidth();
            height = getHeight();
            engine = new GameScreen(this);
            engine.soundOn=sound;
            engine.gameState=menuState;
            
            engine.screenWidth = width;
            engine.screenHeight = height;
            engine.coins = gold;
            // The engine's loop runs on this new thread while key events arrive on the UI thread,
            // and both touch the same engine fields.
            new Thread(engine).start();
        }
        
        /**
         * Same height-growth check as the splash, also pushed to the engine so it lays out against
         * the current height.
         */
        public final void paint(Graphics g) {
            if (height < getHeight()) {
                 height = getHeight();
          engine.screenHeight = height;
            }
            engine.paint(g);           
        }
        
        public final void keyPressed(int keyCode) {
            
	    // Every case tests gameState with separate ifs, so each key applies only the branch for
	    // the current state; the states are 2 main menu, 3 and 4 scrolling dialogs, 5 sound popup,
	    // 6 shop list, 7 play popup and 8 shop item popup.
	    switch (getGameAction(keyCode)) {
                case DOWN: 
                   
                    if(engine.gameState==2)
                    {
                        // Main menu entries run 1 to 6 and wrap: DOWN from 6 gives 1.
                        engine.selection++;
                        if(engine.selection>6)
                        {
                            engine.selection=1;
                        }
                    }
                    if(engine.gameState==3)
                    {
                        // Dialogs 3 and 4 move in 70-pixel steps between two stops, height/2-20
                        // and 70 below it. Example: with height 320 the top stop is 140; DOWN
                        // gives 70, and a second DOWN gives 0, which is clamped back to 70.
                        engine.menuY-=70;
                         if(engine.menuY<height/2-20-70)
                         engine.menuY = height/2-20-70;
                    }
             
                    if(engine.gameState==4)
                    {
                        engine.menuY-=70;
                         if(engine.menuY<height/2-20-70)
                         engine.menuY = height/2-20-70;
                    }
                    if(engine.gameState==5||engine.gameState==8)
                    {
                        // Popups in states 5, 7 and 8 all have three choices, 1 to 3, wrapping.
                        engine.selectedIndex++;
                        if(engine.selectedIndex>3)
                        {
                            engine.selectedIndex=1;
                        }
                    }
                    if(engine.gameState==6)
                    {
                        // The shop list has five items, matching the five prices and the five
                        // purchased slots.
                        engine.selection++;
                        if(engine.selection>5)
                        {
                            engine.selection=1;
                        }
                    }
                    if(engine.gameState==7)
                    {
                        engine.selectedIndex++;
                        if(engine.selectedIndex>3)
                        {
                            engine.selectedIndex=1;
                        }
                    }
                break;
                 case UP: 
                     if(engine.gameState==2)
                    {
                        engine.selection--;
                        if(engine.selection<1)
                        {
                            engine.selection=6;
                        }
                    }
                    if(engine.gameState==3)
                    {
                        engine.menuY+=70;
                         // UP is clamped at the top stop, height/2-20, where FIRE in state 2
                         // places menuY on opening the dialog.
                         if(engine.menuY>height/2-20)
                         engine.menuY = height/2-20;
                    }
             
                    if(engine.gameState==4)
                    {
                        engine.menuY+=70;
                         if(engine.menuY>height/2-20)
                         engine.menuY = height/2-20;
                    }
                    if(engine.gameState==5||engine.gameState==8)
                    {
                        engine.selectedIndex--;
                        if(engine.selectedIndex<1)
                        {
                            engine.selectedIndex=3;
                        }
                    }
                    if(engine.gameState==6)
                    {
                        engine.selection--;
                        if(engine.selection<1)
                        {
                            engine.selection=5;
                        }
                    }
                     if(engine.gameState==7)
                    {
                        engine.selectedIndex--;
                        if(engine.selectedIndex<1)
                        {
                            engine.selectedIndex=3;
                        }
                    }
                break;
                   
                // FIRE confirms the current choice.
                case FIRE: 
                    // In the sound popup, choice 1 turns music on and restarts it from the
                    // beginning, choice 2 turns it off, and choice 3 only closes the popup; both
                    // changes are saved at once.
                    if(engine.gameState==5){

                        if(engine.selectedIndex==1)
                        {
                            sound = 1;
                            engine.soundOn = 1;
                            saveProgress();
                                 // Player errors, including a player that is not set, are
                                 // swallowed, so a failed restart leaves the sound setting saved
                                 // anyway.
                                 try {
                            engine.musicPlayer.stop();
                            engine.musicPlayer.setMediaTime(0);
                                engine.musicPlayer.start();
                    
           
			} catch (Exception ex) {}	 
                            
                        }
                            if(engine.selectedIndex==2)
                        {
                            sound = 0;
                            engine.soundOn = 0;
                            saveProgress();
                            try {
		
			engine.musicPlayer.stop();
			} catch (Exception ex) {} 
                            
                        }
                        engine.gameState =2;
                        engine.popupKind = 0;
                    }
                    else if(engine.gameState==6)
                    {
                        // FIRE on a shop item opens its popup with three choices, which state 8
                        // handles as buy, next item and back to menu; selection keeps the chosen
                        // item.
                        engine.gameState = 8;
                        engine.selectedIndex=1;
                        engine.popupKind = 2;
                        engine.itemCount=3;
                    }
                     else if(engine.gameState==7)
                    {
                        
                        // Choice 1 continues from saved progress. gold_old records the gold before
                        // play so a restart can return to it, and running=false asks the menu
                        // engine's thread to stop before PlayCanvas starts its own.
                        if(engine.selectedIndex==1)
                        {
                              try {
		
			engine.musicPlayer.stop();
			} catch (Exception ex) {}
                              gold_old = gold;
                            engine.running=false;
                            playCanvas = new PlayCanvas();
		    display.setCurrent(playCanvas);
                        }
                        if(engine.selectedIndex==2)
                        {
                             try {
			engine.musicPlayer.stop();
			} catch (Exception ex) {}
                            // Choice 2 resets progress only in memory; the reset is written to the
                            // store only when play next saves, at the end of a level.
                            level = 1;
             purchased[0] = 1;
             gold = 0;  
             gold_old = 0;
             purchased[1] = 0;
             purchased[2] = 0;
             purchased[3] = 0;
             purchased[4] = 0;
                              engine.running=false;
                              playCanvas = new PlayCanvas();
		    display.setCurrent(playCanvas);
                        }
                        if(engine.selectedIndex==3)
                        {
                            engine.popupKind = 0;
                            engine.gameState = 2;
                            
                        }
                    }
                    
                      else if(engine.gameState==3)
                    {
                   // Both dialogs close the same way; menuY and menuX stay as left and are reset
                   // when the dialog is opened again.
                   engine.gameState = 2;
                    engine.dialogKind = 0;
                    }
                     else if(engine.gameState==4)
                    {
                   engine.gameState = 2;
                    engine.dialogKind = 0;
                    }
                    else if(engine.gameState==8)
                    {//покупка
                       // Buying deducts the price, records the item in both this class and the
                       // engine, returns to the shop list and saves. An owned item, or one the
                       // player cannot afford, leaves everything unchanged and keeps the popup
                       // open.
                       if(engine.selectedIndex==1)
                        {
                            // An item already held in any purchased slot cannot be bought again.
                            boolean owned = false;
                            for(int i=0;i<=4;i++)
                            {
                                if(purchased[i] == engine.selection)
                                {
                                    owned = true;
                                }
                            }
                            // Prices by item: 1 is 0, 2 is 1000, 3 is 1500, 4 is 2000 and 5 is
                            // 2500. Example: with 1600 gold and item 3 unowned, gold drops to 100
                            // and 3 goes into the next free slot.
                            int price = 0;
                            if(engine.selection==1)
                            {
                                price = 0;
                            }
                             if(engine.selection==2)
                            {
                                price = 1000;
                            }
                             if(engine.selection==3)
                            {
                                price = 1500;
                            }
                             if(engine.selection==4)
                            {
                                price = 2000;
                            }
                             if(engine.selection==5)
                            {
                                price = 2500;
                            }
                            // Because & is used instead of &&, both sides are evaluated; for
                            // booleans the result is the same.
                            if(owned==false&gold>=price)
                            {
                                gold-=price;
                                engine.coins = gold;
                                // Owned items fill purchased from the front, so the count of
                                // nonzero slots is the index of the next free one; with five items
                                // and five slots, every item fits once.
                                int count = 0;
                                for(int i=0;i<=4;i++)
                                {
                                    if(purchased[i]!=0)
                                       count++;
                                }
                                purchased[count] = engine.selection;
                                // The engine's own purchased copy is updated too, so the shop list
                                // can show the item as owned without being reloaded.
                                engine.purchased[count] = engine.selection; 
                                engine.gameState = 6;
                                engine.popupKind = 0;
                                saveProgress();
                            }
                            
                        }
                        if(engine.selectedIndex==2)
                        {
                            // Next item moves to the following shop entry, wrapping 5 to 1, and
                            // returns to the list.
                            engine.selection++;
                            if(engine.selection>5)
                            {
                                engine.selection=1;
                            }
                            engine.gameState = 6;
                            engine.popupKind = 0;
                            
                        }
                        if(engine.selectedIndex==3)
                        {
                            
                            engine.gameState = 2;
                            engine.popupKind = 0;
                            engine.dialogKind=0;
                            
                        }
                    }
                    else if(engine.gameState==2)
                    {
                           if(engine.selection == 1)
                        {
                            // Main menu choices: 1 play popup, 2 shop, 3 sound popup, 4 and 5
                            // scrolling dialogs, 6 exit.
                            engine.gameState = 7;
                            engine.selectedIndex=1;
                            engine.popupKind = 3;
                            engine.itemCount=3;
                      
               
                        }
                            if(engine.selection == 2)
                        {
                
                            engine.gameState = 6;
                            engine.selection=1;
                            // The shop reads ownership from the engine's copy, so it is refreshed
                            // from the shared array each time the shop opens.
                            for(int i=0;i<=4;i++)
                            {
                            engine.purchased[i] = purchased[i];
                            }
                        }
                         if(engine.selection == 3)
                        {
                            engine.gameState = 5;
                            engine.selectedIndex=1;
                            engine.popupKind = 1;
                            engine.itemCount=3;
                      
               
                        }
                         if(engine.selection == 4)
                        {
                            engine.gameState = 4;
                             engine.dialogKind=2;
                            // The scrolling dialogs start at the top stop, centred 50 pixels left
                            // of the middle.
                            engine.menuX = width/2-50;
         engine.menuY =  height/2-20;

                        }
                         if(engine.selection == 5)
                        {
                            engine.gameState = 3;
                             engine.dialogKind=1;
                            engine.menuX =  width/2-50;
         engine.menuY =  height/2-20;

                        }
                           if(engine.selection ==6)
                        {
                           
                                   // destroyApp calls notifyDestroyed at once; the music stop
                                   // after it runs only while the MIDlet is being torn down.
                                   destroyApp(true);
                              try {
		
			engine.musicPlayer.stop();
			} catch (Exception ex) {}	
                        }
                       
                           
                    }
                   
                   
    break;
                 
	}

        }
        
        /**
         * Only the first key release after the splash does anything: it moves the engine from
         * state 1 to the main menu with entry 1 selected. Because menuState then stays 2, this
         * never fires again.
         */
        public final void keyReleased(int keyCode) {
            if(menuState==1)
            {
            menuState=2;
            engine.gameState=2;
            engine.selection = 1;
            }
           
        }
        /**
         * Each value is converted to decimal and left-padded with zeros to its field width: 3 for
         * level, 6 for gold, 3 for sound and 3 for each purchased slot. Padding only adds digits,
         * so the layout assumes level and slot values stay below 1000 and gold below 1000000.
         * PlayCanvas has its own copy of this method, and a format change has to match in both
         * copies and in loadGame.
         */
        private void saveProgress() {
        
      String s = "";
      String s2 = Integer.toString(level);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
       s = s + s2;
        s2 = Integer.toString(gold);
         while(s2.length()<6)
      {
          s2 = "0"+s2;
      }
         s = s + s2;
     
         s2 = Integer.toString(sound);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;
       
       
     s2 = Integer.toString(purchased[0]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;

         s2 = Integer.toString(purchased[1]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;

          s2 = Integer.toString(purchased[2]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;

               s2 = Integer.toString(purchased[3]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;

             s2 = Integer.toString(purchased[4]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;
        saveRecord(s);
        
    }
  
  
    /**
     * Replaces the store's contents with one record holding s, so loadGame finds exactly that
     * record.
     */
    private void saveRecord(String s) 
  {
   

               try {
            // The store must be closed before deleteRecordStore will remove it; reopening with
            // create true then gives an empty store.
            sv.closeRecordStore();
            RecordStore.deleteRecordStore("saving2");
            sv = RecordStore.openRecordStore("saving2", true);
        } catch (RecordStoreException ex) {
        }
     
        try {

            RecordEnumeration en = sv.enumerateRecords(null, null, false);

           // Any records still present, for example when the delete above failed, are removed one
           // by one so the new record is the only one left.
           while (en.hasNextElement()) {

                       
                            int id = en.nextRecordId();
                            System.out.println("Record id = " + id);
                            sv.deleteRecord(id);
                        

                    }

                  
        } catch (RecordStoreException ex) {
            
          
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

       DataOutputStream dout = new DataOutputStream(bout);

       try {
      // writeUTF writes a two-byte length followed by the encoded characters, which is the form
      // readUTF in loadGame expects.
      dout.writeUTF(s);
    } catch( IOException e ) {
      e.printStackTrace();
    }

        
        try {
             // Store errors are swallowed here, so a failed save is silent and the previous
             // in-memory values remain the only copy.
             int id = sv.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
            System.out.println("Record id = " + id);

           
        } catch (RecordStoreException ex) {
          
        }
    }
    }
    
    // PlayCanvas для игры
    final class PlayCanvas extends Canvas implements CommandListener {
        /**
         * The two soft commands give leaving for the menu and restarting the level, alongside the
         * key handling below.
         */
        private Command menuCommand, restartCommand;
        /**
         * GameCanvas runs play on its own thread; this canvas seeds it from the shared progress
         * and later reads its score and gameState back.
         */
        public GameCanvas state;
        private int width, height;
        public PlayCanvas() {
            super();
            setFullScreenMode(true);
            width = getWidth();
            height = getHeight();
            menuCommand = new Command("В меню", Command.SCREEN, 1);
            restartCommand = new Command("Сначала", Command.SCREEN, 2);
            addCommand( menuCommand );
            addCommand( restartCommand );
            setCommandListener(this);
            // The engine is seeded before its thread starts: weaponLevels receives the purchased
            // ids slot for slot, and score starts at the current gold.
            state = new GameCanvas(this);
            state.soundOn = sound;
      state.level = level;
              state.score = gold;
              state.weaponLevels[0] = purchased[0];
              state.weaponLevels[1] = purchased[1];
              state.weaponLevels[2] = purchased[2];
              state.weaponLevels[3] = purchased[3];
              state.weaponLevels[4] = purchased[4];
            state.width = width;
            state.height = height;
            
            new Thread(state).start();
            
        }
        
        /**
         * Same height-growth check as the other canvases, passed on to the engine's height.
         */
        public final void paint(Graphics g) {
            if (height < getHeight()) {
                 height = getHeight();
                state.height = height;
            }
            state.paint(g);
        }
        
        public final void commandAction( Command c, Displayable d ) {
            if( c == menuCommand ) {//вернуться в меню
                // Only in state 100 is the level result kept: gold takes the score and the level
                // advances before saving. Leaving from any other state discards coins earned in
                // the level, because gold was never changed.
                if(state.gameState == 100)
                {
                    gold = state.score;
                    level +=1;
                    saveProgress();
                }
               
           
                     // The play thread is told to stop before the menu is built, and the MIDI
                     // player is stopped only when sound is on.
                     state.running=false;
      menuCanvas = new MenuCanvas();
	    display.setCurrent(menuCanvas);
      if(sound == 1){
       try {
		
			state.midiPlayer.stop();
			} catch (Exception ex) {}
      }
        }
         if( c == restartCommand ) { 
         // Restart returns the score to the gold held when play began, restarts the level, and
         // sets gameState 0; progress is not saved.
         state.score = gold_old;
                   
                    state.startLevel();
                   state.gameState = 0;
        }
        }
        /**
         * Same encoding as the menu's saveProgress, run after level and gold have been updated
         * from a finished level.
         */
        private void saveProgress() {
        
      String s = "";
      String s2 = Integer.toString(level);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
       s = s + s2;
        s2 = Integer.toString(gold);
         while(s2.length()<6)
      {
          s2 = "0"+s2;
      }
         s = s + s2;
     
         s2 = Integer.toString(sound);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;
         
       
     s2 = Integer.toString(purchased[0]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;

         s2 = Integer.toString(purchased[1]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;

          s2 = Integer.toString(purchased[2]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;

               s2 = Integer.toString(purchased[3]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;

             s2 = Integer.toString(purchased[4]);
         while(s2.length()<3)
      {
          s2 = "0"+s2;
      }
         s = s + s2;
       
        saveRecord(s);
        
    }
        
        /**
         * Same replace-the-store sequence as the menu's saveRecord, run on the shared sv field.
         */
        private void saveRecord(String s) {
         try {
            sv.closeRecordStore();
            RecordStore.deleteRecordStore("saving2");
            sv = RecordStore.openRecordStore("saving2", true);
        } catch (RecordStoreException ex) {
        }
        // удаление
        try {

            RecordEnumeration en = sv.enumerateRecords(null, null, false);
                    

                  while (en.hasNextElement()) {

                       
                            int id = en.nextRecordId();
                            System.out.println("Record id = " + id);
                            sv.deleteRecord(id);
                        

                    }

                  
        } catch (RecordStoreException ex) {
            
          
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

       DataOutputStream dout = new DataOutputStream(bout);

       try {
      dout.writeUTF(s);
    } catch( IOException e ) {
      e.printStackTrace();
    }
        
        try {
             int id = sv.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
            System.out.println("Record id = " + id);

           
        } catch (RecordStoreException ex) {
          
          
        }
    }
        
        public final void keyPressed(int keyCode) {
            
	    switch (getGameAction(keyCode)) {
       
                case FIRE: 
                   
                  // fireState runs 0 on press to 1, then 1 on release to 2; later changes are left
                  // to the engine. A press sets it only from 0, so holding or repeating a key does
                  // not restart a shot in progress.
                  if (state.fireState == 0) {
		state.fireState = 1;
	    }
                  // FIRE in state 100 finishes the level just as the menu command does: the level
                  // advances, score becomes gold, progress is saved, and a new menu replaces this
                  // canvas.
                  if(state.gameState==100) 
                  {
                    level++;
                      gold = state.score;
                     saveProgress();
                      state.running=false;
      menuCanvas = new MenuCanvas();
	    display.setCurrent(menuCanvas);
                      if(sound == 1){
       try {
		
			state.midiPlayer.stop();
			} catch (Exception ex) {}
      }
                  }
                  // State 10 is treated like restart: the score returns to gold_old and the level
                  // is started again.
                  if(state.gameState == 10) 
                  {
          state.score = gold_old;
          state.startLevel();
                   state.gameState = 0;
                  }
                break;
                case DOWN: 
                  if (state.fireState == 0) {
		state.fireState = 1;
	    }
                break;
                case LEFT: 
                    // Movement takes only the first direction pressed; moveDir is 4 for left and 2
                    // for right, and it is cleared only on release of that same direction.
                    if (state.moveDir == 0) {
		state.moveDir = 4;
                    }
                break;
                case RIGHT: 
                    
                    if (state.moveDir == 0) {
		state.moveDir = 2;
		}
                break;
                
                
   
	}
        // Next weapon: past slot 4, or on reaching an empty slot, it wraps to slot 0. Example:
        // with weaponLevels {1,2,0,0,0}, weapon 1 moves to 2, whose value is 0, so it becomes 0.
        // Slot 0 holds 1 from a new game.
        if( (keyCode ==  KEY_POUND) | (keyCode ==  KEY_NUM9)) // # или 9 — следующее оружие
	{
					state.weapon++;
					if(state.weapon>4){state.weapon=0;}
                    else
			    if(state.weaponLevels[state.weapon]==0)
                    {state.weapon=0;}
				
	}
        // Previous weapon goes down one slot and stops at 0 without wrapping.
        if( (keyCode ==  KEY_STAR) | (keyCode == KEY_NUM7)) // * или 7 — предыдущее оружие
	{   
					state.weapon--;
					if(state.weapon<=0){state.weapon=0;}
				
	}
        
              

        }
        
        /**
         * Releasing DOWN or FIRE moves a pending shot from 1 to 2; releasing a direction clears
         * moveDir only if that direction set it.
         */
        public final void keyReleased( int keyCode ) {
            switch( getGameAction( keyCode ) )
                {
		case DOWN:
			if( state.fireState == 1 )
                    {
				state.fireState = 2;
			}
		break;
		case LEFT:
			if (state.moveDir == 4 )
                {
			state.moveDir = 0;
		}
		break;
		case RIGHT:if (state.moveDir == 2 )
                {
			state.moveDir = 0;
		}
		break;
                case FIRE: 
   

               
	  if( state.fireState == 1 )
                    {
				state.fireState = 2;
			}
	
    break;
	}
            
            
        }
    }
}
