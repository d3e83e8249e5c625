/*
 * Launch point of the live comment screen. onCreate adds the comment fragment, and onStart finds
 * it again by its container id. This works because FragmentActivity runs pending transactions
 * inside super.onStart(), so the add has taken effect before the lookup.
 */
package com.gardavia

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * The start: shows the comment tab with this Intent's extras (ARTICLE_ID, catalogID, CommentFlag,
 * LiveNotice) as its arguments, and marks it visible once its view exists.
 */
class HeBeiCommentActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh create adds the fragment. After re-creation the fragment manager restores
        // the earlier one, and adding again would put a second fragment in the same container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, HeBeiCommentFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        supportFragmentManager.findFragmentById(android.R.id.content)?.userVisibleHint = true
    }
}
