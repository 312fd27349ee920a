/*
 * A dialog built in onCreate from dialog_inbox_options. It names the conversation partner from the
 * Inbox, and when the delete row is tapped it closes and passes the thread id to the listener.
 * With a null listener, a tap only closes it.
 */
package com.drararen.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvezo.poondiappsdk.model.Inbox;

/**
 * Shows whom a conversation is with and offers to delete the whole thread.
 */
public class InboxOptionsDialog extends Dialog implements View.OnClickListener {

    Context context;
    Inbox inbox;
    InboxOptionsListener optionsListener;

    public InboxOptionsDialog(Context context, Inbox inbox, InboxOptionsListener optionsListener) {
        super(context);
        this.context = context;
        this.inbox = inbox;
        this.optionsListener = optionsListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_inbox_options);
        // Set after the content, so the dialog spans the screen width instead of wrapping its
        // text.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.tv_inbox_name)).setText(inbox.getFromName());
        findViewById(R.id.tv_delete_inbox).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (optionsListener != null) {
            // Only the thread id goes out; the listener does the deleting.
            optionsListener.inboxShouldDelete(inbox.getThreadId());
        }
    }

    public interface InboxOptionsListener {
        public void inboxShouldDelete(String threadId);
    }
}
