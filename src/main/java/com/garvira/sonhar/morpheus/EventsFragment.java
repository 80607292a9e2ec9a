/*
 * Lists one subsidiary's events, newest start time first, in a RecyclerView fed by a CursorLoader.
 * The subsidiary id comes from mArgs, which is taken from the fragment arguments in onResume or
 * from saved state in onCreateView. Without mArgs the loader is never started and the list stays
 * empty, as with the argument-less fragment in the second pane. Tapping a row only records id,
 * name and position in mBundle, which is saved with the instance state and used after the next
 * load to re-highlight and scroll to that row.
 */
package com.garvira.sonhar.morpheus;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvira.sonhar.morpheus.data.Contract;
import com.garvira.sonhar.morpheus.utils.DividerItemDecoration;

/**
 * Shows a list with the events of a subsidiary.
 */
public class EventsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        EventsAdapter.Callback{

    public static final String LOG_TAG = EventsFragment.class.getSimpleName();

    public static final String ARGS_KEY = LOG_TAG+"_args";
    public static final String BUNDLE_KEY = LOG_TAG+"_bundle";

    /**
     * EventsAdapter reads these columns by index, so the order here is the order it relies on.
     */
    private static final String[] COLUMNS = {
            "_ID",
            "name",
            "title",
            "time_start"
    };

    /**
     * The main view component.
     */
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected EventsAdapter mAdapter;

    protected Bundle mArgs = null, mBundle = null;

    public EventsFragment() {}

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(
                R.layout.fragment_subsidiaries, container, false);
        rootView.setTag(LOG_TAG);

        Log.d(LOG_TAG, "onCreateView");

        Activity context = getActivity();

        /**
         * Sets up the RecyclerView with a linear layout and the custom adapter.
         */
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts with no cursor, so the list is empty until onLoadFinished swaps one in.
        mAdapter = new EventsAdapter(null, this);
        mRecyclerView.setAdapter(mAdapter);

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.abc_list_divider_mtrl_alpha));
        mRecyclerView.addItemDecoration(dividerDecoration);

        // Restores the subsidiary and the last selection across recreation, so onResume can reload
        // and onLoadFinished can re-select.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(ARGS_KEY)) {
                mArgs = savedInstanceState.getBundle(ARGS_KEY);
            }
            if(savedInstanceState.containsKey(BUNDLE_KEY)) {
                mBundle = savedInstanceState.getBundle(BUNDLE_KEY);
            }
        }

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // checks if we have new args
        Bundle bundle = getArguments();
        // Arguments count only if they carry KEY; a fragment created without them keeps any
        // restored mArgs.
        if(bundle!=null && bundle.containsKey(EventsActivity.KEY)) {
            mArgs = bundle;
        }

        if(mArgs!=null) {
            // restartLoader rather than initLoader, so each resume queries again with the current
            // mArgs.
            this.getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "Saving");
        if(mBundle!=null) outState.putBundle(BUNDLE_KEY, mBundle);
        if(mArgs!=null) outState.putBundle(ARGS_KEY, mArgs);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String sortOrder = "time_start DESC";

        // Filters on the subsidiary column; for example, KEY 7 gives the selection subsidiary =
        // '7'.
        return new CursorLoader(getActivity(),
                Contract.EventEntry.CONTENT_URI,
                COLUMNS,
                "subsidiary = '"+mArgs.getInt(EventsActivity.KEY)+"'",
                null,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(LOG_TAG, "Loaded "+cursor.getCount());
        mAdapter.swapCursor(cursor);

        // Defaults to the top when nothing was selected before.
        int position = 0;
        // Restores the last selected item, if any
        if (mBundle != null) {
            mAdapter.setLastView(mBundle.getInt(EventsActivity.KEY));
            position = mBundle.getInt(EventsActivity.POSITION);
        }
        mRecyclerView.setAdapter(mAdapter);
        // For example, a saved POSITION of 5 scrolls to the sixth row once the new cursor is in
        // place.
        mRecyclerView.smoothScrollToPosition(position);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the old cursor so the adapter stops reading one the loader is releasing.
        mAdapter.swapCursor(null);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onItemSelected(int position, int id, String name) {
        // Unlike in SubsidiariesFragment, a selection here opens nothing; it is only remembered
        // for restoring after recreation.
        mBundle = new Bundle();
        mBundle.putInt(EventsActivity.KEY, id);
        mBundle.putString(EventsActivity.NAME, name);
        mBundle.putInt(EventsActivity.POSITION, position);
    }

    public void updateSubContent(){}
}
