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
    private static final short[] resourceIds = {
        225, 242, 31, 198
    };

    private ImageResources source;
    private short[] ids;
    private long[] values;
    private int[][] tables;
    private int level;
    private short[] mappings;
    private int[] intMappings;
    private short[] flags;
    private short[] objectTable;
    private short[] indexes;
    private int[][][][] nested;
    private byte[][] bytes;
    private int[] scores = new int[6];

    public GameDataStore(ImageResources pResources)
    {
        this.source = pResources;
    }

    public final boolean hasData(int type)
    {
        boolean result = false;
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
            result = nested != null || indexes != null || readNested(inputStream);
          break;
        case 3:
            result = this.mappings != null || this.intMappings != null || readMappings(inputStream);
          break;
        }

        try
        {
          inputStream.close();
        }
        catch (IOException ioexception)
        {
        }

        return result;
    }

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
            nested = null;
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

    public final long[] getValues()
    {
        return this.values;
    }

    public final int getTableCount()
    {
        return this.tables.length;
    }

    public final int getTableValue(int table, int index)
    {
        int[] t = this.tables[table];
        return t[index];
    }

    public final int getTableSlot(int table, int index, int subIndex)
    {
        int v1 = 5 + (index << 3);
        v1 += subIndex;

        int[] t = this.tables[table];
        return t[v1];
    }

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

    public final int getTableRate(int table)
    {
        int[] t = this.tables[table];
        return t[4];
    }

    public final int getLevel()
    {
        return this.level;
    }

    public final void advanceLevel()
    {
        GameScreen gameScreen = GameScreen.getInstance();
        int nCompleted = gameScreen.getCollected();
        this.level = Math.max(Math.min(nCompleted + 1, this.tables.length), this.level);
        updateScore(nCompleted, GameScreen.getTotalScore());
        save();
    }

    private boolean readTables(InputStream pInputStream)
    {
        boolean result = true;
        DataInputStream dataInput = new DataInputStream(pInputStream);

        try
         {
             int numRecords = dataInput.readShort();
             short[] inputIds = new short[numRecords];
             long[] inputValues = new long[numRecords];

             for (int i = 0; i < numRecords; i++)
             {
                 inputIds[i] = dataInput.readShort();
                 inputValues[i] = dataInput.readLong();
             }

             this.ids = inputIds;
             this.values = inputValues;
             int numLevelTables = dataInput.readByte();
             this.tables = new int[numLevelTables][];

             for (int table = 0; table < numLevelTables; table++)
             {
                 int tableRows = dataInput.readByte();
                 int tableIds[] =  new int[5 + (tableRows << 3)];
                 tableIds[0] = tableRows;
                 int slot = 5;

                 for (int row = 0; row < tableRows; row++)
                 {
                     long tableRow = dataInput.readLong();
                     tableIds[slot++] = (int)tableRow;
                     tableIds[slot++] = (int)(tableRow >> 32);

                     for (int closestTableIdRow = 2; closestTableIdRow < 8; closestTableIdRow++)
                         tableIds[slot++] = dataInput.readShort();
                 }

                 for (int i = 1; i < 5; i++)
                     tableIds[i] = dataInput.readShort();

                 this.tables[table] = tableIds;
             }
        }
        catch (IOException ioexception)
        {
            result = false;
        }

        return result;
    }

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
        boolean stream = true;
        short[] shortMappings = null;
        int normalMappingLength = 0;
        int longMappingLength = 0;
        int i = 0;
        DataInputStream dataInputStream = new DataInputStream(pInputStream);
        try
        {
            normalMappingLength = dataInputStream.readShort();
            shortMappings = new short[normalMappingLength * 3];

            for (i = 0; i < shortMappings.length; ) {
                shortMappings[i++] = dataInputStream.readShort();
                shortMappings[i++] = (short)dataInputStream.readByte();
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

            this.mappings = shortMappings;
            this.intMappings = longMappings;
        }
        catch (IOException ioexception)
        {
            System.out.println(ioexception);
            stream = false;
        }

        return stream;
    }

    public final boolean isFlagSet(int index, int mask)
    {
        int base = index * 3;
        return (this.flags[base] & mask) != 0;
    }

    public final int getFlag(int tableIndex, int index)
    {
        return tableIndex >= 0 && tableIndex * 3 < this.flags.length ? this.flags[tableIndex * 3 + index] : -1;
    }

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
            short[] tableSize = null;
            int tableRows = dataInput.readByte();
            tableSize = new short[tableRows * 3];

            for (int i = 0; i < tableSize.length; i += 3)
            {
                tableSize[i] = dataInput.readShort();
                int numTableRows = dataInput.readUnsignedByte();
                tableSize[i + 1] = (short)numTableRows;
                int idkYet = dataInput.readByte();
                tableSize[i + 2] = (short)idkYet;
            }

            this.flags = tableSize;
            int numObjectRows = dataInput.readByte();
            short[] data = new short[numObjectRows*5];

            for (int nextTable = 0; nextTable < data.length; nextTable++)
                data[nextTable] = dataInput.readShort();

            this.objectTable = data;
        }
        catch (IOException ioexception)
        {
            System.out.println(ioexception);
            result = false;
        }

        return result;
    }

    public final int[] getNestedArray(int a, int b, int c)
    {
        if (a != -1 && a < this.nested.length)
        {
            if (b >= this.nested[a].length)
              return null;
            if (c >= this.nested[a][b].length)
              return null;
            return this.nested[a][b][c];
        }
        else
          return null;
    }

    public static int countTriples(int[] c)
    {
        return (c.length - 1) / 3;
    }

    public static int getHeader(int[] c)
    {
        return c[0];
    }

    public static int getTripleA(int[] c, int triple)
    {
        return c[triple * 3 + 1];
    }

    public static int getTripleB(int[] c, int triple)
    {
        return c[triple * 3 + 1 + 1];
    }

    public static int getTripleC(int[] c, int triple)
    {
        return c[triple * 3 + 2 + 1];
    }

    public final int getMappedValue(int index, int subIndex)
    {
        if (this.bytes[index].length > 0)
            return this.bytes[index][subIndex];
        else
            return 0;
    }

    private boolean readNested(InputStream pInputStream)
    {
        boolean result = true;
        DataInputStream dataInput = new DataInputStream(pInputStream);

        try
        {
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
                    int arrayLengthE = dataInput.readByte();
                    nestedTable[entry][group] = new int[arrayLengthE][];

                    for (int item = 0; item < arrayLengthE; item++)
                    {
                        int header = dataInput.readInt();
                        int arrayLengthF = dataInput.readByte();

                        int[] triples = new int[arrayLengthF * 3 + 1];
                        nestedTable[entry][group][item] = triples;
                        triples[0] = header;

                        for (int triple = 0; triple < arrayLengthF; triple++)
                        {
                            triples[triple * 3 + 1] = dataInput.readByte();
                            triples[triple * 3 + 1 + 1] = dataInput.readInt();
                            triples[triple * 3 + 2 + 1] = dataInput.readShort();
                        }
                    }
                }
            }

            this.indexes = indexTable;
            this.nested = nestedTable;
            this.bytes = byteTable;
        }
        catch (IOException ioexception)
        {
            result = false;
        }

        return result;
    }

    public final void updateScore(int level, int score)
    {
        if (this.scores[level] < score)
            this.scores[level] = score;
    }

    public final int getScore(int level)
    {
        return this.scores[level];
    }

    public final void resetProgress()
    {
        this.level = -1;

        for (int i = 0; i < 6; i++)
            this.scores[i] = 0;
    }

    public final void load()
    {
        RecordStore recordstore = null;
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try
        {
            recordstore = RecordStore.openRecordStore("simpsons_dat", false);
            byte record[];
            record = recordstore.getRecord(1);
            bytearrayinputstream = new ByteArrayInputStream(record);
            datainputstream = new DataInputStream(bytearrayinputstream);
            int recordStoreValidator = datainputstream.readInt();
            if (recordStoreValidator == 87)
            {
                this.level = datainputstream.readInt();
                for (int counter = 0; counter < 6; counter++)
                    this.scores[counter] = datainputstream.readInt();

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

        try
        {
            if (datainputstream != null)
              datainputstream.close();
            if (bytearrayinputstream != null)
              bytearrayinputstream.close();

            if (recordstore == null)
              return;

            recordstore.closeRecordStore();
            return;
        }
        catch (Exception exception1)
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
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {

        }

        RecordStore recordstore = null;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

        try
        {
            byte record[];
            int recordStoreValidator = 87;

            dataoutputstream.writeInt(recordStoreValidator);

            dataoutputstream.writeInt(this.level);

            for (int i = 0; i < 6; i++)
                dataoutputstream.writeInt(this.scores[i]);

            record = bytearrayoutputstream.toByteArray();
            recordstore = RecordStore.openRecordStore(recordStoreName, true);

            if (recordstore.getNumRecords() == 0)
                recordstore.addRecord(record, 0, record.length);
            else
                recordstore.setRecord(1, record, 0, record.length);
        }
        catch (Exception exception)
        {
            hasErrors = true;
        }

        try
        {
            dataoutputstream.close();
            bytearrayoutputstream.close();
            if (recordstore != null)
                recordstore.closeRecordStore();
        }
        catch (Exception e)
        {
            hasErrors = true;
        }

        if (hasErrors)
            return false;
        else
            return true;
    }

    public final void resetLevel()
    {
        this.level = 0;
        save();
    }
}
