/*
 * Spreads newly accepted socket channels over a ring of selector threads that read each
 * connection's first bytes without blocking until the Muxer picks a ConnectionHandler for it.
 * addChannel hands channels out round-robin and makes the first read on the caller's thread; a
 * socket that needs more data is queued so its own selector thread registers it for reads. Once a
 * handler exists and its pending data has gone out, the channel returns to blocking mode and
 * handle() runs on the thread that finished the send. Sockets idle for a full waiting-client
 * timeout are closed.
 */
package com.fensalor.net;

import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class ReaderThread
{

	/**
	 * Builds a newest-first list, then joins the first-created node to the head to close the ring;
	 * for count 3, A is made, then B->A and C->B, so selectors is C and A.next = C, giving
	 * C->B->A->C.
	 */
	ReaderThread(Muxer muxer)
		throws IOException
	{
		count = muxer.getNumberSelectors();
		if(count <= 0)
			count = 1;
		SubSelector ss = new SubSelector(muxer);
		selectors = ss;
		for(int i = 1; i < count; i++)
		{
			SubSelector s = new SubSelector(muxer);
			s.next = selectors;
			selectors = s;
		}

		ss.next = selectors;
		current = selectors;
	}

	public void start()
	{
		SubSelector ss = selectors;
		// The ring has no end, so walking exactly count steps visits each selector once.
		for(int i = 0; i < count; i++)
		{
			ss.start();
			ss = ss.next;
		}

	}

	public void shutdown()
	{
		SubSelector ss = selectors;
		for(int i = 0; i < count; i++)
		{
			ss.shutdown();
			ss = ss.next;
		}

	}

	public void addChannel(SocketChannel channel)
	{
		SubSelector ss;
		// A single selector needs no lock; otherwise current advances one node per call under the
		// lock, so the channels rotate evenly across threads.
		if(count == 1)
		{
			ss = selectors;
		} else
		{
			synchronized(this)
			{
				ss = current;
				current = ss.next;
			}
		}
		ss.addChannel(channel);
	}

	private SubSelector selectors;
	private SubSelector current;
	private int count;

	private static class SubSelector extends Thread
	{

		SubSelector(Muxer m)
			throws IOException
		{
			super("MuxReader");
			muxer = m;
			selector = Selector.open();
			deferredRegistrations = Utils.newList();
			log = Logger.getLogger("MuxReader");
			keepRunning = true;
		}

		public void addChannel(SocketChannel channel)
		{
			// The selector is null only after run() has closed it, so channels arriving after
			// shutdown are closed.
			if(selector == null)
			{
				Muxer.closeSocketChannel(channel);
				return;
			}
			try
			{
				SocketAdaptor socket = new SocketAdaptor(channel);
				// Non-blocking mode lets fill return at once, and a selector can only register a
				// non-blocking channel.
				channel.configureBlocking(false);
				readSocket(socket, null);
				return;
			}
			catch(IOException e)
			{
				log.debug("Error occurred while reading socket channel", e);
			}
			Muxer.closeSocketChannel(channel);
		}

		public void run()
		{
			Selector s = selector;
			long timeout = muxer.getWaitingClientTimeout() * 1000L;
			do
			{
				try
				{
					long st = System.currentTimeMillis();
					int n = s.select(timeout);
					// Adding 100 ms lets a select that woke slightly early still count as a full
					// wait; with a timeout of 30000 and 29950 ms elapsed, et is 30050, so cleanup
					// runs.
					long et = (System.currentTimeMillis() - st) + 100L;
					if(!keepRunning)
					{
						break;
					}
					if(n > 0)
					{
						processSelectedKeys();
					}
					if(n == 0 && et >= timeout)
					{
						cleanupStaledSockets();
					}
					if(deferredRegistrations.size() > 0)
					{
						processDeferredRegistrations();
					}
				}
				catch(Throwable e)
				{
					log.debug("Error occurred while reading socket channels", e);
				}
			} while(true);
			try
			{
				s.close();
				selector = null;
				return;
			}
			catch(Exception e)
			{
				log.error("Error occurred while closing selector");
			}
		}

		/**
		 * Closes every valid registered socket that is not ready, whether it still awaits its
		 * first bytes (SocketAdaptor attachment) or is waiting to write (ConnectionHandler
		 * attachment).
		 */
		private void cleanupStaledSockets()
		{
			Set regs = selector.keys();
			Set ready = selector.selectedKeys();
			int c = 0;
			Iterator iter = regs.iterator();
			do
			{
				if(!iter.hasNext())
					break;
				SelectionKey key = (SelectionKey)iter.next();
				if(key.isValid() && !ready.contains(key))
				{
					Object o = key.attachment();
					if(o instanceof SocketAdaptor)
						Muxer.closeSocket((SocketAdaptor)o);
					else
						Muxer.closeSocket(((ConnectionHandler)o).getSocket());
					c++;
				}
			} while(true);
			if(c > 0)
				log.debug((new StringBuilder()).append("active sockets = ").append(regs.size()).append(", ").append("closed sockets = ").append(c).toString());
		}

		private void processDeferredRegistrations()
		{
			synchronized(deferredRegistrations)
			{
				int size = deferredRegistrations.size();
				if(size != 0)
				{
					for(int i = 0; i < size; i++)
					{
						Object o = deferredRegistrations.get(i);
						if(o instanceof SocketAdaptor)
							registerRead((SocketAdaptor)o);
						else
							registerWrite((ConnectionHandler)o);
					}

					deferredRegistrations.clear();
				}
			}
		}

		private void processSelectedKeys()
		{
			if(selector.selectedKeys().isEmpty())
				return;
			for(Iterator iter = selector.selectedKeys().iterator(); iter.hasNext();)
			{
				SelectionKey key = (SelectionKey)iter.next();
				// The selector never clears its selected-key set itself, so each key is removed
				// here to keep it from being handled again.
				iter.remove();
				if(key.isValid())
					if(key.isReadable())
						readSocket((SocketAdaptor)key.attachment(), key);
					else
					if(key.isWritable())
						writeSocket(key);
			}

		}

		private void registerRead(SocketAdaptor socket)
		{
			SocketChannel channel = socket.getChannel();
			try
			{
				assert !channel.isBlocking();
				// The socket is attached so readSocket can find it again.
				channel.register(selector, SelectionKey.OP_READ, socket);
				return;
			}
			catch(Exception e)
			{
				log.debug("Error occurred while registring socket channel", e);
			}
			Muxer.closeSocketChannel(channel);
		}

		private void registerWrite(ConnectionHandler ch)
		{
			SocketChannel channel = ch.getSocket().getChannel();
			try
			{
				assert !channel.isBlocking();
				channel.register(selector, SelectionKey.OP_WRITE, ch);
				return;
			}
			catch(Exception e)
			{
				log.debug("Error occurred while registering socket channel", e);
			}
			Muxer.closeSocketChannel(channel);
		}

		/**
		 * A null key means the call came from addChannel, outside the selector. A fill result of 0
		 * means no bytes arrived and -1 means end of stream; while acceptConnection returns null,
		 * the socket either stays registered or, from addChannel, is queued for registration, and
		 * at end of stream it is closed.
		 */
		private void readSocket(SocketAdaptor socket, SelectionKey key)
		{
			SocketChannel channel = socket.getChannel();
			try
			{
				ChannelInputBuffer in = (ChannelInputBuffer)socket.getInputBuffer();
				int n = in.fill(channel);
				if(n == 0)
				{
					// Nothing read yet: register for read when called outside the selector
					if(key == null)
						deferredRegister(socket);
					return;
				}
				ConnectionHandler ch = muxer.acceptConnection(socket);
				if(ch == null)
				{
					if(!socket.isClosed())
						if(n == -1)
						{
							try
							{
								channel.close();
							}
							catch(Exception ignore) { }
						} else
						if(key == null)
						{
							deferredRegister(socket);
							return;
						}
					return;
				}
				if(key != null)
					key.cancel();
				// When sendData returns true, handle() runs in blocking mode on this thread;
				// otherwise the handler waits for the channel to become writable.
				if(ch.sendData())
				{
					channel.configureBlocking(true);
					ch.handle();
				} else
				if(key == null)
				{
					deferredRegister(ch);
				} else
				{
					channel.register(selector, SelectionKey.OP_WRITE, ch);
				}
				return;
			}
			catch(Exception e)
			{
				log.debug("Error occurred while reading socket channel", e);
			}
			Muxer.closeSocketChannel(channel);
		}

		private void writeSocket(SelectionKey key)
		{
			SocketChannel channel = (SocketChannel)key.channel();
			ConnectionHandler ch = (ConnectionHandler)key.attachment();
			try
			{
				if(ch.sendData())
				{
					key.cancel();
					channel.configureBlocking(true);
					ch.handle();
				}
				return;
			}
			catch(Exception e)
			{
				log.debug("Error occurred while writing socket channel", e);
			}
			Muxer.closeSocketChannel(channel);
		}

		/**
		 * Registration is queued for the selector thread because registering while that thread is
		 * inside select can block; the wakeup makes select return so run() registers the queue
		 * promptly.
		 */
		private void deferredRegister(Object o)
		{
			synchronized(deferredRegistrations)
			{
				deferredRegistrations.add(o);
			}
			selector.wakeup();
		}

		public void shutdown()
		{
			if(selector != null)
			{
				keepRunning = false;
				selector.wakeup();
			}
		}

		private Muxer muxer;
		private Selector selector;
		private List deferredRegistrations;
		private Logger log;
		private boolean keepRunning;
		SubSelector next;
	}

}
