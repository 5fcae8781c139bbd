/*
 * Pairs an int id with a name for a plugin target that can receive programs, and carries both
 * through a Parcel, id first and then name.
 */
package org.priviren.devplugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A target of a plugin that can receive programs from PriviRen.
 */
public class ReceiveTarget implements Parcelable
{
  public static final Parcelable.Creator<ReceiveTarget> CREATOR = new Parcelable.Creator<ReceiveTarget>()
  {
    public ReceiveTarget createFromParcel(Parcel source)
    {
      // The read order must match writeToParcel: the int, then the string.
      return new ReceiveTarget(source.readInt(), source.readString());
    }

    public ReceiveTarget[] newArray(int size)
    {
      return new ReceiveTarget[size];
    }
  };

  private int id;
  private String name;

  public ReceiveTarget(int id, String name)
  {
    this.id = id;
    this.name = name;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(id);
    dest.writeString(name);
  }
}
