/*
 * Carries one context menu entry, an int id and a title, across process boundaries as a
 * Parcelable. writeToParcel and CREATOR must keep the same field order, id then title.
 */
package org.priviren.devplugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One context menu entry a plugin offers for a program; PriviRen hands the picked one back.
 */
public class PluginMenu implements Parcelable
{
  public static final Parcelable.Creator<PluginMenu> CREATOR = new Parcelable.Creator<PluginMenu>()
  {
    public PluginMenu createFromParcel(Parcel source)
    {
      // Reads id before title, mirroring writeToParcel; a swapped order would read the wrong
      // types.
      return new PluginMenu(source.readInt(), source.readString());
    }

    public PluginMenu[] newArray(int size)
    {
      return new PluginMenu[size];
    }
  };

  private int id;
  private String title;

  public PluginMenu(int id, String title)
  {
    this.id = id;
    this.title = title;
  }

  public int getId()
  {
    return id;
  }

  public String getTitle()
  {
    return title;
  }

  @Override
  public String toString()
  {
    // Shows the title and then the id in brackets, e.g. id 3 with title Switch gives "Switch (3)".
    return title + " (" + id + ")";
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(id);
    dest.writeString(title);
  }
}
