package com.prilavia.util;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Supplier;

/**
 * A pool of reusable items: get takes a free item or makes one, put gives it back.
 */
public final class UtlPool<T extends UtlPool.Item<T>> {
	/**
	 * An object that can live in a pool.
	 */
	public interface Item<T extends Item<T>> {
		/**
		 * Readies the item each time it is taken from the pool.
		 */
		T init();

		/**
		 * Joins the item to the pool that made it.
		 */
		T setPool(UtlPool<T> pool);
	}

	private final Class<?> type;
	private final Supplier<T> factory;
	// the last item given back is the next taken
	private final Deque<T> free = new ConcurrentLinkedDeque<T>();

	private UtlPool(Class<?> type, Supplier<T> factory) {
		this.type = type;
		this.factory = factory;
	}

	/**
	 * Creates a pool for the given type whose items are made by the factory.
	 */
	public final static <T extends Item<T>> UtlPool<T> create(Class<?> type, Supplier<T> factory) {
		return new UtlPool<T>(type, factory);
	}

	/**
	 * Returns the class that names what this pool is for.
	 */
	public final Class<?> type() {
		return type;
	}

	/**
	 * Takes a free item, or makes one and joins it to this pool, and initializes it.
	 */
	public final T get() {
		T item = free.poll();
		if (item == null) {
			item = factory.get().setPool(this);
		}
		return item.init();
	}

	/**
	 * Gives an item back to the pool.
	 */
	public final void put(T item) {
		free.push(item);
	}
}
