package com.norvinex.snapshot;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat with one friend. The "Bundling" bundle carries Key (friend uid), Key1 (friend name) and
 * Key2 (chat id); the messages live under chat/<chat id> in push order.
 */
public class ChatActivity extends AppCompatActivity {

    private String mUid, mOUid, mName;
    private DatabaseReference mDatabaseReference;
    private DatabaseReference mChatRef;
    private RecyclerView mRecyclerView;
    private FirebaseRecyclerAdapter<Message, chatViewHolder> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle bundle = getIntent().getBundleExtra("Bundling");
        mOUid = bundle.getString("Key");
        mName = bundle.getString("Key1");
        setTitle(mName);

        mUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();
        mChatRef = mDatabaseReference.child("chat").child(bundle.getString("Key2"));

        mRecyclerView = (RecyclerView) findViewById(R.id.chatRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Starts from the bottom, where the newest message is
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);

        FirebaseRecyclerOptions<Message> options = new FirebaseRecyclerOptions.Builder<Message>().setQuery(mChatRef, Message.class).build();

        mAdapter = new FirebaseRecyclerAdapter<Message, chatViewHolder>(options) {

            @Override
            public chatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat, parent, false);
                return new chatViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(chatViewHolder holder, int position, Message model) {
                // Each message names its sender: the friend's name, or "Me" for own messages
                if (mUid.equals(model.getUid())) {
                    holder.mName.setText(R.string.chat_me);
                } else {
                    holder.mName.setText(mName);
                }
                holder.mText.setText(model.getText());
            }
        };

        // A new message scrolls the list down to the last one, whether the adapter reports it as
        // an insert or as a whole change
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        final EditText input = (EditText) findViewById(R.id.chatInput);
        Button send = (Button) findViewById(R.id.chatSend);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                // An empty message is not sent
                if (text.isEmpty()) {
                    return;
                }
                Map<String, Object> message = new HashMap<>();
                message.put("text", text);
                message.put("uid", mUid);
                message.put("time", System.currentTimeMillis());
                mChatRef.push().setValue(message);
                // "n" under the friend's own entry shows the unread flag in the friend's home list
                mDatabaseReference.child("friend").child(mOUid).child(mUid).child("i").setValue("n");
                input.setText("");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAdapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAdapter.stopListening();
    }

    @Keep
    public static class chatViewHolder extends RecyclerView.ViewHolder {

        public TextView mName;
        public TextView mText;

        public chatViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.chatName);
            mText = (TextView) itemView.findViewById(R.id.chatText);
        }
    }

    /**
     * One message under chat/<chat id>: getText binds "text" and getUid binds "uid", the sender.
     */
    @Keep
    public static class Message {

        public String mText, mUid;

        public Message() {

        }

        public String getText() {
            return mText;
        }

        public String getUid() {
            return mUid;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setUid(String uid) {
            mUid = uid;
        }
    }
}
