/*
 * Binder interface between the plugin and the host app, with its Stub and Proxy. For a binder from
 * another process, asInterface returns a Proxy. The Proxy writes the interface token and the
 * arguments into a parcel, sends it with a transaction code, checks the reply for an exception and
 * reads the result. On the other side the Stub checks the token, reads the arguments in the same
 * order, calls its own implementation and writes the result. Both sides must agree on each code,
 * on argument order and on the 1/0 flag before nullable objects. In the same process asInterface
 * returns the local object and no parcels are used.
 */
package org.priviren.devplugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder PriviRen hands to a plugin in onActivation, through which the plugin reads programs,
 * channels and settings and marks programs.
 */
public interface PluginManager extends IInterface
{
  public PriviRenSettings getPriviRenSettings() throws RemoteException;

  public Program[] getProgramsForChannelInRange(int channelId, long startTimeInUTC, long endTimeInUTC) throws RemoteException;

  /** Returns null when PriviRen has no program running on the channel at that time. */
  public Program[] getRunningProgramsForChannel(int channelId, long timeInUTC) throws RemoteException;

  public Program getProgramWithId(long programId) throws RemoteException;

  public List<Channel> getSubscribedChannels() throws RemoteException;

  public void markProgramWithIcon(Program program, String pluginCanonicalClassName) throws RemoteException;

  public void unmarkProgramWithIcon(Program program, String pluginCanonicalClassName) throws RemoteException;

  /**
   * Base for the implementing side: a subclass supplies the seven methods, and onTransact routes
   * each incoming code to one of them.
   */
  public static abstract class Stub extends Binder implements PluginManager
  {
    /**
     * Written as the token of every call and checked by enforceInterface, so both sides must use
     * the same string.
     */
    private static final String DESCRIPTOR = "org.priviren.devplugin.PluginManager";
    /**
     * Codes 1 to 7 must match on both sides; FIRST_CALL_TRANSACTION is 1, so they start at the
     * first code free for user calls.
     */
    static final int TRANSACTION_getPriviRenSettings = 1;
    static final int TRANSACTION_getProgramsForChannelInRange = 2;
    static final int TRANSACTION_getRunningProgramsForChannel = 3;
    static final int TRANSACTION_getProgramWithId = 4;
    static final int TRANSACTION_getSubscribedChannels = 5;
    static final int TRANSACTION_markProgramWithIcon = 6;
    static final int TRANSACTION_unmarkProgramWithIcon = 7;

    public Stub()
    {
      // Registers this object under the descriptor, so asInterface in the same process finds it
      // through queryLocalInterface.
      attachInterface(this, DESCRIPTOR);
    }

    public static PluginManager asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof PluginManager)))
        return (PluginManager)localInterface;
      // Any other binder is wrapped, so its calls go through transact.
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        // Unknown codes fall back to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
      // Answers the descriptor query with the same string the Proxy writes as its token.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_getPriviRenSettings:
        data.enforceInterface(DESCRIPTOR);
        PriviRenSettings settings = getPriviRenSettings();
        reply.writeNoException();
        // Null settings become a single 0, which the Proxy reads back as null.
        writeNullable(reply, settings);
        return true;
      case TRANSACTION_getProgramsForChannelInRange:
        data.enforceInterface(DESCRIPTOR);
        Program[] inRange = getProgramsForChannelInRange(data.readInt(), data.readLong(), data.readLong());
        reply.writeNoException();
        // 1 is PARCELABLE_WRITE_RETURN_VALUE. writeTypedArray writes -1 for a null array, and
        // createTypedArray reads that back as null, so a null result reaches the caller as null.
        reply.writeTypedArray(inRange, 1);
        return true;
      case TRANSACTION_getRunningProgramsForChannel:
        data.enforceInterface(DESCRIPTOR);
        Program[] running = getRunningProgramsForChannel(data.readInt(), data.readLong());
        reply.writeNoException();
        reply.writeTypedArray(running, 1);
        return true;
      case TRANSACTION_getProgramWithId:
        data.enforceInterface(DESCRIPTOR);
        Program program = getProgramWithId(data.readLong());
        reply.writeNoException();
        writeNullable(reply, program);
        return true;
      case TRANSACTION_getSubscribedChannels:
        data.enforceInterface(DESCRIPTOR);
        List<Channel> channels = getSubscribedChannels();
        reply.writeNoException();
        // Pairs with createTypedArrayList in the Proxy: a size, then a 1/0 flag before each
        // element.
        reply.writeTypedList(channels);
        return true;
      case TRANSACTION_markProgramWithIcon:
      // Both marking calls use one layout, a flag, the program and the plugin class name, and
      // differ only in the method called.
      case TRANSACTION_unmarkProgramWithIcon:
        data.enforceInterface(DESCRIPTOR);
        // Reads the flag written by writeNullable; 0 gives null, and no program bytes follow it.
        Program markProgram = data.readInt() != 0 ? Program.CREATOR.createFromParcel(data) : null;
        String pluginName = data.readString();
        if (code == TRANSACTION_markProgramWithIcon)
          markProgramWithIcon(markProgram, pluginName);
        else
          unmarkProgramWithIcon(markProgram, pluginName);
        // Void calls still write the no-exception marker, which the Proxy's readException
        // consumes.
        reply.writeNoException();
        return true;
      }
    }

    /** Writes the 1/0 flag and then the object, as Plugin's Stub and Proxy do. */
    static void writeNullable(Parcel parcel, android.os.Parcelable value)
    {
      // The flag lets the reader tell null from an object before reading any of the object's
      // fields.
      if (value != null)
      {
        parcel.writeInt(1);
        value.writeToParcel(parcel, 0);
      }
      else
      {
        parcel.writeInt(0);
      }
    }

    /**
     * Client side for a remote binder: each method builds a request with obtain, sends it with
     * call and recycles the reply when done.
     */
    private static class Proxy
      implements PluginManager
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      /** Sends the call and hands back the reply with its exception status already read. */
      private Parcel call(int code, Parcel data) throws RemoteException
      {
        Parcel reply = Parcel.obtain();
        try
        {
          // Flag 0 makes a two-way call that blocks until the other side has filled the reply.
          this.mRemote.transact(code, data, reply, 0);
          // Rethrows an exception written by the Stub side; on success it moves past the status,
          // so the result is read next.
          reply.readException();
          return reply;
        }
        catch (RemoteException | RuntimeException e)
        {
          // On failure the caller never gets the reply, so it is recycled here before rethrowing.
          reply.recycle();
          throw e;
        }
        finally
        {
          // The request parcel is recycled in every case, so callers must not use it after passing
          // it in.
          data.recycle();
        }
      }

      private Parcel obtain()
      {
        Parcel data = Parcel.obtain();
        // Token first, matching the enforceInterface check at the start of each Stub case.
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      public PriviRenSettings getPriviRenSettings() throws RemoteException
      {
        Parcel reply = call(TRANSACTION_getPriviRenSettings, obtain());
        try
        {
          // Returns null when the flag is 0.
          return reply.readInt() != 0 ? PriviRenSettings.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
          reply.recycle();
        }
      }

      public Program[] getProgramsForChannelInRange(int channelId, long startTimeInUTC, long endTimeInUTC) throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(channelId);
        // The order must match the Stub's reads: channel, then start, then end.
        data.writeLong(startTimeInUTC);
        data.writeLong(endTimeInUTC);
        Parcel reply = call(TRANSACTION_getProgramsForChannelInRange, data);
        try
        {
          return reply.createTypedArray(Program.CREATOR);
        }
        finally
        {
          reply.recycle();
        }
      }

      public Program[] getRunningProgramsForChannel(int channelId, long timeInUTC) throws RemoteException
      {
        Parcel data = obtain();
        data.writeInt(channelId);
        data.writeLong(timeInUTC);
        Parcel reply = call(TRANSACTION_getRunningProgramsForChannel, data);
        try
        {
          return reply.createTypedArray(Program.CREATOR);
        }
        finally
        {
          reply.recycle();
        }
      }

      public Program getProgramWithId(long programId) throws RemoteException
      {
        Parcel data = obtain();
        data.writeLong(programId);
        Parcel reply = call(TRANSACTION_getProgramWithId, data);
        try
        {
          return reply.readInt() != 0 ? Program.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
          reply.recycle();
        }
      }

      public List<Channel> getSubscribedChannels() throws RemoteException
      {
        Parcel reply = call(TRANSACTION_getSubscribedChannels, obtain());
        try
        {
          return reply.createTypedArrayList(Channel.CREATOR);
        }
        finally
        {
          reply.recycle();
        }
      }

      public void markProgramWithIcon(Program program, String pluginCanonicalClassName) throws RemoteException
      {
        Parcel data = obtain();
        writeNullable(data, program);
        data.writeString(pluginCanonicalClassName);
        // The reply holds nothing after the status, so it is recycled at once.
        call(TRANSACTION_markProgramWithIcon, data).recycle();
      }

      public void unmarkProgramWithIcon(Program program, String pluginCanonicalClassName) throws RemoteException
      {
        Parcel data = obtain();
        writeNullable(data, program);
        data.writeString(pluginCanonicalClassName);
        call(TRANSACTION_unmarkProgramWithIcon, data).recycle();
      }
    }
  }
}
