package net.evsavo.xmlreport.xsnv;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

/**
 * Represents the state of processing a tag in the template parsing phase.
 */
public class TagFrame {
	BaseTag tag;

	boolean active;

	boolean done;

	/**
	 * The map is created the first time cached becomes true and is kept if cached is later set
	 * false. It maps a list index to its duplicate in the header.
	 */
	boolean cached;
	Map<Integer, Integer> cache;

	public TagFrame(BaseTag tag, boolean active) {
		this.tag = tag;
		this.active = active;
	}

	public TagFrame(ForEachTag tag, boolean active, boolean cached) {
		this.tag = tag;
		this.active = active;
		this.done = false;
		this.cached = cached;
		if (cached)
			cache = new HashMap<Integer, Integer>();
	}

	/**
	 * Returns the tag controlling this frame.
	 */
	public BaseTag getTag() {
		return tag;
	}

	/**
	 * Returns the active state given when this frame was created.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Returns whether processing this tag has finished.
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * Indicates whether processing this tag has finished. Only meaningful for
	 * #foreach tags. Setting done on a caching TagFrame also clears the cache.
	 */
	public void setDone(boolean done) {
		this.done = done;
		if (cache != null)
			cache.clear();
	}

	/**
	 * Returns whether this frame caches list index lookups.
	 */
	public boolean isCached() {
		return cached;
	}

	/**
	 * Returns the list index mapped from the given one, computing it through the
	 * header and caching it on first use.
	 */
	public int resolveCached(DocHeader header, int listIndex) {
		Integer resolved = cache.get(listIndex);
		if (resolved != null)
			return resolved;
		int zoomed = header.dupListIndex(listIndex);
		cache.put(listIndex, zoomed);
		return zoomed;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
		if (cached && cache == null)
			cache = new HashMap<Integer, Integer>();
	}

}
