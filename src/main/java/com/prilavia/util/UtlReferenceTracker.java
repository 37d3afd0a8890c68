package com.prilavia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Records the init, acquire and dispose events of a reference counted object. Tracking is turned
 * on per class by the system property prilavia.referenceTracking, a comma separated list of class
 * names.
 */
public final class UtlReferenceTracker {
	/**
	 * An object that may carry a reference tracker.
	 */
	public interface HasReferenceTracker {
		UtlReferenceTracker referenceTracker();
	}

	private final static Set<String> TRACKED_TYPES = new HashSet<String>(
			Arrays.asList(System.getProperty("prilavia.referenceTracking", "").split("\\s*,\\s*")));

	static {
		TRACKED_TYPES.remove("");
	}

	/**
	 * True when the property names at least one class to track.
	 */
	public final static boolean TYPE_TRACKING_ENABLED = !TRACKED_TYPES.isEmpty();

	private final Object tracked;
	private final List<String> history = new ArrayList<String>();
	private volatile UtlReferenceTracker associatedTracker;

	/**
	 * Creates a tracker of the given object.
	 */
	public UtlReferenceTracker(Object tracked) {
		this.tracked = tracked;
	}

	/**
	 * Returns whether the property names the given class.
	 */
	public final static boolean enabled(Class<?> type) {
		return TRACKED_TYPES.contains(type.getName());
	}

	private final synchronized void record(String event, int count) {
		history.add(event + "(" + count + ")");
	}

	/**
	 * Records that the object was readied with the given owner count.
	 */
	public final void onInit(int count) {
		record("init", count);
	}

	/**
	 * Records an acquire that left the given owner count.
	 */
	public final void onAcquire(int count) {
		record("acquire", count);
	}

	/**
	 * Records a dispose that left the given owner count.
	 */
	public final void onDispose(int count) {
		record("dispose", count);
	}

	/**
	 * Links the tracker of an associated object, shown with this one; null unlinks it.
	 */
	public final void setAssociatedTracker(UtlReferenceTracker tracker) {
		this.associatedTracker = tracker;
	}

	@Override
	public final synchronized String toString() {
		return "tracker<" + tracked.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(tracked))
				+ " " + history + (associatedTracker != null ? " associated=" + associatedTracker : "") + ">";
	}
}
