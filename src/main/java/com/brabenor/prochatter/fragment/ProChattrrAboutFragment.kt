package com.brabenor.prochatter.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri

import androidx.core.content.ContextCompat

import com.danielstone.materialaboutlibrary.ConvenienceBuilder
import com.danielstone.materialaboutlibrary.MaterialAboutFragment
import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem
import com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction
import com.danielstone.materialaboutlibrary.items.MaterialAboutTitleItem
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard
import com.danielstone.materialaboutlibrary.model.MaterialAboutList
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.brabenor.prochatter.R

/**
 * Fragment whose screen content comes from the about-list model built below rather than from a
 * layout.
 */
class ProChattrrAboutFragment : MaterialAboutFragment() {

    /**
     * Supplies the model the base fragment renders; each card is built with its own builder, and
     * every icon is an 18dp drawable tinted with the library's dark-theme icon color.
     */
    override fun getMaterialAboutList(c: Context): MaterialAboutList {
        // Kept as a builder, not built inline, because three items are added to it before it is
        // built in the final return.
        val appCardBuilder = MaterialAboutCard.Builder()

        // Add items to card
        appCardBuilder.addItem(MaterialAboutTitleItem.Builder()
            .text(getString(R.string.app_name))
            .desc(getString(R.string.copywrite))
            .icon(R.mipmap.ic_launcher)
            .build())

        appCardBuilder.addItem(ConvenienceBuilder.createVersionActionItem(c,
            IconicsDrawable(c)
                .icon(GoogleMaterial.Icon.gmd_info_outline)
                .color(ContextCompat.getColor(c, com.danielstone.materialaboutlibrary.R.color.mal_color_icon_dark_theme))
                .sizeDp(18),
            getString(R.string.version), true))

        // Licenses item: its click action shows the library chooser, so no license text is loaded
        // until the user asks for it.
        appCardBuilder.addItem(MaterialAboutActionItem.Builder()
            .text(getString(R.string.licenses))
            .icon(IconicsDrawable(c)
                .icon(GoogleMaterial.Icon.gmd_book)
                .color(ContextCompat.getColor(c, com.danielstone.materialaboutlibrary.R.color.mal_color_icon_dark_theme))
                .sizeDp(18))
            .setOnClickAction(object : MaterialAboutItemOnClickAction {

                // Runs on each tap and builds a fresh dialog with the context c passed to
                // getMaterialAboutList.
                override fun onClick() {

                    val builder: AlertDialog.Builder = AlertDialog.Builder(c)
                    builder.setTitle(R.string.libraries)
                            .setItems(R.array.library_array, DialogInterface.OnClickListener { dialog, which ->
                                // The 'which' argument contains the index
                                // position of the selected item
                                when (which) {
                                    0 -> showLibrary(LIBRARY_MIT, resources.getStringArray(R.array.library_array)[which], "Copyright © 2014 sampledev")
                                    1 -> showLibrary(FACEBOOK_PLATFORM, resources.getStringArray(R.array.library_array)[which], "Copyright (c) 2014-present, Facebook, Inc. All rights reserved.")
                                    2 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "January 2004")
                                    3 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2011,2014 Twitter, Inc. and other contributors")
                                    4 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2016 Chris Placeholder")
                                    5 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2016 Pat Example")
                                    6 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2013 Sam Sample")
                                    7 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2017 Robin Demo")
                                    8 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2017 The Apache Software Foundation")
                                    9 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2008 Google Inc.")
                                    10 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2014 Casey Mock")
                                    11 -> showLibrary(LIBRARY_MIT, resources.getStringArray(R.array.library_array)[which], "Copyright (c) 2015 testdev")
                                    12 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2013 Square, Inc.")
                                    13 -> showLibrary(LIBRARY_APACHE, resources.getStringArray(R.array.library_array)[which], "Copyright 2015 Karumi")
                                    14 -> showLibrary(LIBRARY_MIT, resources.getStringArray(R.array.library_array)[which], "Copyright (c) 2016 Jamie Dummy")

                                    else -> {}
                                }
                            })
                    // Items set with setItems close the dialog when one is tapped; the license
                    // dialog then opens as a separate dialog.
                    builder.create().show()
                }
            }).build())

        // Author card: one website item that opens the URI parsed from R.string.utopia_url, with a
        // title tinted colorAccent.
        val authorCard = MaterialAboutCard.Builder()
            .title(getString(R.string.author))
            .titleColor(ContextCompat.getColor(c, R.color.colorAccent))
            .addItem(ConvenienceBuilder.createWebsiteActionItem(c,
                IconicsDrawable(c)
                    .icon(GoogleMaterial.Icon.gmd_person)
                    .color(ContextCompat.getColor(c, com.danielstone.materialaboutlibrary.R.color.mal_color_icon_dark_theme))
                    .sizeDp(18),
                getString(R.string.utopia_programming), true,
                Uri.parse(getString(R.string.utopia_url))))
            .build()

        // Details card with four items in order: website, rate, email and privacy policy.
        val detailsCard = MaterialAboutCard.Builder()
            .title(getString(R.string.details))
            .addItem(ConvenienceBuilder.createWebsiteActionItem(c,
                IconicsDrawable(c)
                    .icon(CommunityMaterial.Icon.cmd_earth)
                    .color(ContextCompat.getColor(c, com.danielstone.materialaboutlibrary.R.color.mal_color_icon_dark_theme))
                    .sizeDp(18),
                getString(R.string.visit_website), true,
                Uri.parse(getString(R.string.prochattrr_url))))
            .addItem(ConvenienceBuilder.createRateActionItem(c,
                IconicsDrawable(c)
                    .icon(CommunityMaterial.Icon.cmd_star)
                    .color(ContextCompat.getColor(c, com.danielstone.materialaboutlibrary.R.color.mal_color_icon_dark_theme))
                    .sizeDp(18),
                getString(R.string.rate_this_app),
                null))
            .addItem(ConvenienceBuilder.createEmailItem(c,
                IconicsDrawable(c)
                    .icon(CommunityMaterial.Icon.cmd_email)
                    .color(ContextCompat.getColor(c, com.danielstone.materialaboutlibrary.R.color.mal_color_icon_dark_theme))
                    .sizeDp(18),
                getString(R.string.send_an_email), true,
                getString(R.string.app_email),
                getString(R.string.email_subject)))
            .addItem(ConvenienceBuilder.createWebsiteActionItem(c,
                IconicsDrawable(c)
                    .icon(CommunityMaterial.Icon.cmd_lock)
                    .color(ContextCompat.getColor(c, com.danielstone.materialaboutlibrary.R.color.mal_color_icon_dark_theme))
                    .sizeDp(18),
                getString(R.string.privacy_policy),
                true,
                Uri.parse(String.format("%s/privacy-policy", getString(R.string.prochattrr_url)))))
            .build()

        // About card: a single item whose icon is placed at the top of the text by GRAVITY_TOP,
        // next to the title and a longer description.
        val aboutCard = MaterialAboutCard.Builder()
            .title(getString(R.string.about))
            .addItem(MaterialAboutActionItem.Builder()
                .icon(IconicsDrawable(c)
                .icon(CommunityMaterial.Icon.cmd_language_html5)
                .color(ContextCompat.getColor(c, com.danielstone.materialaboutlibrary.R.color.mal_color_icon_dark_theme))
                .sizeDp(18))
                .text(getString(R.string.about_title))
                .subText(getString(R.string.about_text))
                .setIconGravity(MaterialAboutActionItem.GRAVITY_TOP)
                .build())
            .build()

        // The cards are passed in this order: the app card, which is built here from its builder,
        // then the author, details and about cards.
        return MaterialAboutList(appCardBuilder.build(), authorCard, detailsCard, aboutCard)
    }

    /**
     * Gives the base fragment the app style to use for this about screen.
     */
    override fun getTheme(): Int {
        return R.style.AppTheme_MaterialAboutActivity_Fragment
    }

    fun showLibrary(library: Int, libraryName: String, copyright: String) {
        // Built on the host activity, whereas the chooser dialog uses the context passed to
        // getMaterialAboutList.
        var builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(libraryName)

        // Stays at this initial value when the code matches none of the three constants, so the
        // dialog then has a title but no license body.
        var license = ""

        // Each branch reads the full license template from a string resource. FACEBOOK_PLATFORM
        // has its own template, while the MIT and Apache codes are shared by many entries.
        when (library) {
            LIBRARY_MIT -> { license = getString(R.string.mit_license_details) }
            LIBRARY_APACHE -> { license = getString(R.string.apache_license_details) }
            FACEBOOK_PLATFORM -> { license = getString(R.string.facebook_license_details) }
        }


        builder.setMessage(license.replace("COPYRIGHT_PERSON_YEAR_REPLACEMENT", copyright))
        builder.create().show()
    }
}
