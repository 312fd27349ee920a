/*
 * Shows a one-to-one chat with another user, keeps the message list in step with the local
 * database and the server, and polls that user's online status while the screen is visible.
 * Messages come from the local database when the thread already has rows there; otherwise they
 * come from the server through the chat controller, whose results arrive in onResponse keyed by
 * task. Incoming messages arrive as a local broadcast and changes to the friend's profile arrive
 * as a system broadcast; both update the list, the header and the database. The static to_Id holds
 * the open conversation's user id, so notification code can skip that chat, and onDestroy clears
 * it.
 */
package com.drararen.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvezo.poondiappsdk.controller.ChatController;
import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyUtils;
import com.alvezo.poondiappsdk.controller.StatusController;
import com.alvezo.poondiappsdk.controller.UserPreferences;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.services.StatusService;
import com.alvezo.poondiappsdk.utils.Enums;
import com.alvezo.poondiappsdk.utils.ServiceListener;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.MessageOptionsDialog;
import com.drararen.android.R;
import com.drararen.android.adapters.MessageListAdapter;
import com.drararen.android.utils.Configs;
import com.drararen.android.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends Activity implements ServiceListener, MessageOptionsDialog.MessageOptionsListener {

    /**
     * Paging index for the server chat history; it is sent with the first chatDetail request and
     * replaced by the value the CHAT_DETAIL response returns in data[0].
     */
    private int chat_item_index = 0;
    Context context;
    Handler handler;
    ListView listView;
    MessageListAdapter adapter;
    List<Message> messageList;
    /**
     * Static, so every instance of this screen and canShowNotification share the id of the user
     * whose chat is open; null means no chat is open.
     */
    private static String to_Id;
    ImageButton buttonSend;
    EditText messageText;
    InputMethodManager keyboard;
    TextView friendNameText, friendStatusText;
    private String threadId,receiverImageUrl,fromName;
    private ChatController chatController;
    private ProgressDialog pDialog;
    private UserPreferences userPreferences;
    private DBHelper poondiAppDB;
    TextView textViewDisabledMessage;
    ImageView receiverImage;

    private StatusController statusController;
    /**
     * Poll interval in milliseconds for the online-status check: 4 * 1000 = 4000, so the status is
     * requested every four seconds between onResume and onPause.
     */
    private static int STATUS_UPDATE_TIME = 4 * 1000;
    View viewTitle;

    /**
     * Receives messages pushed through the local broadcast Configs.UPDATE_MESSAGES; each non-null
     * "message" extra is appended, saved, written to the inbox summary for its thread and scrolled
     * into view.
     */
    private BroadcastReceiver updateUI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Message message = intent.getParcelableExtra("message");
            if (message != null) {

                messageList.add(message);
                poondiAppDB.insertMessage(message);
                poondiAppDB.updateInbox(message.getThread_id(), message.getMessage(), message.getCreationDate());
                adapter.notifyDataSetChanged();
                scrollMyListViewToBottom();
            }
        }
    };

    /**
     * Posts the selection change to the list's queue so it runs after the list has processed the
     * pending data change and the last row exists.
     */
    private void scrollMyListViewToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Polls the friend's status and posts itself again with the same delay, so the loop lasts
     * until onPause removes it; each result comes back as GET_ONLINE_STATUS.
     */
    Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {

            statusController.getOnlineStatus(to_Id);
            handler.postDelayed(statusUpdater, STATUS_UPDATE_TIME);

        }
    };

    /**
     * Lets notification code suppress alerts for the chat on screen: with to_Id "42", userId "42"
     * gives false and "7" gives true; with no chat open (to_Id null) it always gives true.
     */
    public static boolean canShowNotification(String userId) {
        boolean canShow = true;
        if (to_Id != null) {
            if (to_Id.equals(userId)) {
                canShow = false;
            }
        }

        return canShow;
    }

    /**
     * Switches this instance to another conversation when it is launched again with new extras.
     * Unlike onCreate, the image URL always comes from the inbox row, never from an extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {

            to_Id = extras.getString("from_id", "");
            fromName = extras.getString("from_name", "Messages");
            // The default argument is evaluated before getString runs, so the inbox is scanned
            // even when a thread_id extra is present; the result is used only when the extra is
            // absent.
            threadId = extras.getString("thread_id", getThreadIdIfExists(to_Id));
            receiverImageUrl = poondiAppDB.getInboxImageUrl(threadId);
            // Another conversation starts from an empty list and its first page.
            chat_item_index = 0;
            messageList = new ArrayList<>();
            adapter = new MessageListAdapter(context, messageList, receiverImageUrl);
            listView.setAdapter(adapter);
            setupMessages();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the database and controllers exist before the extras are read
        // because getThreadIdIfExists queries the database, and the header views are found before
        // setupMessages because it writes to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_ui_chat);
        context = this;

        poondiAppDB = new DBHelper(context);
        statusController = new StatusController(MessageActivity.this, this);
        userPreferences = new UserPreferences(this);
        handler = new Handler();
        keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            to_Id = extras.getString("from_id", "");
            fromName = extras.getString("from_name", "Messages");
            threadId = extras.getString("thread_id", getThreadIdIfExists(to_Id));
            // The image URL from the intent wins; the stored inbox image for the thread is the
            // fallback.
            receiverImageUrl = extras.getString("receiver_image_url", poondiAppDB.getInboxImageUrl(threadId));
        }

        chatController = new ChatController(context, this);
        messageList = new ArrayList<>();
        adapter = new MessageListAdapter(context, messageList, receiverImageUrl);

        listView = (ListView) findViewById(R.id.chat_list);
        friendNameText = (TextView) findViewById(R.id.message_layout_title);
        friendStatusText = (TextView) findViewById(R.id.tv_friend_status);
        textViewDisabledMessage = (TextView) findViewById(R.id.tv_message_privacy);
        receiverImage = (ImageView) findViewById(R.id.iv_receiver);
        viewTitle = findViewById(R.id.layout_title);
        listView.setAdapter(adapter);
        setupMessages();
        scrollMyListViewToBottom();

        // Registered once here and unregistered only in onDestroy, so pushed messages still reach
        // the list while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateUI,
                new IntentFilter(Configs.UPDATE_MESSAGES));

        messageText = (EditText) findViewById(R.id.chat_textbox);

        Log.d("TextureManager", "fit true ");

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.ui_chat);
        relativeLayout.setFitsSystemWindows(true);
        relativeLayout.requestFitSystemWindows();

        // Returns false so the touch still reaches the EditText and focuses it; the scroll keeps
        // the newest message visible when the keyboard opens.
        messageText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollMyListViewToBottom();
                return false;
            }
        });

        buttonSend = (ImageButton) findViewById(R.id.chat_button);
        buttonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                sendMessage();
            }
        });

        findViewById(R.id.layout_backable).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        // Runs after buttonSend and messageText are assigned, since the text watcher and the click
        // flag both use them.
        initButtonBackground();
        listScrolledListener();
        initClickListener();
    }



    /**
     * A long press opens the options dialog for that message; returning false does not report the
     * long click as consumed. Tapping the title opens the friend's profile, with to_Id passed as
     * an int.
     */
    private void initClickListener() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                messageSelected(adapter.getItem(pos));
                return false;
            }
        });

        viewTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(MessageActivity.this, ProfileActivity.class);
                profileIntent.putExtra("user_id", Integer.parseInt(to_Id));
                profileIntent.putExtra("user_name", fromName);
                profileIntent.putExtra("profile_image_url",receiverImageUrl);
                startActivity(profileIntent);
            }
        });
    }


    /**
     * Starts the status polling and listens for profile changes; only senders holding
     * DBHelper.USER_INFO_PERMISSION can deliver "user_info_changed". The background StatusService
     * is stopped while this screen polls by itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.post(statusUpdater);
        registerReceiver(dataUpdateReceiver, new IntentFilter("user_info_changed"), DBHelper.USER_INFO_PERMISSION, null);
        stopService(new Intent(this, StatusService.class));
    }


    /**
     * Undoes onResume in reverse: the polling stops, the receiver is unregistered (it must have
     * been registered by onResume), and StatusService takes over again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacks(statusUpdater);
        unregisterReceiver(dataUpdateReceiver);
        startService(new Intent(this, StatusService.class));
    }

    /**
     * Loads older history when scrolling stops at the very top: the first visible row is position
     * 0 with its top at 0, or the list has no rows. The offset is the count already shown, so 20
     * loaded messages request chatDetail(threadId, 20).
     */
    private void listScrolledListener() {

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0)) {
                        Log.d("MessageActivity", "listScrolledListener:: Scrolled to top load more messages");
                        chatController.chatDetail(threadId, messageList.size());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * The send button starts unclickable and switches between the enabled and disabled images as
     * the text changes; whitespace-only text such as "   " counts as empty.
     */
    private void initButtonBackground() {
        buttonSend.setClickable(false);
        messageText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = "" + s;
                if (text.trim().isEmpty()) {
                    buttonSend.setImageResource(R.drawable.button_send_disabled);
                    buttonSend.setClickable(false);
                } else {
                    buttonSend.setImageResource(R.drawable.button_send_enabled);
                    buttonSend.setClickable(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    /**
     * Fills the header and the list for the current to_Id. The photo is hidden behind the default
     * image only when the user is stored locally and photo privacy denies access; an unknown
     * user's photo is shown if a URL exists. "fb_url" in the URL is replaced with "https" before
     * loading.
     */
    private void setupMessages() {

        hideNotificationIfVisible();
        checkSendMessagePrivacy();
        friendNameText.setText(fromName);

        User user = poondiAppDB.getUserById(Integer.parseInt(to_Id));

        if (user != null) {
            if (PrivacyUtils.canAccessInfo(this, user.getProfilePhotoPrivacy(), user.getUserId(), PrivacyPreferences.Privacy.PROFILE_PHOTO)) {

                if (receiverImageUrl != null && !receiverImageUrl.isEmpty()) {
                    ImageLoader.LoadImage(context,receiverImage,receiverImageUrl.replace("fb_url", "https"),R.drawable.default_user);
                }
            } else {
                receiverImage.setImageResource(R.drawable.default_user);
            }
        } else {
            if (receiverImageUrl != null && !receiverImageUrl.isEmpty()) {
                ImageLoader.LoadImage(context,receiverImage,receiverImageUrl.replace("fb_url", "https"),R.drawable.default_user);
            }
        }


        // With no thread id there is no conversation yet, so nothing is loaded; the first send
        // creates the thread in onResponse. With a thread id, stored rows are shown, and only an
        // empty local thread triggers a server fetch.
        if (threadId != null) {

            if (poondiAppDB.getMessagesForThread(threadId).isEmpty()) {
                chatController.chatDetail(threadId, chat_item_index);
            } else {
                messageList.clear();
                messageList.addAll(poondiAppDB.getMessagesForThread(threadId));
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                scrollMyListViewToBottom();
                applySort();
            }
        }
    }

    public void applySort() {
    }

    /**
     * Sends the untrimmed text only when it has non-blank characters and clears the field at once;
     * the stored message is added to the list when SEND_MESSAGE succeeds.
     */
    private void sendMessage() {

        if (!messageText.getText().toString().trim().isEmpty()) {
            Log.e("message", messageText.getText().toString());
            chatController.sendMessage(messageText.getText().toString(),
                    to_Id);
            messageText.setText("");
        } else {
            Toast.makeText(getBaseContext(), "Enter message", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Single callback for every controller request; the layout of data depends on the task, and
     * data is only read when status is true, except for GET_ONLINE_STATUS.
     */
    @Override
    public void onResponse(Enums.ApiTask task, boolean status, String message, Object... data) {

        switch (task) {

            case CHAT_DETAIL:
                if (status) {

                    // data[0] is the next paging index and data[1] is the page just fetched.
                    chat_item_index = (int) data[0];
                    ArrayList<Message> tempChatList = (ArrayList<Message>) data[1];

                    Log.e("last_index", "" + chat_item_index);

                    // The list is rebuilt from the database rather than from tempChatList, which
                    // only decides whether anything arrived and where to position. For 10 fetched
                    // messages the list selects row 9 and smooth-scrolls to row 8.
                    if (tempChatList.size() > 0) {
                        messageList.clear();
                        messageList.addAll(poondiAppDB.getMessagesForThread(threadId));
                        int lastPosition = tempChatList.size() - 1;
                        adapter.notifyDataSetChanged();
                        listView.setSelection(lastPosition);
                        listView.smoothScrollToPosition(lastPosition - 1);
                        Log.d("MessageActivity", "onResponse: adding " + tempChatList.size() + " more message");
                    } else {
                        Log.d("MessageActivity", "onResponse: Chat detail no more message");
                    }
                }
                break;

            case SEND_MESSAGE:
                if (status) {
                    // data holds, in order, the new message id, the server thread id, the text and
                    // the date string.
                    String _messageId = (String) data[0];
                    String _threadId = (String) data[1];
                    String _message = (String) data[2];
                    String _date = (String) data[3];
                    // The usual case: the thread is already known, so the message is appended to
                    // the current list and recorded in the inbox row that exists for the thread.
                    if (_messageId != null && threadId != null) {
                        Message sentMessage = new Message(threadId, _messageId, "" + userPreferences.getUser().getUserId(),
                                userPreferences.getUser().getUserName(), to_Id, fromName, "text", Utils.getDate(_date), _message, true);
                        messageList.add(sentMessage);
                        adapter.notifyDataSetChanged();
                        poondiAppDB.insertMessage(sentMessage);
                        poondiAppDB.updateInbox(threadId, _message, Utils.getDate(_date));
                    } else {
                        // Reached when threadId or the returned message id is null. The server's
                        // thread id is adopted, the list and adapter start fresh with this
                        // message, and a new inbox row is inserted, with the message and friend
                        // ids parsed to int.
                        threadId = _threadId;
                        Message sentMessage = new Message(threadId, _messageId, "" + userPreferences.getUser().getUserId(),
                                userPreferences.getUser().getUserName(), to_Id, fromName, "text", Utils.getDate(_date), _message, true);
                        messageList = new ArrayList<>();
                        messageList.add(sentMessage);

                        adapter = new MessageListAdapter(context, messageList, receiverImageUrl);
                        listView.setAdapter(adapter);
                        Inbox inbox = new Inbox();
                        inbox.setFromName(fromName);
                        inbox.setMessage(_message);
                        inbox.setThreadId(threadId);
                        inbox.setMessageId(Integer.parseInt(_messageId));
                        inbox.setFromId(Integer.parseInt(to_Id));
                        inbox.setDate(sentMessage.getCreationDate());
                        inbox.setProfileImage(receiverImageUrl);
                        poondiAppDB.insertInbox(inbox);
                        poondiAppDB.insertMessage(sentMessage);
                    }

                    messageText.getText().clear();
                    listView.smoothScrollToPosition(messageList.size());
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                break;

            case GET_ONLINE_STATUS:

                // to_Id can already be null when a late response arrives after onDestroy. For a
                // locally stored user the status shows only if last-seen privacy allows and is
                // cleared otherwise; an unknown user's status is shown without a check.
                if (to_Id != null) {
                    User user = poondiAppDB.getUserById(Integer.parseInt(to_Id));
                    if (user != null) {

                        if (PrivacyUtils.canAccessInfo(this, user.getLastSeenPrivacy(), user.getUserId(), PrivacyPreferences.Privacy.LAST_SEEN)) {
                            if (status) {
                                friendStatusText.setText("Online");
                            } else if (data != null && data.length > 0) {
                                String log_time = (String) data[0];
                                friendStatusText.setText("Last seen " + Utils.getTimeSpan(log_time));
                            }
                        } else {
                            friendStatusText.setText("");
                        }
                    } else {
                        if (status) {
                            friendStatusText.setText("Online");
                        } else if (data != null && data.length > 0) {
                            String log_time = (String) data[0];
                            friendStatusText.setText("Last seen " + Utils.getTimeSpan(log_time));
                        }
                    }

                }
                break;

            // Server-confirmed deletion requested by messageShouldDelete; only now is the message
            // removed from the list and the database.
            case DELETE_MESSAGE:

                if (status) {
                    String messageId = (String) data[0];

                    removeMessagefromList(messageId);

                    adapter.notifyDataSetChanged();
                    poondiAppDB.deleteMessage(messageId);
                }
                break;
        }
    }

    /**
     * Removes only the first message with a matching id. The break right after remove ends the
     * for-each loop before its iterator runs again, which would throw
     * ConcurrentModificationException after a removal.
     */
    public void removeMessagefromList(String messageId) {
        for (Message mItem : messageList) {
            if (mItem.getMessageId().equals(messageId)) {
                messageList.remove(mItem);
                break;
            }
        }
    }

    /**
     * Clearing the static id makes canShowNotification return true again once the chat is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateUI);
        to_Id = null;
    }

    /**
     * Linear scan of all inbox rows for one whose sender id equals to_Id parsed as int; for "42"
     * it returns the thread of the row with fromId 42, or null when no row matches.
     */
    private String getThreadIdIfExists(String to_Id) {

        List<Inbox> chatList = poondiAppDB.getAllInbox();
        for (int i = 0; i < chatList.size(); i++) {
            if (chatList.get(i).getFromId() == Integer.parseInt(to_Id)) {
                return chatList.get(i).getThreadId();
            }
        }
        return null;
    }

    /**
     * Reacts to "user_info_changed" only for the open friend: the int extra is turned into text,
     * so userId 42 matches to_Id "42". It refreshes the messaging banner, the name and the photo
     * with the same privacy rules as setupMessages.
     */
    BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context localContext, Intent intent) {
            if (("" + intent.getExtras().getInt("userId")).equals(to_Id)) {


                checkSendMessagePrivacy();

                fromName = intent.getExtras().getString("userName");
                receiverImageUrl = intent.getExtras().getString("profileImage", "");

                friendNameText.setText(fromName);

                User user = poondiAppDB.getUserById(Integer.parseInt(to_Id));

                if (user != null) {
                    if (PrivacyUtils.canAccessInfo(MessageActivity.this, user.getProfilePhotoPrivacy(), user.getUserId(), PrivacyPreferences.Privacy.PROFILE_PHOTO)) {

                        if (receiverImageUrl != null && !receiverImageUrl.isEmpty()) {
                            ImageLoader.LoadImage(localContext, receiverImage, receiverImageUrl.replace("fb_url", "https"), R.drawable.default_user);
                        }
                    } else {
                        receiverImage.setImageResource(R.drawable.default_user);
                    }
                } else {
                    if (receiverImageUrl != null && !receiverImageUrl.isEmpty()) {
                        ImageLoader.LoadImage(localContext, receiverImage, receiverImageUrl.replace("fb_url", "https"), R.drawable.default_user);
                    }
                }

                // Reads "profileImage" again without a default, so the adapter receives null when
                // the extra is absent, while receiverImageUrl falls back to "".
                adapter.setFriendImageUrl(intent.getExtras().getString("profileImage"));
                adapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * The notification id is the friend's numeric id, so "42" cancels notification 42.
     * FLAG_CANCEL_CURRENT cancels any pending intent with the same request code before a new one
     * is made.
     */
    private void hideNotificationIfVisible() {

        int notifyId = Integer.parseInt(to_Id);
        Intent notificationIntent = new Intent(context, MessageActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (pendingIntent != null) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(notifyId);
        }
    }

    /**
     * For messages sent by the friend, the display name is written into the Message object from
     * the list before the options dialog opens; the user's own messages keep their stored name.
     */
    public void messageSelected(Message item) {

        if (!item.getFromId().equals("" + userPreferences.getUser().getUserId())) {
            item.setFromName(fromName);
        }
        MessageOptionsDialog messageDialog = new MessageOptionsDialog(this, item, this);
        messageDialog.show();
    }

    /**
     * Called by the options dialog; it only asks the server, and local removal waits for the
     * DELETE_MESSAGE response.
     */
    @Override
    public void messageShouldDelete(String messageId)
    {
        chatController.deleteMessage(messageId);
    }

    /**
     * Shows the banner only when the friend is stored locally and messaging privacy denies access;
     * an unknown user leaves it hidden.
     */
    private void checkSendMessagePrivacy() {
        User user = poondiAppDB.getUserById(Integer.parseInt(to_Id));

        if (user != null) {
            if (!PrivacyUtils.canAccessInfo(this, user.getMessagingPrivacy(), user.getUserId(), PrivacyPreferences.Privacy.MESSAGING)) {
                textViewDisabledMessage.setVisibility(View.VISIBLE);
            } else {
                textViewDisabledMessage.setVisibility(View.GONE);
            }
        } else {
            textViewDisabledMessage.setVisibility(View.GONE);
        }
    }
}
