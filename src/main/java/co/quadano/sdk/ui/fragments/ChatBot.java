/*
 * Keeps the chat messages in a field that outlives the view and shows them in a ListView built in
 * code. The adapter is handed this fragment so that taps in the list can feed back into it.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.support.v4.c.ad;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.quadano.sdk.adapters.ChatMessageAdapter;
import co.quadano.sdk.pojo.ChatMessage;

import java.util.ArrayList;

/**
 * Chat screen: a list of messages. A tapped suggestion comes back through addNewItem as the
 * user's own message.
 */
public class ChatBot extends ad {

    private final ArrayList<ChatMessage> messages = new ArrayList<>();
    private ChatMessageAdapter adapter;

    public ChatBot() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ChatMessageAdapter(getActivity(), messages, this);
        listView.setAdapter(adapter);
        return listView;
    }

    public void addNewItem(String text) {
        messages.add(new ChatMessage(text, true, false, false));
        // Before onCreateView has run, the adapter is still null. The message is kept anyway and
        // appears once the view builds its adapter over the same list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
