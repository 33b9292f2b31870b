/*
 * Wraps the setup screen layout so callers get typed references to its server URL input and
 * connect button. inflate builds R.layout.activity_setup and passes it to bind, which looks up
 * both views by id and either returns a binding or throws naming the missing id.
 */
package com.pelbevio.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.pelbevio.mobile.R;

public final class ActivitySetupBinding implements ViewBinding {
    private final ScrollView rootView;

    public final MaterialButton connectButton;

    public final EditText serverUrlInput;

    /**
     * Reached only from bind once both views are found, so neither public field is ever null.
     */
    private ActivitySetupBinding(ScrollView rootView, MaterialButton connectButton,
                                 EditText serverUrlInput) {
        this.rootView = rootView;
        this.connectButton = connectButton;
        this.serverUrlInput = serverUrlInput;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivitySetupBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySetupBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                               boolean attachToParent) {
        // The root stays the layout's own view; the parent only supplies layout params unless
        // attachToParent adds the root to it next.
        View root = inflater.inflate(R.layout.activity_setup, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySetupBinding bind(View rootView) {
        int id;
        // A failed lookup breaks here with id still set to that view, so connectButton is reported
        // when both are missing.
        missingId: {
            id = R.id.connectButton;
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }

            id = R.id.serverUrlInput;
            EditText serverUrlInput = ViewBindings.findChildViewById(rootView, id);
            if (serverUrlInput == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a ScrollView.
            return new ActivitySetupBinding((ScrollView) rootView, connectButton, serverUrlInput);
        }
        // Converts the id left by the failed lookup into its resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
