/*
 * Shows the delete-user screen. The layout's toolbar becomes the support action bar with its
 * default title and home button turned off. A custom view shows the activity title at 18sp beside
 * a logo, and DeleteUserFragment is loaded into the container.
 */
package it.norrezo.android.ticketappy

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import app.activity.BaseAnalyticsActivity

class DeleteUserActivity : BaseAnalyticsActivity() {

    private var toolbar: Toolbar? = null
    private var titleView: TextView? = null

    private val screenName: String = "DeleteUserActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_user)
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar!!.visibility = View.VISIBLE
        setSupportActionBar(toolbar)

        // Get the ActionBar here to configure the way it behaves.
        getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        // Up and home are both off, so the toolbar shows no navigation button, and the custom view
        // supplies the title instead.
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(false) // show or hide the default home button
        getSupportActionBar()!!.setHomeButtonEnabled(false)
        val inflater =
            getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent; it is added to the toolbar further down.
        val customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_home, null)

        titleView = customActionBarView.findViewById<View>(R.id.actionbar_textview) as TextView
        // title is the activity's title, which defaults to its manifest label.
        titleView!!.text = title
        titleView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)


        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar!!.logo = ResourcesCompat.getDrawable(
            resources,
            R.mipmap.ic_appgenio_24,
            null
        )
        // The start inset is 60 pixels, not dp, so the gap looks smaller on denser screens; the
        // end inset is 0.
        toolbar!!.setContentInsetsAbsolute(60, 0)
        // The custom title view is added after the logo has been set.
        toolbar!!.addView(customActionBarView)

        // uso un container per avere il fragment
        val fragment = DeleteUserFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // replace removes any fragment already in the container, such as one restored after
        // recreation, and the transaction is not added to the back stack.
        fragmentTransaction.replace(R.id.fragment_delete_user_container, fragment)
        fragmentTransaction.show(fragment)
        fragmentTransaction.commit()
    }

}
