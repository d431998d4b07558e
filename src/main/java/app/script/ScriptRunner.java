package app.script;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bytecode interpreter that runs scripts in up to scriptCount slots. scriptActive per slot: 0
 * free, 1 runnable, 2 blocked on a host command or on a called script. Each slot owns 30 ints of
 * locals. With synchronous false the scripts run on this thread, which starts on first demand;
 * otherwise run() is driven from pollCommands.
 */
public class ScriptRunner extends Thread implements Runnable
{
      public void setDebug(boolean paramBoolean)
      {
        this.debug = paramBoolean;
      }
      int[] globals;
      int[] classIds;
      byte[] code;
      int scriptCount = 255;
      boolean debug = false;
      final int typeNone = 0;
      final int typeGlobal = 1;
      final int typeLocal = 2;
      final int typeConst = 3;
      int[] scriptActive;
      int[] scriptClass;
      int[] pc;
      int[] timeout;
      int[] locals;
      byte[] scriptMode;
      final int argBufferSize = 64;
      byte[] argBuffer;
      int argCount;
      int cmdSlots = 255;
      int[] cmdState;
      int[] cmdArg;
      int[] cmdScript;
      int[] cmdLength;
      byte[][] cmdData;
      int[] skipOffsets;
      int[] skipTargets;
      int[] skipPtr;
      ScriptHost host;
      boolean synchronous = true;
      boolean pending = true;
      boolean running = false;
      String[] scriptNames;
      String[] scriptTable;
      private static boolean immediateMode = false;
      static int runningCount = 0;
      int currentCmd;

      public ScriptRunner(ScriptHost paramHost, boolean paramBoolean, int paramInt1, int paramInt2) {
        this.scriptCount = paramInt1;
        this.cmdSlots = paramInt2;
        this.scriptActive = new int[this.scriptCount];
        this.scriptClass = new int[this.scriptCount];
        this.pc = new int[this.scriptCount];
        this.timeout = new int[this.scriptCount];
        this.scriptMode = new byte[this.scriptCount];
        this.locals = new int[this.scriptCount * 30];
        this.skipPtr = new int[this.scriptCount];
        this.argBuffer = new byte[this.argBufferSize];
        this.cmdState = new int[this.cmdSlots];
        this.cmdArg = new int[this.cmdSlots];
        this.cmdScript = new int[this.cmdSlots];
        this.cmdLength = new int[this.cmdSlots];
        this.cmdData = new byte[this.cmdSlots][64];
        this.host = paramHost;
        this.synchronous = paramBoolean;
        this.pending = true;
      }

      /**
       * Starts the thread on the first call after construction or activate, and notifies the
       * waiting run loop after that. Does nothing in synchronous mode.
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
        if (this.timeout != null)
          this.timeout = null;
        if (this.locals != null)
          this.locals = null;
        if (this.scriptMode != null)
          this.scriptMode = null;
        if (this.argBuffer != null)
          this.argBuffer = null;
        if (this.cmdState != null)
          this.cmdState = null;
        if (this.cmdArg != null)
          this.cmdArg = null;
        if (this.cmdScript != null)
          this.cmdScript = null;
        if (this.cmdLength != null)
          this.cmdLength = null;

        for (int i = 0; i < this.cmdSlots; i++) {
          if (this.cmdData[i] != null)
            this.cmdData[i] = null;
        }
        if (this.cmdData != null)
          this.cmdData = ((byte[][])null);
        int i;
        if (this.scriptTable != null) {
          for (i = 0; i < this.scriptTable.length; i++) {
            if (this.scriptTable[i] != null)
              this.scriptTable[i] = null;
          }
          this.scriptTable = null;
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
        System.gc();
        System.out.println("释放所有脚本资源");
      }

      /**
       * If the thread never started, no run loop exists to release resources, so it is done here.
       * Otherwise the waiting loop is woken, sees running false and releases on its own thread.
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

      public void loadScriptNames(String paramString) throws IOException {
        this.scriptNames = ScriptLoader.readStringArray(paramString);
      }
      public void loadScriptTable(String paramString) throws IOException {
        this.scriptTable = ScriptLoader.readStringArray(paramString);
      }

      public String getScriptName(int paramInt) {
        return this.scriptTable[paramInt];
      }

      /**
       * Layout, all big-endian: one byte global count, int class count n, n entry addresses, n
       * skip offsets, int skip target count and the targets, int code length and the code.
       */
      public void loadBytecode(String paramString)
        throws IOException
      {
        Object localObject1 = getClass().getResourceAsStream(paramString);
        DataInputStream localDataInputStream = new DataInputStream((InputStream)localObject1);

        int i = localDataInputStream.readByte();
        if (this.debug) {
          System.out.println("globalvalue:"+i);
        }
        this.globals = new int[i];
        int j = localDataInputStream.readInt();
        if (this.debug) {
          System.out.println("class count:" + j);
        }
        this.classIds = new int[j];
        for (int k = 0; k < j; k++)
          this.classIds[k] = localDataInputStream.readInt();
        // Header size up to the skip offsets is 1 + 4 + 4n, e.g. 3 classes give 17. It is only
        // printed.
        int l = 5 + 4 * j;
        this.skipOffsets = new int[j];
        // The i-th offset read is kept as the start of class i+1. Class 0 starts at 0, and the
        // last offset read has no class, so it is dropped.
        this.skipOffsets[0] = 0;
        for (int i1 = 0; i1 < j; i1++) {
          if (i1 != j - 1) {
            this.skipOffsets[(i1 + 1)] = localDataInputStream.readInt();
          } else {
            localDataInputStream.readInt();
          }
          if (this.debug) {
            System.out.println("classSkipOff:[" + i1 + "]=" + this.skipOffsets[i1]);
          }
        }
        int i1 = localDataInputStream.readInt();
        if (this.debug) {
          System.out.println("count:" + i1);
        }
        this.skipTargets = new int[i1];
        for (int i2 = 0; i2 < i1; i2++) {
          this.skipTargets[i2] = localDataInputStream.readInt();
          if (this.debug) {
            System.out.println("  " + this.skipTargets[i2]);
          }
        }
        int i2 = localDataInputStream.readInt();
        if (this.debug) {
          System.out.println("available:" + l + " " + i2 + " " + localDataInputStream.available());
        }

        this.code = new byte[i2];
        localDataInputStream.read(this.code, 0, i2);

        ((InputStream)localObject1).close();
        localObject1 = null;
        localDataInputStream = null;
      }

      /**
       * Puts class paramInt into the first free slot. Mode 1 runs it on the calling thread and
       * frees the slot. Mode 0 leaves it to the worker. When every slot is taken the request is
       * only logged.
       */
      public void startScript(int paramInt, byte paramByte) {
        for (int i = 0; i < this.scriptCount; i++)
          if (this.scriptActive[i] == 0) {
            this.scriptClass[i] = paramInt;
            this.pc[i] = this.classIds[paramInt];
            this.scriptActive[i] = 1;
            this.skipPtr[i] = this.skipOffsets[paramInt];
            if (this.debug) {
              System.out.println("classSkipOff:[" + paramInt + "]=" + this.skipOffsets[paramInt]);
            }
            if (this.debug) {
              System.out.println("SkipPtr:[" + i + "]=" + this.skipPtr[i]);
            }
            if (this.debug)
              System.out.println("t:5");
            runningCount++;
            // 300 marks a script that has no calling script to resume
            this.timeout[i] = 300;
            this.scriptMode[i] = 0;
            if (this.debug) {
              System.out.println(i + " " + paramInt + " " + this.scriptMode[i] + " addScript runing_count++");
            }
            if (paramByte == 1) {
              this.scriptMode[i] = paramByte;
              executeScript(i);
              if (this.debug)
                System.out.println("run now " + i);
              // Freed here even when the script stopped early, such as at keyword 21 or on an
              // exception; a slot still runnable then leaves the running count as well.
              if (this.scriptActive[i] == 1)
                endScript(i);
              this.scriptActive[i] = 0;
            } else if (paramByte == 0) {
              wakeWorker();
            }
            return;
          }
        System.out.println("可运行脚本数已满");
      }

      public int indexOfScript(String paramString)
      {
        for (int i = 0; i < this.scriptNames.length; i++)
          if (paramString.equals(this.scriptNames[i]))
            return i;
        return -1;
      }

      public synchronized void addScript2(int paramInt)
      {
        if (this.debug) {
          System.out.println("addScript: " + paramInt);
        }
        startScript(paramInt, (byte)0);
      }

      public void addScriptImmediately(String paramString) {
        System.out.println("addScriptImmediately:" + paramString);
        int i = indexOfScript(paramString);
        if (i != -1)
          runImmediately(i);
      }

      public void runImmediately(int paramInt)
      {
        immediateMode = true;
        if (this.debug) {
          System.out.println("addScriptImmediately: " + paramInt);
        }
        startScript(paramInt, (byte)1);
      }

      public void addScriptByName(String paramString)
      {
        int i = indexOfScript(paramString);
        if (i != -1)
          addScript2(i);
        else
          System.out.println("error addScript(String astr) " + paramString);
      }

      /**
       * Reads the paramInt-th big-endian int from the last command's argument bytes, e.g. index 1
       * covers bytes 4..7. An out-of-range index is logged and gives 0.
       */
      public int getValueAt(int paramInt)
      {
        int i = 0;
        try {
          paramInt *= 4;
          i = (this.argBuffer[paramInt] & 0xFF) << 24 | (this.argBuffer[(paramInt + 1)] & 0xFF) << 16 | (this.argBuffer[(paramInt + 2)] & 0xFF) << 8 | this.argBuffer[(paramInt + 3)] & 0xFF;
        }
        catch (Exception localException) {
          System.out.println("error getValuePareAtIndex aid:" + paramInt + " tmp:" + i);
          localException.printStackTrace();
        }
        return i;
      }

      /**
       * Same, but over the args of the command slot in currentCmd, which pollCommands and
       * dispatchCommand set just before asking the host.
       */
      public int getCmdValueAt(int paramInt)
      {
        int i = 0;
        try {
          paramInt *= 4;
          i = (this.cmdData[this.currentCmd][paramInt] & 0xFF) << 24 | (this.cmdData[this.currentCmd][(paramInt + 1)] & 0xFF) << 16 | (this.cmdData[this.currentCmd][(paramInt + 2)] & 0xFF) << 8 | this.cmdData[this.currentCmd][(paramInt + 3)] & 0xFF;
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
          System.out.println("error getPareAtIndex aid:" + paramInt + " tmp:" + i);
          localException.printStackTrace();
        }
        return i;
      }

      /**
       * Interprets slot paramInt from its pc until byte -1 ends it or an opcode hands control
       * elsewhere. Opcode 5 carries a keyword byte and opcode 4 a host command. Any other byte is
       * skipped. An exception is logged and leaves the slot as it was.
       */
      private void executeScript(int paramInt) {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        try
        {
          while (true) {
            i1 = readByte(paramInt);
            if (this.debug) {
              System.out.println("tcmd " + i1);
            }
            if (i1 == -1)
              break;
            if (i1 == 5) {
              i = readByte(paramInt);
              if (this.debug) {
                System.out.println("保留字" + i);
              }
              // Returns without ending the slot. pc is already past this byte, so the next pass
              // resumes after it.
              if (i == 21)
                return;
              if (i == 20) {
                  final int[] skipPtr = this.skipPtr;
                  skipPtr[paramInt]++;
              }
              else if (i == 19)
              {
                  j = readInt(paramInt);
                  this.pc[paramInt] = j;
              }
              else if (i == 11) {
                if (this.debug) {
                  System.out.println("赋值");
                }
                  j = readByte(paramInt);
                  k = readByte(paramInt);
                // Type 1 is a global and type 2 a local. Locals of slot s start at s*30.
                if (j == 1) {
                  this.globals[k] = readOperand(paramInt);
                } else if (j == 2) {
                  this.locals[(k + paramInt * 30)] = readOperand(paramInt);
                }
              }
              else if (i == 18) {
                if (this.debug) {
                  System.out.println("取值");
                }
                  j = readByte(paramInt);
                  k = readByte(paramInt);
                  // This byte is read only to advance pc, and l is replaced by the command id.
                  l = readByte(paramInt);
                  l = readCommandArgs(paramInt);
                if (j == 1) {
                  this.globals[k] = this.host.readValue(l);
                }
                else if (j == 2) {
                  this.locals[(k + paramInt * 30)] = this.host.readValue(l);
                }
              }
              else if (i == 5) {
                if (this.debug) {
                  System.out.println("if");
                }
                // If and while share one layout: the condition, then the jump address taken when
                // it is false. When it is true, the address is read and dropped so pc lands on the
                // body.
                if (evalCondition(paramInt))
                {
                    j = readInt(paramInt);
                }
                else
                {
                    j = readInt(paramInt);
                    this.pc[paramInt] = j;
                }
              } else if (i == 6) {
                if (this.debug) {
                  System.out.println("else");
                }
                  j = readInt(paramInt);
                  this.pc[paramInt] = j;
              } else if (i == 7) {
                if (this.debug) {
                  System.out.println("while");
                }
                if (evalCondition(paramInt))
                {
                    j = readInt(paramInt);
                }
                else
                {
                    j = readInt(paramInt);
                    this.pc[paramInt] = j;
                }
              } else if (i == 8) {
                if (this.debug) {
                  System.out.println("continue");
                }
                  j = readInt(paramInt);
                  this.pc[paramInt] = j;
              } else if (i == 9) {
                if (this.debug) {
                  System.out.println("break");
                }
                  j = readInt(paramInt);
                  this.pc[paramInt] = j;
              } else if (i == 10) {
                if (this.debug) {
                  System.out.println("call runing_count--");
                }
                // Call. This slot blocks and leaves the running count until the callee ends and
                // resumes it through timeout.
                j = readByte(paramInt);
                  this.scriptActive[paramInt] = 2;
                  runningCount -= 1;
                queueScript(j, paramInt);
                return;
              }
            } else if (i1 == 4) {
              if (this.debug)
                System.out.println("扩展命令");
              j = readCommandArgs(paramInt);
              // The command id comes back as a signed byte. Adding 256 maps -128..-1 to 128..255.
              if (j < 0)
                j += 256;
              if (this.debug) {
                System.out.println("扩展命令 " + paramInt + " " + j + " " + this.scriptMode[paramInt]);
              }
              // Mode 0 queues the command and yields until pollCommands finishes it. Mode 1 runs
              // it inline and continues.
              if (this.scriptMode[paramInt] == 0) {
                sendCommand(paramInt, j);
                return;
              }
              if (this.scriptMode[paramInt] == 1) {
                dispatchCommand(paramInt, j);
              }
            }
          }
          // A called script hands control back to the slot that called it.
          if (this.timeout[paramInt] != 300) {
            this.scriptActive[this.timeout[paramInt]] = 1;
            runningCount += 1;
            if (this.debug) {
              System.out.println("finish call runing_count++");
            }
          }
          if (this.scriptMode[paramInt] == 1)
          {
            immediateMode = false;
          }

          endScript(paramInt);
        }
        catch (Exception localException) {
          localException.printStackTrace();
          System.out.println("error explainScript " + i1 + " " + i + " " + j + " " + k + " " + l);
        }
      }

      /**
       * Repeats passes over runnable slots. When none is runnable, the worker waits for wakeWorker
       * or shutdown and a synchronous call returns. Once running is cleared, the worker releases
       * everything on its way out.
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
                  // wait gives up the monitor that run holds, letting wakeWorker and shutdown
                  // enter and notify.
                  wait(); } catch (InterruptedException localInterruptedException) {
                  System.out.println("error 线程暂停");
                }
              }
              else {
                return;
              }
            }
          }
        } catch (Exception localException) {
          localException.printStackTrace();
          System.out.println("error in script");
        }
        if ((!this.running) && (!this.synchronous))
          release();
      }

      /**
       * Big-endian. Masking stops sign extension, e.g. 0x00, 0x00, 0x01, (byte)0xFF gives 511
       * rather than -1.
       */
      private int packInt(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4)
      {
        return
          (paramByte1 & 0xFF) << 24 | (paramByte2 & 0xFF) << 16 | (paramByte3 & 0xFF) << 8 | paramByte4 & 0xFF;
      }

      /**
       * Starts the callee of an opcode 10 call in the first free slot and keeps the caller's slot
       * in timeout. If no slot is free, nothing starts and the caller goes on past the call.
       */
      private void queueScript(int paramInt1, int paramInt2)
      {
        for (int i = 0; i < this.scriptCount; i++)
          if (this.scriptActive[i] == 0) {
            this.scriptClass[i] = paramInt1;
            this.pc[i] = this.classIds[paramInt1];
            this.scriptActive[i] = 1;
            this.skipPtr[i] = this.skipOffsets[paramInt1];
            this.scriptMode[i] = 0;
            runningCount += 1;
            if (this.debug) {
              System.out.println("addScriptEx runing_count++");
            }
            this.timeout[i] = paramInt2;
            return;
          }
        this.scriptActive[paramInt2] = 1;
        runningCount += 1;
      }

      private void endScript(int paramInt)
      {
        this.scriptActive[paramInt] = 0;
        runningCount -= 1;
        if (this.debug)
          System.out.println("endScript runing_count--;");
      }

      /**
       * Operand type byte: 1 is a global by index, 2 a local of this slot, 6 an inline int. Other
       * types read nothing more and give 0.
       */
      private int readOperand(int paramInt) {
        byte b = readByte(paramInt);
        int i = 0;
        if (b == 1) {
          b = readByte(paramInt);
          i = this.globals[b];
        } else if (b == 2) {
          b = readByte(paramInt);
          i = this.locals[(b + 30 * paramInt)];
        } else if (b == 6) {
          i = readInt(paramInt);
        }
        return i;
      }

      /**
       * Comparison byte, then both operands: 12 >, 13 <, 14 >=, 15 <=, 16 ==, 17 !=. Both operands
       * are read before the switch, so pc stays aligned even for an unknown code, which gives
       * false.
       */
      private boolean evalCondition(int paramInt)
      {
        byte b = readByte(paramInt);
        int i = readOperand(paramInt);
        int j = readOperand(paramInt);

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
       * Reads a command id byte, an int count and that many bytes into argBuffer. More than 64
       * bytes throws. Returns the id signed.
       */
      private int readCommandArgs(int paramInt) {
          int i = readByte(paramInt);
        this.argCount = readInt(paramInt);
        for (int j = 0; j < this.argCount; j++) {
          this.argBuffer[j] = readByte(paramInt);
        }
        return i;
      }

      /**
       * Big-endian int at pc, and pc moves by 4.
       */
      private int readInt(int paramInt) {
        int i = packInt(this.code[this.pc[paramInt]], this.code[(this.pc[paramInt] + 1)], this.code[(this.pc[paramInt] + 2)], this.code[(this.pc[paramInt] + 3)]);
        final int[] pc = this.pc;
        pc[paramInt] += 4;
        return i;
      }

      private byte readByte(int paramInt) {
        byte b = this.code[this.pc[paramInt]];
        final int[] pc = this.pc;
        pc[paramInt] += 1;
        return b;
      }

      /**
       * Copies the command into the first free slot in state 1 and blocks the script. pollCommands
       * resumes it once the host reports the command ready.
       */
      private void sendCommand(int paramInt1, int paramInt2)
      {
        String str = "";
        for (int i = 0; i < this.cmdSlots; i++)
          if (this.cmdState[i] == 0) {
            this.scriptActive[paramInt1] = 2;
            if (this.debug) {
              System.out.println("SendCmd runing_count--");
            }
            runningCount -= 1;
            this.cmdScript[i] = paramInt1;
            this.cmdArg[i] = paramInt2;
            this.cmdLength[i] = this.argCount;

            for (int j = 0; j < this.argCount; j++) {
              this.cmdData[i][j] = this.argBuffer[j];
              str = str + this.argBuffer[j];
            }
            this.cmdState[i] = 1;
              return;
          }
      }

      public void cancelScript(String paramString)
      {
        int k = indexOfScript(paramString);
        for (int i = 0; i < this.scriptCount; i++)
          if (this.scriptClass[i] == k)
            cancelCommand(i);
      }

      /**
       * State 3 marks a cancelled command. pollCommands still waits for the host, then resumes the
       * script at a skip target.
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
       * Only the first in-use slot matching paramInt is cancelled.
       */
      public void cancelCommand(int paramInt) {
        for (int i = 0; i < this.cmdSlots; i++)
          if ((this.cmdState[i] != 0) && (this.cmdScript[i] == paramInt)) {
            this.cmdState[i] = 3;
              return;
          }
      }

      /**
       * Frees the command slot and makes its script runnable again. It is counted back into
       * runningCount before the worker is woken.
       */
      synchronized void finishCommand(int paramInt)
      {
        int i = this.cmdScript[paramInt];
        this.cmdState[paramInt] = 0;
        this.scriptActive[i] = 1;
        runningCount += 1;
        if (this.debug) {
          System.out.println("finish cmd runing_count++");
        }wakeWorker();
      }

      /**
       * In synchronous mode the scripts run here first. Then each pending or cancelled command is
       * polled, and the host's isReady decides when it is done.
       */
      public void pollCommands()
      {
        if ((this.synchronous) && (runningCount > 0))
          run();
        for (int i = 0; i < this.cmdSlots; i++)
          if ((this.cmdState[i] != 0) && (this.cmdState[i] != 2) && ((this.cmdState[i] == 1) || (this.cmdState[i] == 3))) {
            this.currentCmd = i;
            int j = this.cmdArg[i];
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
                  // A cancelled command skips ahead: the script continues at a skip target and its
                  // skip pointer advances, so the next cancel uses the following target.
                  this.pc[this.cmdScript[i]] = this.skipTargets[this.skipPtr[this.cmdScript[i]]];
                  final int[] skipPtr = this.skipPtr;
                  skipPtr[this.cmdScript[i]] += 1;

              }
              finishCommand(i);
            }
          }
      }

      /**
       * Immediate mode. A command slot is borrowed only so getCmdValueAt can see the args, the
       * host is asked once, and the slot is freed. runningCount is untouched because the script
       * was never counted out.
       */
      private void dispatchCommand(int paramInt1, int paramInt2)
      {
        String str = "";
        for (int i = 0; i < this.cmdSlots; i++)
          if (this.cmdState[i] == 0) {
            if (this.debug)
            {
              System.out.println();
            }
            this.scriptActive[paramInt1] = 2;
            this.cmdScript[i] = paramInt1;
            this.cmdArg[i] = paramInt2;
            this.cmdLength[i] = this.argCount;

            for (int j = 0; j < this.argCount; j++) {
              this.cmdData[i][j] = this.argBuffer[j];
              str = str + this.argBuffer[j];
            }
            this.cmdState[i] = 1;
            this.currentCmd = i;

            // The return value is ignored, so the command counts as done after this single call.
            this.host.isReady(paramInt2);

            this.cmdState[i] = 0;
            this.scriptActive[paramInt1] = 1;
            return;
          }
      }
}
