/*
 * Base for task action parameters: it holds one string value, null until setValue, and leaves the
 * editing view to each subclass.
 */
package biz.drameza.bluehome.automaton.ui;

import android.content.Context;
import android.view.View;

/**
 * Parameter of a task action. The value is kept as a string; subclasses choose which values they
 * accept and build the view that edits it.
 */
public abstract class ActionParam {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public abstract View getView(Context ctx);
}
