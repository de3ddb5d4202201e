package com.fensalor.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Timer;

/**
 * 此类用于在特权环境下获取一个Timer，其线程创建于系统线程组下的Timer线程组中
 */
public class GetTimerAction implements PrivilegedAction<Timer> {
	private boolean daemon;

	private Timer timer;

	private static ThreadGroup systemGroup;
	private static ThreadGroup nonSystemGroup;

	public GetTimerAction(boolean daemon) {
		this.daemon = daemon;
	}

	@Override
	public Timer run() {
		// A Timer's thread joins the thread group of the thread that creates it. The Timer is
		// therefore built on a helper thread in the "Timer" group, and join waits for it. If the
		// wait is interrupted, it continues until the timer is built and the interrupt is restored.
		Thread t = new Thread(getThreadGroup(), new GetTimer());;
		t.start();
		boolean interrupted = false;
		while (t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException ex) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return timer;
	}

	private class GetTimer implements Runnable {
		@Override
		public void run() {
			timer = new Timer(daemon);
		}
	}

	private ThreadGroup getThreadGroup() {
		if (nonSystemGroup == null) {
			try {
				final ThreadGroup sg = getSystemGroup();
				nonSystemGroup = AccessController
						.doPrivileged(new PrivilegedAction<ThreadGroup>() {
							@Override
							public ThreadGroup run() {
								return new ThreadGroup(sg, "Timer");
							}
						});
			} catch (SecurityException e) {
				// Without permission to use the system group, the "Timer (applet)" group is
				// created under the current thread's group.
				nonSystemGroup = new ThreadGroup("Timer (applet)");
			}
		}
		return nonSystemGroup;
	}

    private static synchronized ThreadGroup getSystemGroup() {
        if (systemGroup == null) {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            // Walks up to the root thread group, the one with no parent.
            while (tg.getParent() != null)
            	tg = tg.getParent();
            systemGroup = tg;
        }
        return systemGroup;
    }
}
