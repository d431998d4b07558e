/*
 * Keeps quest bookkeeping in static arrays: a state byte per task id, fixed slots holding loaded
 * TaskInfo records, and a list of active entries that point at slots and carry countdown counters.
 * allocate sizes these arrays and must run before anything else. loadTask fills a slot and marks
 * the id READY, and activateTask adds an entry and sets RUNNING. The notify methods pass game
 * events to dispatchEvent, which counts down or matches and marks tasks DONE. releaseTask or
 * finishTaskById then frees slot and entry, and saveTasks and loadTasks move all of it to and from
 * one record store per save id.
 */
package app.task;

import app.pelterex.PelteRexStore;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class TaskStore 
{
	/**
	 * Values stored in taskStates; a task id moves from NONE to READY when loaded, RUNNING when
	 * active, DONE when met, then RELEASED.
	 */
	public static final byte STATE_NONE=0;
	public static final byte STATE_READY=1;
	public static final byte STATE_RUNNING=2;
	public static final byte STATE_DONE=3;
	
	/**
	 * Task kinds compared with TaskInfo.taskType; each kind selects how dispatchEvent decides
	 * completion.
	 */
	public static final byte TYPE_KILL=0;
	public static final byte TYPE_COLLECT=1;
	public static final byte TYPE_EVENT=2;	
	public static final byte TYPE_POSITION=3;
	
	/**
	 * Final state, written by releaseTask and by resetStates.
	 */
	public static final byte STATE_RELEASED=4;
	
	/**
	 * One byte per task id, not per slot; stateCount entries, created by allocate.
	 */
	static byte[] taskStates;
	static short stateCount;
	
	/**
	 * Slots of loaded tasks; null marks a free slot, and a slot index is what activeTaskIds
	 * stores.
	 */
	public static TaskInfo[] tasks;
	static int maxTasks;
	
	static byte maxActiveTasks;
	/**
	 * Slot index for each active entry, -1 when unused; entries 0 to activeCount-1 are kept packed
	 * at the front by removeActiveTask.
	 */
	static short[] activeTaskIds;
	/**
	 * Remaining-count counters per active entry, one per (key, target) pair of the task; null for
	 * task types without counters.
	 */
	static short [][] activeTaskParams;
	static byte activeCount;
	
	static String storeName;
	/**
	 * Active entry indices found by the last collectMatchingTasks call that matched anything.
	 */
	public static byte[] doneTaskIndices;
	/**
	 * True once activeCount reaches maxActiveTasks, the point where activateTask refuses new
	 * entries.
	 */
	public static boolean isFull(){ 
	if( maxActiveTasks <= activeCount ) 	    
		return true;
	else
		return false;
	}
	
	/**
	 * Reads record 1 of an existing store; openRecordStore with false does not create it, so a
	 * missing save throws RecordStoreNotFoundException.
	 */
	public static byte[] loadRecord(String filename)  throws RecordStoreException
	{
		RecordStore rs;
		
		try
		{
			byte[] data=null;
			rs = RecordStore.openRecordStore(filename, false);
			data=rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} 
		catch(RecordStoreException ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Keeps each store to a single record with id 1: the first save adds it, so the setRecord
	 * right after rewrites the same bytes, and later saves only overwrite. The store is closed in
	 * finally even when writing fails.
	 */
	public static void saveRecord(String filename,byte[] data,int len) throws RecordStoreFullException,
		RecordStoreNotFoundException,
		RecordStoreException
	{	
		RecordStore rs ;
		try
		{
				rs=RecordStore.openRecordStore(filename, true);
				try
				{
					if(rs.getNumRecords()==0)
					{
						rs.addRecord(data,0,len);
					}
					rs.setRecord(1, data, 0, len);
				}
				finally
				{
					rs.closeRecordStore();
				}
		} 
		catch(RecordStoreFullException ex)
		{
			throw ex;
		}
		catch(RecordStoreNotFoundException ex)
		{
			throw ex;
		}
		catch(RecordStoreException ex)
		{
			throw ex;
		}			
	}
	
	/**
	 * Half-open test b <= a < c, so inRange(13, 7, 13) is false.
	 */
	public static boolean inRange(int a, int b, int c){ if(a >= b && a < c) return true; else return false;}
	/**
	 * x and y bound a, while w and h bound b, so callers pass two (low, high) ranges rather than a
	 * position and a size.
	 */
	public static boolean inRect(int a, int b, int x, int y, int w, int h){ if(inRange(a, x, y) && inRange(b, w, h)) return true; else return false; }
	
	/**
	 * Rebuilds a little-endian short; masking the low byte stops sign extension, so low 0x34 and
	 * high 0x12 give 0x1234, and low -1 adds only 0xff.
	 */
	public static short readShort(byte low,byte high)
	{
		return (short)((low&0x00ff)|((high<<8)&0xff00));
	}
	
	/**
	 * Sets the first num state bytes to RELEASED; num must not exceed stateCount.
	 */
	public static void resetStates(int num) 
	{
		for(int i=0; i<num; i++)
			taskStates[i] = STATE_RELEASED;
	}
	
	/**
	 * These four getters take a slot index into tasks, not a task id or an active entry index.
	 */
	public static String getTaskName(int i)      //任务名
	{ 
		return  tasks[i].title; 
	}
	public static String getTaskDescription(int i)  //任务描述
	{
		 return  tasks[i].description;
	}
	public static String getTaskNote(int i)   //任务备注
	{ 
		return  tasks[i].extra; 
	}
	public static int getTaskPrize(int i) 
	{ 
		return  tasks[i].prize; 
	}
	
	/**
	 * Reads the layout written by saveTasks into the arrays made by allocate, reloading each
	 * filled slot's TaskInfo from /mission.dat by id. Any exception is printed and the method
	 * returns with whatever was read up to that point.
	 */
	public static void loadTasks(int saveId)
	{
		try
		{
			System.out.println("rmsLoad");
			byte[] data=loadRecord("Tasks"+saveId);
			int pos=0;
			// stateCount must equal the taskStates length used when saving, or every later offset
			// shifts.
			for(int i=0;i<stateCount;i++)
			{	
				taskStates[i]=data[pos++];
				System.out.println("taskstate:"+taskStates[i]);
			}
			for(int i=0;i<tasks.length;i++)
			{
				if(data[pos++]==1)
				{
					tasks[i]=new TaskInfo();
					// Java evaluates arguments left to right, so the first data[pos++] is the low
					// byte, as saveTasks wrote it.
					short id=readShort(data[pos++],data[pos++]);
					System.out.println("initTask: "+i+" "+id);
					tasks[i].load("/mission.dat",id);
				}				
			}
			activeCount=data[pos++];
			System.out.println("mGetTaskCount: "+activeCount);
			for(int i=0;i<activeCount;i++)
			{				
				activeTaskIds[i]=readShort(data[pos++],data[pos++]);				
				System.out.println("mTaskId["+i+"]:"+activeTaskIds[i]);
				// saveTasks writes a zero count for entries without counters; then
				// activeTaskParams[i] is left as it is.
				byte paralen=data[pos++];
				if(paralen>0)
				{
					System.out.println("ParaLen:"+paralen);
					activeTaskParams[i]=new short[paralen];
					for(int j=0;j<paralen;j++)
					{
						activeTaskParams[i][j]=readShort(data[pos++],data[pos++]);
						System.out.println("Para:"+activeTaskParams[i][j]);
					}
				}
			}
			data=null;
			System.out.println("load Task"+saveId);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Record layout: one state byte per task id; for each slot a 0 byte when empty, or a 1
	 * followed by the task id as two bytes, low byte first; then the active count byte; then for each
	 * active entry the slot index in two bytes, a counter count byte and that many two-byte
	 * counters. Example: 10 states, 4 slots with 2 filled and one active entry with 2 counters
	 * give 10+2+6+1+(2+1+4)=26 bytes.
	 */
	public static void saveTasks(int saveId) throws Exception
	{
		System.out.println("rmsSave");
		// This first pass only sizes the buffer, so it must count exactly the bytes the writing
		// loops below emit.
		int len=taskStates.length;
		
		for(int i=0;i<tasks.length;i++)
		{
			if(tasks[i]==null)
			{
				len++;
			}
			else
			{
				len+=3;
			}
		}
		len++;// active task count
		for(int i=0;i<activeCount;i++)
		{
			len+=2;// task slot index
			if(activeTaskParams[i]!=null)
			{
				len++;
				for(int j=0;j<activeTaskParams[i].length;j++)
				{
					len+=2;
				}
			}
			else
				len++;
		}
		byte[] data=new byte[len];
		int pos=0;
		for(int i=0;i<taskStates.length;i++)
		{
			data[pos++]=taskStates[i];
			System.out.println("missionState: "+i+" "+taskStates[i]);
		}
		for(int i=0;i<tasks.length;i++)
		{
			if(tasks[i]==null)
			{
				data[pos++]=0;
			}
			else
			{
				data[pos++]=1;
				data[pos++]=(byte)(tasks[i].id&0xff);
				data[pos++]=(byte)((tasks[i].id>>8)&0xff);
				System.out.println("initTask: "+i+" "+tasks[i].id);			
			}				
		}
		// The active count takes a single byte, which holds because allocate keeps maxActiveTasks
		// in a byte.
		data[pos++]=activeCount;
		System.out.println("mGetTaskCount: "+activeCount);
		for(int i=0;i<activeCount;i++)
		{
			data[pos++]=(byte)(activeTaskIds[i]&0xff);
			data[pos++]=(byte)((activeTaskIds[i]>>8)&0xff);
			System.out.println("mTaskId["+i+"]:"+" "+activeTaskIds[i]+" "+(activeTaskParams[i]==null));
			if(activeTaskParams[i]!=null)
			{
				data[pos++]=(byte)activeTaskParams[i].length;
				System.out.println("ParaLen:"+activeTaskParams[i].length);
				for(int j=0;j<activeTaskParams[i].length;j++)
				{
					data[pos++]=(byte)(activeTaskParams[i][j]&0xff);
					data[pos++]=(byte)((activeTaskParams[i][j]>>8)&0xff);
					System.out.println("Para:"+i+activeTaskParams[i][j]);
				}
			}
			else
			{
				data[pos++]=0;
			}
		}
		System.out.println("Tasks:"+len);
		saveRecord("Tasks"+saveId,data,len);
		data=null;
	}
	
	public static int getActiveCount()
	{
	 return activeCount;
	}

	public static byte getTaskState(int taskIndex)
	{	
	  return taskStates[taskIndex];
	}
	
	public static void init()
	{}    

	 /**
	  * These active getters take an active entry index and go through activeTaskIds to the slot.
	  */
	 public static String getActiveTaskDescription(int i)  //任务描述
	 {
		 return  tasks[activeTaskIds[i]].description;
	 }
	 
	 public static String getActiveTaskNote(int i)   //任务备注
	 { 
		 return  tasks[activeTaskIds[i]].extra; 
	 }
	 
	 public static int getActiveTaskPrize(int i) 
	 { 
	   return  tasks[activeTaskIds[i]].prize; 
	 }
	 
	 public static String getActiveTaskName(int i)  //任务名
	 { 
	   return  tasks[activeTaskIds[i]].title; 
	 }
	 
	 public static int getActiveTaskLevel(int i) 
	 {
		 return tasks[activeTaskIds[i]].level;
	 }
	 
	 public static int getActiveTaskType(int i) 
	 { 
	   return  tasks[activeTaskIds[i]].taskType; 
	 }
	
	 /**
	  * Throws when the entry has no counters, as with EVENT and POSITION tasks.
	  */
	 public static int getActiveParamCount(int i) 
	 {
	  return activeTaskParams[i].length; 
	 }
	 
	 /**
	  * Returns the key of pair j: with taskPara {5,3,9,1}, j = 1 gives 9.
	  */
	 public static int getActiveTaskCondition(int i,int j) 
	 {
		 return tasks[activeTaskIds[i]].taskPara[2*j];
	 }
	
	 public static int getActiveTaskPara3(int i) 
	 {
	   return tasks[activeTaskIds[i]].taskPara[3]; 
	 }
	   
	 public static int getActiveTaskPara2(int i) 
	 {
		 return tasks[activeTaskIds[i]].taskPara[2];
	 }
	 
	 public static int getActiveTaskPara1(int i) 
	 {
	   return  tasks[activeTaskIds[i]].taskPara[1]; 
	 }
	 
	 public static int getActiveTaskPara0(int i) 
	 {
	   return  tasks[activeTaskIds[i]].taskPara[0]; 
	 }	 
	 
	 public static int getActiveTaskGroup(int i) 
	 {
	   return  tasks[activeTaskIds[i]].finishNpcId; 
	 }
	 
	 public static int getActiveTaskSubgroup(int i) 
	 {
		 return tasks[activeTaskIds[i]].finishNpcSubId;
	 }
	 
	 /**
	  * Progress so far is target minus remaining counter; target 3 with counter 1 gives 2.
	  */
	 public static int getReachedCount(int i,int j) 
	 {
	   return tasks[activeTaskIds[i]].taskPara[j*2+1]-activeTaskParams[i][j]; 
	 }
	 
	 public static int getActiveTaskTargetValue(int i,int j) 
	 {
	   return tasks[activeTaskIds[i]].taskPara[j*2+1]; 
	 }
	    
	/**
	 * Drops every array and zeroes the counts, calling TaskInfo.clear on each loaded task;
	 * allocate must run again before further use.
	 */
	public static void clear(){if(taskStates != null) taskStates = null;
		 if(activeTaskIds != null)	{	activeTaskIds = null;}
		 if(activeTaskParams != null){ for(int i=0; i<activeTaskParams.length; i++) 
		 { if(activeTaskParams[i] != null) activeTaskParams[i] = null; }
		 activeTaskParams = null; }
		 if(tasks != null){
		 for(int i=0; i<tasks.length; i++){
		 if(tasks[i] != null){ tasks[i].clear();
		 tasks[i] = null; } } }
		 if(doneTaskIndices != null)
		 doneTaskIndices = null;
		 stateCount = 0; maxTasks = 0; maxActiveTasks = 0; activeCount = 0;
	}
	
	/**
	 * Frees all slots and counters but leaves taskStates, activeTaskIds and activeCount as they
	 * are.
	 */
	public static void clearTasks(){ for(int i=0; i<activeTaskParams.length; i++) 
	{  if(activeTaskParams[i] != null)
	{ activeTaskParams[i] = null;}} 
		 for(int i=0; i<tasks.length; i++)
	{  if(tasks[i] != null){ tasks[i].clear();
		 tasks[i] = null; }} 
	}
	
	/**
	 * Frees slots whose task is READY, which covers tasks loaded but never activated and tasks
	 * given up by abandonTask; their state stays READY.
	 */
	public static void removeAbandonedTasks(){
	 for(int i=0; i<tasks.length; i++){
	 // taskStates is indexed by the task id, not by the slot.
	 if(tasks[i] != null && taskStates[tasks[i].id] == STATE_READY){ 
		 tasks[i].clear();
		 tasks[i] = null; } } 
	}
	
	/**
	 * An array whose count is zero or less is not created. maxActive is cast to byte, so it must
	 * stay within 127. Every active id starts at -1, which activateTask relies on to detect a
	 * missing slot.
	 */
	public static void allocate(int totalTasks,int max,int maxActive) throws IOException
	{
		stateCount = (short)totalTasks;
		
		if(stateCount > 0)	 taskStates = new byte[stateCount];
		
		maxTasks = max;
		
		if(maxTasks > 0)	 tasks = new TaskInfo[maxTasks];

		maxActiveTasks=(byte)maxActive;
		
		if (maxActiveTasks > 0) 
		{   
			activeTaskIds = new short[maxActiveTasks];
			activeTaskParams = new short[maxActiveTasks][];
			for(int i=0;i<maxActiveTasks; i++)
			   activeTaskIds[i]=-1; 
		}
		
		 
	}
	
	/**
	 * Returns -1 - slot when a loaded task already has this id, so slot 0 gives -1. Otherwise it
	 * returns the lowest empty slot, or maxTasks when no slot is empty and none matches.
	 */
	static int findTaskSlot(int id) 
	{
		int emptySlot = maxTasks;
	    for(int i=0; i<maxTasks; i++)
	    { 
	    	if(tasks[i] != null && tasks[i].id == id)
	        return -i - 1; 
	    	else if(tasks[i] == null && i < emptySlot)
	    		emptySlot = i;
	    }
	    if(emptySlot == maxTasks){
	        System.out.println( "error: -------------任务容器满了---------");
	    }
		return emptySlot;
	}
	/**
	 * Returns the slot holding the task, loading it from filename only when it is not loaded yet.
	 */
	public static int loadTask(String filename, int id)
	{
		System.out.println("加载任务:" + id);
		int taskIndex = findTaskSlot(id);
		if(taskIndex >= 0 && taskIndex < maxTasks)
		{ 
			  tasks[taskIndex] = new TaskInfo();
			  try 
			  {
				// A failed load is printed, the slot is freed again and the state is kept.
				tasks[taskIndex].load(filename, id);
			  } 
			catch (Exception e) 
			{
			 	e.printStackTrace();
			 	tasks[taskIndex] = null;
			 	return -1;
			}
			// Only a fresh id becomes READY; a reloaded task that is RUNNING or DONE keeps its
			// state.
			if(taskStates[id]==STATE_NONE) 
			{ 
			 	taskStates[id]=STATE_READY;
			}
			return taskIndex;
		}
		// Undoing -1 - slot from findTaskSlot gives back the slot of the already loaded task; with
		// every slot taken nothing is loaded and -1 is returned.
		return taskIndex < 0 ? -1 - taskIndex : -1;
	}
	
	/**
	 * Takes a slot index into tasks.
	 */
	public static String getScript(int taskIndex){
		return tasks[taskIndex].scriptName; 
	}
	
	/**
	 * Despite the parameter name, this indexes taskStates, which is keyed by task id.
	 */
	public static void setTaskState(int taskIndex,byte newState){
		taskStates[taskIndex]=newState; 
	}
	
	/**
	 * Only READY tasks become active; the new entry goes at position activeCount, whose slot id is
	 * -1 from allocate or removeActiveTask.
	 */
	public static void activateTask(int id)
	{
		if(taskStates[id]==STATE_READY)
		{
			System.out.println(activeCount+"/"+activeTaskIds.length);
			if(activeCount>=activeTaskIds.length)
			{
				System.out.println("任务容器慢了");
				return ;
			}
			// The slot is found by task id, since activeTaskIds stores slots rather than ids.
			for(int i=0;i<maxTasks;i++)
			{
				if(tasks[i]!=null&&tasks[i].id==id)
				{
					activeTaskIds[activeCount] = (short)i;
			        tasks[i].dump();
					break;
				}
			}
			// A READY task whose slot was freed, e.g. by removeAbandonedTasks, is not activated.
			if(activeTaskIds[activeCount] < 0)
				return ;
			System.out.println("取得任务:"+tasks[activeTaskIds[activeCount]].title);
			if(tasks[activeTaskIds[activeCount]].taskType == TYPE_KILL || tasks[activeTaskIds[activeCount]].taskType == TYPE_COLLECT)
			{
				// For KILL and COLLECT tasks, taskPara holds (key, target) pairs, and each counter
				// starts at its target and counts down; taskPara {5,3,9,1} gives counters {3,1}.
				activeTaskParams[activeCount] = new short[tasks[activeTaskIds[activeCount]].taskPara.length / 2];
				for(int i = 1; i < tasks[activeTaskIds[activeCount]].taskPara.length;i+=2)
				{ 
					activeTaskParams[activeCount][i / 2] = tasks[activeTaskIds[activeCount]].taskPara[i];
					System.out.println(tasks[activeTaskIds[activeCount]].taskPara[i-1]+" "+tasks[activeTaskIds[activeCount]].taskPara[i]);
				}
			}
			// EVENT and POSITION tasks get no counters, so their entry stays null and is saved
			// with a zero count.
			taskStates[id] = STATE_RUNNING;
			activeCount++;
	    } 
	    else
	    { 
	       // Any other state only logs; init has an empty body.
	       init();
	       System.out.println("GetTask Error ID:"+id+" state:"+taskStates[id]);
	    } 
	    return ;
	}	
	
	/**
	 * Two passes: the first refreshes COLLECT states and counts DONE tasks finished at (npc, sub),
	 * the second stores their active entry indices in doneTaskIndices. With no match the previous
	 * doneTaskIndices stays and 0 is returned.
	 */
	public static int collectMatchingTasks(int npc, int sub, int type)
	{
		int cnt = 0;
		for(int i=0; i<activeCount; i++)
		{ 
		  int m = activeTaskIds[i];
		  if(m < 0) 
		  	continue; 
		  System.out.println("gettaskid:"+m+" "+taskStates[tasks[m].id]);
		  // COLLECT tasks are rechecked against the bag on every call as (item id, required count)
		  // pairs, so a DONE task returns to RUNNING when items are lost.
		  if(tasks[m].taskType == TYPE_COLLECT)
		  { 
		     boolean complete = true; 
		     for(int k=0; k<tasks[m].taskPara.length; k+=2)
		    	 if(PelteRexStore.records.totalAmount(tasks[m].taskPara[k]) < tasks[m].taskPara[k+1]){ 
		    		 complete = false; break; } 
		     if(complete) 
		     	taskStates[tasks[m].id] = STATE_DONE; 
		     else
		    	 taskStates[tasks[m].id] = STATE_RUNNING;
		   }
		   if(taskStates[tasks[m].id] == STATE_DONE && npc == tasks[m].finishNpcId && sub == tasks[m].finishNpcSubId)
			   cnt++;
		}
		if(cnt > 0)
		{
			if(doneTaskIndices != null)  
				doneTaskIndices = null;
		   	doneTaskIndices = new byte[cnt]; 
		   	cnt = 0; 
		   	for(int i=0; i<activeCount; i++)
			{ 
			  int m = activeTaskIds[i];
			  if(m < 0) continue;
			  if(taskStates[tasks[m].id] == STATE_DONE && npc == tasks[m].finishNpcId && sub == tasks[m].finishNpcSubId)
			  { 
	          	// Indices fit in a byte since active entries are bounded by the byte
	          	// maxActiveTasks.
	          	doneTaskIndices[cnt++] = (byte)i;
	          	if(cnt >= doneTaskIndices.length) break;
			  } 
			} 
		}
		return cnt; 
	}
	
    /**
     * Recomputes COLLECT counters from the bag rather than from events: needing 5 of an item and
     * holding 2 sets its counter to 3, and a full set zeroes every counter and marks DONE.
     */
    public static void refreshTaskStates() 
    { 
        System.out.println("FlashGetTask()");
        for(int i=0; i<activeCount; i++)
        { 
            int m = activeTaskIds[i];
            if(m < 0) continue;
            if(tasks[m].taskType == TYPE_COLLECT)
            { 
                boolean complete = true; 
                for(int k=0; k<tasks[m].taskPara.length; k+=2)
                    if(PelteRexStore.records.totalAmount(tasks[m].taskPara[k]) < tasks[m].taskPara[k+1]){ 
                    									complete = false; 
                    									break; }
                if(complete) 
                { 
                    taskStates[tasks[m].id] = STATE_DONE;
                    for(int k=0; k<activeTaskParams[i].length; k++)
                        activeTaskParams[i][k] = 0; 
                } 
                else
                { 
                    taskStates[tasks[m].id] = STATE_RUNNING;
                    for(int k=0; k<tasks[m].taskPara.length; k+=2)
                    { 
                        short curNum = PelteRexStore.records.totalAmount(tasks[m].taskPara[k]);
                        if(curNum < tasks[m].taskPara[k+1])
                        	activeTaskParams[i][k/2] = (short)(tasks[m].taskPara[k+1] - curNum);
                        else
                        	activeTaskParams[i][k/2] = 0; 
                    } 
                } 
            } 
        } 
    }
	
	/**
	 * Expects the id to be active; completeTask sets DONE first so that releaseTask then frees its
	 * slot and entry.
	 */
	public static void finishTaskById(int id)
	{
		int slot = findActiveIndex(id);
	    completeTask(slot);
	    releaseTask(slot);
		return ;
	}
	
	 /**
	  * Returns 0 as soon as a DONE task finishes at this NPC id, sub id and extra value, 1 if only
	  * RUNNING tasks do, and -1 otherwise; a DONE match wins over an earlier RUNNING one.
	  */
	 public static byte getTaskStatusFor(int npcId,int npcSubId,int npcExValue) 
	 {
		int curStatus = -1; 
		for(int i=0; i<activeCount; i++)
		{ 
	    int m = activeTaskIds[i];
	    if(m < 0)
	    	continue; 
	    if(taskStates[tasks[m].id] == STATE_DONE)
	    { 
	       if(npcId == tasks[m].finishNpcId && npcSubId == tasks[m].finishNpcSubId && npcExValue == tasks[m].finishNpcExValue) 
	       {  return 0;  } 
	    } 
	    else if(taskStates[tasks[m].id] == STATE_RUNNING)
	    { 
	      if(npcId == tasks[m].finishNpcId && npcSubId == tasks[m].finishNpcSubId && npcExValue == tasks[m].finishNpcExValue) 
	         curStatus = 1;
	    } 
	    } 
		return (byte)curStatus;
	}
	
	/**
	 * Returns the active index of the first task the event completes, or -1. KILL and COLLECT
	 * decrement the counter of each pair whose key equals param1 and complete when all reach 0;
	 * EVENT matches param1 and param2 to the finish NPC ids; POSITION matches map and id, then a
	 * square around a point. Any exception is printed and -1 returned.
	 */
	static int dispatchEvent(int event, int param1, int param2, int qx, int qy)
	{
		try
		{
		for(int i=0;i<activeCount; i++)
		{
			int slot = activeTaskIds[i];
			if(slot < 0)
				continue;
			if(taskStates[tasks[slot].id] == STATE_RUNNING)
			{
				// TYPE_KILL and TYPE_COLLECT also serve as event codes; a task reacts only to the
				// event that matches its own type code.
				if((event == TYPE_KILL && tasks[slot].taskType == TYPE_KILL) 
						|| (event == TYPE_COLLECT && tasks[slot].taskType == TYPE_COLLECT))
				{
					if(tasks[slot].taskType == TaskStore.TYPE_KILL)
					{
						System.out.println("监听任务:" + tasks[slot].title);
						
						for(int j=0;j<getActiveParamCount(i);j++)
						{
							System.out.println(getReachedCount(i,j)+"/"+getActiveTaskTargetValue(i,j));
						}
					}
					if(tasks[slot].taskType == TaskStore.TYPE_COLLECT)
					{
						System.out.println("监听任务:" + tasks[slot].title);
						
						for(int j=0;j<getActiveParamCount(i);j++)
						{
							System.out.println(getReachedCount(i,j)+"/"+getActiveTaskTargetValue(i,j));
						}
					}
					for(int j = 0; j < tasks[slot].taskPara.length; j+=2)
					{
						// The > 0 check keeps a counter from going below zero when more kills or
						// items arrive than needed.
						if(param1 == tasks[slot].taskPara[j] && activeTaskParams[i][j/2] > 0)
						{
							activeTaskParams[i][j/2]--;
							if(activeTaskParams[i][j/2] <= 0)
							{
								boolean finish = true;
								for(int k = 0; k < activeTaskParams[i].length; k++)
								{
									if(activeTaskParams[i][k] > 0)
									{
										finish = false;
										break;
									}
								}
								if(finish)
								{
									completeTask(i);
									return i;
								}
							}
						}
					}
				}
				else if(event == TYPE_EVENT && tasks[slot].taskType == TYPE_EVENT)
				{
					System.out.println("监听任务:" + tasks[slot].title);
					if(param1 == tasks[slot].finishNpcId && param2 == tasks[slot].finishNpcSubId)
					{
						completeTask(i);
						return i;
					}
				}
				else if(event == TYPE_POSITION && tasks[slot].taskType == TYPE_POSITION)
				{
					// taskPara holds map, id, centre x, centre y and half-size; centre (10, 20)
					// with half-size 3 accepts qx 7 to 12 and qy 17 to 22.
					if(param1 == tasks[slot].taskPara[0] && param2 == tasks[slot].taskPara[1])
					if(inRect(qx, qy, tasks[slot].taskPara[2] - tasks[slot].taskPara[4], tasks[slot].taskPara[2] + tasks[slot].taskPara[4], tasks[slot].taskPara[3] - tasks[slot].taskPara[4], tasks[slot].taskPara[3] + tasks[slot].taskPara[4]))
					{
						completeTask(i);
						return i;
					}
				}
			}
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}
		
	 public static int notifyPosition(int map, int id, int qx, int qy) 
	 {
	     return dispatchEvent(TYPE_POSITION, map, id, qx, qy); 
	 }
	 
	 public static int notifyEvent(int param1, int param2)
	 {
		 return dispatchEvent(TYPE_EVENT, param1, param2, 0, 0); 
	 }  
	 
	 /**
	  * The result is dropped, so callers of notifyItem do not learn which task finished.
	  */
	 public static void notifyItem(int itemId) { dispatchEvent(TYPE_COLLECT, itemId, 0, 0, 0); }
	 public static int notifyKill(int templateIndex)
	 {
		 return dispatchEvent(TYPE_KILL, templateIndex, 0, 0, 0); 
		 }
	
	/**
	 * Maps a task id to its slot and then to the active entry pointing at that slot; -1 when the
	 * task is not loaded or not active.
	 */
	public static int findActiveIndex(int id)
	{ 
		for(int i=0;i<maxTasks;i++)
		{
		   if(tasks[i]!=null&&tasks[i].id==id)
		   {
			    for(int j=0;j<activeCount;j++) 
			    { 
				   if(activeTaskIds[j]==i)
					   return j;
			    } 
				return -1; 
		   } 
		} 
		return -1; 
	} 
	
	public static void markTaskDone(int id) 
	{ 
	    completeTask(findActiveIndex(id));
	}
	
	/**
	 * Only marks DONE; the entry and slot stay until releaseTask.
	 */
	public static void completeTask(int index)
	{  
		taskStates[tasks[activeTaskIds[index]].id]=STATE_DONE;
		System.out.println("任务:"+tasks[activeTaskIds[index]].title+" 完成");
	}
	
	/**
	 * Appends _end to the task's script name, so intro gives intro_end; null when the task has no
	 * script.
	 */
	public static String getEndScriptName(int index)	
	{
		System.out.println("GetEndTaskScript:"+tasks[activeTaskIds[index]].scriptName);
		if(tasks[activeTaskIds[index]].scriptName==null)
		{
			return null;
		}
		else
		{
			return tasks[activeTaskIds[index]].scriptName + "_end" ;
		}		
	}
	
	public static int getActiveTaskId(int index)
	{
		return tasks[activeTaskIds[index]].id;
	}
	
	/**
	 * Same as getEndScriptName with the _finish suffix.
	 */
	public static String getFinishScriptName(int index)
	{
		System.out.println("GetFinishTaskScript:"+tasks[activeTaskIds[index]].scriptName);
		if(tasks[activeTaskIds[index]].scriptName==null)
		{
			return null;
		}
		else
		{
			return tasks[activeTaskIds[index]].scriptName + "_finish";
		}			
	}
	
	/**
	 * Returns the task to READY and drops its entry but keeps its slot, so it can be activated
	 * again or freed by removeAbandonedTasks.
	 */
	public static void abandonTask(int index) 
	{
		System.out.println("任务:"+tasks[activeTaskIds[index]].title+" 放弃");
		taskStates[tasks[activeTaskIds[index]].id] =STATE_READY;
		removeActiveTask(index);
		
	}
	
	/**
	 * Shifts later entries down to keep them packed: slots [4, 7, 2] with index 0 removed become
	 * [7, 2, -1] and activeCount drops from 3 to 2.
	 */
	static void removeActiveTask(int index)
	{ activeTaskIds[index] = -1;
	  if(activeTaskParams[index] != null)
		   activeTaskParams[index] = null;
	  activeCount--;
	  System.out.println("结束任务： mGetTaskCount:"+activeCount);
	  for(int i = index;i < activeCount;i ++)
	  { activeTaskIds[i] = activeTaskIds[i+1];
		activeTaskParams[i] = activeTaskParams[i+1];
		activeTaskIds[i+1] = -1;
		if(activeTaskParams[i+1] != null)
		  activeTaskParams[i+1] = null;
	   }
	}
	/**
	 * Acts only on DONE tasks; the slot is read through activeTaskIds before removeActiveTask
	 * shifts the entries.
	 */
	public static void releaseTask(int index)
	{  if(taskStates[tasks[activeTaskIds[index]].id]==STATE_DONE)
		{System.out.println("任务:"+tasks[activeTaskIds[index]].title+" 结束");
		 taskStates[tasks[activeTaskIds[index]].id]=STATE_RELEASED;
		 tasks[activeTaskIds[index]].clear();
		 tasks[activeTaskIds[index]] = null;
		 removeActiveTask(index);
		}
	}
		
}
