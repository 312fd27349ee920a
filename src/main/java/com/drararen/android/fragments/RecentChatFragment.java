/*
 * Shows the user's recent chat threads in a paged list. Rows always come from the local database,
 * while the chat controller fetches more pages from the server. Each successful page response
 * gives the offset of the next page and reloads the list from the database. Scrolling to the end
 * asks for the next page, and a tap opens the message screen for that thread. A long press opens
 * an options dialog; its delete choice goes to the server, and the row is removed locally only
 * when that response succeeds.
 */
package com.drararen.android.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.ChatController;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.drararen.android.InboxOptionsDialog;
import com.drararen.android.R;
import com.drararen.android.activity.MessageActivity;
import com.drararen.android.adapters.RecentChatAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecentChatFragment extends Fragment implements
		ServiceListener, AbsListView.OnScrollListener, InboxOptionsDialog.InboxOptionsListener {

	private ListView listView;
	RecentChatAdapter adapter;
	Context context;
	private ChatController chatController;
	/**
	 * Offset where the next page request starts. It is set from the number of cached threads in
	 * onCreateView and from each successful page response.
	 */
	private int chat_item_index = 0;
	private boolean isVisible = false;
	private boolean isFirstTime = false;
	private TextView defaultText;
	List<Inbox> list;
	private DBHelper poondiAppDB;
	private ProgressDialog pDialog;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts reload the list only while
	 * the fragment is resumed.
	 */
	private BroadcastReceiver dataUpdateeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadDataFromDB();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu below is never invoked.
		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.tabbed, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		poondiAppDB = new DBHelper(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_main_chat_view,
				container, false);

		chatController = new ChatController(context, this);
		defaultText = (TextView) rootView.findViewById(R.id.txt_chat_default);
		list = new ArrayList<>();
		listView = (ListView) rootView.findViewById(R.id.list_chat_contacts);
		listView.setOnScrollListener(this);

		// With an empty cache the first page is requested from offset 0. The list still loads
		// below and shows the empty-state text until the response arrives.
		if (poondiAppDB.getAllInbox().isEmpty()) {
			this.chatController.recentChat(chat_item_index);
		} else {
			// The cached threads are the pages loaded before, so the next page starts after them.
			chat_item_index = poondiAppDB.getAllInbox().size();
		}

		loadDataFromDB();
		initClickListener();

		return rootView;
	}

	/**
	 * The empty-state text is visible only when the list holds no thread.
	 */
	private void checkForDefaultText() {
		if (list.size() > 0) {
			defaultText.setVisibility(View.GONE);
		} else {
			defaultText.setVisibility(View.VISIBLE);
		}
	}

	private void initClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {

				// Reads the adapter field at click time, and loadDataFromDB replaces that field on
				// every reload.
				Inbox chat = (Inbox) adapter.getItem(position);

				Intent intent = new Intent(context, MessageActivity.class);
				intent.putExtra("thread_id", chat.getThreadId());
				intent.putExtra("from_id", String.valueOf(chat.getFromId()));
				intent.putExtra("from_name", chat.getFromName());
				startActivity(intent);

			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				inboxSelected((Inbox) adapter.getItem(position));
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisible = isVisibleToUser;
		Log.e("is visible", String.valueOf(isVisibleToUser));
	}

	@Override
	public void onResponse(Enums.ApiTask task, boolean status, String message,
			Object... args) {

		switch (task) {
			case CHAT_MAIN:
				if (status) {
					// The response carries the next start offset. For example, if it is 20, the
					// next scroll-triggered request asks from 20. It is stored before the reload
					// so paging continues from there.
					chat_item_index = (Integer) args[0];

					Log.e("last_index", "" + chat_item_index);

					loadDataFromDB();
				}
				break;

			case DELETE_INBOX:

				if (status) {
					String threadId = (String) args[0];

					// The row is dropped from the in-memory list and the adapter before the
					// database row is deleted, because this path does not reload the list.
					removeInboxfromList(threadId);
					adapter.notifyDataSetChanged();
					poondiAppDB.deleteInbox(threadId);
				}

				break;

			default:
				break;
		}
		Log.d("RecentChatFragement::onResponse", message);
	}

	/**
	 * Removes only the first thread with a matching id. Breaking right after remove stops the
	 * for-each loop from stepping over the changed list.
	 */
	public void removeInboxfromList(String threadId) {

		for (Inbox inbox : list) {
			if (inbox.getThreadId().equals(threadId)) {
				list.remove(inbox);
				break;
			}
		}
	}

	/**
	 * Total item count at the last page request. It starts at 0, so an empty list (0 + 0 == 0)
	 * never triggers a request.
	 */
	private int preLast;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Load the next page once the end of the list is reached
		final int lastItem = firstVisibleItem + visibleItemCount;
		if (lastItem == totalItemCount) {
			// Requests at most once per list size. With 10 rows, first visible 4 and 6 visible,
			// lastItem is 10, which equals the total, so a page is requested and preLast becomes
			// 10. Further scroll events at the end are then ignored until the count changes.
			if (preLast != lastItem) {
				chatController.recentChat(chat_item_index);
				preLast = lastItem;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void loadDataFromDB() {
		list.clear();
		list.addAll(poondiAppDB.getAllInbox());
		// A new adapter is built on each reload instead of updating the old one; the click
		// handlers reach it through the field.
		adapter = new RecentChatAdapter(context, list);
		listView.setAdapter(adapter);
		checkForDefaultText();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Catches changes made while paused, when the receiver was not registered.
		loadDataFromDB();
		IntentFilter intentFiter = new IntentFilter();
		intentFiter.addAction("user_info_changed");
		intentFiter.addAction("datachanged");
		getActivity().registerReceiver(dataUpdateeReceiver, intentFiter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(dataUpdateeReceiver);
	}

	public void inboxSelected(Inbox inbox) {
		// This fragment is the dialog's listener, so a delete choice comes back through
		// inboxShouldDelete.
		InboxOptionsDialog optionsDialog = new InboxOptionsDialog(context, inbox, this);
		optionsDialog.show();
	}

	@Override
	public void inboxShouldDelete(String threadId) {
		// Only sends the request. The row is removed in onResponse once DELETE_INBOX succeeds.
		chatController.deleteInbox(threadId);
	}
}
