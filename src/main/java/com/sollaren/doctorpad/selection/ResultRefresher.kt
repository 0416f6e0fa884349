/*
 * Polls once a second while the result dialog shows and its owner is open, refreshing upload text
 * each tick and rereading the report text only when syncRevision changes.
 */
package com.sollaren.doctorpad.selection

import android.app.AlertDialog
import android.widget.TextView
import java.io.File

class ResultRefresher(
  private val resultDialog: AlertDialog,
  private val owner: DeviceSelectionDialog,
  private val upload: TextView,
  private val target: SelectionReport,
  private var shownRevision: Long,
  private val text: TextView,
) : Runnable {
  override fun run() {
    if (!resultDialog.isShowing || owner.closed) return
    upload.text = owner.uploadText(target.roundId)
    val revision = target.data().optLong("syncRevision")
    if (revision != shownRevision) {
      text.text =
        try {
          File(target.directory(), "summary.txt").readText()
        } catch (_: Exception) {
          // Falls back to the report data as JSON indented by two spaces when summary.txt can't be
          // read.
          target.data().toString(2)
        }
      shownRevision = revision
    }
    owner.main.postDelayed(this, 1_000)
  }
}
