/*
 * Builds the "my page" menu screen as a list of rows whose contents depend on stored credentials
 * and on two server replies. onCreate reads the tokens and ids from shared preferences, and
 * onCreateView fills the shared list field with the starting rows. It then starts a user request
 * and a circles request, whose callbacks rename or append rows in that same list and refresh the
 * adapter. MypageAdapter picks a row layout from the MypageInfo flags. Tapping a row dispatches on
 * its visible title text, and screens opened with RELOAD_CODE trigger a host reload through
 * onActivityResult when they return OK.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.async_task.AsyncGetJson;
import sysatec.nfapplication.customs.DividerItemDecoration;
import sysatec.nfapplication.mypages.CircleNameEdit;
import sysatec.nfapplication.mypages.MyPageComment;
import sysatec.nfapplication.mypages.MyPageLike;
import sysatec.nfapplication.mypages.UserNameEdit;

public class MyPage extends Fragment{

    /**
     * Read from preferences in onCreate. It is 0 when nothing is stored under "USER_ID", and it is
     * used as the path segment of the user request.
     */
    int USER_ID;
    /**
     * It is 0 when no event id has been saved yet. The circles callback only writes a new id to
     * preferences in that case, and it leaves this field unchanged.
     */
    int EVENT_ID;
    String USER_TOKEN;
    String ACCESS_TOKEN;
    RecyclerView recyclerView;
    Activity activity;
    String API_DOMAIN;
    String PREFERENCE_NAME;
    /**
     * Request code shared by every screen whose OK result should make the host activity reload.
     */
    private static final int RELOAD_CODE = 1;
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Backing list shared by reference with MypageAdapter, so rows added by the request callbacks
     * show up once notifyDataSetChanged runs.
     */
    ArrayList<MypageInfo> list = new ArrayList<>();

    /**
     * Row titles double as click keys: onBindViewHolder switches on the displayed text, so
     * renaming a row to one of these values changes what tapping it does.
     */
    private final String LIKE = "お気に入り";
    private final String COMMENT = "口コミ";
    private final String LOGIN = "イベント情報を発信される方はこちらから";
    private final String MAIL = "お問い合わせ";
    private final String HELP = "ヘルプ";
    private final String EVENT_CREATE = "イベント作成";
    private final String EVENT_UPDATE = "イベント編集";
    private final String COUPON_CREATE = "クーポン作成";
    private final String COUPON_UPDATE = "クーポン編集";
    private final String LATEST_INFO = "最新情報投稿";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        // Credentials and ids are read once per fragment creation. Values saved later, such as
        // EVENT_ID, are only seen after the fragment is created again.
        SharedPreferences data = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        ACCESS_TOKEN = data.getString("ACCESS-TOKEN", "");
        USER_TOKEN = data.getString("USER-TOKEN", "");
        USER_ID = data.getInt("USER_ID", 0);
        EVENT_ID = data.getInt("EVENT_ID", 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_page, container, false);

        recyclerView = (RecyclerView)v.findViewById(R.id.mypage_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The list field outlives the view, so it is cleared here to keep rows from duplicating
        // when the view is recreated.
        list.clear();
        // An empty ACCESS_TOKEN gives a fixed menu that includes the LOGIN row. Otherwise only the
        // user name, LIKE, COMMENT and a circle-name row are added, and the circles callback
        // appends the rest.
        if (TextUtils.isEmpty(ACCESS_TOKEN)) {
            list.add(new MypageInfo("ユーザー名",true));
            list.add(new MypageInfo(LIKE));
            list.add(new MypageInfo(COMMENT));
            list.add(new MypageInfo(LOGIN));
            list.add(new MypageInfo(MAIL));
            list.add(new MypageInfo(HELP));

        } else {
            list.add(new MypageInfo("ユーザー名",true));
            list.add(new MypageInfo(LIKE));
            list.add(new MypageInfo(COMMENT));
            list.add(new MypageInfo("サークル名",true,true));
        }


        final MypageAdapter adapter = new MypageAdapter(activity, list);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));



        // Both requests are started on every onCreateView, whichever branch above ran. Each
        // callback edits the list only after a non-null reply.
        AsyncGetJson userTask = new AsyncGetJson(USER_TOKEN){
            @Override
            protected void onPostExecute(JSONObject json) {
                // A null reply leaves the list untouched and skips super.onPostExecute.
                if (json == null) {
                    return;
                }
                try {
                    Log.d("UserTask",json.toString());
                    for (int i = 0; i < list.size(); i++) {
                        MypageInfo info = list.get(i);
                        // Only the user-name row (isName set, isCircle clear) takes the reply's
                        // "name". A missing key throws JSONException, which skips the refresh.
                        if (info.isName && !info.isCircle) {
                            info.title = json.getString("name");
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(json);
            }
        };
        userTask.execute("https://" + API_DOMAIN + "/api/v0/users/" + USER_ID);


        // Sends both tokens to AsyncGetJson. The reply decides which action rows get appended
        // after the fixed rows.
        AsyncGetJson circleTask = new AsyncGetJson(USER_TOKEN, ACCESS_TOKEN){
            @Override
            protected void onPostExecute(JSONObject json) {
                if (json == null) {
                    return;
                }
                Log.d("MyPage",json.toString());
                try {

                    // A "pending" activation_state appends a toActivate row plus MAIL and HELP.
                    // Any other state appends the event, coupon and latest-info actions before
                    // MAIL and HELP.
                    if (json.getString("activation_state").equals("pending")) {
                        Log.d("Mypage", "not active");
                        MypageInfo notActivation = new MypageInfo("ログインしてません");
                        notActivation.toActivate = true;
                        list.add(notActivation);
                        list.add(new MypageInfo(MAIL));
                        list.add(new MypageInfo(HELP));

                    } else {
                        list.add(new MypageInfo(EVENT_CREATE));
                        list.add(new MypageInfo(COUPON_CREATE));
                        list.add(new MypageInfo(LATEST_INFO));
                        list.add(new MypageInfo(MAIL));
                        list.add(new MypageInfo(HELP));

                    }


                    // This pass runs after the append, so it also sees the new rows. The
                    // circle-name row takes the reply's "name", and when the reply has "event",
                    // EVENT_CREATE becomes EVENT_UPDATE. COUPON_CREATE becomes COUPON_UPDATE only
                    // if event.has_coupon is true. For example, an event without a coupon gives
                    // EVENT_UPDATE and COUPON_CREATE.
                    for (int i = 0; i < list.size(); i++) {
                        MypageInfo info = list.get(i);
                        if (info.isName && info.isCircle) {
                            info.title = json.getString("name");
                        }
                        if (json.has("event")) {
                            if (info.title.equals(EVENT_CREATE)) {
                                info.title = EVENT_UPDATE;
                            } else if (info.title.equals(COUPON_CREATE) &&
                                    json.getJSONObject("event").getBoolean("has_coupon")) {
                                info.title = COUPON_UPDATE;
                            }
                        }
                    }
                    // Stores the reply's event id only when none was stored at creation, so an
                    // existing EVENT_ID in preferences is never overwritten here.
                    if (json.has("event") && EVENT_ID == 0) {
                        SharedPreferences data = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = data.edit();
                        editor.putInt("EVENT_ID", json.getJSONObject("event").getInt("id"));
                        editor.apply();
                    }

                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(json);
            }
        };
        circleTask.execute("https://" + API_DOMAIN + "/api/v0/circles");

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for RELOAD_CODE triggers the reload, and the cast requires the host
        // activity to be MainActivity. Screens opened with plain startActivity never reach this
        // method.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RELOAD_CODE:
                    ((MainActivity)activity).reload();
                break;
            }
        }

    }

    /**
     * Renders the shared list with three view types and wires each row's click to the screen it
     * opens.
     */
    class MypageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Activity activity;
        List<MypageInfo> infolist;

        final int TYPE_NAME = 0;
        final int TYPE_SET = 1;
        final int TYPE_ACTIVATE = 2;

        /**
         * Keeps the caller's list reference rather than a copy, so the fragment's edits and this
         * adapter always see the same rows.
         */
        MypageAdapter(Activity activity, List infolist){
            this.activity = activity;
            this.infolist = infolist;
        }

        class MypageViewHolder extends RecyclerView.ViewHolder {
            public TextView itemName;
            public View v;
            /**
             * Plain menu row. Its TextView text is also what the click handler switches on.
             */
            public MypageViewHolder(View itemView) {
                super(itemView);
                v = itemView;

                itemName = (TextView) v.findViewById(R.id.mypage_item);

            }
        }

        class MypageNameHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView myPageEditButton;
            public View v;
            public MypageNameHolder(View itemView) {
                super(itemView);
                v = itemView;

                name = (TextView) v.findViewById(R.id.mypage_name);
                myPageEditButton = (ImageView) v.findViewById(R.id.mypage_edit_button);

            }
        }

        /**
         * The row view is a bare TextView built in code, so the holder casts the item view itself
         * instead of looking up a child.
         */
        class ActivateHolder extends RecyclerView.ViewHolder{
            public TextView v;

            public ActivateHolder(View itemView) {
                super(itemView);
                v = (TextView)itemView;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // TYPE_ACTIVATE needs no layout resource. The other two types inflate their cells with
            // the parent so that layout params apply.
            if (viewType == TYPE_ACTIVATE) {
                holder = new ActivateHolder(new TextView(activity));
            } else if ( viewType == TYPE_NAME){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_mypage_name, parent, false);
                holder = new MypageNameHolder(view);
            }else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_mypage_item, parent, false);
                holder = new MypageViewHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Holders are dispatched by exact class, which matches one-to-one with the view type
            // chosen in getItemViewType.
            if (holder.getClass() == ActivateHolder.class) {

                ActivateHolder vh = (ActivateHolder)holder;
                vh.v.setTextColor(Color.RED);
                vh.v.setPadding(10,10,10,10);
                // Shows a fixed string resource rather than the row's title.
                vh.v.setText(getString(R.string.not_active));

            } else if (holder.getClass() == MypageNameHolder.class) {

                MypageNameHolder vh = (MypageNameHolder)holder;
                vh.name.setText(infolist.get(position).title);
                // The listener captures the position at bind time. The isCircle flag of that row
                // decides whether the circle or the user name editor opens, and both are started
                // for a reload result.
                vh.myPageEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infolist.get(position).isCircle) {
                            Intent mypageCircleEditIntent = new Intent(activity, CircleNameEdit.class);
                            startActivityForResult(mypageCircleEditIntent, RELOAD_CODE);
                            activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                        } else {
                            Intent mypageUserEditIntent = new Intent(activity, UserNameEdit.class);
                            startActivityForResult(mypageUserEditIntent, RELOAD_CODE);
                            activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                        }
                    }
                });
            } else if (holder.getClass() == MypageViewHolder.class) {
                final MypageViewHolder vh = (MypageViewHolder)holder;
                vh.itemName.setText(infolist.get(position).title);
                // Dispatches on the text currently shown, not on the position. Titles matching no
                // constant fall through to the empty default and do nothing.
                vh.v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (vh.itemName.getText().toString()) {

                            case LIKE:
                                //いいねした
                                Intent likeIntent = new Intent(activity, MyPageLike.class);
                                startActivity(likeIntent);
                                activity.overridePendingTransition( R.anim.in_right, R.anim.out_left);
                            break;


                            case COMMENT:
                                Intent commentIntent = new Intent(activity, MyPageComment.class);
                                startActivity(commentIntent);
                                activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                            break;


                            case LOGIN:
                                Intent loginIntent = new Intent(activity, LoginActivity.class);
                                // The login screen is started for a result, so a successful login
                                // reloads the host through onActivityResult.
                                startActivityForResult(loginIntent, RELOAD_CODE);
                                activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                            break;


                            case MAIL:
                                // Builds a mailto intent with the app's contact address and fixed
                                // subject. The chooser lets the user pick a mail app, and having
                                // none is reported with a toast instead of a crash.
                                Intent mailIntent = new Intent(Intent.ACTION_SENDTO , Uri.fromParts("mailto", getString(R.string.app_mail), null));
                                mailIntent.putExtra(Intent.EXTRA_SUBJECT, "お問い合わせ");

                                try {
                                    startActivity(Intent.createChooser(mailIntent, "メールを送る"));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(activity, "メールアプリを見つけられませんでした。", Toast.LENGTH_LONG).show();
                                }
                                break;


                            case HELP:
                                // Opens the help page on the API host over plain http in an
                                // external viewer.
                                Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + API_DOMAIN + "/help"));
                                startActivity(helpIntent);
                            break;


                            case EVENT_CREATE:
                                Intent eventCreateIntent = new Intent(activity, EventEdit.class);
                                // Only event creation requests a reload. Editing an existing event
                                // uses plain startActivity.
                                startActivityForResult(eventCreateIntent, RELOAD_CODE);
                                activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                            break;


                            case EVENT_UPDATE:
                                Intent eventUpdateIntent = new Intent(activity, EventEdit.class);
                                startActivity(eventUpdateIntent);
                                activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                            break;


                            case COUPON_CREATE:
                                Intent couponCreateIntent = new Intent(activity, CouponEdit.class);
                                // CouponEdit is told whether a coupon already exists through
                                // has_coupon. is_mypage marks the launch as coming from this
                                // screen.
                                couponCreateIntent.putExtra("has_coupon", false);
                                couponCreateIntent.putExtra("is_mypage", true);
                                startActivity(couponCreateIntent);
                                activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                            break;


                            case COUPON_UPDATE:
                                Intent couponUpdateIntent = new Intent(activity, CouponEdit.class);
                                couponUpdateIntent.putExtra("has_coupon", true);
                                couponUpdateIntent.putExtra("is_mypage", true);
                                startActivity(couponUpdateIntent);
                                activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                            break;


                            case LATEST_INFO:
                                Intent latestInfoIntent = new Intent(activity, LatestInfoEditActivity.class);
                                latestInfoIntent.putExtra("is_mypage", true);
                                startActivity(latestInfoIntent);
                                activity.overridePendingTransition(R.anim.in_right, R.anim.out_left);
                            break;


                            default:

                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return infolist.size();
        }

        @Override
        public int getItemViewType(int position) {
            MypageInfo info = infolist.get(position);
            // toActivate is checked first, so it wins over isName. Rows with neither flag are
            // TYPE_SET. For example, the circle-name row (isName and isCircle) gives TYPE_NAME.
            return info.toActivate ? TYPE_ACTIVATE : info.isName ? TYPE_NAME : TYPE_SET;
        }

    }

    /**
     * Row model. All flags default to false, so the one-argument constructor makes a plain menu
     * row.
     */
    class MypageInfo {
        String title;
        boolean isName = false;
        boolean isCircle = false;
        boolean toActivate = false;

        MypageInfo (String title, boolean isName) {
            this.title = title;
            this.isName = isName;
        }

        MypageInfo (String title) {
            this.title = title;
        }

        MypageInfo (String title, boolean isName, boolean isCircle) {
            this.title = title;
            this.isName = isName;
            this.isCircle = isCircle;
        }
    }
}
