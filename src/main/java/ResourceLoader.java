/*
 * Loads game data from JAR resources and shows splash images. loadLanguage splits a text resource
 * into lines for one of two string tables. readResource returns a resource's bytes, first trying
 * the in-memory archive when asked. loadBinaryData reads the bindata.bin index into parallel
 * arrays plus binData, then fills the font and sprite tables through findEntry and decodeValue. An
 * instance runs on its own thread, showing each splash image for its delay on the canvas and then
 * clearing canvas.loadingMode; dismissSplash clears it early.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader implements Runnable
{
    public GameCanvas  canvas;
    /**
     * Paired by index with splashDelays, whose values are milliseconds passed to Thread.sleep.
     */
    public String[]  splashFiles = {"/1.png"};
    public int[]     splashDelays = {2000};
    public Image     splashImage;
    public static int        entryCount = 0;
    /**
     * Parallel archive arrays; readResource searches only the first entryCount names.
     */
    public static byte[]     dataBlob;
    public static String[]   entryNames;
    public static int[]      entryLengths;
    public static int[]      entryOffsets;
    public static String[]   strings;
    public static String[]   altLanguageStrings;
    /**
     * Parallel arrays indexed by entry, filled by loadBinaryData and searched by findEntry.
     */
    public static String[]   binNames;
    public static int[]      binTypes;
    public static int[]      binOffsets;
    public static int[]      binLevels;
    public static int             binCount;
    public static byte[]          binData;

    public ResourceLoader(GameCanvas gameView)
    {
        this.canvas = gameView;
    }

    public static final void loadLanguage(String archivePath, boolean isBackup)
    {
        try
        {
            final byte[] rawData = readResource("/language.iso", false);
            final String[] lines = new String[2000];
            int lineCount = 0;
            int scanStart = 0;
            final byte NEWLINE = 0x0A;
            // Each 0x0A byte ends a line decoded as ISO8859_1. Bytes after the final newline are
            // not stored, and a carriage return before a newline stays in the string. More than
            // 2000 lines throws, and the catch leaves both tables unchanged.
            for (int i = 0; i < rawData.length; i++)
            {
                if (rawData[i] == NEWLINE)
                {
                    byte[] lineBytes = new byte[i - scanStart];
                    System.arraycopy(rawData, scanStart, lineBytes, 0, lineBytes.length);
                    lines[lineCount++] = new String(lineBytes, "ISO8859_1");
                    scanStart = i + 1;
                }
            }
            // isBackup picks which table is replaced: strings or altLanguageStrings.
            if (!isBackup)
            {
                strings = new String[lineCount];
                for (int i = 0; i < lineCount; i++)
                    strings[i] = lines[i];
            }
            else
            {
                altLanguageStrings = new String[lineCount];
                for (int i = 0; i < lineCount; i++)
                    altLanguageStrings[i] = lines[i];
            }
        }
        catch (Exception e)
        {
        }
    }

    // Takes the entry from the in-memory archive when asked to, otherwise reads the resource (at most 20000 bytes).
    public static final byte[] readResource(String resourcePath, boolean useCache)
    {
        // The first entry whose name matches is copied out of dataBlob into a new array.
        if (useCache)
        {
            for (int i = 0; i < entryCount; i++)
            {
                if (resourcePath.equals(entryNames[i]))
                {
                    byte[] result = new byte[entryLengths[i]];
                    System.arraycopy(dataBlob, entryOffsets[i], result, 0, entryLengths[i]);
                    return result;
                }
            }
        }
        // A missing resource gives a null stream. The resulting exception is caught, and whatever
        // was read is returned, which here is zero bytes.
        InputStream stream = new Object().getClass().getResourceAsStream(resourcePath);
        byte[] buffer = new byte[20000];
        int bytesRead = 0;
        int position = 0;
        try
        {
            // Reading stops at end of stream or when the buffer is full. At position 20000 a
            // zero-length read returns 0, so a 25000-byte resource comes back as its first 20000
            // bytes.
            while (true)
            {
                bytesRead = stream.read(buffer, position, buffer.length - position);
                if (bytesRead <= 0)
                    break;
                position += bytesRead;
            }
            stream.close();
        }
        catch (Exception e)
        {
        }
        byte[] output = new byte[position];
        System.arraycopy(buffer, 0, output, 0, position);
        return output;
    }

    public static final void loadBinaryData()
    {
        try
        {
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/bindata.bin"));
            // The header is an unsigned entry count and a big-endian data size. Each entry then
            // holds three name bytes, a type byte, an unsigned level byte and an int offset.
            binCount = stream.readByte() & 0xFF;
            int totalDataSize = stream.readInt();
            binTypes = new int[binCount];
            binOffsets = new int[binCount];
            binLevels = new int[binCount];
            binNames = new String[binCount];
            for (int i = 0; i < binCount; i++)
            {
                binNames[i] = "";
                for (int j = 0; j < 3; j++)
                {
                    binNames[i] = binNames[i] + (char)stream.readByte();
                }
                binTypes[i] = stream.readByte();
                // The level byte is passed to decodeValue as the nesting level.
                binLevels[i] = stream.readByte() & 0xFF;
                binOffsets[i] = stream.readInt();
            }
            binData = new byte[totalDataSize];
            // Each read subtracts the bytes it stored until totalDataSize bytes are in binData.
            // For example, 1000 bytes can arrive as 600 and then 400.
            for (int i = totalDataSize; i > 0; i -= stream.read(binData, totalDataSize - i, i))
            {
            }
            stream.close();
        }
        catch (Exception e)
        {
        }
        // This runs after the catch too, so the tables are filled from whatever index was read.
        TextRenderer.charWidths = (byte[][])findEntry("FNL");
        TextRenderer.baselines = (byte[][])findEntry("FNO");
        TextRenderer.charMap = (byte[][])findEntry("FNI");
        GameSprite.spriteData = (byte[][])findEntry("SPR");
    }

    public static final Object findEntry(String name)
    {
        int index = -1;
        // The loop does not stop at a match, so the last entry with the name wins.
        for (int i = 0; i < binCount; i++)
        {
            if (name.equals(binNames[i]))
                index = i;
        }
        return decodeValue(binOffsets[index], binLevels[index], binTypes[index]);
    }

    // Reads a length-prefixed array from binData: level 1 gives a flat array, level 2 an array of flat arrays.
    // Type 0 is byte, 1 is little-endian int, 2 is boolean.
    public static final Object decodeValue(int offset, int level, int type)
    {
        // The length prefix is unsigned (0 to 255), and a length of 0 gives null.
        int length = binData[offset] & 0xFF;
        offset++;
        if (length == 0)
            return null;
        if (level == 1)
        {
            switch (type)
            {
            case 0:
                byte[] bytes = new byte[length];
                for (int i = 0; i < length; i++)
                    bytes[i] = binData[offset + i];
                return bytes;
            case 1:
                int[] ints = new int[length];
                int pos = offset;
                for (int i = 0; i < length; i++)
                {
                    // Four bytes are combined low byte first. For example, 0x10 0x27 0x00 0x00
                    // gives 10000.
                    ints[i] = binData[pos++] & 0xFF;
                    ints[i] += (binData[pos++] & 0xFF) << 8;
                    ints[i] += (binData[pos++] & 0xFF) << 16;
                    ints[i] += (binData[pos++] & 0xFF) << 24;
                }
                return ints;
            case 2:
                boolean[] bools = new boolean[length];
                for (int i = 0; i < length; i++)
                {
                    if (binData[offset + i] != 0)
                        bools[i] = true;
                    else
                        bools[i] = false;
                }
                return bools;
            }
        }
        // Level 2 holds a count followed by that many length-prefixed level 1 records back to
        // back. For example, bytes 2, 3, a, b, c, 1, d decode to {a, b, c} and {d}.
        int pos = offset;
        if (level == 2)
        {
            switch (type)
            {
            case 0:
                byte[][] bytes2D = new byte[length][];
                for (int i = 0; i < length; i++)
                {
                    bytes2D[i] = (byte[])decodeValue(pos, level - 1, type);
                    pos += (binData[pos] & 0xFF) + 1;
                }
                return bytes2D;
            case 1:
                int[][] ints2D = new int[length][];
                for (int i = 0; i < length; i++)
                {
                    ints2D[i] = (int[])decodeValue(pos, level - 1, type);
                    // Int records take four bytes per element plus their one-byte prefix.
                    pos += (binData[pos] & 0xFF) * 4 + 1;
                }
                return ints2D;
            case 2:
                boolean[][] bools2D = new boolean[length][];
                for (int i = 0; i < length; i++)
                {
                    bools2D[i] = (boolean[])decodeValue(pos, level - 1, type);
                    pos += (binData[pos] & 0xFF) + 1;
                }
                return bools2D;
            }
        }
        // Any other level or type combination gives null.
        return null;
    }

    public final void drawSplash(Graphics g)
    {
        g.setColor(0, 0, 0);
        // A fixed 300 by 300 area is cleared, and the image is centred on the canvas size.
        g.fillRect(0, 0, 300, 300);
        if (splashImage != null)
        {
            g.drawImage(splashImage, (canvas.getWidth() - splashImage.getWidth()) / 2, (canvas.getHeight() - splashImage.getHeight()) / 2, 0);
        }
    }

    public final void run()
    {
        for (int i = 0; i < splashFiles.length; i++)
        {
            try
            {
                splashImage = Image.createImage(splashFiles[i]);
                // Flushing before and after repaint gets the image on screen before the thread
                // sleeps.
                canvas.serviceRepaints();
                canvas.repaint();
                canvas.serviceRepaints();
                Thread.sleep(splashDelays[i]);
            }
            catch (Exception e)
            {
            }
        }
        // After the last image, loading mode ends so the canvas draws the game.
        splashImage = null;
        canvas.loadingMode = false;
        canvas.repaint();
    }

    public final void dismissSplash(int keyCode)
    {
        // A key ends the splash at once, while run's thread finishes its sleep and clears loading
        // mode again afterwards.
        splashImage = null;
        canvas.loadingMode = false;
        canvas.repaint();
    }
}
