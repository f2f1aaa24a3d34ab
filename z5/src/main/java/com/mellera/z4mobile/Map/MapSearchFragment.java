/*
 * Drives the search panel over the map. A submitted query goes to the hosting Z5MapActivity's
 * initiateSearch, and the activity later calls back onSearchResultsReceived, which fills the
 * result list or shows a no-results dialog. The activity also calls onPlaceDetailsRetrieved to
 * stop the spinner that a list click starts, and refreshSearch reruns the current query text. The
 * bottom button toggles the list and also stores that state in its own label, while its visibility
 * follows the activity's searchResultsExist. Every callback casts getActivity() to Z5MapActivity,
 * so the fragment works only inside that activity.
 */
package com.mellera.z4mobile.Map;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.mellera.z4mobile.R;
import com.mellera.z4mobile.activity.Z5MapActivity;

import java.util.List;

public class MapSearchFragment extends Fragment {

    private FrameLayout listHolder;
    private Button closeButton;
    private ListView listView;
    private ProgressBar progressBar;
    private SearchView searchView;
    private Button showHideButton;

    /**
     * The button label doubles as the list state: SHOW_LIST is shown while the list is hidden and
     * SHOW_MAP while it is open, and toggleListState compares against these exact strings.
     */
    private static final String SHOW_MAP = "Back To Map";
    private static final String SHOW_LIST = "List Results";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_search, null);
        progressBar = (ProgressBar) view.findViewById(R.id.search_details_progress);
        progressBar.setVisibility(View.GONE);

        listHolder = (FrameLayout) view.findViewById(R.id.results_list_holder);
        // The holder is null-checked wherever it is touched here, and it starts hidden until
        // toggleListState opens it.
        if (listHolder != null) {
            listHolder.setVisibility(View.GONE);
        }

        searchView = (SearchView) view.findViewById(R.id.map_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                ((Z5MapActivity) getActivity()).initiateSearch(query);
                // Clearing focus after submit takes the cursor out of the field, and returning
                // false lets SearchView also run its default submit handling.
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the field removes the markers through the activity's clearPlaces, while
                // other edits do nothing until the query is submitted.
                if (newText.isEmpty()) {
                    ((Z5MapActivity) getActivity()).clearPlaces();
                }
                return false;
            }

        });

        // The SearchView's inner text field has no public id, so it is looked up by its framework
        // resource name in order to turn the typed text white.
        int searchTextViewId = searchView.getContext().getResources().
                getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) searchView.findViewById(searchTextViewId);
        searchText.setTextColor(Color.WHITE);

        listView = (ListView) view.findViewById(R.id.results_list);

        showHideButton = (Button) view.findViewById(R.id.map_search_bottom_button);
        if (showHideButton != null) {
            showHideButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleListState();
                }

            });
            showHideButton.setText(SHOW_LIST);
        }

        // On phone layouts the list itself starts hidden inside its holder, and toggleListState
        // makes both visible together.
        if (((Z5MapActivity) getActivity()).isPhoneLayout()) {
            listView.setVisibility(View.GONE);
        }

        // The field takes focus here, but onActivityCreated runs afterwards and clears it again.
        searchView.requestFocus();
        updateBottomButtonVisibility();

        closeButton = (Button) view.findViewById(R.id.map_search_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView and undoes the requestFocus made there. The keyboard is
        // then hidden through the window token of whatever view holds focus in the activity, and
        // only if some view does.
        searchView.clearFocus();
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().
                    getWindowToken(), 0);
        }
    }

    public void onSearchResultsReceived(List<PlacesApiResult> places) {
        // A null or empty list keeps whatever adapter an earlier search set and only shows the
        // dialog.
        if (places != null && !places.isEmpty()) {
            listView.setAdapter(new SearchResultsAdapter(getActivity(), places));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The activity returns a boolean for the clicked position. On false the
                    // spinner shows and stays until onPlaceDetailsRetrieved hides it.
                    if (!((Z5MapActivity) getActivity()).onListItemClicked(position)) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

            });
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("No results found on map shown. Please zoom out and try again.");
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            builder.create().show();
        }
        // This runs for both outcomes, so the bottom button matches the activity's
        // searchResultsExist.
        updateBottomButtonVisibility();
    }

    /**
     * The place argument is not read: any details outcome, success or failure, just hides the
     * spinner.
     */
    public void onPlaceDetailsRetrieved(PlacesApiResult place) {
        progressBar.setVisibility(View.GONE);
    }

    public void toggleListState() {
        // Without results the button is hidden and the list state and label are left as they were.
        if (showHideButton != null) {
            if (((Z5MapActivity) getActivity()).searchResultsExist()) {
                showHideButton.setVisibility(View.VISIBLE);
                if (showHideButton.getText().equals(SHOW_LIST)) {
                    listHolder.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    showHideButton.setText(SHOW_MAP);
                } else {
                    // Hiding uses INVISIBLE rather than GONE, so the list keeps its layout space.
                    listHolder.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    showHideButton.setText(SHOW_LIST);
                }
            } else {
                showHideButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void updateBottomButtonVisibility() {
        if (showHideButton != null) {
            if (((Z5MapActivity) getActivity()).searchResultsExist()) {
                showHideButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, so nothing shifts when results
                // appear or vanish.
                showHideButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reruns whatever text is still in the search field, for example after the map camera moves.
     * An empty field still issues a search, with an empty query.
     */
    public void refreshSearch () {
        ((Z5MapActivity) getActivity()).initiateSearch(searchView.getQuery().toString());
    }

}
