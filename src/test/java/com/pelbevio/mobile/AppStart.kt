/*
 * Drives the app's launch path in a Robolectric host and reports the resulting foreground screen
 * as text. The test builds the first intent, creates the activity that intent names and drains the
 * main looper so that posted work runs. It then takes the next intent that activity started, and
 * repeats until no started intent with a component is left. The last activity reached is the one
 * reported: the recursive print walks its view tree, and the latest toast and any dialog still
 * showing are reported after it.
 */
package com.pelbevio.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start with Robolectric as its host; surefire does not run it by default. It launches
 * SetupActivity as the launcher does, or with the link of -Dlink=... as the intent's data, follows the
 * activities that the app starts and prints what the screen in front shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // With no -Dlink property the value is empty, which selects the launcher-style intent; any
        // other value becomes the VIEW intent's data.
        val link = System.getProperty("link").orEmpty()
        // setClassName applies to whichever branch is taken, so the first pass of the loop always
        // has a component to load.
        var intent = if (link.isEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClassName("com.pelbevio.mobile", SetupActivity::class.java.name)
        var activity: Activity
        while (true) {
            // The loop only continues with intents that have a component, so the `!!` on the next
            // line holds on every pass.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, resume and visible, so any
            // activity it starts during those steps is recorded by its shadow.
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity consumes the recorded intent; an implicit intent has no
            // component, so it ends the walk at the current activity.
            intent = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null } ?: break
            println("started: ${intent.component!!.shortClassName}")
        }
        println("screen: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        print(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("dialog:")
            print(it.window!!.decorView)
        }
    }

    private fun print(view: View) {
        // Returning before recursion means a hidden view hides its whole subtree from the output.
        if (view.visibility != View.VISIBLE) return
        // Only positive ids are looked up; an id that has no resource entry makes runCatching
        // yield null, which prints as "null".
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // WebView is matched before ViewGroup, so a WebView's own children are never walked;
        // EditText and Button fall under TextView.
        when (view) {
            is WebView -> println("  WebView $id loaded ${shadowOf(view).lastLoadedUrl}")
            is TextView -> if (view.text.isNotEmpty() || !view.hint.isNullOrEmpty()) {
                println("  ${view.javaClass.simpleName} $id text='${view.text}' hint='${view.hint ?: ""}'")
            }
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }
}
