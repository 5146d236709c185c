package de.seltatec.android.view.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps running tasks by name, so that a task can be found again after its activity was recreated.
 */
public class TaskHelper
{
    private static TaskHelper instance;

    private final Map<String, Task> tasks = new HashMap<>();

    /**
     * Synchronized so that two threads asking at the same time still end up with one shared
     * instance.
     */
    public static synchronized TaskHelper getInstance()
    {
        if(instance == null)
        {
            instance = new TaskHelper();
        }
        return instance;
    }

    public void removeTask(String name)
    {
        tasks.remove(name);
    }
}
