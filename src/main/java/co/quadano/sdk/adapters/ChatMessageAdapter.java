/*
 * Shows a chat transcript in a list, choosing one of three row layouts per message.
 * getItemViewType maps each ChatMessage to one of five type codes from its sub, mine and image
 * flags, getViewTypeCount declares those five, and getView inflates the matching layout and fills
 * in the message text. Tapping a sub-type row forwards its text to the ChatBot given to the
 * constructor.
 */
package co.quadano.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.pojo.ChatMessage;
import co.quadano.sdk.ui.fragments.ChatBot;

import java.util.List;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {
    /**
     * The codes 0 to 4 must stay below getViewTypeCount's 5.
     */
    private static final int SUB_ITEM = 4;
    private static final int MY_MESSAGE = 0;
    private static final int OTHER_MESSAGE = 1;
    private static final int MY_IMAGE = 2;
    private static final int OTHER_IMAGE = 3;
    ChatBot chatBot;

    public ChatMessageAdapter(Context context, List<ChatMessage> chatMessages,ChatBot chatBot) {
        super(context, R.layout.item_mine_message, chatMessages);
        this.chatBot = chatBot;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage item = getItem(position);
        // isSub is checked first, so a sub message gets SUB_ITEM whatever its mine and image
        // flags.
        if (item.isSub()) {return SUB_ITEM;}  else
        if (item.isMine() && !item.isImage()) {return MY_MESSAGE;} else
        if (!item.isMine() && !item.isImage()) {return OTHER_MESSAGE;} else
        if (item.isMine() && item.isImage()) {return MY_IMAGE;} else
        return OTHER_IMAGE;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int viewType = getItemViewType(position);
        // Each branch inflates a fresh row; the image types reuse the text layouts and show
        // getContent as text.
        if (viewType == SUB_ITEM) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_sub_message, parent, false);
            final TextView textView = (TextView)view.findViewById(R.id.text);
            textView.setText(getItem(position).getContent());
            view.findViewById(R.id.chatMessageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the text currently shown in the row, read at tap time.
                    chatBot.addNewItem(textView.getText().toString());
                }
            });
        } else if (viewType == MY_MESSAGE || viewType == MY_IMAGE) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_mine_message, parent, false);
            TextView textView = (TextView)view.findViewById(R.id.text);
            textView.setText(getItem(position).getContent());


        } else if (viewType == OTHER_MESSAGE || viewType == OTHER_IMAGE) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_other_message, parent, false);
            TextView textView = (TextView)view.findViewById(R.id.text);
            textView.setText(getItem(position).getContent());

        }
        return view;
    }
}
