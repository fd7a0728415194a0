/*
 * Holds one shared formatter that prints instants as year/month/day hour:minute:second in the
 * device's time zone.
 */
package com.solnevan.mux.model

import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal val logTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").withZone(ZoneId.systemDefault())
