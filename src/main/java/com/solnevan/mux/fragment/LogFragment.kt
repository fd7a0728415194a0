package com.solnevan.mux.fragment

import java.time.format.DateTimeFormatter

/**
 * 日志文件名中使用的时间戳格式。
 */
internal val logFileNameFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
