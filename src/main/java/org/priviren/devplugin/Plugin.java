/*
 * Carries the plugin contract over Android Binder so a host and a plugin can call each other in
 * separate processes. A caller turns an IBinder into a Plugin with Stub.asInterface. That returns
 * the implementing object itself when it is in the same process, and otherwise wraps the binder in
 * Proxy. Each Proxy method writes the interface token and its arguments into a Parcel and sends it
 * under a fixed transaction code. It then reads back either a remote exception or the result.
 * Stub.onTransact reverses this: it checks the token, reads the arguments in the same order, calls
 * the concrete method and writes a no-exception marker before the return value. Both sides must
 * agree on every code and on the field order in every parcel.
 */
package org.priviren.devplugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because a Proxy call can fail in transport, or can rethrow
 * an exception that the remote Stub wrote into the reply.
 */
public interface Plugin extends IInterface
{
  public String getAuthor() throws RemoteException;

  public ReceiveTarget[] getAvailableProgramReceiveTargets() throws RemoteException;

  public PluginMenu[] getContextMenuActionsForProgram(Program program) throws RemoteException;

  public String getDescription() throws RemoteException;

  public String getLicense() throws RemoteException;

  public byte[] getMarkIcon() throws RemoteException;

  public long[] getMarkedPrograms() throws RemoteException;

  public String getName() throws RemoteException;

  public String getVersion() throws RemoteException;

  public void handleFirstKnownProgramId(long programId) throws RemoteException;

  public boolean hasPreferences() throws RemoteException;

  public boolean isMarked(long programId) throws RemoteException;

  public void onActivation(PluginManager pluginManager) throws RemoteException;

  public void onDeactivation() throws RemoteException;

  public boolean onProgramContextMenuSelected(Program program, PluginMenu pluginMenu) throws RemoteException;

  public void openPreferences(List<Channel> channels) throws RemoteException;

  public void receivePrograms(Program[] programs, ReceiveTarget target) throws RemoteException;

  /**
   * Base class for a concrete plugin: subclasses supply the interface methods, and incoming
   * transactions reach them through onTransact.
   */
  public static abstract class Stub extends Binder implements Plugin
  {
    /**
     * Token that each Proxy writes first and each Stub case checks; the same literal is also
     * written out at every use, so all copies must stay identical.
     */
    private static final String DESCRIPTOR = "org.priviren.devplugin.Plugin";
    /**
     * Transaction codes run from 1 to 17 with no gaps or repeats, and each must equal the literal
     * the matching Proxy method passes to transact, for example getAuthor is 4 on both sides;
     * changing a number on one side only would dispatch calls to the wrong method.
     */
    static final int TRANSACTION_getAuthor = 4;
    static final int TRANSACTION_getAvailableProgramReceiveTargets = 14;
    static final int TRANSACTION_getContextMenuActionsForProgram = 7;
    static final int TRANSACTION_getDescription = 3;
    static final int TRANSACTION_getLicense = 5;
    static final int TRANSACTION_getMarkIcon = 6;
    static final int TRANSACTION_getMarkedPrograms = 11;
    static final int TRANSACTION_getName = 2;
    static final int TRANSACTION_getVersion = 1;
    static final int TRANSACTION_handleFirstKnownProgramId = 13;
    static final int TRANSACTION_hasPreferences = 9;
    static final int TRANSACTION_isMarked = 12;
    static final int TRANSACTION_onActivation = 16;
    static final int TRANSACTION_onDeactivation = 17;
    static final int TRANSACTION_onProgramContextMenuSelected = 8;
    static final int TRANSACTION_openPreferences = 10;
    static final int TRANSACTION_receivePrograms = 15;

    public Stub()
    {
      // Registers this object under the descriptor, so queryLocalInterface on it finds it and
      // asInterface in the same process returns it directly without marshalling.
      attachInterface(this, "org.priviren.devplugin.Plugin");
    }

    /**
     * A null binder gives null. A binder whose local interface is a Plugin is returned as is. Any
     * other binder is wrapped in a new Proxy, so each call on the result crosses the process
     * boundary.
     */
    public static Plugin asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("org.priviren.devplugin.Plugin");
      if ((localInterface != null) && ((localInterface instanceof Plugin)))
        return (Plugin)localInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Reads each argument in exactly the order the matching Proxy wrote it. Codes not listed fall
     * through to Binder's own handling, and every listed case returns true to mark the transaction
     * as handled.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION: reply with the interface descriptor
      case 1598968902:
        reply.writeString("org.priviren.devplugin.Plugin");
        return true;
      case TRANSACTION_getVersion:
        // enforceInterface consumes the token written by the Proxy and throws SecurityException on
        // a mismatch, so a parcel meant for another interface is rejected before any argument is
        // read.
        data.enforceInterface("org.priviren.devplugin.Plugin");
        String version = getVersion();
        // The no-exception marker must come before the value, because the Proxy calls
        // readException before reading the result.
        reply.writeNoException();
        reply.writeString(version);
        return true;
      case TRANSACTION_getName:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        String name = getName();
        reply.writeNoException();
        reply.writeString(name);
        return true;
      case TRANSACTION_getDescription:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        String description = getDescription();
        reply.writeNoException();
        reply.writeString(description);
        return true;
      case TRANSACTION_getAuthor:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        String author = getAuthor();
        reply.writeNoException();
        reply.writeString(author);
        return true;
      case TRANSACTION_getLicense:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        String license = getLicense();
        reply.writeNoException();
        reply.writeString(license);
        return true;
      case TRANSACTION_getMarkIcon:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        byte[] markIcon = getMarkIcon();
        reply.writeNoException();
        reply.writeByteArray(markIcon);
        return true;
      case TRANSACTION_getContextMenuActionsForProgram:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        Program menuProgram;
        // Parcelable arguments come with a presence flag: 0 means the caller passed null, nonzero
        // means a Program follows.
        if (data.readInt() != 0)
          menuProgram = Program.CREATOR.createFromParcel(data);
        else
          menuProgram = null;
        PluginMenu[] contextMenuActions = getContextMenuActionsForProgram(menuProgram);
        reply.writeNoException();
        // Flag 1 marks the array as a return value. A null array written here reaches the Proxy as
        // null from createTypedArray.
        reply.writeTypedArray(contextMenuActions, 1);
        return true;
      case TRANSACTION_onProgramContextMenuSelected:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        Program selectedProgram;
        if (data.readInt() != 0)
          selectedProgram = Program.CREATOR.createFromParcel(data);
        else
          selectedProgram = null;
        PluginMenu selectedMenu;
        // This flag is read only after the whole Program, so the Proxy must write program then
        // menu in that same order.
        if (data.readInt() != 0)
          selectedMenu = PluginMenu.CREATOR.createFromParcel(data);
        else
          selectedMenu = null;
        boolean menuHandled = onProgramContextMenuSelected(selectedProgram, selectedMenu);
        reply.writeNoException();
        // Booleans travel as an int: true is sent as 1 and false as 0.
        int menuHandledValue = 0;
        if (menuHandled)
          menuHandledValue = 1;
        reply.writeInt(menuHandledValue);
        return true;
      case TRANSACTION_hasPreferences:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        boolean preferences = hasPreferences();
        reply.writeNoException();
        int preferencesValue = 0;
        if (preferences)
          preferencesValue = 1;
        reply.writeInt(preferencesValue);
        return true;
      case TRANSACTION_openPreferences:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        // Rebuilds the channel list that Proxy.openPreferences wrote with writeTypedList; the
        // plugin receives a new list, not the caller's object.
        openPreferences(data.createTypedArrayList(Channel.CREATOR));
        reply.writeNoException();
        return true;
      case TRANSACTION_getMarkedPrograms:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        long[] markedPrograms = getMarkedPrograms();
        reply.writeNoException();
        reply.writeLongArray(markedPrograms);
        return true;
      case TRANSACTION_isMarked:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        // The program id follows the token directly, as Proxy.isMarked writes it.
        boolean marked = isMarked(data.readLong());
        reply.writeNoException();
        int markedValue = 0;
        if (marked)
          markedValue = 1;
        reply.writeInt(markedValue);
        return true;
      case TRANSACTION_handleFirstKnownProgramId:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        handleFirstKnownProgramId(data.readLong());
        reply.writeNoException();
        return true;
      case TRANSACTION_getAvailableProgramReceiveTargets:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        ReceiveTarget[] receiveTargets = getAvailableProgramReceiveTargets();
        reply.writeNoException();
        reply.writeTypedArray(receiveTargets, 1);
        return true;
      case TRANSACTION_receivePrograms:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        // The program array is read first and the target's presence flag second, matching the
        // write order in Proxy.receivePrograms.
        Program[] programs = data.createTypedArray(Program.CREATOR);
        ReceiveTarget receiveTarget;
        if (data.readInt() != 0)
          receiveTarget = ReceiveTarget.CREATOR.createFromParcel(data);
        else
          receiveTarget = null;
        receivePrograms(programs, receiveTarget);
        reply.writeNoException();
        return true;
      case TRANSACTION_onActivation:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        // The manager arrives as a binder and is converted with PluginManager.Stub.asInterface,
        // giving the plugin a PluginManager it can call.
        onActivation(PluginManager.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_onDeactivation:
        data.enforceInterface("org.priviren.devplugin.Plugin");
        onDeactivation();
        reply.writeNoException();
        return true;
      }
    }

    private static class Proxy
      implements Plugin
    {
      /**
       * The remote binder that every call is sent through; asBinder hands it back so the same
       * binder can be passed on.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getAuthor()
        throws RemoteException
      {
        // Both parcels come from Android's pool. The finally block returns them even when transact
        // or readException throws, so neither is used again after the method exits.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          // Code 4 is TRANSACTION_getAuthor. Flags 0 make the call synchronous, so it blocks until
          // the Stub has filled the reply.
          this.mRemote.transact(4, data, reply, 0);
          // If the Stub side threw, this rethrows that exception here. Otherwise it skips the
          // no-exception marker so the next read starts at the result.
          reply.readException();
          String author = reply.readString();
          return author;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public ReceiveTarget[] getAvailableProgramReceiveTargets()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          // Code 14 is TRANSACTION_getAvailableProgramReceiveTargets; the reply holds a typed
          // array written with the return-value flag.
          this.mRemote.transact(14, data, reply, 0);
          reply.readException();
          ReceiveTarget[] receiveTargets = reply.createTypedArray(ReceiveTarget.CREATOR);
          return receiveTargets;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public PluginMenu[] getContextMenuActionsForProgram(Program program)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          // Writes the 0/1 presence flag that onTransact reads before deciding whether to
          // unmarshal a Program.
          if (program != null)
          {
            data.writeInt(1);
            program.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.mRemote.transact(7, data, reply, 0);
          reply.readException();
          PluginMenu[] menus = reply.createTypedArray(PluginMenu.CREATOR);
          return menus;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getDescription()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          String description = reply.readString();
          return description;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Returns the same descriptor string that the token uses on both sides.
       */
      public String getInterfaceDescriptor()
      {
        return "org.priviren.devplugin.Plugin";
      }

      public String getLicense()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          this.mRemote.transact(5, data, reply, 0);
          reply.readException();
          String license = reply.readString();
          return license;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public byte[] getMarkIcon()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          this.mRemote.transact(6, data, reply, 0);
          reply.readException();
          // createByteArray returns null when the Stub wrote a null icon, so callers must handle a
          // null result.
          byte[] markIcon = reply.createByteArray();
          return markIcon;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public long[] getMarkedPrograms()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          this.mRemote.transact(11, data, reply, 0);
          reply.readException();
          // The marked ids are read as a whole long array, which may be null when the Stub wrote
          // null.
          long[] markedPrograms = reply.createLongArray();
          return markedPrograms;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getName()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          String name = reply.readString();
          return name;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getVersion()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          String version = reply.readString();
          return version;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void handleFirstKnownProgramId(long programId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          // The id is written after the token because onTransact calls readLong right after
          // enforceInterface.
          data.writeLong(programId);
          this.mRemote.transact(13, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean hasPreferences()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Stays false unless the reply int is nonzero, so a reply of 0 maps to false and any other
        // value to true.
        boolean result = false;
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          this.mRemote.transact(9, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isMarked(long programId)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Same decoding as hasPreferences: for example, a reply of 1 gives true and a reply of 0
        // gives false.
        boolean result = false;
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          data.writeLong(programId);
          this.mRemote.transact(12, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void onActivation(PluginManager pluginManager)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          // A null manager is sent as a null binder rather than causing asBinder to be called on
          // null.
          IBinder managerBinder = null;
          if (pluginManager != null)
            managerBinder = pluginManager.asBinder();
          data.writeStrongBinder(managerBinder);
          this.mRemote.transact(16, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void onDeactivation()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          this.mRemote.transact(17, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean onProgramContextMenuSelected(Program program, PluginMenu pluginMenu)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Starts true, and only a reply int of 0 turns it false. For example, 1 gives true and 0
        // gives false, so the result matches the 1/0 encoding onTransact writes.
        boolean result = true;
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          if (program != null)
          {
            data.writeInt(1);
            program.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // The menu's presence flag is written after the full Program, keeping the order the Stub
          // reads.
          if (pluginMenu != null)
          {
            data.writeInt(1);
            pluginMenu.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.mRemote.transact(8, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value == 0)
            result = false;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void openPreferences(List<Channel> channels)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          // writeTypedList writes the count and then each Channel; the Stub rebuilds the list with
          // createTypedArrayList.
          data.writeTypedList(channels);
          this.mRemote.transact(10, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void receivePrograms(Program[] programs, ReceiveTarget target)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("org.priviren.devplugin.Plugin");
          // Written with flags 0 because these Programs are arguments, not return values. The
          // target's presence flag must follow the array, since that is the order onTransact reads
          // them.
          data.writeTypedArray(programs, 0);
          if (target != null)
          {
            data.writeInt(1);
            target.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // Code 15 is TRANSACTION_receivePrograms; the reply carries only the exception header,
          // which readException checks.
          this.mRemote.transact(15, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
