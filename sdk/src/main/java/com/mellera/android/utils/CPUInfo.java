/*
 * Reads /proc/cpuinfo once by running cat, parses its "key : value" lines into raw string fields
 * and splits the Features value into a token list. getCPUinfo builds the single instance on first
 * use and caches it in a static field, so later calls return the same parsed result without
 * reading again. The static ABI checks use Build.CPU_ABI rather than the parsed text, while the
 * feature checks need an instance from getCPUinfo.
 */
package com.mellera.android.utils;

import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CPUInfo
{
  private static final String TAG = "MelleraSDK.CPUInfo";
  private static CPUInfo cpuInfo_;
  private String rawProcessor_ = "";
  private String rawBogoMIPS_ = "";
  private String rawFeatures_ = "";
  private String rawCPUimplementer_ = "";
  private String rawCPUarchitecture_ = "";
  private String rawCPUvariant_ = "";
  private String rawCPUpart_ = "";
  private String rawCPUrevision_ = "";
  private String rawHardware_ = "";
  private String rawRevision_ = "";
  private String rawSerial_ = "";
  private ArrayList<String> features_ = new ArrayList<String>();
  
  // Parses the "key : value" lines of /proc/cpuinfo
  private CPUInfo(String text)
  {
    StringTokenizer lineTokenizer = new StringTokenizer(text, "\n");
    while (lineTokenizer.hasMoreTokens())
    {
      String line = lineTokenizer.nextToken();
      if (line.length() > 0)
      {
        // Splitting on every colon keeps a line only when it has exactly one colon and a non-empty
        // value, since trailing empty strings are dropped; "BogoMIPS\t: 38.40" gives key
        // "BogoMIPS" and value "38.40". A key repeated for each core keeps its last value.
        String[] parts = line.split(":");
        if (parts.length == 2)
        {
          String key = parts[0].trim();
          String value = parts[1].trim();
          if (key.equals("Processor")) {
            rawProcessor_ = value;
          } else if (key.equals("BogoMIPS")) {
            rawBogoMIPS_ = value;
          } else if (key.equals("Features")) {
            rawFeatures_ = value;
          } else if (key.equals("CPU implementer")) {
            rawCPUimplementer_ = value;
          } else if (key.equals("CPU architecture")) {
            rawCPUarchitecture_ = value;
          } else if (key.equals("CPU variant")) {
            rawCPUvariant_ = value;
          } else if (key.equals("CPU part")) {
            rawCPUpart_ = value;
          } else if (key.equals("CPU revision")) {
            rawCPUrevision_ = value;
          } else if (key.equals("Hardware")) {
            rawHardware_ = value;
          } else if (key.equals("Revision")) {
            rawRevision_ = value;
          } else if (key.equals("Serial")) {
            rawSerial_ = value;
          }
        }
      }
    }
    if (rawFeatures_.length() > 0)
    {
      // Only spaces separate tokens, so "half thumb neon" yields three features; the value was
      // already trimmed.
      StringTokenizer featureTokenizer = new StringTokenizer(rawFeatures_, " ");
      while (featureTokenizer.hasMoreTokens())
      {
        String feature = featureTokenizer.nextToken();
        if (feature.length() > 0) {
          features_.add(feature);
        }
      }
    }
  }
  
  public static String getARMEABIByAndroid()
  {
    // Primary ABI reported by the platform build, independent of /proc/cpuinfo.
    return Build.CPU_ABI;
  }
  
  public static CPUInfo getCPUinfo()
  {
    // The first call performs the read; the instance is stored even when the read failed, so a
    // failure is not retried.
    if (cpuInfo_ == null)
    {
      String text = "";
      try
      {
        String[] command = new String[2];
        command[0] = "/system/bin/cat";
        command[1] = "/proc/cpuinfo";
        InputStream inputStream = new ProcessBuilder(command).start().getInputStream();
        byte[] readBuffer = new byte[1024];
        while (true)
        {
          int read = inputStream.read(readBuffer);
          if (read <= 0) {
            break;
          }
          // Each chunk of up to 1024 bytes is decoded with the platform default charset and
          // appended.
          text = text + new String(readBuffer, 0, read);
        }
        inputStream.close();
      }
      catch (Exception exception)
      {
        // On failure the text read so far, possibly empty, is still parsed, leaving unmatched
        // fields as empty strings and no features.
        Log.e(TAG, "Failed initialize of CPUInfo, exception message: " + exception.getMessage());
      }
      cpuInfo_ = new CPUInfo(text);
    }
    return cpuInfo_;
  }
  
  public static boolean isARMEABIv7ByAndroid()
  {
    return getARMEABIByAndroid().equalsIgnoreCase("armeabi-v7a");
  }
  
  public boolean isCPUSupportFeature(String featureName)
  {
    // Linear, case-insensitive scan; with no Features line the list is empty and the result is
    // false.
    for (String feature : features_)
    {
      if (feature.equalsIgnoreCase(featureName)) {
        return true;
      }
    }
    return false;
  }
  
  public boolean isNeonSupported()
  {
    for (String feature : features_)
    {
      if (feature.equalsIgnoreCase("neon")) {
        return true;
      }
    }
    return false;
  }
}
