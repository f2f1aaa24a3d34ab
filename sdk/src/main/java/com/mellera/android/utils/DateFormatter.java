/*
 * Shared SimpleDateFormat patterns: a 17-digit year-to-millisecond stamp, plus date-time and time
 * forms on a 12-hour clock with AM/PM marker or a 24-hour clock.
 */
package com.mellera.android.utils;

import java.text.SimpleDateFormat;

public class DateFormatter
{
  public static final SimpleDateFormat formatter_ = new SimpleDateFormat("yyyyMMddHHmmssSSS");
  public static final SimpleDateFormat formatterDate_ = new SimpleDateFormat("d-MMM-yyyy h:mm a");
  public static final SimpleDateFormat formatterDateExtended_ = new SimpleDateFormat("d-MMM-yyyy HH:mm");
  public static final SimpleDateFormat formatterTime_ = new SimpleDateFormat("h:mm a");
  public static final SimpleDateFormat formatterTimeExtended_ = new SimpleDateFormat("HH:mm");
}
