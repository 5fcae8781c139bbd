/*
 * Serves plug-ins the channels and programs it is given, keeps their marks by program id, and
 * activates the plug-in once its service connects.
 */
package standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.priviren.devplugin.Channel;
import org.priviren.devplugin.Plugin;
import org.priviren.devplugin.PluginManager;
import org.priviren.devplugin.PriviRenSettings;
import org.priviren.devplugin.Program;

/**
 * Stand-in for PriviRen, the host program that loads the plug-in; it is not rebuilt. It serves
 * the channels and programs it is given, keeps the marks the plug-in sets, reports a version code,
 * a theme and a data date, binds the plug-in's service and activates it.
 */
public class PriviRen extends PluginManager.Stub implements ServiceConnection {

    /** The action by which PriviRen finds plug-in services. */
    public static final String PLUGIN_ACTION = "org.priviren.devplugin.Plugin";

    private final List<Channel> channels = Collections.synchronizedList(new ArrayList<Channel>());
    private final List<Program> programs = Collections.synchronizedList(new ArrayList<Program>());
    private final Set<Long> marked = Collections.synchronizedSet(new TreeSet<Long>());
    private final int versionCode;
    private final boolean darkTheme;
    private long dataDate;
    private Plugin plugin;

    public PriviRen(int versionCode, boolean darkTheme, long dataDate) {
        this.versionCode = versionCode;
        this.darkTheme = darkTheme;
        this.dataDate = dataDate;
    }

    public void addChannel(Channel channel) {
        channels.add(channel);
    }

    public void addProgram(Program program) {
        programs.add(program);
    }

    public void setDataDate(long dataDate) {
        this.dataDate = dataDate;
    }

    public Set<Long> getMarkedProgramIds() {
        synchronized (marked) {
            return new TreeSet<Long>(marked);
        }
    }

    /** The plug-in's binder once it is bound and activated, else null. */
    public Plugin getPlugin() {
        return plugin;
    }

    /** Binds the plug-in's service in the given package; onServiceConnected activates it. */
    public boolean bind(Context context, String pluginPackage) {
        Intent intent = new Intent(PLUGIN_ACTION).setPackage(pluginPackage);
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        plugin = Plugin.Stub.asInterface(service);
        try {
            plugin.onActivation(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        plugin = null;
    }

    @Override
    public PriviRenSettings getPriviRenSettings() {
        return new PriviRenSettings(versionCode, darkTheme, dataDate);
    }

    @Override
    public Program[] getProgramsForChannelInRange(int channelId, long startTimeInUTC, long endTimeInUTC) {
        List<Program> found = new ArrayList<Program>();
        synchronized (programs) {
            for (Program program : programs) {
                if (program.getChannel().getChannelId() == channelId && program.getStartTimeInUTC() < endTimeInUTC
                        && program.getEndTimeInUTC() > startTimeInUTC) {
                    found.add(program);
                }
            }
        }
        return found.toArray(new Program[found.size()]);
    }

    @Override
    public Program[] getRunningProgramsForChannel(int channelId, long timeInUTC) {
        Program[] running = getProgramsForChannelInRange(channelId, timeInUTC, timeInUTC + 1);
        return running.length == 0 ? null : running;
    }

    @Override
    public Program getProgramWithId(long programId) {
        synchronized (programs) {
            for (Program program : programs) {
                if (program.getId() == programId) {
                    return program;
                }
            }
        }
        return null;
    }

    @Override
    public List<Channel> getSubscribedChannels() {
        synchronized (channels) {
            return new ArrayList<Channel>(channels);
        }
    }

    @Override
    public void markProgramWithIcon(Program program, String pluginCanonicalClassName) {
        // Marks are kept by program id alone and the plug-in class name is ignored, so any
        // plug-in's unmark clears the mark.
        marked.add(program.getId());
    }

    @Override
    public void unmarkProgramWithIcon(Program program, String pluginCanonicalClassName) {
        marked.remove(program.getId());
    }
}
