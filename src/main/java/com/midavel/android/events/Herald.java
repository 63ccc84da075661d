package com.midavel.android.events;

import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicate;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.Collection;
import java.util.LinkedList;

// pub-sub (aka observer) pattern as a part of an Event Aggregator
public class Herald {
	// event handler type
	public interface EventHandler<T> {
		void handleEvent(T t);
	}

	// subscriber data
	static class Subscription {
		public final Object subscriber;
		public final Class eventClass;
		public final EventHandler eventHandler;

		public Subscription(Object subscriber, Class eventClass, EventHandler eventHandler) {
			this.subscriber = subscriber;
			this.eventClass = eventClass;
			this.eventHandler = eventHandler;
		}
	}

	// subscribers
	private final Collection<Subscription> subscriptions =
			new LinkedList<Subscription>();

	// proxying another Herald
	private Option<Herald> proxy = Option.none();


	// subscribe to whatever
	synchronized public <Subscriber, Event> void subscribe(Subscriber subscriber,
														   Class<Event> eventClass,
														   EventHandler<Event> eventHandler) {
		// Duplicates are kept: the same handler subscribed twice runs twice for each event.
		this.subscriptions.add(new Subscription(subscriber, eventClass, eventHandler));
	}

	synchronized public <Subscriber> void unsubscribe(final Subscriber subscriber) {
		this.subscriptions.removeAll(
				filterSubscriptions(new Predicate<Subscription>() {
					@Override
					public boolean matches(Subscription s) {
						// Subscribers match by identity, not by equals().
						return (s.subscriber == subscriber);
					}
				}));
	}

	// unsubscribe from a particular event type
	synchronized public <Subscriber, Event> void unsubscribe(final Subscriber subscriber,
															 final Class<Event> eventClass) {
		this.subscriptions.removeAll(
				filterSubscriptions(new Predicate<Subscription>() {
					@Override
					public boolean matches(Subscription s) {
						// Removes subscriptions whose class is the given class or a supertype of
						// it: unsubscribe(s, String.class) drops a subscription to Object, but
						// unsubscribe(s, Object.class) keeps one to String.
						return (s.subscriber == subscriber && s.eventClass.isAssignableFrom(eventClass));
					}
				}));
	}

	// while a proxy is set, every posted event is forwarded to it instead of this Herald's own subscribers
	// NOTE: only direct self-proxying is rejected; longer proxy loops are not checked
	synchronized public void setProxy(Herald proxy) {
		// A null proxy becomes none, which turns forwarding off.
		Option<Herald> newProxy = Option.option(proxy);
		if (newProxy.filter(new Predicate<Herald>() {
			@Override
			public boolean matches(Herald other) {
				return other == Herald.this;
			}
		}).isDefined())
			throw new IllegalArgumentException("proxying a Herald through itself");
		this.proxy = newProxy;
	}

	// post away!
	synchronized public void post(final Object event) {
		// Forwarding happens while this Herald's lock is held, so the proxy's post runs under both
		// locks.
		if (this.proxy.isDefined())
			this.proxy.get().post(event);
		else
			for (Subscription subscription : filterSubscriptions( new Predicate<Subscription>() {
						@Override
						public boolean matches(Subscription s) {
							// Matching is an instance check, so a subscription to a supertype also
							// receives subclass events.
							return s.eventClass.isInstance(event);
						}
					}))
				subscription.eventHandler.handleEvent(event);
	}

	/**
	 * The filter is lazy over the live list, so handlers run mid-iteration and should not
	 * subscribe or unsubscribe on this Herald during post.
	 */
	private Sequence<Subscription> filterSubscriptions(Predicate<Subscription> p) {
		return Sequences.sequence(this.subscriptions).filter(p);
	}
}
