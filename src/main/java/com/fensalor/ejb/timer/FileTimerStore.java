/*
 * Keeps timer data in a DBM file keyed by each TimerId's bytes, with Java-serialized TimerData as
 * values. getTimers reads every entry back and deletes any that can no longer be deserialized, so
 * one bad record never blocks loading the rest.
 */
package com.fensalor.ejb.timer;

import com.fensalor.util.DBM;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;

public class FileTimerStore implements TimerStore {
    private DBM store;

    public FileTimerStore(File file) throws IOException {
        store = new DBM(file, 17);
    }

    public void close() throws IOException {
        store.close();
    }

    public void addTimer(TimerId timerId, TimerData timerData)
            throws IOException {
        byte[] key = timerId.toByteArray();
        byte[] content = serializeTimerData(timerData);
        // REPLACE lets a second write for the same id overwrite the earlier record.
        store.store(key, content, DBM.REPLACE);
    }

    public void removeTimer(TimerId timerId) throws IOException {
        byte[] key = timerId.toByteArray();
        store.delete(key);
    }

    public Collection<TimerData> getTimers() throws IOException {
        List<TimerData> timers = Utils.newList();
        // Locking the store keeps other callers that lock it from changing entries during the
        // walk.
        synchronized (store) {
            byte[] key = store.firstkey();
            while (key != null) {
                byte[] keyb = key;
                byte[] value = store.fetch(keyb);
                // The next key is read before the current entry can be deleted below.
                key = store.nextkey(key);
                try {
                    timers.add(deserializeTimerData(value));
                } catch (Exception e) {
                    // An entry that fails to deserialize is deleted and skipped instead of failing
                    // the whole load.
                    store.delete(keyb);
                }
            }
        }
        return timers;
    }

    private byte[] serializeTimerData(TimerData timerData) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bao);
        oos.writeObject(timerData);
        // Flushing moves buffered object data into the byte array before it is copied out.
        oos.flush();
        return bao.toByteArray();
    }

    private TimerData deserializeTimerData(byte[] value) throws IOException,
                                                      ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(value);
        ObjectInputStream ois = new ObjectInputStream(bais);
        return (TimerData) ois.readObject();
    }
}
