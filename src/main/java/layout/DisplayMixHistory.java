package layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.norvinex.snapshot.DisplayHistory;
import com.norvinex.snapshot.DisplayHistoryActivity;
import com.norvinex.snapshot.R;

/**
 * Lists the entries under mix/<ownerUid>/<currentUid>. Both ids are filled in onCreate(Bundle), and
 * the view-building onCreateView(...) reads them to build its query path, so they must be set
 * before it runs.
 */
public class DisplayMixHistory extends Fragment {

    protected RecyclerView recyclerView;
    protected FirebaseRecyclerAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected DatabaseReference databaseRef;
    protected DatabaseReference query;
    protected ValueEventListener listener;
    protected RelativeLayout placeholderView;
    /**
     * currentUid stays null when FirebaseAuth has no signed-in user.
     */
    private String ownerUid, currentUid, selectedKey;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_displaymix, container, false);

    //get recyclerview
    recyclerView = (RecyclerView) rootView.findViewById(R.id.displayMixRecyclerView);
    recyclerView.setHasFixedSize(false);

    placeholderView = (RelativeLayout) rootView.findViewById(R.id.mixplaceholderview);
    // Starts hidden; only the listener below ever makes it visible.
    placeholderView.setVisibility(View.GONE);

    //scroll to bottom
    layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
    layoutManager.setStackFromEnd(true);
    recyclerView.setLayoutManager(layoutManager);

    databaseRef = FirebaseDatabase.getInstance().getReference();
    // This path must match the one deleteMix removes from, mix/ownerUid/currentUid/key.
    query = databaseRef.child("mix").child(ownerUid).child(currentUid);
    // The placeholder shows only when dataSnapshot.exists() is false; a cancelled read hides it
    // rather than showing it.
    listener = new ValueEventListener() {
      @Override
      public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
          placeholderView.setVisibility(View.GONE);
        } else {
          placeholderView.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
        placeholderView.setVisibility(View.GONE);
      }
    };
    // The listener is kept in a field so onDestroyView() can hand the same instance to
    // query.removeEventListener.
    query.addValueEventListener(listener);

    FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Message>()
        .setQuery(query, Message.class).build();
    // The adapter is raw, so onBindViewHolder receives Object; the cast to Message holds because
    // the options above were built with Message.class.
    adapter = new FirebaseRecyclerAdapter(options) {

      @Override
      public DisplayMixHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
      }

      //create view holder, get views, bind listeners
      public DisplayMixHistoryViewHolder createItemHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_displayhistory, parent, false);
        return new DisplayMixHistoryViewHolder(view);
      }

      @Override
      protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Object model) {
        bindItem((DisplayMixHistoryViewHolder) viewHolder, position, (Message) model);
      }

  /*
   *            Binds a row: a click opens the detail screen, the delete button
   *            asks for confirmation before removing the entry.
   *
   * */
      protected void bindItem(final DisplayMixHistoryViewHolder holder, int position, Message model) {
        holder.mTextDate.setText(model.getTime());
        String text = model.getText();
        if (text != null && text.equals("") ){
          holder.setText("");
        }else{
          holder.setText(text);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The position is read at click time rather than taken from the bind call, since the
            // row may have moved after it was bound.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            String key = getRef(holder.getAdapterPosition()).getKey();
            openMixDetail(key,holder);
          }
        });

        holder.mDelete.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(DisplayMixHistory.this.getContext());
            dialogBuilder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Read again when the dialog is confirmed, so the key follows the row's position
                // at that moment, not when the dialog opened.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                selectedKey = getRef(holder.getAdapterPosition()).getKey();
                deleteMix(selectedKey);
              }
            });
            dialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            });
            dialogBuilder.setMessage(R.string.deleteimage);
            dialogBuilder.create().show();

          }
        });
      }
    };
    recyclerView.setAdapter(adapter);

    return rootView;
  }



  @Keep
  public static class DisplayMixHistoryViewHolder extends RecyclerView.ViewHolder {

    public TextView mTextView;
    public ImageButton mDelete;
    public TextView mTextDate;

    public DisplayMixHistoryViewHolder(View view) {
      super(view);
      mTextView = (TextView) view.findViewById(R.id.displayhistoryText);
      mDelete = (ImageButton) view.findViewById(R.id.displayhistorydelete);
      mTextDate = (TextView) view.findViewById(R.id.layoutdisplayhistorydate);
    }

    public void setText(String text) {
      mTextView.setText(text);
    }

  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The host returned by getActivity() must be a DisplayHistory, or this cast throws
    // ClassCastException.
    ownerUid = ((DisplayHistory) getActivity()).returnOUid();
    FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    if (currentUser != null) {
      currentUid = currentUser.getUid();
    }

  }



  /**
   * Opens DisplayHistoryActivity with a bundle under "Bundling": Key, trimmed Text (e.g. "  hi "
   * becomes "hi", blank text becomes ""), Uid set to currentUid, and number "Mix".
   */
  private void openMixDetail(String key, DisplayMixHistoryViewHolder holder){
    Bundle bundle = new Bundle();
    bundle.putString("Key",key);
    if (!holder.mTextView.getText().toString().trim().isEmpty()){
      String text = holder.mTextView.getText().toString().trim();
      String finalText = text.trim();
      bundle.putString("Text",finalText);
    }else{
      bundle.putString("Text",holder.mTextView.getText().toString().trim());
    }
    bundle.putString("Uid",currentUid);
    bundle.putString("number", "Mix");

    Intent intent = new Intent(getContext(), DisplayHistoryActivity.class);
    intent.putExtra("Bundling",bundle);
    startActivity(intent);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Pairs with startListening in onStart(), so the adapter only listens between the two calls.
    adapter.stopListening();
  }

  @Override
  public void onDestroyView() {
    if (listener != null) {
      // query is set in the same onCreateView(...) call as listener, so it is non-null whenever
      // listener is.
      query.removeEventListener(listener);
    }
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    adapter.startListening();
  }

  /*
  *
  *                  deleteMix(key): reads delete/<uid>/<key>/number;
  *                          if it is 1 the entry is removed everywhere,
  *                          else the count is decremented.
  *
  * */


  private void deleteMix(String key){
    ConnectivityManager cm = (ConnectivityManager) getContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // activeNetwork is null when there is no network; then only a toast is shown and nothing is
    // read or written.
    boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting(); //return true if there is network
    if (isConnected){
      DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
      ref.child("delete").child(currentUid).child(key).child("number").addListenerForSingleValueEvent(new ValueEventListener(){
        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
        }
        // The stored number must be a whole number; Firebase returns whole numbers as Long, which
        // the cast to long relies on. No number left, once the last copy was cleared, is taken
        // as 1.
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
          // save the data to a local variable and do the arithmetic
          long value = dataSnapshot.getValue() == null ? 1 : (long) dataSnapshot.getValue();

          // A count of 1 means this is the last reference: the delete node goes too, and the
          // FirebaseStorage.getInstance() chain runs under Mix/currentUid/key. Otherwise the count
          // drops by one, e.g. 3 becomes 2, and the delete node stays.
          if (value == 1){
            ref.child("mix").child(ownerUid).child(currentUid).child(key).removeValue();
            ref.child("delete").child(currentUid).child(key).removeValue();
            ref.child("favourite").child(ownerUid).child(key).removeValue();
            // Both branches remove the mix entry and the favourite and write "T" to
            // internal/ownerUid/key/y.
            ref.child("internal").child(ownerUid).child(key).child("y").setValue("T");
            FirebaseStorage.getInstance().getReference().child("Mix").child(currentUid).child(key).delete();
          } else{
            ref.child("mix").child(ownerUid).child(currentUid).child(key).removeValue();
            ref.child("delete").child(currentUid).child(key).child("number").setValue(value-1);
            ref.child("favourite").child(ownerUid).child(key).removeValue();
            ref.child("internal").child(ownerUid).child(key).child("y").setValue("T");
          }
        }
      });

    }else{
      Toast.makeText(getContext(), "No network connection.", Toast.LENGTH_SHORT).show();
    }
  }

  @Keep
  public static class Message{
    public String mText;
    public String mTime;

    public Message() {

    }

    public Message(String Text, String Time) {
      this.mText = Text;
      this.mTime= Time;
    }
    public String getText() {
      return mText;
    }

    public String getTime(){
      return mTime;
    }
    public void setText(String text) {
      this.mText = text;
    }

    public void setTime(String Time){
      this.mTime = Time;
    }
  }

}
