/*
 * Realm-stored state of one list row: its position, id, title resource id and enabled flag.
 * ListAdapter finds rows by the field named position and changes enable inside a write
 * transaction, so renaming that field breaks the query.
 */
package com.valvator.applications.chronometer.list;

import io.realm.RealmObject;

public class ListItem extends RealmObject {
    private Integer position;
    private Integer ids_primary;
    private Integer title;
    private Boolean enable;

    public ListItem() {
    }

    /**
     * Sets all four fields at once; the empty constructor is the one Realm uses to create
     * instances.
     */
    public void init(Integer position, Integer ids_primary, Integer title, Boolean enable) {
        this.position = position;
        this.ids_primary = ids_primary;
        this.title = title;
        this.enable = enable;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getIds() {
        return ids_primary;
    }

    public void setIds(Integer ids) {
        this.ids_primary = ids;
    }

    public Integer getTitle() {
        return title;
    }

    public void setTitle(Integer title) {
        this.title = title;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }
}
