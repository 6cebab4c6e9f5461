// Stand-in for the EventBus library (org.simple.eventbus): register/unregister/post(event, tag), delivered on the main looper.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
	private static final EventBus DEFAULT = new EventBus();
	private final List<Object> subscribers = new CopyOnWriteArrayList<Object>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static EventBus getDefault() {
		return DEFAULT;
	}

	public void register(Object subscriber) {
		if (!subscribers.contains(subscriber)) {
			subscribers.add(subscriber);
		}
	}

	public void unregister(Object subscriber) {
		subscribers.remove(subscriber);
	}

	/** Always delivered later through the main looper, also when posted on the main thread. */
	public void post(final Object event, final String tag) {
		// Every event is delivered on the main looper because this stub has no thread mode, unlike
		// the library's Subscriber, whose mode can ask for delivery on the posting thread or
		// asynchronously.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Object s : subscribers) {
					deliver(s, event, tag);
				}
			}
		});
	}

	private void deliver(Object s, Object event, String tag) {
		for (Class<?> c = s.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Subscriber a = m.getAnnotation(Subscriber.class);
				if (a == null || !a.tag().equals(tag) || m.getParameterTypes().length != 1
						|| !subscribers.contains(s)) {
					continue;
				}
				Class<?> p = MethodType.methodType(m.getParameterTypes()[0]).wrap().returnType();
				if (p.isInstance(event)) {
					try {
						m.setAccessible(true);
						m.invoke(s, event);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
