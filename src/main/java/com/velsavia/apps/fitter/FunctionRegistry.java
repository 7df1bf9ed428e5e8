package com.velsavia.apps.fitter;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.plugin.PluginLoader;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * This class provides a command-line option to select {@link SelectableFittableFunction}s, and to find Function
 * classes by name.
 */
public abstract class FunctionRegistry
{
    private static final String preferenceKey = "fittableFunction"; 
	 // preference key to store the selected function
    public static final Option functionOption;
	 // command-line option to specify the required function
    static final List<Class<? extends SelectableFittableFunction>> functionClasses;
	 // list of all known functions
    
    // load names of all known Functions into static function class list
    static
    {
       // OptionBuilder keeps static state that create() consumes and resets. These calls must come
       // immediately before create() in this order.
       OptionBuilder.hasArg(true);
       OptionBuilder.isRequired();
       OptionBuilder.withLongOpt("function");
       OptionBuilder.withArgName("function-name");
       functionOption = OptionBuilder.create("func");
       
       // add all known functions to the function list explicitly
        
       functionClasses = new ArrayList<Class<? extends SelectableFittableFunction>>(6);
       // This order sets the tab order in FunctionSelectorPanel and the order in the help text. It
       // also decides which class matches first in findFunctionClass.
       functionClasses.add(T2.class);
       functionClasses.add(SRT1.class);
       functionClasses.add(FLASHT1.class);
       functionClasses.add(IRT1.class);
       functionClasses.add(ADC.class);
       functionClasses.add(GeneralNLLSQ.class);

       // load any plugin functions from the plugin path
       
       PluginLoader<SelectableFittableFunction> pluginLoader = 
       new PluginLoader<SelectableFittableFunction>(SelectableFittableFunction.class, (Component) null,
          "/com/velsavia/apps/fitter");
       // Plugins are appended after the built-in functions. A plugin using a built-in option name
       // is never returned by findFunctionClass, because the built-in matches first.
       functionClasses.addAll(
             pluginLoader.loadPlugins(
                false // non-strict checking
             )
       );
       
       // build description string for functionOption

       StringBuilder builder = new StringBuilder(
          "Specifies a fittable function to be applied. Available functions are:" + Platform.LINE_SEPARATOR
       );
       
       try
       {
            for(Class<? extends SelectableFittableFunction> functionClass : functionClasses)
            {
               builder.append('\n');
               // Every registered class must provide static getOptionName() and
               // getFunctionOptions() methods, since they are invoked with a null target.
               String optionName = (String)(functionClass.getMethod("getOptionName").invoke(null));
               builder.append("\"" + optionName + "\"");
               Option[] functionSpecificOptions = (Option[])(functionClass.getMethod("getFunctionOptions").invoke(null));
               if(functionSpecificOptions == null || functionSpecificOptions.length == 0)
                  builder.append(". This function has no function-specific options.");
               else
               {
                  builder.append(". Options applicable to " + optionName + " are: \n");
                  for(Option option : functionSpecificOptions)
                  {
                     builder.append("-" + option.getOpt() + ",--" + option.getLongOpt() + " ");
                     builder.append('\n');
                  }
               }
            }
       }
       catch(Throwable t)
       {
          t.printStackTrace(System.err);
          // InternalError is thrown unwrapped from the static initializer. After that the class
          // stays uninitialized and any later use of it fails.
          throw new InternalError(t.getMessage());
       }
       functionOption.setDescription(builder.toString());
       
    } // static initializer

   /**
    * Returns the Class corresponding to a FittableFunction with the given option name.
    *
    * @param  functionName  the name of the fittable function.
    * @return the Class corresponding to a FittableFunction with the given option name.
    */
   public static Class<? extends FittableFunction> findFunctionClass(final String functionName)
   throws InvalidArgumentException
   {
      try
      {
         for(Class<? extends SelectableFittableFunction> functionClass : functionClasses)
         {
            // Names are matched ignoring case, and the first match is returned. A null
            // functionName ends in the catch-all below and becomes an InternalError.
            if(functionName.equalsIgnoreCase((String)(functionClass.getMethod("getOptionName").invoke(null))))
               return functionClass;
         }

         // if we get here we didn't find the function name
         StringBuilder builder = new StringBuilder(
            functionName + " is not the name of a known fittable function; ");
         builder.append("known functions are:");
         for(Class<? extends SelectableFittableFunction> functionClass : functionClasses)
         {
            builder.append(" ");
            builder.append((String)(functionClass.getMethod("getOptionName").invoke(null)));
         }        
         throw new InvalidArgumentException(builder.toString());
      }
      catch(InvalidArgumentException t)
      {
         // Rethrown here so that the catch-all below does not turn it into an InternalError.
         throw t;  // re-throw this InvalidArgumentException
      }
      catch(Throwable t)
      {
         t.printStackTrace(System.err);
         throw new InternalError(t.getMessage());
      }
       
   } // findFunctionClass() method


    /**
     * Get the fitter functions supported by this Fitter.
     *
     * @return  a List with all the fitter function classes.
     */
    public static List<Class<? extends FittableFunction>> getFunctionClasses()
    {

        // This is a new list, so callers may modify it without affecting the registry.
        List<Class<? extends FittableFunction>> functionClassList
           = new ArrayList<Class<? extends FittableFunction>>(6);
        for(Class<? extends SelectableFittableFunction> c : FunctionRegistry.functionClasses)
            functionClassList.add(c);
        return functionClassList;

    } // getFunctionClasses() method
    

   /**
    * Private constructor
    */
   private FunctionRegistry()
   {
   } // private constructor


   /**
	 * Perform self-test.
	 */
   public static void selfTest(String args[])
	{
		System.out.println("Testing " + FunctionRegistry.class.getSimpleName());
      System.out.println("Function classes are: ");
      for(Class<? extends SelectableFittableFunction> functionClass : functionClasses)
      {
         System.out.println("  " + functionClass.getSimpleName());
      }
      System.out.println("Program option is " + functionOption);
      // Ends the JVM once the listing is printed.
      System.exit(ExitStatus.NORMAL.getStatus());

	} // selfTest() method

} // FunctionRegistry class
