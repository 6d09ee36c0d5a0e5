package com.zenveria.conuco.ui

import com.zenveria.conuco.Rules
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

/** A spray window as its day and start–end hours, e.g. "Tue 08:00–11:00" ("mar 08:00–11:00" in Spanish). */
fun windowText(w: Rules.Window, lang: String): String {
    val start = LocalDateTime.parse(w.start)
    // The last workable hour counts whole, so the window ends one hour after that hour starts.
    val end = LocalDateTime.parse(w.end).plusHours(1)
    return "${dayShort(start.toLocalDate(), lang)} %02d:00–%02d:00".format(start.hour, end.hour)
}

/** A day's short name, e.g. "Tue" ("mar" in Spanish). */
fun dayShort(d: LocalDate, lang: String): String =
    d.dayOfWeek.getDisplayName(TextStyle.SHORT, if (lang == "es") Locale("es") else Locale.ENGLISH)
