/*
 * Loads four binary game-data resources on demand and keeps the saved progress. ensureLoaded(type)
 * maps a type from 0 to 3 onto a resource id. The matching private reader parses that stream into
 * flat arrays: level tables, a flag table with an object table, nested wave data, or two key
 * lookup tables. clearData(type) drops one set so the next ensureLoaded reads it again, and the
 * getters index the arrays directly, assuming the matching type is loaded. Progress, meaning the
 * unlocked world and six best scores, lives in one record of a record store, read by load and
 * rewritten whole by save.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameDataStore
{
    /**
     * Indexed by the type passed to ensureLoaded; a type outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException before anything is read.
     */
    private static final short[] resourceIds = {
        225, 242, 31, 198
    };

    private ImageResources source;
    /**
     * Record ids and their 64-bit masks, parallel arrays filled by readTables.
     */
    private short[] ids;
    private long[] groupMasks;
    /**
     * One int array per level table: slot 0 is the row count, slots 1 to 4 hold four shorts read
     * after the rows, and each row takes eight slots starting at slot 5.
     */
    private int[][] tables;
    /**
     * Highest unlocked world index; resetProgress sets it to -1 and resetUnlockedWorld sets it to
     * 0.
     */
    private int unlockedWorld;
    /**
     * Flat triples of two short keys followed by a short value.
     */
    private short[] mappings;
    /**
     * Flat triples of key, kind and int value.
     */
    private int[] intMappings;
    /**
     * Three values per row: a mask word, an unsigned byte and a signed byte.
     */
    private short[] flags;
    /**
     * Five shorts per row, searched by the first short of each row.
     */
    private short[] objectTable;
    private short[] indexes;
    /**
     * Indexed [entry][group][item]; each leaf is a header int followed by event triples.
     */
    private int[][][][] waves;
    /**
     * One byte per entry and group, read just before that group's items.
     */
    private byte[][] maxAttackers;
    /**
     * Best score for each of six levels, kept in memory and persisted by save.
     */
    private int[] scores = new int[6];

    public GameDataStore(ImageResources pResources)
    {
        this.source = pResources;
    }

    public final boolean ensureLoaded(int type)
    {
        boolean result = false;
        // The resource is opened even when the data is already cached; the || below
        // short-circuits, so the reader only runs when the data is missing.
        InputStream inputStream = this.source.openResource(resourceIds[type]);
        switch (type)
        {
        case 0:
            result = this.tables != null || readTables(inputStream);
          break;
        case 1:
            result = this.flags != null || readFlags(inputStream);
          break;
        case 2:
            // Either wave array being present counts as loaded.
            result = waves != null || indexes != null || readNested(inputStream);
          break;
        case 3:
            result = this.mappings != null || this.intMappings != null || readMappings(inputStream);
          break;
        }

        // The stream is closed on every path, and a failing close does not change the result.
        try
        {
          inputStream.close();
        }
        catch (IOException ioexception)
        {
        }

        return result;
    }

    /**
     * Nulls the cache for one type so the next ensureLoaded parses the resource again; unknown
     * types change nothing.
     */
    public final void clearData(int type)
    {
        switch (type)
        {
        case 0:
            this.tables = null;
          break;
        case 1:
            this.flags = null;
          break;
        case 2:
            waves = null;
            indexes = null;
          break;
        case 3:
            this.mappings = null;
            this.intMappings = null;
          break;
        }
    }

    public final short[] getIds()
    {
        return this.ids;
    }

    public final long[] getGroupMasks()
    {
        return this.groupMasks;
    }

    public final int getTableCount()
    {
        // Throws NullPointerException unless type 0 has been loaded; the other table getters have
        // the same precondition.
        return this.tables.length;
    }

    public final int getTableValue(int table, int index)
    {
        int[] t = this.tables[table];
        return t[index];
    }

    /**
     * The row index selects an eight-slot block after the five header slots, so index 1 with
     * subIndex 3 reads slot 5 + 8 + 3 = 16. subIndex 0 and 1 are the low and high halves of the
     * row's long.
     */
    public final int getTableSlot(int table, int index, int subIndex)
    {
        int slot = 5 + (index << 3);
        slot += subIndex;

        int[] t = this.tables[table];
        return t[slot];
    }

    /**
     * Linear search on slot 1 of each table. When nothing matches it returns 0, the same value as
     * a match on the first table.
     */
    public final int findIndexById(int id)
    {
        for (int i = 0; i < this.tables.length; i++)
        {
            int[] t = this.tables[i];
            if (t[1] == id)
                return i;
        }

        return 0;
    }

    public final int getTableImageId(int table)
    {
        int[] t = this.tables[table];
        return t[4];
    }

    public final int getUnlockedWorld()
    {
        return this.unlockedWorld;
    }

    /**
     * Unlocks the world after the one the screen shows, capped at the table count and never
     * lowered. With world 2 completed and 5 tables, min(3, 5) gives 3, and an unlockedWorld of 4
     * would stay 4. The best score is then updated for the completed world and all progress is
     * saved, so the tables must be loaded and the world must be below 6.
     */
    public final void unlockNextWorld()
    {
        GameScreen gameScreen = GameScreen.getInstance();
        int nCompleted = gameScreen.getWorld();
        this.unlockedWorld = Math.max(Math.min(nCompleted + 1, this.tables.length), this.unlockedWorld);
        updateScore(nCompleted, GameScreen.getTotalScore());
        save();
    }

    private boolean readTables(InputStream pInputStream)
    {
        boolean result = true;
        DataInputStream dataInput = new DataInputStream(pInputStream);

        try
         {
             // The stream holds a short record count, then a short id and a long mask per record.
             // Next come a byte table count and, per table, a byte row count, each row as a long
             // plus six shorts, and finally four shorts for slots 1 to 4.
             int numRecords = dataInput.readShort();
             short[] inputIds = new short[numRecords];
             long[] inputValues = new long[numRecords];

             for (int i = 0; i < numRecords; i++)
             {
                 inputIds[i] = dataInput.readShort();
                 inputValues[i] = dataInput.readLong();
             }

             // ids and groupMasks are assigned before the level tables are parsed, so a later read
             // failure leaves them set while tables stays null.
             this.ids = inputIds;
             this.groupMasks = inputValues;
             int numLevelTables = dataInput.readByte();
             this.tables = new int[numLevelTables][];

             for (int table = 0; table < numLevelTables; table++)
             {
                 int tableRows = dataInput.readByte();
                 // Two rows give 5 + 16 = 21 slots.
                 int tableData[] =  new int[5 + (tableRows << 3)];
                 tableData[0] = tableRows;
                 int slot = 5;

                 for (int row = 0; row < tableRows; row++)
                 {
                     long tableRow = dataInput.readLong();
                     // The low 32 bits of the long go to the first slot of the row and the high 32
                     // bits to the second.
                     tableData[slot++] = (int)tableRow;
                     tableData[slot++] = (int)(tableRow >> 32);

                     for (int column = 2; column < 8; column++)
                         tableData[slot++] = dataInput.readShort();
                 }

                 // These four shorts follow the rows in the stream even though they sit before the
                 // rows in the array.
                 for (int i = 1; i < 5; i++)
                     tableData[i] = dataInput.readShort();

                 this.tables[table] = tableData;
             }
        }
        catch (IOException ioexception)
        {
            result = false;
        }

        return result;
    }

    /**
     * Scans the flat triples for the first one whose two keys both match and returns its third
     * short.
     */
    public final short lookupMapping(short key1, short key2, short assumedValue)
    {
        for (int i = 0; i < this.mappings.length; i += 3)
            if (this.mappings[i] == key1 && this.mappings[i + 1] == key2) return this.mappings[i + 2];

        return 391;
    }

    public final int lookupIntMapping(int key, int assumedKey, int assumedValue)
    {
        for (int i = 0; i < this.intMappings.length; i += 3)
            if (this.intMappings[i] == key && this.intMappings[i + 1] == 8) return this.intMappings[i + 2];

        return assumedValue;
    }

    private boolean readMappings(InputStream pInputStream)
    {
        boolean result = true;
        short[] shortMappings = null;
        int normalMappingLength = 0;
        int longMappingLength = 0;
        int i = 0;
        DataInputStream dataInputStream = new DataInputStream(pInputStream);
        try
        {
            // The stream holds a short count of short mappings, each a short, a byte and a short.
            // It then holds a short count of int mappings, each a short key, a byte kind and an
            // int value. Byte fields are sign-extended.
            normalMappingLength = dataInputStream.readShort();
            shortMappings = new short[normalMappingLength * 3];

            for (i = 0; i < shortMappings.length; ) {
                shortMappings[i++] = dataInputStream.readShort();
                shortMappings[i++] = dataInputStream.readByte();
                shortMappings[i++] = dataInputStream.readShort();
            }

            longMappingLength = dataInputStream.readShort();
            int[] longMappings = new int[longMappingLength*3];

            int longMappingIndex = 0;
            for (longMappingIndex = 0; longMappingIndex < longMappings.length; ) {
                int key = dataInputStream.readShort();
                longMappings[longMappingIndex++] = key;

                int kind = dataInputStream.readByte();
                longMappings[longMappingIndex++] = kind;

                int value = dataInputStream.readInt();
                longMappings[longMappingIndex++] = value;
            }

            // Both tables are assigned only after the whole stream has been read, so a failure
            // keeps the previous arrays.
            this.mappings = shortMappings;
            this.intMappings = longMappings;
        }
        catch (IOException ioexception)
        {
            System.out.println(ioexception);
            result = false;
        }

        return result;
    }

    public final boolean isFlagSet(int index, int mask)
    {
        // Tests the first short of the row against the mask; row 2 uses slot 6.
        int base = index * 3;
        return (this.flags[base] & mask) != 0;
    }

    public final int getTypeValue(int row, int column)
    {
        // Only the row is range-checked, and the method returns -1 outside the range. Column must
        // be 0 to 2, so row 2 column 1 reads slot 7.
        return row >= 0 && row * 3 < this.flags.length ? this.flags[row * 3 + column] : -1;
    }

    /**
     * Returns the base slot of the first matching row, which is a multiple of 5 rather than a row
     * number, or -1 when none matches. getObjectValue expects this base slot.
     */
    public final int findObjectIndex(int objectType)
    {
        int i = 0;
        do
        {
            if (i >= this.objectTable.length)
              break;

            if (this.objectTable[i] == objectType)
              return i;

            i += 5;
        } while (true);

        (new StringBuffer()).append("could not find objectToWeaponData for object type: ").append(objectType).toString();
        return -1;
    }

    public final int getObjectValue(int objectIndex, int index)
    {
        return this.objectTable[objectIndex + index];
    }

    private boolean readFlags(InputStream pInputStream)
    {
        boolean result = true;
        DataInputStream dataInput = new DataInputStream(pInputStream);

        try
        {
            short[] flagTable = null;
            // The stream holds a byte row count and three values per row: a short, an unsigned
            // byte and a signed byte. It then holds a byte object-row count and five shorts per
            // object row. Counts are signed bytes, so each is 0 to 127.
            int tableRows = dataInput.readByte();
            flagTable = new short[tableRows * 3];

            for (int i = 0; i < flagTable.length; i += 3)
            {
                flagTable[i] = dataInput.readShort();
                int counterA = dataInput.readUnsignedByte();
                flagTable[i + 1] = (short)counterA;
                int counterB = dataInput.readByte();
                flagTable[i + 2] = (short)counterB;
            }

            // flags is assigned before the object rows are read.
            this.flags = flagTable;
            int numObjectRows = dataInput.readByte();
            short[] objects = new short[numObjectRows*5];

            for (int i = 0; i < objects.length; i++)
                objects[i] = dataInput.readShort();

            this.objectTable = objects;
        }
        catch (IOException ioexception)
        {
            System.out.println(ioexception);
            result = false;
        }

        return result;
    }

    /**
     * Returns the event array for one item, or null when entry is -1 or any index runs past the
     * end of its level.
     */
    public final int[] getWave(int entry, int group, int item)
    {
        if (entry != -1 && entry < this.waves.length)
        {
            if (group >= this.waves[entry].length)
              return null;
            if (item >= this.waves[entry][group].length)
              return null;
            return this.waves[entry][group][item];
        }
        else
          return null;
    }

    /**
     * A leaf holds one header int and then three ints per event, so a length of 7 gives (7 - 1) /
     * 3 = 2 events. Event 1's location, time and type sit in slots 4, 5 and 6.
     */
    public static int countWaveEvents(int[] triples)
    {
        return (triples.length - 1) / 3;
    }

    public static int getWaveFlags(int[] triples)
    {
        return triples[0];
    }

    public static int getEventLocation(int[] triples, int triple)
    {
        return triples[triple * 3 + 1];
    }

    public static int getEventTime(int[] triples, int triple)
    {
        return triples[triple * 3 + 1 + 1];
    }

    public static int getEventType(int[] triples, int triple)
    {
        return triples[triple * 3 + 2 + 1];
    }

    /**
     * Returns 0 for an entry with no groups; otherwise group must be in range.
     */
    public final int getMaxAttackers(int entry, int group)
    {
        if (this.maxAttackers[entry].length > 0)
            return this.maxAttackers[entry][group];
        else
            return 0;
    }

    private boolean readNested(InputStream pInputStream)
    {
        boolean result = true;
        DataInputStream dataInput = new DataInputStream(pInputStream);

        try
        {
            // Per entry the stream holds a short index and a byte group count. Per group it holds
            // a byte stored in maxAttackers and a byte item count. Per item it holds an int header
            // and a byte event count, then per event a byte location, an int time and a short
            // type.
            int entryCount = dataInput.readByte();
            short[] indexTable = new short[entryCount];
            int[][][][] nestedTable = new int[entryCount][][][];
            byte[][] byteTable = new byte[entryCount][];

            for (int entry = 0; entry < entryCount; entry++)
            {
                indexTable[entry] = dataInput.readShort();
                int groupCount = dataInput.readByte();
                nestedTable[entry] = new int[groupCount][][];
                byteTable[entry] = new byte[groupCount];

                for (int group = 0; group < groupCount; group++)
                {
                    byteTable[entry][group] = dataInput.readByte();
                    int itemCount = dataInput.readByte();
                    nestedTable[entry][group] = new int[itemCount][];

                    for (int item = 0; item < itemCount; item++)
                    {
                        int header = dataInput.readInt();
                        int tripleCount = dataInput.readByte();

                        int[] triples = new int[tripleCount * 3 + 1];
                        nestedTable[entry][group][item] = triples;
                        triples[0] = header;

                        for (int triple = 0; triple < tripleCount; triple++)
                        {
                            triples[triple * 3 + 1] = dataInput.readByte();
                            triples[triple * 3 + 1 + 1] = dataInput.readInt();
                            triples[triple * 3 + 2 + 1] = dataInput.readShort();
                        }
                    }
                }
            }

            // All three arrays are assigned together only after a full read, so a failure keeps
            // the old data.
            this.indexes = indexTable;
            this.waves = nestedTable;
            this.maxAttackers = byteTable;
        }
        catch (IOException ioexception)
        {
            result = false;
        }

        return result;
    }

    /**
     * Keeps the higher of the stored score and the new one; level must be 0 to 5.
     */
    public final void updateScore(int level, int score)
    {
        if (this.scores[level] < score)
            this.scores[level] = score;
    }

    public final int getScore(int level)
    {
        return this.scores[level];
    }

    /**
     * Changes memory only; call save to persist the result.
     */
    public final void resetProgress()
    {
        this.unlockedWorld = -1;

        for (int i = 0; i < 6; i++)
            this.scores[i] = 0;
    }

    /**
     * Reads record 1 of an existing store: an int version, then, if the version is 87, the
     * unlocked world and six scores. A missing store, an unreadable record or any other version
     * resets progress and writes a fresh record.
     */
    public final void load()
    {
        RecordStore recordStore = null;
        ByteArrayInputStream byteInput = null;
        DataInputStream dataInput = null;
        try
        {
            recordStore = RecordStore.openRecordStore("simpsons_dat", false);
            byte record[];
            record = recordStore.getRecord(1);
            byteInput = new ByteArrayInputStream(record);
            dataInput = new DataInputStream(byteInput);
            int version = dataInput.readInt();
            if (version == 87)
            {
                this.unlockedWorld = dataInput.readInt();
                for (int counter = 0; counter < 6; counter++)
                    this.scores[counter] = dataInput.readInt();

            } else
            {
                resetProgress();
                save();
            }
        }
        catch (Exception exception)
        {
            resetProgress();
            save();
        }

        // Streams and the store are closed in a separate step whose failures are ignored, so a
        // failed close never undoes the loaded state.
        try
        {
            if (dataInput != null)
              dataInput.close();
            if (byteInput != null)
              byteInput.close();

            if (recordStore == null)
              return;

            recordStore.closeRecordStore();
            return;
        }
        catch (Exception ignored)
        {
            return;
        }
    }

    public final boolean save()
    {
        String recordStoreName = "simpsons_dat";
        boolean hasErrors = false;
        try
        {
            // The store is deleted first, and a failure here, such as a missing store, is ignored,
            // so the open below usually creates an empty store.
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {

        }

        RecordStore recordStore = null;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);

        try
        {
            byte record[];
            int version = 87;

            // The layout matches load: version, unlocked world and six scores, 32 bytes in all.
            dataOutput.writeInt(version);

            dataOutput.writeInt(this.unlockedWorld);

            for (int i = 0; i < 6; i++)
                dataOutput.writeInt(this.scores[i]);

            record = byteOutput.toByteArray();
            recordStore = RecordStore.openRecordStore(recordStoreName, true);

            // In a newly created store, addRecord yields record id 1, which is the id load reads.
            // setRecord covers a store that survived the delete.
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(record, 0, record.length);
            else
                recordStore.setRecord(1, record, 0, record.length);
        }
        catch (Exception exception)
        {
            hasErrors = true;
        }

        try
        {
            dataOutput.close();
            byteOutput.close();
            if (recordStore != null)
                recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            hasErrors = true;
        }

        // Returns false if serializing, writing or closing threw.
        if (hasErrors)
            return false;
        else
            return true;
    }

    /**
     * Unlike resetProgress, sets world 0 and saves at once, leaving the scores unchanged.
     */
    public final void resetUnlockedWorld()
    {
        this.unlockedWorld = 0;
        save();
    }
}
