/*
 * Binds rows of a subsidiary cursor (id, name and state, by column index) to list item views and
 * forwards taps to Callback with position, id and name. getItemCount treats a null cursor as
 * empty, so binding runs only once swapCursor has supplied one. The highlighted row is remembered
 * by id in lastViewId rather than by view, because recycled views change rows. onClick and
 * setLastView record the id, and onBindViewHolder activates whichever view is bound to it and
 * clears a reused view that carried the old highlight.
 */
package com.garvira.sonhar.morpheus;

import android.database.Cursor;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapts the list to use on the SubsidiariesFragment.
 */
public class SubsidiariesAdapter extends RecyclerView.Adapter<SubsidiariesAdapter.ViewHolder>
        implements View.OnClickListener{

    /**
     * Cursor that will hold queried data.
     */
    private Cursor mCursor;
    private Callback mCallback;

    /**
     * Log's TAG
     */
    public static final String LOG_TAG = SubsidiariesAdapter.class.getSimpleName();

    public static class ViewHolder extends RecyclerView.ViewHolder{
        /**
         * -1 until bound; onClick reads these through the view tag.
         */
        public int id=-1, position=-1;
        public String name = null;
        public final TextView nameView;
        public final TextView stateView;

        public ViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.list_item_name);
            stateView = (TextView) v.findViewById(R.id.list_item_state);
        }
    }

    public SubsidiariesAdapter(Cursor c, Callback callback){
        super();
        mCursor = c;
        mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        Log.d(LOG_TAG, "Created element " + position + " set.");
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_subsidiary, viewGroup, false);
        // A single adapter handles all clicks and finds the row's holder through the tag.
        v.setOnClickListener(this);
        ViewHolder vh = new ViewHolder(v);
        v.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Log.d(LOG_TAG, "Element "+position+" set.");
        viewHolder.position = position;
        mCursor.moveToPosition(position);
        // Indexes follow SubsidiariesFragment.COLUMNS: 0 id, 1 name, 2 state.
        viewHolder.id = mCursor.getInt(0);
        viewHolder.name = mCursor.getString(1);
        viewHolder.nameView.setText(viewHolder.name);
        viewHolder.stateView.setText(mCursor.getString(2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View v = viewHolder.nameView.getRootView();
            // For example, after a tap on id 4, a rebind of that row after scrolling or reloading
            // re-activates it, while the previously highlighted view is deactivated.
            if(viewHolder.id == lastViewId){
                if(lastView!=null) lastView.setActivated(false);
                lastView = v;
                v.setActivated(true);
            } else if (v == lastView){
                v.setActivated(false);
            }
        }
    }

    /**
     * Swaps the cursor with another one.
     */
    public void swapCursor(Cursor c){
        mCursor = c;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    private int lastViewId;
    private View lastView;
    /**
     * Lets the fragment restore a selection before rows are bound.
     */
    public void setLastView(int id){
        lastViewId = id;
    }

    @Override
    public void onClick(View v) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Clears the previous highlight first so only one row is activated at a time.
            if (lastView != null) lastView.setActivated(false);
            lastViewId = viewHolder.id;
            lastView = v;
            v.setActivated(true);
        }
        Log.d(LOG_TAG, "Pressed " + viewHolder.position);
        if (mCallback != null) {
            mCallback.onItemSelected(viewHolder.position, viewHolder.id, viewHolder.name);
        }
    }

    public interface Callback{
        public void onItemSelected(int position, int id, String name);
    }
}
