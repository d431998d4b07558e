/*
 * Holds one task's fields read from a binary task file. load uses the offset table to reach the
 * task's record, then read parses it field by field. The shape of taskPara depends on taskType.
 * dump prints every field, and clear sets the strings and taskPara to null.
 */
package app.task;

import app.io.BinaryReader;
import java.io.IOException;

/**
 * 任务系统
 *
 */
class TaskInfo {

    public int id;
    public String title;
    public String description;
    public byte taskType;
    /**
     * For kill and collect tasks these are pairs of item id and count. For position tasks they are
     * five values.
     */
    public short[] taskPara;
    public String extra;
    public short prize;
    public String scriptName;
    public short finishNpcId;
    public byte finishNpcSubId;
    public short finishNpcExValue;
    public byte level;
    public byte value1;

    public void dump() {
        System.out.println("MID:" + id);
        System.out.println(title);
        System.out.println(description);
        System.out.println(extra);
        System.out.println("prize:" + prize);
        System.out.println("mScriptName:" + scriptName);
        System.out.println("mTaskType:" + taskType);
        System.out.println("mFinishNpcId:" + finishNpcId);
        System.out.println("mFinishNpcSubId:" + finishNpcSubId);
        System.out.println("mFinishNpcExValue:" + finishNpcExValue);
        System.out.println("mValue0:" + level);
        System.out.println("mValue1:" + value1);
        if (taskPara != null) {
            // Prints half the array length, which is the pair count for kill and collect tasks.
            System.out.print("mTaskPara:" + (taskPara.length >> 1) + " ");
            for (int i = 0; i < taskPara.length; ++i) {
                System.out.print(taskPara[i] + " ");
            }
            System.out.println();
        } else {
            System.out.println("mTaskPara:null");
        }

    }

    public void clear() {
        if (title != null) {
            title = null;
        }
        if (description != null) {
            description = null;
        }
        if (taskPara != null) {
            taskPara = null;
        }
        if (extra != null) {
            extra = null;
        }
        if (scriptName != null) {
            scriptName = null;
        }
    }


    public TaskInfo() {
    }

    public void read(BinaryReader in, int id) throws IOException {
        title = in.readPrefixedString();
        System.out.println(title);
        // An unsigned byte above 127 becomes negative when cast.
        taskType = (byte) in.readUnsignedByte();
        System.out.println(taskType);
        finishNpcId = in.readShort();
        System.out.println(taskType);
        finishNpcSubId = (byte) in.readUnsignedByte();
        System.out.println(taskType);
        finishNpcExValue = in.readShort();
        System.out.println("mFinishNpcExValue" + finishNpcExValue);
        scriptName = in.readPrefixedString();
        System.out.println(scriptName);
        // The string "n" marks a task without a script and is stored as null.
        if (scriptName.equals("n")) {
            scriptName = null;
        }
        description = in.readPrefixedString();


        // extra is not read from the file and always starts as "none".
        extra = "none";

        level = (byte) in.readUnsignedByte();
        value1 = (byte) in.readUnsignedByte();
        int i = 0;
        // A count byte is followed by a short id and a byte amount for each item. A count of 2
        // reads 6 bytes into a 4-element array.
        if (taskType == TaskStore.TYPE_KILL || taskType == TaskStore.TYPE_COLLECT) {
            int taskItemCount = in.readUnsignedByte();
            taskPara = new short[taskItemCount * 2];
            for (i = 0; i < taskItemCount; ++i) {
                taskPara[i * 2] = in.readShort();
                taskPara[i * 2 + 1] = (short) in.readUnsignedByte();
            }
        } else if (taskType == TaskStore.TYPE_POSITION) {
            // Reads two bytes, two shorts and a final byte, 7 bytes in all.
            taskPara = new short[5];
            taskPara[0] = (short) in.readUnsignedByte();
            taskPara[1] = (short) in.readUnsignedByte();
            taskPara[2] = in.readShort();
            taskPara[3] = in.readShort();
            taskPara[4] = (short) in.readUnsignedByte();
        }

    }

    //读取
    public void load(String fileName, int id) throws Exception {
        // The id is stored before the file is opened, so it is kept even when reading fails.
        this.id = id;
        System.out.println(fileName + " " + id);

        BinaryReader in = new BinaryReader(fileName);
        try {
            short taskCount = in.readShort();

            System.out.println("tcnt:" + taskCount);

            // File layout is a short count, then one 4-byte absolute offset per task, then the
            // records. After reading entry id, the reader sits at 2 + 4 + id*4. With id = 3 and an
            // offset of 100, it skips 82 bytes. id must be below the count.
            in.skipBytes(id * 4);

            // The offset is counted from the start of the file.
            int offset = in.readInt();
            System.out.println("toff:" + offset);
            int skip = offset - (2 + 4 + id * 4);
            in.skipBytes(skip);
            System.out.println("toff:" + skip);
            read(in, this.id);
        } finally {
            // The reader is closed whether or not parsing succeeds.
            in.close();
        }
        in = null;
    }
}
