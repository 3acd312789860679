package jfs.runtime;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import jfs.net.FastSocketImplFactory;

public class RunApp {
    private static final Logger logger = Logger.getLogger(RunApp.class.getName());
    
    public static void main(String[] args) throws ClassNotFoundException, java.lang.NoSuchMethodException, 
                IllegalAccessException, InvocationTargetException, IOException {

        logger.setLevel(Level.FINE);
        logger.info("Start of application");

        // Here we instruct the JVM to load in the library extension to replace the default socket factory
        System.load(new File(System.getProperty("JFS_HOME"), "lib/libfastsockets.so").getAbsolutePath());


        // This sets a factory for creating fast Socket and SocketImpl's, and also fast ServerSocket's
        FastSocketImplFactory sifFactory = new FastSocketImplFactory();
        // Each factory can be set only once per JVM, and sockets created earlier keep the default
        // implementation.
        Socket.setSocketImplFactory(sifFactory);
        ServerSocket.setSocketFactory(sifFactory);

       // The following line will dynamically load the specified class using the class loader
       // and pass the arguments to it as per the normal main() method in that class
       String mainClass = args[0];

       // Drops the class name, so {"Foo","a","b"} gives {"a","b"}. With no arguments at all,
       // args[0] has already thrown.
       String[] mainArgs = new String[args.length-1];
       System.arraycopy(args, 1, mainArgs, 0, mainArgs.length);

       invokeMain(mainClass, mainArgs);
    }

    public static void invokeMain(String className, String[] args)
                       throws ClassNotFoundException, java.lang.NoSuchMethodException,
                              IllegalAccessException, InvocationTargetException {
        // Wrapping args in a one-element array makes invoke pass the whole String[] as main's
        // single parameter instead of spreading it as separate arguments.
        Object argsArray [] = {args};
        Class paramTypes [] = {args.getClass()};
        // The null receiver works only because main is static.
        Class.forName (className) .getMethod("main", paramTypes).invoke (null, argsArray);
   }

}
