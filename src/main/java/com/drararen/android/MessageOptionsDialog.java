/*
 * A dialog built in onCreate from dialog_message_options that shows the sender and the text of one
 * Message. Tapping the delete row closes it and hands the message id to the listener, which does
 * the deleting. When the listener is null, a tap only closes the dialog.
 */
package com.drararen.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvezo.poondiappsdk.model.Message;

/**
 * Shows a message with its sender and offers to delete it.
 */
public class MessageOptionsDialog extends Dialog implements View.OnClickListener {

    Context context;
    Message message;
    MessageOptionsListener optionsListener;

    public MessageOptionsDialog(Context context, Message message, MessageOptionsListener optionsListener) {
        super(context);
        this.context = context;
        this.message = message;
        this.optionsListener = optionsListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message_options);
        // Applied after the content is set, stretching the dialog to the full screen width.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.tv_message_sender)).setText(message.getFromName());
        ((TextView) findViewById(R.id.tv_message_text)).setText(message.getMessage());
        findViewById(R.id.tv_delete_message).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (optionsListener != null) {
            // Only the id leaves the dialog; the Message object stays here.
            optionsListener.messageShouldDelete(message.getMessageId());
        }
    }

    public interface MessageOptionsListener {
        public void messageShouldDelete(String messageId);
    }
}
