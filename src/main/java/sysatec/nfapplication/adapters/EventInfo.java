/*
 * Data for one event row; get_time returns "" when both times are the string "null", otherwise
 * "open ~ close", and footer true marks a progress placeholder.
 */
package sysatec.nfapplication.adapters;

public class EventInfo {
    public int id;
    public String picture;
    public String name;
    public String comment;
    public String open_time;
    public String close_time;
    public String link;
    public String lat = "";
    public String lng = "";
    public int favoritesCount = 0;

    public boolean footer = false;

    public String get_time(){
        return "null".equals(open_time) && "null".equals(close_time) ? "" : open_time + " ~ " + close_time;
    }
}
