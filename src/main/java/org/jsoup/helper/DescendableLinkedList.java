/*
 * Adds Deque-style stack and tail operations to LinkedList. push puts an item at the head.
 * peekLast and pollLast return null on an empty list instead of throwing. descendingIterator walks
 * from tail to head.
 */
package org.jsoup.helper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A LinkedList that can be read forward or backward.
 * @param <E> The LinkedList element type.
 */
public class DescendableLinkedList<E> extends LinkedList<E> {

	public void push(E e) {
		addFirst(e);
	}

	public E peekLast() {
		return (size() == 0) ? null : getLast();
	}

	public E pollLast() {
		return (size() == 0) ? null : removeLast();
	}

	public Iterator<E> descendingIterator() {
		// The cursor starts at index size, after the last element, so its first previous() returns
		// the tail.
		return new DescendingIterator<E>(size());
	}

	class DescendingIterator<E> implements Iterator<E> {
		private final ListIterator<E> iter;

		@SuppressWarnings("unchecked")
		private DescendingIterator(int index) {
			iter = (ListIterator<E>) listIterator(index);
		}

		public boolean hasNext() {
			return iter.hasPrevious();
		}

		public E next() {
			return iter.previous();
		}

		/**
		 * Deletes the element most recently returned by next, as ListIterator.remove does after
		 * previous.
		 */
		public void remove() {
			iter.remove();
		}
	}
}
