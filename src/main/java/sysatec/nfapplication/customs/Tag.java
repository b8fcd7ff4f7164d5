package sysatec.nfapplication.customs;

import java.io.Serializable;

/**
 * One tag of AutoTagCompletionView; Serializable so the view can keep it across a restart.
 */
public class Tag implements Serializable {
    private String tag;

    public Tag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return tag;
    }
}
