/*
 * Loads an animated GIF from a URL into an ImageView through Glide, and puts a short and a long
 * text into two TextViews.
 */
package com.bradavo.passpointv5.utils

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

object ViewUtils {
    fun loadGIF(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).asGif().load(url).into(imageView)
    }

    fun displayDescription(shortView: TextView, longView: TextView, shortText: String, longText: String) {
        shortView.text = shortText
        longView.text = longText
    }
}
