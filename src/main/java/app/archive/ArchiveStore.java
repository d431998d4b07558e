package app.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Функция работы с архивом.
public class ArchiveStore{

	// Название архивного файла.
	private static String storeName = null;

	// Число записей в файле.
	private static byte archiveAmount = 0;

	// Устанавливаем имя архивного файла.
	public static void setStoreName(String name){
		storeName = name;
	}

	// Устанавливаем нужное число записей архиве. (Число установленных записей, true, если при неравном числе записей удалить все и пересоздать, false - не удалять, вывести предупреждение в лог).
	public static void setArchiveAmount(byte amount, boolean reset){
		// The amount is kept even when the store operations below fail.
		archiveAmount = amount;
		try{
			byte[] data = new byte[1];
			// A single byte of -1 marks an empty slot, the same marker emptyRecord writes.
			data[0] = -1;
			// Opening with true creates the store if absent. MIDP numbers the records of a new
			// store from 1, so the slots get IDs 1 to amount and index 0 is never valid.
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() == 0){
				// Заполняем архив нужным числом пустых записей.
				for(int i = 0; i<amount; i++){
					rs.addRecord(data, 0, data.length);
				}
				rs.closeRecordStore();
			}
			else if (rs.getNumRecords() != amount){
				// With reset, a store whose record count differs is deleted and refilled, so every
				// saved slot is lost; without it the store is left as is.
				if (reset == true){
					// Удаляем архив.
					rs.closeRecordStore();
					RecordStore.deleteRecordStore(storeName);
					// Создаём его заново.
					rs = RecordStore.openRecordStore(storeName, true);
					// Заполняем архив нужным числом пустых записей.
					for(int i = 0; i<amount; i++){
						rs.addRecord(data, 0, data.length);
					}
					rs.closeRecordStore();
				}
				else{
					System.out.println("SetArchiveAmount Error: RecordStore.getNumRecords() != " + amount);
					rs.closeRecordStore();
				}
			}
			else{
				rs.closeRecordStore();
			}

		}
		catch (Exception e){
			System.out.println("SetArchiveAmount Error:" + e.toString());
		}
	}

	// Удаляем архивный файл.
	public static void deleteArchive(){
		try{
			RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception e){
			System.out.println("DeleteArchive Error:" + e.toString());
        }
	}

	// Возвращаем число записей архива.
	public static byte getArchiveAmount(){
		return archiveAmount;
	}

	// Возвращаем имя архивного файла.
	public static String getStoreName(){
		return storeName;
	}

	// Сохраняем массив в запись архива.
	public static boolean setRecordBytes(byte [] data, byte index){
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i<data.length; i++){
				dos.writeByte(data[i]);
			}

			byte[] storeData = bos.toByteArray();

			dos.close();
			bos.close();

			// Opening with false requires the store to exist, so setArchiveAmount must run first.
			// A missing store or record ID makes this return false.
			RecordStore rs = RecordStore.openRecordStore(storeName, false);

			rs.setRecord(index, storeData, 0, storeData.length);
			rs.closeRecordStore();

			return true;
		}
		catch (Exception e){
			System.out.println("SetArchiveRecordByte Error:" + e.toString() + " Index:" + index);
			return false;
		}
	}

	// Возвращаем массив из записи архива.
	public static byte[] getRecordBytes(byte index, int length){
		try{
			RecordStore rs = RecordStore.openRecordStore(storeName, false);

			byte[] storeData = rs.getRecord(index);
			rs.closeRecordStore();
			ByteArrayInputStream bis = new ByteArrayInputStream(storeData);
			DataInputStream dis = new DataInputStream(bis);

			// Exactly length bytes are read. A shorter record, such as an emptied one-byte slot,
			// makes readByte throw and the method return null; the store is closed by then.
			byte[] data = new byte[length];
			for (int i = 0; i<data.length; i++){
				data[i] = dis.readByte();
			}

			bis.close();
			dis.close();

			return data;
		}
		catch (Exception e){
			System.out.println("GetArchiveRecordByte Error:" + e.toString() + " Index:" + index + " Length:" + length);
			return null;
		}
	}
	
	// Очищаем запись по выбранному индексу.
	public static void emptyRecord(byte index){
		try{
			byte[] data = new byte[1];
			data[0] = -1;
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			rs.setRecord(index, data, 0, data.length);
			rs.closeRecordStore();

		}
		catch (Exception e){
			System.out.println("EmptyArchiveRecord Error:" + e.toString());
		}
	}
	
	// Копируем запись архива в запись с другим индексом.
	public static void rewriteRecord(byte recordID, short size, byte targetIndex){
		// A failed read gives null, which makes setRecordBytes throw inside its try and return
		// false, leaving the target slot unchanged.
		byte[] currentData = getRecordBytes(recordID, size);
		setRecordBytes(currentData, targetIndex);	
	}

}
