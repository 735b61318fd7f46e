// Stands for Realm Java (io.realm, not served by any registry): a plain stand-in that lets the code run; only
// dead-flavour (alpinerX) code calls it. Nothing is persisted: queries find nothing.
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    @Override
    public E get(int index) { throw new IndexOutOfBoundsException("index " + index); }

    @Override
    public int size() { return 0; }

    public boolean load() { return true; }
}
