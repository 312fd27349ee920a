package com.alvezo.poondiappsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.Message;
import com.alvezo.poondiappsdk.model.User;
import com.alvezo.poondiappsdk.utils.Enums.ApiTask;
import com.alvezo.poondiappsdk.utils.Utils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest extends BackendTestSupport {

    private final ChatController chat = new ChatController(context, listener);
    private final DBHelper db = new DBHelper(context);

    private String[] send(String text, User to) throws Exception {
        chat.sendMessage(text, String.valueOf(to.getUserId()));
        return (String[]) ok(ApiTask.SEND_MESSAGE).data;
    }

    @SuppressWarnings("unchecked")
    private List<Message> detail(String threadId, int limitStart, int nextLimitStart) throws Exception {
        chat.chatDetail(threadId, limitStart);
        Answer answer = ok(ApiTask.CHAT_DETAIL);
        assertEquals(nextLimitStart, answer.data(0));
        return (List<Message>) answer.data(1);
    }

    private void recent(int limitStart, int nextLimitStart) throws Exception {
        chat.recentChat(limitStart);
        assertEquals(nextLimitStart, ok(ApiTask.CHAT_MAIN).data(0));
    }

    @Test
    public void conversationSendLoadAndDelete() throws Exception {
        User ann = signUpAndLogin("Ann", "female");
        User bob = signUpAndLogin("Bob", "male");
        useAs(ann);
        String[] sent = send("Hi Bob", bob);
        assertEquals("Hi Bob", sent[2]);
        assertTrue(Math.abs(Utils.getDate(sent[3]).getTime() - System.currentTimeMillis()) < 60000);
        useAs(bob);
        String threadId = sent[1];
        assertEquals(threadId, send("Hi Ann", ann)[1]);

        recent(0, 1);
        List<Inbox> inbox = db.getAllInbox();
        assertEquals(1, inbox.size());
        assertEquals(threadId, inbox.get(0).getThreadId());
        assertEquals(ann.getUserId(), inbox.get(0).getFromId());
        assertEquals("Hi Ann", inbox.get(0).getMessage());

        List<Message> messages = detail(threadId, 0, 2);
        assertEquals("Hi Bob", messages.get(0).getMessage());
        assertFalse(messages.get(0).isFromMe());
        assertEquals("Hi Ann", messages.get(1).getMessage());
        assertTrue(messages.get(1).isFromMe());
        assertEquals(2, db.getMessagesForThread(threadId).size());

        chat.deleteMessage(sent[0]);
        assertEquals(sent[0], ok(ApiTask.DELETE_MESSAGE).data(0));
        assertEquals("Hi Ann", detail(threadId, 0, 1).get(0).getMessage());

        chat.deleteInbox(threadId);
        assertEquals(threadId, ok(ApiTask.DELETE_INBOX).data(0));
        recent(0, 0);
        // Ann still has the whole conversation
        useAs(ann);
        assertEquals(2, detail(threadId, 0, 2).size());
    }

    @Test
    public void threadsAndMessagesComeInPagesFromLimitStart() throws Exception {
        User bob = signUpAndLogin("Bob", "male");
        User cy = signUpAndLogin("Cy", "male");
        signUpAndLogin("Ann", "female");
        String bobThread = send("first to Bob", bob)[1];
        send("second to Bob", bob);
        send("to Cy", cy);

        recent(0, 2);
        db.deleteAllInbox();
        recent(1, 2);
        List<Inbox> inbox = db.getAllInbox();
        assertEquals(1, inbox.size());
        assertEquals(bobThread, inbox.get(0).getThreadId());
        recent(2, 2);

        List<Message> older = detail(bobThread, 1, 2);
        assertEquals(1, older.size());
        assertEquals("first to Bob", older.get(0).getMessage());

        chat.chatDetail("999", 0);
        Answer unknown = await(ApiTask.CHAT_DETAIL);
        assertFalse(unknown.status);
        assertEquals("No such conversation", unknown.message);
    }
}
