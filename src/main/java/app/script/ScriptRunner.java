/*
 * Interprets a bytecode image held in memory, running scripts in a fixed number of slots, each
 * with its own pc, 30 locals, class id and skip pointer. Scripts are started by class id or by
 * name; the worker thread (asynchronous mode) or pollCommands (synchronous mode) sweeps every
 * runnable slot through executeScript. A host command parks its script in a command slot until
 * pollCommands sees host.isReady and finishCommand makes the slot runnable again, while a call
 * blocks the caller until the callee ends. The static runningCount tracks runnable slots and
 * decides when the sweep stops or waits. loadBytecode, and loadScriptNames for name lookups, must
 * run before any script starts, and activate must set running before the loop can turn.
 */
package app.script;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Being a Thread, the runner is its own worker; run holds this object's monitor, so wakeWorker's
 * notify and shutdown's notify reach the wait inside it.
 */
public class ScriptRunner extends Thread implements Runnable
{
      public void setDebug(boolean debug)
      {
        this.debug = debug;
      }
      /**
       * Sized by the first byte of the bytecode; assignments and operands of kind 1 index it.
       */
      int[] globals;
      /**
       * Start pc of each class, indexed by class id.
       */
      int[] classIds;
      byte[] code;
      int scriptCount = 255;
      boolean debug = false;
      final int typeNone = 0;
      final int typeGlobal = 1;
      final int typeLocal = 2;
      final int typeConst = 3;
      /**
       * Slot state: 0 free, 1 runnable, 2 blocked on a call or a host command.
       */
      int[] scriptActive;
      int[] scriptClass;
      /**
       * Byte offset into code where each slot's next read happens; readByte and readInt advance
       * it.
       */
      int[] pc;
      /**
       * Slot to make runnable again when this one finishes; 300 means none.
       */
      int[] callerSlot;
      /**
       * 30 ints per slot: slot s owns indices s*30 through s*30+29.
       */
      int[] locals;
      /**
       * 0 parks host commands for pollCommands; 1 dispatches them inline on the calling thread.
       */
      byte[] scriptMode;
      final int argBufferSize = 64;
      /**
       * Bytes of the last command read by readCommandArgs; getValueAt and the copies into cmdData
       * read from here.
       */
      byte[] argBuffer;
      int argCount;
      int cmdSlots = 255;
      /**
       * Command slot state: 0 free, 1 waiting for the host, 3 cancelled; pollCommands ignores 2.
       */
      int[] cmdState;
      int[] cmdId;
      /**
       * Script slot that issued the command and is resumed by finishCommand.
       */
      int[] cmdScript;
      int[] cmdLength;
      byte[][] cmdData;
      /**
       * Per class, the first index into skipTargets, copied into a slot's skipPtr when it starts.
       */
      int[] skipOffsets;
      /**
       * Pc targets taken when a cancelled command completes.
       */
      int[] skipTargets;
      /**
       * Per slot cursor into skipTargets; keyword 20 and each cancelled command advance it.
       */
      int[] skipPtr;
      ScriptHost host;
      /**
       * True means no worker thread is started: pollCommands calls run directly.
       */
      boolean synchronous = true;
      /**
       * True until the worker thread has been started.
       */
      boolean pending = true;
      boolean running = false;
      String[] scriptNames;
      String[] stringTable;
      private static boolean immediateMode = false;
      /**
       * Count of slots in state 1, static and so shared by every runner; run stops or waits when
       * it is 0.
       */
      static int runningCount = 0;
      /**
       * Command slot whose data getCmdValueAt reads.
       */
      int currentCmd;

      /**
       * Allocates per-slot and per-command arrays only; globals, code and class tables stay null
       * until loadBytecode.
       */
      public ScriptRunner(ScriptHost host, boolean synchronous, int scriptCount, int cmdSlots) {
        this.scriptCount = scriptCount;
        this.cmdSlots = cmdSlots;
        this.scriptActive = new int[this.scriptCount];
        this.scriptClass = new int[this.scriptCount];
        this.pc = new int[this.scriptCount];
        this.callerSlot = new int[this.scriptCount];
        this.scriptMode = new byte[this.scriptCount];
        this.locals = new int[this.scriptCount * 30];
        this.skipPtr = new int[this.scriptCount];
        this.argBuffer = new byte[this.argBufferSize];
        this.cmdState = new int[this.cmdSlots];
        this.cmdId = new int[this.cmdSlots];
        this.cmdScript = new int[this.cmdSlots];
        this.cmdLength = new int[this.cmdSlots];
        this.cmdData = new byte[this.cmdSlots][this.argBufferSize];
        this.host = host;
        this.synchronous = synchronous;
        this.pending = true;
      }

      /**
       * Does nothing in synchronous mode; otherwise the first call starts the thread and later
       * calls notify the worker blocked in run's wait.
       */
      private synchronized void wakeWorker() {
        if (!this.synchronous) {
          if (this.pending) {
            this.pending = false;
            start();
            System.out.println("线程启动");
          } else {
            notify();
          }
          if (this.debug)
            System.out.println("唤醒线程");
        }
      }

      /**
       * Drops every array so the data can be collected; methods that touch them afterwards throw
       * NullPointerException.
       */
      public void release()
      {
        if (this.globals != null)
          this.globals = null;
        if (this.classIds != null)
          this.classIds = null;
        if (this.code != null)
          this.code = null;
        if (this.scriptActive != null)
          this.scriptActive = null;
        if (this.scriptClass != null)
          this.scriptClass = null;
        if (this.pc != null)
          this.pc = null;
        if (this.callerSlot != null)
          this.callerSlot = null;
        if (this.locals != null)
          this.locals = null;
        if (this.scriptMode != null)
          this.scriptMode = null;
        if (this.argBuffer != null)
          this.argBuffer = null;
        if (this.cmdState != null)
          this.cmdState = null;
        if (this.cmdId != null)
          this.cmdId = null;
        if (this.cmdScript != null)
          this.cmdScript = null;
        if (this.cmdLength != null)
          this.cmdLength = null;

        for (int i = 0; i < this.cmdSlots; i++) {
          if (this.cmdData[i] != null)
            this.cmdData[i] = null;
        }
        if (this.cmdData != null)
          this.cmdData = null;
        int i;
        if (this.stringTable != null) {
          for (i = 0; i < this.stringTable.length; i++) {
            if (this.stringTable[i] != null)
              this.stringTable[i] = null;
          }
          this.stringTable = null;
        }
        if (this.scriptNames != null) {
          for (i = 0; i < this.scriptNames.length; i++) {
            if (this.scriptNames[i] != null)
              this.scriptNames[i] = null;
          }
          this.scriptNames = null;
        }

        if (this.skipOffsets != null)
          this.skipOffsets = null;
        if (this.skipTargets != null)
          this.skipTargets = null;
        if (this.skipPtr != null)
          this.skipPtr = null;
        // Only a request to the collector.
        System.gc();
        System.out.println("释放所有脚本资源");
      }

      /**
       * Stops the loop; a running worker is notified so its wait returns, the loop sees running
       * false and run itself calls release.
       */
      public synchronized void shutdown() {
        this.running = false;
        if (!this.synchronous) {
          if (this.pending)
            release();
          else
            notify();
        } else {
          release();
        }
      }
      /**
       * runningCount is static, so this resets the count shared by every runner. A thread starts
       * only once, so pending is set again only while the worker is not alive.
       */
      public synchronized void activate() { this.running = true;
        runningCount = 0;
        this.pending = !isAlive();
      }

      /**
       * A name's position in the array is taken as its class id by indexOfScript; a count of 0
       * leaves the array null.
       */
      public void loadScriptNames(String resName) throws IOException {
        this.scriptNames = ScriptLoader.readStringArray(resName);
      }
      public void loadStringTable(String resName) throws IOException {
        this.stringTable = ScriptLoader.readStringArray(resName);
      }

      /**
       * An index outside the table throws.
       */
      public String getString(int index) {
        return this.stringTable[index];
      }

      /**
       * Reads, in DataInputStream big-endian order: a byte for the global count, an int class
       * count, that many start pcs, that many skip offsets, an int target count with its targets,
       * then an int code length and the code.
       */
      public void loadBytecode(String resName)
        throws IOException
      {
        InputStream in = getClass().getResourceAsStream(resName);
        DataInputStream data = new DataInputStream(in);

        // readByte is signed, so a count above 127 gives a negative size and the array allocation
        // throws.
        int globalCount = data.readByte();
        if (this.debug) {
          System.out.println("globalvalue:"+globalCount);
        }
        this.globals = new int[globalCount];
        int classCount = data.readInt();
        if (this.debug) {
          System.out.println("class count:" + classCount);
        }
        this.classIds = new int[classCount];
        for (int k = 0; k < classCount; k++)
          this.classIds[k] = data.readInt();
        // Only printed in debug output.
        int headerSize = 5 + 4 * classCount;
        this.skipOffsets = new int[classCount];
        // The k-th offset read is kept as the start of class k+1. Class 0 starts at 0, and the
        // last offset read has no class, so it is dropped.
        this.skipOffsets[0] = 0;
        for (int k = 0; k < classCount; k++) {
          if (k != classCount - 1) {
            this.skipOffsets[(k + 1)] = data.readInt();
          } else {
            data.readInt();
          }
          if (this.debug) {
            System.out.println("classSkipOff:[" + k + "]=" + this.skipOffsets[k]);
          }
        }
        int targetCount = data.readInt();
        if (this.debug) {
          System.out.println("count:" + targetCount);
        }
        this.skipTargets = new int[targetCount];
        for (int k = 0; k < targetCount; k++) {
          this.skipTargets[k] = data.readInt();
          if (this.debug) {
            System.out.println("  " + this.skipTargets[k]);
          }
        }
        int codeLength = data.readInt();
        if (this.debug) {
          System.out.println("available:" + headerSize + " " + codeLength + " " + data.available());
        }

        this.code = new byte[codeLength];
        data.read(this.code, 0, codeLength);

        // Closing the underlying stream is enough; the DataInputStream wraps it.
        in.close();
        in = null;
        data = null;
      }

      /**
       * Puts class classId into the first free slot. Mode 1 runs it on the calling thread and
       * frees the slot. Mode 0 leaves it to the worker. When every slot is taken the request is
       * only logged.
       */
      public void startScript(int classId, byte mode) {
        for (int i = 0; i < this.scriptCount; i++)
          if (this.scriptActive[i] == 0) {
            this.scriptClass[i] = classId;
            // The slot begins at its class's start pc and skip offset.
            this.pc[i] = this.classIds[classId];
            this.scriptActive[i] = 1;
            this.skipPtr[i] = this.skipOffsets[classId];
            if (this.debug) {
              System.out.println("classSkipOff:[" + classId + "]=" + this.skipOffsets[classId]);
            }
            if (this.debug) {
              System.out.println("SkipPtr:[" + i + "]=" + this.skipPtr[i]);
            }
            if (this.debug)
              System.out.println("t:5");
            // Counted here so that endScript's decrement balances it.
            runningCount++;
            // 300 marks a script that has no calling script to resume
            this.callerSlot[i] = 300;
            this.scriptMode[i] = 0;
            if (this.debug) {
              System.out.println(i + " " + classId + " " + this.scriptMode[i] + " addScript runing_count++");
            }
            // Runs to completion or to a yield on this thread before returning.
            if (mode == 1) {
              this.scriptMode[i] = mode;
              executeScript(i);
              if (this.debug)
                System.out.println("run now " + i);
              // Freed here even when the script stopped early, such as at keyword 21 or on an
              // exception; a slot still runnable then leaves the running count as well.
              if (this.scriptActive[i] == 1)
                endScript(i);
              this.scriptActive[i] = 0;
            } else if (mode == 0) {
              wakeWorker();
            }
            return;
          }
        System.out.println("可运行脚本数已满");
      }

      /**
       * Linear search; returns -1 for an unknown name.
       */
      public int indexOfScript(String name)
      {
        for (int i = 0; i < this.scriptNames.length; i++)
          if (name.equals(this.scriptNames[i]))
            return i;
        return -1;
      }

      /**
       * Takes the runner's monitor, so while the worker is sweeping it waits until run reaches
       * wait.
       */
      public synchronized void addScript(int classId)
      {
        if (this.debug) {
          System.out.println("addScript: " + classId);
        }
        startScript(classId, (byte)0);
      }

      /**
       * An unknown name is logged and ignored.
       */
      public void addScriptImmediately(String name) {
        System.out.println("addScriptImmediately:" + name);
        int i = indexOfScript(name);
        if (i != -1)
          runImmediately(i);
      }

      /**
       * Not synchronized: the script runs on the caller's thread alongside the worker.
       */
      public void runImmediately(int classId)
      {
        immediateMode = true;
        if (this.debug) {
          System.out.println("addScriptImmediately: " + classId);
        }
        startScript(classId, (byte)1);
      }

      public void addScriptByName(String name)
      {
        int i = indexOfScript(name);
        if (i != -1)
          addScript(i);
        else
          System.out.println("error addScript(String astr) " + name);
      }

      /**
       * Reads the index-th big-endian int from the last command's argument bytes, e.g. index 1
       * covers bytes 4..7. An out-of-range index is logged and gives 0.
       */
      public int getValueAt(int index)
      {
        int i = 0;
        try {
          index *= 4;
          i = (this.argBuffer[index] & 0xFF) << 24 | (this.argBuffer[(index + 1)] & 0xFF) << 16 | (this.argBuffer[(index + 2)] & 0xFF) << 8 | this.argBuffer[(index + 3)] & 0xFF;
        }
        catch (Exception e) {
          System.out.println("error getValuePareAtIndex aid:" + index + " tmp:" + i);
          e.printStackTrace();
        }
        return i;
      }

      /**
       * Same big-endian read as getValueAt but from the copy kept in cmdData[currentCmd], so the
       * host can read a parked command's arguments while pollCommands has pointed currentCmd at
       * it; index 2 covers bytes 8..11.
       */
      public int getCmdValueAt(int index)
      {
        int i = 0;
        try {
          index *= 4;
          i = (this.cmdData[this.currentCmd][index] & 0xFF) << 24 | (this.cmdData[this.currentCmd][(index + 1)] & 0xFF) << 16 | (this.cmdData[this.currentCmd][(index + 2)] & 0xFF) << 8 | this.cmdData[this.currentCmd][(index + 3)] & 0xFF;
        }
        catch (Exception e)
        {
          e.printStackTrace();
          System.out.println("error getPareAtIndex aid:" + index + " tmp:" + i);
          e.printStackTrace();
        }
        return i;
      }

      /**
       * Interprets the given slot from its pc until byte -1 ends it or an opcode hands control
       * elsewhere. Opcode 5 carries a keyword byte and opcode 4 a host command. Any other byte is
       * skipped. An exception is logged and leaves the slot as it was.
       */
      private void executeScript(int slot) {
        int keyword = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int op = 0;
        try
        {
          while (true) {
            // Bytes are signed, so the end marker -1 is the byte 0xFF.
            op = readByte(slot);
            if (this.debug) {
              System.out.println("tcmd " + op);
            }
            if (op == -1)
              break;
            if (op == 5) {
              keyword = readByte(slot);
              if (this.debug) {
                System.out.println("保留字" + keyword);
              }
              // Returns with the slot still runnable and pc after this keyword, so the next sweep
              // resumes from there.
              if (keyword == 21)
                return;
              if (keyword == 20) {
                  // Moves to the next skip target, so a later cancelled command jumps to the
                  // following entry.
                  this.skipPtr[slot]++;
              }
              else if (keyword == 19)
              {
                  // Unconditional jump to a 4-byte absolute address.
                  j = readInt(slot);
                  this.pc[slot] = j;
              }
              else if (keyword == 11) {
                if (this.debug) {
                  System.out.println("赋值");
                }
                  // Kind byte, index byte, then an operand: bytes 5 11 2 3 6 0 0 0 7 set locals[3
                  // + slot*30] to 7.
                  j = readByte(slot);
                  k = readByte(slot);
                if (j == 1) {
                  this.globals[k] = readOperand(slot);
                } else if (j == 2) {
                  this.locals[(k + slot * 30)] = readOperand(slot);
                }
              }
              else if (keyword == 18) {
                if (this.debug) {
                  System.out.println("取值");
                }
                  // Kind, index, one discarded byte, then a command whose id goes to
                  // host.readValue; its arguments sit in argBuffer for getValueAt.
                  j = readByte(slot);
                  k = readByte(slot);
                  l = readByte(slot);
                  l = readCommandArgs(slot);
                if (j == 1) {
                  this.globals[k] = this.host.readValue(l);
                }
                else if (j == 2) {
                  this.locals[(k + slot * 30)] = this.host.readValue(l);
                }
              }
              else if (keyword == 5) {
                if (this.debug) {
                  System.out.println("if");
                }
                // True consumes the 4-byte target and falls into the body; false jumps to it.
                if (evalCondition(slot))
                {
                    j = readInt(slot);
                }
                else
                {
                    j = readInt(slot);
                    this.pc[slot] = j;
                }
              } else if (keyword == 6) {
                if (this.debug) {
                  System.out.println("else");
                }
                  // Keywords 6, 8 and 9 share this form: a 4-byte absolute jump.
                  j = readInt(slot);
                  this.pc[slot] = j;
              } else if (keyword == 7) {
                if (this.debug) {
                  System.out.println("while");
                }
                if (evalCondition(slot))
                {
                    j = readInt(slot);
                }
                else
                {
                    j = readInt(slot);
                    this.pc[slot] = j;
                }
              } else if (keyword == 8) {
                if (this.debug) {
                  System.out.println("continue");
                }
                  j = readInt(slot);
                  this.pc[slot] = j;
              } else if (keyword == 9) {
                if (this.debug) {
                  System.out.println("break");
                }
                  j = readInt(slot);
                  this.pc[slot] = j;
              } else if (keyword == 10) {
                if (this.debug) {
                  System.out.println("call runing_count--");
                }
                // Call. This slot blocks and leaves the running count until the callee ends and
                // resumes it through callerSlot.
                j = readByte(slot);
                  this.scriptActive[slot] = 2;
                  runningCount -= 1;
                // The callee's slot records this slot as its caller.
                queueScript(j, slot);
                return;
              }
            } else if (op == 4) {
              if (this.debug)
                System.out.println("扩展命令");
              // readCommandArgs returns the signed id byte; adding 256 maps it into 0..255, e.g.
              // -56 becomes 200.
              j = readCommandArgs(slot);
              if (j < 0)
                j += 256;
              if (this.debug) {
                System.out.println("扩展命令 " + slot + " " + j + " " + this.scriptMode[slot]);
              }
              // The slot is left blocked until finishCommand makes it runnable again.
              if (this.scriptMode[slot] == 0) {
                sendCommand(slot, j);
                return;
              }
              // Handled inline; execution continues with the next byte.
              if (this.scriptMode[slot] == 1) {
                dispatchCommand(slot, j);
              }
            }
          }
          // The caller's pc already sits past its call, so it resumes after it.
          if (this.callerSlot[slot] != 300) {
            this.scriptActive[this.callerSlot[slot]] = 1;
            runningCount += 1;
            if (this.debug) {
              System.out.println("finish call runing_count++");
            }
          }
          if (this.scriptMode[slot] == 1)
          {
            immediateMode = false;
          }

          // Frees the slot and removes it from the running count.
          endScript(slot);
        }
        catch (Exception e) {
          e.printStackTrace();
          System.out.println("error explainScript " + op + " " + keyword + " " + j + " " + k + " " + l);
        }
      }

      /**
       * Sweeps every runnable slot in index order. When runningCount reaches 0 the worker waits,
       * releasing the monitor for addScript, finishCommand and shutdown; synchronous mode returns
       * instead. A yielding slot keeps the count above 0, so the sweep repeats.
       */
      public synchronized void run()
      {
        try {
          while (this.running) {
            for (int i = 0; i < this.scriptCount; i++) {
              if ((this.scriptActive[i] != 0) && (this.scriptActive[i] != 2) && (this.scriptActive[i] == 1))
              {
                executeScript(i);
              }
            }

            if (runningCount == 0) {
              if (this.debug) {
                System.out.println("线程暂停");
              }
              if (!this.synchronous) {
                try {
                  wait(); } catch (InterruptedException e) {
                  System.out.println("error 线程暂停");
                }
              }
              else {
                return;
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          System.out.println("error in script");
        }
        // Reached when shutdown cleared running while the worker was alive.
        if ((!this.running) && (!this.synchronous))
          release();
      }

      /**
       * Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
       */
      private int packInt(byte b0, byte b1, byte b2, byte b3)
      {
        return
          (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | b3 & 0xFF;
      }

      /**
       * Starts the callee of an opcode 10 call in the first free slot and keeps the caller's slot
       * in callerSlot. If no slot is free, nothing starts and the caller goes on past the call.
       */
      private void queueScript(int classId, int caller)
      {
        for (int i = 0; i < this.scriptCount; i++)
          if (this.scriptActive[i] == 0) {
            this.scriptClass[i] = classId;
            this.pc[i] = this.classIds[classId];
            this.scriptActive[i] = 1;
            this.skipPtr[i] = this.skipOffsets[classId];
            this.scriptMode[i] = 0;
            runningCount += 1;
            if (this.debug) {
              System.out.println("addScriptEx runing_count++");
            }
            this.callerSlot[i] = caller;
            return;
          }
        // Undoes the caller's block and decrement from keyword 10.
        this.scriptActive[caller] = 1;
        runningCount += 1;
      }

      private void endScript(int slot)
      {
        this.scriptActive[slot] = 0;
        runningCount -= 1;
        if (this.debug)
          System.out.println("endScript runing_count--;");
      }

      /**
       * Kind 1 reads a global, 2 a local, 6 a 4-byte literal; any other kind reads nothing more
       * and yields 0.
       */
      private int readOperand(int slot) {
        byte b = readByte(slot);
        int i = 0;
        if (b == 1) {
          b = readByte(slot);
          i = this.globals[b];
        } else if (b == 2) {
          b = readByte(slot);
          i = this.locals[(b + 30 * slot)];
        } else if (b == 6) {
          i = readInt(slot);
        }
        return i;
      }

      /**
       * A comparison byte then two operands: 12 >, 13 <, 14 >=, 15 <=, 16 ==, 17 !=. Bytes 13, 6 0
       * 0 0 3, 6 0 0 0 5 compare 3 < 5 and give true; an unknown comparison still consumes both
       * operands and gives false.
       */
      private boolean evalCondition(int slot)
      {
        byte b = readByte(slot);
        int i = readOperand(slot);
        int j = readOperand(slot);

        switch (b) {
          case 12:
            if (i > j)
              return true;
            return false;
          case 16:
            if (i == j)
              return true;
            return false;
          case 13:
            if (i < j)
              return true;
            return false;
          case 15:
            if (i <= j)
              return true;
            return false;
          case 14:
            if (i >= j)
              return true;
            return false;
          case 17:
            if (i != j)
              return true;
            return false;
        }
        return false;
      }

      /**
       * Layout: id byte, 4-byte count, then count bytes copied into argBuffer, which holds 64
       * bytes.
       */
      private int readCommandArgs(int slot) {
          int i = readByte(slot);
        this.argCount = readInt(slot);
        for (int j = 0; j < this.argCount; j++) {
          this.argBuffer[j] = readByte(slot);
        }
        return i;
      }

      private int readInt(int slot) {
        int i = packInt(this.code[this.pc[slot]], this.code[(this.pc[slot] + 1)], this.code[(this.pc[slot] + 2)], this.code[(this.pc[slot] + 3)]);
        this.pc[slot] += 4;
        return i;
      }

      private byte readByte(int slot) {
        byte b = this.code[this.pc[slot]];
        this.pc[slot] += 1;
        return b;
      }

      /**
       * With no free command slot nothing is stored, the script slot stays runnable and
       * executeScript still returns, so the next sweep continues after the command.
       */
      private void sendCommand(int slot, int cmd)
      {
        String str = "";
        for (int i = 0; i < this.cmdSlots; i++)
          if (this.cmdState[i] == 0) {
            this.scriptActive[slot] = 2;
            if (this.debug) {
              System.out.println("SendCmd runing_count--");
            }
            runningCount -= 1;
            this.cmdScript[i] = slot;
            this.cmdId[i] = cmd;
            this.cmdLength[i] = this.argCount;

            for (int j = 0; j < this.argCount; j++) {
              this.cmdData[i][j] = this.argBuffer[j];
              str = str + this.argBuffer[j];
            }
            this.cmdState[i] = 1;
              return;
          }
      }

      /**
       * Cancels the command of every slot whose class matches the name.
       */
      public void cancelScript(String name)
      {
        int classId = indexOfScript(name);
        for (int i = 0; i < this.scriptCount; i++)
          if (this.scriptClass[i] == classId)
            cancelCommand(i);
      }

      /**
       * Each cancelled command is still waited on; once the host reports it ready, pollCommands
       * redirects its script through a skip target.
       */
      public void cancelAll() {
        for (int i = 0; i < this.cmdSlots; i++)
          if (this.cmdState[i] != 0)
          {
            System.out.println(i + "");
            this.cmdState[i] = 3;
          }
      }

      /**
       * Only the first in-use command slot of that script slot is cancelled.
       */
      public void cancelCommand(int slot) {
        for (int i = 0; i < this.cmdSlots; i++)
          if ((this.cmdState[i] != 0) && (this.cmdScript[i] == slot)) {
            this.cmdState[i] = 3;
              return;
          }
      }

      /**
       * Frees the command slot, makes its script runnable, counts it and wakes the worker.
       */
      synchronized void finishCommand(int cmdIndex)
      {
        int slot = this.cmdScript[cmdIndex];
        this.cmdState[cmdIndex] = 0;
        this.scriptActive[slot] = 1;
        runningCount += 1;
        if (this.debug) {
          System.out.println("finish cmd runing_count++");
        }wakeWorker();
      }

      /**
       * Meant to be called repeatedly by the host. For each waiting or cancelled command it sets
       * currentCmd so isReady can read the arguments. A cancelled one that is ready jumps its
       * script: skipPtr 4 with skipTargets[4] = 120 sets pc to 120 and skipPtr to 5.
       */
      public void pollCommands()
      {
        if ((this.synchronous) && (runningCount > 0))
          run();
        for (int i = 0; i < this.cmdSlots; i++)
          if ((this.cmdState[i] != 0) && (this.cmdState[i] != 2) && ((this.cmdState[i] == 1) || (this.cmdState[i] == 3))) {
            this.currentCmd = i;
            int j = this.cmdId[i];
            if (j < 0)
              j += 256;
            if (this.host.isReady(j)) {
              if (this.cmdState[i] == 3)
              {
                  if (this.debug)
                  {
                      System.out.println("skip");
                      System.out.println("i:" + i);
                      System.out.println("SkipPtr:" + this.skipPtr[this.cmdScript[i]]);
                      System.out.println("SkipOff:" + this.skipTargets[this.skipPtr[this.cmdScript[i]]]);
                  }
                  this.pc[this.cmdScript[i]] = this.skipTargets[this.skipPtr[this.cmdScript[i]]];
                  this.skipPtr[this.cmdScript[i]] += 1;

              }
              finishCommand(i);
            }
          }
      }

      /**
       * Immediate variant: the command slot is filled, offered to the host once, then freed;
       * running count is untouched, and with no free slot the command is passed over.
       */
      private void dispatchCommand(int slot, int cmd)
      {
        String str = "";
        for (int i = 0; i < this.cmdSlots; i++)
          if (this.cmdState[i] == 0) {
            if (this.debug)
            {
              System.out.println();
            }
            this.scriptActive[slot] = 2;
            this.cmdScript[i] = slot;
            this.cmdId[i] = cmd;
            this.cmdLength[i] = this.argCount;

            for (int j = 0; j < this.argCount; j++) {
              this.cmdData[i][j] = this.argBuffer[j];
              str = str + this.argBuffer[j];
            }
            this.cmdState[i] = 1;
            this.currentCmd = i;

            // The return value is not used; the command counts as done after this single call.
            this.host.isReady(cmd);

            this.cmdState[i] = 0;
            this.scriptActive[slot] = 1;
            return;
          }
      }
}
