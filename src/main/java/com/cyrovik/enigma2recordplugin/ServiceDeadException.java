package com.cyrovik.enigma2recordplugin;

/**
 * Thrown by PluginService.getInstance() while no PluginService is created or bound.
 */
public class ServiceDeadException extends Exception {

    /**
     * Callers in this package catch it, log it and carry on without the service.
     */
    public ServiceDeadException() {
        super("PluginService is not running");
    }
}
