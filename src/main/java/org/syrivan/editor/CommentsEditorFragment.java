/*
 * Edits an airport's free-text comments in a single text field. onCreateView inflates or reuses
 * the view and, when the host Editor has an airport, fills the field via loadComments;
 * saveComments writes the text back into a given Airport.
 */
package org.syrivan.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import org.syrivan.activities.Editor;
import org.syrivan.aviatool.donate.R;
import org.syrivan.database.Airport;

public class CommentsEditorFragment extends Fragment {

    private ViewGroup rootView;
    private EditText commentsEdit;
    /**
     * Guards saveComments: until onCreateView binds commentsEdit the field is null, so saving is
     * skipped.
     */
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained view with a parent is detached and returned, keeping any edited text; a
        // parentless one is replaced by a fresh inflate.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
                return rootView;
            }
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.editor_comments, container, false);
        commentsEdit = rootView.findViewById(R.id.editor_edit_comments);

        initialized = true;

        FragmentActivity fa = getActivity();
        if (fa instanceof Editor) {
            Editor ea = (Editor) fa;
            Airport airport = ea.getAirport();
            if (airport != null) {
                loadComments(airport);
            }
        }

        return rootView;
    }

    public void loadComments(Airport airport) {
        commentsEdit.setText(airport.getComments());
    }

    public void saveComments(Airport airport) {
        if (!initialized)
            return;

        airport.setComments(Editor.getString(commentsEdit));
    }
}
