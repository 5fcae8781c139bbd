/*
 * Describes one program: an id, start and end times, four text fields and its channel, all
 * parcelled in a fixed order. The channel is written inline after the strings by its own
 * writeToParcel and read back through Channel.CREATOR. A Program parcel therefore embeds a full
 * channel record rather than a reference to one.
 */
package org.priviren.devplugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A program of PriviRen; times are in milliseconds since the epoch (UTC).
 */
public class Program implements Parcelable
{
  public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>()
  {
    public Program createFromParcel(Parcel source)
    {
      // Reads exactly in the order writeToParcel writes: three longs, four strings, then the
      // channel. Any change on one side must be made on the other.
      return new Program(source.readLong(), source.readLong(), source.readLong(), source.readString(),
          source.readString(), source.readString(), source.readString(), Channel.CREATOR.createFromParcel(source));
    }

    public Program[] newArray(int size)
    {
      return new Program[size];
    }
  };

  private long id;
  private long startTimeInUTC;
  private long endTimeInUTC;
  private String title;
  private String episodeTitle;
  private String shortDescription;
  private String description;
  private Channel channel;

  public Program(long id, long startTimeInUTC, long endTimeInUTC, String title, String episodeTitle,
      String shortDescription, String description, Channel channel)
  {
    this.id = id;
    this.startTimeInUTC = startTimeInUTC;
    this.endTimeInUTC = endTimeInUTC;
    this.title = title;
    this.episodeTitle = episodeTitle;
    this.shortDescription = shortDescription;
    this.description = description;
    this.channel = channel;
  }

  public long getId()
  {
    return id;
  }

  public long getStartTimeInUTC()
  {
    return startTimeInUTC;
  }

  public long getEndTimeInUTC()
  {
    return endTimeInUTC;
  }

  public String getTitle()
  {
    return title;
  }

  public String getEpisodeTitle()
  {
    return episodeTitle;
  }

  public String getShortDescription()
  {
    return shortDescription;
  }

  public String getDescription()
  {
    return description;
  }

  public Channel getChannel()
  {
    return channel;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeLong(id);
    dest.writeLong(startTimeInUTC);
    dest.writeLong(endTimeInUTC);
    dest.writeString(title);
    dest.writeString(episodeTitle);
    dest.writeString(shortDescription);
    dest.writeString(description);
    // Needs a non-null channel, since the method is called on it directly. Its fields follow the
    // strings with no marker, which is why createFromParcel can read them straight after the
    // description.
    channel.writeToParcel(dest, flags);
  }
}
