package com.fendenor.tocf.common.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * A store of serializable objects, each under a byte[] key, kept in one file so that it
 * outlives the run. The file is removed once nothing is kept in it.
 */
public class ObjectPersister {

    private File _fStore;

    public ObjectPersister(String sFileName)
    {
        _fStore = new File(sFileName); // a null name throws
    } // Constructor

    public void writeObject(byte[] abKey, Object oValue) throws IOException, ClassNotFoundException
    {
        LinkedHashMap hmObjects = load();
        hmObjects.put(toKey(abKey), oValue);
        save(hmObjects);
    } // writeObject

    /** The keys of the kept objects, in the order written */
    public Vector getKeys() throws IOException, ClassNotFoundException
    {
        Vector vKeys = new Vector();
        Iterator itKeys = load().keySet().iterator();

        while (itKeys.hasNext())
        {
            vKeys.add(((String)itKeys.next()).getBytes(StandardCharsets.ISO_8859_1));
        }
        return vKeys;
    } // getKeys

    public Object readObject(byte[] abKey) throws IOException, ClassNotFoundException
    {
        return load().get(toKey(abKey));
    } // readObject

    public void remove(byte[] abKey) throws IOException, ClassNotFoundException
    {
        LinkedHashMap hmObjects = load();
        hmObjects.remove(toKey(abKey));
        save(hmObjects);
    } // remove

    private String toKey(byte[] abKey)
    {
        return new String(abKey, StandardCharsets.ISO_8859_1);
    } // toKey

    private LinkedHashMap load() throws IOException, ClassNotFoundException
    {
        LinkedHashMap hmRes = new LinkedHashMap();

        if (_fStore.exists())
        {
            try (ObjectInputStream oisIn = new ObjectInputStream(new FileInputStream(_fStore)))
            {
                hmRes = (LinkedHashMap)oisIn.readObject();
            }
        }
        return hmRes;
    } // load

    private void save(LinkedHashMap hmObjects) throws IOException
    {
        if (hmObjects.isEmpty())
        {
            _fStore.delete();
        }
        else
        {
            try (ObjectOutputStream oosOut = new ObjectOutputStream(new FileOutputStream(_fStore)))
            {
                oosOut.writeObject(hmObjects);
            }
        }
    } // save
}
