/*
 * Fragment that builds an event's detail section from its argument bundle: a comment text, an
 * optional link, and a JSON array of menus shown in a stretched list. It reads the event id from
 * its host activity, so it only works inside EventDetailActivity.
 */
package sysatec.nfapplication;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.adapters.Menu;
import sysatec.nfapplication.adapters.MenuAdapter;
import sysatec.nfapplication.customs.StretchedListView;

public class EventDetailInformation extends Fragment {
    Bundle bundle;
    MenuAdapter menu_adapter;
    StretchedListView menu_list;
    JSONArray menus;
    String eventId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.fragment_event_deatail_information, null, false);

        // The cast means any other host activity throws ClassCastException here.
        eventId = ((EventDetailActivity)getActivity()).eventId;
        menu_list = (StretchedListView) v.findViewById(R.id.event_detail_information);
        bundle = getArguments();

        TextView commentView = (TextView) v.findViewById(R.id.event_detail_comment);
        commentView.setText(bundle.getString("comment"));

        TextView urlView = (TextView) v.findViewById(R.id.event_detail_url);
        String link = bundle.getString("link");
        // A null or empty link hides both the URL text and its label, so no empty "URL" row is
        // left.
        if(StringUtils.isNotEmpty(link)) {
            urlView.setText(bundle.getString("link"));
        } else {
            urlView.setVisibility(View.GONE);
            v.findViewById(R.id.event_detail_url_label).setVisibility(View.GONE);
        }

        try {
            menus = new JSONArray(bundle.getString("menus"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty array hides the whole menu section instead of showing an empty list.
        if(menus.length() != 0) {
            menu_adapter = new MenuAdapter(getContext());

            try {
                // Each element needs a string "name" and an int "price". The first bad element
                // ends the loop and keeps the menus already added: with three elements where index
                // 1 lacks "price", only index 0 is shown.
                for(int i = 0 ; i < menus.length() ; i++) {
                    JSONObject menu = menus.getJSONObject(i);
                    menu_adapter.add(new Menu(menu.getString("name"), menu.getInt("price")));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            menu_list.setAdapter(menu_adapter);
        } else {
            v.findViewById(R.id.event_detail_menu).setVisibility(View.GONE);
        }

        return v;
    }
}
