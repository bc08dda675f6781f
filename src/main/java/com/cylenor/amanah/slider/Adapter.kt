/*
 * Feeds a ViewPager one page per Model. instantiateItem inflates item_slider, fills in the image
 * and the title, adds the page to the container and returns the view itself as the page's key.
 * isViewFromObject matches that key by equality, and destroyItem removes the same view.
 */
package com.cylenor.amanah.slider

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.cylenor.amanah.R
import com.cylenor.amanah.util.Tools
import com.cylenor.amanah.webviews.WebviewFix

/** The dashboard's banner pages: image and title; a tap on a banner with a link opens that page. */
class Adapter(private val models: List<Model>, private val context: Context) : PagerAdapter() {

    override fun getCount(): Int = models.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val model = models[position]
        val view = LayoutInflater.from(context).inflate(R.layout.item_slider, container, false)
        Tools.displayImageOriginalCache(context, view.findViewById<ImageView>(R.id.image), model.image)
        view.findViewById<TextView>(R.id.judul).text = model.judul
        view.setOnClickListener {
            // A link that is empty or only whitespace makes the tap do nothing.
            if (model.link.isNotBlank()) {
                // The banner's title becomes the web screen's title, and its link becomes the URL
                // read from link_url.
                context.startActivity(Intent(context, WebviewFix::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", model.judul).putExtra("link_url", model.link))
            }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
