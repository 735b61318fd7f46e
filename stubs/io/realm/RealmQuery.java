// Stands for Realm Java (io.realm, not served by any registry): a plain stand-in that lets the code run; only
// dead-flavour (alpinerX) code calls it. Nothing is persisted: queries find nothing.
package io.realm;

import java.util.Date;

public class RealmQuery<E extends RealmObject> {
    public RealmQuery<E> equalTo(String field, Integer value) { return this; }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) { return this; }

    public RealmQuery<E> lessThan(String field, Date value) { return this; }

    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) { return this; }

    public RealmResults<E> findAll() { return new RealmResults<>(); }

    public E findFirst() { return null; }
}
