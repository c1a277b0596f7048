package com.sybetia.dalusi.gson.bean;

import java.io.Serializable;

/**
 * Base of list items the user can tick. The checked state is local only. Serializable because the
 * ticked items go back in an ArrayList extra ("order_entity").
 */
public class CheckableData implements Serializable {

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
