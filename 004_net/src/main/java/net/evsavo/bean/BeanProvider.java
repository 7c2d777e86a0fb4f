package net.evsavo.bean;

import java.util.Locale;

import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.OutTag;

/**
 * This exposes everything our tags need from a provider of data from a Java Bean (JavaBean,
 * Hashmap or Collection).
 * 
 */
public interface BeanProvider
{
   /** break out of a for each loop.*/
   public final static int FOR_EACH_BREAK = 0;
   /** continue in a for each loop. */
   public final static int FOR_EACH_CONTINUE = 1;
   
   /**
    * This is to process a function tag. 
    * 
    * @param tag: the object tag 
    * @param parms: any arguements, such as dates 
    * @param object: the data 
    * @param locale: the locale if any (null if uses server's)
    * @return a bean result. this is the text to display and options to change how it displays, 
    * such as change color or bold. See the BeanResult object for all the features. 
    * @throws BeanProviderException if fails
    */
   BeanResult functionTag(FunctionTag tag, Object[] parms, Object object, Locale locale) throws BeanProviderException;

   /**
    * This is just a place holder to put data (no parms and no data source). 
    * 
    * @param tag: the object tag 
    * @param object: the data 
    * @param locale: the locale if any (null if uses server's)
    * @return a bean result. this is the text to display and options to change how it displays, such as change color or bold. See the BeanResult object for all the features. 
    * @throws BeanProviderException if fails
    */
   BeanResult outTag(OutTag tag, Object object, Locale locale) throws BeanProviderException;

   /**
    * Processes a for each tag. 
    * @param tag the for each tag
    * @return FOR_EACH_CONTINUE to continue or FOR_EACH_BREAK to break out of the loop
    * @throws BeanProviderException if fails
    */
   int forEachTag(ForEachTag tag) throws BeanProviderException;

   /**
    * Processes an if tag. 
    * @param tag the if tag
    * @param ret the evaluated condition
    * @return the condition to use
    * @throws BeanProviderException if fails
    */
   boolean ifTag(IfTag tag, boolean ret) throws BeanProviderException;

   
  
}
