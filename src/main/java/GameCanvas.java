/*
 * Runs a catapult shooting game on a MIDP canvas. run() is the only loop: it loads five images
 * over the first frames while paint() shows a progress bar, and then on each tick it moves the
 * catapult, charges and fires shells, advances grid-cell collapses, enemies, bosses and shells,
 * and decides whether the level is cleared or lost. paint(Graphics) reads the same fields and
 * draws the loading screen, the play field or an end panel. All moving objects live in two fixed
 * pools of 30 Sprite objects, where state 0 marks a free slot, and the 15 by 20 grid holds tile
 * ids and collapse counters. startLevel() must run only after spriteSheet is loaded, since
 * buildBackground() draws from it, and level must be 1 or more so that spawnEnemy() and the
 * spacing check never divide by zero.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Not a Canvas itself: it holds one, drives its repaints from run(), and takes the Graphics to
 * draw on as a parameter of paint() rather than overriding Canvas.paint().
 */
public final class GameCanvas implements Runnable {

    // ── references ───────────────────────────────────────────────────────────
    public  Canvas    canvas;
    private Image     spriteSheet;   // a.png  – tiles, shells, catapult and HUD parts
    private Image     enemyImage;    // b.png  – enemy sprites and explosions
    private Image     digitImage;    // c.png  – score digits
    private Image     fontImage;     // d.png  – damage-number digits
    private Image     titleImage;    // w.png  – game-over / level-cleared panels
    /**
     * Rebuilt by buildBackground() on every startLevel() call. It holds the tiled backdrop, static
     * grid tiles 7 to 13 and the ground strips, so paint() only draws cells 1 to 6 and moving
     * things over it.
     */
    private Image     background;    // pre-rendered background layer

    /**
     * The loop in run() ends after the iteration in which this becomes false.
     */
    public boolean  running;
    /**
     * Milliseconds slept per tick, set to 100 by run().
     */
    private int     frameDelay;
    /**
     * Counts frames from 0 and is capped at 20. Values 1 to 5 load one image each, 9 builds the
     * level and starts music, and 10 completes the bar. Gameplay logic and the play screen start
     * once it exceeds 10.
     */
    private int     loadStep;
    private int     frameCounter;
    /**
     * Screen size in pixels, read by every layout formula but never assigned in this class. Both
     * must hold the canvas size before run() reaches load step 9.
     */
    public  int     width;
    public  int     height;

    // ── player state ─────────────────────────────────────────────────────────
    public int      moveDir;         // 2=right 4=left
    public int      fireState;       // 0=idle 1=charging 2=release
    public int      gameState;       // 1=start 10=dead 20=running 100=cleared
    public int      level;
    /**
     * Loading percentage. paint() uses it directly as the filled width of a 100-pixel bar, so 50
     * fills half.
     */
    public int      loadProgress;
    /**
     * Only the value 1 turns on MIDI loading and playback at load step 9; any other value leaves
     * midiPlayer null.
     */
    public int      soundOn;
    /**
     * Points and ammunition at once. Each enemy or boss hit adds 10, and spawnShot() deducts the
     * cost of shot types 2 to 5, firing only when the score covers it, so this class never makes
     * it negative.
     */
    public int      score;
    /**
     * Kill tally for the level, reset by startLevel(). Each removed kill and each spawned boss
     * adds 10. Boss spawns key on its exact values, and at 800 or more spawnEnemy() stops adding
     * enemies so the level can empty out.
     */
    public int      bonus;
    /**
     * Starts at 120 per level. Each enemy reaching the ground line and each boss shell landing
     * takes 10, and run() switches to the game-over state once it is 0 or below.
     */
    public int      health;
    /**
     * Charge from 0 to 12, one unit per tick while fireState is 1. spawnShot() turns it into the
     * shell's travel distance and arc height, and paint() turns it into the power bar and the
     * image drawn on top of the catapult.
     */
    public int      power;
    /**
     * Index into weaponLevels, set to 0 by startLevel(). The entry it picks is the shot type
     * passed to spawnShot() and drawn as the HUD weapon icon.
     */
    public int      weapon;
    /**
     * Catapult centre x in pixels, kept between 12 and width - 16 by the movement code; new player
     * shells start at this x.
     */
    public int      playerX;
    /**
     * Highest column and row indices that paint() and hitAt() visit. startLevel() derives them
     * from the screen size and caps them to the grid bounds 14 and 19.
     */
    public int      maxCol, maxRow;
    /**
     * Cap on live enemies, bosses included, set per level in startLevel(). It also divides the
     * free height to give the vertical gap that triggers the next spawn.
     */
    public int      maxEnemies;

    /**
     * Maps a weapon slot to a shot type from 1 to 5. spawnShot() prices the shot by that type and
     * hitAt() picks its damage range by it.
     */
    public int[]    weaponLevels = new int[5];

    /**
     * State codes: 1 to 5 is a rising player shell of that type, 10 to 50 is its explosion (type
     * times 10, and 30 also for a landed boss shell), 100 is a falling boss shell, and 0 is a free
     * slot.
     */
    public Sprite[] shots;           // [0-29] player bullets + enemy bullets
    public Sprite[] enemies;         // [0-29] enemy objects

    public int      lastX;           // x of the last spawned enemy
    /**
     * Cell values: 0 is empty, 1 to 6 are drawn each frame by paint() with 4 to 6 breakable, and 7
     * to 13 are baked into background. The ranges 50 to 57, 60 to 67 and 70 to 77 are collapse
     * counters that run() advances and clears.
     */
    public int[][]  grid = new int[15][20]; // [col][row]

    /**
     * Used by spawnEnemy(); hitAt() and spawnBoss() create their own Random on each call instead.
     */
    public Random   random = new Random();
    /**
     * Created only when soundOn is 1 at load step 9; it stays null if sound is off or creation
     * fails.
     */
    public Player   midiPlayer;

    // =========================================================================
    // Constructor
    // =========================================================================
    public GameCanvas(Canvas canvas) {
        // Every slot of both pools gets its own Sprite up front. All loops over 0 to 29 can
        // therefore read state without null checks, and slots are reused by resetting fields
        // rather than by allocating.
        this.canvas  = canvas;
        this.shots   = new Sprite[30];
        this.shots[0] = new Sprite(); this.shots[1] = new Sprite();
        this.shots[2] = new Sprite(); this.shots[3] = new Sprite();
        this.shots[4] = new Sprite(); this.shots[5] = new Sprite();
        this.shots[6] = new Sprite(); this.shots[7] = new Sprite();
        this.shots[8] = new Sprite(); this.shots[9] = new Sprite();
        this.shots[10]= new Sprite(); this.shots[11]= new Sprite();
        this.shots[12]= new Sprite(); this.shots[13]= new Sprite();
        this.shots[14]= new Sprite(); this.shots[15]= new Sprite();
        this.shots[16]= new Sprite(); this.shots[17]= new Sprite();
        this.shots[18]= new Sprite(); this.shots[19]= new Sprite();
        this.shots[20]= new Sprite(); this.shots[21]= new Sprite();
        this.shots[22]= new Sprite(); this.shots[23]= new Sprite();
        this.shots[24]= new Sprite(); this.shots[25]= new Sprite();
        this.shots[26]= new Sprite(); this.shots[27]= new Sprite();
        this.shots[28]= new Sprite(); this.shots[29]= new Sprite();
        this.enemies = new Sprite[30];
        this.enemies[0] = new Sprite(); this.enemies[1] = new Sprite();
        this.enemies[2] = new Sprite(); this.enemies[3] = new Sprite();
        this.enemies[4] = new Sprite(); this.enemies[5] = new Sprite();
        this.enemies[6] = new Sprite(); this.enemies[7] = new Sprite();
        this.enemies[8] = new Sprite(); this.enemies[9] = new Sprite();
        this.enemies[10] = new Sprite(); this.enemies[11] = new Sprite();
        this.enemies[12] = new Sprite(); this.enemies[13] = new Sprite();
        this.enemies[14] = new Sprite(); this.enemies[15] = new Sprite();
        this.enemies[16] = new Sprite(); this.enemies[17] = new Sprite();
        this.enemies[18] = new Sprite(); this.enemies[19] = new Sprite();
        this.enemies[20] = new Sprite(); this.enemies[21] = new Sprite();
        this.enemies[22] = new Sprite(); this.enemies[23] = new Sprite();
        this.enemies[24] = new Sprite(); this.enemies[25] = new Sprite();
        this.enemies[26] = new Sprite(); this.enemies[27] = new Sprite();
        this.enemies[28] = new Sprite(); this.enemies[29] = new Sprite();
    }

    // =========================================================================
    // Main run loop
    // =========================================================================
    public final void run() {
        // The loop body below runs once per frame: load or update, then paint, then sleep.
        running    = true;
        // One tick takes at least 100 ms. Every per-tick speed below is tied to this rate: 16 px
        // catapult moves, 8 px shell steps and the 12-step charge.
        frameDelay = 100;
        // State 1 makes the first gameplay tick call startLevel() again and switch to 20, so the
        // level set up at load step 9 is rebuilt once loading ends.
        gameState  = 1;

        while (running) {
            // Image loading can throw IOException. The catch prints the message and the loop goes
            // on, leaving that image field unset.
            try {
                // -- resource loading steps (one per frame) --
                if (loadStep == 1) { spriteSheet = Image.createImage("/a.png"); loadProgress = 10; }
                // Each load step fires on its own pass because loadStep rises by one at the end of
                // every iteration. This gives paint() a chance to redraw the bar between images.
                if (loadStep == 2) { digitImage  = Image.createImage("/c.png"); loadProgress = 20; }
                if (loadStep == 3) { enemyImage  = Image.createImage("/b.png"); loadProgress = 30; }
                if (loadStep == 4) { fontImage   = Image.createImage("/d.png"); loadProgress = 40; }
                if (loadStep == 5) { titleImage  = Image.createImage("/w.png"); loadProgress = 50; }

                // Steps 6 to 8 load nothing and leave the bar at 50. Step 9 comes after all five
                // images so that buildBackground(), called through startLevel(), can draw from
                // spriteSheet.
                if (loadStep == 9) {
                    startLevel();
                    loadProgress = 90;
                    // load midi if sound enabled
                    if (soundOn == 1) {
                        try {
                            // The MIDI data comes from the b.res resource. MediaException and
                            // IOException are swallowed, so a missing or bad file only means
                            // silence.
                            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/b.res"), "audio/midi");
                            // A loop count of -1 repeats the tune without end.
                            midiPlayer.setLoopCount(-1);
                            // realize() and prefetch() acquire the player's resources now, so
                            // start() below begins with little delay.
                            midiPlayer.realize();
                            midiPlayer.prefetch();
                        } catch (MediaException me) { /* ignore */ } catch (IOException ioe) { /* ignore */ }
                    }
                    // start playing
                    if (soundOn == 1) {
                        // Stops and rewinds to 0 so playback always begins at the start of the
                        // tune. If creation failed, midiPlayer is null and the resulting exception
                        // is caught and ignored here.
                        try { midiPlayer.stop(); midiPlayer.setMediaTime(0L); midiPlayer.start(); }
                        catch (Exception e) { /* ignore */ }
                    }
                }
                // Step 10 fills the bar. paint() keeps showing the loading screen until loadStep
                // passes 10 on the next increment.
                if (loadStep == 10) loadProgress = 100;

            } catch (IOException ioe) {
                System.out.println(ioe.getMessage());
            }

            // ── game logic (only after loading complete) ──────────────────
            if (loadStep > 10) {

                // start level transition
                if (gameState == 1) {
                    // State 1 lasts only one tick: startLevel() resets the grid, pools and
                    // counters, and state 20 then marks play as running.
                    startLevel();
                    gameState = 20;
                }

                // move player
                if (moveDir == 2) {
                    // Moves one 16-pixel column per tick while held right. The clamp keeps the
                    // 27-pixel catapult image, drawn from playerX - 13, inside the screen; for
                    // example, width 176 gives at most 160.
                    playerX += 16;
                    if (playerX >= width - 16) playerX = width - 16;
                }
                if (moveDir == 4) {
                    // The left clamp at 12 puts the catapult image's left edge at x = -1 at most.
                    playerX -= 16;
                    if (playerX <= 12) playerX = 12;
                }

                // charge fire
                if (fireState == 1) {
                    // Charge grows by one per tick and stops at 12, so a full charge takes 12
                    // ticks, about 1.2 s at the 100 ms delay.
                    power++;
                    if (power >= 12) power = 12;
                }
                // release fire
                if (fireState == 2) {
                    // fireState is reset first so one release fires exactly one shell. power is
                    // cleared afterwards, even when spawnShot() fires nothing because the score is
                    // too low. The last argument of spawnShot() is only used for boss shells.
                    fireState = 0;
                    spawnShot(weaponLevels[weapon], playerX, power, 0);
                    power = 0;
                }

                // ── animate grid cells ────────────────────────────────────
                for (int col = 0; col <= 14; col++) {
                    for (int row = 0; row <= 19; row++) {
                        // Values 20 and above are collapse counters that hitAt() sets to 50, 60 or
                        // 70. Each tick adds one, and the counter is cleared on reaching 58, 68 or
                        // 78. A collapse therefore lasts 8 ticks (for example 70, 71 ... 77, then
                        // 0), and paint() shows each of its four images for two ticks. The loop
                        // covers the whole 15 by 20 array, not just up to maxCol and maxRow.
                        if (grid[col][row] >= 20) {
                            grid[col][row]++;
                            if (grid[col][row] == 78) grid[col][row] = 0;
                            if (grid[col][row] == 68) grid[col][row] = 0;
                            if (grid[col][row] == 58) grid[col][row] = 0;
                        }
                    }
                }

                // ── animate / move enemies ────────────────────────────────
                for (int i = 0; i <= 29; i++) {
                    // States 1 to 4 are regular enemies; frame cycles 0 to 7 for alive and dying
                    // ones alike.
                    if ((enemies[i].state > 0) & (enemies[i].state <= 4) & (enemies[i].frame < 10)) {
                        enemies[i].frame++;
                        if (enemies[i].frame > 7) enemies[i].frame = 0;

                        // A non-zero amount is the damage shown since the last hit. hitAt() resets
                        // frame to 0, so the number stays up for one 8-frame cycle and is cleared
                        // when frame wraps back to 0. An enemy with no health left is removed at
                        // that moment, adds 10 to bonus and is replaced by spawnEnemy().
                        if ((enemies[i].amount != 0) & (enemies[i].frame == 0)) {
                            enemies[i].amount = 0;
                            if (enemies[i].health <= 0) {
                                bonus += 10;
                                enemies[i].state = 0;
                                spawnEnemy();
                            }
                        }
                        // move down fast (state 1 or 3)
                        if (((enemies[i].state == 1) | (enemies[i].state == 3)) &&
                            ((enemies[i].health > 0) & ((enemies[i].frame == 0) | (enemies[i].frame == 4))))
                        { enemies[i].y += 2; }
                        // move down slow (state 2 or 4)
                        if (((enemies[i].state == 2) | (enemies[i].state == 4)) &&
                            ((enemies[i].health > 0) & ((enemies[i].frame == 0) | (enemies[i].frame == 2) |
                             (enemies[i].frame == 4) | (enemies[i].frame == 6))))
                        { enemies[i].y++; }

                        // In the movement above, states 1 and 3 step 2 px on frames 0 and 4, and
                        // states 2 and 4 step 1 px on frames 0, 2, 4 and 6. Both therefore descend
                        // 4 px per 8-tick cycle, in different steps, and an enemy with no health
                        // left stops moving. Reaching height - 45, where the ground strips begin,
                        // removes the enemy, costs 10 health and calls spawnEnemy().
                        if (enemies[i].y >= height - 45) {
                            enemies[i].state = 0;
                            health -= 10;
                            spawnEnemy();
                        }
                    }

                    // boss enemy motion & shooting
                    if (enemies[i].state == 5) {
                        // During descent (above limitY and alive), frame wraps after 3 with no
                        // damage number and after 10 with one, so the number can reach frame 10,
                        // where it is cleared. y grows on frames 0 and 2, which is 2 px per 4-tick
                        // cycle.
                        if ((enemies[i].y < enemies[i].limitY) & (enemies[i].health > 0)) {
                            enemies[i].frame++;
                            if ((enemies[i].frame > 3) & (enemies[i].amount == 0)) enemies[i].frame = 0;
                            if ((enemies[i].frame > 10) & (enemies[i].amount != 0)) enemies[i].frame = 0;
                            if ((enemies[i].frame == 0) | (enemies[i].frame == 2)) enemies[i].y++;
                        } else if ((enemies[i].y >= enemies[i].limitY) & (enemies[i].health > 0)) {
                            // A parked boss counts frame up and fires a shell when frame passes
                            // 80, that is every 81 ticks. hitAt() resets frame to 0 on each hit,
                            // which restarts that count. paint() switches the boss image from
                            // frame 60 on.
                            enemies[i].frame++;
                            if (enemies[i].frame > 80) {
                                spawnShot(100, enemies[i].x, 0, enemies[i].y);
                                enemies[i].frame = 0;
                            }
                        } else if (enemies[i].health <= 0) {
                            // A dead boss cycles frame 0 to 10 so the removal check below can see
                            // 10.
                            enemies[i].frame++;
                            if (enemies[i].frame > 10) enemies[i].frame = 0;
                        }
                        // Unlike a regular enemy, a boss clears its damage number at frame 10 and
                        // is removed then if dead; this adds 10 to bonus but spawns no
                        // replacement.
                        if ((enemies[i].amount != 0) & (enemies[i].frame == 10)) {
                            enemies[i].amount = 0;
                            if (enemies[i].health <= 0) {
                                bonus += 10;
                                enemies[i].state = 0;
                            }
                        }
                    }
                }

                // ── enemy spacing – spawn more if topmost is too far ──────
                int topY = 1000;
                // Finds the highest regular enemy; bosses (state 5) do not count. With none alive,
                // topY stays 1000, so a spawn is attempted on every tick.
                for (int i = 0; i <= 29; i++) {
                    if ((enemies[i].state > 0) & (enemies[i].state < 5) & (enemies[i].y < topY)) {
                        topY = enemies[i].y;
                    }
                }
                // Spawns once the highest enemy has dropped past (height - 50) / maxEnemies + 5.
                // For example, height 208 and maxEnemies 5 give 158 / 5 + 5 = 36, so a new enemy
                // is tried once every regular enemy is below y = 36. spawnEnemy() still applies
                // its own caps.
                if (topY > (height - 50) / maxEnemies + 5) spawnEnemy();

                // ── animate shots ─────────────────────────────────────────
                for (int i = 0; i <= 29; i++) {
                    // player bullet moving up
                    if ((shots[i].state > 0) & (shots[i].state < 10)) {
                        // Shell frame toggles between 0 and 1, giving the two-image spin that
                        // paint() uses for types 4 and 5.
                        shots[i].frame++;
                        if (shots[i].frame > 1) shots[i].frame = 0;
                        shots[i].y -= 8;
                        // Shells climb 8 px per tick. amount is the shell's height above its
                        // shadow: it rises by 4 until it passes peak, then peak is zeroed so it
                        // falls by 4 per tick. With height 208 and full charge (peak 49), it goes
                        // 24, 28 ... 52 over 8 ticks, then 48 down to 4 on tick 20, which is the
                        // tick the shell reaches its target.
                        if (shots[i].amount < shots[i].peak) {
                            shots[i].amount += 4;
                        } else {
                            shots[i].peak   = 0;
                            shots[i].amount -= 4;
                        }
                        // At the target y the shell turns into its explosion, state type times 10
                        // (type 3 becomes 30), and hitAt() gets the type back via state / 10. The
                        // explosion then runs frames 0 to 8, and the slot is freed when frame
                        // passes 8.
                        if (shots[i].y <= shots[i].limitY) {
                            shots[i].state = shots[i].state * 10;
                            shots[i].frame = 0;
                            hitAt(shots[i].x, shots[i].y, shots[i].state / 10);
                        }
                    }
                    // explosion (state 10-50)
                    else if ((shots[i].state >= 10) & (shots[i].state <= 50)) {
                        shots[i].frame++;
                        if (shots[i].frame > 8) {
                            shots[i].frame = 0;
                            shots[i].state = 0;
                        }
                    }
                    // enemy bullet moving down
                    else if (shots[i].state == 100) {
                        // Boss shells follow the same rise-then-fall arc in amount but move down 8
                        // px per tick.
                        shots[i].frame++;
                        if (shots[i].frame > 1) shots[i].frame = 0;
                        shots[i].y += 8;
                        if (shots[i].amount < shots[i].peak) {
                            shots[i].amount += 4;
                        } else {
                            shots[i].peak   = 0;
                            shots[i].amount -= 4;
                        }
                        // Landing at height - 40 costs 10 health and reuses the large explosion
                        // state 30. hitAt() is not called, so boss shells break no cells and hurt
                        // no enemies.
                        if (shots[i].y >= height - 40) {
                            shots[i].state = 30;
                            shots[i].frame = 0;
                            health -= 10;
                        }
                    }
                }

                // ── level objectives – spawn boss at bonus thresholds ──────
                switch (level) {
                    // Bosses appear when bonus equals an exact threshold for the level.
                    // spawnBoss() adds 10 to bonus itself, so a check cannot fire again on the
                    // next tick. A following check for the threshold plus 10 in the same case
                    // fires in the same pass: on level 14, bonus 150 spawns a boss and becomes
                    // 160, and the next line spawns a second boss at once.
                    case 4:  if (bonus == 300) spawnBoss(); break;
                    case 5:  if (bonus == 300) spawnBoss();
                             if (bonus == 600) spawnBoss(); break;
                    case 6:  if (bonus == 500) spawnBoss(); break;
                    case 7:  if (bonus == 500) spawnBoss();
                             if (bonus == 600) spawnBoss(); break;
                    case 8:  if (bonus == 300) spawnBoss();
                             if (bonus == 700) spawnBoss(); break;
                    case 9:  if (bonus == 200) spawnBoss();
                             if (bonus == 400) spawnBoss();
                             if (bonus == 600) spawnBoss(); break;
                    case 10: if (bonus == 100) spawnBoss();
                             if (bonus == 300) spawnBoss();
                             if (bonus == 700) spawnBoss(); break;
                    case 11: if (bonus == 250) spawnBoss();
                             if (bonus == 500) spawnBoss();
                             if (bonus == 750) spawnBoss(); break;
                    case 12: if (bonus == 250) spawnBoss();
                             if (bonus == 260) spawnBoss();
                             if (bonus == 750) spawnBoss();
                             if (bonus == 550) spawnBoss(); break;
                    case 13: if (bonus == 150) spawnBoss();
                             if (bonus == 250) spawnBoss();
                             if (bonus == 550) spawnBoss();
                             if (bonus == 750) spawnBoss(); break;
                    case 14: if (bonus == 150) spawnBoss();
                             if (bonus == 160) spawnBoss();
                             if (bonus == 650) spawnBoss();
                             if (bonus == 660) spawnBoss(); break;
                    case 15: if (bonus == 150) spawnBoss();
                             if (bonus == 160) spawnBoss();
                             if (bonus == 450) spawnBoss();
                             if (bonus == 460) spawnBoss();
                             if (bonus == 750) spawnBoss();
                             if (bonus == 760) spawnBoss(); break;
                    case 16: if (bonus == 100) spawnBoss();
                             if (bonus == 200) spawnBoss();
                             if (bonus == 400) spawnBoss();
                             if (bonus == 500) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 750) spawnBoss(); break;
                    case 18: if (bonus == 100) spawnBoss();
                             if (bonus == 110) spawnBoss();
                             if (bonus == 400) spawnBoss();
                             if (bonus == 410) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 710) spawnBoss(); break;
                    case 19: if (bonus == 100) spawnBoss();
                             if (bonus == 150) spawnBoss();
                             if (bonus == 300) spawnBoss();
                             if (bonus == 350) spawnBoss();
                             if (bonus == 500) spawnBoss();
                             if (bonus == 550) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 750) spawnBoss(); break;
                    case 20: if (bonus == 100) spawnBoss();
                             if (bonus == 150) spawnBoss();
                             if (bonus == 300) spawnBoss();
                             if (bonus == 350) spawnBoss();
                             if (bonus == 500) spawnBoss();
                             if (bonus == 550) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 750) spawnBoss(); break;
                    case 21: if (bonus == 100) spawnBoss();
                             if (bonus == 110) spawnBoss();
                             if (bonus == 300) spawnBoss();
                             if (bonus == 310) spawnBoss();
                             if (bonus == 500) spawnBoss();
                             if (bonus == 510) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 710) spawnBoss();
                             if (bonus == 750) spawnBoss();
                             if (bonus == 760) spawnBoss(); break;
                    case 22: if (bonus == 100) spawnBoss();
                             if (bonus == 150) spawnBoss();
                             if (bonus == 200) spawnBoss();
                             if (bonus == 250) spawnBoss();
                             if (bonus == 300) spawnBoss();
                             if (bonus == 350) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 750) spawnBoss(); break;
                    case 23: if (bonus == 100) spawnBoss();
                             if (bonus == 150) spawnBoss();
                             if (bonus == 200) spawnBoss();
                             if (bonus == 250) spawnBoss();
                             if (bonus == 300) spawnBoss();
                             if (bonus == 350) spawnBoss();
                             if (bonus == 400) spawnBoss();
                             if (bonus == 450) spawnBoss();
                             if (bonus == 500) spawnBoss();
                             if (bonus == 550) spawnBoss();
                             if (bonus == 600) spawnBoss();
                             if (bonus == 650) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 750) spawnBoss(); break;
                    case 24: if (bonus == 100) spawnBoss();
                             if (bonus == 110) spawnBoss();
                             if (bonus == 200) spawnBoss();
                             if (bonus == 210) spawnBoss();
                             if (bonus == 300) spawnBoss();
                             if (bonus == 310) spawnBoss();
                             if (bonus == 400) spawnBoss();
                             if (bonus == 410) spawnBoss();
                             if (bonus == 500) spawnBoss();
                             if (bonus == 510) spawnBoss();
                             if (bonus == 600) spawnBoss();
                             if (bonus == 610) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 710) spawnBoss();
                             if (bonus == 750) spawnBoss();
                             if (bonus == 760) spawnBoss(); break;
                    case 25: if (bonus == 100) spawnBoss();
                             if (bonus == 110) spawnBoss();
                             if (bonus == 200) spawnBoss();
                             if (bonus == 210) spawnBoss();
                             if (bonus == 300) spawnBoss();
                             if (bonus == 310) spawnBoss();
                             if (bonus == 400) spawnBoss();
                             if (bonus == 410) spawnBoss();
                             if (bonus == 500) spawnBoss();
                             if (bonus == 510) spawnBoss();
                             if (bonus == 600) spawnBoss();
                             if (bonus == 610) spawnBoss();
                             if (bonus == 700) spawnBoss();
                             if (bonus == 710) spawnBoss();
                             if (bonus == 750) spawnBoss();
                             if (bonus == 760) spawnBoss(); break;
                    // Levels without a case here, such as 1 to 3, 17 and anything above 25, spawn
                    // no bosses.
                    default: break;
                }

                // ── check if level cleared ────────────────────────────────
                boolean anyAlive = false;
                // Dying enemies and bosses still have a non-zero state, so they keep the level
                // going until their slots are freed.
                for (int i = 0; i <= 29; i++)
                    if (enemies[i].state != 0) anyAlive = true;

                // With bonus at 800 or more, spawnEnemy() adds nothing, so the level ends once the
                // remaining enemies are gone. Health is tested after this, so losing takes
                // precedence when both happen in the same tick. run() never leaves either state
                // again.
                if (!anyAlive)         gameState = 100;
                if (health <= 0)       gameState = 10;
            }

            // ── paint & sleep ─────────────────────────────────────────────
            canvas.repaint();
            // serviceRepaints() blocks until the requested paint has finished, so this tick's
            // frame is drawn before the thread sleeps.
            canvas.serviceRepaints();
            try { Thread.sleep(frameDelay); } catch (InterruptedException ie) { }

            // Capped at 20 so the counter stays small; every value above 10 means loading is done.
            if (loadStep < 20) loadStep++;

            frameCounter++;
            if (frameCounter >= 3) frameCounter = 0;
        }
    }

    // =========================================================================
    // Paint – all rendering
    // =========================================================================
    public final void paint(Graphics g) {

        // ── loading screen ────────────────────────────────────────────────
        if (loadStep <= 10) {
            // Loading screen, shown while loadStep is 10 or less.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            g.setColor(68, 254, 3);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // Anchor 33 is HCENTER | BOTTOM, which puts the text just above the bar; anchor 17
            // further down is HCENTER | TOP.
            g.drawString("Loading", width / 2, height / 2 - 5, 33);
            g.setColor(14, 49, 1);
            // Draws a dark 100-pixel track, then a fill loadProgress pixels wide, then an outline
            // over both.
            g.fillRect(width / 2 - 50, height / 2, 100, 10);
            g.setColor(27, 97, 0);
            g.fillRect(width / 2 - 50, height / 2, loadProgress, 10);
            g.setColor(45, 190, 0);
            g.drawRect(width / 2 - 50, height / 2, 100, 10);
            g.setColor(68, 254, 3);
            g.drawString(loadProgress + " %", width / 2, height / 2 + 15, 17);
            return;
        }

        // ── gameplay screen ───────────────────────────────────────────────
        if ((gameState != 1) & (gameState != 10) & (gameState != 100)) {

            // The clip is reset because every sprite below narrows it, and the background image
            // then replaces the whole previous frame. Anchor 20 in every drawImage call of this
            // method is TOP | LEFT.
            g.setClip(0, 0, width, height);
            g.drawImage(background, 0, 0, 20);

            // draw enemies and destructible grid cells row by row
            int tileX = 0;
            // tileY is the bottom edge of the current 16-pixel row band, so row r spans y from 16r
            // to 16r + 16. Rows are drawn top to bottom, each with its enemies first and its cells
            // after, so lower objects overlap those above.
            int tileY = 16;

            for (int row = 0; row <= maxRow; row++) {

                // draw enemies in this row band
                for (int i = 0; i <= 29; i++) {
                    // An enemy's y is its foot, and it belongs to the band whose bottom is at or
                    // less than 16 px below that foot. For example, y = 37 is drawn with row 2,
                    // where tileY is 48.
                    if ((enemies[i].state > 0) & (enemies[i].y <= tileY) & (enemies[i].y > tileY - 16)) {

                        int srcX   = 0;
                        int srcY   = 0;
                        int frameW = 0;
                        int frameH = 0;

                        // enemy type 1
                        if (enemies[i].state == 1) {
                            // Type 1 swaps between two 16 by 24 images every four frames while
                            // alive and shows column 32 once its health is gone.
                            frameW = 16; frameH = 24; srcY = 0;
                            if (enemies[i].health > 0) {
                                if ((enemies[i].frame == 0)|(enemies[i].frame == 1)|(enemies[i].frame == 2)|(enemies[i].frame == 3)) srcX = 0;
                                if ((enemies[i].frame == 4)|(enemies[i].frame == 5)|(enemies[i].frame == 6)|(enemies[i].frame == 7)) srcX = 16;
                            } else { srcX = 32; }
                        }
                        // enemy type 2
                        if (enemies[i].state == 2) {
                            frameW = 16; frameH = 24; srcY = 0;
                            // Types 2 and 4 keep one image while alive and animate only while
                            // dying; types 3 and 4 use the second sheet row at srcY 24.
                            if (enemies[i].health > 0) { srcX = 48; }
                            else {
                                if ((enemies[i].frame == 0)|(enemies[i].frame == 1)|(enemies[i].frame == 2)|(enemies[i].frame == 3)) srcX = 64;
                                if ((enemies[i].frame == 4)|(enemies[i].frame == 5)|(enemies[i].frame == 6)|(enemies[i].frame == 7)) srcX = 80;
                            }
                        }
                        // enemy type 3
                        if (enemies[i].state == 3) {
                            frameW = 16; frameH = 24; srcY = 24;
                            if (enemies[i].health > 0) {
                                if ((enemies[i].frame == 0)|(enemies[i].frame == 1)|(enemies[i].frame == 2)|(enemies[i].frame == 3)) srcX = 0;
                                if ((enemies[i].frame == 4)|(enemies[i].frame == 5)|(enemies[i].frame == 6)|(enemies[i].frame == 7)) srcX = 16;
                            } else { srcX = 32; }
                        }
                        // enemy type 4
                        if (enemies[i].state == 4) {
                            frameW = 16; frameH = 24; srcY = 24;
                            if (enemies[i].health > 0) { srcX = 48; }
                            else {
                                if ((enemies[i].frame == 0)|(enemies[i].frame == 1)|(enemies[i].frame == 2)|(enemies[i].frame == 3)) srcX = 64;
                                if ((enemies[i].frame == 4)|(enemies[i].frame == 5)|(enemies[i].frame == 6)|(enemies[i].frame == 7)) srcX = 80;
                            }
                        }
                        // boss
                        if (enemies[i].state == 5) {
                            // Boss images are 29 by 29 in sheet row 48. The switch at frame 60 can
                            // only show while the boss is parked, since its descent wraps frame at
                            // 3 or 10; it covers the last 21 ticks before a shot.
                            frameW = 29; frameH = 29; srcY = 48;
                            if ((enemies[i].health > 0) & (enemies[i].frame < 60))  srcX = 29;
                            else if ((enemies[i].health > 0) & (enemies[i].frame >= 60)) srcX = 0;
                            else if (enemies[i].health <= 0) srcX = 58;
                        }

                        // frameW and frameH are the frame's size, with y as the bottom edge.
                        // srcX chooses the frame column and srcY the row within enemyImage.
                        g.setClip(enemies[i].x, enemies[i].y - frameH, frameW, frameH);
                        // Drawing the whole sheet shifted by srcX and srcY puts the chosen frame
                        // inside the clip. For x 50, y 100 and a type 1 enemy on frame 5 (srcX
                        // 16), the clip is 16 by 24 at (50, 76) and the sheet's pixel (16, 0)
                        // lands at (50, 76).
                        g.drawImage(enemyImage, enemies[i].x - srcX, (enemies[i].y - srcY) - frameH, 20);

                        // show damage number floating above
                        if (enemies[i].amount != 0) {
                            int numX = enemies[i].x + 5;
                            // The number rises 2 px per frame from 20 px above the foot. A regular
                            // enemy shows it for frames 0 to 7 (y - 20 up to y - 34), and a boss
                            // shows it up to frame 9.
                            int numY = (enemies[i].y - 20) - enemies[i].frame * 2;

                            g.setClip(numX, numY, 6, 14);
                            g.drawImage(fontImage, (numX - 50), (numY - 16), 20);
                            numX += 6;

                            String numStr = Integer.toString(enemies[i].amount);
                            // Each character is 5 pixels wide. The 6-pixel piece drawn before the
                            // digits and the 3-pixel piece after them come from fontImage offsets
                            // 50 and 56.
                            for (int k = 0; k <= (numStr.length() - 1); k++) {
                                drawSmallDigit(g, numStr.substring(k, k + 1), numX, numY);
                                numX += 5;
                            }
                            g.setClip(numX, numY, 3, 14);
                            g.drawImage(fontImage, (numX - 56), (numY - 16), 20);
                        }
                    }
                }

                // draw destructible grid cells in this row band
                for (int col = 0; col <= maxCol; col++) {
                    // Source rectangles for cell types 1 to 6 in spriteSheet. Cells are
                    // bottom-anchored at tileY, so the taller types (30 or 39 px) reach up over
                    // the rows above. Types 1 to 3 stay for the whole level, since hitAt() only
                    // breaks 4 to 6.
                    int srcX  = 0;
                    int srcY  = 0;
                    int cellW = 0;
                    int cellH = 0;
                    if (grid[col][row] == 1) { srcX = 73; srcY = 0;  cellW = 17; cellH = 18; }
                    if (grid[col][row] == 2) { srcX = 73; srcY = 17; cellW = 17; cellH = 17; }
                    if (grid[col][row] == 3) { srcX = 73; srcY = 34; cellW = 17; cellH = 13; }
                    if (grid[col][row] == 4) { srcX = 14; srcY = 70; cellW = 16; cellH = 30; }
                    if (grid[col][row] == 5) { srcX = 30; srcY = 70; cellW = 16; cellH = 30; }
                    if (grid[col][row] == 6) { srcX = 46; srcY = 61; cellW = 27; cellH = 39; }
                    if ((grid[col][row] > 0) & (grid[col][row] < 7)) {
                        g.setClip(tileX, tileY - cellH, cellW, cellH);
                        g.drawImage(spriteSheet, tileX - srcX, (tileY - srcY) - cellH, 20);
                    }
                    // collapse animation of a destroyed type-6 cell
                    if ((grid[col][row] == 70) | (grid[col][row] == 71)) { g.setClip(tileX, tileY - 39, 27, 37); g.drawImage(spriteSheet, tileX - 123, tileY - 39, 20); }
                    // A type 6 collapse shows four images from sheet column 123 at sheet rows 0,
                    // 37, 74 and 100, each held for two counter values. The values 58, 68 and 78
                    // are never drawn because run() clears them on the tick they are reached.
                    if ((grid[col][row] == 72) | (grid[col][row] == 73)) { g.setClip(tileX, tileY - 39, 27, 37); g.drawImage(spriteSheet, tileX - 123, (tileY - 39) - 37, 20); }
                    if ((grid[col][row] == 74) | (grid[col][row] == 75)) { g.setClip(tileX, tileY - 28, 27, 26); g.drawImage(spriteSheet, tileX - 123, (tileY - 28) - 74, 20); }
                    if ((grid[col][row] == 76) | (grid[col][row] == 77)) { g.setClip(tileX, tileY - 26, 27, 25); g.drawImage(spriteSheet, tileX - 123, (tileY - 26) - 100, 20); }
                    // collapse animation of a destroyed type-5 cell
                    if ((grid[col][row] == 60) | (grid[col][row] == 61)) { g.setClip(tileX, tileY - 29, 25, 29); g.drawImage(spriteSheet, tileX - 150, tileY - 29, 20); }
                    // A type 5 collapse reads from sheet column 150, with its frames at sheet rows
                    // 0, 29, 56 and 79.
                    if ((grid[col][row] == 62) | (grid[col][row] == 63)) { g.setClip(tileX, tileY - 27, 25, 27); g.drawImage(spriteSheet, tileX - 150, (tileY - 27) - 29, 20); }
                    if ((grid[col][row] == 64) | (grid[col][row] == 65)) { g.setClip(tileX, tileY - 23, 25, 23); g.drawImage(spriteSheet, tileX - 150, (tileY - 23) - 56, 20); }
                    if ((grid[col][row] == 66) | (grid[col][row] == 67)) { g.setClip(tileX, tileY - 17, 25, 17); g.drawImage(spriteSheet, tileX - 150, (tileY - 17) - 79, 20); }
                    // collapse animation of a destroyed type-4 cell
                    if ((grid[col][row] == 50) | (grid[col][row] == 51)) { g.setClip(tileX, tileY - 29, 25, 29); g.drawImage(spriteSheet, tileX - 175, tileY - 29, 20); }
                    // A type 4 collapse uses the same frame sizes and rows as type 5, taken from
                    // sheet column 175.
                    if ((grid[col][row] == 52) | (grid[col][row] == 53)) { g.setClip(tileX, tileY - 27, 25, 27); g.drawImage(spriteSheet, tileX - 175, (tileY - 27) - 29, 20); }
                    if ((grid[col][row] == 54) | (grid[col][row] == 55)) { g.setClip(tileX, tileY - 23, 25, 23); g.drawImage(spriteSheet, tileX - 175, (tileY - 23) - 56, 20); }
                    if ((grid[col][row] == 56) | (grid[col][row] == 57)) { g.setClip(tileX, tileY - 17, 25, 17); g.drawImage(spriteSheet, tileX - 175, (tileY - 17) - 79, 20); }
                    tileX += 16;
                }
                tileX  = 0;
                tileY += 16;
            }

            // draw all active shots over the grid
            for (int i = 0; i <= 29; i++) {
                // flying player or boss shell
                if (((shots[i].state > 0) & (shots[i].state < 10)) | (shots[i].state == 100)) {
                    // Shadows come first: an 8 by 8 spot from sheet (111, 99), pushed down by a
                    // third of the arc height, so it drifts below the shell as the shell climbs.
                    g.setClip(shots[i].x - 4, shots[i].y + shots[i].amount / 3, 8, 8);
                    g.drawImage(spriteSheet, (shots[i].x - 4) - 111, (shots[i].y + shots[i].amount / 3) - 99, 20);
                }
            }
            // A second pass draws shells and explosions, so no shadow is ever painted over a
            // shell.
            for (int i = 0; i <= 29; i++) {
                // player shell (types 1-3)
                if ((shots[i].state > 0) & (shots[i].state < 4)) {
                    g.setClip(shots[i].x - 4, shots[i].y - shots[i].amount, 8, 8);
                    // The shell is raised by amount, and its sheet column steps 8 px per type; for
                    // example, type 3 reads from x 87, row 99.
                    g.drawImage(spriteSheet, ((shots[i].x - 4) - 71) - (shots[i].state - 1) * 8, (shots[i].y - 99) - shots[i].amount, 20);
                }
                // boss shell (state 100)
                else if (shots[i].state == 100) {
                    g.setClip(shots[i].x - 4, shots[i].y - shots[i].amount, 8, 8);
                    // Boss shells use the same sheet column as type 3 shells.
                    g.drawImage(spriteSheet, ((shots[i].x - 4) - 71) - 16, (shots[i].y - 99) - shots[i].amount, 20);
                }
                // player shell (types 4-5)
                else if ((shots[i].state >= 4) & (shots[i].state <= 5)) {
                    g.setClip(shots[i].x - 4, shots[i].y - shots[i].amount, 9, 18);
                    // Types 4 and 5 are 9 by 18 frames from enemyImage, starting at column 96, row
                    // 0, and stepping 9 px with the 0/1 frame toggle.
                    g.drawImage(enemyImage, (shots[i].x - 4) - 96 - shots[i].frame * 9, shots[i].y - shots[i].amount, 20);
                }
                // small explosion (state 10-20)
                else if ((shots[i].state >= 10) & (shots[i].state <= 20)) {
                    // Small explosions add a puff every two frames: frames 1 to 2 show one, 3 to 4
                    // show two, and so on up to four on frames 7 and 8. Frame 0 shows none.
                    if (shots[i].frame >= 1) { g.setClip(shots[i].x - 7,  shots[i].y - 8,  13, 16); g.drawImage(enemyImage, (shots[i].x - 7)  - 96, (shots[i].y - 8)  - 18, 20); }
                    if (shots[i].frame >= 3) { g.setClip(shots[i].x - 11, shots[i].y - 5,  13, 16); g.drawImage(enemyImage, (shots[i].x - 11) - 96, (shots[i].y - 5)  - 18, 20); }
                    if (shots[i].frame >= 5) { g.setClip(shots[i].x - 4,  shots[i].y - 10, 13, 16); g.drawImage(enemyImage, (shots[i].x - 4)  - 96, (shots[i].y - 10) - 18, 20); }
                    if (shots[i].frame >= 7) { g.setClip(shots[i].x - 8,  shots[i].y - 12, 13, 16); g.drawImage(enemyImage, (shots[i].x - 8)  - 96, (shots[i].y - 12) - 18, 20); }
                }
                // large explosion (state 30-50)
                else if ((shots[i].state >= 30) & (shots[i].state <= 50)) {
                    // On frames 1 and 2, a large explosion shows an 11 by 12 burst for type 4, and
                    // a 25 by 25 burst for types 3 and 5 and for landed boss shells, which share
                    // state 30. Frames 3 to 8 use three images shared by all three states.
                    if (((shots[i].frame >= 1) & (shots[i].frame <= 2)) & (shots[i].state == 40)) { g.setClip(shots[i].x - 5, shots[i].y - 6,  11, 12); g.drawImage(enemyImage, (shots[i].x - 5) - 96, (shots[i].y - 6) - 34, 20); }
                    if (((shots[i].frame >= 1) & (shots[i].frame <= 2)) & ((shots[i].state == 30) | (shots[i].state == 50))) { g.setClip(shots[i].x - 12, shots[i].y - 12, 25, 25); g.drawImage(enemyImage, shots[i].x - 12, (shots[i].y - 12) - 77, 20); }
                    if ((shots[i].frame == 3) | (shots[i].frame == 4)) { g.setClip(shots[i].x - 6,  shots[i].y - 7, 13, 14); g.drawImage(enemyImage, (shots[i].x - 6)  - 96, (shots[i].y - 7)  - 48, 20); }
                    if ((shots[i].frame == 5) | (shots[i].frame == 6)) { g.setClip(shots[i].x - 12, shots[i].y - 9, 25, 19); g.drawImage(enemyImage, (shots[i].x - 12) - 25, (shots[i].y - 9)  - 77, 20); }
                    if ((shots[i].frame == 7) | (shots[i].frame == 8)) { g.setClip(shots[i].x - 10, shots[i].y - 7, 20, 15); g.drawImage(enemyImage, (shots[i].x - 10) - 94, (shots[i].y - 7)  - 62, 20); }
                }
            }

            // draw the catapult
            g.setClip(playerX - 13, height - 29, 27, 17);
            // Catapult body: 27 by 17 from sheet (0, 100), centred on playerX, with its bottom 12
            // px above the bottom of the screen.
            g.drawImage(spriteSheet, (playerX - 13), (height - 29) - 100, 20);

            // draw charge-dependent part on top of the catapult
            int barLen = 0;
            int barAdj = 0;
            int barGfx = 0;
            // The image on top of the catapult changes with the charge in buckets: 0-1, 2-3, 4-6,
            // 7-9 and 10-12. Charges 10 to 12 reuse the 7 to 9 image, drawn 4 pixels higher.
            if ((power == 0)|(power == 1)) { barLen = 25; barAdj = 19; barGfx = 27; }
            if ((power == 2)|(power == 3)) { barLen = 18; barAdj = 12; barGfx = 38; }
            if ((power == 4)|(power == 5)|(power == 6)) { barLen = 13; barAdj = 7;  barGfx = 49; }
            if ((power == 7)|(power == 8)|(power == 9)) { barLen = 8;  barAdj = 1;  barGfx = 60; }
            if ((power == 10)|(power == 11)|(power == 12)) { barLen = 8;  barAdj = -3; barGfx = 60; }
            // For example, power 5 gives an 11 by 13 clip at (playerX - 5, height - 36) showing
            // sheet x 49, y 100.
            g.setClip(playerX - 5, (height - 29) - barAdj, 11, barLen);
            g.drawImage(spriteSheet, ((playerX - 5) - barGfx), ((height - 29) - barAdj) - 100, 20);

            // draw HUD panel (score display)
            g.setClip(width - 50, height - 20, 50, 20);
            // Score panel, 50 by 20 at the bottom-right, taken from sheet (73, 80). Above it is a
            // 24 by 80 side strip from sheet (99, 0), over which the health and power bars are
            // drawn.
            g.drawImage(spriteSheet, (width - 50) - 73, (height - 20) - 80, 20);
            g.setClip(width - 24, height - 100, 24, 80);
            g.drawImage(spriteSheet, (width - 24) - 99, height - 100, 20);

            // draw score digits
            String scoreStr = Integer.toString(score);
            while (scoreStr.length() < 5) scoreStr = '0' + scoreStr;
            // Score is left-padded with zeros to five digits and drawn 6 px apart starting at
            // width - 40; for example, 230 becomes 00230.
            int numDrawPos = width - 40;
            for (int k = 0; k <= (scoreStr.length() - 1); k++) {
                drawDigit(g, scoreStr.substring(k, k + 1), numDrawPos, height - 13);
                numDrawPos += 6;
            }

            // draw health bar
            int healthH = ((120 - health) / 10) * 3;
            // The black fill covers lost health from the top, hiding 3 px for every 10 points
            // lost. Health 90 leaves 9 px black, and health 0 hides 36 px.
            g.setClip(0, 0, width, height);
            g.setColor(0, 0, 0);
            g.fillRect(width - 6, height - 85, 3, healthH);

            // draw power bar
            for (int segs = 0; segs < power; segs++) {
                // One 7 by 3 segment per charge unit, stacked downward from height - 85 and cut
                // from the same sheet spot (66, 30). A full charge of 12 makes 36 px.
                g.setClip(width - 17, (height - 85) + segs * 3, 7, 3);
                g.drawImage(spriteSheet, ((width - 17) - 66), ((height - 85) - 30) + segs * 3, 20);
            }

            // draw current weapon indicator
            g.setClip(width - 15, height - 40, 8, 8);
            // The weapon icon uses the same 8 px per type column formula as flying shells.
            g.drawImage(spriteSheet, ((width - 15) - 71) - (weaponLevels[weapon] - 1) * 8, (height - 40) - 99, 20);
            return;
        }

        // ── death / game-over screen ──────────────────────────────────────
        if (gameState == 10) {
            // Game over: the top 130 by 130 area of titleImage is drawn as a centred panel. A 45
            // px strip at panel row 80 is then overwritten with titleImage rows 175 to 219.
            g.setClip(width / 2 - 65, height / 2 - 65, 130, 130);
            g.drawImage(titleImage, width / 2 - 65, height / 2 - 65, 20);
            g.setClip(width / 2 - 65, (height / 2 - 65) + 80, 130, 45);
            g.drawImage(titleImage, (width / 2 - 65), ((height / 2 - 65) + 80) - 175, 20);
            return;
        }

        // ── level cleared screen ──────────────────────────────────────────
        if (gameState == 100) {
            // Level cleared uses the same panel but takes the strip from rows 130 to 174, so the
            // two screens differ only in that strip.
            g.setClip(width / 2 - 65, height / 2 - 65, 130, 130);
            g.drawImage(titleImage, width / 2 - 65, height / 2 - 65, 20);
            g.setClip(width / 2 - 65, (height / 2 - 65) + 80, 130, 45);
            g.drawImage(titleImage, (width / 2 - 65), ((height / 2 - 65) + 80) - 130, 20);
        }
    }

    // =========================================================================
    // Draw a score digit from digitImage
    // =========================================================================
    private void drawDigit(Graphics g, String digit, int x, int y) {
        // Digit glyphs sit 5 px apart in digitImage in the order 1 to 9, then 0. Shifting the
        // image left by the glyph's offset puts it in the 5 by 7 clip; for example, 7 uses offset
        // 30. Any other string keeps offset 0 and shows the 1 glyph.
        int offset = 0;
        g.setClip(x, y, 5, 7);
        if      (digit.equals("1")) offset = 0;
        else if (digit.equals("2")) offset = 5;
        else if (digit.equals("3")) offset = 10;
        else if (digit.equals("4")) offset = 15;
        else if (digit.equals("5")) offset = 20;
        else if (digit.equals("6")) offset = 25;
        else if (digit.equals("7")) offset = 30;
        else if (digit.equals("8")) offset = 35;
        else if (digit.equals("9")) offset = 40;
        else if (digit.equals("0")) offset = 45;
        g.drawImage(digitImage, x - offset, y, 20);
    }

    // =========================================================================
    // Draw a damage-number digit from fontImage
    // =========================================================================
    private void drawSmallDigit(Graphics g, String digit, int x, int y) {
        // Same glyph order and offsets as drawDigit(), but in a 5 by 14 clip.
        int offset = 0;
        g.setClip(x, y, 5, 14);
        if      (digit.equals("1")) offset = 0;
        else if (digit.equals("2")) offset = 5;
        else if (digit.equals("3")) offset = 10;
        else if (digit.equals("4")) offset = 15;
        else if (digit.equals("5")) offset = 20;
        else if (digit.equals("6")) offset = 25;
        else if (digit.equals("7")) offset = 30;
        else if (digit.equals("8")) offset = 35;
        else if (digit.equals("9")) offset = 40;
        else if (digit.equals("0")) offset = 45;
        // The 16-pixel shift selects the lower row of fontImage, where the digits lie. The 50 and
        // 56 offsets used in paint() sit to the right of the ten digits.
        g.drawImage(fontImage, x - offset, y - 16, 20);
    }

    // =========================================================================
    // Hit detection – check if missile hits any wall tile or enemy
    // =========================================================================
    private void hitAt(int missX, int missY, int missType) {
        // Applies one impact at (missX, missY): first it breaks cells, then it damages every enemy
        // whose box contains the point.
        Random r = new Random();

        // check wall tiles
        int tileCX = 0;
        // Row bands use the same bottom-edge convention as paint(): row r ends at tileCY = 16(r +
        // 1).
        int tileCY = 16;
        for (int row = 0; row <= maxRow; row++) {
            for (int col = 0; col <= maxCol; col++) {
                if ((grid[col][row] > 0) & (grid[col][row] < 7)) {
                    // The window spans x from the cell's left edge minus 3 to its right edge, and
                    // y from its top to 5 px below it. Neighbouring windows overlap by 4 px across
                    // and 6 px down, so one impact can break up to four cells. Only types 4 to 6
                    // change; types 1 to 3 pass the test but stay.
                    if ((missX >= tileCX - 3) & (missX <= tileCX + 16) &
                        (missY >= tileCY - 16) & (missY <= tileCY + 5)) {
                        // destroy breakable cell – starts its collapse animation
                        if (grid[col][row] == 6) grid[col][row] = 70;
                        if (grid[col][row] == 5) grid[col][row] = 60;
                        if (grid[col][row] == 4) grid[col][row] = 50;
                    }
                }
                tileCX += 16;
            }
            tileCX  = 0;
            tileCY += 16;
        }

        // check enemies
        for (int i = 0; i <= 29; i++) {
            // Free slots are skipped.
            if (enemies[i].state == 0) continue;

            // standard enemy hit box
            if ((enemies[i].state < 5) &
                (enemies[i].x - 10 <= missX) & (enemies[i].x + 20 >= missX) &
                (enemies[i].y - 25 <= missY) & (enemies[i].y + 5  >= missY)) {

                int rangeVal = 0;
                int baseDmg  = 0;
                // Damage is baseDmg plus a draw from 0 to rangeVal - 1. Type 1 gives 50 to 119,
                // type 2 gives 100 to 149, type 3 gives 120 to 199, type 4 gives 150 to 219 and
                // type 5 gives 170 to 279. missType must be 1 to 5; otherwise rangeVal stays 0 and
                // the modulo throws.
                if (missType == 1) { rangeVal = 70;  baseDmg = 50;  }
                if (missType == 2) { rangeVal = 50;  baseDmg = 100; }
                if (missType == 3) { rangeVal = 80;  baseDmg = 120; }
                if (missType == 4) { rangeVal = 70;  baseDmg = 150; }
                if (missType == 5) { rangeVal = 110; baseDmg = 170; }

                // Masking the sign bit makes the random value non-negative before the modulo. For
                // example, a type 2 shell always kills a type 1 enemy (100 health) in one hit.
                enemies[i].amount = (r.nextInt() & 0x7FFFFFFF) % rangeVal + baseDmg;
                enemies[i].health -= enemies[i].amount;
                enemies[i].frame  = 0;
                // Resetting frame starts the damage-number display and, for a parked boss,
                // restarts its firing count. Each enemy in range scores 10 regardless of damage,
                // so one impact can score for several enemies.
                score += 10;
            }

            // boss hit box (wider)
            if ((enemies[i].state == 5) &
                (enemies[i].x - 15 <= missX) & (enemies[i].x + 25 >= missX) &
                (enemies[i].y - 25 <= missY) & (enemies[i].y + 5  >= missY)) {

                // The boss box runs from x - 15 to x + 25 to fit its 29 px sprite. With 500
                // health, a boss takes at least two hits even from type 5 shells, whose maximum is
                // 279.
                int rangeVal = 0;
                int baseDmg  = 0;
                if (missType == 1) { rangeVal = 70;  baseDmg = 50;  }
                if (missType == 2) { rangeVal = 50;  baseDmg = 100; }
                if (missType == 3) { rangeVal = 80;  baseDmg = 120; }
                if (missType == 4) { rangeVal = 70;  baseDmg = 150; }
                if (missType == 5) { rangeVal = 110; baseDmg = 170; }

                enemies[i].amount = (r.nextInt() & 0x7FFFFFFF) % rangeVal + baseDmg;
                enemies[i].health -= enemies[i].amount;
                enemies[i].frame  = 0;
                score += 10;
            }
        }
    }

    // =========================================================================
    // Spawn a player shot (or enemy shot if shotType==100)
    // =========================================================================
    private void spawnShot(int shotType, int sx, int charge, int sy) {
        // Cost by type: type 1 is free, type 2 costs 1, type 3 costs 5, type 4 costs 20 and type 5
        // costs 50 points of score.
        int cost = 0;
        if (shotType == 2) cost = 1;
        if (shotType == 3) cost = 5;
        if (shotType == 4) cost = 20;
        if (shotType == 5) cost = 50;

        // player shot
        if (shotType < 100) {
            // Too little score fires nothing; run() still clears power.
            if (score >= cost) {
                int slot;
                // Takes the first free slot in the pool.
                for (slot = 0; shots[slot].state != 0; slot++) { }
                // Each charge unit buys spacing pixels of travel. With height 208, (208 - 55) / 11
                // = 13, so a full charge of 12 flies 156 px from height - 45 = 163 up to limitY 7,
                // and charge 0 bursts on its first tick.
                int spacing = (height - 55) / 11;
                shots[slot].state  = shotType;
                shots[slot].x      = sx;
                shots[slot].y      = height - 45;
                shots[slot].amount = 20;
                shots[slot].limitY = (height - 45) - charge * spacing;
                // Arc height is about a quarter of the travel plus 10; for the case above it is
                // (156 / 2) / 2 + 10 = 49. amount starts at 20 and run() moves it toward this
                // peak.
                shots[slot].peak   = (charge * spacing / 2) / 2 + 10;
                shots[slot].frame  = 1;
                score -= cost;
            }
        }
        // enemy boss shot
        else if (shotType == 100) {
            int slot;
            for (slot = 0; shots[slot].state != 0; slot++) { }
            shots[slot].state  = shotType;
            // Offset 15 puts the shell near the middle of the 29-pixel boss sprite, and the shell
            // starts 20 px above the boss's foot.
            shots[slot].x      = sx + 15;
            shots[slot].y      = sy - 20;
            shots[slot].amount = 20;
            shots[slot].limitY = height - 40;
            // Same quarter-distance arc as player shells, over the fall to height - 40. A boss at
            // y 60 starts the shell at 40, and with height 208 the peak is (128 / 2) / 2 + 10 =
            // 42. run() tests height - 40 directly rather than limitY.
            shots[slot].peak   = (((height - 40) - (sy - 20)) / 2) / 2 + 10;
            shots[slot].frame  = 1;
        }
    }

    // =========================================================================
    // Spawn a new common enemy
    // =========================================================================
    private void spawnEnemy() {
        // Counts every occupied slot, bosses and dying enemies included.
        int live = 0;
        for (int i = 0; i <= 29; i++)
            if (enemies[i].state != 0) live++;

        // No spawn at the cap or once bonus reaches 800. Since startLevel() sets the cap to at
        // most 6, the free-slot search below always finds a slot in the 30-entry pool.
        if ((live >= maxEnemies) | (bonus >= 800)) return;

        int slot;
        for (slot = 0; enemies[slot].state != 0; slot++) { }

        int maxType = 0;
        // Enemy variety grows with level: level 1 gets only type 1, level 2 types 1 and 2, level 3
        // up to type 3, and level 4 and above up to type 4. level must be at least 1, or maxType
        // stays 0 and the modulo below throws.
        if (level == 1) maxType = 1;
        if (level == 2) maxType = 2;
        if (level == 3) maxType = 3;
        if (level >= 4) maxType = 4;

        enemies[slot].state = (random.nextInt() & 0x7FFFFFFF) % maxType + 1;

        int tooClose;
        do {
            // x is drawn from 16 to width - 27 (width 176 gives 16 to 149). It is redrawn while it
            // lies 1 to 19 px from the previous spawn on either side; an equal x is accepted.
            enemies[slot].x = (random.nextInt() & 0x7FFFFFFF) % (width - 42) + 16;
            tooClose = 0;
            if (((enemies[slot].x - lastX > 0) & (enemies[slot].x - lastX < 20)) |
                ((lastX - enemies[slot].x > 0) & (lastX - enemies[slot].x < 20)))
                tooClose = 1;
        } while (tooClose != 0);

        // Recorded so the next spawn, regular or boss, keeps its distance.
        lastX = enemies[slot].x;
        enemies[slot].y      = 5;
        enemies[slot].frame  = 0;
        enemies[slot].amount = 0;

        // Health by type: 100, 150, 200 or 250 for types 1 to 4.
        if (enemies[slot].state == 1) enemies[slot].health = 100;
        if (enemies[slot].state == 2) enemies[slot].health = 150;
        if (enemies[slot].state == 3) enemies[slot].health = 200;
        if (enemies[slot].state == 4) enemies[slot].health = 250;
        if (enemies[slot].state == 5) enemies[slot].health = 500;
    }

    // =========================================================================
    // Spawn a boss enemy
    // =========================================================================
    private void spawnBoss() {
        Random r = new Random();
        int slot;
        for (slot = 0; enemies[slot].state != 0; slot++) { }

        enemies[slot].state = 5;

        int tooClose;
        do {
            // Boss x runs from 30 to width - 41 and must be at least 30 px from lastX, or equal to
            // it.
            enemies[slot].x = (r.nextInt() & 0x7FFFFFFF) % (width - 70) + 30;
            tooClose = 0;
            if (((enemies[slot].x - lastX > 0) & (enemies[slot].x - lastX < 30)) |
                ((lastX - enemies[slot].x > 0) & (lastX - enemies[slot].x < 30)))
                tooClose = 1;
        } while (tooClose != 0);

        lastX = enemies[slot].x;
        enemies[slot].y      = 5;
        enemies[slot].frame  = 0;
        // Parking height is 25 to height / 2 - 1; height 208 gives 25 to 103, so bosses always
        // stop in the upper half.
        enemies[slot].limitY = (r.nextInt() & 0x7FFFFFFF) % (height / 2 - 25) + 25;
        enemies[slot].amount = 0;
        enemies[slot].health = 500;
        // This also counts toward the 800 that stops regular spawns.
        bonus += 10;
    }

    // =========================================================================
    // Start a level – set up grid layout and player position
    // =========================================================================
    public final void startLevel() {
        // Visible grid size from the screen: width 176 gives maxCol 10, and height 208 gives (163
        // / 16) - 1 = 9 rows. This keeps cells above the ground area that starts at height - 45.
        maxCol = width / 16 - 1;
        if (maxCol > 14) maxCol = 14;
        maxRow = ((height - 45) / 16) - 1;
        if (maxRow > 19) maxRow = 19;

        weapon = 0;
        health = 120;
        power  = 0;
        bonus  = 0;
        // Centres the catapult on a 16-px column and moves it 4 px left: width 176 gives 176 / 16
        // / 2 * 16 - 4 = 76. score and level are not reset here, so they carry over between
        // levels.
        playerX = width / 16 / 2 * 16 - 4;
        // Starting far off-screen means the first spawn of the level never trips the spacing test,
        // since any x of 16 or more is at least 66 px away.
        lastX   = -50;

        // Each rowN string lists 15 tile ids, each followed by "; "
        String row0  = "";
        String row1  = "";
        String row2  = "";
        String row3  = "";
        String row4  = "";
        String row5  = "";
        String row6  = "";
        String row7  = "";
        String row8  = "";
        String row9  = "";
        String row10 = "";
        String row11 = "";
        String row12 = "";
        String row13 = "";
        String row14 = "";
        String row15 = "";
        String row16 = "";
        String row17 = "";
        String row18 = "";
        String row19 = "";

        // Pools are emptied first so spawnEnemy() below sees free slots and a live count of zero.
        for (int i = 0; i <= 29; i++) {
            enemies[i].state = 0;
            shots[i].state   = 0;
        }

        // level layout variants (level % 5)
        if (level % 5 == 1) {
            // Five layouts cycle with level: levels 1, 6, 11 and so on use this one, and levels 5,
            // 10 and so on use the last. Each string gives one grid row from left to right; ids 1
            // to 6 are drawn every frame, and 7 to 13 are baked into the background.
            row0  = "0; 0; 3; 0; 1; 0; 0; 0; 0; 5; 0; 0; 4; 4; 3; ";
            row1  = "4; 4; 0; 4; 0; 0; 0; 13; 0; 0; 0; 0; 0; 0; 0; ";
            row2  = "7; 7; 9; 0; 0; 4; 0; 0; 0; 0; 0; 0; 6; 0; 0; ";
            row3  = "0; 0; 10; 7; 7; 9; 0; 1; 0; 0; 0; 6; 6; 0; 0; ";
            row4  = "0; 0; 0; 0; 0; 8; 0; 0; 0; 0; 1; 0; 0; 0; 0; ";
            row5  = "0; 0; 6; 6; 6; 8; 2; 0; 5; 5; 0; 0; 0; 0; 0; ";
            row6  = "0; 0; 0; 0; 0; 8; 0; 2; 12; 7; 9; 0; 4; 1; 0; ";
            row7  = "2; 2; 0; 0; 0; 10; 7; 7; 11; 5; 8; 0; 0; 0; 3; ";
            row8  = "0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 8; 0; 0; 0; 0; ";
            row9  = "6; 0; 0; 5; 5; 0; 0; 0; 6; 0; 8; 0; 0; 0; 0; ";
            row10 = "0; 0; 5; 0; 3; 5; 0; 0; 0; 0; 8; 4; 0; 0; 0; ";
            row11 = "0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 8; 4; 0; 0; 0; ";
            row12 = "4; 5; 0; 0; 1; 0; 0; 0; 0; 0; 8; 4; 0; 0; 0; ";
            row13 = "0; 0; 5; 0; 0; 0; 0; 6; 6; 0; 8; 0; 13; 0; 0; ";
            row14 = "0; 1; 0; 0; 0; 0; 0; 0; 0; 0; 8; 0; 0; 0; 0; ";
            row15 = "0; 0; 0; 4; 5; 5; 0; 0; 0; 0; 8; 0; 6; 6; 0; ";
            row16 = "0; 0; 0; 0; 0; 5; 0; 1; 0; 0; 8; 0; 0; 0; 0; ";
            row17 = "0; 2; 0; 0; 0; 0; 0; 0; 0; 0; 8; 0; 0; 0; 0; ";
            row18 = "0; 0; 0; 1; 0; 0; 0; 0; 0; 0; 8; 6; 0; 0; 0; ";
            row19 = "0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 8; 0; 0; 4; 4; ";
        }
        if (level % 5 == 2) {
            row0  = "0; 0; 0; 0; 0; 0; 8; 0; 4; 0; 0; 0; 0; 0; 0; ";
            row1  = "0; 3; 0; 0; 0; 0; 8; 3; 0; 0; 0; 1; 1; 0; 0; ";
            row2  = "0; 0; 0; 6; 6; 6; 8; 0; 0; 5; 0; 0; 0; 4; 4; ";
            row3  = "0; 0; 12; 7; 7; 7; 11; 0; 0; 13; 0; 0; 0; 0; 0; ";
            row4  = "0; 5; 8; 3; 3; 0; 0; 5; 0; 0; 0; 0; 0; 0; 0; ";
            row5  = "2; 0; 8; 0; 0; 3; 0; 0; 3; 0; 2; 0; 6; 0; 0; ";
            row6  = "0; 5; 8; 4; 5; 0; 4; 4; 0; 0; 0; 0; 0; 0; 6; ";
            row7  = "0; 0; 10; 7; 7; 7; 7; 7; 7; 7; 7; 9; 0; 0; 0; ";
            row8  = "3; 0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 8; 0; 6; 0; ";
            row9  = "0; 6; 6; 0; 0; 0; 0; 6; 6; 0; 0; 8; 0; 0; 0; ";
            row10 = "0; 13; 0; 0; 0; 0; 1; 0; 0; 0; 0; 8; 5; 0; 0; ";
            row11 = "0; 0; 0; 0; 0; 6; 1; 3; 0; 0; 0; 8; 5; 0; 0; ";
            row12 = "0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 8; 5; 0; 3; ";
            row13 = "3; 0; 0; 6; 6; 0; 0; 4; 4; 4; 4; 8; 2; 0; 0; ";
            row14 = "0; 0; 0; 0; 0; 0; 0; 12; 7; 7; 7; 11; 2; 0; 0; ";
            row15 = "4; 4; 4; 0; 0; 2; 2; 8; 5; 0; 0; 0; 0; 0; 0; ";
            row16 = "7; 7; 7; 9; 4; 0; 0; 8; 4; 0; 0; 0; 0; 0; 0; ";
            row17 = "0; 2; 2; 8; 4; 0; 0; 8; 5; 0; 2; 0; 0; 1; 0; ";
            row18 = "0; 0; 0; 8; 5; 0; 5; 8; 4; 0; 2; 6; 6; 0; 0; ";
            row19 = "0; 0; 0; 8; 5; 0; 5; 8; 5; 0; 0; 0; 0; 0; 0; ";
        }
        if (level % 5 == 3) {
            row0  = "0; 1; 1; 0; 0; 0; 1; 0; 0; 0; 1; 1; 6; 0; 6; ";
            row1  = "6; 6; 0; 4; 5; 4; 0; 4; 5; 5; 0; 6; 0; 6; 0; ";
            row2  = "7; 7; 7; 7; 7; 7; 7; 7; 7; 7; 7; 7; 7; 7; 7; ";
            row3  = "0; 0; 2; 2; 0; 3; 0; 0; 0; 1; 0; 0; 0; 0; 2; ";
            row4  = "5; 4; 0; 0; 4; 0; 0; 1; 0; 0; 0; 3; 0; 0; 2; ";
            row5  = "7; 7; 7; 9; 0; 0; 0; 0; 4; 4; 0; 0; 1; 1; 0; ";
            row6  = "13; 0; 0; 8; 4; 4; 0; 12; 7; 7; 7; 9; 13; 0; 0; ";
            row7  = "0; 0; 0; 8; 13; 0; 0; 8; 13; 0; 0; 8; 0; 0; 0; ";
            row8  = "0; 0; 3; 8; 0; 0; 0; 8; 0; 0; 0; 8; 6; 0; 6; ";
            row9  = "5; 0; 0; 10; 7; 7; 7; 11; 0; 5; 0; 8; 0; 0; 0; ";
            row10 = "0; 0; 0; 4; 4; 0; 0; 0; 0; 0; 0; 8; 0; 2; 2; ";
            row11 = "0; 5; 0; 0; 0; 0; 0; 0; 0; 0; 6; 8; 0; 0; 3; ";
            row12 = "0; 0; 0; 2; 2; 0; 5; 0; 5; 0; 0; 8; 0; 0; 0; ";
            row13 = "1; 1; 0; 0; 3; 0; 0; 0; 0; 1; 6; 8; 0; 0; 0; ";
            row14 = "0; 0; 6; 6; 0; 6; 6; 0; 2; 2; 0; 8; 0; 0; 0; ";
            row15 = "0; 0; 12; 7; 7; 7; 7; 7; 7; 7; 7; 11; 0; 0; 0; ";
            row16 = "6; 0; 8; 2; 2; 1; 0; 1; 0; 0; 2; 2; 0; 0; 0; ";
            row17 = "0; 0; 8; 0; 0; 0; 0; 0; 0; 1; 0; 3; 0; 4; 0; ";
            row18 = "0; 5; 8; 4; 4; 0; 0; 0; 1; 0; 0; 0; 0; 4; 0; ";
            row19 = "0; 0; 8; 0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 0; ";
        }
        if (level % 5 == 4) {
            row0  = "0; 0; 8; 0; 0; 0; 6; 6; 6; 0; 4; 4; 13; 0; 0; ";
            row1  = "4; 4; 8; 0; 0; 0; 12; 7; 7; 7; 7; 9; 0; 0; 0; ";
            row2  = "0; 0; 8; 4; 4; 0; 8; 2; 2; 0; 0; 8; 0; 5; 5; ";
            row3  = "0; 2; 8; 0; 2; 2; 8; 0; 0; 4; 0; 10; 7; 7; 7; ";
            row4  = "0; 2; 8; 1; 0; 0; 8; 0; 4; 0; 0; 0; 0; 4; 0; ";
            row5  = "1; 2; 8; 0; 0; 0; 8; 0; 0; 0; 4; 0; 0; 0; 0; ";
            row6  = "7; 7; 11; 0; 5; 0; 10; 7; 7; 9; 0; 2; 4; 0; 1; ";
            row7  = "1; 1; 5; 0; 0; 0; 0; 0; 0; 8; 0; 0; 0; 0; 0; ";
            row8  = "0; 0; 0; 1; 0; 5; 0; 4; 0; 8; 4; 0; 0; 2; 0; ";
            row9  = "0; 4; 5; 0; 0; 0; 0; 0; 5; 8; 0; 4; 0; 0; 4; ";
            row10 = "0; 0; 0; 0; 2; 2; 0; 6; 6; 8; 0; 0; 0; 0; 0; ";
            row11 = "4; 4; 12; 7; 7; 7; 7; 7; 7; 11; 0; 0; 4; 2; 0; ";
            row12 = "0; 0; 8; 0; 0; 0; 0; 4; 0; 4; 0; 0; 0; 1; 0; ";
            row13 = "1; 0; 8; 6; 6; 0; 0; 0; 4; 0; 1; 4; 0; 0; 4; ";
            row14 = "1; 0; 8; 0; 0; 6; 0; 13; 0; 0; 0; 0; 4; 0; 0; ";
            row15 = "0; 3; 8; 1; 0; 2; 0; 0; 0; 0; 0; 0; 0; 0; 0; ";
            row16 = "0; 0; 10; 7; 7; 7; 7; 7; 7; 7; 9; 1; 3; 0; 0; ";
            row17 = "0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 8; 0; 0; 0; 1; ";
            row18 = "6; 6; 0; 0; 6; 6; 0; 6; 6; 0; 8; 0; 6; 6; 0; ";
            row19 = "0; 0; 0; 0; 0; 0; 0; 0; 0; 0; 8; 0; 0; 0; 0; ";
        }
        if (level % 5 == 0) {
            row0  = "0; 0; 0; 0; 1; 0; 8; 0; 2; 2; 0; 8; 0; 0; 0; ";
            row1  = "0; 4; 4; 0; 0; 0; 8; 0; 0; 0; 0; 8; 0; 4; 0; ";
            row2  = "4; 2; 2; 6; 6; 6; 8; 0; 3; 0; 0; 8; 0; 0; 0; ";
            row3  = "0; 0; 12; 7; 7; 7; 11; 0; 0; 0; 0; 8; 4; 0; 5; ";
            row4  = "0; 0; 8; 0; 0; 4; 0; 0; 0; 1; 5; 8; 0; 5; 5; ";
            row5  = "0; 4; 8; 4; 0; 0; 0; 0; 12; 7; 7; 11; 0; 0; 0; ";
            row6  = "4; 0; 8; 0; 0; 0; 4; 0; 8; 2; 2; 0; 0; 0; 0; ";
            row7  = "0; 4; 8; 0; 5; 0; 0; 5; 8; 0; 0; 0; 13; 0; 0; ";
            row8  = "0; 0; 8; 4; 0; 0; 0; 0; 8; 6; 6; 6; 0; 0; 0; ";
            row9  = "0; 4; 8; 0; 0; 5; 0; 0; 10; 7; 7; 7; 7; 9; 0; ";
            row10 = "4; 0; 8; 6; 6; 0; 1; 1; 0; 0; 0; 2; 2; 8; 0; ";
            row11 = "0; 0; 10; 7; 9; 3; 0; 0; 0; 0; 0; 1; 2; 8; 0; ";
            row12 = "4; 0; 0; 0; 8; 0; 0; 0; 0; 5; 0; 0; 0; 8; 0; ";
            row13 = "0; 4; 0; 4; 8; 0; 2; 4; 0; 0; 0; 0; 0; 8; 0; ";
            row14 = "0; 0; 0; 0; 8; 0; 2; 2; 0; 0; 6; 6; 6; 8; 0; ";
            row15 = "3; 0; 6; 6; 8; 0; 0; 0; 12; 7; 7; 7; 7; 11; 0; ";
            row16 = "0; 0; 12; 7; 11; 0; 3; 0; 8; 13; 0; 0; 0; 0; 0; ";
            row17 = "0; 0; 8; 0; 0; 0; 0; 0; 8; 0; 0; 0; 0; 5; 0; ";
            row18 = "0; 0; 8; 0; 4; 0; 1; 1; 8; 0; 5; 0; 5; 0; 5; ";
            row19 = "0; 0; 8; 0; 0; 0; 0; 0; 8; 0; 0; 0; 0; 0; 0; ";
        }

        // Opening spawns happen before the rows load; spawnEnemy() does not read the grid, and
        // bonus is already 0.
        if (level == 1) { maxEnemies = 4; spawnEnemy(); spawnEnemy(); }
        if (level == 2) { maxEnemies = 5; spawnEnemy(); spawnEnemy(); }
        if (level == 3) { maxEnemies = 6; spawnEnemy(); spawnEnemy(); }
        if (level == 4) { maxEnemies = 5; spawnEnemy(); spawnEnemy(); spawnEnemy(); }
        if (level == 5) { maxEnemies = 5; spawnEnemy(); spawnEnemy(); spawnEnemy(); }
        // Every level after 3 starts with three enemies and a cap of five.
        if (level > 5)  { maxEnemies = 5; spawnEnemy(); spawnEnemy(); spawnEnemy(); }

        // load each row of grid data
        loadRow(0,  row0,  14);
        // All 15 columns of each of the 20 rows are loaded even on narrow screens. paint() and
        // hitAt() stop at maxCol and maxRow, while buildBackground() draws every cell and the
        // image bounds clip the rest.
        loadRow(1,  row1,  14);
        loadRow(2,  row2,  14);
        loadRow(3,  row3,  14);
        loadRow(4,  row4,  14);
        loadRow(5,  row5,  14);
        loadRow(6,  row6,  14);
        loadRow(7,  row7,  14);
        loadRow(8,  row8,  14);
        loadRow(9,  row9,  14);
        loadRow(10, row10, 14);
        loadRow(11, row11, 14);
        loadRow(12, row12, 14);
        loadRow(13, row13, 14);
        loadRow(14, row14, 14);
        loadRow(15, row15, 14);
        loadRow(16, row16, 14);
        loadRow(17, row17, 14);
        loadRow(18, row18, 14);
        loadRow(19, row19, 14);

        // Built last because it reads the grid just loaded.
        buildBackground();
    }

    // =========================================================================
    // Pre-render static background from spriteSheet tiles into an off-screen image
    // =========================================================================
    private void buildBackground() {
        background = null;
        // Makes a new mutable screen-sized image on each call; it is drawn once here, and paint()
        // copies it every frame.
        background = Image.createImage(width, height);
        Graphics bg = background.getGraphics();
        bg.setClip(0, 0, width, height);
        bg.setColor(0, 0, 0);
        bg.fillRect(0, 0, width, height);

        // draw background tiles
        for (int x = 0; x <= width; x += 41) {
            // Repeats the sheet's top-left 41 by 39 area across the screen; an anchor of 0 is
            // treated as TOP | LEFT.
            for (int y = 0; y <= height; y += 39) {
                bg.setClip(x, y, 41, 39);
                bg.drawImage(spriteSheet, x, y, 0);
            }
        }

        // draw static grid objects onto background
        int tx = 0;
        int ty = 0;
        for (int row = 0; row <= 19; row++) {
            for (int col = 0; col <= 14; col++) {
                // Static tiles, top-anchored at ty = 16r, fill the same bands that paint() draws
                // bottom-anchored at 16(r + 1). Type 13 is a 47 by 22 block that reaches past its
                // cell.
                if (grid[col][row] == 7)  { bg.setClip(tx, ty, 16, 16); bg.drawImage(spriteSheet, (tx - 74),  (ty - 47),  0); }
                else if (grid[col][row] == 8)  { bg.setClip(tx, ty, 16, 16); bg.drawImage(spriteSheet, (tx - 74),  (ty - 63),  0); }
                else if (grid[col][row] == 9)  { bg.setClip(tx, ty, 16, 16); bg.drawImage(spriteSheet, (tx - 75),  (ty - 109), 0); }
                else if (grid[col][row] == 10) { bg.setClip(tx, ty, 16, 16); bg.drawImage(spriteSheet, (tx - 91),  (ty - 109), 0); }
                else if (grid[col][row] == 11) { bg.setClip(tx, ty, 16, 16); bg.drawImage(spriteSheet, (tx - 107), (ty - 109), 0); }
                else if (grid[col][row] == 12) { bg.setClip(tx, ty, 16, 16); bg.drawImage(spriteSheet, (tx - 41),  (ty),      0); }
                else if (grid[col][row] == 13) { bg.setClip(tx, ty, 47, 22); bg.drawImage(spriteSheet, (tx - 26),  (ty - 39), 0); }
                tx += 16;
            }
            tx  = 0;
            ty += 16;
        }

        // draw ground strips
        for (int gx = 0; gx <= width; gx += 22) {
            // Three ground layers stacked upward without overlap: 8 px at the bottom, 15 px above
            // it, and 22 px starting at height - 45, the line where enemies end and player shells
            // start.
            bg.setClip(gx, height - 8, 22, 8);
            bg.drawImage(spriteSheet, (gx - 41), ((height - 8) - 31), 0);
        }
        for (int gx = 0; gx <= width; gx += 10) {
            bg.setClip(gx, height - 23, 10, 15);
            bg.drawImage(spriteSheet, (gx - 16), ((height - 23) - 39), 0);
        }
        for (int gx = 0; gx <= width; gx += 16) {
            bg.setClip(gx, height - 45, 16, 22);
            // Sheet x is 0 for every repeat, since the image moves with gx.
            bg.drawImage(spriteSheet, gx, ((height - 45) - 39), 0);
        }
    }

    // =========================================================================
    // Parse a row string and store cells in the grid array
    // =========================================================================
    private void loadRow(int row, String data, int lastCol) {
        // pos walks the string one character at a time: substring(pos - 1, pos) is the current
        // character and substring(pos, pos + 1) is the next one.
        int     pos      = 0;

        for (int col = 0; col <= lastCol; col++) {
            String numStr = "";
            String ch;

            // read digit token until ';'
            do {
                // Collects characters until the next one is ';'. For "13; 0; " it reads 1, then 3,
                // and stops with pos at 2 and numStr equal to 13.
                pos++;
                ch      = data.substring(pos - 1, pos);
                String peek = data.substring(pos, pos + 1);
                numStr  = numStr + ch;
                if (peek.equals(";")) break;
            } while (true);

            // skip past the ';' and the following space
            do {
                // Skips the ';' and the space, so after "13; " pos is 4, the start of the next id.
                // The string must hold at least lastCol + 1 ids, each followed by "; ", or
                // substring() throws.
                pos++;
                ch = data.substring(pos - 1, pos);
            } while (!ch.equals(" "));

            // Integer.parseInt throws NumberFormatException for a token that is not a number.
            grid[col][row] = Integer.parseInt(numStr);
        }
    }
}
