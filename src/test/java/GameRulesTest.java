/*
 * Checks single rules of the game inside the running MIDlet by setting static fields through Phone
 * and calling its methods by reflection, instead of playing. The collision test pauses the game
 * first so the game thread leaves the cave and the craft alone. It then lays out a fully open cave
 * and runs one Missile.update per case through fly. The other tests feed hand-made byte tables to
 * ResourceLoader.decodeValue, wrap and measure text, save and reload the score record, and stop
 * the game thread by clearing its currentThread field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules the game's jobs rest on, checked in the running MIDlet. */
public class GameRulesTest
{
    private Phone phone;

    @After
    public void stop()
    {
        if (phone != null)
            phone.stop();
    }

    /** Opens every cell, puts targets in ring slots at the craft's row and runs one step of the craft at y. */
    private void fly(int[] targets, int[] left, int y)
    {
        // Seventeen columns match the seventeen ring slots used below, each 25 cells tall.
        int[][] open = new int[17][25];
        for (int[] column : open)
            Arrays.fill(column, -1);
        phone.set("Rand", "cols", open);
        int[] types = new int[17];
        Arrays.fill(types, -1);
        int[] rows = new int[17];
        // targets holds pairs of ring slot and target type. Each target goes into the row
        // containing y, a row being 8 pixels: y 100 gives row 12.
        for (int i = 0; i < targets.length; i += 2)
        {
            types[targets[i]] = targets[i + 1];
            rows[targets[i]] = y >> 3;
        }
        phone.set("Rand", "spriteType", types);
        phone.set("Rand", "spriteRow", rows);
        phone.set("Rand", "targetsLeft", left);
        // posY keeps 16 fraction bits, so pixel y 100 is stored as 100 << 16 = 6553600.
        phone.set("Missile", "posY", (long) y << 16);
        // Zero velocity, flying set, finished cleared and score 0 make each step start from the
        // same state.
        phone.set("Missile", "velocityY", 0);
        phone.set("Missile", "flying", true);
        phone.set("Missile", "finished", false);
        phone.set("Missile", "score", 0);
        phone.call("Missile", "update");
    }

    @Test
    public void targetsInTheRingSlotAtTheCameraAreCountedScoredAndFinishAMissionOnlyInMode0() throws Exception
    {
        phone = Phone.atMenu();
        phone.play(0);
        phone.key(Phone.RIGHT_SOFT);
        // paused, so the game thread leaves the cave and the craft alone
        assertEquals(4, phone.get("GameCanvas", "state"));
        Object cave = phone.get("GameCanvas", "currentLevel");
        Graphics g = Image.createImage(128, 200).getGraphics();
        // paint is called with x 1000 and must leave scrollX at 1000, the camera position the ring
        // slot below is worked out from.
        cave.getClass().getMethod("paint", Graphics.class, int.class, int.class).invoke(cave, g, 1000, 0);
        assertEquals(1000, phone.get("Rand", "scrollX"));

        // the craft's centre is at x 30: (30 + 1000) >> 3 is column 128, ring slot 128 % 17 = 9
        // the craft's centre in the middle of row 12, not moving
        fly(new int[] {9, 1, 14, 0}, new int[] {2, 3, 4}, 12 * 8 + 4);
        // Only slot 9 is at the craft. Its type 1 target lowers targetsLeft[1] from 3 to 2, scores
        // 150 and empties the slot to -1, while the type 0 target in slot 14 stays.
        assertArrayEquals(new int[] {2, 2, 4}, (int[]) phone.get("Rand", "targetsLeft"));
        assertEquals(150, phone.get("Missile", "score"));
        assertEquals(-1, ((int[]) phone.get("Rand", "spriteType"))[9]);
        assertEquals(0, ((int[]) phone.get("Rand", "spriteType"))[14]);
        assertTrue((Boolean) phone.get("Missile", "flying"));

        // Taking the last target, type 2 with count 1, leaves every counter at zero and ends the
        // mission with fuseTimer 10.
        fly(new int[] {9, 2}, new int[] {0, 0, 1}, 12 * 8 + 4);
        assertFalse((Boolean) phone.get("Missile", "flying"));
        assertTrue((Boolean) phone.get("Missile", "finished"));
        assertEquals(10, phone.get("Missile", "fuseTimer"));

        // in the last row the outer points reach below the map, and the target there still counts
        fly(new int[] {9, 2}, new int[] {0, 0, 1}, 24 * 8);
        // y 192 is row 24, the last one.
        assertTrue((Boolean) phone.get("Missile", "finished"));

        // In gameMode 1 the same hit clears the last counter and scores 50, yet the craft flies on
        // and nothing finishes.
        phone.set("Rand", "gameMode", 1);
        fly(new int[] {9, 2}, new int[] {0, 0, 1}, 12 * 8 + 4);
        assertArrayEquals(new int[] {0, 0, 0}, (int[]) phone.get("Rand", "targetsLeft"));
        assertEquals(50, phone.get("Missile", "score"));
        assertTrue((Boolean) phone.get("Missile", "flying"));
        assertFalse((Boolean) phone.get("Missile", "finished"));
    }

    @Test
    public void aGameThreadThatIsNoLongerCurrentEndsAndStopsItsTimer() throws Exception
    {
        phone = Phone.atMenu();
        Thread gameThread = (Thread) phone.get("swMIDlet", "gameThread");
        int timers = GameJobsTest.timerThreads();
        // the stop signal, with the MIDlet left running
        gameThread.getClass().getField("currentThread").set(gameThread, null);
        // The thread must end within 3 s and leave one emulator timer fewer, without destroyApp
        // being called.
        gameThread.join(3000);
        assertFalse(gameThread.isAlive());
        phone.await(() -> GameJobsTest.timerThreads() == timers - 1);
    }

    private Object decode(int level, int type, int... data)
    {
        // The ints are cut to bytes, so 200 and 255 are stored as -56 and -1.
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            bytes[i] = (byte) data[i];
        phone.set("ResourceLoader", "binData", bytes);
        // decodeValue reads binData from offset 0.
        return phone.call("ResourceLoader", "decodeValue", 0, level, type);
    }

    @Test
    public void decodeValueReadsByteAndLittleEndianIntArraysAtBothLevels()
    {
        phone = Phone.atMenu();
        assertArrayEquals(new byte[] {1, 2, (byte) 200}, (byte[]) decode(1, 0, 3, 1, 2, 200));
        // Ints are little-endian: 01 02 00 00 gives 513, and four FF bytes give -1.
        assertArrayEquals(new int[] {513, -1}, (int[]) decode(1, 1, 2, 1, 2, 0, 0, 255, 255, 255, 255));
        // an inner length of 0 is a null array that still takes its length byte
        assertArrayEquals(new byte[][] {null, {5, 6}}, (byte[][]) decode(2, 0, 2, 0, 2, 5, 6));
        // The inner arrays take 1 + 4 and 1 + 8 bytes: {1}, then {256, 7}, since 00 01 00 00 is
        // 256.
        assertArrayEquals(new int[][] {{1}, {256, 7}}, (int[][]) decode(2, 1, 2, 1, 1, 0, 0, 0, 2, 0, 1, 0, 0, 7, 0, 0, 0));
        assertNull(decode(1, 0, 0));
    }

    @Test
    public void wrapTextBreaksAtTheTildeAndKeepsLinesInsideTheWidth()
    {
        phone = Phone.atMenu();
        // The tilde forces a break and is dropped; at width 85 the rest stays on one line.
        assertArrayEquals(new String[] {"one", "two three"}, (String[]) phone.call("TextRenderer", "wrapText", "one~two three", 85));
        String text = "a cave without end and a craft that climbs and falls through it";
        String[] lines = (String[]) phone.call("TextRenderer", "wrapText", text, 40);
        assertTrue(lines.length > 2);
        // Every line must measure under 40, and joining them with spaces must give back the text,
        // so breaks only replace spaces.
        for (String line : lines)
            assertTrue(line, (Integer) phone.call("TextRenderer", "measureText", line) < 40);
        assertEquals(text, String.join(" ", lines));
    }

    @Test
    public void theScoreRecordKeepsOpenLevelsAndFiveLittleEndianScores() throws Exception
    {
        phone = Phone.atMenu();
        phone.set("GameMenu", "unlockedLevels", 2);
        phone.set("GameMenu", "highScores", new int[] {1, 300, 70000, 0, 5});
        // saveScores writes record 1 of the store named by GameCanvas.storagePath.
        phone.call("GameMenu", "saveScores");
        RecordStore store = RecordStore.openRecordStore((String) phone.get("GameCanvas", "storagePath"), false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // unlockedLevels comes first, then the five scores, each as 4 little-endian bytes: 300 is
        // 0x012C, written 44 1 0 0, and 70000 is 0x011170, written 0x70 0x11 1 0.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 1, 0, 0, 0, 44, 1, 0, 0, 0x70, 0x11, 1, 0, 0, 0, 0, 0, 5, 0, 0, 0}, record);

        phone.set("GameMenu", "unlockedLevels", 0);
        phone.set("GameMenu", "highScores", new int[5]);
        // The fields are cleared first, so the check shows loadScores restoring both from the
        // record.
        phone.call("GameMenu", "loadScores");
        assertEquals(2, phone.get("GameMenu", "unlockedLevels"));
        assertArrayEquals(new int[] {1, 300, 70000, 0, 5}, (int[]) phone.get("GameMenu", "highScores"));
    }
}
