// Stand-in for com.firebase.ui.database.FirebaseRecyclerAdapter (FirebaseUI database), which is not
// served. Between startListening and stopListening it keeps the query's children, in key order, and
// tells the RecyclerView of every change.
package com.firebase.ui.database;

import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> mOptions;
    private final List<DataSnapshot> mSnapshots = new ArrayList<>();

    private final ValueEventListener mListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            mSnapshots.clear();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                mSnapshots.add(child);
            }
            // Every change redraws the whole list, whereas FirebaseUI reports each child inserted,
            // changed, moved or removed one by one.
            notifyDataSetChanged();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        mOptions = options;
    }

    public void startListening() {
        mOptions.mQuery.addValueEventListener(mListener);
    }

    public void stopListening() {
        mOptions.mQuery.removeEventListener(mListener);
        mSnapshots.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mSnapshots.get(position).getValue(mOptions.mModelClass);
    }

    public DatabaseReference getRef(int position) {
        return mSnapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return mSnapshots.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}
