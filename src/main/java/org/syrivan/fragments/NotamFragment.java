/*
 * Shows the NOTAM text for one airport. onCreateView inflates the layout, or reuses the earlier
 * one, reads the ICAO argument and calls fetchNotam. fetchNotam puts the views into a loading
 * state and starts ServerService with a NotamReceiver. When the receiver gets a result, showResult
 * picks an error message or the NOTAM text. The refresh menu item runs the same fetch with force
 * set to true.
 */
package org.syrivan.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

import org.syrivan.aviatool.donate.R;
import org.syrivan.notam.CoordinateLinker;
import org.syrivan.notam.NotamResult;
import org.syrivan.services.ServerService;
import org.syrivan.tools.DateFormatter;

public class NotamFragment extends Fragment {

    private String icao;
    private View rootView;
    private ScrollView scrollView;
    private TextView errorView;
    private View loadingView;
    private TextView sourceView;
    private TextView textView;
    private View separatorView;
    private TextView expiredView;

    private boolean destroyed = false;

    public static NotamFragment newInstance(String icao) {
        NotamFragment fragment = new NotamFragment();
        Bundle args = new Bundle();
        args.putString("ICAO", icao);
        fragment.setArguments(args);
        return fragment;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // When the fragment keeps its instance but rebuilds its view, the old root is detached
        // from its previous parent and returned as is. No new fetch is made. Re-inflation happens
        // only when the root has no parent.
        if (rootView != null) {
            ViewParent viewParent = rootView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(rootView);
                return rootView;
            }
        }

        rootView = inflater.inflate(R.layout.fragment_notam, container, false);

        loadingView = rootView.findViewById(R.id.notam_loading);
        separatorView = rootView.findViewById(R.id.notam_separator);
        errorView = (TextView) rootView.findViewById(R.id.notam_error);
        sourceView = (TextView) rootView.findViewById(R.id.notam_source);
        textView = (TextView) rootView.findViewById(R.id.notam_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        expiredView = (TextView) rootView.findViewById(R.id.notam_expired);
        scrollView = (ScrollView) rootView.findViewById(R.id.notam_scroll);

        // Needs the arguments set by newInstance; getArguments() would otherwise be null here.
        icao = getArguments().getString("ICAO");

        fetchNotam(false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Fetch current notam
     */
    private void fetchNotam(boolean force) {
        resetViews();
        // Extras keys "ICAO", "Type", "Force" and "Receiver" form the request to the service; type
        // 3 is the NOTAM request.
        Intent i = new Intent(getActivity(), ServerService.class);
        i.putExtra("ICAO", icao);
        // 3 : NOTAM request
        i.putExtra("Type", 3);
        i.putExtra("Force", force);
        // The service answers through this receiver's onReceiveResult, which calls showResult.
        i.putExtra("Receiver", new NotamReceiver());
        getActivity().startService(i);
    }

    /**
     * Reset all views to default empty state
     */
    private void resetViews() {
        // Leaves only the loading view visible. showError relies on this, since it shows the error
        // without hiding anything else.
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        sourceView.setVisibility(View.GONE);
        expiredView.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
    }

    /**
     * Show the notam result to the user
     *
     * @param result The result to show
     */
    private void showResult(NotamResult result) {

        // Drops results that arrive after the fragment is detached or being removed.
        if (isDetached() || isRemoving()) {
            return;
        }

        loadingView.setVisibility(View.GONE);

        // A null result and an unavailable result that is not shared both show the empty message.
        // An unavailable shared result shows the network-unavailable message.
        if (result == null) {
            showError(getString(R.string.notam_empty));
            return;
        }

        if (!result.isAvailable()) {
            if (result.isShared()) {
                showError(getString(R.string.network_unavailable));
            } else {
                showError(getString(R.string.notam_empty));
            }
            return;
        }

        // Only a result that is both saved and seen gets the history banner, with its timestamp
        // formatted as a date.
        if (result.isSaved() && result.isSeen()) {
            Date date = new Date(result.getTimestamp());
            expiredView.setVisibility(View.VISIBLE);
            expiredView.setText(String.format(getString(R.string.history_title), DateFormatter.formatDate(getContext(), date)));
        }

        sourceView.setVisibility(View.VISIBLE);
        sourceView.setText(String.format(getActivity().getString(R.string.notam_source), result.getSource()));

        separatorView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(toHtml(result.getText()));
    }

    /**
     * Convert notam to html
     *
     * @param text The notam to convert
     * @return The text converted to html
     */
    private Spanned toHtml(String text) {
        // CoordinateLinker rewrites the text first. If it throws, the raw text is kept and the
        // failure is only reported.
        try {
            CoordinateLinker cl = new CoordinateLinker(text);
            text = cl.toString();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // Newlines become <br /> because Html.fromHtml treats plain newlines as whitespace.
        return Html.fromHtml(text.replace("\n", "<br />"));
    }

    /**
     * SHow the specified error to the user
     *
     * @param error the error to show
     */
    private void showError(String error) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(error);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_notam, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh_notam:
                // Same fetch as on creation, but with force set to true.
                fetchNotam(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the notam result from the server service and displays it
     */
    public class NotamReceiver extends ResultReceiver {

        public NotamReceiver() {
            // The Handler binds to the thread that creates the receiver, here the UI thread in
            // fetchNotam, so onReceiveResult can touch views.
            super(new Handler());
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // A null bundle or a value of the wrong type is caught and logged, and the views stay
            // in the loading state.
            try {
                NotamResult result = (NotamResult) resultData.getSerializable("NOTAM");
                showResult(result);
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e("NotamFragment", "onReceiveResult()", e);
            }
        }
    }
}
