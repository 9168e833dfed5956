/*
 * Saves and loads a byte array in an RMS record store whose name ends in the slot number. Each
 * method opens the store, does one operation and closes it through closeStore, which ignores null
 * and close errors. Failures are swallowed and reported only through the return value.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
   private static String recordStoreName(int slot) {
      return "weddash.1p_" + slot;
   }

   public static void deleteStore() {
      try {
         RecordStore.deleteRecordStore(recordStoreName(0));
      } catch (Exception e) {
      }
   }

   /**
    * Opens without creating the store, so a missing store leaves count at 0 and returns false.
    */
   public static boolean hasRecords(int slot) {
      RecordStore store = null;
      int count = 0;

      try {
         count = (store = RecordStore.openRecordStore(recordStoreName(slot), false)).getNumRecords();
      } catch (Exception e) {
      }

      closeStore(store);
      return count != 0;
   }

   public static byte[] readRecord(int slot, int index) {
      RecordStore store = null;
      byte[] data = null;

      try {
         data = (store = RecordStore.openRecordStore(recordStoreName(slot), false)).getRecord(1);
      } catch (Exception e) {
      }

      closeStore(store);
      return data;
   }

   /**
    * If opening the existing store fails, it is created. setRecord on record 1 throws
    * InvalidRecordIDException when that record is absent, and the data is then added instead. In a
    * new store, that added record gets ID 1, which readRecord reads.
    */
   public static boolean writeRecord(int slot, int index, byte[] data) {
      boolean written = false;
      RecordStore store = null;
      String name = recordStoreName(0);

      try {
         try {
            store = RecordStore.openRecordStore(name, false);
         } catch (Exception e) {
            closeStore(null);
            store = RecordStore.openRecordStore(name, true);
         }

         store.setRecord(1, data, 0, data.length);
         written = true;
      } catch (InvalidRecordIDException e) {
         try {
            store.addRecord(data, 0, data.length);
            written = true;
         } catch (Exception addError) {
         }
      } catch (Exception e) {
      }

      closeStore(store);
      return written;
   }

   private static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

      }
   }
}
