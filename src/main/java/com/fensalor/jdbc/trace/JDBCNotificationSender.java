/*
 * A background thread that separates tracing callers from JMX delivery. put adds records without
 * blocking to a queue bounded at 200 entries. run takes them one at a time and passes them to
 * JDBCTracerService.sendNotification until shutdown stops the loop.
 */
package com.fensalor.jdbc.trace;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class JDBCNotificationSender extends Thread {

	private static JDBCTracerService service = (JDBCTracerService)Config.getService(JDBCTracerService.OBJECT_NAME);
	private static final int CAPACITY = 200;
	private BlockingQueue<JDBCNotificationInfo> queue;	
	private volatile boolean traceEnabled;
	Logger log;
	
	public JDBCNotificationSender(){
		queue = new LinkedBlockingQueue<JDBCNotificationInfo>(CAPACITY);
		traceEnabled = true;
		log = Logger.getLogger("service.JDBCTracer");
	}
	
	@Override
	public void run() {
		JDBCNotificationInfo jdbcInfo = null;	
		while (traceEnabled) {
			try {
				jdbcInfo = queue.take();
				service.sendNotification(jdbcInfo);
			} catch (InterruptedException e) {
				traceEnabled = false;
			} catch (Throwable t) {
			}
		}
	}

	public void put(JDBCNotificationInfo jdbcInfo){
		// offer returns false when the queue is full. In that case the record is dropped with a
		// warning, so the JDBC caller is never blocked.
		boolean ret = queue.offer(jdbcInfo);
		if( !ret )
			log.warning("Discard a monitor entry: "+jdbcInfo);
	}
	
	public void shutdown(){
		traceEnabled = false;
		this.queue.clear();
		// The interrupt wakes a thread blocked in take, and the resulting InterruptedException
		// ends the loop. Records still queued are discarded by the clear above.
		interrupt();
	}
}
