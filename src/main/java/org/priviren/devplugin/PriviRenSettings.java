/*
 * Holds three read-only settings values and moves them through a Parcel: an int version code, a
 * boolean theme flag and a long date. All three are written and read in that order.
 */
package org.priviren.devplugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The settings of PriviRen a plugin may read: its version code, its theme and the date of the
 * newest program data it knows.
 */
public class PriviRenSettings implements Parcelable
{
  public static final Parcelable.Creator<PriviRenSettings> CREATOR = new Parcelable.Creator<PriviRenSettings>()
  {
    public PriviRenSettings createFromParcel(Parcel source)
    {
      // The boolean comes back from an int, so any non-zero value means the dark theme. The three
      // reads must follow the order of writeToParcel, or the values land in the wrong fields.
      return new PriviRenSettings(source.readInt(), source.readInt() != 0, source.readLong());
    }

    public PriviRenSettings[] newArray(int size)
    {
      return new PriviRenSettings[size];
    }
  };

  private int tvbVersionCode;
  private boolean usingDarkTheme;
  private long lastKnownDataDate;

  public PriviRenSettings(int tvbVersionCode, boolean usingDarkTheme, long lastKnownDataDate)
  {
    this.tvbVersionCode = tvbVersionCode;
    this.usingDarkTheme = usingDarkTheme;
    this.lastKnownDataDate = lastKnownDataDate;
  }

  public int getTvbVersionCode()
  {
    return tvbVersionCode;
  }

  public boolean isUsingDarkTheme()
  {
    return usingDarkTheme;
  }

  public long getLastKnownDataDate()
  {
    return lastKnownDataDate;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(tvbVersionCode);
    // The flag travels as int 1 or 0, which createFromParcel turns back into a boolean with != 0.
    dest.writeInt(usingDarkTheme ? 1 : 0);
    dest.writeLong(lastKnownDataDate);
  }
}
