/*
 * Holds single checks on results the user sees: image loading, the ads list, message options, a
 * place's moment count and contact order. Each check is driven through the call or screen that
 * produces the result. Only the ad test starts a backend, and it stops it in finally. The others
 * seed UserPreferences or DBHelper directly and then inspect the built views.
 */
package com.drararen.android.slips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.AdsController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Ad;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.model.Poondi;
import com.alvezo.poondiappsdk.model.SharedMoment;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.drararen.android.AppHost;
import com.drararen.android.R;
import com.drararen.android.activity.MessageActivity;
import com.drararen.android.adapters.PoondiRecyclerAdapter;
import com.drararen.android.fragments.ContactsFragment;
import com.drararen.android.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Issue "Slips that give wrong results": one test each, through the call or screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anImageWithoutAnAddressShowsTheDefault() {
        ImageView view = new ImageView(context);
        // With a null address, the view must show the given default resource.
        ImageLoader.LoadImage(context, view, null, R.drawable.default_user);
        assertEquals(R.drawable.default_user, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theFirstAdTheBackendSendsIsShown() throws Exception {
        BackendServer backend = AppHost.start();
        try {
            AppHost.signIn("Ann", "ann@example.com", "female");
            // The listener stores data[0], and the wait polls until that first answer arrives.
            final List<Object> answer = new ArrayList<>();
            new AdsController(context, new ServiceListener() {
                @Override
                public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {
                    answer.add(data[0]);
                }
            }).loadAds();
            AppHost.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !answer.isEmpty();
                }
            });
            // The first payload item must be the ad list; the test expects four ads, with the
            // backend's first one at index 0.
            List<?> ads = (List<?>) answer.get(0);
            assertEquals(4, ads.size());
            assertEquals("Filter coffee, two for one", ((Ad) ads.get(0)).getTitle());
        } finally {
            AppHost.stop(backend);
        }
    }

    @Test
    public void myOwnMessageKeepsMyNameInItsOptions() throws Exception {
        User me = new User();
        me.setUserId(1);
        me.setUserName("Ann");
        // Ann, with id 1, is stored as the signed-in user so the screen can tell her messages from
        // Bob's.
        new UserPreferences(context).setUser(me);
        DBHelper db = new DBHelper(context);
        // m1 is Ann's message at 1000 ms and m2 is Bob's at 2000 ms; the check below relies on
        // position 0 being m1.
        db.insertMessage(new Message("t1", "m1", "1", "Ann", "2", "Bob", "text", new Date(1000), "mine", true));
        db.insertMessage(new Message("t1", "m2", "2", "Bob", "1", "Ann", "text", new Date(2000), "his", false));

        Intent intent = new Intent(context, MessageActivity.class)
                .putExtra("from_id", "2").putExtra("from_name", "Bob").putExtra("thread_id", "t1");
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.chat_list);
        // Calls the long-click listener directly with a null view, so the handler must take the
        // message from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);

        TextView sender = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_sender);
        assertEquals("Ann", sender.getText().toString());
    }

    @Test
    public void aPlaceReadsMomentsWhenItShowsTwo() {
        Poondi place = new Poondi();
        place.setPlaceName("Cafe");
        place.setCount(1);
        // The count is set to 1 but the list holds two moments; the label must follow the list,
        // giving "2 moments here".
        place.setMomentList(Arrays.asList(new SharedMoment(), new SharedMoment()));
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        PoondiRecyclerAdapter adapter = new PoondiRecyclerAdapter(context, Arrays.asList(place));
        PoondiRecyclerAdapter.PoondiViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);

        TextView count = (TextView) holder.itemView.findViewById(R.id.alvezo_txt_people_count);
        assertEquals("2 moments here", count.getText().toString());
    }

    @Test
    public void contactsAreSortedWithoutRegardToCase() {
        UserPreferences preferences = new UserPreferences(context);
        // Both sync flags are set before the fragment is added, so its creation sees contacts and
        // requests as already synced.
        preferences.setIsContactsSynced(true);
        preferences.setIsFriendRequestSynced(true);
        DBHelper db = new DBHelper(context);
        for (String name : new String[]{"Zoe", "adam", "Mia"}) {
            User user = new User();
            // Ids are the name's length plus its first character: Zoe 3+90=93, adam 4+97=101, Mia
            // 3+77=80, which are distinct and not in name order.
            user.setUserId(name.length() + name.charAt(0));
            user.setUserName(name);
            db.insertContact(user);
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ContactsFragment fragment = new ContactsFragment();
        // commitNow attaches the fragment at once, so getView is non-null below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((User) list.getAdapter().getItem(i)).getUserName());
        }
        // Case-insensitive order puts adam first; a plain String compare would give Mia, Zoe,
        // adam.
        assertEquals(Arrays.asList("adam", "Mia", "Zoe"), names);
        assertTrue(fragment.isAdded());
    }
}
