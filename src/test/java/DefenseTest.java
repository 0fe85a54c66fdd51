/*
 * Drives the Defense MIDlet end to end in MicroEmulator's headless host and checks its splash,
 * menu, shop, sound, help, levels and saving. The helper methods start the host and reach the main
 * list or a running level. They send keys and commands and then wait in sync() until the host's
 * event thread has run them, so each assertion reads settled state. Fields of the game are read
 * and written by reflection on the host's own copies of the classes. Saves are strings in the
 * record store "saving2" laid out as level in three digits, gold in six, sound in three, then the
 * five purchase levels in three digits each, as the tests' assertions bear out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the built MIDlet in MicroEmulator's headless host: keys and commands go through the host's
 * display, and the game's fields are read by reflection, since the host loads its own copies of
 * the game's classes.
 */
public class DefenseTest {

    /**
     * These are the game-key codes the host's default device reports; each key() call sends a
     * press and a release.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * These are the character codes of '#', '*', '7' and '9', which the level uses to switch
     * balls.
     */
    static final int POUND = 35, STAR = 42, SEVEN = 55, NINE = 57;
    // the default device's full screen is 176x220
    static final int W = 176, H = 220;

    /**
     * Both are set by start() and replaced on each start, so stop() and every helper act on the
     * MIDlet started last.
     */
    MIDlet midlet;
    DisplayAccess display;

    // ── the host ─────────────────────────────────────────────────────────────

    /** Starts Defense on its splash; a save given here is written into saving2 first. */
    void start(String save) throws Exception {
        // The previous MIDlet is remembered so that, when a test starts a second run, the wait
        // below does not take the old instance for the new one.
        MIDlet last = MIDletBridge.getCurrentMIDlet();
        // The MIDlet class "Defense" is loaded from the built classes, so the tests need a
        // compiled target/classes directory.
        Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(), "Defense"});
        await(() -> MIDletBridge.getCurrentMIDlet() != last
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Defense"));
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The first screen appears only after startApp has run, so no key may be sent before this.
        await(() -> display.getCurrent() != null);
        if (save != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // writeUTF gives the same framing that record() reads back with readUTF.
            new DataOutputStream(bytes).writeUTF(save);
            RecordStore rs = RecordStore.openRecordStore("saving2", true);
            // not closed: the host hands out one shared store, and closing it would close the game's
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
    }

    /** Starts, leaves the splash and waits for the main list. */
    void toMenu(String save) throws Exception {
        // The splash needs one FIRE to show the menu canvas; the second FIRE is sent only once
        // stage passes 10, i.e. once loading is done, and it leaves the title for the main list
        // (gameState 2).
        start(save);
        key(FIRE);
        await(() -> get(engine(), "stage") > 10);
        key(FIRE);
        await(() -> get(engine(), "gameState") == 2);
    }

    /** Picks an entry of the main list. */
    void choose(int entry) throws Exception {
        while (get(engine(), "selection") != entry) key(DOWN);
        // The list wraps in both directions with six entries, so entry must be 1 to 6 or this loop
        // never ends.
        key(FIRE);
    }

    /** Picks Play, then continue (1) or new game (2), and waits until the level runs. */
    Object play(int choice) throws Exception {
        // Play opens a popup whose selectedIndex is 1 for continue and 2 for new game.
        choose(1);
        while (get(engine(), "selectedIndex") != choice) key(DOWN);
        key(FIRE);
        // The level lives in the PlayCanvas's "state" field; it is read only after that canvas is
        // current.
        await(() -> current().endsWith("PlayCanvas"));
        Object level = obj(display.getCurrent(), "state");
        // The level is running once loadStep passes 10 and gameState has left 1.
        await(() -> get(level, "loadStep") > 10 && get(level, "gameState") != 1);
        return level;
    }

    /**
     * The exit test has already ended the MIDlet, so destroyApp is called only while its context
     * still exists; the save test also calls this directly between its two runs.
     */
    @After
    public void stop() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) != null) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /**
     * Press and release are both sent before sync, so a key never stays held between steps; tests
     * that need a held key call display directly.
     */
    void key(int code) throws Exception {
        display.keyPressed(code);
        display.keyReleased(code);
        sync();
    }

    /**
     * The Command is read from the current screen's field of that name, so the name must match a
     * field such as "menuCommand" or "restartCommand".
     */
    void command(String name) throws Exception {
        Displayable d = display.getCurrent();
        display.commandAction((Command) obj(d, name), d);
        sync();
    }

    /**
     * Waits until the host has handed every key and command sent so far to the game, and then
     * whatever they queued in turn, such as a new screen.
     */
    void sync() throws Exception {
        // The first round waits for events queued before it; the second waits for anything those
        // events queued, such as a screen change made through callSerially. One round would let a
        // test read the old screen.
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            display.getDisplay().callSerially(done::countDown);
            assertTrue(done.await(15, TimeUnit.SECONDS));
        }
    }

    /** Paints the current screen; unlike the host, lets an image the game cannot draw fail the test. */
    void paint() throws Exception {
        Displayable d = display.getCurrent();
        Method paint = d.getClass().getMethod("paint", Graphics.class);
        paint.setAccessible(true);
        // The image has the default device's full size; reflection rethrows any failure in the
        // game's paint as an InvocationTargetException, so a missing image fails the test.
        paint.invoke(d, Image.createImage(W, H).getGraphics());
    }

    String current() {
        return display.getCurrent().getClass().getName();
    }

    Object engine() throws Exception {
        return obj(display.getCurrent(), "engine");
    }

    /**
     * The store is opened with create true, so an absent store reads as null rather than throwing;
     * only the first record is read.
     */
    String record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("saving2", true);
        RecordEnumeration en = rs.enumerateRecords(null, null, false);
        return en.hasNextElement() ? new DataInputStream(new ByteArrayInputStream(en.nextRecord())).readUTF() : null;
    }

    static int playerState(Object owner, String name) throws Exception {
        return ((Player) obj(owner, name)).getState();
    }

    /**
     * Counts stack frames of GameScreen.run across all live threads, so a level loop left running
     * after leaving a level raises the count.
     */
    static int gameScreenThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) n++;
        return n;
    }

    /**
     * Fields may be declared on a superclass of the runtime class, so the search climbs the
     * hierarchy and rethrows NoSuchFieldException once it reaches Object.
     */
    static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /**
     * obj, get and set all take the field by name through field(); get and set require an int
     * field.
     */
    static Object obj(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static int get(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    static void set(Object o, String name, int value) throws Exception {
        field(o, name).setInt(o, value);
    }

    /** Past bonus 800 no enemy comes any more: with every slot emptied the level is cleared. */
    static void clear(Object level) throws Exception {
        set(level, "bonus", 800);
        // All thirty enemy slots are emptied, so gameState 100 marks the cleared level.
        for (int i = 0; i < 30; i++) set(slot(level, "enemies", i), "state", 0);
        await(() -> get(level, "gameState") == 100);
    }

    /**
     * The table is read afresh by name on each call, so the slot returned is the element in place
     * at that moment.
     */
    static Object slot(Object level, String table, int i) throws Exception {
        return Array.get(obj(level, table), i);
    }

    /**
     * Polls every 10 ms for at most 15 seconds and fails with "timed out"; a condition that throws
     * ends the wait with that exception.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // ── 1 start ──────────────────────────────────────────────────────────────

    @Test
    public void startShowsTheSplashThenLoadsTheSaveIntoTheMenu() throws Exception {
        // This save holds level 4, gold 1500, sound on and purchase levels 1, 2, 0, 0, 0.
        start("004001500001001002000000000");
        // The splash is an inner class of Defense other than MenuCanvas.
        assertTrue(current().startsWith("Defense$") && !current().endsWith("MenuCanvas"));
        paint();
        key(FIRE);
        assertTrue(current().endsWith("MenuCanvas"));
        assertEquals(4, get(midlet, "level"));
        assertEquals(1500, get(midlet, "gold"));
        assertArrayEquals(new int[] {1, 2, 0, 0, 0}, (int[]) obj(midlet, "purchased"));
        await(() -> get(engine(), "stage") > 10);
        // The menu first shows its title (gameState 1); FIRE then opens the list (gameState 2)
        // with entry 1 selected.
        assertEquals(1, get(engine(), "gameState"));
        assertEquals(1500, get(engine(), "coins"));
        key(FIRE);
        assertEquals(2, get(engine(), "gameState"));
        assertEquals(1, get(engine(), "selection"));
        paint();
    }

    // ── 2 main menu ──────────────────────────────────────────────────────────

    @Test
    public void menuWrapsBothWaysAndFirePicks() throws Exception {
        // UP from entry 1 wraps to 6, DOWN from 6 wraps back to 1, and two more DOWNs reach 3.
        toMenu(null);
        key(UP);
        assertEquals(6, get(engine(), "selection"));
        key(DOWN);
        assertEquals(1, get(engine(), "selection"));
        key(DOWN);
        key(DOWN);
        assertEquals(3, get(engine(), "selection"));
        key(FIRE);
        assertEquals(5, get(engine(), "gameState"));
    }

    // ── 3 play ───────────────────────────────────────────────────────────────

    @Test
    public void continueStartsTheSavedLevelWithItsGoldAndBalls() throws Exception {
        // Level 3, gold 1500 and balls 1 and 2 owned should reach the level as level, score and
        // weaponLevels.
        toMenu("003001500001001002000000000");
        Object level = play(1);
        assertEquals(3, get(level, "level"));
        assertEquals(1500, get(level, "score"));
        assertArrayEquals(new int[] {1, 2, 0, 0, 0}, (int[]) obj(level, "weaponLevels"));
    }

    @Test
    public void newGameStartsLevelOneWithNoGoldAndTheStoneBallAndBackCloses() throws Exception {
        toMenu("003001500001001002000000000");
        // Play's popup opens on continue; UP and FIRE close it with no choice made (popupKind back
        // to 0).
        choose(1);
        key(UP);
        key(FIRE);
        assertEquals(2, get(engine(), "gameState"));
        assertEquals(0, get(engine(), "popupKind"));
        Object level = play(2);
        assertEquals(1, get(level, "level"));
        assertEquals(0, get(level, "score"));
        // A new game keeps only the stone ball at level 1, whatever the save owned.
        assertArrayEquals(new int[] {1, 0, 0, 0, 0}, (int[]) obj(level, "weaponLevels"));
    }

    // ── 4 shop ───────────────────────────────────────────────────────────────

    @Test
    public void shopSellsABallForItsPriceAndSaves() throws Exception {
        // Here ball 2 is not yet owned (purchase levels 1, 0, 0, 0, 0).
        toMenu("003001500001001000000000000");
        choose(2);
        assertEquals(6, get(engine(), "gameState"));
        await(() -> get(engine(), "dialogKind") == 3);
        assertEquals(1500, get(engine(), "coins"));
        key(DOWN);
        // DOWN moves the shop to the second ball (dialogKind 4); FIRE opens the confirm popup
        // (gameState 8, popupKind 2) and a second FIRE buys.
        await(() -> get(engine(), "dialogKind") == 4);
        key(FIRE);
        assertEquals(8, get(engine(), "gameState"));
        assertEquals(2, get(engine(), "popupKind"));
        paint();
        key(FIRE);
        assertEquals(6, get(engine(), "gameState"));
        // Gold falls from 1500 to 500, so that ball costs 1000; the purchase is written to the
        // store at once.
        assertEquals(500, get(midlet, "gold"));
        assertEquals(500, get(engine(), "coins"));
        assertArrayEquals(new int[] {1, 2, 0, 0, 0}, (int[]) obj(midlet, "purchased"));
        assertEquals("003000500001001002000000000", record());
    }

    @Test
    public void shopRefusesAnOwnedBallAndOneTooDear() throws Exception {
        // Ball 2 is already owned and the fifth ball costs more than 1500, so neither gold,
        // purchases nor the record may change.
        String save = "003001500001001002000000000";
        toMenu(save);
        choose(2);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        assertEquals(8, get(engine(), "gameState"));
        key(DOWN);
        key(FIRE);
        // After the refused buy, DOWN and FIRE close the popup on the list's entry 3.
        assertEquals(3, get(engine(), "selection"));
        key(DOWN);
        key(DOWN);
        assertEquals(5, get(engine(), "selection"));
        key(FIRE);
        key(FIRE);
        assertEquals(8, get(engine(), "gameState"));
        assertEquals(1500, get(midlet, "gold"));
        assertArrayEquals(new int[] {1, 2, 0, 0, 0}, (int[]) obj(midlet, "purchased"));
        assertEquals(save, record());
    }

    // ── 5 sound ──────────────────────────────────────────────────────────────

    @Test
    public void soundOffAndOnAreSavedAtOnceAndStopOrStartTheMusic() throws Exception {
        toMenu(null);
        // The menu music must be playing before sound is switched off, or the PREFETCHED check
        // below would pass trivially.
        await(() -> playerState(engine(), "musicPlayer") == Player.STARTED);
        choose(3);
        assertEquals(1, get(engine(), "popupKind"));
        paint();
        key(DOWN);
        // DOWN then FIRE picks "off" in the sound popup (popupKind 1); FIRE alone later picks
        // "on".
        key(FIRE);
        assertEquals(2, get(engine(), "gameState"));
        assertEquals(0, get(midlet, "sound"));
        // Only the sound digits change, 001 to 000 and back, and the record is written without
        // leaving the menu.
        assertEquals("001000000000001000000000000", record());
        // Under the Mobile Media API a stopped player returns to PREFETCHED.
        assertEquals(Player.PREFETCHED, playerState(engine(), "musicPlayer"));
        choose(3);
        key(FIRE);
        assertEquals(1, get(midlet, "sound"));
        assertEquals("001000000001001000000000000", record());
        assertEquals(Player.STARTED, playerState(engine(), "musicPlayer"));
    }

    // ── 6 help, 7 about ──────────────────────────────────────────────────────

    @Test
    public void helpScrollsWithinItsBoundsAndFireReturns() throws Exception {
        toMenu(null);
        choose(4);
        assertEquals(4, get(engine(), "gameState"));
        assertEquals(2, get(engine(), "dialogKind"));
        // menuY starts at H/2 - 20, i.e. 90, and two DOWNs take it to 20; two UPs bring it back,
        // so the scroll is bounded at both ends.
        assertEquals(H / 2 - 20, get(engine(), "menuY"));
        paint();
        key(DOWN);
        key(DOWN);
        assertEquals(H / 2 - 90, get(engine(), "menuY"));
        key(UP);
        key(UP);
        assertEquals(H / 2 - 20, get(engine(), "menuY"));
        key(FIRE);
        assertEquals(2, get(engine(), "gameState"));
        assertEquals(0, get(engine(), "dialogKind"));
    }

    @Test
    public void aboutScrollsAndFireReturns() throws Exception {
        toMenu(null);
        choose(5);
        assertEquals(3, get(engine(), "gameState"));
        assertEquals(1, get(engine(), "dialogKind"));
        paint();
        key(DOWN);
        // About reaches the same lowest offset of 20 after a single DOWN.
        assertEquals(H / 2 - 90, get(engine(), "menuY"));
        key(FIRE);
        assertEquals(2, get(engine(), "gameState"));
        assertEquals(0, get(engine(), "dialogKind"));
    }

    // ── 8 exit ───────────────────────────────────────────────────────────────

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // Entry 6 of the main list is exit.
        toMenu(null);
        while (get(engine(), "selection") != 6) key(DOWN);
        // the host's event queue ends with the MIDlet, so the key is not followed by sync()
        display.keyPressed(FIRE);
        // The MIDlet's context disappears once it has ended.
        await(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    // ── 9 a level ────────────────────────────────────────────────────────────

    @Test
    public void aChargedShellArcsExplodesAndHitsAnEnemyAndACell() throws Exception {
        // The level's first live enemy is found and watched until its y grows, proving the level
        // loop is running before any input is sent.
        toMenu(null);
        Object level = play(1);
        Object enemy = null;
        for (int i = 0; enemy == null; i++)
            if (get(slot(level, "enemies", i), "state") != 0) enemy = slot(level, "enemies", i);
        int y = get(enemy, "y");
        Object marcher = enemy;
        await(() -> get(marcher, "y") > y);

        display.keyPressed(RIGHT);
        // W / 16 / 2 * 16 - 4 is 176 / 16 = 11, 11 / 2 = 5, 5 * 16 = 80, 80 - 4 = 76, so RIGHT is
        // held until the catapult passes x 76, near the middle.
        await(() -> get(level, "playerX") > W / 16 / 2 * 16 - 4);
        display.keyReleased(RIGHT);
        sync();
        // After the release the x is read only once movement has settled, since the shell must
        // start at that x.
        Thread.sleep(150);
        int x = get(level, "playerX");

        display.keyPressed(FIRE);
        // FIRE is held until power reaches 3, so the shell flies at least three steps.
        await(() -> get(level, "power") >= 3);
        display.keyReleased(FIRE);
        Object shell = slot(level, "shots", 0);
        await(() -> get(shell, "state") != 0);
        assertEquals(1, get(shell, "state"));
        assertEquals(x, get(shell, "x"));
        int limitY = get(shell, "limitY");
        // With H = 220, spacing is (220 - 55) / 11 = 15, so limitY must be 175 minus a whole
        // number of 15 px steps, at least 3; for example 3 steps give 130.
        int spacing = (H - 55) / 11;
        assertEquals(0, (H - 45 - limitY) % spacing);
        assertTrue((H - 45 - limitY) / spacing >= 3);
        assertEquals(0, get(level, "power"));

        // an enemy and a breakable cell wait where the shell comes down
        int col = x / 16;
        ((int[][]) obj(level, "grid"))[col][limitY / 16] = 6;
        ((int[][]) obj(level, "grid"))[col][(limitY - 7) / 16] = 6;
        set(enemy, "health", 100);
        // Until the shell explodes (state 10), the enemy is pinned just left of the shell's x at
        // its landing y, so the level's own movement cannot carry it away. Each grid column is 16
        // px wide, and value 6 is written into the cells at the landing row and 7 px above it.
        while (get(shell, "state") < 10) {
            set(enemy, "x", x - 5);
            set(enemy, "y", limitY);
            Thread.sleep(5);
        }
        assertEquals(10, get(shell, "state"));
        int amount = get(enemy, "amount");
        // Damage lies in 50 to 119 and is subtracted from the 100 health set above.
        assertTrue(amount >= 50 && amount < 120);
        assertEquals(100 - amount, get(enemy, "health"));
        // The level began with no gold, so the score of 10 comes from this hit alone.
        assertEquals(10, get(level, "score"));
        int cell = ((int[][]) obj(level, "grid"))[col][get(shell, "y") / 16];
        // The struck cell changes from 6 to a value in 70 to 77.
        assertTrue(cell >= 70 && cell <= 77);
        paint();
    }

    @Test
    public void theCatapultStopsAtBothEdges() throws Exception {
        toMenu(null);
        Object level = play(1);
        display.keyPressed(RIGHT);
        // The right stop is W - 16 = 160 and the left stop is 12; holding the key 250 ms longer
        // must not move past either.
        await(() -> get(level, "playerX") == W - 16);
        Thread.sleep(250);
        assertEquals(W - 16, get(level, "playerX"));
        display.keyReleased(RIGHT);
        display.keyPressed(LEFT);
        await(() -> get(level, "playerX") == 12);
        Thread.sleep(250);
        assertEquals(12, get(level, "playerX"));
        display.keyReleased(LEFT);
    }

    @Test
    public void ballSwitchingSkipsBallsNotOwned() throws Exception {
        // Only balls 0 and 1 are owned, so every switching key must land on one of those two.
        toMenu("001001500001001002000000000");
        Object level = play(1);
        key(POUND);
        assertEquals(1, get(level, "weapon"));
        key(NINE);
        assertEquals(0, get(level, "weapon"));
        key(NINE);
        key(STAR);
        assertEquals(0, get(level, "weapon"));
        key(SEVEN);
        assertEquals(0, get(level, "weapon"));
    }

    @Test
    public void aShotCostsItsPriceAndOneTheScoreCannotPayIsNotFired() throws Exception {
        // The save gives 1 gold and ball 1; POUND selects that ball, whose shot costs the whole
        // score.
        toMenu("001000001001001002000000000");
        Object level = play(1);
        key(POUND);
        key(FIRE);
        Object shell = slot(level, "shots", 0);
        await(() -> get(shell, "state") != 0);
        assertEquals(0, get(level, "score"));
        await(() -> get(shell, "state") == 0);
        // With score 0 a second FIRE fires nothing and leaves no charge in power.
        key(FIRE);
        Thread.sleep(300);
        assertEquals(0, get(shell, "state"));
        assertEquals(0, get(level, "score"));
        assertEquals(0, get(level, "power"));
    }

    @Test
    public void anEnemyAtTheWallCostsHealthAndABossComesAtItsMarkAndFiresBack() throws Exception {
        // This save has level 4 and no gold, but a play(1) continue starts at the level the save
        // holds.
        toMenu("004000000001001000000000000");
        Object level = play(1);
        Object enemy = slot(level, "enemies", 0);
        set(enemy, "y", H - 46);
        // An enemy placed at y H - 46 = 174 reaches the wall and costs 10 of the level's health,
        // from 120 to 110.
        await(() -> get(level, "health") == 110);

        set(level, "bonus", 300);
        // Raising bonus to 300 lets the level go on counting to 310; a boss then appears with
        // enemy state 5.
        await(() -> get(level, "bonus") == 310);
        Object boss = null;
        for (int i = 0; i < 30; i++)
            if (get(slot(level, "enemies", i), "state") == 5) boss = slot(level, "enemies", i);
        set(boss, "y", get(boss, "limitY"));
        set(boss, "frame", 80);
        boolean shot = false;
        // The boss is moved to its stop row with frame 80; within 3 seconds one of the thirty shot
        // slots must show state 100, a shot fired back.
        for (long end = System.currentTimeMillis() + 3000; !shot && System.currentTimeMillis() < end; Thread.sleep(10))
            for (int i = 0; i < 30; i++)
                if (get(slot(level, "shots", i), "state") == 100) shot = true;
        assertTrue(shot);
        paint();
    }

    // ── 10 level cleared ─────────────────────────────────────────────────────

    @Test
    public void fireOnAClearedLevelSavesTheNextLevelAndTheScoreAsGold() throws Exception {
        // Gold 500 in the save should be replaced by the level's score of 620 when the next level
        // is saved.
        toMenu("001000500001001000000000000");
        Object level = play(1);
        set(level, "score", 620);
        clear(level);
        paint();
        key(FIRE);
        await(() -> current().endsWith("MenuCanvas"));
        assertEquals(2, get(midlet, "level"));
        assertEquals(620, get(midlet, "gold"));
        assertEquals("002000620001001000000000000", record());
    }

    @Test
    public void theMenuCommandOnAClearedLevelSavesToo() throws Exception {
        toMenu("001000500001001000000000000");
        Object level = play(1);
        clear(level);
        // The menu command on a cleared level saves level 2 with the score, here the saved 500, as
        // gold.
        command("menuCommand");
        assertTrue(current().endsWith("MenuCanvas"));
        assertEquals("002000500001001000000000000", record());
    }

    // ── 11 death ─────────────────────────────────────────────────────────────

    @Test
    public void aRestartAfterDeathOrByCommandGivesBackTheGoldTheLevelBeganWith() throws Exception {
        toMenu("001001500001001002000000000");
        Object level = play(1);
        // Ball 1 costs 1 per shot here: three shots take 1500 to 1497, each awaited until
        // fireState returns to 0.
        key(POUND);
        for (int i = 0; i < 3; i++) {
            key(FIRE);
            await(() -> get(level, "fireState") == 0);
        }
        assertEquals(1497, get(level, "score"));
        set(level, "health", 0);
        await(() -> get(level, "gameState") == 10);
        paint();
        // On the death screen (gameState 10), FIRE restarts with gameState 0, health 120 and the
        // 1500 the level began with.
        key(FIRE);
        assertEquals(0, get(level, "gameState"));
        assertEquals(1500, get(level, "score"));
        assertEquals(120, get(level, "health"));
        await(() -> get(level, "fireState") == 0);

        key(POUND);
        key(FIRE);
        await(() -> get(level, "score") == 1499);
        // The restart command also refunds the shot just fired, 1499 back to 1500.
        command("restartCommand");
        assertEquals(1500, get(level, "score"));
    }

    // ── 12 leave a level ─────────────────────────────────────────────────────

    @Test
    public void theMenuCommandMidLevelSavesNothingAndBuildsOneMenu() throws Exception {
        String save = "001000500001001000000000000";
        toMenu(save);
        // The thread count is taken before the level starts, so leaving it must bring the count
        // back to this figure.
        int before = gameScreenThreads();
        Object level = play(1);
        set(level, "score", 620);
        command("menuCommand");
        assertTrue(current().endsWith("MenuCanvas"));
        // The level's running flag must be false once the menu is shown.
        assertTrue(!field(level, "running").getBoolean(level));
        Thread.sleep(300);
        assertEquals(before, gameScreenThreads());
        // Leaving mid-level keeps the saved gold of 500 and ignores the score of 620 set above.
        assertEquals(save, record());
        assertEquals(500, get(midlet, "gold"));
        await(() -> get(engine(), "stage") > 10);
        // One DOWN is sent once the rebuilt menu has loaded, and its selection is then checked.
        key(DOWN);
        assertEquals(1, get(engine(), "selection"));
    }

    // ── 13 save and load ─────────────────────────────────────────────────────

    @Test
    public void theRecordOneRunWritesIsReadByTheNextStart() throws Exception {
        // Level 9, gold 1234, sound on, purchase levels 1, 2, 3, 4, 0; turning sound off writes
        // the same record with sound 000.
        toMenu("009001234001001002003004000");
        choose(3);
        key(DOWN);
        key(FIRE);
        String saved = record();
        assertEquals("009001234000001002003004000", saved);
        // The first run is ended and a fresh host run reads the saved string back into the
        // MIDlet's fields.
        stop();

        start(saved);
        key(FIRE);
        assertEquals(9, get(midlet, "level"));
        assertEquals(1234, get(midlet, "gold"));
        assertEquals(0, get(midlet, "sound"));
        assertArrayEquals(new int[] {1, 2, 3, 4, 0}, (int[]) obj(midlet, "purchased"));
    }

    // ── 14 music ─────────────────────────────────────────────────────────────

    @Test
    public void menuAndLevelMusicPlayWhileSoundIsOnAndStopWhenLeft() throws Exception {
        toMenu(null);
        Object menu = engine();
        await(() -> playerState(menu, "musicPlayer") == Player.STARTED);
        Object level = play(1);
        // Entering a level stops the menu music and starts the level's MIDI player; the menu
        // command stops the level's player, and the rebuilt menu plays again.
        assertEquals(Player.PREFETCHED, playerState(menu, "musicPlayer"));
        assertEquals(Player.STARTED, playerState(level, "midiPlayer"));
        command("menuCommand");
        assertEquals(Player.PREFETCHED, playerState(level, "midiPlayer"));
        await(() -> get(engine(), "stage") > 10);
        assertEquals(Player.STARTED, playerState(engine(), "musicPlayer"));
    }

    @Test
    public void withSoundOffNoMusicStarts() throws Exception {
        toMenu("001000000000001000000000000");
        assertEquals(Player.PREFETCHED, playerState(engine(), "musicPlayer"));
        Object level = play(1);
        // With sound off, the level never creates its MIDI player.
        assertNull(obj(level, "midiPlayer"));
    }
}
