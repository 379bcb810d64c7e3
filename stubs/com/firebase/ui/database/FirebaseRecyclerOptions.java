// Stand-in for com.firebase.ui.database.FirebaseRecyclerOptions (FirebaseUI database), which is not
// served: the query an adapter lists and the model class each child is read as.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public class FirebaseRecyclerOptions<T> {

    final Query mQuery;
    final Class<T> mModelClass;

    private FirebaseRecyclerOptions(Query query, Class<T> modelClass) {
        mQuery = query;
        mModelClass = modelClass;
    }

    public static class Builder<T> {

        private Query mQuery;
        private Class<T> mModelClass;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            mQuery = query;
            mModelClass = modelClass;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            return new FirebaseRecyclerOptions<>(mQuery, mModelClass);
        }
    }
}
