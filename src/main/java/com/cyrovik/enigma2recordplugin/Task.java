/*
 * A unit of work that reports its end through the TaskCompletedListener it is given.
 */
package com.cyrovik.enigma2recordplugin;

public interface Task {
    void doTask(TaskCompletedListener listener);
}
