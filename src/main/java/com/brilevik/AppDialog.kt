package com.brilevik

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Dialog builder in the app's look: ngFoneColor background, ngTextColor text. */
fun appDialog(context: Context): AlertDialog.Builder = AlertDialog.Builder(context, R.style.AppDialog)
