/*
 * Data for one comment cell; footer true marks a placeholder entry that is shown as a progress-bar
 * row.
 */
package sysatec.nfapplication.adapters;

public class CommentInfo {
    public int id;
    public int eventId;
    public String eventName;
    public String userName;
    public String eventPicture;
    public String time;
    public String comment;
    public boolean footer = false;
}
