package br.com.belvenix.velotrack.app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns Serializable objects, and lists of them, into bytes for extras and arguments, and back.
 */
public class Serializador<T> {

    public byte[] serializarObjeto(T objeto) {
        return serializar(objeto);
    }

    /** The counterpart of deserializarLista. */
    public byte[] serializarLista(List<T> lista) {
        return serializar(new ArrayList<T>(lista));
    }

    private byte[] serializar(Object objeto) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(objeto);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException("Objeto não serializável", e);
        }
    }

    @SuppressWarnings("unchecked")
    public T deserializarObjeto(byte[] bytes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return (T) in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("Bytes inválidos", e);
        }
    }

    @SuppressWarnings("unchecked")
    public List<T> deserializarLista(byte[] bytes) {
        return (List<T>) deserializarObjeto(bytes);
    }
}
