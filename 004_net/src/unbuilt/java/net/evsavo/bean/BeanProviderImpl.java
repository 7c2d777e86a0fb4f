package net.evsavo.bean;

import java.util.Locale;

import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.StringTagFormatter;

/**
 * This exposes everything our tags need from a provider of data from a Java Bean (JavaBean, Hashmap or Collection).
 * 
 */
public abstract class BeanProviderImpl implements BeanProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.BeanProvider#functionTag(net.evsavo.tags.FunctionTag, java.lang.Object[], java.lang.Object, java.util.Locale)
	 */
	public BeanResult functionTag(FunctionTag tag, Object[] parms, Object ds, Locale locale) throws BeanProviderException {
		// Formatting uses the tag's "type" and "pattern" attributes and the given locale. The
		// parms array is not used here.
		return new BeanResult(StringTagFormatter.rawToText(ds, tag.getAttribute("type"), tag.getAttribute("pattern"), locale));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.BeanProvider#outTag(net.evsavo.tags.OutTag, java.lang.Object, java.util.Locale)
	 */
	public BeanResult outTag(OutTag tag, Object ds, Locale locale) throws BeanProviderException {
		// The data is shown as its toString text. A null ds throws NullPointerException.
		return new BeanResult(ds.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.BeanProvider#forEachTag(net.evsavo.tags.ForEachTag)
	 */
	public int forEachTag(ForEachTag tag) {
		// By default a loop never breaks, so every item is processed.
		return FOR_EACH_CONTINUE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.evsavo.bean.BeanProvider#ifTag(net.evsavo.tags.IfTag, boolean)
	 */
	public boolean ifTag(IfTag tag, boolean ret) {
		// By default the evaluated condition is returned unchanged.
		return ret;
	}

}
