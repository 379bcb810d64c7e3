/*
 * Lists the signed-in user's favourites stored under "favourite", user id, showing each row's
 * text, time and an image loaded from a local file named by the row's owner value. onCreateView
 * builds the query, a placeholder listener and a FirebaseRecyclerAdapter only when FirebaseAuth
 * has a current user; otherwise the list stays empty and those fields stay null. Tapping a row
 * sends its key, text, time and owner to one of four display activities chosen by the row's type,
 * and the remove button deletes the favourite at once. The shared imageName field is rewritten on
 * each bind and each click, and openDetail reads it.
 */
package layout;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvinex.snapshot.DisplayMixActivity;
import com.norvinex.snapshot.DisplayOneActivity;
import com.norvinex.snapshot.DisplayThreeActivity;
import com.norvinex.snapshot.DisplayTwoActivity;
import com.norvinex.snapshot.R;

import java.io.File;

public class FavouriteFragment extends Fragment {

    /**
     * Stays null when no user is signed in, hence the null checks in onStart and onStop.
     */
    protected FirebaseRecyclerAdapter adapter;
    protected DatabaseReference databaseRef;
    protected DatabaseReference query;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected RelativeLayout placeholderView;
    private String userId;
    /**
     * Owner value of the last bound or clicked row; openDetail reads it as "Uid", which is why the
     * click handler sets it right before calling.
     */
    private String imageName;
    /**
     * Key of the row last removed; only used to build the removal path.
     */
    private String deleteKey;
    protected ValueEventListener queryListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_favourite, container, false);

        placeholderView = v.findViewById(R.id.favouriteplaceholder);
        placeholderView.setVisibility(View.GONE);

        recyclerView = v.findViewById(R.id.favouriteRecyclerView);
        recyclerView.setHasFixedSize(false);

        // reverseLayout set to true puts position 0 at the bottom, with later children in query
        // order above it.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        // Without a signed-in user the query, listener and adapter are never created, so
        // queryListener stays null and onDestroyView skips the removal.
        if(user != null){
            userId = user.getUid();

            databaseRef = FirebaseDatabase.getInstance().getReference();

            query = databaseRef
                    .child("favourite")
                    .child(userId);

            // Only toggles the empty-state view; the rows come from the adapter's own listener on
            // the same node.
            queryListener = new ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    // Hide the placeholder when there is data in the database
                    if (dataSnapshot.exists()) {
                        placeholderView.setVisibility(View.GONE);
                    }
                    // Display to let user know there is no data in the database
                    else {
                        placeholderView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                    placeholderView.setVisibility(View.GONE);
                }
            };
            query.addValueEventListener(queryListener);

            FirebaseRecyclerOptions<Message> options =
                    new FirebaseRecyclerOptions.Builder<Message>()
                            .setQuery(query, Message.class)
                            .build();

            adapter = new FirebaseRecyclerAdapter<Message, FavouriteFragmentViewHolder>(options) {

                @Override
                public FavouriteFragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_favourite, parent, false);
                    return new FavouriteFragmentViewHolder(view);
                }

                @Override
                protected void onBindViewHolder(final FavouriteFragmentViewHolder holder, int position, final Message message) {

                    // Written to the fragment field on every bind, so after scrolling it holds the
                    // owner of the last row bound.
                    imageName = message.getO();
                    final String data = message.getText();

                    holder.mTextDate.setText(message.getTime());

                    if (data != null && data.equals("")) {
                        holder.setText("");
                    } else {
                        holder.setText(data);
                    }

                    // The owner value is used as a file name in the app's private files directory;
                    // new File throws NullPointerException if it is null, so every favourite needs
                    // one. A missing file falls back to the grey person drawable.
                    final File file = new File(FavouriteFragment.this.getContext().getFilesDir(), imageName);
                    if(file.exists()){
                        // fit() resizes the image to the ImageView's measured size before it is
                        // drawn.
                        Picasso.with(FavouriteFragment.this.getContext())
                                .load(file)
                                .fit()
                                .into(holder.mImageView);
                    }
                    else{
                        holder.mImageView.setImageResource(R.drawable.ic_person_grey);
                    }


                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A row that was removed or is mid-update has no position; getRef
                            // needs a valid index, so the click is ignored.
                            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                            String key = getRef(holder.getAdapterPosition()).getKey();
                            // message is the value captured at the last bind of this holder,
                            // renewed whenever the adapter rebinds the row.
                            String type = message.getType();
                            // Owner of the clicked item, not of the last bound one
                            FavouriteFragment.this.imageName = message.getO();
                            openDetail(key ,holder, type);
                        }
                    });

                    // Removal happens at once, with no dialog and no network check; the adapter's
                    // listener then drops the row from the list.
                    holder.mDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                            FavouriteFragment.this.deleteKey = getRef(holder.getAdapterPosition()).getKey();
                            databaseRef.child("favourite").child(userId).child(deleteKey)
                                    .removeValue();
                        }
                    });

                }

            };
            recyclerView.setAdapter(adapter);
        }



        return v;
    }

    /**
     * Sends the key, the owner, and the trimmed text and time read from the row's views in a
     * Bundle under the extra "Bundling". Type picks the activity from "one", "two", "three" or
     * "mix"; any other value opens nothing, and a null Type makes the String switch throw
     * NullPointerException.
     */
    private void openDetail(String key, FavouriteFragmentViewHolder holder, String Type){
        Bundle bundle = new Bundle();
        bundle.putString("Key", key);
        String selectedText = holder.mTextView.getText().toString().trim();
        String selectedTime = holder.mTextDate.getText().toString().trim();
        bundle.putString("Uid", imageName);
        bundle.putString("Text", selectedText);
        bundle.putString("Time", selectedTime);
        switch (Type){
            case "one":
                Intent openone = new Intent(getContext(), DisplayOneActivity.class);
                openone.putExtra("Bundling", bundle);
                startActivity(openone);
                break;
            case "two":
                Intent opentwo = new Intent(getContext(), DisplayTwoActivity.class);
                opentwo.putExtra("Bundling", bundle);
                startActivity(opentwo);
                break;
            case "three":
                Intent openthree = new Intent(getContext(), DisplayThreeActivity.class);
                openthree.putExtra("Bundling", bundle);
                startActivity(openthree);
                break;
            case "mix":
                Intent openmix = new Intent(getContext(), DisplayMixActivity.class);
                openmix.putExtra("Bundling", bundle);
                startActivity(openmix);
                break;
            default:
                break;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if(adapter!=null) {
            adapter.stopListening();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        if(adapter != null) {
            adapter.startListening();
        }
    }

    // The placeholder listener is added with each view, so it goes with the view.
    @Override
    public void onDestroyView() {
        // queryListener is null when no user was signed in when the view was created.
        if (queryListener != null) {
            query.removeEventListener(queryListener);
        }
        super.onDestroyView();
    }

    @Keep
    public static class FavouriteFragmentViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public TextView mTextDate;
        public ImageView mImageView;
        public ImageButton mDelete;

        public FavouriteFragmentViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.favouriteview);
            mTextView = itemView.findViewById(R.id.favouritetext);
            mTextDate = itemView.findViewById(R.id.favouritedate);
            mDelete = itemView.findViewById(R.id.favouriteremove);
        }

        public void setText(String text) {
            mTextView.setText(text);
        }

    }

    @Keep
    public static class Message {
        public String mO;
        public String mText;
        public String mTime;
        public String mType;

        public Message() {
            // Default constructor required for calls to DataSnapshot.getValue(Message.class)
        }

        public Message(String data, String time, String owner, String type){
            this.mText = data;
            this.mTime = time;
            this.mO = owner;
            this.mType = type;
        }

        public String getO() {
            return this.mO;
        }

        public String getText(){
            return this.mText;
        }

        public String getTime() { return this.mTime; }

        public String getType() { return this.mType; }

        public void setO(String owner) {
            this.mO = owner;
        }

        public void setText(String data) {
            this.mText = data;
        }

        public void setTime(String time) { this.mTime = time; }

        public void setType(String type) { this.mType = type; }
    }
}
