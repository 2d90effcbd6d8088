/*
 * Stand-in for material-about-library (com.github.daniel-stoneuk:material-about-library), which no
 * public registry serves: a fragment that shows the cards of getMaterialAboutList, in getTheme, and
 * runs an item's click action; ConvenienceBuilder makes the version, website, rate and e-mail items.
 * Only the members the app calls.
 */
package com.danielstone.materialaboutlibrary

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem
import com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction
import com.danielstone.materialaboutlibrary.items.MaterialAboutTitleItem
import com.danielstone.materialaboutlibrary.model.MaterialAboutList

/**
 * Builds the whole screen once in onCreateView: a ScrollView with one CardView per card, each
 * holding a vertical LinearLayout of rows, where the real library uses a RecyclerView. The list
 * and every view get a context wrapped in getTheme's style. A row that has an action calls it
 * straight from its own click listener.
 */
abstract class MaterialAboutFragment : Fragment() {
    protected abstract fun getMaterialAboutList(c: Context): MaterialAboutList

    protected open fun getTheme(): Int = R.style.Theme_Mal_Light

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = ContextThemeWrapper(requireContext(), getTheme())
        val column = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        for (card in getMaterialAboutList(c).cards) {
            val rows = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
            card.title?.let { title ->
                rows.addView(TextView(c).apply {
                    text = title
                    setTypeface(typeface, Typeface.BOLD)
                    if (card.titleColor != 0) setTextColor(card.titleColor)
                })
            }
            for (item in card.items) rows.addView(when (item) {
                is MaterialAboutTitleItem -> row(c, null, item.text, item.desc, null).apply {
                    (getChildAt(0) as ImageView).setImageResource(item.iconRes)
                }
                is MaterialAboutActionItem -> row(c, item.icon, item.text, item.subText, item.onClickAction).apply {
                    gravity = if (item.iconGravity == MaterialAboutActionItem.GRAVITY_TOP) Gravity.TOP else Gravity.CENTER_VERTICAL
                }
                else -> throw IllegalArgumentException(item.toString())
            })
            column.addView(CardView(c).apply {
                setCardBackgroundColor(resources.getColor(R.color.mal_card_background, null))
                useCompatPadding = true
                addView(rows)
            })
        }
        return ScrollView(c).apply { addView(column) }
    }

    private fun row(c: Context, icon: Drawable?, text: CharSequence?, subText: CharSequence?, action: MaterialAboutItemOnClickAction?) =
        LinearLayout(c).apply {
            setPadding(0, dp(8), 0, dp(8))
            addView(ImageView(c).apply { setImageDrawable(icon) }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(16) })
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(c).apply { this.text = text })
                if (subText != null) addView(TextView(c).apply { this.text = subText })
            })
            if (action != null) setOnClickListener { action.onClick() }
        }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

object ConvenienceBuilder {
    @JvmStatic
    fun createVersionActionItem(c: Context, icon: Drawable, text: CharSequence, includeVersionCode: Boolean): MaterialAboutActionItem {
        @Suppress("DEPRECATION")
        val info = c.packageManager.getPackageInfo(c.packageName, 0)
        return MaterialAboutActionItem.Builder().text(text).icon(icon)
            .subText(info.versionName + if (includeVersionCode) " (${info.versionCode})" else "").build()
    }

    @JvmStatic
    fun createWebsiteActionItem(c: Context, icon: Drawable, text: CharSequence, showAddress: Boolean, websiteUrl: Uri) =
        MaterialAboutActionItem.Builder().text(text).icon(icon).subText(if (showAddress) websiteUrl.toString() else null)
            .setOnClickAction(start(c, Intent(Intent.ACTION_VIEW, websiteUrl))).build()

    @JvmStatic
    fun createRateActionItem(c: Context, icon: Drawable, text: CharSequence, subText: CharSequence?) =
        MaterialAboutActionItem.Builder().text(text).icon(icon).subText(subText)
            .setOnClickAction(start(c, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + c.packageName)))).build()

    @JvmStatic
    fun createEmailItem(c: Context, icon: Drawable, text: CharSequence, showEmail: Boolean, email: String, emailSubject: String) =
        MaterialAboutActionItem.Builder().text(text).icon(icon).subText(if (showEmail) email else null)
            .setOnClickAction(start(c, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
                .putExtra(Intent.EXTRA_SUBJECT, emailSubject))).build()

    private fun start(c: Context, intent: Intent) = object : MaterialAboutItemOnClickAction {
        override fun onClick() = c.startActivity(intent)
    }
}
