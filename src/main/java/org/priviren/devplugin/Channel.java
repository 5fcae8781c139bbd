/*
 * Parcelable pair of channel id and name. writeToParcel and CREATOR must keep the same order, int
 * then string, because the parcel carries no field names. Changing one side alone would misread
 * every channel passed over the binder.
 */
package org.priviren.devplugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A channel of PriviRen, sent between PriviRen and the plugin.
 */
public class Channel implements Parcelable
{
  public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>()
  {
    public Channel createFromParcel(Parcel source)
    {
      return new Channel(source.readInt(), source.readString());
    }

    public Channel[] newArray(int size)
    {
      return new Channel[size];
    }
  };

  private int channelId;
  private String channelName;

  public Channel(int channelId, String channelName)
  {
    this.channelId = channelId;
    this.channelName = channelName;
  }

  public int getChannelId()
  {
    return channelId;
  }

  public String getChannelName()
  {
    return channelName;
  }

  public int describeContents()
  {
    // No file descriptors are carried.
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeInt(channelId);
    dest.writeString(channelName);
  }
}
