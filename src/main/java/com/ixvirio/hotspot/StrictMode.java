package com.ixvirio.hotspot;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection wrapper around android.os.StrictMode.
 * We use just enough of the class so that we can switch off all the Strict Mode features.
 */
public class StrictMode
{
    private Class<?> threadPolicy = null;
    private Class<?> threadPolicyBuilder = null;
    
    private Object strictModePolicyBuilder = null;
    private Class<?> strictMode = null;
    
    /**
     * Constructor fetches classes from package and instantiates a ThreadPolicy.Builder.
     * Call permitAll() to actually do something useful.
     * @throws ClassNotFoundException if the class is not found
     */
    @SuppressWarnings("unchecked")
    public StrictMode() throws ClassNotFoundException
    {
        try
        {
            // Looked up by name, so a missing StrictMode class shows up as ClassNotFoundException
            // instead of a link error.
            strictMode = Class.forName("android.os.StrictMode");
            Class<?>[] subClasses = strictMode.getClasses();
            int i;
            for (i = 0; i < subClasses.length; ++i)
                if (subClasses[i].getName().equals("android.os.StrictMode$ThreadPolicy"))
                {
                    threadPolicy = subClasses[i];
                    break;
                }
            // If ThreadPolicy was not found this throws, the generic catch swallows it, and the
            // builder stays null.
            subClasses = threadPolicy.getClasses();
            for (i = 0; i < subClasses.length; ++i)
                if (subClasses[i].getName().equals("android.os.StrictMode$ThreadPolicy$Builder"))
                {
                    threadPolicyBuilder = subClasses[i];
                    break;
                }
            @SuppressWarnings("rawtypes")
            Constructor ctor = threadPolicyBuilder.getConstructor(new Class[0]);
            strictModePolicyBuilder = ctor.newInstance(new Object[0]);
        }
        catch (ClassNotFoundException e)
        {
            // Only ClassNotFoundException reaches the caller; any other failure leaves the builder
            // null, so permitAll() does nothing.
            throw e;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Turns off all the Strict Mode checks for the current thread.
     */
    public void permitAll() {
        if (strictModePolicyBuilder == null)
            // constructor failed
            return; 
        try {
            Method permitAll = threadPolicyBuilder.getMethod("permitAll", new Class[0]);
            // permitAll returns the builder, which then builds the policy.
            strictModePolicyBuilder = permitAll.invoke(strictModePolicyBuilder, new Object[0]);
            Method build = threadPolicyBuilder.getMethod("build", new Class[0]);
            Object policy = build.invoke(strictModePolicyBuilder, new Object[0]);
            Class<?>[] args = new Class[1];
            args[0] = threadPolicy;
            Method setThreadPolicy = strictMode.getMethod("setThreadPolicy", args);
            // setThreadPolicy is static, so it is invoked with a null receiver and applies to the
            // calling thread only.
            setThreadPolicy.invoke(null, policy);
        }
        catch (Exception e) {
        }
    }
}
