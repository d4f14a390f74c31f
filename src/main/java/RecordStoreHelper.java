/*
 * Stores and reads one byte array per named MIDP record store, always as record 1. saveRecord
 * tries to overwrite record 1 and falls back to adding a record when that record does not exist
 * yet. loadRecord opens the store with create set to true, so loading a missing store creates it
 * empty and returns null. Each method opens and closes its own store, and no state is shared
 * between calls. Most RMS failures are rethrown as RecordStoreException with the store name and
 * the original message.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper
{
    public RecordStoreHelper()
    {
    }

    public static void saveRecord(byte data[], String record_store_name) throws RecordStoreException
    {
        RecordStore rd_store = null;
        try
        {
            rd_store = RecordStore.openRecordStore(record_store_name, true);
            // setRecord throws InvalidRecordIDException when record 1 is missing, as in a store
            // that was just created.
            rd_store.setRecord(1, data, 0, data.length);
            rd_store.closeRecordStore();
            return;
        }
        catch(InvalidRecordIDException invalidridexception)
        {
            // the record does not exist yet, so add it
            try
            {
                rd_store = RecordStore.openRecordStore(record_store_name, true);
                // In a new, empty store the first record added gets ID 1, so later saves can
                // update it with setRecord.
                rd_store.addRecord(data, 0, data.length);
                rd_store.closeRecordStore();
            }
            catch(RecordStoreFullException recordstorefullexception)
            {
                throw new RecordStoreException("RecordStore full trying to save " + record_store_name + "\n\n" + recordstorefullexception.toString());
            }
            catch(RecordStoreNotFoundException recordstorenotfoundexception)
            {
                throw new RecordStoreException("RecordStore not found trying to save " + record_store_name + "\n\n" + recordstorenotfoundexception.toString());
            }
            catch(RecordStoreNotOpenException recordstorenotopenexception)
            {
                throw new RecordStoreException("RecordStore not open trying to save " + record_store_name + "\n\n" + recordstorenotopenexception.toString());
            }
            finally
            {
                // This also runs after the successful close above; any exception from this close
                // is only printed and not rethrown.
                try
                {
                    rd_store.closeRecordStore();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        catch(RecordStoreFullException ex)
        {
            // The update failed on an open store, so it is closed before the error is passed on.
            try { rd_store.closeRecordStore(); } catch(Exception e) {}
            throw new RecordStoreException("RecordStore full trying to update " + record_store_name + "\n\n" + ex.toString());
        }
        catch(RecordStoreNotFoundException ex)
        {
            // Opening failed here, so there is no open store to close.
            throw new RecordStoreException("RecordStore not found trying to update " + record_store_name + "\n\n" + ex.toString());
        }
        catch(RecordStoreNotOpenException ex)
        {
            throw new RecordStoreException("RecordStore not open trying to update " + record_store_name + "\n\n" + ex.toString());
        }
    }

    public static byte[] loadRecord(String record_store_name) throws RecordStoreException
    {
        byte data[] = null;
        RecordStore rd_store = null;
        try
        {
            rd_store = RecordStore.openRecordStore(record_store_name, true);
            // An empty store leaves data null, so callers must handle a null result.
            if(rd_store.getNumRecords() > 0)
                data = rd_store.getRecord(1);
            rd_store.closeRecordStore();
            return data;
        }
        catch(RecordStoreException ex)
        {
            // The store is null when opening it failed, and then there is nothing to close.
            if(rd_store != null)
                rd_store.closeRecordStore();
            // The original exception is rethrown unchanged after the store is closed.
            throw ex;
        }
    }

    public static boolean hasRecordStore(String record_store_name)
    {
        // listRecordStores returns null when the suite owns no record stores.
        String storeNames[] = RecordStore.listRecordStores();
        if(storeNames == null)
            return false;
        for(int i = 0; i < storeNames.length; i++)
        {
            String store_name = storeNames[i];
            // Names must match exactly, including case.
            if(store_name.equals(record_store_name))
                return true;
        }

        return false;
    }
}
