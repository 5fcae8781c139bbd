package com.cyrovik.enigma2recordplugin;

import java.util.Arrays;

import org.junit.Test;
import org.priviren.devplugin.PluginMenu;

/**
 * The start: does PriviRen's part and no more. It starts the box stand-in, makes a profile
 * pointing at it, binds PluginService and activates it with the PriviRen stand-in, runs the
 * complete refresh, asks the context menu for a program, picks "record" and prints what came back.
 * Not run by "mvn -B test"; run it with
 * mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartExample extends PluginTestBase {

    @Test
    public void start() throws Exception {
        activate();
        service.doCompleteRefresh(profileId, null);
        // Waits until the complete refresh is over, so the menu below is built from its results.
        waitFor(() -> !service.makesCompleteRefresh(profileId));

        PluginMenu record = null;
        for (PluginMenu menu : plugin.getContextMenuActionsForProgram(tatort)) {
            System.out.println("menu entry: " + menu.getTitle());
            // The entry with id 0 is taken as "record"; if no entry has that id, record stays null
            // and is passed on as null.
            if (menu.getId() == 0) {
                record = menu;
            }
        }
        plugin.onProgramContextMenuSelected(tatort, record);
        waitForBoxTimers(1);
        System.out.println("box timer list: " + box.getTimers());
        System.out.println("receiver model: " + service.getProfileManager().getDeviceToProfile(profileId).getE2model());
        System.out.println("marked program ids: " + Arrays.toString(plugin.getMarkedPrograms()));
    }
}
