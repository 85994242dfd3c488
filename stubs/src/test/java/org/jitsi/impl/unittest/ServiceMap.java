// Stand-in for the host's test helper: services for the Prepare*Activator mocks, found by the simple
// name of any class or interface they are.
package org.jitsi.impl.unittest;

import java.util.HashMap;
import java.util.Map;

public class ServiceMap
{
    private final Map<String, Object> mServices = new HashMap<>();

    /**
     * Adds the service under the simple name of its class, superclasses and interfaces; null is
     * ignored.
     */
    public void put(Object service)
    {
        if (service != null)
        {
            putTypes(service.getClass(), service);
        }
    }

    private void putTypes(Class<?> type, Object service)
    {
        if (type == null || type == Object.class)
        {
            return;
        }
        mServices.put(type.getSimpleName(), service);
        putTypes(type.getSuperclass(), service);
        for (Class<?> i : type.getInterfaces())
        {
            putTypes(i, service);
        }
    }

    /**
     * The service of that simple type name, or null.
     */
    public Object get(String name)
    {
        return mServices.get(name);
    }
}
