/*
 * Shows every child of the database's "play" node in a three-column grid and opens PlayActivity
 * for the tapped cell. onCreateView builds a FirebaseRecyclerAdapter over that node. Each cell
 * shows the item's number, info and sponsor, and a tap passes the item's key and text on. The
 * adapter listens only between onStart and onStop.
 */
package layout;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.norvinex.snapshot.PlayActivity;
import com.norvinex.snapshot.R;

public class PlayFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected GridLayoutManager gridLayoutManager;
    protected FirebaseRecyclerAdapter adapter;
    protected DatabaseReference database, playQuery;

    /**
     * Packs the extras under "Bundling". "Key" is the item key with ".jpg" appended, so key "abc"
     * becomes "abc.jpg". "Message" is the item's text, which is null if the child has none.
     */
    private void openPlayActivity(String key, String text) {

        Bundle bundle = new Bundle();

        bundle.putString("Key", key + ".jpg");

        bundle.putString("Message", text);

        Intent intent = new Intent(getContext(), PlayActivity.class);

        intent.putExtra("Bundling", bundle);

        startActivity(intent);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_play, container, false);

        recyclerView = rootView.findViewById(R.id.playRecyclerView);

        recyclerView.setHasFixedSize(true);

        // Three columns filled row by row, scrolling vertically, not reversed.
        gridLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(gridLayoutManager);

        database = FirebaseDatabase.getInstance().getReference();

        // The query is the whole "play" node, with no sign-in check, so every child becomes one
        // cell in the order the query returns them.
        playQuery = database.child("play");

        FirebaseRecyclerOptions<objectModel> options = new FirebaseRecyclerOptions.Builder<objectModel>().setQuery(playQuery, objectModel.class).build();

        adapter = new FirebaseRecyclerAdapter<objectModel, PlayFragmentViewHolder>(options) {

            public PlayFragmentViewHolder createHolder(ViewGroup parent, int viewType) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_play, parent, false);

                return new PlayFragmentViewHolder(view);
            }

            // Each text view is set straight from the model. A missing field gives null, which
            // leaves that view empty.
            protected void bindHolder(final PlayFragmentViewHolder holder, int position, final objectModel model) {

                holder.setNumberText(model.getNumber());

                holder.setInfoText(model.getInfo());

                holder.setSponsor(model.getSponsor());

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A tap that arrives after the row was removed, or during an update, gets
                        // NO_POSITION (-1). getRef cannot resolve -1, so the tap is ignored.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // The key is looked up at tap time and so matches the row's current
                        // position. The text passed on comes from the model captured at bind.
                        final String key = getRef(holder.getAdapterPosition()).getKey();

                        openPlayActivity(key, model.getText());

                    }
                });
            }

            @Override
            protected void onBindViewHolder(PlayFragmentViewHolder holder, int position, objectModel model) {
                bindHolder(holder, position, model);
            }

            @Override
            public PlayFragmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

        };

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * The adapter is created in onCreateView, which runs before onStart, so by the time these
     * lifecycle methods run it is normally set. Stopping freezes the grid until onStart resumes
     * it.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (adapter != null) {

            adapter.stopListening();

        }

    }

    @Override
    public void onStart() {

        super.onStart();

        if (adapter != null) {

            adapter.startListening();

        }
    }

    @Keep
    public static class PlayFragmentViewHolder extends RecyclerView.ViewHolder {

        public TextView numberID, textInfo, textSponsor;

        public PlayFragmentViewHolder(View itemView) {

            super(itemView);

            numberID = itemView.findViewById(R.id.playid);
            textInfo = itemView.findViewById(R.id.playinfo);
            textSponsor = itemView.findViewById(R.id.playsponsor);
        }


        public void setNumberText(String string) {

            numberID.setText(string);

        }

        public void setInfoText(String string) {

            textInfo.setText(string);

        }

        public void setSponsor(String string) {

            textSponsor.setText(string);

        }

    }

    @Keep
    public static class objectModel {

        public String mInfo, mNumber, mSponsor, mText;

        public objectModel() {
        }

        public objectModel(String info, String number, String sponsor, String text) {

            this.mInfo = info;
            this.mNumber = number;
            this.mSponsor = sponsor;
            this.mText = text;
        }

        public String getInfo() {

            return mInfo;

        }

        public String getNumber() {

            return mNumber;

        }

        public String getSponsor() {

            return mSponsor;

        }

        public String getText() {

            return mText;

        }

        public void setInfo(String info) {

            this.mInfo = info;

        }

        public void setNumber(String number) {

            this.mNumber = number;

        }

        public void setSponsor(String sponsor) {

            this.mSponsor = sponsor;

        }

        public void setText(String text) {

            this.mText = text;

        }

    }

}
