/*
 * Wraps the main screen layout so callers get typed references to its web view, progress bar,
 * settings button and error panel with its title, message, retry and change-server buttons. Either
 * inflate method builds R.layout.activity_main and passes the tree to bind. bind looks up each
 * child by id in a fixed order and returns a binding holding all of them, or throws naming the
 * first id it could not find. getRoot hands back the top-level FrameLayout for the caller to place
 * on screen.
 */
package com.pelbevio.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.pelbevio.mobile.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns it typed as FrameLayout rather
     * than View.
     */
    private final FrameLayout rootView;

    public final MaterialButton errorChangeServerButton;

    public final TextView errorMessage;

    public final LinearLayout errorPanel;

    public final TextView errorTitle;

    public final ProgressBar progress;

    public final MaterialButton retryButton;

    public final ImageButton settingsButton;

    public final WebView webView;

    /**
     * Only bind calls this, after every lookup has succeeded, so each public field of a returned
     * binding is non-null.
     */
    private ActivityMainBinding(FrameLayout rootView, MaterialButton errorChangeServerButton,
                                TextView errorMessage, LinearLayout errorPanel, TextView errorTitle,
                                ProgressBar progress, MaterialButton retryButton,
                                ImageButton settingsButton, WebView webView) {
        this.rootView = rootView;
        this.errorChangeServerButton = errorChangeServerButton;
        this.errorMessage = errorMessage;
        this.errorPanel = errorPanel;
        this.errorTitle = errorTitle;
        this.progress = progress;
        this.retryButton = retryButton;
        this.settingsButton = settingsButton;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the inflated root gets no layout params from a container and is
        // not attached anywhere.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                              boolean attachToParent) {
        // Passing false here keeps the returned view as the layout's own root, while the parent,
        // if given, still supplies its layout params; attaching happens separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // A caller asking to attach must also pass a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the id whose
        // lookup just failed.
        int id;
        // Each failed lookup breaks to the throw below, so lookup order decides which id is
        // reported; if both errorMessage and webView are missing, the message names errorMessage.
        missingId: {
            id = R.id.errorChangeServerButton;
            MaterialButton errorChangeServerButton = ViewBindings.findChildViewById(rootView, id);
            if (errorChangeServerButton == null) {
                break missingId;
            }

            id = R.id.errorMessage;
            TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
            if (errorMessage == null) {
                break missingId;
            }

            id = R.id.errorPanel;
            LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
            if (errorPanel == null) {
                break missingId;
            }

            id = R.id.errorTitle;
            TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
            if (errorTitle == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.retryButton;
            MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            id = R.id.settingsButton;
            ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
            if (settingsButton == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a FrameLayout.
            return new ActivityMainBinding((FrameLayout) rootView, errorChangeServerButton,
                    errorMessage, errorPanel, errorTitle, progress, retryButton, settingsButton,
                    webView);
        }
        // getResourceName turns the numeric id into its package:type/entry form so the exception
        // names the view readably.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
